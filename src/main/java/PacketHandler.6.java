import java.util.Hashtable;
import java.util.Vector;

public final class PacketHandler {
    public static int sequence = 0;
    private static int bitOffset = 0;
    public static Vector pendingPackets = new Vector();
    public long startTime = Game.now();
    private byte[] payload = null;
    private int readOffset = 0;
    private int writeOffset = 0;
    private int packetLength = 0;
    private byte resultCode;
    public static boolean enabled;
    private static int counter;

    /**
     * Reads the role list and fills the three role slots.
     */
    private void handleRoleList() {
        Game.resetRoleView();
        byte roleCount = this.readByte();
        this.readInt();
        (new StringBuffer()).append(Game.getString(1046)).append(roleCount).toString();
        int index = 0;

        byte lastRoleSlot;
        for (lastRoleSlot = -1; index < 3; ++index) {
            LoginScreen.creatures[index].id = -1;
            LoginScreen.creatures[index].name = null;
        }

        for (index = 0; index < roleCount; ++index) {
            byte requestedSlot = this.readByte();
            if (index < LoginScreen.slotIds.length) {
                LoginScreen.slotIds[index] = index;
            }
            String roleName = this.readNameField(0, 33);
            byte gender = this.readByte();
            this.skipByte(1);
            int roleId = this.readInt();
            int level = this.readInt();
            int career = this.readInt();
            int style = this.readInt();
            int appearance = this.readInt();
            Battle role;
            (role = new Battle()).selectable = true;
            role.init(roleName, roleId, (byte) level, (byte) style);
            role.career = (byte) career;
            role.appearance = (byte) appearance;
            role.gender = gender;
            this.handleUpdateStats(role, true);
            role.guildName = this.readSmallString();
            // An occupied slot moves the role into a free one
            if (requestedSlot < 0 || requestedSlot >= LoginScreen.creatures.length || LoginScreen.creatures[requestedSlot].name != null) {
                for (int slot = 0; slot < 3; ++slot) {
                    if (LoginScreen.creatures[slot].name == null) {
                        role.slot = (byte) slot;
                    }
                }
            } else {
                role.slot = (byte) requestedSlot;
            }

            if (roleId == Settings.records[1]) {
                lastRoleSlot = role.slot;
            }

            LoginScreen.creatures[role.slot] = role;
            (new StringBuffer()).append(Game.getString(1047)).append(role.name).toString();
        }

        if (Game.autoLogin && lastRoleSlot >= 0) {
            LoginScreen.startCreature(LoginScreen.creatures[lastRoleSlot], -1);
            Game.autoLogin = false;
        } else {
            if (Game.autoLogin) {
                Game.autoLogin = false;
            }

            if (Game.getState() == 22 || Game.getState() == 11) {
                Game.closeCurrent();
                Game.clearCache();
            }

            Game.changeMode(10);
            LoginScreen.setScreenState(0);
            LoginScreen.pendingSlot = 0;
            LoginScreen.showSlots = true;
            Game.refresh();
            Game.hideWaiting();
        }
    }

    /**
     * Handles the result of creating or deleting a role.
     */
    private void handleCreateRoleResult() {
        this.resultCode = this.readByte();
        if (1 == this.resultCode) {
            byte requestedSlot = this.readByte();
            String roleName = this.readNameField(0, 33);
            byte gender = this.readByte();
            this.skipByte(1);
            int roleId = this.readInt();
            int level = this.readInt();
            int career = this.readInt();
            int style = this.readInt();
            int appearance = this.readInt();
            Battle role;
            (role = new Battle()).selectable = true;
            role.init(roleName, roleId, (byte) level, (byte) style);
            this.handleUpdateStats(role, true);
            role.career = (byte) career;
            role.appearance = (byte) appearance;
            role.gender = gender;
            if (requestedSlot < 0 || requestedSlot >= LoginScreen.creatures.length || LoginScreen.creatures[requestedSlot].name != null) {
                for (int slot = 0; slot < 3; ++slot) {
                    if (LoginScreen.creatures[slot].name == null) {
                        role.slot = (byte) slot;
                    }
                }
            } else {
                role.slot = (byte) requestedSlot;
            }

            LoginScreen.creatures[role.slot] = role;
            LoginScreen.startCreature(role, -1);
        } else {
            LoginScreen.setScreenState(5);
            LoginScreen.createPreview();
            if (3 == this.resultCode) {
                Game.showMessage(Game.getText(40));
            } else if (9 == this.resultCode) {
                Game.showMessage(Game.getString(907));
            }

            (new StringBuffer()).append("del or creat char fail").append(this.resultCode).toString();
            Game.hideWaiting();
        }
    }

    /**
     * Handles the login result and, on success, reads the server list.
     */
    private void handleLoginResult2() {
        RoomInfo server;
        Game.serverList.removeAllElements();
        Game.recentServers.removeAllElements();
        int result;
        if ((result = this.readVarInt8()) == 2) {
            Game.showMessage(Game.getString(1053));
        } else if (result == 3) {
            Game.showMessage(Game.getString(1054));
        } else if (result == 6) {
            int value = this.readInt();
            Game.showMessage((new StringBuffer()).append(Game.getString(1055)).append(value).toString());
        } else if (result == 7) {
            Game.showMessage(Game.getString(1056));
        } else if (result == 15) {
            Game.showMessage(Game.getString(1057));
        } else if (10 != result) {
            if (19 == result) {
                this.readInt();
                this.readVarInt8();
                String message;
                if ((message = this.readSmallString()).length() > 0) {
                    Game.showMessage(message);
                } else {
                    Game.showMessage(Game.getString(1058));
                }
            } else if (16 == result) {
                ChatManager.show((byte) 3, Game.getString(1059), Game.getString(1059));
            } else if (17 == result) {
                Game.showMessage(Game.getString(1060));
            } else if (18 == result) {
                Game.showMessage(Game.getString(1061));
            } else if (20 == result) {
                Game.showMessage(Game.getString(1062));
            } else if (1 == result) {
                int accountId;
                Game.accountId = accountId = this.readInt();
                Game.loginServerId = this.readVarInt8();
                int keyLength = this.readInt();
                Game.loginKey = this.readFixedString(0, keyLength);
                (new StringBuffer()).append("LoginServerId=").append(Game.loginServerId).append(" LoginKey=").append(Game.loginKey).toString();
                int serverCount;
                if ((serverCount = this.readVarInt8()) == 0) {
                    Game.hideWaiting();
                    Game.showMessage(Game.getString(1063));
                    return;
                }

                for (
                        int i = 0;
                        i < serverCount;
                        ++i
                ) {
                    (server = new RoomInfo()).id = this.readInt();
                    server.name = this.readSmallString();
                    server.host = this.readSmallString();
                    server.port = this.readVarInt16();
                    server.backupHost = this.readSmallString();
                    server.backupPort = this.readVarInt16();
                    server.status = this.readByte();
                    // The current server is also listed on top, followed by an empty separator
                    if (server.id == LoginScreen.currentId) {
                        RoomInfo current;
                        (current = new RoomInfo()).id = server.id;
                        current.name = (new StringBuffer()).append(Game.getString(1064)).append(server.name).toString();
                        current.host = server.host;
                        current.port = server.port;
                        current.backupHost = server.backupHost;
                        current.backupPort = server.backupPort;
                        current.status = server.status;
                        Game.serverList.insertElementAt((RoomInfo) null, 0);
                        Game.serverList.insertElementAt(current, 0);
                    }

                    server.selected = false;
                    Game.serverList.addElement(server);
                }

                if (Game.waitingDialog != null) {
                    Game.waitingDialog.dispose();
                }

                Game.waitingDialog = null;
                Entity.effect = new Animation(Entity.imageOf(21), Entity.dataOf(21));
                Entity.effect.visible = true;
                LoginScreen.nameInput = null;
                LoginScreen.setScreenState(4);
                LoginScreen.defaultSlot = accountId;
                LoginScreen.actionDone = false;
                Game.retryCount = 0;
                if (Game.switchingServer) {
                    LoginScreen.resetState(false);
                    LoginScreen.connect(LoginScreen.lastEntry);
                    LoginScreen.lastEntry = null;
                    Game.player = null;
                    Game.switchingServer = false;
                    return;
                }

                if (Game.autoLogin) {
                    LoginScreen.listIndex = 0;

                    if ((server = LoginScreen.findEntryById(LoginScreen.currentId)) != null && !server.isOffline()) {
                        LoginScreen.resetState(false);
                        LoginScreen.connect(server);
                        return;
                    }

                    Game.changeMode(10);
                    LoginScreen.setScreenState(13);
                } else if (Game.autoLogin) {
                    LoginScreen.exitMenu();
                } else {
                    LoginScreen.listIndex = 0;

                    for (
                            int i = 0;
                            i < Game.serverList.size();
                            ++i
                    ) {
                        if ((server = (RoomInfo) Game.serverList.elementAt(i)) != null && server.id == LoginScreen.currentId) {
                            LoginScreen.listIndex = i;
                            break;
                        }
                    }

                    Game.changeMode(10);
                    LoginScreen.setScreenState(13);
                }
            } else {
                Game.showMessage(Game.getString(1065));
            }
        }

        Game.hideWaiting();
        this.closeConnection();
    }

    /**
     * Handles the use of goods from a grid.
     */
    private void handleItemUse() {
        byte gridType = this.readByte();
        int goodsId = this.readVarInt16();
        byte position = this.readByte();
        byte amount = this.readByte();
        ItemGrid grid = ItemGrid.getGrid(gridType, false, 0);
        Actor2 goods = Game.bag.getGoodsById(goodsId);
        if (grid != null) {
            grid.reduceGoods(position, amount);
        }

        if (Game.isWaiting()) {
            Game.hideWaiting();
            Game.waitingAction = 0;
        }

        if (grid == Game.bag && goods != null) {
            if (goods.type == 512 || goods.type == 1024) {
                Game.updateEquipment(gridType);
            }

            if (Game.bag.usedCount() > 3) {
                Game.showTip(21);
            }
        }

        ItemGrid.refreshView();
    }

    /**
     * Handles a goods attribute update.
     */
    private void handleGoodsAttribUpdate() {
        byte gridType = this.readByte();
        ItemGrid grid = ItemGrid.getGrid(gridType, false, 0);
        short definitionId = this.readShortValue();
        byte position = this.readByte();
        Actor2 goods;
        if ((goods = grid.getGoods(position)) == null) {
            (new StringBuffer()).append("updating the attrib of goods has error  definition id ").append(definitionId).append(Game.getString(1083)).append(position).toString();
        } else {
            byte attribCount = this.readByte();

            for (int i = 0; i < attribCount; ++i) {
                byte key = this.readByte();
                bitOffset = 0;
                // The key packs the attribute group and the attribute index
                byte group = (byte) this.readBits((long) key, 2);
                byte index = (byte) this.readBits((long) key, 6);
                int value = this.readInt();
                if (index < 15) {
                    if (goods.attributes == null) {
                        goods.attributes = new int[4][];
                    }

                    if (goods.attributes[group] == null) {
                        goods.attributes[group] = new int[15];
                    }

                    goods.attributes[group][index] = value;
                } else if (index == 15) {
                    (new StringBuffer()).append("update the item num to ").append(value).append(" itemName : ").append(goods.name).append(" itemPos : ").append(goods.position).toString();
                    goods.count = (short) value;
                    if (grid == Game.bag) {
                        ShortcutBar.setSlotLevel(definitionId);
                        ItemTracker.update(goods.itemId, Game.bag.countOf(goods.itemId));
                    }

                    Game.refreshContainer(gridType);
                } else if (index == 16) {
                    goods.durability = (short) value;
                } else if (index == 17) {
                    goods.maxDurability = (short) value;
                    if (gridType == 1) {
                        Game.equipment.updateStats();
                    }
                } else if (index == 18) {
                    goods.strength = (byte) value;
                    (new StringBuffer()).append(goods.name).append("strong =").append(goods.strength).toString();
                } else if (index == 19) {
                    goods.bound = (byte) value;
                    (new StringBuffer()).append(goods.name).append("bind =").append(goods.bound).toString();
                } else if (index == 20) {
                    goods.freeValue = value;
                    (new StringBuffer()).append(goods.name).append("free value of record").append(goods.freeValue).toString();
                }
            }

            ItemGrid.refreshView();
        }
    }

    /**
     * Handles the result of moving goods between the bag and the equipment.
     */
    private void handleItemMove() {
        ItemGrid.refreshView();
        byte direction = this.readByte();
        byte result = this.readByte();
        if (direction == 0) {
            if (result == 1) {
                Game.showMessage(Game.getString(1084));
                return;
            } else if (result == 2) {
                Game.showMessage(Game.getString(1085));
                return;
            } else {
                if (result == 0) {
                    this.readShortValue();
                    byte fromPosition = this.readByte();
                    byte toPosition = this.readByte();
                    short swappedId = this.readShortValue();
                    byte swapPosition = this.readByte();
                    Actor2 swapped = Game.equipment.getGoods(toPosition);
                    Actor2 moved = Game.bag.getGoods(fromPosition);
                    Game.bag.removeGoods((int) fromPosition);
                    if (swappedId > 0) {
                        Game.equipment.removeGoods((int) toPosition);
                    }

                    moved.position = toPosition;
                    Game.equipment.putGoods(moved, toPosition);
                    if (swappedId > 0 && swapped != null) {
                        swapped.position = swapPosition;
                        Game.bag.putGoods(swapped, swapped.position);
                    }
                }
            }
        } else if (direction == 1) {
            if (result == 3) {
                Game.showMessage(Game.getString(898));
            } else if (result == 0) {
                this.readShortValue();
                byte fromPosition = this.readByte();
                byte toPosition = this.readByte();
                Actor2 moved = Game.equipment.getGoods(fromPosition);
                Game.equipment.removeGoods((int) fromPosition);
                moved.position = toPosition;
                Game.bag.putGoods(moved, toPosition);
            }
        }

        Game.waitingAction = 0;
    }

    /**
     * Reads the money value and refreshes the grids.
     */
    private void handleUpdateStat() {
        this.readByte();
        ItemGrid.money = this.readInt();
        ItemGrid.refreshView();
    }

    /**
     * Reads the duration unless the caller type is 0, 1 or 2.
     */
    private void handleUpdateDuration() {
        if (ItemGrid.callerType != 0 && ItemGrid.callerType != 1 && ItemGrid.callerType != 2) {
            ItemGrid.duration = this.readInt();
        }
    }

    /**
     * Handles a goods extended attribute update.
     */
    private void handleGoodsExtendAttrib() {
        byte gridType = this.readByte();
        ItemGrid grid = ItemGrid.getGrid(gridType, false, 0);
        short definitionId = this.readShortValue();
        byte position = this.readByte();
        Actor2 goods;
        if ((goods = grid.getGoods(position)) == null) {
            (new StringBuffer()).append("updating goods extend attrib has error  definite id").append(definitionId).append(Game.getString(1083)).append(position).toString();
        } else {
            byte attribCount;
            goods.extraAttributes = new int[attribCount = this.readByte()];

            for (int i = 0; i < attribCount; ++i) {
                goods.extraAttributes[i] = this.readInt();
            }
        }
    }

    /**
     * Shows or hides an entity; an unknown entity is requested in full.
     */
    private void handleRemoveEntity() {
        long entityId = this.readLong();
        byte hiddenFlag = this.readByte();
        boolean found = false;

        for (int i = 0; i < Entity.entities.size(); ++i) {
            Entity entity;
            if ((entity = (Creature) Entity.entities.elementAt(i)) != null && entityId == entity.id) {
                entity.hidden = hiddenFlag == 1;
                found = true;
                if (entity.hidden && Battle.target == entity) {
                    Battle.target = null;
                }
                break;
            }
        }

        if (!found) {
            this.sendFullDataRequest((int) entityId);
        }
    }

    /**
     * Handles the team information.
     */
    private void handleTeamInfo() {
        Battle.clearTeam();
        byte memberCount = this.readByte();
        Battle.teamId = this.readShortValue();
        int leaderId;
        Battle.leaderId = leaderId = this.readInt();

        for (int i = 0; i < memberCount; ++i) {
            int memberId = this.readInt();
            int packed = this.readVarInt8();
            // Low seven bits hold the level, the bit above them the gender
            int level = packed & 127;
            int gender = packed >> 7;
            int style = this.readVarInt8();
            int career = this.readVarInt8();
            int rank = this.readVarInt8();
            int title = this.readVarInt8();
            String memberName = this.readSmallString();
            Battle member;
            if ((member = Entity.find(Game.teamMembers, memberId)) == null) {
                member = new Battle();
                Game.teamMembers.addElement(member);
            }

            member.gender = (byte) gender;
            member.init(memberName, memberId, (byte) level, (byte) style);
            member.setState(2);
            Battle.addTeamMember(memberId);
            member.stats[4] = 100;
            member.stats[5] = 100;
            member.rank = (byte) rank;
            member.title = (byte) title;
            member.career = (byte) career;
            member.teamState = 1;
            if (memberId == leaderId) {
                member.teamRole = 2;
                if (leaderId == Game.player.id) {
                    Game.player.teamRole = 2;
                }
            }
        }

        (new StringBuffer()).append("ting infornation of team : number of person").append(memberCount).toString();
        Game.hideWaiting();
    }

    /**
     * Shows a notice while screen 47 is open.
     */
    private void handleNoticeMessage() {
        String text = this.readString();
        if (Game.isShowing(47)) {
            ItemGrid.openDialog(text, 20);
        }

        Game.hideWaiting();
    }

    /**
     * Shows a notice with its type while screen 47 is open.
     */
    private void handleNoticeWithType() {
        String text = this.readString();
        ItemGrid.noticeType = this.readByte();
        if (Game.isShowing(47)) {
            ItemGrid.openDialog(text, 22);
        }

        Game.hideWaiting();
    }

    /**
     * Reads the stall contents and its bonus lists.
     */
    private void handleMapInfo() {
        byte mode = this.readByte();
        ItemGrid.autoRefresh = this.readByte();
        if (mode == 0) {
            ItemGrid.stallMode = this.readByte();
            Game.stallTitle = this.readString();
            ItemGrid.stallName = this.readString();
            ItemGrid.stallInfo = (new StringBuffer()).append(Game.getString(1086)).append(this.readString()).toString();
            Game.stallGrid = new ItemGrid(2, 7, 0);
            Game.stallGrid.open();
        }

        byte slotCount = this.readByte();
        int i;
        for (i = 0; i < 7; ++i) {
            ItemGrid.slotValues[i] = -1;
            ItemGrid.slotCounts[i] = -1;
            ItemGrid.slotKinds[i] = -1;
        }

        for (i = 0; i < slotCount; ++i) {
            byte slot = this.readByte();
            int value = this.readInt();
            int count = this.readInt();
            short kind = this.readShortValue();
            short goodsFlag = this.readShortValue();
            boolean slotInRange = slot >= 0 && slot < 7;
            if (slotInRange) {
                ItemGrid.slotValues[slot] = value;
                ItemGrid.slotCounts[slot] = count;
                ItemGrid.slotKinds[slot] = kind;
            }
            if (goodsFlag > 0) {
                DataReader reader = new DataReader(this.payload, this.readOffset);
                Actor2 goods = Actor2.read(reader);
                this.readOffset += reader.bytesRead();
                byte goodsPosition = this.readByte();
                if (!slotInRange) {
                    continue;
                }

                if (Game.stallGrid.getGoods(slot) != null) {
                    ItemGrid.transferGoods(false, Game.stallGrid, Game.stallGrid.getGoods(slot), Game.stallGrid.getGoods(slot).count);
                }

                ItemGrid.placeGoods(true, Game.stallGrid, goods, goodsPosition, true, slot);
            }
        }

        byte listLength;
        ItemGrid.extraIds = new int[listLength = this.readByte()];

        for (i = 0; i < listLength; ++i) {
            ItemGrid.extraIds[i] = this.readInt();
        }

        if (mode == 0) {
            Game.openPanel(3, true);
        }

        byte bonusFlag = this.readByte();
        ItemGrid.hasBonus = bonusFlag == 1;
        if (bonusFlag == 1) {
            ItemGrid.bonusLists[27] = null;
            ItemGrid.bonusLists[28] = null;
            ItemGrid.firstPairs = null;
            ItemGrid.secondPairs = null;
            if ((listLength = this.readByte()) > 0) {
                ItemGrid.bonusLists[27] = new int[listLength];

                for (i = 0; i < listLength; ++i) {
                    ItemGrid.bonusLists[27][i] = this.readInt();
                }
            }

            ItemGrid.firstPairs = new int[listLength = this.readByte()][2];
            int pair;
            if (listLength > 0) {
                for (pair = 0; pair < listLength; ++pair) {
                    ItemGrid.firstPairs[pair][0] = this.readInt();
                    ItemGrid.firstPairs[pair][1] = this.readInt();
                }
            }

            if ((listLength = this.readByte()) > 0) {
                ItemGrid.bonusLists[28] = new int[listLength];

                for (i = 0; i < listLength; ++i) {
                    ItemGrid.bonusLists[28][i] = this.readInt();
                }
            }

            ItemGrid.secondPairs = new int[listLength = this.readByte()][2];
            if (listLength > 0) {
                for (pair = 0; pair < listLength; ++pair) {
                    ItemGrid.secondPairs[pair][0] = this.readInt();
                    ItemGrid.secondPairs[pair][1] = this.readInt();
                }
            }
        }

        Game.bag.rebuild();
        ItemGrid.selectedIndex = -1;
        Game.hideWaiting();
    }

    /**
     * Finishes a trade; mode 0 also locks the grid and plays an effect first.
     */
    private void handleTaskUpdate() {
        byte mode = this.readByte();
        this.readByte();
        byte position = this.readByte();
        byte state = this.readByte();
        byte kind = this.readByte();
        Game.bag.rebuild();
        Game.menu.close();
        switch (mode) {
            case 0:
                ItemGrid.locked = true;
                FeedbackFx.play(9, 0, 0);
            case 1:
                ItemGrid.finishTrade(position, kind, state);
                break;
            default:
                break;
        }

        Game.activeTab = 3;
        Game.hideWaiting();
    }

    /**
     * Reads a configuration or the accepted flag.
     */
    private void handleServerConfig() {
        if (this.readByte() == 1) {
            byte configType = this.readByte();
            Game.configValue = this.readByte();
            Game.configType = configType;
            Game.configEnabled = this.readByte() == 1;
            Game.openConfig(0);
        } else {
            ItemGrid.accepted = this.readByte() == 1;
            if (!ItemGrid.accepted) {
                Game.showAlert(Game.getString(1087), true);
            }
        }
    }

    /**
     * Replaces the bag contents, either from the packet or from copies of the current goods.
     */
    private void handleBagRefresh() {
        if (Game.screenId == 3) {
            if (Game.bag == null) {
                return;
            }

            ItemGrid.selectedGoods = null;
            byte mode = this.readByte();
            if (mode == 1) {
                Game.bag.previousItems = Game.bag.items;
                Game.bag.items = new Hashtable();
                byte goodsCount = this.readByte();

                for (int i = 0; i < goodsCount; ++i) {
                    DataReader reader = new DataReader(this.payload, this.readOffset);
                    Actor2 goods = Actor2.read(reader);
                    this.readOffset += reader.bytesRead();
                    Game.bag.putGoods(goods, goods.position);
                }

                Game.bag.rebuild();
                ItemGrid.selectedIndex = -1;
            } else {
                Hashtable copies = new Hashtable();
                int capacity = Game.bag.capacity;

                for (int i = 0; i < capacity; ++i) {
                    Actor2 goods;
                    if ((goods = Game.bag.getGoods(i)) != null) {
                        Actor2 copy;
                        (copy = new Actor2()).copyFrom(goods);
                        copy.position = goods.position;
                        copies.put(new Integer(copy.position), copy);
                    }
                }

                Game.bag.previousItems = Game.bag.items;
                Game.bag.items = copies;
                Game.bag.rebuild();
                ItemGrid.selectedIndex = -1;
            }
        }
    }

    /**
     * Adds goods to the offer grid, either from the packet or from the own grid.
     */
    private void handleBagAdd() {
        if (Game.screenId == 3) {
            if (Game.ownGrid == null || Game.offerGrid == null) {
                return;
            }

            byte mode = this.readByte();
            if (mode == 1) {
                this.readInt();
                int amount = this.readVarInt8();
                this.readByte();
                byte position = this.readByte();
                byte flag = this.readByte();
                DataReader reader = new DataReader(this.payload, this.readOffset);
                Actor2 goods;
                if ((goods = Actor2.read(reader)) != null) {
                    goods.count = (byte) amount;
                    goods.position = (byte) position;
                    goods.tradeFlag = (byte) flag;
                    Game.offerGrid.removeGoods((int) position);
                    Game.offerGrid.putGoods(goods, position);
                    return;
                }
            } else {
                int itemId = this.readInt();
                int amount = this.readVarInt8();
                byte fromPosition = this.readByte();
                byte toPosition = this.readByte();
                byte flag = this.readByte();
                Actor2 source = Game.ownGrid.getGoods(fromPosition);
                Actor2 target = Game.offerGrid.getGoods(toPosition);
                ItemGrid.selectedGoods = null;
                if (source != null && source.itemId == itemId && source.count >= amount) {
                    if (target == null) {
                        Actor2 copy;
                        (copy = new Actor2()).copyFrom(source);
                        copy.count = (byte) amount;
                        copy.position = (byte) toPosition;
                        copy.tradeFlag = (byte) flag;
                        source.count -= (byte) amount;
                        Game.offerGrid.putGoods(copy, toPosition);
                        if (source.count == 0) {
                            Game.ownGrid.removeGoods((int) fromPosition);
                            return;
                        }
                    } else if (target.count + amount <= target.maxCount) {
                        target.count += amount;
                        source.count -= amount;
                    }
                }
            }
        }
    }

    /**
     * Removes goods from the offer grid and gives them back to the own grid.
     */
    private void handleBagRemove() {
        if (Game.screenId == 3) {
            if (Game.ownGrid == null || Game.offerGrid == null) {
                return;
            }

            this.readInt();
            int amount = this.readVarInt8();
            byte position = this.readByte();
            byte target = this.readByte();
            Actor2 goods;
            if ((goods = Game.offerGrid.getGoods(position)) != null) {
                if (goods.count < amount) {
                    return;
                }

                goods.count -= amount;
                if (goods.count == 0) {
                    Game.offerGrid.removeGoods((int) position);
                }

                if (target != -1) {
                    Game.ownGrid.transferGoods(goods, amount, -1);
                }
            }
        }
    }

    /**
     * Changes the trade flag of goods in the offer grid.
     */
    private void handleBagSlotFlag() {
        if (Game.screenId == 3) {
            if (Game.offerGrid == null) {
                return;
            }

            this.readInt();
            byte position = this.readByte();
            byte flag = this.readByte();
            Actor2 goods;
            if ((goods = Game.offerGrid.getGoods(position)) != null) {
                goods.tradeFlag = (byte) flag;
            }
        }
    }

    /**
     * Shows a system message.
     */
    private void handleSystemMessage2() {
        byte type = this.readByte();
        byte position = this.readByte();
        int value = this.readInt();
        String text = this.readSmallString();
        Game.showNotice(type, position, value, text);
    }

    /**
     * Fills or clears the bind panel while screen 47 is open.
     */
    private void handleExtraData() {
        if (Game.isShowing(47) && Game.bindPanel != null) {
            byte mode = this.readByte();
            if (mode == 1) {
                byte count;
                int[] entries = new int[count = this.readByte()];

                for (int i = 0; i < count; ++i) {
                    entries[i] = this.readInt();
                }

                Game.bindPanel.setEntries(entries);
            } else {
                Game.bindPanel.clearEntries();
            }
        }
    }

    /**
     * Shows the message for an error code.
     */
    private void handleErrorCode() {
        switch (this.readByte()) {
            case 1:
                Game.showToast(Game.getString(1088));
                return;
            case 2:
                Game.showToast(Game.getString(1088));
                return;
            case 3:
                Game.showToast(Game.getString(1088));
                return;
            case 4:
                Game.showToast(Game.getString(1088));
                return;
            case 5:
                Game.showToast(Game.getString(1088));
                return;
            case 6:
                Game.showToast(Game.getString(1088));
                return;
            case 7:
            default:
                break;
            case 8:
                Game.showToast(Game.getString(1089));
                break;
            case 9:
                Game.showToast(Game.getString(1090));
                break;
            case 10:
                Game.showToast(Game.getString(1091));
                break;
            case 11:
                Game.showToast(Game.getString(1092));
                break;
            case 12:
                Game.showToast(Game.getString(1093));
                break;
            case 13:
                Game.showToast(Game.getString(1094));
        }

    }

    /**
     * Reads the team id and the leader id.
     */
    private void handleSetLimits() {
        Battle.teamId = this.readShortValue();
        Battle.leaderId = this.readInt();
    }

    /**
     * Replaces one bonus list.
     */
    private void handleSetArrayEntry() {
        byte listIndex = this.readByte();
        byte length = this.readByte();
        if (listIndex >= ItemGrid.bonusLists.length) {
            return;
        }

        ItemGrid.bonusLists[listIndex] = new int[length];

        for (int i = 0; i < length; ++i) {
            ItemGrid.bonusLists[listIndex][i] = this.readInt();
        }

    }

}
