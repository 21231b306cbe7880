import java.util.Random;

/**
 * Ids the client draws itself: sendPacket3006 sends a new holder id with every request.
 */
public final class Platform {
    private static Random random = new Random();

    public static int nextSessionId() {
        return random.nextInt();
    }
}
