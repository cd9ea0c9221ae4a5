import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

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
			Phone.press(Canvas.KEY_NUM5);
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

	// Moves a ball one cell to the right, onto a free cell.
	static void moveABall() {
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
		Phone.press(Canvas.KEY_NUM5);
		int cell = GameCanvas.board[fromRow][fromCol];
		assertTrue(Phone.waitFor(() -> GameCanvas.selectedBall == cell, 2000));
		moveCursorTo(toCol, toRow);
		Phone.press(Canvas.KEY_NUM5);
		assertTrue(Phone.waitFor(() -> GameCanvas.moveDistance == 0, 3000));
		assertEquals(ball, Math.abs(kind(toCol, toRow)));
		assertEquals(-1, GameCanvas.selectedBall);
	}

	@Test
	public void aSelectedBallMovesToAFreeCell() {
		moveABall();
	}

	// A press on a cell of a touch screen puts the cursor there and picks up its ball.
	@Test
	public void bATapOnABallSelectsIt() {
		assertTrue(GameCanvas.touchMode);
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
		assertEquals(1, GameCanvas.resumeStage);
		NET_Lizard.canvas.showNotify();
		assertTrue(!GameCanvas.hidden);
		assertTrue(Phone.waitClosingPanels(() -> GameCanvas.gameState == 1, 5));
		assertTrue(Phone.pressUntil(-5, () -> GameCanvas.gameState == 2 && GameCanvas.playing));
		assertEquals(0, GameCanvas.resumeStage);
	}

	// Reaches the target: the level ends with the result dialog, its cursor on Next level.
	static void reachTheTarget() {
		GameCanvas.score = GameCanvas.targetScore;
		// A tip on the reached goal may open first.
		assertTrue(Phone.waitClosingPanels(() -> GameCanvas.resultShown, 5));
		assertTrue(GameCanvas.levelWon);
		assertEquals(2, GameCanvas.cursorIndex);
		// The new best score may ask its question first.
		while (GameCanvas.gameState == 6) {
			Phone.press(-7);
			Phone.waitFor(() -> GameCanvas.gameState != 6, 2000);
		}
		assertTrue(Phone.waitFor(() -> GameCanvas.resultSlide == 0, 3000));
	}

	static void pressTo(int key, int button) {
		Phone.press(key);
		assertTrue(Phone.waitFor(() -> GameCanvas.cursorIndex == button, 1000));
	}

	// Three levels in a row end at their targets; the result dialog's buttons are reached by keys
	// and do their jobs: Next level, Replay, Menu.
	@Test
	public void zReachingTheTargetEndsTheLevelWithTheResultDialog() {
		int level = GameCanvas.levelCounters[GameCanvas.gameMode];
		reachTheTarget();
		// A level won in under 184 s earns all three stars.
		assertEquals(3, GameCanvas.starsEarned);
		assertEquals(GameCanvas.targetScore, GameCanvas.highestScore);
		// Down and Up run through Replay (0), Menu (1) and Next level (2), wrapping at both ends.
		pressTo(-2, 0);
		pressTo(-2, 1);
		pressTo(-1, 0);
		pressTo(-1, 2);
		assertTrue(Phone.pressUntil(-5, () -> !GameCanvas.resultShown && GameCanvas.playing));
		assertEquals(level + 1, GameCanvas.levelCounters[GameCanvas.gameMode]);

		// The next level is played: its clock runs, and a move brings new balls or scores.
		closePanels();
		long time = GameCanvas.elapsedMs;
		assertTrue(Phone.waitClosingPanels(() -> GameCanvas.elapsedMs > time + 500, 3));
		int balls = TimedModeTest.ballCount();
		moveABall();
		assertTrue(Phone.waitFor(() -> TimedModeTest.ballCount() > balls || GameCanvas.score > 0, 3000));
		assertTrue(!GameCanvas.resultShown);

		// Replay plays the same level again from no score. Won 1 s past the first star threshold
		// (184320 ms, 20480 more per level), it earns two stars.
		GameCanvas.elapsedMs = 184320 + 20480 * GameCanvas.levelCounters[GameCanvas.gameMode] + 1000;
		reachTheTarget();
		assertEquals(2, GameCanvas.starsEarned);
		pressTo(-2, 0);
		assertTrue(Phone.pressUntil(-5, () -> !GameCanvas.resultShown && GameCanvas.playing));
		assertEquals(level + 1, GameCanvas.levelCounters[GameCanvas.gameMode]);
		assertEquals(0, GameCanvas.score);
		closePanels();
		long replayTime = GameCanvas.elapsedMs;
		assertTrue(Phone.waitClosingPanels(() -> GameCanvas.elapsedMs > replayTime + 500, 3));

		// Menu counts the level and goes back to the main menu.
		reachTheTarget();
		pressTo(-1, 1);
		assertTrue(Phone.pressUntil(-5, () -> GameCanvas.mainMenuOpen && GameCanvas.gameState == 1));
		assertEquals(level + 2, GameCanvas.levelCounters[GameCanvas.gameMode]);

		// Continue starts that level, the joker's; its message box opens when the goals settle.
		MenuTest.select(0);
		assertTrue(Phone.waitFor(() -> GameCanvas.currentMenu == 38, 3000));
		MenuTest.select(0);
		assertTrue(Phone.waitClosingPanels(() -> GameCanvas.gameState == 6, 10));
		// The box reaches down to its OK button: a tap on its lowest rows closes it.
		assertTrue(Phone.waitFor(() -> GameCanvas.dialogOffset == 0, 2000));
		Phone.tap(NET_Lizard.canvas.getWidth() / 2, GameCanvas.panelY + GameCanvas.dialogHeight - 3);
		assertTrue(Phone.waitFor(() -> GameCanvas.gameState != 6, 3000));
	}

	// Sets the score and returns the top pixel row of the game, painted once the score bar has
	// caught up with the score (the bar stands still while a tip is open).
	static int[] barAt(int score) {
		GameCanvas.score = score;
		closePanels();
		int width = NET_Lizard.canvas.getWidth();
		assertTrue(Phone.waitClosingPanels(
				() -> GameCanvas.scoreBarWidth == score * width / GameCanvas.targetScore && GameCanvas.barFill == 0, 6));
		Image image = Image.createImage(width, NET_Lizard.canvas.getHeight());
		NET_Lizard.canvas.paint(image.getGraphics());
		int[] row = new int[width];
		image.getRGB(row, 0, width, 0, 2, width, 1);
		return row;
	}

	static int changed(int[] row, int[] empty) {
		int count = 0;
		for (int x = 0; x < row.length; x++) {
			if (row[x] != empty[x]) {
				count++;
			}
		}
		return count;
	}

	// The score bar at the top fills in step with the score.
	@Test
	public void eTheScoreBarGrowsWithTheScore() {
		int[] empty = barAt(0);
		int quarter = changed(barAt(GameCanvas.targetScore / 4), empty);
		int half = changed(barAt(GameCanvas.targetScore / 2), empty);
		assertTrue(quarter > 0);
		assertTrue(half > quarter);
		barAt(0);
	}

	@Test
	public void thePauseMenuResumesTheGame() {
		closePanels();
		assertTrue(Phone.pressUntil(-7, () -> GameCanvas.gameState == 1));
		assertTrue(Phone.pressUntil(-5, () -> GameCanvas.gameState == 2 && GameCanvas.playing));
	}
}
