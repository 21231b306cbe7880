/**
 * The item linked to a chat line or attached to a mail: what it is (type, id, slot), how it is
 * shown (value = name colour, name, level), and the group, quantity and extra value sent with it.
 * An item id of -1 and quantity 0 mean none.
 */
public final class ItemLog {
    public static int itemType = -1;
    public static int itemId = -1;
    public static int itemSlot = -1;
    public static int itemValue;
    public static String itemName = "";
    public static int itemLevel = -1;
    public static int itemGroup = -1;
    public static int itemQuantity;
    public static int itemExtra;

    public static void resetItemState() {
        itemType = -1;
        itemId = -1;
        itemSlot = -1;
        itemValue = 0;
        itemName = "";
        itemLevel = -1;
        itemGroup = -1;
        itemQuantity = 0;
        itemExtra = 0;
    }

    /** Starts picking the item from the bag: the bag panel opens in choosing mode. */
    public static void select() {
        ItemGrid.selecting = true;
        Game.setScene(3, true);
    }
}
