/*
 * Game keeps the client's shared screen and session state in static fields and runs three jobs
 * each frame. drawScreen paints the screen picked by the state on top of stateStack, mostly into
 * Backdrop.backBuffer, then paints the shared overlays. runUpdate counts ticks, runs the fade
 * countdown and watches the network link held by board, retrying, aborting or resetting when it
 * fails. handleKeys handles the global keys, updates game objects and works out the HUD bar and
 * avatar sizes. Because every field is static, values written by one method (countY, panelState,
 * listLevels, bar widths) are read by the others on later calls.
 */
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Game extends Backdrop implements Tables
{
    /**
     * Taken once, when the class is initialised, from the height of smallFont.
     */
    public static int fontHeight = ((Game) (null)).smallFont.getHeight();
    public static boolean paused = false;
    public static boolean needsRedraw2;
    public static boolean active = true;
    /**
     * Time value copied into animStartTime when a panel animation finishes.
     */
    static long clock;
    public static SpriteSheet canvasHost;
    public static Sprite buttonBlue;
    public static Sprite buttonYellow;
    public static Sprite activeSprite;
    public static Sprite backButton;
    public static Sprite buttonExtra;
    static String currentTitle;
    static int scrollIndex;
    public static Image backgroundImage;
    public static Graphics screenGraphics;
    public static int drawState;
    public static int animFrame;
    public static String messageTitle;
    public static String detailText;
    public static String menuItems[];
    public static int labelXs[];
    public static int levelArray[];
    public static int curY;
    /**
     * Set by handleKeys on the call where counter reaches 3.
     */
    private static boolean drawPending;
    /**
     * Screen states; the entry at stateIndex picks the drawScreen branch that runs.
     */
    private static int stateStack[];
    private static byte stateIndex;
    /**
     * Cleared at the start of every drawScreen; its negation is passed to EffectLayer.renderAll at
     * the end.
     */
    private static boolean drawnOnce;
    public static byte colorIndex;
    /**
     * Button ids for the indexed dialogs; countY indexes the highlighted one.
     */
    static int buttonIds[];
    /**
     * Counts handleKeys calls and triggers drawPending when it equals 3.
     */
    private static int counter;
    public static ItemGrid dialogF;
    public static ItemGrid dialogG;
    public static int cursorX;
    public static int cursorY;
    private static boolean hasSelection;
    public static int panelMode;
    public static String tabTitle;
    public static ItemGrid cacheA;
    public static ItemGrid cacheB;
    public static ItemGrid activePanel;
    public static String label;
    public static int actionType;
    public static int bannerTimer;
    /**
     * Countdown run by runUpdate while above 1: it sends a board message on reaching 8 and calls
     * resetAll on reaching 2.
     */
    private static byte fadeCounter;
    static String pendingName;
    private static String nameText;
    /**
     * Four HUD bar lengths in pixels, set in handleKeys and capped at 49, 49, 44 and 234.
     */
    private static int barWidthA;
    private static int barWidthB;
    private static int barWidthC;
    private static int barWidthD;
    /**
     * Focused actor's health and mana percentages scaled to 36 and 34 pixels.
     */
    private static int avatarW;
    private static int avatarH;
    public static long effectStartTimes[];
    public static int pendingTimer;
    public static int enemyScore;
    public static Vector history;
    /**
     * Height of the message box in state 1; also used to centre the box when there are no menu
     * items.
     */
    private static int labelHeight;
    static Graphics screenGraphics2;
    static int animFrame2;
    public static PacketHandler board;
    private static EffectRenderer effectRenderer;
    private static EffectRenderer activeState;
    static int resultType;
    /**
     * The entry at bufferIndex tells runUpdate how to react to failures: 10 aborts the team menu
     * and 11 forces a reconnect.
     */
    private static int intBuffer[];
    private static int bufferIndex;
    static Battle currentLevel;
    static int countY;
    public static int sessionCount;
    public static boolean choiceA;
    public static boolean choiceB;
    public static boolean choiceC;
    public static boolean choiceD;
    public static boolean choiceE;
    public static boolean choiceF;
    private static boolean animating;
    /**
     * Index into StatsTable.table of the row being revealed in the animated stats panel; it stops
     * advancing at 5.
     */
    private static int animStep;
    private static int choiceY;
    /**
     * Y position of the row being revealed; it moves down as animStep advances.
     */
    private static int animY;
    private static long animStartTime;
    public static boolean needsRedraw;
    /**
     * Each row is revealed key column first, then value column; these record which has finished.
     */
    private static boolean keyColumnDone;
    private static boolean valueColumnDone;
    /**
     * Phase of the animated stats panel: 0 while rows appear, 1 while the closing sprite plays, 2
     * once finished.
     */
    public static int panelState;
    static EntryInfo entryInfo;
    private static Sprite progressBar;
    public static String fileName;
    public static int iconIdsA[];
    public static int iconIdsB[];
    public static String iconLabels[];
    public static int iconCounts[];
    /**
     * Flat array read two entries at a time, (list state, row), indexed by highlightIndex.
     */
    public static int highlightPairs[];
    public static boolean highlightEnabled;
    public static int highlightIndex;
    public static boolean canContinue;
    public static Sprite healthBar;
    public static boolean hintPending;
    public static boolean hintsEnabled;
    private static int tickCount;
    private static int levelList[];
    /**
     * listState identifies the list being shown; listSelection is the highlighted row;
     * listShowsIds picks ids or labels.
     */
    private static int listState;
    private static int listSelection;
    private static int listLevels[];
    private static boolean listShowsIds;
    private static String listLabels[];
    public static String dialogTitle;
    public static int confirmDefault;
    public static String hintText;
    public static String footerText;
    public static String extraText;
    public static int confirmX;
    public static int confirmY;
    public static String hintLines[];
    /**
     * When true, drawScreen draws the confirm dialog over every screen.
     */
    public static boolean confirmVisible;

    // Draws the screen for the state on top of the state stack, then the shared overlays.
    private static void drawScreen()
    {
        // Reset each frame, so renderAll receives true unless drawnOnce is set again during this
        // call.
        drawnOnce = false;
        switch(stateStack[stateIndex])
        {
        // Summary panel: three stat columns, two bars and a progress sprite that ends the panel's
        // animation.
        case 29:
            renderWorld();
            Graphics graphics2 = Backdrop.backBuffer;
            resetPending();
            // Full-screen clip is set before and after the panel, so the labels and bars after it
            // draw on the whole 320x240 area whatever clip was in place before.
            graphics2.setClip(0, 0, 320, 240);
            MenuRenderer.drawPanel(graphics2, 30, 20, 260, 190, true, fileName, true, new int[] {
                125
            }, (byte)0);
            graphics2.setClip(0, 0, 320, 240);
            TextDraw.setColorPair(graphics2, -597591, -13032703, 4);
            TextDraw.drawString(graphics2, getLocalizedString(1, 664), 78, 50, 4);
            Backdrop.drawBackdrop(graphics2);
            Backdrop.drawBar(160, 43, 0, 50, 8941627, 14600340, 16);
            Backdrop.drawBar(160, 93, 0, 50, 8941627, 14600340, 32);
            // Left column from labelsA with iconIdsA, right column from iconLabels with
            // iconCounts, and lower rows from labelsB with iconIdsB.
            drawStatRows(graphics2, 78, 66, 16, StatsTable.labelsA, iconIdsA, true);
            drawStatRows(graphics2, 172, 50, 16, iconLabels, iconCounts, true);
            drawStatRows(graphics2, 78, 160, 16, StatsTable.labelsB, iconIdsB, false);
            progressBar.draw(graphics2, 230, 173);
            // The sprite is advanced after drawing; once it finishes, the panel moves to phase 2
            // and the finish time is taken from clock.
            progressBar.update();

            if(progressBar.isFinished())
            {
                animating = false;
                panelState = 2;
                animStartTime = clock;
            }
            break;

        case 48:
            RankEntry.paintList(screenGraphics2);
            break;

        case 33:
            renderWorld();
            drawPrompt(Backdrop.backBuffer, getLocalizedString(0, 162), getLocalizedString(1, 780));
            break;

        case 31:
            renderWorld();
            MenuRenderer.drawSoftKeys(Backdrop.backBuffer, 2, 3);
            // Result messages: 0 and any value other than 1 show fixed texts; 1 shows a formatted
            // text with the menu title and the bonus balance.
            if(resultType == 0)
            {
                MenuRenderer.drawInfoBox(Backdrop.backBuffer, getLocalizedString(1, 245), 150, 70, true, getLocalizedString(0, 162), true);
                break;
            }

            if(resultType == 1)
            {
                MenuRenderer.drawInfoBox(Backdrop.backBuffer, StringUtil.format(getLocalizedString(1, 246), MenuRenderer.title, Battle.bonusBalance), 150, 70, true, getLocalizedString(0, 162), true);
                break;
            }

            MenuRenderer.drawInfoBox(Backdrop.backBuffer, getLocalizedString(1, 247), 150, 70, true, getLocalizedString(0, 162), true);
            break;

        case 51:
            MenuScreen.drawHud(screenGraphics2);
            break;

        case 49:
            MenuScreen.paint(screenGraphics2);
            break;

        case 50:
            MenuScreen.drawDialPad(screenGraphics2);
            break;

        case 37:
            MenuRenderer.drawInfoBox(Backdrop.backBuffer, getLocalizedString(1, 708), 150, 50, false, null, true);
            break;

        case 9:
            renderWorld();
            String actions1[] = {
                getLocalizedString(0, 2), getLocalizedString(0, 39)
            };
            // Two-button dialog whose text is nameText plus a fixed suffix; countY marks the
            // chosen button.
            MenuRenderer.drawButtonDialog(Backdrop.backBuffer, (new StringBuffer()).append(nameText).append(getLocalizedString(0, 152)).toString(), actions1, countY, 100, true, getLocalizedString(0, 62), true);
            break;

        case 68:
            renderWorld();
            drawMenuList(Backdrop.backBuffer);
            break;

        case 17:
            renderWorld();
            Graphics graphics3 = Backdrop.backBuffer;
            MenuRenderer.drawIndexedDialog(graphics3, (new StringBuffer()).append(getLocalizedString(0, 153)).append(getLocalizedString(0, 161)).toString(), buttonIds, countY, 135, true, getLocalizedString(0, 62), true);
            MenuRenderer.drawSoftKeys(graphics3, -1, -1);
            break;

        case 76:
            Reminder.paintList(screenGraphics2);
            break;

        case 36:
            renderWorld();
            Graphics graphics4 = Backdrop.backBuffer;
            MenuRenderer.drawIndexedDialog(graphics4, getLocalizedString(0, 306), buttonIds, countY, 100, true, getLocalizedString(0, 162), true);
            break;

        case 73:
            renderWorld();
            showOptionsMenu();
            break;

        case 43:
            OptionsMenu.paintMenu(Backdrop.backBuffer);
            break;

        case 45:
            renderWorld();
            Graphics graphics5 = Backdrop.backBuffer;
            MenuRenderer.drawIndexedDialog(graphics5, getLocalizedString(1, 214), buttonIds, countY, 100, true, getLocalizedString(0, 162), true);
            break;

        case 46:
            renderWorld();
            Graphics graphics6 = Backdrop.backBuffer;
            MenuRenderer.drawIndexedDialog(graphics6, getLocalizedString(1, 215), buttonIds, countY, 100, true, getLocalizedString(0, 162), true);
            break;

        case 44:
            OptionsMenu.paintSlider(Backdrop.backBuffer);
            break;

        case 35:
            renderWorld();
            drawPrompt(Backdrop.backBuffer, getLocalizedString(1, 233), getLocalizedString(1, 234));
            break;

        case 69:
            renderWorld();
            Graphics graphics7 = Backdrop.backBuffer;
            MenuRenderer.drawIndexedDialog(graphics7, dialogTitle, buttonIds, countY, 140, true, getLocalizedString(1, 232), true);
            break;

        case 82:
            renderWorld();
            drawQuickGuide(Backdrop.backBuffer);
            break;

        case 72:
        case 81:
            Holder.paint(Backdrop.backBuffer);
            break;

        case 30:
            renderWorld();
            drawTutorialHint();
            break;

        // sessionCount picks the sub-screen: 1 is the plain menu, 2 the menu with a choice
        // message, 6 the animated stats reveal.
        case 28:
            switch(sessionCount)
            {
            case 1:
                drawMenu(Backdrop.backBuffer);
                break;

            case 2:
                drawMenu(Backdrop.backBuffer);
                Graphics graphics = Backdrop.backBuffer;
                String s1 = getLocalizedString(1, 260);
                String actions2[] = {
                    getLocalizedString(1, 261), getLocalizedString(1, 262)
                };
                // The flags are checked in order A to F, and the first one that is true picks the
                // message; with none set, the default text stays.
                if(choiceA)
                {
                    s1 = getLocalizedString(1, 263);
                } else
                if(choiceB)
                {
                    s1 = getLocalizedString(1, 264);
                } else
                if(choiceC)
                {
                    s1 = getLocalizedString(1, 265);
                } else
                if(choiceD)
                {
                    s1 = getLocalizedString(1, 266);
                } else
                if(choiceE)
                {
                    s1 = getLocalizedString(1, 267);
                } else
                if(choiceF)
                {
                    s1 = getLocalizedString(1, 268);
                }
                // Only choiceA gives a two-button dialog, using choiceY as its selection; the
                // other cases show an info box with no buttons.
                if(choiceA)
                {
                    MenuRenderer.drawButtonDialog(graphics, s1, actions2, choiceY, 170, true, getLocalizedString(1, 249), false);
                } else
                {
                    MenuRenderer.drawInfoBox(graphics, s1, 170, 100, true, getLocalizedString(1, 249), false);
                }
                break;

            case 6:
                Graphics graphics1 = Backdrop.backBuffer;
                // Clip per phase: phase 0 covers the panel, phase 1 the lower part and phase 2 a
                // footer strip; phases 1 and 2 force the header to be repainted every frame.
                switch(panelState)
                {
                case 0:
                    graphics1.setClip(66, 12, 188, 216);
                    break;

                case 1:
                    graphics1.setClip(0, 143, 320, 108);
                    needsRedraw = true;
                    break;

                case 2:
                    graphics1.setClip(0, 213, 320, 20);
                    needsRedraw = true;
                    break;
                }
                // Header background and title are drawn only when requested, then the request is
                // cleared.
                if(needsRedraw)
                {
                    canvasHost.draw(graphics1, 101, 66, 12, 0);
                    graphics1.setColor(2099456);
                    TextDraw.setStyle((byte)1);
                    TextDraw.setColorPair(graphics1, -5041, -6924519, 4);
                    TextDraw.drawString(graphics1, TextDraw.text, 105, 17);
                    needsRedraw = false;
                }
                // Only one column animates at a time: the key text until drawAnimatedRow returns
                // true, then the value text.
                if(!keyColumnDone)
                {
                    keyColumnDone = MenuRenderer.drawAnimatedRow(graphics1, StatsTable.table[animStep][0], 155, animY, 1, 5378067, false, 8);
                } else
                if(!valueColumnDone)
                {
                    valueColumnDone = MenuRenderer.drawAnimatedRow(graphics1, StatsTable.table[animStep][1], 165, animY, 1, 0, true, 4);
                }
                // When both columns are done the row advances. Row offsets from the start of animY
                // come out as 0, 20, 40, 60, 125, 145: every step adds 20 except the step to
                // animStep 4, which adds 65. At animStep 5 there is no further step; the panel
                // moves to phase 1 unless it is already in phase 2.
                if(keyColumnDone && valueColumnDone && animStep <= 5)
                {
                    keyColumnDone = false;
                    valueColumnDone = false;
                    if(animStep >= 5)
                    {
                        if(panelState != 2)
                        {
                            animating = true;
                            panelState = 1;
                        }
                    } else
                    if(++animStep <= 3 || animStep != 4)
                    {
                        animY += 20;
                    } else
                    {
                        animY += 65;
                    }
                }
                // In phase 1 the last two rows are drawn in full at animY-20 and animY, matching
                // the last 20-pixel step, while activeSprite plays; when it finishes the panel
                // moves to phase 2.
                if(animating && panelState == 1)
                {
                    TextDraw.setColorPair(graphics1, 5378067, -1, -1);
                    TextDraw.drawString(graphics1, StatsTable.table[4][0], 155, animY - 20, 8);
                    TextDraw.drawString(graphics1, StatsTable.table[5][0], 155, animY, 8);
                    TextDraw.setWidth(3);
                    TextDraw.setMode(5);
                    TextDraw.drawString(graphics1, StatsTable.table[4][1], 165, animY - 20, 4);
                    TextDraw.drawString(graphics1, StatsTable.table[5][1], 165, animY, 4);
                    TextDraw.setMode(0);
                    activeSprite.draw(graphics1, 204, 183);
                    if(activeSprite.isFinished())
                    {
                        animating = false;
                        panelState = 2;
                        animStartTime = clock;
                    }
                }
                TextDraw.setStyle((byte)1);
                // Blinking prompt in phase 2: shown while animFrame2 mod 10 is below 5, so frames
                // 0-4 of every ten show it and frames 5-9 hide it.
                if(animFrame2 % 10 < 5 && panelState == 2)
                {
                    TextDraw.setColorPair(graphics1, 0, -1, -1);
                    TextDraw.drawString(graphics1, getLocalizedString(1, 270), 108, 214);
                }
                break;
            }
            break;

        // Item panel whose layout depends on panelMode; x and x2 are header coordinates that start
        // at 41 and 140.
        case 47:
            Graphics graphics8;
            int x = 41;
            int x2 = 140;
            MenuRenderer.drawOverlayImage(graphics8 = screenGraphics2, 2, 3, tabTitle, true, hasSelection);
            MenuRenderer.drawBackground(graphics8);
            if(2 == panelMode)
            {
                ItemGrid.drawPager(graphics8);
            }
            if(cacheA != null)
            {
                cacheA.draw(graphics8);
            }
            if(cacheB != null)
            {
                cacheB.draw(graphics8);
            }
            // Header positions by mode: 5 gives x 56; 2 gives x2 86 and x 115; 3 gives x 50; 1
            // gives x 38 after the stats; 6 gives x2 156 and x 41; 9 gives x2 24 and x 50.
            if(5 == panelMode)
            {
                x += 15;
            }
            if(2 == panelMode)
            {
                x2 = 86;
                x = 115;
            }
            if(3 == panelMode)
            {
                x = 50;
            }
            if(panelMode == 1)
            {
                ItemGrid.drawStats(graphics8);
                x -= 3;
            }
            if(panelMode == 6)
            {
                x2 = 156;
                x = 41;
            }
            if(panelMode == 9)
            {
                x2 = 24;
                x = 50;
            }
            // ItemGrid.owner is cast to Battle here, which requires it to be a Battle whenever its
            // mode is 0 in modes 0, 1 and 4.
            if((panelMode == 1 || panelMode == 0 || panelMode == 4) && ItemGrid.owner.mode == 0)
            {
                MenuRenderer.drawListItem(graphics8, (Battle)ItemGrid.owner);
            }
            // Balance boxes are left out in modes 7 and 3, and in mode 1 when the owner is not
            // currentLevel.
            if((panelMode != 1 || currentLevel == ItemGrid.owner) && panelMode != 7 && panelMode != 3)
            {
                if(panelMode == 0 || panelMode == 4 || panelMode == 1)
                {
                    MenuRenderer.drawBoxWithShadow(graphics8, Battle.primaryBalance, 2, 32, 188, 112, true, false);
                    MenuRenderer.drawBoxWithShadow(graphics8, Battle.secondaryBalance, 9, 174, 188, 112, true, false);
                } else
                {
                    // k2 defaults to the primary balance; price type 0 shows the bonus balance, 1
                    // the level's personal balance, 9 the secondary balance, 2 keeps the primary
                    // balance, and any other type shows ItemGrid.shownBalance.
                    int k2 = Battle.primaryBalance;
                    int d2 = 0;
                    int e2 = 0;
                    if(panelMode == 2)
                    {
                        // which balance the shop shows depends on the selected price type
                        int shownType;
                        if((shownType = ItemGrid.balanceType) == 0)
                        {
                            k2 = Battle.bonusBalance;
                        } else
                        if(shownType == 1)
                        {
                            k2 = currentLevel.personalBalance;
                        } else
                        if(shownType == 9)
                        {
                            k2 = Battle.secondaryBalance;
                        } else
                        if(shownType != 2)
                        {
                            k2 = ItemGrid.shownBalance;
                        }
                        Backdrop.setClipRect(0, 0, 320, 240);
                        MenuRenderer.drawDefaultFrame(graphics8, k2, 92, 189, 120, true, false, true);
                    } else
                    {
                        // Y of the single balance box: 160 in mode 6, 60 in mode 9, 156 otherwise.
                        if(panelMode == 6)
                        {
                            d2 = 160;
                        } else
                        if(panelMode == 9)
                        {
                            d2 = 60;
                        } else
                        {
                            d2 = 156;
                        }
                        MenuRenderer.drawBoxWithShadow(graphics8, k2, 2, d2, 175, 120, true, false);
                    }
                }
            }
            // Header text comes from the selected goods, or from the category text of a kind-1
            // panel (categories 10 and 11); mode 2 with no active panel always shows nothing.
            String s3 = "";
            if(ItemGrid.selectedGoods != null)
            {
                s3 = ItemGrid.infoText;
                if((panelMode == 0 || panelMode == 8) && ItemGrid.descText != null)
                {
                    TextDraw.setColorPair(graphics8, 16179625, 0, -1);
                    MenuRenderer.drawClippedText(graphics8, ItemGrid.descText, 155, 65, 140, 14, 1, (byte)0, true, 0);
                }
            } else
            if(activePanel != null && activePanel.kind == 1)
            {
                if(activePanel.category == 10)
                {
                    s3 = getLocalizedString(1, 701);
                } else
                if(activePanel.category == 11)
                {
                    s3 = getLocalizedString(1, 702);
                }
            }
            if(2 == panelMode && activePanel == null)
            {
                s3 = "";
            }
            MenuRenderer.drawHeader(graphics8, x2, x, 170, 21, s3);
            if(panelMode != 5 && panelMode != 3)
            {
                canvasHost.draw(graphics8, 90, 0, 0, 0);
                if(ItemGrid.selectedGoods != null)
                {
                    TextDraw.setColorPair(graphics8, -597591, -13032703, 4);
                    // Label y sits 7 pixels below the top of frame 90 at the bottom of the
                    // 240-pixel screen; a 30-pixel frame puts it at 217.
                    TextDraw.drawString(graphics8, getLocalizedString(1, 703), 160, (240 - canvasHost.getFrameHeight(90) + 5) + 2, 1);
                }
            }
            if(panelMode == 5)
            {
                ItemGrid.drawMain(graphics8);
            }
            if(panelMode == 6)
            {
                ItemGrid.drawGauge(graphics8);
            }
            if(panelMode == 7)
            {
                ItemGrid.drawStatusPanel(graphics8);
            }
            // In mode 2 with no active panel the cursor is a 54x19 box at (133,35); otherwise it
            // is a 19x19 box at cursorX, cursorY.
            if(2 == panelMode && activePanel == null)
            {
                drawCursorIcon(graphics8, 133, 35, 54, 19);
            } else
            {
                drawCursorIcon(graphics8, cursorX, cursorY, 19, 19);
            }
            // The effect sprite plays once and clears ItemGrid.showEffect when it finishes.
            if(ItemGrid.showEffect)
            {
                buttonExtra.update();
                buttonExtra.draw(graphics8, -75, -3, 0);
                if(buttonExtra.isFinished())
                {
                    ItemGrid.showEffect = false;
                }
            }
            if(2 == panelMode)
            {
                buttonBlue.update();
                buttonBlue.draw(graphics8, 55, 35, 0);
                buttonYellow.update();
                buttonYellow.draw(graphics8, 250, 35, 0);
            }
            // At most one item overlay is drawn, picked by actionType: 1 actions, 2 dialog, 3
            // quantity.
            if(actionType == 1)
            {
                ItemGrid.drawActions(graphics8);
            } else
            if(actionType == 2)
            {
                ItemGrid.drawDialog(graphics8, 0, 0, -1, true);
            } else
            if(actionType == 3)
            {
                ItemGrid.drawQuantity(graphics8);
            }
            break;

        case 61:
        case 57:
            GameMenu.paint(Backdrop.backBuffer);
            break;

        case 74:
            renderWorld();
            paintConfirm();
            break;

        case 56:
            ItemMenu.paint(Backdrop.backBuffer);
            break;

        case 70:
            AccountScreen.paint(Backdrop.backBuffer);
            break;

        case 58:
            activeState.paint(Backdrop.backBuffer);
            break;

        case 26:
            renderWorld();
            Graphics graphics9 = Backdrop.backBuffer;
            MenuRenderer.drawIndexedDialog(graphics9, getLocalizedString(0, 51), buttonIds, countY, 100, true, getLocalizedString(0, 162), true);
            break;

        case 27:
            renderWorld();
            drawPrompt(Backdrop.backBuffer, getLocalizedString(0, 162), getLocalizedString(0, 260));
            break;

        case 20:
            renderWorld();
            MenuRenderer.drawIndexedDialog(Backdrop.backBuffer, entryInfo.title, buttonIds, countY, 150, true, getLocalizedString(1, 249), true);
            MenuRenderer.drawSoftKeys(Backdrop.backBuffer, 2, 3);
            break;

        case 77:
            renderWorld();
            showFullMenu();
            break;

        case 79:
        case 64:
            InventoryScreen.paintList(screenGraphics2);
            break;

        case 65:
            InventoryScreen.paintDetail(screenGraphics2);
            break;

        case 59:
            PageCacheScreen.paint(Backdrop.backBuffer);
            break;

        case 71:
            renderWorld();
            Skill.drawMenu(Backdrop.backBuffer);
            break;

        case 80:
            renderWorld();
            Graphics graphics10 = Backdrop.backBuffer;
            MenuRenderer.drawIndexedDialog(graphics10, getLocalizedString(0, 307), buttonIds, countY, 100, true, getLocalizedString(0, 162), true);
            break;

        case 63:
            InventoryScreen.paintTrade(screenGraphics2);
            break;

        case 34:
            renderWorld();
            Graphics graphics11 = Backdrop.backBuffer;
            String actions3[] = {
                getLocalizedString(0, 2), getLocalizedString(0, 39)
            };
            MenuRenderer.drawButtonDialog(graphics11, (new StringBuffer()).append(pendingName).append(getLocalizedString(1, 709)).toString(), actions3, countY, 100, true, getLocalizedString(0, 162), true);
            break;

        case 23:
            renderWorld();
            drawDialog(Backdrop.backBuffer);
            break;

        case 1:
            screenGraphics2.setClip(0, 0, 320, 240);
            int boxX = 0;
            int boxY = 0;
            if(!LayoutMode.isFullScreen())
            {
                // In windowed layout the box is placed at (65,67); in full-screen layout it is
                // placed at (0,0) and the background image is not used.
                boxX = 65;
                boxY = 67;
                if(menuItems == null || menuItems.length <= 0)
                {
                    // With no menu items the box is centred vertically: shift binds after the
                    // minus, so a labelHeight of 100 gives (240-100)/2 = 70.
                    boxY = 240 - labelHeight >> 1;
                }
                // the message box is rendered once into the off-screen image
                if(drawState != 0)
                {
                    MenuRenderer.drawTitleBar(screenGraphics, true, 2, 3, detailText, true);
                    drawRichText(screenGraphics, (new StringBuffer()).append("^x").append(messageTitle).append("^t").toString(), 0);
                    MenuRenderer.drawFrame(screenGraphics, 65, boxY, 190, labelHeight, false, "", false, false);
                    drawState = 0;
                    screenGraphics.setColor(0);
                }
                // The background image is copied to the back buffer every frame, whether or not it
                // was re-rendered.
                Backdrop.backBuffer.drawImage(backgroundImage, 0, 0, 0);
            }
            drawDialogContent(Backdrop.backBuffer, boxX + 5, boxY + 5, false);
            // Options are placed 100 pixels below the box top, each row 22 pixels high and 190
            // wide.
            MenuRenderer.drawOptions(screenGraphics2, menuItems, boxX, boxY + 100, 190, 22, false);
            break;

        case 7:
            renderWorld();
            // When curY is 0 this state sets dialogTitle and replaces itself with state 68, the
            // menu list.
            if(curY == 0)
            {
                dialogTitle = getLocalizedString(1, 224);
                resetStateStack(68);
            }
            break;

        case 10:
            renderWorld();
            Graphics listGraphics = screenGraphics2;
            // The list is drawn as ids or as labels depending on listShowsIds; nothing is drawn
            // while listLevels is null.
            if(listLevels != null)
            {
                if(listShowsIds)
                {
                    MenuRenderer.drawIdList(listGraphics, 1, listLevels, 135, listSelection, true, true, true);
                } else
                {
                    MenuRenderer.drawLabelList(listGraphics, listLabels, 135, listSelection, true, true);
                }
            }
            // highlightPairs holds (list state, row) pairs for the current hint step
            int highlightRow;
            // Index i reads entries 2i-1 and 2i, so index 2 reads entries 3 and 4; the marker is
            // drawn only if entry 3 matches listState and entry 4 is a valid row of listLevels.
            if(highlightEnabled && highlightPairs != null && highlightIndex > 0 && highlightIndex < highlightPairs.length && highlightPairs[(highlightIndex << 1) - 1] == listState && (highlightRow = highlightPairs[highlightIndex << 1]) < listLevels.length)
            {
                MenuRenderer.drawListMarker(Backdrop.backBuffer, listLevels.length, 135, highlightRow);
            }
            break;

        case 24:
            renderWorld();
            drawPrompt(Backdrop.backBuffer, getLocalizedString(0, 162), getLocalizedString(0, 256));
            break;

        case 25:
            renderWorld();
            MenuRenderer.drawIndexedDialog(Backdrop.backBuffer, (new StringBuffer()).append(getLocalizedString(0, 153)).append(getLocalizedString(0, 217)).toString(), buttonIds, countY, 100, true, getLocalizedString(0, 162), true);
            break;

        case 60:
            StatusScreen.paint(Backdrop.backBuffer);
            break;

        case 66:
            drawHelpPage(Backdrop.backBuffer);
            break;

        default:
            break;
        }
        // Shared overlays after every screen, in order: level overlay, notices (not in the stats
        // reveal), popup menu, tutorial hint, item message, confirm dialog and, last and on top,
        // effects.
        Graphics graphics = Backdrop.backBuffer;
        if(currentLevel != null)
        {
            currentLevel.drawOverlay(graphics);
        }
        if(sessionCount != 6)
        {
            MenuScreen.drawNotices(Backdrop.backBuffer);
        }
        drawPopupMenu(Backdrop.backBuffer);
        drawTutorialHint();
        ItemGrid.drawMessage(Backdrop.backBuffer);
        Graphics graphics12 = Backdrop.backBuffer;

        if(confirmVisible)
        {
            MenuRenderer.drawConfirmDialog(graphics12, hintLines, countY, hintText, footerText, extraText, confirmX, confirmY, confirmDefault);
        }

        EffectLayer.renderAll(Backdrop.backBuffer, !drawnOnce);
    }

    public static void runUpdate()
    {
        // Counts every update call.
        tickCount++;
        if(fadeCounter > 1)
        {
            // Decrement comes before the checks, so a counter that starts at 10 sends at 8, resets
            // at 2 and then stops because it is no longer above 1.
            if(--fadeCounter == 8)
            {
                if(board != null)
                {
                    // Reads currentLevel.playerId, so currentLevel must be set when a board exists
                    // at this step.
                    board.sendBoolOp(currentLevel.playerId, false);
                }
            } else
            if(fadeCounter == 2)
            {
                resetAll();
            }
        }
        if(board != null && board.connection != null)
        {
            // connection failures: give up after three, otherwise retry depending on the pending state
            int failures;
            if((failures = board.connection.getFailures()) > 0)
            {
                // Checks run in order: a pending 10 aborts the team menu, three or more failures
                // reset everything, and both end the tick before the login and connect handling
                // below.
                if(intBuffer[bufferIndex] == 10)
                {
                    TeamMenu.abort();
                    return;
                }
                if(failures >= 3)
                {
                    resetAll();
                    return;
                }
                // A pending 11, or a request that shouldResend accepts, sets colorIndex (1 or 2)
                // and reconnects only once the link reports failure, first clearing its failure
                // count.
                if(intBuffer[bufferIndex] == 11)
                {
                    colorIndex = 1;
                    if(board.connection.hasFailed())
                    {
                        board.connection.failures = 0;
                        board.reconnect();
                    }
                } else
                if(shouldResend())
                {
                    colorIndex = 2;
                    if(board.connection.hasFailed())
                    {
                        board.connection.failures = 0;
                        board.reconnect();
                    }
                }
            }
            // Login in progress: a ready link hides the overlay and shows a notice only in normal
            // mode; a failed link calls the login failure handler, and either way the connecting
            // flag is cleared.
            if(LoginScreen.connecting)
            {
                if(board.connection.isReady())
                {
                    LoginScreen.connecting = false;
                    Game.hideOverlay();
                    if(LoginScreen.normalMode)
                    {
                        Game.showNotice(getLocalizedString(1, 200), 0, -1);
                    }
                } else
                if(board.connection.hasFailed())
                {
                    LoginScreen.onConnectFailed();
                    LoginScreen.connecting = false;
                }
            }
            // Team connection: a ready link shows the same notice; a failed one sends the login
            // again with the default slot and currentTitle.
            if(TeamMenu.connected)
            {
                if(board.connection.isReady())
                {
                    TeamMenu.connected = false;
                    Game.hideOverlay();
                    Game.showNotice(getLocalizedString(1, 200), 0, -1);
                } else
                if(board.connection.hasFailed())
                {
                    board.sendLogin(TeamMenu.defaultSlot, currentTitle);
                    TeamMenu.connected = false;
                }
            }
            // The connect step and the timeout check run on every tick while there is a
            // connection.
            if(board.isConnecting())
            {
                board.continueConnect();
            }
            board.checkTimeout();
        }
    }

    /**
     * Moves countY through count entries. With count 3, moving up from 0 gives 2 and moving down
     * from 2 gives 0. The first key wins if both are pressed; with count 0, moving up sets countY
     * to -1.
     */
    public static void cycleSelection(int count)
    {
        int last = count - 1;
        // moving past either end wraps around to the other
        if(isKeyPressed(16388))
        {
            countY = countY - 1 < 0 ? last : countY - 1;
            return;
        }
        if(isKeyPressed(33024))
        {
            countY = countY + 1 > last ? 0 : countY + 1;
        }
    }

    private static void handleKeys(boolean allowInput)
    {
        // A pending hint is cleared once hints are on and continuing is allowed; when curY is -1
        // the health bar plays animation 7.
        if(hintsEnabled && canContinue && hintPending)
        {
            hintPending = false;
            if(curY == -1)
            {
                healthBar.setAnimation(7, true);
            }
        }
        if(!isInputEnabled())
        {
            allowInput = false;
        }
        counter++;
        // Opens the start menu unless the level is in state 5; returns in both cases, so game
        // objects and HUD bars are not updated on this call.
        if(allowInput && isKeyPressed(0x20000))
        {
            if(Game.currentLevel.state != 5)
            {
                Game.openStartMenu();
            }
            return;
        }
        if(allowInput && isKeyPressed(0x40000))
        {
            // Back key: a submenu sets return index 6; otherwise a saved request is popped and
            // sent again, an active trade is cancelled, or the main menu sets return index 5. Only
            // the submenu and main-menu branches, and the case where none apply, reach closeMenu.
            if(MenuScreen.inSubMenu)
            {
                MenuScreen.returnMenuIndex = 6;
            } else
            if(history.size() > 0)
            {
                String s1 = (String)history.elementAt(history.size() - 1);
                history.removeElementAt(history.size() - 1);
                Game.board.request(s1);
                return;
            } else
            if(InventoryScreen.tradeActive)
            {
                Game.board.cancelRequest();
                Game.showOverlay(0);
                return;
            } else
            if(MenuScreen.inMainMenu)
            {
                MenuScreen.returnMenuIndex = 5;
            }
            MenuScreen.closeMenu();
            return;
        }
        if(allowInput && isKeyPressed(1024))
        {
            // Queued notices show the quick guide (state 82) instead of the level list.
            if(NoticeList.items != null && NoticeList.items.size() > 0)
            {
                Game.resetStateStack(82);
                return;
            }
            listLevels = levelList;
            listLabels = new String[listLevels.length];
            // Every label but the last gets a number prefix and drops the first two characters of
            // its text, so entry 2 becomes "3." plus the text from index 2; the last keeps its
            // full text. Strings other than the last need at least two characters.
            for(int i1 = 0; i1 < listLevels.length; i1++)
            {
                if(i1 != listLevels.length - 1)
                {
                    listLabels[i1] = (new StringBuffer()).append("").append(i1 + 1).append(".").append(getLocalizedString(1, listLevels[i1]).substring(2)).toString();
                } else
                {
                    listLabels[i1] = getLocalizedString(1, listLevels[i1]);
                }
            }

            listSelection = 0;
            listState = 18;
            listShowsIds = false;
            Game.resetStateStack(10);
            return;
        }
        // Toggles pendingAction: 0 becomes 1 and any other value becomes 0. No return follows, so
        // later keys are still handled on this call.
        if(allowInput && isKeyPressed(512))
        {
            animFrame = 3;
            if(PageCacheScreen.pendingAction == 0)
            {
                PageCacheScreen.pendingAction = 1;
            } else
            {
                PageCacheScreen.pendingAction = 0;
            }
            Game.updateFlags();
        }
        if(allowInput && isKeyPressed(2048))
        {
            Game.useSkill();
        }
        if(counter == 3)
        {
            drawPending = true;
        }
        // A busy level still gets its objects updated, but with input blocked.
        if(Game.currentLevel.isBusy())
        {
            allowInput = false;
        }
        Game.updateGameObjects(allowInput);
        Game.clampCamera();
        // Left unchanged when any maximum is zero, so no division by zero happens. Example: health
        // 30 of 60 gives 30*49/60 = 24 after integer division; experience 500 of 1000 gives 117.
        // Results are capped because values can exceed their maximum.
        if(Game.currentLevel.stats[4] != 0 && Game.currentLevel.stats[5] != 0 && Battle.experienceMax != 0L)
        {
            barWidthA = (Battle.health * 49) / Game.currentLevel.stats[4];
            barWidthB = (Battle.mana * 49) / Game.currentLevel.stats[5];
            barWidthD = (int)((Battle.experience * 234) / Battle.experienceMax);
            if(barWidthA > 49)
            {
                barWidthA = 49;
            }
            if(barWidthB > 49)
            {
                barWidthB = 49;
            }
            if(barWidthD > 234)
            {
                barWidthD = 234;
            }
        }
        // Energy is scaled to 44 pixels and set to 0 when there is no maximum.
        if(Battle.energyMax != 0)
        {
            barWidthC = (Battle.energy * 44) / Battle.energyMax;
            if(barWidthC > 44)
            {
                barWidthC = 44;
            }
        } else
        {
            barWidthC = 0;
        }
        // Percentages are scaled to pixels, so 50% health gives 18 and 50% mana gives 17; other
        // actor kinds get full size, and the sizes stay as they were when nothing is focused.
        if(Battle.focusedActor != null)
        {
            if(Battle.focusedActor.isBattle())
            {
                Actor actor1;
                avatarW = ((actor1 = (Battle)Battle.focusedActor).healthPercent * 36) / 100;
                avatarH = (actor1.manaPercent * 34) / 100;
            } else
            if(Battle.focusedActor.isCreature())
            {
                Actor actor2;
                avatarW = ((actor2 = (Creature)Battle.focusedActor).healthPercent * 36) / 100;
                avatarH = (actor2.manaPercent * 34) / 100;
            } else
            {
                avatarW = 36;
                avatarH = 34;
            }
        }
        // The effect renderer is reset at the end of every input pass.
        effectRenderer.reset();
    }
}
