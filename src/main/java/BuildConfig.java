/*
 * Build configuration read from resource "/oo" when the game boots (Game, state 0 entry): an int
 * version and three optional strings. defaultName seeds Game.playerName, which the front menu
 * and loading screens draw after text 1:235 on their top line; nothing reads it from "/oo", so it
 * starts empty.
 */
public class BuildConfig {
	public static int version;
	public static String channel;
	public static String serverHost;
	public static String extra;
	public static String defaultName = "";
	/**
	 * Table 0 text ids of the class names by an item's class index (3 = every class). The ids
	 * are not known; all four read text 0 until they are.
	 */
	public static int[] classNameIds = new int[4];
}
