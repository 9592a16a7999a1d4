/*
 * Continues from a record of chapter 5 with flags 0 to 3, then rides the platform, pauses and
 * quits, each test in name order starting where the last one stopped. Phone.startWithSave writes
 * that record and answers no to sound.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 8, 11 and 13: continue a saved chapter, ride its moving platform, pause and leave. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ContinueTest {
	static GameCanvas game;

	@BeforeClass
	public static void toMenu() throws Exception {
		game = Phone.startWithSave(5, 0, 1, 2, 3);
	}

	@Test
	public void t1_job08_continueLoadsTheSavedChapterWithItsFlags() throws Exception {
		assertTrue(game.hasSave);
		// With a save, DOWN from 开始游戏 stops on 继续游戏 (1), where MenuTest, without a save, skips it.
		Phone.press(Phone.DOWN);
		assertEquals("继续游戏 is offered", 1, game.menuMode);
		Phone.press(Phone.OK);
		Phone.until(() -> game.screenState == 3 && game.hero != null, 15000);
		assertEquals(5, game.chapter);
		assertTrue(game.unlocked[3]);
		// Only the flags written in the record are set: flag 3 is, flag 4 is not.
		assertFalse(game.unlocked[4]);
		assertEquals(7, game.tileSprites.size());
		assertEquals("chapter 5's floor", 36, game.hero.floorTiles[0]);
	}

	@Test
	public void t2_job11_aMovingPlatformCarriesTheHero() throws Exception {
		CharacterSprite hero = game.hero;
		Thread.sleep(300);
		assertEquals(11, hero.tileRow);
		long end = System.currentTimeMillis() + 30000;
		// Jumps from row 11 until one of them lands on the moving platform, for up to 30 s.
		while (!hero.onPlatform && System.currentTimeMillis() < end) {
			Phone.jump(Phone.NUM2);
		}
		assertTrue("landed on the platform", hero.onPlatform);
		assertEquals("two rows up, where no floor is", 9, hero.tileRow);
		int x = hero.worldX;
		// After 500 ms of standing (state 0), worldX must have changed while the row stays 9.
		Thread.sleep(500);
		assertEquals(0, hero.currentState);
		assertNotEquals("carried sideways while standing", x, hero.worldX);
		assertEquals(9, hero.tileRow);
	}

	@Test
	public void t3_job13_pauseResumesAndQuitsToTheMenu() throws Exception {
		Phone.press(Phone.RIGHTSOFT);
		assertEquals("paused", 1, game.stage);
		int x = game.hero.worldX;
		// NUM6 held for 5 ticks while paused must leave worldX unchanged.
		Phone.press(Phone.NUM6, 5);
		assertEquals("nothing moves while paused", x, game.hero.worldX);
		Phone.press(Phone.RIGHTSOFT);
		assertEquals("resumed", 0, game.stage);

		GameMidlet midlet = game.midlet;
		// Calls the MIDlet's lifecycle methods directly, as the phone would; after startApp the
		// same canvas must be on the display again.
		midlet.pauseApp();
		assertEquals("the phone pauses the chapter", 1, game.stage);
		midlet.startApp();
		assertSame(game, javax.microedition.lcdui.Display.getDisplay(midlet).getCurrent());

		Phone.press(Phone.LEFTSOFT);
		assertEquals("back at the menu", 1, game.screenState);
		assertNull(game.hero);
	}
}
