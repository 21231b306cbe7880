import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sprite sheet: palettes, images, frames that place an image, and animations that play frames.
 * load reads this layout (big-endian):
 *
 *   u8 paletteCount, u8 colorCount, paletteCount x colorCount x int ARGB
 *   u16 imageCount, per image: u16 width, u16 height, width*height bytes of colour index
 *   u16 frameCount, per frame: u16 image, s16 offsetX, s16 offsetY
 *   u16 animCount, per animation: u16 steps, per step: u16 frame, u16 duration
 *
 * A frame drawn at (x, y) has its top-left corner at (x + offsetX, y + offsetY). A duration counts
 * updates; 0 holds the frame. Flags bit 1 mirrors a frame left to right around x, bit 2 top to
 * bottom around y. Decoded images are kept in SpriteCache under (image, palette).
 */
public class Sprite {

    /** Scratch pixels for decoding; grown when an image needs more. */
    static int[] pixelBuffer = new int[4096];

    int id;
    byte layer;
    private int[][] palettes;
    private short[] imageWidth;
    private short[] imageHeight;
    private byte[][] imagePixels;
    private short[] frameImage;
    private short[] frameX;
    private short[] frameY;
    private short[][] animFrames;
    private short[][] animDurations;
    private int palette;
    private int variant;
    private String[] texts;

    public void load(byte[] data, int offset, int id) {
        this.id = id;
        int p = offset;
        int paletteCount = data[p++] & 0xFF;
        int colorCount = data[p++] & 0xFF;
        palettes = new int[paletteCount][colorCount];
        for (int i = 0; i < paletteCount; i++) {
            for (int c = 0; c < colorCount; c++) {
                palettes[i][c] = ((data[p] & 0xFF) << 24) | ((data[p + 1] & 0xFF) << 16)
                        | ((data[p + 2] & 0xFF) << 8) | (data[p + 3] & 0xFF);
                p += 4;
            }
        }
        int count = readShort(data, p) & 0xFFFF;
        p += 2;
        imageWidth = new short[count];
        imageHeight = new short[count];
        imagePixels = new byte[count][];
        for (int i = 0; i < count; i++) {
            imageWidth[i] = readShort(data, p);
            imageHeight[i] = readShort(data, p + 2);
            p += 4;
            imagePixels[i] = new byte[imageWidth[i] * imageHeight[i]];
            System.arraycopy(data, p, imagePixels[i], 0, imagePixels[i].length);
            p += imagePixels[i].length;
        }
        count = readShort(data, p) & 0xFFFF;
        p += 2;
        frameImage = new short[count];
        frameX = new short[count];
        frameY = new short[count];
        for (int i = 0; i < count; i++) {
            frameImage[i] = readShort(data, p);
            frameX[i] = readShort(data, p + 2);
            frameY[i] = readShort(data, p + 4);
            p += 6;
        }
        count = readShort(data, p) & 0xFFFF;
        p += 2;
        animFrames = new short[count][];
        animDurations = new short[count][];
        for (int i = 0; i < count; i++) {
            int steps = readShort(data, p) & 0xFFFF;
            p += 2;
            animFrames[i] = new short[steps];
            animDurations[i] = new short[steps];
            for (int s = 0; s < steps; s++) {
                animFrames[i][s] = readShort(data, p);
                animDurations[i][s] = readShort(data, p + 2);
                p += 4;
            }
        }
    }

    private static short readShort(byte[] data, int p) {
        return (short) (((data[p] & 0xFF) << 8) | (data[p + 1] & 0xFF));
    }

    public int animCount() {
        return animFrames.length;
    }

    public int frameCount(int anim) {
        return animFrames[anim].length;
    }

    public int frameDuration(int anim, int frame) {
        return animDurations[anim][frame];
    }

    public int frameWidth(int frame) {
        return imageWidth[frameImage[frame]];
    }

    public int frameHeight(int frame) {
        return imageHeight[frameImage[frame]];
    }

    /** The x of the centre of the frame shown at step frame of anim, relative to the anchor. */
    public int frameOffsetX(int anim, int frame) {
        int f = animFrames[anim][frame];
        return frameX[f] + (frameWidth(f) >> 1);
    }

    /** {left, top, right, bottom} of frame drawn at (x, y) with flags. */
    public void getFrameBounds(int[] bounds, int frame, int x, int y, int flags) {
        int w = frameWidth(frame);
        int h = frameHeight(frame);
        int left = (flags & 1) != 0 ? x - frameX[frame] - w : x + frameX[frame];
        int top = (flags & 2) != 0 ? y - frameY[frame] - h : y + frameY[frame];
        bounds[0] = left;
        bounds[1] = top;
        bounds[2] = left + w;
        bounds[3] = top + h;
    }

    /** Bounds of step frame of anim drawn at (x, y) with flags. */
    public void computeBounds(int[] bounds, int anim, int frame, int x, int y, int flags) {
        getFrameBounds(bounds, animFrames[anim][frame], x, y, flags);
    }

    public void setPalette(int palette) {
        this.palette = palette;
    }

    public int getVariant() {
        return variant;
    }

    /** A variant other than 0 is the palette used instead of the one set by setPalette. */
    public void setVariant(int variant) {
        this.variant = variant;
    }

    public void setLayer(byte layer) {
        this.layer = layer;
    }

    /** Text drawn over the frame whenever it is drawn. */
    public void setText(int frame, String text) {
        if (texts == null) {
            texts = new String[frameImage.length];
        }
        texts[frame] = text;
    }

    public void drawFrame(Graphics g, int frame, int x, int y, int flags) {
        drawFrame(g, frame, x, y, flags, variant != 0 ? variant : palette);
    }

    /** Draws into Backdrop's target. */
    public void drawFrame(int frame, int x, int y, int flags) {
        drawFrame(Backdrop.target, frame, x, y, flags);
    }

    /** Step frame of anim at (x + dx, y + dy). */
    public void draw(Graphics g, int anim, int frame, int x, int y, int flags, int dx, int dy) {
        drawFrame(g, animFrames[anim][frame], x + dx, y + dy, flags);
    }

    /** Step frame of anim into Backdrop's target. */
    public void drawProgress(int anim, int frame, int x, int y) {
        draw(Backdrop.target, anim, frame, x, y, 0, 0, 0);
    }

    /** Frame tile with the given palette, its top-left corner at (x, y). */
    public void drawTile(Graphics g, int tile, int x, int y, int palette) {
        drawFrame(g, tile, x - frameX[tile], y - frameY[tile], 0, palette);
    }

    private void drawFrame(Graphics g, int frame, int x, int y, int flags, int pal) {
        int[] bounds = new int[4];
        getFrameBounds(bounds, frame, x, y, flags);
        int image = frameImage[frame];
        if (pal < 0 || pal >= palettes.length) {
            pal = 0;
        }
        Image img = SpriteCache.getImage(this, image, pal, 0);
        if (img == null) {
            img = decode(image, pal);
            SpriteCache.putImage(img, this, image, pal, 0);
        }
        // Flags 1 and 2 map onto the MIDP transforms TRANS_MIRROR (2) and TRANS_MIRROR_ROT180 (1).
        int transform = ((flags & 1) << 1) | ((flags & 2) >> 1);
        g.drawRegion(img, 0, 0, imageWidth[image], imageHeight[image], transform, bounds[0], bounds[1],
                Graphics.TOP | Graphics.LEFT);
        if (texts != null && texts[frame] != null) {
            g.drawString(texts[frame], bounds[0], bounds[1], Graphics.TOP | Graphics.LEFT);
        }
    }

    private Image decode(int image, int pal) {
        int w = imageWidth[image];
        int h = imageHeight[image];
        if (pixelBuffer.length < w * h) {
            pixelBuffer = new int[w * h];
        }
        int[] colors = palettes[pal];
        byte[] pixels = imagePixels[image];
        for (int i = 0; i < w * h; i++) {
            int c = pixels[i] & 0xFF;
            pixelBuffer[i] = c < colors.length ? colors[c] : 0;
        }
        return Image.createRGBImage(pixelBuffer, w, h, true);
    }
}
