/*
 * Runs an edit screen where the player fills two rows of eight shortcut cells, or sixteen fleet
 * positions in fleet mode, with units, panel gauges or items picked from a three-tab list below
 * them. All state lives in static fields, so `start` must run first: it sets the mode, resets the
 * cursors, and builds `fleetSlots` or backs up `grid`. After that the host calls `update` for key
 * handling and `paint` for drawing. A confirm menu either applies and saves the edited slots
 * through the engine or restores the backup and closes. `handleCommand` maps numeric command codes
 * to game actions, and `paintSlots` reads the mode flags those actions toggle.
 */
import javax.microedition.lcdui.Graphics;

public final class DeckScreen {
    /**
     * Width passed to `drawCursor`: 18 while the cursor sits on a cell or list icon, 48 while it
     * sits on a tab header.
     */
    private static int highlightSize = 0;
    /**
     * Index 0..15 into the sixteen top cells; row is `selectedCell / 8` and column is
     * `selectedCell % 8`, so cell 11 addresses `grid[1][3]`.
     */
    private static int selectedCell = 0;
    /**
     * Input focus: 0 moves over the top cells, 1 moves over the tab headers, 2 moves over the list
     * under the active tab.
     */
    private static byte editMode = 0;
    /**
     * Active list tab: 0 lists units from `Unit.all`, 1 shows the gauge panel, 2 lists items;
     * paint and update both branch on it.
     */
    private static int tabIndex = 0;
    /**
     * Table-string ids for the three tab captions, indexed by `tabIndex`.
     */
    private static int[] tabLabelIds = new int[]{30, 298, 230};
    /**
     * Overlay state read by paint and update: 0 is plain editing, 1 the confirm menu, 2 the gauge
     * dialog, 3 a unit description window, 4 an item description window.
     */
    private static int screenState = -1;
    static byte flag = 0;
    /**
     * Icon ids indexed by item index, the low 28 bits of a 0x20000000 slot value; `textIds` and
     * `descriptionIds` are parallel to it.
     */
    final static int[] itemIds = new int[]{28, 29, 30, 31, 32, 33, 34, 35, 36, 37, 38, 39, 40, 41, 42, 43, 47, 52};
    /**
     * Table-string ids for item names, indexed the same way as `itemIds`.
     */
    private static int[] textIds = new int[]{328, 330, 332, 334, 336, 338, 340, 342, 344, 346, 348, 350, 352, 354, 356, 358, 360, 362};
    /**
     * Table-string ids for item descriptions, shown in overlay state 4.
     */
    private static int[] descriptionIds = new int[]{329, 331, 333, 335, 337, 339, 341, 343, 345, 347, 349, 351, 353, 355, 357, 359, 361, 363};
    /**
     * Maps a position in the item tab list to an item index; every check treats a negative entry
     * as an empty position.
     */
    private static int[] slotIndices = new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17};
    /**
     * Set by `start`; in fleet mode tabs are locked to units and edits go to `fleetSlots` instead
     * of `grid`.
     */
    private static boolean fleetMode = false;
    /**
     * Sixteen fleet positions holding 0x80000000 | unit id, or 0 when empty; only allocated by
     * `start` in fleet mode.
     */
    private static int[] fleetSlots;
    // Slot values: 0x80000000 | unit id, 0x40000000 | gauge slot << 16 | gauge type, 0x20000000 | item index
    static int[][] grid = new int[2][8];
    /**
     * Copy of `grid` taken by `start`, written back when the confirm menu is left through its
     * second option.
     */
    private static int[][] gridBackup = new int[2][8];
    /**
     * Highlighted entry of the confirm menu; entry 0 saves, any other entry discards.
     */
    private static int menuIndex = 0;
    /**
     * Position in the list under the active tab, spanning 0..31 as four rows of eight; for tab 1
     * it mirrors the panel's selection.
     */
    private static int listIndex;
    /**
     * The two confirm-menu labels; their count sets the wrap bound in update state 1.
     */
    private static String[] menuLabels = new String[]{Game.getString(1191), Game.getString(1192)};
    /**
     * Dialog created by `start` outside fleet mode; `refreshEntry` only acts once it exists.
     */
    private static Dialog dialog;

    /**
     * Dispatches a command code to a game action; codes not listed do nothing.
     */
    static void handleCommand(final int command) {
        switch (command) {
            case 0:
                Game.openScreen(57);
                break;
            case 15:
                Game.engine.request(10090);
                break;
            case 1:
                Game.openMainMenu();
                break;
            case 2:
                Game.openScreen(61);
                break;
            case 3:
                Game.openPanel(1, true);
                break;
            case 6:
                Game.openPanel(0, true);
                break;
            case 4:
                Store.setCategory((byte) 0);
                Game.showScreen(81);
                break;
            case 7:
                Store.setCategory((byte) 2);
                Game.showScreen(81);
                break;
            case 5:
                // The item use is bracketed by `beginAction` and `endAction`.
                Game.beginAction();
                Game.engine.useItem((byte) 2, 0, Store.slots[1]);
                Game.endAction();
                break;
            case 12: {
                // Cycles `Config2.mode` through 0, 1, 2 and back: mode 2 increments to 3, which
                // resets to 0 and shows string 1186.
                if (++Config2.mode >= 3) {
                    Config2.mode = 0;
                }
                String s = "";
                switch (Config2.mode) {
                    case 0: {
                        s = Game.getString(1186);
                        break;
                    }
                    case 1: {
                        s = Game.getString(1187);
                        break;
                    }
                    case 2: {
                        s = Game.getString(1188);
                        break;
                    }
                }
                Game.showMessage(s);
                break;
            }
            case 13: {
                // Same three-step cycle for `Ticker.mode`, which is pushed to the engine before
                // its message is shown.
                if (++Ticker.mode >= 3) {
                    Ticker.mode = 0;
                }
                Game.engine.syncTickerMode();
                String message = "";
                switch (Ticker.mode) {
                    case 0: {
                        message = Game.getString(178);
                        break;
                    }
                    case 1: {
                        message = Game.getString(179);
                        break;
                    }
                    case 2: {
                        message = Game.getString(180);
                        break;
                    }
                }
                Game.showMessage(message);
                break;
            }
            case 14:
                // Toggles sound without a message; item 14 in `paintSlots` is covered while sound
                // is off.
                Game.soundOn = !Game.soundOn;
                break;
            case 16:
                Game.openChat();
                break;
            case 17:
                // Toggles vibration, reports the new state, and passes it to the engine; item 17
                // in `paintSlots` is covered while vibration is off.
                Game.vibrate = !Game.vibrate;
                if (Game.vibrate) {
                    Game.showMessage(Game.getString(1189));
                }
                else {
                    Game.showMessage(Game.getString(1190));
                }
                Game.engine.setVibrate(Game.vibrate);
                break;
            default:
                break;
        }
    }

    /**
     * Construction resets the static `grid`, so each new instance overwrites the shortcuts held by
     * the class.
     */
    public DeckScreen() {
        initGrid();
    }

    /**
     * Fills both rows with defaults, first clearing every cell to -1, the empty marker, then
     * overwriting all cells except `grid[0][0]`.
     */
    private static void initGrid() {
        for (int i = 0; i < 8; ++i) {
            DeckScreen.grid[1][i] = -1;
            DeckScreen.grid[0][i] = -1;
        }
        DeckScreen.grid[0][0] = -1;
        DeckScreen.grid[0][1] = 0x400003E9;
        DeckScreen.grid[0][2] = 0x400003EE;
        DeckScreen.grid[0][3] = 0x20000006;
        // The first unit's id is OR-ed with 0x80000000 so its value is recognised as a unit entry.
        DeckScreen.grid[0][4] = (Unit.firstId() | 0x80000000);
        DeckScreen.grid[0][5] = 0x20000000;
        DeckScreen.grid[0][6] = 0x2000000D;
        // Decoded the way `paint` does it, this gives gauge slot 0 (bits 16..27) and type 0x7560
        // (low 16 bits).
        DeckScreen.grid[0][7] = 0x40007560;
        DeckScreen.grid[1][0] = 0x20000002;
        DeckScreen.grid[1][1] = 0x20000007;
        DeckScreen.grid[1][2] = 0x20000004;
        DeckScreen.grid[1][3] = 0x20000005;
        DeckScreen.grid[1][4] = 0x20000006;
        DeckScreen.grid[1][5] = 0x20000000;
        // Item entry: the low bits 0xE give item index 14, which selects `itemIds[14]` for its
        // icon.
        DeckScreen.grid[1][6] = 0x2000000E;
        DeckScreen.grid[1][7] = 0x20000001;
    }

    /**
     * Starts shortcut editing with the panel bounds reset; the boolean argument does not affect
     * the call.
     */
    public static void openDefault(final boolean b) {
        start(true, false);
    }

    /**
     * Resets all cursors and focus to the top cells with overlay state 0, then prepares fleet or
     * shortcut data; it must run before `paint` or `update` touch `fleetSlots` or `dialog`.
     */
    public static void start(final boolean resetPanel, final boolean fleetMode) {
        if (resetPanel) {
            // With `resetPanel` the gauge panel is placed at fixed bounds and made inactive.
            Game.panel.setBounds(4, 8, 42, 181);
            Game.panel.active = false;
        }
        setState(0);
        DeckScreen.selectedCell = 0;
        DeckScreen.editMode = 0;
        DeckScreen.tabIndex = 0;
        DeckScreen.listIndex = 0;
        DeckScreen.highlightSize = 18;
        if (fleetMode) {
            DeckScreen.fleetSlots = new int[16];
            DeckScreen.tabIndex = 0;
            DeckScreen.fleetMode = true;
            // Rebuilds the fleet from live units: each non-null unit that is not disabled and is
            // assigned goes into the array at its 1-based fleet slot minus one, so fleet slot 3
            // lands at index 2.
            for (int i = 0; i < Unit.all.size(); ++i) {
                final Unit unit = (Unit) Unit.all.elementAt(i);
                if (unit != null && !unit.isDisabled() && unit.isAssigned() && unit.getFleetSlot() <= DeckScreen.fleetSlots.length) {
                    DeckScreen.fleetSlots[unit.getFleetSlot() - 1] = (unit.id | 0x80000000);
                }
            }
        }
        else {
            DeckScreen.fleetMode = false;
            for (int j = 0; j < 8; ++j) {
                // The backup lets the discard option of the confirm menu undo every edit made in
                // this session.
                DeckScreen.gridBackup[0][j] = DeckScreen.grid[0][j];
                DeckScreen.gridBackup[1][j] = DeckScreen.grid[1][j];
            }
            (DeckScreen.dialog = new Dialog(0, 16, 0)).setBounds(4, 8, 43, 167);
        }
    }

    /**
     * Changes the overlay state and sets `Game.redrawFrames` to 3, as the other input branches do
     * after a visible change.
     */
    private static void setState(final int screenState) {
        DeckScreen.screenState = screenState;
        Game.redrawFrames = 3;
    }

    /**
     * Draws back to front: title and frames, the slot rows, the tab list or panel, the tab
     * captions, dimming for the unfocused area, the info text, the cursor, and last any overlay
     * for `screenState` so it covers everything else.
     */
    public static void paint(final Graphics graphics) {
        if (DeckScreen.fleetMode) {
            DeckScreen.tabIndex = 0;
            DialogDrawer.drawTitle(graphics, -1, 38, Game.getString(1193));
        }
        else {
            DialogDrawer.drawTitle(graphics, -1, 38, Game.getText(1193));
        }
        Game.ui.drawFrame(graphics, 52 + DeckScreen.tabIndex, 0, 157, 0);
        Game.ui.drawFrame(graphics, 4, 0, 0, 0);
        Game.ui.drawFrame(graphics, 6, 240 - Game.ui.frameWidth(6) >> 1, 51, 0);
        TextRenderer.setColors(graphics, 16773329, 16773329, -1);
        Game.ui.drawFrame(graphics, 6, 240 - Game.ui.frameWidth(6) >> 1, 136, 0);
        // Fleet mode draws sixteen cells in two rows instead of the two shortcut rows.
        if (DeckScreen.fleetMode) {
            DialogDrawer.drawGrid(graphics, 44, 79, 0, 2, 8, -1);
            for (int i = 0; i < DeckScreen.fleetSlots.length; ++i) {
                final int top = 79;
                // Column is `i % 8` at 19 pixels pitch, so position 10 sits at x = 45 + 2 * 19 =
                // 83 and, being at least 8, at y = 98 in the second row.
                final int x = 45 + i % 8 % 10 * 19;
                int y = top;
                if (i >= 8) {
                    y += 19;
                }
                if ((DeckScreen.fleetSlots[i] & 0x80000000) != 0x0) {
                    final Unit unit = Unit.byId(DeckScreen.fleetSlots[i] & 0xFFFFFFF);
                    if (unit != null) {
                        unit.draw(graphics, x + 1, y + 2, false);
                    }
                }
                TextRenderer.setFontSize(2);
                // Each position is labelled with its 1-based number.
                TextRenderer.drawString(graphics, i + 1 + "", x, y, 0);
                TextRenderer.setFontStyle((byte)1);
            }
        }
        else {
            // The two shortcut rows sit 19 pixels apart at y 79 and 98, matching the 19-pixel row
            // step used for `selectedCell`.
            paintSlots(graphics, DeckScreen.grid[0], (byte)0, 45, 79, 19, null, 0, 0, false);
            paintSlots(graphics, DeckScreen.grid[1], (byte)1, 45, 98, 19, null, 0, 0, false);
        }
        // Tab 1 hands drawing to the gauge panel; the other tabs draw a 4-row by 8-column icon
        // grid starting at y 181.
        if (DeckScreen.tabIndex == 1) {
            Game.panel.paint(graphics);
        }
        else {
            int j = 0;
            DialogDrawer.drawGrid(graphics, 42, 181, 0, 4, 8, -1);
            if (DeckScreen.tabIndex == 0) {
                while (j < Unit.all.size()) {
                    final Unit listed = (Unit) Unit.all.elementAt(j);
                    if (listed != null) {
                        // List icon j sits at column `j % 8` and row `j / 8`, so j = 9 is drawn at
                        // x = 63 and y = 202.
                        Game.drawIcon(SpriteCache.get(25), graphics, listed.iconId, 43 + j % 8 * 19 + 1, 182 + j / 8 * 19 + 1, 0);
                    }
                    ++j;
                }
            }
            else if (DeckScreen.tabIndex == 2) {
                // Every entry in `slotIndices` is drawn using `itemIds` at the same position; the
                // mapping is not applied for the icons.
                while (j < DeckScreen.slotIndices.length) {
                    Game.drawIcon(SpriteCache.get(25), graphics, DeckScreen.itemIds[j], 43 + j % 8 * 19 + 1, 182 + j / 8 * 19 + 1, 0);
                    ++j;
                }
            }
        }
        // Captions sit 48 pixels apart at x 73, 121 and 169, and the active tab gets its own
        // colours.
        for (int k = 0; k < 3; ++k) {
            if (k == DeckScreen.tabIndex) {
                TextRenderer.setColors(graphics, -9080, -13032703, 4);
            }
            else {
                TextRenderer.setColors(graphics, 6902561, -13032703, -1);
            }
            TextRenderer.drawString(graphics, Game.getTableString(0, DeckScreen.tabLabelIds[k]), 73 + k * 48, 164, 1);
        }
        TextRenderer.setColors(graphics, 16179625, -13032703, -1);
        TextRenderer.drawString(graphics, Game.getString(1195), 120, 123, 1);
        // Outside cell selection, every top cell except the selected one is dimmed and the
        // selected one is outlined; during cell selection the list area is dimmed instead.
        if (DeckScreen.editMode != 0) {
            Game.drawSelection(graphics, 46 + DeckScreen.selectedCell % 8 * 19 + 1 - 3, 80 + DeckScreen.selectedCell / 8 * 19 + 1 - 2, 18, 18, false);
            for (int cell = 0; cell < 16; ++cell) {
                ResourceLoader.setAlpha(Integer.MIN_VALUE);
                if (cell != DeckScreen.selectedCell) {
                    ResourceLoader.fillRect(graphics, 46 + cell % 8 * 19, 80 + cell / 8 * 19 + 1, 15, 15);
                }
            }
        }
        else {
            ResourceLoader.setAlpha(Integer.MIN_VALUE);
            ResourceLoader.fillRect(graphics, 40, 180, 155, 80);
        }
        Game.ui.drawFrame(graphics, 90, 0, 0, 0);
        TextRenderer.setColors(graphics, -597591, -13032703, 4);
        TextRenderer.drawString(graphics, Game.getString(703), 120, 320 - Game.ui.frameHeight(90) + 3 + 2, 1);
        if (DeckScreen.tabIndex != 1) {
            DialogDrawer.drawScrollBar(graphics, 197, 181, 9, 79, DeckScreen.tabIndex / 8, 4, 4);
        }
        TextRenderer.setColors(graphics, 16179625, 16179625, -1);
        // Only during cell selection the selected cell's content is named above the rows: a unit's
        // name, a gauge's name or an item's table name, depending on which flag bit is set.
        if (DeckScreen.editMode == 0) {
            String s = "";
            int value = DeckScreen.grid[DeckScreen.selectedCell / 8][DeckScreen.selectedCell % 8];
            if (DeckScreen.fleetMode) {
                value = DeckScreen.fleetSlots[DeckScreen.selectedCell];
            }
            // -1 must be excluded before the flag tests, because all its bits are set and it would
            // pass the unit test; 0 is the empty marker in `fleetSlots`.
            if (value != -1 && value != 0) {
                if ((value & 0x80000000) != 0x0) {
                    final Unit unit = Unit.byId(value & 0xFFFFFFF);
                    if (unit != null) {
                        s = unit.name;
                    }
                }
                else if ((value & 0x40000000) != 0x0) {
                    // Unpacks the gauge value: bits 16..27 give the panel slot and the low 16 bits
                    // the gauge type.
                    final int slot = value >> 16 & 0xFFF;
                    final int typeId = value & 0xFFFF;
                    Gauge gauge = Game.panel.getAt(slot);
                    // If the stored slot is empty or now holds another type, the gauge is looked
                    // up by type, so the entry still resolves after the panel changes.
                    if (gauge == null || typeId != gauge.typeId) {
                        gauge = Game.panel.findByType(typeId);
                    }
                    if (gauge != null) {
                        s = gauge.name;
                    }
                }
                else if ((value & 0x20000000) != 0x0) {
                    final int item = value & 0xFFFFFFF;
                    // An item index past the table or mapped to a negative entry leaves the name
                    // empty.
                    if (item < DeckScreen.slotIndices.length && DeckScreen.slotIndices[item] >= 0) {
                        s = Game.getTableString(0, DeckScreen.textIds[DeckScreen.slotIndices[item]]);
                    }
                }
                TextRenderer.drawString(ResourceLoader.screenGraphics, s, 120, 56, 1);
            }
        }
        // The caption under the tabs names the list entry at `listIndex`; positions past the end
        // of the units or items leave it empty.
        String caption = "";
        switch (DeckScreen.tabIndex) {
            case 0: {
                if (DeckScreen.listIndex < Unit.all.size()) {
                    final Unit unit = (Unit) Unit.all.elementAt(DeckScreen.listIndex);
                    if (unit != null) {
                        caption = unit.name;
                        break;
                    }
                    break;
                }
                else {
                    break;
                }
            }
            case 1: {
                caption = Dialog.caption;
                break;
            }
            case 2: {
                if (DeckScreen.listIndex < DeckScreen.slotIndices.length && DeckScreen.slotIndices[DeckScreen.listIndex] >= 0) {
                    caption = Game.getTableString(0, DeckScreen.textIds[DeckScreen.slotIndices[DeckScreen.listIndex]]);
                    break;
                }
                break;
            }
        }
        DialogDrawer.drawScrollingText(graphics, caption, 28, 142, 182, 20, 1, (byte)0, true, 0);
        // The tab arrows are drawn only outside fleet mode, the only mode in which `update` lets
        // the tabs change.
        if (!DeckScreen.fleetMode) {
            Game.leftArrow.tick();
            Game.leftArrow.draw(graphics, 25, 160, 0);
            Game.rightArrow.tick();
            Game.rightArrow.draw(graphics, 196, 160, 0);
        }
        // The cursor is drawn at the position last set by `Game.moveCursor` in `update`, with the
        // width chosen there.
        Game.drawCursor(graphics, Game.cursorX, Game.cursorY, DeckScreen.highlightSize, 18);
        switch (DeckScreen.screenState) {
            case 0: {
                return;
            }
            case 1: {
                DialogDrawer.drawMenu(graphics, Game.getString(1198), DeckScreen.menuLabels, DeckScreen.menuIndex, 170, true, Game.getString(232), true);
                return;
            }
            case 2: {
                Dialog.paint(graphics, 0, 0, -1, true);
                return;
            }
            case 3: {
                // The unit comes from the selected cell, or from the unit list when browsing tab
                // 0.
                DialogDrawer.drawWindow(graphics, 40, 54, 160, 212, false, null, true);
                int unitId = 0;
                if (DeckScreen.editMode == 0) {
                    unitId = (DeckScreen.grid[DeckScreen.selectedCell / 8][DeckScreen.selectedCell % 8] & 0xFFFFFFF);
                    if (DeckScreen.fleetMode) {
                        unitId = (DeckScreen.fleetSlots[DeckScreen.selectedCell] & 0xFFFFFFF);
                    }
                }
                else if (DeckScreen.editMode == 2 && DeckScreen.tabIndex == 0) {
                    unitId = ((Unit) Unit.all.elementAt(DeckScreen.listIndex)).id;
                }
                final Unit unit = Unit.byId(unitId);
                // While the unit has no description, string 537 is shown and the engine is asked
                // for the description on each such paint.
                String string = Game.getString(537);
                if (unit.description != null) {
                    string = unit.description;
                }
                else {
                    Game.engine.requestDescription(0, unit.id);
                }
                TextRenderer.setColors(graphics, -597591, -13032703, 4);
                DialogDrawer.drawWrappedText(graphics, string, TextMeasure.lineCount(string, 150), 45, 59, 150, 202, 0, 15, 16, false);
                return;
            }
            case 4: {
                DialogDrawer.drawWindow(graphics, 40, 80, 160, 160, false, null, true);
                // The item index comes from the selected cell's low 28 bits, or from `slotIndices`
                // when browsing tab 2.
                int item = 0;
                if (DeckScreen.editMode == 0) {
                    item = (DeckScreen.grid[DeckScreen.selectedCell / 8][DeckScreen.selectedCell % 8] & 0xFFFFFFF);
                }
                else if (DeckScreen.editMode == 2 && DeckScreen.tabIndex == 2) {
                    item = DeckScreen.slotIndices[DeckScreen.listIndex];
                }
                final String description = Game.getTableString(0, DeckScreen.descriptionIds[item]);
                TextRenderer.setColors(graphics, -597591, -13032703, 4);
                DialogDrawer.drawWrappedText(graphics, description, TextMeasure.lineCount(description, 150), 45, 85, 150, 150, 0, 11, 16, false);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Handles one frame of input for the current overlay state; most branches handle at most one
     * key per frame and set `redrawFrames` after visible changes.
     */
    public static void update() {
        switch (DeckScreen.screenState) {
            case 0: {
                // Keys 2048 and 1024 cycle the tab from any focus, resetting the list position; in
                // fleet mode they are ignored so the tab stays on units.
                if (Game.isKeyPressed(2048) && !DeckScreen.fleetMode) {
                    DeckScreen.listIndex = 0;
                    // Decrement with wrap: tab 0 moves to tab 2.
                    DeckScreen.tabIndex = --DeckScreen.tabIndex < 0 ? 2 : DeckScreen.tabIndex;
                    Game.redrawFrames = 3;
                }
                else if (Game.isKeyPressed(1024) && !DeckScreen.fleetMode) {
                    DeckScreen.listIndex = 0;
                    ++DeckScreen.tabIndex;
                    DeckScreen.tabIndex %= 3;
                    Game.redrawFrames = 3;
                }
                else if (Game.isKeyPressed(1)) {
                    if (DeckScreen.fleetMode) {
                        DeckScreen.tabIndex = 0;
                    }
                    if (DeckScreen.editMode == 0) {
                        int value = DeckScreen.grid[DeckScreen.selectedCell / 8][DeckScreen.selectedCell % 8];
                        if (DeckScreen.fleetMode) {
                            value = DeckScreen.fleetSlots[DeckScreen.selectedCell];
                        }
                        // Checks the flag bits in order: unit first, then gauge, then item, with
                        // the same -1 and 0 exclusion as `paint`.
                        if (value != -1 && value != 0) {
                            if ((value & 0x80000000) != 0x0) {
                                if (Unit.byId(value & 0xFFFFFFF) != null) {
                                    setState(3);
                                }
                                return;
                            }
                            if ((value & 0x40000000) != 0x0) {
                                final int slot = value >> 16 & 0xFFF;
                                final int typeId = value & 0xFFFF;
                                Gauge gauge = Game.panel.getAt(slot);
                                if (gauge == null || typeId != gauge.typeId) {
                                    gauge = Game.panel.findByType(typeId);
                                }
                                // The resolved gauge is stored in `Dialog.selectedGauge` even when
                                // null, but the dialog only opens for a found gauge.
                                Dialog.selectedGauge = gauge;
                                if (gauge != null) {
                                    Dialog.open(false, null, null);
                                    setState(2);
                                }
                                return;
                            }
                            if ((value & 0x20000000) != 0x0) {
                                setState(4);
                                return;
                            }
                        }
                    }
                    else if (DeckScreen.editMode == 2 && DeckScreen.tabIndex == 1) {
                        if (Dialog.selectedGauge != null) {
                            Dialog.open(false, null, null);
                            setState(2);
                        }
                    }
                    else if (DeckScreen.editMode == 2 && DeckScreen.tabIndex == 0) {
                        if (DeckScreen.listIndex < Unit.all.size()) {
                            final Unit unit = (Unit) Unit.all.elementAt(DeckScreen.listIndex);
                            if (unit != null) {
                                setState(3);
                            }
                        }
                    }
                    else if (DeckScreen.editMode == 2 && DeckScreen.tabIndex == 2 && DeckScreen.listIndex < DeckScreen.slotIndices.length) {
                        setState(4);
                    }
                    break;
                }
                // Cell selection: 4096 and 8192 step by one, clamped to 0..15, so a step back from
                // cell 8 lands on cell 7 at the end of the first row; 16384 and 32768 move a whole
                // row of eight.
                if (DeckScreen.editMode == 0) {
                    DeckScreen.highlightSize = 18;
                    if (Game.isKeyPressed(4096)) {
                        DeckScreen.selectedCell = --DeckScreen.selectedCell < 0 ? 0 : DeckScreen.selectedCell;
                    }
                    else if (Game.isKeyPressed(8192)) {
                        DeckScreen.selectedCell = ++DeckScreen.selectedCell >= 16 ? 15 : DeckScreen.selectedCell;
                    }
                    else if (Game.isKeyPressed(16384)) {
                        if (DeckScreen.selectedCell - 8 >= 0) {
                            DeckScreen.selectedCell -= 8;
                        }
                    }
                    else if (Game.isKeyPressed(32768)) {
                        if (DeckScreen.selectedCell + 8 < 16) {
                            DeckScreen.selectedCell += 8;
                        }
                    }
                    else if (Game.isKeyPressed(65536)) {
                        if (DeckScreen.fleetMode) {
                            DeckScreen.editMode = 2;
                        }
                        else {
                            DeckScreen.editMode = 1;
                        }
                        Game.redrawFrames = 3;
                    }
                    else if (Game.isKeyPressed(262144)) {
                        Game.redrawFrames = 3;
                        setState(1);
                        DeckScreen.menuIndex = 0;
                    }
                    // The cursor tracks the cell with the same 19-pixel grid as `paint`: cell 11
                    // puts it at x = 101, y = 98.
                    Game.moveCursor(46 + DeckScreen.selectedCell % 8 * 19 + 1 - 3, 80 + DeckScreen.selectedCell / 8 * 19 + 1 - 2);
                }
                else if (DeckScreen.editMode == 1) {
                    DeckScreen.highlightSize = 48;
                    if (Game.isKeyPressed(4096)) {
                        DeckScreen.tabIndex = --DeckScreen.tabIndex < 0 ? 2 : DeckScreen.tabIndex;
                        Game.redrawFrames = 3;
                    }
                    else if (Game.isKeyPressed(8192)) {
                        ++DeckScreen.tabIndex;
                        DeckScreen.tabIndex %= 3;
                        Game.redrawFrames = 3;
                    }
                    else if (Game.isKeyPressed(32768)) {
                        DeckScreen.editMode = 2;
                        DeckScreen.listIndex = 0;
                        if (DeckScreen.tabIndex == 1) {
                            // For the gauge tab, the panel gets focus and the method returns
                            // before the tab cursor is placed.
                            Game.panel.focus();
                            DeckScreen.highlightSize = 18;
                            return;
                        }
                    }
                    else if (Game.isKeyPressed(262144)) {
                        DeckScreen.editMode = 0;
                        DeckScreen.listIndex = DeckScreen.selectedCell;
                        Game.redrawFrames = 3;
                        return;
                    }
                    // Centres the 48-wide cursor on a caption: for tab 2 it gives 73 - 2 - 24 + 96
                    // = 143.
                    Game.moveCursor(73 - DeckScreen.tabIndex - (DeckScreen.highlightSize >> 1) + DeckScreen.tabIndex * 48, 159);
                }
                else if (DeckScreen.editMode == 2) {
                    DeckScreen.highlightSize = 18;
                    // Key 16384 from the first list row leaves the list, back to the tab headers,
                    // or in fleet mode back to the cells.
                    if (Game.isKeyPressed(16384) && DeckScreen.listIndex < 8) {
                        if (DeckScreen.fleetMode) {
                            DeckScreen.editMode = 0;
                        }
                        else {
                            DeckScreen.editMode = 1;
                        }
                        Game.redrawFrames = 3;
                        return;
                    }
                    // Key 65536 assigns; each successful assignment returns focus to the cells,
                    // while an empty position leaves focus in the list and falls through to
                    // navigation.
                    if (Game.isKeyPressed(65536)) {
                        boolean assigned = false;
                        if (DeckScreen.tabIndex == 1) {
                            final Gauge gauge = Game.panel.getAt(DeckScreen.listIndex);
                            if (gauge != null) {
                                // Gauges carrying flag 1 or 128 cannot be placed in a shortcut; an
                                // alert is shown instead.
                                if (gauge.hasFlag((short)1) || gauge.hasFlag((short)128)) {
                                    Game.showAlert(Game.getString(1196));
                                    return;
                                }
                                // Packs slot and type as described for `grid`; slot 2 with type
                                // 0x3E9 becomes 0x400203E9.
                                DeckScreen.grid[DeckScreen.selectedCell / 8][DeckScreen.selectedCell % 8] = (0x40000000 | gauge.slot << 16 | gauge.typeId);
                                assigned = true;
                            }
                        }
                        else if (DeckScreen.tabIndex == 0) {
                            if (DeckScreen.listIndex >= 0 && DeckScreen.listIndex < Unit.all.size()) {
                                final Unit unit = (Unit) Unit.all.elementAt(DeckScreen.listIndex);
                                if (unit != null) {
                                    if (DeckScreen.fleetMode) {
                                        // Unit id 3001 and disabled units are refused for the
                                        // fleet with an alert.
                                        if (unit.id == 3001 || unit.isDisabled()) {
                                            Game.showAlert(Game.getString(1197));
                                            return;
                                        }
                                        // After the new value is placed, any other position
                                        // holding the same value is cleared to 0: placing a unit
                                        // at position 5 that sat at position 2 empties position 2.
                                        DeckScreen.fleetSlots[DeckScreen.selectedCell] = (unit.id | 0x80000000);
                                        // A unit can occupy only one fleet slot
                                        for (int i = 0; i < DeckScreen.fleetSlots.length; ++i) {
                                            if (i != DeckScreen.selectedCell) {
                                                if (DeckScreen.fleetSlots[i] == DeckScreen.fleetSlots[DeckScreen.selectedCell]) {
                                                    DeckScreen.fleetSlots[i] = 0;
                                                }
                                            }
                                        }
                                    }
                                    else {
                                        DeckScreen.grid[DeckScreen.selectedCell / 8][DeckScreen.selectedCell % 8] = (0x80000000 | unit.id);
                                    }
                                    assigned = true;
                                }
                            }
                        }
                        else if (DeckScreen.tabIndex == 2 && DeckScreen.listIndex >= 0 && DeckScreen.listIndex < DeckScreen.slotIndices.length && DeckScreen.slotIndices[DeckScreen.listIndex] >= 0) {
                            DeckScreen.grid[DeckScreen.selectedCell / 8][DeckScreen.selectedCell % 8] = (0x20000000 | DeckScreen.slotIndices[DeckScreen.listIndex]);
                            assigned = true;
                        }
                        if (assigned) {
                            DeckScreen.editMode = 0;
                            DeckScreen.listIndex = DeckScreen.selectedCell;
                            Game.redrawFrames = 3;
                            return;
                        }
                    }
                    else if (Game.isKeyPressed(262144)) {
                        DeckScreen.editMode = 0;
                        DeckScreen.listIndex = DeckScreen.selectedCell;
                        Game.redrawFrames = 3;
                        return;
                    }
                    // The gauge tab delegates movement to the panel and copies its selection back,
                    // so a later assignment reads the panel's index.
                    if (DeckScreen.tabIndex == 1) {
                        Game.panel.handleInput();
                        DeckScreen.listIndex = Game.panel.selectedIndex;
                    }
                    else {
                        // The unit and item lists always span 32 positions, whatever the number of
                        // entries; assignment checks reject positions past the end.
                        if (Game.isKeyPressed(16384)) {
                            if ((DeckScreen.listIndex -= 8) < 0) {
                                DeckScreen.listIndex = 0;
                            }
                        }
                        else if (Game.isKeyPressed(32768)) {
                            Game.redrawFrames = 3;
                            // A step down from the last row is undone: 27 + 8 = 35 is at least 32,
                            // so it returns to 27.
                            if ((DeckScreen.listIndex += 8) >= 32) {
                                DeckScreen.listIndex -= 8;
                            }
                        }
                        else if (Game.isKeyPressed(4096)) {
                            if (--DeckScreen.listIndex < 0) {
                                DeckScreen.listIndex = 0;
                            }
                        }
                        else if (Game.isKeyPressed(8192)) {
                            if (++DeckScreen.listIndex >= 32) {
                                DeckScreen.listIndex = 31;
                            }
                        }
                        // Same grid as the list icons in `paint`, shifted by -3 and -2 to frame
                        // the icon.
                        Game.moveCursor(43 + DeckScreen.listIndex % 8 * 19 + 1 - 3, 182 + DeckScreen.listIndex / 8 * 19 + 1 - 2);
                    }
                }
                break;
            }
            // Confirm menu: 16384 and 32768 move with wraparound over the labels.
            case 1: {
                final int length = DeckScreen.menuLabels.length;
                final int lastIndex = length - 1;
                if (Game.isKeyPressed(16384)) {
                    DeckScreen.menuIndex = DeckScreen.menuIndex - 1 < 0 ? lastIndex : (DeckScreen.menuIndex - 1);
                }
                if (Game.isKeyPressed(32768)) {
                    DeckScreen.menuIndex = DeckScreen.menuIndex + 1 > lastIndex ? 0 : (DeckScreen.menuIndex + 1);
                }
                if (Game.isKeyPressed(196608)) {
                    // Entry 0 applies the edit and sends `fleetSlots` or `grid` to the engine,
                    // then closes the screen.
                    if (DeckScreen.menuIndex == 0) {
                        if (DeckScreen.fleetMode) {
                            Unit.applyFleet();
                            Game.engine.saveFleet(DeckScreen.fleetSlots);
                        }
                        else {
                            Game.applyShortcuts();
                            Game.engine.saveShortcuts(DeckScreen.grid);
                        }
                        Game.closeScreen();
                    }
                    else {
                        // Any other entry restores `grid` from the backup taken by `start`; fleet
                        // edits are not applied or saved on this path.
                        if (!DeckScreen.fleetMode) {
                            for (int j = 0; j < 8; ++j) {
                                DeckScreen.grid[0][j] = DeckScreen.gridBackup[0][j];
                                DeckScreen.grid[1][j] = DeckScreen.gridBackup[1][j];
                            }
                        }
                        Game.redrawFrames = 3;
                        Game.closeScreen();
                    }
                }
                else if (Game.isKeyPressed(262144)) {
                    DeckScreen.menuIndex = 0;
                    setState(0);
                }
                break;
            }
            // The gauge dialog gets its update each frame and closes on either of the two closing
            // key masks.
            case 2: {
                Dialog.update(false);
                if (!Game.isKeyPressed(262144) && !Game.isKeyPressed(196608)) {
                    return;
                }
                setState(0);
                break;
            }
            // The description windows ignore all other input and close on either closing key mask.
            case 3:
            case 4: {
                if (!Game.isKeyPressed(262144) && !Game.isKeyPressed(196608)) {
                    break;
                }
                setState(0);
                break;
            }
        }
    }

    /**
     * Draws the eight entries of one slot row at a 19-pixel pitch from x = 46 and numbers the
     * columns 1..8; the `left`, `spacing`, `overlay` and offset arguments are not read, and this
     * screen passes `showCooldown` as false.
     */
    public static void paintSlots(final Graphics graphics, final int[] slots, final byte row, final int left, final int top, final int spacing, final int[][] overlay, final int offsetX, final int offsetY, final boolean showCooldown) {
        final long now = Game.currentTime();
        Game.ui.drawFrame(graphics, row + 12, 120, top, 0);
        for (int i = 0; i < 8; ++i) {
            // -1 cells are skipped entirely, but their column number is still drawn by the loop
            // below.
            if (slots[i] != -1) {
                graphics.setColor(16777215);
                long duration = 0L;
                long startTime = 0L;
                // Units report a cooldown only while `isCoolingDown` is true.
                if ((slots[i] & 0x80000000) != 0x0) {
                    final Unit unit = Unit.byId(slots[i] & 0xFFFFFFF);
                    if (unit != null) {
                        unit.draw(graphics, 45 + i * 19 + 1, top + 2, false);
                        if (unit.isCoolingDown()) {
                            duration = unit.cooldown;
                            startTime = unit.cooldownStart;
                        }
                    }
                }
                else if ((slots[i] & 0x40000000) != 0x0) {
                    final int slot = slots[i] >> 16 & 0xFFF;
                    final int typeId = slots[i] & 0xFFFF;
                    Gauge gauge = Game.panel.getAt(slot);
                    if (gauge == null || typeId != gauge.typeId) {
                        gauge = Game.panel.findByType(typeId);
                    }
                    if (gauge != null) {
                        boolean enabled = true;
                        // Gauges of kind 1 are drawn with `enabled` set to false, and each gauge
                        // shows `Game.panel.countOf` for its type.
                        if (gauge.kind == 1) {
                            enabled = false;
                        }
                        gauge.draw(graphics, 45 + i * 19 + 1, top + 2, Game.panel.countOf(typeId), false, enabled);
                        duration = gauge.cooldown;
                        startTime = gauge.cooldownStart;
                    }
                }
                else if ((slots[i] & 0x20000000) != 0x0) {
                    Game.drawIcon(SpriteCache.get(25), graphics, DeckScreen.itemIds[slots[i] & 0xFFFFFFF], 45 + i * 19 + 1, top + 2, 0);
                    // Item 14 while sound is off and item 17 while vibration is off get a
                    // 100000-long cooldown that starts now, which `paintCooldown` draws as a full
                    // 18-pixel cover.
                    if ((slots[i] & 0xFFFFFFF) == 0xE && !Game.soundOn || (slots[i] & 0xFFFFFFF) == 0x11 && !Game.vibrate) {
                        duration = 100000L;
                        startTime = now;
                    }
                    else if ((slots[i] & 0xFFFFFFF) == 12) {
                        // Item 12 reflects `Config2.mode`: mode 0 has no overlay, mode 1 a 4-long
                        // cooldown started 2 earlier, which draws half covered, and mode 2 a full
                        // cover.
                        switch (Config2.mode) {
                            case 0: {
                                duration = 0L;
                                startTime = now;
                                break;
                            }
                            case 1: {
                                duration = 4L;
                                startTime = now - 2L;
                                break;
                            }
                            case 2: {
                                duration = 100000L;
                                startTime = now;
                                break;
                            }
                        }
                    }
                    else if ((slots[i] & 0xFFFFFFF) == 13) {
                        // Item 13 reflects `Ticker.mode` with the order reversed: mode 0 is fully
                        // covered and mode 2 uncovered.
                        switch (Ticker.mode) {
                            case 0: {
                                duration = 100000L;
                                startTime = now;
                                break;
                            }
                            case 1: {
                                duration = 4L;
                                startTime = now - 2L;
                                break;
                            }
                            case 2: {
                                duration = 0L;
                                startTime = now;
                                break;
                            }
                        }
                    }
                }
                // The cooldown overlay is drawn only when the caller asks for it, on top of the
                // icon.
                if (showCooldown) {
                    paintCooldown(graphics, 45 + i * 19 + 1, top + 2, now, startTime, duration);
                }
            }
        }
        // The `j % 10` has no effect for j below 8, so the numbers sit at the same x as the cells.
        for (int j = 0; j < 8; ++j) {
            final int number = j + 1;
            TextRenderer.setFontSize(2);
            TextRenderer.drawString(graphics, number + "", 45 + j % 10 * 19, top, 0);
            TextRenderer.setFontStyle((byte)1);
        }
    }

    /**
     * Dims the bottom part of an 18-pixel cell in proportion to the remaining cooldown; a zero or
     * negative duration, or an elapsed time beyond the duration, draws nothing.
     */
    public static void paintCooldown(final Graphics graphics, final int x, final int y, final long now, final long startTime, final long duration) {
        if (duration <= 0L) {
            return;
        }
        // The elapsed time is narrowed to int before the comparison.
        final int elapsed = (int)(now - startTime);
        if (elapsed > duration) {
            return;
        }
        // Remaining share of 18 pixels: a duration of 4 with 2 elapsed gives 18 * 2 / 4 = 9,
        // filled from y + 9 downward; at 0 elapsed the full 18 is covered.
        final int height = (int)(18L * (duration - elapsed) / duration);
        if (height > 0 && height <= 18) {
            ResourceLoader.setAlpha(Integer.MIN_VALUE);
            ResourceLoader.fillRect(graphics, x, y + (18 - height), 18, height);
        }
    }

    /**
     * Copies the panel's current count for a gauge type into the matching gauge of this screen's
     * dialog; it returns true in every case, including when no dialog or gauge exists.
     */
    public static boolean refreshEntry(final int typeId) {
        if (DeckScreen.dialog != null) {
            // The count is cast to short, so a count above 32767 would wrap to a negative value.
            final short count = (short)Game.panel.countOf(typeId);
            final Gauge gauge = DeckScreen.dialog.findByType(typeId);
            if (gauge != null) {
                gauge.count = count;
            }
        }
        return true;
    }
}
