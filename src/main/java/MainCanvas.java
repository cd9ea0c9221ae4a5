import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MainCanvas extends BaseCanvas implements Runnable {
	public static int bonusCount;
	public static int[][] unitTable;
	public static boolean paused;
	public static boolean needsRedraw;
	public static byte fontIndex;
	public static byte fontIndex2;
	public static boolean assetsFailed;
	public static boolean musicEnabled = true;
	public static boolean dirty;
	public static boolean soundOn;
	public static final int[] speedTable;
	public static final int[] lineKeyChars;
	public static final int[] cellColors;
	public static final int[] cellWidths;
	public static final int[] cellHeights;

	public static String playerName;
	public static boolean isOver;
	public static boolean menuOpen;
	public static boolean hasHeaderBar;
	public static boolean isCompact;
	public static boolean autoSave;
	public static boolean hoverSelect;
	public static boolean autoRepeat;
	public static boolean bossActive;
	public static boolean busy2;
	public static boolean isSelected;
	public static boolean isOver2;
	public static int frameDelay;
	public static int altFrameIndex;
	public static int leftMargin;
	public static int bonusAnim;
	public static int popupTimer;
	public static int cursorRow;
	public static int cursorCol;
	public static int blinkTimer;
	public static int blinkPhase;
	public static int heightCache;
	public static int effectTimer;
	public static int nextSpawn;
	public static int itemCount2;
	public static int[] rowHeights;
	public static int bounceOffset2;
	public static int[] bounceTable;
	public static int dragX;
	public static int altValueLimit;
	public static int bottomY;
	public static int borderPad;
	public static int[] iconIndices;
	public static Font2[] fonts;
	public static long freeMemory;
	public static boolean dimmed;
	public static boolean scrolled;
	public static int headerHeight;
	private static int screenHeight;
	public static int pendingKey;
	public static int maxRows;
	public static int dialogHeight;
	public static boolean skipFirstLine;
	public static int textHeight;
	public static int pointerRawY;
	public static int dialogX;
	public static int listHeight;
	public static int innerWidth;
	public static int contentX;
	public static int contentY;
	public static int boxX;
	public static int boxY;
	public static int maxPointerY;
	public static int minPointerY;
	public static int lastRowBottom;
	public static int menuWidth;
	public static int boardOffset;
	public static int cellWidth2;
	public static boolean exiting;
	public static int pendingTarget;
	public static boolean dragCancelled;
	public static byte state;
	public static byte prevState;
	public static boolean pressed;
	public static boolean tapReady;
	public static boolean dragging;
	public static int minHeight;
	public static boolean flickDone;
	public static int scrollPos2;
	public static int scrollMinPos;
	public static int beginH;
	public static int scrollBase;
	public static int dragOffset;
	public static boolean active;
	public static int lastEvent;
	public static int[] counters;
	public static int[] actionQueue;
	public static String[][] helpText;
	public static long lastTickMillis;
	public static long releaseTime;
	public static long lastFrameTime;
	public static long nowTime;
	public static long totalMemory;

    /** -1 = not yet attempted, 0 = attempted but false, 1 = true */
    public int alphaSupport = -1;

    /** -1 = not yet attempted, 0 = attempted but false, 1 = true */
	public int lgDevice;
	public static boolean clickPending;
	public static boolean selectionMade;
	public static boolean downHeld;
	public static boolean cancelHeld;
	public static boolean vibrateOn;
	public static int[][] menuItems3;
	public static boolean messageWrap;
	public static int firstRowY;
	public static int scrollOffset;
	public static int areaHeight;
	public static int menuIndex;
	public static int focusIndex;
	public static int visibleCount;
	public static int rowsDrawn;
	public static int itemSpacing;
	public static int itemHeight2;
	public static int lastFocus;
	public static int drawWidget;
	public static String[] labels;
	public static int areaLeft;
	public static int areaTop;
	public static int contentTop;
	public static int areaBaseY;
	private static int screenWidth;
	private static int thirdWidth;
	public static int digitWidth2;

    /** Last reported pointer X, updated on press and drag. */
	public static int pointerX;

    /** Pointer X at the start of the current press. */
	public static int pointerOriginX;

    /** Last reported pointer Y, updated on press and drag. */
	public static int pointerY;

    /** Pointer Y at the start of the current press. */
	public static int pointerOriginY;

    /** One frame of a modal loop: gives pending touch feedback, repaints and yields. */
	private void runFrame() {
		// While exiting, the frame only waits 33 ms and does not repaint.
		if (exiting) {
			try {
				Thread.sleep(33L);
				return;
			} catch (Exception e) {
				return;
			}
		}
		dispatchKeys();
		// scrolled is true in landscape, when the width exceeds the height.
		scrolled = screenWidth > screenHeight;
		repaint();
		serviceRepaints();
		try {
			Thread.sleep(1L);
			return;
		} catch (Exception e) {
			return;
		}
	}

    /** Returns true when {@code pattern} occurs in {@code text}, comparing characters with charsMatch. */
	private static boolean matchesPattern(String text, String pattern, boolean flag) {
		if (text != null && pattern != null) {
			// A text shorter than the pattern cannot contain it. An empty pattern also returns
			// false, because the loop never runs.
			if (text.length() < pattern.length()) {
				return false;
			}
			int matched = 0;
			for (int i = 0; i < text.length() && matched < pattern.length(); i++) {
				if (charsMatch(text.charAt(i), pattern.charAt(matched), flag)) {
					matched++;
					if (matched >= pattern.length()) {
						return true;
					}
				} else {
					// On a mismatch the match restarts one character after where it began.
					i -= matched;
					matched = 0;
				}
			}
			return false;
		}
		return false;
	}

    /** Shows dialog 17 without the extra line below the text. */
	private static void showInfoDialog() {
		menuOpen = true;
		showDialog(17);
		menuOpen = false;
	}

    /** Falls back to the second font when the requested one is not loaded. */
	public static int resolveFontIndex(int index) {
		// Only the two font slots fall back. If the second one is also unloaded, fontIndex2 is
		// still returned.
		if ((index == fontIndex || index == fontIndex2) && fonts[index] == null) {
			index = fontIndex2;
		}
		return index;
	}

    /** Maps the raw pointer value (8 fractional bits) linearly into the scroll range. */
	private static void updateScrollPosition() {
		scrollPos2 = scrollBase;
		// An empty pointer range would divide by zero, so scrollPos2 then stays at scrollBase.
		if (maxPointerY - minPointerY != 0) {
			// The raw value carries 8 fractional bits, so it is shifted down before mapping.
			// Example: pointerRawY 25600 gives 100; with minPointerY 50, maxPointerY 150,
			// scrollMinPos 0 and beginH 200, scrollPos2 is scrollBase + 50 * 200 / 100 =
			// scrollBase + 100.
			scrollPos2 += ((pointerRawY >> 8) - minPointerY) * (beginH - scrollMinPos) / (maxPointerY - minPointerY);
		}
	}

	private static void applyConfigValue(int value) {
		Config.value = value;
		Config.apply();
	}

	public final void showNotify() {
		exiting = false;
		// flushPendingRows and ensureLoaded act only when lastEvent is 0, so a value of 1 is moved
		// to 2 here.
		if (lastEvent == 1) {
			lastEvent++;
		}
		super.showNotify();
	}

    /**
     * Samples the free heap and reports used bytes. On the first call it also captures the baseline
     * total once and, on every call, forces GC so the reading reflects live memory rather than
     * collectible garbage.
     */
	private static void logMemoryUsage() {
		Runtime.getRuntime().gc();
		freeMemory = Runtime.getRuntime().freeMemory();
		if (!isSelected) {
			totalMemory = Runtime.getRuntime().totalMemory();
			isSelected = true;
		}
		final long used = totalMemory - freeMemory;

      System.out.println("U: " + used + " = T: " + totalMemory);
	}

    /**
     * Returns a shuffled copy of the first {@code count} elements of {@code source}, swapping each
     * element with a later one picked by {@link MathUtil#randomBetween(int, int)}.
     */
	private static int[] shuffledCopy(final int count, final int[] source) {
		final int[] result = new int[count];
		// Requires 0 <= count <= source.length. A count of 0 or 1 returns the copy unchanged.
		System.arraycopy(source, 0, result, 0, count);
		final int length = result.length;
		for (int i = 0; i < length - 1; ++i) {
			final int tmp = result[i];
			// The partner is always later than i, so the loop stops one short; the last element
			// has no later partner.
			final int other = MathUtil.randomBetween(i + 1, length - 1);
			result[i] = result[other];
			result[other] = tmp;
		}
		return result;
	}

	private static void selectItem(final int index) {
		if (index >= maxRows) {
			return;
		}
		playSound(index, false);
	}

	private static void stopPlayback() {
		Config.stop();
	}

	private static void flushPendingRows() {
		if (exiting || lastEvent != 0) {
			return;
		}
		playSound(maxRows, true);
	}

	private static void releaseResources() {
		Config.release();
	}

	private static void ensureLoaded() {
		if (exiting || lastEvent != 0 || needsRedraw) {
			return;
		}
		if (autoSave) {
			if (Config.owner == null) {
				Config.attach(NET_Lizard.canvas);
				if (Config.player == null) {
					Config.createPlayer();
				}
			}
			// exiting is checked again before playback starts.
			if (!exiting) {
				Config.play(pendingTarget);
			}
		}
	}

	private static void selectIfValid(final int index) {
		if (index < 0) {
			return;
		}
		selectItem(index);
	}

	private static void resetState2() {
		runGameLoop();
	}

    /** Runs a modal text dialog for {@code helpText[dialogIndex]} until it has slid out again. */
	private static void showDialog(int dialogIndex) {
		prevState = state;
		state = 6;
		busy2 = true;
		loadSpriteFrames(6, false);
		loadMenuSet(6);
		leftMargin = screenWidth;
		bonusAnim = 0;
		int lineCount = helpText[dialogIndex].length;
		String text = "";

		for(int line = 0; line < lineCount; ++line) {
			text = new StringBuffer().append(text).append(line == 0 ? "" : "\r\n").append(helpText[dialogIndex][line]).toString();
		}

		digitWidth2 = fonts[fontIndex2].stringWidth("0");
		dialogX = screenWidth - borderPad;
		innerWidth = dialogX - (digitWidth2 << 1);
		skipFirstLine = true;
		splitLines(text, false);
		listHeight = textHeight;
		dialogHeight = listHeight + (digitWidth2 << 1);
		// Extra height for a line below the text is reserved only when menuOpen is false;
		// showInfoDialog sets it to leave that line out.
		if (!menuOpen) {
			int lineHeight;
			if ((lineHeight = fonts[fontIndex].getHeight()) < minHeight) {
				lineHeight = minHeight;
			}
			dialogHeight += lineHeight + digitWidth2;
		}
		// The shift binds after the subtraction, which centres the box. Example: screenWidth 240
		// and borderPad 20 give dialogX 220 and boxX 10.
		boxX = screenWidth - dialogX >> 1;
		boxY = screenHeight - dialogHeight >> 1;
		contentX = boxX + digitWidth2;
		contentY = boxY + digitWidth2;

		int step;
		// A quarter of the width per frame, never less than 1, so the slide always finishes. At
		// width 240 it moves 60 px per step.
		if ((step = screenWidth >> 2) < 1) {
			step = 1;
		}

		boolean closing = false;

		while(state == 6) {
			try {
				// Slide in from the right.
				if (leftMargin > 0) {
					leftMargin -= step;
					if (leftMargin <= 0) {
						leftMargin = 0;
						// This fires once, on the frame where the slide-in reaches 0.
						selectIfValid(10);
					}
				}

				// Slide out to the left once dismissed.
				if (closing && bonusAnim > -screenWidth) {
					leftMargin -= step;
					if (leftMargin <= -screenWidth) {
						leftMargin = -screenWidth;
						// Setting state to 0 ends the loop once the box has fully left on the left
						// side.
						state = 0;
					}
				}

				NET_Lizard.canvas.runFrame();

				switch(pendingKey) {
					case -7:
					case -6:
					case -5:
					case 53:
						if (!closing) {
							closing = true;
							if (menuOpen) {
								// When menuOpen is set, autoRepeat records whether the dialog was
								// dismissed with a key other than -7.
								autoRepeat = pendingKey != -7;
							}
						}

						// The key is consumed here so it does not carry over into the next frame.
						pendingKey = 0;
						break;
					default:
						break;
				}

				Thread.sleep(50L);
			} catch (Exception e) {
			}
		}

		busy2 = false;
		state = prevState;
	}

    /**
     * Adds each pending increment to its counter, capping at 999999; counter 5 is not capped and
     * counter 6 counts up by one.
     */
	private static void tickCounters() {
		int limit = 999999;
		// Assumes counters and actionQueue each hold at least 20 entries.
		for (int i = 0; i < 20; ++i) {
			switch (i) {
				case 5 -> counters[i] += actionQueue[i];
				case 6 -> {
					if (++counters[i] > limit) {
						counters[i] = limit;
					}
				}
				default -> {
					// Only the upper bound is enforced; a negative increment can take a counter
					// below zero.
					if ((counters[i] += actionQueue[i]) > limit) {
						counters[i] = limit;
					}
				}
			}
		}
	}

    /** Loads the remaining resources behind a progress bar, then switches to state 19. */
	private static void beginTransition2() {
		prevState = state;
		hasHeaderBar = true;
		state = 5;
		showLoadingBar(2, 0, screenHeight - headerHeight, screenWidth, headerHeight, helpText[0][6]);
		advanceProgress(1);
		// Heads and stars are skipped after an asset failure, but the progress bar still advances
		// three steps.
		if (!assetsFailed) {
			loadHeads(-1);
			loadStarsImage();
		}
		advanceProgress(1);
		loadLoadImage();
		advanceProgress(1);
		initValueRows(dimmed);
		state = 19;
		resetMessage();
		hasHeaderBar = false;
	}

    /**
     * Checks once whether the display blends a half-transparent fill and reports more than two alpha
     * levels. The result is cached.
     */
	private boolean checkAlphaSupport() {
		if (alphaSupport < 0) {
			// The cache is set to false before probing, so a failure or exception is never
			// retried.
			alphaSupport = 0;
			try {
				Image img = Image.createImage(1, 1);

				Graphics g = img.getGraphics();
				g.setColor(0xffffff);
				g.fillRect(0, 0, 1, 1);
				fillAlpha(g, 0, 0, 1, 1, 0, 128 - 1);

				int[] dst = new int[1];
				img.getRGB(dst, 0, 1, 0, 0, 1, 1);

				int alpha = dst[0] & 0xff;
				// The low byte of the read-back pixel must lie strictly between 96 and 160,
				// roughly half of 255, which shows that the fill blended over white.
				if (alpha > 64 + 32 && alpha < 192 - 32) {
					alphaSupport = 1;
				}

				// Both the blending probe and more than two reported alpha levels are required.
				if (alphaSupport > 0 && Display.getDisplay(NET_Lizard.midlet).numAlphaLevels() > 2) {
					alphaSupport = 1;
				} else {
					alphaSupport = 0;
				}
			} catch (Exception e) {
				alphaSupport = 0;
			}
		}
		return alphaSupport > 0;
	}

    /** Cached result of matching the device tag against "Fly". */
	private boolean isLgDevice() {
		if (lgDevice < 0) {
			lgDevice = 0;
			if (matchesPattern("LG_240x320", "Fly", false)) {
				lgDevice = 1;
			}
		}
		return lgDevice > 0;
	}

    /** True when isOver is set and the current pointer position lies inside the rectangle. */
	private static boolean isHoverRect(int x, int y, int width, int height) {
		if (!isOver || pointerX < x || pointerX >= x + width || pointerY < y || pointerY >= y + height) {
			return false;
		}
		return true;
	}

    /**
     * Hit-tests the rectangle against a tap: both the press and the current point lie inside it,
     * they are at most ten pixels apart on each axis, and the press lasted no longer than 410 ms.
     */
	public static final boolean isTapInRect(int x, int y, int width, int height) {
		if (!dragging || pointerOriginX < x || pointerOriginX >= x + width || pointerOriginY < y || pointerOriginY >= y + height) {
			return false;
		}
		if (pointerX < x || pointerX >= x + width || pointerY < y || pointerY >= y + height) {
			return false;
		}
		if (Math.abs(pointerX - pointerOriginX) > 10 || Math.abs(pointerY - pointerOriginY) > 10) {
			return false;
		}
		// The press time is stamped by handlePointer on press and releaseTime on release, so this
		// measures how long the press lasted.
		if (releaseTime - lastTickMillis > 410L) {
			return false;
		}
		return true;
	}

    /** True while a press that started inside the rectangle is under way. */
	public static final boolean isPressInRect(int x, int y, int width, int height) {
		if (!isOver || !tapReady || pointerOriginX < x || pointerOriginX >= x + width || pointerOriginY < y || pointerOriginY >= y + height) {
			return false;
		}
		return true;
	}

    /** Returns hasPointerEvents(), or false if the call fails. */
	private boolean hasPointerSupport() {
		try {
			return hasPointerEvents();
		} catch (Exception e) {
			return false;
		} catch (Throwable e) {
			return false;
		}
	}

    /** Stamp the current clock as the start of the frame interval. */
	private static void markFrameStart() {
		lastFrameTime = System.currentTimeMillis();
	}

    /** Sleeps so that at least {@code frameMillis} pass between two frames. */
	private static void limitFrameRate(long frameMillis) {
		try {
			// This fixed 7 ms sleep always runs, so a frame that is already over budget still
			// yields.
			Thread.sleep(7L);
		} catch (Exception e) {
		}

		nowTime = System.currentTimeMillis();
		if (nowTime - lastFrameTime < frameMillis) {
			try {
				// This sleeps the rest of the budget. Example: a 33 ms budget after 20 ms sleeps
				// 13 ms.
				Thread.sleep(frameMillis - nowTime + lastFrameTime);
			} catch (Exception e) {
			}
		}

		// The stamp is the time read before the catch-up sleep, not after it.
		lastFrameTime = nowTime;
	}

    /** Records a pointer press, drag or release, keeping the adjusted y inside the screen. */
	private static final void handlePointer(int x, int y, boolean press, boolean release, boolean drag) {
		if (press || drag) {
			if (!pressed) {
				// A drag that arrives without an earlier press is handled as a fresh press, so the
				// origin and press time are always set.
				press = true;
			}
			pressed = true;
			pointerX = x;
			pointerY = y + dragOffset;
			if (pointerY < 0) {
				// The offset grows until the adjusted y is 0. Example: y -5 with offset 0 sets
				// dragOffset to 5 and pointerY to 0. The offset persists into later events.
				dragOffset += -pointerY;
				pointerY = y + dragOffset;
			}
			try {
				int bottom;
				// With screenHeight 320 the bottom is 319, so pointerY 330 lowers dragOffset by 11
				// and pointerY becomes 319. A height of 1 or less skips this clamp.
				if ((bottom = screenHeight - 1) > 0 && pointerY > bottom) {
					dragOffset -= pointerY - bottom;
					pointerY = y + dragOffset;
				}
			} catch (Exception e) {
			}
			if (press) {
				isOver = true;
				dragCancelled = false;
				flickDone = false;
				tapReady = true;
			}
			if (press) {
				pointerOriginX = pointerX;
				pointerOriginY = pointerY;
				lastTickMillis = System.currentTimeMillis();
			}
			tick();
		}
		if (release) {
			// This flag is raised on release and is required by isTapInRect, so a tap is only
			// recognised after the finger lifts.
			dragging = true;
			releaseTime = System.currentTimeMillis();
			// A cancelled gesture clears isOver, so isHoverRect and isPressInRect fail until the
			// next press.
			if (dragCancelled) {
				isOver = false;
				return;
			}
			flickDone = true;
		}
	}

    /** Gives vibration feedback for a pending touch event and clears the event flags. */
	private void dispatchKeys() {
		// The flags are left set when this returns early.
		if (isLgDevice()) {
			return;
		}
		if (downHeld || selectionMade || clickPending || cancelHeld) {
			// Priority rises from 36 ms to 77 ms for clickPending and to 130 ms for cancelHeld;
			// the later assignment wins.
			int duration = 36;
			if (clickPending) {
				duration = 77;
			}
			if (cancelHeld) {
				duration = 130;
			}
			if (vibrateOn) {
				try {
					Config.vibrate(duration);
				} catch (Exception e) {
				}
			}
			cancelHeld = false;
			clickPending = false;
			selectionMade = false;
			downHeld = false;
		}
	}

    /**
     * Counts how many menu rows fit in the menu area, centres them and scrolls so the focused row is
     * visible. isCompact is set when not all rows fit.
     */
	private static void layoutPages() {
		rowsDrawn = 0;
		scrollOffset = 0;
		// Starting at minus one spacing means n rows use n heights and n - 1 gaps. Example: height
		// 20, spacing 4, areaHeight 100 fits 4 rows with top 92, so contentTop is areaBaseY + 4.
		int top = -itemSpacing;
		int rowStep = itemHeight2 + itemSpacing;
		int itemCount = menuItems3[menuIndex][2];
		int available = areaHeight;
		int rows = 0;
		while (top + rowStep <= available && rows < itemCount) {
			++rows;
			top += rowStep;
			++rowsDrawn;
		}
		visibleCount = rowsDrawn;
		contentTop = areaBaseY + (available - top >> 1);
		firstRowY = top;
		if (focusIndex >= visibleCount) {
			// This scrolls just far enough that the focused row is the last visible one. The byte
			// cast keeps the result within -128..127.
			scrollOffset = (byte) (focusIndex - visibleCount + 1);
		}
		if (itemCount > visibleCount) {
			isCompact = true;
		} else {
			isCompact = false;
		}
	}

    /** Draws menu slot {@code slot} at {@code y}, shifted by its highlight animation, and handles taps on it. */
	private static void drawSlot(Graphics g, int x, int y, int slot, boolean flag) {
        // Get the index of the item to be drawn.
		int drawIndex = resolveItemIndex(slot);
		String s = null;
		if (drawIndex >= 0) {
			s = labels[drawIndex];
		}

		int dx = boardOffset;
		int pad = borderPad;

		int maxWidth = screenWidth - (pad << 1) - (dx << 2);
		int textWidth;
		// The width is first raised to at least screenWidth - thirdWidth, then capped at maxWidth,
		// so the cap wins.
		if ((textWidth = messageWrap ? bottomY : menuWidth) < screenWidth - thirdWidth) {
			textWidth = screenWidth - thirdWidth;
		}
		if (textWidth > maxWidth) {
			textWidth = maxWidth;
		}
		cellWidth2 = textWidth + (pad << 1);
		int height = itemHeight2;
		int left = dx;
		// The focused slot is indented 3 * dx, its neighbours 2 * dx and the others dx, before the
		// animation offsets are applied.
		if (slot == focusIndex) {
			left += dx << 1;
		} else if (slot == focusIndex - 1 || slot == focusIndex + 1) {
			left += dx;
		}
		if (slot == focusIndex) {
			left -= fromFixed(iconIndices[0]);
		}
		if (slot == focusIndex - 1 || slot == focusIndex + 1) {
			if (slot == lastFocus) {
				left += fromFixed(iconIndices[1]);
			} else {
				left -= fromFixed(iconIndices[1]);
			}
		}
		if ((slot == lastFocus - 1 || slot == lastFocus + 1) && (slot == focusIndex - 2 || slot == focusIndex + 2)) {
			left += fromFixed(iconIndices[2]);
		}

		int midX = left + (cellWidth2 >> 1);
		int midY = y + (itemHeight2 >> 1);

		drawButton(g, midX, midY, cellWidth2, height, flag);

		// This draws the button's text label.
		if (drawIndex >= 0) {
			MathUtil.drawText(g, fonts[drawWidget], s, left + pad, y, textWidth, itemHeight2, flag, left + pad, y + (itemHeight2 >> 1), 6);
		}

		lastRowBottom = areaTop + areaLeft;

		// Responds to user tapping and dragging.

        // If the user presses on another item, focus on that item.
        if (isPressInRect(left, y, cellWidth2, itemHeight2) && focusIndex != slot) {
            focusIndex = slot;
            if (hoverSelect) {
                showTextBlock(focusIndex);
            }
        }

        // A tap on the item selects it.
        if (isTapInRect(left, y, cellWidth2, itemHeight2)) {
			if (isLinkedNode(focusIndex)) {
				// On a linked node, a tap starting right of areaTop + areaLeft always sends 54,
				// whatever active is.
				if (pointerOriginX >= areaTop + areaLeft) {
					pendingKey = 54;
					clickPending = true;
					return;
				}
				pendingKey = active ? 52 : 54;
				clickPending = true;
			}
			else {
				pendingKey = 53;
				clickPending = true;
			}
		}
	}

    /**
     * Returns the label index for entry {@code index} of the current menu, or a negative value when
     * the entry has no label.
     */
	private static int resolveItemIndex(int index) {
		int entry = menuItems3[menuIndex][index + 4];
		int result = -1;
		// Entries at or past the table length are not looked up; (byte) -entry is returned
		// instead.
		if (menuItems3.length <= entry) {
			return (byte) -entry;
		}
		switch (menuItems3[entry][0]) {
			case 1:
				result = menuItems3[entry][1];
				break;
			case 2:
				// For type 2, column 2 picks which of the labels stored from column 4 onward is
				// used. Types other than 1 to 3 give -1.
				result = menuItems3[entry][menuItems3[entry][2] + 4];
				break;
			case 3:
				result = menuItems3[entry][1];
				break;
		}
		return result;
	}

}
