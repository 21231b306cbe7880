/**
 * The extra things of a scene (3002): sprites placed on the map. Record read by read(DataReader):
 * u8 n, then n times i16 spriteId, i16 x, i16 y (world pixels).
 */
public final class MapLayout {
    public int[] spriteIds;
    public int[] xs;
    public int[] ys;

    public static MapLayout read(DataReader reader) {
        MapLayout layout = new MapLayout();
        int count = reader.readUnsignedByte();
        layout.spriteIds = new int[count];
        layout.xs = new int[count];
        layout.ys = new int[count];
        for (int i = 0; i < count; i++) {
            layout.spriteIds[i] = reader.readShort();
            layout.xs[i] = reader.readShort();
            layout.ys[i] = reader.readShort();
        }
        return layout;
    }
}
