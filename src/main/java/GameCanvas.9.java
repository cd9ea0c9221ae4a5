import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends BaseCanvas implements Runnable {
    public static int fadeAlpha;
    public static int[][] balls;
    public static int moveStepDelay;
    public static boolean firstLinkOpened;
    public static boolean secondLinkOpened;
    public static boolean screenDirty;
    public static byte menuFontIndex;
    public static byte textFontIndex;
    public static int[][] board;
    public static boolean backlightSupported;
    public static boolean musicSupported;
    public static boolean volumeSupported = true;
    public static boolean vibraSupported = true;
    public static boolean extraMenuEnabled;
    public static final int[] colorTable;
    public static final int[] directionX;
    public static final int[] directionY;
    public static final int[] directionCodes;
    public static String externalLink;
    public static int slot;
    public static int boardLeft;
    public static int boardTop;
    public static int cellWidth;
    public static int cellHeight;
    public static int boardWidth;
    public static int boardHeight;
    public static boolean inputLocked;
    public static int selectionTimer;
    public static int[] nextColors;
    public static int[] nextRows;
    public static int[] nextCols;
    public static int tick;
    public static int menuMargin;
    public static boolean exitRequested;
    public static boolean gameOver;
    public static boolean hintsEnabled;
    public static boolean comboActive;
    public static boolean musicOn;
    public static boolean infoShown;
    public static boolean animating;
    public static boolean creditsMode;
    public static boolean showTutorial;
    public static boolean pathBlocked;
    public static boolean lineRemoved;
    public static boolean firstMove;
    public static boolean largeText;
    public static boolean showHint;
    public static boolean scrollMode;
    public static boolean fadeEnabled;
    public static boolean smallText;
    public static boolean[] softKeyArmed;
    public static int animFrame;
    public static int[][] movingBalls;
    public static int movingCount;
    public static int lineCount;
    public static StringBuffer textBuffer;
    public static int[] scoreDigits;
    public static int cursorBlink;
    public static int panelX;
    public static int panelY;
    public static int bonusTimer;
    public static int selectDelay;
    public static int scrollSpeed;
    public static int scoreAnimation;
    public static int scoreY;
    public static int earnedScore;
    public static int scoreX;
    public static int linesRemoved;
    public static int removeTimer;
    public static int spawnTimer;
    public static int[] scoreCounters;
    public static int spawnCount;
    public static int comboCount;
    public static int[] softKeyFlash;
    public static int moveTimer;
    public static int selectedBall;
    public static int ballFieldCount;
    public static int[][] removedCells;
    private static int[][] pauseMenu;
    public static boolean pauseMenuOpen;
    public static int pauseMenuWidth;
    public static int[] slotCounters;
    public static int levelOption;
    public static int idleLimit;
    public static int idleCounter;
    public static int cursorCol;
    public static int cursorRow;
    public static int menuPadding;
    public static boolean platformMode;
    public static int[][] pathCells;
    public static int snapDistance;
    public static TextFont[] fonts;
    public static boolean playing;
    public static int[] headerInfo;
    private static int screenHeight;
    private static int centerY;
    public static int elapsedSeconds;
    public static long elapsedTime;
    public static int frameCount;
    public static boolean resetFrameCount;
    public static int defaultSound;
    public static boolean[] linkHits;
    public static int textSpacing;
    public static int rowCount;
    public static int colCount;
    public static boolean mainMenuOpen;
    public static int mainMenuWidth;
    private static int[][] mainMenu;
    public static boolean soundMuted;
    public static int musicTrack;
    public static int lastTrack;
    public static int firstTrack;
    public static Image backgroundImage;
    public static Image logoImage;
    public static byte layoutType;
    public static byte screenState;
    public static int pathLength;
    public static int minLineHeight;
    public static int savedScore;
    public String[] rotationMessage;
    public static boolean serviceAvailable;
    private static int slotRecordSize;
    private static int optionsRecordSize;
    private static long frameTime;
    public static Image softKeyImage;
    public static int softKeyHeight;
    public static int scrollStep;
    public static boolean soundOn;
    public static int volume;
    public static int musicCheckCounter;
    public static boolean tutorialSeen;
    public static int infoTextIndex;
    public static int[] stats;
    public static long statTotal;
    public static int[] lineStats;
    public boolean paintReady;
    public static String[][] texts;
    public static boolean extraMenuAlternate;
    private static long frameDuration;
    private static long updateDuration;
    public static long spawnDelay;
    private static long paintDuration;
    private static long lastMoveTime;
    private static long fadeFrameStart;
    private static long updateEnd;
    private static long paintEnd;
    private static long frameStart;
    public static boolean hintSeen;
    public static boolean moveBlocked;
    public static boolean vibraOn;
    public static int progressReset;
    private static int screenWidth;
    private static int centerX;

    // Moves value towards target, snapping onto it once it is within snapDistance.
    private static int approachValue(int value, int divisor, int target) {
        // Snapping uses strict bounds, so a value exactly snapDistance from target keeps stepping.
        // A value already at target is returned unchanged.
        if (value != target && (value -= stepToward(value - target, divisor)) > target - snapDistance
                && value < target + snapDistance) {
            value = target;
        }
        return value;
    }

    private static void playSound(int sound, boolean useDefault) {
        if (soundOn && !soundMuted) {
            // The player is created on first use, after stopSounds.
            if (SoundPlayer.player == null) {
                stopSounds();
                SoundPlayer.init(NET_Lizard.instance);
            }
            // useDefault replaces the requested sound with defaultSound.
            if (useDefault) {
                sound = defaultSound;
            }
            SoundPlayer.play(sound);
        }
    }

    public final void pointerDragged(int x, int y) {
        onPointerDragged(x, y);
    }

    private static void onPointerDragged(int x, int y) {
        // Each pointer event reaches handleMirror with exactly one of the pressed, released and
        // dragged flags set.
        handleMirror(x, y, false, false, true);
    }

    public final void pointerPressed(int x, int y) {
        onPointerPressed(x, y);
    }

    private static void onPointerPressed(int x, int y) {
        handleMirror(x, y, true, false, false);
    }

    public final void pointerReleased(int x, int y) {
        onPointerReleased(x, y);
    }

    private static void onPointerReleased(int x, int y) {
        handleMirror(x, y, false, true, false);
    }

    private static void resetGame() {
        gameOver = false;
        spawnDelay = 700L;
        for (int index = scoreCounters.length - 1; index >= 0; index--) {
            scoreCounters[index] = 0;
        }
        moveTimer = 0;
        spawnTimer = 0;
        spawnCount = 0;
        comboCount = 0;
        removeTimer = 0;
        selectedBall = -1;
        movingBalls = null;
        movingCount = 0;
        animating = false;
        lastMoveTime = 0L;
        elapsedSeconds = 0;
        elapsedTime = 0L;
        earnedScore = 0;
        // Tutorial and hint return each game until marked seen. idleCounter starts full at
        // idleLimit.
        showTutorial = !tutorialSeen;
        showHint = !hintSeen;
        idleCounter = idleLimit;
        lineStats = new int[20];
        pathCells = null;
        pathBlocked = false;
        scrollMode = false;
        bonusTimer = 0;
        comboActive = false;
        lineRemoved = false;
        firstMove = true;
        removedCells = null;
        smallText = !largeText;
    }

    // Selects the ball under the cursor, or moves the selected ball there if a path exists.
    private static void selectCell(boolean instant) {
        // Any selection attempt restarts the idle count.
        selectDelay = 3;
        idleCounter = 0;
        int selected = 0;
        if (selectedBall >= 0) {
            // A new move is ignored while the previous move's timer is still running.
            if (moveTimer > 0) {
                return;
            }
            int target;
            int movingIndex = findMovingBall(target = board[cursorRow][cursorCol]);
            // Builds an obstacle grid from each cell's colour, with the selected ball's cell and
            // the cursor cell cleared so the search can start and end on them.
            int[][] obstacles = new int[rowCount][colCount];
            for (int row = 0; row < rowCount; row++) {
                for (int col = 0; col < colCount; col++) {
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
            findPath(obstacles, cursorCol, cursorRow, balls[selectedBall][1], balls[selectedBall][2]);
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
                    int movingId = movingBalls[movingIndex][0];
                    UnDemo.arraycopy(balls[selectedBall], 0, movingBalls[movingIndex], 0, ballFieldCount);
                    movingBalls[movingIndex][0] = movingId;
                }
                balls[target][0] = balls[selectedBall][0];
                if (!instant) {
                    balls[target][3] = balls[selectedBall][3];
                    balls[target][4] = balls[selectedBall][4];
                    // The move lasts one step per cell after the first. A 5-cell path with
                    // moveStepDelay 40 gives scale(160).
                    moveTimer = scale((pathLength - 1) * moveStepDelay);
                }
                balls[target][7] = balls[selectedBall][7];
                balls[target][8] = balls[selectedBall][8];
                // Clearing the source colour after copying it empties the old cell. Every
                // completed move also ends the selection.
                balls[selectedBall][0] = 0;
                selectedBall = -1;
                if (instant) {
                    finishMove();
                }
            } else {
                playEffect(8);
                moveBlocked = true;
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
            playEffect(0);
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
            case 35:
            case 54:
                softKey = 1;
                break;
            case -6:
            case 42:
            case 52:
                softKey = 0;
                break;
            case -5:
            case 53:
                // In screen states 13 and 19 the -5 and 5 keys act as soft key 1 unless scrollMode
                // is set. The inner break falls through to softKey = 0.
                switch (screenState) {
                    case 13:
                    case 19:
                        if (scrollMode) {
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
        if (!softKeyArmed[softKey]) {
            softKeyFlash[softKey] = 3;
            return false;
        }
        softKeyArmed[softKey] = false;
        return true;
    }

    private static void updateMusic() {
        // Music state is checked only once musicCheckCounter reaches 2, and the counter restarts
        // at 0 on each check.
        if (musicCheckCounter < 2) {
            return;
        }
        musicCheckCounter = 0;
        // Exceptions from the player are swallowed so a music failure does not reach the caller.
        try {
            if (!soundOn) {
                return;
            }
            if (!mainMenuOpen) {
                if (!mainMenuOpen && musicOn) {
                    playGameMusic();
                }
                return;
            }
            playMenuMusic();
        } catch (Exception ex) {}
    }

    private static void restartGame() {
        if (musicOn) {
            musicTrack = GameUtil.randomInt(firstTrack, lastTrack);
            playGameMusic();
        }
        resetGame();
        newBoard(false);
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
                    largeText = false;
                    saveRecord((byte) 0);
                    break;
                }
                // Fields are read in the exact reverse of the order saveRecord writes them, from
                // hintsEnabled back to stats, so adding or moving a field means changing both
                // methods together.
                hintsEnabled = GameUtil.readBoolean();
                largeText = GameUtil.readBoolean();
                volume = GameUtil.readInt(1);
                vibraOn = GameUtil.readBoolean();
                musicOn = GameUtil.readBoolean();
                levelOption = GameUtil.readInt(1);
                hintSeen = GameUtil.readBoolean();
                tutorialSeen = GameUtil.readBoolean();
                savedScore = GameUtil.readInt(1);
                statTotal = GameUtil.readLong(1L);
                stats = GameUtil.readInts(20);
                // Element 5 of stats mirrors statTotal. The long is loaded separately and narrowed
                // into the array here, and saveRecord copies it back before writing.
                stats[5] = (int) statTotal;
                GameUtil.closeRecord();
                loaded = true;
                break;
            case 1:
                slotRecordSize = computeSlotRecordSize();
                // Slot records are named NLLINES_con followed by the slot number. slotCounters is
                // replaced by three ints only when that record exists.
                if (GameUtil.recordExists(new StringBuffer().append("NLLINES_con").append(slot).toString())) {
                    GameUtil.openRecord(new StringBuffer().append("NLLINES_con").append(slot).toString(), slotRecordSize);
                    slotCounters = GameUtil.readInts(3);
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
                    GameUtil.write(GameUtil.encodeInt(savedScore));
                    GameUtil.write(GameUtil.encodeBoolean(tutorialSeen));
                    GameUtil.write(GameUtil.encodeBoolean(hintSeen));
                    GameUtil.write(GameUtil.encodeInt(levelOption));
                    GameUtil.write(GameUtil.encodeBoolean(musicOn));
                    GameUtil.write(GameUtil.encodeBoolean(vibraOn));
                    GameUtil.write(GameUtil.encodeInt(volume));
                    GameUtil.write(GameUtil.encodeBoolean(largeText));
                    GameUtil.write(GameUtil.encodeBoolean(hintsEnabled));
                    GameUtil.storeRecord("NLLINES_opt");
                    GameUtil.closeRecord();
                    return;
                }
            case 1:
                {
                    slotRecordSize = computeSlotRecordSize();
                    GameUtil.beginRecord(slotRecordSize);
                    GameUtil.write(GameUtil.encodeInts(slotCounters));
                    GameUtil.storeRecord(new StringBuffer().append("NLLINES_con").append(slot).toString());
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
        int rotated;
        // Rotation is assumed when each display dimension is nearer the opposite canvas dimension.
        // For example, a 240x320 display against a 320x240 canvas gives 0 < 80 in both tests.
        if ((rotated = Math.abs(getDisplayWidth() - height) < Math.abs(getDisplayWidth() - width)
                && Math.abs(getDisplayHeight() - width) < Math.abs(getDisplayHeight() - height) ? 1
                : 0) == 0) {
            return false;
        }
        int displayWidth = getDisplayWidth();
        int displayHeight = getDisplayHeight();
        // The wrapped message is kept, so the localized lookup and wrapping run only until one
        // succeeds. The wrap width is three quarters of the display, 180 for a width of 240.
        if (rotationMessage == null || rotationMessage.length <= 0) {
            try {
                rotationMessage = GameUtil.textTool.wrapLines(GameUtil.textTool.getString("rot_scr_err"), font,
                        displayWidth * 3 >> 2, true);
            } catch (Exception ex) {}
        }
        if (rotationMessage == null || rotationMessage.length <= 0) {
            try {
                rotationMessage = GameUtil.textTool.wrapLines(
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
                font.drawString(graphics, rotationMessage[line], x, y, 20);
                y += lineStep;
            }
            return true;
        }
        // The screen has already been filled, so the warning counts as drawn even if no message
        // text could be produced.
        return true;
    }

    public final void run() {
        paintReady = false;
        exitRequested = false;
        initCanvas();
        Object spare = null;
        TextFont font;
        try {
            // Falls back to the first loaded font when font "3" cannot be loaded.
            font = TextFont.load("3", "3");
        } catch (Exception ex) {
            font = fonts[0];
        }
        Platform.init(this, font);
        platformMode = Platform.resolveMode(platformMode);
        // A blocked platform quits before any resources are loaded.
        if (Platform.isBlocked()) {
            NET_Lizard.quit();
            return;
        }
        if (externalLink == null) {
            externalLink = Platform.getLinkUrl();
        }
        serviceAvailable = Platform.isServiceAvailable();
        Overlay.init(this, GameUtil.loadedFonts[textFontIndex]);
        loadResources();
        if (exitRequested) {
            return;
        }
        loadFonts();
        boolean hasIntro;
        if (hasIntro = loadIntro()) {
            playIntro();
        }
        if (volumeSupported) {
            askSoundSetting();
        }
        backgroundImage = null;
        logoImage = null;
        stopSounds();
        mainMenuOpen = true;
        while (!exitRequested) {
            if (mainMenuOpen) {
                screenState = 1;
                showMainMenu();
            } else if (pauseMenuOpen) {
                screenState = 1;
                showPauseMenu();
            }
            screenState = 2;
            while (playing) {
                // A platform interrupt drops back to the main menu with the frame counter reset.
                if (platformMode && Platform.checkInterrupt(mainMenuOpen)) {
                    clearKeys();
                    frameCount = 0;
                    playing = false;
                    mainMenuOpen = true;
                    break;
                }
                // While paused the screen is repainted every 7 ms, but no input is processed and
                // no update runs.
                if (Platform.isPaused()) {
                    repaint();
                    serviceRepaints();
                    try {
                        Thread.sleep(7L);
                        continue;
                    } catch (Exception ex) {
                        continue;
                    }
                }
                frameStart = UnDemo.currentTimeMillis();
                processInput();
                if (resetFrameCount) {
                    frameCount = 0;
                    resetFrameCount = false;
                }
                if (!playing) {
                    break;
                }
                // While the platform is busy the frame skips update, render and both sleeps.
                if (Platform.isBusy()) {
                    continue;
                }
                updateGame();
                updateEnd = UnDemo.currentTimeMillis();
                updateDuration = updateEnd - frameStart;
                renderFrame();
                paintEnd = UnDemo.currentTimeMillis();
                paintDuration = paintEnd - updateEnd;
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
        shutdown();
        NET_Lizard.quit();
    }

    private static void nextRound(boolean countGame) {
        backgroundImage = null;
        animating = false;
        // A counted round resets state and increments the slot's counter before play starts.
        // Otherwise restartGame rebuilds the board.
        if (countGame) {
            resetGame();
            slotCounters[slot]++;
            startPlay();
            return;
        }
        restartGame();
    }

    private static void showPauseMenu() {
        pauseMenuOpen = true;
        frameCount = 0;
        clearKeys();
        inputLocked = false;
        // Volume is shown in tenths and as 0 when sound is off, so volume 70 shows 7. The on/off
        // toggles store 0 for on and 1 for off.
        pauseMenu[1][2] = soundOn ? volume / 10 : 0;
        pauseMenu[17][2] = hintsEnabled ? 0 : 1;
        pauseMenu[18][2] = vibraOn ? 0 : 1;
        pauseMenu[20][2] = levelOption;
        if (!volumeSupported) {
            pauseMenu[13] = removeMenuItem(pauseMenu[13], 1);
        }
        if (!vibraSupported) {
            pauseMenu[13] = removeMenuItem(pauseMenu[13], 18);
        }
        pauseMenu[0] = removeMenuItem(pauseMenu[0], 14);
        int fontSlot = fontForIndex(menuFontIndex);
        int fontHeight = fonts[fontSlot].getHeight();
        int itemHeight;
        // Item height is minLineHeight when set, else one and a half font heights, with a quarter
        // of that as the gap. A 16 px font gives 24 and 6, or a gap of 18 with large text.
        int itemGap = (itemHeight = minLineHeight > 0 ? minLineHeight : fontHeight + (fontHeight >> 1)) >> 2;
        if (largeText) {
            itemGap = itemHeight - (itemHeight >> 2);
        }
        int menuWidth;
        // Menu width is the widest item plus padding on both sides, clamped between half and the
        // full screen width.
        if ((menuWidth = pauseMenuWidth + (menuPadding << 1)) > screenWidth) {
            menuWidth = screenWidth;
        } else if (menuWidth < screenWidth >> 1) {
            menuWidth = screenWidth >> 1;
        }
        int menuX = centerX - (menuWidth >> 1);
        int margin = menuMargin + 2;
        int menuHeight;
        int menuY;
        // Layout 3 leaves the soft key bar out of the menu height.
        switch (layoutType) {
            case 3:
                menuHeight = screenHeight - (margin << 1);
                menuY = centerY - (menuHeight >> 1);
                break;
            default:
                menuHeight = screenHeight - softKeyHeight - (margin << 1);
                menuY = centerY - (menuHeight >> 1);
                break;
        }
        openMenu(pauseMenu, texts[2], menuX, menuY, menuWidth, menuHeight, itemHeight, itemGap, true);
        int repeat = 1;
        int spare = 0;
        // repeat is cleared before each choice, so the menu runs once. The continue in cases 3, 4
        // and 5 skips playing = true, which keeps the playing = false set for the exit.
        while (repeat != 0) {
            int choice = runMenu();
            repeat = 0;
            switch (choice) {
                case 3:
                    playing = true;
                    restartGame();
                    continue;
                case 4:
                    showPauseOptions();
                    continue;
                case 5:
                    stopSounds();
                    playing = false;
                    exitRequested = true;
                    // The slot record is saved before the options record, and both are saved
                    // before resources are freed.
                    saveRecord((byte) 1);
                    saveRecord((byte) 0);
                    freeResources();
                    continue;
                case 15:
                    showTutorial = true;
                    break;
                default:
                    break;
            }
            playing = true;
        }
        closeMenu();
        pauseMenuOpen = false;
        frameCount = 0;
    }

    private static void startSlot(boolean loadSaved) {
        infoShown = false;
        mainMenuOpen = false;
        playing = true;
        freeResources();
        resetGame();
        // A failed load leaves slotCounters as they were. A new game zeroes only this slot's
        // counter.
        if (loadSaved) {
            loadRecord((byte) 1);
        } else {
            slotCounters[slot] = 0;
        }
        startPlay();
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
            fadeFrameStart = UnDemo.currentTimeMillis();
            fadeAlpha -= step;
            renderFrame();
            long currentTimeMillis;
            // Each fade frame is padded to 50 ms, so step 51 lasts about 300 ms.
            if ((currentTimeMillis = UnDemo.currentTimeMillis()) - fadeFrameStart < 50L) {
                try {
                    Thread.sleep(50L - (currentTimeMillis - fadeFrameStart));
                } catch (Exception ex) {}
            }
        }
    }

    private void showMainMenu() {
        mainMenuOpen = true;
        Platform.checkInterrupt(mainMenuOpen);
        frameCount = 0;
        clearKeys();
        inputLocked = false;
        updateMenuLabels();
        mainMenu[8][2] = soundOn ? volume / 10 : 0;
        mainMenu[9][2] = vibraOn ? 0 : 1;
        mainMenu[33][2] = musicOn ? 1 : 0;
        mainMenu[32][2] = levelOption;
        mainMenu[37][2] = hintsEnabled ? 0 : 1;
        if (!volumeSupported) {
            mainMenu[1] = removeMenuItem(mainMenu[1], 8);
        }
        if (!vibraSupported) {
            mainMenu[1] = removeMenuItem(mainMenu[1], 9);
        }
        if (!musicSupported) {
            musicOn = false;
            mainMenu[1] = removeMenuItem(mainMenu[1], 33);
        }
        if (platformMode) {
            int[] anchors = {16};
            mainMenu[0] = insertMenuItem(mainMenu[0], 27, anchors);
        } else {
            mainMenu[0] = removeMenuItem(mainMenu[0], 27);
        }
        if (externalLink != null) {
            int[] anchors = {16, 27};
            mainMenu[0] = insertMenuItem(mainMenu[0], 28, anchors);
        }
        if (serviceAvailable) {
            int[] anchors = {16, 27, 28};
            mainMenu[0] = insertMenuItem(mainMenu[0], 43, anchors);
        }
        int slotIndex = 0;
        slotRecordSize = computeSlotRecordSize();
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
                mainMenu[0] = insertMenuItem(mainMenu[0], 11, anchors);
                int[] slotAnchors = new int[3];
                // slotAnchors starts as all -1, and each inserted continue entry (39 + slot) is
                // added to it before the next slot is tried.
                for (int index = 0; index < 3; index++) {
                    slotAnchors[index] = -1;
                }
                for (int index = 0; index < 3; index++) {
                    if (GameUtil.recordExists(new StringBuffer().append("NLLINES_con").append(index).toString())) {
                        mainMenu[38] = insertMenuItem(mainMenu[38], 39 + index, slotAnchors);
                        slotAnchors[index] = 39 + index;
                    }
                }
            }
            int[] anchors = {8, 33, 9, 32};
            mainMenu[1] = insertMenuItem(mainMenu[1], 25, anchors);
            // Entries start at index 4, so index - 4 is the zero-based position of the current
            // slot's continue entry, stored in element 3.
            for (int index = 4; index < mainMenu[38].length; index++) {
                if (mainMenu[38][index] - 39 == slot) {
                    mainMenu[38][3] = index - 4;
                    break;
                }
            }
        }
        if (extraMenuEnabled) {
            int[] anchors = {11, 16, 27, 28, 6};
            if (extraMenuAlternate) {
                mainMenu[0] = insertMenuItem(mainMenu[0], 31, anchors);
            } else {
                mainMenu[0] = insertMenuItem(mainMenu[0], 15, anchors);
            }
        }
        int fontSlot = fontForIndex(menuFontIndex);
        int fontHeight = fonts[fontSlot].getHeight();
        int itemHeight;
        int itemGap = (itemHeight = minLineHeight > 0 ? minLineHeight : fontHeight + (fontHeight >> 1)) >> 2;
        if (largeText) {
            itemGap = itemHeight - (itemHeight >> 2);
        }
        int menuWidth;
        if ((menuWidth = mainMenuWidth + (menuPadding << 1)) > screenWidth) {
            menuWidth = screenWidth;
        } else if (menuWidth < screenWidth >> 1) {
            menuWidth = screenWidth >> 1;
        }
        int menuX = centerX - (menuWidth >> 1);
        int margin = menuMargin;
        int headerHeight = 0;
        if (headerInfo != null && headerInfo[0] > 0) {
            headerHeight = headerInfo[0];
        }
        int footer = footerHeight();
        // Menu height is the screen height minus the header, both margins and the footer.
        int menuHeight = screenHeight - headerHeight - (margin << 1) - footer;
        openMenu(mainMenu, texts[1], menuX, headerHeight + margin, menuWidth, menuHeight, itemHeight, itemGap, false);
        // The loop ends only when mainMenuOpen is cleared by startSlot, the exit case or the
        // default case.
        while (true) {
            if (!mainMenuOpen) {
                closeMenu();
                return;
            }
            int choice;
            switch (choice = runMenu()) {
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
                    showMoreGames();
                    continue;
                case 20:
                    continue;
                case 22:
                    clearProgress();
                    // Clearing progress also deletes all three slot records and removes the
                    // continue entries, so the menu matches the storage.
                    mainMenu[1] = removeMenuItem(mainMenu[1], 25);
                    progressReset = 1;
                    resetStatistics();
                    for (int index = 0; index < 3; index++) {
                        GameUtil.deleteRecord(new StringBuffer().append("NLLINES_con").append(index).toString());
                    }
                    saveStatistics();
                    Overlay.reset();
                    mainMenu[0] = removeMenuItem(mainMenu[0], 11);
                    continue;
                case 27:
                    openPlatformMenu();
                    continue;
                case 28:
                    openExternalLink();
                    continue;
                case 31:
                    showExtraMenu();
                    updateMenuLabels();
                    continue;
                case 34:
                case 35:
                case 36:
                    // New-game choices 34 to 36 and continue choices 39 to 41 map straight onto
                    // slots 0 to 2.
                    slot = choice - 34;
                    startSlot(false);
                    continue;
                case 39:
                case 40:
                case 41:
                    slot = choice - 39;
                    startSlot(true);
                    continue;
                case 42:
                    showAbout();
                    continue;
                case 43:
                    openService();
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
        creditsMode = credits;
        byte previousState = screenState;
        // State 13 makes checkSoftKey treat -5 and 5 as soft key 1 while not scrolling. The
        // previous state is restored afterwards.
        screenState = 13;
        int width = screenWidth - 0;
        int lineHeight;
        if ((lineHeight = GameUtil.loadedFonts[menuFontIndex].getHeight()) < minLineHeight) {
            lineHeight = minLineHeight;
        }
        int top = lineHeight + textSpacing;
        int height = screenHeight - top - softKeyHeight;
        scrollStep = scale(softKeyHeight << 1);
        Object spare = null;
        String textKey;
        if (credits) {
            textKey = "cr";
        } else {
            textKey = "h";
            // Large text uses the separate "h1" help text.
            if (largeText) {
                textKey = new StringBuffer().append(textKey).append("1").toString();
            }
        }
        openTextView(textKey, 0, top, width, height, true, false, true, 256, true, false);
        runTextView();
        // Link hits are recorded only for the credits screen.
        if (credits) {
            if (linkHits[0]) {
                firstLinkOpened = true;
            }
            if (linkHits[1]) {
                secondLinkOpened = true;
            }
        }
        closeTextView();
        screenState = previousState;
        creditsMode = false;
    }

    private static void showInfo() {
        infoShown = true;
        int lines;
        switch (layoutType) {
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
        int height = (fonts[textFontIndex].getHeight() + fonts[textFontIndex].lineGap) * lines;
        int width = screenWidth;
        int left = screenWidth - width >> 1;
        int top = screenHeight - height - softKeyHeight;
        String text = "";
        int textIndex = infoTextIndex;
        // Every line, including the last, is followed by CRLF.
        for (int line = 0; line < texts[textIndex].length; line++) {
            text = new StringBuffer().append(text).append(texts[textIndex][line]).append("\r\n").toString();
        }
        openTextView(text, left, top, width, height, true, true, true, 128, false, true);
        backgroundImage = null;
    }
}
