/**
 * The table of slots restored after a reconnect; null while there is none.
 */
public final class SlotTable {
    public static int[][] slots;
}
