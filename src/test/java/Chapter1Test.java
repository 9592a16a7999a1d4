/*
 * Drives one MIDlet run from the menu through chapter 1 and into chapter 2, and each test starts
 * from the screen and hero position the previous one left. NAME_ASCENDING fixes the order t1, t2,
 * t3, t3a, t4 to t7, because '_' sorts before 'a', so one failing test usually makes the later
 * ones fail too. All input goes through Phone, either as timed presses or as
 * keyPressed/keyReleased pairs followed by polling waits, and every check reads the canvas's
 * fields directly.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** A new game played through chapter 1, sound on: jobs 7, 9, 10, 11, 12, 15 and 16, in the order a player meets them. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class Chapter1Test {
	/**
	 * Shared by all tests; it is assigned only in toMenu, and the chapter changes are checked on
	 * this same canvas.
	 */
	static GameCanvas game;

	@BeforeClass
	public static void toMenu() throws Exception {
		game = Phone.startToMenu();
		// LEFTSOFT answers yes to the sound question, so the menu music must reach STARTED before
		// the first test; t1 later waits for that music to stop.
		Phone.press(Phone.LEFTSOFT);
		Phone.until(() -> GameMidlet.player != null && GameMidlet.player.getState() == javax.microedition.media.Player.STARTED, 5000);
	}

	@Test
	public void t1_job07_newGameScrollsTheStoryThenLoadsChapter1() throws Exception {
		// OK on the first menu entry starts a new game, which first shows the story scroll
		// (screenState -1).
		Phone.press(Phone.OK);
		assertEquals("story scroll", -1, game.screenState);
		// Waits on the story scroll until menuCountdown reaches 23, and only then sends the OK
		// that leaves it.
		Phone.until(() -> game.screenState == -1 && game.menuCountdown == 23, 1000);
		Phone.press(Phone.OK);
		Phone.until(() -> game.screenState == 3, 10000);
		Phone.until(() -> GameMidlet.player == null, 3000); // the menu music stops for the chapter
		assertEquals(1, game.chapter);
		assertNotNull(game.hero);
		// The sum shifted right by 4 gives a 16 px tile row: row 19 covers sums from 304 to 319.
		assertEquals("start row", 19, (game.hero.screenY + game.cameraY) >> 4);
		// tileSprites holds the chapter's enemies (Phone.enemy casts each one to Enemy), and
		// sprites holds other objects such as the dropped scroll.
		assertEquals(10, game.tileSprites.size());
		assertTrue(game.sprites.size() >= 20);
	}

	@Test
	public void t2_job12_openingDialogScrollsAndItsEndSetsTheFlag() throws Exception {
		// Stage 4 is the dialog state and stageIndex is the dialog number; the opening dialog
		// starts without a key press soon after the chapter loads.
		Phone.until(() -> game.stage == 4, 3000);
		assertEquals("小倩 speaks first", 0, game.stageIndex);
		assertEquals(55, game.faceFrame);
		// Repeats two-tick OK presses until dialog 1 shows, without assuming how many presses one
		// dialog takes.
		while (game.stageIndex < 1) {
			Phone.press(Phone.OK, 2);
		}
		assertEquals("翩翩 answers with her face", 54, game.faceFrame);
		while (game.stageIndex < 4) {
			Phone.press(Phone.OK, 2);
		}
		// Dialog 4 has a long line: after DOWN, RIGHT and RIGHTSOFT it must still be showing.
		Phone.press(Phone.DOWN, 2);
		Phone.press(Phone.RIGHT, 2);
		Phone.press(Phone.RIGHTSOFT, 2);
		assertEquals("a long line scrolls before the dialog ends", 4, game.stageIndex);
		// finishDialogs lists each distinct index from the current one onward, so 4 is counted
		// again.
		assertEquals(java.util.Arrays.asList(4, 5, 6), Phone.finishDialogs());
		assertTrue("dialog chain 0..6 sets unlock flag 11", game.unlocked[11]);
		assertEquals(0, game.stage);
	}

	@Test
	public void t3_job09_heroWalksJumpsAttacks() throws Exception {
		CharacterSprite hero = game.hero;
		int x = hero.worldX, camera = game.cameraX;
		// NUM6 held for 10 ticks (1 s) must move her more than 40 px, and the camera must move
		// with her.
		Phone.press(Phone.NUM6, 10);
		assertTrue("walked right", hero.worldX > x + 40);
		assertTrue("camera follows", game.cameraX > camera);
		int y = hero.worldY, row = hero.tileRow;
		// top is a one-element array so the lambdas can lower it; it keeps the smallest worldY,
		// the jump's peak, because y grows downward.
		int[] top = { y };
		game.keyPressed(Phone.NUM2);
		// Holds NUM2 until state 6 shows, then releases it and waits for state 0 (standing) while
		// still tracking the peak.
		Phone.until(() -> { top[0] = Math.min(top[0], hero.worldY); return hero.currentState == 6; }, 2000);
		game.keyReleased(Phone.NUM2);
		Phone.until(() -> { top[0] = Math.min(top[0], hero.worldY); return hero.currentState == 0; }, 3000);
		assertTrue("rose", top[0] < y - 20);
		// The same row and the same worldY mean the jump lands back on the floor it left.
		assertEquals("landed on its floor", row, hero.tileRow);
		assertEquals(y, hero.worldY);
		game.keyPressed(Phone.OK);
		Phone.until(() -> hero.currentState == 12, 2000);
		game.keyReleased(Phone.OK);
		Phone.until(() -> hero.currentState == 0, 2000);
		// There is no scroll in ammo[1] yet, so STAR leaves the sword at index 0; t6 repeats this
		// with one scroll.
		Phone.press(Phone.STAR);
		assertEquals("no scroll yet: the sword stays", 0, hero.weaponIndex);
	}

	/** One step from standing (6 px): the key is let go as soon as she has moved. */
	static void step(int key) throws Exception {
		int x = game.hero.worldX;
		game.keyPressed(key);
		// Waiting for x to change first means the key is never released before the step begins;
		// waiting for state 0 afterwards lets the next step start from standing.
		Phone.until(() -> game.hero.worldX != x, 2000);
		game.keyReleased(key);
		Phone.until(() -> game.hero.currentState == 0, 2000);
	}

	@Test
	public void t3a_job09_walkingLeftFromALedgesEdgeKeepsHerOnIt() throws Exception {
		CharacterSprite hero = game.hero;
		Phone.walkTo(12);
		// Each pass adds a run stride of 10, which shifts x mod 6 by 4; for example, a remainder
		// of 2 becomes 0 and then 4, which matches 226 mod 6.
		while (hero.worldX % 6 != 4) { // one run (steps of 6, then a stride of 10) so that her steps end at 226
			game.keyPressed(Phone.RIGHT);
			// Holding RIGHT until state 2 (running) comes before step, whose own press and release
			// end the run after its first stride.
			Phone.until(() -> hero.currentState == 2, 3000);
			step(Phone.RIGHT); // the run's first stride, then she stops
		}
		while (hero.tileCol > 12) step(Phone.LEFT);
		// A jump from column 12 lands on the ledge at row 17.
		Phone.jump(Phone.NUM2);
		assertEquals("on the ledge of columns 11 to 13", 17, hero.tileRow);
		while (hero.worldX < 222) step(Phone.RIGHT);
		// From x mod 6 = 4 the steps pass 220, which is below 222, and stop at 226, tile column 14
		// (226 >> 4), 2 px beyond 224, where column 13 ends.
		assertEquals("2 px past the ledge's end, still standing on it", 226, hero.worldX);
		int x = hero.worldX, state[] = { -1 };
		game.keyPressed(Phone.LEFT);
		Phone.until(() -> hero.facing == 1, 2000); // she turns round, then walks
		// state keeps the last state seen before her first pixel of movement, and 1 means walking.
		Phone.until(() -> { state[0] = hero.currentState; return hero.worldX != x; }, 2000);
		game.keyReleased(Phone.LEFT);
		assertEquals("walks on: the ground under her second column counts", 1, state[0]);
		Phone.until(() -> hero.currentState == 0, 2000);
		assertEquals(17, hero.tileRow);
	}

	@Test
	public void t4_job10_heroClimbsAndKillsTheDogWhichHurtsHer() throws Exception {
		CharacterSprite hero = game.hero;
		Phone.walkTo(12);
		// Each jump from column 12 must raise her by at least one row, until she stands on row 8
		// or above.
		while (hero.tileRow > 8) {
			int row = hero.tileRow;
			Phone.jump(Phone.NUM2);
			assertTrue("a jump climbs to the floor above", hero.tileRow < row);
		}
		// Kind 14 is the dog; the reference is kept after it dies, so hitPoints can still be read.
		Enemy target = Phone.enemy(14);
		game.keyPressed(Phone.LEFT);
		// The walk stops when she is within two columns of the dog or when a dialog opens; the
		// test accepts both outcomes.
		Phone.until(() -> game.stage == 4 || hero.tileCol <= target.column + 2, 10000);
		game.keyReleased(Phone.LEFT);
		if (game.stage == 4) {
			assertEquals("sword lesson on meeting an enemy", 50, game.stageIndex);
			Phone.finishDialogs();
			assertTrue(game.unlocked[7]);
		}
		int stamina = hero.stamina;
		// standBy keeps her two columns away until a bite lowers her stamina, for up to 60 s.
		Phone.standBy(target, () -> hero.stamina < stamina, 60000);
		assertTrue("the dog's bite took stamina", hero.stamina < stamina);
		long end = System.currentTimeMillis() + 60000;
		// Attack loop with a 60 s deadline: she closes to the column next to the dog on her
		// current side, then holds OK for 4 ticks; the dog's removal from tileSprites ends the
		// loop.
		while (game.tileSprites.contains(target) && System.currentTimeMillis() < end) {
			if (Math.abs(hero.tileCol - target.column) > 1) {
				Phone.walkTo(target.column + (hero.tileCol > target.column ? 1 : -1));
			}
			Phone.press(Phone.OK, 4);
		}
		assertFalse("the dog died", game.tileSprites.contains(target));
		assertTrue(target.hitPoints <= 0);
	}

	@Test
	public void t5_job11_theDogsScrollGivesAmmoAndTheStoryGoesOn() throws Exception {
		GameObject scroll = null;
		// Keeps the last object of type 1, the scroll.
		for (int i = 0; i < game.sprites.size(); i++) {
			GameObject o = (GameObject) game.sprites.elementAt(i);
			if (o.type == 1) scroll = o;
		}
		// The scroll may already have been picked up during the fight; only if ammo[1] is still 0
		// must it lie on row 5 and be walked to.
		if (game.hero.ammo[1] == 0) {
			assertNotNull("the dog dropped its scroll", scroll);
			assertEquals("three rows above the dog", 5, scroll.row);
			Phone.walkTo(scroll.col);
		}
		Phone.until(() -> game.hero.ammo[1] == 1, 3000);
		// With sound on, a non-null player after the pickup shows that its sound started.
		Phone.until(() -> GameMidlet.player != null, 3000); // job 16: the pickup sound plays
		assertEquals("the scroll, then 小倩 gives it", java.util.Arrays.asList(51, 7), Phone.finishDialogs());
		assertTrue(game.unlocked[0]);
	}

	@Test
	public void t6_job09_starSwitchesToTheScrollWhichIsThrownAndUsedUp() throws Exception {
		CharacterSprite hero = game.hero;
		// With one scroll, STAR selects weapon 1; throwing it (state 13) empties ammo[1], and the
		// weapon falls back to the sword.
		Phone.press(Phone.STAR);
		assertEquals(1, hero.weaponIndex);
		game.keyPressed(Phone.NUM5);
		Phone.until(() -> hero.currentState == 13, 2000);
		game.keyReleased(Phone.NUM5);
		Phone.until(() -> hero.currentState == 0, 3000);
		assertEquals(0, hero.ammo[1]);
		assertEquals("back to the sword", 0, hero.weaponIndex);
	}

	@Test
	public void t7_job15_standingOnTheOpenDoorFinishesTheChapter() throws Exception {
		// Standing on the door in column 2 starts screenState 6, the change between chapters,
		// which ends back at 3 with chapter 2 loaded.
		Phone.walkTo(2);
		Phone.until(() -> game.screenState == 6, 5000);
		Phone.until(() -> game.screenState == 3, 15000);
		assertEquals(2, game.chapter);
		assertEquals("chapter 2's start", 13, (game.hero.screenY + game.cameraY) >> 4);
		Phone.until(() -> game.stage == 4 && game.stageIndex == 8, 3000); // the game goes on: chapter 2 opens with its story
		// Byte 0 of the record is the chapter and byte i+1 is flag i, so saved[1] is flag 0, set
		// by the scroll in t5.
		byte[] saved = Phone.savedRecord();
		assertEquals("saved with the next chapter", 2, saved[0]);
		assertEquals("and its flags", 1, saved[1]);
	}
}
