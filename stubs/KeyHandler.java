import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// STAND-IN. KeyHandler stands in for the game's overlay layer (a screen of its own with its own
// texts, shown over the game and fed with keys), which is not available. It shows no screen,
// consumes no key and draws nothing; its text table holds plain texts the game may show.
public class KeyHandler {
    // The overlay's text table; texts[9][0] prefixes the address of a link that failed to open.
    public static String[][] texts = {
        {""}, {""}, {""}, {""}, {""}, {""}, {""}, {""}, {""},
        {"Could not open the link: "}
    };
    // Result of show(); 1 would ask the game to show the screen again.
    public static int state;
    // A soft key (-6/-7) delivered to the overlay's screen while it is shown.
    public static int pressedKey;

    public static void init(GameCanvas canvas, TextFont font) {
    }

    public static boolean handleKey(int keyCode) {
        return false;
    }

    public static boolean consumeKeyRelease() {
        return false;
    }

    public static boolean draw(Graphics g) {
        return false;
    }

    public static void reset() {
    }

    public static void clearQueue() {
    }

    public static void setArea(int y, int height) {
    }

    public static void setContent(String s) {
    }

    public static void setImage(Image img) {
    }

    // No screen to show; state stays 0.
    public static void show() {
    }

    public static void showMessage(String title, String text) {
    }

    // Whether the overlay's screen is shown.
    public static boolean isShown() {
        return false;
    }
}
