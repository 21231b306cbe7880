/**
 * The sign a player shows over the head (a stall title): its text and the scene it belongs to.
 */
public final class Badge {
    public String text;
    public short sceneId;
}
