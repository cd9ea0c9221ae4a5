/*
 * Static state and drawing for a tile-based game screen on Java ME. Each frame, the paint helpers
 * build the two-column menu grid, the soft-key panels at the bottom corners and a result dialog
 * drawn over the previous screen. They crop sprite sheets by saving the caller's clip, narrowing
 * it, drawing and restoring it. The same paint code turns touches inside set rectangles into a
 * pendingKey value and input flags. Other methods fill bonusTable from free unitTable cells with
 * weighted random types, allocate the path-finding grids, format times and pause play when the
 * screen is hidden. All state is static and shared between these methods, so glyphWidths must be
 * built before pickRandomIndex reads it.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseCanvas implements Runnable {
    public static int activeIndex;
    /**
     * Rows describe board cells: column 0 is the unit type (0 means empty), and columns 1 and 2
     * are passed to hasBonusAt to check that cell for a bonus.
     */
    public static int[][] unitTable;
    public static boolean soundEnabled;
    public static byte buttonFontIndex;
    public static byte fontIndex2;
    public static boolean vibrationEnabled;
    public static boolean lightEnabled;
    public static final int[] levelSizes;
    public static final int[] levelTimes;
    public static final int[] levelScores;
    public static String playerName;
    public static int levelIndex;
    public static int activeLevel;
    public static int patternCount;
    public static int levelWidth;
    public static int levelHeight;
    public static int startX;
    public static int startY;
    public static boolean levelLoaded;
    public static int cursorX;
    public static int cursorY;
    public static int moveCount;
    public static int[][] levelGrid;
    public static int[] frameCounts;
    public static int[] columnWidths;
    public static int[] rowHeights;
    public static int[] glyphWidths;
    public static int arrowOffset;
    public static boolean menuOpen;
    public static boolean ignoreHide;
    public static boolean animating2;
    public static boolean dimBackground;
    public static boolean busy;
    /**
     * Bonus records, each cellFieldCount ints wide. Only the first ammo rows are in use: [0] is
     * the type, [5] the key searched by findRecordByKey, [8] a random -1 or 1 and [11] set to 1 on
     * spawn.
     */
    public static int[][] bonusTable;
    /**
     * Number of used rows in bonusTable, and the index where spawnUnits writes the next record.
     */
    public static int ammo;
    public static Image[] tileImages;
    /**
     * Reused by formatTime on every call, so each returned string is built in this one buffer.
     */
    public static StringBuffer timeBuffer;
    public static int[] lastScores;
    public static int[] closedList;
    public static int GAME_LEFT;
    public static int bonusAnim;
    public static int scrollSpeed;
    public static int heightCache;
    public static int countB;
    public static int[] activeFlags;
    public static int cellFieldCount;
    public static boolean pausedByHide;
    public static int[] fontCounts;
    public static int borderPad;
    public static int[][] distanceMap;
    /**
     * Fixed-point threshold below which the eased offsets in drawSidePanels snap to zero.
     */
    public static int epsilon;
    public static BitmapFont[] fonts;
    public static boolean playing;
    public static int[] subMenu;
    private static int screenHeight;
    public static int[] minuteDigits;
    public static int[] secondDigits;
    public static int animFrame;
    public static int animStep;
    public static int pendingKey;
    public static int dialogHeight;
    public static int currentFont;
    public static String[] lines;
    public static int[] lineHeights;
    public static int dialogX;
    public static int innerWidth;
    public static int contentX;
    public static int contentY;
    public static int boxX;
    public static int boxY;
    public static boolean gameActive;
    public static boolean hidden;
    public static int[][] pathDist;
    public static int boardWidth;
    public static byte layoutMode;
    public static byte state;
    public static byte prevState;
    public static int[][] pathBuffer;
    public static int minButtonHeight;
    public static int bestProgress;
    public static Image iconB;
    public static Image icon;
    public static int bottomPadding;
    public static int tilePad;
    public static int softW;
    public static int offsetX;
    public static int buttonHeight2;
    public static int hideState;
    public static int[] frameBorderHeights;
    public static int[] columnOffsets;
    public static int[] mapTileCol;
    public static int[] mapTileRow;
    public static int[] mapTileId;
    public static int[] mapTileDx;
    public static int[] mapTileDy;
    /**
     * Set when a platform request succeeds and cleared to 0 by hideNotify.
     */
    public static long launchTime;
    public static String[] itemNames;
    public static int iconGap;
    public static Image bannerImage;
    public static int bannerHeight;
    public static int bannerWidth;
    public static int listTop;
    public static int listBottomEdge;
    public static int headingHeight;
    public static int itemSpan2;
    public static int listHeight2;
    public static int itemGap;
    public static int innerPad;
    public static int visibleRows;
    public static int totalRows;
    public static int firstRow;
    public static int listRemainder;
    public static int listOffsetY;
    public static String[][] helpText;
    public static Thread gameThread;
    private static long pauseTime;
    public static int cursorIndex;
    public static boolean selectionMade;
    public static boolean downHeld;
    private static int screenWidth;
    private static int centerX;
    public static int buttonGap;

    /**
     * Draws one strip of a vertical sprite sheet, each strip bottomPadding pixels tall, in a softW
     * by bottomPadding box at (xx, yy). The image is shifted up by count strips so only strip
     * count shows through the clip. For example, count 2 with bottomPadding 20 draws the image 40
     * px higher, which exposes sheet rows 40 to 59. If icon is missing, iconB is used even when
     * the alternate image is asked for.
     */
    private static void drawTileStack(Graphics g, int count, int xx, int yy, boolean altImage) {
        if (iconB == null) return;
        if (altImage && icon == null) altImage = false;
        int nx = g.getClipX();
        int ny = g.getClipY();
        int nw = g.getClipWidth();
        int nh = g.getClipHeight();
        int powerUpDeltaY = 0;
        for (int i = 0; i < count; i++)
            powerUpDeltaY += bottomPadding;
        // Draws only when setClipRect reports true, and the caller's clip is restored whether or
        // not the draw happens.
        if (setClipRect(g, xx, yy, softW, bottomPadding, nx, ny, nw, nh))
            g.drawImage(altImage ? icon : iconB, xx, yy - powerUpDeltaY, Graphics.LEFT | Graphics.TOP);
        g.setClip(nx, ny, nw, nh);
    }

    /**
     * Draws the left and right soft-key panels. A negative index skips that side. Each index picks
     * a sprite strip, or a label row when no icon sheet is loaded. The slide offsets buttonHeight2
     * and offsetX are eased toward zero here, so calling this once per frame animates them.
     */
    public static void drawSidePanels(Graphics g, int softIdxL, int softIdxR) {
        if (busy) return;
        if (buttonHeight2 != 0) {
            // Removes a quarter of the 8.8 offset each frame. For example, 1024 becomes 768, then
            // 576, then 432, and it shrinks geometrically until the epsilon check zeroes it.
            buttonHeight2 -= shiftSigned(buttonHeight2, 2);
            if (buttonHeight2 < epsilon && buttonHeight2 > -epsilon)
                buttonHeight2 = 0;
        }
        if (offsetX != 0) {
            offsetX -= shiftSigned(offsetX, 2);
            if (offsetX < epsilon && offsetX > -epsilon)
                offsetX = 0;
        }
        // Resets the clip to the full screen because callers may leave a narrower clip, such as
        // the list area.
        g.setClip(0, 0, screenWidth, screenHeight);
        int por2x40 = 0;
        int y = screenHeight - bottomPadding;
        boolean hasIcon = false;
        int x = softIdxL;
        // While playing with countB at 20 or more, both panels are pushed down by countB - 20
        // pixels.
        if (playing) {
            if (countB >= 20)
                por2x40 = countB - 20;
        }
        if (x >= 0) {
            // A positive activeFlags[0] selects the alternate image for the left panel, but only
            // if that image exists.
            if (activeFlags[0] > 0 && icon != null) hasIcon = true;
            if (iconB != null)
                drawTileStack(g, x, -fromFixed(offsetX), y + fromFixed(buttonHeight2) + por2x40, hasIcon);
            else {
                // In state 3 both sides show helpText[0][2]. Otherwise row 9 of helpText is
                // indexed by the panel index.
                String halfMenuUtilParam = state == 3 ?
                        helpText[0][2] : helpText[9][x];
                // The box is 10 px wider and taller than the text, which leaves the 5 px inset
                // used when drawing the string.
                int ppx = fonts[fontIndex2].stringWidth(halfMenuUtilParam) + 10;
                int ppy = fonts[fontIndex2].getHeight() + 10;
                fillBox(g, 0, screenHeight - ppy + por2x40, ppx, ppy, 0xFFFFFF, 0xC0);
                g.setColor(0xFF);
                g.drawRect(0, screenHeight - ppy + por2x40, ppx - 1, ppy - 1);
                fonts[fontIndex2].drawString(g, halfMenuUtilParam, 5, screenHeight - 5 + por2x40, Graphics.BOTTOM | Graphics.LEFT);
            }
            // The tap zone is twice softW wide and one strip tall at the bottom-left. A hit stores
            // -6 as the pending key.
            if (isTapInRect(0, y, softW << 1, bottomPadding)) {
                pendingKey = -6;
                downHeld = true;
            }
        }
        boolean hasIconRight = false;
        int rightIndex = softIdxR;
        if (softIdxR >= 0) {
            if (activeFlags[1] > 0 && icon != null) hasIconRight = true;
            if (iconB != null)
                drawTileStack(g, rightIndex, screenWidth - softW + fromFixed(offsetX), y + fromFixed(buttonHeight2) + por2x40, hasIconRight);
            else {
                String halfMenuUtilParam = state == 3 ? helpText[0][2] : helpText[9][rightIndex];
                int ppx = fonts[fontIndex2].stringWidth(halfMenuUtilParam) + 10;
                int ppy = fonts[fontIndex2].getHeight() + 10;
                fillBox(g, screenWidth - ppx, screenHeight - ppy + por2x40, ppx, ppy, 0xFFFFFF, 0xC0);
                g.setColor(0xFF);
                g.drawRect(screenWidth - ppx, screenHeight - ppy + por2x40, ppx - 1, ppy - 1);
                fonts[fontIndex2].drawString(g, halfMenuUtilParam, screenWidth - 5, screenHeight - 5 + por2x40, Graphics.BOTTOM | Graphics.RIGHT);
            }
            // This is the mirror tap zone at the bottom-right, and a hit stores -7 as the pending
            // key.
            if (isTapInRect(screenWidth - (softW << 1), y, softW << 1, bottomPadding)) {
                pendingKey = -7;
                downHeld = true;
            }
        }
    }

    /**
     * Draws frame id from a sprite atlas. The frame's screen box is (x1 + mapTileDx, y1 +
     * mapTileDy) with size columnOffsets by frameBorderHeights. The image is placed so the atlas
     * point (mapTileCol, mapTileRow) lands on the box's top-left corner. Id 0, an out-of-range id
     * or a negative mapTileId draws nothing.
     */
    private static void drawSprite(Graphics g, int id, int x1, int y1, Image img) {
        if (id == 0 || id >= mapTileId.length)
            return;
        if (mapTileId[id] < 0) return;
        int align = Graphics.TOP | Graphics.LEFT;
        if (img == null) return;
        int oldX = g.getClipX();
        int oldY = g.getClipY();
        int oldWidth = g.getClipWidth();
        int oldHeight = g.getClipHeight();
        x1 += mapTileDx[id];
        y1 += mapTileDy[id];
        int w = columnOffsets[id], h = frameBorderHeights[id];
        int x = x1, y = y1;
        // A quick rejection against the screen bounds runs before the box is cut to the current
        // clip.
        if (x >= screenWidth || y >= screenHeight) return;
        if (x + w < 0 || y + h < 0) return;
        // Manual intersection with the caller's clip. For example, a clip starting at x 0 and a
        // box at x -5 with width 20 becomes x 0 with width 15.
        if (x < oldX) {
            w -= (oldX - x);
            x = oldX;
        }
        if (y < oldY) {
            h -= (oldY - y);
            y = oldY;
        }
        if ((x + w) > (oldX + oldWidth)) w = oldX + oldWidth - x;
        if ((y + h) > (oldY + oldHeight)) h = oldY + oldHeight - y;
        if (w <= 0 || h <= 0) return;
        g.setClip(x, y, w, h);
        g.drawImage(img, x1 - mapTileCol[id], y1 - mapTileRow[id], align);
        g.setClip(oldX, oldY, oldWidth, oldHeight);
    }

    /**
     * Draws banner frame number frame from a vertical strip sheet with frames bannerHeight tall,
     * centred vertically on y.
     */
    private static void drawBanner(Graphics g, int frame, int x, int y) {
        if (bannerImage == null) return;
        int oldX = g.getClipX();
        int oldY = g.getClipY();
        int oldW = g.getClipWidth();
        int oldH = g.getClipHeight();
        int dx = 0;
        for (int i = 0; i < frame; i++) dx += bannerHeight;
        y -= (bannerHeight >> 1);
        if (setClipRect(g, x, y, bannerWidth, bannerHeight, oldX, oldY, oldW, oldH))
            g.drawImage(bannerImage, x, y - dx, Graphics.LEFT | Graphics.TOP);
        g.setClip(oldX, oldY, oldW, oldH);
    }

    /**
     * Paints the menu screen. It fills the screen black, paints the scene for layout modes 3 and
     * 4, then draws two tile layers. On top it draws a scrolling two-column grid of buttons, the
     * bonus overlay and the right soft-key panel.
     */
    private static void drawMainMenu(Graphics g) {
        g.setColor(0x000000);
        g.setClip(0, 0, screenWidth, screenHeight);
        g.fillRect(0, 0, screenWidth, screenHeight);
        int fontH = fonts[fontIndex2].getHeight();
        switch(layoutMode) {
            case 3:
            case 4:
                paintScene(g);
                break;
            default:
                break;
        }
        drawTileLayer(g, 0);
        drawTileLayer(g, 1);
        int margin = headingHeight;
        // Fits two buttons and three margins across the screen. For example, width 240 and
        // headingHeight 10 give (240 - 20 - 10) >> 1 = 105.
        int buttonSize = (screenWidth - (margin << 1) - margin) >> 1;
        int minSize = fonts[fontIndex2].stringWidth("00:00") + iconGap + bannerWidth + headingHeight;
        // If a button cannot hold a time string, a banner and padding, it is widened to that
        // minimum, capped at half the screen, and the leftover width is split into three margins.
        // For example, width 176 with a minimum of 100 caps at 88 and gives margin 0.
        if (buttonSize < minSize) {
            buttonSize = minSize;
            if (minSize > (screenWidth >> 1)) buttonSize = screenWidth >> 1;
            margin = (screenWidth - (buttonSize << 1)) / 3;
        }
        
        int y = listOffsetY;
        if (subMenu != null) {
            int yy = subMenu[0];
            // A zero header height defaults to twice the font height, so after halving, the
            // caption is centred one font height down.
            if (yy == 0) yy = (fontH << 1);
            fonts[fontIndex2].drawString(g, helpText[16][playing ? 0 : 1],
                    screenWidth - borderPad + fromFixed(heightCache),
                    yy >> 1, Graphics.RIGHT | Graphics.VCENTER);
        }
        int rowFontH = fonts[fontIndex2].getHeight();
        // Scroll arrows appear only when some rows do not fit.
        if (visibleRows < totalRows) {
            // Draw scroll arrows.
            drawWipeAt(g, 0, rowFontH + (arrowOffset >> 1), listTop, true);
            drawWipeAt(g, 1, rowFontH + (arrowOffset >> 1), listBottomEdge, true);
        }
        
        // Limits drawing to the list area so rows scrolled out of view are cut off.
        g.setClip(0, listOffsetY, screenWidth, listHeight2);
        // Finds the centre of the first row, including the fixed-point scroll remainder. It then
        // steps back one row pitch for each row above firstRow.
        y += (itemSpan2 + (itemGap >> 1) + fromFixed(listRemainder)) + innerPad;
        for (int k = 0; k < firstRow; k++) y -= (itemSpan2 + itemGap);
        
        int nTimes2 = totalRows;
        
        // Every row is drawn each frame, and the list clip hides the ones outside the visible
        // area.
        for (int i = 0; i < nTimes2; i++) {
            for (int j = 0; j < 2; j++) {
                int x;
                if (j == 0) {
                    x = margin + (buttonSize >> 1);
                } else {
                    x = screenWidth - margin - (buttonSize >> 1);
                }
                drawButton(g, x, y, buttonSize, itemGap, false);
                // Moves x from the button centre to its left edge plus half a heading of padding,
                // where the banner and text start.
                x = x - (buttonSize >> 1) + (headingHeight >> 1);
                // Draw banners
                if (bannerImage != null) {
                    // The banner frame and item index both count cells row by row: row i, column j
                    // gives i*2 + j.
                    drawBanner(g, (i << 1) + j, x, y);
                    x += iconGap + bannerWidth;
                }
                String itemNameOrU;
                // Cell 0 shows the number in cursorIndex instead of a name from itemNames.
                if (((i << 1) + j) == 0)
                    itemNameOrU = cursorIndex + "";
                else
                    itemNameOrU = itemNames[(i << 1) + j];
                fonts[fontIndex2].drawString(g, itemNameOrU, x, y, Graphics.VCENTER | Graphics.LEFT);
            }
            y += itemSpan2 + itemGap;
        }
        // Restores the full clip before drawing the overlays that lie outside the list.
        g.setClip(0, 0, screenWidth, screenHeight);
        drawBonus(g);
        drawSidePanels(g, -1, 3);
    }

    /**
     * Runs one update of the game object with state temporarily set to 15, then puts the previous
     * state back. Any exception is swallowed, so the previous state is restored even when the
     * update fails.
     */
    private static void suspendNetwork() {
        byte modePrev = state;
        state = 15;
        try {
            NET_Lizard.game.update();
        } catch(Exception e) {}
        state = modePrev;
    }

    /**
     * Draws a full-width bar one pixel above the bottom edge, font height plus 6 tall, with the
     * title centred and 3 px of padding. It is translucent when dimBackground is set, otherwise
     * opaque black.
     */
    private static void drawTitleBar(Graphics g, String title) {
        byte vFont = fontIndex2;
        int h = fonts[vFont].getHeight() + 6;
        int y = screenHeight - h - 1;
        int w = screenWidth;
        if (dimBackground) {
            fillBox(g, 0, y, w, h, 0x000000, 0xA0);
        } else {
            g.setColor(0x000000);
            g.fillRect(0, y, w, h);
        }
        fonts[vFont].drawString(g, title, centerX, y + fonts[vFont].getHeight() + 3,
                Graphics.BOTTOM | Graphics.HCENTER);
    }

    /**
     * Paints the screen of prevState underneath by swapping state around a paintScreen call. It
     * then draws a dialog shifted by GAME_LEFT + bonusAnim, with one centred text line per entry
     * in lines and a button or soft-key panels below.
     */
    private static void drawScoreScreen2(Graphics g) 
    {
        byte modePrev = state;
        state = prevState;
        NET_Lizard.game.paintScreen(g);
        state = modePrev;

        drawPanel(g, boxX + GAME_LEFT + bonusAnim,
                      boxY, dialogX, dialogHeight);
        int x = contentX + (innerWidth >> 1) + GAME_LEFT + bonusAnim, y = contentY;
        // y advances by lineHeights[i] even for null lines, so a null entry leaves an empty gap of
        // that height.
        for (int i = 0; i < lines.length; y += lineHeights[i], i++) {
            if (lines[i] == null) continue;
            String str = lines[i];
            if (animating2 && i == 0) {
                drawItem(g, 1, animFrame, animStep, x, y + (lineHeights[i] >> 1));
                animStep++;
                if (animStep >= frameCounts[animFrame])
                    animStep = 0;
            } else if (menuOpen && str.startsWith("00000")) {
                drawLabel(g, Integer.toString(bestProgress), x, y + (lineHeights[i] >> 1), Graphics.HCENTER | Graphics.VCENTER);
            } else {
                fonts[currentFont].drawString(g, str, x, y + (lineHeights[i] >> 1), Graphics.HCENTER | Graphics.VCENTER);
            }
        }

        String str = helpText[0][11];
        final int fontIndex = resolveSlot(buttonFontIndex);
        int w = fonts[fontIndex].stringWidth(str) + (borderPad << 1);
        int h = fonts[fontIndex].getHeight();
        // The button is at least minButtonHeight tall however small the font is.
        if (h < minButtonHeight) h = minButtonHeight;
        y += buttonGap + (h >> 1);
        x = boxX + (dialogX >> 1) + GAME_LEFT + bonusAnim;
        
        // With the menu open, the dialog shows both soft-key panels instead of a button, and a tap
        // on the dialog stores -7.
        if (menuOpen) {
            drawSidePanels(g, 0, 1);
            if (isTapInRect(boxX, boxY, dialogX, dialogHeight)) {
               pendingKey = -7;
               downHeld = true;
            }
            return;
        }

        drawButton(g, x, y, w, h, true);

        fonts[fontIndex].drawString(g, str, x, y, Graphics.HCENTER | Graphics.VCENTER);
        // A tap anywhere on the dialog stores 53, the MIDP key code for '5', and marks a
        // selection.
        if (isTapInRect(boxX, boxY, dialogX, dialogHeight)) {
            pendingKey = 53;
            selectionMade = true;
        }
    }

    /**
     * Fills a translucent rectangle using the BaseCanvas routine when dimBackground is set, and
     * the MathUtil routine otherwise.
     */
    private static void fillBox(Graphics g, int x, int y, int w, int h, int rgb, int a) {
        if (dimBackground) {
            BaseCanvas.fillTranslucentRect(g, x, y, w, h, rgb, a);
        } else {
            MathUtil.fillTranslucentRect(g, x, y, w, h, rgb, a);
        }
    }

    /**
     * Allocates fresh search arrays sized to the map on every call, then runs findPath. Cells with
     * a positive value get step cost 0 and all others get 10. The map needs at least one row
     * because the width is read from map[0].
     */
    private static void initPathMap(int[][] map, int startX, int startY, int endX, int endY) {
        if (map == null) return;
        int mapH = map.length;
        int mapW = map[0].length;
        distanceMap = new int[mapH][mapW];
        pathDist = new int[mapH][mapW];
        int n = mapW * mapH;
        lastScores = new int[n];
        closedList = new int[n];
        pathBuffer = new int[n][2];
        for (int y = 0; y < mapH; y++) {
            for (int x = 0; x < mapW; x++) {
                if (map[y][x] > 0) {
                    pathDist[y][x] = 0;
                } else {
                    pathDist[y][x] = 10;
                }
            }
        }
        findPath(startX, startY, endX, endY);
    }

    private static void startPlaying() {
        gameActive = false;
        playing = true;
        Session.start();
    }

    /**
     * Resets the view and target and clears all input, including pendingKey, so no key press
     * carries over into the restarted level.
     */
    private static void restartLevel() {
        Controller.resetView(0, screenHeight);
        Controller.setTarget(null);
        clearInputFlags();
        pendingKey = 0;
    }

    /**
     * Asks the platform to open playerName. On success it records the launch time. On failure it
     * shows texts[9][0] followed by the request string, and an error while showing that message is
     * also ignored.
     */
    private static void openUrl() {
        try {
            NET_Lizard.midlet.platformRequest(playerName);
            launchTime = System.currentTimeMillis();
        } catch (Exception e) {
            try {
                Controller.showMessage(null, new StringBuffer().append(Controller.texts[9][0]).append(playerName).toString());
            } catch (Exception ee) {
            }
        }
    }

    /**
     * Besides resetting the view and input, this drops the background and the tileImages
     * reference.
     */
    private static void resetGame() {
        beginTransition();
        Controller.resetView(0, screenHeight);
        Controller.setBackground((Image) null);
        Controller.clear();
        clearInputFlags();
        pendingKey = 0;
        tileImages = null;
    }

    private static void stopAudio() {
        Session.stop();
    }

    /**
     * Makes this canvas current and starts gameThread. A Thread can be started only once, so a
     * second call with the same thread throws IllegalThreadStateException.
     */
    public final void activate() {
        Display.getDisplay(NET_Lizard.midlet).setCurrent(this);
        gameThread.start();
    }

    /**
     * Adds up to kind new bonus records on randomly chosen free cells. A free cell has type 0 and
     * no bonus. Each chosen cell's row is copied into bonusTable at index ammo, and then its type,
     * a random sign and a flag are set. For example, asking for 7 with 5 free cells spawns 5.
     */
    private static void spawnUnits(int kind, int tagCount) {
        flushRowQueue(tagCount);
        int slots = countFreeSlots();
        if (slots == 0) return;
        if (kind > slots) kind = slots;
        int[] orig = new int[slots];
        int os = 0;
        // Uses the same test as countFreeSlots, so exactly slots indices are written into orig.
        for (int i = 0; i < unitTable.length; i++) {
            if (!hasBonusAt(unitTable[i][1], unitTable[i][2]) && unitTable[i][0] == 0)
                orig[os++] = i;
        }
        int[] order = shuffledCopy(orig.length, orig);
        if (bonusTable == null) bonusTable = new int[kind][cellFieldCount];
        int n2 = ammo + kind;
        // Grows bonusTable when needed, copying only the first ammo rows because later rows are
        // unused.
        if (n2 > bonusTable.length) {
            int[][] grown = new int[n2][cellFieldCount];
            for (int i = 0; i < ammo; i++) System.arraycopy(bonusTable[i], 0, grown[i], 0, cellFieldCount);
            bonusTable = grown;
        }
        int[] iarr = new int[kind];
        for (int i = 0; i < kind; i++) {
            // Passes the partly filled iarr, so types already picked in this batch count against
            // the one-at-a-time limit for types 9 and 12. Unfilled entries are 0.
            iarr[i] = pickRandomIndex(iarr);
        }
        for (int i = 0; i < slots; i++) {
            if (i >= kind) break;
            int idx = order[i];
            System.arraycopy(unitTable[idx], 0, bonusTable[ammo], 0, cellFieldCount);
            bonusTable[ammo][0] = iarr[i];
            bonusTable[ammo][8] = MathUtil.randomInt(0, 1) == 0 ? -1 : 1;
            bonusTable[ammo][11] = 1;
            ammo++;
        }
    }

    private static int getMaxLevel() {
        return bestProgress;
    }

    private static int countMatching(int type, int[] recently) {
        int count = 0;
        for (int j = 0; j < unitTable.length; j++)
            if (unitTable[j][0] == type) count++;
        for (int j = 0; j < recently.length; j++)
            if (recently[j] == type) count++;
        return count;
    }

    private static int countFreeSlots() {
        int i = 0;
        for (int j = unitTable.length - 1; j >= 0; j--) {
            if (!hasBonusAt(unitTable[j][1], unitTable[j][2])
                    && unitTable[j][0] == 0) {
                i++;
            }
        }
        return i;
    }

    /**
     * Counts resources named prefix0, prefix1 and so on, where each index counts if any of the
     * four audio extensions exists. It stops at the first gap. For example, prefix0.mid and
     * prefix1.mp3 present with nothing for 2 gives 2.
     */
    private static int countTracks(String prefix) {
        int i = 0;
        while (MathUtil.resources.sizeOf(new StringBuffer().append(prefix).append(i).append(".mid").toString()) > 0
                || MathUtil.resources.sizeOf(new StringBuffer().append(prefix).append(i).append(".amr").toString()) > 0
                || MathUtil.resources.sizeOf(new StringBuffer().append(prefix).append(i).append(".mp3").toString()) > 0
                || MathUtil.resources.sizeOf(new StringBuffer().append(prefix).append(i).append(".wav").toString()) > 0)
            i++;
        return i;
    }

    /**
     * Searches the used bonus records from newest to oldest for column 5 equal to key, and returns
     * -1 if none matches.
     */
    private static int findRecordByKey(int key) {
        for (int i = ammo - 1; i >= 0; i--)
            if (bonusTable[i][5] == key) return i;
        return -1;
    }

    private static int sizeOrDefault(Image img, int size) {
        if (img == null) return fonts[fontIndex2].getHeight();
        return size;
    }

    /**
     * Without an image the width comes from the current font. With an image, each of the n
     * characters is sizeOrDef wide with padding between them, giving n*size + (n-1)*padding. For
     * example, 3 characters of size 8 with padding 2 give 28.
     */
    private static int textWidth(String text, Image img, int sizeOrDef, int padding) {
        if (text == null) return 0;
        int n = text.length();
        if (n <= 0) return 0;
        if (img == null) return fonts[fontIndex2].stringWidth(text);
        int v = -padding;
        for (int i = 0; i < n; i++)
            v += (sizeOrDef + padding);
        return v;
    }

    // Converts an integer to 8.8 fixed point.
    public static int toFixed(int i) {
        return (i >= 0 ? i << 8 : -((-i) << 8));
    }

    private static int getBoardWidth() {
        return boardWidth;
    }

    /**
     * Chooses a unit type from 1 to activeLevel by weight. Each of the first patternCount entries
     * of glyphWidths gets weight 3. Types 9 and 12 get weight 1 only once fontCounts[levelIndex]
     * reaches 2 or 4, and get 0 if one is already on the board or in excluded. The weight array
     * must reach index 12, so activeLevel must be at least 12.
     */
    private static int pickRandomIndex(int[] excluded) {
        int[] w = new int[activeLevel + 1];
        for (int i = 0; i < patternCount; i++) w[glyphWidths[i]] = 3;
        w[9] = (fontCounts[levelIndex] < 2 ? 0 : 1);
        w[12] = (fontCounts[levelIndex] < 4 ? 0 : 1);
        if (countMatching(12, excluded) >= 1) w[12] = 0;
        if (countMatching(9, excluded) >= 1)
            w[9] = 0;
        int total = 0;
        for (int i = w.length - 1; i >= 0; i--) total += w[i];
        // Walks the cumulative weights. For example, types 1, 2 and 3 at weight 3 plus type 9 at 1
        // give total 10, and a draw of 7 passes 3 and 6 and stops at 9, returning type 3.
        int j = MathUtil.randomInt(0, total - 1);
        int s = 0;
        int i;
        for (i = 1; i <= activeLevel; i++) {
            s += w[i];
            if (j < s) break;
        }
        // If the walk finishes without stopping, the result is clamped to activeLevel.
        if (i > activeLevel) i = activeLevel;
        return i;
    }

    // Shifts right, rounding toward zero for negative values.
    public static int shiftSigned(int i, int n) {
        // For example, -5 >> 2 gives -1 here, where the plain shift gives -2.
        return (i >= 0 ? i >> n : -((-i) >> n));
    }

    // Converts 8.8 fixed point to an integer, rounding toward zero.
    public static int fromFixed(int i) {
        return (i >= 0 ? i >> 8 : -((-i) >> 8));
    }

    private static int getSlotCount() {
        return 6;
    }

    /**
     * An item is one strip tall with the icon sheet, or the font height plus tilePad on both sides
     * without it.
     */
    private static int getItemSize() {
        if (iconB != null) return bottomPadding;
        return fonts[fontIndex2].getHeight() + (tilePad << 1);
    }

    private static String getSoftkeyLabel(int index, int pauseIndex) {
        // In state 3 the label comes from row 0 at pauseIndex + 2. Otherwise it comes from row 9
        // by index.
        if (state == 3) return helpText[0][pauseIndex + 2];
        return helpText[9][index];
    }

    private static int getSoftkeyWidth(int index, int pauseIndex) {
        if (iconB != null) return softW;
        return fonts[fontIndex2].stringWidth(getSoftkeyLabel(index, pauseIndex)) + (tilePad << 1);
    }

    // Formats milliseconds as "mm:ss".
    private static String formatTime(long millis) {
        int totalSeconds = (int) (millis / 1000L);
        int seconds = totalSeconds % 60;
        int minutes = ((totalSeconds - seconds) % 3600) / 60;
        minuteDigits[1] = minutes % 10;
        minuteDigits[0] = minutes / 10;
        secondDigits[1] = seconds % 10;
        secondDigits[0] = seconds / 10;
        timeBuffer.setLength(0);
        timeBuffer.append(minuteDigits[0]);
        timeBuffer.append(minuteDigits[1]);
        timeBuffer.append(":");
        timeBuffer.append(secondDigits[0]);
        timeBuffer.append(secondDigits[1]);
        return timeBuffer.toString();
    }

    private static void stopPlaying() {
        // Runs the state-15 update before clearing playing and switching to state 1.
        suspendNetwork();
        gameActive = true;
        playing = false;
        changeState((byte) 1);
        refreshScreen();
    }

    /**
     * Marks the screen hidden and clears launchTime. If play is running, ignoreHide is not set and
     * Session reports inactive, play stops and pausedByHide records that the hide caused it.
     * Sounds are paused before the superclass is notified.
     */
    public final void hideNotify() {
        hidden = true;
        hideState = 1;
        if (launchTime != 0L) {
            launchTime = 0L;
        }
        if (playing && !ignoreHide) {
            pauseTime = 0L;
            if (!Session.isActive()) {
                pausedByHide = true;
                playing = false;
            }
        }
        pauseSounds();
        super.hideNotify();
    }

    public static final String getEmptyText() {
        return "";
    }

    public static final int getRecord() {
        return getMaxLevel();
    }

    /**
     * Builds the shuffled list of ordinary types 1 to columnWidths.length - 1, leaving out 9 and
     * 12, which pickRandomIndex weights separately. For example, length 14 gives the 11 types 1-8,
     * 10, 11 and 13. pickRandomIndex reads the first patternCount entries, so patternCount must
     * not exceed that count.
     */
    private static void buildPatternList() {
        int arr[] = new int[columnWidths.length];
        int n = 0;
        for (int k = 1; k < arr.length; k++) {
            if (k == 9 || k == 12) continue;
            arr[n++] = k;
        }
        glyphWidths = shuffledCopy(n, arr);
    }
}
