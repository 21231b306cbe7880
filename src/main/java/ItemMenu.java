/*
 * Holds one static table of rows, drawn four at a time in fixed pixel columns, plus a popup of
 * actions for the chosen row. Callers set column titles and weights with setColumns, then add rows
 * whose cell count must match, then call paint and update each frame. The state value switches
 * between browsing the table and choosing from the options popup. Confirming an option either acts
 * on the selected skill directly or sends the row id and the matching itemValues entry to the
 * board. clear empties the rows and texts but keeps the column layout.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class ItemMenu {
	/**
	 * Picks what the first column shows: 0 a skill icon found by the row id, 1 plain text, 2 and 3
	 * a sprite frame parsed from the first cell as a decimal number.
	 */
	private static int listMode;
	public static int columnCount;
	private static Vector items = new Vector();
	/**
	 * Left pixel edge of each column plus one closing edge, so it holds columnCount + 1 entries.
	 */
	private static int[] columnX;
	private static int[] columnWeights;
	private static String[] columnTitles;
	public static String title;
	public static String subtitle;
	public static int listId;
	public static int listType;
	public static int state;
	/**
	 * Read by the same index as options: the value sent for the option under the cursor, where 0
	 * means nothing is sent.
	 */
	public static int[] itemValues;
	public static String[] options;
	/**
	 * Index into options while the popup is open; reset to 0 each time a row is confirmed.
	 */
	static int cursor;
	/**
	 * Skill behind the row confirmed in list mode 0; the popup actions act on it.
	 */
	private static Skill selectedUnit;

	static {
		String[] defaultOptions = new String[]{Game.getLocalizedString(0, 224), Game.getLocalizedString(0, 3)};
	}

	/**
	 * Column titles go, but columnX, columnWeights, columnCount and listMode survive, so a
	 * following addItem still checks against the old count.
	 */
	public static void clear() {
		items.removeAllElements();
		columnTitles = null;
		itemValues = null;
		options = null;
		title = null;
		subtitle = null;
	}

	/**
	 * Linear scan that returns the first row with this id, or null when none matches.
	 */
	public static MenuItem findItem(int id) {
		for(int index = 0; index < items.size(); ++index) {
			MenuItem item;
			if((item = (MenuItem)items.elementAt(index)) != null && item.id == id) {
				return item;
			}
		}

		return null;
	}

	public static void setColumns(String[] titles, int[] weights, int mode) {
		// On a count mismatch the previous column layout and count stay in place; nothing is
		// updated.
		if(weights.length != titles.length) {
			StringUtil.log(Game.text(535) + titles.length);
		} else {
			columnCount = titles.length;
			columnWeights = weights;
			listMode = mode;
			columnTitles = titles;
			columnX = new int[columnCount + 1];
			int totalWeight = 0;

			int index;
			for(index = 0; index < weights.length; ++index) {
				totalWeight += weights[index];
			}

			// spread the 174 pixel table width over the columns by weight
			int unitWidth = 174 / totalWeight;
			// Example: weights {1,2,1} give a total of 4, a unit of 43 and a remainder of 2, which
			// split over 3 columns adds 0 each, so the edges are 24, 67, 153 and 196; leftover
			// pixels are not placed, so the last edge can fall short of 198.
			int extraWidth = 174 % totalWeight;
			extraWidth /= columnCount;
			int x = 24;
			columnX[0] = 24;

			for(int column = 1; column < columnCount + 1; ++column) {
				x += weights[column - 1] * unitWidth + extraWidth;
				columnX[column] = x;
			}

		}
	}

	public static void addItemWithoutLabel(String[] columns, int id) {
		addItem(columns, id, null);
	}

	/**
	 * Rows must match columnCount, so setColumns has to run first; a mismatched row is logged and
	 * dropped. The columns array is kept as passed in.
	 */
	public static void addItem(String[] columns, int id, String label) {
		if(columns.length != columnCount) {
			StringUtil.log(Game.text(536) + columns.length);
		} else {
			MenuItem item;
			(item = new MenuItem()).columns = columns;
			item.id = id;
			item.label = label;
			items.addElement(item);
		}
	}

	public static void reportCount() {
		Game.setLevelOffset(items.size(), 4);
	}

	/**
	 * State 1 paints the table first and then the options popup under a full 320 by 240 clip;
	 * other states draw nothing.
	 */
	public static void paint(Graphics g) {
		switch(state) {
		case 0:
			paintList(g);
			return;
		case 1:
			paintList(g);
			g.setClip(0, 0, 320, 240);
			MenuRenderer.drawSimpleMenu(g, options, 135, cursor, true, true);
		default:
		}
	}

	private static void paintList(Graphics g) {
		MenuRenderer.drawLabelOpt(g, 2, 3, title, true, false);
		int headerIndex = 0;
		int cursorRow = Game.charOffset;
		Game.canvasHost.drawFrame(g, 50, 0, 0, 0);
		Game.canvasHost.drawFrame(g, 56, 0, 0, 0);
		MenuRenderer.drawAltBox(g, Battle.panelLabel, 2, 180, 70, 120, true, false, false);
		TextDraw.setColors(g, -597591, -13032703, 4);
		TextDraw.drawString(g, subtitle, 160, 45, 1);

		for(int titleColumn = 0; titleColumn < columnCount; ++titleColumn) {
			// Titles are centred between a column's two edges; with edges 24 and 67 the centre is
			// 45.
			int centerX = columnX[titleColumn] + (columnX[titleColumn + 1] - columnX[titleColumn]) / 2;
			TextDraw.drawString(g, columnTitles[titleColumn], centerX, 75, 1);
		}

		MenuRenderer.drawGrid(g, 24, 97, 174, 88, 4, columnWeights);
		MenuRenderer.drawSelectionHighlight(g, columnX[0], 90 + cursorRow * 22 + 7, 174, 22);
		Game.drawState = 0;
		int column = 0;
		int rowIndex = 0;
		int selected = Game.getSelectedIndex();
		// Rows come from the current page, so with 4 lines per page, page 2 starts at item 8.
		int firstIndex = Game.pageIndex * Game.linesPerPage;
		TextDraw.setColors(g, 16179625, 16772818, -1);
		Game.drawPage(g, 0, 0, false, 0, true, 100, 95, 190);
		// The blue and yellow page buttons appear only when there is more than one page.
		if(Game.pageCount > 1) {
			Game.buttonBlue.update();
			Game.buttonBlue.draw(g, 10, 125, 0);
			Game.buttonYellow.update();
			Game.buttonYellow.draw(g, 288, 125, 0);
		}

		// Four rows are drawn, 22 pixels apart from y 90; rows past the end of the list stay
		// empty.
		for(int row = 0; row < 4; ++row) {
			int itemIndex;
			MenuItem item;
			if((itemIndex = firstIndex + row) < items.size() && (item = (MenuItem)items.elementAt(itemIndex)) != null) {
				for(column = 0; column < columnCount; ++column) {
					// the first column shows an icon unless the list is text only
					if(column == 0 && listMode != 1) {
						int iconOffset = 10;
						int iconY = 90 + row * 22 + iconOffset;
						if(listMode == 0) {
							Skill skill;
							if((skill = Skill.findById(item.id)) != null) {
								skill.paint(g, 45, iconY, true);
							}
						} else if(listMode == 2) {
							// Integer.parseInt throws NumberFormatException on a non-numeric first
							// cell, so modes 2 and 3 need numeric first cells.
							int frame = Integer.parseInt(item.columns[column], 10);
							Game.paintItem(SpriteCache.getSprite(25), g, frame, 45, iconY, 0);
						} else if(listMode == 3) {
							int frameY = 90 + row * 22 + 10;
							int frame = Integer.parseInt(item.columns[column], 10);
							SpriteCache.getSprite(27).drawFrame(g, frame, 38, frameY, 0);
						}
					} else {
						int centerX = columnX[column] + (columnX[column + 1] - columnX[column]) / 2;
						// Odd columns draw as centred text; even columns other than the icon
						// column are clipped to a 60 pixel box starting 30 pixels left of the
						// centre, highlighted on the cursor row.
						if(column % 2 == 1) {
							TextDraw.drawString(g, item.columns[column], centerX, 90 + row * 22 + 10 + 3, 1);
						} else if(Game.charOffset == row) {
							MenuRenderer.drawClippedText(g, item.columns[column], centerX - 30, 90 + row * 22 + 10 + 3, 60, 100, 1, (byte)1, true, 0);
						} else {
							MenuRenderer.drawClippedText(g, item.columns[column], centerX - 30, 90 + row * 22 + 10 + 3, 60, 100, 1, (byte)1, false, 0);
						}
					}
				}
			}
		}

		// While the selected row's label is null, placeholder text 537 is shown and a describe
		// request is sent on every paint.
		if(selected >= 0) {
			if(selected >= items.size()) {
				return;
			}

			MenuItem selectedItem;
			if((selectedItem = (MenuItem)items.elementAt(selected)) == null) {
				return;
			}

			String text = Game.text(537);
			if(selectedItem.label != null) {
				text = selectedItem.label;
			} else {
				Game.board.sendDescribeRequest(listType, selectedItem.id);
			}

			MenuRenderer.drawScrollingText(g, text, MenuRenderer.wrapText(text, 70), 217, 102, 80, 80, 0, 3, 16, false);
		}

	}

	public static void update() {
		switch(state) {
		case 0:
			int selected = 0;
			int optionIndex = 0;
			boolean confirmed = Game.isKeyPressed(196608);
			selected = Game.getSelectedIndex();
			if(confirmed) {
				MenuItem item;
				if(selected >= 0 && selected < items.size() && (item = (MenuItem)items.elementAt(selected)) != null) {
					// Only list mode 0 builds its own options: six entries for a skill whose id is
					// not 3001 and is not idle, otherwise three. Other modes use whatever options
					// a caller set, and without options the popup does not open.
					if(listMode == 0) {
						if((selectedUnit = Skill.findById(item.id)) == null) {
							return;
						}

						if(selectedUnit.skillId != 3001 && !selectedUnit.isIdle()) {
							options = new String[6];
							options[0] = Game.getLocalizedString(0, 381);
							options[1] = Game.getLocalizedString(0, 224);
							options[2] = Game.getLocalizedString(0, 382);
							options[3] = Game.getLocalizedString(0, 383);
							options[4] = Game.getLocalizedString(0, 384);
							options[5] = Game.getLocalizedString(0, 3);
						} else {
							options = new String[3];
							options[0] = Game.getLocalizedString(0, 381);
							options[1] = Game.getLocalizedString(0, 224);
							options[2] = Game.getLocalizedString(0, 3);
						}
					}

					if(options != null) {
						state = 1;
					}

					cursor = 0;
				}
			} else if(Game.isKeyPressed(262144)) {
				clear();
				Game.drawState = 1;
				Game.closeScreen();
			}

			// navigate runs on every state 0 frame, also after a row was confirmed or the screen
			// was closed.
			Game.navigate(false, true);
			return;
		case 1:
			int optionCount = options.length;
			int lastOption = optionCount - 1;
			if(Game.isKeyPressed(16384)) {
				// Up and down wrap: with three options, up from 0 gives 2 and down from 2 gives 0.
				cursor = cursor - 1 < 0?lastOption:cursor - 1;
			} else if(Game.isKeyPressed(32768)) {
				cursor = cursor + 1 > lastOption?0:cursor + 1;
			}

			if(Game.isKeyPressed(196608)) {
				// Modes 1 to 3 send the selected row instead of acting locally; a listMode outside
				// 0 to 3 does nothing but still closes the popup.
				if(listMode != 1 && listMode != 2 && listMode != 3) {
					if(listMode == 0 && options != null && options.length >= 2 && cursor >= 0 && cursor < options.length) {
						// options hold the shared text table strings, so the entry is matched by identity
						String choice;
						if((choice = options[cursor]) == Game.getLocalizedString(0, 224)) {
							clear();
							Game.resetStateStack(59);
							PageCacheScreen.show(true);
						} else if(choice == Game.getLocalizedString(0, 382)) {
							Game.resetStateStack(59);
							PageCacheScreen.openWithMode(false, true);
						} else if(choice == Game.getLocalizedString(0, 383)) {
							// This option acts only on a flagged skill, clearing the flag and
							// sending the skill id.
							if(selectedUnit.isFlagged()) {
								selectedUnit.setFlagged(!selectedUnit.isFlagged());
								Game.board.sendNoop2709(selectedUnit.skillId);
							}
						} else if(choice == Game.getLocalizedString(0, 381)) {
							if(selectedUnit == null) {
								return;
							}

							// Outside player modes 0 and 7 the skill is only queued for battle,
							// and only if the available points cover its threshold and it is not
							// cooling down.
							if(Game.player.mode != 0 && Game.player.mode != 7) {
								if(selectedUnit.threshold <= Battle.availablePoints && !selectedUnit.isCoolingDown()) {
									Battle.queuedSkill = selectedUnit;
								}
							} else if(Skill.isExpired(selectedUnit) && BaseScreen.units.size() != 0) {
								Skill.selected = selectedUnit.skillId;
								Skill.findById(Battle.lastSkillId);
								Skill.buildMenu(Battle.target);
								Game.resetStateStack(71);
							} else if(selectedUnit.isBossSkill()) {
								ItemGrid.showMessage(Game.text(538), 21, selectedUnit.skillId);
							} else {
								Game.player.useSkill(selectedUnit);
							}
						} else if(choice == Game.getLocalizedString(0, 384)) {
							Game.board.sendOptionRequest();
						}
					}
				} else {
					MenuItem entry;
					// elementAt throws if the selected index is outside the list; a zero
					// itemValues entry means the chosen option sends nothing.
					if((entry = (MenuItem)items.elementAt(Game.getSelectedIndex())) != null && itemValues[cursor] != 0) {
						Game.board.sendListOption(listId, listType, entry.id, itemValues[cursor], RankEntry.selected);
					}
				}

				// Any confirm, whether acted on or not, returns to the table with drawState 3.
				Game.drawState = 3;
				state = 0;
				return;
			}

			if(Game.isKeyPressed(262144)) {
				Game.drawState = 3;
				state = 0;
			}
		default:
		}
	}

	/**
	 * Asks the board for a description only when the selected row has no label; the selected index
	 * must lie within the list.
	 */
	public static void requestDetails() {
		MenuItem item;
		if((item = (MenuItem)items.elementAt(Game.getSelectedIndex())) == null) {
			return;
		}

		if(item.label == null) {
			Game.board.sendDescribeRequest(listType, item.id);
		}

	}
}
