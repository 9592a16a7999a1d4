/*
 * Continues chapter 11 (flags 7 and 10, sound off) and runs three tests in name order on one
 * canvas: eating food, dying to the boss and replaying, then killing the boss. boss() looks up the
 * enemy of kind 20 on each call, so it returns null once the boss leaves tileSprites.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Chapter 11: food, game over (job 14), and the final boss that leads to the ending (job 15). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EndingTest {
	static GameCanvas game;

	@BeforeClass
	public static void toChapter11() throws Exception {
		game = Phone.startWithSave(11, 7, 10);
		Phone.continueGame();
	}

	static Enemy boss() {
		return Phone.enemy(20);
	}

	@Test
	public void t1_job11_foodCountsTowardStamina() throws Exception {
		int objects = game.sprites.size();
		Phone.walkTo(47);
		assertEquals("the food is eaten", objects - 1, game.sprites.size());
		assertEquals("every third piece gives stamina", 1, game.hero.foodCount);
		assertEquals(5, game.hero.stamina);
		assertNull("job 16: no sound with sound off", GameMidlet.player);
	}

	@Test
	public void t2_job14_losingAllStaminaEndsTheGameAndReplayStartsTheChapterAgain() throws Exception {
		// Standing two columns from the boss lets it wear her stamina down to 0; in stage 2, game
		// over, LEFTSOFT replays the chapter with stamina 5, and RIGHTSOFT goes to the menu.
		Phone.standBy(boss(), () -> game.stage == 2, 90000);
		assertEquals(0, game.hero.stamina);
		assertEquals("death", 15, game.hero.currentState);
		Phone.press(Phone.LEFTSOFT);
		Phone.until(() -> game.screenState == 3 && game.hero != null && game.stage == 0, 15000);
		assertEquals(11, game.chapter);
		assertEquals(5, game.hero.stamina);
		Phone.standBy(boss(), () -> game.stage == 2, 90000);
		Phone.press(Phone.RIGHTSOFT);
		assertEquals("back at the menu", 1, game.screenState);
	}

	@Test
	public void t3_job15_theFinalBossFallsAndTheEndingReturnsToTheMenu() throws Exception {
		// From the menu, continues the saved chapter 11 again.
		Phone.continueGame();
		long end = System.currentTimeMillis() + 240000;
		while (boss() != null && System.currentTimeMillis() < end) {
			// For up to 240 s, each game over is answered by a replay; then she walks onto the
			// boss's own column and attacks for 4 ticks.
			if (game.stage == 2) {
				Phone.press(Phone.LEFTSOFT);
				Phone.until(() -> game.screenState == 3 && game.hero != null && game.stage == 0, 15000);
			}
			Enemy boss = boss();
			if (boss == null) break;
			if (game.hero.tileCol != boss.column) {
				Phone.walkTo(boss.column);
			}
			Phone.press(Phone.OK, 4);
		}
		assertNull("the boss is dead", boss());
		// Stage 3 is the ending, which RIGHTSOFT leaves for the menu.
		Phone.until(() -> game.stage == 3, 10000);
		Phone.press(Phone.RIGHTSOFT);
		assertEquals("back at the menu", 1, game.screenState);
	}
}
