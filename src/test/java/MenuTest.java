/*
 * Runs one MIDlet from its intro through the main menu to exit, with tests in name order from job1
 * to job6, each leaving menuMode where the next one expects it. menuMode 0 to 5 are the menu
 * entries, 10 and 11 the help and about pages, and 12 the sound question; without a save, entry 1
 * is skipped in both directions. job6 ends the MIDlet, so it comes last.
 */
import static org.junit.Assert.*;

import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** Jobs 1 to 6: start, main menu, help, about, sound setting, exit. One MIDlet run, in order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
	static GameCanvas game;

	@BeforeClass
	public static void startMidlet() throws Exception {
		// Phone.start only waits for the canvas, so job1 can still see the intro (screenState 0).
		game = Phone.start();
	}

	@Test
	public void job1_startShowsIntroThenSoundQuestion() throws Exception {
		assertEquals("intro first", 0, game.screenState);
		Phone.until(() -> game.screenState == 1, 15000);
		assertEquals("all three intro pictures shown", 3, game.introPhase);
		assertEquals("sound question", 12, game.menuMode);
		assertFalse("a fresh phone has no save", game.hasSave);
		assertNotNull("menu pictures loaded", game.images[4]);
	}

	@Test
	public void job2_soundOnStartsMenuMusicAndOffStopsIt() throws Exception {
		Phone.press(Phone.LEFTSOFT);
		assertTrue(GameMidlet.soundEnabled);
		assertEquals("on to the menu", 0, game.menuMode);
		Phone.until(() -> GameMidlet.player != null && GameMidlet.player.getState() == Player.STARTED, 3000);
		// From 0, three DOWNs go to 2, 3 and 4, because entry 1 is skipped without a save.
		Phone.press(Phone.DOWN);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.DOWN);
		assertEquals("设置", 4, game.menuMode);
		// OK on 设置 reopens the sound question; RIGHTSOFT answers no, which stops and clears the
		// player and returns to entry 0.
		Phone.press(Phone.OK);
		assertEquals(12, game.menuMode);
		Phone.press(Phone.RIGHTSOFT);
		assertFalse(GameMidlet.soundEnabled);
		assertNull("music stopped", GameMidlet.player);
		assertEquals(0, game.menuMode);
	}

	@Test
	public void job3_menuMovesAndSkipsContinueWithoutSave() throws Exception {
		Phone.press(Phone.DOWN);
		assertEquals("继续游戏 skipped", 2, game.menuMode);
		// RIGHT moves down like DOWN, and LEFT further on moves up like UP.
		Phone.press(Phone.RIGHT);
		assertEquals(3, game.menuMode);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.DOWN);
		assertEquals("退出", 5, game.menuMode);
		Phone.press(Phone.DOWN);
		assertEquals("wraps to 开始游戏", 0, game.menuMode);
		Phone.press(Phone.UP);
		assertEquals(5, game.menuMode);
		// From 5, LEFT goes to 4, then UP and UP go to 2.
		Phone.press(Phone.LEFT);
		Phone.press(Phone.UP);
		Phone.press(Phone.UP);
		assertEquals(2, game.menuMode);
		Phone.press(Phone.UP);
		assertEquals("继续游戏 skipped going up", 0, game.menuMode);
	}

	@Test
	public void job4_helpPagesEightLinesAndReturns() throws Exception {
		// From 0, DOWN reaches help (2); NUM5 or OK each scroll 8 lines, and OK on the last page,
		// at 16, resets textScroll and returns to the menu.
		Phone.press(Phone.DOWN);
		Phone.press(Phone.OK);
		assertEquals("help page", 10, game.menuMode);
		assertEquals(0, game.textScroll);
		Phone.press(Phone.NUM5);
		assertEquals(8, game.textScroll);
		Phone.press(Phone.OK);
		assertEquals(16, game.textScroll);
		Phone.press(Phone.OK);
		assertEquals("last page returns to the menu", 2, game.menuMode);
		assertEquals(0, game.textScroll);
		// LEFTSOFT on entry 2 also opens help.
		Phone.press(Phone.LEFTSOFT);
		assertEquals(10, game.menuMode);
		Phone.press(Phone.RIGHTSOFT);
		assertEquals("RIGHTSOFT returns", 2, game.menuMode);
	}

	@Test
	public void job5_aboutShowsItsLinesAndReturns() throws Exception {
		Phone.press(Phone.DOWN);
		assertEquals(3, game.menuMode);
		Phone.press(Phone.OK);
		assertEquals("about page", 11, game.menuMode);
		Phone.press(Phone.OK);
		assertTrue("back in the menu", game.menuMode <= 5);
		assertEquals(0, game.textScroll);
	}

	@Test
	public void job6_exitSavesTheRecordAndDestroysTheMidlet() throws Exception {
		// Setting a flag by hand lets the saved record show it: flag 5 lands in byte 6.
		game.unlocked[5] = true; // progress made in a chapter, to be kept
		// From entry 3, UP goes to 2, then 0, then wraps to 5 (退出).
		while (game.menuMode != 5) {
			Phone.press(Phone.UP);
		}
		Phone.press(Phone.OK);
		// Exit is complete once MicroEmulator's current MIDlet is no longer a GameMidlet, and
		// running must be false by then.
		Phone.until(() -> !(MIDletBridge.getCurrentMIDlet() instanceof GameMidlet), 5000);
		assertFalse(game.running);
		byte[] saved = Phone.savedRecord();
		assertEquals(21, saved.length);
		// No chapter was played, so the record still holds chapter 1.
		assertEquals("chapter", 1, saved[0]);
		assertEquals("unlock flag 5", 1, saved[6]);
	}
}
