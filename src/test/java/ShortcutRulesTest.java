/*
 * Runs PageCacheScreen's own handlers after Rules.start has stopped the frame loop, so each key is
 * one update with Game.keyMask set by keys. Before the tests, start gives Game.player a fresh
 * Battle. Each test then builds its own bag or skill list, opens the screen and checks the notice
 * and slot values a refusal leaves.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.BeforeClass;
import org.junit.Test;

/** What the shortcut bar and the skill rotation editor (PageCacheScreen) refuse. */
public class ShortcutRulesTest {
	/**
	 * Bit masks for Game.keyMask: fire, right and down as the screen's update reads them.
	 */
	static final int FIRE = 65536, RIGHT = 8192, DOWN = 32768;

	@BeforeClass
	public static void start() throws Exception {
		Rules.start();
		Game.player = new Battle();
	}

	@Test
	public void barRefusesBagItemsFlagged1Or128() {
		Game.dialogA = new ItemGrid(0, 16, 0);
		Actor2 goods = new Actor2();
		goods.itemId = 201;
		Game.dialogA.addGoods(goods, 0);
		PageCacheScreen.show(true);
		keys(FIRE, RIGHT, DOWN); // slot 1, the bag tab, its first cell
		int before = PageCacheScreen.slots[0][0];
		int[] flags = { 1, 128 };
		// Each refused flag leaves notice 1:1196 and slot 1 unchanged; type 0 then goes in as
		// 0x40000000 | 201.
		for (int i = 0; i < flags.length; i++) {
			goods.type = flags[i];
			keys(FIRE);
			assertEquals("1:1196", Rules.notice());
			assertEquals(before, PageCacheScreen.slots[0][0]);
		}
		goods.type = 0;
		keys(FIRE);
		assertNull(Rules.notice());
		assertEquals(0x40000000 | 201, PageCacheScreen.slots[0][0]);
	}

	@Test
	public void rotationRefusesSkill3001AndIdleAndKeepsASkillOnce() throws Exception {
		Skill.skills.removeAllElements();
		int[][] skills = { { 3001, 1 }, { 11, 0 }, { 12, 1 } };
		for (int i = 0; i < skills.length; i++) {
			Skill skill = new Skill();
			skill.skillId = skills[i][0];
			skill.flags = skills[i][1];
			Skill.skills.addElement(skill);
		}
		PageCacheScreen.openWithMode(false, true);
		keys(FIRE, FIRE); // slot 1, skill 3001
		assertEquals("1:1197", Rules.notice());
		keys(RIGHT, FIRE); // the idle skill
		assertEquals("1:1197", Rules.notice());
		keys(RIGHT, FIRE); // skill 12 on slot 1
		// Putting skill 12 on slot 2 empties slot 1, so the rotation holds a skill only once.
		keys(RIGHT, FIRE, RIGHT, RIGHT, FIRE); // skill 12 on slot 2
		assertNull(Rules.notice());
		int[] slots = (int[]) Rules.get(PageCacheScreen.class, "editSlots");
		assertEquals(0, slots[0]);
		assertEquals(0x80000000 | 12, slots[1]);
	}

	/**
	 * Masks replay in order, one update each, with the keys released after every one.
	 */
	private static void keys(int... masks) {
		for (int i = 0; i < masks.length; i++) {
			Rules.press(masks[i], PageCacheScreen::update);
		}
	}
}
