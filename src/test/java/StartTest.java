import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

/** Job: start the game and reach the main menu (states 0, 2, 3, 4, then 5). */
public class StartTest {
	@Test
	public void startReachesMainMenu() throws Exception {
		File rms = new File("target/rms-start");
		rms.mkdirs();
		GameHarness.start(rms);
		assertTrue("main menu (state 5) reached", GameHarness.reachesState(5, 20000));
		GameHarness.frames(10);
		assertTrue("frames keep running", Backdrop.fps > 0);
	}
}
