import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The MIDP canvas under Game. A thread started by resume() runs one frame every FRAME_MS: it lets
 * Game.runFrame() paint into the 320x240 off-screen image behind backBuffer, and then puts that
 * image on the screen.
 *
 * Packs ("/1", "/3", "/5", the map packs) are: int count, then per entry int length and that many
 * bytes (big-endian, as DataInputStream reads them). The text bank "/6" is int count, then count
 * writeUTF strings.
 */
public abstract class Backdrop extends Canvas implements Runnable {

    static final int WIDTH = 320;
    static final int HEIGHT = 240;
    static final int FRAME_MS = 50;

    private static Display display;
    private static Thread thread;

    /** -1 while the frame loop is not running (before resume and after pause), 0 while it runs. */
    public static int mode = -1;
    /** Frames counted over the last second. */
    public static int fps;
    /** Set by the sizeChanged callback, cleared after the next frame. */
    public static boolean sizeChanged;

    private static Image frameImage;
    /** The Graphics of the off-screen frame image that Game paints each frame. */
    public static Graphics backBuffer;
    /** The Graphics that fillGradient and the target-less sprite draws paint into. */
    static Graphics target;
    private static int scrollX;
    private static int scrollY;
    private static int fillColor;
    private static Image fillImage;
    private static int fillImageColor;

    public static int pendingCommand = -1;
    private static int requestCount;

    private static InputStream resourceStream;
    private static byte[][] pack;
    private static byte[][] archive;
    private static int archiveDepth;
    private static String[] texts;

    public Backdrop(Object midlet, Object display) {
        Backdrop.display = (Display) display;
        setFullScreenMode(true);
        frameImage = Image.createImage(WIDTH, HEIGHT);
        backBuffer = frameImage.getGraphics();
        target = backBuffer;
    }

    /** One frame of the game: update and paint into backBuffer. */
    abstract void runFrame();

    public final void init() {
        display.setCurrent(this);
    }

    public final void resume() {
        display.setCurrent(this);
        mode = 0;
        FeedbackFx.resume();
        if (thread == null) {
            thread = new Thread(this);
            thread.start();
        }
    }

    /** Stops the frame loop and the music; resume() starts both again. */
    public static void pause() {
        mode = -1;
        thread = null;
        FeedbackFx.pause();
    }

    public final void run() {
        int frames = 0;
        long fpsStart = now();
        while (thread == Thread.currentThread()) {
            long start = now();
            backBuffer.setClip(0, 0, WIDTH, HEIGHT);
            target = backBuffer;
            runFrame();
            sizeChanged = false;
            repaint();
            serviceRepaints();
            frames++;
            if (start - fpsStart >= 1000L) {
                fps = frames;
                frames = 0;
                fpsStart = start;
            }
            long wait = FRAME_MS - (now() - start);
            try {
                Thread.sleep(wait > 5L ? wait : 5L);
            } catch (InterruptedException e) {
            }
        }
    }

    protected void paint(Graphics g) {
        if (scrollX != 0 || scrollY != 0) {
            g.setColor(0);
            g.fillRect(0, 0, getWidth(), getHeight());
        }
        g.drawImage(frameImage, scrollX, scrollY, Graphics.TOP | Graphics.LEFT);
    }

    protected void sizeChanged(int w, int h) {
        sizeChanged = true;
    }

    // ---- time

    public static long now() {
        return System.currentTimeMillis();
    }

    // ---- resource containers

    /**
     * Opens a resource as a raw stream. readEntry reads the same resource as a pack.
     */
    public static InputStream openResource(String name) {
        closeResource();
        resourceStream = Backdrop.class.getResourceAsStream(name);
        return resourceStream;
    }

    public static byte[] readEntry(int index) {
        if (pack == null) {
            pack = readPack(resourceStream);
        }
        return pack[index];
    }

    public static void closeResource() {
        pack = null;
        try {
            if (resourceStream != null) {
                resourceStream.close();
            }
        } catch (Exception e) {
        }
        resourceStream = null;
    }

    /** Opens the sprite archive; nested opens share it until the last close. */
    public static void openArchive(String name) {
        if (archiveDepth++ == 0) {
            InputStream in = Backdrop.class.getResourceAsStream(name);
            archive = readPack(in);
            try {
                in.close();
            } catch (Exception e) {
            }
        }
    }

    public static byte[] getSpriteResource(int id) {
        return archive[id];
    }

    public static void closeArchive() {
        if (archiveDepth > 0 && --archiveDepth == 0) {
            archive = null;
        }
    }

    private static byte[][] readPack(InputStream in) {
        try {
            DataInputStream data = new DataInputStream(in);
            byte[][] entries = new byte[data.readInt()][];
            for (int i = 0; i < entries.length; i++) {
                entries[i] = new byte[data.readInt()];
                data.readFully(entries[i]);
            }
            return entries;
        } catch (Exception e) {
            return new byte[0][];
        }
    }

    /** Loads the text bank that getResourceText reads until flushAssets. */
    public static void loadResource(String name) {
        try {
            InputStream in = Backdrop.class.getResourceAsStream(name);
            DataInputStream data = new DataInputStream(in);
            texts = new String[data.readInt()];
            for (int i = 0; i < texts.length; i++) {
                texts[i] = data.readUTF();
            }
            data.close();
        } catch (Exception e) {
        }
    }

    public static String getResourceText(int index) {
        return texts[index];
    }

    public static void flushAssets() {
        texts = null;
    }

    // ---- drawing helpers

    public static void setTarget(Graphics g) {
        target = g;
    }

    public static void setClipRect(int x, int y, int w, int h) {
        backBuffer.setClip(x, y, w, h);
    }

    /** Moves the frame on the screen by (dx, dy); the offsets add up. */
    public static void scrollBy(int dx, int dy) {
        scrollX += dx;
        scrollY += dy;
    }

    public static void setFillColor(int argb) {
        fillColor = argb;
    }

    /** Fills the rectangle with the fill colour, blended by its alpha byte. */
    public static void fillAlphaRect(Graphics g, int x, int y, int w, int h) {
        if (fillImage == null || fillImageColor != fillColor) {
            int[] rgb = new int[WIDTH * 16];
            for (int i = 0; i < rgb.length; i++) {
                rgb[i] = fillColor;
            }
            fillImage = Image.createRGBImage(rgb, WIDTH, 16, true);
            fillImageColor = fillColor;
        }
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        g.clipRect(x, y, w, h);
        for (int ty = y; ty < y + h; ty += 16) {
            for (int tx = x; tx < x + w; tx += WIDTH) {
                g.drawImage(fillImage, tx, ty, Graphics.TOP | Graphics.LEFT);
            }
        }
        g.setClip(clipX, clipY, clipW, clipH);
    }

    /**
     * Fills (x, y, w, h) of the target in steps bands going from c2 at the top to c1 at the
     * bottom. A height of 0 draws a horizontal line of w pixels, a width of 0 a vertical line of
     * h pixels, both going from c2 at the start to c1 at the end.
     */
    public static void fillGradient(int x, int y, int w, int h, int c1, int c2, int steps) {
        Graphics g = target;
        if (steps < 1) {
            steps = 1;
        }
        boolean across = h == 0;
        int length = across ? w : h;
        for (int i = 0; i < steps; i++) {
            int from = length * i / steps;
            int to = length * (i + 1) / steps;
            if (to <= from) {
                continue;
            }
            g.setColor(blend(c2, c1, i, steps > 1 ? steps - 1 : 1));
            if (across) {
                g.drawLine(x + from, y, x + to - 1, y);
            } else if (w == 0) {
                g.drawLine(x, y + from, x, y + to - 1);
            } else {
                g.fillRect(x, y + from, w, to - from);
            }
        }
    }

    private static int blend(int c1, int c2, int i, int n) {
        int r = ((c1 >> 16) & 0xFF) + (((c2 >> 16) & 0xFF) - ((c1 >> 16) & 0xFF)) * i / n;
        int gr = ((c1 >> 8) & 0xFF) + (((c2 >> 8) & 0xFF) - ((c1 >> 8) & 0xFF)) * i / n;
        int b = (c1 & 0xFF) + ((c2 & 0xFF) - (c1 & 0xFF)) * i / n;
        return (r << 16) | (gr << 8) | b;
    }

    public static Image createRgbImage(int[] rgb, int w, int h, boolean alpha) {
        return Image.createRGBImage(rgb, w, h, alpha);
    }

    /** Square of x: the decay of the screen shake. */
    public static int curve(int x) {
        return x * x;
    }

    /** The shake offset for a strength x. */
    public static int wave(int x) {
        return x;
    }

    /** Union of two {left, top, right, bottom} rectangles. */
    public static int[] mergeRect(int[] a, int[] b) {
        return new int[] {Math.min(a[0], b[0]), Math.min(a[1], b[1]), Math.max(a[2], b[2]), Math.max(a[3], b[3])};
    }

    /** Intersection of two {left, top, right, bottom} rectangles; empty when right <= left. */
    public static int[] intersectRect(int[] a, int[] b) {
        return new int[] {Math.max(a[0], b[0]), Math.max(a[1], b[1]), Math.min(a[2], b[2]), Math.min(a[3], b[3])};
    }

    public static void copyBytes(byte[] src, int srcPos, byte[] dst, int dstPos, int length) {
        System.arraycopy(src, srcPos, dst, dstPos, length);
    }

    public static void collectGarbage() {
        System.gc();
    }

    /** Drops the decoded sprite frames; they are decoded again when next drawn. */
    public static void releaseResources() {
        SpriteCache.clear();
        System.gc();
    }

    /** Vibration feedback of n tenths of a second, when vibration is on. */
    public static void triggerEffect(int n) {
        if (FeedbackFx.vibrateOn) {
            display.vibrate(n * 100);
        }
    }

    /** Vibration that goes with a screen shake of n frames. */
    public static void vibrateShake(int n) {
        triggerEffect(n);
    }

    /** Leaves the application: stops the frame loop and destroys the MIDlet. */
    public static void refresh() {
        pause();
        CMidlet.exitApp();
    }

    /** A new id for a request sent to the server. */
    public static int newRequest() {
        return ++requestCount;
    }
}
