/*
 * Draws the 320x240 menus, dialogs, framed boxes, lists, tabs, soft-key bar and animated text with
 * lcdui Graphics, using TextDraw for text, Backdrop for translucent fills and gradients, and
 * frames of Game.canvasHost for sprite pieces. Bigger screens are built from smaller helpers: a
 * centred box from drawPlainBox, then row separators, a highlight from drawSlotBox and row text
 * through drawClippedText. Text layout passes through wrapText, whose result is the shared
 * wrapBuffer, read by drawWrapped and paintLines. Animations keep static state between frames
 * (scrollOffset, frameCounter, charIndex, textCache), so each call advances them one step.
 */
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class MenuRenderer
{
    private static boolean loaded = false;
    private static long startTime = 0L;
    /**
     * Vertical scroll of the text drawn by drawScrollingText and drawMarqueeLines. It is
     * subtracted from their y, so a positive value lifts the text, and both methods advance this
     * one value. resetScroll sets it to −30, which starts the text 30 px below its resting place.
     */
    static int scrollOffset = 0;
    /**
     * Lets drawScrollingText advance scrollOffset once and then hold it: after one step the flag
     * is set, and later calls draw at the same offset until it is cleared. Neither resetScroll nor
     * any other method here clears it.
     */
    public static boolean scrollPending;
    // wrapBuffer[0] holds the line count, followed by a (char count, pixel width) pair per line
    static int[] wrapBuffer;
    /**
     * frameStep and frameLimit drive frameCounter in drawButtonText: it climbs by 1 per call up to
     * 20 and then returns to 0, a cycle of 21 values.
     */
    private static int frameStep;
    /**
     * Upward offset in px of the text drawn by drawButtonText. Every call shares it, so drawing
     * two animated buttons in one frame advances it twice.
     */
    public static int frameCounter;
    private static int frameLimit;
    public static String title;
    /**
     * Labels for drawAltBox, indexed by its index argument; an index outside the array gives an
     * empty label.
     */
    public static String[] menuNames;
    public static String unitName;
    /**
     * Number of leading characters drawTypedText shows. One counter serves every typed text, so
     * two texts typed at once share its progress.
     */
    static int charIndex = 0;
    // marquee state per text and position, stored as "offset" + "c" + "direction"
    public static Hashtable textCache;
    // screen size of this build
    static final int SCREEN_W = 320;
    static final int SCREEN_H = 240;

    static {
        wrapBuffer = new int[255];
        frameStep = 1;
        frameCounter = 0;
        frameLimit = 20;
        MenuRenderer.charIndex = 0;
        MenuRenderer.textCache = new Hashtable();
    }
    
    /**
     * Backdrop.fillAlphaRect takes no colour, so the fill colour is set on Backdrop first; the
     * value 128 << 24 is fixed here.
     */
    public static void drawRectStyled(final Graphics g, final int x, final int y, final int width, final int height, final int color) {
        Backdrop.setFillColor(128 << 24);
        Backdrop.fillAlphaRect(g, x, y, width, height);
    }
    
    /**
     * Passes true for the title and false for embossing, so this screen always gets the
     * background, the translucent veil and the thickened plain title.
     */
    public static void drawMessageScreen(final Graphics graphics, final boolean showTitle, final int leftKey, final int rightKey, final String text) {
        drawTitledScreen(graphics, true, leftKey, rightKey, text, false);
    }
    
    /**
     * Paints a full screen in a fixed order: background, translucent veil, frame 0 of
     * Game.canvasHost, title, then the soft-key bar. The veil goes down before the frame and the
     * title, so only the background lies under it. With showTitle false only frame 0 and the bar
     * are drawn, over whatever the screen already holds. Both title styles are centred at x 160, y
     * 7.
     */
    public static void drawTitledScreen(final Graphics graphics, final boolean showTitle, final int leftKey, final int rightKey, final String text, final boolean embossed) {
        if (showTitle) {
            // Without sprite 13 the whole screen is filled with one solid colour instead, so the
            // veil always has a background under it.
            if (SpriteCache.getSprite(13) == null) {
                graphics.setColor(2099456);
                graphics.fillRect(0, 0, SCREEN_W, SCREEN_H);
            }
            else {
                SpriteCache.getSprite(13).drawFrame(graphics, 0, 0, 0, 0);
            }
            Backdrop.setFillColor(-939524096);
            Backdrop.fillAlphaRect(graphics, 0, 0, SCREEN_W, SCREEN_H);
        }
        Game.canvasHost.drawFrame(graphics, 0, 0, 0, 0);
        if (showTitle) {
            if (embossed) {
                // Embossed style: drawEmbossedText draws the shadow colour 1 px below and 1 px
                // right of the text, then the face colour on top.
                drawEmbossedText(graphics, text, SCREEN_W / 2, 7, -5041, -6924519);
            }
            else {
                // The plain title is drawn 1 px left of the centre and at it in one color and at it
                // and 1 px right in another, which thickens the text horizontally.
                TextDraw.setColors(graphics, -6924519, -6924519, 4);
                TextDraw.drawString(graphics, text, SCREEN_W / 2 - 1, 7, 17);
                TextDraw.drawString(graphics, text, SCREEN_W / 2, 7, 17);
                TextDraw.setColors(graphics, -5041, -6924519, -1);
                TextDraw.drawString(graphics, text, SCREEN_W / 2, 7, 17);
                TextDraw.drawString(graphics, text, SCREEN_W / 2 + 1, 7, 17);
            }
        }
        drawSoftKeyBar(graphics, leftKey, rightKey, false);
    }
    
    public static void drawHeader(final Graphics graphics, final int leftKey, final int rightKey) {
        drawSoftKeyBar(graphics, leftKey, rightKey, false);
    }
    
    /**
     * Picks the two key labels by game state, first match wins: an active timer, then an open
     * dialog, then a visible overlay; otherwise the passed keys are used. Labels are ids in table
     * 0 of Game.getLocalizedString, and −1 leaves that side empty. The bar is frame 20 of
     * Game.canvasHost, drawn at the left edge and again at x 320, each label centred in its end
     * piece.
     */
    public static void drawSoftKeyBar(final Graphics graphics, final int leftKey, final int rightKey, final boolean flag) {
        int left = leftKey;
        int right = rightKey;
        // Timer state: left label 2 unless the pending id is 4, which leaves it blank; right label
        // 39 only for pending ids 7, 8 and 9. Example: pending id 8 gives labels 2 and 39, while
        // pending id 4 gives no label on either side.
        if (Game.isTimerActive()) {
            final int menuType = Game.getPendingId();
            int leftLabel;
            if (menuType != 4) {
                leftLabel = 2;
            }
            else {
                leftLabel = -1;
            }
            left = leftLabel;
            final int currentType = Game.getPendingId();
            int rightLabel;
            if (currentType != 7 && currentType != 8 && currentType != 9) {
                rightLabel = -1;
            }
            else {
                rightLabel = 39;
            }
            right = rightLabel;
        }
        else if (Game.isDialogOpen()) {
            left = 2;
            right = 3;
        }
        else if (Game.isOverlayVisible()) {
            // Overlay kinds 1 and 3 show only the right label 39; any other kind keeps the
            // caller's keys.
            switch (Game.getOverlayKind()) {
                default: {
                    left = leftKey;
                    right = rightKey;
                    break;
                }
                case 1: {
                    left = -1;
                    right = 39;
                    break;
                }
                case 3: {
                    left = -1;
                    right = 39;
                    break;
                }
            }
        }
        // Puts the bar on the bottom edge of the screen. If frame 20 were 20 px high, barY would
        // be 220 and the labels would sit at y 230.
        final int barY = SCREEN_H - Game.canvasHost.frameHeight(20);
        // One colour setting serves both labels, so it is made once, before either label is drawn.
        TextDraw.setColors(graphics, 16249567, -11394001, 4);
        Game.canvasHost.drawFrame(graphics, 20, 0, barY, 16);
        if (left != -1) {
            // The left label is centred half a frame width from x 0; the right one mirrors this,
            // half a frame width in from x 320.
            TextDraw.drawString(graphics, Game.getLocalizedString(0, left), Game.canvasHost.frameWidth(20) / 2, SCREEN_H - Game.canvasHost.frameHeight(20) / 2, 3);
        }
        Game.canvasHost.drawFrame(graphics, 20, SCREEN_W, barY, 1);
        if (right != -1) {
            TextDraw.drawString(graphics, Game.getLocalizedString(0, right), SCREEN_W - Game.canvasHost.frameWidth(20) / 2, SCREEN_H - Game.canvasHost.frameHeight(20) / 2, 3);
        }
    }
    
    /**
     * Starts the next scroll 30 px below the text's resting place, since the draw y is y −
     * scrollOffset. scrollPending is left as it is.
     */
    public static void resetScroll() {
        MenuRenderer.scrollOffset = -30;
    }
    
    /**
     * Draws wrapped text clipped to its box and scrolls it upward when it has more lines than
     * maxLines. The clip is the intersection of the box and the current clip, both given as left,
     * top, right, bottom corners, and the old clip is restored at the end.
     */
    public static void drawScrollingText(final Graphics graphics, final String text, final int[] lines, final int x, final int y, final int width, final int height, final int style, final int maxLines, final int anchor, final boolean flag) {
        final int clipX = graphics.getClipX();
        final int clipY = graphics.getClipY();
        final int clipWidth = graphics.getClipWidth();
        final int clipHeight = graphics.getClipHeight();
        final int[] visible = Backdrop.intersectRect(new int[] { x, y, x + width, y + height }, new int[] { clipX, clipY, clipX + clipWidth, clipY + clipHeight });
        // An empty intersection sets a zero-size clip, so nothing is drawn rather than drawing
        // outside the box.
        if (visible[2] > visible[0] && visible[3] > visible[1]) {
            graphics.setClip(visible[0], visible[1], visible[2] - visible[0], visible[3] - visible[1]);
        }
        else {
            graphics.setClip(0, 0, 0, 0);
        }
        int drawY = y;
        // Scrolling uses a fixed 14 px per line. The offset grows by 1 per step up to (lines − 1)
        // × 14, then jumps to −height so the text re-enters from the bottom of the box. Example:
        // with 6 lines and height 40 the offset runs up to 70, then restarts at −40.
        if (lines[0] > maxLines) {
            if (!MenuRenderer.scrollPending) {
                if (MenuRenderer.scrollOffset < (lines[0] - 1) * 14) {
                    ++MenuRenderer.scrollOffset;
                }
                else {
                    MenuRenderer.scrollOffset = -height;
                }
                MenuRenderer.scrollPending = true;
            }
            drawY -= MenuRenderer.scrollOffset;
        }
        // A count of −1 draws every line, and the clip hides the lines outside the box. The anchor
        // is passed through, so HCENTER or RIGHT aligns each line on x.
        MenuRenderer.drawWrapped(graphics, text, lines, x, drawY, 0, -1, anchor, false);
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }
    
    /**
     * Works like drawScrollingText but advances scrollOffset on every call, spaces lines by the
     * height of Game.smallFont and draws raw substrings with Graphics. TextDraw markup and line
     * widths are therefore not used; only the character counts of the wrapText result are read.
     */
    public static void drawMarqueeLines(final Graphics graphics, final String text, final int[] lines, final int x, int y, final int width, final int height, final int maxLines, final int style) {
        int offset = 0;
        // The clip is the box grown by 1 px on each side. Afterwards it is reset to the full
        // screen, not to the caller's clip.
        graphics.setClip(x - 1, y - 1, width + 2, height + 2);
        if (lines[0] > maxLines) {
            // Example: 4 lines in a 12 px font make the offset rise to 36, then jump to −height,
            // bringing the text back from below the box.
            if (MenuRenderer.scrollOffset < (lines[0] - 1) * Game.smallFont.getHeight()) {
                ++MenuRenderer.scrollOffset;
            }
            else {
                MenuRenderer.scrollOffset = -height;
            }
            y -= MenuRenderer.scrollOffset;
        }
        graphics.setFont(Game.smallFont);
        // offset walks the text by each line's character count (the odd slots of lines), so each
        // line starts where the previous one ended. Anchor 0 in drawSubstring means TOP | LEFT.
        for (int i = 0; i < lines[0]; ++i) {
            graphics.drawSubstring(text, offset, lines[(i << 1) + 1], x, y + i * Game.smallFont.getHeight(), 0);
            offset += lines[(i << 1) + 1];
        }
        graphics.setClip(0, 0, SCREEN_W, SCREEN_H);
    }
    
    /**
     * Breaks text into lines no wider than maxWidth, and after each '\n', measuring one character
     * at a time with TextDraw (markup codes take no width). The result is the shared
     * wrapBuffer itself, so the next call overwrites it;
     * copy it if it must outlive another wrap. With 255 slots it holds at most 127 lines (1 + 2 ×
     * 127). Empty text gives a line count of 0.
     */
    public static int[] wrapText(final String text, final int maxWidth) {
        final int length = text.length();
        int wrapped = 0;
        int lineWidth = 0;
        int lineStart = 0;
        // pos is the next free slot. Slot 0 is kept for the line count, which is filled in at the
        // end.
        int pos = 1;
        for (int i = 0; i < length; ++i) {
            // A finished line records the width measured before the current character, so a
            // character that ends or overflows a line is not counted in it.
            final int previousWidth = lineWidth;
            lineWidth += TextDraw.charWidth(text, i);
            // The '\n' counts among the line's characters (i + 1 − lineStart) but not in its
            // width. Example with 6 px letters: ab\ncd gives a line of 3 characters and 12 px,
            // then a line of 2 characters and 12 px.
            if (text.charAt(i) == '\n') {
                // a line break ends the line after it
                MenuRenderer.wrapBuffer[pos++] = i + 1 - lineStart;
                MenuRenderer.wrapBuffer[pos++] = previousWidth;
                lineWidth = 0;
                lineStart = i + 1;
                ++wrapped;
            }
            else if (lineWidth > maxWidth) {
                MenuRenderer.wrapBuffer[pos++] = i - lineStart;
                MenuRenderer.wrapBuffer[pos++] = previousWidth;
                lineWidth = 0;
                lineStart = i--;
                ++wrapped;
            }
        }
        // A text ending in '\n' leaves lineWidth at 0 here, so no empty last line is added.
        if (lineWidth != 0) {
            // With no earlier break, lineStart is still 0, so both branches store the characters
            // up to the end of the text.
            if (wrapped > 0) {
                MenuRenderer.wrapBuffer[pos++] = length - lineStart;
                MenuRenderer.wrapBuffer[pos++] = lineWidth;
            }
            else {
                MenuRenderer.wrapBuffer[pos++] = length;
                MenuRenderer.wrapBuffer[pos++] = lineWidth;
            }
        }
        // pos is 1 plus 2 per line, so pos >> 1 is the line count: three lines leave pos at 7,
        // which gives 3.
        MenuRenderer.wrapBuffer[0] = pos >> 1;
        return MenuRenderer.wrapBuffer;
    }
    
    /**
     * Draws lines first to first + count − 1 of a wrapText result (count −1: to the last line)
     * with TextDraw, one line every TextDraw.lineHeight + 1 px.
     */
    public static void drawWrapped(final Graphics graphics, final String text, final int[] lines, final int x, final int y, final int first, final int count, final int anchor, final boolean flag) {
        int last = lines[0];
        if (count >= 0 && first + count < last) {
            last = first + count;
        }
        paintLines(graphics, text, lines, x, y, first, last, anchor);
    }
    
    /**
     * Draws the lines from first that fit in maxHeight px.
     */
    public static void drawWrappedLines(final Graphics graphics, final String text, final int[] lines, final int x, final int y, final int first, final int maxHeight, final int anchor) {
        int last = lines[0];
        // Example: a lineHeight of 11 gives a 12 px pitch, so maxHeight 50 allows 4 lines from
        // first, or fewer if the text ends sooner.
        if (first + maxHeight / (TextDraw.lineHeight + 1) < last) {
            last = first + maxHeight / (TextDraw.lineHeight + 1);
        }
        paintLines(graphics, text, lines, x, y, first, last, anchor);
    }
    
    /**
     * HCENTER or RIGHT in anchor aligns each line on x by its width; VCENTER or BOTTOM places the
     * block of drawn lines on y. Lines before first are only read for their markup, so a colour
     * span opened there goes on.
     */
    private static void paintLines(final Graphics graphics, final String text, final int[] lines, final int x, final int y, final int first, final int last, final int anchor) {
        // The pitch of lineHeight + 1 is the same one drawWrappedLines and drawPurchaseDialog use
        // for their height arithmetic.
        final int pitch = TextDraw.lineHeight + 1;
        int top = y;
        // The block height counts only the drawn lines (last − first). Example: 3 lines at a 12 px
        // pitch start at y 102 for VCENTER at y 120, and at y 84 for BOTTOM.
        if ((anchor & Graphics.VCENTER) != 0) {
            top -= (last - first) * pitch >> 1;
        }
        else if ((anchor & Graphics.BOTTOM) != 0) {
            top -= (last - first) * pitch;
        }
        TextDraw.resetMarkup();
        int offset = 0;
        // The loop starts at 0 rather than first because each line's start in the text is the sum
        // of the character counts of all earlier lines.
        for (int i = 0; i < last; ++i) {
            final int end = offset + lines[(i << 1) + 1];
            int left = x;
            // Example: HCENTER at x 160 with a 100 px line draws it from x 110; RIGHT draws it
            // from x 60.
            if ((anchor & Graphics.HCENTER) != 0) {
                left -= lines[(i << 1) + 2] >> 1;
            }
            else if ((anchor & Graphics.RIGHT) != 0) {
                left -= lines[(i << 1) + 2];
            }
            // Lines before first get a draw flag of false. The term i − first puts line first at
            // top.
            TextDraw.drawSubstring(graphics, text, offset, end, left, top + (i - first) * pitch, i >= first);
            offset = end;
        }
    }
    
    /**
     * Shows items as a three-row list with the row at Game.selectedButtonPosition selected and no
     * entry suffixes. keepLast is false, so the last item is replaced by Game.text(262) in the
     * caller's array.
     */
    public static void drawOptionList(final Graphics graphics, final String[] items, final int x, final int y, final int width, final int rowHeight, final boolean flag) {
        drawScrollableList(graphics, items, x, y, width, rowHeight, false, false, Game.selectedButtonPosition);
    }
    
    /**
     * Draws a three-row window over items that keeps the selected row in view, with an optional
     * scrollbar and up and down arrows. When showEntries is set, each row also gets an icon and a
     * suffix text taken from Game.entryValues and Game.entryFlags.
     */
    public static void drawScrollableList(final Graphics graphics, final String[] items, final int x, final int y, final int width, final int rowHeight, final boolean showEntries, final boolean keepLast, final int selected) {
        if (items == null) {
            return;
        }
        graphics.setClip(0, 0, SCREEN_W, SCREEN_H);
        // This writes into the caller's array: unless keepLast is set, the last item becomes
        // Game.text(262) on each call.
        if (!keepLast) {
            items[items.length - 1] = Game.text(262);
        }
        int listWidth = width;
        int barWidth;
        int left;
        // Touch screens reserve no scrollbar width, so the list keeps its full width; key devices
        // reserve 11 px at the right.
        if (Device.isTouchScreen()) {
            barWidth = 0;
            left = x;
        }
        else {
            barWidth = 11;
            left = x;
        }
        // drawScrollbar itself draws nothing when 3 rows cover all items, so with keepLast and
        // three or fewer items only the width is reserved.
        if (keepLast || items.length > 3) {
            listWidth -= barWidth;
            drawScrollbar(graphics, left + listWidth, y + 2, barWidth, rowHeight * 3, selected, 3, items.length);
        }
        int index;
        // First row of the window: 0 while selected is below 2, length − 3 near the end, otherwise
        // selected − 1 so the selection sits in the middle. Example with 10 items: selected 1
        // shows rows 0 to 2, selected 5 shows 4 to 6, and selected 9 shows 7 to 9.
        if (selected - 2 < 0) {
            index = 0;
        }
        else if (selected > items.length - 3) {
            index = items.length - 3;
        }
        else {
            index = selected - 1;
        }
        // Rows are 22 px apart whatever rowHeight is; rowHeight only sets the height of the
        // highlight and of the scrollbar.
        for (int row = 0; row < 3; ++row, ++index) {
            String label;
            if (index == selected) {
                drawSelectionHighlight(graphics, left, y + row * 22 + 2, listWidth, rowHeight);
            }
            TextDraw.setColors(graphics, -597591, -13032703, 4);
            // An entry value from 1 to 2999 adds a suffix and an icon at x 50. The suffix is
            // Game.text(1291) when flag bit 0x40 is set, otherwise Game.text(1292).
            if (showEntries && Game.entryValues[index] > 0 && Game.entryValues[index] < 3000) {
                if ((Game.entryFlags[index] & 0x40) == 0x40) {
                    label = Game.text(1291);
                }
                else {
                    label = Game.text(1292);
                }
                int frame = 0;
                // The mask 0x7F keeps bit 0x40, so any entry with that bit set falls to the
                // default case. For the low values, 0 gives palette 0 with frame 37, 1 gives
                // palette 0 with frame 36, 2 gives palette 1 with frame 37, and 4 and every other
                // value give palette 1 with frame 36.
                switch (Game.entryFlags[index] & 0x7F) {
                    default: {
                        Game.canvasHost.setPalette(1);
                        frame = 36;
                        break;
                    }
                    case 4: {
                        Game.canvasHost.setPalette(1);
                        frame = 36;
                        break;
                    }
                    case 0: {
                        Game.canvasHost.setPalette(0);
                        frame = 37;
                        break;
                    }
                    case 2: {
                        Game.canvasHost.setPalette(1);
                        frame = 37;
                        break;
                    }
                    case 1: {
                        Game.canvasHost.setPalette(0);
                        frame = 36;
                        break;
                    }
                }
                Game.canvasHost.drawFrame(graphics, frame, 50, y + row * 22 + 7, 0);
                // The palette goes back to 0 so frames drawn later do not keep this row's palette.
                Game.canvasHost.setPalette(0);
            }
            else {
                label = "";
            }
            // Only in-range items are put in front of the label, so rows past the end of a short
            // list keep the empty label or the suffix alone.
            if (index >= 0 && index < items.length && items[index] != null) {
                label = items[index] + label;
            }
            // The selected row is drawn with animate true, so a label that is too wide scrolls;
            // other rows are cut at a space and end in '..'. The widths given are width − 10 and
            // width − 6, measured from left.
            if (selected == index) {
                drawClippedText(graphics, label, left, y + row * 22 + 7, width - 10, 18, 1, (byte)1, true, 0);
            }
            else {
                drawClippedText(graphics, label, left, y + row * 22 + 7, width - 6, 18, 1, (byte)1, false, 0);
            }
            drawListArrows(graphics, x, y, rowHeight, listWidth, items.length);
        }
    }
    
    /**
     * Up and down arrows over and under a three-row list that has more rows than it shows.
     */
    private static void drawListArrows(final Graphics graphics, final int x, final int y, final int rowHeight, final int width, final int count) {
        // Arrows appear only when the list has more rows than the three shown. Both are centred
        // over the list's width, one at y and one 4 px under the third row.
        if (count <= 3) {
            return;
        }
        Game.buttonGreen.draw(graphics, x + (width >> 1), y, 2);
        Game.buttonGreen.draw(graphics, x + (width >> 1), y + rowHeight * 3 + 4, 0);
    }
    
    /**
     * Uses mode 0 and the large font, so a bullet and the text bob upward together with
     * frameCounter.
     */
    public static void drawCenteredText(final Graphics graphics, final String text, final int x, final int y, final int width, final int height) {
        drawButtonText(graphics, text, x, y, 0, 3, true);
    }
    
    /**
     * Draws text raised by frameCounter px and then advances the counter, so over repeated frames
     * the text rises from 0 to 20 px and snaps back.
     */
    public static void drawButtonText(final Graphics graphics, final String text, final int x, final int y, final int mode, final int defaultAnchor, final boolean large) {
        TextDraw.setEffect(3);
        int anchor;
        // Mode 0 forces anchor 4 and draws TextDraw.bullet in front of the text, 5 px left of x
        // and 2 px higher than the text.
        if (mode == 0) {
            anchor = 4;
            graphics.setColor(2099456);
            TextDraw.setFont((byte)1);
            TextDraw.setColors(graphics, -5041, -6924519, 4);
            TextDraw.drawString(graphics, TextDraw.bullet, x - TextDraw.stringWidth(TextDraw.bullet) - 5, y - MenuRenderer.frameCounter - 2, 0);
        }
        else {
            anchor = defaultAnchor;
            // Mode 4 switches the text effect to 4; every mode other than 0 uses defaultAnchor.
            if (mode == 4) {
                TextDraw.setEffect(4);
                anchor = defaultAnchor;
            }
        }
        // large selects font 2, otherwise font 1. Font 1 is set again afterwards so later text is
        // not drawn in the large font.
        if (large) {
            TextDraw.setFont((byte)2);
            TextDraw.drawString(graphics, text, x, y - MenuRenderer.frameCounter, anchor);
        }
        else {
            TextDraw.setFont((byte)1);
            TextDraw.drawString(graphics, text, x, y - MenuRenderer.frameCounter, anchor);
        }
        TextDraw.setFont((byte)1);
        // Example: at 19 the counter moves to 20, and at 20 it returns to 0.
        if (MenuRenderer.frameCounter < MenuRenderer.frameLimit) {
            MenuRenderer.frameCounter += MenuRenderer.frameStep;
        }
        else {
            MenuRenderer.frameCounter = 0;
        }
    }
    
    public static void drawOutlineBox(final Graphics graphics, final int x, final int y, final int width, final int height, final int color, final int glowColor, final int[] marks) {
        // The height is rounded down to an even number: 65 becomes 64, and 64 stays 64.
        final int evenHeight = height >> 1 << 1;
        // Backdrop draws into its own target, so the target is pointed at graphics for the
        // gradients and set back to Game.screenGraphics at the end.
        Backdrop.setTarget(graphics);
        graphics.setColor(color);
        graphics.drawRect(x, y, width, evenHeight);
        graphics.setColor(2956290);
        graphics.drawRect(x - 1, y - 1, width + 2, evenHeight + 2);
        graphics.drawRect(x + 1, y + 1, width - 2, evenHeight - 2);
        if (marks != null) {
            int index = 0;
            while (index < marks.length) {
                final int barWidth = width - 4;
                Backdrop.fillGradient(x + 1, y + marks[index], barWidth >> 1, 0, color, glowColor, 8);
                // The right half starts at the middle and is 3 px wider than the left: a barWidth
                // of 100 gives halves of 50 and 53 px.
                Backdrop.fillGradient(x + 1 + (barWidth >> 1), y + marks[index], (barWidth >> 1) + 3, 0, color, glowColor, 4);
                graphics.setColor(2956290);
                graphics.drawLine(x + 1, y + marks[index] - 1, x + 1 + barWidth + 1, y + marks[index] - 1);
                graphics.drawLine(x + 1, y + marks[index] + 1, x + 1 + barWidth + 1, y + marks[index] + 1);
                ++index;
            }
        }
        Backdrop.setTarget(Game.screenGraphics);
    }
    
    /**
     * Draws a centred translucent box of 21 px rows, shifted offsetY px below the centre, with
     * optional separators, an inset highlight on the selected row and centred labels. The selected
     * label scrolls when it is too wide.
     */
    public static void drawChoiceList(final Graphics graphics, final String[] items, final int offsetY, final int width, final int selected, final boolean separators, final boolean flag) {
        final int length = items.length;
        // The extra 4 px are the top and bottom margins. Example: 4 items give an 88 px box, whose
        // top at offsetY 0 is (240 − 88) >> 1 = 76.
        final int boxHeight = length * 21 + 4;
        int boxWidth;
        if (width < 48) {
            boxWidth = 48;
        }
        else {
            boxWidth = width;
        }
        // Shift binds looser than −, so this is (SCREEN_W − boxWidth) >> 1, centering the box
        // horizontally; boxWidth 170 gives 75.
        final int left = SCREEN_W - boxWidth >> 1;
        final int centerTop = SCREEN_H - boxHeight >> 1;
        final int top = centerTop + offsetY;
        drawFlaggedBox(graphics, left, top, boxWidth, boxHeight, false, "", true);
        if (separators) {
            drawRowSeparators(graphics, left, top, boxWidth, 21, length);
        }
        // (SCREEN_W + 4 − boxWidth) >> 1 places the highlight 2 px inside the box on each side.
        drawSelectionHighlight(graphics, SCREEN_W - (boxWidth - 4) >> 1, top + 1 + selected * 21, boxWidth - 4, 19);
        TextDraw.setColors(graphics, 0, -13870883, -1);
        // Row i's text is at top + 7 + i × 21, in line with the 19 px highlight at top + 1 +
        // selected × 21. Example: with 4 items and selected 2, the highlight is at y 119.
        for (int i = 0; i < length; ++i) {
            TextDraw.setColors(graphics, -597591, -13032703, 4);
            if (selected == i) {
                drawClippedText(graphics, items[i], SCREEN_W / 2, top + 7 + i * 21, boxWidth, boxHeight, 1, (byte)1, true, 1);
            }
            else {
                drawClippedText(graphics, items[i], SCREEN_W / 2, top + 7 + i * 21, boxWidth, boxHeight, 1, (byte)1, false, 1);
            }
        }
    }
    
    /**
     * Looks up each id in the given table, numbers the labels when asked, and shows them in a
     * choice list 170 px wide, centred on the screen.
     */
    public static void drawCodedMenu(final Graphics graphics, final int table, final int[] ids, final int width, final int selected, final boolean separators, final boolean flag, final boolean numbered) {
        final int length = ids.length;
        final String[] labels = new String[length];
        for (int i = 0; i < length; ++i) {
            labels[i] = Game.getLocalizedString(table, ids[i]);
            // Numbering runs 1., 2. and so on, and the last label is marked 0.; three labels A, B
            // and C become 1.A, 2.B and 0.C.
            if (numbered) {
                if (i == length - 1) {
                    labels[i] = "0." + labels[i];
                }
                else {
                    labels[i] = i + 1 + "." + labels[i];
                }
            }
        }
        drawSimpleMenu(graphics, labels, 170, selected, separators, true);
    }
    
    /**
     * Draws a choice list centred on the screen, with offsetY 0.
     */
    public static void drawSimpleMenu(final Graphics graphics, final String[] items, final int width, final int selected, final boolean separators, final boolean flag) {
        drawChoiceList(graphics, items, 0, width, selected, separators, false);
    }
    
    /**
     * Draws a translucent menu with no gauge and no choice row; its rows are plain centred strings
     * with separators and no arrows.
     */
    private static void drawMenuOptions(final Graphics graphics, final String message, final String[] items, final int selected, final int width, final boolean titled, final String title, final boolean flag, final boolean translucent) {
        drawMenuWithFlags(graphics, message, items, selected, width, titled, title, flag, true, false, false, false);
    }
    
    /**
     * Draws a centred box holding, from top to bottom, an optional gauge row (icon and coloured
     * caption), the wrapped message, an optional choice selector and the item rows, which are
     * stacked against the bottom of the box. The box height is the sum of these parts, raised to
     * at least 64; the width is raised to at least 48.
     */
    public static void drawCharacterMenu(final Graphics graphics, final Actor2 gauge, final String message, final String[] items, final int selected, final String[] choices, final int choice, final int width, final boolean titled, final String title, final boolean flag, final boolean translucent, final boolean scrollText, final boolean arrowUp, final boolean arrowDown) {
        final int length = items.length;
        final boolean hasItems = items != null && length > 0;
        final boolean hasChoices = choices != null && choices.length > 0;
        int itemsHeight = 0;
        int itemCount = 0;
        // Only non-null items count toward the height and the top of the row block, though every
        // index up to length is drawn.
        if (hasItems) {
            for (int i = 0; i < length; ++i) {
                if (items[i] != null) {
                    ++itemCount;
                }
            }
            itemsHeight = itemCount * 21;
        }
        // With choices, every item, null or not, is counted, plus one row for the selector.
        if (choices != null && choices.length > 0) {
            itemsHeight = (length + 1) * 21;
        }
        int boxHeight;
        // Example: 2 items, a title, and a 2-line message whose stringHeight is 12 give a text
        // height of 5 + 2 × 13 = 31 and a box of 31 + 42 + 21 + 5 = 99 px. The top is then (240 −
        // 99) >> 1 = 70, and the item rows start at y 127.
        if (message != null && message.trim().length() != 0) {
            final int textHeight = 5 + MenuRenderer.wrapText(message, width - 20)[0] * (TextDraw.stringHeight(message) + 1);
            boxHeight = textHeight + itemsHeight + (titled ? 1 : 0) * 21 + 5;
        }
        else {
            // With no message, the box adds three 21 px rows to the item rows, or four when
            // titled.
            boxHeight = itemsHeight + (3 + (titled ? 1 : 0)) * 21;
        }
        if (gauge != null) {
            boxHeight += 16;
        }
        int boxWidth = width;
        if (width < 48) {
            boxWidth = 48;
        }
        if (boxHeight < 64) {
            boxHeight = 64;
        }
        final int left = SCREEN_W - boxWidth >> 1;
        final int top = SCREEN_H - boxHeight >> 1;
        drawPlainBox(graphics, left, top, boxWidth, boxHeight, titled, title, translucent, null, (byte)1);
        if (gauge != null) {
            // Shift binds looser than +, so this is (10 + SCREEN_W + 4 − boxWidth) >> 1: the 10 adds
            // only 5 px to the box's inner left edge. Example: boxWidth 170 gives 82.
            final int iconX = 10 + (SCREEN_W - (boxWidth - 4)) >> 1;
            // The icon row starts 25 px below the top of the box.
            final int iconY = top + 15 + 10;
            Actor2.drawIcon(graphics, iconX, iconY, gauge.iconId, gauge.iconVariant, 1, false, false, -1);
            // The name is wrapped in ^ markup with the gauge's colour code, and a positive bonus
            // adds +bonus after it.
            String caption = "^" + gauge.colorCode + gauge.name + "^" + gauge.colorCode;
            if (gauge.bonus > 0) {
                caption = caption + "+" + gauge.bonus;
            }
            final String className = Game.getLocalizedString(0, BuildConfig.classNameIds[gauge.classIndex]);
            final String levelText = gauge.level + Game.text(370);
            // For kind 1, a restricted gauge adds its class name, in a ^r span unless it is the
            // player's class or class 3. The level text is always added, in ^r only when the level
            // is above the player's and the gauge is restricted.
            if (gauge.kind == 1) {
                if (!gauge.isUnrestricted()) {
                    if (gauge.classIndex == Game.player.classIndex || gauge.classIndex == 3) {
                        caption = caption + " " + className;
                    }
                    else {
                        caption = caption + " ^r" + className + "^r";
                    }
                }
                if (gauge.level > Game.player.level && !gauge.isUnrestricted()) {
                    caption = caption + "^r" + levelText + "^r";
                }
                else {
                    caption = caption + "" + levelText;
                }
            }
            // The caption is trimmed and drawn with animate true at the icon's position, so a
            // caption wider than the box scrolls.
            final String trimmed = caption.trim();
            TextDraw.setColors(graphics, 16179625, 0, -1);
            drawClippedText(graphics, trimmed, iconX, iconY, boxWidth, 20, 1, (byte)0, true, 0);
        }
        if (message != null && message.trim().length() != 0) {
            TextDraw.setColors(graphics, 16179625, -13870883, -1);
            final int[] lines = MenuRenderer.wrapText(message, boxWidth - 20);
            // The text starts 25 px below the top. An untitled box with more than one line starts
            // it 10 px higher, and a gauge pushes it 16 px lower.
            int textY = top + 15 + 10 - (titled ? 0 : ((lines[0] > 1) ? 10 : 0));
            if (gauge != null) {
                textY += 16;
            }
            // Anchor 20 is TOP | LEFT. The x is 5 px inside the box's inner left edge, as for the
            // gauge icon, and boxHeight caps how many lines are drawn.
            drawWrappedLines(graphics, message, lines, 10 + (SCREEN_W - (boxWidth - 4)) >> 1, textY, 0, boxHeight, 20);
        }
        // The item rows fill the last itemCount × 21 px of the box. With scrollText off,
        // separators are drawn across length rows.
        if (hasItems) {
            if (!scrollText) {
                drawRowSeparators(graphics, left, top + boxHeight - itemCount * 21, boxWidth, 21, length);
            }
            drawSelectionHighlight(graphics, SCREEN_W - (boxWidth - 4) >> 1, top + boxHeight - itemCount * 21 + selected * 21, boxWidth - 4, 19);
        }
        TextDraw.setColors(graphics, -597591, -13032703, 4);
        // Without scrollText each row is a centred string. With it, rows are left-aligned clipped
        // text, centred vertically on the row, and only the selected row scrolls.
        for (int k = 0; k < length; ++k) {
            if (!scrollText) {
                TextDraw.drawString(graphics, items[k], SCREEN_W / 2, top + boxHeight - itemCount * 21 + 10 + k * 21, 3);
            }
            else if (selected == k) {
                drawClippedText(graphics, items[k], 10 + (SCREEN_W - (boxWidth - 4)) >> 1, top + boxHeight - itemCount * 21 + 10 + k * 21 - (TextDraw.stringHeight(items[k]) >> 1), boxWidth, boxHeight, 1, (byte)1, true, 0);
            }
            else {
                drawClippedText(graphics, items[k], 10 + (SCREEN_W - (boxWidth - 4)) >> 1, top + boxHeight - itemCount * 21 + 10 + k * 21 - (TextDraw.stringHeight(items[k]) >> 1), boxWidth, boxHeight, 1, (byte)1, false, 0);
            }
        }
        // The selector sits one row above the item block, 5 px above that row's centre.
        final int choiceY = top + boxHeight - (itemCount + 1) * 21 + 10 - 5;
        if (hasChoices) {
            TextDraw.setColors(graphics, -597591, -13032703, 4);
            // The neighbours wrap around: with 3 choices and choice 0, previous is 2 and next is
            // 1. Anchor 10 (RIGHT | VCENTER) ends the previous choice and anchor 6 (LEFT |
            // VCENTER) starts the next one, each lineHeight px away from the edge of the current
            // choice.
            final int previous = (choice - 1 + choices.length) % choices.length;
            final int next = (choice + 1 + choices.length) % choices.length;
            TextDraw.drawString(graphics, choices[choice], SCREEN_W / 2, choiceY, 3);
            graphics.setColor(7035466);
            TextDraw.drawString(graphics, choices[previous], SCREEN_W / 2 - ((TextDraw.stringWidth(choices[choice]) >> 1) + TextDraw.lineHeight), choiceY, 10);
            graphics.setColor(7035466);
            TextDraw.drawString(graphics, choices[next], SCREEN_W / 2 + ((TextDraw.stringWidth(choices[choice]) >> 1) + TextDraw.lineHeight), choiceY, 6);
            // The blue and yellow buttons step their animation on each call and sit 95 px left and
            // 76 px right of the screen centre.
            Game.buttonBlue.update();
            Game.buttonBlue.draw(graphics, SCREEN_W / 2 - 95, choiceY - 10 + 3, 0);
            Game.buttonYellow.update();
            Game.buttonYellow.draw(graphics, SCREEN_W / 2 + 76, choiceY - 10 + 3, 0);
        }
        // The arrows mark the top and the bottom of the item block, 10 px left of the centre. The
        // green button's animation steps once per call, however many arrows are drawn.
        if (arrowUp || arrowDown) {
            Game.buttonGreen.update();
            if (arrowUp) {
                Game.buttonGreen.draw(graphics, SCREEN_W / 2 - 10, top + boxHeight - itemCount * 21, 2);
            }
            if (arrowDown) {
                Game.buttonGreen.draw(graphics, SCREEN_W / 2 - 10, top + boxHeight - itemCount * 21 + items.length * 21, 0);
            }
        }
    }
    
    /**
     * Draws a character menu with no gauge and no choices; scrollText and the arrow flags are
     * passed through.
     */
    public static void drawMenuWithFlags(final Graphics graphics, final String message, final String[] items, final int selected, final int width, final boolean titled, final String title, final boolean flag, final boolean translucent, final boolean scrollText, final boolean arrowUp, final boolean arrowDown) {
        drawCharacterMenu(graphics, null, message, items, selected, null, 0, width, titled, title, flag, translucent, scrollText, arrowUp, arrowDown);
    }
    
    public static void drawMenu(final Graphics graphics, final String message, final String[] items, final int selected, final int width, final boolean titled, final String title, final boolean flag) {
        drawMenuOptions(graphics, message, items, selected, width, titled, title, flag, true);
    }
    
    /**
     * Forwards to drawIdMenu with titled and flag set to true. The labels get no number prefix
     * here.
     */
    public static void drawNumberedMenu(final Graphics graphics, final String message, final int[] ids, final int selected, final int width, final boolean titled, final String title, final boolean flag) {
        drawIdMenu(graphics, message, ids, selected, width, true, title, true);
    }
    
    /**
     * Looks up each id in table 0 and shows the results as a translucent plain menu.
     */
    public static void drawIdMenu(final Graphics graphics, final String message, final int[] ids, final int selected, final int width, final boolean titled, final String title, final boolean flag) {
        final int length = ids.length;
        final String[] labels = new String[length];
        for (int i = 0; i < length; ++i) {
            labels[i] = Game.getLocalizedString(0, ids[i]);
        }
        drawMenuOptions(graphics, message, labels, selected, width, titled, title, flag, true);
    }
    
    /**
     * Fills the box, draws the three-line outline with any marks, and when titled adds a 21 px
     * bevelled title bar inside the border.
     */
    public static void drawPlainBox(final Graphics graphics, final int x, final int y, final int width, int height, final boolean titled, final String title, final boolean translucent, final int[] marks, final byte style) {
        // A translucent box is laid over an alpha fill through Backdrop; any other box is filled
        // with colour 0.
        if (translucent) {
            Backdrop.setFillColor(-939524096);
            Backdrop.fillAlphaRect(graphics, x, y, width, height);
        }
        else {
            graphics.setColor(0);
            graphics.fillRect(x, y, width, height);
        }
        // The clip is reset to the full screen so a narrower clip left by earlier drawing cannot
        // cut the outline or the title.
        graphics.setClip(0, 0, SCREEN_W, SCREEN_H);
        drawOutlineBox(graphics, x, y, width, height, 8941627, 14600340, marks);
        if (titled) {
            drawBevelBox(graphics, x + 1, y + 1, width - 2, 21, title);
        }
    }
    
    /**
     * Draws a translucent box with no marks; the last argument of drawBoxStyled is the
     * translucency.
     */
    public static void drawFlaggedBox(final Graphics graphics, final int x, final int y, final int width, final int height, final boolean titled, final String title, final boolean flag) {
        drawBoxStyled(graphics, x, y, width, height, titled, title, flag, true);
    }
    
    public static void drawBoxStyled(final Graphics graphics, final int x, final int y, final int width, final int height, final boolean titled, final String title, final boolean flag, final boolean translucent) {
        drawPlainBox(graphics, x, y, width, height, titled, title, translucent, null, (byte)0);
    }
    
    /**
     * Draws a centred panel of at least 48 × 64 px, with the text wrapped 28 px narrower than the
     * box.
     */
    public static void drawInfoPanel(final Graphics graphics, final String text, final int width, final int height, final boolean titled, final String title, final boolean flag) {
        int boxWidth;
        if (width < 48) {
            boxWidth = 48;
        }
        else {
            boxWidth = width;
        }
        int boxHeight;
        if (height < 64) {
            boxHeight = 64;
        }
        else {
            boxHeight = height;
        }
        final int left = SCREEN_W - boxWidth >> 1;
        final int top = SCREEN_H - boxHeight >> 1;
        drawPlainBox(graphics, left, top, boxWidth, boxHeight, titled, title, true, null, (byte)1);
        TextDraw.setColors(graphics, 16179625, -13870883, -1);
        // When titled, lines hang from top + 25, each centred at x 160 (anchor 1, HCENTER). When
        // untitled, anchor 3 centres the whole block on the screen centre.
        if (titled) {
            drawWrapped(graphics, text, wrapText(text, boxWidth - 28), SCREEN_W / 2, top + 25, 0, boxHeight, 1, false);
        }
        else {
            drawWrapped(graphics, text, wrapText(text, boxWidth - 28), SCREEN_W / 2, SCREEN_H / 2, 0, boxHeight, 3, false);
        }
    }
    
    public static void drawLabelAt(final Graphics graphics, final int x, final int y, final int width, final int height, final String label) {
        drawBevelBox(graphics, x, y, width, height, label);
    }
    
    /**
     * Draws a gradient box with frame 167 at each end (the right one at x + width) and the label
     * centred in it, scrolling when the label is too wide.
     */
    private static void drawBevelBox(final Graphics graphics, final int x, final int y, final int width, final int height, final String label) {
        drawInsetBox(graphics, x, y, width, height, 6113836, 9142619);
        Game.canvasHost.drawFrame(graphics, 167, x, y + 1, 0);
        Game.canvasHost.drawFrame(graphics, 167, x + width, y + 1, 1);
        graphics.setClip(0, 0, SCREEN_W, SCREEN_H);
        TextDraw.setColors(graphics, -597591, -13032703, 4);
        drawClippedText(graphics, label, x + (width >> 1), y + (height >> 1), width, height, 1, (byte)1, true, 3);
    }
    
    /**
     * Draws rows − 1 lines between rows, 3 px in from each side; one row or fewer draws nothing.
     * Example: 4 rows of 21 px at y 100 give lines at y 121, 142 and 163.
     */
    private static void drawRowSeparators(final Graphics graphics, final int x, final int y, final int width, final int rowHeight, final int rows) {
        graphics.setColor(7035466);
        for (int i = 1; i < rows; ++i) {
            graphics.drawLine(x + 3, y + i * rowHeight, x + width - 3, y + i * rowHeight);
        }
    }
    
    /**
     * Draws equal-width tabs from x + indent. The selected tab gets an outline open at the bottom,
     * joined to the frame around the content area below; other tabs get a gradient and three edge
     * lines. If selected matches no tab, no frame is drawn.
     */
    public static void drawTabItems(final Graphics graphics, final int x, final int y, final int width, final int height, final int color, final int gap, final int indent, final int selected, final int[] ids) {
        final int length = ids.length;
        int tabsX = x + indent;
        int offset = 0;
        // Example: width 200, indent 10, 4 ids and gap 4 give tabs of (190 / 4) − 4 = 43 px at x +
        // 10, 57, 104 and 151.
        final int tabWidth = (width - indent) / ids.length - gap;
        for (int j = 0; j < length; ++j) {
            TextDraw.stringWidth(Game.getLocalizedString(0, ids[j]));
            if (j == selected) {
                graphics.setColor(16702595);
                graphics.drawLine(tabsX + offset, y, tabsX + offset + tabWidth, y);
                graphics.drawLine(tabsX + offset, y, tabsX + offset, y + 20);
                graphics.drawLine(tabsX + offset + tabWidth, y, tabsX + offset + tabWidth, y + 20);
                // The line at y + 20 is drawn on both sides of the selected tab but not under it,
                // so that tab opens into the content area.
                graphics.drawLine(x, y + 20, tabsX + offset, y + 20);
                graphics.drawLine(tabsX + offset + tabWidth, y + 20, x + width, y + 20);
                graphics.drawLine(x, y + 20 + height, x + width, y + 20 + height);
                graphics.drawLine(x, y + 20, x, y + 20 + height);
                graphics.drawLine(x + width, y + 20, x + width, y + 20 + height);
                TextDraw.setColors(graphics, -9080, -13032703, 4);
            }
            else {
                // Unselected tabs start 1 px lower than the selected one and end at y + 19.
                Backdrop.setTarget(graphics);
                Backdrop.fillGradient(tabsX + offset, y + 2, tabWidth, 18, 1512467, 2953219, 16);
                Backdrop.setTarget(Game.screenGraphics);
                graphics.setColor(6968095);
                graphics.drawLine(tabsX + offset, y + 1, tabsX + offset + tabWidth, y + 1);
                graphics.drawLine(tabsX + offset, y + 1, tabsX + offset, y + 20 - 1);
                graphics.drawLine(tabsX + offset + tabWidth, y + 1, tabsX + offset + tabWidth, y + 20 - 1);
                TextDraw.setColors(graphics, 6902561, -13032703, -1);
            }
            // Labels go through drawFittedText, which may split them over two lines within the
            // tab's width.
            drawFittedText(graphics, Game.getLocalizedString(0, ids[j]), tabsX + offset + (tabWidth >> 1), y, tabWidth, 15, 2, 1);
            offset += gap + tabWidth;
        }
    }
    
    /**
     * Tabs sized to their label width + 1 with 8 px between them, from x + indent at y, over a
     * frame from x to x + width and y + 20 to y + 20 + height.
     */
    public static void drawListItems(final Graphics graphics, final int x, final int y, final int width, final int height, final int color, final int gap, final int indent, final int selected, final int count, final String[] labels) {
        int i = 0;
        int offset = x + indent;
        while (i < count) {
            // Example: labels 30 and 40 px wide with indent 6 give a 31 px tab at x + 6 and a 41
            // px tab at x + 45.
            final int tabWidth = TextDraw.stringWidth(labels[i]) + 1;
            if (i == selected) {
                graphics.setColor(16702595);
                graphics.drawLine(offset, y, offset + tabWidth, y);
                graphics.drawLine(offset, y, offset, y + 20);
                graphics.drawLine(offset + tabWidth, y, offset + tabWidth, y + 20);
                graphics.drawLine(x, y + 20, offset, y + 20);
                graphics.drawLine(offset + tabWidth, y + 20, x + width, y + 20);
                graphics.drawLine(x, y + 20 + height, x + width, y + 20 + height);
                graphics.drawLine(x, y + 20, x, y + 20 + height);
                graphics.drawLine(x + width, y + 20, x + width, y + 20 + height);
                TextDraw.setColors(graphics, -9080, -13032703, 4);
            }
            else {
                Backdrop.setTarget(graphics);
                Backdrop.fillGradient(offset, y + 2, tabWidth, 18, 1512467, 2953219, 16);
                Backdrop.setTarget(Game.screenGraphics);
                graphics.setColor(6968095);
                graphics.drawLine(offset, y + 1, offset + tabWidth, y + 1);
                graphics.drawLine(offset, y + 1, offset, y + 19);
                graphics.drawLine(offset + tabWidth, y + 1, offset + tabWidth, y + 19);
                TextDraw.setColors(graphics, 6902561, -13032703, -1);
            }
            // Labels are left-anchored 5 px below the top of the tab; they are neither fitted nor
            // cut.
            TextDraw.drawString(graphics, labels[i], offset, y + 5, 0);
            offset += tabWidth + 8;
            ++i;
        }
    }
    
    /**
     * In MIDP, drawRect covers width + 1 by height + 1 px, so the border reaches one pixel past
     * the fill on the right and at the bottom.
     */
    public static void drawOutline(final Graphics graphics, final int x, final int y, final int width, final int height, final int fillColor, final int borderColor) {
        graphics.setColor(fillColor);
        graphics.fillRect(x, y, width, height);
        graphics.setColor(borderColor);
        graphics.drawRect(x, y, width, height);
    }
    
    /**
     * Repeats the choice list's vertical layout (rows × 21 + 4, at least 64, centered) so the
     * cursor lands on the selected row; width 122 centered on the screen. −1
     * draws nothing.
     */
    public static void drawMenuCursor(final Graphics graphics, final int rows, final int column, final int selected) {
        if (selected == -1) {
            return;
        }
        int boxHeight = rows * 21 + 4;
        if (boxHeight < 64) {
            boxHeight = 64;
        }
        int top = SCREEN_H - boxHeight >> 1;
        // Two rows move the cursor 20 px lower. Example: 3 rows give a 67 px box with its top at
        // 86, so row 1 is at y 108; 2 rows give a 64 px box with its top at 88 + 20 = 108.
        if (rows == 2) {
            top += 20;
        }
        // Style 0 draws the animated Game.themeCurrent instead of the inset highlight box.
        drawSlotBox(graphics, SCREEN_W - 122 >> 1, top + 1 + selected * 21, 122, 19, 0);
    }
    
    /**
     * Both branches change the colour, so the caller's colour is saved and restored. Any style
     * other than −1 draws Game.themeCurrent 15 px above y and steps its animation; style −1 draws
     * the inset gradient box.
     */
    public static void drawSlotBox(final Graphics graphics, final int x, final int y, final int width, final int height, final int style) {
        final int color = graphics.getColor();
        if (style != -1) {
            Game.themeCurrent.update();
            Game.themeCurrent.draw(graphics, x, y - 15, 0);
        }
        else {
            drawInsetBox(graphics, x, y, width, height, 6113836, 9142619);
        }
        graphics.setColor(color);
    }
    
    /**
     * The highlight for a selected row is the inset gradient box of drawSlotBox's style −1.
     */
    public static void drawSelectionHighlight(final Graphics graphics, final int x, final int y, final int width, final int height) {
        drawSlotBox(graphics, x, y, width, height, -1);
    }
    
    public static void drawBoxFlaggedPlain(final Graphics graphics, final int x, final int y, final int width, final int height, final boolean filled) {
        if (filled) {
            drawSelectionHighlight(graphics, x, y, width, height);
        }
        else {
            drawBoxOutline(graphics, x, y, width, height);
        }
    }
    
    /**
     * Draws a rectangle in colour 65535, then restores the caller's colour.
     */
    public static void drawBoxOutline(final Graphics graphics, final int x, final int y, final int width, final int height) {
        final int color = graphics.getColor();
        graphics.setColor(65535);
        graphics.drawRect(x, y, width, height);
        graphics.setColor(color);
    }
    
    public static void drawScrollbar(final Graphics graphics, final int x, final int y, final int width, final int height, final int position, final int visible, final int total) {
        drawScrollbar(graphics, x, y, width, height, position, visible, total, false);
    }
    
    /**
     * Draws nothing when every item is visible. Otherwise three nested rectangles form the track
     * and frame 32 forms the thumb, which position places across height − 15 px; the caller's clip
     * is restored at the end.
     */
    public static void drawScrollbar(final Graphics graphics, final int x, final int y, final int width, final int height, final int position, final int visible, final int total, final boolean highlighted) {
        if (visible >= total) {
            return;
        }
        final int clipX = graphics.getClipX();
        final int clipY = graphics.getClipY();
        final int clipWidth = graphics.getClipWidth();
        final int clipHeight = graphics.getClipHeight();
        graphics.setClip(x, y, width, height);
        graphics.setColor(2956290);
        graphics.drawRect(x, y, width, height);
        graphics.setColor(8941627);
        graphics.drawRect(x + 1, y + 1, width - 2, height - 2);
        graphics.setColor(2956290);
        graphics.drawRect(x + 2, y + 2, width - 4, height - 4);
        int thumbOffset = 0;
        // Example: height 66, position 5 and total 11 put the thumb (51 × 5) / 10 = 25 px down,
        // and position total − 1 puts it height − 15 px down.
        if (total > 1) {
            thumbOffset = (height - 15) * position / (total - 1);
        }
        // The thumb is drawn with a full-screen clip, so the track's clip does not cut it. Palette
        // 1 marks a highlighted bar and is reset to 0 afterwards.
        graphics.setClip(0, 0, SCREEN_W, SCREEN_H);
        if (highlighted) {
            Game.canvasHost.setPalette(1);
        }
        else {
            Game.canvasHost.setPalette(0);
        }
        Game.canvasHost.drawFrame(graphics, 32, x, y + thumbOffset, 0);
        Game.canvasHost.setPalette(0);
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }
    
    /**
     * Draws frame 51 only on key devices; touch screens get nothing.
     */
    public static void drawScrollBackdrop(final Graphics graphics) {
        if (Device.isTouchScreen()) {
            return;
        }
        Game.canvasHost.drawFrame(graphics, 51, 0, 0, 0);
    }
    
    public static void drawAltBox(final Graphics graphics, final int value, final int index, final int x, final int y, final int width, final boolean framed, final boolean selected) {
        drawAltBox(graphics, value, index, x, y, width, true, selected, true);
    }
    
    /**
     * Labels the row with menuNames[index] and uses frame index + 21, so index 2 uses frame 23.
     */
    public static void drawAltBox(final Graphics graphics, final int value, final int index, final int x, final int y, final int width, final boolean framed, final boolean selected, final boolean showLabel) {
        String label = "";
        if (index >= 0 && index < MenuRenderer.menuNames.length) {
            label = MenuRenderer.menuNames[index];
        }
        drawNamedRow(graphics, value, index + 21, label, x, y, width, framed, selected, showLabel);
    }
    
    /**
     * When framed, draws the label at x + 1, then a framed field after the label's width that
     * shows value, with the icon inside the field. Otherwise the icon goes 36 px left of x and the
     * value after it.
     */
    private static void drawNamedRow(final Graphics graphics, final int value, final int frame, final String label, final int x, final int y, final int width, final boolean framed, final boolean selected, final boolean showLabel) {
        // The width of frame 21 plus 5 sets the label column of the framed field and the x of the
        // value in the unframed row, whichever frame is drawn.
        final int frameWidth = Game.canvasHost.frameWidth(21) + 5;
        if (framed) {
            TextDraw.setColors(graphics, 16179625, -16777216, -1);
            // The label's width is reserved even when showLabel is false.
            final int labelWidth = TextDraw.stringWidth(label);
            if (showLabel) {
                TextDraw.drawString(graphics, label, x + 1, y + 5, 20);
            }
            drawFramedBox(graphics, x + labelWidth, y, width - labelWidth, 20, frameWidth, "", value + "", selected);
            Game.canvasHost.drawFrame(graphics, frame, x + labelWidth + 2, y + 4, 0);
        }
        else {
            Game.canvasHost.drawFrame(graphics, frame, x - 36, y + 2, 0);
            TextDraw.setColors(graphics, 16179625, 0, -1);
            TextDraw.drawString(graphics, value + "", x + frameWidth, y + 2, 0);
        }
    }
    
    /**
     * Draws the same row with Game.statFrame and Game.statLabel.
     */
    public static void drawBoxFlaggedAll(final Graphics graphics, final int value, final int x, final int y, final int width, final boolean framed, final boolean selected, final boolean showLabel) {
        drawNamedRow(graphics, value, Game.statFrame, Game.statLabel, x, y, width, framed, selected, showLabel);
    }
    
    public static void drawPageGrid(final Graphics graphics, final int x, final int y, final int page, final int rows, final int columns, final int total) {
        final int clipX = graphics.getClipX();
        final int clipY = graphics.getClipY();
        final int clipWidth = graphics.getClipWidth();
        final int clipHeight = graphics.getClipHeight();
        // Cells go row by row, 18 px apart. page × columns is the index of the first cell, and
        // total stops the grid at that many cells, with −1 meaning no limit. Example: 3 rows, 4
        // columns, page 2 and total 14 start at index 8, so 6 cells are drawn.
        for (int i = 0; i < rows * columns && (total == -1 || i + page * columns < total); ++i) {
            drawCell(graphics, x + i % columns * 18, y + i / columns * 18);
        }
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }
    
    public static void drawCell(final Graphics graphics, final int x, final int y) {
        drawCell(graphics, x, y, 18);
    }
    
    /**
     * Draws an 18 px outer rectangle and a 16 px inner one, 1 px inside it.
     */
    public static void drawCell(final Graphics graphics, final int x, final int y, final int size) {
        graphics.setColor(4204306);
        graphics.drawRect(x, y, 18, 18);
        graphics.setColor(10182707);
        graphics.drawRect(x + 1, y + 1, 16, 16);
    }
    
    /**
     * Returns four values from Game.randomRange(0, 9) appended as decimal text.
     */
    public static String randomDigits(final int first, final int second) {
        String code = new String();
        new Random();
        for (int i = 0; i < 4; ++i) {
            code = code + Game.randomRange(0, 9);
        }
        return code;
    }
    
    /**
     * Typewriter effect: each call shows one more leading character and returns true on the call
     * that shows the whole text, resetting charIndex to 0 for the next text. Example: abc shows
     * nothing, then a, then ab, then abc, returning true on the fourth call. Null or empty text
     * returns true at once.
     */
    public static boolean drawTypedText(final Graphics graphics, String text, final int x, final int y, final int width, final int color, final boolean highlighted, final int anchor) {
        if (text == null) {
            text = "";
        }
        // charIndex is clamped when the text is shorter than it, so a new, shorter text shows in
        // full at once.
        if (text.length() <= MenuRenderer.charIndex) {
            MenuRenderer.charIndex = text.length();
        }
        int drawX;
        // Anchor 8 subtracts the width of the full text, so the left edge stays fixed while typing
        // and the finished text ends at x.
        if (anchor == 8) {
            drawX = x - TextDraw.stringWidth(text);
        }
        else {
            drawX = x;
        }
        final String shown = text.substring(0, MenuRenderer.charIndex);
        // Highlighted text uses effect 3 with spacing 5, after which spacing 0 and font 1 are set
        // again. The color argument is used only for text that is not highlighted.
        if (highlighted) {
            TextDraw.setEffect(3);
            TextDraw.setSpacing(5);
            TextDraw.drawString(graphics, shown, drawX, y, 4);
            TextDraw.setSpacing(0);
            TextDraw.setFont((byte)1);
        }
        else {
            TextDraw.setColors(graphics, color, -1, -1);
            TextDraw.drawString(graphics, shown, drawX, y, 4);
        }
        if (text.length() == MenuRenderer.charIndex) {
            MenuRenderer.charIndex = 0;
            return true;
        }
        ++MenuRenderer.charIndex;
        return false;
    }
    
    /**
     * Draws the entity at the MenuLayout slot chosen by its teamPosition, with a full-screen clip
     * before and after.
     */
    public static void drawItemSlot(final Graphics graphics, final Battle entity) {
        graphics.setClip(0, 0, SCREEN_W, SCREEN_H);
        entity.draw(graphics, MenuLayout.slotX[entity.teamPosition], MenuLayout.slotY[entity.teamPosition], false);
        graphics.setClip(0, 0, SCREEN_W, SCREEN_H);
    }
    
    /**
     * Centres the text at x 160 with anchor 17 (HCENTER | TOP), at lineY.
     */
    public static void drawHighlightedLine(final Graphics graphics, final String text, final int x, final int y, final int width, final int height, final int lineY) {
        TextDraw.setColors(graphics, 16179625, 16179625, -1);
        TextDraw.drawString(graphics, text, SCREEN_W / 2, lineY, 17);
    }
    
    /**
     * Draws the shadow copies 1 px down and 1 px right, then the face on top, all in font 0; font
     * 1 is set again afterwards.
     */
    public static void drawEmbossedText(final Graphics graphics, final String text, final int x, final int y, final int color, final int shadowColor) {
        TextDraw.setFont((byte)0);
        graphics.setColor(shadowColor);
        TextDraw.drawString(graphics, text, x, y + 1, 1);
        TextDraw.drawString(graphics, text, x + 1, y, 1);
        graphics.setColor(color);
        TextDraw.drawString(graphics, text, x, y, 1);
        TextDraw.setFont((byte)1);
    }
    
    /**
     * Draws a diamond in the current colour whose corners lie radius px above, left of, below and
     * right of (x, y). Example: radius 5 at (10, 10) joins (10, 5), (5, 10), (10, 15) and (15,
     * 10).
     */
    public static void drawFrameLines(final Graphics graphics, final int x, final int y, final int radius) {
        final int left = x - radius;
        final int right = x + radius;
        final int top = y - radius;
        final int bottom = y + radius;
        graphics.drawLine(x, top, left, y);
        graphics.drawLine(left, y, x, bottom);
        graphics.drawLine(x, bottom, right, y);
        graphics.drawLine(right, y, x, top);
    }
    
    /**
     * Draws a topColor line at y + 1, a gradient from y + 2 over height − 3 px, and a bottomColor
     * line at y + height − 1. The gradient goes through Backdrop's target, which is set to
     * graphics and then back.
     */
    private static void drawInsetBox(final Graphics graphics, final int x, final int y, final int width, final int height, final int bottomColor, final int topColor) {
        graphics.setColor(topColor);
        graphics.drawLine(x + 1, y + 1, x + width - 1, y + 1);
        Backdrop.setTarget(graphics);
        Backdrop.fillGradient(x, y + 2, width, height - 3, bottomColor, topColor, 16);
        Backdrop.setTarget(Game.screenGraphics);
        graphics.setColor(bottomColor);
        graphics.drawLine(x + 1, y + height - 1, x + width - 1, y + height - 1);
    }
    
    public static void drawFramedBox(final Graphics graphics, final int x, final int y, final int width, final int height, final int labelWidth, final String label, final String value, final boolean focused) {
        drawFramedBox(graphics, x, y, width, height, labelWidth, label, value, focused, false);
    }
    
    /**
     * Draws an outer inset box, then an inner field inset by the label width plus padding plus 3
     * px, with a rounded border 1 px outside the field. Example: labelWidth 40, width 120 and
     * height 20 give padding 6 and a 68 × 14 px field at x + 49.
     */
    public static void drawFramedBox(final Graphics graphics, final int x, final int y, final int width, final int height, final int labelWidth, final String label, final String value, final boolean focused, final boolean scroll) {
        int padding;
        if (labelWidth == 0) {
            padding = 0;
        }
        else {
            padding = 6;
        }
        final int inset = labelWidth + padding;
        drawInsetBox(graphics, x, y, width, height, 6113836, 9142619);
        drawInsetBox(graphics, x + inset + 3, y + 3, width - inset - 6, height - 6, 2953219, 1512467);
        // focused changes only the colour of the rounded border.
        if (focused) {
            graphics.setColor(65535);
        }
        else {
            graphics.setColor(-13032703);
        }
        graphics.drawRoundRect(x + inset + 3 - 1, y + 3 - 1, width - inset - 6 + 2, height - 6 + 2, 8, 8);
        TextDraw.setColors(graphics, -597591, -13032703, 4);
        // Anchor 2 (VCENTER) centres the label on the box's mid-height, 3 px from its left edge.
        TextDraw.drawString(graphics, label, x + 3, y + (height >> 1), 2);
        TextDraw.setColors(graphics, 16777215, -13032703, -1);
        // With scroll set, a value that is too wide scrolls; otherwise it is cut at a space and
        // followed by '..'.
        if (scroll) {
            drawClippedText(graphics, value, x + inset + 3, y + 3, width - inset - 6, height - 6, 1, (byte)1, true, 0);
        }
        else {
            drawClippedText(graphics, value, x + inset + 3, y + 3, width - inset - 6, height - 6, 1, (byte)1, false, 0);
        }
    }
    
    /**
     * A single column of weight 0, so only the border and the row lines are drawn.
     */
    public static void drawRimmedBox(final Graphics graphics, final int x, final int y, final int width, final int height, final int rows) {
        drawGrid(graphics, x, y, width, height, rows, new int[1]);
    }
    
    public static void drawGrid(final Graphics graphics, final int x, final int y, final int width, final int height, final int rows, final int[] columns) {
        final int color = graphics.getColor();
        graphics.setColor(7035466);
        graphics.drawRect(x, y, width, height);
        // The second term is always 0, since the remainder is below rows, so the pitch is height /
        // rows rounded down: 100 px over 3 rows gives 33.
        final int rowHeight = height / rows + height % rows / rows;
        for (int i = 1; i < rows; ++i) {
            graphics.drawLine(x, y + i * rowHeight, x + width, y + i * rowHeight);
        }
        int totalWeight = 0;
        for (int j = 0; j < columns.length; ++j) {
            totalWeight += columns[j];
        }
        // A total weight of zero draws no column lines and avoids dividing by zero.
        if (totalWeight == 0) {
            graphics.setColor(color);
            return;
        }
        // Columns are weights, and the lines fall at their running sum × unitWidth. Example: width
        // 90 and columns {1, 2} give a unit of 30 and one line at x + 30.
        final int unitWidth = width / totalWeight + width % totalWeight / totalWeight;
        int offset = 0;
        for (int k = 1; k < columns.length; ++k) {
            graphics.drawLine(x + offset + columns[k - 1] * unitWidth, y, x + offset + columns[k - 1] * unitWidth, y + height);
            offset += columns[k - 1] * unitWidth;
        }
        graphics.setColor(color);
    }
    
    /**
     * Uses frames 206 and 207 when pressed and 204 and 205 otherwise, as end cap and fill.
     */
    public static void drawTextButton(final Graphics graphics, final String text, final int x, final int y, final int width, final boolean pressed) {
        int capFrame;
        if (pressed) {
            capFrame = 206;
        }
        else {
            capFrame = 204;
        }
        int fillFrame;
        if (pressed) {
            fillFrame = 207;
        }
        else {
            fillFrame = 205;
        }
        drawCenteredTextBox(graphics, Game.canvasHost, text, capFrame, fillFrame, x, y, width);
    }
    
    /**
     * Fixed 142 px box, centered on the screen. Height sums the message text, a 16
     * px icon row when iconId is not −1, one 21 px row per option, two line gaps for the price row
     * when both price and icon are given, and three and a half line gaps of padding.
     */
    public static void drawPurchaseDialog(final Graphics graphics, final String[] options, final int selected, final String message, final String title, final String itemName, final int iconId, final int iconVariant, final int price) {
        final int gap = TextDraw.lineHeight;
        final int halfGap = TextDraw.lineHeight >> 1;
        final int[] lines;
        // the message's pixel height: its wrapped lines at the line pitch of drawWrapped
        final int textSize = (lines = wrapText(message, 142 - gap))[0] * (TextDraw.lineHeight + 1);
        // Example with lineHeight 12, a 3-line message, an icon, a price and 2 options: 39 + 16 +
        // 42 + 24 + 36 + 6 = 163 px, so the top is (240 − 163) >> 1 = 38.
        final int boxHeight = textSize + ((iconId == -1) ? 0 : 16) + options.length * 21 + ((price != -1 && iconId != -1) ? (gap << 1) : 0) + gap * 3 + halfGap;
        final int top = SCREEN_H - boxHeight >> 1;
        final int left = SCREEN_W - 142 >> 1;
        drawPlainBox(graphics, left, top, 142, boxHeight, true, title, true, null, (byte)0);
        final int textX = left + (TextDraw.lineHeight >> 1);
        // The text starts below the 21 px title bar, half a line in from the left and half a line
        // down.
        final int textY = top + 21 + (TextDraw.lineHeight >> 1);
        MenuRenderer.drawWrapped(graphics, message, lines, textX, textY, 0, -1, 20, false);
        int rowY = textY + (halfGap + textSize);
        if (iconId != -1) {
            // The icon and the name are centred as one group, 16 + name width + gap wide; the name
            // starts one gap after the 16 px icon.
            final int iconX = SCREEN_W - (16 + TextDraw.stringWidth(itemName) + gap) >> 1;
            Actor2.drawIcon(graphics, iconX, rowY, iconId, iconVariant, 1, true, false, 0);
            final int nameX = iconX + (gap + 16);
            TextDraw.setColors(graphics, -597591, -13032703, 4);
            TextDraw.drawString(graphics, itemName, nameX, rowY);
            rowY += halfGap + 16;
            // The price row's width is the label text plus fixed 24 and 22 px and two gaps, and
            // the row is centred on the screen.
            final int priceWidth = TextDraw.stringWidth(Game.getLocalizedString(0, 63)) + 24 + 22 + (gap << 1);
            if (price != -1) {
                final String priceText = Integer.toString(price);
                final int fieldWidth = TextDraw.stringWidth(priceText) + gap;
                final int fieldHeight = gap + halfGap;
                final int labelX = SCREEN_W - priceWidth >> 1;
                TextDraw.drawString(graphics, Game.getLocalizedString(0, 63), labelX, rowY);
                final int arrowX = labelX + (TextDraw.stringWidth(Game.getLocalizedString(0, 63)) + gap);
                Game.arrowSprite.draw(graphics, arrowX, rowY, 0);
                final int fieldX = arrowX + gap;
                graphics.setColor(14595437);
                // The field is filled and then outlined in colour 0, and it reaches half a line
                // above rowY.
                graphics.fillRect(fieldX, rowY - halfGap, fieldWidth, fieldHeight);
                graphics.setColor(0);
                graphics.drawRect(fieldX, rowY - halfGap, fieldWidth, fieldHeight);
                TextDraw.setColors(graphics, 5385734, 5385734, 4);
                TextDraw.drawString(graphics, priceText, fieldX + halfGap, rowY);
                final int rightArrowX = fieldX + (gap + fieldWidth);
                Game.arrowSprite.draw(graphics, rightArrowX, rowY, 1);
                rowY += gap * 2;
            }
        }
        // The options follow as 21 px rows across the full 142 px width, each label centred by its
        // own width with anchor 2.
        drawRowSeparators(graphics, left, rowY, 142, 21, options.length);
        for (int i = 0; i < options.length; ++i) {
            if (i == selected) {
                drawSelectionHighlight(graphics, left, rowY + i * 21, 142, 21);
            }
            final int optionX = SCREEN_W - TextDraw.stringWidth(options[i]) >> 1;
            TextDraw.setColors(graphics, -597591, -13032703, 4);
            TextDraw.drawString(graphics, options[i], optionX, rowY + i * 21 + 10, 2);
        }
        // The arrow animation steps once per call, after both arrows are drawn.
        Game.arrowSprite.update();
    }
    
    /**
     * Shows the time left until endTime as minutes:seconds, or 00:seconds under a minute, in a
     * fixed 50 × 25 px box at (185, 68), for as long as any time remains.
     */
    public static void drawCountdown(final Graphics graphics, final int x, final int y, final int width, final int height, final long endTime, final String label, final boolean flag) {
        final long minutes = (endTime - Game.elapsedTime()) / 60000L;
        // Example: 125000 ms left gives 2 minutes and 5 seconds, shown as 2:5, and 45000 ms shows
        // 00:45. Seconds are not zero-padded.
        final long seconds = (endTime - Game.elapsedTime()) / 1000L - 60L * minutes;
        String prefix = "";
        if (minutes > 0L) {
            prefix = prefix + minutes + ":";
        }
        else {
            prefix += "00:";
        }
        final String timeText = prefix + seconds;
        // Once endTime has passed, nothing is drawn.
        if (endTime - Game.elapsedTime() >= 0L) {
            graphics.setColor(7035466);
            graphics.drawRect(185, 68, 50, 25);
            Backdrop.setFillColor(Integer.MIN_VALUE);
            Backdrop.fillAlphaRect(graphics, 186, 69, 49, 24);
            TextDraw.setColors(graphics, 16179625, 5385734, 0);
            TextDraw.drawString(graphics, label, 188, 70);
            TextDraw.drawString(graphics, timeText, 188, 82);
        }
    }
    
    public static void drawLabelOpt(final Graphics graphics, final int leftKey, final int rightKey, final String text) {
        drawLabelOpt(graphics, leftKey, rightKey, text, false);
    }
    
    public static void drawLabelOpt(final Graphics graphics, final int leftKey, final int rightKey, final String text, final boolean flag) {
        drawLabelOpt(graphics, leftKey, rightKey, text, flag, false);
    }
    
    /**
     * Redraws the titled screen into Game.backgroundImage only when Game.drawState is nonzero,
     * then copies that image on every call. Anything that changes the text or keys must set
     * drawState, or the old screen stays.
     */
    public static void drawLabelOpt(final Graphics graphics, final int leftKey, final int rightKey, final String text, final boolean flag, final boolean embossed) {
        // ListMenu.select sets drawState to 3, so choosing a row makes the next call here repaint
        // once.
        if (Game.drawState != 0) {
            drawTitledScreen(Game.screenGraphics, true, leftKey, rightKey, text, embossed);
            // Cleared so that later frames only copy the image.
            Game.drawState = 0;
        }
        graphics.drawImage(Game.backgroundImage, 0, 0, 0);
    }
    
    /**
     * Returns the width in px under font 1 of the widest label among the ids looked up in table,
     * or 0 for no ids. Font 1 stays set.
     */
    public static int maxTextWidth(final int table, final int[] ids) {
        int maxWidth = 0;
        TextDraw.setFont((byte)1);
        for (int i = 0; i < ids.length; ++i) {
            final int width = TextDraw.stringWidth(Game.getLocalizedString(table, ids[i]));
            maxWidth = ((width > maxWidth) ? width : maxWidth);
        }
        return maxWidth;
    }
    
    /**
     * Returns the width in px under font 1 of the widest of texts, or 0 for an empty array. Font 1
     * stays set.
     */
    public static int maxTextWidthOf(final String[] texts) {
        int maxWidth = 0;
        TextDraw.setFont((byte)1);
        for (int i = 0; i < texts.length; ++i) {
            final int width = TextDraw.stringWidth(texts[i]);
            maxWidth = ((width > maxWidth) ? width : maxWidth);
        }
        return maxWidth;
    }
    
    private static void drawCenteredTextBox(final Graphics graphics, final Sprite sprite, final String text, final int capFrame, final int fillFrame, final int x, final int y, final int width) {
        final int capWidth = sprite.frameWidth(capFrame);
        final int fillWidth = sprite.frameWidth(fillFrame);
        final int fillHeight = sprite.frameHeight(fillFrame);
        final int innerWidth = width - (capWidth << 1);
        final int textWidth = TextDraw.stringWidth(text);
        // Tiles repeat while they start inside the inner width, so the last tile can run into the
        // right cap; the caps are drawn after the tiles and cover the overrun. Example: width 100,
        // cap 10 and fill 15 give tiles from x + 10 to x + 85.
        for (int i = 0; i * fillWidth < innerWidth; ++i) {
            sprite.drawFrame(graphics, fillFrame, x + capWidth + i * fillWidth, y, 0);
        }
        sprite.drawFrame(graphics, capFrame, x, y, 0);
        sprite.drawFrame(graphics, capFrame, x + width, y, 1);
        // The text is centred horizontally, and vertically within the fill frame's height.
        TextDraw.drawString(graphics, text, x + (width - textWidth >> 1), y + (fillHeight - TextDraw.lineHeight >> 1));
    }
    
    /**
     * Draws four copies shifted 1 px right, down, left and up in outlineColor, then the text in
     * color, all in font 0, which stays set.
     */
    public static void drawOutlinedText(final Graphics graphics, final String text, final int x, final int y, final int width, final int outlineColor, final int color) {
        TextDraw.setFont((byte)0);
        graphics.setColor(outlineColor);
        TextDraw.drawString(graphics, text, x + 1, y, 0);
        TextDraw.drawString(graphics, text, x, y + 1, 0);
        TextDraw.drawString(graphics, text, x - 1, y, 0);
        TextDraw.drawString(graphics, text, x, y - 1, 0);
        graphics.setColor(color);
        TextDraw.drawString(graphics, text, x, y, 0);
    }
    
    /**
     * Returns one * per character: abc gives ***, an empty string gives an empty string, and null
     * gives null.
     */
    public static String maskString(final String str) {
        if (str == null) {
            return null;
        }
        final StringBuffer sb = new StringBuffer();
        for (int i = 0; i < str.length(); ++i) {
            sb.append("*");
        }
        return sb.toString();
    }
    
    /**
     * Text that fits is drawn as it is. Text that is too wide either scrolls inside a clip when
     * animate is set, with its offset kept in textCache between frames, or is cut at a space and
     * followed by '..'. The caller's clip is restored at the end.
     */
    public static void drawClippedText(final Graphics graphics, final String text, final int x, final int y, final int width, final int height, final int speed, final byte mode, final boolean animate, final int anchor) {
        final int clipX = graphics.getClipX();
        final int clipY = graphics.getClipY();
        final int clipWidth = graphics.getClipWidth();
        final int clipHeight = graphics.getClipHeight();
        // Text fits when it is at most width − 7 px; this path returns before the clip is touched.
        if (TextDraw.stringWidth(text) <= width - 7) {
            TextDraw.drawString(graphics, text, x, y, anchor);
            return;
        }
        if (animate) {
            int left = x;
            int boxWidth = width;
            // Anchor bit 1 (HCENTER) centres a box of width − 7 on x, and bit 2 (VCENTER) lifts
            // the top by half the text height.
            if ((anchor & 0x1) != 0x0) {
                left = x - (width - 7 >> 1);
                boxWidth = width - 7;
            }
            int top = y;
            if ((anchor & 0x2) != 0x0) {
                top = y - (TextDraw.stringHeight(text) >> 1);
            }
            final int textWidth = TextDraw.stringWidth(text);
            if (textWidth + 13 <= boxWidth) {
                TextDraw.drawString(graphics, text, left + (boxWidth >> 1), top, 1);
            }
            else {
                // The clip is the box less 1 px on each side, starting 1 px above top and height +
                // 2 px tall.
                graphics.setClip(left + 1, top - 1, boxWidth - 2, height + 2);
                // The key joins the text, left and top, so the same text at two places scrolls
                // separately. A new key starts at offset 0 with direction 0.
                final String key = text + "c" + Integer.toString(left) + "c" + Integer.toString(top);
                if (!MenuRenderer.textCache.containsKey(key)) {
                    MenuRenderer.textCache.put(key, Integer.toString(0) + "c" + Integer.toString(0));
                }
                final String[] state;
                if ((state = StringUtil.split((String)MenuRenderer.textCache.get(key), "c")).length != 2) {
                    TextDraw.drawString(graphics, text, left + (boxWidth >> 1), top, 1);
                    return;
                }
                int offset = Integer.parseInt(state[0]);
                int direction = Integer.parseInt(state[1]);
                // Mode 0 is a ticker: the text moves left by speed px per call, and once it is
                // wholly past the left edge (offset below −textWidth) it restarts at the box's
                // right edge.
                if (mode == 0) {
                    if (offset < -textWidth) {
                        offset = boxWidth;
                    }
                    else {
                        offset -= speed;
                    }
                }
                else if (mode == 1) {
                    if (direction == 0 && offset <= -(textWidth + 13 - boxWidth)) {
                        direction = 1;
                    }
                    else if (direction == 1 && offset >= 13) {
                        direction = 0;
                    }
                    if (direction == 0) {
                        offset -= speed;
                    }
                    else if (direction == 1) {
                        offset += speed;
                    }
                }
                TextDraw.drawString(graphics, text, left + offset, top);
                // The new offset and direction are stored back, so the next call continues from
                // here.
                MenuRenderer.textCache.put(key, Integer.toString(offset) + "c" + Integer.toString(direction));
            }
        }
        else {
            // Without animation the text is cut at its last space, then at earlier spaces while it
            // is still wider than width − 15, and '..' is appended. Example with 6 px letters and
            // width 60: Sell old sword becomes Sell old (48 px, over 45), then Sell. A text
            // without spaces is drawn whole.
            int spaceIndex = lastSpaceIndex(text, ' ');
            String shortened = text;
            // cut at the last space until the text fits
            while (spaceIndex != -1 && TextDraw.stringWidth(shortened = shortened.substring(0, spaceIndex)) > width - 15) {
                spaceIndex = lastSpaceIndex(shortened, ' ');
            }
            final int shortWidth = TextDraw.stringWidth(shortened);
            int dotsOffset = shortWidth;
            // The dots go right after the text when it is left-aligned; with HCENTER they go half
            // its width plus 13 px right of x.
            if ((anchor & 0x1) != 0x0) {
                dotsOffset = (shortWidth >> 1) + 13;
            }
            TextDraw.drawString(graphics, shortened, x, y, anchor);
            TextDraw.drawString(graphics, "..", x + dotsOffset, y, anchor);
        }
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }
    
    /**
     * Returns the index of the last space in text, or −1 when it has none.
     */
    private static int lastSpaceIndex(final String text, final char c) {
        for (int i = text.length() - 1; i >= 0; --i) {
            if (text.charAt(i) == ' ') {
                return i;
            }
        }
        return -1;
    }
    
    /**
     * Draws text centred on x: on one line when it is narrower than width, otherwise split into
     * lines of a chosen width, with hyphens where a word is broken. It shows at most two lines,
     * and the second ends in ... when the text needs more.
     */
    public static void drawFittedText(final Graphics graphics, final String text, final int x, final int y, final int width, final int height, final int style, final int flags) {
        final int textWidth = TextDraw.stringWidth(text);
        // Each line takes half of height: height 15 gives 7 px lines, and a single line is drawn 3
        // px below y.
        final int lineHeight = height / 2;
        if (textWidth < width) {
            TextDraw.drawString(graphics, text, x, y + (lineHeight * 1 >> 1), 1);
            return;
        }
        int lineWidth = width;
        // narrow the line width until the text spans more than two lines, then widen it slightly
        if (textWidth % width < width * 5 / 6) {
            while (textWidth / lineWidth < 2 || (textWidth / lineWidth == 2 && textWidth % lineWidth == 0)) {
                lineWidth -= ((lineWidth / 10 > 0) ? (lineWidth / 10) : 1);
                if (textWidth / lineWidth > 2 || (textWidth / lineWidth == 2 && textWidth % lineWidth != 0)) {
                    final int narrowed = lineWidth;
                    int widen;
                    if (narrowed / 9 > 0) {
                        widen = narrowed / 9;
                    }
                    else {
                        widen = 1;
                    }
                    lineWidth = narrowed + widen;
                    break;
                }
            }
        }
        final Vector lines = new Vector();
        int count = 1;
        boolean hyphenate = false;
        int i = 0;
        int start = 0;
        while (i < text.length()) {
            int end = start + count;
            if (end > text.length()) {
                end = text.length();
            }
            // A line ends when the next candidate is wider than lineWidth or the last character is
            // reached.
            if (TextDraw.stringWidth(text.substring(start, end)) > lineWidth || i == text.length() - 1) {
                char next = ' ';
                if (end < text.length() - 1) {
                    next = text.charAt(end);
                }
                final char last = text.charAt(end - 1);
                final char beforeLast = text.charAt(end - 2);
                // When the break falls between two non-spaces, the line gives back its last
                // character (end and i step back). If the character before that is also not a
                // space, the line ends in a hyphen.
                if (next != ' ') {
                    if (last != ' ') {
                        if (beforeLast != ' ') {
                            hyphenate = true;
                        }
                        --end;
                        --i;
                    }
                }
                else if (end < text.length()) {
                    ++end;
                    ++i;
                }
                String line = text.substring(start, end);
                // The line that reaches the last character of the text gets no hyphen.
                if (hyphenate && i != text.length() - 1) {
                    line += "-";
                }
                lines.addElement(line);
                hyphenate = false;
                start = end;
                count = 1;
            }
            else {
                ++count;
            }
            ++i;
        }
        // This is the same two-line test as above: text that fits in two lines of lineWidth is
        // drawn whole, one line every lineHeight px.
        if (textWidth / lineWidth <= 2 && (textWidth / lineWidth != 2 || textWidth % lineWidth == 0)) {
            for (int j = 0; j < lines.size(); ++j) {
                TextDraw.drawString(graphics, (String)lines.elementAt(j), x, y + j * lineHeight, 1);
            }
        }
        else {
            // Otherwise only two lines are shown, and the second loses its last three characters
            // to ....
            for (int k = 0; k < 2; ++k) {
                String line = (String)lines.elementAt(k);
                if (k == 1) {
                    line = line.substring(0, line.length() - 3) + "...";
                }
                TextDraw.drawString(graphics, line, x, y + k * lineHeight, 1);
            }
        }
    }
}
