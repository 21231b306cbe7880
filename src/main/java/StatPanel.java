/*
 * Localized stat names, filled from string table 0 when the game boots (Game, state 0 entry).
 */
public final class StatPanel {
	public static String[] statNames;
}
