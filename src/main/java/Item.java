/**
 * A point or line of a list: a waypoint or quest step (map itemId, zone, posX/posY), a quick
 * guide line (text), or a mailbox entry (label and icons).
 */
public final class Item {
    public int itemId;
    public int type;
    public String name = "";
    public String text = "";
    public int zoneId;
    public int posX;
    public int posY;
    public String label = "";
    public int imageId;
    public int atlasId;
    public int iconId;
    public int state;
}
