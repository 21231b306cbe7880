public class MenuLayout {
    /**
     * Each slot array holds four entries; slotX steps by 30 pixels and slotWidths by 20.
     */
    public static final int[] slotX = new int[]{
        155, 185, 215, 245
    };
    public static final int[] slotY = new int[]{
        50, 50, 50, 50
    };
    public static final int[] slotWidths = new int[]{
        185, 205, 225, 245
    };
    public static final int[] columnX = new int[]{
        35, 105, 165, 185
    };
    /**
     * Columns of the ranking table in its time, level and bonus mode, spread over the table box
     * (x 40 to 280).
     */
    public static final int[] columnXAlt = new int[]{
        50, 150, 220
    };
    public static final int[] rowY = new int[]{
        35, 110, 170
    };
}
