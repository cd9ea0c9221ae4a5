/*
 * A MIDP canvas for a grid match game whose state sits entirely in static fields shared by every
 * method. runGameLoop drives a modal list screen: each tick it advances timers, eases the list
 * scroll, repaints and acts on pendingKey until a confirm key is consumed. findPath, enqueueCell,
 * popQueueCell and pushPathPoint spread costs over pathDist and then walk back through distanceMap
 * to fill pathBuffer. checkMatches finds lines of equal units through cellGrid and unitTable,
 * feeding addSprite, spawnEffect and addScore. The remaining methods handle menu options, a
 * key-sequence check, clipping, the back buffer and dialog setup.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseCanvas implements Runnable {
    public  static int    bonusCount;
    /**
     * Rows of unit data: [0] type (0 empty, negative while marked for removal in checkMatches),
     * [1] column, [2] row, [3] and [4] fixed-point position.
     */
    public  static int[][] unitTable;
    public  static int    tileSize;
    public  static boolean paused;
    public  static boolean needsRedraw;
    public  static byte   fontIndex2;
    /** Main game grid. */
    public  static int[][] cellGrid;
    public  static boolean assetsFailed;
    public  static boolean dirty;
    public  static boolean soundOn;

    public static final int[] dirX;
    public static final int[] dirY;
    public static final int[] sym_dirX;
    public static final int[] sym_dirY;
    public static final int[] speedTable;
    public static final int[] itemSpacings;

    public  static int    levelIndex;
    public  static int    curr_mode;
    public  static int    frameCount;
    public  static int    levelIndex2;
    public  static boolean isOver;
    public  static boolean autoScroll;
    public  static boolean autoSave;
    public  static boolean cheatEnabled;
    public  static boolean autoRepeat;
    public  static boolean bossActive;
    public  static boolean isOver2;
    public  static boolean busy;
    /**
     * Used by checkMatches as the minimum line length that counts as a match, and as the base of
     * the score formula.
     */
    public  static int    frameIndex;
    /**
     * Queue of pending unit rows; flushRowQueue moves row 0 into unitTable and shifts the rest up.
     */
    public  static int[][] bonusTable;
    /**
     * Number of rows currently queued in bonusTable; flushRowQueue never flushes more than this.
     */
    public  static int    ammo;
    public  static Image[] tileImages;
    public  static int    cellOffset;
    public  static int    bufferHeight;
    public  static Image  bufferImage;
    public  static int    bufferWidth;
    public  static int    bossHp;
    public  static int    cameraY;
    /**
     * Column of each cell queued by findPath, indexed by queue position.
     */
    public  static int[]  lastScores;
    /**
     * Row of each cell queued by findPath, at the same position as lastScores.
     */
    public  static int[]  closedList;
    /**
     * Next free queue position in findPath; each push writes there and then advances it.
     */
    public  static int    queueTail;
    /**
     * Also used as the read position of the findPath queue; the queue is empty when it equals
     * queueTail.
     */
    public  static int    frameDelay;
    public  static int    tickCount;
    /**
     * Lines matched so far in the current checkMatches call; it raises the score multiplier and is
     * reset to 0 when the call ends.
     */
    public  static int    chainCount;
    public  static int    altFrameIndex;
    public  static int    leftMargin;
    public  static int    cursorCol;
    public  static int    blinkTimer;
    public  static int    effectTimer;
    public  static int    nextSpawn;
    public  static int    bounceOffset2;
    public  static int[]  bounceTable;
    public  static int    animFrames;
    public  static int    cellFieldCount;
    /**
     * Ten effect slots of six ints: x, y, effect type, count, in-use flag ([4] non-zero) and a
     * timer.
     */
    public  static int[][] blinkTable;
    /** Current cell width. */
    public  static int    cellWidth;
    public  static boolean bannerShown;
    public  static int    projectileTotal;
    /** Enemy grid. */
    public  static int[][] enemyGrid;
    /**
     * Best known path cost per [row][col]; 255 means not reached.
     */
    public  static int[][] distanceMap;
    public  static int    epsilon;
    public  static BitmapFont[] fonts;
    public  static boolean dimmed;
    /**
     * Slot layout: [0] and [1] start point, [2] type, [3] in-use flag, [4] and [5] fixed-point
     * offset to the target.
     */
    public  static int[][] bounceTable2;
    public  static int    glowStride;
    public  static int[]  cursorPos;
    private static int    screenHeight;
    /**
     * Score total; addScore caps it at maxEnergyCap.
     */
    public  static int    elapsed;
    public  static int    dialogCount;
    public  static int    gridLeft;
    public  static int[]  columnXs;
    public  static int    pendingKey;
    /**
     * Recent key codes, oldest first; checkCheatCode shifts in each accepted key at the end.
     */
    public  static int[]  keyHistory;
    /** Rendering/logic synchronization flag for the gameplay block. */
    public  static boolean frameReady;
    public  static boolean resetRequested;
    public  static int    dialogType;
    public  static boolean dialogVisible;
    public  static int    dialogHeight;
    public  static int    dialogDuration;
    public  static int    progressValue;
    public  static int    progressPixels;
    public  static int    progressPercent;
    public  static String dialogText;
    public  static int    dialogWidth;
    public  static int    dialogX;
    public  static int    dialogY;
    public  static byte   keyState;
    public  static boolean[] flagArray;
    public  static long   lastKeyTime;
    /** Grid dimensions. */
    public  static int    gridRows;
    public  static int    gridCols;
    public  static int    bonusThreshold;
    public  static int    maxEnergyCap;
    public  static int    transitionLimit;
    public  static boolean gameActive;
    /**
     * Per-cell step cost for findPath; a 0 cell is never entered.
     */
    public  static int[][] pathDist;
    public  static int    baseValue;
    public  static byte   state;
    public  static byte   prevState;
    /**
     * Number of points pushPathPoint has written since findPath reset it.
     */
    public  static int    levelsUnlocked;
    /** Path buffer. */
    public  static int[][] pathBuffer;
    /** Best result reached so far. */
    public  static int    bestProgress;
    /**
     * Milliseconds runGameLoop sleeps between ticks.
     */
    private static long   frameDelay2;
    public  static boolean active;
    /** Difficulty. */
    public  static int    difficulty;
    public  static int    helpPage;
    public  static int[]  actionQueue;
    /** Item span of list. */
    public  static int    itemSpan2;
    /** Line height of list. */
    public  static int    listHeight2;
    public  static int    itemGap;
    public  static int    visibleRows;
    public  static int    totalRows;
    public  static int    firstRow;
    /**
     * Fixed-point scroll offset still left to animate; a key press adds one row step and each tick
     * eases it back toward 0.
     */
    public  static int    listRemainder;
    public  static int    listOffsetY;
    public  static String[][] helpText;
    public  static boolean vibrateOn;
    /**
     * A menu row keeps the focused position at [3] and item ids from [4] on; an item row keeps its
     * kind at [0], option count at [1], chosen option at [2] and an enabled flag at [3].
     */
    public  static int[][] menuItems3;
    public  static boolean messageWrap;
    public  static int    menuIndex;
    public  static int    focusIndex;
    private static int    screenWidth;
    public  static Image[] effectImages;

    /**
     * Runs until a confirm key is accepted by consumeKey, then clears the background and returns
     * to prevState, so the caller must set prevState before entering.
     */
    private static void runGameLoop() {
        clearInputFlags();
        beginTransition2();
        boolean isRun   = true;
        pendingKey = 0;
        long oldTime = System.currentTimeMillis();
        long curTime = 0;
        if (dimmed) {
            selectIfValid(5);
        }

        while (isRun) {
            try {
                curTime = System.currentTimeMillis();
                updateCountdown(curTime - oldTime);
                oldTime = curTime;
                updateBlinkTimers();
                decayShake();
                resetTimer(0,
                                  listOffsetY,
                                  screenWidth,
                                  listHeight2);
                // animate scroll for menu
                if (listRemainder != 0) {
                    // Removes part of the remaining offset each tick so the scroll slows as it
                    // nears rest.
                    listRemainder -= shiftSigned(listRemainder, 2);
                    // Once the offset is inside ±epsilon it is snapped to 0, so the easing settles
                    // at 0 instead of shrinking forever.
                    if (listRemainder > -epsilon && listRemainder < epsilon) {
                        listRemainder = 0;
                    }
                }
                updateDrag();
                tickCount++;
                NET_Lizard.canvas.pacedRepaint();

                // Positive codes are the MIDP numeric keys ('*' 42, '#' 35, '2' 50 and so on),
                // each paired with a negative device code; every branch clears pendingKey so a key
                // acts once.
                switch (pendingKey) {
                    case -6:
                    case -5:
                    case 42:
                    case 53:
                        // Only a key that consumeKey accepts ends the loop; a rejected key is just
                        // dropped.
                        if (!consumeKey(pendingKey)) {
                            pendingKey = 0;
                        } else {
                            isRun      = false;
                            pendingKey = 0;
                        }

                        break;

                    case -2:
                    case 56:
                        // firstRow stays within 0..totalRows-visibleRows; with 10 rows and 4
                        // visible the last valid first row is 6, and the step is undone past that.
                        firstRow++;
                        if (firstRow > (totalRows - visibleRows)) {
                            firstRow--;
                        } else {
                            // Offsetting by one row height in fixed point makes the list slide
                            // from its old position instead of jumping.
                            listRemainder += toFixed(itemSpan2 + itemGap);
                        }

                        pendingKey = 0;

                        break;

                    case -1:
                    case 50:
                        firstRow--;
                        if (firstRow < 0) {
                            firstRow++;
                        } else {
                            listRemainder -= toFixed(itemSpan2 + itemGap);
                        }

                        pendingKey = 0;

                        break;

                case -3:
                case 52:
                    pendingKey = 0;
                    break;

                    case -7:
                    case 35:
                        if (!consumeKey(pendingKey)) {
                            pendingKey = 0;
                        } else {
                            isRun      = false;
                            pendingKey = 0;
                        }

                        break;

                    case -4:
                    case 54:
                        pendingKey = 0;

                        break;
                }

                // Marks that this tick's logic is done for the rendering side.
                frameReady = true;
                if (resetRequested) {
                    pendingKey = 0;
                    resetRequested = false;
                }
                // Any exception thrown in a tick, including from the sleep, is swallowed and the
                // loop goes on.
                Thread.sleep(frameDelay2);
            } catch (Exception e) {}
        }

        clearBackground();

        // set to previous state
        state = prevState;
    }

/**
 * Sets bossActive only when dirty was set and hasPointerSupport confirms it; otherwise bossActive
 * is left unchanged.
 */
private final void syncState() {
    if (dirty) { dirty = hasPointerSupport(); }
    if (!dirty) {
        return;
    }
    bossActive = dirty;
}

/**
 * On overflow of pathBuffer the write is skipped but the count still rises, so levelsUnlocked can
 * exceed the buffer length.
 */
private static void pushPathPoint(int x, int y) {
    try {
        pathBuffer[ levelsUnlocked][0] = x;
        pathBuffer[ levelsUnlocked][1] = y;
    } catch (Exception e) {}
    ++ levelsUnlocked;
}

/**
 * Floods step costs from (x1, y1) over cells with non-zero pathDist, then walks back from (x2, y2)
 * through cells of lower cost. Example with all costs 1 from (0,0) to (2,0): distances become 0,
 * 1, 2 and pathBuffer gets (2,0), (1,0), (0,0), leaving levelsUnlocked at 3. When the target is
 * unreached nothing is pushed and levelsUnlocked stays 0.
 */
private static void findPath(int x1, int y1, int x2, int y2) {
    int next = 0;
    levelsUnlocked = 0;
    for (int i = 0; i < distanceMap.length; ++i) {
        for (int j = 0; j < distanceMap[i].length; ++j) {
            // 255 marks every cell as unreached, so enqueueCell accepts the first real cost
            // offered.
            distanceMap[i][j] = 255;
        }
    }

    // spread path costs outwards from the start cell
    int[] point = new int[2];
    queueTail = 0;
    frameDelay = 0;
    // The start cell gets cost 0, which is what ends the walk back.
    enqueueCell(x1, y1, 0);
    while (popQueueCell(point)) {
        int col = point[0];
        int row = point[1];
        // The search stops the first time the target leaves the queue.
        if (col == x2 && row == y2) {
            break;
        }

        // Every neighbour is offered the current cell's cost plus the step cost of the cell being
        // left.
        int q = distanceMap[row][col]
                        + pathDist[row][col];

        if (row + 1 < pathDist.length
                        && pathDist[row + 1][col] != 0) {
            enqueueCell(col, row + 1, q);
        }
        if (row - 1 >= 0
                        && pathDist[row - 1][col] != 0) {
            enqueueCell(col, row - 1, q);
        }

        if (col + 1 < pathDist[row].length
                        && pathDist[row][col + 1] != 0) {
            enqueueCell(col + 1, row, q);
        }

        if (col - 1 >= 0
                        && pathDist[row][col - 1] != 0) {
            enqueueCell(col - 1, row, q);
        }
    }
    if (distanceMap[y2][x2] == 255) {
        return; // not found
    }

    // recover path
    int col = x2;
    int row = y2;
    int best = distanceMap[y2][x2];

    pushPathPoint(x2, y2);

    // Each of the four checks compares against the current cell's cost, so when several neighbours
    // are lower the one checked last (left, then right, up, down) wins.
    while (col != x1 || row != y1) {
        if (row + 1 < distanceMap.length
                        && distanceMap[row + 1][col] < best) {
            x2 = col;
            y2 = row + 1;
            next = distanceMap[row + 1][col];
        }

        if (row - 1 >= 0
                        && distanceMap[row - 1][col] < best) {
            x2 = col;
            y2 = row - 1;
            next = distanceMap[row - 1][col];
        }

        if (col + 1 < distanceMap[row].length
                        && distanceMap[row][col + 1] < best) {
            x2 = col + 1;
            y2 = row;
            next = distanceMap[row][col + 1];
        }

        if (col - 1 >= 0
                        && distanceMap[row][col - 1] < best) {
            x2 = col - 1;
            y2 = row;
            next = distanceMap[row][col - 1];
        }

        pushPathPoint(x2, y2);
        col = x2;
        row = y2;
        best = next;
    }
}

/**
 * Reads the FIFO entry at frameDelay into result as {col, row}; returns false once the read
 * position catches up with queueTail.
 */
private static boolean popQueueCell(int[] result) {
    if (frameDelay == queueTail) {
        return false;
    } else {
        result[0] = lastScores[frameDelay];
        result[1] = closedList[frameDelay];
        ++frameDelay;

        return true;
    }
}

/**
 * Records cost b only when it is strictly lower than the cell's current value, so an equal or
 * worse offer is ignored, while a cell whose cost drops is queued again.
 */
private static void enqueueCell(int col, int rowIdx, int b) {
    if (distanceMap[rowIdx][col] <= b) {
        return;
    }
    distanceMap[rowIdx][col] = b;
    lastScores[queueTail] = col;
    closedList[queueTail] = rowIdx;
    ++queueTail;
}

    /**
     * Turns the option on or off. When turned on with no value set, the default value is used.
     */
    private void applyMode(boolean on) {
        // busy is raised only around the repaint and is false again before the option changes.
        busy = true;
        isOver2 = false;
        pacedRepaint();
        busy = false;

        active = on;
        if (on) {
            // An enabled option with no stored value falls back to Config.defaultDifficulty;
            // disabling stores 0.
            if (difficulty == 0) {
                difficulty = Config.defaultDifficulty;
            }
        } else {
            difficulty = 0;
        }

        setCurrentMode(difficulty);
        state = 0;
    }

    /**
     * Flush internal rows buffer.
     */
    private static void flushRowQueue(int bufferMaxSize) {
        // Moves up to bufferMaxSize queued rows into unitTable. Example: with ammo 2 and a request
        // of 5, only 2 rows move and ammo ends at 0.
        if (bonusTable == null) {
            return;
        }

        if (bufferMaxSize > ammo) {
            bufferMaxSize = ammo;
        }

        if (bufferMaxSize <= 0) {
            return;
        }

        boolean needFillRandomTable = false;
        for (int i = 0; i < bufferMaxSize; i++) {
            // Column 5 of the front row names the unitTable row it overwrites; cellFieldCount
            // values are copied.
            int enemyIndex = bonusTable[0][5];
            System.arraycopy(bonusTable[0], 0, unitTable[enemyIndex], 0, cellFieldCount);

            // Shifting every row one place toward the front keeps the next pending row at index 0.
            for (int col = 0; col < (bonusTable.length - 1); col++) {
                System.arraycopy(bonusTable[col + 1], 0, bonusTable[col], 0, cellFieldCount);
            }

            switch (unitTable[enemyIndex][0]) {
                case 12:
                case 9:
                    // Types 9 and 12 are the wildcard types that checkMatches treats specially;
                    // selectIfValid(4) runs once after the loop if any was flushed.
                    needFillRandomTable = true;
                    break;
            }

            // clear the last row
            int dumpCur = bonusTable.length - 1;
            // The vacated last row is zeroed so a later flush does not repeat stale data.
            for (int col = 0; col < cellFieldCount; col++)
            {
                bonusTable[dumpCur][col] = 0;
            }

            ammo--;
        }

        if (needFillRandomTable) {
            selectIfValid(4);
        }
    }

    /**
     * Stores the effect in the first free blinkTable slot; when all ten are busy the effect is
     * dropped. nbl must also be a valid index into effectImages.
     */
    private static void spawnEffect(int blockType, int nbl, int x, int y) {
        if (effectImages == null) {
            return;
        }

        if (nbl >= effectImages.length) {
            return;
        }
        if (blinkTable == null) {
            blinkTable = new int[10][6];
        }

        // Keeps x half a cell in from each end of 0..screenWidth. With cellWidth 20, x stays in
        // 10..screenWidth-10.
        if (x > (screenWidth - (cellWidth >> 1))) {
            x = screenWidth - (cellWidth >> 1);
        }
        if (x < (cellWidth >> 1)) {
            x = cellWidth >> 1;
        }

        for (int i = 0; i < blinkTable.length; i++) {
            // empty slot
            if (blinkTable[i][4] == 0) {
                blinkTable[i][0] = x;
                blinkTable[i][1] = y;
                blinkTable[i][2] = blockType;
                blinkTable[i][3] = nbl;
                blinkTable[i][4] = 1;
                blinkTable[i][5] = 0;
                // Starting a new effect resets the shared effect timer.
                effectTimer = 0;

                return;
            }
        }
    }



    /**
     * Takes the first slot whose [3] is 0; types below 1 are ignored, so cells already marked
     * negative in checkMatches get no second sprite, and a full grid drops the sprite.
     */
    private static void addSprite(int enemyType, int x, int y, int v1, int blockType) {
        if (enemyType < 1) {
            return;
        }

        int size = enemyGrid.length;
        for (int i = 0; i < size; i++) {
            if (enemyGrid[i][3] == 0) {
                // The slot counts as used only while [3] is non-zero.
                enemyGrid[i][3] = projectileTotal;
                enemyGrid[i][2] = enemyType;
                enemyGrid[i][4] = v1;
                enemyGrid[i][5] = blockType;
                enemyGrid[i][0] = x;
                enemyGrid[i][1] = y;
                return;
            }
        }
    }

    /**
     * Acts only when cursorCol equals transitionLimit; each occupied unit then becomes a sprite at
     * its stored position and its cell is emptied.
     */
    private static void releaseCells() {
        if (cursorCol != transitionLimit)
        {
            return;
        }

        for (int i = 0, l = unitTable.length; i < l; i++) {
            if (unitTable[i][0] != 0) {
                addSprite(unitTable[i][0], unitTable[i][3], unitTable[i][4], 1, 1);
                unitTable[i][0] = 0;
            }
        }

    }

    /**
     * Each creature starts at (gridLeft, glowStride / 4) and stores the fixed-point offset to (x,
     * y); type 12 is stored as 1. With no free slot nothing is added.
     */
    private static void addCreature(int type, int x, int y) {
        if (bounceTable2 == null) {
            return;
        }

        int topCusX = gridLeft;
        int topCusY = glowStride >> 2;
        if (type == 12)
        {
            type = 1;
        }

        int size = bounceTable2.length;
        for (int i = 0; i < size; i++) {
            if (bounceTable2[i][3] == 0) {
                bounceTable2[i][3] = 1;
                bounceTable2[i][2] = type;

                bounceTable2[i][0] = topCusX;
                bounceTable2[i][1] = topCusY;
                bounceTable2[i][4] = toFixed(x - topCusX);
                bounceTable2[i][5] = toFixed(y - topCusY);
                return;
            }
        }
    }

    /**
     * Inserts <code>newValue</code> into <code>vals</code> after the last of <code>invValues</code>
     * found there, unless it is already present.
     */
    private static int[] insertValue(int[] vals, int newValue, int[] invValues) {
        // search for an existence
        for (int i = 4; i < vals.length; i++) {
            if (vals[i] == newValue) {
                return vals;
            }
        }
        int maxIndex = 4;
        // invValues starting with -1 means no anchors, so the value goes to the front at index 4.
        if (invValues[0] != -1) {
            for (int j = 0; j < invValues.length; j++) {
                for (int i = 4; i < vals.length; i++) {
                    if (vals[i] == invValues[j]) {
                        maxIndex = (maxIndex < (i + 1)) ? (i + 1) : maxIndex;
                    }
                }
            }
        }
        int[] temparr = new int[vals.length + 1];
        System.arraycopy(vals, 0, temparr, 0, maxIndex);
        temparr[2]++;
        // The byte cast narrows the stored value to -128..127, so 200 would be stored as -56.
        temparr[maxIndex] = (byte)newValue;
        System.arraycopy(vals, maxIndex, temparr, maxIndex + 1, vals.length - maxIndex);
        return temparr;
    }

    /**
     * Every entry gets baseValue in fixed point except the last, which gets the width left right
     * of the last column. Example: screenWidth 240, last column x 200, baseValue 10 gives 30.
     * dialogCount must be at least 1.
     */
    private static void fillRandomTable() {
        for (int i = 0; i < bounceTable.length; i++) {
            bounceTable[i] = toFixed(baseValue);
            if (i == (bounceTable.length - 1)) {
                bounceTable[i] = toFixed(screenWidth - (columnXs[dialogCount - 1] + baseValue));
            }
        }
    }

    /**
     * Example: elapsed 90, q 20, cap 100 gives 100; no lower bound is applied.
     */
    private static void addScore(int q) {
        elapsed += q;
        if (elapsed > maxEnergyCap) {
            elapsed = maxEnergyCap;
        }
    }

    /**
     * fx chooses increase over decrease. Returns true when an option was changed that the caller
     * may need to act on; items of other kinds, or disabled list items, return false.
     */
    private static boolean handleMenuInput(boolean fx, int keyCode) {
        if (bannerShown) {
            selectIfValid(6);
        }
        boolean res = false;
        // Remembers the focused position on the menu row so the menu reopens on it.
        menuItems3[menuIndex][3] = focusIndex;

        int itemIdx = menuItems3[menuIndex][focusIndex + 4];
        switch (menuItems3[itemIdx][0]) {

            case 2: // list
                if (menuItems3[itemIdx][3] == 0) {
                    return res;
                }

                int oldDifficulty = difficulty;

                // Which item id is the difficulty list depends on messageWrap: 8 when it is false,
                // 1 when it is true.
                if ((itemIdx == 8 && !messageWrap)
                                || (itemIdx == 1 && messageWrap)) {
                    // difficulty up/down in list
                    if (fx) {
                        if (menuItems3[itemIdx][2] < (menuItems3[itemIdx][1] - 1)) {
                            menuItems3[itemIdx][2]++;
                        }

                        difficulty += 10;
                        if (difficulty > 100) {
                            // Going past 100 with key '5' (53) wraps to 0 and the first option;
                            // other keys stop at 100. Example: 100 up with '5' gives 110, then 0.
                            if (keyCode == 53) { // cycle difficulty
                                difficulty = 0;
                                menuItems3[itemIdx][2] = 0;
                            } else {
                                difficulty = 100;
                            }
                        }
                    } else {
                        if (menuItems3[itemIdx][2] > 0) {
                            menuItems3[itemIdx][2]--;
                        }

                        difficulty -= 10;
                        if (difficulty < 0) {
                            difficulty = 0;
                        }
                    }

                    setCurrentMode(difficulty);

                    // Crossing from 0 to a positive value turns the option on; crossing back to 0
                    // turns it off and releases its resources.
                    if (oldDifficulty == 0 && difficulty > 0) {
                        active = true;
                        if (Config.player == null) {
                            flushNetwork();
                        }
                        if (gameActive) {
                            flushPendingRows();
                        }
                    }

                    if (oldDifficulty != 0 && difficulty == 0) {
                        active = false;
                        releaseResources();
                    }

                    return true;
                }


                // cycle to the next value
                if (menuItems3[itemIdx][2] < (menuItems3[itemIdx][1] - 1)) {
                    menuItems3[itemIdx][2]++;
                } else {
                    menuItems3[itemIdx][2] = 0;
                }

                if ((itemIdx == 9 && gameActive)
                                || itemIdx == 18 && bannerShown) {
                    res = true;
                    // Option 0 turns vibrateOn on and refreshes Config; any other option turns it
                    // off.
                    if (menuItems3[itemIdx][2] == 0) {
                        vibrateOn = true;
                        Config.refresh();
                    } else {
                        vibrateOn = false;
                    }
                }

                if (itemIdx == 33 && gameActive) {
                    res = true;
                    // Option 0 turns autoSave off and any other option turns it on.
                    if (menuItems3[itemIdx][2] == 0) {
                        autoSave = false;
                    } else {
                        autoSave = true;
                    }
                }

                if (itemIdx == 17 && messageWrap
                                || itemIdx == 37 && gameActive) {
                    res = true;
                    // Option 0 turns autoScroll on and any other option turns it off.
                    autoScroll = (menuItems3[itemIdx][2] == 0) ? true : false;
                }

                break;
        }
        return res;
    }

    /**
     * Joins the lines of help chunk helpPage + index with CR LF, then splits them for display and
     * resets the scroll; the sum must be a valid index into helpText.
     */
    private static void showTextBlock(int index) {
        String line = "";
        int chunk = helpPage + index;
        for (int i = 0; i < helpText[chunk].length; i++) {
            line += helpText[chunk][i] + "\r\n";
        }
        splitLines(line, false);
        resetScroll(true);
    }

    private static void checkCheatCode(int keyCode) {
        if (cheatEnabled == false) {
            return;
        }

        // In both branches a key is recorded only when more than 1000 ms have passed since
        // lastKeyTime; this method does not update lastKeyTime.
        long cCode = System.currentTimeMillis();
        boolean keyboardMode = false;
        if (bossActive) {
            if ((cCode - lastKeyTime) > 1000) {
                keyboardMode = true;
            }
        } else {
            if ((cCode - lastKeyTime) > 1000) {
                keyboardMode = true;
            }
        }

        if (keyboardMode) {
            for (int i = 0; i < (keyHistory.length - 1); i++) {
                keyHistory[i] = keyHistory[i + 1];
            }

            keyHistory[keyHistory.length - 1] = keyCode;
        }

        keyState = 0;
        // Matches '#' (35) at position 0, then '2', '7', '8' or '9' at position 1 giving states
        // 10..13, and '5' (53) as the current key at position 4. Example: history {35, 57, x, y,
        // 53} sets flagArray[3]. Once the state leaves 1, positions 2 and 3 are not checked.
        for (int i = 0; i < keyHistory.length; i++) {
            switch (i) {
                case 0:
                    if (keyHistory[i] == 35) {
                        keyState = 1;
                    }
                    break;

                case 1:
                case 2:
                case 3:
                    if (keyState == 1) {
                        switch (keyHistory[i]) {
                            case 50:
                                keyState = 10;
                                break;

                            case 55:
                                keyState = 11;
                                break;

                            case 56:
                                keyState = 12;
                                break;

                            case 57:
                                keyState = 13;
                                break;

                            default:
                                keyState = 0;
                                break;
                        }
                    }
                    break;

                case 4:
                    if (keyState >= 10 && keyCode == 53) {
                        flagArray[keyState - 10] = true;
                        keyState = 0;
                    }
                    break;
            }
        }
    }

    /**
     * Returns false without scanning while animFrames is positive. Otherwise it walks from every
     * occupied unit in four directions, marks cells of each long enough line, scores it, and
     * finally empties all marked cells.
     */
    private static boolean checkMatches() {
       // Check for matching on the cellGrid.

        boolean foundMatch = false;
        if (animFrames > 0) {
            return false; //Delay while animating
        }

        // line directions: right, down-right, down, down-left
        int[][] dirs={{1,0},{1,1},{0,1},{-1,1}};

        // Check each cell to see if it is the start of a line
        int size=unitTable.length;

        for(int i=0;i<size;++i) {
            if(unitTable[i][0]!=0) { //not an empty cell

                int startC=unitTable[i][1];
                int startR=unitTable[i][2];
                int[] similarCount=new int[dirs.length];
                for (int k = 0; k < dirs.length; k++) {
                    int c = startC;
                    int r = startR;
                    int dirC = dirs[k][0];
                    int dirR = dirs[k][1];
                    int unitType=unitTable[i][0];

                    int questionmarks=0;
                    int bombs=0;
                    boolean hasBomb=false;
                    boolean hasSpecial=false;
                    int asCount=0; // Indicates if we have at least one normal guy

                    while((c >= 0) && (r >= 0) && c < gridCols
                                    && r < gridRows) {
                        int cellId=cellGrid[r][c];
                        // abs lets cells already marked by an earlier line still join a crossing
                        // line in this pass.
                        int currUnitType=MathUtil.abs(unitTable[cellId][0]);
                        if(unitTable[cellId][0] > 0) {
                            asCount++;
                        }

                        // First bomb/? encountered in seek, set type
                        if ((MathUtil.abs(unitType) == 9
                                        || MathUtil.abs(unitType) == 12)
                                        && (currUnitType != 9
                                        && currUnitType != 12)) {
                            unitType = currUnitType;
                        }

                        // Stop on an empty cell or a cell of another type
                        if (currUnitType == 0
                                        || (currUnitType!=unitType
                                                        && currUnitType!=9
                                                        && currUnitType!=12)) {
                            break;
                        }
                        switch(currUnitType) {
                            case 9: //ques.
                                hasSpecial=true;
                                questionmarks++;
                                break;
                            case 12: //Bomb
                                hasBomb=true;
                                hasSpecial=true;
                                bombs++;
                                break;
                        }
                        // We found another cell with same type, increase stuff
                        similarCount[k]++;
                        c+=dirC;
                        r+=dirR;
                    }

                    // If we had a match on a normal guy and the line is long enough
                    if(asCount>0 && similarCount[k]>=frameIndex) {
                        // Adjust c and r back to start c.
                        c=startC;
                        r=startR;

                        // Mark cells as destructed, create destructed objects
                        for(int m=0;m<similarCount[k];++m) {

                            // Mark for destruction, and spawn an object
                            int cellId=cellGrid[r][c];

                            addSprite(unitTable[cellId][0],
                                            unitTable[cellId][3],
                                            unitTable[cellId][4], m + 1,
                                            similarCount[k]);
                            // Negating marks the cell while keeping its type readable through abs;
                            // the sweep at the end sets it to 0.
                            unitTable[cellId][0]=-MathUtil.abs(unitTable[cellId][0]);

                            c+=dirC;
                            r+=dirR;
                        }

                        // A bomb destroys every cell of the line's type
                        if(hasBomb) {
                            // A bomb in the line also marks every other unit of the line's type
                            // anywhere on the board.
                            for(int m=unitTable.length-1;m>=0;--m) {
                                if(MathUtil.abs(unitTable[m][0]) == unitType) {
                                    addSprite(unitTable[m][0],
                                                    unitTable[m][3],
                                                    unitTable[m][4],
                                                    similarCount[k]+1,
                                                    similarCount[k]);
                                    unitTable[m][0]=-MathUtil.abs(unitTable[m][0]);
                                }
                            }
                        }

                        // Add an effect for the line
                        int ccount=similarCount[k];
                        int ndx=cellGrid[startR][startC];

                        // Begin: get pixel x,y of position
                        int px= bossHp +
                                        fromFixed(unitTable[ndx][3]);
                        int py=cameraY+fromFixed(unitTable[ndx][4]);
                        if(dirC!=0) {
                            // Moves the point to the middle of the line. Example: 5 cells
                            // rightward with tileSize 16 adds (4 * 16) / 2 = 32 pixels.
                            px+=(((ccount-1)*dirC)*tileSize)>>1;
                        }
                        if(dirR!=0) {
                            py+=(((ccount-1)*dirR)*tileSize)>>1;
                        }
                        // End: get pixel x,y of position

                        if(chainCount>0) {
                            spawnEffect(1, chainCount, px, py);
                            actionQueue[7]++;
                        } else if(ccount>frameIndex)
                            spawnEffect(0, ccount, px, py);

                        // Increase destroyed counts
                        actionQueue[7+unitType-1]+= ccount-bombs-questionmarks;
                        actionQueue[18]+= bombs;
                        actionQueue[15]+= questionmarks;

                        actionQueue[0]+= ccount; //Increase total
                        if(ccount<= bonusThreshold) {
                            // Length 5 lands in actionQueue[1] and each extra cell moves one slot
                            // up, counted only up to bonusThreshold.
                            actionQueue[1+ ccount -5]++; //Line count increase
                        }

                        // Add score
                        int q=(( ccount*( ccount-frameIndex+1))*(chainCount+1));
                        if(hasSpecial)
                            q=q<<1;
                        addScore(q);

                        chainCount++;
                        foundMatch=true;
                    }
                }
            }
        }

       // Clear the cells marked as destroyed
        for(int i=0;i<size;++i) {
            if(unitTable[i][0]<0)
                unitTable[i][0]=0;
        }

        // Reset the chain counter and return
        chainCount=0;
        return foundMatch;
    }

    /**
     * Runs only when soundOn; each new best score is saved, and every levelIndex2 improvements
     * show a notice and, with autoRepeat, reset the game until Controller.state is no longer 1.
     */
    private static void checkLevelUp() {
        if (soundOn == false) {
            return;
        }

        int currentLimit =elapsed;
        if (bestProgress < currentLimit) {
            bestProgress = currentLimit;
            frameCount++;
            if(frameCount >= levelIndex2) {
                frameCount = 0;
                showPopupNotice();
             if (autoRepeat) {

                do {
                    resetGame();
                } while (Controller.state == 1);

                }
            }
            saveRecords((byte) 0);
        }
    }

    /**
     * With checkYo, ASCII letters and the Cyrillic capitals 0x0410..0x042F with lower case
     * 0x0430..0x044F match regardless of case; characters outside these ranges match only when
     * identical.
     */
    private static boolean charsEqual(char a, char b, boolean checkYo) {
        boolean res = a == b;
        if (!res && checkYo) {
            if (a >= 'A' && a <= 'Z' && b >= 'a' && b <= 'z') {
                res = (a - 'A') == (b - 'a');
            } else if (a >= 'a' && a <= 'z' && b >= 'A' && b <= 'Z') {
                res = (a - 'a') == (b - 'A');
            } else if (a >= 0x0410 && a <= 0x042F && b >= 0x0430 && b <= 0x044F) {
                res = (a - 0x0410) == (b - 0x0430);
            } else if (a >= 0x0430 && a <= 0x044F && b >= 0x0410 && b <= 0x042F) {
                res = (a - 0x0430) == (b - 0x0410);
            }
        }
        return res;
    }


    /**
     * Returns false when the rectangle lies wholly off screen or its overlap with the clip area is
     * empty; otherwise sets that overlap as the clip. Example: x -5, w 20, clipX 0 becomes x 0, w
     * 15.
     */
    private static boolean setClipRect(Graphics gr, int x, int y, int w, int h, int clipX, int clipY, int clipW, int clipH) {
		if ((x >= screenWidth) || (y >= screenHeight) ||
				 ((x + w) < 0) || ((y + h) < 0)) {
			return false;
		}
		if (x < clipX) {
			w -= (clipX - x);
			x = clipX;
		}
		if (y < clipY) {
			h -= (clipY - y);
			y = clipY;
		}
		if ((x + w) > (clipX + clipW)) {
			w = (clipX + clipW) - x;
		}
		if ((y + h) > (clipY + clipH)) {
			h = (clipY + clipH) - y;
		}
		if ((w <= 0) || (h <= 0)) {
			return false;
		}
		gr.setClip(x, y, w, h);
		return true;
	}

    /**
     * Does nothing when assets failed or no tiles are loaded. If creating the image fails,
     * bufferImage keeps what it held; a failure while drawing tiles sets it to null so a
     * half-drawn buffer is not kept.
     */
    private static void createBackBuffer() {
        if (assetsFailed) {
            return;
        }

        if (tileImages == null) {
            return;
        }

        try {
            try {
                bufferImage = MathUtil.createImage(bufferWidth, bufferHeight);
            } catch (Exception e) {}
        }


         catch (OutOfMemoryError oome) {}

        if (bufferImage != null) {
            try {
                drawTiles(bufferImage.getGraphics(), 0, 0);
            } catch (OutOfMemoryError oome) {
                bufferImage = null;
                return;
            }
        }
    }

    /**
     * Does nothing without a dialog skin. Resets the progress counters and stores the dialog's
     * geometry and text; the duration defaults to twice the current font's height (24 for a
     * 12-pixel font) unless cursorPos[0] is positive.
     */
    private static void showDialog(int dialogId, int x, int y, int width,
                    int height, String textValue) {
        if (MathUtil.dialogSkin == null) {
            return;
        }

        dialogType = dialogId;

        progressValue = progressPixels = 0;
        dialogText = textValue;
        dialogX = x;
        dialogY = y;
        dialogWidth  = width;
        dialogHeight = height;
        dialogVisible = true;
        progressPixels = progressPercent = 0;
        dialogDuration = fonts[fontIndex2].getHeight() << 1;
        if (cursorPos != null && cursorPos[0] > 0) {
            dialogDuration = cursorPos[0];
        }
    }
}
