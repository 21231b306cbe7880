/*
 * Holds the game's shared static state and the helpers that act on it. checkKeyAndState turns
 * pixel targets into 24-pixel tiles and asks the current screen for a path, and
 * applySelectionEffects replays it from pairs stored in itemList. updateGameObjects runs once per
 * frame over world effects, objects, units and actors, keeping only those on map countU. Menu text
 * lives in four parallel arrays indexed by slot, and a ten-slot state stack calls applyState to
 * prepare each screen it enters, so allocateLabels must run before any addLabel call and labels
 * must be filled before state 1 is entered.
 */
import java.util.Vector;

public final class Game extends Backdrop implements Tables {

    /**
     * Read once at class load from the small font, so it holds the height the font had at that
     * moment.
     */
    public static int fontHeight = Game.smallFont.getHeight();
    public static boolean paused = false;
    public static boolean needsRedraw2;
    public static boolean active = true;
    public static Animation activeSprite;
    public static Animation buttonExtra;
    public static TileMap currentScreen;
    public static int drawState;
    public static int animFrame;
    public static boolean gameStarted;
    /**
     * Holds Integer values read in pairs: a map id that is compared with countU, then an item id
     * or nothing.
     */
    public static Vector itemList;
    public static boolean hasFocus;
    public static int lastKey;
    private static int pendingCount;
    private static int selectedZ;
    private static String hintText2;
    public static String defaultLabel;
    public static String[] menuItems;
    private static String[] tips;
    public static int[] labelXs;
    public static int[] countArray;
    private static boolean drawPending;
    /**
     * Ten slots, indices 0 to 9; stateIndex marks the top and slot values of 0 mean empty.
     */
    private static int[] stateStack;
    private static byte stateIndex;
    public static ItemGrid bitmapFont;
    public static ItemGrid dialogF;
    public static ItemGrid dialogG;
    public static boolean isLoaded;
    private static int labelHeight;
    public static PacketHandler board;
    private static StateScreen activeState;
    private static int[] intBuffer;
    private static int bufferIndex;
    static int labelIndexA;
    static int labelIndexB;
    static int counterA;
    static int counterB;
    static int counterC;
    static int counterD;
    static int callbackTarget;
    static boolean awaitingConfirm;
    static Vector effectList;

    static Battle currentLevel;
    /**
     * Map id of the map now shown; the per-frame update and the selection replay only act on
     * entries carrying this id.
     */
    static int countU;
    static EntryInfo currentEntry;
    public static int countDv;

    /**
     * Returns true only when the target tile is free and the screen found a path of positive
     * length; it always clears the hint first, and on a failed search it also clears the whole
     * selection.
     */
    public static boolean checkKeyAndState(int targetX, int targetY, boolean remember) {
        hintText2 = null;
        // The -1 arguments are passed on every call, before any check on the target.
        board.sendAttack(-1, -1, (short)-1, (short)-1);
        gameStarted = false;
        // Integer division maps pixels to tiles, e.g. posX 100 and posY 47 give column 4 and row
        // 1.
        int startCol = currentLevel.posX / 24;
        int startRow = currentLevel.posY / 24;
        int targetCol = targetX / 24;
        int targetRow = targetY / 24;
        if (World.isBlocked(targetCol, targetRow)) {
        	String msg = Game.getLocalizedString(1, 185); 

            msg += targetX + " " + targetY; 
            
        } else {
            currentScreen.findPath(startCol, startRow, 0, targetCol, targetRow);
            // The assignment stores the length in Battle.pathLength as part of the test, so it is
            // set even when the search fails.
            if ((Battle.pathLength = currentScreen.getPathLength()) <= 0) {
                Battle.hasPath = false;
                clearSelection();
                return false;
            } else {
                Battle.hasPath = true;
                // For a path of length 5 the walk starts at index 3.
                Battle.pathIndex = Battle.pathLength - 2;
                if (remember) {
                    Battle.targetX = targetX; Battle.targetY = targetY; hintText2 = Game.getLocalizedString(1, 186); 
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Only records the key and a target point; applySelectionEffects later walks to this point
     * when the current map id is the last entry in itemList.
     */
    public static void drawGridCell(int key, int targetX, int targetY) {
        lastKey = key;
        pendingCount = targetX;
        selectedZ = targetY;
    }

    /**
     * A lastKey of -1 marks that no key is stored; the path step is reset along with the stored
     * point.
     */
    public static void clearSelection() {
        itemList.removeAllElements();
        hasFocus = false;
        lastKey = -1;
        pendingCount = 0;
        selectedZ = 0;
        Battle.pathStep = 0;
    }

    /**
     * Searches for any entry equal to countU that is directly followed by a non-null entry equal
     * to currentEntry.id; it does not stop at the first match, so the result is the same whichever
     * pair matches.
     */
    public static boolean hasMatchingNextSelection() {
        boolean found = false;

        for(int index = 0; index < itemList.size(); ++index) {
            Integer entry=null;
            if ((entry = (Integer)itemList.elementAt(index)).intValue() == countU && index + 1 < itemList.size() && itemList.elementAt(index + 1) != null) {
                Integer slot=null;
                slot = (Integer)itemList.elementAt(index+1);
                if(currentEntry.id == slot.intValue()){
                	found = true;
                }
            }
        }

        return found;
    }

    /**
     * Does nothing unless hasFocus is set. E.g. with countU 7, the list [7, 12] walks to the x and
     * y of the carried item whose id is 12, while [3, 7] finds 7 as the last entry and walks to
     * the point stored by drawGridCell.
     */
    public static void applySelectionEffects() {
        if (hasFocus) {
            for(int index = 0; index < itemList.size(); ++index) {
            	Integer entry=null;
                if (itemList.elementAt(index) != null && (entry = (Integer)itemList.elementAt(index)).intValue() == countU) {
                    if (index + 1 < itemList.size() && itemList.elementAt(index + 1) != null) {
                        
                    	Integer itemId=null;
                        itemId = (Integer)itemList.elementAt(index+1); 
                        // Every carried item with a matching id triggers its own path request, so
                        // with duplicate ids the last one found sets the target.
                        for(int itemIndex = 0; itemIndex < Character.items.size(); ++itemIndex) {
                        	Item item = null;
                            if ((item = ((Item)Character.items.elementAt(itemIndex))) != null && itemId.intValue() == item.id) {
                                // Runs before each path request so the request starts from that
                                // state.
                                clearSelectionState();
                                int id = item.id;
                                int posX = item.x;
                                int posY = item.y;
                                int destX = posX;
                                checkKeyAndState(destX, posY, true); 
                            }
                        }
                    } else if (index == itemList.size() - 1) {
                        int key = lastKey;
                        int destX = Game.pendingCount;
                        int destY  = Game.selectedZ;
                        checkKeyAndState(destX, destY, true); 
                    }
                }
            }

        }
    }

    /**
     * Compares the distance between the points, not their tile indices. Division truncates toward
     * zero, so any difference from -23 to 23 counts: x values 25 and 23 give dx 0 even though they
     * lie in tiles 1 and 0.
     */
    public static boolean isRectKeyPressed(int x1, int y1, int x2, int y2) {
        int dx = (x1 - x2) / 24;
        int dy = (y1 - y2) / 24;
        if (dx == 0 && dy == 0) {
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * Per-frame pass in a fixed order: effects, then world objects, then units, then
     * Battle.finishUpdate with the flag, then the active actors in effectList.
     */
    private static void updateGameObjects(boolean full) {
        if (drawPending) {
            drawPending = false;
        }

        new Vector();

        int index;
        int actorIndex;
        Effect effect; 
        // States as the code uses them: 1 moves, 2 plays and returns to 0, 3 plays once and then
        // calls onFinish, 4 ends.
        for(index = 0; index < World.effects.size(); ++index) {
        	effect = null;
            if ((effect = (Effect)World.effects.elementAt(index)) == null) {
                World.effects.removeElementAt(index);
            } else if (effect.mapId != countU) {
                World.effects.removeElementAt(index);
            } else {
                Effect current = effect;

                try {
                    // An effect in state 4 skips everything below, including its position and
                    // bounds update; one using sprite 159 keeps its frame reset on every pass to
                    // one below what getSpriteFrameData returns for its animation.
                    if (current.state == 4) {
                        if (current.sprite == SpriteCache.getSprite(159)) {
                            current.setAnimation(4);
                            current.frame = current.sprite.getSpriteFrameData(current.animId) - 1;
                        }
                        continue;
                    }

                    // Effects in states 2 and 3 get false here, all others get true.
                    if (current.state != 2 && current.state != 3) {
                        current.animate(true);
                    } else {
                        current.animate(false);
                    }

                    // State 3 is left out here so its onFinish call in the switch still runs once
                    // its animation is done.
                    if (current.isExpired() && current.state != 3) {
                        current.setState(4, 0);
                        current.done = true;
                    }

                    switch(current.state) {
                    case 1:
                        // A moving effect that can no longer move drops back to state 0 instead of
                        // ending.
                        if (current.canMove()) {
                            current.move();
                            current.checkCollision();
                        } else {
                            current.setState(0, 0);
                        }
                        break;
                    case 2:
                        if (true == current.isAnimationDone()) {
                            current.setState(0, 0);
                        }
                        break;
                    case 3:
                        if (true == current.isAnimationDone()) {
                            current.onFinish();
                            if (current.sprite == SpriteCache.getSprite(159)) { 
                                current.setState(4, 0);
                                current.setAnimation(4);
                                current.frame = current.sprite.getSpriteFrameData(current.animId) - 1;
                            } else {
                                current.done = true;
                                current.setState(4, 0);
                            }
                        }
                    }
                } catch (Exception e) {
                }

                current.updatePosition();
                current.updateBounds();
            }
        }

        for(index = 0; index < World.objects.size(); ++index) {
        	WorldObject object=null;
            // Objects that are null or on another map are removed from the list rather than
            // skipped.
            if ((object = (WorldObject)World.objects.elementAt(index)) != null && object.mapId == countU) {
                object.update();
            } else {
                World.objects.removeElementAt(index);
            }
        }

        for(index = 0; index < World.units.size(); ++index) {
            Battle unit=null;
            if ((unit = (Battle)World.units.elementAt(index)) == null) {
                World.units.removeElementAt(index);
            } else if (!unit.removed && (unit.removed || unit.mapId == countU)) {
                    unit.update();
                }
        }

        Battle.finishUpdate(full);
        Actor actor=null;
        for(actorIndex = 0; actorIndex < effectList.size(); ++actorIndex) {
           actor = null;
            if ((actor = (Actor)effectList.elementAt(actorIndex)) != null && actor.isActive()) {
                actor.update();
            }
        }

    }
    
    /**
     * All four arrays share one length, and every slot argument below indexes all of them, so
     * slots run from 0 to count minus 1.
     */
    public static void allocateLabels(int count) {
        menuItems = new String[count];
        labelXs = new int[count];
        countArray = new int[count];
        tips = new String[count];
    }

    /**
     * Falls back to defaultLabel when the tips array is missing, the index is past its end, or the
     * tip is null or empty.
     */
    public static String getLabel(int index) {
        String label = defaultLabel;
        if (tips != null && index < tips.length && tips[index] != null && !tips[index].equals("")) {
            label = tips[index];
        }

        return label;
    }

    public static void addLabel(String text, int x, int flags, int slot) {
        // The empty tip makes getLabel return defaultLabel for this slot.
        addLabelWithTip(text, "", x, flags, slot);
    } 

    /**
     * Decoration applies only when x is below 3000 and flags is nonzero. The low four bits choose
     * the suffix, bit 64 chooses between two prefixes and bit 32 overrides both: flags 97 (64 + 32
     * + 1) gives suffix 191 and prefix 197.
     */
    public static void addLabelWithTip(String text, String tip, int x, int flags, int slot) {
        labelXs[slot] = x;
        countArray[slot] = flags;
        String prefix = "";
        String suffix = "";
        if (x < 3000 && flags != 0) {
            switch(flags & 15) {
            case 0:
            	String msg = Game.getLocalizedString(1, 193); 
            	
            case 4:
                suffix = Game.getLocalizedString(1, 194);
                break;
            case 1:
                suffix = Game.getLocalizedString(1, 191);
                break;
            case 2:
            case 3:
                suffix = Game.getLocalizedString(1, 192);
            }

            if ((flags & 64) == 64) {
                prefix = Game.getLocalizedString(1, 195);
            } else {
                prefix = Game.getLocalizedString(1, 196);
            }

            if ((flags & 32) == 32) {
                prefix = Game.getLocalizedString(1, 197);
            }
        }

        tips[slot] = tip;
        menuItems[slot] = prefix + text + suffix;
    }

    /**
     * The text reads owner name, then an action chosen by type, then the text; types outside 0 to
     * 4 add no action. For type 4 on level 2 the action starts with "(3".
     */
    public static void addLabelWithOwner(String text, int x, byte type, byte owner, int slot) {
        labelXs[slot] = x;
        countArray[slot] = type;
        String ownerName = Character.getName(owner, false);
        String action = "";
        switch(type) {
        case 0:
            action = Game.getLocalizedString(1, 193);
            break;
        case 1:
            action = Game.getLocalizedString(1, 198);
            break;
        case 2:
        case 3:
            action = Game.getLocalizedString(1, 192);
            break;
        case 4:
            action = "(" + (currentLevel.level + 1) + Game.getLocalizedString(1, 199); 
        }

        menuItems[slot] = ownerName + action + text; 
    }

    /**
     * Sets the label arrays to null, so allocateLabels must run again before any addLabel call.
     */
    private static void resetLabels() {
        counterB = 0;
        counterA     = 0;
        counterC   = 0;
        counterD   = 0;
        callbackTarget     = 0;
        labelIndexA     = 0;
        labelIndexB     = 0;
        defaultLabel = null;
        menuItems = null;
        tips = null;
        labelXs = null;
        countArray = null;
    }

    /**
     * Empties all ten slots and puts the given state alone at the bottom, then runs its setup.
     */
    static void resetStateStack(int state) {
        resetKeys();

        for(int i = 0; i < 10; ++i) {
            stateStack[i] = 0;
        }

        stateIndex = 0;
        stateStack[stateIndex] = state;
        applyState(stateStack[stateIndex]);
        // The value 3 is stored in both animFrame and drawState on every state change, together
        // with the confirm flag.
        animFrame = 3;
        drawState = 3;
        awaitingConfirm = true;
    }

    static void pushState(int state) {
        resetKeys();
        // Pushing the state already on top does nothing, not even a setup call.
        if (stateStack[stateIndex] == state) {
            return;
        } else if (++stateIndex >= 10) {
        	resetStateStack(state);
        	String msg = Game.getLocalizedString(1, 704);
                return;
            
        } else {
            stateStack[stateIndex] = state;
            applyState(state);
            animFrame = 3;
            drawState = 3;
            awaitingConfirm = true;
        }
    }

    /**
     * Returns the state now on top without calling applyState for it, so the caller must restore
     * that screen; clearScreen runs when the popped entry was the bottom one.
     */
    static int popState() {
        resetKeys();
        stateStack[stateIndex] = 0;
        if (--stateIndex < 0) {
            clearScreen();
            String msg = Game.getLocalizedString(1, 705);
        }

        animFrame = 3;
        drawState = 3;
        awaitingConfirm = true;
        return stateStack[stateIndex];
    }

    /**
     * At the bottom of the stack there is no previous entry, so the top state is returned.
     */
    static int peekPreviousState() {
        if (stateIndex - 1 < 0) {
        	String msg = Game.getLocalizedString(1, 706);
            return stateStack[stateIndex];
        } else {
            return stateStack[stateIndex - 1];
        }
    }

    static int peekState() {
        return stateStack[stateIndex];
    }

    static boolean isTopState(int state) {
        // Also requires the current intBuffer entry to equal 22, so a matching state alone is not
        // enough.
        return stateStack[stateIndex] == state && intBuffer[bufferIndex] == 22;
    }

    /**
     * Prepares the screen for a state that was just entered; states without a case need no setup.
     */
    private static void applyState(int state) {
        switch(state) {
        case 1:
            showDialog(defaultLabel, menuItems);
            break;
        case 56:
            ItemMenu.selection = 0;
            ItemMenu.reportCount();
            break;
        case 57:
            if (Character.members.size() > 1) {
                Character.sortMembers();
            }

            GameMenu.setState(0);
            GameMenu.cursor = 0;
            break;
        case 58:
            activeState = new StateScreen(1);
            StateScreen.mode = 1;
            break;
        case 61:
            GameMenu.setState(6);
            GameMenu.itemCursor = 0;
            break;
        case 63:
            InventoryScreen.mode = 0;
            break;
        case 64:
        case 79:
            InventoryScreen.resetPaging();
            break;
        case 65:
            String text = InventoryScreen.descText;
            // The line count is 40 divided by the measured text height, e.g. a measure of 10
            // allows 4 lines wrapped at width 245; measure must not return 0, or the division
            // throws ArithmeticException.
            labelHeight = 40;
            if (text != null) {
                countDv = labelHeight / TextDraw.measure(text);
                setWrappedText(text, 245, countDv);
            }
        }

    }
}
