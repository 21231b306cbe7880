import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

/**
 * Job: a walk order across a map with a blocked tile takes a path around it. The map is the pack "/7" (region 0),
 * 20x20 with its border and the tile at column 10, row 8 blocked, loaded by the loading screen into
 * Game.currentScreen; the order goes through Game.applySelectionEffects / findPathTo, Battle walks it.
 */
public class PathTest {
	@Test
	public void walkGoesAroundTheBlockedTile() throws Exception {
		File rms = new File("target/rms-path");
		rms.mkdirs();
		GameHarness.start(rms);
		assertTrue("main menu (state 5) reached", GameHarness.reachesState(5, 20000));
		Backdrop.pause(); // the test runs the player's updates itself
		GameHarness.frames(5);

		Game.resourceId = 0; // region 0 of the map reply
		Game.dataInts = new int[0]; // the map reply's sprite list: none
		LoadingScreen loading = new LoadingScreen();
		loading.stage = 0;
		loading.update(); // reads the map pack
		loading.update(); // builds the path finder over it
		assertEquals("map loaded and path finder built", 6, loading.stage);
		assertTrue("the map marks column 10, row 8 blocked", Game.currentScreen.isBlocked(10, 8));

		// moves are sent to the game server (602)
		Game.board.connect("socket://127.0.0.1:" + GameHarness.server.getGamePort(), true);
		assertTrue("connected", GameHarness.waitFor(new GameHarness.Condition() {
			public boolean holds() {
				return Game.board.connection != null && Game.board.connection.isReady();
			}
		}, 5000));

		Battle player = new Battle();
		Game.player = player;
		player.enterMap();
		player.place(Game.mapId, 8 * 24 + 12, 8 * 24 + 12, 0);
		Battle.setRunning(false); // as entering the world does (Game.startGame)

		// the walk order: target point on the far side of the blocked tile, replayed for the current map
		Game.setWalkTarget(Game.mapId, 12 * 24 + 12, 8 * 24 + 12);
		Game.itemList.removeAllElements();
		Game.itemList.addElement(new Integer(Game.mapId));
		Game.hasFocus = true;
		Game.applySelectionEffects();
		assertTrue("a path was found", Battle.hasPath);

		for (int i = 0; i < 500 && !(player.tileX == 12 && player.tileY == 8 && !Battle.hasPath); i++) {
			player.update();
			assertFalse("never on the blocked tile (frame " + i + ")", player.tileX == 10 && player.tileY == 8);
			assertFalse("never on a blocked tile (frame " + i + ")", Game.currentScreen.isBlocked(player.tileX, player.tileY));
		}
		assertEquals("reached the target column", 12, player.tileX);
		assertEquals("reached the target row", 8, player.tileY);
		assertFalse("walk finished", Battle.hasPath);
	}
}
