/**
 * Mode of the in-world status bar; reply 1126 sets it again (mode 6 stays, others go back to 0).
 */
public final class Hud {
    public static int mode;

    public static void setMode(int newMode) {
        mode = newMode;
        Game.drawState = 3;
    }
}
