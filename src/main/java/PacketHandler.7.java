import java.util.Hashtable;
import java.util.Vector;

public final class PacketHandler {
    public static int sequence = 0;
    private byte[] buffer;
    private short outPos = 0;
    private static int bitOffset = 0;
    public static Vector pendingPackets = new Vector();
    public long startTime = Game.now();
    private byte[] payload = null;
    private int packetLength = 0;
    private int stringLength = 0;
    public static boolean attackPending;
    private static int pendingCount;
    public Connection connection;
    private boolean busy;

    private void readStringTable3() {
        if (Game.stringTable == null) {
            Game.stringTable = new Hashtable();
        }

        // The table is cleared before reading, so keys missing from this packet disappear; a
        // non-positive count leaves the table empty.
        Game.stringTable.clear();
        byte count = this.readByte();

        for (int i = 0; i < count; ++i) {
            short key = this.readShortValue();
            String value = this.readSmallString();
            Game.stringTable.put(new Integer(key), value);
        }

    }

    private void readReset() {
        byte mode = this.readByte();
        Game.setCharacterId(this.readInt());
        Game.resetPending = true;
        // Modes 1 and 2 also zero both values; any other mode only sets the character id and reset
        // flag.
        switch(mode) {
            case 1:
            case 2:
                Game.playerValue = 0;
                Game.opponentValue = 0;
        }

        Game.requestValue(1095);
    }

    private void readConfig() {
        Game.configReceived = true;
        this.readByte();
        this.readByte();
        Game.configTitle = this.readSmallString();
        Game.configPairA[0] = this.readInt();
        Game.configPairA[1] = this.readInt();

        Game.configPairB[0] = this.readInt();
        Game.configPairB[1] = this.readInt();
        byte nodeCount = this.readByte();
        // The arrays are sized from a signed byte, so a count above 127 arrives negative and the
        // array allocation throws.
        Game.optionNames = new String[nodeCount];
        Game.optionValues = new int[nodeCount];

        for(int i = 0; i < nodeCount; ++i) {
            Game.optionNames[i] = this.readSmallString();
            Game.optionValues[i] = this.readInt();
        }

        Game.refreshView();
        Game.showScreen(29);
        Game.connectState = 0;
    }

    private void readStatus() {
        byte status = this.readByte();
        // The status byte is always consumed, even when it is not applied.
        if (Game.isAllowed(21, Game.getResourceId(162), Game.requestValue(1096), 2)) {
            Game.statusMode = status;
        }
    }

    private static void readNoop() {
        Game.requestValue(1097);
    }

    private void readLevels() {
        byte playerCount = this.readByte();

        // Indices run from 1 to playerCount; every byte is read even when it overwrites
        // opponentValue, so with three players the last non-player byte wins.
        for (int i = 1; i <= playerCount; ++i) {
            if (i == Game.player.teamIndex) {
                Game.playerValue = this.readByte();
            } else {
                Game.opponentValue = this.readByte();
            }
        }

    }

    private void readPlayerUpdate() {
        byte subType;
        Screen screen;
        // Sub-type 1 is a full record, 0 updates one field chosen by fieldId, and 2 sets a value
        // on one actor; other sub-types read nothing further.
        if ((subType = this.readByte()) == 1) {
            PlayerInfo.listX = this.readInt();
            PlayerInfo.listY = this.readInt();
            PlayerInfo.label1 = this.readSmallString();
            PlayerInfo.label4 = this.readSmallString();
            PlayerInfo.label3 = this.readSmallString();
            PlayerInfo.itemWidth = this.readInt();
            PlayerInfo.itemHeight = this.readVarInt16();
            PlayerInfo.fieldY = this.readVarInt16();
            PlayerInfo.fieldWidth = this.readVarInt16();
            PlayerInfo.columnSpacing = this.readByte();
            PlayerInfo.rowSpacing = this.readByte();
            PlayerInfo.fieldX = this.readByte();
            // A name found in the screen table replaces the label1 just read from the packet.
            if ((screen = Screen.findScreen(Game.screenTable, PlayerInfo.listY)) != null) {
                PlayerInfo.label1 = screen.name;
            }

            Game.player.listX = PlayerInfo.listX;
        } else if (subType == 0) {
            byte fieldId;
            Screen found;
            // An unknown fieldId reads no value, so any trailing data stays unread in the stream.
            switch(fieldId = this.readByte()) {
                case 0:
                    PlayerInfo.listX = this.readInt();
                    break;
                case 1:
                    PlayerInfo.listY = this.readInt();
                    if ((found = Screen.findScreen(Game.screenTable, PlayerInfo.listY)) != null) {
                        PlayerInfo.label1 = found.name;
                    }
                    break;
                case 2:
                    PlayerInfo.label1 = this.readSmallString();
                    break;
                case 3:
                    PlayerInfo.label4 = this.readSmallString();
                    break;
                case 4:
                    PlayerInfo.label3 = this.readSmallString();
                    break;
                case 5:
                    PlayerInfo.itemWidth = this.readInt();
                    break;
                case 6:
                    PlayerInfo.itemHeight = this.readVarInt16();
                    break;
                case 7:
                    PlayerInfo.fieldY = this.readVarInt16();
                    break;
                case 8:
                    PlayerInfo.fieldWidth = this.readVarInt16();
                    break;
                case 9:
                    PlayerInfo.columnSpacing = this.readByte();
                    break;
                case 10:
                    PlayerInfo.rowSpacing = this.readByte();
                    break;
                case 11:
                    PlayerInfo.fieldX = this.readByte();
            }
        } else if (subType == 2) {
            int fieldId = this.readInt();
            int value = this.readInt();
            Actor actor;
            if ((actor = Screen.findScreen(Game.screenTable, fieldId)) != null) {
                actor.currentValue = value;
            }

            // The player is updated separately from the screen lookup, so both may receive the
            // same value.
            if (Game.player.id == fieldId) {
                Game.player.currentValue = value;
            }
        }

    }

    private void readEffect() {
        short effectId = this.readShortValue();
        short from = this.readShortValue();
        byte loop = this.readByte();
        short duration = this.readShortValue();
        // The length byte is read before the string it describes, so argument evaluation order
        // here follows the wire order.
        String effectPath = Codec.trimAfter(this.readFixedString(0, this.readByte()), "$");
        int offsetX = 0;
        int offsetY = 0;
        // Effect ids outside the positions table fall back to offset 0,0 instead of failing.
        if (effectId < Effects.positions.length) {
            offsetX = Effects.positions[effectId][0];
            offsetY = Effects.positions[effectId][1];
        }

        Effects.show(offsetX, offsetY, from, loop, duration, effectPath);
    }

    private void readMapData() {
        byte mapId = this.readByte();
        short mobCount = this.readShortValue();
        short levelCap;
        if ((levelCap = this.readShortValue()) > 0) {
            // A positive cap is reduced by one before use, so a cap of 5 becomes 4; zero and
            // negative caps pass through unchanged.
            --levelCap;
        }

        byte mobTypeCount = this.readByte();
        Game.listSelection = 0;
        Game.listTotal = mobCount;
        // When the new cap is below the previous page and the list is not empty, the selection
        // moves to the last entry; Game.listPage is updated only after this comparison, so the
        // order matters.
        if (Game.listPage > levelCap && mobTypeCount > 0) {
            Game.listSelection = mobTypeCount - 1;
        }

        Game.listPage = levelCap;
        // All MonsterList arrays are replaced together with the same length, so they stay
        // index-aligned; a count of zero leaves them all empty.
        MonsterList.ids = new int[mobTypeCount];
        MonsterList.hpValues = new int[mobTypeCount];
        MonsterList.mpValues = new int[mobTypeCount];
        MonsterList.expValues = new int[mobTypeCount];
        MonsterList.names = new String[mobTypeCount];
        MonsterList.icons = new short[mobTypeCount];
        MonsterList.types = new byte[mobTypeCount];
        MonsterList.flagsA = new byte[mobTypeCount];
        MonsterList.flagsB = new byte[mobTypeCount];
        MonsterList.statuses = new String[mobTypeCount];
        MonsterList.times = new long[mobTypeCount];
        if (mobTypeCount > 0) {
            for(int i = 0; i < mobTypeCount; ++i) {
                MonsterList.ids[i] = this.readInt();
                MonsterList.icons[i] = this.readShortValue();
                MonsterList.names[i] = this.readSmallString();
                // For map 10 the status string is not on the wire, so the stream must not read it
                // here; reading it would shift every following field.
                if (mapId == 10) {
                    MonsterList.statuses[i] = Game.player.name;
                } else {
                    MonsterList.statuses[i] = this.readSmallString();
                }
                MonsterList.hpValues[i] = this.readInt();
                MonsterList.expValues[i] = this.readInt();
                MonsterList.mpValues[i] = this.readInt();
                MonsterList.types[i] = this.readByte();
                MonsterList.flagsA[i] = this.readByte();
                MonsterList.flagsB[i] = this.readByte();
                // Each entry's fields must be read in exactly this order, because the stream has
                // no per-field tags.
                MonsterList.times[i] = this.readLong();
            }
        }


        Game.pushScreen(81);
        Roster.setMode(mapId);
        Game.mode = 3;
        Game.refreshState();
    }

    private void readItemTable2() {
        int count = this.readInt();

        for(int i = 0; i < count; ++i) {
            short key1 = this.readShortValue();
            short key2 = this.readShortValue();
            byte itemKind = this.readByte();
            int slotId = this.readInt();
            // Kind 0 removes the entry under the combined key and any other kind inserts or
            // replaces it, so repeated keys keep only the last record.
            if (itemKind == 0) {
                Registry.entries.remove(RegistryEntry.key(key1, key2));
            } else {
                Registry.entries.put(RegistryEntry.key(key1, key2), new RegistryEntry(key1, key2, itemKind, slotId));
            }
        }

    }

    private void readSoundPlay() {
        NetStats.record(this.readInt(), this.readInt());
    }

    private void readFlagI() {
        byte flag;
        Game.optionEnabled = (flag = this.readByte()) == 1;
    }

    private void readFlagH() {
        byte flag;
        Game.hasItems = (flag = this.readByte()) == 1;
    }

    private void readMailList() {
        if (Mailbox.entries == null) {
            Mailbox.entries = new Vector();
        }

        // Entries are rebuilt from scratch on every list, and each new item starts in state 1.
        Mailbox.entries.removeAllElements();
        byte count = this.readByte();

        for(int i = 0; i < count; ++i) {
            Item item;
            (item = new Item()).label = this.readSmallString();
            item.imageId = this.readShortValue();
            item.atlasId = this.readShortValue();
            item.iconId = this.readShortValue();
            item.state = 1;
            Mailbox.entries.addElement(item);
        }

    }

    private void printUrl() {
        WebConfig.url = this.readString();
        System.out.println(new StringBuffer().append("url:").append(WebConfig.url).toString());
    }

    private void flushBuffer() {
        // The checksum is computed over bytes 0..outPos before sending, so every field must be
        // written before this call; writing after flushBuffer would leave it stale.
        Codec.updateChecksum(this.buffer, 0, this.outPos);
        this.sendPacketBytes(this.buffer, this.outPos);
    }

    private void sendPacketBytes(byte[] packet, int size) {
        // The length is read back from the packet header rather than taken from outPos, so a
        // header size that disagrees with the bytes actually written is caught here.
        int length = Connection.packetLength(packet);
        int id = Connection.packetId(packet);
        NetStats.bytesSent += (long)length;
        StringBuffer message;
        // On a mismatch the packet is dropped without sending; the message built here is
        // discarded, so nothing is logged or thrown.
        if (length != size) {
            message = new StringBuffer();
            message.append("len!=size ");
            message.append(length);
            message.append("/");
            message.append(id);
            message.toString();
        } else {
            // Packets shorter than 4 bytes are never sent and are still counted in bytesSent
            // above.
            if (size >= 4) {
                message = new StringBuffer();
                message.append("send:");
                message.append(id);
                message.append("/");
                message.append(length);
                message.toString();
                this.connection.send(packet, size);
            }

        }
    }

    public final void sendPing() {
        if (this.connection != null) {
            if (Game.isConnected()) {
                long time;
                // The ping time is stored before sending, and only its low 32 bits go on the wire.
                Game.lastPing = time = Platform.nowMillis();
                this.beginPacketWithId(8, (short)-1);
                this.writeInt((int)time);
                this.flushBuffer();
            }
        }
    }

    public final void sendClientInfo(int code, String text) {
        String version = "240W";
        byte[] versionBytes;
        // If the version cannot be encoded nothing is sent; the text bytes are not checked the
        // same way.
        if ((versionBytes = Codec.toBytes(version, "UTF-8")) == null) {
            return;
        }

        byte[] textBytes = Codec.toBytes(text, "UTF-8");
        // 16 covers the four ints written below (code, text length, version length, client
        // version) plus the trailing constant int; with "240W" at 4 bytes and a 3-byte text, size
        // is 16 + 4 + 3 = 23.
        int size = 16 + versionBytes.length + textBytes.length;
        this.beginPacketWithId(size, (short)513);
        this.writeInt(code);
        this.writeInt(textBytes.length);
        this.writeBytes(textBytes);
        this.writeInt(versionBytes.length);
        this.writeBytes(versionBytes);
        this.writeInt(Game.clientVersion);
        this.writeInt(11101);
        this.flushBuffer();

    }

    public final void sendPacket514(int value) {
        this.beginPacketWithId(8, (short)514);
        this.writeInt(0);
        this.flushBuffer();
    }

    public final void sendPacket519() {
        this.beginPacketWithId(4, (short)519);
        this.flushBuffer();
    }

    public final void sendPacket523(int first, int second) {
        this.beginPacketWithId(48, (short)523);
        this.writeInt(first);
        this.writeInt(second);
        this.writeInt(0);
        this.flushBuffer();
    }

    public final void sendPacket524(int target, short value) {
        try {
            int packetId = 524;
            this.beginPacketWithId(0, (short)packetId);
            this.writeInt(target);
            this.writeShort(value);
            this.flushBuffer();
        } catch (Exception e) {
            // a failed send is ignored
        }

    }

    public final void sendPacket600(int value) {
        int packetId = 600;
        this.beginPacketWithId(0, (short)packetId);
        this.writeInt(value);
        this.flushBuffer();

    }

    public final void sendPacket525() {
        this.beginPacketWithId(4, (short)525);
        this.flushBuffer();
    }

    public final void sendPacket527(short first, short second, short third) {
        this.beginPacketWithId(12, (short)527);
        this.writeShort((short)Game.clientSlot);
        this.writeShort(first);
        this.writeShort(second);
        this.writeShort(third);
        this.flushBuffer();

    }

    private void writeAuthHeader() {
        // The leading byte is 0 when using the proxy and 1 otherwise; only the direct path updates
        // the counter and transfer record.
        if (Game.useProxy) {
            this.writeByte((byte)0);
        } else {
            this.writeByte((byte)1);
            Metrics.counters[2] = 1;
            Recorder.transferRecord(true, 5);
        }

        this.writeInt(AppInfo.gameId);
        this.writeString(Game.sessionToken);
    }

    public final void sendCredentials5000(String user, String password, String extra) {
        if (user != null) {
            if (password != null) {
                byte[] passwordBytes = Game.charset.encode(password);
                byte[] userBytes = Codec.toBytes(user, "UTF-8");
                int extraLength = 0;
                // Extra text is counted only when it is non-empty; an empty or null extra writes a
                // zero length and no bytes.
                if (extra != null && extra.compareTo("") != 0) {
                    byte[] extraBytes = Codec.toBytes(extra, "UTF-8");
                    extraLength = extraBytes.length;
                }

                int packetId = 5000;
                this.beginPacketWithId(0, (short)packetId);
                this.writeAuthHeader();
                this.writeInt(userBytes.length);
                this.writeBytes(userBytes);
                this.writeInt(passwordBytes.length);
                this.writeBytes(passwordBytes);
                this.writeString("");
                this.writeString(TextTable.labels[3]);
                this.writeString("");
                this.writeString("");
                this.writeInt(extraLength);
                if (extraLength > 0) {
                    this.writeBytes(Codec.toBytes(extra, "UTF-8"));
                }

                this.writeInt(7);
                this.flushBuffer();
            }
        }
    }

    public final void sendCredentials5001(String user, String password) {
        if (user != null) {
            if (password != null) {
                byte[] passwordBytes = Game.charset.encode(password);
                byte[] userBytes = Codec.toBytes(user, "UTF-8");
                // The declared size leaves out the auth header and the last int written below.
                this.beginPacketWithId(4 + userBytes.length + 4 + passwordBytes.length + 4, (short)5001);
                this.writeInt(userBytes.length);
                this.writeBytes(userBytes);
                this.writeInt(passwordBytes.length);
                this.writeBytes(passwordBytes);
                this.writeInt(11101);
                this.writeAuthHeader();
                this.writeInt(6);
                StringBuffer message = new StringBuffer();
                message.append(password);
                message.append("PW(");
                message.append(passwordBytes);
                message.append(",");
                message.append(passwordBytes.length);
                message.append(")");
                message.toString();
                this.flushBuffer();
            }
        }
    }

    public final void sendCredentials259(String user, String password, String extraPassword) {
        if (user != null) {
            if (password != null) {
                if (extraPassword != null) {
                    byte[] passwordBytes = Game.charset.encode(password);
                    byte[] extraPasswordBytes = Game.charset.encode(extraPassword);
                    byte[] userBytes = Codec.toBytes(user, "UTF-8");
                    // Each string carries a 4-byte length prefix; the final 4 is not matched by
                    // any field written below.
                    int size = 4 + userBytes.length + 4 + passwordBytes.length + 4 + extraPasswordBytes.length + 4;
                    this.beginPacketWithId(size, (short)259);
                    this.writeInt(userBytes.length);
                    this.writeBytes(userBytes);
                    this.writeInt(passwordBytes.length);
                    this.writeBytes(passwordBytes);
                    this.writeInt(extraPasswordBytes.length);
                    this.writeBytes(extraPasswordBytes);
                    this.flushBuffer();
                }
            }
        }
    }

    public final void sendCredentials263(String user, String password, String extra) {
        if (user != null) {
            if (password != null) {
                if (extra != null) {
                    byte[] passwordBytes = Game.charset.encode(password);
                    byte[] userBytes = Codec.toBytes(user, "UTF-8");
                    byte[] extraBytes = Codec.toBytes(extra, "UTF-8");
                    int size = 4 + userBytes.length + 4 + passwordBytes.length + 4 + extraBytes.length + 4;
                    this.beginPacketWithId(size, (short)263);
                    this.writeInt(userBytes.length);
                    this.writeBytes(userBytes);
                    this.writeInt(passwordBytes.length);
                    this.writeBytes(passwordBytes);
                    this.writeInt(extraBytes.length);
                    this.writeBytes(extraBytes);
                    this.flushBuffer();
                }
            }
        }
    }

    public final void sendPacket270(String first, String second, String third, String fourth) {
        if (first != null) {
            if (second != null) {
                if (third != null) {
                    if (fourth != null) {
                        int packetId = 270;
                        this.beginPacketWithId(0, (short)packetId);
                        this.writeString(first);
                        this.writeString(second);
                        this.writeString(third);
                        this.writeString(fourth);
                        this.flushBuffer();
                    }
                }
            }
        }
    }

    public final void sendPacket272(String first, String second, String third) {
        if (first != null) {
            if (second != null) {
                if (third != null) {
                    int packetId = 272;
                    this.beginPacketWithId(0, (short)packetId);
                    this.writeString(first);
                    this.writeString(second);
                    this.writeString(third);
                    this.flushBuffer();
                }
            }
        }
    }

    public final void sendPacket274(String text) {
        int packetId = 274;
        this.beginPacketWithId(0, (short)packetId);
        this.writeString(text);
        this.flushBuffer();

    }

    public final void sendPacket275(String text) {
        int packetId = 275;
        this.beginPacketWithId(0, (short)packetId);
        this.writeString(text);
        this.flushBuffer();

    }

    public final void sendPacket265() {
        int packetId = 265;
        this.beginPacketWithId(0, (short)packetId);
        this.writeInt(11101);
        this.writeInt(AppInfo.gameId);
        this.writeInt(6);
        this.writeString(Game.sessionToken);
        this.flushBuffer();
    }

    public final void sendPacket267() {
        int packetId = 267;
        this.beginPacketWithId(0, (short)packetId);
        this.flushBuffer();

    }

    public final void sendPacket4100() {
        int packetId = 4100;
        this.beginPacketWithId(0, (short)packetId);
        this.writeInt(11101);
        this.writeAuthHeader();
        this.writeInt(6);
        this.flushBuffer();
    }

    public final void sendPacket518(int first, int second, int third, int fourth, String name) {
        if (name == null) {
            return;
        }

        byte[] nameBytes = Codec.toBytes(name, "UTF-8");
        int packetId = 518;
        this.beginPacketWithId(0, (short)packetId);
        this.writeByte((byte)first);
        this.writeByte((byte)second);
        this.writeByte((byte)third);
        this.writeByte((byte)fourth);
        this.writeBytes(nameBytes);

        // pad the name with zero bytes up to 33 bytes
        for (int i = 0; i < 33 - nameBytes.length; ++i) {
            this.writeByte((byte)0);
        }

        this.flushBuffer();

    }

    public final void sendPacket515(int value) {
        this.beginPacketWithId(8, (short)515);
        this.writeInt(value);
        this.flushBuffer();

    }

    public final void sendPacket2500(int first, int second, long value) {
        this.beginPacketWithId(0, (short)2500);
        this.writeInt(first);
        this.writeInt(second);
        long bits = value;
        int index;
        // the long is written low byte first
        this.buffer[index = this.outPos++] = (byte)((int)(bits & 255L));
        index = this.outPos++;
        this.buffer[index] = (byte)((int)(bits >>> 8 & 255L));
        index = this.outPos++;
        this.buffer[index] = (byte)((int)(bits >>> 16 & 255L));
        index = this.outPos++;
        this.buffer[index] = (byte)((int)(bits >>> 24 & 255L));
        index = this.outPos++;
        this.buffer[index] = (byte)((int)(bits >>> 32 & 255L));
        index = this.outPos++;
        this.buffer[index] = (byte)((int)(bits >>> 40 & 255L));
        index = this.outPos++;
        this.buffer[index] = (byte)((int)(bits >>> 48 & 255L));
        index = this.outPos++;
        this.buffer[index] = (byte)((int)(bits >>> 56 & 255L));
        this.flushBuffer();

    }

    public final void sendPacket3006(int value) {
        int packetId = 3006;
        this.beginPacketWithId(0, (short)packetId);
        // A new holder id is drawn on each call and stored before it is written, so the sent id
        // and Roster.holderId always match.
        Roster.holderId = Platform.nextSessionId();
        this.writeInt(value);
        this.writeInt(Roster.holderId);
        if (Roster.selected == null) {
            this.writeInt(0);
        } else {
            this.writeInt(Roster.selected.id);
        }

        this.flushBuffer();
        // The wait begins only after the packet has been flushed.
        Game.beginWait(8);
    }

    private void readPacketList() {
        byte mode = this.readByte();
        int page = this.readInt();
        Roster.token = this.readInt();
        byte count;
        // Ids at or above 423 carry their own name on the wire, while lower ids are looked up
        // locally and read no string; names are numbered from 1, for example "1.".
        Roster.ids = new int[count = this.readByte()];
        Roster.names = new String[count];

        for(int i = 0; i < count; ++i) {
            int id = Roster.ids[i] = this.readInt();
            if (Roster.ids[i] >= 423) {
                Roster.names[i] = new StringBuffer().append(i + 1).append(".").append(this.readSmallString()).toString();
            } else {
                Roster.names[i] = new StringBuffer().append(i + 1).append(".").append(Game.getText(0, id)).toString();
            }
        }

        Roster.extraIds = new int[this.readByte()];

        for(int i = 0; i < Roster.extraIds.length; ++i) {
            Roster.extraIds[i] = this.readInt();
        }

        // Mode 2 opens screen 81 and reuses the page value as the roster mode byte; other modes
        // load that page instead.
        if (mode == 2) {
            Roster.flagged = true;
            Game.showScreen(81);
            Roster.setMode((byte)page);
        } else {
            Roster.loadPage(page, true);
        }

        Game.refreshState();
    }

    public final void sendPacket769(int value, byte kind, String text) {
        // If the text has no "/-1" marker the item state is reset first, so the name is empty and
        // the substitution branch below is not taken.
        if (text.indexOf("/-1") == -1) {
            ItemLog.resetItemState();
        }

        if (!ItemLog.itemName.equals("")) {
            int marker = text.indexOf("/-1");
            // The 3-character marker "/-1" is replaced by the item name, giving "got /-1!" -> "got
            // Sword!".
            ItemLog.addNotice(2, new StringBuffer().append(text.substring(0, marker)).append(ItemLog.itemName).append(text.substring(marker + 3)).toString());
        } else {
            ItemLog.addNotice(2, text);
        }

        // The full text, not the substituted notice, is sent, followed by item fields separated by
        // '^'.
        String fullText = new StringBuffer().append(text).append("^").append(ItemLog.itemType).append("^").append(ItemLog.itemId).append("^").append(ItemLog.itemSlot).append("^").append(ItemLog.itemValue).append("^").append(ItemLog.itemName).append("^").append(ItemLog.itemLevel).toString();
        byte[] textBytes = Codec.toBytes(fullText, "UTF-8");
        int packetId = 769;
        this.beginPacketWithId(0, (short)packetId);
        this.writeByte(kind);
        this.writeInt(value);
        this.putInt(ItemLog.itemGroup);
        this.writeInt(textBytes.length);
        this.writeBytes(textBytes);
        this.flushBuffer();
        // The item state is cleared after sending, so each item detail is reported once.
        ItemLog.resetItemState();
    }

    public final void sendPacket2400() {
        int packetId = 2400;
        this.beginPacketWithId(0, (short)packetId);
        String name = TradeForm.selectedName;
        // keep only the text after the last ']'
        int bracket = name.lastIndexOf(93);
        if (bracket != -1) {
            name = name.substring(bracket + 1);
        }

        byte[] nameBytes = Codec.toBytes(name, "UTF-8");
        this.writeInt(nameBytes.length);
        this.writeBytes(nameBytes);
        String lines = "";

        // Wrapped lines are joined without separators.
        for(int i = 0; i < TradeForm.wrappedLines.length; ++i) {
            lines = new StringBuffer().append(lines).append(TradeForm.wrappedLines[i]).toString();
        }

        byte[] lineBytes = Codec.toBytes(lines, "UTF-8");
        this.writeInt(lineBytes.length);
        this.writeBytes(lineBytes);
        this.writeInt(TradeForm.offerCount);
        this.writeInt(TradeForm.demandCount);
        this.putInt(ItemLog.itemGroup);
        this.putInt(ItemLog.itemExtra);
        this.flushBuffer();

    }

    public final void sendPacket2403() {
        int packetId = 2403;
        this.beginPacketWithId(0, (short)packetId);
        this.flushBuffer();

    }

    public final void sendPacket4301(String text) {
        int packetId = 4301;
        this.beginPacketWithId(0, (short)packetId);
        this.writeString(text);
        this.flushBuffer();

    }

    public final void sendPacket2405(int value) {
        int packetId = 2405;
        this.beginPacketWithId(0, (short)packetId);
        this.writeInt(value);
        this.flushBuffer();

    }

    public final void sendPacket2409(int value) {
        int packetId = 2409;
        this.beginPacketWithId(0, (short)packetId);
        this.writeInt(value);
        this.flushBuffer();

    }

    public final void sendPacket2407(int value) {
        int packetId = 2407;
        this.beginPacketWithId(0, (short)packetId);
        this.writeInt(value);
        this.flushBuffer();

    }

    public final void sendPacket2411() {
        int packetId = 2411;
        this.beginPacketWithId(0, (short)packetId);
        this.flushBuffer();

    }

    public final void sendPacket2410(int value) {
        int packetId = 2410;
        this.beginPacketWithId(0, (short)packetId);
        this.writeInt(value);
        this.flushBuffer();

    }

    public final void sendPacket612(int value) {
        // A value of 1 only changes the prompt state and sends nothing.
        if (value == 1) {
            Prompt.setState(7);
        } else {
            Prompt.setState(0);
            this.beginPacketWithId(6, (short)612);
            this.writeShort((short)value);
            this.flushBuffer();
        }

    }

    public final void sendPacket617(int value) {
        this.beginPacketWithId(6, (short)617);
        this.writeShort((short)value);
        this.flushBuffer();

    }

    public final void sendPacket607(int value) {
        this.beginPacketWithId(8, (short)607);
        this.writeInt(value);
        this.flushBuffer();

    }

    public final void sendPacket608(int first, int second) {
        this.beginPacketWithId(10, (short)608);
        this.writeInt(first);
        this.writeShort((short)second);
        this.flushBuffer();

    }

    public final void sendPacket609(int first, int second, int kind, int fourth, byte extra) {
        this.beginPacketWithId(13, (short)609);
        this.writeInt(first);
        this.writeShort((short)second);
        this.writeByte((byte)kind);
        this.writeByte((byte)fourth);
        // Kind 1 appends the caller's extra byte, kind 0 appends a fixed 1, and any other kind
        // adds no byte.
        if (kind == 1) {
            this.writeByte(extra);
        } else if (kind == 0) {
            this.writeByte((byte)1);
        }

        this.flushBuffer();

    }

    public final void sendPacket638(int value) {
        this.beginPacketWithId(8, (short)638);
        this.writeInt(value);
        this.flushBuffer();

    }

    public final void sendPacket602(short first, short second) {
        this.beginPacketWithId(14, (short)602);
        this.writeShort(first);
        this.writeShort(second);
        this.flushBuffer();

    }

    public final void sendPacket532(int value) {
        int packetId = 532;
        this.beginPacketWithId(0, (short)packetId);
        this.writeInt(value);
        this.flushBuffer();

    }

    final void sendPacket1267() {
        this.beginPacketWithId(4, (short)1267);
        this.flushBuffer();
    }

    final void sendPacket1226(short first, short second) {
        this.beginPacketWithId(8, (short)1226);
        this.writeShort(first);
        this.writeShort(second);
        this.flushBuffer();

    }

    final void sendAttack(int targetId, int actionId, short x, short y) {
        // an empty attack is only sent to end a pending one
        if (targetId == -1 && actionId == -1) {
            if (!attackPending) return;
            attackPending = false;
        }

        int packetId = 601;
        this.beginPacketWithId(0, (short)packetId);
        if (targetId != -1 || actionId != -1) {
            this.writeInt(targetId);
            this.writeShort((short)actionId);
            Actor.markTarget(actionId);
            // Coordinates are appended only when both are non-negative; otherwise the packet ends
            // after the action id.
            if (x >= 0 && y >= 0) {
                this.writeShort(x);
                this.writeShort(y);
            }

            StringBuffer message = new StringBuffer();
            message.append("SEND ATT + ");
            message.append(actionId);
            message.append("  T ");
            message.append(Game.now());
            message.toString();
            attackPending = true;
        }

        this.flushBuffer();
        // The cursor advances for every attack packet sent, empty ones included.
        ++Combat.cursor;
    }

    public final void sendPacket1268() {
        int packetId = 1268;
        this.beginPacketWithId(0, (short)packetId);
        this.flushBuffer();
    }

    public final void sendSkillUse(Skill skill, Screen target) {
        if (!Game.player.isActionLocked()) {
            if (skill.isBlocked()) {
                return;
            }

            // The same timestamp is stored on the skill and used to start its cooldown, so they
            // agree.
            long time = Game.now();
            skill.lastTime = time;
            Game.cooldowns.start(skill.slotId, time);
            int packetId = 958;
            this.beginPacketWithId(0, (short)packetId);
            this.putInt(skill.slotId);
            this.putInt(skill.slotType);
            if (target != null) {
                this.writeInt(target.id);
            } else {
                this.writeInt(0);
            }

            this.flushBuffer();
        }
    }

    public final void sendPacket530() {
        int packetId = 530;
        this.beginPacketWithId(0, (short)packetId);
        this.writeInt(Game.menuSelection);
        this.flushBuffer();

    }

    public final void sendSkillUseRecorded(Skill skill, int targetId) {
        if (!Game.player.isActionLocked()) {
            if (skill.isBlocked()) return;
            // This variant starts the cooldown from the skill's recorded value and leaves lastTime
            // unchanged.
            Game.cooldowns.start(skill.slotId, skill.lastValue);
            int packetId = 958;
            this.beginPacketWithId(0, (short)packetId);
            this.putInt(skill.slotId);
            this.putInt(skill.slotType);
            this.writeInt(targetId);
            this.flushBuffer();
        }
    }

    public final void sendSkillUseTimed(Skill skill, int targetId) {
        if (!Game.player.isActionLocked()) {
            if (skill.isBlocked()) return;
            // This variant updates lastTime but never starts a cooldown.
            long time = Game.now();
            skill.lastTime = time;
            int packetId = 958;
            this.beginPacketWithId(0, (short)packetId);
            this.putInt(skill.slotId);
            this.putInt(skill.slotType);
            this.writeInt(targetId);
            this.flushBuffer();
        }
    }

    public final void sendPacket800(int value) {
        this.beginPacketWithId(8, (short)800);
        this.writeInt(value);
        this.flushBuffer();
    }

    public final void sendPacket805(int value) {
        this.beginPacketWithId(8, (short)805);
        this.writeInt(value);
        this.flushBuffer();
    }
}
