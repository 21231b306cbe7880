import javax.microedition.lcdui.Graphics;

/*
 * The screen of in-world state 60 (tower info, entered from menu entries 49 and 50 after
 * TowerInfo is reset); Game paints it while the state is on top.
 */
public final class StatusScreen {
	/** Nothing is named for this screen's content, so it draws nothing over the back buffer. */
	public static void paint(Graphics g) {
	}
}
