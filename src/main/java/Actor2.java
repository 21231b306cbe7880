import javax.microedition.lcdui.Graphics;

/**
 * One item (goods): what it is, where it lies in its ItemGrid, how many, and what it shows.
 * Record read by read(DataReader), all little-endian:
 * i32 itemId, i8 slot, i16 count, i16 maxCount, i16 iconId, i8 kind (1 = equipment), i8 level,
 * i8 bonus, i8 classIndex (3 = every class), i32 type (flag bits), i32 price, i32 n + n UTF-8 name.
 */
public class Actor2 {
    /** Item icons are frames of this sprite. */
    static final int ICON_SPRITE = 25;
    /** Text added by addMessage for the next stats popup. */
    public static String messageText = "";
    public static String[] roleNames;
    public static String[] actionNames;

    public int itemId;
    public byte slot;
    public int count;
    public int maxCount;
    public int iconId;
    public int iconVariant;
    public int kind;
    public int level;
    public int bonus;
    public int classIndex;
    public int type;
    public int price;
    public String name = "";
    /** Long description, asked from the server (966) the first time it is shown; "" while asked. */
    public String detail;
    public char colorCode = 'w';
    public int grade;
    public int quality;
    public String label;
    public byte bound;
    public byte strength;
    public short durability;
    public short maxDurability;
    public int freeValue;
    public byte tradeFlag;
    public int[][] attributes;
    public int[] extraAttributes;
    public int[][] props;
    /** Cooldown of a usable item: its length and when it started (Game.now). */
    public long progress;
    public long maxProgress;

    public Actor2() {
    }

    public static Actor2 read(DataReader reader) {
        return read(reader, new Actor2());
    }

    /** Reads the record into goods. */
    public static Actor2 read(DataReader reader, Actor2 goods) {
        goods.itemId = reader.readInt();
        goods.slot = reader.readByte();
        goods.count = reader.readShort();
        goods.maxCount = reader.readShort();
        goods.iconId = reader.readShort();
        goods.kind = reader.readByte();
        goods.level = reader.readByte();
        goods.bonus = reader.readByte();
        goods.classIndex = reader.readByte();
        goods.type = reader.readInt();
        goods.price = reader.readInt();
        goods.name = reader.readString();
        return goods;
    }

    public final void copyFrom(Actor2 other) {
        itemId = other.itemId;
        slot = other.slot;
        count = other.count;
        maxCount = other.maxCount;
        iconId = other.iconId;
        iconVariant = other.iconVariant;
        kind = other.kind;
        level = other.level;
        bonus = other.bonus;
        classIndex = other.classIndex;
        type = other.type;
        price = other.price;
        name = other.name;
        detail = other.detail;
        colorCode = other.colorCode;
        grade = other.grade;
        quality = other.quality;
        label = other.label;
        bound = other.bound;
        strength = other.strength;
        durability = other.durability;
        maxDurability = other.maxDurability;
        freeValue = other.freeValue;
        tradeFlag = other.tradeFlag;
        attributes = other.attributes;
        extraAttributes = other.extraAttributes;
        props = other.props;
        progress = other.progress;
        maxProgress = other.maxProgress;
    }

    public final boolean hasFlag(short flag) {
        return (type & flag) != 0;
    }

    /** Usable by every class at every level. */
    public final boolean isUnrestricted() {
        return classIndex == 3 && level <= 0;
    }

    /** Equipment the local player may wear, with room in the equipment grid. */
    public static boolean fits(Actor2 goods, ItemGrid equipment) {
        if (goods == null || equipment == null || goods.kind != 1 || Game.player == null) {
            return false;
        }
        if (goods.level > Game.player.level && !goods.isUnrestricted()) {
            return false;
        }
        return goods.classIndex == 3 || goods.classIndex == Game.player.classIndex;
    }

    /** Adds a line to the stats popup text. */
    public static void addMessage(String text) {
        if (messageText == null || messageText.length() == 0) {
            messageText = text;
        } else {
            messageText = messageText + "\n" + text;
        }
    }

    /**
     * Draws item icon iconId at x,y: with framed a box behind it, with selected a highlight, and
     * the count at its lower right when count is above 1. A negative style draws the icon only.
     */
    public static void drawIcon(Graphics g, int x, int y, int iconId, int variant, int count, boolean framed, boolean selected, int style) {
        if (style >= 0 && framed) {
            g.setColor(0x3c2814);
            g.fillRect(x - 1, y - 1, 18, 18);
        }
        Sprite icons;
        if ((icons = SpriteCache.getSprite(ICON_SPRITE)) != null && iconId >= 0) {
            icons.setPalette(variant);
            icons.drawFrame(g, iconId, x, y, 0);
            icons.setPalette(0);
        }
        if (selected) {
            g.setColor(0xffff00);
            g.drawRect(x - 1, y - 1, 17, 17);
        }
        if (count > 1) {
            TextDraw.drawString(g, String.valueOf(count), x + 17, y + 17, Graphics.RIGHT | Graphics.BOTTOM);
        }
    }

    /** Draws this item's icon with count; showCount false leaves the count out. */
    public final void paint(Graphics g, int x, int y, int shownCount, boolean selected, boolean showCount) {
        drawIcon(g, x, y, iconId, iconVariant, showCount ? shownCount : 1, false, selected, 0);
    }

    /** Draws the name with its bonus at x,y. */
    public final void drawName(Graphics g, int x, int y, int anchor) {
        String text = name;
        if (bonus > 0) {
            text = text + "+" + bonus;
        }
        TextDraw.drawString(g, text, x, y, anchor);
    }
}
