/*
 * Holds two shared static Image references for other classes.
 */
import javax.microedition.lcdui.Image;

public class Images {
	public static Image icon;
	public static Image banner;
	
	static {
		int[] dialog_sx = {36, 37, 390, 1, 68};
	}
}
