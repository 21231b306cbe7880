import java.util.Vector;

public final class PacketHandler {
    public static int currentMapPos = 0;
    public static int sequence = 0;
    private byte[] buffer;
    private short outPos = 0;
    private static int bitOffset = 0;
    public static Vector pendingPackets = new Vector();
    public long startTime = Game.currentTime();
    private byte[] payload = null;
    private int readOffset = 0;
    private short opcode = 0;
    private int packetType = 0;
    private int payloadLength = 0;
    private byte resultCode;
    public static boolean attackPending;
    private static int sendCount;
    public Connection connection;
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

    private static Entity findRecentObject(int id, boolean remove) {
        for (int i = 0; i < pendingPackets.size(); ++i) {
            Entity entity = (Entity) pendingPackets.elementAt(i);
            if (entity != null && entity.id == id) {
                pendingPackets.removeElementAt(i);
                if (!remove) {
                    pendingPackets.addElement(entity);
                }
                return entity;
            }
        }
        return null;
    }

    private void handleObjectRequest() {
        int objectId = this.readInt();
        Entity object;
        if ((object = Entity.get(objectId)) == null) {
            object = findRecentObject(objectId, false);
        }
        if (object == null) {
            this.requestFullData(objectId);
            new StringBuffer().append("request full data of object  id").append(objectId).toString();
        } else {
            this.beginPacket(8, (short) 2151);
            this.writeInt(objectId);
            this.sendPacket();
            new StringBuffer().append("request  object updating data id  ").append(objectId).toString();
        }
    }

    private void handleLeaveView() {
        int objectId = this.readInt();
        if (Game.player == null || objectId == Game.player.id) {
            return;
        }
        GameObject object;
        if ((object = Entity.get(objectId)) == null) {
            return;
        }
        new StringBuffer().append("leave view id ").append(objectId).toString();
        if (object == Player.target) {
            Player.target = null;
        }
        Entity.remove(objectId);
        if (object.isPlayer()) {
            ((Player) object).setVisible(false);
        }
        if (pendingPackets.size() >= 20) {
            pendingPackets.removeElementAt(0);
        }
        pendingPackets.addElement(object);
        for (int i = 0; i < pendingPackets.size(); ++i) {
            Entity cached = (Entity) pendingPackets.elementAt(i);
            if (cached == null) {
                pendingPackets.removeElementAt(i);
                --i;
            }
        }
    }

    private void handlePlayerData() {
        int playerId = this.readInt();
        int mapId = this.readInt();
        int x = this.readVarInt16();
        int y = this.readVarInt16();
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
        long extraFlags = this.readVarInt8();
        bitOffset = 0;
        byte camp = (byte) readBits(extraFlags, 2);
        int status = this.readVarInt8();
        int effect = this.readVarInt8();
        String name = this.readString();
        int teamId = 0;
        int teamLeaderId = 0;
        int teamRole = 0;
        if (hasTeam == 1) {
            teamId = this.readVarInt8();
            teamLeaderId = this.readInt();
            teamRole = this.readVarInt16();
        }
        int statValue = this.readVarInt16();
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
        Player player;
        if (Game.player != null && playerId == Game.player.id) {
            player = Game.player;
        } else {
            player = Entity.getPlayer(playerId);
        }
        boolean created = false;
        if (null == player && mapId == Game.mapId) {
            created = true;
            player = new Player();
        }
        if (player == null) {
            return;
        }
        player.fallen = fallen == 1;
        player.pkMode = (byte) pkMode;
        player.initPlayer(name, playerId, (byte) profession, (byte) gender);
        player.camp = camp;
        if (hasGuild == 1) {
            player.guildName = this.readFixedString(0, this.readByte());
            player.guildId = this.readInt();
            player.guildRank = this.readInt();
        }
        player.titleId = this.readShortValue();
        readAppearance(player, false);
        player.setPosition(mapId, x, y, dir);
        player.setPet(petId, petName, petLevel, petGrade, petColor, petState);
        player.setTeam(teamId, teamRole, teamLeaderId);
        player.hpRatio = (byte) hpRatio;
        player.status = (byte) status;
        player.effect = (byte) effect;
        player.vipLevel = vipLevel;
        player.setStat(6, statValue);
        Player.refresh(player);
        if (created) {
            Entity.players.addElement(player);
        } else {
            Game.updateObjectList();
            if (!Entity.players.contains(player)) {
                Entity.players.addElement(player);
            }
        }
        new StringBuffer().append(vipLevel).append("data of player id").append(playerId).append(" X=").append(x).append(" y=").append(y).append(" Name=").append(player.name).toString();
    }

    private void handlePlayerUpdate() {
        int playerId = this.readInt();
        boolean restored = false;
        GameObject object;
        if ((object = Entity.getPlayer(playerId)) == null && (object = findRecentObject(playerId, true)) != null) {
            restored = true;
        }
        if (object == null || !object.isPlayer()) {
            new StringBuffer().append("receive updating data of player,but here has no data id").append(playerId).toString();
            return;
        }
        Player player = (Player) object;
        int mapId = this.readInt();
        int x = this.readVarInt16();
        int y = this.readVarInt16();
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
        int status = this.readVarInt8();
        int effect = this.readVarInt8();
        int teamId = 0;
        int teamLeaderId = 0;
        int teamRole = 0;
        if (hasTeam == 1) {
            teamId = this.readVarInt8();
            teamLeaderId = this.readInt();
            teamRole = this.readVarInt16();
        }
        int statValue = this.readVarInt16();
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
        readAppearance(player, false);
        player.camp = camp;
        player.mapId = mapId;
        player.setPosition(mapId, x, y, dir);
        player.setPet(petId, petName, petLevel, petGrade, petColor, petState);
        player.setTeam(teamId, teamRole, teamLeaderId);
        player.hpRatio = (byte) hpRatio;
        player.status = (byte) status;
        player.effect = (byte) effect;
        player.vipLevel = vipLevel;
        player.setStat(6, statValue);
        Player.refresh(player);
        if (restored) {
            Entity.players.addElement(player);
        } else {
            Game.updateObjectList();
            if (!Entity.players.contains(player)) {
                Entity.players.addElement(player);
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
        int x = this.readVarInt16();
        int y = this.readVarInt16();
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
        int actionOffset = this.readVarInt8();
        int moveSpeed = this.readVarInt8();
        int status = this.readVarInt8();
        int level = this.readVarInt8();
        String name = this.readString();
        int targetX = x;
        int targetY = y;
        short pathStep = 0;
        if (moving == 1) {
            targetX = this.readVarInt16();
            targetY = this.readVarInt16();
            pathStep = this.readShortValue();
        }
        int ownerId = 0;
        if (hasOwner > 0) {
            ownerId = this.readInt();
        }

        Monster monster = Entity.getMonster(objectId);
        boolean created = false;
        if (monster == null && mapId == Game.mapId) {
            monster = new Monster();
            created = true;
        }
        if (monster == null) {
            return;
        }
        monster.templateId = templateId;
        monster.sprite = SpriteLoader.load(Game.getTemplateImage(monster.templateId));
        monster.initMonster(name, objectId, blood);
        monster.reset();
        monster.actionOffset = actionOffset;
        monster.status = (byte) status;
        monster.effect = 0;
        monster.hpPercent = (byte) hpPercent;
        monster.moveSpeed = moveSpeed;
        monster.setPosition(mapId, x, y, dir);
        monster.ownerId = ownerId;
        monster.level = level;

        if (fallen == 1) {
            monster.fallen = true;
            monster.setAction(4, monster.actionOffset + 4);
        } else {
            monster.fallen = false;
            if (x == targetX && y == targetY) {
                monster.setAction(0, 0);
            } else {
                monster.setAction(1, 1);
                monster.walkTo(targetX, targetY, pathStep);
            }
        }
        if (created) {
            Entity.monsters.addElement(monster);
        }
        new StringBuffer().append(ownerId).append("data of monster id ").append(objectId).append(" X=").append(x).append(" y=").append(y).append(" Name=").append(name).toString();
    }

    private void handleMonsterUpdate() {
        int objectId = this.readInt();
        int x = this.readVarInt16();
        int y = this.readVarInt16();
        int targetX = this.readVarInt16();
        int targetY = this.readVarInt16();
        short pathStep = this.readShortValue();
        int flags = this.readVarInt8();
        bitOffset = 0;
        int fallen = readBits((long) flags, 1);
        int status = readBits((long) flags, 7);
        boolean restored = false;
        GameObject object;
        if ((object = Entity.getMonster(objectId)) == null && (object = findRecentObject(objectId, true)) != null) {
            restored = true;
        }
        if (object == null || !object.isMonster()) {
            new StringBuffer().append("receive updating data of monster ,but here has no data id").append(objectId).toString();
            return;
        }
        Monster monster = (Monster) object;
        monster.status = (byte) status;
        monster.x = x;
        monster.y = y;
        if (fallen == 1) {
            monster.setAction(6, 4);
        } else {
            monster.fallen = false;
            if (x == targetX && y == targetY) {
                monster.setAction(0, 0);
                monster.clearState();
            } else {
                monster.setAction(1, 1);
                monster.walkTo(targetX, targetY, pathStep);
            }
        }
        if (restored) {
            Entity.monsters.addElement(monster);
        }
        new StringBuffer().append("monster update data id").append(objectId).append(" X=").append(x).append(" Y=").append(y).append(" Name=").append(monster.name).toString();
    }

    private void handleNpcExtra() {
        Npc npc;
        int npcId = this.readInt();
        if ((npc = Entity.getNpc(npcId)) == null || npc.owner == null) {
            return;
        }
        byte length = this.readByte();
        npc.owner.guildName = this.readFixedString(0, length);
        npc.owner.guildRank = this.readInt();
        npc.owner.guildId = this.readInt();
    }

    private void requestFullData(int objectId) {
        this.beginPacket(8, (short) 2150);
        this.writeInt(objectId);
        this.sendPacket();
    }

    private void handleAttack() {
        int attackerId = this.readInt();
        int targetId = this.readInt();
        int anim = this.readVarInt16();
        int moveX = 0;
        int moveY = 0;
        if (packetType == 18) {
            moveX = this.readVarInt16();
            moveY = this.readVarInt16();
        }
        Entity attacker;
        if ((attacker = Game.findObject(attackerId)) == null) {
            return;
        }
        if (attacker.isRemoved()) {
            return;
        }
        attacker.stopMoving();
        if (moveX != 0 || moveY != 0) {
            if (!attacker.isSelf) {
                attacker.x = moveX;
                attacker.y = moveY;
            }
            if (attacker.isSelf && Entity.tryMoveTo(moveX, moveY)) {
                new StringBuffer().append("attacking move to physical place").append(moveX).append(" ").append(moveY).toString();
            }
        }
        Entity target;
        if ((target = Game.findObject(targetId)) != null) {
            attacker.faceTo(target.x, target.y);
            if (target.isSelf) {
                if (attacker.isPlayer()) {
                    CombatLog.recordAttacker((Player) attacker);
                }
                if (Entity.isEnemy(attacker) && Game.autoAttack && Game.player.actionState == 0) {
                    Player.target = attacker;
                    Game.player.attack(SkillBook.current());
                }
            }
        }
        if (attacker.isPlayer() && !attacker.isSelf) {
            ((Player) attacker).setAction(4, ((Player) attacker).attackAnimation(anim));
        } else if (attacker.isMonster()) {
            attacker.actionState = 2;
            attacker.playAttack(anim);
        }
        new StringBuffer().append("attack id").append(attackerId).append(" Target=").append(targetId).append(" Anim=").append(anim).append(" Name=").append(attacker.name).toString();
    }

    private void handleDeath() {
        int objectId = this.readInt();
        Entity object;
        if ((object = Game.findObject(objectId)) != null) {
            object.die();
            new StringBuffer().append("dead id").append(objectId).append(" Name=").append(object.name).toString();
        }
    }

    private void handleReborn() {
        int objectId = this.readInt();
        int x = this.readVarInt16();
        int y = this.readVarInt16();
        Entity object;
        if ((object = Game.findObject(objectId)) != null) {
            object.x = x;
            object.y = y;
            if (!object.isSelf) {
                object.status = (byte) this.readVarInt8();
                if (object.isMonster()) {
                    object.setAction(0, 0);
                    object.reset();
                    object.fallen = false;
                } else if (object.isPlayer()) {
                    ((Player) object).playAnimation(0);
                }
                new StringBuffer().append("reborn id").append(objectId).append(" Name=").append(object.name).toString();
            } else {
                Game.closeDialog();
                Game.player.clearState();
                int hp = this.readInt();
                int maxHp = this.readInt();
                int mp = this.readVarInt16();
                int maxMp = this.readVarInt16();
                Game.player.setHp(hp);
                Game.player.stats[4] = maxHp;
                Game.player.setMp(mp);
                Game.player.stats[5] = maxMp;
                Game.player.playAnimation(0);
                Game.clearInput();
                new StringBuffer().append("self reborn  HP=").append(hp).append(" x=").append(x).append(" Y=").append(y).toString();
                Player.clearSelection();
            }
        }
    }

    private void handleEnterMap() {
        int mapId = this.readInt();
        int x = this.readVarInt16();
        int y = this.readVarInt16();
        Player self = Game.player;
        self.clearState();
        self.mapId = mapId;
        self.x = x;
        self.y = y;
        Game.mapId = mapId;
        MapView.dirty = true;
        Player.clearSelection();
        Game.onMapEntered();
        this.beginPacket(4, (short) 2116);
        this.writeInt(mapId);
        this.sendPacket();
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
        int count = this.readVarInt8();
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
            ByteReader dataReader = new ByteReader(this.payload, this.readOffset);
            layout = MapLayout.read(dataReader);
            this.readOffset += dataReader.position();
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
        Game.dialogType = (byte) dialogType;
        if (dialogType != 3) {
            Game.clearInput();
        }
        if (dialogType == 2) {
            Game.dialogCountdown = countdown == 0 ? 5 : (int) countdown;
            Game.dialogTicks = 0;
        }
        Game.dialogContent = this.readString();
        int itemCount = this.readVarInt8();
        Game.initMenu(itemCount + 1);
        if (itemCount != 0) {
            for (int i = 0; i < itemCount; ++i) {
                String itemText = this.readSmallString();
                this.readShortValue();
                Game.addMenuItem(itemText, 3009, this.readInt(), i);
            }
        }
        String closeText = Game.getText(0, 3);
        if (Game.dialogIcon != 0) {
            closeText = Game.getText(0, 38);
        }
        Game.addMenuItem(closeText, 3009, 0, itemCount);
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
        Game.dialogId = dialogId;
        Game.dialogTitle = Game.dialogName;
        switch (dialogType) {
            case 1:
                Game.openScreen(73);
                break;
            case 2:
                Game.openScreen(74);
                break;
            case 3:
                break;
            default:
                Game.setMode(1);
        }
        new StringBuffer().append("receive script dialog call back id").append(dialogId).toString();
    }

    public final void sendDialogReply(int dialogId, int choice) {
        int optionCount = 0;
        if (Game.dialogOptions != null && Game.dialogOptions.length > 0) {
            optionCount = Game.dialogOptions.length;
        }
        this.beginPacket(14 + (optionCount << 2), (short) 2250);
        this.writeInt(dialogId);
        this.writeInt(choice);
        this.writeShort((short) optionCount);

        for (int i = 0; i < optionCount; ++i) {
            this.writeInt(Game.dialogOptions[i]);
        }
        this.sendPacket();
    }

    public final void sendItemRequest(int npcId, int itemId, int amount, int[] price) {
        int priceCount = 0;
        if (price != null) {
            priceCount = price.length;
        }

        this.beginPacket(17 + (priceCount << 2), (short) 3003);
        this.writeInt(npcId);
        this.writeInt(itemId);
        this.writeInt(amount);
        this.writeByte((byte) priceCount);

        for (int i = 0; i < priceCount; ++i) {
            this.writeInt(price[i]);
        }
        this.sendPacket();
    }

    private void handleServerInfo() {
        Game.closeDialog();
        Game.menuId = this.readVarInt16();
        Game.dialogId = this.readInt();
        Game.dialogTitle = this.readSmallString();
        Game.dialogContent = this.readSmallString();
        if ((Game.menuCountdown = this.readByte()) == 0) {
            Game.menuCountdown = 5;
        }
        int lineCount = this.readVarInt8();
        Game.menuScroll = 0;
        Game.dialogTicks = 0;
        Game.menuMode = 0;
        Game.menuLines = new String[lineCount];
        for (int i = 0; i < lineCount; ++i) {
            Game.menuLines[i] = this.readSmallString();
        }
        Game.openScreen(77);
    }

    private void handleStringList() {
        Game.closeDialog();
        Game.menuMode = this.readByte();
        int itemCount = this.readVarInt8();
        Game.initMenu(itemCount + 1);
        Game.menuScroll = 0;
        Game.dialogTicks = 0;
        if (itemCount != 0) {
            for (int i = 0; i < itemCount; ++i) {
                Game.addMenuItem(this.readString(), 3009, this.readInt(), i);
            }
        }
        Game.addMenuItem(Game.getText(0, 3), 3009, 0, itemCount);
    }

    private byte readByte() {
        return this.payload[this.readOffset++];
    }

    private short readShort() {
        return this.readShortValue();
    }

    // Reads a byte as an unsigned value (0..255).
    private int readVarInt8() {
        int v = this.readByte();
        if (v < 0) {
            v--;
            v = 0 - (v ^ 0xff);
        }
        return v;
    }

    // Reads a little-endian short as an unsigned value (0..65535).
    private int readVarInt16() {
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
            return TextUtil.decode(bytes, "UTF-8");
        } else {
            return "";
        }
    }

    private String readSmallString() {
        int length;
        if ((length = this.readVarInt8()) >= 1 && length < 4096 && length <= this.remaining()) {
            byte[] bytes = new byte[length];
            System.arraycopy(this.payload, this.readOffset, bytes, 0, length);
            this.readOffset += length;
            return TextUtil.decode(bytes, "UTF-8");
        } else {
            return "";
        }
    }

    private String readShortString() {
        int length;
        if ((length = this.readVarInt16()) >= 1 && length <= this.remaining()) {
            byte[] bytes = new byte[length];
            System.arraycopy(this.payload, this.readOffset, bytes, 0, length);
            this.readOffset += length;
            return TextUtil.decode(bytes, "UTF-8");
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
            return TextUtil.decode(bytes, "UTF-8");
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

}
