/*
 * Runs the MIDlet lifecycle and background music. The first startApp creates a GameCanvas and
 * shows it. Each later startApp restores the display that pauseApp saved, but only if it is a
 * GameCanvas. playMusic and stopMusic share one static player and volume control, and playMusic
 * loads its resources through the instance that the constructor sets.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet {
	private boolean started = false;
	private Displayable previousDisplay;
	private static GameMidlet instance;
	static Player player;
	static VolumeControl volumeControl;
	static boolean soundEnabled = true;

	public GameMidlet() {
		// playMusic reads resources through this instance. If the constructor has not run, the
		// call fails inside the try block and only prints a stack trace.
		instance = this;
	}

	protected void startApp() {
		if (started) {
			if (previousDisplay != null
					&& previousDisplay instanceof GameCanvas) {
				Display.getDisplay(this).setCurrent(previousDisplay);
			}
		} else {
			started = true;
			GameCanvas canvas = new GameCanvas(this);
			Display.getDisplay(this).setCurrent(canvas);
		}
	}

	public void pauseApp() {
		previousDisplay = Display.getDisplay(this).getCurrent();
		GameCanvas canvas;
		if (previousDisplay != null && previousDisplay instanceof GameCanvas) {
			canvas = (GameCanvas) previousDisplay;
			canvas.pauseGame();
		}
	}

	public void destroyApp(boolean unconditional) {
		if (previousDisplay != null) {
			previousDisplay = null;
		}
		if (volumeControl != null) {
			volumeControl = null;
		}
		stopMusic();
		notifyDestroyed();
	}

	public static void playMusic(String musicPath, int loop) {
		if (soundEnabled == false)
			return;

		// Releases any current player first, so at most one player is held.
		stopMusic();
		try {
			player = Manager.createPlayer(
					instance.getClass().getResourceAsStream(musicPath),
					"audio/midi");
			player.realize();
			player.prefetch();
			// Per MMAPI, -1 loops indefinitely.
			player.setLoopCount(loop);
			volumeControl = null;
			volumeControl = (VolumeControl) player
					.getControl("VolumeControl");
			if (volumeControl != null)
				volumeControl.setLevel(50);
			player.start();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public static void stopMusic() {
		if (player != null && player.getState() == Player.CLOSED)
			player = null; // MicroEmulator closes a player when its sound ends; a closed player cannot stop
		if (player == null)
			return;
		try {
			volumeControl = null;
			// If stop throws MediaException, player is left non-null.
			player.stop();
			player.deallocate();
			player.close();
			player = null;
		} catch (MediaException e) {
			e.printStackTrace();
		}
	}
}
