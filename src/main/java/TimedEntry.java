/*
 * Holds one timed entry decoded from a stream and draws a paged list of the session's live entries
 * with their remaining time. readFrom must run before an entry's expiry or tags mean anything,
 * since it sets the deadline relative to the current game time and fills the id and tag arrays.
 * paintList reads the shared Game page, selection and session vector, and lists only entries
 * within entryCount that are unexpired and in state 1.
 */
import javax.microedition.lcdui.Graphics;

public final class TimedEntry {
    int typeId;
    long expireTime;
    int[] entryIds;
    private int[] tags;
    int iconId;
    byte state;
    String label;
    
    public TimedEntry() {
        iconId = 0;
        label = "";
    }
    
    /**
     * Fields must be read in exactly this order; the delay becomes an absolute deadline at read
     * time, so later now() calls measure the time left.
     */
    final void readFrom(InputReader reader) {
        typeId = reader.readInt();
        int delay = reader.readDuration();
        expireTime = Game.now() + delay;
        label = reader.readString();
        iconId = reader.readShort();
        state = reader.readByte();
        // Upper four bits hold the id count, lower four the tag count
        int val = reader.readUnsignedByte();
        // Each count is 0 to 15, and every value that follows it takes one unsigned byte.
        int idCount = val >> 4;
        entryIds = new int[idCount];
        for (int i = 0; i < idCount; i++) {
            entryIds[i] = reader.readUnsignedByte();
        }
        int tagCount = val & 0xF;
        tags = new int[tagCount];
        for (int i = 0; i < tagCount; i++) {
            tags[i] = reader.readUnsignedByte();
        }
    }
    
    /**
     * Linear scan; an entry never read still has null tags and so matches nothing.
     */
    final boolean hasTag(int tag) {
        if (tags == null) {
            return false;
        }
        for (int i = 0; i < tags.length; i++) {
            if (tags[i] == tag) {
                return true;
            }
        }
        return false;
    }
    
    final boolean isExpired() {
        return Game.now() >= expireTime;
    }
    
    /**
     * Shared upper bound on listed rows, checked alongside the session vector's size.
     */
    public static int entryCount = 0;

    public static void paintList(Graphics g) {
        UiDraw.drawHeader(g, -1, 3, Game.getText(0, 208), true);
        if (!Overlay.isActive()) {
            Game.background.paint(g, 1, 0, 0, 0);
        }

        TextRenderer.setColors(g, 16179625, 0xffffff, -1);
        TextRenderer.drawAligned(g, Game.getText(0, 209), 120, 51, 1);
        UiDraw.drawTabStrip(g, 27, 69, 185, 200, 10, new int[] { 9, 7 });
        Game.listOffset = 0;
        int scrollBase = Game.listPage * 10;
        int entryIndex = 0;
        // Ten rows per page, so page 2 covers rows 20 to 29.
        for (int row = scrollBase; row < scrollBase + 10; row++) {
            int indicatorOffset = row - scrollBase;
            if (indicatorOffset == Game.listSelection) {
                UiDraw.drawOutline(g, 27, 69 + (Game.listSelection * 20), 185, 20);
            }
            
            TimedEntry entry;
            
            if ((row < entryCount) && (row < Game.session.timedEntries.size()) &&
                (entry = (TimedEntry) Game.session.timedEntries.elementAt(row)) != null &&
                (entry.expireTime - Game.now()) >= 0L && entry.state == 1) {
                // The y position comes from entryIndex rather than row, so entries that are
                // skipped leave no gap in the list.
                int y = 69 + entryIndex * 20;
                drawIcon(Game.graphics, entry.iconId, 32, y + 2);
                TextRenderer.setColors(g, 16179625, 0, -1);
                TextRenderer.drawText(g, entry.label, 52, y + 4);
                // With 3,725,000 ms left: hours 1, minutes 62 - 60 = 2, seconds 3725 - 3600 - 120
                // = 5, giving "1:2:5" after the prefix; a zero hour or minute prints as 00.
                long hours = (entry.expireTime - Game.now()) / 3600000L;
                long minutes = (entry.expireTime - Game.now()) / 60000L - hours * 60L;
                long seconds = (entry.expireTime - Game.now()) / 1000L - hours * 60L * 60L - minutes * 60L;
                String text = Game.getString(542);
                String duration = text + 
                    (hours > 0L ? (hours + ":") : "00:") + 
                    (minutes > 0L ? (minutes + ":") : "00:") + 
                    seconds;
                TextRenderer.drawText(g, duration, 132, y + 4);
                entryIndex++;
            }
        }
        g.setClip(0, 0, 240, 320);
    }

    public static void handleBack() {
        if (Game.isFlagSet(262144)) {
            Game.popScreen();
        } else {
            Game.closeScreen(false, true);
        }
    }

    public static void drawIcon(Graphics g, int index, int x, int y) {
        SpriteRenderer.draw(g, x, y, index, 0, 1, false, false, 0);
    }
}
