/*
 * Tests the battle rules against the game's static state, with no device or key loop involved.
 * Private handlers and fields are reached by name through Rules, server packets are fed in and
 * replies read back through a Rules.Wire, and Rules.press drives a single key through a given
 * update call. Every test shares the Game.player created once before the class, and entries added
 * to BaseScreen.units and Skill.skills stay there for the tests that follow.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The team and arena gate (Battle.canStart) and the team packet (842) that moves it, the duel prompt's answer, the effect expiry, and the skill
 * table's use (381) of a skill that needs a target opening Skill's target menu (state 71) with the player listed.
 */
public class CombatRulesTest {
	@BeforeClass
	public static void start() throws Exception {
		Rules.start();
		// The player's id, 1, is what the gate compares with Battle.leaderId in the first test.
		Game.player = new Battle();
		Game.player.id = 1;
	}

	@Test
	public void teamItemsAskCanStart() throws Throwable {
		// With the feature locked, item 43 only posts notice "1:522"; it is unlocked before the
		// team checks.
		Game.featureLocked = true;
		Rules.call(Game.class, "handleMenuAction", 43);
		assertEquals("1:522", Rules.notice());
		Game.featureLocked = false;
		// The team is led by member 7, not by the player (id 1), so item 42 must refuse: it shows
		// timed text 0:157 and does not push list screen 81.
		Battle.addTeamMember(7);
		Battle.leaderId = 7;
		Rules.call(Game.class, "handleMenuAction", 42);
		assertEquals("0:157", Rules.get(Game.class, "timedText"));
		assertFalse(Game.peekState() == 81);
		// Clears what the refused call left pending, so the null check below reflects only the
		// second call.
		Game.clearPending();
		Battle.leaderId = 1;
		Rules.call(Game.class, "handleMenuAction", 42);
		assertNull(Rules.get(Game.class, "timedText"));
		assertEquals(81, Game.peekState());
	}

	@Test
	public void teamPacketsUpdateTheMembersAndTheGate() throws Exception {
		Rules.Wire wire = new Rules.Wire();
		// Starts from an empty team, so member 9 is the only one the gate can see.
		Battle.clearTeam();
		byte[] name = "Kim".getBytes("UTF-8");
		for (int action = 1; action <= 2; action++) {
			// Little-endian layout: action byte, member id 9, name length and UTF-8 bytes, then
			// the remaining fields, which are not checked here. That is 24 bytes written into a
			// 30-byte buffer, so the tail is zero.
			wire.send(842, ByteBuffer.allocate(30).order(ByteOrder.LITTLE_ENDIAN).put((byte) action).putInt(9)
					.putInt(name.length).put(name).put((byte) 2).put((byte) 10).putInt(5).put((byte) 1).putInt(0)
					.put((byte) 0));
			boolean listed = false;
			for (int i = 0; i < Game.teamMembers.size(); i++) {
				listed |= ((Battle) Game.teamMembers.elementAt(i)).id == 9;
			}
			assertEquals("joined (1), left (2)", action == 1, listed);
			// While member 9 is listed the player does not lead and canStart is false; after
			// action 2 removes it, the gate opens again.
			assertEquals("a member who leads not: no start", action != 1, Battle.canStart());
		}
	}

	@Test
	public void duelPromptSendsTheAnswer() throws Exception {
		Rules.Wire wire = new Rules.Wire();
		Battle challenger = new Battle();
		challenger.id = 2;
		BaseScreen.units.addElement(challenger);
		int[] keys = { 65536, 262144 };
		for (int i = 0; i < keys.length; i++) {
			// Challenge 1261: kind byte 6, challenger id 2 (added to the units above), then the
			// player's id 1.
			wire.send(1261, ByteBuffer.allocate(9).order(ByteOrder.LITTLE_ENDIAN).put((byte) 6).putInt(2).putInt(1));
			assertTrue("the challenge opens the prompt", Game.isDialogOpen());
			Rules.press(keys[i], () -> Game.runPhase(1));
			ByteBuffer answer = wire.next(1260);
			// The two keys are pressed in array order, so pass 0 expects answer byte 2 and pass 1
			// expects 3. The two ints echo the challenger's id and the player's id.
			assertEquals("accept is order 2, refuse 3", 2 + i, answer.get());
			assertEquals(2, answer.getInt());
			assertEquals(1, answer.getInt());
			assertFalse(Game.isDialogOpen());
		}
	}

	@Test
	public void effectsEndAfterTenMinutes() throws Throwable {
		Game.clock = 1000000L;
		Game.addEffect(5);
		Game.effectStartTimes[0] = Game.clock;
		// Exactly 600000 ms after the start the effect still shows; one millisecond later it is
		// gone, so expiry needs strictly more than ten minutes.
		Game.clock += 600000L;
		Rules.call(Game.class, "expireEffects");
		assertTrue(shows(5));
		Game.clock++;
		Rules.call(Game.class, "expireEffects");
		assertFalse(shows(5));
	}

	@Test
	public void useOfATargetedSkillListsTheTargets() throws Throwable {
		Skill skill = new Skill();
		skill.skillId = 77;
		skill.flags = 1;
		// The mode field is private and is set by reflection.
		Field mode = Skill.class.getDeclaredField("mode");
		mode.setAccessible(true);
		mode.setInt(skill, 2); // Skill.isExpired: it needs a target
		Skill.skills.addElement(skill);
		// Adding the player to the units puts it on the target menu; it is the first row picked
		// below.
		BaseScreen.units.addElement(Game.player);
		Rules.set(ItemMenu.class, "listMode", 0);
		Rules.set(ItemMenu.class, "selectedUnit", skill);
		// Row 0 carries string 381, the use entry, and the cursor is placed on it.
		ItemMenu.options = new String[] { Game.getLocalizedString(0, 381), Game.getLocalizedString(0, 3) };
		ItemMenu.cursor = 0;
		ItemMenu.state = 1;
		Rules.press(65536, ItemMenu::update);
		assertEquals("the target menu", 71, Game.peekState());
		Rules.press(65536, Skill::handleMenuInput); // its first row, the player
		assertEquals(skill, Battle.queuedSkill);
		// The skill is queued, but choosing the player leaves no selected target.
		assertNull("the player is no target", Battle.selectedTarget);
	}

	/**
	 * Looks for the effect id in any slot of Game's private activeEffects array.
	 */
	private static boolean shows(int effect) throws Exception {
		int[] slots = (int[]) Rules.get(Game.class, "activeEffects");
		for (int i = 0; i < slots.length; i++) {
			if (slots[i] == effect) {
				return true;
			}
		}
		return false;
	}
}
