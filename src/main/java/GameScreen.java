/*
 * Static screen for paged entry lists with six modes, on which both paint and handleInput
 * dispatch. An intro panel opens a form or closes, and a send panel sends its title and message
 * pair through Game.board and closes. The page mode lists six entries per page and requests pages
 * that are not loaded yet. A three-item menu acts on the selected entry, and an info mode shows a
 * dialog chosen by the player's team role. All state is static: slots, pageCount and slotId are
 * public and are read here, but only reset clears them.
 */
import javax.microedition.lcdui.Graphics;

public class GameScreen {

   private static final int MODE_INTRO = 0;
   private static final int MODE_SEND = 1;
   private static final int MODE_PAGES = 2;
   private static final int MODE_MENU = 3;
   private static final int MODE_COMPOSE_INPUT = 4;
   private static final int MODE_INFO = 5;

   /**
    * Masks tested with Game.isKeyPressed in handleInput.
    */
   private static final int KEY_UP = 16388;
   private static final int KEY_DOWN = 33024;
   private static final int KEY_PAGE_NEXT = 1024;
   private static final int KEY_PAGE_PREV = 2048;
   private static final int KEY_RIGHT = 196608;
   private static final int KEY_LEFT = 262144;

   private static final int COLOR_TITLE = 16577506;
   private static final int COLOR_TEXT = 16179625;

   private static final byte CMD_CLOSE = 18;

   /**
    * Chooses what onBack does: 0 opens the form for CMD_CLOSE, 1 returns to the page list, and
    * other values do nothing.
    */
   public static int state = -1;
   /**
    * Indexed by page and then row; a null page has not been loaded, and the paging keys use that
    * to send a request.
    */
   public static PageEntry[][] slots;
   private static int pageIndex = 0;
   public static int pageCount = 0;
   public static byte slotId;
   static String title = null;
   static String message = null;
   private static int cursor = 0;
   private static int subCursor = 0;
   private static int mode = 0;
   private static int panelTop = 416 - 240;
   private static int panelHeight = 155 + 32;
   /**
    * Subtraction binds before the shift, so this is (240 - 187) / 2 = 26, the vertical offset that
    * centres the panel.
    */
   private static int TOP_OFFSET = 240 - panelHeight >> 1;
   static int listX;
   static int listY;
   static String label1;
   static String label2;
   static String label3;
   static String label4;
   static int itemWidth;
   static int itemHeight;
   static int rowSpacing;
   static int columnSpacing;
   static int fieldX;
   static int fieldY;
   static int fieldWidth;
   /**
    * Three entries, so the menu cursor runs from 0 to 2.
    */
   private static int[] menuOptions = new int[] {322,237,39};
    private static int[][] menuConfig = new int[][] {
        {0, 0,240,28,14737632,14737632},
        {0, 30,240,290,5187116,5187116}
    };

   /**
    * Bounds- and null-checked lookup, so a row past a short page or on an unloaded page reads as
    * null instead of throwing.
    */
   private static PageEntry getSlot(int pageIdx, int slotIdx) {
      if (slots == null) return null; 
      if (pageIdx < 0 || pageIdx >= slots.length) return null;
      if (slots[pageIdx] == null) return null;
      if (slotIdx < 0 || slotIdx >= slots[pageIdx].length) return null;
      return slots[pageIdx][slotIdx];
   }

   /**
    * Clearing slots means the next list starts empty; subCursor and mode are left as they are.
    */
   static void reset() {
      cursor = 0;
      pageIndex = 0;
      pageCount = 0;
      slots = null;
   }

   public static void onBack() {
      if (state == 0) {
         ChatManager.openForm(CMD_CLOSE);
      } else if (state == 1) {
         setMode(2);
      }
   }

   /**
    * Every mode change also sets Game.drawState to 3, so callers need no separate state update.
    */
   public static void setMode(int m) {
      mode = m;
      Game.drawState = 3;
   }

   public static void paint(Graphics g) {
      switch (mode) {
         case MODE_INTRO:
            drawFrame(g);
            int contentX = 10 + 60;
            int itemY = 60 + 10;
            int contentWidth = 240 - 60;
            int contentHeight = 75;
            MenuRenderer.drawFlaggedBox(g, contentX, itemY, contentWidth, contentHeight, false, "", false);
            Game.canvasHost.drawFrame(6, 62, 146, 0);
            MenuRenderer.drawFlaggedBox(g, contentX, itemY + 100, contentWidth, contentHeight + 30, false, "", false);
            TextDraw.setColors(g, COLOR_TITLE, COLOR_TITLE, -1);
            TextDraw.drawString(g, Game.getLocalizedString(0, 233), 160, 50, Graphics.HCENTER);
            TextDraw.drawString(g, Game.getLocalizedString(0, 235), 160, 150, Graphics.HCENTER);
            break;

         case MODE_SEND:
            drawFrame(g);
            Game.canvasHost.drawFrame(6, 10 + 38, TOP_OFFSET + 59, 0);
            TextDraw.setFont((byte) 1);
            TextDraw.setColors(g, COLOR_TEXT, 0, -1);
            TextDraw.drawString(g, Game.getLocalizedString(0, 235), 160, TOP_OFFSET + 65, Graphics.TOP|Graphics.HCENTER);
            // The first line starts one font height to the right of 48, while wrapped lines start
            // at 36 plus one font height.
            int charX = 48 + Game.smallFont.getHeight();
            int charY = 110;
            int charWidth = 0;
            g.setColor(0xF6E1A9);//246 225 169
            g.setFont(Game.smallFont);
            g.drawString(title, 160, 15 + 48, Graphics.HCENTER | Graphics.TOP);

            // the message is drawn one character at a time, wrapping inside the panel
            for (int i = message.length(); i > 0; i--) {
               // When x reaches 281 minus the font height, x returns to the left margin and y
               // drops by one font height.
               if (charX >= 281 - Game.smallFont.getHeight()) {
                  charX = 10 + 26 + Game.smallFont.getHeight();
                  charY += Game.smallFont.getHeight();
               }
               // length - i walks the string from index 0 to the end. For example, with length
               // 5, i = 5 gives index 0 and i = 1 gives index 4.
               int length = message.length();
               g.drawSubstring(message, length - i, 1, charX, charY, Graphics.TOP|Graphics.LEFT);
               charWidth = Game.smallFont.substringWidth(message, length - i, 1);
               charX += charWidth;
            }
            break;

         case MODE_PAGES:
            if (!FeatureFlags.isSupported()) {
               drawFrame(g);
            }
            MenuRenderer.drawRimmedBox(g, 10 + 58, 10 + 60, 187, 6 * 20, 6);
            // Rows are 20 pixels high starting at y 70; the highlight is drawn before the name so
            // the text stays on top, and the name uses font 0 before switching back to font 1.
            for (int x = 0; x < 6; x++) {
               if (cursor == x) {
                  MenuRenderer.drawSelectionHighlight(g, 10 + 58, 10 + 60 + x * 20, 187, 20);
               }

               PageEntry p = getSlot(pageIndex, x);
               if (p != null) {
                  g.setColor(COLOR_TEXT);
                  TextDraw.setFont((byte) 0);
                  TextDraw.drawString(g, p.name, 161, 10 + 60 + x * 20 + 2, Graphics.HCENTER);
                  TextDraw.setFont((byte) 1);
               }
            }
            TextDraw.setColors(g, COLOR_TEXT, 0, -1);
            // The indicator shows a 1-based page number: page index 1 of 3 prints 2 and 3.
            if (pageCount > 1) {
               MenuRenderer.drawHighlightedLine(g, StringUtil.format(Game.text(296), pageIndex + 1, pageCount), 42, 220, 236, 18, 223);
            }
            break;

         case MODE_MENU:
            final int menuWidth = 135;
            MenuRenderer.drawCodedMenu(g, 0, menuOptions, menuWidth, subCursor, true, true, false);
            break;

         case MODE_COMPOSE_INPUT:
            break;

         case MODE_INFO:
            // Team role 0 gets a three-part dialog; every other role gets a two-part one.
            if (Game.player.teamRole == 0) {
               String caption = Game.getLocalizedString(0, 162);
               String body = Game.getLocalizedString(0, 241);
               String suffix = Game.getLocalizedString(0, 242);
               Game.drawTextDialogJoined(g, caption, body, suffix);
            } else {
               String caption = Game.getLocalizedString(0, 162);
               String body = Game.getLocalizedString(0, 243);
               Game.drawTextDialog(g, caption, body);
            }
            break;
      }
   }

   public static void handleInput() {
      // Keys pressed while Game is not idle are ignored in every mode.
      if (!Game.isIdle()) return;

      switch (mode) {
         case MODE_INTRO:
            if (Game.isKeyPressed(KEY_RIGHT)) {
               ChatManager.openForm(CMD_CLOSE);
            } else if (Game.isKeyPressed(KEY_LEFT)) {
               Game.closeScreen();
            }
            return;

         case MODE_SEND:
            if (Game.isKeyPressed(KEY_RIGHT)) {
               // The pair is sent only when both strings are non-null, non-empty and not "0"; the
               // screen closes either way.
               if (title != null && title.length() != 0 && !title.equals("0") && message != null && message.length() != 0 && !message.equals("0")) {
                  Game.board.sendStringPair(Game.player.id, title, message);
               }
               Game.closeScreen();
            } else if (Game.isKeyPressed(KEY_LEFT)) {
               Game.closeScreen();
            }
            return;

         case MODE_PAGES:
            if (Game.isKeyPressed(KEY_UP)) {
               cursor--;
               // The cursor is clamped to rows 0 to 5 instead of wrapping, and it can rest on a
               // row with no entry.
               if (cursor < 0) {
                  cursor = 0;
                  return;
               }
            } else if (Game.isKeyPressed(KEY_DOWN)) {
               cursor++;
               if (cursor >= 6) {
                  cursor = 5;
                  return;
               }
            } else if (Game.isKeyPressed(KEY_PAGE_NEXT)) {
               cursor = 0;
               pageIndex++;
               // The page index wraps: with pageCount 3, next from 2 goes to 0 and previous from 0
               // goes to 2.
               if (pageIndex >= pageCount) {
                  pageIndex = 0;
               }
               // An unloaded page shows the loading indicator and requests six rows for slotId at
               // this page, then returns.
               if (slots != null && slots[pageIndex] == null) {
                  Game.showLoading();
                  Game.board.sendByteRangeB(slotId, pageIndex, 6);
                  return;
               }
            } else if (Game.isKeyPressed(KEY_PAGE_PREV)) {
               cursor = 0;
               pageIndex--;
               if (pageIndex < 0) {
                  pageIndex = pageCount - 1;
               }
               if (slots != null && slots[pageIndex] == null) {
                  Game.showLoading();
                  Game.board.sendByteRangeB(slotId, pageIndex, 6);
                  return;
               }
            } else if (Game.isKeyPressed(KEY_RIGHT)) {
               // The menu opens only on a row that holds an entry.
               PageEntry p = getSlot(pageIndex, cursor);
               if (p != null) {
                  setMode(MODE_MENU);
                  return;
               }
            } else if (Game.isKeyPressed(KEY_LEFT)) {
               Game.closeScreen();
               reset();
            }
            return;

         case MODE_MENU:
            // Up and down wrap the menu cursor: with three options, up from 0 gives 2 and down
            // from 2 gives 0.
            int maxColumn = (menuOptions.length - 1);
            if (Game.isKeyPressed(KEY_UP)) {
               subCursor = (subCursor - 1 < 0 ? maxColumn : subCursor - 1);
            } else if (Game.isKeyPressed(KEY_DOWN)) {
               subCursor = (subCursor + 1 > maxColumn ? 0 : subCursor + 1);
            }

            // Left is checked after up and down in the same call; it resets the menu cursor and
            // returns to the page list.
            if (Game.isKeyPressed(KEY_LEFT)) {
               subCursor = 0;
               setMode(MODE_PAGES);
               return;
            }

            PageEntry p;
            if (Game.isKeyPressed(KEY_RIGHT)) {
               p = getSlot(pageIndex, cursor);
               if (p == null) return;
               switch (subCursor) {
                  // Option 0 shows the loading indicator, returns to the list and requests the
                  // entry by id.
                  case 0:
                     subCursor = 0;
                     Game.showLoading();
                     setMode(MODE_PAGES);
                     Game.board.requestEntry(p.id);
                     return;
                  case 1:
                     // Option 1 sets info mode and requests the entry info, then shows a brief
                     // text and closes the screen in the same call.
                     subCursor = 0;
                     setMode(MODE_INFO);
                     Game.board.requestEntryInfo(p.id);
                     Game.showTextBriefly(Game.text(655));
                     Game.closeScreen();
                     return;
                  case 2:
                     subCursor = 0;
                     setMode(MODE_PAGES);
                     return;
               }
            }
            return;

         case MODE_COMPOSE_INPUT:
            // Both keys return to the page list, and paint draws nothing in this mode.
            if (Game.isKeyPressed(KEY_LEFT)) {
               setMode(MODE_PAGES);
               return;
            } else if (Game.isKeyPressed(KEY_RIGHT)) {
               setMode(MODE_PAGES);
               return;
            }
            return;

         case MODE_INFO:
            if (Game.isKeyPressed(KEY_LEFT)) {
               Game.closeScreen();
               return;
            }
            break;
      }
   }

   /**
    * Shared header for the intro and send modes, and for the page mode when FeatureFlags reports
    * no support: a label, frame 50 at the origin and centred text 657.
    */
   private static void drawFrame(Graphics g) {
      if (mode == MODE_INFO) {
         MenuRenderer.drawLabelOpt(g, -1, 3, Game.getLocalizedString(0,79));
      } else {
         MenuRenderer.drawLabelOpt(g, 2, 3, Game.getLocalizedString(0,79));
      }
      Game.canvasHost.drawFrame(50, 0, 0, 0);
      TextDraw.setColors(g, COLOR_TEXT, 0, -1);
      TextDraw.drawString(g, Game.text(657), 160, 48, Graphics.TOP | Graphics.HCENTER);
   }
}
