/**
 * Plays one MIDI resource on its own thread: the constructor saves the midlet and index, then
 * starts; run picks the file by index, skipping when sound is disabled or the index is unmatched.
 */
public class MusicThread extends Thread
{
	int soundId;

	GameMidlet midlet;

	public MusicThread(GameMidlet mid, int sound) {
		super();

		midlet = mid;
		soundId = sound;

		// The fields are set first, so run sees them once the thread starts.
		start();
	}

	public void run() {
		if (!midlet.soundEnabled)
			return;
		switch (soundId) {
		case 0:
			midlet.playMusic("/get.mid", 1);
			break;

		case 1:
			midlet.playMusic("/equip.mid", 1);
			break;

		case 2:
			midlet.playMusic("/fail.mid", 1);
			break;

		case 3:
			midlet.playMusic("/victory.mid", 1);
			break;

		case 4:
			midlet.playMusic("/bianshen.mid", 1);
			break;

		case 5:
			midlet.playMusic("/menu.mid", -1);
		
		}
	}

}
