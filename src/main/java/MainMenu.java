/*
 * Runs a set of menu screens from static state: paint(Graphics) draws the screen chosen by
 * screenState, and update() reads input for the same state. setMode switches screens and sets
 * Game.redrawMode to 3, which the paint branches treat as a request to redraw the header or
 * backdrop. Per-tab option bytes live in OptionStore.values, and readOption resets any
 * out-of-range byte to 0 before returning it. The settings grid (state 3) is set up by
 * enterScreen, and paintGrid stores the gridRows and gridCols that updateDetail divides by, so a
 * state-3 paint must run before its first touch is handled.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class MainMenu {
    /**
     * These codes serve as text ids for Game.lookup(0, ...) when rows are drawn, and as the cases
     * of the confirm switch in update state 0.
     */
    private static final int MENU_NEW_GAME = 0x24;
    private static final int MENU_CONTINUE = 0x25;
    private static final int MENU_LOAD_GAME = 0x0D;
    private static final int MENU_HELP = 0x01;
    private static final int MENU_INSTRUCTIONS = 0x44;

    /**
     * Rows of the state-0 list, indexed by selectedIndex. The wrap logic in update assumes the
     * array is non-empty.
     */
    public static int[] menuItems;
    private static int[] defaultMenuItems = {MENU_NEW_GAME, MENU_CONTINUE, MENU_LOAD_GAME, MENU_HELP, MENU_INSTRUCTIONS};
    /**
     * Picks the branch in both paint and update. States 0 to 4 and 6 paint something, and 7 to 10
     * exist only in update. State 5 and unknown values do nothing.
     */
    public static int screenState = 0;
    /**
     * Reused across screens: a menuItems index in state 0, and the choice (0 or 1) on the
     * two-option screen of state 4.
     */
    public static int selectedIndex = 0;
    /**
     * Index into toolCodes for the state-6 list, kept in 0..toolCodes.length-1 by wrapping.
     */
    private static int listCursor = 0;
    /**
     * Gallery tab, kept between 0 and 2 by updateMainButtons. It indexes slotIds for the popup
     * text and is passed to drawPanel to mark the active tab.
     */
    public static int selectedSlot = 0;
    /**
     * Text id for the state-2 popup title. Every path that leaves the gallery or state 2 resets it
     * to 0xD6.
     */
    private static int titleId = 0xD6;

    public static byte[] flagBytes = {0, 0, 0, 0, 0, 0, 0, 0};
    public static String[] baseLabels;
    /**
     * One array of choice labels per option index. Its row lengths bound setOptionValue and the
     * value cycling in updateDetail.
     */
    public static String[][] baseOptions;
    /**
     * Indexed as [option][value] to pick the description that paintDetail shows for the focused
     * option.
     */
    public static String[][] optionValues;

    /**
     * Display order of the 11 option entries on the menuKind-0 grid: grid position i shows option
     * orderIndex[i]. Positions 7 to 10 hold options 7 to 10, so testing a position with
     * isSelectable gives the same answer as testing orderIndex at that position.
     */
    private static int[] orderIndex = {
        0x00, 0x03, 0x05, 0x01, 0x02, 0x04, 0x06, 0x07, 0x08, 0x09, 0x0A
    };

    /**
     * Text ids of the state-6 rows, which are also the cases of its confirm switch. Entry 0x26
     * returns to state 0.
     */
    private static int[] toolCodes = {0x0F, 0x10, 0x07, 0x13, 0x14, 0x26};
    /**
     * Tab label ids for the gallery. Its length of 3 sets the tab count and the tab width in
     * updateMainButtons.
     */
    private static int[] rowIds = {0x136, 0x137, 0x1A1};
    /**
     * Popup text id for each gallery tab, indexed by selectedSlot.
     */
    public static int[] slotIds = {0x13B, 0x13C, 0xD6};
    /**
     * Starts at 435, drops by 2 per gallery update while 100 - bounceY is no more than the width
     * of text 0x140, then jumps back to 435.
     */
    private static int bounceY = 435;
    private static String titleText;
    private static int panelX;
    private static int panelY;
    private static int panelWidth;
    private static int panelHeight;
    /**
     * Focused grid entry. For menuKind 0 it is a display position mapped through orderIndex; for
     * menuKind 1 it indexes selections and currentOptions directly.
     */
    private static int focusIndex = 0;
    /**
     * Chosen value index for each of the 10 menuKind-1 entries, read as
     * currentOptions[i][selections[i]]. resetSelections writes the defaults.
     */
    public static byte[] selections = new byte[10];
    /**
     * Description text for menuKind 1, indexed [entry][selected value].
     */
    public static String[][] detailValues;
    private static String[] currentLabels;
    private static String[][] currentOptions;
    /**
     * Number of grid entries that updateDetail navigates and scrolls over. enterScreen sets it to
     * 11 for mode 0 and 10 for mode 1.
     */
    private static int itemCount;
    /**
     * Row of OptionStore.values that the menuKind-0 grid edits. The tab keys cycle it through 0, 1
     * and 2, and enterScreen(0) starts it at 1.
     */
    public static byte currentTab;
    private static String headerText;
    /**
     * Stays -1 until enterScreen runs. 0 selects the option grid and 1 the selections grid. Any
     * other value makes paintDetail draw no grid.
     */
    private static int menuKind = -1;
    /**
     * Shared choice lists reused by the first four menuKind-1 entries.
     */
    public static String[] sharedOptionsA;
    public static String[] sharedOptionsB;
    /**
     * Bounded queue filled by addListener, which evicts the oldest entries first.
     */
    public static Vector pendingListeners = new Vector();

    /**
     * Written by paintGrid on every paint (6 rows, 1 column) and read by updateDetail for touch
     * mapping, jumps and scroll limits.
     */
    private static int gridRows;
    private static int gridCols;
    /**
     * First entry shown in the grid window. It ranges from 0 to itemCount - gridRows.
     */
    private static int scrollIndex;

    /**
     * Stores value only if it is a valid index into baseOptions[option], and otherwise stores 0.
     * For example, an option with 3 choices given 5 or -1 ends up as 0. The bound comes from
     * baseOptions whatever the tab.
     */
    public static void setOptionValue(byte tab, int option, int value) {
        if (value < 0 || value >= baseOptions[option].length) {
            OptionStore.values[tab][option] = 0;
            return;
        }
        OptionStore.values[tab][option] = (byte) value;
    }

    /**
     * Packs each option in display order into a short: option index in the high byte, value in the
     * low byte. For example, position 1 maps to option 3, and a value of 2 packs to 0x0302. Values
     * pass through readOption, so out-of-range bytes pack as 0.
     */
    public static short[] packOrder(byte tab) {
        short[] packed = new short[orderIndex.length];
        for (int i = 0; i < packed.length; i++) {
            int value = readOption(tab, orderIndex[i]);
            packed[i] = (short) ((orderIndex[i] << 8) | (value & 0xFF));
        }
        return packed;
    }

    /**
     * Reads from the tab that OptionStore.activeIndex selects.
     */
    public static int getOption(int option) {
        return readOption(OptionStore.activeIndex, option);
    }

    /**
     * Writing the stored byte back through setOptionValue first resets an out-of-range or negative
     * byte to 0. The return value is therefore always a valid choice index, and the store is
     * changed as a side effect.
     */
    private static int readOption(byte tab, int option) {
        setOptionValue(tab, option, OptionStore.values[tab][option]);
        return OptionStore.values[tab][option];
    }

    /**
     * Option 7 holds two flags: 0 turns both off, 1 turns on music only, 2 turns on sfx only, and
     * 3 turns on both. For a value of 3, the first block enables music and calls
     * Game.refreshAudio, and the second enables sfx.
     */
    public static void applyOptions() {
        if (readOption(OptionStore.activeIndex, 7) == 1 || readOption(OptionStore.activeIndex, 7) == 3) {
            Sound.musicOn = true;
            Game.refreshAudio();
        } else if (readOption(OptionStore.activeIndex, 7) == 2 || readOption(OptionStore.activeIndex, 7) == 0) {
            Sound.musicOn = false;
            Sound.refresh();
        }

        if (readOption(OptionStore.activeIndex, 7) == 2 || readOption(OptionStore.activeIndex, 7) == 3) {
            Sound.sfxOn = true;
        } else if (readOption(OptionStore.activeIndex, 7) == 1 || readOption(OptionStore.activeIndex, 7) == 0) {
            Sound.sfxOn = false;
        }

        // Option 0 indexes Game.listLimits, so only values 0 to 3 change Game.frameDelay.
        if (readOption(OptionStore.activeIndex, 0) >= 0 && readOption(OptionStore.activeIndex, 0) <= 3) {
            Game.frameDelay = Game.listLimits[readOption(OptionStore.activeIndex, 0)];
        }
        // Calls Sound.refresh once more when both flags end up off. With option 7 at 0, it
        // therefore runs twice.
        if (!Sound.musicOn && !Sound.sfxOn) {
            Sound.refresh();
        }
    }

    public static void restoreDefaultMenu() {
        // Points menuItems at the default array itself, not a copy, so later writes through
        // menuItems also change the defaults.
        menuItems = defaultMenuItems;
    }

    /**
     * On tabs 0 and 2 of the option grid, only these option indices can take focus. The focus
     * loops in updateDetail end only because at least one of them is in orderIndex.
     */
    private static boolean isSelectable(int item) {
        return item == 7 || item == 8 || item == 9 || item == 0x0A;
    }

    /**
     * Setting redrawMode to 3 makes the next paint of the new state reload its backdrop or header.
     */
    private static void setMode(int mode) {
        screenState = mode;
        Game.redrawMode = 3;
    }

    public static void paint(Graphics g) {
        switch (screenState) {
            case 0:
                // The panel is the widest row plus 76, with a minimum of 152. panelX is computed
                // from the unclamped width: it centres the panel on a 640-wide screen and then
                // shifts it 140 left. For example, a width of 200 gives (440 >> 1) - 140 = 80.
                int paddedWidth = Painter.measure(0, menuItems) + 76;
                panelWidth = paddedWidth;
                panelHeight = 180;
                panelX = ((640 - paddedWidth) >> 1) - 140;
                panelY = 51;
                panelWidth = panelWidth < 152 ? 152 : panelWidth;
                if (Game.redrawMode == 3) {
                    Game.loadImage(Game.imageName, true);
                    Game.redrawMode = 0;
                }
                g.drawImage(Game.backdrop, 0, 0, 0);
                Painter.drawBackdrop(g, 2, -1, false);
                int first = 0;
                // Shows at most 5 rows. Once the selection passes row 4, the window starts at
                // selectedIndex - 4; for example, selectedIndex 6 shows items 2 to 6.
                if (menuItems.length > 5) {
                    first = (selectedIndex <= 4) ? 0 : (selectedIndex - 5) + 1;
                }
                for (int i = 0; i + first < menuItems.length && i < 5; i++) {
                    TextRenderer.setColors(g, -597591, -13032703, 4);
                    Painter.drawRow(g, Game.lookup(0, menuItems[i + first]), panelX, panelY + (i * 36), panelWidth, (i + first) == selectedIndex);
                }
                // Scroll arrows, centred above and below the panel, appear only when the list is
                // longer than the window.
                if (menuItems.length > 5) {
                    Game.scrollArrow.reset();
                    Game.scrollArrow.draw(g, panelX + ((panelWidth - 13) >> 1), panelY - 6, 2);
                    Game.scrollArrow.draw(g, panelX + ((panelWidth - 13) >> 1), panelY + panelHeight + 6, 0);
                    return;
                }
                return;
            case 1:
                paintGallery(g);
                return;
            case 2:
                Painter.drawTitle(g, true, -1, 3, Game.lookup(0, 0x96));
                Game.headerBar.draw(1, 0, -10, 0);
                TextRenderer.setColors(g, 0xFFFFFF, -16777216, -1);
                TextRenderer.drawText(g, Game.lookup(0, 0x42), 320, 61, 17);
                TextRenderer.setColors(g, 16179625, -13870883, -1);
                Game.drawText(g, 320, 80, true, 17);
                return;
            case 3:
                paintDetail(g);
                return;
            case 4:
                if (Game.redrawMode != 0) {
                    Painter.drawHeader(Game.imageName, true, 2, 3, Game.lookup(0, 0xD8));
                    Game.redrawMode = 0;
                }
                g.drawImage(Game.backdrop, 0, 0, 0);
                // The two rows drawn here are the choices 0 and 1 that update state 4 acts on.
                String[] options = {Game.text(0x127), Game.text(0x106)};
                Painter.drawMenu(g, Game.text(0x1AC), options, selectedIndex, 250, true, Game.text(0xF9), true);
                return;
            case 5:
            default:
                return;
            case 6:
                if (Game.redrawMode == 3) {
                    Painter.drawHeader(Game.imageName, true, 2, 3, Game.lookup(0, 0x96));
                    Game.redrawMode = 0;
                }
                g.drawImage(Game.backdrop, 0, 0, 0);
                // Rows sit 38 pixels apart from y 70 at x 235 and are 180 wide. The touch mapping
                // in update state 6 uses the same geometry.
                for (int i = 0; i < toolCodes.length; i++) {
                    TextRenderer.setColors(g, -597591, -13032703, 4);
                    Painter.drawRow(g, Game.lookup(0, toolCodes[i]), 235, 70 + (i * 38), 180, i == listCursor);
                }
                return;
        }
    }

    public static void update() {
        switch (screenState) {
            case 0:
                Game.poll();
                // Moves the selection up and down with wrap-around at both ends.
                if (Game.pressed(16388)) {
                    if (selectedIndex == 0) {
                        selectedIndex = menuItems.length - 1;
                    } else {
                        selectedIndex--;
                    }
                }
                if (Game.pressed(33024)) {
                    if (selectedIndex == menuItems.length - 1) {
                        selectedIndex = 0;
                    } else {
                        selectedIndex++;
                    }
                }
                // On confirm, runs the action for the highlighted item code. Codes with no case do
                // nothing.
                if (Game.pressed(196608)) {
                    Game.sameChoice = false;
                    switch (menuItems[selectedIndex]) {
                        case MENU_NEW_GAME:
                            setMusicEnabled(true);
                            return;
                        case MENU_CONTINUE:
                            setMusicEnabled(false);
                            return;
                        case MENU_LOAD_GAME:
                            RequestParams.send((byte) 2);
                            return;
                        case MENU_HELP:
                            LoginScreen.startConnection(16);
                            Game.pendingOpen = true;
                            return;
                        case 0x0C:
                            LoginScreen.startConnection(5);
                            return;
                        case 0x0E:
                            setMode(6);
                            listCursor = 0;
                            return;
                        case 0x41:
                            setMode(1);
                            Game.showPopup(Game.lookup(0, slotIds[selectedSlot]), 435, 9);
                            return;
                        case 0x42:
                            // Inserts " v" and Game.versionTag after the fourth character when the
                            // fourth character matches. The looked-up title must be at least 4
                            // characters long, or charAt(3) throws.
                            StringBuffer titleBuffer = new StringBuffer(Game.lookup(0, titleId));
                            if (titleBuffer.charAt(3) == '\u7f18' && Game.versionTag != null) {
                                titleBuffer.insert(4, new StringBuffer().append(" v").append(Game.versionTag).toString());
                            }
                            titleText = titleBuffer.toString();
                            Game.showPopup(titleText, 435, 15);
                            setMode(2);
                            return;
                        case 0x43:
                            // The mode is set before enterScreen(0), which then fills the labels,
                            // options and tab that paintDetail draws on the next frame.
                            setMode(3);
                            Flow.navigate(false, 3);
                            enterScreen(0);
                            return;
                        case MENU_INSTRUCTIONS:
                            // Preselects choice 1 of the state-4 screen, the row drawn from text
                            // 0x106.
                            selectedIndex = 1;
                            setMode(4);
                            return;
                        default:
                            return;
                    }
                }
                return;
            case 1:
                updateMainButtons();
                return;
            case 2:
                if (Game.pressed(262144)) {
                    setMode(0);
                    titleId = 0xD6;
                    Game.redrawMode = 3;
                }
                Game.setVisible(true);
                return;
            case 3:
                updateDetail();
                return;
            case 4:
                Game.sameChoice = false;
                // A touch on the choice that is already selected sets sameChoice, and this counts
                // as a confirm in the check below.
                int pick = Game.pickIndex(2, 0);
                if (pick != -1) {
                    if (selectedIndex == pick) {
                        Game.sameChoice = true;
                    }
                    selectedIndex = pick;
                }
                if (Game.pressed(16388)) {
                    if (selectedIndex > 0) {
                        selectedIndex--;
                        return;
                    }
                    selectedIndex = 1;
                    return;
                } else if (Game.pressed(33024)) {
                    if (selectedIndex < 1) {
                        selectedIndex++;
                        return;
                    }
                    selectedIndex = 0;
                    return;
                } else {
                    // Choice 0 hands Game.currentItem() to Game.select and refreshes Dialogs.
                    // Choice 1 returns to the main list with the selection reset to 0.
                    if (Game.pressed(196640) || Game.busy() || Game.sameChoice) {
                        switch (selectedIndex) {
                            case 0:
                                Game.select(Game.currentItem());
                                Dialogs.refresh();
                                return;
                            case 1:
                                selectedIndex = 0;
                                setMode(0);
                                return;
                            default:
                                return;
                        }
                    } else if (Game.pressed(262144) || Game.cancelled()) {
                        selectedIndex = 0;
                        setMode(0);
                        return;
                    } else {
                        return;
                    }
                }
            case 5:
            default:
                return;
            case 6:
                Game.sameChoice = false;
                int listIndex = 0;
                // Maps the touch to a row relative to the first row at y 70, 38 pixels per row. A
                // touch at y 150 gives (150 - 70) / 38 = 2. Integer division truncates toward
                // zero, so the 5 pixels above row 0 also give row 0.
                if (Game.inside(235, 65, 180, 223)) {
                    int y = Game.touchY - 70;
                    int lastIndex = listCursor;
                    listIndex = y / 38;
                    if (listIndex == lastIndex) {
                        Game.sameChoice = true;
                    }
                    listCursor = listIndex;
                }
                if (Game.pressed(16388)) {
                    if (listCursor == 0) {
                        listCursor = toolCodes.length - 1;
                    } else {
                        listCursor--;
                    }
                    Game.redrawMode = 3;
                    return;
                } else if (Game.pressed(33024)) {
                    if (listCursor == toolCodes.length - 1) {
                        listCursor = 0;
                    } else {
                        listCursor++;
                    }
                    Game.redrawMode = 3;
                    return;
                } else if (Game.pressed(196608)) {
                    // Each tool sends its own request code, and 0x26 goes back to state 0. Every
                    // branch then sets redrawMode to 3.
                    switch (toolCodes[listCursor]) {
                        case 0x07:
                            RequestParams.send((byte) 6);
                            break;
                        case 0x0F:
                            RequestParams.send((byte) 60);
                            break;
                        case 0x10:
                            RequestParams.send((byte) 61);
                            break;
                        case 0x13:
                            RequestParams.send((byte) 62);
                            break;
                        case 0x14:
                            RequestParams.send((byte) 63);
                            break;
                        case 0x26:
                            setMode(0);
                            break;
                    }
                    Game.redrawMode = 3;
                    return;
                } else if (Game.pressed(262144)) {
                    setMode(0);
                    return;
                } else {
                    return;
                }
            // States 7 to 10 last one update only: each starts a connection with its own code and
            // moves to state 6.
            case 7:
                LoginScreen.startConnection(0x0C);
                setMode(6);
                return;
            case 8:
                LoginScreen.startConnection(0x0D);
                setMode(6);
                return;
            case 9:
                LoginScreen.startConnection(0x0E);
                setMode(6);
                return;
            case 0x0A:
                LoginScreen.startConnection(0x0F);
                setMode(6);
                return;
        }
    }

    public static void updateMainButtons() {
        // Does nothing until Game.ready() reports true.
        if (!Game.ready()) {
            return;
        }
        int[][] slotRects;
        int x = 20;
        slotRects = new int[rowIds.length][4];
        // Slot tabs are laid out left to right starting at x = 80 + 20.
        slotRects[0][0] = 80;
        for (int i = 0; i < rowIds.length; i++) {
            Game.lookup(0, rowIds[i]).trim();
            // With 3 tabs, each is 460 / 3 - 10 = 143 wide. After the first tab, x becomes 153, so
            // the tabs start at 100, 253 and 406.
            int slotWidth = 460 / rowIds.length - 10;
            int prevIndex = i == 0 ? 0 : i - 1;
            slotRects[i][0] = slotRects[prevIndex][0] + x;
            slotRects[i][1] = 40;
            slotRects[i][2] = slotWidth;
            slotRects[i][3] = 40;
            x = slotWidth + 10;
        }

        Game.sameChoice = false;
        for (int i = 0; i < rowIds.length; i++) {
            // Only the first tab hit is taken. It selects the slot and shows that slot's popup.
            if (Game.hit(slotRects[i])) {
                selectedSlot = i;
                Game.showPopup(Game.lookup(0, slotIds[selectedSlot]), 435, 9);
                Game.redrawMode = 3;
                break;
            }
        }

        // Back goes to Game screen 3 through a reset when Game.hasItem(44) holds; otherwise it
        // returns to the main list with the title id restored.
        if (Game.pressed(262144)) {
            if (Game.hasItem(44)) {
                selectedIndex = 0;
                Game.redrawMode = 3;
                Game.resetFlag = true;
                Game.nextScreen = 3;
                Game.reset();
            } else {
                setMode(0);
                titleId = 0xD6;
                Game.redrawMode = 3;
            }
        }
        // These two masks step the tab left or right, clamped to 0..2, and re-show the popup even
        // at the ends.
        if (Game.pressed(4112)) {
            Game.redrawMode = 3;
            if (selectedSlot > 0) {
                selectedSlot--;
            }
            Game.showPopup(Game.lookup(0, slotIds[selectedSlot]), 435, 9);
        } else if (Game.pressed(8256)) {
            Game.redrawMode = 3;
            if (selectedSlot < 2) {
                selectedSlot++;
            }
            Game.showPopup(Game.lookup(0, slotIds[selectedSlot]), 435, 9);
        } else if (Game.pressed(16388) || Game.inside(300, 84, 40, 30)) {
            if (Game.listOffset > 0) {
                Game.listOffset -= 2;
            }
        } else if (Game.pressed(33024) || Game.inside(300, 268, 40, 30)) {
            int[] visibleLines = ListView.layout(Game.items, 455);
            if (Game.listOffset + 9 < visibleLines[0]) {
                Game.listOffset += 2;
            }
        }

        // Moves bounceY down 2 per frame until 100 - bounceY exceeds the text width, then restarts
        // at 435.
        if (100 - bounceY <= TextRenderer.width(Game.lookup(0, 0x140))) {
            bounceY -= 2;
        } else {
            bounceY = 435;
        }
    }

    /**
     * Draws the title bar, the tab panel with the current slot, and 9 text lines from
     * Game.listOffset. Each arrow appears only when there is text beyond that edge. It also clears
     * redrawMode, since this screen repaints fully every frame.
     */
    public static void paintGallery(Graphics g) {
        Painter.drawBar(g, -1, 3, Game.lookup(0, 0x96));
        Painter.drawPanel(g, 80, 45, 480, 240, 30, 10, 20, selectedSlot, rowIds);
        Game.redrawMode = 0;
        TextRenderer.setColors(g, 16179625, -13870883, -1);
        int textWidth = 455;
        int[] visibleLines = ListView.layout(Game.items, textWidth);
        ListView.draw(g, Game.items, visibleLines, 90, 105, Game.listOffset, 9, 0, false);
        int arrowWidth = Game.headerBar.width(68);
        Game.scrollArrow.reset();
        if (Game.listOffset > 0) {
            Game.scrollArrow.draw(g, (640 - arrowWidth) >> 1, 105, 2);
        }
        if (Game.listOffset + 9 < visibleLines[0]) {
            Game.scrollArrow.draw(g, (640 - arrowWidth) >> 1, 105 + 171, 0);
        }
    }

    public static void resetSelections() {
        // Ten defaults, one for each selections entry, all of which must be valid indices into the
        // matching menuKind-1 choice lists.
        byte[] defaults = {2, 2, 4, 4, 0, 0, 0, 0, 2, 0};
        for (int i = 0; i < selections.length; i++) {
            selections[i] = defaults[i];
        }
    }

    /**
     * Only modes 0 and 1 set up the grid. Any other mode just resets focusIndex and records
     * menuKind.
     */
    public static void enterScreen(int mode) {
        focusIndex = 0;
        menuKind = mode;
        if (mode == 0) {
            currentTab = 1;
            headerText = Game.text(0x1C4);
            currentLabels = baseLabels;
            currentOptions = baseOptions;
            itemCount = orderIndex.length;
            return;
        }
        if (mode == 1) {
            currentTab = 0;
            headerText = Game.text(0x1C5);
            currentLabels = new String[]{
                Game.text(0x1C6), Game.text(0x1C7), Game.text(0x1C8), Game.text(0x1C9), Game.text(0x1CA),
                Game.text(0x1CB), Game.textAlt(0x11D), Game.textAlt(0x11E), Game.textAlt(0x11F), Game.text(0x1CC)
            };
            // Ten choice lists in the same order as the ten labels and the ten selections entries.
            currentOptions = new String[][]{
                sharedOptionsA, sharedOptionsA, sharedOptionsB, sharedOptionsB,
                {Game.textAlt(0x46), Game.textAlt(0x45)},
                {Game.textAlt(0x46), Game.textAlt(0x45)},
                {Game.text(0x1CD), Game.text(0x1CE)},
                {Game.textAlt(0x46), Game.textAlt(0x45)},
                {Game.textAlt(0x120), Game.textAlt(0x121), Game.textAlt(0x122)},
                {Game.text(0x1CF), Game.text(0x1D0)}
            };
            itemCount = currentLabels.length;
            return;
        }
    }

    public static void paintDetail(Graphics g) {
        // Game.prepare runs on every frame. The header and cache clearing run only after a mode
        // change has set redrawMode to 3.
        Game.prepare(Game.imageName, 20, 180);
        if (Game.redrawMode == 3) {
            Painter.drawHeader(Game.imageName, true, 2, 3, headerText);
            Painter.clearCache(Game.imageName);
            Game.redrawMode = 0;
        }
        g.drawImage(Game.backdrop, 0, 0, 0);
        Painter.drawBox(g, Game.text(0xA6), 68, 330, 584, 22, 333);
        int panelX;
        if (menuKind == 0) {
            String header = new StringBuffer().append(Game.text(0x1D1)).append(OptionStore.labels[currentTab]).toString();
            // Centres the header plus 29 pixels of icon space on the 640-wide screen. For example,
            // a 200-wide header gives (640 - 229) >> 1 = 205, and the text is drawn 65 pixels to
            // the right of that.
            panelX = (640 - TextRenderer.width(header) - 29) >> 1;
            TextRenderer.drawText(g, header, panelX + 65, 55);
            Game.drawIcon(Assets.icon(25), g, 41, TextRenderer.width(header) + panelX + 65, 55, 0);
            int stateLeft = 0;
            int stateRight = 0;
            // Tab 0 passes (right 0, left 1), tab 1 passes (right 1, left 2), and tab 2 passes
            // zeros to Arrows.draw.
            switch (currentTab) {
                case 0:
                    stateLeft = 1;
                    break;
                case 1:
                    stateRight = 1;
                    stateLeft = 2;
                    break;
            }
            Arrows.draw(g, panelX + 65 + TextRenderer.width(header), 55, stateRight, 0L, stateLeft);
            Game.leftArrow.reset();
            // These tab arrows at x 205 and 535 fall inside the two touch boxes that updateDetail
            // maps to the tab keys.
            Game.leftArrow.draw(g, 205, 55, 0);
            Game.rightArrow.reset();
            Game.rightArrow.draw(g, 535, 55, 0);
            g.setColor(-597591);
            g.drawLine(215, 80, 540, 80);
            // The grid rectangles for both kinds match the touch boxes in updateDetail, offset 9
            // pixels up to cover the highlight drawn from drawY - 9.
            paintGrid(g, 150, 85, 470, 220);
        } else if (menuKind == 1) {
            paintGrid(g, 160, 80, 440, 220);
        }
        TextRenderer.setColors(g, 0xFFFFFF, 0xFFFFFF, -1);
        String focusedValue;
        // The description line uses the focused entry's current value. For menuKind 0 the raw
        // stored byte is used, not the readOption result.
        if (menuKind == 1) {
            focusedValue = detailValues[focusIndex][selections[focusIndex]];
        } else {
            focusedValue = optionValues[orderIndex[focusIndex]][OptionStore.values[currentTab][orderIndex[focusIndex]]];
        }
        Painter.drawLabel(g, focusedValue, 320, 290, 420, 19, 2, (byte) 0, true, 1);
    }

    public static void updateDetail() {
        if (!Game.ready()) {
            return;
        }
        // Game.setRegion is called every frame while ready, before any touch is mapped.
        Game.setRegion(20, 180);
        int x = 0;
        if (menuKind == 1) {
            if (Game.inside(160, 71, 440, 220)) {
                // Map the touch point to a grid cell relative to the scroll offset.
                int col = (Game.touchX - 160) / (440 / gridCols);
                int row = ((Game.touchY - 80) + 9) / (220 / gridRows);
                int index = (col * gridRows) + row;
                if (index > gridRows - 1) {
                    index = gridRows - 1;
                }
                // Tapping the focused entry injects the key that cycles its value. Tapping the top
                // row scrolls up one and tapping the bottom row scrolls down one, so scrollIndex
                // stops at itemCount - gridRows. For 11 entries that limit is 5.
                if (index + scrollIndex == focusIndex) {
                    Game.pendingKey = 65536;
                } else {
                    focusIndex = index + scrollIndex;
                }
                if (index == 0 && scrollIndex > 0) {
                    scrollIndex--;
                } else if (index == gridRows - 1 && scrollIndex <= (itemCount - gridRows) - 1) {
                    scrollIndex++;
                }
            }
        } else if (Game.inside(150, 76, 470, 220)) {
            // Same mapping as the menuKind-1 grid, but with the mode-0 origin at (150, 85) and a
            // 470-wide column.
            int col = (Game.touchX - 150) / (470 / gridCols);
            int row = ((Game.touchY - 85) + 9) / (220 / gridRows);
            int index = (col * gridRows) + row;
            if (index > gridRows - 1) {
                index = gridRows - 1;
            }
            if (index + scrollIndex == focusIndex) {
                Game.pendingKey = 65536;
            } else if (currentTab == 1 || isSelectable(orderIndex[index + scrollIndex])) {
                // As with the keys, on tabs 0 and 2 only the selectable entries take focus.
                focusIndex = index + scrollIndex;
            }
            if (index == 0 && scrollIndex > 0) {
                scrollIndex--;
            } else if (index == gridRows - 1 && scrollIndex <= (itemCount - gridRows) - 1) {
                scrollIndex++;
            }
        } else if (Game.inside(205, 36, 130, 40)) {
            // Touches on the tab arrows set Game.pendingKey to the same masks that the tab-switch
            // branch below checks.
            Game.pendingKey = 2048;
        } else if (Game.inside(425, 36, 130, 40)) {
            Game.pendingKey = 1024;
        }

        // These two masks jump one column (6 entries). With 11 entries, focus 2 goes to 8 and
        // focus 8 goes to 2. scrollIndex is set before the selectable search, so on tabs 0 and 2
        // focus 2 walks back through 1 and 0, wraps to 10, and ends there with scrollIndex 2.
        if (Game.pressed(4112) || Game.pressed(8256)) {
            int next = focusIndex;
            if (focusIndex < gridRows) {
                next += gridRows;
                next = next > itemCount - 1 ? itemCount - 1 : next;
            } else if (focusIndex >= gridRows) {
                next -= gridRows;
                next = next < 0 ? 0 : next;
            }
            scrollIndex = next > itemCount - gridRows ? (itemCount - gridRows) : next;
            if (menuKind == 0 && (currentTab == 2 || currentTab == 0)) {
                while (!isSelectable(orderIndex[next])) {
                    next--;
                    if (next < 0) {
                        next = itemCount - 1;
                    }
                }
            }
            focusIndex = next;
        }

        // The tab keys act only on the option grid. They cycle currentTab through 0..2 and reset
        // focus. On tabs 0 and 2 the search starts at position 1 and stops at the first selectable
        // entry, which is position 7 for the shown table.
        if (Game.pressed(2048)) {
            if (menuKind == 0) {
                currentTab--;
                if (currentTab < 0) {
                    currentTab = 2;
                }
                focusIndex = 0;
                if (currentTab == 2 || currentTab == 0) {
                    focusIndex++;
                    if (focusIndex >= itemCount) {
                        focusIndex = 0;
                    }
                    while (!isSelectable(orderIndex[focusIndex])) {
                        focusIndex++;
                        if (focusIndex >= itemCount) {
                            focusIndex = 0;
                        }
                    }
                }
            }
        } else if (Game.pressed(1024)) {
            if (menuKind == 0) {
                currentTab++;
                if (currentTab >= 3) {
                    currentTab = 0;
                }
                focusIndex = 0;
                if (currentTab == 2 || currentTab == 0) {
                    focusIndex++;
                    if (focusIndex >= itemCount) {
                        focusIndex = 0;
                    }
                    while (!isSelectable(orderIndex[focusIndex])) {
                        focusIndex++;
                        if (focusIndex >= itemCount) {
                            focusIndex = 0;
                        }
                    }
                }
            }
        } else if (Game.pressed(16388)) {
            focusIndex--;
            if (focusIndex < 0) {
                focusIndex = itemCount - 1;
            }
            if (menuKind == 0 && (currentTab == 2 || currentTab == 0)) {
                while (!isSelectable(orderIndex[focusIndex])) {
                    focusIndex--;
                    if (focusIndex < 0) {
                        focusIndex = itemCount - 1;
                    }
                }
            }
            if (focusIndex < scrollIndex || focusIndex >= scrollIndex + (gridRows * gridCols)) {
                x = focusIndex;
                if (x == itemCount - 1) {
                    scrollIndex = x - (gridRows * gridCols) + 1;
                }
                if (focusIndex >= 0 && focusIndex <= scrollIndex) {
                    scrollIndex = focusIndex;
                }
            }
        } else if (Game.pressed(33024)) {
            focusIndex++;
            if (focusIndex >= itemCount) {
                focusIndex = 0;
            }
            if (menuKind == 0 && (currentTab == 2 || currentTab == 0)) {
                while (!isSelectable(orderIndex[focusIndex])) {
                    focusIndex++;
                    if (focusIndex >= itemCount) {
                        focusIndex = 0;
                    }
                }
            }
            if (focusIndex < scrollIndex || focusIndex >= scrollIndex + (gridRows * gridCols)) {
                scrollIndex = focusIndex - (gridRows * gridCols) + 1;
                scrollIndex = scrollIndex > 0 ? scrollIndex : 0;
            }
        } else if (Game.pressed(65536)) {
            if (menuKind == 0) {
                int i = orderIndex[focusIndex];
                if (OptionStore.values[currentTab][i] + 1 < currentOptions[i].length) {
                    OptionStore.values[currentTab][i] = (byte) (OptionStore.values[currentTab][i] + 1);
                } else {
                    OptionStore.values[currentTab][i] = 0;
                }
            } else if (selections[focusIndex] + 1 < currentOptions[focusIndex].length) {
                selections[focusIndex] = (byte) (selections[focusIndex] + 1);
            } else {
                selections[focusIndex] = 0;
            }
        } else if (Game.pressed(131072)) {
            if (menuKind == 0) {
                Game.showDialog(27, Game.text(295), Game.text(0x1D2), 0);
                return;
            }
            Game.session.close();
            selectedIndex = 0;
            Game.reset();
            Game.redrawMode = 3;
            Game.resetFlag = true;
            Game.nextScreen = 3;
        } else if (Game.pressed(262144)) {
            if (menuKind == 0) {
                Flow.navigate(false, 3);
            } else {
                Game.session.close();
            }
            selectedIndex = 0;
            Game.redrawMode = 3;
            Game.resetFlag = true;
            Game.nextScreen = 3;
            Game.reset();
        }
    }

    /**
     * Releases any open session first. Without stored credentials, enabled is forced to false
     * before it is copied to Game.musicOn. True navigates with Flow and starts connection 3; false
     * returns to the login screen.
     */
    public static void setMusicEnabled(boolean enabled) {
        if (Game.session != null) {
            Game.session.release();
            Game.session = null;
        }
        if (!LoginScreen.hasCredentials()) {
            enabled = false;
        }
        Game.musicOn = enabled;
        if (enabled) {
            Flow.navigate(false, 5);
            LoginScreen.startConnection(3);
            return;
        }
        LoginScreen.resetToLogin();
    }

    /**
     * Ignores null and entries already queued, using Vector.contains and its equals test. It
     * evicts the oldest entries until there is room, so the queue never holds more than
     * Game.listLimits[3]. For a limit of 4 with 4 queued, one is removed and then the new one is
     * added. The limit must be at least 1, since a limit of 0 would try to remove from an empty
     * vector.
     */
    public static void addListener(Listener listener) {
        if (listener == null || pendingListeners.contains(listener)) {
            return;
        }
        while (pendingListeners.size() >= Game.listLimits[3]) {
            pendingListeners.removeElementAt(0);
        }
        pendingListeners.addElement(listener);
    }

    private static void paintGrid(Graphics g, int x, int y, int totalWidth, int totalHeight) {
        int maxValueWidth = 0;
        int length = currentOptions.length;
        for (int i = 0; i < length; i++) {
            maxValueWidth = Math.max(maxValueWidth, TextRenderer.width(currentLabels[i]) + Painter.measure(currentOptions[i]));
        }
        // The count is local: 11 entries for the option grid and selections.length (10) for the
        // other grid.
        int itemCount = 0;
        if (menuKind == 0) {
            itemCount = orderIndex.length;
        } else if (menuKind == 1) {
            itemCount = selections.length;
        }
        int colWidth = totalWidth;
        int rowHeight = 0;
        // Fixed at 6 rows and 1 column and stored for updateDetail. Drawing stops as soon as the
        // window reaches the last entry.
        gridRows = 6;
        gridCols = 1;
        for (int col = 0; col < gridCols; col++) {
            int row = 0;
            while (row < gridRows) {
                int index = (col * gridRows) + row;
                index += scrollIndex;
                if (index > itemCount - 1) {
                    return;
                }
                TextRenderer.setColors(g, 16179625, 16179625, -1);
                int drawX = x + (col * totalWidth);
                int drawY = y + (row * 36);
                // The focused row gets a 36-pixel highlight starting 9 pixels above its text. On
                // tabs 0 and 2, unselectable rows are drawn grey even when focused.
                if (focusIndex == index) {
                    Painter.drawHighlight(g, drawX, drawY - 9, totalWidth, 36);
                    TextRenderer.setColors(g, -5041, 16179625, -1);
                }
                if (menuKind == 0 && (currentTab == 2 || currentTab == 0) && !isSelectable(index)) {
                    TextRenderer.setColors(g, 0xA8A8A8, 0xA8A8A8, -1);
                }
                String label = "";
                String value = "";
                // Labels and values are read through orderIndex for the option grid and directly
                // for the other grid. The label is drawn 9 pixels in from the left and the value 9
                // pixels in from the right.
                if (menuKind == 0) {
                    label = currentLabels[orderIndex[index]];
                    value = currentOptions[orderIndex[index]][OptionStore.values[currentTab][orderIndex[index]]];
                } else if (menuKind == 1) {
                    label = currentLabels[index];
                    value = currentOptions[index][selections[index]];
                }
                TextRenderer.drawText(g, label, drawX + 9, drawY, 4);
                TextRenderer.drawText(g, value, (drawX + totalWidth) - 9, drawY, 8);
                row++;
            }
        }
    }
}
