import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SavedGameTest {
	static void toMainMenuFromTheGame() {
		assertTrue(Phone.pressUntil(-7, () -> GameCanvas.pauseMenuOpen && GameCanvas.gameState == 1));
		MenuTest.select(4);
		assertTrue(Phone.waitFor(() -> GameCanvas.currentMenu == 6, 3000));
		MenuTest.select(0);
		assertTrue(Phone.waitFor(() -> GameCanvas.mainMenuOpen && GameCanvas.currentMenu == 0, 10000));
	}

	// Leaving a game saves the mode's progress: the main menu then offers Continue, which picks
	// the game up again; resetting the progress deletes it, clears and shows the statistics and
	// drops Continue.
	@Test
	public void continueResumesASavedGameUntilTheProgressIsReset() {
		GameTest.newGameInModeZero();
		GameCanvas.levelCounters[0] = 3;
		toMainMenuFromTheGame();
		assertTrue(GameUtil.recordExists("NLLINES_con0"));
		assertEquals(11, GameCanvas.menus[0][4]);

		GameCanvas.levelCounters[0] = 0;
		MenuTest.select(0);
		assertTrue(Phone.waitFor(() -> GameCanvas.currentMenu == 38, 3000));
		MenuTest.select(0);
		assertTrue(Phone.waitFor(() -> GameCanvas.playing, 20000));
		assertEquals(3, GameCanvas.levelCounters[0]);
		GameTest.closePanels();

		toMainMenuFromTheGame();
		MenuTest.select(4);
		assertTrue(Phone.waitFor(() -> GameCanvas.currentMenu == 1, 3000));
		int reset = 0;
		while (GameCanvas.menus[1][4 + reset] != 25) {
			reset++;
		}
		MenuTest.select(reset);
		assertTrue(Phone.waitFor(() -> GameCanvas.currentMenu == 23, 3000));
		GameCanvas.stats[0] = 4;
		MenuTest.select(0);
		assertTrue(Phone.waitFor(() -> GameCanvas.gameState == 19, 5000));
		assertFalse(GameUtil.recordExists("NLLINES_con0"));
		// The statistics show the totals the reset has cleared; cell 0 shows the meter, which
		// fills the cell's width once the screen is up.
		for (int value : GameCanvas.currentValues) {
			assertEquals(0, value);
		}
		assertTrue(Phone.waitFor(() -> GameCanvas.meterValue == GameCanvas.valueWidths[0], 3000));
		assertTrue(Phone.pressUntil(-7, () -> GameCanvas.gameState == 1));
		assertTrue(GameCanvas.menus[0][4] != 11);
	}
}
