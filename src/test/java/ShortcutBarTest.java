import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job (issue 18): put a skill on a shortcut slot (menu item 26, screen 59), save it (1223), then press the
 * slot's digit in the world and see the skill request (958) go out to the stand-in.
 */
public class ShortcutBarTest {
	@Test
	public void skillOnSlotOneGoesOutOnKeyOne() throws Exception {
		GameHarness.enterWorld("Bar");
		assertTrue("skills arrived", GameHarness.waitFor(new GameHarness.Condition() {
			public boolean holds() {
				return Skill.skills.size() > 0;
			}
		}, 5000));
		final int skillId = ((Skill) Skill.skills.elementAt(0)).skillId;

		GameHarness.key(GameHarness.LEFT_SOFT); // the start menu
		GameHarness.key(GameHarness.DOWN);
		GameHarness.key(GameHarness.FIRE); // item 2, the item menu (menu 3)
		for (int i = 0; i < 3; i++) {
			GameHarness.key(GameHarness.DOWN);
		}
		GameHarness.key(GameHarness.FIRE); // item 26, the shortcut bar
		assertEquals(59, Game.peekState());
		GameHarness.key(GameHarness.FIRE); // slot 1 -> the tab bar (skills)
		GameHarness.key(GameHarness.DOWN); // the skill list
		GameHarness.key(GameHarness.FIRE); // its first skill on slot 1
		GameHarness.key(GameHarness.RIGHT_SOFT); // Save / Discard
		GameHarness.key(GameHarness.FIRE); // Save
		assertTrue("the bar was saved with the skill on slot 1", GameHarness.waitFor(new GameHarness.Condition() {
			public boolean holds() {
				return GameHarness.server.skillLog.contains("1223 " + (0x80000000 | skillId) + tail());
			}
		}, 5000));
		assertEquals(30, Game.peekState());

		GameHarness.key('1');
		assertTrue("key 1 sent the skill", GameHarness.waitFor(new GameHarness.Condition() {
			public boolean holds() {
				return GameHarness.server.skillLog.contains("958 " + skillId);
			}
		}, 5000));
	}

	/** The other 15 slots as the bar held them. */
	static String tail() {
		StringBuffer s = new StringBuffer();
		for (int i = 1; i < 16; i++) {
			s.append(' ').append(PageCacheScreen.slots[i / 8][i % 8]);
		}
		return s.toString();
	}
}
