import java.util.Vector;

// Decodes server packets and applies their fields to the game state.
public final class PacketHandler {

    public static int sessionState = 0;
    private static int pendingCount = 0;
    public static Vector queue = new Vector();
    public long createdTime = GameCore.currentTime();
    private byte[] buffer = null;
    private int bufferLength = 0;
    private short commandId = 0;
    private int position = 0;
    private int nameLength = 0;
    public static boolean canAttack;
    private static int waitCount;

    private void readPageList() {
        int pageCount = this.readInt();
        int page = this.readInt();
        byte count = this.readByte();
        if (page == 0) {
            GameScreen.resetPages();
        }

        if (GameScreen.pages == null) {
            GameScreen.pages = new PageEntry[pageCount][];
        }

        if (GameScreen.pages[page] == null) {
            GameScreen.pages[page] = new PageEntry[count];
        }

        GameScreen.pageCount = pageCount;

        for (int i = 0; i < count; ++i) {
            int id = this.readInt();
            String name = this.readSmallString();
            GameScreen.pages[page][i] = new PageEntry();
            GameScreen.pages[page][i].id = id;
            GameScreen.pages[page][i].name = name;
        }

        GameCore.hideLoading();
    }

    private void readMemberList() {
        Battle.beginMemberUpdate();
        int teamId = GameScreen.listX;
        byte count = this.readByte();

        for (int i = 0; i < count; ++i) {
            int memberId = this.readInt();
            String name = this.readString();
            byte role = this.readByte();
            int packed = this.readVarInt8();
            int lowBits = packed & 127;
            int highBit = packed >> 7;
            byte jobType = this.readByte();
            byte iconType = this.readByte();
            int mapId = this.readInt();
            Battle member;
            if ((member = BaseScreen.findById(GameCore.memberList, memberId)) == null) {
                member = new Battle();
                GameCore.memberList.addElement(member);
            }

            member.init(name, memberId, (byte) lowBits, (byte) 0);
            member.statusFlag = (byte) highBit;
            member.jobType = jobType;
            member.iconType = iconType;
            member.teamRole = role;
            member.mapId = mapId;
            if (member.id == GameCore.player.id) {
                GameCore.player.teamRole = role;
            }

            Battle.setTeamRole(memberId, teamId, role);
        }

        Battle selected;
        if ((selected = BaseScreen.findById(GameCore.memberList, GameScreen.listY)) != null) {
            GameScreen.label2 = selected.name;
        }

    }

    private void readSkillFlags() {
        byte count = this.readByte();

        for (int i = 0; i < count; ++i) {
            int skillId = this.readVarInt16();
            int flags = this.readVarInt8();
            Skill skill;
            if ((skill = Skill.findById(skillId)) != null) {
                skill.flags = flags;
            }
        }

    }

    public final void sendEventRequest(int option) {
        this.beginPacketWithId(0, (short) 3005);
        this.writeInt(GameCore.eventId);
        this.writeShort((short) GameCore.eventRound);
        this.writeInt(GameCore.eventStage);
        this.writeInt(option);
        this.flushBuffer();
    }

    private void readEventInfo() {
        GameCore.eventId = this.readInt();
        GameCore.eventName = this.readString();
        GameCore.eventHost = this.readString();
        GameCore.eventRound = this.readShortValue();
        GameCore.eventLevel = this.readShortValue();
        GameCore.eventType = this.readByte();
        GameCore.eventDesc = this.readString();
        GameCore.eventMin = this.readShortValue();
        GameCore.eventMax = this.readShortValue();
        GameCore.eventStage = this.readShortValue();
        byte count = this.readByte();
        GameCore.eventOptionIds = new int[count];
        GameCore.eventOptions = new String[count];

        for (int i = 0; i < count; ++i) {
            int optionId = GameCore.eventOptionIds[i] = this.readInt();
            // ids from 423 on carry their own text, lower ids use the built-in texts
            if (optionId >= 423) {
                GameCore.eventOptions[i] = (i + 1) + "." + this.readString();
            } else {
                GameCore.eventOptions[i] = (i + 1) + "." + GameCore.getText(0, optionId);
            }
        }

        GameCore.eventLoaded = true;
    }

    private void readInviteResult() {
        byte result = this.readByte();
        String name = this.readFixedString(0, this.readInt());
        if (result == 1) {
            GameCore.showMessage(name + GameCore.getText(0, 88), true);
        } else if (result == 2) {
            GameCore.showMessage(GameCore.getString(1008) + name, true);
        } else if (result == 5) {
            GameCore.showMessage(name + GameCore.getString(1009), true);
        } else if (result == 6) {
            GameCore.showMessage(GameCore.getString(1010), true);
        }

    }

    private void readMemberStatus() {
        int memberId = this.readInt();
        byte status = this.readByte();
        Battle member;
        if ((member = BaseScreen.findPlayer(memberId)) != null) {
            member.onlineStatus = status;
        }

        Battle partyMember;
        if ((partyMember = BaseScreen.findById(GameCore.partyList, memberId)) != null) {
            partyMember.onlineStatus = status;
            GameCore.listMode = 3;
        }

    }

    private void readInvite() {
        int inviterId = this.readInt();
        this.nameLength = this.readInt();
        String inviterName = this.readFixedString(0, this.nameLength);
        GameCore.inviterId = inviterId;
        if (GameCore.player.isBusy()) {
            GameCore.inviteDialog.reply(inviterId, (byte) 3);
        } else if (OptionsMenu.settings[8] == 0) {
            GameCore.inviteDialog.reply(inviterId, (byte) 1);
        } else if (OptionsMenu.settings[8] == 1) {
            GameCore.showTip(GameCore.getString(1011));
            GameCore.inviteDialog.reply(inviterId, (byte) 0);
        } else if (OptionsMenu.settings[8] == 2) {
            if (GameCore.isMenuOpen()) {
                this.sendCode2253(inviterId);
            } else {
                GameCore.showConfirm(2, GameCore.getLabel(162), "^b" + inviterName + "^b" + GameCore.getLabel(152), 2, 30000L);
            }
        }

    }

    private void readMemberRemoved() {
        int memberId;
        if ((memberId = this.readInt()) == GameCore.player.id) {
            Battle.leaveParty();
            GameCore.showMessage(GameCore.getString(1013) + GameCore.getText(0, 156), true);
        } else {
            for (int i = 0; i < GameCore.partyList.size(); ++i) {
                Battle member;
                if ((member = (Battle) GameCore.partyList.elementAt(i)) != null && member.id == memberId) {
                    Battle.removeMember(memberId, 2);
                    GameCore.partyList.removeElementAt(i);
                    GameCore.showMessage(member.name + GameCore.getText(0, 156), true);
                }
            }
        }

    }

    private void readLoginResults() {
        byte count = this.readByte();

        for (int i = 0; i < count; ++i) {
            this.handleLoginResult(false);
        }

    }

    private void readPropertiesUpdate() {
        Battle player = GameCore.player;
        Actor2.messageText = "";
        int changed = 0;
        int count = this.readVarInt8();

        for (int i = 0; i < count; ++i) {
            int index = this.readVarInt8();
            int value;
            if (index == 4) {
                value = this.readInt();
            } else {
                value = this.readVarInt16();
            }

            if (index < 0 || index >= player.properties.length) {
                continue;
            }

            int delta;
            if ((delta = value - player.properties[index]) != 0 && index < StatsTable.propertyNames.length) {
                ++changed;
                // 8593 and 8595 are the up and down arrow characters
                int arrow = delta > 0 ? 8593 : 8595;
                String prefix = "";
                String label;
                String amount;
                if (index != 7 && index != 9 && index != 10 && index != 11 && index != 14) {
                    if (index == 13) {
                        label = StatsTable.propertyNames[index] + GameCore.getString(1029);
                        amount = prefix + Math.abs(delta) / 100 + "." + Math.abs(delta) % 100 + "%";
                    } else {
                        label = StatsTable.propertyNames[index] + ":";
                        amount = "" + Math.abs(delta);
                    }
                } else {
                    label = StatsTable.propertyNames[index] + GameCore.getString(1030);
                    amount = prefix + Math.abs(delta) / 100 + "." + Math.abs(delta) % 100 + "%";
                }

                if (delta > 0) {
                    Actor2.addMessage("^g" + label + (char) arrow + amount + "^g");
                } else {
                    Actor2.addMessage("^r" + label + (char) arrow + amount + "^r");
                }
            }

            player.properties[index] = value;
        }

        ItemGrid.refresh();
        if (changed > 0 && GameCore.isState(47)) {
            ItemGrid.openDialogFlagged(true, null, null, true);
        }

        new StringBuffer().append("CMD_SC_PROPERTIES_UPDATE propertyCount=").append(count).toString();
    }

    private void readNpcStates() {
        byte count = this.readByte();
        int[] npcIds = new int[count];
        int[] states = new int[count];

        for (int i = 0; i < count; ++i) {
            int npcId = this.readInt();
            byte state = this.readByte();
            npcIds[i] = npcId;
            states[i] = state;
            Creature npc;
            if ((npc = BaseScreen.findNpc(npcId)) != null) {
                if (npc.state != 0 && state == 0) {
                    GameCore.npcRefresh = true;
                    GameCore.questRefresh = true;
                    if (GameCore.currentStep != 0) {
                        GameCore.mapRefresh = true;
                    }
                }

                npc.state = state;
                new StringBuffer().append("Npc ").append(npc.name).append(" state=").append(npc.state).toString();
            }
        }

        for (int i = 0; i < BaseScreen.npcList.size(); ++i) {
            Creature npc;
            if ((npc = (Creature) BaseScreen.npcList.elementAt(i)) != null) {
                boolean found = false;

                for (int j = 0; j < npcIds.length; ++j) {
                    if (npc.id == npcIds[j]) {
                        found = true;
                        break;
                    }
                }

                // npcs missing from the packet are marked with state 5
                if (!found) {
                    npc.state = 5;
                }

                int questCount = Quest.quests.size();

                for (int j = 0; j < questCount; ++j) {
                    Quest quest;
                    Item step;
                    if ((quest = (Quest) Quest.quests.elementAt(j)) != null && quest.npcId == npc.npcId && quest.steps.size() > 0
                            && (step = (Item) quest.steps.elementAt(0)) != null) {
                        step.zoneId = npc.zoneId;
                        step.posX = npc.posX;
                        step.posY = npc.posY;
                    }
                }
            }
        }

    }

    private void readQuest() {
        GameCore.questRefresh = true;
        GameCore.mapRefresh = true;
        DataReader reader = new DataReader(this.buffer, this.bufferLength);
        Quest quest;
        (quest = new Quest()).read(reader);
        quest.setAutoShow(this.commandId == 615);
        Quest.quests.addElement(quest);
        if (this.commandId == 615) {
            GameCore.questText = quest.text;
            GameCore.changeState(68);
            if (Battle.target != null && Battle.target.isNpc()) {
                Creature npc;
                if ((npc = (Creature) Battle.target) != null) {
                    if (GameCore.availableCount > 1) {
                        GameCore.questIndex = quest.steps.size();
                        GameCore.questPending = true;
                        if (quest.steps.size() > 1) {
                            --GameCore.questIndex;
                        }
                    } else {
                        GameCore.questIndex = 0;
                        GameCore.questPending = false;
                    }
                }
            } else {
                GameCore.questIndex = 0;
                GameCore.questPending = false;
            }
        }

        if (quest.isActive()) {
            GameCore.closeDialogs();
            if ((GameCore.currentStep = quest.stage) == -1) {
                GameCore.freeMode = true;

                for (int i = 0; i < 4; ++i) {
                    GameCore.keyStates[i] = false;
                }

                GameCore.keyCode = 0;
                GameCore.keyHeld = false;
            }
        }

    }

    private void readQuestInfo() {
        Quest info = GameMenu.playerInfo;
        byte mode = GameMenu.playerInfo.mode = this.readByte();
        if (mode != 1 && mode != 4 && mode != 0) {
            if (mode == 2 || mode == 3) {
                info.typeIndex = (byte) this.readVarInt8();
                info.stage = this.readVarInt16();
                int textLength = this.readVarInt16();
                if (info.typeIndex < StatsTable.typeNames.length && info.typeIndex >= 0) {
                    info.text = StringUtil.replace(this.readFixedString(0, textLength), GameCore.getString(783), StatsTable.typeNames[info.typeIndex]);
                } else {
                    info.text = this.readFixedString(0, textLength);
                }
            }
        } else {
            if (mode == 1) {
                if ((GameMenu.defaultMode = this.readByte()) == 0) {
                    GameMenu.lastResult = this.readInt();
                }
            } else {
                GameMenu.defaultMode = 1;
                GameMenu.lastResult = -1;
            }

            info.typeIndex = (byte) this.readVarInt8();
            info.stage = this.readVarInt16();
            int textLength = this.readVarInt16();
            if (info.typeIndex < 5 && info.typeIndex >= 0) {
                info.text = StringUtil.removeAll(StringUtil.replace(this.readFixedString(0, textLength), GameCore.getString(783), StatsTable.typeNames[info.typeIndex]), "$");
            } else {
                info.text = StringUtil.removeAll(this.readFixedString(0, textLength), "$");
            }

            info.minLevel = this.readVarInt16();
            info.maxLevel = this.readVarInt16();
            info.exp = this.readInt();
            info.money = this.readInt();
            info.honor = this.readInt();
            info.contribution = this.readInt();
            info.points = this.readInt();
            info.bonus = this.readInt();
            byte itemCount = this.readByte();
            info.rewardItems.removeAllElements();

            for (int i = 0; i < itemCount; ++i) {
                byte iconType = this.readByte();
                int iconId = this.readVarInt16();
                String icon = "@" + iconType + "@" + iconId;
                String itemName = this.readFixedString(0, this.readByte());
                short amount = this.readShortValue();
                String entry = itemName + " x " + amount + icon;
                info.rewardItems.addElement(entry);
            }
        }

        GameCore.hideLoading();
        GameCore.changeState(57);
        GameMenu.setState(12);
        MenuRenderer.resetScroll();
    }

    private void readNpcDialog() {
        if (GameCore.isLoading()) {
            GameCore.hideLoading();
        }

        GameCore.stopMoving();
        if (!GameCore.isState(7) || GameCore.currentStep == 1) {
            if (GameCore.talkNpc != null) {
                GameCore.talkName = GameCore.talkNpc.name;
            }

            GameCore.talkTitle = GameCore.getString(1033);
            GameCore.openPanel(1);
        }

        byte dialogType = this.readByte();
        String customLabel = GameCore.getString(1034);
        if (dialogType == 20) {
            customLabel = this.readString();
        }

        GameCore.talkText = StringUtil.removeAll(this.readFixedString(0, this.readVarInt16()), "$");
        GameCore.availableCount = 0;
        Vector questOptions = new Vector();
        byte questCount = this.readByte();

        for (int i = 0; i < questCount; ++i) {
            SaveEntry entry = new SaveEntry();
            entry.id = this.readShortValue();
            byte available = this.readByte();
            // availability in the high byte, the inverted order in the low byte
            entry.sortKey = (available << 8) + (255 - this.readByte());
            byte questNameLength;
            if ((questNameLength = this.readByte()) >= 0) {
                entry.name = this.readFixedString(0, questNameLength);
            }

            questOptions.addElement(entry);
            if (available == 1) {
                ++GameCore.availableCount;
            }
        }

        GameCore.talkNpcId = this.readInt();
        byte linkCount = this.readByte();
        String[] linkNames = new String[linkCount];
        String[] linkTargets = new String[linkCount];
        int[] linkIds = new int[linkCount];

        for (int i = 0; i < linkCount; ++i) {
            byte linkNameLength;
            if ((linkNameLength = this.readByte()) >= 0) {
                linkNames[i] = this.readFixedString(0, linkNameLength);
            }

            linkTargets[i] = this.readShortString();
            linkIds[i] = this.readShortValue();
        }

        int optionCount = linkCount + questCount;
        if (dialogType == 0) {
            GameCore.setOptionCount(optionCount + 1);
        } else if (dialogType == 1) {
            GameCore.setOptionCount(optionCount + 3);
            GameCore.setOption(GameCore.getText(0, 251), 3013, 0, optionCount);
            GameCore.setOption(GameCore.getText(0, 252), 3000, 0, optionCount + 1);
        } else if (dialogType == 2) {
            GameCore.setOptionCount(optionCount + 2);
            GameCore.setOption(GameCore.getText(0, 254), 3001, 0, optionCount);
        } else if (dialogType == 3) {
            GameCore.setOptionCount(optionCount + 2);
            GameCore.setOption(GameCore.getText(0, 253), 3002, 0, optionCount);
        } else if (dialogType == 4) {
            GameCore.setOptionCount(optionCount + 4);
            GameCore.setOption(GameCore.getText(0, 251), 3013, 0, optionCount);
            GameCore.setOption(GameCore.getText(0, 252), 3000, 0, optionCount + 1);
            GameCore.setOption(GameCore.getText(0, 253), 3002, 0, optionCount + 2);
        } else if (dialogType == 6) {
            GameCore.setOptionCount(optionCount + 2);
            GameCore.setOption(GameCore.getString(1035), 3005, 0, optionCount);
        } else if (dialogType == 5) {
            GameCore.setOptionCount(optionCount + 2);
            GameCore.setOption(GameCore.getText(0, 250), 3004, 0, optionCount);
        } else if (dialogType == 8) {
            GameCore.setOptionCount(optionCount + 2);
            GameCore.setOption(GameCore.getString(1036), 3000, 0, optionCount);
        } else if (dialogType == 9) {
            GameCore.setOptionCount(optionCount + 4);
            GameCore.setOption(GameCore.getText(0, 251), 3013, 0, optionCount);
            GameCore.setOption(GameCore.getText(0, 252), 3000, 0, optionCount + 1);
            GameCore.setOption(GameCore.getString(1037), 3010, 0, optionCount + 2);
        } else if (dialogType == 10) {
            GameCore.setOptionCount(optionCount + 2);
            GameCore.setOption(GameCore.getString(1038), 3000, 0, optionCount);
        } else if (dialogType == 13) {
            GameCore.setOptionCount(optionCount + 2);
            GameCore.setOption(GameCore.getString(1039), 3011, 0, optionCount);
        } else if (dialogType == 14) {
            GameCore.setOptionCount(optionCount + 2);
            GameCore.setOption(GameCore.getString(1040), 3012, 0, optionCount);
        } else if (dialogType == 15) {
            GameCore.setOptionCount(optionCount + 2);
            GameCore.setOption(GameCore.getString(1041), 3000, 0, optionCount);
        } else if (dialogType == 17) {
            GameCore.setOptionCount(optionCount + 2);
            GameCore.setOption(GameCore.getString(1042), 3000, 0, optionCount);
        } else if (dialogType == 20) {
            GameCore.setOptionCount(optionCount + 2);
            GameCore.setOption(customLabel, 3000, 0, optionCount);
        } else {
            GameCore.setOptionCount(optionCount + 1);
        }

        if (questOptions.size() > 1) {
            StringUtil.sort(questOptions, 0, questOptions.size() - 1, 6);
        }

        for (int i = 0; i < questOptions.size(); ++i) {
            SaveEntry entry;
            if ((entry = (SaveEntry) questOptions.elementAt(i)) != null) {
                byte available = (byte) (entry.sortKey >> 8);
                byte order = (byte) (255 - (byte) entry.sortKey);
                GameCore.setQuestOption(entry.name, entry.id, available, order, i);
            }
        }

        for (int i = 0; i < linkCount; ++i) {
            GameCore.setLinkOption(linkNames[i], linkTargets[i], 3009, linkIds[i], i + questCount);
        }

        GameCore.saveRecords(GameCore.getRecord(0), GameCore.records);
    }

    private void readQuestList() {
        byte flags;
        if (((flags = this.readByte()) & 2) == 2) {
            if ((flags & 1) == 1) {
                QuestDetail detail = Quest.detail;
                detail.id = this.readShortValue();
                Quest.detail.npcId = this.readInt();
                Quest.detail.type = this.readByte();
                byte length = this.readByte();
                Quest.detail.name = this.readFixedString(0, length);
                length = this.readByte();
                Quest.detail.description = this.readFixedString(0, length);
                length = this.readByte();
                Quest.detail.goal = this.readFixedString(0, length);
                Quest.detail.minLevel = this.readShortValue();
                Quest.detail.maxLevel = this.readShortValue();
                Quest.detail.count = this.readShortValue();
                Quest.detail.exp = this.readInt();
                Quest.detail.money = this.readInt();
                Quest.detail.honor = this.readInt();
                Quest.detail.contribution = this.readInt();
                Quest.detail.points = this.readInt();
                Quest.detail.bonus = this.readInt();
                GameMenu.setState(10);
            } else if (((byte) (flags & 1)) != 1) {
                byte count = this.readByte();
                Quest.questEntries.removeAllElements();

                for (int i = 0; i < count; ++i) {
                    SaveEntry entry;
                    (entry = new SaveEntry()).id = this.readShortValue();
                    entry.sortKey = this.readInt();
                    entry.state = this.readByte();
                    entry.name = this.readFixedString(0, this.readByte());
                    Quest.questEntries.addElement(entry);
                }

                if (Quest.questEntries.size() > 0) {
                    Quest.refreshEntries();
                    GameCore.showCount(Quest.questEntries.size(), 8);
                }

                GameMenu.setState(9);
                GameMenu.cursor = 0;
            }
        }

    }

    private void readZoneChange() {
        GameCore.hideLoading();
        LoadingScreen.loaded = true;
        GameCore.zoneKey = this.readInt();
        byte spriteCount;
        if ((spriteCount = this.readByte()) >= 40) {
            StringUtil.log("TooManySprInzone " + spriteCount);
            spriteCount = 39;
        }

        int[] sprites = new int[40];

        for (int i = 0; i < 40; ++i) {
            sprites[i] = -1;
        }

        for (int i = 0; i < spriteCount; ++i) {
            sprites[i] = this.readShortValue();
        }

        GameCore.player.zoneId = GameCore.zoneId = this.readInt();
        GameCore.mapId = this.readInt();
        GameCore.mapLayer = this.readInt();
        byte mapType = this.readByte();
        int regionId = this.readVarInt8();
        if (GameCore.mapType != mapType) {
            LoadingScreen.loaded = false;
        }

        if (GameCore.regionId != regionId) {
            LoadingScreen.loaded = false;
        }

        GameCore.zoneSprites = sprites;
        GameCore.mapType = mapType;
        GameCore.regionId = regionId;
        GameCore.applyZone();
        GameCore.zoneFlags = this.readInt();
        GameCore.player.mapMode = this.readByte();
        GameCore.zoneName = this.readString();
        Quest.markers.removeAllElements();
        byte portalCount = this.readByte();

        for (int i = 0; i < portalCount; ++i) {
            int packed;
            byte kind = (byte) ((packed = this.readVarInt8()) & 127);
            boolean visible = packed >> 7 == 0;
            int targetId = this.readInt();
            int x = this.readInt();
            int y = this.readInt();
            String name = this.readString();
            String title = this.readString();
            // the name may be given inside the brackets of the title
            if (targetId == 0 && !title.equals("")) {
                int start = title.indexOf("\u3010");
                int end = title.indexOf("\u3011");
                if (start >= 0 && end >= 0 && end > start) {
                    name = title.substring(start + 1, end);
                }
            }

            GameCore.addPortal(kind, x, y, targetId, name, title, (byte) 0, visible);
            new Quest();
            if (visible) {
                Quest.addMarker(targetId, name, x, y);
            }
        }

        byte hasExit;
        if ((hasExit = this.readByte()) == 1) {
            int targetId = this.readInt();
            int x = this.readInt();
            int y = this.readInt();
            String name = this.readString();
            GameCore.addPortal((byte) 0, x, y, targetId, name, "", (byte) 1, true);
            new Quest();
            Quest.addMarker(targetId, name, x, y);
        }

        if (GameCore.mapId < 10000) {
            GameCore.resetWorldMap();
        } else if (GameCore.mapId > 10000 && GameCore.mapId < 20000) {
            GameCore.instanceMap = true;
        }

        GameCore.switchScene(11);
        new StringBuffer().append(GameCore.player.mapMode).append("change map z=").append(GameCore.zoneId).append(" M=").append(GameCore.mapId)
                .append(" R=").append(GameCore.regionId).toString();
    }

    private void readRoute() {
        byte mode;
        if ((mode = this.readByte()) == 1) {
            GameCore.resetRoute();
            short targetMap = this.readShortValue();
            short targetX = this.readShortValue();
            short targetY = this.readShortValue();
            byte stepCount = this.readByte();
            GameCore.setRouteTarget(targetMap, targetX, targetY);

            for (int i = 0; i < stepCount; ++i) {
                short step = this.readShortValue();
                GameCore.routeSteps.addElement(new Integer(step));
            }

            GameCore.routeActive = true;
            GameCore.startRoute();
        } else if (mode == 0) {
            GameCore.resetRoute();
            GameCore.stopMoving();
            short x = this.readShortValue();
            short y = this.readShortValue();
            Battle.clearMoveTarget();
            GameCore.moveTo(GameCore.zoneId, x, y);
        }

        Battle.moveState = 1;
    }

    private void readTypeValues() {
        TeamMenu.setState(18);
        GameCore.typeValues = new byte[GameCore.typeCount = (byte) StatsTable.typeNames.length];

        for (byte i = 0; i < GameCore.typeCount; ++i) {
            GameCore.typeValues[i] = (byte) this.readInt();
        }

        TeamMenu.selection = 0;
        TeamMenu.setState(19);
        TeamMenu.busy = false;
        GameCore.hideLoading();
    }
}
