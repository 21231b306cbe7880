/*
 * Runs a four-state list screen over a shared static Vector of entries, where each entry is an
 * instance carrying a label, two colors and an id. On each tick, update reads keys, moves
 * selectedIndex, topIndex and buttonIndex, and switches state through setState; paint then draws
 * whatever the current state shows. State 1 is the scrolling list, 2 an option menu for the
 * selected entry, 3 a two-item menu whose first item sends sendQuit, and 4 a detail box built from
 * text. Game.drawState links the two: update and setState raise it to 3, and paint in states 1 and
 * 2 lowers it to 0 after drawing.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

final class ListScreen {
   /**
    * Entries in display order; paint and update read them by index, cast each element to
    * ListScreen and skip null elements.
    */
   public static Vector entries = new Vector();
   public String label;
   public int textColor;
   public int shadowColor;
   /**
    * Id passed to the board's sendApply, sendJoinRequest and sendQuit calls for this entry.
    */
   public int entryId;
   /**
    * Detail text for state 4, split on ';' into at most two parts; any further ';' become line
    * breaks.
    */
   public static String text;
   /**
    * Current state, 1 to 4; any other value makes paint and update do nothing.
    */
   private static int state = 0;
   public static int selectedIndex = 0;
   /**
    * First row drawn; row topIndex is always the header row, so the entry at index topIndex sits
    * one row below it.
    */
   public static int topIndex = 0;
   /**
    * Highlighted option in states 2 and 3, reset to 0 by every setState call.
    */
   private static int buttonIndex = 0;
   /**
    * Options for the first entry; two items, so buttonIndex wraps over 0 and 1.
    */
   private static int[] optionsPrimary = new int[]{134, 129};
   /**
    * Options for every other entry; three items, so buttonIndex wraps over 0 to 2.
    */
   private static int[] optionsSecondary = new int[]{134, 123, 129};

   /**
    * Starts the new menu on its first option; drawState 3 lets the next state 2 paint draw, since
    * that state skips drawing while drawState is 0.
    */
   public static void setState(int newState) {
      state = newState;
      buttonIndex = 0;
      Game.drawState = 3;
   }

   public static void paint(Graphics graphics) {
      int size;
      int top;
      ListScreen entry;
      String[] lines;
      String message;
      switch(state) {
      case 1:
         MenuRenderer.drawLabelOpt(graphics, 2, 3, Game.text(622), true);
         Game.drawMessage(graphics, Game.text(623));
         MenuRenderer.drawFlaggedBox(graphics, 24, 70, 193, 195, false, "", false);
         size = entries.size();
         if(entries.size() >= 8) {
            Game.drawPage(graphics, 0, 0, false, 0, true, 115, 86, 247);
         }

         // the first row shows the active entry, list entries follow one row below
         for(int row = topIndex; row < topIndex + 8; ++row) {
            // Entry i is drawn on row i + 1, so the highlight goes on row selectedIndex + 1; with
            // topIndex 0 and selectedIndex 2 it lands at y 63 + 4 * 23 = 155.
            if(selectedIndex + 1 == row) {
               MenuRenderer.drawSelectionHighlight(graphics, 28, 63 + (row - topIndex + 1) * 23, 185, 20);
            }

            graphics.setColor(7035466);
            graphics.drawLine(29, 62 + (row - topIndex + 1 + 1) * 23, 212, 62 + (row - topIndex + 1 + 1) * 23);
            String currentLabel = Game.player.groupName;
            int currentShadowColor = Game.player.groupIcon;
            int currentColor = Game.player.groupId;
            // The header row shows the player's current group name beside the caption at the fixed
            // point (63, 80), whatever topIndex is.
            if(row == topIndex) {
               graphics.setColor(7035466);
               graphics.fillRect(93, 56 + (row - topIndex + 1) * 23, 1, 29);
               TextDraw.setColors(graphics, -597591, -13032703, 4);
               TextDraw.drawString(graphics, Game.text(625), 63, 80, 1);
               if(currentLabel != null) {
                  MenuRenderer.drawEmbossedText(graphics, currentLabel, 158, 65 + (row - topIndex + 1) * 23, currentColor, currentShadowColor);
               }
            }

            // Rows after the header map to entry row - 1, and row <= size keeps that index inside
            // the Vector; with topIndex 0, entry 0 is drawn on row 1 at y 65 + 2 * 23 = 111.
            if(row > topIndex && row <= size && row - topIndex < 8 && (entry = (ListScreen)entries.elementAt(row - 1)) != null) {
               MenuRenderer.drawEmbossedText(graphics, entry.label, 120, 65 + (row - topIndex + 1) * 23, entry.textColor, entry.shadowColor);
            }
         }

         Game.drawState = 0;
         return;
      case 2:
         // Draws only after update or setState raised drawState, then clears it, so the menu is
         // not redrawn until the next raise.
         if(Game.drawState != 0) {
            if(selectedIndex == 0) {
               MenuRenderer.drawCodedMenu(graphics, 1, optionsPrimary, 170, buttonIndex, true, true, false);
            } else {
               MenuRenderer.drawCodedMenu(graphics, 1, optionsSecondary, 170, buttonIndex, true, true, false);
            }

            Game.drawState = 0;
            return;
         }

         return;
      case 3:
         // State 3 paints its two options on every frame and leaves drawState unchanged.
         lines = new String[]{Game.getLocalizedString(0, 2), Game.getLocalizedString(0, 39)};
         MenuRenderer.drawMenu(graphics, Game.text(624), lines, buttonIndex, 140, true, "", true);
         return;
      case 4:
         // selectedIndex must lie inside the Vector, since elementAt throws for any other index.
         if((entry = (ListScreen)entries.elementAt(selectedIndex)) != null) {
            message = Game.text(626);
            lines = StringUtil.split(text, ";", 2);

            for(int part = 0; part < lines.length; ++part) {
               // A separator caption goes before the second part whenever that part exists, even
               // when it is empty.
               if(part == 1 && lines[part] != null) {
                  message = message + Game.text(627) + "\n";
               }

               // Empty or missing parts add nothing; each kept part ends with a line break.
               if(lines[part] != null && !lines[part].equals("")) {
                  message = message + lines[part] + "\n";
               }
            }

            message = StringUtil.replace(message, ";", "\n");
            lines = StringUtil.wrap(message, 110, "");
            // Centers a box of lines + 2 rows of 13 pixels on a 320-pixel height; four wrapped
            // lines give a height of 78 and top (320 - 78) / 2 = 121.
            top = (320 - (lines.length + 2) * 13) / 2;
            MenuRenderer.drawFlaggedBox(graphics, 50, top, 140, (lines.length + 2) * 13, false, "", true);
            // The label sits at top + 6 and body line n at top + 6 + (n + 1) * 13, so the label
            // keeps a row of its own.
            MenuRenderer.drawEmbossedText(graphics, entry.label, 120, top + 6, entry.textColor, entry.shadowColor);
            TextDraw.setColors(graphics, -597591, -13032703, 4);

            for(int line = 0; line < lines.length; ++line) {
               TextDraw.drawString(graphics, lines[line], 60, top + 6 + (line + 1) * 13, 4);
            }
            return;
         }

         return;
      default:
      }
   }

   public static void update() {
      switch(state) {
      case 1:
         // 262144 closes the screen, 16388 and 33024 move the selection with wraparound, and
         // 196640 or 196608 opens the option menu.
         if(Game.isKeyPressed(262144)) {
            Game.closeScreen();
         } else if(Game.isKeyPressed(16388)) {
            if(selectedIndex > 0) {
               --selectedIndex;
               if(selectedIndex < topIndex) {
                  --topIndex;
               }
            } else {
               // Wrapping from the first entry to the last also scrolls the last entry into view;
               // with 10 entries, selectedIndex becomes 9 and topIndex 4.
               if(entries.size() - 1 > 5) {
                  topIndex = entries.size() - 1 - 5;
               }

               selectedIndex = entries.size() - 1;
            }
         } else if(Game.isKeyPressed(33024)) {
            if(selectedIndex < entries.size() - 1) {
               ++selectedIndex;
               if(selectedIndex > topIndex + 6) {
                  ++topIndex;
               }
            } else {
               // Moving past the last entry wraps to the first and scrolls back to the top.
               topIndex = 0;
               selectedIndex = 0;
            }
         } else if(Game.isKeyPressed(196640) || Game.isKeyPressed(196608)) {
            setState(2);
         }

         // Runs on every tick, even with no key, and keeps the selection off the edge rows; moving
         // from 5 to 6 with topIndex 0 fails the check above (6 > 6) but matches here, so topIndex
         // becomes 1. The first and last entries are exempt.
         if(selectedIndex != entries.size() - 1 && selectedIndex == topIndex + 6) {
            ++topIndex;
         } else if(selectedIndex != 0 && selectedIndex == topIndex) {
            --topIndex;
         }
         break;
      case 2:
         // Any key other than the two confirm keys navigates: 262144 returns to the list, and the
         // arrows wrap buttonIndex over the size of the option array in use.
         if(!Game.isKeyPressed(196640) && !Game.isKeyPressed(196608)) {
            if(Game.isKeyPressed(262144)) {
               setState(1);
            } else if(Game.isKeyPressed(16388)) {
               if(buttonIndex > 0) {
                  --buttonIndex;
               } else if(selectedIndex == 0) {
                  buttonIndex = 1;
               } else {
                  buttonIndex = 2;
               }
            } else if(Game.isKeyPressed(33024)) {
               if(selectedIndex == 0) {
                  if(buttonIndex < 1) {
                     ++buttonIndex;
                  } else {
                     buttonIndex = 0;
                  }
               } else if(buttonIndex < 2) {
                  ++buttonIndex;
               } else {
                  buttonIndex = 0;
               }
            }
         } else {
            ListScreen entry;
            if((entry = (ListScreen)entries.elementAt(selectedIndex)) != null) {
               // For other entries, option 0 sends sendApply unless the player's group name
               // already equals the entry label, in which case the list returns; option 1 sends
               // sendJoinRequest and option 2 goes back.
               if(selectedIndex != 0) {
                  switch(buttonIndex) {
                  case 0:
                     if(Game.player.groupName != null && Game.player.groupName.equals(entry.label)) {
                        setState(1);
                     } else {
                        Game.board.sendApply(entry.entryId);
                     }
                     break;
                  case 1:
                     Game.board.sendJoinRequest(entry.entryId);
                     break;
                  case 2:
                     setState(1);
                  }
               } else {
                  // For the first entry, option 0 sends sendApply only when the player has a group
                  // name and otherwise goes back; option 1 goes back.
                  switch(buttonIndex) {
                  case 0:
                     if(Game.player.groupName != null) {
                        Game.board.sendApply(entry.entryId);
                     } else {
                        setState(1);
                     }
                     break;
                  case 1:
                     setState(1);
                  }
               }
            }
         }

         // Raised on every tick, so the state 2 paint redraws the menu after each update.
         Game.drawState = 3;
         break;
      case 3:
         // 262144 and option 1 both return to the option menu; option 0 sends sendQuit for the
         // selected entry and stays in this state.
         if(!Game.isKeyPressed(262144)) {
            if(Game.isKeyPressed(16388)) {
               if(buttonIndex > 0) {
                  --buttonIndex;
               } else {
                  buttonIndex = 1;
               }
            } else if(Game.isKeyPressed(33024)) {
               if(buttonIndex < 1) {
                  ++buttonIndex;
               } else {
                  buttonIndex = 0;
               }
            } else if(Game.isKeyPressed(196640) || Game.isKeyPressed(196608)) {
               switch(buttonIndex) {
               case 0:
                  ListScreen entry;
                  if((entry = (ListScreen)entries.elementAt(selectedIndex)) != null) {
                     Game.board.sendQuit(entry.entryId);
                  }
                  break;
               case 1:
                  setState(2);
               }
            }
         } else {
            setState(2);
         }

         Game.drawState = 3;
         break;
      case 4:
         // Any of the three keys closes the detail box and returns to the list.
         if(Game.isKeyPressed(262144) || Game.isKeyPressed(196640) || Game.isKeyPressed(196608)) {
            setState(1);
         }

         Game.drawState = 3;
      }

   }

   static {
      entries = new Vector();
   }
}
