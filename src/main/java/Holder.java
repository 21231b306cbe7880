import javax.microedition.lcdui.Graphics;

/**
 * The list screen 81 (and 72): a page of named entries sent by the server (ids, names), in one of
 * several modes (0 and 2 from the shortcut commands, 3 to pick a mail recipient), with the player
 * and values it was opened for.
 */
public class Holder {
    public static int mode;
    public static int state;
    public static int screenMode;
    public static int page;
    public static int token;
    public static int holderId;
    public static int request;
    public static boolean flagged;
    public static Battle battle;
    public static BaseScreen selected;
    public static int[] ids = new int[0];
    public static String[] names = new String[0];
    public static int[] extraIds = new int[0];
    /** Players of the page (Battle), filled by the player list reply. */
    public static java.util.Vector players = new java.util.Vector();
    /** Values the list was opened with; 1 and 3 go with the list requests. */
    public static int[] slotValues = new int[4];
    /** Highlighted row, and the row chosen by select. */
    static int cursor;
    static int chosen = -1;

    public static void setMode(byte newMode) {
        mode = newMode;
        cursor = 0;
        chosen = -1;
        state = 1;
    }

    /** Opens the list for player with the given values. */
    public static void open(Battle player, int[] values) {
        battle = player;
        if (values != null) {
            slotValues = values;
        }
        setMode((byte) 0);
    }

    /** The page arrived: show it from its first row. */
    public static void loadPage(int newPage, boolean reset) {
        page = newPage;
        if (reset) {
            cursor = 0;
        }
        state = 1;
    }

    /** Opens the list to choose a row in mode newMode. */
    public static void select(int newMode) {
        setMode((byte) newMode);
        flagged = true;
    }

    public static void reset() {
        state = 0;
        cursor = 0;
        chosen = -1;
        flagged = false;
        selected = null;
    }

    public static void clearAll() {
        reset();
        ids = new int[0];
        names = new String[0];
        extraIds = new int[0];
        battle = null;
        mode = 0;
        page = 0;
    }

    public static void paint(Graphics g) {
        g.setColor(0x1e140a);
        g.fillRect(20, 20, 280, 196);
        g.setColor(0xc8a060);
        g.drawRect(20, 20, 279, 195);
        int rows = names == null ? 0 : names.length;
        for (int i = 0; i < rows && i < 10; i++) {
            if (i == cursor) {
                g.setColor(0x806030);
                g.fillRect(24, 26 + i * 18, 272, 17);
            }
            if (names[i] != null) {
                TextDraw.drawString(g, names[i], 30, 27 + i * 18, 0);
            }
        }
    }
}
