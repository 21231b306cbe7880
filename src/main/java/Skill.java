/*
 * Keeps every Skill in a static list filled from a DataReader stream. loadAll replaces the list,
 * and readFrom either overwrites a record with a matching id or appends one. Each skill's flags
 * word holds a flagged bit (128) and a charge count in its low seven bits. nextAvailable chooses
 * the skill to use: a queued one first, else a flagged, affordable one off cooldown, else the tier
 * default. A target menu (buildMenu, drawMenu, handleMenuInput) lists the player, a hostile target
 * and allies, then sets Battle.selectedTarget and selects the skill whose id is in selected.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Skill {

    public static int limit;

    static {
        limit = 1000;
    }

    static Vector skills;

    static {
        skills = new Vector();
    }

    int skillId;
    byte kind;
    byte iconId;
    String name;
    String label;
    /**
     * Compared with the player's mp in nextAvailable; a skill qualifies only when this is at most
     * the current mp.
     */
    int threshold;
    int cooldown;
    /**
     * The stream value times 100, in the units of Game.now(); isCoolingDown and startCooldown
     * measure against it.
     */
    int recharge;
    /**
     * 0 means ready for isReady.
     */
    private int state;
    /**
     * 1 reads as active and 2 as expired.
     */
    private int mode;
    int power;
    int range;
    /**
     * Timestamp from Game.now(); the cooldown runs until lastUsed + recharge.
     */
    long lastUsed;
    int flags;
    /**
     * Start of the round-robin search in nextAvailable; reset to 0 whenever it is past the
     * candidate count.
     */
    static int cursor = 0;
    private static Vector menuList = new Vector();
    private static int menuIndex = 0;
    public static int selected = 0;
    private static int menuHeight = 0;
    private static int menuTop = 0;
    private static int menuBottom = 0;

    /**
     * Tiers 0, 1 and 2 map to skill ids 0, 100 and 200; any other tier gives -1, which findById
     * matches only if a skill has that id.
     */
    public static int tierSkillId() {
    	int id = -1;
    	switch(Game.player.tier) {
    	case 0: id = 0; break;
    	case 1: id = 100; break;
    	case 2: id = 200; break;
    	}
        return id;
    }

    /**
     * Linear scan that returns the first skill with the id, or null when there is none.
     */
    static Skill findById(int id) {
        Skill skill = null;
        for(int i = 0; i < skills.size(); i++) {
            skill = (Skill)skills.elementAt(i);
            if (skill.skillId == id) {
                return skill;
            }
        }
        return null;
    }

    static boolean isReady(Skill skill) {
        if (skill != null) {
            if (skill.state == 0) {
                return true;
            }
        }
        return false;
    }

    static boolean isActive(Skill skill) {
        if (skill != null) {
            if (skill.mode == 1) {
                return true;
            }
        }
        return false;
    }

    static boolean isExpired(Skill skill) {
        if (skill != null) {
            if (skill.mode == 2) {
                return true;
            }
        }
        return false;
    }

    /**
     * A missing skill reports power 0.
     */
    static int getPowerById(int id) {
        Skill skill;
        if ((skill = findById(id)) != null) {
            return skill.power;
        }
        return 0;
    }

    static void clearAll() {
        skills.removeAllElements();
    }

	/**
	 * An int count comes first, then that many records, each stored as a new object.
	 */
	static void loadAll(DataReader dr) {
        skills.removeAllElements();
        int count = dr.readInt();
        for (int i = 0; i < count; i++) {
            Skill skill = readFrom(dr, new Skill(), true);
            skills.addElement(skill);
        }
    }

    static Skill readFrom(DataReader dr, Skill skill, boolean fresh) {
        short id = dr.readShort();
        // With fresh true the given object is filled. Otherwise an existing skill with the id is
        // overwritten in place, or a new one is created and appended, and the argument is not
        // used. The reads below must follow the stream's field order exactly, including the
        // skipped byte.
        if (fresh || (skill = findById(id)) != null) {
        } else {
            skill = new Skill();
            skills.addElement(skill);
        }
        skill.skillId = id;
        skill.kind = dr.readByte();
        dr.readByte();
        skill.name = dr.readString();
        skill.iconId = dr.readByte();
        skill.cooldown = dr.readInt();
        skill.threshold = dr.readShort();
        // Stored as times 100: a stream value of 15 becomes 1500.
        skill.recharge = dr.readShort() * 100;
        skill.power = dr.readShort() * 100;
        skill.range = dr.readShort();
        skill.state = dr.readInt();
        skill.mode = dr.readInt();
        skill.flags = dr.readInt();
        return skill;
    }

	final boolean isBossSkill() {
        return skillId == 3001;
    }

	final boolean isSpecialSkill() {
        return skillId == 110;
    }

	final boolean isIdle() {
        return flags == 0;
    }

	final boolean isFlagged() {
        return (flags & 128) != 0 && !isIdle();
    }

	final int getCharges() {
        if (isFlagged() && !isIdle()) {
            // The low seven bits, 0 to 127, are the charge count: flags 0x85 gives 5.
            return flags & 127;
        }
        return 0;
    }

	final void setFlagged(boolean flagged) {
        if (flagged) {
            flags |= 128;
        } else {
            // Clearing keeps only the low seven bits, so 0x85 becomes 0x05 and the charges stay.
            flags &= 127;
        }
    }

    public static void tickAll() {
        Skill skill = null;
        for (int i = 0; i < skills.size(); i++) {
            skill = (Skill)skills.elementAt(i);
            if (skill.isFlagged()) {
                // Clears the flagged bit on every flagged skill and leaves the charges as they
                // are.
                skill.setFlagged(!skill.isFlagged());
            }
        }
    }

	public final void paint(Graphics graphics, int x, int y, boolean showCharges) {
        Game.paintItem(SpriteCache.getSprite(25), graphics, iconId, x, y, 0);
        if (isFlagged()) {
            graphics.setColor(16777215);
            // An 18 by 18 outline one pixel outside the 16 px icon.
            graphics.drawRect(x - 1, y - 1, 16 + 1, 16 + 1);
            TextDraw.setColors(graphics, 16179625, 16772818, -1);
            if (showCharges) {
                // Text 495 followed by the charge count, drawn just right of the icon.
                TextDraw.drawString(graphics, new StringBuffer().append(Game.text(495)).append(getCharges()).toString(), x + 16, y, 0);
            }
        }
    }

	public final boolean isGlobalSkill() {
        return skillId == 10001 || skillId == 10002 || skillId == 10003;
    }

	public final boolean isCoolingDown() {
        // Still cooling while the current time is before lastUsed + recharge.
        if (Game.now() < lastUsed + recharge) {
            return true;
        }
        return false;
    }

	final void startCooldown(int offset) {
        // Moves lastUsed back so only offset remains: with recharge 1500 and offset 300, lastUsed
        // is now - 1200 and the cooldown ends 300 later.
        lastUsed = Game.now() - (recharge - offset);
    }

    /**
     * A queued skill takes priority and is consumed. Otherwise the flagged skills are sorted, and
     * the search round-robins from cursor for the first one affordable with the player's mp and off
     * cooldown. If none qualifies, the tier's default skill is returned.
     */
    static Skill nextAvailable() {
    	Skill skill = null;
        if (Battle.queuedSkill != null) {
            skill = Battle.queuedSkill;
            Battle.queuedSkill = null;
            return skill;
        }
        Vector candidates = new Vector();

        for (int i = 0; i < skills.size(); i++) {
            if ((skill = (Skill)skills.elementAt(i)) != null) {
                if (!skill.isIdle() && skill.isFlagged()) {candidates.addElement(skill);}
            }
        }
        // Sorted in place with key 7 over the whole list; an empty list passes an end index of -1.
        StringUtil.sort(candidates, 0, candidates.size() - 1, 7);
        for (int i = 0; i < candidates.size(); i++) {
            // Rechecked inside the loop, so a cursor left past a smaller candidate list restarts
            // at 0.
            if (cursor >= candidates.size()) {
                cursor = 0;
            }
            // The index wraps modulo the list size: with 3 candidates and cursor 2, the order
            // tried is 2, 0, 1.
            if ((skill = (Skill)candidates.elementAt((cursor + i) % candidates.size())).threshold <= Game.player.mp) {
                if (!skill.isCoolingDown()) {
                    return skill;
                }
            }
        }
        // The fallback when no candidate is affordable and off cooldown, including when there are
        // none.
        return findById(tierSkillId());
    }

	public static void buildMenu(BaseScreen target) {
    	Battle unit = null;
    	menuList.removeAllElements();
        menuList.addElement(Game.player);
        // The player always comes first; the target is added only when it is type zero and not an
        // ally.
        if (target != null && target.isTypeZero()) {
        	if (!((Battle)target).isAlly()){menuList.addElement(target);}
        }
        for (int i = 0; i < BaseScreen.units.size(); i++) {
            if ((unit = (Battle)BaseScreen.units.elementAt(i)) != null) {
                if (Game.player.id != unit.id) {
                    // Each other unit is looked up again by id and kept only if that lookup is an
                    // ally; the player is skipped by id.
                    unit = BaseScreen.findPlayer(unit.id);
                    if (unit != null && unit.isAlly()) {
                        menuList.addElement(unit);
                    }
                }
            }
        }
    }

	public static void drawMenu(Graphics graphics) {
    	BaseScreen unit = null;
        // Rows are 25 px with 2 px gaps, so n rows take 27n + 2. For 3 rows that is 83, menuTop
        // (240 - 83) / 2 = 78, and menuBottom 6 + 83 + 18 = 107.
        menuHeight = 2 * (menuList.size()+1) + 25 * menuList.size();
        menuTop = (240 - menuHeight) / 2;
        menuBottom = 6 + menuHeight + 18;
        MenuRenderer.drawFlaggedBox(graphics, 93, menuTop - 3 - 20, 134, menuBottom, true, Game.text(496), true);
        for (int i = 0; i < menuList.size(); i++) {
            if ((unit = (BaseScreen)menuList.elementAt(i)) != null) {
                if (i == menuIndex) {
                    // Highlights the row at menuIndex.
                    Backdrop.fillGradient(95, menuTop + 3 + 27 * i, 130, 25, 6113836, 9142619, 16);
                }
                int x0 = 100;
                int y0 = menuTop + 27 * i;
                Game.drawUnitIcon(graphics, unit, x0, y0 + 3, 1);
                Game.canvasHost.drawFrame(14, x0, y0 + 3, 0);
                BaseScreen.findPlayer(unit.id);
                byte hpBar = unit.hpPercent;
                byte mpBar = unit.mpPercent;
                // Bars are 36 px wide at 100%. For the player, live hp and mp over
                // stats[4] and stats[5] are used instead of the stored percents.
                int hpWidth = 36 * hpBar / 100;
                int mpWidth = 36 * mpBar / 100;
                if (unit.id == Game.player.id) {
                    // Example: hp 50 over stats[4] 200 gives a bar 36 * 50 / 200 = 9 px wide.
                    hpWidth = 36 * ((Battle)unit).hp / ((Battle)unit).stats[4];
                    mpWidth = 36 * ((Battle)unit).mp / ((Battle)unit).stats[5];
                }
                graphics.setColor(16711680);
                graphics.fillRect(122, 3 + y0 + 12, hpWidth, 1);
                graphics.setColor(255);
                graphics.fillRect(122, 3 + y0 + 15, mpWidth, 1);
                graphics.setColor(-597591);
                TextDraw.setFont((byte)0);
                TextDraw.drawString(graphics, unit.name, 135, y0, 4);
                TextDraw.setFont((byte)1);
            }
        }
        Game.drawState = 0;
    }

	public static void handleMenuInput() {
    	int  size = menuList.size();
        // Up and down move menuIndex with wraparound: on a 3-entry list, up from 0 goes to 2 and
        // down from 2 goes to 0.
        if (Game.isKeyPressed(16388)) {
            if (menuIndex > 0) {menuIndex--;}
            else {menuIndex = size - 1;}
        } else if (Game.isKeyPressed(33024)) {
            if (menuIndex < size - 1) {menuIndex++;}
            else {menuIndex = 0;}
        } else if (Game.isKeyPressed(196640) || Game.isKeyPressed(196608)) {
            // The target is stored, then the skill with id selected is chosen, then the target is
            // cleared if it is the player, so picking yourself leaves no target. menuIndex goes
            // back to 0 for the next opening.
            Battle.selectedTarget = (BaseScreen)menuList.elementAt(menuIndex);
            Game.player.selectSkill(Skill.findById(Skill.selected));
            if (Battle.selectedTarget.id == Game.player.id) {Battle.selectedTarget = null;}
            Game.closeScreen();
            menuIndex = 0;
        } else if (Game.isKeyPressed(262144)) {
            // Cancel resets the index and closes the menu without choosing a target or skill.
            menuIndex = 0;
            Game.closeScreen();
        }
    }
}
