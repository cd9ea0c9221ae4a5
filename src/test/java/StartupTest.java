import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartupTest {
	// A press and its release within one frame, right of the menu rows.
	static void quickTap() {
		NET_Lizard.canvas.pointerPressed(230, 200);
		NET_Lizard.canvas.pointerReleased(230, 200);
		Phone.pause(300);
	}

	// A tap anywhere answers the sound question; the tap neither offers a service row in the main
	// menu nor leaves the pointer active.
	@Test
	public void startUpAsksForSoundThenOpensTheMainMenu() {
		Phone.start();
		// The loading bar grows on its own screen before the sound question.
		assertTrue("loading bar", Phone.waitFor(() -> GameCanvas.gameState == 16 && NET_Lizard.canvas.introProgress > 0, 20000));
		assertTrue("sound question", Phone.waitFor(() -> GameCanvas.gameState == 3, 20000));
		for (int i = 0; i < 3 && GameCanvas.gameState == 3; i++) {
			quickTap();
		}
		assertTrue("main menu", Phone.waitFor(() -> GameCanvas.gameState == 1 && GameCanvas.menus != null, 10000));
		for (int row : GameCanvas.menus[0]) {
			assertTrue(row != 43);
		}
		quickTap();
		assertFalse(GameCanvas.pointerActive);
	}
}
