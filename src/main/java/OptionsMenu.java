/*
 * Runs a static options area driven by screenState: paint(g) draws the current screen and
 * handleKeys() reacts to key masks for it, with setScreen switching screens and forcing a
 * background rebuild. Screen 0 is a scrolling list of string ids, screen 3 an option editor with
 * two modes chosen by setMenuMode, and the others are help, text, confirm and sub-list screens.
 * Per-tab option bytes live in GameConfig.optionData and are read through readOptionValue, which
 * resets out-of-range values to 0. applyOptions turns two of them into sound, vibration and
 * list-limit settings. loadExtras must run before screen 0 is used, and setMenuMode before screen
 * 3 is painted.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class OptionsMenu {
    /**
     * Null until loadExtras assigns defaultItems, and screen 0 both paints and dispatches on these
     * entries. Each entry is a string id for the row label and also the case key of the select
     * switch in handleKeys.
     */
    private static int[] menuItems = null;
    /**
     * With these five ids, screen 0 shows four rows at a time and draws scroll arrows.
     */
    private static int[] defaultItems = {36, 37, 13, 1, 68};
    /**
     * Values 0, 1, 2, 3, 4 and 6 are painted. Values 7 to 10 are only handled in handleKeys, which
     * starts a connection and moves to screen 6 in the same call.
     */
    public static int screenState = 0;
    /**
     * Cursor on screen 0 and, as 0 or 1, on the two-choice screen 4. Leaving screen 4 sets it back
     * to 0.
     */
    private static int selectedIndex = 0;
    private static int selectedSubIndex = 0;
    public static int levelIndex = 0;
    /**
     * String id of the text screen; both ways back from that screen reset it to 214.
     */
    private static int titleId = 214;
    public static byte[] optionValues = new byte[8];
    public static String[] optionLabels = null;
    public static String[][] optionChoices = null;
    public static String[][] choiceTexts = null;
    /**
     * Display order for mode 0. Each entry is an option number used as the column of
     * GameConfig.optionData and as the index into optionLabels, optionChoices and choiceTexts;
     * buildOptionCodes packs options in this order too.
     */
    private static int[] optionOrder = {0, 3, 5, 1, 2, 4, 6, 7, 8, 10};
    /**
     * Entries of screen 6 in display order. The select switch acts on the id, so reordering moves
     * rows without changing what they do.
     */
    private static int[] subMenuIds = {15, 16, 7, 19, 20, 38};
    /**
     * Tab ids drawn on the help screen, with the one at levelIndex highlighted.
     */
    private static int[] helpTabIds = {310, 311, 417};
    /**
     * Help page string id for each levelIndex from 0 to 2.
     */
    public static int[] levelTextIds = {315, 316, 214};
    /**
     * Countdown for the help screen, stepped in handleHelpInput.
     */
    private static int scrollTimer = 200;
    private static String titleText;
    /**
     * Screen 0 panel geometry, recomputed on every paint of that screen.
     */
    private static int panelX;
    private static int panelY;
    private static int panelWidth;
    private static int panelHeight;
    /**
     * Cursor in the option list: a position in optionOrder in mode 0, or an index into
     * valueIndexes in mode 1.
     */
    private static int selectedOption = 0;
    /**
     * Choice position for each of the ten mode-1 rows. Each value must stay below the length of
     * that row's choice array built in setMenuMode.
     */
    public static byte[] valueIndexes = new byte[10];
    /**
     * Hint text per mode-1 row and choice, read by paintMenu as
     * valueLabels[row][valueIndexes[row]].
     */
    public static String[][] valueLabels;
    private static String[] menuLabels;
    private static String[][] menuChoices;
    /**
     * Number of rows the cursor cycles over, which is 10 in both modes.
     */
    private static int itemCount;
    /**
     * Row of GameConfig.optionData edited in mode 0, cycled over 0 to 2 by handleMenuInput. On
     * tabs 0 and 2 the cursor stops only on options that isSpecialOption accepts.
     */
    public static byte currentTab;
    public static String[] toggleLabels;
    private static String headerText;
    public static String[] modeLabels;
    /**
     * Stays -1 until setMenuMode runs, and in that state paintMenu draws neither list.
     */
    private static int menuMode = -1;
    /**
     * Filled by open, oldest first, and bounded by Game.recentLimits[3].
     */
    public static Vector recentItems = new Vector();
    /**
     * Set to 5 rows and 1 column by paintList on each paint. handleMenuInput uses their product as
     * the page size, so before the first paint it sees a page of 0 rows.
     */
    private static int rowsPerPage;
    private static int columnCount;
    /**
     * First visible row. Scrolling keeps selectedOption between scrollOffset and scrollOffset +
     * rowsPerPage * columnCount - 1.
     */
    private static int scrollOffset;

    /**
     * Stores value as the option's byte for tab, or 0 if value is negative or not below
     * optionChoices[option].length. For example, with three choices a value of 3 becomes 0.
     * optionChoices must already be set.
     */
    public static void setOptionValue(byte tab, int option, int value) {
        if (value < 0 || value >= optionChoices[option].length) {
            GameConfig.optionData[tab][option] = 0;
            return;
        }
        GameConfig.optionData[tab][option] = (byte) value;
    }

    /**
     * Packs each option of optionOrder, in that order, into one short, with the option number in
     * the high byte and the value in the low byte. Option 5 with value 2 gives 5 << 8 | 2 = 1282.
     * Reading through readOptionValue also resets any out-of-range stored byte to 0, and option 9
     * always packs value 0.
     */
    public static short[] buildOptionCodes(byte tab) {
        int value;
        int count = optionOrder.length;
        short[] codes = new short[count];
        for (int index = 0; index < count; index++) {
            value = readOptionValue(tab, optionOrder[index]);
            codes[index] = (short) (optionOrder[index] << 8 | (value & 255));
        }
        return codes;
    }

    /**
     * Reads from the row of GameConfig.currentSlot, with the same reset as readOptionValue.
     */
    public static int getOptionValue(int option) {
        return readOptionValue(GameConfig.currentSlot, option);
    }

    /**
     * Option 9 returns 0 without touching optionData. For any other option, the stored byte is
     * first written back through setOptionValue, so an out-of-range byte becomes 0 in optionData
     * before it is returned; a read can therefore change stored data.
     */
    private static int readOptionValue(byte index, int option) {
        if (option == 9) {
            return 0;
        }
        setOptionValue(index, option, GameConfig.optionData[index][option]);
        return GameConfig.optionData[index][option];
    }

    public static void applyOptions() {
        // Option 7 holds two switches. Sound is on for 1 and 3 and off for 0 and 2; vibration is
        // on for 2 and 3 and off for 0 and 1. So 0 means both off and 3 means both on, and any
        // other value leaves both flags unchanged. Turning sound on also calls Game.resetSound.
        if (readOptionValue(GameConfig.currentSlot, 7) == 1 || readOptionValue(GameConfig.currentSlot, 7) == 3) {
            FeedbackFx.soundOn = true;
            Game.resetSound();
        } else if (readOptionValue(GameConfig.currentSlot, 7) == 2 || readOptionValue(GameConfig.currentSlot, 7) == 0) {
            FeedbackFx.soundOn = false;
            FeedbackFx.stopAll();
        }
        if (readOptionValue(GameConfig.currentSlot, 7) == 2 || readOptionValue(GameConfig.currentSlot, 7) == 3) {
            FeedbackFx.vibrateOn = true;
        } else if (readOptionValue(GameConfig.currentSlot, 7) == 1 || readOptionValue(GameConfig.currentSlot, 7) == 0) {
            FeedbackFx.vibrateOn = false;
        }
        // Option 0 picks recentLimit from Game.recentLimits, but only when it lies in 0 to 3.
        if (readOptionValue(GameConfig.currentSlot, 0) >= 0 && readOptionValue(GameConfig.currentSlot, 0) <= 3) {
            Game.recentLimit = Game.recentLimits[readOptionValue(GameConfig.currentSlot, 0)];
        }
        // Whatever the branches above set, effects are stopped when neither output is on.
        if (!FeedbackFx.soundOn && !FeedbackFx.vibrateOn) {
            FeedbackFx.stopAll();
        }
    }

    /**
     * Must run before screen 0 is painted or handled, since menuItems starts null.
     */
    public static void loadExtras() {
        menuItems = defaultItems;
    }

    /**
     * True for option numbers 7 to 10. In mode 0 on tabs 0 and 2, the cursor stops only on these,
     * and paintList greys the other rows.
     */
    private static boolean isSpecialOption(int option) {
        if (option == 7 || option == 8 || option == 9 || option == 10) {
            return true;
        }
        return false;
    }

    /**
     * Setting drawState to 3 makes the next paint rebuild the cached background before drawing.
     */
    private static void setScreen(int screen) {
        screenState = screen;
        Game.drawState = 3;
    }

    /**
     * Screen 5 and any value above 6 draw nothing.
     */
    public static void paint(Graphics g) {
        switch (screenState) {
            case 0:
                // The panel is the widest label plus 52, at least 104 wide. panelX centres it on a
                // 320-pixel screen and then moves it 60 left, using the width before the 104 floor
                // is applied. For example, a widest label of 80 gives width 132 and x ((320 - 132)
                // >> 1) - 60 = 34.
                panelWidth = MenuRenderer.maxTextWidth(0, menuItems);
                panelWidth += 52;
                panelHeight = 108;
                panelX = ((320 - panelWidth >> 1) - 60);
                panelY = 45;
                if (panelWidth < 104) {
                    panelWidth = 104;
                }
                // The cached background is rebuilt into Game.screenGraphics only when drawState is
                // 3; it is then copied every frame.
                if (Game.drawState == 3) {
                    Game.drawLoading(Game.screenGraphics, true);
                    Game.drawState = 0;
                }
                g.drawImage(Game.backgroundImage, 0, 0, 0);
                MenuRenderer.drawSoftKeyBar(g, 2, -1, false);
                int scrollStart = 0;
                // At most four rows show, and once selectedIndex passes 3 the window ends on the
                // selected row. With five items and selectedIndex 4, scrollStart is 1 and items 1
                // to 4 are drawn at y 45, 72, 99 and 126.
                if (menuItems.length > 4) {
                    scrollStart = selectedIndex <= 3 ? 0 : selectedIndex - 4 + 1;
                }
                for (int i = 0; i + scrollStart < menuItems.length && i < 4; i++) {
                    TextDraw.setColors(g, -597591, -13032703, 4);
                    MenuRenderer.drawTextButton(g, Game.getLocalizedString(0, menuItems[i + scrollStart]), panelX, 45 + (i * 27), panelWidth, i + scrollStart == selectedIndex);
                }
                if (menuItems.length > 4) {
                    Game.buttonGreen.update();
                    // The arrows are centred above and below the panel, at panelY - 6 and panelY +
                    // panelHeight + 6.
                    Game.buttonGreen.draw(g, panelX + ((panelWidth - 12) >> 1), panelY - 6, 2);
                    Game.buttonGreen.draw(g, panelX + ((panelWidth - 12) >> 1), panelY + panelHeight + 6, 0);
                    return;
                }
                return;
            case 1:
                paintHelp(g);
                return;
            case 2:
                // Drawn in full every frame. The body is the page set earlier by setWrappedText,
                // shown under heading string 66.
                MenuRenderer.drawMessageScreen(g, true, -1, 3, Game.getLocalizedString(0, 150));
                Game.canvasHost.drawFrame(1, 0, -3, 0);
                TextDraw.setColors(g, 16777215, -16777216, -1);
                TextDraw.drawString(g, Game.getLocalizedString(0, 66), 160, 39, 17);
                TextDraw.setColors(g, 16179625, -13870883, -1);
                Game.drawPage(g, 160, 57, true, 17);
                return;
            case 3:
                paintMenu(g);
                return;
            case 4:
                // Unlike the other screens, any nonzero drawState triggers the rebuild here, not
                // only 3.
                if (!(Game.drawState == 0)) {
                    MenuRenderer.drawMessageScreen(Game.screenGraphics, true, 2, 3, Game.getLocalizedString(0, 216));
                    Game.drawState = 0;
                }
                g.drawImage(Game.backgroundImage, 0, 0, 0);
                // Two choices, picked by selectedIndex as 0 or 1.
                String[] choices = new String[]{Game.text(295), Game.text(262)};
                MenuRenderer.drawMenu(g, Game.text(428), choices, selectedIndex, 150, true, Game.text(249), true);
                return;
            case 6:
                // Screen 6 rebuilds only when drawState is 3, then copies the cached background.
                if (Game.drawState == 3) {
                    MenuRenderer.drawMessageScreen(Game.screenGraphics, true, 2, 3, Game.getLocalizedString(0, 150));
                    Game.drawState = 0;
                }
                g.drawImage(Game.backgroundImage, 0, 0, 0);
                for (int i = 0; i < subMenuIds.length; i++) {
                    TextDraw.setColors(g, -597591, -13032703, 4);
                }
                return;
            default:
                return;
        }
    }

    /**
     * Handles one screen per call, chosen by screenState. Mask 16388 moves up, 33024 moves down,
     * 262144 goes back and 196608 selects.
     */
    public static void handleKeys() {
        switch (screenState) {
            case 0:
                // Up and down wrap: up from the first item goes to the last, and down from the
                // last goes to the first.
                if (Game.isKeyPressed(16388)) {
                    if (selectedIndex == 0) {
                        selectedIndex = menuItems.length - 1;
                    } else {
                        selectedIndex--;
                    }
                }
                if (Game.isKeyPressed(33024)) {
                    if (selectedIndex == menuItems.length - 1) {
                        selectedIndex = 0;
                    } else {
                        selectedIndex++;
                    }
                }
                // Acts on the id under the cursor, not on its position; ids without a case do
                // nothing.
                if (Game.isKeyPressed(196608)) {
                    switch (menuItems[selectedIndex]) {
                        case 1:
                            LoginScreen.startConnection(16);
                            Game.exitRequested = true;
                            return;
                        case 12:
                            LoginScreen.startConnection(5);
                            return;
                        case 13:
                            ChatManager.openForm((byte) 2);
                            return;
                        case 14:
                            setScreen(6);
                            selectedSubIndex = 0;
                            return;
                        case 36:
                            setMusicEnabled(true);
                            return;
                        case 37:
                            setMusicEnabled(false);
                            return;
                        case 65:
                            // Opens help on the page for the current levelIndex.
                            setScreen(1);
                            Game.setWrappedText(Game.getLocalizedString(0, levelTextIds[levelIndex]), 190, 10);
                            return;
                        case 66:
                            // Builds the text screen from titleId. When its fourth character is
                            // one specific character and a version is known, " v" plus the version
                            // is inserted after it. charAt(3) needs the string to have at least
                            // four characters.
                            StringBuffer message = new StringBuffer(Game.getLocalizedString(0, titleId));
                            if (message.charAt(3) == '缘' && GameConfig.version != null) {
                                message.insert(4, new StringBuffer().append(" v").append(GameConfig.version).toString());
                            }
                            titleText = message.toString();
                            Game.setWrappedText(titleText, 190, 15);
                            setScreen(2);
                            return;
                        case 67:
                            // Enters the option editor in mode 0, which resets its cursor and
                            // scroll offset and selects tab 1.
                            setScreen(3);
                            SaveStore.transferRecord(false, 3);
                            setMenuMode(0);
                            return;
                        case 68:
                            // Screen 4 opens with its second choice highlighted.
                            selectedIndex = 1;
                            setScreen(4);
                            return;
                        default:
                            return;
                    }
                }
                return;
            case 1:
                handleHelpInput();
                return;
            case 2:
                // Back returns to screen 0 and resets titleId. resetWithFlag(true) still runs on
                // every frame of this screen, whether or not a key was pressed.
                if (Game.isKeyPressed(262144)) {
                    setScreen(0);
                    titleId = 214;
                    Game.drawState = 3;
                }
                Game.resetWithFlag(true);
                return;
            case 3:
                handleMenuInput();
                return;
            case 4:
                // Only the first matching key is handled. The two-item cursor wraps, so up from 0
                // goes to 1 and down from 1 goes to 0.
                if (Game.isKeyPressed(16388)) {
                    if (selectedIndex > 0) {
                        selectedIndex--;
                        return;
                    } else {
                        selectedIndex = 1;
                        return;
                    }
                } else if (Game.isKeyPressed(33024)) {
                    if (selectedIndex < 1) {
                        selectedIndex++;
                        return;
                    } else {
                        selectedIndex = 0;
                        return;
                    }
                } else if (Game.isKeyPressed(196640)) {
                    switch (selectedIndex) {
                        case 0:
                            Game.addMessage(Game.getVersionName());
                            Backdrop.refresh();
                            return;
                        case 1:
                            selectedIndex = 0;
                            setScreen(0);
                            return;
                        default:
                            return;
                    }
                } else if (Game.isKeyPressed(262144)) {
                    selectedIndex = 0;
                    setScreen(0);
                    return;
                } else {
                    return;
                }
            case 6:
                // The cursor moves over the six subMenuIds entries and wraps at both ends. Every
                // move sets drawState 3 so the next paint rebuilds the background.
                if (Game.isKeyPressed(16388)) {
                    if (selectedSubIndex == 0) {
                        selectedSubIndex = subMenuIds.length - 1;
                    } else {
                        selectedSubIndex--;
                    }
                    Game.drawState = 3;
                    return;
                }
                if (Game.isKeyPressed(33024)) {
                    if (selectedSubIndex == subMenuIds.length - 1) {
                        selectedSubIndex = 0;
                    } else {
                        selectedSubIndex++;
                    }
                    Game.drawState = 3;
                    return;
                }
                if (Game.isKeyPressed(196608)) {
                    // Id 38 returns to screen 0, and the other ids open forms. Any select forces a
                    // rebuild afterwards.
                    switch (subMenuIds[selectedSubIndex]) {
                        case 7:
                            ChatManager.openForm((byte) 6);
                            break;
                        case 15:
                            ChatManager.openForm((byte) 60);
                            break;
                        case 16:
                            ChatManager.openForm((byte) 61);
                            break;
                        case 19:
                            ChatManager.openForm((byte) 62);
                            break;
                        case 20:
                            ChatManager.openForm((byte) 63);
                            break;
                        case 38:
                            setScreen(0);
                            break;
                    }
                    Game.drawState = 3;
                    return;
                }
                if (Game.isKeyPressed(262144)) {
                    setScreen(0);
                    return;
                }
                return;
            case 7:
                // States 7 to 10 start connections 12 to 15 and move to screen 6 in the same call,
                // so each one runs once.
                LoginScreen.startConnection(12);
                setScreen(6);
                return;
            case 8:
                LoginScreen.startConnection(13);
                setScreen(6);
                return;
            case 9:
                LoginScreen.startConnection(14);
                setScreen(6);
                return;
            case 10:
                LoginScreen.startConnection(15);
                setScreen(6);
                return;
            default:
                return;
        }
    }

    /**
     * Back either returns to the world (when in its state 44) or returns to the main list. Left
     * and right step levelIndex through 0 to 2 without wrapping. Up and down move the slider by 2.
     */
    public static void handleHelpInput() {
        // No input is handled while Game is not idle.
        if (!Game.isIdle()) {
            return;
        }
        if (Game.isKeyPressed(262144)) {
            // With state 44 on top, the menus close and the game moves to screen 3; otherwise help
            // closes back to screen 0.
            if (Game.isTopState(44)) {
                selectedIndex = 0;
                Game.drawState = 3;
                Game.refreshMenu = true;
                Game.nextScreen = 3;
                Game.closeMenus();
            } else {
                setScreen(0);
                titleId = 214;
                Game.drawState = 3;
            }
        }
        if (Game.isKeyPressed(4112)) {
            Game.drawState = 3;
            if (levelIndex > 0) {
                levelIndex--;
            }
            Game.setWrappedText(Game.getLocalizedString(0, levelTextIds[levelIndex]), 190, 10);
        } else if (Game.isKeyPressed(8256)) {
            Game.drawState = 3;
            if (levelIndex < 2) {
                levelIndex++;
            }
            Game.setWrappedText(Game.getLocalizedString(0, levelTextIds[levelIndex]), 190, 10);
        } else if (Game.isKeyPressed(16388)) {
            // Up steps the text cursor back by 2 while it is above 0.
            if (Game.textCursor > 0) {
                Game.textCursor -= 2;
            }
        } else if (Game.isKeyPressed(33024)) {
            int[] params = MenuRenderer.wrapText(Game.pageText, 200);
            // Down advances by 2 only while cursor + 10 is below the line count params[0]. With 25
            // lines it stops at 16, because 14 + 10 < 25 allows a step but 16 + 10 does not.
            if (Game.textCursor + 10 < params[0]) {
                Game.textCursor += 2;
            }
        }
        // scrollTimer falls by 2 while 60 - scrollTimer is at most the width w of string 320, then
        // jumps back to 200. With w = 100 it runs 200, 198, ..., -40, -42, and at -42 (102 > 100)
        // it resets to 200.
        if (60 - scrollTimer <= TextDraw.stringWidth(Game.getLocalizedString(0, 320))) {
            scrollTimer -= 2;
        } else {
            scrollTimer = 200;
        }
    }

    /**
     * Draws the title, the three tabs with levelIndex highlighted, and ten wrapped lines starting
     * at textCursor. Arrows appear only when text lies above (cursor above 0) or below (cursor +
     * 10 below params[0]), which matches the limits in handleHelpInput. drawState is cleared on
     * each frame without rebuilding the background.
     */
    public static void paintHelp(Graphics g) {
        MenuRenderer.drawLabelOpt(g, -1, 3, Game.getLocalizedString(0, 150));
        MenuRenderer.drawTabItems(g, 49, 32, 230, 160, 20, 3, -29, levelIndex, helpTabIds);
        Game.drawState = 0;
        TextDraw.setColors(g, 16179625, -13870883, -1);
        int[] params = MenuRenderer.wrapText(Game.pageText, 200);
        MenuRenderer.drawWrapped(g, Game.pageText, params, 60, 70, Game.textCursor, 10, 0, false);
        int buttonWidth = Game.canvasHost.frameWidth(68);
        Game.buttonGreen.update();
        if (Game.textCursor > 0) {
            // (320 - buttonWidth) >> 1 centres the arrow horizontally.
            Game.buttonGreen.draw(g, 320 - buttonWidth >> 1, 70, 2);
        }
        if (Game.textCursor + 10 < params[0]) {
            Game.buttonGreen.draw(g, 320 - buttonWidth >> 1, 200, 0);
        }
    }

    /**
     * Defaults for the ten mode-1 rows. Rows 2 and 3 start at 4, so modeLabels needs at least five
     * entries, and the matching valueLabels rows need the same.
     */
    public static void resetValueIndexes() {
        byte[] defaultValues = {2, 2, 4, 4, 0, 0, 0, 0, 2, 0};
        for (int i = 0; i < defaultValues.length; i++) {
            valueIndexes[i] = defaultValues[i];
        }
    }

    /**
     * Mode 0 edits per-tab options through optionOrder and GameConfig.optionData. Mode 1 edits the
     * ten valueIndexes entries directly. The selection and scrollOffset are reset.
     */
    public static void setMenuMode(int mode) {
        selectedOption = 0;
        scrollOffset = 0;
        menuMode = mode;
        if (mode == 0) {
            currentTab = (byte) 1;
            headerText = Game.text(452);
            menuLabels = optionLabels;
            menuChoices = optionChoices;
            itemCount = optionOrder.length;
        } else if (mode == 1) {
            currentTab = (byte) 0;
            headerText = Game.text(453);
            // Row labels mix string tables 1 and 2.
            menuLabels = new String[]{Game.getLocalizedString(1, 454), Game.getLocalizedString(1, 455), Game.getLocalizedString(1, 456), Game.getLocalizedString(1, 457), Game.getLocalizedString(1, 458), Game.getLocalizedString(1, 459), Game.getLocalizedString(2, 285), Game.getLocalizedString(2, 286), Game.getLocalizedString(2, 287), Game.getLocalizedString(1, 460)};
            // Rows 0 and 1 use toggleLabels and rows 2 and 3 use modeLabels, so both must be set
            // before mode 1. Row 8 has three choices and the rest have two. A mode other than 0 or
            // 1 keeps the previous labels and choices.
            menuChoices = new String[][]{toggleLabels, toggleLabels, modeLabels, modeLabels, new String[]{Game.getLocalizedString(2, 70), Game.getLocalizedString(2, 69)}, new String[]{Game.getLocalizedString(2, 70), Game.getLocalizedString(2, 69)}, new String[]{Game.getLocalizedString(1, 461), Game.getLocalizedString(1, 462)}, new String[]{Game.getLocalizedString(2, 70), Game.getLocalizedString(2, 69)}, new String[]{Game.getLocalizedString(2, 288), Game.getLocalizedString(2, 289), Game.getLocalizedString(2, 290)}, new String[]{Game.getLocalizedString(1, 463), Game.getLocalizedString(1, 464)}};
            itemCount = menuLabels.length;
        }
    }

    public static void paintMenu(Graphics g) {
        // Rebuilds the header and scroll backdrop into the cached image only when drawState is 3.
        if (Game.drawState == 3) {
            MenuRenderer.drawMessageScreen(Game.screenGraphics, true, 2, 3, headerText);
            MenuRenderer.drawScrollBackdrop(Game.screenGraphics);
            Game.drawState = 0;
        }
        g.drawImage(Game.backgroundImage, 0, 0, 0);
        MenuRenderer.drawHighlightedLine(g, Game.text(166), 42, 220, 236, 18, 223);
        if (menuMode == 0) {
            String title = new StringBuffer().append(Game.text(465)).append(GameConfig.tabNames[currentTab]).toString();
            // The title is text 465 plus the tab name, centred with 19 pixels kept for the sprite
            // after it. A 100-pixel title gives titleX (320 - 100 - 19) >> 1 = 100.
            int titleX = (320 - TextDraw.stringWidth(title) - 19) >> 1;
            TextDraw.drawString(g, title, titleX, 35);
            Game.drawSprite(SpriteCache.getSprite(25), g, 41, titleX + TextDraw.stringWidth(title), 35, 0);
            int tabIndex = 0;
            int timePassed = 0;
            // paintCooldown gets tabIndex 1 for tab 0 and tabIndex 2 with timePassed 1 for tab 1.
            // On tab 2 both are 0.
            switch (currentTab) {
                case 0:
                    tabIndex = 1;
                    break;
                case 1:
                    tabIndex = 2;
                    timePassed = 1;
                    break;
            }
            PageCacheScreen.paintCooldown(g, titleX + TextDraw.stringWidth(title), 35, timePassed, 0L, tabIndex);
            Game.buttonBlue.update();
            Game.buttonBlue.draw(g, 55, 35, 0);
            Game.buttonYellow.update();
            Game.buttonYellow.draw(g, 250, 35, 0);
            g.setColor(-597591);
            g.drawLine(18, 60, 299, 60);
            paintList(g, 20, 65, 280, 120);
        } else if (menuMode == 1) {
            paintList(g, 20, 65, 280, 120);
        }
        TextDraw.setColors(g, 16777215, 16777215, -1);
        String hintText = null;
        if (menuMode == 1) {
            // The hint follows the selected row. Mode 1 reads valueLabels, and mode 0 reads
            // choiceTexts by option number and stored byte, straight from optionData without the
            // range reset of readOptionValue.
            hintText = valueLabels[selectedOption][valueIndexes[selectedOption]];
        } else {
            hintText = choiceTexts[optionOrder[selectedOption]][GameConfig.optionData[currentTab][optionOrder[selectedOption]]];
        }
        MenuRenderer.drawClippedText(g, hintText, 160, 185, 255, 13, 1, (byte) 0, true, 1);
    }

    /**
     * Handles one key per call, and nothing while Game is not idle. Masks 2048 and 1024 change the
     * tab, in mode 0 only; up and down move the cursor; 65536 cycles the value; 131072 and back
     * leave.
     */
    public static void handleMenuInput() {
        if (!Game.isIdle()) {
            return;
        }
        if (Game.isKeyPressed(2048)) {
            if (menuMode == 0) {
                // The tab steps down, and tab 0 wraps to 2.
                currentTab = --currentTab < 0 ? (byte) 2 : currentTab;
                selectedOption = 0;
                // On tabs 0 and 2, the cursor moves forward to the first special option. With the
                // current optionOrder it ends at position 7 (option 7), and scrollOffset becomes
                // max(0, 7 - 5 + 1) = 3, which shows rows 3 to 7. The loop needs at least one
                // special option in optionOrder. On tab 1 the cursor stays at 0.
                if (currentTab == 2 || currentTab == 0) {
                    selectedOption = ++selectedOption >= itemCount ? 0 : selectedOption;
                    while (!isSpecialOption(optionOrder[selectedOption])) {
                        selectedOption = ++selectedOption >= itemCount ? 0 : selectedOption;
                    }
                }
                // The view follows the cursor, as the down key scrolls it.
                scrollOffset = Math.max(0, (selectedOption - (rowsPerPage * columnCount)) + 1);
            }
        } else if (Game.isKeyPressed(1024)) {
            if (menuMode == 0) {
                // Same as the previous key, except that the tab steps up and tab 2 wraps to 0.
                currentTab = ++currentTab >= 3 ? (byte) 0 : currentTab;
                selectedOption = 0;
                if (currentTab == 2 || currentTab == 0) {
                    selectedOption = ++selectedOption >= itemCount ? 0 : selectedOption;
                    while (!isSpecialOption(optionOrder[selectedOption])) {
                        selectedOption = ++selectedOption >= itemCount ? 0 : selectedOption;
                    }
                }
                scrollOffset = Math.max(0, (selectedOption - (rowsPerPage * columnCount)) + 1);
            }
        } else if (Game.isKeyPressed(16388)) {
            // Up wraps from 0 to the last row. On restricted tabs it keeps stepping back past
            // non-special rows, so from position 7 it passes 6 down to 0 and lands on 9 (option
            // 10).
            selectedOption = --selectedOption < 0 ? itemCount - 1 : selectedOption;
            if (menuMode == 0 && (currentTab == 2 || currentTab == 0)) {
                while (!isSpecialOption(optionOrder[selectedOption])) {
                    selectedOption = --selectedOption < 0 ? itemCount - 1 : selectedOption;
                }
            }
            // When the cursor leaves the window, wrapping to the last row puts that row at the
            // bottom, giving 9 - 5 + 1 = 5. A cursor above the window becomes the top row; for
            // example, offset 3 with cursor 2 gives offset 2.
            if (selectedOption < scrollOffset || selectedOption >= scrollOffset + (rowsPerPage * columnCount)) {
                if (selectedOption == itemCount - 1) {
                    scrollOffset = (selectedOption - (rowsPerPage * columnCount)) + 1;
                }
                if (selectedOption >= 0 && selectedOption <= scrollOffset) {
                    scrollOffset = selectedOption;
                    return;
                }
                return;
            }
            return;
        } else if (Game.isKeyPressed(33024)) {
            // Down wraps from the last row to 0. On restricted tabs it skips forward to the next
            // special row, so from 9 it wraps around to 7.
            selectedOption = ++selectedOption >= itemCount ? 0 : selectedOption;
            if (menuMode == 0 && (currentTab == 2 || currentTab == 0)) {
                while (!isSpecialOption(optionOrder[selectedOption])) {
                    selectedOption = ++selectedOption >= itemCount ? 0 : selectedOption;
                }
            }
            // A cursor below the window becomes the bottom row: cursor 5 with offset 0 gives
            // offset 1, and wrapping to 0 gives offset 0.
            if (selectedOption < scrollOffset || selectedOption >= scrollOffset + (rowsPerPage * columnCount)) {
                scrollOffset = Math.max(0, (selectedOption - (rowsPerPage * columnCount)) + 1);
                return;
            }
            return;
        } else if (Game.isKeyPressed(65536)) {
            if (menuMode == 0) {
                int optionOrderValue = optionOrder[selectedOption];
                if (GameConfig.optionData[currentTab][optionOrderValue] + 1 < menuChoices[optionOrderValue].length) {
                    GameConfig.optionData[currentTab][optionOrderValue] = (byte) (GameConfig.optionData[currentTab][optionOrderValue] + 1);
                    return;
                } else {
                    GameConfig.optionData[currentTab][optionOrderValue] = 0;
                    return;
                }
            } else if (valueIndexes[selectedOption] + 1 < menuChoices[selectedOption].length) {
                valueIndexes[selectedOption] = (byte) (valueIndexes[selectedOption] + 1);
                return;
            } else {
                valueIndexes[selectedOption] = 0;
                return;
            }
        } else if (Game.isKeyPressed(131072)) {
            if (menuMode == 0) {
                Game.openMenuIndexed(27, Game.text(295), Game.text(466), 0);
                return;
            }
            Game.board.sendOptionIndexes();
            selectedIndex = 0;
            Game.closeMenus();
            Game.drawState = 3;
            Game.refreshMenu = true;
            Game.nextScreen = 3;
            return;
        } else if (Game.isKeyPressed(262144)) {
            if (menuMode == 0) {
                SaveStore.transferRecord(false, 3);
            } else {
                Game.board.sendOptionIndexes();
            }
            selectedIndex = 0;
            Game.drawState = 3;
            Game.refreshMenu = true;
            Game.nextScreen = 3;
            Game.closeMenus();
            return;
        } else {
            return;
        }
    }

    /**
     * Any existing board connection is disconnected and cleared first. Without credentials the
     * flag is forced off. When on, it calls transferRecord(false, 5) and then starts connection 3;
     * when off, it calls startLogin.
     */
    public static void setMusicEnabled(boolean enable) {
        if (Game.board != null) {
            Game.board.disconnect();
            Game.board = null;
        }
        if (!LoginScreen.hasCredentials()) {
            enable = false;
        }
        Game.musicEnabled = enable;
        if (Game.musicEnabled) {
            SaveStore.transferRecord(false, 5);
            LoginScreen.startConnection(3);
            return;
        }
        LoginScreen.startLogin();
    }

    public static void open(Battle battle) {
        // Null and an item already present (compared by equals) are ignored.
        if (battle == null || recentItems.contains(battle)) {
            return;
        }
        // Oldest entries are removed from the front until there is room, and the new one goes at
        // the end, so the list keeps at most Game.recentLimits[3] items. That limit must be at
        // least 1, or the loop removes from an empty Vector and throws.
        while (recentItems.size() >= Game.recentLimits[3]) {
            recentItems.removeElementAt(0);
        }
        recentItems.addElement(battle);
    }

    private static void paintList(Graphics g, int startX, int startY, int width, int height) {
        int maxTextWidth = 0;
        int count = menuChoices.length;
        for (int i = 0; i < count; i++) {
            maxTextWidth = Math.max(maxTextWidth, TextDraw.stringWidth(menuLabels[i]) + MenuRenderer.maxTextWidthOf(menuChoices[i]));
        }
        int startIndex = 0;
        int endIndex = 0;
        if (menuMode == 0) {
            startIndex = 0;
            endIndex = optionOrder.length;
        } else if (menuMode == 1) {
            startIndex = 0;
            endIndex = valueIndexes.length;
        }
        // Fixed to 5 rows of 1 column on each paint; handleMenuInput reads these values to keep
        // the cursor visible.
        rowsPerPage = 5;
        columnCount = 1;
        for (int col = 0; col < columnCount; col++) {
            for (int row = 0; row < rowsPerPage; row++) {
                // The row at position row shows item scrollOffset + row, and positions past the
                // last item are skipped. Row height is height / rowsPerPage = 24, so rows sit at y
                // 65, 89, 113, 137 and 161, with the highlight box 6 pixels higher.
                int index = startIndex + (col * rowsPerPage) + row + scrollOffset;
                if (index <= endIndex - 1) {
                    TextDraw.setColors(g, 16179625, 16179625, -1);
                    int x = startX + (col * (width / columnCount));
                    int y = 65 + ((height / rowsPerPage) * row);
                    if (selectedOption == index) {
                        MenuRenderer.drawBoxOutline(g, x, y - 6, width, height / rowsPerPage);
                        TextDraw.setColors(g, -5041, 16179625, -1);
                    }
                    // Greys rows on tabs 0 and 2 by testing the row position with isSpecialOption.
                    // With the current optionOrder, positions 7, 8 and 9 hold options 7, 8 and 10,
                    // so exactly the rows the cursor can reach stay bright.
                    if (menuMode == 0 && (currentTab == 2 || currentTab == 0) && !isSpecialOption(index)) {
                        TextDraw.setColors(g, 11053224, 11053224, -1);
                    }
                    String label = "";
                    String value = "";
                    if (menuMode == 0) {
                        // Mode 0 looks up labels and choices by option number and reads the stored
                        // byte straight from optionData. Mode 1 uses the row index directly.
                        label = menuLabels[optionOrder[index]];
                        value = menuChoices[optionOrder[index]][GameConfig.optionData[currentTab][optionOrder[index]]];
                    } else if (menuMode == 1) {
                        label = menuLabels[index];
                        value = menuChoices[index][valueIndexes[index]];
                    }
                    // The label is drawn 6 pixels in from the left edge, and the value 6 pixels in
                    // from the right edge.
                    TextDraw.drawString(g, label, x + 6, 65 + (row * (height / rowsPerPage)), 4);
                    TextDraw.drawString(g, value, (x + (width / columnCount)) - 6, y, 8);
                }
            }
        }
    }
}
