import javax.microedition.lcdui.Graphics;

/**
 * The screen of in-world state 58 (Game.confirmBack pushes it; Game makes new StateScreen(1) and
 * sets mode 1 on entering the state, and paints it while the state is on top).
 */
public final class StateScreen
{
    public static int mode;

    public StateScreen(int kind) {
    }

    /**
     * Nothing is named for this screen's content, so it draws nothing over the back buffer.
     */
    public void paint(Graphics g) {
    }
}
