import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends BaseCanvas implements Runnable {
	public static int mainCounter;
	public static int[][] sprites;
	public static boolean loadedFlag;
	public static byte activeFontIndex;
	public static byte defaultFontIndex;
	public static boolean menuFlag;
	public static boolean touchFlag;
	public static boolean redrawFlag;
	public static final int[] firstTable;
	public static final int[] secondTable;
	public static String playerId;
	public static int levelIndex;
	public static int stageIndex;
	public static int typeCount;
	public static int stageCounter;
	public static int itemCount;
	public static int menuCounter;
	public static int bonusCounter;
	public static boolean bonusFlag;
	public static int levelCounter;
	public static int waveCounter;
	public static int turnCounter;
	public static int[][] levelTable;
	public static int[] frameCounts;
	public static int[] typeIds;
	public static int viewY;
	public static boolean hasIntroText;
	public static boolean actionPressed;
	public static boolean firstItemFlag;
	public static boolean fadeEnabled;
	public static boolean busy;
	public static int[][] pendingQueue;
	public static int gridCols;
	public static Image[] tileImages;
	public static int[] queueX;
	public static int[] offsetBuffer;
	public static int currentLevel;
	public static int barOffset2;
	public static int idleTicks;
	public static int headerOffset;
	public static int lives;
	public static int[] bonusTimers;
	public static int pieceSize;
	public static int[] itemIndices;
	public static int cursorIndex;
	public static int margin;
	public static int[][] distanceMap;
	public static int epsilon;
	public static TextFont[] fonts;
	public static boolean running;
	public static int[] edgeHeights;
	private static int screenHeight;
	public static int score2;
	public static long elapsedMs;
	public static int dashTimer;
	public static int dashDirection;
	public static int pendingKey;
	public static int panelHeight;
	public static int fontForText;
	public static String[] menuItems;
	public static int[] lineHeights;
	public static int panelWidth;
	public static int panelInnerWidth;
	public static int textPanelX;
	public static int iconY;
	public static int panelX;
	public static int panelY;
	public static boolean introPending;
	public static int[][] walkableMap;
	public static int levelWidth;
	public static byte backgroundMode;
	public static byte gameState;
	public static byte nextState;
	public static int[][] pathPoints;
	public static int buttonHeight;
	public static int highestScore;
	public static int pad2;
	public static int gapSize;
	public static int fitRows;
	public static int totalHeight;
	public static Image[] hudImages;
	public static int[] heightOverride;
	public static int bottomBound;
	public static int startLevel;
	public static int itemsPerRow;
	public static int itemW;
	public static int maxLabelW;
	public static String titleText;
	public static int bannerHeight;
	public static Image titleIcon;
	public static String[] itemLabels;
	public static int dialogWidth;
	public static int dialogX;
	public static int dialogY;
	public static Image backgroundImage2;
	public static Image overlayImage;
	public static int borderPx;
	public static int cursorH;
	public static int bannerShift;
	public static int blinkPhase;
	public static int[] frameBorderH;
	public static int[] bannerX;
	public static int[] imageOffsetX;
	public static int[] imageOffsetY;
	public static int[] spriteState;
	public static int[] spriteOffsetX;
	public static int[] spriteOffsetY;
	public static int frameStep;
	public static int[] iconMap;
	public static Image[] frameImages;
	public static int itemGap;
	public static int frameHeight;
	public static int itemHeight2;
	public static long holdStart;
	public static String[] valueText;
	public static int valueHeight;
	public static Image logoImage2;
	public static int logoTileH;
	public static int valueIconPad;
	public static int leftColX;
	public static int rightColX;
	public static int titleLineH;
	public static int fieldH;
	public static int listHeight;
	public static int acceleration;
	public static int scrollOffsetY;
	public static int pageIndex;
	public static int maxPosition;
	public static int listStart;
	public static int listEnd;
	public static int listStartY;
	public static String[][] strings;
	public static Thread gameThread;
	public static int tick;
	public static boolean pressRight;
	public static boolean keyTouched;
	private static int screenWidth;
	private static int centerX;
	public static int paddingPx;

	private static void paintOptionList(Graphics g) {
		if (!actionPressed)
			return;
		if (hasIntroText)
			return;
		int top = dialogY + getCount(bottomBound);
		paintPanelDefault(g, dialogX, top, dialogWidth, totalHeight);
		int v1 = resolveSlot(defaultFontIndex);
		int fontHeight = fonts[v1].getHeight();
		int y = top + pad2;
		int v2 = centerX;
		y += (bannerHeight >> 1);
		if (titleIcon != null)
			g.drawImage(titleIcon, v2, y, Graphics.HCENTER | Graphics.VCENTER);
		else
			fonts[v1].drawString(g, titleText, v2, y, Graphics.HCENTER | Graphics.VCENTER);
		y += (bannerHeight >> 1) + fitRows;
		if (frameImages != null) {
			y += (frameHeight >> 1);
			int frameX = centerX - (itemsPerRow >> 1) * (itemHeight2 + itemGap);
			// Item a sees idleTicks - a * 2 * frameStep. It switches to frame 1 once that value
			// reaches 0, and it plays the overlay only while the value is below frameStep. With
			// frameStep 4, item 0 animates on ticks 0-3 and item 1 on ticks 8-11.
			int progress = idleTicks;
			for (int a = 0; a < itemsPerRow; ++a) {
				int index = ((a < startLevel) && (progress >= 0)) ? 1 : 0;
				if (frameImages[index] != null) {
					g.drawImage(frameImages[index], frameX, y, Graphics.HCENTER | Graphics.VCENTER);
					if ((index == 1 && frameImages != null && frameImages[2] != null
							&& bottomBound <= 0 && progress >= 0) && (progress < frameStep))
						paintSpriteAt(g, frameImages[2], iconMap, progress, frameX, y, 3);
				}
				progress -= (frameStep << 1);
				frameX += itemHeight2 + itemGap;
			}
			y += (frameHeight >> 1) + fitRows;
		}
		y = y + (itemW >> 1);
		String v3 = "";
		for (int a = 0; a < 2; ++a) {
			int labelX = dialogX + ((dialogWidth - maxLabelW) >> 1);
			if (hudImages == null || hudImages[a] == null) {
				fonts[v1].drawString(g, strings[7][a], labelX, y, Graphics.LEFT | Graphics.VCENTER);
				labelX += fonts[v1].stringWidth(strings[7][a]);
			} else {
				g.drawImage(hudImages[a], labelX, y, Graphics.LEFT | Graphics.VCENTER);
				labelX += heightOverride[a];
			}
			labelX = labelX + pad2;
			switch (a) {
			case 0:
				v3 = new StringBuffer().append(score2).append("").toString();
				break;
			case 1:
				v3 = formatTime(elapsedMs);
				break;
			default:
				break;
			}
			fonts[v1].drawString(g, v3, labelX, y, Graphics.LEFT | Graphics.VCENTER);
			y += itemW + fitRows;
		}
		// Undoes the half-row offset added before the stat rows, so y is the top edge of the first
		// button.
		y = y - (itemW >> 1);
		int buttonH = (buttonHeight > 0) ? buttonHeight : fontHeight;
		// Every button uses the widest label's width, so the column lines up.
		int[] v5 = new int[itemCount];
		int v7 = 0;
		for (int a = 0; a < itemCount; ++a) {
			v5[a] = fonts[defaultFontIndex].stringWidth(itemLabels[a]) + (margin << 1);
			if (v7 < v5[a])
				v7 = v5[a];
		}
		v2 = centerX;
		for (int a = 0; a < itemCount; ++a) {
			// A tap moves the cursor to that item and queues 53, the MIDP KEY_NUM5 code, so the
			// tap acts as a select.
			if (isTapped(v2 - (v7 >> 1), y, v7, buttonH)) {
				cursorIndex = a;
				pendingKey = 53;
				pressRight = true;
			}
			drawButton(g, v2, y + (buttonH >> 1), v7, buttonH, cursorIndex == a);
			fonts[defaultFontIndex].drawString(g, itemLabels[a], v2, y + (buttonH >> 1), Graphics.HCENTER | Graphics.VCENTER);
			y += buttonH + gapSize;
		}
		paintCursor(g);
	}

	private static void paintIconAt(Graphics g, int k, int x, int y, boolean blinkState) {
		if (backgroundImage2 == null)
			return;
		if (blinkState && overlayImage == null)
			blinkState = false;
		int ca = g.getClipX();
		int cb = g.getClipY();
		int cw = g.getClipWidth();
		int ch = g.getClipHeight();
		int v1 = 0;
		for (int a = 0; a < k; ++a)
			v1 += borderPx;
		// The image is a vertical strip of cells, each borderPx tall. Shifting it up by k cells
		// and clipping to one cell shows frame k.
		if (clipToRect(g, x, y, cursorH, borderPx, ca, cb, cw, ch)) {
			g.drawImage(blinkState ? overlayImage : backgroundImage2, x, y - v1, Graphics.TOP | Graphics.LEFT);
		}
		// Restores the caller's clip, which clipToRect changed.
		g.setClip(ca, cb, cw, ch);
	}

	public static void paintSoftKeys(Graphics g, int key1, int key2) {
		if (busy)
			return;
		if (blinkPhase != 0) {
			// Each frame removes a quarter of the offset, rounding toward zero: 100, 75, 57 and so
			// on. Values from -3 to 3 lose nothing (3 >> 2 is 0), so the epsilon snap is what
			// brings the offset to 0.
			blinkPhase -= shiftSigned(blinkPhase, 2);
			if (blinkPhase < epsilon && blinkPhase > -epsilon)
				blinkPhase = 0;
		}
		if (bannerShift != 0) {
			bannerShift -= shiftSigned(bannerShift, 2);
			if (bannerShift < epsilon && bannerShift > -epsilon)
				bannerShift = 0;
		}
		g.setClip(0, 0, screenWidth, screenHeight);
		int v1 = screenHeight - borderPx;
		int v2 = 0;
		// Once lives reach 20, the soft keys are pushed down by the excess.
		if (running)
			if (lives >= 20)
				v2 = lives - 20;
		if (key1 >= 0) {
			boolean hasBonus = false;
			int idx = key1;
			if (bonusTimers[0] > 0 && overlayImage != null)
				hasBonus = true;
			if (backgroundImage2 != null)
				paintIconAt(g, idx, -getCount(bannerShift), v1 + getCount(blinkPhase) + v2, hasBonus);
			else {
				String name = gameState == 3 ? strings[0][2] : strings[9][idx];
				int tw = fonts[defaultFontIndex].stringWidth(name) + 10;
				int th = fonts[defaultFontIndex].getHeight() + 10;
				fillTranslucentRect(g, 0, screenHeight - th + v2, tw, th, 0x00ffffff, 0xc0);
				g.setColor(0x000000ff);
				g.drawRect(0, screenHeight - th + v2, tw - 1, th - 1);
				fonts[defaultFontIndex].drawString(g, name, 5, screenHeight - 5 + v2, Graphics.BOTTOM | Graphics.LEFT);
			}
			// A tap on the left soft-key area is reported as key -6, and one on the right area as
			// -7.
			if (isTapped(0, v1, cursorH << 1, borderPx)) {
				pendingKey = -6;
				keyTouched = true;
			}
		}
		boolean rightState = false;
		int idx = key2;
		if (key2 >= 0) {
			if (bonusTimers[1] > 0 && overlayImage != null)
				rightState = true;
			if (backgroundImage2 != null)
				paintIconAt(g, idx, screenWidth - cursorH + getCount(bannerShift), v1 + getCount(blinkPhase) + v2, rightState);
			else {
				String name = gameState == 3 ? strings[0][2] : strings[9][idx];
				int tw = fonts[defaultFontIndex].stringWidth(name) + 10;
				int th = fonts[defaultFontIndex].getHeight() + 10;
				fillTranslucentRect(g, screenWidth - tw, screenHeight - th + v2, tw, th, 0x00ffffff, 0xc0);
				g.setColor(0x000000ff);
				g.drawRect(screenWidth - tw, screenHeight - th + v2, tw - 1, th - 1);
				fonts[defaultFontIndex].drawString(g, name, screenWidth - 5, screenHeight - 5 + v2, Graphics.BOTTOM | Graphics.RIGHT);
			}
			if (isTapped(screenWidth - (cursorH << 1), v1, cursorH << 1, borderPx)) {
				pendingKey = -7;
				keyTouched = true;
			}
		}
	}

	private static void drawClippedImage(Graphics g, int index, int x, int y, Image img) {
		// Index 0 and any entry with a negative spriteState are never drawn.
		if (index == 0 || index >= spriteState.length)
			return;
		if (spriteState[index] < 0)
			return;
		if (img == null)
			return;
		int ca = g.getClipX();
		int cb = g.getClipY();
		int origCw = g.getClipWidth();
		int origCh = g.getClipHeight();
		int destX = x + spriteOffsetX[index];
		int destY = y + spriteOffsetY[index];
		int w = bannerX[index];
		int h = frameBorderH[index];
		int cx = destX, cy = destY, cw = w, ch = h;
		if (cx >= screenWidth || cy >= screenHeight)
			return;
		if (cx + cw < 0 || cy + ch < 0)
			return;
		// setClip replaces the clip rather than intersecting it, so the sprite rectangle is
		// trimmed to the caller's clip here by hand.
		if (cx < ca) {
			cw -= ca - cx;
			cx = ca;
		}
		if (cy < cb) {
			ch -= cb - cy;
			cy = cb;
		}
		if (cx + cw > ca + origCw) {
			cw = ca + origCw - cx;
		}
		if (cy + ch > cb + origCh) {
			ch = cb + origCh - cy;
		}
		if (cw > 0 && ch > 0) {
			g.setClip(cx, cy, cw, ch);
			g.drawImage(img, destX - imageOffsetX[index], destY - imageOffsetY[index], Graphics.TOP | Graphics.LEFT);
		}
		g.setClip(ca, cb, origCw, origCh);
	}

	private static void drawTimerIcon(Graphics g, int index, int x, int y) {
		if (logoImage2 == null)
			return;
		int ca = g.getClipX();
		int cb = g.getClipY();
		int cw = g.getClipWidth();
		int ch = g.getClipHeight();
		int origH = 0;
		// Same strip layout as paintIconAt, with cells logoTileH tall. y is moved up by half a
		// cell so the icon is centred on the row.
		for (int a = 0; a < index; ++a)
			origH += logoTileH;
		y -= (logoTileH >> 1);
		if (clipToRect(g, x, y, valueIconPad, logoTileH, ca, cb, cw, ch))
			g.drawImage(logoImage2, x, y - origH, Graphics.TOP | Graphics.LEFT);
		g.setClip(ca, cb, cw, ch);
	}

	private static void paintRankings(Graphics g) {
		g.setColor(0x00);
		g.setClip(0, 0, screenWidth, screenHeight);
		g.fillRect(0, 0, screenWidth, screenHeight);
		int v1 = fonts[defaultFontIndex].getHeight();
		switch (backgroundMode) {
			case 3:
			case 4:
				paintBackground(g);
				break;
			default:
				break;
		}
		paintEdgeForIndex(g, 0);
		paintEdgeForIndex(g, 1);
		int v2 = titleLineH;
		// Shift binds looser than minus, so this is (screenWidth - 3 * v2) >> 1: two columns with
		// three gaps of v2. For example, a width of 240 with v2 = 10 gives columns of 105.
		int v3 = screenWidth - (v2 << 1) - v2 >> 1;
		int v4 = fonts[defaultFontIndex].stringWidth("00:00") + valueHeight + valueIconPad + titleLineH;
		// If a column is too narrow for "00:00" plus the icon, it is widened, but never past half
		// the screen, and the leftover width is split into three gaps. For example, needing 130 on
		// 240 caps at 120 and leaves gaps of 0.
		if (v3 < v4) {
			v3 = v4;
			if (v4 > screenWidth >> 1)
				v3 = screenWidth >> 1;
			v2 = (screenWidth - (v3 << 1)) / 3;
		}
		int v5;
		int v6 = listStartY;
		if (edgeHeights != null) {
			if ((v5 = edgeHeights[0]) == 0)
				v5 = v1 << 1;
			fonts[defaultFontIndex].drawString(g, strings[16][running ? 0 : 1], screenWidth - margin + getCount(headerOffset), v5 >> 1,
					Graphics.RIGHT | Graphics.VCENTER);
		}
		int v7 = fonts[defaultFontIndex].getHeight();
		if (pageIndex < maxPosition) {
			drawCell(g, 0, v7 + (viewY >> 1), leftColX, true);
			drawCell(g, 1, v7 + (viewY >> 1), rightColX, true);
		}
		g.setClip(0, listStartY, screenWidth, listHeight);
		// The first row is offset by listStart rows, so scrolling moves the list up by whole rows
		// inside the clipped list area.
		v6 += fieldH + (acceleration >> 1) + getCount(listEnd) + scrollOffsetY;
		for (int a = 0; a < listStart; ++a)
			v6 -= fieldH + acceleration;
		for (int a = 0; a < maxPosition; ++a) {
			for (int b = 0; b < 2; ++b) {
				v5 = b == 0 ? v2 + (v3 >> 1) : screenWidth - v2 - (v3 >> 1);
				drawButton(g, v5, v6, v3, acceleration, false);
				v5 -= (v3 >> 1) - (titleLineH >> 1);
				if (logoImage2 != null) {
					drawTimerIcon(g, (a << 1) + b, v5, v6);
					v5 += valueHeight + valueIconPad;
				}
				// Cell 0 shows the live tick value, and the other cells show their stored text.
				String v8 = (((a << 1) + b) == 0) ? new StringBuffer().append(tick).append("").toString() : valueText[(a << 1) + b];
				fonts[defaultFontIndex].drawString(g, v8, v5, v6, Graphics.LEFT | Graphics.VCENTER);
			}
			v6 += fieldH + acceleration;
		}
		g.setClip(0, 0, screenWidth, screenHeight);
		paintCursor(g);
		paintSoftKeys(g, -1, 3);
	}

	private static void restartEngine() {
		byte temp = gameState;
		// gameState reads 15 only during reload. A failed reload is ignored, so the previous state
		// is restored either way.
		gameState = 15;
		try {
			NET_Lizard.game.reload();
		} catch (Exception ex) {}
		gameState = temp;
	}

	private static void drawBanner(Graphics g, String note) {
		byte slot = defaultFontIndex;
		int v2 = fonts[slot].getHeight() + 6;
		int v3 = screenHeight - v2 - 1;
		int v4 = screenWidth;
		if (fadeEnabled) {
			fillTranslucentRect(g, 0, v3, v4, v2, 0x00, 0xa0);
		} else {
			g.setColor(0x00);
			g.fillRect(0, v3, v4, v2);
		}
		// The strip is the font height plus 6. The text's bottom sits 3 px above the strip's
		// bottom edge.
		fonts[slot].drawString(g, note, centerX, v3 + fonts[slot].getHeight() + 3,
				Graphics.BOTTOM | Graphics.HCENTER);
	}

	private static void drawRaysOuter(Graphics g) {
		byte temp = gameState;
		// The scene is painted as nextState to draw what lies behind the panel, then the real
		// state is put back.
		gameState = nextState;
		NET_Lizard.game.paintScene(g);
		gameState = temp;
		paintPanelDefault(g, panelX + currentLevel + barOffset2, panelY, panelWidth, panelHeight);
		int v1 = textPanelX + (panelInnerWidth >> 1) + currentLevel + barOffset2;
		int v2 = iconY;
		for (int a = 0; a < menuItems.length; ++a) {
			if (menuItems[a] != null) {
				String v3 = menuItems[a];
				if (firstItemFlag && a == 0) {
					drawFrameSprite(g, 1, dashTimer, dashDirection, v1, v2 + (lineHeights[a] >> 1));
					// The dash animation advances one frame per paint and wraps at
					// frameCounts[dashTimer].
					++dashDirection;
					if (dashDirection >= frameCounts[dashTimer])
						dashDirection = 0;
				} else if (hasIntroText && v3.startsWith("00000")) {
					drawText(g, Integer.toString(highestScore), v1, v2 + (lineHeights[a] >> 1), Graphics.HCENTER | Graphics.VCENTER);
				} else
					fonts[fontForText].drawString(g, v3, v1, v2 + (lineHeights[a] >> 1), Graphics.HCENTER | Graphics.VCENTER);
			}
			v2 += lineHeights[a];
		}
		String v3 = strings[0][11];
		int v4 = resolveSlot(activeFontIndex);
		int v5 = fonts[v4].stringWidth(v3) + (margin << 1);
		int v6;
		// The button is at least buttonHeight tall, or taller if the font needs it.
		if ((v6 = fonts[v4].getHeight()) < buttonHeight)
			v6 = buttonHeight;
		v2 += paddingPx + (v6 >> 1);
		int v7 = panelX + (panelWidth >> 1) + currentLevel + barOffset2;
		// With intro text, a tap on the panel acts as the right soft key. Otherwise it acts as
		// select on the drawn button.
		if (hasIntroText) {
			paintSoftKeys(g, 0, 1);
			if (isTapped(panelX, panelY, panelWidth, panelHeight)) {
				pendingKey = -7;
				keyTouched = true;
			}
			return;
		}
		drawButton(g, v7, v2, v5, v6, true);
		fonts[v4].drawString(g, v3, v7, v2, Graphics.HCENTER | Graphics.VCENTER);
		if (isTapped(panelX, panelY, panelWidth, panelHeight)) {
			pendingKey = 53;
			pressRight = true;
		}
	}

	private static void fillTranslucentRect(Graphics g, int tx, int ty, int tw, int th, int color, int alpha) {
		if (fadeEnabled) {
			BaseCanvas.fillAlphaRect(g, tx, ty, tw, th, color, alpha);
			return;
		}
		GameUtil.fillBlendedRect(g, tx, ty, tw, th, color, alpha);
	}

	private static void initGrid(int grid[][], int fromX, int fromY, int toX, int toY) {
		if (grid == null)
			return;
		int rows = grid.length;
		// Every row is taken to be as long as row 0, and grid must have at least one row.
		int cols = grid[0].length;
		distanceMap = new int[rows][cols];
		walkableMap = new int[rows][cols];
		int cells;
		// The search buffers hold one entry per cell. For example, a 6-by-8 grid gives 48.
		queueX = new int[cells = cols * rows];
		offsetBuffer = new int[cells];
		pathPoints = new int[cells][2];
		// cells with a positive value are walkable, the rest are blocked
		for (int a = 0; a < rows; ++a) {
			for (int b = 0; b < cols; ++b) {
				if (grid[a][b] > 0)
					walkableMap[a][b] = 0;
				else
					walkableMap[a][b] = 10;
			}
		}
		findPath(fromX, fromY, toX, toY);
	}

	private static void resetState() {
		introPending = false;
		running = true;
		Device.resume();
	}

	private static void returnToTitle() {
		KeyHandler.setArea(0, screenHeight);
		KeyHandler.setContent(null);
		resetInput();
		pendingKey = 0;
	}

	private static void openPlatformUrl() {
		try {
			NET_Lizard.midlet.platformRequest(playerId);
			// holdStart is set only when the request succeeded. On failure the id is shown in a
			// message instead, and a failure there is ignored.
			holdStart = UnDemo.currentTimeMillis();
			return;
		} catch (Exception ex) {
			try {
				KeyHandler.showMessage(null, new StringBuffer().append(KeyHandler.texts[9][0]).append(playerId).toString());
				return;
			} catch (Exception ex2) {
				return;
			}
		}
	}

	private static void resetToTitle() {
		clearItems();
		KeyHandler.setArea(0, screenHeight);
		KeyHandler.setImage((Image) null);
		KeyHandler.show();
		resetInput();
		pendingKey = 0;
		tileImages = null;
	}

	private static void releaseResources() {
		Device.release();
	}

	public final void pauseScreen() {
		Display.getDisplay(NET_Lizard.midlet).setCurrent(this);
		// A Thread can be started only once, so calling this again on the same gameThread throws.
		gameThread.start();
	}

	private static void fillSpawnList(int count, int type) {
		// Queued rows of this type are dropped first. Free slots are then sprites whose type is 0
		// and that hold no trophy.
		dropPendingRows(type);
		int freeSlots;
		if ((freeSlots = countFreeSlots()) == 0)
			return;
		if (count > freeSlots)
			count = freeSlots;
		int[] candidates = new int[freeSlots];
		int found = 0;
		for (int k = 0; k < sprites.length; ++k) {
			if (!hasTrophy(sprites[k][1], sprites[k][2]) && sprites[k][0] == 0) {
				candidates[found++] = k;
			}
		}
		// Candidates are shuffled, and the first count of them are copied into the queue.
		int[] perm = shuffleArray(candidates.length, candidates);
		if (pendingQueue == null) {
			pendingQueue = new int[count][pieceSize];
		}
		int total;
		// The queue grows to fit the new rows, keeping the gridCols rows already in use.
		if ((total = gridCols + count) > pendingQueue.length) {
			int[][] grown = new int[total][pieceSize];
			for (int k = 0; k < gridCols; ++k)
				UnDemo.arraycopy(pendingQueue[k], 0, grown[k], 0, pieceSize);
			pendingQueue = grown;
		}
		int[] chosenTypes = new int[count];
		// Each pick sees the earlier picks through chosenTypes, so 9 and 12 cannot both repeat
		// within one fill.
		for (int i = 0; i < count; ++i)
			chosenTypes[i] = chooseRandomIndex(chosenTypes);
		for (int slot = 0; slot < freeSlots; ++slot) {
			if (slot >= count)
				return;
			int source = perm[slot];
			UnDemo.arraycopy(sprites[source], 0, pendingQueue[gridCols], 0, pieceSize);
			pendingQueue[gridCols][0] = chosenTypes[slot];
			// Rows must be at least 12 ints long, because fields 0, 8 and 11 are written. Field 8
			// becomes -1 or 1 at random.
			pendingQueue[gridCols][8] = GameUtil.randomInt(0, 1) == 0 ? -1 : 1;
			pendingQueue[gridCols][11] = 1;
			++gridCols;
		}
	}

	private static int getBestScore() {
		return highestScore;
	}

	private static int countOccurrences(int k, int[] exclude) {
		int count = 0;
		for (int i = 0; i < sprites.length; ++i)
			if (sprites[i][0] == k)
				++count;
		for (int i = 0; i < exclude.length; ++i)
			if (exclude[i] == k)
				++count;
		return count;
	}

	private static int countFreeSlots() {
		int freeSlots = 0;
		for (int k = sprites.length - 1; k >= 0; --k) {
			if (!hasTrophy(sprites[k][1], sprites[k][2])
					&& sprites[k][0] == 0) {
				++freeSlots;
			}
		}
		return freeSlots;
	}

	// counts consecutively numbered sound files present in any of the known formats
	private static int countAudioFiles(String base) {
		int count = 0;
		// Counting stops at the first missing number. With base0, base1 and base3 present, the
		// result is 2.
		while (GameUtil.resources.getSize(new StringBuffer().append(base).append(count).append(".mid").toString()) > 0
				|| GameUtil.resources.getSize(new StringBuffer().append(base).append(count).append(".amr").toString()) > 0
				|| GameUtil.resources.getSize(new StringBuffer().append(base).append(count).append(".mp3").toString()) > 0
				|| GameUtil.resources.getSize(new StringBuffer().append(base).append(count).append(".wav").toString()) > 0)
			++count;
		return count;
	}

	private static int findSlot(int k) {
		// Searches newest first, returns the last row whose field 5 equals k, and returns -1 if
		// none matches.
		for (int i = gridCols - 1; i >= 0; --i)
			if (pendingQueue[i][5] == k)
				return i;
		return -1;
	}

	private static int orDefaultHeight(Image img, int defaultVal) {
		if (img == null)
			return fonts[defaultFontIndex].getHeight();
		else
			return defaultVal;
	}

	private static int measureText(String s, Image image, int imgw, int margin) {
		if (s == null)
			return 0;
		int chars;
		if ((chars = s.length()) <= 0)
			return 0;
		if (image == null)
			return fonts[defaultFontIndex].stringWidth(s);
		else {
			// Image text is chars * imgw plus a margin between glyphs. For example, 3 chars with
			// imgw 8 and margin 2 give 28.
			int total = -margin;
			for (int i = 0; i < chars; ++i)
				total += imgw + margin;
			return total;
		}
	}

	// converts to 8-bit fixed point, symmetric for negative values
	public static int remove(int tmp) {
		if (tmp >= 0)
			return tmp << 8;
		return -(-tmp << 8);
	}

	private static int getLevelWidth() {
		return levelWidth;
	}

	// weighted random pick of a type id in 1..stageIndex
	private static int chooseRandomIndex(int[] exclude) {
		int[] weights = new int[stageIndex + 1];
		for (int i = 0; i < typeCount; ++i)
			weights[typeIds[i]] = 3;
		weights[9] = itemIndices[levelIndex] < 2 ? 0 : 1;
		weights[12] = itemIndices[levelIndex] < 4 ? 0 : 1;
		// Types 9 and 12 are allowed at most once, counting both live sprites and the picks
		// already made in exclude.
		if (countOccurrences(12, exclude) >= 1) {
			weights[12] = 0;
		}
		if (countOccurrences(9, exclude) >= 1) {
			weights[9] = 0;
		}
		int total = 0;
		for (int k = weights.length - 1; k >= 0; --k) {
			total += weights[k];
		}
		// Weighted draw. For example, with typeIds {1,2,3} and only type 9 unlocked, the weights
		// are 3,3,3,1 and the total is 10, so a pick of 9 lands on type 9.
		int pick = GameUtil.randomInt(0, total - 1);
		int sum = 0;
		int type;
		for (type = 1; type <= stageIndex; ++type) {
			sum += weights[type];
			if (pick < sum)
				break;
		}
		if (type > stageIndex)
			type = stageIndex;
		return type;
	}

	// arithmetic shift that rounds toward zero for negative values
	public static int shiftSigned(int value, int shift) {
		if (value >= 0)
			return value >> shift;
		// Example: -7 gives -1, where a plain -7 >> 2 gives -2.
		return -(-value >> shift);
	}

}
