/*
 * Starts the game on its own record store directory and waits up to 20 s for state 5. It then
 * checks that frames run and that Game.buttonGreen's private Animation frame changes within 5 s.
 * Last, it checks that Game.loadIndex has reached SpriteCache's command count.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;

import org.junit.Test;

/** Job: start the game and reach the main menu (states 0, 2, 3, 4, then 5), whose animations advance. */
public class StartTest {
	@Test
	public void startReachesMainMenu() throws Exception {
		File rms = new File("target/rms-start");
		rms.mkdirs();
		GameHarness.start(rms);
		assertTrue("main menu (state 5) reached", GameHarness.reachesState(5, 20000));
		GameHarness.frames(10);
		assertTrue("frames keep running", Backdrop.fps > 0);
		// The field is private, so reflection reads it; holds declares no checked exception, so
		// the access error becomes an AssertionError.
		final Field frame = Animation.class.getDeclaredField("frame");
		frame.setAccessible(true);
		final int first = frame.getInt(Game.buttonGreen);
		assertTrue("the menu's scroll arrows (more than four rows) step to another frame",
				GameHarness.waitFor(new GameHarness.Condition() {
					public boolean holds() {
						try {
							return frame.getInt(Game.buttonGreen) != first;
						} catch (IllegalAccessException e) {
							throw new AssertionError(e);
						}
					}
				}, 5000));
		assertEquals("the menu's loading steps 1 to 7 run a seventh of the sprite queue each and step 8 the rest,"
				+ " so the load index stops at the queue's end", SpriteCache.getCommandCount(), Game.loadIndex);
	}
}
