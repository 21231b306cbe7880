import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Sound and vibration switches and the one sound that plays at a time. Sound n is the resource
 * "/snd" + n + ".mid"; the jar ships none, so playing a sound does nothing until such a file is
 * added. Vibration itself is run by Backdrop.triggerEffect, which reads vibrateOn.
 */
class FeedbackFx {
	static boolean soundOn;
	static boolean vibrateOn;
	private static Player player;
	private static boolean paused;
	private static int feedback;

	/**
	 * Plays sound id from the start, replacing the one playing; nothing happens while sound is off
	 * or when the resource is absent.
	 */
	static void play(int id) {
		if (!soundOn) {
			return;
		}

		stop();

		try {
			InputStream stream = new FeedbackFx().getClass().getResourceAsStream(new StringBuffer().append("/snd").append(id).append(".mid").toString());
			if (stream == null) {
				return;
			}

			player = Manager.createPlayer(stream, "audio/midi");
			player.start();
		} catch (Exception e) {
			player = null;
		}
	}

	/**
	 * Callers pass 0 for both extra values.
	 */
	static void play(int id, int loops, int delay) {
		play(id);
	}

	/**
	 * Takes the world's feedback code (0 none, 1 to 3 by priority) every frame; a change to a
	 * nonzero code plays that code's sound.
	 */
	static void show(int code) {
		if (code != feedback) {
			feedback = code;
			if (code != 0) {
				play(code);
			}
		}
	}

	/**
	 * Forgets the last feedback code, so the next nonzero code plays again.
	 */
	static void reset() {
		feedback = 0;
	}

	/**
	 * Sounds are opened when played, so the loading step has nothing to prepare.
	 */
	static void process() {
	}

	/**
	 * Closes the player once its sound has ended.
	 */
	static void update() {
		if (player != null && !paused && player.getState() != Player.STARTED) {
			stop();
		}
	}

	static void stop() {
		paused = false;
		if (player != null) {
			try {
				player.close();
			} catch (Exception e) {
			}

			player = null;
		}
	}

	static void stopAll() {
		stop();
		feedback = 0;
	}

	static void pause() {
		if (player != null && player.getState() == Player.STARTED) {
			try {
				player.stop();
				paused = true;
			} catch (Exception e) {
			}
		}
	}

	static void resume() {
		if (player != null && paused) {
			paused = false;
			try {
				if (soundOn) {
					player.start();
				}
			} catch (Exception e) {
			}
		}
	}
}
