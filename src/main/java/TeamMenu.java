/*
 * Runs the character slot screen, character creation and the server list as one state machine
 * keyed on screenState. handleInput polls keys for the current state, and paint draws the matching
 * screen. The server list picks a RoomInfo, and connect opens a PacketHandler to it. The slot
 * screen then offers the three Battle slots: play (state 7 calls startCreature), delete (state 10
 * sends request 515), or create (state 9 leads to the preview, state 5, where side, variant and
 * name are chosen). All state is static and shared between the handlers, and every screen change
 * goes through setScreenState so the next paint redraws the backdrop.
 */
import javax.microedition.lcdui.Graphics;

public class TeamMenu {
   /**
    * One-shot guard for states 4, 6 and 7: each sends its request only while this is false and
    * then sets it, so a request is not repeated on every frame.
    */
   public static boolean actionDone;

   /**
    * paintSlots draws the three creatures and the selection frame only while this is true;
    * choosing a server clears it.
    */
   public static boolean showSlots = false;
   /**
    * Either 0 or 1, flipped in preview sub-mode 2; it becomes the preview creature's side and
    * shifts the side frame by 100 pixels.
    */
   private static byte sideIndex;
   /**
    * Moves in step with variantIndex; it sets the x of the variant frame and picks description
    * string 257, 258 or 259.
    */
   private static byte colorIndex;
   /**
    * Row cursor shared by the action menu and the create prompt; moveCursor wraps it at both ends.
    */
   private static int cursor;
   /**
    * Slot under the cursor, always 0..2 because the moves wrap around.
    */
   private static int selectedSlot;
   /**
    * One byte per slot; a confirmed delete sets the slot's byte back to 1.
    */
   static byte[] slotEnabled = new byte[]{1, 1, 1};
   /**
    * Preview focus, kept within 1..3: 1 moves the variant, 2 flips the side and 3 edits the name.
    * Entering the preview from the create prompt resets it to 1.
    */
   private static int subMode = 1;
   /**
    * Set by connect to the entry being joined.
    */
   public static RoomInfo currentEntry;
   /**
    * One Battle per slot; an id of -1 marks an empty slot, which the slot screen and paintSlots
    * both test for.
    */
   public static Battle[] creatures = new Battle[]{new Battle(), new Battle(), new Battle()};
   public static int[] slotIds = new int[]{-1, -1, -1};
   public static int defaultSlot = 0;
   /**
    * Copied from selectedSlot when a filled slot is confirmed; states 6, 7 and 18 read their
    * creature through it, and resetState(true) restores the cursor from it.
    */
   public static int pendingSlot;
   /**
    * Kept within 0..2 by handlePreview and passed to Battle.init in createPreview.
    */
   private static int variantIndex;
   /**
    * Null means no name has been given yet. handlePreview drops a name that breaks the rules, and
    * both submitting and cancelling clear it.
    */
   static String nameInput;
   private static int screenState = 0;
   /**
    * Cleared on every entry to state 5 and set by the first 33024 press; the side frame is drawn
    * only while it is true.
    */
   private static boolean previewVisible;
   /**
    * String ids for the action menu rows; cursor 0 plays, 1 deletes and 2 goes back.
    */
   private static int[] actionMenuIds = new int[]{147, 148, 149};
   /**
    * Create prompt rows; cursor 0 starts creation and 1 goes back.
    */
   private static int[] createPromptIds = new int[]{144, 149};
   private static String statusMessage = "";
   /**
    * Built by createPreview; any screen change other than to state 5 drops it.
    */
   private static Battle previewCreature;
   /**
    * Indexed by RoomInfo.status, like statusLabelIds, so a status must be 0..3 or the server list
    * painter throws.
    */
   private static int[] statusColors = new int[]{10813440, 16750080, 48401, 16711926};
   private static int[] statusLabelIds = new int[]{278, 279, 280, 281};
   /**
    * Index into Game.servers. Null entries there act as separators, and a move that lands on one
    * steps one further.
    */
   static int listIndex = 0;
   /**
    * Index into Game.jobIds; it wraps over Game.jobCount and is mirrored from the pending
    * creature's jobChoice in state 18.
    */
   public static byte optionIndex;
   /**
    * Set true by connect once the PacketHandler has been opened.
    */
   public static boolean connected;
   public static int currentId;
   public static RoomInfo lastEntry = null;
   public static boolean useAltHost = false;

   int[][] buttons = new int[][]{{23, 47, 192, 19, 9919524, 9919524}, {23, 97, 192, 19, 9919524, 9919524}};
   int[][] slots = new int[][]{{30, 62, 57, 106, 16577506, 11637914}, {91, 62, 57, 106, 16577506, 11637914}, {152, 62, 57, 106, 16577506, 11637914}, {38, 181, 161, 18, 16577506, 14145495}, {38, 204, 161, 18, 16577506, 14145495}, {38, 227, 161, 18, 16577506, 14145495}, {38, 251, 161, 18, 16577506, 14145495}};
   int[][] labels = new int[][]{{75, 150, 90, 25, 16642254, 16642254}, {75, 175, 90, 25, 16642254, 16642254}, {75, 200, 90, 25, 16642254, 16642254}};
   private static int[] headerSprites = new int[]{37, 27, 38};
   private static int[] footerSprites = new int[]{26, 38};
   private static String[] slotCaptions = new String[]{Game.getLocalizedString(0, 29), Game.getLocalizedString(0, 29), Game.getLocalizedString(0, 29)};
   private static int[] slotHeights = new int[]{43, 43, 43};
   /**
    * Level, rank, job and title boxes of the slot screen: two columns of two under the name.
    */
   private static int[] rowX = new int[]{52, 168, 52, 168};
   private static int[] rowY = new int[]{160, 160, 184, 184};

   /**
    * Clears world-wide leftovers (effects, event queue, rank entries, skills, released BaseScreen
    * data). With restoreSlot, the cursor goes back to the last used slot and the slot screen is
    * shown.
    */
   public static void resetState(boolean restoreSlot) {
      Game.worldActive = false;
      InventoryScreen.hasFlagged = false;
      BaseScreen.release(true);
      Game.clearEffects();
      Game.eventQueue.removeAllElements();
      RankEntry.entries.removeAllElements();
      Skill.clearAll();
      if (restoreSlot) {
         selectedSlot = pendingSlot;
         setScreenState(0);
      }

   }

   /**
    * Every screen change passes through here. Setting Game.drawState to 3 makes paintSlots or
    * paintServerList redraw its static backdrop once on the next paint. Setting state 5 again,
    * even while already in it, hides the side frame once more.
    */
   public static void setScreenState(int state) {
      screenState = state;
      if (state == 5) {
         previewVisible = false;
      } else {
         previewCreature = null;
      }

      Game.drawState = 3;
   }

   /**
    * Records the chosen id, selects it on the connection (request 523, answered with the player
    * and world data) and makes it the player; nextState is not read.
    */
   public static void startCreature(Battle creature, int nextState) {
      LoginScreen.counters[1] = creature.id;
      SaveStore.transferRecord(true, 5);
      // Added to BaseScreen.units before the visible list is cleared, so the player stays known after
      // the reset.
      Game.showOverlay(7);
      Game.board.sendPacket523(creature.id, -1);
      BaseScreen.units.addElement(creature);
      Game.player = creature;
      if (Game.visibleEntities != null) {
         Game.visibleEntities.removeAllElements();
      }
   }

   /**
    * Called for each input tick; each handler polls Game.isKeyPressed itself. States with no
    * input, including the long case list that shares default, simply wait for another code path to
    * change screenState.
    */
   public static void handleInput() {
      switch(screenState) {
      case 0:
         moveAndConfirmSlot();
         return;
      case 1:
         handleActionMenu();
         return;
      case 2:
      case 3:
      case 12:
      case 14:
      case 17:
      case 20:
      case 21:
      case 22:
      case 23:
      case 24:
      case 25:
      case 26:
      case 27:
      case 28:
      case 29:
      case 30:
      case 31:
      case 32:
      case 33:
      default:
         return;
      case 4:
         // Asks for data with request 514 once. The 262144 mask leaves the menu whether or not a
         // reply has come.
         if (!actionDone) {
            Game.showOverlay(7);
            Game.board.sendPacket514(0);
            actionDone = true;
         }

         if (Game.isKeyPressed(262144)) {
            exitMenu();
         }

         return;
      case 5:
         handlePreview();
         return;
      case 6:
         // Sends the delete request for the pending slot's creature once per actionDone reset.
         if (!actionDone) {
            Game.board.sendPacket515(creatures[pendingSlot].id);
            actionDone = true;
         }

         return;
      case 7:
         // handleActionMenu cleared actionDone, so startCreature runs exactly once. The return to
         // state 0 then forces a slot screen redraw.
         if (!actionDone) {
            startCreature(creatures[pendingSlot], -1);
            actionDone = true;
            setScreenState(0);
         }

         return;
      case 8:
         return;
      case 9:
         handleCreatePrompt();
         return;
      case 10:
         handleDeleteConfirm();
         return;
      case 11:
         handleMessage();
         return;
      case 13:
         handleServerList();
         return;
      case 15:
         returnToServerList();
         return;
      case 16:
         handleError();
         return;
      case 18:
         // Rewritten on every tick, so optionIndex follows the pending creature's jobChoice for as
         // long as this state lasts.
         optionIndex = creatures[pendingSlot].jobChoice;
         if (Game.isKeyPressed(262144)) {
            setScreenState(0);
         }

         return;
      case 19:
         handleDetailsInput();
         return;
      }
   }

   private static void handleError() {
      returnToServerList();
   }

   private static void returnToServerList() {
      // Shared by state 15 and the error state 16, whose messages paint shows; the key refreshes
      // and reopens the server list.
      if (Game.isKeyPressed(393216)) {
         setScreenState(13);
         Game.refreshServers();
      }

   }

   private static void handleMessage() {
      // A dismissed message returns to the slot screen, yet the server list handling below still
      // runs on the same tick.
      if (Game.messageDismissed()) {
         setScreenState(0);
      }

      // The message screen also takes the server list input.
      handleServerList();
   }

   private static void handleDetailsInput() {
      // Both moves wrap. With 4 jobs, optionIndex 0 and a 16388 press it becomes 3; from 3 a 33024
      // press gives 0.
      byte count = Game.jobCount;
      if (Game.isKeyPressed(16388)) {
         optionIndex = (byte)(optionIndex - 1 < 0 ? count - 1 : optionIndex - 1);
      } else if (Game.isKeyPressed(33024)) {
         optionIndex = (byte)(optionIndex + 1 > count - 1 ? 0 : optionIndex + 1);
      }

      if (Game.isKeyPressed(262144)) {
         setScreenState(0);
         nameInput = null;
      } else if (Game.isKeyPressed(196608)) {
         // Sends the creation choices (side, variant, the job id and not its index, target slot,
         // name) as request 518. The name is cleared right after, so a second press sends null.
         Game.board.sendPacket518(sideIndex, variantIndex, Game.jobIds[optionIndex], selectedSlot, nameInput);
         nameInput = null;
         Game.showOverlay(5);
      }

   }

   private static void handleDeleteConfirm() {
      // Game.countY holds the highlighted button: 0 confirms and 1 cancels. handleActionMenu sets
      // it to 1 on entry, so the first highlight is cancel.
      Game.cycleSelection(Game.buttonIds.length);
      if (Game.isKeyPressed(196608)) {
         if (Game.countY == 0) {
            // Deletes by selectedSlot, which still equals pendingSlot because the slot cursor
            // cannot move while the menus are open.
            Game.board.sendPacket515(creatures[selectedSlot].id);
            actionDone = false;
            slotEnabled[selectedSlot] = 1;
            SaveStore.transferRecord(true, 2);
            setScreenState(0);
            Game.countY = 0;
            Game.resetKeys();
         } else if (Game.countY == 1) {
            setScreenState(0);
            Game.countY = 0;
         }
      } else if (Game.isKeyPressed(262144)) {
         setScreenState(0);
         cursor = 0;
         Game.countY = 0;
      }

   }

   private static void handleCreatePrompt() {
      moveCursor(createPromptIds.length);
      if (Game.isKeyPressed(196608)) {
         // Starting creation resets variant, colour and sub-mode first, so createPreview builds
         // the preview from variant 0 and the current side.
         if (cursor == 0) {
            colorIndex = 0;
            subMode = 1;
            variantIndex = 0;
            setScreenState(5);
            cursor = 0;
            createPreview();
         } else if (cursor == 1) {
            setScreenState(0);
            cursor = 0;
         }
      } else if (Game.isKeyPressed(262144)) {
         setScreenState(0);
         cursor = 0;
      }

   }

   private static void handleActionMenu() {
      moveCursor(actionMenuIds.length);
      if (Game.isKeyPressed(196608)) {
         // Play clears actionDone before state 7 so that state runs startCreature a single time.
         if (cursor == 0) {
            Game.resetKeys();
            actionDone = false;
            setScreenState(7);
         } else if (cursor == 1) {
            // Opens the delete confirmation with cancel highlighted.
            setScreenState(10);
            Game.countY = 1;
            cursor = 0;
         } else if (cursor == 2) {
            setScreenState(0);
         }
      } else if (Game.isKeyPressed(262144)) {
         cursor = 0;
         setScreenState(0);
      }

   }

   private static void handleServerList() {
      if (!Game.isKeyPressed(262144)) {
         // Navigation and choosing work only while no game connection exists; the 262144 exit
         // below works either way.
         if (Game.board == null || Game.board.connection == null) {
            if (Game.isKeyPressed(16384)) {
               if (listIndex > 0) {
                  --listIndex;
                  if (Game.servers.elementAt(listIndex) == null) {
                     --listIndex;
                  }
               }
            }

            if (Game.isKeyPressed(32768)) {
               if (listIndex < Game.servers.size() - 1) {
                  ++listIndex;
                  if (Game.servers.elementAt(listIndex) == null) {
                     ++listIndex;
                  }
               }
            }

            RoomInfo candidate;
            if (Game.isKeyPressed(196608) && (candidate = (RoomInfo)Game.servers.elementAt(listIndex)) != null) {
               // Full rooms only show message 309, and the list stays as it is.
               if (candidate.isFull()) {
                  Game.showMessage(Game.text(309));
                  return;
               }

               // Saves a record before connecting. showSlots is cleared so no old creatures are
               // drawn until it is set again.
               SaveStore.transferRecord(true, 5);
               connect(candidate);
               showSlots = false;
            }
         }

         return;
      }

      exitMenu();
   }

   private static void handlePreview() {
      // The sub-mode moves stop at 1 and 3 instead of wrapping. Each move sets drawState 3 so the
      // screen is redrawn.
      if (Game.isKeyPressed(16388)) {
         if (subMode > 1) {
            --subMode;
         }

         Game.drawState = 3;
      } else if (Game.isKeyPressed(33024)) {
         previewVisible = true;
         if (subMode < 3) {
            ++subMode;
         }

         Game.drawState = 3;
      }

      if (subMode != 0) {
         if (subMode == 2) {
            if (Game.isKeyPressed(4112)) {
               // Both keys flip the side, so 4112 and 8256 do the same thing here. The preview is
               // rebuilt to show the new side.
               sideIndex = (byte)(sideIndex == 0 ? 1 : 0);
               createPreview();
            } else if (Game.isKeyPressed(8256)) {
               sideIndex = (byte)(sideIndex == 0 ? 1 : 0);
               createPreview();
            }
         } else if (subMode == 1) {
            if (Game.isKeyPressed(4112)) {
               // The variant stops at 0 and 2, and colorIndex follows it. With variantIndex 2, an
               // 8256 press leaves both unchanged but still rebuilds the preview.
               if (variantIndex > 0) {
                  --variantIndex;
                  --colorIndex;
               }

               createPreview();
               MenuRenderer.scrollOffset = -35;
               Game.drawState = 3;
            } else if (Game.isKeyPressed(8256)) {
               if (variantIndex < 2) {
                  ++variantIndex;
                  ++colorIndex;
               }

               createPreview();
               MenuRenderer.scrollOffset = -35;
               Game.drawState = 3;
            }
         } else if (subMode == 3) {
            // Opens text form 10 and returns, so the name checks wait for a later tick.
            if (Game.isKeyPressed(65536)) {
               ChatManager.openForm((byte)10);
               return;
            }

            if (nameInput != null) {
               // Names longer than 6 characters, or with '^' or a space, are dropped with a
               // message. paint wraps the name in ^x and ^t markers, which a '^' in the name would
               // mix with.
               if (nameInput.length() > 6) {
                  nameInput = null;
                  statusMessage = Game.text(300);
                  Game.showMessage(statusMessage);
               } else if (nameInput.indexOf('^') != -1 || nameInput.indexOf(' ') != -1) {
                  nameInput = null;
                  statusMessage = Game.text(301);
                  Game.showMessage(statusMessage);
               }
            }
         }
      }

      // Request 519 is sent only when a name is set; otherwise message 302 explains why nothing
      // happened.
      if (Game.isKeyPressed(131072)) {
         if (nameInput != null) {
            Game.resetKeys();
            actionDone = false;
            Game.board.sendPacket519();
         } else {
            statusMessage = Game.text(302);
            Game.showMessage(statusMessage);
         }
      }

      // Cancelling drops the typed name and returns to the slot screen, where setScreenState
      // discards the preview creature.
      if (Game.isKeyPressed(262144)) {
         nameInput = null;
         setScreenState(0);
      }

   }

   private static void moveAndConfirmSlot() {
      // Wraps over three slots: from slot 0, a 4112 press moves to slot 2, and from slot 2 an 8256
      // press moves to 0.
      if (Game.isKeyPressed(4112)) {
         selectedSlot = (selectedSlot > 0) ? (selectedSlot - 1) : 2;
      } else if (Game.isKeyPressed(8256)) {
         selectedSlot = (selectedSlot < 2) ? (selectedSlot + 1) : 0;
      } else if (Game.isKeyPressed(196608)) {
         // An id of -1 marks an empty slot, which opens the create prompt instead of the action
         // menu.
         if (creatures[selectedSlot].id == -1) {
            cursor = 0;
            setScreenState(9);
            return;
         }

         pendingSlot = selectedSlot;
         setScreenState(1);
         cursor = 0;
         SaveStore.transferRecord(false, 2);
         if (slotEnabled[selectedSlot] != 0) {
            return;
         }
      } else if (Game.isKeyPressed(262144)) {
         exitMenu();
      }

   }

   /**
    * Wraps cursor over 0..length-1. With length 3 and cursor 0, a 16388 press gives 2.
    */
   private static void moveCursor(int length) {
      int max = length - 1;
      if (Game.isKeyPressed(16388)) {
         cursor = cursor - 1 < 0 ? max : cursor - 1;
      } else if (Game.isKeyPressed(33024)) {
         cursor = cursor + 1 > max ? 0 : cursor + 1;
      }

   }

   /**
    * Most states paint the slot screen, and menus or dialogs are drawn over it. States 15 and 16
    * only show a message.
    */
   static void paint(Graphics g) {
      String label;
      switch(screenState) {
      case 0:
         paintSlots(g);
         break;
      case 1:
         paintSlots(g);
         paintRows(g, actionMenuIds);
         break;
      case 2:
      case 3:
      case 12:
      case 14:
      case 17:
      case 20:
      case 21:
      case 22:
      case 23:
      case 24:
      case 25:
      case 26:
      case 27:
      case 28:
      case 29:
      case 30:
      case 31:
      case 32:
      case 33:
      default:
         paintSlots(g);
         break;
      case 4:
         paintSlots(g);
         break;
      case 5: {
         // Passes -1 instead of 2 while the name is not focused and no name has been entered.
         if (subMode != 3 && nameInput == null)
            MenuRenderer.drawMessageScreen(g, true, -1, 3, Game.getLocalizedString(0, 144));
         else
            MenuRenderer.drawMessageScreen(g, true, 2, 3, Game.getLocalizedString(0, 144));
         Game.canvasHost.drawFrame(g, 4, 0, 0, 0);
         TextDraw.setColors(g, -597591, -13032703, 4);
         TextDraw.drawString(g, Game.text(308), 57, 84, 1);
         TextDraw.drawString(g, Game.getLocalizedString(0, 139), 57, 47, 1);
         Game.canvasHost.setPalette(0);
         // The side frame alternates between 145 and 146 on each frame while sub-mode 2 is active,
         // marking the focus; the variant frame blinks the same way in sub-mode 1.
         int sideFrame = 145;
         if (subMode == 2) {
            sideFrame += Game.frameNumber % 2;
         }

         // Fills in the frame's offset, then stores width and height at 2 and 3 and the centre
         // (offset plus half size) at 4 and 5. For an offset of 5 and a width of 40, bounds[4] is
         // 25. The labels are drawn at these centres.
         int[] bounds = new int[6];
         Game.canvasHost.getFrameBounds(bounds, sideFrame, 0, 0, 0);
         bounds[2] = Game.canvasHost.frameWidth(sideFrame);
         bounds[3] = Game.canvasHost.frameHeight(sideFrame);
         bounds[4] = bounds[2] >> 1;
         bounds[4] += bounds[0];
         bounds[5] = bounds[3] >> 1;
         bounds[5] += bounds[1];
         if (previewVisible) {
            Game.canvasHost.drawFrame(g, sideFrame, 120 + sideIndex * 100, 80, 0);
         }

         int colorFrame = 143;
         if (subMode == 1) {
            colorFrame += Game.frameNumber % 2;
         }

         for(int i = 0; i < 2; ++i) {
            g.setColor(2099456);
            TextDraw.setFont((byte)1);
            TextDraw.setColors(g, -5041, -6924519, 4);
            TextDraw.drawString(g, TextDraw.sideNames[i], 120 + i * 100 + bounds[4], 80 + bounds[5], 3);
         }

         Game.canvasHost.getFrameBounds(bounds, colorFrame, 0, 0, 0);
         bounds[2] = Game.canvasHost.frameWidth(colorFrame);
         bounds[3] = Game.canvasHost.frameHeight(colorFrame);
         bounds[4] = bounds[2] >> 1;
         bounds[4] += bounds[0];
         bounds[5] = bounds[3] >> 1;
         bounds[5] += bounds[1];
         // The variant frame sits over the chosen entry; with colorIndex 2 it is drawn at x 232.
         Game.canvasHost.drawFrame(g, colorFrame, 100 + colorIndex * 66, 45, 0);

         for(int i = 0; i < 3; ++i) {
            g.setColor(2099456);
            TextDraw.setFont((byte)1);
            TextDraw.setColors(g, -5041, -6924519, 4);
            TextDraw.drawString(g, TextDraw.variantNames[i], 100 + i * 66 + bounds[4], 45 + bounds[5], 3);
         }

         String description = Game.getLocalizedString(0, 257);
         if (colorIndex == 0) {
            description = Game.getLocalizedString(0, 257);
         } else if (colorIndex == 1) {
            description = Game.getLocalizedString(0, 258);
         } else if (colorIndex == 2) {
            description = Game.getLocalizedString(0, 259);
         }

         TextDraw.setColors(g, 16179625, 16777215, -1);
         int[] lines = MenuRenderer.wrapText(description, 160);
         MenuRenderer.drawScrollingText(g, description, lines, 130, 140, 170, 60, 0, 4, 0, false);
         String nameText = "";
         if (nameInput != null) {
            // The entered name is wrapped in ^x and ^t markers for the text drawing; with no name
            // an empty string is shown.
            nameText = new StringBuffer().append("^x").append(nameInput).append("^t").toString();
         }

         // The name box is highlighted only in sub-mode 3.
         MenuRenderer.drawFramedBox(g, 32, 110, 256, 25, 64, Game.getLocalizedString(0, 249), nameText, subMode == 3);
         if (previewCreature != null) {
            previewCreature.prepare(true);
            previewCreature.draw(g, 90, 200, true);
         }
         break;
      }
      case 6:
         paintSlots(g);
         break;
      case 7:
         paintSlots(g);
         break;
      case 8:
         paintSlots(g);
         break;
      case 9:
         paintSlots(g);
         paintRows(g, createPromptIds);
         break;
      case 10:
         paintSlots(g);
         String[] buttons = new String[]{Game.getLocalizedString(0, 2), Game.getLocalizedString(0, 39)};
         label = new StringBuffer().append(Game.getLocalizedString(0, 153)).append(Game.getLocalizedString(0, 27)).toString();
         MenuRenderer.drawIdMenu(g, label, Game.buttonIds, Game.countY, 100, true, Game.getLocalizedString(0, 162), true);
         break;
      case 11:
         paintSlots(g);
         Game.drawTextDialog(g, Game.getLocalizedString(0, 162), Game.getLocalizedString(0, 255));
         break;
      case 13:
         paintServerList(g);
         break;
      case 15:
         Game.showMessage(Game.text(303));
         break;
      case 16:
         Game.showMessage(Game.text(304));
         break;
      case 18:
         paintSlots(g);
         break;
      case 19:
         paintJobSelect(g);
      }

   }

   private static void paintRows(Graphics g, int[] rows) {
      MenuRenderer.drawCodedMenu(g, 0, rows, 135, cursor, false, true, false);
   }

   private static void paintSlots(Graphics g) {
      // drawState 3 (set on every screen change) draws the static backdrop once into
      // Game.screenGraphics, then drops back to 0. After that, Game.backgroundImage is drawn on
      // every frame.
      if (Game.drawState == 3) {
         MenuRenderer.drawMessageScreen(Game.screenGraphics, true, 2, 3, Game.getLocalizedString(0, 143));
         Game.canvasHost.drawFrame(Game.screenGraphics, 11, 0, 0, 0);
         MenuRenderer.drawLabelAt(Game.screenGraphics, 84, 135, 150, 21, "");
         Game.canvasHost.drawFrame(Game.screenGraphics, 4, 0, 0, 0);
         Game.drawState = 0;
      }

      g.drawImage(Game.backgroundImage, 0, 0, 0);
      if (showSlots) {
         // Slot i starts at x 56 + 74*i: slot 1 at 130, with its creature drawn 32 pixels further
         // right. Empty slots show text 144 wrapped to 49 pixels, and the selected slot gets a
         // frame blinking between 141 and 142.
         for (int i = 0; i < 3; i++) {
            if (creatures[i].id != -1) {
               creatures[i].prepare(true);
               creatures[i].draw(g, 56 + i * 74 + 32, 111, true);
            } else {
               TextDraw.setColors(g, -597591, -13032703, 4);
               int[] lines = MenuRenderer.wrapText(Game.getLocalizedString(0, 144), 49);
               MenuRenderer.drawWrapped(g, Game.getLocalizedString(0, 144), lines, 56 + i * 74 + 5, 70, 0, -1, 0, false);
            }
            if (selectedSlot == i) {
               g.setClip(0, 0, 320, 240);
               Game.canvasHost.drawFrame(141 + Game.frameNumber % 2, 56 + i * 74, 40, 0);
            }
         }
      }

      g.setClip(0, 0, 320, 240);
      TextDraw.setColors(g, 16777215, 0, -1);
      if (creatures[selectedSlot].name != null) {
         MenuRenderer.drawEmbossedText(g, creatures[selectedSlot].name, 160, 146 - (g.getFont().getHeight() >> 1), -597591, -13032703);
      }

      // titles serves only to measure the widest label, so all four boxes get the same label
      // width.
      String[] titles = new String[]{Game.text(306), Game.getLocalizedString(0, 145), Game.getLocalizedString(0, 146), Game.text(307)};
      String[] values = new String[]{creatures[selectedSlot].title, String.valueOf(creatures[selectedSlot].level), Game.getLocalizedString(0, 140 + creatures[selectedSlot].rank), StatsTable.typeNames[creatures[selectedSlot].job]};
      int maxWidth = MenuRenderer.maxTextWidthOf(titles);

      // Values stay blank for an empty slot, so only the labels show there.
      for (int i = 0; i < 4; i++) {
         String label = "";
         String value = "";
         switch (i) {
            case 0:
               label = Game.getLocalizedString(0, 145);
               value = creatures[selectedSlot].id != -1 ? new StringBuffer().append("").append(creatures[selectedSlot].level).toString() : "";
               break;
            case 1:
               label = Game.getLocalizedString(0, 146);
               value = creatures[selectedSlot].id != -1 ? Game.getLocalizedString(0, 140 + creatures[selectedSlot].rank) : "";
               break;
            case 2:
               label = Game.text(307);
               value = creatures[selectedSlot].id != -1 ? StatsTable.typeNames[creatures[selectedSlot].job] : "";
               break;
            case 3:
               label = Game.text(306);
               value = creatures[selectedSlot].id != -1 ? creatures[selectedSlot].title : "";
               break;
         }
         MenuRenderer.drawFramedBox(g, rowX[i], rowY[i], 100, 20, maxWidth, label, value, false, true);
      }
   }

   /**
    * Back to the front menu; the game connection is closed after the screen change.
    */
   public static void exitMenu() {
      Game.resetKeys();
      cursor = 0;
      // The next entry starts from slot 0.
      selectedSlot = 0;
      Game.enterState(5);
      Game.resetKeys();
      if (Game.board != null) {
         Game.board.disconnect();
         Game.board = null;
      }

   }

   public static void createPreview() {
      // A new Battle is built on each call from the current variantIndex and sideIndex, so the
      // preview always matches the latest choice.
      previewCreature = null;
      int variant = variantIndex;
      byte side = sideIndex;
      Battle preview;
      (preview = new Battle()).init("NB", 1, (byte)variant, (byte)0);
      preview.side = side;
      preview.setEquipment(0, 6);
      preview.setEquipment(8, 1312);
      previewCreature = preview;
   }

   private static void paintServerList(Graphics g) {
      // Shows at most 7 rows. top keeps listIndex on the last visible row: with 10 servers and
      // listIndex 9, top is 3 and rows 3..9 are shown.
      int VISIBLE_ROWS = 7;
      if (Game.drawState == 3) {
         MenuRenderer.drawMessageScreen(Game.screenGraphics, true, 2, 3, Game.getLocalizedString(0, 150));
         MenuRenderer.drawLabelAt(Game.screenGraphics, 320 - Game.canvasHost.frameWidth(6) >> 1, 38, 150, 21, "");
         Game.canvasHost.drawFrame(Game.screenGraphics, 4, 0, 0, 0);
         MenuRenderer.drawFlaggedBox(Game.screenGraphics, 80, 75, 160, 120, false, null, true);
         Game.drawState = 0;
      }

      g.drawImage(Game.backgroundImage, 0, 0, 0);
      TextDraw.setColors(g, -597591, -13032703, 4);
      TextDraw.drawString(g, Game.localizeString(236), 160, 43, 1);
      int top = 0;
      if (Game.servers.size() > VISIBLE_ROWS) {
         top = listIndex <= 6 ? 0 : listIndex - VISIBLE_ROWS + 1;
      }

      for (int row = 0; row < VISIBLE_ROWS && row + top < Game.servers.size(); row++) {
         if (Game.servers.elementAt(row + top) != null) {
            if (row + top == listIndex) {
               MenuRenderer.drawBoxFlaggedPlain(g, 83, 79 + row * 16, 154, 16, true);
               TextDraw.setColors(g, 15880461, -13032703, 4);
            } else {
               TextDraw.setColors(g, -597591, -13032703, 4);
            }

            // status indexes statusLabelIds and statusColors, so it picks both the text and its
            // colour.
            byte status = ((RoomInfo)Game.servers.elementAt(row + top)).status;
            String name = ((RoomInfo)Game.servers.elementAt(row + top)).name;
            String statusLabel = Game.localizeString(statusLabelIds[status]);
            int labelWidth = TextDraw.stringWidth(statusLabel);
            String prefix = Game.text(1064);
            // Only a name strictly longer than the prefix can count as prefixed; an equal or
            // shorter name is drawn whole.
            boolean hasPrefix = prefix.length() < name.length() ? prefix.equals(name.substring(0, prefix.length())) : false;

            // Names that start with the prefix are drawn over two lines.
            if (hasPrefix) {
               TextDraw.drawString(g, name.substring(0, prefix.length()), 86, 81 + row * 16);
               TextDraw.drawString(g, name.substring(prefix.length(), name.length()), 86, 81 + 16 * (row + 1));
            } else {
               TextDraw.drawString(g, name, 86, 81 + row * 16);
            }

            TextDraw.setColors(g, statusColors[status], -13032703, 4);
            // Right-aligns the status label 2 pixels inside the list's right edge at x 240.
            TextDraw.drawString(g, statusLabel, 240 - labelWidth - 2, 81 + row * 16);
         }
      }

      // The green button is drawn above and below the list, centred on the 320-pixel screen using
      // frame 68's height.
      int arrowSize = Game.canvasHost.frameHeight(68);
      Game.buttonGreen.update();
      Game.buttonGreen.draw(g, 320 - arrowSize >> 1, 75, 2);
      Game.buttonGreen.draw(g, 320 - arrowSize >> 1, 195, 0);
   }

   private static void paintJobSelect(Graphics g) {
      // Unlike the other screens, the backdrop is redrawn on every frame here without waiting for
      // drawState 3.
      MenuRenderer.drawMessageScreen(Game.screenGraphics, true, 2, 3, Game.getLocalizedString(0, 150));
      Game.canvasHost.drawFrame(Game.screenGraphics, 6, 320 - Game.canvasHost.frameWidth(6) >> 1, 38, 0);
      Game.canvasHost.drawFrame(Game.screenGraphics, 4, 0, 0, 0);
      MenuRenderer.drawFlaggedBox(Game.screenGraphics, 80, 158, 160, 40, false, null, true);
      Game.drawState = 0;
      g.drawImage(Game.backgroundImage, 0, 0, 0);
      TextDraw.setColors(g, -597591, -13032703, 4);
      TextDraw.drawString(g, Game.text(310), 160, 43, 1);
      // One entry per job id; each name is looked up through the id, not the list position.
      String[] names = new String[Game.jobCount];
      for (int i = 0; i < Game.jobCount; i++) {
         names[i] = StatsTable.typeNames[Game.jobIds[i]];
      }
      MenuRenderer.drawChoiceList(g, names, -10, 135, optionIndex, true, false);
      TextDraw.setColors(g, -597591, -13032703, 4);
      // The description string id is the job id plus 324, so job id 2 gives string 326.
      String description = Game.getLocalizedString(0, Game.jobIds[optionIndex] + 324);
      int[] lines = MenuRenderer.wrapText(description, 150);
      MenuRenderer.drawScrollingText(g, description, lines, 85, 163, 150, 30, 0, 2, 0, false);
   }

   /**
    * Returns the first entry with this id, searching Game.servers before Game.extraServers. It
    * returns null when Game.servers is null or no entry matches.
    */
   public static RoomInfo findEntryById(int id) {
      RoomInfo entry;
      if (Game.servers == null)
         return null;

      for (int i = 0; i < Game.servers.size(); i++) {
         if ((entry = (RoomInfo)Game.servers.elementAt(i)) != null && entry.id == id)
            return entry;
      }

      for (int i = 0; i < Game.extraServers.size(); i++) {
         if ((entry = (RoomInfo)Game.extraServers.elementAt(i)) != null && entry.id == id)
            return entry;
      }

      return null;
   }

   public static void connect(RoomInfo target) {
      if (target == null)
         return;

      currentEntry = target;
      Game.serverUrl = new StringBuffer().append("socket://").append(currentEntry.host).append(":").append(Integer.toString(currentEntry.port)).append("").toString();
      currentId = target.id;

      if (Game.useAltServer) {
         if (useAltHost)
            Game.serverUrl = new StringBuffer().append("socket://").append(currentEntry.backupHost).append(":").append(Integer.toString(currentEntry.backupPort)).append("").toString();
         else
            Game.serverUrl = new StringBuffer().append("socket://").append(currentEntry.backupHost).append(":").append(Integer.toString(currentEntry.backupPort)).append("").toString();
      }

      // The new PacketHandler replaces Game.board, which later enables the other requests and
      // blocks server list navigation.
      Game.board = new PacketHandler();
      Game.board.connect(Game.serverUrl, true);
      connected = true;
      Game.showOverlay(7);
   }
}
