import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Job: in the world the player walks while a direction key is held (Battle.update, Game.isKeyTapped);
 * map 0 blocks column 10, row 8, so the walk from the start tile (10,10) to (10,7) goes round it with the keys.
 * The moves reach the stand-in (602), which records the tile.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WalkTest {
	@BeforeClass
	public static void enter() throws Exception {
		GameHarness.enterWorld("Walk");
	}

	static GameServer.Role role() {
		GameServer.Role[] roles = GameHarness.server.accounts.get("tester").roles;
		return roles[0] != null ? roles[0] : roles[1] != null ? roles[1] : roles[2];
	}

	/** Holds the key until the player stands on the tile (col, row) or stops short of it. */
	static void hold(int key, final int col, final int row) throws Exception {
		GameHarness.game.keyPressed(key);
		GameHarness.waitFor(new GameHarness.Condition() {
			public boolean holds() {
				return Game.player.tileX == col && Game.player.tileY == row;
			}
		}, 6000);
		GameHarness.game.keyReleased(key);
		GameHarness.frames(5);
	}

	@Test
	public void a_heldKeyWalksOnUntilTheBlockedTile() throws Exception {
		assertEquals("start column", 10, Game.player.tileX);
		assertEquals("start row", 10, Game.player.tileY);
		assertTrue("the map blocks column 10, row 8", Game.currentScreen.isBlocked(10, 8));
		hold(GameHarness.UP, 10, 8);
		assertEquals("stopped below the blocked tile", 9, Game.player.tileY);
		assertEquals(10, Game.player.tileX);
	}

	@Test
	public void b_walkRoundTheBlockedTileToTheTarget() throws Exception {
		hold(GameHarness.LEFT, 9, 9);
		hold(GameHarness.UP, 9, 7);
		hold(GameHarness.RIGHT, 10, 7);
		assertEquals("target column", 10, Game.player.tileX);
		assertEquals("target row", 7, Game.player.tileY);
		assertTrue("the stand-in recorded the target tile", GameHarness.waitFor(new GameHarness.Condition() {
			public boolean holds() {
				return role().x == 10 && role().y == 7;
			}
		}, 5000));
	}

	@Test
	public void c_anotherPlayersMoveIsSeenAndHeLeaves() throws Exception {
		final int bot = GameHarness.server.bot.id;
		assertTrue("the other player stands in the world", GameHarness.waitFor(new GameHarness.Condition() {
			public boolean holds() {
				return BaseScreen.findById(bot) != null;
			}
		}, 5000));
		assertEquals(12, BaseScreen.findById(bot).tileX);
		// the stand-in's other player walks one tile to the right (604), then leaves the view (2101)
		GameHarness.server.conn(Game.player.id).send(new GameServer.Out(604).i32(bot).i16(12).i16(12).i16(13).i16(12));
		assertTrue("he walks to column 13", GameHarness.waitFor(new GameHarness.Condition() {
			public boolean holds() {
				BaseScreen b = BaseScreen.findById(bot);
				return b != null && b.tileX == 13 && b.tileY == 12;
			}
		}, 5000));
		GameHarness.server.conn(Game.player.id).send(new GameServer.Out(2101).i32(bot));
		assertTrue("he is gone", GameHarness.waitFor(new GameHarness.Condition() {
			public boolean holds() {
				return BaseScreen.findById(bot) == null;
			}
		}, 5000));
	}

	static int menuState() throws Exception {
		java.lang.reflect.Field f = GameMenu.class.getDeclaredField("state");
		f.setAccessible(true);
		return f.getInt(null);
	}

	/** The quest log's auto-path (quest step, button 1) asks the server (1125); its route (528) is walked. */
	@Test
	public void d_questAutoPathWalksToTheQuestsTarget() throws Exception {
		GameServer.Actor slime = GameHarness.server.monster;
		final int col = slime.x, row = slime.y;
		assertTrue("the stand-in's quest arrived", GameHarness.waitFor(new GameHarness.Condition() {
			public boolean holds() {
				return Character.list.size() > 0;
			}
		}, 5000));
		GameHarness.key(GameHarness.LEFT_SOFT);
		WorldMenuTest.choose(5);
		GameHarness.frames(5);
		assertEquals("the quest log (screen 57) opens", 57, Game.peekState());
		GameHarness.key(GameHarness.FIRE); // the quest
		GameHarness.frames(5);
		assertEquals("its steps are listed", 1, menuState());
		GameHarness.key(GameHarness.FIRE); // its first step
		assertEquals("the step's buttons", 2, menuState());
		while (Game.selectedButtonPosition != 1) {
			GameHarness.key(GameHarness.DOWN);
		}
		GameHarness.key(GameHarness.FIRE); // button 1: go there
		final boolean[] blocked = new boolean[1];
		assertTrue("the player walks to the slime's tile", GameHarness.waitFor(new GameHarness.Condition() {
			public boolean holds() {
				blocked[0] |= Game.currentScreen.isBlocked(Game.player.tileX, Game.player.tileY);
				return Game.player.tileX == col && Game.player.tileY == row;
			}
		}, 15000));
		assertTrue("never on a blocked tile", !blocked[0]);
		assertTrue("the stand-in recorded the target tile", GameHarness.waitFor(new GameHarness.Condition() {
			public boolean holds() {
				return role().x == col && role().y == row;
			}
		}, 5000));
	}

	/** A creature's login (634) again for the Elder, who stands on the map, updates him: he stays listed once. */
	@Test
	public void e_aCreatureLoggedInAgainIsListedOnce() throws Exception {
		final GameServer.Actor elder = GameHarness.server.npc;
		GameHarness.server.conn(Game.player.id).send(new GameServer.Out(634).i32(elder.id).i32(GameServer.NPC_TEMPLATE).i8(0).i8(0)
				.i16(elder.sprite).i8(0).i32(Game.mapId).i16(GameServer.px(elder.x)).i16(GameServer.px(elder.y))
				.i8(elder.name.length()).raw(elder.name.getBytes("UTF-8")).i8(5));
		assertTrue("the login is read", GameHarness.waitFor(new GameHarness.Condition() {
			public boolean holds() {
				return BaseScreen.findCreature(elder.id) != null && BaseScreen.findCreature(elder.id).subType == 5;
			}
		}, 5000));
		int listed = 0;
		for (int i = 0; i < BaseScreen.creatures.size(); i++) {
			listed += BaseScreen.creatures.elementAt(i) == BaseScreen.findCreature(elder.id) ? 1 : 0;
		}
		assertEquals("the Elder is listed once", 1, listed);
	}

	/** A zone change (521) that lists 40 sprites: the fields after the list (here the zone's name) are read in place. */
	@Test
	public void f_zoneChangeWithFortySpritesReadsTheZone() throws Exception {
		GameServer.Out zone = new GameServer.Out(521).i32(Game.mapId).i8(40);
		for (int i = 0; i < 40; i++) {
			zone.i16(-1);
		}
		GameHarness.server.conn(Game.player.id).send(zone.i32(Game.mapId).i32(Game.mapId).i32(0).i8(0).i8(0).i32(0).i8(0)
				.str32("Far fields").i8(0).i8(0));
		assertTrue("the zone's name is read", GameHarness.waitFor(new GameHarness.Condition() {
			public boolean holds() {
				return "Far fields".equals(Game.zoneName);
			}
		}, 5000));
		assertEquals("the map is kept", WalkTest.role().map, Game.mapId);
		GameHarness.must(GameHarness.reachesState(22, 30000), "the world again");
	}
}
