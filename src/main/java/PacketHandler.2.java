import java.util.Vector;

/**
 * Decodes server messages from the connection and builds outgoing packets in a reusable buffer.
 * The static fields are shared across instances, and Game.packetHandler is the instance that other
 * code uses.
 */
public final class PacketHandler {
    public static int serverSeq = 0;
    private byte[] buffer;
    private short outPos = 0;
    private static int bitOffset = 0;
    public static Vector pendingPackets = new Vector();
    public long startTime = Game.currentTime();
    private byte[] payload = null;
    private int readOffset = 0;
    private short opcode = 0;
    private int packetLength = 0;
    private int stringLength = 0;
    private byte resultCode;
    public static boolean attackPending;
    private static int pendingCount;
    public SocketClient connection;
    private boolean busy;

    /**
     * Little-endian: 0x01020304 is written as 04 03 02 01. There is no bounds check, so the buffer
     * must already have room for four more bytes.
     */
    private void writeInt(int arg3) {
        this.buffer[this.outPos++] = (((byte) arg3));
        this.buffer[this.outPos++] = (((byte) (arg3 >>> 8)));
        this.buffer[this.outPos++] = (((byte) (arg3 >>> 16)));
        this.buffer[this.outPos++] = (((byte) (arg3 >>> 24)));
    }

    /**
     * A null array writes nothing. The position is advanced once, after the copy. outPos is a
     * short, so a packet larger than 32767 bytes would wrap it.
     */
    private void writeBytes(byte[] bytes) {
        if(bytes == null) {
            return;
        }
        int index;
        for(index = 0; index < bytes.length; ++index) {
            this.buffer[this.outPos + index] = (bytes[index]);
        }

        this.outPos = (short)(this.outPos + bytes.length);
    }

    /**
     * The length prefix is a single byte, so only strings whose UTF-8 form is under 256 bytes keep
     * a correct length. When encoding yields null, a four-byte zero is written instead of a
     * one-byte length.
     */
    private void writeString(String text) {
        byte[] bytes = StringUtil.getBytes(text, "UTF-8");
        if(bytes == null) {
            this.writeInt(0);
            return;
        }

        this.writeByte(((byte)bytes.length));
        this.writeBytes(bytes);
    }

    /**
     * Resets the write position, so any partly built packet is discarded. The header is four
     * bytes: a two-byte id followed by the two-byte command.
     */
    private void beginPacketWithId(int id, short command) {
        this.outPos = 0;
        this.writeShort(((short)id));
        this.writeShort(command);
    }

    /**
     * Packets that need no id send 0 in the id field.
     */
    private void beginPacket(short command) {
        this.beginPacketWithId(0, command);
    }

    /**
     * Drains every queued message and dispatches each one by opcode. Returns false once the
     * connection is gone or no message is waiting. Returns true straight after any exception, so
     * messages still queued stay unread until the next call.
     */
    private boolean parsePackets() {
        while(this.connection != null) {
            this.payload = this.connection.readMessage();
            if(this.payload == null) {
                return false;
            }

            this.readOffset = 0;
            // The length is taken as a signed short. It is used later to test whether optional
            // trailing fields remain (opcode 2152).
            this.packetLength = ((short)SocketClient.parseLength(this.payload));
            this.opcode = ((short)SocketClient.parseCommand(this.payload));
            // Adds the length stated in the header, not the size of the array that was received.
            Stats.totalReceived += (long) this.packetLength;

            // The first four bytes hold the length and the command, already decoded above, so
            // field reads start at offset 4.
            this.readOffset = 4;
            try {
                boolean handled = true;
                dispatch: {
                    switch(this.opcode) {
                        case -257: {
                            int serverTime = this.readInt();
                            int delay;
                            // Latency is local time minus server time. A server clock ahead of the
                            // client would give a negative value, so it is clamped to 0.
                            if((delay = (int) Game.currentTime() - serverTime) < 0) {
                                delay = 0;
                            }
                            Game.latency = delay;
                            break dispatch;
                        }
                        case -17: {
                            int code = this.readInt();
                            Game.returnToLogin();
                            Game.showMessage(new StringBuffer().append(Game.text(1007)).append(code).toString());
                            new StringBuffer().append(Game.text(1007)).append(code).toString();
                            break dispatch;
                        }
                        case -1:
                            // A plain break, not "break dispatch": this packet carries only the
                            // trailing server timestamp, which is read after the switch.
                            break;
                        case 1: {
                            this.resultCode = this.readByte();
                            new StringBuffer().append(Game.text(1075)).append(this.resultCode).toString();
                            // Result 1 logs in again with the name and password taken from
                            // chatArgs, but only when chatArgs is not null.
                            if(1 == this.resultCode) {
                                if(ChatManager.chatArgs != null) {
                                    LoginScreen.userName = ChatManager.chatArgs[0];
                                    LoginScreen.password = ChatManager.chatArgs[2];
                                    SaveStore.transferRecord(true, 1);
                                    Game.showAlert(Game.lookupText(0, 6), 2);
                                    LoginScreen.startLogin();
                                }
                            }
                            else if(3 == this.resultCode) {
                                Game.showMessage(Game.text(1076));
                            }
                            else if(9 == this.resultCode) {
                                Game.showMessage(Game.text(1077));
                            }
                            else if(11 == this.resultCode) {
                                Game.showMessage(Game.text(1078));
                            }
                            else if(12 == this.resultCode) {
                                Game.showMessage(Game.text(1079));
                            }
                            else if(13 == this.resultCode) {
                                Game.showMessage(Game.text(1080));
                            }
                            else if(14 == this.resultCode) {
                                Game.showMessage(Game.text(1081));
                            }
                            else {
                                Game.showMessage(Game.text(1082));
                            }

                            Game.clearPending();
                            break dispatch;
                        }
                        case 3: {
                            LoginScreen.needsInit = true;
                            Game.clearPending();
                            break dispatch;
                        }
                        case 257: {
                            this.resultCode = this.readByte();
                            new StringBuffer().append(Game.text(1067)).append(this.resultCode).toString();
                            LoginScreen.setState(2);
                            if(2 == this.resultCode) {
                                Game.showMessage(Game.text(1068));
                            }
                            else if(1 == this.resultCode) {
                                Game.showMessage(Game.text(1069));
                            }
                            else if(6 == this.resultCode) {
                                Game.showMessage(Game.text(1070));
                            }
                            else {
                                Game.showMessage(Game.text(1071));
                            }

                            Game.clearPending();
                            break dispatch;
                        }
                        case 258: {
                            this.readLoginReply();
                            // The login record is saved only when the save-password option is on.
                            if(LoginScreen.savePassword) {
                                SaveStore.transferRecord(true, 1);
                            }

                            break dispatch;
                        }
                        case 260: {
                            this.resultCode = this.readByte();
                            if(2 == this.resultCode) {
                                Game.showMessage(Game.text(1072));
                            }
                            else if(1 == this.resultCode) {
                                // Unlike case 1, chatArgs is not checked for null here.
                                LoginScreen.userName = ChatManager.chatArgs[0];
                                LoginScreen.password = ChatManager.chatArgs[2];
                                SaveStore.transferRecord(true, 1);
                                Game.showAlert(Game.text(1073), 3);
                            }
                            else {
                                Game.showMessage(Game.text(1074));
                            }

                            Game.clearPending();
                            break dispatch;
                        }
                        case 261: {
                            Game.serverCode = this.readVarInt16();
                            new StringBuffer().append(Game.text(1066)).append(Game.serverCode).toString();
                            break dispatch;
                        }
                        case 401:
                        case 517: {
                            Game.needsRedraw = true;
                            byte state;
                            if(this.opcode == 517) {
                                Game.panelOpen = false;
                                state = 3;
                                Game.text(994);
                                byte raceId = this.readByte();
                                String playerName = this.readNameField(0, 33);
                                byte teamSide = this.readByte();
                                // One byte between the side and the id is skipped to keep later
                                // fields aligned.
                                this.skipByte(1);
                                int playerId = this.readInt();
                                int kind = this.readInt();
                                int level = this.readInt();
                                int classId = this.readInt();
                                int jobId = this.readInt();
                                // The local player is built only on the first 517. Later
                                // reconnects keep the existing object and ignore the record's
                                // fields, although those fields are still read so the payload
                                // stays in order.
                                if(Game.localPlayer == null) {
                                    Battle player = new Battle();
                                    player.teamSide = (byte) teamSide;
                                    player.active = true;
                                    player.setInfo(playerName, playerId, ((byte)kind), ((byte)classId));
                                    player.setInfo(playerName, playerId, 0);
                                    this.handleUpdateStats(player, true);
                                    player.classId = ((byte)classId);
                                    player.level = ((byte)level);
                                    player.jobId = ((byte)jobId);
                                    player.raceId = (byte) raceId;
                                    Game.localPlayer = player;
                                    BaseScreen.screens.addElement(Game.localPlayer);
                                }
                            }
                            else {
                                state = this.readByte();
                            }

                            // State 3 means the reconnect succeeded. Current HP and MP are zeroed
                            // and the stats are recomputed before play resumes. Any other state
                            // returns to the login screen.
                            if(state == 3) {
                                Game.clearPending();
                                ItemGrid.refreshView();
                                ItemGrid.confirmSell();
                                ItemGrid.clearSelection();
                                Battle.clearBattle();
                                Battle.activeTarget = -1;
                                Game.localPlayer.mpCur = 0;
                                Game.localPlayer.hpCur = 0;
                                Battle.resetBattle();
                                Game.localPlayer.refreshStats();
                                Game.text(995);
                                // Slot flags are cleared only when connectState is -1.
                                if(Game.connectState == -1) {
                                    Game.reconnectFlag = true;
                                    for(int slot = 0; slot < 4; slot++) {
                                        Game.slotFlags[slot] = false;
                                    }
                                    Game.slotFlag = false;
                                }

                                Game.isConnected();
                                break dispatch;
                            }

                            new StringBuffer().append("ReConnect fail ").append(state).toString();
                            Game.returnToLogin();
                            break dispatch;
                        }
                        case 402: {
                            String roomName = this.readSmallString();
                            int roomId = this.readVarInt16();
                            int roomLevel = this.readInt();
                            TeamMenu.lastEntry = new RoomInfo();
                            TeamMenu.lastEntry.roomName = roomName;
                            TeamMenu.lastEntry.roomId = roomId;
                            TeamMenu.lastEntry.roomLevel = roomLevel;
                            Game.pendingLogin = true;
                            OptionsMenu.setMusicEnabled(true);
                            break dispatch;
                        }
                        case 403: {
                            OptionsMenu.setMusicEnabled(true);
                            break dispatch;
                        }
                        case 513: {
                            this.resultCode = this.readByte();
                            if(this.resultCode == 1) {
                                TeamMenu.actionDone = false;
                                if(Game.panelOpen) {
                                    Game.switchScreen(7);
                                    Game.packetHandler.sendCancel(0);
                                    break dispatch;
                                }

                                Game.resetDialog();
                                TeamMenu.setScreenState(4);
                            }
                            else if(this.resultCode == 8) {
                                Game.showMessage(Game.text(309));
                                Game.packetHandler = null;
                            }
                            else if(this.resultCode == 10) {
                                Game.showMessage(Game.text(1049));
                                Game.packetHandler = null;
                            }
                            else if(this.resultCode == 19) {
                                Game.showMessage(Game.text(1050));
                                Game.packetHandler = null;
                            }
                            else {
                                Game.showAlert(Game.text(303), 6);
                                Game.packetHandler = null;
                            }

                            if(Game.panelOpen) {
                                TeamMenu.exitMenu();
                            }

                            Game.clearPending();
                            break dispatch;
                        }
                        case 514: {
                            this.handleRoleList();
                            break dispatch;
                        }
                        case 515: {
                            this.resultCode = this.readByte();
                            Game.clearPending();
                            if(this.resultCode == 1) {
                                TeamMenu.setScreenState(4);
                                TeamMenu.actionDone = false;
                            }

                            break dispatch;
                        }
                        case 518: {
                            this.handleCreateRoleResult();
                            break dispatch;
                        }
                        case 519: {
                            this.readInitTable();
                            break dispatch;
                        }
                        case 521: {
                            this.readMapChange();
                            break dispatch;
                        }
                        case 523: {
                            this.resultCode = this.readByte();
                            if(2 == this.resultCode) {
                                TeamMenu.setScreenState(11);
                            }

                            break dispatch;
                        }
                        case 528: {
                            this.readCameraScroll();
                            break dispatch;
                        }
                        case 529: {
                            Game.returnToLogin();
                            break dispatch;
                        }
                        case 531: {
                            int section = this.readInt();
                            switch(section) {
                                case 1: {
                                    int size;
                                    // Each section is length-prefixed with a 16-bit count. The
                                    // array is replaced, never merged, so a repeated section
                                    // overwrites the earlier one.
                                    Game.tileData = new byte[size = this.readVarInt16()];
                                    this.readBytes(Game.tileData, 0, size);
                                    break;
                                }
                                case 2: {
                                    int size;
                                    byte[] header = new byte[size = this.readVarInt16()];
                                    this.readBytes(header, 0, size);
                                    Game.mapCols = StringUtil.readWordAt(header, 0);
                                    Game.mapRows = StringUtil.readWordAt(header, 2);
                                    // Tiles are 24 pixels square, so 30 columns give a map 720
                                    // pixels wide.
                                    Game.mapPixelW = Game.mapCols * 24;
                                    Game.mapPixelH = Game.mapRows * 24;
                                    // The checksum is the last four bytes of the header, wherever
                                    // the header ends. A header shorter than four bytes would
                                    // index before 0.
                                    Game.mapChecksum = Game.readIntAt(header, header.length - 4, 4);
                                    break;
                                }
                                case 3: {
                                    int size;
                                    Game.tileAttr = new byte[size = this.readVarInt16()];
                                    this.readBytes(Game.tileAttr, 0, size);
                                    break;
                                }
                                case 4: {
                                    int size;
                                    Game.tileMeta = new byte[size = this.readVarInt16()];
                                    this.readBytes(Game.tileMeta, 0, size);
                                    // Section 4 is the last section here, and receiving it
                                    // switches the map view to mode 4.
                                    Game.mapView.mode = 4;
                                    break;
                                }
                                default:
                                    break;
                            }
                            // A plain break on purpose. Map-section packets end with a server
                            // timestamp that is read after the switch to update latency.
                            break;
                        }
                        case 603:
                        case 606:
                        case 609:
                        case 610:
                        case 629:
                        case 636:
                        case 1403:
                            break dispatch;
                        case 604: {
                            int actorId = this.readInt();
                            short fromX = this.readShort();
                            short fromY = this.readShort();
                            short toX = this.readShort();
                            short toY = this.readShort();
                            // 401 reads the reconnect state from the packet. 517 carries the
                            // player record and always counts as state 3.
                            BaseScreen actor;
                            if((actor = BaseScreen.findById(actorId)) != null) {
                                if(actor.isNpc()) {
                                    // Speed is present only for NPC actors. For players the packet
                                    // ends after the four coordinates.
                                    short speed = this.readShort();
                                    NpcActor npc = (NpcActor) actor;
                                    npc.tileX = fromX;
                                    npc.tileY = fromY;
                                    npc.setTarget(toX, toY);
                                    // Identical start and end tiles mean the NPC stops instead of
                                    // walking.
                                    if(fromX == toX && fromY == toY) {
                                        npc.stopMoving();
                                    }
                                    else {
                                        npc.setState(1, 1);
                                        npc.moveTo(toX, toY, speed);
                                    }
                                }
                                else if(!actor.active && actor.isPlayer()) {
                                    Battle player = (Battle) actor;
                                    player.stopMoving();
                                    player.tileX = fromX;
                                    player.tileY = fromY;
                                    player.moveTo(toX, toY, player.directionTo(fromX, fromY, toX, toY));
                                    player.setAction(2);
                                }
                            }

                            break dispatch;
                        }
                        case 605: {
                            int actorId = this.readInt();
                            short tileX = this.readShort();
                            short tileY = this.readShort();
                            BaseScreen actor;
                            if((actor = BaseScreen.findById(actorId)) != null) {
                                // A blocked target tile leaves the actor where it was, but the
                                // local player is still stopped and recentred.
                                if(BaseScreen.isBlocked(tileX, tileY)) {
                                    new StringBuffer().append(actor.name).append(Game.text(1028)).append(tileX).append(" ")
                                            .append(tileY).toString();
                                }
                                else {
                                    actor.tileX = tileX;
                                    actor.tileY = tileY;
                                }

                                if(actor == Game.localPlayer) {
                                    Game.localPlayer.stopMoving();
                                    Battle.centerCamera();
                                }
                            }

                            break dispatch;
                        }
                        case 607: {
                            this.readMenuOptions();
                            break dispatch;
                        }
                        case 608: {
                            this.readDialogText();
                            break dispatch;
                        }
                        case 611: {
                            this.updateNpcStates();
                            break dispatch;
                        }
                        case 613: {
                            Game.listDirty = true;
                            Game.needsRedraw = true;
                            Character.selectCharacter(this.readShort());
                            int size = Character.characters.size();
                            // Keeps the cursor inside the shrunken list. An empty list leaves it
                            // at -1.
                            if(CharacterList.cursor >= size) {
                                CharacterList.cursor = size - 1;
                            }

                            break dispatch;
                        }
                        case 615:
                        case 616: {
                            this.handleNpcList();
                            break dispatch;
                        }
                        case 618: {
                            this.readShopData();
                            break dispatch;
                        }
                        case 619: {
                            byte mode;
                            if((mode = this.readByte()) == 0) {
                                Game.localPlayer.gold = this.readInt();
                                Battle.tradeCode = this.readInt();
                            }
                            else {
                                Game.localPlayer.gold = this.readInt();
                                Battle.tradeCount = this.readInt();
                                Battle.tradeCode = this.readInt();
                                byte newLevel;
                                // The level-up hook runs before the new level is stored, so it can
                                // still compare against the old level. An equal or lower level
                                // triggers nothing.
                                if((newLevel = this.readByte()) > Game.localPlayer.level) {
                                    Game.localPlayer.onLevelUp();
                                }

                                Game.localPlayer.level = newLevel;
                            }

                            Game.dataChanged = true;
                            break dispatch;
                        }
                        case 621: {
                            Battle.setStatus(this.readInt(), this.readByte() == 1);
                            ItemGrid.refreshView();
                            break dispatch;
                        }
                        case 622: {
                            Game.localPlayer.level = this.readByte();
                            Battle.tradeCode = this.readInt();
                            // Result 1 with the panel open switches screen, sends a cancel, and
                            // returns without clearPending. Every other result drops
                            // Game.packetHandler, so no further packets are sent through it until
                            // it is replaced.
                            Game.localPlayer.setHp(this.readInt());
                            Game.localPlayer.setMp(this.readVarInt16());
                            Game.autoFlag = this.readVarInt8() != 0;
                            Battle.shieldA = this.readInt();
                            Battle.shieldB = this.readInt();
                            Battle.shieldC = this.readInt();
                            Battle.shieldD = this.readInt();
                            Game.localPlayer.exp = this.readInt();
                            this.readVarInt8();
                            Battle.baseA = this.readVarInt8();
                            this.readVarInt8();
                            Game.localPlayer.hidden = this.readVarInt8() == 0;
                            Game.energyRate = ((byte)this.readVarInt8());
                            Battle.baseB = this.readShort();
                            Battle.baseC = this.readShort();
                            Battle.baseD = this.readShort();
                            Battle.baseE = this.readShort();
                            Battle.baseF = this.readShort();
                            Battle.baseG = this.readShort();
                            Battle.tradeCount = this.readInt();
                            Game.localPlayer.extraId = this.readInt();
                            this.readInt();
                            Game.localPlayer.titleA = this.readSmallString();
                            Game.localPlayer.titleB = this.readSmallString();
                            Character.characters.removeAllElements();
                            Game.listDirty = true;
                            Game.needsRedraw = true;
                            break dispatch;
                        }
                        case 623: {
                            Game.localPlayer.setStat(0, this.readVarInt16());
                            Game.localPlayer.setStat(1, this.readVarInt16());
                            Game.localPlayer.setStat(2, this.readVarInt16());
                            Game.localPlayer.setStat(3, this.readVarInt16());
                            Game.localPlayer.setStat(4, this.readInt());
                            Game.localPlayer.setStat(5, this.readVarInt16());
                            Game.localPlayer.setStat(6, this.readVarInt16());
                            Game.localPlayer.setStat(7, this.readVarInt16());
                            Game.localPlayer.setStat(8, this.readVarInt16());
                            Game.localPlayer.setStat(9, this.readVarInt16());
                            Game.localPlayer.setStat(10, this.readVarInt16());
                            Game.localPlayer.setStat(11, this.readVarInt16());
                            Game.localPlayer.setStat(12, this.readVarInt16());
                            Game.localPlayer.setStat(13, this.readVarInt16());
                            Game.localPlayer.setStat(14, this.readVarInt16());
                            break dispatch;
                        }
                        case 624: {
                            Battle player = Game.localPlayer;
                            int property = this.readVarInt8();
                            int value = this.readInt();
                            // Unlisted property ids are read and discarded. uiState is still set
                            // to 3 for them.
                            switch(property) {
                                case 3: {
                                    // Same order as in 619: the hook fires before level is
                                    // overwritten, and only on an increase.
                                    if(value > player.level) {
                                        player.onLevelUp();
                                    }

                                    player.level = ((byte)value);
                                    new StringBuffer().append("CMD_SC_BASEPROPERTY_UPDATE Level=").append(value).toString();
                                    break;
                                }
                                case 5: {
                                    // A positive HP value while the local player is in mode 6
                                    // resets the action to 0 before the HP is applied.
                                    if(value > 0 && Game.localPlayer.mode == 6) {
                                        Game.localPlayer.setAction(0);
                                    }

                                    Game.localPlayer.setHp(value);
                                    break;
                                }
                                case 6: {
                                    Game.localPlayer.setMp(value);
                                    break;
                                }
                                case 8: {
                                    player.hidden = value == 0;
                                    break;
                                }
                                case 12: {
                                    Game.autoFlag = value != 0;
                                    break;
                                }
                                case 13: {
                                    Battle.setStatus(value, false);
                                    break;
                                }
                                case 15: {
                                    player.mpCur = value;
                                    break;
                                }
                                case 16: {
                                    Battle.activeTarget = value;
                                    break;
                                }
                                case 17: {
                                    player.exp = value;
                                    break;
                                }
                                case 18: {
                                    Game.statsCounter.setCounter(value);
                                    break;
                                }
                                case 20: {
                                    Battle.baseA = value;
                                    break;
                                }
                                case 37: {
                                    Game.energyRate = ((byte)value);
                                    break;
                                }
                                // The order of reads must match the server layout exactly. Values
                                // read without assignment are skipped fields.
                                case 46: {
                                    Battle.baseB = value;
                                    break;
                                }
                                case 48: {
                                    Battle.baseC = value;
                                    break;
                                }
                                case 50: {
                                    Battle.baseD = value;
                                    break;
                                }
                                case 51: {
                                    Battle.baseE = value;
                                    break;
                                }
                                case 59: {
                                    Battle.shieldC = value;
                                    break;
                                }
                                case 66: {
                                    Battle.shieldD = value;
                                    break;
                                }
                                case 80: {
                                    Battle.setStatus(value, true);
                                    break;
                                }
                                case 129: {
                                    Battle.baseF = value;
                                    break;
                                }
                                case 130: {
                                    Battle.baseG = value;
                                    break;
                                }
                                case 145: {
                                    if(Game.localPlayer != null) {
                                        Game.localPlayer.bonus = value;
                                    }

                                    break;
                                }
                                case 153: {
                                    Battle.baseH = value;
                                    break;
                                }
                                default: {
                                    break;
                                }
                            }

                            Game.uiState = 3;
                            new StringBuffer().append("CMD_SC_BASEPROPERTY_UPDATE ").append(property).append("=").append(value).toString();
                            break dispatch;
                        }
                        case 627: {
                            this.updateProperties();
                            break dispatch;
                        }
                        case 628: {
                            int property = this.readVarInt8();
                            int screenId = this.readInt();
                            int value = this.readInt();
                            BaseScreen screen;
                            if((screen = Game.findScreen(screenId)) != null) {
                                switch(property) {
                                    case 8:
                                        screen.hidden = value == 0;
                                        break;
                                    default:
                                        break;
                                }
                            }

                            break dispatch;
                        }
                        case 630: {
                            this.readVarInt8();
                            this.readInt();
                            break dispatch;
                        }
                        case 631: {
                            this.readByte();
                            this.readInt();
                            this.readInt();
                            break dispatch;
                        }
                        case 632: {
                            short characterId;
                            Character character;
                            // An unknown id stops reading immediately, so the rest of this
                            // packet's fields are never consumed.
                            if((character = Character.findCharacter(characterId = this.readShort())) == null) {
                                new StringBuffer().append("CMD_SC_PERMISS_DATA_UPDATE mis==null id=").append(characterId).toString();
                                break dispatch;
                            }

                            byte updateType;
                            // Type 0 fills the entry and adds it to the list. Type 1 changes only
                            // the rank. Other types read nothing more.
                            if((updateType = this.readByte()) == 0) {
                                character.updateEntry(((byte)0), this.readVarInt16(), this.readVarInt8(), true);
                                Character.addCharacter(character);
                                Game.dirtyA = true;
                                Game.dirtyB = true;
                                break dispatch;
                            }

                            if(updateType == 1) {
                                character.rank = this.readVarInt16();
                                character.refresh();
                            }

                            break dispatch;
                        }
                        case 633: {
                            this.readClearFlags();
                            break dispatch;
                        }
                        case 634: {
                            this.handleLogin();
                            break dispatch;
                        }
                        case 640: {
                            int event = this.readInt();
                            if(Game.localPlayer != null) {
                                Battle.lastEvent = event;
                                if(Battle.isFull()) {
                                    Game.showMessage(Game.text(1044));
                                }
                                else if(Battle.isEmpty()) {
                                    Game.showMessage(Game.text(1045));
                                }
                            }

                            break dispatch;
                        }
                        case 769: {
                            byte entryType = this.readByte();
                            // Arguments are evaluated left to right, which is the wire order: int
                            // id, small string, short string, long.
                            MenuScreen.addEntry(this.readInt(), entryType, this.readSmallString(), this.readShortString(), this.readLong());
                            MenuScreen.loadList(MenuScreen.menuIndex, false);
                            // Type 11 is matched against the menu as type 7, so those entries move
                            // the selection in the same list.
                            if(entryType == 11) {
                                entryType = 7;
                            }

                            // A new entry in the visible menu moves the selection down by one so
                            // that it stays on the same item. The result is clamped to the list,
                            // and a null list resets it to 0.
                            if(entryType == MenuScreen.menuIndex) {
                                ++MenuScreen.selectedIndex;
                                if(MenuScreen.currentEntries == null) {
                                    MenuScreen.selectedIndex = 0;
                                }
                                else if(MenuScreen.selectedIndex >= MenuScreen.currentEntries.length) {
                                    MenuScreen.selectedIndex = ((byte)(MenuScreen.currentEntries.length - 1));
                                }
                            }

                            MenuScreen.fitSelectionOnScreen();
                            break dispatch;
                        }
                        case 774: {
                            this.readMessageBatch();
                            break dispatch;
                        }
                        case 801: {
                            this.readTeamInvite();
                            break dispatch;
                        }
                        case 803: {
                            this.readInt();
                            this.readInt();
                            this.readInt();
                            break dispatch;
                        }
                        case 804: {
                            this.readTeamUpdate();
                            break dispatch;
                        }
                        case 805: {
                            int leaderId;
                            Battle.leaderId = leaderId = this.readInt();
                            new StringBuffer().append(Game.text(1014)).append(leaderId).toString();
                            Battle leader;
                            if((leader = BaseScreen.findPlayer(leaderId)) != null) {
                                leader.teamState = 2;
                            }

                            Battle member;
                            if((member = BaseScreen.findInList(Game.teamMembers, leaderId)) != null) {
                                member.teamState = 2;
                                new StringBuffer().append(Game.text(1015)).append(member.name).toString();
                            }

                            break dispatch;
                        }
                        case 806: {
                            int reason;
                            // Reasons 5, 6 and 13 also end the current battle and reset the target
                            // before the reason is shown.
                            if((reason = this.readVarInt8()) == 5 || reason == 6 || reason == 13) {
                                Battle.clearBattle();
                                if(Game.localPlayer != null) {
                                    Battle.activeTarget = -1;
                                }
                            }

                            switch(reason) {
                                case 1:
                                    Game.showAlert(Game.text(1016), true);
                                    break;
                                case 2:
                                    Game.showAlert(Game.text(882), true);
                                    break;
                                case 3:
                                    Game.showAlert(Game.text(1017), true);
                                    break;
                                case 4:
                                    Game.showAlert(Game.text(1018), true);
                                    break;
                                case 5:
                                    Game.showAlert(Game.text(1019), true);
                                    break;
                                case 6:
                                    Game.showAlert(Game.text(1020), true);
                                    break;
                                case 7:
                                    Game.showTimedAlert(Game.text(1021), 0, 1500);
                                    Game.closeTeamPanel();
                                    Game.refreshTeam();
                                    break;
                                case 8:
                                    Game.showTip(new StringBuffer().append(Game.text(879)).append(Game.extraText(264)).toString());
                                    break;
                                case 9:
                                    Game.showTip(Game.text(1022));
                                    break;
                                case 10:
                                    Game.showTip(Game.text(881));
                                    break;
                                case 11:
                                    Game.showTip(Game.text(1023));
                                    break;
                                case 12:
                                    Game.showTip(Game.text(1024));
                                    break;
                                case 13:
                                    Game.showMessage(Game.text(1025));
                                    break;
                                default:
                                    break;
                            }

                            new StringBuffer().append("CMD_CS_TEAM_FAIL:").append(reason).toString();
                            break dispatch;
                        }
                        case 807: {
                            int leaderId = this.readInt();
                            int memberId = this.readInt();
                            int packed;
                            // One byte packs two fields: the low 7 bits are the kind and bit 7 is
                            // the side. A value of 133 gives kind 5 and side 1.
                            int kind = (packed = this.readVarInt8()) & 0x7f;
                            int side = packed >> 7;
                            int classId = this.readVarInt8();
                            int level = this.readVarInt8();
                            int headStyle = this.readVarInt8();
                            int bodyStyle = this.readVarInt8();
                            String memberName = this.readSmallString();
                            Game.showAlert(new StringBuffer().append(memberName.trim()).append(Game.lookupText(0, 151)).toString(), true);
                            Battle.activeTarget = leaderId;
                            Battle member;
                            // An existing member with the same id is reused, so a repeated join
                            // updates that member instead of adding a duplicate.
                            if((member = BaseScreen.findInList(Game.teamMembers, memberId)) == null) {
                                member = new Battle();
                                Game.teamMembers.addElement(member);
                            }

                            member.teamSide = (byte) side;
                            member.setInfo(memberName, memberId, (byte) kind, (byte) classId);
                            // New members start with 100 in stat slots 4 and 5.
                            member.statValues[4] = 100;
                            member.statValues[5] = 100;
                            member.headStyle = (byte) headStyle;
                            member.bodyStyle = (byte) bodyStyle;
                            member.level = (byte) level;
                            member.onlineState = 1;
                            member.setStatusIcon(2);
                            Battle.addTeamMember(memberId);
                            if(memberId == Battle.leaderId) {
                                member.teamState = 2;
                            }

                            Game.resetDialog();
                            new StringBuffer().append(Game.text(1012)).append(memberName).toString();
                            break dispatch;
                        }
                        case 812: {
                            this.readInt();
                            this.readByte();
                            break dispatch;
                        }
                        case 814: {
                            this.readTeamList();
                            break dispatch;
                        }
                        case 1073: {
                            this.handleBagList();
                            break dispatch;
                        }
                        case 1075: {
                            this.handleBagAdd();
                            break dispatch;
                        }
                        case 1079: {
                            this.handleBagSort();
                            break dispatch;
                        }
                        case 1081: {
                            this.handleBagUpdate();
                            break dispatch;
                        }
                        case 1082: {
                            this.handleBagRefresh();
                            break dispatch;
                        }
                        case 1083: {
                            this.handleBagUse();
                            break dispatch;
                        }
                        case 1084: {
                            this.handleBagRemove();
                            break dispatch;
                        }
                        case 1085: {
                            this.handleBagSlotFlag();
                            break dispatch;
                        }
                        case 1089: {
                            this.handleSystemMessage2();
                            break dispatch;
                        }
                        case 1093: {
                            Game.localPlayer.exp = this.readInt();
                            break dispatch;
                        }
                        case 1096: {
                            Game.showMessage(Game.text(1048));
                            break dispatch;
                        }
                        case 1501:
                        case 2502:
                        case 2507:
                        case 2508: {
                            Game.clearPending();
                            String message = StringUtil.trimSuffix(this.readString(), "$");
                            // 2502 and 2507 show a message, and 1501 and 2508 show an alert. Only
                            // 2507 and 2508 also log the text as a type 7 menu entry.
                            if(this.opcode != 1501 && this.opcode != 2508) {
                                Game.showMessage(message);
                                if(this.opcode == 2507) {
                                    MenuScreen.addEntry(0, 7, "", message, 0L);
                                }

                                break dispatch;
                            }

                            Game.showAlert(message, true);
                            if(this.opcode == 2508) {
                                MenuScreen.addEntry(0, 7, "", message, 0L);
                            }

                            break dispatch;
                        }
                        case 2152: {
                            Game.dialogId = this.readInt();
                            byte chatType = this.readByte();
                            String sender = "";
                            String text = "";
                            // Sender and text are optional. They are read only when bytes remain
                            // before the stated packet length, otherwise both stay empty.
                            if(this.readOffset < this.packetLength) {
                                sender = this.readSmallString();
                                text = this.readSmallString();
                            }

                            ChatManager.addChat(chatType, sender, text);
                            Game.clearPending();
                            break dispatch;
                        }
                        case 2154: {
                            Game.dialogId = this.readInt();
                            String title = this.readSmallString();
                            int optionCount;
                            // A count of zero, or a byte read as negative, shows no options and
                            // leaves the pending state untouched.
                            if((optionCount = this.readVarInt8()) > 0) {
                                String[] options = new String[optionCount];
                                for(int index = 0; index < optionCount; index++) {
                                    options[index] = this.readSmallString();
                                }

                                if(options.length > 0) {
                                    Game.clearPending();
                                    ChatManager.showOptions((byte) 51, 0, title, "", options);
                                }
                            }

                            break dispatch;
                        }
                        case 2200: {
                            this.handleTradeRequest();
                            break dispatch;
                        }
                        case 2202: {
                            this.handleTradeUpdate();
                            break dispatch;
                        }
                        case 2203: {
                            this.handleTradeResult();
                            break dispatch;
                        }
                        case 2251: {
                            this.readMapInfo();
                            break dispatch;
                        }
                        case 2252: {
                            this.readTaskUpdate();
                            break dispatch;
                        }
                        case 2254: {
                            this.readErrorCode();
                            break dispatch;
                        }
                        case 2281: {
                            int areaId = this.readInt();
                            int subAreaId = this.readInt();
                            byte count = this.readByte();
                            Game.gameAreaId = areaId;
                            Game.subAreaId = subAreaId;
                            // A negative count byte makes the array allocation throw, which ends
                            // the batch through the catch block.
                            Game.entryIds = new int[count];
                            Game.entryNames = new String[count];
                            for(int index = 0; index < count; index++) {
                                Game.entryIds[index] = this.readInt();
                                Game.entryNames[index] = this.readString();
                            }

                            Game.clearPending();
                            Game.refreshList();
                            break dispatch;
                        }
                        case 2283: {
                            Game.rankType = this.readVarInt8();
                            Game.rankTitle = this.readString();
                            byte headerCount;
                            // A negative count byte throws while the array is being allocated.
                            Game.rankHeaders = new String[headerCount = this.readByte()];
                            for(int index = 0; index < headerCount; index++) {
                                Game.rankHeaders[index] = this.readString();
                            }

                            byte rowCount;
                            Game.rankCount = rowCount = this.readByte();
                            // Type 255 rows are time, level and score. All other types are id,
                            // name, value, plus an extra column only when there are exactly four
                            // headers.
                            if(Game.rankType == 255) {
                                Game.rankTimes = new long[rowCount];
                                Game.rankLevels = new short[rowCount];
                                Game.rankScores = new int[rowCount];
                                for(int index = 0; index < rowCount; index++) {
                                    Game.rankTimes[index] = this.readLongValue();
                                    Game.rankLevels[index] = this.readShort();
                                    Game.rankScores[index] = this.readInt();
                                }
                            }
                            else {
                                Game.rankNames = new String[rowCount];
                                Game.rankIds = new int[rowCount];
                                Game.rankValues = new int[rowCount];
                                Game.rankExtras = new int[rowCount];
                                for(int index = 0; index < rowCount; index++) {
                                    Game.rankIds[index] = this.readInt();
                                    Game.rankNames[index] = this.readString();
                                    Game.rankValues[index] = this.readInt();
                                    if(headerCount == 4) {
                                        Game.rankExtras[index] = this.readInt();
                                    }
                                    else {
                                        // -1 marks a missing extra column for tables with other
                                        // than four headers.
                                        Game.rankExtras[index] = -1;
                                    }
                                }
                            }

                            Game.showRanking();
                            break dispatch;
                        }
                        case 2284: {
                            this.readListState();
                            break dispatch;
                        }
                        case 2285: {
                            this.readStringTable();
                            break dispatch;
                        }
                        case 2286: {
                            this.readTableData();
                            break dispatch;
                        }
                        case 2302: {
                            this.readStatus();
                            break dispatch;
                        }
                        case 2304: {
                            this.readConfig();
                            break dispatch;
                        }
                        case 2305: {
                            this.readLevels();
                            break dispatch;
                        }
                        case 2306: {
                            this.readReset();
                            break dispatch;
                        }
                        case 2307: {
                            readNoop();
                            break dispatch;
                        }
                        case 2308: {
                            this.readPlayerUpdate();
                            break dispatch;
                        }
                        case 2350: {
                            byte count = this.readByte();
                            ItemGrid grid = ItemGrid.getGrid(((byte)0), false, 0);
                            ItemGrid sorted;
                            (sorted = new ItemGrid(0, grid.slotCount, 0)).setLayout(4, 6, 165, 87);
                            // The packet lists the new order as slot and count pairs. Goods are
                            // first gathered into a temporary grid, because the source grid cannot
                            // be cleared until every old slot has been looked up.
                            for(int index = 0; index < count; index++) {
                                byte slot = this.readByte();
                                byte amount = this.readByte();
                                Actor2 goods;
                                (goods = grid.getGoods(slot)).slotIndex = ((byte)index);
                                goods.countValue = ((short)amount);
                                sorted.addGoods(goods, index);
                            }

                            grid.clearAll();
                            // The dirty flag stays true while the grid is refilled and is cleared
                            // only after the view refresh.
                            ItemGrid.dirty = true;
                            for(int index = 0; index < count; index++) {
                                grid.addGoods(sorted.getGoods(index), index);
                            }

                            ItemGrid.refreshView();
                            ItemGrid.dirty = false;
                            Game.showAlert(Game.text(1006), true);
                            break dispatch;
                        }
                        case 2351: {
                            byte count = this.readByte();
                            ItemGrid grid = ItemGrid.getGrid(((byte)2), false, 0);
                            // Same reordering as 2350, applied to grid 2 without a layout.
                            ItemGrid sorted = new ItemGrid(0, grid.slotCount, 7);
                            for(int index = 0; index < count; index++) {
                                byte slot = this.readByte();
                                byte amount = this.readByte();
                                Actor2 goods;
                                (goods = grid.getGoods(slot)).slotIndex = ((byte)index);
                                goods.countValue = ((short)amount);
                                sorted.addGoods(goods, index);
                            }

                            grid.clearAll();
                            ItemGrid.dirty = true;
                            for(int index = 0; index < count; index++) {
                                grid.addGoods(sorted.getGoods(index), index);
                            }

                            ItemGrid.refreshView();
                            ItemGrid.dirty = false;
                            Game.showAlert(Game.text(1005), true);
                            break dispatch;
                        }
                        case 2401: {
                            String message = "";
                            switch(this.readByte()) {
                                case 0: {
                                    message = Game.text(1001);
                                    InventoryScreen.resetState();
                                    MenuScreen.resetItemState();
                                    Game.refreshInv();
                                    break;
                                }
                                case 1: {
                                    message = Game.text(1002);
                                    break;
                                }
                                case 2: {
                                    message = Game.text(1003);
                                    break;
                                }
                                case 3: {
                                    message = Game.text(1004);
                                    break;
                                }
                                default: {
                                    break;
                                }
                            }

                            Game.showMessage(message);
                            Game.clearPending();
                            break dispatch;
                        }
                        case 2402: {
                            InventoryScreen.hasFlagged = true;
                            FeedbackFx.play(7, 0, 0);
                            Game.text(1000);
                            break dispatch;
                        }
                        case 2403:
                        case 2404:
                        case 2414: {
                            // 2414 leaves hasFlagged as it was, while 2403 and 2404 clear it. The
                            // list is always rebuilt from empty.
                            if(this.opcode != 2414) {
                                InventoryScreen.hasFlagged = false;
                            }

                            InventoryScreen.items = new Vector();
                            byte count = this.readByte();
                            String tag = "^";
                            for(byte index = 0; index < count; index++) {
                                int itemId = this.readInt();
                                String idText = "" + itemId;
                                String entry = idText + tag + this.readInt();
                                String title = this.readSmallString();
                                String owner = this.readSmallString();
                                byte state = this.readByte();
                                // Entries are joined with '^', so fields containing it are skipped
                                if(title.indexOf(tag) == -1 && owner.indexOf(tag) == -1) {
                                    entry = entry + tag + title;
                                    entry = entry + tag + owner;
                                    entry = entry + tag + state;
                                    InventoryScreen.items.addElement(entry);
                                }
                            }

                            // The sort uses field index 4 of the joined entry. Each entry is
                            // id^value^title^owner^state, so index 4 is the state.
                            StringUtil.sortVector(InventoryScreen.items, 0, InventoryScreen.items.size() - 1, 4);
                            if(this.opcode == 2404) {
                                Game.setFlag(64);
                            }
                            else if(this.opcode == 2414) {
                                Game.setFlag(79);
                            }

                            Game.clearPending();
                            break dispatch;
                        }
                        case 2405: {
                            InventoryScreen.amount = this.readInt();
                            InventoryScreen.ownerId = this.readInt();
                            InventoryScreen.itemTitle = this.readSmallString();
                            String description = this.readShortString();
                            InventoryScreen.descText = "^x" + description + "^t";
                            InventoryScreen.reserveCount = this.readInt();
                            InventoryScreen.cost = this.readInt();
                            InventoryScreen.durationSeconds = this.readLong();
                            if((InventoryScreen.stackCount = this.readByte()) > 0) {
                                // The item record is parsed from the current offset by a separate
                                // reader. This handler's offset is not advanced past it, which is
                                // safe only because nothing is read afterwards.
                                InventoryScreen.selectedItem = Actor2.readActor(new DataReader(this.payload, this.readOffset));
                            }

                            // Receiving the details immediately replies with opcode 2412, carrying
                            // the amount just read.
                            PacketHandler handler = Game.packetHandler;
                            int amount = InventoryScreen.amount;
                            handler.beginPacket((short) 2412);
                            handler.writeInt(amount);
                            handler.sendPacket();
                            Game.clearFlag(65);
                            Game.clearPending();
                            break dispatch;
                        }
                        case 2408: {
                            switch(this.readByte()) {
                                case 1: {
                                    // Result 1 rewrites the state field (index 4) of the selected
                                    // entry to "0" and clears the cached item details.
                                    String[] fields = StringUtil.split((String) InventoryScreen.items.elementAt(InventoryScreen.selectedIndex), "^", 5);
                                    Byte.parseByte(fields[4]);
                                    fields[4] = "0";
                                    InventoryScreen.items.setElementAt(StringUtil.join(fields), InventoryScreen.selectedIndex);
                                    InventoryScreen.reserveCount = 0;
                                    InventoryScreen.cost = 0;
                                    InventoryScreen.selectedItem = null;
                                    InventoryScreen.stackCount = 0;
                                    Game.showMessage(Game.text(998));
                                    break;
                                }
                                case 2: {
                                    Game.showMessage(Game.text(999));
                                    break;
                                }
                                default: {
                                    break;
                                }
                            }

                            Game.clearPending();
                            break dispatch;
                        }
                        case 2409: {
                            if(Game.hasFlag(65)) {
                                Game.refreshInv();
                            }

                            // The row removed is the one selectedItemIndex returns at the time
                            // this packet is handled.
                            InventoryScreen.items.removeElementAt(InventoryScreen.selectedItemIndex());
                            InventoryScreen.resetPaging();
                            Game.showMessage(Game.text(997));
                            Game.clearPending();
                            break dispatch;
                        }
                        case 2411: {
                            InventoryScreen.items.removeAllElements();
                            Game.showMessage(Game.text(996));
                            Game.clearPending();
                            break dispatch;
                        }
                        case 2501: {
                            Actor2 goods;
                            // The goods record is parsed from the current offset. If it has no
                            // detail text, the detail is set to "" so that the detail request
                            // (966) is sent only once per record.
                            ItemGrid.selectedGoods = goods = Actor2.readActor(new DataReader(this.payload, this.readOffset));
                            if(goods.detail == null) {
                                ItemGrid.sourceId = goods.goodsId;
                                goods.detail = "";
                                Game.packetHandler.sendCode966(goods.goodsId);
                            }

                            ItemGrid.openDialog(false, null, null);
                            Game.clearPending();
                            MenuScreen.mode = 3;
                            break dispatch;
                        }
                        case 2503: {
                            ItemMenu.clear();
                            ItemMenu.title = this.readSmallString();
                            ItemMenu.subtitle = this.readSmallString();
                            ItemMenu.listType = this.readInt();
                            int listParam = this.readInt();
                            byte columnCount;
                            String[] headers = new String[columnCount = this.readByte()];
                            int[] widths = new int[columnCount];
                            for(int index = 0; index < columnCount; index++) {
                                headers[index] = this.readSmallString();
                                widths[index] = this.readByte();
                            }

                            byte optionCount;
                            if((optionCount = this.readByte()) > 0) {
                                // One slot more than the server's options is reserved for a
                                // closing option, which is appended with value 0.
                                ItemMenu.itemValues = new int[optionCount + 1];
                                ItemMenu.options = new String[optionCount + 1];
                                for(int index = 0; index < optionCount; index++) {
                                    ItemMenu.options[index] = this.readSmallString();
                                    ItemMenu.itemValues[index] = this.readInt();
                                }

                                ItemMenu.options[optionCount] = Game.text(718);
                                ItemMenu.itemValues[optionCount] = 0;
                            }

                            byte rowCount = this.readByte();
                            ItemMenu.setColumns(headers, widths, listParam);
                            for(int row = 0; row < rowCount; row++) {
                                int rowId = this.readInt();
                                String[] cells = new String[columnCount];
                                for(int column = 0; column < columnCount; column++) {
                                    cells[column] = this.readSmallString();
                                }

                                ItemMenu.addItemWithoutLabel(cells, rowId);
                            }

                            ItemMenu.listId = this.readInt();
                            // With no options, only a diagnostic string is built. The list is
                            // still shown.
                            if(optionCount == 0) {
                                new StringBuffer().append("LISTBOX_DIALOG MENU IS NULL").append(ItemMenu.listId).toString();
                            }

                            Game.setFlag(56);
                            ItemMenu.requestDetails();
                            Game.clearPending();
                            break dispatch;
                        }
                        case 2505: {
                            // Flag 56 routes the label to an open item menu, otherwise to a skill
                            // when flag 59 is set. With neither flag, nothing more is read.
                            if(Game.hasFlag(56)) {
                                MenuItem item;
                                if((item = ItemMenu.findItem(this.readInt())) != null) {
                                    item.label = this.readShortString();
                                }

                                break dispatch;
                            }

                            Skill skill;
                            if(Game.hasFlag(59) && (skill = Skill.findById(this.readInt())) != null) {
                                skill.label = this.readShortString();
                            }

                            break dispatch;
                        }
                        case 2506: {
                            if(Game.hasFlag(56)) {
                                MenuItem item;
                                if((item = ItemMenu.findItem(this.readInt())) != null) {
                                    // The number of cells read follows the local column count. It
                                    // must match what the server sends, or the subtitle byte is
                                    // misread.
                                    for(int column = 0; column < ItemMenu.columnCount; column++) {
                                        item.columns[column] = this.readSmallString();
                                    }
                                }

                                boolean hasSubtitle = this.readByte() == 1;
                                if(hasSubtitle) {
                                    ItemMenu.subtitle = this.readSmallString();
                                }
                            }

                            break dispatch;
                        }
                        case 2509: {
                            this.readEffect();
                            break dispatch;
                        }
                        case 2702: {
                            byte group = this.readByte();
                            byte count = this.readByte();
                            for(int index = 0; index < count; index++) {
                                short option;
                                // Each short packs two bytes: the high byte is the option index
                                // and the low byte is its value. 0x0203 sets option 2 to 3.
                                OptionsMenu.setOptionValue(group, (option = this.readShort()) >> 8 & 0xff, option & 0xff);
                            }

                            // Options are saved to record 3 before being applied, and the full
                            // option table in 2706 is saved to record 4.
                            SaveStore.transferRecord(true, 3);
                            OptionsMenu.applyOptions();
                            break dispatch;
                        }
                        case 2706: {
                            byte count;
                            // The table is replaced with exactly the number of values sent. A
                            // negative count throws.
                            OptionsMenu.optionValues = new byte[count = this.readByte()];
                            for(int index = 0; index < count; index++) {
                                OptionsMenu.optionValues[index] = this.readByte();
                            }

                            SaveStore.transferRecord(true, 4);
                            break dispatch;
                        }
                        case 2800: {
                            this.readInt();
                            Game.localPlayer.titleA = this.readSmallString();
                            Game.localPlayer.titleB = this.readSmallString();
                            Game.clearPending();
                            break dispatch;
                        }
                        case 2903: {
                            Actor2 goods;
                            ItemGrid.selectedGoods = goods = Actor2.readActor(new DataReader(this.payload, this.readOffset));
                            ItemGrid.openDialog(false, null, null);
                            // The dialog opens before the detail request, unlike 2501, so it first
                            // shows whatever detail the goods already had.
                            if(goods.detail == null) {
                                goods.detail = "";
                                Game.packetHandler.sendCode966(goods.goodsId);
                            }

                            Game.clearPending();
                            Holder.screenMode = 4;
                            break dispatch;
                        }
                        case 2904: {
                            this.readMapData();
                            break dispatch;
                        }
                        case 3002: {
                            this.handleSceneData();
                            break dispatch;
                        }
                        case 3004: {
                            this.readGameConfig();
                            break dispatch;
                        }
                        default: {
                            handled = false;
                            break dispatch;
                        }
                    }

                    // Opcodes that leave the switch here end with a server timestamp
                    int serverTime = this.readInt();
                    int now;
                    int delay;
                    // Same clamp as opcode -257. The clock is cut to int before subtracting. A
                    // server time ahead of the local clock gives a negative delay, which is stored
                    // as 0.
                    if((delay = (now = (int) Game.currentTime()) - serverTime) < 0) {
                        delay = 0;
                    }
                    Game.latency = delay;
                }

                // Opcodes not matched here are offered to dispatchPacket. Only when that also
                // declines is the opcode treated as unknown.
                boolean known = handled;
                if(!handled) {
                    known = this.dispatchPacket();
                }

                if(!known) {
                    new StringBuffer().append("ill-cmd: ").append(this.opcode).toString();
                }

                // Drops the payload reference so the next message starts from a clean state. The
                // exception path resets only the offset.
                this.payload = null;
                this.readOffset = 0;
            }
            catch(Exception e) {
                new StringBuffer().append("ParseData error!").append(this.opcode).toString();
                e.printStackTrace();
                new StringBuffer().append("PasDatErr!").append(this.opcode).append("").append(e.toString()).toString();
                this.readOffset = 0;
                return true;
            }
        }

        return false;
    }
}
