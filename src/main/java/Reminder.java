/*
 * Holds a timed reminder decoded from a DataReader and paints a paged list of the active ones.
 * readFrom turns a relative delay into an absolute expiry against Game.now() and reads two byte
 * lists whose lengths share one packed byte. paintList shows up to seven rows per page from
 * Game.player.buffs, each with an icon, a name and a countdown. handleSelect closes the screen on
 * one key and otherwise hands input to Game.navigate.
 */
import javax.microedition.lcdui.Graphics;

public final class Reminder {

    
    int type;
    long expireTime;
    int[] itemIds;
    private int[] flags;
    int iconId;
    byte kind;
    String name;
    public static int listSize;

    
    public Reminder() {
        iconId = 0;
        name = "";
    }

    
    /**
     * Fields must be read in exactly this order. The length byte packs the itemIds count in its
     * high nibble and the flags count in its low nibble, so each list holds at most 15 entries;
     * for example, 0x32 gives 3 item ids and 2 flags.
     */
    final void readFrom(final DataReader dr) {
        type = dr.readUnsignedShort();
        final int delayMs = dr.readInt();
        // The expiry is stored as an absolute time, so a delay of 5000 read at time 1000 expires
        // at 6000. A negative delay makes the reminder expired at once.
        expireTime = Game.now() + delayMs;
        name = dr.readString();
        iconId = dr.readShort();
        kind = dr.readByte();
        int combinedLengths = dr.readUnsignedByte();
        int itemIdCount = combinedLengths >> 4;
        int flagCount = combinedLengths & 15;
        itemIds = new int[itemIdCount];
        for (int i = 0; i < itemIdCount; i++) {
            itemIds[i] = dr.readUnsignedByte();
        }
        flags = new int[flagCount];
        for (int i = 0; i < flagCount; i++) {
            flags[i] = dr.readUnsignedByte();
        }
    }

    
    /**
     * Linear scan over the flag bytes. If readFrom has never run, flags is null and the result is
     * false.
     */
    final boolean hasFlag(int id) {
        if (flags == null) {
            return false;
        }
        for (int i = 0; i < flags.length;) {
            if (flags[i] == id) {
                return true;
            }
            i++;
        }
        return false;
    }

    
    /**
     * The reminder counts as expired from the exact moment now equals expireTime.
     */
    final boolean isExpired() {
        final long now = Game.now();
        return now >= expireTime;
    }

    
    public static void paintList(final Graphics g) {
        MenuRenderer.drawLabelOpt(g, 0xffffffff, 3, Game.getLocalizedString(0, 208), true);
        if (!FeatureFlags.isSupported()) {
            Game.canvasHost.drawFrame(g, 1, 0, 0, 0);
        }
        TextDraw.setColors(g, 0xf6e1a9, 0xffffff, 0xffffffff);
        TextDraw.drawString(g, Game.getLocalizedString(0, 209), 160, 40, 1);
        MenuRenderer.drawGrid(g, 67, 58, 185, 140, 7, new int[]{9, 7});
        Game.menuScroll = 0;
        int count = 0;
        // Each page covers seven consecutive indices, so page 2 spans indices 14 through 20.
        int startIndex = Game.pageIndex * 7;
        for (int index = startIndex; index < startIndex + 7; index++) {
            if (index - startIndex == Game.charOffset) {
                MenuRenderer.drawSelectionHighlight(g, 67, 58 + (Game.charOffset * 20), 185, 20);
            }
            Reminder reminder;
            // Shown only if the index is inside both listSize and the player's reminder vector.
            if (index < listSize && index < Game.player.buffs.size() && (reminder = (Reminder) Game.player.buffs.elementAt(index)) != null) {
                long msLeft = reminder.expireTime - Game.now();
                // Only kind 1 reminders that still have time left are drawn.
                if (msLeft >= 0 && reminder.kind == 1) {
                    // Rows are placed by count, not by index; count only rises for drawn
                    // reminders, so skipped entries leave no gap on any page.
                    paintIcon(g, reminder.iconId, 72, (58 + (count * 20)) + 5 - 2);
                    TextDraw.setColors(g, 0xf6e1a9, 0, 0xffffffff);
                    TextDraw.drawString(g, reminder.name, 92, 58 + (count * 20) + 5);
                    // The clock is read again for each part. With 3,725,000 ms left, hours is 1,
                    // min is 62 minus 60, which is 2, and sec is 3725 minus 3600 minus 120, which
                    // is 5. Parts are not zero padded, so this shows as 1:2:5 after text 542, and
                    // a zero hour or minute prints as 00:.
                    long hours = (reminder.expireTime - Game.now()) / 3600000;
                    long min = ((reminder.expireTime - Game.now()) / 60000) - (hours * 60);
                    long sec = (((reminder.expireTime - Game.now()) / 1000) - ((hours * 60) * 60)) - (min * 60);
                    TextDraw.drawString(g,
                            (((Game.text(542) + (hours > 0 ? hours + ":" : "00:")) + (min > 0 ? min + ":" : "00:")) + sec),
                            172, 58 + (count * 20) + 5);
                    count++;
                }
            }
        }
        // Restores the clip to the full 320 by 240 area so later drawing is not confined by any
        // clip set while painting the list.
        g.setClip(0, 0, 320, 240);
    }

    
    public static void handleSelect() {
        // The key code 262144 closes the screen. Any other input goes to Game.navigate(false,
        // true).
        if (Game.isKeyPressed(262144)) {
            Game.closeScreen();
        } else {
            Game.navigate(false, true);
        }
    }

    
    public static void paintIcon(Graphics g, int icon, int x, int y) {
        Actor2.drawIcon(g, x, y, icon, 0, 1, false, false, 0);
    }
}
