import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts the real GameMidlet in MicroEmulator (headless) and presses keys on its canvas. */
public class Phone {
	/**
	 * Arrow, OK and soft keys use negative codes; number keys and star use their character codes.
	 */
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, OK = -5, LEFTSOFT = -6, RIGHTSOFT = -7;
	public static final int NUM1 = '1', NUM2 = '2', NUM3 = '3', NUM4 = '4', NUM5 = '5', NUM6 = '6', NUM8 = '8', STAR = '*';

	public static GameCanvas canvas;

	/** Starts the MIDlet and waits for its canvas. */
	public static GameCanvas start() throws Exception {
		// The system class loader makes the tests' GameMidlet and GameCanvas the classes the
		// MIDlet runs, so the casts and static reads see the game's own state.
		Headless.main(new String[] { "--usesystemclassloader", "GameMidlet" });
		until(() -> MIDletBridge.getCurrentMIDlet() != null
				&& Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() instanceof GameCanvas, 10000);
		canvas = (GameCanvas) Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
		return canvas;
	}

	/** Starts the MIDlet and waits through the intro to the menu. */
	public static GameCanvas startToMenu() throws Exception {
		start();
		until(() -> canvas.screenState == 1, 15000);
		return canvas;
	}

	/** Starts the MIDlet with a saved record (chapter and unlock flags) on the phone, and answers 否 to the sound question. */
	public static GameCanvas startWithSave(int chapter, int... flags) throws Exception {
		start();
		// Flag n goes to byte n + 1, as savedRecord reads it: flags 0 and 3 set bytes 1 and 4.
		byte[] record = new byte[21];
		record[0] = (byte) chapter;
		for (int flag : flags) {
			record[flag + 1] = 1;
		}
		// The record must be in place before the game checks for a save.
		javax.microedition.rms.RecordStore store = javax.microedition.rms.RecordStore.openRecordStore("lz3", true);
		store.addRecord(record, 0, record.length);
		store.closeRecordStore();
		until(() -> canvas.screenState == 1, 15000);
		// RIGHTSOFT answers 否, so these runs are silent.
		press(RIGHTSOFT);
		return canvas;
	}

	/** The record the game saved: chapter, then the 20 unlock flags. */
	public static byte[] savedRecord() throws Exception {
		javax.microedition.rms.RecordStore store = javax.microedition.rms.RecordStore.openRecordStore("lz3", false);
		// RMS numbers records from 1, so this is the first record added to the store.
		byte[] record = store.getRecord(1);
		store.closeRecordStore();
		return record;
	}

	/** From the main menu, 继续游戏: loads the saved chapter. */
	public static void continueGame() throws Exception {
		while (canvas.menuMode != 1) {
			press(DOWN);
		}
		press(OK);
		until(() -> canvas.screenState == 3 && canvas.hero != null, 15000);
		Thread.sleep(300);
	}

	/** Holds a key for the given number of game ticks (100 ms each). */
	public static void press(int key, int ticks) throws InterruptedException {
		canvas.keyPressed(key);
		Thread.sleep(ticks * 100L);
		canvas.keyReleased(key);
		// The extra tick lets the game see the release before the next key arrives.
		Thread.sleep(100);
	}

	/** A short press, long enough for the menu's opening countdown to pass. */
	public static void press(int key) throws InterruptedException {
		// Five ticks, 500 ms held.
		press(key, 5);
	}

	/** Presses OK until the story dialog on screen and those that follow it are over; returns the dialogs seen. */
	public static java.util.List<Integer> finishDialogs() throws Exception {
		java.util.List<Integer> seen = new java.util.ArrayList<Integer>();
		until(() -> canvas.stage == 4, 5000);
		// The outer loop also catches a dialog that opens shortly after the last one closes, as in
		// chains like 4, 5, 6.
		do {
			while (canvas.stage == 4) {
				// Each dialog is listed once, in the order first seen, although OK is pressed many
				// times during it.
				if (!seen.contains(canvas.stageIndex)) seen.add(canvas.stageIndex);
				press(OK, 2);
			}
			Thread.sleep(300);
		} while (canvas.stage == 4);
		return seen;
	}

	/** Walks (runs once the key is held) until the hero stands in the given tile column. */
	public static void walkTo(int col) throws Exception {
		int key = canvas.hero.tileCol < col ? RIGHT : LEFT;
		canvas.keyPressed(key);
		try {
			// Also stops when a dialog, pause or game over takes over; the finally releases the
			// key even when the wait fails.
			until(() -> canvas.hero.tileCol == col || canvas.stage != 0, 20000);
		} finally {
			canvas.keyReleased(key);
		}
		// hero is null once the game is back at the menu.
		until(() -> canvas.hero == null || canvas.hero.currentState == 0 || canvas.stage != 0 || canvas.screenState != 3, 3000);
	}

	/** The chapter's enemy of the given kind, or null once it is gone. */
	public static Enemy enemy(int kind) {
		for (int i = 0; i < canvas.tileSprites.size(); i++) {
			// Every tile sprite is cast to Enemy; anything else in the list would throw
			// ClassCastException.
			Enemy e = (Enemy) canvas.tileSprites.elementAt(i);
			if (e.kind == kind) return e;
		}
		return null;
	}

	/** Stands two columns from the enemy, following it as it walks, until the condition holds. */
	public static void standBy(Enemy enemy, Condition c, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (!c.holds()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("condition not reached in " + millis + " ms");
			}
			if (Math.abs(canvas.hero.tileCol - enemy.column) != 2) {
				// She keeps to the side she is on, two columns off. The target is clamped to 2 ..
				// mapWidth - 3, so an enemy in column 1 sends her to column 2.
				int side = canvas.hero.tileCol <= enemy.column ? -2 : 2;
				walkTo(Math.max(2, Math.min(canvas.map.mapWidth - 3, enemy.column + side)));
			}
			Thread.sleep(200);
		}
	}

	/** Jumps with the given key and waits until the hero stands again. */
	public static void jump(int key) throws Exception {
		canvas.keyPressed(key);
		// The key is held until she leaves standing, so the jump registers.
		until(() -> canvas.hero.currentState != 0, 2000);
		canvas.keyReleased(key);
		until(() -> canvas.hero.currentState == 0 || canvas.stage != 0, 5000);
	}

	public interface Condition {
		boolean holds() throws Exception;
	}

	public static void until(Condition c, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		// Checked every 20 ms; the AssertionError fails the test with the time limit.
		while (!c.holds()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("condition not reached in " + millis + " ms");
			}
			Thread.sleep(20);
		}
	}
}
