/*
 * Drives a mobile game canvas whose own thread, in run(), loads resources and plays intro stages,
 * then loops between menu screens and a paced play loop until exit is requested. Almost all state
 * is static and shared: the menus read and write option flags, resetState() and startLevel()
 * prepare a level, and trySelect() moves units between cells of cellGrid by editing unitTable
 * rows. Options and per-level counters are kept in two kinds of stored record, written by
 * saveRecords() and read back by loadRecords() through MathUtil. Pointer events go to one shared
 * handler, and soft keys pass through consumeKey(), which can hold a press back and flag it
 * instead.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseCanvas implements Runnable
{
    public static int bonusCount;
    /**
     * Rows are unit records: trySelect() treats field 0 above zero as an occupied cell, passes
     * fields 1 and 2 to initPathMap(), copies fields 3 and 4 only for animated moves, and resets
     * fields 7 and 8 when a unit is picked.
     */
    public static int[][] unitTable;
    public static int tileSize;
    public static boolean paused;
    public static boolean debugLog;
    public static boolean touchMode;
    public static byte fontIndex;
    public static byte fontIndex2;
    /**
     * cellGrid[row][col] holds an index into unitTable; trySelect() reads the cell under cellX,
     * cellY this way.
     */
    public static int[][] cellGrid;
    public static boolean showGrid;
    public static boolean allowUndo;
    public static boolean musicEnabled = true;
    public static boolean sfxEnabled = true;
    public static boolean cheatEnabled;
    public static final int[] cellColors;
    public static final int[] cellWidths;
    public static final int[] cellHeights;
    public static final int[] menuMargins;
    public static final int[] itemSpacings;
    public static String playerName;
    public static int levelIndex;
    public static int stepCount;
    public static int offsetX;
    public static int offsetY;
    public static int targetValue;
    public static int currentValue;
    public static int maxValue;
    public static boolean isOver;
    public static int timerValue;
    public static int[] slotValues;
    public static int[] rowValues;
    public static int[] columnValues;
    public static int pendingValue;
    public static int arrowOffset;
    public static boolean exitRequested;
    public static boolean animating;
    public static boolean autoScroll;
    public static boolean moveStarted;
    public static boolean autoSave;
    public static boolean hoverSelect;
    public static boolean dying;
    public static boolean isCheating;
    public static boolean canSelect;
    public static boolean boardDirty;
    public static boolean healCells;
    public static boolean canPlace;
    public static boolean bossActive;
    public static boolean isMuted;
    public static boolean textScrolling;
    public static boolean dimBackground;
    public static boolean advancedMode;
    /**
     * Indexed by the soft key action 0 or 1 from consumeKey(); a true entry lets one press through
     * and is then cleared.
     */
    public static boolean[] blinkFlags;
    public static int bonusLevel;
    /**
     * Rows receive a copy of the first unitFieldCount fields of a unit when it leaves a cell, with
     * the row's own field 0 kept; resetState() sets the table to null.
     */
    public static int[][] bonusTable;
    public static int ammo;
    public static int menuSelection;
    public static StringBuffer eventBuffer;
    public static int[] bonusCounts;
    public static int frameCounter;
    public static int frameIndex;
    public static int scrollOffset;
    public static int chainCount;
    public static int flashTimer;
    public static int comboCount;
    public static int scoreCount;
    public static int moveDelay;
    public static int bonusTimer;
    public static int elapsedTime;
    public static int spawnCount;
    public static int spawnTimer;
    public static int altValueLimit;
    public static int itemCount2;
    public static int[] bounceTable;
    public static int activeCount;
    public static int dragX;
    /**
     * Set to 3 for a soft key action that consumeKey() holds back.
     */
    public static int[] activeFlags;
    public static int animFrames;
    /**
     * Index of the picked unit in unitTable, or -1 when nothing is picked; resetState() sets -1.
     */
    public static int dragPending;
    public static int unitFieldCount;
    public static int[][] blinkTable;
    /**
     * Pause menu table: rows are indexed by item id and entry 2 of a row holds that item's current
     * option value.
     */
    private static int[][] menuItems2;
    public static boolean pauseMenuActive;
    public static int bottomY;
    /**
     * Per-level counters indexed by levelIndex and stored in that level's slot record;
     * finishLevel(true) adds one and startLevel(false) sets zero.
     */
    public static int[] fontCounts;
    public static int volumeLevel;
    public static int cursorDownFrames;
    public static int markerCount;
    public static int cellX;
    public static int cellY;
    public static int borderPad;
    public static boolean hasNextLevel;
    public static int[][] enemyGrid;
    public static Font2[] fonts;
    public static boolean dimmed;
    public static int[] topOffsets;
    private static int screenHeight;
    private static int bottomBarY;
    public static int idleFrames;
    public static long elapsed;
    public static int pendingKey;
    public static boolean resetKeys;
    /**
     * Encoded data whose result from MathUtil.decode() is passed to MathUtil.loadImage() by
     * showSplash2().
     */
    public int[] splashData = {1818492928};
    public static boolean[] flagArray;
    public static int rowGap;
    public Image splashImage;
    public int splashTotal;
    public int splashStep;
    public int splashProgress;
    public int splashFrame;
    public static int gridRows;
    public static int gridCols;
    public static boolean inMainMenu;
    public static int menuWidth;
    /**
     * Main menu table in the same layout as menuItems2; row 38 lists level slot items from entry 4
     * on, with entry 3 holding the preselected position.
     */
    private static int[][] mainMenuItems;
    public static int pendingTarget;
    public static int maxWidth;
    public static int maxHeight;
    public static Image bufferImage2;
    public static Image backImage2;
    public static byte layoutMode;
    /**
     * Screen state code: run() sets 1 around the menus and 2 for the play loop, and showDialog()
     * uses 13 and restores the previous value.
     */
    public static byte state;
    public static int levelsUnlocked;
    public static int minHeight;
    public static int bestProgress;
    /**
     * Lines of the rotation warning, wrapped once and reused by drawRotationWarning() on later
     * frames.
     */
    public String[] wrappedLines;//Text Wrapping
    public static boolean isTrial;
    private static int recordKey;
    private static int optionsKey;
    /**
     * Shortest time in milliseconds one pass of the play loop may take; shorter passes sleep for
     * the rest.
     */
    private static long frameDelay2;
    public static Image softKeyImage;
    public static int bottomPadding;
    public static int dialogPadding;
    public static boolean soundOn;
    public static int difficulty;
    public static int tickCounter;
    public static boolean selectDisabled;
    public static int helpPage;
    public static int[] counters;
    public static long saveTimestamp;
    public static int[] actionQueue;
    public boolean noDestroy;
    public static String[][] helpText;
    public static boolean usesAltLayout;
    private static long timeDelta;
    private static long updateMillis;
    public static long freezeMs;
    private static long renderMillis;
    private static long idleStart;
    private static long fadeStart;
    private static long updateEnd;
    private static long renderEnd;
    private static long frameStart;
    public static boolean audioOn;
    public static boolean downHeld;
    public static boolean vibrateOn;
    public static int menuIndex;
    private static int screenWidth;
    private static int centerX;

    /**
     * Both pointer callbacks pass through static helpers to handlePointer(); a press sets the
     * first flag and a release the second.
     */
    public final void pointerPressed(int x, int y)
    {
        handlePress(x, y);
    }

    private static void handlePress(int x, int y)
    {
        handlePointer(x, y, true, false, false);
    }

    public final void pointerReleased(int x, int y)
    {
        handleRelease(x, y);
    }

    private static void handleRelease(int x, int y)
    {
        handlePointer(x, y, false, true, false);
    }

    /**
     * Clears per-level play state before a level is set up; several flags are copied from stored
     * options here, so option changes take effect at the next reset.
     */
    private static void resetState()
    {
        animating = false;
        freezeMs = 700L;
        // Clears bounceTable in place, keeping its length.
        for(int slot = bounceTable.length - 1; slot >= 0; slot--) {
            bounceTable[slot] = 0;
        }
        animFrames = 0;
        itemCount2 = 0;
        activeCount = 0;
        dragX = 0;
        altValueLimit = 0;
        dragPending = -1;
        bonusTable = null;
        ammo = 0;
        dying = false;
        idleStart = 0L;
        idleFrames = 0;
        elapsed = 0L;
        elapsedTime = 0;
        // Each of these flags is the inverse of a stored option, so selectDisabled true leaves
        // canSelect false.
        canSelect = !selectDisabled;
        isMuted = !audioOn;
        markerCount = cursorDownFrames;
        // A new 20-entry queue on each reset, so no queued action carries over between levels.
        actionQueue = new int[20];
        enemyGrid = null;
        boardDirty = false;
        textScrolling = false;
        chainCount = 0;
        moveStarted = false;
        healCells = false;
        canPlace = true;
        blinkTable = null;
        advancedMode = !bossActive;
    }

    /**
     * Selects the unit under the cursor, or moves the selected unit to the
     * cursor cell when that cell is empty.
     * @param fast when true the move is not animated and updateState() runs at once
     */
    private static void trySelect(boolean fast)
    {
        // The cursor flash restarts at 3 and the marker count is cleared on every call, even when
        // nothing gets picked.
        flashTimer = 3;
        markerCount = 0;
        int selected = 0;
        if(dragPending >= 0)//have we selected a cell with a unit
        {
            // While a move animation runs (animFrames above zero) the call is ignored, so a unit
            // cannot start a second move mid-way.
            if(animFrames > 0)
                return;
            int slot = cellGrid[cellY][cellX];
            int bonusIndex = findRecordByKey(slot);
            // blocked cells for the path search; the moving unit and the target are free
            int[][] temp = new int[gridRows][gridCols];
            // Builds temp as an occupancy map: each cell gets field 0 of its unit, then the picked
            // unit's own cell and the cursor cell are forced to 0.
            for(int row = 0; row < gridRows; row++)
            for(int col = 0; col < gridCols; col++)
            {
                int id = cellGrid[row][col];
                temp[row][col] = unitTable[id][0];
                if(id == dragPending)
                    temp[row][col] = 0;
                if(col == cellX && row == cellY)
                    temp[row][col] = 0;
            }
            // Seeds the path search at the cursor cell with fields 1 and 2 of the picked unit; the
            // branch below then depends on levelsUnlocked.
            initPathMap(temp,
                                cellX, cellY,
                                unitTable[dragPending][1], unitTable[dragPending][2]);
            //touching an already placed item
            if(unitTable[slot][0] > 0)
            {
                // Touching another occupied cell switches the selection to that unit instead of
                // moving.
                selected = 1;//grab new item
                dragPending = slot;
                unitTable[dragPending][7] = 0;
                // Field 8 becomes -1 when MathUtil.randomInt(0, 1) returns 0, otherwise 1.
                unitTable[dragPending][8] = MathUtil.randomInt(0, 1) == 0 ? -1 : 1;
            }
            else if(levelsUnlocked > 0)
            {
                // Reached only when levelsUnlocked is above zero; a matching bonus record first
                // takes a copy of the moving unit's fields while keeping its own field 0.
                if(bonusIndex >= 0)//recall old location
                {
                    int id = bonusTable[bonusIndex][0];
                    System.arraycopy(unitTable[dragPending], 0,
                         bonusTable[bonusIndex], 0, unitFieldCount);
                    bonusTable[bonusIndex][0] = id;
                }
                // The target cell takes the unit's field 0 and fields 7 and 8, and the old row's
                // field 0 becomes 0, which empties the old cell.
                unitTable[slot][0] = unitTable[dragPending][0];
                if(!fast)
                {
                    unitTable[slot][3] = unitTable[dragPending][3];
                    unitTable[slot][4] = unitTable[dragPending][4];
                    // Animated moves copy fields 3 and 4 and set animFrames from levelsUnlocked -
                    // 1 tiles, e.g. levelsUnlocked 4 with tileSize 16 gives toFixed(48).
                    animFrames = toFixed((levelsUnlocked - 1) * tileSize);
                }
                unitTable[slot][7] = unitTable[dragPending][7];
                unitTable[slot][8] = unitTable[dragPending][8];
                unitTable[dragPending][0] = 0;
                dragPending = -1;
                if(fast)
                {
                    // A fast move runs updateState() at once instead of waiting for an animation.
                    updateState();
                }
            }
            else
            {
                // With levelsUnlocked at zero or below the unit stays picked, and selectIfValid(8)
                // runs with downHeld set.
                selectIfValid(8);
                downHeld = true;
            }
        }
        else //selecting empty space
        {
            // With nothing picked, only an occupied cell can be picked; an empty cell leaves
            // dragPending at -1.
            int slot = cellGrid[cellY][cellX];
            if(unitTable[slot][0] > 0)
            {
                selected = 1;//select
                dragPending = slot;
                unitTable[dragPending][7] = 0;
                unitTable[dragPending][8] = MathUtil.randomInt(0, 1) == 0 ? -1 : 1;
            }
        }
        // selectIfValid(0) runs only after a new pick and only on calls that are not fast.
        if(!fast && selected != 0)
            selectIfValid(0);
    }

    /**
     * Returns true when no soft key image is loaded or the key maps to no soft key action;
     * otherwise a press whose blinkFlags entry is false is held back by setting activeFlags to 3
     * and returning false. By the Canvas constants, 35 is KEY_POUND, 42 KEY_STAR and 52 to 54 are
     * KEY_NUM4 to KEY_NUM6.
     */
    public static boolean consumeKey(int keyCode)
    {
        if(softKeyImage == null)
            return true;
        int action = -1;
        keySwitch:
        switch (keyCode)
        {
            case -7:
            case 35:
            case 54:
                action = 1;
                break;
            case -6:
            case 42:
            case 52:
                action = 0;
                break;
            case -5:
            case 53:
                // Keys -5 and 53 map to action 1 only in states 13 and 19 while no text is
                // scrolling; break keySwitch skips the action = 0 below, and every other case
                // falls through to action 0.
                switch (state)
                {
                    case 13:
                    case 19:
                        if(textScrolling)
                            break;
                        action = 1;
                        break keySwitch;
                    default:
                        break;
                }
                action = 0;
                break;
            default:
                break;
        }
        if(action == -1) return true; //not a soft key
        // A held-back press leaves blinkFlags as it was, so the same key keeps being held back
        // until other code sets the flag.
        if(!blinkFlags[action])
        {
            activeFlags[action] = 3;
            return false;
        }
        blinkFlags[action] = false; // Release
        return true;
    }

    /**
     * Runs its body only when tickCounter has reached 2, resetting it to 0; it does nothing with
     * sound off, calls ensureLoaded() outside the main menu when autoSave is set, and flushes
     * pending rows in the main menu. Any exception is swallowed so the caller goes on.
     */
    private static void tick()
    {
        if(tickCounter < 2) return;
        tickCounter = 0;
        try
        {
            if(!soundOn)
                return;
            if(!inMainMenu)
            {
                if(!inMainMenu && autoSave)
                {
                    ensureLoaded();
                }
                return;
            }
            flushPendingRows();
        }
        catch(Exception e)
        {
        }
    }

    /**
     * With autoSave a new pendingTarget comes from MathUtil.randomInt(maxHeight, maxWidth) and
     * ensureLoaded() runs before the state reset; the level is then set up again through
     * initLevel(false).
     */
    private static void restart()
    {
        if(autoSave)
        {
            pendingTarget = MathUtil.randomInt(maxHeight, maxWidth);
            ensureLoaded();
        }
        resetState();
        initLevel(false);
    }

    /**
     * Reads the options record (key 0) or the progress record of the current
     * level slot (key 1). Returns true when a record was read.
     */
    private static boolean loadRecords(byte key)
    {
        // b stays false when no record was read, including the defaults path of key 0 and any key
        // other than 0 or 1.
        boolean b = false;
        switch (key)
        {
            case 0:
                // When the options record cannot be opened, defaults are set and written straight
                // back with saveRecords(0), so the next start finds a record.
                if(!MathUtil.openRecord("NLLINES_opt", optionsKey)) {
                    // no stored options yet: use defaults and store them
                    if(sfxEnabled)
                        vibrateOn = true;
                    else vibrateOn = false;
                    autoSave = false;
                    difficulty = Config.DEFAULT_DIFFICULTY;
                    bossActive = false;
                    saveRecords((byte)0);
                    break;
                }
                autoScroll = MathUtil.readBoolean();
                bossActive = MathUtil.readBoolean();
                difficulty = MathUtil.readInt(1);
                vibrateOn = MathUtil.readBoolean();
                autoSave = MathUtil.readBoolean();
                volumeLevel = MathUtil.readInt(1);
                audioOn = MathUtil.readBoolean();
                selectDisabled = MathUtil.readBoolean();
                bestProgress = MathUtil.readInt(1);
                saveTimestamp = MathUtil.readLong(1L);
                counters = MathUtil.readIntArray(20);
                // The cast keeps the low 32 bits of saveTimestamp in counters[5]; saveRecords()
                // copies that int back before writing.
                counters[5] = (int)saveTimestamp;
                MathUtil.closeRecord();
                b = true;
                break;
            case 1:
                // The slot record name carries levelIndex, so each level slot has a record of its
                // own.
                recordKey = getSlotCount();
                if(MathUtil.recordExists("NLLINES_con" + levelIndex))
                {
                    MathUtil.openRecord("NLLINES_con" + levelIndex, recordKey);
                    // Three ints are read, one per level slot index 0 to 2.
                    fontCounts = MathUtil.readIntArray(3);
                    MathUtil.closeRecord();
                    b = true;
                }
                break;
            default:
                break;
        }
        return b;
    }

    /**
     * Writes the options record (key 0) or the current level's slot record (key 1): it starts a
     * record, writes encoded values in order, saves under a name and closes; key 0 writes the
     * counters first and the flags after them.
     */
    private static void saveRecords(byte key)
    {
        switch(key)
        {
            case 0:
                MathUtil.startRecord(optionsKey);
                // The timestamp written is the int last placed in counters[5].
                saveTimestamp = counters[5];
                MathUtil.write(MathUtil.encodeInts(counters));
                MathUtil.write(MathUtil.encodeLong(saveTimestamp));
                MathUtil.write(MathUtil.encodeInt(bestProgress));
                MathUtil.write(MathUtil.encodeBoolean(selectDisabled));
                MathUtil.write(MathUtil.encodeBoolean(audioOn));
                MathUtil.write(MathUtil.encodeInt(volumeLevel));
                MathUtil.write(MathUtil.encodeBoolean(autoSave));
                MathUtil.write(MathUtil.encodeBoolean(vibrateOn));
                MathUtil.write(MathUtil.encodeInt(difficulty));
                MathUtil.write(MathUtil.encodeBoolean(bossActive));
                MathUtil.write(MathUtil.encodeBoolean(autoScroll));
                MathUtil.saveRecord("NLLINES_opt");
                MathUtil.closeRecord();
                return;
            case 1:
                recordKey = getSlotCount();
                MathUtil.startRecord(recordKey);
                MathUtil.write(MathUtil.encodeInts(fontCounts));
                MathUtil.saveRecord("NLLINES_con" + levelIndex);
                MathUtil.closeRecord();
                break;
            default:
                break;
        }
    }

    /**
     * Draws a full-screen message and returns true when the canvas looks rotated against the
     * design size; otherwise draws nothing and returns false.
     */
    private final boolean drawRotationWarning(Graphics graphics, int color, Font2 font)
    {
            int w = getWidth();
            int h = getHeight();
            // the canvas sides match the design size the other way round
            boolean warn = Math.abs(designWidth() - h) < Math.abs(designWidth() - w)
                    && Math.abs(designHeight() - w) < Math.abs(designHeight() - h);
            // E.g. a 240x320 design on a 320x240 canvas: height 240 is nearer the design width (0
            // against 80) and width 320 nearer the design height, so the warning shows.
            if(!warn)
                return false; // normal orientation
            int ww = designWidth(), wh = designHeight();
            // Lines are built once from the text resource and cached in wrappedLines; the built-in
            // English text is used only when that fails or gives no lines.
            if(wrappedLines == null || wrappedLines.length <= 0)
            {
                try
                {
                    // Lines wrap at three quarters of the design width, e.g. 180 pixels for a
                    // width of 240.
                    wrappedLines = MathUtil.text.wrapText(
                            MathUtil.text.getString("rot_scr_err"), font, (ww*3)>>2, true);
                }
                catch(Exception e) { }
            }
            if(wrappedLines == null || wrappedLines.length <= 0)
                try { wrappedLines = MathUtil.text.wrapText(
                   "This screen orientation is not supported." +
                   "  Please adjust your screen position to continue.",
                   font, (ww*3)>>2, true);
                } catch(Exception e) { }
            graphics.setClip(0, 0, ww, wh);
            graphics.setColor(color);
            graphics.fillRect(0, 0, ww, wh);
            if(wrappedLines != null)
            {
                // Lines sit two font heights apart and the block is centred vertically; e.g.
                // height 10, lineGap 2 and 3 lines give a block of 60 - 12 = 48, so ry is 136 on a
                // 320 screen.
                int ft = font.height()<<1, ry = (wh-(ft*wrappedLines.length-
                              (ft-(font.height()-font.lineGap))))>>1;
                for(int r = 0; r < wrappedLines.length; r++) {
                    // Each line is centred horizontally on its own width.
                    int rx = ((ww-font.stringWidth(wrappedLines[r]))>>1);
                    font.drawString(graphics, wrappedLines[r], rx, ry, Graphics.TOP | Graphics.LEFT);
                    ry += ft;
                }
                return true;
            }
            return true;
    }

    /**
     * Game thread body: it sets up the screen and session, exits at once when Session.isRunning()
     * reports true, loads resources, runs the intro stages, then loops over the main menu, the
     * pause menu and the play loop until exitRequested is set, and finally stops playback and
     * exits the application.
     */
    public final void run()
    {
        noDestroy = false;
        exitRequested = false;
        initScreen();
        Font2 f;
        // Font "3" is tried first; any load failure falls back to the first loaded font.
        try {
            f = Font2.load("3", "3");
        } catch (Exception e) {
            f = fonts[0];
        }
        Session.init(this, f);
        hasNextLevel = Session.resolveNextLevel(hasNextLevel);
        if(Session.isRunning())
        {
                NET_Lizard.exitApp();
                return;
        }
        if(playerName == null)
            playerName = Session.defaultPlayerName();
        isTrial = Session.isTrialVersion();
        Controller.init(this,
                        MathUtil.fontSet[fontIndex2]);
        loadResources();
        // loadResources() can set exitRequested, and the thread then ends without showing the
        // menus.
        if(exitRequested)
            return;
        syncState();
        boolean newGame = runLevelIntro();
        if(newGame)
            runPauseLoop();
        if(musicEnabled)
            runIntroLoop();
        // Intro-only images are dropped before the menu loop starts.
        bufferImage2 = null;
        backImage2 = null;
        freeResources();
        inMainMenu = true;
        // Each pass shows at most one menu, then runs the play loop while dimmed stays true; the
        // menus set dimmed to start or leave play.
        while(!exitRequested){
            if(inMainMenu)
            {
                state = 1;
                runLevelSelect();
            }
            else if(pauseMenuActive)
            {
                state = 1;
                runMenu();
            }
            state = 2;
            while(dimmed){
                // When hasNextLevel is set and Session.poll() reports true, input is cleared and
                // control goes back to the main menu.
                if(hasNextLevel && Session.poll(inMainMenu))
                {
                    clearInputFlags();
                    pendingKey = 0;
                    dimmed = false;
                    inMainMenu = true;
                    break;
                }
                // While the session is suspended only repaints run, with a 7 ms sleep, and game
                // state is not updated.
                if(Session.isSuspended())
                {
                    repaint();
                    serviceRepaints();
                    try { Thread.sleep(7L); }
                    catch(Exception e)
                    { }
                    continue;
                }
                frameStart = System.currentTimeMillis();
                processKeyEvent();
                if(resetKeys)
                {
                    pendingKey = 0;
                    resetKeys = false;
                }
                // processKeyEvent() can clear dimmed, which leaves the play loop before any
                // update.
                if(!dimmed)
                    break;
                // While Session.isBusy() holds, the loop spins without updating or drawing.
                if(Session.isBusy())
                    continue;
                updateGame();
                updateEnd = System.currentTimeMillis();
                // Update and render times are measured separately; timeDelta is their sum and
                // leaves out the 7 ms sleep that follows.
                updateMillis = updateEnd - frameStart;
                pacedRepaint();
                renderEnd = System.currentTimeMillis();
                renderMillis = renderEnd - updateEnd;
                timeDelta = renderEnd - frameStart;
                try { Thread.sleep(7L);}
                catch(Exception e)
                { }
                // Passes shorter than frameDelay2 sleep out the rest on top of the 7 ms; e.g.
                // frameDelay2 50 and timeDelta 30 sleep 20 ms more.
                if(timeDelta < frameDelay2)
                {
                    try
                    {
                        Thread.sleep(frameDelay2-timeDelta);
                    } catch(Exception e) {}
                    timeDelta = frameDelay2;
                }
            }
        }
        stopPlayback();
        NET_Lizard.exitApp();
    }

    /**
     * A win resets play state, adds one to the current level's counter and reloads; a loss goes
     * through restart(), which leaves the counter as it is.
     */
    private static void finishLevel(boolean won)
    {
        bufferImage2 = null;
        dying = false;
        if(won)
        {
            resetState();
            fontCounts[levelIndex]++;
            reloadAll();
            return;
        }
        restart();
    }

    /**
     * Pause menu: fills option values into menuItems2, drops items for disabled music or sound,
     * lays the box out, and acts on the choice from gameLoop().
     */
    private static void runMenu()
    {
        pauseMenuActive = true;
        pendingKey = 0;
        clearInputFlags();
        isOver = false;
        // Entry 2 of each option row carries its current value, e.g. difficulty 30 shows 3 with
        // sound on and 0 with sound off.
        menuItems2[1][2] = soundOn ? difficulty/10 : 0;
        menuItems2[17][2] = autoScroll ? 0 : 1;
        menuItems2[18][2] = vibrateOn ? 0 : 1;
        menuItems2[20][2] = volumeLevel;
        if(!musicEnabled)
            menuItems2[13] = removeEntry(menuItems2[13], 1);
        if(!sfxEnabled)
            menuItems2[13] = removeEntry(menuItems2[13], 18);
        // Item 14 is removed from the first row on every call.
        menuItems2[0] = removeEntry(menuItems2[0], 14);
        int slot = resolveSlot(fontIndex);
        // Row height ey is minHeight when set, else 1.5 font heights; e.g. 12 gives 18 with a gap
        // of 4, or 14 when bossActive.
        int fontHeight = fonts[slot].height();
        //Find text height needed to display all btns
        int ey = minHeight > 0 ? minHeight
                   : fontHeight + (fontHeight >> 1);
        int gap = ey >> 2;// BOX SPACING
        if(bossActive)
            gap = ey - (ey >> 2);
        // Box width is clamped between half of screenWidth and all of it, e.g. 108 becomes 120 on
        // a 240 screen. Y2 puts the middle of that width at centerX.
        int hi = bottomY + (borderPad<<1);
        if(hi > screenWidth)
            hi = screenWidth;
        else if(hi < (screenWidth >> 1))
            hi = (screenWidth >> 1);
        int Y2 = centerX - (hi>>1);
        // The box keeps margin free above and below and is centred on bottomBarY; layout mode 3
        // uses the full screen height, other modes also leave out bottomPadding, e.g. 320 - 20 -
        // 12 = 288 with margin 6.
        int margin = arrowOffset + 2;
        int height;
        int sy;
        switch(layoutMode)
        {
            case 3:
                height = screenHeight - (margin<<1);
                sy = bottomBarY - (height>>1);
                break;
            default:
                height = screenHeight - bottomPadding - (margin<<1);
                sy = bottomBarY - (height>>1);
                break;
        }
        startMessage(menuItems2,
                helpText[2],
                Y2, sy, hi, height,
                ey, gap, true);
        boolean waiting = true;
        while(waiting)
        {
            // Choices 3, 4 and 5 use continue with waiting already false, so the loop ends without
            // the dimmed = true below; every other choice sets dimmed and ends the loop as well.
            int choice = gameLoop();
            waiting = false;
            switch(choice)
            {
                case 3:
                    dimmed = true;
                    restart();
                    continue;
                case 4:
                    restartGame();
                    continue;
                // Exit from pause saves the level slot record before the options record.
                case 5:
                    freeResources();
                    dimmed = false;
                    exitRequested = true;
                    saveRecords((byte)1);
                    saveRecords((byte)0);
                    clearImages();
                    continue;
                case 15:
                    // Choice 15 turns selection back on before play resumes.
                    canSelect = true;
                    break;
                default:
                    break;
            }
            dimmed = true;
        }
        clearMessage();
        pauseMenuActive = false;
        pendingKey = 0;
    }

    /**
     * Leaves the main menu for play: clears images and play state, then loads the stored counters
     * of the chosen slot or zeroes the level's counter, and reloads.
     */
    private static void startLevel(boolean fromSave)
    {
        hoverSelect = false;
        inMainMenu = false;
        dimmed = true;
        clearImages();
        resetState();
        if(fromSave)
            loadRecords((byte)1);
        else
            fontCounts[levelIndex] = 0;
        reloadAll();
    }

    /**
     * Steps bonusCount by speed per frame while it stays in 0..255, repainting after each step and
     * holding each frame at least 50 ms; a positive speed counts down from 255, a negative one up
     * from 0. E.g. speed 51 repaints with 204, 153, 102, 51, 0 and -51 before the loop ends.
     */
    private final void fadeScreen(int speed)
    {
        if(!dimBackground) return;
        if(speed > 0)
            bonusCount = 255;
        else
            bonusCount = 0;
        while(bonusCount >= 0 && bonusCount <= 255)
        {
            fadeStart = System.currentTimeMillis();
            bonusCount -= speed;
            pacedRepaint();
            long now;
            if((now = System.currentTimeMillis()) - fadeStart < 50L)
            {
                try { Thread.sleep(50L - (now - fadeStart)); }
                catch(Exception e)
                {
                }
            }
        }
    }

    /**
     * Main menu: fills option values, adds or removes items according to options, stored level
     * slots and flags, lays out the box and handles choices until inMainMenu is cleared.
     */
    private void runLevelSelect()
    {
        inMainMenu = true;
        Session.poll(inMainMenu);
        pendingKey = 0;
        clearInputFlags();
        isOver = false;
        loadLevel();
        mainMenuItems[8][2] = soundOn ? difficulty/10 : 0;
        mainMenuItems[9][2] = vibrateOn ? 0 : 1;
        mainMenuItems[33][2] = autoSave ? 1 : 0;
        mainMenuItems[32][2] = volumeLevel;
        mainMenuItems[37][2] = autoScroll ? 0 : 1;
        if(!musicEnabled)
            mainMenuItems[1] = removeEntry(mainMenuItems[1], 8);
        if(!sfxEnabled)
            mainMenuItems[1] = removeEntry(mainMenuItems[1], 9);
        // Without allowUndo, autoSave is forced off and its item removed.
        if(!allowUndo)
        {
            autoSave = false;
            mainMenuItems[1] = removeEntry(mainMenuItems[1], 33);
        }
        if(hasNextLevel)
        {
            int[] after = {16};
            mainMenuItems[0] = insertEntry(mainMenuItems[0], 27, after);
        }
        else
        {
            mainMenuItems[0] = removeEntry(mainMenuItems[0], 27);
        }
        if(playerName != null)
        {
            int[] after = {16, 27};
            mainMenuItems[0] = insertEntry(mainMenuItems[0], 28, after);
        }
        if(isTrial)
        {
            int[] after = {16, 27, 28};
            mainMenuItems[0] = insertEntry(mainMenuItems[0], 43, after);
        }
        // Checks slots 0 to 2 for a stored record and stops at the first; e.g. with only slot 2
        // stored, three checks end with found true.
        int slotIndex = 0;
        recordKey = getSlotCount();
        boolean found;
        do {
            found = MathUtil.recordExists("NLLINES_con" + slotIndex);
            slotIndex++;
        } while (!found && slotIndex < 3);
        if(found)
        {
            if(!hasNextLevel)
            {
                // Adds item 11 and, in row 38, one item 39 + i for each stored slot i.
                int[] after = {-1};
                mainMenuItems[0] = insertEntry(mainMenuItems[0], 11, after);
                int[] last = new int[3];
                for(int i = 0; i < 3; i++) last[i] = -1;
                for(int i = 0; i < 3; i++)
                {
                    if(MathUtil.recordExists("NLLINES_con" + i)) {
                        mainMenuItems[38] = insertEntry(mainMenuItems[38], 39 + i, last);
                        last[i] = 39 + i;
                    }
                }
            }
            int[] after = {8, 33, 9, 32};
            mainMenuItems[1] = insertEntry(mainMenuItems[1], 25, after);
            // preselect the stored slot of the current level
            for(int i = 4; i < mainMenuItems[38].length; i++)
            {
                // Entries of row 38 from 4 on are slot item ids; entry 3 takes the position of the
                // current level's item, e.g. items 39 and 41 with levelIndex 2 give 1.
                if(mainMenuItems[38][i] - 39 == levelIndex)
                {
                    mainMenuItems[38][3] = i - 4;
                    break;
                }
            }
        }
        if(cheatEnabled)
        {
            int[] after = {11, 16, 27, 28, 6};
            if(usesAltLayout)
                mainMenuItems[0] = insertEntry(mainMenuItems[0], 31, after);
            else
                mainMenuItems[0] = insertEntry(mainMenuItems[0], 15, after);
        }
        int slot = resolveSlot(fontIndex);
        int fontHeight = fonts[slot].height();
        //Find text height needed to display all btns
        int ey = minHeight > 0 ? minHeight
                   : fontHeight + (fontHeight >> 1);
        int gap = ey >> 2;// BOX SPACING
        if(bossActive)
            gap = ey - (ey >> 2);
        // The box width is clamped between half and all of the screen width, as in the pause menu.
        int hi = menuWidth + (borderPad<<1);
        if(hi > screenWidth)
            hi = screenWidth;
        else if(hi < (screenWidth >> 1))
            hi = (screenWidth >> 1);
        int Y2 = centerX - (hi>>1);
        int pad = arrowOffset;
        int sy = 0;
        // A positive topOffsets[0] moves the box down and shrinks its height, and room for one
        // item is left at the bottom.
        if(topOffsets != null && topOffsets[0] > 0)
            sy = topOffsets[0];
        int btnHeight = getItemSize();
        int height = screenHeight - sy - (pad << 1) - btnHeight;
        startMessage(mainMenuItems,
                helpText[1],
                Y2,
                sy + pad, hi, height,
                ey, gap, false);
        // Every handled choice continues; the loop returns only once inMainMenu is false, which
        // the default case sets.
        while(true)
        {
            if(!inMainMenu)
            {
                clearMessage();
                return;
            }
            int choice;
            switch(choice = gameLoop())
            {
                case 12:
                    showDialog(false);
                    continue;
                case 13:
                    showDialog(true);
                    continue;
                case 14:
                    dimmed = false;
                    inMainMenu = false;
                    exitRequested = true;
                    saveRecords((byte)0);
                    continue;
                case 15:
                case 38:
                    restartLevel();
                    continue;
                case 20:
                    continue;
                case 22:
                    // forget all stored level slots
                    resetStats();
                    // The related menu items 25 and 11 are removed as well, so the menu matches
                    // the deleted records.
                    mainMenuItems[1] = removeEntry(mainMenuItems[1], 25);
                    menuIndex = 1;
                    layoutPages();
                    for(int i = 0; i < 3; i++)
                    {
                        MathUtil.deleteRecord("NLLINES_con" + i);
                    }
                    resetState2();
                    Controller.reset();
                    mainMenuItems[0] = removeEntry(mainMenuItems[0], 11);
                    continue;
                case 27:
                    stopAudio();
                    continue;
                case 28:
                    startPlaying();
                    continue;
                case 31:
                    resetGame();
                    loadLevel();
                    continue;
                case 34:
                case 35:
                case 36:
                    // Choices 34 to 36 start a new game in slot 0 to 2; 39 to 41 continue the
                    // stored slot, e.g. 40 gives levelIndex 1.
                    levelIndex = choice - 34;
                    startLevel(false);
                    continue;
                case 39:
                case 40:
                case 41:
                    levelIndex = choice - 39;
                    startLevel(true);
                    continue;
                case 42:
                    showSplash();
                    continue;
                case 43:
                    openExtras();
                    continue;
                default:
                    dimmed = false;
                    inMainMenu = false;
                    continue;
            }
        }
    }

    /**
     * Shows the help or credits text in a full-width box below one button row, runs its loop, then
     * restores the state and clears isCheating.
     */
    private static void showDialog(boolean credits)
    {
        isCheating = credits;
        byte previousState = state;
        state = 13;
        int width = screenWidth;
        int btnHeight;
        // The button height is the font height, raised to minHeight when smaller.
        if((btnHeight = MathUtil.fontSet[fontIndex].height()) < minHeight)
            btnHeight = minHeight;
        int top = btnHeight + rowGap;
        int height = screenHeight - top - bottomPadding;
        dialogPadding = toFixed(bottomPadding << 1);
        String title;
        if(credits)
        {
            title = "cr";
        }
        else
        {
            title = "h";
            // The help text key gets the suffix 1 when bossActive.
            if(bossActive)
                title = title + "1";
        }
        layoutMenu(title, 0,
                        top,
                        width, height,
                        true,
                        false, true, 256,
                        true, false);
        runDialogLoop();
        // After credits, flags set during the dialog turn on paused and debugLog; nothing here
        // turns them off.
        if(credits)
        {
            if(flagArray[0])
                paused = true;
            if(flagArray[1])
                debugLog = true;
        }
        clearArrays();
        state = previousState;
        isCheating = false;
    }

    /**
     * Joins the lines of helpText[helpPage] with CRLF and shows them in a full-width box at the
     * screen bottom, 5 lines high in layout modes 3 and 4 and 4 otherwise.
     */
    private static void showHelpText()
    {
        hoverSelect = true;
        int lines;
        switch(layoutMode)
        {
            case 3:
            case 4:
                lines = 5;
                break;
            default:
                lines = 4;
                break;
        }
        int hi = (fonts[fontIndex2].height() + fonts[fontIndex2].lineGap) * lines;
        int wi = screenWidth;
        // The shift binds after the subtraction, so X2 is (screenWidth - wi) / 2, which is 0 for a
        // full-width box.
        int X2 = screenWidth - wi >> 1;
        // E.g. font height 12, gap 2 and 4 lines give hi 56, and with screenHeight 320 and
        // bottomPadding 20, Y2 is 244.
        int Y2 = screenHeight - hi - bottomPadding;
        String info = "";
        int page = helpPage;
        for(int i = 0; i < helpText[page].length; i++)
            info = info + helpText[page][i] + "\r\n";
        layoutMenu(info, X2, Y2, wi, hi, true, true, true, 128, false, true);
        bufferImage2 = null;
    }

    /**
     * Advances splashProgress by splashStep each frame until it reaches a quarter of the screen
     * width, drawing each frame through runStage() and making each last at least 100 ms.
     */
    private void showSplash2()
    {
        splashProgress = 0;
        splashFrame = 0;
        splashTotal = screenWidth >> 2;//total for animation
        // The step is a fortieth of the total in toFixed units, so the animation takes about 40
        // frames; e.g. width 240 gives a total of 60.
        splashStep = toFixed(splashTotal)/40;//step of animation
        try
        {
            // A load failure is ignored and the animation still runs.
            splashImage = MathUtil.loadImage(MathUtil.decode(splashData));
        }
        catch(Exception e) { }
        long drawFrom = System.currentTimeMillis();
        while(fromFixed(splashProgress) < splashTotal)
        {
            runStage(splashFrame);
            pacedRepaint();
            try { Thread.sleep(7L); }
            catch(Exception e) { }
            splashProgress += splashStep;
            splashFrame++;
            // at least 100 ms per frame
            long drawTil;
            // The 7 ms sleep counts toward the 100 ms, since drawFrom is taken before the frame is
            // drawn.
            if((drawTil = System.currentTimeMillis()) - drawFrom < 100)
            {
                try { Thread.sleep(100 - (drawTil - drawFrom)); }
                catch(Exception e) { }
            }
            drawFrom = System.currentTimeMillis();
        }
        // Ends with progress set to the full screen width in toFixed units.
        splashProgress = toFixed(screenWidth);
        splashImage = null;
    }
}
