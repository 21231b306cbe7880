/*
 * Drives the login front end: a menu with name and password fields, a remember checkbox and four
 * buttons, a connection-mode picker, a failure screen and several dialogs, all switched by
 * screenState. loadServerConfig fills the host lists from application properties, with Defaults as
 * the fallback. startConnection opens a PacketHandler on the first host of the active list and
 * stores pendingAction, which runPendingAction turns into the matching request built from the
 * stored credentials or ChatManager.values. handleInput and paint both branch on screenState, and
 * setScreen raises Game.drawState to 3 so the paint routines redraw their backdrop once.
 */
import javax.microedition.lcdui.Graphics;

public class LoginScreen {
   /**
    * Localized string ids, one per menu row: indices 0 and 1 label the name and password fields, 2
    * the checkbox, and 3 to 6 the buttons; selectedItem indexes this array.
    */
   private static int[] menuIds = new int[]{5, 10, 71, 11, 13, 7, 4};
   /**
    * Top of each button row, one per menu id from index 3 on.
    */
   private static int[] buttonRows = new int[]{148, 170, 192, 214};
   static int[] counters = new int[]{0, 0, 0};
   public static String username;
   public static String password;
   /**
    * Sent with the username and password by pending action 4.
    */
   static String pin;
   static int errorCode = 0;
   /**
    * Drawn by paintLogin beside string 266.
    */
   private static String displayName = "";
   /**
    * hostPart and pathPart fill the two slots of text 722 on screen 6.
    */
   private static String hostPart = "";
   private static String pathPart = "";
   /**
    * Toggled by menu item 2; while set, paintMenu draws frame 38 inside the checkbox.
    */
   public static boolean rememberMe = false;
   private static int selectedItem = 0;
   /**
    * While set, the next paintLogin picks a new four-digit codeText and then clears it.
    */
   static boolean firstDraw = true;
   private static int stateCounter = 0;
   /**
    * Raw Login-Server-WAP property; unlike wapServers, it gets no Defaults fallback.
    */
   private static String wapServerProperty;
   private static String wapServers;
   private static String wapProxy;
   /**
    * Host lists used by startConnection: element 0 is dialed first, and the whole array is passed
    * along with it.
    */
   private static String[] netHosts;
   private static String[] wapHosts;
   static boolean waiting = false;
   /**
    * Action code saved by startConnection and dispatched by runPendingAction.
    */
   private static int pendingAction;
   public static boolean connecting = false;
   public static boolean active = true;
   /**
    * False only while the connection was opened for action 16.
    */
   public static boolean userAction = true;
   static String statusText = "";
   static int screenState;
   /**
    * Highlighted entry of modeNames on screen 5; it wraps at both ends.
    */
   private static int modeIndex;
   /**
    * Mode choices for screen 5; they must be set before that screen is used, since their length
    * bounds modeIndex.
    */
   static String[] modeNames;
   /**
    * Single byte saved through record 6: 1 when WAP was chosen, 0 otherwise.
    */
   static byte[] modeSetting = new byte[]{0};
   private static String codeText = null;
   private static String hintText = null;
   /**
    * Set by the server's reply 3; nothing reads it yet.
    */
   static boolean needsInit;
   /**
    * When set, entering the front menu sends the logout and query (action 16) once.
    */
   static boolean pending;
   /**
    * The page dialog 28 opens; null opens nothing.
    */
   static String helpUrl;

   static {
      int[][] boxes = new int[][]{{0, 0, 240, 28, 14737632, 14737632}, {0, 30, 240, 290, 5187116, 5187116},
            {24, 58, 189, 201, 14469061, 14469061}};
      int[][] fields = new int[][]{{87, 75, 98, 15, 16577506}, {87, 110, 98, 15, 16577506}, {79, 145, 17, 17, 16577506},
            {38, 187, 160, 20, 16577506}, {38, 213, 160, 20, 16577506}, {38, 239, 160, 20, 16577506}};
      int[][] labelPositions = new int[][]{{45, 78}, {45, 112}, {101, 148}, {94, 190}, {94, 216}, {94, 242}};
   }

   /**
    * Reads the two login-server properties, falls back to Defaults when a value is missing or
    * empty, and turns each comma-separated value into a host array.
    */
   public static void loadServerConfig() {
      String server;
      try {
         server = CMidlet.s_midlet.getAppProperty("Login-Server");
         wapServerProperty = CMidlet.s_midlet.getAppProperty("Login-Server-WAP");
      } catch (Exception ex) {
         server = null;
         wapServerProperty = null;
      }

      try {
         wapServers = CMidlet.s_midlet.getAppProperty("Login-Server-WAP");
         wapProxy = CMidlet.s_midlet.getAppProperty("LOGIN_SERVER_URL_WAP_PROXY2");
      } catch (Exception ex) {
         wapServers = null;
         wapProxy = null;
      }

      if(server == null || server.compareTo("") == 0) {
         server = Defaults.loginServer;
      }

      if(wapServers == null || wapServers.compareTo("") == 0) {
         wapServers = Defaults.loginServerWap;
      }

      // keep the entries that follow the last empty slot
      String[] netParts = StringUtil.split(server, ",", 2);
      int netLast;
      // Scans from the last slot down and stops at the first null; with 'a,b' both slots are
      // filled, so the loop ends at -1 and both hosts are copied.
      for(netLast = 1; netLast >= 0 && netParts[netLast] != null; --netLast) {
      }

      netHosts = new String[2 - (netLast + 1)];
      System.arraycopy(netParts, netLast + 1, netHosts, 0, 2 - (netLast + 1));
      String[] wapParts = StringUtil.split(wapServers, ",", 2);
      int wapLast;
      for(wapLast = 1; wapLast >= 0 && wapParts[wapLast] != null; --wapLast) {
      }

      // The same scan builds the WAP list from wapServers.
      wapHosts = new String[2 - (wapLast + 1)];
      System.arraycopy(wapParts, wapLast + 1, wapHosts, 0, 2 - (wapLast + 1));
   }

   /**
    * Calls SaveStore.transferRecord(false, 1) before the test, so the result reflects the username
    * and password as that call leaves them; both must be non-null.
    */
   static boolean hasCredentials() {
      SaveStore.transferRecord(false, 1);
      if(username != null && password != null) {
         return true;
      } else {
         return false;
      }
   }

   static void startLogin() {
      if(hasCredentials()) {
         // With both credentials present, the menu opens on item 3, the first button.
         selectedItem = 3;
      }

      // Any open board is disconnected and dropped before the menu appears.
      if(Game.board != null) {
         Game.board.disconnect();
         Game.board = null;
      }

      Game.enterState(9);
      setScreen(2);
   }

   public static void closeSession() {
      if(Game.board != null) {
         Game.board.disconnect();
         Game.board = null;
      }

   }

   public static void startConnection(int action) {
      // Action 16 is the only one flagged as not coming from the user.
      userAction = action != 16;
      closeSession();
      if(Game.useWap) {
         TeamMenu.useAltHost = true;
      }

      // Opens on the trimmed first host of the WAP or direct list and hands over the whole list;
      // the chosen list must hold at least one host, since index 0 is read.
      Game.board = new PacketHandler();
      Game.board.openConnection(Game.useWap?wapHosts[0].trim():netHosts[0].trim(), false, Game.useWap?wapHosts:netHosts);
      Game.showOverlay(3);
      // No request is sent here; runPendingAction reads this code to choose one.
      pendingAction = action;
      LoginScreen.connecting = true;
   }

   /**
    * The login link could not be opened: it is closed, the wait overlay goes and screen 10 shows
    * the message until a key returns to the menu.
    */
   static void onConnectFailed() {
      closeSession();
      Game.hideOverlay();
      setScreen(10);
   }

   public static void runPendingAction() {
      // Sends the request for the saved action, most cases after showing overlay 0; codes without
      // a case, including 0, send nothing.
      switch(pendingAction) {
      case 0:
      default:
         break;
      case 1:
         Game.showOverlay(0);

         try {
            // A register request that throws shows the failure screen (10).
            Game.board.sendCredentials5000(ChatManager.values[0], ChatManager.values[1], ChatManager.values[3]);
         } catch (Exception ex) {
            setScreen(10);
         }
         break;
      case 2:
         Game.showOverlay(0);
         Game.board.sendCredentials259(ChatManager.values[0], ChatManager.values[1], ChatManager.values[2]);
         break;
      case 3:
         // Login uses overlay 1 and sends the stored username and password instead of form values.
         Game.showOverlay(1);
         Game.board.sendCredentials5001(username, password);
         Game.onLoginSent();
         break;
      case 4:
         Game.showOverlay(0);
         Game.board.sendCredentials263(username, password, pin);
         break;
      case 5:
         Game.showOverlay(0);
         Game.board.sendPacket4100();
         break;
      case 12:
         Game.showOverlay(0);
         Game.board.sendPacket270(ChatManager.values[0], ChatManager.values[1], ChatManager.values[2], ChatManager.values[3]);
         Game.onRequestSent();
         break;
      case 13:
         Game.showOverlay(0);
         Game.board.sendPacket272(ChatManager.values[0], ChatManager.values[1], ChatManager.values[2]);
         Game.onRequestSent();
         break;
      case 14:
         Game.showOverlay(0);
         Game.board.sendPacket274(ChatManager.values[0]);
         Game.onRequestSent();
         break;
      case 15:
         Game.showOverlay(0);
         Game.board.sendPacket275(ChatManager.values[0]);
         Game.onRequestSent();
         break;
      case 16:
         Game.showOverlay(0);
         // There is no break here, so action 16 also sends 267, the request that action 19 sends
         // alone.
         Game.board.sendPacket265();
      case 19:
         Game.board.sendPacket267();
      }

   }

   /**
    * Raising drawState to 3 makes paintMenu and paintLogin redraw their backdrop on the next
    * paint.
    */
   static void setScreen(int newState) {
      screenState = newState;
      Game.drawState = 3;
   }

   static void handleInput() {
      switch(screenState) {
      // Screens 1, 11 and 12 only start a connection, with action 2, 1 or 4, and then set the menu
      // state directly without raising drawState.
      case 1:
         startConnection(2);
         screenState = 2;
         return;
      case 2:
         // 20500 and 41280 move the selection without wrapping, stopping at items 0 and 6.
         if(Game.isKeyPressed(20500)) {
            if(selectedItem != 0) {
               --selectedItem;
            }

            Game.drawState = 3;
         } else if(Game.isKeyPressed(41280)) {
            if(selectedItem != menuIds.length - 1) {
               ++selectedItem;
            }

            Game.drawState = 3;
         } else if(Game.isKeyPressed(196608)) {
            if(selectedItem == 0) {
               ChatManager.openForm((byte)0);
            } else if(selectedItem == 1) {
               ChatManager.openForm((byte)1);
            } else if(selectedItem == 2) {
               if(rememberMe) {
                  rememberMe = false;
               } else {
                  rememberMe = true;
               }
            } else if(selectedItem == 3) {
               // The login button needs both credentials; a missing name shows message 72 and a
               // missing password message 73.
               if(username != null && password != null) {
                  startConnection(3);
               } else if(username == null) {
                  Game.showMessage(Game.getLocalizedString(0, 72));
               } else {
                  Game.showMessage(Game.getLocalizedString(0, 73));
               }
            } else if(selectedItem == 4) {
               ChatManager.openForm((byte)2);
            } else if(selectedItem == 5) {
               ChatManager.openForm((byte)6);
            } else if(selectedItem == 6) {
               // Item 6 opens the mode picker on its first entry.
               setScreen(5);
               modeIndex = 0;
            }
         } else if(Game.isKeyPressed(262144)) {
            // 262144 calls Game.enterState(5) and closes any open board.
            Game.enterState(5);
            closeSession();
         }

         // Checked after every menu tick: a name holding any character outside ASCII letters and
         // digits is cleared to an empty string, and text 728 shows for 2000.
         if(username != null && !isAlphanumeric(username)) {
            username = "";
            Game.showTimedText(Game.text(728), -1, 2000);
         }

         return;
      case 5:
         int count = modeNames.length;
         if(Game.isKeyPressed(16388)) {
            if(modeIndex != 0) {
               --modeIndex;
            } else {
               modeIndex = count - 1;
            }
         } else if(Game.isKeyPressed(33024)) {
            if(modeIndex != count - 1) {
               ++modeIndex;
            } else {
               modeIndex = 0;
            }
         } else {
            if(Game.isKeyPressed(262144)) {
               setScreen(2);
               return;
            }

            // Only 65536 confirms; any other key leaves the picker unchanged.
            if(!Game.isKeyPressed(65536)) {
               return;
            }

            // Index 1 selects WAP and every other index the direct mode; both clear the proxy and
            // HTTP flags and save the choice through record 6 before returning to the menu.
            if(modeIndex == 1) {
               Game.useProxy = false;
               Game.useWap = true;
               Game.useHttp = false;
               TeamMenu.useAltHost = true;
               modeSetting[0] = 1;
               SaveStore.transferRecord(true, 6);
               Game.text(726);
            } else {
               Game.useProxy = false;
               Game.useWap = false;
               Game.useHttp = false;
               modeSetting[0] = 0;
               SaveStore.transferRecord(true, 6);
               Game.text(280);
            }

            setScreen(2);
         }
         break;
      case 10:
         // The failure screen stays until 262144 or 196640 returns to the menu.
         if(Game.isKeyPressed(262144) || Game.isKeyPressed(196640)) {
            setScreen(2);
         }
         break;
      case 11:
         startConnection(1);
         screenState = 2;
         return;
      case 12:
         startConnection(4);
         screenState = 2;
         return;
      }
   }

   static void paint(Graphics graphics) {
      switch(screenState) {
      // Screen 11 paints the same menu as screen 2, and screens 6 to 9 draw a dialog over the
      // paintLogin layout.
      case 2:
      case 11:
         paintMenu(graphics);
         break;
      case 5:
         paintMenu(graphics);
         MenuRenderer.drawMenu(graphics, Game.text(724), modeNames, modeIndex, 142, true, Game.text(725), true);
         break;
      case 6:
         paintLogin(graphics);
         Game.drawTextDialog(graphics, Game.localizeString(162), StringUtil.format(Game.text(722), hostPart, pathPart));
         break;
      case 7:
         paintLogin(graphics);
         Game.drawTextDialog(graphics, Game.localizeString(162), Game.text(721));
         break;
      case 8:
         paintLogin(graphics);
         Game.drawTextDialog(graphics, Game.localizeString(162), Game.localizeString(276));
         break;
      case 9:
         paintLogin(graphics);
         Game.drawTextDialog(graphics, Game.localizeString(162), Game.localizeString(277));
         break;
      case 10:
         MenuRenderer.drawInfoPanel(graphics, Game.text(708), 150, 50, false, (String)null, true);
      }

   }

   private static void paintLogin(Graphics graphics) {
      // The message backdrop and frame go to Game.screenGraphics only once after each setScreen,
      // then the flag is cleared.
      if(Game.drawState == 3) {
         MenuRenderer.drawMessageScreen(Game.screenGraphics, true, 2, 3, Game.getLocalizedString(0, 0));
         Game.canvasHost.drawFrame(Game.screenGraphics, 4, 0, 0, 0);
         Game.drawState = 0;
      }

      if(firstDraw) {
         codeText = MenuRenderer.randomDigits(4, 0);
         firstDraw = false;
      }

      graphics.drawImage(Game.backgroundImage, 0, 0, 0);
      Game.canvasHost.drawFrame(6, 23, 100, 0);
      MenuRenderer.drawBoxFlaggedPlain(graphics, 108, 101, 110, 14, true);
      TextDraw.setColors(graphics, 5385734, -3066322, -1);
      TextDraw.drawString(graphics, Game.getLocalizedString(0, 266), 38, 105, 0);
      TextDraw.drawString(graphics, displayName, 112, 105, 0);
      Game.canvasHost.drawFrame(6, 23, 140, 0);
      MenuRenderer.drawBoxFlaggedPlain(graphics, 108, 141, 110, 14, false);
      TextDraw.setColors(graphics, 5385734, -3066322, -1);
      TextDraw.drawString(graphics, Game.getLocalizedString(0, 275), 38, 145, 0);
      TextDraw.drawString(graphics, (String)null, 112, 145, 0);
      graphics.setColor(16777215);
      graphics.fillRect(100, 180, 40, 14);
      TextDraw.setColors(graphics, 5385734, -3066322, -1);
      // The code is drawn centered at x 120 inside the white box filled just above.
      if(codeText != null) {
         TextDraw.drawString(graphics, codeText, 120, 185, 1);
      }

   }

   private static void paintMenu(Graphics graphics) {
      // The same once-per-setScreen backdrop as in paintLogin, with string 150 as its message; the
      // frame below is drawn on every call.
      if(Game.drawState == 3) {
         MenuRenderer.drawMessageScreen(Game.screenGraphics, true, 2, 3, Game.getLocalizedString(0, 150));
         Game.drawState = 0;
      }

      Game.canvasHost.drawFrame(Game.screenGraphics, 4, 0, 0, 0);
      graphics.drawImage(Game.backgroundImage, 0, 0, 0);
      // Both field boxes use the wider of the two label widths plus 10, so their value areas line
      // up.
      int labelWidth = Math.max(TextDraw.stringWidth(Game.getLocalizedString(0, menuIds[0])) + 10, TextDraw.stringWidth(Game.getLocalizedString(0, menuIds[1])) + 10);
      MenuRenderer.drawFramedBox(graphics, 34, 64, 171, 21, labelWidth, Game.getLocalizedString(0, menuIds[0]), username, selectedItem == 0);
      // The password is passed through maskString rather than drawn as typed.
      MenuRenderer.drawFramedBox(graphics, 34, 97, 171, 21, labelWidth, Game.getLocalizedString(0, menuIds[1]), MenuRenderer.maskString(password), selectedItem == 1);
      graphics.setColor(0);
      graphics.fillRect(60, 129, 14, 14);
      graphics.setColor(16179625);
      graphics.drawRect(60, 129, 14, 14);
      if(selectedItem == 2) {
         MenuRenderer.drawSelectionHighlight(graphics, 60, 129, 14, 14);
      }

      TextDraw.setColors(graphics, -13559551, -2242154, 4);
      TextDraw.drawString(graphics, Game.getLocalizedString(0, menuIds[2]), 86, 129, 0);
      if(rememberMe) {
         Game.canvasHost.drawFrame(38, 60, 129, 0);
      }

      int buttonWidth;
      // All buttons share one width: MenuRenderer.maxTextWidth over menuIds plus 52, at least 91.
      // They are centered with (240 - width) >> 1, so a width of 91 gives x 74.
      if((buttonWidth = MenuRenderer.maxTextWidth(0, menuIds) + 52) < 91) {
         buttonWidth = 91;
      }

      for(int item = 3; item < menuIds.length; ++item) {
         TextDraw.setColors(graphics, -597591, -13032703, 4);
         MenuRenderer.drawTextButton(graphics, Game.getLocalizedString(0, menuIds[item]), 240 - buttonWidth >> 1, buttonRows[item - 3], buttonWidth, item == selectedItem);
      }

      TextDraw.setColors(graphics, 16777215, 16777215, 1);
      // The footer names the active host list.
      String mode = Game.useWap?"WAP":"NET";
      TextDraw.drawString(graphics, new StringBuffer().append(Game.text(727)).append(mode).toString(), 120, 300, 1);
   }

   /**
    * Accepts only ASCII digits 48-57, capitals 65-90 and lowercase 97-122; 'ab_1' fails on '_'
    * (95), and an empty string passes because the loop never runs.
    */
   public static boolean isAlphanumeric(String value) {
      for(int index = 0; index < value.length(); ++index) {
         char ch;
         if((ch = value.charAt(index)) < 48 || ch > 57 && ch < 65 || ch > 90 && ch < 97 || ch > 122) {
            return false;
         }
      }

      return true;
   }

   /**
    * Clears the menu selection and every typed credential.
    */
   public static void reset() {
      selectedItem = 0;
      username = null;
      password = null;
      displayName = null;
   }

   static {
      // The menu is the first screen shown.
      screenState = 2;
   }
}
