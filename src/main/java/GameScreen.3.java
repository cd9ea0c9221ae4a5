import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All fields are static, so every instance shares one game state.
 */
public final class GameScreen extends BaseCanvas implements Runnable {
    public static int stageNumber;
    public static int[][] unitTable;
    public static int tileSize;
    public static boolean soundEnabled;
    public static boolean debugLog;
    public static boolean vibrationEnabled;
    public static byte fontIndex2;
    public static int[][] cellGrid;
    public static boolean paused;
    public static final int[] speedTable;
    public static final int[] titleData;
    public static final int[] recordData;
    public static final int[] cellHeights;
    public static final int[] soundData;
    public static String versionText;
    public static int mode;
    public static int subMode;
    public static int menuIndex;
    private static int maxSpriteId;
    public static int[] frameCounts;
    public static int[] colWidths;
    public static int[] columnWidths;
    public static int[] glyphWidths;
    public static int menuOffset;
    public static int menuOffsetY;
    public static int arrowOffset;
    public static Image arrowImage;
    public static int bannerOffset;
    public static boolean stripHidden;
    public static boolean advancedMode;
    public static boolean dying;
    public static boolean canSelect;
    public static boolean boardDirty;
    public static boolean flashing;
    public static boolean altPanelMode;
    public static boolean dimBackground;
    public static boolean cursorVisible;
    public static boolean isOver2;
    public static Image[] bonusImages;
    public static int[] bonusHeights;
    public static int comboCount;
    public static int lastScore;
    public static int[] bonusPoints;
    public static int[][] bonusTable;
    public static int ammo;
    public static int emptyCell;
    public static Image[] tileImages;
    public static int[] bgPixels;
    public static Image backImage;
    public static Image[] borderImages;
    public static int borderStep;
    public static int borderX;
    public static int[][] cellData;
    public static int cellOffset;
    public static int bufferHeight;
    public static Image bufferImage;
    public static int bufferWidth;
    public static int bossHp;
    public static int cameraY;
    public static int blinkTimer;
    public static int flashTimer;
    public static int animTick;
    public static int effectTimer;
    public static int dragPending;
    public static Image circleImage;
    public static int[] circlePixelData;
    public static int barOffset;
    public static int[][] blinkTable;
    public static Image comboImage;
    public static int[] comboFrameX;
    public static int fontW;
    public static int digitHeight;
    public static Image digitsImage;
    public static int digitWidth;
    public static int[] fontCounts;
    public static Image cursorDownImage;
    public static int cursorDownFrames;
    public static int markerCount;
    public static int cursorDownHeight;
    public static int cursorDownWidth;
    public static Image cursorImage;
    public static int cursorHeight;
    public static int cursorWidth;
    public static int camX;
    public static int camY;
    public static int borderPad;
    public static Image altObjectImage;
    public static Image defaultCharImage;
    public static Image[] charImages;
    public static int projectileTotal;
    public static int[] charOffsets;
    public static int[][] enemyGrid;
    public static GameFont[] fonts;
    public static boolean dimmed;
    public static Image glowImage;
    public static int[] topInsets;
    private static int screenHeight;
    public static Image backgroundImage;
    public static Image[] hudFrames;
    public static Image[] arrowImages;
    public static int nextAction;
    public static int dialogType;
    public static boolean dialogVisible;
    public static int progressValue;
    public static String dialogText;
    public static boolean[] flagArray;
    public static String[] lines;
    public static int innerWidth;
    public static int gridRows;
    public static int gridCols;
    public static int[][] floaters;
    public static int floatHeight;
    public static int floatWidth;
    public static int floatX;
    public static int floatY;
    public static int selectedMenu2;
    public static int spawnCount;
    public static byte state;
    public static int fragDx;
    public static int fragDy;
    public static Image fontImage;
    public static int bestProgress;
    public static Image[] iconImages;
    public static Image headerImage;
    public static Image iconB;
    public static Image icon;
    public static int bottomPadding;
    public static boolean turnFlag;
    public static int animSlot;
    public static Image[] spriteFrames;
    public static Image[] cursorImages;
    public static Image bannerAlt;
    public static int[] counters;
    public static String[][] helpText;
    public static int menuHold;
    public static int maxTimer;
    public static Image endImage;
    public static boolean resetFlag;
    public static boolean clickPending;
    private static int screenWidth;
    public static Image[] doubleFrames;
    public static int[] doubleFrameX;

    private static void initParticles() {
        int minSide;
        int baseCount;
        int n;
        int topInset;
        int itemSize;
        int speed;
        int dx;
        int dy;
        int spriteW;
        int j;

        // The floater count scales with the shorter side. For 240 px, baseCount is 6, giving 5 to
        // 7 floaters. The minimum baseCount of 2 keeps the lower bound at 1 or more.
        minSide = screenWidth < screenHeight ? screenWidth : screenHeight;
        baseCount = minSide / 40;
        if (baseCount < 2) { baseCount = 2; }

        n = MathUtil.random(baseCount - 1, baseCount + 1);
        // Columns 0 and 1 hold a fixed-point position, column 2 a value taken cyclically from
        // glyphWidths, and columns 3 and 4 the velocity. Column 5 stays 0 here.
        floaters = new int[n][6];

        topInset = 0;
        if (topInsets != null && topInsets[0] > 0) {
            topInset = topInsets[0];
        }

        itemSize = getItemSize();
        // Each velocity component gets a magnitude between minSide and 2 * minSide and a random
        // sign.
        speed = minSide << 1;

        // The spawn area is inset by half of lastScore on each side and by half of comboCount top
        // and bottom. It lies below the top inset and ends itemSize above the bottom.
        dx = lastScore >> 1;
        dy = comboCount >> 1;
        floatX = dx;
        floatWidth = screenWidth - (dx << 1);
        floatY = topInset + dy;
        floatHeight = screenHeight - topInset - itemSize - (dy << 1);

        j = 0;
        for (int k = 0; k < n; k++) {
            if (j >= glyphWidths.length) {
                j = 0;
            }

            floaters[k][0] = toFixed(MathUtil.random(floatX, floatX + floatWidth - 1));
            floaters[k][1] = toFixed(MathUtil.random(floatY, floatY + floatHeight - 1));
            spriteW = MathUtil.random(speed >> 1, speed);
            if (MathUtil.random(0, 1) == 0) { spriteW = -spriteW; }
            floaters[k][3] = spriteW;
            spriteW = MathUtil.random(speed >> 1, speed);
            if (MathUtil.random(0, 1) == 0) { spriteW = -spriteW; }
            floaters[k][4] = spriteW;
            floaters[k][2] = glyphWidths[j];
            j++;
        }
    }

    /**
     * Returns false when the image is null or memory runs out. Other exceptions propagate. index
     * must be below maxSpriteId, which sizes the array on first use.
     */
    private static boolean loadSprite(int index) {
        if (spriteFrames == null) {
            spriteFrames = new Image[maxSpriteId];
        }

        String prefix = MathUtil.decode(speedTable);
        try {
            spriteFrames[index] = MathUtil.loadImage(prefix + index + MathUtil.decode(cellHeights));
            if (debugLog) { System.out.println("spr_f_" + index); }
        } catch (OutOfMemoryError e) {
            return false;
        }

        return spriteFrames[index] != null;
    }

    /**
     * Catching Exception hides load failures, but OutOfMemoryError is an Error and still
     * propagates.
     */
    private static void loadSpriteQuiet(int index) {
        if (spriteFrames == null) {
            spriteFrames = new Image[maxSpriteId];
        }

        String prefix = MathUtil.decode(speedTable);
        try {
            spriteFrames[index] = MathUtil.loadImage(prefix + index + MathUtil.decode(cellHeights));
            if (debugLog) { System.out.println("spr_n_" + index); }
        } catch (Exception e) {}
    }

    /**
     * Slots 0 to 3 are never matched, and slot 2 drops by one per removal. Only the last match is
     * removed. The same array is returned when value is absent.
     */
    private static int[] removeEntry(int[] a, int value) {
        int i;
        int idx = -1;

        for (i = 4; i < a.length; i++) {
            if (a[i] == value) {
                idx = i;
            }
        }

        if (idx == -1) {
            return a;
        }

        int[] result = new int[a.length - 1];
        System.arraycopy(a, 0, result, 0, idx);
        // Slot 2 is filled by the first arraycopy, because idx is at least 4, so the decrement
        // must come after that copy. For example, {a, b, 2, c, 7, 9} minus 9 gives {a, b, 1, c,
        // 7}.
        result[2]--;
        System.arraycopy(a, idx + 1, result, idx, result.length - idx);

        return result;
    }

    /**
     * Sleeps only the unused part of the frame time. An overrun frame returns at once, and
     * interruption is ignored.
     */
    private static void sleepRemaining(long frameMs, long elapsed) {
        if (elapsed < frameMs) {
            try {
                Thread.sleep(frameMs - elapsed);
            } catch (Exception e) {}
        }
    }

    private static void resetFrameState() {
        bestProgress = 0;
        turnFlag = false;
        resetFlag = false;
        // fontCounts needs at least 3 entries and counters at least 20.
        for (int i = 0; i < 3; i++) {
            fontCounts[i] = 0;
        }
        for (int i = 0; i < 20; i++) {
            counters[i] = 0;
        }
    }

    /**
     * This also drops cellData and blinkTable. drawObjects does nothing while blinkTable is null.
     */
    private static void clearImages() {
        icon = null;
        iconB = null;
        spriteFrames = null;
        digitsImage = null;
        cursorImage = null;
        cursorDownImage = null;
        bonusImages = null;
        bufferImage = null;
        backgroundImage = null;
        hudFrames = null;
        arrowImages = null;
        defaultCharImage = null;
        charImages = null;
        headerImage = null;
        iconImages = null;
        fontImage = null;
        cursorImages = null;
        doubleFrames = null;
        comboImage = null;
        altObjectImage = null;
        blinkTable = null;
        endImage = null;
        glowImage = null;
        bannerAlt = null;
        circleImage = null;
        cellData = null;
        borderImages = null;
    }

    private static void clearArrays() {
        lines = null;
        flagArray = null;
    }

    private static void resetMessage() {
        dialogText = null;
        progressValue = 0;
        dialogType = 0;
        dialogVisible = true;
    }

    private static void clearBanner() {
        bannerAlt = null;
        // backImage is dropped only in dimmed mode.
        if (dimmed) {
            backImage = null;
        }
    }

    private static void advanceTurn() {
        // When no match is found, modes other than 1 reset the hold timer and add spawnCount units
        // before checking again.
        if (!checkMatches()) {
            if (mode != 1) {
                menuHold = maxTimer;
                spawnUnits(spawnCount, spawnCount);
            }
            checkMatches();
        }
    }

    private static void paintMenu(Graphics g) {
        drawPanelBg(g, 0, 0, screenWidth, screenHeight, 2864871);

        if (isOver2) {
            int font = selectedMenu2;
            int lineH = fonts[font].lineHeight();
            int count = lines.length;
            // Panel height is half a line plus 1.5 lines per entry. With lineH 12 and 3 lines this
            // gives 6 + 54 = 60.
            int total = lineH >> 1;
            for (int i = 0; i < count; i++) {
                total += lineH + (lineH >> 1);
            }

            int anchorY = screenHeight - total - bottomPadding;
            if (dimBackground) {
                fillBox(g, 0, anchorY, screenWidth, total, 0, 192);
            } else {
                g.setColor(0);
                g.fillRect(0, anchorY, screenWidth, total);
            }

            // The first line is centred one lineH below the panel top and each next one 1.5 lines
            // lower, which leaves half a line below the last.
            int drawY = anchorY + (lineH >> 1) + (lineH >> 1);
            for (int i = 0; i < count; i++) {
                fonts[font].drawString(g, lines[i], screenWidth >> 1, drawY, 3);
                drawY += lineH + (lineH >> 1);
            }
        }

        // a tap anywhere on the screen dismisses the menu
        if (pointerInRect(0, 0, screenWidth, screenHeight)) {
            nextAction = 53;
            clickPending = true;
        }
        drawSidePanels(g, 0, 1);
    }

    private static void drawWipe(Graphics g, int side, int cx, int cy, int colorA, int colorB, boolean asset, int thick) {
        int len;
        int dx1;
        int dy1;
        int dx2;
        int dy2;

        // blinking nudge of the arrow toward its direction
        if (asset && (blinkTimer & 0x0000000F) > 8) {
            // The nudge holds for 7 of every 16 ticks, while the low four bits of blinkTimer are 9
            // to 15.
            switch (side) {
                case 0: cy -= 2; break;
                case 1: cy += 2; break;
                case 2: cx -= 2; break;
                case 3: cx += 2; break;
            }
        }

        if (arrowImage != null) {
            int imgW = arrowImage.getWidth();
            int imgH = arrowImage.getHeight();
            int halfH = imgH >> 1;
            // bannerOffset is applied once, to side 0 when negative or side 1 when positive, and
            // then cleared.
            if (bannerOffset != 0 && ((bannerOffset < 0 && side == 0) || (bannerOffset > 0 && side == 1))) {
                cy += bannerOffset;
                bannerOffset = 0;
            }

            // Only sides 0 and 1 use the image. Side 0 shows the top half of arrowImage above cy,
            // and side 1 shows the bottom half from cy down. Sides 2 and 3 fall through to line
            // drawing.
            switch (side) {
                case 0:
                    len = cx - (imgW >> 1);
                    dx1 = cy - halfH;
                    g.setClip(len, dx1, imgW, halfH);
                    g.drawImage(arrowImage, len, dx1, 20);
                    return;
                case 1:
                    len = cx - (imgW >> 1);
                    dx1 = cy;
                    g.setClip(len, dx1, imgW, halfH);
                    g.drawImage(arrowImage, len, dx1 - halfH, 20);
                    return;
            }
        }

        g.setClip(0, 0, screenWidth, screenHeight);
        dy1 = 0; dy2 = 0; dx2 = 0; dx1 = 0;

        // draws a triangle line by line, shrinking toward the tip
        for (len = thick; len > 0; len -= 2) {
            switch (side) {
                case 0:
                    // Shift binds looser than minus, so this is -((thick - len) >> 1). For thick
                    // 9, rows of length 9, 7, 5, 3 and 1 sit at offsets 0 to 4. Sides 0 and 2 step
                    // in the negative direction.
                    dy1 = dy2 = -(thick - len >> 1);
                    dx1 = -(len >> 1);
                    dx2 = -dx1;
                    break;
                case 1:
                    dx1 = -(len >> 1);
                    dx2 = -dx1;
                    dy1 = dy2 = thick - len >> 1;
                    break;
                case 2:
                    dx1 = dx2 = -(thick - len >> 1);
                    dy1 = -(len >> 1);
                    dy2 = -dy1;
                    break;
                case 3:
                    dx1 = dx2 = thick - len >> 1;
                    dy1 = -(len >> 1);
                    dy2 = -dy1;
                    break;
            }

            g.setColor(colorA);
            g.drawLine(cx + dx1, cy + dy1, cx + dx2, cy + dy2);

            // From the second row on, colorB overdraws each row one pixel in from both ends,
            // leaving colorA as the outline. The method returns at the tip, where no inner pixel
            // remains.
            if (len != thick) {
                switch (side) {
                    case 0:
                    case 1:
                        if (dx1 == 0) { return; }
                        dx1++; dx2--;
                        break;
                    case 2:
                    case 3:
                        if (dy1 == 0) { return; }
                        dy1++; dy2--;
                        break;
                }
                g.setColor(colorB);
                g.drawLine(cx + dx1, cy + dy1, cx + dx2, cy + dy2);
            }
        }
    }

    private static void drawWipeAt(Graphics g, int side, int cx, int cy, boolean asset) {
        drawWipe(g, side, cx, cy, menuOffset, menuOffsetY, asset, arrowOffset);
    }

    public static void paintScene(Graphics g) {
        g.setColor(0x000000);
        g.fillRect(0, 0, screenWidth, screenHeight);

        if (backImage != null) {
            g.drawImage(backImage, 0, 0, 20);
        }

        drawBorders(g);
    }

    private static void drawSpriteAt(Graphics g, int type, int[] item, int cx, int cy) {
        drawItem(g, type, item[0], item[7], cx, cy);
    }

    private static void drawEntity(Graphics g, int type, int[] item, boolean active) {
        // Positions are fixed-point and relative to the board origin at bossHp, cameraY. The
        // entity at dragPending is shifted by fragDx, fragDy.
        int px = bossHp + fromFixed(item[3]);
        int py = cameraY + fromFixed(item[4]);
        if (active) {
            px += fragDx;
            py += fragDy;
        }
        drawSpriteAt(g, type, item, px, py);
    }

    private static void drawItem(Graphics g, int type, int index, int frame, int cx, int cy) {
        if (bonusImages == null || index >= bonusImages.length || bonusImages[index] == null) {
            // Without an image, a square in colWidths[index] stands in. Type 1 insets it by 0 to 3
            // px, cycling with animTick. Type 2 insets it by a quarter tile, so tileSize 16 gives
            // an 8x8 square.
            int g2 = (type == 1) ? (animTick & 0x00000003) : 0;
            if (type == 2) { g2 = tileSize >> 2; }

            g.setColor(colWidths[index]);
            g.fillRect(cx - (tileSize >> 1) + g2, cy - (tileSize >> 1) + g2, tileSize - (g2 << 1), tileSize - (g2 << 1));
            return;
        }

        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();

        int offset = 0;
        int startX = cx - (bonusPoints[index] >> 1);
        int startY = cy - (bonusHeights[index] >> 1);
        int i = 0;

        // Only type 1, and type 0 at index 12, add frame. All others start at columnWidths[index].
        if (type == 1) { i = frame; }
        if (type == 0 && index == 12) { i = frame; }

        i += columnWidths[index];
        // The wrap subtracts only once, so frame + columnWidths[index] must stay below 2 *
        // frameCounts[index].
        if (i >= frameCounts[index]) {
            i -= frameCounts[index];
        }

        // Type 2 uses the frame just past the animated ones, so each strip needs
        // frameCounts[index] + 1 frames.
        if (type == 2) {
            i = frameCounts[index];
        }

        for (int j = 0; j < i; j++) {
            offset += bonusPoints[index];
        }

        if (setClipRect(g, startX, startY, bonusPoints[index], bonusHeights[index], clipX, clipY, clipW, clipH)) {
            g.drawImage(bonusImages[index], startX - offset, startY, 20);
        }

        g.setClip(clipX, clipY, clipW, clipH);
    }

    private static void drawBorders(Graphics g) {
        int startX = borderX;
        int y = screenHeight;

        if (borderImages == null) { return; }

        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, startX, screenHeight);

        if (borderImages[0] != null) {
            // Anchor 40 is BOTTOM | RIGHT, so the borders end at borderX. The first image sits at
            // the bottom, and the second is repeated upward until y passes 0.
            g.drawImage(borderImages[0], startX, y, 40);
            y -= borderStep;
        }

        if (borderImages[1] != null) {
            int h = borderImages[1].getHeight();
            while (y >= 0) {
                g.drawImage(borderImages[1], startX, y, 40);
                y -= h;
            }
        }
    }

    private static void drawTiles(Graphics g, int offsetX, int offsetY) {
        g.setClip(offsetX, offsetY, bufferWidth, bufferHeight);
        g.setColor(0);
        g.fillRect(offsetX, offsetY, bufferWidth, bufferHeight);

        // walks the grid diagonal by diagonal until a diagonal lies fully outside it
        boolean anyVisible = true;
        int dy = 0;
        int rowY = offsetY;

        while (anyVisible) {
            anyVisible = false;
            int px = offsetX;

            // Cells are visited diagonal by diagonal, but px and py still land on ordinary grid
            // positions: py works out to offsetY + row * tileSize. The order only matters for
            // frame = effectTimer - dy, which makes the animation sweep across the diagonals.
            for (int i = 0; i <= dy; i++, px += tileSize) {
                int cell = i;
                int row = dy - i;
                int py = rowY - (px - offsetX);

                // These bounds use <=, so a diagonal counts as visible one step past the grid. The
                // walk stops at the first diagonal where every cell is beyond gridRows or
                // gridCols.
                if (row > gridRows || cell > gridCols) { continue; }
                anyVisible = true;

                if (cell < 0 || cell >= gridCols || row < 0 || row >= gridRows) { continue; }

                int frame = effectTimer - dy;
                int tex;

                if (flashing) {
                    int value = cellGrid[row][cell];
                    // While flashing, cells whose cellData column 1 is positive stay black, and a
                    // negative frame falls back to tile 0.
                    if (cellData[value][1] > 0) { continue; }
                    tex = 2 + cellOffset;
                    frame = cellData[value][0];
                    if (frame < 0) { tex = 0; }
                } else if (frame >= 0 && frame < emptyCell) {
                    tex = 1;
                } else {
                    tex = 0;
                }

                // A missing texture falls back to tile 0. With no tile images at all, each cell
                // gets a black outline.
                if (tileImages != null && tileImages[tex] == null) { tex = 0; }

                if (tileImages != null && tileImages[tex] != null) {
                    if (tex == 0) {
                        g.drawImage(tileImages[tex], px, py, 20);
                    } else {
                        drawClippedImage(g, tileImages[tex], bgPixels, frame, px, py, 20);
                    }
                } else {
                    g.setColor(0);
                    g.drawRect(px, py, tileSize - 1, tileSize - 1);
                }
            }

            dy++;
            rowY += tileSize;
        }
    }

    private static void drawEntities(Graphics g) {
        if (flashing) { return; }

        int type;
        if (advancedMode) {
            // Bonus items are drawn first, in reverse order, so units are painted over them.
            for (int i = ammo - 1; i >= 0; i--) {
                if (bonusTable[i][0] > 0) {
                    drawEntity(g, 2, bonusTable[i], false);
                }
            }
        }

        int max = unitTable.length;
        for (int i = 0; i < max; i++) {
            if (unitTable[i][0] > 0) {
                type = (i == dragPending) ? 1 : 0;
                // Column 11 counts down once per painted frame, so how long a unit shows as type 2
                // depends on the repaint rate.
                if (unitTable[i][11] > 0) {
                    type = 2;
                    unitTable[i][11]--;
                }
                drawEntity(g, type, unitTable[i], i == dragPending);
            }
        }

        g.setClip(0, 0, screenWidth, screenHeight);
    }

    private static void drawCursor(Graphics g, int x, int y) {
        if (mode == 0) { return; }
        if (circleImage == null) { return; }

        drawClippedImage(g, circleImage, circlePixelData, barOffset, x, y, 3);
    }

    private static void drawObjects(Graphics g) {
        if (dying) { return; }
        if (doubleFrames == null) { return; }
        if (blinkTable == null) { return; }

        g.setClip(0, 0, screenWidth, screenHeight);
        for (int i = 0; i < blinkTable.length; i++) {
            int[] b = blinkTable[i];
            // b[4] > 0 marks an active entry. b[2] picks the image, b[3] the overlay in
            // doubleFrames, and b[5] the frame.
            if (b[4] <= 0) { continue; }

            drawClippedImage(g, b[2] == 0 ? comboImage : altObjectImage, comboFrameX, b[5], b[0], b[1], 3);
            int bgW = comboFrameX[0];

            if (b[3] < doubleFrames.length && doubleFrames[b[3]] != null) {
                drawClippedImage(g, doubleFrames[b[3]], doubleFrameX, b[5], b[0] + (bgW >> 1), b[1], 10);
            }
        }
    }

    private static void drawGlyphs(Graphics g, Image img, int charW, int charH, int pad, String t, int x, int y, int anchor) {
        if (t == null) { return; }

        if (img == null) {
            fonts[fontIndex2].drawString(g, t, x, y, anchor);
            return;
        }

        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        int len = t.length();
        int totalW = textWidth(t, img, charW, pad);
        int totalH = charH;

        // The anchor bits follow Graphics: 1 HCENTER, 8 RIGHT, 2 VCENTER, 32 BOTTOM. Without them
        // the text is placed at left and top.
        if ((anchor & 1) > 0) { x -= totalW >> 1; }
        if ((anchor & 8) > 0) { x -= totalW; }
        if ((anchor & 2) > 0) { y -= totalH >> 1; }
        if ((anchor & 32) > 0) { y -= totalH; }

        // digits strip: 0-9, then ':' and '/'
        for (int i = 0; i < len; i++) {
            char c = t.charAt(i);
            int q;

            if (c == ':') {
                q = 10;
            } else if (c == '/') {
                q = 11;
            } else {
                q = c - '0';
            }

            // Only digits, ':' and '/' map onto the strip as 0 to 11. A "7" shifts the image left
            // by 7 * charW so that only its glyph falls inside the clip.
            int z = 0;
            for (int e = 0; e < q; e++) {
                z += charW;
            }

            g.setClip(x, y, charW, charH);
            g.drawImage(img, x - z, y, 20);
            x += charW + pad;
        }

        g.setClip(clipX, clipY, clipW, clipH);
    }

    private static void drawLabel(Graphics g, String t, int x, int y, int anchor) {
        drawGlyphs(g, digitsImage, digitWidth, digitHeight, fontW, t, x, y, anchor);
    }

    private static void drawHint(Graphics g) {
        if (!cursorVisible) { return; }
        if (flashing || canSelect || dying) { return; }

        int cursorX = bossHp + fromFixed(camX);
        int cursorY = cameraY + fromFixed(camY);
        drawMarker(g, cursorX, cursorY);

        // While flashTimer runs, the cursor moves up and left by tileSize / 8, at least 1 px,
        // which is 2 px for a 16 px tile. The marker keeps the unshifted position.
        if (flashTimer > 0) {
            int i = 0;
            if ((i = tileSize >> 3) < 1) { i = 1; }
            cursorX -= i;
            cursorY -= i;
        }

        if (cursorImage == null) {
            int q = 0;
            g.setColor(0xFFFFFF);
            g.fillRect(cursorX - 5, cursorY - 5, 10, 10);
            return;
        }

        int q = 0;
        for (int i = animSlot - 1; i >= 0; i--) {
            q += cursorWidth;
        }

        g.setClip(cursorX, cursorY, cursorWidth, cursorHeight);
        g.drawImage(cursorImage, cursorX - q, cursorY, 20);
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    private static void drawMarker(Graphics g, int cx, int cy) {
        if (cursorDownImage == null) { return; }
        // The marker plays once and disappears when markerCount reaches cursorDownFrames.
        if (markerCount >= cursorDownFrames) { return; }

        int q = 0;
        int startX = cx - (cursorDownWidth >> 1);
        int startY = cy - (cursorDownHeight >> 1);

        for (int i = markerCount - 1; i >= 0; i--) {
            q += cursorDownWidth;
        }

        g.setClip(startX, startY, cursorDownWidth, cursorDownHeight);
        g.drawImage(cursorDownImage, startX - q, startY, 20);
    }

    /**
     * Forces one immediate repaint under state 14, restores state, then blocks the calling thread
     * for 2.5 s. A repaint during that pause draws the restored state.
     */
    private static void showSplash() {
        byte tmp = state;
        state = 14;
        // Text is wrapped to the screen width minus four times borderPad.
        innerWidth = screenWidth - (borderPad << 2);
        splitLines(helpText[4][0], false);
        NET_Lizard.canvas.repaintNow();
        state = tmp;
        try { Thread.sleep(2500L); } catch (Exception e) {}
    }

    private static void drawCharacter(Graphics g, int type, int frame, int cx, int cy) {
        Image useImg = (charImages != null && charImages[type] != null) ? charImages[type] : defaultCharImage;
        drawClippedImage(g, useImg, charOffsets, frame, cx, cy, 3);
    }

    private static void drawProjectiles(Graphics g) {
        if (enemyGrid == null) { return; }

        int max = enemyGrid.length;
        for (int idx = 0; idx < max; idx++) {
            if (enemyGrid[idx][3] <= 0) { continue; }

            int[] p = enemyGrid[idx];
            int px = bossHp + fromFixed(p[0]);
            int py = cameraY + fromFixed(p[1]);

            // life grows as p[3] falls. With projectileTotal 10, the item is drawn under the
            // character only while p[3] is 10 or 9.
            int life = projectileTotal - p[3];
            if (life <= 1) {
                drawItem(g, 0, p[2], 0, px, py);
            }

            if (p[4] == 0) {
                drawCharacter(g, p[2], life, px, py);
            }
        }
    }

    /**
     * Draw order sets the overlap: board, entities, projectiles, sprites, objects, then the cursor
     * on top. The bottom strip and side panels are skipped while boardDirty.
     */
    private static void paintFrame(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);

        drawHud(g);

        if (bufferImage != null) {
            g.setClip(0, 0, screenWidth, screenHeight);
            g.drawImage(bufferImage, bossHp, cameraY, 20);
        } else {
            drawTiles(g, bossHp, cameraY);
        }

        drawEntities(g);
        drawProjectiles(g);

        drawSprites(g);
        drawObjects(g);
        drawHint(g);

        if (!boardDirty && !stripHidden) { drawTileStrip(g, 1, screenHeight - bottomPadding); }
        if (!boardDirty && !dying) {
            if (altPanelMode) {
                drawSidePanels(g, 0, -1);
            } else {
                drawSidePanels(g, 0, 2);
            }
        }

        drawStatusPanel(g);
    }

}
