/**
 * The screen effect of reply 2509 (PacketHandler.readEffect). positions holds the x/y offset
 * per effect id; ids past its end use offset 0,0. show keeps the last effect asked for.
 */
public final class Effects {
    public static int[][] positions = new int[0][];
    public static int x;
    public static int y;
    public static short from;
    public static byte loop;
    public static short duration;
    public static String path;

    public static void show(int offsetX, int offsetY, short startFrame, byte loopFlag, short length, String effectPath) {
        x = offsetX;
        y = offsetY;
        from = startFrame;
        loop = loopFlag;
        duration = length;
        path = effectPath;
    }

    /** A trigger that turns on plays its effect at world point atX, atY (reply 1293). */
    public static void spawn(int layer, int effectId, int atX, int atY) {
        x = atX;
        y = atY;
    }
}
