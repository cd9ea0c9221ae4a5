/*
 * Paints one complete game frame onto the given Graphics in back-to-front order, so later draws
 * cover earlier ones. The screen is cleared to black and the HUD is drawn first. The board comes
 * next, either from the cached bufferImage or drawn tile by tile, at offset (bossHp, cameraY).
 * Entities, projectiles, sprites, objects and the hint are layered over it, then the tile strip
 * and side panels when the flags allow, and the status panel is always painted last.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseCanvas implements Runnable {
    /**
     * Every field is static, so all instances and the run loop share this state, and paintFrame
     * reads it without any locking.
     */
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
    /**
     * Together with screenWidth, gives the clip and clear area used by paintFrame, so both must be
     * set before the first frame is painted.
     */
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
    /**
     * Each call fully repaints the frame, because the black fill at the start erases whatever the
     * previous frame left.
     */
    private static void paintFrame(Graphics g) {
        // Resets the clip to the whole screen first, so a narrower clip left by earlier drawing
        // cannot stop the clear from covering every pixel.
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);

        drawHud(g);

        if (bufferImage != null) {
            // Sets the full-screen clip again in case drawHud left a narrower one, which would
            // otherwise cut off the cached board.
            g.setClip(0, 0, screenWidth, screenHeight);
            // Anchor 20 is Graphics.TOP | LEFT (16 + 4), so (bossHp, cameraY) is the buffer's
            // top-left corner; with bossHp = -8 and cameraY = 12, the board shifts 8 pixels left
            // and 12 down.
            g.drawImage(bufferImage, bossHp, cameraY, 20);
        } else {
            // Without a cached buffer, the tiles are drawn directly at the same offset, so both
            // paths place the board identically.
            drawTiles(g, bossHp, cameraY);
        }

        // Moving layers are drawn after the board so they appear over it, and their order here
        // decides which one covers another where they overlap.
        drawEntities(g);
        drawProjectiles(g);

        drawSprites(g);
        drawObjects(g);
        drawHint(g);

        // The strip's top edge sits bottomPadding above the screen bottom; for example,
        // screenHeight 320 and bottomPadding 40 put it at y = 280. It is skipped while boardDirty
        // or stripHidden is set.
        if (!boardDirty && !stripHidden) { drawTileStrip(g, 1, screenHeight - bottomPadding); }
        // Side panels are skipped while boardDirty or dying is set, and altPanelMode only changes
        // the third argument passed, -1 instead of 2.
        if (!boardDirty && !dying) {
            if (altPanelMode) {
                drawSidePanels(g, 0, -1);
            } else {
                drawSidePanels(g, 0, 2);
            }
        }

        // Drawn unconditionally and last, so the status panel always sits above every other layer.
        drawStatusPanel(g);
    }

}
