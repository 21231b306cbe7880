/**
 * Set when the map shown no longer matches the map the player is on.
 */
public final class MapView {
    public static boolean dirty;
}
