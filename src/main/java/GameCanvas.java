import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends BaseCanvas implements Runnable {
    public static int currentMode;
    public static int[][] sprites;
    public static int cellSize;
    public static boolean paused;
    public static boolean initialized;
    public static byte defaultFontIndex;
    public static int[][] board;
    public static boolean cursorMissing;
    public static boolean isLoading;
    public static boolean dirty2;
    public static final int[] drawBackground;
    public static final int[] colorTable;
    public static final int[] drawCursor;
    public static final int[] colorTable2;
    public static final int[] drawMenu;
    public static final int[] offsets;
    public static int activeSlot;
    public static int delayCounter;
    public static int frameCounter;
    public static int frameLimit;
    public static boolean dirty;
    public static boolean isBlinking;
    public static boolean gameOver;
    public static boolean helpOpen;
    public static boolean bonusMode;
    public static boolean compactLayout2;
    public static boolean gameStarted;
    public static boolean busy;
    public static int animationBase;
    public static int[][] pendingQueue;
    public static int gridCols;
    public static Image[] tileImages;
    public static int lastX;
    public static int bottomMargin;
    public static Image backBuffer;
    public static int advanceTick;
    public static int bgX;
    public static int bgY;

    // these are used for pathfinding
    public static int[] queueX;
    /**
     * Y coordinates of queued cells, stored parallel to queueX by index.
     */
    public static int[] offsetBuffer;
    /**
     * Tail of the pathfinding queue, reset at the start of each search.
     */
    public static int menuIndex;
    /**
     * Head of the pathfinding queue; it equals menuIndex when the queue is empty.
     */
    public static int bgOffset;

    public static int frameCounter2;
    public static int comboLevel;
    public static int alternateIndex;
    public static int currentLevel;
    public static int animateCursor;
    public static int blinkCounter;
    public static int bonusPoints;
    public static int counterW;
    public static int cellsPerRow;
    public static int[] cellFlags;
    public static int animDelay;
    public static int pieceSize;
    public static int[][] floatingTexts;
    public static int tileSize2;
    public static boolean drawPending;
    public static int currentCycle;
    public static int[][] doors;
    /**
     * Best known cost per cell from the current search start; 255 marks a cell not reached.
     */
    public static int[][] distanceMap;
    public static int epsilon;
    public static TextFont[] fonts;
    public static boolean running;
    public static int[][] fireballs;
    public static int cellHeightPx;
    public static int[] edgeHeights;
    private static int screenHeight;
    public static int score2;
    public static int labelCount;
    public static int originX;
    public static int[] colX;
    public static int pendingKey;
    public static int[] keyHistory;
    public static boolean actionDone;
    public static boolean keyUpFlag;
    public static int dialogState;
    public static boolean dialogPending;
    public static int clipHeight;
    public static int headerHeight;
    public static int messageElapsed;
    public static int footerHeight;
    public static int messageStep;
    public static String dialogText;
    public static int clipWidth;
    public static int clipX;
    public static int clipY;
    public static byte keyState;
    public static boolean[] actionFlags;
    public static long lastInputTime;

    // grid geometry
    // rows x cols is the board size in cells
    public static int rows;
    public static int cols;

    public static int bonusThreshold;
    public static int maxScore;
    public static int finalStage;
    public static boolean demoMode;

    // step costs used by pathfinding; 0 marks a blocked cell
    public static int[][] walkableMap;
    public static int itemWidth2;
    public static byte gameState;
    public static byte nextState;
    public static int pathLength;
    public static int[][] pathPoints;
    public static int highestScore;
    private static long frameDelayMs;
    public static boolean isActive;
    public static int gauge;
    public static int textIndex;
    public static int[] scoreSlots;
    public static int fieldH;
    public static int offsetY;
    public static int acceleration;
    public static int pageIndex;
    public static int maxPosition;
    public static int listStart;
    public static int listEnd;
    public static int listStartY;
    public static String[][] strings;
    public static boolean fireHeld;
    public static int[][] levelTable;
    public static boolean hardMode;
    public static int currentMenu;
    public static int menuSlot;
    private static int screenWidth;
    public static Image[] iconImages;

    private static void gameLoop() {
        initGame();
        showTitleScreen();
        boolean looping = true;
        pendingKey = 0;
        long currentTimeMillis = UnDemo.currentTimeMillis();
        if (running) {
            selectSlotIfValid(5);
        }
        while (looping) {
            try {
                long now;
                // updateBonusTimer receives the milliseconds elapsed since the previous frame, not
                // an absolute time.
                updateBonusTimer((now = UnDemo.currentTimeMillis()) - currentTimeMillis);
                currentTimeMillis = now;
                updateKeyRepeat();
                updateRecoil();
                resetBlink(0, listStartY, screenWidth, offsetY);
                if (listEnd != 0) {
                    // The scroll offset shrinks toward zero each frame and is snapped to exactly 0
                    // once within epsilon. That stops it from creeping forever without settling.
                    listEnd -= shiftSigned(listEnd, 2);
                    if (listEnd > -epsilon && listEnd < epsilon) {
                        listEnd = 0;
                    }
                }
                updateDragScroll();
                frameCounter2++;
                NET_Lizard.canvas.refreshScreen();
                switch (pendingKey) {
                    // Key codes 35, 42, 50, 52, 53, 54 and 56 are the characters '#', '*', '2',
                    // '4', '5', '6' and '8'. The negative codes come from the device.
                    case -7, 35 -> {
                        if (!isKeyAllowed(pendingKey)) {
                            pendingKey = 0;
                            break;
                        }
                        looping = false;
                        pendingKey = 0;
                    }
                    case -6, -5, 42, 53 -> {
                        if (!isKeyAllowed(pendingKey)) {
                            pendingKey = 0;
                            break;
                        }
                        looping = false;
                        pendingKey = 0;
                    }
                    case -4, 54 -> // right
                            pendingKey = 0;
                    case -3, 52 -> // left
                            pendingKey = 0;
                    case -2, 56 -> { // down
                        listStart++;
                        // Down stops once the last page is shown; listStart never passes
                        // maxPosition - pageIndex.
                        if (listStart > maxPosition - pageIndex) {
                            listStart--;
                        } else {
                            listEnd += remove(fieldH + acceleration);
                        }
                        pendingKey = 0;
                    }
                    case -1, 50 -> { // up
                        listStart--;
                        if (listStart < 0) {
                            listStart++;
                        } else {
                            listEnd -= remove(fieldH + acceleration);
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
                Thread.sleep(frameDelayMs);
            } catch (Exception ignored) {
            }
        }
        clearHe();
        // The state requested during the loop takes effect only after the loop exits.
        gameState = nextState;
    }

    private final void updateReadyState() {
        if (isLoading) {
            // Once isLoading turns false it is never set back here. compactLayout2 is switched on
            // only when pointer events are supported.
            isLoading = supportsPointerEvents();
        }
        if (!isLoading) {
            return;
        }
        compactLayout2 = isLoading;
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
        menuIndex = 0;
        bgOffset = 0;
        // The queue is a plain array: menuIndex is the tail and bgOffset the head, and neither
        // wraps. queueX and offsetBuffer must hold every enqueue of one search, including repeat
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
        // With 255 as the first bound, any reached neighbour qualifies on the first step.
        int cost = 255;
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
        if (bgOffset == menuIndex) {
            return false;
        }
        cell[0] = queueX[bgOffset];
        cell[1] = offsetBuffer[bgOffset];
        bgOffset++;
        return true;
    }

    private static void enqueueCell(int x, int y, int dist) {
        // A cell is queued again only when the new distance is lower, so revisiting an open cell
        // through a costlier route is skipped.
        if (distanceMap[y][x] <= dist) {
            return;
        }
        distanceMap[y][x] = dist;
        queueX[menuIndex] = x;
        offsetBuffer[menuIndex] = y;
        menuIndex++;
    }

    private void setActive(boolean active) {
        busy = true;
        gameStarted = false;
        refreshScreen();
        busy = false;
        isActive = active;
        if (active) {
            // Turning sound back on restores the default volume when the gauge was left at 0.
            // Turning it off always zeroes the gauge.
            if (gauge == 0) {
                gauge = SoundPlayer.defaultVolume;
            }
        } else {
            gauge = 0;
        }
        applyKind(gauge);
        gameState = 0;
    }

    // Moves up to `count` queued entries from the head of pendingQueue into sprites,
    // shifting the remaining entries forward and clearing the freed last row.
    private static void dropPendingRows(int count) {
        if (pendingQueue == null) {
            return;
        }
        // count is capped at gridCols, the number of queued entries. Each moved entry lowers
        // gridCols by one.
        if (count > gridCols) {
            count = gridCols;
        }
        if (count <= 0) {
            return;
        }
        boolean needsRedraw = false;
        for (int n = 0; n < count; n++) {
            // Column 5 of each queued entry is the target index into sprites, so pieceSize must
            // not exceed the row lengths of either array.
            int id = pendingQueue[0][5];
            UnDemo.arraycopy(pendingQueue[0], 0, sprites[id], 0, pieceSize);
            for (int r = 0; r < pendingQueue.length - 1; r++) {
                UnDemo.arraycopy(pendingQueue[r + 1], 0, pendingQueue[r], 0, pieceSize);
            }
            switch (sprites[id][0]) {
                // A moved piece of kind 9 or 12 triggers a single selectSlotIfValid(4) after all
                // moves.
                case 9, 12 -> needsRedraw = true;
            }
            int last = pendingQueue.length - 1;
            for (int col = 0; col < pieceSize; col++) {
                pendingQueue[last][col] = 0;
            }
            gridCols--;
        }
        if (needsRedraw) {
            selectSlotIfValid(4);
        }
    }

    // Puts a [x, y, kind, icon, alive, age] entry into the first free slot of floatingTexts.
    private static void addFloatingText(int kind, int iconIndex, int x, int y) {
        if (iconImages == null) {
            return;
        }
        if (iconIndex >= iconImages.length) {
            return;
        }
        if (floatingTexts == null) {
            int slot = 0;
            // Ten slots are created on first use. When every slot's column 4 is nonzero, the new
            // text is dropped.
            floatingTexts = new int[10][6];
        }
        // x is clamped to stay half a tileSize2 away from both edges of the range ending at
        // screenHeight.
        if (x > screenHeight - (tileSize2 >> 1)) {
            x = screenHeight - (tileSize2 >> 1);
        }
        if (x < tileSize2 >> 1) {
            x = tileSize2 >> 1;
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
                bonusPoints = 0;
                return;
            }
        }
    }

    private static void addEffect(int count, int x, int y, int frame, int total) {
        // Kinds of zero or below never produce an effect.
        if (count < 1) {
            return;
        }
        int length = doors.length;
        for (int i = 0; i < length; i++) {
            if (doors[i][3] == 0) {
                // A slot counts as used while column 3 is nonzero, so currentCycle must not be 0
                // here or the slot reads as free.
                doors[i][3] = currentCycle;
                doors[i][2] = count;
                doors[i][4] = frame;
                doors[i][5] = total;
                doors[i][0] = x;
                doors[i][1] = y;
                return;
            }
        }
    }

    private static void resolveStage() {
        if (animateCursor == finalStage) {
            int length = sprites.length;
            for (int i = 0; i < length; i++) {
                int value;
                if ((value = sprites[i][0]) != 0) {
                    // When animateCursor reaches finalStage, every remaining sprite gets an effect
                    // and is cleared.
                    addEffect(sprites[i][0], sprites[i][3], sprites[i][4], 1, 1);
                    sprites[i][0] = 0;
                }
            }
            return;
        }
    }

    private static void addSprite(int type, int targetX, int targetY) {
        if (fireballs == null) {
            return;
        }
        int baseX = originX;
        // Every entry starts from originX, a quarter of cellHeightPx down. Columns 4 and 5 hold
        // the converted distance to the target.
        int baseY = cellHeightPx >> 2;
        // Type 12 is launched as type 1.
        if (type == 12) {
            type = 1;
        }
        for (int i = 0; i < fireballs.length; i++) {
            int[] entry;
            if ((entry = fireballs[i])[3] == 0) {
                entry[3] = 1;
                entry[2] = type;
                entry[0] = baseX;
                entry[1] = baseY;
                entry[4] = remove(targetX - baseX);
                entry[5] = remove(targetY - baseY);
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
        UnDemo.arraycopy(arr, 0, result, 0, pos);
        result[2]++;
        // The stored value is cast to byte, so values outside -128..127 wrap.
        result[pos] = (byte) value;
        UnDemo.arraycopy(arr, pos, result, pos + 1, arr.length - pos);
        return result;
    }

    private static void fillRandomTable() {
        for (int i = 0; i < cellFlags.length; i++) {
            cellFlags[i] = remove(itemWidth2);
            if (i == cellFlags.length - 1) {
                // The last entry takes the width left of the screen after the last column, so
                // labelCount must be at least 1.
                cellFlags[i] = remove(screenWidth - (colX[labelCount - 1] + itemWidth2));
            }
        }
    }

    private static void addScore(int points) {
        score2 += points;
        if (score2 > maxScore) {
            score2 = maxScore;
        }
    }

    private static boolean handleMenuAction(boolean forward, int key) {
        if (drawPending) {
            selectSlotIfValid(6);
        }
        boolean handled = false;
        // Each menu row keeps its selected slot in column 3, and its item indices from column 4
        // on. Item rows hold a type in 0, a choice count in 1, the current choice in 2 and an
        // enabled flag in 3.
        levelTable[currentMenu][3] = menuSlot;
        int item = levelTable[currentMenu][menuSlot + 4];
        switch (levelTable[item][0]) {
            case 2 -> {
                if (levelTable[item][3] == 0) {
                    break;
                }
                int oldGauge = gauge;
                // The volume item moves the gauge in steps of 10 within 0..100. Pressing 5 past
                // 100 wraps it to 0, while other keys stop at 100.
                if (item == 8 && !hardMode || item == 1 && hardMode) {
                    if (forward) {
                        if (levelTable[item][2] < levelTable[item][1] - 1) {
                            levelTable[item][2]++;
                        }
                        gauge += 10;
                        if (gauge > 100) {
                            if (key == 53) {
                                gauge = 0;
                                levelTable[item][2] = 0;
                            } else {
                                gauge = 100;
                            }
                        }
                    } else {
                        if (levelTable[item][2] > 0) {
                            levelTable[item][2]--;
                        }
                        gauge -= 10;
                        if (gauge < 0) {
                            gauge = 0;
                        }
                    }
                    applyKind(gauge);
                    // Only a change between zero and nonzero starts or stops audio. Moving from 30
                    // to 40 does neither.
                    if (oldGauge == 0 && gauge > 0) {
                        isActive = true;
                        if (SoundPlayer.player == null) {
                            restartEngine();
                        }
                        if (demoMode) {
                            startGameIfIdle();
                        }
                    }
                    if (oldGauge != 0 && gauge == 0) {
                        isActive = false;
                        resumeAudio();
                    }
                    return true;
                }
                // Other option items cycle forward and wrap back to the first choice.
                if (levelTable[item][2] < levelTable[item][1] - 1) {
                    levelTable[item][2]++;
                } else {
                    levelTable[item][2] = 0;
                }
                if (item == 9 && demoMode || item == 18 && drawPending) {
                    handled = true;
                    if (levelTable[item][2] == 0) {
                        fireHeld = true;
                        SoundPlayer.refresh();
                    } else {
                        fireHeld = false;
                    }
                }
                if (item == 33 && demoMode) {
                    handled = true;
                    if (levelTable[item][2] == 0) {
                        gameOver = false;
                    } else {
                        gameOver = true;
                    }
                }
                if (item == 17 && hardMode || item == 37 && demoMode) {
                    handled = true;
                    isBlinking = levelTable[item][2] == 0;
                }
            }
        }
        return handled;
    }

    private static void showTextPage(int page) {
        String text = "";
        int index = textIndex + page;
        for (int i = 0; i < strings[index].length; i++) {
            // Every line, including the last, ends with "\r\n".
            text = new StringBuffer().append(text).append(strings[index][i]).append("\r\n").toString();
        }
        setTextLines(text, false);
        resetScroll(true);
    }

    // Keeps the last key presses; the sequence #, one of 2/7/8/9, two more keys
    // and then 5 sets the matching entry of actionFlags.
    private static void recordKey(int key) {
        if (!helpOpen) {
            return;
        }
        long currentTimeMillis = UnDemo.currentTimeMillis();
        boolean shift = false;
        if (compactLayout2) {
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
                    if (keyHistory[i] == 35) {
                        keyState = 1;
                    }
                }
                // Only keyHistory[1] can set the code, because keyState is no longer 1 afterwards.
                // keyHistory must hold at least five entries.
                case 1, 2, 3 -> {
                    if (keyState == 1) {
                        switch (keyHistory[i]) {
                            case 50 -> keyState = 10;
                            case 55 -> keyState = 11;
                            case 56 -> keyState = 12;
                            case 57 -> keyState = 13;
                            default -> keyState = 0;
                        }
                    }
                }
                case 4 -> {
                    // The final 5 is taken from the current key, not from keyHistory[4].
                    // actionFlags needs four entries, for 2, 7, 8 and 9.
                    if (keyState >= 10 && key == 53) {
                        actionFlags[keyState - 10] = true;
                        keyState = 0;
                    }
                }
            }
        }
    }

    // Finds runs of at least animationBase matching pieces in four directions,
    // marks them cleared, records statistics and awards points.
    private static boolean scanForMatches() {
        // Runs are walked forward only, in four directions: right, down-right, down and down-left.
        // Each direction is tried from every occupied cell.
        boolean found = false;
        if (animDelay > 0) {
            return false;
        }
        int[][] directions = {{1, 0}, {1, 1}, {0, 1}, {-1, 1}};
        int length = sprites.length;
        for (int idx = 0; idx < length; idx++) {
            if (sprites[idx][0] != 0) {
                int sx = sprites[idx][1];
                int sy = sprites[idx][2];
                int[] runs = new int[directions.length];
                for (int d = 0; d < directions.length; d++) {
                    int dx = directions[d][0];
                    int dy = directions[d][1];
                    int y = sy;
                    int kind = sprites[idx][0];
                    int twelves = 0;
                    int nines = 0;
                    boolean hasTwelve = false;
                    boolean special = false;
                    boolean positive = false;
                    // Kinds 9 and 12 act as wildcards. A run that starts on one takes on the kind
                    // of the first non-wildcard cell it meets.
                    for (int x = sx; x >= 0 && y >= 0 && x < cols && y < rows; x += dx, y += dy) {
                        int cell = board[y][x];
                        int cellKind = GameUtil.cellType(sprites[cell][0]);
                        if (sprites[cell][0] > 0) {
                            positive = true;
                        }
                        if ((GameUtil.cellType(kind) == 9 || GameUtil.cellType(kind) == 12) && cellKind != 9 && cellKind != 12) {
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
                    if (positive && runs[d] >= animationBase) {
                        int ax = sx;
                        int ay = sy;
                        for (int n = 0; n < runs[d]; n++) {
                            int cellIdx = board[ay][ax];
                            addEffect(sprites[cellIdx][0], sprites[cellIdx][3], sprites[cellIdx][4], n + 1, runs[d]);
                            // Cleared cells are marked with a negative kind rather than zero. That
                            // way the other directions scanned in this pass still see them as part
                            // of a run; they are zeroed at the end.
                            sprites[cellIdx][0] = -GameUtil.cellType(sprites[cellIdx][0]);
                            ax += dx;
                            ay += dy;
                        }
                        // A kind-12 wildcard in a scored run also clears every sprite of the run's
                        // kind on the whole board.
                        if (hasTwelve) {
                            for (int n = sprites.length - 1; n >= 0; n--) {
                                if (GameUtil.cellType(sprites[n][0]) == kind) {
                                    addEffect(sprites[n][0], sprites[n][3], sprites[n][4], runs[d] + 1, runs[d]);
                                    sprites[n][0] = -GameUtil.cellType(sprites[n][0]);
                                }
                            }
                        }
                        int count = runs[d];
                        int cellIndex = board[sy][sx];
                        int px = bgX + getCount(sprites[cellIndex][3]);
                        int py = bgY + getCount(sprites[cellIndex][4]);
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
                            scoreSlots[7]++;
                        } else if (count > animationBase) {
                            addFloatingText(0, count, px, py);
                        }
                        scoreSlots[7 + kind - 1] += count - twelves - nines;
                        scoreSlots[18] += twelves;
                        scoreSlots[15] += nines;
                        scoreSlots[0] += count;
                        if (count <= bonusThreshold) {
                            // Run lengths from 5 up to bonusThreshold map to scoreSlots[1] and
                            // upward.
                            scoreSlots[1 + count - 5]++;
                        }
                        // With animationBase 5 and count 6, the base is 6 * 2 = 12. A wildcard in
                        // the run doubles it to 24, and a second match in the same scan, with
                        // comboLevel 1, doubles it again.
                        int points = count * (count - animationBase + 1) * (comboLevel + 1);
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
            if (sprites[idx][0] < 0) {
                sprites[idx][0] = 0;
            }
        }
        // The combo counts only matches within one scan, so it restarts for the next call.
        comboLevel = 0;
        return found;
    }

    private static void checkScoreMilestone() {
        if (!dirty2) {
            return;
        }
        int current = score2;
        // Every new high score advances frameCounter, and every frameLimit-th one opens the menu.
        // The score is saved on each new high even when the menu is not opened.
        if (highestScore < current) {
            highestScore = current;
            frameCounter++;
            if (frameCounter >= frameLimit) {
                frameCounter = 0;
                openMenu();
                if (bonusMode) {
                    do {
                        resetToTitle();
                    } while (KeyHandler.state == 1);
                }
            }
            saveState((byte) 0);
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
        if (cursorMissing) {
            return;
        }
        if (tileImages == null) {
            return;
        }
        try {
            try {
                // Any failure here leaves backBuffer null.
                backBuffer = GameUtil.createImage(advanceTick, bottomMargin);
            } catch (Exception ignored) {
            }
        } catch (OutOfMemoryError ignored) {
        }
        if (backBuffer != null) {
            try {
                Graphics graphics;
                drawGrid(graphics = backBuffer.getGraphics(), 0, 0);
            } catch (OutOfMemoryError ignored) {
                // A buffer that runs out of memory while drawing is dropped rather than kept
                // half-drawn.
                backBuffer = null;
            }
        }
    }

    // Queues a message to be displayed on screen.
    private static void showMessage(int state, int newClipX, int newClipY, int newClipWidth, int newClipHeight, String text) {
        if (GameUtil.textWrapper == null) {
            return;
        }
        dialogState = state;
        footerHeight = 0;
        messageElapsed = 0;
        dialogText = text;
        clipX = newClipX;
        clipY = newClipY;
        clipWidth = newClipWidth;
        clipHeight = newClipHeight;
        dialogPending = true;
        footerHeight = 0;
        messageStep = 0;
        // The header defaults to two lines of the default font. A positive edgeHeights[0]
        // overrides it.
        headerHeight = fonts[defaultFontIndex].getLineHeight() << 1;
        if (edgeHeights != null && edgeHeights[0] > 0) {
            headerHeight = edgeHeights[0];
        }
    }
}
