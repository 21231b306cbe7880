import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MIDletAccess;

/** Job: MicroEmulator's pause (pauseApp) stops the frames; startApp again goes on with the same Game where it was. */
public class PauseResumeTest {
	@Test
	public void pauseStopsFramesAndResumeGoesOn() throws Exception {
		File rms = new File("target/rms-pause");
		rms.mkdirs();
		GameHarness.start(rms);
		assertTrue("main menu (state 5) reached", GameHarness.reachesState(5, 20000));
		GameHarness.key(GameHarness.DOWN);
		MIDletAccess access = MIDletBridge.getMIDletAccess(CMidlet.s_midlet);

		access.pauseApp();
		GameHarness.frames(5);
		int paused = Game.frameNumber;
		GameHarness.frames(20);
		assertEquals("no frame runs while paused", paused, Game.frameNumber);

		access.startApp();
		assertSame("startApp keeps the Game it built", GameHarness.game, CMidlet.s_game);
		GameHarness.frames(20);
		assertTrue("frames run again after resume", Game.frameNumber > paused + 5);
		assertEquals("still on the main menu", 5, Game.currentState());
		// where it was: the cursor moved down once before the pause; up goes back to the first entry
		GameHarness.key(GameHarness.UP);
		GameHarness.key(GameHarness.UP);
		GameHarness.key(GameHarness.FIRE);
		GameHarness.frames(5);
		assertEquals("the exit entry's confirm dialog opens (cursor kept across the pause)", 4, OptionsMenu.screenState);
	}
}
