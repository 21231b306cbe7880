import java.util.Hashtable;

/**
 * The item table of reply 652 (PacketHandler.readRegistry): RegistryEntry records keyed by
 * RegistryEntry.key(key1, key2).
 */
public final class Registry {
    public static Hashtable entries = new Hashtable();
}
