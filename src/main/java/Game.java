/*
 * Holds the game's shared runtime state in static fields and the lifecycle around it. Class
 * initialization fills defaults and menu tables. The constructor loads the bitmap font and text
 * sprite from resource "/3" and pushes the first state, and showNotify/hideNotify pause and resume
 * audio. Level data is a packed byte stream: preloadLevelSprites walks it to preload sprites, and
 * loadCommands walks it again to create actors and place sprites. unloadLevel tears down one
 * level, and shutdown calls it before dropping every dialog, list and renderer; the back buffer is
 * made lazily by ensureBackBuffer and dropped by flushPending.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Every field is static, so all Game instances share one copy of the state; the constructor only
 * loads resources and seeds the state stack.
 */
public class Game extends Backdrop implements Tables {
	/**
	 * Font.getFont(0, 0, 8) asks for the system face, plain style and small size; boldFont below
	 * differs only in style 1, which is bold.
	 */
	public static Font smallFont = Font.getFont(0, 0, 8);
	private static Font boldFont = Font.getFont(0, 1, 8);
	/**
	 * Computed during class initialization, so smallFont must stay declared above this field; if
	 * it were declared below, it would still be null here and class loading would throw
	 * NullPointerException.
	 * Read once at class load from the small font, so it holds the height the font had at that
	 * moment.
	 * Taken once, when the class is initialised, from the height of smallFont.
	 * Evaluated once when the class initializes; renderWorld uses it to lift hint text by whole
	 * text lines.
	 * Computed once at class load from smallFont, so it is not updated if the font reference is
	 * replaced later.
	 */
	public static int fontHeight = smallFont.getHeight();
	public static boolean isPaused = false;
	public static boolean isLoading = false;
	public static boolean isPlaying = false;
	public static boolean isMuted;
	public static boolean needsRepaint;
	public static boolean hasHint;
	public static boolean isActive = true;
	public static byte[] buffer;
	/**
	 * Holds Character groups whose tasks are QuestGoal entries; drawHud paints their visible goals
	 * while questProgressVisible is set, then empties this Vector five seconds after the display
	 * started.
	 */
	public static Vector messageGroups = new Vector();
	public static boolean isSaving = false;
	/**
	 * lastTickTime and lastFrameTime are compared by hasSkipInput against Backdrop.currentTime(),
	 * so all three must use the same time units.
	 * Read with lastFrameTime by the ping display: if no frame time newer than this tick is
	 * recorded after a long gap, the ping shows as stale.
	 */
	public static long lastTickTime;
	public static long lastFrameTime;
	/**
	 * Returned unchanged by elapsedTime; runFrame sets it from Backdrop.now() every frame.
	 * Time value copied into animStartTime when a panel animation finishes.
	 * Current time in milliseconds; every timer in this class compares against it, for example the
	 * ten-minute effect expiry and the five-second quest display.
	 * keyPressed compares it with lastTapTime, and the double-tap window is 500 of its units.
	 */
	static long clock;
	/**
	 * Set together with assertMessage by assertFail just before it throws, so the failure stays
	 * readable after the exception is caught.
	 * Once set, runFrame only draws assertMessage and skips every phase and processFrame.
	 */
	private static boolean assertFailed;
	private static String assertMessage;
	/**
	 * One-slot array; unloadLevel nulls its entries rather than replacing the array.
	 */
	private static Sprite[] screens;
	public static Sprite mainSprite;
	private static Animation bgTheme;
	public static Animation cursorAnimation;
	public static Animation arrowAnimation;
	public static Animation selectAnimation;
	public static Animation okAnimation;
	public static Animation cancelAnimation;
	public static Animation titleAnimation;
	public static Animation iconAnimation;
	public static Animation frameAnimation;
	private static int lastKeyCode;
	private static Animation[] buttonAnimations;
	static int selectedIndex;
	static String currentTitle;
	/**
	 * Rows scrolled and vertical pixel offset of the current list view.
	 */
	static int scrollIndex;
	static int offsetY;
	public static TileMap currentScreen;
	/**
	 * The off-screen image and its Graphics are created together by ensureBackBuffer and dropped
	 * together by flushPending.
	 */
	public static Image backgroundImage;
	public static Graphics screenGraphics;
	/**
	 * Nonzero asks drawMenu to repaint its static layer, and drawMenu resets it to 0. enterState,
	 * showTimedText and resetPending set it to 3.
	 * navigate sets this to 3 whenever the page or line position changes.
	 */
	public static int drawState;
	public static int animFrame;
	public static boolean gameStarted;
	public static Vector itemList;
	public static boolean hasFocus;
	public static int walkTargetMap;
	private static int markX;
	private static int markY;
	private static String hintLabel;
	/**
	 * Callback id of an open script dialog; nonzero means a reply is still owed, and handleInput
	 * sets it back to 0 after sending, so each callback goes out once.
	 */
	public static int dialogCallbackId;
	public static byte dialogState;
	public static int pendingMode;
	/**
	 * Stored by openCustomMenu from its frames argument.
	 */
	private static int frameCount;
	public static int[] itemIds;
	public static String messageTitle;
	public static String detailText;
	public static String defaultLabel;
	public static String[] menuItems;
	private static String[] tips;
	/**
	 * Holds one action code per menu entry, indexed by menuIndex; code 3009 makes handleInput send
	 * the callback reply.
	 */
	public static int[] entryActions;
	/**
	 * Holds the per-entry value that handleInput sends together with dialogCallbackId when the
	 * selected entry's code is 3009.
	 */
	public static int[] entryParams;
	public static int[] levelArray;
	public static int curX;
	/**
	 * renderWorld draws the health bar and level title only while this is -1 and no confirm is
	 * pending.
	 */
	public static int curY;
	/**
	 * Set by handleKeys on the call where counter reaches 3.
	 */
	private static boolean drawPending;
	/**
	 * Ten-entry array initialized alongside stateIndex = 0; the constructor pushes state 0 through
	 * pushState.
	 * Ten slots, indices 0 to 9; stateIndex marks the top and slot values of 0 mean empty.
	 * Screen states; the entry at stateIndex picks the drawScreen branch that runs.
	 * drawTutorialHint reads stateStack[stateIndex] as the current top state; 30 is the state that
	 * goBackMenu and several menu actions reset to.
	 */
	private static int[] stateStack;
	private static byte stateIndex;
	/**
	 * Cleared at the start of every drawScreen; its negation is passed to EffectLayer.renderAll at
	 * the end.
	 */
	private static boolean drawnOnce;
	public static byte colorIndex;
	static int columnCount;
	static int columnOffset;
	static int rowOffset;
	/**
	 * Button ids for the indexed dialogs; countY indexes the highlighted one.
	 */
	public static int[] buttonIds;
	private static int tickCounter;
	/**
	 * handleMenuInput clears only the first four entries when the first option is confirmed.
	 */
	public static boolean[] enabledFlags;
	public static boolean confirmPending;
	/**
	 * A value of zero or more picks localized string 327 + levelIndex as the on-screen title; a
	 * negative value hides it.
	 */
	public static byte levelIndex;
	public static boolean cancelPending;
	public static ItemGrid dialogA;
	public static ItemGrid dialogB;
	/**
	 * Eight slots; shutdown calls clearAll on each filled slot and nulls every slot, but keeps the
	 * array.
	 */
	private static ItemGrid[] dialogStack;
	public static ItemGrid dialogC;
	public static ItemGrid dialogD;
	public static ItemGrid dialogE;
	public static ItemGrid dialogF;
	public static ItemGrid dialogG;
	/** The list grid of other types (a stall, a look at another player's goods). */
	public static ItemGrid currentGrid;
	public static int cursorX;
	public static int cursorY;
	private static boolean hasSelection;
	public static int panelMode;
	public static String tabTitle;
	public static String tabLabel;
	public static int paneCount;
	public static ItemGrid optionMenuA;
	public static ItemGrid optionMenuB;
	/**
	 * cacheA and cacheB are the one or two panels that setScene shows for a mode, and activePanel
	 * is the one holding the cursor; clearScreen resets their cursors and then sets all three to
	 * null.
	 */
	public static ItemGrid cacheA;
	public static ItemGrid cacheB;
	public static ItemGrid activePanel;
	public static String statusLabel;
	public static int actionType;
	/**
	 * In renderWorld this caps how many units are gathered before the current unit is appended.
	 */
	public static int maxShownUnits;
	public static int[] colorTable;
	private static int[] indexTable;
	/**
	 * Countdown run by runUpdate while above 1: it sends a board message on reaching 8 and calls
	 * resetAll on reaching 2.
	 */
	private static byte fadeCounter;
	static String pendingName;
	private static String nameText;
	/**
	 * Four HUD bar lengths in pixels, set in handleKeys and capped at 49, 49, 44 and 234.
	 * The four bar widths are pixel lengths that drawHud uses directly as fillRect widths, so each
	 * must already be scaled to the bar's on-screen size.
	 */
	private static int barWidthA;
	private static int barWidthB;
	private static int barWidthC;
	private static int barWidthD;
	/**
	 * Focused actor's health and mana percentages scaled to 36 and 34 pixels.
	 * In spite of their names, drawHud uses avatarW and avatarH as the pixel widths of the
	 * target's two bars.
	 */
	private static int avatarW;
	private static int avatarH;
	public static boolean isLoaded;
	public static boolean isDragging;
	public static boolean isTapped;
	/**
	 * Slots of effect ids, where -1 marks an empty slot; drawHud draws each non-empty slot as an
	 * icon, 15 pixels apart, in slot order.
	 */
	private static int[] activeEffects;
	/**
	 * effectStartTimes and effectIds are parallel arrays; expireEffects reads only their first
	 * four entries.
	 */
	public static long[] effectStartTimes;
	private static int[] effectIds;
	/**
	 * Clock value when the quest progress lines were first drawn; 0 means no timer is running, and
	 * drawHud never hides the lines while it is 0.
	 */
	private static long questShownTime;
	public static int pendingTimer;
	public static int enemyScore;
	public static Vector history;
	private static long timeBase;
	private static String lastText;
	/**
	 * labels and timeValues are parallel arrays of message text and expiry clock; an empty string
	 * marks a free slot, so entries must never be null when addTimedMessage runs.
	 */
	private static String[] labels;
	private static long[] timeValues;
	/**
	 * Set to true to make the next drawHud restart the five-second quest display timer from the
	 * current clock.
	 */
	static boolean messageTimerStart;
	/**
	 * Height of the message box in state 1; also used to centre the box when there are no menu
	 * items.
	 */
	private static int labelHeight;
	static byte markerByte;
	static byte alignMode;
	static String[][] stringTable;
	static Graphics frameGraphics;
	/**
	 * Guards runFrame against running inside itself. It is set on entry and cleared on every
	 * normal exit path.
	 */
	private static boolean inFrame;
	static int frameNumber;
	/**
	 * Filled in the static block so that bitMasks[i] equals 1 << i for i from 0 to 9; for example,
	 * bitMasks[3] is 8.
	 */
	public static final int[] bitMasks;
	/**
	 * keyPressed sets a bit and keyReleased clears it, so the bits that stay set belong to keys
	 * currently held.
	 * keysHeld is the current key bit set. prevKeysHeld is the copy taken in the previous frame,
	 * used to find keys that went down since then.
	 */
	private static int keysHeld;
	private static int prevKeysHeld;
	/**
	 * Bits pressed this frame and not in the previous frame. confirmBack sets it to -1, which sets
	 * every bit.
	 */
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
	private static int logoLoadStep;
	/**
	 * changeState target used when state 2 finishes its update pass.
	 */
	private static int loadingState;
	/**
	 * Load progress in percent, or -1 once state 2 has run all 28 steps.
	 */
	private static int loadPercent;
	/**
	 * Step counter for loading state 5, counted from 0 through 10.
	 */
	private static int menuLoadStep;
	/**
	 * Sub-stage of state 2's timed intro; it advances on frameNumber thresholds.
	 * Splash drawing step. When an image is missing it skips ahead (0 to 1 without a banner, 2 to
	 * 3 without a logo) and resets animFrame.
	 */
	private static int splashStep;
	/**
	 * Screen-shake parameters. shakeFrames counts frames left, shakeScale and shakeLength scale
	 * the curve input, shakeRateX and shakeRateY set the horizontal and vertical wave rates, and
	 * shakeAmplitude is the amplitude, whose sign flips each frame. viewOffsetX and viewOffsetY
	 * are the view offset scrollView last set.
	 */
	private static int shakeLength;
	private static int shakeFrames;
	private static int shakeRateX;
	private static int shakeRateY;
	private static int shakeAmplitude;
	private static int shakeScale;
	private static int viewOffsetX;
	private static int viewOffsetY;
	public static String menuTitle;
	public static PacketHandler board;
	public static LoadingScreen rootMenu;
	private static EffectRenderer effectRenderer;
	private static EffectRenderer effectRendererB;
	public static Vector drawList;
	public static Vector listB;
	public static Vector itemsList;
	/**
	 * Map-related integer slots. resetMapState sets the first 40 to -1.
	 */
	public static int[] dataInts;
	static Vector listD;
	static Vector listE;
	public static Animation[] itemButtons;
	private static Animation pendingButton;
	static int requestCount;
	static String playerName;
	static String serverText;
	private static String[] imeiKeys;
	private static String[] imsiKeys;
	static boolean hasImei;
	static boolean hasImsi;
	/**
	 * The entry at bufferIndex tells runUpdate how to react to failures: 10 aborts the team menu
	 * and 11 forces a reconnect.
	 * intBuffer[1] holds the current state id and intBuffer[0] the previous one. bufferIndex is 1
	 * after any enterState.
	 */
	private static int[] intBuffer;
	private static int bufferIndex;
	static int labelIndexA;
	static int labelIndexB;
	static String[] categoryNames;
	static int categoryCount;
	static int categoryIndex;
	static int categoryOffset;
	static int listStart;
	static int listEnd;
	static int listSize;
	static boolean listDirty;
	static BitmapFont bitmapFont;
	public static Sprite textEngine;
	/**
	 * Localized string tables indexed by table id, then string id. loadStringTable fills them.
	 */
	private static String[][] textTables;
	static Hashtable resourceTable;
	/**
	 * Seeded from Backdrop.currentTime() at class load, so each run produces a different sequence.
	 */
	private static final Random random;
	static byte[] bytesA;
	static byte[] bytesB;
	static byte[] bytesC;
	static int stepCount;
	static int stepLimit;
	static int stepIndex;
	static int stepBase;
	private static int refreshA;
	private static int refreshB;
	private static int refreshC;
	private static int refreshD;
	/**
	 * Set when the new tile range no longer overlaps the old one. It forces a redraw of the whole
	 * visible range in the same frame and is then cleared.
	 */
	static boolean fullMapRedraw;
	private static Image roundedImage;
	private static Graphics roundedGraphics;
	static int cameraX;
	static int cameraY;
	private static Sprite currentSprite;
	static PacketHandler engine;
	/**
	 * Packed record stream read by preloadLevelSprites and loadCommands; unloadLevel sets it to null
	 * unless LoadingScreen.cached is true.
	 */
	static byte[] levelData;
	static Vector effectList;
	/**
	 * Halted and released by unloadLevel, which leaves the reference set; only shutdown nulls it.
	 */
	static Battle player;
	static int[] intPair;
	static int pairOffset;
	static long markTime;
	/**
	 * The object the player is interacting with; confirmTarget casts it to Creature, and
	 * sendCommand uses its id when nodeId is 1.
	 */
	static BaseScreen activeDialog;
	static int dialogResult;
	/**
	 * Layer that loadCommands gives to every sprite it places.
	 */
	static byte spriteLayer;
	static int mapWidth;
	static int mapHeight;
	static int mapOffsetX;
	static int mapOffsetY;
	private static int savedOption;
	public static byte gameMode;
	static int modeTimer;
	static boolean autoStart;
	public static boolean autoSaveEnabled;
	public static boolean isOnline;
	public static long sessionTime;
	public static int sessionCount;
	private static short carouselIndex;
	public static int carouselCount;
	public static int[] carouselIds;
	public static short[] carouselX;
	public static short[] carouselY;
	public static String urlText;
	public static String userText;
	public static String[] choices;
	public static boolean choiceA;
	public static boolean choiceB;
	public static boolean choiceC;
	public static boolean choiceD;
	public static boolean choiceE;
	public static boolean choiceF;
	private static boolean animating;
	/**
	 * Index into StatsTable.table of the row being revealed in the animated stats panel; it stops
	 * advancing at 5.
	 */
	private static int animStep;
	private static int choiceY;
	/**
	 * Y position of the row being revealed; it moves down as animStep advances.
	 */
	private static int animY;
	private static long animStartTime;
	public static boolean needsRedraw;
	private static boolean headerHidden;
	private static boolean footerHidden;
	/**
	 * Phase of the animated stats panel: 0 while rows appear, 1 while the closing sprite plays, 2
	 * once finished.
	 */
	public static int panelState;
	static String statusText;
	static int playerLevel;
	static boolean levelDone;
	private static int dialogTimeout;
	static EntryInfo entryInfo;
	/**
	 * Five ids where -1 marks an empty slot; unloadLevel refills every entry with -1.
	 */
	private static int[] slotIds;
	public static byte slotMode;
	public static long dialogStartTime;
	private static Animation progressBar;
	public static String fileName;
	public static int[] iconIdsA;
	public static int[] iconIdsB;
	public static String[] iconLabels;
	public static int[] iconCounts;
	public static byte iconMode;
	public static boolean iconsLoaded;
	private static Hashtable imageCache;
	public static String titleText;
	public static String subtitleText;
	public static long requestTime;
	public static int requestId;
	public static long responseTime;
	private static int[][] buttonIdTable;
	private static int[] currentButtonIds;
	static String[] optionNames;
	public static int[] optionValues;
	public static String[] optionLabels;
	static int optionIndex;
	private static String inputText;
	private static String promptText;
	private static int inputLength;
	private static long inputTime;
	private static Actor2 pendingActor;
	public static boolean inputActive;
	private static String toastText;
	private static long toastTime;
	private static int toastY;
	private static boolean toastVisible;
	private static int toastFrame;
	public static int[] scoreValues;
	public static boolean scoreShown;
	public static int scoreIndex;
	public static boolean canContinue;
	public static Animation healthBar;
	private static Animation energyBar;
	public static Animation expBar;
	private static Animation timerBar;
	public static boolean showHealth;
	public static boolean showEnergy;
	public static boolean showExp;
	static boolean comboPressed;
	private static boolean leftHeld;
	private static boolean rightHeld;
	private static boolean upHeld;
	private static boolean downHeld;
	static boolean fireHeld;
	private static boolean menuHeld;
	public static boolean menuOpen;
	public static int menuCursor;
	private static boolean menuAnimating;
	private static int menuTop;
	static int menuScroll;
	static int selectedButtonPosition;
	private static int menuRows;
	private static int menuRowHeight;
	private static int[] townMenu;
	private static int[] fieldMenu;
	private static int[] mainMenu;
	private static int[] altMainMenu;
	private static int[] roleMenu;
	private static int[] itemMenu;
	private static int[] skillMenu;
	private static int[] equipMenu;
	private static int[] friendMenu;
	private static int[] systemMenu;
	private static int[] chatMenu;
	private static int[] teamMenu;
	private static int[] guildMenu;
	private static int[] mailMenu;
	private static int[] quickMenu;
	private static int[] shopMenu;
	/**
	 * Indexed by menu id in openMenu; the chosen row itself becomes menuItems.
	 */
	private static int[][] menuTables;
	private static int menuTableIndex;
	private static int menuDepth;
	private static int[] visibleEntries;
	private static boolean entriesDirty;
	private static String[] entryLabels;
	public static String noticeText;
	public static boolean noticeShown;
	private static int noticeX;
	private static int noticeY;
	private static int noticeWidth;
	private static int noticeHeight;
	private static int noticeTimer;
	private static int noticeId;
	/**
	 * entryNames and entryScores are parallel: openEntriesMenu pairs them by index.
	 */
	public static String[] entryNames;
	public static int[] entryScores;
	public static String[] footerLabels;
	/**
	 * entryTexts, entryRanks, entryTimes, entryLevels and entryBonus are parallel arrays indexed
	 * by entry; entryCount bounds how many the score table reads, four per page.
	 */
	public static int entryCount;
	public static String headerText;
	public static int pageIndex;
	public static int pageCount;
	public static int pageSize;
	public static String[] entryTexts;
	public static int[] entryIds;
	public static int[] entryRanks;
	public static int[] entryTypes;
	public static long[] entryTimes;
	public static short[] entryLevels;
	public static int[] entryBonus;
	/**
	 * Value and flag of each row of MenuRenderer.drawScrollableList when it shows entries; no
	 * caller of this build asks for that, so nothing fills them.
	 */
	static int[] entryValues;
	static int[] entryFlags;
	/**
	 * Icon frame and label of the balance row that MenuRenderer.drawBoxFlaggedAll draws; nothing
	 * sets them, so the row shows frame 0 and no label.
	 */
	static int statFrame;
	static String statLabel = "";
	private static int listTop;
	private static int listBottom;
	/**
	 * Line position inside the current page, kept between 0 and linesPerPage - 1 by navigate.
	 */
	public static int charOffset;
	public static int textWidth;
	public static int textHeight;
	public static int textLines;
	private static int textScroll;
	public static int lineCount;
	public static String pageText;
	public static int pageX;
	public static int pageY;
	public static int pageWidth;
	public static String hintLine;
	public static String footerText;
	public static String extraText;
	public static int bonusValue;
	public static int bonusType;
	public static int[] bonusIds;
	public static String[] hintLines;
	public static int hintIndex;
	public static int hintCount;
	public static boolean hintVisible;
	public static int maxLines;
	public static int lineStep;
	public static boolean compactMode;
	private static boolean choicesLoaded;
	private static MenuChoice[] menuChoices;
	private static String choiceTitle;
	private static byte[] choiceData;
	private static byte choiceType;
	private static int choiceIndex;
	private static int[] allowedStates;
	public static int choiceCount;
	private static int[] blockedStates;
	/**
	 * Sorted by loadCommands after each load and emptied by unloadLevel when level data is not
	 * cached.
	 * Actors checked for overlap by drawSpritesClipped and updateSprites; null elements are
	 * skipped.
	 */
	static Vector overlayList;

	static {
		assertFailed = false;
		screens = new Sprite[1];
		currentTitle = " ";
		scrollIndex = 0;
		offsetY = 0;
		drawState = 0;
		// unloadLevel sets animFrame back to this same starting value of 3.
		animFrame = 3;
		itemList = new Vector<>();
		hasFocus = false;
		walkTargetMap = -1;
		markX = 0;
		markY = 0;
		dialogCallbackId = 0;
		dialogState = -1;
		pendingMode = 0;
		frameCount = 0;
		curX = 0;
		curY = 0;
		drawPending = false;
		stateStack = new int[10];
		stateIndex = 0;
		colorIndex = 0;
		columnOffset = 0;
		rowOffset = 0;
		// Same pair as several buttonIdTable rows, for example rows 14 and 15.
		buttonIds = new int[]{2, 39};
		tickCounter = 0;
		enabledFlags = new boolean[]{false, false, false, false};
		confirmPending = false;
		cancelPending = false;
		dialogStack = new ItemGrid[8];
		cursorX = 0;
		cursorY = 0;
		hasSelection = false;
		cacheA = null;
		cacheB = null;
		activePanel = null;
		statusLabel = "";
		maxShownUnits = 20;
		colorTable = new int[]{0, 4, 8, 12};
		// Same pair as row 0 of buttonIdTable.
		indexTable = new int[]{247, 248};
		fadeCounter = 0;
		pendingName = "";
		nameText = "";
		barWidthA = 0;
		barWidthB = 0;
		barWidthC = 0;
		barWidthD = 0;
		avatarW = 0;
		avatarH = 0;
		isLoaded = false;
		isDragging = false;
		isTapped = false;
		activeEffects = new int[10];
		clearEffects();
		effectStartTimes = new long[4];
		effectIds = new int[]{5, 4, 21, 20};
		questShownTime = 0L;
		pendingTimer = 0;
		enemyScore = 0;
		history = new Vector<>();
		timeBase = 0L;
		lastText = null;
		labels = new String[]{"", "", ""};
		timeValues = new long[3];
		messageTimerStart = false;
		menuAssetIds = new int[]{26, 66, 68, 71, 72, 73, 12};
		introAssetIds = new int[]{17, 18};
		inFrame = false;
		bitMasks = new int[]{1, 2, 4, 8, 16, 32, 64, 128, 256, 512};
		keysHeld = 0;
		prevKeysHeld = 0;
		keyMask = 0;
		tapCount = 0;
		isInitialized = false;
		menuLoadStep = 0;
		splashStep = 0;
		menuTitle = null;
		board = null;
		new Hashtable<>();
		new Vector<>();
		drawList = new Vector<>();
		listB = new Vector<>();
		itemsList = new Vector<>();
		dataInts = new int[40];
		listD = new Vector<>();
		listE = new Vector<>();
		itemButtons = new Animation[2];
		serverText = " ";
		imeiKeys = new String[]{"IMEI", "com.nokia.mid.imei", "com.sonyericsson.imei", "com.samsung.imei",
				"com.motorola.IMEI", "com.siemens.IMEI"};
		imsiKeys = new String[]{"com.nokia.mid.imsi", "system.imsi", "com.sonyericsson.imsi", "com.samsung.imsi",
				"com.motorola.imsi", "com.siemens.imsi", "IMSI"};
		intBuffer = new int[8];
		bufferIndex = 0;
		labelIndexA = 0;
		labelIndexB = 0;
		categoryNames = null;
		categoryCount = 0;
		listDirty = false;
		textTables = new String[5][];
		resourceTable = null;
		random = new Random(Backdrop.now());
		// The Engine is created during class initialization, before any Game instance exists.
		engine = new PacketHandler();
		effectList = new Vector<>();
		intPair = new int[2];
		pairOffset = 0;
		markTime = 0L;
		mapHeight = 0;
		mapOffsetX = 0;
		mapOffsetY = 0;
		savedOption = -1;
		String[] resourcePaths = {"/7", "/8", "/9", "/10", "/11", "/12", "/13", "/14", "/15", "/16", "/17", "/18", "/19", "/20",
				"/21", "/22", "/23", "/24", "/25", "/26", "/27", "/28", "/29", "/30", "/31", "/32", "/33", "/34", "/35",
				"/36", "/37", "/38", "/39", "/40", "/41", "/42", "/43", "/44", "/45", "/46", "/47", "/48", "/49", "/50",
				"/51", "/52", "/53", "/54", "/55", "/56", "/57", "/58", "/59", "/60", "/61", "/62", "/63", "/64", "/65",
				"/66", "/67", "/68", "/69", "/70", "/71", "/72", "/73", "/74", "/75", "/76", "/77", "/78", "/79", "/80",
				"/81", "/82", "/83", "/84", "/85", "/86", "/87", "/88", "/89", "/90", "/91", "/92", "/93", "/94", "/95",
				"/96", "/97", "/98", "/99", "/100", "/101", "/102", "/103", "/104", "/105", "/106", "/107", "/108",
				"/109", "/110", "/111", "/112", "/113", "/114", "/115", "/116", "/117", "/118", "/119", "/120", "/121",
				"/122", "/123", "/124", "/125", "/126", "/127", "/128", "/129", "/130", "/131", "/132", "/133", "/134",
				"/135", "/136", "/137", "/138", "/139", "/140", "/141", "/142", "/143", "/144", "/145", "/146", "/147",
				"/148", "/149", "/150", "/151", "/152", "/153", "/154", "/155", "/156", "/157"};
		int[] periodOptions = {0, 7, 30};
		modeTimer = 0;
		autoStart = false;
		autoSaveEnabled = false;
		isOnline = false;
		sessionTime = 0L;
		sessionCount = 0;
		carouselIndex = 0;
		carouselCount = 4;
		int[] slotDefaults = {-1, -1, -1};
		choiceA = false;
		choiceB = false;
		choiceC = false;
		choiceD = false;
		choiceE = false;
		choiceF = false;
		animating = false;
		animStep = 0;
		choiceY = 0;
		animY = 50;
		animStartTime = 0L;
		needsRedraw = true;
		headerHidden = false;
		footerHidden = false;
		panelState = 0;
		statusText = "";
		playerLevel = 0;
		dialogTimeout = 10000;
		slotIds = new int[]{-1, -1, -1, -1, -1};
		int[] extraSlots = {-1, -1, -1, -1, -1};
		slotMode = 0;
		dialogStartTime = 0L;
		iconIdsA = new int[2];
		iconIdsB = new int[2];
		layoutValues = new int[]{55, 0, 200, 0, 0, 0};
		iconsLoaded = false;
		// Twenty-nine rows of id lists; most rows are pairs, row 11 holds five ids, and row 0
		// matches indexTable.
		buttonIdTable = new int[][]{{247, 248}, {282, 283}, {282, 283}, {282, 283}, {282, 283}, {282, 283}, {282, 283}, {282, 283},
				{282, 283}, {282, 283}, {299, 300}, {301, 302, 303, 304, 305}, {282, 283}, {282, 283}, {2, 39}, {2, 39},
				{282, 283}, {282, 283}, {282, 283}, {282, 283}, {282, 283}, {282, 283}, {2, 39}, {282, 283}, {2, 39},
				{2, 39}, {2, 39}, {2, 39}, {2, 39}};
		optionNames = null;
		optionValues = null;
		optionIndex = -1;
		pendingActor = null;
		inputActive = false;
		toastVisible = false;
		toastFrame = 0;
		scoreShown = false;
		scoreIndex = 0;
		canContinue = true;
		showHealth = false;
		showEnergy = true;
		comboPressed = false;
		leftHeld = false;
		rightHeld = false;
		upHeld = false;
		downHeld = false;
		fireHeld = false;
		menuHeld = false;
		menuOpen = false;
		menuCursor = 0;
		menuAnimating = false;
		menuTop = 0;
		menuScroll = 0;
		selectedButtonPosition = 0;
		menuRows = 12;
		menuRowHeight = 14;
		// Each menu table lists entry ids; the town, field, main and alternate main tables end
		// with 12, and all the others end with 13.
		townMenu = new int[]{75, 76, 77, 78, 12};
		fieldMenu = new int[]{79, 80, 81, 82, 12};
		mainMenu = new int[]{1, 2, 3, 4, 5, 6, 7, 8, 12};
		// Differs from mainMenu only in its eighth entry, which is 15 instead of 8.
		altMainMenu = new int[]{1, 2, 3, 4, 5, 6, 7, 15, 12};
		roleMenu = new int[]{16, 17, 18, 20, 19, 13};
		int[] shortRoleMenu = {16, 17, 18, 20, 13};
		itemMenu = new int[]{23, 24, 25, 26, 27, 28, 29, 31, 32, 13};
		skillMenu = new int[]{39, 58, 33, 41, 45, 40, 30, 13};
		equipMenu = new int[]{44, 52, 34, 35, 36, 37, 38, 13};
		friendMenu = new int[]{62, 63, 64, 65, 13};
		systemMenu = new int[]{66, 67, 68, 69, 70, 71, 72, 73, 13};
		chatMenu = new int[]{9, 10, 11, 13};
		teamMenu = new int[]{42, 43, 13};
		guildMenu = new int[]{51, 47, 46, 49, 50, 48, 13};
		mailMenu = new int[]{59, 60, 61, 13};
		quickMenu = new int[]{24, 58, 63, 26, 25, 59, 29, 66, 13};
		shopMenu = new int[]{83, 84, 85, 86, 13};
		// Position in this array is the menu table index: 0 is mainMenu, 1 altMainMenu, and so on
		// through 14 for shopMenu. Reordering it changes which table every index selects.
		menuTables = new int[][]{mainMenu, altMainMenu, roleMenu, itemMenu, skillMenu, friendMenu, systemMenu, chatMenu,
				teamMenu, guildMenu, mailMenu, equipMenu, townMenu, fieldMenu, shopMenu};
		menuDepth = 0;
		noticeText = new String();
		noticeShown = false;
		noticeX = 0;
		noticeY = 0;
		noticeWidth = 0;
		noticeHeight = 0;
		noticeTimer = 0;
		noticeId = -1;
		maxLines = 10;
		lineStep = 1;
		compactMode = false;
		choicesLoaded = false;
		choiceIndex = -1;
		allowedStates = new int[]{13, 8, 15, 19, 74, 75, 76, 68, 69, 70, 71, 72, 73, 23, 24, 26, 27, 25, 20};
		blockedStates = new int[]{18, 17, 13, 10, 11, 1, 2, 3, 5, 4};
		overlayList = new Vector<>();
	}

	/**
	 * After the superclass handler runs, key state is cleared and audio resumed; both steps are
	 * skipped while Backdrop.mode is -1, and any exception is swallowed so nothing escapes the
	 * callback.
	 */
	public final void showNotify() {
		try {
			super.showNotify();
			if (Backdrop.mode == -1) {
				return;
			}
			resetKeys();
			FeedbackFx.resume();
		} catch (Exception _ex) {
		}
	}

	/**
	 * Mirror of showNotify: audio is paused after the superclass handler unless Backdrop.mode is
	 * -1, and exceptions are swallowed.
	 */
	public final void hideNotify() {
		try {
			super.hideNotify();
			if (Backdrop.mode == -1) {
				return;
			}
			FeedbackFx.pause();
		} catch (Exception _ex) {
		}
	}

	/**
	 * The assertion argument is never checked, so every call throws, and callers must test their
	 * condition themselves. The message is prefixed, so assertFail(x, "map") throws with
	 * "Assertion Failed!--map".
	 */
	public static final void assertFail(boolean assertion, String s) {
		assertFailed = true;
		assertMessage = "Assertion Failed!--" + s;
		throw new IllegalArgumentException(assertMessage);
	}

	public static long elapsedTime() {
		return (clock);
	}

	// True once more than ten seconds have passed since the last tick and a frame followed it.
	static boolean hasSkipInput() {
		long l;
		// For example, with a tick at 1000 and a frame at 1500, the result is false at 11000,
		// because 10000 is not greater than 10000, and true from 11001 on. A tick newer than the
		// last frame keeps the result false however much time passes.
		if ((((l = Backdrop.now()) - lastTickTime) > (10000L)) && (lastFrameTime >= lastTickTime)) {
			return true;
		}
		return false;
	}

	/**
	 * Thin delegate to BaseScreen.find with the same index.
	 */
	static BaseScreen findLayer(int index) {
		return BaseScreen.findById(index);
	}

	/**
	 * Resource failures in the inner block are swallowed, so the key reset and the initial state
	 * push still run; bitmapFont or textEngine may then be left unloaded or null.
	 */
	public Game(Object midlet, Object display) {
		super(midlet, display);
		try {
			try {
				// The resource is closed after each read and reopened for entry 1, so each entry
				// is read through its own open and close pair.
				Backdrop.openResource("/3");
				byte[] fontData = Backdrop.readEntry(0);
				Backdrop.closeResource();
				bitmapFont = new BitmapFont();
				bitmapFont.load(fontData);
				textEngine = new Sprite();
				Backdrop.openResource("/3");
				byte textSpriteData[] = Backdrop.readEntry(1);
				Backdrop.closeResource();
				textEngine.load(textSpriteData, 0, -1);
			} catch (Exception _ex) {
			}
			resetKeys();
			// Empties intBuffer by zeroing its index and first slot before the first state is
			// pushed.
			bufferIndex = 0;
			intBuffer[0] = 0;
			enterState(0);
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	// Ids from 300 upwards map to sprite slots starting at 208, lower ids to slots starting at 217.
	public static final int levelSpriteSlot(int index) {
		// Worked examples: 300 gives 208, 305 gives 213, and 5 gives 222.
		if (index >= 300) {
			return index - 300 + 208;
		} else {
			return index + 217;
		}
	}

	// Each record in the level data is a count byte followed by that many little-endian shorts.
	public static void preloadLevelSprites() {
		// base stays 0, so only the first short of each record selects the sprite to preload; the
		// other shorts are decoded only to move off forward.
		int off = 0, cnt = 0, base = 0;
		// A record must hold at most 20 shorts, the size of buf.
		short[] buf = new short[20];
		while (off < levelData.length) {
			// The count byte is signed, so a stored value above 127 reads as negative and the
			// inner loop reads no shorts for that record.
			cnt = levelData[off++];
			// Java evaluates the two off++ reads left to right, so the first byte is the low half
			// and the second, sign-extended by the shift, is the high half; bytes 0x2C and 0x01
			// give 44 + 256 = 300.
			for (int i = 0; i < cnt; i++)
				buf[i] = (short) ((levelData[off++] & 0xFF) + (levelData[off++] << 8));
			// Every record is preloaded through levelSpriteSlot, including ids below 300, which
			// loadCommands turns into actors instead of sprites.
			int id = levelSpriteSlot(buf[base]);
			SpriteCache.getSprite(id);
		}
	}

	public static void loadCommands() {
		int off = 0, cnt = 0, base = 0;
		short[] buf = new short[20];
		// Walks the same record format as preloadLevelSprites, with a count byte followed by little-endian
		// shorts.
		while (off < levelData.length) {
			cnt = levelData[off++];
			for (int i = 0; i < cnt; i++)
				buf[i] = (short) ((levelData[off++] & 0xFF) + (levelData[off++] << 8));
			// An id below 300 builds an Actor from the whole decoded record and its count. An id
			// of 300 or above takes the sprite at levelSpriteSlot(id) and moves it to spriteLayer; for
			// example, 302 gives slot 210.
			if (buf[base] < 300) {
				new Actor(buf, (byte) cnt);
			} else {
				// currentSprite is overwritten for each such record, so after the loop it holds
				// the last sprite placed.
				currentSprite = SpriteCache.getSprite(levelSpriteSlot(buf[base]));
				currentSprite.setLayer(spriteLayer);
			}
		}
		// Sorts the whole list with key 2 once all records are in; with an empty list the end
		// index passed is -1.
		StringUtil.sort(overlayList, 0, overlayList.size() - 1, 2);
	}

	/**
	 * Tears down per-level state in a fixed order: transient layers, pending actions and the
	 * dialog first, then counters and slots, then the current level is halted and released before
	 * Battle.resetAll runs.
	 */
	public static void unloadLevel() {
		BaseScreen.release(false);
		resetPending();
		resetDialog();
		animFrame = 3;
		hasHint = false;
		scrollIndex = 0;
		drawnOnce = false;
		Battle.activeIndex = -1;
		Battle.hoverIndex = -1;
		enemyScore = 0;
		pendingTimer = 0;
		levelDone = false;
		for (int i = 0; i < slotIds.length; i++) {
			slotIds[i] = -1;
		}
		canContinue = true;
		if (player != null) {
			player.halt();
			player.release();
		}
		Battle.resetAll();
		// When LoadingScreen.cached is true, the level bytes, screens, lists and sprite slots are
		// kept; otherwise they are dropped here.
		if (!LoadingScreen.loaded) {
			bytesA = null;
			bytesB = null;
			bytesC = null;
			levelData = null;
			for (int k = 0; k < screens.length; k++) {
				screens[k] = null;
			}
			currentSprite = null;
			effectList.removeAllElements();
			overlayList.removeAllElements();
			// Frees sprite slots 86 through 203. Slots from 204 up are kept, and that includes
			// every slot levelSpriteSlot can return, since its results start at 208 or higher.
			for (int i = 86; i < 204; i++) {
				SpriteCache.removeSprite(i);
			}
		}
		// carouselCount is zeroed here, although class initialization starts it at 4.
		carouselCount = 0;
		FeedbackFx.stop();
		if (EffectRenderer.cache != null) {
			EffectRenderer.cache.clear();
		}
		if (MenuRenderer.textCache != null) {
			MenuRenderer.textCache.clear();
		}
		PacketHandler.attackPending = false;
		Backdrop.collectGarbage();
		// Pauses 50 ms after requesting garbage collection; an interrupted sleep is ignored.
		try {
			Thread.sleep(50);
		} catch (Exception _ex) {
		}
	}

	/**
	 * Full teardown: it stops everything, clears stores and runs unloadLevel, then also releases
	 * persistent layers with BaseScreen.release(true) and drops dialogs, lists, renderers and the
	 * current level. Afterwards most shared references are null and must be rebuilt before use.
	 */
	public static void shutdown() {
		FeedbackFx.stopAll();
		Holder.clearAll();
		unloadLevel();
		BaseScreen.release(true);
		PageCacheScreen.pendingAction = 0;
		OptionsMenu.resetValueIndexes();
		player = null;
		resetLabels();
		resetState();
		ItemGrid.lastGoods = null;
		ItemGrid.itemNames = null;
		// Each dialog grid has clearAll called before its reference is nulled, so clearAll runs on
		// the old grid even if another reference to it remains.
		if (dialogA != null) {
			dialogA.clearAll();
		}
		dialogA = null;
		if (dialogB != null) {
			dialogB.clearAll();
		}
		dialogB = null;
		if (dialogE != null) {
			dialogE.clearAll();
		}
		dialogE = null;
		if (dialogF != null) {
			dialogF.clearAll();
		}
		dialogF = null;
		if (dialogG != null) {
			dialogG.clearAll();
		}
		dialogG = null;
		if (dialogC != null) {
			dialogC.clearAll();
		}
		dialogC = null;
		if (dialogD != null) {
			dialogD.clearAll();
		}
		dialogD = null;
		// Slots are nulled even when already empty; the eight-entry array itself stays for the
		// next session.
		if (dialogStack != null) {
			for (int i = 0; i < dialogStack.length; i++) {
				if (dialogStack[i] != null)
					dialogStack[i].clearAll();
				dialogStack[i] = null;
			}
		}
		drawList.removeAllElements();
		itemsList.removeAllElements();
		SaveStore.current = null;
		listB.removeAllElements();
		effectList.removeAllElements();
		player = null;
		rootMenu = null;
		effectRendererB = null;
		effectRenderer = null;
		Battle.turnCount = 0;
		SlotTable.slots = null;
		FeedbackFx.stop();
		Backdrop.collectGarbage();
		try {
			Thread.sleep(50);
		} catch (Exception _ex) {
		}
	}

	/**
	 * Creates the 360 by 264 off-screen image and its Graphics only when they are missing, so
	 * repeated calls reuse them until flushPending; drawState is set to 3 on every call.
	 */
	private static void ensureBackBuffer() {
		if (backgroundImage == null)
			backgroundImage = Image.createImage(360, 264);
		if (screenGraphics == null)
			screenGraphics = backgroundImage.getGraphics();
		drawState = 3;
	}

	/**
	 * After this, the next ensureBackBuffer call allocates a fresh image. The rounded image and
	 * its graphics are dropped too, but ensureBackBuffer does not recreate them.
	 */
	public static void flushPending() {
		backgroundImage = null;
		screenGraphics = null;
		roundedImage = null;
		roundedGraphics = null;
	}

	/**
	 * The first argument is ignored; the result is findPathTo(targetX, targetY, true).
	 */
	public static boolean checkFlags(int i, int targetX, int targetY) {
		return findPathTo(targetX, targetY, true);
	}

/*
 * Holds the game's shared static state and the helpers that act on it. findPathTo turns
 * pixel targets into 24-pixel tiles and asks the current screen for a path, and
 * applySelectionEffects replays it from pairs stored in itemList. updateGameObjects runs once per
 * frame over world effects, objects, units and actors, keeping only those on map mapId. Menu text
 * lives in four parallel arrays indexed by slot, and a ten-slot state stack calls applyState to
 * prepare each screen it enters, so allocateLabels must run before any addLabel call and labels
 * must be filled before state 1 is entered.
 */

    public static boolean paused = false;
    public static boolean needsRedraw2;
    public static boolean active = true;
    public static Animation activeSprite;
    public static Animation buttonExtra;
    private static int walkTargetX;
    private static int walkTargetY;
    private static String walkHint;
    private static StateScreen activeState;
    static int counterA;
    static int counterB;
    static int counterC;
    static int counterD;
    static int callbackTarget;
    /**
     * Map id of the map now shown; the per-frame update and the selection replay only act on
     * entries carrying this id.
     */
    static int mapId;
    /** Zone of the map now shown (reply 521). */
    static int zoneId;
    /** Account id from the login reply. */
    static int accountId;
    /** Team members and the member list of the team screen (Battle). */
    static Vector teamMembers = new Vector();
    static Vector memberList = new Vector();
    static EntryInfo currentEntry;
    public static int countDv;

    /**
     * Returns true only when the target tile is free and the screen found a path of positive
     * length; it always clears the hint first, and on a failed search it also clears the whole
     * selection.
     */
    public static boolean findPathTo(int targetX, int targetY, boolean remember) {
        walkHint = null;
        // The -1 arguments are passed on every call, before any check on the target.
        board.sendAttack(-1, -1, (short)-1, (short)-1);
        gameStarted = false;
        // Integer division maps pixels to tiles, e.g. posX 100 and posY 47 give column 4 and row
        // 1.
        int startCol = player.originX / 24;
        int startRow = player.originY / 24;
        int targetCol = targetX / 24;
        int targetRow = targetY / 24;
        if (BaseScreen.isBlocked(targetCol, targetRow)) {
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
                    Battle.targetX = targetX; Battle.targetY = targetY; walkHint = Game.getLocalizedString(1, 186); 
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Only records the map and a target point; applySelectionEffects later walks to this point
     * when the current map id is the last entry in itemList.
     */
    public static void setWalkTarget(int targetMap, int targetX, int targetY) {
        walkTargetMap = targetMap;
        walkTargetX = targetX;
        walkTargetY = targetY;
    }

    /**
     * A walkTargetMap of -1 marks that no target is stored; the path step is reset along with
     * the stored point.
     */
    public static void clearSelection() {
        itemList.removeAllElements();
        hasFocus = false;
        walkTargetMap = -1;
        walkTargetX = 0;
        walkTargetY = 0;
        Battle.pathStep = 0;
    }

    /**
     * Searches for any entry equal to mapId that is directly followed by a non-null entry equal
     * to currentEntry.id; it does not stop at the first match, so the result is the same whichever
     * pair matches.
     */
    public static boolean hasMatchingNextSelection() {
        boolean found = false;

        for(int index = 0; index < itemList.size(); ++index) {
            Integer entry=null;
            if ((entry = (Integer)itemList.elementAt(index)).intValue() == mapId && index + 1 < itemList.size() && itemList.elementAt(index + 1) != null) {
                Integer slot=null;
                slot = (Integer)itemList.elementAt(index+1);
                if(currentEntry.pageCount == slot.intValue()){
                	found = true;
                }
            }
        }

        return found;
    }

    /**
     * Does nothing unless hasFocus is set. E.g. with mapId 7, the list [7, 12] walks to the x and
     * y of the carried item whose id is 12, while [3, 7] finds 7 as the last entry and walks to
     * the point stored by setWalkTarget.
     */
    public static void applySelectionEffects() {
        if (hasFocus) {
            for(int index = 0; index < itemList.size(); ++index) {
            	Integer entry=null;
                if (itemList.elementAt(index) != null && (entry = (Integer)itemList.elementAt(index)).intValue() == mapId) {
                    if (index + 1 < itemList.size() && itemList.elementAt(index + 1) != null) {
                        
                    	Integer itemId=null;
                        itemId = (Integer)itemList.elementAt(index+1); 
                        // Every carried item with a matching id triggers its own path request, so
                        // with duplicate ids the last one found sets the target.
                        for(int itemIndex = 0; itemIndex < Character.markers.size(); ++itemIndex) {
                        	Item item = null;
                            if ((item = ((Item)Character.markers.elementAt(itemIndex))) != null && itemId.intValue() == item.itemId) {
                                int posX = item.posX;
                                int posY = item.posY;
                                int destX = posX;
                                findPathTo(destX, posY, true); 
                            }
                        }
                    } else if (index == itemList.size() - 1) {
                        int destX = Game.walkTargetX;
                        int destY  = Game.walkTargetY;
                        findPathTo(destX, destY, true); 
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
    public static boolean isNear(int x1, int y1, int x2, int y2) {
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

        int index;
        int actorIndex;
        PanelScreen effect; 
        // States as the code uses them: 1 moves, 2 plays and returns to 0, 3 plays once and then
        // calls onFinish, 4 ends.
        for(index = 0; index < BaseScreen.monsters.size(); ++index) {
        	effect = null;
            if ((effect = (PanelScreen)BaseScreen.monsters.elementAt(index)) == null) {
                BaseScreen.monsters.removeElementAt(index);
                index--;
            } else if (effect.mapId != mapId) {
                BaseScreen.monsters.removeElementAt(index);
                index--;
            } else {
                PanelScreen current = effect;

                try {
                    // An effect in state 4 skips everything below, including its position and
                    // bounds update; one using sprite 159 keeps its frame reset on every pass to
                    // one below what getSpriteFrameData returns for its animation.
                    if (current.state == 4) {
                        if (current.sprite == SpriteCache.getSprite(159)) {
                            current.playAnim(4);
                            current.frame = current.sprite.frameCount(current.animId) - 1;
                        }
                        continue;
                    }

                    // Effects in states 2 and 3 get false here, all others get true.
                    if (current.state != 2 && current.state != 3) {
                        current.stepFrameOrRestart(true);
                    } else {
                        current.stepFrameOrRestart(false);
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
                        if (true == current.isAnimDone()) {
                            current.setState(0, 0);
                        }
                        break;
                    case 3:
                        if (true == current.isAnimDone()) {
                            current.onFinish();
                            if (current.sprite == SpriteCache.getSprite(159)) { 
                                current.setState(4, 0);
                                current.playAnim(4);
                                current.frame = current.sprite.frameCount(current.animId) - 1;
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

        for(index = 0; index < BaseScreen.creatures.size(); ++index) {
        	Creature object=null;
            // Objects that are null or on another map are removed from the list rather than
            // skipped.
            if ((object = (Creature)BaseScreen.creatures.elementAt(index)) != null && object.mapId == mapId) {
                object.update();
            } else {
                BaseScreen.creatures.removeElementAt(index);
                index--;
            }
        }

        for(index = 0; index < BaseScreen.units.size(); ++index) {
            Battle unit=null;
            if ((unit = (Battle)BaseScreen.units.elementAt(index)) == null) {
                BaseScreen.units.removeElementAt(index);
                index--;
            } else if (!unit.removed && (unit.removed || unit.mapId == mapId)) {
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
        entryActions = new int[count];
        entryParams = new int[count];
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

    public static void addLabel(String text, int actionCode, int flags, int slot) {
        // The empty tip makes getLabel return defaultLabel for this slot.
        addLabelWithTip(text, "", actionCode, flags, slot);
    } 

    /**
     * Decoration applies only when actionCode is below 3000 and flags is nonzero. The low four
     * bits choose the suffix, bit 64 chooses between two prefixes and bit 32 overrides both:
     * flags 97 (64 + 32 + 1) gives suffix 191 and prefix 197.
     */
    public static void addLabelWithTip(String text, String tip, int actionCode, int flags, int slot) {
        entryActions[slot] = actionCode;
        entryParams[slot] = flags;
        String prefix = "";
        String suffix = "";
        if (actionCode < 3000 && flags != 0) {
            switch(flags & 15) {
            case 0:
                suffix = Game.getLocalizedString(1, 193);
                break;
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
    public static void addLabelWithOwner(String text, int actionCode, byte type, byte owner, int slot) {
        entryActions[slot] = actionCode;
        entryParams[slot] = type;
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
            action = "(" + (player.level + 1) + Game.getLocalizedString(1, 199); 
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
        entryActions = null;
        entryParams = null;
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
        // with a full map redraw.
        animFrame = 3;
        drawState = 3;
        fullMapRedraw = true;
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
            fullMapRedraw = true;
        }
    }

    /**
     * Returns the state now on top without calling applyState for it, so the caller must restore
     * that screen; clearScreen runs when the popped entry was the bottom one.
     * It is the screens' back step (GameMenu, InventoryScreen, PageCacheScreen, GameScreen).
     */
    static int closeScreen() {
        resetKeys();
        stateStack[stateIndex] = 0;
        if (--stateIndex < 0) {
            clearScreen();
            String msg = Game.getLocalizedString(1, 705);
        }

        animFrame = 3;
        drawState = 3;
        fullMapRedraw = true;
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
            ItemMenu.cursor = 0;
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
            GameMenu.entryIndex = 0;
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
                countDv = labelHeight / TextDraw.stringHeight(text);
                setWrappedText(text, 245, countDv);
            }
        }

    }

/*
 * Game keeps the client's shared screen and session state in static fields and runs three jobs
 * each frame. drawScreen paints the screen picked by the state on top of stateStack, mostly into
 * Backdrop.backBuffer, then paints the shared overlays. runUpdate counts ticks, runs the fade
 * countdown and watches the network link held by board, retrying, aborting or resetting when it
 * fails. handleKeys handles the global keys, updates game objects and works out the HUD bar and
 * avatar sizes. Because every field is static, values written by one method (countY, panelState,
 * listLevels, bar widths) are read by the others on later calls.
 */

    /**
     * Counts handleKeys calls and triggers drawPending when it equals 3.
     */
    public static int counter;
    public static String label;
    static int resultType;
    static int countY;
    /**
     * Each row is revealed key column first, then value column; these record which has finished.
     */
    private static boolean keyColumnDone;
    private static boolean valueColumnDone;
    /**
     * Flat array read two entries at a time, (list state, row), indexed by tutorialStep.
     * Read in pairs: index 2*step-1 holds a marker kind (128, 129 or 130) and index 2*step holds
     * an offset compared against a limit. Element 0 picks the hint arrow side, and the last
     * element is matched in advanceTutorial.
     */
    public static int tutorialSteps[];
    public static boolean tutorialActive;
    public static int tutorialStep;
    public static boolean hintPending;
    public static boolean hintsEnabled;
    static int tickCount;
    /**
     * currentMenu identifies the list being shown; listSelection is the highlighted row;
     * listShowsIds picks ids or labels.
     */
    private static int currentMenu;
    private static int listSelection;
    private static int listLevels[];
    private static boolean listShowsIds;
    private static String listLabels[];
    public static String dialogTitle;
    public static int confirmDefault;
    public static String hintText;
    public static int confirmX;
    public static int confirmY;
    /**
     * When true, drawScreen draws the confirm dialog over every screen.
     */
    public static boolean confirmVisible;

    // Draws the screen for the state on top of the state stack, then the shared overlays.
    private static void drawScreen()
    {
        // Reset each frame, so renderAll receives true unless drawnOnce is set again during this
        // call.
        drawnOnce = false;
        switch(stateStack[stateIndex])
        {
        // Summary panel: three stat columns, two bars and a progress sprite that ends the panel's
        // animation.
        case 29:
            renderWorld();
            Graphics graphics2 = Backdrop.backBuffer;
            resetPending();
            // Full-screen clip is set before and after the panel, so the labels and bars after it
            // draw on the whole 320x240 area whatever clip was in place before.
            graphics2.setClip(0, 0, 320, 240);
            MenuRenderer.drawPlainBox(graphics2, 30, 20, 260, 190, true, fileName, true, new int[] {
                125
            }, (byte)0);
            graphics2.setClip(0, 0, 320, 240);
            TextDraw.setColors(graphics2, -597591, -13032703, 4);
            TextDraw.drawString(graphics2, getLocalizedString(1, 664), 78, 50, 4);
            Backdrop.setTarget(graphics2);
            Backdrop.fillGradient(160, 43, 0, 50, 8941627, 14600340, 16);
            Backdrop.fillGradient(160, 93, 0, 50, 8941627, 14600340, 32);
            // Left column from labelsA with iconIdsA, right column from iconLabels with
            // iconCounts, and lower rows from labelsB with iconIdsB.
            drawLabelValueRows(graphics2, 78, 66, 16, StatsTable.labelsA, iconIdsA, true);
            drawLabelValueRows(graphics2, 172, 50, 16, iconLabels, iconCounts, true);
            drawLabelValueRows(graphics2, 78, 160, 16, StatsTable.labelsB, iconIdsB, false);
            progressBar.draw(graphics2, 230, 173);
            // The sprite is advanced after drawing; once it finishes, the panel moves to phase 2
            // and the finish time is taken from clock.
            progressBar.update();

            if(progressBar.isFinished())
            {
                animating = false;
                panelState = 2;
                animStartTime = clock;
            }
            break;

        case 48:
            RankEntry.paintList(frameGraphics);
            break;

        case 33:
            renderWorld();
            drawTextDialog(Backdrop.backBuffer, getLocalizedString(0, 162), getLocalizedString(1, 780));
            break;

        case 31:
            renderWorld();
            MenuRenderer.drawHeader(Backdrop.backBuffer, 2, 3);
            // Result messages: 0 and any value other than 1 show fixed texts; 1 shows a formatted
            // text with the menu title and the bonus balance.
            if(resultType == 0)
            {
                MenuRenderer.drawInfoPanel(Backdrop.backBuffer, getLocalizedString(1, 245), 150, 70, true, getLocalizedString(0, 162), true);
                break;
            }

            if(resultType == 1)
            {
                MenuRenderer.drawInfoPanel(Backdrop.backBuffer, StringUtil.format(getLocalizedString(1, 246), MenuRenderer.title, Battle.bonusBalance), 150, 70, true, getLocalizedString(0, 162), true);
                break;
            }

            MenuRenderer.drawInfoPanel(Backdrop.backBuffer, getLocalizedString(1, 247), 150, 70, true, getLocalizedString(0, 162), true);
            break;

        case 51:
            NoticeList.drawHud(frameGraphics);
            break;

        case 49:
            NoticeList.paint(frameGraphics);
            break;

        case 50:
            NoticeList.drawDialPad(frameGraphics);
            break;

        case 37:
            MenuRenderer.drawInfoPanel(Backdrop.backBuffer, getLocalizedString(1, 708), 150, 50, false, null, true);
            break;

        case 9:
            renderWorld();
            String actions1[] = {
                getLocalizedString(0, 2), getLocalizedString(0, 39)
            };
            // Two-button dialog whose text is nameText plus a fixed suffix; countY marks the
            // chosen button.
            MenuRenderer.drawMenu(Backdrop.backBuffer, (new StringBuffer()).append(nameText).append(getLocalizedString(0, 152)).toString(), actions1, countY, 100, true, getLocalizedString(0, 62), true);
            break;

        case 68:
            renderWorld();
            drawMenuList(Backdrop.backBuffer);
            break;

        case 17:
            renderWorld();
            Graphics graphics3 = Backdrop.backBuffer;
            MenuRenderer.drawIdMenu(graphics3, (new StringBuffer()).append(getLocalizedString(0, 153)).append(getLocalizedString(0, 161)).toString(), buttonIds, countY, 135, true, getLocalizedString(0, 62), true);
            MenuRenderer.drawHeader(graphics3, -1, -1);
            break;

        case 76:
            Reminder.paintList(frameGraphics);
            break;

        case 36:
            renderWorld();
            MenuRenderer.drawIdMenu(Backdrop.backBuffer, getLocalizedString(0, 306), buttonIds, countY, 100, true, getLocalizedString(0, 162), true);
            break;

        case 73:
            renderWorld();
            showOptionsMenu();
            break;

        case 43:
            OptionsMenu.paintMenu(Backdrop.backBuffer);
            break;

        case 45:
            renderWorld();
            MenuRenderer.drawIdMenu(Backdrop.backBuffer, getLocalizedString(1, 214), buttonIds, countY, 100, true, getLocalizedString(0, 162), true);
            break;

        case 46:
            renderWorld();
            MenuRenderer.drawIdMenu(Backdrop.backBuffer, getLocalizedString(1, 215), buttonIds, countY, 100, true, getLocalizedString(0, 162), true);
            break;

        case 44:
            OptionsMenu.paintHelp(Backdrop.backBuffer);
            break;

        case 35:
            renderWorld();
            drawTextDialog(Backdrop.backBuffer, getLocalizedString(1, 233), getLocalizedString(1, 234));
            break;

        case 69:
            renderWorld();
            MenuRenderer.drawIdMenu(Backdrop.backBuffer, dialogTitle, buttonIds, countY, 140, true, getLocalizedString(1, 232), true);
            break;

        case 82:
            renderWorld();
            drawQuickGuide(Backdrop.backBuffer);
            break;

        case 72:
        case 81:
            Holder.paint(Backdrop.backBuffer);
            break;

        case 30:
            renderWorld();
            drawTutorialHint();
            break;

        // sessionCount picks the sub-screen: 1 is the plain menu, 2 the menu with a choice
        // message, 6 the animated stats reveal.
        case 28:
            switch(sessionCount)
            {
            case 1:
                drawMenu(Backdrop.backBuffer);
                break;

            case 2:
                drawMenu(Backdrop.backBuffer);
                Graphics graphics = Backdrop.backBuffer;
                String s1 = getLocalizedString(1, 260);
                String actions2[] = {
                    getLocalizedString(1, 261), getLocalizedString(1, 262)
                };
                // The flags are checked in order A to F, and the first one that is true picks the
                // message; with none set, the default text stays.
                if(choiceA)
                {
                    s1 = getLocalizedString(1, 263);
                } else
                if(choiceB)
                {
                    s1 = getLocalizedString(1, 264);
                } else
                if(choiceC)
                {
                    s1 = getLocalizedString(1, 265);
                } else
                if(choiceD)
                {
                    s1 = getLocalizedString(1, 266);
                } else
                if(choiceE)
                {
                    s1 = getLocalizedString(1, 267);
                } else
                if(choiceF)
                {
                    s1 = getLocalizedString(1, 268);
                }
                // Only choiceA gives a two-button dialog, using choiceY as its selection; the
                // other cases show an info box with no buttons.
                if(choiceA)
                {
                    MenuRenderer.drawMenu(graphics, s1, actions2, choiceY, 170, true, getLocalizedString(1, 249), false);
                } else
                {
                    MenuRenderer.drawInfoPanel(graphics, s1, 170, 100, true, getLocalizedString(1, 249), false);
                }
                break;

            case 6:
                Graphics graphics1 = Backdrop.backBuffer;
                // Clip per phase: phase 0 covers the panel, phase 1 the lower part and phase 2 a
                // footer strip; phases 1 and 2 force the header to be repainted every frame.
                switch(panelState)
                {
                case 0:
                    graphics1.setClip(66, 12, 188, 216);
                    break;

                case 1:
                    graphics1.setClip(0, 143, 320, 108);
                    needsRedraw = true;
                    break;

                case 2:
                    graphics1.setClip(0, 213, 320, 20);
                    needsRedraw = true;
                    break;
                }
                // Header background and title are drawn only when requested, then the request is
                // cleared.
                if(needsRedraw)
                {
                    canvasHost.drawFrame(graphics1, 101, 66, 12, 0);
                    graphics1.setColor(2099456);
                    TextDraw.setFont((byte)1);
                    TextDraw.setColors(graphics1, -5041, -6924519, 4);
                    TextDraw.drawString(graphics1, TextDraw.text, 105, 17);
                    needsRedraw = false;
                }
                // Only one column animates at a time: the key text until drawAnimatedRow returns
                // true, then the value text.
                if(!keyColumnDone)
                {
                    keyColumnDone = MenuRenderer.drawTypedText(graphics1, StatsTable.table[animStep][0], 155, animY, 1, 5378067, false, 8);
                } else
                if(!valueColumnDone)
                {
                    valueColumnDone = MenuRenderer.drawTypedText(graphics1, StatsTable.table[animStep][1], 165, animY, 1, 0, true, 4);
                }
                // When both columns are done the row advances. Row offsets from the start of animY
                // come out as 0, 20, 40, 60, 125, 145: every step adds 20 except the step to
                // animStep 4, which adds 65. At animStep 5 there is no further step; the panel
                // moves to phase 1 unless it is already in phase 2.
                if(keyColumnDone && valueColumnDone && animStep <= 5)
                {
                    keyColumnDone = false;
                    valueColumnDone = false;
                    if(animStep >= 5)
                    {
                        if(panelState != 2)
                        {
                            animating = true;
                            panelState = 1;
                        }
                    } else
                    if(++animStep <= 3 || animStep != 4)
                    {
                        animY += 20;
                    } else
                    {
                        animY += 65;
                    }
                }
                // In phase 1 the last two rows are drawn in full at animY-20 and animY, matching
                // the last 20-pixel step, while activeSprite plays; when it finishes the panel
                // moves to phase 2.
                if(animating && panelState == 1)
                {
                    TextDraw.setColors(graphics1, 5378067, -1, -1);
                    TextDraw.drawString(graphics1, StatsTable.table[4][0], 155, animY - 20, 8);
                    TextDraw.drawString(graphics1, StatsTable.table[5][0], 155, animY, 8);
                    TextDraw.setEffect(3);
                    TextDraw.setSpacing(5);
                    TextDraw.drawString(graphics1, StatsTable.table[4][1], 165, animY - 20, 4);
                    TextDraw.drawString(graphics1, StatsTable.table[5][1], 165, animY, 4);
                    TextDraw.setSpacing(0);
                    activeSprite.draw(graphics1, 204, 183);
                    activeSprite.update();
                    if(activeSprite.isFinished())
                    {
                        animating = false;
                        panelState = 2;
                        animStartTime = clock;
                    }
                }
                TextDraw.setFont((byte)1);
                // Blinking prompt in phase 2: shown while frameNumber mod 10 is below 5, so frames
                // 0-4 of every ten show it and frames 5-9 hide it.
                if(frameNumber % 10 < 5 && panelState == 2)
                {
                    TextDraw.setColors(graphics1, 0, -1, -1);
                    TextDraw.drawString(graphics1, getLocalizedString(1, 270), 108, 214);
                }
                break;
            }
            break;

        // Item panel whose layout depends on panelMode; x and x2 are header coordinates that start
        // at 41 and 140.
        case 47:
            Graphics g = frameGraphics;
            int x = 41;
            int x2 = 140;
            MenuRenderer.drawLabelOpt(g, 2, 3, tabTitle, true, hasSelection);
            MenuRenderer.drawScrollBackdrop(g);
            if(2 == panelMode)
            {
                ItemGrid.drawPager(g);
            }
            if(cacheA != null)
            {
                cacheA.draw(g);
            }
            if(cacheB != null)
            {
                cacheB.draw(g);
            }
            // Header positions by mode: 5 gives x 56; 2 gives x2 86 and x 115; 3 gives x 50; 1
            // gives x 38 after the stats; 6 gives x2 156 and x 41; 9 gives x2 24 and x 50.
            if(5 == panelMode)
            {
                x += 15;
            }
            if(2 == panelMode)
            {
                x2 = 86;
                x = 115;
            }
            if(3 == panelMode)
            {
                x = 50;
            }
            if(panelMode == 1)
            {
                ItemGrid.drawStats(g);
                x -= 3;
            }
            if(panelMode == 6)
            {
                x2 = 156;
                x = 41;
            }
            if(panelMode == 9)
            {
                x2 = 24;
                x = 50;
            }
            // ItemGrid.owner is cast to Battle here, which requires it to be a Battle whenever its
            // mode is 0 in modes 0, 1 and 4.
            if((panelMode == 1 || panelMode == 0 || panelMode == 4) && ItemGrid.owner.mode == 0)
            {
                MenuRenderer.drawItemSlot(g, ItemGrid.owner);
            }
            // Balance boxes are left out in modes 7 and 3, and in mode 1 when the owner is not
            // player.
            if((panelMode != 1 || player == ItemGrid.owner) && panelMode != 7 && panelMode != 3)
            {
                if(panelMode == 0 || panelMode == 4 || panelMode == 1)
                {
                    MenuRenderer.drawAltBox(g, Battle.primaryBalance, 2, 32, 188, 112, true, false);
                    MenuRenderer.drawAltBox(g, Battle.secondaryBalance, 9, 174, 188, 112, true, false);
                } else
                {
                    // balance starts as the primary balance; price type 0 shows the bonus balance, 1
                    // the level's personal balance, 9 the secondary balance, 2 keeps the primary
                    // balance, and any other type shows ItemGrid.shownBalance.
                    int balance = Battle.primaryBalance;
                    int balanceY = 0;
                    if(panelMode == 2)
                    {
                        // which balance the shop shows depends on the selected price type
                        int shownType;
                        if((shownType = ItemGrid.balanceType) == 0)
                        {
                            balance = Battle.bonusBalance;
                        } else
                        if(shownType == 1)
                        {
                            balance = player.personalBalance;
                        } else
                        if(shownType == 9)
                        {
                            balance = Battle.secondaryBalance;
                        } else
                        if(shownType != 2)
                        {
                            balance = ItemGrid.shownBalance;
                        }
                        Backdrop.setClipRect(0, 0, 320, 240);
                        MenuRenderer.drawBoxFlaggedAll(g, balance, 92, 189, 120, true, false, true);
                    } else
                    {
                        // Y of the single balance box: 160 in mode 6, 60 in mode 9, 156 otherwise.
                        if(panelMode == 6)
                        {
                            balanceY = 160;
                        } else
                        if(panelMode == 9)
                        {
                            balanceY = 60;
                        } else
                        {
                            balanceY = 156;
                        }
                        MenuRenderer.drawAltBox(g, balance, 2, balanceY, 175, 120, true, false);
                    }
                }
            }
            // Header text comes from the selected goods, or from the category text of a kind-1
            // panel (categories 10 and 11); mode 2 with no active panel always shows nothing.
            String panelHeader = "";
            if(ItemGrid.selectedGoods != null)
            {
                panelHeader = ItemGrid.infoText;
                if((panelMode == 0 || panelMode == 8) && ItemGrid.descText != null)
                {
                    TextDraw.setColors(g, 16179625, 0, -1);
                    MenuRenderer.drawClippedText(g, ItemGrid.descText, 155, 65, 140, 14, 1, (byte)0, true, 0);
                }
            } else
            if(activePanel != null && activePanel.kind == 1)
            {
                if(activePanel.category == 10)
                {
                    panelHeader = getLocalizedString(1, 701);
                } else
                if(activePanel.category == 11)
                {
                    panelHeader = getLocalizedString(1, 702);
                }
            }
            if(2 == panelMode && activePanel == null)
            {
                panelHeader = "";
            }
            MenuRenderer.drawLabelAt(g, x2, x, 170, 21, panelHeader);
            if(panelMode != 5 && panelMode != 3)
            {
                canvasHost.drawFrame(g, 90, 0, 0, 0);
                if(ItemGrid.selectedGoods != null)
                {
                    TextDraw.setColors(g, -597591, -13032703, 4);
                    // Label y sits 7 pixels below the top of frame 90 at the bottom of the
                    // 240-pixel screen; a 30-pixel frame puts it at 217.
                    TextDraw.drawString(g, getLocalizedString(1, 703), 160, (240 - canvasHost.frameHeight(90) + 5) + 2, 1);
                }
            }
            if(panelMode == 5)
            {
                ItemGrid.drawMain(g);
            }
            if(panelMode == 6)
            {
                ItemGrid.drawGauge(g);
            }
            if(panelMode == 7)
            {
                ItemGrid.drawStatusPanel(g);
            }
            // In mode 2 with no active panel the cursor is a 54x19 box at (133,35); otherwise it
            // is a 19x19 box at cursorX, cursorY.
            if(2 == panelMode && activePanel == null)
            {
                drawFrameCorners(g, 133, 35, 54, 19);
            } else
            {
                drawFrameCorners(g, cursorX, cursorY, 19, 19);
            }
            // The effect sprite plays once and clears ItemGrid.showEffect when it finishes.
            if(ItemGrid.showEffect)
            {
                buttonExtra.update();
                buttonExtra.draw(g, -75, -3, 0);
                if(buttonExtra.isFinished())
                {
                    ItemGrid.showEffect = false;
                }
            }
            if(2 == panelMode)
            {
                buttonBlue.update();
                buttonBlue.draw(g, 55, 35, 0);
                buttonYellow.update();
                buttonYellow.draw(g, 250, 35, 0);
            }
            // At most one item overlay is drawn, picked by actionType: 1 actions, 2 dialog, 3
            // quantity.
            if(actionType == 1)
            {
                ItemGrid.drawActions(g);
            } else
            if(actionType == 2)
            {
                ItemGrid.drawDialog(g, 0, 0, -1, true);
            } else
            if(actionType == 3)
            {
                ItemGrid.drawQuantity(g);
            }
            break;

        case 61:
        case 57:
            GameMenu.paint(Backdrop.backBuffer);
            break;

        case 74:
            renderWorld();
            paintConfirm();
            break;

        case 56:
            ItemMenu.paint(Backdrop.backBuffer);
            break;

        case 70:
            ListScreen.paint(Backdrop.backBuffer);
            break;

        case 58:
            activeState.paint(Backdrop.backBuffer);
            break;

        case 26:
            renderWorld();
            MenuRenderer.drawIdMenu(Backdrop.backBuffer, getLocalizedString(0, 51), buttonIds, countY, 100, true, getLocalizedString(0, 162), true);
            break;

        case 27:
            renderWorld();
            drawTextDialog(Backdrop.backBuffer, getLocalizedString(0, 162), getLocalizedString(0, 260));
            break;

        case 20:
            renderWorld();
            MenuRenderer.drawIdMenu(Backdrop.backBuffer, entryInfo.title, buttonIds, countY, 150, true, getLocalizedString(1, 249), true);
            MenuRenderer.drawHeader(Backdrop.backBuffer, 2, 3);
            break;

        case 77:
            renderWorld();
            showFullMenu();
            break;

        case 79:
        case 64:
            InventoryScreen.paintMailbox(frameGraphics);
            break;

        case 65:
            InventoryScreen.paintMail(frameGraphics);
            break;

        case 59:
            PageCacheScreen.paint(Backdrop.backBuffer);
            break;

        case 71:
            renderWorld();
            Skill.drawMenu(Backdrop.backBuffer);
            break;

        case 80:
            renderWorld();
            MenuRenderer.drawIdMenu(Backdrop.backBuffer, getLocalizedString(0, 307), buttonIds, countY, 100, true, getLocalizedString(0, 162), true);
            break;

        case 63:
            InventoryScreen.paintCompose(frameGraphics);
            break;

        case 34:
            renderWorld();
            Graphics graphics11 = Backdrop.backBuffer;
            String actions3[] = {
                getLocalizedString(0, 2), getLocalizedString(0, 39)
            };
            MenuRenderer.drawMenu(graphics11, (new StringBuffer()).append(pendingName).append(getLocalizedString(1, 709)).toString(), actions3, countY, 100, true, getLocalizedString(0, 162), true);
            break;

        case 23:
            renderWorld();
            drawDialog(Backdrop.backBuffer);
            break;

        case 1:
            frameGraphics.setClip(0, 0, 320, 240);
            int boxX = 0;
            int boxY = 0;
            if(!LayoutMode.isFullScreen())
            {
                // In windowed layout the box is placed at (65,67); in full-screen layout it is
                // placed at (0,0) and the background image is not used.
                boxX = 65;
                boxY = 67;
                if(menuItems == null || menuItems.length <= 0)
                {
                    // With no menu items the box is centred vertically: shift binds after the
                    // minus, so a labelHeight of 100 gives (240-100)/2 = 70.
                    boxY = 240 - labelHeight >> 1;
                }
                // the message box is rendered once into the off-screen image
                if(drawState != 0)
                {
                    MenuRenderer.drawTitledScreen(screenGraphics, true, 2, 3, detailText, true);
                    drawHeader(screenGraphics, (new StringBuffer()).append("^x").append(messageTitle).append("^t").toString(), 0);
                    MenuRenderer.drawBoxStyled(screenGraphics, 65, boxY, 190, labelHeight, false, "", false, false);
                    drawState = 0;
                    screenGraphics.setColor(0);
                }
                // The background image is copied to the back buffer every frame, whether or not it
                // was re-rendered.
                Backdrop.backBuffer.drawImage(backgroundImage, 0, 0, 0);
            }
            drawPage(Backdrop.backBuffer, boxX + 5, boxY + 5, false);
            // Options are placed 100 pixels below the box top, each row 22 pixels high and 190
            // wide.
            MenuRenderer.drawOptionList(frameGraphics, menuItems, boxX, boxY + 100, 190, 22, false);
            break;

        case 7:
            renderWorld();
            // When curY is 0 this state sets dialogTitle and replaces itself with state 68, the
            // menu list.
            if(curY == 0)
            {
                dialogTitle = getLocalizedString(1, 224);
                resetStateStack(68);
            }
            break;

        case 10:
            renderWorld();
            Graphics listGraphics = frameGraphics;
            // The list is drawn as ids or as labels depending on listShowsIds; nothing is drawn
            // while listLevels is null.
            if(listLevels != null)
            {
                if(listShowsIds)
                {
                    MenuRenderer.drawCodedMenu(listGraphics, 1, listLevels, 135, listSelection, true, true, true);
                } else
                {
                    MenuRenderer.drawSimpleMenu(listGraphics, listLabels, 135, listSelection, true, true);
                }
            }
            // tutorialSteps holds (list state, row) pairs for the current hint step
            int highlightRow;
            // Index i reads entries 2i-1 and 2i, so index 2 reads entries 3 and 4; the marker is
            // drawn only if entry 3 matches currentMenu and entry 4 is a valid row of listLevels.
            if(tutorialActive && tutorialSteps != null && tutorialStep > 0 && (tutorialStep << 1) < tutorialSteps.length && tutorialSteps[(tutorialStep << 1) - 1] == currentMenu && (highlightRow = tutorialSteps[tutorialStep << 1]) < listLevels.length)
            {
                MenuRenderer.drawMenuCursor(Backdrop.backBuffer, listLevels.length, 135, highlightRow);
            }
            break;

        case 24:
            renderWorld();
            drawTextDialog(Backdrop.backBuffer, getLocalizedString(0, 162), getLocalizedString(0, 256));
            break;

        case 25:
            renderWorld();
            MenuRenderer.drawIdMenu(Backdrop.backBuffer, (new StringBuffer()).append(getLocalizedString(0, 153)).append(getLocalizedString(0, 217)).toString(), buttonIds, countY, 100, true, getLocalizedString(0, 162), true);
            break;

        case 60:
            StatusScreen.paint(Backdrop.backBuffer);
            break;

        case 66:
            drawScoreTable(Backdrop.backBuffer);
            break;

        default:
            break;
        }
        // Shared overlays after every screen, in order: level overlay, notices (not in the stats
        // reveal), popup menu, tutorial hint, item message, confirm dialog and, last and on top,
        // effects.
        Graphics graphics = Backdrop.backBuffer;
        if(player != null)
        {
            player.drawOverlay(graphics);
        }
        if(sessionCount != 6)
        {
            NoticeList.drawNotices(Backdrop.backBuffer);
        }
        drawChoiceMenu(Backdrop.backBuffer);
        drawTutorialHint();
        ItemGrid.drawMessage(Backdrop.backBuffer);
        Graphics graphics12 = Backdrop.backBuffer;

        if(confirmVisible)
        {
            MenuRenderer.drawPurchaseDialog(graphics12, hintLines, countY, hintText, footerText, extraText, confirmX, confirmY, confirmDefault);
        }

        EffectLayer.renderAll(Backdrop.backBuffer, !drawnOnce);
    }

    public static void runUpdate()
    {
        // Counts every update call.
        tickCount++;
        if(fadeCounter > 1)
        {
            // Decrement comes before the checks, so a counter that starts at 10 sends at 8, resets
            // at 2 and then stops because it is no longer above 1.
            if(--fadeCounter == 8)
            {
                if(board != null)
                {
                    // Reads player.playerId, so player must be set when a board exists
                    // at this step.
                    board.sendBoolOp(player.playerId, false);
                }
            } else
            if(fadeCounter == 2)
            {
                resetAll();
            }
        }
        if(board != null && board.connection != null)
        {
            // connection failures: give up after three, otherwise retry depending on the pending state
            int failures;
            if((failures = board.connection.getRetryCount()) > 0)
            {
                // Checks run in order: a pending 10 aborts the team menu, three or more failures
                // reset everything, and both end the tick before the login and connect handling
                // below.
                if(intBuffer[bufferIndex] == 10)
                {
                    TeamMenu.exitMenu();
                    return;
                }
                if(failures >= 3)
                {
                    resetAll();
                    return;
                }
                // A pending 11, or a request that shouldResend accepts, sets colorIndex (1 or 2)
                // and reconnects only once the link reports failure, first clearing its failure
                // count.
                if(intBuffer[bufferIndex] == 11)
                {
                    colorIndex = 1;
                    if(board.connection.isFailed())
                    {
                        board.connection.failures = 0;
                        board.reconnect();
                    }
                } else
                if(isReady())
                {
                    colorIndex = 2;
                    if(board.connection.isFailed())
                    {
                        board.connection.failures = 0;
                        board.reconnect();
                    }
                }
            }
            // Login in progress: a ready link sends the pending login request, hides the overlay
            // and shows a notice only for a user action; a failed link calls the login failure handler, and either way the connecting
            // flag is cleared.
            if(LoginScreen.connecting)
            {
                if(board.connection.isReady())
                {
                    LoginScreen.connecting = false;
                    LoginScreen.runPendingAction();
                    Game.hideOverlay();
                    if(LoginScreen.userAction)
                    {
                        Game.showTimedText(getLocalizedString(1, 200), 0, -1);
                    }
                } else
                if(board.connection.isFailed())
                {
                    LoginScreen.onConnectFailed();
                    LoginScreen.connecting = false;
                }
            }
            // Team connection: a ready link sends the session request (513) with the default slot
            // and currentTitle and shows the same notice.
            if(TeamMenu.connected)
            {
                if(board.connection.isReady())
                {
                    board.sendClientInfo(TeamMenu.defaultSlot, currentTitle);
                    TeamMenu.connected = false;
                    Game.hideOverlay();
                    Game.showTimedText(getLocalizedString(1, 200), 0, -1);
                } else
                if(board.connection.isFailed())
                {
                    TeamMenu.connected = false;
                }
            }
            // The connect step and the timeout check run on every tick while there is a
            // connection.
            if(board.isConnecting())
            {
                board.continueConnect();
            }
            board.update();
        }
    }

    /**
     * Moves countY through count entries. With count 3, moving up from 0 gives 2 and moving down
     * from 2 gives 0. The first key wins if both are pressed; with count 0, moving up sets countY
     * to -1.
     */
    public static void cycleSelection(int count)
    {
        int last = count - 1;
        // moving past either end wraps around to the other
        if(isKeyPressed(16388))
        {
            countY = countY - 1 < 0 ? last : countY - 1;
            return;
        }
        if(isKeyPressed(33024))
        {
            countY = countY + 1 > last ? 0 : countY + 1;
        }
    }

    /**
     * Update pass of state 22: the screen on top of stateStack reads its keys first, then
     * handleKeys runs the global keys (only over the plain world, state 30) and updates the world.
     * The list menu (state 10) moves its cursor with wraparound, confirm runs handleMenuAction for
     * the selected item id and back goes to the parent menu through goBackMenu.
     */
    private static void updateScene()
    {
        switch(peekState())
        {
        case 10:
            if(listLevels != null && listLevels.length > 0)
            {
                if(isKeyPressed(16388))
                {
                    if(--listSelection < 0)
                    {
                        listSelection = listLevels.length - 1;
                    }
                    animFrame = 3;
                } else
                if(isKeyPressed(33024))
                {
                    if(++listSelection >= listLevels.length)
                    {
                        listSelection = 0;
                    }
                    animFrame = 3;
                }
                if(isKeyPressed(196608))
                {
                    resetKeys();
                    handleMenuAction(listLevels[listSelection]);
                } else
                if(isKeyPressed(262144))
                {
                    resetKeys();
                    goBackMenu();
                }
            }
            resetKeys();
            break;
        case 43:
            OptionsMenu.handleMenuInput();
            break;
        case 44:
            OptionsMenu.handleHelpInput();
            break;
        case 47:
            // The item panel of setScene: back closes it through clearScreen, the arrow keys
            // move the cursor of activePanel (none in mode 2). Confirm shows the selected goods'
            // detail (actionType 2), asking for it once with 966 as InventoryScreen does; while
            // it shows, ItemGrid.scrollDialog reads the keys until confirm or back closes it.
            if(actionType == 2)
            {
                ItemGrid.scrollDialog(true);
                if(!ItemGrid.dialogOpen)
                {
                    actionType = 0;
                }
            } else
            if(isKeyPressed(262144))
            {
                clearScreen();
            } else
            if(isKeyPressed(196608) && ItemGrid.selectedGoods != null)
            {
                resetKeys();
                if(ItemGrid.selectedGoods.detail == null)
                {
                    ItemGrid.sourceId = ItemGrid.selectedGoods.itemId;
                    ItemGrid.selectedGoods.detail = "";
                    board.sendShortRequest(ItemGrid.selectedGoods.itemId);
                }
                ItemGrid.openDialog(false, null, null);
                actionType = 2;
            } else
            if(activePanel != null)
            {
                activePanel.moveCursor();
            }
            break;
        case 48:
            RankEntry.handleInput();
            break;
        case 56:
            ItemMenu.update();
            break;
        case 57:
        case 61:
            GameMenu.update();
            break;
        case 59:
            PageCacheScreen.update();
            break;
        case 63:
            InventoryScreen.handleComposeKeys();
            break;
        case 64:
        case 79:
            InventoryScreen.handleListKeys();
            break;
        case 65:
            InventoryScreen.handleMailKeys();
            break;
        case 70:
            ListScreen.update();
            break;
        case 71:
            Skill.handleMenuInput();
            break;
        case 26:
            // The exit prompt of system item 73: yes (button id 2) closes the connection and ends
            // the MIDlet, the other button or back returns to the world.
            cycleSelection(buttonIds.length);
            if(isKeyPressed(196608))
            {
                resetKeys();
                if(buttonIds[countY] == 2)
                {
                    if(board != null)
                    {
                        board.disconnect();
                    }
                    Backdrop.refresh();
                } else
                {
                    resetStateStack(30);
                }
            } else
            if(isKeyPressed(262144))
            {
                resetKeys();
                resetStateStack(30);
            }
            break;
        case 1:
            // The message box (NPC talk, tower info): up and down move the drawn option row
            // (selectedButtonPosition, wrapping); back, or confirm on the last row (the one
            // drawOptionList labels close) or on a box without options, closes it.
            if(menuItems != null && menuItems.length > 0)
            {
                if(isKeyPressed(16388))
                {
                    selectedButtonPosition = selectedButtonPosition - 1 < 0 ? menuItems.length - 1 : selectedButtonPosition - 1;
                } else
                if(isKeyPressed(33024))
                {
                    selectedButtonPosition = selectedButtonPosition + 1 > menuItems.length - 1 ? 0 : selectedButtonPosition + 1;
                }
            }
            // Confirm on another row: a quest row (its id below 3000) asks for the quest's detail
            // (608 with the NPC), a link row (3009) sends the script callback as handleInput does,
            // any other row of 3000 and up sends its number.
            if(isKeyPressed(196608) && menuItems != null && selectedButtonPosition < menuItems.length - 1)
            {
                int code = entryActions[selectedButtonPosition];
                if(code == 3009)
                {
                    if(dialogCallbackId != 0)
                    {
                        board.sendDialogReply(dialogCallbackId, entryParams[selectedButtonPosition]);
                        dialogCallbackId = 0;
                    }
                    selectedButtonPosition = 0;
                    closeScreen();
                } else
                if(code >= 3000)
                {
                    board.sendFlush(code);
                } else
                {
                    GameMenu.detail.id = code;
                    board.sendPacket608(talkNpcId, code);
                    selectedButtonPosition = 0; // the detail (57) replaces the box
                }
            }
            if(isKeyPressed(262144) || isKeyPressed(196608) && (menuItems == null || selectedButtonPosition == menuItems.length - 1))
            {
                selectedButtonPosition = 0;
                closeScreen();
            }
            break;
        case 73:
        case 74:
            // The script dialog of reply 845: handleInput moves menuIndex, confirm sends the
            // entry's callback (2250) and closes it, back closes it.
            handleInput();
            resetKeys();
            break;
        case 76:
            Reminder.handleSelect();
            break;
        case 17:
        case 25:
        case 45:
        case 46:
        case 69:
        case 80:
            // Yes/no prompts (no code holds what their yes does): the cursor moves between the
            // buttons; the second button (id 39) or back closes the prompt to the screen under it.
            cycleSelection(buttonIds.length);
            if(isKeyPressed(262144) || isKeyPressed(196608) && buttonIds[countY] == 39)
            {
                closeScreen();
            }
            break;
        case 68:
        case 82:
            // The NPC's options and the quick guide: the cursor moves over the options, the last
            // one (close) or back closes the list.
            cycleSelection(dialogOptionCount);
            if(isKeyPressed(262144) || isKeyPressed(196608) && countY == dialogOptionCount - 1)
            {
                closeScreen();
            }
            break;
        case 49:
            // The history: up and down move the highlighted record (wrapping) and keep it on
            // screen; back leaves through NoticeList.closeMenu.
            if(isKeyPressed(16388))
            {
                if(--NoticeList.selectedIndex < 0)
                {
                    NoticeList.selectedIndex = NoticeList.currentEntries.length - 1;
                }
                NoticeList.fitSelectionOnScreen();
            } else
            if(isKeyPressed(33024))
            {
                if(++NoticeList.selectedIndex >= NoticeList.currentEntries.length)
                {
                    NoticeList.selectedIndex = 0;
                }
                NoticeList.fitSelectionOnScreen();
            } else
            if(isKeyPressed(262144))
            {
                NoticeList.closeMenu();
            }
            break;
        case 81:
            // The player list (Holder): up and down move its row cursor, wrapping; back closes it.
            if(isKeyPressed(16388))
            {
                if(--Holder.cursor < 0)
                {
                    Holder.cursor = Holder.names.length - 1;
                }
            } else
            if(isKeyPressed(33024))
            {
                if(++Holder.cursor >= Holder.names.length)
                {
                    Holder.cursor = 0;
                }
            } else
            if(isKeyPressed(262144))
            {
                closeScreen();
            }
            break;
        case 66:
            // The ranking: with more than one page, left and right turn the "(n/m)" page,
            // wrapping as the text pager does; back closes it.
            if(scorePageCount > 1 && isKeyPressed(4112))
            {
                if(--scorePage < 0)
                {
                    scorePage = scorePageCount - 1;
                }
            } else
            if(scorePageCount > 1 && isKeyPressed(8256))
            {
                if(++scorePage >= scorePageCount)
                {
                    scorePage = 0;
                }
            } else
            if(isKeyPressed(262144))
            {
                closeScreen();
            }
            break;
        case 28:
            // The session screen: left and right pick its tab, wrapping (the tab row is redrawn
            // through drawState); back closes it.
            if(isKeyPressed(4112))
            {
                if(--currentPage < 0)
                {
                    currentPage = (short)(carouselCount - 1);
                }
                drawState = 3;
            } else
            if(isKeyPressed(8256))
            {
                if(++currentPage >= carouselCount)
                {
                    currentPage = 0;
                }
                drawState = 3;
            } else
            if(isKeyPressed(262144))
            {
                closeScreen();
            }
            break;
        case 58:
        case 60:
            // Screens that draw nothing to choose: back alone closes them.
            if(isKeyPressed(262144))
            {
                closeScreen();
            }
            break;
        }
        handleKeys(peekState() == 30);
    }

    private static void handleKeys(boolean allowInput)
    {
        // A pending hint is cleared once hints are on and continuing is allowed; when curY is -1
        // the health bar plays animation 7.
        if(hintsEnabled && canContinue && hintPending)
        {
            hintPending = false;
            if(curY == -1)
            {
                healthBar.setAnimation(7, true);
            }
        }
        if(!isIdle())
        {
            allowInput = false;
        }
        counter++;
        // Opens the start menu unless the level is in state 5; returns in both cases, so game
        // objects and HUD bars are not updated on this call.
        if(allowInput && isKeyPressed(0x20000))
        {
            if(Game.player.state != 5)
            {
                Game.openStartMenu();
            }
            return;
        }
        if(allowInput && isKeyPressed(0x40000))
        {
            // Back key: a submenu sets return index 6; otherwise a saved request is popped and
            // sent again, an active trade is cancelled, or the main menu sets return index 5. Only
            // the submenu and main-menu branches, and the case where none apply, reach closeMenu.
            if(NoticeList.inSubMenu)
            {
                NoticeList.returnMenuIndex = 6;
            } else
            if(history.size() > 0)
            {
                String s1 = (String)history.elementAt(history.size() - 1);
                history.removeElementAt(history.size() - 1);
                Game.board.request(s1);
                return;
            } else
            if(InventoryScreen.tradeActive)
            {
                Game.board.cancelRequest();
                Game.showOverlay(0);
                return;
            } else
            if(NoticeList.inMainMenu)
            {
                NoticeList.returnMenuIndex = 5;
            }
            NoticeList.closeMenu();
            return;
        }
        if(allowInput && isKeyPressed(1024))
        {
            // Queued notices show the quick guide (state 82) instead of the level list.
            if(NoticeList.items != null && NoticeList.items.size() > 0)
            {
                Game.resetStateStack(82);
                return;
            }
            listLevels = quickMenu;
            listLabels = new String[listLevels.length];
            // Every label but the last gets a number prefix and drops the first two characters of
            // its text, so entry 2 becomes "3." plus the text from index 2; the last keeps its
            // full text. Strings other than the last need at least two characters.
            for(int i1 = 0; i1 < listLevels.length; i1++)
            {
                if(i1 != listLevels.length - 1)
                {
                    listLabels[i1] = (new StringBuffer()).append("").append(i1 + 1).append(".").append(getLocalizedString(1, listLevels[i1]).substring(2)).toString();
                } else
                {
                    listLabels[i1] = getLocalizedString(1, listLevels[i1]);
                }
            }

            listSelection = 0;
            currentMenu = 18;
            listShowsIds = false;
            Game.resetStateStack(10);
            return;
        }
        // Toggles pendingAction: 0 becomes 1 and any other value becomes 0. No return follows, so
        // later keys are still handled on this call.
        if(allowInput && isKeyPressed(512))
        {
            animFrame = 3;
            if(PageCacheScreen.pendingAction == 0)
            {
                PageCacheScreen.pendingAction = 1;
            } else
            {
                PageCacheScreen.pendingAction = 0;
            }
            Game.updateFlags();
        }
        // Digit keys 1 to 8 run what slot 0 to 7 of the active set holds (bitMasks[i + 1], as in
        // updateFlags).
        for(int i = 0; allowInput && i < 8; i++)
        {
            if(isKeyPressed(bitMasks[i + 1]))
            {
                PageCacheScreen.runSlot(PageCacheScreen.slots[PageCacheScreen.pendingAction][i]);
            }
        }
        if(allowInput && isKeyPressed(2048))
        {
            Game.useSkill();
        }
        if(counter == 3)
        {
            drawPending = true;
        }
        // A busy level still gets its objects updated, but with input blocked.
        if(Game.player.isBusy())
        {
            allowInput = false;
        }
        Game.updateGameObjects(allowInput);
        Game.clampCamera();
        // Left unchanged when any maximum is zero, so no division by zero happens. Example: health
        // 30 of 60 gives 30*49/60 = 24 after integer division; experience 500 of 1000 gives 117.
        // Results are capped because values can exceed their maximum.
        if(Game.player.stats[4] != 0 && Game.player.stats[5] != 0 && Battle.experienceMax != 0L)
        {
            barWidthA = (Game.player.hp * 49) / Game.player.stats[4];
            barWidthB = (Game.player.mp * 49) / Game.player.stats[5];
            barWidthD = (int)((player.exp * 234L) / Battle.experienceMax);
            if(barWidthA > 49)
            {
                barWidthA = 49;
            }
            if(barWidthB > 49)
            {
                barWidthB = 49;
            }
            if(barWidthD > 234)
            {
                barWidthD = 234;
            }
        }
        // Energy is scaled to 44 pixels and set to 0 when there is no maximum.
        if(Battle.energyMax != 0)
        {
            barWidthC = (Battle.energy * 44) / Battle.energyMax;
            if(barWidthC > 44)
            {
                barWidthC = 44;
            }
        } else
        {
            barWidthC = 0;
        }
        // Percentages are scaled to pixels, so 50% health gives 18 and 50% mana gives 17; other
        // actor kinds get full size, and the sizes stay as they were when nothing is focused.
        if(Battle.target != null)
        {
            if(Battle.target.isBattle())
            {
                BaseScreen actor1;
                avatarW = ((actor1 = (Battle)Battle.target).hpPercent * 36) / 100;
                avatarH = (actor1.mpPercent * 34) / 100;
            } else
            if(Battle.target.isCreature())
            {
                BaseScreen actor2;
                avatarW = ((actor2 = (Creature)Battle.target).hpPercent * 36) / 100;
                avatarH = (actor2.mpPercent * 34) / 100;
            } else
            {
                avatarW = 36;
                avatarH = 34;
            }
        }
        // The effect renderer is reset at the end of every input pass.
        effectRenderer.reset();
    }

/*
 * Runs the in-game screen as a set of static fields and methods that other screens read and write
 * directly. Each frame, drawHud paints the bottom bar, soft keys, player and target bars, timed
 * messages, quest progress and status-effect icons, then expires old effects. The input handlers
 * read key masks through isKeyDown, update the selection or the state stack, and send requests
 * through board. setScene decides which ItemGrid panels are shown as cacheA and cacheB and which
 * one takes the cursor, and clearScreen drops them again. The arrays activeEffects, labels,
 * timeValues, effectStartTimes and effectIds are not created here, so they must be allocated
 * before any method that reads them runs.
 */

    public static boolean questProgressVisible = false;
    public static Sprite canvasHost;
    public static Animation backButton;
    /**
     * Indexed by a direction from BaseScreen.directionTo; drawHud draws only entries 0 to 7 as the
     * destination marker at the player's position.
     */
    private static Animation[] buttons;
    /**
     * Holds localized text ids, one per option drawn by drawDialog, in display order.
     */
    private static int[] optionTextIds;
    public static boolean showPlayerValue;
    static int menuIndex;
    static boolean scrollingDown;
    static int dialogSelection;
    static boolean scoreVisible;
    /**
     * When true, clearScreen also resets clearCount to zero.
     */
    public static boolean countClears;
    public static int clearCount;
    public static boolean targetPending;
    /**
     * Read by GameMenu's travel panel: the class a quest must match (5 matches any), the flag
     * that closes the dialogs after an auto-path request, and the back flag it clears.
     */
    public static int homeClassId;
    public static boolean isAutoClose;
    public static boolean backYes;
    /** Set every frame by InventoryScreen while it takes input. */
    public static boolean busy;

    public static void setBusy(boolean value) {
        busy = value;
    }

    /** Puts the local player at the world pixel x,y of map mapId (a jump on the current map). */
    public static void jumpTo(int mapId, int x, int y) {
        if (player != null) {
            player.stopMoving();
            player.place(mapId, x, y, player.direction);
        }
    }

    /**
     * Ignores an id that is already present, otherwise fills the first free slot; when every slot
     * is taken the id is dropped silently. For example, [3, -1, 5, -1] plus 7 gives [3, 7, 5, -1].
     */
    public static void addEffect(int id) {
        for (int i = 0; i < activeEffects.length; i++) {
            if (activeEffects[i] == id) {
                return;
            }
        }
        for (int i = 0; i < activeEffects.length; i++) {
            if (activeEffects[i] == -1) {
                activeEffects[i] = id;
                return;
            }
        }
    }

    /**
     * Empties every slot that holds id, then uses the loop below to move each non-empty entry into
     * an empty slot directly before it, so icons stay packed toward the front.
     */
    public static void removeEffect(int id) {
        for (int i = 0; i < activeEffects.length; i++) {
            if (activeEffects[i] == id) {
                activeEffects[i] = -1;
                int start = i;
                int key = -1;
                // from is the first empty slot, so the shift begins at or before the emptied slot i.
                // For example, removing 2 from [2, 4, -1]: slot 0 becomes -1, the shift begins at
                // slot 0, moves 4 left and gives [4, -1, -1].
                int from = -1;
                if (i >= 0) {
                    for (int index = 0; index < activeEffects.length; index++) {
                        if (activeEffects[index] == key) {
                            from = index;
                            break;
                        }
                    }
                }
                // shift the following effects left to close the gap
                for (int j = from; j < activeEffects.length; j++) {
                    if (j >= 0 && j < activeEffects.length - 1
                            && activeEffects[j] == -1
                            && activeEffects[j + 1] != -1) {
                        activeEffects[j] = activeEffects[j + 1];
                        activeEffects[j + 1] = -1;
                    }
                }
            }
        }
    }

    /**
     * Called once per frame from drawHud; it removes any of the first four tracked effects whose
     * start is more than 600000 ms (ten minutes) old. Removing an id that is already gone changes
     * nothing, so repeated calls are harmless.
     */
    private static void expireEffects() {
        for (int i = 0; i < 4; i++) {
            if (clock - effectStartTimes[i] > 600000L) {
                removeEffect(effectIds[i]);
            }
        }
    }

    /**
     * Only type 0 is handled: it counts dialogA entries carrying flag 512 and flag 1024, and
     * clears effect 2 once both counts are above 3.
     */
    public static void checkFirstClear(int type) {
        if (type == 0) {
            int kingdom1 = dialogA.countWithFlag(512);
            int kingdom2 = dialogA.countWithFlag(1024);
            if (kingdom1 > 3 && kingdom2 > 3) {
                removeEffect(2);
            }
        }
    }

    /**
     * Mirror of checkFirstClear for type 0: when either flag count is 3 or less, it adds effect 2
     * and shows a popup. For example, counts 4 and 3 trigger the warning, while counts 4 and 4 do
     * not.
     */
    public static void warnLowResources(int type) {
        if (type == 0) {
            int kingdom1 = dialogA.countWithFlag(512);
            int kingdom2 = dialogA.countWithFlag(1024);
            if (kingdom1 <= 3 || kingdom2 <= 3) {
                addEffect(2);
                Popup.show(65, 16, 180, 1, 5000,
                        getLocalizedString(0, 376));
            }
        }
    }

    /**
     * Sets every slot to the empty marker -1; if the array is created with new int[n], its zeros
     * would otherwise count as occupied by effect 0, so this must run before addEffect.
     */
    public static void clearEffects() {
        for (int i = 0; i < activeEffects.length; i++) {
            activeEffects[i] = -1;
        }
    }

    /**
     * Checks each requirement in turn and shows a different localized message for the first one
     * that fails: player level of at least 7, a valid target, a positive count of goods 9 in
     * dialogB, then enough power. Only when all four pass does it send the request and play the
     * action.
     */
    public static void useSkill() {
        if (player.level >= 7) {
            if (Battle.target != null
                    && BaseScreen.isValid(Battle.target)) {
                Actor2 gen;
                if ((gen = dialogB.getGoods(9)) == null
                        || gen.count <= 0) {
                    showTextBriefly(getLocalizedString(1, 206));
                } else if (Battle.power >= Battle.powerCost) {
                    // Defaults to 0, so a target that became invalid since the outer check is sent
                    // as id 0.
                    int targetId = 0;
                    if (Battle.target != null
                            && BaseScreen.isValid(Battle.target)) {
                        targetId = Battle.target.id;
                    }
                    board.sendUseSkill(targetId);
                    // The action played depends on the player's career, for example career 2 plays
                    // action 44.
                    player
                            .playAction(42 + player.career);
                    Backdrop.triggerEffect(5);
                } else {
                    showTextBriefly(getLocalizedString(1, 205));
                }
            } else {
                showTextBriefly(getLocalizedString(1, 204));
            }
        } else {
            String text;
            showTextBriefly(text = getLocalizedString(4, 7));
        }
    }

    /**
     * Does nothing without activeDialog. A non-gate creature starts an interaction with the
     * server. A gate that has not been removed either reports the level it requires or walks the
     * player to its target map. targetPending is cleared in every case where activeDialog is set.
     */
    public static void confirmTarget() {
        if (activeDialog != null) {
            if (!((Creature) activeDialog).isGate()) {
                resetLabels();
                showOverlay(3);
                board
                        .sendInteract(activeDialog.id);
                menuIndex = 0;
            } else if (!((Creature) activeDialog)
                    .removed) {
                // The message is the localized prefix followed by the gate's required level
                // number.
                if (((Creature) activeDialog).requiredLevel > Battle.playerRank) {
                    showTextBriefly(new StringBuffer().append(
                            getLocalizedString(
                                    1, 210))
                            .append(
                                    ((Creature) activeDialog).requiredLevel)
                            .toString());
                } else if (player.state != 8) {
                    // Walking is not started while the player's state is 8.
                    player
                            .walkTo(((Creature) activeDialog).targetMap);
                    player
                            .setMoving(true);
                }
            }
            targetPending = false;
        }
    }

    /**
     * Draws up to three live messages stacked upward, starting 60 pixels above the player's screen
     * position; each later message moves up by the line count so far times its own text height. A
     * null or expired slot is reset to an empty string, which frees it for addTimedMessage.
     */
    private static void drawTimedMessages() {
        int ly = 0;
        TextDraw.setColors(frameGraphics, -5041,
                -6924519, 4);
        for (int i = 0; i < 3; i++) {
            long delta = timeValues[i] - clock;
            if (labels[i] != null && !labels[i].equals("")
                    && delta > 0L) {
                TextDraw.drawString(frameGraphics,
                        labels[i],
                        player.originX
                                - cameraX,
                        player.originY
                                - cameraY
                                - 60 - ly
                                * TextDraw.stringHeight(labels[i]),
                        3);
                ly++;
            } else {
                labels[i] = "";
            }
        }
    }

    /**
     * Puts the text in the first free slot with an expiry of clock plus delta; when all slots are
     * busy, the message is dropped.
     */
    public static void addTimedMessage(String data, long delta) {
        for (int i = 0; i < labels.length; i++) {
            if (labels[i].equals("")) {
                labels[i] = data;
                timeValues[i] = clock + delta;
                return;
            }
        }
    }

    /**
     * idx 0 targets dialogA and idx 1 targets dialogB; any other index, or a null grid, is
     * ignored.
     */
    public static void setMenuLabel(int idx, int color, int founded,
                                    String key) {
        switch (idx) {
            case 0:
                if (dialogA != null) {
                    dialogA.setGoodsText(color, founded,
                            key);
                    return;
                }
                break;
            case 1:
                if (dialogB != null) {
                    dialogB.setGoodsText(color, founded,
                            key);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Passes the same name change to every panel that exists, and also to the page of
     * ItemGrid.entryList selected by pageIndex when that page is within the list and not null.
     */
    public static void broadcastText(int color, String key) {
        ItemGrid cur;
        if (dialogA != null) {
            dialogA.setGoodsName(color, key);
        }
        if (dialogB != null) {
            dialogB.setGoodsName(color, key);
        }
        if (dialogE != null) {
            dialogE.setGoodsName(color, key);
        }
        if (dialogF != null) {
            dialogF.setGoodsName(color, key);
        }
        if (dialogG != null) {
            dialogG.setGoodsName(color, key);
        }
        if (dialogC != null) {
            dialogC.setGoodsName(color, key);
        }
        if (ItemGrid.entryList != null
                && ItemGrid.entryList.size() > ItemGrid.pageIndex
                && (cur = (ItemGrid) ItemGrid.entryList
                .elementAt(ItemGrid.pageIndex)) != null) {
            cur.setGoodsName(color, key);
        }
    }

    public static void setCursor(int cx, int cy) {
        cursorX = cx;
        cursorY = cy;
    }

    /**
     * Resizes the buttons to the current id count first. Confirm on option 0 clears the first four
     * flags and both pending markers, and tells the server the choice for the player's id. Confirm
     * on option 1 just returns to state 30.
     */
    private static void handleMenuInput() {
        int count;
        count = buttonIds.length;
        if (isKeyPressed(196608)) {
            if (dialogSelection == 0) {
                for (int i = 0; i < 4; i++) {
                    enabledFlags[i] = false;
                }
                confirmPending = false;
                cancelPending = false;
                dialogSelection = 0;
                board.sendBoolOp(player.id, true);
                showOverlay(0);
            } else if (dialogSelection == 1) {
                resetStateStack(30);
                dialogSelection = 0;
            }
        } else if (isKeyPressed(262144)) {
            resetStateStack(30);
        } else if (isKeyPressed(262144)) {
            resetStateStack(30);
        }
    }

    public static void setScene(int newMode, boolean fresh) {
        // Resets the selection state shared with ItemGrid so that no purchase or slot choice from
        // an earlier scene carries over into the new mode.
        hasSelection = false;
        ItemGrid.selecting = false;
        panelMode = newMode;
        // Restores the slot mapping saved in slotMap and clears the saved copy. This reads dialogA
        // before the null check below, so dialogA must already exist when setScene is called.
        if (dialogA.slotMap != null) {
            dialogA.goodsBySlot = dialogA.slotMap;
            dialogA.slotMap = null;
        }
        pushState(47);
        actionType = 0;
        ItemGrid.chosenSlot = -1;
        // Every mode starts from the same dialogA layout, with its border on and its reserved and
        // index-map state cleared; the cases below may then override the layout.
        if (dialogA != null) {
            dialogA.setLayout(4, 6, 165, 87);
            dialogA.hasBorder = true;
            dialogA.resetReserved();
            dialogA.indexMap = null;
        }
        // Each case picks the panels for newMode: cacheA and cacheB are the panels shown,
        // activePanel receives the cursor, and most cases also set the tab title and set
        // ItemGrid.owner to the player.
        switch (newMode) {
            case 0:
                cacheA = dialogB;
                cacheB = dialogA;
                activePanel = dialogA;
                dialogA.refreshCursor();
                tabTitle = getLocalizedString(1,
                        691);
                ItemGrid.owner = player;
                removeEffect(4);
                break;
            case 1:
                // With fresh false, the previous cacheA and title are kept and only hasSelection is
                // set, so the focus goes back to whichever panel was cached last, if any.
                if (fresh) {
                    tabTitle = getLocalizedString(1,
                            692);
                    cacheA = dialogB;
                    cacheB = null;
                    ItemGrid.fillStats(player);
                } else {
                    hasSelection = true;
                }
                if ((activePanel = cacheA) != null) {
                    activePanel.refreshCursor();
                }
                break;
            case 2:
                (cacheB = dialogA).setLayout(2, 8, 80,
                        143);
                activePanel = null;
                break;
            // Hides reserved slots and builds dialogA's index map, which clearScreen later
            // discards. A purchase left in lastGoods is attempted once here and then forgotten.
            case 3:
                dialogA.setLayout(4, 6, 165, 87);
                dialogA.hideReserved = true;
                dialogA.buildIndexMap();
                cacheA = dialogG;
                cacheB = dialogA;
                activePanel = dialogA;
                dialogA.refreshCursor();
                if (ItemGrid.lastGoods != null) {
                    ItemGrid.tryBuy(ItemGrid.lastGoods,
                            -1, -1);
                    ItemGrid.lastGoods = null;
                }
                break;

            case 4:
                cacheA = dialogB;
                activePanel = dialogA;
                cacheB = dialogA;
                dialogA.refreshCursor();
                tabTitle = getLocalizedString(1,
                        693);
                ItemGrid.owner = player;
                break;
            // Creates two new option menus every time this mode is entered, so no earlier menu
            // state survives.
            case 5:
                ItemGrid.resetPanels(true);
                dialogA.hideReserved = true;
                ItemGrid.menuState = 0;
                ItemGrid.cancelled = false;
                tabTitle = getLocalizedString(1,
                        694);
                cacheB = dialogA;
                activePanel = cacheB;
                activePanel.refreshCursor();
                (optionMenuA = new ItemGrid(0, 6,
                        5)).setLayout(2, 4, 51, 136);
                (optionMenuB = new ItemGrid(0, 6,
                        6)).setLayout(2, 4, 51, 55);
                ItemGrid.owner = player;
                break;
            case 6:
                ItemGrid.cancelled = false;
                tabTitle = getLocalizedString(1,
                        695);
                (cacheB = dialogA).setLayout(4, 6,
                        166, 90);
                activePanel = cacheB;
                activePanel.refreshCursor();
                (cacheA = dialogE).setLayout(4, 6, 25,
                        88);
                ItemGrid.owner = player;
                break;
            case 7:
                (ItemGrid.panel = new RankEntry())
                        .setItem(RankEntry.total, 0);
                cacheA = dialogC;
                cacheB = null;
                activePanel = cacheA;
                activePanel.refreshCursor();
                tabTitle = getLocalizedString(1,
                        696);
                ItemGrid.owner = player;
                break;
            case 8:
                // dialogD is sized from dialogA's slot count and then becomes the bordered panel
                // that holds the cursor.
                if (dialogD == null) {
                    int slots = dialogA.slotCount;
                    dialogD = new ItemGrid(0,
                            slots, 2);
                }
                (ItemGrid.panel = new RankEntry())
                        .setItem(RankEntry.total, 0);
                cacheA = dialogC;
                cacheB = dialogD;
                activePanel = dialogD;
                dialogD.hasBorder = true;
                activePanel.refreshCursor();
                tabTitle = getLocalizedString(1, 566);
                ItemGrid.owner = player;
                break;

            case 9:
                tabTitle = getLocalizedString(1, 502);
                cacheA = null;
                (cacheB = dialogA).setLayout(4, 6, 44, 90);
                activePanel = cacheB;
                activePanel.refreshCursor();
                ItemGrid.owner = player;
                break;
            default:
                break;
        }
    }

    /**
     * Centres the view on the player, 160 by 120 being half of the 320 by 240 screen, while the
     * camera is inside the map, then clamps it to 0 through mapWidth - 320 and mapHeight - 240.
     * For example, with mapWidth 800 a player at x 100 gives -60, which is clamped to 0, and at x
     * 780 gives 620, clamped to 480.
     */
    private static void clampCamera() {
        if (player != null) {
            if (cameraX >= 0 && cameraX <= mapWidth - 320) {
                cameraX = player.originX - 160;
            }
            if (cameraY >= 0 && cameraY <= mapHeight - 240) {
                cameraY = player.originY - 120;
            }
            if (cameraX <= 0) {
                cameraX = 0;
            } else if (cameraX >= mapWidth - 320) {
                cameraX = mapWidth - 320;
            }
            if (cameraY <= 0) {
                cameraY = 0;
            } else if (cameraY >= mapHeight - 240) {
                cameraY = mapHeight - 240;
            }
        }
    }

    /**
     * With flag 64 set, only the countdown is drawn and the method returns. Otherwise each option
     * id is turned into localized text and drawn as a menu at y 135 with the current selection,
     * followed by the soft keys.
     */
    private static void drawDialog(Graphics g) {
        int i = 0;
        if (hasFlag(64)) {
            int sec;
            // seconds left of the five second countdown
            if ((sec = (int) (5 - (clock - dialogStartTime) / 1000L)) > 0) {
                MenuRenderer.drawButtonText(g,
                        new StringBuffer().append(
                                "").append(sec)
                                .toString(), 160, 120, 4, 3,
                        true);
            }
            return;
        }
        if (clock - dialogStartTime >= dialogTimeout
                && hasFlag(64)) {
            return;
        }
        String[] menuText = new String[optionTextIds.length];
        if (hasFlag(64)) {
            menuText[0] = new StringBuffer().append(
                    getLocalizedString(0, optionTextIds[0]))
                    .append("(").append(5).append(")")
                    .toString();
        } else {
            menuText[0] = getLocalizedString(0, optionTextIds[0]);
        }
        for (i = 1; i < optionTextIds.length; i++) {
            menuText[i] = getLocalizedString(0, optionTextIds[i]);
        }
        MenuRenderer.drawSimpleMenu(g, menuText, 135,
                dialogSelection, true, true);
        MenuRenderer.drawHeader(g, 2, -1);
    }

    /**
     * Only acts when the screen is idle. The cancel mask closes the dialog, and so does confirm,
     * after sending the script callback first if the selected entry asks for it. Up and down then
     * move menuIndex with wraparound.
     */
    private static void handleInput() {
        if (!isIdle()) {
            return;
        }
        int count = menuItems.length;
        if (isKeyPressed(262144)) {
            // State 3 is left without calling clearDialogState; every other state is cleared
            // before it is marked closed with -1.
            if (dialogState != 3) {
                clearScreen();
            }
            dialogState = -1;
        }
        if (isKeyPressed(196608)) {
            if (menuIndex > count) {
                if (dialogState != 3) {
                    clearScreen();
                }
                dialogState = -1;
            }
            int action;
            // Only code 3009 with a pending dialogCallbackId sends a reply, made of the callback id
            // and the selected entry's entryParams value; dialogCallbackId is then zeroed so the
            // reply is not sent twice.
            if ((action = entryActions[menuIndex]) == 3009) {
                if (dialogCallbackId != 0) {
                    int gainId = entryParams[menuIndex];
                    board.sendDialogReply(dialogCallbackId, gainId);
                    new StringBuffer().append(
                            "send script dialog callback id").append(dialogCallbackId).append(" menuItemId=").append(gainId).toString();
                    dialogCallbackId = 0;
                }
                if (dialogState != 3) {
                    clearScreen();
                }
                dialogState = -1;
            } else {
                if (dialogState != 3) {
                    clearScreen();
                }
                dialogState = -1;
            }
        }
        boolean flagA = false;
        boolean flagB = false;
        boolean flagC = false;
        navigate(false, flagB);
        if (menuItems != null) {
            if (isKeyPressed(16388)) {
                scrollingDown = false;
                // Moving up from the first entry wraps to the last; for example, with 4 entries,
                // index 0 becomes 3.
                if (--menuIndex < 0) {
                    menuIndex = count - 1;
                }
            } else if (isKeyPressed(33024)) {
                scrollingDown = true;
                if (++menuIndex >= count) {
                    menuIndex = 0;
                }
            }
        }
    }

    /**
     * Style 0 draws the unit's avatar animation clipped to a 19 by 19 box centred at cx + 9, cy +
     * 9, using the gender as pose for players, and then restores the full-screen clip. Any other
     * style draws a frame from sprite 15 and requires unit to be a Battle.
     */
    public static void drawUnitIcon(Graphics g, BaseScreen unit, int cx,
                                    int cy, int style) {
        if (unit == null) {
            return;
        }
        if (style == 0) {
            if (unit.avatar == null) {
                return;
            }
            g.setClip(cx, cy, 19, 19);
            byte pose = 0;
            if (unit.isPlayer()) {
                pose = ((Battle) unit).gender;
            }
            unit.avatar.setAction(unit.action);
            unit.avatar.draw(g, pose, cx + 9, cy + 9, 0);
            g.setClip(0, 0, 320, 240);
            return;
        }
        (SpriteCache.getSprite(15)).drawFrame(
                g, style * 6 + 2 * ((Battle) unit).career
                        + ((Battle) unit).gender, cx, cy, 0);
    }

    /**
     * Paints one frame of the HUD over the scene, and also updates the board's target and runs
     * effect expiry, so it must be called every frame for timers to advance.
     */
    private static void drawHud() {
        int j2 = 0;
        board.sendTarget(Battle.target);
        frameGraphics.setClip(0, 0, 320, 240);
        Backdrop.setFillColor(-939524096);
        Backdrop.fillAlphaRect(frameGraphics, 0, 216, 320, 24);
        // j2 is 1 unless board has a connection and isConnecting() is true; only in that case are
        // the state-specific soft keys below chosen.
        if (board != null
                && board.connection != null
                && board.isConnecting()) {
            j2 = 0;
        } else {
            j2 = 1;
        }
        if (j2 != 0) {
            MenuRenderer.drawHeader(frameGraphics, 2, -1);
        } else if (isTopState(30)) {
            if (isDialogOpen()) {
                MenuRenderer.drawHeader(frameGraphics, 2, 3);
            } else if (NoticeList.newMail) {
                // blinking notification icon
                j2 = frameNumber % 4 < 2 ? 1 : 0;
                MenuRenderer.drawHeader(frameGraphics, 41, -1);
                canvasHost.drawFrame(134 + j2,
                        290, 218, 0);
            } else if (history.size() > 0) {
                // Every notice blinks with the same rule, where frameNumber % 4 < 2 switches frames
                // every two ticks. The order of checks decides which notice wins: mail, then
                // history, then a new item, then a notice.
                j2 = frameNumber % 4 < 2 ? 1 : 0;
                MenuRenderer.drawHeader(frameGraphics, 41, -1);
                canvasHost.drawFrame(136 + j2,
                        290, 218, 0);
            } else if (InventoryScreen.hasFlagged) {
                j2 = frameNumber % 4 < 2 ? 1 : 0;
                MenuRenderer.drawHeader(frameGraphics, 41, -1);
                canvasHost.drawFrame(132 + j2,
                        290, 218, 0);
            } else if (NoticeList.newNotice) {
                j2 = frameNumber % 4 < 2 ? 1 : 0;
                MenuRenderer.drawHeader(frameGraphics, 41, -1);
                canvasHost.drawFrame(134 + j2,
                        290, 218, 0);
            } else {
                MenuRenderer.drawHeader(frameGraphics, 41, 31);
            }
        } else if (isTopState(10)) {
            MenuRenderer.drawHeader(frameGraphics, 2, 38);
        } else if (isTopState(27)
                || isTopState(26)
                || isTopState(24)
                || isTopState(7)) {
            MenuRenderer.drawHeader(frameGraphics, 2, -1);
        } else if (isTopState(23)
                || isTopState(29)) {
            MenuRenderer.drawHeader(frameGraphics, -1,
                    -1);
        } else {
            MenuRenderer.drawHeader(frameGraphics, -1, 3);
        }
        int l = animFrame;
        frameGraphics.setClip(0, 0, 320, 240);
        // The direction marker appears only for a set destination, with no auto-move and option 7
        // at 0; a direction outside 0 to 7 clears the destination instead, so it is not checked
        // again.
        if (Battle.destX != -1
                && Battle.destY != -1
                && !Battle.autoMoving
                && OptionsMenu.valueIndexes[7] == 0) {
            int f;
            if ((f = BaseScreen.directionTo(
                    player.originX,
                    player.originY, Battle.destX,
                    Battle.destY)) < 0 || f >= 8) {
                Battle.destX = -1;
                Battle.destY = -1;
            } else {
                buttons[f].draw(frameGraphics,
                        player.originX - cameraX,
                        player.originY - cameraY);
                buttons[f].update();
            }
        }
        // The player and target panels are drawn only when option 2 is on; otherwise only the
        // common HUD parts below are drawn.
        if (OptionsMenu.getOptionValue(2) != 0) {
            (SpriteCache.getSprite(15)).drawFrame(
                    2 * player.career
                            + player.gender, 0, 0, 0);
            canvasHost.drawFrame(123, 0, 0, 0);
            frameGraphics.setColor(16711680);
            frameGraphics
                    .fillRect(46, 28, barWidthA, 2);
            frameGraphics.setColor(255);
            frameGraphics
                    .fillRect(44, 33, barWidthB, 2);
            frameGraphics.setColor(2089441);
            frameGraphics
                    .fillRect(43, 237, barWidthD, 2);
            TextDraw.setFont((byte) 1);
            // At 1000 power or more the power bar alternates between white and its normal colour
            // every 250 ms.
            if (Battle.power >= 1000) {
                if (clock % 500L < 250L) {
                    frameGraphics.setColor(16777215);
                } else {
                    frameGraphics.setColor(11460608);
                }
            } else {
                frameGraphics.setColor(11460608);
            }
            frameGraphics
                    .fillRect(43, 38, barWidthC, 2);
            TextDraw.setFont(2);
            TextDraw.drawString(frameGraphics,
                    new StringBuffer().append("").append(
                            player.level)
                            .toString(), 46, 20, 2);
            if (Battle.target != null && !Battle.target.removed
                    && !Battle.target.isHidden()) {
                drawUnitIcon(frameGraphics,
                        Battle.target, 230, 18, 0);
                // A neutral target gets only a frame, while other targets also get their two bars
                // and their level.
                if (Battle.target.isNeutral()) {
                    canvasHost.drawFrame(16, 190, 3, 0);
                } else {
                    canvasHost.drawFrame(15, 190, 3, 0);
                    frameGraphics
                            .setColor(16711680);
                    frameGraphics.fillRect(
                            193, 30, avatarW, 2);
                    frameGraphics.setColor(255);
                    frameGraphics.fillRect(
                            195, 35, avatarH, 2);
                    if (!Battle.target.isNeutral()) {
                        byte activeA;
                        if (Battle.target.isPlayer()) {
                            activeA = ((Battle) Battle.target).level;
                        } else {
                            activeA = ((PanelScreen) Battle.target).level;
                        }
                        TextDraw.setFont(2);
                        TextDraw
                                .drawString(frameGraphics,
                                        new StringBuffer()
                                                .append(
                                                        activeA)
                                                .append("")
                                                .toString(),
                                        226, 19, 3);
                        TextDraw
                                .setFont((byte) 1);
                    }
                }
            }
            player.drawStatus();
        }
        drawTimedMessages();
        if (showPlayerValue) {
            TextDraw.setFont(3);
            TextDraw.setEffect(0);
            MenuRenderer.drawCenteredText(frameGraphics,
                    new StringBuffer().append("")
                            .append(player.floatingValue)
                            .toString(),
                    player.originX - cameraX,
                    player.originY - cameraY
                            - 65, 0, 3);
            // The floating value stays visible until the renderer's tick count reaches 0.
            if (MenuRenderer.frameCounter == 0) {
                showPlayerValue = false;
            }
            TextDraw.setEffect(0);
            TextDraw.setFont((byte) 1);
        }
        if (questProgressVisible) {
            if (messageTimerStart) {
                // Starts the five-second timer on the first frame after messageTimerStart is set.
                questShownTime = clock;
                messageTimerStart = false;
            }
            int offset = 0;
            for (int i = 0; i < messageGroups.size(); i++) {
                Character group;
                if ((group = (Character) messageGroups.elementAt(i)) != null) {
                    for (int j = 0; j < group.tasks.size(); j++) {
                        QuestGoal goal;
                        if ((goal = (QuestGoal) group.tasks.elementAt(j)).visible) {
                            TextDraw.setColors(frameGraphics, -5041,
                                    -6924519, 4);
                            // Type 0 goals always show their progress, type 1 goals only while
                            // current does not exceed required. The offset still grows by 13
                            // pixels for every visible goal, so a hidden type 1 line leaves a gap.
                            if (goal.type == 0) {
                                TextDraw.drawString(frameGraphics,
                                        new StringBuffer().append(getLocalizedString(1, 217))
                                                .append(goal.name).append("\uff1a")
                                                .append(goal.current).append("/")
                                                .append(goal.required).toString(),
                                        player.originX - cameraX,
                                        player.originY - cameraY
                                                - TextDraw.lineHeight(3) - offset, 3);
                            } else if (goal.type == 1 && goal.current <= goal.required) {
                                TextDraw.drawString(frameGraphics,
                                        new StringBuffer().append(getLocalizedString(1, 218))
                                                .append(goal.name).append("\uff1a")
                                                .append(goal.current).append("/")
                                                .append(goal.required).toString(),
                                        player.originX - cameraX,
                                        player.originY - cameraY
                                                - TextDraw.lineHeight(3) - offset, 3);
                            }
                            offset += 13;
                        }
                    }
                }
            }
            // hide the progress lines five seconds after they appeared
            if (clock - questShownTime > 5000L && questShownTime != 0L) {
                for (int i = 0; i < messageGroups.size(); i++) {
                    Character group = (Character) messageGroups.elementAt(i);
                    for (int j = 0; j < group.tasks.size(); j++) {
                        QuestGoal goal;
                        (goal = (QuestGoal) group.tasks.elementAt(j)).visible = false;
                    }
                }
                questProgressVisible = false;
                messageGroups.removeAllElements();
            }
        }
        drawPlayerBars();
        PageCacheScreen.paintSlots(
                frameGraphics,
                PageCacheScreen.slots[PageCacheScreen.pendingAction],
                PageCacheScreen.pendingAction,
                88, 217, 19, null, 0, 0, true);
        // Reset every frame; clearScreen sets it to 3 for the next frame.
        animFrame = 0;
        if (OptionsMenu.getOptionValue(1) == 1) {
            canvasHost.drawFrame(124, 266, 9, 0);
            effectRenderer.paint(frameGraphics);
        }
        if (hasFlag(32)
                && scoreVisible) {
            TextDraw.setFont(3);
            TextDraw.setEffect(1);
            TextDraw.drawString(frameGraphics,
                    new StringBuffer().append("").append(
                            pendingTimer)
                            .toString(), 140, 5, 1);
            TextDraw.setEffect(0);
            TextDraw.setEffect(3);
            TextDraw.drawString(frameGraphics,
                    new StringBuffer().append("").append(
                            enemyScore)
                            .toString(), 180, 5, 1);
            TextDraw.setEffect(0);
            TextDraw.setFont((byte) 1);
            (SpriteCache.getSprite(11)).drawFrame(
                    frameGraphics, 7, 152, 5, 0);
            TextDraw.setEffect(0);
            TextDraw.setFont((byte) 1);
        }
        if (hasAnyFlag()
                && !scoreVisible) {
            TextDraw.setColors(frameGraphics, -6924519, -1, 4);
            TextDraw.drawString(frameGraphics,
                    getLocalizedString(1, 658), 160, 4,
                    17);
        }
        int i = 0;
        // Only non-empty slots are drawn, and each draws the frame whose number equals its effect
        // id, so the ids must be valid frames of sprite 27.
        for (int j = 0; j < activeEffects.length; j++) {
            if (activeEffects[j] != -1) {
                (SpriteCache.getSprite(27))
                        .drawFrame(activeEffects[j],
                                45 + i * 15, 1, 0);
                i++;
            }
        }
        // A small indicator is drawn while Character.queue has any entries.
        if (Character.queue != null
                && Character.queue.size() > 0) {
            Backdrop.setFillColor(-939524096);
            Backdrop.fillAlphaRect(frameGraphics, 266, 70, 43, 15);
            canvasHost.drawFrame(193, 268, 72, 0);
        }
        expireEffects();
        MenuRenderer.drawCountdown(frameGraphics, 185, 68, 50, 25,
                0L, new StringBuffer()
                        .append((String) null)
                        .append("\n")
                        .toString(), false);
    }

    /**
     * Resets the cursors of cacheA and cacheB before dropping them, discards dialogA's reserved
     * and index-map state set by setScene, and returns the state stack to 30. clearCount is reset
     * only when countClears is set.
     */
    public static void clearScreen() {
        ItemMenu.clear();
        Holder.reset();
        if (cacheA != null) {
            cacheA.resetCursor();
        }
        if (cacheB != null) {
            cacheB.resetCursor();
        }
        cacheA = null;
        cacheB = null;
        activePanel = null;
        if (dialogA != null) {
            dialogA.resetReserved();
            dialogA.indexMap = null;
        }
        resetLabels();
        resetStateStack(30);
        counter = 0;
        fullMapRedraw = true;
        if (countClears) {
            clearCount = 0;
        }
        animFrame = 3;
    }

    /**
     * The id sent is the player's account for nodeId 0, and activeDialog's id for nodeId 1 when
     * one exists; any other case sends 0. Sending also sets drawPending and returns the menu
     * selection to the top.
     */
    public static void sendCommand(int op, int mType, int mapId, byte nodeId) {
        int targetId = 0;
        if (nodeId == 0) {
            targetId = Game.accountId;
        } else if (nodeId == 1 && activeDialog != null) {
            targetId = activeDialog.id;
        }
        board.sendPacket609(targetId, op, mType, mapId, nodeId);
        drawPending = true;
        menuIndex = 0;
    }

/*
 * Handles one canvas-backed screen. It turns key codes into bit masks that the
 * isKey/isHeldKey/isKeyTapped checks test, and steps a staged asset-loading state machine that
 * spreads SpriteCache commands over many frames. Each frame it paints the world: renderWorld
 * redraws only the tile strips the camera newly exposes, copies the view out of a wrapping back
 * buffer, then gathers units, effects, panels, creatures and overlays into drawList, sorts it and
 * paints each actor at its map position minus the camera. The menu and dialog painters read shared
 * menu state (menuItems, menuIndex, firstVisible, pageSize, visibleRows). Nearly every field is
 * static, so all methods share one set of state.
 */

    public static Animation buttonBlue;

    public static Animation arrowSprite;

    public static Animation buttonGreen;

    public static Animation buttonYellow;

    public static Animation buttonGray;

    static Animation themeCurrent;

    static int firstVisible;

    static int visibleRows;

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

    public static int wrapCount;

    private static int[] menuAssetIds;

    public static int loadIndex;

    private static int[] introAssetIds;

    /**
     * Lists the units in listB that are not on player's team down the left edge, 30 px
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
			if(player.teamId != unit.teamId) {
				drawUnitIcon(frameGraphics, unit, 10, 60 + cy * 30 + 1, 1);
				canvasHost.drawFrame(14, 10, 60 + cy * 30, 0);
				int hpBar;
				// A non-positive maximum gives an empty bar rather than a division by zero;
				// otherwise the width scales to 36 px, e.g. hp 45 of 90 gives 18.
				if(unit.stats[4] <= 0) {
					hpBar = 0;
				} else {
					hpBar = unit.hp * 36 / unit.stats[4];
				}
				frameGraphics.setColor(16711680);
				frameGraphics.fillRect(32, 72 + cy * 30, hpBar, 1);
				int mpBar;
				if(unit.stats[5] <= 0) {
					mpBar = 0;
				} else {
					mpBar = unit.mp * 36 / unit.stats[5];
				}
				frameGraphics.setColor(255);
				frameGraphics.fillRect(32, 75 + cy * 30, mpBar, 1);
				TextDraw.setFont(2);
				TextDraw.drawString(frameGraphics, "" + unit.displayValue, 42, 65 + cy * 30, 2);
				TextDraw.setFont((byte) 1);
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
		frameGraphics.setClip(0, 0, 320, 240);
		frameGraphics.setColor(0xFFFFFF);
		frameGraphics.fillRect(0, 0, 320, 240);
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
		}
		if(y0 < 0) {
			y0 = 0;
		} else if(y0 > mapRows - 1) {
			y0 = mapRows - 1;
		}
		// If the column range moved but still overlaps last frame's, only the strip entering on
		// the left or the right is drawn; with no overlap a full redraw is flagged.
		if(!fullMapRedraw && (x0 != prevTileX0 || x1 != prevTileX1)) {
			if(x1 >= prevTileX0 && x0 <= prevTileX1) {
				if(x0 < prevTileX0) {
					drawMapRegion(x0, y0, prevTileX0 - 1, y1);
				} else if(x1 > prevTileX1) {
					drawMapRegion(prevTileX1 + 1, y0, x1, y1);
				}
			} else {
				fullMapRedraw = true;
			}
		}
		// Same strip logic for rows. It is skipped once the column check has already flagged a
		// full redraw.
		if(!fullMapRedraw && (y0 != prevTileY0 || y1 != prevTileY1)) {
			if(y1 >= prevTileY0 && y0 <= prevTileY1) {
				if(y0 < prevTileY0) {
					drawMapRegion(x0, y0, x1, prevTileY0 - 1);
				} else if(y1 > prevTileY1) {
					drawMapRegion(x0, prevTileY1 + 1, x1, y1);
				}
			} else {
				fullMapRedraw = true;
			}
		}
		if(fullMapRedraw) {
			fullMapRedraw = false;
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
		// Java's % keeps the sign of the dividend, so a negative x or y is shifted into range first.
		if(ty0 < 0) {
			ty0 = (ty0 % 264) + 264;
		}
		if(tx0 < 0) {
			tx0 = (tx0 % 360) + 360;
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
		frameGraphics.setClip(0, 0, 320, 240);
		if(player != null) {
			player.paintUnderlay(frameGraphics);
		}
		// Selection starts with the lead unit when it is type zero, then takes recent entries from
		// OptionsMenu.recentItems, newest first, that are still in BaseScreen.units and on screen.
		Vector vec = new Vector();
		if(Battle.leadUnit != null && Battle.leadUnit.isTypeZero()) {
			vec.addElement(Battle.leadUnit);
		}
		for(int idx = 1; idx <= maxShownUnits - vec.size(); idx++) {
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
		if(vec.size() < maxShownUnits) {
			Vector vec2 = new Vector();
			for(int idx = 0; idx < BaseScreen.units.size(); idx++) {
				Battle unit = (Battle)BaseScreen.units.elementAt(idx);
				if(unit != null && !vec.contains(unit) && player != null && unit.teamId != player.teamId
					&& unit.isOnScreen()) {
					vec2.addElement(unit);
				}
			}
			int need = maxShownUnits - vec.size();
			if(need < vec2.size()) {
				StringUtil.sort(vec2, 0, vec2.size() - 1, 3);
			}
			for(int idx = 0; idx < need && idx < vec2.size(); idx++) {
				vec.addElement((Battle)vec2.elementAt(idx));
			}
		}
		// The current unit is appended unconditionally, so it is drawn even when every maxShownUnits
		// slot is already used.
		vec.addElement(player);
		drawList = vec;
		for(int idx = 0; idx < effectList.size(); idx++) {
			Actor fx = (Actor)effectList.elementAt(idx);
			// Type 4 effects are included only while their EntryInfo visible flag is set.
			if(fx != null && fx.isOnScreen() && (fx.actorType != 4 || ((EntryInfo)fx).visible)) {
				drawList.addElement(fx);
			}
		}
		for(int idx = 0; idx < BaseScreen.monsters.size(); idx++) {
			PanelScreen panel = (PanelScreen)BaseScreen.monsters.elementAt(idx);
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
		StringUtil.sort(drawList, 0, drawList.size() - 1, 2);
		for(int idx = 0; idx < drawList.size(); idx++) {
			Actor act = (Actor)drawList.elementAt(idx);
			// Types 3 and 4 paint directly. Panels, creatures and units each bump their own Stats
			// counter.
			if(act.actorType == 3 || act.actorType == 4) {
				act.paint(frameGraphics, act.originX - cameraX, act.originY - cameraY);
			} else if(act.isTypeOne()) {
				PanelScreen panel = (PanelScreen)act;
				panel.paint(frameGraphics, panel.originX - cameraX, panel.originY - cameraY);
				StatsReport.counters[1]++;
			} else if(act.isTypeTwo()) {
				Creature cr = (Creature)act;
				cr.paint(frameGraphics, cr.originX - cameraX, cr.originY - cameraY);
				StatsReport.counters[2]++;
			} else if(act.isTypeZero()) {
				Battle unit = (Battle)act;
				// Hidden units are skipped, except the current one, which is always painted.
				if(unit.hidden && unit != player) {
					continue;
				}
				unit.paint(frameGraphics, unit.originX - cameraX, unit.originY - cameraY);
				StatsReport.counters[0]++;
			}
		}
		paintSprites(drawList);
		StatsReport.counters[6] = StatsReport.usedMemory();
		StatsReport.counters[4] = StatsReport.freeMemory();
		if(player != null) {
			player.paintOverlay(frameGraphics);
			player.paintHud(frameGraphics);
		}
		// Anchor for hint text and the theme animation: 65 px plus one text line above the current
		// unit, one more line when it has a caption, and 13 px higher for each hint drawn.
		int ox = player.originX - cameraX;
		int oy = player.originY - cameraY - 65 - fontHeight;
		if(player.caption != null && !player.caption.equals("")) {
			oy -= fontHeight;
		}
		// hasHint takes precedence, so walkHint shows only when no generic hint is active.
		if(hasHint) {
			TextDraw.setColors(frameGraphics, -597591, -13032703, 4);
			TextDraw.drawString(frameGraphics, getLocalizedString(1, 220), ox, oy, 1);
			oy -= 13;
		} else if(Battle.hintVisible && walkHint != null) {
			TextDraw.setColors(frameGraphics, -597591, -13032703, 4);
			TextDraw.drawString(frameGraphics, walkHint, ox, oy, 1);
			oy -= 13;
		}
		themeCurrent.update();
		themeCurrent.draw(frameGraphics, ox, oy);
		drawHud();
		if(curY == -1 && !confirmPending) {
			healthBar.update();
			if(healthBar.frames > 0) {
				healthBar.draw(frameGraphics, 0, 0, 0);
			}
			if(levelIndex >= 0) {
				TextDraw.setColors(frameGraphics, 16179625, 0, -1);
				String s = getLocalizedString(0, 327 + levelIndex);
				TextDraw.drawString(frameGraphics, s, 160, 150, 1);
			}
		}
		Popup.drawAll(frameGraphics);
		drawnOnce = true;
	}

	/**
	 * labelHeight becomes 100 when choices are given and 166 when arr is null. wrapCount is how
	 * many lines of s's height fit into that height minus 10, and it is passed to setWrappedText with
	 * width 180. A null s leaves labelHeight set but wraps nothing.
	 */
	public static void showDialog(String s, String[] arr) {
		labelHeight = 100;
		labelHeight = 100 + (arr != null ? 0 : 66);
		if(s == null) {
			return;
		}
		wrapCount = (labelHeight - 10) / TextDraw.stringHeight(s);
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
		MenuRenderer.drawMenu(frameGraphics, defaultLabel, items, menuIndex, 140, true, messageTitle, true);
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
		boolean canScrollUp = menuIndex != 0;
		boolean canScrollDown = menuIndex != menuItems.length - 1;
		MenuRenderer.drawMenuWithFlags(frameGraphics, defaultLabel, items, menuIndex - firstVisible, 300, true, messageTitle, true, true, true, canScrollUp, canScrollDown);
	}

	/**
	 * Falls back to showEmptyMenu when there is no page, no items or no categories.
	 */
	private static void showFullMenu() {
		if(pageSize <= 0 || menuItems == null || categoryNames == null || categoryNames.length <= 0) {
			showOptionsMenu();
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
		boolean canScrollUp = menuIndex != 0 && menuItems.length > pageSize;
		boolean canScrollDown = menuIndex != menuItems.length - 1 && menuItems.length > pageSize;
		MenuRenderer.drawCharacterMenu(frameGraphics, null, defaultLabel, items, menuIndex - firstVisible, categoryNames,
			optionIndex, 300, true, messageTitle, true, true, true, canScrollUp, canScrollDown);
	}

	public static void drawMessage(Graphics g, String s) {
		drawHeader(g, s, 0);
	}

	/**
	 * Draws frame 71 of canvasHost centred at (160, 35), with the text centred just below at y 46.
	 */
	private static void drawHeader(Graphics g, String s, int i) {
		canvasHost.drawFrame(g, 71, 160, 35, 0);
		TextDraw.setColors(g, -597591, -13032703, 4);
		TextDraw.drawString(g, s, 160, 46, 3);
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

	public static boolean isKeyPressed(int key) {
		if((keyMask & key) != 0) {
			return true;
		}
		return false;
	}

	public static boolean isKeyTapped(int key) {
		// Requires the key's bit in both prevKeysHeld and keysHeld.
		if((prevKeysHeld & key) != 0 && (keysHeld & key) != 0) {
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
		keysHeld = 0;
		keyMask = 0;
		prevKeysHeld = 0;
		tapCount = 0;
		isInitialized = false;
	}

	protected final void keyPressed(int key) {
		int mask = keyToMask(key);
		keysHeld |= mask;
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
		keysHeld &= ~mask;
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
	 * Switches the loading state, restarts its step counter and resets FeedbackFx; menuLoadStep is left
	 * unchanged.
	 */
	static void setState(int i) {
		loadingState = i;
		logoLoadStep = 0;
		FeedbackFx.reset();
	}

	private static void updateState() {
		boolean flag = false;
		// State 22 does nothing; states 2 and 5 run one loading step per call.
		switch(loadingState) {
			case 22:
				return;
			case 2:
				switch(logoLoadStep) {
					case 1:
						SpriteCache.clearCommands();
						SpriteCache.addCommand(8);
						SpriteCache.addCommands(introAssetIds);
						loadIndex = 0;
					// fall through

					case 2:
					case 3:
					case 4:
					case 5:
					case 6:
					case 7:
					case 8:
					case 9:
					case 10:
					case 11:
					case 12:
					case 13:
					case 14:
					case 15:
						// Steps 1 to 15 each run a fifteenth of the queue; step 1 first queues the
						// commands and then falls through. Integer division can leave a remainder,
						// which step 16 runs.
						int n = SpriteCache.getCommandCount() / 15;
						for(int j = 0; j < n; j++) {
							SpriteCache.runCommand(false, loadIndex++);
						}

						break;
					case 16:
						while(loadIndex < SpriteCache.getCommandCount()) {
							SpriteCache.runCommand(false, loadIndex++);
						}
						break;
					case 17:
						FeedbackFx.process();
						break;
					case 27:
						canvasHost = SpriteCache.getSprite(10);
						SpriteCache.getSprite(206);
						ensureBackBuffer();
						break;
				}
				// Progress in percent, e.g. logoLoadStep 14 gives 50. Reaching step 28 gives -1, which
				// lets splashStep stage 3 load the level.
				loadPercent = ++logoLoadStep < 28 ? (logoLoadStep * 100) / 28 : -1;
				// Stages 0 to 2 wait 20, 40 and 20 frameNumber ticks in turn; stage 3 waits for
				// loading to finish.
				switch(splashStep) {
					case 0:
						if(frameNumber > 20) {
							frameNumber = 0;
							splashStep = 1;
						}
						break;
					case 1:
						if(frameNumber > 40) {
							frameNumber = 0;
							splashStep = 2;
						}
						break;
					case 2:
						if(frameNumber > 20) {
							frameNumber = 0;
							splashStep = 3;
						}
						break;
					case 3:
						if(loadPercent < 0) {
							enterState(loadingState);
							splashStep = 0;
							frameNumber = 0;
							hideOverlay();
						}
						break;
				}
				return;
			case 5:
				switch(menuLoadStep) {
					case 0:
						ensureBackBuffer();
						break;
					case 1:
						SpriteCache.clearCommands();
						SpriteCache.addCommandRange(29, 49);
						SpriteCache.addCommandRange(50, 66);
						SpriteCache.addCommandRange(22, 28);
						SpriteCache.addCommandRange(77, 83);
						SpriteCache.addCommandRange(285, 287);
						SpriteCache.addCommands(menuAssetIds);

						loadIndex = 0;
					// fall through

					case 2:
					case 3:
					case 4:
					case 5:
					case 6:
					case 7:
						// Each of these seven steps runs a seventh of the queue; step 8 runs
						// whatever remains.
						int k = SpriteCache.getCommandCount() / 7;
						for(int l = 0; l < k; l++) {
							SpriteCache.runCommand(false, loadIndex++);
						}

						break;
					case 8:
						while(loadIndex < SpriteCache.getCommandCount()) {
							SpriteCache.runCommand(false, loadIndex++);
						}
						break;
					case 9:
						Backdrop.loadResource("/6");
						for(int i1 = 0; i1 < 3; i1++) {
							// rangeTable holds inclusive start/end pairs, one per sprite 74 to 76.
							// Each string in a range is stored at its offset from that range's
							// start.
							for(int i2 = rangeTable[i1 << 1]; i2 <= rangeTable[(i1 << 1) + 1]; i2++) {
								SpriteCache.getSprite(i1 + 74).setText(i2 - rangeTable[i1 << 1],
									Backdrop.getResourceText(i2));
							}

						}

						for(int j1 = 0; j1 < 3; j1++) {
							SpriteCache.getSprite(71).setText(j1, Backdrop.getResourceText(j1 + 29));
						}

						for(int k1 = 0; k1 < 2; k1++) {
							SpriteCache.getSprite(72).setText(k1, Backdrop.getResourceText(k1 + 32));
						}

						for(int l1 = 0; l1 < 2; l1++) {
							SpriteCache.getSprite(73).setText(l1, Backdrop.getResourceText(l1 + 34));
						}

						Backdrop.flushAssets();
						break;
					case 10:
						if(buttonExtra == null) {
							buttonExtra = new Animation(SpriteCache.getSprite(19), 0);
							buttonExtra.visible = false;
						}
						break;
				}
				// menuLoadStep 10 shows 100 percent. On the next call menuLoadStep becomes 11, resets to 0 and
				// loads the level.
				loadPercent = ++menuLoadStep * 100 / 10;
				if(menuLoadStep > 10) {
					menuLoadStep = 0;
					flag = true;
				}
				if(flag) {
					enterState(loadingState);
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
			spr.drawFrame(g, 0, 0, 0, 0);
		}
		if(important) {
			TextDraw.setColors(g, 16777215, -13220618, 4);
			TextDraw.drawString(g, (new StringBuffer()).append(getLocalizedString(1, 235)).append(playerName).toString(),
				2, 2, 4);
		}
	}

	static void shakeScreen(int x, int y, int w, int h) {
		if(OptionsMenu.getOptionValue(8) == 0) {
			return;
		}
		// Re-seeds the shake values when shakeFrames is non-positive or shakeScale is at most 1,
		// then vibrates for shakeLength. Nothing is done while option 8 is 0.
		if(shakeFrames <= 0 || shakeScale <= 1) {
			shakeLength = shakeFrames = 5;
			shakeRateX = shakeAmplitude = shakeScale = shakeRateY = 1;
		}
		Backdrop.vibrateShake(shakeLength);
	}

	/**
	 * Scrolls by the difference from the last target and stores the new target, so repeated calls
	 * with the same target do not move the view.
	 */
	private static void scrollView(int targetX, int targetY) {
		Backdrop.scrollBy(targetX - viewOffsetX, targetY - viewOffsetY);
		viewOffsetX = targetX;
		viewOffsetY = targetY;
	}

	/**
	 * True when the current intBuffer entry exceeds 20.
	 */
	static boolean isReady() {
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

/*
 * Runs one step of the game's state machine. runPhase is called with a pass number: 0 does a
 * state's entry setup, 1 its update and input, 2 its drawing into frameGraphics, and 3 its
 * teardown. On the update pass, input goes first to the open overlay, then to the timed popup,
 * then to the dialog or prompt, and then to the general screen handler. After that, getState()
 * picks the per-state branch. On the paint pass, prompts, dialogs, popups and debug text are drawn
 * over the state's own output. All state lives in static fields shared with the other screens, so
 * the dialog, timer and overlay fields must be set before the passes that read them.
 */

	public static boolean started = false;
	public static boolean mapLoaded;
	public static boolean running = true;
	public static Animation topPanel;
	public static Animation bottomPanel;
	/**
	 * Frame index for the sprite 18 loading animation. It counts up to frameCount-1 and then wraps
	 * to 0.
	 */
	private static int loadingFrame;
	public static Vector messages;
	public static boolean paintRequested;
	public static int targetId;
	/**
	 * Passed with targetId and selectedTabId to answerChoice when a mode 25 dialog is answered or
	 * times out.
	 */
	private static int targetPointId;
	public static int[] selectedTabId;
	public static String tipText;
	/**
	 * Identifies the sender when a mode 2 dialog answers a friend request. targetPosition and
	 * remote_target_cell play the same role for team invites in mode 1.
	 */
	static int remote_target_player;
	static int targetPosition;
	static int remote_target_cell;
	static int[] layoutValues;
	public static ItemGrid infoPanel;
	public static int menuX;
	public static int menuY;
	static String versionText;
	public static boolean chatVisible;
	public static boolean bufferReady;
	public static long[] timestamps;
	static byte screenMode;
	public static int keyCode;
	static String systemInfo;
	static boolean noticePending;
	static int scrollOffset;
	/**
	 * Strings keyed by negative ids, used by getLocalizedString.
	 */
	static Hashtable serverStrings;
	static boolean refreshMenu;
	/** Top-level state the options pages ask to return to (3); nothing reads it. */
	static int nextScreen;
	/** Set when the front menu's entry 1 starts its logout and query; nothing reads it. */
	static boolean exitRequested;
	/**
	 * History sizes offered by option 0 and the one chosen; recentLimits[3] also caps
	 * OptionsMenu.recentItems, so it must stay positive.
	 */
	static int recentLimit;
	static int[] recentLimits = {0, 10, 20, 30};
	/** Login link mode (LoginScreen, RMS record 6): WAP, or the plain socket when all are false. */
	static boolean useWap;
	static boolean useProxy;
	static boolean useHttp;
	/** Record 5 stores it as counters[2]: 1 once a direct login was sent. */
	static boolean settingEnabled;
	/**
	 * Game servers of the last login reply in list order, the current one first and followed by a
	 * null separator; the extra list is searched too by TeamMenu.findEntryById.
	 */
	static Vector servers = new Vector();
	static Vector extraServers = new Vector();
	/** Address of the game server picked last; TeamMenu.connect builds it. */
	static String serverUrl;
	/** Makes TeamMenu.connect use the backup address; nothing sets it. */
	static boolean useAltServer;
	/** Read by SocketClient when it opens a link; nothing sets it. */
	static boolean testServer;
	/** Job ids the character creation offers (reply 519), and how many there are. */
	static byte jobCount;
	static byte[] jobIds = new byte[0];
	/** Cleared when the character screen resets; nothing reads it. */
	static boolean worldActive;
	/** Queued world events; TeamMenu.resetState empties it. */
	static Vector eventQueue = new Vector();
	/** Units waiting to be shown; emptied when a character enters the world. */
	static Vector visibleEntities = new Vector();
	/** The event PacketHandler.readEventInfo reads; sendEventRequest (3005) answers it. */
	static int eventId;
	static String eventName;
	static String eventHost;
	static short eventRound;
	static short eventLevel;
	static byte eventType;
	static String eventDesc;
	static short eventMin;
	static short eventMax;
	static int eventStage;
	static int[] eventOptionIds;
	static String[] eventOptions;
	static boolean eventLoaded;
	/** NPC and quest replies (611, 615/616) ask for the NPC list, the quests and the map to be redone. */
	static boolean npcRefresh;
	static boolean questRefresh;
	static boolean mapRefresh;
	/** Stage of the active quest; -1 frees the player's keys (freeMode). */
	static int currentStep;
	static boolean freeMode;
	static boolean[] keyStates = new boolean[4];
	static boolean keyHeld;
	/** The quest an NPC offers (615): its text, the option shown first and whether one waits. */
	static String questText;
	static int availableCount;
	static int questIndex;
	static boolean questPending;
	/** The NPC id of the NPC talk of reply 607 (its name, title and text go to the message box, screen 1). */
	static int talkNpcId;
	/** Saved option records of the NPC talk; nothing fills them. */
	static int[] records = new int[0];
	/** Zone of the zone change (readZoneChange): key, layer, flags, name; instanceMap for maps 10001 to 19999. */
	static int zoneKey;
	static int mapLayer;
	static int zoneFlags;
	static String zoneName;
	static boolean instanceMap;
	/** Login reply (258): auto login, the login server and key, and a switch to another server. */
	static boolean autoLogin;
	static int loginServerId;
	static String loginKey;
	static int retryCount;
	static boolean switchingServer;
	/** Dialog shown while waiting for the login reply; nothing opens it. */
	static Popup waitingDialog;
	/** Item action waiting for its reply; the replies clear it. */
	static int waitingAction;
	/** Bind panel of screen 47 (PacketHandler.handleExtraData fills it). */
	static ViewPanel bindPanel;
	static int activeTab;
	/** Server configuration (PacketHandler.handleServerConfig). */
	static byte configValue;
	static byte configType;
	static boolean configEnabled;
	/** Title of the stall that handleMapInfo opens. */
	static String stallTitle;
	/** Open trade screen id (3 = trade) and its own and offered goods. */
	static int screenId;
	static ItemGrid ownGrid;
	static ItemGrid offerGrid;
	/** Match values of replies 2305/2306 and the character they belong to. */
	static int characterId;
	static boolean resetPending;
	static int playerValue;
	static int opponentValue;
	/** Configuration of reply 2304 (screen 29). */
	static boolean configReceived;
	static String configTitle;
	static int[] configPairA = new int[2];
	static int[] configPairB = new int[2];
	/** Number of entries of the screen-81 list. */
	static int listTotal;
	static boolean optionEnabled;
	static boolean hasItems;
	/** Time the last ping (-1) was sent. */
	static long lastPing;
	/** Client version and slot sent with the session (513) and 527 requests. */
	static int clientVersion;
	static int clientSlot;
	/** Session token of the login requests. */
	static String sessionToken;
	/** Encoding of the passwords in the login requests. */
	static TextCodec charset = new TextCodec();
	/** Cooldown start times the skill requests record. */
	static Cooldowns cooldowns = new Cooldowns();
	/** Key sent with sendMenuKey for the menu menuId. */
	static int menuKey;
	/** Whom the chat message 1204 goes to; null sends to the selected id. */
	static BaseScreen chatTarget;
	/** Broadcast (PacketHandler.handleBroadcastMessage): id, type, time, sender and text. */
	static long broadcastId;
	static byte broadcastType;
	static long broadcastTime;
	static String broadcastSender;
	static String broadcastText;
	/** Table text (PacketHandler.handleLoadTable): rows, columns and cells. */
	static int tableRows;
	static int tableColumns;
	static String[][] tableCells;
	/** Game server and session bytes sent again with the re-login (400). */
	static int serverId;
	static byte[] sessionData = new byte[0];

	/** Applies the zone just read; its sprites are loaded with the map (LoadingScreen). */
	static void applyZone() {
		drawState = 3;
	}

	/** A world map (below 10000) is no instance. */
	static void resetWorldMap() {
		instanceMap = false;
	}

	/** Opens the screen the NPC talk asks for (1, the message box with its options). */
	static void openPanel(int panel) {
		pushState(panel);
		drawState = 3;
		animFrame = 3;
	}

	static int getRecord(int index) {
		return index < records.length ? records[index] : 0;
	}

	static void saveRecords(int first, int[] all) {
		records = all;
	}

	/** Sprite of a creature id of reply 634; the ids are the sprite ids. */
	static int getSpriteIndex(short spriteId) {
		return spriteId;
	}

	/** Shows the server configuration just read. */
	static void openConfig(int page) {
		drawState = 3;
		animFrame = 3;
	}

	static void refreshAfterReset() {
		drawState = 3;
	}

	static void refreshState() {
		drawState = 3;
		animFrame = 3;
	}

	/** Clears the role screen before reply 514 fills the slots. */
	static void resetRoleView() {
		drawState = 3;
	}

	static void setCharacterId(int id) {
		characterId = id;
	}

	/** A system message of reply 1089 goes to the history like any message. */
	static void showNotice(byte type, byte position, int value, String text) {
		showMessage(text);
	}

	/** HP and MP potions of the grid changed; the bars are redrawn. */
	static void updateEquipment(byte gridType) {
		drawState = 3;
	}
	/** Hit back at an enemy that attacks the idle local player; nothing sets it. */
	static boolean autoAttack;
	/** Scene the server sent: its code, the war scene ids, the map name and the message sprite. */
	static int sceneCode;
	static int[] sceneIds;
	static String mapName;
	static Sprite sceneCanvas;
	/** Script dialog: speaker, portrait, countdown, its ticks and the option values sent back. */
	static String dialogName;
	static int dialogIcon;
	static int dialogCountdown;
	static int dialogTicks;
	static int[] dialogOptions;
	/** Server text page (screen 77): its menu id, countdown, mode and lines. */
	static int menuId;
	static int menuCountdown;
	static int menuMode;
	static String[] menuLines;
	/** Local clock minus the server time of the last time trailer, never below 0. */
	static int latency;
	/** Code of reply 261; shown in the log only. */
	static int serverCode;
	/** Set while the character panel of a server switch is open. */
	static boolean panelOpen;
	/** -1 makes a reconnect clear the four slot flags. */
	static int connectState;
	static boolean reconnectFlag;
	static boolean[] slotFlags = new boolean[4];
	static boolean slotFlag;
	/** A server switch (402) waits for its login. */
	static boolean pendingLogin;
	/** Last four bytes of the map header of reply 531. */
	static int mapChecksum;
	static boolean autoFlag;
	static byte energyRate;
	/** Area of the entry list of reply 2281. */
	static int gameAreaId;
	static int subAreaId;
	/** Also alerts results that are otherwise silent; nothing sets it. */
	static boolean verbose;
	static int pendingResult;
	/** Lists of replies 1288..1297: which arrived, and the redraw they ask for. */
	static int listRefresh;
	static boolean firstListReady;
	static boolean secondListReady;
	static boolean thirdListReady;
	static boolean fourthListReady;
	static boolean secondListFinished;
	static boolean secondListCancelled;
	static long countdownStart;
	static boolean countdownActive;
	static boolean featureEnabled;
	static boolean modeActive;
	/** Page count of the player list of reply 1952. */
	static int listPageCount;
	/** The four counters of reply 2711. */
	static int[] counters = new int[4];
	/** Texts of reply 4300 waiting to be shown. */
	static Vector noticeQueue = new Vector();
	/** A server timer runs (reply 647). */
	static boolean timerActive;
	/** Status alerts the server sent and the next one to show. */
	static int alertIndex;
	static boolean alertPending;
	static int[] alertIds;
	static int menuTab;
	/** Item table: title, text and per item id, stock, price and name. */
	static String itemTableTitle;
	static String itemTableText;
	static int itemCount;
	static short[] itemStocks;
	static short[] itemPrices;
	static String[] itemNames;
	/** Equipment of another player, the list grid, and the grids shown before and open now. */
	static ItemGrid characterGrid;
	static ItemGrid characterListGrid;
	static ItemGrid previousGrid;
	static ItemGrid openGrid;
	static int loadStep;
	/** Team invitation waiting for an answer. */
	static String inviterName;
	/** NPC whose shop is open. */
	static Creature selectedNpc;
	static int npcId;
	static String npcTitle;
	static StatCounter statsCounter = new StatCounter();
	static ListMenu menu = new ListMenu();

	/** The unit list changed; the sorted draw list is built again. */
	static void updateObjectList() {
		listDirty = true;
	}

	static void showScene(int sceneId, String name, String subName, String[] exitNames, int[] exitIds,
			long flags, MapLayout layout, byte type) {
		mapName = name;
		drawState = 3;
	}

	/** size bytes of data from offset, low byte first. */
	static int readIntAt(byte[] data, int offset, int size) {
		int value = 0;
		for (int i = size - 1; i >= 0; i--) {
			value = (value << 8) | (data[offset + i] & 0xff);
		}
		return value;
	}

	/** Every unit called name takes value (reply 649). */
	static void updateByName(String name, long value) {
		for (int i = 0; i < BaseScreen.units.size(); i++) {
			BaseScreen unit = (BaseScreen) BaseScreen.units.elementAt(i);
			if (unit != null && name.equals(unit.name)) {
				unit.updateValue(value);
			}
		}
	}

	/** New description text of the bag item itemId. */
	static void updateItemText(int itemId, String text) {
		Actor2 goods;
		if (dialogA != null && (goods = dialogA.getById(itemId)) != null) {
			goods.detail = text;
		}
	}

	static void showSceneMessage(String text, Sprite canvas, int sceneMapId, short x, short y, int delay) {
		showTextBriefly(text);
	}

	static void onTriggerActivated(Creature trigger) {
		drawState = 3;
	}

	static void closeTeamPanel() {
		closeDialog();
	}

	static void closeMenus() {
		resetStateStack(30);
	}

	/** The map shown no longer matches the player's map. */
	static void loadMap() {
		MapView.dirty = true;
	}

	static void refreshGrid(byte type) {
		ItemGrid.refreshView();
	}

	static void activateMode() {
		modeActive = true;
	}

	static void deactivateMode() {
		modeActive = false;
	}

	static void refreshInv() {
		drawState = 3;
	}

	static void refreshTeam() {
		drawState = 3;
	}

	static void refreshView() {
		drawState = 3;
	}

	static void resetView() {
		drawState = 3;
	}

	static void applySlots() {
		drawState = 3;
	}

	static void showItemTable() {
		drawState = 3;
	}
	private static int focusIndex;
	static boolean firstEnter;
	public static byte requestType;
	public static String offerName;
	public static long offerId;
	/**
	 * offerName, offerId, offerCount and offerPrice fill the mode 23 confirmation text and are
	 * sent by mode 24's acceptOffer or either mode's declineOffer.
	 */
	public static int offerCount;
	public static long offerPrice;
	/**
	 * Parallel to menuItemLabels. selectedButtonPosition indexes both, so the two arrays
	 * must have the same length.
	 */
	private static int[] dialogButtonsIds;
	private static String[] menuItemLabels;
	/**
	 * Chooses what confirm, back and deadline expiry do in the dialog handler. Mode 0 ignores the
	 * back key.
	 * -1 means no dialog. Indexed menus use 0 to 28, and custom menus use 25.
	 */
	private static int activeMenu;
	private static String menuTitleB;
	private static String menuTitleA;
	/**
	 * Dialog deadline in clock units. Zero means the dialog waits indefinitely.
	 * Clock value at which the menu expires, or -1 for no limit.
	 */
	private static long menuDeadline;
	private static Actor2 menuOwner;
	public static boolean menuHandled;
	private static String timedText;
	/**
	 * 0 means no timed text, -1 means text with no expiry, and any other value is the clock
	 * deadline.
	 */
	private static long timedTextDeadline;
	/**
	 * Selects the action run when the timed popup is confirmed or dismissed with back.
	 */
	private static int pendingId;
	private static boolean overlayVisible;
	/**
	 * Chooses what the back key does while overlayVisible is set.
	 */
	private static int overlayKind;
	private static Animation altTheme;
	public static Animation mainTheme;
	/**
	 * Like altTheme, this is created only when extraThemes is set on entering state 22, so it
	 * stays null otherwise.
	 */
	private static Animation plainTheme;
	public static boolean extraThemes;
	static boolean showFps;
	public static boolean showPing;
	/**
	 * Set to 999999 by the paint pass when ticks appear stalled.
	 */
	public static int pingValue;

	/**
	 * Must be called with pass 0 to 3. Any other value skips every pass-specific branch and
	 * only applies the size-change reset.
	 */
	static void runPhase(int pass) {
		// Input handling runs only on the update pass, in a fixed priority: overlay, timer popup,
		// dialog or prompt, then the general screen.
		if (pass == 1) {
			// In state 22, the key with mask 2048 requests the map currently shown by InfoPanel.
			if (intBuffer[bufferIndex] == 22 && isKeyPressed(2048)) {
				board.requestMap(ItemGrid.mapId);
			}
			MenuRenderer.scrollPending = false;
			// Back-key handling for the open overlay. Case 1 clears the client's pending queue
			// before hiding, and leaves the overlay open when there is no client or queue.
			if (overlayVisible) {
				// back key
				if (isKeyPressed(262144)) {
					switch (overlayKind) {
					case 1:
						if (board != null && board.connection.outbox != null) {
							board.connection.outbox.clear();
							hideOverlay();
						}
						break;
					case 3:
					case 7:
						hideOverlay();
						break;
					case 4:
						hideOverlay();
						clearScreen();
						break;
					case 5:
						TeamMenu.setScreenState(0);
						hideOverlay();
						break;
					case 6:
						hideOverlay();
						clearScreen();
						break;
					default:
						hideOverlay();
						break;
					}
				}
				// Runs whether or not the back key was pressed, after the overlay has had its
				// chance at the keys.
				resetKeys();
			}
			// An expired timer is cleared before its keys are checked. For example, with
			// timedTextDeadline 5000, the popup is reset on the first update where clock reaches 5000. A
			// value of 0 never expires.
			if (isTimerActive() && timedTextDeadline > 0L && timedTextDeadline <= clock) {
				resetPending();
			}
			if (isTimerActive()) {
				// confirm key
				if (isKeyPressed(196608)) {
					switch (pendingId) {
					case 1:
						// Type 1: when the client is not ready and the screen is not state 11,
						// state 9 returns to state 5. Any other state closes the client and goes
						// to state 4. A ready client or state 11 resets everything instead.
						if (!isReady() && intBuffer[bufferIndex] != 11) {
							if (intBuffer[bufferIndex] == 9) {
								enterState(5);
								break;
							}
							if (board != null) {
								board.disconnect();
								board = null;
							}
							enterState(4);
							break;
						}
						resetAll();
						break;
					case 2:
						LoginScreen.setScreen(2);
						break;
					case 3:
						LoginScreen.setScreen(2);
						LoginScreen.closeSession();
						SaveStore.transferRecord(false, 1);
						break;
					case 6:
						if (board != null) {
							board.disconnect();
							board = null;
						}
						enterState(4);
						break;
					case 10:
						enterState(5);
						if (board != null) {
							board.disconnect();
							board = null;
						}
						break;
					case 11:
						resetAll();
						break;
					default:
						break;
					}
					// Every type except 4 clears the popup after confirm, so a type 4 popup stays
					// up. Both state fields are still set to 3 below.
					if (pendingId != 4) {
						resetPending();
					}
					// Type 7 also shows localized message 309 as message type 9 with no position.
					if (pendingId == 7) {
						String text = getLocalizedString(0, 309);
						int messageType = 9;
						showTimedText(text, messageType, -1);
					}
					drawState = 3;
					animFrame = 3;
				}
				// Back dismisses only types 7, 8 and 9, and type 11 resets everything. Other types
				// ignore back, so they can only be confirmed or expire.
				if (isKeyPressed(262144)) {
					switch (pendingId) {
					case 7:
					case 8:
					case 9:
						resetPending();
						break;
					case 11:
						resetAll();
						break;
					default:
						break;
					}
				}
				resetKeys();
			}
			if (isDialogOpen()) {
				// While the InfoPanel sub-dialog is open it takes all updates, and the dialog
				// buttons do not react.
				if (menuHandled) {
					ItemGrid.scrollDialog(true);
				} else {
					// the dialog answers itself once its deadline has passed
					if (menuDeadline != 0L && menuDeadline > 0L
							&& menuDeadline <= clock) {
						switch (activeMenu) {
						case 1:
							board.answerTeamInvite(targetPosition,
									remote_target_cell, 0);
							break;
						case 2:
							board.answerFriendRequest(remote_target_player,
									(byte) 0);
							break;
						case 25:
							board.answerChoice(targetId, targetPointId,
									dialogButtonsIds[dialogButtonsIds.length - 1],
									selectedTabId);
							break;
						default:
							break;
						}
						resetDialog();
						animFrame = 3;
					}
					// Buttons react only when no timer popup is up. For example, with 3 buttons,
					// moving back from 0 selects 2 and moving forward from 2 selects 0.
					if (!isTimerActive() && menuItemLabels != null) {
						int length = menuItemLabels.length;
						if (isKeyPressed(16388)) {
							selectedButtonPosition = selectedButtonPosition - 1 < 0 ? length - 1
									: selectedButtonPosition - 1;
						} else if (isKeyPressed(33024)) {
							selectedButtonPosition = selectedButtonPosition + 1 > length - 1 ? 0
									: selectedButtonPosition + 1;
						}
						// In modes 1 to 6, 21 and 23, button id 282 sends the positive answer (1
						// or accept) and 283 the negative one. In modes 22, 24, 26, 27 and 28, ids
						// 2 and 39 play these roles.
						if (isKeyPressed(196608)) {
							switch (activeMenu) {
							case 1:
								// In modes 1 to 4, a button matching neither id leaves the dialog
								// open.
								if (dialogButtonsIds[selectedButtonPosition] == 282) {
									board.answerTeamInvite(targetPosition,
											remote_target_cell, 1);
									resetDialog();
									animFrame = 3;
									break;
								}
								if (dialogButtonsIds[selectedButtonPosition] == 283) {
									board.answerTeamInvite(targetPosition,
											remote_target_cell, 0);
									resetDialog();
									animFrame = 3;
								}
								break;
							case 2:
								if (dialogButtonsIds[selectedButtonPosition] == 282) {
									board.answerFriendRequest(
											remote_target_player, (byte) 1);
									resetDialog();
									animFrame = 3;
									break;
								}
								if (dialogButtonsIds[selectedButtonPosition] == 283) {
									board.answerFriendRequest(
											remote_target_player, (byte) 0);
									resetDialog();
									animFrame = 3;
								}
								break;
							case 3:
								if (dialogButtonsIds[selectedButtonPosition] == 282) {
									// The trade pair is cleared right after answering, so a later
									// dialog does not reuse it. Only acceptance plays effect 30
									// and resets the dialog state.
									board.sendPkAccept(Battle.challenger,
											Battle.accepter);
									Battle.setDuelPair(null, null);
									resetDialog();
									animFrame = 3;
									clearScreen();
									FeedbackFx.play(30);
									break;
								}
								if (dialogButtonsIds[selectedButtonPosition] == 283) {
									board.sendPkRefuse(Battle.challenger,
											Battle.accepter);
									Battle.setDuelPair(null, null);
									resetDialog();
									animFrame = 3;
									drawState = 3;
								}
								break;
							case 4:
								if (dialogButtonsIds[selectedButtonPosition] == 282) {
									board.answerGuildInvite(
											PacketHandler.currentMapPos,
											PacketHandler.pendingRequestId, 1);
									resetDialog();
									animFrame = 3;
									break;
								}
								if (dialogButtonsIds[selectedButtonPosition] == 283) {
									board.answerGuildInvite(
											PacketHandler.currentMapPos,
											PacketHandler.pendingRequestId, 0);
									resetDialog();
									animFrame = 3;
								}
								break;
							case 5:
								// Modes 5 and 6 close whichever button was chosen, and answer only
								// for ids 282 and 283.
								if (dialogButtonsIds[selectedButtonPosition] == 282) {
									board.answerRequest(PacketHandler.pendingRequestId, 1);
								} else if (dialogButtonsIds[selectedButtonPosition] == 283) {
									board.answerRequest(PacketHandler.pendingRequestId, 0);
								}
								resetDialog();
								animFrame = 3;
								break;
							case 6:
								if (dialogButtonsIds[selectedButtonPosition] == 282) {
									board.answerJoin(PacketHandler.pendingRequestId, 1);
								} else if (dialogButtonsIds[selectedButtonPosition] == 283) {
									board.answerJoin(PacketHandler.pendingRequestId, 0);
								}
								resetDialog();
								animFrame = 3;
								break;
							case 7:
								resetDialog();
								animFrame = 3;
								break;
							case 8:
								closeDialog();
								break;
							case 11:
								// Formats localized string 273 with the chosen option value passed
								// twice, and shows it as timed text of type 8.
								showTextFor(
										StringUtil.format(getLocalizedString(1, 273),
												optionValues[selectedButtonPosition],
												optionValues[selectedButtonPosition]),
										8);
								closeDialog();
								break;
							case 12:
								closeDialog();
								break;
							case 21:
								if (dialogButtonsIds[selectedButtonPosition] == 282) {
									// Sends the request only for id 282. Either way the dialog
									// closes.
									board.sendRequest(requestType);
								}
								closeDialog();
								break;
							case 22:
								// Id 2 passes a fixed string to addMessage and leaves the dialog
								// open. Id 39 closes it.
								if (dialogButtonsIds[selectedButtonPosition] == 2) {
									addMessage("http://wap.game.example");
									break;
								}
								if (dialogButtonsIds[selectedButtonPosition] == 39) {
									resetDialog();
									animFrame = 3;
								}
								break;
							case 23:
								if (dialogButtonsIds[selectedButtonPosition] == 282) {
									closeDialog();
									// Accepting does not buy yet. It replaces this dialog with a
									// mode 24 prompt showing the offer name, price and unit name,
									// and that prompt's id 2 calls acceptOffer.
									openMenuIndexed(24, localizeString(249),
											StringUtil.format(localizeString(274),
													offerName, offerPrice,
													MenuRenderer.unitName),
											3);
									break;
								}
								if (dialogButtonsIds[selectedButtonPosition] == 283) {
									closeDialog();
									board.declineOffer(offerName);
								}
								break;
							case 24:
								if (dialogButtonsIds[selectedButtonPosition] == 2) {
									board.acceptOffer((int) offerId,
											offerCount, offerName, (byte) 0);
								} else if (dialogButtonsIds[selectedButtonPosition] == 39) {
									board.declineOffer(offerName);
								}
								closeDialog();
								break;
							case 25:
								// The button labelled with localized string 275 opens the info
								// panel for menuOwner instead of answering. The description is
								// set to "" before requestInfo so that a later open does not
								// request it again.
								if (menuOwner != null
										&& menuItemLabels[selectedButtonPosition]
												.equals(localizeString(275))) {
									ItemGrid.selectedGoods = menuOwner;
									ItemGrid.openDialog(false, null, null);
									if (menuOwner.detail == null) {
										menuOwner.detail = "";
										board.requestInfo(menuOwner.itemId);
									}
									menuHandled = true;
									break;
								}
								board.answerChoice(targetId, targetPointId,
										dialogButtonsIds[selectedButtonPosition],
										selectedTabId);
								closeDialog();
								break;
							case 26:
								if (dialogButtonsIds[selectedButtonPosition] == 2) {
									// Id 2 turns on auto-connect, saves record 1 and refreshes the
									// main menu. Id 39 cancels the connection screen.
									LoginScreen.rememberMe = true;
									SaveStore.transferRecord(true, 1);
									OptionsMenu.setMusicEnabled(true);
								} else if (dialogButtonsIds[selectedButtonPosition] == 39) {
									LoginScreen.closeSession();
								}
								closeDialog();
								break;
							case 27:
								if (dialogButtonsIds[selectedButtonPosition] == 2) {
									// Id 2 stores the menu's current value as the profile
									// selection, saves record 3, logs out and clears transient
									// data before flagging the menu for refresh.
									GameConfig.currentSlot = OptionsMenu.currentTab;
									SaveStore.transferRecord(true, 3);
									board.disconnect();
									shutdown();
									drawState = 3;
									refreshMenu = true;
									animFrame = 3;
									// logged out: back to the front through top-level state 3
									enterState(3);
								}
								closeDialog();
								break;
							case 28:
								if (dialogButtonsIds[selectedButtonPosition] == 2) {
									addMessage(LoginScreen.helpUrl);
								}
								closeDialog();
								break;
							default:
								break;
							}
						}
						// Back sends a refusal before closing in modes 1, 2, 3, 23 and 24. Mode 0
						// stays open, and every other mode just closes.
						if (isKeyPressed(262144)) {
							switch (activeMenu) {
							case 0:
								break;
							case 1:
								board.answerTeamInvite(targetPosition,
										remote_target_cell, 0);
								closeDialog();
								break;
							case 2:
								board.answerFriendRequest(remote_target_player,
										(byte) 0);
								closeDialog();
								break;
							case 3:
								board.sendPkRefuse(Battle.challenger, Battle.accepter);
								Battle.setDuelPair(null, null);
								closeDialog();
								break;
							case 23:
							case 24:
								board.declineOffer(offerName);
								closeDialog();
								break;
							default:
								closeDialog();
								break;
							}
						}
						resetKeys();
					}
				}
			} else if (Prompt.mode == 1 && Prompt.visible) {
				Prompt.update();
				resetKeys();
			}
			// General screen input runs last, on top of whatever the overlays above have already
			// handled.
			if (dialogState == 3) {
				handleInput();
				resetKeys();
			}
		}
		// Applies on every pass, not only updates, so a resize always forces both state fields to
		// 3.
		if (Backdrop.sizeChanged) {
			drawState = 3;
			animFrame = 3;
		}

		switch (currentState()) {
		case 0:
			if (pass == 0) {
				// read the build configuration
				try {
					// The resource holds an int version, then three optional UTF strings, each
					// preceded by a flag byte that must be 1 for the string to be read. Any read
					// error is ignored, and the Config fields keep their earlier values.
					InputStream stream = Backdrop.openResource("/oo");
					DataInputStream data = new DataInputStream(stream);
					BuildConfig.version = data.readInt();
					if (data.readByte() == 1) {
						BuildConfig.channel = data.readUTF();
					}
					if (data.readByte() == 1) {
						BuildConfig.serverHost = data.readUTF();
					}
					if (data.readByte() == 1) {
						BuildConfig.extra = data.readUTF();
					}
					data.close();
					stream.close();
				} catch (Exception e) {
				}
				// Tables 1 to 4 are loaded before storage and settings. Table 0 is loaded further
				// down, before any localizeString call.
				loadStringTable(1);
				loadStringTable(2);
				loadStringTable(3);
				loadStringTable(4);
				SaveStore.initStore();
				SaveStore.transferRecord(false, 3);
				SaveStore.transferRecord(false, 4);
				OptionsMenu.loadExtras();
				SaveStore.transferRecord(false, 5);
				SaveStore.transferRecord(false, 6);
				systemInfo = getSystemInfo();
				playerName = BuildConfig.defaultName;
				setState(2);
				resetDialog();
				timedText = null;
				timedTextDeadline = 0L;
				loadStringTable(0);
				LoginScreen.loadServerConfig();
				preloadScreen();
				// Each splash image is loaded only if it is not already set. A failed load leaves
				// it null, and the paint pass then skips that splash step.
				try {
					if (Images.icon == null) {
						Images.icon = Image.createImage(Backdrop
								.openResource("/al.png"));
					}
				} catch (Exception e) {
				}
				try {
					if (Images.banner == null) {
						Images.banner = Image.createImage(Backdrop
								.openResource("/bl.png"));
					}
				} catch (Exception e) {
				}
				// The arrays of localized labels for the other screens are built here, once table
				// 0 is loaded.
				Hints.hintGTG = new String[] { localizeString(142),
						localizeString(161), localizeString(162) };
				Hints.hintT = new String[] { localizeString(142),
						localizeString(150), localizeString(151),
						localizeString(152) };
				Hints.hintC = new String[] { localizeString(142),
						localizeString(153), localizeString(154),
						localizeString(155), localizeString(156),
						localizeString(157), localizeString(158) };
				Hints.hintS = new String[] { localizeString(142),
						localizeString(159), localizeString(160) };
				Hints.hint = new String[] { localizeString(142),
						localizeString(143), localizeString(144),
						localizeString(145), localizeString(146),
						localizeString(147), localizeString(148),
						localizeString(149) };
				ItemCatalog.categories = new String[] { localizeString(1208),
						localizeString(1209), localizeString(1210),
						localizeString(1211), localizeString(1212),
						localizeString(1213), localizeString(1214),
						localizeString(1215), localizeString(1216),
						localizeString(1217), localizeString(834) };
				Actor2.roleNames = new String[] { localizeString(558),
						localizeString(559), localizeString(560),
						localizeString(561) };
				Actor2.actionNames = new String[] { localizeString(552),
						localizeString(553), localizeString(554),
						localizeString(555), localizeString(556),
						localizeString(557) };
				// Row sizes follow the percentage lists. The first two rows have six formatted
				// values (30 to 80) plus one extra, matching percentLabels' 7 entries. The next
				// two rows have four (10 to 40) plus one, matching lowPercentLabels' 5 entries.
				OptionsMenu.valueLabels = new String[][] {
						{ StringUtil.format(localizeString(431), 30),
								StringUtil.format(localizeString(431), 40),
								StringUtil.format(localizeString(431), 50),
								StringUtil.format(localizeString(431), 60),
								StringUtil.format(localizeString(431), 70),
								StringUtil.format(localizeString(431), 80),
								localizeString(432) },
						{ StringUtil.format(localizeString(433), 30),
								StringUtil.format(localizeString(433), 40),
								StringUtil.format(localizeString(433), 50),
								StringUtil.format(localizeString(433), 60),
								StringUtil.format(localizeString(433), 70),
								StringUtil.format(localizeString(433), 80),
								localizeString(434) },
						{ StringUtil.format(localizeString(435), 10),
								StringUtil.format(localizeString(435), 20),
								StringUtil.format(localizeString(435), 30),
								StringUtil.format(localizeString(435), 40),
								localizeString(436) },
						{ StringUtil.format(localizeString(437), 10),
								StringUtil.format(localizeString(437), 20),
								StringUtil.format(localizeString(437), 30),
								StringUtil.format(localizeString(437), 40),
								localizeString(438) },
						{ localizeString(439), localizeString(440) },
						{ localizeString(441), localizeString(442) },
						{ localizeString(443), localizeString(444) },
						{ localizeString(445), localizeString(446) },
						{ localizeString(447), localizeString(448),
								localizeString(449) },
						{ localizeString(450), localizeString(451) } };
				OptionsMenu.optionLabels = new String[] { localizeString(378),
						localizeString(379), localizeString(380),
						localizeString(381), localizeString(382),
						localizeString(383), localizeString(384),
						localizeString(385), localizeString(386),
						localizeString(387), localizeString(388),
						localizeString(1361) };
				OptionsMenu.optionChoices = new String[][] {
						{ localizeString(237), localizeString(389),
								localizeString(390), localizeString(391) },
						{ localizeString(237), localizeString(236) },
						{ localizeString(392), localizeString(393),
								localizeString(394) },
						{ localizeString(389), localizeString(390),
								localizeString(391) },
						{ localizeString(237), localizeString(395),
								localizeString(394) },
						{ localizeString(237), localizeString(236) },
						{ localizeString(237), localizeString(396),
								localizeString(236) },
						{ localizeString(237), localizeString(397),
								localizeString(398), localizeString(394) },
						{ localizeString(237), localizeString(236) },
						{ localizeString(237), localizeString(236) },
						{ localizeString(237), localizeString(236) },
						{ localizeString(237), localizeString(236) } };
				OptionsMenu.applyOptions();
				OptionsMenu.toggleLabels = new String[] { "30%", "40%", "50%",
						"60%", "70%", "80%", localizeString(237) };
				OptionsMenu.modeLabels = new String[] { "10%", "20%",
						"30%", "40%", localizeString(237) };
				OptionsMenu.choiceTexts = new String[][] {
						{ localizeString(399), localizeString(400),
								localizeString(401), localizeString(402) },
						{ localizeString(403), localizeString(404) },
						{ localizeString(405), localizeString(406),
								localizeString(407) },
						{ localizeString(408), localizeString(409),
								localizeString(410) },
						{ localizeString(411), localizeString(412),
								localizeString(413) },
						{ localizeString(414), localizeString(415) },
						{ localizeString(399), localizeString(416),
								localizeString(417) },
						{ localizeString(418), localizeString(419),
								localizeString(420), localizeString(421) },
						{ localizeString(422), localizeString(423) },
						{ localizeString(424), localizeString(425) },
						{ localizeString(426), localizeString(427) },
						{ localizeString(1362), localizeString(1363) } };
				MenuRenderer.unitName = localizeString(1294);
				MenuRenderer.menuNames = new String[] { MenuRenderer.unitName,
						localizeString(543), localizeString(544),
						localizeString(545), localizeString(546),
						localizeString(547), localizeString(548),
						localizeString(549), localizeString(1295),
						localizeString(551) };
				// Index 0 is left empty, so the localized ranks start at index 1.
				ItemGrid.rankNames = new String[] { "", localizeString(1124),
						localizeString(1125), localizeString(1126),
						localizeString(1127), localizeString(1128),
						localizeString(1129) };
				ItemGrid.priceHint = StringUtil.format(localizeString(1167),
						MenuRenderer.unitName);
				ItemGrid.tipNames = new String[] { localizeString(1172),
						localizeString(1173), localizeString(1174),
						localizeString(1175) };
				localizeString(1166);
				StatPanel.statNames = new String[] { localizeString(577),
						localizeString(291), localizeString(578),
						localizeString(579), localizeString(1316), "",
						localizeString(580), localizeString(581),
						localizeString(582), localizeString(583), "HP", "MP",
						localizeString(584), localizeString(585),
						localizeString(586), localizeString(587),
						localizeString(588), localizeString(589),
						localizeString(590) };
				String[] mallNames = { localizeString(1297),
						localizeString(1298), localizeString(1299),
						localizeString(1300), localizeString(1301),
						localizeString(1302), localizeString(1303),
						localizeString(1304) };
				GameConfig.tabNames = new String[] { localizeString(1199),
						localizeString(1200), localizeString(1201) };
				StatsTable.typeNames = new String[] { localizeString(182),
						localizeString(183), localizeString(184) };
				StatsTable.STATS_DETAIL_TYPE = new String[] {
						localizeString(285), localizeString(287),
						localizeString(288) };
				StatsTable.STATS_PROP_TYPE = new String[] {
						localizeString(285), localizeString(257),
						localizeString(286) };
				StatsTable.LOCATION_TYPE = new String[] { localizeString(662),
						localizeString(663) };
				StatsTable.LOCATION_TYPE2 = new String[] { localizeString(660),
						localizeString(661) };
				StatsTable.LOCATION_TYPE3 = new String[] { localizeString(257),
						localizeString(258), localizeString(259) };
				StatsTable.table = new String[][] {
						{ localizeString(250), "" },
						{ localizeString(251), "" },
						{ localizeString(252), "" },
						{ localizeString(253), "" },
						{ localizeString(254), "" },
						{ localizeString(255), "" } };
				String[] handNames = { localizeString(236), localizeString(237) };
				// The empty strings at indices 0, 13, 16 to 18, 28 and 29 keep each later name at
				// a fixed index.
				EffectRenderer.TYPE_NAME = new String[] { "", localizeString(737),
						localizeString(738), localizeString(740),
						localizeString(743), localizeString(742),
						localizeString(744), localizeString(747),
						localizeString(746), localizeString(745),
						localizeString(748), localizeString(749),
						localizeString(753), "", localizeString(739),
						localizeString(741), "", "", "", localizeString(750),
						localizeString(751), localizeString(752),
						localizeString(755), localizeString(756),
						localizeString(757), localizeString(754),
						localizeString(759), localizeString(758), "", "",
						localizeString(760), localizeString(762),
						localizeString(761), localizeString(763),
						localizeString(764), localizeString(773),
						localizeString(772), localizeString(765),
						localizeString(766), localizeString(767),
						localizeString(768), localizeString(771),
						localizeString(770), localizeString(769),
						localizeString(774), localizeString(775),
						localizeString(776), localizeString(777),
						localizeString(778), localizeString(779) };
				EffectRenderer.TYPE_TITLE = localizeString(733);
				LoginScreen.modeNames = new String[] {
						localizeString(723), "WAP" };
				StatsTable.HAND_TYPE2 = new String[] { localizeString(639),
						localizeString(640), localizeString(641),
						localizeString(642), localizeString(643),
						localizeString(644), localizeString(644),
						localizeString(645), localizeString(646),
						localizeString(647) };
				StatsTable.HAND_TYPE_CAPTION2 = new String[] {
						localizeString(648), localizeString(649),
						localizeString(650), localizeString(651),
						localizeString(652) };
				StatsTable.HAND_TYPE_CAPTION2 = new String[] {
						localizeString(648), localizeString(649),
						localizeString(650), localizeString(651),
						localizeString(652) };
				StatsTable.HAND_TYPE_CAPTION3 = new String[] { "    ",
						localizeString(648), localizeString(649),
						localizeString(650), localizeString(651),
						localizeString(652) };
				StatsTable.HAND_TYPE_CAPTION4 = new String[] {
						localizeString(635), localizeString(636),
						localizeString(637), localizeString(638) };
				StatsTable.propertyNames = new String[] {
						localizeString(580), localizeString(581),
						localizeString(582), localizeString(583),
						localizeString(628), localizeString(629),
						localizeString(630), localizeString(584),
						localizeString(631), localizeString(586),
						localizeString(585), localizeString(587),
						localizeString(632), localizeString(633),
						localizeString(634) };
				String[] menuNames = { localizeString(277),
						localizeString(1180), localizeString(1181),
						localizeString(304) };
				String[] extraNames = { localizeString(1182),
						localizeString(1183), localizeString(1184),
						localizeString(1185) };
				frameNumber = 0;
				break;
			}
			// The splash state's update pass only advances loading.
			if (pass == 1) {
				updateState();
				break;
			}
			if (pass == 2) {
				// Each splash frame first clears the whole 320x240 buffer to white, then draws the
				// logo for the current splashStep.
				frameGraphics.setClip(0, 0, 320, 240);
				frameGraphics.setColor(16777215);
				frameGraphics.fillRect(0, 0, 320, 240);
				switch (splashStep) {
				case 0:
					if (Images.banner != null) {
						drawLoading(Backdrop.backBuffer, false);
						break;
					}
					splashStep = 1;
					frameNumber = 0;
					break;
				case 1:
					drawLoading(Backdrop.backBuffer, false);
					break;
				case 2:
					drawLoading(Backdrop.backBuffer, false);
					if (Images.icon == null) {
						splashStep = 3;
						frameNumber = 0;
					}
					break;
				default:
					break;
				}
				if (SpriteCache.getSprite(18) != null) {
					// With a 4-frame sprite, loadingFrame goes 0, 1, 2, 3, 0, and so on, one step per
					// paint pass.
					if (loadingFrame < SpriteCache.getSprite(18).frameCount(0) - 1) {
						loadingFrame++;
					} else {
						loadingFrame = 0;
					}
					SpriteCache.getSprite(18).draw(frameGraphics, 0, loadingFrame, 6, 9, 0, 0, 0);
				}
				break;
			}
			// On leaving the splash, sprite 17 is released, the text renderer is set up, and both
			// splash images are dropped.
			if (pass == 3) {
				SpriteCache.removeSprite(17);
				TextDraw.setup(smallFont, bitmapFont, 2);
				Images.icon = null;
				Images.banner = null;
			}
			break;
		case 2:
			if (pass == 0) {
				// Entry to state 2 turns sound off, sets options 0 to 2 through setOption(option,
				// 7, 0), saves record 3, and then prepares the world.
				FeedbackFx.soundOn = false;
				FeedbackFx.vibrateOn = false;
				for (byte option = 0; option < 3; option++) {
					OptionsMenu.setOptionValue(option, 7, 0);
				}
				SaveStore.transferRecord(true, 3);
				showMainMenu();
				initButtons();
			}
			if (pass == 1) {
				// State 2 lasts one update. It records state 3 and moves on to the state held in
				// loadingState.
				setState(3);
				enterState(loadingState);
				break;
			}
			if (pass == 2) {
				frameGraphics.setClip(0, 0, 320, 240);
				frameGraphics.setColor(16777215);
				frameGraphics.fillRect(0, 0, 320, 240);
				drawLoading(Backdrop.backBuffer, false);
			}
			break;
		case 3:
			if (pass == 0) {
				// State 3 only starts sound 0 and moves on to state 4 during entry.
				FeedbackFx.play(0);
				enterState(4);
			}
			break;
		case 4:
			if (pass == 0) {
				// Entering state 4 records state 5 and zeroes menuLoadStep. Leaving it releases the
				// loading sprite 18.
				setState(5);
				menuLoadStep = 0;
				break;
			}
			if (pass == 1) {
				updateState();
				break;
			}
			if (pass == 2) {
				drawLoading(Backdrop.backBuffer, false);
				if (SpriteCache.getSprite(18) != null) {
					if (loadingFrame < SpriteCache.getSprite(18).frameCount(0) - 1) {
						loadingFrame++;
					} else {
						loadingFrame = 0;
					}
					SpriteCache.getSprite(18).draw(frameGraphics, 0, loadingFrame, 6, 9, 0, 0, 0);
				}
				break;
			}
			if (pass == 3) {
				SpriteCache.removeSprite(18);
			}
			break;
		case 5:
			if (pass == 0) {
				isMuted = false;
				player = null;
				// Sound 0 is not restarted when history entry 0 is state 3.
				if (intBuffer[0] != 3) {
					FeedbackFx.play(0);
				}
				// A connection flagged as pending starts ConnectScreen with 16 and clears both
				// pending flags, so it starts only once.
				if (LoginScreen.pending) {
					LoginScreen.startConnection(16);
					LoginScreen.pending = false;
					noticePending = false;
				}
				break;
			}
			if (pass == 1) {
				OptionsMenu.handleKeys();
				break;
			}
			if (pass == 2) {
				OptionsMenu.paint(frameGraphics);
			}
			break;
		case 9:
			if (pass != 0) {
				if (pass == 1) {
					LoginScreen.handleInput();
					break;
				}
				if (pass == 2) {
					LoginScreen.paint(frameGraphics);
				}
			}
			break;
		case 10:
			if (pass == 0) {
				// The shop opens on page 4 with closing cleared. Backing out of overlay 5 resets
				// it to page 0.
				TeamMenu.setScreenState(4);
				showOverlay(5);
				TeamMenu.actionDone = false;
				TeamMenu.showSlots = true;
				break;
			}
			if (pass == 1) {
				TeamMenu.handleInput();
				break;
			}
			if (pass == 2) {
				TeamMenu.paint(frameGraphics);
			}
			break;
		case 11:
			if (pass == 0) {
				// The menu object is reused across visits and only re-initialised. Entering state
				// 22 sets it to null, so the next visit builds a new one.
				if (rootMenu == null) {
					rootMenu = new LoadingScreen();
				}
				rootMenu.enter();
				break;
			}
			if (pass == 1) {
				rootMenu.update();
				break;
			}
			if (pass == 2) {
				rootMenu.paint(frameGraphics);
			}
			break;
		case 20:
			if (pass == 0) {
				// State 20's entry pass only records state 22, and its updates advance loading.
				setState(22);
				break;
			}
			if (pass == 1) {
				updateState();
			}
			break;
		case 22:
			// Any exception in the scene passes is printed and swallowed. The dialog and popup
			// drawing after the switch still runs.
			try {
				if (pass == 0) {
					rootMenu = null;
					player.setAction(0);
					clearScreen();
					FeedbackFx.stop();
					preloadLevelSprites();
					// Both branches rebuild the buffer, camera and effect renderer. Only the first
					// entry also clears focusIndex to -1 and resets firstEnter.
					if (firstEnter) {
						initBuffer();
						// Centers the camera on the level actor in the 320x240 view. For example,
						// an actor at (500, 300) gives a camera at (340, 180).
						cameraX = player.originX - 160;
						cameraY = player.originY - 120;
						effectRenderer = new EffectRenderer(0);
						firstEnter = false;
						focusIndex = -1;
					} else {
						initBuffer();
						cameraX = player.originX - 160;
						cameraY = player.originY - 120;
						effectRenderer = new EffectRenderer(0);
					}
					// Marks the map as not loaded and drops the cached table until the scene loads
					// again.
					mapLoaded = false;
					serverStrings = null;
					healthBar = new Animation(canvasHost);
					mainTheme = new Animation(canvasHost, 10);
					mainTheme.visible = true;
					if (extraThemes) {
						altTheme = new Animation(canvasHost, 11);
						altTheme.visible = true;
						plainTheme = new Animation(canvasHost);
						plainTheme.visible = true;
					}
					initButtons();
					player.enterMap();
					loadCommands();
					break;
				}
				if (pass == 1) {
					updateScene();
					break;
				}
				if (pass == 2) {
					drawScreen();
				}
				break;
			} catch (Exception e) {
				e.printStackTrace();
				break;
			}
		default:
			break;
		}

		// Overlays are drawn after the state's own paint so they appear on top, in this order:
		// prompt, overlay, dialog, info sub-panel, timer popup, popups.
		if (pass == 2) {
			if (Prompt.mode == 1 && Prompt.visible) {
				Prompt.paint(frameGraphics);
			}
			if (dialogState == 3) {
				showOptionsMenu();
			}
			if (isDialogOpen()) {
				MenuRenderer.drawCharacterMenu(frameGraphics, menuOwner,
						"^x" + menuTitleB + "^t", menuItemLabels,
						selectedButtonPosition, null, 0, 170, true,
						menuTitleA, true, true, false, false, false);
				if (menuHandled) {
					ItemGrid.drawDialog(frameGraphics, 0, 0, -1, true);
				}
			}
			if (isTimerActive()) {
				// The timer popup is drawn with no buttons, so it can only be answered with the
				// confirm or back keys.
				MenuRenderer.drawMenu(frameGraphics, timedText,
						new String[0], 0, 170, false, null, true);
			}
			Popup.drawAll(frameGraphics);
		}

		// While the client's outgoing queue holds anything, localized text 241 is drawn in yellow
		// at the top left.
		if (pass == 2
				&& (frameGraphics != null)
				&& (board != null)
				&& (board.connection != null)
				&& (board.connection.outbox != null)
				&& (board.connection.outbox.size() > 0)) {
			frameGraphics.setClip(0, 0, 320, 240);
			frameGraphics.setColor(0xffff00);
			frameGraphics.drawString(localizeString(241), 10, 20,
					Graphics.LEFT | Graphics.TOP);
		}

		if (pass == 2 && frameGraphics != null) {
			/*
			 * ping status
			 */
			if (showPing) {
				frameGraphics.setClip(0, 0, 320, 240);
				int now = (int) elapsedTime();
				// When no frame is recorded after the last tick and elapsedTime has moved at least
				// 10000 past it, the shown ping becomes 999999.
				if (lastFrameTime < lastTickTime
						&& now - lastTickTime >= 10000L) {
					pingValue = 999999;
				}
				frameGraphics.setColor(0x00ff00);
				frameGraphics.drawString("ping: " + pingValue, 309, 29,
						Graphics.RIGHT | Graphics.TOP);

				// Shows the size of PacketHandler.recentObjects, or 0 when it is null.
				int countPZ = 0;
				if (PacketHandler.recentObjects != null) {
					countPZ = PacketHandler.recentObjects.size();
				}
				frameGraphics.drawString("PZ: " + countPZ, 10, 29,
						Graphics.LEFT | Graphics.TOP);
			}
			/*
			 * fps
			 */
			if (showFps) {
				frameGraphics.setClip(0, 0, 320, 240);
				// The FPS text is drawn twice, first in black one pixel lower and to the right,
				// then in green, which gives the green text a dark shadow.
				frameGraphics.setColor(0x000000);
				frameGraphics.drawString("FPS: " + Backdrop.fps, 10, 50,
						Graphics.LEFT | Graphics.TOP);

				frameGraphics.setColor(0x00ff00);
				frameGraphics.drawString("FPS: " + Backdrop.fps, 9, 49,
						Graphics.LEFT | Graphics.TOP);
			}
		}
	}

/*
 * Runs the game's shared static layer: switching screen states, the per-frame update, localized
 * string lookup, map loading and tile drawing, menus, timed messages and history notices. A screen
 * change goes through enterState, which records the previous and current state ids in intBuffer
 * and runs runPhase around the switch. Each runFrame computes the keys newly pressed this frame,
 * runs the phases and any screen shake, and then calls processFrame. Map tiles are loaded by
 * loadMapData and drawn by drawMapRegion into a 15 by 11 tile buffer that wraps around. Menus and
 * timed text share the activeMenu and timedTextDeadline fields, which isIdle reads to decide
 * whether input is free.
 */

    public static boolean toggles[];
    /**
     * tileIds holds one byte per map cell in row-major order. tileAttrs packs four 2-bit palette
     * values per byte. tileIndexes and levelData are the raw contents of map pack entries 2 and
     * 3.
     */
    static byte tileIds[], tileAttrs[], tileIndexes[];
    /**
     * Offscreen tile buffer, 360 by 264 pixels (15 by 11 tiles of 24). initBuffer points it at
     * backgroundImage.
     */
    private static Image bufferImage;
    static Graphics bufferGraphics;
    private static Sprite bufferSprite;
    static int tileId;
    static byte paletteId;
    static int resourceId, confirmMode, levelStep;
    static boolean levelStarted;
    private static short currentPage;
    public static short optionIds[];
    private static boolean secondaryFlag,
            thresholdPercent;
    static EntryInfo selectedEntry;
    public static byte lastLevelCode;
    public static boolean musicEnabled;
    /**
     * Rounded images keyed by size, capped at 10 entries.
     */
    private static Hashtable iconCache;

    /**
     * Switching to state 5 first clears map data and the state stack. runPhase(3) runs while
     * currentState still returns the old id, and runPhase(0) runs after the new id is stored. The
     * old id moves to intBuffer[0], so the previous state stays readable.
     */
    static void enterState(int stateId) {
        if (5 == stateId) {
            resetMapState();
            resetStateStack(0);
        }
        animFrame = 3;
        resetKeys();
        runPhase(3);
        bufferIndex = 1;
        intBuffer[bufferIndex - 1] = intBuffer[bufferIndex];
        intBuffer[bufferIndex] = stateId;
        drawState = 3;
        runPhase(0);
    }

    /**
     * Only acts when the current state is 22. It forces a full redraw, sets fullMapRedraw and
     * clears the screen without changing the state id.
     */
    private static void resumeIfNeeded() {
        if (intBuffer[bufferIndex] != 22) {
            return;
        }
        animFrame = 3;
        resetKeys();
        intBuffer[bufferIndex] = 22;
        drawState = 3;
        fullMapRedraw = true;
        clearScreen();
    }

    static void resumeState() { resumeIfNeeded(); }

    static int currentState() { return intBuffer[bufferIndex]; }

    public static int passThrough(int value) { return value; }

    /**
     * The pack is closed before parsing, so a parse error cannot leave it open. The entry holds an
     * int count followed by that many UTF strings. Any exception stops the loop, and the slots not
     * yet read stay null.
     */
    private static void loadStringTable(int tableId) {
        Backdrop.openResource("/1");
        byte bytes[] = Backdrop.readEntry(tableId);
        Backdrop.closeResource();
        try {
            DataInputStream dataStream = new DataInputStream(
                    new ByteArrayInputStream(bytes));
            int count = dataStream.readInt();
            textTables[tableId] = new String[count];
            for (int index = 0; index < count; index++) {
                textTables[tableId][index]
                        = dataStream.readUTF();
            }
        } catch (Exception exception) {
            return;
        }
    }

    static String text(int id) {
        return getLocalizedString(1, id);
    }

    static String localizeString(int id) {
        return getLocalizedString(0, id);
    }

    /**
     * Ids of 0 or more index textTables[tableId]. The result is "" when the table is not loaded
     * or the id is past its end. Negative ids are looked up in serverStrings instead. If that table
     * does not exist, board.sendStop() is called when a board is present and "" is returned.
     * Callers never receive null from a missing entry.
     */
    static String getLocalizedString(int tableId, int id) {
        if (id >= 0) {
            if (textTables == null
                    || textTables[tableId] == null) {
                return "";
            }
            if (textTables[tableId] != null
                    && textTables[tableId].length > id
                    && id >= 0) {
                return textTables[tableId][id];
            } else {
                return "";
            }
        } else {
            if (serverStrings == null) {
                if (board != null) {
                    board.sendStop();
                }
                return "";
            }
            String string
                    = (String) serverStrings.get(new Integer(id));
            if (string != null) {
                return string;
            } else {
                return "";
            }
        }
    }

    /**
     * Returns a pseudo-random value from low to high inclusive. For example, low=2 and high=5 give
     * i % 4 in 0..3, so the result is 2..5. When the bounds are equal, high is returned without
     * drawing a random number. A negative draw is negated before taking the modulus.
     */
    static int randomRange(int low, int high) {
        if (high != low) {
            int i = random.nextInt();
            if (i < 0) {
                i = -i;
            }
            return low + i % (high - low + 1);
        } else {
            return high;
        }
    }

    /**
     * Integer square root by the bit-by-bit method. Negative input gives 0. For example, x=100:
     * 100 < 256 gives maxExp=3 and s=0. The trial at b=8 is 64, so y=8 and x=36. At b=4 the trial
     * is 80, which is skipped. At b=2 the trial is 36, so y=10. At b=1 the trial is 21, which is
     * skipped. The result is 10.
     */
    static int sqrtFixed(long x, int frac) {
        if (x < 0L) {
            return 0;
        }
        int maxExp = 30;
        // Finds the smallest i with x < 16^i, which bounds the bit position of the largest root
        // bit at 2i-1.
        for (int i = 1; i <= 15; i++) {
            if (x < (1L << (i << 2))) {
                maxExp = (i << 1) - 1;
                break;
            }
        }
        int s;
        // For x too large for the 30-bit loop, shift x right by an even s and later shift the root
        // left by s/2. The low bits of the result are then approximate.
        if ((s = (maxExp - 1 << 1) - 30) < 0) {
            s = 0;
        } else {
            if (s % 2 != 0) {
                s--;
            }
        }
        x >>>= s;
        s >>>= 1;

        int n = Math.min(30, maxExp);
        long y = 0L;
        long b = 1 << n;
        do {
            // With b=2^n, ((2y+b)<<n) equals (y+b)^2 - y^2, so subtracting it keeps x equal to the
            // original minus y squared.
            long trial = (y << 1) + b << n--;
            if (x >= trial) {
                y += b;
                x -= trial;
            }
        } while ((b >>= 1) > 0L);

        return (int) (y << s);
    }

    /**
     * Lazily shares backgroundImage as the tile buffer, creating the back buffer first if needed.
     * Tile drawing therefore goes straight into the background image.
     */
    private static void initBuffer() {
        if (bufferImage == null) {
            if (backgroundImage == null) {
                ensureBackBuffer();
            }
            bufferImage = backgroundImage;
        }
        if (bufferGraphics == null) {
            bufferGraphics = bufferImage.getGraphics();
        }
        bufferSprite = SpriteCache.getSprite(tileId);
        fullMapRedraw = true;
    }

    public static void confirmBack() {
        // With confirmMode 0, string 248 is shown for 5000 clock units instead of pushing state
        // 58.
        if (confirmMode == 0) {
            showTextBriefly(getLocalizedString(1, 248));
            return;
        }
        keyMask = -1;
        pushState(58);
    }

    static void resetMapState() {
        for (int i = 0; i < 40; i++) {
            dataInts[i] = -1;
        }
        paletteId = 0;
        resourceId = -1;
    }

    /**
     * The pack number is 7 plus resourceId, so resourceId 3 opens "/10". Entry 0 starts with
     * column and row counts as shorts, followed by one tile id per cell. Entries 1 to 3 are copied
     * whole. The method returns 1 on an empty entry 0 or any exception, and 5 after a full load.
     */
    static int loadMapData() {
        try {
            int resourceNumber
                    = Integer.parseInt("/7".substring(1));
            Backdrop.openResource("/" + (resourceId + resourceNumber));
            byte bytes[];
            if ((bytes = Backdrop.readEntry(0)).length <= 0) {
                Backdrop.closeResource();
                return 1;
            }
            mapCols = StringUtil.readShort(bytes, 0);
            mapRows = StringUtil.readShort(bytes, 2);
            // Tiles are 24 pixels square, so 20 columns give a map 480 pixels wide.
            mapWidth = mapCols * 24;
            mapHeight = mapRows * 24;
            tileIds = copyBytes(bytes, bytes.length - 4, 4);
            bytes = Backdrop.readEntry(1);
            tileAttrs = copyBytes(bytes, bytes.length, 0);
            bytes = Backdrop.readEntry(2);
            tileIndexes
                    = copyBytes(bytes, bytes.length, 0);
            bytes = Backdrop.readEntry(3);
            levelData
                    = copyBytes(bytes, bytes.length, 0);
            Backdrop.closeResource();
        } catch (Exception unused) {
            Backdrop.closeResource();
            return 1;
        }
        return 5;
    }

    /**
     * Arguments are (source, length, offset): copies length bytes starting at source[offset] into
     * a new array.
     */
    static byte[] copyBytes(byte source[], int length, int offset) {
        byte buffer[] = new byte[length];
        System.arraycopy(source, offset, buffer, 0, length);
        return buffer;
    }

    /**
     * Draws map tiles from columns startX..endX and rows startY..endY into the tile buffer. Each
     * map cell goes to buffer slot (column % 15, row % 11). Sprites are then drawn in rectangles
     * that do not cross a buffer wrap, so each call to drawSpritesClipped sees a contiguous range.
     */
    private static void drawMapRegion(int startX, int startY,
                                      int endX, int endY) {
        int tileCacheIndex = 0;
        int columnBeforeWraparound = 0;
        int rowBeforeWraparound = 0;
        // find where the region wraps around the 15x11 tile buffer
        for (int currentRow = startY; currentRow <= endY; currentRow++) {
            int row = currentRow % 11;
            if (currentRow == startY) {
                tileCacheIndex = row;
            } else if (row < tileCacheIndex) {
                rowBeforeWraparound = currentRow - 1;
                break;
            }
        }
        for (int currentColumn = startX;
             currentColumn <= endX; currentColumn++) {
            int column = currentColumn % 15;
            if (currentColumn == startX) {
                tileCacheIndex = column;
            } else if (column < tileCacheIndex) {
                columnBeforeWraparound = currentColumn - 1;
                break;
            }
        }
        for (int currentRow = startY; currentRow <= endY; currentRow++) {
            int row = currentRow % 11;
            for (int currentColumn = startX;
                 currentColumn <= endX; currentColumn++) {
                int column = currentColumn % 15;
                int i = (currentColumn + currentRow * mapCols);

                // Tile id 0xFF marks an empty cell, which is skipped. Cells outside tileIds are
                // ignored.
                if (i >= 0 && i < tileIds.length
                        && (tileIds[i] & 0xFF) != 0xFF) {
                    // Takes the 2-bit palette of cell i, highest bits first. For example, i=5
                    // reads byte 1 shifted right by (3-1)*2=4.
                    int j = ((int) tileAttrs[i >> 2] & 0xFF)
                            >> (3 - ((i & 3)) << 1);
                    int tilePalette = ((j & 3));
                    int y = (row * 24);
                    int x = (column * 24);
                    if (bufferSprite != null) {
                        bufferGraphics.setClip(0, 0, 360, 264);
                        bufferSprite.drawTile(bufferGraphics,
                                (tileIds[i] & 0xFF), x, y,
                                tilePalette);
                    } else {
                        StringUtil.log
                                (" MAP ERROR  ResId = "
                                        + resourceId + "  TileID = "
                                        + tileId
                                        + " TilePal = "
                                        + paletteId
                                        + " MapId = "
                                        + mapId);
                    }
                }
            }
        }

        // With no wrap, sprites are drawn in one pass. A wrap on both axes splits the region into
        // four rectangles, and a wrap on one axis splits it into two.
        if (columnBeforeWraparound == 0
                && rowBeforeWraparound == 0) {
            drawSpritesClipped(bufferGraphics, startX,
                    startY, endX, endY);
        } else {
            if (columnBeforeWraparound != 0
                    && rowBeforeWraparound != 0) {
                drawSpritesClipped(bufferGraphics, startX,
                        startY, columnBeforeWraparound,
                        rowBeforeWraparound);
                drawSpritesClipped(bufferGraphics, startX,
                        rowBeforeWraparound + 1,
                        columnBeforeWraparound, endY);
                drawSpritesClipped(bufferGraphics,
                        columnBeforeWraparound + 1,
                        rowBeforeWraparound + 1,
                        endX, endY);
                drawSpritesClipped(bufferGraphics,
                        columnBeforeWraparound + 1,
                        startY, endX,
                        rowBeforeWraparound);
            } else {
                if (columnBeforeWraparound == 0) {
                    if (rowBeforeWraparound != 0) {
                        drawSpritesClipped(bufferGraphics, startX,
                                startY, endX,
                                rowBeforeWraparound);
                        drawSpritesClipped(bufferGraphics, startX,
                                rowBeforeWraparound + 1,
                                endX, endY);
                    }
                } else {
                    drawSpritesClipped(bufferGraphics, startX,
                            startY,
                            columnBeforeWraparound, endY);
                    drawSpritesClipped(bufferGraphics,
                            columnBeforeWraparound + 1, startY,
                            endX, endY);
                }
            }
        }
        // Restores the full buffer clip, because drawSpritesClipped may have narrowed it.
        bufferGraphics.setClip(0, 0, 360, 264);
    }

    /**
     * Copies the rectangle at (srcX, srcY) of the tile buffer to (dstX, dstY). It clips to the
     * destination and offsets the whole image, so only that part shows.
     */
    private static void drawClippedImage(int srcX, int srcY,
                                         int width, int height,
                                         int dstX, int dstY) {
        frameGraphics.setClip(dstX, dstY, width, height);
        frameGraphics.drawImage(bufferImage, dstX - srcX,
                dstY - srcY, 0);
    }

    static void drawIconBox(
            Graphics graphics, int x, int y,
            int width, int height, boolean selected) {

        // The frame is fixed at 19 by 19 pixels, so width, height and selected do not change the
        // output.
        drawFrameCorners(graphics, x, y, 19, 19);
    }

    static void drawFrameCorners(Graphics graphics, int x, int y,
                                 int width, int height) {
        // Corners are drawn one pixel left of x, and the right corners sit width+3 to the right.
        // For example, x=10 and width=19 put the left corners at 9 and the right corners at 31.
        int dx = x - 1;
        bgTheme.rewind();
        bgTheme.drawFrame(graphics, dx, y, 0);
        bgTheme.drawFrame(graphics, dx + width + 3, y, 1);
        bgTheme.drawFrame(graphics, dx, y + height, 2);
        bgTheme.drawFrame(graphics, dx + width + 3, y + height, 3);
    }

    public static void drawTextDialog(Graphics graphics,
                                      String title, String body) {
        // The panel height grows by 13 pixels for each of lines[0]+1 lines, plus 26. lines[0]=2
        // gives h=65 and panelY=87, vertically centered in 240. The panel spans x 97 to 223, so it
        // is centered on x=160.
        int lines[] = MenuRenderer.wrapText(body, 106);
        int h = 13 * (lines[0] + 1) + 26;
        int panelY = (240 - h) / 2;
        MenuRenderer.drawFlaggedBox(graphics, 97, panelY, 126,
                h, true, title, true);
        TextDraw.setColors(graphics, 16179625, -16777216, -1);
        MenuRenderer.drawWrapped(graphics, body, lines,
                109, panelY + 25, 0, -1, 16, false);
    }

    public static void drawTextDialogJoined(Graphics graphics,
                                            String title, String body, String key) {
        drawTextDialog(graphics, title, body + key);
    }

    /**
     * Starts each action-key set from its fixed base bit. Then, for every slot of the pending
     * action row holding one of the four consecutive codes, it adds that slot's bitMasks[i+1].
     * allActionKeys is the union of the four sets.
     */
    public static void updateFlags() {
        Battle.upKeys = 16384;
        Battle.downKeys = 32768;
        Battle.leftKeys = 4096;
        Battle.rightKeys = 8192;
        for (int i = 0; i < 8; i++) {
            if (PageCacheScreen.slots[PageCacheScreen.pendingAction][i]
                    == 536870920) {
                Battle.upKeys |= bitMasks[i + 1];
            }
            if (PageCacheScreen.slots[PageCacheScreen.pendingAction][i]
                    == 536870921) {
                Battle.downKeys |= bitMasks[i + 1];
            }
            if (PageCacheScreen.slots[PageCacheScreen.pendingAction][i]
                    == 536870922) {
                Battle.leftKeys |= bitMasks[i + 1];
            }
            if (PageCacheScreen.slots[PageCacheScreen.pendingAction][i]
                    == 536870923) {
                Battle.rightKeys |= bitMasks[i + 1];
            }
        }
        Battle.allActionKeys = Battle.upKeys
                | Battle.downKeys | Battle.leftKeys
                | Battle.rightKeys;
    }

    final void runFrame() {
        try {
            // A call that arrives while a frame is still running returns at once without touching
            // key state.
            Graphics graphics = Backdrop.backBuffer;
            if (inFrame) {
                return;
            }
            inFrame = true;
            clock = Backdrop.now();
            frameGraphics = graphics;
            // Edge detection example: the previous keys are 0b0100 and the current keys are
            // 0b0110, so keyMask is 0b0010. The snapshot is then updated for the next frame.
            keyMask = ~prevKeysHeld & keysHeld;
            prevKeysHeld = keysHeld;
            if (assertFailed) {
                frameGraphics.setColor(0xffffff);
                frameGraphics.setFont(Font.getDefaultFont());
                // Anchor 65 is BASELINE|HCENTER, so the message is centered on x=120.
                frameGraphics.drawString(assertMessage, 120,
                        160, 65);
            }
            if (!assertFailed) {
                try {
                    runPhase(1);
                    FeedbackFx.update();
                    // Screen shake: the offset comes from waves scaled by shakeAmplitude, and shakeAmplitude flips
                    // sign every frame so the view alternates sides. When the count reaches 0 the
                    // view is reset to (0, 0). Otherwise animFrame=3 forces a redraw.
                    if (shakeFrames > 0) {
                        int j;
                        j = Backdrop.curve
                                (shakeFrames * shakeScale) / shakeLength;
                        scrollView
                                (Backdrop.wave(shakeRateX * j) * shakeAmplitude,
                                        Backdrop.wave(shakeRateY * j) * shakeAmplitude);
                        shakeAmplitude = -shakeAmplitude;
                        shakeFrames--;
                        if (shakeFrames <= 0) {
                            scrollView(0, 0);
                        } else {
                            animFrame = 3;
                        }
                    }
                    runPhase(2);
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                    throwable.getMessage();
                    inFrame = false;
                    return;
                }
                frameNumber++;
                try {
                    runUpdate();
                } catch (Exception exception) {
                }
                // Name info is sent while StatsReport.dirty is still set, before StatsReport.reset runs.
                if (StatsReport.dirty) {
                    board.sendNameInfo();
                }
                StatsReport.reset();
                inFrame = false;
                return;
            }
            inFrame = false;
        } catch (Exception exception1) {
            exception1.printStackTrace();
            inFrame = false;
        }
    }

    /**
     * A chosen selectedEntry has its pageCount and infoFlags sent to the board before the level
     * restarts; on the first entry after login none is chosen and nothing is sent.
     */
    /**
     * LoadingScreen's hooks: setup when a load starts, resetLoad before the zone's sprites are
     * queued, finishLoad after the queue has run. What they did beyond the loading stages is not
     * known, so they do nothing more.
     */
    static void setup() {
    }

    static void resetLoad() {
    }

    static void finishLoad() {
    }

    /**
     * The server placed the player on the map (2112), its answer to the loading screen's 532:
     * the loading screen may leave its wait at stage 10.
     */
    static void onMapEntered() {
        LoadingScreen.loadDone = true;
    }

    public static void startGame() {
        Battle.setRunning(false);
        if (selectedEntry != null)
            board.sendPacket524(selectedEntry.pageCount,
                    (short) selectedEntry.infoFlags);
        player.restart();
        levelStarted = true;
        resumeIfNeeded();
    }

    /**
     * Returns the menu session to page 0 with all choices cleared, and requests a redraw and
     * fullMapRedraw.
     */
    public static void resetState() {
        sessionCount = -1;
        currentPage = 0;
        choiceA = false;
        choiceB = false;
        choiceC = false;
        choiceD = false;
        choiceE = false;
        choiceF = false;
        panelState = 0;
        needsRedraw = true;
        secondaryFlag = false;
        thresholdPercent = false;
        animStep = 0;
        MenuRenderer.charIndex = 0;
        animY = 50;
        sessionTime = 0L;
        isOnline = false;
        autoSaveEnabled = false;
        fullMapRedraw = true;
    }

    private static void drawMenu(Graphics graphics) {
        int i = 3;
        // Passes -1 instead of 3 to drawTitledScreen while session 2 has choiceA unset.
        if (sessionCount == 2 && !choiceA) {
            i = -1;
        }
        String s = userText;
        // The static layer is drawn through screenGraphics only when drawState is nonzero, and is
        // then marked done. Every call blits backgroundImage and redraws the two scrolling texts
        // on top.
        if (drawState != 0) {
            MenuRenderer.drawMessageScreen(screenGraphics,
                    true, 2, i, getLocalizedString(1, 256));
            canvasHost.drawFrame(screenGraphics,
                    50, 0, 0, 0);
            MenuRenderer.drawFlaggedBox
                    (screenGraphics, 60, 64, 200,
                            60, false, "", false);
            TextDraw.setColors(screenGraphics, -597591,
                    -13032703, 4);
            TextDraw.drawString
                    (screenGraphics, s,
                            159, 48, 17);
            String strings[] = new String[optionIds.length];
            for (int index = 0; index < strings.length; index++) {
                // optionIds are 1-based indexes into StatsTable.labels.
                strings[index]
                        = StatsTable.labels
                        [optionIds[index] - 1];
            }
            MenuRenderer.drawListItems
                    (screenGraphics, 60, 128,
                            200, 60, 20, 7, 16,
                            currentPage, carouselCount,
                            strings);
            drawState = 0;
            screenGraphics.setColor(0);
        }
        graphics.drawImage(backgroundImage, 0, 0, 0);
        String publisher = urlText;
        TextDraw.setColors(graphics, 16179625, -16777216, -1);
        MenuRenderer.drawScrollingText(graphics,
                publisher,
                MenuRenderer.wrapText(publisher, 180),
                69, 65, 190, 57, 0, 4, 4, false);
        TextDraw.setColors(graphics, 16179625, -16777216, -1);
        // A missing choice for the current page shows as empty text.
        String choiceText = choices[currentPage] != null
                ? choices[currentPage] : "";
        MenuRenderer.drawScrollingText(graphics, choiceText,
                MenuRenderer.wrapText(choiceText, 165),
                69, 160, 180, 40, 0, 3, 4, false);
    }

    /**
     * Chooses one feedback code by priority, and only while in play. Auto-save gives 3. A changed
     * level code, any of flags 1, 2, 4 or 8, or flag 262144 gives 1. Flag 16 gives 2. Everything
     * else, including not being in play, gives 0.
     */
    public static void updateScreenState() {
        if (currentState() == 22) {
            if (autoSaveEnabled) {
                FeedbackFx.show(3);
                return;
            }
            if (lastLevelCode
                    != player.levelCode || hasAnyFlag()
                    || hasFlag(262144)) {
                FeedbackFx.show(1);
                return;
            }
            if (hasFlag(16)) {
                FeedbackFx.show(2);
                return;
            }
        }
        FeedbackFx.show(0);
    }

    /**
     * playerLevel is used as a bit set: setFlag ORs bits in and hasFlag tests them.
     */
    static void setFlag(int flag) {
        playerLevel |= flag;
    }

    static void clearFlag(int flag) {
        playerLevel &= ~flag;
    }

    static boolean hasAnyFlag() {
        return hasFlag(1) | hasFlag(2)
                | hasFlag(4) | hasFlag(8);
    }

    static boolean hasFlag(int flag) {
        if ((playerLevel & flag) != 0) {
            return true;
        } else {
            return false;
        }
    }

    public static void resetTimer() {
        dialogStartTime = clock;
    }

    public static void startLevel() {
        hideOverlay();
        resumeIfNeeded();
        resetStateStack(28);
        sessionCount = 1;
    }

    /**
     * Every entry is added to effectList. Entries in category 1 get no sprite and no marker. Other
     * entries load sprite and frame 26, and get a marker right away when visible.
     */
    public static void addInfoEntry(
            byte flags, int x, int y, int pageCount,
            String subtitle, String title,
            byte category, boolean visible) {
        EntryInfo entryInfo;
        (entryInfo = new EntryInfo()).infoFlags = flags;
        entryInfo.category = category;
        entryInfo.pageCount = pageCount;
        entryInfo.originX = x;
        entryInfo.originY = y;
        entryInfo.extraFlag = -20;
        entryInfo.title = title;
        entryInfo.subtitle = subtitle;
        entryInfo.visible = visible;
        effectList.addElement(entryInfo);
        if (category == 1) {
            return;
        }
        entryInfo.sprite
                = BaseScreen.loadSprite(26);
        entryInfo.updateClip
                (BaseScreen.frameBounds(26));
        entryInfo.updateBounds();
        if (entryInfo.visible) {
            addEntryMarker(entryInfo);
        }
    }

    /**
     * The marker is an actor of type 3 with sprite 27, placed at the entry's origin. Setting
     * hidden afterwards makes repeat calls add no second marker. Category 1 entries never get one.
     */
    public static void addEntryMarker(
            EntryInfo entryInfo) {
        if (entryInfo.hidden) {
            return;
        }
        if (entryInfo.category == 1) {
            return;
        }
        Actor actor;
        (actor = new Actor()).actorType = 3;
        actor.originX = entryInfo.originX;
        actor.originY = entryInfo.originY;
        actor.extraFlag = 0;
        actor.sprite =
                BaseScreen.loadSprite(27);
        actor.updateClip
                (BaseScreen.frameBounds(27));
        actor.updateBounds();
        effectList.addElement(actor);
        entryInfo.hidden = true;
    }

    private static void drawLabelValueRows(Graphics graphics,
                                           int x, int y, int extra,
                                           String labels[], int values[],
                                           boolean stacked) {
        // The row count comes from values, so labels must be at least that long.
        if (labels == null) {
            return;
        }
        if (values == null) {
            return;
        }
        int count = values.length;
        for (int index = 0; index < count; index++) {
            // Rows are 16 pixels apart, or 32 when stacked with the value 16 pixels under its
            // label. For example, index 2 stacked gives rowY=y+64 and valueY=y+80. When not
            // stacked, the value follows the label's width on the same line.
            int rowY = stacked ? y + (index * 2 << 4)
                    : y + (index << 4);
            TextDraw.setColors(graphics, 16179625, -1, -1);
            TextDraw.drawString(graphics, labels[index], x, rowY, 4);
            int labelWidth = TextDraw.stringWidth
                    (labels[index]);
            TextDraw.setEffect(3);
            TextDraw.setSpacing(5);
            int valueY = rowY + (stacked ? 16 : 0);
            int valueX = stacked ? x : x + labelWidth;
            TextDraw.drawString(graphics, "" + values[index],
                    valueX, valueY, 4);
            TextDraw.setSpacing(0);
        }

        TextDraw.setFont((byte) 1);
    }

    /**
     * A history notice is added only on an actual change, so repeat calls add nothing.
     * disableMusicFlag works the same way.
     */
    public static void enableMusicFlag() {
        String s;
        if (!musicEnabled) {
            musicEnabled = true;
            s = getLocalizedString(1, 271);
            addHistoryEntry(s, false);
        }
    }

    public static void disableMusicFlag() {
        String s;
        if (musicEnabled) {
            musicEnabled = false;
            s = getLocalizedString(1, 272);
            addHistoryEntry(s, false);
        }
    }

    /**
     * The key is fixed at 34 whatever the slot, so every call draws the same 34 by 13 image
     * centered on (x, y). The cache stops growing at 10 images.
     */
    static void drawCachedIcon(
            Graphics graphics, int slot, int x, int y) {
        int key = 34;
        if (iconCache == null) {
            iconCache = new Hashtable(10);
        }
        Image image;
        if ((image = (Image) iconCache.get
                (new Integer(key))) == null) {
            image = createRoundedImage(key);
            if (iconCache.size() < 10) {
                iconCache.put(new Integer(key),
                        image);
            }
        }
        graphics.drawImage(image, x, y, 3);
    }

    private static Image createRoundedImage(int size) {
        int width = size;
        // The height is two fifths of the size, so 34 gives 68/5 = 13.
        int height = (size << 1) / 5;
        Image image = Image.createImage(width, height);
        Graphics graphics = image.getGraphics();
        graphics.setColor(0xff00ff);
        graphics.fillRect(0, 0, width, height);
        graphics.setColor(0x260c09);
        graphics.fillRoundRect(0, 0, width, height,
                width, height);
        // Reuses the shared Sprite.pixelBuffer, which must hold at least width*height ints.
        int pixels[] = Sprite.pixelBuffer;
        image.getRGB(pixels, 0, width, 0, 0,
                width, height);
        // Compares against the device's displayed form of the magenta fill, so background pixels
        // are recognized after color reduction. They become fully transparent, and the rest keep
        // their color with alpha 0x64.
        int displayColor = graphics.getDisplayColor(0xff00ff);
        for (int index = 0;
             index < width * height; index++) {
            if ((pixels[index] & 0xffffff) != displayColor) {
                pixels[index] = 0x64000000
                        | (pixels[index] & 0xffffff);
            } else {
                pixels[index] = 0;
            }
        }

        image = Backdrop.createRgbImage(pixels, width, height, true);
        return image;
    }

    static void resetLevel() {
        player.restart();
        levelStep = 0;
        resetStateStack(30);
    }

    public static void showMessage(String text) {
        addHistoryEntry(text, false);
    }

    /**
     * entry must not be null, since equals is called on it, and an empty entry is dropped. The
     * entry is wrapped in a caret-separated record and shown as a kind-1 notice once NoticeList
     * accepts it. With persist, the record is also written to buckets 7 and 0, and both rings
     * advance with a size of 30.
     */
    public static void addHistoryEntry(String entry, boolean persist) {
        if (entry.equals("")) {
            return;
        }
        if (!NoticeList.isValidEntry(
                "0^7^^" + entry + "^" + -1 + "^" +
                        -1 + "^" + -1 + "^" + 0 + "^" +
                        "" + "^" + -1 + "^" + -1)) {
            return;
        }
        NoticeList.addNotice(1, "0^7^^" + entry + "^" + -1 +
                "^" + -1 + "^" + -1 + "^" + 0 + "^" + "" +
                "^" + -1 + "^" + -1);
        if (persist) {
            NoticeList.entryBuckets[7][NoticeList.entryWriteIndex[7]]
                    = "0^7^^" + entry + "^" + -1 + "^" + -1 +
                    "^" + -1 + "^" + 0 + "^" + "" + "^" + -1 + "^" + -1;
            NoticeList.entryBuckets[0][NoticeList.entryWriteIndex[0]]
                    = "0^7^^" + entry + "^" + -1 + "^" + -1 +
                    "^" + -1 + "^" + 0 + "^" + "" + "^" + -1 + "^" + -1;
            NoticeList.advanceRing(NoticeList.entryReadIndex,
                    NoticeList.entryWriteIndex,
                    NoticeList.entryWrapped, 7, 30);
            NoticeList.advanceRing(NoticeList.entryReadIndex,
                    NoticeList.entryWriteIndex,
                    NoticeList.entryWrapped, 0, 30);
        }
    }

    /**
     * Input is free only when no menu is open and no timed text is pending.
     */
    public static boolean isIdle() {
        if (!isDialogOpen() && !isTimerActive()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * The message a screen shows in its own dialog (TeamMenu state 11) is dismissed with the
     * confirm keys.
     */
    static boolean messageDismissed() {
        return isKeyPressed(196608);
    }

    /**
     * The server list takes input only while no game link is open, so going back to it closes
     * the link.
     */
    static void refreshServers() {
        LoginScreen.closeSession();
    }

    /**
     * Sound was switched on: the world's feedback sound plays again on its next change.
     */
    static void resetSound() {
        FeedbackFx.reset();
    }

    static void drawSprite(Sprite sprite, Graphics graphics, int frame, int x, int y, int flags) {
        sprite.drawFrame(graphics, frame, x, y, flags);
    }

    /**
     * Called after the login request (LoginScreen action 3) and the account requests (12 to 15)
     * are sent. The replies drive what follows, so there is nothing known to keep here.
     */
    static void onLoginSent() {
    }

    static void onRequestSent() {
    }

    public static void resetDialog() {
        dialogButtonsIds = null;
        menuItemLabels = null;
        activeMenu = -1;
        menuTitleB = null;
        menuTitleA = null;
        selectedButtonPosition = 0;
        menuDeadline = 0L;
        menuOwner = null;
        menuHandled = false;
    }

    public static boolean openMenuIndexed(int menuId, String titleA,
                                          String titleB, int defaultSelection) {
        return openMenuIndexed(menuId, titleA, titleB, defaultSelection, -1L);
    }

    /**
     * Refuses when a dialog is already open or menuId is outside 0..28. The selection is the
     * position of defaultSelection among the row's string ids, or 0 if absent. For example, the
     * row {5, 9, 12} with default 9 selects 1, and default 7 selects 0. A negative timeout means
     * no deadline.
     */
    public static boolean openMenuIndexed(int menuId, String titleA,
                                          String titleB, int defaultSelection, long timeout) {
        int i = 0;
        boolean flag = false;
        if (isDialogOpen()) {
            return false;
        }
        if (menuId < 0 || menuId >= 29) {
            return false;
        }
        activeMenu = menuId;
        dialogButtonsIds = buttonIdTable[menuId];
        menuItemLabels = new String[dialogButtonsIds.length];
        for (i = 0; i < dialogButtonsIds.length; i++) {
            menuItemLabels[i] = getLocalizedString(0, dialogButtonsIds[i]);
        }

        menuTitleA = titleA;
        menuTitleB = titleB;
        i = defaultSelection;
        flag = false;
        int j = 0;
        do {
            if (j >= dialogButtonsIds.length) {
                break;
            }
            if (dialogButtonsIds[j] == i) {
                flag = true;
                selectedButtonPosition = j;
                break;
            }
            j++;
        } while (true);
        if (!flag) {
            selectedButtonPosition = 0;
        }
        if (timeout < 0L) {
            menuDeadline = -1L;
        } else {
            menuDeadline = clock + timeout;
        }
        resetKeys();
        return true;
    }

    /**
     * An open dialog is replaced when allowOverride is 0 and kept when it is nonzero. items and
     * callbackIds are used as given and must be parallel. The deadline is always clock+timeout.
     */
    public static boolean openCustomMenu(
            int frames, String titleA, String titleB,
            String items[], int callbackIds[],
            long timeout, Actor2 owner,
            byte allowOverride) {
        if (isDialogOpen()) {
            if (allowOverride != 0) {
                return false;
            }
            resetDialog();
            animFrame = 3;
        }
        menuOwner = owner;
        frameCount = frames;
        activeMenu = 25;
        dialogButtonsIds = callbackIds;
        menuItemLabels = items;
        menuTitleA = titleA;
        menuTitleB = titleB;
        menuDeadline = clock + timeout;
        resetKeys();
        return true;
    }

    public static void closeDialog() {
        resetDialog();
        animFrame = 3;
    }

    public static boolean isDialogOpen() {
        if (activeMenu != -1) {
            return true;
        } else {
            return false;
        }
    }

    private static void resetPending() {
        timedText = null;
        timedTextDeadline = 0L;
        drawState = 3;
        animFrame = 3;
    }

    /**
     * Shows text that expires 5000 clock units later, with pending id 0.
     */
    public static void showTextBriefly(String text) {
        showTimedText(text, 0, 5000);
    }

    /**
     * The duration argument is stored as the pending id, and the text gets no deadline, so it
     * stays until clearPending.
     */
    public static void showTextFor(String text,
                                   int duration) {
        showTimedText(text, duration, -1);
    }

    public static void showTimedText(
            String text, int count, int timeout) {
        fullMapRedraw = true;
        drawState = 3;
        animFrame = 3;
        timedText = text;
        if (timeout < 0) {
            timedTextDeadline = -1L;
        } else {
            timedTextDeadline = clock + timeout;
        }
        pendingId = count;
    }

    public static int getPendingId() {
        return pendingId;
    }

    /**
     * The packet handlers' step once a request is answered: it also hides the waiting overlay
     * (showOverlay(0)) the screens show when they send one.
     */
    public static void clearPending() {
        resetPending();
        hideOverlay();
    }

    /**
     * Also true for text with no deadline (-1). Only resetPending sets the deadline back to 0.
     */
    public static boolean isTimerActive() {
        if (timedTextDeadline != 0L) {
            return true;
        } else {
            return false;
        }
    }

/*
 * Holds the shared static UI state for the game's screens: a loading overlay, tutorial step
 * tracking, table-driven menus, option dialogs, a paged score table and paged wrapped text. Menu
 * selections go through handleMenuAction, which turns each item id into a packet sent through
 * board, a state-stack change, or another menu; goBackMenu maps each menu id to its parent.
 * Showing or hiding the overlay sets drawState and animFrame to 3 and sets fullMapRedraw. The
 * score table and text pagers share one rule: a ceiling division of an item count by a page size.
 */

	public static boolean whetherPause;

	public static Animation bgAnim;

	public static Animation overlayAnim;

	static String pendingText;

	static int pendingValue;

	public static Image screenImage;

	public static Vector localList;

	public static int remaining;

	public static String infoTitle;

	public static int[] optionFlags;

	public static byte fadeOffset;

	static int[] extraValues;

	public static ViewPanel mainPanel;

	public static ViewPanel sidePanel;

	public static boolean isLogRegion;

	public static int itemBindIndex;

	public static int walkThroughTableId;

	public static Vector logList;

	static int loadingTicks;

	public static int selectedBit;

	public static Vector battleList;

	static int stepCounter;

	public static boolean featureLocked;

	public static Animation hintArrow;

	public static boolean hintsDirty;

	public static boolean useAltCloseLabel;

	private static int dialogOptionCount;

	private static int dialogHeight;

	private static int dialogButton1;

	private static int dialogButton2;

	private static int dialogSingleButton;

	private static int dialogWidth;

	public static int rankMode;

	private static int scorePage;

	private static int scorePageCount;

	public static int linesPerPage;

	private static int layoutWidth;

	public static int textCursor;

	// Loading text followed by 0 to 3 animated dots
	private static void drawLoadingOverlay(Graphics g) {
		if (!overlayVisible) {
			return;
		}
		TextDraw.setColors(g, 0, 0, -1);
		// Cycles 0 to 3 dots, changing every 10 ticks: at 25 ticks 25/10=2, 2%4=2 dots; at 40
		// ticks 4%4=0 dots. showOverlay zeroes loadingTicks so each overlay starts with none.
		int dots = loadingTicks / 10 % 4;
		String text = "" + getLocalizedString(1, 277);
		for (int i = 0; i < dots; i++) {
			text = text + "\u3002";
		}
		MenuRenderer.drawInfoPanel(g, text, 140, 30, false, null, true);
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
		fullMapRedraw = true;
	}

	public static void showLoading() {
		showOverlay(0);
	}

	public static void hideOverlay() {
		// Returns early so hiding an overlay that is not shown leaves drawState, animFrame and
		// fullMapRedraw untouched.
		if (!overlayVisible)
			return;

		// Only kind 8 has a side effect beyond this class when it closes.
		if (overlayKind == 8)
			Holder.state = 0;

		overlayVisible = false;
		overlayKind = 0;

		drawState = 3;
		animFrame = 3;
		fullMapRedraw = true;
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
			Graphics g = frameGraphics;
			boolean isLeft = (tutorialSteps[0] == 0);
			if (stateStack[stateIndex] == 30) {
				hintArrow.rewind();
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
				&& (tutorialStep << 1) < tutorialSteps.length) {
			// For step 1 this reads the pair at indices 1 and 2. Kinds 128 and 130 draw a button,
			// and the clip is then reset to the full 320x240 area so later drawing is not cut off.
			if (tutorialSteps[(tutorialStep << 1) - 1] == 128
					|| tutorialSteps[(tutorialStep << 1) - 1] == 130) {
				int offset = tutorialSteps[tutorialStep << 1];
				if (offset < limit) {
					drawState = 3;

					MenuRenderer.drawSlotBox(g, x, y + 2, h, w, 1);

					g.setClip(0, 0, 320, 240);
				}
			}
		}
	}

	public static void drawTutorialMarker(Graphics g, int limit) {
		if (tutorialActive && tutorialSteps != null && tutorialStep > 0 && (tutorialStep << 1) < tutorialSteps.length) {
			// Kind 129 marks a list row instead of a button; the offset is drawn only when it is
			// below limit.
			if (tutorialSteps[(tutorialStep << 1) - 1] == 129) {
				int offset = tutorialSteps[tutorialStep << 1];
				if (offset < limit) {
					MenuRenderer.drawMenuCursor(g, limit, 135, offset);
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
		// listLevels is assigned this table row itself, not a copy, and the cursor starts at 0;
		// state 10 then shows the menu.
		int[] levels = menuTables[menuId];

		currentMenu = menuId;
		listSelection = 0;
		listLevels = levels;
		listShowsIds = true;

		resetStateStack(10);
	}

	public static void openSettingsMenu(int menuId) {
		int[] levels = { 85, 86, 87, 92, 108, 39 };

		// The cast throws ClassCastException unless activeDialog holds a Battle.
		Holder.open((Battle) activeDialog,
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

		listLevels = new int[levels];
		listLabels = new String[levels];

		for (int ih = 0; ih < levels; ++ih) {
			if (ih == levels - 1) {
				listLevels[ih] = 16777230;

				listLabels[ih] = getLocalizedString(1, 14);
			} else {

				listLevels[ih] = entryScores[ih];

				listLabels[ih] = "" + (ih + 1) + "."
						+ entryNames[ih];
			}
		}
		listSelection = 0;
		// Menu 17 marks this built list; handleMenuAction checks for it before the shared switch.
		currentMenu = 17;
		listShowsIds = false;
		resetStateStack(10);
	}

	static void openStartMenu() {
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
			clearState();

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
			advanceTutorial(listSelection);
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
				clearState();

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
				board.sendPacket3006(415);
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
				Holder.battle = player;
				board.sendPacket3006(402);

				clearState();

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
				showTextBriefly(getLocalizedString(0, 385));

				clearState();
				break;
			case 11:
				board.sendFlush(3300);

				clearState();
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
				ItemMenu.setColumns(
						new String[] { getLocalizedString(1, 670),
								getLocalizedString(1, 291),
								getLocalizedString(1, 671) },
						new int[] { 2, 1, 3 }, 0);
				ItemMenu.listType = 0;
				ItemMenu.title = getLocalizedString(1, 672);
				ItemMenu.subtitle = getLocalizedString(1, 673);
				for (int i = 0; i < Skill.skills.size(); i++) {
					Skill skill = (Skill) Skill.skills.elementAt(i);
					if (skill != null) {
						if (!skill.isGlobalSkill()) {
							String[] params = new String[3];
							params[0] = "" + skill.iconId;
							params[1] = "" + skill.kind;
							params[2] = "" + skill.name;
							ItemMenu.addItem(params, skill.skillId,
									skill.label);
						}
					}
				}
				resetStateStack(56);
				break;
			case 26:
				resetStateStack(59);
				PageCacheScreen.show(true);
				break;
			case 27:
				resetStateStack(43);
				OptionsMenu.setMenuMode(1);
				break;
			case 28:
				Holder.battle = player;
				board.sendPacket3006(271);

				clearState();

				resetStateStack(30);
				tutorialStep = 0;
				break;
			case 29:
				board.sendPing();
				break;
			case 30:
				board.sendFlush(3000);
				showOverlay(0);
				break;
			case 31:
				resetStateStack(76);
				// Pages the player's timed buffs seven per page through setLevelOffset.
				Reminder.listSize = player.buffs.size();
				setLevelOffset(Reminder.listSize, 7);
				break;
			case 32:
				Holder.battle = player;
				board.sendPacket3006(409);

				clearState();

				resetStateStack(30);
				tutorialStep = 0;
				break;
			case 33:
				openMenu(11);
				break;
			case 34:
			case 36:
			case 37:
				showTextBriefly(getLocalizedString(0, 386));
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
					showTextBriefly(getLocalizedString(0, 157));
					break;
				}

				Battle battle = BaseScreen.findInList(battleList,
						player.partyIndex);
				if (battle != null) {
					battle.savedState = player.savedState;
				}

				resetStateStack(81);
				Holder.setMode((byte) 0);
				break;
			}
			case 42: {
				if (!Battle.canStart()) {
					showTextBriefly(getLocalizedString(0, 157));
					break;
				}

				resetStateStack(81);
				Holder.setMode((byte) 0);
				break;
			}
			case 43:
				if (featureLocked) {
					addHistoryEntry(getLocalizedString(1, 522), true);
					clearState();
					break;
				}
				if (!Battle.canStart() && !Battle.canStart()) {
					showTextBriefly(getLocalizedString(0, 157));
				}
				break;
			case 44:
				// Cases 35, 38, 44, 52 and 58 clear the text pager before sending a byte-range
				// request and showing the loading overlay.
				resetTextState();
				board.sendByteRange((byte) 2, 0, Holder.slotValues[1]);
				showOverlay(0);
				break;
			case 45:
				openMenu(9);
				break;
			case 46:
				switch (player.status) {
					case 0:
						showTextBriefly(getLocalizedString(1, 668));
						break;
					case 1:
					case 2: {
						Holder.battle = player;
						board.sendPacket3006(408);
						ResultView.open();

						clearState();

						resetStateStack(30);
						tutorialStep = 0;
						break;
					}
					default: {
						showTextBriefly(getLocalizedString(1, 669));
					}
				}
				break;
			case 47:
				if (player.status == 0) {
					showTextBriefly(getLocalizedString(1, 675));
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
						+ StringUtil.format(getLocalizedString(1, 680), TowerInfo.reward)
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
				if (player.status == 0) {
					showTextBriefly(getLocalizedString(1, 675));
				} else if (player.status == 1) {
					showTextBriefly(getLocalizedString(1, 676));
				} else {
					pushState(80);
				}
				break;
			case 49:
				// Cases 49 and 50 differ only in TowerInfo.mode, 1 or 0; both send it, reset the
				// stage to 1, refresh and move to state 60.
				TowerInfo.mode = 1;
				board.sendByteRangeB((byte) TowerInfo.mode, 0, 6);
				showOverlay(0);
				TowerInfo.stage = 1;
				TowerInfo.refresh();
				resetStateStack(60);
				break;
			case 50:
				TowerInfo.mode = 0;
				board.sendByteRangeB((byte) TowerInfo.mode, 0, 6);
				showOverlay(0);
				TowerInfo.stage = 1;
				TowerInfo.refresh();
				resetStateStack(60);
				break;
			case 51:
				resetStateStack(81);
				Holder.setMode((byte) 2);
				break;
			case 52:
				resetTextState();
				board.sendByteRange((byte) 3, 0,
						Holder.slotValues[3]);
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
				board.sendPacket2403();
				showOverlay(0);
				break;
			case 61:
				showTextBriefly(getLocalizedString(1, 674));
				break;
			case 62:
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
				OptionsMenu.setMenuMode(0);
				break;
			case 67:
				board.sendGoto(10005);
				break;
			case 68:
				ChatManager.openForm((byte) 28);
				break;
			case 69:
				resetStateStack(44);
				// Starts the guide at its first level, wrapped to width 190 with 10 lines per
				// page.
				OptionsMenu.levelIndex = 0;
				setWrappedText(
						getLocalizedString(0,
								OptionsMenu.levelTextIds[OptionsMenu.levelIndex]),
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
				countY = 1;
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
				ChatManager.openForm((byte) 52);
				break;
			case 80:
				Settings.level = 1;
				ChatManager.openForm((byte) 52);
				break;
			case 81:
				Settings.level = 2;
				ChatManager.openForm((byte) 52);
				break;
			case 82:
				Settings.level = 3;
				ChatManager.openForm((byte) 52);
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
		if (player.status != 1
				&& player.status != 2
				&& player.status != 3) {
			addHistoryEntry(getLocalizedString(1, 686), false);
			return;
		}
		board.sendExit(idx);
		addHistoryEntry(getLocalizedString(0, 284), true);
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
		int count = NoticeList.dialogues.size();
		if (count > 0) {
			// Only the most recently added dialogue is drawn.
			NoticeList dialogue = (NoticeList) NoticeList.dialogues.elementAt(count - 1);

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
				MenuRenderer.drawMenu(g, dialogTitle,
						options, countY, 140, true,
						getLocalizedString(1, 689), true);
			} else {
				// A null dialogue gets a single fixed option.
				dialogOptionCount = 1;
				String[] options = { getLocalizedString(0, 2) };
				MenuRenderer.drawMenu(g, dialogTitle,
						options, countY, 140, true,
						getLocalizedString(1, 689), true);
			}
			// Soft keys are drawn only when at least one dialogue exists.
			MenuRenderer.drawHeader(g, 2, 38);
		}
	}

	private static void drawQuickGuide(Graphics g) {
		if (NoticeList.items != null && NoticeList.items.size() > 0) {
			int size = NoticeList.items.size();
			// One option per quick item plus a close option at the end; a null item leaves its
			// slot null.
			dialogOptionCount = size + 1;
			String[] options = new String[dialogOptionCount];
			options[dialogOptionCount - 1] = getLocalizedString(0, 39);
			for (int i = 0; i < size; i++) {
				Item item = (Item) NoticeList.items.elementAt(i);
				if (item != null) {
					options[i] = item.text;
				}
			}
			MenuRenderer.drawMenu(g, " ", options, countY,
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
		countY = 0;
		dialogSingleButton = singleButton;

		whetherPause = false;
		clearState();

		resetStateStack(69);
	}

	public static void resetAll() {
		// Clears the scene, session and caches, then returns to the main menu in mode 4 before
		// closing the connection.
		shutdown();
		showMainMenu();
		enterState(4);

		isLoaded = false;

		if (board != null) {
			board.disconnect();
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
		return GameConfig.websiteUrl;
	}

	public static void resetScoreList() {
		hideOverlay();

		pushState(66);

		// Ceiling of entryCount/4: 9 entries give 2+1=3 pages, 8 give 2, and 0 give 0.
		scorePageCount = (entryCount / 4)
				+ (entryCount % 4 == 0 ? 0 : 1);
		scorePage = 0;
	}

	private static void drawScoreTable(Graphics g) {

		MenuRenderer.drawLabelOpt(g, -1, 3, headerText);

		MenuRenderer.drawScrollBackdrop(g);

		canvasHost.drawFrame(screenGraphics, 6,
				(320 - canvasHost.frameWidth(6)) >> 1, 43, 0);

		for (int i = 0; i < footerLabels.length; i++) {
			// Footer labels equal to localized string 299 are skipped; mode 255 places the others
			// on the alternate columns.
			if (!footerLabels[i].equals(getLocalizedString(1, 299))) {
				g.setColor(0xf6e1a9);
				if (rankMode == 255) {
					TextDraw.drawString(g, footerLabels[i],
							MenuLayout.columnXAlt[i], 49, 0);
				} else {
					TextDraw.drawString(g, footerLabels[i],
							MenuLayout.columnX[i], 49, 0);
				}
			}
		}

		MenuRenderer.drawRimmedBox(g, 40, 70, 240, 132, 4);

		canvasHost.drawFrame(g, 90, 0, 0, 0);

		int row = 0;
		// Four rows per page: page 2 covers entries 8 to 11, drawn 33 pixels apart from y=78.
		// Indices at or past entryCount are not drawn.
		int startIndex = (scorePage << 2);

		for (int i = 0; i < 4; i++) {
			int screenEntryIndex = startIndex + i;
			if (screenEntryIndex < entryCount) {
				TextDraw.setColors(g, 0xffffff, 0, -1);
				if (rankMode == 255) {
					// Mode 255 shows time, level and bonus. The stored time is multiplied by 1000
					// before formatting, so it is held in seconds.
					TextDraw.drawString(g,
							StringUtil.formatTime(
									entryTimes[screenEntryIndex] * 1000L,
									true),
							MenuLayout.columnXAlt[0], 78 + (i * 33), 0);
					TextDraw.drawString(g, entryLevels[screenEntryIndex]
							+ "", MenuLayout.columnXAlt[1],
							78 + (i * 33), 0);

					TextDraw.drawString(g, entryBonus[screenEntryIndex] + "",
							MenuLayout.columnXAlt[2],
							78 + (i * 33), 0);
				} else {
					g.setClip(0, 0, 320, 240);

					TextDraw.drawString(g, "" + (screenEntryIndex + 1) + ".",
							MenuLayout.columnX[0], 78 + (i * 33), 0);

					// Mode 1 hides the rank column and widens the text column up to columnX[3].
					if (rankMode != 1) {
						TextDraw.drawString(g,
								entryRanks[screenEntryIndex] + "",
								MenuLayout.columnX[2] + 5,
								78 + (i * 33), 0);
					}

					int textX = MenuLayout.columnX[1] - 10;
					int textY = 78 + (i * 33);
					int maxWidth = (MenuLayout.columnX[2] + 5) - textX;
					if (rankMode == 1) {
						maxWidth = MenuLayout.columnX[3] - textX;
					}

					if (g.getFont().stringWidth(entryTexts[screenEntryIndex]) > maxWidth) {
						row++;
					}

					int includeRationFlag = 0;
					if (row == 1)
						includeRationFlag = row;

					TextDraw.setFont((byte) 0);
					TextDraw.setFont((byte) 0);
					MenuRenderer.drawClippedText(g, entryTexts[screenEntryIndex], textX, textY,
							maxWidth, 33,
							includeRationFlag, (byte) 0, true, 0);
					TextDraw.setFont((byte) 1);
				}
			}
		}
		// The page label shows only when there is more than one page, for example page 1 of 3 as
		// "(1/3)".
		if (scorePageCount > 1) {
			String pageLabel = getLocalizedString(1,
					231);

			MenuRenderer.drawHighlightedLine(g, pageLabel + "(" + (scorePage + 1)
					+ "/" + scorePageCount + ")", 42, 220, 236, 18,
					223);
		}
	}

	public static void resetTextState() {
		pageText = "";
		charOffset = 0;
		pageCount = 0;
		pageIndex = 0;
		linesPerPage = 0;
	}

	public static int getSelectedIndex() {
		// Combines page and line: page 2 at 7 lines per page with charOffset 3 gives 2*7+3=17.
		return pageIndex
				* linesPerPage + charOffset;
	}

	public static void setWrappedText(String text, int width, int lines) {
		resetTextState();
		textCursor = 0;

		pageText = text;
		layoutWidth = width;
		linesPerPage = lines;

		// Element 0 of the returned array is used as the total line count.
		int[] pageInfo = MenuRenderer.wrapText(pageText, layoutWidth);

		int total = pageInfo[0];
		// Ceiling of total/lines: 23 lines at 10 per page give 3 pages. lines must be non-zero, or
		// the division throws ArithmeticException.
		pageCount = total
				/ lines + (total % lines == 0 ? 0 : 1);
		pageIndex = 0;
		charOffset = 0;
		drawState = 3;
	}

	public static void setLevelOffset(int count, int perPage) {
		resetTextState();
		linesPerPage = perPage;

		// Same ceiling rule applied to item counts: 15 members at 7 per page give 3 pages.
		// layoutWidth and pageText are left as resetTextState and earlier calls set them.
		pageCount = count
				/ perPage + (count % perPage == 0 ? 0 : 1);
		pageIndex = 0;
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

/*
 * Keeps static UI state for a paged text view, a hint box, a seven-row options menu and on-screen
 * actors, and draws them. navigate reads keys to move pageIndex and charOffset and sets drawState
 * to 3 after any change. drawPage then draws the linesPerPage lines of pageText that belong to
 * pageIndex. initMenu fills the menu fields that drawChoiceMenu reads. updateSprites spreads clip areas
 * from moving actors onto overlapping overlayList actors, and paintSprites draws actors offset by
 * the camera.
 */

   static byte layoutMode;
   public static int hintX;
   public static int hintY;
   public static int hintWidth;
   public static int hintLineCount;
   public static int hintScroll;
   public static int[] hintValues;
   public static boolean hintShown;
   /**
    * Inclusive range for the bonus labels built in initMenu; maxBonus must be at least minBonus -
    * 1 or the label array size is negative.
    */
   public static int maxBonus;
   public static int minBonus;
   private static boolean menuVisible;
   private static String choiceMenuTitle;
   private static byte[] menuValues;
   private static byte menuChoiceCursor;

   public static void navigate(boolean alternate, boolean resetScroll) {
      // The alternate flag picks which key masks count as next and previous page.
      boolean nextPressed = alternate ? isKeyPressed(2048) : isKeyPressed(8256);
      boolean prevPressed = alternate ? isKeyPressed(1024) : isKeyPressed(4112);
      // Page flips happen only with more than one page and wrap at both ends, e.g. pageCount 3,
      // pageIndex 0, previous gives 2.
      if (pageCount > 1) {
         if (prevPressed) {
            if (--pageIndex < 0) {
               pageIndex = pageCount - 1;
            }

            charOffset = 0;
            if (resetScroll) {
               MenuRenderer.resetScroll();
            }

            // Returning here stops the line-scroll keys from also acting in the same call.
            drawState = 3;
            return;
         }

         if (nextPressed) {
            if (++pageIndex >= pageCount) {
               pageIndex = 0;
            }

            charOffset = 0;
            if (resetScroll) {
               MenuRenderer.resetScroll();
            }

            drawState = 3;
            return;
         }
      }

      // Line scrolling happens only when resetScroll is set.
      if (!resetScroll) {
         return;
      }

      if (isKeyPressed(16388)) {
         if (--charOffset < 0) {
            if (pageIndex > 0) {
               pageIndex--;
            }

            charOffset = linesPerPage > 0 ? linesPerPage - 1 : 0;
         }

         if (resetScroll) {
            MenuRenderer.resetScroll();
         }

         drawState = 3;
      } else if (isKeyPressed(33024)) {
         if (++charOffset >= linesPerPage) {
            if (pageIndex < pageCount - 1) {
               pageIndex++;
            }

            charOffset = 0;
         }

         if (resetScroll) {
            MenuRenderer.resetScroll();
         }

         drawState = 3;
      }
   }

   public static void drawPage(Graphics graphics, int x, int y, boolean selected) {
      drawPage(graphics, x, y, selected, 16);
   }

   public static void drawPage(Graphics graphics, int x, int y, boolean selected, int lineHeight) {
      drawPage(graphics, x, y, selected, lineHeight, false, -1, -1, -1);
   }

   public static void drawPage(Graphics graphics, int x, int y, boolean selected, int lineHeight, boolean hideBackground, int iconId, int iconX, int iconY) {
      if (!hideBackground) {
         TextDraw.setColors(graphics, 16179625, -13870883, -1);
         int[] slots = MenuRenderer.wrapText(pageText, layoutWidth);
         MenuRenderer.drawWrapped(graphics, pageText, slots, x, y, pageIndex * linesPerPage, linesPerPage, lineHeight, false);
      }

      // The label shows the page number from 1, with either "*#" or a localized prefix, chosen by
      // selected.
      String pageLabel = (new StringBuffer()).append(selected ? "*#" : getLocalizedString(1, 297)).append(StringUtil.format(getLocalizedString(1, 298), pageIndex + 1, pageCount)).toString();
      if (pageCount > 1) {
         MenuRenderer.drawHighlightedLine(graphics, pageLabel, 42, 220, 236, 18, 223);
      }

      // An iconId of -1 means no icon; otherwise buttonGreen is rewound and painted twice, once
      // with iconX and once with iconY.
      if (iconId != -1) {
         buttonGreen.rewind();
         buttonGreen.draw(graphics, iconId, iconX, 2);
         buttonGreen.draw(graphics, iconId, iconY, 0);
      }
   }

   /**
    * A null sprite draws nothing. Paint failures are swallowed, and only sprite cache entry 25
    * gets the fallback marker.
    * Callers pass (sprite, graphics, frame, x, y, anchor): the
    * parameters named x, y and frame hold the frame, x and y.
    */
   public static void paintItem(Sprite sprite, Graphics graphics, int x, int y, int frame, int anchor) {
      if (sprite != null) {
         try {
            sprite.drawFrame(graphics, x, y, frame, 0);
         } catch (Exception e) {
            if (sprite == SpriteCache.getSprite(25)) {
               drawMarker(graphics, y, frame);
            }
         }
      }
   }

   /**
    * Draws a fixed 17 by 17 filled square.
    */
   public static void drawMarker(Graphics graphics, int x, int y) {
      graphics.setColor('\uff00');
      graphics.fillRect(x, y, 17, 17);
   }

   /**
    * Returns every hint field to zero, null or false.
    */
   private static void clearState() {
      hintX = 0;
      hintY = 0;
      hintWidth = 0;
      hintText = null;
      footerText = null;
      extraText = null;
      hintLineCount = 0;
      hintScroll = 0;
      hintValues = null;
      hintLines = null;
      hintShown = false;
   }

   public static void initMenu(int mode) {
      menuScroll = 0;
      choiceMenuTitle = getLocalizedString(1, 289);
      menuChoices = new MenuChoice[7];
      menuChoices[0] = new MenuChoice(getLocalizedString(1, 290), (byte)0, 0);
      // One label per bonus value, e.g. minBonus 1 and maxBonus 3 give "+1", "+2", "+3".
      String[] bonusLabels = new String[maxBonus - minBonus + 1];

      for(int i = 0; i < bonusLabels.length; ++i) {
         bonusLabels[i] = (new StringBuffer()).append("+").append(minBonus + i).toString();
      }

      menuChoices[1] = new MenuChoice(getLocalizedString(1, 291), bonusLabels, 1, 0);
      menuChoices[2] = new MenuChoice(getLocalizedString(1, 292), (byte)0, 2);
      menuChoices[3] = new MenuChoice(getLocalizedString(1, 293), StatsTable.levels, 3, 0);
      // This row starts on option 2 in compact mode and on option 1 otherwise.
      menuChoices[4] = new MenuChoice(getLocalizedString(1, 294), StatsTable.values, 4, compactMode ? 2 : 1);
      menuChoices[5] = new MenuChoice(getLocalizedString(1, 295), (byte)2, 5);
      menuChoices[6] = new MenuChoice(getLocalizedString(1, 262), (byte)3, 6);
      // The cursor starts on the second row, the bonus choice.
      menuChoiceCursor = 1;
      menuValues = new byte[3];
      menuVisible = true;
   }

   private static void drawChoiceMenu(Graphics graphics) {
      if (!menuVisible) {
         return;
      }

      int length = menuChoices.length;
      // One 21-pixel row per item plus one for the title. For 7 items height is 168 and top is (72
      // >> 1) + 27 = 63, centred in 240 pixels.
      int height = length * 21 + 21;
      int top = (240 - height >> 1) + 6 + 21;
      MenuRenderer.drawInfoPanel(graphics, "", 135, height, true, choiceMenuTitle, false);
      MenuRenderer.drawSlotBox(graphics, 92, top + menuChoiceCursor * 21 - 6, 135, 21, -1);

      for(int i = 0; i < length; ++i) {
         MenuChoice choice = menuChoices[i];
         int y = top + i * 21;

         switch (choice.value) {
            case 0:
               graphics.setColor(16179625);
               TextDraw.drawString(graphics, choice.label, 98, y);
               break;
            case 1: {
               graphics.setColor(16179625);
               TextDraw.drawString(graphics, choice.label, 98, y);
               // The left arrow sits 6 pixels after the label. The option box starts 18 pixels
               // further, is 13 pixels wider than its text, and has the right arrow 13 pixels past
               // its end.
               int optionX = 98 + (TextDraw.stringWidth(choice.label) + 6);
               arrowSprite.draw(graphics, optionX, y, 0);
               int optionWidth = TextDraw.stringWidth(choice.options[choice.index]) + 13;
               optionX += 18;
               graphics.setColor(14595437);
               graphics.fillRect(optionX, y, optionWidth, 13);
               graphics.setColor(5385734);
               TextDraw.drawString(graphics, choice.options[choice.index], optionX + 6, y);
               arrowSprite.draw(graphics, optionX + (optionWidth + 13), y, 1);
               break;
            }
            case 2:
            case 3: {
               int labelWidth = TextDraw.stringWidth(choice.label);
               graphics.setColor(16179625);
               // Kinds 2 and 3 are centred in the 135-pixel box, e.g. a 55-pixel label starts at
               // 98 + 40 = 138.
               TextDraw.drawString(graphics, choice.label, 98 + (135 - labelWidth >> 1), y);
               break;
            }
            default:
               break;
         }
      }

      arrowSprite.rewind();
   }

   private static void preloadScreen() {
      // Fetches sprite cache entry 8 and discards the result.
      SpriteCache.getSprite(8);
   }

   public static void showMainMenu() {
      ensureBackBuffer();
      Backdrop.openArchive("/5");
      SpriteCache.getSprite(8);
      Backdrop.closeArchive();
   }

   private static void drawSpritesClipped(Graphics graphics, int startCol, int startRow, int endCol, int endRow) {
      // Tiles are 24 pixels. Screen origin wraps every 15 columns and 11 rows; columns 17 to 18 of
      // row 3 give originX 48, originY 72, rect 408, 72, 456, 96.
      int originX = startCol % 15 * 24;
      int originY = startRow % 11 * 24;
      int[] rect;
      (rect = new int[4])[0] = startCol * 24;
      rect[1] = startRow * 24;
      // Right and bottom edges are exclusive, one tile past endCol and endRow.
      rect[2] = (endCol + 1) * 24;
      rect[3] = (endRow + 1) * 24;
      int width = (endCol - startCol + 1) * 24;
      int height = (endRow - startRow + 1) * 24;
      graphics.setClip(originX, originY, width, height);

      for (int i = 0; i < overlayList.size(); ++i) {
         Actor actor;
         if ((actor = (Actor)overlayList.elementAt(i)) != null) {
            try {
               if (actor.overlaps(rect)) {
                  // The actor's world position is shifted from rect's corner to the wrapped screen
                  // origin. A failing actor is skipped so the rest still paint.
                  actor.paintSprite(graphics, originX + actor.originX - rect[0], originY + actor.originY - rect[1]);
               }
            } catch (Exception e) {
            }
         }
      }

   }

   private static void updateSprites(Vector sprites) {
      // Collect visible overlay actors, then spread the moved actors' bounds onto them as clip areas.
      Vector active = new Vector();

      int passes;
      for (passes = 0; passes < overlayList.size(); ++passes) {
         Actor actor;
         if ((actor = (Actor)overlayList.elementAt(passes)) != null) {
            // Clip flags are cleared first so only this call's overlaps count.
            actor.clipSet = false;
            if (actor.isOnScreen()) {
               active.addElement(actor);
            }
         }
      }

      for (passes = 0; passes < sprites.size(); ++passes) {
         Actor actor;
         if ((actor = (Actor)sprites.elementAt(passes)) != null && (actor.actorType == 0 || actor.actorType == 1 || actor.actorType == 2)) {
            if (actor.actorType == 0) {
               ((Battle)actor).updateFrame();
            } else {
               actor.updateBounds();
            }

            for (int j = 0; j < active.size(); ++j) {
               Actor marker;
               // Only overlays at or below the moving actor's originY take its bounds as a clip.
               if ((marker = (Actor)active.elementAt(j)) != null && marker.originY >= actor.originY) {
                  if (actor.actorType == 0) {
                     ((Battle)actor).updateFrame();
                  }

                  if (marker.overlaps(actor.bounds)) {
                     marker.updateClip(actor.bounds);
                  }
               }
            }
         }
      }

      // passes starts at 1, so the spreading loop runs exactly one round, passing each set clip to
      // overlays it overlaps.
      passes = 1;

      while (passes > 0) {
         --passes;

         int k;
         Actor actor;
         for (k = 0; k < active.size(); ++k) {
            if ((actor = (Actor)active.elementAt(k)) != null && actor.clipSet) {
               for (int c = 0; c < active.size(); ++c) {
                  Actor marker;
                  if ((marker = (Actor)active.elementAt(c)) != null && Actor.rectsOverlap(marker.bounds, actor.clipRect)) {
                     marker.updateClip(actor.clipRect);
                  }
               }
            }
         }
      }

   }

   private static void paintSprites(Vector sprites) {
      for (int i = 0; i < sprites.size(); ++i) {
         Actor target;
         if ((target = (Actor)sprites.elementAt(i)) != null) {
            // Positions are converted to screen space by subtracting the camera; frameGraphics
            // must already be set.
            int x = target.originX - cameraX;
            int y = target.originY - cameraY;
            if (target.actorType == 0) {
               ((Battle)target).paintBattler(frameGraphics, x, y);
            } else {
               if (target.actorType == 1) {
                  PanelScreen panel = (PanelScreen)target;
                  Graphics graphics = frameGraphics;
                  // A panel is drawn only while it is Battle.activeUnit, with its text placed
                  // above it by its menu offset plus 10 pixels.
                  if (Battle.activeUnit == panel) {
                     TextDraw.setColors(graphics, 16777215, -583913, 4);
                     TextDraw.drawString(graphics, panel.name, x, y - panel.sprite.frameHeight(0) - 10, 33);
                  }
               } else {
                  Creature creature;
                  // A creature is drawn while alive, and also when dead if isHidden is true; other
                  // actor types draw nothing.
                  if (target.actorType == 2 && (!(creature = (Creature)target).isDead() || creature.isHidden())) {
                     creature.paintCreature(frameGraphics, x, y);
                  }
               }
            }
         }
      }

   }
}
