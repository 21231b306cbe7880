import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A grid of goods (Actor2): the bag, the equipment, a shop page, a stall, a trade offer. Goods
 * are kept by slot in items. The statics hold the item panel's shared state: the selected goods
 * and its popup (dialog, action list, quantity), the shop and NPC window, and the stall.
 */
public class ItemGrid {
    /** Cell size in pixels. */
    static final int CELL = 19;

    // ---- the popup of the selected goods ----
    public static Actor2 selectedGoods;
    public static String infoText;
    public static String descText;
    /** Item id whose description (966) was asked for last. */
    public static int sourceId;
    /** The popup's lines and the first one shown. */
    static String dialogText;
    static int dialogScroll;
    static boolean dialogOpen;
    static String dialogTitle;
    /** Actions offered for the selected goods and the highlighted one. */
    public static int[] actionList;
    public static int menuIndex;
    /** Quantity being chosen in the quantity popup. */
    static int quantity = 1;
    /** A short message about goods: its text, kind, goods id and the time it ends. */
    static String messageText;
    static int messageType;
    static int messageId;
    static long messageEnd;

    // ---- the item panel ----
    public static Battle owner;
    public static RankEntry panel;
    public static int selectedIndex = -1;
    public static int chosenSlot = -1;
    public static boolean selecting;
    public static boolean cancelled;
    public static int menuState;
    public static int mode;
    public static boolean dirty;
    public static boolean showEffect;
    public static int balanceType;
    public static int shownBalance;
    public static Actor2 lastGoods;
    public static Actor2 selection;
    public static String[] itemNames;
    public static int listTotal;
    public static int selectedId;
    public static int ownerId;
    public static int posX;
    public static int posY;
    public static String positionName;
    public static int mapId;
    public static String priceHint;
    public static String[] rankNames;
    public static String[] tipNames;
    static boolean visible = true;

    // ---- NPC window and shop ----
    public static boolean closable;
    public static int npcIcon;
    public static int npcStatus;
    public static int optionCount;
    public static String[] optionTexts;
    public static int[] optionIndexes;
    /** Shop pages (ItemGrid, null until received), and the one shown. */
    public static Vector pages = new Vector();
    public static Vector entryList = new Vector();
    public static int pageIndex;
    public static int shopId;
    public static int shopPage;
    public static String shopTitle;

    // ---- stall and trade ----
    public static int stallMode;
    public static String stallName;
    public static String stallInfo;
    public static int autoRefresh;
    public static int[] slotValues = new int[7];
    public static int[] slotCounts = new int[7];
    public static int[] slotKinds = new int[7];
    public static int[] extraIds;
    public static int[][] firstPairs;
    public static int[][] secondPairs;
    public static int[][] bonusLists = new int[32][];
    public static boolean hasBonus;
    public static boolean accepted;
    public static boolean locked;
    public static boolean confirmed;
    public static int money;
    public static int duration;
    public static int callerType;
    public static int noticeType;

    // ---- one grid ----
    public int kind;
    public int slotCount;
    public int capacity;
    public int category;
    /** Slot (Integer) to goods, and the table before the last refresh. */
    public Hashtable items = new Hashtable();
    public Hashtable previousItems;
    /** A reordering of the slots shown, and the saved one. */
    public Hashtable goodsBySlot;
    public Hashtable slotMap;
    /** Shown position to slot when reserved goods are hidden. */
    public int[] indexMap;
    public boolean hasBorder = true;
    public boolean hideReserved;
    public boolean sellMode;
    int rows = 1;
    int cols = 1;
    int left;
    int top;
    /** The cell under the cursor. */
    int cursor;

    public ItemGrid(int kind, int slotCount, int category) {
        this.kind = kind;
        this.slotCount = slotCount;
        this.capacity = slotCount;
        this.category = category;
    }

    // ---- contents ----

    public final Actor2 getGoods(int slot) {
        return (Actor2) items.get(new Integer(slot));
    }

    public final Actor2 getById(int itemId) {
        for (int i = 0; i < capacity; i++) {
            Actor2 goods = getGoods(i);
            if (goods != null && goods.itemId == itemId) {
                return goods;
            }
        }
        return null;
    }

    public final void addGoods(Actor2 goods, int slot) {
        if (goods == null) {
            return;
        }
        goods.slot = (byte) slot;
        items.put(new Integer(slot), goods);
    }

    public final void removeGoods(int slot) {
        items.remove(new Integer(slot));
    }

    /** Takes amount off the goods in slot; an empty stack leaves the grid. */
    public final void reduceGoods(int slot, int amount) {
        Actor2 goods;
        if ((goods = getGoods(slot)) != null) {
            goods.count -= amount;
            if (goods.count <= 0) {
                removeGoods(slot);
            }
        }
    }

    /** Puts amount of goods into this grid, into slot, or the first free slot when slot is -1. */
    public final void transferGoods(Actor2 goods, int amount, int slot) {
        if (goods == null) {
            return;
        }
        if (slot < 0) {
            slot = firstFree();
        }
        if (slot < 0) {
            return;
        }
        Actor2 copy = new Actor2();
        copy.copyFrom(goods);
        copy.count = amount;
        addGoods(copy, slot);
    }

    final int firstFree() {
        for (int i = 0; i < capacity; i++) {
            if (getGoods(i) == null) {
                return i;
            }
        }
        return -1;
    }

    public final void clearAll() {
        items.clear();
        cursor = 0;
    }

    public final int usedCount() {
        return items.size();
    }

    public final int freeSlots() {
        return capacity - items.size();
    }

    /** How many of item itemId the grid holds. */
    public final int countOf(int itemId) {
        int total = 0;
        for (int i = 0; i < capacity; i++) {
            Actor2 goods = getGoods(i);
            if (goods != null && goods.itemId == itemId) {
                total += goods.count;
            }
        }
        return total;
    }

    /** How many goods with one of the type bits flag the grid holds. */
    public final int countWithFlag(int flag) {
        int total = 0;
        for (int i = 0; i < capacity; i++) {
            Actor2 goods = getGoods(i);
            if (goods != null && (goods.type & flag) != 0) {
                total += goods.count;
            }
        }
        return total;
    }

    /** Makes every goods' slot match the key it is kept under. */
    public final void rebuild() {
        Hashtable fresh = new Hashtable();
        for (java.util.Enumeration e = items.elements(); e.hasMoreElements();) {
            Actor2 goods = (Actor2) e.nextElement();
            fresh.put(new Integer(goods.slot), goods);
        }
        items = fresh;
        if (cursor >= capacity) {
            cursor = 0;
        }
    }

    /** Builds indexMap over the goods that are not reserved (type bit 1). */
    public final void buildIndexMap() {
        int count = 0;
        int[] map = new int[capacity];
        for (int i = 0; i < capacity; i++) {
            Actor2 goods = getGoods(i);
            if (goods == null || !goods.hasFlag((short) 1)) {
                map[count++] = i;
            }
        }
        indexMap = new int[count];
        System.arraycopy(map, 0, indexMap, 0, count);
    }

    public final void resetReserved() {
        hideReserved = false;
    }

    /** Colours the name of every goods named key. */
    public final void setGoodsName(int color, String key) {
        for (int i = 0; i < capacity; i++) {
            Actor2 goods = getGoods(i);
            if (goods != null && goods.name != null && goods.name.equals(key)) {
                goods.colorCode = (char) color;
            }
        }
    }

    /** Sets the grade and colour of every goods named key. */
    public final void setGoodsText(int color, int grade, String key) {
        for (int i = 0; i < capacity; i++) {
            Actor2 goods = getGoods(i);
            if (goods != null && goods.name != null && goods.name.equals(key)) {
                goods.colorCode = (char) color;
                goods.grade = grade;
            }
        }
    }

    /** Equipment changed: the player's bonus stats are taken from what is worn. */
    public final void updateStats() {
        if (Game.player == null) {
            return;
        }
        int bonus = 0;
        for (int i = 0; i < capacity; i++) {
            Actor2 goods = getGoods(i);
            if (goods != null) {
                bonus += goods.bonus;
            }
        }
        Game.player.bonus = bonus;
    }

    /** Drops goods whose count fell to 0. */
    public final void update() {
        for (int i = 0; i < capacity; i++) {
            Actor2 goods = getGoods(i);
            if (goods != null && goods.count <= 0 && goods.maxCount > 0) {
                removeGoods(i);
            }
        }
    }

    /** Remembers the sold goods of a shop page so they show again. */
    public final void saveGoods() {
        previousItems = items;
    }

    public final void saveStrongGoods(int strength) {
        for (int i = 0; i < capacity; i++) {
            Actor2 goods = getGoods(i);
            if (goods != null) {
                goods.strength = (byte) strength;
            }
        }
    }

    // ---- layout and cursor ----

    /** rows by cols cells of 19 pixels from x,y. */
    public final void setLayout(int rows, int cols, int x, int y) {
        this.rows = rows;
        this.cols = cols;
        this.left = x;
        this.top = y;
    }

    public final void open() {
        visible = true;
        cursor = 0;
        refreshCursor();
    }

    public final void show() {
        open();
    }

    /** Slot under the cursor, through indexMap when reserved goods are hidden. */
    final int cursorSlot() {
        if (hideReserved && indexMap != null) {
            return cursor < indexMap.length ? indexMap[cursor] : -1;
        }
        return cursor;
    }

    /** Puts the panel cursor on this grid's cell and selects its goods. */
    public final void refreshCursor() {
        if (cols <= 0) {
            return;
        }
        int page = rows * cols;
        int shown = page > 0 ? cursor % page : 0;
        Game.setCursor(left + shown % cols * CELL, top + shown / cols * CELL);
        selectedIndex = cursorSlot();
        selectedGoods = selectedIndex >= 0 ? getGoods(selectedIndex) : null;
        if (selectedGoods != null) {
            infoText = selectedGoods.name;
        }
    }

    public final void resetCursor() {
        cursor = 0;
        refreshCursor();
    }

    /** Moves the cursor with the arrow keys and selects the goods under it. */
    public final void moveCursor() {
        int last = (hideReserved && indexMap != null ? indexMap.length : capacity) - 1;
        if (Game.isKeyPressed(16388)) {
            cursor -= cols;
        } else if (Game.isKeyPressed(33024)) {
            cursor += cols;
        } else if (Game.isKeyPressed(4112)) {
            cursor--;
        } else if (Game.isKeyPressed(8256)) {
            cursor++;
        }
        if (cursor < 0) {
            cursor = 0;
        }
        if (cursor > last) {
            cursor = last < 0 ? 0 : last;
        }
        refreshCursor();
    }

    /** Draws the cells and the goods in them; the page follows the cursor. */
    public final void draw(Graphics g) {
        int page = rows * cols;
        if (page <= 0) {
            return;
        }
        int first = cursor / page * page;
        for (int i = 0; i < page; i++) {
            int x = left + i % cols * CELL;
            int y = top + i / cols * CELL;
            if (hasBorder) {
                g.setColor(0x6b4a21);
                g.drawRect(x, y, CELL - 1, CELL - 1);
            }
            int shown = first + i;
            int slot = hideReserved && indexMap != null ? (shown < indexMap.length ? indexMap[shown] : -1) : shown;
            Actor2 goods;
            if (slot >= 0 && slot < capacity && (goods = getGoods(slot)) != null) {
                goods.paint(g, x + 1, y + 1, goods.count, false, goods.kind != 1);
            }
        }
    }

    // ---- grids by type ----

    /**
     * 0 bag (Game.dialogA), 1 equipment (dialogB), 2 storage (dialogE), other types the current
     * list grid. With create a missing grid is made, and a size above 0 sets how many slots it has.
     */
    public static ItemGrid getGrid(int type, boolean create, int size) {
        ItemGrid grid;
        switch (type) {
            case 0:
                if (Game.dialogA == null && create) {
                    (Game.dialogA = new ItemGrid(0, size, 0)).setLayout(4, 6, 165, 87);
                }
                grid = Game.dialogA;
                break;
            case 1:
                if (Game.dialogB == null && create) {
                    Game.dialogB = new ItemGrid(1, size, 2);
                }
                grid = Game.dialogB;
                break;
            case 2:
                if (Game.dialogE == null && create) {
                    Game.dialogE = new ItemGrid(0, size, 7);
                }
                grid = Game.dialogE;
                break;
            default:
                if (Game.currentGrid == null && create) {
                    Game.currentGrid = new ItemGrid(type, size, 0);
                }
                grid = Game.currentGrid;
        }
        if (create && grid != null && size > 0) {
            grid.slotCount = size;
            grid.capacity = size;
        }
        return grid;
    }

    /** Moves the goods from the stall back out of grid. */
    public static void transferGoods(boolean toBag, ItemGrid grid, Actor2 goods, int count) {
        if (grid == null || goods == null) {
            return;
        }
        grid.reduceGoods(goods.slot, count);
        if (toBag && Game.dialogA != null) {
            Game.dialogA.transferGoods(goods, count, -1);
        }
    }

    /** Puts goods into slot of grid; with fromBag the bag stack at fromSlot is taken. */
    public static void placeGoods(boolean fromBag, ItemGrid grid, Actor2 goods, int fromSlot, boolean whole, int slot) {
        if (grid == null || goods == null) {
            return;
        }
        grid.addGoods(goods, slot);
        if (fromBag && !whole && Game.dialogA != null) {
            Game.dialogA.reduceGoods(fromSlot, goods.count);
        }
    }

    /** Buys goods from the open shop: count -1 asks for one. */
    public static void tryBuy(Actor2 goods, int count, int slot) {
        if (goods == null) {
            return;
        }
        lastGoods = goods;
        selectedGoods = goods;
        quantity = count < 1 ? 1 : count;
    }

    // ---- the panel's shared state ----

    public static void refreshView() {
        Game.drawState = 3;
    }

    public static void refresh() {
        if (Game.dialogA != null) {
            Game.dialogA.refreshCursor();
        }
        refreshView();
    }

    public static void refreshAll() {
        selectedGoods = null;
        selectedIndex = -1;
        refreshView();
    }

    public static void refreshSoldList() {
        if (Game.currentGrid != null) {
            Game.currentGrid.saveGoods();
        }
        refreshView();
    }

    public static void clearSelection() {
        selectedGoods = null;
        selectedIndex = -1;
        chosenSlot = -1;
        selecting = false;
        lastGoods = null;
    }

    /** A pending sale is over. */
    public static void confirmSell() {
        confirmed = false;
        lastGoods = null;
    }

    public static void toggle(boolean on) {
        visible = on;
        if (!on) {
            dialogOpen = false;
            actionList = null;
        }
    }

    /** The trade window closes: position, kind and state of the last change. */
    public static void finishTrade(int position, int kindValue, int state) {
        locked = false;
        accepted = false;
        confirmed = false;
        callerType = state;
    }

    /** Shows another player's equipment: the owner and his grid. */
    public static void setCharacter(Battle player) {
        owner = player;
    }

    /** The stats page shows player. */
    public static void fillStats(Battle player) {
        owner = player;
    }

    public static void resetPanels(boolean all) {
        clearSelection();
        dialogOpen = false;
        actionList = null;
        menuIndex = 0;
        if (all) {
            pageIndex = 0;
        }
    }

    // ---- popups ----

    /** Opens the popup for selectedGoods; title and text override its name and detail. */
    public static void openDialog(boolean flagged, String title, String text) {
        openDialogFlagged(flagged, title, text, false);
    }

    public static void openDialogFlagged(boolean flagged, String title, String text, boolean stats) {
        dialogOpen = true;
        dialogScroll = 0;
        if (stats) {
            dialogTitle = title;
            dialogText = Actor2.messageText;
            return;
        }
        dialogTitle = title != null ? title : (selectedGoods != null ? selectedGoods.name : "");
        if (text != null) {
            dialogText = text;
        } else if (selectedGoods != null) {
            dialogText = selectedGoods.detail;
        } else {
            dialogText = "";
        }
    }

    /** Opens a text popup of the given type. */
    public static void openDialog(String text, int type) {
        noticeType = type;
        dialogOpen = true;
        dialogScroll = 0;
        dialogTitle = "";
        dialogText = text;
    }

    /** Every frame while the popup shows: UP/DOWN scroll; with closeOnKey any confirm closes. */
    public static void scrollDialog(boolean closeOnKey) {
        if (!dialogOpen) {
            return;
        }
        if (selectedGoods != null && dialogText != null && dialogText.length() == 0 && selectedGoods.detail != null) {
            dialogText = selectedGoods.detail;
        }
        if (Game.isKeyPressed(16388) && dialogScroll > 0) {
            dialogScroll--;
        } else if (Game.isKeyPressed(33024)) {
            dialogScroll++;
        } else if (closeOnKey && (Game.isKeyPressed(196608) || Game.isKeyPressed(262144))) {
            dialogOpen = false;
        }
    }

    /** The popup: title and the text from the scrolled line, in a box at x,y (0,0 = centred). */
    public static void drawDialog(Graphics g, int x, int y, int width, boolean shade) {
        if (!dialogOpen) {
            return;
        }
        int w = width > 0 ? width : 220;
        int h = 120;
        int bx = x != 0 ? x : (320 - w) / 2;
        int by = y != 0 ? y : (240 - h) / 2;
        if (shade) {
            g.setColor(0x000000);
            g.drawRect(bx - 1, by - 1, w + 1, h + 1);
        }
        g.setColor(0x2a1a0a);
        g.fillRect(bx, by, w, h);
        g.setColor(0xc8a060);
        g.drawRect(bx, by, w - 1, h - 1);
        int ty = by + 4;
        if (selectedGoods != null) {
            Actor2.drawIcon(g, bx + 4, ty, selectedGoods.iconId, selectedGoods.iconVariant, selectedGoods.count, true, false, 0);
        }
        if (dialogTitle != null) {
            TextDraw.drawString(g, dialogTitle, bx + 26, ty, 0);
        }
        ty += 22;
        if (dialogText != null) {
            int[] lines = MenuRenderer.wrapText(dialogText, w - 8);
            int lineCount = lines[0];
            if (dialogScroll >= lineCount) {
                dialogScroll = lineCount > 0 ? lineCount - 1 : 0;
            }
            MenuRenderer.drawWrappedLines(g, dialogText, lines, bx + 4, ty, dialogScroll, by + h - 4 - ty, 0);
        }
    }

    /** Moves the highlighted action by the digit or arrow keys. */
    public static void moveActionCursor(int count) {
        if (count <= 0) {
            return;
        }
        if (Game.isKeyPressed(16388)) {
            menuIndex = (menuIndex + count - 1) % count;
        } else if (Game.isKeyPressed(33024)) {
            menuIndex = (menuIndex + 1) % count;
        }
    }

    /** The action list of the selected goods, text ids from table 0. */
    public static void drawActions(Graphics g) {
        if (actionList == null) {
            return;
        }
        int h = actionList.length * 18 + 8;
        int x = 110;
        int y = (240 - h) / 2;
        g.setColor(0x2a1a0a);
        g.fillRect(x, y, 100, h);
        g.setColor(0xc8a060);
        g.drawRect(x, y, 99, h - 1);
        for (int i = 0; i < actionList.length; i++) {
            if (i == menuIndex) {
                g.setColor(0x806030);
                g.fillRect(x + 2, y + 4 + i * 18, 96, 17);
            }
            TextDraw.drawString(g, Game.getLocalizedString(0, actionList[i]), x + 50, y + 5 + i * 18, Graphics.HCENTER | Graphics.TOP);
        }
    }

    /** The quantity popup: the count chosen for the selected goods. */
    public static void drawQuantity(Graphics g) {
        g.setColor(0x2a1a0a);
        g.fillRect(110, 100, 100, 40);
        g.setColor(0xc8a060);
        g.drawRect(110, 100, 99, 39);
        if (selectedGoods != null) {
            Actor2.drawIcon(g, 116, 110, selectedGoods.iconId, selectedGoods.iconVariant, 1, true, false, 0);
        }
        TextDraw.drawString(g, "< " + quantity + " >", 170, 112, Graphics.HCENTER | Graphics.TOP);
    }

    /** A count message of type type with no item. */
    public static void showStatus(String text, int type) {
        showMessage(text, type, 0);
    }

    /** Shows text for a few seconds; type and id say what it is about. */
    public static void showMessage(String text, int type, int id) {
        messageText = text;
        messageType = type;
        messageId = id;
        messageEnd = Game.now() + 3000;
    }

    /** Every frame: the message while it lasts. */
    public static void drawMessage(Graphics g) {
        if (messageText == null) {
            return;
        }
        if (Game.now() > messageEnd) {
            messageText = null;
            return;
        }
        g.setColor(0x2a1a0a);
        g.fillRect(40, 96, 240, 24);
        g.setColor(0xc8a060);
        g.drawRect(40, 96, 239, 23);
        TextDraw.drawString(g, messageText, 160, 100, Graphics.HCENTER | Graphics.TOP);
    }

    /** The shop's page number over the goods. */
    public static void drawPager(Graphics g) {
        int count = pages.size();
        if (count > 1) {
            TextDraw.drawString(g, (shopPage + 1) + "/" + count, 160, 128, Graphics.HCENTER | Graphics.TOP);
        }
    }

    /** The owner's stats, one row per StatsTable label. */
    public static void drawStats(Graphics g) {
        if (owner == null || StatsTable.labelsA == null) {
            return;
        }
        for (int i = 0; i < StatsTable.labelsA.length && i < owner.stats.length; i++) {
            TextDraw.drawString(g, StatsTable.labelsA[i] + " " + owner.stats[i], 165, 40 + i * 14, 0);
        }
    }

    /** The two option menus of mode 5. */
    public static void drawMain(Graphics g) {
        if (Game.optionMenuA != null) {
            Game.optionMenuA.draw(g);
        }
        if (Game.optionMenuB != null) {
            Game.optionMenuB.draw(g);
        }
    }

    /** Mode 6: the offer count over the second grid. */
    public static void drawGauge(Graphics g) {
        TextDraw.drawString(g, String.valueOf(money), 80, 70, Graphics.HCENTER | Graphics.TOP);
    }

    /** Mode 7: the companion shown by panel. */
    public static void drawStatusPanel(Graphics g) {
        if (panel != null && panel.name != null) {
            TextDraw.drawString(g, panel.name, 240, 60, Graphics.HCENTER | Graphics.TOP);
        }
    }
}
