/*
 * Calls the game's private static rule methods through reflection and reads the results from the
 * static fields they leave behind: score, the balls' kinds, pathLength and pathPoints. Before each
 * test every ball's kind is set to 0 and the score to 0, so each test lays out only the balls it
 * needs with put.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

// The rules the game rests on, run on a started game while its pause menu holds the game thread.
public class RulesTest {
	@BeforeClass
	public static void pausedGame() {
		GameTest.newGameInModeZero();
		assertTrue(Phone.pressUntil(-7, () -> GameCanvas.gameState == 1));
	}

	@Before
	public void emptyBoard() {
		// Kind 0 marks an empty cell; only the kinds change, not the board's cell-to-ball map.
		for (int[] ball : GameCanvas.balls) {
			ball[0] = 0;
		}
		GameCanvas.score = 0;
	}

	static Object call(String name, Class<?>[] types, Object... args) throws Exception {
		Method method = GameCanvas.class.getDeclaredMethod(name, types);
		method.setAccessible(true);
		return method.invoke(null, args);
	}

	/**
	 * Takes the column first but indexes board by row first.
	 */
	static void put(int kind, int col, int row) {
		GameCanvas.balls[GameCanvas.board[row][col]][0] = kind;
	}

	static boolean scan() throws Exception {
		return (Boolean) call("scanForMatches", new Class<?>[0]);
	}

	static int search(int[][] grid, int fromX, int fromY, int toX, int toY) throws Exception {
		call("findPathOnGrid", new Class<?>[] {int[][].class, int.class, int.class, int.class, int.class}, grid, fromX, fromY,
				toX, toY);
		// The call's return value is ignored; the length is read from pathLength.
		return GameCanvas.pathLength;
	}

	@Test
	public void thePathSearchFindsTheShortestWayAroundBalls() throws Exception {
		int[][] grid = new int[3][4];
		// Grid cells are indexed [y][x]; three steps from (0,0) to (3,0) give 4, so the length
		// counts both end cells.
		assertEquals(4, search(grid, 0, 0, 3, 0));
		// The walk back leaves the end cell only for a neighbour nearer the start.
		grid[1][1] = 1;
		assertEquals(4, search(grid, 1, 0, 0, 2));
		grid[0][1] = 1;
		// With (1,0) and (1,1) blocked the way dips through row 2: seven steps, 8 cells. The last
		// point has x 0, so the points run from the end back to the start.
		assertEquals(8, search(grid, 0, 0, 3, 0));
		assertEquals(0, GameCanvas.pathPoints[GameCanvas.pathLength - 1][0]);
		grid[2][1] = 1;
		// Blocking (1,2) too walls off column 1, and no path gives length 0.
		assertEquals(0, search(grid, 0, 0, 3, 0));
	}

	@Test
	public void fiveInALineScoreAndClearButFourDoNot() throws Exception {
		for (int col = 0; col < 4; col++) {
			put(2, col, 0);
		}
		assertFalse(scan());
		// Placed off row 0 so that row keeps only four in a line.
		put(2, 4, 3);
		for (int i = 0; i < 5; i++) {
			put(3, i, i + 1);
		}
		assertTrue(scan());
		assertEquals(5, GameCanvas.score);
		assertEquals(0, GameCanvas.balls[GameCanvas.board[3][2]][0]);
		assertEquals(2, GameCanvas.balls[GameCanvas.board[0][0]][0]);
	}

	@Test
	public void aJokerCompletesALineAndDoublesItsPoints() throws Exception {
		for (int col = 0; col < 5; col++) {
			put(col == 2 ? 9 : 4, col, 2);
		}
		assertTrue(scan());
		// Five balls score 5, so the joker doubles that to 10.
		assertEquals(10, GameCanvas.score);
	}

	@Test
	public void aBombInALineClearsEveryBallOfThatColour() throws Exception {
		for (int col = 0; col < 5; col++) {
			put(col == 0 ? 12 : 5, col, 0);
		}
		put(5, 7, 7);
		put(6, 6, 7);
		assertTrue(scan());
		assertEquals(0, GameCanvas.balls[GameCanvas.board[7][7]][0]);
		assertEquals(6, GameCanvas.balls[GameCanvas.board[7][6]][0]);
	}

	@Test
	public void aSecondLineInOneScanCountsAsACombo() throws Exception {
		for (int col = 0; col < 5; col++) {
			put(1, col, 0);
			put(7, col, 5);
		}
		assertTrue(scan());
		// The first line scores 5 and the second, in the same scan, 10.
		assertEquals(5 + 10, GameCanvas.score);
	}

	@Test
	public void jokersAndBombsJoinTheDrawOnlyFromTheirLevels() throws Exception {
		Class<?>[] types = {int[].class};
		GameCanvas.levelCounters[GameCanvas.gameMode] = 0;
		boolean nine = false, twelve = false;
		for (int i = 0; i < 500; i++) {
			int kind = (Integer) call("randomBallType", types, (Object) new int[0]);
			nine |= kind == 9;
			twelve |= kind == 12;
		}
		assertFalse(nine || twelve);
		GameCanvas.levelCounters[GameCanvas.gameMode] = 4;
		for (int i = 0; i < 2000 && !(nine && twelve); i++) {
			int kind = (Integer) call("randomBallType", types, (Object) new int[] {0});
			nine |= kind == 9;
			twelve |= kind == 12;
		}
		assertTrue(nine && twelve);
		// An array holding 9 keeps the joker out of the draw.
		for (int i = 0; i < 500; i++) {
			assertTrue(9 != (Integer) call("randomBallType", types, (Object) new int[] {9}));
		}
	}
}
