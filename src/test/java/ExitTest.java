import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

/** Job: the main menu's exit entry, confirmed, ends the MIDlet. */
public class ExitTest {
	@Test
	public void exitEntryEndsTheMidlet() throws Exception {
		File rms = new File("target/rms-exit");
		rms.mkdirs();
		GameHarness.start(rms);
		assertTrue("main menu (state 5) reached", GameHarness.reachesState(5, 20000));
		GameHarness.key(GameHarness.UP); // the list wraps to its last entry, exit (68)
		GameHarness.key(GameHarness.FIRE);
		assertEquals("the confirm dialog opens", 4, OptionsMenu.screenState);
		GameHarness.key(GameHarness.UP); // from the preselected second button to the first, yes
		GameHarness.key(GameHarness.FIRE);
		assertTrue("the MIDlet is destroyed", GameHarness.waitFor(new GameHarness.Condition() {
			public boolean holds() {
				return CMidlet.s_game == null;
			}
		}, 5000));
		int frame = Game.frameNumber;
		GameHarness.frames(10);
		assertEquals("no frame runs after exit", frame, Game.frameNumber);
		assertEquals("the frame loop is stopped", -1, Backdrop.mode);
	}
}
