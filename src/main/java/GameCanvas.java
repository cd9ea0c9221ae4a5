import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends BaseCanvas implements Runnable {

	/**
	 * runSoundQuestion keeps looping for as long as state holds this value.
	 */
	private static final byte STATE_SOUND_QUESTION = 3;

	public static int fadeAlpha;
	public static int[][] balls;
	public static int cellSize;
	public static int fallbackSize;
	public static boolean endlessMode;
	public static boolean debugLog;
	public static boolean musicBlocked;
	public static byte activeFontIndex;
	public static byte defaultFontIndex;
	public static int[][] board;
	public static boolean lowMemory;
	public static boolean musicSupported;
	public static boolean volumeSupported = true;
	public static boolean hasPointer;
	public static boolean vibraSupported = true;
	public static boolean extraMenuEnabled;
	public static final int[] packedNameMain;
	public static final int[] levelDataName;
	public static final int[] packedNameThird;
	public static final int[] splashPathHead;
	public static final int[] decorImageName;
	public static final int[] titleImageName;
	public static final int[] splashPathTail;
	public static final int[] textsName;
	public static String linkUrl;
	public static int gameMode;
	public static int maxBallType;
	public static int typeCount;
	private static int mmTrackCount;
	private static int midiTrackCount;
	public static int markerCount;
	public static int itemCount;
	private static int spriteGroupCount;
	public static int optionCount;
	public static int lineCount;
	public static boolean pointerActive;
	public static int newHighScoreCount;
	public static int softFrameCount;
	public static int boardCols;
	public static int[][] levelData;
	public static int[] frameCounts;
	public static int[] ballColors;
	public static int[] frameOffsets;
	public static int[] typeIds;
	public static int arrowColor;
	public static int arrowShadeColor;
	public static int arrowSize;
	public static Image arrowsImage;
	public static int arrowHeight;
	public static int[][] spriteGroups;
	public static int arrowNudge;
	public static boolean exitRequested;
	public static boolean actorsGone;
	public static boolean compactLayout;
	public static boolean hintsEnabled;
	public static boolean hudAnimating;
	public static boolean goalsSettled;
	public static boolean scrollable;
	public static boolean confirmDialogShown;
	public static boolean loading;
	public static boolean menuScrollable;
	public static boolean musicOn;
	public static boolean infoShown;
	public static boolean resultShown;
	public static boolean showingCredits;
	public static boolean confirmed;
	public static boolean slideIn;
	public static boolean helpShowing;
	public static boolean refilling;
	public static boolean newBallPending;
	public static boolean touchMode;
	public static boolean tipsPending;
	public static boolean showMarker;
	public static boolean levelWon;
	public static boolean dialogShown;
	public static boolean fadeEnabled;
	public static boolean cursorVisible;
	public static boolean isRestarting;
	public static boolean shaking;
	public static boolean[] softKeyPressed;
	public static boolean totalMemoryKnown;
	public static boolean gameStarted;
	public static boolean busy;
	public static int minChain;
	public static Image[] blockImages;
	public static int[] blockHeights;
	public static int maxBlockHeight;
	public static int maxBlockWidth;
	public static int[] blockWidths;
	public static int[][] nextBalls;
	public static int nextCount;
	public static int bgPieceHeight;
	public static int bgPieceWidth;
	public static int shineFrameCount;
	public static Image[] tileImages;
	public static int[] bgFrames;
	public static int tileImageSize;
	public static Image loadingImage;
	public static Image[] loadingImages;
	public static int loadingHeight;
	public static int loadingWidth;
	public static int[][] tileInfo;
	public static int tileVariant;
	public static int boardHeight;
	public static Image backBuffer;
	public static int boardWidth;
	public static int boardX;
	public static int boardY;
	public static StringBuffer timeText;
	public static int[] pathQueueX;
	public static int[] pathQueueY;
	public static int dialogOffset;
	public static int dialogCloseOffset;
	public static int confirmState;
	public static int bonusTimer;
	public static int hintDelay;
	public static int frameCount;
	public static int barFill;
	public static int barFrame;
	public static int resultTicks;
	public static int endTicks;
	public static int messageTimer;
	public static int starsFrame;
	public static int sparkleDelay;
	public static int pulse;
	public static int shineTick;
	public static int shinePeriod;
	public static int overlapTicks;
	public static int nextAreaHeight;
	public static int swapDirection;
	public static int[] labelOffsets;
	public static int popupIndex;
	public static int[] slotOffsets;
	public static int idleTicks;
	public static int itemProgress;
	public static int specialProgress;
	public static int footerOffset;
	public static int slideOffset;
	public static int[] softKeyFlashTimers;
	public static int levelEntryCount;
	public static int moveDistance;
	public static int selectedBall;
	public static int ballRecordSize;
	public static int circlePieceHeight;
	public static int circlePieceWidth;
	public static int timeBarFrames;
	public static Image circleImage;
	public static int[] circleFrames;
	public static int titleAreaHeight;
	public static int[][] floatingTexts;
	public static Image comboImage;
	public static int comboCellH;
	public static int comboCellW;
	public static int blinkFrames;
	public static int[] comboInfo;
	public static int comboFrameWidth;
	private static int[][] pauseMenu;
	public static boolean pauseMenuOpen;
	public static int textSpacing;
	public static int digitHeight;
	public static int blinkPhase;
	public static int wideItemWidth;
	public static Image digitsImage;
	public static int digitWidth;
	public static int[] levelCounters;
	public static int cursorIndex;
	public static int cursorHeight;
	public static Image cursorDownImage;
	public static int cursorDownFrames;
	public static int cursorTicks;
	public static int cursorDownHeight;
	public static int cursorDownWidth;
	public static Image cursorImage;
	public static int cursorFrames;
	public static int cursorImageHeight;
	public static int cursorWidth;
	public static int cursorCol;
	public static int cursorX;
	public static int cursorRow;
	public static int cursorY;
	public static int pad;
	public static int margin;
	public static boolean platformMode;
	public static Image doubleImage;
	public static Image explosionImage;
	public static int explosionPieceHeight;
	public static int explosionPieceWidth;
	public static Image[] explosionImages;
	public static int effectLifetime;
	public static int[] explosionFrames;
	public static int[][] effects;
	public static int[] itemShifts;
	public static int[][] distanceMap;
	public static int epsilon;
	public static TextFont[] fonts;
	public static Image nextSlotImage;
	public static int nextSlotWidth;
	public static Font gameFont;
	public static long freeMemory;
	public Graphics bufferGraphics;
	public static boolean playing;
	public static int scale;
	public static int[][] projectiles;
	public static Image glowImage;
	public static int glowCellH;
	public static int glowCellW;
	public static int[] glowInfo;
	public static int glowStep;
	public static int targetScore;
	public static boolean landscape;
	public static int statusBarHeight;
	public static Image[] headImages;
	public static int headCount;
	public static int[] headHeights;
	public static int[] headWidths;
	private static int screenHeight;
	private static int menuY;
	public static int score;
	public static long elapsedMs;
	public static int labelCount;
	public static int rowHeight;
	public static int labelGap;
	public static Image labelBackground;
	public static int labelBgHeight;
	public static int labelBgEdge;
	public static int labelAreaHeight;
	public static Image[] labelIcons;
	public static int barTileWidth;
	public static int[] minWidths;
	public static int barWidth;
	public static int explosionHeight;
	public static int scoreBarWidth;
	public static Image[] barImages;
	public static int hudScroll;
	public static int progressValue;
	public static int[] labelWidths;
	public static int[] labelCenterX;
	public static int labelTextY;
	public static int[] minuteDigits;
	public static int[] secondDigits;
	public static int markerIndex;
	public static int newBallType;
	public static int newBallFrame;
	public static int pendingKey;
	public static int[] keyHistory;
	public static boolean actionDone;
	public static boolean wideFieldsC;
	public static boolean keyUpFlag;
	public static int effectCount;
	public static boolean dialogPending;
	public static boolean wideFieldsB;
	public int[] splashName = {1818492928};
	public static int dialogHeight;
	public static boolean wideFieldsA;
	public static int dialogState;
	public static int headerHeight;
	public static int progressSteps;
	public static int progressFill;
	public static int progressPercent;
	public static String dialogText;
	public static long lastFrameTime;
	public static int progressBarWidth;
	public static int progressBarX;
	public static int timeBonus;
	public static int[][] levelGoals;
	public static boolean autoScroll;
	public static int maxScroll;
	public static byte keyState;
	public static boolean[] actionFlags;
	public static boolean resolveTextKey;
	public static int panelHeight;
	public static int[] lineSpacing;
	public static long lastInputTime;
	public static int textLineCount;
	public static int dialogSlide;
	public static boolean includeFirstLine;
	public static int fontForText;
	public static String[] messageLines;
	public static int[] lineHeights;
	public static int textHeight;
	public static int scrollPosition;
	public static int dragOffset;
	public static int pixelOffset;
	public static int velocity;
	public static int panelWidth;
	public static int dialogTextHeight;
	public static int panelInnerWidth;
	public static int dialogTextX;
	public static int textTop;
	public static int panelX;
	public static int panelY;
	public static int tierStep;
	public Image splashImage;
	private static Image logoImage;
	private static int logoHeight;
	private static int logoWidth;
	public static int scrollMax;
	public static int scrollMin;
	public static int padding;
	public static int textInset;
	public static int rightInset;
	public static int borderSize;
	public int progressTarget;
	public int progressStep;
	public int introProgress;
	public int progressFrame;
	public static int rows;
	public static int cols;
	public static int levelCount;
	public static int bonusThreshold;
	public static int maxScore;
	public static int endDelay;
	public static int[] slotMax;
	public static boolean mainMenuOpen;
	public static int menuEdge;
	public static Image[] buttonImages;
	public static int[] markerHeights;
	public static int[] markerWidths;
	public static int itemWidth;
	public static int menuDragY;
	private static int[][] mainMenu;
	public static int menuScrollShift;
	public static int itemIndent;
	public static int itemBoxWidth;
	public static int[][] particles;
	public static int floatHeight;
	public static int floatWidth;
	public static int floatLeft;
	public static int floatTop;
	public static boolean hidden;
	public static int[][] walkableMap;
	public static int musicTrack;
	public static int musicTrackMax;
	public static int musicTrackMin;
	public static int menuFontIndex;
	public static int messageFontIndex;
	public static int slotCount;
	public static int slotWidth;
	public static Image timerImage;
	public static Image[] statusIcons;
	public static boolean pointerCancelled;
	public static Image backdropImage;
	public static Image titleImage;
	public static int titleImageHeight;
	public static byte qualityTier;
	public static byte gameState;
	public static byte previousState;
	public static int pathLength;
	public static int[][] pathPoints;
	public static boolean pointerSeen;
	public static boolean pointerPressed;
	public static boolean pointerReleased;
	public static int minButtonHeight;
	public static int dragDy;
	public static Image panelFrame;
	public static int buttonHeight;
	public static int buttonWidth;
	public static int highestScore;
	public static int pad2;
	public static int gapSize;
	public static int sectionGap;
	public static int totalHeight;
	public static Image[] resultImages;
	public static int resultImageCount;
	public static int[] resultIconHeights;
	public static int[] resultIconWidths;
	public static int resultSlide;
	public static int starsEarned;
	public static int starCount;
	public static int statRowHeight;
	public static int maxLabelW;
	public static String titleText;
	public static int bannerHeight;
	public static Image titleIcon;
	public static int titleIconHeight;
	public static int titleIconWidth;
	public static int resultTitleWidth;
	public static int bannerY;
	public static String[] itemLabels;
	public static int dialogWidth;
	public static int dialogX;
	public static int dialogY;
	public static boolean pointerTapped;
	public String[] rotationMessage;
	public Image bufferImage;
	public int bufferMode;
	public static Image capImage;
	public static int capWidth;
	public static int barLength;
	public static int barX;
	public static int barY;
	public static Image sliderImage;
	public static int sliderHeight;
	public static int keyIconX;
	public static int keyIconY;
	public static int keyIconFrame;
	public static boolean serviceAvailable;
	private static int recordSize;
	private static int slotRecordSize;
	private static int optionsRecordSize;
	private static long frameTime;
	public static int sliderPosition;
	public static Image softKeyImage;
	public static Image overlayImage;
	public static int softKeyHeight;
	public static int sliderEnd;
	public static int softKeyWidth;
	public static int pointerYOffset;
	public static int softKeySlide;
	public static boolean soundOn;
	public static int volume;
	public static int resumeStage;
	public static boolean helpSeen;
	public static int[] frameTileHeights;
	public static int[] frameTileWidths;
	public static int[] imageOffsetX;
	public static int[] imageOffsetY;
	public static int cursorFrame;
	public static Image[] spriteImages;
	public static int[] spriteState;
	public static int[] spriteOffsetX;
	public static int[] spriteOffsetY;
	public static int frameStep;
	public static int starFrameW;
	public static int cursorFrameCount;
	public static int[] starFrameInfo;
	public static Image[] starImages;
	public static int itemGap;
	public static int starHeight;
	public static int starWidth;
	public static int starCellH;
	public static int starCellW;
	public static int starsFrameCount;
	public static Image starsImage;
	public static int[] sparkleFrameInfo;
	public static int starsX;
	public static int starsY;
	public static int infoTextIndex;
	public static long holdStart;
	public static long lastBlinkTime;
	public static String[] valueText;
	public static int statIconGap;
	public static int[] stats;
	public static long statTotal;
	public static int[] gameStats;
	public static int[] currentValues;
	public static int[] valueWidths;
	public static Image statImage;
	public static int statFrameHeight;
	public static int statIconWidth;
	public static int upperArrowY;
	public static int lowerArrowY;
	public static int titleLineH;
	public static int listRowSpacing;
	public static int listViewHeight;
	public static int listButtonHeight;
	public static int scrollOffsetY;
	public static int visibleRows;
	public static int listRowCount;
	public static int listStart;
	public static int listShift;
	public static int listAreaHeight;
	public static int listStartY;
	public boolean destroyed;
	public static String[][] texts;
	public static String[][] helpLines;
	public static int[] helpMargins;
	public static boolean extraMenuAlternate;
	public static Thread gameThread;
	private static long frameDuration;
	private static long updateTime;
	public static int timeLeft;
	public static long bonusTimeLeft;
	public static int meterHeight;
	public static int maxTime;
	public static int meterWidth;
	public static int meterFill;
	private static long drawTime;
	public static long meterTimeLeft;
	public static long meterDuration;
	public static long pressTime;
	public static long releaseTime;
	private static long idleSince;
	private static long lastMoveTime;
	private static long fadeFrameStart;
	private static long updateEnd;
	private static long paintEnd;
	private static long frameStart;
	public static long frameTimerStart;
	public static long frameNow;
	public static long totalMemory;
	public int deviceQuirk;
	public static Image markerImage;
	public static int markerOverlap;
	public int alphaSupport = -1;
	public static boolean pointerKeyPending;
	public static int meterValue;
	public static boolean vibrateSelect;
	public static boolean vibrateTap;
	public static boolean vibrateMove;
	public static boolean vibrateLong;
	public static boolean vibraOn;
	public static int[][] menus;
	public static boolean isPauseMenu;
	public static int menuViewHeight;
	public static int menuScroll;
	public static int menuAreaHeight;
	public static int currentMenu;
	public static int menuSlot;
	public static int visibleItems;
	public static int fittingItems;
	public static int itemSpacing;
	public static int itemHeight;
	public static int previousItem;
	public static int menuItemFontIndex;
	public static String[] menuTexts;
	public static int menuWidth;
	public static int menuLeft;
	public static int menuBaseX;
	public static int menuAreaTop;
	public static int menuBaseY;
	public static int levelNameFrame;
	private static int screenWidth;
	private static int centerX;
	private static int sideReserve;
	public static int dialogPad;
	public static Image[] comboImages;
	public static int[] iconInfo;
	public static int pointerX;
	public static int pressX;
	public static int pointerY;
	public static int pressY;
	public static boolean musicAvailable;
	public static Image scrollImage;
	public static int comboLevel;

	static {
		hasPointer = true;
		musicSupported = true;
		extraMenuEnabled = true;
		// 33 ms per frame, about 30 frames a second.
		frameTime = 33L;
		margin = 10;
		fadeEnabled = true;
		musicBlocked = false;
		isRestarting = false;
		busy = false;
		scale = 1;
		serviceAvailable = false;
		platformMode = false;
		linkUrl = null;
		totalMemoryKnown = false;
		comboCellW = 1;
		comboCellH = 5;
		// Frame counts are products of a tile grid, here 1 × 5 = 5. Each product must follow its
		// two dimension assignments, or it would read their default 0.
		blinkFrames = comboCellW * comboCellH;
		bonusThreshold = 8;
		optionCount = 0;
		lineCount = 9;
		pendingKey = 0;
		resumeStage = 0;
		hidden = false;
		keyHistory = new int[5];
		pointerActive = false;
		pointerCancelled = false;
		pointerTapped = false;
		pointerPressed = false;
		pointerReleased = false;
		pointerSeen = false;
		starFrameW = 4;
		frameStep = 1;
		// 4 × 1 = 4 frames, computed after both dimensions are set.
		cursorFrameCount = starFrameW * frameStep;
		softFrameCount = 3;
		endDelay = 10;
		itemCount = 3;
		resultImageCount = 2;
		starCount = 3;
		maxScore = 99999;
		bgPieceWidth = 3;
		bgPieceHeight = 1;
		// 3 × 1 = 3 frames.
		shineFrameCount = bgPieceWidth * bgPieceHeight;
		starCellW = 5;
		starCellH = 1;
		// 5 × 1 = 5.
		starsFrameCount = starCellW * starCellH;
		// These five tables are parallel, with 20 slots each and one slot per record. An index
		// must be valid in all five.
		valueText = new String[20];
		valueWidths = new int[20];
		currentValues = new int[20];
		gameStats = new int[20];
		stats = new int[20];
		meterDuration = 1500L;
		circlePieceWidth = 17;
		circlePieceHeight = 1;
		// 17 × 1 = 17 frames.
		timeBarFrames = circlePieceWidth * circlePieceHeight;
		cursorFrames = 6;
		cursorDownFrames = 3;
		labelCount = 3;
		// The three popup arrays are parallel and sized once from labelCount. Changing labelCount
		// later does not resize them.
		labelCenterX = new int[labelCount];
		labelWidths = new int[labelCount];
		labelOffsets = new int[labelCount];
		slotCount = 3;
		hudScroll = 4;
		// Sized from slotCount as it stands at this point, which is 3.
		slotOffsets = new int[slotCount];
		explosionPieceWidth = 3;
		explosionPieceHeight = 1;
		// 3 × 1 = 3 frames.
		effectLifetime = explosionPieceWidth * explosionPieceHeight;
		lowMemory = false;
		timeText = new StringBuffer();
		newHighScoreCount = 6;
		sliderEnd = 5;
		softKeyFlashTimers = new int[2];
		softKeyPressed = new boolean[2];
		minChain = 5;
		markerOverlap = 2;
		infoShown = false;
		infoTextIndex = 24;
		slotMax = new int[]{3, 3, 3};
		headCount = 2;
		cursorHeight = 0;
		ballRecordSize = 12;
		// Index 0 holds -1 and twelve colour values follow, so colour indices run 1 to 12,
		// matching ballRecordSize. frameCounts and frameOffsets below are read by the same index and
		// must keep the same 13 entries.
		ballColors = new int[]{-1, 16722978, 16727531, 15650048, 1766400, 48366, 8599030, 9803157, 13153684, 61364,
				16743460, 8453888, 6323236};
		frameCounts = new int[]{1, 5, 7, 6, 5, 5, 6, 7, 6, 8, 7, 6, 7};
		frameOffsets = new int[]{0, 4, 6, 5, 3, 2, 2, 4, 2, 3, 4, 2, 0};
		// This is 12 with the current table: the length of ballColors minus the leading -1 entry.
		// It must stay after ballColors is assigned, because the initializer runs top to bottom.
		maxBallType = ballColors.length - 1;
		// There are fourteen pairs. Down the table the first values run 4 to 8 and the second 20
		// to 100, and neither column ever decreases.
		levelGoals = new int[][]{{4, 20}, {4, 20}, {4, 35}, {4, 35}, {5, 40}, {5, 45}, {5, 50}, {6, 55}, {6, 60},
				{6, 65}, {7, 75}, {7, 80}, {7, 90}, {8, 100}};
		// One below maxBallType, so 11 with the current table.
		glowCellW = maxBallType - 1;
		glowCellH = 1;
		levelCounters = new int[3];
		musicTrackMin = 0;
		musicTrackMax = 6;
		hintsEnabled = false;
		// Each row starts with a tag from 0 to 3 that fixes its shape. Tag 1 rows have three
		// values and tag 3 rows have four. Tag 2 rows carry as many trailing values as their
		// second entry says, so 11 is followed by eleven values after the fourth. Tag 0 rows carry
		// as many as their third entry says, so 6 is followed by six values after the fourth. Keep
		// these counts in step when a row is edited.
		mainMenu = new int[][]{{0, 5, 6, 0, 16, 42, 5, 12, 13, 7}, {0, 6, 5, 0, 8, 33, 9, 37, 4}, {0, 5, 1, 0, 4},
				{0, 16, 2, 0, 14, 4}, {3, 1, 0, 1}, {3, 6, 1, 1}, {3, 5, 2, 1}, {3, 2, 3, 1},
				{2, 11, 1, 1, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30}, {2, 2, 0, 1, 13, 14}, {3, 17, 17, 1},
				{3, 4, 38, 1}, {1, 7, 1}, {1, 8, 1}, {1, 16, 1}, {1, 33, 1}, {3, 3, 17, 1}, {0, 3, 3, 0, 34, 35, 36},
				{3, 3, 19, 1}, {0, 3, 2, 0, 10, 16}, {1, 3, 1}, {2, 2, 0, 1, 17, 18}, {1, 52, 1}, {0, 16, 2, 0, 22, 24},
				{3, 1, 1, 1}, {3, 19, 23, 1}, {1, 35, 1}, {1, 39, 1}, {1, 40, 1}, {3, 15, 30, 1},
				{0, 15, 3, 0, 31, 39, 4}, {1, 15, 1}, {2, 2, 0, 1, 42, 42}, {2, 2, 0, 1, 44, 45}, {1, 47, 1},
				{1, 48, 1}, {1, 49, 1}, {2, 2, 0, 1, 50, 51}, {0, 3, 1, 0, 4}, {1, 47, 1}, {1, 48, 1}, {1, 49, 1},
				{1, 35, 1}, {1, 41, 1}};
		// Rows follow the same shapes as mainMenu. The first row holds -1 as its second
		// value, while its third value 6 still counts the six trailing entries.
		pauseMenu = new int[][]{{0, -1, 6, 0, 2, 3, 15, 12, 7, 9},
				{2, 11, 1, 1, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20},
				{1, 0, 1}, {1, 5, 1}, {1, 8, 1}, {1, 8, 1}, {0, 6, 2, 0, 4, 10}, {3, 6, 6, 1}, {0, 7, 2, 0, 5, 10},
				{3, 7, 8, 1}, {3, 9, 0, 1}, {1, 21, 1}, {3, 22, 13, 1}, {0, 22, 4, 0, 1, 18, 17, 10}, {1, 23, 1},
				{1, 24, 1}, {1, 25, 1}, {2, 2, 0, 1, 26, 27}, {2, 2, 0, 1, 29, 30}, {1, 27, 1}, {2, 2, 0, 1, 28, 28}};
		extraMenuAlternate = true;
		holdStart = 1000L;
		markerCount = 2;
		landscape = false;
		statusBarHeight = 1;
		recordSize = 7;
		dialogPending = false;
		wideFieldsB = false;
		keyUpFlag = false;
		levelCount = 250;
		levelEntryCount = 3;
		spriteGroupCount = 10;
		spriteGroups = new int[][]{new int[0], {-1, 2}, {-1, 2, 3, 4}, new int[0], new int[0], new int[0], {-1, 2},
				{0, 1}, new int[0], new int[0], new int[0], new int[0], new int[0], new int[0], new int[0], new int[0]};
		optionsRecordSize = 56;
		highestScore = 0;
		arrowSize = 11;
		arrowColor = 16777215;
		arrowShadeColor = 9953532;
		blinkPhase = 0;
		digitHeight = 10;
		menuWidth = 5;
		itemShifts = new int[3];
		boardCols = 10;
		maxScroll = 256;
		sliderHeight = 4;
		pad = 2;
		effectCount = 11;
		defaultFontIndex = 0;
		activeFontIndex = 0;
		// packed resource names
		(new int[1])[0] = 796160768;
		packedNameThird = new int[]{795042560};
		packedNameMain = new int[]{794914304};
		(new int[1])[0] = 1836409088;
		(new int[1])[0] = 2003398144;
		levelDataName = new int[]{1660944384};
		(new int[1])[0] = 1650917376;
		(new int[1])[0] = 795672576;
		int[] packedNameAlpha = {795046446, 1886283520};
		(new int[1])[0] = 795344896;
		(new int[1])[0] = 1751384064;
		int[] packedNameBeta = {795356784, 1852243968};
		textsName = new int[]{796161070, 1886283520};
		(new int[1])[0] = 1668638208;
		(new int[1])[0] = 1735327744;
		(new int[1])[0] = 1936486144;
		titleImageName = new int[]{1869766502};
		(new int[1])[0] = 1795162112;
		decorImageName = new int[]{1869742080};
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
		// This stays last in the initializer, so every field set above, maxScroll included,
		// already holds its value when toFixed runs.
		epsilon = toFixed(1);
	}
	/**
	 * The thread is created here but not started. deviceQuirk and bufferMode start at -1, and the
	 * off-screen buffer image and its Graphics are left null.
	 */
	public GameCanvas() {
		deviceQuirk = -1;
		destroyed = true;
		bufferMode = -1;
		bufferImage = null;
		bufferGraphics = null;
		gameThread = new Thread(this);
		gameFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	}
	/**
	 * Runs the state 3 screen on the calling thread. It polls pendingKey every 50 ms and returns
	 * only once state holds another value. Any exception inside an iteration is swallowed, so the
	 * loop keeps going.
	 */
	private final void runSoundQuestion() {
		// fadeAlpha is reset only when no second buffer image exists. Otherwise it keeps its value.
		if (backdropImage == null) fadeAlpha = 0;
		gameState = STATE_SOUND_QUESTION;
		gameStarted = true;
		preloadSpriteGroup(STATE_SOUND_QUESTION, true);
		loadSoft();
		menuFontIndex = defaultFontIndex;
		// Help text 12 is wrapped to screenWidth minus margin, which is 10 less at the current
		// margin.
		messageLines = GameUtil.resources.splitLines(texts[0][12], fonts[menuFontIndex], screenWidth - margin, true);
		softKeySlide = toFixed(softKeyHeight * 2);
		// Input is cleared first so that a key pressed before this screen opened cannot act on it.
		clearPending();
		pendingKey = 0;
		while (gameState == STATE_SOUND_QUESTION) {
			try {
				renderFrame();
				updateSoftKeys();
				// KEY_POUND (35) and KEY_NUM6 (54) share a branch with codes -7 and -4. KEY_NUM4
				// (52) and KEY_NUM5 (53) share one with -6, -5 and -3. Any other code is left in
				// pendingKey.
				switch (pendingKey) {
					case -7:
					case -4:
					case KEY_POUND:
					case KEY_NUM6:
						// When checkSoftKey refuses the key, it is dropped and answerSoundQuestion is not
						// called.
						if (!checkSoftKey(pendingKey)) {
							pendingKey = 0;
							break;
						}
						answerSoundQuestion(false);
						break;
					case -6:
					case -5:
					case -3:
					case KEY_NUM4:
					case KEY_NUM5:
						// Same rule as above, but an accepted key calls answerSoundQuestion with true.
						if (!checkSoftKey(pendingKey)) {
							pendingKey = 0;
							break;
						}
						answerSoundQuestion(true);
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
	 * All four init steps always run, in this order. Only exitRequested, checked afterwards, stops
	 * startup before state 16.
	 */
	private final void runStartup() {
		// The device check runs only while the flag is still true. An exception from it counts as
		// a failed check, and startup continues either way.
		if (fadeEnabled) {
			try {
				fadeEnabled = supportsAlphaBlending();
			} catch (Exception e) {
				fadeEnabled = false;
			}
		}
		initConfig();
		initResources();
		loadTexts();
		initLayout();
		if (exitRequested) {
			return;
		}
		gameState = 16;
		try {
			// The splash path is built by joining two decoded parts.
			logoImage = GameUtil.loadImage(new StringBuffer().append(GameUtil.decodeName(splashPathHead))
					.append(GameUtil.decodeName(splashPathTail)).toString());
			logoWidth = logoImage.getWidth();
			logoHeight = logoImage.getHeight();
			// keep the splash inside the screen
			logoWidth = logoWidth > screenWidth ? screenWidth : logoWidth;
			// Height is clamped to screenHeight in the same way that width is clamped to
			// screenWidth.
			logoHeight = logoHeight > screenHeight ? screenHeight : logoHeight;
			// The splash fades in by 10, is shown, then fades out by -10. The image reference is
			// cleared afterwards so the splash can be collected before state 0 begins.
			fade(10);
			showSplashImage();
			fade(-10);
			logoImage = null;
			loadRecord((byte) 0);
			return;
		} catch (Exception e) {
			// Any failure while loading or showing the splash goes to the shared load-error
			// handler. It also sets exitRequested, the same flag an init failure leaves.
			NET_Lizard.onLoadFailure();
			exitRequested = true;
			return;
		}
	}
	/**
	 * Shows help text 10 when touchMode is set, and 9 otherwise. It loops in state 12 until a key
	 * moves state to 0. messageTimer counts loop passes, starting from 0.
	 */
	private final void runMessageScreen() {
		messageTimer = 0;
		gameState = 12;
		messageFontIndex = defaultFontIndex;
		loadSoft();
		preloadSpriteGroup(12, true);
		messageLines = GameUtil.resources.splitLines(texts[0][touchMode ? 10 : 9], fonts[messageFontIndex],
				screenWidth - margin, true);
		clearPending();
		pendingKey = 0;
		while (gameState == 12) {
			messageTimer++;
			renderFrame();
			// Only KEY_NUM5 (53) and codes -6 and -5 close this screen. Any other key stays
			// pending.
			switch (pendingKey) {
				case -6:
				case -5:
				case KEY_NUM5:
					// messageTimer is set to -1 and one more frame is painted with it before state
					// 0 ends the loop.
					messageTimer = -1;
					renderFrame();
					gameState = 0;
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
	 * Returns false without looping when backdropImage is null. Otherwise it fades in, loops, and
	 * returns true once loading has finished.
	 */
	private final boolean runLoadingScreen() {
		gameState = 4;
		loadDecorImage(true);
		preloadSpriteGroup(4, true);
		if (backdropImage != null) {
			fade(10);
			fadeFrameStart = System.currentTimeMillis();
			// show the loading screen for at least one second
			do {
				// decaySlide runs before each repaint. The loop ends only when shaking is
				// also false, so a slow load keeps the screen up past the first second.
				decaySlide();
				renderFrame();
				lastMoveTime = System.currentTimeMillis();
				try {
					Thread.sleep(50L);
				} catch (Exception e) {
				}
			} while (lastMoveTime - fadeFrameStart < 1000L || shaking);
			return true;
		}
		return false;
	}

	// Start-up step: finds which music the jar holds.
	private final void initConfig() {
		loadMusic();
	}

	// Start-up step: the quality tier that the cell size comes from.
	private final void initResources() {
		selectQualityTier();
	}

	// Keeps the faded-in splash on the screen for a while.
	private final void showSplashImage() {
		long end = System.currentTimeMillis() + 1500L;
		while (System.currentTimeMillis() < end) {
			renderFrame();
		}
	}

	// Start-up step: the menus and the game lay themselves out once their pictures are loaded.
	private final void initLayout() {
	}

    private static void runStatsScreen() {
        clearPending();
        loadStatsScreen();
        boolean looping = true;
        pendingKey = 0;
        long currentTimeMillis = System.currentTimeMillis();
        if (playing) {
            playEffectIfValid(5);
        }
        while (looping) {
            try {
                long now;
                // updateMeter receives the milliseconds elapsed since the previous frame, not
                // an absolute time.
                updateMeter((now = System.currentTimeMillis()) - currentTimeMillis);
                currentTimeMillis = now;
                updateSoftKeys();
                decaySlide();
                updateSparkle(0, listStartY, screenWidth, listViewHeight);
                if (listShift != 0) {
                    // The scroll offset shrinks toward zero each frame and is snapped to exactly 0
                    // once within epsilon. That stops it from creeping forever without settling.
                    listShift -= shiftSigned(listShift, 2);
                    if (listShift > -epsilon && listShift < epsilon) {
                        listShift = 0;
                    }
                }
                updateScrollList();
                starsFrame++;
                NET_Lizard.canvas.renderFrame();
                switch (pendingKey) {
                    // The negative codes come from the device.
                    case -7, KEY_POUND -> {
                        if (!checkSoftKey(pendingKey)) {
                            pendingKey = 0;
                            break;
                        }
                        looping = false;
                        pendingKey = 0;
                    }
                    case -6, -5, KEY_STAR, KEY_NUM5 -> {
                        if (!checkSoftKey(pendingKey)) {
                            pendingKey = 0;
                            break;
                        }
                        looping = false;
                        pendingKey = 0;
                    }
                    case -4, KEY_NUM6 -> // right
                            pendingKey = 0;
                    case -3, KEY_NUM4 -> // left
                            pendingKey = 0;
                    case -2, KEY_NUM8 -> { // down
                        listStart++;
                        // Down stops once the last page is shown; listStart never passes
                        // listRowCount - visibleRows.
                        if (listStart > listRowCount - visibleRows) {
                            listStart--;
                        } else {
                            listShift += toFixed(listRowSpacing + listButtonHeight);
                        }
                        pendingKey = 0;
                    }
                    case -1, KEY_NUM2 -> { // up
                        listStart--;
                        if (listStart < 0) {
                            listStart++;
                        } else {
                            listShift -= toFixed(listRowSpacing + listButtonHeight);
                        }
                        pendingKey = 0;
                    }
                    default -> {
                    }
                }
                actionDone = true;
                if (keyUpFlag) {
                    pendingKey = 0;
                    keyUpFlag = false;
                }
                // The catch below also swallows an interrupted sleep, so only the keys above end
                // the loop.
                Thread.sleep(frameTime);
            } catch (Exception ignored) {
            }
        }
        clearBanner();
        // The state requested during the loop takes effect only after the loop exits.
        gameState = previousState;
    }
    private final void detectPointerSupport() {
        if (hasPointer) {
            // Once hasPointer turns false it is never set back here. touchMode is switched on
            // only when pointer events are supported.
            hasPointer = supportsPointer();
        }
        if (!hasPointer) {
            return;
        }
        touchMode = hasPointer;
    }
    private static void addPathPoint(int x, int y) {
        try {
            // Writes past the end of pathPoints are swallowed, but pathLength still grows.
            // pathLength can therefore exceed pathPoints.length, and readers must bound it
            // themselves.
            pathPoints[pathLength][0] = x;
            pathPoints[pathLength][1] = y;
        } catch (Exception ignored) {
        }
        pathLength++;
    }
    // Breadth-first search over walkableMap, then walks back along distanceMap
    // from the end cell to the start cell, filling pathPoints.
    private static void findPath(int startX, int startY, int endX, int endY) {
        int bestCost = 0;
        pathLength = 0;
        for (int row = 0; row < distanceMap.length; row++) {
            for (int col = 0; col < distanceMap[row].length; col++) {
                // Resetting every cell here is what lets a later search ignore the costs left by
                // an earlier one.
                distanceMap[row][col] = 255;
            }
        }
        int[] cell = new int[2];
        dialogOffset = 0;
        messageTimer = 0;
        // The queue is a plain array: dialogOffset is the tail and messageTimer the head, and neither
        // wraps. pathQueueX and pathQueueY must hold every enqueue of one search, including repeat
        // enqueues of a cell whose cost later dropped.
        enqueueCell(startX, startY, 0);
        while (dequeueCell(cell)) {
            int x = cell[0];
            int y = cell[1];
            if (x == endX && y == endY) {
                break;
            }
            // The cost of leaving a cell is that cell's own step cost. For example, a start at 0
            // with walkableMap 3 gives each open neighbour a distance of 3.
            int cost = distanceMap[y][x] + walkableMap[y][x];
            if (y + 1 < walkableMap.length && walkableMap[y + 1][x] != 0) {
                enqueueCell(x, y + 1, cost);
            }
            if (y - 1 >= 0 && walkableMap[y - 1][x] != 0) {
                enqueueCell(x, y - 1, cost);
            }
            if (x + 1 < walkableMap[y].length && walkableMap[y][x + 1] != 0) {
                enqueueCell(x + 1, y, cost);
            }
            if (x - 1 >= 0 && walkableMap[y][x - 1] != 0) {
                enqueueCell(x - 1, y, cost);
            }
        }
        // The end cell still holds 255, so no path exists; pathLength stays 0 and pathPoints is
        // left untouched.
        if (distanceMap[endY][endX] == 255) {
            return;
        }
        // The walk back starts at the end cell and keeps stepping to a neighbour with a strictly
        // lower distance until it reaches the start. pathPoints therefore ends up in end-to-start
        // order. endX and endY are reused below as the chosen next cell.
        int x = endX;
        int y = endY;
        // The first bound is the end cell's own distance, so the first step also goes to a
        // neighbour nearer the start.
        int cost = distanceMap[endY][endX];
        addPathPoint(endX, endY);
        while (x != startX || y != startY) {
            // Every check compares against the current cell's cost, not against the best found so
            // far. When several neighbours qualify, the last one checked wins: left over right
            // over up over down.
            if (y + 1 < distanceMap.length && distanceMap[y + 1][x] < cost) {
                endX = x;
                endY = y + 1;
                bestCost = distanceMap[y + 1][x];
            }
            if (y - 1 >= 0 && distanceMap[y - 1][x] < cost) {
                endX = x;
                endY = y - 1;
                bestCost = distanceMap[y - 1][x];
            }
            if (x + 1 < distanceMap[y].length && distanceMap[y][x + 1] < cost) {
                endX = x + 1;
                endY = y;
                bestCost = distanceMap[y][x + 1];
            }
            if (x - 1 >= 0 && distanceMap[y][x - 1] < cost) {
                endX = x - 1;
                endY = y;
                bestCost = distanceMap[y][x - 1];
            }
            addPathPoint(endX, endY);
            x = endX;
            y = endY;
            cost = bestCost;
        }
    }
    // Dequeue the next cell from the pathfinding queue.
    private static boolean dequeueCell(int[] cell) {
        // The queue is empty when the head has caught up with the tail.
        if (messageTimer == dialogOffset) {
            return false;
        }
        cell[0] = pathQueueX[messageTimer];
        cell[1] = pathQueueY[messageTimer];
        messageTimer++;
        return true;
    }
    private static void enqueueCell(int x, int y, int dist) {
        // A cell is queued again only when the new distance is lower, so revisiting an open cell
        // through a costlier route is skipped.
        if (distanceMap[y][x] <= dist) {
            return;
        }
        distanceMap[y][x] = dist;
        pathQueueX[dialogOffset] = x;
        pathQueueY[dialogOffset] = y;
        dialogOffset++;
    }
    private void answerSoundQuestion(boolean active) {
        busy = true;
        gameStarted = false;
        renderFrame();
        busy = false;
        soundOn = active;
        if (active) {
            // Turning sound back on restores the default volume when the gauge was left at 0.
            // Turning it off always zeroes the gauge.
            if (volume == 0) {
                volume = SoundPlayer.defaultVolume;
            }
        } else {
            volume = 0;
        }
        setSoundVolume(volume);
        gameState = 0;
    }
    // Moves up to `count` queued entries from the head of nextBalls into balls,
    // shifting the remaining entries forward and clearing the freed last row.
    private static void dropPendingRows(int count) {
        if (nextBalls == null) {
            return;
        }
        // count is capped at nextCount, the number of queued entries. Each moved entry lowers
        // nextCount by one.
        if (count > nextCount) {
            count = nextCount;
        }
        if (count <= 0) {
            return;
        }
        boolean needsRedraw = false;
        for (int n = 0; n < count; n++) {
            // Column 5 of each queued entry is the target index into balls, so ballRecordSize must
            // not exceed the row lengths of either array.
            int id = nextBalls[0][5];
            System.arraycopy(nextBalls[0], 0, balls[id], 0, ballRecordSize);
            for (int r = 0; r < nextBalls.length - 1; r++) {
                System.arraycopy(nextBalls[r + 1], 0, nextBalls[r], 0, ballRecordSize);
            }
            switch (balls[id][0]) {
                // A moved piece of kind 9 or 12 triggers a single playEffectIfValid(4) after all
                // moves.
                case 9, 12 -> needsRedraw = true;
            }
            int last = nextBalls.length - 1;
            for (int col = 0; col < ballRecordSize; col++) {
                nextBalls[last][col] = 0;
            }
            nextCount--;
        }
        if (needsRedraw) {
            playEffectIfValid(4);
        }
    }
    // Puts a [x, y, kind, icon, alive, age] entry into the first free slot of floatingTexts.
    private static void addFloatingText(int kind, int iconIndex, int x, int y) {
        if (comboImages == null) {
            return;
        }
        if (iconIndex >= comboImages.length) {
            return;
        }
        if (floatingTexts == null) {
            // Ten slots are created on first use. When every slot's column 4 is nonzero, the new
            // text is dropped.
            floatingTexts = new int[10][6];
        }
        // x is clamped to stay half a comboCellH away from both edges of the screen.
        if (x > screenWidth - (comboCellH >> 1)) {
            x = screenWidth - (comboCellH >> 1);
        }
        if (x < comboCellH >> 1) {
            x = comboCellH >> 1;
        }
        for (int i = 0; i < floatingTexts.length; i++) {
            int[] entry;
            if ((entry = floatingTexts[i])[4] == 0) {
                entry[0] = x;
                entry[1] = y;
                entry[2] = kind;
                entry[3] = iconIndex;
                entry[4] = 1;
                entry[5] = 0;
                nextAreaHeight = 0;
                return;
            }
        }
    }
    private static void addEffect(int kind, int x, int y, int delay, int chainLength) {
        // Kinds of zero or below never produce an effect.
        if (kind < 1) {
            return;
        }
        int length = effects.length;
        for (int i = 0; i < length; i++) {
            if (effects[i][3] == 0) {
                // A slot counts as used while column 3 is nonzero, so effectLifetime must not be 0
                // here or the slot reads as free.
                effects[i][3] = effectLifetime;
                effects[i][2] = kind;
                effects[i][4] = delay;
                effects[i][5] = chainLength;
                effects[i][0] = x;
                effects[i][1] = y;
                return;
            }
        }
    }
    private static void resolveStage() {
        if (endTicks == endDelay) {
            int length = balls.length;
            for (int i = 0; i < length; i++) {
                if (balls[i][0] != 0) {
                    // When endTicks reaches endDelay, every remaining sprite gets an effect
                    // and is cleared.
                    addEffect(balls[i][0], balls[i][3], balls[i][4], 1, 1);
                    balls[i][0] = 0;
                }
            }
            return;
        }
    }
    private static void addProjectile(int type, int targetX, int targetY) {
        if (projectiles == null) {
            return;
        }
        int startX = rowHeight;
        // Every entry starts from rowHeight, a quarter of glowStep down. Columns 4 and 5 hold
        // the converted distance to the target.
        int startY = glowStep >> 2;
        // Type 12 is launched as type 1.
        if (type == 12) {
            type = 1;
        }
        for (int i = 0; i < projectiles.length; i++) {
            int[] entry;
            if ((entry = projectiles[i])[3] == 0) {
                entry[3] = 1;
                entry[2] = type;
                entry[0] = startX;
                entry[1] = startY;
                entry[4] = toFixed(targetX - startX);
                entry[5] = toFixed(targetY - startY);
                return;
            }
        }
    }
    private static int[] insertIntoArray(int[] arr, int value, int[] other) {
        // The first four ints are a header, and arr[2] counts the entries from index 4 on. A value
        // already present returns the same array unchanged.
        for (int i = 4; i < arr.length; i++) {
            if (arr[i] == value) {
                return arr;
            }
        }
        int pos = 4;
        // other[0] == -1 means no ordering rule, and the value goes in first. Otherwise it goes
        // right after the last position holding any value from other.
        if (other[0] != -1) {
            for (int j2 = 0; j2 < other.length; j2++) {
                for (int k2 = 4; k2 < arr.length; k2++) {
                    if (arr[k2] == other[j2] && pos < k2 + 1) {
                        pos = k2 + 1;
                    }
                }
            }
        }
        // For example, header {a, b, 2, c} with entries 7 and 3: inserting 5 with other {7} gives
        // entries 7, 5, 3 and a count of 3.
        int[] result = new int[arr.length + 1];
        System.arraycopy(arr, 0, result, 0, pos);
        result[2]++;
        // The stored value is cast to byte, so values outside -128..127 wrap.
        result[pos] = (byte) value;
        System.arraycopy(arr, pos, result, pos + 1, arr.length - pos);
        return result;
    }
    private static void resetSlotOffsets() {
        for (int i = 0; i < slotOffsets.length; i++) {
            slotOffsets[i] = toFixed(slotWidth);
            if (i == slotOffsets.length - 1) {
                // The last entry takes the width left of the screen after the last column, so
                // labelCount must be at least 1.
                slotOffsets[i] = toFixed(screenWidth - (labelCenterX[labelCount - 1] + slotWidth));
            }
        }
    }
    private static void addScore(int points) {
        score += points;
        if (score > maxScore) {
            score = maxScore;
        }
    }
    private static boolean handleMenuAction(boolean forward, int key) {
        if (pauseMenuOpen) {
            playEffectIfValid(6);
        }
        boolean handled = false;
        // Each menu row keeps its selected slot in column 3, and its item indices from column 4
        // on. Item rows hold a type in 0, a choice count in 1, the current choice in 2 and an
        // enabled flag in 3.
        menus[currentMenu][3] = menuSlot;
        int item = menus[currentMenu][menuSlot + 4];
        switch (menus[item][0]) {
            case 2 -> {
                if (menus[item][3] == 0) {
                    break;
                }
                int oldGauge = volume;
                // The volume item moves the gauge in steps of 10 within 0..100. Pressing 5 past
                // 100 wraps it to 0, while other keys stop at 100.
                if (item == 8 && !isPauseMenu || item == 1 && isPauseMenu) {
                    if (forward) {
                        if (menus[item][2] < menus[item][1] - 1) {
                            menus[item][2]++;
                        }
                        volume += 10;
                        if (volume > 100) {
                            if (key == KEY_NUM5) {
                                volume = 0;
                                menus[item][2] = 0;
                            } else {
                                volume = 100;
                            }
                        }
                    } else {
                        if (menus[item][2] > 0) {
                            menus[item][2]--;
                        }
                        volume -= 10;
                        if (volume < 0) {
                            volume = 0;
                        }
                    }
                    setSoundVolume(volume);
                    // Only a change between zero and nonzero starts or stops audio. Moving from 30
                    // to 40 does neither.
                    if (oldGauge == 0 && volume > 0) {
                        soundOn = true;
                        if (SoundPlayer.soundPaths == null) {
                            showPleaseWait();
                        }
                        if (mainMenuOpen) {
                            playDefaultEffect();
                        }
                    }
                    if (oldGauge != 0 && volume == 0) {
                        soundOn = false;
                        releaseSound();
                    }
                    return true;
                }
                // Other option items cycle forward and wrap back to the first choice.
                if (menus[item][2] < menus[item][1] - 1) {
                    menus[item][2]++;
                } else {
                    menus[item][2] = 0;
                }
                if (item == 9 && mainMenuOpen || item == 18 && pauseMenuOpen) {
                    handled = true;
                    if (menus[item][2] == 0) {
                        vibraOn = true;
                        SoundPlayer.vibratePulse();
                    } else {
                        vibraOn = false;
                    }
                }
                if (item == 33 && mainMenuOpen) {
                    handled = true;
                    if (menus[item][2] == 0) {
                        musicOn = false;
                    } else {
                        musicOn = true;
                    }
                }
                if (item == 17 && isPauseMenu || item == 37 && mainMenuOpen) {
                    handled = true;
                    hintsEnabled = menus[item][2] == 0;
                }
            }
        }
        return handled;
    }
    private static void showTextPage(int page) {
        String text = "";
        int index = infoTextIndex + page;
        for (int i = 0; i < texts[index].length; i++) {
            // Every line, including the last, ends with "\r\n".
            text = new StringBuffer().append(text).append(texts[index][i]).append("\r\n").toString();
        }
        setTextLines(text, false);
        resetScroll(true);
    }
    // Keeps the last key presses; the sequence #, one of 2/7/8/9, two more keys
    // and then 5 sets the matching entry of actionFlags.
    private static void recordKey(int key) {
        if (!showingCredits) {
            return;
        }
        long currentTimeMillis = System.currentTimeMillis();
        boolean shift = false;
        if (touchMode) {
            // keyHistory shifts only when more than a second has passed since lastInputTime, and
            // this method never updates lastInputTime.
            if (currentTimeMillis - lastInputTime > 1000L) {
                shift = true;
            }
        } else if (currentTimeMillis - lastInputTime > 1000L) {
            shift = true;
        }
        if (shift) {
            for (int i = 0; i < keyHistory.length - 1; i++) {
                keyHistory[i] = keyHistory[i + 1];
            }
            keyHistory[keyHistory.length - 1] = key;
        }
        keyState = 0;
        for (int i = 0; i < keyHistory.length; i++) {
            switch (i) {
                case 0 -> {
                    if (keyHistory[i] == KEY_POUND) {
                        keyState = 1;
                    }
                }
                // Only keyHistory[1] can set the code, because keyState is no longer 1 afterwards.
                // keyHistory must hold at least five entries.
                case 1, 2, 3 -> {
                    if (keyState == 1) {
                        switch (keyHistory[i]) {
                            case KEY_NUM2 -> keyState = 10;
                            case KEY_NUM7 -> keyState = 11;
                            case KEY_NUM8 -> keyState = 12;
                            case KEY_NUM9 -> keyState = 13;
                            default -> keyState = 0;
                        }
                    }
                }
                case 4 -> {
                    // The final 5 is taken from the current key, not from keyHistory[4].
                    // actionFlags needs four entries, for 2, 7, 8 and 9.
                    if (keyState >= 10 && key == KEY_NUM5) {
                        actionFlags[keyState - 10] = true;
                        keyState = 0;
                    }
                }
            }
        }
    }
    // Finds runs of at least minChain matching pieces in four directions,
    // marks them cleared, records statistics and awards points.
    private static boolean scanForMatches() {
        // Runs are walked forward only, in four directions: right, down-right, down and down-left.
        // Each direction is tried from every occupied cell.
        boolean found = false;
        if (moveDistance > 0) {
            return false;
        }
        int[][] directions = {{1, 0}, {1, 1}, {0, 1}, {-1, 1}};
        int length = balls.length;
        for (int idx = 0; idx < length; idx++) {
            if (balls[idx][0] != 0) {
                int sx = balls[idx][1];
                int sy = balls[idx][2];
                int[] runs = new int[directions.length];
                for (int d = 0; d < directions.length; d++) {
                    int dx = directions[d][0];
                    int dy = directions[d][1];
                    int y = sy;
                    int kind = balls[idx][0];
                    int twelves = 0;
                    int nines = 0;
                    boolean hasTwelve = false;
                    boolean special = false;
                    boolean positive = false;
                    // Kinds 9 and 12 act as wildcards. A run that starts on one takes on the kind
                    // of the first non-wildcard cell it meets.
                    for (int x = sx; x >= 0 && y >= 0 && x < cols && y < rows; x += dx, y += dy) {
                        int cell = board[y][x];
                        int cellKind = Math.abs(balls[cell][0]);
                        if (balls[cell][0] > 0) {
                            positive = true;
                        }
                        if ((Math.abs(kind) == 9 || Math.abs(kind) == 12) && cellKind != 9 && cellKind != 12) {
                            kind = cellKind;
                        }
                        if (cellKind == 0 || cellKind != kind && cellKind != 9 && cellKind != 12) {
                            break;
                        }
                        switch (cellKind) {
                            case 9 -> {
                                special = true;
                                nines++;
                            }
                            case 12 -> {
                                hasTwelve = true;
                                special = true;
                                twelves++;
                            }
                        }
                        runs[d]++;
                    }
                    // positive requires at least one cell whose kind is still above zero. A run
                    // made only of cells already marked this pass is therefore not scored a second
                    // time.
                    if (positive && runs[d] >= minChain) {
                        int ax = sx;
                        int ay = sy;
                        for (int n = 0; n < runs[d]; n++) {
                            int cellIdx = board[ay][ax];
                            addEffect(balls[cellIdx][0], balls[cellIdx][3], balls[cellIdx][4], n + 1, runs[d]);
                            // Cleared cells are marked with a negative kind rather than zero. That
                            // way the other directions scanned in this pass still see them as part
                            // of a run; they are zeroed at the end.
                            balls[cellIdx][0] = -Math.abs(balls[cellIdx][0]);
                            ax += dx;
                            ay += dy;
                        }
                        // A kind-12 wildcard in a scored run also clears every sprite of the run's
                        // kind on the whole board.
                        if (hasTwelve) {
                            for (int n = balls.length - 1; n >= 0; n--) {
                                if (Math.abs(balls[n][0]) == kind) {
                                    addEffect(balls[n][0], balls[n][3], balls[n][4], runs[d] + 1, runs[d]);
                                    balls[n][0] = -Math.abs(balls[n][0]);
                                }
                            }
                        }
                        int count = runs[d];
                        int cellIndex = board[sy][sx];
                        int px = boardX + fromFixed(balls[cellIndex][3]);
                        int py = boardY + fromFixed(balls[cellIndex][4]);
                        // This moves the text to the middle of the run. With count 5 and dx 1, px
                        // moves right by two cells.
                        if (dx != 0) {
                            px += (count - 1) * dx * cellSize >> 1;
                        }
                        if (dy != 0) {
                            py += (count - 1) * dy * cellSize >> 1;
                        }
                        if (comboLevel > 0) {
                            addFloatingText(1, comboLevel, px, py);
                            gameStats[7]++;
                        } else if (count > minChain) {
                            addFloatingText(0, count, px, py);
                        }
                        gameStats[7 + kind - 1] += count - twelves - nines;
                        gameStats[18] += twelves;
                        gameStats[15] += nines;
                        gameStats[0] += count;
                        if (count <= bonusThreshold) {
                            // Run lengths from 5 up to bonusThreshold map to gameStats[1] and
                            // upward.
                            gameStats[1 + count - 5]++;
                        }
                        // With minChain 5 and count 6, the base is 6 * 2 = 12. A wildcard in
                        // the run doubles it to 24, and a second match in the same scan, with
                        // comboLevel 1, doubles it again.
                        int points = count * (count - minChain + 1) * (comboLevel + 1);
                        if (special) {
                            points <<= 1;
                        }
                        addScore(points);
                        comboLevel++;
                        found = true;
                    }
                }
            }
        }
        for (int idx = 0; idx < length; idx++) {
            if (balls[idx][0] < 0) {
                balls[idx][0] = 0;
            }
        }
        // The combo counts only matches within one scan, so it restarts for the next call.
        comboLevel = 0;
        return found;
    }
    private static void checkScoreMilestone() {
        if (!extraMenuEnabled) {
            return;
        }
        int current = score;
        // Every new high score advances newHighScoreCount, and every softFrameCount-th one opens the menu.
        // The score is saved on each new high even when the menu is not opened.
        if (highestScore < current) {
            highestScore = current;
            newHighScoreCount++;
            if (newHighScoreCount >= softFrameCount) {
                newHighScoreCount = 0;
                showConfirmDialog();
                if (confirmed) {
                    do {
                        resetToTitle();
                    } while (KeyHandler.state == 1);
                }
            }
            saveRecord((byte) 0);
        }
    }
    private static boolean clipToRect(Graphics graphics, int x, int y, int w, int h, int areaX, int areaY, int areaW, int areaH) {
        // A rectangle lying entirely off screen is rejected first. On false, the graphics clip is
        // left unchanged.
        if (x < screenWidth && y < screenHeight && x + w >= 0 && y + h >= 0) {
            if (x < areaX) {
                w -= areaX - x;
                x = areaX;
            }
            if (y < areaY) {
                h -= areaY - y;
                y = areaY;
            }
            if (x + w > areaX + areaW) {
                w = areaX + areaW - x;
            }
            if (y + h > areaY + areaH) {
                h = areaY + areaH - y;
            }
            if (w > 0 && h > 0) {
                graphics.setClip(x, y, w, h);
                return true;
            }
            return false;
        }
        return false;
    }
    private static boolean charsMatch(char first, char second, boolean ignoreCase) {
        if (first == second) {
            return true;
        }
        if (ignoreCase) {
            // Case folding covers only A–Z and the Cyrillic range А–Я / а–я by code offset.
            // Letters outside those ranges, such as Ё, match only when identical.
            if (first >= 'A' && first <= 'Z' && second >= 'a' && second <= 'z' && first - 65 == second - 97) {
                return true;
            }
            if (first >= 'a' && first <= 'z' && second >= 'A' && second <= 'Z' && first - 97 == second - 65) {
                return true;
            }
            if (first >= 'А' && first <= 'Я' && second >= 'а' && second <= 'я' && first - 1040 == second - 1072) {
                return true;
            }
            if (first >= 'а' && first <= 'я' && second >= 'А' && second <= 'Я' && first - 1072 == second - 1040) {
                return true;
            }
        }
        return false;
    }
    private static void createBackBuffer() {
        if (lowMemory) {
            return;
        }
        if (tileImages == null) {
            return;
        }
        try {
            try {
                // Any failure here leaves backBuffer null.
                backBuffer = Image.createImage(boardWidth, boardHeight);
            } catch (Exception ignored) {
            }
        } catch (OutOfMemoryError ignored) {
        }
        if (backBuffer != null) {
            try {
                drawTiles(backBuffer.getGraphics(), 0, 0);
            } catch (OutOfMemoryError ignored) {
                // A buffer that runs out of memory while drawing is dropped rather than kept
                // half-drawn.
                backBuffer = null;
            }
        }
    }
    // Sets up the loading bar and its text, which paintLoading draws in state 5.
    private static void startProgress(int steps, int barX, int barY, int barWidth, int barHeight, String text) {
        if (GameUtil.resources == null) {
            return;
        }
        effectCount = steps;
        progressSteps = 0;
        headerHeight = 0;
        dialogText = text;
        progressBarX = barX;
        maxScroll = barY;
        progressBarWidth = barWidth;
        dialogHeight = barHeight;
        dialogPending = true;
        progressSteps = 0;
        progressPercent = 0;
        // The header defaults to two lines of the default font. A positive headHeights[0]
        // overrides it.
        dialogState = fonts[defaultFontIndex].getHeight() << 1;
        if (headHeights != null && headHeights[0] > 0) {
            dialogState = headHeights[0];
        }
    }

    /**
     * Returns {width/frameColumns, height/frameRows, frameColumns, frameRows}, so a 64x32 image with 4 and
     * 2 gives {16,16,4,2}. Integer division drops leftover pixels, and the null return prevents
     * dividing by a count below 1.
     */
    private static int[] getFrameInfo(Image sourceImage, int frameColumns, int frameRows) {
        if ((sourceImage == null) || (frameColumns < 1) || (frameRows < 1)) {
            return null;
        }

        int[] info = new int[4];
        info[0] = sourceImage.getWidth() / frameColumns; // cellWidth
        info[1] = sourceImage.getHeight() / frameRows; // cellHeight
        info[2] = frameColumns; // columns
        info[3] = frameRows; // rows

        return info;
    }

    private static void initParticles() {
        int minSide;
        int baseCount;
        int n;
        int topInset;
        int bottomReserve;
        int speed;
        int insetX;
        int insetY;
        int speedComponent;
        int j;

        // The floater count scales with the shorter side. For 240 px, baseCount is 6, giving 5 to
        // 7 floaters. The minimum baseCount of 2 keeps the lower bound at 1 or more.
        minSide = screenWidth < screenHeight ? screenWidth : screenHeight;
        baseCount = minSide / 40;
        if (baseCount < 2) { baseCount = 2; }

        n = GameUtil.randomInt(baseCount - 1, baseCount + 1);
        // Columns 0 and 1 hold a fixed-point position, column 2 a value taken cyclically from
        // typeIds, and columns 3 and 4 the velocity. Column 5 stays 0 here.
        particles = new int[n][6];

        topInset = 0;
        if (glowInfo != null && glowInfo[0] > 0) {
            topInset = glowInfo[0];
        }

        bottomReserve = getSoftKeyBarHeight();
        // Each velocity component gets a magnitude between minSide and 2 * minSide and a random
        // sign.
        speed = minSide << 1;

        // The spawn area is inset by half of maxBlockWidth on each side and by half of maxBlockHeight top
        // and bottom. It lies below the top inset and ends bottomReserve above the bottom.
        insetX = maxBlockWidth >> 1;
        insetY = maxBlockHeight >> 1;
        floatLeft = insetX;
        floatWidth = screenWidth - (insetX << 1);
        floatTop = topInset + insetY;
        floatHeight = screenHeight - topInset - bottomReserve - (insetY << 1);

        j = 0;
        for (int k = 0; k < n; k++) {
            if (j >= typeIds.length) {
                j = 0;
            }

            particles[k][0] = toFixed(GameUtil.randomInt(floatLeft, floatLeft + floatWidth - 1));
            particles[k][1] = toFixed(GameUtil.randomInt(floatTop, floatTop + floatHeight - 1));
            speedComponent = GameUtil.randomInt(speed >> 1, speed);
            if (GameUtil.randomInt(0, 1) == 0) { speedComponent = -speedComponent; }
            particles[k][3] = speedComponent;
            speedComponent = GameUtil.randomInt(speed >> 1, speed);
            if (GameUtil.randomInt(0, 1) == 0) { speedComponent = -speedComponent; }
            particles[k][4] = speedComponent;
            particles[k][2] = typeIds[j];
            j++;
        }
    }
    /**
     * Returns false when the image is null or memory runs out. Other exceptions propagate. index
     * must be below spriteGroupCount, which sizes the array on first use.
     */
    private static boolean loadSprite(int index) {
        if (spriteImages == null) {
            spriteImages = new Image[spriteGroupCount];
        }

        String prefix = GameUtil.decodeName(packedNameMain);
        try {
            spriteImages[index] = GameUtil.loadImage(prefix + index + GameUtil.decodeName(splashPathHead));
            if (debugLog) { System.out.println("spr_f_" + index); }
        } catch (OutOfMemoryError e) {
            return false;
        }

        return spriteImages[index] != null;
    }
    /**
     * Catching Exception hides load failures, but OutOfMemoryError is an Error and still
     * propagates.
     */
    private static void loadSpriteQuiet(int index) {
        if (spriteImages == null) {
            spriteImages = new Image[spriteGroupCount];
        }

        String prefix = GameUtil.decodeName(packedNameMain);
        try {
            spriteImages[index] = GameUtil.loadImage(prefix + index + GameUtil.decodeName(splashPathHead));
            if (debugLog) { System.out.println("spr_n_" + index); }
        } catch (Exception e) {}
    }
    /**
     * Slots 0 to 3 are never matched, and slot 2 drops by one per removal. Only the last match is
     * removed. The same array is returned when value is absent.
     */
    private static int[] removeEntry(int[] a, int value) {
        int i;
        int idx = -1;

        for (i = 4; i < a.length; i++) {
            if (a[i] == value) {
                idx = i;
            }
        }

        if (idx == -1) {
            return a;
        }

        int[] result = new int[a.length - 1];
        System.arraycopy(a, 0, result, 0, idx);
        // Slot 2 is filled by the first arraycopy, because idx is at least 4, so the decrement
        // must come after that copy. For example, {a, b, 2, c, 7, 9} minus 9 gives {a, b, 1, c,
        // 7}.
        result[2]--;
        System.arraycopy(a, idx + 1, result, idx, result.length - idx);

        return result;
    }
    /**
     * Sleeps only the unused part of the frame time. An overrun frame returns at once, and
     * interruption is ignored.
     */
    private static void sleepRemaining(long frameMs, long elapsed) {
        if (elapsed < frameMs) {
            try {
                Thread.sleep(frameMs - elapsed);
            } catch (Exception e) {}
        }
    }
    private static void resetFrameState() {
        highestScore = 0;
        serviceAvailable = false;
        pointerKeyPending = false;
        // levelCounters needs at least 3 entries and stats at least 20.
        for (int i = 0; i < 3; i++) {
            levelCounters[i] = 0;
        }
        for (int i = 0; i < 20; i++) {
            stats[i] = 0;
        }
    }
    /**
     * This also drops tileInfo and floatingTexts. drawObjects does nothing while floatingTexts is null.
     */
    private static void clearImages() {
        sliderImage = null;
        capImage = null;
        spriteImages = null;
        digitsImage = null;
        cursorImage = null;
        cursorDownImage = null;
        blockImages = null;
        backBuffer = null;
        labelBackground = null;
        labelIcons = null;
        barImages = null;
        explosionImage = null;
        explosionImages = null;
        titleIcon = null;
        resultImages = null;
        panelFrame = null;
        starImages = null;
        comboImages = null;
        comboImage = null;
        doubleImage = null;
        floatingTexts = null;
        markerImage = null;
        glowImage = null;
        starsImage = null;
        circleImage = null;
        tileInfo = null;
        loadingImages = null;
    }
    private static void clearArrays() {
        messageLines = null;
        actionFlags = null;
    }
    private static void resetMessage() {
        dialogText = null;
        dialogState = 0;
        progressValue = 0;
        wideFieldsA = true;
    }
    private static void clearBanner() {
        starsImage = null;
        // loadingImage is dropped only in dimmed mode.
        if (playing) {
            loadingImage = null;
        }
    }
    private static void advanceTurn() {
        // When no match is found, modes other than 1 reset the hold timer and add slotCount units
        // before checking again.
        if (!scanForMatches()) {
            if (gameMode != 1) {
                timeLeft = maxTime;
                fillSpawnList(slotCount, slotCount);
            }
            scanForMatches();
        }
    }
    private static void paintSoundQuestion(Graphics g) {
        fillArea(g, 0, 0, screenWidth, screenHeight, 2864871);

        if (gameStarted) {
            int font = menuFontIndex;
            int lineH = fonts[font].getHeight();
            int count = messageLines.length;
            // Panel height is half a line plus 1.5 lines per entry. With lineH 12 and 3 lines this
            // gives 6 + 54 = 60.
            int total = lineH >> 1;
            for (int i = 0; i < count; i++) {
                total += lineH + (lineH >> 1);
            }

            int anchorY = screenHeight - total - sliderHeight;
            if (fadeEnabled) {
                fillTranslucentRect(g, 0, anchorY, screenWidth, total, 0, 192);
            } else {
                g.setColor(0);
                g.fillRect(0, anchorY, screenWidth, total);
            }

            // The first line is centred one lineH below the panel top and each next one 1.5 lines
            // lower, which leaves half a line below the last.
            int drawY = anchorY + (lineH >> 1) + (lineH >> 1);
            for (int i = 0; i < count; i++) {
                fonts[font].drawString(g, messageLines[i], screenWidth >> 1, drawY, Graphics.HCENTER | Graphics.VCENTER);
                drawY += lineH + (lineH >> 1);
            }
        }

        // a tap anywhere on the screen dismisses the menu
        if (isTapped(0, 0, screenWidth, screenHeight)) {
            pendingKey = KEY_NUM5;
            vibrateSelect = true;
        }
        paintSoftKeys(g, 0, 1);
    }
    private static void drawArrow(Graphics g, int side, int cx, int cy, int outlineColor, int fillColor, boolean blink, int size) {
        int len;
        int dx1;
        int dy1;
        int dx2;
        int dy2;

        // blinking nudge of the arrow toward its direction
        if (blink && (bonusTimer & 0x0000000F) > 8) {
            // The nudge holds for 7 of every 16 ticks, while the low four bits of bonusTimer are 9
            // to 15.
            switch (side) {
                case 0: cy -= 2; break;
                case 1: cy += 2; break;
                case 2: cx -= 2; break;
                case 3: cx += 2; break;
            }
        }

        if (arrowsImage != null) {
            int imgW = arrowsImage.getWidth();
            int imgH = arrowsImage.getHeight();
            int halfH = imgH >> 1;
            // arrowNudge is applied once, to side 0 when negative or side 1 when positive, and
            // then cleared.
            if (arrowNudge != 0 && ((arrowNudge < 0 && side == 0) || (arrowNudge > 0 && side == 1))) {
                cy += arrowNudge;
                arrowNudge = 0;
            }

            // Only sides 0 and 1 use the image. Side 0 shows the top half of arrowsImage above cy,
            // and side 1 shows the bottom half from cy down. Sides 2 and 3 fall through to line
            // drawing.
            switch (side) {
                case 0:
                    len = cx - (imgW >> 1);
                    dx1 = cy - halfH;
                    g.setClip(len, dx1, imgW, halfH);
                    g.drawImage(arrowsImage, len, dx1, Graphics.TOP | Graphics.LEFT);
                    return;
                case 1:
                    len = cx - (imgW >> 1);
                    dx1 = cy;
                    g.setClip(len, dx1, imgW, halfH);
                    g.drawImage(arrowsImage, len, dx1 - halfH, Graphics.TOP | Graphics.LEFT);
                    return;
            }
        }

        g.setClip(0, 0, screenWidth, screenHeight);
        dy1 = 0; dy2 = 0; dx2 = 0; dx1 = 0;

        // draws a triangle line by line, shrinking toward the tip
        for (len = size; len > 0; len -= 2) {
            switch (side) {
                case 0:
                    // Shift binds looser than minus, so this is -((size - len) >> 1). For size
                    // 9, rows of length 9, 7, 5, 3 and 1 sit at offsets 0 to 4. Sides 0 and 2 step
                    // in the negative direction.
                    dy1 = dy2 = -(size - len >> 1);
                    dx1 = -(len >> 1);
                    dx2 = -dx1;
                    break;
                case 1:
                    dx1 = -(len >> 1);
                    dx2 = -dx1;
                    dy1 = dy2 = size - len >> 1;
                    break;
                case 2:
                    dx1 = dx2 = -(size - len >> 1);
                    dy1 = -(len >> 1);
                    dy2 = -dy1;
                    break;
                case 3:
                    dx1 = dx2 = size - len >> 1;
                    dy1 = -(len >> 1);
                    dy2 = -dy1;
                    break;
            }

            g.setColor(outlineColor);
            g.drawLine(cx + dx1, cy + dy1, cx + dx2, cy + dy2);

            // From the second row on, fillColor overdraws each row one pixel in from both ends,
            // leaving outlineColor as the outline. The method returns at the tip, where no inner pixel
            // remains.
            if (len != size) {
                switch (side) {
                    case 0:
                    case 1:
                        if (dx1 == 0) { return; }
                        dx1++; dx2--;
                        break;
                    case 2:
                    case 3:
                        if (dy1 == 0) { return; }
                        dy1++; dy2--;
                        break;
                }
                g.setColor(fillColor);
                g.drawLine(cx + dx1, cy + dy1, cx + dx2, cy + dy2);
            }
        }
    }
    private static void drawMenuArrow(Graphics g, int side, int cx, int cy, boolean blink) {
        drawArrow(g, side, cx, cy, arrowColor, arrowShadeColor, blink, arrowSize);
    }
    public static void paintScene(Graphics g) {
        g.setColor(0x000000);
        g.fillRect(0, 0, screenWidth, screenHeight);

        if (loadingImage != null) {
            g.drawImage(loadingImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        }

        drawBorders(g);
    }
    private static void drawSpriteAt(Graphics g, int type, int[] item, int cx, int cy) {
        drawItem(g, type, item[0], item[7], cx, cy);
    }
    private static void drawEntity(Graphics g, int type, int[] item, boolean active) {
        // Positions are fixed-point and relative to the board origin at boardX, boardY. The
        // entity at selectedBall is shifted by the drag offsets minButtonHeight, dragDy.
        int px = boardX + fromFixed(item[3]);
        int py = boardY + fromFixed(item[4]);
        if (active) {
            px += minButtonHeight;
            py += dragDy;
        }
        drawSpriteAt(g, type, item, px, py);
    }
    private static void drawItem(Graphics g, int type, int index, int frame, int cx, int cy) {
        if (blockImages == null || index >= blockImages.length || blockImages[index] == null) {
            // Without an image, a square in ballColors[index] stands in. Type 1 insets it by 0 to 3
            // px, cycling with frameCount. Type 2 insets it by a quarter tile, so cellSize 16 gives
            // an 8x8 square.
            int inset = (type == 1) ? (frameCount & 0x00000003) : 0;
            if (type == 2) { inset = cellSize >> 2; }

            g.setColor(ballColors[index]);
            g.fillRect(cx - (cellSize >> 1) + inset, cy - (cellSize >> 1) + inset, cellSize - (inset << 1), cellSize - (inset << 1));
            return;
        }

        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();

        int offset = 0;
        int startX = cx - (blockWidths[index] >> 1);
        int startY = cy - (blockHeights[index] >> 1);
        int i = 0;

        // Only type 1, and type 0 at index 12, add frame. All others start at frameOffsets[index].
        if (type == 1) { i = frame; }
        if (type == 0 && index == 12) { i = frame; }

        i += frameOffsets[index];
        // The wrap subtracts only once, so frame + frameOffsets[index] must stay below 2 *
        // frameCounts[index].
        if (i >= frameCounts[index]) {
            i -= frameCounts[index];
        }

        // Type 2 uses the frame just past the animated ones, so each strip needs
        // frameCounts[index] + 1 frames.
        if (type == 2) {
            i = frameCounts[index];
        }

        for (int j = 0; j < i; j++) {
            offset += blockWidths[index];
        }

        if (clipToRect(g, startX, startY, blockWidths[index], blockHeights[index], clipX, clipY, clipW, clipH)) {
            g.drawImage(blockImages[index], startX - offset, startY, Graphics.TOP | Graphics.LEFT);
        }

        g.setClip(clipX, clipY, clipW, clipH);
    }
    private static void drawBorders(Graphics g) {
        int startX = loadingWidth;
        int y = screenHeight;

        if (loadingImages == null) { return; }

        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, startX, screenHeight);

        if (loadingImages[0] != null) {
            // Anchor 40 is BOTTOM | RIGHT, so the borders end at loadingWidth. The first image sits at
            // the bottom, and the second is repeated upward until y passes 0.
            g.drawImage(loadingImages[0], startX, y, Graphics.BOTTOM | Graphics.RIGHT);
            y -= loadingHeight;
        }

        if (loadingImages[1] != null) {
            int h = loadingImages[1].getHeight();
            while (y >= 0) {
                g.drawImage(loadingImages[1], startX, y, Graphics.BOTTOM | Graphics.RIGHT);
                y -= h;
            }
        }
    }
    private static void drawTiles(Graphics g, int offsetX, int offsetY) {
        g.setClip(offsetX, offsetY, boardWidth, boardHeight);
        g.setColor(0);
        g.fillRect(offsetX, offsetY, boardWidth, boardHeight);

        // walks the grid diagonal by diagonal until a diagonal lies fully outside it
        boolean anyVisible = true;
        int dy = 0;
        int rowY = offsetY;

        while (anyVisible) {
            anyVisible = false;
            int px = offsetX;

            // Cells are visited diagonal by diagonal, but px and py still land on ordinary grid
            // positions: py works out to offsetY + row * cellSize. The order only matters for
            // frame = shineTick - dy, which makes the animation sweep across the diagonals.
            for (int i = 0; i <= dy; i++, px += cellSize) {
                int cell = i;
                int row = dy - i;
                int py = rowY - (px - offsetX);

                // These bounds use <=, so a diagonal counts as visible one step past the grid. The
                // walk stops at the first diagonal where every cell is beyond rows or
                // cols.
                if (row > rows || cell > cols) { continue; }
                anyVisible = true;

                if (cell < 0 || cell >= cols || row < 0 || row >= rows) { continue; }

                int frame = shineTick - dy;
                int tex;

                if (refilling) {
                    int value = board[row][cell];
                    // While flashing, cells whose tileInfo column 1 is positive stay black, and a
                    // negative frame falls back to tile 0.
                    if (tileInfo[value][1] > 0) { continue; }
                    tex = 2 + tileVariant;
                    frame = tileInfo[value][0];
                    if (frame < 0) { tex = 0; }
                } else if (frame >= 0 && frame < shineFrameCount) {
                    tex = 1;
                } else {
                    tex = 0;
                }

                // A missing texture falls back to tile 0. With no tile images at all, each cell
                // gets a black outline.
                if (tileImages != null && tileImages[tex] == null) { tex = 0; }

                if (tileImages != null && tileImages[tex] != null) {
                    if (tex == 0) {
                        g.drawImage(tileImages[tex], px, py, Graphics.TOP | Graphics.LEFT);
                    } else {
                        paintSpriteAt(g, tileImages[tex], bgFrames, frame, px, py, Graphics.TOP | Graphics.LEFT);
                    }
                } else {
                    g.setColor(0);
                    g.drawRect(px, py, cellSize - 1, cellSize - 1);
                }
            }

            dy++;
            rowY += cellSize;
        }
    }
    private static void drawEntities(Graphics g) {
        if (refilling) { return; }

        int type;
        if (hintsEnabled) {
            // Bonus items are drawn first, in reverse order, so units are painted over them.
            for (int i = nextCount - 1; i >= 0; i--) {
                if (nextBalls[i][0] > 0) {
                    drawEntity(g, 2, nextBalls[i], false);
                }
            }
        }

        int max = balls.length;
        for (int i = 0; i < max; i++) {
            if (balls[i][0] > 0) {
                type = (i == selectedBall) ? 1 : 0;
                // Column 11 counts down once per painted frame, so how long a unit shows as type 2
                // depends on the repaint rate.
                if (balls[i][11] > 0) {
                    type = 2;
                    balls[i][11]--;
                }
                drawEntity(g, type, balls[i], i == selectedBall);
            }
        }

        g.setClip(0, 0, screenWidth, screenHeight);
    }
    private static void drawTimerCircle(Graphics g, int x, int y) {
        if (gameMode == 0) { return; }
        if (circleImage == null) { return; }

        paintSpriteAt(g, circleImage, circleFrames, titleAreaHeight, x, y, Graphics.HCENTER | Graphics.VCENTER);
    }
    private static void drawObjects(Graphics g) {
        if (resultShown) { return; }
        if (comboImages == null) { return; }
        if (floatingTexts == null) { return; }

        g.setClip(0, 0, screenWidth, screenHeight);
        for (int i = 0; i < floatingTexts.length; i++) {
            int[] b = floatingTexts[i];
            // b[4] > 0 marks an active entry. b[2] picks the image, b[3] the overlay in
            // comboImages, and b[5] the frame.
            if (b[4] <= 0) { continue; }

            paintSpriteAt(g, b[2] == 0 ? comboImage : doubleImage, comboInfo, b[5], b[0], b[1], Graphics.HCENTER | Graphics.VCENTER);
            int bgW = comboInfo[0];

            if (b[3] < comboImages.length && comboImages[b[3]] != null) {
                paintSpriteAt(g, comboImages[b[3]], iconInfo, b[5], b[0] + (bgW >> 1), b[1], Graphics.RIGHT | Graphics.VCENTER);
            }
        }
    }
    private static void drawGlyphs(Graphics g, Image img, int charW, int charH, int pad, String t, int x, int y, int anchor) {
        if (t == null) { return; }

        if (img == null) {
            fonts[defaultFontIndex].drawString(g, t, x, y, anchor);
            return;
        }

        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        int len = t.length();
        int totalW = measureText(t, img, charW, pad);
        int totalH = charH;

        // Without these anchor bits the text is placed at left and top.
        if ((anchor & Graphics.HCENTER) > 0) { x -= totalW >> 1; }
        if ((anchor & Graphics.RIGHT) > 0) { x -= totalW; }
        if ((anchor & Graphics.VCENTER) > 0) { y -= totalH >> 1; }
        if ((anchor & Graphics.BOTTOM) > 0) { y -= totalH; }

        // digits strip: 0-9, then ':' and '/'
        for (int i = 0; i < len; i++) {
            char c = t.charAt(i);
            int glyph;

            if (c == ':') {
                glyph = 10;
            } else if (c == '/') {
                glyph = 11;
            } else {
                glyph = c - '0';
            }

            // Only digits, ':' and '/' map onto the strip as 0 to 11. A "7" shifts the image left
            // by 7 * charW so that only its glyph falls inside the clip.
            int stripOffset = 0;
            for (int e = 0; e < glyph; e++) {
                stripOffset += charW;
            }

            g.setClip(x, y, charW, charH);
            g.drawImage(img, x - stripOffset, y, Graphics.TOP | Graphics.LEFT);
            x += charW + pad;
        }

        g.setClip(clipX, clipY, clipW, clipH);
    }
    private static void drawLabel(Graphics g, String t, int x, int y, int anchor) {
        drawGlyphs(g, digitsImage, digitWidth, textSpacing, comboFrameWidth, t, x, y, anchor);
    }
    private static void drawBoardCursor(Graphics g) {
        if (!cursorVisible) { return; }
        if (refilling || slideIn || resultShown) { return; }

        int localCursorX = boardX + fromFixed(cursorX);
        int localCursorY = boardY + fromFixed(cursorY);
        drawMarker(g, localCursorX, localCursorY);

        // While hintDelay runs, the cursor moves up and left by cellSize / 8, at least 1 px,
        // which is 2 px for a 16 px tile. The marker keeps the unshifted position.
        if (hintDelay > 0) {
            int i = 0;
            if ((i = cellSize >> 3) < 1) { i = 1; }
            localCursorX -= i;
            localCursorY -= i;
        }

        if (cursorImage == null) {
            g.setColor(0xFFFFFF);
            g.fillRect(localCursorX - 5, localCursorY - 5, 10, 10);
            return;
        }

        int q = 0;
        for (int i = cursorFrame - 1; i >= 0; i--) {
            q += cursorWidth;
        }

        g.setClip(localCursorX, localCursorY, cursorWidth, cursorImageHeight);
        g.drawImage(cursorImage, localCursorX - q, localCursorY, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, screenWidth, screenHeight);
    }
    private static void drawMarker(Graphics g, int cx, int cy) {
        if (cursorDownImage == null) { return; }
        // The marker plays once and disappears when cursorTicks reaches cursorDownFrames.
        if (cursorTicks >= cursorDownFrames) { return; }

        int q = 0;
        int startX = cx - (cursorDownWidth >> 1);
        int startY = cy - (cursorDownHeight >> 1);

        for (int i = cursorTicks - 1; i >= 0; i--) {
            q += cursorDownWidth;
        }

        g.setClip(startX, startY, cursorDownWidth, cursorDownHeight);
        g.drawImage(cursorDownImage, startX - q, startY, Graphics.TOP | Graphics.LEFT);
    }
    /**
     * Forces one immediate repaint under state 14, restores state, then blocks the calling thread
     * for 2.5 s. A repaint during that pause draws the restored state.
     */
    private static void showSplash() {
        byte tmp = gameState;
        gameState = 14;
        // Text is wrapped to the screen width minus four times margin.
        panelInnerWidth = screenWidth - (margin << 2);
        setTextLines(texts[4][0], false);
        NET_Lizard.canvas.renderFrame();
        gameState = tmp;
        try { Thread.sleep(2500L); } catch (Exception e) {}
    }
    private static void drawExplosion(Graphics g, int type, int frame, int cx, int cy) {
        Image useImg = (explosionImages != null && explosionImages[type] != null) ? explosionImages[type] : explosionImage;
        paintSpriteAt(g, useImg, explosionFrames, frame, cx, cy, Graphics.HCENTER | Graphics.VCENTER);
    }
    private static void drawEffects(Graphics g) {
        if (effects == null) { return; }

        int max = effects.length;
        for (int idx = 0; idx < max; idx++) {
            if (effects[idx][3] <= 0) { continue; }

            int[] p = effects[idx];
            int px = boardX + fromFixed(p[0]);
            int py = boardY + fromFixed(p[1]);

            // life grows as p[3] falls. With effectLifetime 10, the item is drawn under the
            // character only while p[3] is 10 or 9.
            int life = effectLifetime - p[3];
            if (life <= 1) {
                drawItem(g, 0, p[2], 0, px, py);
            }

            if (p[4] == 0) {
                drawExplosion(g, p[2], life, px, py);
            }
        }
    }

   private static void paintAll(Graphics g) {
      // The screen is cleared to black first. Each later call paints over the ones before it, so
      // changing this order changes what ends up on top.
      g.setClip(0, 0, screenWidth, screenHeight);
      g.setColor(0);
      g.fillRect(0, 0, screenWidth, screenHeight);
      paintLabels(g);
      if (backBuffer != null) {
         g.setClip(0, 0, screenWidth, screenHeight);
         g.drawImage(backBuffer, boardX, boardY, Graphics.TOP | Graphics.LEFT);
      } else {
         drawTiles(g, boardX, boardY);
      }

      drawEntities(g);
      drawEffects(g);
      paintSprites(g);
      drawObjects(g);
      drawBoardCursor(g);
      if (!helpShowing && !compactLayout) {
         paintEdge(g, 1, screenHeight - softKeyHeight);
      }

      // Soft keys are hidden while an overlay is shown or after exit. A countdown passes -1 as the
      // second key.
      if (!helpShowing && !resultShown) {
         if (newBallPending) {
            paintSoftKeys(g, 0, -1);
         } else {
            paintSoftKeys(g, 0, 2);
         }
      }

      paintResultDialog(g);
   }
   private static void paintSprites(Graphics g) {
      if (projectiles == null) {
         return;
      }
      if (glowImage == null) {
         return;
      }
      for (int index = 0; index < projectiles.length; ++index) {
         int[] sprite;
         // [0], [1]: position, [2]: frame + 1, [3]: visible, [4], [5]: fixed-point offsets
         if ((sprite = projectiles[index])[3] > 0) {
            // The stored frame is one-based, so 1 is subtracted. The fixed-point offsets are
            // converted before being added to the position.
            paintSpriteAt(g, glowImage, glowInfo, sprite[2] - 1, sprite[0] + fromFixed(sprite[4]), sprite[1] + fromFixed(sprite[5]), Graphics.HCENTER | Graphics.VCENTER);
         }
      }
   }
   private static void paintEdge(Graphics g, int id, int y) {
      if (headImages != null && headImages[id] != null) {
         int clipX = g.getClipX();
         int clipY = g.getClipY();
         int clipWidth = g.getClipWidth();
         int clipHeight = g.getClipHeight();
         if (clipToRect(g, 0, y, screenWidth, headHeights[id], clipX, clipY, clipWidth, clipHeight)) {
            // headWidths[id] must be positive or this loop never ends.
            for (int x = 0; x < screenWidth; x += headWidths[id]) {
               g.drawImage(headImages[id], x, y, Graphics.TOP | Graphics.LEFT);
            }
         }
         g.setClip(clipX, clipY, clipWidth, clipHeight);
      }
   }
   public static void paintEdgeForIndex(Graphics g, int type) {
      int y = 0;
      switch (type) {
      case 0:
         y = 0;
         break;
      case 1:
         // Type 0 sits at the top and type 1 against the bottom. Any other type is drawn at y 0.
         y = screenHeight - headHeights[type];
         break;
      default:
         break;
      }

      paintEdge(g, type, y);
   }
   private static void paintLabels(Graphics g) {
      for (int index = 0; index < labelCount; ++index) {
         int x = labelCenterX[index];
         int y = (labelAreaHeight >> 1) - fromFixed(labelOffsets[index]) - hudScroll;
         drawFramedButton(g, labelBackground, labelBgEdge, labelBgHeight, x, y, labelWidths[index], labelAreaHeight, false);
      }

      for (int index = 0; index < labelCount; ++index) {
         int x = labelCenterX[index];
         int textY = labelTextY - fromFixed(labelOffsets[index]);
         // Icons are bottom-centred (anchor 33) at this y, and the meter in slot 0 is centred on
         // it.
         int iconY = labelAreaHeight - labelGap - fromFixed(labelOffsets[index]) - hudScroll;
         switch (index) {
         case 0:
            drawLabel(g, Integer.toString(levelCounters[gameMode] + 1), x, textY, 3);
            break;
         case 1:
            drawLabel(g, Integer.toString(score), x, textY, 3);
            break;
         case 2: {
            // Slots start one spacing left of the label centre. With three slots they sit at x -
            // slotWidth, x and x + slotWidth.
            int slotX = x - slotWidth;
            int slotY = textY;
            for (int slot = 0; slot < slotCount; ++slot) {
               if (nextSlotImage != null) {
                  g.setClip(0, 0, screenWidth, screenHeight);
                  g.drawImage(nextSlotImage, slotX, slotY, Graphics.HCENTER | Graphics.VCENTER);
               }
               slotX += slotWidth;
            }

            int itemX = x - slotWidth;
            for (int slot = 0; slot < slotCount; ++slot) {
               // Below the item's threshold the slot shows itemProgress instead of its own amount.
               // In modes 1 and 2, slot 0 always shows specialProgress.
               if (nextBalls != null && slot < nextBalls.length && nextBalls[slot][0] > 0) {
                  int state = 0;
                  int amount = nextBalls[slot][7];
                  if (itemProgress < frameCounts[nextBalls[slot][0]]) {
                     state = 1;
                     amount = itemProgress;
                  }

                  if (slot == 0) {
                     switch (gameMode) {
                     case 1:
                     case 2:
                        state = 1;
                        amount = specialProgress;
                        break;
                     default:
                        break;
                     }
                  }

                  drawItem(g, state, nextBalls[slot][0], amount, itemX + fromFixed(slotOffsets[slot]), slotY);
               }

               // Only slot 0 gets the meter, and only outside mode 0. meterFill is drawn from the
               // meter's left edge, so a value above meterWidth runs past the meter.
               if (slot == 0 && gameMode != 0) {
                  drawTimerCircle(g, itemX, slotY);
                  int width = meterWidth;
                  int height = meterHeight;
                  // translucent meter background, then the filled part
                  fillTranslucentRect(g, itemX - (width >> 1), iconY - (height >> 1), width, height, 16777215, 128);
                  g.setColor(16777215);
                  g.fillRect(itemX - (width >> 1), iconY - (height >> 1), meterFill, height);
               }

               itemX += slotWidth;
            }
            break;
         }
         default:
            break;
         }

         if (labelIcons != null && labelIcons[index] != null) {
            g.setClip(0, 0, screenWidth, screenHeight);
            g.drawImage(labelIcons[index], x, iconY, Graphics.BOTTOM | Graphics.HCENTER);
         }
      }

      paintBars(g);
   }
   private static void paintBars(Graphics g) {
      if (barImages == null) {
         return;
      }
      int x = 0;
      int offset = 0;
      if (hudScroll > 0) {
         offset = barTileWidth;
      }

      // barTileWidth must be positive or this loop never ends.
      while (x < screenWidth) {
         if (barImages[0] != null) {
            g.setClip(x, 0, barTileWidth, screenHeight);
            // Only the first tile, when hudScroll is 0, shows the image from its left edge. Every
            // later tile shows the image shifted left by one tile width.
            g.drawImage(barImages[0], x - offset, 0, Graphics.TOP | Graphics.LEFT);
         }

         int fillIndex = 1;
         if (hudAnimating) {
            fillIndex = barFrame;
         }

         int fillWidth;
         // The fill stops where scoreBarWidth minus the converted barFill ends. Each tile shows at
         // most one tile width of it, and tiles past that end show only the background part.
         if (barImages[fillIndex] != null && scoreBarWidth > 0 && (fillWidth = scoreBarWidth - fromFixed(barFill) - x) > 0) {
            if (fillWidth > barTileWidth) {
               fillWidth = barTileWidth;
            }
            g.setClip(x, 0, fillWidth, screenHeight);
            g.drawImage(barImages[fillIndex], x - offset, 0, Graphics.TOP | Graphics.LEFT);
         }

         x += barTileWidth;
         offset = barTileWidth;
      }

      g.setClip(0, 0, screenWidth, screenHeight);
   }
   private static void paintSpriteAt(Graphics g, Image img, int[] info, int frameIndex, int x, int y, int anchorPos) {
      if (img != null && info != null) {
         int clipX = g.getClipX();
         int clipY = g.getClipY();
         int clipWidth = g.getClipWidth();
         int clipHeight = g.getClipHeight();
         int frameWidth = info[0];
         int frameHeight = info[1];
         int columns = info[2];
         int rows = info[3];
         // HCENTER | VCENTER centres the frame on x, y. Absent bits leave x, y as the top-left
         // corner.
         if ((anchorPos & Graphics.RIGHT) > 0) {
            x -= frameWidth;
         }
         if ((anchorPos & Graphics.HCENTER) > 0) {
            x -= frameWidth >> 1;
         }
         if ((anchorPos & Graphics.BOTTOM) > 0) {
            y -= frameHeight;
         }
         if ((anchorPos & Graphics.VCENTER) > 0) {
            y -= frameHeight >> 1;
         }

         // locate the frame inside the sheet, row by row
         int offsetX = 0;
         int offsetY = 0;
         int frame = 0;
         boolean found = false;
         // Frames are counted row-major from 0. For example, with 4 columns, 16-pixel frames and
         // frameIndex 6, the loop stops at row 1, column 2, giving offsetX 32 and offsetY 16. A frameIndex of
         // 0 or less selects the top-left frame.
         for (int row = 0; row < rows; ++row) {
            for (int column = 0; column < columns; ++column) {
               if (frame >= frameIndex) {
                  found = true;
                  break;
               }
               offsetX += frameWidth;
               ++frame;
            }
            if (found) {
               break;
            }
            offsetX = 0;
            offsetY += frameHeight;
         }

         if (clipToRect(g, x, y, frameWidth, frameHeight, clipX, clipY, clipWidth, clipHeight)) {
            // The whole sheet is drawn shifted by the frame offset, and the clip set just above
            // limits it to the one frame-sized rectangle.
            g.drawImage(img, x - offsetX, y - offsetY, Graphics.TOP | Graphics.LEFT);
         }
         g.setClip(clipX, clipY, clipWidth, clipHeight);
      }
   }
   private static void paintDecor(Graphics g) {
      if (blockImages != null && particles != null) {
         int length = particles.length;
         for (int index = 0; index < length; ++index) {
            int[] item;
            int imageIndex = (item = particles[index])[2];
            // Items whose image index has no loaded image are skipped.
            if (blockImages != null && imageIndex < blockImages.length && blockImages[imageIndex] != null) {
               drawItem(g, 1, item[2], item[5], fromFixed(item[0]), fromFixed(item[1]));
            }
         }
      }
   }
   private static void paintStarSparkle(Graphics g) {
      if (starsImage == null) {
         return;
      }
      // A frame index past the cursor's frame count draws nothing.
      if (starsFrame >= cursorFrameCount) {
         return;
      }
      paintSpriteAt(g, starsImage, sparkleFrameInfo, starsFrame, starsX, starsY, Graphics.HCENTER | Graphics.VCENTER);
   }
   private static void paintTimer(Graphics g) {
      if (!pauseMenuOpen && timerImage != null) {
         g.setClip(0, 0, screenWidth, screenHeight);
         int height = getSoftKeyBarHeight();
         // The timer is centred horizontally and half a button height above the bottom, shifted by
         // the converted footerOffset.
         int y = screenHeight - (height >> 1) + fromFixed(footerOffset);
         g.drawImage(timerImage, screenWidth >> 1, y, Graphics.HCENTER | Graphics.VCENTER);
      }
   }
   private static void fillArea(Graphics g, int x, int y, int w, int h, int col) {
      // The clip set here is left in place for the caller.
      g.setClip(x, y, w, h);
      g.setColor(col);
      g.fillRect(x, y, w, h);
      if (backdropImage != null) {
         g.drawImage(backdropImage, 0, 0, Graphics.TOP | Graphics.LEFT);
      }

      paintTitle(g, menuY);
   }
   private static void paintTitle(Graphics g, int y) {
      if (titleImage == null) {
         return;
      }
      int height = getTitleImageHeight();
      g.drawImage(titleImage, centerX, y + (height >> 1) - fromFixed(slideOffset), Graphics.HCENTER | Graphics.VCENTER);
   }
   private static void paintPanel(Graphics g, int color, int alpha, int x, int y, int width, int height) {
      if (panelFrame != null) {
         int tileWidth = frameTileWidths[1];
         int tileHeight = frameTileHeights[1];
         // The panel is at least two tiles high so the top and bottom corners never overlap.
         if (height < tileHeight << 1) {
            height = tileHeight << 1;
         }

         // corners
         g.setClip(x, y, width, height);
         // Frame tiles 1, 3, 6 and 8 are the corners, 2 and 7 the top and bottom edges, and 4 and
         // 5 the sides.
         drawClippedImage(g, 1, x, y, panelFrame);
         drawClippedImage(g, 3, x + width - tileWidth, y, panelFrame);
         drawClippedImage(g, 6, x, y + height - tileHeight, panelFrame);
         drawClippedImage(g, 8, x + width - tileWidth, y + height - tileHeight, panelFrame);
         // top and bottom edges
         g.setClip(x + tileWidth, y, width - (tileWidth << 1), height);
         for (int tileX = x + tileWidth; tileX < x + width - tileWidth; tileX += tileWidth) {
            drawClippedImage(g, 2, tileX, y, panelFrame);
            drawClippedImage(g, 7, tileX, y + height - tileHeight, panelFrame);
         }

         // left and right edges
         g.setClip(x, y + tileHeight, width, height - (tileHeight << 1));
         for (int tileY = y + tileHeight; tileY < y + height - tileHeight; tileY += tileHeight) {
            drawClippedImage(g, 4, x, tileY, panelFrame);
            drawClippedImage(g, 5, x + width - tileWidth, tileY, panelFrame);
         }

         g.setClip(x + tileWidth, y + tileHeight, width - (tileWidth << 1), height - (tileHeight << 1));
         // Alpha 255 means opaque. Without alpha support the colour is filled opaque at any alpha.
         if (alpha != 255 && fadeEnabled) {
            fillTranslucentRect(g, x + tileWidth, y + tileHeight, width - (tileWidth << 1), height - (tileHeight << 1), color, alpha);
         } else {
            g.setColor(color);
            g.fillRect(x + tileWidth, y + tileHeight, width - (tileWidth << 1), height - (tileHeight << 1));
         }
      } else if (alpha != 255 && fadeEnabled) {
         fillTranslucentRect(g, x, y, width, height, color, alpha);
      } else {
         g.setColor(color);
         g.fillRect(x, y, width, height);
      }

      g.setClip(0, 0, screenWidth, screenHeight);
   }
   private static void paintPanelDefault(Graphics g, int x, int y, int width, int height) {
      paintPanel(g, 536906, 217, x, y, width, height);
   }
   private static void paintMessageBox(Graphics g) {
      if (messageTimer < 0) {
         return;
      }
      int fontIndex = menuFontIndex;
      int lineHeight = fonts[fontIndex].getHeight();
      int length = messageLines.length;
      int gap;
      // The height is one half-line gap plus a line and a gap for each text. For example,
      // lineHeight 12 with 3 lines gives 6 + 3*18 = 60.
      int height = gap = lineHeight >> 1;
      for (int line = 0; line < length; ++line) {
         height += lineHeight + gap;
      }

      int top = screenHeight - height - softKeyHeight;
      if (fadeEnabled) {
         fillTranslucentRect(g, 0, top, screenWidth, height, 0, 192);
      } else {
         g.setColor(0);
         g.fillRect(0, top, screenWidth, height);
      }

      int textY = top + (gap + (lineHeight >> 1));
      // Text is drawn only once messageTimer passes 5, and the timer drops back to 0 after 20. A
      // negative value hides the whole box.
      if (messageTimer > 5) {
         for (int line = 0; line < length; ++line) {
            fonts[fontIndex].drawString(g, messageLines[line], screenWidth >> 1, textY, Graphics.HCENTER | Graphics.VCENTER);
            textY += gap + lineHeight;
         }
      }

      if (messageTimer > 20) {
         messageTimer = 0;
      }
   }
   public static int drawButton(Graphics g, int x, int y, int width, int height, boolean highlighted) {
      // Index 1 holds the highlighted look and index 0 the normal one.
      Image image = buttonImages == null ? null : buttonImages[highlighted ? 1 : 0];
      return drawFramedButton(g, image, buttonWidth, buttonHeight, x, y, width, height, highlighted);
   }
   private static int drawFramedButton(Graphics g, Image srcImage, int imageWidth, int imageHeight, int x, int y, int width, int height, boolean highlighted) {
      int clipX = g.getClipX();
      int clipY = g.getClipY();
      int clipWidth = g.getClipWidth();
      int clipHeight = g.getClipHeight();
      // The width is never less than the two caps, and the enlarged width is what the caller gets
      // back. An odd width loses a pixel: with width 21 and x 50, left is 40 and right is 60.
      if (width < imageWidth << 1) {
         width = imageWidth << 1;
      }
      // An image forces the height to its own height, whatever was requested.
      if (srcImage != null && imageHeight > 0) {
         height = imageHeight;
      }

      int left = x - (width >> 1);
      int right = x + (width >> 1);
      int top = y - (height >> 1);
      int bottom = y + (height >> 1);
      clipToRect(g, left, top, width, height, clipX, clipY, clipWidth, clipHeight);
      if (srcImage != null) {
         // left cap, right cap, then the middle tiled
         if (clipToRect(g, left, top, imageWidth, imageHeight, clipX, clipY, clipWidth, clipHeight)) {
            g.drawImage(srcImage, left, top, Graphics.TOP | Graphics.LEFT);
         }
         int middleStart = left + imageWidth;
         int middleEnd = right - imageWidth;
         if (clipToRect(g, middleEnd, top, imageWidth, imageHeight, clipX, clipY, clipWidth, clipHeight)) {
            // The image holds three sections of imageWidth each: left cap, middle and right cap.
            // Shifting by twice imageWidth shows the third section here.
            g.drawImage(srcImage, middleEnd - (imageWidth << 1), top, Graphics.TOP | Graphics.LEFT);
         }
         // Middle tiles show the second section. The last tile is clipped to whatever width
         // remains before the right cap.
         for (int tileX = middleStart; tileX < middleEnd; tileX += imageWidth) {
            if (clipToRect(g, tileX, top, middleEnd - tileX < imageWidth ? middleEnd - tileX : imageWidth, imageHeight, clipX, clipY, clipWidth, clipHeight)) {
               g.drawImage(srcImage, tileX - imageWidth, top, Graphics.TOP | Graphics.LEFT);
            }
         }
      } else if (clipToRect(g, left, top, width, height, clipX, clipY, clipWidth, clipHeight)) {
         // Without an image the button is a black shadow, a white face one pixel smaller and a
         // coloured inner fill that depends on highlighted.
         g.setColor(0);
         g.fillRect(left, top, right - left, bottom - top);
         g.setColor(16777215);
         g.fillRect(left, top, right - left - 1, bottom - top - 1);
         g.setColor(highlighted ? 13340416 : 31957);
         g.fillRect(left + 1, top + 1, right - left - 2 - 1, bottom - top - 2 - 1);
      }

      g.setClip(clipX, clipY, clipWidth, clipHeight);
      return width;
   }
   private static int drawFramedBox(Graphics g, Image srcImage, int imageWidth, int imageHeight, int x, int y, int width, int height, boolean highlighted) {
      int clipX = g.getClipX();
      int clipY = g.getClipY();
      int clipWidth = g.getClipWidth();
      int clipHeight = g.getClipHeight();
      clipToRect(g, 0, 0, screenWidth, screenHeight, clipX, clipY, clipWidth, clipHeight);
      if (height < imageHeight << 1) {
         height = imageHeight << 1;
      }
      // An image forces the width to its own width.
      if (srcImage != null && imageWidth > 0) {
         width = imageWidth;
      }

      int left = x - (width >> 1);
      int right = x + (width >> 1);
      int top = y - (height >> 1);
      int bottom = y + (height >> 1);
      if (srcImage != null) {
         // top cap, bottom cap, then the middle tiled vertically
         g.setClip(left, top, imageWidth, imageHeight);
         g.drawImage(srcImage, left, top, Graphics.TOP | Graphics.LEFT);
         int middleStart = top + imageHeight;
         int middleEnd = bottom - imageHeight;
         g.setClip(left, middleEnd, imageWidth, imageHeight);
         // As in the horizontal version, the bottom cap is the third imageHeight-high section of
         // the image.
         g.drawImage(srcImage, left, middleEnd - (imageHeight << 1), Graphics.TOP | Graphics.LEFT);
         for (int tileY = middleStart; tileY < middleEnd; tileY += imageHeight) {
            g.setClip(left, tileY, imageWidth, middleEnd - tileY < imageHeight ? middleEnd - tileY : imageHeight);
            g.drawImage(srcImage, left, tileY - imageHeight, Graphics.TOP | Graphics.LEFT);
         }
      } else if (highlighted) {
         g.setColor(255);
         g.fillRect(left, top, right - left, bottom - top);
      } else {
         g.setColor(16777215);
         g.fillRect(left, top, right - left, bottom - top);
         g.setColor(255);
         g.drawRect(left, top, right - left - 1, bottom - top - 1);
         g.drawRect(left - 1, top - 1, right - left + 1, bottom - top + 1);
      }

      g.setClip(clipX, clipY, clipWidth, clipHeight);
      return width;
   }
   private static void paintHelp(Graphics g) {
      g.setClip(0, 0, screenWidth, screenHeight);
      fillTranslucentRect(g, 0, 0, screenWidth, screenHeight, 0, 128);
      int spacing;
      // The subtraction binds before the shift. For example, screenHeight 320, buttonHeight 40 and
      // margins 20 and 20 give spacing (320-40-20-20)/4 = 60.
      int titleY = (spacing = screenHeight - buttonHeight - helpMargins[0] - helpMargins[1] >> 2) + (buttonHeight >> 1);
      // The help body falls back to the default font when the requested one has no bitmap. The
      // header always uses the default font.
      byte fontIndex = fonts[activeFontIndex].bitmap != null ? activeFontIndex : defaultFontIndex;
      String headerText = getBestScore() + "";
      int boxWidth;
      // The header box is never narrower than centerX, which is also the x the help texts are
      // centred on.
      if ((boxWidth = fonts[defaultFontIndex].stringWidth(headerText) + (cursorIndex << 1)) < centerX) {
         boxWidth = centerX;
      }

      int lineHeight = fonts[defaultFontIndex].getHeight();
      drawButton(g, centerX, titleY, boxWidth, lineHeight, false);
      fonts[defaultFontIndex].drawString(g, headerText, centerX, titleY, Graphics.HCENTER | Graphics.VCENTER);
      int lineY = titleY + (buttonHeight + lineHeight >> 1);
      // With no help lines, the pointer checks and soft keys below are skipped too.
      if (helpLines == null) {
         return;
      }

      for (int section = 0; section < 2; ++section) {
         if (section == 1) {
            lineY += spacing << 1;
         }
         if (helpLines[section] != null) {
            int length = helpLines[section].length;
            for (int line = 0; line < length; ++line) {
               fonts[fontIndex].drawString(g, helpLines[section][line], centerX, lineY, Graphics.HCENTER | Graphics.VCENTER);
               lineY += lineHeight;
            }
         }
      }

      // a touch on the left or right half acts as the matching soft key
      if (isTapped(0, 0, centerX, screenHeight)) {
         pendingKey = -6;
         pointerKeyPending = true;
      }
      // When both tests match, the later one wins and pendingKey ends as -7.
      if (isTapped(centerX, 0, centerX, screenHeight)) {
         pendingKey = -7;
         pointerKeyPending = true;
      }

      paintSoftKeys(g, 0, 1);
   }

	private static void paintResultDialog(Graphics g) {
		if (!resultShown)
			return;
		if (confirmDialogShown)
			return;
		int top = dialogY + fromFixed(resultSlide);
		paintPanelDefault(g, dialogX, top, dialogWidth, totalHeight);
		int fontIndex = resolveFont(defaultFontIndex);
		int fontHeight = fonts[fontIndex].getHeight();
		int y = top + pad2;
		y += (bannerHeight >> 1);
		if (titleIcon != null)
			g.drawImage(titleIcon, centerX, y, Graphics.HCENTER | Graphics.VCENTER);
		else
			fonts[fontIndex].drawString(g, titleText, centerX, y, Graphics.HCENTER | Graphics.VCENTER);
		y += (bannerHeight >> 1) + sectionGap;
		if (starImages != null) {
			y += (starHeight >> 1);
			int frameX = centerX - (starCount >> 1) * (starWidth + itemGap);
			// Item a sees idleTicks - a * 2 * frameStep. It switches to frame 1 once that value
			// reaches 0, and it plays the overlay only while the value is below frameStep. With
			// frameStep 4, item 0 animates on ticks 0-3 and item 1 on ticks 8-11.
			int progress = idleTicks;
			for (int a = 0; a < starCount; ++a) {
				int index = ((a < starsEarned) && (progress >= 0)) ? 1 : 0;
				if (starImages[index] != null) {
					g.drawImage(starImages[index], frameX, y, Graphics.HCENTER | Graphics.VCENTER);
					if ((index == 1 && starImages != null && starImages[2] != null
							&& resultSlide <= 0 && progress >= 0) && (progress < frameStep))
						paintSpriteAt(g, starImages[2], starFrameInfo, progress, frameX, y, Graphics.HCENTER | Graphics.VCENTER);
				}
				progress -= (frameStep << 1);
				frameX += starWidth + itemGap;
			}
			y += (starHeight >> 1) + sectionGap;
		}
		y = y + (statRowHeight >> 1);
		String statText = "";
		for (int a = 0; a < 2; ++a) {
			int labelX = dialogX + ((dialogWidth - maxLabelW) >> 1);
			if (resultImages == null || resultImages[a] == null) {
				fonts[fontIndex].drawString(g, texts[7][a], labelX, y, Graphics.LEFT | Graphics.VCENTER);
				labelX += fonts[fontIndex].stringWidth(texts[7][a]);
			} else {
				g.drawImage(resultImages[a], labelX, y, Graphics.LEFT | Graphics.VCENTER);
				labelX += resultIconWidths[a];
			}
			labelX = labelX + pad2;
			switch (a) {
			case 0:
				statText = new StringBuffer().append(score).append("").toString();
				break;
			case 1:
				statText = formatTime(elapsedMs);
				break;
			default:
				break;
			}
			fonts[fontIndex].drawString(g, statText, labelX, y, Graphics.LEFT | Graphics.VCENTER);
			y += statRowHeight + sectionGap;
		}
		// Undoes the half-row offset added before the stat rows, so y is the top edge of the first
		// button.
		y = y - (statRowHeight >> 1);
		int buttonH = (buttonHeight > 0) ? buttonHeight : fontHeight;
		// Every button uses the widest label's width, so the column lines up.
		int[] buttonWidths = new int[itemCount];
		int buttonWidth = 0;
		for (int a = 0; a < itemCount; ++a) {
			buttonWidths[a] = fonts[defaultFontIndex].stringWidth(itemLabels[a]) + (margin << 1);
			if (buttonWidth < buttonWidths[a])
				buttonWidth = buttonWidths[a];
		}
		for (int a = 0; a < itemCount; ++a) {
			// A tap moves the cursor to that item and queues 53, the MIDP KEY_NUM5 code, so the
			// tap acts as a select.
			if (isTapped(centerX - (buttonWidth >> 1), y, buttonWidth, buttonH)) {
				cursorIndex = a;
				pendingKey = KEY_NUM5;
				pointerKeyPending = true;
			}
			drawButton(g, centerX, y + (buttonH >> 1), buttonWidth, buttonH, cursorIndex == a);
			fonts[defaultFontIndex].drawString(g, itemLabels[a], centerX, y + (buttonH >> 1), Graphics.HCENTER | Graphics.VCENTER);
			y += buttonH + gapSize;
		}
		paintStarSparkle(g);
	}
	private static void paintSoftKeyIcon(Graphics g, int frame, int x, int y, boolean flashing) {
		if (softKeyImage == null)
			return;
		if (flashing && overlayImage == null)
			flashing = false;
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int cw = g.getClipWidth();
		int ch = g.getClipHeight();
		int frameOffsetY = 0;
		for (int a = 0; a < frame; ++a)
			frameOffsetY += softKeyHeight;
		// The image is a vertical strip of cells, each softKeyHeight tall. Shifting it up by frame cells
		// and clipping to one cell shows that frame.
		if (clipToRect(g, x, y, softKeyWidth, softKeyHeight, clipX, clipY, cw, ch)) {
			g.drawImage(flashing ? overlayImage : softKeyImage, x, y - frameOffsetY, Graphics.TOP | Graphics.LEFT);
		}
		// Restores the caller's clip, which clipToRect changed.
		g.setClip(clipX, clipY, cw, ch);
	}
	public static void paintSoftKeys(Graphics g, int key1, int key2) {
		if (busy)
			return;
		if (softKeySlide != 0) {
			// Each frame removes a quarter of the offset, rounding toward zero: 100, 75, 57 and so
			// on. Values from -3 to 3 lose nothing (3 >> 2 is 0), so the epsilon snap is what
			// brings the offset to 0.
			softKeySlide -= shiftSigned(softKeySlide, 2);
			if (softKeySlide < epsilon && softKeySlide > -epsilon)
				softKeySlide = 0;
		}
		if (pointerYOffset != 0) {
			pointerYOffset -= shiftSigned(pointerYOffset, 2);
			if (pointerYOffset < epsilon && pointerYOffset > -epsilon)
				pointerYOffset = 0;
		}
		g.setClip(0, 0, screenWidth, screenHeight);
		int keyY = screenHeight - softKeyHeight;
		int dropOffset = 0;
		// Once lives reach 20, the soft keys are pushed down by the excess.
		if (playing)
			if (specialProgress >= 20)
				dropOffset = specialProgress - 20;
		if (key1 >= 0) {
			boolean leftFlashing = false;
			if (softKeyFlashTimers[0] > 0 && overlayImage != null)
				leftFlashing = true;
			if (softKeyImage != null)
				paintSoftKeyIcon(g, key1, -fromFixed(pointerYOffset), keyY + fromFixed(softKeySlide) + dropOffset, leftFlashing);
			else {
				String name = gameState == STATE_SOUND_QUESTION ? texts[0][2] : texts[9][key1];
				int tw = fonts[defaultFontIndex].stringWidth(name) + 10;
				int th = fonts[defaultFontIndex].getHeight() + 10;
				fillTranslucentRect(g, 0, screenHeight - th + dropOffset, tw, th, 0x00ffffff, 0xc0);
				g.setColor(0x000000ff);
				g.drawRect(0, screenHeight - th + dropOffset, tw - 1, th - 1);
				fonts[defaultFontIndex].drawString(g, name, 5, screenHeight - 5 + dropOffset, Graphics.BOTTOM | Graphics.LEFT);
			}
			// A tap on the left soft-key area is reported as key -6, and one on the right area as
			// -7.
			if (isTapped(0, keyY, softKeyWidth << 1, softKeyHeight)) {
				pendingKey = -6;
				vibrateSelect = true;
			}
		}
		boolean rightFlashing = false;
		if (key2 >= 0) {
			if (softKeyFlashTimers[1] > 0 && overlayImage != null)
				rightFlashing = true;
			if (softKeyImage != null)
				paintSoftKeyIcon(g, key2, screenWidth - softKeyWidth + fromFixed(pointerYOffset), keyY + fromFixed(softKeySlide) + dropOffset, rightFlashing);
			else {
				String name = gameState == STATE_SOUND_QUESTION ? texts[0][3] : texts[9][key2];
				int tw = fonts[defaultFontIndex].stringWidth(name) + 10;
				int th = fonts[defaultFontIndex].getHeight() + 10;
				fillTranslucentRect(g, screenWidth - tw, screenHeight - th + dropOffset, tw, th, 0x00ffffff, 0xc0);
				g.setColor(0x000000ff);
				g.drawRect(screenWidth - tw, screenHeight - th + dropOffset, tw - 1, th - 1);
				fonts[defaultFontIndex].drawString(g, name, screenWidth - 5, screenHeight - 5 + dropOffset, Graphics.BOTTOM | Graphics.RIGHT);
			}
			if (isTapped(screenWidth - (softKeyWidth << 1), keyY, softKeyWidth << 1, softKeyHeight)) {
				pendingKey = -7;
				vibrateSelect = true;
			}
		}
	}
	private static void drawClippedImage(Graphics g, int index, int x, int y, Image img) {
		// Index 0 and any entry with a negative spriteState are never drawn.
		if (index == 0 || index >= spriteState.length)
			return;
		if (spriteState[index] < 0)
			return;
		if (img == null)
			return;
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipW = g.getClipWidth();
		int clipH = g.getClipHeight();
		int destX = x + spriteOffsetX[index];
		int destY = y + spriteOffsetY[index];
		// setClip replaces the clip rather than intersecting it, so clipToRect trims the sprite
		// rectangle to the caller's clip.
		if (clipToRect(g, destX, destY, frameTileWidths[index], frameTileHeights[index], clipX, clipY, clipW, clipH)) {
			g.drawImage(img, destX - imageOffsetX[index], destY - imageOffsetY[index], Graphics.TOP | Graphics.LEFT);
		}
		g.setClip(clipX, clipY, clipW, clipH);
	}
	private static void drawStatIcon(Graphics g, int index, int x, int y) {
		if (statImage == null)
			return;
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int cw = g.getClipWidth();
		int ch = g.getClipHeight();
		int cellOffsetY = 0;
		// Same strip layout as paintSoftKeyIcon, with cells statFrameHeight tall. y is moved up by half a
		// cell so the icon is centred on the row.
		for (int a = 0; a < index; ++a)
			cellOffsetY += statFrameHeight;
		y -= (statFrameHeight >> 1);
		if (clipToRect(g, x, y, statIconWidth, statFrameHeight, clipX, clipY, cw, ch))
			g.drawImage(statImage, x, y - cellOffsetY, Graphics.TOP | Graphics.LEFT);
		g.setClip(clipX, clipY, cw, ch);
	}
	private static void paintRankings(Graphics g) {
		g.setColor(0x00);
		g.setClip(0, 0, screenWidth, screenHeight);
		g.fillRect(0, 0, screenWidth, screenHeight);
		int fontHeight = fonts[defaultFontIndex].getHeight();
		switch (qualityTier) {
			case 3:
			case 4:
				paintScene(g);
				break;
			default:
				break;
		}
		paintEdgeForIndex(g, 0);
		paintEdgeForIndex(g, 1);
		int columnGap = titleLineH;
		// Shift binds looser than minus, so this is (screenWidth - 3 * columnGap) >> 1: two columns with
		// three gaps of columnGap. For example, a width of 240 with columnGap = 10 gives columns of 105.
		int columnWidth = screenWidth - (columnGap << 1) - columnGap >> 1;
		int minColumnWidth = fonts[defaultFontIndex].stringWidth("00:00") + statIconGap + statIconWidth + titleLineH;
		// If a column is too narrow for "00:00" plus the icon, it is widened, but never past half
		// the screen, and the leftover width is split into three gaps. For example, needing 130 on
		// 240 caps at 120 and leaves gaps of 0.
		if (columnWidth < minColumnWidth) {
			columnWidth = minColumnWidth;
			if (minColumnWidth > screenWidth >> 1)
				columnWidth = screenWidth >> 1;
			columnGap = (screenWidth - (columnWidth << 1)) / 3;
		}
		int headHeight;
		int rowY = listStartY;
		if (headHeights != null) {
			if ((headHeight = headHeights[0]) == 0)
				headHeight = fontHeight << 1;
			fonts[defaultFontIndex].drawString(g, texts[16][playing ? 0 : 1], screenWidth - margin + fromFixed(itemProgress), headHeight >> 1,
					Graphics.RIGHT | Graphics.VCENTER);
		}
		if (visibleRows < listRowCount) {
			drawMenuArrow(g, 0, fontHeight + (arrowSize >> 1), upperArrowY, true);
			drawMenuArrow(g, 1, fontHeight + (arrowSize >> 1), lowerArrowY, true);
		}
		g.setClip(0, listStartY, screenWidth, listViewHeight);
		// The first row is offset by listStart rows, so scrolling moves the list up by whole rows
		// inside the clipped list area.
		rowY += listRowSpacing + (listButtonHeight >> 1) + fromFixed(listShift) + scrollOffsetY;
		for (int a = 0; a < listStart; ++a)
			rowY -= listRowSpacing + listButtonHeight;
		for (int a = 0; a < listRowCount; ++a) {
			for (int b = 0; b < 2; ++b) {
				int cellX = b == 0 ? columnGap + (columnWidth >> 1) : screenWidth - columnGap - (columnWidth >> 1);
				drawButton(g, cellX, rowY, columnWidth, listButtonHeight, false);
				cellX -= (columnWidth >> 1) - (titleLineH >> 1);
				if (statImage != null) {
					drawStatIcon(g, (a << 1) + b, cellX, rowY);
					cellX += statIconGap + statIconWidth;
				}
				// Cell 0 shows the live meter fill that updateMeter grows while the screen is open,
				// and the other cells show their stored text.
				String cellText = (((a << 1) + b) == 0) ? new StringBuffer().append(meterValue).append("").toString() : valueText[(a << 1) + b];
				fonts[defaultFontIndex].drawString(g, cellText, cellX, rowY, Graphics.LEFT | Graphics.VCENTER);
			}
			rowY += listRowSpacing + listButtonHeight;
		}
		g.setClip(0, 0, screenWidth, screenHeight);
		paintStarSparkle(g);
		paintSoftKeys(g, -1, 3);
	}
	private static void showPleaseWait() {
		byte savedState = gameState;
		// gameState reads 15 only during reload. A failed reload is ignored, so the previous state
		// is restored either way.
		gameState = 15;
		try {
			NET_Lizard.canvas.renderFrame();
		} catch (Exception ex) {}
		gameState = savedState;
	}
	private static void drawBanner(Graphics g, String note) {
		byte fontIndex = defaultFontIndex;
		int stripHeight = fonts[fontIndex].getHeight() + 6;
		int stripTop = screenHeight - stripHeight - 1;
		if (fadeEnabled) {
			fillTranslucentRect(g, 0, stripTop, screenWidth, stripHeight, 0x00, 0xa0);
		} else {
			g.setColor(0x00);
			g.fillRect(0, stripTop, screenWidth, stripHeight);
		}
		// The strip is the font height plus 6. The text's bottom sits 3 px above the strip's
		// bottom edge.
		fonts[fontIndex].drawString(g, note, centerX, stripTop + fonts[fontIndex].getHeight() + 3,
				Graphics.BOTTOM | Graphics.HCENTER);
	}
	private static void paintMessageDialog(Graphics g) {
		byte savedState = gameState;
		// The scene is painted as previousState to draw what lies behind the panel, then the real
		// state is put back.
		gameState = previousState;
		NET_Lizard.canvas.paintState(g);
		gameState = savedState;
		paintPanelDefault(g, panelX + dialogOffset + dialogCloseOffset, panelY, panelWidth, dialogHeight);
		int textX = dialogTextX + (panelInnerWidth >> 1) + dialogOffset + dialogCloseOffset;
		int lineY = textTop;
		for (int a = 0; a < messageLines.length; ++a) {
			if (messageLines[a] != null) {
				String line = messageLines[a];
				if (newBallPending && a == 0) {
					drawItem(g, 1, newBallType, newBallFrame, textX, lineY + (lineHeights[a] >> 1));
					// The dash animation advances one frame per paint and wraps at
					// frameCounts[newBallType].
					++newBallFrame;
					if (newBallFrame >= frameCounts[newBallType])
						newBallFrame = 0;
				} else if (confirmDialogShown && line.startsWith("00000")) {
					drawLabel(g, Integer.toString(highestScore), textX, lineY + (lineHeights[a] >> 1), Graphics.HCENTER | Graphics.VCENTER);
				} else
					fonts[fontForText].drawString(g, line, textX, lineY + (lineHeights[a] >> 1), Graphics.HCENTER | Graphics.VCENTER);
			}
			lineY += lineHeights[a];
		}
		String buttonText = texts[0][11];
		int fontIndex = resolveFont(activeFontIndex);
		int buttonWidth = fonts[fontIndex].stringWidth(buttonText) + (margin << 1);
		int buttonH;
		// The button is at least buttonHeight tall, or taller if the font needs it.
		if ((buttonH = fonts[fontIndex].getHeight()) < buttonHeight)
			buttonH = buttonHeight;
		lineY += dialogPad + (buttonH >> 1);
		int buttonX = panelX + (panelWidth >> 1) + dialogOffset + dialogCloseOffset;
		// With intro text, a tap on the panel acts as the right soft key. Otherwise it acts as
		// select on the drawn button.
		if (confirmDialogShown) {
			paintSoftKeys(g, 0, 1);
			if (isTapped(panelX, panelY, panelWidth, dialogHeight)) {
				pendingKey = -7;
				vibrateSelect = true;
			}
			return;
		}
		drawButton(g, buttonX, lineY, buttonWidth, buttonH, true);
		fonts[fontIndex].drawString(g, buttonText, buttonX, lineY, Graphics.HCENTER | Graphics.VCENTER);
		if (isTapped(panelX, panelY, panelWidth, dialogHeight)) {
			pendingKey = KEY_NUM5;
			pointerKeyPending = true;
		}
	}
	private static void fillTranslucentRect(Graphics g, int tx, int ty, int tw, int th, int color, int alpha) {
		if (fadeEnabled) {
			BaseCanvas.fillAlpha(g, tx, ty, tw, th, color, alpha);
			return;
		}
		GameUtil.fillBlendedRect(g, tx, ty, tw, th, color, alpha);
	}
	private static void findPathOnGrid(int grid[][], int fromX, int fromY, int toX, int toY) {
		if (grid == null)
			return;
		int rows = grid.length;
		// Every row is taken to be as long as row 0, and grid must have at least one row.
		int cols = grid[0].length;
		distanceMap = new int[rows][cols];
		walkableMap = new int[rows][cols];
		int cells;
		// The search buffers hold one entry per cell. For example, a 6-by-8 grid gives 48.
		pathQueueX = new int[cells = cols * rows];
		pathQueueY = new int[cells];
		pathPoints = new int[cells][2];
		// cells with a positive value are walkable, the rest are blocked
		for (int a = 0; a < rows; ++a) {
			for (int b = 0; b < cols; ++b) {
				if (grid[a][b] > 0)
					walkableMap[a][b] = 0;
				else
					walkableMap[a][b] = 10;
			}
		}
		findPath(fromX, fromY, toX, toY);
	}
	private static void resetState() {
		mainMenuOpen = false;
		playing = true;
		Device.resume();
	}
	private static void returnToTitle() {
		KeyHandler.setArea(0, screenHeight);
		KeyHandler.setContent(null);
		clearPending();
		pendingKey = 0;
	}
	private static void openPlatformUrl() {
		try {
			NET_Lizard.midlet.platformRequest(linkUrl);
			// holdStart is set only when the request succeeded. On failure the id is shown in a
			// message instead, and a failure there is ignored.
			holdStart = System.currentTimeMillis();
			return;
		} catch (Exception ex) {
			try {
				KeyHandler.showMessage(null, new StringBuffer().append(KeyHandler.texts[9][0]).append(linkUrl).toString());
				return;
			} catch (Exception ex2) {
				return;
			}
		}
	}
	private static void resetToTitle() {
		enterTransition();
		KeyHandler.setArea(0, screenHeight);
		KeyHandler.setImage(null);
		KeyHandler.show();
		clearPending();
		pendingKey = 0;
		tileImages = null;
	}
	private static void releaseResources() {
		Device.release();
	}
	public final void showAndStart() {
		Display.getDisplay(NET_Lizard.midlet).setCurrent(this);
		// A Thread can be started only once, so calling this again on the same gameThread throws.
		gameThread.start();
	}
	private static void fillSpawnList(int count, int type) {
		// Queued rows of this type are dropped first. Free slots are then sprites whose type is 0
		// and that hold no trophy.
		dropPendingRows(type);
		int freeSlots;
		if ((freeSlots = countFreeSlots()) == 0)
			return;
		if (count > freeSlots)
			count = freeSlots;
		int[] candidates = new int[freeSlots];
		int found = 0;
		for (int k = 0; k < balls.length; ++k) {
			if (!isSpawnQueuedAt(balls[k][1], balls[k][2]) && balls[k][0] == 0) {
				candidates[found++] = k;
			}
		}
		// Candidates are shuffled, and the first count of them are copied into the queue.
		int[] perm = shuffledCopy(candidates.length, candidates);
		if (nextBalls == null) {
			nextBalls = new int[count][ballRecordSize];
		}
		int total;
		// The queue grows to fit the new rows, keeping the nextCount rows already in use.
		if ((total = nextCount + count) > nextBalls.length) {
			int[][] grown = new int[total][ballRecordSize];
			for (int k = 0; k < nextCount; ++k)
				System.arraycopy(nextBalls[k], 0, grown[k], 0, ballRecordSize);
			nextBalls = grown;
		}
		int[] chosenTypes = new int[count];
		// Each pick sees the earlier picks through chosenTypes, so 9 and 12 cannot both repeat
		// within one fill.
		for (int i = 0; i < count; ++i)
			chosenTypes[i] = randomBallType(chosenTypes);
		for (int slot = 0; slot < freeSlots; ++slot) {
			if (slot >= count)
				return;
			int source = perm[slot];
			System.arraycopy(balls[source], 0, nextBalls[nextCount], 0, ballRecordSize);
			nextBalls[nextCount][0] = chosenTypes[slot];
			// Rows must be at least 12 ints long, because fields 0, 8 and 11 are written. Field 8
			// becomes -1 or 1 at random.
			nextBalls[nextCount][8] = GameUtil.randomInt(0, 1) == 0 ? -1 : 1;
			nextBalls[nextCount][11] = 1;
			++nextCount;
		}
	}
	private static int getBestScore() {
		return highestScore;
	}
	private static int countOccurrences(int type, int[] exclude) {
		int count = 0;
		for (int i = 0; i < balls.length; ++i)
			if (balls[i][0] == type)
				++count;
		for (int i = 0; i < exclude.length; ++i)
			if (exclude[i] == type)
				++count;
		return count;
	}
	private static int countFreeSlots() {
		int freeSlots = 0;
		for (int k = balls.length - 1; k >= 0; --k) {
			if (!isSpawnQueuedAt(balls[k][1], balls[k][2])
					&& balls[k][0] == 0) {
				++freeSlots;
			}
		}
		return freeSlots;
	}
	// counts consecutively numbered sound files present in any of the known formats
	private static int countAudioFiles(String base) {
		int count = 0;
		// Counting stops at the first missing number. With base0, base1 and base3 present, the
		// result is 2.
		while (GameUtil.resources.getSize(new StringBuffer().append(base).append(count).append(".mid").toString()) > 0
				|| GameUtil.resources.getSize(new StringBuffer().append(base).append(count).append(".amr").toString()) > 0
				|| GameUtil.resources.getSize(new StringBuffer().append(base).append(count).append(".mp3").toString()) > 0
				|| GameUtil.resources.getSize(new StringBuffer().append(base).append(count).append(".wav").toString()) > 0)
			++count;
		return count;
	}
	private static int findSlot(int cellIndex) {
		// Searches newest first, returns the last row whose field 5 equals cellIndex, and returns -1 if
		// none matches.
		for (int i = nextCount - 1; i >= 0; --i)
			if (nextBalls[i][5] == cellIndex)
				return i;
		return -1;
	}
	private static int orDefaultHeight(Image img, int imageHeight) {
		if (img == null)
			return fonts[defaultFontIndex].getHeight();
		else
			return imageHeight;
	}
	private static int measureText(String s, Image image, int imgw, int margin) {
		if (s == null)
			return 0;
		int chars;
		if ((chars = s.length()) <= 0)
			return 0;
		if (image == null)
			return fonts[defaultFontIndex].stringWidth(s);
		else {
			// Image text is chars * imgw plus a margin between glyphs. For example, 3 chars with
			// imgw 8 and margin 2 give 28.
			int total = -margin;
			for (int i = 0; i < chars; ++i)
				total += imgw + margin;
			return total;
		}
	}
	// converts to 8-bit fixed point, symmetric for negative values
	public static int toFixed(int tmp) {
		if (tmp >= 0)
			return tmp << 8;
		return -(-tmp << 8);
	}
	private static int getTitleImageHeight() {
		return titleImageHeight;
	}
	// weighted random pick of a type id in 1..maxBallType
	private static int randomBallType(int[] exclude) {
		int[] weights = new int[maxBallType + 1];
		for (int i = 0; i < typeCount; ++i)
			weights[typeIds[i]] = 3;
		weights[9] = levelCounters[gameMode] < 2 ? 0 : 1;
		weights[12] = levelCounters[gameMode] < 4 ? 0 : 1;
		// Types 9 and 12 are allowed at most once, counting both live sprites and the picks
		// already made in exclude.
		if (countOccurrences(12, exclude) >= 1) {
			weights[12] = 0;
		}
		if (countOccurrences(9, exclude) >= 1) {
			weights[9] = 0;
		}
		int total = 0;
		for (int k = weights.length - 1; k >= 0; --k) {
			total += weights[k];
		}
		// Weighted draw. For example, with typeIds {1,2,3} and only type 9 unlocked, the weights
		// are 3,3,3,1 and the total is 10, so a pick of 9 lands on type 9.
		int pick = GameUtil.randomInt(0, total - 1);
		int sum = 0;
		int type;
		for (type = 1; type <= maxBallType; ++type) {
			sum += weights[type];
			if (pick < sum)
				break;
		}
		if (type > maxBallType)
			type = maxBallType;
		return type;
	}
	// arithmetic shift that rounds toward zero for negative values
	public static int shiftSigned(int value, int shift) {
		if (value >= 0)
			return value >> shift;
		// Example: -7 gives -1, where a plain -7 >> 2 gives -2.
		return -(-value >> shift);
	}

    // Converts an 8-bit fixed-point value to an integer, rounding toward zero.
    public static int fromFixed(int value) {
        if (value >= 0) {
            return value >> 8;
        }
        // An arithmetic right shift of a negative value rounds toward negative infinity, so the
        // magnitude is shifted and the sign put back. -384 gives -1 here, where -384 >> 8 would
        // give -2.
        return -(-value >> 8);
    }
    public static final int computeTileCount() {
        return GameCanvas.getBestScore();
    }
    public static final String getExtraText() {
        return "";
    }
    private static void loadMusic() {
        mmTrackCount = GameCanvas.countAudioFiles("/mm");
        midiTrackCount = GameCanvas.countAudioFiles("/");
        // The full version flag depends only on audio under "/mm". Music counts as available if
        // any of the three sources is found.
        musicSupported = mmTrackCount != 0;
        if (GameUtil.resources.getSize("/mm.mid") > 0 || midiTrackCount != 0 || mmTrackCount != 0) {
            musicAvailable = true;
        } else {
            musicAvailable = false;
        }
    }
    private static void returnToMainMenu() {
        GameCanvas.showPleaseWait();
        GameCanvas.mainMenuOpen = true;
        GameCanvas.playing = false;
        saveRecord((byte)1);
        GameCanvas.clearImages();
    }
    public final void hideNotify() {
        hidden = true;
        GameCanvas.resumeStage = 1;
        if (holdStart != 0L) {
            holdStart = 0L;
        }
        // Only a running game with resultShown false has its idle timer reset. If no platform
        // session is active (canResume false), the game stops and the pause menu opens.
        if (GameCanvas.playing && !GameCanvas.resultShown) {
            GameCanvas.idleSince = 0L;
            if (!Device.canResume()) {
                pauseMenuOpen = true;
                GameCanvas.playing = false;
            }
        }
        GameCanvas.releaseSound();
        super.hideNotify();
    }
    private void initScreen() {
        GameCanvas.screenWidth = getWidth();
        GameCanvas.screenHeight = getHeight();
        // A 240x320 screen gives centerX 120, sideReserve 80 and menuY 160.
        GameCanvas.centerX = GameCanvas.screenWidth >> 1;
        GameCanvas.sideReserve = GameCanvas.screenWidth / 3;
        GameCanvas.menuY = GameCanvas.screenHeight >> 1;
        GameUtil.initCanvas(this, GameCanvas.screenWidth, GameCanvas.screenHeight);
        // fonts is taken from GameUtil only after initCanvas has the canvas size.
        GameCanvas.fonts = GameUtil.fonts;
    }
    private static int getSlotRecordSize() {
        return 6;
    }
    private static int getSoftKeyBarHeight() {
        // With a button image, its fixed size is used. Otherwise the height is the font height
        // plus sliderEnd on both sides.
        return softKeyImage != null ? GameCanvas.softKeyHeight : fonts[defaultFontIndex].getHeight() + (GameCanvas.sliderEnd << 1);
    }
    private static int getSoftKeyWidth(int index, int col) {
        return softKeyImage != null ? GameCanvas.softKeyWidth : fonts[defaultFontIndex].stringWidth(GameCanvas.getSoftKeyText(index, col)) + (GameCanvas.sliderEnd << 1);
    }
    private static String getSoftKeyText(int index, int col) {
        // On the sound question the text comes from texts[0] by column, offset by 2. Otherwise it
        // comes from texts[9] by index.
        return gameState == STATE_SOUND_QUESTION ? texts[0][col + 2] : texts[9][index];
    }
    // Formats a millisecond count as "mm:ss".
    private static String formatTime(long time) {
        int totalSeconds = (int)(time / 1000L);
        int seconds = totalSeconds % 60;
        // Whole hours are dropped by the modulo, so minutes never exceed 59. For example, 3725000
        // ms formats as "02:05".
        int minutes = (totalSeconds - seconds) % 3600 / 60;
        GameCanvas.minuteDigits[1] = minutes % 10;
        GameCanvas.minuteDigits[0] = minutes / 10;
        GameCanvas.secondDigits[1] = seconds % 10;
        GameCanvas.secondDigits[0] = seconds / 10;
        // This shares the timeText buffer and the digit arrays, so it is not reentrant. The
        // returned String is a separate copy made by toString.
        GameCanvas.timeText.setLength(0);
        GameCanvas.timeText.append(GameCanvas.minuteDigits[0]);
        GameCanvas.timeText.append(GameCanvas.minuteDigits[1]);
        GameCanvas.timeText.append(":");
        GameCanvas.timeText.append(GameCanvas.secondDigits[0]);
        GameCanvas.timeText.append(GameCanvas.secondDigits[1]);
        return GameCanvas.timeText.toString();
    }
    /**
     * ballRecordSize must be at least 11, since slot 10 is written.
     */
    private static void initCells() {
        int cellIndex = 0;
        GameCanvas.board = new int[GameCanvas.rows][GameCanvas.cols];
        GameCanvas.balls = new int[cols * rows][ballRecordSize];
        int wBound = GameCanvas.screenWidth << 4;
        int hBound = GameCanvas.screenHeight << 4;
        // Positions are cell centres, starting half a cell in.
        int x = GameCanvas.cellSize >> 1;
        int y = GameCanvas.cellSize >> 1;
        for (int row = 0; row < GameCanvas.rows; ++row) {
            x = GameCanvas.cellSize >> 1;
            for (int col = 0; col < GameCanvas.cols; ++col) {
                // Cell indices run row by row, so row r, column c gets r * cols + c.
                GameCanvas.board[row][col] = cellIndex;
                GameCanvas.balls[cellIndex][1] = col;
                GameCanvas.balls[cellIndex][2] = row;
                GameCanvas.balls[cellIndex][3] = GameCanvas.toFixed(x);
                GameCanvas.balls[cellIndex][4] = GameCanvas.toFixed(y);
                // Slots 9 and 10 get a magnitude of 16 to 32 times the screen size, with a random
                // sign. A 240-wide screen gives 3840 to 7680.
                GameCanvas.balls[cellIndex][9] = GameUtil.randomInt(wBound, wBound << 1);
                if (GameUtil.randomInt(0, 1) == 0) {
                    GameCanvas.balls[cellIndex][9] = -GameCanvas.balls[cellIndex][9];
                }
                GameCanvas.balls[cellIndex][10] = GameUtil.randomInt(hBound, hBound << 1);
                if (GameUtil.randomInt(0, 1) == 0) {
                    GameCanvas.balls[cellIndex][10] = -GameCanvas.balls[cellIndex][10];
                }
                // Slot 5 starts equal to the cell's own index.
                GameCanvas.balls[cellIndex][5] = cellIndex;
                ++cellIndex;
                x += GameCanvas.cellSize;
            }
            y += GameCanvas.cellSize;
        }
    }
    private static void initCenter() {
        // Integer halves round down, so 7 columns give 3.
        cursorCol = cols >> 1;
        cursorRow = rows >> 1;
        GameCanvas.moveCursor(true);
    }
    private static void initEffects() {
        // Creates one zeroed six-int entry per board cell.
        GameCanvas.effects = new int[cols * rows][6];
    }
    private static void layoutPanels() {
        int contentWidth;
        barWidth = fonts[defaultFontIndex].stringWidth("0") >> 1;
        int marginH = GameCanvas.measureText("0", digitsImage, digitWidth, GameCanvas.textSpacing) >> 1;
        // Keeps at least one pixel of side margin even for very narrow digits.
        if (marginH < 1) {
            marginH = 1;
        }
        if ((contentWidth = GameCanvas.measureText("00", digitsImage, digitWidth, GameCanvas.textSpacing)) < minWidths[0]) {
            contentWidth = minWidths[0];
        }
        labelWidths[0] = contentWidth + (marginH << 1);
        GameCanvas.slotWidth = contentWidth = nextSlotImage != null ? nextSlotWidth : blockHeights[0];
        if (GameCanvas.qualityTier == 4) {
            GameCanvas.slotWidth += contentWidth / 3;
        }
        if ((contentWidth = GameCanvas.slotWidth * GameCanvas.slotCount) < minWidths[2]) {
            contentWidth = minWidths[2];
        }
        labelWidths[2] = contentWidth + (marginH << 1);
        // The middle column gets what is left after the outer columns and labelCount + 1 gaps.
        // Example: 240 - 30 - 80 - 4 * 4 = 114.
        labelWidths[1] = GameCanvas.screenWidth - labelWidths[0] - labelWidths[2] - (labelCount + 1) * barWidth;
        // labelCenterX holds column centres. The first sits one gap plus half its width from the left
        // edge, and each next one is half of both widths plus a gap further along.
        for (int c = 0; c < labelCount; ++c) {
            if (c == 0) {
                labelCenterX[c] = barWidth + (labelWidths[c] >> 1);
                continue;
            }
            labelCenterX[c] = labelCenterX[c - 1] + (labelWidths[c - 1] >> 1) + barWidth + (labelWidths[c] >> 1);
        }
        int digitRowHeight = GameCanvas.orDefaultHeight(digitsImage, digitHeight);
        int logoHeight = barImages != null && barImages[0] != null ? GameCanvas.barImages[0].getHeight() : 0;
        // On a 176x220 screen the logo height is halved first.
        if (GameCanvas.screenWidth == 176 && GameCanvas.screenHeight == 220) {
            logoHeight >>= 1;
        }
        switch (GameCanvas.qualityTier) {
            case 4: {
                // Scales the logo height to five eighths, so 40 becomes 20 + 5 = 25.
                logoHeight = (logoHeight >> 1) + (logoHeight >> 3);
                break;
            }
            default: {
                break;
            }
        }
        if (labelBackground != null) {
            GameCanvas.labelAreaHeight = GameCanvas.labelBgHeight;
            int contentHeight = digitRowHeight;
            if (GameCanvas.labelIcons != null) {
                contentHeight += GameCanvas.barTileWidth;
            }
            // With the arrow image the area is split into equal rows. Without a logo there are
            // four rows and the labels start two rows down; with a logo there are three rows below
            // it.
            if (logoHeight <= 0) {
                GameCanvas.rowHeight = (GameCanvas.labelAreaHeight - contentHeight) / 4;
                GameCanvas.labelGap = GameCanvas.rowHeight + GameCanvas.rowHeight;
            } else {
                GameCanvas.rowHeight = (GameCanvas.labelAreaHeight - (contentHeight + logoHeight)) / 3;
                GameCanvas.labelGap = logoHeight + GameCanvas.rowHeight;
            }
        } else {
            // One eighth of the digit height, at least 1, is the spacing. labelAreaHeight then grows to
            // hold the label gap, the digits, one spacing and, if present, the icon row.
            GameCanvas.rowHeight = digitRowHeight >> 3;
            if (GameCanvas.rowHeight < 1) {
                GameCanvas.rowHeight = 1;
            }
            GameCanvas.labelGap = logoHeight > 0 ? logoHeight : GameCanvas.rowHeight;
            GameCanvas.labelAreaHeight = GameCanvas.labelGap + digitRowHeight + GameCanvas.rowHeight;
            if (GameCanvas.labelIcons != null) {
                GameCanvas.labelAreaHeight += GameCanvas.barTileWidth + GameCanvas.rowHeight;
            }
        }
        // labelTextY is the vertical centre of the digit strip of height digitRowHeight.
        GameCanvas.labelTextY = GameCanvas.labelGap + (digitRowHeight >> 1);
        for (int c = 0; c < GameCanvas.labelCount; ++c) {
            GameCanvas.labelOffsets[c] = GameCanvas.toFixed(GameCanvas.labelAreaHeight);
        }
        int softKeyBarHeight = GameCanvas.getSoftKeyBarHeight();
        // Shift binds looser than minus, so this is (screenWidth - boardWidth) / 2, the offset
        // that centres a width of boardWidth.
        GameCanvas.boardX = GameCanvas.screenWidth - GameCanvas.boardWidth >> 1;
        // Centres the board between labelAreaHeight and the soft-key bar of height softKeyBarHeight.
        GameCanvas.boardY = GameCanvas.labelAreaHeight + (GameCanvas.screenHeight - GameCanvas.labelAreaHeight - GameCanvas.boardHeight - softKeyBarHeight >> 1);
        GameCanvas.compactLayout = false;
        // If centring puts the board past the soft-key bar, it goes right under the area instead
        // and compactLayout records that.
        if (GameCanvas.boardY > GameCanvas.screenHeight - softKeyBarHeight - GameCanvas.boardHeight) {
            GameCanvas.boardY = GameCanvas.labelAreaHeight;
            GameCanvas.compactLayout = true;
        }
        // Any overflow that remains moves both the board and the labels up by hudScroll.
        // hudScroll is only written here, and otherwise it keeps its previous value.
        if (GameCanvas.boardY > GameCanvas.screenHeight - GameCanvas.boardHeight) {
            GameCanvas.hudScroll = GameCanvas.boardY + GameCanvas.boardHeight - GameCanvas.screenHeight;
            GameCanvas.boardY -= GameCanvas.hudScroll;
            GameCanvas.labelTextY -= GameCanvas.hudScroll;
        }
    }
    private static void showLoadingScreen(int steps) {
        GameCanvas.preloadSpriteGroup(5, true);
        GameCanvas.loadLoadImage();
        GameCanvas.loadHeads(0);
        GameCanvas.loadMarkers(5);
        GameCanvas.gameState = 5;
        // The gap below the message is at least an eighth of the screen height, buttonHeight and
        // three font heights.
        int h = GameCanvas.screenHeight >> 3;
        if (h < GameCanvas.buttonHeight) {
            h = GameCanvas.buttonHeight;
        }
        int fontHeight = fonts[defaultFontIndex].getHeight();
        if (h < fontHeight + (fontHeight << 1)) {
            h = fontHeight + (fontHeight << 1);
        }
        // On a portrait screen the width is seven eighths of the screen width; otherwise it equals
        // the screen height. A 240x320 screen gives width 210 at x 15.
        int w = screenWidth < screenHeight ? screenWidth - (screenWidth >> 3) : screenHeight;
        GameCanvas.startProgress(steps, GameCanvas.screenWidth - w >> 1, GameCanvas.screenHeight - GameCanvas.buttonHeight - h, w, GameCanvas.buttonHeight, texts[0][6]);
    }
    // Assigns each board cell a tile type so the tiles form a random stripe or checker pattern.
    private static void buildTileInfo(int columns, int rows) {
        // Without tileImages or both pattern images, nothing is built and refilling is left as it
        // was.
        if (GameCanvas.tileImages == null) {
            return;
        }
        if (GameCanvas.tileImages[2] == null && GameCanvas.tileImages[3] == null) {
            return;
        }
        GameCanvas.refilling = true;
        // tileInfo is indexed by the values in board, so board must hold indices below columns *
        // rows, as initCells produces.
        GameCanvas.tileInfo = new int[columns * rows][2];
        GameCanvas.tileVariant = GameUtil.randomInt(0, 1);
        // At least one of tileImages[2] and [3] exists here, so switching to the other choice
        // always finds an image.
        if (GameCanvas.tileImages[GameCanvas.tileVariant + 2] == null) {
            GameCanvas.tileVariant = GameCanvas.tileVariant == 0 ? 1 : 0;
        }
        int stripeType = 5;
        int layout = GameUtil.randomInt(0, 3);
        for (int i = GameCanvas.tileInfo.length - 1; i >= 0; --i) {
            GameCanvas.tileInfo[i][0] = GameCanvas.shineFrameCount - 1;
        }
        // tileVariant 0 makes stripes along columns and tileVariant 1 along rows, and layout picks one of
        // four orders. Types start at 5 and grow by one per stripe.
        if (GameCanvas.tileVariant == 0) {
            switch (layout) {
                case 0: {
                    stripeType = 5;
                    for (int x = 0; x < columns; ++x) {
                        for (int y = 0; y < rows; ++y) {
                            int idx = GameCanvas.board[y][x];
                            GameCanvas.tileInfo[idx][1] = stripeType;
                        }
                        ++stripeType;
                    }
                    break;
                }
                case 1: {
                    stripeType = 5;
                    for (int x = columns - 1; x >= 0; --x) {
                        for (int y = 0; y < rows; ++y) {
                            int idx = GameCanvas.board[y][x];
                            GameCanvas.tileInfo[idx][1] = stripeType;
                        }
                        ++stripeType;
                    }
                    break;
                }
                // Even rows take column x and the row below takes the mirrored column. The bound
                // checks use board, so the rows argument must match its size.
                case 2: {
                    int ptype = 5;
                    for (int x = 0; x < columns; ++x) {
                        for (int y = 0; y < rows; y += 2) {
                            int idx = GameCanvas.board[y][x];
                            GameCanvas.tileInfo[idx][1] = ptype;
                            if (y + 1 >= GameCanvas.board.length) continue;
                            idx = GameCanvas.board[y + 1][columns - x - 1];
                            GameCanvas.tileInfo[idx][1] = ptype;
                        }
                        ++ptype;
                    }
                    break;
                }
                // Each 2x2 block gets ptype on its diagonal and ptype + 6 off it. ptype grows by
                // one per column pair.
                case 3: {
                    int ptype = 5;
                    for (int x = 0; x < columns; x += 2) {
                        for (int y = 0; y < rows; y += 2) {
                            int idx = GameCanvas.board[y][x];
                            GameCanvas.tileInfo[idx][1] = ptype;
                            if (y + 1 < GameCanvas.board.length) {
                                idx = GameCanvas.board[y + 1][x];
                                GameCanvas.tileInfo[idx][1] = ptype + 6;
                            }
                            if (x + 1 < GameCanvas.board[y].length) {
                                idx = GameCanvas.board[y][x + 1];
                                GameCanvas.tileInfo[idx][1] = ptype + 6;
                            }
                            if (y + 1 >= GameCanvas.board.length || x + 1 >= GameCanvas.board[y + 1].length) continue;
                            idx = GameCanvas.board[y + 1][x + 1];
                            GameCanvas.tileInfo[idx][1] = ptype;
                        }
                        ++ptype;
                    }
                    break;
                }
            }
            return;
        }
        switch (layout) {
            case 0: {
                stripeType = 5;
                for (int y = 0; y < rows; ++y) {
                    for (int x = 0; x < columns; ++x) {
                        int idx = GameCanvas.board[y][x];
                        GameCanvas.tileInfo[idx][1] = stripeType;
                    }
                    ++stripeType;
                }
                break;
            }
            case 1: {
                stripeType = 5;
                for (int y = rows - 1; y >= 0; --y) {
                    for (int x = 0; x < columns; ++x) {
                        int idx = GameCanvas.board[y][x];
                        GameCanvas.tileInfo[idx][1] = stripeType;
                    }
                    ++stripeType;
                }
                break;
            }
            case 2: {
                int ptype = 5;
                for (int y = 0; y < rows; ++y) {
                    for (int x = 0; x < columns; x += 2) {
                        int idx = GameCanvas.board[y][x];
                        GameCanvas.tileInfo[idx][1] = ptype;
                        if (x + 1 >= GameCanvas.board[rows - y - 1].length) continue;
                        idx = GameCanvas.board[rows - y - 1][x + 1];
                        GameCanvas.tileInfo[idx][1] = ptype;
                    }
                    ++ptype;
                }
                break;
            }
            case 3: {
                int ptype = 5;
                for (int x = 0; x < columns; x += 2) {
                    for (int y = 0; y < rows; y += 2) {
                        int idx = GameCanvas.board[y][x];
                        GameCanvas.tileInfo[idx][1] = ptype;
                        if (y + 1 < GameCanvas.board.length) {
                            idx = GameCanvas.board[y + 1][x];
                            GameCanvas.tileInfo[idx][1] = ptype + 6;
                        }
                        if (x + 1 < GameCanvas.board[y].length) {
                            idx = GameCanvas.board[y][x + 1];
                            GameCanvas.tileInfo[idx][1] = ptype + 6;
                        }
                        if (y + 1 >= GameCanvas.board.length || x + 1 >= GameCanvas.board[y + 1].length) continue;
                        idx = GameCanvas.board[y + 1][x + 1];
                        GameCanvas.tileInfo[idx][1] = ptype;
                    }
                    ++ptype;
                }
                break;
            }
        }
    }
    private static void openResultDialog() {
        GameCanvas.accumulateStats();
        GameCanvas.dialogOffset = -1;
        resultSlide = GameCanvas.toFixed(screenHeight);
        resultShown = true;
        GameCanvas.cursorIndex = 2;
        // The first threshold is 184320 plus 20480 per level point, and each next one is 30720
        // higher. With levelCounters 1 and starCount 3 the thresholds are 204800, 235520 and
        // 266240, so elapsedMs 220000 stops at i 1 and starsEarned becomes 2.
        int levelAllowanceMs = GameCanvas.levelCounters[GameCanvas.gameMode] * 20480;
        int threshold = 184320;
        GameCanvas.starsEarned = 0;
        if (GameCanvas.levelWon) {
            // If elapsedMs reaches every threshold, starsEarned stays 0.
            for (int i = 0; i < GameCanvas.starCount; ++i) {
                if (GameCanvas.elapsedMs < threshold + levelAllowanceMs) {
                    GameCanvas.starsEarned = GameCanvas.starCount - i;
                    break;
                }
                threshold += 30720;
            }
            // Below 184320 every star is earned whatever levelCounters is.
            if (GameCanvas.elapsedMs < 184320) {
                GameCanvas.starsEarned = GameCanvas.starCount;
            }
        }
        GameCanvas.checkScoreMilestone();
        GameCanvas.loadWinLose();
        GameCanvas.loadResArrays();
        int fontIndex = GameCanvas.resolveFont(GameCanvas.defaultFontIndex);
        int fontHeight = GameCanvas.fonts[fontIndex].getHeight();
        int h = GameCanvas.buttonHeight > 0 ? GameCanvas.buttonHeight : fontHeight;
        GameCanvas.pad2 = fontHeight >> 1;
        GameCanvas.gapSize = h >> 3;
        GameCanvas.itemLabels = new String[GameCanvas.itemCount];
        for (int i = 0; i < GameCanvas.itemCount; ++i) {
            GameCanvas.itemLabels[i] = texts[10][i];
        }
        if (!GameCanvas.levelWon) {
            // Needs itemCount of at least 1. Without levelWon the last label is replaced by
            // texts[10][3].
            GameCanvas.itemLabels[GameCanvas.itemCount - 1] = texts[10][3];
        }
        GameCanvas.titleText = texts[18][GameCanvas.levelWon ? 0 : 1];
        if (GameCanvas.titleIcon != null) {
            GameCanvas.resultTitleWidth = GameCanvas.titleIconWidth;
            GameCanvas.bannerHeight = GameCanvas.titleIconHeight;
        } else {
            GameCanvas.resultTitleWidth = GameCanvas.fonts[fontIndex].stringWidth(GameCanvas.titleText);
            GameCanvas.bannerHeight = fontHeight;
        }
        GameCanvas.statRowHeight = GameCanvas.resultIconHeights[0] > 0 ? GameCanvas.resultIconHeights[0] : fontHeight;
        int width = GameCanvas.resultTitleWidth;
        int labelWidth = 0;
        for (int i = 0; i < 2; ++i) {
            int w = GameCanvas.resultIconWidths[i] > 0 ? GameCanvas.resultIconWidths[i] : GameCanvas.fonts[fontIndex].stringWidth(texts[7][i]);
            if (labelWidth < w) {
                labelWidth = w;
            }
        }
        int scoreWidth;
        GameCanvas.maxLabelW = scoreWidth = labelWidth + (GameCanvas.pad2 + GameCanvas.measureText(new StringBuffer().append("").append(GameCanvas.maxScore).toString(), digitsImage, digitWidth, GameCanvas.textSpacing));
        if (width < scoreWidth) {
            width = scoreWidth;
        }
        int textWidth = 0;
        for (int i = 0; i < GameCanvas.itemCount; ++i) {
            int w = GameCanvas.fonts[fontIndex].stringWidth(GameCanvas.itemLabels[i]);
            if (textWidth < w) {
                textWidth = w;
            }
        }
        GameCanvas.itemGap = GameCanvas.starWidth >> 4;
        // Starts at minus one gap so only gaps between items count. With starWidth 32, itemGap 2
        // and three per row, this gives 3 * 34 - 2 = 100.
        int rowWidth = -GameCanvas.itemGap;
        for (int i = 0; i < GameCanvas.starCount; ++i) {
            rowWidth += GameCanvas.starWidth + GameCanvas.itemGap;
        }
        // When the labels are wider than the item row, the margin is added here and again in
        // boxWidth.
        int contentWidth = textWidth < rowWidth ? rowWidth : textWidth + (GameCanvas.margin << 1);
        int boxWidth = contentWidth + (GameCanvas.margin << 1);
        if (width < boxWidth) {
            width = boxWidth;
        }
        GameCanvas.dialogWidth = width;
        if (GameCanvas.dialogWidth > GameCanvas.screenWidth) {
            GameCanvas.dialogWidth = GameCanvas.screenWidth;
        }
        // Adds the banner, statRowHeight above and below, itemCount rows of h with gapSize between them,
        // and pad2 at the top and bottom.
        GameCanvas.totalHeight = GameCanvas.bannerHeight + (GameCanvas.statRowHeight << 1) + (h + GameCanvas.gapSize) * GameCanvas.itemCount - GameCanvas.gapSize + (GameCanvas.pad2 << 1);
        int sectionCount = 4;
        if (GameCanvas.starImages != null) {
            GameCanvas.totalHeight += GameCanvas.starHeight;
            ++sectionCount;
        }
        // Shrink the row padding until the dialog fits on screen.
        GameCanvas.sectionGap = GameCanvas.pad2;
        // The pre-increment cancels the first decrement, so the first height tried uses the full
        // pad2. With pad2 8 and sectionCount 4, extra tries 24, 21, 18 and so on.
        ++GameCanvas.sectionGap;
        int extra;
        do {
            --GameCanvas.sectionGap;
            // sectionCount counts the padded sections, four or five with starImages. Padding goes between
            // them, so sectionCount - 1 gaps are added.
            extra = GameCanvas.sectionGap * (sectionCount - 1);
        } while (GameCanvas.totalHeight + extra > GameCanvas.screenHeight);
        GameCanvas.totalHeight += extra;
        GameCanvas.dialogX = GameCanvas.screenWidth - GameCanvas.dialogWidth >> 1;
        GameCanvas.dialogY = GameCanvas.screenHeight - GameCanvas.totalHeight >> 1;
        GameCanvas.bannerY = GameCanvas.dialogY + GameCanvas.pad2;
    }
    private static void layoutStatsList(boolean currentGame) {
        GameCanvas.scrollOffsetY = 0;
        pointerActive = false;
        int fontHeight = fonts[defaultFontIndex].getHeight();
        int softKeyBarHeight = GameCanvas.getSoftKeyBarHeight();
        GameCanvas.titleLineH = fontHeight;
        switch (GameCanvas.qualityTier) {
            case 3: 
            case 4: {
                // listRowSpacing is half the font height in size modes 3 and 4 and an eighth otherwise,
                // with a minimum of 1.
                GameCanvas.listRowSpacing = fontHeight >> 1;
                break;
            }
            default: {
                GameCanvas.listRowSpacing = fontHeight >> 3;
            }
        }
        GameCanvas.statIconGap = fonts[defaultFontIndex].stringWidth("0");
        if (GameCanvas.listRowSpacing < 1) {
            GameCanvas.listRowSpacing = 1;
        }
        GameCanvas.listButtonHeight = GameCanvas.buttonHeight > 0 ? GameCanvas.buttonHeight : fontHeight << 1;
        GameCanvas.listStart = 0;
        GameCanvas.visibleRows = 0;
        GameCanvas.listRowCount = 10;
        GameCanvas.scrollOffsetY = 0;
        GameCanvas.listShift = 0;
        int startY = GameCanvas.headHeights != null ? GameCanvas.headHeights[0] : 0;
        int endY = GameCanvas.headHeights != null ? GameCanvas.headHeights[1] : 0;
        // A zero edge height, or no headHeights at all, falls back to two font heights at the top
        // and the button height at the bottom.
        if (startY == 0) {
            startY = fontHeight << 1;
        }
        if (endY == 0) {
            endY = softKeyBarHeight;
        }
        int listHeight;
        if (GameCanvas.headHeights != null) {
            listHeight = GameCanvas.screenHeight - startY - endY;
            GameCanvas.upperArrowY = (startY >> 1) + (GameCanvas.arrowSize >> 1);
            GameCanvas.lowerArrowY = GameCanvas.screenHeight - (endY >> 1) - (GameCanvas.arrowSize >> 1);
        } else {
            GameCanvas.upperArrowY = GameCanvas.listRowSpacing + GameCanvas.arrowSize;
            GameCanvas.lowerArrowY = GameCanvas.screenHeight - GameCanvas.listRowSpacing - GameCanvas.arrowSize;
            listHeight = GameCanvas.screenHeight - ((fontHeight << 1) + softKeyBarHeight);
        }
        // The list never reaches into the button strip at the bottom.
        if (listHeight > GameCanvas.screenHeight - softKeyBarHeight) {
            listHeight = GameCanvas.screenHeight - softKeyBarHeight;
            GameCanvas.lowerArrowY = GameCanvas.screenHeight - softKeyBarHeight - GameCanvas.listRowSpacing - GameCanvas.arrowSize;
        }
        GameCanvas.listAreaHeight = listHeight;
        GameCanvas.listViewHeight = GameCanvas.listRowSpacing;
        int rowStep = GameCanvas.listRowSpacing + GameCanvas.listButtonHeight;
        // Counts how many rows of rowStep fit, up to listRowCount. With listAreaHeight 200, listRowSpacing 2 and rowStep
        // 42, four rows fit and listViewHeight is 170, so the list starts 15 below startY.
        while (GameCanvas.listViewHeight + rowStep <= GameCanvas.listAreaHeight && GameCanvas.visibleRows < GameCanvas.listRowCount) {
            GameCanvas.listViewHeight += rowStep;
            ++GameCanvas.visibleRows;
        }
        GameCanvas.listStartY = GameCanvas.listAreaHeight - GameCanvas.listViewHeight >> 1;
        GameCanvas.listStartY += startY;
        if (currentGame) {
            // Slot 6 is set to levelCounters + 1 before the values are copied.
            GameCanvas.gameStats[6] = GameCanvas.levelCounters[GameCanvas.gameMode] + 1;
        }
        // All value arrays need at least 20 entries. Slot 5 is shown as mm:ss from milliseconds.
        for (int i = 0; i < 20; ++i) {
            GameCanvas.currentValues[i] = currentGame ? GameCanvas.gameStats[i] : GameCanvas.stats[i];
            GameCanvas.valueText[i] = Integer.toString(GameCanvas.currentValues[i]);
            if (i == 5) {
                GameCanvas.valueText[i] = GameCanvas.formatTime(GameCanvas.currentValues[i]);
            }
            GameCanvas.valueWidths[i] = fonts[defaultFontIndex].stringWidth(GameCanvas.valueText[i]);
            if (GameCanvas.statImage == null) continue;
            // When statImage is present, room for the icon is added to each width.
            GameCanvas.valueWidths[i] = GameCanvas.valueWidths[i] + (GameCanvas.statIconGap + GameCanvas.statIconWidth);
        }
        GameCanvas.confirmState = GameCanvas.toFixed(fonts[defaultFontIndex].stringWidth(texts[16][GameCanvas.playing ? 0 : 1]));
        GameCanvas.meterTimeLeft = GameCanvas.meterDuration;
        GameCanvas.meterValue = 0;
    }
    private static boolean hasActiveCells() {
        // effects is null until initEffects runs. A slot 3 value above zero marks an active cell.
        if (effects == null) {
            return false;
        }
        int length = GameCanvas.effects.length;
        for (int i = 0; i < length; ++i) {
            if (GameCanvas.effects[i][3] <= 0) continue;
            return true;
        }
        return false;
    }
    private static boolean isSpawnQueuedAt(int x2, int y2) {
        // Only the first nextCount entries are checked. A match needs slot 0 above zero and slots 1
        // and 2 equal to the coordinates.
        for (int i = 0; i < GameCanvas.nextCount; ++i) {
            if (GameCanvas.nextBalls[i][1] != x2 || GameCanvas.nextBalls[i][2] != y2 || GameCanvas.nextBalls[i][0] <= 0) continue;
            return true;
        }
        return false;
    }
    public static boolean anySoftKeyFlashing() {
        for (int i = GameCanvas.softKeyFlashTimers.length - 1; i >= 0; --i) {
            if (GameCanvas.softKeyFlashTimers[i] <= 0) continue;
            return true;
        }
        return false;
    }
    private static boolean isLinkType(int itemIndex) {
        // The value at itemIndex + 4 is itself a row index into menus.
        int targetMenu = menus[currentMenu][itemIndex + 4];
        if (menus[targetMenu][0] == 2) {
            return true;
        }
        return false;
    }
    private static void shuffleTypeIds() {
        int[] order = new int[GameCanvas.ballColors.length];
        int index = 0;
        // Indices 0, 9 and 12 are left out. Entries past index stay zero, and index is passed as
        // the count.
        for (int i = 1; i < order.length; ++i) {
            if (i == 9 || i == 12) continue;
            order[index++] = i;
        }
        GameCanvas.typeIds = shuffledCopy(index, order);
    }

    private static void handleKeyAction() {
        actionDone = true;
        // Each branch clears pendingKey so that the key acts only once.
        switch (pendingKey) {
            case -7:
            case KEY_POUND:
                // While resultShown is set, '#' is ignored. Otherwise it stops the running loop
                // and requests a redraw.
                if (resultShown) {
                    pendingKey = 0;
                    return;
                }
                idleSince = 0L;
                pauseMenuOpen = true;
                playing = false;
                pendingKey = 0;
                return;

            case -6:
            case -5:
            case KEY_STAR:
            case KEY_NUM5:
                if (resultShown) {
                    pendingKey = 0;
                    // In platform mode, on the last item of the active slot, selecting finishes
                    // the game instead of acting on cursorIndex.
                    if (platformMode && levelCounters[gameMode] >= slotMax[gameMode] - 1) {
                        Device.finishGame();
                        Device.exitState = 3L;
                    } else {
                        // Option 0 resets the level. Option 1 advances the slot item and starts
                        // the game. Option 2 retries the level with levelWon.
                        switch (cursorIndex) {
                            case 0:
                                restartGame();
                                break;

                            case 1:
                                levelCounters[gameMode]++;
                                returnToMainMenu();
                                resultShown = false;
                                break;

                            case 2:
                                nextRound(levelWon);
                                resultShown = false;
                                break;

                            default:
                                break;
                        }
                    }
                    levelWon = false;
                    pendingKey = 0;
                    return;
                }
                cursorVisible = true;
                selectCell(false);
                pendingKey = 0;
                break;

            case -4:
            case KEY_NUM6:
                if (resultShown) {
                    cursorIndex++;
                    // Right and down cycle forward, and left and up cycle backward, through
                    // 0..itemCount-1 with wrap-around.
                    if (cursorIndex >= itemCount) {
                        cursorIndex = 0;
                    }
                    pendingKey = 0;
                    return;
                }
                // Outside the option choice, direction keys move the cursor by the given column
                // and row steps.
                stepCursor(1, 0);
                pendingKey = 0;
                return;

            case -3:
            case KEY_NUM4:
                if (resultShown) {
                    cursorIndex--;
                    if (cursorIndex < 0) {
                        cursorIndex = itemCount - 1;
                    }
                    pendingKey = 0;
                    return;
                }
                stepCursor(-1, 0);
                pendingKey = 0;
                return;

            case -2:
            case KEY_NUM8:
                if (resultShown) {
                    cursorIndex++;
                    if (cursorIndex >= itemCount) {
                        cursorIndex = 0;
                    }
                    pendingKey = 0;
                    return;
                }
                stepCursor(0, 1);
                pendingKey = 0;
                return;

            case -1:
            case KEY_NUM2:
                if (resultShown) {
                    cursorIndex--;
                    if (cursorIndex < 0) {
                        cursorIndex = itemCount - 1;
                    }
                    pendingKey = 0;
                    return;
                }
                stepCursor(0, -1);
                pendingKey = 0;
                return;

            case KEY_NUM0:
                pendingKey = 0;
                return;

            case KEY_NUM1:
                // When debugLog is set, '1' and '3' start the level end and choose
                // levelWon instead of moving diagonally.
                if (debugLog) {
                    endTicks = 1;
                    levelWon = true;
                    pendingKey = 0;
                    return;
                } else {
                    stepCursor(-1, -1);
                    pendingKey = 0;
                    return;
                }

            case KEY_NUM3:
                if (debugLog) {
                    endTicks = 1;
                    levelWon = false;
                    pendingKey = 0;
                    return;
                } else {
                    stepCursor(1, -1);
                    pendingKey = 0;
                    return;
                }

            case KEY_NUM7:
                if (debugLog) {
                    newBallPending = true;
                    newBallType = 9;
                    showMessage(22);
                    pendingKey = 0;
                    return;
                }
                stepCursor(-1, 1);
                pendingKey = 0;
                return;

            case KEY_NUM9:
                stepCursor(1, 1);
                pendingKey = 0;
                return;

            default:
                break;
        }
    }
    public final void keyPressed(int keyCode) {
        try {
            // If translation throws, the raw key code is used.
            keyCode = BaseCanvas.translateKey(keyCode);
        } catch (Exception ignored) {
        }
        updateMusic();
        // Device and KeyHandler get the key first. A key either of them consumes never reaches
        // pendingKey.
        if (Device.handleKey(keyCode)) {
            return;
        }
        if (KeyHandler.handleKey(keyCode)) {
            return;
        }
        recordKey(keyCode);
        // actionDone is cleared so that keyReleased knows this key has not been consumed yet.
        pendingKey = keyCode;
        actionDone = false;
    }
    public final void keyReleased(int keyCode) {
        if (Device.consumeKeyRelease()) {
            return;
        }
        if (KeyHandler.consumeKeyRelease()) {
            return;
        }
        // If the loop has already seen this key, drop it now. Otherwise keyUpFlag lets runLoop
        // process it for one frame before clearing it, so a press shorter than a frame is never
        // lost.
        if (actionDone) {
            pendingKey = 0;
            return;
        }
        keyUpFlag = true;
    }
    public static final int getApiLevel() {
        return 1;
    }
    /**
     * The order matters. capWidth must be final before rightInset and panelWidth are derived.
     * panelInnerWidth must be set before setTextLines splits the text to it. centered must be set
     * before layoutLines sums textHeight. dialogTextHeight and autoScroll must be set before
     * resetScroll.
     */
    private static void startTextPanel(String text, int x, int y, int width, int height, boolean showScrollBar, boolean withFirstLine, boolean autoScrolling, int scrollSpeed, boolean resolveKey, boolean isLikeMessageDialog) {
        clearPending();
        pendingKey = 0;
        velocity = 0;
        if (titleIcon != null) {
            capWidth = dialogWidth;
        }
        if (capImage != null && capWidth < capImage.getWidth()) {
            capWidth = capImage.getWidth();
        }
        // The inset is half the margin, or the full margin when qualityTier is 0.
        textInset = margin >> 1;
        if (qualityTier == 0) {
            textInset = margin;
        }
        rightInset = showScrollBar ? textInset + capWidth : textInset;
        borderSize = 5;
        padding = 5;
        fontForText = defaultFontIndex;
        panelX = x + pad;
        panelY = y;
        // Three pads and the scroll bar width come off the given width. For example, width 240,
        // pad 4 and capWidth 8 give 220.
        panelWidth = width - (pad << 1) - pad - capWidth;
        panelHeight = height;
        dialogTextX = x + textInset;
        textTop = panelY + borderSize;
        panelInnerWidth = width - textInset - rightInset;
        // Despite its name this is the vertical text area: panelHeight minus border and padding.
        // For example, 200 - 5 - 5 = 190.
        dialogTextHeight = panelHeight - borderSize - padding;
        if (slideIn) {
            slideOffset = toFixed(panelHeight);
        }
        includeFirstLine = withFirstLine;
        resolveTextKey = resolveKey;
        setTextLines(text, resolveTextKey);
        autoScroll = autoScrolling;
        maxScroll = scrollSpeed;
        resetScroll(autoScroll);
        scrollable = showScrollBar;
        pixelOffset = fonts[activeFontIndex].getHeight();
        if (scrollable) {
            dialogY = dialogTextHeight >> 3;
            if (capImage != null) {
                dialogY = capImage.getHeight();
            }
            barX = panelX + panelWidth + pad;
            barY = panelY;
            barLength = panelHeight;
            updateSlider();
        }
        if (isLikeMessageDialog) {
            dialogSlide = toFixed(panelHeight);
        } else {
            dialogSlide = 0;
        }
        // The four action flags are reset on every new panel.
        actionFlags = new boolean[]{false, false, false, false};
    }
    private static void layoutLines() {
        if (messageLines == null) {
            return;
        }
        lineHeights = new int[messageLines.length];
        // lineSpacing is sized by lineCount, not by the number of lines, and every entry starts at
        // -1.
        lineSpacing = new int[lineCount];
        for (int i = lineCount - 1; i >= 0; i--) {
            lineSpacing[i] = -1;
        }

        int baseHeight = fonts[fontForText].getHeight();
        for (int j = 0; j < messageLines.length; j++) {
            lineHeights[j] = baseHeight + fonts[fontForText].lineGap;
            // lines of digits are drawn with the digit sprites
            if (confirmDialogShown && messageLines[j].startsWith("00000")) {
                lineHeights[j] = orDefaultHeight(digitsImage, digitHeight) + fonts[fontForText].lineGap;
            }
            if (newBallPending && j == 0) {
                lineHeights[j] = cellSize + fonts[fontForText].lineGap;
            }
        }
        textHeight = 0;
        int startIdx = includeFirstLine ? 0 : 1;
        for (int k = startIdx; k < lineHeights.length; k++) {
            textHeight += lineHeights[k];
        }
    }
    private static void setTextLines(String text, boolean resolveKey) {
        messageLines = null;
        String source = null;
        if (resolveKey) {
            source = GameUtil.resources.resolve(text);
        } else {
            source = text;
        }
        messageLines = GameUtil.resources.splitLines(source, fonts[defaultFontIndex], panelInnerWidth, true);
        textLineCount = messageLines.length;
        textHeight = 0;
        layoutLines();
    }
    private static void updateScroll(boolean pauseAutoScroll) {
        int upper = scrollMax;
        int lower = scrollMin;
        int speed;
        int overflowPos;
        int underflowPos;
        // With autoScroll on, the text scrolls by itself at maxScroll per frame, and leaving either
        // bound jumps to 0. With it off, there is no automatic speed and scrollPosition is clamped to
        // scrollMin..scrollMax.
        if (autoScroll) {
            speed = maxScroll;
            overflowPos = 0;
            underflowPos = 0;
        } else {
            speed = 0;
            overflowPos = upper;
            underflowPos = lower;
        }
        // Holding left or right sets pauseAutoScroll, which pauses the automatic scrolling for that
        // frame only.
        if (pauseAutoScroll) {
            speed = 0;
        }

        // scrollPosition is fixed point with 8 fraction bits (256 = 1 px). Each frame it moves by the
        // automatic speed plus the key-driven velocity.
        scrollPosition += speed + velocity;
        if (scrollPosition >> 8 > upper) {
            scrollPosition = overflowPos << 8;
        }
        if (scrollPosition >> 8 < lower) {
            scrollPosition = underflowPos << 8;
        }

        // Velocity decays toward zero by half a pixel per frame. For example, the cap of 1280 (5
        // px/frame) dies out in 10 frames.
        if (velocity != 0) {
            if (velocity < 0) {
                velocity += 128;
            } else {
                velocity -= 128;
            }
        }
    }
    private static void drawTextPanel(Graphics graphics) {
        drawPanelFrame(graphics);
        int left = dialogTextX;
        // Operator precedence makes this (scrollPosition + dragOffset) >> 8, so the pending drag counts
        // before converting from 1/256 px to pixels. As scrollPosition grows, lines move up. For
        // example, with textTop 20, dialogTextHeight 190 and scrollPosition 50<<8, the first drawn line sits
        // at 160.
        int lineY = textTop + dialogTextHeight - (scrollPosition + dragOffset >> 8);
        int first = includeFirstLine ? 0 : 1;
        int count = textLineCount;
        int bottom = textTop + dialogTextHeight;
        graphics.setClip(dialogTextX, textTop, panelInnerWidth, dialogTextHeight);
        for (int i = first; i < count; i++) {
            // Only lines overlapping the band from one line-height above textTop to the bottom edge
            // are drawn. lineY still advances for every line, so positions stay consistent
            // whatever is skipped.
            if (lineY >= textTop - lineHeights[i] && lineY <= bottom && messageLines[i] != null) {
                String line = messageLines[i];
                int lineX = left;
                // Anchor 6 is Graphics.LEFT | VCENTER, which is why the y passed in is the middle
                // of the line.
                int anchor = 6;
                if (showingCredits && i >= 1 && i <= 3) {
                    lineX = left + (panelInnerWidth >> 1);
                    anchor = 3;
                }
                fonts[fontForText].drawString(graphics, line, lineX, lineY + (lineHeights[i] >> 1), anchor);
            }
            lineY += lineHeights[i];
        }
    }
    private static int runLoop() {
        int lastKey = 0;
        // 50 ms per frame gives roughly 20 frames per second.
        long sleepMs = 50L;
        int continueLoop = 1;
        pendingKey = 0;

        NET_Lizard.canvas.renderFrame();
        while (continueLoop != 0) {
            idleTicks++;
            updateSoftKeys();
            updateSlider();
            dialogSlide = approachValue(dialogSlide, 2, 0);
            startFrameTimer();
            // The key seen this frame is kept before the switch clears it, so the caller learns
            // which key closed the loop.
            lastKey = pendingKey;

            boolean pauseAutoScroll = false;
            switch (pendingKey) {
                case -7:
                case -6:
                case -5:
                case KEY_STAR:
                case KEY_NUM5:
                    // Select and back keys end the loop only if checkSoftKey accepts them.
                    // Otherwise they are swallowed.
                    if (!checkSoftKey(pendingKey)) {
                        pendingKey = 0;
                        break;
                    }
                    pendingKey = 0;
                    continueLoop = 0;
                    break;

                case -4:
                case KEY_NUM6:
                    pauseAutoScroll = true;
                    break;

                case -3:
                case KEY_NUM4:
                    pauseAutoScroll = true;
                    break;

                case -2:
                case KEY_NUM8:
                    arrowNudge = 2;
                    if (scrollable) {
                        // Each up or down frame adds 1 px/frame of velocity. Upward it is capped
                        // at 5 px/frame.
                        velocity += 256;
                        if (velocity > 1280) {
                            velocity = 1280;
                        }
                    }
                    break;

                case -1:
                case KEY_NUM2:
                    arrowNudge = -2;
                    if (scrollable) {
                        velocity -= 256;
                        // The downward limit is widened by maxScroll so that it can also cancel
                        // the automatic scroll speed.
                        if (velocity < -1280 - maxScroll) {
                            velocity = -1280 - maxScroll;
                        }
                    }
                    break;

                default:
                    break;
            }

            actionDone = true;
            // A released key is cleared only after this frame has handled it. A held key stays in
            // pendingKey and keeps acting every frame.
            if (keyUpFlag) {
                pendingKey = 0;
                keyUpFlag = false;
            }

            NET_Lizard.canvas.renderFrame();
            updateScroll(pauseAutoScroll);
            waitFrame(sleepMs);
        }
        return lastKey;
    }
    public static void drawScrollBar(Graphics graphics, int x, int y, int width, int height, int capY, int capHeight) {
        drawFramedBox(graphics, titleIcon, dialogWidth, bannerY, x + (width >> 1), y + (height >> 1), width, height, false);
        if (capImage != null && height != capHeight) {
            // Anchor 17 is Graphics.TOP | HCENTER. The cap is skipped when its height equals the
            // whole bar.
            graphics.drawImage(capImage, x + (width >> 1), capY, Graphics.TOP | Graphics.HCENTER);
        }
    }
    private static void resetScroll(boolean wrapTop) {
        // With wrapTop, scrolling may start from 0. Otherwise it starts at dialogTextHeight. Either
        // way the maximum is reached when all the text has passed the area.
        if (wrapTop) {
            scrollMin = 0;
            scrollMax = dialogTextHeight + textHeight;
        } else {
            scrollMin = dialogTextHeight;
            scrollMax = dialogTextHeight + textHeight;
        }
        // In infoShown mode the range stops one default-font line short.
        if (infoShown) {
            scrollMax -= fonts[defaultFontIndex].getHeight();
        }

        scrollPosition = scrollMin << 8;
        if (lineHeights != null) {
            scrollPosition = lineHeights[0] << 8;
        }
    }
    private static void drawPanelFrame(Graphics graphics) {
        // The clip is reset to the full screen first, because drawTextPanel leaves it clipped to
        // the text area from the previous frame.
        graphics.setClip(0, 0, screenWidth, screenHeight);
        int width = panelWidth;
        int shift = 0;
        int left = panelX;
        if (!dialogShown && !slideIn && !tipsPending && !infoShown) {
            paintScene(graphics);
            paintPanelDefault(graphics, left, panelY, width, panelHeight);
            paintSoftKeys(graphics, -1, 3);
            if (pixelOffset > 0) {
                // The title slides down from above the screen as pixelOffset shrinks by
                // screenWidth/64 per frame. For example, on a 240 px screen it moves 3 px per
                // frame until it reaches 0.
                pixelOffset -= screenWidth >> 6;
                if (pixelOffset < 0) {
                    pixelOffset = 0;
                }
            }
            int titleWidth = fonts[activeFontIndex].stringWidth(messageLines[0]) + (pad2 << 1);
            int titleHeight;
            if ((titleHeight = fonts[activeFontIndex].getHeight()) < highestScore) {
                titleHeight = highestScore;
            }
            drawButton(graphics, screenWidth >> 1, (titleHeight >> 1) - pixelOffset, titleWidth, titleHeight, false);
            fonts[activeFontIndex].drawString(graphics, messageLines[0], screenWidth >> 1, (titleHeight >> 1) - pixelOffset, Graphics.HCENTER | Graphics.VCENTER);
        } else {
            shift = fromFixed(slideOffset);
            if (!infoShown) {
                byte savedMode = gameState;
                gameState = previousState;
                NET_Lizard.canvas.paintState(graphics);
                gameState = savedMode;
            }
            paintPanelDefault(graphics, left, panelY + shift, width, panelHeight);
            if (showMarker && markerImage != null) {
                int markerX = labelCenterX[markerIndex];
                int markerWidth = markerImage.getWidth();
                // The marker centre is clamped so the whole image stays at least frameTileWidths[1]
                // from either screen edge.
                if (markerX < frameTileWidths[1] + (markerWidth >> 1)) {
                    markerX = frameTileWidths[1] + (markerWidth >> 1);
                }
                if (markerX > screenWidth - (frameTileWidths[1] + (markerWidth >> 1))) {
                    markerX = screenWidth - (frameTileWidths[1] + (markerWidth >> 1));
                }
                // Anchor 33 is Graphics.BOTTOM | HCENTER.
                graphics.drawImage(markerImage, markerX, panelY + markerOverlap, Graphics.BOTTOM | Graphics.HCENTER);
            }
            if (slideOffset > 0) {
                slideOffset -= shiftSigned(slideOffset, 2);
                // The slide eases out, and it snaps to 0 once within epsilon so that it
                // cannot creep forever.
                if (slideOffset > -epsilon && slideOffset < epsilon) {
                    slideOffset = 0;
                }
            }
        }
        if (scrollable) {
            drawScrollBar(graphics, barX, barY + shift, capWidth, barLength, dialogX + shift, dialogY);
        }
        if (showingCredits && isPointerOver(0, 0, screenWidth, screenHeight) && System.currentTimeMillis() - pressTime > 1000L) {
            // the screen is split into a 3x4 grid mapped to the phone keypad
            int cellWidth = screenWidth / 3;
            int cellHeight = screenHeight / 4;
            int cellY = 0;
            int index = 0;
            int keyCode = 0;
            int row = 0;
            // Row-major cells 0 to 8 send '1' to '9', and cells 9, 10 and 11 send '*', '0' and
            // '#', like a phone keypad. A press is turned into a key only after more than 1000 ms
            // since pressTime.
            while (row < 4) {
                int cellX = 0;
                int col = 0;
                while (col < 3) {
                    if (isPointerOver(cellX, cellY, cellWidth, cellHeight)) {
                        if (index < 9) {
                            keyCode = KEY_NUM1 + index;
                        } else {
                            switch (index) {
                                case 9:
                                    keyCode = KEY_STAR;
                                    break;
                                case 10:
                                    keyCode = KEY_NUM0;
                                    break;
                                case 11:
                                    keyCode = KEY_POUND;
                                    break;
                                default:
                                    break;
                            }
                        }
                        // The synthetic key goes through keyPressed, so Device and KeyHandler can
                        // still intercept it.
                        NET_Lizard.canvas.keyPressed(keyCode);
                        System.out.println("key=" + (index + 1));
                        vibrateTap = true;
                        onPointerReleased(pointerX, pointerY);
                    }
                    index++;
                    col++;
                    cellX += cellWidth;
                }
                row++;
                cellY += cellHeight;
            }
        }
        if (!infoShown) {
            // A tap inside the panel that moved less than 10 px vertically counts as the '5' key.
            if (isTapped(panelX, panelY, panelWidth, panelHeight) && Math.abs(pointerY - pressY) < 10) {
                pendingKey = KEY_NUM5;
                vibrateSelect = true;
            }
            if (isPointerOver(panelX, panelY, panelWidth, panelHeight)) {
                // The drag distance is stored in 1/256 px units to match scrollPosition. It is only
                // folded into scrollPosition when pointerReleased is set.
                dragOffset = pressY - pointerY << 8;
            }
            if (pointerReleased) {
                scrollPosition += dragOffset;
                dragOffset = 0;
            }
        }
    }
    private static void loadLevelData() {
        byte[] data;
        if ((data = GameUtil.resources.readBytes(GameUtil.decodeName(levelDataName), -1)) == null) {
            return;
        }
        // Each level row holds levelEntryCount triples laid out flat.
        levelData = new int[levelCount][levelEntryCount * 3];
        int pos = 0;
        int level = 0;
        int rowLength = levelEntryCount * 3;
        // each entry: two signed 16-bit values and one unsigned byte
        while (pos < data.length) {
            for (int i = 0; i < rowLength; i += 3) {
                levelData[level][i] = (short) (((data[pos] & 0xff) << 8) + (data[pos + 1] & 0xff));
                pos += 2;
                levelData[level][i + 1] = (short) (((data[pos] & 0xff) << 8) + (data[pos + 1] & 0xff));
                pos += 2;
                levelData[level][i + 2] = data[pos++] & 0xff;
            }
            level++;
        }
    }
    private static void loadArrows() {
        String name = "arrows";
        try {
            arrowsImage = GameUtil.loadImage(name);
        } catch (OutOfMemoryError ignored) {
        }
        if (arrowsImage != null) {
            arrowsImage.getWidth();
            // The arrows image is split into two halves stacked vertically. Here only
            // OutOfMemoryError is caught.
            arrowHeight = arrowsImage.getHeight() >> 1;
            arrowSize = arrowHeight;
        }
    }
    private static void loadBackgrounds() {
        String[] names = {"bg", "bg0", "bg_v", "bg_h"};
        int length = names.length;
        tileImages = new Image[length];
        for (int i = 0; i < length; i++) {
            try {
                try {
                    // Both exceptions and OutOfMemoryError leave the slot null, so each missing
                    // image is handled on its own.
                    tileImages[i] = GameUtil.loadImage(names[i]);
                } catch (Exception ignored) {
                }
            } catch (OutOfMemoryError ignored) {
            }
            if (tileImages[i] != null) {
                try {
                    // If preparing runs out of memory, the image as loaded is kept.
                    tileImages[i] = copyImage(tileImages[i]);
                } catch (OutOfMemoryError ignored) {
                }
            }
            if (tileImages[i] != null) {
                switch (i) {
                    case 0:
                        tileImageSize = tileImages[i].getWidth();
                        tileImages[i].getHeight();
                        break;
                    case 1:
                        bgFrames = getFrameInfo(tileImages[i], bgPieceWidth, bgPieceHeight);
                        break;
                    default:
                        break;
                }
            }
        }
    }
    private static void loadBonusBlocks() {
        int length = ballColors.length;
        // The arrays are created only when absent, so block images already loaded are kept and
        // only ids 9 and 12 are replaced.
        if (blockImages == null) {
            blockImages = new Image[length];
            blockWidths = new int[length];
            blockHeights = new int[length];
        }
        int[] bonusIds = {9, 12};
        for (int i = 0; i < bonusIds.length; i++) {
            int id = bonusIds[i];
            try {
                try {
                    blockImages[id] = GameUtil.loadImage("b" + id);
                } catch (Exception ignored) {
                }
            } catch (OutOfMemoryError ignored) {
            }
            if (blockImages[id] != null) {
                // Each block image is a horizontal strip of frameCounts[id] + 1 equal frames. For
                // example, 96 px with frameCounts 2 gives 32 px per frame.
                blockWidths[id] = blockImages[id].getWidth() / (frameCounts[id] + 1);
                blockHeights[id] = blockImages[id].getHeight();
            }
        }
    }
    private static void loadBlockImages(int[] ids) {
        int length = ballColors.length;
        blockImages = new Image[length];
        blockWidths = new int[length];
        blockHeights = new int[length];
        int count = levelGoals[levelGoals.length - 1][0];
        // The number of ids to load is taken from column 0 of the last levelGoals row. ids must
        // have that many entries, each below ballColors.length.
        for (int i = 0; i < count; i++) {
            int id = ids[i];
            try {
                try {
                    blockImages[id] = GameUtil.loadImage("b" + id);
                } catch (Exception ignored) {
                }
            } catch (OutOfMemoryError ignored) {
            }
            if (blockImages[id] != null) {
                blockWidths[id] = blockImages[id].getWidth() / (frameCounts[id] + 1);
                blockHeights[id] = blockImages[id].getHeight();
                // The maximum sizes are never lowered here, so they can only grow across calls.
                if (maxBlockWidth < blockWidths[id]) {
                    maxBlockWidth = blockWidths[id];
                }
                if (maxBlockHeight < blockHeights[id]) {
                    maxBlockHeight = blockHeights[id];
                }
            }
        }
    }
    private static void loadLoadingImages() {
        // Loading is skipped only if both images are already present. The size is taken from the
        // first image.
        if (loadingImages != null && loadingImages[0] != null && loadingImages[1] != null) {
            return;
        }
        loadingImages = new Image[2];
        for (int i = 0; i < 2; i++) {
            try {
                try {
                    loadingImages[i] = GameUtil.loadImage("load_l" + i);
                } catch (Exception ignored) {
                }
            } catch (OutOfMemoryError ignored) {
            }
            if (loadingImages[i] != null && i == 0) {
                loadingWidth = loadingImages[i].getWidth();
                loadingHeight = loadingImages[i].getHeight();
            }
        }
    }
    private static void loadCircle() {
        // Slot 0 does not use the circle image.
        if (gameMode == 0) {
            return;
        }
        try {
            try {
                circleImage = GameUtil.loadImage("circle");
            } catch (Exception ignored) {
            }
        } catch (OutOfMemoryError ignored) {
        }
        if (circleImage != null) {
            circleFrames = getFrameInfo(circleImage, circlePieceWidth, circlePieceHeight);
        }
    }
    private static void loadDigits() {
        try {
            try {
                digitsImage = GameUtil.loadImage("cifri");
            } catch (Exception ignored) {
            }
        } catch (OutOfMemoryError e) {
            digitsImage = null;
        }
        if (digitsImage != null) {
            // The digit image is a strip of textSpacing equal glyphs.
            digitWidth = digitsImage.getWidth() / textSpacing;
            digitHeight = digitsImage.getHeight();
        }
    }
    private static void loadCursorDown() {
        if (lowMemory) {
            return;
        }
        try {
            try {
                cursorDownImage = GameUtil.loadImage("cursor_down");
            } catch (Exception ignored) {
            }
        } catch (OutOfMemoryError ignored) {
        }
        // A failed load sets lowMemory, so later calls return at once.
        if (cursorDownImage == null) {
            lowMemory = true;
            return;
        }
        cursorDownWidth = cursorDownImage.getWidth() / cursorDownFrames;
        cursorDownHeight = cursorDownImage.getHeight();
    }
    private static void loadCursor() {
        try {
            try {
                cursorImage = GameUtil.loadImage("cursor");
            } catch (Exception ignored) {
            }
        } catch (OutOfMemoryError ignored) {
        }
        if (cursorImage != null) {
            cursorWidth = cursorImage.getWidth() / cursorFrames;
            cursorImageHeight = cursorImage.getHeight();
        }
    }
    private static void loadExplosions() {
        explosionImages = new Image[ballColors.length];
        boolean allLoaded = true;
        // Slot 0 never gets an explosion image. The first image that fails to load discards all of
        // them and sets lowMemory.
        for (int i = 1; i < explosionImages.length; i++) {
            try {
                try {
                    explosionImages[i] = GameUtil.loadImage("exp" + i);
                } catch (Exception ignored) {
                }
            } catch (OutOfMemoryError ignored) {
            }
            if (explosionImages[i] == null) {
                allLoaded = false;
                explosionImages = null;
                lowMemory = true;
                break;
            }
            if (explosionImages[i] != null) {
                // All images share one piece size, so the frames sliced from the last image serve
                // for all.
                explosionFrames = getFrameInfo(explosionImages[i], explosionPieceWidth, explosionPieceHeight);
            }
        }
        // fall back to a single shared explosion sprite
        if (!allLoaded) {
            try {
                try {
                    explosionImage = GameUtil.loadImage("exp");
                } catch (Exception ignored) {
                }
            } catch (OutOfMemoryError ignored) {
            }
            if (explosionImage != null) {
                explosionFrames = getFrameInfo(explosionImage, explosionPieceWidth, explosionPieceHeight);
            }
        }
    }
    private static void loadNextBackground() {
        try {
            try {
                nextSlotImage = GameUtil.loadImage("next_fon");
            } catch (Exception ignored) {
            }
        } catch (OutOfMemoryError ignored) {
        }
        if (nextSlotImage != null) {
            nextSlotWidth = nextSlotImage.getWidth();
            nextSlotImage.getHeight();
        }
    }

    /**
     * Builds every resource the game screen needs and moves the progress display one step after
     * each group. Images are cleared first so that a reload frees the old copies before loading
     * new ones.
     */
    private static void loadResources() {
        overlayImage = null;
        softKeyImage = null;
        buttonImages = null;
        loadingImages = null;
        loadingImage = null;
        statImage = null;
        tileImages = null;
        timerImage = null;
        nextSlotImage = null;
        // The 20 passed on either branch equals the number of advanceProgress(1) calls below.
        // Adding or removing a step should keep the two in step.
        if (loading) {
            gameState = 5;
            startProgress(20, 0, screenHeight - statusBarHeight, screenWidth, statusBarHeight, texts[0][6]);
        } else {
            showLoadingScreen(20);
        }

        // Cleared here and set again by any optional loader that fails. Once it is set, the later
        // optional loaders return at once, so a failure early on also skips the images that come
        // after it.
        lowMemory = false;
        advanceProgress(1);

        loadBackgrounds();
        advanceProgress(1);

        // Needs backgrounds already loaded, because cellSize is taken from tileImageSize when they
        // exist.
        initLevel(true);
        advanceProgress(1);

        loadBlockImages(typeIds);
        loadBonusBlocks();
        advanceProgress(1);

        loadStat();
        advanceProgress(1);

        loadMarkers(2);
        advanceProgress(1);

        loadSoft();
        // Soft key height must be known first, so this follows loadSoft.
        softKeySlide = toFixed(softKeyHeight << 1);
        advanceProgress(1);

        loadCursor();
        initCenter();
        advanceProgress(1);

        loadHudBack();
        loadNextBackground();
        advanceProgress(1);

        loadDigits();
        advanceProgress(1);

        loadProgressBar();
        advanceProgress(1);

        loadCircle();
        advanceProgress(1);

        loadExplosions();
        advanceProgress(1);

        loadStars();
        advanceProgress(1);

        loadCombo();
        advanceProgress(1);

        if (!lowMemory) {
            loadHeads(1);
        }
        // Runs even when the head image is skipped, because loadHead also sets a fallback height
        // when no picture loads.
        layoutPanels();
        advanceProgress(1);

        if (!lowMemory) {
            loadPanelFrame();
            if (panelFrame == null) {
                lowMemory = true;
            }
        }
        advanceProgress(1);

        loadTri();
        loadGlow();
        if (!lowMemory) {
            loadStarsBg();
            if (starsImage == null) {
                lowMemory = true;
            }
        }
        advanceProgress(1);

        createBackBuffer();
        advanceProgress(1);

        loadCursorDown();
        advanceProgress(1);

        // Drops the effect image whenever any optional load failed along the way.
        if (lowMemory) {
            nextSlotImage = null;
        }

        resetMessage();
        releaseSound();

        if (musicOn) {
            // musicTrack has to be set before playMusic runs.
            musicTrack = GameUtil.randomInt(musicTrackMin, musicTrackMax);
            playMusic();
        }

        // Set only at the end, after every step above has finished.
        gameState = 2;

        // keep the loading screen up for at least half a second
        if (!loading) {
            long now;
            sleepRemaining((now = System.currentTimeMillis()) + 500L, now);
        }
    }
    /**
     * Optional glow sheet. On a missing image or out-of-memory it sets lowMemory. The 50 slots are
     * allocated even if the image then fails.
     */
    private static void loadGlow() {
        if (lowMemory) {
            return;
        }

        projectiles = new int[50][6];

        try {
            try {
                glowImage = GameUtil.loadImage("glow");
            } catch (Exception e) {
            }
        } catch (OutOfMemoryError e) {
        }

        if (glowImage == null) {
            lowMemory = true;
            return;
        }

        glowInfo = getFrameInfo(glowImage, glowCellW, glowCellH);
        glowStep = glowInfo[1];
    }
    /**
     * A negative index loads every head, otherwise only that one. The arrays are always
     * reallocated, so heads loaded earlier are discarded.
     */
    private static void loadHeads(int index) {
        headImages = new Image[headCount];
        headWidths = new int[headCount];
        headHeights = new int[headCount];
        if (index < 0) {
            for (int i = 0; i < headCount; i++) {
                loadHead(i);
            }
            return;
        }
        loadHead(index);
    }
    /**
     * Does nothing before loadHeads has allocated the arrays, or when the head is already loaded.
     */
    private static void loadHead(int index) {
        if (headImages == null) {
            return;
        }

        if (headImages[index] != null) {
            return;
        }

        try {
            try {
                headImages[index] = GameUtil.loadImage(new StringBuffer().append("head").append(index).toString());
            } catch (Exception e) {
            }
        } catch (OutOfMemoryError e) {
        }

        if (headImages[index] != null) {
            try {
                // If preparing runs out of memory, the unprepared image stays in place.
                headImages[index] = copyImage(headImages[index]);
            } catch (OutOfMemoryError e) {
            }
        }

        if (headImages[index] != null) {
            headWidths[index] = headImages[index].getWidth();
            headHeights[index] = headImages[index].getHeight();
            return;
        }
        // no picture: reserve room for two text lines
        headHeights[index] = fonts[defaultFontIndex].getHeight() << 1;
    }
    /**
     * The HUD back image holds three frames side by side. Icons that fail to load keep width 0 and
     * are skipped when the tallest icon is measured.
     */
    private static void loadHudBack() {
        try {
            try {
                labelBackground = GameUtil.loadImage("hudback");
            } catch (Exception e) {
            }
        } catch (OutOfMemoryError e) {
        }

        if (labelBackground != null) {
            labelBgEdge = labelBackground.getWidth() / 3;
            labelBgHeight = labelBackground.getHeight();
        }

        labelIcons = new Image[labelCount];
        minWidths = new int[labelCount];

        for (int i = 0; i < labelCount; i++) {
            try {
                try {
                    labelIcons[i] = GameUtil.loadImage(new StringBuffer().append("gh").append(i).toString());
                } catch (Exception e) {
                }
            } catch (OutOfMemoryError e) {
            }

            if (labelIcons[i] != null) {
                minWidths[i] = labelIcons[i].getWidth();
                int h = labelIcons[i].getHeight();
                // barTileWidth is never reset here, so it only ever grows across calls.
                if (barTileWidth < h) {
                    barTileWidth = h;
                }
            }
        }
    }
    /**
     * File names start at 1 ("progress1"), while array slots start at 0. The half width comes from
     * the first bar that loads.
     */
    private static void loadProgressBar() {
        barImages = new Image[hudScroll];

        for (int i = 0; i < hudScroll; i++) {
            try {
                try {
                    barImages[i] = GameUtil.loadImage(new StringBuffer().append("progress").append(i + 1).toString());
                } catch (Exception e) {
                }
            } catch (OutOfMemoryError e) {
            }

            if (barWidth == 0 && barImages[i] != null) {
                barWidth = barImages[i].getWidth() >> 1;
            }
        }
    }
    /**
     * An index past the end of levelGoals uses the last row, so levels beyond the table repeat the
     * final goal. Endless mode and the maxBallType cap both bound the goal from above.
     */
    private static void initLevel(boolean shuffleTypes) {
        resultShown = false;

        typeCount = levelCounters[gameMode] < levelGoals.length
                ?
                levelGoals[levelCounters[gameMode]][0] : levelGoals[levelGoals.length - 1][0];

        if (endlessMode) {
            typeCount = maxBallType;
        }

        if (typeCount > maxBallType) {
            typeCount = maxBallType;
        }

        if (shuffleTypes) {
            shuffleTypeIds();
        }

        cols = rows = 8;

        maxTime = timeLeft = 10000;

        initEffects();

        targetScore = 0;
        for (int i = 0; i <= levelCounters[gameMode]; i++) {
            targetScore += levelCounters[gameMode] < levelGoals.length
                    ?
                    levelGoals[levelCounters[gameMode]][1] : levelGoals[levelGoals.length - 1][1];
        }

        // Without backgrounds the tile size falls back to the tier's fallbackSize. With 8x8 cells
        // of 30 the board is 240x240.
        cellSize = (tileImages != null ? tileImageSize : fallbackSize);
        boardWidth = cols * cellSize;
        boardHeight = rows * cellSize;
        initCells();

        buildTileInfo(cols, rows);

        // The first 5 spawn entries are filled separately from the remaining ones, which start at
        // offset 5.
        fillSpawnList(5, 0);
        fillSpawnList(slotCount, 5);

        idleSince = 0L;
        elapsedMs = 1L;
    }
    /**
     * Any out-of-memory while loading or preparing leaves loadingImage null. The load screen is
     * shown either way.
     */
    private static void loadLoadImage() {
        String name = "load";

        if (loadingImage == null) {
            try {
                try {
                    try {
                        loadingImage = GameUtil.loadRawImage(new StringBuffer().append(name).append("_r").toString());
                    } catch (Exception e) {
                    }
                } catch (OutOfMemoryError e) {
                }

                try {
                    loadingImage = copyImage(loadingImage);
                } catch (OutOfMemoryError e) {
                }
            } catch (OutOfMemoryError e) {
                loadingImage = null;
            }
        }

        loadLoadingImages();
    }
    /**
     * Types 1 and 2 load markers 0 and 1, types 5 and 6 load only marker 1, and any other type
     * loads none. markerCount must be at least 2.
     */
    private static void loadMarkers(int type) {
        int[] index = new int[markerCount];
        int count = 0;

        switch (type) {
            case 1:
                index[count++] = 0;
                index[count++] = 1;
                break;

            case 2:
                index[count++] = 0;
                index[count++] = 1;
                break;

            case 5:
                index[count++] = 1;
                break;

            case 6:
                index[count++] = 1;
                break;

            default:
                break;
        }

        for (int i = 0; i < count; i++) {
            loadMarker(index[i]);
        }
    }
    /**
     * Arrays are created on first use and kept, so markers from earlier calls survive.
     */
    private static void loadMarker(int item) {
        if (buttonImages == null) {
            buttonImages = new Image[markerCount];
            markerWidths = new int[markerCount];
            markerHeights = new int[markerCount];
        }

        try {
            try {
                buttonImages[item] = GameUtil.loadImage(new StringBuffer().append("m").append(item).toString());
            } catch (Exception e) {
            }
        } catch (OutOfMemoryError e) {
            buttonImages[item] = null;
        }

        // Marker 0 holds three frames side by side, so its width is a third of the image.
        int mult = 1;
        if (buttonImages[item] != null) {
            switch (item) {
                case 0:
                    mult = 3;
                    break;
                default:
                    break;
            }

            if (item == 0) {
                mult = 3;
            }

            markerWidths[item] = (buttonImages[item].getWidth() / mult);
            markerHeights[item] = (buttonImages[item].getHeight() / 1);

        } else if (item == 0 &&
                markerHeights[item] == 0) {
            // Without an image, marker 0 gets 1.5 font heights, e.g. 12 + 6 = 18. This is applied
            // only while no height has been set yet.
            markerHeights[item] = (fonts[resolveFont(activeFontIndex)].getHeight());
            markerHeights[item] += (markerHeights[item] >> 1);
        }

        switch (item) {
            case 0:
                if (buttonImages[item] != null) {
                    buttonWidth = buttonImages[item].getWidth() / 3;
                    buttonHeight = buttonImages[item].getHeight();
                } else {
                    if (buttonHeight == 0) {
                        buttonHeight = (fonts[resolveFont(activeFontIndex)].getHeight());
                        buttonHeight += (buttonHeight >> 1);
                    }
                }
                break;
            default:
                break;
        }
    }
    private static void loadNl() {
        try {
            try {
                timerImage = GameUtil.loadImage("nl");
            } catch (Exception e) {
            }
        } catch (OutOfMemoryError e) {
        }
        if (timerImage != null) {
            timerImage.getHeight();
            nextAreaHeight = toFixed(softKeyHeight << 1);
        }
    }
    /**
     * titleAreaHeight is recomputed even when the title fails to load, using whatever titleImageHeight
     * already holds.
     */
    private static void loadTitle() {
        try {
            try {
                titleImage = GameUtil.loadImage(GameUtil.decodeName(titleImageName));
            } catch (Exception e) {
            }
        } catch (OutOfMemoryError e) {
            titleImage = null;
        }

        if (titleImage != null) {
            titleImageHeight = titleImage.getHeight();
        }

        titleAreaHeight = toFixed(titleImageHeight + menuY);
    }
    /**
     * Backgrounds are loaded only to read tileImageSize, then dropped. The tile width picks the tier,
     * and an unlisted width falls back to tier 2.
     */
    private static void selectQualityTier() {
        loadBackgrounds();
        tileImages = null;

        // the tile size picks the quality tier
        switch (tileImageSize) {
            case 15:
                qualityTier = 0;
                break;

            case 22:
                qualityTier = 1;
                break;

            case 30:
                qualityTier = 2;
                break;

            case 44:
                qualityTier = 3;
                break;

            case 81:
                qualityTier = 4;
                break;

            default:
                qualityTier = 2;
                break;
        }

        GameUtil.releaseCache();

        // fallbackSize is 30 in every tier. Effect counts, line thickness and step grow with the
        // tier.
        switch (qualityTier) {
            case 0:
                cursorIndex = 10;
                fallbackSize = 30;
                statusBarHeight = 1;
                meterHeight = 2;
                tierStep = 1;
                markerOverlap = 2;
                break;

            case 1:
                cursorIndex = 15;
                fallbackSize = 30;
                statusBarHeight = 1;
                meterHeight = 2;
                tierStep = 1;
                markerOverlap = 2;
                break;

            case 2:
                cursorIndex = 20;
                fallbackSize = 30;
                statusBarHeight = 1;
                meterHeight = 2;
                tierStep = 1;
                markerOverlap = 2;
                break;

            case 3:
                cursorIndex = 30;
                fallbackSize = 30;
                statusBarHeight = 2;
                meterHeight = 6;
                tierStep = 2;
                markerOverlap = 2;
                break;

            case 4:
                cursorIndex = 50;
                fallbackSize = 30;
                statusBarHeight = 2;
                meterHeight = 10;
                tierStep = 3;
                markerOverlap = 3;
                break;

            default:
                break;
        }
    }
    /**
     * An Exception returns with panelFrame unchanged. An out-of-memory falls through, and the
     * caller treats a null image as low memory.
     */
    private static void loadPanelFrame() {
        try {
            panelFrame = GameUtil.loadImage("p");
        } catch (Exception e) {
            return;
        } catch (OutOfMemoryError e) {
        }
    }
    /**
     * All or nothing: one missing image nulls the whole array, so callers must check resultImages for
     * null.
     */
    private static void loadResArrays() {
        resultImages = new Image[resultImageCount];
        resultIconWidths = new int[resultImageCount];
        resultIconHeights = new int[resultImageCount];

        for (int i = 0; i < resultImageCount; i++) {
            try {
                try {
                    resultImages[i] = GameUtil.loadImage(new StringBuffer().append("res").append(i).toString());
                } catch (Exception e) {
                }
            } catch (OutOfMemoryError e) {
            }

            if (resultImages[i] == null) {
                resultImages = null;
                return;
            } else if (resultImages[i] != null) {
                resultIconWidths[i] = resultImages[i].getWidth();
                resultIconHeights[i] = resultImages[i].getHeight();
            }
        }
    }
    /**
     * Sizes are zeroed first, so a failed load never leaves the previous result's size behind.
     */
    private static void loadWinLose() {
        String name = levelWon ? "win" : "lose";

        try {
            try {
                titleIcon = GameUtil.loadImage(name);
            } catch (Exception e) {
            }
        } catch (OutOfMemoryError e) {
        }

        titleIconHeight = 0;
        titleIconWidth = 0;
        if (titleIcon != null) {
            titleIconWidth = titleIcon.getWidth();
            titleIconHeight = titleIcon.getHeight();
        }
    }
    /**
     * The scroll image holds three frames stacked vertically. Only out-of-memory is caught here,
     * so other exceptions reach the caller.
     */
    private static void loadScroll() {
        try {
            scrollImage = GameUtil.loadImage("scroll");
        } catch (OutOfMemoryError e) {
        }

        if (scrollImage != null) {
            capWidth = scrollImage.getWidth();
            bannerY = scrollImage.getHeight() / 3;
        }

        try {
            sliderImage = GameUtil.loadImage("begunok");
        } catch (OutOfMemoryError e) {
        }

        if (sliderImage != null) {
            sliderHeight = sliderImage.getHeight();
        }
    }
    /**
     * The soft key image stacks softFrameCount frames vertically. The alternate image is tried
     * only when the first one loaded.
     */
    private static void loadSoft() {
        try {
            try {
                softKeyImage = GameUtil.loadImage("soft0");
            } catch (Exception e) {
            }
        } catch (OutOfMemoryError e) {
        }

        if (softKeyImage != null) {
            softKeyWidth = softKeyImage.getWidth();
            softKeyHeight = softKeyImage.getHeight() / softFrameCount;

            try {
                overlayImage = GameUtil.loadImage("soft1");
            } catch (Exception e) {
                return;
            } catch (OutOfMemoryError e) {
            }
        }
    }
    private static void loadDecorImage(boolean withTitle) {
        if (backdropImage == null) {
            try {
                try {
                    backdropImage = GameUtil.loadRawImage(GameUtil.decodeName(decorImageName));
                } catch (Exception e) {
                }

                try {
                    backdropImage = copyImage(backdropImage);
                } catch (OutOfMemoryError e) {
                }
            } catch (OutOfMemoryError e) {
                backdropImage = null;
            }
        }

        if (withTitle) {
            loadTitle();
        }
    }
    // A group lists its sprite ids, a negative entry splits the ids loaded first from the rest
    private static void preloadSpriteGroup(int groupIndex, boolean reset) {
        // With reset the sprite array is rebuilt, dropping every sprite loaded before.
        if (spriteImages == null || reset) {
            spriteImages = new Image[spriteGroupCount];
        }

        int[] allIds = spriteGroups[groupIndex];
        int allIdsLen = allIds.length;
        if (allIdsLen <= 0) {
            return;
        }

        int front = 0;
        int back = 0;
        int[] frontIds = null, backIds = null;

        boolean inFront = true;
        for (int i = 0; i < allIdsLen; i++) {
            if (allIds[i] < 0) {
                inFront = false;
                continue;
            }

            if (inFront) {
                front++;
            } else {
                back++;
            }
        }

        if (front > 0) {
            frontIds = new int[front];
            System.arraycopy(allIds, 0, frontIds, 0, front);
        }

        if (back > 0) {
            backIds = new int[back];
            // Skips the separator, which assumes the separator sits right after the front ids.
            System.arraycopy(allIds, front + 1, backIds, 0, back);
        }

        int loadCount = (reset ? front : back);
        int[] ids = (reset ? frontIds : backIds);

        for (int i = 0; i < loadCount; i++) {
            // Groups 1 and 2 advance the progress display once per id, even when that sprite is
            // already loaded.
            switch (groupIndex) {
                case 1:
                case 2:
                    advanceProgress(1);
                    break;
                default:
                    break;
            }

            // Ids at or beyond spriteGroupCount are skipped.
            if (ids[i] < spriteImages.length && spriteImages[ids[i]] == null) {
                if (reset) {
                    loadSpriteQuiet(ids[i]);
                } else {
                    loadSprite(ids[i]);
                }
            }
        }
    }
    /**
     * Each record holds kind, flags, param, frame, x offset, y offset and group. Flags become two
     * bytes first, then kind, then frame, whichever first makes the length divide evenly. For
     * example, 7-byte records with an 80-byte file: 80/7 leaves a remainder, and 80/8 = 10 records
     * with two-byte flags.
     */
    private static void readFrameRecords() {
        int pos = 0;
        byte[] data;

        if ((data = GameUtil.resources.readBytes(GameUtil.decodeName(packedNameThird), -1)) == null) {
            return;
        }

        // recordSize keeps the widened value, so a later call starts from it.
        int count = data.length / recordSize;

        // a record that does not fit means some fields take two bytes
        if (data.length != count * recordSize) {
            recordSize++;
            count = data.length / recordSize;
            wideFieldsA = true;

            if (data.length != count * recordSize) {
                recordSize++;
                count = data.length / recordSize;
                wideFieldsB = true;

                // If even the third widening leaves a remainder, the trailing bytes are ignored,
                // because count rounds down.
                if (data.length != count * recordSize) {
                    recordSize++;
                    count = data.length / recordSize;
                    wideFieldsC = true;
                }
            }
        }

        imageOffsetX = new int[count];
        imageOffsetY = new int[count];
        frameTileWidths = new int[count];
        frameTileHeights = new int[count];
        spriteOffsetX = new int[count];
        spriteOffsetY = new int[count];
        spriteState = new int[count];

        for (int n = 0; n < count; n++) {
            imageOffsetX[n] = data[pos++] & 0xFF;
            if (wideFieldsB) {
                imageOffsetX[n] = (imageOffsetX[n] << 8) + (data[pos++] & 0xFF);
            }

            imageOffsetY[n] = data[pos++] & 0xFF;
            if (wideFieldsA) {
                imageOffsetY[n] = (imageOffsetY[n] << 8) + (data[pos++] & 0xFF);
            }

            frameTileWidths[n] = data[pos++] & 0xFF;

            frameTileHeights[n] = data[pos++] & 0xFF;
            if (wideFieldsC) {
                frameTileHeights[n] = (frameTileHeights[n] << 8) + (data[pos++] & 0xFF);
            }

            // Offsets and group are read as signed bytes, -128..127.
            spriteOffsetX[n] = data[pos++];
            spriteOffsetY[n] = data[pos++];
            spriteState[n] = data[pos++];

            // spriteGroupCount ends one above the largest group, which sizes the sprite array.
            if (spriteGroupCount <= spriteState[n]) {
                spriteGroupCount = spriteState[n] + 1;
            }
        }
    }
    /**
     * Star image 2 is a frame sheet. The others share one width and height, and the last one
     * loaded sets them. Any missing star drops them all and sets lowMemory.
     */
    private static void loadStars() {
        if (lowMemory) {
            return;
        }

        starImages = new Image[starCount];

        for (int i = 0; i < starCount; i++) {
            try {
                try {
                    starImages[i] = GameUtil.loadImage(new StringBuffer().append("star").append(i).toString());
                } catch (Exception e) {
                }
            } catch (OutOfMemoryError e) {
            }

            if (starImages[i] == null) {
                starImages = null;
                lowMemory = true;
                return;
            }

            if (i == 2) {
                starFrameInfo = getFrameInfo(starImages[i], starFrameW, frameStep);
            } else {
                starWidth = starImages[i].getWidth();
                starHeight = starImages[i].getHeight();
            }
        }
    }
    private static void loadStarsBg() {
        try {
            try {
                starsImage = GameUtil.loadImage("stars");
            } catch (Exception e) {
            }
        } catch (OutOfMemoryError e) {
        }

        if (starsImage != null) {
            sparkleFrameInfo = getFrameInfo(starsImage, starCellW, starCellH);
        }
    }
    private static void loadStat() {
        try {
            try {
                statImage = GameUtil.loadImage("stat");
            } catch (Exception e) {
            }
        } catch (OutOfMemoryError e) {
        }

        if (statImage != null) {
            statIconWidth = statImage.getWidth();
            // The stat image is cut into 20 rows of equal height.
            statFrameHeight = statImage.getHeight() / 20;
        }
    }
    /**
     * A missing text table marks the load as failed and stops before any width is measured.
     */
    private static void loadTexts() {
        texts = GameUtil.resources.readTable(GameUtil.decodeName(textsName));
        if (texts == null) {
            NET_Lizard.onLoadFailure();
            exitRequested = true;
            return;
        }

        // widest text of tables 1 and 2
        int maxWidth;
        for (int n = 1; n <= 2; n++) {
            maxWidth = 0;

            String[] arr = texts[n];
            for (int i = 0; i < arr.length; i++) {
                int temp = fonts[defaultFontIndex].stringWidth(arr[i]);
                if (temp > maxWidth) {
                    maxWidth = temp;
                }
            }

            switch (n) {
                case 1:
                    itemWidth = maxWidth;
                    break;

                case 2:
                    textSpacing = maxWidth;
                    break;

                default:
                    break;
            }
        }
    }
    private static void loadTri() {
        if (lowMemory) {
            return;
        }

        try {
            try {
                markerImage = GameUtil.loadImage("tri");
            } catch (Exception e) {
            }
        } catch (OutOfMemoryError e) {
        }

        if (markerImage == null) {
            lowMemory = true;
        }
    }
    /**
     * Combo needs both the combo and double images, then the multiplier icons "x2" up to "x" +
     * bonusThreshold. Slots 0 and 1 stay empty. Any missing piece drops the chain and sets
     * lowMemory.
     */
    private static void loadCombo() {
        if (lowMemory) {
            return;
        }

        try {
            try {
                comboImage = GameUtil.loadImage("combo");
            } catch (Exception e) {
            }
        } catch (OutOfMemoryError e) {
        }

        if (comboImage == null) {
            lowMemory = true;
            return;
        }

        if (comboInfo == null) {
            comboInfo = getFrameInfo(comboImage, comboCellW, comboCellH);
            comboFrameWidth = comboInfo[0];
        }

        try {
            try {
                doubleImage = GameUtil.loadImage("double");
            } catch (Exception e) {
            }
        } catch (OutOfMemoryError e) {
        }

        if (doubleImage == null) {
            comboImage = null;
            lowMemory = true;
            return;
        }

        comboImages = new Image[bonusThreshold + 1];

        for (int i = 2; i < comboImages.length; i++) {
            try {
                try {
                    comboImages[i] = GameUtil.loadImage(new StringBuffer().append("x").append(i).toString());
                } catch (Exception e) {
                }
            } catch (OutOfMemoryError e) {
            }

            if (comboImages[i] == null) {
                comboImages = null;
                floatingTexts = null;
                doubleImage = null;
                lowMemory = true;
                return;
            }

            // Frame info is read only from the first icon that loads, so all icons are expected to
            // share its layout.
            if (iconInfo == null) {
                iconInfo = getFrameInfo(comboImages[i], comboCellW, comboCellH);
            }
        }
    }
    /**
     * dialogState acts as the total step count, and 0 turns progress off, which also avoids
     * dividing by zero. With 20 steps and 5 done, progressPercent is 25 and progressFill is a quarter
     * of screenHeight - headerHeight.
     */
    private static void advanceProgress(int n) {
        if (dialogState == 0) {
            return;
        }

        // Clamped, so extra steps never push past 100 percent.
        if ((progressSteps += n) > dialogState) {
            progressSteps = dialogState;
        }

        if (debugLog) {
            System.out.println(progressSteps);
        }

        progressPercent = progressSteps * 100 / dialogState;
        progressFill = progressSteps * (screenHeight - headerHeight)
                / dialogState;

        NET_Lizard.canvas.renderFrame();

        try {
            Thread.sleep(7L);
        } catch (Exception e) {
        }

        // Keeps redraws at least 5 ms apart, measured from the previous call.
        long time;
        if ((time = System.currentTimeMillis())
                - lastFrameTime <= 5L) {
            try {
                Thread.sleep(5L - (time - lastFrameTime));
            } catch (Exception e) {
            }
        }

        lastFrameTime = time;
    }

    // Runs one step of the start-up sequence.
    private static void runStartupStep(int step) {
        switch (step) {
            case 0:
                return;
            case 1:
                {
                    // Sound is loaded only when enabled and not loaded yet.
                    if (!musicBlocked && SoundPlayer.soundPaths == null) {
                        SoundPlayer.init(NET_Lizard.canvas);
                    }
                    saveRecord((byte) 0);
                    return;
                }
            case 2:
                return;
            case 3:
                {
                    secondDigits = new int[2];
                    minuteDigits = new int[2];
                    // menuEdge is the shorter screen side divided by 16. On 240 x 320 it is 15.
                    menuEdge = (screenWidth < screenHeight ? screenWidth : screenHeight) >> 4;
                    return;
                }
            case 4:
                loadLevelData();
                return;
            case 5:
                loadImages();
                return;
            case 6:
                prepareBoard();
                break;
            default:
                break;
        }
    }
    private static void updateGame() {
        if (!mainMenuOpen && !pauseMenuOpen) {
            frameCount++;
            updatePops();
            // In the result dialog the title offset eases in first, and resultTicks only counts once it
            // has reached zero.
            if (resultShown) {
                updateSparkle(screenWidth - titleIconWidth >> 1, resultTitleWidth, titleIconWidth, titleIconHeight);
                if (resultSlide > 0) {
                    resultSlide -= shiftSigned(resultSlide, 1);
                    // The sound plays in the frame the offset snaps to zero.
                    if (resultSlide > -epsilon && resultSlide < epsilon) {
                        resultSlide = 0;
                        playEffect(levelWon ? 2 : 7);
                    }
                    return;
                }
                resultTicks++;
                return;
            }
            // Nothing else updates while cells are still dropping in.
            updateRefill();
            if (refilling) {
                return;
            }
            if (newBallPending && goalsSettled) {
                newBallType = 0;
                newBallFrame = 0;
                // Clearing idleSince makes the clock restart its baseline, so the wait for the
                // goals is not charged to the level time.
                idleSince = 0L;
                switch (levelCounters[gameMode]) {
                    case 2:
                        newBallType = 9;
                        showMessage(22);
                        break;
                    case 4:
                        newBallType = 12;
                        showMessage(23);
                        break;
                    default:
                        break;
                }
                newBallPending = false;
            }
            showHelpIfNeeded();
            showTipsIfNeeded();
            updateScoreBar();
            updateClock();
            updateTimeBar();
            moveCursor(false);
            moveActors();
            updateBlinkers();
            updateBumps();
            updateOverlap();
            updateCursorAnimation();
            handlePointer();
            // The score is clamped before the end check, so the end check never sees more than
            // maxScore.
            if (score > maxScore) {
                score = maxScore;
            }
            checkLevelEnd();
        }
    }
    // Counts down the drop animation of refilled cells and redraws the grid when needed.
    private static void updateRefill() {
        boolean redraw = false;
        if (refilling) {
            redraw = true;
            boolean pending = false;
            // Each cell first waits out its delay in [1], then counts [0] down to -1. Refilling
            // ends only in the first frame in which no cell had anything left to count.
            for (int k = tileInfo.length - 1; k >= 0; k--) {
                if (tileInfo[k][1] > 0) {
                    tileInfo[k][1]--;
                    pending = true;
                } else if (tileInfo[k][0] >= 0) {
                    tileInfo[k][0]--;
                    pending = true;
                }
            }
            refilling = pending;
        } else if (endTicks > 0) {
            redraw = true;
        } else {
            // Each shine cycle picks a new random length. The grid is redrawn only during the
            // first cols * rows + shineFrameCount ticks of the cycle. On an 8 x 8 board with shineFrameCount
            // 10, that is ticks 0 to 74.
            if (shineTick == 0) {
                shinePeriod = GameUtil.randomInt(1500, 2000);
            }
            shineTick++;
            if (shineTick >= shinePeriod) {
                shineTick = 0;
            }
            if (shineTick >= 0 && shineTick <= cols * rows + shineFrameCount) {
                redraw = true;
            }
        }
        if (redraw && backBuffer != null) {
            drawTiles(backBuffer.getGraphics(), 0, 0);
        }
    }
    // Animates the actors and moves them along the path by the pending distance.
    private static void moveActors() {
        int count = balls.length;
        // This stays true only if distance is pending and no actor is away from its home cell; the
        // pending distance is then dropped rather than kept for later frames.
        boolean nobodyMoved = moveDistance > 0;
        for (int k = 0; k < count; k++) {
            int type;
            if ((type = balls[k][0]) != 0) {
                balls[k][7] += balls[k][8];
                // balls[k][8] may be negative, so the frame index wraps at both ends of
                // frameCounts[type].
                if (balls[k][7] >= frameCounts[type]) {
                    balls[k][7] = 0;
                }
                if (balls[k][7] < 0) {
                    balls[k][7] = frameCounts[type] - 1;
                }
                int col = balls[k][1];
                int row = balls[k][2];
                int x = balls[k][3];
                int y = balls[k][4];
                int homeX = toFixed(col * cellSize + (cellSize >> 1));
                int homeY = toFixed(row * cellSize + (cellSize >> 1));
                if (pathPoints != null && (x != homeX || y != homeY)) {
                    nobodyMoved = false;
                    // Each moving actor takes its own share of what is left of moveDistance, so
                    // actors handled earlier in the loop move further in this frame than later
                    // ones.
                    int step = shiftSigned(moveDistance, 2);
                    moveDistance -= step;
                    // Once the remainder drops below epsilon it is added to this step and cleared,
                    // so the distance always reaches exactly zero instead of shrinking forever.
                    if (moveDistance < epsilon) {
                        step += moveDistance;
                        moveDistance = 0;
                    }
                    // The step may pass several path cells. Each cell reached advances
                    // balls[k][6], and the index wraps to 0 with advanceTurn() when it reaches
                    // pathLength.
                    while (step > 0) {
                        int pathCol = pathPoints[balls[k][6]][0];
                        int pathRow = pathPoints[balls[k][6]][1];
                        int targetX = toFixed(pathCol * cellSize + (cellSize >> 1));
                        int targetY = toFixed(pathRow * cellSize + (cellSize >> 1));
                        int dx = targetX - balls[k][3];
                        int dy = targetY - balls[k][4];
                        int dirX = 0;
                        int dirY = 0;
                        if (dx != 0) {
                            dirX = dx > 0 ? 1 : -1;
                            dirY = 0;
                        }
                        // A vertical gap overrides a horizontal one, so the actor moves along a
                        // single axis at a time.
                        if (dy != 0) {
                            dirX = 0;
                            dirY = dy > 0 ? 1 : -1;
                        }
                        int move = step > Math.abs(dx) + Math.abs(dy) ? Math.abs(dx) + Math.abs(dy) : step;
                        balls[k][3] += dirX * move;
                        balls[k][4] += dirY * move;
                        int restX = targetX - balls[k][3];
                        int restY = targetY - balls[k][4];
                        step -= move;
                        if (restX == 0 && restY == 0) {
                            balls[k][6]++;
                            if (balls[k][6] >= pathLength) {
                                balls[k][6] = 0;
                                advanceTurn();
                            }
                        }
                    }
                }
            }
        }
        if (nobodyMoved) {
            moveDistance = 0;
        }
    }
    // Moves the actors by their velocity and records whether all have left the screen.
    private static void scatterActors() {
        if (actorsGone) {
            return;
        }
        int count = balls.length;
        boolean allGone = true;
        for (int k = 0; k < count; k++) {
            if (balls[k][0] != 0) {
                balls[k][3] += balls[k][9];
                balls[k][4] += balls[k][10];
                int x = fromFixed(balls[k][3]);
                int y = fromFixed(balls[k][4]);
                // An actor counts as gone only when it is more than one cell beyond every screen
                // edge.
                if (x > -cellSize && x < screenWidth + cellSize && y > -cellSize && y < screenHeight + cellSize) {
                    allGone = false;
                }
            }
        }
        // On a win actorsGone is left alone here, because updatePops decides it.
        if (!levelWon) {
            actorsGone = allGone;
        }
    }
    private static void updateBlinkers() {
        if (floatingTexts == null) {
            return;
        }
        if (comboImages == null) {
            return;
        }
        for (int k = 0; k < floatingTexts.length; k++) {
            int[] blinker;
            if ((blinker = floatingTexts[k])[4] > 0) {
                // blinker[4] runs from 1 to 20 and 0 means idle. Ticks 1 and 2 show frames 0 and
                // 1, ticks 19 and 20 show the last two frames, and every tick in between shows the
                // middle frame. With blinkFrames 5, tick 19 gives frame 3 and tick 20 gives frame
                // 4.
                blinker[5] = blinkFrames >> 1;
                if (blinker[4] <= 2) {
                    blinker[5] = blinker[4] - 1;
                }
                if (blinker[4] >= 19) {
                    blinker[5] = blinkFrames - 1 - (20 - blinker[4]);
                }
                blinker[4]++;
                if (blinker[4] > 20) {
                    blinker[4] = 0;
                }
            }
        }
    }
    // Eases the cursor towards the selected cell, or jumps there when snap is set.
    private static void moveCursor(boolean snap) {
        // cursorFrame follows a 40-frame cycle but stays at 0 for the part of the cycle past
        // cursorFrames.
        cursorFrame = frameCount % 40;
        if (cursorFrame >= cursorFrames) {
            cursorFrame = 0;
        }
        if (hintDelay > 0) {
            hintDelay--;
        }
        cursorTicks++;
        int targetX = toFixed(cursorCol * cellSize + (cellSize >> 1));
        int targetY = toFixed(cursorRow * cellSize + (cellSize >> 1));
        int dx = targetX - cursorX;
        int dy = targetY - cursorY;
        // A snap still advances the glow, the hint delay and cursorTicks before jumping to the
        // target.
        if (snap) {
            cursorX = targetX;
            cursorY = targetY;
            return;
        }
        if (dx != 0) {
            cursorX += shiftSigned(dx, 2);
            if (Math.abs(dx) < epsilon) {
                cursorX = targetX;
            }
        }
        if (dy != 0) {
            cursorY += shiftSigned(dy, 2);
            if (Math.abs(dy) < epsilon) {
                cursorY = targetY;
            }
        }
    }
    private static void checkLevelEnd() {
        if (resultShown) {
            return;
        }
        if (!playing) {
            return;
        }
        if (endTicks > 0) {
            // endTicks keeps counting from 1. After endDelay frames the actors celebrate or leave
            // the screen, and the level finishes once actorsGone is set.
            endTicks++;
            if (endTicks >= endDelay) {
                if (levelWon) {
                    resolveStage();
                } else {
                    scatterActors();
                }
            }
            if (actorsGone) {
                openResultDialog();
            }
            return;
        }
        // The end starts when no move is left or the target is reached, but only once no cell is
        // still active. The win is decided here, once, from the score.
        if ((countFreeSlots() == 0 || score >= targetScore) && !hasActiveCells()) {
            endTicks = 1;
            levelWon = score >= targetScore;
        }
    }
    // Counts down the pops and spawns sparks in a pattern given by the chain size.
    private static void updatePops() {
        if (effects == null) {
            return;
        }
        int count = effects.length;
        int half = cellSize >> 1;
        boolean done = true;
        for (int k = 0; k < count; k++) {
            int[] pop;
            if ((pop = effects[k])[3] > 0) {
                if (pop[4] > 0) {
                    pop[4]--;
                    if (pop[4] == 0) {
                        if (endTicks == 0) {
                            // A chain of exactly minChain gives pattern 0 (one spark), each extra
                            // member adds a spark, and from minChain + 3 on it is the four-spark
                            // cross. pop[5] must not be below minChain or the index goes negative.
                            int pattern = pop[5] - minChain + 1;
                            int[][] offsets = {{0, 0}, {-half, 0, half, 0}, {-half, -half, half, -half, 0, half},
                                    {-half, 0, 0, -half, half, 0, 0, half}};
                            if (pattern >= offsets.length) {
                                pattern = offsets.length - 1;
                            }
                            // One sound and one spark for each x,y pair in the pattern. The sound
                            // switches once the target score is reached.
                            for (int n = 0; n < offsets[pattern].length >> 1; n++) {
                                playEffect(score >= targetScore ? 3 : 1);
                                addProjectile(pop[2], fromFixed(pop[0]) + offsets[pattern][n << 1], fromFixed(pop[1]) + offsets[pattern][(n << 1) + 1]);
                            }
                            // A pop whose delay ends during the level end spawns nothing and
                            // clears done, which holds back actorsGone below.
                            continue;
                        }
                        done = false;
                    }
                } else {
                    pop[3]--;
                }
            }
        }
        // On a win, the level may finish only after a frame in which no pop ended its delay.
        if (endTicks > endDelay && levelWon) {
            actorsGone = done;
        }
    }
    // Selects a tapped cell, or moves the selection by a drag over the grid.
    private static void handlePointer() {
        if (!touchMode) {
            return;
        }
        int row = 0;
        int cellTop = boardY;
        while (row < rows) {
            int col = 0;
            int cellLeft = boardX;
            while (col < cols) {
                // A press on a cell selects it at once and skips the drag handling for this frame.
                if (isPressedIn(cellLeft, cellTop, cellSize, cellSize)) {
                    cursorCol = col;
                    cursorRow = row;
                    cursorVisible = false;
                    selectCell(false);
                    return;
                }
                col++;
                cellLeft += cellSize;
            }
            row++;
            cellTop += cellSize;
        }
        if (selectedBall >= 0 && isPointerOver(boardX, boardY, boardWidth, boardHeight)) {
            minButtonHeight = pointerX - pressX;
            dragDy = pointerY - pressY;
        }
        if (pointerReleased) {
            int halfCell = cellSize >> 1;
            // Adding half a cell away from zero makes the integer division round to the nearest
            // cell. With cellSize 20, a drag of 31 gives 41 / 20 = 2 and a drag of 9 gives 19 / 20
            // = 0. A zero drag becomes -10, which still divides to 0.
            minButtonHeight += minButtonHeight > 0 ? halfCell : -halfCell;
            dragDy += dragDy > 0 ? halfCell : -halfCell;
            int colStep = minButtonHeight / cellSize;
            int rowStep = dragDy / cellSize;
            if (colStep != 0 || rowStep != 0) {
                int newCol = cursorCol + colStep;
                int newRow = cursorRow + rowStep;
                // A drag that would leave the board is dropped completely, not clamped to the
                // edge.
                if (newCol >= 0 && newRow >= 0 && newCol < cols && newRow < rows) {
                    cursorCol += colStep;
                    cursorRow += rowStep;
                    selectCell(true);
                }
            }
            minButtonHeight = 0;
            dragDy = 0;
        }
    }
    private static void updateOverlap() {
        // Counts frames in which the grid reaches down into the button bar while the grid and both
        // labels are wider than the screen.
        if (boardY + boardHeight > screenHeight - getSoftKeyBarHeight() && boardWidth + getSoftKeyWidth(0, 0) + getSoftKeyWidth(2, 1) > screenWidth) {
            overlapTicks++;
        }
    }
    // Brings bump offsets back to zero, at least by a minimum step per frame.
    private static void updateBumps() {
        if (projectiles == null) {
            return;
        }
        int minStep;
        // The minimum step is based on the shorter screen side divided by 32, and is at least 1.
        if ((minStep = toFixed((screenWidth < screenHeight ? screenWidth : screenHeight) >> 5)) < 1) {
            minStep = 1;
        }
        for (int k = 0; k < projectiles.length; k++) {
            int[] bump;
            if ((bump = projectiles[k])[3] > 0) {
                for (int axis = 4; axis <= 5; axis++) {
                    if (bump[axis] != 0) {
                        boolean positive = bump[axis] > 0;
                        int step;
                        if (Math.abs(step = shiftSigned(bump[axis], 2)) < minStep) {
                            step = step > 0 ? minStep : -minStep;
                        }
                        bump[axis] -= step;
                        if (bump[axis] > -epsilon && bump[axis] < epsilon) {
                            bump[axis] = 0;
                        }
                        // stop once the offset has crossed zero
                        if (bump[axis] != 0 && positive == (bump[axis] < 0)) {
                            bump[axis] = 0;
                        }
                    }
                }
                // A bump stays active while either axis still has an offset.
                if (bump[4] == 0 && bump[5] == 0) {
                    bump[3] = 0;
                }
            }
        }
    }
    private static void updateScoreBar() {
        int oldBarWidth = scoreBarWidth;
        // targetScore must not be zero.
        scoreBarWidth = score * screenWidth / targetScore;
        goalsSettled = true;
        int k = 0;
        // Only the first goal that is still offset is eased in each frame, so goals settle one
        // after another in order.
        while (k < labelCount) {
            if (labelOffsets[k] <= 0) {
                k++;
                continue;
            }
            goalsSettled = false;
            labelOffsets[k] -= shiftSigned(labelOffsets[k], 2);
            if (labelOffsets[k] > -epsilon && labelOffsets[k] < epsilon) {
                labelOffsets[k] = 0;
            }
            break;
        }
        // When the bar widens, barFill restarts from the full increase and then shrinks, so the
        // newest gain is what gets animated.
        if (scoreBarWidth > oldBarWidth) {
            barFill = toFixed(scoreBarWidth - oldBarWidth);
        }
        hudAnimating = false;
        if (barFill > 0) {
            hudAnimating = true;
            barFill -= shiftSigned(barFill, 2);
            if (barFill > -epsilon && barFill < epsilon) {
                barFill = 0;
            }
        }
        if (projectiles != null) {
            for (int n = 0; n < projectiles.length; n++) {
                int[] bump;
                if ((bump = projectiles[n])[3] > 0) {
                    hudAnimating = true;
                }
            }
        }
        if (hudAnimating) {
            barFrame++;
            if (barFrame >= barImages.length) {
                // The animation wraps to 1, not 0, so frame 0 is only shown when the bar is not
                // animating.
                barFrame = 1;
            }
        }
    }
    private static void updateCursorAnimation() {
        if (goalsSettled) {
            idleTicks++;
        }
        specialProgress++;
        // The cursor sprite changes frame every second tick.
        if (specialProgress >= 2) {
            specialProgress = 0;
            itemProgress++;
        }
        if (itemProgress >= frameCounts[nextBalls[0][0]]) {
            itemProgress = 0;
        }
        for (int k = 0; k < slotOffsets.length; k++) {
            slotOffsets[k] -= shiftSigned(slotOffsets[k], 2);
            if (slotOffsets[k] > -epsilon && slotOffsets[k] < epsilon) {
                slotOffsets[k] = 0;
            }
        }
    }
    // Moves the floaters inside their area, bouncing off its edges, and animates them.
    private static void updateFloaters() {
        if (blockImages != null && particles != null) {
            int count = particles.length;
            for (int k = 0; k < count; k++) {
                int[] floater = particles[k];
                floater[0] += floater[3];
                // A floater that leaves its area has its velocity reversed and its last step
                // undone, so it stays inside.
                if (floater[0] < toFixed(floatLeft) || floater[0] > toFixed(floatLeft + floatWidth)) {
                    floater[3] = -floater[3];
                    floater[0] += floater[3];
                }
                floater[1] += floater[4];
                if (floater[1] < toFixed(floatTop) || floater[1] > toFixed(floatTop + floatHeight)) {
                    floater[4] = -floater[4];
                    floater[1] += floater[4];
                }
                floater[5]++;
                if (floater[5] >= frameCounts[floater[2]]) {
                    floater[5] = 0;
                }
            }
        }
    }
    private static void decayBounce() {
        if (footerOffset != 0) {
            footerOffset -= shiftSigned(footerOffset, 3);
            if (footerOffset > -epsilon && footerOffset < epsilon) {
                footerOffset = 0;
            }
        }
    }
    private static void decaySlide() {
        boolean active = false;
        if (slideOffset > 0) {
            active = true;
            slideOffset -= shiftSigned(slideOffset, 2);
            if (slideOffset < epsilon && -slideOffset > -epsilon) {
                slideOffset = 0;
            }
        }
        if (!active) {
            shaking = false;
        }
    }
    // Counts down the soft key highlights and delivers the key code when one runs out.
    public static void updateSoftKeys() {
        if (softKeyImage == null) {
            return;
        }
        for (int k = 0; k < 2; k++) {
            if (softKeyFlashTimers[k] > 0) {
                softKeyFlashTimers[k]--;
                // When a timer runs out, its soft key code is delivered (-6 for key 0, -7 for key
                // 1), either to the menu or as the game's pending key. Key 0 is not delivered in
                // state 2.
                if (softKeyFlashTimers[k] == 0 && (k != 0 || gameState != 2)) {
                    softKeyPressed[k] = true;
                    if (KeyHandler.isShown()) {
                        KeyHandler.pressedKey = k == 0 ? -6 : -7;
                    } else {
                        pendingKey = k == 0 ? -6 : -7;
                    }
                }
            }
        }
    }
    private static void showHelpIfNeeded() {
        // The help waits until the goals have settled. The drag is cleared so a pending drag is
        // not applied after the panel closes.
        if (slideIn) {
            if (!goalsSettled) {
                return;
            }
            playEffect(10);
            dragDy = 0;
            minButtonHeight = 0;
            helpShowing = true;
            previousState = gameState;
            gameState = 13;
            int panelHeight = screenHeight / 3;
            int width = screenWidth;
            int left = screenWidth - width >> 1;
            int top = screenHeight - panelHeight;
            int height = panelHeight;
            String text = "";
            for (int k = 0; k < texts[15].length; k++) {
                text = new StringBuffer().append(text).append(texts[15][k]).append("\r\n").toString();
            }
            startTextPanel(text, left, top, width, height, true, true, true, 128, false, true);
            runLoop();
            clearArrays();
            timerImage = null;
            // Afterwards the state is always set to 2, not to previousState.
            gameState = 2;
            helpSeen = true;
            slideIn = false;
            helpShowing = false;
        }
    }
    // Picks a new random sparkle position inside the given area after a random delay.
    private static void updateSparkle(int x, int y, int width, int height) {
        // After each random wait of between 7 and 25 frames, the sparkle moves to a random point
        // inside the area.
        if (starsFrame > sparkleDelay) {
            starsFrame = 0;
            sparkleDelay = GameUtil.randomInt(7, 25);
            starsX = GameUtil.randomInt(x, x + width - 1);
            starsY = GameUtil.randomInt(y, y + height - 1);
            return;
        }
        starsFrame++;
    }
    private static void updateMeter(long elapsed) {
        if (meterTimeLeft > 0L) {
            meterTimeLeft -= elapsed;
            if (meterTimeLeft < 0L) {
                meterTimeLeft = 0L;
            }
            // meterDuration must not be zero. The fill grows from 0 to valueWidths[0] as the meter
            // runs down.
            meterValue = (int) (meterDuration - meterTimeLeft) * valueWidths[0] / (int) meterDuration;
        }
    }
    // Scrolls the list by dragging and snaps it to whole rows on release.
    private static void updateScrollList() {
        int barHeight = getSoftKeyBarHeight();
        if (isPressedIn(0, 0, screenWidth, screenHeight - barHeight)) {
            listShift = 0;
        }
        if (isPointerOver(0, 0, screenWidth, screenHeight - barHeight)) {
            scrollOffsetY = pointerY - pressY;
        }
        int rowStep = listRowSpacing + listButtonHeight;
        // The drag is clamped so the list cannot scroll above row 0 or past the last visible row.
        if (scrollOffsetY > listStart * rowStep) {
            scrollOffsetY = listStart * rowStep;
        }
        if (scrollOffsetY < -(listRowCount - visibleRows - listStart) * rowStep) {
            scrollOffsetY = -(listRowCount - visibleRows - listStart) * rowStep;
        }
        if (pointerReleased && scrollOffsetY != 0) {
            // On release the drag is rounded to whole rows, and the part left over goes into
            // listShift so the list does not jump. With rowStep 30 and a drag of 50, two rows are
            // moved and -10 is added to listShift.
            int rowsMoved = (scrollOffsetY + (scrollOffsetY > 0 ? rowStep >> 1 : -rowStep >> 1)) / rowStep;
            listStart -= rowsMoved;
            listShift += toFixed(scrollOffsetY - rowsMoved * rowStep);
            scrollOffsetY = 0;
        }
    }
    private static void updateClock() {
        if (resultShown) {
            return;
        }
        if (endTicks > 0) {
            return;
        }
        long elapsed;
        // After idleSince is reset to 0, the first call only sets the baseline, so time spent
        // before it is never charged.
        if (idleSince == 0L) {
            elapsed = 0L;
            idleSince = System.currentTimeMillis();
        } else {
            elapsed = System.currentTimeMillis() - idleSince;
            idleSince += elapsed;
        }
        elapsedMs += elapsed;
        gameStats[5] = (int) (gameStats[5] + elapsed);
        // The level timer runs only after the goals have settled and while no tips are shown.
        // Frozen time is used up before timeLeft starts to drop.
        if (goalsSettled && !showMarker) {
            if (bonusTimeLeft > 0L) {
                bonusTimeLeft -= elapsed;
            } else {
                timeLeft = (int) (timeLeft - elapsed);
            }
        }
        updateMeter(elapsed);
    }
    private static void updateTimeBar() {
        // Level 0 has no time bar.
        if (gameMode == 0) {
            return;
        }
        if (meterWidth == 0) {
            meterWidth = cellSize;
        }
        // When time runs out the timer restarts and the player is penalised with an extra row.
        if (timeLeft < 0) {
            timeLeft = maxTime;
            fillSpawnList(1, 1);
            playEffect(9);
            scanForMatches();
            scanForMatches();
        }
        meterFill = meterWidth * timeLeft / maxTime;
        // With timeBarFrames 4, maxTime 10000 and 9000 ms used, this gives 5 * 9000 / 10000 = 4,
        // which wraps to frame 0. maxTime must not be zero.
        titleAreaHeight = (timeBarFrames + 1) * (maxTime - timeLeft) / maxTime;
        if (titleAreaHeight >= timeBarFrames) {
            titleAreaHeight = 0;
        }
    }
    private static void decayPulse() {
        if (pulse == 0) {
            return;
        }
        pulse -= shiftSigned(pulse, 2);
        if (pulse > -epsilon && pulse < epsilon) {
            pulse = 0;
        }
    }
    // Shows one text panel per goal, starting with text group 19.
    private static void showTipsIfNeeded() {
        // The tips show one panel per goal, taking text groups 19, 20 and so on in turn.
        if (tipsPending) {
            if (!goalsSettled) {
                return;
            }
            dragDy = 0;
            minButtonHeight = 0;
            showMarker = true;
            previousState = gameState;
            gameState = 13;
            int panelHeight = screenHeight / 3;
            int width = screenWidth;
            int left = screenWidth - width >> 1;
            int top = labelAreaHeight;
            // The panel is placed below the visible part of the tips image.
            if (markerImage != null) {
                top += markerImage.getHeight() - markerOverlap;
            }
            int height = panelHeight;
            int textIndex = 19;
            int count = labelCount;
            markerIndex = 0;
            while (markerIndex < count) {
                String text = "";
                for (int k = 0; k < texts[textIndex].length; k++) {
                    text = new StringBuffer().append(text).append(texts[textIndex][k]).append("\r\n").toString();
                }
                startTextPanel(text, left, top, width, height, true, true, true, 128, false, true);
                runLoop();
                textIndex++;
                markerIndex++;
            }
            clearArrays();
            timerImage = null;
            gameState = 2;
            pointerKeyPending = true;
            showMarker = false;
            tipsPending = false;
        }
    }

    // Start-up step 5: the menu arrows and the text view's scroll bar.
    private static void loadImages() {
        loadArrows();
        loadScroll();
    }

    // Start-up step 6: the picture records that the panels are cut by.
    private static void prepareBoard() {
        readFrameRecords();
    }

    private static void openMenu(int[][] items, String[] names, int x, int y, int w, int areaHeight, int rowHeightPerItem, int gap,
                                 boolean pause) {
        // Pending input is dropped first, so a key pressed before the menu opened is not applied
        // to it.
        clearPending();
        pendingKey = 0;
        menus = items;
        menuTexts = names;
        menuBaseX = x;
        menuAreaTop = y;
        menuBaseY = y;
        menuWidth = w;
        // For example, w of 120 gives 60.
        menuLeft = w >> 1;
        menuAreaHeight = areaHeight;
        itemHeight = rowHeightPerItem;
        itemSpacing = gap;
        currentMenu = 0;
        // The menu always opens on menu 0 at the slot stored in its column 3.
        menuSlot = menus[currentMenu][3];
        isPauseMenu = pause;
        menuItemFontIndex = resolveFont(activeFontIndex);
        layoutMenu();
    }
    private static void clearMenu() {
        menuAreaHeight = 0;
        menuWidth = 0;
        menus = null;
        menuTexts = null;
        timerImage = null;
    }
    private static void paintMenuPanel(Graphics g) {
        if (menus == null) return;

        final int rowStep = itemHeight + itemSpacing;
        int listTop = menuAreaTop;

        g.setClip(0, 0, screenWidth, screenHeight);

        // Over the pause menu the current screen stays visible under a black layer of alpha 128.
        // Otherwise a full header is drawn.
        if (isPauseMenu) {
            fillTranslucentRect(g, 0, 0, screenWidth, screenHeight, 0, 128);
            drawBorders(g);
        } else {
            paintScene(g);

            paintEdgeForIndex(g, 0);

            // Vertical centre of the header label: half the first edge's height when there is one,
            // else 5 plus half a line.
            int labelY = 5 + (fonts[defaultFontIndex].getHeight() >> 1);
            if (headHeights != null && headHeights[0] > 0) {
                labelY = headHeights[0] >> 1;
            }

            // The label sits right-aligned against the margin and shifted by the slideOffset
            // animation.
            fonts[defaultFontIndex].drawString(g, texts[14][0], screenWidth - margin + fromFixed(slideOffset), labelY, Graphics.RIGHT | Graphics.VCENTER);

            paintDecor(g);
        }

        final int itemsTotal = menus[currentMenu][2];

        if (itemsTotal > visibleItems) {

            if (isPointerOver(0, 0, screenWidth, screenHeight)) {
                menuDragY = pointerY - pressY;

            }
            if (pointerReleased) {
                // Whole rows of drag are turned into scroll steps one row at a time. This stops at
                // the top (menuScroll 0) or the bottom (itemsTotal - visibleItems). What is left
                // below one rowStep is handed to menuScrollShift, and menuDragY is reset.
                while (Math.abs(menuDragY) >= rowStep) {
                    if (menuDragY > 0) {

                        if (menuScroll == 0) {
                            break;
                        }

                        menuDragY -= rowStep;

                        menuScroll--;
                    } else {

                        if (menuScroll >= itemsTotal - visibleItems) {
                            break;
                        }

                        menuDragY += rowStep;

                        menuScroll++;
                    }
                }

                menuScrollShift = toFixed(menuDragY);
                menuDragY = 0;
            }
        }

        // The fling velocity loses a share each frame and snaps to zero inside ±epsilon, so it
        // never keeps drifting by tiny amounts.
        if (menuScrollShift != 0) {

            menuScrollShift -= shiftSigned(menuScrollShift, 2);
            if (menuScrollShift > -epsilon && menuScrollShift < epsilon) {
                menuScrollShift = 0;
            }
        }
        // List rows are clipped to the band between listTop and menuViewHeight below it.
        g.setClip(0, listTop, screenWidth, menuViewHeight);

        int scrolledHeight = 0;
        int allHeight = 0;

        for (int i = menuScroll; i > 0; i--) {
            scrolledHeight += rowStep;
        }

        for (int i = itemsTotal; i > 0; i--) {
            allHeight += rowStep;
        }

        // menuDragY is kept between scrolledHeight - allHeight and scrolledHeight, both plus half of menuViewHeight. With
        // rowStep 30, menuScroll 2, 8 items and menuViewHeight 100, it stays within -130..110.
        if (menuDragY > scrolledHeight + (menuViewHeight >> 1)) {
            menuDragY = scrolledHeight + (menuViewHeight >> 1);
        }

        if (menuDragY < scrolledHeight - allHeight + (menuViewHeight >> 1)) {
            menuDragY = scrolledHeight - allHeight + (menuViewHeight >> 1);
        }

        // Top of the first row: the hidden rows' height is taken off, and the live drag and the
        // decaying velocity are added on top.
        int y = listTop - scrolledHeight + menuDragY + fromFixed(menuScrollShift);

        int index = 0;

        // Rows are laid out from index 0 but only drawn once they reach the list area. The loop
        // stops when a row's top passes its bottom edge.
        while (index < itemsTotal && y - itemSpacing < listTop + menuViewHeight) {

            if (y + rowStep > listTop) {

                drawMenuItem(g, menuBaseX, y, index, index == menuSlot);
            }

            y += rowStep;
            index++;
        }

        if (menuScrollable) {

            g.setClip(0, 0, screenWidth, screenHeight);

            drawArrow(g, 0, menuEdge, listTop, arrowColor, arrowShadeColor, false, arrowSize);
            drawArrow(g, 1, menuEdge, listTop + menuViewHeight, arrowColor, arrowShadeColor, false, arrowSize);
        }

        paintTimer(g);

        paintSoftKeys(g, 0, currentMenu == 0 ? 1 : 3);

        if (infoShown) {
            drawTextPanel(g);
        }

        if (pendingKey == 0) {

            // A tap above the list moves the selection up and one below it moves it down, both
            // wrapping at the ends.
            if (isTapped(0, 0, screenWidth, listTop)) {

                arrowNudge = -2;
                menuSlot--;

                if (menuSlot < 0) {
                    menuScroll = itemsTotal - visibleItems;
                    menuSlot = itemsTotal - 1;
                    menuScrollShift = 0;

                    // Wrapping from the first to the last item jumps the list to its end. The
                    // velocity gets one toFixed(rowStep) per hidden row, so the rows slide into
                    // place instead of jumping. With 8 items and 5 visible that is 3 rows.
                    for (int i = itemsTotal - visibleItems - 1; i >= 0; i--) {
                        menuScrollShift += toFixed(rowStep);
                    }

                } else if (menuSlot < menuScroll) {
                    menuScroll--;

                    menuScrollShift = -toFixed(rowStep);
                }

                vibrateTap = true;
            }

            if (isTapped(0, listTop + menuViewHeight, screenWidth, screenHeight - (listTop + menuViewHeight))) {

                arrowNudge = 2;
                menuSlot++;

                if (menuSlot >= itemsTotal) {
                    menuSlot = 0;
                    menuScroll = 0;

                    menuScrollShift = 0;

                    for (int i = itemsTotal - visibleItems - 1; i >= 0; i--) {
                        menuScrollShift += -toFixed(rowStep);
                    }

                } else if (menuSlot >= menuScroll + visibleItems) {
                    menuScroll++;

                    menuScrollShift = toFixed(rowStep);
                }

                vibrateTap = true;
            }
        }
    }
    private static int runMenuLoop() {
        while (true) {
            // the demo session ends once its time is used up
            if (lastBlinkTime > 0L && System.currentTimeMillis() - lastBlinkTime > holdStart) {
                mainMenuOpen = false;
                landscape = false;
                exitRequested = true;
                return 0;
            }

            idleTicks++;
            decaySlide();

            // Each icon offset decays by shiftSigned with shift 3 + i, so each slot has its own
            // shift. An offset inside ±epsilon snaps to zero.
            for (int i = 0; i < itemShifts.length; i++) {
                if (itemShifts[i] != 0) {
                    itemShifts[i] -= shiftSigned(itemShifts[i], 3 + i);
                    if (itemShifts[i] > -epsilon && itemShifts[i] < epsilon) {
                        itemShifts[i] = 0;
                    }
                }
            }

            decayBounce();
            updateFloaters();

            updateSoftKeys();
            if (infoShown) {
                updateScroll(false);
            }

            startFrameTimer();

            switch (pendingKey) {
                case -7:
                case KEY_POUND:
                    if (!checkSoftKey(pendingKey)) {
                        pendingKey = 0;
                        break;
                    } else {
                        pendingKey = 0;

                        // In the pause menu Back leaves the menu loop with -1.
                        if (isPauseMenu) {
                            return -1;
                        }

                        // Back goes from menu 0 to menu 3. From the listed submenus it returns to
                        // menu 0, and from any other menu it stays and only reloads the stored
                        // slot. Leaving menu 17 also turns infoShown off.
                        if (currentMenu == 0) {
                            currentMenu = 3;
                        } else if (currentMenu == 1
                                || currentMenu == 2
                                || currentMenu == 3
                                || currentMenu == 17
                                || currentMenu == 19
                                || currentMenu == 30
                                || currentMenu == 38
                                || currentMenu == 40) {

                            if (currentMenu == 17) {
                                infoShown = false;
                            }

                            currentMenu = 0;
                        }

                        menuSlot = menus[currentMenu][3];

                        layoutMenu();
                    }
                    break;
                case -6:
                case -5:
                case KEY_STAR:
                case KEY_NUM5: {
                    if (checkSoftKey(pendingKey)) {
                        pendingKey = 0;
                        menus[currentMenu][3] = menuSlot;
                        int target = menus[currentMenu][menuSlot + 4];
                        // While a game is loaded, target 18 is sent to 10 unless a restart is
                        // under way.
                        if (mainMenuOpen && target == 18 && !isRestarting) {
                            target = 10;
                        }

                        // A target past the last table row is not a menu, and is handed back to
                        // the caller as the result.
                        if (target >= menus.length) {
                            return target;
                        }

                        // Column 0 of a target row selects the action. Type 1 returns the target,
                        // type 2 runs handleMenuAction, type 3 opens the submenu whose index is in
                        // column 2. For types 2 and 3 a zero in column 3 makes the entry do
                        // nothing.
                        switch (menus[target][0]) {
                            case 1:

                                if (menus[target][2] == 0) {
                                    break;
                                }

                                return target;
                            case 2:
                                if (menus[target][3] == 0) {
                                    break;
                                }

                                handleMenuAction(true, 53);

                                break;
                            case 3:

                                if (menus[target][3] == 0) {
                                    break;
                                }

                                // Leaving a submenu clears its stored slot, so it reopens at the
                                // top. Menu 0 keeps its stored slot.
                                if (currentMenu > 0) {
                                    menus[currentMenu][3] = 0;
                                }

                                currentMenu = menus[target][2];
                                if (mainMenuOpen && currentMenu == 3) {
                                    menus[currentMenu][3] = 1;
                                }

                                // Column 3 of a menu row holds the slot to reopen at. A value of
                                // zero or below on any menu but 0 starts the menu at slot 0.
                                if (currentMenu != 0 && menus[currentMenu][3] <= 0) {
                                    menus[currentMenu][3] = 0;
                                    menuSlot = 0;
                                } else {
                                    menuSlot = menus[currentMenu][3];
                                }

                                layoutMenu();
                                if (currentMenu == 17) {
                                    showInfo();

                                    // The mode list is moved up by half of the description
                                    // panel's height after layoutMenu, which sets menuAreaTop anew.
                                    menuAreaTop -= panelHeight >> 1;
                                }
                                break;
                            default:
                                break;
                        }
                    } else {
                        if (pauseMenuOpen) {
                            playEffectIfValid(6);
                        }
                        pendingKey = 0;
                    }
                    break;
                }
                case -4:
                case KEY_NUM6:

                    handleMenuAction(true, -4);

                    pendingKey = 0;
                    break;
                case -3:
                case KEY_NUM4:

                    handleMenuAction(false, -3);

                    pendingKey = 0;
                    break;
                case -2:
                case KEY_NUM8:

                    arrowNudge = 2;
                    previousItem = menuSlot;
                    menuSlot++;
                    if (menuSlot >= menus[currentMenu][2]) {
                        menuSlot = 0;
                        menuScroll = 0;
                    } else if (menuSlot - menuScroll >= visibleItems) {
                        menuScroll++;
                    }

                    // Every selection move restarts the icon offsets at toFixed(itemWidth), and
                    // the loop above then decays them back to zero.
                    for (int i = 0; i < itemShifts.length; i++) {
                        itemShifts[i] = toFixed(itemWidth);
                    }

                    if (infoShown) {
                        showTextPage(menuSlot);
                    }

                    pendingKey = 0;
                    break;
                case -1:
                case KEY_NUM2:

                    arrowNudge = -2;
                    previousItem = menuSlot;
                    menuSlot--;
                    if (menuSlot < 0) {
                        // Wrapping to the last item scrolls so that it is the bottom visible row.
                        // With fewer items than visibleItems the offset is held at 0.
                        menuSlot = (byte) (menus[currentMenu][2] - 1);
                        menuScroll = (byte) (menuSlot - visibleItems + 1);
                        if (menuScroll < 0) {
                            menuScroll = 0;
                        }
                    } else if (menuSlot < menuScroll) {
                        menuScroll--;
                    }

                    for (int i = 0; i < itemShifts.length; i++) {
                        itemShifts[i] = toFixed(itemWidth);
                    }

                    if (infoShown) {
                        showTextPage(menuSlot);
                    }

                    pendingKey = 0;
                    break;
                default:
                    break;
            }

            if (NET_Lizard.canvas != null) {
                NET_Lizard.canvas.renderFrame();
            }

            waitFrame(40L);
        }
    }
    private static void reloadMenuResources() {

        mainMenuOpen = true;
        landscape = false;
        clearImages();
        sliderImage = capImage = null;
        buttonImages = null;

        loadingImages = null;
        loadingImage = null;
        statImage = null;

        loading = true;
        // The canvas stays on the loading screen until every resource step is done, and then moves
        // to the menu state 1.
        gameState = 5;
        startProgress(9, 0, screenHeight - statusBarHeight, screenWidth, statusBarHeight, texts[0][6]);

        advanceProgress(1);

        loadStat();
        advanceProgress(1);

        loadStat();

        loadNl();

        advanceProgress(1);

        loadLoadImage();
        advanceProgress(1);

        loadMarkers(1);
        advanceProgress(1);

        loadSoft();
        advanceProgress(1);

        loadHeads(-1);

        loadPanelFrame();

        advanceProgress(1);

        shuffleTypeIds();

        loadBlockImages(frameCounts);

        initParticles();

        // Both start values are set by toFixed(). slideOffset is later read through fromFixed as
        // the sideways offset of the header label.
        slideOffset = toFixed(fonts[defaultFontIndex].stringWidth(texts[14][0]));
        keyIconX = toFixed(sliderHeight << 1);

        advanceProgress(1);

        musicTrack = GameUtil.randomInt(musicTrackMin, musicTrackMax);

        playDefaultEffect();

        advanceProgress(1);
        gameState = 1;

        resetMessage();
        loading = false;
    }
    private static void stepCursor(int dx, int dy) {
        cursorVisible = true;
        cursorCol += dx;
        cursorRow += dy;
        if (cursorCol < 0) {
            cursorCol = 0;
        }
        // The upper checks run last, so with cols or rows of zero the coordinate ends at -1.
        if (cursorCol >= cols) {
            cursorCol = cols - 1;
        }
        if (cursorRow < 0) {
            cursorRow = 0;
        }
        if (cursorRow >= rows) {
            cursorRow = rows - 1;
        }
    }
    private static Image copyImage(Image img) {
        // A null image gives null.
        if (img == null) return null;
        Image resultImage = Image.createImage(img.getWidth(), img.getHeight());

        Graphics g = resultImage.getGraphics();
        // A new mutable image starts out white, so it is filled black first and transparent pixels
        // of the source come out black in the copy.
        g.setColor(0);
        g.fillRect(0, 0, img.getWidth(), img.getHeight());

        g.drawImage(img, 0, 0, Graphics.TOP | Graphics.LEFT);

        return resultImage;
    }
    public static String updateAnimation() {
        return "";
    }
    public static final void clearPending() {
        // pointerSeen is cleared only when pointerReleased was set, so this check has to run before pointerReleased
        // is reset.
        if (pointerReleased) pointerSeen = false;
        pointerPressed = false;
        pointerReleased = false;
        pointerCancelled = true;
        if (pointerTapped) pointerActive = false;
    }
    private static void enterTransition() {
        clearImages();

        loading = true;

        previousState = gameState;

        gameState = 5;

        startProgress(4, 0, screenHeight - statusBarHeight, screenWidth, statusBarHeight, texts[0][6]);
        advanceProgress(1);

        KeyHandler.reset();
        KeyHandler.clearQueue();

        advanceProgress(1);
        loadSoft();

        advanceProgress(1);
        loadLoadImage();

        advanceProgress(1);
        loadHeads(-1);

        advanceProgress(1);
        loadSprite(2);

        advanceProgress(1);

        // previousState is saved before the switch to loading state 5, so the screen that was
        // shown comes back afterwards rather than the loading screen.
        gameState = previousState;
        resetMessage();
        loading = false;
    }
    public final void paint(Graphics graphics) {
        if (destroyed) {
            return;
        }
        try {
            // A negative bufferMode means undecided. It is settled on the first paint: a back
            // buffer is used only when hasDeviceQuirk asks for one and the platform canvas is
            // not double-buffered already.
            if (bufferMode < 0) {
                bufferMode = 0;
                if (hasDeviceQuirk() && !isDoubleBuffered()) {
                    bufferMode = 1;
                }
            }
            if (bufferMode > 0) {
                if (bufferImage == null) {
                    bufferImage = Image.createImage(screenWidth, screenHeight);
                }
                if (bufferGraphics == null) {
                    bufferGraphics = bufferImage.getGraphics();
                }
                paintScreen(bufferGraphics);
                // Anchor 20 is TOP | LEFT.
                graphics.drawImage(bufferImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                return;
            }
            paintScreen(graphics);
        } catch (Exception e) {
            // a frame that fails to draw is skipped
        }
    }
    private void paintScreen(Graphics graphics) {
        if (destroyed) {
            return;
        }
        if (drawRotationWarning(graphics, 16777215, GameUtil.fonts[0])) {
            return;
        }
        paintState(graphics);
        // Pending input flags are reset after the state has painted, so paint code that reads them
        // sees each one for a single frame.
        clearPending();
    }
    private void paintState(Graphics graphics) {
        try {
            // An open popup or a key handler overlay takes the whole frame, and the game state is
            // not painted.
            if (Device.drawIfShown(graphics)) {
                return;
            }
            if (KeyHandler.draw(graphics)) {
                return;
            }
            switch (gameState) {
                case 1:
                    if (pauseMenuOpen) {
                        paintAll(graphics);
                    }
                    paintMenuPanel(graphics);
                    break;
                case 2:
                    paintAll(graphics);
                    break;
                case STATE_SOUND_QUESTION:
                    // At full fade nothing is drawn. Between 1 and 254 a black layer of that alpha
                    // goes over the picture.
                    if (fadeAlpha >= 255) {
                        break;
                    }
                    paintSoundQuestion(graphics);
                    if (fadeAlpha > 0 && fadeAlpha < 255) {
                        BaseCanvas.fillAlpha(graphics, 0, 0, screenWidth, screenHeight, 0, fadeAlpha);
                    }
                    break;
                case 4:
                    if (fadeAlpha >= 255) {
                        break;
                    }
                    fillArea(graphics, 0, 0, screenWidth, screenHeight, 2864871);
                    if (fadeAlpha > 0 && fadeAlpha < 255) {
                        BaseCanvas.fillAlpha(graphics, 0, 0, screenWidth, screenHeight, 0, fadeAlpha);
                    }
                    break;
                case 5:
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    paintLoading(graphics);
                    break;
                case 6:
                    paintMessageDialog(graphics);
                    break;
                case 12:
                    fillArea(graphics, 0, 0, screenWidth, screenHeight, 2864871);
                    paintMessageBox(graphics);
                    if (isTapped(0, 0, screenWidth, screenHeight)) {
                        pendingKey = KEY_NUM5;
                        vibrateSelect = true;
                    }
                    break;
                case 13:
                    drawTextPanel(graphics);
                    break;
                case 14: {
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    paintScene(graphics);
                    int fontIndex = resolveFont(activeFontIndex);
                    int lineHeight = fonts[fontIndex].getHeight();
                    int spacing = fonts[fontIndex].lineGap;
                    int length = messageLines.length;
                    // Panel height covers every line with its spacing, one extra spacing and a
                    // margin above and below. With lineHeight 12, spacing 2, 3 lines and margin 4
                    // it is 14 * 3 + 2 + 8 = 52.
                    int panelHeight = (lineHeight + spacing) * length + spacing + (margin << 1);
                    // Subtraction binds tighter than the shift, so this centres the panel: (320 -
                    // 52) >> 1 = 134.
                    int panelY = screenHeight - panelHeight >> 1;
                    paintPanelDefault(graphics, 0, panelY, screenWidth, panelHeight);
                    // Lines are centred on their point, so the first line sits half a line below
                    // the panel's text top.
                    int lineY = panelY + (margin + spacing) + (lineHeight >> 1);
                    for (int line = 0; line < length; line++) {
                        fonts[fontIndex].drawString(graphics, messageLines[line], centerX, lineY, Graphics.HCENTER | Graphics.VCENTER);
                        lineY += lineHeight + spacing;
                    }
                    break;
                }
                case 15:
                    if (texts != null) {
                        drawBanner(graphics, texts[0][8]);
                    }
                    break;
                case 16: {
                    graphics.setColor(0);
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                    int barWidth;
                    // The splash and bar are drawn only while the width from introProgress is above
                    // zero and narrower than the screen.
                    if ((barWidth = fromFixed(introProgress)) > 0 && barWidth < screenWidth) {
                        if (splashImage != null) {
                            graphics.drawImage(splashImage, (screenWidth >> 1) - (splashImage.getWidth() >> 1),
                                    screenHeight - (screenHeight >> 3) - (splashImage.getHeight() >> 1), 20);
                        }
                        graphics.setColor(185, 185, 185);
                        graphics.fillRect((screenWidth >> 1) - (barWidth >> 1) - (barWidth >> 2),
                                screenHeight - (screenHeight >> 4), barWidth + (barWidth >> 1),
                                screenHeight > 320 ? 2 : 1);
                        // Each side of the bar steps from 740 down by 640 / barWidth per pixel and
                        // is shifted right by 2. For barWidth 64 the step is 10, so the first
                        // pixel gets 182 and the last 25, fading out from the 185 grey of the
                        // centre line. barWidth is above zero here, so the division is defined.
                        int redStep = 640 / barWidth;
                        int greenStep = 640 / barWidth;
                        int blueStep = 640 / barWidth;
                        int red = 740;
                        int green = 740;
                        int blue = 740;
                        // the bar fades out towards both ends
                        for (short step = 0; step < barWidth; step++) {
                            red -= redStep;
                            green -= greenStep;
                            blue -= blueStep;
                            graphics.setColor(red >> 2, green >> 2, blue >> 2);
                            graphics.fillRect((screenWidth >> 1) - (barWidth >> 1) - step - 1,
                                    screenHeight - (screenHeight >> 4), 1, screenHeight > 320 ? 2 : 1);
                            graphics.fillRect((screenWidth >> 1) + (barWidth >> 1) + step,
                                    screenHeight - (screenHeight >> 4), 1, screenHeight > 320 ? 2 : 1);
                        }
                    }
                    if (fadeAlpha >= 255) {
                        break;
                    }
                    if (logoImage != null) {
                        graphics.drawImage(logoImage, centerX, menuY, Graphics.HCENTER | Graphics.VCENTER);
                    }
                    if (fadeAlpha > 0 && fadeAlpha < 255) {
                        BaseCanvas.fillAlpha(graphics, centerX - (logoWidth >> 1), menuY - (logoHeight >> 1),
                                logoWidth, logoHeight, 0, fadeAlpha);
                    }
                    break;
                }
                case 17: {
                    fillArea(graphics, 0, 0, screenWidth, screenHeight, 2864871);
                    byte fontIndex = defaultFontIndex;
                    int lineHeight = fonts[fontIndex].getHeight();
                    int rowHeight = 0;
                    int iconWidth = 0;
                    if (statusIcons != null && statusIcons[1] != null) {
                        iconWidth = statusIcons[1].getWidth();
                        rowHeight = statusIcons[1].getHeight();
                    }
                    if (rowHeight < lineHeight) {
                        rowHeight = lineHeight;
                    }
                    int digitWidth = fonts[fontIndex].stringWidth("0");
                    int rowY = menuY;
                    // Anchor 6 for icon and text is VCENTER | LEFT.
                    fillTranslucentRect(graphics, 0, rowY - (rowHeight >> 1), screenWidth, rowHeight, 0, 192);
                    fonts[fontIndex].drawString(graphics, texts[8][0], centerX, rowY, Graphics.HCENTER | Graphics.VCENTER);
                    int index = 0;
                    while (statusIcons != null && index < statusIcons.length) {
                        // Row 0 is never drawn as an entry. Row 1 falls through to the default
                        // drawing only when touchMode is set, and every index still moves
                        // rowY down by two row heights.
                        switch (index) {
                            case 0:
                                break;
                            case 1:
                                if (!touchMode) {
                                    break;
                                }
                            default: {
                                fillTranslucentRect(graphics, 0, rowY - rowHeight, screenWidth, rowHeight << 1, 0, 192);
                                int textWidth = fonts[fontIndex].stringWidth(texts[8][index + 1]);
                                // The shift applies to the whole sum, so icon, one digit's gap and
                                // text are centred together as a group.
                                int rowX = centerX - (iconWidth + digitWidth + textWidth >> 1);
                                graphics.drawImage(statusIcons[index], rowX, rowY, Graphics.LEFT | Graphics.VCENTER);
                                fonts[fontIndex].drawString(graphics, texts[8][index + 1],
                                        rowX + iconWidth + digitWidth, rowY, 6);
                                break;
                            }
                        }
                        index++;
                        rowY += rowHeight << 1;
                    }
                    if (isTapped(0, 0, screenWidth, screenHeight)) {
                        pendingKey = KEY_NUM5;
                        vibrateSelect = true;
                    }
                    break;
                }
                case 18:
                    paintAll(graphics);
                    paintHelp(graphics);
                    break;
                case 19:
                    paintRankings(graphics);
                    break;
                default:
                    break;
            }
            if (debugLog) {
                graphics.setColor(16711680);
                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.drawString(new StringBuffer().append("P: ").append(drawTime).toString(), 0, 0, Graphics.TOP | Graphics.LEFT);
                graphics.drawString(new StringBuffer().append("M: ").append(updateTime).toString(), 0, 20, Graphics.TOP | Graphics.LEFT);
                logMemory();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    private static void paintLoading(Graphics graphics) {
        if (dialogHeight == 0 && dialogText != null) {
            graphics.setColor(0);
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            fonts[defaultFontIndex].drawString(graphics, dialogText, screenWidth >> 1,
                    screenHeight - fonts[defaultFontIndex].getHeight() - fonts[defaultFontIndex].getHeight(), 17);
            return;
        }
        // While loading is set only the bar rectangle is repainted. reloadMenuResources and
        // enterTransition set it for the whole time they load.
        if (loading) {
            graphics.setClip(progressBarX, maxScroll, progressBarWidth, dialogState);
            graphics.setColor(16777215);
            graphics.fillRect(progressBarX, maxScroll, progressBarWidth, dialogState);
            graphics.setColor(7983473);
            graphics.fillRect(progressBarX, maxScroll, progressFill, dialogState);
            return;
        }
        int lineHeight = fonts[defaultFontIndex].getHeight();
        // The level intro is drawn on one frame only. The images, text and flag are released
        // straight after, and later frames redraw just the sidebar below the header while the
        // intro picture stays in place.
        if (wideFieldsA) {
            graphics.setColor(1216492);
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            paintScene(graphics);
            paintEdgeForIndex(graphics, 0);
            fonts[defaultFontIndex].drawString(graphics, dialogText, screenWidth - margin, headerHeight >> 1, Graphics.RIGHT | Graphics.VCENTER);
            // Level numbers are shown from 1 although levelCounters holds them from 0.
            String levelLabel = new StringBuffer().append(texts[0][4]).append(" ").append(levelCounters[gameMode] + 1)
                    .toString();
            int buttonWidth = fonts[defaultFontIndex].stringWidth(levelLabel) + (margin << 1);
            int labelHeight = minButtonHeight > 0 ? minButtonHeight : lineHeight;
            // The button is centred in the area right of the sidebar. With a 240-wide screen and a
            // 40-wide sidebar it lands at 40 + 100 = 140.
            int buttonX = loadingWidth > 0 ? loadingWidth + (screenWidth - loadingWidth >> 1) : screenWidth >> 1;
            int buttonY = screenHeight - (labelHeight << 1);
            drawButton(graphics, buttonX, buttonY, buttonWidth, labelHeight, true);
            fonts[defaultFontIndex].drawString(graphics, levelLabel, buttonX, buttonY, Graphics.HCENTER | Graphics.VCENTER);
            loadingImage = null;
            dialogText = null;
            wideFieldsA = false;
            buttonImages = null;
            headImages = null;
        }
        graphics.setClip(0, headerHeight, screenWidth, screenHeight - headerHeight);
        int barWidth = loadingWidth;
        // The fill grows upward from the bottom edge by progressFill pixels.
        int fillTop = screenHeight - progressFill;
        graphics.setColor(0);
        graphics.fillRect(0, headerHeight, barWidth, screenHeight);
        graphics.setColor(4836351);
        graphics.fillRect(0, fillTop, barWidth, screenHeight);
        int textHeight = lineHeight << 1;
        int textX = barWidth >> 1;
        if (loadingImages != null && loadingImages[1] != null) {
            // Subtraction binds before the shift, so the label is centred over the tile: (barWidth
            // - width) / 2.
            textX = barWidth - loadingImages[1].getWidth() >> 1;
        }
        int textY;
        // The percent label follows the top of the fill but never rises closer to the header than
        // half its own height.
        if ((textY = fillTop - (textHeight >> 1)) < headerHeight + (textHeight >> 1)) {
            textY = headerHeight + (textHeight >> 1);
        }
        fonts[defaultFontIndex].drawString(graphics, new StringBuffer().append(progressPercent).append("%").toString(),
                textX, textY, 3);
        if (loadingImages != null) {
            int imageY = screenHeight;
            if (loadingImages[0] != null) {
                // Anchor 40 is BOTTOM | RIGHT, so images hang with their right edge on the sidebar
                // edge. The cap goes at the bottom and the tile repeats upward until it passes the
                // header.
                graphics.drawImage(loadingImages[0], barWidth, imageY, Graphics.BOTTOM | Graphics.RIGHT);
                imageY -= loadingHeight;
            }
            if (loadingImages[1] != null) {
                int height = loadingImages[1].getHeight();
                // tiles the bar image upwards to the header
                for (; imageY >= headerHeight; imageY -= height) {
                    graphics.drawImage(loadingImages[1], barWidth, imageY, Graphics.BOTTOM | Graphics.RIGHT);
                }
                return;
            }
        }
    }

    // Moves value towards target, snapping onto it once it is within epsilon.
    private static int approachValue(int value, int shift, int target) {
        // Snapping uses strict bounds, so a value exactly epsilon from target keeps stepping.
        // A value already at target is returned unchanged.
        if (value != target && (value -= shiftSigned(value - target, shift)) > target - epsilon
                && value < target + epsilon) {
            value = target;
        }
        return value;
    }
    private static void playSound(int sound, boolean useDefault) {
        if (soundOn && !hidden) {
            // The sound table is set up on first use, after stopSounds.
            if (SoundPlayer.soundPaths == null) {
                showPleaseWait();
                SoundPlayer.init(NET_Lizard.canvas);
            }
            // useDefault replaces the requested sound with effectCount.
            if (useDefault) {
                sound = effectCount;
            }
            SoundPlayer.play(sound);
        }
    }
    public final void pointerDragged(int x, int y) {
        onPointerDragged(x, y);
    }
    private static void onPointerDragged(int x, int y) {
        // Each pointer event reaches handlePointer with exactly one of the pressed, released and
        // dragged flags set.
        handlePointer(x, y, false, false, true);
    }
    public final void pointerPressed(int x, int y) {
        onPointerPressed(x, y);
    }
    private static void onPointerPressed(int x, int y) {
        handlePointer(x, y, true, false, false);
    }
    public final void pointerReleased(int x, int y) {
        onPointerReleased(x, y);
    }
    private static void onPointerReleased(int x, int y) {
        handlePointer(x, y, false, true, false);
    }
    private static void resetGame() {
        actorsGone = false;
        bonusTimeLeft = 700L;
        for (int index = slotOffsets.length - 1; index >= 0; index--) {
            slotOffsets[index] = 0;
        }
        moveDistance = 0;
        shineTick = 0;
        idleTicks = 0;
        itemProgress = 0;
        pulse = 0;
        selectedBall = -1;
        nextBalls = null;
        nextCount = 0;
        resultShown = false;
        lastMoveTime = 0L;
        score = 0;
        elapsedMs = 0L;
        endTicks = 0;
        // Tutorial and hint return each game until marked seen. cursorTicks starts full at
        // cursorDownFrames.
        slideIn = !helpSeen;
        tipsPending = !pointerKeyPending;
        cursorTicks = cursorDownFrames;
        gameStats = new int[20];
        effects = null;
        helpShowing = false;
        showMarker = false;
        bonusTimer = 0;
        goalsSettled = false;
        refilling = false;
        newBallPending = true;
        floatingTexts = null;
        cursorVisible = !touchMode;
    }
    // Selects the ball under the cursor, or moves the selected ball there if a path exists.
    private static void selectCell(boolean instant) {
        // Any selection attempt restarts the idle count.
        hintDelay = 3;
        cursorTicks = 0;
        int selected = 0;
        if (selectedBall >= 0) {
            // A new move is ignored while the previous move's timer is still running.
            if (moveDistance > 0) {
                return;
            }
            int target;
            int movingIndex = findSlot(target = board[cursorRow][cursorCol]);
            // Builds an obstacle grid from each cell's colour, with the selected ball's cell and
            // the cursor cell cleared so the search can start and end on them.
            int[][] obstacles = new int[rows][cols];
            for (int row = 0; row < rows; row++) {
                for (int col = 0; col < cols; col++) {
                    int cell = board[row][col];
                    obstacles[row][col] = balls[cell][0];
                    if (cell == selectedBall) {
                        obstacles[row][col] = 0;
                    }
                    if (col == cursorCol && row == cursorRow) {
                        obstacles[row][col] = 0;
                    }
                }
            }
            // The search runs even when the cursor is on another ball; pathLength is only
            // consulted when the target cell is empty.
            findPathOnGrid(obstacles, cursorCol, cursorRow, balls[selectedBall][1], balls[selectedBall][2]);
            // Picking another ball switches the selection to it instead of moving.
            if (balls[target][0] > 0) {
                selected = 1;
                selectedBall = target;
                balls[selectedBall][7] = 0;
                balls[selectedBall][8] = GameUtil.randomInt(0, 1) == 0 ? -1 : 1;
            } else if (pathLength > 0) {
                // A moving-ball entry tied to the target takes over all fields of the selected
                // ball but keeps its own id in slot 0.
                if (movingIndex >= 0) {
                    int movingId = nextBalls[movingIndex][0];
                    System.arraycopy(balls[selectedBall], 0, nextBalls[movingIndex], 0, ballRecordSize);
                    nextBalls[movingIndex][0] = movingId;
                }
                balls[target][0] = balls[selectedBall][0];
                if (!instant) {
                    balls[target][3] = balls[selectedBall][3];
                    balls[target][4] = balls[selectedBall][4];
                    // The move lasts one step per cell after the first. A 5-cell path with
                    // cellSize 40 gives toFixed(160).
                    moveDistance = toFixed((pathLength - 1) * cellSize);
                }
                balls[target][7] = balls[selectedBall][7];
                balls[target][8] = balls[selectedBall][8];
                // Clearing the source colour after copying it empties the old cell. Every
                // completed move also ends the selection.
                balls[selectedBall][0] = 0;
                selectedBall = -1;
                if (instant) {
                    advanceTurn();
                }
            } else {
                playEffectIfValid(8);
                vibrateMove = true;
            }
        } else {
            int target = board[cursorRow][cursorCol];
            if (balls[target][0] > 0) {
                selected = 1;
                selectedBall = target;
                balls[selectedBall][7] = 0;
                balls[selectedBall][8] = GameUtil.randomInt(0, 1) == 0 ? -1 : 1;
            }
        }
        // Effect 0 plays only when a ball was picked up, never for a completed or blocked move.
        if (!instant && selected != 0) {
            playEffectIfValid(0);
        }
    }
    // Returns false while a soft key has to be pressed a second time to confirm.
    public static boolean checkSoftKey(int keyCode) {
        // Without a soft key image there is no confirmation step and every key passes.
        if (softKeyImage == null) {
            return true;
        }
        int softKey = -1;
        // Key codes -7, # and 6 map to soft key 1, and -6, * and 4 map to soft key 0. For -5 and 5
        // the result depends on the screen state.
        resolve: switch (keyCode) {
            case -7:
            case KEY_POUND:
            case KEY_NUM6:
                softKey = 1;
                break;
            case -6:
            case KEY_STAR:
            case KEY_NUM4:
                softKey = 0;
                break;
            case -5:
            case KEY_NUM5:
                // In screen states 13 and 19 the -5 and 5 keys act as soft key 1 unless showMarker
                // is set. The inner break falls through to softKey = 0.
                switch (gameState) {
                    case 13:
                    case 19:
                        if (showMarker) {
                            break;
                        }
                        softKey = 1;
                        break resolve;
                    default:
                        break;
                }
                softKey = 0;
                break;
            default:
                break;
        }
        if (softKey == -1) {
            return true;
        }
        // The first press of an unarmed soft key only starts a 3-tick flash and is swallowed. An
        // armed key is disarmed and let through, so each arming confirms one press.
        if (!softKeyPressed[softKey]) {
            softKeyFlashTimers[softKey] = 3;
            return false;
        }
        softKeyPressed[softKey] = false;
        return true;
    }
    private static void updateMusic() {
        // resumeStage: hideNotify sets 1 and showNotify 2. Music state is
        // checked only once it reaches 2, and the stage goes back to 0 (at rest) on each check.
        if (resumeStage < 2) {
            return;
        }
        resumeStage = 0;
        // Exceptions from the player are swallowed so a music failure does not reach the caller.
        try {
            if (!soundOn) {
                return;
            }
            if (!mainMenuOpen) {
                if (!mainMenuOpen && musicOn) {
                    playMusic();
                }
                return;
            }
            playDefaultEffect();
        } catch (Exception ex) {}
    }
    private static void restartGame() {
        if (musicOn) {
            musicTrack = GameUtil.randomInt(musicTrackMin, musicTrackMax);
            playMusic();
        }
        resetGame();
        initLevel(false);
    }
    private static boolean loadRecord(byte type) {
        boolean loaded = false;
        switch (type) {
            case 0:
                // When the options record cannot be opened, defaults are applied and written at
                // once so the next start finds a record. This path returns false.
                if (!GameUtil.openRecord("NLLINES_opt", optionsRecordSize)) {
                    if (vibraSupported) {
                        vibraOn = true;
                    } else {
                        vibraOn = false;
                    }
                    musicOn = false;
                    volume = SoundPlayer.defaultVolume;
                    touchMode = false;
                    saveRecord((byte) 0);
                    break;
                }
                // Fields are read in the exact reverse of the order saveRecord writes them, from
                // hintsEnabled back to stats, so adding or moving a field means changing both
                // methods together.
                hintsEnabled = GameUtil.readBoolean();
                touchMode = GameUtil.readBoolean();
                volume = GameUtil.readInt(1);
                vibraOn = GameUtil.readBoolean();
                musicOn = GameUtil.readBoolean();
                cursorIndex = GameUtil.readInt(1);
                pointerKeyPending = GameUtil.readBoolean();
                helpSeen = GameUtil.readBoolean();
                highestScore = GameUtil.readInt(1);
                statTotal = GameUtil.readLong(1L);
                stats = GameUtil.readInts(20);
                // Element 5 of stats mirrors statTotal. The long is loaded separately and narrowed
                // into the array here, and saveRecord copies it back before writing.
                stats[5] = (int) statTotal;
                GameUtil.closeRecord();
                loaded = true;
                break;
            case 1:
                slotRecordSize = getSlotRecordSize();
                // Slot records are named NLLINES_con followed by the slot number. levelCounters is
                // replaced by three ints only when that record exists.
                if (GameUtil.recordExists(new StringBuffer().append("NLLINES_con").append(gameMode).toString())) {
                    GameUtil.openRecord(new StringBuffer().append("NLLINES_con").append(gameMode).toString(), slotRecordSize);
                    levelCounters = GameUtil.readInts(3);
                    GameUtil.closeRecord();
                    loaded = true;
                }
                break;
            default:
                break;
        }
        return loaded;
    }
    private static void saveRecord(byte type) {
        switch (type) {
            case 0:
                {
                    GameUtil.beginRecord(optionsRecordSize);
                    // Copies stats[5] into statTotal before writing, so the stored array and the
                    // stored long carry the same value.
                    statTotal = stats[5];
                    GameUtil.write(GameUtil.encodeInts(stats));
                    GameUtil.write(GameUtil.encodeLong(statTotal));
                    GameUtil.write(GameUtil.encodeInt(highestScore));
                    GameUtil.write(GameUtil.encodeBoolean(helpSeen));
                    GameUtil.write(GameUtil.encodeBoolean(pointerKeyPending));
                    GameUtil.write(GameUtil.encodeInt(cursorIndex));
                    GameUtil.write(GameUtil.encodeBoolean(musicOn));
                    GameUtil.write(GameUtil.encodeBoolean(vibraOn));
                    GameUtil.write(GameUtil.encodeInt(volume));
                    GameUtil.write(GameUtil.encodeBoolean(touchMode));
                    GameUtil.write(GameUtil.encodeBoolean(hintsEnabled));
                    GameUtil.storeRecord("NLLINES_opt");
                    GameUtil.closeRecord();
                    return;
                }
            case 1:
                {
                    slotRecordSize = getSlotRecordSize();
                    GameUtil.beginRecord(slotRecordSize);
                    GameUtil.write(GameUtil.encodeInts(levelCounters));
                    GameUtil.storeRecord(new StringBuffer().append("NLLINES_con").append(gameMode).toString());
                    GameUtil.closeRecord();
                    break;
                }
            default:
                break;
        }
    }
    // Draws a notice when the screen is held in an unsupported orientation.
    private final boolean drawRotationWarning(Graphics graphics, int color, TextFont font) {
        int width = getWidth();
        int height = getHeight();
        // Rotation is assumed when each display dimension is nearer the opposite canvas dimension.
        // For example, a 240x320 display against a 320x240 canvas gives 0 < 80 in both tests.
        if (!(Math.abs(getDisplayWidth() - height) < Math.abs(getDisplayWidth() - width)
                && Math.abs(getDisplayHeight() - width) < Math.abs(getDisplayHeight() - height))) {
            return false;
        }
        int displayWidth = getDisplayWidth();
        int displayHeight = getDisplayHeight();
        // The wrapped message is kept, so the localized lookup and wrapping run only until one
        // succeeds. The wrap width is three quarters of the display, 180 for a width of 240.
        if (rotationMessage == null || rotationMessage.length <= 0) {
            try {
                rotationMessage = GameUtil.resources.splitLines(GameUtil.resources.getString("rot_scr_err"), font,
                        displayWidth * 3 >> 2, true);
            } catch (Exception ex) {}
        }
        if (rotationMessage == null || rotationMessage.length <= 0) {
            try {
                rotationMessage = GameUtil.resources.splitLines(
                        "This screen orientation is not supported.  Please adjust your screen position to continue.",
                        font, displayWidth * 3 >> 2, true);
            } catch (Exception ex) {}
        }
        graphics.setClip(0, 0, displayWidth, displayHeight);
        graphics.setColor(color);
        graphics.fillRect(0, 0, displayWidth, displayHeight);
        if (rotationMessage != null) {
            int lineStep = font.getHeight() * 2;
            // Lines are spaced two font heights apart, but the last one counts only its font
            // height minus lineGap. With height 320, font 12, gap 2 and 3 lines, the block is 58
            // high and starts at 131.
            int y = displayHeight
                    - (lineStep * rotationMessage.length - (lineStep - (font.getHeight() - font.lineGap))) >> 1;
            for (int line = 0; line < rotationMessage.length; line++) {
                int x = displayWidth - font.stringWidth(rotationMessage[line]) >> 1;
                // Anchor 20 is Graphics.TOP | Graphics.LEFT, so x and y are the top-left corner of
                // each line.
                font.drawString(graphics, rotationMessage[line], x, y, Graphics.TOP | Graphics.LEFT);
                y += lineStep;
            }
            return true;
        }
        // The screen has already been filled, so the warning counts as drawn even if no message
        // text could be produced.
        return true;
    }
    public final void run() {
        destroyed = false;
        exitRequested = false;
        initScreen();
        TextFont font;
        try {
            // Falls back to the first loaded font when font "3" cannot be loaded.
            font = TextFont.load("3", "3");
        } catch (Exception ex) {
            font = fonts[0];
        }
        Device.init(this, font);
        platformMode = Device.resolveMode(platformMode);
        // A blocked platform quits before any resources are loaded.
        if (Device.isBlocked()) {
            NET_Lizard.quit();
            return;
        }
        if (linkUrl == null) {
            linkUrl = Device.getLinkUrl();
        }
        serviceAvailable = Device.isServiceAvailable();
        KeyHandler.init(this, GameUtil.fonts[defaultFontIndex]);
        runStartup();
        if (exitRequested) {
            return;
        }
        detectPointerSupport();
        if (runLoadingScreen()) {
            playIntro();
        }
        if (volumeSupported) {
            runSoundQuestion();
        }
        backdropImage = null;
        titleImage = null;
        showPleaseWait();
        mainMenuOpen = true;
        while (!exitRequested) {
            if (mainMenuOpen) {
                gameState = 1;
                showMainMenu();
            } else if (pauseMenuOpen) {
                gameState = 1;
                showPauseMenu();
            }
            gameState = 2;
            while (playing) {
                // A platform interrupt drops back to the main menu with the frame counter reset.
                if (platformMode && Device.checkInterrupt(mainMenuOpen)) {
                    clearPending();
                    pendingKey = 0;
                    playing = false;
                    mainMenuOpen = true;
                    break;
                }
                // While paused the screen is repainted every 7 ms, but no input is processed and
                // no update runs.
                if (Device.isPaused()) {
                    repaint();
                    serviceRepaints();
                    try {
                        Thread.sleep(7L);
                        continue;
                    } catch (Exception ex) {
                        continue;
                    }
                }
                frameStart = System.currentTimeMillis();
                handleKeyAction();
                if (keyUpFlag) {
                    pendingKey = 0;
                    keyUpFlag = false;
                }
                if (!playing) {
                    break;
                }
                // While the platform is busy the frame skips update, render and both sleeps.
                if (Device.isBusy()) {
                    continue;
                }
                updateGame();
                updateEnd = System.currentTimeMillis();
                updateTime = updateEnd - frameStart;
                renderFrame();
                paintEnd = System.currentTimeMillis();
                drawTime = paintEnd - updateEnd;
                frameDuration = paintEnd - frameStart;
                // This 7 ms sleep is not counted in frameDuration, so a 20 ms frame with frameTime
                // 50 takes about 57 ms in total.
                try {
                    Thread.sleep(7L);
                } catch (Exception ex) {}
                // Keep every frame at least frameTime long.
                if (frameDuration < frameTime) {
                    try {
                        Thread.sleep(frameTime - frameDuration);
                    } catch (Exception ex) {}
                    frameDuration = frameTime;
                }
            }
        }
        stopSound();
        NET_Lizard.quit();
    }
    private static void nextRound(boolean countGame) {
        backdropImage = null;
        resultShown = false;
        // A counted round resets state and increments the slot's counter before play starts.
        // Otherwise restartGame rebuilds the board.
        if (countGame) {
            resetGame();
            levelCounters[gameMode]++;
            loadResources();
            return;
        }
        restartGame();
    }
    private static void showPauseMenu() {
        pauseMenuOpen = true;
        pendingKey = 0;
        clearPending();
        pointerActive = false;
        // Volume is shown in tenths and as 0 when sound is off, so volume 70 shows 7. The on/off
        // toggles store 0 for on and 1 for off.
        pauseMenu[1][2] = soundOn ? volume / 10 : 0;
        pauseMenu[17][2] = hintsEnabled ? 0 : 1;
        pauseMenu[18][2] = vibraOn ? 0 : 1;
        pauseMenu[20][2] = cursorIndex;
        if (!volumeSupported) {
            pauseMenu[13] = removeEntry(pauseMenu[13], 1);
        }
        if (!vibraSupported) {
            pauseMenu[13] = removeEntry(pauseMenu[13], 18);
        }
        pauseMenu[0] = removeEntry(pauseMenu[0], 14);
        int fontSlot = resolveFont(activeFontIndex);
        int fontHeight = fonts[fontSlot].getHeight();
        int itemHeight;
        // Item height is minButtonHeight when set, else one and a half font heights, with a quarter
        // of that as the gap. A 16 px font gives 24 and 6, or a gap of 18 in touch mode.
        int itemGap = (itemHeight = minButtonHeight > 0 ? minButtonHeight : fontHeight + (fontHeight >> 1)) >> 2;
        if (touchMode) {
            itemGap = itemHeight - (itemHeight >> 2);
        }
        int menuWidth;
        // Menu width is the widest item plus padding on both sides, clamped between half and the
        // full screen width.
        if ((menuWidth = wideItemWidth + (margin << 1)) > screenWidth) {
            menuWidth = screenWidth;
        } else if (menuWidth < screenWidth >> 1) {
            menuWidth = screenWidth >> 1;
        }
        int menuX = centerX - (menuWidth >> 1);
        int localMargin = arrowSize + 2;
        int menuHeight;
        int localMenuY;
        // Layout 3 leaves the soft key bar out of the menu height.
        switch (qualityTier) {
            case 3:
                menuHeight = screenHeight - (localMargin << 1);
                localMenuY = menuY - (menuHeight >> 1);
                break;
            default:
                menuHeight = screenHeight - softKeyHeight - (localMargin << 1);
                localMenuY = menuY - (menuHeight >> 1);
                break;
        }
        openMenu(pauseMenu, texts[2], menuX, localMenuY, menuWidth, menuHeight, itemHeight, itemGap, true);
        int repeat = 1;
        // repeat is cleared before each choice, so the menu runs once. The continue in cases 3, 4
        // and 5 skips playing = true, which keeps the playing = false set for the exit.
        while (repeat != 0) {
            int choice = runMenuLoop();
            repeat = 0;
            switch (choice) {
                case 3:
                    playing = true;
                    restartGame();
                    continue;
                case 4:
                    returnToMainMenu();
                    continue;
                case 5:
                    showPleaseWait();
                    playing = false;
                    exitRequested = true;
                    // The slot record is saved before the options record, and both are saved
                    // before resources are freed.
                    saveRecord((byte) 1);
                    saveRecord((byte) 0);
                    clearImages();
                    continue;
                case 15:
                    slideIn = true;
                    break;
                default:
                    break;
            }
            playing = true;
        }
        clearMenu();
        pauseMenuOpen = false;
        pendingKey = 0;
    }
    private static void startSlot(boolean loadSaved) {
        infoShown = false;
        mainMenuOpen = false;
        playing = true;
        clearImages();
        resetGame();
        // A failed load leaves levelCounters as they were. A new game zeroes only this slot's
        // counter.
        if (loadSaved) {
            loadRecord((byte) 1);
        } else {
            levelCounters[gameMode] = 0;
        }
        loadResources();
    }
    private final void fade(int step) {
        if (!fadeEnabled) {
            return;
        }
        if (step > 0) {
            fadeAlpha = 255;
        } else {
            fadeAlpha = 0;
        }
        // step must be nonzero, since with 0 fadeAlpha never leaves 0..255. A positive step fades
        // down from 255 and a negative one up from 0. The last frame is drawn just outside the
        // range: step 51 draws 204, 153, 102, 51, 0 and -51.
        while (fadeAlpha >= 0 && fadeAlpha <= 255) {
            fadeFrameStart = System.currentTimeMillis();
            fadeAlpha -= step;
            renderFrame();
            long currentTimeMillis;
            // Each fade frame is padded to 50 ms, so step 51 lasts about 300 ms.
            if ((currentTimeMillis = System.currentTimeMillis()) - fadeFrameStart < 50L) {
                try {
                    Thread.sleep(50L - (currentTimeMillis - fadeFrameStart));
                } catch (Exception ex) {}
            }
        }
    }
    private void showMainMenu() {
        mainMenuOpen = true;
        Device.checkInterrupt(mainMenuOpen);
        pendingKey = 0;
        clearPending();
        pointerActive = false;
        reloadMenuResources();
        mainMenu[8][2] = soundOn ? volume / 10 : 0;
        mainMenu[9][2] = vibraOn ? 0 : 1;
        mainMenu[33][2] = musicOn ? 1 : 0;
        mainMenu[32][2] = cursorIndex;
        mainMenu[37][2] = hintsEnabled ? 0 : 1;
        if (!volumeSupported) {
            mainMenu[1] = removeEntry(mainMenu[1], 8);
        }
        if (!vibraSupported) {
            mainMenu[1] = removeEntry(mainMenu[1], 9);
        }
        if (!musicSupported) {
            musicOn = false;
            mainMenu[1] = removeEntry(mainMenu[1], 33);
        }
        if (platformMode) {
            int[] anchors = {16};
            mainMenu[0] = insertIntoArray(mainMenu[0], 27, anchors);
        } else {
            mainMenu[0] = removeEntry(mainMenu[0], 27);
        }
        if (linkUrl != null) {
            int[] anchors = {16, 27};
            mainMenu[0] = insertIntoArray(mainMenu[0], 28, anchors);
        }
        if (serviceAvailable) {
            int[] anchors = {16, 27, 28};
            mainMenu[0] = insertIntoArray(mainMenu[0], 43, anchors);
        }
        int slotIndex = 0;
        slotRecordSize = getSlotRecordSize();
        boolean found;
        // Probes slots 0 to 2 and stops at the first saved one. found stays false only when none
        // of the three records exists.
        do {
            found = GameUtil.recordExists(new StringBuffer().append("NLLINES_con").append(slotIndex).toString());
            slotIndex++;
        } while (!found && slotIndex < 3);
        // Offer "continue" entries only when a saved slot exists.
        if (found) {
            if (!platformMode) {
                int[] anchors = {-1};
                mainMenu[0] = insertIntoArray(mainMenu[0], 11, anchors);
                int[] slotAnchors = new int[3];
                // slotAnchors starts as all -1, and each inserted continue entry (39 + slot) is
                // added to it before the next slot is tried.
                for (int index = 0; index < 3; index++) {
                    slotAnchors[index] = -1;
                }
                for (int index = 0; index < 3; index++) {
                    if (GameUtil.recordExists(new StringBuffer().append("NLLINES_con").append(index).toString())) {
                        mainMenu[38] = insertIntoArray(mainMenu[38], 39 + index, slotAnchors);
                        slotAnchors[index] = 39 + index;
                    }
                }
            }
            int[] anchors = {8, 33, 9, 32};
            mainMenu[1] = insertIntoArray(mainMenu[1], 25, anchors);
            // Entries start at index 4, so index - 4 is the zero-based position of the current
            // slot's continue entry, stored in element 3.
            for (int index = 4; index < mainMenu[38].length; index++) {
                if (mainMenu[38][index] - 39 == gameMode) {
                    mainMenu[38][3] = index - 4;
                    break;
                }
            }
        }
        if (extraMenuEnabled) {
            int[] anchors = {11, 16, 27, 28, 6};
            if (extraMenuAlternate) {
                mainMenu[0] = insertIntoArray(mainMenu[0], 31, anchors);
            } else {
                mainMenu[0] = insertIntoArray(mainMenu[0], 15, anchors);
            }
        }
        int fontSlot = resolveFont(activeFontIndex);
        int fontHeight = fonts[fontSlot].getHeight();
        int itemHeight;
        int itemGap = (itemHeight = minButtonHeight > 0 ? minButtonHeight : fontHeight + (fontHeight >> 1)) >> 2;
        if (touchMode) {
            itemGap = itemHeight - (itemHeight >> 2);
        }
        int menuWidth;
        if ((menuWidth = itemWidth + (margin << 1)) > screenWidth) {
            menuWidth = screenWidth;
        } else if (menuWidth < screenWidth >> 1) {
            menuWidth = screenWidth >> 1;
        }
        int menuX = centerX - (menuWidth >> 1);
        int localMargin = arrowSize;
        int headerHeight = 0;
        if (headHeights != null && headHeights[0] > 0) {
            headerHeight = headHeights[0];
        }
        int footer = getSoftKeyBarHeight();
        // Menu height is the screen height minus the header, both margins and the footer.
        int menuHeight = screenHeight - headerHeight - (localMargin << 1) - footer;
        openMenu(mainMenu, texts[1], menuX, headerHeight + localMargin, menuWidth, menuHeight, itemHeight, itemGap, false);
        // The loop ends only when mainMenuOpen is cleared by startSlot, the exit case or the
        // default case.
        while (true) {
            if (!mainMenuOpen) {
                clearMenu();
                return;
            }
            int choice;
            switch (choice = runMenuLoop()) {
                case 12:
                    showHelp(false);
                    continue;
                case 13:
                    showHelp(true);
                    continue;
                case 14:
                    playing = false;
                    mainMenuOpen = false;
                    exitRequested = true;
                    saveRecord((byte) 0);
                    continue;
                case 15:
                case 38:
                    returnToTitle();
                    continue;
                case 20:
                    continue;
                case 22:
                    resetFrameState();
                    // Clearing progress also deletes all three slot records and removes the
                    // continue entries, so the menu matches the storage.
                    mainMenu[1] = removeEntry(mainMenu[1], 25);
                    currentMenu = 1;
                    layoutMenu();
                    for (int index = 0; index < 3; index++) {
                        GameUtil.deleteRecord(new StringBuffer().append("NLLINES_con").append(index).toString());
                    }
                    showStats();
                    KeyHandler.reset();
                    mainMenu[0] = removeEntry(mainMenu[0], 11);
                    continue;
                case 27:
                    releaseResources();
                    continue;
                case 28:
                    resetState();
                    continue;
                case 31:
                    resetToTitle();
                    reloadMenuResources();
                    continue;
                case 34:
                case KEY_POUND:
                case 36:
                    // New-game choices 34 to 36 and continue choices 39 to 41 map straight onto
                    // slots 0 to 2.
                    gameMode = choice - 34;
                    startSlot(false);
                    continue;
                case 39:
                case 40:
                case 41:
                    gameMode = choice - 39;
                    startSlot(true);
                    continue;
                case KEY_STAR:
                    showSplash();
                    continue;
                case 43:
                    openPlatformUrl();
                    continue;
                // Any other choice leaves the menu with both playing and mainMenuOpen false.
                default:
                    playing = false;
                    mainMenuOpen = false;
                    continue;
            }
        }
    }
    // Shows the help text, or the credits when credits is true.
    private static void showHelp(boolean credits) {
        showingCredits = credits;
        byte previousState = gameState;
        // State 13 makes checkSoftKey treat -5 and 5 as soft key 1 while not scrolling. The
        // previous state is restored afterwards.
        gameState = 13;
        int width = screenWidth;
        int lineHeight;
        if ((lineHeight = GameUtil.fonts[activeFontIndex].getHeight()) < minButtonHeight) {
            lineHeight = minButtonHeight;
        }
        int top = lineHeight + tierStep;
        int height = screenHeight - top - softKeyHeight;
        softKeySlide = toFixed(softKeyHeight << 1);
        String textKey;
        if (credits) {
            textKey = "cr";
        } else {
            textKey = "h";
            // Touch mode uses the separate "h1" help text.
            if (touchMode) {
                textKey = new StringBuffer().append(textKey).append("1").toString();
            }
        }
        startTextPanel(textKey, 0, top, width, height, true, false, true, 256, true, false);
        runLoop();
        // Link hits are recorded only for the credits screen.
        if (credits) {
            if (actionFlags[0]) {
                endlessMode = true;
            }
            if (actionFlags[1]) {
                debugLog = true;
            }
        }
        clearArrays();
        gameState = previousState;
        showingCredits = false;
    }
    private static void showInfo() {
        infoShown = true;
        int lines;
        switch (qualityTier) {
            case 3:
            case 4:
                lines = 5;
                break;
            default:
                lines = 4;
                break;
        }
        // Panel height is whole lines including lineGap: 4 lines of a 14 px font with gap 2 give
        // 64. Layouts 3 and 4 use 5 lines.
        int height = (fonts[defaultFontIndex].getHeight() + fonts[defaultFontIndex].lineGap) * lines;
        int width = screenWidth;
        int left = screenWidth - width >> 1;
        int top = screenHeight - height - softKeyHeight;
        String text = "";
        // The list may reopen on its stored slot (a mode played before): that mode's text shows.
        int textIndex = infoTextIndex + menuSlot;
        // Every line, including the last, is followed by CRLF.
        for (int line = 0; line < texts[textIndex].length; line++) {
            text = new StringBuffer().append(text).append(texts[textIndex][line]).append("\r\n").toString();
        }
        startTextPanel(text, left, top, width, height, true, true, true, 128, false, true);
        backdropImage = null;
    }

    // Runs the intro progress animation until the bar reaches a quarter of the screen width.
    private void playIntro() {
        // The splash and the bar are painted in state 16 only.
        gameState = 16;
        introProgress = 0;
        progressFrame = 0;
        // The bar grows toward a quarter of the width in 40 equal fixed-point steps. Each step is
        // paced to at least 100 ms, so the intro lasts about four seconds.
        progressTarget = screenWidth >> 2;
        progressStep = toFixed(progressTarget) / 40;
        try {
            splashImage = GameUtil.loadImage(GameUtil.decodeName(splashName));
        } catch (Exception ex) {}
        long lastTime = System.currentTimeMillis();
        // On a screen narrower than 4 pixels the target is 0 and the loop does not run.
        while (fromFixed(introProgress) < progressTarget) {
            runStartupStep(progressFrame);
            renderFrame();
            try {
                Thread.sleep(7L);
            } catch (Exception ex) {}
            introProgress += progressStep;
            progressFrame++;
            long now;
            if ((now = System.currentTimeMillis()) - lastTime < 100) {
                try {
                    Thread.sleep(100 - (now - lastTime));
                } catch (Exception ex) {}
            }
            lastTime = System.currentTimeMillis();
        }
        // Jumps to the full width once the loop ends, and drops the splash image so it can be
        // collected.
        introProgress = toFixed(screenWidth);
        splashImage = null;
    }
    private void renderFrame() {
        // While hidden, nothing is painted. The 33 ms sleep keeps the callers' loops from
        // spinning.
        if (hidden) {
            try {
                Thread.sleep(33L);
                return;
            } catch (Exception ex) {
                return;
            }
        }
        processVibration();
        landscape = screenWidth > screenHeight;
        repaint();
        // Blocks until the paint has run, so one frame is drawn per call.
        serviceRepaints();
        try {
            Thread.sleep(1L);
            return;
        } catch (Exception ex) {
            return;
        }
    }
    // Looks for a run of characters of pattern inside text.
    private static boolean containsText(String text, String pattern, boolean ignoreCase) {
        // A null argument or an empty pattern returns false.
        if (text != null && pattern != null) {
            if (text.length() < pattern.length()) {
                return false;
            }
            int matched = 0;
            for (int pos = 0; pos < text.length() && matched < pattern.length(); pos++) {
                if (charsMatch(text.charAt(pos), pattern.charAt(matched), ignoreCase)) {
                    matched++;
                    if (matched >= pattern.length()) {
                        return true;
                    }
                } else {
                    pos -= matched;
                    matched = 0;
                }
            }
            return false;
        }
        return false;
    }
    private static void showConfirmDialog() {
        confirmDialogShown = true;
        showMessage(17);
        confirmDialogShown = false;
    }
    // Falls back to the text font when the requested font is not loaded.
    public static int resolveFont(int fontIndex) {
        // Only the title and text slots fall back. Any other index is returned even if its font is
        // null.
        if ((fontIndex == activeFontIndex || fontIndex == defaultFontIndex) && fonts[fontIndex] == null) {
            fontIndex = defaultFontIndex;
        }
        return fontIndex;
    }
    private static void updateSlider() {
        sliderPosition = softKeyWidth;
        if (scrollMax - scrollMin != 0) {
            // scrollPosition holds 8 fraction bits. With min 0, max 100, start 10, end 210 and
            // position 50<<8, the slider sits 100 pixels past softKeyWidth.
            sliderPosition += ((scrollPosition >> 8) - scrollMin) * (sliderEnd - softKeyHeight) / (scrollMax - scrollMin);
        }
    }
    private static void setSoundVolume(int volume) {
        SoundPlayer.volume = volume;
        SoundPlayer.applyVolume();
    }
    public final void showNotify() {
        hidden = false;
        // Stage 1 moves to 2 when the canvas becomes visible again. Sound waits until the stage is
        // back at 0.
        if (resumeStage == 1) {
            resumeStage++;
        }
        super.showNotify();
    }
    private static void logMemory() {
        // Runs the collector first so the free figure is not inflated by garbage.
        Runtime.getRuntime().gc();
        freeMemory = Runtime.getRuntime().freeMemory();
        // Total memory is sampled only on the first call and reused afterwards.
        if (!totalMemoryKnown) {
            totalMemory = Runtime.getRuntime().totalMemory();
            totalMemoryKnown = true;
        }
        long used = totalMemory - freeMemory;
        System.out.println(new StringBuffer().append("U: ").append(used).append(" = T: ").append(totalMemory).toString());
    }
    private static int[] shuffledCopy(int count, int[] source) {
        int[] shuffled = new int[count];
        // count must not exceed source.length, or the copy throws.
        System.arraycopy(source, 0, shuffled, 0, count);
        int length = shuffled.length;
        for (int i = 0; i < length - 1; i++) {
            int tmp = shuffled[i];
            // The swap partner is drawn with a lower bound of i + 1, always from later positions.
            int swap = GameUtil.randomInt(i + 1, length - 1);
            shuffled[i] = shuffled[swap];
            shuffled[swap] = tmp;
        }
        return shuffled;
    }
    private static void playEffect(int effect) {
        // Indices at or above effectCount are ignored. effectCount itself is the slot used by
        // playDefaultEffect.
        if (effect >= effectCount) {
            return;
        }
        playSound(effect, false);
    }
    private static void stopSound() {
        SoundPlayer.stop();
    }
    private static void playDefaultEffect() {
        if (!hidden && resumeStage == 0) {
            playSound(effectCount, true);
            return;
        }
    }
    private static void releaseSound() {
        SoundPlayer.release();
    }
    private static void playMusic() {
        // Sound is skipped while hidden or while resumeStage is not 0.
        if (!hidden && resumeStage == 0) {
            if (musicBlocked) {
                return;
            }
            if (musicOn) {
                // The sound table and the preloaded sounds are set up only on first use.
                if (SoundPlayer.soundPaths == null) {
                    SoundPlayer.init(NET_Lizard.canvas);
                    if (SoundPlayer.preloadedSounds == null) {
                        SoundPlayer.preloadSounds();
                    }
                }
                // Checked again because loading may take long enough for the canvas to be hidden
                // meanwhile.
                if (!hidden) {
                    SoundPlayer.play(musicTrack);
                }
            }
            return;
        }
    }
    private static void playEffectIfValid(int effect) {
        if (effect >= 0) {
            playEffect(effect);
        }
    }
    private static void showStats() {
        runStatsScreen();
    }
    // Shows the text block with the given index in a sliding dialog and waits until it is closed.
    private static void showMessage(int textIndex) {
        // The state is saved here and restored after the loop, so the dialog returns to whatever
        // screen opened it.
        previousState = gameState;
        gameState = 6;
        dialogShown = true;
        preloadSpriteGroup(6, false);
        loadMarkers(6);
        dialogOffset = screenWidth;
        dialogCloseOffset = 0;
        int lineCount = texts[textIndex].length;
        String message = "";
        for (int line = 0; line < lineCount; line++) {
            // Lines are joined with CRLF, and there is no separator before the first line.
            String prefix = new StringBuffer().append(message).append(line == 0 ? "" : "\r\n").toString();
            message = new StringBuffer().append(prefix).append(texts[textIndex][line]).toString();
        }
        // The width of "0" serves as the padding unit.
        dialogPad = fonts[defaultFontIndex].stringWidth("0");
        panelWidth = screenWidth - margin;
        panelInnerWidth = panelWidth - (dialogPad << 1);
        includeFirstLine = true;
        setTextLines(message, false);
        dialogTextHeight = textHeight;
        dialogHeight = dialogTextHeight + (dialogPad << 1);
        // Confirm dialogs get no button row. Others reserve one at least minButtonHeight tall.
        if (!confirmDialogShown) {
            int buttonHeight;
            if ((buttonHeight = fonts[activeFontIndex].getHeight()) < minButtonHeight) {
                buttonHeight = minButtonHeight;
            }
            dialogHeight += buttonHeight + dialogPad;
        }
        // The subtraction binds before the shift, so this centres the box.
        panelX = screenWidth - panelWidth >> 1;
        panelY = screenHeight - dialogHeight >> 1;
        dialogTextX = panelX + dialogPad;
        textTop = panelY + dialogPad;
        int step;
        // The slide moves a quarter of the width per frame, at least 1 pixel, so opening or
        // closing takes about four frames.
        if ((step = screenWidth >> 2) < 1) {
            step = 1;
        }
        int closing = 0;
        // Blocks the calling thread until the state leaves 6.
        while (gameState == 6) {
            try {
                if (dialogOffset > 0) {
                    dialogOffset -= step;
                    if (dialogOffset <= 0) {
                        dialogOffset = 0;
                        playEffectIfValid(10);
                    }
                }
                if (closing != 0) {
                    int endOffset = -screenWidth;
                    if (dialogCloseOffset > endOffset) {
                        // Once closing starts, the box slides off to the left. It reaches
                        // -screenWidth, and then state 0 ends the loop.
                        dialogOffset -= step;
                        if (dialogOffset <= endOffset) {
                            dialogOffset = endOffset;
                            gameState = 0;
                        }
                    }
                }
                NET_Lizard.canvas.renderFrame();
                switch (pendingKey) {
                    case -7:
                    case -6:
                    case -5:
                    case KEY_NUM5:
                        if (closing == 0) {
                            closing = 1;
                            if (confirmDialogShown) {
                                // On a confirm dialog the -7 key answers no and the other closing
                                // keys answer yes.
                                confirmed = pendingKey != -7;
                            }
                        }
                        // Cleared so one press is not handled twice.
                        pendingKey = 0;
                        break;
                    default:
                        break;
                }
                Thread.sleep(50L);
            } catch (Exception ex) {}
        }
        dialogShown = false;
        gameState = previousState;
    }
    private static void accumulateStats() {
        int max = 999999;
        // Expects both stat arrays to hold at least 20 entries. Values are capped at 999999.
        for (int i = 0; i < 20; i++) {
            switch (i) {
                case 5:
                    // Entry 5 is added without the cap.
                    stats[i] += gameStats[i];
                    break;
                case 6:
                    // Entry 6 counts calls and ignores its increment.
                    stats[i]++;
                    if (stats[i] > max) {
                        stats[i] = max;
                    }
                    break;
                default:
                    stats[i] += gameStats[i];
                    if (stats[i] > max) {
                        stats[i] = max;
                    }
                    break;
            }
        }
    }
    private static void loadStatsScreen() {
        previousState = gameState;
        loading = true;
        gameState = 5;
        startProgress(2, 0, screenHeight - statusBarHeight, screenWidth, statusBarHeight, texts[0][6]);
        advanceProgress(1);
        // The level is reset and built only when it is not already loaded.
        if (!lowMemory) {
            loadHeads(-1);
            loadStarsBg();
        }
        advanceProgress(1);
        loadLoadImage();
        advanceProgress(1);
        layoutStatsList(playing);
        // Switches to state 19 once the list is laid out; loading stays true until then.
        gameState = 19;
        resetMessage();
        loading = false;
    }
    // Draws a half-transparent pixel and checks whether the result was blended.
    private boolean supportsAlphaBlending() {
        // The result is cached: -1 means not yet tested, 0 means no, 1 means yes.
        if (alphaSupport < 0) {
            alphaSupport = 0;
            try {
                Image image;
                Graphics graphics;
                (graphics = (image = Image.createImage(1, 1)).getGraphics()).setColor(16777215);
                graphics.fillRect(0, 0, 1, 1);
                BaseCanvas.fillAlpha(graphics, 0, 0, 1, 1, 0, 127);
                int[] pixel = new int[1];
                image.getRGB(pixel, 0, 1, 0, 0, 1, 1);
                int blue;
                // A real blend of the half-transparent fill over white leaves the blue channel
                // near the middle. Values from 96 to 160 count as blended.
                if ((blue = pixel[0] & 0xff) > 96 && blue < 160) {
                    alphaSupport = 1;
                }
                // Blending also needs the display to report more than two alpha levels.
                if (alphaSupport > 0 && Display.getDisplay(NET_Lizard.midlet).numAlphaLevels() > 2) {
                    alphaSupport = 1;
                } else {
                    alphaSupport = 0;
                }
            } catch (Exception ex) {
                alphaSupport = 0;
            }
        }
        if (alphaSupport > 0) {
            return true;
        }
        return false;
    }
    private boolean hasDeviceQuirk() {
        if (deviceQuirk < 0) {
            deviceQuirk = 0;
            if (containsText("LG_240x320", "Fly", false)) {
                deviceQuirk = 1;
            }
        }
        if (deviceQuirk > 0) {
            return true;
        }
        return false;
    }
    private static boolean isPointerOver(int x, int y, int width, int height) {
        // Right and bottom edges are exclusive.
        if (pointerActive && pointerX >= x && pointerX < x + width && pointerY >= y && pointerY < y + height) {
            return true;
        }
        return false;
    }
    // True when a short tap both started and ended inside the rectangle.
    public static final boolean isTapped(int x, int y, int width, int height) {
        if (pointerReleased && pressX >= x && pressX < x + width && pressY >= y && pressY < y + height && pointerX >= x && pointerX < x + width && pointerY >= y
                && pointerY < y + height && Math.abs(pointerX - pressX) <= 10 && Math.abs(pointerY - pressY) <= 10 && releaseTime - pressTime <= 410L) {
            return true;
        }
        return false;
    }
    public static final boolean isPressedIn(int x, int y, int width, int height) {
        if (pointerActive && pointerPressed && pressX >= x && pressX < x + width && pressY >= y && pressY < y + height) {
            return true;
        }
        return false;
    }
    private boolean supportsPointer() {
        try {
            // Any Throwable, including errors, counts as no pointer support.
            return hasPointerEvents();
        } catch (Exception ex) {
            return false;
        } catch (Throwable ex) {
            return false;
        }
    }
    private static void startFrameTimer() {
        frameTimerStart = System.currentTimeMillis();
    }
    // Sleeps for what is left of the given frame time.
    private static void waitFrame(long frameTime) {
        try {
            // Always yields for 7 ms, even when the frame is already late.
            Thread.sleep(7L);
        } catch (Exception ex) {}
        frameNow = System.currentTimeMillis();
        if (frameNow - frameTimerStart < frameTime) {
            try {
                // With a 50 ms frame and 30 ms elapsed, this sleeps the remaining 20 ms.
                Thread.sleep(frameTime - frameNow + frameTimerStart);
            } catch (Exception ex) {}
        }
        // frameTimerStart takes the time read before the second sleep, so that sleep counts toward the
        // next frame.
        frameTimerStart = frameNow;
    }
    private static final void handlePointer(int x, int y, boolean pressed, boolean released, boolean dragged) {
        if (pressed || dragged) {
            // The first event after no pointer has been seen is treated as a press, even when it
            // is a drag.
            if (!pointerSeen) {
                pressed = true;
            }
            pointerSeen = true;
            pointerX = x;
            pointerY = y + pointerYOffset;
            // The offset persists across events and is adjusted so pointerY stays within 0 and
            // screenHeight - 1.
            if (pointerY < 0) {
                pointerYOffset += -pointerY;
                pointerY = y + pointerYOffset;
            }
            try {
                int maxY;
                if ((maxY = screenHeight - 1) > 0 && pointerY > maxY) {
                    pointerYOffset -= pointerY - maxY;
                    pointerY = y + pointerYOffset;
                }
            } catch (Exception ex) {}
            if (pressed) {
                pointerActive = true;
                pointerCancelled = false;
                pointerTapped = false;
                pointerPressed = true;
            }
            if (pressed) {
                pressX = pointerX;
                pressY = pointerY;
                pressTime = System.currentTimeMillis();
            }
            updateMusic();
        }
        if (released) {
            pointerReleased = true;
            releaseTime = System.currentTimeMillis();
            // A cancelled gesture deactivates the pointer and never counts as a tap.
            if (pointerCancelled) {
                pointerActive = false;
                return;
            }
            pointerTapped = true;
        }
    }
    // Vibrates for the pending feedback requests and clears them.
    private void processVibration() {
        if (hasDeviceQuirk()) {
            return;
        }
        if (vibrateMove || vibrateTap || vibrateSelect || vibrateLong) {
            // Priority is long (130 ms), then select (77 ms), then the 36 ms default.
            int duration = 36;
            if (vibrateSelect) {
                duration = 77;
            }
            if (vibrateLong) {
                duration = 130;
            }
            if (vibraOn) {
                try {
                    SoundPlayer.vibrate(duration);
                } catch (Exception ex) {}
            }
            // Requests are cleared even when vibration is switched off, so they do not pile up.
            vibrateLong = false;
            vibrateSelect = false;
            vibrateTap = false;
            vibrateMove = false;
        }
    }
    // Counts how many items of the current menu fit into the menu area and centres them.
    private static void layoutMenu() {
        fittingItems = 0;
        menuScroll = 0;
        // Starting at minus the spacing leaves no gap after the last item. With height 20, spacing
        // 4 and area 100, four items fit, offset ends at 92, and the block starts 4 pixels down.
        int offset = -itemSpacing;
        int stride = itemHeight + itemSpacing;
        int itemCount = menus[currentMenu][2];
        int areaHeight = menuAreaHeight;
        int count = 0;
        while (offset + stride <= areaHeight && count < itemCount) {
            count++;
            offset += stride;
            fittingItems++;
        }
        visibleItems = fittingItems;
        menuAreaTop = menuBaseY + (areaHeight - offset >> 1);
        menuViewHeight = offset;
        if (menuSlot >= visibleItems) {
            // Scrolls just far enough to keep the selected item visible.
            menuScroll = (byte) (menuSlot - visibleItems + 1);
        }
        if (itemCount > visibleItems) {
            menuScrollable = true;
            return;
        }
        menuScrollable = false;
    }
    private static void drawMenuItem(Graphics graphics, int x, int y, int item, boolean highlighted) {
        int textIndex = menuItemText(item);
        String label = textIndex >= 0 ? menuTexts[textIndex] : null;
        int indent = itemIndent;
        int sideMargin = margin;
        int maxWidth = screenWidth - (sideMargin << 1) - (indent << 2);
        int width;
        // The width is at least screenWidth - sideReserve but never more than maxWidth. The upper
        // bound wins.
        if ((width = isPauseMenu ? wideItemWidth : itemWidth) < screenWidth - sideReserve) {
            width = screenWidth - sideReserve;
        }
        if (width > maxWidth) {
            width = maxWidth;
        }
        itemBoxWidth = width + (sideMargin << 1);
        int left = indent;
        // The selected item is indented three times, its neighbours twice and others once, before
        // the animated shifts are applied.
        if (item == menuSlot) {
            left += indent << 1;
        } else if (item == menuSlot - 1 || item == menuSlot + 1) {
            left += indent;
        }
        if (item == menuSlot) {
            left -= fromFixed(itemShifts[0]);
        }
        if (item == menuSlot - 1 || item == menuSlot + 1) {
            if (item == previousItem) {
                left += fromFixed(itemShifts[1]);
            } else {
                left -= fromFixed(itemShifts[1]);
            }
        }
        if ((item == previousItem - 1 || item == previousItem + 1) && (item == menuSlot - 2 || item == menuSlot + 2)) {
            left += fromFixed(itemShifts[2]);
        }
        drawButton(graphics, left + (itemBoxWidth >> 1), y + (itemHeight >> 1), itemBoxWidth, itemHeight, highlighted);
        if (textIndex >= 0) {
            GameUtil.drawText(graphics, fonts[menuItemFontIndex], label, left + sideMargin, y, width, itemHeight, highlighted, left + sideMargin, y + (itemHeight >> 1), 6);
        }
        menuEdge = menuLeft + menuWidth;
        if (isPressedIn(left, y, itemBoxWidth, itemHeight) && menuSlot != item) {
            menuSlot = item;
            if (infoShown) {
                showTextPage(menuSlot);
            }
        }
        if (isTapped(left, y, itemBoxWidth, itemHeight)) {
            if (isLinkType(menuSlot)) {
                // On an item with a submenu, a tap that began right of the menu area always sends
                // 54.
                if (pressX >= menuLeft + menuWidth) {
                    pendingKey = KEY_NUM6;
                    vibrateSelect = true;
                    return;
                }
                pendingKey = soundOn ? KEY_NUM4 : KEY_NUM6;
                vibrateSelect = true;
            } else {
                pendingKey = KEY_NUM5;
                vibrateSelect = true;
            }
        }
    }
    // Returns the text index shown for a menu item, or a negative value when it has none.
    private static int menuItemText(int item) {
        // Item entries start at index 4 of a menu row.
        int target = menus[currentMenu][item + 4];
        int textIndex = -1;
        if (menus.length <= target) {
            // A target past the end of the table yields its negation cut to a byte, and no text is
            // drawn.
            return (byte) -target;
        }
        switch (menus[target][0]) {
            case 1:
                textIndex = menus[target][1];
                break;
            case 2:
                // Type 2 reads the slot at its own entry 2 plus 4.
                textIndex = menus[target][menus[target][2] + 4];
                break;
            case 3:
                textIndex = menus[target][1];
                break;
            default:
                break;
        }
        return textIndex;
    }
}
