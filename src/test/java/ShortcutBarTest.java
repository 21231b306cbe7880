import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Job: put a skill on a shortcut slot (menu item 26, screen 59), save it (1223), then press the
 * slot's digit in the world and see the skill request (958) go out to the stand-in; 9 switches the set; the skill
 * table (menu 3, item 25, screen 56) shows each row's text (2505), opens the bar (224) and the rotation editor (382), whose save sends 2707; 383 unflags;
 * discard restores the bar; the bar saved last comes back (1224) when the role enters again.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ShortcutBarTest {
	@BeforeClass
	public static void enter() throws Exception {
		GameHarness.enterWorld("Bar");
		assertTrue("skills arrived", GameHarness.waitFor(new GameHarness.Condition() {
			public boolean holds() {
				return Skill.skills.size() > 0;
			}
		}, 5000));
	}

	@Test
	public void a_skillOnSlotOneGoesOutOnKeyOne() throws Exception {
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

	/** The skill table's first skill and its option list (381, 224, 382, 383, 384, 3). */
	static void skillOptions() throws Exception {
		BagMailTest.toMainMenu();
		WorldMenuTest.choose(2);
		WorldMenuTest.choose(25);
		assertEquals("the skill table", 56, Game.peekState());
		final int first = ((Skill) Skill.skills.elementAt(0)).skillId;
		assertTrue("the first row's text came with 2505", GameHarness.waitFor(new GameHarness.Condition() {
			public boolean holds() {
				return ItemMenu.findItem(first) != null && ("Entry " + first).equals(ItemMenu.findItem(first).label);
			}
		}, 5000));
		GameHarness.key(GameHarness.FIRE);
	}

	@Test
	public void b_tableOpensTheBarAndNineSwitchesTheSet() throws Exception {
		skillOptions();
		GameHarness.key(GameHarness.DOWN);
		GameHarness.key(GameHarness.FIRE); // 224, the shortcut bar
		assertEquals(59, Game.peekState());
		GameHarness.key(GameHarness.DOWN); // slot 9, the second set's first
		GameHarness.key(GameHarness.FIRE);
		GameHarness.key(GameHarness.DOWN);
		GameHarness.key(GameHarness.RIGHT);
		GameHarness.key(GameHarness.FIRE); // the list's second skill
		final int value = PageCacheScreen.slots[1][0];
		assertTrue("a skill on slot 9", (value & 0x80000000) != 0);
		GameHarness.key(GameHarness.RIGHT_SOFT);
		GameHarness.key(GameHarness.FIRE); // Save
		assertTrue("saved", GameHarness.waitFor(new GameHarness.Condition() {
			public boolean holds() {
				return GameHarness.server.skillLog.contains("1223 " + PageCacheScreen.slots[0][0] + tail());
			}
		}, 5000));
		assertEquals(30, Game.peekState());

		GameHarness.key('9');
		assertEquals("9 switched to the second set", 1, PageCacheScreen.pendingAction);
		GameHarness.key('1');
		assertTrue("key 1 ran slot 9", GameHarness.waitFor(new GameHarness.Condition() {
			public boolean holds() {
				return GameHarness.server.skillLog.contains("958 " + (value & 0x0fffffff));
			}
		}, 5000));
		GameHarness.key('9');
		assertEquals("and back", 0, PageCacheScreen.pendingAction);
	}

	@Test
	public void c_rotationEditorSaves2707() throws Exception {
		final Skill first = (Skill) Skill.skills.elementAt(0);
		skillOptions();
		GameHarness.key(GameHarness.DOWN);
		GameHarness.key(GameHarness.DOWN);
		GameHarness.key(GameHarness.FIRE); // 382, the rotation editor
		assertEquals(59, Game.peekState());
		GameHarness.key(GameHarness.FIRE); // slot 1 -> the skill list
		GameHarness.key(GameHarness.FIRE); // its first skill
		GameHarness.key(GameHarness.RIGHT_SOFT);
		GameHarness.key(GameHarness.FIRE); // Save
		assertTrue("the rotation went out with the skill in place 1", GameHarness.waitFor(new GameHarness.Condition() {
			public boolean holds() {
				return GameHarness.server.skillLog.contains("2707 " + first.skillId + " " + (128 | 1));
			}
		}, 5000));
		assertTrue(first.isFlagged());

		skillOptions();
		for (int i = 0; i < 3; i++) {
			GameHarness.key(GameHarness.DOWN);
		}
		GameHarness.key(GameHarness.FIRE); // 383 takes it out of the rotation
		assertTrue("unflagged", !first.isFlagged());
	}

	@Test
	public void d_discardRestoresTheBar() throws Exception {
		BagMailTest.toMainMenu();
		WorldMenuTest.choose(2);
		WorldMenuTest.choose(26);
		assertEquals(59, Game.peekState());
		int[] before = PageCacheScreen.slots[0].clone();
		int saves = GameHarness.server.skillLog.size();
		GameHarness.key(GameHarness.RIGHT);
		GameHarness.key(GameHarness.RIGHT); // slot 3
		GameHarness.key(GameHarness.FIRE);
		GameHarness.key(GameHarness.DOWN);
		GameHarness.key(GameHarness.FIRE);
		assertTrue("slot 3 changed", PageCacheScreen.slots[0][2] != before[2]);
		GameHarness.key(GameHarness.RIGHT_SOFT);
		GameHarness.key(GameHarness.DOWN);
		GameHarness.key(GameHarness.FIRE); // Discard
		assertEquals(before[2], PageCacheScreen.slots[0][2]);
		assertEquals("nothing sent", saves, GameHarness.server.skillLog.size());
	}

	/** The bar saved last (1223) comes back from the stand-in as 1224 when the role enters again. */
	@Test
	public void e_savedBarComesBackAtTheNextEntry() throws Exception {
		String saved = null;
		for (String line : GameHarness.server.skillLog) {
			if (line.startsWith("1223 ")) {
				saved = line;
			}
		}
		assertTrue("a bar was saved", saved != null);
		GameHarness.logOut();
		for (int i = 0; i < 16; i++) {
			PageCacheScreen.slots[i / 8][i % 8] = 0; // as a new start holds it
		}
		GameHarness.logIn();
		final String expected = saved;
		assertTrue("the slots hold the saved bar", GameHarness.waitFor(new GameHarness.Condition() {
			public boolean holds() {
				return expected.equals("1223 " + PageCacheScreen.slots[0][0] + tail());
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
