/*
 * Holds the shared static UI state for the game's screens: a loading overlay, tutorial step
 * tracking, table-driven menus, option dialogs, a paged score table and paged wrapped text. Menu
 * selections go through handleMenuAction, which turns each item id into a packet sent through
 * board, a state-stack change, or another menu; goBackMenu maps each menu id to its parent.
 * Showing or hiding the overlay sets drawState and animFrame to 3 and sets awaitingConfirm. The
 * score table and text pagers share one rule: a ceiling division of an item count by a page size.
 */
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class Game extends Backdrop implements Tables {

	/**
	 * Measured once, when the class is initialized, from the inherited smallFont.
	 */
	public static int fontHeight = smallFont.getHeight();

	public static boolean needsRedraw2 = false;

	public static boolean gameStarted;

	public static boolean whetherPause;

	public static IconSheet icons;

	public static Animation activeSprite;

	public static Animation bgAnim;

	public static Animation overlayAnim;

	static String pendingText;

	static int pendingValue;

	public static Image screenImage;

	public static Graphics screenGraphics;

	public static int drawState;

	public static int animFrame;

	public static boolean isLoaded;

	public static Vector localList;

	public static int remaining;

	public static int[] itemIds;

	public static String infoTitle;

	public static String detailText;

	public static String defaultLabel;

	public static String[] optionLabels;

	public static int[] optionIds;

	public static int[] optionValues;

	public static int[] optionFlags;

	public static int curY;

	/**
	 * drawTutorialHint reads stateStack[stateIndex] as the current top state; 30 is the state that
	 * goBackMenu and several menu actions reset to.
	 */
	private static int[] stateStack;

	private static byte stateIndex;

	public static byte fadeOffset;

	static int enemyScore;

	static int[] extraValues;

	public static ViewPanel mainPanel;

	public static ViewPanel sidePanel;

	public static boolean isLogRegion;

	public static int itemBindIndex;

	public static int walkThroughTableId;

	public static Vector logList;

	static int loadingTicks;

	public static int selectedBit;

	public static PacketHandler board;

	public static Vector battleList;

	public static Vector itemsList;

	static int stepCounter;

	static boolean awaitingConfirm;

	static Battle currentLevel;

	static BaseScreen activeDialog;

	static int selectedIndex;

	public static boolean featureLocked;

	private static boolean overlayVisible;

	private static int overlayKind;

	/**
	 * Read in pairs: index 2*step-1 holds a marker kind (128, 129 or 130) and index 2*step holds
	 * an offset compared against a limit. Element 0 picks the hint arrow side, and the last
	 * element is matched in advanceTutorial.
	 */
	public static int[] tutorialSteps;

	public static boolean tutorialActive;

	public static int tutorialStep;

	public static boolean hintsEnabled;

	public static Animation hintArrow;

	public static boolean hintVisible;

	public static boolean hintsDirty;

	/**
	 * Indexed by menu id in openMenu; the chosen row itself becomes menuItems.
	 */
	private static int[][] menuTables;

	private static int currentMenu;

	private static int menuCursor;

	private static int[] menuItems;

	/**
	 * True when menuItems is a row of menuTables, false when openEntriesMenu built menuItems and
	 * menuLabels from the entry arrays.
	 */
	private static boolean menuFromTable;

	private static String[] menuLabels;

	public static String dialogTitle;

	public static boolean useAltCloseLabel;

	private static int dialogOptionCount;

	private static int dialogHeight;

	private static int dialogButton1;

	private static int dialogButton2;

	private static int dialogSingleButton;

	private static int dialogWidth;

	/**
	 * entryNames and entryScores are parallel: openEntriesMenu pairs them by index.
	 */
	public static String[] entryNames;

	public static int[] entryScores;

	public static String[] footerLabels;

	public static int rankMode;

	public static String headerText;

	/**
	 * entryTexts, entryRanks, entryTimes, entryLevels and entryBonus are parallel arrays indexed
	 * by entry; entryCount bounds how many the score table reads, four per page.
	 */
	public static int entryCount;

	public static String[] entryTexts;

	public static int[] entryRanks;

	public static long[] entryTimes;

	public static short[] entryLevels;

	public static int[] entryBonus;

	private static int currentPage;

	private static int pageCount;

	public static int charOffset;

	public static int textPageCount;

	public static int textPage;

	public static int linesPerPage;

	private static int wrapWidth;

	public static int textCursor;

	public static String pageText;

	// Loading text followed by 0 to 3 animated dots
	private static void drawLoadingOverlay(Graphics g) {
		if (!overlayVisible) {
			return;
		}
		Painter.fill(g, 0, 0, -1);
		// Cycles 0 to 3 dots, changing every 10 ticks: at 25 ticks 25/10=2, 2%4=2 dots; at 40
		// ticks 4%4=0 dots. showOverlay zeroes loadingTicks so each overlay starts with none.
		int dots = loadingTicks / 10 % 4;
		String text = "" + getLocalizedString(1, 277);
		for (int i = 0; i < dots; i++) {
			text = text + "\u3002";
		}
		UiDraw.drawNotice(g, text, 140, 30, false, null, true);
	}

	public static boolean isOverlayVisible() {
		return overlayVisible;
	}

	public static void showOverlay(int type) {
		// Hiding first means replacing a kind-8 overlay still resets Arena.state.
		hideOverlay();
		overlayVisible = true;
		overlayKind = type;
		loadingTicks = 0;
		drawState = 3;
		animFrame = 3;
		awaitingConfirm = true;
	}

	public static void showOverlayDefault() {
		showOverlay(0);
	}

	public static void hideOverlay() {
		// Returns early so hiding an overlay that is not shown leaves drawState, animFrame and
		// awaitingConfirm untouched.
		if (!overlayVisible)
			return;

		// Only kind 8 has a side effect beyond this class when it closes.
		if (overlayKind == 8)
			Arena.state = 0;

		overlayVisible = false;
		overlayKind = 0;

		drawState = 3;
		animFrame = 3;
		awaitingConfirm = true;
	}

	public static int getOverlayKind() {
		return overlayKind;
	}

	public static void resetTutorial() {
		tutorialSteps = null;
		tutorialActive = false;
		tutorialStep = 0;
	}

	public static void advanceTutorial(int type) {
		// With five entries, steps 0 and 1 pass 2*step+1<5 and just advance; at step 2, 2*2+1==5,
		// so the tutorial ends only if type matches the last entry. Otherwise it stays on that
		// step.
		if (tutorialSteps == null) {
			return;
		} else if ((tutorialStep << 1) + 1 < tutorialSteps.length) {
			tutorialStep++;
			return;
		} else if ((tutorialStep << 1) + 1 == tutorialSteps.length) {
			if (tutorialSteps[tutorialSteps.length - 1] == type) {
				tutorialActive = false;
			}
		}
	}

	public static void rewindTutorial() {
		// Decrements without a check; handleMenuAction calls this for back items 12 and 13 instead
		// of advancing.
		tutorialStep--;
	}

	private static void drawTutorialHint() {
		// Draws only on step 0 and only while the top state is 30. tutorialSteps[0]==0 puts the
		// arrow at x=5, any other value at x=285, both at y=192; the animation is restarted before
		// each draw.
		if (tutorialActive && tutorialStep == 0) {
			Graphics g = Backdrop.buffer;
			boolean isLeft = (tutorialSteps[0] == 0);
			if (stateStack[stateIndex] == 30) {
				hintArrow.restart();
				if (isLeft) {
					hintArrow.draw(g, 5, 192, 0);
					return;
				}
				hintArrow.draw(g, 285, 192, 0);
			}
		}
	}

	public static void drawTutorialArrow(Graphics g, int x, int y, int w, int h,
			int limit) {
		if (tutorialActive && tutorialSteps != null && tutorialStep > 0
				&& tutorialStep < tutorialSteps.length) {
			// For step 1 this reads the pair at indices 1 and 2. Kinds 128 and 130 draw a button,
			// and the clip is then reset to the full 320x240 area so later drawing is not cut off.
			if (tutorialSteps[(tutorialStep << 1) - 1] == 128
					|| tutorialSteps[(tutorialStep << 1) - 1] == 130) {
				int offset = tutorialSteps[tutorialStep << 1];
				if (offset < limit) {
					drawState = 3;

					UiDraw.drawButton(g, x, y + 2, h, w, 1);

					g.setClip(0, 0, 320, 240);
				}
			}
		}
	}

	public static void drawTutorialMarker(Graphics g, int limit) {
		if (tutorialActive && tutorialSteps != null && tutorialStep > 0 && tutorialStep < tutorialSteps.length) {
			// Kind 129 marks a list row instead of a button; the offset is drawn only when it is
			// below limit.
			if (tutorialSteps[(tutorialStep << 1) - 1] == 129) {
				int offset = tutorialSteps[tutorialStep << 1];
				if (offset < limit) {
					UiDraw.drawSelectionHighlight(g, limit, 135, offset);
				}
			}
		}
	}

	public static void resetHints() {
		hintsEnabled = true;
		hintVisible = false;
		curY = 0;
		hintsDirty = true;
	}

	// Every byte is XORed with 0xBB
	public static byte[] xorDecode(byte[] data) {
		// Writes into a new array, so the input is left as it was. Applying the same XOR twice
		// gives back the original bytes.
		byte[] result = new byte[data.length];
		for (int i = 0; i < data.length; i++) {
			result[i] = (byte) (data[i] ^ 0xbb);
		}
		return result;
	}

	public static void openMenu(int menuId) {
		// menuItems is assigned this table row itself, not a copy, and the cursor starts at 0;
		// state 10 then shows the menu.
		int[] levels = menuTables[menuId];

		currentMenu = menuId;
		menuCursor = 0;
		menuItems = levels;
		menuFromTable = true;

		resetStateStack(10);
	}

	public static void openSettingsMenu(int menuId) {
		int[] levels = { 85, 86, 87, 92, 108, 39 };

		// The cast throws ClassCastException unless activeDialog holds a Battle.
		Arena.open((Battle) activeDialog,
				levels);
	}

	public static void openEntriesMenu() {
		if (entryScores == null) {
			return;
		}

		// One item per score plus a final close item. For three scores: indices 0 to 2 hold the
		// scores with labels such as "1.name", and index 3 holds id 16777230. entryNames needs at
		// least as many elements as entryScores.
		int levels = entryScores.length + 1;

		menuItems = new int[levels];
		menuLabels = new String[levels];

		for (int ih = 0; ih < levels; ++ih) {
			if (ih == levels - 1) {
				menuItems[ih] = 16777230;

				menuLabels[ih] = getLocalizedString(1, 14);
			} else {

				menuItems[ih] = entryScores[ih];

				menuLabels[ih] = "" + (ih + 1) + "."
						+ entryNames[ih];
			}
		}
		menuCursor = 0;
		// Menu 17 marks this built list; handleMenuAction checks for it before the shared switch.
		currentMenu = 17;
		menuFromTable = false;
		resetStateStack(10);
	}

	private static void openStartMenu() {
		// Flag 2048 selects start menu 1 over menu 0, and the tutorial resumes at step 1.
		if (hasFlag(2048)) {
			openMenu(1);
		} else {
			openMenu(0);
		}
		tutorialStep = 1;
	}

	private static void goBackMenu() {
		boolean isSubMenu = (currentMenu == 8 || currentMenu == 9
				|| currentMenu == 10 || currentMenu == 11);

		// Top-level menus close the dialog and return to state 30. Ids up to 7 return to the start
		// menu, 8 to 11 reopen menu 4, 16 goes to 9, 14 to 3 and 13 to 12. Any other id does
		// nothing.
		if (currentMenu == 0 || currentMenu == 1 || currentMenu == 15
				|| currentMenu == 18 || currentMenu == 19
				|| currentMenu == 12 || currentMenu == 17) {
			clearCurrentDialog();

			resetStateStack(30);
			tutorialStep = 0;
		} else if (currentMenu <= 7) {
			openStartMenu();
			tutorialStep = 1;
		} else {
			if (isSubMenu) {
				openMenu(4);
			} else if (currentMenu == 16) {
				openMenu(9);
			} else if (currentMenu == 14) {
				openMenu(3);
			} else if (currentMenu == 13) {
				openMenu(12);
			}
		}
	}

	private static void handleMenuAction(int slotIndex) {
		// slotIndex is the selected item's id, not its position; the tutorial is matched against
		// the cursor position instead.
		if (slotIndex != 12 && slotIndex != 13) {
			advanceTutorial(menuCursor);
		} else {
			rewindTutorial();
		}

		if (currentMenu == 17) {
			// In the entries list, 16777228 goes back and 16777230 closes; any other value is a
			// score from entryScores and is sent with sendEntry.
			if (slotIndex == 16777228) {
				goBackMenu();
				return;
			}

			if (slotIndex == 16777230) {
				clearCurrentDialog();

				resetStateStack(30);
				tutorialStep = 0;
				return;
			}

			board.sendEntry(slotIndex);
			showOverlay(0);
			return;
		}

		switch (slotIndex) {
			case 1:
				board.sendState3006(415);
				goBackMenu();
				break;
			case 2:
				openMenu(3);
				break;
			case 3:
				board.sendByteRange((byte) 0, 0, (byte) 0);
				break;
			case 4:
				openMenu(4);
				break;
			case 5:
				resetStateStack(57);
				break;
			case 6:
				// Cases 6, 28, 32 and 46 share one pattern: they bind Arena.battle, send
				// sendState3006 with their own code, close the dialog, return to state 30 and
				// restart the tutorial at step 0.
				Arena.battle = currentLevel;
				board.sendState3006(402);

				clearCurrentDialog();

				resetStateStack(30);
				tutorialStep = 0;
				break;
			case 7:
				openMenu(6);
				break;
			case 8:
				openMenu(7);
				break;
			case 9:
				resetStateStack(17);
				break;
			case 10:
				showText(getLocalizedString(0, 385));

				clearCurrentDialog();
				break;
			case 11:
				board.sendFlush(3300);

				clearCurrentDialog();
				break;
			case 12:
			case 13:
				goBackMenu();
				break;
			case 15:
				if (hasFlag(2048)) {
					resetStateStack(45);
				}
				break;
			case 16:
				// Cases 16 to 18 drop activeDialog before requesting list kinds 0, 1 and 4.
				if (activeDialog != null) {
					activeDialog = null;
				}
				board.requestList(0, 0, true);
				break;
			case 17:
				if (activeDialog != null) {
					activeDialog = null;
				}
				board.requestList(1, 0, true);
				break;
			case 18:
				if (activeDialog != null) {
					activeDialog = null;
				}
				board.requestList(4, 0, true);
				break;
			case 19:
				board.sendFlush(3101);
				break;
			case 20:
				board.sendStartup();
				stepCounter = 0;
				resetStateStack(31);
				break;
			case 23:
				setScene(1, true);
				break;
			case 24:
				setScene(0, true);
				break;
			case 25:
				// Builds a three-column table with one row per non-global skill, in the order of
				// Skill.skills, skipping null entries, then shows it in state 56.
				TableView.setColumns(
						new String[] { getLocalizedString(1, 670),
								getLocalizedString(1, 291),
								getLocalizedString(1, 671) },
						new int[] { 2, 1, 3 }, 0);
				TableView.listType = 0;
				TableView.title = getLocalizedString(1, 672);
				TableView.subtitle = getLocalizedString(1, 673);
				for (int i = 0; i < Skill.skills.size(); i++) {
					Skill skill = (Skill) Skill.skills.elementAt(i);
					if (skill != null) {
						if (!skill.isGlobalSkill()) {
							String[] params = new String[3];
							params[0] = "" + skill.iconId;
							params[1] = "" + skill.kind;
							params[2] = "" + skill.name;
							TableView.addItem(params, skill.skillId,
									skill.label);
						}
					}
				}
				resetStateStack(56);
				break;
			case 26:
				resetStateStack(59);
				PopupScreen.show(true);
				break;
			case 27:
				resetStateStack(43);
				LevelGuide.open(1);
				break;
			case 28:
				Arena.battle = currentLevel;
				board.sendState3006(271);

				clearCurrentDialog();

				resetStateStack(30);
				tutorialStep = 0;
				break;
			case 29:
				board.sendHeartbeat();
				break;
			case 30:
				board.sendFlush(3000);
				showOverlay(0);
				break;
			case 31:
				resetStateStack(76);
				// Pages the current level's members seven per page through setLevelOffset.
				Reminder.listSize = currentLevel.members.size();
				setLevelOffset(Reminder.listSize, 7);
				break;
			case 32:
				Arena.battle = currentLevel;
				board.sendState3006(409);

				clearCurrentDialog();

				resetStateStack(30);
				tutorialStep = 0;
				break;
			case 33:
				openMenu(11);
				break;
			case 34:
			case 36:
			case 37:
				showText(getLocalizedString(0, 386));
				break;
			case 35:
				resetTextState();
				board.sendByteRange((byte) 5, 0, 4);
				showOverlay(0);
				break;
			case 38:
				resetTextState();
				board.sendByteRange((byte) 4, 0, 4);
				showOverlay(0);
				break;
			case 39:
				resetStateStack(49);
				break;
			case 40:
				openMenu(10);
				break;
			case 41: {
				// Both start cases are gated on Battle.canStart. Case 41 also copies savedState
				// onto the battle in battleList that matches the level's partyIndex before
				// entering the arena.
				if (!Battle.canStart()) {
					showText(getLocalizedString(0, 157));
					break;
				}

				Battle battle = BaseScreen.findBattle(battleList,
						currentLevel.partyIndex);
				if (battle != null) {
					battle.savedState = currentLevel.savedState;
				}

				resetStateStack(81);
				Arena.enter((byte) 0);
				break;
			}
			case 42: {
				if (!Battle.canStart()) {
					showText(getLocalizedString(0, 157));
					break;
				}

				resetStateStack(81);
				Arena.enter((byte) 0);
				break;
			}
			case 43:
				if (featureLocked) {
					showNotice(getLocalizedString(1, 522), true);
					clearCurrentDialog();
					break;
				}
				if (!Battle.canStart() && !Battle.canStart()) {
					showText(getLocalizedString(0, 157));
				}
				break;
			case 44:
				// Cases 35, 38, 44, 52 and 58 clear the text pager before sending a byte-range
				// request and showing the loading overlay.
				resetTextState();
				board.sendByteRange((byte) 2, 0, Arena.slotValues[1]);
				showOverlay(0);
				break;
			case 45:
				openMenu(9);
				break;
			case 46:
				switch (currentLevel.status) {
					case 0:
						showText(getLocalizedString(1, 668));
						break;
					case 1:
					case 2: {
						Arena.battle = currentLevel;
						board.sendState3006(408);
						ResultView.open();

						clearCurrentDialog();

						resetStateStack(30);
						tutorialStep = 0;
						break;
					}
					default: {
						showText(getLocalizedString(1, 669));
					}
				}
				break;
			case 47:
				if (currentLevel.status == 0) {
					showText(getLocalizedString(1, 675));
					break;
				}

				// Builds one string from the tower's fields, one line each, with the description
				// wrapped between the markers as written. It then uses pushState where most cases
				// use resetStateStack.
				resetLabels();
				infoTitle = "";
				detailText = TowerInfo.name;
				defaultLabel = getLocalizedString(1, 677)
						+ TowerInfo.level + "\n"
						+ getLocalizedString(1, 678) + itemsList.size() + "/"
						+ TowerInfo.maxChallenges + "\n"
						+ getLocalizedString(1, 679) + TowerInfo.dailyCost + "\n"
						+ StringUtil.formatLabel(getLocalizedString(1, 680), TowerInfo.reward)
						+ "\n"
						+ getLocalizedString(1, 681) + TowerInfo.troopBonus + "\n"
						+ getLocalizedString(1, 682) + TowerInfo.trainingBonus + "\n"
						+ getLocalizedString(1, 683) + TowerInfo.productionBonus + "\n"
						+ getLocalizedString(1, 684) + TowerInfo.towerBonus + "\n"
						+ getLocalizedString(1, 685) + "\n" + "^x" + TowerInfo.description
						+ "^t";

				pushState(1);
				break;
			case 48:
				// Status 0 and status 1 each get their own message; only higher statuses open
				// state 80.
				if (currentLevel.status == 0) {
					showText(getLocalizedString(1, 675));
				} else if (currentLevel.status == 1) {
					showText(getLocalizedString(1, 676));
				} else {
					pushState(80);
				}
				break;
			case 49:
				// Cases 49 and 50 differ only in TowerInfo.mode, 1 or 0; both send it, reset the
				// stage to 1, refresh and move to state 60.
				TowerInfo.mode = 1;
				board.sendBSMode(TowerInfo.mode, 0, 6);
				showOverlay(0);
				TowerInfo.stage = 1;
				TowerInfo.refresh();
				resetStateStack(60);
				break;
			case 50:
				TowerInfo.mode = 0;
				board.sendBSMode(TowerInfo.mode, 0, 6);
				showOverlay(0);
				TowerInfo.stage = 1;
				TowerInfo.refresh();
				resetStateStack(60);
				break;
			case 51:
				resetStateStack(81);
				Arena.enter((byte) 2);
				break;
			case 52:
				resetTextState();
				board.sendByteRange((byte) 3, 0,
						Arena.slotValues[3]);
				showOverlay(0);
				break;
			case 58:
				resetTextState();
				board.sendByteRange((byte) 0, 0, 4);
				showOverlay(0);
				break;
			case 59:
				resetStateStack(63);
				break;
			case 60:
				board.sendClientInfo2403();
				showOverlay(0);
				break;
			case 61:
				showText(getLocalizedString(1, 674));
				break;
			case 62:
				openHelp();
				break;
			case 63:
				resetStateStack(61);
				break;
			case 64:
				board.sendGoto(10005);
				break;
			case 65:
				board.sendGoto(10090);
				break;
			case 66:
				resetStateStack(43);
				LevelGuide.open(0);
				break;
			case 67:
				board.sendGoto(10005);
				break;
			case 68:
				ChatManager.send((byte) 28);
				break;
			case 69:
				resetStateStack(44);
				// Starts the guide at its first level, wrapped to width 190 with 10 lines per
				// page.
				LevelGuide.levelIndex = 0;
				setWrappedText(
						getLocalizedString(0,
								LevelGuide.levelTextIds[LevelGuide.levelIndex]),
						190, 10);
				break;
			case 70:
				resetStateStack(46);
				break;
			case 71:
				resetStateStack(25);
				break;
			case 72:
				board.sendFlush(3500);
				break;
			case 73:
				resetStateStack(26);
				selectedIndex = 1;
				break;
			case 75:
				openMenu(13);
				break;
			case 76:
				setScene(9, true);
				break;
			case 77:
				board.sendDeltaByte(0, (byte) 4);
				break;
			case 78:
				board.sendEpsilonByte(0, (byte) 4);
				break;
			case 79:
				// Cases 79 to 82 store level 0 to 3 before sending the same chat code 52.
				Settings.level = 0;
				ChatManager.send((byte) 52);
				break;
			case 80:
				Settings.level = 1;
				ChatManager.send((byte) 52);
				break;
			case 81:
				Settings.level = 2;
				ChatManager.send((byte) 52);
				break;
			case 82:
				Settings.level = 3;
				ChatManager.send((byte) 52);
				break;
			case 83:
				board.sendFlush(1);
				break;
			case 84:
				board.sendFlush(2);
				break;
			case 85:
				board.sendFlush(3);
				break;
			case 86:
				board.sendFlush(4);
				break;
			default:
				break;
		}
	}

	public static void submitChoice(int idx) {
		// Only statuses 1, 2 and 3 may submit; any other status shows a notice and nothing is
		// sent.
		if (currentLevel.status != 1
				&& currentLevel.status != 2
				&& currentLevel.status != 3) {
			showNotice(getLocalizedString(1, 686), false);
			return;
		}
		board.sendExit(idx);
		showNotice(getLocalizedString(0, 284), true);
		resetKeys();
	}

	// Index of the single bit set in selectedBit, or -1
	public static int getSelectedBitIndex() {
		// Maps a single set bit from 1 to 512 to its index: 8 gives 3. A value with two bits set,
		// such as 12, or one above 512 gives -1.
		if (selectedBit == 1) {
			return 0;
		}
		if (selectedBit == 2) {
			return 1;
		}
		if (selectedBit == 4) {
			return 2;
		}
		if (selectedBit == 8) {
			return 3;
		}
		if (selectedBit == 16) {
			return 4;
		}
		if (selectedBit == 32) {
			return 5;
		}
		if (selectedBit == 64) {
			return 6;
		}
		if (selectedBit == 128) {
			return 7;
		}
		if (selectedBit == 256) {
			return 8;
		}
		if (selectedBit == 512) {
			return 9;
		}
		return -1;
	}

	private static void drawMenuList(Graphics g) {
		int count = Dialogue.dialogues.size();
		if (count > 0) {
			// Only the most recently added dialogue is drawn.
			Dialogue dialogue = (Dialogue) Dialogue.dialogues.elementAt(count - 1);

			if (dialogue != null) {
				// Option count is the entry count plus 1, minus 1 when there is more than one
				// entry. One entry gives its text plus close; three entries give entries 1 and 2
				// plus close, with entry 0 left out; zero entries give close only.
				dialogOptionCount = dialogue.entries.size() + 1;
				if (dialogue.entries.size() > 1) {
					dialogOptionCount--;
				}

				String[] options = new String[dialogOptionCount];

				if (!useAltCloseLabel) {
					options[dialogOptionCount - 1] = getLocalizedString(0, 39);
				} else {
					options[dialogOptionCount - 1] = getLocalizedString(1, 688);
				}
				if (dialogue.entries.size() == 1) {
					options[0] = ((Item) dialogue.entries.elementAt(0)).text;
				} else {
					for (int i = 1; i < dialogue.entries.size(); i++) {
						options[i - 1] = ((Item) dialogue.entries.elementAt(i)).text;
					}
				}
				UiDraw.drawButtonDialog(g, dialogTitle,
						options, selectedIndex, 140, true,
						getLocalizedString(1, 689), true);
			} else {
				// A null dialogue gets a single fixed option.
				dialogOptionCount = 1;
				String[] options = { getLocalizedString(0, 2) };
				UiDraw.drawButtonDialog(g, dialogTitle,
						options, selectedIndex, 140, true,
						getLocalizedString(1, 689), true);
			}
			// Soft keys are drawn only when at least one dialogue exists.
			UiDraw.drawSoftKeys(g, 2, 38);
		}
	}

	private static void drawQuickGuide(Graphics g) {
		if (Dialogue.quickItems != null && Dialogue.quickItems.size() > 0) {
			int size = Dialogue.quickItems.size();
			// One option per quick item plus a close option at the end; a null item leaves its
			// slot null.
			dialogOptionCount = size + 1;
			String[] options = new String[dialogOptionCount];
			options[dialogOptionCount - 1] = getLocalizedString(0, 39);
			for (int i = 0; i < size; i++) {
				Item item = (Item) Dialogue.quickItems.elementAt(i);
				if (item != null) {
					options[i] = item.text;
				}
			}
			UiDraw.drawButtonDialog(g, " ", options, selectedIndex,
					140, true, "快速引导", true);
		}
	}

	public static void openDialog(String title, int width, int height, short btn1,
			short btn2, int singleButton) {

		// Any loading overlay is hidden first so it does not stay over the dialog.
		if (overlayVisible) {
			hideOverlay();
		}

		dialogTitle = title;

		dialogWidth = width;
		dialogHeight = height;
		dialogButton1 = btn1;
		dialogButton2 = btn2;
		// Selection starts on the first button, pause is cleared, and state 69 shows the dialog.
		selectedIndex = 0;
		dialogSingleButton = singleButton;

		whetherPause = false;
		clearCurrentDialog();

		resetStateStack(69);
	}

	public static void resetAll() {
		// Clears the scene, session and caches, then returns to the main menu in mode 4 before
		// closing the connection.
		clearScene();
		clearSession();
		clearCaches();
		showMainMenu();
		resetMode(4);

		isLoaded = false;

		if (board != null) {
			board.closeConnection();
			// board stays null afterwards, so code that sends through board needs a new handler
			// set first.
			board = null;
		}
	}

	public static boolean isFeatureEnabled() {
		return isTopState(23);
	}

	public static void addMessage(String url) {
		try {
			// Only strings longer than one character are passed to platformRequest.
			if (url != null
					&& url.length() > 1) {
				((MIDlet) CMidlet.s_midlet).platformRequest(url);
			}

			// Cleared even when no URL was opened; if platformRequest throws, this line is skipped
			// and the exception is only printed.
			Backdrop.pendingCommand = -1;

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static String getVersionName() {
		return GameConfig2.websiteUrl;
	}

	public static void resetScoreList() {
		hideOverlay();

		pushState(66);

		// Ceiling of entryCount/4: 9 entries give 2+1=3 pages, 8 give 2, and 0 give 0.
		pageCount = (entryCount / 4)
				+ (entryCount % 4 == 0 ? 0 : 1);
		currentPage = 0;
	}

	private static void drawScoreTable(Graphics g) {

		UiDraw.drawLabelAt(g, -1, 3, headerText);

		UiDraw.drawBackground(g);

		Graphics g2 = g;

		icons.drawIcon(screenGraphics, 6,
				(320 - icons.iconWidth(6)) >> 1, 43, 0);

		for (int i = 0; i < footerLabels.length; i++) {
			// Footer labels equal to localized string 299 are skipped; mode 255 places the others
			// on the alternate columns.
			if (!footerLabels[i].equals(getLocalizedString(1, 299))) {
				g2.setColor(0xf6e1a9);
				if (rankMode == 255) {
					Painter.drawText(g2, footerLabels[i],
							Layout.columnXAlt[i], 49, 0);
				} else {
					Painter.drawText(g2, footerLabels[i],
							Layout.columnX[i], 49, 0);
				}
			}
		}

		UiDraw.drawFramedBox(g, 40, 70, 240, 132, 4);

		icons.drawIcon(g, 90, 0, 0, 0);

		int row = 0;
		// Four rows per page: page 2 covers entries 8 to 11, drawn 33 pixels apart from y=78.
		// Indices at or past entryCount are not drawn.
		int startIndex = (currentPage << 2);

		for (int i = 0; i < 4; i++) {
			int screenEntryIndex = startIndex + i;
			if (screenEntryIndex < entryCount) {
				Painter.fill(g, 0xffffff, 0, -1);
				if (rankMode == 255) {
					// Mode 255 shows time, level and bonus. The stored time is multiplied by 1000
					// before formatting, so it is held in seconds.
					Painter.drawText(g,
							StringUtil.formatTime(
									entryTimes[screenEntryIndex] * 1000L,
									true),
							Layout.columnXAlt[0], 78 + (i * 33), 0);
					Painter.drawText(g, entryLevels[screenEntryIndex]
							+ "", Layout.columnXAlt[1],
							78 + (i * 33), 0);

					Painter.drawText(g, entryBonus[screenEntryIndex] + "",
							Layout.columnXAlt[2],
							78 + (i * 33), 0);
				} else {
					g.setClip(0, 0, 320, 240);

					Painter.drawText(g, "" + (screenEntryIndex + 1) + ".",
							Layout.columnX[0], 78 + (i * 33), 0);

					// Mode 1 hides the rank column and widens the text column up to columnX[3].
					if (rankMode != 1) {
						Painter.drawText(g,
								entryRanks[screenEntryIndex] + "",
								Layout.columnX[2] + 5,
								78 + (i * 33), 0);
					}

					int textX = Layout.columnX[1] - 10;
					int textY = 78 + (i * 33);
					int maxWidth = (Layout.columnX[2] + 5) - textX;
					if (rankMode == 1) {
						maxWidth = Layout.columnX[3] - textX;
					}

					if (g.getFont().stringWidth(entryTexts[screenEntryIndex]) > maxWidth) {
						row++;
					}

					int includeRationFlag = 0;
					if (row == 1)
						includeRationFlag = row;

					Painter.setMode((byte) 0);
					Painter.setMode((byte) 0);
					UiDraw.drawClippedText(g, entryTexts[screenEntryIndex], textX, textY,
							maxWidth, 33,
							includeRationFlag, (byte) 0, true, 0);
					Painter.setMode((byte) 1);
				}
			}
		}
		// The page label shows only when there is more than one page, for example page 1 of 3 as
		// "(1/3)".
		if (pageCount > 1) {
			String pageLabel = getLocalizedString(1,
					231);

			UiDraw.drawTitleText(g, pageLabel + "(" + (currentPage + 1)
					+ "/" + pageCount + ")", 42, 220, 236, 18,
					223);
		}
	}

	public static void resetTextState() {
		pageText = "";
		charOffset = 0;
		textPageCount = 0;
		textPage = 0;
		linesPerPage = 0;
	}

	public static int getTextOffset() {
		// Combines page and line: page 2 at 7 lines per page with charOffset 3 gives 2*7+3=17.
		return textPage
				* linesPerPage + charOffset;
	}

	public static void setWrappedText(String text, int width, int lines) {
		resetTextState();
		textCursor = 0;

		pageText = text;
		wrapWidth = width;
		linesPerPage = lines;

		// Element 0 of the returned array is used as the total line count.
		int[] pageInfo = SliderRenderer.wrapText(pageText, wrapWidth);

		int total = pageInfo[0];
		// Ceiling of total/lines: 23 lines at 10 per page give 3 pages. lines must be non-zero, or
		// the division throws ArithmeticException.
		textPageCount = total
				/ lines + (total % lines == 0 ? 0 : 1);
		textPage = 0;
		charOffset = 0;
		drawState = 3;
	}

	public static void setLevelOffset(int count, int perPage) {
		resetTextState();
		linesPerPage = perPage;

		// Same ceiling rule applied to item counts: 15 members at 7 per page give 3 pages.
		// wrapWidth and pageText are left as resetTextState and earlier calls set them.
		textPageCount = count
				/ perPage + (count % perPage == 0 ? 0 : 1);
		textPage = 0;
		charOffset = 0;
		drawState = 3;
	}

	public static void resetWithFlag(boolean flag) {
		// Same as applyFlags with false as the second argument.
		navigate(flag, false);
	}

	public static void applyFlags(boolean first, boolean second) {
		navigate(first, second);
	}

}
