/*
 * Handles one canvas-backed screen. It turns key codes into bit masks that the
 * isKey/isHeldKey/isKeyTapped checks test, and steps a staged asset-loading state machine that
 * spreads SpriteCache commands over many frames. Each frame it paints the world: renderWorld
 * redraws only the tile strips the camera newly exposes, copies the view out of a wrapping back
 * buffer, then gathers units, effects, panels, creatures and overlays into drawList, sorts it and
 * paints each actor at its map position minus the camera. The menu and dialog painters read shared
 * menu state (menuItems, cursorIndex, firstVisible, pageSize, visibleRows). Nearly every field is
 * static, so all methods share one set of state.
 */
import java.util.Vector;
import javax.microedition.lcdui.Graphics;

public final class Game extends Backdrop implements Tables {

    /**
     * Evaluated once when the class initializes; renderWorld uses it to lift hint text by whole
     * text lines.
     */
    public static int fontHeight = Game.mainFont.getHeight();

    public static boolean paused = false;

    public static boolean hasHint;

    /**
     * keyPressed compares it with lastTapTime, and the double-tap window is 500 of its units.
     */
    static long clock;

    public static Sprite canvasHost;

    private static Animation bgTheme;

    public static Animation buttonBlue;

    public static Animation arrowSprite;

    public static Animation buttonGreen;

    public static Animation buttonYellow;

    public static Animation activeSprite;

    public static Animation buttonGray;

    public static Animation backButton;

    public static Animation buttonExtra;

    private static Animation[] buttons;

    private static String hintText2;

    public static String messageTitle;

    public static String defaultLabel;

    public static String[] menuItems;

    /**
     * renderWorld draws the health bar and level title only while this is -1 and no confirm is
     * pending.
     */
    public static int curY;

    private static boolean drawnOnce;

    public static boolean[] enabledFlags;

    public static boolean confirmPending;

    /**
     * A value of zero or more picks localized string 327 + levelIndex as the on-screen title; a
     * negative value hides it.
     */
    public static byte levelIndex;

    public static ItemGrid dialogF;

    public static ItemGrid cacheA;

    public static ItemGrid cacheB;

    public static ItemGrid activePanel;

    public static String label;

    public static int actionType;

    /**
     * In renderWorld this caps how many units are gathered before the current unit is appended.
     */
    public static int bannerTimer;

    public static int[] colorTable;

    static String pendingName;

    public static boolean isLoaded;

    private static int labelHeight;

    static Graphics screenGraphics2;

    static int animFrame2;

    /**
     * keyPressed sets a bit and keyReleased clears it, so the bits that stay set belong to keys
     * currently held.
     */
    private static int pressCount;

    private static int releaseCount;

    public static int keyMask;

    /**
     * Mask of the most recent press; isHeldKey reports it only after isInitialized marks a repeat
     * press within the window.
     */
    private static int tapCount;

    private static long lastTapTime;

    private static boolean isInitialized;

    /**
     * Step counter for loading state 2; setState restarts it at 0.
     */
    private static int phaseA;

    private static int phaseB;

    /**
     * Load progress in percent, or -1 once state 2 has run all 28 steps.
     */
    private static int phaseC;

    /**
     * Step counter for loading state 5, counted from 0 through 10.
     */
    private static int phaseD;

    /**
     * Sub-stage of state 2's timed intro; it advances on animFrame2 thresholds.
     */
    private static int phaseE;

    private static int phaseF;

    private static int phaseG;

    private static int phaseH;

    private static int phaseI;

    private static int phaseJ;

    private static int phaseK;

    private static int phaseL;

    private static int phaseM;

    public static Vector drawList;

    public static Vector listB;

    public static Animation[] itemButtons;

    private static Animation themeCurrent;

    static String playerName;

    private static String[] imeiKeys;

    private static String[] imsiKeys;

    private static int[] intBuffer;

    private static int bufferIndex;

    static int pageSize;

    static int optionIndex;

    static String[] categoryNames;

    static int cursorIndex;

    static int firstVisible;

    static int visibleRows;

    static int callbackTarget;

    static int mapCols;

    static int mapRows;

    /**
     * The tile range drawn on the previous frame. renderWorld compares the new range with it to
     * draw only newly exposed strips.
     */
    private static int prevTileX0;

    private static int prevTileY0;

    private static int prevTileX1;

    private static int prevTileY1;

    /**
     * Set when the new tile range no longer overlaps the old one. It forces a redraw of the whole
     * visible range in the same frame and is then cleared.
     */
    static boolean awaitingConfirm;

    static int cameraX;

    static int cameraY;

    static Vector effectList;

    static Battle currentLevel;

    private static Animation progressBar;

    public static Animation healthBar;

    public static int wrapCount;

    private static int[] menuAssetIds;

    public static int loadIndex;

    private static int[] introAssetIds;

    static Vector overlayList;

    /**
     * Lists the units in listB that are not on currentLevel's team down the left edge, 30 px
     * apart, each with icon, frame, HP bar, MP bar and displayValue. It returns at once unless
     * option 2 has the value 2.
     */
    private static void drawPlayerBars() {
		if(OptionsMenu.getOptionValue(2) != 2) {
			return;
		}
		int idx = 0;
		int cy = 0;
		while(idx < listB.size()) {
			Battle unit = (Battle)listB.elementAt(idx);
			if(currentLevel.teamId != unit.teamId) {
				drawUnitIcon(screenGraphics2, unit, 10, 60 + cy * 30 + 1, 1);
				canvasHost.draw(14, 10, 60 + cy * 30, 0);
				int hpBar;
				// A non-positive maximum gives an empty bar rather than a division by zero;
				// otherwise the width scales to 36 px, e.g. hp 45 of 90 gives 18.
				if(unit.maxStats[4] <= 0) {
					hpBar = 0;
				} else {
					hpBar = unit.hp * 36 / unit.maxStats[4];
				}
				screenGraphics2.setColor(16711680);
				screenGraphics2.fillRect(32, 72 + cy * 30, hpBar, 1);
				int mpBar;
				if(unit.maxStats[5] <= 0) {
					mpBar = 0;
				} else {
					mpBar = unit.mp * 36 / unit.maxStats[5];
				}
				screenGraphics2.setColor(255);
				screenGraphics2.fillRect(32, 75 + cy * 30, mpBar, 1);
				TextDraw.setFontSize(2);
				TextDraw.drawText(screenGraphics2, "" + unit.displayValue, 42, 65 + cy * 30, 2);
				TextDraw.setFontSize((byte) 1);
				// cy counts only drawn units, so skipped teammates leave no gaps in the column.
				cy++;
			}
			idx++;
		}
	}

	public static void renderWorld() {
		if(FeatureFlags.isSupported()) {
			return;
		}
		screenGraphics2.setClip(0, 0, 320, 240);
		screenGraphics2.setColor(0xFFFFFF);
		screenGraphics2.fillRect(0, 0, 320, 240);
		int cx = cameraX;
		int cy = cameraY;
		// Tiles are 24 px; with cameraX 100 the view spans columns 100/24 = 4 through (100+319)/24
		// = 17.
		int x0 = cx / 24;
		int x1 = (cx + 320 - 1) / 24;
		int y0 = cy / 24;
		int y1 = (cy + 240 - 1) / 24;
		if(x0 < 0) {
			x0 = 0;
		} else if(x0 > mapCols - 1) {
			x0 = mapCols - 1;
		} else if(y0 < 0) {
			y0 = 0;
		} else if(y0 > mapRows - 1) {
			y0 = mapRows - 1;
		}
		// If the column range moved but still overlaps last frame's, only the strip entering on
		// the left or the right is drawn; with no overlap a full redraw is flagged.
		if(!awaitingConfirm && (x0 != prevTileX0 || x1 != prevTileX1)) {
			if(x1 >= prevTileX0 && x0 <= prevTileX1) {
				if(x0 < prevTileX0) {
					drawMapRegion(x0, y0, prevTileX0 - 1, y1);
				} else if(x1 > prevTileX1) {
					drawMapRegion(prevTileX1 + 1, y0, x1, y1);
				}
			} else {
				awaitingConfirm = true;
			}
		}
		// Same strip logic for rows. It is skipped once the column check has already flagged a
		// full redraw.
		if(!awaitingConfirm && (y0 != prevTileY0 || y1 != prevTileY1)) {
			if(y1 >= prevTileY0 && y0 <= prevTileY1) {
				if(y0 < prevTileY0) {
					drawMapRegion(x0, y0, x1, prevTileY0 - 1);
				} else if(y1 > prevTileY1) {
					drawMapRegion(x0, prevTileY1 + 1, x1, y1);
				}
			} else {
				awaitingConfirm = true;
			}
		}
		if(awaitingConfirm) {
			awaitingConfirm = false;
			drawMapRegion(x0, y0, x1, y1);
		}
		prevTileX0 = x0;
		prevTileY0 = y0;
		prevTileX1 = x1;
		prevTileY1 = y1;
		// The back buffer is 360 x 264 and wraps in both axes. The 320 x 240 view is copied from
		// it in one, two or four pieces, depending on whether its right edge, bottom edge or both
		// wrap.
		int ty0 = cy;
		int tx0 = cx;
		// Java's % keeps the sign of the dividend, so a negative y is shifted into range first.
		if(ty0 < 0) {
			ty0 = (ty0 % 264) + 264;
		}
		tx0 %= 360;
		ty0 %= 264;
		int tx1 = (cx + 320) % 360;
		// ty1 is built from the already wrapped ty0, e.g. cameraY 100 gives ty0 100 and ty1 340 %
		// 264 = 76. Since 76 < 100 the bottom wraps, and the view is drawn as 164 rows and then 76
		// rows.
		int ty1 = (ty0 + 240) % 264;
		if(tx1 > tx0) {
			if(ty1 > ty0) {
				drawClippedImage(tx0, ty0, 320, 240, 0, 0);
			} else {
				drawClippedImage(tx0, ty0, 320, 240 - ty1, 0, 0);
				drawClippedImage(tx0, 0, 320, ty1, 0, 240 - ty1);
			}
		} else if(ty1 > ty0) {
			drawClippedImage(tx0, ty0, 320 - tx1, 240, 0, 0);
			drawClippedImage(0, ty0, tx1, 240, 320 - tx1, 0);
		} else {
			drawClippedImage(tx0, ty0, 320 - tx1, 240 - ty1, 0, 0);
			drawClippedImage(tx0, 0, 320 - tx1, ty1, 0, 240 - ty1);
			drawClippedImage(0, ty0, tx1, 240 - ty1, 320 - tx1, 0);
			drawClippedImage(0, 0, tx1, ty1, 320 - tx1, 240 - ty1);
		}
		screenGraphics2.setClip(0, 0, 320, 240);
		if(currentLevel != null) {
			currentLevel.paintUnderlay(screenGraphics2);
		}
		// Selection starts with the lead unit when it is type zero, then takes recent entries from
		// OptionsMenu.recentItems, newest first, that are still in BaseScreen.units and on screen.
		Vector vec = new Vector();
		if(Battle.leadUnit != null && Battle.leadUnit.isTypeZero()) {
			vec.addElement(Battle.leadUnit);
		}
		for(int idx = 1; idx <= bannerTimer - vec.size(); idx++) {
			int i2 = OptionsMenu.recentItems.size() - idx;
			if(i2 < 0) {
				break;
			}
			Battle unit = (Battle)OptionsMenu.recentItems.elementAt(i2);
			if(BaseScreen.units.contains(unit) && unit.isOnScreen()) {
				vec.addElement(unit);
			}
		}
		// Remaining slots go to on-screen units of other teams. The candidates are sorted in mode
		// 3 only when there are more than needed, and the first 'need' of them are taken.
		if(vec.size() < bannerTimer) {
			Vector vec2 = new Vector();
			for(int idx = 0; idx < BaseScreen.units.size(); idx++) {
				Battle unit = (Battle)BaseScreen.units.elementAt(idx);
				if(unit != null && !vec.contains(unit) && currentLevel != null && unit.teamId != currentLevel.teamId
					&& unit.isOnScreen()) {
					vec2.addElement(unit);
				}
			}
			int need = bannerTimer - vec.size();
			if(need < vec2.size()) {
				StringUtil.sortRange(vec2, 0, vec2.size() - 1, 3);
			}
			for(int idx = 0; idx < need && idx < vec2.size(); idx++) {
				vec.addElement((Battle)vec2.elementAt(idx));
			}
		}
		// The current unit is appended unconditionally, so it is drawn even when every bannerTimer
		// slot is already used.
		vec.addElement(currentLevel);
		drawList = vec;
		for(int idx = 0; idx < effectList.size(); idx++) {
			Actor fx = (Actor)effectList.elementAt(idx);
			// Type 4 effects are included only while their EntryInfo visible flag is set.
			if(fx != null && fx.isOnScreen() && (fx.actorType != 4 || ((EntryInfo)fx).visible)) {
				drawList.addElement(fx);
			}
		}
		for(int idx = 0; idx < BaseScreen.panels.size(); idx++) {
			PanelScreen panel = (PanelScreen)BaseScreen.panels.elementAt(idx);
			if(panel != null && !vec.contains(panel) && panel.isOnScreen() && !panel.hidden) {
				drawList.addElement(panel);
			}
		}
		for(int idx = 0; idx < BaseScreen.creatures.size(); idx++) {
			Creature cr = (Creature)BaseScreen.creatures.elementAt(idx);
			if(cr.isOnScreen()) {
				drawList.addElement(cr);
			}
		}
		// updateSprites sees the list before overlays are added, so overlays are sorted and
		// painted but not passed to that update.
		updateSprites(drawList);
		for(int idx = 0; idx < overlayList.size(); idx++) {
			Actor ov = (Actor)overlayList.elementAt(idx);
			if(ov != null && ov.clipSet) {
				drawList.addElement(ov);
			}
		}
		// Mode 2 sets the paint order: later entries draw over earlier ones.
		StringUtil.sortRange(drawList, 0, drawList.size() - 1, 2);
		for(int idx = 0; idx < drawList.size(); idx++) {
			Actor act = (Actor)drawList.elementAt(idx);
			// Types 3 and 4 paint directly. Panels, creatures and units each bump their own Stats
			// counter.
			if(act.actorType == 3 || act.actorType == 4) {
				act.paint(screenGraphics2, act.originX - cameraX, act.originY - cameraY);
			} else if(act.isTypeOne()) {
				PanelScreen panel = (PanelScreen)act;
				panel.paint(screenGraphics2, panel.originX - cameraX, panel.originY - cameraY);
				Stats.counters[1]++;
			} else if(act.isTypeTwo()) {
				Creature cr = (Creature)act;
				cr.paint(screenGraphics2, cr.originX - cameraX, cr.originY - cameraY);
				Stats.counters[2]++;
			} else if(act.isTypeZero()) {
				Battle unit = (Battle)act;
				// Hidden units are skipped, except the current one, which is always painted.
				if(unit.hidden && unit != currentLevel) {
					continue;
				}
				unit.paint(screenGraphics2, unit.originX - cameraX, unit.originY - cameraY);
				Stats.counters[0]++;
			}
		}
		paintSprites(drawList);
		Stats.counters[6] = Stats.usedMemory();
		Stats.counters[4] = Stats.freeMemory();
		if(currentLevel != null) {
			currentLevel.paintOverlay(screenGraphics2);
			currentLevel.paintHud(screenGraphics2);
		}
		// Anchor for hint text and the theme animation: 65 px plus one text line above the current
		// unit, one more line when it has a caption, and 13 px higher for each hint drawn.
		int ox = currentLevel.originX - cameraX;
		int oy = currentLevel.originY - cameraY - 65 - fontHeight;
		if(currentLevel.caption != null && !currentLevel.caption.equals("")) {
			oy -= fontHeight;
		}
		// hasHint takes precedence, so hintText2 shows only when no generic hint is active.
		if(hasHint) {
			TextDraw.setTextColor(canvasGraphics, -597591, -13032703, 4);
			TextDraw.drawText(canvasGraphics, getLocalizedString(1, 220), ox, oy, 1);
			oy -= 13;
		} else if(Battle.hintVisible && hintText2 != null) {
			TextDraw.setTextColor(canvasGraphics, -597591, -13032703, 4);
			TextDraw.drawText(canvasGraphics, hintText2, ox, oy, 1);
			oy -= 13;
		}
		themeCurrent.update();
		themeCurrent.draw(screenGraphics2, ox, oy);
		drawHud();
		if(curY == -1 && !confirmPending) {
			healthBar.update();
			if(healthBar.frames > 0) {
				healthBar.draw(canvasGraphics, 0, 0, 0);
			}
			if(levelIndex >= 0) {
				TextDraw.setTextColor(canvasGraphics, 16179625, 0, -1);
				String s = getLocalizedString(0, 327 + levelIndex);
				TextDraw.drawText(canvasGraphics, s, 160, 150, 1);
			}
		}
		Popup.drawAll(screenGraphics2);
		drawnOnce = true;
	}

	/**
	 * labelHeight becomes 100 when choices are given and 166 when arr is null. wrapCount is how
	 * many times s's width fits into that height minus 10, and it is passed to setWrappedText with
	 * width 180. A null s leaves labelHeight set but wraps nothing.
	 */
	public static void showDialog(String s, String[] arr) {
		labelHeight = 100;
		labelHeight = 100 + (arr != null ? 0 : 66);
		if(s == null) {
			return;
		}
		wrapCount = (labelHeight - 10) / TextDraw.stringWidth(s);
		setWrappedText(s, 180, wrapCount);
	}

	private static void showOptionsMenu() {
		// Works on a copy, so the last entry can be replaced by localized string 39 without
		// altering menuItems.
		String[] items = new String[menuItems.length];
		for(int idx = 0; idx < menuItems.length; idx++) {
			items[idx] = menuItems[idx];
		}
		items[menuItems.length - 1] = getLocalizedString(0, 39);
		MenuRenderer.drawButtonDialog(canvasGraphics, defaultLabel, items, cursorIndex, 140, true, messageTitle, true);
	}

	private static void paintConfirm() {
		// Draws nothing unless the window of visibleRows entries starting at firstVisible is
		// non-empty and fits inside menuItems.
		if(visibleRows <= 0 || firstVisible + visibleRows >= menuItems.length + 1) {
			return;
		}
		String[] items = new String[visibleRows];
		for(int idx = firstVisible; idx < firstVisible + visibleRows; idx++) {
			items[idx - firstVisible] = menuItems[idx];
		}
		// The up and down arrow flags are off when the cursor sits on the first or last item; the
		// cursor is passed relative to the window.
		boolean bl = cursorIndex != 0;
		boolean bl2 = cursorIndex != menuItems.length - 1;
		MenuRenderer.drawDialog(canvasGraphics, defaultLabel, items, cursorIndex - firstVisible, 300, true, messageTitle, true, true, true, bl, bl2);
	}

	/**
	 * Falls back to showEmptyMenu when there is no page, no items or no categories.
	 */
	private static void showFullMenu() {
		if(pageSize <= 0 || menuItems == null || categoryNames == null || categoryNames.length <= 0) {
			showEmptyMenu();
			return;
		}
		String[] items = new String[pageSize];
		// Slots past the end are padded with "", e.g. 5 items, pageSize 4, firstVisible 2 gives
		// items 2, 3, 4 and "".
		for(int idx = firstVisible; idx < firstVisible + pageSize; idx++) {
			if(idx < menuItems.length) {
				items[idx - firstVisible] = menuItems[idx];
			} else {
				items[idx - firstVisible] = "";
			}
		}
		// Scroll arrows appear only when the items exceed one page.
		boolean bl = cursorIndex != 0 && menuItems.length > pageSize;
		boolean bl2 = cursorIndex != menuItems.length - 1 && menuItems.length > pageSize;
		MenuRenderer.drawFullDialog(canvasGraphics, null, defaultLabel, items, cursorIndex - firstVisible, categoryNames,
			optionIndex, 300, true, messageTitle, true, true, true, bl, bl2);
	}

	public static void drawMessage(Graphics g, String s) {
		drawHeader(g, s, 0);
	}

	/**
	 * Draws frame 71 of canvasHost centred at (160, 35), with the text centred just below at y 46.
	 */
	private static void drawHeader(Graphics g, String s, int i) {
		canvasHost.draw(g, 71, 160, 35, 0);
		TextDraw.setTextColor(g, -597591, -13032703, 4);
		TextDraw.drawText(g, s, 160, 46, 3);
	}

	/**
	 * True only while the last key pressed was pressed again within the double-tap window.
	 */
	public static boolean isHeldKey(int key) {
		if(isInitialized) {
			if((tapCount & key) != 0) {
				return true;
			}
			return false;
		}
		return false;
	}

	public static boolean isKeyDown(int key) {
		if((keyMask & key) != 0) {
			return true;
		}
		return false;
	}

	public static boolean isKeyTapped(int key) {
		// Requires the key's bit in both releaseCount and pressCount.
		if((releaseCount & key) != 0 && (pressCount & key) != 0) {
			return true;
		}
		return false;
	}

	public static boolean anyKeyPressed() {
		if(keyMask != 0) {
			return true;
		}
		return false;
	}

	/**
	 * Clears every key mask and the double-tap flag, so input from before the reset cannot trigger
	 * actions.
	 */
	public static void resetKeys() {
		pressCount = 0;
		keyMask = 0;
		releaseCount = 0;
		tapCount = 0;
		isInitialized = false;
	}

	protected final void keyPressed(int key) {
		int mask = keyToMask(key);
		pressCount |= mask;
		int doubleTapDelay = 500;
		// A repeat press of the same key within 500 clock units sets isInitialized and returns
		// without updating lastTapTime. A third press is therefore still timed from the first.
		if(mask == tapCount && clock - lastTapTime < 500) {
			isInitialized = true;
			return;
		}
		// Any other press becomes the new tap candidate and clears the repeat flag.
		tapCount = mask;
		lastTapTime = clock;
		isInitialized = false;
	}

	protected final void keyRepeated(int key) {
	}

	protected final void keyReleased(int key) {
		int mask = keyToMask(key);
		// Only the held-state bits are cleared; tapCount and isInitialized keep the last press.
		pressCount &= ~mask;
	}

	/**
	 * Each digit code shares its bit with one letter code: '0' to '9' map to bits 0 to 9, '#' to
	 * 1024 and '*' to 2048. Codes -1 to -7 map to bits 12 to 18. Any other code maps to 0 and so
	 * sets no bit.
	 */
	private static int keyToMask(int code) {
		switch(code) {
			case 48: // '0'
			case 109: // 'm'
				return 1;
			case 49: // '1'
			case 114: // 'r'
				return 2;
			case 50: // '2'
			case 116: // 't'
				return 4;
			case 51: // '3'
			case 121: // 'y'
				return 8;
			case 52: // '4'
			case 102: // 'f'
				return 16;
			case 53: // '5'
			case 103: // 'g'
				return 32;
			case 54: // '6'
			case 104: // 'h'
				return 64;
			case 55: // '7'
			case 118: // 'v'
				return 128;
			case 56: // '8'
			case 98: // 'b'
				return 256;
			case 57: // '9'
			case 110: // 'n'
				return 512;
			case 42: // '*'
			case 117: // 'u'
				return 2048;
			case 35: // '#'
			case 106: // 'j'
				return 1024;
			case -1:
				return 16384;
			case -2:
				return 32768;
			case -5:
				return 65536;
			case -6:
				return 131072;
			case -7:
				return 262144;
			case -4:
				return 8192;
			case -3:
				return 4096;
		}
		return 0;
	}

	/**
	 * Switches the loading state, restarts its step counter and resets FeedbackFx; phaseD is left
	 * unchanged.
	 */
	private static void setState(int i) {
		phaseB = i;
		phaseA = 0;
		FeedbackFx.reset();
	}

	private static void updateState() {
		boolean flag = false;
		// State 22 does nothing; states 2 and 5 run one loading step per call.
		switch(phaseB) {
			case 22: // '\026'
				return;
			case 2: // '\002'
				switch(phaseA) {
					case 1: // '\001'
						SpriteCache.clearCommands();
						SpriteCache.addCommand(8);
						SpriteCache.addCommands(introAssetIds);
						loadIndex = 0;
					// fall through

					case 2: // '\002'
					case 3: // '\003'
					case 4: // '\004'
					case 5: // '\005'
					case 6: // '\006'
					case 7: // '\007'
					case 8: // '\b'
					case 9: // '\t'
					case 10: // '\n'
					case 11: // '\013'
					case 12: // '\f'
					case 13: // '\r'
					case 14: // '\016'
					case 15: // '\017'
						// Steps 1 to 15 each run a fifteenth of the queue; step 1 first queues the
						// commands and then falls through. Integer division can leave a remainder,
						// which step 16 runs.
						int n = SpriteCache.getCommandCount() / 15;
						for(int j = 0; j < n; j++) {
							SpriteCache.runCommand(false, loadIndex++);
						}

						break;
					case 16: // '\020'
						while(loadIndex < SpriteCache.getCommandCount()) {
							SpriteCache.runCommand(false, loadIndex++);
						}
						break;
					case 17: // '\021'
						FeedbackFx.process();
						break;
					case 27: // '\033'
						canvasHost = SpriteCache.getSprite(10);
						SpriteCache.getSprite(206);
						ensureBackBuffer();
						break;
				}
				// Progress in percent, e.g. phaseA 14 gives 50. Reaching step 28 gives -1, which
				// lets phaseE stage 3 load the level.
				phaseC = ++phaseA < 28 ? (phaseA * 100) / 28 : -1;
				// Stages 0 to 2 wait 20, 40 and 20 animFrame2 ticks in turn; stage 3 waits for
				// loading to finish.
				switch(phaseE) {
					case 0: // '\0'
						if(animFrame2 > 20) {
							animFrame2 = 0;
							phaseE = 1;
						}
						break;
					case 1: // '\001'
						if(animFrame2 > 40) {
							animFrame2 = 0;
							phaseE = 2;
						}
						break;
					case 2: // '\002'
						if(animFrame2 > 20) {
							animFrame2 = 0;
							phaseE = 3;
						}
						break;
					case 3: // '\003'
						if(phaseC < 0) {
							loadLevel(phaseB);
							phaseE = 0;
							animFrame2 = 0;
							hideOverlay();
						}
						break;
				}
				return;
			case 5: // '\005'
				switch(phaseD) {
					case 0: // '\0'
						ensureBackBuffer();
						break;
					case 1: // '\001'
						SpriteCache.clearCommands();
						SpriteCache.addCommandRange(29, 49);
						SpriteCache.addCommandRange(50, 66);
						SpriteCache.addCommandRange(22, 28);
						SpriteCache.addCommandRange(77, 83);
						SpriteCache.addCommandRange(285, 287);
						SpriteCache.addCommands(menuAssetIds);

						loadIndex = 0;
					// fall through

					case 2: // '\002'
					case 3: // '\003'
					case 4: // '\004'
					case 5: // '\005'
					case 6: // '\006'
					case 7: // '\007'
						// Each of these steps runs a sixth of the queue; step 8 runs whatever
						// remains.
						int k = SpriteCache.getCommandCount() / 6;
						for(int l = 0; l < k; l++) {
							SpriteCache.runCommand(false, loadIndex++);
						}

						break;
					case 8: // '\b'
						while(loadIndex < SpriteCache.getCommandCount()) {
							SpriteCache.runCommand(false, loadIndex++);
						}
						break;
					case 9: // '\t'
						Backdrop.loadResource("/6");
						for(int i1 = 0; i1 < 3; i1++) {
							// rangeTable holds inclusive start/end pairs, one per sprite 74 to 76.
							// Each string in a range is stored at its offset from that range's
							// start.
							for(int i2 = rangeTable[i1 << 1]; i2 <= rangeTable[(i1 << 1) + 1]; i2++) {
								SpriteCache.getSprite(i1 + 74).setText(i2 - rangeTable[i1 << 1],
									Backdrop.getText(i2));
							}

						}

						for(int j1 = 0; j1 < 3; j1++) {
							SpriteCache.getSprite(71).setText(j1, Backdrop.getText(j1 + 29));
						}

						for(int k1 = 0; k1 < 2; k1++) {
							SpriteCache.getSprite(72).setText(k1, Backdrop.getText(k1 + 32));
						}

						for(int l1 = 0; l1 < 2; l1++) {
							SpriteCache.getSprite(73).setText(l1, Backdrop.getText(l1 + 34));
						}

						Backdrop.flushAssets();
						break;
					case 10: // '\n'
						if(buttonExtra == null) {
							buttonExtra = new Animation(SpriteCache.getSprite(19), 0);
							buttonExtra.visible = false;
						}
						break;
				}
				// phaseD 10 shows 100 percent. On the next call phaseD becomes 11, resets to 0 and
				// loads the level.
				phaseC = ++phaseD * 100 / 10;
				if(phaseD > 10) {
					phaseD = 0;
					flag = true;
				}
				if(flag) {
					loadLevel(phaseB);
					hideOverlay();
				}
				break;
		}
	}

	/**
	 * Clears the screen, draws sprite 8 when it is cached and, if important, draws localized
	 * string 235 followed by playerName at the top-left.
	 */
	static void drawLoading(Graphics g, boolean important) {
		g.setClip(0, 0, 320, 240);
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, 320, 240);
		Sprite spr;
		if((spr = SpriteCache.getSprite(8)) != null) {
			spr.draw(g, 0, 0, 0, 0, 0, 0);
		}
		if(important) {
			TextDraw.setTextColor(g, 16777215, -13220618, 4);
			TextDraw.drawText(g, (new StringBuffer()).append(getLocalizedString(1, 235)).append(playerName).toString(),
				2, 2, 4);
		}
	}

	static void drawFrame(int x, int y, int w, int h) {
		if(OptionsMenu.getOptionValue(8) == 0) {
			return;
		}
		// Re-seeds the phase values when phaseG is non-positive or phaseK is at most 1, then
		// passes phaseF on. Nothing is done while option 8 is 0.
		if(phaseG <= 0 || phaseK <= 1) {
			phaseF = phaseG = 5;
			phaseH = phaseJ = phaseK = phaseI = 1;
		}
		Backdrop.setPhase(phaseF);
	}

	/**
	 * Scrolls by the difference from the last target and stores the new target, so repeated calls
	 * with the same target do not move the view.
	 */
	private static void scrollView(int targetX, int targetY) {
		Backdrop.scrollBy(targetX - phaseL, targetY - phaseM);
		phaseL = targetX;
		phaseM = targetY;
	}

	/**
	 * True when the current intBuffer entry exceeds 20.
	 */
	private static boolean isReady() {
		if(intBuffer[bufferIndex] > 20) {
			return true;
		}
		return false;
	}

	/**
	 * Every animation except progressBar is built from canvasHost frames, so canvasHost must be
	 * loaded first (state 2, step 27). itemButtons must already be allocated, since only its slots
	 * are filled.
	 */
	private static void initButtons() {
		themeCurrent = new Animation(canvasHost, 32);
		themeCurrent.visible = true;
		bgTheme = new Animation(canvasHost, 18);
		bgTheme.visible = true;
		buttonBlue = new Animation(canvasHost, 1);
		buttonBlue.visible = true;
		arrowSprite = new Animation(canvasHost, 3);
		arrowSprite.visible = true;
		buttons = new Animation[8];
		for(int i = 0; i < 8; i++) {
			buttons[i] = new Animation(canvasHost, i + 24);
			buttons[i].visible = true;
		}

		for(int j = 0; j < itemButtons.length; j++) {
			itemButtons[j] = new Animation(canvasHost, j + 21);
			itemButtons[j].visible = true;
		}

		buttonGreen = new Animation(canvasHost, 4);
		buttonGreen.visible = true;
		buttonYellow = new Animation(canvasHost, 2);
		buttonYellow.visible = true;
		activeSprite = new Animation(canvasHost, 16);
		activeSprite.visible = true;
		buttonGray = new Animation(canvasHost, 19);
		buttonGray.visible = true;
		backButton = new Animation(canvasHost, 20);
		backButton.visible = true;
		progressBar = new Animation(SpriteCache.getSprite(11));
	}

	private static String getSystemInfo() {
		String s = "";
		// Tries each property key in order and keeps the first value longer than one character.
		// Exceptions count as an empty result.
		for(int i = 0; i < imeiKeys.length; i++) {
			try {
				s = System.getProperty(imeiKeys[i]);
			} catch(Exception _ex) {
				s = "";
			}
			if(s != null && s.length() > 1) {
				break;
			}
		}

		String s2 = "";
		for(int j = 0; j < imsiKeys.length; j++) {
			try {
				s2 = System.getProperty(imsiKeys[j]);
			} catch(Exception _ex) {
				s2 = "";
			}
			if(s2 != null && s2.length() > 1) {
				break;
			}
		}

		// If no key yields a value, the last lookup's result is appended, and StringBuffer writes
		// "null" for a null String.
		return (new StringBuffer()).append(s).append(" | ").append(s2).toString();
	}
}
