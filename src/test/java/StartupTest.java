import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartupTest {
	@Test
	public void startUpAsksForSoundThenOpensTheMainMenu() {
		Phone.start();
		assertTrue("sound question", Phone.waitFor(() -> GameCanvas.gameState == 3, 20000));
		Phone.press(53);
		assertTrue("main menu", Phone.waitFor(() -> GameCanvas.gameState == 1, 10000));
	}
}
