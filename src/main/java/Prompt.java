import javax.microedition.lcdui.Graphics;

/*
 * The prompt Game updates and paints over the world while it is visible in mode 1;
 * PacketHandler.sendPacket612 sets its state (7 for value 1, else 0).
 */
public final class Prompt {
	public static int mode;
	public static boolean visible;

	public static void setState(int state) {
		mode = state;
	}

	/** Nothing is named for the prompt's keys, so an update changes nothing. */
	public static void update() {
	}

	/** Nothing is named for the prompt's content, so it draws nothing. */
	public static void paint(Graphics g) {
	}
}
