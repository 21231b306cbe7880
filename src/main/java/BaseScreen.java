import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A thing that stands in the world: the base of Battle (players, actorType 0), PanelScreen
 * (monsters, 1) and Creature (NPCs and gates, 2). The statics are the world registry: one list
 * per kind, the finders over them and the tile lookups.
 * Positions: originX/originY are world pixels, tileX/tileY the 24-pixel tile under them.
 */
public class BaseScreen extends Actor {
    /** Players, the local one included. */
    public static Vector units = new Vector();
    /** Monsters. */
    public static Vector monsters = new Vector();
    /** NPCs and gates. */
    public static Vector creatures = new Vector();
    /** The screen-wide effect played after a login. */
    public static Animation effect;

    public int id;
    public String name = "";
    public int mapId;
    public int tileX;
    public int tileY;
    public int direction;
    public boolean removed;
    public boolean hidden;
    public boolean active;
    public boolean fallen;
    public int status;
    public int state;
    public int action;
    public byte hpPercent = 100;
    public byte mpPercent = 100;
    public int displayTimer;
    public int currentValue;
    public int userId;
    public byte level;
    /** Drawn for this thing in small panels; by default the thing itself. */
    public BaseScreen avatar;
    /** Effect id (Integer) to its two values, as sent with the effect. */
    public Hashtable effectData = new Hashtable();
    /** Timed buffs (Reminder). */
    public Vector buffs = new Vector();

    /** Pixel target while walking, and the pixels moved per frame. */
    int walkX;
    int walkY;
    int speed = 4;
    boolean moving;

    public BaseScreen() {
        avatar = this;
    }

    // ---- registry ----

    /** Players only (units, team and member lists). */
    static Battle findInList(Vector list, int id) {
        return (Battle) findIn(list, id);
    }

    static BaseScreen findIn(Vector list, int id) {
        if (list == null) {
            return null;
        }
        for (int i = 0; i < list.size(); i++) {
            BaseScreen item = (BaseScreen) list.elementAt(i);
            if (item != null && item.id == id) {
                return item;
            }
        }
        return null;
    }

    static Battle findPlayer(int id) {
        if (Game.player != null && Game.player.id == id) {
            return Game.player;
        }
        return findInList(units, id);
    }

    static PanelScreen findMonster(int id) {
        return (PanelScreen) findIn(monsters, id);
    }

    static Creature findCreature(int id) {
        return (Creature) findIn(creatures, id);
    }

    /** Any kind: players first, then monsters, then NPCs. */
    static BaseScreen findById(int id) {
        BaseScreen found = findPlayer(id);
        if (found == null) {
            found = findMonster(id);
        }
        if (found == null) {
            found = findCreature(id);
        }
        return found;
    }

    /** Takes the thing with this id out of every list. */
    static void remove(int id) {
        BaseScreen item;
        if ((item = findIn(units, id)) != null) {
            units.removeElement(item);
        }
        if ((item = findIn(monsters, id)) != null) {
            monsters.removeElement(item);
        }
        if ((item = findIn(creatures, id)) != null) {
            creatures.removeElement(item);
        }
    }

    /** Puts the local player on the world pixel x,y unless its tile is blocked. */
    static boolean tryMoveTo(int x, int y) {
        if (Game.player == null || isBlocked(x / 24, y / 24)) {
            return false;
        }
        Game.player.place(Game.player.mapId, x, y, Game.player.direction);
        return true;
    }

    /** A target is valid while it is still listed and not removed. */
    static boolean isValid(BaseScreen item) {
        return item != null && !item.removed
                && (item == Game.player || units.contains(item) || monsters.contains(item) || creatures.contains(item));
    }

    /** Monsters, and players of another team, are enemies. */
    static boolean isEnemy(BaseScreen item) {
        if (item == null || item == Game.player) {
            return false;
        }
        if (item.isMonster()) {
            return true;
        }
        return item.isPlayer() && Game.player != null && ((Battle) item).teamId != Game.player.teamId;
    }

    /** Drops the world's things; with all the local player goes too. */
    static void release(boolean all) {
        units.removeAllElements();
        monsters.removeAllElements();
        creatures.removeAllElements();
        if (!all && Game.player != null) {
            units.addElement(Game.player);
        }
        effect = null;
    }

    /** True outside the map and on tiles the map marks as blocked. */
    static boolean isBlocked(int col, int row) {
        if (col < 0 || row < 0 || col >= Game.mapWidth / 24 || row >= Game.mapHeight / 24) {
            return true;
        }
        return Game.currentScreen != null && Game.currentScreen.isBlocked(col, row);
    }

    /**
     * Direction from the first point to the second, 0..7 clockwise from up: 0 up, 1 up-right, 2
     * right, 3 down-right, 4 down, 5 down-left, 6 left, 7 up-left; -1 for the same point.
     */
    static int directionTo(int x1, int y1, int x2, int y2) {
        int dx = x2 - x1;
        int dy = y2 - y1;
        if (dx == 0 && dy == 0) {
            return -1;
        }
        int ax = dx < 0 ? -dx : dx;
        int ay = dy < 0 ? -dy : dy;
        // a step counts as diagonal when the smaller part is at least half of the larger one
        if (ax * 2 < ay) {
            return dy < 0 ? 0 : 4;
        }
        if (ay * 2 < ax) {
            return dx < 0 ? 6 : 2;
        }
        if (dx > 0) {
            return dy < 0 ? 1 : 3;
        }
        return dy < 0 ? 7 : 5;
    }

    static Sprite loadSprite(int id) {
        return SpriteCache.getSprite(id);
    }

    /** The bounds {left, top, right, bottom} of the first frame of sprite id, drawn at 0,0. */
    static int[] frameBounds(int id) {
        int[] rect = new int[4];
        Sprite sprite;
        if ((sprite = SpriteCache.getSprite(id)) != null) {
            sprite.computeBounds(rect, 0, 0, 0, 0, 0);
        }
        return rect;
    }

    // ---- kind ----

    public final boolean isPlayer() {
        return actorType == 0;
    }

    public final boolean isBattle() {
        return actorType == 0;
    }

    public final boolean isMonster() {
        return actorType == 1;
    }

    public final boolean isNpc() {
        return actorType == 2;
    }

    public final boolean isCreature() {
        return actorType == 2;
    }

    /** NPCs do not fight. */
    public boolean isNeutral() {
        return actorType == 2;
    }

    public boolean isTargetable() {
        return !removed && !hidden && !isDead();
    }

    public boolean isDead() {
        return fallen;
    }

    /** Back to standing, without a walk. */
    public void clearState() {
        stopMoving();
        setState(0, 0);
    }

    public boolean isHidden() {
        return hidden;
    }

    public boolean isVisible() {
        return !hidden && !removed;
    }

    public final boolean isRemoved() {
        return removed;
    }

    public boolean isBusy() {
        return moving;
    }

    public boolean isIdle() {
        return !moving && state == 0;
    }

    public boolean isCompanion() {
        return false;
    }

    // ---- state ----

    /** State 0 stands, 1 walks, 2 and 3 play an action, 4 lies dead; anim is the animation. */
    public void setState(int newState, int anim) {
        state = newState;
        playAnim(anim);
        if (newState == 4) {
            fallen = true;
        }
    }

    public void setAction(int newAction) {
        action = newAction;
        playAnim(newAction);
    }

    public void playAttack(int anim) {
        setState(2, anim);
    }

    public void die() {
        stopMoving();
        setState(4, 4);
    }

    /** Back to standing, alive. */
    public void resetState() {
        stopMoving();
        fallen = false;
        removed = false;
        setState(0, 0);
    }

    public void updateValue(long value) {
        currentValue = (int) value;
    }

    /** Its panel is drawn again with the new values. */
    public void refreshStatus() {
        displayTimer = 500;
    }

    // ---- position and walking ----

    /** x and y are world pixels. */
    public void place(int newMapId, int x, int y, int dir) {
        mapId = newMapId;
        moving = false;
        originX = x;
        originY = y;
        tileX = x / 24;
        tileY = y / 24;
        direction = dir;
        if (sprite != null) {
            if (animId < 0) {
                playAnim(0);
            }
            updateBounds();
        }
    }

    /** Walks to the middle of a tile. */
    public void setTarget(int col, int row) {
        walkX = col * 24 + 12;
        walkY = row * 24 + 12;
        moving = true;
    }

    /** Walks to tile col,row, step pixels per frame (values of 0 or less keep the speed). */
    public void moveTo(int col, int row, int step) {
        if (step > 0) {
            speed = step;
        }
        int dir;
        if ((dir = directionTo(tileX, tileY, col, row)) >= 0) {
            direction = dir;
        }
        setTarget(col, row);
        if (state == 0) {
            state = 1;
        }
    }

    /** Walks to the world pixel x,y. */
    public void walkTo(int x, int y, int step) {
        if (step > 0) {
            speed = step;
        }
        walkX = x;
        walkY = y;
        moving = x != originX || y != originY;
    }

    public void stopMoving() {
        moving = false;
        walkX = originX;
        walkY = originY;
        if (state == 1) {
            setState(0, 0);
        }
    }

    /** Turns towards the world pixel x,y. */
    public void faceTo(int x, int y) {
        int dir;
        if ((dir = directionTo(originX, originY, x, y)) >= 0) {
            direction = dir;
        }
    }

    /** True while a walk target is set and not reached. */
    public boolean canMove() {
        return moving;
    }

    /** One step of the walk towards the target. */
    public void move() {
        int dx = walkX - originX;
        int dy = walkY - originY;
        int dir;
        if ((dir = directionTo(originX, originY, walkX, walkY)) >= 0) {
            direction = dir;
        }
        originX += dx > speed ? speed : (dx < -speed ? -speed : dx);
        originY += dy > speed ? speed : (dy < -speed ? -speed : dy);
        tileX = originX / 24;
        tileY = originY / 24;
        if (originX == walkX && originY == walkY) {
            moving = false;
            if (state == 1) {
                setState(0, 0);
            }
        }
    }

    /** A walk that ended on a blocked tile stops there. */
    public void checkCollision() {
        if (moving && isBlocked(originX / 24, originY / 24)) {
            stopMoving();
        }
    }

    /**
     * Keeps tile and pixels in step: while walking the tile follows the pixels, otherwise a tile
     * set from outside moves the pixels to its middle.
     */
    public void updatePosition() {
        if (moving) {
            tileX = originX / 24;
            tileY = originY / 24;
        } else if (tileX != originX / 24 || tileY != originY / 24) {
            originX = tileX * 24 + 12;
            originY = tileY * 24 + 12;
        }
    }

    /** A removed thing has run out. */
    public boolean isExpired() {
        return removed;
    }

    /** One frame: walks, follows a tile set from outside, and steps the animation. */
    public void update() {
        if (canMove()) {
            move();
            checkCollision();
        }
        updatePosition();
        if (displayTimer > 0) {
            displayTimer--;
        }
        if (sprite != null) {
            if (animId < 0) {
                playAnim(0);
            }
            stepFrameOrRestart(state != 2 && state != 3);
            if ((state == 2 || state == 3) && isAnimDone()) {
                onFinish();
            }
        }
    }

    /** Called when a one-shot action ends. */
    public void onFinish() {
        if (state == 2 || state == 3) {
            setState(0, 0);
        }
    }

    /** Called by subclasses when their finishing sprite is reached. */
    public void checkFinished() {
    }

    // ---- buffs and effects ----

    public void addBuff(Reminder buff) {
        Reminder old;
        if ((old = findBuff(buff.type)) != null) {
            buffs.removeElement(old);
        }
        buffs.addElement(buff);
    }

    public Reminder findBuff(int type) {
        for (int i = 0; i < buffs.size(); i++) {
            Reminder buff = (Reminder) buffs.elementAt(i);
            if (buff != null && buff.type == type) {
                return buff;
            }
        }
        return null;
    }

    public void removeBuff(Reminder buff) {
        if (buff != null) {
            buffs.removeElement(buff);
        }
    }

    public void clearBuffs() {
        buffs.removeAllElements();
    }

    /** Returns false when the effect is already on. */
    public boolean addEffect(int effectId) {
        Integer key = new Integer(effectId);
        if (effectData.containsKey(key)) {
            return false;
        }
        effectData.put(key, new short[2]);
        return true;
    }

    // ---- drawing ----

    void paint(Graphics g, int x, int y) {
        paintContent(g, x, y);
    }

    void paintContent(Graphics g, int x, int y) {
        paintBack(g, x, y);
        paintMid(g, x, y);
        paintFront(g, x, y);
        paintOverlay(g, x, y);
        paintTop(g, x, y);
    }

    /** The shadow under the feet. */
    void paintBack(Graphics g, int x, int y) {
        g.setColor(0x202020);
        g.fillArc(x - 8, y - 3, 16, 6, 0, 360);
    }

    /** The body. */
    void paintMid(Graphics g, int x, int y) {
        paintSprite(g, x, y);
    }

    void paintFront(Graphics g, int x, int y) {
    }

    void paintOverlay(Graphics g, int x, int y) {
    }

    /** The name above the head; a monster shows its name only as the target. */
    void paintTop(Graphics g, int x, int y) {
        if (actorType != 1 && name != null && name.length() > 0) {
            TextDraw.drawString(g, name, x, y - 44, Graphics.HCENTER | Graphics.BOTTOM);
        }
    }

    /** Draws this thing small, for icons; pose is unused by things without poses. */
    public void draw(Graphics g, int pose, int x, int y, int anchor) {
        paintSprite(g, x, y);
    }
}
