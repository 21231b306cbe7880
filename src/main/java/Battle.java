import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A player in the world (actorType 0): the local player (Game.player), the others, team members,
 * list entries and the role slots of the character screen. The statics hold the local player's
 * battle, team, duel, walking and money state.
 */
public class Battle extends BaseScreen {
    // ---- the local player's walking ----
    /** Key masks that walk up, down, left and right, and all four together. */
    public static int upKeys = 16384;
    public static int downKeys = 32768;
    public static int leftKeys = 4096;
    public static int rightKeys = 8192;
    public static int allActionKeys = 16384 | 32768 | 4096 | 8192;
    /** A found path: its length, the node being walked to and the steps taken. */
    public static boolean hasPath;
    public static int pathLength;
    public static int pathIndex;
    public static int pathStep;
    /** The point a path was asked for, and the point shown by the direction marker (-1 none). */
    public static int targetX;
    public static int targetY;
    public static int destX = -1;
    public static int destY = -1;
    public static boolean autoMoving;
    public static int moveState;
    public static boolean running = true;
    /** A travel request waiting for the next map: map and point. */
    public static int nextMapId;
    public static int nextX;
    public static int nextY;
    public static boolean started;

    // ---- the local player's battle ----
    public static BaseScreen target;
    public static BaseScreen selectedTarget;
    public static BaseScreen leadUnit;
    public static PanelScreen activeUnit;
    public static Skill queuedSkill;
    public static int lastSkillId;
    public static int activeTarget = -1;
    public static int activeIndex = -1;
    public static int hoverIndex = -1;
    public static int battleMode;
    public static boolean inBattle;
    public static int turnCount;
    public static int resultValue;
    public static int lastEvent;
    public static int menuState;
    public static int availablePoints;
    public static int power;
    public static int powerCost;
    public static int playerRank;
    public static boolean hintVisible;
    public static int energy;
    public static int energyMax;
    public static long experienceMax;
    public static int shieldA;
    public static int shieldB;
    public static int shieldC;
    public static int shieldD;
    public static int baseA;
    public static int baseB;
    public static int baseC;
    public static int baseD;
    public static int baseE;
    public static int baseF;
    public static int baseG;
    public static int baseH;
    /** Skill id to the time (Game.now) its cooldown ends. */
    static java.util.Hashtable cooldowns = new java.util.Hashtable();

    // ---- money and trade ----
    public static int primaryBalance;
    public static int secondaryBalance;
    public static int bonusBalance;
    public static int panelLabel;
    public static int tradeCode;
    public static int entryCount;
    public static int labelOffset;

    // ---- team ----
    public static int leaderId;
    /** Ids of the team's members, in join order. */
    static Vector teamIds = new Vector();
    static final int TEAM_SIZE = 5;

    // ---- duel ----
    public static Battle challenger;
    public static Battle accepter;
    public static int defaultChallengerId;
    public static int defaultAccepterId;
    static boolean inDuel;

    // ---- one player ----
    public byte career;
    public byte gender;
    public byte side;
    public byte jobChoice;
    public int job;
    public int jobId;
    public int jobType;
    public int classId;
    public int classIndex;
    public int raceId;
    public int kind;
    public int tier;
    public int rank;
    public int relation;
    public int appearance;
    public int style;
    public int headStyle;
    public int bodyStyle;
    public int slot = -1;
    public boolean selectable;
    public String title = "";
    public String titleA;
    public String titleB;
    public int titleId;
    public String guild;
    public String guildName;
    public int guildId;
    public int guildRank;
    public String groupName;
    public int groupId;
    public int groupIcon;
    public int groupRequestId = -1;
    public String sect;
    public int faction;
    public int camp;
    public int pkMode;
    public int vipLevel;
    public int hpRatio;
    public int effect;
    public int playerFlags;
    public int statusIcon;
    public int statusFlag;
    public int iconType;
    public int onlineState;
    public int onlineStatus;
    public int mode;
    public int mapMode;
    public int zoneId;
    public int levelCode;
    public int partyIndex;
    public int savedState;
    public int homeClassId;
    public int unitId;
    public int playerId;
    public int listX;
    public String caption;
    public int displayValue;
    public int floatingValue;
    public int personalBalance;
    public int gold;
    public int currency;
    public int points;
    public int exp;
    public int bonus;
    public int extraId;
    public int hp;
    public int mp;
    public int hpBonus;
    public int mpBonus;
    /** 4 is the maximum HP, 5 the maximum MP. */
    public int[] stats = new int[16];
    public Badge badge;
    /** Team. */
    public int teamId;
    public int teamSide;
    public int teamRole;
    public int teamPosition;
    public int teamState;
    public int teamData;
    /** Pet. */
    public short petId = -1;
    public String petName;
    public byte petLevel;
    public byte petGrade;
    public byte petColor;
    public byte petState;
    /** Equipment shown on the body: part to item id. */
    int[] equipment = new int[12];
    boolean attacking;
    boolean duelReady;

    public Battle() {
        actorType = 0;
        id = -1;
        name = null;
    }

    /** Name, id, career and gender; loads the body sprite. */
    public void init(String newName, int newId, byte newCareer, byte newGender) {
        name = newName;
        id = newId;
        career = newCareer;
        gender = newGender;
        prepare(false);
    }

    public void setInfo(String newName, int newId, int newRelation) {
        name = newName;
        id = newId;
        relation = newRelation;
    }

    /** Loads the body sprite for the career and gender; with force it is loaded again. */
    public void prepare(boolean force) {
        if (sprite == null || force) {
            sprite = SpriteCache.getSprite(bodySprite());
            if (animId < 0) {
                playAnim(0);
            }
        }
    }

    /** Body sprites are the map sprite slots from 86, two per career. */
    int bodySprite() {
        return 86 + (career & 0x7f) * 2 + (gender & 1);
    }

    public void createSprite(String newName, int newId, int newAppearance, int newStyle) {
        name = newName;
        id = newId;
        appearance = newAppearance;
        style = newStyle;
        prepare(true);
    }

    /** Animations of a player are grouped by direction. */
    int animBase() {
        return 0;
    }

    public void setEquipment(int part, int itemId) {
        if (part >= 0 && part < equipment.length) {
            equipment[part] = itemId;
        }
    }

    public void setPet(short newPetId, String newPetName, byte newPetLevel, byte newPetGrade, byte newPetColor, byte newPetState) {
        petId = newPetId;
        petName = newPetName;
        petLevel = newPetLevel;
        petGrade = newPetGrade;
        petColor = newPetColor;
        petState = newPetState;
    }

    public void setTeam(int newTeamId, int role, int newLeaderId) {
        teamId = newTeamId;
        teamRole = role;
        if (this == Game.player) {
            leaderId = newLeaderId;
        }
    }

    public void setFlag(int flag) {
        playerFlags |= flag;
    }

    public boolean hasStatus(int bit) {
        return (status & bit) != 0;
    }

    public void setStatusIcon(int icon) {
        statusIcon = icon;
    }

    public void setState(int newState) {
        state = newState;
    }

    public void setHp(int value) {
        hp = value;
        if (stats[4] > 0) {
            hpPercent = (byte) (hp * 100 / stats[4]);
        }
    }

    public void setMp(int value) {
        mp = value;
        if (stats[5] > 0) {
            mpPercent = (byte) (mp * 100 / stats[5]);
        }
    }

    public void setHpBonus(int value) {
        hpBonus = value;
    }

    public void setMpBonus(int value) {
        mpBonus = value;
    }

    public void setStat(int index, int value) {
        if (index >= 0 && index < stats.length) {
            stats[index] = value;
        }
    }

    public void setAttribute(int index, short value) {
        setStat(index, value);
    }

    public void updateStat(int index, int value) {
        setStat(index, value);
        if (index == 4 || index == 5) {
            setHp(hp);
            setMp(mp);
        }
    }

    /** Recomputes the bars from hp, mp and their maximums. */
    public void refreshStats() {
        setHp(hp);
        setMp(mp);
    }

    public void onLevelUp() {
        displayTimer = 500;
    }

    public void setBuff(int type, int unused, int value) {
        Reminder buff = new Reminder();
        buff.type = type;
        buff.iconId = value;
        addBuff(buff);
    }

    public boolean isBusy() {
        return state == 5 || state == 8 || duelReady;
    }

    /** Actions cannot start while dead, busy or in the middle of one. */
    public boolean isActionLocked() {
        return isDead() || state == 2 || state == 3;
    }

    /** Another player on the local player's team. */
    public boolean isAlly() {
        return this != Game.player && Game.player != null && teamId != 0 && teamId == Game.player.teamId;
    }

    public boolean isNeutral() {
        return false;
    }

    public void setVisible(boolean visible) {
        hidden = !visible;
    }

    public void setAttacking(boolean value) {
        attacking = value;
        if (!value && state == 2) {
            setState(0, 0);
        }
    }

    /** Hit text above the head: kind, value and amount of the attack. */
    public void showAttack(int kind, int value, int amount) {
        attacking = true;
        floatingValue = amount;
        displayTimer = 30;
        playAttack(value);
    }

    /** The animation of attack anim, after the career's first attack animation. */
    public int attackAnimation(int anim) {
        return 4 + anim;
    }

    public void playAnimation(int anim) {
        setState(0, anim);
    }

    /** Back to standing: no walk, no path, no action. */
    public void clearState() {
        super.clearState();
        hasPath = false;
    }

    public void halt() {
        clearState();
        destX = -1;
        destY = -1;
    }

    public void release() {
        units.removeElement(this);
    }

    /** Starts the level again: stands the player where it is. */
    public void restart() {
        halt();
        removed = false;
        fallen = false;
    }

    /** Puts the local player into the registry, on the current map. */
    public void enterMap() {
        halt();
        mapId = Game.mapId;
        if (!units.contains(this)) {
            units.addElement(this);
        }
    }

    public void resetDisplay() {
        displayValue = 0;
        floatingValue = 0;
        displayTimer = 0;
    }

    /** Walks to the gate's target map. */
    public void walkTo(int targetMap) {
        nextMapId = targetMap;
        autoMoving = true;
    }

    public void setMoving(boolean value) {
        autoMoving = value;
        if (!value) {
            stopMoving();
        }
    }

    /** Queues a skill for the next attack and picks the target chosen in the target menu. */
    public void selectSkill(Skill skill) {
        queuedSkill = skill;
    }

    public void useSkill(Skill skill) {
        queuedSkill = skill;
        if (skill != null) {
            lastSkillId = skill.skillId;
        }
    }

    /** Attacks the target: the request (601) carries its id and the skill as the action id (Actor.recordSkill). */
    public void attack(Skill skill) {
        useSkill(skill);
        setState(2, 4);
        if (target != null) {
            Game.board.sendAttack(target.id, skill != null ? skill.skillId : 0, (short) -1, (short) -1);
        }
    }

    public void playAction(int anim) {
        setState(3, anim);
    }

    /** A stall sign: scene, title and four values. */
    public void setBadge(short sceneId, String text, byte value, byte value2, byte value3, byte value4) {
        if (badge == null) {
            badge = new Badge();
        }
        badge.sceneId = sceneId;
        badge.text = text;
    }

    public void clearBadge() {
        badge = null;
    }

    public void startDuel(Battle challenger, Battle accepter, int challengerId, int accepterId, int first, int second, int third) {
        inDuel = true;
        duelReady = false;
        Battle.challenger = challenger;
        Battle.accepter = accepter;
        defaultChallengerId = challengerId;
        defaultAccepterId = accepterId;
    }

    public void setDuelReady(boolean ready) {
        duelReady = ready;
    }

    /** One frame: the local player walks with the keys or along the path. */
    public void update() {
        if (this == Game.player && !isActionLocked()) {
            int dx = 0;
            int dy = 0;
            // the keys walk only over the plain world (state 30), as Game.handleKeys reads them
            boolean keys = Game.peekState() == 30;
            if (keys && Game.isKeyTapped(upKeys)) {
                dy = -1;
            } else if (keys && Game.isKeyTapped(downKeys)) {
                dy = 1;
            }
            if (keys && Game.isKeyTapped(leftKeys)) {
                dx = -1;
            } else if (keys && Game.isKeyTapped(rightKeys)) {
                dx = 1;
            }
            if (dx != 0 || dy != 0) {
                hasPath = false;
                int col = (originX + dx * 13) / 24;
                int row = (originY + dy * 13) / 24;
                if (!isBlocked(col, row)) {
                    walkTo(originX + dx * speed, originY + dy * speed, speed);
                    state = 1;
                }
            } else if (hasPath && !moving) {
                // Game.findPathTo found the path on Game.currentScreen, kept target first:
                // the walk goes from pathIndex = pathLength - 2 down to 0, one tile at a time.
                if (pathIndex >= 0 && Game.currentScreen != null) {
                    moveTo(Game.currentScreen.getPathCol(pathIndex), Game.currentScreen.getPathRow(pathIndex), 0);
                    pathIndex--;
                    pathStep++;
                } else {
                    hasPath = false;
                }
            }
        }
        int oldCol = tileX;
        int oldRow = tileY;
        super.update();
        if (this == Game.player && (oldCol != tileX || oldRow != tileY)) {
            Game.board.sendPacket602((short) tileX, (short) tileY);
        }
    }

    /**
     * Per-frame work after all units moved: the focus, then, over the plain world with input
     * (full), the confirm key acts on it and a walk that Game.targetPending marks ends in
     * Game.confirmTarget once the player stands.
     */
    public static void finishUpdate(boolean full) {
        if (target != null && !isValid(target)) {
            target = null;
        }
        updateFocus();
        if (full && Game.isKeyPressed(65536)) {
            if (activeUnit != null) {
                // as the counter-attack (PacketHandler.handleAttack) does
                Game.player.attack(Skill.nextAvailable());
            } else {
                Game.confirmTarget();
            }
        } else if (full && Game.targetPending && !hasPath && !Game.player.canMove()) {
            Game.confirmTarget();
        }
    }

    /** Tiles around the player, and ahead of it as it faces, that its focus reaches. */
    static final int REACH = 2;

    /**
     * The NPC, gate or monster the local player stands by (a tile around it) or faces within
     * REACH is the focus, the nearest first: an NPC or gate in Game.activeDialog, a monster in
     * activeUnit (its name shows) and in target.
     */
    static void updateFocus() {
        BaseScreen focus = null;
        int nearest = REACH + 1;
        for (int i = 0; i < creatures.size() + monsters.size(); i++) {
            BaseScreen thing = (BaseScreen) (i < creatures.size() ? creatures.elementAt(i) : monsters.elementAt(i - creatures.size()));
            if (!thing.isTargetable()) {
                continue;
            }
            int dx = Math.abs(thing.tileX - Game.player.tileX);
            int dy = Math.abs(thing.tileY - Game.player.tileY);
            int d = dx > dy ? dx : dy;
            if (d < nearest && (d <= 1 || directionTo(Game.player.tileX, Game.player.tileY, thing.tileX, thing.tileY) == Game.player.direction)) {
                nearest = d;
                focus = thing;
            }
        }
        Game.activeDialog = focus != null && focus.isCreature() ? focus : null;
        activeUnit = focus != null && focus.isMonster() ? (PanelScreen) focus : null;
        if (activeUnit != null) {
            target = activeUnit;
        }
    }

    /** Keeps the bounds in step with the position before drawing. */
    public void updateFrame() {
        if (sprite != null) {
            updateBounds();
        }
    }

    /** Draws the body; the role screen passes true to draw it without the world clip. */
    public void draw(Graphics g, int x, int y, boolean plain) {
        if (sprite == null) {
            prepare(false);
        }
        paintSprite(g, x, y);
        if (!plain) {
            paintTop(g, x, y);
        }
    }

    /** After the world: the hit value over the head while it shows. */
    public void paintBattler(Graphics g, int x, int y) {
        if (displayTimer > 0 && floatingValue != 0) {
            TextDraw.drawString(g, String.valueOf(floatingValue), x, y - 56, Graphics.HCENTER | Graphics.BOTTOM);
        }
    }

    /** Under the world's things: the mark on the tile walked to. */
    public void paintUnderlay(Graphics g) {
        if (hasPath && targetX > 0) {
            g.setColor(0xffff00);
            g.drawRect(targetX / 24 * 24 - Game.cameraX, targetY / 24 * 24 - Game.cameraY, 23, 23);
        }
    }

    /** Over the world: the ring under the target. */
    public void paintOverlay(Graphics g) {
        if (target != null && !target.removed) {
            g.setColor(0xff0000);
            g.drawArc(target.originX - Game.cameraX - 12, target.originY - Game.cameraY - 5, 24, 10, 0, 360);
        }
    }

    public void paintHud(Graphics g) {
        if (badge != null && badge.text != null) {
            TextDraw.drawString(g, badge.text, originX - Game.cameraX, originY - Game.cameraY - 58, Graphics.HCENTER | Graphics.BOTTOM);
        }
    }

    public void drawOverlay(Graphics g) {
        paintOverlay(g);
    }

    public void drawStatus() {
    }

    // ---- local player statics ----

    public static void setRunning(boolean value) {
        running = value;
    }

    /** Drops the path and the marker. */
    public static void clearSelection() {
        hasPath = false;
        pathStep = 0;
        destX = -1;
        destY = -1;
    }

    public static void clearMoveTarget() {
        clearSelection();
        autoMoving = false;
        nextMapId = 0;
    }

    public static void centerCamera() {
        if (Game.player != null) {
            Game.cameraX = Game.player.originX - 160;
            Game.cameraY = Game.player.originY - 120;
        }
    }

    /** Copies a newly seen player's bars from its data. */
    public static void refresh(Battle player) {
        if (player != null) {
            player.hpPercent = (byte) player.hpRatio;
            player.removed = false;
            if (player.sprite == null) {
                player.prepare(false);
            }
        }
    }

    public static void setStatus(int value, boolean on) {
        if (Game.player != null) {
            if (on) {
                Game.player.status |= value;
            } else {
                Game.player.status &= ~value;
            }
        }
    }

    public static void setSkillCooldown(int skillId, int millis) {
        cooldowns.put(new Integer(skillId), new Long(Game.now() + millis));
        Skill skill;
        if ((skill = Skill.findById(skillId)) != null) {
            skill.startCooldown(millis);
        }
    }

    /** Ends the current fight: no target, no queued skill. */
    public static void clearBattle() {
        target = null;
        queuedSkill = null;
        inBattle = false;
    }

    public static void resetBattle() {
        clearBattle();
        cooldowns.clear();
        turnCount = 0;
    }

    /** A new level: the walking and battle state. */
    public static void resetAll() {
        resetBattle();
        clearSelection();
        selectedTarget = null;
        leadUnit = null;
        activeUnit = null;
        autoMoving = false;
        challenger = null;
        accepter = null;
        inDuel = false;
    }

    /** Leaves the travel state. */
    public static void reset() {
        battleMode = 0;
        nextMapId = 0;
        nextX = 0;
        nextY = 0;
        autoMoving = false;
    }

    /** A fight can start only outside a team or as its leader. */
    public static boolean canStart() {
        return Game.player != null && (teamIds.size() == 0 || leaderId == Game.player.id);
    }

    // ---- team ----

    public static void addTeamMember(int memberId) {
        Integer key = new Integer(memberId);
        if (!teamIds.contains(key)) {
            teamIds.addElement(key);
        }
    }

    public static void addTeamMember(int memberId, int newTeamId, byte position) {
        addTeamMember(memberId);
        if (Game.player != null && (memberId == Game.player.id || Game.player.teamId == 0)) {
            Game.player.teamId = newTeamId;
        }
        setTeamPosition(memberId, position);
    }

    public static void removeTeamMember(int memberId) {
        teamIds.removeElement(new Integer(memberId));
        Battle member;
        if ((member = findInList(Game.teamMembers, memberId)) != null) {
            Game.teamMembers.removeElement(member);
        }
        if (Game.player != null && memberId == Game.player.id) {
            clearTeam();
        }
    }

    public static void removeMember(int memberId, int reason) {
        removeTeamMember(memberId);
    }

    public static void setTeamPosition(int memberId, byte position) {
        Battle member;
        if ((member = findInList(Game.teamMembers, memberId)) != null) {
            member.teamPosition = position;
        }
        if (Game.player != null && memberId == Game.player.id) {
            Game.player.teamPosition = position;
        }
    }

    public static void setTeamRole(int memberId, int newTeamId, byte role) {
        Battle member;
        if ((member = findPlayer(memberId)) != null) {
            member.teamRole = role;
            member.teamId = newTeamId;
        }
    }

    /** A member list is about to be sent again. */
    public static void beginMemberUpdate() {
        if (Game.memberList != null) {
            Game.memberList.removeAllElements();
        }
    }

    public static void clearTeam() {
        teamIds.removeAllElements();
        if (Game.teamMembers != null) {
            Game.teamMembers.removeAllElements();
        }
        leaderId = 0;
    }

    public static void leaveParty() {
        clearTeam();
        if (Game.player != null) {
            Game.player.teamId = 0;
            Game.player.teamPosition = 0;
            Game.player.teamRole = 0;
        }
    }

    public static boolean isFull() {
        return teamIds.size() >= TEAM_SIZE;
    }

    public static boolean isEmpty() {
        return teamIds.size() == 0;
    }

    // ---- duel ----

    public static void setDuelPair(Battle challenger, Battle accepter) {
        Battle.challenger = challenger;
        Battle.accepter = accepter;
    }

    public static boolean isInDuel() {
        return inDuel;
    }
}
