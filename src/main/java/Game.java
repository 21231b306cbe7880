/*
 * Holds the game's shared runtime state in static fields and the lifecycle around it. Class
 * initialization fills defaults and menu tables. The constructor loads the bitmap font and text
 * sprite from resource "/3" and pushes the first state, and showNotify/hideNotify pause and resume
 * audio. Level data is a packed byte stream: clearState2 walks it to preload sprites, and
 * loadCommands walks it again to create actors and place sprites. resetState2 tears down one
 * level, and shutdown calls it before dropping every dialog, list and renderer; the back buffer is
 * made lazily by ensureBackBuffer and dropped by flushPending.
 */
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every field is static, so all Game instances share one copy of the state; the constructor only
 * loads resources and seeds the state stack.
 */
public final class Game extends Backdrop implements Tables {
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
	public static Vector messageGroups = new Vector<>();
	public static boolean isSaving = false;
	/**
	 * lastTickTime and lastFrameTime are compared by hasSkipInput against Backdrop.currentTime(),
	 * so all three must use the same time units.
	 */
	public static long lastTickTime;
	public static long lastFrameTime;
	/**
	 * Returned unchanged by elapsedTime; nothing in this class advances it.
	 */
	static long clock;
	/**
	 * Set together with assertMessage by assertFail just before it throws, so the failure stays
	 * readable after the exception is caught.
	 */
	private static boolean assertFailed;
	private static String assertMessage;
	/**
	 * One-slot array; resetState2 nulls its entries rather than replacing the array.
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
	static int scrollIndex;
	static int offsetY;
	public static TileMap currentScreen;
	/**
	 * The off-screen image and its Graphics are created together by ensureBackBuffer and dropped
	 * together by flushPending.
	 */
	public static Image backgroundImage;
	public static Graphics screenGraphics;
	public static int drawState;
	public static int animFrame;
	public static boolean gameStarted;
	public static Vector itemList;
	public static boolean hasFocus;
	public static int lastKey;
	private static int markX;
	private static int markY;
	private static String hintLabel;
	public static int priority;
	public static byte dialogState;
	public static int pendingMode;
	private static int frameCount;
	public static int[] itemIds;
	public static String messageTitle;
	public static String detailText;
	public static String defaultLabel;
	public static String[] menuItems;
	private static String[] tips;
	public static int[] labelXs;
	public static int[] countArray;
	public static int[] levelArray;
	public static int curX;
	public static int curY;
	private static boolean drawPending;
	/**
	 * Ten-entry array initialized alongside stateIndex = 0; the constructor pushes state 0 through
	 * pushState.
	 */
	private static int[] stateStack;
	private static byte stateIndex;
	private static boolean drawnOnce;
	public static byte colorIndex;
	static int columnCount;
	static int columnOffset;
	static int rowOffset;
	static int[] buttonIds;
	private static int tickCounter;
	public static boolean[] enabledFlags;
	public static boolean confirmPending;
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
	public static int cursorX;
	public static int cursorY;
	private static boolean hasSelection;
	public static int panelMode;
	public static String tabTitle;
	public static String tabLabel;
	public static int paneCount;
	public static ItemGrid optionMenuA;
	public static ItemGrid optionMenuB;
	public static ItemGrid cacheA;
	public static ItemGrid cacheB;
	public static ItemGrid activePanel;
	public static String statusLabel;
	public static int actionType;
	public static int bannerTimer;
	public static int[] colorTable;
	private static int[] indexTable;
	private static byte fadeCounter;
	static String pendingName;
	private static String nameText;
	private static int barWidthA;
	private static int barWidthB;
	private static int barWidthC;
	private static int barWidthD;
	private static int avatarW;
	private static int avatarH;
	public static boolean isLoaded;
	public static boolean isDragging;
	public static boolean isTapped;
	private static int[] activeEffects;
	public static long[] effectStartTimes;
	private static int[] effectIds;
	private static long lastValue;
	public static int pendingTimer;
	public static int enemyScore;
	public static Vector history;
	private static long timeBase;
	private static String lastText;
	private static String[] labels;
	private static long[] timeValues;
	static boolean messageTimerStart;
	private static int labelHeight;
	static byte markerByte;
	static byte alignMode;
	static String[][] stringTable;
	static Graphics screenGraphics2;
	private static boolean isPressed;
	static int animFrame2;
	/**
	 * Filled in the static block so that bitMasks[i] equals 1 << i for i from 0 to 9; for example,
	 * bitMasks[3] is 8.
	 */
	public static final int[] bitMasks;
	private static int pressCount;
	private static int releaseCount;
	public static int keyMask;
	private static int tapCount;
	private static long lastTapTime;
	private static boolean isInitialized;
	private static int phaseA;
	private static int phaseB;
	private static int phaseC;
	private static int phaseD;
	private static int phaseE;
	private static int phaseF;
	private static int phaseG;
	private static int phaseH;
	private static int phaseI;
	private static int phaseJ;
	private static int phaseK;
	private static int phaseL;
	private static int phaseM;
	public static String menuTitle;
	public static PacketHandler board;
	public static LoadingScreen rootMenu;
	private static EffectRenderer effectRenderer;
	private static EffectRenderer effectRendererB;
	public static Vector drawList;
	public static Vector listB;
	public static Vector itemsList;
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
	private static String[][] stringTable2;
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
	static boolean awaitingConfirm;
	private static Image roundedImage;
	private static Graphics roundedGraphics;
	static int cameraX;
	static int cameraY;
	private static Sprite currentSprite;
	static Engine engine;
	/**
	 * Packed record stream read by clearState2 and loadCommands; resetState2 sets it to null
	 * unless LoadingScreen.cached is true.
	 */
	static byte[] levelData;
	static Vector effectList;
	/**
	 * Halted and released by resetState2, which leaves the reference set; only shutdown nulls it.
	 */
	static Battle currentLevel;
	static int[] intPair;
	static int pairOffset;
	static long markTime;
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
	private static int animStep;
	private static int choiceY;
	private static int animY;
	private static long animStartTime;
	public static boolean needsRedraw;
	private static boolean headerHidden;
	private static boolean footerHidden;
	public static int panelState;
	static String statusText;
	static int playerLevel;
	static boolean levelDone;
	private static int dialogTimeout;
	static EntryInfo entryInfo;
	/**
	 * Five ids where -1 marks an empty slot; resetState2 refills every entry with -1.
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
	static int[] optionValues;
	private static String[] optionLabels;
	private static int optionIndex;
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
	private static int menuScroll;
	private static int menuSelection;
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
	public static String[] entryNames;
	public static int[] entryScores;
	public static String[] footerLabels;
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
	private static int listTop;
	private static int listBottom;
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
	 * Sorted by loadCommands after each load and emptied by resetState2 when level data is not
	 * cached.
	 */
	static Vector overlayList;

	static {
		new Vector<>();
		new Vector<>();
		assertFailed = false;
		screens = new Sprite[1];
		new Animation();
		new Animation();
		new Animation();
		new Animation();
		currentTitle = " ";
		scrollIndex = 0;
		offsetY = 0;
		drawState = 0;
		// resetState2 sets animFrame back to this same starting value of 3.
		animFrame = 3;
		itemList = new Vector<>();
		hasFocus = false;
		lastKey = -1;
		markX = 0;
		markY = 0;
		priority = 0;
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
		bannerTimer = 20;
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
		effectStartTimes = new long[4];
		effectIds = new int[]{5, 4, 21, 20};
		lastValue = 0L;
		pendingTimer = 0;
		enemyScore = 0;
		history = new Vector<>();
		timeBase = 0L;
		lastText = null;
		labels = new String[]{"", "", ""};
		timeValues = new long[3];
		messageTimerStart = false;
		int[] effectFilter = {26, 66, 68, 71, 72, 73, 12};
		isPressed = false;
		bitMasks = new int[]{1, 2, 4, 8, 16, 32, 64, 128, 256, 512};
		pressCount = 0;
		releaseCount = 0;
		keyMask = 0;
		tapCount = 0;
		isInitialized = false;
		phaseD = 0;
		phaseE = 0;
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
		stringTable2 = new String[5][];
		resourceTable = null;
		random = new Random(Backdrop.currentTime());
		// The Engine is created during class initialization, before any Game instance exists.
		engine = new Engine();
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
		int[] layoutValues = {55, 0, 200, 0, 0, 0};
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
		menuSelection = 0;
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
			AudioPlayer.resume();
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
			AudioPlayer.pause();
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
		if ((((l = Backdrop.currentTime()) - lastTickTime) > (10000L)) && (lastFrameTime >= lastTickTime)) {
			return true;
		}
		return false;
	}

	/**
	 * Thin delegate to BaseScreen.find with the same index.
	 */
	static BaseScreen findLayer(int index) {
		return BaseScreen.find(index);
	}

	/**
	 * Resource failures in the inner block are swallowed, so the key reset and the initial state
	 * push still run; bitmapFont or textEngine may then be left unloaded or null.
	 */
	public Game(Object paramObject1, Object paramObject2) {
		super(paramObject1, paramObject2);
		try {
			try {
				// The resource is closed after each read and reopened for entry 1, so each entry
				// is read through its own open and close pair.
				Backdrop.openResource("/3");
				byte[] abyte0 = Backdrop.readEntry(0);
				Backdrop.closeResource();
				bitmapFont = new BitmapFont();
				bitmapFont.load(abyte0);
				textEngine = new Sprite();
				Backdrop.openResource("/3");
				byte abyte1[] = Backdrop.readEntry(1);
				Backdrop.closeResource();
				textEngine.load(abyte1, 0, -1);
			} catch (Exception _ex) {
			}
			resetKeys();
			// Empties intBuffer by zeroing its index and first slot before the first state is
			// pushed.
			bufferIndex = 0;
			intBuffer[0] = 0;
			pushState(0);
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	// Ids from 300 upwards map to sprite slots starting at 208, lower ids to slots starting at 217.
	public static final int getFontSize(int index) {
		// Worked examples: 300 gives 208, 305 gives 213, and 5 gives 222.
		if (index >= 300) {
			return index - 300 + 208;
		} else {
			return index + 217;
		}
	}

	// Each record in the level data is a count byte followed by that many little-endian shorts.
	public static void clearState2() {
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
			// Every record is preloaded through getFontSize, including ids below 300, which
			// loadCommands turns into actors instead of sprites.
			int id = getFontSize(buf[base]);
			SpriteStore.preload(id);
		}
	}

	public static void loadCommands() {
		int off = 0, cnt = 0, base = 0;
		short[] buf = new short[20];
		// Walks the same record format as clearState2, with a count byte followed by little-endian
		// shorts.
		while (off < levelData.length) {
			cnt = levelData[off++];
			for (int i = 0; i < cnt; i++)
				buf[i] = (short) ((levelData[off++] & 0xFF) + (levelData[off++] << 8));
			// An id below 300 builds an Actor from the whole decoded record and its count. An id
			// of 300 or above takes the sprite at getFontSize(id) and moves it to spriteLayer; for
			// example, 302 gives slot 210.
			if (buf[base] < 300) {
				new Actor(buf, (byte) cnt);
			} else {
				// currentSprite is overwritten for each such record, so after the loop it holds
				// the last sprite placed.
				currentSprite = SpriteStore.getSprite(getFontSize(buf[base]));
				currentSprite.setLayer(spriteLayer);
			}
		}
		// Sorts the whole list with key 2 once all records are in; with an empty list the end
		// index passed is -1.
		Sorter.sort(overlayList, 0, overlayList.size() - 1, 2);
	}

	/**
	 * Tears down per-level state in a fixed order: transient layers, pending actions and the
	 * dialog first, then counters and slots, then the current level is halted and released before
	 * Battle.resetAll runs.
	 */
	public static void resetState2() {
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
		if (currentLevel != null) {
			currentLevel.halt();
			currentLevel.release();
		}
		Battle.resetAll();
		// When LoadingScreen.cached is true, the level bytes, screens, lists and sprite slots are
		// kept; otherwise they are dropped here.
		if (!LoadingScreen.cached) {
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
			// every slot getFontSize can return, since its results start at 208 or higher.
			for (int i = 86; i < 204; i++) {
				SpriteStore.removeSprite(i);
			}
		}
		// carouselCount is zeroed here, although class initialization starts it at 4.
		carouselCount = 0;
		AudioPlayer.stop();
		if (EffectRenderer.cache != null) {
			EffectRenderer.cache.clear();
		}
		if (TextRenderer.textCache != null) {
			TextRenderer.textCache.clear();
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
	 * Full teardown: it stops everything, clears stores and runs resetState2, then also releases
	 * persistent layers with BaseScreen.release(true) and drops dialogs, lists, renderers and the
	 * current level. Afterwards most shared references are null and must be rebuilt before use.
	 */
	public static void shutdown() {
		stopAll();
		Store.clearAll();
		resetState2();
		BaseScreen.release(true);
		ActionState.pendingAction = 0;
		Values.resetValueIndexes();
		currentLevel = null;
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
		Session.current = null;
		listB.removeAllElements();
		effectList.removeAllElements();
		currentLevel = null;
		rootMenu = null;
		effectRendererB = null;
		effectRenderer = null;
		Battle.turnCount = 0;
		SlotTable.slots = null;
		AudioPlayer.stop();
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
	 * The first argument is ignored; the result is checkKeyAndState(i2, state, true).
	 */
	public static boolean checkFlags(int i, int i2, int state) {
		return checkKeyAndState(i2, state, true);
	}
}
