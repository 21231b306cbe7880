/**
 * The tower the player holds (state 60 and the tower menu): its values as the server sends them,
 * and the page of the tower screen.
 */
public final class TowerInfo {
    public static String name = "";
    public static int level;
    public static int maxChallenges;
    public static int dailyCost;
    public static int reward;
    public static int troopBonus;
    public static int trainingBonus;
    public static int productionBonus;
    public static int towerBonus;
    public static String description = "";
    /** 1 attack, 0 defence. */
    public static int mode;
    public static int stage;

    /** The screen is drawn again with the current values. */
    public static void refresh() {
        Game.drawState = 3;
    }
}
