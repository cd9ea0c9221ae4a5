import javax.microedition.lcdui.Image;

/**
 * Game state is held in static fields, so every loader below reads and writes shared globals. The
 * load order in loadResources decides which sizes are ready for the next step.
 */
public final class GameCanvas extends BaseCanvas implements Runnable {
    public static int frameCounter;
    public static int[][] cellGrid;
    public static int cellSize;
    public static int fallbackSize;
    public static boolean endlessMode;
    public static boolean debugLog;
    public static byte activeFontIndex;
    public static byte defaultFontIndex;
    public static int[][] levelGrid;
    public static boolean lowMemory;
    public static boolean soundEnabled;
    public static boolean vibrationEnabled;
    public static boolean paused;
    public static final int[] extraResourceName;
    public static final int[] spareResourceName;
    public static final int[] levelDataName;
    public static final int[] auxResourceName;
    public static final int[] decorImageName;
    public static final int[] titleImageName;
    public static final int[] textsName;
    public static String statusText;
    public static int modeIndex;
    public static int maxGoal;
    public static int levelGoal;
    public static int markerCount;
    private static int maxGroupId;
    public static int softFrameCount;
    public static int starCount;
    public static int[] buttonIds;
    public static int cursorX;
    public static int cursorY;
    public static Image cursorImage;
    public static int cursorFrame;
    public static int[][] spriteGroups;
    public static boolean loadFailed;
    public static boolean menuActive;
    public static boolean dialogActive;
    public static boolean reloading;
    public static boolean hintShown;
    public static boolean syncEnabled;
    public static boolean comboActive;
    public static boolean levelFinished;
    public static boolean timeBonusActive;
    public static boolean needsRedraw;
    public static boolean boardLocked;
    public static boolean animating;
    public static boolean dragging;
    public static boolean selectionActive;
    public static boolean swapPending;
    public static boolean fallPending;
    public static boolean matchPending;
    public static boolean levelWon;
    public static boolean gameOver;
    public static boolean newRecord;
    public static boolean helpShown;
    public static boolean exitRequested;
    public static boolean firstRun;
    public static boolean[] unlockedLevels;
    public static boolean scoreChanged;
    public static boolean timeChanged;
    public static boolean levelChanged;
    public static int menuIndex;
    public static Image[] menuImages;
    public static int[] menuWidths;
    public static Image[] backgroundImages;
    public static int bgWidth;
    public static Image loadingImage;
    public static Image[] extraImages;
    public static int boardHeight;
    public static int boardWidth;
    public static int listOffset;
    public static int listSize;
    public static int nextAreaHeight;
    public static int titleAreaHeight;
    public static int[][] floatingTexts;
    public static Image comboImage;
    public static int comboCellH;
    public static int comboCellW;
    public static int[] comboInfo;
    public static int comboFrameWidth;
    public static int labelTextWidth;
    public static int[] levelIndices;
    public static int tierEffectCount;
    public static Image doubleImage;
    public static TextFont[] fonts;
    public static Image effectImage;
    public static int[][] glowSlots;
    public static Image glowImage;
    public static int glowCellH;
    public static int glowCellW;
    public static int[] glowInfo;
    public static int glowStep;
    public static int levelTotal;
    public static int lineThickness;
    public static Image[] headImages;
    public static int headCount;
    public static int[] headHeights;
    public static int[] headWidths;
    private static int screenHeight;
    private static int titleMargin;
    public static long elapsedMs;
    public static int hudIconCount;
    public static Image hudImage;
    public static int hudHeight;
    public static int hudFrameWidth;
    public static Image[] hudIconImages;
    public static int hudIconMaxHeight;
    public static int[] hudIconWidths;
    public static int progressHalfWidth;
    public static Image[] progressImages;
    public static int barCount;
    public static boolean wideFieldsC;
    public static boolean wideFieldsB;
    public static boolean wideFieldsA;
    public static int dialogState;
    public static int headerHeight;
    public static int messageElapsed;
    public static int footerHeight;
    public static int messageStep;
    public static long lastFrameTime;
    public static int[][] stageTable;
    public static int tierStep;
    public static int rows;
    public static int cols;
    public static int bonusThreshold;
    public static Image[] markerImages;
    public static int[] markerHeights;
    public static int[] markerWidths;
    public static int optionTextWidth;
    public static int targetScore;
    public static int scoreFactor;
    public static int baseScore;
    public static int spawnTotal;
    public static Image nlImage;
    public static Image decorImage;
    public static Image titleImage;
    public static int titleHeight;
    public static byte qualityTier;
    public static byte loadState;
    public static Image pauseImage;
    public static int markerFrameHeight;
    public static int markerFrameWidth;
    public static Image[] resImages;
    public static int resCount;
    public static int[] resHeights;
    public static int[] resWidths;
    public static Image resultImage;
    public static int resultHeight;
    public static int resultWidth;
    public static Image scrollImage;
    public static int scrollFrameHeight;
    public static int scrollWidth;
    public static Image sliderImage;
    public static int sliderHeight;
    private static int recordSize;
    public static Image softImage;
    public static Image softAltImage;
    public static int softKeyHeight;
    public static int softKeyWidth;
    public static int softAreaHeight;
    public static int[] cellFrames;
    public static int[] cellParams;
    public static int[] cellKinds;
    public static int[] cellFlags;
    public static Image[] spriteImages;
    public static int[] cellGroups;
    public static int[] cellOffX;
    public static int[] cellOffY;
    public static int starFrameH;
    public static int starFrameW;
    public static int[] starInfo;
    public static Image[] starImages;
    public static int starHeight;
    public static int starWidth;
    public static int starCellH;
    public static int starCellW;
    public static Image starsImage;
    public static int[] starsInfo;
    public static Image statImage;
    public static int statRowHeight;
    public static int statWidth;
    public static String[][] strings;
    public static int timeLeft;
    public static int tierSparkCount;
    public static int maxTime;
    private static long idleSince;
    public static Image triImage;
    public static int tierDepth;
    private static int screenWidth;
    public static Image[] iconImages;
    public static int[] iconInfo;

    /**
     * Builds every resource the game screen needs and moves the progress display one step after
     * each group. Images are cleared first so that a reload frees the old copies before loading
     * new ones.
     */
    private static void loadResources() {
        softAltImage = null;
        softImage = null;
        markerImages = null;
        extraImages = null;
        loadingImage = null;
        statImage = null;
        backgroundImages = null;
        nlImage = null;
        effectImage = null;
        // The 20 passed on either branch equals the number of advanceProgress(1) calls below.
        // Adding or removing a step should keep the two in step.
        if (reloading) {
            loadState = 5;
            showMessage(20, 0, screenHeight - lineThickness, screenWidth, lineThickness, strings[0][6]);
        } else {
            showMenu(20);
        }

        // Cleared here and set again by any optional loader that fails. Once it is set, the later
        // optional loaders return at once, so a failure early on also skips the images that come
        // after it.
        lowMemory = false;
        advanceProgress(1);

        loadBackgrounds();
        advanceProgress(1);

        // Needs backgrounds already loaded, because cellSize is taken from bgWidth when they
        // exist.
        initLevel(true);
        advanceProgress(1);

        loadButtonImagesFor(buttonIds);
        loadButtonImages();
        advanceProgress(1);

        loadStat();
        advanceProgress(1);

        loadMarkers(2);
        advanceProgress(1);

        loadSoft();
        // Soft key height must be known first, so this follows loadSoft.
        softAreaHeight = fitHeight(softKeyHeight << 1);
        advanceProgress(1);

        loadCursorImage();
        initCenter();
        advanceProgress(1);

        loadHudBack();
        loadNextImage();
        advanceProgress(1);

        loadDigitsImage();
        advanceProgress(1);

        loadProgressBar();
        advanceProgress(1);

        loadCircleImage();
        advanceProgress(1);

        loadExpImages();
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
            loadPauseImage();
            if (pauseImage == null) {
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
            effectImage = null;
        }

        resetDialog();
        resumeAudio();

        if (syncEnabled) {
            // targetScore has to be set before syncRemote runs.
            targetScore = GameUtil.combine(baseScore, scoreFactor);
            syncRemote();
        }

        // Set only at the end, after every step above has finished.
        loadState = 2;

        // keep the loading screen up for at least half a second
        if (!reloading) {
            long now;
            waitUntil((now = UnDemo.currentTimeMillis()) + 500L, now);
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

        glowSlots = new int[50][6];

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
                Image temp = prepareImage(headImages[index]);
                headImages[index] = temp;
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
                hudImage = GameUtil.loadImage("hudback");
            } catch (Exception e) {
            }
        } catch (OutOfMemoryError e) {
        }

        if (hudImage != null) {
            hudFrameWidth = hudImage.getWidth() / 3;
            hudHeight = hudImage.getHeight();
        }

        hudIconImages = new Image[hudIconCount];
        hudIconWidths = new int[hudIconCount];

        for (int i = 0; i < hudIconCount; i++) {
            try {
                try {
                    hudIconImages[i] = GameUtil.loadImage(new StringBuffer().append("gh").append(i).toString());
                } catch (Exception e) {
                }
            } catch (OutOfMemoryError e) {
            }

            if (hudIconImages[i] != null) {
                hudIconWidths[i] = hudIconImages[i].getWidth();
                int h = hudIconImages[i].getHeight();
                // hudIconMaxHeight is never reset here, so it only ever grows across calls.
                if (hudIconMaxHeight < h) {
                    hudIconMaxHeight = h;
                }
            }
        }
    }

    /**
     * File names start at 1 ("progress1"), while array slots start at 0. The half width comes from
     * the first bar that loads.
     */
    private static void loadProgressBar() {
        progressImages = new Image[barCount];

        for (int i = 0; i < barCount; i++) {
            try {
                try {
                    progressImages[i] = GameUtil.loadImage(new StringBuffer().append("progress").append(i + 1).toString());
                } catch (Exception e) {
                }
            } catch (OutOfMemoryError e) {
            }

            if (progressHalfWidth == 0 && progressImages[i] != null) {
                progressHalfWidth = progressImages[i].getWidth() >> 1;
            }
        }
    }

    /**
     * An index past the end of stageTable uses the last row, so levels beyond the table repeat the
     * final goal. Endless mode and the maxGoal cap both bound the goal from above.
     */
    private static void initLevel(boolean mode) {
        levelFinished = false;

        levelGoal = levelIndices[modeIndex] < stageTable.length
                ?
                stageTable[levelIndices[modeIndex]][0] : stageTable[stageTable.length - 1][0];

        if (endlessMode) {
            levelGoal = maxGoal;
        }

        if (levelGoal > maxGoal) {
            levelGoal = maxGoal;
        }

        if (mode) {
            buildMenuOrder();
        }

        cols = rows = 8;

        maxTime = timeLeft = 10000;

        initFireSlots();

        levelTotal = 0;
        for (int i = 0; i <= levelIndices[modeIndex]; i++) {
            levelTotal += levelIndices[modeIndex] < stageTable.length
                    ?
                    stageTable[levelIndices[modeIndex]][1] : stageTable[stageTable.length - 1][1];
        }

        // Without backgrounds the tile size falls back to the tier's fallbackSize. With 8x8 cells
        // of 30 the board is 240x240.
        cellSize = (backgroundImages != null ? bgWidth : fallbackSize);
        boardWidth = cols * cellSize;
        boardHeight = rows * cellSize;
        initRowLayout();

        buildTileInfo(cols, rows);

        // The first 5 spawn entries are filled separately from the remaining ones, which start at
        // offset 5.
        fillSpawnList(5, 0);
        fillSpawnList(spawnTotal, 5);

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
                    loadingImage = prepareImage(loadingImage);
                } catch (OutOfMemoryError e) {
                }
            } catch (OutOfMemoryError e) {
                loadingImage = null;
            }
        }

        showLoadScreen();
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
        if (markerImages == null) {
            markerImages = new Image[markerCount];
            markerWidths = new int[markerCount];
            markerHeights = new int[markerCount];
        }

        try {
            try {
                markerImages[item] = GameUtil.loadImage(new StringBuffer().append("m").append(item).toString());
            } catch (Exception e) {
            }
        } catch (OutOfMemoryError e) {
            markerImages[item] = null;
        }

        // Marker 0 holds three frames side by side, so its width is a third of the image.
        int mult = 1;
        if (markerImages[item] != null) {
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

            markerWidths[item] = (markerImages[item].getWidth() / mult);
            markerHeights[item] = (markerImages[item].getHeight() / 1);

        } else if (item == 0 &&
                markerHeights[item] == 0) {
            // Without an image, marker 0 gets 1.5 font heights, e.g. 12 + 6 = 18. This is applied
            // only while no height has been set yet.
            markerHeights[item] = (fonts[resolveSlot(activeFontIndex)].getHeight());
            markerHeights[item] += (markerHeights[item] >> 1);
        }

        switch (item) {
            case 0:
                if (markerImages[item] != null) {
                    markerFrameWidth = markerImages[item].getWidth() / 3;
                    markerFrameHeight = markerImages[item].getHeight();
                } else {
                    if (markerFrameHeight == 0) {
                        markerFrameHeight = (fonts[resolveSlot(activeFontIndex)].getHeight());
                        markerFrameHeight += (markerFrameHeight >> 1);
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
                nlImage = GameUtil.loadImage("nl");
            } catch (Exception e) {
            }
        } catch (OutOfMemoryError e) {
        }
        if (nlImage != null) {
            nlImage.getHeight();
            nextAreaHeight = fitHeight(softKeyHeight << 1);
        }
    }

    /**
     * titleAreaHeight is recomputed even when the title fails to load, using whatever titleHeight
     * already holds.
     */
    private static void loadTitle() {
        try {
            try {
                titleImage = GameUtil.loadImage(GameUtil.decodeString(titleImageName));
            } catch (Exception e) {
            }
        } catch (OutOfMemoryError e) {
            titleImage = null;
        }

        if (titleImage != null) {
            titleHeight = titleImage.getHeight();
        }

        titleAreaHeight = fitHeight(titleHeight + titleMargin);
    }

    /**
     * Backgrounds are loaded only to read bgWidth, then dropped. The tile width picks the tier,
     * and an unlisted width falls back to tier 2.
     */
    private static void setDifficulty() {
        loadBackgrounds();
        backgroundImages = null;

        // the tile size picks the quality tier
        switch (bgWidth) {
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
                tierEffectCount = 10;
                fallbackSize = 30;
                lineThickness = 1;
                tierSparkCount = 2;
                tierStep = 1;
                tierDepth = 2;
                break;

            case 1:
                tierEffectCount = 15;
                fallbackSize = 30;
                lineThickness = 1;
                tierSparkCount = 2;
                tierStep = 1;
                tierDepth = 2;
                break;

            case 2:
                tierEffectCount = 20;
                fallbackSize = 30;
                lineThickness = 1;
                tierSparkCount = 2;
                tierStep = 1;
                tierDepth = 2;
                break;

            case 3:
                tierEffectCount = 30;
                fallbackSize = 30;
                lineThickness = 2;
                tierSparkCount = 6;
                tierStep = 2;
                tierDepth = 2;
                break;

            case 4:
                tierEffectCount = 50;
                fallbackSize = 30;
                lineThickness = 2;
                tierSparkCount = 10;
                tierStep = 3;
                tierDepth = 3;
                break;

            default:
                break;
        }
    }

    /**
     * An Exception returns with pauseImage unchanged. An out-of-memory falls through, and the
     * caller treats a null image as low memory.
     */
    private static void loadPauseImage() {
        try {
            pauseImage = GameUtil.loadImage("p");
        } catch (Exception e) {
            return;
        } catch (OutOfMemoryError e) {
        }
    }

    /**
     * All or nothing: one missing image nulls the whole array, so callers must check resImages for
     * null.
     */
    private static void loadResArrays() {
        resImages = new Image[resCount];
        resWidths = new int[resCount];
        resHeights = new int[resCount];

        for (int i = 0; i < resCount; i++) {
            try {
                try {
                    resImages[i] = GameUtil.loadImage(new StringBuffer().append("res").append(i).toString());
                } catch (Exception e) {
                }
            } catch (OutOfMemoryError e) {
            }

            if (resImages[i] == null) {
                resImages = null;
                return;
            } else if (resImages[i] != null) {
                resWidths[i] = resImages[i].getWidth();
                resHeights[i] = resImages[i].getHeight();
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
                resultImage = GameUtil.loadImage(name);
            } catch (Exception e) {
            }
        } catch (OutOfMemoryError e) {
        }

        resultHeight = 0;
        resultWidth = 0;
        if (resultImage != null) {
            resultWidth = resultImage.getWidth();
            resultHeight = resultImage.getHeight();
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
            scrollWidth = scrollImage.getWidth();
            scrollFrameHeight = scrollImage.getHeight() / 3;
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
                softImage = GameUtil.loadImage("soft0");
            } catch (Exception e) {
            }
        } catch (OutOfMemoryError e) {
        }

        if (softImage != null) {
            softKeyWidth = softImage.getWidth();
            softKeyHeight = softImage.getHeight() / softFrameCount;

            try {
                softAltImage = GameUtil.loadImage("soft1");
            } catch (Exception e) {
                return;
            } catch (OutOfMemoryError e) {
            }
        }
    }

    private static void loadDecorImage(boolean flag) {
        if (decorImage == null) {
            try {
                try {
                    decorImage = GameUtil.loadRawImage(GameUtil.decodeString(decorImageName));
                } catch (Exception e) {
                }

                try {
                    decorImage = prepareImage(decorImage);
                } catch (OutOfMemoryError e) {
                }
            } catch (OutOfMemoryError e) {
                decorImage = null;
            }
        }

        if (flag) {
            loadTitle();
        }
    }

    // A group lists its sprite ids, a negative entry splits the ids loaded first from the rest
    private static void preloadSpriteGroup(int flag, boolean flag2) {
        // With flag2 the sprite array is rebuilt, dropping every sprite loaded before.
        if (spriteImages == null || flag2) {
            spriteImages = new Image[maxGroupId];
        }

        int[] allIds = spriteGroups[flag];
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
            UnDemo.arraycopy(allIds, 0, frontIds, 0, front);
        }

        if (back > 0) {
            backIds = new int[back];
            // Skips the separator, which assumes the separator sits right after the front ids.
            UnDemo.arraycopy(allIds, front + 1, backIds, 0, back);
        }

        int loadCount = (flag2 ? front : back);
        int[] ids = (flag2 ? frontIds : backIds);

        for (int i = 0; i < loadCount; i++) {
            // Groups 1 and 2 advance the progress display once per id, even when that sprite is
            // already loaded.
            switch (flag) {
                case 1:
                case 2:
                    advanceProgress(1);
                    break;
                default:
                    break;
            }

            // Ids at or beyond maxGroupId are skipped.
            if (ids[i] < spriteImages.length && spriteImages[ids[i]] == null) {
                if (flag2) {
                    loadSpriteQuietly(ids[i]);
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
    private static void readLevelData() {
        int pos = 0;
        byte[] data;

        if ((data = GameUtil.loader.readBytes(GameUtil.decodeString(levelDataName), -1)) == null) {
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

        cellKinds = new int[count];
        cellFlags = new int[count];
        cellParams = new int[count];
        cellFrames = new int[count];
        cellOffX = new int[count];
        cellOffY = new int[count];
        cellGroups = new int[count];

        for (int n = 0; n < count; n++) {
            cellKinds[n] = data[pos++] & 0xFF;
            if (wideFieldsB) {
                cellKinds[n] = (cellKinds[n] << 8) + (data[pos++] & 0xFF);
            }

            cellFlags[n] = data[pos++] & 0xFF;
            if (wideFieldsA) {
                cellFlags[n] = (cellFlags[n] << 8) + (data[pos++] & 0xFF);
            }

            cellParams[n] = data[pos++] & 0xFF;

            cellFrames[n] = data[pos++] & 0xFF;
            if (wideFieldsC) {
                cellFrames[n] = (cellFrames[n] << 8) + (data[pos++] & 0xFF);
            }

            // Offsets and group are read as signed bytes, -128..127.
            cellOffX[n] = data[pos++];
            cellOffY[n] = data[pos++];
            cellGroups[n] = data[pos++];

            // maxGroupId ends one above the largest group, which sizes the sprite array.
            if (maxGroupId <= cellGroups[n]) {
                maxGroupId = cellGroups[n] + 1;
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
                starInfo = getFrameInfo(starImages[i], starFrameW, starFrameH);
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
            starsInfo = getFrameInfo(starsImage, starCellW, starCellH);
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
            statWidth = statImage.getWidth();
            // The stat image is cut into 20 rows of equal height.
            statRowHeight = statImage.getHeight() / 20;
        }
    }

    /**
     * A missing text table marks the load as failed and stops before any width is measured.
     */
    private static void loadTexts() {
        strings = GameUtil.loader.readTable(GameUtil.decodeString(textsName));
        if (strings == null) {
            NET_Lizard.onLoadFailure();
            loadFailed = true;
            return;
        }

        // widest text of tables 1 and 2
        int maxWidth;
        for (int n = 1; n <= 2; n++) {
            maxWidth = 0;

            String[] arr = strings[n];
            for (int i = 0; i < arr.length; i++) {
                int temp = fonts[defaultFontIndex].stringWidth(arr[i]);
                if (temp > maxWidth) {
                    maxWidth = temp;
                }
            }

            switch (n) {
                case 1:
                    optionTextWidth = maxWidth;
                    break;

                case 2:
                    labelTextWidth = maxWidth;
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
                triImage = GameUtil.loadImage("tri");
            } catch (Exception e) {
            }
        } catch (OutOfMemoryError e) {
        }

        if (triImage == null) {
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

        iconImages = new Image[bonusThreshold + 1];

        for (int i = 2; i < iconImages.length; i++) {
            try {
                try {
                    iconImages[i] = GameUtil.loadImage(new StringBuffer().append("x").append(i).toString());
                } catch (Exception e) {
                }
            } catch (OutOfMemoryError e) {
            }

            if (iconImages[i] == null) {
                iconImages = null;
                floatingTexts = null;
                doubleImage = null;
                lowMemory = true;
                return;
            }

            // Frame info is read only from the first icon that loads, so all icons are expected to
            // share its layout.
            if (iconInfo == null) {
                iconInfo = getFrameInfo(iconImages[i], comboCellW, comboCellH);
            }
        }
    }

    /**
     * dialogState acts as the total step count, and 0 turns progress off, which also avoids
     * dividing by zero. With 20 steps and 5 done, messageStep is 25 and footerHeight is a quarter
     * of screenHeight - headerHeight.
     */
    private static void advanceProgress(int n) {
        if (dialogState == 0) {
            return;
        }

        // Clamped, so extra steps never push past 100 percent.
        if ((messageElapsed += n) > dialogState) {
            messageElapsed = dialogState;
        }

        if (debugLog) {
            UnDemo.out.println(messageElapsed);
        }

        messageStep = messageElapsed * 100 / dialogState;
        int headerLocal = headerHeight;
        footerHeight = messageElapsed * (screenHeight - headerLocal)
                / dialogState;

        NET_Lizard.canvas.flushFrame();

        try {
            Thread.sleep(7L);
        } catch (Exception e) {
        }

        // Keeps redraws at least 5 ms apart, measured from the previous call.
        long time;
        if ((time = UnDemo.currentTimeMillis())
                - lastFrameTime <= 5L) {
            try {
                Thread.sleep(5L - (time - lastFrameTime));
            } catch (Exception e) {
            }
        }

        lastFrameTime = time;
    }
}
