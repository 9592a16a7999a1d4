import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts the real GameMidlet in MicroEmulator (headless) and presses keys on its canvas. */
public class Phone {
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, OK = -5, LEFTSOFT = -6, RIGHTSOFT = -7;
	public static final int NUM1 = '1', NUM2 = '2', NUM3 = '3', NUM4 = '4', NUM5 = '5', NUM6 = '6', NUM8 = '8', STAR = '*';

	public static GameCanvas canvas;

	/** Starts the MIDlet and waits for its canvas. */
	public static GameCanvas start() throws Exception {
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

	/** Holds a key for the given number of game ticks (100 ms each). */
	public static void press(int key, int ticks) throws InterruptedException {
		canvas.keyPressed(key);
		Thread.sleep(ticks * 100L);
		canvas.keyReleased(key);
		Thread.sleep(100);
	}

	/** A short press, long enough for the menu's opening countdown to pass. */
	public static void press(int key) throws InterruptedException {
		press(key, 5);
	}

	public interface Condition {
		boolean holds() throws Exception;
	}

	public static void until(Condition c, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (!c.holds()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("condition not reached in " + millis + " ms");
			}
			Thread.sleep(20);
		}
	}
}
