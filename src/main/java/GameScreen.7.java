/*
 * Runs a scrolling text dialog and loads the game's image assets, with all state kept in static
 * fields. layoutMenu measures the box, wraps the text into lines and sets the scroll range;
 * runMenuLoop then repeats key handling, repaint and clampScroll at about 20 frames per second
 * until consumeKey accepts a confirm key. drawLines and drawScreen paint from the same layout
 * fields, pointerRawY and lineHeights, and drawScreen also turns taps and drags into pendingKey
 * and scroll changes. Scroll positions use fixed point with 8 fractional bits. reloadAll drops
 * cached images and then calls the loaders in a fixed order with progress steps; most loaders
 * catch load exceptions and out-of-memory errors and carry on with a null image, and several set
 * assetsFailed so that later optional steps are skipped.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every member is static, so only one dialog layout and one asset set exist at a time, and the
 * methods pass data through these fields rather than through parameters or return values.
 */
public final class GameScreen extends BaseCanvas implements Runnable {
    public static int stateCode;
    public static int[][] cellGrid;
    public static int tileSize;
    public static boolean needsRedraw;
    public static boolean allowUndo;
    public static byte fontIndex;
    public static byte fontIndex2;
    public static int[][] valueGrid;
    public static boolean assetsFailed;
    public static boolean activeFlag;
    public static boolean readyFlag;
    public static boolean visibleFlag;
    public static final int[] dirX;
    public static final int[] nameCodes;
    public static final int[] fileCodes;
    public static final int[] pathCodes;
    public static String statusText;
    public static int levelIndex;
    public static int freeSlotTotal;
    public static int[][] decodedLevel;
    public static int[] frameCounts;
    public static int[] columnWidths;
    public static int[] glyphWidths;
    public static int arrowOffset;
    public static Image arrowImage;
    public static int arrowHalfHeight;
    public static int bannerOffset;
    public static boolean pausedFlag;
    public static boolean mutedFlag;
    public static boolean lockedFlag;
    public static boolean shownFlag;
    public static boolean gameOver;
    public static boolean menuOpen;
    public static boolean hasHeaderBar;
    public static boolean loadedFlag;
    public static boolean autoSave;
    public static boolean hoverSelect;
    public static boolean busyFlag;
    public static boolean cheatEnabled;
    public static boolean doneFlag;
    public static boolean canSelect;
    public static boolean openFlag;
    public static boolean selectedFlag;
    public static boolean animating2;
    public static boolean isMuted;
    public static boolean showEndMarker;
    public static boolean busy2;
    public static boolean pendingFlag;
    public static boolean finishedFlag;
    public static boolean startedFlag;
    public static boolean resumedFlag;
    public static Image[] bonusImages;
    public static int[] bonusHeights;
    public static int comboCount;
    public static int lastScore;
    public static int[] bonusPoints;
    public static int bgPieceHeight;
    public static int bgPieceWidth;
    public static Image[] tileImages;
    public static int[] bgPixels;
    public static int bgImageWidth;
    public static Image backImage;
    public static Image[] borderImages;
    public static int borderStep;
    public static int borderX;
    public static int loopTicks;
    public static int baseOffset;
    public static int stepSize;
    public static int tickValue;
    public static int bounceOffset2;
    public static int[] auxTable;
    public static int gridWidth;
    public static int circleHeight;
    public static int circleWidth;
    public static Image circleImage;
    public static int[] circlePixelData;
    public static int digitColumns;
    public static int digitHeight;
    public static Image digitsImage;
    public static int digitWidth;
    public static Image cursorDownImage;
    public static int cursorDownFrames;
    public static int cursorDownHeight;
    public static int cursorDownWidth;
    public static Image cursorImage;
    public static int cursorFrames;
    public static int cursorHeight;
    public static int cursorWidth;
    public static int edgeMargin;
    public static int borderPad;
    public static Image defaultCharImage;
    public static int expHeight;
    public static int expWidth;
    public static Image[] charImages;
    public static int[] charOffsets;
    public static int epsilon;
    public static FontHandler[] fonts;
    public static Image boardImage;
    public static int buttonHeight;
    public static int[][] bounceTable2;
    public static Image glowImage;
    public static int glowHeight;
    public static int glowWidth;
    public static int[] glowPixels;
    public static int glowStride;
    public static int headerHeight;
    public static Image[] headImages;
    public static int headCount;
    public static int[] cursorPos;
    public static int[] headWidths;
    private static int screenHeight;
    public static int[] columnXs;
    public static int dialogIndex;
    public static int pendingKey;
    public static boolean frameReady;
    public static boolean resetRequested;
    public static int[][] speedLevels;
    public static boolean isTopAligned;
    public static int scrollLimit;
    public static boolean[] flagArray;
    public static boolean wrapText;
    public static int dialogHeight;
    public static int[] itemTops;
    public static int lineCount2;
    public static int bounceY;
    public static boolean skipFirstLine;
    public static int currentFont;
    public static String[] lines;
    /**
     * Pixel height of each entry in lines, in the same order, filled by computeLineHeights.
     */
    public static int[] lineHeights;
    public static int textHeight;
    /**
     * Scroll position in fixed point with 8 fractional bits; the offset in pixels is pointerRawY
     * >> 8, which clampScroll keeps between minPointerY and maxPointerY.
     */
    public static int pointerRawY;
    /**
     * Drag distance not yet applied, in the same 8.8 format; drawLines adds it to the position it
     * shows, and drawScreen folds it into pointerRawY while dragging is set.
     */
    public static int dragOffset;
    /**
     * Pixels the title banner is still raised by; layoutMenu sets it to a font height and
     * drawScreen lowers it each frame.
     */
    public static int shakeOffset;
    /**
     * Extra scroll per frame in 8.8 units, added by the up and down keys and moved 128 toward zero
     * on each clampScroll call.
     */
    public static int flingsLeft;
    public static int dialogX;
    public static int listHeight;
    public static int innerWidth;
    public static int contentX;
    public static int contentY;
    public static int boxX;
    public static int boxY;
    public static int maxPointerY;
    public static int minPointerY;
    public static int paddingBottom;
    public static int iconColumnWidth;
    public static int textColumnWidth;
    public static int paddingTop;
    public static int levelCount;
    public static Image[] imageList;
    public static int pendingTarget;
    public static int maxWidth;
    public static int maxHeight;
    public static Image cachedImage;
    public static byte layoutMode;
    public static byte state;
    public static byte visualMode;
    public static boolean dragging;
    public static Image fontImage;
    public static int minHeight;
    public static int buttonWidth;
    public static Image iconImage;
    public static int iconOffsetY;
    public static int iconOffsetX;
    public static int scrollPos2;
    public static int scrollMinPos;
    public static Image beginImage2;
    public static int selectorWidth;
    public static int beginH;
    public static int selectorPosX;
    public static int scrollBase;
    public static Image iconB;
    public static Image icon;
    public static int bottomPadding;
    public static int buttonHeight2;
    public static int[] columnOffsets;
    public static Image bannerAlt;
    public static Image bannerImage;
    public static String[][] textTable;
    public static long lastTickMillis;
    public static Image endImage;
    public static int extraLives;
    public static boolean clickPending;
    public static boolean downHeld;
    private static int screenWidth;
    public static int pointerX;
    public static int pointerY;
    public static int pointerOriginY;

    /**
     * Sets up the dialog geometry and text before runMenuLoop. innerWidth must be known before
     * splitLines wraps the text, and resetScroll needs the textHeight and lineHeights that
     * splitLines produces, so the order of these steps matters. Example of the box width: width
     * 240, edgeMargin 4 and selectorWidth 8 give dialogX = 240 - 8 - 4 - 8 = 220.
     */
    private static void layoutMenu(String text, int x, int y, int width, int height, boolean selector,
            boolean firstLine, boolean topAligned, int scrollStep, boolean convert, boolean bounce) {
        // Clears leftover key and fling input so that a key pressed before the dialog opened does
        // not close it or scroll it at once.
        clearInputFlags();
        pendingKey = 0;
        flingsLeft = 0;
        // The selector column takes the icon's frame width and is widened to fit the thumb image
        // when that image is wider.
        if (iconImage != null) {
            selectorWidth = iconOffsetX;
        }
        if (beginImage2 != null && selectorWidth < beginImage2.getWidth()) {
            selectorWidth = beginImage2.getWidth();
        }
        iconColumnWidth = borderPad >> 1;
        if (layoutMode == 0) {
            iconColumnWidth = borderPad;
        }
        // With a selector the right column also reserves room for it, which narrows innerWidth and
        // so the width the text is wrapped to.
        textColumnWidth = selector ? iconColumnWidth + selectorWidth : iconColumnWidth;
        paddingTop = 5;
        paddingBottom = 5;
        // Line heights and drawing use currentFont, while splitLines measures with fontIndex2;
        // setting them equal here keeps the wrapping and the spacing consistent.
        currentFont = fontIndex2;
        boxX = x + edgeMargin;
        boxY = y;
        dialogX = width - (edgeMargin << 1) - edgeMargin - selectorWidth;
        dialogHeight = height;
        contentX = x + iconColumnWidth;
        contentY = boxY + paddingTop;
        innerWidth = width - iconColumnWidth - textColumnWidth;
        // Text area height leaves the fixed 5-pixel top and bottom padding; a 100-pixel box gives
        // a 90-pixel list.
        listHeight = height - paddingTop - paddingBottom;
        if (canSelect) {
            // When canSelect is set, the panel starts pushed down by its full height in fixed
            // form, and drawScreen shrinks this offset frame by frame.
            bounceOffset2 = toFixed(dialogHeight);
        }
        skipFirstLine = firstLine;
        wrapText = convert;
        splitLines(text, wrapText);
        isTopAligned = topAligned;
        scrollLimit = scrollStep;
        resetScroll(isTopAligned);
        // gameOver doubles as the flag for showing the scroll selector; drawScreen and runMenuLoop
        // test it for the selector and for key scrolling.
        gameOver = selector;
        shakeOffset = fonts[fontIndex].getHeight();
        if (gameOver) {
            // Minimum height of the selector thumb: one eighth of the list height, or the thumb
            // image's height when that image is loaded.
            scrollMinPos = listHeight >> 3;
            if (beginImage2 != null) {
                scrollMinPos = beginImage2.getHeight();
            }
            selectorPosX = boxX + dialogX + edgeMargin;
            scrollBase = boxY;
            beginH = dialogHeight;
            updateScrollPos();
        }
        if (bounce) {
            // bounce starts bounceY at the full dialog height in fixed form, and runMenuLoop steps
            // it toward zero with approachValue each frame.
            bounceY = toFixed(dialogHeight);
        } else {
            bounceY = 0;
        }
        // A fresh array of four flags, which start false.
        boolean[] temp = new boolean[4];
        flagArray = temp;
        for (int i = 0; i < flagArray.length; i++) {
            flagArray[i] = false;
        }
    }

    /**
     * Measures each wrapped line and sums them into textHeight, which resetScroll uses to set the
     * scroll range. Lines are normally the font height plus its lineSpacing; in menuOpen mode a
     * line beginning with "00000" gets the digit image height instead, and with animating2 the
     * first line takes tileSize.
     */
    private static void computeLineHeights() {
        if (lines == null) {
            return;
        }
        lineHeights = new int[lines.length];
        // itemTops has one slot per free slot, and every slot starts at -1.
        itemTops = new int[freeSlotTotal];
        for (int i = freeSlotTotal - 1; i >= 0; i--) {
            itemTops[i] = -1;
        }
        int base = fonts[currentFont].getHeight();
        for (int i = 0; i < lines.length; i++) {
            lineHeights[i] = base + fonts[currentFont].lineSpacing;
            if (menuOpen && lines[i].startsWith("00000")) {
                lineHeights[i] = sizeOrDefault(digitsImage, digitHeight) + fonts[currentFont].lineSpacing;
            }
            if (animating2 && i == 0) {
                lineHeights[i] = tileSize + fonts[currentFont].lineSpacing;
            }
        }
        textHeight = 0;
        int first = 0;
        // the first line only counts when skipFirstLine is set
        if (!skipFirstLine) {
            first = 1;
        }
        for (int i = first; i < lineHeights.length; i++) {
            textHeight += lineHeights[i];
        }
    }

    /**
     * Rebuilds lines from the text, wrapped to innerWidth with the fontIndex2 font, and optionally
     * runs it through convertText first; lines is cleared first so that computeLineHeights never
     * sees the old array.
     */
    private static void splitLines(String items, boolean scrollable) {
        lines = null;
        if (scrollable) {
            items = MathUtil.textTools.convertText(items);
        }
        lines = MathUtil.textTools.splitToLines(items, fonts[fontIndex2], innerWidth, true);
        lineCount2 = lines.length;
        textHeight = 0;
        computeLineHeights();
    }

    /**
     * Advances the scroll by the automatic step plus any fling and keeps it in range. In
     * top-aligned mode the step is scrollLimit, and running past either end resets the position to
     * 0, so the text starts over from the bottom of the box; otherwise there is no automatic step
     * and the position is clamped to minPointerY or maxPointerY.
     */
    private static void clampScroll(boolean paused) {
        int maxY = maxPointerY;
        int minY = minPointerY;
        int step;
        int upper;
        int lower;
        if (isTopAligned) {
            step = scrollLimit;
            upper = 0;
            lower = 0;
        } else {
            step = 0;
            upper = maxY;
            lower = minY;
        }
        // paused is set by the left and right keys in runMenuLoop, which halts the automatic step
        // for that frame while a fling still applies.
        if (paused) {
            step = 0;
        }
        pointerRawY += step + flingsLeft;
        if (pointerRawY >> 8 > maxY) {
            pointerRawY = upper << 8;
        }
        if (pointerRawY >> 8 < minY) {
            pointerRawY = lower << 8;
        }
        // Each call moves the fling 128 units toward zero; a fling of 512 adds 512, 384, 256 and
        // 128 on the next calls, that is 2, 1.5, 1 and 0.5 pixels, and then stops.
        if (flingsLeft != 0) {
            if (flingsLeft < 0) {
                flingsLeft += 128;
            } else {
                flingsLeft -= 128;
            }
        }
    }

    /**
     * Paints the frame through drawScreen and then the wrapped lines, clipped to the text area.
     * The first line starts listHeight below the top of the area and moves up as the scroll grows:
     * at a scroll of 100 pixels with listHeight 100 it sits right at contentY.
     */
    private static void drawLines(Graphics graphics) {
        drawScreen(graphics);
        int w = contentX;
        int lineY = contentY + listHeight - (pointerRawY + dragOffset >> 8);
        int first = skipFirstLine ? 0 : 1;
        int count = lineCount2;
        int h = contentY + listHeight;
        graphics.setClip(contentX, contentY, innerWidth, listHeight);
        for (int i = first; i < count; i++) {
            // Only lines that overlap the clip area are drawn, with one line height of margin
            // above, but lineY still advances for every line so later lines keep their place.
            if (lineY >= contentY - lineHeights[i] && lineY <= h && lines[i] != null) {
                String line = lines[i];
                int x = w;
                int anchor = 6;
                if (cheatEnabled && i >= 1 && i <= 3) {
                    x = w + (innerWidth >> 1);
                    anchor = 3;
                }
                fonts[currentFont].drawString(graphics, line, x, lineY + (lineHeights[i] >> 1), anchor);
            }
            lineY += lineHeights[i];
        }
    }

    /**
     * Blocking loop that runs the dialog until a confirm key is accepted, about 20 frames per
     * second with a 50 ms frame time. Each pass updates timers and scroll, reads pendingKey,
     * repaints, applies clampScroll and waits out the rest of the frame. It returns the key read
     * at the start of the last pass, the one that ended the loop.
     */
    private static int runMenuLoop() {
        int k = 0;
        long delay = ((long) 1000 / 20);
        boolean running = true;
        pendingKey = 0;
        NET_Lizard.canvas.repaintNow();
        while (running) {
            loopTicks++;
            updateBlinkTimers();
            updateScrollPos();
            bounceY = approachValue(bounceY, 2, 0);
            markFrameStart();
            k = pendingKey;
            boolean changed2 = false;
            switch (pendingKey) {
                // Confirm and back keys, including the soft keys and '*' and '5'; the loop ends
                // only when consumeKey accepts the key, and the key is cleared either way so it is
                // handled once.
                case -6:
                case -7:
                case 42:
                case -5:
                case 53:
                    if (consumeKey(pendingKey)) {
                        pendingKey = 0;
                        running = false;
                    } else {
                        pendingKey = 0;
                    }
                    break;
                // Left and right keys only mark the frame as paused for clampScroll, which stops
                // automatic scrolling while they are held.
                case -3:
                case 52:
                    changed2 = true;
                    break;
                case -4:
                case 54:
                    changed2 = true;
                    break;
                // Up, or the '2' key, pulls the scroll back 256 units (one pixel) per frame, with
                // the total fling held at -1280 less scrollLimit so it can still outrun the
                // automatic step.
                case -1:
                case 50:
                    bannerOffset = -2;
                    if (gameOver) {
                        flingsLeft -= 256;
                        if (flingsLeft < -1280 - scrollLimit) {
                            flingsLeft = -1280 - scrollLimit;
                        }
                    }
                    break;
                // Down, or the '8' key, pushes the scroll forward one pixel per frame, with the
                // fling capped at 1280, five pixels per frame.
                case -2:
                case 56:
                    bannerOffset = 2;
                    if (gameOver) {
                        flingsLeft += 256;
                        if (flingsLeft > 1280) {
                            flingsLeft = 1280;
                        }
                    }
                    break;
            }
            frameReady = true;
            // A reset request drops the key read in this pass, so it affects nothing after this
            // frame.
            if (resetRequested) {
                pendingKey = 0;
                resetRequested = false;
            }
            NET_Lizard.canvas.repaintNow();
            clampScroll(changed2);
            limitFrameRate(delay);
        }
        return k;
    }

    /**
     * Draws the selector track as a tiled box centered in its rectangle, then the thumb image with
     * anchor TOP plus HCENTER at markerY; the thumb is skipped when height equals fullHeight.
     */
    public static void drawIcon(Graphics graphics, int x, int y, int width, int height, int markerY,
            int fullHeight) {
        drawTiledBox(graphics, iconImage, iconOffsetX, iconOffsetY, x + (width >> 1), y + (height >> 1), width,
                height, false);
        if (beginImage2 != null && height != fullHeight) {
            graphics.drawImage(beginImage2, x + (width >> 1), markerY, 17);
        }
    }

    /**
     * Sets the scroll range in pixels. Not top-aligned, with listHeight 100 and textHeight 300,
     * the range is 100 to 400: at 100 the text top meets the top of the area and at 400 the text
     * has just scrolled past it. Top-aligned starts at 0, with the text below the visible area.
     */
    private static void resetScroll(boolean topAligned) {
        if (topAligned) {
            minPointerY = 0;
            maxPointerY = listHeight + textHeight;
        } else {
            minPointerY = listHeight;
            maxPointerY = listHeight + textHeight;
        }
        // With hoverSelect the range ends one font line early.
        if (hoverSelect) {
            maxPointerY -= fonts[fontIndex2].getHeight();
        }
        pointerRawY = minPointerY << 8;
        // When line heights exist, the start position is the first line's height rather than
        // minPointerY.
        if (lineHeights != null) {
            pointerRawY = lineHeights[0] << 8;
        }
    }

    /**
     * Paints the dialog background, panel and selector, then handles pointer input for the frame.
     * Without busy2, canSelect, isMuted or hoverSelect it draws the scene with the title banner
     * sliding down; otherwise it paints the background in visualMode and draws the panel lowered
     * by the remaining bounce. Input handling comes after drawing, so a tap or drag takes effect
     * on the next frame.
     */
    private static void drawScreen(Graphics graphics) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        int dialogX2 = dialogX;
        int dialogHeight2 = 0;
        int boxX2 = boxX;
        if (!busy2 && !canSelect && !isMuted && !hoverSelect) {
            paintScene(graphics);
            drawPanel(graphics, boxX2, boxY, dialogX2, dialogHeight);
            drawSidePanels(graphics, -1, 3);
            // The banner drops screenWidth >> 6 pixels per frame: on a 240-pixel screen that is 3
            // pixels, so an 18-pixel offset is gone after 6 frames.
            if (shakeOffset > 0) {
                shakeOffset -= screenWidth >> 6;
                if (shakeOffset < 0) {
                    shakeOffset = 0;
                }
            }
            // The banner is as wide as the title plus buttonWidth on each side, and never shorter
            // than minHeight.
            int w = fonts[fontIndex].stringWidth(lines[0]) + (buttonWidth << 1);
            int h = fonts[fontIndex].getHeight();
            if (h < minHeight) {
                h = minHeight;
            }
            drawButton(graphics, screenWidth >> 1, (h >> 1) - shakeOffset, w, h, false);
            fonts[fontIndex].drawString(graphics, lines[0], screenWidth >> 1, (h >> 1) - shakeOffset, 3);
        } else {
            dialogHeight2 = fromFixed(bounceOffset2);
            if (!hoverSelect) {
                // paintBackground reads the shared state field, so it is switched to visualMode
                // just for this call and then restored.
                byte savedState = state;
                state = visualMode;
                NET_Lizard.canvas.paintBackground(graphics);
                state = savedState;
            }
            drawPanel(graphics, boxX2, boxY + dialogHeight2, dialogX2, dialogHeight);
            if (showEndMarker && endImage != null) {
                // The end marker follows the selected column's x but is kept at least half its
                // width plus columnOffsets[1] from each screen edge; it is anchored BOTTOM plus
                // HCENTER.
                int x = columnXs[dialogIndex];
                int width = endImage.getWidth();
                if (x < columnOffsets[1] + (width >> 1)) {
                    x = columnOffsets[1] + (width >> 1);
                }
                if (x > screenWidth - (columnOffsets[1] + (width >> 1))) {
                    x = screenWidth - (columnOffsets[1] + (width >> 1));
                }
                graphics.drawImage(endImage, x, boxY + extraLives, 33);
            }
            // Each frame the positive bounce loses shiftSigned(bounceOffset2, 2) and snaps to zero
            // once it is inside epsilon, so it settles instead of creeping toward zero.
            if (bounceOffset2 > 0) {
                bounceOffset2 -= shiftSigned(bounceOffset2, 2);
                if (bounceOffset2 > -epsilon && bounceOffset2 < epsilon) {
                    bounceOffset2 = 0;
                }
            }
        }
        if (gameOver) {
            drawIcon(graphics, selectorPosX, scrollBase + dialogHeight2, selectorWidth, beginH,
                    scrollPos2 + dialogHeight2, scrollMinPos);
        }
        // a tap on a 3x4 grid of the screen acts as the matching keypad key
        if (cheatEnabled && isHoverRect(0, 0, screenWidth, screenHeight)) {
            long l = System.currentTimeMillis();
            // Grid taps only act when more than 1000 ms have passed since lastTickMillis.
            if (l - lastTickMillis > 1000L) {
                int deltaX = screenWidth / 3;
                int deltaY = screenHeight / 4;
                int y = 0;
                int index = 0;
                int key = 0;
                for (int row = 0; row < 4; row++) {
                    int x = 0;
                    for (int column = 0; column < 3; column++) {
                        if (isHoverRect(x, y, deltaX, deltaY)) {
                            // Cells are numbered left to right, top to bottom: 0 to 8 give keys
                            // '1' to '9' (codes 49 to 57), then '*', '0' and '#'. A tap in the
                            // second row, third column is cell 5, which gives '6' (54).
                            if (index < 9) {
                                key = 49 + index;
                            } else {
                                switch (index) {
                                    case 9:
                                        key = 42;
                                        break;
                                    case 10:
                                        key = 48;
                                        break;
                                    case 11:
                                        key = 35;
                                        break;
                                }
                            }
                            NET_Lizard.canvas.keyPressed(key);
                            System.out.println((new StringBuffer()).append("key=").append(index + 1)
                                    .toString());
                            downHeld = true;
                            handleRelease(pointerX, pointerY);
                        }
                        index++;
                        x += deltaX;
                    }
                    y += deltaY;
                }
            }
        }
        if (!hoverSelect) {
            // A tap inside the box that moved less than 10 pixels vertically counts as the '5'
            // confirm key, which runMenuLoop passes to consumeKey.
            if (isTapInRect(boxX, boxY, dialogX, dialogHeight)) {
                if (MathUtil.abs(pointerY - pointerOriginY) < 10) {
                    pendingKey = 53;
                    clickPending = true;
                }
            }
            if (isHoverRect(boxX, boxY, dialogX, dialogHeight)) {
                // Dragging up gives a positive offset, which scrolls the text forward; the offset
                // is in 8.8 units like pointerRawY.
                dragOffset = pointerOriginY - pointerY << 8;
            }
            if (dragging) {
                pointerRawY += dragOffset;
                dragOffset = 0;
            }
        }
    }

    /**
     * Decodes the level table from a resource into decodedLevel, with levelCount rows of gridWidth
     * * 3 values. Each triple takes 5 bytes: two big-endian 16-bit values, sign-extended by the
     * cast to short (bytes FF FE give -2), then one unsigned byte. Rows are filled one after
     * another until the buffer ends; a missing resource leaves decodedLevel as it was.
     */
    private static void loadLevelData() {
        byte[] buffer = MathUtil.textTools.readResource(MathUtil.decodeName(dirX), -1);
        if (buffer == null) {
            return;
        }
        decodedLevel = new int[levelCount][gridWidth * 3];
        int pos = 0;
        int row = 0;
        int rowWidth = gridWidth * 3;
        while (pos < buffer.length) {
            for (int x = 0; x < rowWidth;) {
                decodedLevel[row][x] = (short) (((buffer[pos] & 255) << 8)
                        + (buffer[pos + 1] & 255));
                pos += 2;
                x++;
                decodedLevel[row][x] = (short) (((buffer[pos] & 255) << 8)
                        + (buffer[pos + 1] & 255));
                pos += 2;
                x++;
                decodedLevel[row][x] = buffer[pos++] & 255;
                x++;
            }
            row++;
        }
    }

    /**
     * Loads the arrow strip; an out-of-memory error leaves arrowImage null, and then the size
     * fields are left as they were.
     */
    private static void loadArrows() {
        String name = "arrows";
        try {
            arrowImage = MathUtil.loadImage(name);
        } catch (OutOfMemoryError e) {
        }
        if (arrowImage != null) {
            arrowImage.getWidth();
            // Half the arrow height is stored both as the half height and as the starting arrow
            // offset.
            arrowHalfHeight = arrowImage.getHeight() >> 1;
            arrowOffset = arrowHalfHeight;
        }
    }

    /**
     * Loads the four background tiles into tileImages in the order of names, each replaced by an
     * opaque copy. A failed load or copy leaves that slot null or uncopied, and the other tiles
     * still load. Only tile 0 sets bgImageWidth and only tile 1 sets bgPixels, from the
     * bgPieceWidth by bgPieceHeight frame size.
     */
    private static void loadBackgrounds() {
        String[] names = new String[] {"bg", "bg0", "bg_v", "bg_h"};
        tileImages = new Image[names.length];
        for (int i = 0; i < names.length; i++) {
            try {
                tileImages[i] = MathUtil.loadImage(names[i]);
            } catch (Exception e) {
            } catch (OutOfMemoryError e) {
            }
            if (tileImages[i] != null) {
                try {
                    tileImages[i] = copyImageOpaque(tileImages[i]);
                } catch (OutOfMemoryError e) {
                }
            }
            if (tileImages[i] != null) {
                switch (i) {
                    case 0:
                        bgImageWidth = tileImages[i].getWidth();
                        tileImages[i].getHeight();
                        break;
                    case 1:
                        bgPixels = getFrameInfo(tileImages[i], bgPieceWidth, bgPieceHeight);
                        break;
                }
            }
        }
    }

    /**
     * Adds the images for bonus slots 9 and 12. The arrays are created only when missing, so
     * images that loadBonusImagesAt has just loaded are kept; that is why reloadAll calls this
     * second. columnWidths must have more than 12 entries.
     */
    private static void loadBallImages() {
        int length = columnWidths.length;
        if (bonusImages == null) {
            bonusImages = new Image[length];
            bonusPoints = new int[length];
            bonusHeights = new int[length];
        }
        int[] indices = new int[] {9, 12};
        for (int j = 0; j < indices.length; j++) {
            int i = indices[j];
            try {
                bonusImages[i] = MathUtil.loadImage("b" + i);
            } catch (Exception e) {
            } catch (OutOfMemoryError e) {
            }
            if (bonusImages[i] != null) {
                // Frame width is the strip width split into frameCounts + 1 frames: a 120-pixel
                // strip with frameCounts 5 gives 20.
                bonusPoints[i] = bonusImages[i].getWidth() / (frameCounts[i] + 1);
                bonusHeights[i] = bonusImages[i].getHeight();
            }
        }
    }

    /**
     * Replaces the bonus arrays and loads count images, taking slot numbers from indices, where
     * count is the first value in the last row of speedLevels. indices must hold at least count
     * valid slots. lastScore and comboCount keep the largest frame width and height seen; they are
     * not reset here, so they only grow across reloads.
     */
    private static void loadBonusImagesAt(int[] indices) {
        int length = columnWidths.length;
        bonusImages = new Image[length];
        bonusPoints = new int[length];
        bonusHeights = new int[length];
        int count = speedLevels[speedLevels.length - 1][0];
        for (int j = 0; j < count; j++) {
            int i = indices[j];
            try {
                bonusImages[i] = MathUtil.loadImage("b" + i);
            } catch (Exception e) {
            } catch (OutOfMemoryError e) {
            }
            if (bonusImages[i] != null) {
                bonusPoints[i] = bonusImages[i].getWidth() / (frameCounts[i] + 1);
                bonusHeights[i] = bonusImages[i].getHeight();
                if (lastScore < bonusPoints[i]) {
                    lastScore = bonusPoints[i];
                }
                if (comboCount < bonusHeights[i]) {
                    comboCount = bonusHeights[i];
                }
            }
        }
    }

    /**
     * Loads the two load-bar end images once; the early return keeps both when they are already
     * present. Only image 0 sets borderX and borderStep.
     */
    private static void loadLoadBar() {
        if (borderImages != null && borderImages[0] != null && borderImages[1] != null) {
            return;
        }
        borderImages = new Image[2];
        for (int i = 0; i < 2; i++) {
            try {
                borderImages[i] = MathUtil.loadImage("load_l" + i);
            } catch (Exception e) {
                borderImages[i] = null;
            } catch (OutOfMemoryError e) {
                borderImages[i] = null;
            }
            if (borderImages[i] != null && i == 0) {
                borderX = borderImages[i].getWidth();
                borderStep = borderImages[i].getHeight();
            }
        }
    }

    private static void loadCircle() {
        // Level 0 uses no circle image, so nothing is loaded for it.
        if (levelIndex == 0) {
            return;
        }
        try {
            circleImage = MathUtil.loadImage("circle");
        } catch (Exception e) {
        } catch (OutOfMemoryError e) {
        }
        if (circleImage != null) {
            circlePixelData = getFrameInfo(circleImage, circleWidth, circleHeight);
        }
    }

    private static void loadDigits() {
        try {
            digitsImage = MathUtil.loadImage("cifri");
        } catch (Exception e) {
        } catch (OutOfMemoryError e) {
            digitsImage = null;
        }
        if (digitsImage != null) {
            // The digit strip is split into digitColumns equal cells; a 100-pixel strip with 10
            // columns gives 10-pixel digits.
            digitWidth = digitsImage.getWidth() / digitColumns;
            digitHeight = digitsImage.getHeight();
        }
    }

    /**
     * A required asset: it is skipped once an earlier step has failed, and a missing image sets
     * assetsFailed.
     */
    private static void loadCursorDown() {
        if (assetsFailed) {
            return;
        }
        try {
            cursorDownImage = MathUtil.loadImage("cursor_down");
        } catch (Exception e) {
        } catch (OutOfMemoryError e) {
        }
        if (cursorDownImage == null) {
            assetsFailed = true;
            return;
        }
        cursorDownWidth = cursorDownImage.getWidth() / cursorDownFrames;
        cursorDownHeight = cursorDownImage.getHeight();
    }

    private static void loadCursor() {
        try {
            cursorImage = MathUtil.loadImage("cursor");
        } catch (Exception e) {
        } catch (OutOfMemoryError e) {
        }
        if (cursorImage != null) {
            cursorWidth = cursorImage.getWidth() / cursorFrames;
            cursorHeight = cursorImage.getHeight();
        }
    }

    /**
     * Loads one exp image per column from index 1; slot 0 is never filled. If any image is
     * missing, the whole array is dropped, assetsFailed is set and a single shared exp image is
     * loaded instead. charOffsets is rewritten on each pass, so it ends with the frame data of the
     * last image loaded.
     */
    private static void loadExpImages() {
        charImages = new Image[columnWidths.length];
        boolean ok = true;
        for (int i = 1; i < charImages.length; i++) {
            charImages[i] = null;
            try {
                charImages[i] = MathUtil.loadImage("exp" + i);
            } catch (Exception e) {
                charImages[i] = null;
            } catch (OutOfMemoryError e) {
                charImages[i] = null;
            }
            if (charImages[i] == null) {
                ok = false;
                charImages = null;
                assetsFailed = true;
                break;
            }
            if (charImages[i] != null) {
                charOffsets = getFrameInfo(charImages[i], expWidth, expHeight);
            }
        }
        if (!ok) {
            try {
                defaultCharImage = MathUtil.loadImage("exp");
            } catch (Exception e) {
            } catch (OutOfMemoryError e) {
            }
            if (defaultCharImage != null) {
                charOffsets = getFrameInfo(defaultCharImage, expWidth, expHeight);
            }
        }
    }

    private static void loadNextBackground() {
        try {
            boardImage = MathUtil.loadImage("next_fon");
        } catch (Exception e) {
        } catch (OutOfMemoryError e) {
        }
        if (boardImage != null) {
            // The width of the next_fon image is stored as buttonHeight.
            buttonHeight = boardImage.getWidth();
            boardImage.getHeight();
        }
    }

    /**
     * Reloads every image asset. Cached images are released first so that memory is free before
     * the new ones load. A progress dialog or status bar is shown and advanceProgress is stepped
     * between stages. assetsFailed is cleared at the start, and a failed required asset makes the
     * later optional loads skip; at the end a failure also drops boardImage.
     */
    private static void reloadAll() {
        icon = null;
        iconB = null;
        imageList = null;
        borderImages = null;
        backImage = null;
        bannerImage = null;
        tileImages = null;
        cachedImage = null;
        boardImage = null;
        if (hasHeaderBar) {
            state = 5;
            showDialog(20, 0, screenHeight - headerHeight, screenWidth, headerHeight, textTable[0][6]);
        } else {
            drawStatusBar(20);
        }
        assetsFailed = false;
        // Backgrounds load before initLevel, and loadBonusImagesAt must come before loadBallImages
        // because the latter reuses the arrays the former creates.
        advanceProgress(1);
        loadBackgrounds();
        advanceProgress(1);
        initLevel(true);
        advanceProgress(1);
        loadBonusImagesAt(glyphWidths);
        loadBallImages();
        advanceProgress(1);
        loadStatImage();
        advanceProgress(1);
        loadMenuSet(2);
        advanceProgress(1);
        loadSoftImages();
        buttonHeight2 = toFixed(bottomPadding << 1);
        advanceProgress(1);
        loadCursor();
        initBoardCenter();
        advanceProgress(1);
        loadHudBack();
        loadNextBackground();
        advanceProgress(1);
        loadDigits();
        advanceProgress(1);
        loadProgressImages();
        advanceProgress(1);
        loadCircle();
        advanceProgress(1);
        loadExpImages();
        advanceProgress(1);
        loadStarImages();
        advanceProgress(1);
        loadComboImages();
        advanceProgress(1);
        if (!assetsFailed)
            loadHeads(1);
        initLayout();
        advanceProgress(1);
        if (!assetsFailed) {
            loadPauseImage();
            if (fontImage == null) {
                assetsFailed = true;
            }
        }
        advanceProgress(1);
        loadTriImage();
        loadGlow();
        if (!assetsFailed) {
            loadStarsImage();
            if (bannerAlt == null) {
                assetsFailed = true;
            }
        }
        advanceProgress(1);
        createBackBuffer();
        advanceProgress(1);
        loadCursorDown();
        advanceProgress(1);
        if (assetsFailed) {
            boardImage = null;
        }
        resetMessage();
        releaseResources();
        // With autoSave, the combined maxHeight and maxWidth target is set and ensureLoaded is
        // called before the state changes.
        if (autoSave) {
            pendingTarget = MathUtil.combine(maxHeight, maxWidth);
            ensureLoaded();
        }
        state = 2;
        // Without the header bar, the status screen is held for about 500 ms before returning.
        if (!hasHeaderBar) {
            long mils = System.currentTimeMillis();
            sleepRemaining(mils + 500L, mils);
        }
    }

    /**
     * A required asset: skipped after an earlier failure, and a missing glow image sets
     * assetsFailed. The 50 by 6 table is allocated before the load is tried. glowStride takes the
     * second value of the frame info.
     */
    private static void loadGlow() {
        if (assetsFailed) {
            return;
        }
        bounceTable2 = new int[50][6];
        try {
            glowImage = MathUtil.loadImage("glow");
        } catch (Exception e) {
        } catch (OutOfMemoryError e) {
        }
        if (glowImage == null) {
            assetsFailed = true;
            return;
        }
        glowPixels = getFrameInfo(glowImage, glowWidth, glowHeight);
        glowStride = glowPixels[1];
    }

    /**
     * Recreates the head arrays, so any heads loaded before are dropped; a negative index loads
     * every head, otherwise only the one given.
     */
    private static void loadHeads(int index) {
        headImages = new Image[headCount];
        headWidths = new int[headCount];
        cursorPos = new int[headCount];
        if (index < 0) {
            for (int i = 0; i < headCount; i++) {
                loadHead(i);
            }
        } else {
            loadHead(index);
        }
    }

    /**
     * Loads one head image as an opaque copy and records its width and height. It does nothing
     * when the arrays are missing or that head is already loaded. A head that fails to load gets
     * twice the fontIndex2 height, so layout that reads cursorPos still has a usable height.
     */
    private static void loadHead(int i) {
        if (headImages == null)
            return;
        if (headImages[i] != null)
            return;
        try {
            headImages[i] = MathUtil.loadImage("head" + i);
        } catch (Exception e) {
        } catch (OutOfMemoryError e) {
        }
        if (headImages[i] != null) {
            try {
                headImages[i] = copyImageOpaque(headImages[i]);
            } catch (OutOfMemoryError e) {
            }
        }
        if (headImages[i] != null) {
            headWidths[i] = headImages[i].getWidth();
            cursorPos[i] = headImages[i].getHeight();
        } else {
            cursorPos[i] = fonts[fontIndex2].getHeight() << 1;
        }
    }
}
