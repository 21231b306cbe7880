import java.util.Hashtable;
import java.util.Vector;

/**
 * Decodes server messages from the connection and builds outgoing packets in a reusable buffer.
 * The static fields are shared across instances, and Game.board is the instance that other
 * code uses.
 */
/**
 * Decodes incoming packets by opcode and builds outgoing ones in a shared send buffer. Reads move
 * readOffset forward through payload, so every handler has to consume its fields in wire order.
 */
// Packet handlers that read server messages and update game state, plus the
// fields they share.
// Decodes server packets and applies their fields to the game state.
/**
 * Builds outgoing packets (an id plus a declared length, then the fields in order, then a flush)
 * and parses some incoming replies by advancing readOffset through payload. Field order inside
 * each send method is the wire layout, so reordering writes changes what the other side reads.
 */
public final class PacketHandler {
    public static int currentMapPos = 0;
    public static int pendingRequestId = 0;
    private byte[] buffer;
    private short outPos = 0;
    private static int bitOffset = 0;
    public static Vector recentObjects = new Vector();
    public long connectTime = Game.now();
    private byte[] payload = null;
    private int readOffset = 0;
    private short opcode = 0;
    private int packetLength = 0;
    private int stringLength = 0;
    private byte resultCode;
    public static boolean attackPending;
    private static int lastTargetId;
    public SocketClient connection;
    private boolean busy;

    public static void resetBitOffset() {
        bitOffset = 0;
    }

    // Takes the next numBits bits of data, starting at the current bit offset.
    public static int readBits(long data, int numBits) {
        int bit = bitOffset;
        int num = numBits;
        int tmp = bit;
        int value = 0;
        if (tmp >= 0 && num >= 1) {
            value = (int) (data >> tmp & (1 << num) - 1);
        }
        bitOffset += numBits;
        return value;
    }

    private static BaseScreen findRecentObject(int id, boolean remove) {
        for (int i = 0; i < recentObjects.size(); ++i) {
            BaseScreen entity = (BaseScreen) recentObjects.elementAt(i);
            if (entity != null && entity.id == id) {
                recentObjects.removeElementAt(i);
                if (!remove) {
                    recentObjects.addElement(entity);
                }
                return entity;
            }
        }
        return null;
    }

    private void handleObjectRequest() {
        int objectId = this.readInt();
        BaseScreen object;
        if ((object = BaseScreen.findById(objectId)) == null) {
            object = findRecentObject(objectId, false);
        }
        if (object == null) {
            this.requestFullData(objectId);
            new StringBuffer().append("request full data of object  id").append(objectId).toString();
        } else {
            this.beginPacketWithLength(8, (short) 2151);
            this.writeInt(objectId);
            this.flushBuffer();
            new StringBuffer().append("request  object updating data id  ").append(objectId).toString();
        }
    }

    private void handleLeaveView() {
        int objectId = this.readInt();
        if (Game.player == null || objectId == Game.player.id) {
            return;
        }
        BaseScreen object;
        if ((object = BaseScreen.findById(objectId)) == null) {
            return;
        }
        new StringBuffer().append("leave view id ").append(objectId).toString();
        if (object == Battle.target) {
            Battle.target = null;
        }
        BaseScreen.remove(objectId);
        if (object.isPlayer()) {
            ((Battle) object).setVisible(false);
        }
        if (recentObjects.size() >= 20) {
            recentObjects.removeElementAt(0);
        }
        recentObjects.addElement(object);
        for (int i = 0; i < recentObjects.size(); ++i) {
            BaseScreen cached = (BaseScreen) recentObjects.elementAt(i);
            if (cached == null) {
                recentObjects.removeElementAt(i);
                --i;
            }
        }
    }

    private void handlePlayerData() {
        int playerId = this.readInt();
        int mapId = this.readInt();
        int x = this.readUnsignedShort();
        int y = this.readUnsignedShort();
        long flags = this.readUnsignedInt();
        bitOffset = 0;
        int dir = readBits(flags, 3);
        readBits(flags, 4);
        int hpRatio = readBits(flags, 8);
        int fallen = readBits(flags, 1);
        int hasTeam = readBits(flags, 1);
        int hasPet = readBits(flags, 1);
        int pkMode = readBits(flags, 1);
        int gender = readBits(flags, 3);
        int profession = readBits(flags, 3);
        readBits(flags, 1);
        readBits(flags, 1);
        int hasGuild = readBits(flags, 1);
        byte vipLevel = (byte) readBits(flags, 4);
        long extraFlags = this.readUnsignedByte();
        bitOffset = 0;
        byte camp = (byte) readBits(extraFlags, 2);
        int status = this.readUnsignedByte();
        int effect = this.readUnsignedByte();
        String name = this.readString();
        int teamId = 0;
        int teamLeaderId = 0;
        int teamRole = 0;
        if (hasTeam == 1) {
            teamId = this.readUnsignedByte();
            teamLeaderId = this.readInt();
            teamRole = this.readUnsignedShort();
        }
        int statValue = this.readUnsignedShort();
        short petId = -1;
        String petName = "";
        byte petLevel = 0;
        byte petGrade = 0;
        byte petColor = 0;
        byte petState = 0;
        if (hasPet == 1) {
            petId = this.readShortValue();
            petName = this.readFixedString(0, this.readByte());
            petLevel = this.readByte();
            petGrade = this.readByte();
            petColor = this.readByte();
            petState = this.readByte();
        }
        Battle player;
        if (Game.player != null && playerId == Game.player.id) {
            player = Game.player;
        } else {
            player = BaseScreen.findPlayer(playerId);
        }
        boolean created = false;
        if (null == player && mapId == Game.mapId) {
            created = true;
            player = new Battle();
        }
        if (player == null) {
            return;
        }
        player.fallen = fallen == 1;
        player.pkMode = (byte) pkMode;
        player.init(name, playerId, (byte) profession, (byte) gender);
        player.camp = camp;
        if (hasGuild == 1) {
            player.guildName = this.readFixedString(0, this.readByte());
            player.guildId = this.readInt();
            player.guildRank = this.readInt();
        }
        player.titleId = this.readShortValue();
        readAttributes(player, false);
        player.place(mapId, x, y, dir);
        player.setPet(petId, petName, petLevel, petGrade, petColor, petState);
        player.setTeam(teamId, teamRole, teamLeaderId);
        player.hpRatio = (byte) hpRatio;
        player.status = (byte) status;
        player.effect = (byte) effect;
        player.vipLevel = vipLevel;
        player.setStat(6, statValue);
        Battle.refresh(player);
        if (created) {
            BaseScreen.units.addElement(player);
        } else {
            Game.updateObjectList();
            if (!BaseScreen.units.contains(player)) {
                BaseScreen.units.addElement(player);
            }
        }
        new StringBuffer().append(vipLevel).append("data of player id").append(playerId).append(" X=").append(x).append(" y=").append(y).append(" Name=").append(player.name).toString();
    }

    private void handlePlayerUpdate() {
        int playerId = this.readInt();
        boolean restored = false;
        BaseScreen object;
        if ((object = BaseScreen.findPlayer(playerId)) == null && (object = findRecentObject(playerId, true)) != null) {
            restored = true;
        }
        if (object == null || !object.isPlayer()) {
            new StringBuffer().append("receive updating data of player,but here has no data id").append(playerId).toString();
            return;
        }
        Battle player = (Battle) object;
        int mapId = this.readInt();
        int x = this.readUnsignedShort();
        int y = this.readUnsignedShort();
        long flags = this.readUnsignedInt();
        bitOffset = 0;
        int dir = readBits(flags, 3);
        readBits(flags, 4);
        int hpRatio = readBits(flags, 8);
        int fallen = readBits(flags, 1);
        int hasTeam = readBits(flags, 1);
        int hasPet = readBits(flags, 1);
        readBits(flags, 1);
        int hasGuild = readBits(flags, 1);
        byte vipLevel = (byte) readBits(flags, 4);
        byte camp = (byte) readBits(flags, 2);
        int status = this.readUnsignedByte();
        int effect = this.readUnsignedByte();
        int teamId = 0;
        int teamLeaderId = 0;
        int teamRole = 0;
        if (hasTeam == 1) {
            teamId = this.readUnsignedByte();
            teamLeaderId = this.readInt();
            teamRole = this.readUnsignedShort();
        }
        int statValue = this.readUnsignedShort();
        short petId = -1;
        byte petLevel = 0;
        byte petGrade = 0;
        byte petColor = 0;
        byte petState = 0;
        String petName = "";
        if (hasPet == 1) {
            petId = this.readShortValue();
            petName = this.readFixedString(0, this.readByte());
            petLevel = this.readByte();
            petGrade = this.readByte();
            petColor = this.readByte();
            petState = this.readByte();
        }
        if (hasGuild == 1) {
            player.guildName = this.readFixedString(0, this.readByte());
            player.guildId = this.readInt();
            player.guildRank = this.readInt();
        }
        player.fallen = fallen == 1;
        player.titleId = this.readShortValue();
        readAttributes(player, false);
        player.camp = camp;
        player.mapId = mapId;
        player.place(mapId, x, y, dir);
        player.setPet(petId, petName, petLevel, petGrade, petColor, petState);
        player.setTeam(teamId, teamRole, teamLeaderId);
        player.hpRatio = (byte) hpRatio;
        player.status = (byte) status;
        player.effect = (byte) effect;
        player.vipLevel = vipLevel;
        player.setStat(6, statValue);
        Battle.refresh(player);
        if (restored) {
            BaseScreen.units.addElement(player);
        } else {
            Game.updateObjectList();
            if (!BaseScreen.units.contains(player)) {
                BaseScreen.units.addElement(player);
            }
        }
        if (player.status != 0) {
            player.playAnimation(0);
        }
        player.name = this.readSmallString();
        new StringBuffer().append(vipLevel).append("player update data id").append(playerId).append(" X=").append(x).append(" y=").append(y).append(" Name=").append(player.name).toString();
    }

    private void handleMonsterData() {
        int objectId = this.readInt();
        int mapId = this.readInt();
        int x = this.readUnsignedShort();
        int y = this.readUnsignedShort();
        long flags = this.readUnsignedInt();
        bitOffset = 0;
        int dir = readBits(flags, 3);
        int blood = readBits(flags, 8);
        short templateId = this.readShortValue();
        int hpPercent = readBits(flags, 8);
        readBits(flags, 1);
        int fallen = readBits(flags, 1);
        int moving = readBits(flags, 1);
        int hasOwner = readBits(flags, 1);
        int actionOffset = this.readUnsignedByte();
        int moveSpeed = this.readUnsignedByte();
        int status = this.readUnsignedByte();
        int level = this.readUnsignedByte();
        String name = this.readString();
        int targetX = x;
        int targetY = y;
        short pathStep = 0;
        if (moving == 1) {
            targetX = this.readUnsignedShort();
            targetY = this.readUnsignedShort();
            pathStep = this.readShortValue();
        }
        int ownerId = 0;
        if (hasOwner > 0) {
            ownerId = this.readInt();
        }

        PanelScreen monster = BaseScreen.findMonster(objectId);
        boolean created = false;
        if (monster == null && mapId == Game.mapId) {
            monster = new PanelScreen();
            created = true;
        }
        if (monster == null) {
            return;
        }
        monster.templateId = templateId;
        monster.sprite = SpriteCache.getSprite(Game.levelSpriteSlot(monster.templateId));
        monster.initMonster(name, objectId, blood);
        monster.resetState();
        monster.actionOffset = actionOffset;
        monster.status = (byte) status;
        monster.effect = 0;
        monster.hpPercent = (byte) hpPercent;
        monster.moveSpeed = moveSpeed;
        monster.place(mapId, x, y, dir);
        monster.ownerId = ownerId;
        monster.level = (byte) level;

        if (fallen == 1) {
            monster.fallen = true;
            monster.setState(4, monster.actionOffset + 4);
        } else {
            monster.fallen = false;
            if (x == targetX && y == targetY) {
                monster.setState(0, 0);
            } else {
                monster.setState(1, 1);
                monster.walkTo(targetX, targetY, pathStep);
            }
        }
        if (created) {
            BaseScreen.monsters.addElement(monster);
        }
        new StringBuffer().append(ownerId).append("data of monster id ").append(objectId).append(" X=").append(x).append(" y=").append(y).append(" Name=").append(name).toString();
    }

    private void handleMonsterUpdate() {
        int objectId = this.readInt();
        int x = this.readUnsignedShort();
        int y = this.readUnsignedShort();
        int targetX = this.readUnsignedShort();
        int targetY = this.readUnsignedShort();
        short pathStep = this.readShortValue();
        int flags = this.readUnsignedByte();
        bitOffset = 0;
        int fallen = readBits((long) flags, 1);
        int status = readBits((long) flags, 7);
        boolean restored = false;
        BaseScreen object;
        if ((object = BaseScreen.findMonster(objectId)) == null && (object = findRecentObject(objectId, true)) != null) {
            restored = true;
        }
        if (object == null || !object.isMonster()) {
            new StringBuffer().append("receive updating data of monster ,but here has no data id").append(objectId).toString();
            return;
        }
        PanelScreen monster = (PanelScreen) object;
        monster.status = (byte) status;
        monster.originX = x;
        monster.originY = y;
        if (fallen == 1) {
            monster.setState(6, 4);
        } else {
            monster.fallen = false;
            if (x == targetX && y == targetY) {
                monster.setState(0, 0);
                monster.clearState();
            } else {
                monster.setState(1, 1);
                monster.walkTo(targetX, targetY, pathStep);
            }
        }
        if (restored) {
            BaseScreen.monsters.addElement(monster);
        }
        new StringBuffer().append("monster update data id").append(objectId).append(" X=").append(x).append(" Y=").append(y).append(" Name=").append(monster.name).toString();
    }

    private void handleNpcExtra() {
        Creature npc;
        int npcId = this.readInt();
        if ((npc = BaseScreen.findCreature(npcId)) == null || npc.owner == null) {
            return;
        }
        byte length = this.readByte();
        npc.owner.guildName = this.readFixedString(0, length);
        npc.owner.guildRank = this.readInt();
        npc.owner.guildId = this.readInt();
    }

    private void requestFullData(int objectId) {
        this.beginPacketWithLength(8, (short) 2150);
        this.writeInt(objectId);
        this.flushBuffer();
    }

    private void handleAttack() {
        int attackerId = this.readInt();
        int targetId = this.readInt();
        int anim = this.readUnsignedShort();
        int moveX = 0;
        int moveY = 0;
        if (packetLength == 18) {
            moveX = this.readUnsignedShort();
            moveY = this.readUnsignedShort();
        }
        BaseScreen attacker;
        if ((attacker = BaseScreen.findById(attackerId)) == null) {
            return;
        }
        if (attacker.isRemoved()) {
            return;
        }
        attacker.stopMoving();
        if (moveX != 0 || moveY != 0) {
            if (!(attacker == Game.player)) {
                attacker.originX = moveX;
                attacker.originY = moveY;
            }
            if ((attacker == Game.player) && BaseScreen.tryMoveTo(moveX, moveY)) {
                new StringBuffer().append("attacking move to physical place").append(moveX).append(" ").append(moveY).toString();
            }
        }
        BaseScreen target;
        if ((target = BaseScreen.findById(targetId)) != null) {
            attacker.faceTo(target.originX, target.originY);
            if ((target == Game.player)) {
                if (attacker.isPlayer()) {
                    CombatLog.recordAttacker((Battle) attacker);
                }
                if (BaseScreen.isEnemy(attacker) && Game.autoAttack && Game.player.state == 0) {
                    Battle.target = attacker;
                    Game.player.attack(Skill.nextAvailable());
                }
            }
        }
        if (attacker.isPlayer() && !(attacker == Game.player)) {
            ((Battle) attacker).setState(4, ((Battle) attacker).attackAnimation(anim));
        } else if (attacker.isMonster()) {
            attacker.state = 2;
            attacker.playAttack(anim);
        }
        new StringBuffer().append("attack id").append(attackerId).append(" Target=").append(targetId).append(" Anim=").append(anim).append(" Name=").append(attacker.name).toString();
    }

    private void handleDeath() {
        int objectId = this.readInt();
        BaseScreen object;
        if ((object = BaseScreen.findById(objectId)) != null) {
            object.die();
            new StringBuffer().append("dead id").append(objectId).append(" Name=").append(object.name).toString();
        }
    }

    private void handleReborn() {
        int objectId = this.readInt();
        int x = this.readUnsignedShort();
        int y = this.readUnsignedShort();
        BaseScreen object;
        if ((object = BaseScreen.findById(objectId)) != null) {
            object.originX = x;
            object.originY = y;
            if (!(object == Game.player)) {
                object.status = (byte) this.readUnsignedByte();
                if (object.isMonster()) {
                    object.setState(0, 0);
                    object.resetState();
                    object.fallen = false;
                } else if (object.isPlayer()) {
                    ((Battle) object).playAnimation(0);
                }
                new StringBuffer().append("reborn id").append(objectId).append(" Name=").append(object.name).toString();
            } else {
                Game.closeDialog();
                Game.player.clearState();
                int hp = this.readInt();
                int maxHp = this.readInt();
                int mp = this.readUnsignedShort();
                int maxMp = this.readUnsignedShort();
                Game.player.setHp(hp);
                Game.player.stats[4] = maxHp;
                Game.player.setMp(mp);
                Game.player.stats[5] = maxMp;
                Game.player.playAnimation(0);
                Game.resetKeys();
                new StringBuffer().append("self reborn  HP=").append(hp).append(" x=").append(x).append(" Y=").append(y).toString();
                Battle.clearSelection();
            }
        }
    }

    private void handleEnterMap() {
        int mapId = this.readInt();
        int x = this.readUnsignedShort();
        int y = this.readUnsignedShort();
        Battle self = Game.player;
        self.clearState();
        self.mapId = mapId;
        self.originX = x;
        self.originY = y;
        self.tileX = x / 24;
        self.tileY = y / 24;
        Game.mapId = mapId;
        MapView.dirty = true;
        Battle.clearSelection();
        Game.onMapEntered();
        this.beginPacketWithLength(4, (short) 2116);
        this.writeInt(mapId);
        this.flushBuffer();
        new StringBuffer().append("enter map ").append(mapId).append(" X=").append(x).append(" Y=").append(y).toString();
    }

    private void handleSceneData() {
        if (Game.isDialogOpen()) {
            Game.closeDialog();
        }
        byte type = this.readByte();
        Game.sceneCode = this.readInt();
        int sceneId = this.readInt();
        String mapName = this.readString();
        String subName = this.readString();
        int count = this.readUnsignedByte();
        String[] exitNames = new String[count];
        int[] exitIds = new int[count];
        for (int i = 0; i < count; ++i) {
            exitNames[i] = this.readString();
            exitIds[i] = this.readShortValue();
        }
        int warCount;
        Game.sceneIds = null;
        if ((warCount = this.readByte()) > 0) {
            Game.sceneIds = new int[warCount];
            for (int i = 0; i < warCount; ++i) {
                Game.sceneIds[i] = this.readInt();
            }
        }
        long sceneFlags = this.readUnsignedInt();
        int layoutCount = this.readByte();
        MapLayout layout = null;
        if (layoutCount > 0) {
            DataReader dataReader = new DataReader(this.payload, this.readOffset);
            layout = MapLayout.read(dataReader);
            this.readOffset += dataReader.bytesRead();
        }
        Game.showScene(sceneId, mapName, subName, exitNames, exitIds, sceneFlags, layout, type);
    }

    private void handleScriptDialog() {
        if (Game.isDialogOpen()) {
            Game.closeDialog();
        }
        int dialogId = this.readInt();
        Game.dialogName = this.readString();
        byte dialogType = this.readByte();
        byte countdown = this.readByte();
        Game.dialogIcon = this.readShortValue();
        Game.dialogState = dialogType;
        if (dialogType != 3) {
            Game.resetKeys();
        }
        if (dialogType == 2) {
            Game.dialogCountdown = countdown == 0 ? 5 : (int) countdown;
            Game.dialogTicks = 0;
        }
        Game.defaultLabel = this.readString();
        int itemCount = this.readUnsignedByte();
        Game.allocateLabels(itemCount + 1);
        if (itemCount != 0) {
            for (int i = 0; i < itemCount; ++i) {
                String itemText = this.readSmallString();
                this.readShortValue();
                Game.addLabel(itemText, 3009, this.readInt(), i);
            }
        }
        String closeText = Game.getLocalizedString(0, 3);
        if (Game.dialogIcon != 0) {
            closeText = Game.getLocalizedString(0, 38);
        }
        Game.addLabel(closeText, 3009, 0, itemCount);
        short optionCount;
        if ((optionCount = this.readShortValue()) > 0) {
            Game.dialogOptions = new int[optionCount];
            for (int i = 0; i < optionCount; ++i) {
                Game.dialogOptions[i] = this.readInt();
            }
            if (dialogType == 100) {
                Game.dialogOptions[optionCount - 1] = 4;
            }
        } else {
            Game.dialogOptions = null;
        }
        Game.dialogCallbackId = dialogId;
        Game.messageTitle = Game.dialogName;
        switch (dialogType) {
            case 1:
                Game.pushState(73);
                break;
            case 2:
                Game.pushState(74);
                break;
            case 3:
                break;
            default:
                Game.pushState(1);
        }
        new StringBuffer().append("receive script dialog call back id").append(dialogId).toString();
    }

    public final void sendDialogReply(int dialogId, int choice) {
        int optionCount = 0;
        if (Game.dialogOptions != null && Game.dialogOptions.length > 0) {
            optionCount = Game.dialogOptions.length;
        }
        this.beginPacketWithLength(14 + (optionCount << 2), (short) 2250);
        this.writeInt(dialogId);
        this.writeInt(choice);
        this.writeShort((short) optionCount);

        for (int i = 0; i < optionCount; ++i) {
            this.writeInt(Game.dialogOptions[i]);
        }
        this.flushBuffer();
    }

    public final void sendItemRequest(int npcId, int itemId, int amount, int[] price) {
        int priceCount = 0;
        if (price != null) {
            priceCount = price.length;
        }

        this.beginPacketWithLength(17 + (priceCount << 2), (short) 3003);
        this.writeInt(npcId);
        this.writeInt(itemId);
        this.writeInt(amount);
        this.writeByte((byte) priceCount);

        for (int i = 0; i < priceCount; ++i) {
            this.writeInt(price[i]);
        }
        this.flushBuffer();
    }

    private void handleServerInfo() {
        Game.closeDialog();
        Game.menuId = this.readUnsignedShort();
        Game.dialogCallbackId = this.readInt();
        Game.messageTitle = this.readSmallString();
        Game.defaultLabel = this.readSmallString();
        if ((Game.menuCountdown = this.readByte()) == 0) {
            Game.menuCountdown = 5;
        }
        int lineCount = this.readUnsignedByte();
        Game.menuScroll = 0;
        Game.dialogTicks = 0;
        Game.menuMode = 0;
        Game.menuLines = new String[lineCount];
        for (int i = 0; i < lineCount; ++i) {
            Game.menuLines[i] = this.readSmallString();
        }
        Game.pushState(77);
    }

    private void handleStringList() {
        Game.closeDialog();
        Game.menuMode = this.readByte();
        int itemCount = this.readUnsignedByte();
        Game.allocateLabels(itemCount + 1);
        Game.menuScroll = 0;
        Game.dialogTicks = 0;
        if (itemCount != 0) {
            for (int i = 0; i < itemCount; ++i) {
                Game.addLabel(this.readString(), 3009, this.readInt(), i);
            }
        }
        Game.addLabel(Game.getLocalizedString(0, 3), 3009, 0, itemCount);
    }

    private byte readByte() {
        return this.payload[this.readOffset++];
    }

    private short readShort() {
        return this.readShortValue();
    }

    // Reads a byte as an unsigned value (0..255).
    private int readUnsignedByte() {
        int v = this.readByte();
        if (v < 0) {
            v--;
            v = 0 - (v ^ 0xff);
        }
        return v;
    }

    // Reads a little-endian short as an unsigned value (0..65535).
    private int readUnsignedShort() {
        int v = this.readShortValue();
        if (v < 0) {
            v--;
            v = 0 - (v ^ 0xffff);
        }
        return v;
    }

    private short readShortValue() {
        short value = (short) ((this.payload[this.readOffset] & 0xff) | (this.payload[this.readOffset + 1] & 0xff) << 8);
        this.readOffset += 2;
        return value;
    }

    private int readInt() {
        int value = (this.payload[this.readOffset] & 0xff) | (this.payload[this.readOffset + 1] & 0xff) << 8 | (this.payload[this.readOffset + 2] & 0xff) << 16 | (this.payload[this.readOffset + 3] & 0xff) << 24;
        this.readOffset += 4;
        return value;
    }

    private long readLong() {
        return this.readUnsignedInt() & 0xffffffffL | (this.readUnsignedInt() & 0xffffffffL) << 32;
    }

    private long readUnsignedInt() {
        long v = (this.payload[this.readOffset] & 0xffL) | (this.payload[this.readOffset + 1] & 0xffL) << 8
                | (this.payload[this.readOffset + 2] & 0xffL) << 16 | (this.payload[this.readOffset + 3] & 0xffL) << 24;
        this.readOffset += 4;
        return v;
    }

    private void readBytes(byte[] out, int offset, int length) {
        System.arraycopy(this.payload, this.readOffset, out, 0, length);
        this.readOffset += length;
    }

    private void skipByte(int unused) {
        ++this.readOffset;
    }

    private String readString() {
        int length;
        if ((length = this.readInt()) >= 1 && length < 4096 && length <= this.remaining()) {
            byte[] bytes = new byte[length];
            System.arraycopy(this.payload, this.readOffset, bytes, 0, length);
            this.readOffset += length;
            return StringUtil.decode(bytes, "UTF-8");
        } else {
            return "";
        }
    }

    private String readSmallString() {
        int length;
        if ((length = this.readUnsignedByte()) >= 1 && length < 4096 && length <= this.remaining()) {
            byte[] bytes = new byte[length];
            System.arraycopy(this.payload, this.readOffset, bytes, 0, length);
            this.readOffset += length;
            return StringUtil.decode(bytes, "UTF-8");
        } else {
            return "";
        }
    }

    private String readShortString() {
        int length;
        if ((length = this.readUnsignedShort()) >= 1 && length <= this.remaining()) {
            byte[] bytes = new byte[length];
            System.arraycopy(this.payload, this.readOffset, bytes, 0, length);
            this.readOffset += length;
            return StringUtil.decode(bytes, "UTF-8");
        } else {
            return "";
        }
    }

    private int remaining() {
        return this.payload == null ? 0 : this.payload.length - this.readOffset;
    }

    private String readFixedString(int offset, int length) {
        if (length <= 0 || offset < 0 || length > this.remaining()) {
            return "";
        } else {
            byte[] bytes = new byte[length];
            System.arraycopy(this.payload, this.readOffset, bytes, offset, length);
            this.readOffset += length;
            return StringUtil.decode(bytes, "UTF-8");
        }
    }

    // Reads a zero-terminated name from a fixed 33-byte field.
    private String readNameField(int unusedOffset, int unusedLength) {
        int length = 0;
        int start = this.readOffset;

        for (int i = 0; i < 33 && this.readOffset + i < this.payload.length && this.payload[this.readOffset + i] != 0; ++i) {
            ++length;
        }

        String name = this.readFixedString(0, length);
        this.readOffset = start + 33;
        return name;
    }

    final void writeByte(byte value) {
        this.buffer[this.outPos++] = value;
    }

    private void writeShort(short value) {
        this.buffer[this.outPos++] = (byte) value;
        this.buffer[this.outPos++] = (byte) (value >> 8);
    }

    final void writeInt16(int value) {
        this.buffer[this.outPos++] = (byte) value;
        this.buffer[this.outPos++] = (byte) (value >> 8);
    }


    /**
     * Little-endian: 0x01020304 is written as 04 03 02 01. There is no bounds check, so the buffer
     * must already have room for four more bytes.
     */
    private void writeInt(int value) {
        this.buffer[this.outPos++] = (((byte) value));
        this.buffer[this.outPos++] = (((byte) (value >>> 8)));
        this.buffer[this.outPos++] = (((byte) (value >>> 16)));
        this.buffer[this.outPos++] = (((byte) (value >>> 24)));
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
     * bytes: a two-byte length followed by the two-byte command.
     */
    private void beginPacketWithLength(int length, short command) {
        this.outPos = 0;
        this.writeShort(((short)length));
        this.writeShort(command);
    }

    /**
     * Starts a packet with 0 in the length field; flushBuffer writes the real length.
     */
    private void beginPacket(short command) {
        this.beginPacketWithLength(0, command);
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
            StatsReport.totalReceived += (long) this.packetLength;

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
                            if((delay = (int) Game.now() - serverTime) < 0) {
                                delay = 0;
                            }
                            Game.latency = delay;
                            break dispatch;
                        }
                        case -17: {
                            int code = this.readInt();
                            Game.resetAll();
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
                                if(ChatManager.values != null) {
                                    LoginScreen.username = ChatManager.values[0];
                                    LoginScreen.password = ChatManager.values[2];
                                    SaveStore.transferRecord(true, 1);
                                    Game.showTextFor(Game.getLocalizedString(0, 6), 2);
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
                            LoginScreen.setScreen(2);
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
                            this.handleLoginResult2();
                            // The login record is saved only when the save-password option is on.
                            if(LoginScreen.rememberMe) {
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
                                LoginScreen.username = ChatManager.values[0];
                                LoginScreen.password = ChatManager.values[2];
                                SaveStore.transferRecord(true, 1);
                                Game.showTextFor(Game.text(1073), 3);
                            }
                            else {
                                Game.showMessage(Game.text(1074));
                            }

                            Game.clearPending();
                            break dispatch;
                        }
                        case 261: {
                            Game.serverCode = this.readUnsignedShort();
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
                                if(Game.player == null) {
                                    Battle player = new Battle();
                                    player.teamSide = teamSide;
                                    player.active = true;
                                    player.init(playerName, playerId, ((byte)kind), ((byte)classId));
                                    player.setInfo(playerName, playerId, 0);
                                    this.readAttributes(player, true);
                                    player.classId = ((byte)classId);
                                    player.level = ((byte)level);
                                    player.jobId = ((byte)jobId);
                                    player.raceId = raceId;
                                    Game.player = player;
                                    BaseScreen.units.addElement(Game.player);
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
                                Game.player.mp = 0;
                                Game.player.hp = 0;
                                Battle.resetBattle();
                                Game.player.refreshStats();
                                Game.text(995);
                                // Slot flags are cleared only when connectState is -1.
                                if(Game.connectState == -1) {
                                    Game.reconnectFlag = true;
                                    for(int slot = 0; slot < 4; slot++) {
                                        Game.slotFlags[slot] = false;
                                    }
                                    Game.slotFlag = false;
                                }

                                Game.isReady();
                                break dispatch;
                            }

                            new StringBuffer().append("ReConnect fail ").append(state).toString();
                            Game.resetAll();
                            break dispatch;
                        }
                        case 402: {
                            String roomName = this.readSmallString();
                            int roomId = this.readUnsignedShort();
                            int roomLevel = this.readInt();
                            TeamMenu.lastEntry = new RoomInfo();
                            TeamMenu.lastEntry.name = roomName;
                            TeamMenu.lastEntry.id = roomId;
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
                                    Game.resetStateStack(7);
                                    break dispatch;
                                }

                                Game.resetDialog();
                                TeamMenu.setScreenState(4);
                            }
                            else if(this.resultCode == 8) {
                                Game.showMessage(Game.text(309));
                                Game.board = null;
                            }
                            else if(this.resultCode == 10) {
                                Game.showMessage(Game.text(1049));
                                Game.board = null;
                            }
                            else if(this.resultCode == 19) {
                                Game.showMessage(Game.text(1050));
                                Game.board = null;
                            }
                            else {
                                Game.showTextFor(Game.text(303), 6);
                                Game.board = null;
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
                            this.readTypeValues();
                            break dispatch;
                        }
                        case 521: {
                            this.readZoneChange();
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
                            this.readRoute();
                            break dispatch;
                        }
                        case 529: {
                            Game.resetAll();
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
                                    Game.tileIds = new byte[size = this.readUnsignedShort()];
                                    this.readBytes(Game.tileIds, 0, size);
                                    break;
                                }
                                case 2: {
                                    int size;
                                    byte[] header = new byte[size = this.readUnsignedShort()];
                                    this.readBytes(header, 0, size);
                                    Game.mapCols = StringUtil.readShort(header, 0);
                                    Game.mapRows = StringUtil.readShort(header, 2);
                                    // Tiles are 24 pixels square, so 30 columns give a map 720
                                    // pixels wide.
                                    Game.mapWidth = Game.mapCols * 24;
                                    Game.mapHeight = Game.mapRows * 24;
                                    // The checksum is the last four bytes of the header, wherever
                                    // the header ends. A header shorter than four bytes would
                                    // index before 0.
                                    Game.mapChecksum = Game.readIntAt(header, header.length - 4, 4);
                                    break;
                                }
                                case 3: {
                                    int size;
                                    Game.tileAttrs = new byte[size = this.readUnsignedShort()];
                                    this.readBytes(Game.tileAttrs, 0, size);
                                    break;
                                }
                                case 4: {
                                    int size;
                                    Game.tileIndexes = new byte[size = this.readUnsignedShort()];
                                    this.readBytes(Game.tileIndexes, 0, size);
                                    // Section 4 is the last section here, and receiving it
                                    // switches the map view to mode 4.
                                    Game.rootMenu.stage = 4;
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
                                    Creature npc = (Creature) actor;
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

                                if(actor == Game.player) {
                                    Game.player.stopMoving();
                                    Battle.centerCamera();
                                }
                            }

                            break dispatch;
                        }
                        case 607: {
                            this.readNpcDialog();
                            break dispatch;
                        }
                        case 608: {
                            this.readQuestInfo();
                            break dispatch;
                        }
                        case 611: {
                            this.readNpcStates();
                            break dispatch;
                        }
                        case 613: {
                            Game.listDirty = true;
                            Game.needsRedraw = true;
                            Character.removeCharacter(this.readShort());
                            int size = Character.list.size();
                            // Keeps the cursor inside the shrunken list. An empty list leaves it
                            // at -1.
                            if(GameMenu.cursor >= size) {
                                GameMenu.cursor = size - 1;
                            }

                            break dispatch;
                        }
                        case 615:
                        case 616: {
                            this.readQuest();
                            break dispatch;
                        }
                        case 618: {
                            this.handleWindowUpdate();
                            break dispatch;
                        }
                        case 619: {
                            byte mode;
                            if((mode = this.readByte()) == 0) {
                                Game.player.gold = this.readInt();
                                Battle.tradeCode = this.readInt();
                            }
                            else {
                                Game.player.gold = this.readInt();
                                Battle.experienceMax = this.readInt();
                                Battle.tradeCode = this.readInt();
                                byte newLevel;
                                // The level-up hook runs before the new level is stored, so it can
                                // still compare against the old level. An equal or lower level
                                // triggers nothing.
                                if((newLevel = this.readByte()) > Game.player.level) {
                                    Game.player.onLevelUp();
                                }

                                Game.player.level = newLevel;
                            }

                            Game.needsRedraw = true;
                            break dispatch;
                        }
                        case 621: {
                            Battle.setStatus(this.readInt(), this.readByte() == 1);
                            ItemGrid.refreshView();
                            break dispatch;
                        }
                        case 622: {
                            Game.player.level = this.readByte();
                            Battle.tradeCode = this.readInt();
                            // Result 1 with the panel open switches screen, sends a cancel, and
                            // returns without clearPending. Every other result drops
                            // Game.board, so no further packets are sent through it until
                            // it is replaced.
                            Game.player.setHp(this.readInt());
                            Game.player.setMp(this.readUnsignedShort());
                            Game.autoFlag = this.readUnsignedByte() != 0;
                            Battle.shieldA = this.readInt();
                            Battle.shieldB = this.readInt();
                            Battle.shieldC = this.readInt();
                            Battle.shieldD = this.readInt();
                            Game.player.exp = this.readInt();
                            this.readUnsignedByte();
                            Battle.baseA = this.readUnsignedByte();
                            this.readUnsignedByte();
                            Game.player.hidden = this.readUnsignedByte() == 0;
                            Game.energyRate = ((byte)this.readUnsignedByte());
                            Battle.baseB = this.readShort();
                            Battle.baseC = this.readShort();
                            Battle.baseD = this.readShort();
                            Battle.baseE = this.readShort();
                            Battle.baseF = this.readShort();
                            Battle.baseG = this.readShort();
                            Battle.experienceMax = this.readInt();
                            Game.player.extraId = this.readInt();
                            this.readInt();
                            Game.player.titleA = this.readSmallString();
                            Game.player.titleB = this.readSmallString();
                            Character.list.removeAllElements();
                            Game.listDirty = true;
                            Game.needsRedraw = true;
                            break dispatch;
                        }
                        case 623: {
                            Game.player.setStat(0, this.readUnsignedShort());
                            Game.player.setStat(1, this.readUnsignedShort());
                            Game.player.setStat(2, this.readUnsignedShort());
                            Game.player.setStat(3, this.readUnsignedShort());
                            Game.player.setStat(4, this.readInt());
                            Game.player.setStat(5, this.readUnsignedShort());
                            Game.player.setStat(6, this.readUnsignedShort());
                            Game.player.setStat(7, this.readUnsignedShort());
                            Game.player.setStat(8, this.readUnsignedShort());
                            Game.player.setStat(9, this.readUnsignedShort());
                            Game.player.setStat(10, this.readUnsignedShort());
                            Game.player.setStat(11, this.readUnsignedShort());
                            Game.player.setStat(12, this.readUnsignedShort());
                            Game.player.setStat(13, this.readUnsignedShort());
                            Game.player.setStat(14, this.readUnsignedShort());
                            break dispatch;
                        }
                        case 624: {
                            Battle player = Game.player;
                            int property = this.readUnsignedByte();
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
                                    if(value > 0 && Game.player.mode == 6) {
                                        Game.player.setAction(0);
                                    }

                                    Game.player.setHp(value);
                                    break;
                                }
                                case 6: {
                                    Game.player.setMp(value);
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
                                    player.mp = value;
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
                                    if(Game.player != null) {
                                        Game.player.bonus = value;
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

                            Game.drawState = 3;
                            new StringBuffer().append("CMD_SC_BASEPROPERTY_UPDATE ").append(property).append("=").append(value).toString();
                            break dispatch;
                        }
                        case 627: {
                            this.readPropertiesUpdate();
                            break dispatch;
                        }
                        case 628: {
                            int property = this.readUnsignedByte();
                            int screenId = this.readInt();
                            int value = this.readInt();
                            BaseScreen screen;
                            if((screen = BaseScreen.findById(screenId)) != null) {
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
                            this.readUnsignedByte();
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
                                character.updateEntry(((byte)0), this.readUnsignedShort(), this.readUnsignedByte(), true);
                                Character.addCharacter(character);
                                Game.listDirty = true;
                                Game.needsRedraw = true;
                                break dispatch;
                            }

                            if(updateType == 1) {
                                character.rank = this.readUnsignedShort();
                                character.refresh();
                            }

                            break dispatch;
                        }
                        case 633: {
                            this.readLoginResults();
                            break dispatch;
                        }
                        case 634: {
                            this.handleLogin();
                            break dispatch;
                        }
                        case 640: {
                            int event = this.readInt();
                            if(Game.player != null) {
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
                            NoticeList.addEntry(this.readInt(), entryType, this.readSmallString(), this.readShortString(), this.readLong());
                            NoticeList.loadList(NoticeList.shownBucket, false);
                            // Type 11 is matched against the menu as type 7, so those entries move
                            // the selection in the same list.
                            if(entryType == 11) {
                                entryType = 7;
                            }

                            // A new entry in the visible menu moves the selection down by one so
                            // that it stays on the same item. The result is clamped to the list,
                            // and a null list resets it to 0.
                            if(entryType == NoticeList.shownBucket) {
                                ++NoticeList.selectedIndex;
                                if(NoticeList.currentEntries == null) {
                                    NoticeList.selectedIndex = 0;
                                }
                                else if(NoticeList.selectedIndex >= NoticeList.currentEntries.length) {
                                    NoticeList.selectedIndex = ((byte)(NoticeList.currentEntries.length - 1));
                                }
                            }

                            NoticeList.fitSelectionOnScreen();
                            break dispatch;
                        }
                        case 774: {
                            this.readMessageBatch();
                            break dispatch;
                        }
                        case 801: {
                            this.readInvite();
                            break dispatch;
                        }
                        case 803: {
                            this.readInt();
                            this.readInt();
                            this.readInt();
                            break dispatch;
                        }
                        case 804: {
                            this.readMemberList();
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
                            if((reason = this.readUnsignedByte()) == 5 || reason == 6 || reason == 13) {
                                Battle.clearBattle();
                                if(Game.player != null) {
                                    Battle.activeTarget = -1;
                                }
                            }

                            switch(reason) {
                                case 1:
                                    Game.addHistoryEntry(Game.text(1016), true);
                                    break;
                                case 2:
                                    Game.addHistoryEntry(Game.text(882), true);
                                    break;
                                case 3:
                                    Game.addHistoryEntry(Game.text(1017), true);
                                    break;
                                case 4:
                                    Game.addHistoryEntry(Game.text(1018), true);
                                    break;
                                case 5:
                                    Game.addHistoryEntry(Game.text(1019), true);
                                    break;
                                case 6:
                                    Game.addHistoryEntry(Game.text(1020), true);
                                    break;
                                case 7:
                                    Game.showTimedText(Game.text(1021), 0, 1500);
                                    Game.closeTeamPanel();
                                    Game.refreshTeam();
                                    break;
                                case 8:
                                    Game.showMessage(new StringBuffer().append(Game.text(879)).append(Game.localizeString(264)).toString());
                                    break;
                                case 9:
                                    Game.showMessage(Game.text(1022));
                                    break;
                                case 10:
                                    Game.showMessage(Game.text(881));
                                    break;
                                case 11:
                                    Game.showMessage(Game.text(1023));
                                    break;
                                case 12:
                                    Game.showMessage(Game.text(1024));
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
                            int kind = (packed = this.readUnsignedByte()) & 0x7f;
                            int side = packed >> 7;
                            int classId = this.readUnsignedByte();
                            int level = this.readUnsignedByte();
                            int headStyle = this.readUnsignedByte();
                            int bodyStyle = this.readUnsignedByte();
                            String memberName = this.readSmallString();
                            Game.addHistoryEntry(new StringBuffer().append(memberName.trim()).append(Game.getLocalizedString(0, 151)).toString(), true);
                            Battle.activeTarget = leaderId;
                            Battle member;
                            // An existing member with the same id is reused, so a repeated join
                            // updates that member instead of adding a duplicate.
                            if((member = BaseScreen.findInList(Game.teamMembers, memberId)) == null) {
                                member = new Battle();
                                Game.teamMembers.addElement(member);
                            }

                            member.teamSide = (byte) side;
                            member.init(memberName, memberId, (byte) kind, (byte) classId);
                            // New members start with 100 in stat slots 4 and 5.
                            member.stats[4] = 100;
                            member.stats[5] = 100;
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
                            this.handleTeamInfo();
                            break dispatch;
                        }
                        case 1073: {
                            this.handleContainerUpdate();
                            break dispatch;
                        }
                        case 1075: {
                            this.handleBagAdd();
                            break dispatch;
                        }
                        case 1079: {
                            this.handleItemMove();
                            break dispatch;
                        }
                        case 1081: {
                            this.handleGoodsAttribUpdate();
                            break dispatch;
                        }
                        case 1082: {
                            this.handleBagRefresh();
                            break dispatch;
                        }
                        case 1083: {
                            this.handleItemUse();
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
                            Game.player.exp = this.readInt();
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
                                    NoticeList.addEntry(0, 7, "", message, 0L);
                                }

                                break dispatch;
                            }

                            Game.addHistoryEntry(message, true);
                            if(this.opcode == 2508) {
                                NoticeList.addEntry(0, 7, "", message, 0L);
                            }

                            break dispatch;
                        }
                        case 2152: {
                            Game.dialogCallbackId = this.readInt();
                            byte chatType = this.readByte();
                            String sender = "";
                            String text = "";
                            // Sender and text are optional. They are read only when bytes remain
                            // before the stated packet length, otherwise both stay empty.
                            if(this.readOffset < this.packetLength) {
                                sender = this.readSmallString();
                                text = this.readSmallString();
                            }

                            ChatManager.openScriptInput(chatType, sender, text);
                            Game.clearPending();
                            break dispatch;
                        }
                        case 2154: {
                            Game.dialogCallbackId = this.readInt();
                            String title = this.readSmallString();
                            int optionCount;
                            // A count of zero, or a byte read as negative, shows no options and
                            // leaves the pending state untouched.
                            if((optionCount = this.readUnsignedByte()) > 0) {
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
                            this.handleNoticeMessage();
                            break dispatch;
                        }
                        case 2203: {
                            this.handleNoticeWithType();
                            break dispatch;
                        }
                        case 2251: {
                            this.handleMapInfo();
                            break dispatch;
                        }
                        case 2252: {
                            this.handleTaskUpdate();
                            break dispatch;
                        }
                        case 2254: {
                            this.handleErrorCode();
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
                            Game.entryScores = new int[count];
                            Game.entryNames = new String[count];
                            for(int index = 0; index < count; index++) {
                                Game.entryScores[index] = this.readInt();
                                Game.entryNames[index] = this.readString();
                            }

                            Game.clearPending();
                            Game.openEntriesMenu();
                            break dispatch;
                        }
                        case 2283: {
                            Game.rankMode = this.readUnsignedByte();
                            Game.headerText = this.readString();
                            byte headerCount;
                            // A negative count byte throws while the array is being allocated.
                            Game.footerLabels = new String[headerCount = this.readByte()];
                            for(int index = 0; index < headerCount; index++) {
                                Game.footerLabels[index] = this.readString();
                            }

                            byte rowCount;
                            Game.entryCount = rowCount = this.readByte();
                            // Type 255 rows are time, level and score. All other types are id,
                            // name, value, plus an extra column only when there are exactly four
                            // headers.
                            if(Game.rankMode == 255) {
                                Game.entryTimes = new long[rowCount];
                                Game.entryLevels = new short[rowCount];
                                Game.entryBonus = new int[rowCount];
                                for(int index = 0; index < rowCount; index++) {
                                    Game.entryTimes[index] = this.readLong();
                                    Game.entryLevels[index] = this.readShort();
                                    Game.entryBonus[index] = this.readInt();
                                }
                            }
                            else {
                                Game.entryTexts = new String[rowCount];
                                Game.entryIds = new int[rowCount];
                                Game.entryRanks = new int[rowCount];
                                Game.entryTypes = new int[rowCount];
                                for(int index = 0; index < rowCount; index++) {
                                    Game.entryIds[index] = this.readInt();
                                    Game.entryTexts[index] = this.readString();
                                    Game.entryRanks[index] = this.readInt();
                                    if(headerCount == 4) {
                                        Game.entryTypes[index] = this.readInt();
                                    }
                                    else {
                                        // -1 marks a missing extra column for tables with other
                                        // than four headers.
                                        Game.entryTypes[index] = -1;
                                    }
                                }
                            }

                            Game.resetScoreList();
                            break dispatch;
                        }
                        case 2284: {
                            this.readPageList();
                            break dispatch;
                        }
                        case 2285: {
                            this.readStringTable3();
                            break dispatch;
                        }
                        case 2286: {
                            this.handleLoadTable();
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
                                (goods = grid.getGoods(slot)).slot = ((byte)index);
                                goods.count = ((short)amount);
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
                            Game.addHistoryEntry(Game.text(1006), true);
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
                                (goods = grid.getGoods(slot)).slot = ((byte)index);
                                goods.count = ((short)amount);
                                sorted.addGoods(goods, index);
                            }

                            grid.clearAll();
                            ItemGrid.dirty = true;
                            for(int index = 0; index < count; index++) {
                                grid.addGoods(sorted.getGoods(index), index);
                            }

                            ItemGrid.refreshView();
                            ItemGrid.dirty = false;
                            Game.addHistoryEntry(Game.text(1005), true);
                            break dispatch;
                        }
                        case 2401: {
                            String message = "";
                            switch(this.readByte()) {
                                case 0: {
                                    message = Game.text(1001);
                                    InventoryScreen.resetState();
                                    ItemLog.resetItemState();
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
                            StringUtil.sort(InventoryScreen.items, 0, InventoryScreen.items.size() - 1, 4);
                            if(this.opcode == 2404) {
                                Game.pushState(64);
                            }
                            else if(this.opcode == 2414) {
                                Game.pushState(79);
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
                            InventoryScreen.mailGold = this.readInt();
                            InventoryScreen.cost = this.readInt();
                            InventoryScreen.durationSeconds = this.readLong();
                            if((InventoryScreen.stackCount = this.readByte()) > 0) {
                                // The item record is parsed from the current offset by a separate
                                // reader. This handler's offset is not advanced past it, which is
                                // safe only because nothing is read afterwards.
                                InventoryScreen.selectedItem = Actor2.read(new DataReader(this.payload, this.readOffset));
                            }

                            // Receiving the details immediately replies with opcode 2412, carrying
                            // the amount just read.
                            PacketHandler handler = Game.board;
                            int amount = InventoryScreen.amount;
                            handler.beginPacket((short) 2412);
                            handler.writeInt(amount);
                            handler.flushBuffer();
                            Game.pushState(65);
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
                                    InventoryScreen.mailGold = 0;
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
                            if(Game.isTopState(65)) {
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
                            ItemGrid.selectedGoods = goods = Actor2.read(new DataReader(this.payload, this.readOffset));
                            if(goods.detail == null) {
                                ItemGrid.sourceId = goods.itemId;
                                goods.detail = "";
                                Game.board.sendShortRequest(goods.itemId);
                            }

                            ItemGrid.openDialog(false, null, null);
                            Game.clearPending();
                            Holder.screenMode = 3;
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

                            Game.pushState(56);
                            ItemMenu.requestDetails();
                            Game.clearPending();
                            break dispatch;
                        }
                        case 2505: {
                            // Screen 56 on top routes the label to the item menu, otherwise screen
                            // 59 on top to a skill. With neither, nothing more is read.
                            if(Game.isTopState(56)) {
                                MenuItem item;
                                if((item = ItemMenu.findItem(this.readInt())) != null) {
                                    item.label = this.readShortString();
                                }

                                break dispatch;
                            }

                            Skill skill;
                            if(Game.isTopState(59) && (skill = Skill.findById(this.readInt())) != null) {
                                skill.label = this.readShortString();
                            }

                            break dispatch;
                        }
                        case 2506: {
                            if(Game.isTopState(56)) {
                                MenuItem item;
                                if((item = ItemMenu.findItem(this.readInt())) != null) {
                                    // The number of cells read follows the local column count. It
                                    // must match what the server sends, or the subtitle byte is
                                    // misread.
                                    for(int column = 0; column < ItemMenu.columnCount; column++) {
                                        item.columns[column] = this.readSmallString();
                                    }
                                } else {
                                    for(int column = 0; column < ItemMenu.columnCount; column++) {
                                        this.readSmallString();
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
                            Game.player.titleA = this.readSmallString();
                            Game.player.titleB = this.readSmallString();
                            Game.clearPending();
                            break dispatch;
                        }
                        case 2903: {
                            Actor2 goods;
                            ItemGrid.selectedGoods = goods = Actor2.read(new DataReader(this.payload, this.readOffset));
                            ItemGrid.openDialog(false, null, null);
                            // The dialog opens before the detail request, unlike 2501, so it first
                            // shows whatever detail the goods already had.
                            if(goods.detail == null) {
                                goods.detail = "";
                                Game.board.sendShortRequest(goods.itemId);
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
                            this.handleServerConfig();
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
                    if((delay = (now = (int) Game.now()) - serverTime) < 0) {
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

    /**
     * Runs the handler for the current opcode. It returns false only for opcodes with no case.
     * Listed-but-ignored opcodes return true without reading their body.
     */
    private boolean dispatchPacket() {
		boolean handled = true;

		switch (opcode) {
			case 5:
				resultCode = readByte();
				break;
			case 265: {
				byte result = readByte();
				String message = readString();
				Game.serverText = readString();
				// Results 10 and 19 open the dialog with no follow-up action. Result 21 opens it
				// with action 39. Other results only alert in verbose mode.
				if (result != 10 && result != 19) {
					if (result == 21) {
						Game.openMenuIndexed(28, Game.text(873), message, 39);
					} else if (Game.verbose) {
						Game.showMessage(Game.text(874));
					}
				} else {
					Game.openMenuIndexed(28, Game.text(873), message, 0);
				}
				Game.hideOverlay();
				break;
			}
			case 267:
				break;
			case 620:
				break;
			case 641:
				Game.addHistoryEntry(Game.text(901), true);
				Game.drawState = 3;
				break;
			case 642:
				handleRemoveEntity();
				break;
			case 647:
				// Java evaluates arguments left to right, so the int is read before the byte,
				// matching the wire order. The same rule fixes the field order at 491, 497, 725
				// and the chat calls.
				handleTimerUpdate(readInt(), readByte());
				break;
			case 648:
				readPacketList();
				break;
			case 649: {
				long value = readLong();
				Game.updateByName(readString(), value);
				break;
			}
			case 650:
				handleSetStats();
				break;
			case 651:
				Game.player.prepare(true);
				break;
			case 652:
				readRegistry();
				break;
			case 654:
				readFlagI();
				break;
			case 655:
				readFlagH();
				break;
			case 656:
				readMailList();
				break;
			case 700: {
				String name = readString();
				String title = readString();
				if (Game.player != null) {
					Game.player.name = name;
					Game.player.title = title;
				}
				break;
			}
			case 701: {
				int playerId = readInt();
				String name = readString();
				BaseScreen unit;
				if ((unit = BaseScreen.findPlayer(playerId)) != null) {
					unit.name = name;
				}
				break;
			}
			case 771:
				handleTradeRequest();
				break;
			case 777: {
				Game.hideOverlay();
				byte result = readByte();
				String name = readFixedString(0, readInt());
				if (result == 1) {
					Game.addHistoryEntry(new StringBuffer().append(name).append(Game.getLocalizedString(0, 89)).toString(), true);
					break;
				}
				if (result == 2) {
					Game.addHistoryEntry(new StringBuffer().append(Game.text(991)).append(name).toString(), true);
					break;
				}
				if (result == 5) {
					Game.addHistoryEntry(new StringBuffer().append(name).append(Game.text(992)).toString(), true);
					break;
				}
				if (result == 6) {
					Game.addHistoryEntry(Game.text(993), true);
				}
				break;
			}
			case 778:
				handleLoginResult();
				break;
			case 835:
				Game.noticeText = readFixedString(0, readInt());
				Game.drawState = 1;
				break;
			case 838:
				switch (readByte()) {
					case 1:
						Game.addHistoryEntry(Game.text(982), true);
						break;
					case 2:
						Game.addHistoryEntry(Game.text(882), true);
						break;
					case 3:
						Game.addHistoryEntry(Game.text(983), true);
						break;
					case 4:
						Game.addHistoryEntry(Game.text(984), true);
						break;
					case 5:
						Game.addHistoryEntry(Game.text(985), true);
						break;
					case 6:
						Game.addHistoryEntry(Game.text(906), true);
						break;
					case 7:
						Game.addHistoryEntry(Game.text(986), true);
						break;
					case 8:
						Game.addHistoryEntry(Game.text(987), true);
						break;
					case 9:
						Game.addHistoryEntry(Game.text(988), true);
						break;
					case 10:
						Game.addHistoryEntry(Game.text(989), true);
						break;
					case 11:
						Game.addHistoryEntry(Game.text(990), true);
						break;
					default:
						break;
				}
				break;
			case 839: {
				int teamId = readInt();
				readInt();
				readInt();
				int firstLength = readInt();
				if (!isAvailable(firstLength)) {
					break;
				}
				readBytes(new byte[firstLength], 0, firstLength);
				int secondLength;
				// A zero length means the second block is absent. The same holds for the fourth
				// block. The first and third blocks are always read.
				if ((secondLength = readInt()) != 0) {
					if (!isAvailable(secondLength)) {
						break;
					}
					readBytes(new byte[secondLength], 0, secondLength);
				}
				int thirdLength = readInt();
				if (!isAvailable(thirdLength)) {
					break;
				}
				readBytes(new byte[thirdLength], 0, thirdLength);
				int fourthLength;
				if ((fourthLength = readInt()) != 0) {
					if (!isAvailable(fourthLength)) {
						break;
					}
					readBytes(new byte[fourthLength], 0, fourthLength);
				}
				Game.player.teamId = teamId;
				break;
			}
			case 842: {
				byte action = readByte();
				int memberId = readInt();
				String name = readString();
				int looks;
				// The low 7 bits hold the career and bit 7 the gender. For example, 0x83 gives
				// career 3 and gender 1.
				int career = (looks = readUnsignedByte()) & 0x7f;
				int gender = looks >> 7;
				byte level = readByte();
				int teamId = readInt();
				byte position = readByte();
				int teamData = readInt();
				byte status = readByte();
				switch (action) {
					case 1: {
						Battle member;
						// Finding an existing member still overwrites that member's fields with
						// the new data after the notice is shown.
						if ((member = BaseScreen.findInList(Game.teamMembers, memberId)) == null) {
							member = new Battle();
							Game.teamMembers.addElement(member);
						} else {
							Game.showTextBriefly(Game.text(980));
						}
						member.id = memberId;
						member.teamPosition = position;
						member.level = level;
						member.status = status;
						member.career = (byte) career;
						member.gender = (byte) gender;
						// The player's own team position is kept in step when the added member is
						// the local player.
						if (member.id == Game.player.id) {
							Game.player.teamPosition = position;
						}
						member.name = name;
						member.teamData = teamData;
						member.setFlag(4);
						Battle.addTeamMember(memberId, teamId, position);
						Game.addHistoryEntry(new StringBuffer().append(member.name).append(Game.text(981)).toString(), true);
						break;
					}
					case 2:
						Battle.removeTeamMember(memberId);
						Game.drawState = 3;
						break;
					case 3:
						Battle.setTeamPosition(memberId, position);
						break;
					default:
						break;
				}
				break;
			}
			case 845:
				handleScriptDialog();
				break;
			// ignored opcodes
			case 847:
			case 885:
			case 907:
			case 953:
			case 958:
			case 964:
			case 1000:
			case 1012:
			case 1016:
			case 1103:
			case 1112:
			case 1114:
			case 1244:
			case 1260:
			case 1283:
			case 1437:
			case 1441:
			case 2607:
			case 2608:
			case 2610:
				break;
			case 848:
				Game.addHistoryEntry(Game.text(887), true);
				break;
			case 849: {
				int requesterId = readInt();
				String name = readString();
				if (Game.isDialogOpen()) {
					sendRequestId(requesterId);
					break;
				}
				if (Game.openMenuIndexed(6, Game.localizeString(162), StringUtil.format(Game.text(979), name), 2, 30000L)) {
					pendingRequestId = requesterId;
				}
				break;
			}
			case 853:
				Game.player.teamId = 0;
				Game.player.teamPosition = 0;
				Game.addHistoryEntry(Game.text(906), true);
				Battle.clearTeam();
				Game.drawState = 3;
				break;
			case 854: {
				int memberId = readInt();
				byte status = readByte();
				stringLength = readInt();
				String name = readFixedString(0, stringLength);
				for (int i = 0; i < Game.teamMembers.size(); i++) {
					if (((Battle) Game.teamMembers.elementAt(i)).id == memberId) {
						((Battle) Game.teamMembers.elementAt(i)).status = status;
						((Battle) Game.teamMembers.elementAt(i)).name = name;
					}
				}
				break;
			}
			case 882:
				ItemGrid.clearSelection();
				switch (readByte()) {
					case 1:
						Game.addHistoryEntry(Game.text(972), true);
						break;
					case 2:
						Game.showTextBriefly(Game.text(973));
						break;
					case 3:
						Game.addHistoryEntry(Game.text(898), true);
						break;
					case 4:
						Game.showTextBriefly(Game.text(974));
						break;
					case 5:
						Game.showTextBriefly(Game.text(975));
						break;
					case 6:
						Game.showTextBriefly(Game.text(976));
						break;
					case 7:
						Game.showTextBriefly(Game.text(977));
						break;
					case 8:
						Game.showTextBriefly(Game.text(247));
						break;
					case 9:
						Game.showTextBriefly(Game.text(978));
						Game.hideOverlay();
						break;
					default:
						break;
				}
				break;
			case 884:
				readInt();
				break;
			case 901:
				break;
			case 905:
				break;
			case 908:
				break;
			case 909:
				Game.addHistoryEntry(Game.text(882), true);
				break;
			case 910:
				break;
			case 912:
				Game.hideOverlay();
				ItemGrid.clearSelection();
				ItemGrid.resetPanels(true);
				Game.refresh();
				Game.addHistoryEntry(Game.text(883), true);
				break;
			case 913:
				Game.addHistoryEntry(Game.text(877), true);
				break;
			case 914:
				Game.addHistoryEntry(Game.text(878), true);
				break;
			case 915:
				Game.addHistoryEntry(new StringBuffer().append(Game.text(879)).append(Game.localizeString(264)).toString(), true);
				break;
			case 916:
				Game.addHistoryEntry(Game.text(880), true);
				break;
			case 917:
				Game.addHistoryEntry(Game.text(881), true);
				break;
			case 930:
				ItemGrid.clearSelection();
				resultCode = readByte();
				if (1 == resultCode) {
					Battle.resultValue = readInt();
					break;
				}
				if (0 == resultCode) {
					Game.showTextBriefly(Game.text(885));
					break;
				}
				if (2 == resultCode) {
					Game.addHistoryEntry(StringUtil.format(Game.text(886), TeamMenu.currentEntry.name), true);
				}
				break;
			case 931:
				Game.hideOverlay();
				Game.addHistoryEntry(Game.text(884), true);
				break;
			case 932:
				resultCode = readByte();
				Game.pendingResult = resultCode;
				if (1 == resultCode) {
					Battle.resultValue = readInt();
				}
				break;
			case 950:
				break;
			case 951:
				break;
			case 954: {
				ItemGrid bag = ItemGrid.getGrid(readByte(), false, 0);
				int itemId = readUnsignedShort();
				byte slot = readByte();
				Actor2 item;
				if ((item = bag.getGoods(slot)) == null) {
					StringUtil.log(new StringBuffer().append("UpdateOneItem Null ").append(itemId).toString());
					break;
				}
				if (itemId == item.itemId) {
					DataReader reader = new DataReader(payload, readOffset);
					Actor2.read(reader, item);
					new StringBuffer().append("UpdateOneItem P=").append(slot).append(" D=").append(itemId).toString();
					Game.drawState = 3;
					break;
				}
				StringUtil.log(new StringBuffer().append("UpdateOneItem Id Error").append(itemId).toString());
				break;
			}
			case 955:
				break;
			case 966: {
				int itemId = readUnsignedShort();
				String text = readShortString();
				Game.updateItemText(itemId, text);
				if (ItemGrid.selectedGoods != null && ItemGrid.selectedGoods.itemId == itemId && ItemGrid.sourceId == itemId) {
					ItemGrid.selectedGoods.detail = text;
					ItemGrid.openDialog(false, null, null);
				}
				Game.hideOverlay();
				break;
			}
			case 973:
				Game.addHistoryEntry(Game.text(898), true);
				Game.hideOverlay();
				Game.drawState = 3;
				break;
			case 974:
				Game.hideOverlay();
				Game.addHistoryEntry(Game.text(900), true);
				break;
			case 975:
				Game.addHistoryEntry(Game.text(899), true);
				Game.hideOverlay();
				break;
			case 976:
				break;
			case 977:
				break;
			case 980:
				break;
			case 981:
				break;
			case 982:
				break;
			case 983:
				break;
			case 985:
				showCountMessage(readByte(), readInt());
				break;
			case 986:
				handleStartupFlag(readByte());
				break;
			case 987:
				handleSpawnCheck(readUnsignedShort(), readUnsignedByte());
				break;
			case 988:
				break;
			case 989:
				readSlotItems(true);
				break;
			case 1001:
				break;
			case 1004:
				break;
			case 1009:
				break;
			case 1013:
				readInt();
				readInt();
				readInt();
				break;
			case 1015:
			case 2111:
				handleLoginResult(opcode == 2111);
				break;
			case 1051:
				break;
			case 1053: {
				readInt();
				readInt();
				int firstLength = readInt();
				if (!isAvailable(firstLength)) {
					break;
				}
				readBytes(new byte[firstLength], 0, firstLength);
				int secondLength = readInt();
				if (!isAvailable(secondLength)) {
					break;
				}
				readBytes(new byte[secondLength], 0, secondLength);
				break;
			}
			case 1072:
				Game.showTextBriefly(Game.text(904));
				Game.drawState = 3;
				break;
			case 1092:
				break;
			case 1100:
				break;
			case 1102:
				break;
			case 1104:
				Game.addHistoryEntry(Game.text(946), true);
				Game.hideOverlay();
				break;
			case 1106:
				break;
			case 1107:
				break;
			case 1108:
				resultCode = readByte();
				break;
			case 1109:
				break;
			case 1110:
				resultCode = readByte();
				if (1 == resultCode) {
					Game.addHistoryEntry(Game.text(892), true);
				}
				break;
			case 1113:
				break;
			case 1115:
				break;
			case 1118:
				break;
			case 1124:
				resultCode = readByte();
				if (1 == resultCode) {
					Game.hideOverlay();
					Game.addHistoryEntry(Game.text(896), true);
					break;
				}
				Game.addHistoryEntry(Game.text(897), true);
				break;
			case 1126:
				if (Hud.mode == 6) {
					Hud.setMode(Hud.mode);
				} else {
					Hud.setMode(0);
				}
				Game.addHistoryEntry(Game.text(902), true);
				Game.drawState = 3;
				break;
			case 1127:
				Game.hideOverlay();
				Game.showTextBriefly(Game.text(903));
				break;
			case 1128:
				break;
			case 1129:
				break;
			case 1202:
				break;
			case 1220: {
				DataReader reader = new DataReader(payload, readOffset);
				Skill.loadAll(reader);
				readOffset = reader.position;
				break;
			}
			case 1221:
				Skill.readFrom(new DataReader(payload, readOffset), null, false);
				break;
			case 1224:
				handleSetMatrix();
				break;
			case 1225: {
				int unitId = readInt();
				long value = readLong();
				BaseScreen unit;
				if ((unit = BaseScreen.findById(unitId)) != null && !unit.isDead()) {
					unit.updateValue(value);
					if (unit.isCompanion()) {
						unit.refreshStatus();
					}
					if (unit != Game.player) {
						unit.displayTimer = 500;
					}
				}
				break;
			}
			case 1227: {
				int skillId = readUnsignedShort();
				byte error = readByte();
				int cooldown = readInt();
				Battle.setSkillCooldown(skillId, cooldown);
				new StringBuffer().append("SkillError skillId=").append(skillId).append(" err=").append(error)
						.append("   Lcd ").append(cooldown).toString();
				break;
			}
			case 1228:
				if (readByte() == 0) {
					Game.deactivateMode();
					break;
				}
				Game.activateMode();
				break;
			case 1240: {
				BaseScreen unit;
				if ((unit = BaseScreen.findById(readInt())) != null) {
					unit.clearBuffs();
					int count = readUnsignedByte();
					for (int i = 0; i < count; i++) {
						DataReader reader = new DataReader(payload, readOffset);
						Reminder buff;
						(buff = new Reminder()).readFrom(reader);
						unit.addBuff(buff);
						readOffset += reader.bytesRead();
					}
				}
				break;
			}
			case 1241: {
				BaseScreen unit;
				if ((unit = BaseScreen.findById(readInt())) != null) {
					DataReader reader = new DataReader(payload, readOffset);
					Reminder buff;
					(buff = new Reminder()).readFrom(reader);
					unit.addBuff(buff);
				}
				break;
			}
			case 1242: {
				int unitId = readInt();
				BaseScreen unit = BaseScreen.findById(unitId);
				int count = readUnsignedByte();
				if (unit != null) {
					for (int i = 0; i < count; i++) {
						int effectId = readByte() & 0xff;
						new StringBuffer().append("add effect: ").append(effectId).append(" to unit: ").append(unitId)
								.toString();
						boolean added = unit.addEffect(effectId);
						if (readByte() == 1) {
							short[] values;
							(values = new short[2])[0] = readShortValue();
							values[1] = readShortValue();
							if (added) {
								unit.effectData.put(new Integer(effectId), values);
							}
						}
					}
				}
				break;
			}
			case 1243: {
				int unitId = readInt();
				short buffId = readShortValue();
				BaseScreen unit;
				if ((unit = BaseScreen.findById(unitId)) != null) {
					unit.removeBuff(unit.findBuff(buffId));
				}
				break;
			}
			case 1245: {
				int buffId = readUnsignedShort();
				long amount = readInt();
				Reminder buff;
				if (Game.player != null && (buff = Game.player.findBuff(buffId)) != null) {
					buff.expireTime += amount;
				}
				break;
			}
			case 1246:
				EffectLayer.create(readByte() == 1, readShortValue(), readShortValue(), readShortValue(), readShortValue(), readShortValue(), readByte());
				break;
			case 1261: {
				byte order = readByte();
				int challengerId = readInt();
				int accepterId = readInt();
				Battle challenger = BaseScreen.findPlayer(challengerId);
				Battle accepter = BaseScreen.findPlayer(accepterId);
				new StringBuffer().append("receive order of pk:").append(order).append("challenger id").append(challengerId)
						.append("accepter id").append(accepterId).toString();
				switch (order) {
					case 6:
						// An invite is answered only when the local player is the accepter, both
						// players are alive and on the same map.
						if (accepter != null && accepter == Game.player && challenger != null && challenger.mapId == accepter.mapId
								&& !challenger.isDead() && !accepter.isDead()) {
							// Auto reply refuses the duel by sending opcode 1260 with order 4. A
							// nonzero duel option answers at once. Otherwise a confirm dialog
							// opens with a 30-second timeout.
							if (Game.isDialogOpen()) {
								beginPacketWithLength(13, (short) 1260);
								writePkOrder((byte) 4, challenger, accepter);
								flushBuffer();
							} else if (OptionsMenu.valueIndexes[6] != 0) {
								sendPkRefuse(challenger, accepter);
							} else {
								Battle.setDuelPair(challenger, accepter);
								Game.openMenuIndexed(3, Game.localizeString(162),
										new StringBuffer().append("^b").append(challenger.name).append("^b").append(Game.localizeString(263))
										.toString(), 2, 30000L);
							}
						}
						break;
					case 7:
						if (challenger != null && challenger == Game.player && accepter != null) {
							Game.addHistoryEntry(new StringBuffer().append(accepter.name).append(Game.localizeString(264)).toString(), true);
						}
						break;
					case 8:
						if (challenger != null && challenger == Game.player && accepter != null) {
							Game.addHistoryEntry(new StringBuffer().append(accepter.name).append(Game.localizeString(265)).toString(), true);
						}
						break;
					case 9: {
						int firstValue = readUnsignedShort();
						int secondValue = readUnsignedShort();
						int thirdValue = readInt();
						Game.player.startDuel(challenger, accepter, challengerId, accepterId, firstValue, secondValue, thirdValue);
						Game.refreshView();
						break;
					}
					case 10: {
						// The ready flag is read even outside a duel so the packet is fully
						// consumed.
						boolean ready = readByte() != 0;
						if (Battle.isInDuel()) {
							Game.player.setDuelReady(ready);
						}
						break;
					}
					case 11:
						if (challenger != null && challenger == Game.player && accepter != null) {
							Game.addHistoryEntry(new StringBuffer().append(accepter.name).append(Game.text(1116)).toString(), true);
						}
						if (challenger != null && accepter == Game.player && accepter != null) {
							Game.addHistoryEntry(new StringBuffer().append(challenger.name).append(Game.text(1116)).toString(), true);
						}
						break;
					default:
						break;
				}
				break;
			}
			case 1262:
				Game.showTextBriefly(Game.text(905));
				Game.drawState = 3;
				break;
			case 1263:
				Game.showTextBriefly(Game.text(910));
				break;
			case 1264: {
				Battle target = BaseScreen.findPlayer(readInt());
				byte stat = readByte();
				short value = readShortValue();
				if (target != null) {
					target.updateStat(stat, value);
				}
				break;
			}
			case 1268: {
				Battle target = BaseScreen.findPlayer(readInt());
				// readOffset and packetLength share the same scale, so the comparison tells
				// whether optional bytes follow.
				if (readOffset < packetLength) {
					int kind = readUnsignedByte();
					short value = readShortValue();
					int amount = readInt();
					if (target != null) {
						target.showAttack(kind, value, amount);
					}
					break;
				}
				if (target != null) {
					target.setAttacking(false);
				}
				break;
			}
			case 1269:
				Game.hideOverlay();
				if (readByte() == 1) {
					Game.addHistoryEntry(Game.text(876), true);
				}
				break;
			case 1281:
				break;
			case 1288:
				Game.firstListReady = true;
				Game.listRefresh = 2;
				break;
			case 1289:
				Game.secondListReady = true;
				Game.listRefresh = 2;
				// The four length-prefixed blocks are read and discarded only to advance past
				// them. The team id is applied only if every block fits in the packet, so a
				// truncated packet leaves the team unchanged.
				break;
			case 1290:
				Game.thirdListReady = true;
				// Every field is read before the action switch, so the read position is the same
				// whichever action follows.
				Game.listRefresh = 2;
				break;
			case 1291:
				Game.fourthListReady = true;
				Game.listRefresh = 2;
				break;
			case 1292: {
				// With auto reply on, the invite is declined at once. Otherwise the requester id
				// is kept in pendingRequestId only if the confirm dialog actually opened.
				int flags;
				byte entryId = (byte) ((flags = readUnsignedByte()) & 0x7f);
				int firstValue = readInt();
				int secondValue = readInt();
				int thirdValue = readInt();
				new StringBuffer().append(Game.text(888)).append(flags).toString();
				Creature object;
				Creature trigger;
				for (int i = 0; i < BaseScreen.creatures.size() && ((object = (Creature) BaseScreen.creatures.elementAt(i)) == null || object.kind != 4
						|| (trigger = object).triggerId != entryId || trigger.state != 2); i++) {}
				Game.addInfoEntry(entryId, secondValue, thirdValue, firstValue, null, null, (byte) 2, false);
				break;
			}
			case 1293: {
				int flags;
				byte entryId = (byte) ((flags = readUnsignedByte()) & 0x7f);
				boolean active = flags >> 7 == 0;
				byte withEffect = readByte();
				new StringBuffer().append(Game.text(889)).append(flags).toString();
				for (int i = 0; i < BaseScreen.creatures.size(); i++) {
					Creature object;
					Creature trigger;
					if ((object = (Creature) BaseScreen.creatures.elementAt(i)) != null && object.kind == 4
							&& (trigger = object).triggerId == entryId) {
						trigger.active = active;
						// Only activation shows a message and notifies the game. Deactivation just
						// clears the flag.
						if (trigger.active) {
							if (withEffect == 1) {
								new Effects();
								Effects.spawn(0, trigger.effectId, trigger.originX, trigger.originY);
								Game.showSceneMessage(Game.text(890), Game.sceneCanvas, Game.player.mapId, (short) trigger.originX, (short) trigger.originY, 0);
							} else {
								Game.showSceneMessage(Game.text(891), Game.sceneCanvas, Game.player.mapId, (short) trigger.originX, (short) trigger.originY, 0);
							}
							Game.onTriggerActivated(trigger);
						}
					}
				}
				break;
			}
			case 1294:
				break;
			case 1296:
				Game.secondListFinished = true;
				Game.secondListReady = false;
				break;
			case 1297:
				Game.secondListCancelled = true;
				Game.secondListReady = false;
				break;
			case 1298:
				Game.countdownStart = Game.now();
				Game.addHistoryEntry(Game.text(908), true);
				Game.countdownActive = true;
				break;
			case 1299:
				readInt();
				readInt();
				Game.addHistoryEntry(Game.text(909), true);
				break;
			case 1401:
				Game.featureEnabled = readUnsignedByte() != 0;
				break;
			case 1402:
				Game.hideOverlay();
				Game.showMessage(Game.text(907));
				break;
			case 1421:
				break;
			case 1423:
				break;
			case 1425:
				break;
			case 1431:
				Game.refresh();
				break;
			case 1433:
				Game.refresh();
				break;
			case 1435:
				break;
			case 1439:
				break;
			case 1443:
				break;
			case 1444:
				break;
			case 1445:
				break;
			case 1446:
				break;
			case 1447:
				break;
			// The item is re-read in place only when the slot still holds the same id. A missing
			// slot or a mismatched id is logged and the data is left unread.
			case 1448:
				break;
			case 1449:
				Game.showMessage(Game.text(913));
				break;
			case 1450:
				if (Game.player.sect != null) {
					RankEntry.pendingCount = readInt();
					Battle.menuState = 16;
				}
				break;
			case 1453:
				break;
			case 1500:
				Game.hideOverlay();
				resultCode = readByte();
				if (1 == resultCode) {
					readInt();
					readShortString();
					ChatManager.openForm((byte) 15);
					break;
				}
				Game.showTimedText(Game.text(911), 0, 3000);
				break;
			case 1503: {
				int count = readUnsignedByte();
				int type = readUnsignedByte();
				for (int i = 0; i < count; i++) {
					int skillId = readInt();
					int remain = readInt();
					if (type == 1) {
						Battle.setSkillCooldown(skillId, remain);
						new StringBuffer().append("SkillId=").append(skillId).append(" Remain=").append(remain).toString();
					} else {
						Game.cooldowns.update(skillId, remain);
					}
				}
				Game.drawState = 3;
				break;
			}
			case 1504: {
				int skillId = readUnsignedShort();
				int remain = readInt();
				Game.cooldowns.update(skillId, remain);
				Game.showTextBriefly(Game.text(912));
				break;
			}
			case 1505:
				Battle.setSkillCooldown(readUnsignedShort(), readInt());
				break;
			case 1506:
				break;
			case 1952: {
				byte listType = readByte();
				byte pageCount = readByte();
				byte page = readByte();
				byte optionCount;
				// The option arrays are replaced only when the count is positive. A count of zero
				// or less leaves the previous ids and labels in place.
				if ((optionCount = readByte()) > 0) {
					Holder.ids = new int[optionCount];
					Holder.names = new String[optionCount];
					for (int i = 0; i < optionCount; i++) {
						Holder.ids[i] = readInt();
						Holder.names[i] = new StringBuffer().append(i + 1).append(".").append(readString()).toString();
					}
				}
				byte playerCount = readByte();
				Holder.cursor = 0;
				Game.listPageCount = pageCount;
				// When moving back to an earlier page, the cursor starts on the last row instead
				// of the first.
				if (Holder.page > page) {
					Holder.cursor = playerCount - 1;
				}
				Holder.page = page;
				Holder.players = new Vector();
				for (int i = 0; i < playerCount; i++) {
					int playerId = readInt();
					String name = readString();
					byte relation = readByte();
					byte level = readByte();
					int looks;
					int career = (looks = readUnsignedByte()) & 0x7f;
					int gender = looks >> 7;
					Battle player;
					(player = new Battle()).id = playerId;
					player.init(name, playerId, (byte) career, (byte) 0);
					player.gender = (byte) gender;
					player.level = level;
					player.relation = relation;
					player.status = 1;
					// Relation 3 or higher gives status 0. Anything lower gives status 1.
					if (relation >= 3) {
						player.status = 0;
					} else {
						player.status = 1;
					}
					Holder.players.addElement(player);
				}
				// List types not named here fill the player list but open no screen.
				if (listType == 0) {
					Game.pushState(81);
					Holder.setMode((byte) 4);
				} else if (listType == 4) {
					Game.pushState(81);
					Holder.setMode((byte) 6);
				} else if (listType == 100) {
					Game.pushState(81);
					Holder.setMode((byte) 7);
				} else if (listType == 1) {
					Game.pushState(81);
					Holder.setMode((byte) 5);
				} else if (listType == 3) {
					Game.resetStateStack(81);
					Holder.setMode((byte) 3);
				} else if (listType == 2) {
					Game.resetStateStack(81);
					Holder.setMode((byte) 1);
				} else if (listType == 5) {
					Game.pushState(81);
					Holder.setMode((byte) 12);
				}
				Game.drawState = 3;
				Game.hideOverlay();
				break;
			}
			case 2100:
				handleObjectRequest();
				break;
			case 2101:
				handleLeaveView();
				break;
			case 2102:
				handlePlayerData();
				break;
			case 2103:
				handlePlayerUpdate();
				break;
			case 2104:
				handleMonsterData();
				break;
			case 2105:
				handleMonsterUpdate();
				break;
			case 2107:
				handleNpcExtra();
				break;
			case 2108:
				handleAttack();
				break;
			case 2109:
				handleDeath();
				break;
			case 2110:
				handleReborn();
				break;
			case 2112:
				handleEnterMap();
				break;
			case 2113:
				handleHpMpUpdate(true);
				break;
			case 2114:
				handleHpMpUpdate(false);
				break;
			case 2601:
				handleLoadList();
				break;
			case 2603:
				handleSetTitle();
				break;
			case 2605:
				handleUpdateBinding();
				break;
			// Mode 6 is kept by resetting to itself. Any other mode goes back to 0.
			case 2609:
				handleRemoveEntry();
				break;
			case 2611:
				handleUpdateEntry();
				break;
			case 2700: {
				byte length;
				// The option values are copied only when the server sends exactly as many as the
				// menu holds. Any mismatch skips them all.
				if ((length = readByte()) != OptionsMenu.valueIndexes.length) {
					new StringBuffer().append("CHAR Set Len ERROR").append(length).toString();
					break;
				}
				for (int i = 0; i < length; i++) {
					OptionsMenu.valueIndexes[i] = readByte();
				}
				break;
			}
			case 2705:
				Skill.loadAll(new DataReader(payload, readOffset));
				break;
			case 2707:
				readSkillFlags();
				break;
			case 2709: {
				Skill skill;
				if ((skill = Skill.findById(readUnsignedShort())) != null) {
					skill.setFlagged(false);
				}
				break;
			}
			case 2710:
				Skill.limit = readInt();
				break;
			case 2711:
				// Exactly four counters are read, for indexes 0 through 3.
				for (int i = 0; i <= 3; i++) {
					Game.counters[i] = readInt();
				}
				break;
			case 2712:
				OptionsMenu.open(BaseScreen.findPlayer(readInt()));
				break;
			case 3007:
				break;
			case 3050:
				readSoundPlay();
				break;
			case 3100:
				Game.hideOverlay();
				Game.showMessage(readString());
				break;
			case 3101:
				new SmsSender(readString(), readString(), false).start();
				break;
			case 3110:
				break;
			case 3111:
				new SmsSender(readString(), readString(), false).start();
				break;
			case 3200:
				break;
			case 3201:
				break;
			case 3301:
				break;
			case 4101:
				break;
			case 4300:
				Game.noticeQueue.addElement(readString());
				break;
			// Result 1 makes this handler write its reply straight into the send buffer. Any other
			// result switches the connection to encrypted mode instead.
			case 10000: {
				if (readByte() == 1) {
					TeamMenu.useAltHost = true;
					// The body starts after the 4-byte header, so any earlier contents of the
					// buffer are overwritten from here on.
					outPos = 4;
					// The body is a 1-byte tag and a 4-byte id. When busy, the tag is 2 followed
					// by TeamMenu.currentId, big-endian. Otherwise the tag is 1 followed by four
					// zero bytes.
					if (busy) {
						buffer[outPos++] = 2;
						buffer[outPos++] = (byte) (TeamMenu.currentId >>> 24);
						buffer[outPos++] = (byte) (TeamMenu.currentId >>> 16);
						buffer[outPos++] = (byte) (TeamMenu.currentId >>> 8);
						buffer[outPos++] = (byte) TeamMenu.currentId;
					} else {
						buffer[outPos++] = 1;
						buffer[outPos++] = 0;
						buffer[outPos++] = 0;
						buffer[outPos++] = 0;
						buffer[outPos++] = 0;
					}
					// header: total length, then opcode 10001
					buffer[2] = 39;
					// Opcode bytes are big-endian. 39 * 256 + 17 = 10001.
					buffer[3] = 17;
					// The length counts the header too: 4 header bytes plus a 5-byte body gives 9.
					short length = outPos;
					buffer[0] = (byte) (length >> 8);
					buffer[1] = (byte) length;
					sendPacketBytes(buffer, outPos);
					break;
				}
				TeamMenu.useAltHost = false;
				connection.encrypted = true;
				break;
			}
			case 10002:
				connection.encrypted = true;
				break;
			case 10003: {
				byte error = readByte();
				new StringBuffer().append("WapProxyConn Fail:").append(error).toString();
				Game.showMessage(new StringBuffer().append(Game.text(875)).append(error).toString());
				connection.markFailed();
				break;
			}
			default:
				// The flag and the two values are read for every entry, even when addEffect
				// reports the effect was not added. This keeps the later entries aligned. Values
				// are stored only for effects that were added.
				handled = false;
				break;
		}

		return handled;
	}

	/**
	 * Checks that a length prefix fits in the bytes left in the packet. Negative lengths are
	 * rejected. Comparing against packetLength - readOffset, rather than adding length to
	 * readOffset, means a very large prefix cannot overflow past the check.
	 */
	private boolean isAvailable(int length) {
		return length >= 0 && length <= packetLength - readOffset;
	}

	private void handleLoginResult() {
		byte loginStatus;
		if ((loginStatus = this.readByte()) == 0) {
			Game.addHistoryEntry(Game.text(921), true);
			return;
		}
		if (loginStatus == 2)
			Game.showTextBriefly(Game.text(922));
	}

	private void handleTradeRequest() {
		int tradePlayerId = this.readInt();
		byte nLen = this.readByte();
		if (Game.isDialogOpen()) {
			this.sendRequestId(tradePlayerId);
			return;
		}
		String text = this.readFixedString(0, nLen);
		text = StringUtil.format(Game.text(923), text);
		if (Game.openMenuIndexed(5, Game.localizeString(162), text, 2, 30000L))
			PacketHandler.pendingRequestId = tradePlayerId;
	}

	private void handleDuelRequest() {
		int duelSession = this.readInt();
		int duelMapPos = this.readInt();
		String challengerName = this.readSmallString();
		String levelText = this.readSmallString();
		if (Game.isDialogOpen()) {
			this.sendRequestId(duelSession);
			return;
		}
		String msg = StringUtil.format(Game.text(924), challengerName, levelText);
		if (Game.openMenuIndexed(4, Game.localizeString(162), msg, 2, 30000L)) {
			PacketHandler.pendingRequestId = duelSession;
			PacketHandler.currentMapPos = duelMapPos;
		}
	}

	private void handleUpdateMonsterState() {
		int monsterId = this.readInt();
		byte someByte = this.readByte();
		Battle monster;
		if ((monster = BaseScreen.findPlayer(monsterId)) != null) {
			if (someByte > monster.level)
				monster.onLevelUp();
			monster.level = someByte;
		}
	}

	private void readStringTable2() {
		int n = this.readInt();
		if (n < 0 || n > (this.payload.length - this.readOffset) / 4)
			return;
		Game.entryScores = new int[n];
		Game.entryNames = new String[n];
		for (int i = 0; i < n; ++i)
			Game.entryScores[i] = this.readInt();
		int j = 0;
		while (j < n) {
			this.stringLength = this.readInt();
			Game.entryNames[j] = this.readFixedString(0, this.stringLength);
			++j;
		}
	}

	private static void handleTimerUpdate(int remainingMs, int activeFlag) {
		if (remainingMs < 0 || activeFlag < 0)
			return;
		if (remainingMs == 0) {
			if (Game.timerActive)
				Game.timerActive = false;
			Game.addHistoryEntry(Game.text(925), true);
			return;
		}
		if (activeFlag != 0) {
			Game.timerActive = true;
			int minutes = remainingMs / 1000 / 60;
			int seconds = remainingMs / 1000 % 60;
			String timerMsg = StringUtil.format(Game.text(926), minutes, seconds);
			Game.addHistoryEntry(timerMsg, true);
			int remCount = Game.player.buffs.size();
			boolean remFound = false;
			for (int i = 0; i < remCount; ++i) {
				Reminder rem;
				if ((rem = (Reminder) Game.player.buffs.elementAt(i)) != null
						&& rem.type == 100000) {
					rem.expireTime = Game.now() + remainingMs;
					remFound = true;
					break;
				}
			}
			if (!remFound) {
				Reminder newRem = new Reminder();
				newRem.expireTime = Game.now() + remainingMs;
				newRem.type = 100000;
				newRem.iconId = 256 + PageCacheScreen.slotIconIds[14];
				newRem.kind = 1;
				newRem.name = Game.text(927);
				Game.player.buffs.addElement(newRem);
			}
		} else {
			Game.timerActive = false;
			Game.showTextBriefly(Game.text(928));
			int i = Game.player.buffs.size();
			for (int j = 0; j < i; ++j) {
				Reminder rem;
				if ((rem = (Reminder) Game.player.buffs.elementAt(j)) != null
						&& rem.type == 100000) {
					Game.player.buffs.removeElementAt(j);
					break;
				}
			}
		}
	}

	private void handleStatusAlert() {
		byte count = this.readByte();
		Game.alertIndex = 0;
		Game.alertPending = true;
		if (count > 0) {
			Game.alertIds = new int[count];
			for (int i = 0; i < count; ++i)
				Game.alertIds[i] = this.readUnsignedByte();
		}
	}

	private void handleSetStats() {
		int entityId = this.readInt();
		Battle pl;
		if ((pl = BaseScreen.findPlayer(entityId)) != null) {
			int cnt = this.readUnsignedByte();
			int idx = 0;
			while (idx < cnt) {
				int tag = this.readUnsignedByte();
				int val = this.readUnsignedShort();
				if (tag >= 0 && tag < 15)
					pl.setStat(tag, val);
				++idx;
			}
		}
	}

	private static void showCountMessage(int cur, int max) {
		if (cur < 0 || max < 0)
			return;
		if (cur == 0) {
			if (max == 0)
				ItemGrid.showStatus(Game.text(929), 0);
			else
				ItemGrid.showStatus(String.valueOf(String.valueOf(Game
						.text(930)))
						+ max, 5);
		} else if (max == 0)
			ItemGrid.showStatus(Game.text(931), 0);
		else
			ItemGrid.showStatus(String.valueOf(String.valueOf(Game
					.text(932)))
					+ max, 6);
	}

	private static void handleStartupFlag(int flag) {
		if (flag == 1 && Game.player.level > 5) {
			Game.addEffect(5);
			Popup.show(65, 16, 180, 1, 5000, Game.localizeString(379));
			Game.effectStartTimes[0] = Game.now();
		} else
			Game.removeEffect(5);
	}

	private static void handleSpawnCheck(int itemType, int slot) {
		if (slot == -1)
			return;
		if (Game.player.level < 5)
			return;
		if (Game.dialogB == null || Game.dialogA == null)
			return;
		Actor2 placedItem;
		if (((placedItem = Game.dialogA.getGoods(slot)) == null || placedItem.itemId != itemType)) {
			StringUtil.log(
					String.valueOf(String.valueOf(String.valueOf(String
							.valueOf(Game.text(933))))
							+ itemType)
							+ " pos " + slot);
			return;
		}
		if (Actor2.fits(placedItem, Game.dialogB)) {
			Game.addEffect(4);
			Popup.show(65, 16, 180, 1, 5000, Game.localizeString(378));
			Game.effectStartTimes[1] = Game.now();
		}
	}

	private void handleSetProgress() {
		short monsterSlotId = this.readShortValue();
		short monLevel = this.readShortValue();
		short maxHp = this.readShortValue();
		ItemGrid g;
		Actor2 mon;
		if (monsterSlotId < ItemGrid.pages.size()
				&& monsterSlotId >= 0
				&& (g = (ItemGrid) ItemGrid.pages
						.elementAt(monsterSlotId)) != null
				&& (mon = g.getGoods(monLevel)) != null && maxHp > 0)
			mon.count = maxHp;
	}

	private void handleStatusAlertDetail() {
		Game.hideOverlay();
		int type = this.readInt();
		int count = this.readInt();
		switch (type) {
		case 100004: {
			String msg = StringUtil.format(Game.text(934),
					count);
			Game.addHistoryEntry(msg, true);
			break;
		}
		}
	}

	private void handleCreateCharacter() {
		int pos = this.readInt();
		byte res = this.readByte();
		if (res == 0) {
			Game.addHistoryEntry(Game.text(935), true);
			return;
		}
		int job = this.readInt();
		int face = this.readInt();
		if (job < 10000) {
			Game.player.job = job;
			int playerId = Game.player.id;
			this.beginPacketWithLength(16, (short) 1119);
			this.writeInt(playerId);
			this.writeInt(pos);
			this.writeInt(face);
			this.flushBuffer();
			Game.showLoading();
		} else
			Game.addHistoryEntry(Game.text(936), true);
		Game.hideOverlay();
	}

	private void handleActionResult() {
		switch (this.readInt()) {
		case 0:
			Game.addHistoryEntry(Game.text(937), true);
			break;
		case 1:
			Game.showTextBriefly(Game.text(938));
			break;
		case 2:
			Game.showTextBriefly(Game.text(939));
			break;
		}
		Game.hideOverlay();
	}

	private void handleStringResult() {
		this.resultCode = this.readByte();
		this.stringLength = this.readInt();
		String s = this.readFixedString(0, this.stringLength);
		if (1 == this.resultCode)
			Game.addHistoryEntry(
					String.valueOf(String.valueOf(String.valueOf(String
							.valueOf(Game.text(941)))))
							+ s, true);
		else if (2 == this.resultCode)
			Game.addHistoryEntry(Game.text(898), true);
		Game.hideOverlay();
	}

	private void handleStringResultAlt() {
		this.resultCode = this.readByte();
		this.stringLength = this.readInt();
		String s = this.readFixedString(0, this.stringLength);
		if (1 == this.resultCode)
			Game.addHistoryEntry(
					String.valueOf(String.valueOf(String.valueOf(String
							.valueOf(Game.text(941)))))
							+ s, true);
		else if (2 == this.resultCode)
			Game.addHistoryEntry(Game.text(942), true);
		Game.hideOverlay();
	}

	private void handleRangeMessage() {
		this.resultCode = this.readByte();
		int min = this.readInt();
		int max = this.readInt();
		if (1 == this.resultCode) {
			Game.addHistoryEntry(StringUtil.format(Game.text(943), min,
					max), true);
		}
		Game.hideOverlay();
	}

	private void handleNotice() {
		this.resultCode = this.readByte();
		if (2 == this.resultCode)
			Game.showTextBriefly(Game.text(944));
		else if (1 == this.resultCode)
			Game.showTextBriefly(Game.text(945));
		Game.hideOverlay();
	}

	private void handleSystemMessage() {
		switch (this.readInt()) {
		case 0:
			Game.showTextBriefly(Game.text(944));
			break;
		case 1:
			Game.addHistoryEntry(Game.text(947), true);
			break;
		case 2:
			Game.addHistoryEntry(Game.text(948), true);
			break;
		case 3:
			Game.addHistoryEntry(Game.text(949), true);
			break;
		case 4:
			Game.showTextBriefly(Game.text(950));
			break;
		case 6:
			Game.showTextBriefly(Game.text(951));
			break;
		case 7:
			Game.addHistoryEntry(Game.text(952), true);
			break;
		case 5:
			Game.showTextBriefly(Game.text(950));
			break;
		}
		Game.hideOverlay();
	}

	private void handleSetName() {
		this.resultCode = this.readByte();
		this.stringLength = this.readInt();
		Game.player.name = this.readFixedString(0,
				this.stringLength);
		if (1 == this.resultCode)
			Game.showTextFor(Game.text(956), 5);
		else if (0 == this.resultCode)
			Game.showMessage(Game.text(957));
		else
			Game.showMessage(Game.text(958));
		Game.hideOverlay();
	}

	private void handleStatsTable() {
		final int hp = this.readInt();
		final int mp = this.readInt();
		final int atk = this.readInt();
		final int mag = this.readInt();
		final int points = this.readInt();
		final int hpTotal = hp + mp + atk + mag;
		StatsTable.table[0][1] = String.valueOf(hp) + "";
		StatsTable.table[1][1] = String.valueOf(mp) + "";
		StatsTable.table[2][1] = String.valueOf(atk) + "";
		StatsTable.table[3][1] = String.valueOf(mag) + "";
		StatsTable.table[4][1] = String.valueOf(hpTotal) + "";
		StatsTable.table[5][1] = String.valueOf(points) + "";
		Game.closeMenus();
		Game.openMenu(28);
		Game.menuTab = 6;
		Game.menu.reset();
		Game.menu.select(16);
	}

	private void readItemTable() {
		Game.itemTableTitle = this.readString();
		Game.itemTableText = this.readString();
		Game.itemCount = this.readByte();
		if (Game.itemCount < 0)
			Game.itemCount = 0;
		Game.itemIds = new int[Game.itemCount];
		Game.itemStocks = new short[Game.itemCount];
		Game.itemPrices = new short[Game.itemCount];
		Game.itemNames = new String[Game.itemCount];
		final int len = Game.itemCount;
		int i = 0;
		while (i < len) {
			Game.itemIds[i] = this.readInt();
			Game.itemPrices[i] = this.readShortValue();
			Game.itemStocks[i] = this.readShortValue();
			Game.itemNames[i] = this.readString();
			++i;
		}
		Game.showItemTable();
	}

	private void handleUpdateEntityStatus() {
		final int entityId = this.readInt();
		final int face = this.readUnsignedByte();
		final int job = this.readUnsignedByte();
		final int status = this.readUnsignedByte();
		if (entityId == Game.player.id)
			return;
		int vecLen = Game.teamMembers.size();
		int idx = 0;
		while (idx < vecLen) {
			Battle member;
			if ((member = (Battle) Game.teamMembers.elementAt(idx)).id == entityId) {
				member.hpPercent = (byte) face;
				member.stats[4] = 100;
				member.stats[5] = 100;
				member.mpPercent = (byte) job;
				member.level = (byte) status;
			}
			++idx;
		}
	}

	private void handleHpMpUpdate(boolean isOwn) {
		int playerId = 0;
		if (isOwn)
			playerId = Game.player.id;
		else
			playerId = this.readInt();
		final byte updateFlags = this.readByte();
		BaseScreen target;
		if ((target = BaseScreen.findById(playerId)) != null) {
			if (isOwn) {
				Battle mine = Game.player;
				if ((updateFlags & 0x1) != 0) {
					int curHpFlat = this.readInt();
					if ((updateFlags & 0x40) != 0) {
						mine.setHpBonus(this.readInt());
					}
					if (Game.player.hp > 0 && curHpFlat <= 0) {
						Game.timerActive = false;
						mine.setState(5);
					}
					Game.player.setHp(curHpFlat);
				}
				if ((updateFlags & 0x2) != 0) {
					int maxHpFlat = this.readInt();
					mine.stats[4] = maxHpFlat;
				}
				if ((updateFlags & 0x4) != 0) {
					int curMpFlat = this.readUnsignedShort();
					if ((updateFlags & 0x40) != 0) {
						mine.setMpBonus(this.readShortValue());
					}
					Game.player.setMp(curMpFlat);
				}
				if ((updateFlags & 0x8) != 0) {
					int maxMpFlat = this.readUnsignedShort();
					mine.stats[5] = maxMpFlat;
				}
			} else {
				if ((updateFlags & 0x1) != 0 || (updateFlags & 0x2) != 0) {
					int hpPct = this.readUnsignedByte();
					target.hpPercent = (byte) hpPct;
					if (hpPct <= 0)
						target.die();
				} else if (((updateFlags & 0x4) != 0 || (updateFlags & 0x8) != 0))
					target.mpPercent = (byte) this.readUnsignedByte();
			}
		}
	}

	private void skipUnusedFields() {
		this.readInt();
		this.readInt();
		this.readInt();
		this.readInt();
		this.readInt();
		this.readInt();
		this.readInt();
		this.readInt();
		this.readInt();
		this.readInt();
		this.readInt();
		this.readInt();
		this.readInt();
		this.readInt();
		this.readInt();
	}

	private void handleCharacterData() {
		Game.hideOverlay();
		int entityId = this.readInt();
		Battle player;
		if ((player = BaseScreen.findPlayer(entityId)) == null)
			player = new Battle();
		String playerName = this.readString();
		player.name = playerName;
		int fieldIdx = 0;
		while (fieldIdx <= 6) {
			switch (fieldIdx) {
			case 0:
				player.appearance = this.readByte();
				break;
			case 1:
				player.style = this.readByte();
				break;
			case 2:
				player.variant = this.readByte();
				break;
			case 3:
				player.level = this.readByte();
				break;
			case 4:
				this.readInt();
				break;
			case 5:
				ItemGrid.posX = this.readInt();
				break;
			case 6:
				ItemGrid.posY = this.readInt();
				break;
			}
			++fieldIdx;
		}
		final int pointsValue = this.readInt();
		for (int statIdx = 0; statIdx < 15; ++statIdx)
			if (statIdx == 4)
				player.stats[statIdx] = this.readInt();
			else
				player.stats[statIdx] = this.readUnsignedShort();
		final int buffType = this.readUnsignedByte();
		int buffValue = -1;
		if (buffType > 0 && buffType <= 3)
			buffValue = this.readInt();
		if (Game.characterGrid == null)
			Game.characterGrid = new ItemGrid(1, 12, 2);
		else
			Game.characterGrid.clearAll();
		final byte invCount = this.readByte();
		int itemIdx = 0;
		while (itemIdx < invCount) {
			final DataReader reader = new DataReader(this.payload,
					this.readOffset);
			Actor2 item = Actor2.read(reader);
			this.readOffset += reader.bytesRead();
			Game.characterGrid.addGoods(item, item.slot);
			itemIdx++;
		}
		if (player.sprite == null)
			player.createSprite(player.name, player.id, player.appearance,
					player.style);
		this.readAttributes(player, false);
		player.points = pointsValue;
		player.title = this.readSmallString();
		player.guild = this.readSmallString();
		this.readSmallString();
		this.readSlotItems(false);
		player.currency = this.readInt();
		ItemGrid.positionName = this.readSmallString();
		if (buffValue >= 0) {
			player.setBuff(buffType, 0, buffValue);
		}
		ItemGrid.setCharacter(player);
		Game.dialogName = playerName;
		Game.previousGrid = null;
		Game.currentGrid = Game.characterGrid;
		Game.currentGrid.setLayout(0, 0, 0, 0);
		Game.setScene(1, false);
	}

	// Reads the two extra slots (10 and 11); for the equip grid only slots flagged as present are read.
	private void readSlotItems(boolean isMpSlot) {
		final ItemGrid grid = (isMpSlot ? Game.dialogB : Game.characterGrid);
		if (grid == null)
			return;
		int slot = 0;
		while (slot < 2) {
			boolean hasItem = this.readByte() == 1;
			if (isMpSlot && !hasItem) {
				slot++;
			} else {
				final Actor2 item = new Actor2();
				byte itemTag = 0;
				itemTag = this.readByte();
				item.slot = (byte) (itemTag + 10);
				byte itemType = this.readByte();
				if (itemType == 0) {
					grid.removeGoods((int) item.slot);
					++slot;
				} else {
					if (item.slot == 10) {
						item.itemId = (short) (itemType + 66 - 1);
						item.grade = this.readByte();
						switch (item.itemId) {
						case 66:
							item.label = String
									.valueOf(String
											.valueOf(String
													.valueOf(String
															.valueOf(Game
																	.text(961)))))
									+ item.grade;
							break;
						case 67:
							item.label = String
									.valueOf(String
											.valueOf(String
													.valueOf(String
															.valueOf(Game
																	.text(962)))))
									+ item.grade;
							break;
						case 68:
							item.label = String
									.valueOf(String
											.valueOf(String
													.valueOf(String
															.valueOf(Game
																	.text(963)))))
									+ item.grade;
							break;
						case 69:
							item.label = String
									.valueOf(String
											.valueOf(String
													.valueOf(String
															.valueOf(Game
																	.text(964)))))
									+ item.grade;
							break;
						case 70:
							item.label = String
									.valueOf(String
											.valueOf(String
													.valueOf(String
															.valueOf(Game
																	.text(965)))))
									+ item.grade;
							break;
						}
					}
					if (item.slot == 11) {
						item.itemId = 65;
						item.grade = itemType;
						item.label = String.valueOf(String.valueOf(String
								.valueOf(String.valueOf(Game.text(966)))))
								+ itemType;
					}
					item.quality = 3;
					item.count = 1;
					byte propCount = this.readByte();
					if (propCount < 0)
						propCount = 0;
					item.props = new int[1][propCount];
					int propIdx = 0;
					while (propIdx < propCount) {
						item.props[0][propIdx] = this
								.readShortValue();
						++propIdx;
					}
					grid.addGoods(item, item.slot);
					++slot;
				}
			}
		}
	}

	private void handleMapTransition() {
		this.readInt();
		Game.mapName = this.readString();
		Game.closeMenus();
		Game.loadMap();
		Game.resetView();
		Game.setScene(5, true);
		Game.loadStep = 3;
	}

	private void handleReloadResources() {
		Game.hideOverlay();
		ItemGrid.refreshAll();
		switch (this.readByte()) {
		case 0:
			Game.addHistoryEntry(Game.text(967), true);
			break;
		case 1:
			Game.addHistoryEntry(Game.text(969), true);
			break;
		case 2:
			Game.addHistoryEntry(Game.text(968), true);
			break;
		case 3:
			Game.addHistoryEntry(Game.text(970), true);
			break;
		case 4:
			Game.addHistoryEntry(Game.text(971), true);
			break;
		}
		ItemGrid.toggle(false);
		Game.resetView();
		ItemGrid.selection = null;
		Game.closeMenus();
	}

	private void handleInventoryList() {
		Game.hideOverlay();
		ItemGrid.refreshAll();
		ItemGrid.mode = 2;
		ItemGrid.listTotal = this.readInt();
		final byte count = this.readByte();
		int idx = 0;
		while (idx < count) {
			final DataReader reader = new DataReader(this.payload,
					this.readOffset);
			final Actor2 chr = Actor2.read(reader);
			this.readOffset += reader.bytesRead();
			chr.slot = (byte) idx;
			if (Game.characterListGrid != null)
				Game.characterListGrid.addGoods(chr, chr.slot);
			++idx;
		}
	}

	private void handleJoinPrompt() {
		int groupId = this.readInt();
		final int inviteId = this.readInt();
		this.stringLength = this.readInt();
		final String leaderName = this.readFixedString(0,
				this.stringLength);
		if (Game.player.hp > 0) {
			if (Game.isDialogOpen()) {
				this.sendRequestId(inviteId);
				return;
			}
			Game.inviterName = leaderName;
			Game.targetPosition = groupId;
			Game.remote_target_cell = inviteId;
			final String msg = String.valueOf(String.valueOf(String
					.valueOf(String.valueOf("^b").concat(
							String.valueOf(leaderName))))
					+ "^b" + Game.localizeString(221));
			Game.openMenuIndexed(1, Game.localizeString(162), msg, 2, 30000L);
		} else
			this.sendRequestId(inviteId);
	}

	private void handleAddItem() {
		byte type = this.readByte();
		final DataReader reader = new DataReader(this.payload,
				this.readOffset);
		Actor2 item = Actor2.read(reader);
		this.readOffset += reader.bytesRead();
		ItemGrid grid;
		(grid = ItemGrid.getGrid(type, false, 0)).addGoods(item, item.slot);
		Game.refreshGrid(type);
		if (Game.dialogA.freeSlots() <= 3) {
			Game.addEffect(21);
			Popup.show(65, 16, 180, 1, 5000, Game.localizeString(380));
			Game.effectStartTimes[2] = Game.now();
		}
		ItemGrid.refreshAll();
	}

	private void handleSetMatrix() {
		for (int i = 0; i < PageCacheScreen.slots.length; ++i) {
			for (int j = 0; j < PageCacheScreen.slots[i].length; ++j)
				PageCacheScreen.slots[i][j] = this.readInt();
		}
		Game.applySlots();
	}

	private void handleContainerUpdate() {
		byte type = this.readByte();
		if (type == 2)
			ItemGrid.ownerId = this.readInt();
		ItemGrid grid = ItemGrid.getGrid(type, true, this.readByte());
		int itemCount = this.readByte();
		int idx = 0;
		while (idx < itemCount) {
			final DataReader reader = new DataReader(this.payload,
					this.readOffset);
			final Actor2 item = Actor2.read(reader);
			this.readOffset += reader.bytesRead();
			if (grid != null)
				grid.addGoods(item, item.slot);
			++idx;
		}
		if (type == 1)
			Game.dialogB.update();
		if (type == 0) {
			final int hpItemCount = Game.dialogA.countWithFlag(512);
			final int mpItemCount = Game.dialogA.countWithFlag(1024);
			if ((hpItemCount <= 3 || mpItemCount <= 3) && Game.player.level > 5) {
				Game.addEffect(2);
				Popup.show(65, 16, 180, 1, 5000, Game.localizeString(376));
			}
			if (Game.dialogA.freeSlots() <= 3) {
				Game.addEffect(21);
				Popup.show(65, 16, 180, 1, 5000, Game.localizeString(380));
				Game.effectStartTimes[2] = Game.now();
			}
		}
		Game.refreshGrid(type);
		if (grid == Game.dialogE) {
			Game.setScene(6, true);
			if (Game.isOverlayVisible())
				Game.hideOverlay();
		}
	}

	private void handleWindowUpdate() {
		int mode = this.readByte();
		if (mode == 0) {
			int rawByte;
			int direction = ((rawByte = this.readByte()) >> 4 == 1) ? 1 : 0;
			if (direction == 1)
				Game.selectedNpc = null;
			ItemGrid.closable = (rawByte & 0xF) == 1;
			int npcId = this.readUnsignedShort();
			byte npcStatus = this.readByte();
			ItemGrid.npcIcon = this.readUnsignedShort();
			String npcMsg = this.readSmallString();
			String npcTitle = this.readSmallString();
			ItemGrid.pages.removeAllElements();
			ItemGrid.optionCount = this.readByte();
			if (ItemGrid.optionCount < 0)
				ItemGrid.optionCount = 0;
			ItemGrid.optionTexts = new String[ItemGrid.optionCount];
			ItemGrid.optionIndexes = new int[ItemGrid.optionCount];
			int i = 0;
			while (i < ItemGrid.optionCount) {
				ItemGrid.optionTexts[i] = this.readSmallString();
				ItemGrid.pages.addElement(null);
				ItemGrid.optionIndexes[i] = i;
				++i;
			}
			ItemGrid.npcStatus = npcStatus;
			Game.setScene(2, true);
			Game.npcId = npcId;
			Game.npcTitle = npcTitle;
			Game.dialogName = npcMsg;
		} else {
			if (Game.isOverlayVisible())
				Game.hideOverlay();
			if (Game.isTopState(47) && 2 == Game.panelMode) {
				byte slotIdx = this.readByte();
				ItemGrid.shopTitle = this.readSmallString();
				ItemGrid.shopId = this.readInt();
				byte itemCategory = this.readByte();
				ItemGrid g;
				if ((g = (ItemGrid) ItemGrid.pages
						.elementAt(slotIdx)) == null) {
					ItemGrid.shopPage = slotIdx;
					byte itemCount = this.readByte();
					ItemGrid page;
					(page = new ItemGrid(0, itemCount, 1))
							.setLayout(2, 8, 80, 70);
					page.sellMode = (itemCategory == 1);
					int itemIdx = 0;
					while (itemIdx < itemCount) {
						DataReader reader = new DataReader(this.payload,
								this.readOffset);
						Actor2 d = Actor2.read(reader);
						this.readOffset += reader.bytesRead();
						d.price = this.readInt();
						short priceOverride;
						if ((priceOverride = this.readShortValue()) != -1)
							d.count = priceOverride;
						d.detail = this.readSmallString();
						d.slot = (byte) itemIdx;
						page.addGoods(d, d.slot);
						++itemIdx;
					}
					if (slotIdx < ItemGrid.pages.size() && slotIdx >= 0)
						ItemGrid.pages.setElementAt(page, slotIdx);
					Game.currentGrid = page;
					if (Game.openGrid != null)
						(Game.openGrid = Game.currentGrid).show();
				}
			}
		}
	}

    private void readPageList() {
        int pageCount = this.readInt();
        int page = this.readInt();
        byte count = this.readByte();
        if (page == 0) {
            GameScreen.reset();
        }

        if (GameScreen.slots == null) {
            GameScreen.slots = new PageEntry[pageCount][];
        }

        if (GameScreen.slots[page] == null) {
            GameScreen.slots[page] = new PageEntry[count];
        }

        GameScreen.pageCount = pageCount;

        for (int i = 0; i < count; ++i) {
            int id = this.readInt();
            String name = this.readSmallString();
            GameScreen.slots[page][i] = new PageEntry();
            GameScreen.slots[page][i].id = id;
            GameScreen.slots[page][i].name = name;
        }

        Game.hideOverlay();
    }

    private void readMemberList() {
        Battle.beginMemberUpdate();
        int teamId = GameScreen.listX;
        byte count = this.readByte();

        for (int i = 0; i < count; ++i) {
            int memberId = this.readInt();
            String name = this.readString();
            byte role = this.readByte();
            int packed = this.readUnsignedByte();
            int lowBits = packed & 127;
            int highBit = packed >> 7;
            byte jobType = this.readByte();
            byte iconType = this.readByte();
            int mapId = this.readInt();
            Battle member;
            if ((member = BaseScreen.findInList(Game.memberList, memberId)) == null) {
                member = new Battle();
                Game.memberList.addElement(member);
            }

            member.init(name, memberId, (byte) lowBits, (byte) 0);
            member.statusFlag = (byte) highBit;
            member.jobType = jobType;
            member.iconType = iconType;
            member.teamRole = role;
            member.mapId = mapId;
            if (member.id == Game.player.id) {
                Game.player.teamRole = role;
            }

            Battle.setTeamRole(memberId, teamId, role);
        }

        Battle selected;
        if ((selected = BaseScreen.findInList(Game.memberList, GameScreen.listY)) != null) {
            GameScreen.label2 = selected.name;
        }

    }

    private void readSkillFlags() {
        byte count = this.readByte();

        for (int i = 0; i < count; ++i) {
            int skillId = this.readUnsignedShort();
            int flags = this.readUnsignedByte();
            Skill skill;
            if ((skill = Skill.findById(skillId)) != null) {
                skill.flags = flags;
            }
        }

    }

    public final void sendEventRequest(int option) {
        this.beginPacketWithLength(0, (short) 3005);
        this.writeInt(Game.eventId);
        this.writeShort(Game.eventRound);
        this.writeInt(Game.eventStage);
        this.writeInt(option);
        this.flushBuffer();
    }

    private void readEventInfo() {
        Game.eventId = this.readInt();
        Game.eventName = this.readString();
        Game.eventHost = this.readString();
        Game.eventRound = this.readShortValue();
        Game.eventLevel = this.readShortValue();
        Game.eventType = this.readByte();
        Game.eventDesc = this.readString();
        Game.eventMin = this.readShortValue();
        Game.eventMax = this.readShortValue();
        Game.eventStage = this.readShortValue();
        byte count = this.readByte();
        Game.eventOptionIds = new int[count];
        Game.eventOptions = new String[count];

        for (int i = 0; i < count; ++i) {
            int optionId = Game.eventOptionIds[i] = this.readInt();
            // ids from 423 on carry their own text, lower ids use the built-in texts
            if (optionId >= 423) {
                Game.eventOptions[i] = (i + 1) + "." + this.readString();
            } else {
                Game.eventOptions[i] = (i + 1) + "." + Game.getLocalizedString(0, optionId);
            }
        }

        Game.eventLoaded = true;
    }

    private void readInviteResult() {
        byte result = this.readByte();
        String name = this.readFixedString(0, this.readInt());
        if (result == 1) {
            Game.addHistoryEntry(name + Game.getLocalizedString(0, 88), true);
        } else if (result == 2) {
            Game.addHistoryEntry(Game.text(1008) + name, true);
        } else if (result == 5) {
            Game.addHistoryEntry(name + Game.text(1009), true);
        } else if (result == 6) {
            Game.addHistoryEntry(Game.text(1010), true);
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
        if ((partyMember = BaseScreen.findInList(Game.teamMembers, memberId)) != null) {
            partyMember.onlineStatus = status;
            Game.drawState = 3;
        }

    }

    private void readInvite() {
        int inviterId = this.readInt();
        this.stringLength = this.readInt();
        String inviterName = this.readFixedString(0, this.stringLength);
        Game.remote_target_player = inviterId;
        if (Game.player.isBusy()) {
            Game.board.answerFriendRequest(inviterId, (byte) 3);
        } else if (OptionsMenu.valueIndexes[8] == 0) {
            Game.board.answerFriendRequest(inviterId, (byte) 1);
        } else if (OptionsMenu.valueIndexes[8] == 1) {
            Game.showTextBriefly(Game.text(1011));
            Game.board.answerFriendRequest(inviterId, (byte) 0);
        } else if (OptionsMenu.valueIndexes[8] == 2) {
            if (Game.isDialogOpen()) {
                this.sendRequestId(inviterId);
            } else {
                Game.openMenuIndexed(2, Game.localizeString(162), "^b" + inviterName + "^b" + Game.localizeString(152), 2, 30000L);
            }
        }

    }

    private void readMemberRemoved() {
        int memberId;
        if ((memberId = this.readInt()) == Game.player.id) {
            Battle.leaveParty();
            Game.addHistoryEntry(Game.text(1013) + Game.getLocalizedString(0, 156), true);
        } else {
            for (int i = 0; i < Game.teamMembers.size(); ++i) {
                Battle member;
                if ((member = (Battle) Game.teamMembers.elementAt(i)) != null && member.id == memberId) {
                    Battle.removeMember(memberId, 2);
                    Game.teamMembers.removeElementAt(i);
                    Game.addHistoryEntry(member.name + Game.getLocalizedString(0, 156), true);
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

    // 774: a count, then that many message-log records, each as reply 769 reads one.
    private void readMessageBatch() {
        byte count = this.readByte();

        for (int i = 0; i < count; ++i) {
            byte entryType = this.readByte();
            NoticeList.addEntry(this.readInt(), entryType, this.readSmallString(), this.readShortString(), this.readLong());
        }

        NoticeList.loadList(NoticeList.shownBucket, false);
        NoticeList.fitSelectionOnScreen();
    }

    private void readPropertiesUpdate() {
        Battle player = Game.player;
        Actor2.messageText = "";
        int changed = 0;
        int count = this.readUnsignedByte();

        for (int i = 0; i < count; ++i) {
            int index = this.readUnsignedByte();
            int value;
            if (index == 4) {
                value = this.readInt();
            } else {
                value = this.readUnsignedShort();
            }

            if (index < 0 || index >= player.stats.length) {
                continue;
            }

            int delta;
            if ((delta = value - player.stats[index]) != 0 && index < StatsTable.propertyNames.length) {
                ++changed;
                // 8593 and 8595 are the up and down arrow characters
                int arrow = delta > 0 ? 8593 : 8595;
                String prefix = "";
                String label;
                String amount;
                if (index != 7 && index != 9 && index != 10 && index != 11 && index != 14) {
                    if (index == 13) {
                        label = StatsTable.propertyNames[index] + Game.text(1029);
                        amount = prefix + Math.abs(delta) / 100 + (Math.abs(delta) % 100 < 10 ? ".0" : ".") + Math.abs(delta) % 100 + "%";
                    } else {
                        label = StatsTable.propertyNames[index] + ":";
                        amount = "" + Math.abs(delta);
                    }
                } else {
                    label = StatsTable.propertyNames[index] + Game.text(1030);
                    amount = prefix + Math.abs(delta) / 100 + (Math.abs(delta) % 100 < 10 ? ".0" : ".") + Math.abs(delta) % 100 + "%";
                }

                if (delta > 0) {
                    Actor2.addMessage("^g" + label + (char) arrow + amount + "^g");
                } else {
                    Actor2.addMessage("^r" + label + (char) arrow + amount + "^r");
                }
            }

            player.stats[index] = value;
        }

        ItemGrid.refresh();
        if (changed > 0 && Game.isTopState(47)) {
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
            if ((npc = BaseScreen.findCreature(npcId)) != null) {
                if (npc.state != 0 && state == 0) {
                    Game.npcRefresh = true;
                    Game.questRefresh = true;
                    if (Game.currentStep != 0) {
                        Game.mapRefresh = true;
                    }
                }

                npc.state = state;
                new StringBuffer().append("Creature ").append(npc.name).append(" state=").append(npc.state).toString();
            }
        }

        for (int i = 0; i < BaseScreen.creatures.size(); ++i) {
            Creature npc;
            if ((npc = (Creature) BaseScreen.creatures.elementAt(i)) != null) {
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

                int questCount = Character.list.size();

                for (int j = 0; j < questCount; ++j) {
                    Character quest;
                    Item step;
                    if ((quest = (Character) Character.list.elementAt(j)) != null && quest.npcId == npc.npcId && quest.steps.size() > 0
                            && (step = (Item) quest.steps.elementAt(0)) != null) {
                        step.zoneId = npc.zoneId;
                        step.posX = npc.originX;
                        step.posY = npc.originY;
                    }
                }
            }
        }

    }

    private void readQuest() {
        Game.questRefresh = true;
        Game.mapRefresh = true;
        DataReader reader = new DataReader(this.payload, this.readOffset);
        Character quest;
        (quest = new Character()).read(reader);
        quest.setAutoShow(this.opcode == 615);
        Character.list.addElement(quest);
        if (this.opcode == 615) {
            Game.questText = quest.text;
            Game.resetStateStack(68);
            if (Battle.target != null && Battle.target.isNpc()) {
                Creature npc;
                if ((npc = (Creature) Battle.target) != null) {
                    if (Game.availableCount > 1) {
                        Game.questIndex = quest.steps.size();
                        Game.questPending = true;
                        if (quest.steps.size() > 1) {
                            --Game.questIndex;
                        }
                    } else {
                        Game.questIndex = 0;
                        Game.questPending = false;
                    }
                }
            } else {
                Game.questIndex = 0;
                Game.questPending = false;
            }
        }

        if (quest.isActive()) {
            Game.closeDialog();
            if ((Game.currentStep = quest.stage) == -1) {
                Game.freeMode = true;

                for (int i = 0; i < 4; ++i) {
                    Game.keyStates[i] = false;
                }

                Game.keyCode = 0;
                Game.keyHeld = false;
            }
        }

    }

    private void readQuestInfo() {
        Character info = GameMenu.detail;
        byte mode = GameMenu.detail.status = this.readByte();
        if (mode != 1 && mode != 4 && mode != 0) {
            if (mode == 2 || mode == 3) {
                info.typeIndex = (byte) this.readUnsignedByte();
                info.stage = this.readUnsignedShort();
                int textLength = this.readUnsignedShort();
                if (info.typeIndex < StatsTable.typeNames.length && info.typeIndex >= 0) {
                    info.text = StringUtil.replace(this.readFixedString(0, textLength), Game.text(783), StatsTable.typeNames[info.typeIndex]);
                } else {
                    info.text = this.readFixedString(0, textLength);
                }
            }
        } else {
            if (mode == 1) {
                if ((GameMenu.answerMode = this.readByte()) == 0) {
                    GameMenu.lastIndex = this.readInt();
                }
            } else {
                GameMenu.answerMode = 1;
                GameMenu.lastIndex = -1;
            }

            info.typeIndex = (byte) this.readUnsignedByte();
            info.stage = this.readUnsignedShort();
            int textLength = this.readUnsignedShort();
            if (info.typeIndex < 5 && info.typeIndex >= 0) {
                info.text = StringUtil.removeAll(StringUtil.replace(this.readFixedString(0, textLength), Game.text(783), StatsTable.typeNames[info.typeIndex]), "$");
            } else {
                info.text = StringUtil.removeAll(this.readFixedString(0, textLength), "$");
            }

            info.minLevel = this.readUnsignedShort();
            info.maxLevel = this.readUnsignedShort();
            info.attack = this.readInt();
            info.defense = this.readInt();
            info.speed = this.readInt();
            info.magic = this.readInt();
            info.resist = this.readInt();
            info.luck = this.readInt();
            byte itemCount = this.readByte();
            info.notes.removeAllElements();

            for (int i = 0; i < itemCount; ++i) {
                byte iconType = this.readByte();
                int iconId = this.readUnsignedShort();
                String icon = "@" + iconType + "@" + iconId;
                String itemName = this.readFixedString(0, this.readByte());
                short amount = this.readShortValue();
                String entry = itemName + " x " + amount + icon;
                info.notes.addElement(entry);
            }
        }

        // The detail panel (GameMenu state 12) draws the text under the detail's name.
        info.name = info.text;
        Game.hideOverlay();
        Game.resetStateStack(57);
        GameMenu.setState(12);
        MenuRenderer.resetScroll();
    }

    private void readNpcDialog() {
        if (Game.isOverlayVisible()) {
            Game.hideOverlay();
        }

        Game.player.stopMoving();
        byte dialogType = this.readByte();
        String customLabel = Game.text(1034);
        if (dialogType == 20) {
            customLabel = this.readString();
        }

        Game.defaultLabel = StringUtil.removeAll(this.readFixedString(0, this.readUnsignedShort()), "$");
        Game.availableCount = 0;
        Vector questOptions = new Vector();
        byte questCount = this.readByte();

        for (int i = 0; i < questCount; ++i) {
            Character entry = new Character();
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
                ++Game.availableCount;
            }
        }

        Game.talkNpcId = this.readInt();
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
            Game.allocateLabels(optionCount + 1);
        } else if (dialogType == 1) {
            Game.allocateLabels(optionCount + 3);
            Game.addLabel(Game.getLocalizedString(0, 251), 3013, 0, optionCount);
            Game.addLabel(Game.getLocalizedString(0, 252), 3000, 0, optionCount + 1);
        } else if (dialogType == 2) {
            Game.allocateLabels(optionCount + 2);
            Game.addLabel(Game.getLocalizedString(0, 254), 3001, 0, optionCount);
        } else if (dialogType == 3) {
            Game.allocateLabels(optionCount + 2);
            Game.addLabel(Game.getLocalizedString(0, 253), 3002, 0, optionCount);
        } else if (dialogType == 4) {
            Game.allocateLabels(optionCount + 4);
            Game.addLabel(Game.getLocalizedString(0, 251), 3013, 0, optionCount);
            Game.addLabel(Game.getLocalizedString(0, 252), 3000, 0, optionCount + 1);
            Game.addLabel(Game.getLocalizedString(0, 253), 3002, 0, optionCount + 2);
        } else if (dialogType == 6) {
            Game.allocateLabels(optionCount + 2);
            Game.addLabel(Game.text(1035), 3005, 0, optionCount);
        } else if (dialogType == 5) {
            Game.allocateLabels(optionCount + 2);
            Game.addLabel(Game.getLocalizedString(0, 250), 3004, 0, optionCount);
        } else if (dialogType == 8) {
            Game.allocateLabels(optionCount + 2);
            Game.addLabel(Game.text(1036), 3000, 0, optionCount);
        } else if (dialogType == 9) {
            Game.allocateLabels(optionCount + 4);
            Game.addLabel(Game.getLocalizedString(0, 251), 3013, 0, optionCount);
            Game.addLabel(Game.getLocalizedString(0, 252), 3000, 0, optionCount + 1);
            Game.addLabel(Game.text(1037), 3010, 0, optionCount + 2);
        } else if (dialogType == 10) {
            Game.allocateLabels(optionCount + 2);
            Game.addLabel(Game.text(1038), 3000, 0, optionCount);
        } else if (dialogType == 13) {
            Game.allocateLabels(optionCount + 2);
            Game.addLabel(Game.text(1039), 3011, 0, optionCount);
        } else if (dialogType == 14) {
            Game.allocateLabels(optionCount + 2);
            Game.addLabel(Game.text(1040), 3012, 0, optionCount);
        } else if (dialogType == 15) {
            Game.allocateLabels(optionCount + 2);
            Game.addLabel(Game.text(1041), 3000, 0, optionCount);
        } else if (dialogType == 17) {
            Game.allocateLabels(optionCount + 2);
            Game.addLabel(Game.text(1042), 3000, 0, optionCount);
        } else if (dialogType == 20) {
            Game.allocateLabels(optionCount + 2);
            Game.addLabel(customLabel, 3000, 0, optionCount);
        } else {
            Game.allocateLabels(optionCount + 1);
        }

        if (questOptions.size() > 1) {
            StringUtil.sort(questOptions, 0, questOptions.size() - 1, 6);
        }

        for (int i = 0; i < questOptions.size(); ++i) {
            Character entry;
            if ((entry = (Character) questOptions.elementAt(i)) != null) {
                byte available = (byte) (entry.sortKey >> 8);
                byte order = (byte) (255 - (byte) entry.sortKey);
                Game.addLabelWithOwner(entry.name, entry.id, available, order, i);
            }
        }

        for (int i = 0; i < linkCount; ++i) {
            Game.addLabelWithTip(linkNames[i], linkTargets[i], 3009, linkIds[i], i + questCount);
        }

        Game.saveRecords(Game.getRecord(0), Game.records);
        // The box opens once its text and options are in: opening it wraps the text.
        if (!Game.isTopState(7) || Game.currentStep == 1) {
            if (Game.activeDialog != null) {
                Game.messageTitle = Game.activeDialog.name;
            }

            Game.detailText = Game.text(1033);
            Game.openPanel(1);
        }
    }

    private void readQuestList() {
        byte flags;
        if (((flags = this.readByte()) & 2) == 2) {
            if ((flags & 1) == 1) {
                Character detail = Character.detail;
                detail.id = this.readShortValue();
                Character.detail.npcId = this.readInt();
                Character.detail.type = this.readByte();
                byte length = this.readByte();
                Character.detail.name = this.readFixedString(0, length);
                length = this.readByte();
                Character.detail.description = this.readFixedString(0, length);
                length = this.readByte();
                Character.detail.goal = this.readFixedString(0, length);
                Character.detail.minLevel = this.readShortValue();
                Character.detail.maxLevel = this.readShortValue();
                Character.detail.count = this.readShortValue();
                Character.detail.attack = this.readInt();
                Character.detail.defense = this.readInt();
                Character.detail.speed = this.readInt();
                Character.detail.magic = this.readInt();
                Character.detail.resist = this.readInt();
                Character.detail.luck = this.readInt();
                GameMenu.setState(10);
            } else if (((byte) (flags & 1)) != 1) {
                byte count = this.readByte();
                Character.questEntries.removeAllElements();

                for (int i = 0; i < count; ++i) {
                    Character entry;
                    (entry = new Character()).id = this.readShortValue();
                    entry.sortKey = this.readInt();
                    entry.state = this.readByte();
                    entry.name = this.readFixedString(0, this.readByte());
                    Character.questEntries.addElement(entry);
                }

                if (Character.questEntries.size() > 0) {
                    Character.sortEntries();
                    Game.setLevelOffset(Character.questEntries.size(), 8);
                }

                GameMenu.setState(9);
                GameMenu.cursor = 0;
            }
        }

    }

    private void readZoneChange() {
        Game.hideOverlay();
        LoadingScreen.loaded = true;
        Game.zoneKey = this.readInt();
        byte spriteCount;
        if ((spriteCount = this.readByte()) >= 40) {
            StringUtil.log("TooManySprInzone " + spriteCount);
            this.readOffset += (spriteCount - 39) * 2;
            spriteCount = 39;
        }

        int[] sprites = new int[40];

        for (int i = 0; i < 40; ++i) {
            sprites[i] = -1;
        }

        for (int i = 0; i < spriteCount; ++i) {
            sprites[i] = this.readShortValue();
        }

        Game.player.zoneId = Game.zoneId = this.readInt();
        Game.mapId = this.readInt();
        Game.mapLayer = this.readInt();
        byte mapType = this.readByte();
        int regionId = this.readUnsignedByte();
        if (Game.paletteId != mapType) {
            LoadingScreen.loaded = false;
        }

        if (Game.resourceId != regionId) {
            LoadingScreen.loaded = false;
        }

        Game.dataInts = sprites;
        Game.paletteId = mapType;
        Game.resourceId = regionId;
        Game.applyZone();
        Game.zoneFlags = this.readInt();
        Game.player.mapMode = this.readByte();
        Game.zoneName = this.readString();
        Character.markers.removeAllElements();
        byte portalCount = this.readByte();

        for (int i = 0; i < portalCount; ++i) {
            int packed;
            byte kind = (byte) ((packed = this.readUnsignedByte()) & 127);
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

            Game.addInfoEntry(kind, x, y, targetId, name, title, (byte) 0, visible);
            new Character();
            if (visible) {
                Character.addMarker(targetId, name, x, y);
            }
        }

        byte hasExit;
        if ((hasExit = this.readByte()) == 1) {
            int targetId = this.readInt();
            int x = this.readInt();
            int y = this.readInt();
            String name = this.readString();
            Game.addInfoEntry((byte) 0, x, y, targetId, name, "", (byte) 1, true);
            new Character();
            Character.addMarker(targetId, name, x, y);
        }

        if (Game.mapId < 10000) {
            Game.resetWorldMap();
        } else if (Game.mapId > 10000 && Game.mapId < 20000) {
            Game.instanceMap = true;
        }

        Game.enterState(11);
        new StringBuffer().append(Game.player.mapMode).append("change map z=").append(Game.zoneId).append(" M=").append(Game.mapId)
                .append(" R=").append(Game.resourceId).toString();
    }

    private void readRoute() {
        byte mode;
        if ((mode = this.readByte()) == 1) {
            Game.clearSelection();
            short targetMap = this.readShortValue();
            short targetX = this.readShortValue();
            short targetY = this.readShortValue();
            byte stepCount = this.readByte();
            Game.setWalkTarget(targetMap, targetX, targetY);

            for (int i = 0; i < stepCount; ++i) {
                short step = this.readShortValue();
                Game.itemList.addElement(new Integer(step));
            }

            Game.hasFocus = true;
            Game.applySelectionEffects();
        } else if (mode == 0) {
            Game.clearSelection();
            Game.player.stopMoving();
            short x = this.readShortValue();
            short y = this.readShortValue();
            Battle.clearMoveTarget();
            Game.jumpTo(Game.zoneId, x, y);
        }

        Battle.moveState = 1;
    }

    private void readTypeValues() {
        TeamMenu.setScreenState(18);
        Game.jobIds = new byte[Game.jobCount = (byte) StatsTable.typeNames.length];

        for (byte i = 0; i < Game.jobCount; ++i) {
            Game.jobIds[i] = (byte) this.readInt();
        }

        TeamMenu.optionIndex = 0;
        TeamMenu.setScreenState(19);
        TeamMenu.actionDone = false;
        Game.hideOverlay();
    }

    /**
     * Reads the role list and fills the three role slots.
     */
    private void handleRoleList() {
        Game.resetRoleView();
        byte roleCount = this.readByte();
        this.readInt();
        (new StringBuffer()).append(Game.text(1046)).append(roleCount).toString();
        int index = 0;

        byte lastRoleSlot;
        for (lastRoleSlot = -1; index < 3; ++index) {
            TeamMenu.creatures[index].id = -1;
            TeamMenu.creatures[index].name = null;
        }

        for (index = 0; index < roleCount; ++index) {
            byte requestedSlot = this.readByte();
            if (index < TeamMenu.slotIds.length) {
                TeamMenu.slotIds[index] = index;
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
            this.readAttributes(role, true);
            role.guildName = this.readSmallString();
            // An occupied slot moves the role into a free one
            if (requestedSlot < 0 || requestedSlot >= TeamMenu.creatures.length || TeamMenu.creatures[requestedSlot].name != null) {
                for (int slot = 0; slot < 3; ++slot) {
                    if (TeamMenu.creatures[slot].name == null) {
                        role.slot = (byte) slot;
                    }
                }
            } else {
                role.slot = requestedSlot;
            }

            if (roleId == LoginScreen.counters[1]) {
                lastRoleSlot = (byte) role.slot;
            }

            TeamMenu.creatures[role.slot] = role;
            (new StringBuffer()).append(Game.text(1047)).append(role.name).toString();
        }

        if (Game.autoLogin && lastRoleSlot >= 0) {
            TeamMenu.startCreature(TeamMenu.creatures[lastRoleSlot], -1);
            Game.autoLogin = false;
        } else {
            if (Game.autoLogin) {
                Game.autoLogin = false;
            }

            if (Game.currentState() == 22 || Game.currentState() == 11) {
                Game.unloadLevel();
                SpriteCache.clear();
            }

            Game.enterState(10);
            TeamMenu.setScreenState(0);
            TeamMenu.pendingSlot = 0;
            TeamMenu.showSlots = true;
            Game.drawState = 3;
            Game.hideOverlay();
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
            this.readAttributes(role, true);
            role.career = (byte) career;
            role.appearance = (byte) appearance;
            role.gender = gender;
            if (requestedSlot < 0 || requestedSlot >= TeamMenu.creatures.length || TeamMenu.creatures[requestedSlot].name != null) {
                for (int slot = 0; slot < 3; ++slot) {
                    if (TeamMenu.creatures[slot].name == null) {
                        role.slot = (byte) slot;
                    }
                }
            } else {
                role.slot = requestedSlot;
            }

            TeamMenu.creatures[role.slot] = role;
            TeamMenu.startCreature(role, -1);
        } else {
            TeamMenu.setScreenState(5);
            TeamMenu.createPreview();
            if (3 == this.resultCode) {
                Game.showMessage(Game.localizeString(40));
            } else if (9 == this.resultCode) {
                Game.showMessage(Game.text(907));
            }

            (new StringBuffer()).append("del or creat char fail").append(this.resultCode).toString();
            Game.hideOverlay();
        }
    }

    /**
     * Handles the login result and, on success, reads the server list.
     */
    private void handleLoginResult2() {
        RoomInfo server;
        Game.servers.removeAllElements();
        Game.extraServers.removeAllElements();
        int result;
        if ((result = this.readUnsignedByte()) == 2) {
            Game.showMessage(Game.text(1053));
        } else if (result == 3) {
            Game.showMessage(Game.text(1054));
        } else if (result == 6) {
            int value = this.readInt();
            Game.showMessage((new StringBuffer()).append(Game.text(1055)).append(value).toString());
        } else if (result == 7) {
            Game.showMessage(Game.text(1056));
        } else if (result == 15) {
            Game.showMessage(Game.text(1057));
        } else if (10 != result) {
            if (19 == result) {
                this.readInt();
                this.readUnsignedByte();
                String message;
                if ((message = this.readSmallString()).length() > 0) {
                    Game.showMessage(message);
                } else {
                    Game.showMessage(Game.text(1058));
                }
            } else if (16 == result) {
                ChatManager.show((byte) 3, Game.text(1059), Game.text(1059));
            } else if (17 == result) {
                Game.showMessage(Game.text(1060));
            } else if (18 == result) {
                Game.showMessage(Game.text(1061));
            } else if (20 == result) {
                Game.showMessage(Game.text(1062));
            } else if (1 == result) {
                int accountId;
                Game.accountId = accountId = this.readInt();
                Game.loginServerId = this.readUnsignedByte();
                int keyLength = this.readInt();
                Game.loginKey = this.readFixedString(0, keyLength);
                (new StringBuffer()).append("LoginServerId=").append(Game.loginServerId).append(" LoginKey=").append(Game.loginKey).toString();
                int serverCount;
                if ((serverCount = this.readUnsignedByte()) == 0) {
                    Game.hideOverlay();
                    Game.showMessage(Game.text(1063));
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
                    server.port = this.readUnsignedShort();
                    server.backupHost = this.readSmallString();
                    server.backupPort = this.readUnsignedShort();
                    server.status = this.readByte();
                    // The current server is also listed on top, followed by an empty separator
                    if (server.id == TeamMenu.currentId) {
                        RoomInfo current;
                        (current = new RoomInfo()).id = server.id;
                        current.name = (new StringBuffer()).append(Game.text(1064)).append(server.name).toString();
                        current.host = server.host;
                        current.port = server.port;
                        current.backupHost = server.backupHost;
                        current.backupPort = server.backupPort;
                        current.status = server.status;
                        Game.servers.insertElementAt((RoomInfo) null, 0);
                        Game.servers.insertElementAt(current, 0);
                    }

                    server.selected = false;
                    Game.servers.addElement(server);
                }

                if (Game.waitingDialog != null) {
                    Game.waitingDialog.dispose();
                }

                Game.waitingDialog = null;
                BaseScreen.effect = new Animation(BaseScreen.loadSprite(21));
                BaseScreen.effect.visible = true;
                TeamMenu.nameInput = null;
                TeamMenu.setScreenState(4);
                TeamMenu.defaultSlot = accountId;
                TeamMenu.actionDone = false;
                Game.retryCount = 0;
                if (Game.switchingServer) {
                    TeamMenu.resetState(false);
                    TeamMenu.connect(TeamMenu.lastEntry);
                    TeamMenu.lastEntry = null;
                    Game.player = null;
                    Game.switchingServer = false;
                    return;
                }

                if (Game.autoLogin) {
                    TeamMenu.listIndex = 0;

                    if ((server = TeamMenu.findEntryById(TeamMenu.currentId)) != null && !server.isFull()) {
                        TeamMenu.resetState(false);
                        TeamMenu.connect(server);
                        return;
                    }

                    Game.enterState(10);
                    TeamMenu.setScreenState(13);
                } else if (Game.autoLogin) {
                    TeamMenu.exitMenu();
                } else {
                    TeamMenu.listIndex = 0;

                    for (
                            int i = 0;
                            i < Game.servers.size();
                            ++i
                    ) {
                        if ((server = (RoomInfo) Game.servers.elementAt(i)) != null && server.id == TeamMenu.currentId) {
                            TeamMenu.listIndex = i;
                            break;
                        }
                    }

                    Game.enterState(10);
                    TeamMenu.setScreenState(13);
                }
            } else {
                Game.showMessage(Game.text(1065));
            }
        }

        Game.hideOverlay();
        this.disconnect();
    }

    /**
     * Handles the use of goods from a grid.
     */
    private void handleItemUse() {
        byte gridType = this.readByte();
        int goodsId = this.readUnsignedShort();
        byte position = this.readByte();
        byte amount = this.readByte();
        ItemGrid grid = ItemGrid.getGrid(gridType, false, 0);
        Actor2 goods = Game.dialogA.getById(goodsId);
        if (grid != null) {
            grid.reduceGoods(position, amount);
        }

        if (Game.isOverlayVisible()) {
            Game.hideOverlay();
            Game.waitingAction = 0;
        }

        if (grid == Game.dialogA && goods != null) {
            if (goods.type == 512 || goods.type == 1024) {
                Game.updateEquipment(gridType);
            }

            if (Game.dialogA.usedCount() > 3) {
                Game.addEffect(21);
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
            (new StringBuffer()).append("updating the attrib of goods has error  definition id ").append(definitionId).append(Game.text(1083)).append(position).toString();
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
                    (new StringBuffer()).append("update the item num to ").append(value).append(" itemName : ").append(goods.name).append(" itemPos : ").append(goods.slot).toString();
                    goods.count = (short) value;
                    if (grid == Game.dialogA) {
                        PageCacheScreen.setSlotLevel(definitionId);
                        ItemTracker.update(goods.itemId, Game.dialogA.countOf(goods.itemId));
                    }

                    Game.refreshGrid(gridType);
                } else if (index == 16) {
                    goods.durability = (short) value;
                } else if (index == 17) {
                    goods.maxDurability = (short) value;
                    if (gridType == 1) {
                        Game.dialogB.updateStats();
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
                Game.showMessage(Game.text(1084));
                return;
            } else if (result == 2) {
                Game.showMessage(Game.text(1085));
                return;
            } else {
                if (result == 0) {
                    this.readShortValue();
                    byte fromPosition = this.readByte();
                    byte toPosition = this.readByte();
                    short swappedId = this.readShortValue();
                    byte swapPosition = this.readByte();
                    Actor2 swapped = Game.dialogB.getGoods(toPosition);
                    Actor2 moved = Game.dialogA.getGoods(fromPosition);
                    Game.dialogA.removeGoods((int) fromPosition);
                    if (swappedId > 0) {
                        Game.dialogB.removeGoods((int) toPosition);
                    }

                    moved.slot = toPosition;
                    Game.dialogB.addGoods(moved, toPosition);
                    if (swappedId > 0 && swapped != null) {
                        swapped.slot = swapPosition;
                        Game.dialogA.addGoods(swapped, swapped.slot);
                    }
                }
            }
        } else if (direction == 1) {
            if (result == 3) {
                Game.showMessage(Game.text(898));
            } else if (result == 0) {
                this.readShortValue();
                byte fromPosition = this.readByte();
                byte toPosition = this.readByte();
                Actor2 moved = Game.dialogB.getGoods(fromPosition);
                Game.dialogB.removeGoods((int) fromPosition);
                moved.slot = toPosition;
                Game.dialogA.addGoods(moved, toPosition);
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
            (new StringBuffer()).append("updating goods extend attrib has error  definite id").append(definitionId).append(Game.text(1083)).append(position).toString();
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

        for (int i = 0; i < BaseScreen.creatures.size(); ++i) {
            BaseScreen entity;
            if ((entity = (Creature) BaseScreen.creatures.elementAt(i)) != null && entityId == entity.id) {
                entity.hidden = hiddenFlag == 1;
                found = true;
                if (entity.hidden && Battle.target == entity) {
                    Battle.target = null;
                }
                break;
            }
        }

        if (!found) {
            this.requestFullData((int) entityId);
        }
    }

    /**
     * Handles the team information.
     */
    private void handleTeamInfo() {
        Battle.clearTeam();
        byte memberCount = this.readByte();
        Game.player.teamId = this.readShortValue();
        int leaderId;
        Battle.leaderId = leaderId = this.readInt();

        for (int i = 0; i < memberCount; ++i) {
            int memberId = this.readInt();
            int packed = this.readUnsignedByte();
            // Low seven bits hold the level, the bit above them the gender
            int level = packed & 127;
            int gender = packed >> 7;
            int style = this.readUnsignedByte();
            int career = this.readUnsignedByte();
            int rank = this.readUnsignedByte();
            int title = this.readUnsignedByte();
            String memberName = this.readSmallString();
            Battle member;
            if ((member = BaseScreen.findInList(Game.teamMembers, memberId)) == null) {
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
            member.titleId = (byte) title;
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
        Game.hideOverlay();
    }

    /**
     * Shows a notice while screen 47 is open.
     */
    private void handleNoticeMessage() {
        String text = this.readString();
        if (Game.isTopState(47)) {
            ItemGrid.openDialog(text, 20);
        }

        Game.hideOverlay();
    }

    /**
     * Shows a notice with its type while screen 47 is open.
     */
    private void handleNoticeWithType() {
        String text = this.readString();
        ItemGrid.noticeType = this.readByte();
        if (Game.isTopState(47)) {
            ItemGrid.openDialog(text, 22);
        }

        Game.hideOverlay();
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
            ItemGrid.stallInfo = (new StringBuffer()).append(Game.text(1086)).append(this.readString()).toString();
            Game.dialogG = new ItemGrid(2, 7, 0);
            Game.dialogG.open();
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

                if (Game.dialogG.getGoods(slot) != null) {
                    ItemGrid.transferGoods(false, Game.dialogG, Game.dialogG.getGoods(slot), Game.dialogG.getGoods(slot).count);
                }

                ItemGrid.placeGoods(true, Game.dialogG, goods, goodsPosition, true, slot);
            }
        }

        byte listLength;
        ItemGrid.extraIds = new int[listLength = this.readByte()];

        for (i = 0; i < listLength; ++i) {
            ItemGrid.extraIds[i] = this.readInt();
        }

        if (mode == 0) {
            Game.setScene(3, true);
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

        Game.dialogA.rebuild();
        ItemGrid.selectedIndex = -1;
        Game.hideOverlay();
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
        Game.dialogA.rebuild();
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
        Game.hideOverlay();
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
                Game.addHistoryEntry(Game.text(1087), true);
            }
        }
    }

    /**
     * Replaces the bag contents, either from the packet or from copies of the current goods.
     */
    private void handleBagRefresh() {
        if (Game.screenId == 3) {
            if (Game.dialogA == null) {
                return;
            }

            ItemGrid.selectedGoods = null;
            byte mode = this.readByte();
            if (mode == 1) {
                Game.dialogA.previousItems = Game.dialogA.items;
                Game.dialogA.items = new Hashtable();
                byte goodsCount = this.readByte();

                for (int i = 0; i < goodsCount; ++i) {
                    DataReader reader = new DataReader(this.payload, this.readOffset);
                    Actor2 goods = Actor2.read(reader);
                    this.readOffset += reader.bytesRead();
                    Game.dialogA.addGoods(goods, goods.slot);
                }

                Game.dialogA.rebuild();
                ItemGrid.selectedIndex = -1;
            } else {
                Hashtable copies = new Hashtable();
                int capacity = Game.dialogA.capacity;

                for (int i = 0; i < capacity; ++i) {
                    Actor2 goods;
                    if ((goods = Game.dialogA.getGoods(i)) != null) {
                        Actor2 copy;
                        (copy = new Actor2()).copyFrom(goods);
                        copy.slot = goods.slot;
                        copies.put(new Integer(copy.slot), copy);
                    }
                }

                Game.dialogA.previousItems = Game.dialogA.items;
                Game.dialogA.items = copies;
                Game.dialogA.rebuild();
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
                int amount = this.readUnsignedByte();
                this.readByte();
                byte position = this.readByte();
                byte flag = this.readByte();
                DataReader reader = new DataReader(this.payload, this.readOffset);
                Actor2 goods;
                if ((goods = Actor2.read(reader)) != null) {
                    goods.count = (byte) amount;
                    goods.slot = position;
                    goods.tradeFlag = flag;
                    Game.offerGrid.removeGoods((int) position);
                    Game.offerGrid.addGoods(goods, position);
                    return;
                }
            } else {
                int itemId = this.readInt();
                int amount = this.readUnsignedByte();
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
                        copy.slot = toPosition;
                        copy.tradeFlag = flag;
                        source.count -= (byte) amount;
                        Game.offerGrid.addGoods(copy, toPosition);
                        if (source.count == 0) {
                            Game.ownGrid.removeGoods((int) fromPosition);
                            return;
                        }
                    } else if (target.count + amount <= target.maxCount) {
                        target.count += amount;
                        source.count -= amount;
                        if (source.count == 0) {
                            Game.ownGrid.removeGoods((int) fromPosition);
                        }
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
            int amount = this.readUnsignedByte();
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
                goods.tradeFlag = flag;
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
        if (Game.isTopState(47) && Game.bindPanel != null) {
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
                Game.showTextBriefly(Game.text(1088));
                return;
            case 2:
                Game.showTextBriefly(Game.text(1088));
                return;
            case 3:
                Game.showTextBriefly(Game.text(1088));
                return;
            case 4:
                Game.showTextBriefly(Game.text(1088));
                return;
            case 5:
                Game.showTextBriefly(Game.text(1088));
                return;
            case 6:
                Game.showTextBriefly(Game.text(1088));
                return;
            case 7:
            default:
                break;
            case 8:
                Game.showTextBriefly(Game.text(1089));
                break;
            case 9:
                Game.showTextBriefly(Game.text(1090));
                break;
            case 10:
                Game.showTextBriefly(Game.text(1091));
                break;
            case 11:
                Game.showTextBriefly(Game.text(1092));
                break;
            case 12:
                Game.showTextBriefly(Game.text(1093));
                break;
            case 13:
                Game.showTextBriefly(Game.text(1094));
        }

    }

    /**
     * Reads the team id and the leader id.
     */
    private void handleSetLimits() {
        Game.player.teamId = this.readShortValue();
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

    private void readStringTable3() {
        if (Game.serverStrings == null) {
            Game.serverStrings = new Hashtable();
        }

        // The table is cleared before reading, so keys missing from this packet disappear; a
        // non-positive count leaves the table empty.
        Game.serverStrings.clear();
        byte count = this.readByte();

        for (int i = 0; i < count; ++i) {
            short key = this.readShortValue();
            String value = this.readSmallString();
            Game.serverStrings.put(new Integer(key), value);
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

        Game.text(1095);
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
        Game.resetStateStack(29);
        Game.connectState = 0;
    }

    private void readStatus() {
        byte status = this.readByte();
        // The status byte is always consumed, even when it is not applied.
        if (Game.openMenuIndexed(21, Game.localizeString(162), Game.text(1096), 2)) {
            Game.requestType = status;
        }
    }

    private static void readNoop() {
        Game.text(1097);
    }

    private void readLevels() {
        byte playerCount = this.readByte();

        // Indices run from 1 to playerCount; every byte is read even when it overwrites
        // opponentValue, so with three players the last non-player byte wins.
        for (int i = 1; i <= playerCount; ++i) {
            if (i == Game.player.teamPosition) {
                Game.playerValue = this.readByte();
            } else {
                Game.opponentValue = this.readByte();
            }
        }

    }

    private void readPlayerUpdate() {
        byte subType;
        BaseScreen screen;
        // Sub-type 1 is a full record, 0 updates one field chosen by fieldId, and 2 sets a value
        // on one actor; other sub-types read nothing further.
        if ((subType = this.readByte()) == 1) {
            GameScreen.listX = this.readInt();
            GameScreen.listY = this.readInt();
            GameScreen.label1 = this.readSmallString();
            GameScreen.label4 = this.readSmallString();
            GameScreen.label3 = this.readSmallString();
            GameScreen.itemWidth = this.readInt();
            GameScreen.itemHeight = this.readUnsignedShort();
            GameScreen.fieldY = this.readUnsignedShort();
            GameScreen.fieldWidth = this.readUnsignedShort();
            GameScreen.columnSpacing = this.readByte();
            GameScreen.rowSpacing = this.readByte();
            GameScreen.fieldX = this.readByte();
            // A name found in the screen table replaces the label1 just read from the packet.
            if ((screen = BaseScreen.findInList(BaseScreen.units, GameScreen.listY)) != null) {
                GameScreen.label1 = screen.name;
            }

            Game.player.listX = GameScreen.listX;
        } else if (subType == 0) {
            byte fieldId;
            BaseScreen found;
            // An unknown fieldId reads no value, so any trailing data stays unread in the stream.
            switch(fieldId = this.readByte()) {
                case 0:
                    GameScreen.listX = this.readInt();
                    break;
                case 1:
                    GameScreen.listY = this.readInt();
                    if ((found = BaseScreen.findInList(BaseScreen.units, GameScreen.listY)) != null) {
                        GameScreen.label1 = found.name;
                    }
                    break;
                case 2:
                    GameScreen.label1 = this.readSmallString();
                    break;
                case 3:
                    GameScreen.label4 = this.readSmallString();
                    break;
                case 4:
                    GameScreen.label3 = this.readSmallString();
                    break;
                case 5:
                    GameScreen.itemWidth = this.readInt();
                    break;
                case 6:
                    GameScreen.itemHeight = this.readUnsignedShort();
                    break;
                case 7:
                    GameScreen.fieldY = this.readUnsignedShort();
                    break;
                case 8:
                    GameScreen.fieldWidth = this.readUnsignedShort();
                    break;
                case 9:
                    GameScreen.columnSpacing = this.readByte();
                    break;
                case 10:
                    GameScreen.rowSpacing = this.readByte();
                    break;
                case 11:
                    GameScreen.fieldX = this.readByte();
            }
        } else if (subType == 2) {
            int fieldId = this.readInt();
            int value = this.readInt();
            BaseScreen actor;
            if ((actor = BaseScreen.findInList(BaseScreen.units, fieldId)) != null) {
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
        String effectPath = StringUtil.trimSuffix(this.readFixedString(0, this.readByte()), "$");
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
        Game.charOffset = 0;
        Game.listTotal = mobCount;
        // When the new cap is below the previous page and the list is not empty, the selection
        // moves to the last entry; Game.listPage is updated only after this comparison, so the
        // order matters.
        if (Game.pageIndex > levelCap && mobTypeCount > 0) {
            Game.charOffset = mobTypeCount - 1;
        }

        Game.pageIndex = levelCap;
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


        Game.pushState(81);
        Holder.setMode(mapId);
        Game.drawState = 3;
        Game.refreshState();
    }

    private void readRegistry() {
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
        StatsReport.setMode(this.readInt(), this.readInt());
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
        GameConfig.websiteUrl = this.readString();
        System.out.println(new StringBuffer().append("url:").append(GameConfig.websiteUrl).toString());
    }

    private void flushBuffer() {
        // The real length (outPos) is written into header bytes 0-1 before sending, so every field
        // must be written before this call.
        this.buffer[0] = (byte) this.outPos;
        this.buffer[1] = (byte) (this.outPos >> 8);
        this.sendPacketBytes(this.buffer, this.outPos);
    }

    private void sendPacketBytes(byte[] packet, int size) {
        // The length is read back from the packet header rather than taken from outPos, so a
        // header size that disagrees with the bytes actually written is caught here.
        int length = SocketClient.parseLength(packet);
        int id = SocketClient.parseCommand(packet);
        StatsReport.bytesSent += (long)length;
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
            if (this.isConnected()) {
                long time;
                // The ping time is stored before sending, and only its low 32 bits go on the wire.
                Game.lastPing = time = Game.now();
                this.beginPacketWithLength(8, (short)-1);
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
        if ((versionBytes = StringUtil.getBytes(version, "UTF-8")) == null) {
            return;
        }

        byte[] textBytes = StringUtil.getBytes(text, "UTF-8");
        // 16 covers the four ints written below (code, text length, version length, client
        // version) plus the trailing constant int; with "240W" at 4 bytes and a 3-byte text, size
        // is 16 + 4 + 3 = 23.
        int size = 16 + versionBytes.length + textBytes.length;
        this.beginPacketWithLength(size, (short)513);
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
        this.beginPacketWithLength(8, (short)514);
        this.writeInt(value);
        this.flushBuffer();
    }

    public final void sendPacket519() {
        this.beginPacketWithLength(4, (short)519);
        this.flushBuffer();
    }

    public final void sendPacket523(int first, int second) {
        this.beginPacketWithLength(48, (short)523);
        this.writeInt(first);
        this.writeInt(second);
        this.writeInt(0);
        this.flushBuffer();
    }

    public final void sendPacket524(int target, short value) {
        try {
            this.beginPacketWithLength(0, (short)524);
            this.writeInt(target);
            this.writeShort(value);
            this.flushBuffer();
        } catch (Exception e) {
            // a failed send is ignored
        }

    }

    public final void sendPacket600(int value) {
        this.beginPacketWithLength(0, (short)600);
        this.writeInt(value);
        this.flushBuffer();

    }

    public final void sendPacket525() {
        this.beginPacketWithLength(4, (short)525);
        this.flushBuffer();
    }

    public final void sendPacket527(short first, short second, short third) {
        this.beginPacketWithLength(12, (short)527);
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
            LoginScreen.counters[2] = 1;
            SaveStore.transferRecord(true, 5);
        }

        this.writeInt(GameConfig.gameId);
        this.writeString(Game.sessionToken);
    }

    public final void sendCredentials5000(String user, String password, String extra) {
        if (user != null) {
            if (password != null) {
                byte[] passwordBytes = Game.charset.encode(password);
                byte[] userBytes = StringUtil.getBytes(user, "UTF-8");
                int extraLength = 0;
                // Extra text is counted only when it is non-empty; an empty or null extra writes a
                // zero length and no bytes.
                if (extra != null && extra.compareTo("") != 0) {
                    byte[] extraBytes = StringUtil.getBytes(extra, "UTF-8");
                    extraLength = extraBytes.length;
                }

                this.beginPacketWithLength(0, (short)5000);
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
                    this.writeBytes(StringUtil.getBytes(extra, "UTF-8"));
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
                byte[] userBytes = StringUtil.getBytes(user, "UTF-8");
                // The declared size leaves out the auth header and the last int written below.
                this.beginPacketWithLength(4 + userBytes.length + 4 + passwordBytes.length + 4, (short)5001);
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
                    byte[] userBytes = StringUtil.getBytes(user, "UTF-8");
                    // Each string carries a 4-byte length prefix; the final 4 is not matched by
                    // any field written below.
                    int size = 4 + userBytes.length + 4 + passwordBytes.length + 4 + extraPasswordBytes.length + 4;
                    this.beginPacketWithLength(size, (short)259);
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
                    byte[] userBytes = StringUtil.getBytes(user, "UTF-8");
                    byte[] extraBytes = StringUtil.getBytes(extra, "UTF-8");
                    int size = 4 + userBytes.length + 4 + passwordBytes.length + 4 + extraBytes.length + 4;
                    this.beginPacketWithLength(size, (short)263);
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
                        this.beginPacketWithLength(0, (short)270);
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
                    this.beginPacketWithLength(0, (short)272);
                    this.writeString(first);
                    this.writeString(second);
                    this.writeString(third);
                    this.flushBuffer();
                }
            }
        }
    }

    public final void sendPacket274(String text) {
        this.beginPacketWithLength(0, (short)274);
        this.writeString(text);
        this.flushBuffer();

    }

    public final void sendPacket275(String text) {
        this.beginPacketWithLength(0, (short)275);
        this.writeString(text);
        this.flushBuffer();

    }

    public final void sendPacket265() {
        this.beginPacketWithLength(0, (short)265);
        this.writeInt(11101);
        this.writeInt(GameConfig.gameId);
        this.writeInt(6);
        this.writeString(Game.sessionToken);
        this.flushBuffer();
    }

    public final void sendPacket267() {
        this.beginPacketWithLength(0, (short)267);
        this.flushBuffer();

    }

    public final void sendPacket4100() {
        this.beginPacketWithLength(0, (short)4100);
        this.writeInt(11101);
        this.writeAuthHeader();
        this.writeInt(6);
        this.flushBuffer();
    }

    public final void sendPacket518(int first, int second, int third, int fourth, String name) {
        if (name == null) {
            return;
        }

        byte[] nameBytes = StringUtil.getBytes(name, "UTF-8");
        this.beginPacketWithLength(0, (short)518);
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
        this.beginPacketWithLength(8, (short)515);
        this.writeInt(value);
        this.flushBuffer();

    }

    public final void sendPacket2500(int first, int second, long value) {
        this.beginPacketWithLength(0, (short)2500);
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
        this.beginPacketWithLength(0, (short)3006);
        // A new holder id is drawn on each call and stored before it is written, so the sent id
        // and Roster.holderId always match.
        Holder.holderId = Platform.nextSessionId();
        this.writeInt(value);
        this.writeInt(Holder.holderId);
        if (Holder.selected == null) {
            this.writeInt(0);
        } else {
            this.writeInt(Holder.selected.id);
        }

        this.flushBuffer();
        // The wait begins only after the packet has been flushed.
        Game.showOverlay(8);
    }

    private void readPacketList() {
        byte mode = this.readByte();
        int page = this.readInt();
        Holder.token = this.readInt();
        byte count;
        // Ids at or above 423 carry their own name on the wire, while lower ids are looked up
        // locally and read no string; names are numbered from 1, for example "1.".
        Holder.ids = new int[count = this.readByte()];
        Holder.names = new String[count];

        for(int i = 0; i < count; ++i) {
            int id = Holder.ids[i] = this.readInt();
            if (Holder.ids[i] >= 423) {
                Holder.names[i] = new StringBuffer().append(i + 1).append(".").append(this.readSmallString()).toString();
            } else {
                Holder.names[i] = new StringBuffer().append(i + 1).append(".").append(Game.getLocalizedString(0, id)).toString();
            }
        }

        Holder.extraIds = new int[this.readByte()];

        for(int i = 0; i < Holder.extraIds.length; ++i) {
            Holder.extraIds[i] = this.readInt();
        }

        // Mode 2 opens screen 81 and reuses the page value as the roster mode byte; other modes
        // load that page instead.
        if (mode == 2) {
            Holder.flagged = true;
            Game.resetStateStack(81);
            Holder.setMode((byte)page);
        } else {
            Holder.loadPage(page, true);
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
            NoticeList.addNotice(2, new StringBuffer().append(text.substring(0, marker)).append(ItemLog.itemName).append(text.substring(marker + 3)).toString());
        } else {
            NoticeList.addNotice(2, text);
        }

        // The full text, not the substituted notice, is sent, followed by item fields separated by
        // '^'.
        String fullText = new StringBuffer().append(text).append("^").append(ItemLog.itemType).append("^").append(ItemLog.itemId).append("^").append(ItemLog.itemSlot).append("^").append(ItemLog.itemValue).append("^").append(ItemLog.itemName).append("^").append(ItemLog.itemLevel).toString();
        byte[] textBytes = StringUtil.getBytes(fullText, "UTF-8");
        this.beginPacketWithLength(0, (short)769);
        this.writeByte(kind);
        this.writeInt(value);
        this.writeInt16(ItemLog.itemGroup);
        this.writeInt(textBytes.length);
        this.writeBytes(textBytes);
        this.flushBuffer();
        // The item state is cleared after sending, so each item detail is reported once.
        ItemLog.resetItemState();
    }

    public final void sendPacket2400() {
        this.beginPacketWithLength(0, (short)2400);
        String name = InventoryScreen.selectedName;
        // keep only the text after the last ']'
        int bracket = name.lastIndexOf(93);
        if (bracket != -1) {
            name = name.substring(bracket + 1);
        }

        byte[] nameBytes = StringUtil.getBytes(name, "UTF-8");
        this.writeInt(nameBytes.length);
        this.writeBytes(nameBytes);
        String lines = "";

        // Wrapped lines are joined without separators.
        for(int i = 0; i < InventoryScreen.wrappedLines.length; ++i) {
            lines = new StringBuffer().append(lines).append(InventoryScreen.wrappedLines[i]).toString();
        }

        byte[] lineBytes = StringUtil.getBytes(lines, "UTF-8");
        this.writeInt(lineBytes.length);
        this.writeBytes(lineBytes);
        this.writeInt(InventoryScreen.offerCount);
        this.writeInt(InventoryScreen.demandCount);
        this.writeInt16(ItemLog.itemGroup);
        this.writeInt16(ItemLog.itemExtra);
        this.flushBuffer();

    }

    public final void sendPacket2403() {
        this.beginPacketWithLength(0, (short)2403);
        this.flushBuffer();

    }

    public final void sendPacket4301(String text) {
        this.beginPacketWithLength(0, (short)4301);
        this.writeString(text);
        this.flushBuffer();

    }

    public final void sendPacket2405(int value) {
        this.beginPacketWithLength(0, (short)2405);
        this.writeInt(value);
        this.flushBuffer();

    }

    public final void sendPacket2409(int value) {
        this.beginPacketWithLength(0, (short)2409);
        this.writeInt(value);
        this.flushBuffer();

    }

    public final void sendPacket2407(int value) {
        this.beginPacketWithLength(0, (short)2407);
        this.writeInt(value);
        this.flushBuffer();

    }

    public final void sendPacket2411() {
        this.beginPacketWithLength(0, (short)2411);
        this.flushBuffer();

    }

    public final void sendPacket2410(int value) {
        this.beginPacketWithLength(0, (short)2410);
        this.writeInt(value);
        this.flushBuffer();

    }

    public final void sendPacket612(int value) {
        // A value of 1 only changes the prompt state and sends nothing.
        if (value == 1) {
            Prompt.setState(7);
        } else {
            Prompt.setState(0);
            this.beginPacketWithLength(6, (short)612);
            this.writeShort((short)value);
            this.flushBuffer();
        }

    }

    public final void sendPacket617(int value) {
        this.beginPacketWithLength(6, (short)617);
        this.writeShort((short)value);
        this.flushBuffer();

    }

    public final void sendPacket607(int value) {
        this.beginPacketWithLength(8, (short)607);
        this.writeInt(value);
        this.flushBuffer();

    }

    public final void sendPacket608(int first, int second) {
        this.beginPacketWithLength(10, (short)608);
        this.writeInt(first);
        this.writeShort((short)second);
        this.flushBuffer();

    }

    public final void sendPacket609(int first, int second, int kind, int fourth, byte extra) {
        this.beginPacketWithLength(13, (short)609);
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
        this.beginPacketWithLength(8, (short)638);
        this.writeInt(value);
        this.flushBuffer();

    }

    public final void sendPacket602(short first, short second) {
        this.beginPacketWithLength(14, (short)602);
        this.writeShort(first);
        this.writeShort(second);
        this.flushBuffer();

    }

    public final void sendPacket532(int value) {
        this.beginPacketWithLength(0, (short)532);
        this.writeInt(value);
        this.flushBuffer();

    }

    final void sendPacket1267() {
        this.beginPacketWithLength(4, (short)1267);
        this.flushBuffer();
    }

    final void sendPacket1226(short first, short second) {
        this.beginPacketWithLength(8, (short)1226);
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

        this.beginPacketWithLength(0, (short)601);
        if (targetId != -1 || actionId != -1) {
            this.writeInt(targetId);
            this.writeShort((short)actionId);
            Actor.recordSkill(actionId);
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
        ++Skill.cursor;
    }

    public final void sendPacket1268() {
        this.beginPacketWithLength(0, (short)1268);
        this.flushBuffer();
    }

    public final void sendSkillUse(Skill skill, BaseScreen target) {
        if (!Game.player.isActionLocked()) {
            if (skill.isCoolingDown()) {
                return;
            }

            // The same timestamp is stored on the skill and used to start its cooldown, so they
            // agree.
            long time = Game.now();
            skill.lastUsed = time;
            Game.cooldowns.start(skill.skillId, time);
            this.beginPacketWithLength(0, (short)958);
            this.writeInt16(skill.skillId);
            this.writeInt16(skill.kind);
            if (target != null) {
                this.writeInt(target.id);
            } else {
                this.writeInt(0);
            }

            this.flushBuffer();
        }
    }

    public final void sendPacket530() {
        this.beginPacketWithLength(0, (short)530);
        this.writeInt(Game.selectedButtonPosition);
        this.flushBuffer();

    }

    public final void sendSkillUseRecorded(Skill skill, int targetId) {
        if (!Game.player.isActionLocked()) {
            if (skill.isCoolingDown()) return;
            // This variant starts the cooldown from the skill's recorded value and leaves lastTime
            // unchanged.
            Game.cooldowns.start(skill.skillId, skill.lastUsed);
            this.beginPacketWithLength(0, (short)958);
            this.writeInt16(skill.skillId);
            this.writeInt16(skill.kind);
            this.writeInt(targetId);
            this.flushBuffer();
        }
    }

    public final void sendSkillUseTimed(Skill skill, int targetId) {
        if (!Game.player.isActionLocked()) {
            if (skill.isCoolingDown()) return;
            // This variant updates lastTime but never starts a cooldown.
            long time = Game.now();
            skill.lastUsed = time;
            this.beginPacketWithLength(0, (short)958);
            this.writeInt16(skill.skillId);
            this.writeInt16(skill.kind);
            this.writeInt(targetId);
            this.flushBuffer();
        }
    }

    public final void sendPacket800(int value) {
        this.beginPacketWithLength(8, (short)800);
        this.writeInt(value);
        this.flushBuffer();
    }

    public final void sendPacket805(int value) {
        this.beginPacketWithLength(8, (short)805);
        this.writeInt(value);
        this.flushBuffer();
    }

    public final void sendAck() {
        beginPacketWithLength(4, (short) 0x324);
        flushBuffer();
    }

    public final void sendNack() {
        beginPacketWithLength(4, (short) 0x32f);
        flushBuffer();
    }

    public final void sendByteOp(int id, byte value) {
        beginPacketWithLength(9, (short) 0x329);
        writeInt(id);
        writeByte(value);
        flushBuffer();
    }

    public final void sendRemove(int id) {
        beginPacketWithLength(8, (short) 0x32d);
        writeInt(id);
        flushBuffer();
    }

    public final void sendSelect(int id) {
        beginPacketWithLength(8, (short) 0x302);
        writeInt(id);
        flushBuffer();
    }

    public final void sendIntByteOp(int id, int value) {
        beginPacketWithLength(9, (short) 0x304);
        writeInt(id);
        writeByte((byte) value);
        flushBuffer();
    }

    public final void sendToggle(int id) {
        beginPacketWithLength(8, (short) 0x305);
        writeInt(id);
        flushBuffer();
    }

    public final void sendUpdate(int id) {
        beginPacketWithLength(8, (short) 0x307);
        writeInt(id);
        flushBuffer();
    }

    public final void sendVisible(int id) {
        beginPacketWithLength(8, (short) 0x308);
        writeInt(id);
        flushBuffer();
    }

    public final void sendStringPair(int id, String str1, String str2) {
        // A null in either string sends nothing at all, rather than an empty field.
        if (str1 == null || str2 == null) {
            return;
        }
        final byte[]  utf8Data = StringUtil.getBytes(str1, "UTF-8");
        final byte[] utf8Extra  = StringUtil.getBytes(str2, "UTF-8");
        // Three length-prefixed parts: the id (4), then 4 + bytes for each string. Two 3-byte
        // ASCII strings give 4 + 7 + 7 = 18, and the length passed adds 4 more, for 22.
        int len = 4 + (4 + utf8Data.length) + (4 + utf8Extra.length);
        beginPacketWithLength(4 + len, (short) 0x33e);
        writeInt(id);
        writeInt(utf8Data.length);
        writeBytes(utf8Data);
        writeInt(utf8Extra.length);
        writeBytes(utf8Extra);
        flushBuffer();
    }

    public final void sendWait(int id) {
        beginPacketWithLength(8, (short) 0x33f);
        writeInt(id);
        flushBuffer();
    }

    public final void sendEnable(int id, int value) {
        beginPacketWithLength(9, (short) 0x352);
        writeInt(id);
        writeByte((byte) value);
        flushBuffer();
    }

    public final void sendPause() {
        beginPacketWithLength(4, (short) 0x340);
        flushBuffer();
    }

    public final void sendNamedString(int id, String name) {
        final byte[]  utf8Data = StringUtil.getBytes(name, "UTF-8");
        // The id and the byte-count prefix come before the UTF-8 bytes. The count is in bytes, not
        // characters, so multi-byte text is prefixed correctly.
        beginPacketWithLength(8 + utf8Data.length + 4, (short) 0x342);
        writeInt(id);
        writeInt(utf8Data.length);
        writeBytes(utf8Data);
        flushBuffer();
    }

    public final void sendTripleOp(int id, int value, int flag) {
        beginPacketWithLength(4 + 4 + 4 + 1, (short) 0x341);
        writeInt(id);
        writeInt(value);
        writeByte((byte) flag);
        flushBuffer();
    }

    public final void sendExit(int id) {
        beginPacketWithLength(8, (short) 0x41d);
        writeInt(id);
        flushBuffer();
    }

    public final void sendTripleValue(int id, int value, int extra) {
        beginPacketWithLength(4 + 12, (short) 0x41e);
        writeInt(id);
        writeInt(value);
        writeInt(extra);
        flushBuffer();
    }

    public final void sendQuit() {
        beginPacketWithLength(4, (short) 0x354);
        flushBuffer();
    }

    public final void sendBoundsA() {
        beginPacketWithLength(4, (short) 0x376);
        if (Game.player != null) {
            writeInt(Game.player.id);
        } else {
            writeInt(0);
        }
        flushBuffer();
    }

    public final void sendBoundsB() {
        beginPacketWithLength(4, (short) 0x377);
        if (Game.player != null) {
            writeInt(Game.player.id);
        } else {
            writeInt(0);
        }
        flushBuffer();
    }

    public final void sendByteFlags(int id, byte lvl, byte cat) {
        // Layout is a flag byte (1 when a local player exists, else 0), an int id, a two-byte id,
        // cat, lvl, then the caller type. cat is written before lvl even though the parameters are
        // declared the other way round.
        beginPacketWithLength(4 + 4 + 1 + 3 + 1, (short) 0x370);
        if (Game.player != null) {
            writeByte((byte) 1);
            writeInt(Game.player.id);
        } else {
            writeByte((byte) 0);
            writeInt(ItemGrid.selectedId);
        }
        // id is narrowed to short before writeInt2, so values above 32767 wrap.
        writeInt16((short) id);
        writeByte(cat);
        writeByte(lvl);
        writeByte((byte) ItemGrid.callerType);
        flushBuffer();
    }

    public final void sendByteFlagsAlt(int id, byte lvl, byte cat) {
        beginPacketWithLength(8, (short) 0x373);
        if (Game.player != null) {
            writeInt(Game.player.id);
        } else {
            writeInt(0);
        }
        writeInt16(id);
        writeByte(cat);
        writeByte(lvl);
        flushBuffer();
    }

    public final void sendSwitchScene(int id, int pageIndex, boolean skip, boolean flags) {
        ItemGrid selected = null;
        // Assignment inside the condition is evaluated only when skip is false and the list is
        // non-empty. selected therefore stays null on every path that sends the packet. elementAt
        // throws if pageIndex is outside the list, rather than returning null.
        if ((skip || ItemGrid.entryList.size() <= 0
                || (selected = (ItemGrid) ItemGrid.entryList.elementAt(pageIndex)) == null)) {
            if (ItemGrid.callerType == 0) {
                sendStartup();
            }
            // selectedId is set before the packet begins, then overwritten in either branch below.
            // The int written afterwards is the local player id when a player exists, otherwise
            // id.
            ItemGrid.selectedId = id;
            beginPacketWithLength(0, (short) 0x3b8);
            if (Game.player != null) {
                writeByte((byte) 1);
                ItemGrid.selectedId = Game.player.id;
            } else {
                ItemGrid.selectedId = id;
                writeByte((byte) 0);
            }
            writeInt(ItemGrid.selectedId);
            // Bit 0 carries skip and bit 1 carries flags, so both true gives 3.
            writeByte((byte) ((skip ? 1 : 0) | (flags ? 2 : 0)));
            writeInt(pageIndex);
            flushBuffer();
            Game.setState(3);
            return;
        }
        // No packet is sent on this path. The grid at index pageIndex becomes active locally, and
        // currentGrid is only replaced when one is already set.
        ItemGrid.pageIndex = pageIndex;
        Game.activePanel = selected;
        if (Game.currentGrid != null) {
            (Game.currentGrid = Game.activePanel).refreshCursor();
        }
    }

    public final void sendSwitchSceneSimple(int id, int pageIndex, boolean skip) {
        // The id, pageIndex and skip arguments are ignored. This always takes the sending path with
        // page 0 and flags false.
        sendSwitchScene(id, 0, true, false);
    }

    public final void sendBoolOp(int id, boolean hasPayload) {
        beginPacketWithLength(9, (short) 0x20e);
        writeInt(id);
        if (hasPayload) {
            writeByte((byte) 1);
        } else {
            writeByte((byte) 0);
        }
        flushBuffer();
    }

    public final void sendByteArg(int id, byte value) {
        beginPacketWithLength(9, (short) 0x3c0);
        writeInt16(id);
        writeByte(value);
        flushBuffer();
    }

    public final void sendByteArgAlt(int id, byte value) {
        beginPacketWithLength(9, (short) 0x3c5);
        writeInt16(id);
        writeByte(value);
        flushBuffer();
    }

    public final void sendTwoByteArgs(int id, byte value1, byte value2) {
        beginPacketWithLength(8, (short) 0x3bc);
        writeInt16(id);
        writeByte(value1);
        writeByte(value2);
        flushBuffer();
    }

    public final void sendObjectA(Actor2 obj, boolean skip, byte flags) {
        beginPacketWithLength(0, (short) 0x3d8);
        if (Game.player != null) {
            writeInt(Game.player.id);
        } else {
            writeInt(0);
        }
        // With skip set, only the flag byte follows the player id. Otherwise flags and the
        // object's id and count are appended. obj may be null only when skip is true.
        if (skip) {
            writeByte((byte) 1);
        } else {
            writeByte((byte) 0);
            writeByte(flags);
            writeInt16(obj.itemId);
            writeInt16(obj.slot);
        }
        flushBuffer();
    }

    public final void sendObjectB(Actor2 obj, boolean skip, byte flags) {
        beginPacketWithLength(0, (short) 0x3c2);
        if (Game.player != null) {
            writeInt(Game.player.id);
        } else {
            writeInt(0);
        }
        if (skip) {
            writeByte((byte) 1);
        } else {
            writeByte((byte) 0);
            writeByte(flags);
            writeInt16(obj.itemId);
            writeInt16(obj.slot);
        }
        flushBuffer();
    }

    public final void sendPairA(int id, int value) {
        beginPacketWithLength(12, (short) 0x384);
        writeInt(id);
        writeInt(value);
        flushBuffer();
    }

    public final void sendTripleC(int id, int value1, int value2) {
        beginPacketWithLength(4 + 12, (short) 0x386);
        writeInt(id);
        writeInt(value1);
        writeInt(value2);
        flushBuffer();
    }

    public final void sendYield(int id) {
        beginPacketWithLength(8, (short) 0x38a);
        writeInt(id);
        flushBuffer();
    }

    public final void sendZoom(int id) {
        beginPacketWithLength(8, (short) 0x38f);
        writeInt(id);
        flushBuffer();
    }

    public final void sendWithBlock(int id, ItemGrid grid) {
        // The size result is discarded, and the packet body after the id is produced by saveGoods
        // between begin and flush.
        grid.usedCount();
        beginPacketWithLength(0, (short) 0x388);
        writeInt(id);
        Game.currentGrid.saveGoods();
        flushBuffer();
    }

    public final void sendStartup() {
        beginPacketWithLength(4, (short) 0x3a4);
        flushBuffer();
    }

    public final void sendAlpha(int id) {
        beginPacketWithLength(8, (short) 0x3d2);
        writeInt(id);
        flushBuffer();
    }

    public final void sendByteRange(byte value1, int value2, int value3) {
        beginPacketWithLength(0, (short) 0x7a0);
        writeByte(value1);
        writeByte((byte) value2);
        writeByte((byte) value3);
        flushBuffer();
    }

    public final void sendByteRangeB(byte value1, int value2, int value3) {
        beginPacketWithLength(0, (short) 0x34c);
        writeByte(value1);
        writeInt(value2);
        writeByte((byte) 6);
        flushBuffer();
    }

    public final void sendBeta(int id) {
        beginPacketWithLength(8, (short) 0x34e);
        writeInt(id);
        flushBuffer();
    }

    public final void sendBounds() {
        beginPacketWithLength(4, (short) 0x3c7);
        if (Game.player != null) {
            writeInt(Game.player.id);
        } else {
            writeInt(0);
        }
        flushBuffer();
    }

    public final void sendMixedA(byte value1, int value2, byte value3, int value4) {
        beginPacketWithLength(4 + 8, (short) 0x3c8);
        if (Game.player != null) {
            writeInt(Game.player.id);
        } else {
            writeInt(0);
        }
        writeByte(value1);
        writeInt16(value2);
        writeByte(value3);
        writeInt(value4);
        flushBuffer();
    }

    public final void sendMixedB(byte value1, int value2) {
        beginPacketWithLength(9, (short) 0x3c9);
        if (Game.player != null) {
            writeInt(Game.player.id);
        } else {
            writeInt(0);
        }
        writeByte(value1);
        writeInt(value2);
        flushBuffer();
    }

    public final void sendScriptCall(byte windowId, String str, byte scriptId, byte value, int curPage, byte param1,
            byte param2, byte param3, byte param4, byte param5, int eventType) {
        // Event types 0x74, 0x75 and 0x76 override value with 1, 2 and 3. Any other event keeps
        // the value passed in, and the result is also stored in Settings.kind.
        if (eventType == 0x74) {
            value = 1;
        } else if (eventType == 0x75) {
            value = 2;
        } else if (eventType == 0x76) {
            value = 3;
        }

        Settings.kind = value;
        // The page goes out one-based, so curPage 0 is sent as 1.
        int pageNo = curPage + 1;

        // The declared length counts str.length() characters. writeString may encode a different
        // number of bytes, so the figure is only exact when each character takes one byte.
        beginPacketWithLength(str.length() + 1 + 1 + 1 + 2 + 1 + 4, (short) 0xb54);
        writeByte((byte) 0x08);
        writeByte(windowId);
        writeString(str);

        writeByte(scriptId);
        writeByte(value);
        writeShort((short) pageNo);
        // The count byte says 4, and exactly four parameter bytes follow (param2 to param5).
        // param1 is not sent.
        writeByte((byte) 4); // 其实这里为4个参数

        writeByte(param2);
        writeByte(param3);
        writeByte(param4);
        writeByte(param5);
        flushBuffer();

    }

    public final void sendQuad(byte param1, int param2, int param3, int param4) {
        beginPacketWithLength(4 + 2 + 4 + 4, (short) 0xb55);
        writeByte(param1);
        writeByte((byte) param2);
        writeInt(param3);
        writeInt(param4);
        flushBuffer();
    }

    public final void sendGamma(int param1, int param2) {
    	beginPacketWithLength(0, (short) 0xb5a);
    	writeInt(param1);
        writeInt(param2);
        flushBuffer();
    }

    public final void sendDelta(int param1, int param2) {
        beginPacketWithLength(4, (short) 0xb59);
        writeInt(param1);
        writeInt(param2);
        flushBuffer();
    }

    public final void sendEpsilon(int param1) {
        beginPacketWithLength(4, (short) 0xb56);
        writeInt(param1);
        flushBuffer();
    }

    public final void sendZeta(int param1) {
        beginPacketWithLength(4, (short) 0xb5d);
        writeInt(param1);
        flushBuffer();
    }

    public final void sendDeltaByte(int param1, byte param2) {
        // The value goes out one-based and narrowed to a short. param2 is not written.
        param1++;
        beginPacketWithLength(0, (short) 0xb5b);
        writeByte((byte) 0x0a);
        writeShort((short) param1);
        writeByte((byte) 0x04);
        flushBuffer();
    }

    public final void sendEpsilonByte(int param1, byte param2) {
        param1++;
        beginPacketWithLength(0, (short) 0xb5c);
        writeByte((byte) 0x0b);
        writeShort((short) param1);
        writeByte((byte) 0x04);
        flushBuffer();
    }

    public final void sendTripleD(int param1, int param2, int param3) {
        beginPacketWithLength(4 + 4 + 4 + 4, (short) 0x3f0);
        writeInt(param1);
        writeInt(param2);
        writeInt(param3);
        writeInt(1);
        flushBuffer();
    }

    public final void sendMatrix(int[][] dims) {
        // Size is computed from the first row's length and assumes every row has that length. An
        // empty outer array throws on dims[0].
        beginPacketWithLength(2 + 2 + dims.length * 4 * dims[0].length, (short) 0x4c7);
        for (int i = 0; i < dims.length; i++) {
            for (int j = 0; j < dims[i].length; j++) {
                writeInt(dims[i][j]);
            }
        }
        flushBuffer();
    }

    public final void sendPairI(int id, int value) {
        beginPacketWithLength(12, (short) 0x4f2);
        writeInt(id);
        writeInt(value);
        flushBuffer();
    }

    public final void sendPairJ(int id, int value) {
        beginPacketWithLength(12, (short) 0x4f6);
        writeInt(id);
        writeInt(0);
        flushBuffer();
    }

    public final void sendKPairUnused(int id) {
        beginPacketWithLength(8, (short) 0x4f7);
        writeInt(id);
        flushBuffer();
    }

    public final void sendNoop1265() {
        beginPacketWithLength(0, (short) 0x4f1);
        flushBuffer();
    }

    public final void sendEpsilonNoop(int param1) {
        // Clears the cached goods before the request and refreshes game state after it has been
        // flushed.
        ItemGrid.lastGoods = null;
        beginPacketWithLength(0, (short) 0x899);
        writeInt(param1);
        writeByte((byte) 0);
        flushBuffer();
        Game.refreshAfterReset();
    }

    public final void sendValue2410(int id) {
        beginPacketWithLength(10, (short) 0x9ce);
        writeInt(id);
        writeShort((short) ItemGrid.chosenSlot);
        flushBuffer();
    }

    public final void sendValue2511(short amount) {
        beginPacketWithLength(10, (short) 0x9cf);
        writeInt(Game.player.gold);
        writeShort(amount);
        flushBuffer();
    }

    public final void sendIntArray(int id, int[] data) {
        beginPacketWithLength(0, (short) 0x899);
        writeInt(id);
        // The element count is sent as one byte, so arrays longer than 127 wrap to a negative or
        // wrong count.
        writeByte((byte) data.length);
        for (int i = 0; i < data.length; i++) {
            writeInt(data[i]);
        }
        flushBuffer();
    }

    public final void sendMenuKey(int menuKey) {
        // Sends two ints, the current Game.menuKey followed by the new key, under the current menu
        // id.
        int[] data = new int[]{Game.menuKey,menuKey};
        sendIntArray(Game.menuId, data);
    }

    public final void sendLoadNormal(int param1) {
        sendLoadFlag(param1, true, (byte) 0x01);
    }

    public final void sendLoadFlag(int param1, boolean param2, byte param3) {
        // param2 picks between two packet ids carrying the same body. The body after the first
        // byte is written by saveStrongGoods.
        if (param2) {
            beginPacketWithLength(0, (short) 0x431);
        } else {
            beginPacketWithLength(0, (short) 0x42e);
        }
        writeByte((byte) param1);
        Game.currentGrid.saveStrongGoods(param3);
        flushBuffer();
    }

    public final void sendEChi(int param1, int param2, int param3) {
        beginPacketWithLength(0, (short) 0x432);
        writeByte((byte) param3);
        writeInt(param1);
        writeByte((byte) param2);
        flushBuffer();
    }

    public final void sendNoop1076() {
        beginPacketWithLength(0, (short) 0x434);
        writeInt(0);
        flushBuffer();
    }

    public final void sendByteInt(byte param1, int param2) {
        beginPacketWithLength(0, (short) 0x435);
        writeByte(param1);
        writeInt(param2);
        flushBuffer();
    }

    public final void sendSixArgs(int param1, int param2, int param3, int param4, byte param5, int param6) {
        beginPacketWithLength(0, (short) 0x436);
        writeShort((short) param1);
        writeByte((byte) param2);
        writeByte((byte) param4);
        writeByte((byte) param3);
        writeByte(param5);
        writeInt(param6);
        flushBuffer();
    }

    public final void sendFiveArgs(int param1, int param2, int param3, byte param4, int param5) {
        beginPacketWithLength(0, (short) 0x437);
        writeByte((byte) param1);
        writeByte((byte) param3);
        writeByte((byte) param2);
        writeByte(param4);
        writeInt(param5);
        flushBuffer();
    }

    public final void sendByteIntPair(int param1, byte param2, int param3) {
        beginPacketWithLength(0, (short) 0x433);
        writeByte((byte) param3);
        writeInt(param1);
        writeByte(param2);
        flushBuffer();
    }

    public final void sendSingleByte(byte param1) {
        beginPacketWithLength(0, (short) 0xbc2);
        writeByte(param1);
        flushBuffer();
    }

    public final void sendShortOp(int param1, int param2, byte param3, short param4) {
        sendFullOp(param1, param2, param3, param4, true, false, 0, 0, 0);
    }

    public final void sendIntShortUnused(int param1) {
        // Sends once per confirmation. The flag is cleared before sending, so repeated calls send
        // nothing until it is set again.
        if (ItemGrid.confirmed) {
            ItemGrid.confirmed = false;
            sendFullOp(param1, 0, (byte) 0, (short) 0, false, false, 0, 0, 0);
        }
    }

    public final void sendFullOp(int param1, int param2, byte param3, short param4, boolean param5, boolean param6,
            int param7, int param8, int param9) {
        beginPacketWithLength(0, (short) 0x438);
        writeByte((byte) param1);
        writeInt(param2);
        writeByte(param3);
        writeByte((byte) param4);
        writeByte((byte) (param5 ? 1 : 0));
        // Optional fields nest. When param5 is true the packet ends after its flag. When param5 is
        // false a second flag follows, and param9, param7 and param8 come only when param6 is
        // true, in that order.
        if (!param5) {
            writeByte((byte) (param6 ? 1 : 0));
            if (param6) {
                writeByte((byte) param9);
                writeByte((byte) param7);
                writeByte((byte) param8);
            }
        }
        flushBuffer();
    }

    public final void sendNoop2287() {
        beginPacketWithLength(0, (short) 0x8ef);
        flushBuffer();
    }

    public final void sendNoop1087() {
        beginPacketWithLength(0, (short) 0x43f);
        flushBuffer();
    }

    public final void sendKPair(int param1, int param2) {
        beginPacketWithLength(0, (short) 0x440);
        writeByte((byte) param1);
        writeByte((byte) param2);
        flushBuffer();
    }

    public final void sendNoop2350() {
        beginPacketWithLength(0, (short) 0x92e);
        flushBuffer();
    }

    public final void sendNoop2351() {
        beginPacketWithLength(0, (short) 0x92f);
        if (Game.player != null) {
            writeInt(Game.player.id);
        } else {
            writeInt(0);
        }
        flushBuffer();
    }

    public final void sendTarget(BaseScreen screen) {
    	
    	int screenId = 0;
    	
    	if(screen!=null){
    		screenId = screen.id;
    	}
    	
        // lastTargetId keeps the last screen id sent, or 0 for no screen. Asking again for the
        // same id does nothing, so a repeated call only sends after a different screen was
        // requested in between. The id is stored before the visibility test, so a screen that
        // fails the test is still not retried.
        if(lastTargetId == screenId){
        	return;
        }
        lastTargetId = screenId;

    	// A null screen always sends, and its id is 0.
    	if(screen == null
                || screen.isVisible() 
                || screen.isBusy() 
                || screen.isIdle()){
        	
            beginPacketWithLength(8, (short) 0x843);
            writeInt(screenId);
            flushBuffer();
    	}
    }

    public final void sendValue1280(int param1) {
        beginPacketWithLength(8, (short) 0x500);
        writeInt(param1);
        flushBuffer();
    }

    public final void sendValue1282(int param1) {
        beginPacketWithLength(8, (short) 0x502);
        writeInt(param1);
        flushBuffer();
    }

    public final void sendValue1285(int param1) {
        beginPacketWithLength(0, (short) 0x505);
        writeInt(param1);
        flushBuffer();
    }

    public final void sendBlockA() {
        beginPacketWithLength(4, (short) 0x506);
        flushBuffer();
    }

    public final void sendBlockB() {
        beginPacketWithLength(4, (short) 0x507);
        flushBuffer();
    }

    public final void sendBlockC() {
        beginPacketWithLength(4, (short) 0x50f);
        flushBuffer();
    }

    public final void sendListOption(int listId, int listType, int entryId, int optionValue, int rankRow) {
        beginPacketWithLength(0, (short) 0x9c8);
        writeInt(listId);
        writeInt(listType);
        writeInt(entryId);
        writeInt(optionValue);
        writeInt(rankRow);
        flushBuffer();
    }

    public final void sendDescribeRequest(int listType, int entryId) {
        // Type 5 appends the selected rank row as a short. Every other type sends just the two
        // ints.
        if (listType == 5) {
            beginPacketWithLength(0, (short) 0x9c9);
            writeInt(listType);
            writeInt(entryId);
            writeShort(RankEntry.selected);
            flushBuffer();
        } else {
            beginPacketWithLength(0, (short) 0x9c9);
            writeInt(listType);
            writeInt(entryId);
            flushBuffer();
        }
    }

    public final void sendNoop2709(int param1) {
        beginPacketWithLength(0, (short) 0xa95);
        writeShort((short) param1);
        flushBuffer();
    }

    public final void sendNoop2708() {
        beginPacketWithLength(0, (short) 0xa94);
        flushBuffer();
    }

    public final void sendLongCursor(int param1, short param2) {
        beginPacketWithLength(10, (short) 0x58e);
        writeInt(param1);
        writeShort((short) -1);
        flushBuffer();
    }

    public final void sendShortIntByte(short param1, int param2, byte param3) {
        beginPacketWithLength(11, (short) 0x592);
        writeShort(param1);
        writeInt(param2);
        writeByte(param3);
        flushBuffer();
    }

    public final void sendShortIntByteAlt(short param1, int param2, byte param3) {
        beginPacketWithLength(11, (short) 0x594);
        writeShort(param1);
        writeInt(param2);
        writeByte(param3);
        flushBuffer();
    }

    public final void sendStringInt(int param1, String param2) {
        byte[] buf = StringUtil.getBytes(param2, "UTF-8");
        int len = buf.length;
        // The length prefix is the encoded byte count of param2, not its character count.
        beginPacketWithLength(len + 12, (short) 0x5a2);
        writeInt(param1);
        writeInt(len);
        writeBytes(buf);
        flushBuffer();
    }

    public final void sendByteIntByte(byte param1, int param2, byte param3) {
        beginPacketWithLength(0, (short) 0x5ac);
        writeByte(param1);
        writeInt(param2);
        writeByte(param3);
        flushBuffer();
    }

    public final void sendMixedFive(int param1, byte param2, short param3, int param4, byte param5) {
        beginPacketWithLength(0, (short) 0x5ae);
        writeInt(param1);
        writeByte(param2);
        writeShort(param3);
        writeInt(param4);
        writeByte(param5);
        flushBuffer();
    }

    private void readScripts() {
        byte code = readByte();
        if (code == 1) {
            // count comes from a signed byte, so values above 127 become negative and the loop
            // adds no rows, after the list has already been cleared.
            int count = readByte();
            RankEntry.entries.removeAllElements();
            RankEntry.highlight = -1;
            for (int i = 0; i < count; i++) {
                RankEntry entry = new RankEntry();
                entry.itemId = readShortValue();
                // The first value read is kept as the raw category byte because its top bit still
                // has to be tested below. The second value read becomes the score.
                int score = readUnsignedByte();
                entry.score = readUnsignedByte();
                entry.category = score;
                // bit 7 marks the highlighted entry
                if ((score >> 7 & 1) > 0) {
                    RankEntry.highlight = i;
                    entry.category = score - 128;
                }
                entry.level = readByte();
                entry.name = readFixedString(0, readByte());
                entry.setItem(entry.itemId, 0);
                entry.setMode(0);
                RankEntry.entries.addElement(entry);
            }
            Game.resetStateStack(48);
            Game.setLevelOffset(RankEntry.entries.size(), 5);
            RankEntry.firstVisible = 0;
            RankEntry.selected = 0;
        }
    }

    private void readSceneData() {
        int count;
        byte code = readByte();
        if (code == 1) {
            boolean skip = readByte() == 1;
            if (Game.dialogC == null) {
                // The grid is created once and then cleared on later replies, so items from an
                // earlier reply never remain.
                Game.dialogC = new ItemGrid(3, 12, 2);
            } else {
                Game.dialogC.clearAll();
            }
            short sceneId = readShortValue();
            count = readByte();
            for (int i = 0; i < count; i++) {
                // Actor2.read consumes a variable number of bytes from its own reader, so
                // readOffset has to be advanced by bytesRead after each item. Otherwise the next
                // item, and everything after the loop, would be parsed from the wrong position.
                DataReader reader = new DataReader(payload, readOffset);
                Actor2 actor = Actor2.read(reader);
                readOffset += reader.bytesRead();
                Game.dialogC.addGoods(actor, actor.slot);
            }
            // This reader is not followed by a readOffset update, so RankEntry.load must consume
            // the rest of the payload. Any field added after it would be read at a stale offset.
            DataReader reader = new DataReader(payload, readOffset);
            RankEntry.load(reader);
            Game.resetTextState();
            Game.clearPending();
            if (skip) {
                Game.resetStateStack(48);
            }
            Game.setScene(7, true);
            RankEntry.selected = sceneId;
            Game.drawState = 3;
        }
        Game.hideOverlay();
    }

    private void readMapData2() {
        byte code = readByte();
        if (code == 1) {
            if (Game.dialogC == null) {
                Game.dialogC = new ItemGrid(3, 12, 2);
            } else {
                Game.dialogC.clearAll();
            }
            short sceneId = readShortValue();
            RankEntry.title = readFixedString(0, readByte());
            RankEntry.total = readByte();
            int count = readByte();
            for (int i = 0; i < count; i++) {
                DataReader reader = new DataReader(payload, readOffset);
                Actor2 actor = Actor2.read(reader);
                readOffset += reader.bytesRead();
                Game.dialogC.addGoods(actor, actor.slot);
            }
            Game.resetTextState();
            Game.clearPending();
            Game.resetStateStack(48);
            Game.setScene(8, true);
            RankEntry.selected = sceneId;
            ItemGrid.refreshSoldList();
            Game.drawState = 3;
        }
        Game.hideOverlay();
    }

    private void readSoundData() {
        byte code = readByte();
        if (code == 1) {
            // Fields must be read in this exact order: scene, highlight row, length-prefixed
            // title, then four bytes.
            Game.addHistoryEntry(Game.text(1099), true);
            short sceneId = readShortValue();
            RankEntry.highlight = readByte();
            String title = readFixedString(0, readByte());
            byte value = readByte();
            byte value2 = readByte();
            byte value3 = readByte();
            byte value4 = readByte();
            if (Game.player != null) {
                Game.player.setBadge(sceneId, title, value, value2, value3, value4);
            }
        }
        Game.hideOverlay();
    }

    private void readSoundStop() {
        byte code = readByte();
        // finishUpdate runs whatever the result code, so the screen is released even when the
        // reply reports failure.
        if (code == 1) {
            Game.addHistoryEntry(Game.text(1100), true);
            if (Game.player != null) {
                Game.player.clearBadge();
            }
            RankEntry.highlight = -1;
        }
        Game.hideOverlay();
    }

    private void readEntityData() {
        byte code = readByte();
        if (code == 1) {
            int battleId = readInt();
            short sceneId = readShortValue();
            String title = readFixedString(0, readByte());
            byte value = readByte();
            byte value2 = readByte();
            byte value3 = readByte();
            byte value4 = readByte();
            // Updates for an unknown battle id are read fully and then dropped, so the offset
            // stays consistent.
            Battle battle = BaseScreen.findPlayer(battleId);
            if (battle != null) {
                battle.setBadge(sceneId, title, value, value2, value3, value4);
            }
        }
    }

    private void readEntityStop() {
        byte code = readByte();
        if (code == 1) {
            int battleId = readInt();
            Battle battle = BaseScreen.findPlayer(battleId);
            if (battle != null) {
                battle.clearBadge();
            }
        }
    }

    private void readSlotData() {
        byte code = readByte();
        if (code == 1) {
            short slotIndex = readShortValue();
            byte value = readByte();
            RankEntry entry = null;
            // Only an upper bound is checked. A negative short index from the reply would make
            // elementAt throw.
            if (slotIndex < RankEntry.entries.size()) {
                entry = (RankEntry) RankEntry.entries.elementAt(slotIndex);
            }
            if (entry != null) {
                entry.level = value;
            }
            // The message shows even when no entry matched the slot index.
            Game.addHistoryEntry(StringUtil.format(Game.text(1101), value), true);
        }
    }

   private void handleOpenDialog() {
      byte result = readByte();
      if (result == 1) {
         readByte();
         int amount = readInt();
         Battle battle = BaseScreen.findPlayer(readInt());
         if (battle != null) {
            if (battle == Game.player) {
               Game.addHistoryEntry(Game.text(1102) + amount + "！", true);
            }

            // Clears alert 3 once the amount passes 10, matching the threshold used in
            // handleUpdateSlot.
            if (amount > 10) {
               Game.removeEffect(3);
            }
         }
      }

      Game.hideOverlay();
   }

   private void handleUpdateSlot() {
      byte result = readByte();
      if (result == 1) {
         int index = readInt();
         int score = readInt();
         RankEntry entry;
         // The index is range-checked because it comes from the packet; the alert logic below
         // still runs for an out-of-range index.
         if (index < RankEntry.entries.size() && index >= 0 && (entry = (RankEntry)RankEntry.entries.elementAt(index)) != null) {
            entry.score = score;
            RankEntry.stats[3] = score;
         }

         // A score of 10 or less raises alert 3, and low-level players also get a tip popup for
         // five seconds.
         if (score <= 10) {
            Game.addEffect(3);
            if (Game.player.level < 30) {
               Popup.show(65, 16, 180, 1, 5000, Game.localizeString(377));
            }
         } else if (score > 10) {
            Game.removeEffect(3);
         }
      }

   }

   private void handleMessageOk() {
      byte result = readByte();
      if (result == 1) {
         Game.addHistoryEntry(Game.text(1103), true);
         sendByteRange((byte)0, 0, (byte)0);
      }

      Game.hideOverlay();
   }

   private void handleSetText() {
      byte result = readByte();
      if (result == 1) {
         short index;
         // Only the highlighted entry's text updates the player's badge; any other index skips
         // reading the text bytes.
         if ((index = readShortValue()) != -1 && index == RankEntry.highlight) {
            byte length = readByte();
            Game.player.badge.text = readFixedString(0, length);
         }

         Game.addHistoryEntry(Game.text(1104), true);
         sendByteRange((byte)0, 0, (byte)0);
      } else {
         Game.addHistoryEntry(Game.text(1105), true);
      }

   }

   private void handleSetItemText() {
      byte result = readByte();
      if (result == 1) {
         Battle battle = BaseScreen.findPlayer(readInt());
         if (battle != null && battle.badge != null) {
            byte length = readByte();
            battle.badge.text = readFixedString(0, length);
         }
      }

   }

   private void handleLoadPageTable() {
      byte result = readByte();
      // These three option fields are read before the result check, so they are consumed and
      // stored even when the result is not 1.
      RankEntry.optionA = readByte();
      RankEntry.optionB = readInt();
      RankEntry.optionC = readByte();
      if (result == 1) {
         byte count = readByte();
         RankEntry.entries.removeAllElements();
         RankEntry.highlight = -1;

         // The count is a signed byte, so a value above 127 reads as negative and the loop adds no
         // rows.
         for(int i = 0; i < count; ++i) {
            RankEntry entry;
            (entry = new RankEntry()).itemId = readShortValue();
            int category = readUnsignedByte();
            entry.score = readUnsignedByte();
            entry.category = category;
            // the high bit marks the highlighted entry
            if ((category >> 7 & 1) > 0) {
               RankEntry.highlight = i;
               entry.category = category - 128;
            }

            entry.level = readByte();
            entry.name = readFixedString(0, readByte());
            entry.setItem(entry.itemId, 0);
            entry.setMode(0);
            RankEntry.entries.addElement(entry);
         }

         Game.resetStateStack(48);
         Game.setLevelOffset(RankEntry.entries.size(), 5);
         RankEntry.firstVisible = 0;
         RankEntry.selected = 0;
      }

   }

   public final void sendListRequest() {
      beginPacketWithLength(4, (short)2600);
      flushBuffer();
   }

   public final void sendJoinRequest(int id) {
      beginPacketWithLength(8, (short)2602);
      writeInt(id);
      flushBuffer();
   }

   public final void sendApply(int id) {
      beginPacketWithLength(8, (short)2604);
      writeInt(id);
      flushBuffer();
   }

   public final void sendQuit(int id) {
      beginPacketWithLength(8, (short)2606);
      writeInt(id);
      flushBuffer();
   }

   private void handleLoadList() {
      byte result = readByte();
      if (result == 1) {
         readInt();
         byte count = readByte();
         ListScreen.entries.removeAllElements();
         ListScreen entry;
         (entry = new ListScreen()).label = Game.text(1106);
         entry.entryId = -1;
         entry.shadowColor = -13032703;
         entry.textColor = -597591;
         ListScreen.entries.addElement(entry);

         for(int i = 0; i < count; ++i) {
            (entry = new ListScreen()).entryId = readUnsignedShort();
            readUnsignedShort();
            entry.textColor = readInt();
            entry.shadowColor = readInt();
            entry.label = readFixedString(0, readByte());
            ListScreen.entries.addElement(entry);
         }

         ListScreen.selectedIndex = 0;
         ListScreen.topIndex = 0;
         Game.resetStateStack(70);
         ListScreen.setState(1);
      }

   }

   private void handleSetTitle() {
      byte result = readByte();
      if (result == 1) {
         ListScreen.text = readFixedString(0, readByte());
         ListScreen.setState(4);
      }

   }

   private void handleUpdateBinding() {
      // Result 4 carries a pending request id and a string instead of group details.
      if (readByte() != 4) {
         // A group id of -1 means the player has no group and no further group fields follow.
         if (readInt() != -1) {
            Game.player.groupId = readInt();
            Game.player.groupIcon = readInt();
            byte length = readByte();
            Game.player.groupName = readFixedString(0, length);
         } else {
            Game.player.groupName = null;
         }

         ListScreen.setState(1);
      } else {
         Game.player.groupRequestId = readShortValue();
         readSmallString();
      }

   }

   private void handleRemoveEntry() {
      byte result;
      if ((result = readByte()) != 4) {
         String label = readFixedString(0, readByte());

         for(int i = 0; i < ListScreen.entries.size(); ++i) {
            ListScreen entry;
            if ((entry = (ListScreen)ListScreen.entries.elementAt(i)).label.equals(label)) {
               ListScreen.entries.removeElementAt(i);
               // Result 1 removes the entry quietly; other non-4 results also show a notice naming
               // the removed label.
               if (result != 1) {
                  Game.addHistoryEntry(Game.text(1107) + label + "】！", true);
               }
               break;
            }
         }
      } else {
         Game.player.groupRequestId = -1;
      }

   }

   private void handleUpdateEntry() {
      Battle battle;
      if (readByte() != 4) {
         if ((battle = BaseScreen.findPlayer(readInt())) != null) {
            if (readInt() != -1) {
               battle.groupId = readInt();
               battle.groupIcon = readInt();
               battle.groupName = readFixedString(0, readByte());
            } else {
               battle.groupName = null;
            }
         }
      } else if ((battle = BaseScreen.findPlayer(readInt())) != null) {
         battle.groupRequestId = readShortValue();
      }

   }

   public final void sendTargetedMessage(int code, int channel, String text, byte style) {
      byte[] data = StringUtil.getBytes(text, "UTF-8");
      int length = data.length;
      // The 14 extra bytes cover the fixed fields written below; the text length is sent as one
      // byte, so text over 255 UTF-8 bytes gets a wrong length prefix.
      beginPacketWithLength(length + 14, (short)1204);
      if (Game.chatTarget != null) {
         writeByte((byte)1);
         writeInt(Game.chatTarget.id);
      } else {
         writeByte((byte)0);
         writeInt(ItemGrid.selectedId);
      }

      writeInt16((short)code);
      writeByte((byte)channel);
      writeByte(style);
      writeByte((byte)length);
      writeBytes(data);
      flushBuffer();
   }

   public final void sendChannelMessage(int targetId, int channel, String text) {
      byte[] data = StringUtil.getBytes(text, "UTF-8");
      int length = data.length;
      // Ten fixed bytes plus the text; as with the other chat packets the length prefix is a
      // single byte.
      beginPacketWithLength(length + 10, (short)1200);
      writeInt(targetId);
      writeByte((byte)channel);
      writeByte((byte)length);
      writeBytes(data);
      flushBuffer();
   }

   public final void sendBroadcast(String text) {
      byte[] data = StringUtil.getBytes(text, "UTF-8");
      int length = data.length;
      beginPacketWithLength(length + 5, (short)1203);
      writeByte((byte)length);
      writeBytes(data);
      flushBuffer();
   }

   private void handleBroadcastMessage() {
      Game.broadcastId = readUnsignedInt();
      Game.broadcastType = readByte();
      Game.broadcastTime = readUnsignedInt();
      Game.broadcastSender = readFixedString(0, readByte());
      Game.broadcastText = readFixedString(0, readByte());
      Game.openMenuIndexed(23, Game.text(249), "^b" + Game.broadcastSender + Game.text(1108) + Game.broadcastType + Game.text(1109) + Game.broadcastText + "^b", 282, 30000L);
   }

   private void handleLoadTable() {
      String table = readString();
      new StringBuffer("TempDebug Start receive CMG_STR = ").append(table).toString();
      String[] rows;
      // Rows split on semicolons and cells on commas; the column count comes from the first row
      // only, so a longer later row is cut and a shorter one leaves null cells.
      Game.tableRows = (rows = StringUtil.split(table, ";")).length;
      Game.tableColumns = StringUtil.split(rows[0], ",").length;
      Game.tableCells = new String[Game.tableRows][Game.tableColumns];

      for(int row = 0; row < Game.tableRows; ++row) {
         for(int column = 0; column < Game.tableColumns; ++column) {
            if (column < StringUtil.split(rows[row], ",").length) {
               Game.tableCells[row][column] = StringUtil.split(rows[row], ",")[column];
            }
         }
      }

      Game.hideOverlay();
   }

   private void handleShowStyleCoin() {
      int uiStyle = readInt();
      new StringBuffer("receive uiStyle = ").append(uiStyle).toString();
      int coin = readInt();
      new StringBuffer("receive CMG_COIN = ").append(coin).toString();
      Game.hideOverlay();
   }

   private void handleCheckResult() {
      byte result;
      if ((result = readByte()) == 1) {
         LoginScreen.startConnection(3);
      } else if (result == 0) {
         Game.showTextBriefly(Game.text(1112));
      }

      Game.hideOverlay();
   }

   private void handleConfirm() {
      byte result = readByte();
      int alertId = readInt();
      byte hasText = readByte();
      String text = null;
      // The text is optional; when absent, the popup is shown with a null text.
      if (hasText == 1) {
         text = readSmallString();
      }

      if (result == 0) {
         Game.addEffect(alertId);
         Popup.show(65, 16, 180, 1, 5000, text);
         // Alert 20 also stamps the current time into slot 3 of the alert times.
         if (alertId == 20) {
            Game.effectStartTimes[3] = Game.now();
         }
      } else if (result == 1) {
         Game.removeEffect(alertId);
      }

   }

   private void handleLoginInfo() {
      byte result = readByte();
      LoginScreen.username = readSmallString();
      LoginScreen.password = readSmallString();
      Game.closeDialog();
      if (result == 1) {
         Game.openMenuIndexed(26, Game.text(1113), StringUtil.format(Game.text(1114), LoginScreen.username, LoginScreen.password), 0);
      } else {
         Game.showTextBriefly(Game.text(1115));
      }

      Game.hideOverlay();
   }

   public final void sendTargetRequest() {
      if (Battle.target != null && !Game.player.isDead() && !Game.player.hasStatus(8)) {
         if (Battle.target.isTargetable()) {
            beginPacketWithLength(8, (short)643);
            writeInt(Battle.target.id);
            flushBuffer();
         }

      }
   }

   public final void sendTargetAction(byte action, int targetId, int value) {
      beginPacketWithLength(13, (short)644);
      writeByte(action);
      writeInt(targetId);
      writeInt(value);
      flushBuffer();
   }

   public final void sendTargetSelect(int targetId) {
      beginPacketWithLength(8, (short)645);
      writeInt(targetId);
      flushBuffer();
   }

   public final void sendText(String text) {
      if (text == null) {
         // A null text is sent as an empty string with length 0 rather than skipped.
         text = "";
      }

      byte[] data = StringUtil.getBytes(text, "UTF-8");
      int length = data.length;
      beginPacketWithLength(length + 12, (short)2153);
      writeInt(Game.player.id);
      writeInt(length);
      writeBytes(data);
      flushBuffer();
   }

   public final void sendTextList(String[] texts) {
      if (texts != null) {
         // A size of 0 is passed for packets whose body length varies with their content.
         beginPacketWithLength(0, (short)2154);
         writeInt(Game.player.id);
         writeByte((byte)texts.length);

         for(int i = 0; i < texts.length; ++i) {
            writeString(texts[i]);
         }

         flushBuffer();
      }
   }

   public final void sendTextFor(int id, String text) {
      if (text != null) {
         byte[] data = StringUtil.getBytes(text, "UTF-8");
         beginPacketWithLength(12 + data.length, (short)338);
         writeInt(id);
         writeInt(data.length);
         writeBytes(data);
         flushBuffer();
      }
   }

   public final void sendValues(int first, int second, int third, int fourth) {
      beginPacketWithLength(20, (short)1125);
      writeInt(first);
      writeInt(second);
      writeInt(third);
      writeInt(fourth);
      flushBuffer();
   }

   public PacketHandler() {
      buffer = new byte[1024];
      outPos = 0;
   }

   public final boolean connect(String address, boolean flag) {
      // The flag argument is ignored and true is always passed.
      return openConnection(address, true, (String[])null);
   }

   public final boolean openConnection(String address, boolean connectFlag, String[] options) {
      if (connection != null && connection.isActive()) {
         connection.close();
         connection = null;
      }

      this.busy = connectFlag;
      connection = new SocketClient(address, connectFlag, options);
      // Always returns false; the outcome of the connection is learned later through isActive and
      // state.
      return false;
   }

   public final boolean isConnected() {
      return connection == null ? false : connection.isActive();
   }

   public final void update() {
      // Connection state 2 is given 30 seconds from connectTime before it is closed; a connectTime
      // of 0, as set by disconnect, disables this timeout.
      if (connection != null && connection.state == 2 && connectTime > 0L) {
         long elapsed;
         if ((elapsed = Game.now() - connectTime) > 30000L) {
            connection.close();
         }
      }

      parsePackets();
   }

   public final void disconnect() {
      if (connection != null) {
         connection.close();
         connection.release();
         connection.active = false;
         connection = null;
      }

      connectTime = 0L;
      // The send buffer is dropped here and only the constructor allocates it, so any send after
      // disconnect has no buffer to write into.
      buffer = null;
      LoginScreen.connecting = false;
      TeamMenu.connected = false;
   }

   private void handleLogin() {
      this.handleLoginResult(false);
   }

   private void handleLoginResult(boolean withOwner) {
      try {
         int creatureId = readInt();
         int param = readInt();
         Creature creature;
         if ((creature = BaseScreen.findCreature(creatureId)) == null) {
            creature = new Creature();
         }

         byte type = readByte();
         byte direction = readByte();
         short spriteId = readShortValue();
         byte status = readByte();
         int mapId = readInt();
         short x = readShortValue();
         short y = readShortValue();
         String name = readFixedString(0, readByte());
         byte subType = readByte();
         short targetX = 0;
         short targetY = 0;
         // Types 11 and 12 carry two extra coordinates and a mount flag; other types send none,
         // and targetX and targetY stay 0.
         if (type == 11 || type == 12) {
            targetX = readShortValue();
            targetY = readShortValue();
            creature.mounted = readByte() == 1;
            if (type == 12) {
               creature.resetState();
               creature.setAction(45);
            }
         }

         creature.alpha = 100;
         creature.owner = null;
         // Fields for the owner block are only read when the creature is on the current map; a
         // creature on another map leaves those bytes unread, so nothing after this packet body
         // may depend on them being consumed.
         if (mapId == Game.mapId) {
            if (withOwner) {
               if (readByte() == 1) {
                  byte faction = readByte();
                  byte look = readByte();
                  creature.owner = new Battle();
                  creature.owner.init("", 0, look, (byte)0);
                  creature.owner.faction = faction;
                  // Only reached when a ownership flag of 1 was read; if this flag is 1 but the
                  // earlier one was 0, owner is still null here and the catch below swallows the
                  // resulting exception, dropping the creature.
                  this.readAttributes(creature.owner, false);
               }

               if (readByte() == 1) {
                  byte length = readByte();
                  creature.owner.groupName = readFixedString(0, length);
                  creature.owner.groupId = readInt();
                  creature.owner.groupIcon = readInt();
               } else {
                  creature.owner.groupName = null;
               }
            }

            creature.spriteId = spriteId;
            int spriteIndex = Game.getSpriteIndex(spriteId);
            creature.sprite = creature.owner == null ? SpriteCache.getSprite(spriteIndex) : creature.owner.sprite;
            creature.setIdentity(name, creatureId, param);
            creature.place(mapId, x, y, direction);
            creature.type = type;
            creature.subType = subType;
            creature.targetX = targetX;
            creature.targetY = targetY;
            creature.state = status;
            // A repeat login for the same id updates the creature already in the list.
            if (!BaseScreen.creatures.contains(creature)) {
               BaseScreen.creatures.addElement(creature);
            }
         }
      } catch (Exception e) {
      }

   }

   private void writePkOrder(byte order, BaseScreen challenger, BaseScreen accepter) {
      writeByte(order);
      if (challenger != null) {
         writeInt(challenger.id);
      } else {
         writeInt(Battle.defaultChallengerId);
      }

      if (accepter != null) {
         writeInt(accepter.id);
      } else {
         writeInt(Battle.defaultAccepterId);
      }

      if (challenger != null && accepter != null) {
         new StringBuffer("send order of pk ").append(order).append("challenger id").append(challenger.userId).append("accepter id").append(accepter.userId).toString();
      }
   }

   final void sendPkChallenge(BaseScreen challenger, BaseScreen accepter) {
      beginPacketWithLength(13, (short)1260);
      this.writePkOrder((byte)1, challenger, accepter);
      flushBuffer();
   }

   final void sendPkAccept(BaseScreen challenger, BaseScreen accepter) {
      beginPacketWithLength(13, (short)1260);
      this.writePkOrder((byte)2, challenger, accepter);
      flushBuffer();
   }

   final void sendPkRefuse(BaseScreen challenger, BaseScreen accepter) {
      beginPacketWithLength(13, (short)1260);
      this.writePkOrder((byte)3, challenger, accepter);
      flushBuffer();
   }

   final void sendPkCancel(BaseScreen challenger, BaseScreen accepter) {
      beginPacketWithLength(13, (short)1260);
      this.writePkOrder((byte)5, challenger, accepter);
      flushBuffer();
   }

   final void sendLogin() {
      if (Game.player != null) {
         beginPacketWithLength(0, (short)400);
         writeInt(Game.serverId);
         writeInt(Game.player.id);
         writeInt(Game.player.mapId);
         writeShort((short)Game.player.tileX);
         writeShort((short)Game.player.tileY);
         writeBytes(Game.sessionData);
         new StringBuffer("LOGIN KEY = ").append(Game.loginKey).toString();
         byte[] data = StringUtil.getBytes(Game.loginKey, "UTF-8");
         writeInt(data.length);
         writeBytes(data);
         flushBuffer();
      }
   }

   private void sendRequestId(int id) {
      beginPacketWithLength(0, (short)2253);
      writeInt(id);
      flushBuffer();
   }

   /** True while SocketClient is still opening the link (its state 1). */
   public final boolean isConnecting() {
      return connection != null && connection.state == 1;
   }

   /** SocketClient opens the link in its own thread, so there is no step to run here. */
   public final void continueConnect() {
   }

   /** Opens the game link again to the server picked last (Game.serverUrl). */
   public final void reconnect() {
      connect(Game.serverUrl, true);
   }

   /** An empty request: the command id alone (3101 asks for the SMS entry, answered by 3101/3111). */
   public final void sendFlush(int id) {
      beginPacketWithLength(0, (short)id);
      flushBuffer();
   }

   // Game calls the requests below. Those that stand for no sender, opcode or reply handler in the
   // program send nothing; the others call the sender of their request.
   public final void request(String text) {
   }

   // GameScreen's two entry requests have no known opcode either (GameScreen is not dispatched).
   public final void requestEntry(int id) {
   }

   public final void requestEntryInfo(int id) {
   }

   public final void cancelRequest() {
   }

   public final void sendUseSkill(int targetId) {
   }

   public final void sendInteract(int id) {
      sendPacket607(id);
   }

   public final void requestMap(int mapId) {
   }

   public final void answerTeamInvite(int groupId, int inviteId, int answer) {
   }

   public final void answerFriendRequest(int inviterId, byte answer) {
   }

   public final void answerChoice(int targetId, int pointId, int buttonId, int[] tabIds) {
   }

   public final void answerGuildInvite(int requestId, int requesterId, int answer) {
   }

   // Dialog 5 (the request 771) answers with 772; the requester hears the result as 777.
   public final void answerRequest(int requesterId, int answer) {
      sendIntByteOp(requesterId, answer);
   }

   // Dialog 6 (the join request 849) answers with 850.
   public final void answerJoin(int requesterId, int answer) {
      sendEnable(requesterId, answer);
   }

   // Dialog 21 (reply 2302) sends its byte back with 2303.
   public final void sendRequest(byte type) {
      sendFlag(type);
   }

   public final void acceptOffer(int offerId, int count, String name, byte kind) {
   }

   public final void declineOffer(String name) {
   }

   // The custom menu's info button (Game, dialog 25) asks for the item's detail as replies 2501
   // and 2903 do: the 966 request.
   public final void requestInfo(int id) {
      sendShortRequest(id);
   }

   public final void sendStop() {
   }

   // Game sends the stats report the server asked for (3050) while StatsReport.dirty is set.
   public final void sendNameInfo() {
      sendStats();
   }

   public final void sendEntry(int id) {
   }

   // Role menu items 16 to 18: the player list request 1952, answered by reply 1952.
   public final void requestList(int kind, int page, boolean refresh) {
      sendByteRange((byte)kind, page, refresh ? 1 : 0);
   }

   public final void sendGoto(int id) {
   }

   // Likewise without a sender: PageCacheScreen's reload (after GameConfig.configMode changes).
   public final void reload() {
   }

   // ItemMenu's skill option 384: the empty 2708, between its neighbours' 2707 (382) and 2709 (383).
   public final void sendOptionRequest() {
      sendNoop2708();
   }

   final void sendShortRequest(int value) {
      beginPacketWithLength(0, (short)966);
      writeShort((short)value);
      flushBuffer();
   }

   final void sendFlag(byte flag) {
      beginPacketWithLength(0, (short)2303);
      writeByte(flag);
      flushBuffer();
   }

   final void sendOptionIndexes() {
      beginPacketWithLength(0, (short)2701);
      writeByte((byte)OptionsMenu.valueIndexes.length);
      writeBytes(OptionsMenu.valueIndexes);
      flushBuffer();
   }

   final void sendSkillSlots(int[] skills) {
      beginPacketWithLength(0, (short)2707);
      byte count = 0;

      // First pass counts the non-empty slots because the count byte must precede the entries.
      for(int i = 0; i < skills.length; ++i) {
         if (skills[i] != 0) {
            ++count;
         }
      }

      writeByte(count);
      if (count == 0) {
         flushBuffer();
      } else {
         for(int i = 0; i < skills.length; ++i) {
            if (skills[i] != 0) {
               int slot = i + 1;
               Skill skill;
               (skill = Skill.findById(skills[i] & 0xfffffff)).setFlagged(true);
               // Keeps only bit 7 of the existing flags and puts the 1-based slot number in the
               // low bits; slot 0 is never sent, since index 0 becomes slot 1.
               skill.flags &= 0x80;
               skill.flags |= slot;
               writeInt(skills[i] & 0xfffffff);
               writeInt(skill.flags);
            }
         }

         flushBuffer();
      }
   }

   final void sendOptionCodes() {
      beginPacketWithLength(0, (short)2702);
      short[] codes = OptionsMenu.buildOptionCodes(GameConfig.currentSlot);
      writeByte((byte)codes.length);

      for(int i = 0; i < codes.length; ++i) {
         this.writeShort(codes[i]);
      }

      flushBuffer();
      OptionsMenu.applyOptions();
   }

   final void sendOptionValues() {
      beginPacketWithLength(0, (short)2706);
      writeByte((byte)OptionsMenu.optionValues.length);
      writeBytes(OptionsMenu.optionValues);
      flushBuffer();
   }

   public final void sendStats() {
      String report = StatsReport.buildReport();
      beginPacketWithLength(0, (short)3051);
      writeInt(StatsReport.mode);
      writeInt(StatsReport.flags);
      byte[] data;
      // A null byte array writes a 4-byte zero, while a present one writes a 2-byte length, so the
      // two cases differ in width.
      if ((data = StringUtil.getBytes(report, "UTF-8")) == null) {
         writeInt(0);
      } else {
         writeShort((short)data.length);
         writeBytes(data);
      }

      flushBuffer();
   }

   public final void sendToggle(boolean enabled) {
      beginPacketWithLength(0, (short)653);
      writeByte(enabled ? (byte)1 : (byte)0);
      flushBuffer();
   }

   private void readAttributes(Battle battle, boolean full) {
      if (battle != null) {
         if (full) {
            // The full form always carries all ten attributes in index order, then a trailing int
            // that is read and discarded to keep the stream aligned.
            for(int i = 0; i < 10; ++i) {
               battle.setAttribute((byte)i, this.readShortValue());
            }

            this.readInt();
         } else {
            // a bit mask tells which of the ten attributes follow
            short mask = this.readShortValue();

            for(int i = 0; i < 10; ++i) {
               // Bit i of the mask selects attribute i; for example a mask of 5 (bits 0 and 2)
               // means exactly two shorts follow, for attributes 0 and 2, in that order.
               if (((1 << i & 0xffff) & mask) != 0) {
                  battle.setAttribute(i, this.readShortValue());
               }
            }
         }

      }
   }
}
