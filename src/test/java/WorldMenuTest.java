import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

/**
 * Job: in the world the left soft key opens the in-world menu tree (Game.openStartMenu / openMenu, screen 10);
 * main menu item 4 opens menu 4, its item 33 opens menu 11; back (right soft) climbs 11 -> 4 -> 0 -> world.
 * Then the right key walks: the move (602) reaches the stand-in, which records the new tile. Last, the system
 * menu's exit (item 73, prompt state 26): back returns to the world, yes closes the connection and ends the MIDlet.
 */
public class WorldMenuTest {
	static int menu() throws Exception {
		Field f = Game.class.getDeclaredField("currentMenu");
		f.setAccessible(true);
		return f.getInt(null);
	}

	static void choose(int id) throws Exception {
		Field f = Game.class.getDeclaredField("listLevels");
		f.setAccessible(true);
		int[] levels = (int[]) f.get(null);
		for (int i = 0; i < levels.length && levels[sel()] != id; i++) {
			GameHarness.key(GameHarness.DOWN);
		}
		assertEquals("cursor on item " + id, id, levels[sel()]);
		GameHarness.key(GameHarness.FIRE);
	}

	static int sel() throws Exception {
		Field f = Game.class.getDeclaredField("listSelection");
		f.setAccessible(true);
		return f.getInt(null);
	}

	@Test
	public void menuTreeDownTwoLevelsAndBack() throws Exception {
		GameHarness.enterWorld("menu");
		assertEquals("in the world", 22, Game.currentState());
		assertEquals("plain world", 30, Game.peekState());

		GameHarness.key(GameHarness.LEFT_SOFT);
		assertEquals("list menu shown", 10, Game.peekState());
		assertEquals("main menu", 0, menu());

		choose(4);
		assertEquals("skill menu", 4, menu());
		choose(33);
		assertEquals("equipment menu", 11, menu());
		assertEquals(10, Game.peekState());

		GameHarness.key(GameHarness.RIGHT_SOFT);
		assertEquals("back to the skill menu", 4, menu());
		GameHarness.key(GameHarness.RIGHT_SOFT);
		assertEquals("back to the main menu", 0, menu());
		GameHarness.key(GameHarness.RIGHT_SOFT);
		assertTrue("back in the plain world", GameHarness.reachesScreen(30, 2000));

		GameServer.Role[] roles = GameHarness.server.accounts.get("tester").roles;
		GameServer.Role role = roles[0] != null ? roles[0] : roles[1] != null ? roles[1] : roles[2];
		int x0 = role.x;
		for (int i = 0; i < 8 && role.x == x0; i++) {
			GameHarness.key(GameHarness.RIGHT); // each press steps the player a few pixels
		}
		assertEquals("the stand-in recorded the move one tile to the right", x0 + 1, role.x);

		GameHarness.key(GameHarness.LEFT_SOFT);
		choose(7);
		choose(73);
		assertEquals("the exit prompt", 26, Game.peekState());
		GameHarness.key(GameHarness.RIGHT_SOFT);
		assertEquals("back: the world again", 30, Game.peekState());
		GameHarness.key(GameHarness.LEFT_SOFT);
		choose(7);
		choose(73);
		GameHarness.key(GameHarness.UP); // from the preselected second button to the first, yes
		GameHarness.key(GameHarness.FIRE);
		assertTrue("the MIDlet is destroyed", GameHarness.waitFor(new GameHarness.Condition() {
			public boolean holds() {
				return CMidlet.s_game == null;
			}
		}, 5000));
		assertEquals("the connection is closed", null, Game.board.connection);
	}
}
