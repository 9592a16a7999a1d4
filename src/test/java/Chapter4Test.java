/*
 * Plays chapter 4 from a written record (chapter 4, flag 7, sound off). It checks that standing at
 * column 41 finishes nothing until the dialog at column 45 sets flag 3, and that the door then
 * loads chapter 5 and saves flag 3 as byte 4.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Chapter 4 from its saved record: the door stays shut until the fruit's story sets its flag (jobs 11, 12, 15). */
public class Chapter4Test {
	@Test
	public void theDoorOpensOnlyAfterTheFruitsStory() throws Exception {
		GameCanvas game = Phone.startWithSave(4, 7);
		Phone.continueGame();
		assertEquals("师兄 opens the chapter", java.util.Arrays.asList(16, 17), Phone.finishDialogs());
		game.keyPressed(Phone.RIGHT);
		// Holding RIGHT until row 17 brings her down to the floor that the later walks use.
		Phone.until(() -> game.hero.tileRow == 17, 10000);
		game.keyReleased(Phone.RIGHT);

		Phone.walkTo(41);
		// One second at the door gives any chapter change time to start before the check.
		Thread.sleep(1000);
		assertFalse("the door is shut before the story", game.hero.levelComplete);
		assertEquals(4, game.chapter);

		Phone.walkTo(45);
		assertEquals("the fruit's story", java.util.Arrays.asList(18), Phone.finishDialogs());
		assertTrue(game.unlocked[3]);

		Phone.walkTo(41);
		Phone.until(() -> game.screenState == 6, 5000);
		Phone.until(() -> game.screenState == 3 && game.chapter == 5, 15000);
		byte[] saved = Phone.savedRecord();
		assertEquals(5, saved[0]);
		assertEquals(1, saved[4]);
	}
}
