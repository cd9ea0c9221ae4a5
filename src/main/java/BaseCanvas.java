import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Superclass of the game canvas: a translucent fill, key code mapping and the display's
// original size.
public abstract class BaseCanvas extends Canvas {
    // Side of the square translucent tile fillAlpha draws with; the tile is kept for the next
    // fill of the same colour and alpha.
    private static final int TILE = 32;
    private static Image tile;
    private static int tilePixel;

    private int displayWidth;
    private int displayHeight;

    protected BaseCanvas() {
        rememberDisplaySize();
    }

    // Fills a rectangle with rgb blended over what is already drawn at alpha (0..255): a
    // translucent ARGB tile (Image.createRGBImage) is drawn over it, so clip and translation
    // apply. Graphics.drawRGB is not used: MicroEmulator copies its pixels without blending.
    public static void fillAlpha(Graphics g, int x, int y, int w, int h, int rgb, int alpha) {
        if (alpha <= 0 || w <= 0 || h <= 0) {
            return;
        }
        if (alpha >= 255) {
            int color = g.getColor();
            g.setColor(rgb);
            g.fillRect(x, y, w, h);
            g.setColor(color);
            return;
        }
        int pixel = alpha << 24 | rgb & 0xffffff;
        if (tile == null || tilePixel != pixel) {
            int[] argb = new int[TILE * TILE];
            for (int i = argb.length - 1; i >= 0; i--) {
                argb[i] = pixel;
            }
            tile = Image.createRGBImage(argb, TILE, TILE, true);
            tilePixel = pixel;
        }
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        g.clipRect(x, y, w, h);
        int left = Math.max(x, g.getClipX());
        int top = Math.max(y, g.getClipY());
        int right = Math.min(x + w, g.getClipX() + g.getClipWidth());
        int bottom = Math.min(y + h, g.getClipY() + g.getClipHeight());
        for (int ty = top; ty < bottom; ty += TILE) {
            for (int tx = left; tx < right; tx += TILE) {
                g.drawImage(tile, tx, ty, Graphics.TOP | Graphics.LEFT);
            }
        }
        g.setClip(clipX, clipY, clipW, clipH);
    }

    // The emulator already delivers the game's codes (-1..-7 for the arrows, fire and soft keys,
    // 48..57, 42, 35), so every code is kept.
    public static int translateKey(int keyCode) {
        return keyCode;
    }

    // The display size seen when the canvas was created (or at the first call, if it was not
    // known then). A canvas whose getWidth/getHeight come out swapped against it is rotated.
    public int getDisplayWidth() {
        rememberDisplaySize();
        return displayWidth;
    }

    public int getDisplayHeight() {
        rememberDisplaySize();
        return displayHeight;
    }

    private void rememberDisplaySize() {
        if (displayWidth > 0 && displayHeight > 0) {
            return;
        }
        try {
            displayWidth = getWidth();
            displayHeight = getHeight();
        } catch (Exception e) {
            displayWidth = 0;
            displayHeight = 0;
        }
    }
}
