import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// The game's font. No glyph art ships with the game, so every font draws with a
// javax.microedition.lcdui.Font and bitmap stays null (callers then fall back to their default
// font). Text is white with a black outline, so it reads on light and dark backgrounds alike.
public class TextFont {
    private static final int TEXT_COLOR = 0xffffff;
    private static final int OUTLINE_COLOR = 0x000000;

    // Glyph strip of a bitmap font; null here, as no font has glyph art.
    public Image bitmap;
    // Extra space below each line.
    public int lineGap;

    private final Font font;

    TextFont(Font font, int lineGap) {
        this.font = font;
        this.lineGap = lineGap;
    }

    // Loads font name with character map chars. Without glyph files both only name the font,
    // and the system font is returned.
    public static TextFont load(String name, String chars) {
        return new TextFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM), 2);
    }

    public int getHeight() {
        return font.getHeight();
    }

    public int stringWidth(String s) {
        return s == null ? 0 : font.stringWidth(s);
    }

    // Draws s with Graphics anchors; VCENTER (which Graphics.drawString refuses) centres the line
    // on y. The colour and font of g are restored afterwards.
    public void drawString(Graphics g, String s, int x, int y, int anchor) {
        if (s == null || s.length() == 0) {
            return;
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= font.getHeight() >> 1;
            anchor = anchor & ~Graphics.VCENTER | Graphics.TOP;
        }
        if ((anchor & (Graphics.TOP | Graphics.BOTTOM | Graphics.BASELINE)) == 0) {
            anchor |= Graphics.TOP;
        }
        if ((anchor & (Graphics.LEFT | Graphics.RIGHT | Graphics.HCENTER)) == 0) {
            anchor |= Graphics.LEFT;
        }
        int color = g.getColor();
        Font previous = g.getFont();
        g.setFont(font);
        g.setColor(OUTLINE_COLOR);
        g.drawString(s, x - 1, y, anchor);
        g.drawString(s, x + 1, y, anchor);
        g.drawString(s, x, y - 1, anchor);
        g.drawString(s, x, y + 1, anchor);
        g.setColor(TEXT_COLOR);
        g.drawString(s, x, y, anchor);
        g.setFont(previous);
        g.setColor(color);
    }
}
