/*
 * Runs the game's shared static layer: switching screen states, the per-frame update, localized
 * string lookup, map loading and tile drawing, menus, timed messages and history notices. A screen
 * change goes through enterState, which records the previous and current state ids in intBuffer
 * and runs runPhase around the switch. Each runFrame computes the keys newly pressed this frame,
 * runs the phases and any screen shake, and then calls processFrame. Map tiles are loaded by
 * loadMapData and drawn by drawMapRegion into a 15 by 11 tile buffer that wraps around. Menus and
 * timed text share the activeMenu and timedTextDeadline fields, which isIdle reads to decide
 * whether input is free.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Game extends Backdrop
        implements Tables {
    public static int fontHeight = smallFont.getHeight();

    public static boolean paused = false;
    static long clock;
    /**
     * Once set, runFrame only draws assertMessage and skips every phase and processFrame.
     */
    private static boolean assertFailed;
    private static String assertMessage;
    public static Sprite canvasHost;
    private static Animation bgTheme;
    public static Animation buttonYellow;
    public static Animation activeSprite;
    public static Animation backButton;
    public static Animation buttonExtra;
    static String currentTitle;
    /**
     * Rows scrolled and vertical pixel offset of the current list view.
     */
    static int scrollIndex,
            offsetY;
    public static TileMap currentScreen;
    public static Image backgroundImage;
    public static Graphics screenGraphics;
    /**
     * Nonzero asks drawMenu to repaint its static layer, and drawMenu resets it to 0. enterState,
     * showTimedText and resetPending set it to 3.
     */
    public static int drawState;
    public static int animFrame;
    public static boolean gameStarted;
    public static Vector itemList;
    public static boolean hasFocus;
    public static int lastKey,
            priority;
    public static byte dialogState;
    /**
     * Stored by openCustomMenu from its frames argument.
     */
    private static int frameCount;
    public static String messageTitle;
    public static boolean toggles[];
    public static ItemGrid dialogF;
    public static int counter;
    public static boolean isLoaded,
            isDragging,
            isTapped;
    public static long
            effectStartTimes[];
    static Graphics screenGraphics2;
    /**
     * Guards runFrame against running inside itself. It is set on entry and cleared on every
     * normal exit path.
     */
    private static boolean isPressed;
    static int animFrame2;
    public static final int bitMasks[];
    /**
     * pressCount is the current key bit set. releaseCount is the copy taken in the previous frame,
     * used to find keys that went down since then.
     */
    private static int pressCount,
            releaseCount;
    /**
     * Bits pressed this frame and not in the previous frame. confirmBack sets it to -1, which sets
     * every bit.
     */
    public static int keyMask;
    /**
     * Screen-shake parameters. phaseG counts frames left, phaseK and phaseF scale the curve input,
     * phaseH and phaseI set the horizontal and vertical wave rates, and phaseJ is the amplitude,
     * whose sign flips each frame.
     */
    private static int phaseF,
            phaseG,
            phaseH,
            phaseI,
            phaseJ, phaseK;
    public static PacketHandler board;
    /**
     * Map-related integer slots. resetMapState sets the first 40 to -1.
     */
    public static int dataInts[];
    /**
     * intBuffer[1] holds the current state id and intBuffer[0] the previous one. bufferIndex is 1
     * after any enterState.
     */
    private static int intBuffer[],
            bufferIndex;
    /**
     * Localized string tables indexed by table id, then string id. loadStringTable fills them.
     */
    private static String stringTable2[][];
    /**
     * Strings keyed by negative ids, used by getLocalizedString.
     */
    static Hashtable hashtable;
    private static final Random random;
    /**
     * tileIds holds one byte per map cell in row-major order. tileAttrs packs four 2-bit palette
     * values per byte. tileIndexes and paletteBytes are the raw contents of map pack entries 2 and
     * 3.
     */
    static byte tileIds[], tileAttrs[], tileIndexes[];
    static int tileCols, tileRows;
    static int mapWidth, mapHeight;
    static boolean awaitingConfirm;
    /**
     * Offscreen tile buffer, 360 by 264 pixels (15 by 11 tiles of 24). initBuffer points it at
     * backgroundImage.
     */
    private static Image bufferImage;
    private static Graphics bufferGraphics;
    private static Sprite bufferSprite;
    static byte paletteBytes[];
    static Vector effectList;
    static Battle currentLevel;
    static int tileId;
    static byte paletteId;
    static int resourceId, mapId, confirmMode, levelStep;
    static boolean levelStarted;
    public static boolean autoSaveEnabled, isOnline;
    public static long sessionTime;
    public static int sessionCount;
    private static short currentPage;
    public static int carouselCount;
    public static short optionIds[];
    public static String urlText;
    public static String userText;
    public static String choices[];
    public static boolean choiceA,
            choiceB,
            choiceC,
            choiceD,
            choiceE,
            choiceF;
    private static int animStep;
    private static int animY;
    public static boolean needsRedraw;
    private static boolean secondaryFlag,
            thresholdPercent;
    public static int panelState;
    static int playerLevel;
    static EntryInfo selectedEntry;
    public static long dialogStartTime;
    public static byte lastLevelCode;
    public static boolean musicEnabled;
    /**
     * Rounded images keyed by size, capped at 10 entries.
     */
    private static Hashtable iconCache;
    /**
     * Each row of matrix lists the string ids of one indexed menu. menuItemIds and menuItemLabels
     * are parallel arrays for the open menu.
     */
    private static int matrix[][], menuItemIds[];
    private static String menuItemLabels[];
    /**
     * -1 means no dialog. Indexed menus use 0 to 28, and custom menus use 25.
     */
    private static int activeMenu;
    private static String menuTitleB, menuTitleA;
    private static int menuSelection;
    /**
     * Clock value at which the menu expires, or -1 for no limit.
     */
    private static long menuDeadline;
    private static Actor2 menuOwner;
    public static boolean menuHandled;
    private static String timedText;
    /**
     * 0 means no timed text, -1 means text with no expiry, and any other value is the clock
     * deadline.
     */
    private static long timedTextDeadline;
    private static int pendingId;

    /**
     * Switching to state 5 first clears map data and the state stack. runPhase(3) runs while
     * currentState still returns the old id, and runPhase(0) runs after the new id is stored. The
     * old id moves to intBuffer[0], so the previous state stays readable.
     */
    static void enterState(int stateId) {
        if (5 == stateId) {
            resetMapState();
            resetStateStack(0);
        }
        animFrame = 3;
        resetKeys();
        runPhase(3);
        bufferIndex = 1;
        intBuffer[bufferIndex - 1] = intBuffer[bufferIndex];
        intBuffer[bufferIndex] = stateId;
        drawState = 3;
        runPhase(0);
    }

    /**
     * Only acts when the current state is 22. It forces a full redraw, sets awaitingConfirm and
     * clears the screen without changing the state id.
     */
    private static void resumeIfNeeded() {
        if (intBuffer[bufferIndex] != 22) {
            return;
        }
        animFrame = 3;
        resetKeys();
        intBuffer[bufferIndex] = 22;
        drawState = 3;
        awaitingConfirm = true;
        clearScreen();
    }

    static void resumeState() { resumeIfNeeded(); }

    static int currentState() { return intBuffer[bufferIndex]; }

    public static int passThrough(int value) { return value; }

    /**
     * The pack is closed before parsing, so a parse error cannot leave it open. The entry holds an
     * int count followed by that many UTF strings. Any exception stops the loop, and the slots not
     * yet read stay null.
     */
    private static void loadStringTable(int tableId) {
        Backdrop.openPack("/1");
        byte bytes[] = Backdrop.readEntry(tableId);
        Backdrop.closePack();
        try {
            DataInputStream dataStream = new DataInputStream(
                    new ByteArrayInputStream(bytes));
            int count = dataStream.readInt();
            stringTable2[tableId] = new String[count];
            for (int index = 0; index < count; index++) {
                stringTable2[tableId][index]
                        = dataStream.readUTF();
            }
        } catch (Exception exception) {
            return;
        }
    }

    static String getTable1String(int id) {
        return getLocalizedString(1, id);
    }

    static String getTable0String(int id) {
        return getLocalizedString(0, id);
    }

    /**
     * Ids of 0 or more index stringTable2[tableId]. The result is "" when the table is not loaded
     * or the id is past its end. Negative ids are looked up in hashtable instead. If that table
     * does not exist, board.sendStop() is called when a board is present and "" is returned.
     * Callers never receive null from a missing entry.
     */
    static String getLocalizedString(int tableId, int id) {
        if (id >= 0) {
            if (stringTable2 == null
                    || stringTable2[tableId] == null) {
                return "";
            }
            if (stringTable2[tableId] != null
                    && stringTable2[tableId].length > id
                    && id >= 0) {
                return stringTable2[tableId][id];
            } else {
                return "";
            }
        } else {
            if (hashtable == null) {
                if (board != null) {
                    board.sendStop();
                }
                return "";
            }
            String string
                    = (String) hashtable.get(new Integer(id));
            if (string != null) {
                return string;
            } else {
                return "";
            }
        }
    }

    /**
     * Returns a pseudo-random value from low to high inclusive. For example, low=2 and high=5 give
     * i % 4 in 0..3, so the result is 2..5. When the bounds are equal, high is returned without
     * drawing a random number. A negative draw is negated before taking the modulus.
     */
    static int compareRows(int low, int high) {
        if (high != low) {
            int i = random.nextInt();
            if (i < 0) {
                i = -i;
            }
            return low + i % (high - low + 1);
        } else {
            return high;
        }
    }

    /**
     * Integer square root by the bit-by-bit method. Negative input gives 0. For example, x=100:
     * 100 < 256 gives maxExp=3 and s=0. The trial at b=8 is 64, so y=8 and x=36. At b=4 the trial
     * is 80, which is skipped. At b=2 the trial is 36, so y=10. At b=1 the trial is 21, which is
     * skipped. The result is 10.
     */
    static int sqrtFixed(long x, int frac) {
        if (x < 0L) {
            return 0;
        }
        int maxExp = 30;
        // Finds the smallest i with x < 16^i, which bounds the bit position of the largest root
        // bit at 2i-1.
        for (int i = 1; i <= 15; i++) {
            if (x < (1L << (i << 2))) {
                maxExp = (i << 1) - 1;
                break;
            }
        }
        int s;
        // For x too large for the 30-bit loop, shift x right by an even s and later shift the root
        // left by s/2. The low bits of the result are then approximate.
        if ((s = (maxExp - 1 << 1) - 30) < 0) {
            s = 0;
        } else {
            if (s % 2 != 0) {
                s--;
            }
        }
        x >>>= s;
        s >>>= 1;

        int n = Math.min(30, maxExp);
        long y = 0L;
        long b = 1 << n;
        do {
            // With b=2^n, ((2y+b)<<n) equals (y+b)^2 - y^2, so subtracting it keeps x equal to the
            // original minus y squared.
            long trial = (y << 1) + b << n--;
            if (x >= trial) {
                y += b;
                x -= trial;
            }
        } while ((b >>= 1) > 0L);

        return (int) (y << s);
    }

    /**
     * Lazily shares backgroundImage as the tile buffer, creating the back buffer first if needed.
     * Tile drawing therefore goes straight into the background image.
     */
    private static void initBuffer() {
        if (bufferImage == null) {
            if (backgroundImage == null) {
                ensureBackBuffer();
            }
            bufferImage = backgroundImage;
        }
        if (bufferGraphics == null) {
            bufferGraphics = bufferImage.getGraphics();
        }
        awaitingConfirm = true;
    }

    public static void confirmBack() {
        // With confirmMode 0, string 248 is shown for 5000 clock units instead of pushing state
        // 58.
        if (confirmMode == 0) {
            showTextBriefly(getLocalizedString(1, 248));
            return;
        }
        keyMask = -1;
        pushState(58);
    }

    static void resetMapState() {
        for (int i = 0; i < 40; i++) {
            dataInts[i] = -1;
        }
        paletteId = 0;
        resourceId = -1;
    }

    /**
     * The pack number is 7 plus resourceId, so resourceId 3 opens "/10". Entry 0 starts with
     * column and row counts as shorts, followed by one tile id per cell. Entries 1 to 3 are copied
     * whole. The method returns 1 on an empty entry 0 or any exception, and 5 after a full load.
     */
    static int loadMapData() {
        try {
            int resourceNumber
                    = Integer.parseInt("/7".substring(1));
            Backdrop.openPack("/" + (resourceId + resourceNumber));
            byte bytes[];
            if ((bytes = Backdrop.readEntry(0)).length <= 0) {
                return 1;
            }
            tileCols = StringUtil.readShort(bytes, 0);
            tileRows = StringUtil.readShort(bytes, 2);
            // Tiles are 24 pixels square, so 20 columns give a map 480 pixels wide.
            mapWidth = tileCols * 24;
            mapHeight = tileRows * 24;
            tileIds = copyBytes(bytes, bytes.length - 4, 4);
            bytes = Backdrop.readEntry(1);
            tileAttrs = copyBytes(bytes, bytes.length, 0);
            bytes = Backdrop.readEntry(2);
            tileIndexes
                    = copyBytes(bytes, bytes.length, 0);
            bytes = Backdrop.readEntry(3);
            paletteBytes
                    = copyBytes(bytes, bytes.length, 0);
            Backdrop.closePack();
        } catch (Exception unused) {
            return 1;
        }
        return 5;
    }

    /**
     * Arguments are (source, length, offset): copies length bytes starting at source[offset] into
     * a new array.
     */
    static byte[] copyBytes(byte source[], int length, int offset) {
        byte buffer[] = new byte[length];
        System.arraycopy(source, offset, buffer, 0, length);
        return buffer;
    }

    /**
     * Draws map tiles from columns startX..endX and rows startY..endY into the tile buffer. Each
     * map cell goes to buffer slot (column % 15, row % 11). Sprites are then drawn in rectangles
     * that do not cross a buffer wrap, so each call to drawSpritesClipped sees a contiguous range.
     */
    private static void drawMapRegion(int startX, int startY,
                                      int endX, int endY) {
        int tileCacheIndex = 0;
        int columnBeforeWraparound = 0;
        int rowBeforeWraparound = 0;
        // find where the region wraps around the 15x11 tile buffer
        for (int currentRow = startY; currentRow <= endY; currentRow++) {
            int row = currentRow % 11;
            if (currentRow == startY) {
                tileCacheIndex = row;
            } else if (row < tileCacheIndex) {
                rowBeforeWraparound = currentRow - 1;
                break;
            }
        }
        for (int currentColumn = startX;
             currentColumn <= endX; currentColumn++) {
            int column = currentColumn % 15;
            if (currentColumn == startX) {
                tileCacheIndex = column;
            } else if (column < tileCacheIndex) {
                columnBeforeWraparound = currentColumn - 1;
                break;
            }
        }
        for (int currentRow = startY; currentRow <= endY; currentRow++) {
            int row = currentRow % 11;
            for (int currentColumn = startX;
                 currentColumn <= endX; currentColumn++) {
                int column = currentColumn % 15;
                int i = (currentColumn + currentRow * tileCols);

                // Tile id 0xFF marks an empty cell, which is skipped. Cells outside tileIds are
                // ignored.
                if (i >= 0 && i < tileIds.length
                        && (tileIds[i] & 0xFF) != 0xFF) {
                    // Takes the 2-bit palette of cell i, highest bits first. For example, i=5
                    // reads byte 1 shifted right by (3-1)*2=4.
                    int j = ((int) tileAttrs[i >> 2] & 0xFF)
                            >> (3 - ((i & 3)) << 1);
                    int tilePalette = ((j & 3));
                    int y = (row * 24);
                    int x = (column * 24);
                    if (bufferSprite != null) {
                        bufferGraphics.setClip(0, 0, 360, 264);
                        bufferSprite.drawTile(bufferGraphics,
                                (tileIds[i] & 0xFF), x, y,
                                tilePalette);
                    } else {
                        StringUtil.log
                                (" MAP ERROR  ResId = "
                                        + resourceId + "  TileID = "
                                        + tileId
                                        + " TilePal = "
                                        + paletteId
                                        + " MapId = "
                                        + mapId);
                    }
                }
            }
        }

        // With no wrap, sprites are drawn in one pass. A wrap on both axes splits the region into
        // four rectangles, and a wrap on one axis splits it into two.
        if (columnBeforeWraparound == 0
                && rowBeforeWraparound == 0) {
            drawSpritesClipped(bufferGraphics, startX,
                    startY, endX, endY);
        } else {
            if (columnBeforeWraparound != 0
                    && rowBeforeWraparound != 0) {
                drawSpritesClipped(bufferGraphics, startX,
                        startY, columnBeforeWraparound,
                        rowBeforeWraparound);
                drawSpritesClipped(bufferGraphics, startX,
                        rowBeforeWraparound + 1,
                        columnBeforeWraparound, endY);
                drawSpritesClipped(bufferGraphics,
                        columnBeforeWraparound + 1,
                        rowBeforeWraparound + 1,
                        endX, endY);
                drawSpritesClipped(bufferGraphics,
                        columnBeforeWraparound + 1,
                        startY, endX,
                        rowBeforeWraparound);
            } else {
                if (columnBeforeWraparound == 0) {
                    if (rowBeforeWraparound != 0) {
                        drawSpritesClipped(bufferGraphics, startX,
                                startY, endX,
                                rowBeforeWraparound);
                        drawSpritesClipped(bufferGraphics, startX,
                                rowBeforeWraparound + 1,
                                endX, endY);
                    }
                } else {
                    drawSpritesClipped(bufferGraphics, startX,
                            startY,
                            columnBeforeWraparound, endY);
                    drawSpritesClipped(bufferGraphics,
                            columnBeforeWraparound + 1, startY,
                            endX, endY);
                }
            }
        }
        // Restores the full buffer clip, because drawSpritesClipped may have narrowed it.
        bufferGraphics.setClip(0, 0, 360, 264);
    }

    /**
     * Copies the rectangle at (srcX, srcY) of the tile buffer to (dstX, dstY). It clips to the
     * destination and offsets the whole image, so only that part shows.
     */
    private static void drawClippedImage(int srcX, int srcY,
                                         int width, int height,
                                         int dstX, int dstY) {
        screenGraphics2.setClip(dstX, dstY, width, height);
        screenGraphics2.drawImage(bufferImage, dstX - srcX,
                dstY - srcY, 0);
    }

    static void drawIconBox(
            Graphics graphics, int x, int y,
            int width, int height, boolean selected) {

        // The frame is fixed at 19 by 19 pixels, so width, height and selected do not change the
        // output.
        drawFrameCorners(graphics, x, y, 19, 19);
    }

    static void drawFrameCorners(Graphics graphics, int x, int y,
                                 int width, int height) {
        // Corners are drawn one pixel left of x, and the right corners sit width+3 to the right.
        // For example, x=10 and width=19 put the left corners at 9 and the right corners at 31.
        int dx = x - 1;
        bgTheme.resetFrames();
        bgTheme.drawFrame(graphics, dx, y, 0);
        bgTheme.drawFrame(graphics, dx + width + 3, y, 1);
        bgTheme.drawFrame(graphics, dx, y + height, 2);
        bgTheme.drawFrame(graphics, dx + width + 3, y + height, 3);
    }

    public static void drawTextDialog(Graphics graphics,
                                      String title, String body) {
        // The panel height grows by 13 pixels for each of lines[0]+1 lines, plus 26. lines[0]=2
        // gives h=65 and panelY=87, vertically centered in 240. The panel spans x 97 to 223, so it
        // is centered on x=160.
        int lines[] = SliderRenderer.wrapLines(body, 106);
        int h = 13 * (lines[0] + 1) + 26;
        int panelY = (240 - h) / 2;
        MenuRenderer.drawPanelSimple(graphics, 97, panelY, 126,
                h, true, title, true);
        TextDraw.setColors(graphics, 16179625, -16777216, -1);
        SliderRenderer.drawLines(graphics, body, lines,
                109, panelY + 25, 0, -1, 16, false);
    }

    public static void drawTextDialogJoined(Graphics graphics,
                                            String title, String body, String key) {
        drawTextDialog(graphics, title, body + key);
    }

    /**
     * Starts each action-key set from its fixed base bit. Then, for every slot of the pending
     * action row holding one of the four consecutive codes, it adds that slot's bitMasks[i+1].
     * allActionKeys is the union of the four sets.
     */
    public static void updateFlags() {
        Battle.actionKeys0 = 16384;
        Battle.actionKeys1 = 32768;
        Battle.actionKeys2 = 4096;
        Battle.actionKeys3 = 8192;
        for (int i = 0; i < 8; i++) {
            if (PageCacheScreen.slots[PageCacheScreen.pendingAction][i]
                    == 536870920) {
                Battle.actionKeys0 |= bitMasks[i + 1];
            }
            if (PageCacheScreen.slots[PageCacheScreen.pendingAction][i]
                    == 536870921) {
                Battle.actionKeys1 |= bitMasks[i + 1];
            }
            if (PageCacheScreen.slots[PageCacheScreen.pendingAction][i]
                    == 536870922) {
                Battle.actionKeys2 |= bitMasks[i + 1];
            }
            if (PageCacheScreen.slots[PageCacheScreen.pendingAction][i]
                    == 536870923) {
                Battle.actionKeys3 |= bitMasks[i + 1];
            }
        }
        Battle.allActionKeys = Battle.actionKeys0
                | Battle.actionKeys1 | Battle.actionKeys2
                | Battle.actionKeys3;
    }

    final void runFrame() {
        try {
            // A call that arrives while a frame is still running returns at once without touching
            // key state.
            Graphics graphics = Backdrop.frameGraphics;
            if (isPressed) {
                return;
            }
            isPressed = true;
            screenGraphics2 = graphics;
            // Edge detection example: the previous keys are 0b0100 and the current keys are
            // 0b0110, so keyMask is 0b0010. The snapshot is then updated for the next frame.
            keyMask = ~releaseCount & pressCount;
            releaseCount = pressCount;
            if (assertFailed) {
                screenGraphics2.setColor(0xffffff);
                screenGraphics2.setFont(Font.getDefaultFont());
                // Anchor 65 is BASELINE|HCENTER, so the message is centered on x=120.
                screenGraphics2.drawString(assertMessage, 120,
                        160, 65);
            }
            if (!assertFailed) {
                try {
                    runPhase(1);
                    FeedbackFx.update();
                    // Screen shake: the offset comes from waves scaled by phaseJ, and phaseJ flips
                    // sign every frame so the view alternates sides. When the count reaches 0 the
                    // view is reset to (0, 0). Otherwise animFrame=3 forces a redraw.
                    if (phaseG > 0) {
                        int j;
                        j = Backdrop.curve
                                (phaseG * phaseK) / phaseF;
                        scrollView
                                (Backdrop.wave(phaseH * j) * phaseJ,
                                        Backdrop.wave(phaseI * j) * phaseJ);
                        phaseJ = -phaseJ;
                        phaseG--;
                        if (phaseG <= 0) {
                            scrollView(0, 0);
                        } else {
                            animFrame = 3;
                        }
                    }
                    runPhase(2);
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                    throwable.getMessage();
                    isPressed = false;
                    return;
                }
                animFrame2++;
                try {
                    processFrame();
                } catch (Exception exception) {
                }
                // Name info is sent while Stats.changed is still set, before Stats.update runs.
                if (Stats.changed) {
                    board.sendNameInfo();
                }
                Stats.update();
                isPressed = false;
                return;
            }
            isPressed = false;
        } catch (Exception exception1) {
            exception1.printStackTrace();
        }
    }

    /**
     * selectedEntry must be set, since its pageCount and flags2 are sent to the board before the
     * level restarts.
     */
    public static void startGame() {
        Battle.setRunning(false);
        board.sendSelect(selectedEntry.pageCount,
                (short) selectedEntry.flags2);
        currentLevel.restart();
        levelStarted = true;
        resumeIfNeeded();
    }

    /**
     * Returns the menu session to page 0 with all choices cleared, and requests a redraw and
     * awaitingConfirm.
     */
    public static void resetState() {
        sessionCount = -1;
        currentPage = 0;
        choiceA = false;
        choiceB = false;
        choiceC = false;
        choiceD = false;
        choiceE = false;
        choiceF = false;
        panelState = 0;
        needsRedraw = true;
        secondaryFlag = false;
        thresholdPercent = false;
        animStep = 0;
        MenuRenderer.charIndex = 0;
        animY = 50;
        sessionTime = 0L;
        isOnline = false;
        autoSaveEnabled = false;
        awaitingConfirm = true;
    }

    private static void drawMenu(Graphics graphics) {
        int i = 3;
        // Passes -1 instead of 3 to drawTitledScreen while session 2 has choiceA unset.
        if (sessionCount == 2 && !choiceA) {
            i = -1;
        }
        String s = userText;
        // The static layer is drawn through screenGraphics only when drawState is nonzero, and is
        // then marked done. Every call blits backgroundImage and redraws the two scrolling texts
        // on top.
        if (drawState != 0) {
            MenuRenderer.drawTitledScreen(screenGraphics,
                    true, 2, i, getLocalizedString(1, 256));
            canvasHost.drawFrame(screenGraphics,
                    50, 0, 0, 0);
            MenuRenderer.drawPanelSimple
                    (screenGraphics, 60, 64, 200,
                            60, false, "", false);
            TextDraw.setColors(screenGraphics, -597591,
                    -13032703, 4);
            TextDraw.drawString
                    (screenGraphics, s,
                            159, 48, 17);
            String strings[] = new String[optionIds.length];
            for (int index = 0; index < strings.length; index++) {
                // optionIds are 1-based indexes into StatsTable.labels.
                strings[index]
                        = StatsTable.labels
                        [optionIds[index] - 1];
            }
            MenuRenderer.drawTabRow
                    (screenGraphics, 60, 128,
                            200, 60, 20, 7, 16,
                            currentPage, carouselCount,
                            strings);
            drawState = 0;
            screenGraphics.setColor(0);
        }
        graphics.drawImage(backgroundImage, 0, 0, 0);
        String publisher = urlText;
        TextDraw.setColors(graphics, 16179625, -16777216, -1);
        MenuRenderer.drawScrollingText(graphics,
                publisher,
                SliderRenderer.wrapLines(publisher, 180),
                69, 65, 190, 57, 0, 4, 4, false);
        TextDraw.setColors(graphics, 16179625, -16777216, -1);
        // A missing choice for the current page shows as empty text.
        String s3 = choices[currentPage] != null
                ? choices[currentPage] : "";
        MenuRenderer.drawScrollingText(graphics, s3,
                SliderRenderer.wrapLines(s3, 165),
                69, 160, 180, 40, 0, 3, 4, false);
    }

    /**
     * Chooses one feedback code by priority, and only while in play. Auto-save gives 3. A changed
     * level code, any of flags 1, 2, 4 or 8, or flag 262144 gives 1. Flag 16 gives 2. Everything
     * else, including not being in play, gives 0.
     */
    public static void updateScreenState() {
        if (isInPlay()) {
            if (autoSaveEnabled) {
                FeedbackFx.show(3);
                return;
            }
            if (lastLevelCode
                    != currentLevel.levelCode || hasAnyFlag()
                    || hasFlag(262144)) {
                FeedbackFx.show(1);
                return;
            }
            if (hasFlag(16)) {
                FeedbackFx.show(2);
                return;
            }
        }
        FeedbackFx.show(0);
    }

    /**
     * playerLevel is used as a bit set: setFlag ORs bits in and hasFlag tests them.
     */
    static void setFlag(int flag) {
        playerLevel |= flag;
    }

    static boolean hasAnyFlag() {
        return hasFlag(1) | hasFlag(2)
                | hasFlag(4) | hasFlag(8);
    }

    static boolean hasFlag(int flag) {
        if ((playerLevel & flag) != 0) {
            return true;
        } else {
            return false;
        }
    }

    public static void resetTimer() {
        dialogStartTime = clock;
    }

    public static void startLevel() {
        hideOverlay();
        resumeIfNeeded();
        resetStateStack(28);
        sessionCount = 1;
    }

    /**
     * Every entry is added to effectList. Entries in category 1 get no sprite and no marker. Other
     * entries load sprite and frame 26, and get a marker right away when visible.
     */
    public static void addInfoEntry(
            byte flags, int x, int y, int pageCount,
            String subtitle, String title,
            byte category, boolean visible) {
        EntryInfo entryInfo;
        (entryInfo = new EntryInfo()).flags2 = flags;
        entryInfo.category = category;
        entryInfo.pageCount = pageCount;
        entryInfo.originX = x;
        entryInfo.originY = y;
        entryInfo.extraFlag = -20;
        entryInfo.title = title;
        entryInfo.subtitle = subtitle;
        entryInfo.visible = visible;
        effectList.addElement(entryInfo);
        if (category == 1) {
            return;
        }
        entryInfo.sprite
                = BaseScreen.loadSprite(26);
        entryInfo.updateClip
                (BaseScreen.loadFrame(26));
        entryInfo.updateBounds();
        if (entryInfo.visible) {
            addEntryMarker(entryInfo);
        }
    }

    /**
     * The marker is an actor of type 3 with sprite 27, placed at the entry's origin. Setting
     * hidden afterwards makes repeat calls add no second marker. Category 1 entries never get one.
     */
    public static void addEntryMarker(
            EntryInfo entryInfo) {
        if (entryInfo.hidden) {
            return;
        }
        if (entryInfo.category == 1) {
            return;
        }
        Actor actor;
        (actor = new Actor()).actorType = 3;
        actor.originX = entryInfo.originX;
        actor.originY = entryInfo.originY;
        actor.extraFlag = 0;
        actor.sprite =
                BaseScreen.loadSprite(27);
        actor.updateClip
                (BaseScreen.loadFrame(27));
        actor.updateBounds();
        effectList.addElement(actor);
        entryInfo.hidden = true;
    }

    private static void drawLabelValueRows(Graphics graphics,
                                           int x, int y, int extra,
                                           String labels[], int values[],
                                           boolean stacked) {
        // The row count comes from values, so labels must be at least that long.
        if (labels == null) {
            return;
        }
        if (values == null) {
            return;
        }
        int count = values.length;
        for (int index = 0; index < count; index++) {
            // Rows are 16 pixels apart, or 32 when stacked with the value 16 pixels under its
            // label. For example, index 2 stacked gives rowY=y+64 and valueY=y+80. When not
            // stacked, the value follows the label's width on the same line.
            int rowY = stacked ? y + (index * 2 << 4)
                    : y + (index << 4);
            TextDraw.setColors(graphics, 16179625, -1, -1);
            TextDraw.drawString(graphics, labels[index], x, rowY, 4);
            int labelWidth = TextDraw.stringWidth
                    (labels[index]);
            TextDraw.setStyle(3);
            TextDraw.setOutline(5);
            int valueY = rowY + (stacked ? 16 : 0);
            int valueX = stacked ? x : x + labelWidth;
            TextDraw.drawString(graphics, "" + values[index],
                    valueX, valueY, 4);
            TextDraw.setOutline(0);
        }

        TextDraw.setAlignment((byte) 1);
    }

    /**
     * A history notice is added only on an actual change, so repeat calls add nothing.
     * disableMusicFlag works the same way.
     */
    public static void enableMusicFlag() {
        String s;
        if (!musicEnabled) {
            musicEnabled = true;
            s = getLocalizedString(1, 271);
            addHistoryEntry(s, false);
        }
    }

    public static void disableMusicFlag() {
        String s;
        if (musicEnabled) {
            musicEnabled = false;
            s = getLocalizedString(1, 272);
            addHistoryEntry(s, false);
        }
    }

    /**
     * The key is fixed at 34 whatever the slot, so every call draws the same 34 by 13 image
     * centered on (x, y). The cache stops growing at 10 images.
     */
    static void drawCachedIcon(
            Graphics graphics, int slot, int x, int y) {
        int key = 34;
        if (iconCache == null) {
            iconCache = new Hashtable(10);
        }
        Image image;
        if ((image = (Image) iconCache.get
                (new Integer(key))) == null) {
            image = createRoundedImage(key);
            if (iconCache.size() < 10) {
                iconCache.put(new Integer(key),
                        image);
            }
        }
        graphics.drawImage(image, x, y, 3);
    }

    private static Image createRoundedImage(int size) {
        int width = size;
        // The height is two fifths of the size, so 34 gives 68/5 = 13.
        int height = (size << 1) / 5;
        Image image = Image.createImage(width, height);
        Graphics graphics = image.getGraphics();
        graphics.setColor(0xff00ff);
        graphics.fillRect(0, 0, width, height);
        graphics.setColor(0x260c09);
        graphics.fillRoundRect(0, 0, width, height,
                width, height);
        // Reuses the shared Sprite.pixelBuffer, which must hold at least width*height ints.
        int pixels[] = Sprite.pixelBuffer;
        image.getRGB(pixels, 0, width, 0, 0,
                width, height);
        // Compares against the device's displayed form of the magenta fill, so background pixels
        // are recognized after color reduction. They become fully transparent, and the rest keep
        // their color with alpha 0x64.
        int displayColor = graphics.getDisplayColor(0xff00ff);
        for (int index = 0;
             index < width * height; index++) {
            if ((pixels[index] & 0xffffff) != displayColor) {
                pixels[index] = 0x64000000
                        | (pixels[index] & 0xffffff);
            } else {
                pixels[index] = 0;
            }
        }

        image = Backdrop.createRgbImage(pixels, width, height, true);
        return image;
    }

    private static void resetLevel() {
        currentLevel.restart();
        levelStep = 0;
        resetStateStack(30);
    }

    public static void showMessage(String text) {
        addHistoryEntry(text, false);
    }

    /**
     * entry must not be null, since equals is called on it, and an empty entry is dropped. The
     * entry is wrapped in a caret-separated record and shown as a kind-1 notice once MenuScreen
     * accepts it. With persist, the record is also written to buckets 7 and 0, and both rings
     * advance with a size of 30.
     */
    public static void addHistoryEntry(String entry, boolean persist) {
        if (entry.equals("")) {
            return;
        }
        if (!MenuScreen.isValidEntry(
                "0^7^^" + entry + "^" + -1 + "^" +
                        -1 + "^" + -1 + "^" + 0 + "^" +
                        "" + "^" + -1 + "^" + -1)) {
            return;
        }
        MenuScreen.addNotice(1, "0^7^^" + entry + "^" + -1 +
                "^" + -1 + "^" + -1 + "^" + 0 + "^" + "" +
                "^" + -1 + "^" + -1);
        if (persist) {
            MenuScreen.entryBuckets[7][MenuScreen.entryWriteIndex[7]]
                    = "0^7^^" + entry + "^" + -1 + "^" + -1 +
                    "^" + -1 + "^" + 0 + "^" + "" + "^" + -1 + "^" + -1;
            MenuScreen.entryBuckets[0][MenuScreen.entryWriteIndex[0]]
                    = "0^7^^" + entry + "^" + -1 + "^" + -1 +
                    "^" + -1 + "^" + 0 + "^" + "" + "^" + -1 + "^" + -1;
            MenuScreen.advanceRing(MenuScreen.entryReadIndex,
                    MenuScreen.entryWriteIndex,
                    MenuScreen.entryWrapped, 7, 30);
            MenuScreen.advanceRing(MenuScreen.entryReadIndex,
                    MenuScreen.entryWriteIndex,
                    MenuScreen.entryWrapped, 0, 30);
        }
    }

    /**
     * Input is free only when no menu is open and no timed text is pending.
     */
    public static boolean isIdle() {
        if (!isDialogOpen() && !isTimerActive()) {
            return true;
        } else {
            return false;
        }
    }

    public static void resetDialog() {
        menuItemIds = null;
        menuItemLabels = null;
        activeMenu = -1;
        menuTitleB = null;
        menuTitleA = null;
        menuSelection = 0;
        menuDeadline = 0L;
        menuOwner = null;
        menuHandled = false;
    }

    public static boolean openMenuIndexed(int menuId, String titleA,
                                          String titleB, int defaultSelection) {
        return openMenuIndexed(menuId, titleA, titleB, defaultSelection, -1L);
    }

    /**
     * Refuses when a dialog is already open or menuId is outside 0..28. The selection is the
     * position of defaultSelection among the row's string ids, or 0 if absent. For example, the
     * row {5, 9, 12} with default 9 selects 1, and default 7 selects 0. A negative timeout means
     * no deadline.
     */
    public static boolean openMenuIndexed(int menuId, String titleA,
                                          String titleB, int defaultSelection, long timeout) {
        int i = 0;
        boolean flag = false;
        if (isDialogOpen()) {
            return false;
        }
        if (menuId < 0 || menuId >= 29) {
            return false;
        }
        activeMenu = menuId;
        menuItemIds = matrix[menuId];
        menuItemLabels = new String[menuItemIds.length];
        for (i = 0; i < menuItemIds.length; i++) {
            menuItemLabels[i] = getLocalizedString(0, menuItemIds[i]);
        }

        menuTitleA = titleA;
        menuTitleB = titleB;
        i = defaultSelection;
        flag = false;
        int j = 0;
        do {
            if (j >= menuItemIds.length) {
                break;
            }
            if (menuItemIds[j] == i) {
                flag = true;
                menuSelection = j;
                break;
            }
            j++;
        } while (true);
        if (!flag) {
            menuSelection = 0;
        }
        if (timeout < 0L) {
            menuDeadline = -1L;
        } else {
            menuDeadline = clock + timeout;
        }
        resetKeys();
        return true;
    }

    /**
     * An open dialog is replaced when allowOverride is 0 and kept when it is nonzero. items and
     * callbackIds are used as given and must be parallel. The deadline is always clock+timeout.
     */
    public static boolean openCustomMenu(
            int frames, String titleA, String titleB,
            String items[], int callbackIds[],
            long timeout, Actor2 owner,
            byte allowOverride) {
        if (isDialogOpen()) {
            if (allowOverride != 0) {
                return false;
            }
            resetDialog();
            animFrame = 3;
        }
        menuOwner = owner;
        frameCount = frames;
        activeMenu = 25;
        menuItemIds = callbackIds;
        menuItemLabels = items;
        menuTitleA = titleA;
        menuTitleB = titleB;
        menuDeadline = clock + timeout;
        resetKeys();
        return true;
    }

    public static void closeDialog() {
        resetDialog();
        animFrame = 3;
    }

    public static boolean isDialogOpen() {
        if (activeMenu != -1) {
            return true;
        } else {
            return false;
        }
    }

    private static void resetPending() {
        timedText = null;
        timedTextDeadline = 0L;
        drawState = 3;
        animFrame = 3;
    }

    /**
     * Shows text that expires 5000 clock units later, with pending id 0.
     */
    public static void showTextBriefly(String text) {
        showTimedText(text, 0, 5000);
    }

    /**
     * The duration argument is stored as the pending id, and the text gets no deadline, so it
     * stays until clearPending.
     */
    public static void showTextFor(String text,
                                   int duration) {
        showTimedText(text, duration, -1);
    }

    public static void showTimedText(
            String text, int count, int timeout) {
        awaitingConfirm = true;
        drawState = 3;
        animFrame = 3;
        timedText = text;
        if (timeout < 0) {
            timedTextDeadline = -1L;
        } else {
            timedTextDeadline = clock + timeout;
        }
        pendingId = count;
    }

    public static int getPendingId() {
        return pendingId;
    }

    public static void clearPending() {
        resetPending();
    }

    /**
     * Also true for text with no deadline (-1). Only resetPending sets the deadline back to 0.
     */
    public static boolean isTimerActive() {
        if (timedTextDeadline != 0L) {
            return true;
        } else {
            return false;
        }
    }
}
