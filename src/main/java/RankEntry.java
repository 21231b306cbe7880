/*
 * Models one ranked entry as an Actor with a portrait sprite, and holds the whole ranking screen
 * in static state. load reads a header record into title, total, status and the stats array.
 * Callers fill entries with RankEntry objects. Each frame, paintList draws one five-row page of
 * entries and positions and animates each entry's portrait, while handleInput either closes the
 * screen or sends a request for the selected row using optionA, optionB and optionC. The instance
 * methods drive one entry's sprite: setItem loads it, setMode and refresh choose animations, and
 * paint and drawName draw it in the world.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

final class RankEntry extends Actor implements Tables
{
    static String[] labels;
    static int counter = 0;
    static short selected = 0;
    static int firstVisible = 0;
    static boolean enabled = true;
    public int itemId;
    public int level;
    public int category;
    public int score;
    public String name;
    public byte kind;
    public byte extra;
    public byte attributes;
    public static String title;
    public static int total;
    public static int status;
    public static long[] stats = new long[20];
    public static Vector entries = new Vector();
    public static int highlight = -1;
    public static int pendingCount;
    int mode = 0;
    public static byte optionA;
    public static int optionB;
    public static byte optionC;

    public RankEntry()
    {
        this.actorType = 3;
    }

    /**
     * Reads the fields in a fixed order that must match the incoming stream. Each read advances
     * the reader, so reordering lines shifts every later field.
     */
    public static void load(DataReader reader)
    {
        title = reader.readString(0, reader.readShort());
        total = reader.readShort();
        stats[1] = reader.readShort();
        stats[2] = reader.readShort();
        // stats[0] starts as a copy of stats[2], and stats[4] is reset to zero rather than read.
        stats[0] = stats[2];
        stats[3] = reader.readInt();
        status = reader.readShort();
        stats[4] = 0L;
        stats[5] = reader.readLong();
        stats[6] = reader.readByte();
        stats[7] = reader.readByte();
        stats[8] = reader.readByte();
        stats[9] = reader.readByte();
        stats[10] = reader.readByte();
        stats[11] = reader.readByte();
        stats[12] = reader.readByte();
        stats[13] = reader.readByte();
        stats[14] = reader.readByte();
        stats[15] = reader.readByte();
        stats[16] = reader.readUnsignedByte();
        stats[17] = reader.readUnsignedByte();
        stats[18] = reader.readByte();
        stats[19] = reader.readByte();
    }

    /**
     * Maps ranges to label texts: 1–50, 51–90, 91–99 and exactly 100 each have their own text. Any
     * other id, such as 0 or 150, gives text 599 followed by the number, for example
     * text(599)+"150".
     */
    public static String categoryName(int categoryId)
    {
        if (categoryId >= 1 && categoryId <= 50)
        {
            return Game.text(257);
        }
        else if (categoryId >= 51 && categoryId <= 90)
        {
            return Game.text(596);
        }
        else if (categoryId >= 91 && categoryId <= 99)
        {
            return Game.text(597);
        }
        else
        {
            return categoryId == 100 ? Game.text(598) : new StringBuffer().append(Game.text(599)).append(categoryId)
            .toString();
        }
    }

    private static Sprite loadImage(int imageId)
    {
        // An id of -1 means the entry has no portrait, and the method returns null.
        return imageId == -1 ? null : SpriteCache.getSprite(imageId);
    }

    /**
     * Does nothing while no sprite is loaded. Modes 0 to 4 play the animation with the same index;
     * any other value is stored but starts no animation.
     */
    void setMode(int newMode)
    {
        if (this.sprite == null)
        {
            return;
        }

        this.mode = newMode;
        switch (this.mode)
        {
        case 0:
            this.playAnim(0);
            break;
        case 1:
            this.playAnim(1);
            break;
        case 2:
            this.playAnim(2);
            break;
        case 3:
            this.playAnim(3);
            break;
        case 4:
            this.playAnim(4);
        }
    }

    /**
     * Restarts the current animation, but only in modes 0 and 1.
     */
    public final void refresh()
    {
        if (this.mode == 1)
        {
            this.setMode(1);
        }
        else if (this.mode == 0)
        {
            this.setMode(0);
        }
    }

    /**
     * The sprite stays null when itemId is -1, and then paint, drawName and setMode do nothing.
     */
    final void setItem(int itemId, int animFlag)
    {
        this.itemId = itemId;
        this.sprite = loadImage(itemId);
        this.animOffset = animFlag;
        this.playAnim(0);
    }

    final void paint(Graphics g)
    {
        if (this.sprite != null)
        {
            int drawX = this.originX - Game.cameraX;
            int drawY = this.originY - Game.cameraY;
            // attributes is a signed byte, so the shift gives -1 exactly when its top bit is set,
            // and only then is icon 34 drawn behind the sprite.
            int baseAnim = this.attributes >> 7;
            if (baseAnim != 0)
            {
                Game.drawCachedIcon(g, 34, drawX, drawY);
            }

            // The low four bits of attributes choose the sprite variant.
            this.variant = this.attributes & 15;
            ++StatsReport.counters[5];
            StatsReport.addEntryB(this.itemId);
            this.paintSprite(g, drawX, drawY);
        }
    }

    final void drawName(Graphics g, int vpX, int vpY)
    {
        try
        {
            if (this.name != null && this.sprite != null)
            {
                // The text sits 13 pixels above the first frame's height over the origin, and it
                // is offset by the frame width to the left when flags is 1, otherwise to the
                // right.
                int halfWidth = this.sprite.frameWidth(0);
                int halfHeight = this.sprite.frameHeight(0);
                int baseX = this.originX - Game.cameraX;
                int textY = this.originY - Game.cameraY - halfHeight - 13;
                int textX;
                if (this.flags == 1)
                {
                    textX = baseX - halfWidth;
                }
                else
                {
                    textX = baseX + halfWidth;
                }

                MenuRenderer.drawEmbossedText(g, this.name, textX, textY, vpX, vpY);
                // The pending count is drawn under the name only for the current battle target,
                // and only while Battle.labelOffset is positive.
                if (Battle.labelOffset > 0 && (Actor) this == Battle.target)
                {
                    TextDraw.setFont(3);
                    TextDraw.drawString(g, new StringBuffer().append("").append(pendingCount).toString(), textX,
                               textY + Battle.labelOffset, 1);
                }
            }
        }
        catch (Exception e)
        {
            ;
        }
    }

    /**
     * Draws the current page of five rows. Before drawing each row's portrait it moves the entry's
     * origin into its row, so any later world-space paint of that entry uses these list
     * coordinates.
     */
    public static void paintList(Graphics g)
    {
        MenuRenderer.drawLabelOpt(g, 2, 3, Game.text(601));
        Game.drawMessage(g, Game.text(602));
        MenuRenderer.drawFlaggedBox(g, 61, 67, 198, 164, false, "", false);
        int itemCount = 5;
        int listX = 67;
        int listY = 71;
        int listWidth = 185;
        int slotWidth = Game.canvasHost.frameWidth(112);
        int size = entries.size();

        boolean showHighlight = highlight != -1;
        selected = (short)Game.getSelectedIndex();

        TextDraw.setColors(g, 16179625, 16772818, -1);
        // The page count comes from Battle.entryCount rather than entries.size(). For 12 entries
        // it gives (11)/5+1 = 3 pages; for 0 entries integer division gives 0+1 = 1 page.
        Game.pageCount = (Battle.entryCount - 1) / itemCount + 1;
        Game.drawPage(g, 0, 0, false, 0, true, -1, -1, -1);
        Game.pageSize = itemCount;
        firstVisible = Game.pageIndex * Game.pageSize;

        MenuRenderer.drawGrid(g, listX, listY, listWidth, 155, itemCount, new int[] {1, 0});

        if (showHighlight && highlight >= firstVisible && highlight < firstVisible + itemCount)
        {
            // Rows are 32 pixels tall here, so the highlighted entry 7 on page 1 (firstVisible 5)
            // is boxed at listY+64.
            MenuRenderer.drawBoxOutline(g, listX, listY + (highlight - firstVisible << 5), listWidth, 32);
        }

        for (int e = firstVisible; e < firstVisible + itemCount; ++e)
        {
            if (e < size)
            {
                RankEntry entry = (RankEntry)entries.elementAt(e);
                // The portrait is fetched again to read its frame offset, so that the sprite is
                // centered in the left slot even when the entry's own sprite is null.
                Sprite portrait = loadImage(entry.itemId);
                ((RankEntry)entries.elementAt(e)).originX = listX + (slotWidth >> 1) - (portrait == null ? 0 : portrait.frameOffsetX(0, 0));
                ((RankEntry)entries.elementAt(e)).originY = 103 + (e - firstVisible << 5);
                if (((RankEntry)entries.elementAt(e)).sprite != null)
                {
                    ((RankEntry)entries.elementAt(e)).paintSprite(g, ((RankEntry)entries.elementAt(e)).originX,
                            ((RankEntry)entries.elementAt(e)).originY);
                }

                ((RankEntry)entries.elementAt(e)).stepFrame();
                String cat = categoryName(entry.category);
                TextDraw.setColors(g, -597591, -13032703, 4);
                TextDraw.drawString(g, new StringBuffer().append(cat).append("\n").append(entry.level)
                           .append(Game.text(370)).toString(), 102, 74 + (e - firstVisible) * 31,
                           0);
                String maxStr = "/200";
                String scoreStr = new StringBuffer().append(entry.score).append(maxStr).toString();
                String scorePrefix = Game.text(595);
                int labelWidth = TextDraw.stringWidth(scorePrefix);
                int scoreWidth = TextDraw.stringWidth(scoreStr);
                int maxWidth;
                // The score is right-aligned against x 252 using the wider of the prefix and the
                // score text.
                if (labelWidth < scoreWidth)
                {
                    maxWidth = scoreWidth;
                }
                else
                {
                    maxWidth = labelWidth;
                }

                TextDraw.drawString(g, new StringBuffer().append(Game.text(595)).append(entry.score).append(maxStr).toString(),
                           252 - maxWidth, 74 + (e - firstVisible) * 31, 4);
                TextDraw.setFont((byte)0);
                g.setColor(16179625);
                TextDraw.drawString(g, entry.name, 159, 74 + (e - firstVisible) * 31, 17);
                TextDraw.setFont((byte)1);
            }
        }

        // The selection bar uses a 31-pixel step, matching the text rows rather than the 32-pixel
        // highlight box.
        MenuRenderer.drawSelectionHighlight(g, listX, listY + (selected - firstVisible) * 31, listWidth, 31);
    }

    public static void handleInput()
    {
        // Input is handled only while the game is idle; otherwise no navigation or redraw state is
        // set for this frame.
        if (!Game.isIdle())
        {
            return;
        }


        if (Game.isKeyPressed(262144))
        {
            Game.closeScreen();
        }
        else if (Game.isKeyPressed(196640) || Game.isKeyPressed(196608))
        {
            // A request is sent only when the selected row holds an entry, so empty rows on the
            // last page do nothing.
            if (selected < entries.size())
            {
                Holder.request = Backdrop.newRequest();
                Game.board.sendMixedFive(Holder.request, optionA, selected, optionB, optionC);
            }
        }

        // Runs after every idle call, whatever key was pressed, so the list navigation and redraw
        // state are always updated.
        Game.navigate(false, true);
        Game.drawState = 3;
    }
}
