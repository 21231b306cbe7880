/*
 * Localized hint lists, filled from string table 0 when the game boots (Game, state 0 entry).
 */
public final class Hints {
	public static String[] hint;
	public static String[] hintC;
	public static String[] hintGTG;
	public static String[] hintS;
	public static String[] hintT;
}
