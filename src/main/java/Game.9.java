/*
 * Keeps static UI state for a paged text view, a hint box, a seven-row options menu and on-screen
 * actors, and draws them. navigate reads keys to move pageIndex and charOffset and sets drawState
 * to 3 after any change. drawPage then draws the linesPerPage lines of pageText that belong to
 * pageIndex. initMenu fills the menu fields that drawMenu2 reads. updateSprites spreads clip areas
 * from moving actors onto overlapping overlayList actors, and paintSprites draws actors offset by
 * the camera.
 */
import java.util.Vector;
import javax.microedition.lcdui.Graphics;

public final class Game extends Backdrop implements Tables {
   public static int fontHeight = smallFont.getHeight();
   public static Animation arrowSprite;
   public static Animation buttonGreen;
   public static Animation activeSprite;
   public static Animation buttonExtra;
   static int offsetY;
   /**
    * navigate sets this to 3 whenever the page or line position changes.
    */
   public static int drawState;
   public static int[] buttonIds;
   public static ItemGrid dialogF;
   public static int cursorY;
   static boolean messageTimerStart;
   static byte layoutMode;
   static Graphics screenGraphics2;
   static int cameraX;
   static int cameraY;
   /**
    * Line position inside the current page, kept between 0 and linesPerPage - 1 by navigate.
    */
   public static int charOffset;
   public static int pageCount;
   public static int pageIndex;
   public static int linesPerPage;
   private static int layoutWidth;
   public static String pageText;
   public static int hintX;
   public static int hintY;
   public static int hintWidth;
   public static String hintText;
   public static String footerText;
   public static String extraText;
   public static int hintLineCount;
   public static int hintScroll;
   public static int[] hintValues;
   public static String[] hintLines;
   public static boolean hintShown;
   /**
    * Inclusive range for the bonus labels built in initMenu; maxBonus must be at least minBonus -
    * 1 or the label array size is negative.
    */
   public static int maxBonus;
   public static int minBonus;
   public static boolean compactMode;
   private static boolean menuVisible;
   private static MenuChoice[] menuItems;
   private static String menuTitle2;
   private static byte[] menuValues;
   private static byte menuCursor;
   private static int menuScroll;
   /**
    * Actors checked for overlap by drawSpritesClipped and updateSprites; null elements are
    * skipped.
    */
   static Vector overlayList;

   public static void navigate(boolean alternate, boolean resetScroll) {
      // The alternate flag picks which key masks count as next and previous page.
      boolean nextPressed = alternate ? isKeyDown(2048) : isKeyDown(8256);
      boolean prevPressed = alternate ? isKeyDown(1024) : isKeyDown(4112);
      // Page flips happen only with more than one page and wrap at both ends, e.g. pageCount 3,
      // pageIndex 0, previous gives 2.
      if (pageCount > 1) {
         if (prevPressed) {
            if (--pageIndex < 0) {
               pageIndex = pageCount - 1;
            }

            charOffset = 0;
            if (resetScroll) {
               MenuFrame.refresh();
            }

            // Returning here stops the line-scroll keys from also acting in the same call.
            drawState = 3;
            return;
         }

         if (nextPressed) {
            if (++pageIndex >= pageCount) {
               pageIndex = 0;
            }

            charOffset = 0;
            if (resetScroll) {
               MenuFrame.refresh();
            }

            drawState = 3;
            return;
         }
      }

      // Line scrolling happens only when resetScroll is set.
      if (!resetScroll) {
         return;
      }

      if (isKeyDown(16388)) {
         if (--charOffset < 0) {
            if (pageIndex > 0) {
               pageIndex--;
            }

            charOffset = linesPerPage > 0 ? linesPerPage - 1 : 0;
         }

         if (resetScroll) {
            MenuFrame.refresh();
         }

         drawState = 3;
      } else if (isKeyDown(33024)) {
         if (++charOffset >= linesPerPage) {
            if (pageIndex < pageCount - 1) {
               pageIndex++;
            }

            charOffset = 0;
         }

         if (resetScroll) {
            MenuFrame.refresh();
         }

         drawState = 3;
      }
   }

   public static void drawPage(Graphics graphics, int x, int y, boolean selected) {
      drawPage(graphics, x, y, selected, 16);
   }

   public static void drawPage(Graphics graphics, int x, int y, boolean selected, int lineHeight) {
      drawPage(graphics, x, y, selected, lineHeight, false, -1, -1, -1);
   }

   public static void drawPage(Graphics graphics, int x, int y, boolean selected, int lineHeight, boolean hideBackground, int iconId, int iconX, int iconY) {
      if (!hideBackground) {
         TextDraw.fillBackground(graphics, 16179625, -13870883, -1);
         int[] slots = SliderRenderer.computeLayout(pageText, layoutWidth);
         SliderRenderer.drawLayout(graphics, pageText, slots, x, y, pageIndex * linesPerPage, linesPerPage, lineHeight, false);
      }

      // The label shows the page number from 1, with either "*#" or a localized prefix, chosen by
      // selected.
      String pageLabel = (new StringBuffer()).append(selected ? "*#" : getLocalizedString(1, 297)).append(StringUtil.format(getLocalizedString(1, 298), pageIndex + 1, pageCount)).toString();
      if (pageCount > 1) {
         MenuFrame.drawTitleText(graphics, pageLabel, 42, 220, 236, 18, 223);
      }

      // An iconId of -1 means no icon; otherwise buttonGreen is rewound and painted twice, once
      // with iconX and once with iconY.
      if (iconId != -1) {
         buttonGreen.rewind();
         buttonGreen.paint(graphics, iconId, iconX, 2);
         buttonGreen.paint(graphics, iconId, iconY, 0);
      }
   }

   /**
    * A null sprite draws nothing. Paint failures are swallowed, and only sprite cache entry 25
    * gets the fallback marker.
    */
   public static void paintItem(Sprite sprite, Graphics graphics, int x, int y, int frame, int anchor) {
      if (sprite != null) {
         try {
            sprite.paint(graphics, x, y, frame, 0);
         } catch (Exception e) {
            if (sprite == SpriteCache.getSprite(25)) {
               drawMarker(graphics, y, frame);
            }
         }
      }
   }

   /**
    * Draws a fixed 17 by 17 filled square.
    */
   public static void drawMarker(Graphics graphics, int x, int y) {
      graphics.setColor('\uff00');
      graphics.fillRect(x, y, 17, 17);
   }

   /**
    * Returns every hint field to zero, null or false.
    */
   private static void clearState() {
      hintX = 0;
      hintY = 0;
      hintWidth = 0;
      hintText = null;
      footerText = null;
      extraText = null;
      hintLineCount = 0;
      hintScroll = 0;
      hintValues = null;
      hintLines = null;
      hintShown = false;
   }

   public static void initMenu(int mode) {
      menuScroll = 0;
      menuTitle2 = getLocalizedString(1, 289);
      menuItems = new MenuChoice[7];
      menuItems[0] = new MenuChoice(getLocalizedString(1, 290), (byte)0, 0);
      // One label per bonus value, e.g. minBonus 1 and maxBonus 3 give "+1", "+2", "+3".
      String[] bonusLabels = new String[maxBonus - minBonus + 1];

      for(int i = 0; i < bonusLabels.length; ++i) {
         bonusLabels[i] = (new StringBuffer()).append("+").append(minBonus + i).toString();
      }

      menuItems[1] = new MenuChoice(getLocalizedString(1, 291), bonusLabels, 1, 0);
      menuItems[2] = new MenuChoice(getLocalizedString(1, 292), (byte)0, 2);
      menuItems[3] = new MenuChoice(getLocalizedString(1, 293), StatsTable.levels, 3, 0);
      // This row starts on option 2 in compact mode and on option 1 otherwise.
      menuItems[4] = new MenuChoice(getLocalizedString(1, 294), StatsTable.values, 4, compactMode ? 2 : 1);
      menuItems[5] = new MenuChoice(getLocalizedString(1, 295), (byte)2, 5);
      menuItems[6] = new MenuChoice(getLocalizedString(1, 262), (byte)3, 6);
      // The cursor starts on the second row, the bonus choice.
      menuCursor = 1;
      menuValues = new byte[3];
      menuVisible = true;
   }

   private static void drawMenu2(Graphics graphics) {
      if (!menuVisible) {
         return;
      }

      int length = menuItems.length;
      // One 21-pixel row per item plus one for the title. For 7 items height is 168 and top is (72
      // >> 1) + 27 = 63, centred in 240 pixels.
      int height = length * 21 + 21;
      int top = (240 - height >> 1) + 6 + 21;
      MenuFrame.drawInfoBox(graphics, "", 135, height, true, menuTitle2, false);
      MenuFrame.drawButton(graphics, 92, top + menuCursor * 21 - 6, 135, 21, -1);

      for(int i = 0; i < length; ++i) {
         MenuChoice choice = menuItems[i];
         int y = top + i * 21;

         switch (choice.kind) {
            case 0:
               graphics.setColor(16179625);
               TextDraw.drawText(graphics, choice.label, 98, y);
               break;
            case 1: {
               graphics.setColor(16179625);
               TextDraw.drawText(graphics, choice.label, 98, y);
               // The left arrow sits 6 pixels after the label. The option box starts 18 pixels
               // further, is 13 pixels wider than its text, and has the right arrow 13 pixels past
               // its end.
               int optionX = 98 + (TextDraw.textWidth(choice.label) + 6);
               arrowSprite.paint(graphics, optionX, y, 0);
               int optionWidth = TextDraw.textWidth(choice.options[choice.selectedOption]) + 13;
               optionX += 18;
               graphics.setColor(14595437);
               graphics.fillRect(optionX, y, optionWidth, 13);
               graphics.setColor(5385734);
               TextDraw.drawText(graphics, choice.options[choice.selectedOption], optionX + 6, y);
               arrowSprite.paint(graphics, optionX + (optionWidth + 13), y, 1);
               break;
            }
            case 2:
            case 3: {
               int labelWidth = TextDraw.textWidth(choice.label);
               graphics.setColor(16179625);
               // Kinds 2 and 3 are centred in the 135-pixel box, e.g. a 55-pixel label starts at
               // 98 + 40 = 138.
               TextDraw.drawText(graphics, choice.label, 98 + (135 - labelWidth >> 1), y);
               break;
            }
            default:
               break;
         }
      }

      arrowSprite.rewind();
   }

   private static void closeScreen() {
      // Fetches sprite cache entry 8 and discards the result.
      SpriteCache.getSprite(8);
   }

   public static void showMainMenu() {
      ensureBackBuffer();
      Backdrop.loadBackground("/5");
      SpriteCache.getSprite(8);
      Backdrop.clearBackdrop();
   }

   private static void drawSpritesClipped(Graphics graphics, int startCol, int startRow, int endCol, int endRow) {
      // Tiles are 24 pixels. Screen origin wraps every 15 columns and 11 rows; columns 17 to 18 of
      // row 3 give originX 48, originY 72, rect 408, 72, 456, 96.
      int originX = startCol % 15 * 24;
      int originY = startRow % 11 * 24;
      int[] rect;
      (rect = new int[4])[0] = startCol * 24;
      rect[1] = startRow * 24;
      // Right and bottom edges are exclusive, one tile past endCol and endRow.
      rect[2] = (endCol + 1) * 24;
      rect[3] = (endRow + 1) * 24;
      int width = (endCol - startCol + 1) * 24;
      int height = (endRow - startRow + 1) * 24;
      graphics.setClip(originX, originY, width, height);

      for (int i = 0; i < overlayList.size(); ++i) {
         Actor actor;
         if ((actor = (Actor)overlayList.elementAt(i)) != null) {
            try {
               if (actor.overlaps(rect)) {
                  // The actor's world position is shifted from rect's corner to the wrapped screen
                  // origin. A failing actor is skipped so the rest still paint.
                  actor.paintSprite(graphics, originX + actor.originX - rect[0], originY + actor.originY - rect[1]);
               }
            } catch (Exception e) {
            }
         }
      }

   }

   private static void updateSprites(Vector sprites) {
      // Collect visible overlay actors, then spread the moved actors' bounds onto them as clip areas.
      Vector active = new Vector();

      int passes;
      for (passes = 0; passes < overlayList.size(); ++passes) {
         Actor actor;
         if ((actor = (Actor)overlayList.elementAt(passes)) != null) {
            // Clip flags are cleared first so only this call's overlaps count.
            actor.clipSet = false;
            if (actor.isOnScreen()) {
               active.addElement(actor);
            }
         }
      }

      for (passes = 0; passes < sprites.size(); ++passes) {
         Actor actor;
         if ((actor = (Actor)sprites.elementAt(passes)) != null && (actor.actorType == 0 || actor.actorType == 1 || actor.actorType == 2)) {
            if (actor.actorType == 0) {
               ((Battle)actor).updateFrame();
            } else {
               actor.updateBounds();
            }

            for (int j = 0; j < active.size(); ++j) {
               Actor marker;
               // Only overlays at or below the moving actor's originY take its bounds as a clip.
               if ((marker = (Actor)active.elementAt(j)) != null && marker.originY >= actor.originY) {
                  if (actor.actorType == 0) {
                     ((Battle)actor).updateFrame();
                  }

                  if (marker.overlaps(actor.bounds)) {
                     marker.updateClip(actor.bounds);
                  }
               }
            }
         }
      }

      // passes starts at 1, so the spreading loop runs exactly one round, passing each set clip to
      // overlays it overlaps.
      passes = 1;

      while (passes > 0) {
         --passes;

         int k;
         Actor actor;
         for (k = 0; k < active.size(); ++k) {
            if ((actor = (Actor)active.elementAt(k)) != null && actor.clipSet) {
               for (int c = 0; c < active.size(); ++c) {
                  Actor marker;
                  if ((marker = (Actor)active.elementAt(c)) != null && Actor.rectsOverlap(marker.bounds, actor.clipRect)) {
                     marker.updateClip(actor.clipRect);
                  }
               }
            }
         }
      }

   }

   private static void paintSprites(Vector sprites) {
      for (int i = 0; i < sprites.size(); ++i) {
         Actor target;
         if ((target = (Actor)sprites.elementAt(i)) != null) {
            // Positions are converted to screen space by subtracting the camera; screenGraphics2
            // must already be set.
            int x = target.originX - cameraX;
            int y = target.originY - cameraY;
            if (target.actorType == 0) {
               ((Battle)target).paintBattler(screenGraphics2, x, y);
            } else {
               if (target.actorType == 1) {
                  PanelScreen panel = (PanelScreen)target;
                  Graphics graphics = screenGraphics2;
                  // A panel is drawn only while it is Battle.activeUnit, with its text placed
                  // above it by its menu offset plus 10 pixels.
                  if (Battle.activeUnit == panel) {
                     TextDraw.fillBackground(graphics, 16777215, -583913, 4);
                     TextDraw.drawText(graphics, panel.text, x, y - panel.menu.getOffset(0) - 10, 33);
                  }
               } else {
                  Creature creature;
                  // A creature is drawn while alive, and also when dead if isHidden is true; other
                  // actor types draw nothing.
                  if (target.actorType == 2 && (!(creature = (Creature)target).isDead() || creature.isHidden())) {
                     creature.paintCreature(screenGraphics2, x, y);
                  }
               }
            }
         }
      }

   }

}
