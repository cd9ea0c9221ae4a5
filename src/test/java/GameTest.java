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
		Phone.start();
		assertTrue(Phone.waitFor(() -> GameCanvas.gameState == 3, 20000));
		Phone.press(53);
		assertTrue(Phone.waitFor(() -> GameCanvas.gameState == 1, 10000));
		Phone.press(-5);
		assertTrue(Phone.waitFor(() -> GameCanvas.currentMenu == 17, 5000));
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
			Phone.press(GameCanvas.cursorCol < col ? -4 : -3);
		}
		while (GameCanvas.cursorRow != row) {
			Phone.press(GameCanvas.cursorRow < row ? -2 : -1);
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
		assertEquals(GameCanvas.board[fromRow][fromCol], GameCanvas.selectedBall);
		moveCursorTo(toCol, toRow);
		Phone.press(53);
		assertTrue(Phone.waitFor(() -> GameCanvas.moveDistance == 0, 3000));
		assertEquals(ball, Math.abs(kind(toCol, toRow)));
		assertEquals(-1, GameCanvas.selectedBall);
	}

	@Test
	public void zReachingTheTargetEndsTheLevelWithTheResultDialog() {
		int level = GameCanvas.levelCounters[GameCanvas.gameMode];
		GameCanvas.score = GameCanvas.targetScore;
		// A tip on the reached goal may open first.
		for (int i = 0; i < 5 && !Phone.waitFor(() -> GameCanvas.resultShown, 2000); i++) {
			if (GameCanvas.gameState == 13) {
				Phone.press(53);
			}
		}
		assertTrue(GameCanvas.resultShown);
		assertTrue(GameCanvas.levelWon);
		assertEquals(2, GameCanvas.cursorIndex);
		// The new best score may ask its question first.
		while (GameCanvas.gameState == 6) {
			Phone.press(-7);
			Phone.waitFor(() -> GameCanvas.gameState != 6, 2000);
		}
		Phone.press(-5);
		assertTrue(Phone.waitFor(() -> !GameCanvas.resultShown && GameCanvas.playing, 10000));
		assertEquals(level + 1, GameCanvas.levelCounters[GameCanvas.gameMode]);
	}

	@Test
	public void thePauseMenuResumesTheGame() {
		Phone.press(-7);
		assertTrue(Phone.waitFor(() -> GameCanvas.gameState == 1, 3000));
		Phone.press(-5);
		assertTrue(Phone.waitFor(() -> GameCanvas.gameState == 2 && GameCanvas.playing, 3000));
	}
}
