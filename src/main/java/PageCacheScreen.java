/*
 * Runs an editor for a shortcut bar of two rows of eight int slots, where each value's top bits
 * tag it as a skill, a goods entry or a command. openWithMode prepares either the normal bar,
 * copying slots into savedSlots, or an edit bar of sixteen skill slots filled from editSlots. Each
 * frame, update reads keys through a state machine: state 0 browses, 1 is the exit menu, 2 the
 * item dialog, 3 a skill description and 4 a command description. Inside state 0 it also keeps a
 * focus mode (slot row, tab strip or source grid), and paint draws from the same static fields.
 * Picking the first exit option sends the slots through Game.board, and the other option restores
 * the saved copy; runSlot and onMenuCommand carry out a slot's value.
 */
import javax.microedition.lcdui.Graphics;

public final class PageCacheScreen {
    /**
     * Width of the cursor frame drawn by drawFrameCorners: 19 for a slot or grid cell, 50 for a
     * tab label.
     */
    private static int highlightWidth = 0;
    /**
     * Index 0..15 across both rows: the row is selectedSlot / 8 and the column is selectedSlot %
     * 8, so 11 means slots[1][3].
     */
    private static int selectedSlot;
    /**
     * Focus mode inside state 0: 0 moves along the slot rows, 1 picks a tab, 2 picks an entry in
     * the source grid.
     */
    private static byte mode = 0;
    /**
     * Source tab: 0 lists skills, 1 is the dialogA goods grid, 2 shows command icons; key handling
     * wraps it within 0..2.
     */
    private static int tab;
    private static int[] tabLabelIds;
    /**
     * Screen state for paint and update; it stays -1 until openWithMode, and update has no case
     * for -1.
     */
    private static int state;
    static byte pendingAction;
    /**
     * Icon for each command index; paintSlots indexes it with the value's low 28 bits, so stored
     * command indices must stay below 18.
     */
    static final int[] slotIconIds = new int[]{28, 29, 30, 31, 32, 33, 34, 35, 36, 37, 38, 39, 40, 41, 42, 43, 47, 52};
    /**
     * Name text id for each command, shown for the selected slot and for the entry under the tab-2
     * cursor.
     */
    private static int[] slotTextIds = new int[]{328, 330, 332, 334, 336, 338, 340, 342, 344, 346, 348, 350, 352, 354, 356, 358, 360, 362};
    /**
     * Description text id for each command, shown in state 4.
     */
    private static int[] altTextIds = new int[]{329, 331, 333, 335, 337, 339, 341, 343, 345, 347, 349, 351, 353, 355, 357, 359, 361, 363};
    /**
     * Maps a tab-2 grid position to a command index; readers skip negative entries and positions
     * beyond the array.
     */
    private static int[] slotIndices = new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17};
    /**
     * True when opened in edit mode: tabs stay fixed at 0, the tab strip is skipped, and skill
     * picks go to editSlots instead of slots.
     */
    private static boolean editing = false;
    /**
     * Sixteen skill slots for edit mode, created fresh on each edit-mode open; 0 marks a slot
     * emptied by duplicate removal.
     */
    private static int[] editSlots;
    // Slot entries are tagged by their high bits: 0x80000000 skill id,
    // 0x40000000 page cache entry (group << 16 | local id), 0x20000000 command index.
    static int[][] slots;
    /**
     * Copy of slots taken on a normal open and copied back when the second exit option is chosen.
     */
    private static int[][] savedSlots;
    private static int exitChoice;
    /**
     * Position in the source grid while mode is 2; on tab 1 it mirrors dialogA.selectedIndex.
     */
    private static int cursor;
    private static String[] exitOptions;
    /**
     * Item grid created on each normal open; setSlotLevel copies goods counts into it.
     */
    private static ItemGrid preview;

    /**
     * Carries out a command index, which is the low 28 bits of a slot tagged 0x20000000; indices
     * with no case here, such as 8 to 11, do nothing.
     */
    static void onMenuCommand(int command) {
        switch (command) {
            case 0:
                Game.resetStateStack(57);
                break;
            case 1:
                Game.openStartMenu();
                break;
            case 2:
                Game.resetStateStack(61);
                break;
            case 3:
                Game.setScene(1, true);
                break;
            case 4:
                Holder.setMode((byte) 0);
                Game.resetStateStack(81);
                break;
            case 5:
                Game.resetTextState();
                Game.board.sendByteRange((byte) 2, 0, Holder.slotValues[1]);
                Game.showOverlay(0);
                break;
            case 6:
                Game.setScene(0, true);
                break;
            case 7:
                Holder.setMode((byte) 2);
                Game.resetStateStack(81);
                break;
            case 12:
                // battleMode cycles through three values, for example 2 becomes 3 and wraps to 0,
                // and each value then shows its own message.
                ++Battle.battleMode;
                if (Battle.battleMode >= 3) {
                    Battle.battleMode = 0;
                }

                String battleText = "";
                switch (Battle.battleMode) {
                    case 0:
                        battleText = Game.text(1186);
                        break;
                    case 1:
                        battleText = Game.text(1187);
                        break;
                    case 2:
                        battleText = Game.text(1188);
                }

                Game.showMessage(battleText);
                break;
            case 13:
                // Cycles configMode the same way, and the board is reloaded before the new mode's
                // message appears.
                ++GameConfig.configMode;
                if (GameConfig.configMode >= 3) {
                    GameConfig.configMode = 0;
                }

                Game.board.reload();
                String configText = "";
                switch (GameConfig.configMode) {
                    case 0:
                        configText = Game.text(178);
                        break;
                    case 1:
                        configText = Game.text(179);
                        break;
                    case 2:
                        configText = Game.text(180);
                }

                Game.showMessage(configText);
                break;
            case 14:
                FeedbackFx.soundOn = !FeedbackFx.soundOn;
                break;
            case 15:
                Game.board.sendGoto(10090);
                break;
            case 16:
                Game.closeScreen();
                break;
            case 17:
                // The assignment inside the condition flips vibrateOn and branches on the new
                // value.
                if (FeedbackFx.vibrateOn = !FeedbackFx.vibrateOn) {
                    Game.showMessage(Game.text(1189));
                } else {
                    Game.showMessage(Game.text(1190));
                }

                // The new vibrate setting goes to the board whichever message was shown.
                Game.board.sendToggle(FeedbackFx.vibrateOn);
        }

    }

    /** Runs a slot's value: a skill is sent for the current target, a command goes to onMenuCommand. */
    static void runSlot(int value) {
        Skill skill;
        // -1 marks an empty slot.
        if (value == -1) {
            return;
        }
        // The MIN_VALUE test reads the top bit, and 268435455 (0x0FFFFFFF) strips all four tag
        // bits. A goods value (0x40000000) matches neither branch, so running it does nothing
        // here.
        if ((value & Integer.MIN_VALUE) != 0) {
            if ((skill = Skill.findById(value & 268435455)) != null) {
                // The skill is sent only if the id still resolves, and it is aimed at
                // Battle.target.
                Game.board.sendSkillUse(skill, Battle.target);
            }
        } else if ((value & 536870912) != 0) {
            onMenuCommand(value & 268435455);
        }
    }

    public PageCacheScreen() {
        // slots is static, so each construction resets the bar shared by the whole class.
        initSlots();
    }

    /**
     * Fills both rows with default values in the tagged format, for example 536870918 is
     * 0x20000000 | 6, which is command 6.
     */
    private static void initSlots() {
        for (int i = 0; i < 8; ++i) {
            slots[0][i] = -1;
            slots[1][i] = -1;
        }
        slots[0][0] = -1;
        slots[0][1] = 1073742825;
        slots[0][2] = 1073742830;
        slots[0][3] = 536870918;
        // A skill slot whose id comes from Skill.tierSkillId, tagged with the top bit.
        slots[0][4] = Integer.MIN_VALUE | Skill.tierSkillId();
        slots[0][5] = 536870912;
        slots[0][6] = 536870925;
        slots[0][7] = 1073771872;
        slots[1][0] = 536870914;
        slots[1][1] = 536870919;
        slots[1][2] = 536870916;
        slots[1][3] = 536870917;
        slots[1][4] = 536870918;
        slots[1][5] = 536870912;
        slots[1][6] = 536870926;
        slots[1][7] = 536870913;
    }

    public static void show(boolean setRegion) {
        // Opens the normal bar through openWithMode(true, false), so the dialogA layout is
        // applied.
        openWithMode(true, false);
    }

    /**
     * Resets selection, focus and cursor to slot 0 before choosing a branch, so each open starts
     * from the slot row.
     */
    public static void openWithMode(boolean setRegion, boolean editMode) {
        if (setRegion) {
            Game.dialogA.setLayout(3, 8, 81, 139);
            Game.dialogA.hasBorder = false;
        }

        setState(0);
        selectedSlot = 0;
        mode = 0;
        tab = 0;
        cursor = 0;
        highlightWidth = 19;
        if (editMode) {
            editSlots = new int[16];
            tab = 0;
            editing = true;

            // Each non-idle, flagged skill goes to editSlots[charges - 1], so a skill with 3
            // charges fills slot index 2. A later skill with the same charge count overwrites an
            // earlier one, and this relies on getCharges() being at least 1 for skills that pass
            // the filter.
            for (int i = 0; i < Skill.skills.size(); ++i) {
                Skill skill;
                if ((skill = (Skill) Skill.skills.elementAt(i)) != null && !skill.isIdle() && skill.isFlagged() && skill.getCharges() <= editSlots.length) {
                    editSlots[skill.getCharges() - 1] = Integer.MIN_VALUE | skill.skillId;
                }
            }
            // The edit branch returns before the snapshot and before preview is made, so
            // savedSlots and preview keep their earlier contents.
            return;
        }

        editing = false;

        // The snapshot lets the second exit option undo every change made in this session.
        for (int i = 0; i < 8; ++i) {
            savedSlots[0][i] = slots[0][i];
            savedSlots[1][i] = slots[1][i];
        }
        preview = new ItemGrid(0, 16, 0);
        preview.setLayout(4, 6, 165, 87);
    }

    /**
     * Every state change also sets Game.drawState to 3, the same value this class sets after each
     * visible change.
     */
    private static void setState(int newState) {
        state = newState;
        Game.drawState = 3;
    }

    /**
     * Redraws the whole screen from static state each call: header, slot rows, source area, tab
     * labels, focus dimming, footer, names, the cursor frame, and last the overlay for states 1 to
     * 4 so it covers the rest.
     */
    public static void paint(Graphics graphics) {
        String text;
        if (editing) {
            tab = 0;
            text = Game.text(1193);
        } else {
            text = Game.localizeString(1193);
        }

        MenuRenderer.drawLabelOpt(graphics, -1, 38, text);
        Game.canvasHost.drawFrame(graphics, 52 + tab, 0, 116, 0);
        Game.canvasHost.drawFrame(graphics, 4, 0, 0, 0);
        // (320 - width) >> 1 centres the frame, since subtraction binds tighter than the shift; a
        // 200-wide frame lands at x 60.
        Game.canvasHost.drawFrame(graphics, 6, 320 - Game.canvasHost.frameWidth(6) >> 1, 35, 0);
        TextDraw.setColors(graphics, 16773329, 16773329, -1);
        Game.canvasHost.drawFrame(graphics, 6, 320 - Game.canvasHost.frameWidth(6) >> 1, 95, 0);
        if (editing) {
            MenuRenderer.drawPageGrid(graphics, 87, 58, 0, 2, 8, -1);

            // Sixteen edit cells in two rows of eight: x = 88 + (i % 8) * 19, and the second row
            // sits 19 lower, so i = 10 is drawn at (126, 77).
            for (int i = 0; i < editSlots.length; ++i) {
                int y = 58;
                int x = 88 + i % 8 % 10 * 19;
                if (i >= 8) {
                    y += 19;
                }

                Skill skill;
                if ((editSlots[i] & Integer.MIN_VALUE) != 0 && (skill = Skill.findById(editSlots[i] & 268435455)) != null) {
                    skill.paint(graphics, x, y + 2, false);
                }

                TextDraw.setFont(2);
                // The slot numbers 1 to 16 are drawn over every cell, including empty ones.
                TextDraw.drawString(graphics, i + 1 + "", x, y, 0);
                TextDraw.setFont((byte) 1);
            }
        } else {
            // The normal bar draws its two rows at y 58 and 77 with cooldown shading off.
            paintSlots(graphics, slots[0], (byte) 0, 88, 58, 19, null, 0, 0, false);
            paintSlots(graphics, slots[1], (byte) 1, 88, 77, 19, null, 0, 0, false);
        }

        // Tab 1 lets dialogA draw its goods grid; the other tabs draw an 8 by 3 page grid at the
        // area set in openWithMode.
        if (tab == 1) {
            Game.dialogA.draw(graphics);
        } else {
            MenuRenderer.drawPageGrid(graphics, 81, 139, 0, 3, 8, -1);
            if (tab == 0) {
                for (int i = 0; i < Skill.skills.size(); ++i) {
                    Skill skill;
                    if ((skill = (Skill) Skill.skills.elementAt(i)) != null) {
                        // Skill icon i sits at x = 83 + (i % 8) * 19 and y = 141 + (i / 8) * 19,
                        // so i = 9 is drawn at (102, 160).
                        Game.paintItem(SpriteCache.getSprite(25), graphics, skill.iconId, 60 + i % 8 * 19 + 21 + 2, 156 + i / 8 * 19 + 1 - 16, 0);
                    }
                }
            } else if (tab == 2) {
                for (int i = 0; i < slotIndices.length; ++i) {
                    Game.paintItem(SpriteCache.getSprite(25), graphics, slotIconIds[i], 60 + i % 8 * 19 + 21 + 2, 156 + i / 8 * 19 + 1 - 16, 0);
                }
            }
        }

        for (int i = 0; i < 3; ++i) {
            if (i == tab) {
                TextDraw.setColors(graphics, -9080, -13032703, 4);
            } else {
                TextDraw.setColors(graphics, 6902561, -13032703, -1);
            }

            TextDraw.drawString(graphics, Game.getLocalizedString(0, tabLabelIds[i]), 111 + i * 50, 123, 1);
        }

        TextDraw.setColors(graphics, 16179625, -13032703, -1);
        TextDraw.drawString(graphics, Game.text(1195), 160, 25, 1);
        // Outside mode 0, the chosen slot gets a box and the other fifteen slot cells are shaded;
        // in mode 0 the source area is shaded instead, which shows where the focus is.
        if (mode != 0) {
            Game.drawIconBox(graphics, 67 + selectedSlot % 8 * 19 + 21 - 3 + 2, 76 + selectedSlot / 8 * 19 + 1 - 16 - 2, 19, 19, false);

            for (int i = 0; i < 16; ++i) {
                Backdrop.setFillColor(Integer.MIN_VALUE);
                if (i != selectedSlot) {
                    Backdrop.fillAlphaRect(graphics, 67 + i % 8 * 19 + 21, 76 + i / 8 * 19 - 16, 16, 16);
                }
            }
        } else {
            Backdrop.setFillColor(Integer.MIN_VALUE);
            Backdrop.fillAlphaRect(graphics, 80, 140, 160, 57);
        }

        Game.canvasHost.drawFrame(graphics, 90, 0, 0, 0);
        TextDraw.setColors(graphics, -597591, -13032703, 4);
        TextDraw.drawString(graphics, Game.text(703), 160, 240 - Game.canvasHost.frameHeight(90) + 5 + 2, 1);
        if (tab != 1) {
            MenuRenderer.drawScrollbar(graphics, 233, 139, 9, 57, tab / 6, 3, 3);
        }

        TextDraw.setColors(graphics, 16179625, 16179625, -1);
        // In mode 0, the name of the selected slot's content is shown: a skill name, a goods name
        // or a command name.
        if (mode == 0) {
            text = "";
            int value = slots[selectedSlot / 8][selectedSlot % 8];
            if (editing) {
                value = editSlots[selectedSlot];
            }

            // Both -1 and 0 count as empty; 0 comes from duplicate removal in edit mode.
            if (value != -1 && value != 0) {
                if ((value & Integer.MIN_VALUE) != 0) {
                    Skill skill;
                    if ((skill = Skill.findById(value & 268435455)) != null) {
                        text = skill.name;
                    }
                } else if ((value & 1073741824) != 0) {
                    // Bits 16 to 27 hold the goods slot saved at assignment and the low 16 bits
                    // hold the item id, so 0x40030007 gives group 3 and id 7. The goods in that
                    // slot is used only if its itemId still matches, otherwise a lookup by id
                    // finds it wherever it now is.
                    int group = value >> 16 & 4095;
                    int localId = value & 0xffff;
                    Actor2 goods;
                    if ((goods = Game.dialogA.getGoods(group)) == null || localId != goods.itemId) {
                        goods = Game.dialogA.getById(localId);
                    }

                    if (goods != null) {
                        text = goods.name;
                    }
                } else if ((value & 536870912) != 0) {
                    int index;
                    if ((index = value & 268435455) < slotIndices.length && slotIndices[index] >= 0) {
                        text = Game.getLocalizedString(0, slotTextIds[slotIndices[index]]);
                    }
                }

                TextDraw.drawString(Backdrop.backBuffer, text, 160, 42, 1);
            }
        }

        // The line at y 100 describes the source entry under the cursor on the current tab.
        text = "";
        switch (tab) {
            case 0:
                Skill skill;
                if (cursor < Skill.skills.size() && (skill = (Skill) Skill.skills.elementAt(cursor)) != null) {
                    text = skill.name;
                }
                break;
            case 1:
                text = ItemGrid.infoText;
                break;
            case 2:
                if (cursor < slotIndices.length && slotIndices[cursor] >= 0) {
                    text = Game.getLocalizedString(0, slotTextIds[slotIndices[cursor]]);
                }
        }

        MenuRenderer.drawClippedText(graphics, text, 49, 100, 222, 14, 1, (byte) 0, true, 0);
        // The two coloured buttons animate and draw only on the normal bar.
        if (!editing) {
            Game.buttonBlue.update();
            Game.buttonBlue.draw(graphics, 55, 118, 0);
            Game.buttonYellow.update();
            Game.buttonYellow.draw(graphics, 246, 118, 0);
        }

        // Draws the cursor frame at the position update last passed to Game.setCursor.
        Game.drawFrameCorners(graphics, Game.cursorX, Game.cursorY, highlightWidth, 19);
        switch (state) {
            case 0:
                return;
            case 1:
                // The exit menu; its options come from the static initializer, and index 0
                // commits.
                MenuRenderer.drawMenu(graphics, Game.text(1198), exitOptions, exitChoice, 135, true, Game.text(232), true);
                return;
            case 2:
                ItemGrid.drawDialog(graphics, 0, 0, -1, true);
                return;
            case 3:
                // The skill comes from the selected slot in mode 0 or from the cursor in mode 2 on
                // tab 0; update enters state 3 only after the skill is found, and this code relies
                // on that. While label is null, the placeholder text is shown and a describe
                // request is sent on every paint.
                MenuRenderer.drawFlaggedBox(graphics, 54, 40, 212, 160, false, null, true);
                int skillId = 0;
                if (mode == 0) {
                    skillId = slots[selectedSlot / 8][selectedSlot % 8] & 268435455;
                    if (editing) {
                        skillId = editSlots[selectedSlot] & 268435455;
                    }
                } else if (mode == 2 && tab == 0) {
                    skillId = ((Skill) Skill.skills.elementAt(cursor)).skillId;
                }

                Skill described = Skill.findById(skillId);
                text = Game.text(537);
                if (described.label != null) {
                    text = described.label;
                } else {
                    Game.board.sendDescribeRequest(0, described.skillId);
                }

                TextDraw.setColors(graphics, -597591, -13032703, 4);
                MenuRenderer.drawScrollingText(graphics, text, MenuRenderer.wrapText(text, 202), 59, 45, 202, 150, 0, 15, 16, false);
                break;
            case 4:
                // The command index comes from the slot's low bits in mode 0 or from slotIndices
                // in mode 2 on tab 2, and it picks the description in altTextIds.
                MenuRenderer.drawFlaggedBox(graphics, 54, 60, 212, 120, false, null, true);
                int index = 0;
                if (mode == 0) {
                    index = slots[selectedSlot / 8][selectedSlot % 8] & 268435455;
                } else if (mode == 2 && tab == 2) {
                    index = slotIndices[cursor];
                }

                text = Game.getLocalizedString(0, altTextIds[index]);
                TextDraw.setColors(graphics, -597591, -13032703, 4);
                MenuRenderer.drawScrollingText(graphics, text, MenuRenderer.wrapText(text, 202), 59, 65, 202, 110, 0, 11, 16, false);
        }

    }

    /**
     * Handles input once per frame. The key masks are used like this: 2048 and 1024 cycle tabs,
     * 4096 and 8192 step by one, 16384 and 32768 step by a row of eight, 65536 advances or
     * assigns, 262144 backs out, and 196608 covers both the 65536 and 131072 bits.
     */
    public static void update() {
        switch (state) {
            case 0:
                if (Game.isKeyPressed(2048) && !editing) {
                    cursor = 0;
                    // Wraps within 0..2, so stepping back from tab 0 gives tab 2; the cursor
                    // resets because each tab has its own grid.
                    tab = --tab < 0 ? 2 : tab;
                    Game.drawState = 3;
                } else if (Game.isKeyPressed(1024) && !editing) {
                    cursor = 0;
                    tab = ++tab > 2 ? 0 : tab;
                    Game.drawState = 3;
                } else if (Game.isKeyPressed(1)) {
                    if (editing) {
                        tab = 0;
                    }

                    if (mode == 0) {
                        int value = slots[selectedSlot / 8][selectedSlot % 8];
                        if (editing) {
                            value = editSlots[selectedSlot];
                        }

                        if (value != -1 && value != 0) {
                            if ((value & Integer.MIN_VALUE) != 0) {
                                if (Skill.findById(value & 268435455) != null) {
                                    setState(3);
                                    return;
                                }
                                // A skill id that no longer resolves leaves the switch with the
                                // state unchanged.
                                break;
                            }

                            if ((value & 1073741824) != 0) {
                                int group = value >> 16 & 4095;
                                int localId = value & 0xffff;
                                Actor2 goods;
                                if ((goods = Game.dialogA.getGoods(group)) == null || localId != goods.itemId) {
                                    goods = Game.dialogA.getById(localId);
                                }

                                // selectedGoods is set even when no goods was found, but the
                                // dialog opens only for a real one.
                                ItemGrid.selectedGoods = goods;
                                if (goods != null) {
                                    ItemGrid.openDialog(false, null, null);
                                    setState(2);
                                    return;
                                }
                                break;
                            }

                            if ((value & 536870912) != 0) {
                                setState(4);
                                return;
                            }
                        }
                        break;
                    }

                    if (mode == 2 && tab == 1) {
                        if (ItemGrid.selectedGoods != null) {
                            ItemGrid.openDialog(false, null, null);
                            setState(2);
                            return;
                        }
                        break;
                    }

                    if (mode == 2 && tab == 0) {
                        if (cursor < Skill.skills.size() && (Skill) Skill.skills.elementAt(cursor) != null) {
                            setState(3);
                            return;
                        }
                        break;
                    }

                    if (mode == 2 && tab == 2 && cursor < slotIndices.length) {
                        setState(4);
                    }
                    break;
                }

                // In mode 0, selectedSlot stays within 0..15, and a row jump happens only if it
                // stays in range: 3 becomes 11, while 11 stays at 11.
                if (mode == 0) {
                    highlightWidth = 19;
                    if (Game.isKeyPressed(4096)) {
                        selectedSlot = --selectedSlot < 0 ? 0 : selectedSlot;
                    } else if (Game.isKeyPressed(8192)) {
                        selectedSlot = ++selectedSlot >= 16 ? 15 : selectedSlot;
                    } else if (Game.isKeyPressed(16384)) {
                        if (selectedSlot - 8 >= 0) {
                            selectedSlot -= 8;
                        }
                    } else if (Game.isKeyPressed(32768)) {
                        if (selectedSlot + 8 < 16) {
                            selectedSlot += 8;
                        }
                    } else if (Game.isKeyPressed(65536)) {
                        // Edit mode skips the tab strip and goes straight to the source grid,
                        // because its tab is fixed at 0.
                        if (editing) {
                            mode = 2;
                        } else {
                            mode = 1;
                        }

                        Game.drawState = 3;
                    } else if (Game.isKeyPressed(262144)) {
                        Game.drawState = 3;
                        setState(1);
                        exitChoice = 0;
                    }

                    // The slot cursor is at x = 87 + column * 19 and y = 59 + row * 19, so slot 9
                    // gives (106, 78).
                    Game.setCursor(67 + selectedSlot % 8 * 19 + 21 - 3 + 2, 76 + selectedSlot / 8 * 19 + 1 - 16 - 2);
                    break;
                }

                // Mode 1 moves among the three tab labels; 32768 drops into the grid and 262144
                // returns to the slot row.
                if (mode == 1) {
                    highlightWidth = 50;
                    if (Game.isKeyPressed(4096)) {
                        tab = --tab < 0 ? 2 : tab;
                        Game.drawState = 3;
                    } else if (Game.isKeyPressed(8192)) {
                        tab = ++tab > 2 ? 0 : tab;
                        Game.drawState = 3;
                    } else if (Game.isKeyPressed(32768)) {
                        mode = 2;
                        cursor = 0;
                        if (tab == 1) {
                            Game.dialogA.resetCursor();
                            highlightWidth = 19;
                            // On tab 1 the cursor belongs to dialogA, so the narrow frame is set
                            // and setCursor is skipped here.
                            break;
                        }
                    } else if (Game.isKeyPressed(262144)) {
                        mode = 0;
                        cursor = selectedSlot;
                        Game.drawState = 3;
                        break;
                    }

                    // This reduces to x = 86 + 49 * tab, which centres the 50-wide frame near each
                    // label; tab 2 gives 184.
                    Game.setCursor(111 - tab - (highlightWidth >> 1) + tab * 50, 118);
                    break;
                }

                if (mode == 2) {
                    highlightWidth = 19;
                    // Stepping up from the first grid row leaves the grid, going to the tab strip
                    // or, in edit mode, to the slot row.
                    if (Game.isKeyPressed(16384) && cursor < 8) {
                        if (editing) {
                            mode = 0;
                        } else {
                            mode = 1;
                        }

                        Game.drawState = 3;
                        break;
                    }

                    if (Game.isKeyPressed(65536)) {
                        boolean assigned = false;
                        if (tab == 1) {
                            Actor2 goods;
                            if ((goods = Game.dialogA.getGoods(cursor)) != null) {
                                // Taken together, the condition rejects goods that carry flag 1 or
                                // flag 128 and shows message 1196 instead.
                                if (!(goods != null && !goods.hasFlag((short) 1)) || !(goods != null && !goods.hasFlag((short) 128))) {
                                    Game.showMessage(Game.text(1196));
                                    break;
                                }

                                // Packs the goods slot into bits 16 and up and the item id into
                                // the low 16 bits; slot 3 with item 7 gives 0x40030007. Decoding
                                // keeps only 12 and 16 bits of these.
                                slots[selectedSlot / 8][selectedSlot % 8] = 1073741824 | goods.slot << 16 | goods.itemId;
                                assigned = true;
                            }
                        } else if (tab == 0) {
                            Skill skill;
                            if (cursor >= 0 && cursor < Skill.skills.size() && (skill = (Skill) Skill.skills.elementAt(cursor)) != null) {
                                if (editing) {
                                    // In edit mode, skill 3001 and idle skills cannot be placed.
                                    if (skill.skillId == 3001 || skill.isIdle()) {
                                        Game.showMessage(Game.text(1197));
                                        break;
                                    }

                                    editSlots[selectedSlot] = Integer.MIN_VALUE | skill.skillId;

                                    // A skill may only sit in one shortcut slot.
                                    for (int i = 0; i < editSlots.length; ++i) {
                                        if (i != selectedSlot && editSlots[i] == editSlots[selectedSlot]) {
                                            editSlots[i] = 0;
                                        }
                                    }
                                } else {
                                    // The normal bar does no duplicate removal, so one skill may
                                    // fill several slots.
                                    slots[selectedSlot / 8][selectedSlot % 8] = Integer.MIN_VALUE | skill.skillId;
                                }

                                assigned = true;
                            }
                        } else if (tab == 2 && cursor >= 0 && cursor < slotIndices.length && slotIndices[cursor] >= 0) {
                            slots[selectedSlot / 8][selectedSlot % 8] = 536870912 | slotIndices[cursor];
                            assigned = true;
                        }

                        // A successful assignment returns focus to the slot row with the cursor
                        // synced; a rejected key falls through to grid movement.
                        if (assigned) {
                            mode = 0;
                            cursor = selectedSlot;
                            Game.drawState = 3;
                            break;
                        }
                    } else if (Game.isKeyPressed(262144)) {
                        mode = 0;
                        cursor = selectedSlot;
                        Game.drawState = 3;
                        break;
                    }

                    // Tab 1 movement is left to dialogA, and its selection becomes the cursor.
                    if (tab == 1) {
                        Game.dialogA.moveCursor();
                        cursor = Game.dialogA.selectedIndex;
                        break;
                    }

                    // The grid has 24 cells, and the cursor is kept within 0..23; a downward step
                    // past the last row is undone, so 18 + 8 = 26 goes back to 18.
                    if (Game.isKeyPressed(16384)) {
                        if ((cursor -= 8) < 0) {
                            cursor = 0;
                        }
                    } else if (Game.isKeyPressed(32768)) {
                        Game.drawState = 3;
                        if ((cursor += 8) >= 24) {
                            cursor -= 8;
                        }
                    } else if (Game.isKeyPressed(4096)) {
                        if (--cursor < 0) {
                            cursor = 0;
                        }
                    } else if (Game.isKeyPressed(8192) && ++cursor >= 24) {
                        cursor = 23;
                    }

                    // The grid cursor is at x = 80 + column * 19 and y = 139 + row * 19.
                    Game.setCursor(60 + cursor % 8 * 19 + 21 - 3 + 2, 156 + cursor / 8 * 19 + 1 - 16 - 2);
                }
                return;
            case 1:
                // Up and down wrap around the exit options.
                int last = exitOptions.length - 1;
                if (Game.isKeyPressed(16384)) {
                    exitChoice = exitChoice - 1 < 0 ? last : exitChoice - 1;
                }

                if (Game.isKeyPressed(32768)) {
                    exitChoice = exitChoice + 1 > last ? 0 : exitChoice + 1;
                }

                // Option 0 commits: edit mode calls Skill.tickAll then sends editSlots, while the
                // normal bar calls updateFlags then sends both rows.
                if (Game.isKeyPressed(196608)) {
                    if (exitChoice == 0) {
                        if (editing) {
                            Skill.tickAll();
                            Game.board.sendSkillSlots(editSlots);
                        } else {
                            Game.updateFlags();
                            Game.board.sendMatrix(slots);
                        }

                        Game.closeScreen();
                        break;
                    }

                    // Any other option undoes the session; the normal bar restores its snapshot,
                    // and in edit mode editSlots is simply left for the next open to replace.
                    if (!editing) {
                        for (int i = 0; i < 8; ++i) {
                            slots[0][i] = savedSlots[0][i];
                            slots[1][i] = savedSlots[1][i];
                        }
                    }

                    Game.drawState = 3;
                    Game.closeScreen();
                    break;
                }

                // Backing out returns to browsing with option 0 selected again.
                if (Game.isKeyPressed(262144)) {
                    exitChoice = 0;
                    setState(0);
                }
                return;
            case 2:
                // The item dialog scrolls every frame until back or confirm returns to browsing.
                ItemGrid.scrollDialog(false);
                if (!Game.isKeyPressed(262144) && !Game.isKeyPressed(196608)) {
                    break;
                }

                setState(0);
                return;
            case 3:
            // Both description overlays wait only for back or confirm.
            case 4:
                if (!Game.isKeyPressed(262144) && !Game.isKeyPressed(196608)) {
                    break;
                }

                setState(0);
        }

    }

    /**
     * Draws one row of eight cells at x = 88 + i * 19 on row y, with shading taken from the
     * duration and start time for each kind of content. A toggle command that is off (14 sound, 17
     * vibrate) gets duration 100000 starting now, which shades the full icon. battleMode 1 gives
     * duration 4 with 2 elapsed, which shades half the icon, and configMode maps its values in the
     * opposite order.
     */
    public static void paintSlots(Graphics graphics, int[] values, byte row, int x, int y, int spacing, int[][] extra, int extraX, int extraY, boolean showCooldown) {
        long now = Game.now();
        // The row background frame is picked by row, 12 or 13.
        Game.canvasHost.drawFrame(graphics, row + 12, 162, y, 0);

        for (int i = 0; i < 8; ++i) {
            if (values[i] != -1) {
                graphics.setColor(16777215);
                long duration = 0L;
                long startTime = 0L;
                if ((values[i] & Integer.MIN_VALUE) != 0) {
                    Skill skill;
                    if ((skill = Skill.findById(values[i] & 268435455)) != null) {
                        skill.paint(graphics, 88 + i * 19, y + 2, false);
                        if (skill.isCoolingDown()) {
                            duration = skill.recharge;
                            startTime = skill.lastUsed;
                        }
                    }
                } else if ((values[i] & 1073741824) != 0) {
                    int group = values[i] >> 16 & 4095;
                    int localId = values[i] & 0xffff;
                    Actor2 goods;
                    if ((goods = Game.dialogA.getGoods(group)) == null || localId != goods.itemId) {
                        goods = Game.dialogA.getById(localId);
                    }

                    if (goods != null) {
                        boolean showCount = true;
                        if (goods.kind == 1) {
                            showCount = false;
                        }

                        goods.paint(graphics, 88 + i * 19, y + 2, Game.dialogA.countOf(localId), false, showCount);
                        // For goods, progress and maxProgress are passed as the duration and start
                        // time of the shading.
                        duration = goods.progress;
                        startTime = goods.maxProgress;
                    }
                } else if ((values[i] & 536870912) != 0) {
                    Game.paintItem(SpriteCache.getSprite(25), graphics, slotIconIds[values[i] & 268435455], 88 + i * 19, y + 2, 0);
                    if ((values[i] & 268435455) == 14 && !FeedbackFx.soundOn || (values[i] & 268435455) == 17 && !FeedbackFx.vibrateOn) {
                        duration = 100000L;
                        startTime = now;
                    } else if ((values[i] & 268435455) == 12) {
                        switch (Battle.battleMode) {
                            case 0:
                                duration = 0L;
                                startTime = now;
                                break;
                            case 1:
                                duration = 4L;
                                startTime = now - 2L;
                                break;
                            case 2:
                                duration = 100000L;
                                startTime = now;
                        }
                    } else if ((values[i] & 268435455) == 13) {
                        switch (GameConfig.configMode) {
                            case 0:
                                duration = 100000L;
                                startTime = now;
                                break;
                            case 1:
                                duration = 4L;
                                startTime = now - 2L;
                                break;
                            case 2:
                                duration = 0L;
                                startTime = now;
                        }
                    }
                }

                if (showCooldown) {
                    paintCooldown(graphics, 88 + i * 19 + 1, y + 2, now, startTime, duration);
                }
            }
        }

        // The numbers 1 to 8 are drawn over all cells, empty ones included.
        for (int i = 0; i < 8; ++i) {
            int number = i + 1;
            TextDraw.setFont(2);
            TextDraw.drawString(graphics, number + "", 88 + i % 10 * 19, y, 0);
            TextDraw.setFont((byte) 1);
        }

    }

    /**
     * Shades the remaining share of a cooldown, anchored to the icon's bottom edge. With duration
     * 4 and 2 elapsed the height is 16 * 2 / 4 = 8, filling the bottom 8 rows. A zero duration or
     * an elapsed time beyond it draws nothing, and a start time in the future gives a height above
     * 16, which the range check drops.
     */
    public static void paintCooldown(Graphics graphics, int x, int y, long now, long startTime, long duration) {
        if (duration <= 0L) {
            return;
        } else {
            int elapsed;
            if ((elapsed = (int) (now - startTime)) > duration) {
                return;
            } else {
                // Height of the shaded part of the 16 pixel icon.
                int height;
                if ((height = (int) (16L * (duration - elapsed) / duration)) > 0 && height <= 16) {
                    Backdrop.setFillColor(Integer.MIN_VALUE);
                    Backdrop.fillAlphaRect(graphics, x, y + (16 - height), 16, height);
                }

            }
        }
    }

    /**
     * While a preview grid exists, copies dialogA's count for id into the matching preview entry,
     * narrowed to short; it returns true in both branches.
     */
    public static boolean setSlotLevel(int id) {
        if (preview != null) {
            short count = (short) Game.dialogA.countOf(id);
            Actor2 goods;
            if ((goods = preview.getById(id)) != null) {
                goods.count = count;
            }

            return true;
        } else {
            return true;
        }
    }

    static {
        // Runs once when the class loads, so Game.text is already called for the exit option
        // labels at that point.
        tabLabelIds = new int[]{30, 298, 230};
        state = -1;
        pendingAction = 0;
        slots = new int[2][8];
        savedSlots = new int[2][8];
        exitChoice = 0;
        exitOptions = new String[]{Game.text(1191), Game.text(1192)};
    }
}
