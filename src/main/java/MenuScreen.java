/*
 * Runs several menu pages chosen by screenId: paintScreen and handleKeys dispatch on it each
 * frame, and loadPage switches pages and sets GameCanvas.redrawState to 3 so the next paint
 * rebuilds the cached background in GameCanvas.bufferImage before copying it to the screen. The
 * main list walks the ids in items, while the exit and switch pages move selectedSubIdx or
 * topDbIdx with wraparound. The dynamic menu edits either per-profile option values in
 * Settings.values (type 0) or the local menuItemLevels (type 1). Option reads pass through
 * readOptionValue, which clamps stored values into range, and syncSoundWithOptions maps options 7
 * and 0 onto sound, vibration and history size.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

final public class MenuScreen {
	
	// MARK: FIELDS
	private static int[] items;
	/**
	 * Text ids for the main list, which are also the values handleMenuInputs switches on: 36 and
	 * 37 call setSoundEnabled with true and false, 13 opens screen 2, 1 starts a connection and 68
	 * opens the exit page.
	 */
	private static int[] menuItems = {36, 37, 13, 1, 68};
	/**
	 * Page selector. Values 0 to 4 and 6 have paint and input handlers. Values 7 to 10 only act in
	 * handleKeys, where each connects and then moves to page 6.
	 */
	public static int screenId = 0;
	/**
	 * Cursor shared by the main list and the exit page. Selecting item 68 sets it to 1 before
	 * loading page 4, so the exit page opens on its second entry.
	 */
	private static int selectedSubIdx = 0;
	/**
	 * Cursor into mainMenuItems on the switch page. It is reset to 0 when that page is entered
	 * through item 14.
	 */
	private static int topDbIdx = 0;
	/**
	 * Tab index kept in 0..2 by handleMainInput. It indexes slotIds for the tab strip and
	 * slotColorIds for the ticker text.
	 */
	public static int slotIndex = 0;
	/**
	 * Text id for the about-page ticker, set back to 214 whenever the info or settings page
	 * returns to page 0.
	 */
	private static int headerVal = 214;
	public static byte[] optionSelections = {0, 0, 0, 0, 0, 0, 0, 0};
	public static String[] configLabels;
	public static String[][] optionNames_1;
	public static String[][] languageNames;
	/**
	 * Display order of option keys in the type-0 menu: row i shows key orderIndices[i]. Its ten
	 * entries also set the row count and the size of the getSubOptions result.
	 */
	private static int[] orderIndices = new int[] { 0, 3, 5, 1, 2, 4, 6, 7, 8, 10 };
	/**
	 * Ids listed on the switch page. handleSwitchMenuInputs maps each one to a Screens.open
	 * target, except 38, which returns to page 0.
	 */
	private static int[] mainMenuItems = { 15, 16, 7, 19, 20, 38 };
	private static int[] slotIds = { 310, 311, 417 };
	public static int[] slotColorIds = {315, 316, 214};
	private static int loginFlashDelay = 200;
	private static String flashStr;
	private static int menuX;
	private static int menuY;
	private static int menuWidth;
	private static int menuHeight;
	private static int menuSelectedIdx = 0;
	/**
	 * Current value index for each of the ten type-1 rows that initMenu builds.
	 * resetOptionSelections fills in the defaults.
	 */
	public static byte[] menuItemLevels = new byte[10];
	public static String[][] subOptionNames;
	private static String[] dynamicMenuArray;
	private static String[][] dynamicSubMenu;
	/**
	 * Number of selectable rows, used as the wrap limit for menuSelectedIdx.
	 */
	private static int menuRows;
	/**
	 * Profile 0..2 shown by the type-0 menu, used as the first index into Settings.values.
	 */
	public static byte menuType_1;
	private static String headerText;
	/**
	 * -1 until initMenu runs. 0 edits profile options and 1 edits the local menuItemLevels.
	 */
	private static int menuType = -1;
	public static String[] configLabels_4, configLabels_5;
	public static Vector recentItems = new Vector();
	/**
	 * pageRows and pageColumns are only set by paintItems, to 8 and 1. Until the first paint, the
	 * scroll checks in the input handler compute a page size of 0.
	 */
	private static int pageRows;
	private static int pageColumns;
	private static int scrollOffset;
	
	// MARK: FUNCTIONS
	public static void setSubOption(byte vector, int key, int value) {
		
		// Out-of-range values, negative or at least the number of option names for the key, are
		// stored as 0 rather than rejected. Every read through readOptionValue therefore returns
		// a valid index.
		if (value < 0 || value >= MenuScreen.optionNames_1[key].length)
			Settings.values[vector][key] = 0;
		else
			Settings.values[vector][key] = (byte)value;
	}
	
	/**
	 * Packs each key in orderIndices with its clamped value, key in the high byte and value in the
	 * low byte, in display order. For example, key 3 with value 2 gives (3 << 8) | 2 = 770.
	 */
	public static short[] getSubOptions(byte vector) {
		int i;
		int len = MenuScreen.orderIndices.length;
		short[] myValues = new short[len];
		for (i = 0; i < len; i++) {
			int frame = MenuScreen.readOptionValue(vector, MenuScreen.orderIndices[i]);
			myValues[i] = (short)((MenuScreen.orderIndices[i] << 8) | (frame & 0xFF));
		}
		return myValues;
	}
	
	public static int getOptionsValue(int key) {
		// Reads from Settings.currentProfile, so values change meaning when the current profile
		// changes.
		return MenuScreen.readOptionValue(Settings.currentProfile, key);
	}

	/**
	 * Key 9 always reads as 0 and is neither read from nor written to Settings. For every other
	 * key the read writes back through setSubOption, so reading can change Settings.values when
	 * the stored value was out of range.
	 */
	private static int readOptionValue(byte vector, int key) {
		if (key == 9)
			return 0;
		// clamps a stored value that is out of range back to 0
		MenuScreen.setSubOption(vector, key, Settings.values[vector][key]);
		return Settings.values[vector][key];
	}
	
	public static void syncSoundWithOptions() {
		// Option 7 sets both outputs: 0 turns both off, 1 sound only, 2 vibration only, 3 both.
		// Each test reads the value again through readOptionValue.
		if (MenuScreen.readOptionValue(Settings.currentProfile, 7) == 1 || MenuScreen.readOptionValue(Settings.currentProfile, 7) == 3) {			
			SoundManager.soundOn = true;
			GameCanvas.startMusic();
		} else if (MenuScreen.readOptionValue(Settings.currentProfile, 7) == 2 || MenuScreen.readOptionValue(Settings.currentProfile, 7) == 0) {
			SoundManager.soundOn = false;
			SoundManager.stop();
		}
		if (MenuScreen.readOptionValue(Settings.currentProfile, 7) == 2 || MenuScreen.readOptionValue(Settings.currentProfile, 7) == 3)
			SoundManager.vibraOn = true;
		else if (MenuScreen.readOptionValue(Settings.currentProfile, 7) == 1 || MenuScreen.readOptionValue(Settings.currentProfile, 7) == 0)
			SoundManager.vibraOn = false;
		
		// Option 0 selects one of the first four entries of GameCanvas.historySizes. The range
		// test keeps the index inside them.
		if (MenuScreen.readOptionValue(Settings.currentProfile, 0) >= 0 && MenuScreen.readOptionValue(Settings.currentProfile, 0) <= 3 )
			GameCanvas.historySize = GameCanvas.historySizes[MenuScreen.readOptionValue(Settings.currentProfile, 0)];
		// Stops playback once more when the updates above leave both sound and vibration off.
		if (SoundManager.soundOn != true && SoundManager.vibraOn != true)
			SoundManager.stop();
	}
	
	public static void resetMenuArray() {
		MenuScreen.items = MenuScreen.menuItems;
	}
	
	/**
	 * Keys 7 to 10 are the only ones selectable for profiles 0 and 2. Because orderIndices holds
	 * keys 7, 8 and 10, the skip loops in handleDynamicMenuInputs always find a selectable row.
	 */
	private static boolean isValidMenuItem(int num) {
		if (num==7 || num==8 || num==9 || num==10)
			return true;
		return false;
	}
	
	/**
	 * Setting redrawState to 3 makes the new page rebuild its cached background on its next paint.
	 */
	private static void loadPage(int screen) {
		MenuScreen.screenId = screen;
		GameCanvas.redrawState = 3;
	}
	
	/**
	 * Five rows of 25 px. The width is the widest label plus 52, and the shift applies after the
	 * subtraction, centring the list on a 240-px width. The 104-px minimum is applied after menuX
	 * is set. For example, a widest label of 40 gives width 92 and menuX (240 - 92) >> 1 = 74, and
	 * then the width grows to 104.
	 */
	private static void layoutMenu() {
		MenuScreen.menuHeight = 5 * 25;
		MenuScreen.menuWidth = Gui.maxTextWidth(0, MenuScreen.items) + 52;
		MenuScreen.menuX = 240 - MenuScreen.menuWidth >> 1;
		MenuScreen.menuY = 75;
		MenuScreen.menuWidth = (MenuScreen.menuWidth < 104) ? 104 : MenuScreen.menuWidth;
	}
	
	private static void paintMenu(Graphics g) {
		int i;
		
		MenuScreen.layoutMenu();
		if (GameCanvas.redrawState == 3) {
			GameCanvas.paintBackground(GameCanvas.bufferGraphics, true);
			GameCanvas.redrawState = 0;
		}
		g.drawImage(GameCanvas.bufferImage, 0, 0, 0);
		Gui.drawSoftKeyBar(g, 2, -1, false);
		int listStart = 0;
		// Only five rows are drawn, so the window slides to keep the selection on the bottom row.
		// With 7 items and selectedSubIdx 6, listStart = 6 - 5 + 1 = 2, which shows items 2 to 6.
		if (MenuScreen.items.length > 5) {
			listStart = selectedSubIdx <= 4 ? 0 : MenuScreen.selectedSubIdx - 5 + 1;
		}
		for (i = 0; i + listStart < MenuScreen.items.length && i < 5; i++) {
			TextRenderer.setColors(g, -597591, -13032703, 4);
			Gui.drawPagedLabel(g, GameCanvas.tableText(0, MenuScreen.items[i + listStart]),
					MenuScreen.menuX, MenuScreen.menuY + i * 25, MenuScreen.menuWidth, i + listStart == selectedSubIdx);
		}
		// Scroll arrows are drawn above and below the list only when there are more than five
		// items, centred with a 12-px width.
		if (MenuScreen.items.length > 5) {
			GameCanvas.arrows.resetFrame();
			GameCanvas.arrows.paint(g, MenuScreen.menuX + (MenuScreen.menuWidth - 12 >> 1), MenuScreen.menuY - 6, 2);
			GameCanvas.arrows.paint(g, MenuScreen.menuX + (MenuScreen.menuWidth - 12 >> 1), MenuScreen.menuY + MenuScreen.menuHeight + 6, 0);
		}
	}
	
	public static void paintScreen(Graphics g) {
		// Pages 5 and 7 to 10 draw nothing here.
		switch (MenuScreen.screenId) {
			case 0:  // main_menu
				MenuScreen.paintMenu(g);
				break;
			case 1:  // main_settings
				MenuScreen.paintMain(g);
				break;
			case 2:  // about_page
				MenuScreen.paintInfo(g);
				break;
			case 3:  // dynamic_menu
				MenuScreen.paintDynamicMenu(g);
				break;
			case 4:  // exit_menu
				MenuScreen.paintExitMenu(g);
				break;
			case 6:  // switch menu
				MenuScreen.paintSwitchMenu(g);
				break;
			default:
				break;
		}
	}
	
	public static void handleKeys() {
		// Pages 7 to 10 act once: each connects with its own request code and switches to page 6
		// in the same call.
		switch (MenuScreen.screenId) {
			case 0:  // main_menu
				MenuScreen.handleMenuInputs();
				break;
			case 1:  // main_settings
				MenuScreen.handleMainInput();
				break;
			case 2:  // about_page
				MenuScreen.handleInfoInputs();
				break;
			case 3:  // dynamic_menu
				MenuScreen.handleDynamicMenuInputs();
				break;
			case 4:  // exit_menu
				MenuScreen.handleExitMenuInputs();
				break;
			case 6:  // switch
				MenuScreen.handleSwitchMenuInputs();
				break;
			case 7:
				Network.connect(12);
				MenuScreen.loadPage(6);
				break;
			case 8:
				Network.connect(13);
				MenuScreen.loadPage(6);
				break;
			case 9:
				Network.connect(14);
				MenuScreen.loadPage(6);
				break;
			case 10:
				Network.connect(15);
				MenuScreen.loadPage(6);
				break;
			default:
				break;
		}
	}

	/**
	 * Up and down wrap around items. Select dispatches on the item id at the cursor, not on its
	 * position.
	 */
	private static void handleMenuInputs() {
		if (GameCanvas.isKeyPressed(16388)) {  // up
			if (MenuScreen.selectedSubIdx == 0) {
				MenuScreen.selectedSubIdx = MenuScreen.items.length - 1;
			} else {
				MenuScreen.selectedSubIdx--;
			}
		}
		if (GameCanvas.isKeyPressed(33024)) {  // down
			if (MenuScreen.selectedSubIdx == MenuScreen.items.length - 1) {
				MenuScreen.selectedSubIdx = 0;
			} else {
				MenuScreen.selectedSubIdx++;
			}
		}
		if (GameCanvas.isKeyPressed(196608)) {  // select
			switch (MenuScreen.items[MenuScreen.selectedSubIdx]) {
			case 1:
				Network.connect(16);
				GameCanvas.onlineRequested = true;
				break;
			case 12:
				Network.connect(5);
				break;
			case 13:
				Screens.open((byte)2);
				break;
			case 14:
				MenuScreen.loadPage(6);
				MenuScreen.topDbIdx = 0;
				break;
			case 36:
				MenuScreen.setSoundEnabled(true);
				break;
			case 37:
				MenuScreen.setSoundEnabled(false);
				break;
			case 65:
				MenuScreen.loadPage(1);
				// Opens the settings page with the ticker text for the current tab's colour id.
				GameCanvas.setTicker(GameCanvas.tableText(0, MenuScreen.slotColorIds[MenuScreen.slotIndex]), 190, 16);
				break;
			case 66:
				// The ticker text comes from table 0 at headerVal. When the character at index 3
				// matches the literal and a version is known, " v" and the version are inserted at
				// index 4.
				StringBuffer message = new StringBuffer(GameCanvas.tableText(0, MenuScreen.headerVal));
				if (message.charAt(3) == '\u7f18' && GameCanvas.version != null)
					message.insert(4, new StringBuffer().append(" v").append(GameCanvas.version).toString());
				MenuScreen.flashStr = message.toString();
				GameCanvas.setTicker(MenuScreen.flashStr, 190, 15);
				MenuScreen.loadPage(2);
				break;
			case 67:
				MenuScreen.loadPage(3);
				// The state is set before initMenu(0), which opens the profile editor on profile
				// 1.
				StateManager.setState(false, 3);
				MenuScreen.initMenu(0);
				break;
			case 68:
				MenuScreen.selectedSubIdx = 1;
				MenuScreen.loadPage(4);
				break;
			default:
				break;
			}
		}
	}
	
	private static void handleInfoInputs() {
		if (GameCanvas.isKeyPressed(262144)) {
			MenuScreen.loadPage(0);
			MenuScreen.headerVal = 214;
			GameCanvas.redrawState = 3;
		}
		// The about text scrolls on every call, including the call that leaves the page.
		GameCanvas.scrollAbout(true);
	}
	
	private static void paintInfo(Graphics g) {
		Gui.drawMessageScreen(g, true, -1, 3, GameCanvas.tableText(0, 150));
		GameCanvas.font.setStyle(1, 0, 0, 0);
		TextRenderer.setColors(g, 16777215, -16777216, -1);
		TextRenderer.drawString(g, GameCanvas.tableText(0, 66), 120, 52, 17);
		TextRenderer.setColors(g, 16179625, -13870883, -1);
		GameCanvas.drawAbout(g, 120, 80, true, 17);
	}
	
	private static void paintExitMenu(Graphics g) {
		// Unlike the other pages, this one rebuilds its background for any nonzero redrawState.
		// Its two entries map to selectedSubIdx 0 (exit) and 1 (return).
		if (GameCanvas.redrawState != 0) {
			Gui.drawMessageScreen(GameCanvas.bufferGraphics, true, 2, 3, GameCanvas.tableText(0, 216));
			GameCanvas.redrawState = 0;
		}
		g.drawImage(GameCanvas.bufferImage, 0, 0, 0);
		String[] strArray = new String[] {GameCanvas.text(295), GameCanvas.text(262)};
		Gui.drawMenu(g, GameCanvas.text(428), strArray, MenuScreen.selectedSubIdx, 150, true, GameCanvas.text(249), true);
	}
	
	private static void paintSwitchMenu(Graphics g) {
		if (GameCanvas.redrawState == 3) {
			Gui.drawMessageScreen(GameCanvas.bufferGraphics, true, 2, 3, GameCanvas.tableText(0, 150));
			GameCanvas.redrawState = 0;
		}
		g.drawImage(GameCanvas.bufferImage, 0, 0, 0);
		for (int i = 0; i < MenuScreen.mainMenuItems.length; i++) {
			TextRenderer.setColors(g, -597591, -13032703, 4);
		}
	}
	
	/**
	 * Type 0 draws the profile title with an icon, the cooldown and left and right arrows, then
	 * the rows. Type 1 draws only the rows. Both end with a hint line for the selected row.
	 */
	public static void paintDynamicMenu(Graphics g) {
		if (GameCanvas.redrawState == 3) {
			Gui.drawMessageScreen(GameCanvas.bufferGraphics, true, 2, 3, MenuScreen.headerText);
			Gui.drawBackdrop(GameCanvas.bufferGraphics);
			GameCanvas.redrawState = 0;
		}
		g.drawImage(GameCanvas.bufferImage, 0, 0, 0);
	
		Gui.drawHighlightedLine(g, GameCanvas.text(166), 42, 298, 156, 18, 301);
		if (MenuScreen.menuType == 0) {
			String title = new StringBuffer().append(GameCanvas.text(465)).append(Settings.profileNames[MenuScreen.menuType_1]).toString();
			int textWidth = TextRenderer.stringWidth(title);
			int iconWidth = 18;
			// Centres the title plus an 18-px icon in the 240-px width.
			int textX = 240 - textWidth - iconWidth >> 1;
			TextRenderer.drawText(g, title, textX, 40);
			GameCanvas.drawFrame(Sprites.get(25), g, 41, textX + TextRenderer.stringWidth(title), 40, 0);
			int cooldownKind = 0;
			int cooldownState = 0;
			// Profile 0 uses cooldown kind 1 with state 0, profile 1 uses kind 2 with state 1, and
			// profile 2 keeps kind 0 with state 0.
			switch (MenuScreen.menuType_1) {
				case 0:
					cooldownKind = 1;
					break;
				case 1:
					cooldownKind = 2;
					cooldownState = 1;
					break;
				default:
					break;
			}
			IconPainter.paintCooldown(g, textX + TextRenderer.stringWidth(title), 40, cooldownState, 0L, cooldownKind);
			GameCanvas.leftArrow.resetFrame();
			GameCanvas.leftArrow.paint(g, 25, 40, 0);
			GameCanvas.rightArrow.resetFrame();
			GameCanvas.rightArrow.paint(g, 200, 40, 0);
			g.setColor(-597591);
			g.drawLine(18, 60, 222, 60);
			MenuScreen.paintItems(g, 20, 65, 202, 200);
		} else if (MenuScreen.menuType == 1) {
			MenuScreen.paintItems(g, 20, 65, 202, 200);
		}
		TextRenderer.setColors(g, 16777215, 16777215, -1);
		String hintText;
		if (MenuScreen.menuType == 1) {
			// Type 1 shows the name of the selected row's current level, so subOptionNames needs a
			// row for each menu row. Type 0 looks up languageNames by key and the value stored for
			// the shown profile.
			hintText = MenuScreen.subOptionNames[MenuScreen.menuSelectedIdx][MenuScreen.menuItemLevels[MenuScreen.menuSelectedIdx]];
		} else {
			hintText = MenuScreen.languageNames[MenuScreen.orderIndices[MenuScreen.menuSelectedIdx]][Settings.values[MenuScreen.menuType_1][MenuScreen.orderIndices[MenuScreen.menuSelectedIdx]]];
		}
		Gui.drawClippedText(g, hintText, 120, 260, 202, 13, 1, (byte)0, true, 1);
	}
	
	public static void handleDynamicMenuInputs() {
		// Keys are tested in a fixed order, and only the first pressed key is handled on each
		// call.
		if (!GameCanvas.inputReady())
			return;
		if (GameCanvas.isKeyPressed(2048)) {  // previous profile
			if (MenuScreen.menuType == 0) {
				// Profiles wrap through 0..2. From profile 0, previous gives -1, which becomes 2.
				MenuScreen.menuType_1 = --MenuScreen.menuType_1 < 0 ? (byte) 2 : MenuScreen.menuType_1;
				MenuScreen.menuSelectedIdx = 0;
				// For profiles 0 and 2 the cursor then moves forward to the first selectable row.
				// With the current orderIndices that is row 7 (key 7), and scrollOffset becomes
				// max(0, 7 - 8 + 1) = 0.
				if (MenuScreen.menuType_1 == 2 || MenuScreen.menuType_1 == 0) {
					MenuScreen.menuSelectedIdx = ++MenuScreen.menuSelectedIdx >= MenuScreen.menuRows ? 0 : MenuScreen.menuSelectedIdx;
					while (!MenuScreen.isValidMenuItem(MenuScreen.orderIndices[MenuScreen.menuSelectedIdx]))
						MenuScreen.menuSelectedIdx = ++MenuScreen.menuSelectedIdx >= MenuScreen.menuRows ? 0 : MenuScreen.menuSelectedIdx;
				}
				// The view follows the selection, as the down key scrolls it.
				MenuScreen.scrollOffset = Math.max(0, MenuScreen.menuSelectedIdx - MenuScreen.pageRows * MenuScreen.pageColumns + 1);
			}
		} else if (GameCanvas.isKeyPressed(1024)) {  // next profile
			if (MenuScreen.menuType == 0) {
				// From profile 2, next gives 3, which wraps to 0.
				MenuScreen.menuType_1 = ++MenuScreen.menuType_1 >= 3 ? (byte) 0 : MenuScreen.menuType_1;
				MenuScreen.menuSelectedIdx = 0;
				if (MenuScreen.menuType_1 == 2 || MenuScreen.menuType_1 == 0) {
					MenuScreen.menuSelectedIdx = ++MenuScreen.menuSelectedIdx >= MenuScreen.menuRows ? 0 : MenuScreen.menuSelectedIdx;
					while (!MenuScreen.isValidMenuItem(MenuScreen.orderIndices[MenuScreen.menuSelectedIdx]))
						MenuScreen.menuSelectedIdx = ++MenuScreen.menuSelectedIdx >= MenuScreen.menuRows ? 0 : MenuScreen.menuSelectedIdx;
				}
				MenuScreen.scrollOffset = Math.max(0, MenuScreen.menuSelectedIdx - MenuScreen.pageRows * MenuScreen.pageColumns + 1);
			}
		} else if (GameCanvas.isKeyPressed(16388)) {  // up
			// Up wraps from row 0 to the last row. For restricted profiles it keeps stepping back
			// past rows whose key is not selectable.
			MenuScreen.menuSelectedIdx = --MenuScreen.menuSelectedIdx < 0 ? MenuScreen.menuRows - 1 : MenuScreen.menuSelectedIdx;
			if (MenuScreen.menuType == 0 && (MenuScreen.menuType_1 == 2 || MenuScreen.menuType_1 == 0)) {
				while (!MenuScreen.isValidMenuItem(MenuScreen.orderIndices[MenuScreen.menuSelectedIdx]))
					MenuScreen.menuSelectedIdx = --MenuScreen.menuSelectedIdx < 0 ? MenuScreen.menuRows - 1 : MenuScreen.menuSelectedIdx;
			}
			// keep the selection inside the visible page
			if (MenuScreen.menuSelectedIdx < MenuScreen.scrollOffset
					|| MenuScreen.menuSelectedIdx >= MenuScreen.scrollOffset + MenuScreen.pageRows * MenuScreen.pageColumns) {
				// After a wrap to the last row, the view scrolls so the last page shows: with 10
				// rows and a page of 8, scrollOffset = 9 - 8 + 1 = 2. A selection at or above the
				// offset then becomes the new top row.
				if (MenuScreen.menuSelectedIdx == MenuScreen.menuRows - 1)
					MenuScreen.scrollOffset = MenuScreen.menuSelectedIdx - MenuScreen.pageRows * MenuScreen.pageColumns + 1;
				if (MenuScreen.menuSelectedIdx >= 0 && MenuScreen.menuSelectedIdx <= MenuScreen.scrollOffset) {
					MenuScreen.scrollOffset = MenuScreen.menuSelectedIdx;
					return;
				}
			}
		} else if (GameCanvas.isKeyPressed(33024)) {  // down
			MenuScreen.menuSelectedIdx = ++MenuScreen.menuSelectedIdx >= MenuScreen.menuRows ? 0 : MenuScreen.menuSelectedIdx;
			if (MenuScreen.menuType == 0 && (MenuScreen.menuType_1 == 2 || MenuScreen.menuType_1 == 0)) {
				while (!MenuScreen.isValidMenuItem(MenuScreen.orderIndices[MenuScreen.menuSelectedIdx]))
					MenuScreen.menuSelectedIdx = ++MenuScreen.menuSelectedIdx >= MenuScreen.menuRows ? 0 : MenuScreen.menuSelectedIdx;
			}
			if (MenuScreen.menuSelectedIdx < MenuScreen.scrollOffset
					|| MenuScreen.menuSelectedIdx >= MenuScreen.scrollOffset + MenuScreen.pageRows * MenuScreen.pageColumns) {
				// Scrolls so the selection is the bottom visible row. A wrap to row 0 gives max(0,
				// 0 - 8 + 1) = 0.
				MenuScreen.scrollOffset = Math.max(0, MenuScreen.menuSelectedIdx - MenuScreen.pageRows * MenuScreen.pageColumns + 1);
				return;
			}
		} else {
			// Steps the value forward and wraps to 0 after the last name. For example, with 3
			// names, value 2 goes to 0. Type 0 writes Settings.values for the shown profile, and
			// type 1 writes menuItemLevels.
			if (GameCanvas.isKeyPressed(65536)) {  // cycle the selected value
				if (MenuScreen.menuType == 0) {
					int key = MenuScreen.orderIndices[MenuScreen.menuSelectedIdx];
					if (Settings.values[MenuScreen.menuType_1][key] + 1 < MenuScreen.dynamicSubMenu[key].length) {
						Settings.values[MenuScreen.menuType_1][key]++;
						return;
					}
					Settings.values[MenuScreen.menuType_1][key] = 0;
					return;
				}
				if (MenuScreen.menuItemLevels[MenuScreen.menuSelectedIdx] + 1 < MenuScreen.dynamicSubMenu[MenuScreen.menuSelectedIdx].length) {
					MenuScreen.menuItemLevels[MenuScreen.menuSelectedIdx]++;
					return;
				}
				MenuScreen.menuItemLevels[MenuScreen.menuSelectedIdx] = 0;
				return;
			}
			// Type 0 asks for confirmation through a dialog. Type 1 cancels GameCanvas.len and
			// returns to the game straight away.
			if (GameCanvas.isKeyPressed(131072)) {
				if (MenuScreen.menuType == 0) {
					GameCanvas.showDialog(27, GameCanvas.text(295), GameCanvas.text(466), 0);
					return;
				}
				GameCanvas.len.cancel();
				MenuScreen.selectedSubIdx = 0;
				GameCanvas.returnToGame();
				GameCanvas.redrawState = 3;
				GameCanvas.returnRequested = true;
				GameCanvas.nextState = 3;
				return;
			}
			// Type 0 sets state 3 and type 1 cancels GameCanvas.len. Both then reset the main-list
			// cursor and request a return to state 3.
			if (GameCanvas.isKeyPressed(262144)) {  // back
				if (MenuScreen.menuType == 0) {
					StateManager.setState(false, 3);
				} else {
					GameCanvas.len.cancel();
				}
				MenuScreen.selectedSubIdx = 0;
				GameCanvas.redrawState = 3;
				GameCanvas.returnRequested = true;
				GameCanvas.nextState = 3;
				GameCanvas.returnToGame();
			}
		}
	}
	
	public static void resetOptionSelections() {
		// Defaults for the ten type-1 rows. They must stay valid indices into the matching
		// dynamicSubMenu rows built by initMenu(1).
		byte[] defaultValues = new byte[] {2, 2, 4, 4, 0, 0, 0, 0, 2, 0};
		int i = 0;
		for (i = 0; i < 10; i++) {
			MenuScreen.menuItemLevels[i] = defaultValues[i];
		}
	}
	
	/**
	 * Resets the selection and scrollOffset. Type 0 opens on profile 1; type 1 builds ten rows
	 * that must line up with menuItemLevels.
	 */
	public static void initMenu(int type) {
		MenuScreen.menuSelectedIdx = 0;
		MenuScreen.scrollOffset = 0;
		MenuScreen.menuType = type;
		if (type == 0) {
			MenuScreen.menuType_1 = 1;
			MenuScreen.headerText = GameCanvas.text(452);
			// Type 0 labels and value names are indexed by option key, not by row, and the row
			// count is the length of orderIndices.
			MenuScreen.dynamicMenuArray = MenuScreen.configLabels;
			MenuScreen.dynamicSubMenu = MenuScreen.optionNames_1;
			MenuScreen.menuRows = MenuScreen.orderIndices.length;
		} else if (type == 1) {
			MenuScreen.menuType_1 = 0;
			MenuScreen.headerText = GameCanvas.text(453);
			String[] menuOptionItems = new String[] {
				GameCanvas.text(454), GameCanvas.text(455),
				GameCanvas.text(456), GameCanvas.text(457),
				GameCanvas.text(458), GameCanvas.text(459),
				GameCanvas.altText(285), GameCanvas.altText(286),
				GameCanvas.altText(287),
				GameCanvas.text(460)
			};
	
			MenuScreen.dynamicMenuArray = menuOptionItems;
			// Value names for each type-1 row, indexed by menuItemLevels. Rows 0 and 1 share
			// configLabels_4, and rows 2 and 3 share configLabels_5.
			MenuScreen.dynamicSubMenu = new String[][] {
				MenuScreen.configLabels_4, MenuScreen.configLabels_4,
				MenuScreen.configLabels_5, MenuScreen.configLabels_5,
				{GameCanvas.altText(70), GameCanvas.altText(69)},
				{GameCanvas.altText(70), GameCanvas.altText(69)},
				{GameCanvas.text(461), GameCanvas.text(462)},
				{GameCanvas.altText(70), GameCanvas.altText(69)},
				{GameCanvas.altText(288), GameCanvas.altText(289), GameCanvas.altText(290)},
				{GameCanvas.text(463), GameCanvas.text(464)}
			};
			MenuScreen.menuRows = MenuScreen.dynamicMenuArray.length;
		}
	}
	
	private static void paintItems(Graphics g, int bx, int by, int w, int h) {
		int maxWidth = 0;
		int len = MenuScreen.dynamicSubMenu.length;
		for (int l = 0; l < len; l++) {
			maxWidth = Math.max(maxWidth, TextRenderer.stringWidth(MenuScreen.dynamicMenuArray[l])
					+ Gui.maxTextWidthOf(MenuScreen.dynamicSubMenu[l]));
		}
		// s is the number of rows that can be drawn: 10 in either type.
		int s = 0;
		if (MenuScreen.menuType == 0)
			s = MenuScreen.orderIndices.length;
		else if (MenuScreen.menuType == 1)
			s = MenuScreen.menuItemLevels.length;
		int kk = 25;
		MenuScreen.pageRows = 8;
		MenuScreen.pageColumns = 1;
		for (int col = 0; col < 1; col++) {
			int idx;
			// Draws at most 8 rows starting at scrollOffset and stops after row index s - 1.
			for (int row = 0; row < 8 && (idx = col * 8 + row + MenuScreen.scrollOffset) <= s - 1; row++) {
				TextRenderer.setColors(g, 16179625, 16179625, -1);
				int xx = bx + col * 202;
				int yy = by + row * kk;
				if (MenuScreen.menuSelectedIdx == idx) {
					Gui.drawBorderRect(g, xx, yy - 6, 202, kk);
					TextRenderer.setColors(g, -5041, 16179625, -1);
				}
				// greyed out when the item cannot be selected for this profile
				if (MenuScreen.menuType == 0 && (MenuScreen.menuType_1 == 2 || MenuScreen.menuType_1 == 0) && !MenuScreen.isValidMenuItem(idx)) {
					TextRenderer.setColors(g, 11053224, 11053224, -1);
				}
				String label = "";
				String text = "";
				if (MenuScreen.menuType == 0) {
					// Type 0 maps the row through orderIndices to a key, then reads that key's
					// value for the shown profile.
					label = MenuScreen.dynamicMenuArray[MenuScreen.orderIndices[idx]];
					text = MenuScreen.dynamicSubMenu[MenuScreen.orderIndices[idx]][Settings.values[MenuScreen.menuType_1][MenuScreen.orderIndices[idx]]];
				} else if (MenuScreen.menuType == 1) {
					label = MenuScreen.dynamicMenuArray[idx];
					text = MenuScreen.dynamicSubMenu[idx][MenuScreen.menuItemLevels[idx]];
				}
				TextRenderer.drawString(g, label, xx + 6, by + row * kk, 4);
				TextRenderer.drawString(g, text, xx + 202 - 6, yy, 8);
			}
		}
	}
	
	/**
	 * The help text is wrapped at 220 px and drawn from line helpScroll at y 72. The up arrow
	 * shows when helpScroll > 0, and the down arrow while helpScroll + 16 is below lines[0].
	 */
	public static void paintMain(Graphics g) {
		Gui.drawLabelAt(g, -1, 3, GameCanvas.tableText(0, 150));
		Gui.drawTabItems(g, 5 , 40, 230, 230, 20, 0, 0, MenuScreen.slotIndex, MenuScreen.slotIds);
	
		GameCanvas.redrawState = 0;
		TextRenderer.setColors(g, 16179625, -13870883, -1);
		int[] lines = TextWrap.wrap(GameCanvas.helpText, 220);
		TextWrap.drawWrapped(g, GameCanvas.helpText, lines, 10, 72, GameCanvas.helpScroll, 16, 0, false);
		int arrowWidth = GameCanvas.font.charWidth(68);
		GameCanvas.arrows.resetFrame();
		if (GameCanvas.helpScroll > 0) {
			GameCanvas.arrows.paint(g, 240 - arrowWidth >> 1, 72, 2);
		}
		if (GameCanvas.helpScroll + 16 < lines[0]) {
			GameCanvas.arrows.paint(g, 240 - arrowWidth >> 1, 280, 0);
		}
	}
	
	/**
	 * Back returns to the game when flag 44 is set, and otherwise to page 0. Left and right move
	 * between tabs 0..2 without wrapping and refresh the ticker. Up and down scroll the help text
	 * by 2 within the same bounds paintMain uses.
	 */
	public static void handleMainInput() {
		if (!GameCanvas.inputReady())
			return;
		if (GameCanvas.isKeyPressed(262144)) {
			if (GameCanvas.checkFlag(44)) {
				MenuScreen.selectedSubIdx = 0;
				GameCanvas.redrawState = 3;
				GameCanvas.returnRequested = true;
				GameCanvas.nextState = 3;
				GameCanvas.returnToGame();
			} else {
				MenuScreen.loadPage(0);
				MenuScreen.headerVal = 214;
				GameCanvas.redrawState = 3;
			}
		}
		if (GameCanvas.isKeyPressed(4112)) {
			GameCanvas.redrawState = 3;
			if (MenuScreen.slotIndex > 0)
				MenuScreen.slotIndex--;
			GameCanvas.setTicker(GameCanvas.tableText(0, MenuScreen.slotColorIds[MenuScreen.slotIndex]), 190, 16);
		} else if (GameCanvas.isKeyPressed(8256)) {
			GameCanvas.redrawState = 3;
			if (MenuScreen.slotIndex < 2)
				MenuScreen.slotIndex++;
			GameCanvas.setTicker(GameCanvas.tableText(0, MenuScreen.slotColorIds[MenuScreen.slotIndex]), 190, 16);
		} else if (GameCanvas.isKeyPressed(16388)) {
			if (GameCanvas.helpScroll > 0)
				GameCanvas.helpScroll -= 2;
		} else if (GameCanvas.isKeyPressed(33024)) {
			int first = TextWrap.wrap(GameCanvas.helpText, 220)[0];
			if (GameCanvas.helpScroll + 16 < first)
				GameCanvas.helpScroll += 2;
		}
		// Starting at 200, 18 - 200 = -182, so the counter drops by 2 on each call until 18 minus
		// it exceeds the width of text 320, and then it resets to 200.
		if (18 - loginFlashDelay <= TextRenderer.stringWidth(GameCanvas.tableText(0, 320))) {
			loginFlashDelay -= 2;
		} else {
			loginFlashDelay = 200;
		}
	}
	
	private static void handleExitMenuInputs() {
		// Two entries, so up and down both toggle selectedSubIdx between 0 and 1.
		if (GameCanvas.isKeyPressed(16388)) {  // up
			if (MenuScreen.selectedSubIdx > 0)
				MenuScreen.selectedSubIdx--;
			else
				MenuScreen.selectedSubIdx = 1;
		} else if (GameCanvas.isKeyPressed(33024)) {  // down
			if (MenuScreen.selectedSubIdx < 1)
				MenuScreen.selectedSubIdx++;
			else
				MenuScreen.selectedSubIdx = 0;
		} else if (GameCanvas.isKeyPressed(196640)) {  // select
			switch (MenuScreen.selectedSubIdx) {
				case 0:
					// Runs the exit action before shutting the game state down.
					GameCanvas.runExitAction(GameCanvas.exitAction());
					GameState.shutdown();
					break;
				case 1:
					MenuScreen.selectedSubIdx = 0;
					MenuScreen.loadPage(0);
					break;
				default:
					break;
			}
		} else if (GameCanvas.isKeyPressed(262144)) {  // back
			MenuScreen.selectedSubIdx = 0;
			MenuScreen.loadPage(0);
		}
	}
	
	private static void handleSwitchMenuInputs() {
		// Moves through mainMenuItems with wraparound. Every key here forces a background rebuild.
		if (GameCanvas.isKeyPressed(16388)) {  // up
			if (MenuScreen.topDbIdx == 0)
				MenuScreen.topDbIdx = MenuScreen.mainMenuItems.length - 1;
			else
				MenuScreen.topDbIdx--;
			GameCanvas.redrawState = 3;
		} else if (GameCanvas.isKeyPressed(33024)) {  // down
			if (MenuScreen.topDbIdx == MenuScreen.mainMenuItems.length - 1)
				MenuScreen.topDbIdx = 0;
			else
				MenuScreen.topDbIdx++;
			GameCanvas.redrawState = 3;
		} else if (GameCanvas.isKeyPressed(196608)) {  // select
			switch (MenuScreen.mainMenuItems[MenuScreen.topDbIdx]) {
				case 7:
					Screens.open((byte)6);
					break;
				case 15:
					Screens.open((byte)60);
					break;
				case 16:
					Screens.open((byte)61);
					break;
				case 19:
					Screens.open((byte)62);
					break;
				case 20:
					Screens.open((byte)63);
					break;
				case 38:
					MenuScreen.loadPage(0);
					break;
				default:
					break;
			}
			GameCanvas.redrawState = 3;
		} else if (GameCanvas.isKeyPressed(262144)) {  // back
			MenuScreen.loadPage(0);
		}
	}
	
	/**
	 * The flag chooses online mode. Any open GameCanvas.len is closed first, and online is forced
	 * off when the network is unavailable. Online mode sets state 5 and connects with request 3,
	 * and offline mode disconnects.
	 */
	public static void setSoundEnabled(boolean online) {
		if (GameCanvas.len != null) {
			GameCanvas.len.close();
			GameCanvas.len = null;
		}
		if (!Network.isAvailable())
			online = false;
		GameCanvas.onlineMode = online;
		if (online) {
			StateManager.setState(false, 5);
			Network.connect(3);
			return;
		}
		Network.disconnect();
	}
	
	public static void addHistoryItem(HistoryItem item) {
		// Null items and items already present, as judged by Vector.contains, are ignored. When
		// the list already holds historySizes[3] entries, the oldest are removed from index 0
		// until there is room, so the size never goes past that limit.
		if (item != null && !MenuScreen.recentItems.contains(item)) {
			// drop the oldest entries once the limit is reached
			while (MenuScreen.recentItems.size() >= GameCanvas.historySizes[3])
				MenuScreen.recentItems.removeElementAt(0);
			MenuScreen.recentItems.addElement(item);
		}
	}
}
