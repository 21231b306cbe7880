/*
 * Renders characters from a packed one-bit-per-pixel font and caches each rendered glyph as an
 * Image. load parses the font data once, filling the character table and the block of glyph
 * bitmaps. drawChar then uses indexOf to find a glyph's byte offset, unpacks its bits into
 * pixelBuffer, can add a one-pixel outline or shadow, and draws the result. The cache is static,
 * so all instances share it, and its keys are built from the character, both colors and the
 * outline mode. load must run before drawChar, which reads outlineMode and outlineColor anew on
 * each call.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class BitmapFont {
    /**
     * Shared by every instance; drawChar empties it completely once it holds 120 images instead of
     * evicting single entries.
     */
    private static Hashtable glyphCache = new Hashtable();
    private char[] charMap;
    int[] charOffsets;
    byte glyphSize;
    byte bytesPerGlyph;
    private int[] pixelBuffer;
    private byte[] glyphData;
    /**
     * Values 0 to 3 add a one-pixel diagonal shadow, 4 adds a four-sided outline, and any negative
     * value draws the bare glyph.
     */
    byte outlineMode;
    int outlineColor;


    /**
     * Alpha is masked off both colors, and the parts are joined as decimal text with no separator.
     */
    private static String cacheKey(char c, int color, int outline, int mode) {
        StringBuffer sb = new StringBuffer();
        sb.append(c)
        .append(Integer.toString(color & ~0xFF000000))
        .append(Integer.toString(outline & ~0xFF000000))
        .append(Integer.toString(mode));
        return sb.toString();
    }

    /**
     * Reads a flag byte (0 means an int offset follows each character), the glyph size, an int
     * character count, then for each character a big-endian two-byte code plus the optional
     * offset, then all glyph bitmaps back to back. A failure while copying the bitmaps is
     * swallowed, and the reader's data is dropped at the end.
     */
    public final void load(byte[] data) {
        DataReader r = new DataReader(data);
        boolean hasOffsets = r.readUnsignedByte() == 0;
        glyphSize = (byte)r.readUnsignedByte();
        int charCount = r.readInt();
        charMap = new char[charCount];
        if (hasOffsets) charOffsets = new int[charCount];
        for (int i = 0; i < charCount; i++) {
            charMap[i] = (char)(
                ((r.data[r.position++] & 255) << 8)
                | (r.data[r.position++] & 255)
            );
            if (hasOffsets) {
                charOffsets[i] = r.readInt();
            }
        }
        // Each glyph is padded to whole bytes: for size 10, 100 bits give 12 bytes plus 1 extra,
        // so 13 bytes.
        int extraByte = glyphSize * glyphSize % 8 == 0 ? 0 : 1;
        bytesPerGlyph = (byte)(glyphSize * glyphSize / 8 + extraByte);
        pixelBuffer = new int[glyphSize * glyphSize];
        int totalBytes = bytesPerGlyph * charCount;
        glyphData = new byte[totalBytes];
        try {
            Backdrop.copyBytes(r.data, r.position, glyphData, 0, totalBytes);
            r.position += totalBytes;
        } catch (Exception ex) {}
        r.position = 0;
        r.data = null;
    }

    /**
     * Linear search that returns the glyph's byte offset into glyphData, or -1 when the character
     * is absent; index 0 already has offset 0.
     */
    public final int indexOf(char c) {
        int idx = -1;
        for (int i = 0; i < charMap.length; i++) {
            if (charMap[i] == c) {
                idx = i;
                break;
            }
        }
        if (idx > 0) return idx *= this.bytesPerGlyph;
        return idx;
    }

    private void setOutlinePixel(int[] c, int r) {
        if ((c[r] & 0xFF000000) == 0) {
            c[r] = outlineColor;
        }
    }

    public final void drawChar(Graphics g, char c, int x, int y, int anchor) {
        // Anchor points outside the 320 by 240 area are dropped before any clip or cache work.
        if (x < 0 || x > 320 || y < 0 || y > 240) return;
        final int clipX = g.getClipX();
        final int clipY = g.getClipY();
        final int clipWidth = g.getClipWidth();
        final int clipHeight = g.getClipHeight();
        if (x + (int)glyphSize <= clipX) return;
        if (x >= clipX + clipWidth) return;
        if (y + (int)glyphSize <= clipY) return;
        if (y >= clipY + clipHeight) return;

        final byte outlineType = outlineMode;

        // Forcing full alpha makes glyph pixels opaque in the RGB image, and the cache key is
        // built from this same value.
        int color = 0xFF000000 | g.getColor();
        int outlineColor = this.outlineColor;

        String key = BitmapFont.cacheKey(c, color, outlineColor, outlineType);
        Image cachedImage = (Image) glyphCache.get(key);

        if (cachedImage != null) {
            g.drawImage(cachedImage, x, y, anchor);
            return;
        }

        int idx;
        // A missing character falls back to '?'; if that is missing too, reading glyphData at -1
        // throws and the catch returns without drawing.
        if ((idx = this.indexOf(c)) < 0) idx = this.indexOf('?');

        try {
            // unpack the 1-bit glyph into ARGB pixels
            int pos = 0;
            for (int i = idx; i < idx + this.bytesPerGlyph; i++) {
                byte b = this.glyphData[i];
                // Bits are read least significant first, and the pos check drops the padding bits
                // of the last byte.
                for (int j = 0; j < 8; j++) {
                    if (pos < pixelBuffer.length) {
                        pixelBuffer[pos++] = (b & 1 << j) != 0 ? color : 0;
                    }
                }
            }
            int[] pixels = pixelBuffer;
            int size = this.glyphSize;
            if (outlineType > -1) {
                // copy into a buffer with a one pixel border and paint the outline or shadow
                int[] oldPixels = this.pixelBuffer;
                int newSize = this.glyphSize + 2;

                int width = newSize;
                int height = this.glyphSize;
                int[] newPixels = new int[width * width];

                for (int i = 0; i < this.glyphSize; i++) {
                    for (int j = 0; j < this.glyphSize; j++) {
                        int sourceIndex = i * height + j;
                        if (oldPixels[sourceIndex] == 0) {
                            continue;
                        }

                        // Glyph pixels are written unconditionally, while setOutlinePixel fills
                        // only cells with zero alpha, so a glyph pixel always wins over outline or
                        // shadow from a neighbour.
                        newPixels[(i + 1) * width + j + 1] = oldPixels[sourceIndex];
                        // The glyph pixel sits at row i+1, column j+1 of the larger buffer; type 4
                        // marks the cells above, below, left and right of it.
                        if (outlineType == 4) {
                            BitmapFont.this.setOutlinePixel(newPixels, i * width + j + 1);
                            BitmapFont.this.setOutlinePixel(newPixels, i * width + j + 1);
                            BitmapFont.this.setOutlinePixel(newPixels, (i + 2) * width + j + 1);
                            BitmapFont.this.setOutlinePixel(newPixels, (i + 1) * width + j);
                            BitmapFont.this.setOutlinePixel(newPixels, (i + 1) * width + j + 2);
                            continue;
                        }

                        // Types 0 to 3 each place one shadow pixel diagonally: down-right,
                        // down-left, up-left and up-right.
                        if (outlineType == 0) {
                            BitmapFont.this.setOutlinePixel(newPixels, (i + 2) * width + j + 2);
                        } else if (outlineType == 1) {
                            BitmapFont.this.setOutlinePixel(newPixels, (i + 2) * width + j);
                        } else if (outlineType == 2) {
                            BitmapFont.this.setOutlinePixel(newPixels, i * width + j);
                        } else if (outlineType == 3) {
                            BitmapFont.this.setOutlinePixel(newPixels, i * width + j + 2);
                        }
                    }
                }
                pixels = newPixels;
                size = this.glyphSize + 2;
            }

            Image image = Image.createRGBImage(pixels, size, size, true);

            if (glyphCache.size() >= 120) glyphCache.clear();
            key = BitmapFont.cacheKey(c, color, outlineColor, outlineType);
            glyphCache.put(key, image);

            g.drawImage(image, x, y, anchor);
        } catch (Exception ex) {
            return;
        }
    }
}
