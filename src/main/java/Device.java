/**
 * Facts about the handset this build runs on.
 */
public final class Device
{
    /**
     * This is the 320x240 keypad build: lists get their scroll bar and the scroll backdrop is
     * drawn.
     */
    public static boolean isTouchScreen() {
        return false;
    }
}
