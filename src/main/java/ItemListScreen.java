/*
 * Drives three screens through shared static fields: a form with a name, a paged description, an
 * attachment and two amounts; a paged list of entries held as caret-separated strings; and a
 * detail view of one entry. Each screen has a draw method and a key handler that runs once per
 * update. The handlers move mode between 0 (plain screen), 2 (action menu painted by Dialog) and 3
 * (yes/no or description sub dialog), and the draw methods paint the overlay that matches mode.
 * applyCurrentAction either sends a request at once through Game.connection or sets subState and
 * mode 3, so updateSubDialog asks for confirmation first. The list and detail code read the entry
 * at pageIndex * Game.perPage + rowIndex, so items must be loaded and paged by resetPaging before
 * use.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class ItemListScreen {

    // Current page/row position
    private static int pageIndex;
    /**
     * Highlighted row within the current list page, 0 to Game.perPage - 1; currentItemIndex
     * combines it with pageIndex.
     */
    private static int rowIndex;

    // Index of the entry the action menu was opened for
    public static int selectedIndex = 0;

    // Action codes offered by the action menu
    private static int[][] DIALOG_ACTIONS = {
        {121, 122},
        {123, 127, 88, 124, 128},
        {127, 88, 129, 125, 126, 124},
        {123},
    };

    public static byte mode = 0;       // 0=list, 2=action menu, 3=confirm dialog
    /**
     * Each entry splits on "^" into five fields: 0 an id sent to the server, 1 a player id, 2 a
     * name, 3 text drawn in the middle column, 4 flag bits.
     */
    public static Vector items = null;
    public static int playerId = 0;
    public static String defaultName = "";
    /**
     * Together with reserve, gates actions 125, 126 and 129: when both are zero or less, those
     * actions only show a message.
     */
    public static byte quantity = 0;
    public static Gauge selectedItem = null;
    public static String description = "";
    /**
     * When positive, action 125 asks for confirmation before sending the drop; the amount is also
     * formatted into that question and shown on the detail screen.
     */
    public static int pendingGold = 0;
    public static int pendingIndex = 0;
    /**
     * Flag bits written by action 123; action 127 reads them when Game flag 64 is not set, and
     * drawItemDetail reads them to choose how the name line looks.
     */
    private static int selectedFlags = 0;
    public static boolean hasFlaggedItem = false;
    public static int reserve = 0;
    public static long durationSeconds = 0L;
    /**
     * Highlighted choice in the confirm menu; 0 is yes, and moves wrap over Game.menuItems.length.
     */
    private static int subCursor;
    public static int amount = 0;
    public static int secondAmount = 0;
    /**
     * Focused row of the form, 0 to 5: 0 and 1 share the top row, 2 is the description, 3 the
     * attachment, and 4 and 5 the two amounts.
     */
    private static byte mainCursor = 0;
    private static byte subState;      // 0=drop, 1=entry, 2=description, 3=sell, 4=cancel
    public static String selectedName = "";
    /**
     * Description already split into display lines; null means there is no description, which
     * blocks saving.
     */
    public static String[] textLines;

    /**
     * Clears the form values and the attachment state kept in Resources; a count of 0 makes
     * drawMainMenu skip the attachment gauge and makes row 3 call Resources.select instead of
     * opening the action menu.
     */
    public static void resetSelection() {
        mainCursor = 0;
        selectedName = "";
        textLines = null;
        amount = 0;
        secondAmount = 0;
        Resources.selectedCount = -1;
        Resources.cellX = -1;
        Resources.cellY = -1;
        Resources.colorA = 0;
        Resources.label = "";
        Resources.labelColor = -1;
        Resources.cellIndex = -1;
        Resources.count = 0;
    }

    /**
     * Paints the form from top to bottom, passing each drawRoundLabel a highlight flag taken from
     * mainCursor; the action menu is painted last so it lies over the form.
     */
    public static void drawMainMenu(Graphics g) {
        g.setFont(Game.font);
        int lineH = g.getFont().getHeight();

        if (!Device.isConnected()) {
            DialogDrawer.drawLabelAt(g, 2, 3, Game.text(336));
            Game.palette.drawIcon(g, 51, 0, 0, 0);
        }

        TextRenderer.setColors(g, 0xA50000, 0xA50000, -1);

        DialogDrawer.drawRoundLabel(g, 155, 45, 65, 22, 5, "",
            Game.text(339), mainCursor == 1);

        DialogDrawer.drawRoundLabel(g, 20, 45, 130, 22,
            TextRenderer.textWidth(Game.text(337)) + 5, Game.text(338),
            "^x" + selectedName + "^t", mainCursor == 0);

        DialogDrawer.drawBorderRect(g, 20, 70, 200, 140);
        TextRenderer.setColors(g, -597591, -13032703, 4);
        TextRenderer.drawText(g, Game.text(340), 20, 73, 0);
        // Description text starts one text line plus 5 pixels below the heading, and the box fills
        // the space down to y 208; with a text line height of 14, descTextY is 92 and descAreaH is
        // 116.
        int descTextY = 73 + (TextRenderer.lineHeight + 5);

        int descAreaH = 210 - descTextY - 2;
        DialogDrawer.drawRoundLabel(g, 20, descTextY, 200, descAreaH, 5, "", "", mainCursor == 2);

        // With descAreaH 116 and a font height of 16, (116 - 5) / 16 gives 6 lines per page.
        byte maxLines = (byte) ((descAreaH - 5) / lineH);

        // Description lines with paging
        if (textLines == null) {
            Game.pageCount = 0;
            pageIndex = 0;
        } else {
            // Rounds up: 7 lines at 6 per page give 7 / 6 = 1, plus 1 for the remainder, so 2
            // pages.
            Game.pageCount = textLines.length / maxLines + (textLines.length % maxLines == 0 ? 0 : 1);
        }
        // Draws at most maxLines lines starting at pageIndex * maxLines; the length check stops
        // early on a last page that is only partly filled.
        for (byte i = 0; i < maxLines && textLines != null
                && i + pageIndex * maxLines < textLines.length; i++) {
            Log.drawLine(g, 16777215, textLines[i + pageIndex * maxLines],
                28, descTextY + 2 + i * lineH, 0);
        }

        // The page indicator appears only when there is more than one page and the description row
        // has focus.
        if (Game.pageCount > 1 && mainCursor == 2) {
            DialogDrawer.drawHighlightedLine(g,
                Game.text(341) + (pageIndex + 1) + "/" + Game.pageCount + ")",
                50, 300, 140, 18, 303);
        }

        DialogDrawer.drawRoundLabel(g, 20, 213, 200, 22,
            TextRenderer.textWidth(Game.text(342)) + 5, Game.text(343),
            "", mainCursor == 3);
        // x just past the attachment label, where the gauge and its label are drawn.
        int amtX = 20 + TextRenderer.textWidth(Game.text(342));
        if (Resources.count > 0) {
            Gauge.drawGauge(g, amtX + 3, 216,
                Resources.cellX, Resources.cellY, Resources.count, false, true, Resources.selectedCount);
            TextRenderer.setColors(g, Resources.colorA, Resources.colorA, -1);
            TextRenderer.drawText(g, Resources.label, amtX + 3 + 18, 218, 0);
        }

        DialogDrawer.drawRoundLabel(g, 20, 237, 200, 22,
            TextRenderer.textWidth(Game.text(344)) + 5, Game.text(345),
            "" + amount, mainCursor == 4);

        DialogDrawer.drawRoundLabel(g, 20, 262, 200, 22,
            TextRenderer.textWidth(Game.text(346)) + 5, Game.text(347),
            "" + secondAmount, mainCursor == 5);

        if (mode == 2) {
            Dialog.paint(g);
        }
    }

    /**
     * Handles one update of form input; while the action menu is open, all input goes to
     * handleActionMode.
     */
    public static void handleMainKeys() {
        if (mode == 2) {
            handleActionMode();
            return;
        }

        byte maxCursor = 6;

        // Horizontal switching on the first row
        if (mainCursor == 0 && Game.pressed(8256)) {
            mainCursor = (byte) (mainCursor + 1);
        } else if (mainCursor == 1 && Game.pressed(4112)) {
            mainCursor = (byte) (mainCursor - 1);
        }

        // Vertical moves wrap: moving up from 0 goes to 5, and moving down from 5 goes back to 0.
        if (Game.pressed(16388)) {
            mainCursor = (byte) (mainCursor - 1);
            if (mainCursor < 0) {
                mainCursor = (byte) (maxCursor - 1);
            }
        } else if (Game.pressed(33024)) {
            mainCursor = (byte) (mainCursor + 1);
            if (mainCursor >= maxCursor) {
                mainCursor = 0;
            }
        }
        else if (Game.pressed(65568)) {
            // Rows 0, 2, 4 and 5 each open a Dialog2 input with their own id; row 1 calls
            // Inventory.select(3) and then sends action 2 with Inventory.slotIds[1].
            switch (mainCursor) {
                case 0:
                    Dialog2.open((byte) 24);
                    break;
                case 1:
                    Inventory.select(3);
                    Game.prepareAction();
                    Game.connection.sendAction((byte) 2,
                        0, Inventory.slotIds[1]);
                    Game.refresh();
                    break;
                case 2:
                    Dialog2.open((byte) 25);
                    break;
                case 3:
                    // With an attachment already chosen, the menu offers codes 121 and 122, which
                    // call Resources.select or Resources.deselect; without one, Resources.select
                    // runs at once.
                    if (Resources.count > 0) {
                        Dialog.actionIndex = 0;
                        Dialog.actionCodes = DIALOG_ACTIONS[0];
                        mode = 2;
                    } else {
                        Resources.select();
                    }
                    break;
                case 4:
                    Dialog2.open((byte) 26);
                    break;
                case 5:
                    Dialog2.open((byte) 27);
                    break;
                default:
                    break;
            }
        }
        else if (Game.pressed(1024)) {
            // Cycles description pages: with 3 pages, index 2 goes back to 0; with no pages, the
            // index returns to 0 at once.
            pageIndex++;
            if (pageIndex >= Game.pageCount) {
                pageIndex = 0;
            }
        }
        else if (Game.pressed(262144)) {
            // Leaving clears the form; list paging is reset only when the last action was 64.
            resetSelection();
            if (Game.lastAction() == 64) {
                resetPaging();
            }
            Game.close();
        }
        else if (Game.pressed(196608)) {
            // The checks run in order, and the first failure shows its message and stops: a name
            // is set, a description exists, amount is within Config2.maxCount, and the two amounts
            // are not both positive; only then is the form sent and saved.
            if (selectedName.equals("")) {
                Game.showMessage(Game.text(350));
                return;
            }
            if (textLines == null || textLines.length == 0) {
                Game.showMessage(Game.text(351));
                return;
            }
            if (amount > Config2.maxCount) {
                Game.showMessage(Game.text(352));
                return;
            }
            if (amount > 0 && secondAmount > 0) {
                Game.showMessage(Game.text(353));
                return;
            }
            Game.connection.sendSave();
            Game.refresh();
            Game.save();
        }
    }

    /**
     * A selection index from Game picks and applies an entry directly; otherwise confirm applies
     * the highlighted code and back closes the menu without acting.
     */
    private static void handleActionMode() {
        if (Dialog.actionCodes == null) {
            return;
        }
        int length = Dialog.actionCodes.length;
        // Dialog is given the number of codes in the current set before any selection is read.
        Dialog.setCount(length);

        // Selection index is 1-based
        int touchAction = Game.getSelectedIndex() - 1;
        // A value of 0 gives -1 and means no direct pick; a value of 3 with five codes picks the
        // code at index 2.
        if (touchAction >= 0 && touchAction < length) {
            Dialog.actionIndex = touchAction;
            applyCurrentAction();
            return;
        }

        if (Game.pressed(196608)) {
            applyCurrentAction();
        } else if (Game.pressed(262144)) {
            mode = 0;
        }
    }

    /**
     * Sets mode 0 first, so every case that returns without setting mode 3 leaves the plain
     * screen; cases that need a yes/no set subState and mode 3 and leave the sending to
     * updateSubDialog.
     */
    private static void applyCurrentAction() {
        mode = 0;

        switch (Dialog.actionCodes[Dialog.actionIndex]) {

            case 88: {
                int targetId;
                // With Game flag 64 set, the target comes from field 1 of the highlighted entry,
                // otherwise from playerId; the player's own id only shows a message.
                if (Game.hasFlag(64)) {
                    String[] parts = Log.split((String) items.elementAt(currentItemIndex()), "^", 5);
                    if (Integer.parseInt(parts[1]) == Game.player.id) {
                        Game.showMessage(Game.text(172));
                        return;
                    }
                    targetId = Integer.parseInt(parts[1]);
                } else {
                    if (playerId == Game.player.id) {
                        Game.showMessage(Game.text(172));
                        return;
                    }
                    targetId = playerId;
                }
                Game.connection.sendViewPlayer(targetId);
                break;
            }

            case 121: {
                Resources.select();
                return;
            }

            case 122: {
                Resources.deselect();
                return;
            }

            case 123: {
                // Clear bit 0 of the entry flags and store it back
                String[] parts = Log.split((String) items.elementAt(currentItemIndex()), "^", 5);
                int flags = Integer.parseInt(parts[4]);
                // Flags 5 become 4 and flags 4 stay 4; the other bits keep their values, and field
                // 0 supplies the id that is reported.
                parts[4] = "" + (flags & ~1);
                selectedFlags = flags & ~1;
                items.setElementAt(Log.join(parts), currentItemIndex());
                Game.connection.sendMarkRead(Integer.parseInt(parts[0]));
                Game.refresh();
                // hasFlaggedItem is recomputed here because the cleared bit may have been the last
                // one set.
                if (Game.lastKey() == 64) {
                    refreshFlagged();
                    return;
                }
                break;
            }

            case 124: {
                // Only opens the confirm menu with subState 1; the entry's id is sent after yes.
                mode = 3;
                subCursor = 0;
                subState = 1;
                return;
            }

            case 125: {
                if (quantity <= 0 && reserve <= 0) {
                    Game.showMessage(Game.text(349));
                    return;
                }
                // A positive pendingGold asks first, with the amount in the question; otherwise
                // the drop of pendingIndex is sent at once.
                if (pendingGold > 0) {
                    mode = 3;
                    subCursor = 0;
                    subState = 0;
                    return;
                }
                Game.connection.sendDrop(pendingIndex);
                Game.refresh();
                return;
            }

            case 126: {
                if (quantity <= 0 && reserve <= 0) {
                    Game.showMessage(Game.text(349));
                    return;
                }
                // pendingIndex goes to sendUseItem only after yes in updateSubDialog.
                mode = 3;
                subCursor = 0;
                subState = 3;
                return;
            }

            case 127: {
                String[] left
                        = Log.split((String) items
                                .elementAt(currentItemIndex()), "^", 5);
                int flags;
                if (Game.hasFlag(64)) {
                    flags = Integer.parseInt(left[4]);
                } else {
                    flags = selectedFlags;
                }
                // Bit 0x40 blocks this action with a message; otherwise the name comes from field
                // 2 of the entry under flag 64, or from defaultName, and Game flag 63 is set.
                if ((flags & 0x40) != 0) {
                    Game.showMessage(Game.text(348));
                    return;
                }
                if (Game.hasFlag(64)) {
                    selectedName = left[2];
                } else {
                    selectedName = defaultName;
                }
                Game.setFlag(63);
                refreshFlagged();
                return;
            }

            case 128: {
                // After yes, subState 4 sends cancel and then confirm.
                mode = 3;
                subCursor = 0;
                subState = 4;
                return;
            }

            case 129: {
                if (quantity <= 0 && reserve <= 0) {
                    Game.showMessage(Game.text(349));
                    return;
                }
                Dialog.item = selectedItem;
                Dialog.open(false, null, null);
                // Request description if not loaded
                if (selectedItem.descriptionSet == null) {
                    // An empty string is set before the request, so later openings see a non-null
                    // value and do not send the request again while the answer is pending.
                    selectedItem.descriptionSet = "";
                    Game.connection.sendName(selectedItem.itemId);
                }
                mode = 3;
                subCursor = 0;
                subState = 2;
                return;
            }

            default:
                break;
        }
    }

    /**
     * Handles one update of list input; modes 2 and 3 take all input, otherwise confirm opens the
     * action menu for the highlighted entry, and back leaves the list and drops items.
     */
    public static void handleListKeys() {
        if (mode == 2) {
            handleActionMode();
            return;
        }
        if (mode == 3) {
            updateSubDialog();
            return;
        }
        if (Game.pressed(196608)) {
            // No menu opens when the highlight lies past the last entry, for instance on a last
            // page that is only partly filled.
            if (currentItemIndex() == -1) {
                return;
            }
            selectedIndex = currentItemIndex();
            Dialog.actionIndex = 0;
            if (Game.lastKey() == 64) {
                Dialog.actionCodes = DIALOG_ACTIONS[1];
            } else if (Game.lastKey() == 79) {
                Dialog.actionCodes = DIALOG_ACTIONS[3];
            }
            mode = 2;
        } else if (Game.pressed(262144)) {
            // Under flag 64, hasFlaggedItem is cleared and then recomputed from the entries before
            // items is dropped.
            if (Game.hasFlag(64)) {
                hasFlaggedItem = false;
                refreshFlagged();
            }
            items = null;
            Game.close();
        }

        // Up/Down row navigation with page wrap
        if (Game.pressed(16388)) {
            // Moving above row 0 goes to the last row of the previous page, or of the same page
            // when on page 0; with perPage 6, page 2 row 0 becomes page 1 row 5.
            rowIndex = rowIndex - 1;
            if (rowIndex < 0) {
                if (pageIndex > 0) {
                    pageIndex = pageIndex - 1;
                }
                rowIndex = Game.perPage > 0
                        ? Game.perPage - 1 : 0;
            }
            DialogDrawer.resetScroll();
            Game.screenState = 3;
        } else if (Game.pressed(33024)) {
            // Moving past the last row goes to row 0 of the next page, or of the same page when
            // already on the last one.
            rowIndex = rowIndex + 1;
            if (rowIndex >= Game.perPage) {
                if (pageIndex < Game.pageCount - 1) {
                    pageIndex++;
                }
                rowIndex = 0;
            }
            DialogDrawer.resetScroll();
            Game.screenState = 3;
        }
    }

    /**
     * Paints the title, the column headings and up to 6 rows of the current page; items must be
     * non-null here.
     */
    public static void drawItemList(Graphics g) {
        if (!Device.isConnected()) {
            if (Game.hasFlag(64)) {
                // The header shows the entry count against a limit of 20.
                DialogDrawer.drawLabelAt(g, 2, 3, Game.text(354)
                        + items.size() + "/" + 20 + ")");
            } else if (Game.hasFlag(79)) {
                DialogDrawer.drawLabelAt(g, 2, 3, Game.text(355)
                        + items.size() + "/" + 20 + ")");
            }
            Game.palette.drawIcon(g, 50, 0, 0, 0);
        }

        DialogDrawer.drawInsetBox(g, 30, 84, 187, 180, 6);

        TextRenderer.setColors(g, -597591, -13032703, 4);

        // Column headers
        if (Game.hasFlag(64)) {
            TextRenderer.drawText(g, Game.text(356), 30, 48, 0);
        } else if (Game.hasFlag(79)) {
            TextRenderer.drawText(g, Game.text(357), 30, 48, 0);
        }
        TextRenderer.drawText(g, Game.text(358), 140, 48, 0);
        TextRenderer.drawText(g, Game.text(359), 185, 48, 0);

        // First entry of the page; with perPage 6, page 2 starts at entry 12.
        int startIdx = pageIndex * Game.perPage;

        // The outline sits on the rowIndex row; rows are 30 pixels high from y 84, and the outline
        // is inset by one pixel and 28 high.
        DialogDrawer.drawOutline(g, 31, 84 + rowIndex * 30 + 1, 185, 28);

        for (int row = 0; row < 6; row++) {
            int idx = startIdx + row;
            if (idx >= items.size()) {
                break;
            }

            String[] parts = Log.split(
                (String) items.elementAt(idx), "^", 5);
            // Field 4 must parse as a byte, -128 to 127, or parseByte throws.
            byte flags = Byte.parseByte(parts[4]);

            // Bit 0 picks the colour pair the row is drawn with.
            if ((flags & 1) != 0) {
                TextRenderer.setColors(g, 48401, 16179625, -1);
            } else {
                TextRenderer.setColors(g, 16179625, 16179625, -1);
            }

            String displayName = parts[2];
            // The player's own entries show text 360 instead of the stored name.
            if (Integer.parseInt(parts[1]) == Game.player.id) {
                displayName = Game.text(360);
            }

            // Rows are drawn with TextRenderer flag 0, and flag 1 is restored after each row.
            TextRenderer.setFlag((byte) 0);
            TextRenderer.drawText(g, displayName, 30,
                84 + row * 30 + 4, 0);

            // Text 163 appears only when neither flag value 2 nor 4 is set; either one switches
            // the row to text 361.
            if ((flags & 2) == 0 && (flags & 4) == 0) {
                TextRenderer.drawText(g, Game.text(163), 204, 84 + row * 30 + 4, 1);
            } else {
                TextRenderer.drawText(g, Game.text(361), 204, 84 + row * 30 + 4, 1);
            }

            TextRenderer.drawText(g, parts[3], 140,
                84 + row * 30 + 4, 0);
            TextRenderer.setFlag((byte) 1);
        }

        if (!Device.isConnected()) {
            int upW = Game.palette.frameWidth(68);
            Game.scroller.reset();
            // The shift binds after the subtraction, so the frame is centred across 240 pixels: a
            // width of 20 gives (240 - 20) >> 1 = 110. It is drawn at the top and the bottom of
            // the list box.
            Game.scroller.draw(g, 240 - upW >> 1, 84, 2);
            Game.scroller.draw(g, 240 - upW >> 1, 264, 0);
        }

        if (ItemListScreen.mode == 2) {
            Dialog.paint(g);
        } else if (ItemListScreen.mode == 3) {
            drawSubDialogText(g);
        }
    }

    /**
     * Marks Game busy and defers to the menu or sub dialog; otherwise back leaves, resetting list
     * paging after action 64 or 79, and confirm opens code row 2 only when the last action was 64.
     */
    public static void updateScreen() {
        Game.setBusy(true);
        if (mode == 2) {
            handleActionMode();
            return;
        }
        if (3 == mode) {
            updateSubDialog();
            return;
        }

        if (Game.pressed(262144)) {
            if (Game.lastAction() == 64 || Game.lastAction() == 79) {
                resetPaging();
            }
            Game.close();
        } else if (Game.pressed(196608)
                && Game.lastAction() == 64) {
            Dialog.actionIndex = 0;
            Dialog.actionCodes = DIALOG_ACTIONS[2];
            mode = 2;
        }
    }

    /**
     * In description view (subState 2), confirm or back closes it and every other update calls
     * Dialog.close(true); the other states run a yes/no menu over Game.menuItems.
     */
    private static void updateSubDialog() {
        if (subState == 2) {
            // Description view
            if (Game.pressed(196608)) {
                mode = 0;
            } else if (Game.pressed(262144)) {
                mode = 0;
            } else {
                Dialog.close(true);
            }
            return;
        }

        int resourceCount = Game.menuItems.length;

        if (Game.pressed(16388)) {
            // Wraps: with 2 menu items, moving up from 0 goes to 1, and moving down from 1 goes to
            // 0.
            subCursor = subCursor - 1 < 0 ? resourceCount - 1 : subCursor - 1;
        } else if (Game.pressed(33024)) {
            subCursor = subCursor + 1 > resourceCount - 1 ? 0 : subCursor + 1;
        }
        else if (Game.pressed(196608)) {
            if (subCursor == 0) { // yes
                // Each state sends its own request; afterwards the dialog closes and Game.refresh
                // runs.
                if (subState == 0) {
                    Game.connection.sendDrop(pendingIndex);
                } else if (subState == 1) {
                    String[] equipParts
                        = Log.split((String) items.elementAt(currentItemIndex()), "^", 5);
                    // Field 0 of the highlighted entry is the id that is sent.
                    Game.connection.sendEquip(Integer.parseInt(equipParts[0]));
                } else if (subState == 3) {
                    Game.connection.sendUseItem(pendingIndex);
                } else if (subState == 4) {
                    Game.connection.sendCancel();
                    Game.connection.sendConfirm();
                }
                mode = 0;
                Game.refresh();
            } else { // no
                mode = 0;
            }
        } else if (Game.pressed(262144)) {
            mode = 0;
        }
    }

    /**
     * Paints the detail from y 45 downward, moving y by a line height plus 3 after each text row
     * and by 24 after the icon rows, then the overlay for mode 2 or 3.
     */
    public static void drawItemDetail(Graphics g) {
        g.setFont(Game.font);
        int lineH = g.getFont().getHeight();
        int spriteH = TextRenderer.lineHeight;
        DialogDrawer.drawMessageScreen(g, true, 2, 3, Game.text(362));
        Game.palette.drawIcon(g, 51, 0, 0, 0);

        TextRenderer.setColors(g, 0xA50000, 0xA50000, -1);
        if (Game.lastAction() == 64) {
            TextRenderer.drawText(g, Game.text(363), 20, 45, 0);
        } else if (Game.lastAction() == 79) {
            TextRenderer.drawText(g, Game.text(364), 20, 45, 0);
        }
        int y = 45 + (spriteH + 3);

        String name = defaultName;
        // The player's own entry shows text 365; otherwise bit 0x40 in selectedFlags gives a
        // bracketed name, and any other entry gets text 366 before the name.
        if (Game.player.id == playerId) {
            TextRenderer.setColors(g, -11488, -1745920, 4);
            TextRenderer.drawText(g, Game.text(365), 24, y + 1, 0);
        } else if ((selectedFlags & 0x40) != 0) {
            TextRenderer.setColors(g, -11488, -1745920, 4);
            TextRenderer.drawText(g,
                "[" + name + "]", 24, y + 1, 0);
        } else {
            TextRenderer.setColors(g, 16179625, 16179625, 4);
            String displayLine = Game.text(366)
                + name + "^t";
            TextRenderer.drawText(g, displayLine, 24, y + 1, 0);
        }
        y += lineH + 3;

        TextRenderer.setColors(g, 0xA50000, 0xA50000, -1);
        TextRenderer.drawText(g, Game.text(367), 20, y, 0);
        TextRenderer.setColors(g, 16179625, 0, -1);
        // durationSeconds is scaled to milliseconds for Log.formatTime.
        TextRenderer.drawText(g, Log.formatTime(durationSeconds * 1000L), 20 + TextRenderer.textWidth(Game.text(367)), y, 0);
        y += spriteH + 3;
        TextRenderer.setColors(g, 0xA50000, 0xA50000, -1);
        TextRenderer.drawText(g, Game.text(368), 20, y, 0);
        y += spriteH + 3;
        int tw = 210 - y;
        TextMeasure.fitWidth(description, 195);
        TextRenderer.setColors(g, 16179625, -16777216, -1);
        Game.drawBar(g, 24, y, true);
        y += tw + 3;

        TextRenderer.setColors(g, 0xA50000, 0xA50000, -1);
        TextRenderer.drawText(g, Game.text(369), 20, y, 0);
        int tx = 20 + TextRenderer.textWidth(Game.text(369));
        // The item row stays empty when quantity is 0 or less; above 1, the quantity is drawn
        // after the width of the item's full name, such as the name plus "+2" for bonus 2.
        if (quantity > 0) {
            selectedItem.drawItemIcon(g, tx, y, selectedItem.iconId, false, true);
            tx += 18;
            selectedItem.drawCount(g, tx, y, 0);
            if (quantity > 1) {
                String bundleName = selectedItem.name;
                if (selectedItem.bonus > 0) {
                    bundleName += "+" + selectedItem.bonus;
                }
                // The level suffix is added only for kind 1 with a positive level.
                if (selectedItem.kind == 1 && selectedItem.level > 0) {
                    bundleName += " " + selectedItem.level + Game.text(370);
                }
                int qtyX = tx + TextRenderer.textWidth(bundleName);
                // The quantity uses TextRenderer flag 2, and flag 1 is restored afterwards.
                TextRenderer.setFlag(2);
                TextRenderer.drawText(g, quantity + "", qtyX, y, 0);
                TextRenderer.setFlag((byte) 1);
            }
        }
        y += 24;

        TextRenderer.setColors(g, 0xA50000, 0xA50000, -1);
        TextRenderer.drawText(g, Game.text(371), 20, y, 0);
        tx = 20 + TextRenderer.textWidth(Game.text(371));
        Game.palette.drawIcon(g, 23, tx, y, 0);
        // The amount starts after the width of icon 23 plus 7 pixels.
        tx += Game.palette.widthOf(23);
        TextRenderer.setColors(g, 16179625, 0, -1);
        TextRenderer.drawText(g, pendingGold + "", tx + 7, y, 0);
        y += 24;

        TextRenderer.setColors(g, 0xA50000, 0xA50000, -1);
        TextRenderer.drawText(g, Game.text(372), 20, y, 0);
        tx = 20 + TextRenderer.textWidth(Game.text(372));
        Game.palette.drawIcon(g, 23, tx, y, 0);
        tx += Game.palette.widthOf(23);
        TextRenderer.setColors(g, 16179625, 0, -1);
        TextRenderer.drawText(g, reserve + "", tx + 7, y, 0);

        if (ItemListScreen.mode == 2) {
            Dialog.paint(g);
        } else if (3 == ItemListScreen.mode) {
            drawSubDialogText(g);
        }
    }

    /**
     * Draws the mode 3 overlay: subState 2 shows Dialog's own box, and the other states build a
     * question drawn over Game.menuItems with subCursor highlighted.
     */
    private static void drawSubDialogText(Graphics g) {
        String question = "";
        if (subState == 2) {
            Dialog.drawDialog(g, 0, 0, -1, false);
            return;
        } else if (subState == 0) {
            question = Log.format(
                Game.text(373), pendingGold);
        } else if (subState == 1) {
            String[] flagParts
                = Log.split((String) items.elementAt(currentItemIndex()), "^", 5);
            byte flags = Byte.parseByte(flagParts[4]);
            // The same bit rule as the list rows: text 375 when neither flag value 2 nor 4 is set,
            // and text 374 otherwise.
            if ((flags & 2) == 0 && (flags & 4) == 0) {
                question = Game.text(375);
            } else {
                question = Game.text(374);
            }
        } else if (subState == 3) {
            question = Game.text(376);
        } else if (subState == 4) {
            question = Game.text(377);
        }

        DialogDrawer.drawMenu(g, question,
            Game.menuItems, subCursor, 142, true,
            Game.stringOf(162), true);
    }

    /**
     * Recomputes paging for the entry count at 6 per page and returns to the first row of the
     * first page; items must be non-null.
     */
    public static void resetPaging() {
        Game.setPaging(items.size(), 6);
        rowIndex = 0;
        pageIndex = 0;
    }

    /**
     * Returns the highlighted entry's index, or logs and returns -1 when it is out of range; page
     * 1, row 2 at 6 per page gives 8, which is -1 for a list of 8 entries.
     */
    public static int currentItemIndex() {
        int idx = pageIndex * Game.perPage + rowIndex;
        if (idx < 0 || idx >= items.size()) {
            Log.log(idx + " MAIl-INDEXERROR " + items.size());
            return -1;
        }
        return idx;
    }

    // Sets hasFlaggedItem when any entry has flag bit 0 and clears it otherwise
    private static void refreshFlagged() {
        if (items == null || items.size() == 0) {
            hasFlaggedItem = false;
            return;
        }
        // The scan stops at the first entry with bit 0 set.
        for (int i = 0; i < items.size(); i++) {
            String[] parts = Log.split(
                (String) items.elementAt(i), "^", 5);
            byte flags = Byte.parseByte(parts[4]);
            if ((flags & 1) != 0) {
                hasFlaggedItem = true;
                return;
            }
        }
        hasFlaggedItem = false;
    }
}
