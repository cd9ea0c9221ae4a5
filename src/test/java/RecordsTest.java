import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class RecordsTest {
	static boolean loadOptions() throws Exception {
		Method load = GameCanvas.class.getDeclaredMethod("loadRecord", byte.class);
		load.setAccessible(true);
		return (Boolean) load.invoke(null, (byte) 0);
	}

	// The volume and the vibration set in the options are in the record the exit writes, and the
	// start-up load reads them back; without a record the defaults come back and are written at
	// once.
	@Test
	public void theOptionsRecordKeepsTheVolumeAndFallsBackToDefaults() throws Exception {
		assertTrue(Phone.toMainMenu());
		MenuTest.select(3);
		assertTrue(Phone.waitFor(() -> GameCanvas.currentMenu == 1, 3000));
		Phone.press(-3, -3);
		int vibration = 0;
		while (GameCanvas.menus[1][4 + vibration] != 9) {
			vibration++;
		}
		MenuTest.select(vibration);
		assertFalse(GameCanvas.vibraOn);
		Phone.press(-7);
		int volume = GameCanvas.volume;
		assertEquals(SoundPlayer.defaultVolume - 20, volume);
		MenuTest.select(6);
		MenuTest.select(0);
		assertTrue(Phone.waitFor(() -> !GameCanvas.gameThread.isAlive(), 5000));

		GameCanvas.volume = 0;
		GameCanvas.vibraOn = true;
		assertTrue(loadOptions());
		assertEquals(volume, GameCanvas.volume);
		assertFalse(GameCanvas.vibraOn);

		RecordStore.deleteRecordStore("NLLINES_opt");
		assertEquals(false, loadOptions());
		assertEquals(SoundPlayer.defaultVolume, GameCanvas.volume);
		assertTrue(loadOptions());
	}
}
