import javax.microedition.lcdui.Image;

// Game screen: board state, start-up steps and the per-frame update routines.
public final class GameCanvas extends BaseCanvas implements Runnable {
    public static int modeIndex;
    public static int[][] actors;
    public static int cellSize;
    public static boolean optionFlag;
    public static boolean soundOff;
    public static byte lastStep;
    public static boolean pauseRequested;
    public static final int[] rowTable;
    public static final int[] stepTable;
    public static final int[] tileTable;
    public static final int[] xTable;
    public static final int[] yTable;
    public static int levelIndex;
    public static int levelCount;
    public static int totalCount;
    public static int[] frameCounts;
    public static int[] typeSizes;
    public static int[][] levelData;
    public static int worldIndex;
    public static boolean exitFlag;
    public static boolean actorsGone;
    public static boolean dialogShown;
    public static boolean barAnimating;
    public static boolean goalsSettled;
    public static boolean introRunning;
    public static boolean helpPending;
    public static boolean helpShowing;
    public static boolean refilling;
    public static boolean startPending;
    public static boolean inputEnabled;
    public static boolean tipsPending;
    public static boolean tipsShowing;
    public static boolean levelWon;
    public static boolean keyboardCursor;
    public static boolean audioFlag;
    public static boolean shaking;
    public static boolean[] softKeyPressed;
    public static int minChain;
    public static Image[] floaterImages;
    public static int marginX;
    public static int marginY;
    public static int[] scoreDigits;
    public static int[][] cursorSprites;
    public static int panelX;
    public static int panelY;
    public static int panelWidth;
    public static int shineExtra;
    public static Image[] iconImages;
    public static int[] itemCounts;
    public static int itemIndex;
    public static Image backgroundImage;
    public static Image[] digitImages;
    public static int digitWidth;
    public static int digitHeight;
    public static int[][] dropCells;
    public static int gridOffset;
    public static int gridHeight;
    public static Image gridImage;
    public static int gridWidth;
    public static int gridLeft;
    public static int gridTop;
    public static int hintDelay;
    public static int frameCount;
    public static int barGrowth;
    public static int barFrame;
    public static int introTicks;
    public static int endTicks;
    public static int sparkleTick;
    public static int sparkleInterval;
    public static int pulse;
    public static int shineTick;
    public static int shinePeriod;
    public static int overlapTicks;
    public static int[] goalOffsets;
    public static int[] buttonOffsets;
    public static int idleTicks;
    public static int cursorFrame;
    public static int cursorFrameTick;
    public static int bounce;
    public static int shakeAmount;
    public static int[] softKeyTimers;
    public static int moveDistance;
    public static int pointerState;
    public static int timeBarFrames;
    public static int timeBarFrame;
    public static int[][] blinkers;
    public static int blinkFrames;
    public static boolean suspended;
    public static int[] levelTypes;
    public static int cursorTicks;
    public static int glowLength;
    public static int cursorCol;
    public static int cursorX;
    public static int cursorRow;
    public static int cursorY;
    public static int[][] pops;
    public static int epsilon;
    public static boolean levelActive;
    public static int[][] bumps;
    public static int targetScore;
    private static int screenHeight;
    public static int score;
    public static long playTime;
    public static int goalCount;
    public static int tipsTop;
    public static int scoreBarWidth;
    public static Image[] barImages;
    public static int[] minuteDigits;
    public static int[] secondDigits;
    public static int tipIndex;
    public static int introEffect;
    public static int introEffectTick;
    public static int pendingKey;
    public static int rows;
    public static int cols;
    public static int maxScore;
    public static int endDelay;
    public static boolean gamePaused;
    public static int baseUnit;
    public static int[][] floaters;
    public static int floatHeight;
    public static int floatWidth;
    public static int floatLeft;
    public static int floatTop;
    public static Image popupImage;
    public static byte gameState;
    public static byte previousState;
    public static int pathLength;
    public static int[][] path;
    public static boolean pointerReleased;
    public static int dragDx;
    public static int dragDy;
    public static int introOffset;
    public static int titleHeight;
    public static int titleWidth;
    public static int titleTop;
    public static Image softKeyImage;
    public static boolean helpSeen;
    public static int glowFrame;
    public static int sparkleX;
    public static int sparkleY;
    public static int[] stats;
    public static int[] meterSizes;
    public static int rowHeight;
    public static int rowGap;
    public static int listDrag;
    public static int visibleRows;
    public static int totalRows;
    public static int firstRow;
    public static int listOffset;
    public static String[][] texts;
    public static int timeLeft;
    public static long timeFreeze;
    public static int timeLimit;
    public static int timeBarWidth;
    public static int timeBarFill;
    public static long meterRemaining;
    public static long meterDuration;
    private static long lastTime;
    public static Image tipsImage;
    public static int tipsImageOffset;
    public static boolean tipsSeen;
    public static int meterFill;
    private static int screenWidth;
    public static Image[] blinkImages;
    public static int pointerX;
    public static int pressX;
    public static int pointerY;
    public static int pressY;

    // Runs one step of the start-up sequence.
    private static void handleEvent(int step) {
        switch (step) {
            case 0:
                return;
            case 1:
                {
                    // Sound is loaded only when enabled and not loaded yet.
                    if (!soundOff && SoundPlayer.clip == null) {
                        SoundPlayer.load(NET_Lizard.instance);
                    }
                    loadSaved((byte) 0);
                    return;
                }
            case 2:
                return;
            case 3:
                {
                    secondDigits = new int[2];
                    minuteDigits = new int[2];
                    // baseUnit is the shorter screen side divided by 16. On 240 x 320 it is 15.
                    baseUnit = (screenWidth < screenHeight ? screenWidth : screenHeight) >> 4;
                    return;
                }
            case 4:
                loadLevel();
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
        if (!gamePaused && !suspended) {
            frameCount++;
            updatePops();
            // During the intro the title offset eases in first, and introTicks only counts once it
            // has reached zero.
            if (introRunning) {
                updateSparkle(screenWidth - titleWidth >> 1, titleTop, titleWidth, titleHeight);
                if (introOffset > 0) {
                    introOffset -= shiftSigned(introOffset, 1);
                    // The sound plays in the frame the offset snaps to zero.
                    if (introOffset > -epsilon && introOffset < epsilon) {
                        introOffset = 0;
                        playSound(levelWon ? 2 : 7);
                    }
                    return;
                }
                introTicks++;
                return;
            }
            // Nothing else updates while cells are still dropping in.
            updateRefill();
            if (refilling) {
                return;
            }
            if (startPending && goalsSettled) {
                introEffect = 0;
                introEffectTick = 0;
                // Clearing lastTime makes the clock restart its baseline, so the wait for the
                // goals is not charged to the level time.
                lastTime = 0L;
                switch (levelTypes[levelIndex]) {
                    case 2:
                        introEffect = 9;
                        startEffect(22);
                        break;
                    case 4:
                        introEffect = 12;
                        startEffect(23);
                        break;
                    default:
                        break;
                }
                startPending = false;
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
            for (int k = dropCells.length - 1; k >= 0; k--) {
                if (dropCells[k][1] > 0) {
                    dropCells[k][1]--;
                    pending = true;
                } else if (dropCells[k][0] >= 0) {
                    dropCells[k][0]--;
                    pending = true;
                }
            }
            refilling = pending;
        } else if (endTicks > 0) {
            redraw = true;
        } else {
            // Each shine cycle picks a new random length. The grid is redrawn only during the
            // first cols * rows + shineExtra ticks of the cycle. On an 8 x 8 board with shineExtra
            // 10, that is ticks 0 to 74.
            if (shineTick == 0) {
                shinePeriod = GameUtil.random(1500, 2000);
            }
            shineTick++;
            if (shineTick >= shinePeriod) {
                shineTick = 0;
            }
            if (shineTick >= 0 && shineTick <= cols * rows + shineExtra) {
                redraw = true;
            }
        }
        if (redraw && gridImage != null) {
            drawGrid(gridImage.getGraphics(), 0, 0);
        }
    }

    // Animates the actors and moves them along the path by the pending distance.
    private static void moveActors() {
        int count = actors.length;
        // This stays true only if distance is pending and no actor is away from its home cell; the
        // pending distance is then dropped rather than kept for later frames.
        boolean nobodyMoved = moveDistance > 0;
        for (int k = 0; k < count; k++) {
            int type;
            if ((type = actors[k][0]) != 0) {
                actors[k][7] += actors[k][8];
                // actors[k][8] may be negative, so the frame index wraps at both ends of
                // frameCounts[type].
                if (actors[k][7] >= frameCounts[type]) {
                    actors[k][7] = 0;
                }
                if (actors[k][7] < 0) {
                    actors[k][7] = frameCounts[type] - 1;
                }
                int col = actors[k][1];
                int row = actors[k][2];
                int x = actors[k][3];
                int y = actors[k][4];
                int homeX = toFixed(col * cellSize + (cellSize >> 1));
                int homeY = toFixed(row * cellSize + (cellSize >> 1));
                if (path != null && (x != homeX || y != homeY)) {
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
                    // actors[k][6], and the index wraps to 0 with lapCompleted() when it reaches
                    // pathLength.
                    while (step > 0) {
                        int pathCol = path[actors[k][6]][0];
                        int pathRow = path[actors[k][6]][1];
                        int targetX = toFixed(pathCol * cellSize + (cellSize >> 1));
                        int targetY = toFixed(pathRow * cellSize + (cellSize >> 1));
                        int dx = targetX - actors[k][3];
                        int dy = targetY - actors[k][4];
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
                        int move = step > GameUtil.abs(dx) + GameUtil.abs(dy) ? GameUtil.abs(dx) + GameUtil.abs(dy) : step;
                        actors[k][3] += dirX * move;
                        actors[k][4] += dirY * move;
                        int restX = targetX - actors[k][3];
                        int restY = targetY - actors[k][4];
                        step -= move;
                        if (restX == 0 && restY == 0) {
                            actors[k][6]++;
                            if (actors[k][6] >= pathLength) {
                                actors[k][6] = 0;
                                lapCompleted();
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
        int count = actors.length;
        boolean allGone = true;
        for (int k = 0; k < count; k++) {
            if (actors[k][0] != 0) {
                actors[k][3] += actors[k][9];
                actors[k][4] += actors[k][10];
                int x = fromFixed(actors[k][3]);
                int y = fromFixed(actors[k][4]);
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
        if (blinkers == null) {
            return;
        }
        if (blinkImages == null) {
            return;
        }
        for (int k = 0; k < blinkers.length; k++) {
            int[] blinker;
            if ((blinker = blinkers[k])[4] > 0) {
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
        // glowFrame follows a 40-frame cycle but stays at 0 for the part of the cycle past
        // glowLength.
        glowFrame = frameCount % 40;
        if (glowFrame >= glowLength) {
            glowFrame = 0;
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
            if (GameUtil.abs(dx) < epsilon) {
                cursorX = targetX;
            }
        }
        if (dy != 0) {
            cursorY += shiftSigned(dy, 2);
            if (GameUtil.abs(dy) < epsilon) {
                cursorY = targetY;
            }
        }
    }

    private static void checkLevelEnd() {
        if (introRunning) {
            return;
        }
        if (!levelActive) {
            return;
        }
        if (endTicks > 0) {
            // endTicks keeps counting from 1. After endDelay frames the actors celebrate or leave
            // the screen, and the level finishes once actorsGone is set.
            endTicks++;
            if (endTicks >= endDelay) {
                if (levelWon) {
                    celebrate();
                } else {
                    scatterActors();
                }
            }
            if (actorsGone) {
                finishLevel();
            }
            return;
        }
        // The end starts when no move is left or the target is reached, but only once no cell is
        // still active. The win is decided here, once, from the score.
        if ((countMoves() == 0 || score >= targetScore) && !hasActiveCells()) {
            endTicks = 1;
            levelWon = score >= targetScore;
        }
    }

    // Counts down the pops and spawns sparks in a pattern given by the chain size.
    private static void updatePops() {
        if (pops == null) {
            return;
        }
        int count = pops.length;
        int half = cellSize >> 1;
        boolean done = true;
        for (int k = 0; k < count; k++) {
            int[] pop;
            if ((pop = pops[k])[3] > 0) {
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
                                playSound(score >= targetScore ? 3 : 1);
                                spawnSpark(pop[2], fromFixed(pop[0]) + offsets[pattern][n << 1], fromFixed(pop[1]) + offsets[pattern][(n << 1) + 1]);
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
        if (!inputEnabled) {
            return;
        }
        int row = 0;
        int cellTop = gridTop;
        while (row < rows) {
            int col = 0;
            int cellLeft = gridLeft;
            while (col < cols) {
                // A press on a cell selects it at once and skips the drag handling for this frame.
                if (isPressHeld(cellLeft, cellTop, cellSize, cellSize)) {
                    cursorCol = col;
                    cursorRow = row;
                    keyboardCursor = false;
                    selectCell(false);
                    return;
                }
                col++;
                cellLeft += cellSize;
            }
            row++;
            cellTop += cellSize;
        }
        if (pointerState >= 0 && isHovering(gridLeft, gridTop, gridWidth, gridHeight)) {
            dragDx = pointerX - pressX;
            dragDy = pointerY - pressY;
        }
        if (pointerReleased) {
            int halfCell = cellSize >> 1;
            // Adding half a cell away from zero makes the integer division round to the nearest
            // cell. With cellSize 20, a drag of 31 gives 41 / 20 = 2 and a drag of 9 gives 19 / 20
            // = 0. A zero drag becomes -10, which still divides to 0.
            dragDx += dragDx > 0 ? halfCell : -halfCell;
            dragDy += dragDy > 0 ? halfCell : -halfCell;
            int colStep = dragDx / cellSize;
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
            dragDx = 0;
            dragDy = 0;
        }
    }

    private static void updateOverlap() {
        // Counts frames in which the grid reaches down into the button bar while the grid and both
        // labels are wider than the screen.
        if (gridTop + gridHeight > screenHeight - getButtonHeight() && gridWidth + getLabelWidth(0, 0) + getLabelWidth(2, 1) > screenWidth) {
            overlapTicks++;
        }
    }

    // Brings bump offsets back to zero, at least by a minimum step per frame.
    private static void updateBumps() {
        if (bumps == null) {
            return;
        }
        int minStep;
        // The minimum step is based on the shorter screen side divided by 32, and is at least 1.
        if ((minStep = toFixed((screenWidth < screenHeight ? screenWidth : screenHeight) >> 5)) < 1) {
            minStep = 1;
        }
        for (int k = 0; k < bumps.length; k++) {
            int[] bump;
            if ((bump = bumps[k])[3] > 0) {
                for (int axis = 4; axis <= 5; axis++) {
                    if (bump[axis] != 0) {
                        boolean positive = bump[axis] > 0;
                        int step;
                        if (GameUtil.abs(step = shiftSigned(bump[axis], 2)) < minStep) {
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
        int width = screenWidth;
        int oldBarWidth = scoreBarWidth;
        // targetScore must not be zero.
        scoreBarWidth = score * width / targetScore;
        goalsSettled = true;
        int k = 0;
        // Only the first goal that is still offset is eased in each frame, so goals settle one
        // after another in order.
        while (k < goalCount) {
            if (goalOffsets[k] <= 0) {
                k++;
                continue;
            }
            goalsSettled = false;
            goalOffsets[k] -= shiftSigned(goalOffsets[k], 2);
            if (goalOffsets[k] > -epsilon && goalOffsets[k] < epsilon) {
                goalOffsets[k] = 0;
            }
            break;
        }
        // When the bar widens, barGrowth restarts from the full increase and then shrinks, so the
        // newest gain is what gets animated.
        if (scoreBarWidth > oldBarWidth) {
            barGrowth = toFixed(scoreBarWidth - oldBarWidth);
        }
        barAnimating = false;
        if (barGrowth > 0) {
            barAnimating = true;
            barGrowth -= shiftSigned(barGrowth, 2);
            if (barGrowth > -epsilon && barGrowth < epsilon) {
                barGrowth = 0;
            }
        }
        if (bumps != null) {
            for (int n = 0; n < bumps.length; n++) {
                int[] bump;
                if ((bump = bumps[n])[3] > 0) {
                    barAnimating = true;
                }
            }
        }
        if (barAnimating) {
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
        cursorFrameTick++;
        // The cursor sprite changes frame every second tick.
        if (cursorFrameTick >= 2) {
            cursorFrameTick = 0;
            cursorFrame++;
        }
        if (cursorFrame >= frameCounts[cursorSprites[0][0]]) {
            cursorFrame = 0;
        }
        for (int k = 0; k < buttonOffsets.length; k++) {
            buttonOffsets[k] -= shiftSigned(buttonOffsets[k], 2);
            if (buttonOffsets[k] > -epsilon && buttonOffsets[k] < epsilon) {
                buttonOffsets[k] = 0;
            }
        }
    }

    // Moves the floaters inside their area, bouncing off its edges, and animates them.
    private static void updateFloaters() {
        if (floaterImages != null && floaters != null) {
            int count = floaters.length;
            for (int k = 0; k < count; k++) {
                int[] floater = floaters[k];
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
        if (bounce != 0) {
            bounce -= shiftSigned(bounce, 3);
            if (bounce > -epsilon && bounce < epsilon) {
                bounce = 0;
            }
        }
    }

    private static void decayShake() {
        boolean active = false;
        if (shakeAmount > 0) {
            active = true;
            shakeAmount -= shiftSigned(shakeAmount, 2);
            if (shakeAmount < epsilon && -shakeAmount > -epsilon) {
                shakeAmount = 0;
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
            if (softKeyTimers[k] > 0) {
                softKeyTimers[k]--;
                // When a timer runs out, its soft key code is delivered (-6 for key 0, -7 for key
                // 1), either to the menu or as the game's pending key. Key 0 is not delivered in
                // state 2.
                if (softKeyTimers[k] == 0 && (k != 0 || gameState != 2)) {
                    softKeyPressed[k] = true;
                    if (MenuScreen.isShown()) {
                        MenuScreen.pressedKey = k == 0 ? -6 : -7;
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
        if (helpPending) {
            if (!goalsSettled) {
                return;
            }
            playSound(10);
            dragDy = 0;
            dragDx = 0;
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
            runDialog();
            restoreScreen();
            popupImage = null;
            // Afterwards the state is always set to 2, not to previousState.
            gameState = 2;
            helpSeen = true;
            helpPending = false;
            helpShowing = false;
        }
    }

    // Picks a new random sparkle position inside the given area after a random delay.
    private static void updateSparkle(int x, int y, int width, int height) {
        // After each random wait of between 7 and 25 frames, the sparkle moves to a random point
        // inside the area.
        if (sparkleTick > sparkleInterval) {
            sparkleTick = 0;
            sparkleInterval = GameUtil.random(7, 25);
            sparkleX = GameUtil.random(x, x + width - 1);
            sparkleY = GameUtil.random(y, y + height - 1);
            return;
        }
        sparkleTick++;
    }

    private static void updateMeter(long elapsed) {
        if (meterRemaining > 0L) {
            meterRemaining -= elapsed;
            if (meterRemaining < 0L) {
                meterRemaining = 0L;
            }
            // meterDuration must not be zero. The fill grows from 0 to meterSizes[0] as the meter
            // runs down.
            meterFill = (int) (meterDuration - meterRemaining) * meterSizes[0] / (int) meterDuration;
        }
    }

    // Scrolls the list by dragging and snaps it to whole rows on release.
    private static void updateScrollList() {
        int barHeight = getButtonHeight();
        if (isPressHeld(0, 0, screenWidth, screenHeight - barHeight)) {
            listOffset = 0;
        }
        if (isHovering(0, 0, screenWidth, screenHeight - barHeight)) {
            listDrag = pointerY - pressY;
        }
        int rowStep = rowHeight + rowGap;
        // The drag is clamped so the list cannot scroll above row 0 or past the last visible row.
        if (listDrag > firstRow * rowStep) {
            listDrag = firstRow * rowStep;
        }
        if (listDrag < -(totalRows - visibleRows - firstRow) * rowStep) {
            listDrag = -(totalRows - visibleRows - firstRow) * rowStep;
        }
        if (pointerReleased && listDrag != 0) {
            // On release the drag is rounded to whole rows, and the part left over goes into
            // listOffset so the list does not jump. With rowStep 30 and a drag of 50, two rows are
            // moved and -10 is added to listOffset.
            int rowsMoved = (listDrag + (listDrag > 0 ? rowStep >> 1 : -rowStep >> 1)) / rowStep;
            firstRow -= rowsMoved;
            listOffset += toFixed(listDrag - rowsMoved * rowStep);
            listDrag = 0;
        }
    }

    private static void updateClock() {
        if (introRunning) {
            return;
        }
        if (endTicks > 0) {
            return;
        }
        long elapsed;
        // After lastTime is reset to 0, the first call only sets the baseline, so time spent
        // before it is never charged.
        if (lastTime == 0L) {
            elapsed = 0L;
            lastTime = UnDemo.currentTimeMillis();
        } else {
            elapsed = UnDemo.currentTimeMillis() - lastTime;
            lastTime += elapsed;
        }
        playTime += elapsed;
        stats[5] = (int) (stats[5] + elapsed);
        // The level timer runs only after the goals have settled and while no tips are shown.
        // Frozen time is used up before timeLeft starts to drop.
        if (goalsSettled && !tipsShowing) {
            if (timeFreeze > 0L) {
                timeFreeze -= elapsed;
            } else {
                timeLeft = (int) (timeLeft - elapsed);
            }
        }
        updateMeter(elapsed);
    }

    private static void updateTimeBar() {
        // Level 0 has no time bar.
        if (levelIndex == 0) {
            return;
        }
        if (timeBarWidth == 0) {
            timeBarWidth = cellSize;
        }
        // When time runs out the timer restarts and the player is penalised with an extra row.
        if (timeLeft < 0) {
            timeLeft = timeLimit;
            applyPenalty(1, 1);
            playSound(9);
            addRow();
            redrawBoard();
        }
        timeBarFill = timeBarWidth * timeLeft / timeLimit;
        // With timeBarFrames 4, timeLimit 10000 and 9000 ms used, this gives 5 * 9000 / 10000 = 4,
        // which wraps to frame 0. timeLimit must not be zero.
        timeBarFrame = (timeBarFrames + 1) * (timeLimit - timeLeft) / timeLimit;
        if (timeBarFrame >= timeBarFrames) {
            timeBarFrame = 0;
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
            dragDx = 0;
            tipsShowing = true;
            previousState = gameState;
            gameState = 13;
            int panelHeight = screenHeight / 3;
            int width = screenWidth;
            int left = screenWidth - width >> 1;
            int top = tipsTop;
            // The panel is placed below the visible part of the tips image.
            if (tipsImage != null) {
                top += tipsImage.getHeight() - tipsImageOffset;
            }
            int height = panelHeight;
            int textIndex = 19;
            int count = goalCount;
            tipIndex = 0;
            while (tipIndex < count) {
                String text = "";
                for (int k = 0; k < texts[textIndex].length; k++) {
                    text = new StringBuffer().append(text).append(texts[textIndex][k]).append("\r\n").toString();
                }
                startTextPanel(text, left, top, width, height, true, true, true, 128, false, true);
                runDialog();
                textIndex++;
                tipIndex++;
            }
            restoreScreen();
            popupImage = null;
            gameState = 2;
            tipsSeen = true;
            tipsShowing = false;
            tipsPending = false;
        }
    }
}
