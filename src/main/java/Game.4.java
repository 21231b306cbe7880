/*
 * Runs the in-game screen as a set of static fields and methods that other screens read and write
 * directly. Each frame, drawHud paints the bottom bar, soft keys, player and target bars, timed
 * messages, quest progress and status-effect icons, then expires old effects. The input handlers
 * read key masks through isKeyDown, update the selection or the state stack, and send requests
 * through board. setScene decides which ItemGrid panels are shown as cacheA and cacheB and which
 * one takes the cursor, and clearScreen drops them again. The arrays activeEffects, labels,
 * timeValues, effectStartTimes and effectIds are not created here, so they must be allocated
 * before any method that reads them runs.
 */
import java.util.Vector;
import javax.microedition.lcdui.Graphics;

public final class Game extends Backdrop implements GameListener {


    /**
     * Read once, when the class is initialised, from the smallFont that the class inherits; later
     * font changes do not update it.
     */
    public static int fontHeight = smallFont.getHeight();
    public static boolean needsRedraw2;
    public static boolean active = true;

    /**
     * Holds Character groups whose tasks are QuestGoal entries; drawHud paints their visible goals
     * while questProgressVisible is set, then empties this Vector five seconds after the display
     * started.
     */
    public static Vector messageGroups = new Vector();
    public static boolean questProgressVisible = false;

    /**
     * Current time in milliseconds; every timer in this class compares against it, for example the
     * ten-minute effect expiry and the five-second quest display.
     */
    static long clock;
    public static Sprite canvasHost;
    public static Animation activeSprite;
    public static Animation backButton;
    public static Animation buttonExtra;
    /**
     * Indexed by a direction from BaseScreen.directionTo; drawHud draws only entries 0 to 7 as the
     * destination marker at the player's position.
     */
    private static Animation[] buttons;
    public static int drawState;
    public static int animFrame;
    public static boolean hasFocus;
    /**
     * Callback id of an open script dialog; nonzero means a reply is still owed, and handleInput
     * sets it back to 0 after sending, so each callback goes out once.
     */
    public static int priority;
    public static byte dialogState;
    public static String[] menuItems;
    /**
     * Holds one action code per menu entry, indexed by menuIndex; code 3009 makes handleInput send
     * the callback reply.
     */
    public static int[] labelXs;
    /**
     * Holds the per-entry value that handleInput sends together with priority when the selected
     * entry's code is 3009.
     */
    public static int[] countArray;
    private static boolean drawPending;
    static int[] buttonIds;
    private static int counter;
    /**
     * handleMenuInput clears only the first four entries when the first option is confirmed.
     */
    public static boolean[] enabledFlags;
    public static boolean confirmPending;
    public static boolean cancelPending;
    public static ItemGrid dialogA;
    public static ItemGrid dialogB;
    public static ItemGrid dialogC;
    public static ItemGrid dialogD;
    public static ItemGrid dialogE;
    public static ItemGrid dialogF;
    public static ItemGrid dialogG;
    public static int cursorX;
    public static int cursorY;
    private static boolean hasSelection;
    public static int panelMode;
    public static String tabTitle;
    public static ItemGrid optionMenuA;
    public static ItemGrid optionMenuB;
    /**
     * cacheA and cacheB are the one or two panels that setScene shows for a mode, and activePanel
     * is the one holding the cursor; clearScreen resets their cursors and then sets all three to
     * null.
     */
    public static ItemGrid cacheA;
    public static ItemGrid cacheB;
    public static ItemGrid activePanel;
    public static int actionType;
    /**
     * Holds localized text ids, one per option drawn by drawDialog, in display order.
     */
    private static int[] optionTextIds;
    /**
     * The four bar widths are pixel lengths that drawHud uses directly as fillRect widths, so each
     * must already be scaled to the bar's on-screen size.
     */
    private static int barWidthA;
    private static int barWidthB;
    private static int barWidthC;
    private static int barWidthD;
    /**
     * In spite of their names, drawHud uses avatarW and avatarH as the pixel widths of the
     * target's two bars.
     */
    private static int avatarW;
    private static int avatarH;
    public static boolean showPlayerValue;
    /**
     * Slots of effect ids, where -1 marks an empty slot; drawHud draws each non-empty slot as an
     * icon, 15 pixels apart, in slot order.
     */
    private static int[] activeEffects;
    /**
     * effectStartTimes and effectIds are parallel arrays; expireEffects reads only their first
     * four entries.
     */
    public static long[] effectStartTimes;
    private static int[] effectIds;
    /**
     * Clock value when the quest progress lines were first drawn; 0 means no timer is running, and
     * drawHud never hides the lines while it is 0.
     */
    private static long lastValue;
    public static int pendingTimer;
    public static int enemyScore;
    public static Vector history;
    /**
     * labels and timeValues are parallel arrays of message text and expiry clock; an empty string
     * marks a free slot, so entries must never be null when addTimedMessage runs.
     */
    private static String[] labels;
    private static long[] timeValues;
    /**
     * Set to true to make the next drawHud restart the five-second quest display timer from the
     * current clock.
     */
    static boolean messageTimerStart;
    static Graphics screenGraphics2;
    static int animFrame2;
    public static PacketHandler board;
    private static EffectRenderer effectRenderer;
    public static Vector listB;
    static int menuIndex;
    static boolean scrollingDown;
    static int mapWidth;
    static int mapHeight;
    static boolean awaitingConfirm;
    static int cameraX;
    static int cameraY;
    static Battle currentLevel;
    /**
     * The object the player is interacting with; confirmTarget casts it to Creature, and
     * sendCommand uses its id when nodeId is 1.
     */
    static BaseScreen activeDialog;
    static int dialogSelection;
    static boolean scoreVisible;
    private static int dialogTimeout;
    public static long dialogStartTime;
    /**
     * When true, clearScreen also resets clearCount to zero.
     */
    public static boolean countClears;
    public static int clearCount;
    public static boolean targetPending;

    /**
     * Ignores an id that is already present, otherwise fills the first free slot; when every slot
     * is taken the id is dropped silently. For example, [3, -1, 5, -1] plus 7 gives [3, 7, 5, -1].
     */
    public static void addEffect(int id) {
        for (int i = 0; i < activeEffects.length; i++) {
            if (activeEffects[i] == id) {
                return;
            }
        }
        for (int i = 0; i < activeEffects.length; i++) {
            if (activeEffects[i] == -1) {
                activeEffects[i] = id;
                return;
            }
        }
    }

    /**
     * Empties every slot that holds id, then uses the loop below to move each non-empty entry into
     * an empty slot directly before it, so icons stay packed toward the front.
     */
    public static void removeEffect(int id) {
        for (int i = 0; i < activeEffects.length; i++) {
            if (activeEffects[i] == id) {
                activeEffects[i] = -1;
                int start = i;
                int key = i;
                // from remains -1 unless some slot holds a value equal to i, and the j >= 0 guard
                // then skips that first pass. For example, removing 2 from [2, 4, -1]: slot 0
                // becomes -1, no slot holds 0, so the shift begins at slot 0, moves 4 left and
                // gives [4, -1, -1].
                int from = -1;
                if (i >= 0) {
                    for (int index = 0; index < activeEffects.length; index++) {
                        if (activeEffects[index] == key) {
                            from = index;
                            break;
                        }
                    }
                }
                // shift the following effects left to close the gap
                for (int j = from; j < activeEffects.length; j++) {
                    if (j >= 0 && j < activeEffects.length - 1
                            && activeEffects[j] == -1
                            && activeEffects[j + 1] != -1) {
                        activeEffects[j] = activeEffects[j + 1];
                        activeEffects[j + 1] = -1;
                    }
                }
            }
        }
    }

    /**
     * Called once per frame from drawHud; it removes any of the first four tracked effects whose
     * start is more than 600000 ms (ten minutes) old. Removing an id that is already gone changes
     * nothing, so repeated calls are harmless.
     */
    private static void expireEffects() {
        for (int i = 0; i < 4; i++) {
            if (clock - effectStartTimes[i] > 600000L) {
                removeEffect(effectIds[i]);
            }
        }
    }

    /**
     * Only type 0 is handled: it counts dialogA entries carrying flag 512 and flag 1024, and
     * clears effect 2 once both counts are above 3.
     */
    public static void checkFirstClear(int type) {
        if (type == 0) {
            int kingdom1 = dialogA.countWithFlag(512);
            int kingdom2 = dialogA.countWithFlag(1024);
            if (kingdom1 > 3 && kingdom2 > 3) {
                removeEffect(2);
            }
        }
    }

    /**
     * Mirror of checkFirstClear for type 0: when either flag count is 3 or less, it adds effect 2
     * and shows a popup. For example, counts 4 and 3 trigger the warning, while counts 4 and 4 do
     * not.
     */
    public static void warnLowResources(int type) {
        if (type == 0) {
            int kingdom1 = dialogA.countWithFlag(512);
            int kingdom2 = dialogA.countWithFlag(1024);
            if (kingdom1 <= 3 || kingdom2 <= 3) {
                addEffect(2);
                Popup.show(65, 16, 180, 1, 5000,
                        getLocalizedString(0, 376));
            }
        }
    }

    /**
     * Sets every slot to the empty marker -1; if the array is created with new int[n], its zeros
     * would otherwise count as occupied by effect 0, so this must run before addEffect.
     */
    public static void clearEffects() {
        for (int i = 0; i < activeEffects.length; i++) {
            activeEffects[i] = -1;
        }
    }

    /**
     * Checks each requirement in turn and shows a different localized message for the first one
     * that fails: player level of at least 7, a valid target, a positive count of goods 9 in
     * dialogB, then enough power. Only when all four pass does it send the request and play the
     * action.
     */
    public static void useSkill() {
        if (currentLevel.level >= 7) {
            if (Battle.target != null
                    && BaseScreen.isValid(Battle.target)) {
                Actor2 gen;
                if ((gen = dialogB.getGoods(9)) == null
                        || gen.count <= 0) {
                    showText(getLocalizedString(1, 206));
                } else if (Battle.power >= Battle.powerCost) {
                    // Defaults to 0, so a target that became invalid since the outer check is sent
                    // as id 0.
                    int targetId = 0;
                    if (Battle.target != null
                            && BaseScreen.isValid(Battle.target)) {
                        targetId = Battle.target.id;
                    }
                    board.sendUseSkill(targetId);
                    // The action played depends on the player's career, for example career 2 plays
                    // action 44.
                    currentLevel
                            .playAction(42 + currentLevel.career);
                    Backdrop.triggerEffect(5);
                } else {
                    showText(getLocalizedString(1, 205));
                }
            } else {
                showText(getLocalizedString(1, 204));
            }
        } else {
            String text;
            showText(text = getLocalizedString(4, 7));
        }
    }

    /**
     * Does nothing without activeDialog. A non-gate creature starts an interaction with the
     * server. A gate that has not been removed either reports the level it requires or walks the
     * player to its target map. targetPending is cleared in every case where activeDialog is set.
     */
    public static void confirmTarget() {
        if (activeDialog != null) {
            if (!((Creature) activeDialog).isGate()) {
                resetLabels();
                showOverlay(3);
                board
                        .sendInteract(activeDialog.id);
                menuIndex = 0;
            } else if (!((Creature) activeDialog)
                    .removed) {
                // The message is the localized prefix followed by the gate's required level
                // number.
                if (((Creature) activeDialog).requiredLevel > Battle.playerRank) {
                    showText(new StringBuffer().append(
                            getLocalizedString(
                                    1, 210))
                            .append(
                                    ((Creature) activeDialog).requiredLevel)
                            .toString());
                } else if (currentLevel.state != 8) {
                    // Walking is not started while the player's state is 8.
                    currentLevel
                            .walkTo(((Creature) activeDialog).targetMap);
                    currentLevel
                            .setMoving(true);
                }
            }
            targetPending = false;
        }
    }

    /**
     * Draws up to three live messages stacked upward, starting 60 pixels above the player's screen
     * position; each later message moves up by the line count so far times its own text height. A
     * null or expired slot is reset to an empty string, which frees it for addTimedMessage.
     */
    private static void drawTimedMessages() {
        int ly = 0;
        TextDraw.setColors(bufferGraphics, -5041,
                -6924519, 4);
        for (int i = 0; i < 3; i++) {
            long delta = timeValues[i] - clock;
            if (labels[i] != null && !labels[i].equals("")
                    && delta > 0L) {
                TextDraw.drawString(bufferGraphics,
                        labels[i],
                        currentLevel.posX
                                - cameraX,
                        currentLevel.posY
                                - cameraY
                                - 60 - ly
                                * TextDraw.textHeight(labels[i]),
                        3);
                ly++;
            } else {
                labels[i] = "";
            }
        }
    }

    /**
     * Puts the text in the first free slot with an expiry of clock plus delta; when all slots are
     * busy, the message is dropped.
     */
    public static void addTimedMessage(String data, long delta) {
        for (int i = 0; i < labels.length; i++) {
            if (labels[i].equals("")) {
                labels[i] = data;
                timeValues[i] = clock + delta;
                return;
            }
        }
    }

    /**
     * idx 0 targets dialogA and idx 1 targets dialogB; any other index, or a null grid, is
     * ignored.
     */
    public static void setMenuLabel(int idx, int color, int founded,
                                    String key) {
        switch (idx) {
            case 0:
                if (dialogA != null) {
                    dialogA.setGoodsText(color, founded,
                            key);
                    return;
                }
                break;
            case 1:
                if (dialogB != null) {
                    dialogB.setGoodsText(color, founded,
                            key);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Passes the same name change to every panel that exists, and also to the page of
     * ItemGrid.entryList selected by pageIndex when that page is within the list and not null.
     */
    public static void broadcastText(int color, String key) {
        ItemGrid cur;
        if (dialogA != null) {
            dialogA.setGoodsName(color, key);
        }
        if (dialogB != null) {
            dialogB.setGoodsName(color, key);
        }
        if (dialogE != null) {
            dialogE.setGoodsName(color, key);
        }
        if (dialogF != null) {
            dialogF.setGoodsName(color, key);
        }
        if (dialogG != null) {
            dialogG.setGoodsName(color, key);
        }
        if (dialogC != null) {
            dialogC.setGoodsName(color, key);
        }
        if (ItemGrid.entryList != null
                && ItemGrid.entryList.size() > ItemGrid.pageIndex
                && (cur = (ItemGrid) ItemGrid.entryList
                .elementAt(ItemGrid.pageIndex)) != null) {
            cur.setGoodsName(color, key);
        }
    }

    public static void setCursor(int cx, int cy) {
        cursorX = cx;
        cursorY = cy;
    }

    /**
     * Resizes the buttons to the current id count first. Confirm on option 0 clears the first four
     * flags and both pending markers, and tells the server the choice for the player's id. Confirm
     * on option 1 just returns to state 30.
     */
    private static void handleMenuInput() {
        int count;
        resizeButtons(count = buttonIds.length);
        if (isKeyDown(196608)) {
            if (dialogSelection == 0) {
                for (int i = 0; i < 4; i++) {
                    enabledFlags[i] = false;
                }
                confirmPending = false;
                cancelPending = false;
                dialogSelection = 0;
                board.sendBoolOp(currentLevel.id, true);
                showOverlay(0);
            } else if (dialogSelection == 1) {
                resetStateStack(30);
                dialogSelection = 0;
            }
        } else if (isKeyDown(262144)) {
            resetStateStack(30);
        } else if (isKeyDown(262144)) {
            resetStateStack(30);
        }
    }

    public static void setScene(int i, boolean key) {
        // Resets the selection state shared with ItemGrid so that no purchase or slot choice from
        // an earlier scene carries over into the new mode.
        hasSelection = false;
        ItemGrid.selecting = false;
        panelMode = i;
        // Restores the slot mapping saved in slotMap and clears the saved copy. This reads dialogA
        // before the null check below, so dialogA must already exist when setScene is called.
        if (dialogA.slotMap != null) {
            dialogA.goodsBySlot = dialogA.slotMap;
            dialogA.slotMap = null;
        }
        pushState(47);
        actionType = 0;
        ItemGrid.chosenSlot = -1;
        // Every mode starts from the same dialogA layout, with its border on and its reserved and
        // index-map state cleared; the cases below may then override the layout.
        if (dialogA != null) {
            dialogA.setLayout(4, 6, 165, 87);
            dialogA.hasBorder = true;
            dialogA.resetReserved();
            dialogA.indexMap = null;
        }
        // Each case picks the panels for mode i: cacheA and cacheB are the panels shown,
        // activePanel receives the cursor, and most cases also set the tab title and set
        // ItemGrid.owner to the player.
        switch (i) {
            case 0:
                cacheA = dialogB;
                cacheB = dialogA;
                activePanel = dialogA;
                dialogA.refreshCursor();
                tabTitle = getLocalizedString(1,
                        691);
                ItemGrid.owner = currentLevel;
                removeEffect(4);
                break;
            case 1:
                // With key false, the previous cacheA and title are kept and only hasSelection is
                // set, so the focus goes back to whichever panel was cached last, if any.
                if (key) {
                    tabTitle = getLocalizedString(1,
                            692);
                    cacheA = dialogB;
                    cacheB = null;
                    ItemGrid.fillStats(currentLevel);
                } else {
                    hasSelection = true;
                }
                if ((activePanel = cacheA) != null) {
                    activePanel.refreshCursor();
                }
                break;
            case 2:
                (cacheB = dialogA).setLayout(2, 8, 80,
                        143);
                activePanel = null;
                break;
            // Hides reserved slots and builds dialogA's index map, which clearScreen later
            // discards. A purchase left in lastGoods is attempted once here and then forgotten.
            case 3:
                dialogA.setLayout(4, 6, 165, 87);
                dialogA.hideReserved = true;
                dialogA.buildIndexMap();
                cacheA = dialogG;
                cacheB = dialogA;
                activePanel = dialogA;
                dialogA.refreshCursor();
                if (ItemGrid.lastGoods != null) {
                    ItemGrid.tryBuy(ItemGrid.lastGoods,
                            -1, -1);
                    ItemGrid.lastGoods = null;
                }
                break;

            case 4:
                cacheA = dialogB;
                activePanel = dialogA;
                cacheB = dialogA;
                dialogA.refreshCursor();
                tabTitle = getLocalizedString(1,
                        693);
                ItemGrid.owner = currentLevel;
                break;
            // Creates two new option menus every time this mode is entered, so no earlier menu
            // state survives.
            case 5:
                ItemGrid.resetPanels(true);
                dialogA.hideReserved = true;
                ItemGrid.menuState = 0;
                ItemGrid.cancelled = false;
                tabTitle = getLocalizedString(1,
                        694);
                cacheB = dialogA;
                activePanel = cacheB;
                activePanel.refreshCursor();
                (optionMenuA = new ItemGrid(0, 6,
                        5)).setLayout(2, 4, 51, 136);
                (optionMenuB = new ItemGrid(0, 6,
                        6)).setLayout(2, 4, 51, 55);
                ItemGrid.owner = currentLevel;
                break;
            case 6:
                ItemGrid.cancelled = false;
                tabTitle = getLocalizedString(1,
                        695);
                (cacheB = dialogA).setLayout(4, 6,
                        166, 90);
                activePanel = cacheB;
                activePanel.refreshCursor();
                (cacheA = dialogE).setLayout(4, 6, 25,
                        88);
                ItemGrid.owner = currentLevel;
                break;
            case 7:
                (ItemGrid.panel = new RankEntry())
                        .setItem(RankEntry.total, 0);
                cacheA = dialogC;
                cacheB = null;
                activePanel = cacheA;
                activePanel.refreshCursor();
                tabTitle = getLocalizedString(1,
                        696);
                ItemGrid.owner = currentLevel;
                break;
            case 8:
                // dialogD is sized from dialogA's slot count and then becomes the bordered panel
                // that holds the cursor.
                if (dialogC == null) {
                    int slots = dialogA.slotCount;
                    dialogD = new ItemGrid(0,
                            slots, 2);
                }
                (ItemGrid.panel = new RankEntry())
                        .setItem(RankEntry.total, 0);
                cacheA = dialogC;
                cacheB = dialogD;
                activePanel = dialogD;
                dialogD.hasBorder = true;
                activePanel.refreshCursor();
                tabTitle = getLocalizedString(1, 566);
                ItemGrid.owner = currentLevel;
                break;

            case 9:
                tabTitle = getLocalizedString(1, 502);
                cacheA = null;
                (cacheB = dialogA).setLayout(4, 6, 44, 90);
                activePanel = cacheB;
                activePanel.refreshCursor();
                ItemGrid.owner = currentLevel;
                break;
            default:
                break;
        }
    }

    /**
     * Centres the view on the player, 160 by 120 being half of the 320 by 240 screen, while the
     * camera is inside the map, then clamps it to 0 through mapWidth - 320 and mapHeight - 240.
     * For example, with mapWidth 800 a player at x 100 gives -60, which is clamped to 0, and at x
     * 780 gives 620, clamped to 480.
     */
    private static void clampCamera() {
        if (currentLevel != null) {
            if (cameraX >= 0 && cameraX <= mapWidth - 320) {
                cameraX = currentLevel.posX - 160;
            }
            if (cameraY >= 0 && cameraY <= mapHeight - 240) {
                cameraY = currentLevel.posY - 120;
            }
            if (cameraX <= 0) {
                cameraX = 0;
            } else if (cameraX >= mapWidth - 320) {
                cameraX = mapWidth - 320;
            }
            if (cameraY <= 0) {
                cameraY = 0;
            } else if (cameraY >= mapHeight - 240) {
                cameraY = mapHeight - 240;
            }
        }
    }

    /**
     * With flag 64 set, only the countdown is drawn and the method returns. Otherwise each option
     * id is turned into localized text and drawn as a menu at y 135 with the current selection,
     * followed by the soft keys.
     */
    private static void drawDialog(Graphics g) {
        int i = 0;
        if (hasFlag(64)) {
            int sec;
            // seconds left of the five second countdown
            if ((sec = (int) (5 - (clock - dialogStartTime) / 1000L)) > 0) {
                MenuRenderer.drawTextWithCursor(g,
                        new StringBuffer().append(
                                "").append(sec)
                                .toString(), 160, 120, 4, 3,
                        true);
            }
            return;
        }
        if (clock - dialogStartTime >= dialogTimeout
                && hasFlag(64)) {
            return;
        }
        String[] menuText = new String[optionTextIds.length];
        if (hasFlag(64)) {
            menuText[0] = new StringBuffer().append(
                    getLocalizedString(0, optionTextIds[0]))
                    .append("(").append(5).append(")")
                    .toString();
        } else {
            menuText[0] = getLocalizedString(0, optionTextIds[0]);
        }
        for (i = 1; i < optionTextIds.length; i++) {
            menuText[i] = getLocalizedString(0, optionTextIds[i]);
        }
        MenuRenderer.drawMenu(g, menuText, 135,
                dialogSelection, true, true);
        MenuRenderer.drawSoftKeys(g, 2, -1);
    }

    /**
     * Only acts when the screen is idle. The cancel mask closes the dialog, and so does confirm,
     * after sending the script callback first if the selected entry asks for it. Up and down then
     * move menuIndex with wraparound.
     */
    private static void handleInput() {
        if (!isIdle()) {
            return;
        }
        int count = menuItems.length;
        if (isKeyDown(262144)) {
            // State 3 is left without calling clearDialogState; every other state is cleared
            // before it is marked closed with -1.
            if (dialogState != 3) {
                clearDialogState();
            }
            dialogState = -1;
        }
        if (isKeyDown(196608)) {
            if (menuIndex > count) {
                if (dialogState != 3) {
                    clearDialogState();
                }
                dialogState = -1;
            }
            int action;
            // Only code 3009 with a pending priority sends a reply, made of the callback id and
            // the selected entry's countArray value; priority is then zeroed so the reply is not
            // sent twice.
            if ((action = labelXs[menuIndex]) == 3009) {
                if (priority != 0) {
                    int gainId = countArray[menuIndex];
                    board.sendTwoInts(priority, gainId);
                    new StringBuffer().append(
                            "send script dialog callback id").append(priority).append(" menuItemId=").append(gainId).toString();
                    priority = 0;
                }
                if (dialogState != 3) {
                    clearDialogState();
                }
                dialogState = -1;
            } else {
                if (dialogState != 3) {
                    clearDialogState();
                }
                dialogState = -1;
            }
        }
        boolean flagA = false;
        boolean flagB = false;
        boolean flagC = false;
        navigate(false, flagB);
        if (menuItems != null) {
            if (isKeyDown(16388)) {
                scrollingDown = false;
                // Moving up from the first entry wraps to the last; for example, with 4 entries,
                // index 0 becomes 3.
                if (--menuIndex < 0) {
                    menuIndex = count - 1;
                }
            } else if (isKeyDown(33024)) {
                scrollingDown = true;
                if (++menuIndex >= count) {
                    menuIndex = 0;
                }
            }
        }
    }

    /**
     * Style 0 draws the unit's avatar animation clipped to a 19 by 19 box centred at cx + 9, cy +
     * 9, using the gender as pose for players, and then restores the full-screen clip. Any other
     * style draws a frame from sprite 15 and requires key to be a Battle.
     */
    public static void drawUnitIcon(Graphics g, BaseScreen key, int cx,
                                    int cy, int style) {
        if (key == null) {
            return;
        }
        if (style == 0) {
            if (key.avatar == null) {
                return;
            }
            g.setClip(cx, cy, 19, 19);
            byte pose = 0;
            if (key.isPlayer()) {
                pose = ((Battle) key).gender;
            }
            key.avatar.setAction(key.action);
            key.avatar.draw(g, pose, cx + 9, cy + 9, 0);
            g.setClip(0, 0, 320, 240);
            return;
        }
        (SpriteCache.getSprite(15)).drawFrame(
                g, style * 6 + 2 * ((Battle) key).career
                        + ((Battle) key).gender, cx, cy, 0);
    }

    /**
     * Paints one frame of the HUD over the scene, and also updates the board's target and runs
     * effect expiry, so it must be called every frame for timers to advance.
     */
    private static void drawHud() {
        int j2 = 0;
        board.updateTarget(Battle.target);
        screenGraphics2.setClip(0, 0, 320, 240);
        Backdrop.setFillColor(-939524096);
        Backdrop.fillAlphaRect(bufferGraphics, 0, 216, 320, 24);
        // j2 is 1 unless board has a connection and isConnecting() is true; only in that case are
        // the state-specific soft keys below chosen.
        if (board != null
                && board.connection != null
                && board.isConnecting()) {
            j2 = 0;
        } else {
            j2 = 1;
        }
        if (j2 != 0) {
            MenuRenderer.drawSoftKeys(bufferGraphics, 2, -1);
        } else if (isTopState(30)) {
            if (isDialogOpen()) {
                MenuRenderer.drawSoftKeys(bufferGraphics, 2, 3);
            } else if (MenuScreen.newMail) {
                // blinking notification icon
                j2 = animFrame2 % 4 < 2 ? 1 : 0;
                MenuRenderer.drawSoftKeys(bufferGraphics, 41, -1);
                canvasHost.drawFrame(134 + j2,
                        290, 218, 0);
            } else if (history.size() > 0) {
                // Every notice blinks with the same rule, where animFrame2 % 4 < 2 switches frames
                // every two ticks. The order of checks decides which notice wins: mail, then
                // history, then a new item, then a notice.
                j2 = animFrame2 % 4 < 2 ? 1 : 0;
                MenuRenderer.drawSoftKeys(bufferGraphics, 41, -1);
                canvasHost.drawFrame(136 + j2,
                        290, 218, 0);
            } else if (InventoryScreen.hasNewItem) {
                j2 = animFrame2 % 4 < 2 ? 1 : 0;
                MenuRenderer.drawSoftKeys(bufferGraphics, 41, -1);
                canvasHost.drawFrame(132 + j2,
                        290, 218, 0);
            } else if (MenuScreen.newNotice) {
                j2 = animFrame2 % 4 < 2 ? 1 : 0;
                MenuRenderer.drawSoftKeys(bufferGraphics, 41, -1);
                canvasHost.drawFrame(134 + j2,
                        290, 218, 0);
            } else {
                MenuRenderer.drawSoftKeys(bufferGraphics, 41, 31);
            }
        } else if (isTopState(10)) {
            MenuRenderer.drawSoftKeys(bufferGraphics, 2, 38);
        } else if (isTopState(27)
                || isTopState(26)
                || isTopState(24)
                || isTopState(7)) {
            MenuRenderer.drawSoftKeys(bufferGraphics, 2, -1);
        } else if (isTopState(23)
                || isTopState(29)) {
            MenuRenderer.drawSoftKeys(bufferGraphics, -1,
                    -1);
        } else {
            MenuRenderer.drawSoftKeys(bufferGraphics, -1, 3);
        }
        int l = animFrame;
        screenGraphics2.setClip(0, 0, 320, 240);
        // The direction marker appears only for a set destination, with no auto-move and option 7
        // at 0; a direction outside 0 to 7 clears the destination instead, so it is not checked
        // again.
        if (Battle.destX != -1
                && Battle.destY != -1
                && !Battle.autoMoving
                && OptionsMenu.valueIndexes[7] == 0) {
            int f;
            if ((f = BaseScreen.directionTo(
                    currentLevel.posX,
                    currentLevel.posY, Battle.destX,
                    Battle.destY)) < 0 || f >= 8) {
                Battle.destX = -1;
                Battle.destY = -1;
            } else {
                buttons[f].draw(bufferGraphics,
                        currentLevel.posX - cameraX,
                        currentLevel.posY - cameraY);
                buttons[f].advance();
            }
        }
        // The player and target panels are drawn only when option 2 is on; otherwise only the
        // common HUD parts below are drawn.
        if (OptionsMenu.getOptionValue(2) != 0) {
            (SpriteCache.getSprite(15)).drawFrame(
                    2 * currentLevel.career
                            + currentLevel.gender, 0, 0, 0);
            canvasHost.drawFrame(123, 0, 0, 0);
            screenGraphics2.setColor(16711680);
            screenGraphics2
                    .fillRect(46, 28, barWidthA, 2);
            screenGraphics2.setColor(255);
            screenGraphics2
                    .fillRect(44, 33, barWidthB, 2);
            screenGraphics2.setColor(2089441);
            screenGraphics2
                    .fillRect(43, 237, barWidthD, 2);
            TextDraw.selectFont((byte) 1);
            // At 1000 power or more the power bar alternates between white and its normal colour
            // every 250 ms.
            if (Battle.power >= 1000) {
                if (clock % 500L < 250L) {
                    screenGraphics2.setColor(16777215);
                } else {
                    screenGraphics2.setColor(11460608);
                }
            } else {
                screenGraphics2.setColor(11460608);
            }
            screenGraphics2
                    .fillRect(43, 38, barWidthC, 2);
            TextDraw.setFont(2);
            TextDraw.drawString(screenGraphics2,
                    new StringBuffer().append("").append(
                            currentLevel.level)
                            .toString(), 46, 20, 2);
            if (Battle.target != null && !Battle.target.removed
                    && !Battle.target.isHidden()) {
                drawUnitIcon(screenGraphics2,
                        Battle.target, 230, 18, 0);
                // A neutral target gets only a frame, while other targets also get their two bars
                // and their level.
                if (Battle.target.isNeutral()) {
                    canvasHost.drawFrame(16, 190, 3, 0);
                } else {
                    canvasHost.drawFrame(15, 190, 3, 0);
                    screenGraphics2
                            .setColor(16711680);
                    screenGraphics2.fillRect(
                            193, 30, avatarW, 2);
                    screenGraphics2.setColor(255);
                    screenGraphics2.fillRect(
                            195, 35, avatarH, 2);
                    if (!Battle.target.isNeutral()) {
                        byte activeA;
                        if (Battle.target.isPlayer()) {
                            activeA = ((Battle) Battle.target).level;
                        } else {
                            activeA = ((Monster) Battle.target).level;
                        }
                        TextDraw.setFont(2);
                        TextDraw
                                .drawString(screenGraphics2,
                                        new StringBuffer()
                                                .append(
                                                        activeA)
                                                .append("")
                                                .toString(),
                                        226, 19, 3);
                        TextDraw
                                .selectFont((byte) 1);
                    }
                }
            }
            currentLevel.drawStatus();
        }
        drawTimedMessages();
        if (showPlayerValue) {
            TextDraw.setFont(3);
            TextDraw.setStyle(0);
            MenuRenderer.drawLabel(screenGraphics2,
                    new StringBuffer().append("")
                            .append(currentLevel.floatingValue)
                            .toString(),
                    currentLevel.posX - cameraX,
                    currentLevel.posY - cameraY
                            - 65, 0, 3);
            // The floating value stays visible until the renderer's tick count reaches 0.
            if (MenuRenderer.tickCount == 0) {
                showPlayerValue = false;
            }
            TextDraw.setStyle(0);
            TextDraw.selectFont((byte) 1);
        }
        if (questProgressVisible) {
            if (messageTimerStart) {
                // Starts the five-second timer on the first frame after messageTimerStart is set.
                lastValue = clock;
                messageTimerStart = false;
            }
            int offset = 0;
            for (int i = 0; i < messageGroups.size(); i++) {
                Character group;
                if ((group = (Character) messageGroups.elementAt(i)) != null) {
                    for (int j = 0; j < group.tasks.size(); j++) {
                        QuestGoal goal;
                        if ((goal = (QuestGoal) group.tasks.elementAt(j)).visible) {
                            TextDraw.setColors(bufferGraphics, -5041,
                                    -6924519, 4);
                            // Type 0 goals always show their progress, type 1 goals only while
                            // current does not exceed required. The offset still grows by 13
                            // pixels for every visible goal, so a hidden type 1 line leaves a gap.
                            if (goal.type == 0) {
                                TextDraw.drawString(bufferGraphics,
                                        new StringBuffer().append(getLocalizedString(1, 217))
                                                .append(goal.name).append("\uff1a")
                                                .append(goal.current).append("/")
                                                .append(goal.required).toString(),
                                        currentLevel.posX - cameraX,
                                        currentLevel.posY - cameraY
                                                - TextDraw.lineHeight(3) - offset, 3);
                            } else if (goal.type == 1 && goal.current <= goal.required) {
                                TextDraw.drawString(bufferGraphics,
                                        new StringBuffer().append(getLocalizedString(1, 218))
                                                .append(goal.name).append("\uff1a")
                                                .append(goal.current).append("/")
                                                .append(goal.required).toString(),
                                        currentLevel.posX - cameraX,
                                        currentLevel.posY - cameraY
                                                - TextDraw.lineHeight(3) - offset, 3);
                            }
                            offset += 13;
                        }
                    }
                }
            }
            // hide the progress lines five seconds after they appeared
            if (clock - lastValue > 5000L && lastValue != 0L) {
                for (int i = 0; i < messageGroups.size(); i++) {
                    Character group = (Character) messageGroups.elementAt(i);
                    for (int j = 0; j < group.tasks.size(); j++) {
                        QuestGoal goal;
                        (goal = (QuestGoal) group.tasks.elementAt(j)).visible = false;
                    }
                }
                questProgressVisible = false;
                messageGroups.removeAllElements();
            }
        }
        drawIndicators();
        PageCacheScreen.paintSlots(
                screenGraphics2,
                PageCacheScreen.slots[PageCacheScreen.pendingAction],
                PageCacheScreen.pendingAction,
                88, 217, 19, null, 0, 0, true);
        // Reset every frame; clearScreen sets it to 3 for the next frame.
        animFrame = 0;
        if (OptionsMenu.getOptionValue(1) == 1) {
            canvasHost.drawFrame(124, 266, 9, 0);
            effectRenderer.paint(screenGraphics2);
        }
        if (hasFlag(32)
                && scoreVisible) {
            TextDraw.setFont(3);
            TextDraw.setStyle(1);
            TextDraw.drawString(bufferGraphics,
                    new StringBuffer().append("").append(
                            pendingTimer)
                            .toString(), 140, 5, 1);
            TextDraw.setStyle(0);
            TextDraw.setStyle(3);
            TextDraw.drawString(bufferGraphics,
                    new StringBuffer().append("").append(
                            enemyScore)
                            .toString(), 180, 5, 1);
            TextDraw.setStyle(0);
            TextDraw.selectFont((byte) 1);
            (SpriteCache.getSprite(11)).drawFrame(
                    screenGraphics2, 7, 152, 5, 0);
            TextDraw.setStyle(0);
            TextDraw.selectFont((byte) 1);
        }
        if (hasAnyFlag()
                && !scoreVisible) {
            TextDraw.setColors(bufferGraphics, -6924519, -1, 4);
            TextDraw.drawString(bufferGraphics,
                    getLocalizedString(1, 658), 160, 4,
                    17);
        }
        int i = 0;
        // Only non-empty slots are drawn, and each draws the frame whose number equals its effect
        // id, so the ids must be valid frames of sprite 27.
        for (int j = 0; j < activeEffects.length; j++) {
            if (activeEffects[j] != -1) {
                (SpriteCache.getSprite(27))
                        .drawFrame(activeEffects[j],
                                45 + i * 15, 1, 0);
                i++;
            }
        }
        // A small indicator is drawn while Character.queue has any entries.
        if (Character.queue != null
                && Character.queue.size() > 0) {
            Backdrop.setFillColor(-939524096);
            Backdrop.fillAlphaRect(bufferGraphics, 266, 70, 43, 15);
            canvasHost.drawFrame(193, 268, 72, 0);
        }
        expireEffects();
        MenuRenderer.drawCountdown(bufferGraphics, 185, 68, 50, 25,
                0L, new StringBuffer()
                        .append((String) null)
                        .append("\n")
                        .toString(), false);
    }

    /**
     * Resets the cursors of cacheA and cacheB before dropping them, discards dialogA's reserved
     * and index-map state set by setScene, and returns the state stack to 30. clearCount is reset
     * only when countClears is set.
     */
    public static void clearScreen() {
        ItemMenu.clear();
        Holder.reset();
        if (cacheA != null) {
            cacheA.resetCursor();
        }
        if (cacheB != null) {
            cacheB.resetCursor();
        }
        cacheA = null;
        cacheB = null;
        activePanel = null;
        if (dialogA != null) {
            dialogA.resetReserved();
            dialogA.indexMap = null;
        }
        resetLabels();
        resetStateStack(30);
        counter = 0;
        awaitingConfirm = true;
        if (countClears) {
            clearCount = 0;
        }
        animFrame = 3;
    }

    /**
     * The id sent is the player's account for nodeId 0, and activeDialog's id for nodeId 1 when
     * one exists; any other case sends 0. Sending also sets drawPending and returns the menu
     * selection to the top.
     */
    public static void sendCommand(int op, int mType, int mapId, byte nodeId) {
        int u = 0;
        if (nodeId == 0) {
            u = Account.id;
        } else if (nodeId == 1 && activeDialog != null) {
            u = activeDialog.id;
        }
        board.sendCommand(u, op, mType, mapId, nodeId);
        drawPending = true;
        menuIndex = 0;
    }

}
