import javax.microedition.lcdui.Image;

public final class GameCanvas
extends BaseCanvas
implements Runnable {
    public static int stateCode;
    public static int[][] sprites;
    public static int cellSize;
    public static boolean optionEnabled;
    public static byte defaultFontIndex;
    public static int[][] board;
    public static boolean fullVersion;
    public static boolean musicAvailable = true;
    public static boolean pendingUpdate;
    public static boolean stateChanged;
    public static final int[] offsetTable;
    public static final int[] valueTable;
    public static int activeSlot;
    private static int mmMusicId;
    private static int midiMusicId;
    public static int modeIndex;
    public static int itemCount;
    public static boolean dirty;
    public static int selectionIndex;
    public static int[] indexList;
    public static int[] imageCounts;
    public static int[] orderList;
    public static int[] columnWidths;
    public static int baseValue;
    public static int limitValue;
    public static int arrowY;
    public static Image overlayImage;
    public static int stepValue;
    public static int[][] gridTable;
    public static int extraWidth;
    public static boolean layoutReady;
    public static boolean compactLayout;
    public static boolean actionPressed;
    public static boolean aiEnabled;
    public static boolean loadPending;
    public static boolean fireAction;
    public static boolean arraysReady;
    public static boolean winLoseReady;
    public static int[] buttonWidths;
    public static int[][] pendingQueue;
    public static int gridCols;
    public static int emptyCell;
    public static Image[] tileImages;
    public static int[][] bulletList;
    public static int lastX;
    public static int bottomMargin;
    public static int advanceTick;
    public static int bgX;
    public static int bgY;
    public static StringBuffer loadOptions;
    public static int idleTicks;
    public static int resumeState;
    public static int confirmState;
    public static int timerValue;
    public static int[] cellStates;
    public static int[] bonusTimers;
    public static int pieceSize;
    public static boolean drawPending;
    public static int textSpacing;
    public static int borderWidth;
    public static Image digitsImage;
    public static int digitWidth;
    public static int[] levelPoints;
    public static int cursorIndex;
    public static int cameraX;
    public static int cameraY;
    public static int margin;
    public static int[][] doors;
    public static GameFont[] fonts;
    public static Image logoImage;
    public static int logoWidth;
    public static boolean running;
    public static int[] edgeHeights;
    private static int screenHeight;
    private static int menuY;
    public static long elapsedMs;
    public static int labelCount;
    public static int rowHeight;
    public static int labelGap;
    public static Image arrowImage;
    public static int areaBottom;
    public static int areaEnd;
    public static Image[] iconSet;
    public static int iconSpacing;
    public static int[] minWidths;
    public static int colGap;
    public static Image[] barImages;
    public static int barOffset3;
    public static int[] colWidths;
    public static int[] colX;
    public static int labelY;
    public static int[] minuteDigits;
    public static int[] secondDigits;
    public static int rows;
    public static int cols;
    public static int maxScore;
    public static boolean demoMode;
    public static boolean hidden;
    public static int rowCount;
    public static int itemWidth2;
    public static byte fontSizeMode;
    public static byte gameState;
    public static int buttonHeight;
    public static int pad2;
    public static int gapSize;
    public static int fitRows;
    public static int totalHeight;
    public static int[] widthOverride;
    public static int[] heightOverride;
    public static int bottomBound;
    public static int startLevel;
    public static int itemsPerRow;
    public static int itemW;
    public static int scoreRowWidth;
    public static String titleText;
    public static int bannerHeight;
    public static Image titleIcon;
    public static int titleIconW;
    public static int titleIconH;
    public static int bannerWidth;
    public static int bannerY;
    public static String[] itemLabels;
    public static int dialogWidth;
    public static int dialogX;
    public static int dialogY;
    public static Image backgroundImage2;
    public static int borderPx;
    public static int cursorPad;
    public static int buttonImageWidth;
    public static int pauseCode;
    public static Image[] frameImages;
    public static int itemGap;
    public static int frameHeight;
    public static int itemHeight2;
    public static long holdStart;
    public static String[] valueText;
    public static int valueHeight;
    public static int[] defaultValues;
    public static int[] scoreSlots;
    public static int[] currentValues;
    public static int[] valueWidths;
    public static Image logoImage2;
    public static int valueIconPad;
    public static int leftColX;
    public static int rightColX;
    public static int titleLineH;
    public static int fieldH;
    public static int offsetY;
    public static int acceleration;
    public static int scrollOffsetY;
    public static int pageIndex;
    public static int maxPosition;
    public static int listStart;
    public static int listEnd;
    public static int listBottom;
    public static int listStartY;
    public static String[][] strings;
    public static long bonusTimeLeft;
    public static long bonusTimeMax;
    private static long idleSince;
    public static int tick;
    public static int[][] levelData;
    public static int currentMenu;
    private static int screenWidth;
    private static int areaHeight;
    private static int thirdWidth;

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
        mmMusicId = GameCanvas.countAudioFiles("/mm");
        midiMusicId = GameCanvas.countAudioFiles("/");
        // The full version flag depends only on audio under "/mm". Music counts as available if
        // any of the three sources is found.
        fullVersion = mmMusicId != 0;
        if (GameUtil.TextWrapper.getSize("/mm.mid") > 0 || midiMusicId != 0 || mmMusicId != 0) {
            musicAvailable = true;
        } else {
            musicAvailable = false;
        }
    }

    private static void startGame() {
        GameCanvas.restartEngine();
        GameCanvas.demoMode = true;
        GameCanvas.running = false;
        saveState((byte)1);
        GameCanvas.clearImages();
    }

    public final void hideNotify() {
        hidden = true;
        GameCanvas.pauseCode = 1;
        if (holdStart != 0L) {
            holdStart = 0L;
        }
        // Only a running game with actionPressed false has its idle timer reset. If the device
        // cannot resume, the game stops and a redraw is flagged.
        if (GameCanvas.running && !GameCanvas.actionPressed) {
            GameCanvas.idleSince = 0L;
            if (!Device.canResume()) {
                drawPending = true;
                GameCanvas.running = false;
            }
        }
        GameCanvas.resumeAudio();
        super.hideNotify();
    }

    private void initScreen() {
        GameCanvas.screenWidth = getWidth();
        GameCanvas.screenHeight = getHeight();
        // A 240x320 screen gives areaHeight 120, thirdWidth 80 and menuY 160.
        GameCanvas.areaHeight = GameCanvas.screenWidth >> 1;
        GameCanvas.thirdWidth = GameCanvas.screenWidth / 3;
        GameCanvas.menuY = GameCanvas.screenHeight >> 1;
        GameUtil.initCanvas(this, GameCanvas.screenWidth, GameCanvas.screenHeight);
        // fonts is taken from GameUtil only after initCanvas has the canvas size.
        GameCanvas.fonts = GameUtil.fonts;
    }

    private static int getSpacing() {
        return 6;
    }

    private static int getButtonHeight() {
        // With a button image, its fixed size is used. Otherwise the height is the font height
        // plus cursorPad on both sides.
        return backgroundImage2 != null ? GameCanvas.borderPx : fonts[defaultFontIndex].getHeight() + (GameCanvas.cursorPad << 1);
    }

    private static int getLabelWidth(int index, int col) {
        return backgroundImage2 != null ? GameCanvas.buttonImageWidth : fonts[defaultFontIndex].getStringWidth(GameCanvas.getLabelText(index, col)) + (GameCanvas.cursorPad << 1);
    }

    private static String getLabelText(int index, int col) {
        // In gameState 3 the text comes from strings[0] by column, offset by 2. Otherwise it comes
        // from strings[9] by index.
        return gameState == 3 ? strings[0][col + 2] : strings[9][index];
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
        // This shares the loadOptions buffer and the digit arrays, so it is not reentrant. The
        // returned String is a separate copy made by toString.
        GameCanvas.loadOptions.setLength(0);
        GameCanvas.loadOptions.append(GameCanvas.minuteDigits[0]);
        GameCanvas.loadOptions.append(GameCanvas.minuteDigits[1]);
        GameCanvas.loadOptions.append(":");
        GameCanvas.loadOptions.append(GameCanvas.secondDigits[0]);
        GameCanvas.loadOptions.append(GameCanvas.secondDigits[1]);
        return GameCanvas.loadOptions.toString();
    }

    /**
     * pieceSize must be at least 11, since slot 10 is written.
     */
    private static void initCells() {
        int cellIndex = 0;
        GameCanvas.board = new int[GameCanvas.rows][GameCanvas.cols];
        GameCanvas.sprites = new int[cols * rows][pieceSize];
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
                GameCanvas.sprites[cellIndex][1] = col;
                GameCanvas.sprites[cellIndex][2] = row;
                GameCanvas.sprites[cellIndex][3] = GameCanvas.remove(x);
                GameCanvas.sprites[cellIndex][4] = GameCanvas.remove(y);
                // Slots 9 and 10 get a magnitude of 16 to 32 times the screen size, with a random
                // sign. A 240-wide screen gives 3840 to 7680.
                GameCanvas.sprites[cellIndex][9] = GameUtil.randomInt(wBound, wBound << 1);
                if (GameUtil.randomInt(0, 1) == 0) {
                    GameCanvas.sprites[cellIndex][9] = -GameCanvas.sprites[cellIndex][9];
                }
                GameCanvas.sprites[cellIndex][10] = GameUtil.randomInt(hBound, hBound << 1);
                if (GameUtil.randomInt(0, 1) == 0) {
                    GameCanvas.sprites[cellIndex][10] = -GameCanvas.sprites[cellIndex][10];
                }
                // Slot 5 starts equal to the cell's own index.
                GameCanvas.sprites[cellIndex][5] = cellIndex;
                ++cellIndex;
                x += GameCanvas.cellSize;
            }
            y += GameCanvas.cellSize;
        }
    }

    private static void initCenter() {
        // Integer halves round down, so 7 columns give 3.
        cameraX = cols >> 1;
        cameraY = rows >> 1;
        GameCanvas.updateHeroPosition(true);
    }

    private static void initFireSlots() {
        // Creates one zeroed six-int entry per board cell.
        GameCanvas.doors = new int[cols * rows][6];
    }

    private static void layoutPanels() {
        int optCellWidth;
        colGap = fonts[defaultFontIndex].getStringWidth("0") >> 1;
        int marginH = GameCanvas.measureText("0", digitsImage, digitWidth, GameCanvas.textSpacing) >> 1;
        // Keeps at least one pixel of side margin even for very narrow digits.
        if (marginH < 1) {
            marginH = 1;
        }
        if ((optCellWidth = GameCanvas.measureText("00", digitsImage, digitWidth, GameCanvas.textSpacing)) < minWidths[0]) {
            optCellWidth = minWidths[0];
        }
        colWidths[0] = optCellWidth + (marginH << 1);
        GameCanvas.itemWidth2 = optCellWidth = logoImage != null ? logoWidth : buttonWidths[0];
        if (GameCanvas.fontSizeMode == 4) {
            GameCanvas.itemWidth2 += optCellWidth / 3;
        }
        if ((optCellWidth = GameCanvas.itemWidth2 * GameCanvas.rowCount) < minWidths[2]) {
            optCellWidth = minWidths[2];
        }
        colWidths[2] = optCellWidth + (marginH << 1);
        // The middle column gets what is left after the outer columns and labelCount + 1 gaps.
        // Example: 240 - 30 - 80 - 4 * 4 = 114.
        colWidths[1] = GameCanvas.screenWidth - colWidths[0] - colWidths[2] - (labelCount + 1) * colGap;
        // colX holds column centres. The first sits one gap plus half its width from the left
        // edge, and each next one is half of both widths plus a gap further along.
        for (int c = 0; c < labelCount; ++c) {
            if (c == 0) {
                colX[c] = colGap + (colWidths[c] >> 1);
                continue;
            }
            colX[c] = colX[c - 1] + (colWidths[c - 1] >> 1) + colGap + (colWidths[c] >> 1);
        }
        int b = GameCanvas.orDefaultHeight(digitsImage, borderWidth);
        int logoHeight = barImages != null && barImages[0] != null ? GameCanvas.barImages[0].getHeight() : 0;
        // On a 176x220 screen the logo height is halved first.
        if (GameCanvas.screenWidth == 176 && GameCanvas.screenHeight == 220) {
            logoHeight >>= 1;
        }
        switch (GameCanvas.fontSizeMode) {
            case 4: {
                // Scales the logo height to five eighths, so 40 becomes 20 + 5 = 25.
                logoHeight = (logoHeight >> 1) + (logoHeight >> 3);
                break;
            }
            default: {
                break;
            }
        }
        if (arrowImage != null) {
            GameCanvas.areaEnd = GameCanvas.areaBottom;
            int h2 = b;
            if (GameCanvas.iconSet != null) {
                h2 += GameCanvas.iconSpacing;
            }
            // With the arrow image the area is split into equal rows. Without a logo there are
            // four rows and the labels start two rows down; with a logo there are three rows below
            // it.
            if (logoHeight <= 0) {
                GameCanvas.rowHeight = (GameCanvas.areaEnd - h2) / 4;
                GameCanvas.labelGap = GameCanvas.rowHeight + GameCanvas.rowHeight;
            } else {
                GameCanvas.rowHeight = (GameCanvas.areaEnd - (h2 + logoHeight)) / 3;
                GameCanvas.labelGap = logoHeight + GameCanvas.rowHeight;
            }
        } else {
            // One eighth of the digit height, at least 1, is the spacing. areaEnd then grows to
            // hold the label gap, the digits, one spacing and, if present, the icon row.
            GameCanvas.rowHeight = b >> 3;
            if (GameCanvas.rowHeight < 1) {
                GameCanvas.rowHeight = 1;
            }
            GameCanvas.labelGap = logoHeight > 0 ? logoHeight : GameCanvas.rowHeight;
            GameCanvas.areaEnd = GameCanvas.labelGap + b + GameCanvas.rowHeight;
            if (GameCanvas.iconSet != null) {
                GameCanvas.areaEnd += GameCanvas.iconSpacing + GameCanvas.rowHeight;
            }
        }
        // labelY is the vertical centre of the digit strip of height b.
        GameCanvas.labelY = GameCanvas.labelGap + (b >> 1);
        for (int c = 0; c < GameCanvas.labelCount; ++c) {
            GameCanvas.cellStates[c] = GameCanvas.remove(GameCanvas.areaEnd);
        }
        int h = GameCanvas.getButtonHeight();
        // Shift binds looser than minus, so this is (screenWidth - advanceTick) / 2, the offset
        // that centres a width of advanceTick.
        GameCanvas.bgX = GameCanvas.screenWidth - GameCanvas.advanceTick >> 1;
        // Centres a button of height h between areaEnd and the bottom margin.
        GameCanvas.bgY = GameCanvas.areaEnd + (GameCanvas.screenHeight - GameCanvas.areaEnd - GameCanvas.bottomMargin - h >> 1);
        GameCanvas.compactLayout = false;
        // If centring puts the button past the bottom margin, it goes right under the area instead
        // and compactLayout records that.
        if (GameCanvas.bgY > GameCanvas.screenHeight - h - GameCanvas.bottomMargin) {
            GameCanvas.bgY = GameCanvas.areaEnd;
            GameCanvas.compactLayout = true;
        }
        // Any overflow that remains moves both the button and the labels up by barOffset3.
        // barOffset3 is only written here, and otherwise it keeps its previous value.
        if (GameCanvas.bgY > GameCanvas.screenHeight - GameCanvas.bottomMargin) {
            GameCanvas.barOffset3 = GameCanvas.bgY + GameCanvas.bottomMargin - GameCanvas.screenHeight;
            GameCanvas.bgY -= GameCanvas.barOffset3;
            GameCanvas.labelY -= GameCanvas.barOffset3;
        }
    }

    private static void showMenu(int flags) {
        GameCanvas.preloadStars(5, true);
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
        int z = fonts[defaultFontIndex].getHeight();
        if (h < z + (z << 1)) {
            h = z + (z << 1);
        }
        int h2 = GameCanvas.buttonHeight;
        // On a portrait screen the width is seven eighths of the screen width; otherwise it equals
        // the screen height. A 240x320 screen gives width 210 at x 15.
        int w = screenWidth < screenHeight ? screenWidth - (screenWidth >> 3) : screenHeight;
        GameCanvas.showMessage(flags, GameCanvas.screenWidth - w >> 1, GameCanvas.screenHeight - h2 - h, w, h2, strings[0][6]);
    }

    // Assigns each board cell a tile type so the tiles form a random stripe or checker pattern.
    private static void buildTileInfo(int columns, int rows) {
        // Without tileImages or both pattern images, nothing is built and aiEnabled is left as it
        // was.
        if (GameCanvas.tileImages == null) {
            return;
        }
        if (GameCanvas.tileImages[2] == null && GameCanvas.tileImages[3] == null) {
            return;
        }
        GameCanvas.aiEnabled = true;
        // bulletList is indexed by the values in board, so board must hold indices below columns *
        // rows, as initCells produces.
        GameCanvas.bulletList = new int[columns * rows][2];
        GameCanvas.lastX = GameUtil.randomInt(0, 1);
        // At least one of tileImages[2] and [3] exists here, so switching to the other choice
        // always finds an image.
        if (GameCanvas.tileImages[GameCanvas.lastX + 2] == null) {
            GameCanvas.lastX = GameCanvas.lastX == 0 ? 1 : 0;
        }
        int v2 = 5;
        int r = GameUtil.randomInt(0, 3);
        for (int i = GameCanvas.bulletList.length - 1; i >= 0; --i) {
            GameCanvas.bulletList[i][0] = GameCanvas.emptyCell - 1;
        }
        // lastX 0 makes stripes along columns and lastX 1 along rows, and r picks one of four
        // layouts. Types start at 5 and grow by one per stripe.
        if (GameCanvas.lastX == 0) {
            switch (r) {
                case 0: {
                    v2 = 5;
                    for (int x = 0; x < columns; ++x) {
                        for (int y = 0; y < rows; ++y) {
                            int idx = GameCanvas.board[y][x];
                            GameCanvas.bulletList[idx][1] = v2;
                        }
                        ++v2;
                    }
                    break;
                }
                case 1: {
                    v2 = 5;
                    for (int x = columns - 1; x >= 0; --x) {
                        for (int y = 0; y < rows; ++y) {
                            int idx = GameCanvas.board[y][x];
                            GameCanvas.bulletList[idx][1] = v2;
                        }
                        ++v2;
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
                            GameCanvas.bulletList[idx][1] = ptype;
                            if (y + 1 >= GameCanvas.board.length) continue;
                            idx = GameCanvas.board[y + 1][columns - x - 1];
                            GameCanvas.bulletList[idx][1] = ptype;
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
                            GameCanvas.bulletList[idx][1] = ptype;
                            if (y + 1 < GameCanvas.board.length) {
                                idx = GameCanvas.board[y + 1][x];
                                GameCanvas.bulletList[idx][1] = ptype + 6;
                            }
                            if (x + 1 < GameCanvas.board[y].length) {
                                idx = GameCanvas.board[y][x + 1];
                                GameCanvas.bulletList[idx][1] = ptype + 6;
                            }
                            if (y + 1 >= GameCanvas.board.length || x + 1 >= GameCanvas.board[y + 1].length) continue;
                            idx = GameCanvas.board[y + 1][x + 1];
                            GameCanvas.bulletList[idx][1] = ptype;
                        }
                        ++ptype;
                    }
                    break;
                }
            }
            return;
        }
        switch (r) {
            case 0: {
                v2 = 5;
                for (int y = 0; y < rows; ++y) {
                    for (int x = 0; x < columns; ++x) {
                        int idx = GameCanvas.board[y][x];
                        GameCanvas.bulletList[idx][1] = v2;
                    }
                    ++v2;
                }
                break;
            }
            case 1: {
                v2 = 5;
                for (int y = rows - 1; y >= 0; --y) {
                    for (int x = 0; x < columns; ++x) {
                        int idx = GameCanvas.board[y][x];
                        GameCanvas.bulletList[idx][1] = v2;
                    }
                    ++v2;
                }
                break;
            }
            case 2: {
                int ptype = 5;
                for (int y = 0; y < rows; ++y) {
                    for (int x = 0; x < columns; x += 2) {
                        int idx = GameCanvas.board[y][x];
                        GameCanvas.bulletList[idx][1] = ptype;
                        if (x + 1 >= GameCanvas.board[rows - y - 1].length) continue;
                        idx = GameCanvas.board[rows - y - 1][x + 1];
                        GameCanvas.bulletList[idx][1] = ptype;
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
                        GameCanvas.bulletList[idx][1] = ptype;
                        if (y + 1 < GameCanvas.board.length) {
                            idx = GameCanvas.board[y + 1][x];
                            GameCanvas.bulletList[idx][1] = ptype + 6;
                        }
                        if (x + 1 < GameCanvas.board[y].length) {
                            idx = GameCanvas.board[y][x + 1];
                            GameCanvas.bulletList[idx][1] = ptype + 6;
                        }
                        if (y + 1 >= GameCanvas.board.length || x + 1 >= GameCanvas.board[y + 1].length) continue;
                        idx = GameCanvas.board[y + 1][x + 1];
                        GameCanvas.bulletList[idx][1] = ptype;
                    }
                    ++ptype;
                }
                break;
            }
        }
    }

    private static void initLevel() {
        GameCanvas.tickTimers();
        GameCanvas.idleTicks = -1;
        bottomBound = GameCanvas.remove(screenHeight);
        actionPressed = true;
        GameCanvas.cursorIndex = 2;
        // The first threshold is 184320 plus 20480 per level point, and each next one is 30720
        // higher. With levelPoints 1 and itemsPerRow 3 the thresholds are 204800, 235520 and
        // 266240, so elapsedMs 220000 stops at i 1 and startLevel becomes 2.
        int mscount2 = GameCanvas.levelPoints[GameCanvas.activeSlot] * 20480;
        int total = 184320;
        GameCanvas.startLevel = 0;
        if (GameCanvas.fireAction) {
            // If elapsedMs reaches every threshold, startLevel stays 0.
            for (int i = 0; i < GameCanvas.itemsPerRow; ++i) {
                if (GameCanvas.elapsedMs < total + mscount2) {
                    GameCanvas.startLevel = GameCanvas.itemsPerRow - i;
                    break;
                }
                total += 30720;
            }
            // Below 215040 the top start level is used whatever levelPoints is, replacing the loop
            // result.
            if (GameCanvas.elapsedMs < 184320 + 30720) {
                GameCanvas.startLevel = GameCanvas.itemsPerRow;
            }
        }
        GameCanvas.checkScoreMilestone();
        GameCanvas.loadWinLose();
        GameCanvas.loadResArrays();
        int fontIndex = GameCanvas.resolveSlot(GameCanvas.defaultFontIndex);
        int fontHeight = GameCanvas.fonts[fontIndex].getHeight();
        int h = GameCanvas.buttonHeight > 0 ? GameCanvas.buttonHeight : fontHeight;
        GameCanvas.pad2 = fontHeight >> 1;
        GameCanvas.gapSize = h >> 3;
        GameCanvas.itemLabels = new String[GameCanvas.itemCount];
        for (int i = 0; i < GameCanvas.itemCount; ++i) {
            GameCanvas.itemLabels[i] = strings[10][i];
        }
        if (!GameCanvas.fireAction) {
            // Needs itemCount of at least 1. Without fireAction the last label is replaced by
            // strings[10][3].
            GameCanvas.itemLabels[GameCanvas.itemCount - 1] = strings[10][3];
        }
        GameCanvas.titleText = strings[18][GameCanvas.fireAction ? 0 : 1];
        if (GameCanvas.titleIcon != null) {
            GameCanvas.bannerWidth = GameCanvas.titleIconH;
            GameCanvas.bannerHeight = GameCanvas.titleIconW;
        } else {
            GameCanvas.bannerWidth = GameCanvas.fonts[fontIndex].getStringWidth(GameCanvas.titleText);
            GameCanvas.bannerHeight = fontHeight;
        }
        GameCanvas.itemW = GameCanvas.widthOverride[0] > 0 ? GameCanvas.widthOverride[0] : fontHeight;
        int width = GameCanvas.bannerWidth;
        int labelWidth = 0;
        for (int i = 0; i < 2; ++i) {
            int w = GameCanvas.heightOverride[i] > 0 ? GameCanvas.heightOverride[i] : GameCanvas.fonts[fontIndex].getStringWidth(strings[7][i]);
            if (labelWidth < w) {
                labelWidth = w;
            }
        }
        int scoreWidth;
        GameCanvas.scoreRowWidth = scoreWidth = labelWidth + (GameCanvas.pad2 + GameCanvas.measureText(new StringBuffer().append("").append(GameCanvas.maxScore).toString(), digitsImage, digitWidth, GameCanvas.textSpacing));
        if (width < scoreWidth) {
            width = scoreWidth;
        }
        int textWidth = 0;
        for (int i = 0; i < GameCanvas.itemCount; ++i) {
            int w = GameCanvas.fonts[fontIndex].getStringWidth(GameCanvas.itemLabels[i]);
            if (textWidth < w) {
                textWidth = w;
            }
        }
        GameCanvas.itemGap = GameCanvas.itemHeight2 >> 4;
        // Starts at minus one gap so only gaps between items count. With itemHeight2 32, itemGap 2
        // and three per row, this gives 3 * 34 - 2 = 100.
        int rowWidth = -GameCanvas.itemGap;
        for (int i = 0; i < GameCanvas.itemsPerRow; ++i) {
            rowWidth += GameCanvas.itemHeight2 + GameCanvas.itemGap;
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
        // Adds the banner, itemW above and below, itemCount rows of h with gapSize between them,
        // and pad2 at the top and bottom.
        GameCanvas.totalHeight = GameCanvas.bannerHeight + (GameCanvas.itemW << 1) + (h + GameCanvas.gapSize) * GameCanvas.itemCount - GameCanvas.gapSize + (GameCanvas.pad2 << 1);
        int si = 4;
        if (GameCanvas.frameImages != null) {
            GameCanvas.totalHeight += GameCanvas.frameHeight;
            ++si;
        }
        // Shrink the row padding until the dialog fits on screen.
        GameCanvas.fitRows = GameCanvas.pad2;
        // The pre-increment cancels the first decrement, so the first height tried uses the full
        // pad2. With pad2 8 and si 4, extra tries 24, 21, 18 and so on.
        ++GameCanvas.fitRows;
        int extra;
        do {
            --GameCanvas.fitRows;
            // si counts the padded sections, four or five with frameImages. Padding goes between
            // them, so si - 1 gaps are added.
            extra = GameCanvas.fitRows * (si - 1);
        } while (GameCanvas.totalHeight + extra > GameCanvas.screenHeight);
        GameCanvas.totalHeight += extra;
        GameCanvas.dialogX = GameCanvas.screenWidth - GameCanvas.dialogWidth >> 1;
        GameCanvas.dialogY = GameCanvas.screenHeight - GameCanvas.totalHeight >> 1;
        GameCanvas.bannerY = GameCanvas.dialogY + GameCanvas.pad2;
    }

    private static void initLayout(boolean showWin) {
        GameCanvas.scrollOffsetY = 0;
        dirty = false;
        int sc = fonts[defaultFontIndex].getHeight();
        int h2 = GameCanvas.getButtonHeight();
        GameCanvas.titleLineH = sc;
        switch (GameCanvas.fontSizeMode) {
            case 3: 
            case 4: {
                // fieldH is half the font height in size modes 3 and 4 and an eighth otherwise,
                // with a minimum of 1.
                GameCanvas.fieldH = sc >> 1;
                break;
            }
            default: {
                GameCanvas.fieldH = sc >> 3;
            }
        }
        GameCanvas.valueHeight = fonts[defaultFontIndex].getStringWidth("0");
        if (GameCanvas.fieldH < 1) {
            GameCanvas.fieldH = 1;
        }
        GameCanvas.acceleration = GameCanvas.buttonHeight > 0 ? GameCanvas.buttonHeight : sc << 1;
        GameCanvas.listStart = 0;
        GameCanvas.pageIndex = 0;
        GameCanvas.maxPosition = 10;
        GameCanvas.scrollOffsetY = 0;
        GameCanvas.listEnd = 0;
        int fullHeight = GameCanvas.screenHeight;
        int startY = GameCanvas.edgeHeights != null ? GameCanvas.edgeHeights[0] : 0;
        int endY = GameCanvas.edgeHeights != null ? GameCanvas.edgeHeights[1] : 0;
        // A zero edge height, or no edgeHeights at all, falls back to two font heights at the top
        // and the button height at the bottom.
        if (startY == 0) {
            startY = sc << 1;
        }
        if (endY == 0) {
            endY = h2;
        }
        int listHeight;
        if (GameCanvas.edgeHeights != null) {
            listHeight = GameCanvas.screenHeight - startY - endY;
            GameCanvas.leftColX = (startY >> 1) + (GameCanvas.arrowY >> 1);
            GameCanvas.rightColX = GameCanvas.screenHeight - (endY >> 1) - (GameCanvas.arrowY >> 1);
        } else {
            GameCanvas.leftColX = GameCanvas.fieldH + GameCanvas.arrowY;
            GameCanvas.rightColX = GameCanvas.screenHeight - GameCanvas.fieldH - GameCanvas.arrowY;
            listHeight = fullHeight - ((sc << 1) + h2);
        }
        // The list never reaches into the button strip at the bottom.
        if (listHeight > GameCanvas.screenHeight - h2) {
            listHeight = GameCanvas.screenHeight - h2;
            GameCanvas.rightColX = GameCanvas.screenHeight - h2 - GameCanvas.fieldH - GameCanvas.arrowY;
        }
        GameCanvas.listBottom = listHeight;
        GameCanvas.offsetY = GameCanvas.fieldH;
        int sp = GameCanvas.fieldH + GameCanvas.acceleration;
        // Counts how many rows of sp fit, up to maxPosition. With listBottom 200, fieldH 2 and sp
        // 42, four rows fit and offsetY is 170, so the list starts 15 below startY.
        while (GameCanvas.offsetY + sp <= GameCanvas.listBottom && GameCanvas.pageIndex < GameCanvas.maxPosition) {
            GameCanvas.offsetY += sp;
            ++GameCanvas.pageIndex;
        }
        GameCanvas.listStartY = GameCanvas.listBottom - GameCanvas.offsetY >> 1;
        GameCanvas.listStartY += startY;
        if (showWin) {
            // Slot 6 is set to levelPoints + 1 before the values are copied.
            GameCanvas.scoreSlots[6] = GameCanvas.levelPoints[GameCanvas.activeSlot] + 1;
        }
        // All value arrays need at least 20 entries. Slot 5 is shown as mm:ss from milliseconds.
        for (int i = 0; i < 20; ++i) {
            GameCanvas.currentValues[i] = showWin ? GameCanvas.scoreSlots[i] : GameCanvas.defaultValues[i];
            GameCanvas.valueText[i] = Integer.toString(GameCanvas.currentValues[i]);
            if (i == 5) {
                GameCanvas.valueText[i] = GameCanvas.formatTime((long)GameCanvas.currentValues[i]);
            }
            GameCanvas.valueWidths[i] = fonts[defaultFontIndex].getStringWidth(GameCanvas.valueText[i]);
            if (GameCanvas.logoImage2 == null) continue;
            // When logoImage2 is present, room for the icon is added to each width.
            GameCanvas.valueWidths[i] = GameCanvas.valueWidths[i] + (GameCanvas.valueHeight + GameCanvas.valueIconPad);
        }
        GameCanvas.confirmState = GameCanvas.remove(fonts[defaultFontIndex].getStringWidth(strings[16][GameCanvas.running ? 0 : 1]));
        GameCanvas.bonusTimeLeft = GameCanvas.bonusTimeMax;
        GameCanvas.tick = 0;
    }

    private static boolean hasActiveCells() {
        // doors is null until initFireSlots runs. A slot 3 value above zero marks an active cell.
        if (doors == null) {
            return false;
        }
        int length = GameCanvas.doors.length;
        for (int i = 0; i < length; ++i) {
            if (GameCanvas.doors[i][3] <= 0) continue;
            return true;
        }
        return false;
    }

    private static boolean hasTrophy(int x2, int y2) {
        // Only the first gridCols entries are checked. A match needs slot 0 above zero and slots 1
        // and 2 equal to the coordinates.
        for (int i = 0; i < GameCanvas.gridCols; ++i) {
            if (GameCanvas.pendingQueue[i][1] != x2 || GameCanvas.pendingQueue[i][2] != y2 || GameCanvas.pendingQueue[i][0] <= 0) continue;
            return true;
        }
        return false;
    }

    public static boolean anyBonusActive() {
        for (int i = GameCanvas.bonusTimers.length - 1; i >= 0; --i) {
            if (GameCanvas.bonusTimers[i] <= 0) continue;
            return true;
        }
        return false;
    }

    private static boolean isLinkType(int itemIndex) {
        // The value at itemIndex + 4 is itself a row index into levelData.
        int level = levelData[currentMenu][itemIndex + 4];
        if (levelData[level][0] == 2) {
            return true;
        }
        return false;
    }

    private static void buildMenuOrder() {
        int[] order = new int[GameCanvas.imageCounts.length];
        int index = 0;
        // Indices 0, 9 and 12 are left out. Entries past index stay zero, and index is passed as
        // the count.
        for (int i = 1; i < order.length; ++i) {
            if (i == 9 || i == 12) continue;
            order[index++] = i;
        }
        GameCanvas.columnWidths = shuffleArray(index, order);
    }
}
