/**
 * Name tables for stats and types, filled from the string tables at start-up.
 */
public class StatsTable {
    /** Job type names; the 519 reply carries one value per entry. */
    public static String[] typeNames = new String[0];
    /** The 15 property names of a player, in stats order. */
    public static String[] propertyNames = new String[0];
    /** Six rows of {label, value} for the stats panel. */
    public static String[][] table = new String[6][2];
    public static String[] labels = new String[0];
    public static String[] labelsA = new String[0];
    public static String[] labelsB = new String[0];
    public static String[] levels = new String[0];
    public static String[] values = new String[0];
    public static String[] STATS_DETAIL_TYPE;
    public static String[] STATS_PROP_TYPE;
    public static String[] LOCATION_TYPE;
    public static String[] LOCATION_TYPE2;
    public static String[] LOCATION_TYPE3;
    public static String[] HAND_TYPE2;
    public static String[] HAND_TYPE_CAPTION2;
    public static String[] HAND_TYPE_CAPTION3;
    public static String[] HAND_TYPE_CAPTION4;
}
