import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Notices and the message history. A record is a '^'-separated line:
 * id ^ type ^ sender ^ text ^ ... . Notices float over the world for a while (addNotice,
 * drawNotices); the history keeps up to 30 records per type in ring buckets (bucket 0 holds every
 * type), shown by the history screen (49), its header (51) and the channel pad (50).
 */
public final class NoticeList {
    static final int RING = 30;
    static final int BUCKETS = 12;
    /** How long a notice floats, in ms. */
    static final int NOTICE_TIME = 4000;

    public static String[][] entryBuckets = new String[BUCKETS][RING];
    public static int[] entryReadIndex = new int[BUCKETS];
    public static int[] entryWriteIndex = new int[BUCKETS];
    public static boolean[] entryWrapped = new boolean[BUCKETS];
    /** The bucket shown, its records newest first, and the highlighted one. */
    public static int shownBucket;
    public static String[] currentEntries;
    public static int selectedIndex;
    static int firstVisible;
    static final int VISIBLE = 8;
    public static int mode;
    public static boolean newMail;
    public static boolean newNotice;
    public static boolean inMainMenu;
    public static boolean inSubMenu;
    public static int returnMenuIndex;
    /** Quick guide lines (Item) and the script dialogues with their lines (entries). */
    public static Vector items = new Vector();
    public static Vector dialogues = new Vector();
    public Vector entries = new Vector();
    /** Floating notices: text and the time each one ends. */
    static Vector notices = new Vector();
    static Vector noticeEnds = new Vector();

    /** A record needs its type field and some text. */
    public static boolean isValidEntry(String record) {
        if (record == null) {
            return false;
        }
        String[] fields = split(record);
        return fields.length > 3 && fields[3].length() > 0;
    }

    /** Floats the text of a record (or plain text) over the world. */
    public static void addNotice(int kind, String record) {
        String text = record;
        if (record.indexOf('^') >= 0) {
            String[] fields = split(record);
            text = fields.length > 3 ? fields[3] : record;
        }
        notices.addElement(text);
        noticeEnds.addElement(new Long(Game.now() + NOTICE_TIME));
        if (notices.size() > 3) {
            notices.removeElementAt(0);
            noticeEnds.removeElementAt(0);
        }
        if (kind != 1) {
            newNotice = true;
        }
    }

    /** Moves the write index of bucket on by one in a ring of size. */
    public static void advanceRing(int[] read, int[] write, boolean[] wrapped, int bucket, int size) {
        write[bucket]++;
        if (write[bucket] >= size) {
            write[bucket] = 0;
            wrapped[bucket] = true;
        }
        if (wrapped[bucket]) {
            read[bucket] = write[bucket];
        }
    }

    /** Keeps a received message in its type's bucket and in bucket 0. */
    public static void addEntry(int id, int type, String sender, String text, long time) {
        String record = id + "^" + type + "^" + sender + "^" + text + "^" + time;
        if (type == 11) {
            type = 7;
        }
        if (type > 0 && type < BUCKETS) {
            entryBuckets[type][entryWriteIndex[type]] = record;
            advanceRing(entryReadIndex, entryWriteIndex, entryWrapped, type, RING);
        }
        entryBuckets[0][entryWriteIndex[0]] = record;
        advanceRing(entryReadIndex, entryWriteIndex, entryWrapped, 0, RING);
        if (type == 3) {
            newMail = true;
        } else {
            newNotice = true;
        }
    }

    /** Builds currentEntries from bucket, newest first; reset puts the cursor on top. */
    public static void loadList(int bucket, boolean reset) {
        if (bucket < 0 || bucket >= BUCKETS) {
            currentEntries = null;
            return;
        }
        shownBucket = bucket;
        int count = entryWrapped[bucket] ? RING : entryWriteIndex[bucket];
        currentEntries = new String[count];
        int index = entryWriteIndex[bucket];
        for (int i = 0; i < count; i++) {
            index = index == 0 ? RING - 1 : index - 1;
            currentEntries[i] = entryBuckets[bucket][index];
        }
        if (reset) {
            selectedIndex = 0;
            firstVisible = 0;
        }
    }

    /** Scrolls so that the highlighted record is on screen. */
    public static void fitSelectionOnScreen() {
        if (selectedIndex < firstVisible) {
            firstVisible = selectedIndex;
        } else if (selectedIndex >= firstVisible + VISIBLE) {
            firstVisible = selectedIndex - VISIBLE + 1;
        }
        if (firstVisible < 0) {
            firstVisible = 0;
        }
    }

    /** Leaves the history. */
    public static void closeMenu() {
        inMainMenu = false;
        inSubMenu = false;
        Game.closeScreen();
    }

    /** The floating notices, newest at the bottom; ended ones are dropped. */
    public static void drawNotices(Graphics g) {
        long now = Game.now();
        for (int i = notices.size() - 1; i >= 0; i--) {
            if (((Long) noticeEnds.elementAt(i)).longValue() < now) {
                notices.removeElementAt(i);
                noticeEnds.removeElementAt(i);
            }
        }
        int y = 150;
        for (int i = 0; i < notices.size(); i++) {
            TextDraw.drawString(g, (String) notices.elementAt(i), 160, y + i * 16, Graphics.HCENTER | Graphics.TOP);
        }
    }

    /** The history screen: the records of the bucket shown, sender and text. */
    public static void paint(Graphics g) {
        g.setColor(0x1e140a);
        g.fillRect(0, 24, 320, 192);
        if (currentEntries == null) {
            loadList(shownBucket, true);
        }
        for (int i = 0; i < VISIBLE && firstVisible + i < currentEntries.length; i++) {
            String record = currentEntries[firstVisible + i];
            if (record == null) {
                continue;
            }
            String[] fields = split(record);
            if (firstVisible + i == selectedIndex) {
                g.setColor(0x806030);
                g.fillRect(4, 28 + i * 22, 312, 21);
            }
            String line = fields.length > 3 ? (fields[2].length() > 0 ? fields[2] + ": " : "") + fields[3] : record;
            TextDraw.drawString(g, line, 8, 30 + i * 22, 0);
        }
    }

    /** The history with its header bar. */
    public static void drawHud(Graphics g) {
        g.setColor(0x3c2814);
        g.fillRect(0, 0, 320, 24);
        paint(g);
    }

    /** The channel pad: one key per bucket, the bucket shown marked. */
    public static void drawDialPad(Graphics g) {
        for (int i = 0; i < BUCKETS; i++) {
            int x = 100 + i % 3 * 40;
            int y = 60 + i / 3 * 30;
            g.setColor(i == shownBucket ? 0x806030 : 0x3c2814);
            g.fillRect(x, y, 38, 28);
            TextDraw.drawString(g, String.valueOf(i), x + 19, y + 7, Graphics.HCENTER | Graphics.TOP);
        }
    }

    static String[] split(String record) {
        Vector parts = new Vector();
        int start = 0;
        int end;
        while ((end = record.indexOf('^', start)) >= 0) {
            parts.addElement(record.substring(start, end));
            start = end + 1;
        }
        parts.addElement(record.substring(start));
        String[] fields = new String[parts.size()];
        parts.copyInto(fields);
        return fields;
    }
}
