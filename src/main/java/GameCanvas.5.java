import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends BaseCanvas implements Runnable {
    public static int gameMode;
    public static int[][] levelGrid;
    public static int cellSize;
    public static boolean soundOn;
    public static boolean bonusTwoUnlocked;
    public static boolean vibrateOn;
    public static byte activeFontIndex;
    public static byte defaultFontIndex;
    public static int[][] tileTable;
    public static boolean lowMemory;
    public static final int[] levelDataName;
    public static final int[] imageNameCodes;
    public static final int[] soundNameCodes;
    public static final int[] textNameCodes;
    public static int activeSlot;
    public static int optionCount;
    public static int lineCount;
    public static int[][] levelData;
    public static int[] frameCounts;
    public static int[] blockTypes;
    public static int[] blockFlags;
    public static int arrowOffset;
    public static Image arrowsImage;
    public static int arrowHeight;
    public static int scrollDirection;
    public static boolean introShown;
    public static boolean helpShown;
    public static boolean menuOpen;
    public static boolean dialogOpen;
    public static boolean confirmOpen;
    public static boolean scrollable;
    public static boolean hasIntroText;
    public static boolean levelLoaded;
    public static boolean gameStarted;
    public static boolean hintsShown;
    public static boolean autoSelect;
    public static boolean actionPressed;
    public static boolean keypadMode;
    public static boolean messageOpen;
    public static boolean slideIn;
    public static boolean firstItemFlag;
    public static boolean overlayMode;
    public static boolean showMarker;
    public static boolean fireAction;
    public static boolean fullScreenPanel;
    public static boolean isShowingEnding;
    public static Image[] blockImages;
    public static int[] blockHeights;
    public static int maxBlockHeight;
    public static int maxBlockWidth;
    public static int[] blockWidths;
    public static int bgPieceHeight;
    public static int bgPieceWidth;
    public static Image[] backgroundImages;
    public static int[] bgFrames;
    public static int bgWidth;
    public static Image[] loadingImages;
    public static int loadingHeight;
    public static int loadingWidth;
    public static int scoreValue;
    public static int frameCounter;
    public static int levelTime;
    public static int animateCursor;
    public static int bestScore;
    public static int slideOffset;
    public static int[] scoreTable;
    public static int levelEntryCount;
    public static int circlePieceHeight;
    public static int circlePieceWidth;
    public static Image circleImage;
    public static int[] circleFrames;
    public static boolean drawPending;
    public static int digitCount;
    public static int digitHeight;
    public static Image digitsImage;
    public static int digitWidth;
    public static int[] itemIndices;
    public static int cursorIndex;
    public static Image cursorDownImage;
    public static int cursorDownFrames;
    public static int cursorDownHeight;
    public static int cursorDownWidth;
    public static Image cursorImage;
    public static int cursorFrames;
    public static int cursorHeight;
    public static int cursorWidth;
    public static int pad;
    public static int margin;
    public static boolean gameComplete;
    public static Image explosionImage;
    public static int explosionPieceHeight;
    public static int explosionPieceWidth;
    public static Image[] explosionImages;
    public static int[] explosionFrames;
    public static int slideThreshold;
    public static TextFont[] fonts;
    public static Image nextBackground;
    public static int nextBackgroundWidth;
    public static boolean running;
    private static int screenHeight;
    public static int[] markerXs;
    public static int markerIndex;
    public static int dashTimer;
    public static int pendingKey;
    public static boolean actionDone;
    public static boolean keyUpFlag;
    public static int[][] stageTable;
    public static boolean wrapText;
    public static int maxScroll;
    public static boolean[] actionFlags;
    public static boolean wrapFlag;
    public static int panelHeight;
    public static int[] lineSpacing;
    public static int itemCount;
    public static int lineTotal;
    public static boolean centered;
    public static int fontForText;
    public static String[] menuItems;
    public static int[] lineHeights;
    public static int textHeight;
    public static int pointerY;
    public static int dragOffset;
    public static int pixelOffset;
    public static int velocity;
    public static int panelWidth;
    public static int panelTextWidth;
    public static int panelInnerWidth;
    public static int iconX;
    public static int iconY;
    public static int panelX;
    public static int panelY;
    public static int scrollMax;
    public static int scrollMin;
    public static int padding;
    public static int chickenOffset;
    public static int rightInset;
    public static int borderSize;
    public static int levelCount;
    public static int[] slotMax;
    public static byte fontSizeMode;
    public static byte backgroundMode;
    public static byte panelBackgroundMode;
    public static boolean applyDrag;
    public static int minTitleHeight;
    public static int titlePadding;
    public static Image frameImage2;
    public static int frameHeight2;
    public static int frameWidth;
    public static int barBaseY;
    public static int barHeight;
    public static Image capImage;
    public static int capWidth;
    public static int barLength;
    public static int barX;
    public static int barY;
    public static int[] edgeMargins;
    public static long lastTouchTime;
    private static long idleSince;
    public static Image markerImage;
    public static int markerYOffset;
    public static boolean tapped;
    public static boolean touchHandled;
    private static int screenWidth;
    public static int touchX;
    public static int touchY;
    public static int dragY;

    private static void handleKeyAction() {
        actionDone = true;
        // Each branch clears pendingKey so that the key acts only once.
        switch (pendingKey) {
            case -7:
            case 35: // '#'
                // While actionPressed is set, '#' is ignored. Otherwise it stops the running loop
                // and requests a redraw.
                if (actionPressed) {
                    pendingKey = 0;
                    return;
                }
                idleSince = 0L;
                drawPending = true;
                running = false;
                pendingKey = 0;
                return;

            case -6:
            case -5:
            case 42: // '*'
            case 53: // '5'
                if (actionPressed) {
                    pendingKey = 0;
                    // On the last item of the active slot after gameComplete, selecting finishes
                    // the game instead of acting on cursorIndex.
                    if (gameComplete && itemIndices[activeSlot] >= slotMax[activeSlot] - 1) {
                        Device.finishGame();
                        Device.exitState = 3L;
                    } else {
                        // Option 0 resets the level. Option 1 advances the slot item and starts
                        // the game. Option 2 retries the level with fireAction.
                        switch (cursorIndex) {
                            case 0:
                                resetLevel();
                                break;

                            case 1:
                                itemIndices[activeSlot]++;
                                startGame();
                                actionPressed = false;
                                break;

                            case 2:
                                retryLevel(fireAction);
                                actionPressed = false;
                                break;

                            default:
                                break;
                        }
                    }
                    fireAction = false;
                    pendingKey = 0;
                    return;
                }
                isShowingEnding = true;
                handleSelection(false);
                pendingKey = 0;
                break;

            case -4:
            case 54: // '6'
                if (actionPressed) {
                    cursorIndex++;
                    // Right and down cycle forward, and left and up cycle backward, through
                    // 0..optionCount-1 with wrap-around.
                    if (cursorIndex >= optionCount) {
                        cursorIndex = 0;
                    }
                    pendingKey = 0;
                    return;
                }
                // Outside the option choice, direction keys move the cursor by the given column
                // and row steps.
                moveCursor(1, 0);
                pendingKey = 0;
                return;

            case -3:
            case 52: // '4'
                if (actionPressed) {
                    cursorIndex--;
                    if (cursorIndex < 0) {
                        cursorIndex = optionCount - 1;
                    }
                    pendingKey = 0;
                    return;
                }
                moveCursor(-1, 0);
                pendingKey = 0;
                return;

            case -2:
            case 56: // '8'
                if (actionPressed) {
                    cursorIndex++;
                    if (cursorIndex >= optionCount) {
                        cursorIndex = 0;
                    }
                    pendingKey = 0;
                    return;
                }
                moveCursor(0, 1);
                pendingKey = 0;
                return;

            case -1:
            case 50: // '2'
                if (actionPressed) {
                    cursorIndex--;
                    if (cursorIndex < 0) {
                        cursorIndex = optionCount - 1;
                    }
                    pendingKey = 0;
                    return;
                }
                moveCursor(0, -1);
                pendingKey = 0;
                return;

            case 48: // '0'
                pendingKey = 0;
                return;

            case 49: // '1'
                // When bonusTwoUnlocked is set, '1' and '3' set animateCursor and choose
                // fireAction instead of moving diagonally.
                if (bonusTwoUnlocked) {
                    animateCursor = 1;
                    fireAction = true;
                    pendingKey = 0;
                    return;
                } else {
                    moveCursor(-1, -1);
                    pendingKey = 0;
                    return;
                }

            case 51: // '3'
                if (bonusTwoUnlocked) {
                    animateCursor = 1;
                    fireAction = false;
                    pendingKey = 0;
                    return;
                } else {
                    moveCursor(1, -1);
                    pendingKey = 0;
                    return;
                }

            case 55: // '7'
                if (bonusTwoUnlocked) {
                    firstItemFlag = true;
                    dashTimer = 9;
                    showDialog(22);
                }
                // Unlike '1' and '3', '7' still moves diagonally after opening the dialog.
                moveCursor(-1, 1);
                pendingKey = 0;
                return;

            case 57: // '9'
                moveCursor(1, 1);
                pendingKey = 0;
                return;

            default:
                break;
        }
    }

    public final void keyPressed(int keyCode) {
        try {
            // If translation throws, the raw key code is used.
            keyCode = BaseCanvas.translateKey(keyCode);
        } catch (Exception ignored) {
        }
        pollAction();
        // Device and KeyHandler get the key first. A key either of them consumes never reaches
        // pendingKey.
        if (Device.handleKey(keyCode)) {
            return;
        }
        if (KeyHandler.handleKey(keyCode)) {
            return;
        }
        recordKey(keyCode);
        // actionDone is cleared so that keyReleased knows this key has not been consumed yet.
        pendingKey = keyCode;
        actionDone = false;
    }

    public final void keyReleased(int keyCode) {
        if (Device.consumeKeyRelease()) {
            return;
        }
        if (KeyHandler.consumeKeyRelease()) {
            return;
        }
        // If the loop has already seen this key, drop it now. Otherwise keyUpFlag lets runLoop
        // process it for one frame before clearing it, so a press shorter than a frame is never
        // lost.
        if (actionDone) {
            pendingKey = 0;
            return;
        }
        keyUpFlag = true;
    }

    public static final int getApiLevel() {
        return 1;
    }

    /**
     * The order matters. capWidth must be final before rightInset and panelWidth are derived.
     * panelInnerWidth must be set before setTextLines splits the text to it. centered must be set
     * before layoutLines sums textHeight. panelTextWidth and wrapText must be set before
     * resetScroll.
     */
    private static void startTextPanel(String text, int x, int y, int width, int height, boolean showScrollBar, boolean wrap, boolean progressive, int accel, boolean acceptKeyRelease, boolean isLikeMessageDialog) {
        resetVisuals();
        pendingKey = 0;
        velocity = 0;
        if (frameImage2 != null) {
            capWidth = frameWidth;
        }
        if (capImage != null && capWidth < capImage.getWidth()) {
            capWidth = capImage.getWidth();
        }
        // The inset is half the margin, or the full margin when fontSizeMode is 0.
        chickenOffset = margin >> 1;
        if (fontSizeMode == 0) {
            chickenOffset = margin;
        }
        rightInset = showScrollBar ? chickenOffset + capWidth : chickenOffset;
        borderSize = 5;
        padding = 5;
        fontForText = defaultFontIndex;
        panelX = x + pad;
        panelY = y;
        // Three pads and the scroll bar width come off the given width. For example, width 240,
        // pad 4 and capWidth 8 give 220.
        panelWidth = width - (pad << 1) - pad - capWidth;
        panelHeight = height;
        iconX = x + chickenOffset;
        iconY = panelY + borderSize;
        panelInnerWidth = width - chickenOffset - rightInset;
        // Despite its name this is the vertical text area: panelHeight minus border and padding.
        // For example, 200 - 5 - 5 = 190.
        panelTextWidth = panelHeight - borderSize - padding;
        if (slideIn) {
            slideOffset = remove(panelHeight);
        }
        centered = wrap;
        wrapFlag = acceptKeyRelease;
        setTextLines(text, wrapFlag);
        wrapText = progressive;
        maxScroll = accel;
        resetScroll(wrapText);
        scrollable = showScrollBar;
        pixelOffset = fonts[activeFontIndex].getHeight();
        if (scrollable) {
            barHeight = panelTextWidth >> 3;
            if (capImage != null) {
                barHeight = capImage.getHeight();
            }
            barX = panelX + panelWidth + pad;
            barY = panelY;
            barLength = panelHeight;
            updateScrollY();
        }
        if (isLikeMessageDialog) {
            lineTotal = remove(panelHeight);
        } else {
            lineTotal = 0;
        }
        // The four action flags are reset on every new panel.
        actionFlags = new boolean[]{false, false, false, false};
    }

    private static void layoutLines() {
        if (menuItems == null) {
            return;
        }
        lineHeights = new int[menuItems.length];
        // lineSpacing is sized by lineCount, not by the number of lines, and every entry starts at
        // -1.
        lineSpacing = new int[lineCount];
        for (int i = lineCount - 1; i >= 0; i--) {
            lineSpacing[i] = -1;
        }

        int baseHeight = fonts[fontForText].getHeight();
        for (int j = 0; j < menuItems.length; j++) {
            lineHeights[j] = baseHeight + fonts[fontForText].lineGap;
            // lines of digits are drawn with the digit sprites
            if (hasIntroText && menuItems[j].startsWith("00000")) {
                lineHeights[j] = orDefaultHeight(digitsImage, digitHeight) + fonts[fontForText].lineGap;
            }
            if (firstItemFlag && j == 0) {
                lineHeights[j] = cellSize + fonts[fontForText].lineGap;
            }
        }
        textHeight = 0;
        int startIdx = centered ? 0 : 1;
        for (int k = startIdx; k < lineHeights.length; k++) {
            textHeight += lineHeights[k];
        }
    }

    private static void setTextLines(String text, boolean wrap) {
        menuItems = null;
        String source = null;
        if (wrap) {
            source = GameUtil.text.resolve(text);
        } else {
            source = text;
        }
        menuItems = GameUtil.text.splitLines(source, fonts[defaultFontIndex], panelInnerWidth, true);
        itemCount = menuItems.length;
        textHeight = 0;
        layoutLines();
    }

    private static void updateScroll(boolean applyAccel) {
        int upper = scrollMax;
        int lower = scrollMin;
        int speed;
        int overflowPos;
        int underflowPos;
        // With wrapText on, the text scrolls by itself at maxScroll per frame, and leaving either
        // bound jumps to 0. With it off, there is no automatic speed and pointerY is clamped to
        // scrollMin..scrollMax.
        if (wrapText) {
            speed = maxScroll;
            overflowPos = 0;
            underflowPos = 0;
        } else {
            speed = 0;
            overflowPos = upper;
            underflowPos = lower;
        }
        // Holding left or right sets applyAccel, which pauses the automatic scrolling for that
        // frame only.
        if (applyAccel) {
            speed = 0;
        }

        // pointerY is fixed point with 8 fraction bits (256 = 1 px). Each frame it moves by the
        // automatic speed plus the key-driven velocity.
        pointerY += speed + velocity;
        if (pointerY >> 8 > upper) {
            pointerY = overflowPos << 8;
        }
        if (pointerY >> 8 < lower) {
            pointerY = underflowPos << 8;
        }

        // Velocity decays toward zero by half a pixel per frame. For example, the cap of 1280 (5
        // px/frame) dies out in 10 frames.
        if (velocity != 0) {
            if (velocity < 0) {
                velocity += 128;
            } else {
                velocity -= 128;
            }
        }
    }

    private static void drawTextPanel(Graphics graphics) {
        drawPanelFrame(graphics);
        int left = iconX;
        // Operator precedence makes this (pointerY + dragOffset) >> 8, so the pending drag counts
        // before converting from 1/256 px to pixels. As pointerY grows, lines move up. For
        // example, with iconY 20, panelTextWidth 190 and pointerY 50<<8, the first drawn line sits
        // at 160.
        int lineY = iconY + panelTextWidth - (pointerY + dragOffset >> 8);
        int first = centered ? 0 : 1;
        int count = itemCount;
        int bottom = iconY + panelTextWidth;
        graphics.setClip(iconX, iconY, panelInnerWidth, panelTextWidth);
        for (int i = first; i < count; i++) {
            // Only lines overlapping the band from one line-height above iconY to the bottom edge
            // are drawn. lineY still advances for every line, so positions stay consistent
            // whatever is skipped.
            if (lineY >= iconY - lineHeights[i] && lineY <= bottom && menuItems[i] != null) {
                String line = menuItems[i];
                int lineX = left;
                // Anchor 6 is Graphics.LEFT | VCENTER, which is why the y passed in is the middle
                // of the line.
                int anchor = 6;
                if (keypadMode && i >= 1 && i <= 3) {
                    lineX = left + (panelInnerWidth >> 1);
                    anchor = 3;
                }
                fonts[fontForText].drawString(graphics, line, lineX, lineY + (lineHeights[i] >> 1), anchor);
            }
            lineY += lineHeights[i];
        }
    }

    private static int runLoop() {
        int lastKey = 0;
        // 50 ms per frame gives roughly 20 frames per second.
        long sleepMs = 50L;
        int continueLoop = 1;
        pendingKey = 0;

        NET_Lizard.canvas.refresh();
        while (continueLoop != 0) {
            frameCounter++;
            updateKeyRepeat();
            updateScrollY();
            lineTotal = snapToTarget(lineTotal, 2, 0);
            markStartTime();
            // The key seen this frame is kept before the switch clears it, so the caller learns
            // which key closed the loop.
            lastKey = pendingKey;

            boolean applyAccel = false;
            switch (pendingKey) {
                case -7:
                case -6:
                case -5:
                case 42: // '*'
                case 53: // '5'
                    // Select and back keys end the loop only if isKeyAllowed accepts them.
                    // Otherwise they are swallowed.
                    if (!isKeyAllowed(pendingKey)) {
                        pendingKey = 0;
                        break;
                    }
                    pendingKey = 0;
                    continueLoop = 0;
                    break;

                case -4:
                case 54: // '6'
                    applyAccel = true;
                    break;

                case -3:
                case 52: // '4'
                    applyAccel = true;
                    break;

                case -2:
                case 56: // '8'
                    scrollDirection = 2;
                    if (scrollable) {
                        // Each up or down frame adds 1 px/frame of velocity. Upward it is capped
                        // at 5 px/frame.
                        velocity += 256;
                        if (velocity > 1280) {
                            velocity = 1280;
                        }
                    }
                    break;

                case -1:
                case 50: // '2'
                    scrollDirection = -2;
                    if (scrollable) {
                        velocity -= 256;
                        // The downward limit is widened by maxScroll so that it can also cancel
                        // the automatic scroll speed.
                        if (velocity < -1280 - maxScroll) {
                            velocity = -1280 - maxScroll;
                        }
                    }
                    break;

                default:
                    break;
            }

            actionDone = true;
            // A released key is cleared only after this frame has handled it. A held key stays in
            // pendingKey and keeps acting every frame.
            if (keyUpFlag) {
                pendingKey = 0;
                keyUpFlag = false;
            }

            NET_Lizard.canvas.refresh();
            updateScroll(applyAccel);
            waitFrame(sleepMs);
        }
        return lastKey;
    }

    public static void drawScrollBar(Graphics graphics, int x, int y, int width, int height, int capY, int capHeight) {
        drawFrame(graphics, frameImage2, frameWidth, frameHeight2, x + (width >> 1), y + (height >> 1), width, height, false);
        if (capImage != null && height != capHeight) {
            // Anchor 17 is Graphics.TOP | HCENTER. The cap is skipped when its height equals the
            // whole bar.
            graphics.drawImage(capImage, x + (width >> 1), capY, 17);
        }
    }

    private static void resetScroll(boolean wrapTop) {
        // With wrapTop, scrolling may start from 0. Otherwise it starts at panelTextWidth. Either
        // way the maximum is reached when all the text has passed the area.
        if (wrapTop) {
            scrollMin = 0;
            scrollMax = panelTextWidth + textHeight;
        } else {
            scrollMin = panelTextWidth;
            scrollMax = panelTextWidth + textHeight;
        }
        // In autoSelect mode the range stops one default-font line short.
        if (autoSelect) {
            scrollMax -= fonts[defaultFontIndex].getHeight();
        }

        pointerY = scrollMin << 8;
        if (lineHeights != null) {
            pointerY = lineHeights[0] << 8;
        }
    }

    private static void drawPanelFrame(Graphics graphics) {
        // The clip is reset to the full screen first, because drawTextPanel leaves it clipped to
        // the text area from the previous frame.
        graphics.setClip(0, 0, screenWidth, screenHeight);
        int width = panelWidth;
        int shift = 0;
        int left = panelX;
        if (!fullScreenPanel && !slideIn && !overlayMode && !autoSelect) {
            clearScreen(graphics);
            drawPanel(graphics, left, panelY, width, panelHeight);
            drawSoftKeys(graphics, -1, 3);
            if (pixelOffset > 0) {
                // The title slides down from above the screen as pixelOffset shrinks by
                // screenWidth/64 per frame. For example, on a 240 px screen it moves 3 px per
                // frame until it reaches 0.
                pixelOffset -= screenWidth >> 6;
                if (pixelOffset < 0) {
                    pixelOffset = 0;
                }
            }
            int titleWidth = fonts[activeFontIndex].stringWidth(menuItems[0]) + (titlePadding << 1);
            int titleHeight;
            if ((titleHeight = fonts[activeFontIndex].getHeight()) < minTitleHeight) {
                titleHeight = minTitleHeight;
            }
            drawTitleBox(graphics, screenWidth >> 1, (titleHeight >> 1) - pixelOffset, titleWidth, titleHeight, false);
            fonts[activeFontIndex].drawString(graphics, menuItems[0], screenWidth >> 1, (titleHeight >> 1) - pixelOffset, 3);
        } else {
            shift = currentSlide(slideOffset);
            if (!autoSelect) {
                byte savedMode = backgroundMode;
                backgroundMode = panelBackgroundMode;
                NET_Lizard.canvas.drawBackground(graphics);
                backgroundMode = savedMode;
            }
            drawPanel(graphics, left, panelY + shift, width, panelHeight);
            if (showMarker && markerImage != null) {
                int markerX = markerXs[markerIndex];
                int markerWidth = markerImage.getWidth();
                // The marker centre is clamped so the whole image stays at least edgeMargins[1]
                // from either screen edge.
                if (markerX < edgeMargins[1] + (markerWidth >> 1)) {
                    markerX = edgeMargins[1] + (markerWidth >> 1);
                }
                if (markerX > screenWidth - (edgeMargins[1] + (markerWidth >> 1))) {
                    markerX = screenWidth - (edgeMargins[1] + (markerWidth >> 1));
                }
                // Anchor 33 is Graphics.BOTTOM | HCENTER.
                graphics.drawImage(markerImage, markerX, panelY + markerYOffset, 33);
            }
            if (slideOffset > 0) {
                slideOffset -= easeStep(slideOffset, 2);
                // The slide eases out, and it snaps to 0 once within slideThreshold so that it
                // cannot creep forever.
                if (slideOffset > -slideThreshold && slideOffset < slideThreshold) {
                    slideOffset = 0;
                }
            }
        }
        if (scrollable) {
            drawScrollBar(graphics, barX, barY + shift, capWidth, barLength, barBaseY + shift, barHeight);
        }
        long currentTimeMillis;
        if (keypadMode && isPressedIn(0, 0, screenWidth, screenHeight) && (currentTimeMillis = UnDemo.currentTimeMillis()) - lastTouchTime > 1000L) {
            // the screen is split into a 3x4 grid mapped to the phone keypad
            int cellWidth = screenWidth / 3;
            int cellHeight = screenHeight / 4;
            int cellY = 0;
            int index = 0;
            int keyCode = 0;
            int row = 0;
            // Row-major cells 0 to 8 send '1' to '9', and cells 9, 10 and 11 send '*', '0' and
            // '#', like a phone keypad. A press is turned into a key only after more than 1000 ms
            // since lastTouchTime.
            while (row < 4) {
                int cellX = 0;
                int col = 0;
                while (col < 3) {
                    if (isPressedIn(cellX, cellY, cellWidth, cellHeight)) {
                        if (index < 9) {
                            keyCode = 49 + index;
                        } else {
                            switch (index) {
                                case 9:
                                    keyCode = 42;
                                    break;
                                case 10:
                                    keyCode = 48;
                                    break;
                                case 11:
                                    keyCode = 35;
                                    break;
                                default:
                                    break;
                            }
                        }
                        // The synthetic key goes through keyPressed, so Device and KeyHandler can
                        // still intercept it.
                        NET_Lizard.canvas.keyPressed(keyCode);
                        UnDemo.out.println("key=" + (index + 1));
                        touchHandled = true;
                        resetTouch(touchX, touchY);
                    }
                    index++;
                    col++;
                    cellX += cellWidth;
                }
                row++;
                cellY += cellHeight;
            }
        }
        if (!autoSelect) {
            // A tap inside the panel that moved less than 10 px vertically counts as the '5' key.
            if (wasTappedIn(panelX, panelY, panelWidth, panelHeight) && GameUtil.abs(touchY - dragY) < 10) {
                pendingKey = 53;
                tapped = true;
            }
            if (isPressedIn(panelX, panelY, panelWidth, panelHeight)) {
                // The drag distance is stored in 1/256 px units to match pointerY. It is only
                // folded into pointerY when applyDrag is set.
                dragOffset = dragY - touchY << 8;
            }
            if (applyDrag) {
                pointerY += dragOffset;
                dragOffset = 0;
            }
        }
    }

    private static void loadLevelData() {
        byte[] data;
        if ((data = GameUtil.text.readBytes(GameUtil.decodeName(levelDataName), -1)) == null) {
            return;
        }
        // Each level row holds levelEntryCount triples laid out flat.
        levelData = new int[levelCount][levelEntryCount * 3];
        int pos = 0;
        int level = 0;
        int rowLength = levelEntryCount * 3;
        // each entry: two signed 16-bit values and one unsigned byte
        while (pos < data.length) {
            for (int i = 0; i < rowLength; i += 3) {
                levelData[level][i] = (short) (((data[pos] & 0xff) << 8) + (data[pos + 1] & 0xff));
                pos += 2;
                levelData[level][i + 1] = (short) (((data[pos] & 0xff) << 8) + (data[pos + 1] & 0xff));
                pos += 2;
                levelData[level][i + 2] = data[pos++] & 0xff;
            }
            level++;
        }
    }

    private static void loadArrows() {
        String name = "arrows";
        try {
            arrowsImage = GameUtil.loadImage(name);
        } catch (OutOfMemoryError ignored) {
        }
        if (arrowsImage != null) {
            arrowsImage.getWidth();
            // The arrows image is split into two halves stacked vertically. Here only
            // OutOfMemoryError is caught.
            arrowHeight = arrowsImage.getHeight() >> 1;
            arrowOffset = arrowHeight;
        }
    }

    private static void loadBackgrounds() {
        String[] names = {"bg", "bg0", "bg_v", "bg_h"};
        int length = names.length;
        backgroundImages = new Image[length];
        for (int i = 0; i < length; i++) {
            try {
                try {
                    // Both exceptions and OutOfMemoryError leave the slot null, so each missing
                    // image is handled on its own.
                    backgroundImages[i] = GameUtil.loadImage(names[i]);
                } catch (Exception ignored) {
                }
            } catch (OutOfMemoryError ignored) {
            }
            if (backgroundImages[i] != null) {
                try {
                    // If preparing runs out of memory, the image as loaded is kept.
                    Image image = prepareImage(backgroundImages[i]);
                    backgroundImages[i] = image;
                } catch (OutOfMemoryError ignored) {
                }
            }
            if (backgroundImages[i] != null) {
                switch (i) {
                    case 0:
                        bgWidth = backgroundImages[i].getWidth();
                        backgroundImages[i].getHeight();
                        break;
                    case 1:
                        bgFrames = sliceFrames(backgroundImages[i], bgPieceWidth, bgPieceHeight);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    private static void loadBonusBlocks() {
        int length = blockTypes.length;
        // The arrays are created only when absent, so block images already loaded are kept and
        // only ids 9 and 12 are replaced.
        if (blockImages == null) {
            blockImages = new Image[length];
            blockWidths = new int[length];
            blockHeights = new int[length];
        }
        int[] bonusIds = {9, 12};
        for (int i = 0; i < bonusIds.length; i++) {
            int id = bonusIds[i];
            try {
                try {
                    blockImages[id] = GameUtil.loadImage("b" + id);
                } catch (Exception ignored) {
                }
            } catch (OutOfMemoryError ignored) {
            }
            if (blockImages[id] != null) {
                // Each block image is a horizontal strip of frameCounts[id] + 1 equal frames. For
                // example, 96 px with frameCounts 2 gives 32 px per frame.
                blockWidths[id] = blockImages[id].getWidth() / (frameCounts[id] + 1);
                blockHeights[id] = blockImages[id].getHeight();
            }
        }
    }

    private static void loadBlockImages(int[] ids) {
        int length = blockTypes.length;
        blockImages = new Image[length];
        blockWidths = new int[length];
        blockHeights = new int[length];
        int count = stageTable[stageTable.length - 1][0];
        // The number of ids to load is taken from column 0 of the last stageTable row. ids must
        // have that many entries, each below blockTypes.length.
        for (int i = 0; i < count; i++) {
            int id = ids[i];
            try {
                try {
                    blockImages[id] = GameUtil.loadImage("b" + id);
                } catch (Exception ignored) {
                }
            } catch (OutOfMemoryError ignored) {
            }
            if (blockImages[id] != null) {
                blockWidths[id] = blockImages[id].getWidth() / (frameCounts[id] + 1);
                blockHeights[id] = blockImages[id].getHeight();
                // The maximum sizes are never lowered here, so they can only grow across calls.
                if (maxBlockWidth < blockWidths[id]) {
                    maxBlockWidth = blockWidths[id];
                }
                if (maxBlockHeight < blockHeights[id]) {
                    maxBlockHeight = blockHeights[id];
                }
            }
        }
    }

    private static void loadLoadingImages() {
        // Loading is skipped only if both images are already present. The size is taken from the
        // first image.
        if (loadingImages != null && loadingImages[0] != null && loadingImages[1] != null) {
            return;
        }
        loadingImages = new Image[2];
        for (int i = 0; i < 2; i++) {
            try {
                try {
                    loadingImages[i] = GameUtil.loadImage("load_l" + i);
                } catch (Exception ignored) {
                }
            } catch (OutOfMemoryError ignored) {
            }
            if (loadingImages[i] != null && i == 0) {
                loadingWidth = loadingImages[i].getWidth();
                loadingHeight = loadingImages[i].getHeight();
            }
        }
    }

    private static void loadCircle() {
        // Slot 0 does not use the circle image.
        if (activeSlot == 0) {
            return;
        }
        try {
            try {
                circleImage = GameUtil.loadImage("circle");
            } catch (Exception ignored) {
            }
        } catch (OutOfMemoryError ignored) {
        }
        if (circleImage != null) {
            circleFrames = sliceFrames(circleImage, circlePieceWidth, circlePieceHeight);
        }
    }

    private static void loadDigits() {
        try {
            try {
                digitsImage = GameUtil.loadImage("cifri");
            } catch (Exception ignored) {
            }
        } catch (OutOfMemoryError e) {
            digitsImage = null;
        }
        if (digitsImage != null) {
            // The digit image is a strip of digitCount equal glyphs.
            digitWidth = digitsImage.getWidth() / digitCount;
            digitHeight = digitsImage.getHeight();
        }
    }

    private static void loadCursorDown() {
        if (lowMemory) {
            return;
        }
        try {
            try {
                cursorDownImage = GameUtil.loadImage("cursor_down");
            } catch (Exception ignored) {
            }
        } catch (OutOfMemoryError ignored) {
        }
        // A failed load sets lowMemory, so later calls return at once.
        if (cursorDownImage == null) {
            lowMemory = true;
            return;
        }
        cursorDownWidth = cursorDownImage.getWidth() / cursorDownFrames;
        cursorDownHeight = cursorDownImage.getHeight();
    }

    private static void loadCursor() {
        try {
            try {
                cursorImage = GameUtil.loadImage("cursor");
            } catch (Exception ignored) {
            }
        } catch (OutOfMemoryError ignored) {
        }
        if (cursorImage != null) {
            cursorWidth = cursorImage.getWidth() / cursorFrames;
            cursorHeight = cursorImage.getHeight();
        }
    }

    private static void loadExplosions() {
        explosionImages = new Image[blockTypes.length];
        boolean allLoaded = true;
        // Slot 0 never gets an explosion image. The first image that fails to load discards all of
        // them and sets lowMemory.
        for (int i = 1; i < explosionImages.length; i++) {
            try {
                try {
                    explosionImages[i] = GameUtil.loadImage("exp" + i);
                } catch (Exception ignored) {
                }
            } catch (OutOfMemoryError ignored) {
            }
            if (explosionImages[i] == null) {
                allLoaded = false;
                explosionImages = null;
                lowMemory = true;
                break;
            }
            if (explosionImages[i] != null) {
                // All images share one piece size, so the frames sliced from the last image serve
                // for all.
                explosionFrames = sliceFrames(explosionImages[i], explosionPieceWidth, explosionPieceHeight);
            }
        }
        // fall back to a single shared explosion sprite
        if (!allLoaded) {
            try {
                try {
                    explosionImage = GameUtil.loadImage("exp");
                } catch (Exception ignored) {
                }
            } catch (OutOfMemoryError ignored) {
            }
            if (explosionImage != null) {
                explosionFrames = sliceFrames(explosionImage, explosionPieceWidth, explosionPieceHeight);
            }
        }
    }

    private static void loadNextBackground() {
        try {
            try {
                nextBackground = GameUtil.loadImage("next_fon");
            } catch (Exception ignored) {
            }
        } catch (OutOfMemoryError ignored) {
        }
        if (nextBackground != null) {
            nextBackgroundWidth = nextBackground.getWidth();
            nextBackground.getHeight();
        }
    }
}
