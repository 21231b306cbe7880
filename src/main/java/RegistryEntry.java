/**
 * One record of the reply-652 item table (see Registry): the two key shorts, its kind and slot id.
 */
public final class RegistryEntry {
    public short key1;
    public short key2;
    public byte kind;
    public int slotId;

    public RegistryEntry(short key1, short key2, byte kind, int slotId) {
        this.key1 = key1;
        this.key2 = key2;
        this.kind = kind;
        this.slotId = slotId;
    }

    /** The table key of a key pair: key1 in the high half, key2 in the low half. */
    public static Integer key(short key1, short key2) {
        return new Integer(key1 << 16 | key2 & 0xffff);
    }
}
