import javax.microedition.lcdui.Graphics;

// STAND-IN. Device stands in for the game's platform/service layer (start-up checks, pause and
// busy states, interrupts, a link, a service entry, the end of the last level), which is not
// available. It blocks nothing, consumes no key, draws nothing and offers no link or service;
// nothing in it reports a purchase.
public class Device {
    // Set by the game after finishGame().
    public static long exitState;

    public static void init(GameCanvas canvas, TextFont font) {
    }

    // No platform mode.
    public static boolean resolveMode(boolean current) {
        return false;
    }

    public static boolean isBlocked() {
        return false;
    }

    public static String getLinkUrl() {
        return null;
    }

    public static boolean isServiceAvailable() {
        return false;
    }

    public static boolean checkInterrupt(boolean inMainMenu) {
        return false;
    }

    public static boolean isPaused() {
        return false;
    }

    public static boolean isBusy() {
        return false;
    }

    public static void resume() {
    }

    public static void release() {
    }

    // Asked by hideNotify whether a platform session is active; none is here, so a running game
    // pauses when the canvas is hidden.
    public static boolean canResume() {
        return false;
    }

    public static boolean handleKey(int keyCode) {
        return false;
    }

    public static boolean consumeKeyRelease() {
        return false;
    }

    public static void finishGame() {
    }

    public static boolean drawIfShown(Graphics g) {
        return false;
    }
}
