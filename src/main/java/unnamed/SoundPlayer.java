/*
 * Holds up to 15 preloaded MIDP media players in slots and plays one at a time. A per-slot
 * priority decides whether a new request may interrupt the current sound. currentSound 0 means no
 * sound, so the priority check never protects slot 0.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer {
	public boolean volumeEnabled;
	public int soundMode;
	private int currentSound;
	private byte[] priorities;
	private VolumeControl[] volumeControls;
	public Player[] players;
	public String mediaType;

	public SoundPlayer(GraphicsManager graphicsManager) {
		this.volumeEnabled = false;
		this.soundMode = 0;
		this.currentSound = 0;
		// All three arrays are indexed by slot id, from 0 to 14.
		this.priorities = new byte[15];
		this.volumeControls = new VolumeControl[15];
		this.players = new Player[15];
		this.mediaType = ".mid";
		System.out.println("Init Sound....");
	}

	private void setVolume(int id, int level) {
		// Does nothing while volumeEnabled is false, its initial value; loadSound can only turn it
		// off.
		if (this.volumeEnabled && volumeControls[id] != null) {
			volumeControls[id].setLevel(level);
		}

	}

	public final void loadSound(int id, String path, int priority) {
		System.out.println("Loading Sound:" + path);

		if(this.players[id] != null) {
			this.unloadSound(id);
		}

		String contentType = "audio/midi";
		int[] header = new int[6];

		try {
			// The resource is opened a second time below because reading the header uses up this
			// stream. A missing resource throws on read, and the method returns without setting
			// the priority.
			InputStream headerStream = this.getClass().getResourceAsStream(path.toLowerCase());
			for(int i = 0;i < 6;i++) {
				header[i] = headerStream.read();
			}
			headerStream.close();
			// Detect the format from the file header ("RIFF" or "#!AMR")
			if(header[0] == 82) {
				if(header[1] == 73 && header[2] == 70 && header[3] == 70) {
					contentType = "audio/x-wav";
				}
			} else if(header[2] == 65 && header[3] == 77 && header[4] == 82) {
				contentType = "audio/amr";
			}

			InputStream soundStream = this.getClass().getResourceAsStream(path.toLowerCase());

			this.players[id] = Manager.createPlayer(soundStream, contentType);
			this.players[id].realize();

			try {
				this.volumeControls[id] = (VolumeControl)this.players[id].getControl("VolumeControl");
			} catch (Exception e) {
				this.volumeControls[id] = null;
			}

			// A single slot without a VolumeControl disables volume for all slots.
			if(this.volumeControls[id] == null) {
				this.volumeEnabled = false;
			}

			this.players[id].prefetch();
		} catch (Exception e) {
			return;
		}

		this.priorities[id] = (byte)priority;
	}

	/**
	 * A sound that ended by itself still leaves currentSound set, but it reports false here.
	 */
	public final boolean isPlaying(int id) {
		// Only the current sound can report playing.
		return id == this.currentSound && this.players[id] != null && this.players[id].getState() == Player.STARTED;
	}

	private boolean isCurrentPlaying() {
		return this.currentSound != 0 ? this.isPlaying(this.currentSound) : false;
	}

	public final void unloadSound(int id) {
		Player player;
		if((player = this.players[id]) != null) {
			this.stopSound(id);
			player.deallocate();
			player.close();
			this.players[id] = null;
		}

	}

	public final void stopSound(int id) {
		Player player;
		if((player = this.players[id]) != null) {
			if(this.currentSound == id) {
				this.currentSound = 0;
			}

			try {
				player.stop();
			} catch (MediaException e) {
			}
		}

	}

	public final boolean playSound(int id, int volume, int loopCount) {
		if(this.soundMode == 0) {
			return true;
		}
		Player player;
		if((player = this.players[id]) == null) {
			return false;
		}
		if(this.soundMode == 0) {
			if(this.isCurrentPlaying()) {
				this.stopSound(this.currentSound);
			}

			this.currentSound = 0;
			return false;
		}
		// A sound with a higher priority keeps playing
		if(this.currentSound > 0 && this.currentSound != id && this.isPlaying(this.currentSound)) {
			// Ties go to the new request. Example: a current priority of 3 refuses a request of 2,
			// but a request of 3 stops it and plays.
			if(this.priorities[this.currentSound] > this.priorities[id]) {
				return false;
			}

			this.stopSound(this.currentSound);
			this.currentSound = 0;
		}

		// Replaying the current slot stops it first so that it restarts from time 0.
		if(id == this.currentSound) {
			this.stopSound(id);
		}

		try {
			this.setVolume(id, volume);

			try {
				player.setMediaTime(0);
				player.getDuration();
			} catch (Exception e) {
			}

			player.setLoopCount(loopCount);
			player.start();
			this.currentSound = id;
			return true;
		} catch (Exception e) {
			// Any start failure leaves no current sound.
			this.currentSound = 0;
			System.out.println("Play Exception - " + id);
			return false;
		}
	}
}
