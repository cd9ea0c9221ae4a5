import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;

import org.microemu.app.Headless;

/**
 * Starts NET_Lizard on MicroEmulator's headless 240x320 device with record stores in memory, and
 * hands the canvas key and pointer events as the phone does. Surefire runs each test class in a
 * JVM of its own, so each class gets a fresh start.
 */
final class Phone {
	static void start() {
		Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "--device", "lines/device.xml",
				"NET_Lizard"});
		waitFor(() -> NET_Lizard.canvas != null, 5000);
	}

	// Starts the MIDlet and answers the sound question yes: the main menu opens.
	static boolean toMainMenu() {
		start();
		return waitFor(() -> GameCanvas.gameState == 3, 20000) && pressUntil(Canvas.KEY_NUM5, () -> GameCanvas.gameState == 1);
	}

	// Waits for the condition while closing the text panels (tips) that open meanwhile.
	static boolean waitClosingPanels(BooleanSupplier condition, int tries) {
		for (int i = 0; i < tries && !waitFor(condition, 2000); i++) {
			if (GameCanvas.gameState == 13) {
				press(Canvas.KEY_NUM5);
			}
		}
		return condition.getAsBoolean();
	}

	static boolean waitFor(BooleanSupplier condition, long millis) {
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			pause(20);
		}
		return true;
	}

	static void press(int... keys) {
		for (int key : keys) {
			NET_Lizard.canvas.keyPressed(key);
			pause(80);
			NET_Lizard.canvas.keyReleased(key);
			pause(120);
		}
	}

	// Presses the key until the condition holds, six times at most: a frame may miss a press, and
	// a tip panel that opens meanwhile takes a press to close.
	static boolean pressUntil(int key, BooleanSupplier condition) {
		for (int i = 0; i < 6; i++) {
			press(key);
			if (waitFor(condition, 1500)) {
				return true;
			}
		}
		return false;
	}

	static void tap(int x, int y) {
		NET_Lizard.canvas.pointerPressed(x, y);
		pause(80);
		NET_Lizard.canvas.pointerReleased(x, y);
		pause(120);
	}

	static void pause(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
