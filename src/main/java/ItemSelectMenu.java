/*
 * Shows a paged, multi-column selection list with an optional pop-up of actions for the
 * highlighted row, and routes the chosen action to the session or to other screens. Callers
 * configure it with setColumns, fill it with addItem or addItemWithCaption, and then call
 * updateScroll so paging matches the item count. All state is static, so one menu exists at a
 * time. Each frame, paint draws either the list alone or the list with the options overlay, chosen
 * by state. handleInput moves between the two states and acts on the confirm and back keys.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class ItemSelectMenu {
    /**
     * Rows as MenuItem objects in insertion order; an item's position here is the index that
     * paging and GameCanvas.getSelectedIndex refer to.
     */
    private static Vector items = new Vector();

    /**
     * Holds columnCount + 1 x positions, so column k spans columnOffsets[k] to columnOffsets[k +
     * 1]; filled by setColumns.
     */
    private static int[] columnOffsets;
    /**
     * Relative column weights rather than pixels; setColumns scales them, and paintList passes
     * them unchanged to drawStackedBar.
     */
    private static int[] columnWidths;
    private static String[] columnTitles;

    public static int columnCount;
    public static String title;
    public static String caption;

    /**
     * Chooses what column 0 of each row shows: a unit sprite, a frame from one of two sprite
     * sheets, or plain text in MODE_SIMPLE.
     */
    private static int mode;
    public static final int MODE_UNIT_DECK = 0;
    public static final int MODE_SIMPLE = 1;
    public static final int MODE_UNIT_TYPE_DIRECT = 2;
    public static final int MODE_UNIT_TYPE_PACK = 3;
    public static int sourceId;
    public static int categoryId;

    /**
     * 0 shows the list only; 1 shows the list with the options pop-up over it.
     */
    public static int state;

    /**
     * Parallel to options: the value sent for the option at the same index, where 0 means nothing
     * is sent. Outside MODE_UNIT_DECK both arrays must be set by the caller before confirm can
     * open the pop-up.
     */
    public static int[] values;
    public static String[] options;
    /**
     * Highlighted entry in the options pop-up, not in the list.
     */
    private static int selectedIndex;
    private static Unit selectedUnit;
    private static final int MAX_VISIBLE_ITEMS_PER_PAGE = 4;

    /**
     * Clears rows and texts but keeps the column layout and mode, so a new item set can reuse the
     * last setColumns call.
     */
    public static void reset() {
        items.removeAllElements();
        columnTitles = null;
        values = null;
        options = null;
        title = null;
        caption = null;
    }

    /**
     * Linear search that returns the first item whose key matches, or null if none does.
     */
    public static MenuItem findItem(int key) {
        for (int i = 0; i < items.size(); i++) {
            MenuItem item = (MenuItem) items.elementAt(i);
            
            if (item != null && item.key == key) {
                return item;
            }
        }
        
        return null;
    }

    public static void setColumns(String[] columns, int[] widths, int mode) {
        // Each title needs a width; on a mismatch the error is logged and the previous layout is
        // kept.
        if (widths.length != columns.length) {
            Log.write(new StringBuffer().append(GameCanvas.getString(535)).append(columns.length).toString());
            
            return;
        }
        columnCount = columns.length;
        columnWidths = widths;
        
        ItemSelectMenu.mode = mode;
        columnTitles = columns;
        columnOffsets = new int[columnCount + 1];

        // The total must be positive, or the divisions below throw ArithmeticException.
        int totalWidth = 0;
        for (int i = 0; i < widths.length; i++) {
            totalWidth += widths[i];
        }
        int rowWidth = 174;
        // Each weight unit becomes nw pixels of the 174-pixel row, plus an equal share of the
        // leftover pixels per column. For example, widths {1,2,1}: nw = 43, remainder 2, share 0,
        // giving offsets 31, 74, 160, 203.
        int nw = rowWidth / totalWidth;
        int remainder = rowWidth % totalWidth;
        int remainderPerColumn = remainder / columnCount;
        int x = 31;
        columnOffsets[0] = x;
        for (int i = 1; i < columnCount + 1; i++) {
            x += widths[i - 1] * nw + remainderPerColumn;
            columnOffsets[i] = x;
        }
    }

    public static void addItem(String[] columns, int key) {
        addItemWithCaption(columns, key, null);
    }

    public static void addItemWithCaption(String[] columns, int key, String caption) {
        // Rows must match the current column count, so setColumns has to run first; a row of the
        // wrong length is logged and dropped.
        if (columns.length != columnCount) {
            Log.write(new StringBuffer().append(GameCanvas.getString(536)).append(columns.length).toString());

            return;
        }
        MenuItem item = new MenuItem();
        item.columns = columns;
        item.key = key;
        item.caption = caption;
        items.addElement(item);
    }

    public static void updateScroll() {
        // Recomputes paging for the current item count with four rows per page; call it after
        // adding items.
        GameCanvas.setupList(items.size(), MAX_VISIBLE_ITEMS_PER_PAGE);
    }

    public static void paint(Graphics g) {
        switch (state) {
            case 0:
                paintList(g);
                break;

            case 1:
                // The clip is reset to the whole 240x320 screen so the pop-up is not cut by any
                // clip paintList left set.
                int dw = 240;
                int dh = 320;
                paintList(g);
                g.setClip(0, 0, dw, dh);
                DialogDrawer.drawOptions(g, options, 170, selectedIndex, true, true);
                break;
        }

    }

    private static void paintList(Graphics g) {
        int titleY = 3;
        int lineY = 50;
        int captionY = 56;
        int columnDividerY = 75;
        int captionBarHeight = 19;
        int itemBaseY = 94;
        int lineW = 177;
        int lineX = 2;

        String tempMenuTitle = title;

        DialogDrawer.drawImageOverlay(g, 2, titleY, tempMenuTitle, true, false);
        
        GameCanvas.uiSprite.drawFrame(g, lineY, 0, 0, 0);
        GameCanvas.uiSprite.drawFrame(g, captionY, 0, 0, 0);
        
        // Background panel
        DialogDrawer.drawPanel(g, Config2.menuBackground, lineX, lineY, lineW, 120, true, false, false);
        // Text colours
        TextRenderer.setColors(g, -597591, -13032703, 4);
        // Menu caption
        TextRenderer.drawString(g, caption, 120, captionY - 5, 1);
        for (int i = 0; i < columnCount; i++) {
            // Centre of column i, halfway between its two offsets.
            int x = columnOffsets[i] + (columnOffsets[i + 1] - columnOffsets[i]) / 2;
            // Column titles, centred in their columns
            TextRenderer.drawString(g, columnTitles[i], x, columnDividerY, 1);
        }
        // Item rows
        DialogDrawer.drawStackedBar(g, 31, itemBaseY, 174, 4 * captionBarHeight, 4, columnWidths);
        // Highlights the selected row on the current page; each row is captionBarHeight (19)
        // pixels tall.
        DialogDrawer.drawOutline(g, columnOffsets[0], itemBaseY + GameCanvas.selectedRow * captionBarHeight, 174, captionBarHeight);
        GameCanvas.refreshMode = 0;
        int menuX = GameCanvas.getSelectedIndex();
        // First item of the visible page. For example, page 2 with 4 items per page starts at
        // index 8.
        int startIndex = GameCanvas.currentPage * GameCanvas.itemsPerPage;
        TextRenderer.setColors(g, 16179625, 16772818, -1);
        GameCanvas.drawSoftkeys(g, 0, 0, false, 0, true, 120, 90, 170);
        // Page arrows appear only when the items span more than one page.
        if (GameCanvas.pageCount > 1) {
            GameCanvas.leftArrow.animate();
            GameCanvas.leftArrow.draw(g, 10, 125, 0);
            GameCanvas.rightArrow.animate();
            GameCanvas.rightArrow.draw(g, 208, 125, 0);
        }
        for (int j = 0; j < MAX_VISIBLE_ITEMS_PER_PAGE; j++) {
            int index;
            MenuItem mi;
            // Slots past the end of the list on the last page are left empty.
            if ((index = startIndex + j) < items.size() && (mi = (MenuItem) items.elementAt(index)) != null) {
                for (int k = 0; k < columnCount; k++) {
                    // Outside MODE_SIMPLE, column 0 holds an image instead of text.
                    if (k == 0 && mode != MODE_SIMPLE) {
                        int sprY = itemBaseY + j * captionBarHeight + 2;
                        if (mode == MODE_UNIT_DECK) {
                            Unit unit;
                            // In deck mode the item key is a unit id; if no unit is found, nothing
                            // is drawn in that cell.
                            if ((unit = Unit.find(mi.key)) != null) {
                                unit.draw(g, 45, sprY, true);
                            }
                        }
                        else if (mode == MODE_UNIT_TYPE_DIRECT) {
                            // The column text is parsed as a decimal frame index, so it must be
                            // numeric or parseInt throws NumberFormatException.
                            int spriteCount = Integer.parseInt(mi.columns[k], 10);
                            GameCanvas.drawSpriteFrame(SpriteCache.getSprite(25), g, spriteCount, 45, sprY, 0);
                        }
                        else if (mode == MODE_UNIT_TYPE_PACK) {
                            int spriteCount = Integer.parseInt(mi.columns[k], 10);
                            SpriteCache.getSprite(27).drawFrame(g, spriteCount, 38, sprY, 0);
                        }
                    }
                    else {
                        int tx = columnOffsets[k] + (columnOffsets[k + 1] - columnOffsets[k]) / 2;
                        // Odd columns are drawn as centred plain text. Even columns go through
                        // drawClippedText in a 70-pixel box starting 35 pixels left of the centre,
                        // with the flag set only on the selected row.
                        if (k % 2 == 1) {
                            TextRenderer.drawString(g, mi.columns[k], tx, itemBaseY + j * captionBarHeight + 2 + 3, 1);
                        }
                        else if (GameCanvas.selectedRow == j) {
                            DialogDrawer.drawClippedText(g, mi.columns[k], tx - 35, itemBaseY + j * captionBarHeight + 2 + 3, 70, 100, 1, (byte) 1, true, 0);
                        }
                        else {
                            DialogDrawer.drawClippedText(g, mi.columns[k], tx - 35, itemBaseY + j * captionBarHeight + 2 + 3, 70, 100, 1, (byte) 1, false, 0);
                        }
                    }
                }
            }
        }
        // The description box is drawn only when the selection index points at an existing item.
        if (menuX < 0) {
            return;
        }
        if (menuX >= items.size()) {
            return;
        }
        MenuItem mit;
        if ((mit = (MenuItem) items.elementAt(menuX)) == null) {
            return;
        }
        String ct = GameCanvas.getString(537);
        // Shows the item's own caption when it has one. Otherwise a placeholder string is shown
        // and item info is requested from the session, on every frame while the caption stays
        // null.
        if (mit.caption != null) {
            ct = mit.caption;
        }
        else {
            GameCanvas.session.requestItemInfo(categoryId, mit.key);
        }
        int textY = 25;
        int imgX = 205;
        int descBoxW = 190;
        int boxY = 68;
        boolean boxAlpha = false;
        DialogDrawer.drawTextBox(g, ct, TextMeasure.layout(ct, 180), textY, imgX, descBoxW, boxY, 0, 5, 16, boxAlpha);
    }

    public static void handleInput() {
        switch (state) {
            case 0:
                boolean confirm = false;
                // 0x30000 and 0x40000 serve as the confirm and back key masks in both states.
                if (GameCanvas.isKeyPressed(0x30000)) {
                    confirm = true;
                }
                int menuX = GameCanvas.getSelectedIndex();
                if (confirm) {
                    if (menuX >= 0 && menuX < items.size()) {
                        MenuItem mit;
                        if ((mit = (MenuItem) items.elementAt(menuX)) != null) {
                            // Deck mode builds its own options: six actions for ordinary units, or
                            // three for unit id 3001 and for fixed units.
                            if (mode == MODE_UNIT_DECK) {
                                if ((selectedUnit = Unit.find(mit.key)) == null) {
                                    return;
                                }
                                if (selectedUnit.id != 3001 && !selectedUnit.isFixed()) {
                                    options = new String[6];
                                    options[0] = GameCanvas.getText(0, 381);
                                    options[1] = GameCanvas.getText(0, 224);
                                    options[2] = GameCanvas.getText(0, 382);
                                    options[3] = GameCanvas.getText(0, 383);
                                    options[4] = GameCanvas.getText(0, 384);
                                    options[5] = GameCanvas.getText(0, 3);
                                }
                                else {
                                    options = new String[3];
                                    options[0] = GameCanvas.getText(0, 381);
                                    options[1] = GameCanvas.getText(0, 224);
                                    options[2] = GameCanvas.getText(0, 3);
                                }
                            }
                            // In other modes the pop-up opens only if the caller has already set
                            // options.
                            if (options != null) {
                                state = 1;
                            }
                            selectedIndex = 0;
                        }
                    }
                }
                else if (GameCanvas.isKeyPressed(0x40000)) {
                    // Back clears the menu before leaving, so returning later needs a fresh
                    // setColumns and items.
                    reset();
                    GameCanvas.refreshMode = 1;
                    GameCanvas.goBack();
                }
                // Runs on every frame in state 0, including after a state change, to keep list
                // navigation and paging current.
                GameCanvas.updateList(false, true);
                break;

            case 1:
                int numButtons = options.length;
                int lastButton = numButtons - 1;
                // Up and down wrap around. For example, with 3 options, up from 0 goes to 2 and
                // down from 2 goes to 0.
                if (GameCanvas.isKeyPressed(0x4000)) {
                    selectedIndex--;
                    if (selectedIndex < 0) {
                        selectedIndex = lastButton;
                    }
                }
                else if (GameCanvas.isKeyPressed(0x8000)) {
                    selectedIndex++;
                    if (selectedIndex > lastButton) {
                        selectedIndex = 0;
                    }
                }
                boolean ok = false;
                boolean cancel = false;
                if (GameCanvas.isKeyPressed(0x30000)) {
                    ok = true;
                }
                else if (GameCanvas.isKeyPressed(0x40000)) {
                    cancel = true;
                }
                if (ok) {
                    if (mode == MODE_UNIT_TYPE_DIRECT || mode == MODE_UNIT_TYPE_PACK || mode == MODE_SIMPLE) {
                        MenuItem mit;
                        // The list selection gives the item key, and the pop-up index picks the
                        // value to send; values must have at least as many entries as options.
                        if ((mit = (MenuItem) items.elementAt(GameCanvas.getSelectedIndex())) != null && values[selectedIndex] != 0) {
                            GameCanvas.session.sendSelection(sourceId, categoryId, mit.key, values[selectedIndex], RankingScreen.selectedIndex);
                        }
                    }
                    else if (mode == MODE_UNIT_DECK && options != null && options.length >= 2 && selectedIndex >= 0 && selectedIndex < options.length) {
                        String so;
                        // The chosen action is identified by comparing the option's text with the
                        // same getText lookups used to build the list.
                        if ((so = options[selectedIndex]) == GameCanvas.getText(0, 224)) {
                            reset();
                            GameCanvas.setScreen(59);
                            DeckScreen.openDefault(true);
                        }
                        else if (so == GameCanvas.getText(0, 382)) {
                            GameCanvas.setScreen(59);
                            DeckScreen.start(false, true);
                        }
                        else if (so == GameCanvas.getText(0, 383)) {
                            if (selectedUnit.isMarked()) {
                                selectedUnit.setMarked(selectedUnit.isMarked() ? false : true);
                                GameCanvas.session.updateUnit(selectedUnit.id);
                            }
                        }
                        else if (so == GameCanvas.getText(0, 381)) {
                            if (selectedUnit == null) {
                                return;
                            }
                            // In formation modes other than 0 and 7, the unit only becomes
                            // Config2.chosenUnit when its cost is within Config2.maxCost and it is
                            // not in use.
                            if (GameCanvas.formation.mode != 0 && GameCanvas.formation.mode != 7) {
                                if (selectedUnit.cost <= Config2.maxCost && !selectedUnit.isInUse()) {
                                    Config2.chosenUnit = selectedUnit;
                                }
                            }
                            else if (Unit.canReplace(selectedUnit) && GameCanvas.unitList.size() != 0) {
                                Unit.pendingId = selectedUnit.id;
                                Unit.load(Config2.deckData);
                                GameCanvas.setScreen(71);
                            }
                            else if (selectedUnit.isRestricted()) {
                                Dialog.show(GameCanvas.getString(538), 21, selectedUnit.id);
                            }
                            else {
                                GameCanvas.formation.select(selectedUnit);
                            }
                        }
                        else if (so == GameCanvas.getText(0, 384)) {
                            GameCanvas.session.requestUpdate();
                        }
                    }
                    // Confirm and cancel both close the pop-up and set refreshMode to 3.
                    GameCanvas.refreshMode = 3;
                    state = 0;
                }
                else if (cancel) {
                    GameCanvas.refreshMode = 3;
                    state = 0;
                }
                break;
        }
    }

    /**
     * Requests info for the selected item when it has no local caption. The selection index must
     * be a valid item index, or elementAt throws.
     */
    public static void requestSelected() {
        MenuItem mit;
        if ((mit = (MenuItem) items.elementAt(GameCanvas.getSelectedIndex())) == null) {
            return;
        }
        if (mit.caption == null) {
            GameCanvas.session.requestItemInfo(categoryId, mit.key);
        }
    }
    
    static {
        String[] labels = {GameCanvas.getText(0, 224), GameCanvas.getText(0, 3)};
    }
}
