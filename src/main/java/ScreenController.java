/*
 * Runs a multi-state J2ME (MIDP lcdui) screen for picking a character slot, creating a character
 * and choosing a server. update() reads key presses for the current state and moves between
 * states, and paint() draws the view for that state. Both share static fields: state, slotIndex
 * and menuCursor, plus the creation values toggleValue, levelCount, levelIndex, nameInput and
 * typeIndex. setState sets Game.redrawFlag to 3, and paintSlots and paintEntries then rebuild the
 * cached background once and set the flag back to 0. Choosing a server entry calls setEntry, which
 * opens a ConnectionTask to that entry's address.
 */
import javax.microedition.lcdui.Graphics;

public final class ScreenController
{
    /**
     * One flag per slot, indexed like slots. State 10 sets the flag to 1 when it sends a slot
     * action.
     */
    static byte[] slotUsed;
    static int curSlot;
    private static int menuPage;
    /**
     * Item text ids for the existing-slot menu in state 1. The array length (3) bounds menuCursor
     * there.
     */
    private static int[] menuItemsA;
    /**
     * Item text ids for the empty-slot menu in state 9. The array length (2) bounds menuCursor
     * there.
     */
    private static int[] menuItemsB;
    /**
     * Character preview built by createPreview and drawn in the state 5 view. setState drops it
     * whenever the new state is not 5.
     */
    private static Config2 previewUnit;
    /**
     * Text colour for each ServerEntry.status, parallel to textIds. A status must therefore lie in
     * 0..3.
     */
    private static int[] colorTable;
    /**
     * Status label text id for each ServerEntry.status, read together with colorTable in
     * paintEntries.
     */
    private static int[] textIds;

    /**
     * Name typed in the editor; null means no name. The editor sets it to null when the name is
     * rejected, when the user cancels, and after createCharacter.
     */
    static String nameInput;
    /**
     * Guard for one-shot requests. States 4, 6 and 7 send their request only while this is false
     * and then set it to true, so callers clear it before entering those states.
     */
    public static boolean busy;

    /**
     * The three character slots. An id of -1 marks an empty slot, which the slot list, menu choice
     * and info rows all check.
     */
    public static Config2[] slots;
    public static int[] slotIds;
    public static ServerEntry selectedEntry;

    /**
     * When true, paintSlots draws the three slot previews or the placeholder text. Choosing a
     * server entry sets it to false.
     */
    public static boolean showSlots;
    /**
     * Current screen state. update and paint switch on the same values.
     */
    private static int state;
    /**
     * Highlighted slot, from 0 to 2. Moving past either end wraps around.
     */
    private static int slotIndex;
    /**
     * Cursor for the state 1 and state 9 menus. moveCursor keeps it in range with wraparound.
     */
    private static int menuCursor;

    /**
     * Editor field in state 5: 1 is level, 2 is the variant toggle, 3 is the name. It is clamped
     * to 1..3.
     */
    private static int subState;
    /**
     * Stays false after setState(5) until the key 33024 is pressed in the editor. While false, the
     * variant highlight is not drawn.
     */
    private static boolean editing;
    /**
     * Chosen level, kept between 0 and 2. It goes to createPreview as the level and to
     * createCharacter.
     */
    private static int levelCount;
    /**
     * Variant choice, always 0 or 1. It sets the preview variant and the x of the highlight (46 +
     * toggleValue * 90).
     */
    private static byte toggleValue;
    /**
     * Moves in step with levelCount and selects both the level highlight position and the
     * description text.
     */
    private static byte levelIndex;

    /**
     * Index into Game.typeIds for the type picker. It wraps within Game.typeCount.
     */
    static byte typeIndex;

    public static int selectedIndex;
    /**
     * Slot chosen with confirm in state 0. States 6, 7 and 18 read it, and reset(true) restores
     * slotIndex from it.
     */
    public static int savedSlot;

    private static String lastMessage;
    
    public static boolean connectPending;

    /**
     * Row index into Game.serverList. Null entries in that list act as separators that cursor
     * moves step over.
     */
    static int listCursor;

    /**
     * Id of the entry most recently passed to setEntry.
     */
    public static int currentEntryId;
    public static ServerEntry pendingEntry = null;
    public static boolean useAltHost = false;

    static
    {
        int[] slotLayout = {15, 10, 1, 15, 15, 15};
        showSlots = false;
        slotUsed = new byte[]{1, 1, 1};
        subState = 1;
        slots = new Config2[]{new Config2(), new Config2(), new Config2()};
        slotIds = new int[]{-1, -1, -1};
        selectedIndex = 0;
        int[] menuIcons = {37, 27, 38};
        int[] newMenuIcons = {26, 38};
        String[] slotLabels = {Game.getTableString(0, 29), Game.getTableString(0, 29), Game.getTableString(0, 29)};
        int[] labelWidths = {43, 43, 43};
        state = 0;
        menuItemsA = new int[]{147, 148, 149};
        menuItemsB = new int[]{144, 149};
        lastMessage = "";
        colorTable = new int[]{10813440, 16750080, 48401, 16711926};
        textIds = new int[]{278, 279, 280, 281};
        listCursor = 0;
    }

    public ScreenController()
    {
        int[][] unitPanels = {new int[]{23, 47, 192, 19, 9919524, 9919524}, new int[]{23, 97, 192, 19, 9919524, 9919524}};
        int[][] menuPanels = {new int[]{30, 62, 57, 106, 16577506, 11637914}, new int[]{91, 62, 57, 106, 16577506, 11637914}, new int[]{152, 62, 57, 106, 16577506, 11637914}, new int[]{38, 181, 161, 18, 16577506, 14145495}, new int[]{38, 204, 161, 18, 16577506, 14145495}, new int[]{38, 227, 161, 18, 16577506, 14145495}, new int[]{38, 251, 161, 18, 16577506, 14145495}};
        int[][] statPanels = {new int[]{75, 150, 90, 25, 16642254, 16642254}, new int[]{75, 175, 90, 25, 16642254, 16642254}, new int[]{75, 200, 90, 25, 16642254, 16642254}};
    }

    public static void reset(final boolean restartMap)
    {
        Game.active = false;
        ItemListScreen.hasFlaggedItem = false;
        MapState.reset();
        MapState.clear();

        Game.eventQueue.removeAllElements();

        RankingScreen.entries.removeAllElements();

        Cleanup.clearAll();
        
        if (restartMap)
        {
            slotIndex = ScreenController.savedSlot;
            Navigator.goTo(0);
        }
    }


    public static void setState(final int newState)
    {
        state = newState;
        if (state == 5)
        {
            editing = false;
        }
        else
        {
            ScreenController.previewUnit = null;
        }
        Game.redrawFlag = 3;
    }

    public static void selectUnit(final Config2 unit, final int n)
    {
        RegisterScreen.flags[1] = unit.id;
        Session.setLoading(true, 5);
        Game.setMode(7);
        Game.connection.requestEnter(unit.id, -1);
        Encounter.units.addElement(unit);
        Game.currentUnit = unit;
        if (Game.unitQueue != null)
        {
            Game.unitQueue.removeAllElements();
        }
        Game.connection.requestUnitData();
        Game.connection.requestMapData();
    }

    public static void update()
    {
        switch (state)
        {
            case 0:
            {
                // Example of the wraparound: pressing 4112 with slotIndex 0 moves to 2, and
                // pressing 8256 with slotIndex 2 moves to 0.
                if (Game.isKeyPressed(4112))
                {
                    if (slotIndex > 0)
                    {
                        --slotIndex;
                    }
                    else
                    {
                        slotIndex = 2;
                    }
                    return;
                }
                if (Game.isKeyPressed(8256))
                {
                    if (slotIndex < 2)
                    {
                        ++slotIndex;
                    }
                    else
                    {
                        slotIndex = 0;
                    }
                    return;
                }
                if (Game.isKeyPressed(196608))
                {
                    // An empty slot (id -1) opens the new-character menu. A filled slot is stored
                    // as savedSlot and opens the slot menu in state 1.
                    if (slots[slotIndex].id == -1)
                    {
                        menuCursor = 0;
                        setState(9);
                        return;
                    }
                    savedSlot = slotIndex;
                    setState(1);
                    menuCursor = 0;
                    Session.setLoading(false, 2);
                    if (ScreenController.slotUsed[slotIndex] == 0)
                    {
                        return;
                    }
                }
                else if (Game.isKeyPressed(262144))
                {
                    exit();
                    return;
                }
                return;
            }

            case 9:
            {
                moveCursor(ScreenController.menuItemsB.length);
                // Option 0 starts creation. It resets level and index to 0 and the field to 1,
                // then builds a preview from those values and the toggleValue left from earlier.
                // Option 1 goes back to the slot list.
                if (Game.isKeyPressed(196608))
                {
                    if (menuCursor == 0)
                    {
                        ScreenController.levelIndex = 0;
                        subState = 1;
                        levelCount = 0;
                        setState(5);
                        menuCursor = 0;
                        createPreview();
                        return;
                    }
                    if (menuCursor == 1)
                    {
                        setState(0);
                        menuCursor = 0;
                        return;
                    }

                }
                else if (Game.isKeyPressed(262144))
                {
                    setState(0);
                    menuCursor = 0;
                    return;
                }
                return;
            }

            case 1:
            {
                moveCursor(ScreenController.menuItemsA.length);
                // Option 0 calls beginRequest, clears busy and goes to state 7, whose next update
                // calls selectUnit once. Option 1 opens confirm state 10 with confirmIndex preset
                // to 1. Option 2 returns to the slot list.
                if (Game.isKeyPressed(196608))
                {
                    switch (menuCursor)
                    {
                        case 0:
                            Game.beginRequest();
                            ScreenController.busy = false;
                            setState(7);
                            break;

                        case 1:
                            setState(10);
                            Game.confirmIndex = 1;
                            menuCursor = 0;
                            break;
                        case 2:
                            setState(0);
                            break;
                    }
                }
                else if (Game.isKeyPressed(262144))
                {
                    menuCursor = 0;
                    setState(0);
                    return;
                }
                return;
            }

            case 10:
            {
                Game.moveConfirmCursor(Game.confirmOptions.length);
                // Confirm option 0 sends a slot action for the highlighted slot, marks it used,
                // shows loading and starts a request. Option 1 only returns. Every exit path
                // resets confirmIndex to 0.
                if (Game.isKeyPressed(196608))
                {
                    switch (Game.confirmIndex)
                    {
                        case 0:
                            Game.connection.sendSlotAction(slots[slotIndex].id);
                            ScreenController.busy = false;
                            ScreenController.slotUsed[slotIndex] = 1;
                            Session.setLoading(true, 2);
                            setState(0);
                            Game.confirmIndex = 0;
                            Game.beginRequest();
                            return;

                        case 1:
                            setState(0);
                            Game.confirmIndex = 0;
                            return;
                    }
                }
                else if (Game.isKeyPressed(262144))
                {
                    setState(0);
                    menuCursor = 0;
                    Game.confirmIndex = 0;
                    return;
                }
                return;
            }

            case 4:
            {
                // Asks for list 0 once, guarded by busy, while the back key 262144 can still exit
                // the screen.
                if (!ScreenController.busy)
                {
                    Game.setMode(7);
                    Game.connection.requestList(0);
                    ScreenController.busy = true;
                }
                if (Game.isKeyPressed(262144))
                {
                    exit();
                    return;
                }
                return;
            }

            case 6:
            {
                // Sends the slot action for savedSlot once, guarded by busy.
                if (!ScreenController.busy)
                {
                    Game.connection.sendSlotAction(slots[savedSlot].id);
                    ScreenController.busy = true;
                }
                return;
            }

            case 7:
            {
                // Calls selectUnit for savedSlot once and then returns the screen to state 0.
                if (!ScreenController.busy)
                {
                    selectUnit(slots[savedSlot], -1);
                    ScreenController.busy = true;
                    setState(0);
                }
                return;
            }

            case 8:
                return;

            case 5:
            {
                // 16388 steps the field back and 33024 steps it forward, clamped to 1..3. For
                // example, on field 3, pressing 16388 moves to field 2. Only the forward key sets
                // editing.
                if (Game.isKeyPressed(16388))
                {
                    if (subState > 1)
                    {
                        --subState;
                    }
                    Game.redrawFlag = 3;
                }
                else if (Game.isKeyPressed(33024))
                {
                    editing = true;
                    if (subState < 3)
                    {
                        ++subState;
                    }
                    Game.redrawFlag = 3;
                }
                switch (subState)
                {
                    case 2:
                    {
                        if (Game.isKeyPressed(4112))
                        {
                            // Both keys flip the value between 0 and 1, and the preview is rebuilt
                            // to show the new variant.
                            toggleValue = ((toggleValue == 0) ? ((byte)1) : 0);
                            createPreview();
                        }
                        else if (Game.isKeyPressed(8256))
                        {
                            toggleValue = ((toggleValue == 0) ? ((byte)1) : 0);
                            createPreview();
                        }
                        break;
                    }

                    case 1:
                    {
                        // The level stays within 0..2 and levelIndex follows it. Every press
                        // rebuilds the preview and sets DialogDrawer.scrollOffset to -35, even at
                        // a limit where the level does not change.
                        if (Game.isKeyPressed(4112))
                        {
                            if (levelCount > 0)
                            {
                                --levelCount;
                                --ScreenController.levelIndex;
                            }
                            createPreview();
                            DialogDrawer.scrollOffset = -35;
                            Game.redrawFlag = 3;
                        }
                        else if (Game.isKeyPressed(8256))
                        {
                            if (levelCount < 2)
                            {
                                ++levelCount;
                                ++ScreenController.levelIndex;
                            }
                            createPreview();
                            DialogDrawer.scrollOffset = -35;
                            Game.redrawFlag = 3;
                        }
                        break;
                    }

                    case 3:
                    {
                        // 65536 opens Dialog2 with 10 and returns, so the name checks below are
                        // skipped on that call.
                        if (Game.isKeyPressed(65536))
                        {
                            Dialog2.open((byte)10);
                            return;
                        }
                        // names longer than 6 characters or containing '^' or ' ' are rejected
                        if (ScreenController.nameInput != null)
                        {
                            // Example: a 7-character name is cleared with message 300, and "ab cd"
                            // is cleared with message 301. Either way nameInput is then null, so
                            // the submit check below shows message 302.
                            if (ScreenController.nameInput.length() > 6)
                            {
                                ScreenController.nameInput = null;
                                Game.showMessage(ScreenController.lastMessage = Game.getString(300));
                            }
                            else if (ScreenController.nameInput.indexOf('^') != -1 || ScreenController.nameInput.indexOf(' ') != -1)
                            {
                                ScreenController.nameInput = null;
                                Game.showMessage(ScreenController.lastMessage = Game.getString(301));
                            }
                        }
                        break;
                    }
                }
                // Submit works from any field. A non-null name starts a request with busy cleared
                // and calls connection.checkName.
                if (Game.isKeyPressed(131072))
                {
                    if (ScreenController.nameInput != null)
                    {
                        Game.beginRequest();
                        ScreenController.busy = false;
                        Game.connection.checkName();
                    }
                    else
                    {
                        Game.showMessage(ScreenController.lastMessage = Game.getString(302));
                    }
                }
                // Back drops the typed name and returns to the slot list.
                if (Game.isKeyPressed(262144))
                {
                    ScreenController.nameInput = null;
                    setState(0);
                    return;
                }
                return;
            }

            case 11:
                // Once the message is dismissed the state becomes 0, but this call still runs the
                // list handling below.
                if (Game.isMessageDismissed())
                {
                    setState(0);
                }
                // falls through into the server list handling
            case 13:
                if (Game.isKeyPressed(262144))
                {
                    exit();
                    return;
                }
                // The list reacts only while no connection exists. With a connection open, only
                // the back key above is handled.
                if (Game.connection == null)
                {
                    if (Game.isKeyPressed(16384))
                    {
                        // Example: for the list [A, null, B] with the cursor on B (index 2),
                        // moving up lands on index 1, which is null, so the cursor goes on to 0.
                        if (listCursor > 0)
                        {
                            --listCursor;
                            if (Game.serverList.elementAt(listCursor) == null)
                            {
                                --listCursor;
                            }
                        }
                    }
                    if (Game.isKeyPressed(32768))
                    {
                        if (listCursor < Game.serverList.size() - 1)
                        {
                            ++listCursor;
                            if (Game.serverList.elementAt(listCursor) == null)
                            {
                                ++listCursor;
                            }
                        }
                    }
                    final ServerEntry setEntry;
                    // Confirm acts only on a non-null entry. An unavailable entry shows message
                    // 309 and keeps the list. Any other entry shows loading and connects through
                    // setEntry.
                    if (Game.isKeyPressed(196608) && (setEntry = (ServerEntry)Game.serverList.elementAt(listCursor)) != null)
                    {
                        if (setEntry.isUnavailable())
                        {
                            Game.showMessage(Game.getString(309));
                            return;
                        }
                        Session.setLoading(true, 5);
                        setEntry(setEntry);
                        showSlots = false;
                    }
                    return;
                }
                return;

            case 15:
                handleConfirm();
                return;

            case 16:
                handleConfirm();
                return;

            case 18:
            {
                // typeIndex is copied from the saved slot's type on every call while this state is
                // shown.
                typeIndex = slots[savedSlot].type;
                if (Game.isKeyPressed(262144))
                {
                    setState(0);
                    return;
                }
                return;
            }

            case 19:
            {
                // Type picker with wraparound. For example, with typeCount 4, stepping back from 0
                // gives 3 and stepping forward from 3 gives 0.
                final byte count = Game.typeCount;
                if (Game.isKeyPressed(16388))
                {
                    typeIndex = (byte)((typeIndex - 1 < 0) ? (count - 1) : (typeIndex - 1));
                }
                else if (Game.isKeyPressed(33024))
                {
                    typeIndex = (byte)((typeIndex + 1 > count - 1) ? 0 : (typeIndex + 1));
                }
                if (Game.isKeyPressed(262144))
                {
                    setState(0);
                    ScreenController.nameInput = null;
                }
                else if (Game.isKeyPressed(196608))
                {
                    // Sends the collected choices (variant, level, type id from typeIndex,
                    // slotIndex, name), then clears the name and switches Game to mode 5.
                    Game.connection.createCharacter(toggleValue, levelCount, Game.typeIds[typeIndex], slotIndex, ScreenController.nameInput);
                    ScreenController.nameInput = null;
                    Game.setMode(5);
                }
                return;
            }
        }
    }

    private static void handleConfirm()
    {
        if (Game.isKeyPressed(393216))
        {
            setState(13);
            Game.clearKeys();
        }
    }

    private static void moveCursor(final int count)
    {
        final int last = count - 1;
        if (Game.isKeyPressed(16388))
        {
            menuCursor = ((menuCursor - 1 < 0) ? last : (menuCursor - 1));
        }
        else if (Game.isKeyPressed(33024))
        {
            menuCursor = ((menuCursor + 1 > last) ? 0 : (menuCursor + 1));
        }
    }

    static void paint(final Graphics graphics)
    {
        switch (state)
        {
            case 1:
            {
                paintSlots(graphics);
                paintList(graphics, menuItemsA);
                break;
            }

            case 9:
            {
                paintSlots(graphics);
                paintList(graphics, menuItemsB);
                break;
            }

            case 10:
            {
                paintSlots(graphics);
                final String[] array = new String[]{Game.getTableString(0, 2), Game.getTableString(0, 39)};
                // The title joins two table strings. The options come from Game.confirmOptions
                // with confirmIndex highlighted, the same index that state 10 moves in update.
                DialogDrawer.drawNumberedMenu(graphics, new StringBuffer().append(Game.getTableString(0, 153)).append(Game.getTableString(0, 27)).toString(), Game.confirmOptions, Game.confirmIndex, 100, true, Game.getTableString(0, 162), true);
                break;
            }

            case 11:
            {
                paintSlots(graphics);
                Game.drawMessageBox(graphics, Game.getTableString(0, 162), Game.getTableString(0, 255));
                break;
            }

            case 15:
            {
                Game.showMessage(Game.getString(303));
                break;
            }

            case 18:
            {
                paintSlots(graphics);
                break;
            }

            case 5:
            {
                // Frames and aligned labels go to Game.bufferGraphics. The text colours, scrolling
                // description, name label and preview go to graphics.
                final Graphics g = Game.bufferGraphics;
                // Passes 2 instead of -1 while the name field is active or a name is already set.
                if (subState == 3 || ScreenController.nameInput != null)
                {
                    DialogDrawer.drawMessageScreen(g, true, 2, 3, Game.getTableString(0, 144));
                }
                else
                {
                    DialogDrawer.drawMessageScreen(g, true, -1, 3, Game.getTableString(0, 144));
                }
                // (240 - width) >> 1 subtracts before shifting, which centres the frame on the
                // 240-pixel width. For example, a width of 200 gives x 20.
                Game.sprites.drawFrame(g, 6, 240 - Game.sprites.getFrameWidth(6) >> 1, 45, 0);
                Game.sprites.drawFrame(g, 6, 240 - Game.sprites.getFrameWidth(6) >> 1, 105, 0);
                Game.sprites.drawFrame(g, 4, 0, 0, 0);
                TextRenderer.setColors(graphics, -597591, -13032703, 4);
                TextRenderer.drawAligned(g, Game.getString(308), 120, 110, 1);
                TextRenderer.drawAligned(g, Game.getTableString(0, 139), 120, 50, 1);
                Game.sprites.setTransform(0);
                int sprite = 145;
                // While the variant field is active, the frame alternates between 145 and 146 with
                // frameCount, making it blink.
                if (subState == 2)
                {
                    sprite = Game.frameCount % 2 + 145;
                }
                // Slots 0 and 1 receive the frame offsets and slots 2 and 3 its size. Slots 4 and
                // 5 hold the centre, half the size plus the offset. For example, width 40 with
                // offset 2 gives a centre of 22, and each label is drawn at its option x plus this
                // centre.
                final int[] colorBuffer = new int[6];
                Game.sprites.getFrameBounds(colorBuffer, sprite, 0, 0, 0);
                colorBuffer[2] = Game.sprites.getFrameWidth(sprite);
                colorBuffer[3] = Game.sprites.getFrameHeight(sprite);
                colorBuffer[4] = (colorBuffer[2] >> 1) + colorBuffer[0];
                colorBuffer[5] = (colorBuffer[3] >> 1) + colorBuffer[1];
                if (editing)
                {
                    // The highlight x is 46 + toggleValue * 90, giving 46 or 136, the same x
                    // values used for the two variant labels below.
                    Game.sprites.drawFrame(g, sprite, 46 + toggleValue * 90, 137, 0);
                }
                int sprite2 = 143;
                if (subState == 1)
                {
                    sprite2 = Game.frameCount % 2 + 143;
                }
                for (int n = 0; n < 2; ++n)
                {
                    graphics.setColor(2099456);
                    TextRenderer.setStyle((byte)1);
                    TextRenderer.setColors(graphics, -5041, -6924519, 4);
                    TextRenderer.drawAligned(g, TextRenderer.variantLabels[n], 46 + n * 90 + colorBuffer[4], 137 + colorBuffer[5], 3);
                }
                Game.sprites.getFrameBounds(colorBuffer, sprite2, 0, 0, 0);
                colorBuffer[2] = Game.sprites.getFrameWidth(sprite2);
                colorBuffer[3] = Game.sprites.getFrameHeight(sprite2);
                colorBuffer[4] = (colorBuffer[2] >> 1) + colorBuffer[0];
                colorBuffer[5] = (colorBuffer[3] >> 1) + colorBuffer[1];
                // The level highlight x is 16 + levelIndex * 60, giving 16, 76 or 136, which
                // matches the three level labels.
                Game.sprites.drawFrame(g, sprite2, 16 + ScreenController.levelIndex * 60, 77, 0);
                for (int n = 0; n < 3; ++n)
                {
                    graphics.setColor(2099456);
                    TextRenderer.setStyle((byte)1);
                    TextRenderer.setColors(graphics, -5041, -6924519, 4);
                    TextRenderer.drawAligned(g, TextRenderer.levelLabels[n], 16 + n * 60 + colorBuffer[4], 77 + colorBuffer[5], 3);
                }
                // The description follows levelIndex: 0 gives table entry 257, 1 gives 258 and 2
                // gives 259. Any other value keeps the default of 257.
                String description = Game.getTableString(0, 257);
                if (ScreenController.levelIndex == 0)
                {
                    description = Game.getTableString(0, 257);
                }
                else if (ScreenController.levelIndex == 1)
                {
                    description = Game.getTableString(0, 258);
                }
                else if (ScreenController.levelIndex == 2)
                {
                    description = Game.getTableString(0, 259);
                }
                TextRenderer.setColors(graphics, 16179625, 16777215, -1);
                DialogDrawer.drawScrollingText(graphics, description, TextMeasure.wrapLines(description, 120), 90, 190, 130, 80, 0, 6, 0, false);
                // The name is shown between "^x" and "^t" markers. The name checks in update
                // reject any input that contains '^'.
                String nameText = "";
                if (ScreenController.nameInput != null)
                {
                    nameText = new StringBuffer().append("^x").append(ScreenController.nameInput).append("^t").toString();
                }
                // The name field is drawn highlighted while the editor is on field 3.
                DialogDrawer.drawRoundLabel(graphics, 24, 162, 192, 25, 48, Game.getTableString(0, 249), nameText, subState == 3);
                if (ScreenController.previewUnit != null)
                {
                    ScreenController.previewUnit.prepare(true);
                    ScreenController.previewUnit.draw(graphics, 50, 250, true);
                }
                break;
            }

            case 13:
            {
                paintEntries(graphics);
                break;
            }

            case 16:
                Game.showMessage(Game.getString(304));
                break;

            case 19:
            {
                paintTypes(graphics);
                break;
            }

            default:
                paintSlots(graphics);
                break;
        }
    }

    private static void paintList(final Graphics graphics, final int[] itemIds)
    {
        DialogDrawer.drawIdMenu(graphics, 0, itemIds, 170, menuCursor, false, true, false);
    }

    private static void paintSlots(final Graphics graphics)
    {
        if (Game.redrawFlag == 3)
        {
            DialogDrawer.drawMessageScreen(Game.backgroundGraphics, true, 2, 3, Game.getTableString(0, 143));
            Game.sprites.drawFrame(Game.backgroundGraphics, 11, 0, 0, 0);
            DialogDrawer.drawInputField(Game.backgroundGraphics, 50, 158, 138, 21, "");
            Game.sprites.drawFrame(Game.backgroundGraphics, 4, 0, 0, 0);
            Game.redrawFlag = 0;
        }
        graphics.drawImage(Game.backgroundImage, 0, 0, 0);

        if (showSlots)
        {
            // Columns are 66 pixels apart starting at x 26. Filled slots draw their unit 30 pixels
            // into the column, and empty ones draw text 144 wrapped to width 44. The highlighted
            // slot also gets a blinking frame (141 or 142) at the column x.
            for (int i = 0; i < 3; ++i)
            {
                if (slots[i].id != -1)
                {
                    slots[i].prepare(true);
                    slots[i].draw(graphics, 26 + i * 66 + 30, 126, true);
                }
                else
                {
                    TextRenderer.setColors(graphics, -597591, -13032703, 4);
                    final int[] lines = TextMeasure.wrapLines(Game.getTableString(0, 144), 44);
                    TextMeasure.drawWrapped(graphics, Game.getTableString(0, 144), lines, 26 + i * 66 + 4, 91, 0, -1, 0, false);
                }

                if (ScreenController.slotIndex == i)
                {
                    graphics.setClip(0, 0, 240, 320);
                    Game.sprites.drawFrameOnScreen(141 + Game.frameCount % 2, 26 + i * 66, 51, 0);
                }
            }
        }
        // Clip is reset to the full 240x320 screen before drawing the highlighted slot's details.
        graphics.setClip(0, 0, 240, 320);
        TextRenderer.setColors(graphics, 16777215, 0, -1);
        if (slots[ScreenController.slotIndex].name != null)
        {
            DialogDrawer.drawEmbossedText(graphics, slots[ScreenController.slotIndex].name, 120, 169 - (graphics.getFont().getHeight() >> 1), -597591, -13032703);
        }
        // These labels are used only to measure the widest label, so every info row lines up at
        // that width.
        final String[] labels = {Game.getString(306), Game.getTableString(0, 145), Game.getTableString(0, 146), Game.getString(307)};
        final String[] values = {slots[ScreenController.slotIndex].title, String.valueOf(slots[ScreenController.slotIndex].level), Game.getTableString(0, 140 + slots[ScreenController.slotIndex].rank), Strings.typeNames[slots[ScreenController.slotIndex].typeId]};
        final int maxTextWidthOf = DialogDrawer.maxTextWidthOf(labels);
        // The four rows show level, rank (table entry 140 + rank, for example rank 2 gives 142),
        // type name and title. An empty slot keeps each label with a blank value.
        for (int j = 0; j < 4; ++j)
        {
            String label = "";
            String value = "";
            switch (j)
            {
                case 0:
                    label = Game.getTableString(0, 145);
                    if (slots[ScreenController.slotIndex].id != -1)
                    {
                        value = new StringBuffer().append("").append(slots[ScreenController.slotIndex].level).toString();
                    }
                    break;

                case 1:
                    label = Game.getTableString(0, 146);
                    if (slots[ScreenController.slotIndex].id != -1)
                    {
                        value = Game.getTableString(0, 140 + slots[ScreenController.slotIndex].rank);
                    }
                    break;

                case 2:
                    label = Game.getString(307);
                    if (slots[ScreenController.slotIndex].id != -1)
                    {
                        value = Strings.typeNames[slots[ScreenController.slotIndex].typeId];
                    }
                    break;

                case 3:
                    label = Game.getString(306);
                    if (slots[ScreenController.slotIndex].id != -1)
                    {
                        value = slots[ScreenController.slotIndex].title;
                    }
                    break;
            }
            // Row placement comes from MenuLayout.slotY and slotWidths for row j.
            DialogDrawer.drawRoundLabelOpt(graphics, MenuLayout.slotY[j], MenuLayout.slotWidths[j], 140, 20, maxTextWidthOf, label, value, false, true);
        }
    }

    public static void exit()
    {
        Game.closeMenu();
        menuCursor = 0;
        slotIndex = 0;
        if (Game.connection != null)
        {
            Game.connection.sendCommand(0, false);
        }
        Game.changeScreen(5);
        Game.restoreScreen();
        if (Game.connection != null)
        {
            Game.connection.close();
            Game.connection = null;
        }
    }

    public static void createPreview()
    {
        ScreenController.previewUnit = null;
        final int count = levelCount;
        final byte variant = toggleValue;
        final int flags = 0;
        final int level = count;
        final int kind = 1;
        final Config2 unit;
        (unit = new Config2()).init("NB", kind, (byte)level, (byte)flags);
        unit.variant = variant;
        unit.setPart(0, 6);
        unit.setPart(8, 1312);
        ScreenController.previewUnit = unit;
    }

    private static void paintEntries(final Graphics graphics)
    {
        if (Game.redrawFlag == 3)
        {
            DialogDrawer.drawMessageScreen(Game.backgroundGraphics, true, 2, 3, Game.getTableString(0, 150));
            DialogDrawer.drawInputField(Game.backgroundGraphics, (240 - Game.sprites.getFrameWidth(6) >> 1) + 2, 45, 138, 21, "");
            Game.sprites.drawFrame(Game.backgroundGraphics, 4, 0, 0, 0);
            DialogDrawer.drawNamedPanel(Game.backgroundGraphics, 30, 80, 180, 176, false, null, true);
            Game.redrawFlag = 0;
        }
        graphics.drawImage(Game.backgroundImage, 0, 0, 0);
        TextRenderer.setColors(graphics, -597591, -13032703, 4);
        TextRenderer.drawAligned(graphics, Game.getText(236), 120, 50, 1);
        // first visible row so that the cursor stays within the 7 visible rows
        int firstRow = 0;
        // Example: with 10 entries and listCursor 9, firstRow is 3, so rows show entries 3 to 9
        // and the cursor sits on the last row.
        if (Game.serverList.size() > 7)
        {
            if (ScreenController.listCursor <= 6)
            {
                firstRow = 0;
            }
            else
            {
                firstRow = ScreenController.listCursor - 7 + 1;
            }
        }
        for (int row = 0; row < 7 && row + firstRow < Game.serverList.size(); ++row)
        {
            if (Game.serverList.elementAt(row + firstRow) != null)
            {
                // The cursor row gets a styled box and a different text colour from the other
                // rows.
                if (row + firstRow == ScreenController.listCursor)
                {
                    DialogDrawer.drawBoxStyled(graphics, 32, 84 + row * 25, 176, 25, true);
                    TextRenderer.setColors(graphics, 15880461, -13032703, 4);
                }
                else
                {
                    TextRenderer.setColors(graphics, -597591, -13032703, 4);
                }
                // status indexes both textIds and colorTable for this entry's right-hand label.
                final byte status = ((ServerEntry)Game.serverList.elementAt(row + firstRow)).status;
                final String entryName = ((ServerEntry)Game.serverList.elementAt(row + firstRow)).name;
                final String label = Game.getText(ScreenController.textIds[status]);
                final int labelWidth = TextRenderer.textWidth(label);
                final String prefix = Game.getString(1064);
                boolean hasPrefix = false;
                // If the name starts with string 1064 and is longer than it, the prefix is drawn
                // on this row and the rest one row (25 pixels) lower. For example, prefix "AB"
                // with name "ABcd" draws "AB" here and "cd" below.
                if (prefix.length() < entryName.length())
                {
                    hasPrefix = prefix.equals(entryName.substring(0, prefix.length()));
                }
                if (hasPrefix)
                {
                    TextRenderer.drawText(graphics, entryName.substring(0, prefix.length()), 35, 86 + row * 25);
                    TextRenderer.drawText(graphics, entryName.substring(prefix.length(), entryName.length()), 35, 86 + 25 * (row + 1));
                }
                else
                {
                    TextRenderer.drawText(graphics, entryName, 35, 86 + row * 25);
                }
                TextRenderer.setColors(graphics, ScreenController.colorTable[status], -13032703, 4);
                // The status label is right-aligned so it ends 2 pixels before x 210.
                TextRenderer.drawText(graphics, label, 210 - labelWidth - 2, 86 + row * 25);
            }
        }
        // The scroll arrows are updated once and drawn at y 80 and y 256 with arguments 2 and 0.
        // Their x is centred using the height of frame 68.
        final int arrowHeight = Game.sprites.getFrameHeight(68);
        Game.scrollArrows.update();
        Game.scrollArrows.draw(graphics, 240 - arrowHeight >> 1, 80, 2);
        Game.scrollArrows.draw(graphics, 240 - arrowHeight >> 1, 256, 0);
    }

    private static void paintTypes(final Graphics graphics)
    {
        DialogDrawer.drawMessageScreen(Game.backgroundGraphics, true, 2, 3, Game.getTableString(0, 150));
        Game.sprites.drawFrame(Game.backgroundGraphics, 6, 240 - Game.sprites.getFrameWidth(6) >> 1, 45, 0);
        Game.sprites.drawFrame(Game.backgroundGraphics, 4, 0, 0, 0);
        DialogDrawer.drawNamedPanel(Game.backgroundGraphics, 40, 180, 160, 80, false, null, true);
        Game.redrawFlag = 0;
        graphics.drawImage(Game.backgroundImage, 0, 0, 0);
        TextRenderer.setColors(graphics, -597591, -13032703, 4);
        TextRenderer.drawAligned(graphics, Game.getString(310), 120, 50, 1);
        final String[] names = new String[Game.typeCount];
        for (int i = 0; i < Game.typeCount; ++i)
        {
            names[i] = Strings.typeNames[Game.typeIds[i]];
        }
        DialogDrawer.drawOptionList(graphics, names, -40, 170, typeIndex, true, false);
        TextRenderer.setColors(graphics, -597591, -13032703, 4);
        final String description = Game.getTableString(0, 324 + Game.typeIds[typeIndex]);
        DialogDrawer.drawScrollingText(graphics, description, TextMeasure.wrapLines(description, 150), 45, 185, 150, 70, 0, 5, 0, false);
    }

    public static ServerEntry findEntryById(final int id)
    {
        if (Game.serverList == null)
        {
            return null;
        }
        for (int i = 0; i < Game.serverList.size(); ++i)
        {
            final ServerEntry serverEntry;
            if ((serverEntry = (ServerEntry)Game.serverList.elementAt(i)) != null && serverEntry.id == id)
            {
                return serverEntry;
            }
        }
        for (int i = 0; i < Game.extraServerList.size(); ++i)
        {
            final ServerEntry serverEntry;
            if ((serverEntry = (ServerEntry)Game.extraServerList.elementAt(i)) != null && serverEntry.id == id)
            {
                return serverEntry;
            }
        }
        return null;
    }

    public static void setEntry(final ServerEntry serverEntry)
    {
        if (serverEntry == null)
        {
            return;
        }
        ScreenController.selectedEntry = serverEntry;
        Game.serverUrl = new StringBuffer().append("socket://").append(ScreenController.selectedEntry.host).append(":").append(Integer.toString(ScreenController.selectedEntry.port)).append("").toString();
        currentEntryId = serverEntry.id;
        if (Game.useAltAddress)
        {
            if (useAltHost)
            {
                Game.serverUrl = new StringBuffer().append("socket://").append(ScreenController.selectedEntry.altHost).append(":").append(Integer.toString(ScreenController.selectedEntry.altPort)).append("").toString();
            }
            else
            {
                Game.serverUrl = new StringBuffer().append("socket://").append(ScreenController.selectedEntry.altHost).append(":").append(Integer.toString(ScreenController.selectedEntry.altPort)).append("").toString();
            }
        }
        Game.connection = new ConnectionTask();
        Game.connection.open(Game.serverUrl, true);
        connectPending = true;
        Game.setMode(7);
    }
}
