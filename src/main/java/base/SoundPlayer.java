/*
 * Wraps one MIDP Player for looping background sound. play replaces any earlier player with a
 * realized, prefetched one loaded from /sound/ but leaves it stopped. resume starts it when sound
 * is on.
 */
package base;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer
{
	private Player player;
	private VolumeControl volumeControl;

	public final void play(String file, String format, int times)
	{
		close();
		InputStream is = getClass().getResourceAsStream("/sound/" + file);
		try {
			this.player = Manager.createPlayer(is, format);
			this.player.realize();
			this.player.prefetch();
			// always loops endlessly
			this.player.setLoopCount(-1);
		}
		catch (Exception e) {
			e.printStackTrace();
			// On failure the player is closed and nulled, so the volume step below is skipped.
			close();
		}
		int soundLevel = GameCanvas.soundLevel;
		if (this.player != null) {
			this.volumeControl = ((VolumeControl)this.player.getControl("VolumeControl"));
			// Levels 0-4 map to volume 0, 25, 50, 75 and 100. Any other value leaves the level
			// unset.
			switch (soundLevel)
			{
			case 0:
				this.volumeControl.setLevel(0);
				break;
			case 1:
				this.volumeControl.setLevel(25);
				break;
			case 2:
				this.volumeControl.setLevel(50);
				break;
			case 3:
				this.volumeControl.setLevel(75);
				break;
			case 4:
				this.volumeControl.setLevel(100);
				break;
			}

		}
	}

	public final void stop()
	{
		if ((this.player != null) && (this.player.getState() == Player.STARTED))
			try {
				this.player.stop();
			}
		catch (MediaException e) {
			e.printStackTrace();
		}
	}

	public final void resume()
	{
		// PREFETCHED means stopped or never started, so this restarts a paused player and leaves
		// one that is playing alone.
		if ((GameCanvas.soundLevel != 0) && (this.player != null) && (this.player.getState() == Player.PREFETCHED))
			try {
				this.player.stop();
				this.player.start();
			}
		catch (MediaException e) {
			e.printStackTrace();
		}
	}

	public final void close()
	{
		if (this.player == null) return;
		this.player.close();
		this.player = null;
	}
}
