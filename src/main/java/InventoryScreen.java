/*
 * Drives three mail screens from shared static state: the compose form (paintCompose,
 * handleComposeKeys), the mail list (paintMailbox, handleListKeys) and the opened mail (paintMail,
 * handleMailKeys). Each entry of items is a string whose '^'-separated fields are read as mail id,
 * sender id, sender name, a column text and flags. While mode is 2, the key handlers route input
 * to dispatchAction, which picks from ItemGrid's action list and calls handleSelect. Some actions
 * set mode 3 and actionType, so handleActionKeys and paintAction show a confirmation and send the
 * matching request only when button 0 is confirmed. pageIndex and cursorIndex locate the
 * highlighted mail, and selectedItemIndex turns them into an index into items.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Mail screens: the compose form, the mail list and the opened mail. Mode 2
 * shows the action menu, mode 3 a confirmation prompt.
 */
public final class InventoryScreen {
	/**
	 * Set by refreshFlagged when some listed mail has flag 1 and cleared by it when none has.
	 */
	public static boolean  hasFlagged    = false; // a listed mail has flag 1 set
	/** Read by Game's back key (cancel a running trade); nothing in the program sets it. */
	public static boolean  tradeActive   = false;
	/**
	 * 0 is the plain screen. handleSelect sets it back to 0 before acting, so an action that needs
	 * confirmation has to set 3 again.
	 */
	public static byte     mode          = 0;
	/**
	 * Focused compose field, 0 to 5: recipient, the button beside it, body, attached item, and the
	 * two amount fields. The move keys wrap it around at both ends.
	 */
	private static byte    menuIndex     = 0;
	/**
	 * Send refuses an empty value. A reply fills it from the mail's name field in the list, or
	 * from itemTitle in the opened mail.
	 */
	public static String   selectedName  = "";
	/**
	 * Compose body split into display lines; a null or empty array blocks sending.
	 */
	public static String[] wrappedLines;
	/**
	 * First compose amount. It must not exceed Skill.limit and cannot be sent together with a
	 * nonzero demandCount.
	 */
	public static int      offerCount    = 0;
	/**
	 * '^'-separated mail strings with at least five fields. Closing the list sets this to null,
	 * while resetPaging, selectedItemIndex and paintMailbox call items.size() without a null test.
	 */
	public static Vector   items         = null;
	public static int      demandCount   = 0;
	/**
	 * Sent by sendPacket2407 (action 125 or actionType 0) and by sendPacket2410 (actionType 3).
	 */
	public static int      amount        = 0;
	public static int      ownerId       = 0; // sender's player id
	private static int     itemFlags     = 0; // flags of the opened mail (0x40 blocks a reply)
	/**
	 * Sender name of the opened mail; paintMail shows it, and a reply from the opened mail uses it
	 * as the recipient.
	 */
	public static String   itemTitle     = "";
	public static String   descText      = "";
	public static int      mailGold      = 0;
	/**
	 * Converted to milliseconds for StringUtil.formatTime in paintMail.
	 */
	public static long     durationSeconds = 0L;
	/**
	 * Count of goods attached to the opened mail. Above 0, paintMail draws selectedItem, and above
	 * 1 it also draws the count. Actions 125, 126 and 129 need this or mailGold to be positive.
	 */
	public static byte     stackCount    = 0;
	/**
	 * Attached goods of the opened mail; it is dereferenced whenever stackCount is above 0.
	 */
	public static Actor2   selectedItem  = null;
	/**
	 * When positive, action 125 first shows a confirmation formatted from this value instead of
	 * sending at once.
	 */
	public static int      cost          = 0;
	/**
	 * 0 comes from action 125, 1 from 124, 2 from 129, 3 from 126 and 4 from 128.
	 */
	private static byte    actionType; // selects the confirmation prompt and its request
	/**
	 * Page shown, shared by the compose body and the mail list; paintCompose resets it to 0 when
	 * there is no body text.
	 */
	private static int     pageIndex;
	/**
	 * Row within the current page, from 0 to Game.linesPerPage - 1.
	 */
	private static int     cursorIndex; // row cursor
	/**
	 * Set from selectedItemIndex when the list's action menu opens.
	 */
	public static int      selectedIndex = 0;

	// Action menu entries, one list per menu
	private static int[][] menuActions = {{121, 122},
					                      {123, 127, 88, 124, 128},
					                      {127, 88, 129, 125, 126, 124},
					                      {123}};

	/**
	 * Index into Game.menuItems and wraps at both ends; 0 is the confirming button.
	 */
	private static int     buttonCursor;

	/**
	 * Runs when the form is left with the back key. It marks ItemLog's attachment empty with -1
	 * ids and quantity 0, so paintCompose then draws no item icon.
	 */
	public static void resetState() {
		// Clear the compose form and its attached item
		menuIndex = 0;
		selectedName = "";
		wrappedLines = null;
		offerCount = 0;
		demandCount = 0;
		ItemLog.itemType = -1;
		ItemLog.itemId = -1;
		ItemLog.itemSlot = -1;
		ItemLog.itemValue = 0;
		ItemLog.itemName = "";
		ItemLog.itemLevel = -1;
		ItemLog.itemGroup = -1;
		ItemLog.itemQuantity = 0;
	}

	public static void paintCompose(Graphics g) {
		// Draw the send-mail compose form
		g.setFont(Game.smallFont);
		int rowH     = g.getFont().getHeight();
		int boxH1    = 22;
		int boxY_rec = 40;

		// The label and frame 51 are drawn only when FeatureFlags.isSupported() returns false.
		if (!FeatureFlags.isSupported()) {
			MenuRenderer.drawLabelOpt(g, 2, 3, Game.text(336));
			Game.canvasHost.drawFrame(g, 51, 0, 0, 0);
		}

		final int boxX1 = 35;

		// Recipient field and the button beside it
		TextDraw.setColors(g, 0xa50000, 0xa50000, -1);
		MenuRenderer.drawFramedBox(g, 215, boxY_rec, 70, boxH1, 5, "", Game.text(339), menuIndex == 1);
		MenuRenderer.drawFramedBox(g, boxX1, boxY_rec, 175, boxH1, TextDraw.stringWidth(Game.text(337)) + 5, Game.text(338), new StringBuffer().append("^x").append(selectedName).append("^t").toString(), menuIndex == 0);

		// Body text (wrapped)
		MenuRenderer.drawBoxOutline(g, boxX1, 65, 250, 80);
		TextDraw.setColors(g, -597591, -13032703, 4);
		TextDraw.drawString(g, Game.text(340), boxX1, 68, 0);
		// The body box starts one text line plus 5 pixels below the caption at y 68 and ends at y
		// 143, above the item row at y 148.
		int boxY_body = 68 + (TextDraw.lineHeight + 5);
		int boxH2     = 145 - boxY_body - 2;
		int textAreaH = boxH2 - 5;
		MenuRenderer.drawFramedBox(g, boxX1, boxY_body, 250, boxH2, 5, "", "", menuIndex == 2);
		// Example: with lineHeight 12 and rowH 14, boxY_body is 85, boxH2 is 58, textAreaH is 53,
		// so rowsPerPage is 3.
		byte rowsPerPage = (byte) (textAreaH / rowH);
		if (wrappedLines == null) {
			Game.pageCount = 0;
			pageIndex      = 0;
		}
		else
			Game.pageCount = (wrappedLines.length / rowsPerPage) + (wrappedLines.length % rowsPerPage == 0 ? 0 : 1);

		// Draws only the rows of pageIndex and stops at the page end or the last line. The null
		// test keeps a missing body from being indexed.
		for (byte rowsShown = 0; (rowsShown < rowsPerPage) && (wrappedLines != null) && ((rowsShown + (pageIndex * rowsPerPage)) < wrappedLines.length); rowsShown++) {
			TextDraw.drawColored(g, 16777215, wrappedLines[rowsShown + (pageIndex * rowsPerPage)], boxX1 + 8, boxY_body + 2 + (rowsShown * rowH), 0);
		}

		// Page indicator
		if ((Game.pageCount > 1) && (menuIndex == 2)) {
			MenuRenderer.drawHighlightedLine(g, new StringBuffer().append(Game.text(341)).append(pageIndex + 1).append("/").append(Game.pageCount).append(")").toString(), 42, 220, 236, 18, 223);
		}

		// Attached item row
		MenuRenderer.drawFramedBox(g, boxX1, 148, 250, 22, TextDraw.stringWidth(Game.text(342)) + 5, Game.text(343), "", menuIndex == 3);
		// The icon and name start at the caption width, and the name sits 19 pixels past the icon.
		int iconX_items = boxX1 + TextDraw.stringWidth(Game.text(342));

		// A quantity above 0 marks an attached item; resetState sets it to 0.
		if (ItemLog.itemQuantity > 0) {
			Actor2.drawIcon(g, iconX_items + 3, 151, ItemLog.itemId, ItemLog.itemSlot, ItemLog.itemQuantity, false, true, ItemLog.itemType);
			TextDraw.setColors(g, ItemLog.itemValue, ItemLog.itemValue, -1);
			TextDraw.drawString(g, ItemLog.itemName, iconX_items + 3 + 19, 153, 0);
		}

		// Amount fields
		MenuRenderer.drawFramedBox(g, boxX1, 175, 120, 22, TextDraw.stringWidth(Game.text(344)) + 5, Game.text(345), new StringBuffer().append("").append(offerCount).toString(), menuIndex == 4);
		MenuRenderer.drawFramedBox(g, boxX1 + 130, 175, 120, 22, TextDraw.stringWidth(Game.text(346)) + 5, Game.text(347), new StringBuffer().append("").append(demandCount).toString(), menuIndex == 5);

		// Action menu overlay
		if (InventoryScreen.mode == 2) {
			// Drawn last so the menu lies over the form.
			ItemGrid.drawActions(g);
		}
	}

	/**
	 * linesPerPage comes from Game.setLevelOffset; callers that index items with the result must handle
	 * -1, since elementAt(-1) throws.
	 */
	public static int selectedItemIndex() {
		// Absolute index of the highlighted row, -1 if out of range
		int absIndex = (pageIndex * Game.linesPerPage) + cursorIndex;

		if (absIndex < 0 || absIndex >= items.size()) {
			StringUtil.log(new StringBuffer().append(absIndex).append(" MAIl-INDEXERROR ").append(items.size()).toString());
			absIndex = -1;
		}

		return absIndex;
	}

	public static void resetPaging() {
		// Uses 4 rows per page, the same number of rows paintMailbox draws.
		Game.setLevelOffset(items.size(), 4);
		cursorIndex = 0;
		pageIndex   = 0;
	}

	/**
	 * Runs the action under ItemGrid.menuIndex. Immediate actions send or switch state here.
	 * Actions needing confirmation set mode 3, buttonCursor 0 and an actionType for
	 * handleActionKeys.
	 */
	private static void handleSelect() {
		mode = 0;
		int action = ItemGrid.actionList[ItemGrid.menuIndex];
		int targetId;
		String[] fields;

		switch (action) {
			// In the list state (64), the sender id comes from field 1 of the highlighted mail;
			// otherwise it comes from ownerId of the opened mail. The player's own id shows a
			// message instead of a request.
			case 88 : {
				// View the sender's player info
				if (Game.isTopState(64)) {
					String[] mailFields = StringUtil.split((String)items.elementAt(selectedItemIndex()), "^", 5);
					if (Integer.parseInt(mailFields[1]) == Game.player.id) {
						Game.showMessage(Game.text(172));
						return;
					}
					targetId = Integer.parseInt(mailFields[1]);
				}
				else {
					if (ownerId == Game.player.id) {
						Game.showMessage(Game.text(172));
						return;
					}
					targetId = ownerId;
				}

				Game.board.sendSelect(targetId);
				break;
			}

			case 121 :
				ItemLog.select();
				return;

			case 122 :
				ItemLog.resetItemState();
				return;

			// Clears flag 1 in field 4 (flags 5 become 4), mirrors the result in itemFlags and
			// sends 2405 with the mail id from field 0.
			case 123 : {
				// Mark as read
				int mailFlags = Integer.parseInt((fields = StringUtil.split((String)items.elementAt(selectedItemIndex()), "^", 5))[4]);
				fields[4] = new StringBuffer().append("").append(mailFlags & ~1).toString();
				itemFlags = mailFlags & ~1;
				// Writing the rejoined string back lets paintMailbox and refreshFlagged see the
				// cleared flag.
				items.setElementAt(StringUtil.join(fields), selectedItemIndex());
				Game.board.sendPacket2405(Integer.parseInt(fields[0]));
				Game.showOverlay(0);

				if (Game.peekState() == 64) {
					refreshFlagged();
					return;
				}
				break;
			}

			// actionType 1 later sends 2409 with the highlighted mail's id.
			case 124 :
				mode = 3;
				buttonCursor = 0;
				actionType = 1;
				return;

			// Needs goods or gold on the mail. With a positive cost it asks first (actionType 0);
			// otherwise it sends 2407 with amount right away.
			case 125 :
				if ((stackCount > 0) || (mailGold > 0)) {
					if (cost > 0) {
						mode = 3;
						buttonCursor = 0;
						actionType = 0;
					}
					else {
						Game.board.sendPacket2407(amount);
						Game.showOverlay(0);
					}
				}
				else
					Game.showMessage(Game.text(349));

				return;

			// actionType 3 confirms before 2410 is sent.
			case 126 :
				if ((stackCount > 0) || (mailGold > 0)) {
					mode = 3;
					buttonCursor = 0;
					actionType = 3;
				}
				else
					Game.showMessage(Game.text(349));
				return;

			// Flag 0x40 blocks the reply. The flags come from field 4 in the list state and from
			// itemFlags otherwise, and then state 63 is pushed for the compose form.
			case 127 : {
				// Reply to the sender
				fields = StringUtil.split((String)items.elementAt(selectedItemIndex()), "^", 5);
				int replyFlags;
				if (Game.isTopState(64)) {
					replyFlags = Integer.parseInt(fields[4]);
				}
				else {
					replyFlags = itemFlags;
				}

				if ((replyFlags & 0x40) != 0) {
					Game.showMessage(Game.text(348));
					return;
				}

				if (Game.isTopState(64)) {
					selectedName = fields[2];
				}
				else {
					selectedName = itemTitle;
				}

				Game.pushState(63);
				refreshFlagged();
				return;
			}

			case 128 :
				mode = 3;
				buttonCursor = 0;
				actionType = 4;
				return;

			// Opens ItemGrid's dialog on the attached goods. A null detail is set to "" before
			// sendShortRequest, so the request goes out only once per item. actionType 2 then lets
			// keys close or scroll the dialog.
			case 129 :
				if ((stackCount > 0) || (mailGold > 0)) {
					ItemGrid.selectedGoods = selectedItem;
					ItemGrid.openDialog(false, null, null);

					if (selectedItem.detail == null) {
						selectedItem.detail = "";
						Game.board.sendShortRequest(selectedItem.itemId);
					}

					mode = 3;
					buttonCursor = 0;
					actionType = 2;
				}
				else
					Game.showMessage(Game.text(349));

				return;
		}
	}

	/**
	 * Does nothing without an action list. The cursor moves first. Then getSelectedBitIndex minus
	 * 1 picks an entry directly, so a result of 1 runs entry 0; out-of-range values fall through
	 * to the select and close keys.
	 */
	private static void dispatchAction() {
		if (ItemGrid.actionList == null) return;
		int optionCount = ItemGrid.actionList.length;
		ItemGrid.moveActionCursor(optionCount);
		// Direct selection by index
		int keyIndex = Game.getSelectedBitIndex() - 1;

		if ((keyIndex >= 0) && (keyIndex < optionCount)) {
			ItemGrid.menuIndex = keyIndex;
			handleSelect();
		}
		else if (Game.isKeyPressed(196608)) { // select
			handleSelect();
		} 
		else if (Game.isKeyPressed(262144)) { // close the action menu
			mode = 0;
		}
	}

	/**
	 * In mode 2 only the action menu receives keys. Fields 0 and 1 sit side by side, so separate
	 * key tests step between just those two, and the vertical keys cycle menuIndex over all six
	 * fields.
	 */
	public static void handleComposeKeys() {
		if (mode == 2) {
			dispatchAction();
		}
		else {
			if ((menuIndex == 0) && Game.isKeyPressed(8256)) {
				menuIndex++;
			}
			else if ((menuIndex == 1) && Game.isKeyPressed(4112)) {
				menuIndex--;
			}

			if (Game.isKeyPressed(16388)) {
				// Wraps 0 to 5, so stepping back from the recipient lands on the second amount
				// field.
				if (--menuIndex < 0) menuIndex = 5;
			}
			else if (Game.isKeyPressed(33024)) {
				if (++menuIndex >= 6) menuIndex = 0;
			}
			else if (Game.isKeyPressed(65568)) { // activate the focused field
				switch (menuIndex) {
					case 0 : { // recipient name
						ChatManager.openForm((byte) 24);
						break;
					}

					// The button beside the recipient. It selects Holder entry 3, resets text
					// input and sends a byte-range request built from Holder.slotValues[1].
					case 1 : {
						Holder.select(3);
						Game.resetTextState();
						Game.board.sendByteRange((byte) 2, 0, Holder.slotValues[1]);
						Game.showOverlay(0);
						break;
					}

					case 2 : { // message body
						ChatManager.openForm((byte) 25);
						break;
					}

					// With an item, the two-entry menu 121/122 opens in mode 2. Without one,
					// ItemLog.select runs directly, as entry 121 would.
					case 3 : { // attached item (edit or clear)
						if (ItemLog.itemQuantity > 0) {
							ItemGrid.menuIndex = 0;
							ItemGrid.actionList = menuActions[0];
							mode = 2;
						}
						else
							ItemLog.select();

						break;
					}

					case 4 : { // first amount field
						ChatManager.openForm((byte) 26);
						break;
					}

					case 5 : { // second amount field
						ChatManager.openForm((byte) 27);
						break;
					}
				}

				return;
			}
			else if (Game.isKeyPressed(1024)) {
				// Cycles the body pages; with pageCount 0 the increment also lands back on 0.
				if (++pageIndex >= Game.pageCount) pageIndex = 0;
			}
			else if (Game.isKeyPressed(262144)) {
				resetState();
				
				// pageIndex is shared with the list, so returning to the inbox (64) resets its
				// paging.
				if (Game.peekPreviousState() == 64) resetPaging();
				
				Game.closeScreen();
			}
			else if (Game.isKeyPressed(196608)) { // send
				if (selectedName.equals("")) {
					Game.showMessage(Game.text(350));
					return;
				}
				
				// Sending is refused without a recipient, without body text, above
				// Skill.limit (as 2710 sets it), or with both amounts set.
				if ((wrappedLines == null) || (wrappedLines.length == 0)) {
					Game.showMessage(Game.text(351));
					return;
				}
				
				if (offerCount > Skill.limit) {
					Game.showMessage(Game.text(352));
					return;
				}
				
				if ((offerCount > 0) && (demandCount > 0)) {
					Game.showMessage(Game.text(353));
					return;
				}

				// Each failed check above returns early and leaves the form open; only here is the
				// form sent and closed.
				Game.board.sendPacket2400();
				Game.showOverlay(0);
				Game.closeScreen();
			}
		}
	}

	/**
	 * Modes 2 and 3 take all keys. Otherwise, select opens the action list chosen by the top state
	 * and back drops items and closes. The move keys are tested afterwards in the same call and
	 * walk cursorIndex across pages.
	 */
	public static void handleListKeys() {
		if (mode == 2) {
			dispatchAction();
			return;
		}

		if (mode == 3) {
			handleActionKeys();
			return;
		}

		if (Game.isKeyPressed(196608)) { // open the action menu
			// Nothing opens on an empty list or on a row past the end.
			if (selectedItemIndex() == -1) return;

			selectedIndex = selectedItemIndex();
			ItemGrid.menuIndex = 0;

			// A top state other than 64 or 79 keeps whatever actionList was set before.
			if (Game.peekState() == 64) {
				ItemGrid.actionList = menuActions[1];
			}
			else if (Game.peekState() == 79) {
				ItemGrid.actionList = menuActions[3];
			}

			mode = 2;
		}
		else if (Game.isKeyPressed(262144)) {
			// Recomputes hasFlagged from items before the list is dropped.
			if (Game.isTopState(64)) {
				hasFlagged = false;
				refreshFlagged();
			}

			items = null;
			Game.closeScreen();
		}

		if (Game.isKeyPressed(16388)) {
			// Moving up from row 0 goes to the last row of the previous page. On page 0 it stays
			// there but jumps to the last row, so with linesPerPage 4 the cursor becomes 3.
			if (--cursorIndex < 0) {
				if (pageIndex > 0) {
					pageIndex--;
				}

				cursorIndex = Game.linesPerPage > 0 ? Game.linesPerPage - 1 : 0;
			}

			MenuRenderer.resetScroll();
			Game.drawState = 3;
		}
		else if (Game.isKeyPressed(33024)) {
			// Past the last row, the cursor moves to the next page's first row; on the last page
			// it wraps to row 0. A row beyond a short last page makes selectedItemIndex return -1.
			if (++cursorIndex >= Game.linesPerPage) {
				if (pageIndex < Game.pageCount - 1) {
					pageIndex++;
				}

				cursorIndex = 0;
			}

			MenuRenderer.resetScroll();
			Game.drawState = 3;
		}
	}

	/**
	 * Draws up to 4 rows, 20 pixels apart from y 75, starting at the first mail of pageIndex. The
	 * header shows items.size() out of 20 for state 64 or 79.
	 */
	public static void paintMailbox(Graphics g) {
		// Draw the mail list rows
		if (!FeatureFlags.isSupported()) {
			if (Game.isTopState(64)) {
				MenuRenderer.drawLabelOpt(g, 2, 3, new StringBuffer().append(Game.text(354)).append(items.size()).append("/").append(20).append(")").toString());
			}
			else if (Game.isTopState(79)) {
				MenuRenderer.drawLabelOpt(g, 2, 3, new StringBuffer().append(Game.text(355)).append(items.size()).append("/").append(20).append(")").toString());
			}

			Game.canvasHost.drawFrame(g, 50, 0, 0, 0);
		}

		MenuRenderer.drawRimmedBox(g, 45, 75, 230, 80, 4);
		TextDraw.setColors(g, -597591, -13032703, 4);

		if (Game.isTopState(64)) {
			TextDraw.drawString(g, Game.text(356), 60, 48, 0);
		}
		else if (Game.isTopState(79)) {
			TextDraw.drawString(g, Game.text(357), 60, 48, 0);
		}

		TextDraw.drawString(g, Game.text(358), 170, 48, 0);
		TextDraw.drawString(g, Game.text(359), 240, 48, 0);

		int firstIndex = pageIndex * Game.linesPerPage;
		MenuRenderer.drawSelectionHighlight(g, 46, 75 + cursorIndex * 20 + 1, 228, 18);

		int mailIndex;
		for (int row = 0; row < 4 && (mailIndex = firstIndex + row) < items.size(); row++) {
			String[] mailFields = StringUtil.split((String)items.elementAt(mailIndex), "^", 5);
			// Flag 1 picks the first color pair. Flag 2 or 4 picks text(361) instead of text(163)
			// for the right column.
			byte mailFlags = Byte.parseByte(mailFields[4]);

			if ((mailFlags & 1) != 0) {
				TextDraw.setColors(g, 48401, 16179625, -1);
			}
			else {
				TextDraw.setColors(g, 16179625, 16179625, -1);
			}

			String senderName = mailFields[2];
			// Mails whose sender id equals the player's show text(360) instead of the name.
			if (Integer.parseInt(mailFields[1]) == Game.player.id) {
				senderName = Game.text(360);
			}

			TextDraw.setFont((byte) 0);
			TextDraw.drawString(g, senderName, 60, 75 + row * 20 + 4, 0);

			if ((mailFlags & 2) == 0 && (mailFlags & 4) == 0) {
				TextDraw.drawString(g, Game.text(163), 259, 75 + row * 20 + 4, 1);
			}
			else {
				TextDraw.drawString(g, Game.text(361), 259, 75 + row * 20 + 4, 1);
			}

			TextDraw.drawString(g, mailFields[3], 170, 75 + row * 20 + 4, 0);
			TextDraw.setFont((byte) 1);
		}

		if (!FeatureFlags.isSupported()) {
			int arrowW = Game.canvasHost.frameWidth(68);
			Game.buttonGreen.update();
			// Shift binds looser than minus, so this is (320 - arrowW) >> 1, the centred x.
			Game.buttonGreen.draw(g, 320 - arrowW >> 1, 75, 2);
			Game.buttonGreen.draw(g, 320 - arrowW >> 1, 155, 0);
		}

		// The action menu and the confirmation are exclusive; mode 3 draws the prompt.
		if (InventoryScreen.mode == 2) {
			ItemGrid.drawActions(g);
			return;
		}

		if (InventoryScreen.mode == 3) {
			paintAction(g);
		}
	}

	/**
	 * Select opens the six-entry menu only when the mail was opened from the inbox (previous state
	 * 64). Back resets list paging when returning to 64 or 79.
	 */
	public static void handleMailKeys() {
		Game.setBusy(true);
		
		if (mode == 2) {
			dispatchAction();
		}
		else if (3 == mode) {
			handleActionKeys();
		}
		else if (Game.isKeyPressed(262144)) {
			if ((Game.peekPreviousState() == 64) || (Game.peekPreviousState() == 79)) resetPaging();

			Game.closeScreen();
		}
		else if (Game.isKeyPressed(196608)) {
			if (Game.peekPreviousState() == 64){
				ItemGrid.menuIndex = 0;
				ItemGrid.actionList = menuActions[2];
				mode = 2;
			}
		}
	}

	/**
	 * actionType 2 is the goods dialog: select or back closes it, and any other input scrolls it.
	 * Other types move buttonCursor over Game.menuItems with wraparound; select on button 0 sends
	 * that type's request, and any select or back leaves mode 3.
	 */
	private static void handleActionKeys() {
		if (actionType == 2) {
			if (Game.isKeyPressed(196608)) {
				mode = 0;
			}
			else if (Game.isKeyPressed(262144)) {
				mode = 0;
			}
			else {
				ItemGrid.scrollDialog(true);
			}

			return;
		}
		
		int btnCount = Game.menuItems.length;

		if (Game.isKeyPressed(16388)) { // move up
			// Example: with 2 buttons, moving up from 0 gives 1.
			buttonCursor = (buttonCursor - 1 < 0 ? btnCount - 1 : buttonCursor - 1);
		}
		else if (Game.isKeyPressed(33024)) { // move down
			buttonCursor = (buttonCursor + 1 > btnCount - 1 ? 0 : buttonCursor + 1);
		}
		else if (Game.isKeyPressed(196608)) { // confirm
			if (buttonCursor == 0) {
				if (actionType == 0) {
					Game.board.sendPacket2407(amount);
				}
				else if (actionType == 1) {
					// Uses field 0 of the highlighted mail. The list ignores the move keys while
					// mode is 3, so this is still the row the prompt was opened on.
					String[] mailItemFields = StringUtil.split((String)items.elementAt(selectedItemIndex()), "^", 5);
					Game.board.sendPacket2409(Integer.parseInt(mailItemFields[0]));
				}
				else if (actionType == 3) {
					Game.board.sendPacket2410(amount);
				} 
				else if (actionType == 4) {
					// actionType 4 sends two requests, 2411 first and then 2403.
					Game.board.sendPacket2411();
					Game.board.sendPacket2403();
				}

				mode = 0;
				Game.showOverlay(0);
			}
			else
				mode = 0;
		}
		else if (Game.isKeyPressed(262144)) {
			mode = 0;
		}
	}

	/**
	 * Lays out the opened mail from y 40 downwards. Each text row advances detailY by its height
	 * plus 3 pixels, and the body fills the space up to y 145.
	 */
	public static void paintMail(Graphics g) {
		// Draw the opened mail
		g.setFont(Game.smallFont);
		int rowH    = g.getFont().getHeight();
		int smallH  = TextDraw.lineHeight;
		int detailY = 40;

		MenuRenderer.drawMessageScreen(g, true, 2, 3, Game.text(362));
		Game.canvasHost.drawFrame(g, 51, 0, 0, 0);

		TextDraw.setColors(g, 0xa50000, 0xa50000, -1);
		
		// The heading depends on whether the mail was opened from state 64 or 79.
		if (Game.peekPreviousState() == 64) {
			TextDraw.drawString(g, Game.text(363), 35, detailY, 0);
		}
		else if (Game.peekPreviousState() == 79) {
			TextDraw.drawString(g, Game.text(364), 35, detailY, 0);
		}

		detailY += smallH;
		detailY += 3;

		String quotedName = itemTitle;

		// The player's own mail shows text(365). With flag 64 the name is drawn in brackets;
		// otherwise it follows text(366) with ^t markup.
		if (Game.player.id == ownerId) {
			TextDraw.setColors(g, -11488, -1745920, 4);
			TextDraw.drawString(g, Game.text(365), 35 + 4, detailY + 1, 0);
		}
		else if ((itemFlags & 64) != 0) {
			TextDraw.setColors(g, -11488, -1745920, 4);
			TextDraw.drawString(g, new StringBuffer().append("[").append(quotedName).append("]").toString(), 35 + 4, detailY + 1, 0);
		}
		else {
			TextDraw.setColors(g, 16179625, 16179625, 4);
			TextDraw.drawString(g, new StringBuffer().append(Game.text(366)).append(quotedName).append("^t").toString(), 35 + 4, detailY + 1, 0);
		}

		detailY += rowH;
		detailY += 3;

		TextDraw.setColors(g, 0xa50000, 0xa50000, -1);
		TextDraw.drawString(g, Game.text(367), 35, detailY, 0);
		TextDraw.setColors(g, 16179625, 0, -1);
		int timeX = 35 + TextDraw.stringWidth(Game.text(367));
		// Example: 90 seconds become 90000 ms.
		TextDraw.drawString(g, StringUtil.formatTime(durationSeconds * 1000L), timeX, detailY, 0);
		detailY += smallH;
		detailY += 3;

		TextDraw.setColors(g, 0xa50000, 0xa50000, -1);
		TextDraw.drawString(g, Game.text(368), 35, detailY, 0);

		detailY += smallH;
		detailY += 3;

		// Measured before detailY advances, so the next row starts at 148. Example: detailY 100
		// gives bodyH 45, then 145, then 148 after the extra 3.
		int bodyH = 145 - detailY;
		MenuRenderer.wrapText(descText, 245);
		TextDraw.setColors(g, 16179625, -16777216, -1);
		Game.drawPage(g, 35 + 4, detailY, true);

		detailY += bodyH;
		detailY += 3;

		TextDraw.setColors(g, 0xa50000, 0xa50000, -1);
		TextDraw.drawString(g, Game.text(369), 35, detailY, 0);
		int itemIconX = 35 + TextDraw.stringWidth(Game.text(369));

		if (stackCount > 0) {
			selectedItem.paint(g, itemIconX, detailY, 1, false, true);
			itemIconX += 19;
			selectedItem.drawName(g, itemIconX, detailY, 0);

			// For stacks above 1, the label is rebuilt to find where the count goes: the name,
			// then "+3" for bonus 3, then the level text for kind 1 with a positive level.
			if (stackCount > 1) {
				String goodsLabel = selectedItem.name;
				if (selectedItem.bonus > 0) goodsLabel = new StringBuffer().append(goodsLabel).append("+").append(selectedItem.bonus).toString();
				if ((selectedItem.kind == 1) && (selectedItem.level > 0)) 
					goodsLabel = new StringBuffer().append(goodsLabel).append(" ").append(selectedItem.level).append(Game.text(370)).toString();
				int countX = itemIconX + TextDraw.stringWidth(goodsLabel);
				TextDraw.setFont(2);
				TextDraw.drawString(g, new StringBuffer().append(stackCount).append("").toString(), countX, detailY, 0);
				TextDraw.setFont((byte) 1);
			}
		}

		// Cost and mailGold rows follow 24 pixels apart. Each uses frame 23 as an icon and places
		// the number 7 pixels after it.
		detailY += 24;
		TextDraw.setColors(g, 0xa50000, 0xa50000, -1);
		TextDraw.drawString(g, Game.text(371), 35, detailY, 0);
		int goldIconX = 35 + TextDraw.stringWidth(Game.text(371));
		Game.canvasHost.drawFrame(g, 23, goldIconX, detailY, 0);
		goldIconX += Game.canvasHost.frameWidth(23);
		TextDraw.setColors(g, 16179625, 0, -1);
		TextDraw.drawString(g, new StringBuffer().append(cost).append("").toString(), goldIconX + 7, detailY, 0);

		detailY += 24;
		TextDraw.setColors(g, 0xa50000, 0xa50000, -1);
		TextDraw.drawString(g, Game.text(372), 35, detailY, 0);
		int mailGoldX = 35 + TextDraw.stringWidth(Game.text(372));
		Game.canvasHost.drawFrame(g, 23, mailGoldX, detailY, 0);
		mailGoldX += Game.canvasHost.frameWidth(23);
		TextDraw.setColors(g, 16179625, 0, -1);
		TextDraw.drawString(g, new StringBuffer().append(mailGold).append("").toString(), mailGoldX + 7, detailY, 0);

		if (InventoryScreen.mode == 2) {
			ItemGrid.drawActions(g);
		} 
		else if (3 == InventoryScreen.mode) {
			paintAction(g);
		}
	}

	/**
	 * Builds the confirmation text for actionType and draws it with Game.menuItems and
	 * buttonCursor; type 2 draws ItemGrid's dialog instead. Type 1 picks text(375) or text(374)
	 * from flags 2 and 4, like the right column in paintMailbox.
	 */
	private static void paintAction(Graphics g) {
		String promptText = "";

		if (actionType == 2) {
			ItemGrid.drawDialog(g, 0, 0, -1, false);
			return;
		}
		else if (actionType == 0) {
			promptText = StringUtil.format(Game.text(373), cost);
		} 
		else if (actionType == 1) {
			String[] mailFields = StringUtil.split((String)items.elementAt(selectedItemIndex()), "^", 5);
			byte mailFlags = Byte.parseByte(mailFields[4]);

			if (((mailFlags & 2) == 0) && ((mailFlags & 4) == 0)) {
				promptText = Game.text(375);
			}
			else {
				promptText = Game.text(374);
			}
		} 
		else if (actionType == 3) {
			promptText = Game.text(376);
		} 
		else if (actionType == 4) {
			promptText = Game.text(377);
		}

		MenuRenderer.drawMenu(g, promptText, Game.menuItems, buttonCursor, 140, true, Game.localizeString(162), true);
	}

	/**
	 * Returns at the first mail with flag 1, so each entry is parsed at most once; a null or empty
	 * list clears hasFlagged.
	 */
	private static void refreshFlagged() {
		// Scan all mails for flag 1
		if ((items == null) || (items.size() == 0)) {
			hasFlagged = false;
			return;
		}

		for (int scanIdx = 0; scanIdx < items.size(); scanIdx++) {
			byte mailFlags = Byte.parseByte(StringUtil.split((String)items.elementAt(scanIdx), "^", 5)[4]);

			if ((mailFlags & 1) != 0) {
				hasFlagged = true;
				return;
			}
		}
		hasFlagged = false;
	}
}
