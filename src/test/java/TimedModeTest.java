import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TimedModeTest {
	static int ballCount() {
		int count = 0;
		for (int[] ball : GameCanvas.balls) {
			if (ball[0] > 0) {
				count++;
			}
		}
		return count;
	}

	// In mode 1 the time bar runs down; when it runs out a ball drops as a penalty and the bar
	// starts again. Quit from the pause menu then saves the mode's progress.
	@Test
	public void theTimeBarRunsDownItsEndDropsABallAndQuitSaves() {
		assertTrue(Phone.toMainMenu());
		assertTrue(Phone.pressUntil(-5, () -> GameCanvas.currentMenu == 17));
		Phone.press(-2, -5);
		assertTrue(Phone.waitFor(() -> GameCanvas.playing, 20000));
		GameTest.closePanels();
		assertEquals(1, GameCanvas.gameMode);
		int time = GameCanvas.timeLeft;
		// The clock starts once the board has dropped in and the goals' tips are read.
		assertTrue(Phone.waitClosingPanels(() -> GameCanvas.timeLeft < time - 300, 10));
		// The time bar is centred under the first next ball, inside the HUD above the board.
		int meterY = GameCanvas.labelAreaHeight - GameCanvas.labelGap - GameCanvas.hudScroll;
		assertTrue(meterY > 0 && meterY < GameCanvas.labelAreaHeight);
		int balls = ballCount();
		GameCanvas.timeLeft = -1;
		assertTrue(Phone.waitFor(() -> GameCanvas.timeLeft > time - 1000, 3000));
		assertTrue(ballCount() > balls);

		// Hidden for two seconds, the game pauses with its time kept: the pause menu is open.
		NET_Lizard.canvas.hideNotify();
		Phone.pause(200);
		int kept = GameCanvas.timeLeft;
		Phone.pause(2000);
		NET_Lizard.canvas.showNotify();
		assertTrue(Phone.waitFor(() -> GameCanvas.gameState == 1 && GameCanvas.pauseMenuOpen, 3000));
		assertEquals(kept, GameCanvas.timeLeft);

		// Quit in the pause menu asks first, then saves the mode's progress and ends the MIDlet.
		MenuTest.select(5);
		assertTrue(Phone.waitFor(() -> GameCanvas.currentMenu == 8, 3000));
		MenuTest.select(0);
		assertTrue(Phone.waitFor(() -> !GameCanvas.gameThread.isAlive(), 5000));
		assertTrue(GameUtil.recordExists("NLLINES_con1"));
	}
}
