/*
 * Runs a menu screen as a state machine: a static state number picks what paint draws and how
 * update treats key presses, and setState switches it while always requesting a full redraw.
 * States 0 and 1 list the quests in Character.list and the steps of the chosen one. State 2 is a
 * three-option confirm panel opened from states 1, 6 and 10, which records its caller in origin
 * and then jumps locally, sends a request through Game.board, or goes back. States 6 and 9 to 12
 * cover a waypoint and NPC list, a saves list with its detail, an action submenu and a status
 * detail. All fields are static and are handed from state to state (cursor, listIndex, entryIndex,
 * itemIndex, current), so the order of the field writes and the setState calls matters.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class GameMenu {
    /**
     * Action ids for the state 11 submenu, indexed by cursor, which moveCursor(actionIds.length)
     * keeps within 0..4. Paint state 11 builds its labels from the same ids in the same order
     * through getLocalizedString(0, id), so a label and its action stay paired only while both
     * lists match.
     */
    private static int[] actionIds = new int[]{169, 170, 172, 171, 39};
    /**
     * Row cursor shared by states 1, 8 and 11 through moveCursor. On leaving state 1 or state 10
     * for the confirm panel it is copied into itemIndex and then reset to 0, and most other
     * transitions also reset it to 0.
     */
    static int cursor = 0;
    /**
     * Selected row in state 0 and selected save in state 9. Update state 0 clamps it, and
     * drawEntries overwrites it from Game.getSelectedIndex() whenever it composes the saves page.
     */
    static int listIndex = 0;
    /**
     * Flat index into the state 6 list. Values below Character.waypoints.size() pick a waypoint;
     * the rest pick entries of BaseScreen.creatures.
     */
    static int entryIndex = 0;
    /**
     * Index into current.steps chosen in state 1. The confirm panel reads it when origin is 1.
     */
    private static int itemIndex = 0;
    /**
     * State that opened the confirm panel: 1, 6 or 10. It decides what confirm options 0 and 1 do
     * and which state option 2 and the back key return to. With any other value those return paths
     * leave the state at 2.
     */
    static int origin = 0;
    /**
     * Current screen state, written only by setState. Paint and update handle 0, 1, 2 and 4 to 12.
     */
    private static int state = 0;
    /**
     * Quest the menu acts on. Update state 0 sets it when a quest is confirmed, and drawListScreen
     * also sets it on every frame from the highlighted row, so it follows the drawn selection.
     */
    private static Character current;
    /**
     * Labels for the three confirm options, filled once in the static initializer.
     */
    private static String[] optionLabels;
    /**
     * Step menu labels, rebuilt on every state 1 paint from current.steps. Update state 1 bounds
     * the cursor by their length, so it needs a paint of state 1 to have built them first.
     */
    private static String[] itemLabels;
    /**
     * Labels of the quest list, built by drawListScreen. Update state 0 uses their length to stop
     * downward moves at the last row.
     */
    private static String[] listLabels;
    /**
     * Record shown in state 12. State 9 writes its id before sending a request. It is created in
     * the static initializer, so these paths never find it null unless it is replaced.
     */
    public static Character detail;
    /**
     * Passed unchanged as the last argument of Game.sendCommand when a status 0 or 1 detail is
     * confirmed in state 12.
     */
    public static byte answerMode = 1;
    public static int lastIndex = -1;
    /**
     * Top y of the scrolling stats text in drawDetail. drawDetailFrame resets it to 162, and
     * drawDetail moves it up one pixel per frame while scrolling and wraps it to 239.
     */
    private static int scrollY = 162;
    /**
     * True while drawDetail is moving the stats text upward. drawDetailFrame clears it on every
     * frame redraw.
     */
    private static boolean scrolling = false;

    static {
        int[] extraActions = {173, 174, 39};
        int[] moreActions = {176, 175, 39};
        // Three labels, one for each of the selectedButtonPosition values 0..2 that update state 2 cycles
        // through.
        optionLabels = new String[]{Game.text(815), Game.text(816), Game.text(262)};
        // Creating detail here lets update state 9 and paint state 12 read and write its fields
        // before any server data has arrived.
        detail = new Character();
    }

    /**
     * Constructing the menu resets it to the quest list, which also requests a full redraw through
     * setState.
     */
    public GameMenu() {
        setState(0);
    }

    /**
     * Sets the screen state and marks the back buffer for a full redraw (drawState 3). The redraw
     * flag is set on every call, including when the state does not change.
     */
    public static void setState(int newState) {
        state = newState;
        // State 6 pages the waypoints plus the NPC rows up to the last visible NPC, shown
        // 7 rows per page. For example, 3 waypoints and 9 visible NPCs give 12 entries, which is 2
        // pages.
        if (newState == 6) {
            // visible ends as one past the index of the last non-hidden NPC, so hidden NPCs before
            // it still count. For example, NPCs in the order visible, hidden, visible, hidden give
            // 3. Null entries are skipped the same way as hidden ones.
            int visible = 0;
            for (int i = 0; i < BaseScreen.creatures.size(); i++) {
                Creature npc;
                if ((npc = (Creature) BaseScreen.creatures.elementAt(i)) != null && !npc.isHidden()) {
                    visible = i + 1;
                }
            }
            Game.setLevelOffset(visible + Character.waypoints.size(), 7);
        }
        Game.drawState = 3;
    }

    public static void paint(Graphics graphics) {
        // States 3 and unknown values draw nothing. States 9, 10 and 12 compose into
        // Game.screenGraphics only while a redraw is pending and then draw Game.backgroundImage on
        // each frame.
        switch (state) {
            case 0:
                drawListScreen(graphics);
                return;
            case 1: {
                // The quest list is drawn first, and the step menu is laid over it. When current
                // is null only the list is drawn, and itemLabels keeps its earlier contents.
                drawListScreen(graphics);
                Character quest;
                if ((quest = current) != null) {
                    Vector items;
                    // One label per step plus three fixed entries at the end. For example, 2 steps
                    // give 5 labels: indices 0 and 1 are steps, and indices 2, 3 and 4 hold ids
                    // 168, 174 and 39, which update state 1 maps to states 11, 8 and 0.
                    itemLabels = new String[(items = quest.steps).size() + 3];
                    for (int i = 0; i < items.size(); i++) {
                        Item item = (Item) items.elementAt(i);
                        itemLabels[i] = item.name;
                    }
                    itemLabels[itemLabels.length - 1] = Game.getLocalizedString(0, 39);
                    itemLabels[itemLabels.length - 2] = Game.getLocalizedString(0, 174);
                    itemLabels[itemLabels.length - 3] = Game.getLocalizedString(0, 168);
                    MenuRenderer.drawSimpleMenu(graphics, itemLabels, 145, cursor, true, true);
                    // The tutorial marker is given the label count so it can place itself against
                    // the full menu, fixed entries included.
                    Game.drawTutorialMarker(graphics, itemLabels.length);
                }
                return;
            }
            case 2:
                drawConfirmPanel(graphics);
                return;
            case 4:
                // State 4 first draws a message screen clipped to the bottom strip from y 215,
                // then restores the full clip before the info panel, so the panel is not cut off.
                graphics.setClip(0, 215, 320, 25);
                MenuRenderer.drawMessageScreen(graphics, true, -1, 3, Game.text(806));
                graphics.setClip(0, 0, 320, 240);
                MenuRenderer.drawInfoPanel(graphics, Game.text(807), 150, 60, true, Game.getLocalizedString(0, 162), true);
                return;
            case 5:
                drawConfirmPanel(graphics);
                Game.drawTextDialog(graphics, Game.getLocalizedString(0, 162), Game.getLocalizedString(0, 177));
                return;
            case 6: {
                // The state 6 header goes both into screenGraphics and onto the live graphics.
                MenuRenderer.drawMessageScreen(Game.screenGraphics, true, 2, 3, Game.getLocalizedString(0, 206));
                MenuRenderer.drawLabelOpt(graphics, 2, 3, Game.getLocalizedString(0, 206));
                TextDraw.setColors(graphics, 16179625, 16777215, -1);
                TextDraw.drawString(graphics, Game.getLocalizedString(0, 207), 160, 40, 1);
                MenuRenderer.drawRimmedBox(graphics, 67, 58, 185, 140, 7);
                graphics.setClip(0, 0, 320, 240);
                // Rows are flat entries: waypoints first, then creatures offset by the waypoint
                // count. For example, page 1 covers entries 7..13, and with 3 waypoints entry 8 is
                // creature 5.
                int first = Game.pageIndex * 7;
                int waypointCount = Character.waypoints.size();
                for (int row = first; row < first + 7; row++) {
                    // The highlight bar is placed at charOffset rows of 20 pixels below the box
                    // top at y 58.
                    if (row - first == Game.charOffset) {
                        MenuRenderer.drawSelectionHighlight(graphics, 67, 58 + Game.charOffset * 20, 185, 20);
                    }
                    // The label starts empty and the icon at -1, so rows past the end, null
                    // entries and hidden NPCs draw as blank rows with no icon.
                    String label = "";
                    int icon = -1;
                    if (row < Character.waypoints.size()) {
                        Item waypoint;
                        if ((waypoint = (Item) Character.waypoints.elementAt(row)) != null) {
                            // A waypoint with an empty name shows text 805. Any other name is
                            // shown between the two bracket characters.
                            if ("".equals(waypoint.name)) {
                                label = Game.text(805);
                            } else {
                                label = new StringBuffer().append("\u3010").append(waypoint.name).append("\u3011").toString();
                            }
                        }
                    } else {
                        Creature npc;
                        // Hidden NPCs leave a blank row here, but the pager in setState counts
                        // them too, up to the last visible NPC.
                        if (row < Character.waypoints.size() + BaseScreen.creatures.size()
                                && (npc = (Creature) BaseScreen.creatures.elementAt(row - waypointCount)) != null
                                && !npc.isHidden()) {
                            label = npc.name;
                            // The NPC kind picks both the palette and the icon frame. Kinds other
                            // than 0, 1, 2 and 4 leave icon at -1, so only the name is drawn.
                            switch (npc.kind) {
                                case 0:
                                    Game.canvasHost.setPalette(0);
                                    icon = 37;
                                    break;
                                case 1:
                                    Game.canvasHost.setPalette(0);
                                    icon = 36;
                                    break;
                                case 2:
                                    Game.canvasHost.setPalette(1);
                                    icon = 37;
                                    break;
                                case 4:
                                    Game.canvasHost.setPalette(1);
                                    icon = 36;
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                    TextDraw.setColors(graphics, 16179625, 0, -1);
                    TextDraw.drawString(graphics, label, 97, 58 + (row - first) * 20 + 5);
                    if (icon != -1) {
                        Game.canvasHost.drawFrame(graphics, icon, 77, 58 + (row - first) * 20 + 5, 0);
                    }
                    // The palette is set back to 0 after every row, so a palette 1 icon does not
                    // tint the next row or later drawing.
                    Game.canvasHost.setPalette(0);
                }
                // Page controls are drawn after the rows so they sit on top of the list box.
                Game.drawPage(graphics, 67, 58, false, 1, true, -1, -1, -1);
                return;
            }
            case 7:
                drawListScreen(graphics);
                Game.drawTextDialog(graphics, Game.getLocalizedString(0, 162), Game.getLocalizedString(0, 262));
                return;
            case 8:
                drawListScreen(graphics);
                MenuRenderer.drawIdMenu(graphics, Game.getLocalizedString(0, 293), Defaults.defaults, cursor, 100, true, Game.getLocalizedString(0, 162), true);
                return;
            case 9:
                drawEntries(graphics);
                return;
            case 10: {
                // The save detail is composed once into screenGraphics while drawState is 3. Later frames
                // only blit backgroundImage.
                if (Game.drawState == 3) {
                    graphics.setClip(0, 0, 320, 240);
                    MenuRenderer.drawMessageScreen(Game.screenGraphics, true, 2, 3, Game.text(837));
                    Game.drawMessage(Game.screenGraphics, Character.detail.name);
                    MenuRenderer.drawFlaggedBox(Game.screenGraphics, 61, 64, 198, 152, false, "", false);
                    // drawState is cleared as soon as the frame is composed, and again at the end,
                    // so the detail is built only once per redraw request.
                    Game.drawState = 0;
                    Game.text(834);
                    new StringBuffer().append("").append(Character.detail.level).toString();
                    String stateText = new StringBuffer().append("^g").append(Game.text(835)).append("^g").toString();
                    // low 16 bits hold the type, the bits above a flag
                    int type = Character.detail.typeFlags & 0xffff;
                    int flag = Character.detail.typeFlags >> 16;
                    String typeName = Character.typeName(type, true);
                    // With flag 1 the status column shows the level followed by text 838.
                    // Otherwise it shows text 835 between the marker codes.
                    if (flag == 1) {
                        stateText = new StringBuffer().append("^r").append(Character.detail.level).append(Game.text(838)).append("^r").toString();
                    }
                    Game.screenGraphics.setColor(-597591);
                    TextDraw.drawString(Game.screenGraphics, new StringBuffer().append(Game.text(839)).append(" ").append(Character.detail.name).toString(), 66, 69, 0);
                    TextDraw.drawString(Game.screenGraphics, new StringBuffer().append(Game.text(840)).append(" ").append(typeName).toString(), 66, 88, 0);
                    TextDraw.drawString(Game.screenGraphics, new StringBuffer().append(Game.text(841)).append(" ").append(stateText).toString(), 66, 107, 0);
                    TextDraw.drawString(Game.screenGraphics, new StringBuffer().append("NPC: ").append(Character.detail.npcName).toString(), 66, 126, 0);
                    TextDraw.drawString(Game.screenGraphics, new StringBuffer().append(Game.text(842)).append(" ").append(Character.detail.areaName).toString(), 66, 145, 0);
                    TextDraw.drawString(Game.screenGraphics, Game.text(843), 66, 164, 0);
                    // line counts the labelled rows drawn at y 69 + n * 19. The label rows fill
                    // 0..4, and nonzero stats take the next free rows. For example, with a bonus
                    // the bonus value sits beside the text 843 label at y 164 and line becomes 6,
                    // so attack lands at 69 + 6 * 19 = 183. Without a bonus, attack takes row 5 at
                    // y 164.
                    int line = 5;
                    // Stat values start 8 pixels to the right of the text 843 label, measured from
                    // box x 61.
                    int offset = TextDraw.stringWidth(Game.text(843)) + 8;
                    if (Character.detail.bonus != 0) {
                        Graphics target = Game.screenGraphics;
                        String bonusText = new StringBuffer().append(Game.text(660)).append(Character.detail.bonus).toString();
                        line++;
                        TextDraw.drawString(target, bonusText, offset + 61, 164, 0);
                    }
                    if (Character.detail.attack != 0) {
                        TextDraw.drawString(Game.screenGraphics, new StringBuffer().append(Game.text(845)).append(Character.detail.attack).toString(), offset + 61,
                                69 + line++ * 19, 0);
                    }
                    if (Character.detail.defense != 0) {
                        TextDraw.drawString(Game.screenGraphics, new StringBuffer().append(Game.text(846)).append(Character.detail.defense).toString(), offset + 61,
                                69 + line++ * 19, 0);
                    }
                    if (Character.detail.magic != 0) {
                        TextDraw.drawString(Game.screenGraphics, new StringBuffer().append(Game.text(847)).append(Character.detail.magic).toString(), offset + 61,
                                69 + line++ * 19, 0);
                    }
                    if (Character.detail.resist != 0) {
                        TextDraw.drawString(Game.screenGraphics, new StringBuffer().append(Game.text(661)).append(Character.detail.resist).toString(), offset + 61,
                                69 + line++ * 19, 0);
                    }
                    // Luck is the last possible row, so line is read without being increased.
                    if (Character.detail.luck != 0) {
                        TextDraw.drawString(Game.screenGraphics, new StringBuffer().append(Game.text(848)).append(Character.detail.luck).toString(), offset + 61,
                                69 + line * 19, 0);
                    }
                    Game.drawState = 0;
                }
                graphics.drawImage(Game.backgroundImage, 0, 0, 0);
                return;
            }
            case 11:
                // These ids and their order match actionIds, so the cursor row chosen here indexes
                // the same action in update state 11.
                MenuRenderer.drawSimpleMenu(graphics, new String[]{Game.getLocalizedString(0, 169), Game.getLocalizedString(0, 170), Game.getLocalizedString(0, 172), Game.getLocalizedString(0, 171), Game.getLocalizedString(0, 39)}, 145, cursor, true, true);
                return;
            case 12: {
                // Title icon by status: 2, 3 and 4 give -1, 1 gives 166, 0 gives 167, and any
                // other status keeps 2.
                int titleIcon = 2;
                int status;
                if ((status = detail.status) != 2 && status != 3 && status != 4) {
                    if (status == 1) {
                        titleIcon = 166;
                    } else if (status == 0) {
                        titleIcon = 167;
                    }
                } else {
                    titleIcon = -1;
                }
                // The frame is redrawn into screenGraphics only when a redraw is pending. The text below is
                // drawn on top every frame.
                if (Game.drawState != 0) {
                    String title = "";
                    if (Game.activeDialog != null) {
                        title = Game.activeDialog.name;
                    }
                    MenuRenderer.drawMessageScreen(Game.screenGraphics, true, titleIcon, 3, title);
                    Game.drawMessage(Game.screenGraphics, Game.text(851));
                    // Statuses 0, 1 and 4 frame the detail with text 852, statuses 2 and 3 with
                    // text 689, and any other status draws no detail frame.
                    if (status != 1 && status != 4 && status != 0) {
                        if (status == 2 || status == 3) {
                            drawDetailFrame(Game.screenGraphics, Game.text(689));
                        }
                    } else {
                        drawDetailFrame(Game.screenGraphics, Game.text(852));
                    }
                    Game.drawState = 0;
                    Game.screenGraphics.setColor(0);
                }
                graphics.drawImage(Game.backgroundImage, 0, 0, 0);
                // After the blit, statuses 2 and 3 draw detail.name and the name of the record
                // Character.find returns for detail.id, statuses 0, 1 and 4 go through drawDetail,
                // and other statuses show only the frame.
                if (status != 1 && status != 4 && status != 0) {
                    if (status != 2 && status != 3) {
                        break;
                    }
                    TextDraw.setColors(graphics, 16179625, -13870883, -1);
                    if (detail.name != null) {
                        MenuRenderer.drawScrollingText(graphics, detail.name, MenuRenderer.wrapText(detail.name, 180), 70, 72, 170, 52, 0, 4, 16, false);
                    }
                    Character linked;
                    // The lower box is filled only when Character.find returns a record for
                    // detail.id, so with no match it stays empty.
                    if ((linked = Character.find(detail.id)) != null) {
                        MenuRenderer.drawScrollingText(graphics, linked.name, MenuRenderer.wrapText(linked.name, 180), 70, 162, 170, 67, 0, 3, 16, false);
                    }
                    break;
                }
                drawDetail(graphics);
                return;
            }
            default:
                break;
        }
    }

    public static void update() {
        // Input is handled only while Game.isIdle() is true. The labelled switch lets nested
        // branches leave the whole handler with break menu, which also skips the
        // selectedButtonPosition reset at the end of the confirm handling.
        if (!Game.isIdle()) {
            return;
        }
        menu: switch (state) {
            case 0:
                // The index is clamped into 0..size-1 on every update. With an empty list and a
                // positive index this gives -1, which the bound check before confirming rejects.
                if (listIndex <= 0) {
                    listIndex = 0;
                } else if (listIndex >= Character.list.size()) {
                    listIndex = Character.list.size() - 1;
                }
                if (Game.isKeyPressed(196608)) {
                    Game.drawState = 1;
                    // The confirmed quest is read from the end of the list: with 4 quests,
                    // listIndex 0 picks element 3 and listIndex 1 picks element 2. drawListScreen
                    // reads the same index from the front when it sets current for display.
                    if (listIndex < Character.list.size() && (current = (Character) Character.list.elementAt(Character.list.size() - 1 - listIndex)) != null) {
                        // The tutorial advances once here. A back press in state 1 rewinds one
                        // step, and a back press in state 2 rewinds two.
                        Game.advanceTutorial(0);
                        setState(1);
                    }
                } else if (Game.isKeyPressed(262144)) {
                    Game.drawState = 1;
                    Game.closeScreen();
                    listIndex = 0;
                } else if (Game.isKeyPressed(16388)) {
                    // Moving the selection resets MenuRenderer.scrollOffset to -15 and requests a
                    // full redraw, but only when the index actually changes.
                    if (listIndex > 0) {
                        listIndex--;
                        MenuRenderer.scrollOffset = -15;
                        Game.drawState = 3;
                    }
                } else if (Game.isKeyPressed(33024)) {
                    if (listLabels != null && listIndex < listLabels.length - 1) {
                        listIndex++;
                        MenuRenderer.scrollOffset = -15;
                        Game.drawState = 3;
                    }
                } else if (Game.isKeyPressed(1)) {
                    // The same request is sent from state 9 with a save id. Here it is sent with
                    // 0.
                    Game.board.sendPacket617(0);
                }
                return;
            case 1: {
                // The length comes from itemLabels built by paint. Entries below length - 3 are
                // steps, and the last three are the fixed entries in the order state 11, state 8,
                // back to state 0.
                int length = itemLabels.length;
                moveCursor(length);
                if (Game.isKeyPressed(196640)) {
                    Game.advanceTutorial(cursor);
                    if (cursor >= 0 && cursor < length - 3) {
                        itemIndex = cursor;
                        cursor = 0;
                        // origin 1 tells the confirm panel to act on current and its step at
                        // itemIndex.
                        origin = 1;
                        setState(2);
                    } else if (cursor == length - 3) {
                        cursor = 0;
                        setState(11);
                    } else if (cursor == length - 2) {
                        cursor = 0;
                        setState(8);
                    } else if (cursor == length - 1) {
                        cursor = 0;
                        setState(0);
                    }
                } else if (Game.isKeyPressed(262144)) {
                    Game.rewindTutorial();
                    cursor = 0;
                    setState(0);
                }
                return;
            }
            case 2:
                // selectedButtonPosition wraps around within 0..2, one value for each entry of optionLabels.
                if (Game.isKeyPressed(16388)) {
                    if (Game.selectedButtonPosition > 0) {
                        Game.selectedButtonPosition--;
                    } else {
                        Game.selectedButtonPosition = 2;
                    }
                    Game.drawState = 3;
                    break;
                }
                if (Game.isKeyPressed(33024)) {
                    if (Game.selectedButtonPosition < 2) {
                        Game.selectedButtonPosition++;
                    } else {
                        Game.selectedButtonPosition = 0;
                    }
                    Game.drawState = 3;
                    break;
                }
                if (Game.isKeyPressed(196640)) {
                    Game.advanceTutorial(Game.selectedButtonPosition);
                    Game.drawState = 1;
                    switch (Game.selectedButtonPosition) {
                        case 0:
                            // Option 0 from a quest step needs the key tested by
                            // isHeldKey(1048576) and at least one waypoint. It then checks that
                            // the quest class is 5 or the player's home class, and that the
                            // player's home class equals Game.homeClassId. Each failed check
                            // closes the screen and shows its own message: 690, 813 or 812.
                            if (Game.backYes) {
                                Game.backYes = false;
                            }
                            if (origin == 1) {
                                Character quest;
                                if (listIndex >= 0 && listIndex < Character.list.size() && (quest = current) != null) {
                                    if (Game.isHeldKey(1048576) && Character.waypoints.size() != 0) {
                                        if (quest.classId != 5 && quest.classId != Game.player.homeClassId) {
                                            Game.closeScreen();
                                            Game.showMessage(Game.text(690));
                                            break menu;
                                        }
                                        if (Game.player.homeClassId != Game.homeClassId) {
                                            Game.closeScreen();
                                            Game.showMessage(Game.text(813));
                                            break menu;
                                        }
                                        Item item;
                                        if ((item = (Item) quest.steps.elementAt(itemIndex)) != null) {
                                            Game.clearScreen();
                                            // startAction travels to the step's map and position
                                            // with the step type as the battle mode.
                                            startAction(item);
                                            listIndex = 0;
                                        }
                                        // This break leaves only the inner switch, so
                                        // selectedButtonPosition is still reset to 0 below.
                                        break;
                                    }
                                    Game.closeScreen();
                                    Game.showMessage(Game.text(812));
                                    break menu;
                                }
                            } else if (origin == 10) {
                                Game.closeScreen();
                                Game.clearScreen();
                                Battle.reset();
                                // On the current map the player jumps locally. Otherwise the
                                // server is asked to jump. Map 0 sends no request; only the
                                // message is shown.
                                if (Character.detail.mapId == Game.mapId) {
                                    Game.jumpTo(Character.detail.mapId, Character.detail.posX, Character.detail.posY);
                                } else {
                                    if (Character.detail.mapId == 0) {
                                        Game.showMessage(Game.text(814));
                                    } else {
                                        Game.board.sendPacket527((short) Character.detail.mapId, (short) Character.detail.posX, (short) Character.detail.posY);
                                    }
                                }
                                // Battle mode 1 is set after the reset and the jump or request,
                                // and in each of the three map cases.
                                Battle.battleMode = 1;
                            } else if (origin == 6) {
                                // If the chosen entry is null these defaults stay, and jumpTo is
                                // still called with map -1 at 0,0.
                                int posX = 0;
                                int posY = 0;
                                int mapId = -1;
                                if (entryIndex < Character.waypoints.size()) {
                                    Item waypoint;
                                    if ((waypoint = (Item) Character.waypoints.elementAt(entryIndex)) != null) {
                                        // entryIndex is reset and targetPending is set only when
                                        // an entry is found. The waypoint's itemId is used as its
                                        // map id.
                                        entryIndex = 0;
                                        Game.targetPending = true;
                                        mapId = waypoint.itemId;
                                        posX = waypoint.posX;
                                        posY = waypoint.posY;
                                    }
                                } else {
                                    BaseScreen npc;
                                    // The entry is read from creatures by raw position, while
                                    // entryIndex was bounded by the same raw rows in update state
                                    // 6.
                                    if ((npc = (BaseScreen) BaseScreen.creatures.elementAt(entryIndex - Character.waypoints.size())) != null) {
                                        entryIndex = 0;
                                        Game.targetPending = true;
                                        mapId = npc.mapId;
                                        posX = npc.originX;
                                        posY = npc.originY;
                                        Battle.battleMode = 1;
                                    }
                                }
                                Game.closeScreen();
                                Game.clearScreen();
                                Battle.reset();
                                Game.jumpTo(mapId, posX, posY);
                                listIndex = 0;
                            }
                            break;
                        case 1: {
                            // Option 1 collects a quest id, a target map and a position, then
                            // sends them with sendValues. target staying -1 means nothing was
                            // chosen, either because no entry was found or because origin matched
                            // none of the branches.
                            int target = -1;
                            int questId = -1;
                            int posX = 0;
                            int posY = 0;
                            if (origin == 6) {
                                // A waypoint entry cannot use this option. It closes the screen
                                // with message 808 instead of sending a request.
                                if (entryIndex < Character.waypoints.size()) {
                                    Item waypoint;
                                    if ((waypoint = (Item) Character.waypoints.elementAt(entryIndex)) != null) {
                                        Game.closeScreen();
                                        Game.showMessage(Game.text(808));
                                        break menu;
                                    }
                                } else {
                                    BaseScreen npc;
                                    if ((npc = (BaseScreen) BaseScreen.creatures.elementAt(entryIndex - Character.waypoints.size())) != null) {
                                        entryIndex = 0;
                                        Game.targetPending = true;
                                        target = npc.mapId;
                                        posX = npc.originX;
                                        posY = npc.originY;
                                    }
                                }
                            } else if (origin == 1) {
                                Character quest;
                                if (listIndex >= 0 && listIndex < Character.list.size() && (quest = current) != null) {
                                    // The request is allowed only when the quest class is 5, or
                                    // when it equals both Game.homeClassId and the player's home
                                    // class. Otherwise message 809 is shown.
                                    if (quest.classId != 5 && (quest.classId != Game.homeClassId || quest.classId != Game.player.homeClassId)) {
                                        Game.closeScreen();
                                        Game.showMessage(Game.text(809));
                                        break menu;
                                    }
                                    Item item;
                                    target = (item = (Item) quest.steps.elementAt(itemIndex)).itemId;
                                    questId = quest.id;
                                    posX = item.posX;
                                    posY = item.posY;
                                }
                            } else if (origin == 10) {
                                // From the save detail, the request uses Character.detail, the
                                // static record on Character and not the detail field of this
                                // menu.
                                questId = Character.detail.id;
                                target = Character.detail.mapId;
                                posX = Character.detail.posX;
                                posY = Character.detail.posY;
                            }
                            if (target != -1) {
                                // Map 0 is rejected with message 810 before anything is reset or
                                // sent.
                                if (target == 0) {
                                    Game.closeScreen();
                                    Game.showMessage(Game.text(810));
                                    break menu;
                                }
                                // Display, battle flag, screen and focus are reset before the
                                // request is sent, and only then is the screen closed. The dialog
                                // is closed as well only when Game.isAutoClose is set.
                                Game.player.resetDisplay();
                                Battle.inBattle = false;
                                Game.clearScreen();
                                Game.hasFocus = true;
                                Game.board.sendValues(questId, target, posX, posY);
                                Game.closeScreen();
                                if (Game.isAutoClose) {
                                    Game.closeDialog();
                                }
                                listIndex = 0;
                                break;
                            }
                            // With no target the menu returns to the NPC list when it came from
                            // there and to the quest list otherwise, then shows message 811.
                            if (origin == 6) {
                                setState(origin);
                            } else {
                                setState(0);
                            }
                            Game.showMessage(Game.text(811));
                            break;
                        }
                        case 2:
                            // Option 2 returns to the calling state. With an unknown origin the
                            // menu stays on the confirm panel.
                            if (origin == 1) {
                                setState(0);
                            } else if (origin == 6) {
                                setState(6);
                            } else if (origin == 10) {
                                setState(10);
                            }
                            break;
                        default:
                            break;
                    }
                    // Each option path that ends with a plain break leaves the panel with the
                    // first option selected for the next time it opens.
                    Game.selectedButtonPosition = 0;
                    break;
                }
                if (Game.isKeyPressed(262144)) {
                    // Two rewindTutorial calls undo both tutorial steps made on the way into the
                    // confirm panel (advanceTutorial in states 0 and 1).
                    Game.rewindTutorial();
                    Game.rewindTutorial();
                    // The back key returns to the calling state the same way option 2 does, after
                    // rewinding the tutorial.
                    Game.drawState = 1;
                    if (origin == 1) {
                        setState(0);
                    } else if (origin == 6) {
                        setState(6);
                    } else if (origin == 10) {
                        setState(10);
                    }
                }
                return;
            case 4:
                // States 4 and 5 only wait for the back key, which returns to the confirm panel.
                handleBack();
                return;
            case 5:
                handleBack();
                return;
            case 6:
                if (Game.isKeyPressed(196640)) {
                    // The flat entry is page times 7 plus the highlighted row. For example, page 2
                    // row 3 gives entry 17, which is a creature only when there are at most 17
                    // waypoints.
                    entryIndex = Game.pageIndex * 7 + Game.charOffset;
                    int visible = 0;
                    for (int i = 0; i < BaseScreen.creatures.size(); i++) {
                        Creature npc;
                        if ((npc = (Creature) BaseScreen.creatures.elementAt(i)) != null && !npc.isHidden()) {
                            visible = i + 1;
                        }
                    }
                    // Bounded by the waypoint count plus the NPC rows up to the last visible
                    // NPC, the same total used for paging in setState.
                    if (entryIndex < Character.waypoints.size() + visible) {
                        origin = 6;
                        setState(2);
                    }
                } else if (Game.isKeyPressed(262144)) {
                    // Back closes the whole screen here instead of returning to an earlier menu
                    // state.
                    Game.closeScreen();
                } else {
                    // Any other input is passed to Game.navigate, which paint reads back through
                    // Game.pageIndex and Game.charOffset.
                    Game.navigate(false, true);
                }
                return;
            case 7:
                if (Game.isKeyPressed(262144)) {
                    setState(0);
                }
                return;
            case 8:
                // State 8 has two rows: 0 sends a selection request for current and 1 returns to
                // the quest list.
                moveCursor(2);
                if (Game.isKeyPressed(196608)) {
                    switch (cursor) {
                        case 0:
                            if (listIndex >= 0 && listIndex < Character.list.size()) {
                                Character.list.size();
                                Character quest;
                                if ((quest = current) != null) {
                                    // An unusable quest shows message 850 and sends nothing.
                                    // Either way the state stays 8.
                                    if (!quest.isUsable()) {
                                        Game.showMessage(Game.text(850));
                                        break menu;
                                    }
                                    Game.board.sendTargetSelect(quest.id);
                                    break menu;
                                }
                            }
                            break;
                        case 1:
                            cursor = 0;
                            setState(0);
                            break menu;
                        default:
                            break menu;
                    }
                } else if (Game.isKeyPressed(262144)) {
                    cursor = 0;
                    setState(0);
                }
                return;
            case 9:
                if (Game.isKeyPressed(262144)) {
                    setState(0);
                    listIndex = 0;
                } else if (Game.isKeyPressed(196640) || Game.isKeyPressed(196608)) {
                    // Confirming records the save's id in detail.id and sends the request, and the
                    // state stays 9.
                    int size = Character.saves.size();
                    if (listIndex >= 0 && listIndex < size) {
                        Character entry = (Character) Character.saves.elementAt(listIndex);
                        detail.id = entry.id;
                        Game.board.sendPacket617(entry.id);
                    }
                }
                // These two lines run on every idle update in state 9, even after a back press, so
                // drawEntries recomposes the page on each frame.
                Game.navigate(false, true);
                Game.drawState = 3;
                return;
            case 10:
                if (Game.isKeyPressed(262144)) {
                    setState(9);
                    break;
                }
                if (Game.isKeyPressed(196640) || Game.isKeyPressed(196608)) {
                    // The current cursor is copied into itemIndex before origin 10 opens the
                    // confirm panel, which then works from Character.detail.
                    itemIndex = cursor;
                    cursor = 0;
                    origin = 10;
                    setState(2);
                }
                return;
            case 11: {
                moveCursor(actionIds.length);
                if (Game.isKeyPressed(262144)) {
                    setState(0);
                    cursor = 0;
                    break;
                }
                if (Game.isKeyPressed(196640)) {
                    int size = Character.list.size();
                    Character quest;
                    // The action runs only for an in-range listIndex with a non-null current.
                    // After a confirm press the menu returns to the quest list in every case,
                    // including when the guard fails.
                    if (listIndex >= 0 && listIndex < size && (quest = current) != null) {
                        switch (actionIds[cursor]) {
                            case 39:
                                cursor = 0;
                                break;
                            case 169:
                                // Action 169 is refused with message 849 when the player has no
                                // gold.
                                if (Game.player.gold == 0) {
                                    Game.showMessage(Game.text(849));
                                    break;
                                }
                                Game.board.sendTargetAction((byte) 0, quest.id, 0);
                                break;
                            case 170:
                            case 171:
                            case 172:
                                // Actions 170, 171 and 172 only show message 386.
                                Game.showMessage(Game.getLocalizedString(0, 386));
                                break;
                            default:
                                break;
                        }
                    }
                    setState(0);
                }
                return;
            }
            case 12: {
                int status;
                // Statuses 0 and 1 send the answer with detail's id and class plus answerMode on
                // the confirm key and close the screen. Status 7 only closes. Statuses 2 and 3
                // close on back and return at once.
                if ((status = detail.status) == 1) {
                    if (Game.isKeyPressed(196608)) {
                        Game.sendCommand(detail.id, status, detail.classId, answerMode);
                        Game.closeScreen();
                    }
                } else if (status == 0) {
                    if (Game.isKeyPressed(196608) && status != 2) {
                        Game.sendCommand(detail.id, status, detail.classId, answerMode);
                        Game.closeScreen();
                    }
                } else if (status != 2 && status != 3) {
                    if (status != 4 && status == 7 && Game.isKeyPressed(196608)) {
                        Game.closeScreen();
                    }
                } else if (Game.isKeyPressed(262144)) {
                    Game.closeScreen();
                    return;
                }
                // The back key also closes the screen for every status that reaches this point.
                if (Game.isKeyPressed(262144)) {
                    Game.closeScreen();
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Shared by states 4 and 5, whose only exit is back to the confirm panel.
     */
    private static void handleBack() {
        if (Game.isKeyPressed(262144)) {
            setState(2);
        }
    }

    /**
     * Draws the confirm panel: the header arguments depend on whether the state is 5, 2 or another
     * state, frame 64 is drawn only when FeatureFlags.isSupported() is false, and then come the
     * two section labels, the three option labels and the wrapped text 205.
     */
    private static void drawConfirmPanel(Graphics graphics) {
        graphics.setClip(0, 0, 320, 240);
        int shown;
        if ((shown = state) == 5) {
            MenuRenderer.drawLabelOpt(graphics, -1, 3, Game.getLocalizedString(0, 173), true);
        } else if (shown == 2) {
            MenuRenderer.drawLabelOpt(graphics, 2, 3, Game.getLocalizedString(0, 173), true);
        } else {
            MenuRenderer.drawLabelOpt(graphics, 2, -1, Game.getLocalizedString(0, 173), true);
        }
        if (!FeatureFlags.isSupported()) {
            Game.canvasHost.drawFrame(graphics, 64, 0, 0, 0);
        }
        MenuRenderer.drawLabelAt(graphics, 48, 32, 223, 21, Game.text(817));
        MenuRenderer.drawLabelAt(graphics, 48, 123, 223, 21, Game.text(818));
        MenuRenderer.drawOptionList(graphics, optionLabels, 115, 150, 60, 21, false);
        TextDraw.setColors(graphics, 16179625, -1, -1);
        MenuRenderer.drawScrollingText(graphics, Game.getLocalizedString(0, 205), MenuRenderer.wrapText(Game.getLocalizedString(0, 205), 166), 83, 66, 176, 42, 0, 5, 16, false);
    }

    /**
     * Draws the quest list with the selected quest's details and rewards. The layout depends on
     * FeatureFlags.isSupported(). With an empty list only the frame is drawn, and both listLabels
     * and current keep their earlier values.
     */
    private static void drawListScreen(Graphics graphics) {
        graphics.setClip(0, 0, 320, 240);
        int size = Character.list.size();
        int shown;
        if ((shown = state) != 5 && shown != 4 && size != 0 && shown != 7) {
            MenuRenderer.drawLabelOpt(graphics, -1, 3, Game.getLocalizedString(0, 165), true);
        } else {
            MenuRenderer.drawLabelOpt(graphics, -1, 3, Game.getLocalizedString(0, 165), true);
        }
        if (FeatureFlags.isSupported()) {
            MenuRenderer.drawOutlineBox(graphics, 0, 0, 0, 0, 8941627, 14600340, null);
            MenuRenderer.drawOutlineBox(graphics, 0, 0, 0, 0, 8941627, 14600340, null);
            MenuRenderer.drawLabelAt(graphics, 0, 0, 0, 0, Game.text(689));
            MenuRenderer.drawLabelAt(graphics, 0, 0, 0, 0, Game.text(820));
        } else {
            Game.canvasHost.drawFrame(graphics, 64, 0, 1, 0);
            Game.canvasHost.drawFrame(graphics, 90, 0, 0, 0);
            TextDraw.setColors(graphics, 16777215, 0, 4);
            TextDraw.drawString(graphics, Game.text(819), 160, 240 - Game.canvasHost.frameHeight(90) + 5 + 3, 1);
            MenuRenderer.drawLabelAt(graphics, 48, 32, 223, 21, Game.text(820));
            MenuRenderer.drawLabelAt(graphics, 48, 123, 223, 21, Game.text(689));
        }
        if (size == 0) {
            return;
        }
        // Each label is the quest's type name, then text 193 or 192 depending on isAlive(), then
        // the level. A null entry leaves its label null.
        listLabels = new String[size];
        for (int i = 0; i < size; i++) {
            Character quest;
            if ((quest = (Character) Character.list.elementAt(i)) != null) {
                listLabels[i] = Character.typeName(quest.type, false);
                listLabels[i] = new StringBuffer().append(listLabels[i]).append(quest.isAlive() ? Game.text(193) : Game.text(192)).toString();
                listLabels[i] = new StringBuffer().append(listLabels[i]).append(quest.level).toString();
            }
        }
        if (listIndex >= 0 && listIndex < size) {
            Character quest;
            // current is overwritten from the highlighted row on every draw, so actions in other
            // states see whichever quest was last drawn.
            current = quest = (Character) Character.list.elementAt(listIndex);
            if (quest != null) {
                MenuRenderer.drawScrollableList(graphics, listLabels, 73, 60, 185, 22, false, true, listIndex);
                String text = new StringBuffer().append(Game.text(821)).append(quest.name).toString();
                // Progress cur/max is appended only when max is nonzero.
                if (quest.max != 0) {
                    text = new StringBuffer().append(text).append(Game.text(822)).append(quest.cur).append("/").append(quest.max).toString();
                }
                for (int i = 0; i < quest.conditions.size(); i++) {
                    QuestGoal condition;
                    // Goal type 0 shows current/required as is. Type 1 caps current at required,
                    // so 7 of 5 shows 5/5. Goals of any other type are left out of the text.
                    if ((condition = (QuestGoal) quest.conditions.elementAt(i)).type == 0) {
                        text = new StringBuffer().append(text).append(Game.text(823)).append(condition.name).append("^r]\uff1a")
                                .append(condition.current).append("/").append(condition.required).toString();
                    } else if (condition.type == 1) {
                        int progress = condition.current >= condition.required ? condition.required : condition.current;
                        text = new StringBuffer().append(text).append(Game.text(824)).append(condition.name).append("]\uff1a").append(progress)
                                .append("/").append(condition.required).toString();
                    }
                }
                // The reward lines follow the header text 825, and only nonzero stats are added.
                // The quest's notes are then appended, one per line.
                String rewards = new StringBuffer().append(text).append(Game.text(825)).toString();
                if (quest.attack != 0) {
                    rewards = new StringBuffer().append(rewards).append(Game.text(826)).append(quest.attack).toString();
                }
                if (quest.defense != 0) {
                    rewards = new StringBuffer().append(rewards).append(Game.text(827)).append(quest.defense).toString();
                }
                if (quest.speed != 0) {
                    rewards = new StringBuffer().append(rewards).append(Game.text(828)).append(quest.speed).toString();
                }
                if (quest.magic != 0) {
                    rewards = new StringBuffer().append(rewards).append(Game.text(829)).append(quest.magic).toString();
                }
                if (quest.resist != 0) {
                    rewards = new StringBuffer().append(rewards).append(Game.text(830)).append(quest.resist).toString();
                }
                if (quest.luck != 0) {
                    rewards = new StringBuffer().append(rewards).append(Game.text(831)).append(quest.luck).toString();
                }
                for (int i = 0; i < quest.notes.size(); i++) {
                    rewards = new StringBuffer().append(rewards).append("\n").append((String) quest.notes.elementAt(i)).toString();
                }
                if (FeatureFlags.isSupported()) {
                    MenuRenderer.drawScrollingText(graphics, rewards, MenuRenderer.wrapText(rewards, -26), 6, 0, 0, 0, 0, 0, 16, false);
                    return;
                }
                MenuRenderer.drawScrollingText(graphics, rewards, MenuRenderer.wrapText(rewards, 208), 55, 153, 210, 50, 0, 3, 16, false);
            }
        }
    }

    /**
     * Composes the saves page into screenGraphics only while drawState is 3 (update state 9 sets
     * it on each update), then draws backgroundImage on every call.
     */
    private static void drawEntries(Graphics graphics) {
        if (Game.drawState == 3) {
            graphics.setClip(0, 0, 320, 240);
            MenuRenderer.drawMessageScreen(Game.screenGraphics, true, 2, 3, Game.text(832));
            Game.drawMessage(Game.screenGraphics, Game.text(833));
            MenuRenderer.drawFlaggedBox(Game.screenGraphics, 61, 64, 198, 152, false, "", false);
            TextDraw.setColors(Game.screenGraphics, 16179625, 16772818, -1);
            Game.drawPage(Game.screenGraphics, 0, 0, false, 0, true, -1, -1, -1);
            int[] columns = new int[]{1, 0};
            MenuRenderer.drawGrid(Game.screenGraphics, 61, 64, 198, 152, 8, columns);
            int size = Character.saves.size();
            // Rows come from linesPerPage per page, but only 8 rows are drawn. The highlight assumes
            // listIndex is on the shown page.
            int first = Game.pageIndex * Game.linesPerPage;
            // The selected save comes from the shared navigation state, so update state 9 confirms
            // whichever row Game.getSelectedIndex() reports.
            listIndex = Game.getSelectedIndex();
            for (int i = first; i < first + 8 && i < size; i++) {
                Character entry;
                if ((entry = (Character) Character.saves.elementAt(i)) != null) {
                    int row = i - first;
                    Game.text(834);
                    String level = new StringBuffer().append("").append(entry.level).toString();
                    String name = entry.name;
                    // low 16 bits hold the type, the bits above a flag
                    int type = entry.typeFlags & 0xffff;
                    // Flag 1 shows text 836 in one colour and any other flag shows text 835 in
                    // another. The columns are type at x 65, level at 101, status at 131 and name
                    // at 166, on rows 19 pixels apart from y 69.
                    int flag = entry.typeFlags >> 16;
                    String stateText = Game.text(835);
                    String typeName = Character.typeName(type, true);
                    if (flag == 1) {
                        stateText = Game.text(836);
                    }
                    Game.screenGraphics.setColor(-597591);
                    TextDraw.drawString(Game.screenGraphics, typeName, 65, 69 + row * 19, 0);
                    if (flag != 1) {
                        Game.screenGraphics.setColor(1157649);
                        TextDraw.drawString(Game.screenGraphics, stateText, 131, 69 + row * 19, 0);
                        Game.screenGraphics.setColor(-597591);
                        TextDraw.drawString(Game.screenGraphics, level, 101, 69 + row * 19, 0);
                    } else {
                        Game.screenGraphics.setColor(11145489);
                        TextDraw.drawString(Game.screenGraphics, stateText, 131, 69 + row * 19, 0);
                        Game.screenGraphics.setColor(-597591);
                        TextDraw.drawString(Game.screenGraphics, level, 101, 69 + row * 19, 0);
                    }
                    TextDraw.drawString(Game.screenGraphics, name, 166, 69 + row * 19, 0);
                }
            }
            // The highlight is drawn after the rows so it overlays the selected one.
            MenuRenderer.drawSelectionHighlight(Game.screenGraphics, 61, 64 + (listIndex - first) * 19, 198, 19);
            Game.drawState = 0;
        }
        graphics.drawImage(Game.backgroundImage, 0, 0, 0);
    }

    /**
     * Moves the cursor by one on an up or down key and wraps at the ends: with count 5, up from 0
     * gives 4 and down from 4 gives 0. Up is checked first, so only one move happens per call.
     */
    private static void moveCursor(int count) {
        int last = count - 1;
        if (Game.isKeyPressed(16388)) {
            cursor = cursor - 1 < 0 ? last : cursor - 1;
            return;
        }
        if (Game.isKeyPressed(33024)) {
            cursor = cursor + 1 > last ? 0 : cursor + 1;
        }
    }

    /**
     * Draws the two detail boxes with the given text between them, and restarts the stats scroll
     * from its start position on every frame redraw.
     */
    private static void drawDetailFrame(Graphics graphics, String text) {
        MenuRenderer.drawFlaggedBox(graphics, 65, 67, 190, 70, false, "", false);
        Game.canvasHost.drawFrame(graphics, 71, 160, 125, 0);
        TextDraw.setColors(graphics, -597591, -13032703, 4);
        TextDraw.drawString(graphics, text, 160, 136, 3);
        scrollY = 162;
        scrolling = false;
        MenuRenderer.drawFlaggedBox(graphics, 65, 157, 190, 77, false, "", false);
    }

    /**
     * Draws the title with optional cur/max, then the notes and nonzero stats clipped to the lower
     * box. Lines are 15 pixels apart and start at scrollY, so moving scrollY moves the whole
     * block.
     */
    private static void drawDetail(Graphics graphics) {
        TextDraw.setColors(graphics, 16179625, -13870883, -1);
        String title = detail.name;
        if (detail.max != 0) {
            title = new StringBuffer().append(title).append(Game.text(822)).append(detail.cur).append("/").append(detail.max).toString();
        }
        MenuRenderer.drawScrollingText(graphics, title, MenuRenderer.wrapText(title, 180), 70, 72, 180, 52, 0, 4, 16, false);
        graphics.setClip(65, 160, 190, 71);
        int lineY = scrollY;
        int shown = 0;
        if (detail.notes != null && detail.notes.size() > 0) {
            int size = detail.notes.size();
            TextDraw.setColors(graphics, 16179625, -13870883, -1);
            TextDraw.drawString(graphics, Game.getLocalizedString(0, 367), 70, lineY, 0);
            lineY += 15;
            TextDraw.setColors(graphics, -983184, -13870883, -1);
            // At most 3 notes are shown. Null or empty notes are skipped and do not count toward
            // the 3.
            for (int i = 0; i < size && shown < 3; i++) {
                String note;
                if ((note = (String) detail.notes.elementAt(i)) != null && !note.equals("")) {
                    // each note is "label@value@id"
                    int separator = note.indexOf("@");
                    String label = note.substring(0, separator);
                    String rest;
                    int separator2 = (rest = note.substring(separator + 1)).indexOf("@");
                    String valueText = rest.substring(0, separator2);
                    String idText = rest.substring(separator2 + 1);
                    // A note lacking either '@' makes substring throw, and a non-numeric value or
                    // id makes Integer.valueOf throw NumberFormatException.
                    int value = Integer.valueOf(valueText).intValue();
                    Actor2.drawIcon(graphics, 105, lineY - 3, Integer.valueOf(idText).intValue(), value, 1, false, false, 0);
                    MenuRenderer.drawClippedText(graphics, label, 124, lineY, 131, 15, 1, (byte) 1, true, 0);
                    lineY += 15;
                    shown++;
                }
            }
        }
        TextDraw.setColors(graphics, 16179625, -13870883, -1);
        if (detail.attack != 0) {
            TextDraw.drawString(graphics, new StringBuffer().append(Game.getLocalizedString(0, 364)).append(detail.attack).toString(), 70, lineY, 0);
            lineY += 15;
        }
        if (detail.defense != 0) {
            TextDraw.drawString(graphics, new StringBuffer().append(Game.getLocalizedString(0, 365)).append(detail.defense).toString(), 70, lineY, 0);
            lineY += 15;
        }
        if (detail.speed != 0) {
            TextDraw.drawString(graphics, new StringBuffer().append(Game.getLocalizedString(0, 366)).append(detail.speed).toString(), 70, lineY, 0);
            lineY += 15;
        }
        if (detail.magic != 0) {
            TextDraw.drawString(graphics, new StringBuffer().append(Game.getLocalizedString(0, 368)).append(detail.magic).toString(), 70, lineY, 0);
            lineY += 15;
        }
        if (detail.luck != 0) {
            TextDraw.drawString(graphics, new StringBuffer().append(Game.getLocalizedString(0, 369)).append(detail.luck).toString(), 70, lineY, 0);
            lineY += 15;
        }
        if (detail.resist != 0) {
            TextDraw.drawString(graphics, new StringBuffer().append(Game.text(661)).append(detail.resist).toString(), 70, lineY, 0);
            lineY += 15;
        }
        // Scrolling starts once the content ends below y 234. It then moves up one pixel per frame
        // until the content ends above y 157, and restarts from y 239. For example, 90 pixels of
        // content starting at 162 end at 252, so it scrolls until scrollY falls below 67, then
        // jumps to 239 and scrolls again.
        if (!scrolling && lineY > 234) {
            scrolling = true;
        }
        if (scrolling) {
            if (lineY < 157) {
                scrollY = 239;
                scrolling = false;
                return;
            }
            scrollY--;
        }
    }

    /**
     * The step's type is passed through as the battle mode.
     */
    public static void startAction(Item item) {
        travelTo(item.itemId, item.posX, item.posY, item.type);
    }

    /**
     * Closes the screen, resets the battle and sets the battle mode, then moves the player. On the
     * current map it jumps locally, and on another map it sends a map request, except that map 0
     * only shows message 814. While the player's mode is 4 or 7 the destination is stored in
     * Battle.nextMapId, nextX and nextY instead. The same-map check comes first, so map 0 is
     * rejected only when it is not the current map.
     */
    public static void travelTo(int mapId, int posX, int posY, int battleMode) {
        Game.closeScreen();
        Battle.reset();
        Battle.battleMode = battleMode;
        if (mapId == Game.mapId) {
            if (Game.player.mode != 4 && Game.player.mode != 7) {
                Game.jumpTo(mapId, posX, posY);
                return;
            }
            Battle.nextMapId = mapId;
            Battle.nextX = posX;
            Battle.nextY = posY;
            return;
        }
        if (mapId == 0) {
            Game.showMessage(Game.text(814));
            return;
        }
        if (Game.player.mode != 4 && Game.player.mode != 7) {
            Game.board.sendPacket527((short) mapId, (short) posX, (short) posY);
            return;
        }
        Battle.nextMapId = mapId;
        Battle.nextX = posX;
        Battle.nextY = posY;
    }
}
