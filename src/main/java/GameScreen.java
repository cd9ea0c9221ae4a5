import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseCanvas implements Runnable {

	/**
	 * runIntroLoop keeps looping for as long as state holds this value.
	 */
	private static final byte STATE_STATIC = 3;

	public static int countB;
	public static int[][] layoutTable;
	public static int scrollX;
	public static int scrollY;
	public static boolean paused;
	public static boolean gameStarted;
	public static boolean musicPlaying;
	public static byte volumeLevel;
	public static byte fontIndex2;
	public static int[][] cellGrid;
	public static boolean menuOpen;
	public static boolean vibrationOn;
	public static boolean soundOn = true;
	public static boolean lightOn;
	public static boolean hintsOn = true;
	public static boolean autoSave;
	public static final int[] packedNameMain;
	public static final int[] packedNameSecond;
	public static final int[] packedNameThird;
	public static final int[] splashPathHead;
	public static final int[] packedNameFourth;
	public static final int[] packedNameFifth;
	public static final int[] splashPathTail;
	public static final int[] packedNameSixth;
	public static String statusText;
	public static int currentLevel;
	public static int paletteSize;
	public static int currentColor;
	private static int bannerX;
	private static int bannerY;
	public static int livesLeft;
	public static int comboMin;
	private static int comboCap;
	public static int firstLevel;
	public static int lastLevel;
	public static boolean boardReady;
	public static int boardRows;
	public static int minMatch;
	public static int boardCols;
	public static int[][] board;
	public static int[] colorScores;
	public static int[] ballColors;
	public static int[] colWidths;
	public static int[] colorCounts;
	public static int textColor;
	public static int highlightColor;
	public static int lineHeight;
	public static Image backgroundImage;
	public static int backgroundY;
	public static int[][] menuTransitions;
	public static int menuItemCount;
	public static boolean assetsFailed;
	public static boolean gameOver;
	public static boolean levelComplete;
	public static boolean timeExpired;
	public static boolean bonusActive;
	public static boolean comboActive;
	public static boolean shaking;
	public static boolean dropping;
	public static boolean swapping;
	public static boolean matching;
	public static boolean refilling;
	public static boolean hintShown;
	public static boolean cursorVisible;
	public static boolean leftPressed;
	public static boolean rightPressed;
	public static boolean upPressed;
	public static boolean downPressed;
	public static boolean firePressed;
	public static boolean selectionLocked;
	public static boolean altMessage;
	public static boolean scoreSaved;
	public static boolean newRecord;
	public static boolean effectsOn;
	public static boolean bombActive;
	public static boolean deviceCheckPassed;
	public static boolean introShown;
	public static boolean demoMode;
	public static boolean loadingInProgress;
	public static boolean[] menuFlags;
	public static boolean timerRunning;
	public static boolean isOver2;
	public static boolean repaintAll;
	public static int maxStars;
	public static Image[] starImages;
	public static int[] starStates;
	public static int starX;
	public static int starY;
	public static int[] scoreDigits;
	public static int[][] particles;
	public static int particleCount;
	public static int arrowTileRows;
	public static int arrowTileCols;
	public static int arrowFrameCount;
	public static Image[] arrowImages;
	public static int[] arrowOffsets;
	public static int arrowFrame;
	public static Image frameImage;
	public static Image[] iconImages;
	public static int iconWidth;
	public static int iconHeight;
	public static int[][] iconRects;
	public static int panelX;
	public static int panelY;
	public static Image panelImage;
	public static int panelWidth;
	public static int panelHeight;
	public static int panelMode;
	public static StringBuffer textBuffer;
	public static int[] scoreTable;
	public static int[] levelTable;
	public static int score;
	public static int displayedScore;
	public static int bestScore;
	public static int moves;
	public static int movesLeft;
	public static int bonusPoints;
	public static int comboCount;
	public static int chainLength;
	public static int ballsCleared;
	public static int targetBalls;
	public static int messageTicks;
	public static int cursorX;
	public static int cursorY;
	public static int selectedX;
	public static int selectedY;
	public static int swapX;
	public static int swapY;
	public static int swapStep;
	public static int swapDirection;
	public static int[] popupTimer;
	public static int popupIndex;
	public static int[] effectTimers;
	public static int effectIndex;
	public static int fallSpeed;
	public static int fallStep;
	public static int fallOffset;
	public static int fallRow;
	public static int[] softKeyWidths;
	public static int softKeyGap;
	public static int softKeyHeight;
	public static int softKeyY;
	public static int maxColorIndex;
	public static int digitTileRows;
	public static int digitTileCols;
	public static int digitFrameCount;
	public static Image digitStrip;
	public static int[] digitWidths;
	public static int digitHeight;
	public static int[][] digitRects;
	public static Image comboImage;
	public static int comboTileH;
	public static int comboTileW;
	public static int blinkFrames;
	public static int[] comboOffsets;
	public static int comboFrame;
	private static int[][] gameMenuLayout;
	public static boolean blinkOn;
	public static int blinkTimer;
	public static int blinkPeriod;
	public static int blinkPhase;
	public static int blinkCount;
	public static Image cursorImage;
	public static int cursorFrame;
	public static int[] iconIndices;
	public static int cursorWidth;
	public static int cursorHeight;
	public static Image cursorDownImage;
	public static int cursorDownFrames;
	public static int cursorDownWidth;
	public static int cursorDownHeight;
	public static int cursorDownStep;
	public static Image bombImage;
	public static int bombFrames;
	public static int bombWidth;
	public static int bombHeight;
	public static int bombX;
	public static int bombY;
	public static int bombFrame;
	public static int bombTimer;
	public static int bombRadius;
	public static int textMargin;
	public static boolean textScrolling;
	public static Image arrowUpImage;
	public static Image arrowDownImage;
	public static int dialogTileRows;
	public static int dialogTileCols;
	public static Image[] dialogImages;
	public static int dialogFrameCount;
	public static int[] dialogWidths;
	public static int[][] dialogRects;
	public static int[] menuValues;
	public static int[][] menuRects;
	public static int fixedOne;
	public static Font2[] fonts;
	public static Image fontImage;
	public static int fontHeightPx;
	public static Font gameFont;
	public static long lastFrameTime;
	public Graphics bufferGraphics;
	public static boolean bufferReady;
	public static int scale;
	public static int[][] shakeOffsets;
	public static Image levelImage;
	public static int minColors;
	public static int maxColors;
	public static int[] colorOrder;
	public static int colorsInPlay;
	public static int nextColor;
	public static boolean colorsShuffled;
	public static int difficulty;
	public static Image[] ballImages;
	public static int ballFrames;
	public static int[] ballWidths;
	public static int[] ballHeights;
	private static int screenHeight;
	private static int screenCenterX;
	public static int ballSize;
	public static long levelStartTime;
	public static int popupCount;
	public static int popupHeight;
	public static int popupSpeed;
	public static Image popupImage;
	public static int popupWidth;
	public static int popupDuration;
	public static int popupValue;
	public static Image[] explosionImages;
	public static int explosionFrames;
	public static int[] explosionTimers;
	public static int explosionWidth;
	public static int explosionHeight;
	public static int explosionCount;
	public static Image[] starBurstImages;
	public static int progressCount;
	public static int progressValue;
	public static int[] popupY;
	public static int[] popupX;
	public static int progressMax;
	public static int[] levelScores;
	public static int[] levelStars;
	public static int levelsUnlocked;
	public static int levelPage;
	public static int levelCursor;
	public static int pendingKey;
	public static int[] keyStates;
	public static boolean keyRepeat;
	public static boolean keyHeld;
	public static boolean keyReleased;
	public static int keyRepeatDelay;
	public static boolean pointerDown;
	public static boolean pointerDragged;
	public int[] splashData = {1818492928};
	public static int pointerX;
	public static boolean pointerMoved;
	public static int pointerY;
	public static int pointerStartX;
	public static int pointerStartY;
	public static int dragDistance;
	public static int touchTarget;
	public static String playerName;
	public static long playTime;
	public static int timeLeft;
	public static int timeLimit;
	public static int timeBonus;
	public static int[][] levelSettings;
	public static boolean goalReached;
	public static int fixedPointScale;
	public static byte menuMode;
	public static boolean[] levelsCleared;
	public static boolean saveDirty;
	public static int saveSlot;
	public static int[] saveData;
	public static long lastSaveTime;
	public static int menuSelection;
	public static int menuScroll;
	public static boolean menuScrolling;
	public static int menuLength;
	public static String[] lines;
	public static int[] lineWidths;
	public static int textX;
	public static int textY;
	public static int textWidth;
	public static int textHeight;
	public static int textScroll;
	public static int textLines;
	public static int textPage;
	public static int textPageCount;
	public static int textTop;
	public static int textBottom;
	public static int textVisibleLines;
	public static int textSpeed;
	public static int textColorIndex;
	public Image screenBuffer;
	private static Image splashImage;
	private static int splashHeight;
	private static int splashWidth;
	public static int titleX;
	public static int titleY;
	public static int titleWidth;
	public static int titleHeight;
	public static int titleFrame;
	public static int titleColor;
	public int clipX;
	public int clipY;
	public int clipWidth;
	public int clipHeight;
	public static int hudX;
	public static int hudY;
	public static int hudTimerMax;
	public static int bonusThreshold;
	public static int scoreCap;
	public static int levelBonusStep;
	public static int[] starLimits;
	public static boolean starsShown;
	public static int starAnim;
	public static Image[] medalImages;
	public static int[] medalX;
	public static int[] medalY;
	public static int medalWidth;
	public static int medalHeight;
	private static int[][] mainMenuLayout;
	public static int menuX;
	public static int menuY;
	public static int menuWidth;
	public static int[][] menuItemRects;
	public static int menuItemHeight;
	public static int menuItemGap;
	public static int menuTop;
	public static int menuBottom;
	public static boolean menuAnimating;
	public static int[][] menuAnimOffsets;
	public static int menuAnimStep;
	public static int menuAnimFrames;
	public static int menuAnimIndex;
	public static int selectedMenu2;
	public static int messageFontIndex;
	public static int effectCount;
	public static int effectDuration;
	public static Image logoImage;
	public static Image[] logoFrames;
	public static boolean logoShown;
	public static Image bufferImage2;
	public static Image shadowImage;
	public static int shadowOffset;
	public static byte previousState;
	public static byte state;
	public static byte nextState;
	public static int stateTimer;
	public static int[][] transitionSteps;
	public static boolean transitionActive;
	public static boolean fadingIn;
	public static boolean fadingOut;
	public static int fadeLevel;
	public static int fadeStep;
	public static Image pauseImage;
	public static int pauseX;
	public static int pauseY;
	public static int pauseSelection;
	public static int pauseWidth;
	public static int pauseHeight;
	public static int pauseItemCount;
	public static int pauseFrame;
	public static Image[] buttonImages;
	public static int buttonFrames;
	public static int[] buttonWidths;
	public static int[] buttonHeights;
	public static int buttonX;
	public static int buttonY;
	public static int buttonCount;
	public static int buttonGap;
	public static int buttonPressed;
	public static String titleText;
	public static int titleTextWidth;
	public static Image hintImage;
	public static int hintX;
	public static int hintY;
	public static int hintTimer;
	public static int hintFrame;
	public static String[] menuLabels;
	public static int labelX;
	public static int labelY;
	public static int labelWidth;
	public static boolean labelsLoaded;
	public String[] softKeyLabels;
	public Image bufferImage3;
	public int bufferMode;
	public static Image leftKeyImage;
	public static int leftKeyWidth;
	public static int leftKeyHeight;
	public static int rightKeyWidth;
	public static int rightKeyHeight;
	public static Image rightKeyImage;
	public static int keyIconPadding;
	public static int keyIconX;
	public static int keyIconY;
	public static int keyIconFrame;
	public static boolean keysVisible;
	private static int framesPerTick;
	private static int tickCount;
	private static int headerHeight;
	private static long frameMillis;
	public static int framesDrawn;
	public static Image headerImage;
	public static Image footerImage;
	public static int bottomPadding;
	public static int sidePadding;
	public static int topPadding;
	public static int footerHeight;
	public static int buttonHeight2;
	public static boolean currentMode;
	public static int modeIndex;
	public static int modeTimer;
	public static boolean modeChanged;
	public static int[] wallX;
	public static int[] wallY;
	public static int[] wallWidths;
	public static int[] wallHeights;
	public static int wallCount;
	public static Image[] wallImages;
	public static int[] wallFrames;
	public static int[] wallOffsets;
	public static int[] wallStates;
	public static int wallTileH;
	public static int wallTileW;
	public static int wallFrameCount;
	public static int[] frameOrder;
	public static Image[] sparkImages;
	public static int sparkWidth;
	public static int sparkHeight;
	public static int sparkFrame;
	public static int starsTileH;
	public static int starsTileW;
	public static int bonusCount2;
	public static Image starsImage;
	public static int[] starsOffsets;
	public static int starsX;
	public static int starsY;
	public static int starsSpacing;
	public static long blinkInterval;
	public static long lastBlinkTime;
	public static String[] recordNames;
	public static int recordCount;
	public static int[] recordScores;
	public static long recordTime;
	public static int[] recordLevels;
	public static int[] recordMoves;
	public static int[] recordTimes;
	public static Image recordsImage;
	public static int recordsX;
	public static int recordsY;
	public static int recordsWidth;
	public static int recordsHeight;
	public static int recordsScroll;
	public static int recordsSelection;
	public static int recordsPage;
	public static int recordsRowHeight;
	public static int recordsColumn;
	public static int recordsTop;
	public static int recordsBottom;
	public static int recordsHighlight;
	public static int recordsCursor;
	public static int recordsBlink;
	public static int recordsFrame;
	public boolean firstPaint;
	public static String[][] helpText;
	public static String[][] menuText;
	public static int[] textIds;
	public static boolean running;
	public static Thread gameThread;
	private static long lastKeyTime;
	private static long keyTime;
	public static int fps;
	public static long fpsTime;
	public static int frameCounter;
	public static int frameSkip;
	public static int frameLimit;
	public static int frameRate;
	private static long pauseStart;
	public static long pauseTotal;
	public static long hintDelay;
	public static long idleTime;
	public static long idleStart;
	private static long tickStart;
	private static long loadingNow;
	private static long loadingStart;
	private static long animStart;
	private static long animNow;
	private static long animDuration;
	public static long bonusStart;
	public static long bonusEnd;
	public static long bonusDuration;
	public int pointerIndex;
	public static Image cursorHighlight;
	public static int highlightWidth;
	public int heldKey = -1;
	public static boolean keyLocked;
	public static int keyCodeLast;
	public static boolean softLeftDown;
	public static boolean softRightDown;
	public static boolean selectDown;
	public static boolean backDown;
	public static boolean anyKeyDown;
	public static int[][] keyMap;
	public static boolean keyMapLoaded;
	public static int gridX;
	public static int gridY;
	public static int gridWidth;
	public static int gridHeight;
	public static int cellWidth;
	public static int cellHeight;
	public static int cellGap;
	public static int gridOffsetX;
	public static int gridOffsetY;
	public static int gridCols;
	public static int gridRows;
	public static String[] levelNames;
	public static int levelNameCount;
	public static int levelNameX;
	public static int levelNameY;
	public static int levelNameWidth;
	public static int levelNameHeight;
	public static int levelNameFrame;
	private static int borderPad;
	private static int screenCenterY;
	private static int screenScale;
	public static int scoreX;
	public static Image[] scoreImages;
	public static int[] scoreWidths;
	public static int scoreY;
	public static int scoreHeight;
	public static int scoreSpacing;
	public static int scoreFrame;

	static {
		lightOn = true;
		vibrationOn = true;
		autoSave = true;
		// 33 ms per frame, about 30 frames a second.
		frameMillis = 33L;
		textMargin = 10;
		deviceCheckPassed = true;
		musicPlaying = false;
		demoMode = false;
		repaintAll = false;
		scale = 1;
		keysVisible = false;
		textScrolling = false;
		statusText = null;
		timerRunning = false;
		comboTileW = 1;
		comboTileH = 5;
		// Frame counts are products of a tile grid, here 1 × 5 = 5. Each product must follow its
		// two dimension assignments, or it would read their default 0.
		blinkFrames = comboTileW * comboTileH;
		bonusThreshold = 8;
		firstLevel = 0;
		lastLevel = 9;
		pendingKey = 0;
		modeTimer = 0;
		menuAnimating = false;
		keyStates = new int[5];
		boardReady = false;
		logoShown = false;
		labelsLoaded = false;
		fadingIn = false;
		fadingOut = false;
		transitionActive = false;
		wallTileW = 4;
		wallTileH = 1;
		// 4 × 1 = 4 frames, computed after both dimensions are set.
		wallFrameCount = wallTileW * wallTileH;
		minMatch = 3;
		levelBonusStep = 10;
		comboMin = 3;
		buttonFrames = 2;
		buttonCount = 3;
		scoreCap = 99999;
		arrowTileCols = 3;
		arrowTileRows = 1;
		// 3 × 1 = 3 frames.
		arrowFrameCount = arrowTileCols * arrowTileRows;
		starsTileW = 5;
		starsTileH = 1;
		// 5 × 1 = 5.
		bonusCount2 = starsTileW * starsTileH;
		// These five tables are parallel, with 20 slots each and one slot per record. An index
		// must be valid in all five.
		recordNames = new String[20];
		recordTimes = new int[20];
		recordMoves = new int[20];
		recordLevels = new int[20];
		recordScores = new int[20];
		hintDelay = 1500L;
		digitTileCols = 17;
		digitTileRows = 1;
		// 17 × 1 = 17 frames.
		digitFrameCount = digitTileCols * digitTileRows;
		bombFrames = 6;
		cursorDownFrames = 3;
		popupCount = 3;
		// The three popup arrays are parallel and sized once from popupCount. Changing popupCount
		// later does not resize them.
		popupX = new int[popupCount];
		popupY = new int[popupCount];
		popupTimer = new int[popupCount];
		effectCount = 3;
		progressCount = 4;
		// Sized from effectCount as it stands at this point, which is 3.
		effectTimers = new int[effectCount];
		dialogTileCols = 3;
		dialogTileRows = 1;
		// 3 × 1 = 3 frames.
		dialogFrameCount = dialogTileCols * dialogTileRows;
		menuOpen = false;
		textBuffer = new StringBuffer();
		boardRows = 6;
		sidePadding = 5;
		softKeyWidths = new int[2];
		menuFlags = new boolean[2];
		maxStars = 5;
		highlightWidth = 2;
		hintShown = false;
		starsSpacing = 24;
		starLimits = new int[]{3, 3, 3};
		ballFrames = 2;
		cursorHeight = 0;
		maxColorIndex = 12;
		// Index 0 holds -1 and twelve colour values follow, so colour indices run 1 to 12,
		// matching maxColorIndex. colorScores and colWidths below are read by the same index and
		// must keep the same 13 entries.
		ballColors = new int[]{-1, 16722978, 16727531, 15650048, 1766400, 48366, 8599030, 9803157, 13153684, 61364,
				16743460, 8453888, 6323236};
		colorScores = new int[]{1, 5, 7, 6, 5, 5, 6, 7, 6, 8, 7, 6, 7};
		colWidths = new int[]{0, 4, 6, 5, 3, 2, 2, 4, 2, 3, 4, 2, 0};
		// This is 12 with the current table: the length of ballColors minus the leading -1 entry.
		// It must stay after ballColors is assigned, because the initializer runs top to bottom.
		paletteSize = ballColors.length - 1;
		// There are fourteen pairs. Down the table the first values run 4 to 8 and the second 20
		// to 100, and neither column ever decreases.
		levelSettings = new int[][]{{4, 20}, {4, 20}, {4, 35}, {4, 35}, {5, 40}, {5, 45}, {5, 50}, {6, 55}, {6, 60},
				{6, 65}, {7, 75}, {7, 80}, {7, 90}, {8, 100}};
		// One below paletteSize, so 11 with the current table.
		maxColors = paletteSize - 1;
		minColors = 1;
		iconIndices = new int[3];
		menuAnimIndex = 0;
		menuAnimFrames = 6;
		timeExpired = false;
		// Each row starts with a tag from 0 to 3 that fixes its shape. Tag 1 rows have three
		// values and tag 3 rows have four. Tag 2 rows carry as many trailing values as their
		// second entry says, so 11 is followed by eleven values after the fourth. Tag 0 rows carry
		// as many as their third entry says, so 6 is followed by six values after the fourth. Keep
		// these counts in step when a row is edited.
		mainMenuLayout = new int[][]{{0, 5, 6, 0, 16, 42, 5, 12, 13, 7}, {0, 6, 5, 0, 8, 33, 9, 37, 4}, {0, 5, 1, 0, 4},
				{0, 16, 2, 0, 14, 4}, {3, 1, 0, 1}, {3, 6, 1, 1}, {3, 5, 2, 1}, {3, 2, 3, 1},
				{2, 11, 1, 1, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30}, {2, 2, 0, 1, 13, 14}, {3, 17, 17, 1},
				{3, 4, 38, 1}, {1, 7, 1}, {1, 8, 1}, {1, 16, 1}, {1, 33, 1}, {3, 3, 17, 1}, {0, 3, 3, 0, 34, 35, 36},
				{3, 3, 19, 1}, {0, 3, 2, 0, 10, 16}, {1, 3, 1}, {2, 2, 0, 1, 17, 18}, {1, 52, 1}, {0, 16, 2, 0, 22, 24},
				{3, 1, 1, 1}, {3, 19, 23, 1}, {1, 35, 1}, {1, 39, 1}, {1, 40, 1}, {3, 15, 30, 1},
				{0, 15, 3, 0, 31, 39, 4}, {1, 15, 1}, {2, 2, 0, 1, 42, 42}, {2, 2, 0, 1, 44, 45}, {1, 47, 1},
				{1, 48, 1}, {1, 49, 1}, {2, 2, 0, 1, 50, 51}, {0, 3, 1, 0, 4}, {1, 47, 1}, {1, 48, 1}, {1, 49, 1},
				{1, 35, 1}, {1, 41, 1}};
		// Rows follow the same shapes as mainMenuLayout. The first row holds -1 as its second
		// value, while its third value 6 still counts the six trailing entries.
		gameMenuLayout = new int[][]{{0, -1, 6, 0, 2, 3, 15, 12, 7, 9},
				{2, 11, 1, 1, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20},
				{1, 0, 1}, {1, 5, 1}, {1, 8, 1}, {1, 8, 1}, {0, 6, 2, 0, 4, 10}, {3, 6, 6, 1}, {0, 7, 2, 0, 5, 10},
				{3, 7, 8, 1}, {3, 9, 0, 1}, {1, 21, 1}, {3, 22, 13, 1}, {0, 22, 4, 0, 1, 18, 17, 10}, {1, 23, 1},
				{1, 24, 1}, {1, 25, 1}, {2, 2, 0, 1, 26, 27}, {2, 2, 0, 1, 29, 30}, {1, 27, 1}, {2, 2, 0, 1, 28, 28}};
		running = true;
		blinkInterval = 1000L;
		livesLeft = 2;
		colorsShuffled = false;
		difficulty = 1;
		framesPerTick = 7;
		pointerDown = false;
		pointerDragged = false;
		keyReleased = false;
		hudTimerMax = 250;
		softKeyGap = 3;
		comboCap = 10;
		menuTransitions = new int[][]{new int[0], {-1, 2}, {-1, 2, 3, 4}, new int[0], new int[0], new int[0], {-1, 2},
				{0, 1}, new int[0], new int[0], new int[0], new int[0], new int[0], new int[0], new int[0], new int[0]};
		headerHeight = 56;
		pauseSelection = 0;
		lineHeight = 11;
		textColor = 16777215;
		highlightColor = 9953532;
		blinkPhase = 0;
		blinkPeriod = 10;
		levelNameCount = 5;
		menuValues = new int[3];
		boardCols = 10;
		fixedPointScale = 256;
		keyIconPadding = 4;
		bombRadius = 2;
		keyRepeatDelay = 11;
		fontIndex2 = 0;
		volumeLevel = 0;
		// packed resource names
		(new int[1])[0] = 796160768;
		packedNameThird = new int[]{795042560};
		packedNameMain = new int[]{794914304};
		(new int[1])[0] = 1836409088;
		(new int[1])[0] = 2003398144;
		packedNameSecond = new int[]{1660944384};
		(new int[1])[0] = 1650917376;
		(new int[1])[0] = 795672576;
		int[] packedNameAlpha = {795046446, 1886283520};
		(new int[1])[0] = 795344896;
		(new int[1])[0] = 1751384064;
		int[] packedNameBeta = {795356784, 1852243968};
		packedNameSixth = new int[]{796161070, 1886283520};
		(new int[1])[0] = 1668638208;
		(new int[1])[0] = 1735327744;
		(new int[1])[0] = 1936486144;
		packedNameFifth = new int[]{1869766502};
		(new int[1])[0] = 1795162112;
		packedNameFourth = new int[]{1869742080};
		(new int[1])[0] = 1986134016;
		int[] packedNameGamma = {796143662, 1886283520};
		splashPathHead = new int[]{795638272};
		splashPathTail = new int[]{779120231};
		(new int[1])[0] = 1912602624;
		(new int[1])[0] = 778727527;
		(new int[1])[0] = 778922340;
		(new int[1])[0] = 778136946;
		int[] packedNameDelta = {794914350, 1886283520};
		int[] packedNameEpsilon = {796225070, 1886283520};
		(new int[1])[0] = 1936684544;
		int[] packedNameLong = {1852142687, 1818851937, 1919156224};
		(new int[1])[0] = 1852571648;
		// This stays last in the initializer, so every field set above, fixedPointScale included,
		// already holds its value when toFixed runs.
		fixedOne = toFixed(1);
	}

	/**
	 * The thread is created here but not started. pointerIndex and bufferMode start at -1, and the
	 * off-screen buffer image and its Graphics are left null.
	 */
	public GameScreen() {
		pointerIndex = -1;
		firstPaint = true;
		bufferMode = -1;
		bufferImage3 = null;
		bufferGraphics = null;
		gameThread = new Thread(this);
		gameFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	}

	/**
	 * Runs the state 3 screen on the calling thread. It polls pendingKey every 50 ms and returns
	 * only once state holds another value. Any exception inside an iteration is swallowed, so the
	 * loop keeps going.
	 */
	private final void runIntroLoop() {
		// countB is reset only when no second buffer image exists. Otherwise it keeps its value.
		if (bufferImage2 == null) countB = 0;
		state = STATE_STATIC;
		isOver2 = true;
		loadSpriteFrames(STATE_STATIC, true);
		loadSoftImages();
		selectedMenu2 = fontIndex2;
		// Help text 12 is wrapped to borderPad minus textMargin, which is 10 less at the current
		// margin.
		lines = Resources.textLayout.wrap(helpText[0][12], fonts[selectedMenu2], borderPad - textMargin, true);
		buttonHeight2 = toFixed(bottomPadding * 2);
		// Input is cleared first so that a key pressed before this screen opened cannot act on it.
		clearInputFlags();
		pendingKey = 0;
		while (state == STATE_STATIC) {
			try {
				pacedRepaint();
				updateBlinkTimers();
				// KEY_POUND (35) and KEY_NUM6 (54) share a branch with codes -7 and -4. KEY_NUM4
				// (52) and KEY_NUM5 (53) share one with -6, -5 and -3. Any other code is left in
				// pendingKey.
				switch (pendingKey) {
					case -7:
					case -4:
					case 35:
					case 54:
						// When consumeKey refuses the key, it is dropped and applyMode is not
						// called.
						if (!consumeKey(pendingKey)) {
							pendingKey = 0;
							break;
						}
						applyMode(false);
						break;
					case -6:
					case -5:
					case -3:
					case 52:
					case 53:
						// Same rule as above, but an accepted key calls applyMode with true.
						if (!consumeKey(pendingKey)) {
							pendingKey = 0;
							break;
						}
						applyMode(true);
						break;
				}
				// The sleep sits inside the try, so an interrupt is swallowed like any other
				// exception.
				Thread.sleep(50L);
			} catch (Exception e) {
			}
		}

	}

	/**
	 * All four init steps always run, in this order. Only assetsFailed, checked afterwards, stops
	 * startup before state 16.
	 */
	private final void runStartup() {
		// The device check runs only while the flag is still true. An exception from it counts as
		// a failed check, and startup continues either way.
		if (deviceCheckPassed) {
			try {
				deviceCheckPassed = checkDevice();
			} catch (Exception e) {
				deviceCheckPassed = false;
			}
		}
		initConfig();
		initResources();
		initTexts();
		initLayout();
		if (assetsFailed) {
			return;
		}
		state = 16;
		try {
			// The splash path is built by joining two decoded parts.
			splashImage = Resources.loadImage(new StringBuffer().append(Resources.decodeString(splashPathHead))
					.append(Resources.decodeString(splashPathTail)).toString());
			splashWidth = splashImage.getWidth();
			splashHeight = splashImage.getHeight();
			// keep the splash inside the screen
			splashWidth = splashWidth > borderPad ? borderPad : splashWidth;
			// Height is clamped to screenHeight in the same way that width is clamped to
			// borderPad.
			splashHeight = splashHeight > screenHeight ? screenHeight : splashHeight;
			// The splash fades in by 10, is shown, then fades out by -10. The image reference is
			// cleared afterwards so the splash can be collected before state 0 begins.
			stepFade(10);
			showSplashImage();
			stepFade(-10);
			splashImage = null;
			switchState((byte) 0);
			return;
		} catch (Exception e) {
			// Any failure while loading or showing the splash goes to the shared load-error
			// handler. It also sets assetsFailed, the same flag an init failure leaves.
			NET_Lizard.handleLoadError();
			assetsFailed = true;
			return;
		}
	}

	/**
	 * Shows help text 10 when altMessage is set, and 9 otherwise. It loops in state 12 until a key
	 * moves state to 0. messageTicks counts loop passes, starting from 0.
	 */
	private final void runMessageScreen() {
		messageTicks = 0;
		state = 12;
		messageFontIndex = fontIndex2;
		loadSoftImages();
		loadSpriteFrames(12, true);
		lines = Resources.textLayout.wrap(helpText[0][altMessage ? 10 : 9], fonts[messageFontIndex],
				borderPad - textMargin, true);
		clearInputFlags();
		pendingKey = 0;
		while (state == 12) {
			messageTicks++;
			pacedRepaint();
			// Only KEY_NUM5 (53) and codes -6 and -5 close this screen. Any other key stays
			// pending.
			switch (pendingKey) {
				case -6:
				case -5:
				case 53:
					// messageTicks is set to -1 and one more frame is painted with it before state
					// 0 ends the loop.
					messageTicks = -1;
					pacedRepaint();
					state = 0;
					pendingKey = 0;
					break;
				default:
					break;
			}
			try {
				Thread.sleep(50L);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Returns false without looping when bufferImage2 is null. Otherwise it fades in, loops, and
	 * returns true once loading has finished.
	 */
	private final boolean runLoadingScreen() {
		state = 4;
		setupLoading(true);
		loadSpriteFrames(4, true);
		if (bufferImage2 != null) {
			stepFade(10);
			loadingStart = System.currentTimeMillis();
			// show the loading screen for at least one second
			do {
				// loadStep runs before each repaint. The loop ends only when loadingInProgress is
				// also false, so a slow load keeps the screen up past the first second.
				loadStep();
				pacedRepaint();
				loadingNow = System.currentTimeMillis();
				try {
					Thread.sleep(50L);
				} catch (Exception e) {
				}
			} while (loadingNow - loadingStart < 1000L || loadingInProgress);
			return true;
		}
		return false;
	}
}
