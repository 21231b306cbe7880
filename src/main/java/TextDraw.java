import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The one text renderer. Font 0 is the system font given to setup; fonts 1 to 3 draw with the
 * bitmap font (Game.bitmapFont until setup passes one). Text may carry "^" markup: ^r, ^g, ^b, ^x
 * and the digits ^0 to ^9 switch to their colour and the same code again switches back; ^t ends
 * any colour span. Markup takes no width.
 */
public class TextDraw
{
    public static int lineHeight = 12;
    public static String bullet = ">";
    public static String text;
    public static String[] sideNames = { "1", "2" };
    public static String[] variantNames = { "1", "2", "3" };
    private static Font systemFont;
    private static BitmapFont bitmapFont;
    private static int charGap = 0;
    private static int font = 1;
    private static int spacing = 0;
    private static int outlineColor = -1;
    private static int outlineMode = -1;
    // colour of the open markup span, -1 when the text is drawn in the Graphics colour
    private static int spanColor = -1;
    // colour codes: r red, g green, b blue, x highlight, w white, y yellow, o orange, p purple,
    // c cyan, then the digits 0 to 9; any other letter is white
    private static final String CODES = "rgbxwyopc0123456789";
    private static final int[] CODE_COLORS = {
        0xFF3030, 0x40FF40, 0x40A0FF, 0xFFE040, 0xFFFFFF, 0xFFFF40, 0xFF9020, 0xC060FF, 0x40FFFF,
        0xFFFFFF, 0x40FF40, 0x40A0FF, 0xC060FF, 0xFF9020, 0xFF3030, 0xFFFF40, 0x40FFFF, 0xA0A0A0, 0xFF80C0
    };

    public static void setup(final Font font, final BitmapFont bitmap, final int gap) {
        TextDraw.systemFont = font;
        TextDraw.bitmapFont = bitmap;
        TextDraw.charGap = gap;
        setFont(1);
    }

    /**
     * fill goes to the Graphics colour; outline and mode are the bitmap font's outline colour and
     * mode (−1 none, 0 to 3 a one-pixel shadow, 4 a full outline).
     */
    public static void setColors(final Graphics graphics, final int fill, final int outline, final int mode) {
        graphics.setColor(fill);
        TextDraw.outlineColor = outline | 0xFF000000;
        TextDraw.outlineMode = mode;
    }

    public static void setEffect(final int mode) {
        TextDraw.outlineMode = mode;
    }

    public static void setSpacing(final int pixels) {
        TextDraw.spacing = pixels;
    }

    public static void setFont(final int id) {
        TextDraw.font = id;
        TextDraw.lineHeight = lineHeight(id);
    }

    public static int lineHeight(final int id) {
        final BitmapFont bitmap = bitmap();
        if (id == 0 || bitmap == null) {
            return sysFont().getHeight();
        }
        return bitmap.glyphSize;
    }

    public static int stringHeight(final String text) {
        return lineHeight(TextDraw.font);
    }

    public static int stringWidth(final String text) {
        if (text == null) {
            return 0;
        }
        return substringWidth(text, 0, text.length());
    }

    public static void drawString(final Graphics graphics, final String text, final int x, final int y) {
        drawString(graphics, text, x, y, 0);
    }

    /**
     * anchor takes the Graphics constants: HCENTER and RIGHT move x back by half or all of the
     * width, VCENTER and BOTTOM or BASELINE move y up by half or all of the line height.
     */
    public static void drawString(final Graphics graphics, final String text, int x, int y, final int anchor) {
        if (text == null) {
            return;
        }
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= stringWidth(text) >> 1;
        }
        else if ((anchor & Graphics.RIGHT) != 0) {
            x -= stringWidth(text);
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= TextDraw.lineHeight >> 1;
        }
        else if ((anchor & (Graphics.BOTTOM | Graphics.BASELINE)) != 0) {
            y -= TextDraw.lineHeight;
        }
        TextDraw.spanColor = -1;
        drawSubstring(graphics, text, 0, text.length(), x, y, true);
    }

    public static void drawColored(final Graphics graphics, final int color, final String text, final int x, final int y, final int anchor) {
        graphics.setColor(color);
        drawString(graphics, text, x, y, anchor);
    }

    /**
     * Width of text[start, end) with markup and control characters taking none.
     */
    static int substringWidth(final String text, final int start, final int end) {
        int width = 0;
        for (int i = start; i < end; ++i) {
            width += charWidth(text, i);
        }
        return width;
    }

    /**
     * Advance of the character at index, 0 for a markup code ("^" and the code character after
     * it) and for control characters such as '\n'.
     */
    static int charWidth(final String text, final int index) {
        final char c = text.charAt(index);
        if (c < ' ' || isMarkup(text, index)) {
            return 0;
        }
        final BitmapFont bitmap = bitmap();
        if (TextDraw.font == 0 || bitmap == null) {
            return sysFont().charWidth(c) + TextDraw.spacing;
        }
        return bitmap.glyphSize + TextDraw.charGap + TextDraw.spacing;
    }

    private static boolean isMarkup(final String text, final int index) {
        if (text.charAt(index) == '^') {
            return index + 1 < text.length() && isCode(text.charAt(index + 1));
        }
        return index > 0 && text.charAt(index - 1) == '^' && isCode(text.charAt(index));
    }

    private static boolean isCode(final char c) {
        return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9');
    }

    /**
     * Draws text[start, end) with its top-left at x, y; without paint only its markup is read. An
     * open markup span carries over to the next call, so wrapped lines drawn in turn keep their
     * colour; drawString starts with none.
     */
    static void drawSubstring(final Graphics graphics, final String text, final int start, final int end, int x, final int y, final boolean paint) {
        final int color = graphics.getColor();
        final BitmapFont bitmap = bitmap();
        final boolean system = TextDraw.font == 0 || bitmap == null;
        if (system) {
            graphics.setFont(sysFont());
        }
        else {
            bitmap.outlineColor = TextDraw.outlineColor;
            bitmap.outlineMode = (byte)TextDraw.outlineMode;
        }
        for (int i = start; i < end; ++i) {
            final char c = text.charAt(i);
            if (c == '^' && isMarkup(text, i)) {
                final char code = text.charAt(i + 1);
                final int index = CODES.indexOf(code);
                final int codeColor = index >= 0 ? CODE_COLORS[index] : 0xFFFFFF;
                if (code == 't' || TextDraw.spanColor == codeColor) {
                    TextDraw.spanColor = -1;
                }
                else {
                    TextDraw.spanColor = codeColor;
                }
                ++i;
                continue;
            }
            if (c < ' ' || !paint) {
                continue;
            }
            graphics.setColor(TextDraw.spanColor == -1 ? color : TextDraw.spanColor);
            if (system) {
                graphics.drawChar(c, x, y, Graphics.TOP | Graphics.LEFT);
            }
            else if (c != ' ') {
                if (TextDraw.outlineMode > -1) {
                    // the outlined glyph image has a one-pixel border
                    bitmap.drawChar(graphics, c, x - 1, y - 1, Graphics.TOP | Graphics.LEFT);
                }
                else {
                    bitmap.drawChar(graphics, c, x, y, Graphics.TOP | Graphics.LEFT);
                }
            }
            x += charWidth(text, i);
        }
        graphics.setColor(color);
    }

    static void resetMarkup() {
        TextDraw.spanColor = -1;
    }

    private static BitmapFont bitmap() {
        if (TextDraw.bitmapFont != null) {
            return TextDraw.bitmapFont;
        }
        return Game.bitmapFont;
    }

    private static Font sysFont() {
        if (TextDraw.systemFont != null) {
            return TextDraw.systemFont;
        }
        return Font.getDefaultFont();
    }
}
