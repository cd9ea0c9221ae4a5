/*
 * A game screen canvas whose state lives entirely in static fields that its methods read and
 * write. The layout methods size the HUD, board, end-of-level menu, status dialog and stats list
 * from the cached screen size and fonts, so initScreen has to fill those values first, or they
 * stay at zero. initCellTable and generateNewLevel build the per-cell records and the start delays
 * of the tile sweep. keyPressed and keyReleased let Session and Controller claim each key first,
 * then store it in pressedKey; handleKeyAction turns the stored key into menu, cursor or debug-key
 * actions.
 */
import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseCanvas implements Runnable {
    public static int frameCounter;
    /**
     * Per-cell records indexed by cell number: field 1 is the column, 2 the row, 3 and 4 the
     * toFixed cell centre, 5 the cell's own index, and 9 and 10 a signed random scatter speed;
     * rows must hold more than 10 fields.
     */
    public static int[][] cells;
    public static int cellSize;
    public static boolean paused;
    public static boolean cheatMode;
    public static boolean vibrationOn;
    public static byte fontIndex;
    /**
     * Maps [row][col] to an index into cells, filled row by row, so the index is row * gridCols +
     * col.
     */
    public static int[][] cellGrid;
    public static boolean hasMenuMusic;
    /**
     * Starts true and is set to false only by detectMusic when no track or "/mm.mid" resource is
     * found.
     */
    public static boolean musicAvailable = true;
    public static boolean soundOn;
    public static boolean lightOn;
    public static final int[] rowOffsets;
    public static final int[] columnOffsets;
    public static int modeIndex;
    private static int menuTrackCount;
    private static int trackCount;
    public static int endOptionCount;
    public static boolean statsVisible;
    public static int[] bestScores;
    public static int[] bestTimes;
    public static int scrollX;
    public static int scrollY;
    public static int statsArrowSize;
    public static Image backgroundImage;
    public static int backgroundColor;
    public static int[][] pieceTable;
    public static int selectedPiece;
    public static boolean dragging;
    public static boolean moved;
    public static boolean boardOverlapsHud;
    public static boolean endMenuActive;
    public static boolean sweepActive;
    public static boolean cheatScreenOpen;
    public static boolean hintShown;
    public static boolean levelWon;
    public static boolean moveMade;
    public static boolean firePressed;
    public static int[] iconSizes;
    /**
     * Only the first markerCount entries count: field 0 above zero marks an entry as live, fields
     * 1 and 2 hold its x and y.
     */
    public static int[][] markers;
    public static int markerCount;
    public static int sweepFrameCount;
    public static Image[] sweepImages;
    /**
     * One pair per cell: field 0 is the current sweep frame and field 1 the delay before it
     * starts.
     */
    public static int[][] sweepCells;
    public static int sweepImageIndex;
    public static int boardHeight;
    public static int boardWidth;
    public static int boardX;
    public static int boardY;
    public static int frameColor;
    public static int highlightedOption;
    public static int resultCode;
    public static int statsTitleWidth;
    public static int statsTimer;
    public static int[] hudSlotY;
    public static int[] bonusTimers;
    public static int cellFieldCount;
    public static boolean exitRequested;
    public static int digitSpacing;
    public static int digitHeight;
    public static Image digitsImage;
    public static int digitWidth;
    /**
     * Per-mode level index; it scales the star time bonus and is shown one-based in the level
     * stats.
     */
    public static int[] levelProgress;
    public static int endMenuSelection;
    public static int cameraCol;
    public static int cameraRow;
    public static int menuPadding;
    public static boolean campaignMode;
    /**
     * Six ints per cell; hasActiveItems treats field 3 above zero as an active item.
     */
    public static int[][] itemTable;
    public static GameFont[] fonts;
    public static Image timerIcon;
    public static int timerIconWidth;
    public static boolean newRecord;
    public static int[] statsFrameSizes;
    private static int screenHeight;
    private static int halfHeight;
    public static long elapsedTime;
    public static int hudColumns;
    public static int hudGap;
    public static int hudTop;
    public static Image hudImage;
    public static int hudImageHeight;
    public static int hudHeight;
    public static Image[] hudIcons;
    public static int hudIconHeight;
    public static int[] hudMinWidths;
    public static int hudSpacing;
    public static Image[] hudHeaderImages;
    public static int boardShift;
    public static int[] hudColumnWidths;
    public static int[] hudColumnX;
    public static int hudTextY;
    public static int nextScreen;
    /**
     * Code of the last key that keyPressed stored; each handled branch of handleKeyAction clears
     * it to 0.
     */
    public static int pressedKey;
    /**
     * Set true when handleKeyAction runs and false when keyPressed stores a new key, so
     * keyReleased can tell whether the press was acted on.
     */
    public static boolean keyHandled;
    public static boolean keyReleasedPending;
    public static int gridRows;
    public static int gridCols;
    public static int bonusValue;
    public static int[] levelCounts;
    public static int timerIconCount;
    public static int timerIconSpan;
    /**
     * Layout variant; values 3 and 4 widen the stats row gap and 4 also enlarges the timer icons
     * and shrinks the header arrows.
     */
    public static byte layoutMode;
    public static byte state;
    public static int minHeight;
    public static int endMenuMargin;
    public static int endOptionGap;
    public static int endMenuSpacing;
    public static int endMenuHeight;
    public static int[] endTitleSizes;
    public static int[] endLabelWidths;
    public static int endMenuSlideY;
    public static int starCount;
    public static int maxStars;
    public static int endTitleHeight;
    public static int endScoreWidth;
    public static String endTitle;
    public static int endHeaderHeight;
    public static Image endHeaderImage;
    public static int endHeaderImageHeight;
    public static int endHeaderImageWidth;
    public static int endHeaderWidth;
    public static int endMenuContentY;
    public static String[] endOptions;
    public static int endMenuWidth;
    public static int endMenuX;
    public static int endMenuY;
    public static Image[] starImages;
    public static int starGap;
    public static int starRowHeight;
    public static int starSize;
    public static String[] statTexts;
    public static int zeroWidth;
    public static int[] currentStats;
    public static int[] levelStats;
    public static int[] shownStats;
    public static int[] statWidths;
    public static Image statIcon;
    public static int statIconWidth;
    public static int statsArrowTopY;
    public static int statsArrowBottomY;
    public static int statsLineHeight;
    public static int statsRowGap;
    public static int statsListHeight;
    public static int statsRowHeight;
    public static int statsScrollOffset;
    public static int statsVisibleRows;
    public static int statsMaxRows;
    public static int statsFirstRow;
    public static int statsSelection;
    public static int statsAreaHeight;
    public static int statsListTop;
    public static String[][] texts;
    public static long statsStartTime;
    public static long currentTime;
    private static long lastTick;
    public static int statsAnimFrame;
    /**
     * Per-room records: field 0 is the room's state (isNeighborMarked tests it against 2) and
     * fields from 4 onward hold neighbour room indices, one per direction.
     */
    public static int[][] rooms;
    public static int currentRoom;
    private static int screenWidth;
    private static int centerX;
    private static int thirdWidth;

    // Assigns each cell a start delay so that the tiles appear in a sweep pattern.
    private static void generateNewLevel(int cols, int rows) {
        // Nothing happens, and sweepActive stays as it was, when there is no image array.
        if (sweepImages == null) {
            return;
        }
        // The sweep needs at least one of the images at slots 2 and 3, because sweepImageIndex
        // picks slot index + 2.
        if (sweepImages[2] == null && sweepImages[3] == null) {
            return;
        }
        sweepActive = true;
        sweepCells = new int[cols * rows][2];
        // Picks slot 2 or 3 by chance and switches to the other slot if the chosen one is missing,
        // which the check above guarantees is present.
        sweepImageIndex = MathUtil.random(0, 1);
        if (sweepImages[sweepImageIndex + 2] == null) {
            sweepImageIndex = sweepImageIndex == 0 ? 1 : 0;
        }
        final int n = MathUtil.random(0, 3);
        // Every cell starts at the last sweep frame; the patterns below only set delays, so with a
        // pattern number outside 0 to 3 every delay stays 0.
        for (int i = sweepCells.length - 1; i >= 0; i--) {
            sweepCells[i][0] = sweepFrameCount - 1;
        }
        // Slot 2 uses column sweeps and slot 3 row sweeps; the block pattern in case 3 is the same
        // in both branches.
        if (sweepImageIndex == 0) {
            switch (n) {
                case 0:
                    {
                        // Columns sweep left to right with one frame more delay per column: with 4
                        // columns, column 0 waits 5 and column 3 waits 8.
                        int counter = 5;
                        for (int col = 0; col < cols; col++) {
                            for (int row = 0; row < rows; row++) {
                                final int ind = cellGrid[row][col];
                                sweepCells[ind][1] = counter;
                            }
                            counter++;
                        }
                        return;
                    }
                case 1:
                    {
                        int counter = 5;
                        // Same sweep run right to left: the rightmost column waits 5 and column 0
                        // waits 4 + cols.
                        for (int col = cols - 1; col >= 0; col--) {
                            for (int row = 0; row < rows; row++) {
                                final int ind = cellGrid[row][col];
                                sweepCells[ind][1] = counter;
                            }
                            counter++;
                        }
                        return;
                    }
                case 2:
                    {
                        // Zigzag: each step covers column col on even rows and the mirrored column
                        // cols - col - 1 on odd rows, so with 3 columns counter 5 covers (0,0),
                        // (1,2), (2,0) and (3,2) as (row, col).
                        int counter = 5;
                        for (int col = 0; col < cols; col++) {
                            for (int row = 0; row < rows; row += 2) {
                                final int ind = cellGrid[row][col];
                                sweepCells[ind][1] = counter;
                                if ((row + 1) < cellGrid.length) {
                                    final int p = cellGrid[row + 1][cols - col - 1];
                                    sweepCells[p][1] = counter;
                                }
                            }
                            counter++;
                        }
                        return;
                    }
                case 3:
                    {
                        // 2x2 blocks: each column pair advances the counter once; the top-left and
                        // bottom-right cells of a block get the counter and the other two counter
                        // + 6. With 4 columns the first pair uses 5 and 11 and the second 6 and
                        // 12.
                        int counter = 5;
                        int row = 0;
                        for (int col = 0; col < cols; col += 2) {
                            for (row = 0; row < rows; row += 2) {
                                final int ind = cellGrid[row][col];
                                sweepCells[ind][1] = counter;
                                if ((row + 1) < cellGrid.length) {
                                    final int a = cellGrid[row + 1][col];
                                    sweepCells[a][1] = counter + 6;
                                }
                                if ((col + 1) < cellGrid[row].length) {
                                    final int b = cellGrid[row][col + 1];
                                    sweepCells[b][1] = counter + 6;
                                }
                                if (((row + 1) < cellGrid.length) && ((col + 1) < cellGrid[row + 1].length)) {
                                    final int c = cellGrid[row + 1][col + 1];
                                    sweepCells[c][1] = counter;
                                }
                            }
                            counter++;
                        }
                        break;
                    }
                // An unmatched pattern leaves every delay at 0.
                default:
                    break;
            }
            return;
        }
        // Slot 3 sweeps whole rows instead of columns, in the same four patterns.
        switch (n) {
            case 0:
                {
                    int counter = 5;
                    // Rows appear top to bottom, row 0 waiting 5 and each lower row one frame
                    // more.
                    for (int row = 0; row < rows; row++) {
                        for (int col = 0; col < cols; col++) {
                            final int ind = cellGrid[row][col];
                            sweepCells[ind][1] = counter;
                        }
                        counter++;
                    }
                    return;
                }
            case 1:
                {
                    int counter = 5;
                    // Rows appear bottom to top, so the last row waits 5.
                    for (int row = (rows - 1); row >= 0; row--) {
                        for (int col = 0; col < cols; col++) {
                            final int ind = cellGrid[row][col];
                            sweepCells[ind][1] = counter;
                        }
                        counter++;
                    }
                    return;
                }
            case 2:
                {
                    int counter = 5;
                    // Each row step covers the even columns of that row and the odd columns of the
                    // mirrored row rows - row - 1, so the top and bottom edges fill towards each
                    // other.
                    for (int row = 0; row < rows; row++) {
                        for (int col = 0; col < cols; col += 2) {
                            final int ind = cellGrid[row][col];
                            sweepCells[ind][1] = counter;
                            if ((col + 1) < cellGrid[rows - row - 1].length) {
                                final int p = cellGrid[rows - row - 1][col + 1];
                                sweepCells[p][1] = counter;
                            }
                        }
                        counter++;
                    }
                    return;
                }
            case 3:
                {
                    // Same 2x2 block pattern as in the column branch, with the off-diagonal cells
                    // delayed 6 frames longer.
                    int counter = 5;
                    int row = 0;
                    for (int col = 0; col < cols; col += 2) {
                        for (row = 0; row < rows; row += 2) {
                            final int ind = cellGrid[row][col];
                            sweepCells[ind][1] = counter;
                            if ((row + 1) < cellGrid.length) {
                                final int a = cellGrid[row + 1][col];
                                sweepCells[a][1] = counter + 6;
                            }
                            if ((col + 1) < cellGrid[row].length) {
                                final int b = cellGrid[row][col + 1];
                                sweepCells[b][1] = counter + 6;
                            }
                            if (((row + 1) < cellGrid.length) && ((col + 1) < cellGrid[row + 1].length)) {
                                final int c = cellGrid[row + 1][col + 1];
                                sweepCells[c][1] = counter;
                            }
                        }
                        counter++;
                    }
                    break;
                }
            default:
                break;
        }
    }

    private void initScreen() {
        // Caches the canvas size and derived centre, third and half values that the layout methods
        // read, then lets MathUtil set up for this size and reuses its fonts.
        screenWidth = getWidth();
        screenHeight = getHeight();
        centerX = screenWidth >> 1;
        thirdWidth = screenWidth / 3;
        halfHeight = screenHeight >> 1;
        MathUtil.setup(this, screenWidth, screenHeight);
        fonts = MathUtil.fonts;
    }

    private static void initCellTable() {
        // Cells are numbered row by row: with 5 columns, row 1 column 2 gets index 7.
        int cellIdx = 0;
        cellGrid = new int[gridRows][gridCols];
        cells = new int[gridCols * gridRows][cellFieldCount];
        // Scatter speeds are drawn from these ranges, 16 times the screen size: on a
        // 240-pixel-wide screen the x speed lies between 3840 and 7680, then a coin flip may
        // negate it.
        final int rangeX = screenWidth << 4;
        final int rangeY = screenHeight << 4;
        for (int row = 0, y = cellSize >> 1; row < gridRows; row++, y += cellSize) {
            // x and y start at half a cell and step by cellSize, so they are cell centres in board
            // pixels.
            for (int col = 0, x = cellSize >> 1; col < gridCols; col++, x += cellSize, cellIdx++) {
                cellGrid[row][col] = cellIdx;
                cells[cellIdx][1] = col;
                cells[cellIdx][2] = row;
                cells[cellIdx][3] = toFixed(x);
                cells[cellIdx][4] = toFixed(y);
                // Random scatter velocity with random sign.
                cells[cellIdx][9] = MathUtil.random(rangeX, rangeX << 1);
                if (MathUtil.random(0, 1) == 0) cells[cellIdx][9] = -cells[cellIdx][9];
                cells[cellIdx][10] = MathUtil.random(rangeY, rangeY << 1);
                if (MathUtil.random(0, 1) == 0) cells[cellIdx][10] = -cells[cellIdx][10];
                // Each cell first records its own index.
                cells[cellIdx][5] = cellIdx;
            }
        }
    }

    private static void initCameraCenter() {
        // Puts the camera on the middle cell; integer halving gives column 3 for 7 columns and
        // column 4 for 8.
        cameraCol = gridCols >> 1;
        cameraRow = gridRows >> 1;
        updateCamera(true);
    }

    private static void initItemTable() {
        // One zeroed six-field row per cell, so no item is active until the fields are set.
        itemTable = new int[gridCols * gridRows][6];
    }

    private static void layoutMenu() {
        // Gap between HUD columns is half the width of "0" in the current font.
        hudSpacing = fonts[fontIndex].stringWidth("0") >> 1;
        // Padding is half the width of a "0" drawn with the digits image, at least 1 pixel, and is
        // added on both sides of columns 0 and 2.
        int pad = textWidth("0", digitsImage, digitWidth, digitSpacing) >> 1;
        if (pad < 1) pad = 1;
        // Column 0 is as wide as a two-digit number, or its minimum width if that is larger.
        int w0 = textWidth("00", digitsImage, digitWidth, digitSpacing);
        if (w0 < hudMinWidths[0]) w0 = hudMinWidths[0];
        hudColumnWidths[0] = w0 + (pad << 1);
        final int iconSpan;
        // Column 2 holds timerIconCount icons, each timerIconWidth wide when the timer image
        // exists, else iconSizes[0]; layout 4 widens each by a third, so 12 becomes 16.
        timerIconSpan = iconSpan = timerIcon != null ? timerIconWidth : iconSizes[0];
        if (layoutMode == 4) timerIconSpan += timerIconSpan / 3;
        int w2 = timerIconSpan * timerIconCount;
        if (w2 < hudMinWidths[2]) w2 = hudMinWidths[2];
        hudColumnWidths[2] = w2 + (pad << 1);
        // Column 1 takes what is left. Example: width 240, columns 30 and 60, gap 4, 3 columns
        // gives 240 - 30 - 60 - 16 = 134.
        hudColumnWidths[1] = screenWidth - hudColumnWidths[0] - hudColumnWidths[2] - (hudColumns + 1) * hudSpacing;
        // Stores column centres: the first sits one gap plus half its width in, each next one half
        // the previous width, one gap and half its own width further. With the widths 30, 134, 60
        // and gap 4 the centres are 19, 105 and 206, leaving a 4-pixel gap at the right edge.
        for (int i = 0; i < hudColumns; i++) {
            if (i == 0) {
                hudColumnX[i] = hudSpacing + (hudColumnWidths[i] >> 1);
            } else {
                hudColumnX[i] = hudColumnX[i - 1] + (hudColumnWidths[i - 1] >> 1) + hudSpacing + (hudColumnWidths[i] >> 1);
            }
        }
        final int textH = sizeOrDefault(digitsImage, digitHeight);
        int arrowH = hudHeaderImages != null && hudHeaderImages[0] != null ? hudHeaderImages[0].getHeight() : 0;
        // The 176x220 screen size halves the header arrow height.
        if (screenWidth == 176 && screenHeight == 220) arrowH >>= 1;
        switch (layoutMode) {
            case 4:
                // Layout 4 scales the arrow height to five eighths: 16 becomes 8 + 2 = 10.
                arrowH = (arrowH >> 1) + (arrowH >> 3);
                break;
            default:
                break;
        }
        // With a HUD image its height is fixed and the spare space is split into equal gaps: three
        // when arrows take the top, else four with two above the text. Example: height 40, text
        // 10, icons 10, arrow 8 gives gap (40 - 28) / 3 = 4 and top 12.
        if (hudImage != null) {
            hudHeight = hudImageHeight;
            int used = textH;
            if (hudIcons != null) used += hudIconHeight;
            if (arrowH > 0) {
                hudGap = (hudHeight - (used + arrowH)) / 3;
                hudTop = arrowH + hudGap;
            } else {
                hudGap = (hudHeight - used) / 4;
                hudTop = hudGap + hudGap;
            }
        } else {
            // Without an image the height is built up: a gap of one eighth of the text height (at
            // least 1), then arrow or gap, text, gap, and icons plus a gap if icons exist.
            hudGap = textH >> 3;
            if (hudGap < 1) hudGap = 1;
            hudTop = arrowH > 0 ? arrowH : hudGap;
            hudHeight = hudTop + textH + hudGap;
            if (hudIcons != null) hudHeight += hudIconHeight + hudGap;
        }
        // Text baseline is the vertical middle of the digit line.
        hudTextY = hudTop + (textH >> 1);
        // Every HUD slot starts at the HUD bottom, in toFixed units.
        for (int i = 0; i < hudColumns; i++) hudSlotY[i] = toFixed(hudHeight);
        final int bottomH = softkeyHeight();
        // Shift binds looser than minus, so this centres the board horizontally; vertically it is
        // centred in the space between the HUD and the softkey bar.
        boardX = screenWidth - boardWidth >> 1;
        boardY = hudHeight + (screenHeight - hudHeight - boardHeight - bottomH >> 1);
        boardOverlapsHud = false;
        // This holds only when that space is negative, that is, when the board is taller than the
        // room between HUD and softkeys; the board is then pinned directly under the HUD and the
        // flag records it.
        if (boardY > screenHeight - bottomH - boardHeight) {
            boardY = hudHeight;
            boardOverlapsHud = true;
        }
        // Shift the board and the HUD text up when the board does not fit.
        if (boardY > screenHeight - boardHeight) {
            // Example: screen 220, HUD 30, board 200 puts the bottom at 230, so boardShift is 10,
            // the board moves to y 20 and the HUD text moves up 10 too.
            boardShift = boardY + boardHeight - screenHeight;
            boardY -= boardShift;
            hudTextY -= boardShift;
        }
    }

    private static void drawStatusBar(final int level) {
        // Loads the dialog resources, enters state 5, then opens a dialog of height minHeight
        // whose bottom edge sits a bar height above the screen bottom.
        prepareDialog(5, true);
        loadLoadImage();
        loadHeads(0);
        loadMenuSet(5);
        state = 5;
        // The bar height is an eighth of the screen, at least minHeight and at least three text
        // lines: 320 pixels with a 14-pixel font gives 40, raised to 42.
        int height = screenHeight >> 3;
        if (height < minHeight) height = minHeight;
        final int textHeight = fonts[fontIndex].getHeight();
        if (height < textHeight + (textHeight << 1)) height = textHeight + (textHeight << 1);
        final int h = minHeight;
        // In portrait the dialog is the width minus an eighth (240 gives 210, centred at x 15);
        // otherwise it is as wide as the screen is tall.
        final int w = screenWidth < screenHeight ? screenWidth - (screenWidth >> 3) : screenHeight;
        showDialog(level, screenWidth - w >> 1, screenHeight - h - height, w, h, texts[0][6]);
    }

    private static void detectMusic() {
        // Counts tracks under "/mm" (menu music) and under "/" (all tracks).
        menuTrackCount = countTracks("/mm");
        trackCount = countTracks("/");
        hasMenuMusic = menuTrackCount != 0;
        // Music is disabled only when there is no "/mm.mid" resource and both counts are zero.
        if (MathUtil.resources.sizeOf("/mm.mid") <= 0 && trackCount == 0 && menuTrackCount == 0) {
            musicAvailable = false;
            return;
        }
        musicAvailable = true;
    }

    private static void layoutEndMenu() {
        // Opens the end-of-level menu below the screen bottom in toFixed units, with no
        // highlighted option and option 2 preselected.
        resetMenuState();
        highlightedOption = -1;
        endMenuSlideY = toFixed(screenHeight);
        endMenuActive = true;
        endMenuSelection = 2;
        // Each completed level in this mode adds 20480 to every star threshold.
        final int timeBonus = levelProgress[modeIndex] * 20480;
        final int baseTime = 184320;
        int threshold = 184320;
        starCount = 0;
        // Stars depend on how fast the level was finished.
        if (levelWon) {
            // The first threshold the time beats decides the stars, each further step adding 30720
            // and costing one star. Example: 3 stars, progress 1 gives bonus 20480; time 220000
            // misses 204800 but beats 235520, so 2 stars. A time beating no threshold leaves 0.
            for (int i = 0; i < maxStars; i++) {
                if (elapsedTime < threshold + timeBonus) {
                    starCount = maxStars - i;
                    break;
                }
                threshold += 30720;
            }
            // A time under 184320 always earns every star, whatever the bonus.
            if (elapsedTime < 184320) {
                starCount = maxStars;
            }
        }
        prepareEndState();
        loadEndImages();
        loadEndTexts();
        final int font = resolveSlot(fontIndex);
        final int lineH = fonts[font].getHeight();
        final int rowH = minHeight > 0 ? minHeight : lineH;
        endMenuMargin = lineH >> 1;
        endOptionGap = rowH >> 3;
        // Option labels come from text group 10, one per option.
        endOptions = new String[endOptionCount];
        for (int i = 0; i < endOptionCount; i++) {
            endOptions[i] = texts[10][i];
        }
        // After a loss the last option shows text 3 of group 10 instead.
        if (!levelWon) {
            endOptions[endOptionCount - 1] = texts[10][3];
        }
        endTitle = texts[18][levelWon ? 0 : 1];
        if (endHeaderImage != null) {
            endHeaderWidth = endHeaderImageWidth;
            endHeaderHeight = endHeaderImageHeight;
        } else {
            endHeaderWidth = fonts[font].stringWidth(endTitle);
            endHeaderHeight = lineH;
        }
        // Title height uses the configured size, or one text line when that is 0.
        endTitleHeight = endTitleSizes[0] > 0 ? endTitleSizes[0] : lineH;
        int menuW = endHeaderWidth;
        int labelW = 0;
        // The score row is as wide as the wider of its two labels, a margin and the bonus digits;
        // the menu is at least that wide.
        for (int i = 0; i < 2; i++) {
            final int w = endLabelWidths[i] > 0 ? endLabelWidths[i] : fonts[font].stringWidth(texts[7][i]);
            if (labelW < w) {
                labelW = w;
            }
        }
        final int scoreW;
        endScoreWidth = scoreW = labelW + (endMenuMargin + textWidth(new StringBuffer().append("").append(bonusValue).toString(), digitsImage, digitWidth, digitSpacing));
        if (menuW < scoreW) {
            menuW = scoreW;
        }
        int optionW = 0;
        for (int i = 0; i < endOptionCount; i++) {
            final int w = fonts[font].stringWidth(endOptions[i]);
            if (optionW < w) {
                optionW = w;
            }
        }
        // The star row is maxStars stars with gaps between them: 3 stars of 32 pixels get gap 2
        // and width 96 + 4 = 100.
        starGap = starSize >> 4;
        int starsW = -starGap;
        for (int i = 0; i < maxStars; i++) {
            starsW += starSize + starGap;
        }
        int contentW;
        // Options wider than the stars get padding on both sides; the star row does not, and both
        // then get padding once more for the menu width.
        if (optionW < starsW) {
            contentW = starsW;
        } else {
            contentW = optionW + (menuPadding << 1);
        }
        final int paddedW = contentW + (menuPadding << 1);
        if (menuW < paddedW) {
            menuW = paddedW;
        }
        endMenuWidth = menuW;
        if (endMenuWidth > screenWidth) {
            endMenuWidth = screenWidth;
        }
        // Height counts the header, two title rows, every option row with gaps only between them,
        // and a margin top and bottom.
        endMenuHeight = endHeaderHeight + (endTitleHeight << 1) + (rowH + endOptionGap) * endOptionCount - endOptionGap + (endMenuMargin << 1);
        // Four sections are separated by spacing, five when a star row is present.
        int sections = 4;
        if (starImages != null) {
            endMenuHeight += starRowHeight;
            sections++;
        }
        endMenuSpacing = endMenuMargin;
        endMenuSpacing++;
        int shrinkSteps = 0;
        int extra;
        // Reduce the spacing between sections until the menu fits on screen.
        do {
            // First pass tests the full margin. Example: margin 7, 5 sections, height 300, screen
            // 320: 7 gives 328 and 6 gives 324, both too tall, and 5 gives exactly 320, so the
            // spacing is 5.
            endMenuSpacing--;
            extra = endMenuSpacing * (sections - 1);
        } while (endMenuHeight + extra > screenHeight);
        endMenuHeight += extra;
        // Centres the menu; content starts one margin below its top.
        endMenuX = screenWidth - endMenuWidth >> 1;
        endMenuY = screenHeight - endMenuHeight >> 1;
        endMenuContentY = endMenuY + endMenuMargin;
    }

    private static void initStatsLayout(boolean useLevelStats) {
        // Resets scrolling and selection and measures the stats list; with useLevelStats true it
        // shows the level's stats, otherwise the current run's.
        statsScrollOffset = 0;
        statsVisible = false;
        final int lineH = fonts[fontIndex].getHeight();
        final int bottomH = softkeyHeight();
        statsLineHeight = lineH;
        // Layouts 3 and 4 use a half-line gap between rows, others an eighth of a line, never
        // below 1.
        switch (layoutMode) {
            case 3:
            case 4:
                statsRowGap = lineH >> 1;
                break;
            default:
                statsRowGap = lineH >> 3;
                break;
        }
        zeroWidth = fonts[fontIndex].stringWidth("0");
        if (statsRowGap < 1) {
            statsRowGap = 1;
        }
        // Rows are minHeight tall, or two text lines when minHeight is 0.
        statsRowHeight = minHeight > 0 ? minHeight : lineH << 1;
        statsFirstRow = 0;
        statsVisibleRows = 0;
        statsMaxRows = 10;
        statsScrollOffset = 0;
        statsSelection = 0;
        final int fullHeight = screenHeight;
        // Frame bands come from statsFrameSizes; a zero entry falls back to two text lines at the
        // top or the softkey height at the bottom.
        int top = statsFrameSizes != null ? statsFrameSizes[0] : 0;
        int bottom = statsFrameSizes != null ? statsFrameSizes[1] : 0;
        if (top == 0) {
            top = lineH << 1;
        }
        if (bottom == 0) {
            bottom = bottomH;
        }
        int area;
        // With frame sizes the scroll arrows sit centred in the top and bottom bands; without them
        // they sit one gap plus one arrow size from each edge.
        if (statsFrameSizes != null) {
            area = screenHeight - top - bottom;
            statsArrowTopY = (top >> 1) + (statsArrowSize >> 1);
            statsArrowBottomY = screenHeight - (bottom >> 1) - (statsArrowSize >> 1);
        } else {
            statsArrowTopY = statsRowGap + statsArrowSize;
            statsArrowBottomY = screenHeight - statsRowGap - statsArrowSize;
            area = fullHeight - ((lineH << 1) + bottomH);
        }
        // The list area never reaches into the softkey bar; when capped, the bottom arrow moves
        // above the bar.
        if (area > screenHeight - bottomH) {
            area = screenHeight - bottomH;
            statsArrowBottomY = screenHeight - bottomH - statsRowGap - statsArrowSize;
        }
        statsAreaHeight = area;
        statsListHeight = statsRowGap;
        final int step = statsRowGap + statsRowHeight;
        // Adds whole rows, each gap plus row height, while they fit, up to 10. Example: area 200,
        // gap 2, rows 30: six rows fill 2 + 6 * 32 = 194, a seventh would need 226, so the list is
        // centred with 3 pixels above it, below the top band.
        while (statsListHeight + step <= statsAreaHeight && statsVisibleRows < statsMaxRows) {
            statsListHeight += step;
            statsVisibleRows++;
        }
        statsListTop = statsAreaHeight - statsListHeight >> 1;
        statsListTop += top;
        // Stat 6 holds the one-based level number.
        if (useLevelStats) {
            levelStats[6] = levelProgress[modeIndex] + 1;
        }
        // Twenty stats are formatted; stat 5 goes through formatNumber, and when the icon exists
        // each width includes room for the icon and a digit-wide gap.
        for (int i = 0; i < 20; i++) {
            shownStats[i] = useLevelStats ? levelStats[i] : currentStats[i];
            statTexts[i] = Integer.toString(shownStats[i]);
            if (i == 5) {
                statTexts[i] = formatNumber((long) shownStats[i]);
            }
            statWidths[i] = fonts[fontIndex].stringWidth(statTexts[i]);
            if (statIcon != null) {
                statWidths[i] += zeroWidth + statIconWidth;
            }
        }
        // Title width is stored in toFixed units and chosen by whether a new record was set; the
        // time stamp and frame restart the stats animation.
        statsTitleWidth = toFixed(fonts[fontIndex].stringWidth(texts[16][newRecord ? 0 : 1]));
        statsStartTime = currentTime;
        statsAnimFrame = 0;
    }

    private static boolean hasActiveItems() {
        // A missing table counts as no items; otherwise any row with field 3 above zero is active.
        if (itemTable == null) {
            return false;
        }
        final int length = itemTable.length;
        for (int i = 0; i < length; i++) {
            if (itemTable[i][3] > 0) {
                return true;
            }
        }
        return false;
    }

    private static boolean hasMarkerAt(int x, int y) {
        // Only live entries among the first markerCount count, so stale entries further on are
        // ignored.
        for (int i = 0; i < markerCount; i++) {
            if (markers[i][1] == x && markers[i][2] == y && markers[i][0] > 0) {
                return true;
            }
        }
        return false;
    }

    public static boolean hasPositiveBonus() {
        // True as soon as any bonus timer is still running above zero.
        for (int i = bonusTimers.length - 1; i >= 0; i--) {
            if (bonusTimers[i] > 0) {
                return true;
            }
        }
        return false;
    }

    private static boolean isNeighborMarked(int direction) {
        // Neighbour indices start at field 4 of a room, so direction 0 reads field 4; the
        // neighbour counts as marked when its state field is 2.
        final int neighbor = rooms[currentRoom][direction + 4];
        if (rooms[neighbor][0] == 2) {
            return true;
        }
        return false;
    }

    // Key codes: negative values are soft and arrow keys, 35 is '#', 42 is '*', 48-57 are digits.
    private static void handleKeyAction() {
        // Marks the stored key as handled. Every branch except fire clears pressedKey before
        // returning; unlisted keys leave it set.
        keyHandled = true;
        switch (pressedKey) {
            case -7:
            case 35:
                // The exit keys do nothing while the end menu is open; otherwise they request
                // exit, reset the tick time and clear the new-record flag.
                if (endMenuActive) {
                    pressedKey = 0;
                    return;
                }
                lastTick = 0L;
                exitRequested = true;
                newRecord = false;
                pressedKey = 0;
                return;
            case -6:
            case -5:
            case 42:
            case 53:
                if (endMenuActive) {
                    pressedKey = 0;
                    // In campaign mode, on or past the mode's last level, confirming hands control
                    // to Session with action 3 whatever option is selected.
                    if (campaignMode && levelProgress[modeIndex] >= levelCounts[modeIndex] - 1) {
                        Session.show();
                        Session.nextAction = 3L;
                    } else {
                        // Option 0 retries, option 1 advances the mode's level and starts it,
                        // option 2 leaves to the menu passing the win flag.
                        switch (endMenuSelection) {
                            case 0:
                                retryLevel();
                                break;
                            case 1:
                                levelProgress[modeIndex]++;
                                startLevel();
                                endMenuActive = false;
                                break;
                            case 2:
                                exitToMenu(levelWon);
                                endMenuActive = false;
                                break;
                            default:
                                break;
                        }
                    }
                    levelWon = false;
                    pressedKey = 0;
                    return;
                }
                // Outside the end menu the confirm keys act on the board.
                firePressed = true;
                confirmAction(false);
                pressedKey = 0;
                break;
            case -4:
            case 54:
                // Right and down step the menu selection forward and wrap: with 3 options, 2 goes
                // to 0; left and up step back, 0 going to the last.
                if (endMenuActive) {
                    endMenuSelection++;
                    if (endMenuSelection >= endOptionCount) {
                        endMenuSelection = 0;
                    }
                    pressedKey = 0;
                    return;
                }
                moveCursor(1, 0);
                pressedKey = 0;
                return;
            case -3:
            case 52:
                if (endMenuActive) {
                    endMenuSelection--;
                    if (endMenuSelection < 0) {
                        endMenuSelection = endOptionCount - 1;
                    }
                    pressedKey = 0;
                    return;
                }
                moveCursor(-1, 0);
                pressedKey = 0;
                return;
            case -2:
            case 56:
                if (endMenuActive) {
                    endMenuSelection++;
                    if (endMenuSelection >= endOptionCount) {
                        endMenuSelection = 0;
                    }
                    pressedKey = 0;
                    return;
                }
                moveCursor(0, 1);
                pressedKey = 0;
                return;
            case -1:
            case 50:
                if (endMenuActive) {
                    endMenuSelection--;
                    if (endMenuSelection < 0) {
                        endMenuSelection = endOptionCount - 1;
                    }
                    pressedKey = 0;
                    return;
                }
                moveCursor(0, -1);
                pressedKey = 0;
                return;
            case 48:
                pressedKey = 0;
                return;
            case 49:
                // In cheat mode '1' ends the level as a win and '3' as a loss with result code 1;
                // otherwise they move diagonally up.
                if (cheatMode) {
                    resultCode = 1;
                    levelWon = true;
                    pressedKey = 0;
                    return;
                }
                moveCursor(-1, -1);
                pressedKey = 0;
                return;
            case 51:
                if (cheatMode) {
                    resultCode = 1;
                    levelWon = false;
                    pressedKey = 0;
                    return;
                }
                moveCursor(1, -1);
                pressedKey = 0;
                return;
            case 55:
                // In cheat mode '7' opens screen 22 with 9 as the next screen; otherwise it moves
                // down-left.
                if (cheatMode) {
                    cheatScreenOpen = true;
                    nextScreen = 9;
                    switchScreen(22);
                    pressedKey = 0;
                    return;
                }
                moveCursor(-1, 1);
                pressedKey = 0;
                return;
            case 57:
                // '9' always moves diagonally down-right, with no cheat branch.
                moveCursor(1, 1);
                pressedKey = 0;
                return;
            default:
                break;
        }
    }

    public final void keyPressed(int keyCode) {
        try {
            // A failed mapping keeps the raw key code.
            keyCode = BaseCanvas.mapKeyCode(keyCode);
        } catch (final Exception e) {
        }
        tick();
        // Session and then Controller get the key first; if either takes it, no key is stored for
        // this screen.
        if (Session.handleKeyPressed(keyCode)) return;
        if (Controller.handleKeyPressed(keyCode)) return;
        onKey(keyCode);
        // Stores the key for handleKeyAction and marks it as not yet handled.
        pressedKey = keyCode;
        keyHandled = false;
    }

    public final void keyReleased(final int keyCode) {
        // Session and Controller may consume the release before this screen sees it.
        if (Session.consumeKeyRelease()) return;
        if (Controller.consumeKeyRelease()) return;
        // If the press was already handled, the release just clears the stored key.
        if (keyHandled) {
            pressedKey = 0;
            return;
        }
        // Otherwise the stored key stays set and the flag records that its release came first.
        keyReleasedPending = true;
    }

    public static final int getModeId() {
        // Always returns the constant 1.
        return 1;
    }
}
