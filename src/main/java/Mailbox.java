import java.util.Vector;

/**
 * The mailbox entries of reply 656: one Item per entry with its label, image, atlas and icon
 * ids; PacketHandler.readMailList rebuilds the list on every reply.
 */
public final class Mailbox {
    public static Vector entries;
}
