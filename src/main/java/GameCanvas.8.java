import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends BaseCanvas implements Runnable {

    public static int fadeAlpha;
    public static int[][] sprites;
    public static boolean paused;
    public static boolean showDebugInfo;
    public static boolean bonusTwoUnlocked;
    public static byte activeFontIndex;
    public static byte defaultFontIndex;
    public static boolean exitTriggered;
    public static boolean running2 = true;
    public static boolean drawPending;
    public static boolean isShowingMessage;
    public static final int[] drawProgress;
    public static final int[] drawCursor;
    public static final int[] drawBackground;
    public static final int[] colorTable;
    public static final int[] drawMenu;
    public static final int[] paintFrame;
    public static final int[] offsets;
    public static String statusText;
    public static int levelIndex;
    public static boolean keyHeld;
    public static int[] columnWidths;
    public static int screenPadding;
    public static int rayHeight;
    public static int arrowY;
    public static int mapWidth;
    public static boolean demoExpired;
    public static boolean pauseAllowed;
    public static boolean loading;
    public static boolean autoSelect;
    public static boolean optionOneVisible;
    public static boolean menuFlag;
    public static boolean needsRepaint;
    public static boolean cursorMoved;
    public static boolean isRestarting;
    public static boolean hintsShown;
    public static boolean introShown;
    public static Image backgroundImage;
    public static Image[] fontImages;
    public static int progressCapHeight;
    public static int sidebarWidth;
    public static int bonusCount;
    public static int menuOffset;
    public static StringBuffer loadOptions;
    public static int[] statImages;
    public static int[] markerOffsets;
    public static int frameCounter2;
    public static int creditsOffset;
    public static int statsCounter;
    public static int idleTicks;
    public static int confirmState;
    public static int[] scoreTable;
    public static int[] bonusTable;
    public static int layoutHeight;
    public static boolean gameInBackground;
    public static int[] levelOrder;
    public static int cameraX;   // Координата X
    public static int cameraY;   // Координата Y
    public static int margin;
    public static int[] iconIndices;
    public static int epsilon;
    public static TextFont[] fonts;
    public Graphics bufferGraphics;
    public static boolean sessionActive;
    public static int titleHeight;
    public static Image[] levelImages;
    public static int[] edgeHeights;
    private static int screenHeight;
    private static int centerY;
    public static int pendingKey;
    public static int loadingPhase;
    public static boolean showLevelIntro;
    public static int progressBarHeight;
    public static int headerHeight;
    public static int progressFill;
    public static int progressPercent;
    public static String dialogText;
    public static int progressBarWidth;
    public static int progressBarX;
    public static int progressBarY;
    public static int maxLineWidth;
    public static String[] messageLines;
    public Image splashImage;
    private static Image logoImage;
    private static int logoHeight;
    private static int logoWidth;
    public int loadProgress;
    public static int rows;
    public static int cols;
    public static boolean gameLoaded;
    public static int hitRight;
    public static Image[] buttonImages2;
    public static int itemPadding;
    public static int dragOffset;
    public static int scrollVelocity;
    public static int pageCount;
    public static int pageWidth;
    public static int pageHeight;
    public static Image menuImage;
    public static Image[] statusIcons;
    public static boolean dragging;
    public static byte gameState;
    public static byte previousState;
    public static boolean dirty;
    public static boolean pendingTransition;
    public static boolean dragReady;
    public static int buttonHeight;
    public static boolean hasSaveData;
    public Image bufferImage;
    public int bufferMode;
    public static Image backgroundImage2;
    public static Image overlayImage;
    public static int borderPx;
    public static int blinkPhase;
    public static long totalTime;
    public static long holdStart;
    public static Image logoImage2;
    public boolean destroyed;
    public static String[][] strings;
    private static long memoryUsed;
    private static long drawTime;
    public static boolean tapConfirmed;
    public static boolean keyTouched;
    public static int[][] levelTable;
    public static boolean demoMode;
    public static int rowStart;
    public static int extraRows;
    public static int menuLength;
    public static int currentMenu;
    public static int menuSlot;
    public static int visibleCount;
    public static int itemsPerPage;
    public static int cellHeight;
    public static int focusColumn;
    public static int iconIndex;
    public static String[] labels;
    public static int tableWidth;
    public static int halfWidth;
    public static int cellRight;
    public static int cellCenter;
    public static int baseX;
    private static int screenWidth;
    private static int centerX;
    public static int curY;
    public static int dragStartY;

    private static void openMenu(int[][] items, String[] names, int x, int y, int w, int items_count, int top, int step,
                                 boolean demo) {
        // Pending input is dropped first, so a key pressed before the menu opened is not applied
        // to it.
        clearPending();
        pendingKey = 0;
        levelTable = items;
        labels = names;
        cellRight = x;
        cellCenter = y;
        baseX = y;
        tableWidth = w;
        // For example, w of 120 gives 60.
        halfWidth = w >> 1;
        menuLength = items_count;
        cellHeight = top;
        itemsPerPage = step;
        currentMenu = 0;
        // The menu always opens on menu 0 at the slot stored in its column 3.
        menuSlot = levelTable[currentMenu][3];
        demoMode = demo;
        iconIndex = resolveSlot(activeFontIndex);
        computeLayout();
    }

    private static void clearMenu() {
        menuLength = 0;
        tableWidth = 0;
        levelTable = null;
        labels = null;
        menuImage = null;
    }

    private static void paintMenuPanel(Graphics g) {
        if (levelTable == null) return;

        final int rowStep = cellHeight + itemsPerPage;
        int height_menu = cellCenter;

        g.setClip(0, 0, screenWidth, screenHeight);

        // In demo mode the current screen stays visible under a black layer of alpha 128.
        // Otherwise a full header is drawn.
        if (demoMode) {
            fillTranslucentRect(g, 0, 0, screenWidth, screenHeight, 0, 128);
            paintOverlay(g);
        } else {
            paintBackground(g);

            paintEdgeForIndex(g, 0);

            // Vertical centre of the header label: half the first edge's height when there is one,
            // else 5 plus half a line.
            int bw = 5 + (fonts[defaultFontIndex].getHeight() >> 1);
            if (edgeHeights != null && edgeHeights[0] > 0) {
                bw = edgeHeights[0] >> 1;
            }

            final String str = strings[14][0];
            // Anchor 10 is VCENTER | RIGHT. The label sits right-aligned against the margin and
            // shifted by the confirmState animation.
            fonts[defaultFontIndex].drawString(g, str, screenWidth - margin + getCount(confirmState), bw, 10);

            paintDecor(g);
        }

        final int itemsTotal = levelTable[currentMenu][2];

        if (itemsTotal > visibleCount) {

            if (isHovering(0, 0, screenWidth, screenHeight)) {
                dragOffset = curY - dragStartY;

            }
            if (dragReady) {
                // Whole rows of drag are turned into scroll steps one row at a time. This stops at
                // the top (extraRows 0) or the bottom (itemsTotal - visibleCount). What is left
                // below one rowStep is handed to scrollVelocity, and dragOffset is reset.
                while (GameUtil.abs(dragOffset) >= rowStep) {
                    if (dragOffset > 0) {

                        if (extraRows == 0) {
                            break;
                        }

                        dragOffset -= rowStep;

                        extraRows--;
                    } else {

                        if (extraRows >= itemsTotal - visibleCount) {
                            break;
                        }

                        dragOffset += rowStep;

                        extraRows++;
                    }
                }

                scrollVelocity = remove(dragOffset);
                dragOffset = 0;
            }
        }

        // The fling velocity loses a share each frame and snaps to zero inside ±epsilon, so it
        // never keeps drifting by tiny amounts.
        if (scrollVelocity != 0) {

            scrollVelocity -= shiftSigned(scrollVelocity, 2);
            if (scrollVelocity > -epsilon && scrollVelocity < epsilon) {
                scrollVelocity = 0;
            }
        }
        // List rows are clipped to the band between height_menu and rowStart below it.
        g.setClip(0, height_menu, screenWidth, rowStart);

        int delta = 0;
        int allHeight = 0;

        for (int i = extraRows; i > 0; i--) {
            delta += rowStep;
        }

        for (int i = itemsTotal; i > 0; i--) {
            allHeight += rowStep;
        }

        // dragOffset is kept between delta - allHeight and delta, both plus half of rowStart. With
        // rowStep 30, extraRows 2, 8 items and rowStart 100, it stays within -130..110.
        if (dragOffset > delta + (rowStart >> 1)) {
            dragOffset = delta + (rowStart >> 1);
        }

        if (dragOffset < delta - allHeight + (rowStart >> 1)) {
            dragOffset = delta - allHeight + (rowStart >> 1);
        }

        // Top of the first row: the hidden rows' height is taken off, and the live drag and the
        // decaying velocity are added on top.
        int y = height_menu - delta + dragOffset + getCount(scrollVelocity);

        int index = 0;

        // Rows are laid out from index 0 but only drawn once they reach the list area. The loop
        // stops when a row's top passes its bottom edge.
        while (index < itemsTotal && y - itemsPerPage < height_menu + rowStart) {

            if (y + rowStep > height_menu) {

                drawItem(g, cellRight, y, index, index == menuSlot);
            }

            y += rowStep;
            index++;
        }

        if (loading) {

            g.setClip(0, 0, screenWidth, screenHeight);

            drawRays(g, 0, hitRight, height_menu, screenPadding, rayHeight, false, arrowY);
            drawRays(g, 1, hitRight, height_menu + rowStart, screenPadding, rayHeight, false, arrowY);
        }

        paintTimer(g);

        paintSoftKeys(g, 0, currentMenu == 0 ? 1 : 3);

        if (autoSelect) {
            drawTextLines(g);
        }

        if (pendingKey == 0) {

            // A tap above the list moves the selection up and one below it moves it down, both
            // wrapping at the ends.
            if (isTapped(0, 0, screenWidth, height_menu)) {

                mapWidth = -2;
                menuSlot--;

                if (menuSlot < 0) {
                    extraRows = itemsTotal - visibleCount;
                    menuSlot = itemsTotal - 1;
                    scrollVelocity = 0;

                    // Wrapping from the first to the last item jumps the list to its end. The
                    // velocity gets one remove(rowStep) per hidden row, so the rows slide into
                    // place instead of jumping. With 8 items and 5 visible that is 3 rows.
                    for (int i = itemsTotal - visibleCount - 1; i >= 0; i--) {
                        scrollVelocity += remove(rowStep);
                    }

                } else if (menuSlot < extraRows) {
                    extraRows--;

                    scrollVelocity = -remove(rowStep);
                }

                keyTouched = true;
            }

            if (isTapped(0, height_menu + rowStart, screenWidth, screenHeight - (height_menu + rowStart))) {

                mapWidth = 2;
                menuSlot++;

                if (menuSlot >= itemsTotal) {
                    menuSlot = 0;
                    extraRows = 0;

                    scrollVelocity = 0;

                    for (int i = itemsTotal - visibleCount - 1; i >= 0; i--) {
                        scrollVelocity += -remove(rowStep);
                    }

                } else if (menuSlot >= extraRows + visibleCount) {
                    extraRows++;

                    scrollVelocity = remove(rowStep);
                }

                keyTouched = true;
            }
        }
    }

    private static int runMenuLoop() {
        while (true) {
            // the demo session ends once its time is used up
            if (holdStart > 0L && UnDemo.currentTimeMillis() - holdStart > totalTime) {
                gameLoaded = false;
                sessionActive = false;
                demoExpired = true;
                return 0;
            }

            frameCounter2++;
            advanceTick();

            // Each icon offset decays by shiftSigned with shift 3 + i, so each slot has its own
            // shift. An offset inside ±epsilon snaps to zero.
            for (int i = 0; i < iconIndices.length; i++) {
                if (iconIndices[i] != 0) {
                    iconIndices[i] -= shiftSigned(iconIndices[i], 3 + i);
                    if (iconIndices[i] > -epsilon && iconIndices[i] < epsilon) {
                        iconIndices[i] = 0;
                    }
                }
            }

            updateKnockback();
            updatePlatforms();

            updateKeyRepeat();
            if (autoSelect) {
                updateScroll(false);
            }

            markStartTime();

            switch (pendingKey) {
                case -7:
                case 35:
                    if (!isKeyAllowed(pendingKey)) {
                        pendingKey = 0;
                        break;
                    } else {
                        pendingKey = 0;

                        // In demo mode Back leaves the menu loop with -1.
                        if (demoMode) {
                            return -1;
                        }

                        // Back goes from menu 0 to menu 3. From the listed submenus it returns to
                        // menu 0, and from any other menu it stays and only reloads the stored
                        // slot. Leaving menu 17 also turns autoSelect off.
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
                                autoSelect = false;
                            }

                            currentMenu = 0;
                        }

                        menuSlot = levelTable[currentMenu][3];

                        computeLayout();
                    }
                    break;
                case -6:
                case -5:
                case 42:
                case 53: {
                    if (isKeyAllowed(pendingKey)) {
                        pendingKey = 0;
                        levelTable[currentMenu][3] = menuSlot;
                        int target = levelTable[currentMenu][menuSlot + 4];
                        // While a game is loaded, target 18 is sent to 10 unless a restart is
                        // under way.
                        if (gameLoaded && target == 18 && !isRestarting) {
                            target = 10;
                        }

                        // A target past the last table row is not a menu, and is handed back to
                        // the caller as the result.
                        if (target >= levelTable.length) {
                            return target;
                        }

                        // Column 0 of a target row selects the action. Type 1 returns the target,
                        // type 2 runs handleMenuAction, type 3 opens the submenu whose index is in
                        // column 2. For types 2 and 3 a zero in column 3 makes the entry do
                        // nothing.
                        switch (levelTable[target][0]) {
                            case 1:

                                if (levelTable[target][2] == 0) {
                                    break;
                                }

                                return target;
                            case 2:
                                if (levelTable[target][3] == 0) {
                                    break;
                                }

                                handleMenuAction(true, 53);

                                break;
                            case 3:

                                if (levelTable[target][3] == 0) {
                                    break;
                                }

                                // Leaving a submenu clears its stored slot, so it reopens at the
                                // top. Menu 0 keeps its stored slot.
                                if (currentMenu > 0) {
                                    levelTable[currentMenu][3] = 0;
                                }

                                currentMenu = levelTable[target][2];
                                if (gameLoaded && currentMenu == 3) {
                                    levelTable[currentMenu][3] = 1;
                                }

                                // Column 3 of a menu row holds the slot to reopen at. A value of
                                // zero or below on any menu but 0 starts the menu at slot 0.
                                if (currentMenu != 0 && levelTable[currentMenu][3] <= 0) {
                                    levelTable[currentMenu][3] = 0;
                                    menuSlot = 0;
                                } else {
                                    menuSlot = levelTable[currentMenu][3];
                                }

                                computeLayout();
                                if (currentMenu == 17) {
                                    showCredits();

                                    // The credits menu is moved up by half of maxLineWidth after
                                    // computeLayout.
                                    cellCenter -= maxLineWidth >> 1;
                                }
                                break;
                            default:
                                break;
                        }
                    } else {
                        if (gameInBackground) {
                            selectSlotIfValid(6);
                        }
                        pendingKey = 0;
                    }
                    break;
                }
                case -4:
                case 54:

                    handleMenuAction(true, -4);

                    pendingKey = 0;
                    break;
                case -3:
                case 52:

                    handleMenuAction(false, -3);

                    pendingKey = 0;
                    break;
                case -2:
                case 56:

                    mapWidth = 2;
                    focusColumn = menuSlot;
                    menuSlot++;
                    if (menuSlot >= levelTable[currentMenu][2]) {
                        menuSlot = 0;
                        extraRows = 0;
                    } else if (menuSlot - extraRows >= visibleCount) {
                        extraRows++;
                    }

                    // Every selection move restarts the icon offsets at remove(itemPadding), and
                    // the loop above then decays them back to zero.
                    for (int i = 0; i < iconIndices.length; i++) {
                        iconIndices[i] = remove(itemPadding);
                    }

                    if (autoSelect) {
                        showTextPage(menuSlot);
                    }

                    pendingKey = 0;
                    break;
                case -1:
                case 50:

                    mapWidth = -2;
                    focusColumn = menuSlot;
                    menuSlot--;
                    if (menuSlot < 0) {
                        // Wrapping to the last item scrolls so that it is the bottom visible row.
                        // With fewer items than visibleCount the offset is held at 0.
                        menuSlot = (byte) (levelTable[currentMenu][2] - 1);
                        extraRows = (byte) (menuSlot - visibleCount + 1);
                        if (extraRows < 0) {
                            extraRows = 0;
                        }
                    } else if (menuSlot < extraRows) {
                        extraRows--;
                    }

                    for (int i = 0; i < iconIndices.length; i++) {
                        iconIndices[i] = remove(itemPadding);
                    }

                    if (autoSelect) {
                        showTextPage(menuSlot);
                    }

                    pendingKey = 0;
                    break;
                default:
                    break;
            }

            if (NET_Lizard.instance != null) {
                NET_Lizard.instance.tick();
            }

            waitFrame(40L);
        }
    }

    private static void resetGame() {

        gameLoaded = true;
        sessionActive = false;
        clearImages();
        overlayImage = backgroundImage2 = null;
        buttonImages2 = null;

        fontImages = null;
        backgroundImage = null;
        logoImage2 = null;

        pauseAllowed = true;
        // The canvas stays on the loading screen until every resource step is done, and then moves
        // to the menu state 1.
        gameState = 5;
        showMessage(9, 0, screenHeight - titleHeight, screenWidth, titleHeight, strings[0][6]);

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

        loadPauseImage();

        advanceProgress(1);

        buildMenuOrder();

        loadButtonImagesFor(columnWidths);

        initParticles();

        // Both start values are set by remove(). confirmState is later read through getCount as
        // the sideways offset of the header label.
        confirmState = remove(fonts[defaultFontIndex].stringWidth(strings[14][0]));
        blinkPhase = remove(borderPx << 1);

        advanceProgress(1);

        pageCount = GameUtil.countPages(pageHeight, pageWidth);

        startGameIfIdle();

        advanceProgress(1);
        gameState = 1;

        resetDialog();
        pauseAllowed = false;
    }

    private static void moveCamera(int dx, int dy) {
        cursorMoved = true;
        cameraX += dx;
        cameraY += dy;
        if (cameraX < 0) {
            cameraX = 0;
        }
        // The upper checks run last, so with cols or rows of zero the coordinate ends at -1.
        if (cameraX >= cols) {
            cameraX = cols - 1;
        }
        if (cameraY < 0) {
            cameraY = 0;
        }
        if (cameraY >= rows) {
            cameraY = rows - 1;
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
        // dirty is cleared only when dragReady was set, so this check has to run before dragReady
        // is reset.
        if (dragReady) dirty = false;
        pendingTransition = false;
        dragReady = false;
        dragging = true;
        if (hasSaveData) keyHeld = false;
    }

    private static void enterTransition() {
        clearImages();

        pauseAllowed = true;

        previousState = gameState;

        gameState = 5;

        showMessage(4, 0, screenHeight - titleHeight, screenWidth, titleHeight, strings[0][6]);
        advanceProgress(1);

        KeyHandler.resetState();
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
        resetDialog();
        pauseAllowed = false;
    }

    public final void paint(Graphics graphics) {
        if (destroyed) {
            return;
        }
        try {
            // A negative bufferMode means undecided. It is settled on the first paint: a back
            // buffer is used only when prefersBackBuffer asks for one and the platform canvas is
            // not double-buffered already.
            if (bufferMode < 0) {
                bufferMode = 0;
                if (prefersBackBuffer() && !isDoubleBuffered()) {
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
                graphics.drawImage(bufferImage, 0, 0, 20);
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
        if (drawSystemScreen(graphics, 16777215, GameUtil.notices[0])) {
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
            if (Popup.drawIfShown(graphics)) {
                return;
            }
            if (KeyHandler.draw(graphics)) {
                return;
            }
            switch (gameState) {
                case 1:
                    if (gameInBackground) {
                        paintGame(graphics);
                    }
                    paintMenuPanel(graphics);
                    break;
                case 2:
                    paintGame(graphics);
                    break;
                case 3:
                    // At full fade nothing is drawn. Between 1 and 254 a black layer of that alpha
                    // goes over the picture.
                    if (fadeAlpha >= 255) {
                        break;
                    }
                    paintLogo(graphics);
                    if (fadeAlpha > 0 && fadeAlpha < 255) {
                        BaseCanvas.fillAlphaRect(graphics, 0, 0, screenWidth, screenHeight, 0, fadeAlpha);
                    }
                    break;
                case 4:
                    if (fadeAlpha >= 255) {
                        break;
                    }
                    fillBackground(graphics, 0, 0, screenWidth, screenHeight, 2864871);
                    if (fadeAlpha > 0 && fadeAlpha < 255) {
                        BaseCanvas.fillAlphaRect(graphics, 0, 0, screenWidth, screenHeight, 0, fadeAlpha);
                    }
                    break;
                case 5:
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    paintLoading(graphics);
                    break;
                case 6:
                    paintDialog(graphics);
                    break;
                case 12:
                    fillBackground(graphics, 0, 0, screenWidth, screenHeight, 2864871);
                    paintInfoPage(graphics);
                    if (isTapped(0, 0, screenWidth, screenHeight)) {
                        pendingKey = 53;
                        tapConfirmed = true;
                    }
                    break;
                case 13:
                    drawTextLines(graphics);
                    break;
                case 14: {
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    paintBackground(graphics);
                    int fontIndex = resolveSlot(activeFontIndex);
                    int lineHeight = fonts[fontIndex].getHeight();
                    int spacing = fonts[fontIndex].lineSpacing;
                    int length = messageLines.length;
                    int offsetX = 0;
                    // Panel height covers every line with its spacing, one extra spacing and a
                    // margin above and below. With lineHeight 12, spacing 2, 3 lines and margin 4
                    // it is 14 * 3 + 2 + 8 = 52.
                    int panelHeight = (lineHeight + spacing) * length + spacing + (margin << 1);
                    int offsetY = 0;
                    // Subtraction binds tighter than the shift, so this centres the panel: (320 -
                    // 52) >> 1 = 134.
                    int panelY = screenHeight - panelHeight >> 1;
                    drawPanel(graphics, 0, panelY, screenWidth, panelHeight);
                    int textTop;
                    // Anchor 3 centres text on the point, so the first line sits half a line below
                    // the panel's text top.
                    int lineY = (textTop = panelY + (margin + spacing)) + (lineHeight >> 1);
                    for (int line = 0; line < length; line++) {
                        fonts[fontIndex].drawString(graphics, messageLines[line], centerX, lineY, 3);
                        lineY += lineHeight + spacing;
                    }
                    break;
                }
                case 15:
                    if (strings != null) {
                        paintMessageScreen(graphics, strings[0][8]);
                    }
                    break;
                case 16: {
                    graphics.setColor(0);
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                    int barWidth;
                    // The splash and bar are drawn only while the width from loadProgress is above
                    // zero and narrower than the screen.
                    if ((barWidth = getCount(loadProgress)) > 0 && barWidth < screenWidth) {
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
                        graphics.drawImage(logoImage, centerX, centerY, 3);
                    }
                    if (fadeAlpha > 0 && fadeAlpha < 255) {
                        BaseCanvas.fillAlphaRect(graphics, centerX - (logoWidth >> 1), centerY - (logoHeight >> 1),
                                logoWidth, logoHeight, 0, fadeAlpha);
                    }
                    break;
                }
                case 17: {
                    fillBackground(graphics, 0, 0, screenWidth, screenHeight, 2864871);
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
                    int rowY = centerY;
                    // Anchor 6 for icon and text is VCENTER | LEFT.
                    fillTranslucentRect(graphics, 0, rowY - (rowHeight >> 1), screenWidth, rowHeight, 0, 192);
                    fonts[fontIndex].drawString(graphics, strings[8][0], centerX, rowY, 3);
                    int index = 0;
                    while (index < statusIcons.length) {
                        // Row 0 is never drawn as an entry. Row 1 falls through to the default
                        // drawing only when optionOneVisible is set, and every index still moves
                        // rowY down by two row heights.
                        switch (index) {
                            case 0:
                                break;
                            case 1:
                                if (!optionOneVisible) {
                                    break;
                                }
                            default: {
                                fillTranslucentRect(graphics, 0, rowY - rowHeight, screenWidth, rowHeight << 1, 0, 192);
                                int textWidth = fonts[fontIndex].stringWidth(strings[8][index + 1]);
                                // The shift applies to the whole sum, so icon, one digit's gap and
                                // text are centred together as a group.
                                int rowX = centerX - (iconWidth + digitWidth + textWidth >> 1);
                                graphics.drawImage(statusIcons[index], rowX, rowY, 6);
                                fonts[fontIndex].drawString(graphics, strings[8][index + 1],
                                        rowX + iconWidth + digitWidth, rowY, 6);
                                break;
                            }
                        }
                        index++;
                        rowY += rowHeight << 1;
                    }
                    if (isTapped(0, 0, screenWidth, screenHeight)) {
                        pendingKey = 53;
                        tapConfirmed = true;
                    }
                    break;
                }
                case 18:
                    paintGame(graphics);
                    paintGameOverlay(graphics);
                    break;
                case 19:
                    paintStatusScreen(graphics);
                    break;
                default:
                    break;
            }
            if (showDebugInfo) {
                graphics.setColor(16711680);
                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.drawString(new StringBuffer().append("P: ").append(drawTime).toString(), 0, 0, 20);
                graphics.drawString(new StringBuffer().append("M: ").append(memoryUsed).toString(), 0, 20, 20);
                updateDebugStats();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void paintLoading(Graphics graphics) {
        if (loadingPhase == 0 && dialogText != null) {
            graphics.setColor(0);
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            fonts[defaultFontIndex].drawString(graphics, dialogText, screenWidth >> 1,
                    screenHeight - fonts[defaultFontIndex].getHeight() - fonts[defaultFontIndex].getHeight(), 17);
            return;
        }
        // While pauseAllowed is set only the bar rectangle is repainted. resetGame and
        // enterTransition set it for the whole time they load.
        if (pauseAllowed) {
            graphics.setClip(progressBarX, progressBarY, progressBarWidth, progressBarHeight);
            graphics.setColor(16777215);
            graphics.fillRect(progressBarX, progressBarY, progressBarWidth, progressBarHeight);
            graphics.setColor(7983473);
            graphics.fillRect(progressBarX, progressBarY, progressFill, progressBarHeight);
            return;
        }
        int offset = 0;
        int lineHeight = fonts[defaultFontIndex].getHeight();
        // The level intro is drawn on one frame only. The images, text and flag are released
        // straight after, and later frames redraw just the sidebar below the header while the
        // intro picture stays in place.
        if (showLevelIntro) {
            graphics.setColor(1216492);
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            paintBackground(graphics);
            paintEdgeForIndex(graphics, 0);
            fonts[defaultFontIndex].drawString(graphics, dialogText, screenWidth - margin, headerHeight >> 1, 10);
            // Level numbers are shown from 1 although levelOrder holds them from 0.
            String levelLabel = new StringBuffer().append(strings[0][4]).append(" ").append(levelOrder[levelIndex] + 1)
                    .toString();
            int buttonWidth = fonts[defaultFontIndex].stringWidth(levelLabel) + (margin << 1);
            int labelHeight = buttonHeight > 0 ? buttonHeight : lineHeight;
            // The button is centred in the area right of the sidebar. With a 240-wide screen and a
            // 40-wide sidebar it lands at 40 + 100 = 140.
            int buttonX = sidebarWidth > 0 ? sidebarWidth + (screenWidth - sidebarWidth >> 1) : screenWidth >> 1;
            int buttonY = screenHeight - (labelHeight << 1);
            drawButton(graphics, buttonX, buttonY, buttonWidth, labelHeight, true);
            fonts[defaultFontIndex].drawString(graphics, levelLabel, buttonX, buttonY, 3);
            backgroundImage = null;
            dialogText = null;
            showLevelIntro = false;
            buttonImages2 = null;
            levelImages = null;
        }
        graphics.setClip(0, headerHeight, screenWidth, screenHeight - headerHeight);
        int barWidth = sidebarWidth;
        // The fill grows upward from the bottom edge by progressFill pixels.
        int fillTop = screenHeight - progressFill;
        graphics.setColor(0);
        graphics.fillRect(0, headerHeight, barWidth, screenHeight);
        graphics.setColor(4836351);
        graphics.fillRect(0, fillTop, barWidth, screenHeight);
        int textHeight = lineHeight << 1;
        int textX = barWidth >> 1;
        if (fontImages != null && fontImages[1] != null) {
            // Subtraction binds before the shift, so the label is centred over the tile: (barWidth
            // - width) / 2.
            textX = barWidth - fontImages[1].getWidth() >> 1;
        }
        int textY;
        // The percent label follows the top of the fill but never rises closer to the header than
        // half its own height.
        if ((textY = fillTop - (textHeight >> 1)) < headerHeight + (textHeight >> 1)) {
            textY = headerHeight + (textHeight >> 1);
        }
        fonts[defaultFontIndex].drawString(graphics, new StringBuffer().append(progressPercent).append("%").toString(),
                textX, textY, 3);
        if (fontImages != null) {
            int imageY = screenHeight;
            if (fontImages[0] != null) {
                // Anchor 40 is BOTTOM | RIGHT, so images hang with their right edge on the sidebar
                // edge. The cap goes at the bottom and the tile repeats upward until it passes the
                // header.
                graphics.drawImage(fontImages[0], barWidth, imageY, 40);
                imageY -= progressCapHeight;
            }
            if (fontImages[1] != null) {
                int height = fontImages[1].getHeight();
                // tiles the bar image upwards to the header
                for (; imageY >= headerHeight; imageY -= height) {
                    graphics.drawImage(fontImages[1], barWidth, imageY, 40);
                }
                return;
            }
        }
    }
}
