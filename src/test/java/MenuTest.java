import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// Main-menu rows, top down: New game, Extras, About, Options, Help, Credits, Exit.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
	@BeforeClass
	public static void mainMenu() {
		assertTrue(Phone.toMainMenu());
	}

	static void select(int slot) {
		while (GameCanvas.menuSlot != slot) {
			Phone.press(GameCanvas.menuSlot < slot ? -2 : -1);
		}
		Phone.press(-5);
	}

	@Test
	public void a_optionsChangeTheVolumeInStepsOfTen() {
		select(3);
		assertTrue(Phone.waitFor(() -> GameCanvas.currentMenu == 1, 3000));
		int volume = GameCanvas.volume;
		Phone.press(-3);
		assertEquals(volume - 10, GameCanvas.volume);
		Phone.press(-4);
		assertEquals(volume, GameCanvas.volume);
		// With the sound on, a tap on the row lowers the volume like the left key.
		Phone.tap(20, GameCanvas.menuAreaTop + (GameCanvas.itemHeight >> 1));
		assertTrue(Phone.waitFor(() -> GameCanvas.volume == volume - 10, 1000));
		assertTrue(Phone.pressUntil(-7, () -> GameCanvas.currentMenu == 0));
	}

	@Test
	public void b_helpOpensATextViewThatTheBackKeyCloses() {
		select(4);
		assertTrue(Phone.waitFor(() -> GameCanvas.gameState == 13, 3000));
		assertTrue(Phone.pressUntil(-7, () -> GameCanvas.gameState == 1));
	}

	// On the credits the keys #, 7, any, any, 5 turn the debug cheats on once the view closes.
	@Test
	public void c2_theCreditsRecordTheCheatCode() {
		select(5);
		assertTrue(Phone.waitFor(() -> GameCanvas.gameState == 13 && GameCanvas.showingCredits, 3000));
		Phone.press(Canvas.KEY_POUND, Canvas.KEY_NUM7, Canvas.KEY_NUM0, Canvas.KEY_NUM0, Canvas.KEY_NUM5);
		assertTrue(Phone.waitFor(() -> GameCanvas.gameState == 1, 3000));
		assertTrue(GameCanvas.debugLog);
	}

	// About paints its text once and holds the menu for 2.5 s. It runs first: no text panel has
	// opened yet, and About wraps its text to the screen in whole lines all the same.
	@Test
	public void a0_aboutHoldsTheMenuWhileItsTextShows() {
		select(2);
		long start = System.currentTimeMillis();
		while (GameCanvas.menuSlot == 2 && System.currentTimeMillis() - start < 5000) {
			Phone.press(-2);
		}
		assertEquals(3, GameCanvas.menuSlot);
		assertTrue(System.currentTimeMillis() - start >= 2000);
		assertEquals(GameCanvas.texts[4][0], String.join(" ", GameCanvas.messageLines));
		Phone.press(-1);
	}

	// New game, Back and New game again leave the rows of both lists where they were, and Timed
	// shows its own description (the modes' are texts[24..26]).
	@Test
	public void a1_newGameTwiceLeavesTheRowsInPlace() {
		int mainTop = GameCanvas.menuAreaTop;
		select(0);
		assertTrue(Phone.waitFor(() -> GameCanvas.currentMenu == 17, 3000));
		Phone.pause(300);
		int modeTop = GameCanvas.menuAreaTop;
		assertTrue(Phone.pressUntil(-7, () -> GameCanvas.currentMenu == 0));
		assertTrue(Phone.waitFor(() -> GameCanvas.menuAreaTop == mainTop, 2000));
		select(0);
		assertTrue(Phone.waitFor(() -> GameCanvas.currentMenu == 17, 3000));
		assertTrue(Phone.waitFor(() -> GameCanvas.menuAreaTop == modeTop, 2000));
		Phone.press(-2);
		String timed = String.join(" ", GameCanvas.texts[25]);
		assertTrue(Phone.waitFor(() -> timed.equals(String.join(" ", GameCanvas.messageLines)), 2000));
		assertTrue(Phone.pressUntil(-7, () -> GameCanvas.currentMenu == 0));
	}

	@Test
	public void d_exitAsksFirstThenEndsTheMidlet() {
		select(6);
		assertTrue(Phone.waitFor(() -> GameCanvas.currentMenu == 3, 3000));
		select(0);
		assertTrue(Phone.waitFor(() -> !GameCanvas.gameThread.isAlive(), 5000));
	}
}
