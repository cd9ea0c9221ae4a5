import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest {
	@BeforeClass
	public static void newGameInModeZero() {
		assertTrue(Phone.toMainMenu());
		assertTrue(Phone.pressUntil(-5, () -> GameCanvas.currentMenu == 17));
		Phone.press(-5);
		assertTrue(Phone.waitFor(() -> GameCanvas.playing, 20000));
		closePanels();
	}

	// The tutorial and the tips open as text panels over the board; 5 closes each.
	static void closePanels() {
		for (int i = 0; i < 10 && !Phone.waitFor(() -> GameCanvas.gameState == 2, 1500); i++) {
			Phone.press(53);
		}
		assertEquals(2, GameCanvas.gameState);
	}

	static void moveCursorTo(int col, int row) {
		while (GameCanvas.cursorCol != col) {
			int from = GameCanvas.cursorCol;
			Phone.press(from < col ? -4 : -3);
			Phone.waitFor(() -> GameCanvas.cursorCol != from, 1000);
		}
		while (GameCanvas.cursorRow != row) {
			int from = GameCanvas.cursorRow;
			Phone.press(from < row ? -2 : -1);
			Phone.waitFor(() -> GameCanvas.cursorRow != from, 1000);
		}
	}

	static int kind(int col, int row) {
		return GameCanvas.balls[GameCanvas.board[row][col]][0];
	}

	@Test
	public void aSelectedBallMovesToAFreeCell() {
		int fromCol = -1, fromRow = -1, toCol = -1, toRow = -1;
		for (int row = 0; row < GameCanvas.rows && toCol < 0; row++) {
			for (int col = 0; col + 1 < GameCanvas.cols && toCol < 0; col++) {
				if (kind(col, row) > 0 && kind(col + 1, row) == 0) {
					fromCol = col;
					fromRow = row;
					toCol = col + 1;
					toRow = row;
				}
			}
		}
		int ball = kind(fromCol, fromRow);
		moveCursorTo(fromCol, fromRow);
		Phone.press(53);
		int cell = GameCanvas.board[fromRow][fromCol];
		assertTrue(Phone.waitFor(() -> GameCanvas.selectedBall == cell, 2000));
		moveCursorTo(toCol, toRow);
		Phone.press(53);
		assertTrue(Phone.waitFor(() -> GameCanvas.moveDistance == 0, 3000));
		assertEquals(ball, Math.abs(kind(toCol, toRow)));
		assertEquals(-1, GameCanvas.selectedBall);
	}

	// A press on a cell of a touch screen puts the cursor there and picks up its ball.
	@Test
	public void bATapOnABallSelectsIt() {
		assertTrue(GameCanvas.inputEnabled);
		int cell = 0;
		while (GameCanvas.balls[cell][0] <= 0) {
			cell++;
		}
		int col = GameCanvas.balls[cell][1], row = GameCanvas.balls[cell][2];
		int size = GameCanvas.cellSize;
		Phone.tap(GameCanvas.boardX + col * size + size / 2, GameCanvas.boardY + row * size + size / 2);
		int ball = cell;
		assertTrue(Phone.waitFor(() -> GameCanvas.selectedBall == ball, 2000));
		assertEquals(col, GameCanvas.cursorCol);
		assertEquals(row, GameCanvas.cursorRow);
	}

	@Test
	public void cTheTutorialOpensAgainFromThePauseMenu() {
		assertTrue(Phone.pressUntil(-7, () -> GameCanvas.gameState == 1));
		MenuTest.select(2);
		assertTrue(Phone.waitFor(() -> GameCanvas.gameState == 13, 5000));
		closePanels();
	}

	// Hidden, the game pauses (no platform session is active) and its sound waits at stage 1;
	// shown again, the pause menu is open and the next key brings the sound stage back to rest.
	@Test
	public void dHideAndShowNotifyPauseTheGame() {
		closePanels();
		NET_Lizard.canvas.hideNotify();
		assertTrue(GameCanvas.hidden);
		assertTrue(!GameCanvas.playing && GameCanvas.pauseMenuOpen);
		assertEquals(1, GameCanvas.musicCheckCounter);
		NET_Lizard.canvas.showNotify();
		assertTrue(!GameCanvas.hidden);
		assertTrue(Phone.waitClosingPanels(() -> GameCanvas.gameState == 1, 5));
		assertTrue(Phone.pressUntil(-5, () -> GameCanvas.gameState == 2 && GameCanvas.playing));
		assertEquals(0, GameCanvas.musicCheckCounter);
	}

	@Test
	public void zReachingTheTargetEndsTheLevelWithTheResultDialog() {
		int level = GameCanvas.levelCounters[GameCanvas.gameMode];
		GameCanvas.score = GameCanvas.targetScore;
		// A tip on the reached goal may open first.
		assertTrue(Phone.waitClosingPanels(() -> GameCanvas.resultShown, 5));
		assertTrue(GameCanvas.levelWon);
		// A level won in under 215 s earns all three stars.
		assertEquals(3, GameCanvas.starsEarned);
		assertEquals(GameCanvas.targetScore, GameCanvas.highestScore);
		assertEquals(2, GameCanvas.cursorIndex);
		// The new best score may ask its question first.
		while (GameCanvas.gameState == 6) {
			Phone.press(-7);
			Phone.waitFor(() -> GameCanvas.gameState != 6, 2000);
		}
		assertTrue(Phone.waitFor(() -> GameCanvas.resultSlide == 0, 3000));
		assertTrue(Phone.pressUntil(-5, () -> !GameCanvas.resultShown && GameCanvas.playing));
		assertEquals(level + 1, GameCanvas.levelCounters[GameCanvas.gameMode]);
	}

	@Test
	public void thePauseMenuResumesTheGame() {
		closePanels();
		assertTrue(Phone.pressUntil(-7, () -> GameCanvas.gameState == 1));
		assertTrue(Phone.pressUntil(-5, () -> GameCanvas.gameState == 2 && GameCanvas.playing));
	}
}
