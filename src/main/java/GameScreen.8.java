/*
 * Drives a game's menu and loading screens on a MIDP canvas. paint picks direct or off-screen
 * drawing, then renderState draws the screen chosen by the byte state: the scrolling menu list,
 * the progress screens, a splash bar, a centred text box, a legend panel and others. mainLoop runs
 * once per frame: it eases animation values, consumes pendingKey to move focus through the
 * menuItems rows, and returns the chosen entry. The drawing code also turns taps into pendingKey
 * values or focus moves. loadLevel and beginTransition switch state to 5 while resources load,
 * advancing the progress bar step by step. Nearly all of this is shared static state, so drawing,
 * input and the loop all read and write the same fields.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseCanvas implements Runnable {
    /**
     * Fade level for screens 3, 4 and 16, passed to fillAlpha between 1 and 254; at 255 or above
     * those screens stop drawing their later layers.
     */
    public static int bonusCount;
    public static int[][] unitTable;
    public static boolean paused;
    public static boolean debugLog;
    public static boolean needsRedraw;
    public static byte fontIndex;
    public static byte fontIndex2;
    public static boolean dirty;
    public static boolean firstRun = true;
    public static boolean menuLocked;
    public static boolean resumePending;
    public static final int[] dirX;
    public static final int[] dirY;
    public static final int[] speedTable;
    public static final int[] offsetTable;
    public static final int[] colorTable;
    public static final int[] keyTable;
    public static final int[] itemTable;
    /**
     * Exposed like the other status fields; no method shown here reads or writes it.
     */
    public static String statusText;
    public static int levelIndex;
    public static int difficulty;
    public static boolean isOver;
    public static int[] glyphWidths;
    public static int menuOffset;
    public static int menuPadding;
    public static int arrowOffset;
    public static int scrollDirection;
    public static boolean timedOut;
    public static boolean busy;
    public static boolean isCompact;
    public static boolean hoverSelect;
    public static boolean bossActive;
    public static boolean levelUnlocked;
    public static boolean bonusUnlocked;
    public static boolean advancedMode;
    public static boolean invulnerable;
    public static boolean hintsShown;
    public static boolean tutorialDone;
    public static Image backImage;
    public static Image[] borderImages;
    public static int borderStep;
    public static int borderX;
    public static int selectedItem;
    public static StringBuffer logBuffer;
    public static int[] scoreTable;
    public static int[] bestScores;
    public static int frameCounter;
    public static int bonusTimer;
    public static int pauseTimer;
    public static int roundCount;
    public static int bannerOffset;
    public static int[] slotValues;
    public static int[] slotTargets;
    public static int comboCount;
    public static boolean bannerShown;
    public static int[] fontCounts;
    public static int cellX;
    public static int cellY;
    public static int borderPad;
    /**
     * Per-icon fixed-point offsets: a focus move sets every entry to toFixed(boardOffset), and
     * mainLoop eases each one back to zero, with a shift that grows with the index.
     */
    public static int[] iconIndices;
    /**
     * Snap threshold in fixed-point units: an eased value that ends strictly inside plus or minus
     * epsilon of its target is set to the target, so the easing cannot creep forever.
     */
    public static int epsilon;
    public static Font2[] fonts;
    public Graphics bufferGraphics;
    public static boolean menuShown;
    public static int headerHeight;
    public static Image[] headImages;
    public static int[] headerBounds;
    private static int screenHeight;
    private static int bottomBarY;
    /**
     * Key code waiting to be handled by mainLoop, 0 when none; besides negative codes it accepts
     * the MIDP keypad codes 50, 56, 52, 54 and 53 for 2, 8, 4, 6 and 5, plus 42 and 35 for star
     * and hash. Screens 12 and 17 set it to 53 on a tap.
     */
    public static int pendingKey;
    public static int maxRows;
    public static int dialogType;
    public static boolean dialogVisible;
    /**
     * Height of the busy-mode progress panel that drawProgress fills from dialogX, dialogY.
     */
    public static int dialogPanelHeight;
    /**
     * Top edge of the region drawProgress paints when it is not busy; the percent text and the
     * border tiles never go above it.
     */
    public static int dialogDuration;
    /**
     * Fill size of the loading bar: a width in the busy panel, but a height rising from the bottom
     * in the final drawProgress view.
     */
    public static int progressPixels;
    public static int progressPercent;
    public static String dialogText;
    public static int dialogWidth;
    public static int dialogX;
    public static int dialogY;
    public static int minHeight;
    public static String[] lines;
    public Image splashImage;
    private static Image bottomImage;
    private static int bottomImageHeight;
    private static int bottomImageWidth;
    /**
     * Fixed-point width of the splash bar drawn by state 16; it is converted with fromFixed each
     * frame.
     */
    public int splashProgress;
    public static int gridRows;
    public static int gridCols;
    public static boolean gameStarted;
    public static int lastRowBottom;
    public static Image[] menuImages;
    public static int boardOffset;
    public static int scrollPos;
    /**
     * Fixed-point offset added to the list position. drawScrollList shrinks it each frame and
     * zeroes it inside epsilon, so a row that jumps slides into place.
     */
    public static int scrollVelocity;
    public static boolean exiting;
    public static int pendingTarget;
    public static int maxWidth;
    public static int maxHeight;
    public static Image[] panelImages;
    public static boolean dragCancelled;
    /**
     * Selects the screen renderState draws: 5 means loading. loadLevel leaves it at 1, the
     * scrolling menu, and beginTransition restores the value saved in prevState.
     */
    public static byte state;
    public static byte prevState;
    public static boolean pressed;
    public static boolean tapReady;
    public static boolean dragging;
    public static int buttonHeight;
    public static boolean flickDone;
    public Image bufferImage3;
    /**
     * Negative means undecided: the next paint then picks 0, to draw straight to the screen, or 1,
     * to draw through bufferImage3.
     */
    public int bufferMode;
    public static Image logoImage;
    public static Image titleImage;
    public static int bottomPadding;
    public static int buttonHeight2;
    public static boolean soundEnabled;
    /**
     * Used together with launchTime: mainLoop gives up once more than this many milliseconds have
     * passed since a positive launchTime.
     */
    public static long timeoutMillis;
    public static long launchTime;
    public static Image bannerImage;
    public boolean paintSuspended;
    public static String[][] helpText;
    private static long updateMillis;
    private static long renderMillis;
    public static boolean clickPending;
    public static boolean selectionChanged;
    /**
     * One row per menu id. Entry 0 is the kind tested when a row is chosen (1, 2 or 3). Entry 2 is
     * the item count when the row is the current menu, but the target menu for kind 3 and an
     * enable flag for kind 1. Entry 3 is the remembered focus or enable flag. Entries from 4 on
     * hold each item's target.
     */
    public static int[][] menuItems;
    public static boolean inGameMenu;
    public static int firstRowY;
    public static int scrollOffset;
    public static int menuIndex;
    public static int focusIndex;
    public static int visibleCount;
    public static int itemSpacing;
    public static int itemHeight2;
    public static int lastFocus;
    public static int areaTop;
    public static int contentTop;
    private static int screenWidth;
    private static int centerX;
    public static int dragY;
    public static int pressY;

    /**
     * Draws the current menu as a clipped vertical list and turns a drag into whole-row steps of
     * scrollOffset, keeping the leftover as eased scrollVelocity. A tap above the list moves focus
     * up and a tap below moves it down, with wrap-around.
     */
    private static void drawScrollList(Graphics g) {
        if (menuItems == null) {
            return;
        }
        // Row pitch in pixels; for example itemHeight2 20 and itemSpacing 4 give 24.
        int stride = itemHeight2 + itemSpacing;
        int yNow2 = contentTop;
        g.setClip(0, 0, screenWidth, screenHeight);
        // The in-game menu draws only a full-screen fillBox and the borders as its background;
        // otherwise the scene, tile layer, title and objects are drawn first.
        if (inGameMenu) {
            fillBox(g, 0, 0, screenWidth, screenHeight, 0, 128);
            drawBorders(g);
        } else {
            paintScene(g);
            drawTileLayer(g, 0);
            // The title's vertical centre is half of headerBounds[0] when a header height is
            // known, otherwise 5 pixels plus half a font line.
            int yT = 5 + (fonts[fontIndex2].getHeight() >> 1);
            if (headerBounds != null && headerBounds[0] > 0) {
                yT = headerBounds[0] >> 1;
            }
            String t = helpText[14][0];
            // bannerOffset is kept in fixed-point (loadLevel sets it to the title's width), so
            // fromFixed turns it back to pixels before shifting the right-aligned title.
            fonts[fontIndex2].drawString(g, t,
                    (screenWidth - borderPad) + fromFixed(bannerOffset), yT,
                    Graphics.VCENTER | Graphics.RIGHT);
            drawObjects2(g);
        }
        int count;
        // count is also used by the drawing and tap code below; dragging is only handled when
        // there are more items than fit in visibleCount rows.
        if ((count = menuItems[menuIndex][2]) > visibleCount) {
            // While the pointer is over the screen, scrollPos follows the raw drag distance from
            // the press point.
            if (isHoverRect(0, 0, screenWidth, screenHeight)) {
                scrollPos = dragY - pressY;
            }
            if (dragging) {
                // turn the drag distance into whole-row scroll steps
                while (MathUtil.abs(scrollPos) >= stride) {
                    // A positive distance moves toward earlier rows until scrollOffset reaches 0;
                    // a negative one stops at count - visibleCount. For example, stride 24,
                    // scrollPos 50 and scrollOffset 3 take two steps, leaving offset 1 and
                    // scrollPos 2.
                    if (scrollPos > 0) {
                        if (scrollOffset != 0) {
                            scrollPos -= stride;
                            scrollOffset--;
                        } else {
                            break;
                        }
                    } else {
                        if (scrollOffset >= count - visibleCount) {
                            break;
                        }
                        scrollPos += stride;
                        scrollOffset++;
                    }
                }
                // The sub-row remainder becomes fixed-point velocity, so the list keeps its visual
                // position and then eases back onto the row grid.
                scrollVelocity = toFixed(scrollPos);
                scrollPos = 0;
            }
        }
        if (scrollVelocity != 0) {
            // Each frame removes shiftSigned(scrollVelocity, 2) from the velocity.
            scrollVelocity -= shiftSigned(scrollVelocity, 2);
            if (scrollVelocity > -epsilon && scrollVelocity < epsilon) {
                scrollVelocity = 0;
            }
        }
        // Later drawing is clipped to the list viewport, which starts at contentTop and is
        // firstRowY pixels tall.
        g.setClip(0, yNow2, screenWidth, firstRowY);
        int n1 = 0, n2 = 0;
        // n1 becomes the pixel height of the rows scrolled off the top (scrollOffset times
        // stride), and n2 the height of all count rows.
        for (int i = scrollOffset; i > 0; i--) {
            n1 += stride;
        }
        for (int i = count; i > 0; i--) {
            n2 += stride;
        }
        // scrollPos is kept within half a viewport past the first row and past the last row. For
        // example, with n1 48 and firstRowY 100 it is capped at 98.
        if (scrollPos > n1 + (firstRowY >> 1)) {
            scrollPos = n1 + (firstRowY >> 1);
        }
        if (scrollPos < n1 - n2 + (firstRowY >> 1)) {
            scrollPos = n1 - n2 + (firstRowY >> 1);
        }
        // y is the top of item 0: the list top, moved up by the hidden rows, then shifted by the
        // drag and the eased velocity.
        int y = yNow2 - n1 + scrollPos + fromFixed(scrollVelocity);
        // The loop stops at the first row that starts below the viewport; rows lying wholly above
        // the top are skipped by the next test.
        for (int i = 0; i < count && (y - itemSpacing < yNow2 + firstRowY); y += stride, i++) {
            if (y + stride > yNow2) {
                drawSlot(g, areaTop, y, i, i == focusIndex);
            }
        }
        // In compact layout the full-screen clip is restored, and drawWipe is drawn in mode 0 at
        // the list top and mode 1 at its bottom.
        if (isCompact) {
            g.setClip(0, 0, screenWidth, screenHeight);
            drawWipe(g, 0, lastRowBottom, yNow2 - 0, menuOffset, menuPadding, false, arrowOffset);
            drawWipe(g, 1, lastRowBottom, yNow2 + firstRowY + 0, menuOffset, menuPadding, false, arrowOffset);
        }
        drawTitle(g);
        // The side panels use mode 1 on the root menu and mode 3 on every other menu.
        drawSidePanels(g, 0, menuIndex == 0 ? 1 : 3);
        if (hoverSelect) {
            drawLines(g);
        }
        // Taps only move focus when no key is waiting, so a key press and a tap are not both
        // applied in the same frame.
        if (pendingKey == 0) {
            if (isTapInRect(0, 0, screenWidth, yNow2)) {
                scrollDirection = -2;
                focusIndex--;
                // Stepping up from the first item wraps to the last item and shows the final page.
                // The velocity is set to (count - visibleCount) strides, so the list slides there
                // instead of jumping.
                if (focusIndex < 0) {
                    scrollOffset = count - visibleCount;
                    focusIndex = count - 1;
                    scrollVelocity = 0;
                    for (int i = count - visibleCount - 1; i >= 0; i--) {
                        scrollVelocity += toFixed(stride);
                    }
                } else if (focusIndex < scrollOffset) {
                    scrollOffset--;
                    // The list moves up one row but the velocity cancels the jump at first; for
                    // example, stride 24 gives toFixed(-24), which eases back to zero.
                    scrollVelocity = -toFixed(stride);
                }
                selectionChanged = true;
            }
            if (isTapInRect(0, yNow2 + firstRowY, screenWidth,
                    screenHeight - (yNow2 + firstRowY))) {
                scrollDirection = 2;
                focusIndex++;
                // Stepping down from the last item wraps to the top, with a negative velocity of
                // the same size so the list slides back.
                if (focusIndex >= count) {
                    focusIndex = 0;
                    scrollOffset = 0;
                    scrollVelocity = 0;
                    for (int i = count - visibleCount - 1; i >= 0; i--)
                        scrollVelocity += -toFixed(stride);
                } else if (focusIndex >= scrollOffset + visibleCount) {
                    scrollOffset++;
                    scrollVelocity = toFixed(stride);
                }
                selectionChanged = true;
            }
        }
    }

    // Runs the menu until an entry is chosen; returns the entry, -1 when leaving the in-game menu, 0 on timeout.
    private static int mainLoop() {
        int tmp;
        // Each pass is one frame: check the timeout, ease the animations, handle at most one
        // pending key, refresh the network instance and pace the loop.
        while (true) {
            // The timeout only applies once launchTime is positive. It leaves the menu as not
            // started and not shown, sets timedOut and returns 0.
            if (launchTime > 0L
                    && System.currentTimeMillis() - launchTime > timeoutMillis) {
                gameStarted = false;
                menuShown = false;
                timedOut = true;
                return 0;
            }
            frameCounter++;
            decayShake();
            for (int i = 0; i < iconIndices.length; i++) {
                int x;
                if ((x = iconIndices[i]) != 0) {
                    // Icon i loses shiftSigned(x, 3 + i) of its offset each frame and is set to 0
                    // once inside epsilon.
                    x -= shiftSigned(x, 3 + i);
                    if (x > -epsilon && x < epsilon) {
                        x = 0;
                    }
                    iconIndices[i] = x;
                }
            }
            decayBounce();
            updateFloaters();
            updateBlinkTimers();
            if (hoverSelect) {
                // In hover mode the scroll is clamped every frame before the key is handled.
                clampScroll(false);
            }
            markFrameStart();
            switch (pendingKey) {
                // Back key: when consumeKey refuses it, the key is simply dropped. In the in-game
                // menu it returns -1; the root menu goes to menu 3; menus 1, 2, 3, 17, 19, 30, 38
                // and 40 go back to the root, and leaving 17 also turns hoverSelect off. Any other
                // menu keeps its index.
                case -7:
                case 35:
                    if (consumeKey(pendingKey)) {
                        pendingKey = 0;
                        if (inGameMenu) {
                            return -1;
                        }
                        if (menuIndex == 0) {
                            menuIndex = 3;
                        } else {
                            switch (menuIndex) {
                                case 1:
                                case 2:
                                case 3:
                                case 17:
                                case 19:
                                case 30:
                                case 38:
                                case 40:
                                    if (menuIndex == 17) {
                                        hoverSelect = false;
                                    }
                                    menuIndex = 0;
                                    break;
                            }
                        }
                        // Focus is restored from entry 3 of the menu now shown, and layoutPages is
                        // then run.
                        focusIndex = menuItems[menuIndex][3];
                        layoutPages();
                    } else {
                        pendingKey = 0;
                    }
                    break;
                // Up: stepping above the first item wraps to the last and scrolls so it is the
                // bottom visible row. For example, 10 items and 4 visible give focus 9 and offset
                // 6. The byte casts keep only the low 8 bits.
                case -1:
                case 50:
                    scrollDirection = -2;
                    lastFocus = focusIndex;
                    focusIndex--;
                    if (focusIndex < 0) {
                        focusIndex = (byte) (menuItems[menuIndex][2] - 1);
                        scrollOffset = (byte) (focusIndex - visibleCount + 1);
                        if (scrollOffset < 0) {
                            scrollOffset = 0;
                        }
                    } else if (focusIndex < scrollOffset) {
                        scrollOffset--;
                    }
                    // A focus move restarts every icon's easing from boardOffset.
                    for (int i = 0; i < iconIndices.length; i++) {
                        iconIndices[i] = toFixed(boardOffset);
                    }
                    // In hover mode the text block for the new focus is shown straight away.
                    if (hoverSelect) {
                        showTextBlock(focusIndex);
                    }
                    pendingKey = 0;
                    break;
                // Down: stepping past the last item wraps to the top. Otherwise the list scrolls
                // one row once focus passes the last visible row; for example, offset 2 with 4
                // visible scrolls when focus reaches 6.
                case -2:
                case 56:
                    scrollDirection = 2;
                    lastFocus = focusIndex;
                    focusIndex++;
                    if (focusIndex >= menuItems[menuIndex][2]) {
                        focusIndex = 0;
                        scrollOffset = 0;
                    } else if ((focusIndex - scrollOffset) >= visibleCount) {
                        scrollOffset++;
                    }
                    for (int i = 0; i < iconIndices.length; i++) {
                        iconIndices[i] = toFixed(boardOffset);
                    }
                    if (hoverSelect) {
                        showTextBlock(focusIndex);
                    }
                    pendingKey = 0;
                    break;
                // Left and right keys are passed to handleMenuInput with a direction flag and
                // their own key code.
                case -3:
                case 52:
                    handleMenuInput(false, -3);
                    pendingKey = 0;
                    break;
                case -4:
                case 54:
                    handleMenuInput(true, -4);
                    pendingKey = 0;
                    break;
                // Select: the focus is saved in entry 3 and the item's target is read. Target 18
                // becomes 10 while a game is running and invulnerable is off. A target at or above
                // the number of menu rows is returned as is.
                case -6:
                case -5:
                case 42:
                case 53:
                    if (consumeKey(pendingKey)) {
                        pendingKey = 0;
                        menuItems[menuIndex][3] = focusIndex;
                        tmp = menuItems[menuIndex][4 + focusIndex];
                        if (gameStarted && tmp == 18 && !invulnerable) {
                            tmp = 10;
                        }
                        if (tmp >= menuItems.length) {
                            return tmp;
                        } else {
                            // A kind-1 row is returned when its entry 2 is non-zero. A kind-2 row
                            // runs handleMenuInput as if key 53 were pressed when its entry 3 is
                            // non-zero. A kind-3 row opens the menu named in its entry 2 when its
                            // entry 3 is non-zero.
                            switch (menuItems[tmp][0]) {
                                case 1:
                                    if (menuItems[tmp][2] != 0) {
                                        return tmp;
                                    }
                                    break;
                                case 2:
                                    if (menuItems[tmp][3] != 0) {
                                        handleMenuInput(true, 53);
                                    }
                                    break;
                                case 3:
                                    if (menuItems[tmp][3] == 0) {
                                        break;
                                    }
                                    // Leaving a non-root menu forgets its focus, so entering it
                                    // again starts at the first item.
                                    if (menuIndex > 0) {
                                        menuItems[menuIndex][3] = 0;
                                    }
                                    menuIndex = menuItems[tmp][2];
                                    // With a game running, menu 3 opens with its second item
                                    // focused.
                                    if (gameStarted && menuIndex == 3) {
                                        menuItems[menuIndex][3] = 1;
                                    }
                                    if (menuIndex != 0 && menuItems[menuIndex][3] <= 0) {
                                        menuItems[menuIndex][3] = 0;
                                        focusIndex = 0;
                                    } else {
                                        focusIndex = menuItems[menuIndex][3];
                                    }
                                    layoutPages();
                                    // The help menu loads its text and moves the list up by half
                                    // of minHeight.
                                    if (menuIndex == 17) {
                                        showHelpText();
                                        contentTop -= minHeight >> 1;
                                    }
                                    break;
                            }
                        }
                    } else {
                        // A select that consumeKey refuses falls back to selectIfValid(6) while
                        // the banner is shown, and the key is then dropped.
                        if (bannerShown) {
                            selectIfValid(6);
                        }
                        pendingKey = 0;
                    }
                    break;
            }
            // The NET_Lizard instance, when one exists, is refreshed once per frame.
            if (NET_Lizard.instance != null) {
                NET_Lizard.instance.refresh();
            }
            limitFrameRate(40L);
        }
    }

    /**
     * Replaces the menu with the level. With busy set and state 5, paint shows the progress screen
     * while the level's images, bonuses and particles load, with advanceProgress(1) between steps.
     * It then switches to state 1 and clears busy.
     */
    private static void loadLevel() {
        gameStarted = true;
        menuShown = false;
        // The menu's images are cleared and their references dropped before the level's resources
        // are loaded.
        clearImages();
        titleImage = null;
        logoImage = null;
        menuImages = null;
        borderImages = null;
        backImage = null;
        bannerImage = null;
        busy = true;
        state = 5;
        // The loading panel is a strip of headerHeight pixels at the bottom of the screen, full
        // width.
        showDialog(9, 0, screenHeight - headerHeight, screenWidth, headerHeight, helpText[0][6]);
        advanceProgress(1);
        loadStatImage();
        advanceProgress(1);
        loadStatImage();
        loadNlImage();
        advanceProgress(1);
        loadLoadImage();
        advanceProgress(1);
        loadMenuSet(1);
        advanceProgress(1);
        loadSoftImages();
        advanceProgress(1);
        loadHeads(-1);
        loadPauseImage();
        advanceProgress(1);
        buildPatternList();
        loadBonusImagesAt(glyphWidths);
        initParticles();
        // Both values are stored in fixed-point for drawScrollList and the other drawing code,
        // which convert them back with fromFixed.
        bannerOffset = toFixed(fonts[fontIndex2].stringWidth(
                helpText[14][0]));
        buttonHeight2 = toFixed(bottomPadding << 1);
        advanceProgress(1);
        pendingTarget = MathUtil.pick(
                maxHeight, maxWidth);
        flushPendingRows();
        advanceProgress(1);
        state = 1;
        resetMessage();
        busy = false;
    }

    /**
     * Moves the cell cursor by dx, dy and clamps it into the grid. For example, gridCols 8, cellX
     * 7 and dx 2 give 7. Because the upper checks run last, an empty grid leaves the cursor at -1.
     */
    private static void clampCamera(int dx, int dy) {
        advancedMode = true;

        cellX += dx;
        cellY += dy;

        if (cellX < 0) {
            cellX = 0;
        }
        if (cellX >= gridCols) {
            cellX = gridCols - 1;
        }
        if (cellY < 0) {
            cellY = 0;
        }
        if (cellY >= gridRows) {
            cellY = gridRows - 1;
        }
    }

    /**
     * Returns a mutable copy of src drawn over black, so transparent pixels come out black; a null
     * image gives null.
     */
    private static Image copyImageOpaque(Image src) {
        if (src == null) {
            return null;
        }
        Image dst = Image.createImage(src.getWidth(), src.getHeight());
        Graphics g = dst.getGraphics();

        // A new mutable image starts out white, so it is filled black first.
        g.setColor(0x000000);
        g.fillRect(0, 0, src.getWidth(), src.getHeight());

        g.drawImage(src, 0, 0, Graphics.TOP | Graphics.LEFT);
        return dst;
    }

    public static String emptyString() {
        return "";
    }

    /**
     * Runs after each completed frame, so the pointer state that the drawing code reads lasts one
     * frame. pressed is only cleared when the frame ended a drag, and isOver only once flickDone
     * is set.
     */
    public static final void clearInputFlags() {

        if (dragging) {
            pressed = false;
        }

        tapReady = false;
        dragging = false;

        dragCancelled = true;
        if (flickDone) {
            isOver = false;
        }
    }

    /**
     * Reloads the game's resources behind the loading screen. It saves state, shows a type-4
     * loading dialog, resets and reloads Controller, loads the images and sprite with
     * advanceProgress between steps, then restores the saved state.
     */
    private static void beginTransition() {
        clearImages();
        busy = true;
        prevState = state;
        state = 5;
        showDialog(4, 0, screenHeight - headerHeight,
                screenWidth, headerHeight, helpText[0][6]);
        advanceProgress(1);
        Controller.reset();
        Controller.load();
        advanceProgress(1);
        loadSoftImages();
        advanceProgress(1);
        loadLoadImage();
        advanceProgress(1);
        loadHeads(-1);
        advanceProgress(1);
        loadSprite(2);
        advanceProgress(1);
        state = prevState;

        resetMessage();
        busy = false;
    }

    /**
     * Skipped while paintSuspended is set. The first paint with bufferMode negative chooses an
     * off-screen buffer only where isLgDevice() is true and the canvas is not double buffered.
     */
    public final void paint(Graphics g) {
        if (paintSuspended) {
            return;
        }
        try {
            if (bufferMode < 0) {
                bufferMode = 0;
                if (isLgDevice() && !isDoubleBuffered()) {
                    bufferMode = 1;
                }
            }
            if (bufferMode > 0) {
                // The buffer image and its Graphics are created on first use at the current screen
                // size and reused after that; the frame is drawn into them and copied to the
                // screen in one drawImage.
                if (bufferImage3 == null) {
                    bufferImage3 = Image.createImage(screenWidth, screenHeight);
                }
                if (bufferGraphics == null) {
                    bufferGraphics = bufferImage3.getGraphics();
                }
                renderFrame(bufferGraphics);
                g.drawImage(bufferImage3, 0, 0,
                        Graphics.TOP | Graphics.LEFT);
                return;
            }
            renderFrame(g);
        } catch (Exception e) {
            // a failed frame is skipped
        }
    }

    /**
     * A pending alert fills the whole frame and returns early, which also leaves the input flags
     * uncleared until a normal frame is drawn.
     */
    private void renderFrame(Graphics g) {
        if (paintSuspended) {
            return;
        }
        if (drawPendingAlert(g, 16777215,
                MathUtil.values[0])) {
            return;
        }
        renderState(g);
        clearInputFlags();
    }

    private void renderState(Graphics g) {
        try {
            // Session and Controller overlays take the whole frame when they draw anything.
            if (Session.paintOverlay(g)) {
                return;
            }
            if (Controller.paintOverlay(g)) {
                return;
            }
            switch (state) {
                case 1:
                    // State 1 is the scrolling menu, drawn over the game frame when the banner is
                    // shown.
                    if (bannerShown) {
                        paintFrame(g);
                    }
                    drawScrollList(g);
                    break;
                case 2:
                    paintFrame(g);
                    break;
                case 3:
                    // States 3 and 4 draw their screen and then darken it by bonusCount; at 255 or
                    // above they draw nothing.
                    if (bonusCount >= 255) {
                        break;
                    }
                    paintMenu(g);
                    if (bonusCount > 0 && bonusCount < 255) {
                        BaseCanvas.fillAlpha(
                                g, 0, 0, screenWidth, screenHeight, 0,
                                bonusCount);
                    }
                    break;
                case 4:
                    if (bonusCount >= 255) {
                        break;
                    }

                    fillClipRect(g, 0, 0, screenWidth, screenHeight, 0x2BB6E7);

                    if (bonusCount > 0 && bonusCount < 255) {
                        BaseCanvas.fillAlpha(
                                g, 0, 0, screenWidth, screenHeight, 0,
                                bonusCount);
                    }
                    break;
                case 5:
                    g.setClip(0, 0, screenWidth, screenHeight);
                    drawProgress(g);
                    break;
                case 6:
                    drawSubScreen(g);
                    break;
                case 12:

                    fillClipRect(g, 0, 0, screenWidth, screenHeight, 0x2BB6E7);

                    drawMenu(g);
                    // On screen 12 a tap anywhere acts as the select key.
                    if (isTapInRect(0, 0, screenWidth, screenHeight)) {
                        pendingKey = 53;
                        clickPending = true;
                    }
                    break;
                case 13:
                    drawLines(g);
                    break;
                case 14: {
                    g.setClip(0, 0, screenWidth, screenHeight);
                    paintScene(g);
                    // State 14 centres a panel holding lines. For example, line height 12, gap 2,
                    // 3 lines, borderPad 4 and a screen 320 pixels tall give a 52-pixel block at y
                    // 134, and the first line centre at 146.
                    int fId3 = resolveSlot(fontIndex);
                    int itemH = fonts[fId3].getHeight(), gap = fonts[fId3].spacing;
                    int lineCount = lines.length;
                    int blockHeight = (itemH + gap) * lineCount + gap +
                            (borderPad << 1);
                    int yTop4 = (screenHeight - blockHeight) >> 1;
                    drawPanel(g, 0, yTop4, screenWidth, blockHeight);
                    int yNow4 = (yTop4 += borderPad) + gap;
                    yNow4 += itemH >> 1;
                    for (int i4 = 0; i4 < lineCount; i4++) {
                        fonts[fId3].drawString(g, lines[i4], centerX,
                                yNow4, Graphics.HCENTER | Graphics.VCENTER);
                        yNow4 += itemH + gap;
                    }
                }
                break;
                case 15:
                    if (helpText != null) {
                        drawTitleBar(g, helpText[0][8]);
                    }
                    break;
                case 16: {

                    int i4;
                    g.setColor(0x000000);
                    g.setClip(0, 0, screenWidth, screenHeight);
                    g.fillRect(0, 0, screenWidth, screenHeight);

                    // State 16 draws the splash bar only while its width is between 1 and
                    // screenWidth - 1; the positive check also keeps 640 / i4 from dividing by
                    // zero.
                    if ((i4 = fromFixed(splashProgress)) > 0
                            && i4 < screenWidth) {

                        if (splashImage != null) {
                            g.drawImage(splashImage,
                                    (screenWidth >> 1) -
                                            (splashImage.getWidth() >> 1),
                                    (screenHeight -
                                            (screenHeight >> 3)) -
                                            (splashImage.getHeight() >> 1),
                                    Graphics.TOP | Graphics.LEFT);
                        }

                        g.setColor(0xb9, 0xb9, 0xb9);

                        // The grey core runs from three quarters of i4 left of centre for i4 plus
                        // half of i4 pixels; it is 2 pixels tall on screens taller than 320,
                        // otherwise 1.
                        g.fillRect((screenWidth >> 1) - (i4 >> 1) -
                                (i4 >> 2), screenHeight -
                                (screenHeight >> 4), i4 + (i4 >> 1),
                                screenHeight > 320 ? 2 : 1);

                        // the bar fades out towards both ends
                        int cr = 640 / i4, cg = 640 / i4, cb = 640 / i4;

                        int r2 = 740, g22 = 740, b22 = 740;

                        // Each step away from the centre lowers the shade by 640 / i4. For
                        // example, i4 64 steps by 10, from 730 >> 2 = 182 at the first pixel down
                        // to 100 >> 2 = 25 at the last.
                        for (short i5 = 0; i5 < i4; i5++) {
                            r2 -= cr;
                            g22 -= cg;
                            b22 -= cb;
                            g.setColor(r2 >> 2, g22 >> 2, b22 >> 2);
                            g.fillRect((screenWidth >> 1) - (i4 >> 1) -
                                    i5 - 1, screenHeight - (screenHeight >> 4), 1,
                                    screenHeight > 320 ? 2 : 1);
                            g.fillRect((screenWidth >> 1) + (i4 >> 1) +
                                    i5, screenHeight - (screenHeight >> 4), 1,
                                    screenHeight > 320 ? 2 : 1);
                        }
                    }

                    // Once bonusCount reaches 255 the bottom image is not drawn; below that it is
                    // covered by a fill of matching size.
                    if (bonusCount >= 255) {
                        break;
                    }

                    if (bottomImage != null) {
                        g.drawImage(bottomImage, centerX,
                                bottomBarY,
                                Graphics.VCENTER | Graphics.HCENTER);
                    }
                    if (bonusCount > 0
                            && bonusCount < 255) {
                        BaseCanvas.fillAlpha(g,
                                centerX -
                                        (bottomImageWidth >> 1),
                                bottomBarY -
                                        (bottomImageHeight >> 1),
                                bottomImageWidth, bottomImageHeight,
                                0, bonusCount);
                    }
                }
                break;
                case 17: {
                    fillClipRect(g, 0, 0, screenWidth,
                            screenHeight, 0x2BB6E7);

                    // State 17 is a legend. Its rows are at least one font line tall, its header
                    // text sits on a band at bottomBarY, and each icon row is drawn iH * 2 further
                    // down.
                    byte fId5 = fontIndex2;
                    int tH = fonts[fId5].getHeight(), iH = 0, iW = 0, vtp = 0;

                    if (panelImages != null) {
                        if (panelImages[1] != null) {
                            iW = panelImages[1].getWidth();
                            iH = panelImages[1].getHeight();
                        }
                    }
                    if (iH < tH) {
                        iH = tH;
                    }
                    int snv = fonts[fId5].stringWidth("0");

                    int iYBase = bottomBarY;

                    fillBox(g, 0,
                            iYBase -
                                    (iH >> 1), screenWidth, iH, 0, 192);

                    fonts[fId5].drawString(
                            g, helpText[8][0], centerX, iYBase,
                            Graphics.HCENTER | Graphics.VCENTER);

                    for (int i5 = 0; panelImages != null && i5 < panelImages.length;
                         i5++, iYBase += iH << 1) {
                        // Icon 0 never gets a row, and icon 1 only while bossActive, when it falls
                        // through into the default case. A skipped row still advances iYBase, so
                        // it leaves a gap.
                        switch (i5) {
                            case 0:
                                continue;
                            case 1:
                                if (!bossActive) {
                                    continue;
                                }
                            default:
                                fillBox(g, 0,
                                        iYBase -
                                                iH, screenWidth, iH << 1, 0,
                                        192);

                                vtp = fonts[fId5].stringWidth(
                                        helpText[8][i5 + 1]);
                                // The icon and its text are centred as one group, with the width
                                // of "0" as the gap between them.
                                int x2 = centerX -
                                        ((iW + snv + vtp) >>
                                                1);
                                g.drawImage(
                                        panelImages[i5], x2, iYBase,
                                        Graphics.VCENTER | Graphics.LEFT);

                                fonts[fId5].drawString(
                                        g, helpText[8][i5 + 1], x2 +
                                        iW + snv, iYBase,
                                        Graphics.VCENTER | Graphics.LEFT);
                        }
                    }
                    // On the legend screen a tap anywhere acts as the select key.
                    if (isTapInRect(0, 0, screenWidth,
                            screenHeight)) {
                        pendingKey = 53;
                        clickPending = true;
                    }
                }
                break;
                case 18:
                    paintFrame(g);
                    drawScoreScreen(g);
                    break;
                case 19:
                    drawMainMenu(g);
                    break;
            }
            // The debug overlay prints the two stored timings and logs memory use.
            if (debugLog) {
                g.setColor(0xff0000);
                g.setClip(0, 0, screenWidth, screenHeight);
                g.drawString("P: " + renderMillis, 0, 0,
                        Graphics.TOP | Graphics.LEFT);
                g.drawString("M: " + updateMillis, 0, 20,
                        Graphics.TOP | Graphics.LEFT);
                logMemoryUsage();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Draws the loading screens in three ways. With dialogType 0 and text, it shows the text on
     * black. While busy, it draws a panel filled from the left by progressPixels. Otherwise it
     * draws a vertical bar at the left, borderX wide, filled from the bottom by progressPixels,
     * with its percent label and border tiles.
     */
    private static void drawProgress(Graphics g) {
        if (dialogType == 0
                && dialogText != null) {
            g.setColor(0);
            g.setClip(0, 0, screenWidth, screenHeight);
            g.fillRect(0, 0, screenWidth, screenHeight);
            fonts[fontIndex2].drawString(g,
                    dialogText, screenWidth >> 1,
                    screenHeight -
                            fonts[fontIndex2].getHeight() -
                            fonts[fontIndex2].getHeight(),
                    Graphics.HCENTER | Graphics.TOP);
            return;
        }
        if (busy) {
            g.setClip(dialogX, dialogY,
                    dialogWidth, dialogPanelHeight);
            g.setColor(0xffffff);
            g.fillRect(dialogX, dialogY, dialogWidth,
                    dialogPanelHeight);
            g.setColor(0x79D171);
            g.fillRect(dialogX, dialogY, progressPixels,
                    dialogPanelHeight);
            return;
        }
        int lh = fonts[fontIndex2].getHeight();
        // The scene, header text and level button are drawn once: the fields are cleared
        // afterwards, so later frames only redraw the bar area below dialogDuration.
        if (dialogVisible) {
            g.setColor(0x128FEC);
            g.setClip(0, 0, screenWidth, screenHeight);
            g.fillRect(0, 0, screenWidth, screenHeight);
            paintScene(g);
            drawTileLayer(g, 0);
            fonts[fontIndex2].drawString(
                    g, dialogText, screenWidth -
                            borderPad, dialogDuration >> 1,
                    Graphics.VCENTER | Graphics.RIGHT);

            // The button label adds a 1-based level number, taken from fontCounts[levelIndex] + 1.
            String loadStr = helpText[0][4] + " " + (fontCounts[levelIndex] + 1);
            int cx = fonts[fontIndex2].stringWidth(loadStr) + (borderPad << 1);

            int cy = buttonHeight > 0 ? buttonHeight : lh;

            // The button is centred in the area right of borderX when that is positive, otherwise
            // on the screen, and sits two button heights above the bottom.
            int tw = borderX > 0 ? (borderX +
                    ((screenWidth - borderX) >> 1)) :
                    (screenWidth >> 1);

            int th = (screenHeight - (cy << 1));
            drawButtonFrame(
                    g, tw, th, cx, cy, true);
            fonts[fontIndex2].drawString(g, loadStr, tw,
                    th, Graphics.HCENTER | Graphics.VCENTER);

            backImage = null;
            dialogText = null;
            dialogVisible = false;
            menuImages = null;
            headImages = null;
        }
        g.setClip(0, dialogDuration, screenWidth, screenHeight - dialogDuration);
        int barWidth = borderX;
        int barTop = screenHeight - progressPixels;

        g.setColor(0);
        g.fillRect(0, dialogDuration, barWidth, screenHeight);
        g.setColor(0x49CBFF);
        g.fillRect(0, barTop, barWidth, screenHeight);

        int textH = lh << 1;
        int pctw = barWidth >> 1;
        if (borderImages != null && borderImages[1] != null) {
            pctw = (barWidth -
                    borderImages[1].getWidth()) >> 1;
        }
        int pcty;
        // The percent text follows the top of the fill but is kept below dialogDuration. For
        // example, textH 24, barTop 50 and dialogDuration 40 give 38, which is raised to 52.
        if ((pcty = barTop - (textH >> 1)) < dialogDuration + (textH >> 1)) {
            pcty = dialogDuration + (textH >> 1);
        }
        fonts[fontIndex2].drawString(g, progressPercent + "%",
                pctw, pcty, Graphics.HCENTER | Graphics.VCENTER);

        if (borderImages != null) {
            int jy2 = screenHeight;
            if (borderImages[0] != null) {
                g.drawImage(
                        borderImages[0], barWidth, jy2,
                        Graphics.BOTTOM | Graphics.RIGHT);

                jy2 -= borderStep;
            }
            if (borderImages[1] != null) {
                int ih = borderImages[1].getHeight();

                // The border tile is stacked upward from the bottom piece until it passes
                // dialogDuration.
                for (; jy2 >= dialogDuration; jy2 -= ih) {
                    g.drawImage(borderImages[1], barWidth, jy2,
                            Graphics.BOTTOM | Graphics.RIGHT);
                }
            }
        }
    }

    /**
     * Moves val toward target by shiftSigned(val - target, shift) and snaps it to target once the
     * result is strictly within epsilon. For example, epsilon 4, target 50 and a result of 52 give
     * 50; an equal value is returned unchanged.
     */
    private static int approachValue(int val, int shift, int target) {

        if (val != target) {
            if ((val -= shiftSigned(val - target, shift))
                    > target - epsilon && val < target +
                    epsilon) {
                val = target;
            }
        }
        return val;
    }

    /**
     * Does nothing when sound is off or the game is exiting. The player is set up on first use,
     * after flushNetwork, and useMax replaces the requested id with maxRows.
     */
    private static void playSound(int sid, boolean useMax) {
        if (!soundEnabled) {
            return;
        }
        if (exiting) {
            return;
        }

        if (Config.player == null) {
            flushNetwork();
            Config.init(NET_Lizard.instance);
        }
        if (useMax) {
            sid = maxRows;
        }
        Config.play(sid);
    }

    /**
     * Every drag is passed to handlePointer as a drag event, with the two other flags false.
     */
    public final void pointerDragged(int x, int y) {
        handleDrag(x, y);
    }

    private static void handleDrag(int x, int y) {
        handlePointer(x, y, false, false, true);
    }
}
