/*
 * Draws the layers of a game screen with MIDP Graphics: tiled top and bottom strips, a HUD of
 * framed columns with a level number, a count and item slots, a segmented fill strip, animated
 * sprite-sheet frames, a bottom text popup, a dimmed score screen and a result panel with stars,
 * two stat rows and tap buttons. All state sits in public static fields that the drawing methods
 * read. Three methods also write state: drawMenu resets popupTimer, and the score and result
 * screens turn taps into pendingKey and flags. Sprite sheets are addressed by int arrays holding
 * frame width, frame height, columns and rows. Several helpers save the caller's clip, narrow it
 * per tile or frame, and restore it, while others leave the clip at full screen.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseCanvas implements Runnable {
    public static int gameState;
    public static int[][] levelGrid;
    public static byte fontIndex;
    public static byte fontIndex2;
    public static int[][] tileGrid;
    public static boolean paused;
    public static boolean started;
    public static boolean enabled = true;
    public static boolean gameOver;
    public static boolean redraw;
    public static int levelIndex;
    public static int itemCount;
    public static int counter;
    public static int[][] pathTable;
    public static int[] frameCounts;
    public static int[] valueTable;
    public static boolean blinking;
    public static boolean menuOpen;
    public static boolean dying;
    public static boolean dimBackground;
    public static Image[] bonusImages;
    /**
     * Per-slot rows for the HUD item slots: index 0 picks the item kind (0 means an empty slot)
     * and index 7 holds the count shown by default.
     */
    public static int[][] bonusTable;
    public static int lineCount;
    public static int altFrameIndex;
    /**
     * Negative hides the bottom popup. Above 5 its text shows, and past 20 drawMenu sets it back
     * to 0.
     */
    public static int popupTimer;
    /**
     * Animation position for the result stars; each later star sees it reduced by twice starStep.
     */
    public static int cursorRow;
    /**
     * Frame index into the bannerAlt sheet; nothing is drawn once it reaches bonusCount2.
     */
    public static int blinkTimer;
    /**
     * Per-column vertical offsets in the form that fromFixed converts, subtracted from the HUD
     * frame and text positions.
     */
    public static int[] rowHeights;
    public static int[] bounceTable;
    public static int dragX;
    public static int altValueLimit;
    public static int bounceOffset;
    public static int flashLevel;
    public static boolean bannerShown;
    public static int[] fontCounts;
    public static int selectedMenu;
    public static int borderPad;
    public static BitmapFont[] fonts;
    public static Image boardImage;
    /**
     * Rows read as x, y, 1-based frame, a value that must be positive for drawing, and two offsets
     * converted with fromFixed.
     */
    public static int[][] bounceTable2;
    public static Image glowImage;
    public static int[] glowPixels;
    public static Image[] headImages;
    public static int[] cursorPos;
    public static int[] headWidths;
    private static int screenHeight;
    private static int bottomBarY;
    public static int elapsed;
    public static long elapsedTime;
    public static int dialogCount;
    public static int hudRowHeight;
    public static Image backgroundImage;
    public static int boardBottom;
    public static int hudSegW;
    public static int boardHeight;
    public static Image[] hudFrames;
    public static int progressW;
    public static int gridLeft;
    public static Image[] arrowImages;
    public static int leftMargin2;
    public static int[] columnWidths2;
    public static int[] columnXs;
    public static int hudTextY;
    /**
     * Key code queued by tap handling in the score and result screens for processing outside
     * painting.
     */
    public static int pendingKey;
    public static String[] lines;
    public static Image[] menuImages;
    /**
     * Rows read as x and y in the form that fromFixed converts, an image index into bonusImages
     * and, at index 5, the count passed to drawItem.
     */
    public static int[][] floaters;
    public static int currentFontSel;
    public static int iconSpacing;
    public static int baseValue;
    public static Image cachedImage;
    public static Image bufferImage2;
    public static Image backImage2;
    public static Image fontImage;
    public static int minHeight;
    public static int buttonWidth;
    public static int labelGap;
    public static int itemHeight;
    public static int fitRows;
    public static int menuBottom;
    public static Image[] iconImages;
    public static int[] optionWidths;
    public static int deathTimer;
    public static int pageIndex;
    public static int starCount;
    public static int itemWidth;
    public static int menuWidthValue;
    public static String headerText;
    public static int headerHeight2;
    public static Image headerImage;
    public static String[] menuItems;
    public static int menuWidthFinal;
    public static int menuLeft;
    public static int menuTopY;
    public static int bottomPadding;
    public static int[] frameBorderHeights;
    public static int[] columnOffsets;
    public static int starStep;
    public static int[] starRect;
    public static Image[] cursorImages;
    public static int spacing;
    public static int cursorOffset;
    public static int itemSpan;
    public static int bonusCount2;
    public static Image bannerAlt;
    public static int[] bonusRect;
    public static int bonusX;
    public static int bonusY;
    public static String[][] helpText;
    public static String[][] menuTexts;
    public static int[] menuOffsets;
    public static int lifeCount;
    public static int barWidth;
    public static int barFill;
    public static boolean clickPending;
    public static boolean selectionMade;
    private static int screenWidth;
    private static int centerX;

    /**
     * Draws one glowImage frame per active bounceTable2 entry, centred on the entry's base
     * position plus its offsets.
     */
    private static void drawSprites(Graphics g) {
        if (bounceTable2 == null) {
            return;
        }
        if (glowImage == null) {
            return;
        }

        for (int i = 0; i < bounceTable2.length; i++) {
            int[] spark;
            // Entries whose fourth value is zero or negative are skipped, so they stay in the
            // table without being drawn.
            if ((spark = bounceTable2[i])[3] <= 0) {
                continue;
            }

            // The stored frame number is 1-based, so 1 selects sheet frame 0. Anchor 3 is
            // HCENTER|VCENTER, which centres the frame on the point.
            drawClippedImage(g, glowImage, glowPixels, spark[2] - 1,
                    spark[0] + fromFixed(spark[4]),
                    spark[1] + fromFixed(spark[5]),
                    3);
        }
    }

    /**
     * Repeats headImages[type] across the screen width in a band cursorPos[type] pixels tall
     * starting at top, then puts back the caller's clip.
     */
    private static void drawTileStrip(Graphics g, int type, int top) {
        if (headImages == null || headImages[type] == null) {
            return;
        }

        int ox = g.getClipX();
        int oy = g.getClipY();
        int ow = g.getClipWidth();
        int oh = g.getClipHeight();

        if (setClipRect(g, 0, top, screenWidth, cursorPos[type], ox, oy, ow, oh)) {
            // Tiles step by headWidths[type], so the last copy may run past the right edge and is
            // cut by the clip.
            for (int i = 0; i < screenWidth; i += headWidths[type]) {
                g.drawImage(headImages[type], i, top, Graphics.LEFT | Graphics.TOP);
            }
        }

        g.setClip(ox, oy, ow, oh);
    }

    /**
     * Places strip 0 against the top edge and strip 1 so that its band ends exactly at the bottom
     * edge; any other type is drawn at y 0.
     */
    public static void drawTileLayer(Graphics g, int type) {
        int y = 0;
        switch (type) {
            case 0:
                y = 0;
                break;

            case 1:
                // For example, with screenHeight 320 and a band height of 40, strip 1 starts at y
                // 280.
                y = screenHeight - cursorPos[type];
                break;

            default:
                break;
        }

        drawTileStrip(g, type, y);
    }

    /**
     * Draws the HUD columns, their contents and frame images, then the fill strip across the top.
     */
    private static void drawHud(Graphics g) {
        // All column frames are drawn in a first pass so that no frame can cover another column's
        // text or icons drawn in the second pass.
        for (int i = 0; i < dialogCount; i++) {
            int x = columnXs[i];
            // Frames are centred on half of boardHeight, lifted by the column's converted offset
            // and by leftMargin2.
            int y = (boardHeight >> 1) - fromFixed(rowHeights[i]) - leftMargin2;

            drawButtonFrame(g, backgroundImage, hudSegW, boardBottom, x, y, columnWidths2[i], boardHeight, false);
        }

        for (int i = 0; i < dialogCount; i++) {
            int x = columnXs[i];
            int y = hudTextY - fromFixed(rowHeights[i]);
            int y2 = boardHeight - hudRowHeight - fromFixed(rowHeights[i]) - leftMargin2;

            switch (i) {
                case 0:
                    // The level is shown 1-based: a stored count of 0 displays as 1.
                    drawLabel(g, Integer.toString(fontCounts[levelIndex] + 1), x, y, Graphics.HCENTER | Graphics.VCENTER);
                    break;

                case 1:
                    drawLabel(g, Integer.toString(elapsed), x, y, Graphics.HCENTER | Graphics.VCENTER);
                    break;

                case 2: {
                    // Slot positions start one baseValue left of the column centre, so with 3
                    // slots they fall at centre - baseValue, centre and centre + baseValue.
                    int x2 = x - baseValue;
                    int y3 = y;

                    for (int j = 0; j < iconSpacing; j++) {
                        if (boardImage != null) {
                            g.setClip(0, 0, screenWidth, screenHeight);
                            g.drawImage(boardImage, x2, y3, Graphics.HCENTER | Graphics.VCENTER);
                        }
                        x2 += baseValue;
                    }

                    x2 = x - baseValue;
                    for (int j = 0; j < iconSpacing; j++) {
                        // Slots past the end of bonusTable, or with kind 0, get only their
                        // background.
                        if (bonusTable != null && j < bonusTable.length && bonusTable[j][0] > 0) {
                            int type = 0;
                            int count = bonusTable[j][7];
                            // While dragX is below the frame count for this item kind, the item is
                            // drawn as kind 1 with dragX as its count instead of the stored count.
                            if (dragX < frameCounts[bonusTable[j][0]]) {
                                type = 1;
                                count = dragX;
                            }

                            // On levels 1 and 2 the first slot always uses kind 1 and
                            // altValueLimit, overriding both earlier choices.
                            if (j == 0) {
                                switch (levelIndex) {
                                    case 1:
                                    case 2:
                                        type = 1;
                                        count = altValueLimit;
                                        break;

                                    default:
                                        break;
                                }
                            }

                            drawItem(g, type, bonusTable[j][0], count,
                                    x2 + fromFixed(bounceTable[j]),
                                    y3);
                        }

                        // On every level except 0, the first slot also gets the cursor and a bar
                        // centred at the slot's x on the lower row.
                        if (j == 0 && levelIndex != 0) {
                            drawCursor(g, x2, y3);

                            int t1 = barWidth;
                            int t2 = lifeCount;
                            int t3 = barFill;

                            // The full bar is a half-transparent white box barWidth by lifeCount.
                            // The opaque part grows from its left edge, so barWidth 40 with
                            // barFill 10 shows a quarter filled.
                            fillBox(g, x2 - (t1 >> 1), y2 - (t2 >> 1), t1, t2, 0xFFFFFF, 128);

                            g.setColor(0xFFFFFF);
                            g.fillRect(x2 - (t1 >> 1), y2 - (t2 >> 1), t3, t2);
                        }

                        x2 += baseValue;
                    }
                }
                break;

                default:
                    break;
            }

            // Frame images hang above y2 because of the BOTTOM anchor, with the clip widened to
            // the whole screen first.
            if (hudFrames != null && hudFrames[i] != null) {
                int y4 = y2;
                g.setClip(0, 0, screenWidth, screenHeight);
                g.drawImage(hudFrames[i], x, y4, Graphics.HCENTER | Graphics.BOTTOM);
            }
        }

        drawStrip(g);
    }

    /**
     * Tiles arrowImages[0] in progressW-wide columns and overlays a fill image that ends at
     * gridLeft minus the converted lineCount; the clip ends at full screen.
     */
    private static void drawStrip(Graphics g) {
        if (arrowImages == null) {
            return;
        }

        int i = 0;
        int xOffset = 0;

        // The image is drawn progressW to the left of each column, so the column shows its second
        // progressW-wide segment. Only the first column, and only when leftMargin2 is not
        // positive, shows the first segment.
        if (leftMargin2 > 0) {
            xOffset = progressW;
        }

        while (i < screenWidth) {
            if (arrowImages[0] != null) {
                g.setClip(i, 0, progressW, screenHeight);
                g.drawImage(arrowImages[0], i - xOffset, 0, Graphics.LEFT | Graphics.TOP);
            }

            int type = 1;
            if (blinking) {
                type = altFrameIndex;
            }

            if (arrowImages[type] != null && gridLeft > 0) {
                // dx is how much of this column lies left of the fill edge. With progressW 8 and
                // an edge at 40, columns at 0 to 32 fill completely and the column at 40 gets dx 0
                // and is skipped.
                int dx = gridLeft - fromFixed(lineCount) - i;

                if (dx > 0) {
                    if (dx > progressW) {
                        dx = progressW;
                    }

                    // Clipping to dx cuts the fill image at the edge even inside a partly filled
                    // column.
                    g.setClip(i, 0, dx, screenHeight);
                    g.drawImage(arrowImages[type], i - xOffset, 0, Graphics.LEFT | Graphics.TOP);
                }
            }

            i += progressW;
            // After the first column, every later column uses the repeated segment offset.
            xOffset = progressW;
        }

        g.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Draws one frame of a sheet laid out as a grid. data holds frame width, frame height, columns
     * and rows, and the anchor bits shift the point before the frame is placed.
     */
    private static void drawClippedImage(Graphics g, Image img, int[] data, int index, int x, int y, int anchor) {
        if (img == null || data == null) {
            return;
        }

        int ox = g.getClipX();
        int oy = g.getClipY();
        int ow = g.getClipWidth();
        int oh = g.getClipHeight();

        int iw = data[0];
        int ih = data[1];
        int n1 = data[2];
        int n2 = data[3];

        // RIGHT and HCENTER are tested separately, so both shifts apply if both bits are set.
        if ((anchor & Graphics.RIGHT) > 0) {
            x -= iw;
        }

        if ((anchor & Graphics.HCENTER) > 0) {
            x -= iw >> 1;
        }

        if ((anchor & Graphics.BOTTOM) > 0) {
            y -= ih;
        }

        if ((anchor & Graphics.VCENTER) > 0) {
            y -= ih >> 1;
        }

        // Walk the sheet row by row to find the offset of the requested frame
        int x2 = 0;
        int y2 = 0;
        int t1 = 0;
        boolean loop = false;

        // With 16x16 frames, 4 columns and index 5, the first row uses up indices 0 to 3. The
        // second row then stops after one step, so the sheet is drawn 16 left and 16 up and frame
        // 5 lands in the clip.
        for (int i = 0; i < n2; i++) {
            for (int j = 0; j < n1; j++) {
                if (t1 >= index) {
                    loop = true;
                    break;
                }

                x2 += iw;
                t1++;
            }

            if (loop) {
                break;
            }

            x2 = 0;
            y2 += ih;
        }

        // The clip is cut to one frame's size at the anchored point, and the whole sheet is
        // shifted so that only the chosen frame shows.
        if (setClipRect(g, x, y, iw, ih, ox, oy, ow, oh)) {
            g.drawImage(img, x - x2, y - y2, Graphics.LEFT | Graphics.TOP);
        }

        g.setClip(ox, oy, ow, oh);
    }

    /**
     * Draws each floater as a kind-1 item at its converted position, skipping those whose image
     * index has no loaded image.
     */
    private static void drawObjects2(Graphics g) {
        if (bonusImages == null || floaters == null) {
            return;
        }

        int len = floaters.length;
        for (int i = 0; i < len; i++) {
            int[] it;
            int t = (it = floaters[i])[2];

            if (bonusImages == null || t >= bonusImages.length || bonusImages[t] == null) {
                continue;
            }

            drawItem(g, 1, it[2], it[5], fromFixed(it[0]), fromFixed(it[1]));
        }
    }

    /**
     * Plays the bannerAlt sheet at bonusX and bonusY, one frame per blinkTimer value, and draws
     * nothing once the index runs past bonusCount2 frames.
     */
    private static void drawBonus(Graphics g) {
        if (bannerAlt == null) {
            return;
        }

        if (blinkTimer >= bonusCount2) {
            return;
        }

        drawClippedImage(g, bannerAlt, bonusRect, blinkTimer, bonusX, bonusY, Graphics.HCENTER | Graphics.VCENTER);
    }

    /**
     * Draws cachedImage centred horizontally near the bottom edge unless bannerShown is set.
     */
    private static void drawTitle(Graphics g) {
        if (bannerShown) {
            return;
        }

        if (cachedImage == null) {
            return;
        }

        g.setClip(0, 0, screenWidth, screenHeight);

        int z = getItemSize();
        // With screenHeight 320 and an item size of 40, the image centre sits at 300 before the
        // bounce offset moves it.
        int y = screenHeight - (z >> 1);

        y += fromFixed(bounceOffset);

        g.drawImage(cachedImage, screenWidth >> 1, y, Graphics.HCENTER | Graphics.VCENTER);
    }

    /**
     * Fills the rectangle with a colour and leaves the clip there, so bufferImage2 and the overlay
     * drawn after it appear only inside that rectangle.
     */
    private static void fillClipRect(Graphics g, int x, int y, int w, int h, int color) {
        g.setClip(x, y, w, h);
        g.setColor(color);
        g.fillRect(x, y, w, h);

        if (bufferImage2 != null) {
            g.drawImage(bufferImage2, 0, 0, Graphics.LEFT | Graphics.TOP);
        }

        drawOverlay(g, bottomBarY);
    }

    /**
     * Centres backImage2 at centerX, half of getBoardWidth below y, raised by the converted
     * flashLevel.
     */
    private static void drawOverlay(Graphics g, int y) {
        if (backImage2 == null) {
            return;
        }

        int h = getBoardWidth();
        g.drawImage(backImage2, centerX, y + (h >> 1) - fromFixed(flashLevel), Graphics.HCENTER | Graphics.VCENTER);
    }

    /**
     * Draws a nine-part frame from fontImage sprites (corners 1, 3, 6 and 8, top and bottom edges
     * 2 and 7, sides 4 and 5) around a filled centre, or only the fill when fontImage is null. The
     * clip ends at full screen.
     */
    private static void drawFramedPanel(Graphics g, int color, int alpha, int x, int y, int w, int h) {
        if (fontImage != null) {
            int tw = columnOffsets[1];
            int th = frameBorderHeights[1];

            // The height is raised to at least two corner heights so that the top and bottom
            // corners never overlap; the width is not adjusted.
            if (h < (th << 1)) {
                h = (th << 1);
            }

            g.setClip(x, y, w, h);
            drawSprite(g, 1, x, y, fontImage);
            drawSprite(g, 3, x + w - tw, y, fontImage);
            drawSprite(g, 6, x, y + h - th, fontImage);
            drawSprite(g, 8, x + w - tw, y + h - th, fontImage);

            // Edge tiles repeat in steps of one sprite size, so this clip cuts the last tile
            // before it reaches the corners.
            g.setClip(x + tw, y, w - (tw << 1), h);
            for (int i = x + tw; i < x + w - tw; i += tw) {
                drawSprite(g, 2, i, y, fontImage);
                drawSprite(g, 7, i, y + h - th, fontImage);
            }

            g.setClip(x, y + th, w, h - (th << 1));
            for (int i = y + th; i < y + h - th; i += th) {
                drawSprite(g, 4, x, i, fontImage);
                drawSprite(g, 5, x + w - tw, i, fontImage);
            }

            g.setClip(x + tw, y + th, w - (tw << 1), h - (th << 1));
            // Translucent fill is used only when dimBackground allows it; otherwise the colour is
            // filled opaque and alpha is ignored.
            if (alpha != 255 && dimBackground) {
                fillBox(g, x + tw, y + th, w - (tw << 1), h - (th << 1), color, alpha);
            } else {
                g.setColor(color);
                g.fillRect(x + tw, y + th, w - (tw << 1), h - (th << 1));
            }
        } else {
            if (alpha != 255 && dimBackground) {
                fillBox(g, x, y, w, h, color, alpha);
            } else {
                g.setColor(color);
                g.fillRect(x, y, w, h);
            }
        }

        g.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Every panel uses the same fill colour at alpha 217.
     */
    private static void drawPanel(Graphics g, int x, int y, int w, int h) {
        drawFramedPanel(g, 536906, 217, x, y, w, h);
    }

    /**
     * Draws lines as a centred text block in a dark band above bottomPadding, and advances the
     * popup's visibility rules through popupTimer.
     */
    private static void drawMenu(Graphics g) {
        if (popupTimer < 0) {
            return;
        }

        int fSel = currentFontSel;
        int h = fonts[fSel].getHeight();
        int z = lines.length;
        int gap = h >> 1;
        int panelH = gap;

        // The band leaves half a line of space above, below and between lines: with height 16 and
        // 3 lines, gap is 8 and the panel is 8 + 3 * 24 = 80.
        for (int i = 0; i < z; i++) {
            panelH += h + gap;
        }

        int y = screenHeight - panelH - bottomPadding;

        if (dimBackground) {
            fillBox(g, 0, y, screenWidth, panelH, 0, 192);
        } else {
            g.setColor(0);
            g.fillRect(0, y, screenWidth, panelH);
        }

        // The first line's centre sits one gap plus half a line below the band's top.
        y += gap + (h >> 1);

        // For popupTimer 0 to 5 only the empty band shows, so the text appears a few frames after
        // it.
        if (popupTimer > 5) {
            for (int i = 0; i < z; i++) {
                fonts[fSel].drawString(g, lines[i], screenWidth >> 1, y, Graphics.HCENTER | Graphics.VCENTER);
                y += gap + h;
            }
        }

        // This is a write to shared state, so any value above 20 starts over at 0.
        if (popupTimer > 20) {
            popupTimer = 0;
        }
    }

    /**
     * Uses menuImages[1] for the selected look and menuImages[0] otherwise, passing null when no
     * menu images exist so the plain fallback box is drawn. Returns the width actually used.
     */
    public static int drawButton(Graphics g, int x, int y, int w, int h, boolean selected) {
        return drawButtonFrame(g, menuImages == null ? null : menuImages[selected ? 1 : 0], buttonWidth, minHeight, x, y, w, h, selected);
    }

    /**
     * Draws a horizontally stretched button centred on x and y from a strip whose left cap, middle
     * piece and right cap each take edgeW pixels. Without an image it draws a plain box, and it
     * returns the width after adjustment.
     */
    private static int drawButtonFrame(Graphics g, Image img, int edgeW, int edgeH, int x, int y, int w, int h, boolean selected) {
        int tw = edgeW;
        int th = edgeH;
        int ox = g.getClipX();
        int oy = g.getClipY();
        int ow = g.getClipWidth();
        int oh = g.getClipHeight();

        // The width is raised to at least two caps, and with an image the height is forced to the
        // cap height whatever h was.
        if (w < (tw << 1)) {
            w = (tw << 1);
        }

        if (img != null && th > 0) {
            h = th;
        }

        int left = x - (w >> 1);
        int right = x + (w >> 1);
        int top = y - (h >> 1);
        int bottom = y + (h >> 1);

        // This sets the clip for the whole button. Its result is ignored because every piece below
        // is clipped again.
        setClipRect(g, left, top, w, h, ox, oy, ow, oh);

        if (img != null) {
            // The strip is shifted by one or two cap widths so that each clip window shows the
            // left cap, middle piece or right cap. With tw 10 and w 45, the span is 44 wide and
            // the middle is covered by pieces of 10, 10 and 4.
            if (setClipRect(g, left, top, tw, th, ox, oy, ow, oh)) {
                g.drawImage(img, left, top, Graphics.LEFT | Graphics.TOP);
            }

            int x0 = left + tw;
            x = right - tw;

            if (setClipRect(g, x, top, tw, th, ox, oy, ow, oh)) {
                g.drawImage(img, x - (tw << 1), top, Graphics.LEFT | Graphics.TOP);
            }

            for (int i = x0; i < x; i += tw) {
                if (setClipRect(g, i, top, x - i < tw ? x - i : tw, th, ox, oy, ow, oh)) {
                    g.drawImage(img, i - tw, top, Graphics.LEFT | Graphics.TOP);
                }
            }
        } else if (setClipRect(g, left, top, w, h, ox, oy, ow, oh)) {
            // A black rectangle with a white one a pixel shorter on the right and bottom gives an
            // edge, and the inner fill colour depends on selected.
            g.setColor(0);
            g.fillRect(left, top, right - left, bottom - top);
            g.setColor(0xFFFFFF);
            g.fillRect(left, top, right - left - 1, bottom - top - 1);
            g.setColor(selected ? 0xCB8F00 : 0x007CD5);
            g.fillRect(left + 1, top + 1, right - left - 2 - 1, bottom - top - 2 - 1);
        }

        g.setClip(ox, oy, ow, oh);
        // Callers get the possibly enlarged width, which may differ from the one they asked for.
        return w;
    }

    /**
     * Vertical version of drawButtonFrame. A strip holding top cap, middle and bottom cap at edgeH
     * steps is stacked centred on x and y, and the width is forced to edgeW when an image is
     * given. Returns the width used.
     */
    private static int drawTiledBox(Graphics g, Image img, int edgeW, int edgeH, int x, int y, int w, int h, boolean selected) {
        int tw = edgeW;
        int th = edgeH;
        int ox = g.getClipX();
        int oy = g.getClipY();
        int ow = g.getClipWidth();
        int oh = g.getClipHeight();

        // The clip is first set to the screen through setClipRect, then replaced per piece with
        // direct setClip calls.
        setClipRect(g, 0, 0, screenWidth, screenHeight, ox, oy, ow, oh);

        if (h < (th << 1)) {
            h = (th << 1);
        }

        if (img != null && tw > 0) {
            w = tw;
        }

        int left = x - (w >> 1);
        int right = x + (w >> 1);
        int top = y - (h >> 1);
        int bottom = y + (h >> 1);

        if (img != null) {
            g.setClip(left, top, tw, th);
            g.drawImage(img, left, top, Graphics.LEFT | Graphics.TOP);

            int y0 = top + th;
            y = bottom - th;

            g.setClip(left, y, tw, th);
            // The bottom cap is the strip's third segment, hence the shift of two cap heights.
            g.drawImage(img, left, y - (th << 1), Graphics.LEFT | Graphics.TOP);

            // Middle pieces fill from below the top cap to the bottom cap, and the last one is cut
            // to the remaining height.
            for (int i = y0; i < y; i += th) {
                g.setClip(left, i, tw, y - i < th ? y - i : th);
                g.drawImage(img, left, i - th, Graphics.LEFT | Graphics.TOP);
            }
        } else if (selected) {
            // Without an image, a selected box is solid blue and an unselected one is white with a
            // blue double outline.
            g.setColor(0x0000FF);
            g.fillRect(left, top, right - left, bottom - top);
        } else {
            g.setColor(0xFFFFFF);
            g.fillRect(left, top, right - left, bottom - top);
            g.setColor(0x0000FF);
            g.drawRect(left, top, right - left - 1, bottom - top - 1);
            g.drawRect(left - 1, top - 1, right - left + 1, bottom - top + 1);
        }

        g.setClip(ox, oy, ow, oh);
        return w;
    }

    /**
     * Dims the whole screen and shows the getMaxLevel value in a button, then two groups of text
     * lines below it. Taps on the left or right half queue a key.
     */
    private static void drawScoreScreen(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        fillBox(g, 0, 0, screenWidth, screenHeight, 0, 128);

        // Subtraction binds before the shift, so the space left after the button and both offsets
        // is quartered: 320 - 40 - 60 - 60 = 160 gives a gap of 40.
        int gap = screenHeight - minHeight - menuOffsets[0] - menuOffsets[1] >> 2;
        int y = gap + (minHeight >> 1);

        // Body text falls back to fontIndex2 when the fontIndex font has no glyph data loaded.
        byte f = fonts[fontIndex].glyphs == null ? fontIndex2 : fontIndex;
        // Appending to an empty string only turns the number into text.
        String s = new StringBuffer().append(getMaxLevel()).append("").toString();

        int w;
        // The title button is at least centerX wide.
        if ((w = fonts[fontIndex2].stringWidth(s) + (borderPad << 1)) < centerX) {
            w = centerX;
        }

        int itemH = fonts[fontIndex2].getHeight();

        drawButton(g, centerX, y, w, itemH, false);
        fonts[fontIndex2].drawString(g, s, centerX, y, Graphics.HCENTER | Graphics.VCENTER);

        // Moves from the button's centre to just below it: half the button height plus half a text
        // line.
        y += (minHeight + itemH) >> 1;

        if (menuTexts == null) {
            return;
        }

        // The two text groups are separated by twice the gap, and a missing group is skipped
        // without leaving space.
        for (int i = 0; i < 2; i++) {
            if (i == 1) {
                y += gap << 1;
            }

            if (menuTexts[i] != null) {
                int t = menuTexts[i].length;
                for (int j = 0; j < t; j++) {
                    fonts[f].drawString(g, menuTexts[i][j], centerX, y, Graphics.HCENTER | Graphics.VCENTER);
                    y += itemH;
                }
            }
        }

        // Taps are tested while painting, so they register only on frames where this screen is
        // drawn. The left and right rectangles split at centerX.
        if (isTapInRect(0, 0, centerX, screenHeight)) {
            pendingKey = -6;
            clickPending = true;
        }

        if (isTapInRect(centerX, 0, centerX, screenHeight)) {
            pendingKey = -7;
            clickPending = true;
        }

        drawSidePanels(g, 0, 1);
    }

    /**
     * Shown only while dying is set and no menu is open. Draws a panel that slides with deathTimer
     * and stacks a header, an optional star row, two stat rows and a column of tap buttons.
     */
    private static void drawStatusPanel(Graphics g) {
        if (!dying) {
            return;
        }

        if (menuOpen) {
            return;
        }

        int y2 = menuTopY;
        // The panel's top is moved by the converted deathTimer, and the star overlays wait until
        // it reaches zero or less.
        y2 += fromFixed(deathTimer);

        drawPanel(g, menuLeft, y2, menuWidthFinal, menuBottom);

        int f = resolveSlot(fontIndex2);
        int h = fonts[f].getHeight();
        int y = y2;
        int x = centerX;

        // Each section advances y to its own centre and then past its lower half plus fitRows, so
        // the sections stack without overlapping.
        y += labelGap;
        y += headerHeight2 >> 1;

        if (headerImage != null) {
            g.drawImage(headerImage, x, y, Graphics.HCENTER | Graphics.VCENTER);
        } else {
            fonts[f].drawString(g, headerText, x, y, Graphics.HCENTER | Graphics.VCENTER);
        }

        y += (headerHeight2 >> 1) + fitRows;

        if (cursorImages != null) {
            y += cursorOffset >> 1;

            x = centerX;
            // The first star moves left by one step per pair of stars. With 3 stars and step s
            // they sit at centerX - s, centerX and centerX + s.
            for (int i = 0; i < (starCount >> 1); i++) {
                x -= itemSpan + spacing;
            }

            int f2 = cursorRow;
            for (int i = 0; i < starCount; i++) {
                int t = 0;
                // A star is filled only when it lies below pageIndex and its own animation value
                // is not negative, so the stars fill one after another as cursorRow grows.
                if (i < pageIndex && f2 >= 0) {
                    t = 1;
                }

                if (cursorImages[t] != null) {
                    g.drawImage(cursorImages[t], x, y, Graphics.HCENTER | Graphics.VCENTER);

                    if (t == 1) {
                        if (cursorImages != null && cursorImages[2] != null) {
                            // The overlay frame is the star's animation value itself. With
                            // starStep 5 and cursorRow 12, the first star's value 12 is past the
                            // sheet, the second's 2 draws frame 2, and the third's -8 leaves it
                            // empty.
                            if (deathTimer <= 0) {
                                if (f2 >= 0 && f2 < starStep) {
                                    drawClippedImage(g, cursorImages[2], starRect, f2, x, y, Graphics.HCENTER | Graphics.VCENTER);
                                }
                            }
                        }
                    }
                }

                // Each later star lags by twice starStep, which spaces the star animations apart
                // in time.
                f2 -= starStep << 1;
                x += itemSpan + spacing;
            }

            y += (cursorOffset >> 1) + fitRows;
        }

        y += itemWidth >> 1;

        String scoreText = "";
        for (int i = 0; i < 2; i++) {
            // Subtraction binds before the shift, so a menuWidthValue-wide block is centred inside
            // the panel and both rows share its left edge.
            int optX = menuLeft + (menuWidthFinal - menuWidthValue >> 1);
            int labelX;

            if (iconImages != null && iconImages[i] != null) {
                g.drawImage(iconImages[i], optX, y, Graphics.LEFT | Graphics.VCENTER);
                labelX = optX + optionWidths[i];
            } else {
                fonts[f].drawString(g, helpText[7][i], optX, y, Graphics.LEFT | Graphics.VCENTER);
                labelX = optX + fonts[f].stringWidth(helpText[7][i]);
            }

            labelX += labelGap;

            switch (i) {
                case 0:
                    // Row 0 shows elapsed as a number and row 1 shows elapsedTime through
                    // formatTime.
                    scoreText = new StringBuffer().append(elapsed).append("").toString();
                    break;

                case 1:
                    scoreText = formatTime(elapsedTime);
                    break;

                default:
                    break;
            }

            fonts[f].drawString(g, scoreText, labelX, y, Graphics.LEFT | Graphics.VCENTER);

            y += itemWidth + fitRows;
        }

        // After the last row, y sits at the centre of a following row. Stepping back half a row
        // puts it at the top of the button area.
        y -= itemWidth >> 1;

        int hh = minHeight > 0 ? minHeight : h;
        // All buttons share the widest label's width plus padding on both sides, so they line up.
        int widths[] = new int[itemCount];
        int btnW = 0;

        for (int i = 0; i < itemCount; i++) {
            if ((widths[i] = fonts[fontIndex2].stringWidth(menuItems[i]) + (borderPad << 1)) > btnW) {
                btnW = widths[i];
            }
        }

        x = centerX;
        for (int i = 0; i < itemCount; i++) {
            // The tap is tested before the button is drawn, so a tapped button already shows as
            // selected in the same frame.
            if (isTapInRect(x - (btnW >> 1), y, btnW, hh)) {
                selectedMenu = i;
                pendingKey = 53;
                selectionMade = true;
            }

            drawButton(g, x, y + (hh >> 1), btnW, hh, selectedMenu == i);

            fonts[fontIndex2].drawString(g, menuItems[i], x, y + (hh >> 1), Graphics.HCENTER | Graphics.VCENTER);
            y += hh + itemHeight;
        }

        // The bonus animation is drawn last so that it appears over the panel.
        drawBonus(g);
    }
}
