/*
 * Shows a paged list of ranked entries, each an instance of this Entity subclass holding an item
 * sprite, rank, level, score and name, while the screen's shared state sits in static fields.
 * loadData fills the header fields and the stats array from a stream. drawList lays out five rows
 * per page from the entries Vector using the current cursor and page. handleInput turns a confirm
 * key into a submitted request carrying the cursor row and the static option values. Instances
 * also draw themselves in the world through paint and drawLabel, positioned relative to the
 * camera.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

final class RankingScreen extends Entity implements Drawable {
   static String[] labels;
   static int pendingCount = 0;
   /**
    * Cursor row copied from Game.getCursor on each drawList call and used by handleInput as the
    * index to submit, so it reflects the last drawn frame.
    */
   static short selectedIndex = 0;
   /**
    * Index of the first entry on the current page, equal to currentPage times the page size.
    */
   static int firstVisible = 0;
   static boolean visible = true;
   public int itemId;
   public int level;
   public int rank;
   public int score;
   public String name;
   public byte flags;
   public byte state;
   public byte attributes;
   public static String title;
   public static int unlockCount;
   public static int limit;
   /**
    * Header values filled by loadData in stream order; index 0 is a copy of index 2, and index 4
    * is zeroed rather than read.
    */
   public static long[] stats = new long[20];
   public static Vector entries = new Vector();
   /**
    * Entry that drawList frames with a border, or -1 for none.
    */
   public static int selected = -1;
   public static int rewardCount;
   int mode = 0;
   public static byte optionA;
   public static int optionB;
   public static byte optionC;

   public RankingScreen() {
      this.kind = 3;
   }

   /**
    * Reads fields in a fixed sequence, so the order must match the stream exactly, since any
    * change shifts every later value. The title length is read first and passed to readString.
    */
   public static void loadData(InputReader reader) {
      title = reader.readString(0, reader.readInt());
      unlockCount = reader.readInt();
      stats[1] = (long) reader.readInt();
      stats[2] = (long) reader.readInt();
      stats[0] = stats[2];
      stats[3] = (long) reader.readLong();
      limit = reader.readInt();
      stats[4] = 0L;
      stats[5] = (long) reader.readByte();
      stats[6] = (long) reader.readShort();
      stats[7] = (long) reader.readShort();
      stats[8] = (long) reader.readShort();
      stats[9] = (long) reader.readShort();
      stats[10] = (long) reader.readShort();
      stats[11] = (long) reader.readShort();
      stats[12] = (long) reader.readShort();
      stats[13] = (long) reader.readShort();
      stats[14] = (long) reader.readShort();
      stats[15] = (long) reader.readShort();
      // These two values are read unsigned and the other shorts signed, all widened to long.
      stats[16] = (long) reader.readUnsignedShort();
      stats[17] = (long) reader.readUnsignedShort();
      stats[18] = (long) reader.readShort();
      stats[19] = (long) reader.readShort();
   }

   /**
    * Maps a rank to a text entry by range: 1 to 50, 51 to 90, 91 to 99 and exactly 100 each get
    * their own text. Any other value, such as 0 or 150, gets text 599 with the number appended,
    * e.g. text 599 followed by "150".
    */
   public static String tierName(int rank) {
      if(rank >= 1 && rank <= 50) {
         return Game.getText(257);
      } else if(rank >= 51 && rank <= 90) {
         return Game.getText(596);
      } else if(rank >= 91 && rank <= 99) {
         return Game.getText(597);
      } else {
         return rank == 100?Game.getText(598):Game.getText(599) + rank;
      }
   }

   /**
    * An item id of -1 means no item and gives a null sprite.
    */
   private static SpriteData loadItem(int itemId) {
      return itemId == -1?null:SpriteCache.getSprite(itemId);
   }

   /**
    * Does nothing without a sprite. Modes 0 to 4 select the animation of the same index, and any
    * other value is stored without changing the animation.
    */
   private void setMode(int mode) {
      if(this.sprite != null) {
         this.mode = mode;
         switch(mode) {
         case 0:
            this.setAnimation(0);
            break;
         case 1:
            this.setAnimation(1);
            break;
         case 2:
            this.setAnimation(2);
            break;
         case 3:
            this.setAnimation(3);
            break;
         case 4:
            this.setAnimation(4);
         }

      }
   }

   /**
    * Reapplies only modes 0 and 1 by calling setAnimation again; any other mode is left as it is.
    */
   public final void refreshMode() {
      if(this.mode == 1) {
         this.setMode(1);
      } else if(this.mode == 0) {
         this.setMode(0);
      }

   }

   /**
    * Replaces the sprite with the one for itemId and sets animation 0; an id of -1 leaves the
    * entry with no sprite, so paint draws nothing.
    */
   final void setItem(int itemId, int labelId) {
      this.itemId = itemId;
      this.sprite = loadItem(itemId);
      this.labelId = labelId;
      this.setAnimation(0);
   }

   final void paint(Graphics g) {
      if(this.sprite != null) {
         int screenX = this.x - Game.cameraX;
         int screenY = this.y - Game.cameraY;
         // the high bit of attributes marks a highlighted item
         if((this.attributes >> 7) != 0) {
            Game.drawIcon(g, 34, screenX, screenY);
         }

         // The low four bits select the colour, e.g. attributes 35 gives index 3.
         this.colorIndex = this.attributes & 15;
         // Both statistics calls run on every paint, not once per entry.
         StatsReport.counters[5]++;
         StatsReport.addEntryB(this.itemId);
         this.drawAt(g, screenX, screenY);
      }
   }

   /**
    * Places the name above the sprite, raised by the frame height plus 13 and shifted by one frame
    * width: left when direction is 1, right otherwise. Any exception ends the call, so a label can
    * be skipped silently.
    */
   final void drawLabel(Graphics g, int offX, int offY) {
      try {
         if(this.name != null && this.sprite != null) {
            int frameWidth = this.sprite.getFrameWidth(0);
            int frameHeight = this.sprite.getFrameHeight(0);
            int labelX = this.x - Game.cameraX;
            int labelY = this.y - Game.cameraY - frameHeight - 13;
            labelX = this.direction == 1?labelX - frameWidth:labelX + frameWidth;
            DialogDrawer.drawEmbossedText(g, this.name, labelX, labelY, offX, offY);
            // The reward count appears below the name only for the player's current target and
            // only when labelOffsetY is positive.
            if(Config2.labelOffsetY > 0 && this == Game.player.target) {
               TextRenderer.setFont(3);
               TextRenderer.drawString(g, rewardCount + "", labelX, labelY + Config2.labelOffsetY, 1);
            }
         }
      } catch (Exception e) {
         return;
      }
   }

   /**
    * Draws one page. pageCount comes from Config2.entryCount, e.g. 12 entries and 5 rows give
    * 11/5+1 = 3 pages, and firstVisible is currentPage times 5. Sprites and the selection border
    * use 37-pixel rows, while text and the cursor outline use 36.
    */
   public static void drawList(Graphics g) {
      DialogDrawer.drawLabelAt(g, 2, 3, Game.getText(601));
      Game.drawHint(g, Game.getText(602));
      DialogDrawer.drawNamedPanel(g, 24, 70, 193, 191, false, "", false);
      int rows = 5;
      short width = 185;
      short top = 74;
      byte left = 28;
      int iconWidth = Game.icons.getWidth(112);
      int count = entries.size();
      int hasSelection = selected != -1?1:0;
      selectedIndex = (short)Game.getCursor();
      TextRenderer.setColors(g, 16179625, 16772818, -1);
      Game.pageCount = (Config2.entryCount - 1) / rows + 1;
      Game.drawListControls(g, 0, 0, false, 0, true, -1, -1, -1);
      Game.pageSize = rows;
      firstVisible = Game.currentPage * Game.pageSize;
      DialogDrawer.drawStackedBar(g, left, top, width, 180, rows, new int[]{1, 0});
      // The border is drawn only when the selected entry lies on the visible page.
      if(hasSelection != 0 && selected >= firstVisible && selected < firstVisible + rows) {
         DialogDrawer.drawBorderRect(g, left, top + (selected - firstVisible) * 37, width, 37);
      }

      for(int index = firstVisible; index < firstVisible + rows; ++index) {
         // Rows past the end of entries are left empty on the last page.
         if(index < count) {
            RankingScreen entry;
            // Centres the entry in the icon width by subtracting its sprite's anchor, or 0 when
            // there is no sprite.
            SpriteData sprite = loadItem((entry = (RankingScreen)entries.elementAt(index)).itemId);
            ((RankingScreen)entries.elementAt(index)).x = left + (iconWidth >> 1) - (sprite == null ? 0 : sprite.getAnchorX(0, 0));
            ((RankingScreen)entries.elementAt(index)).y = 111 + (index - firstVisible) * 37;
            if(((RankingScreen)entries.elementAt(index)).sprite != null) {
               ((RankingScreen)entries.elementAt(index)).drawAt(g, ((RankingScreen)entries.elementAt(index)).x, ((RankingScreen)entries.elementAt(index)).y);
            }

            ((RankingScreen)entries.elementAt(index)).animate();
            String tier = tierName(entry.rank);
            TextRenderer.setColors(g, -597591, -13032703, 4);
            TextRenderer.drawString(g, tier + "\n" + entry.level + Game.getText(370), 63, 77 + (index - firstVisible) * 36, 0);
            int labelWidth = TextRenderer.stringWidth(Game.getText(595));
            // The combined label and score string is right-aligned against 213 using the wider of
            // the label alone and the score part alone.
            int textWidth = TextRenderer.stringWidth(Game.getText(595)) < TextRenderer.stringWidth(entry.score + "/200")
                  ? TextRenderer.stringWidth(entry.score + "/200") : labelWidth;

            TextRenderer.drawString(g, Game.getText(595) + entry.score + "/200", 213 - textWidth, 77 + (index - firstVisible) * 36, 4);
            // Font 0 is used for the name, and font 1 is restored afterwards for the next row.
            TextRenderer.setFont((byte)0);
            g.setColor(16179625);
            TextRenderer.drawString(g, entry.name, 120, 77 + (index - firstVisible) * 36, 17);
            TextRenderer.setFont((byte)1);
         }
      }

      // The cursor outline is drawn at selectedIndex even when no entry exists at that row.
      DialogDrawer.drawOutline(g, left, top + (selectedIndex - firstVisible) * 36, width, 36);
   }

   /**
    * Acts only when input is ready: the first key mask goes back, and the other two submit a new
    * request for the cursor row if it lies within entries. Input is cleared and a redraw state is
    * set on every ready call, whether or not a key matched.
    */
   public static void handleInput() {
      if(Game.isInputReady()) {
         if(Game.isKeyPressed(262144)) {
            Game.goBack();
         } else if((Game.isKeyPressed(196640) || Game.isKeyPressed(196608)) && selectedIndex < entries.size()) {
            Request.current = ResourceLoader.createRequest();
            Game.controller.submitSelection(Request.current, optionA, selectedIndex, optionB, optionC);
         }

         Game.clearInput(false, true);
         Game.redrawState = 3;
      }
   }
}
