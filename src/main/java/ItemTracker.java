import java.util.Hashtable;

/**
 * The bag count of each item id, kept up to date when a reply changes the count of goods in the
 * bag (PacketHandler.handleGoodsAttribUpdate).
 */
public final class ItemTracker {
    public static Hashtable counts = new Hashtable();

    public static void update(int itemId, int count) {
        counts.put(new Integer(itemId), new Integer(count));
    }
}
