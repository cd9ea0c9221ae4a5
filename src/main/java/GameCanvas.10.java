import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends BaseCanvas implements Runnable {
    public static int counter;
    public static int[][] grid;
    public static boolean started;
    public static boolean musicBlocked;
    public static byte titleFontIndex;
    public static byte textFontIndex;
    public static boolean levelLoaded;
    public static boolean firstLaunch = true;
    public static boolean paused;
    public static boolean finished;
    public static final int[] levelTable;
    public static final int[] scoreTable;
    public static final int[] speedTable;
    public static final int[] colorTable;
    public static final int[] offsetTable;
    public static final int[] sizeTable;
    public static String statusText;
    public static boolean pointerActive;
    public static boolean confirmDialog;
    public static boolean loading;
    public static boolean scrollable;
    public static boolean musicEnabled;
    public static boolean notifySelection;
    public static boolean confirmed;
    public static boolean visible;
    public static boolean dialogShown;
    public static boolean totalMemoryKnown;
    public static boolean busy;
    public static int timer;
    public static int lives;
    public static int score;
    public static int dialogOffset;
    public static int dialogCloseOffset;
    public static int bonus;
    public static int level;
    public static int stepCount;
    public static int posX;
    public static int posY;
    public static int targetX;
    public static int targetY;
    public static int speed;
    public static int direction;
    public static int[] history;
    public static int historyLength;
    public static int[] queue;
    public static int queueLength;
    public static int delay;
    public static int wideItemWidth;
    public static int margin;
    public static int[] itemShifts;
    public static GameFont[] fonts;
    public static long freeMemory;
    public static boolean loadFlag;
    public static boolean landscape;
    public static int statusBarHeight;
    private static int screenHeight;
    public static int keyCode;
    public static int effectCount;
    public int[] splashName = {1818492928};
    public static int dialogHeight;
    public static boolean measureText;
    public static int textHeight;
    public static int scrollPosition;
    public static int dialogWidth;
    public static int dialogTextHeight;
    public static int dialogTextWidth;
    public static int dialogTextX;
    public static int dialogTextY;
    public static int dialogX;
    public static int dialogY;
    public Image splashImage;
    public static int scrollMax;
    public static int scrollMin;
    public int progressTarget;
    public int progressStep;
    public int progressValue;
    public int progressFrame;
    public static int menuEdge;
    public static int itemWidth;
    public static int itemIndent;
    public static int itemBoxWidth;
    public static boolean hidden;
    public static int musicTrack;
    public static boolean pointerCancelled;
    public static byte gameState;
    public static byte previousState;
    public static boolean pointerSeen;
    public static boolean pointerPressed;
    public static boolean pointerReleased;
    public static int minButtonHeight;
    public static boolean pointerTapped;
    public static int sliderPosition;
    public static int sliderStart;
    public static int sliderEnd;
    public static int sliderBase;
    public static int pointerYOffset;
    public static boolean alternateSelect;
    public static int resumeStage;
    public static int[] statValues;
    public static int[] statIncrements;
    public static String[][] texts;
    public static long pressTime;
    public static long releaseTime;
    public static long frameStart;
    public static long frameNow;
    public static long totalMemory;
    public int vibrationQuirk;
    public int alphaSupport = -1;
    public static boolean vibrateSelect;
    public static boolean vibrateTap;
    public static boolean vibrateMove;
    public static boolean vibrateLong;
    public static boolean vibrationEnabled;
    public static int[][] menus;
    public static boolean wideMenu;
    public static int menuTop;
    public static int menuScroll;
    public static int menuAreaHeight;
    public static int currentMenu;
    public static int selectedItem;
    public static int visibleItems;
    public static int fittingItems;
    public static int itemSpacing;
    public static int itemHeight;
    public static int previousItem;
    public static int menuFontIndex;
    public static String[] menuTexts;
    public static int menuWidth;
    public static int menuLeft;
    public static int menuStartY;
    public static int menuAreaTop;
    private static int screenWidth;
    private static int sideReserve;
    public static int padding;
    public static int pointerX;
    public static int pressX;
    public static int pointerY;
    public static int pressY;

    // Runs the intro progress animation until the bar reaches a quarter of the screen width.
    private void playIntro() {
        progressValue = 0;
        progressFrame = 0;
        // The bar grows toward a quarter of the width in 40 equal fixed-point steps. Each step is
        // paced to at least 100 ms, so the intro lasts about four seconds.
        progressTarget = screenWidth >> 2;
        progressStep = toFixed(progressTarget) / 40;
        try {
            splashImage = Utils.loadImage(Utils.decodeName(splashName));
        } catch (Exception ex) {}
        long lastTime = UnDemo.currentTimeMillis();
        // On a screen narrower than 4 pixels the target is 0 and the loop does not run.
        while (fromFixed(progressValue) < progressTarget) {
            updateProgress(progressFrame);
            renderFrame();
            try {
                Thread.sleep(7L);
            } catch (Exception ex) {}
            progressValue += progressStep;
            progressFrame++;
            long now;
            if ((now = UnDemo.currentTimeMillis()) - lastTime < 100) {
                try {
                    Thread.sleep(100 - (now - lastTime));
                } catch (Exception ex) {}
            }
            lastTime = now;
        }
        // Jumps to the full width once the loop ends, and drops the splash image so it can be
        // collected.
        progressValue = toFixed(screenWidth);
        splashImage = null;
    }

    private void renderFrame() {
        // While hidden, nothing is painted. The 33 ms sleep keeps the callers' loops from
        // spinning.
        if (hidden) {
            try {
                Thread.sleep(33L);
                return;
            } catch (Exception ex) {
                return;
            }
        }
        processVibration();
        landscape = screenWidth > screenHeight;
        repaint();
        // Blocks until the paint has run, so one frame is drawn per call.
        serviceRepaints();
        try {
            Thread.sleep(1L);
            return;
        } catch (Exception ex) {
            return;
        }
    }

    // Looks for a run of characters of pattern inside text.
    private static boolean containsText(String text, String pattern, boolean ignoreCase) {
        // A null argument or an empty pattern returns false.
        if (text != null && pattern != null) {
            if (text.length() < pattern.length()) {
                return false;
            }
            int matched = 0;
            for (int pos = 0; pos < text.length() && matched < pattern.length(); pos++) {
                if (charsMatch(text.charAt(pos), pattern.charAt(matched), ignoreCase)) {
                    matched++;
                    if (matched >= pattern.length()) {
                        return true;
                    }
                } else {
                    matched = 0;
                }
            }
            return false;
        }
        return false;
    }

    private static void showConfirmDialog() {
        confirmDialog = true;
        showMessage(17);
        confirmDialog = false;
    }

    // Falls back to the text font when the requested font is not loaded.
    public static int resolveFont(int fontIndex) {
        // Only the title and text slots fall back. Any other index is returned even if its font is
        // null.
        if ((fontIndex == titleFontIndex || fontIndex == textFontIndex) && fonts[fontIndex] == null) {
            fontIndex = textFontIndex;
        }
        return fontIndex;
    }

    private static void updateSlider() {
        sliderPosition = sliderBase;
        if (scrollMax - scrollMin != 0) {
            // scrollPosition holds 8 fraction bits. With min 0, max 100, start 10, end 210 and
            // position 50<<8, the slider sits 100 pixels past sliderBase.
            sliderPosition += ((scrollPosition >> 8) - scrollMin) * (sliderEnd - sliderStart) / (scrollMax - scrollMin);
        }
    }

    private static void setSoundVolume(int volume) {
        Sound.volume = volume;
        Sound.applyVolume();
    }

    public final void showNotify() {
        hidden = false;
        // Stage 1 moves to 2 when the canvas becomes visible again. Sound waits until the stage is
        // back at 0.
        if (resumeStage == 1) {
            resumeStage++;
        }
        super.showNotify();
    }

    private static void logMemory() {
        // Runs the collector first so the free figure is not inflated by garbage.
        Runtime.getRuntime().gc();
        freeMemory = Runtime.getRuntime().freeMemory();
        // Total memory is sampled only on the first call and reused afterwards.
        if (!totalMemoryKnown) {
            totalMemory = Runtime.getRuntime().totalMemory();
            totalMemoryKnown = true;
        }
        long used = totalMemory - freeMemory;
        UnDemo.out.println(new StringBuffer().append("U: ").append(used).append(" = T: ").append(totalMemory).toString());
    }

    private static int[] shuffledCopy(int count, int[] source) {
        int[] shuffled = new int[count];
        // count must not exceed source.length, or the copy throws.
        UnDemo.arraycopy(source, 0, shuffled, 0, count);
        int length = shuffled.length;
        for (int i = 0; i < length - 1; i++) {
            int tmp = shuffled[i];
            // The swap partner is drawn with a lower bound of i + 1, always from later positions.
            int swap = Utils.random(i + 1, length - 1);
            shuffled[i] = shuffled[swap];
            shuffled[swap] = tmp;
        }
        return shuffled;
    }

    private static void playEffect(int effect) {
        // Indices at or above effectCount are ignored. effectCount itself is the slot used by
        // playDefaultEffect.
        if (effect >= effectCount) {
            return;
        }
        startEffect(effect, false);
    }

    private static void stopSound() {
        Sound.stop();
    }

    private static void playDefaultEffect() {
        if (!hidden && resumeStage == 0) {
            startEffect(effectCount, true);
            return;
        }
    }

    private static void releaseSound() {
        Sound.release();
    }

    private static void playMusic() {
        // Sound is skipped while hidden or while resumeStage is not 0.
        if (!hidden && resumeStage == 0) {
            if (musicBlocked) {
                return;
            }
            if (musicEnabled) {
                // The player and its data are created only on first use.
                if (Sound.player == null) {
                    Sound.init(NET_Lizard.canvas);
                    if (Sound.data == null) {
                        Sound.load();
                    }
                }
                // Checked again because loading may take long enough for the canvas to be hidden
                // meanwhile.
                if (!hidden) {
                    Sound.play(musicTrack);
                }
            }
            return;
        }
    }

    private static void playEffectIfValid(int effect) {
        if (effect >= 0) {
            playEffect(effect);
        }
    }

    private static void reset() {
        resetAll();
    }

    // Shows the text block with the given index in a sliding dialog and waits until it is closed.
    private static void showMessage(int textIndex) {
        // The state is saved here and restored after the loop, so the dialog returns to whatever
        // screen opened it.
        previousState = gameState;
        gameState = 6;
        dialogShown = true;
        setState(6, false);
        prepareState(6);
        dialogOffset = screenWidth;
        dialogCloseOffset = 0;
        int lineCount = texts[textIndex].length;
        String message = "";
        for (int line = 0; line < lineCount; line++) {
            // Lines are joined with CRLF, and there is no separator before the first line.
            String prefix = new StringBuffer().append(message).append(line == 0 ? "" : "\r\n").toString();
            message = new StringBuffer().append(prefix).append(texts[textIndex][line]).toString();
        }
        // The width of "0" serves as the padding unit.
        padding = fonts[textFontIndex].stringWidth("0");
        dialogWidth = screenWidth - margin;
        dialogTextWidth = dialogWidth - (padding << 1);
        measureText = true;
        layoutText(message, false);
        dialogTextHeight = textHeight;
        dialogHeight = dialogTextHeight + (padding << 1);
        // Confirm dialogs get no button row. Others reserve one at least minButtonHeight tall.
        if (!confirmDialog) {
            int buttonHeight;
            if ((buttonHeight = fonts[titleFontIndex].height()) < minButtonHeight) {
                buttonHeight = minButtonHeight;
            }
            dialogHeight += buttonHeight + padding;
        }
        // The subtraction binds before the shift, so this centres the box.
        dialogX = screenWidth - dialogWidth >> 1;
        dialogY = screenHeight - dialogHeight >> 1;
        dialogTextX = dialogX + padding;
        dialogTextY = dialogY + padding;
        int step;
        // The slide moves a quarter of the width per frame, at least 1 pixel, so opening or
        // closing takes about four frames.
        if ((step = screenWidth >> 2) < 1) {
            step = 1;
        }
        int closing = 0;
        // Blocks the calling thread until the state leaves 6.
        while (gameState == 6) {
            try {
                if (dialogOffset > 0) {
                    dialogOffset -= step;
                    if (dialogOffset <= 0) {
                        dialogOffset = 0;
                        playEffectIfValid(10);
                    }
                }
                if (closing != 0) {
                    int endOffset = -screenWidth;
                    if (dialogCloseOffset > endOffset) {
                        // Once closing starts, the box slides off to the left. It reaches
                        // -screenWidth, and then state 0 ends the loop.
                        dialogOffset -= step;
                        if (dialogOffset <= endOffset) {
                            dialogOffset = endOffset;
                            gameState = 0;
                        }
                    }
                }
                NET_Lizard.canvas.renderFrame();
                switch (keyCode) {
                    case -7:
                    case -6:
                    case -5:
                    case 53:
                        if (closing == 0) {
                            closing = 1;
                            if (confirmDialog) {
                                // On a confirm dialog the -7 key answers no and the other closing
                                // keys answer yes.
                                confirmed = keyCode != -7;
                            }
                        }
                        // Cleared so one press is not handled twice.
                        keyCode = 0;
                        break;
                    default:
                        break;
                }
                Thread.sleep(50L);
            } catch (Exception ex) {}
        }
        dialogShown = false;
        gameState = previousState;
    }

    private static void accumulateStats() {
        int max = 999999;
        // Expects both stat arrays to hold at least 20 entries. Values are capped at 999999.
        for (int i = 0; i < 20; i++) {
            switch (i) {
                case 5:
                    // Entry 5 is added without the cap.
                    statValues[i] += statIncrements[i];
                    break;
                case 6:
                    // Entry 6 counts calls and ignores its increment.
                    statValues[i]++;
                    if (statValues[i] > max) {
                        statValues[i] = max;
                    }
                    break;
                default:
                    statValues[i] += statIncrements[i];
                    if (statValues[i] > max) {
                        statValues[i] = max;
                    }
                    break;
            }
        }
    }

    private static void loadGame() {
        previousState = gameState;
        loading = true;
        gameState = 5;
        drawStatusText(2, 0, screenHeight - statusBarHeight, screenWidth, statusBarHeight, texts[0][6]);
        advanceLoading(1);
        // The level is reset and built only when it is not already loaded.
        if (!levelLoaded) {
            resetLevel(-1);
            initLevel();
        }
        advanceLoading(1);
        loadResources();
        advanceLoading(1);
        finishLoading(loadFlag);
        // Switches to state 19 before enterGame, and loading stays true until it returns.
        gameState = 19;
        enterGame();
        loading = false;
    }

    // Draws a half-transparent pixel and checks whether the result was blended.
    private boolean supportsAlphaBlending() {
        // The result is cached: -1 means not yet tested, 0 means no, 1 means yes.
        if (alphaSupport < 0) {
            alphaSupport = 0;
            try {
                Image image;
                Graphics graphics;
                (graphics = (image = Image.createImage(1, 1)).getGraphics()).setColor(16777215);
                graphics.fillRect(0, 0, 1, 1);
                BaseCanvas.fillAlpha(graphics, 0, 0, 1, 1, 0, 127);
                int[] pixel = new int[1];
                image.getRGB(pixel, 0, 1, 0, 0, 1, 1);
                int blue;
                // A real blend of the half-transparent fill over white leaves the blue channel
                // near the middle. Values from 96 to 160 count as blended.
                if ((blue = pixel[0] & 0xff) > 96 && blue < 160) {
                    alphaSupport = 1;
                }
                // Blending also needs the display to report more than two alpha levels.
                if (alphaSupport > 0 && Display.getDisplay(NET_Lizard.midlet).numAlphaLevels() > 2) {
                    alphaSupport = 1;
                } else {
                    alphaSupport = 0;
                }
            } catch (Exception ex) {
                alphaSupport = 0;
            }
        }
        if (alphaSupport > 0) {
            return true;
        }
        return false;
    }

    private boolean isVibrationDisabled() {
        if (vibrationQuirk < 0) {
            vibrationQuirk = 0;
            if (containsText("LG_240x320", "Fly", false)) {
                vibrationQuirk = 1;
            }
        }
        if (vibrationQuirk > 0) {
            return true;
        }
        return false;
    }

    private static boolean isPointerOver(int x, int y, int width, int height) {
        // Right and bottom edges are exclusive.
        if (pointerActive && pointerX >= x && pointerX < x + width && pointerY >= y && pointerY < y + height) {
            return true;
        }
        return false;
    }

    // True when a short tap both started and ended inside the rectangle.
    public static final boolean isTapped(int x, int y, int width, int height) {
        if (pointerReleased && pressX >= x && pressX < x + width && pressY >= y && pressY < y + height && pointerX >= x && pointerX < x + width && pointerY >= y
                && pointerY < y + height && Math.abs(pointerX - pressX) <= 10 && Math.abs(pointerY - pressY) <= 10 && releaseTime - pressTime <= 410L) {
            return true;
        }
        return false;
    }

    public static final boolean isPressedIn(int x, int y, int width, int height) {
        if (pointerActive && pointerPressed && pressX >= x && pressX < x + width && pressY >= y && pressY < y + height) {
            return true;
        }
        return false;
    }

    private boolean supportsPointer() {
        try {
            // Any Throwable, including errors, counts as no pointer support.
            return hasPointerEvents();
        } catch (Exception ex) {
            return false;
        } catch (Throwable ex) {
            return false;
        }
    }

    private static void startFrameTimer() {
        frameStart = UnDemo.currentTimeMillis();
    }

    // Sleeps for what is left of the given frame time.
    private static void waitFrame(long frameTime) {
        try {
            // Always yields for 7 ms, even when the frame is already late.
            Thread.sleep(7L);
        } catch (Exception ex) {}
        frameNow = UnDemo.currentTimeMillis();
        if (frameNow - frameStart < frameTime) {
            try {
                // With a 50 ms frame and 30 ms elapsed, this sleeps the remaining 20 ms.
                Thread.sleep(frameTime - frameNow + frameStart);
            } catch (Exception ex) {}
        }
        // frameStart takes the time read before the second sleep, so that sleep counts toward the
        // next frame.
        frameStart = frameNow;
    }

    private static final void handlePointer(int x, int y, boolean pressed, boolean released, boolean dragged) {
        if (pressed || dragged) {
            // The first event after no pointer has been seen is treated as a press, even when it
            // is a drag.
            if (!pointerSeen) {
                pressed = true;
            }
            pointerSeen = true;
            pointerX = x;
            pointerY = y + pointerYOffset;
            // The offset persists across events and is adjusted so pointerY stays within 0 and
            // screenHeight - 1.
            if (pointerY < 0) {
                pointerYOffset += -pointerY;
                pointerY = y + pointerYOffset;
            }
            try {
                int maxY;
                if ((maxY = screenHeight - 1) > 0 && pointerY > maxY) {
                    pointerYOffset -= pointerY - maxY;
                    pointerY = y + pointerYOffset;
                }
            } catch (Exception ex) {}
            if (pressed) {
                pointerActive = true;
                pointerCancelled = false;
                pointerTapped = false;
                pointerPressed = true;
            }
            if (pressed) {
                pressX = pointerX;
                pressY = pointerY;
                pressTime = UnDemo.currentTimeMillis();
            }
            onPointerUpdate();
        }
        if (released) {
            pointerReleased = true;
            releaseTime = UnDemo.currentTimeMillis();
            // A cancelled gesture deactivates the pointer and never counts as a tap.
            if (pointerCancelled) {
                pointerActive = false;
                return;
            }
            pointerTapped = true;
        }
    }

    // Vibrates for the pending feedback requests and clears them.
    private void processVibration() {
        if (isVibrationDisabled()) {
            return;
        }
        if (vibrateMove || vibrateTap || vibrateSelect || vibrateLong) {
            // Priority is long (130 ms), then select (77 ms), then the 36 ms default.
            int duration = 36;
            if (vibrateSelect) {
                duration = 77;
            }
            if (vibrateLong) {
                duration = 130;
            }
            if (vibrationEnabled) {
                try {
                    Sound.vibrate(duration);
                } catch (Exception ex) {}
            }
            // Requests are cleared even when vibration is switched off, so they do not pile up.
            vibrateLong = false;
            vibrateSelect = false;
            vibrateTap = false;
            vibrateMove = false;
        }
    }

    // Counts how many items of the current menu fit into the menu area and centres them.
    private static void layoutMenu() {
        fittingItems = 0;
        menuScroll = 0;
        // Starting at minus the spacing leaves no gap after the last item. With height 20, spacing
        // 4 and area 100, four items fit, offset ends at 92, and the block starts 4 pixels down.
        int offset = -itemSpacing;
        int stride = itemHeight + itemSpacing;
        int itemCount = menus[currentMenu][2];
        int areaHeight = menuAreaHeight;
        int count = 0;
        while (offset + stride <= areaHeight && count < itemCount) {
            count++;
            offset += stride;
            fittingItems++;
        }
        visibleItems = fittingItems;
        menuStartY = menuAreaTop + (areaHeight - offset >> 1);
        menuTop = offset;
        if (selectedItem >= visibleItems) {
            // Scrolls just far enough to keep the selected item visible.
            menuScroll = (byte) (selectedItem - visibleItems + 1);
        }
        if (itemCount > visibleItems) {
            scrollable = true;
            return;
        }
        scrollable = false;
    }

    private static void drawMenuItem(Graphics graphics, int x, int y, int item, boolean highlighted) {
        int textIndex = menuItemText(item);
        String label = textIndex >= 0 ? menuTexts[textIndex] : null;
        int indent = itemIndent;
        int sideMargin = margin;
        int maxWidth = screenWidth - (sideMargin << 1) - (indent << 2);
        int width;
        // The width is at least screenWidth - sideReserve but never more than maxWidth. The upper
        // bound wins.
        if ((width = wideMenu ? wideItemWidth : itemWidth) < screenWidth - sideReserve) {
            width = screenWidth - sideReserve;
        }
        if (width > maxWidth) {
            width = maxWidth;
        }
        itemBoxWidth = width + (sideMargin << 1);
        int boxHeight = itemHeight;
        int left = indent;
        // The selected item is indented three times, its neighbours twice and others once, before
        // the animated shifts are applied.
        if (item == selectedItem) {
            left += indent << 1;
        } else if (item == selectedItem - 1 || item == selectedItem + 1) {
            left += indent;
        }
        if (item == selectedItem) {
            left -= fromFixed(itemShifts[0]);
        }
        if (item == selectedItem - 1 || item == selectedItem + 1) {
            if (item == previousItem) {
                left += fromFixed(itemShifts[1]);
            } else {
                left -= fromFixed(itemShifts[1]);
            }
        }
        if ((item == previousItem - 1 || item == previousItem + 1) && (item == selectedItem - 2 || item == selectedItem + 2)) {
            left += fromFixed(itemShifts[2]);
        }
        drawItemBox(graphics, left + (itemBoxWidth >> 1), y + (itemHeight >> 1), itemBoxWidth, boxHeight, highlighted);
        if (textIndex >= 0) {
            Utils.drawText(graphics, fonts[menuFontIndex], label, left + sideMargin, y, width, itemHeight, highlighted, left + sideMargin, y + (itemHeight >> 1), 6);
        }
        menuEdge = menuLeft + menuWidth;
        if (isPressedIn(left, y, itemBoxWidth, itemHeight) && selectedItem != item) {
            selectedItem = item;
            if (notifySelection) {
                onItemSelected(selectedItem);
            }
        }
        if (isTapped(left, y, itemBoxWidth, itemHeight)) {
            if (hasSubmenu(selectedItem)) {
                // On an item with a submenu, a tap that began right of the menu area always sends
                // 54.
                if (pressX >= menuLeft + menuWidth) {
                    keyCode = 54;
                    vibrateSelect = true;
                    return;
                }
                keyCode = alternateSelect ? 52 : 54;
                vibrateSelect = true;
            } else {
                keyCode = 53;
                vibrateSelect = true;
            }
        }
    }

    // Returns the text index shown for a menu item, or a negative value when it has none.
    private static int menuItemText(int item) {
        // Item entries start at index 4 of a menu row.
        int target = menus[currentMenu][item + 4];
        int textIndex = -1;
        if (menus.length <= target) {
            // A target past the end of the table yields its negation cut to a byte, and no text is
            // drawn.
            return (byte) -target;
        }
        switch (menus[target][0]) {
            case 1:
                textIndex = menus[target][1];
                break;
            case 2:
                // Type 2 reads the slot at its own entry 2 plus 4.
                textIndex = menus[target][menus[target][2] + 4];
                break;
            case 3:
                textIndex = menus[target][1];
                break;
            default:
                break;
        }
        return textIndex;
    }
}
