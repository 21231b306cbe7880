import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job: the item menu's row 27 opens the settings list (screen 43, OptionsMenu mode 1); fire steps a
 * value; back sends the ten values (2701), keeps the link and returns to the world; the role's next entry brings
 * them back (2700) after the logout put the defaults in place.
 */
public class SettingsTest {
	@Test
	public void settingsGoToTheServerAndComeBack() throws Exception {
		GameHarness.enterWorld("Set");
		BagMailTest.toMainMenu();
		WorldMenuTest.choose(2);
		WorldMenuTest.choose(27);
		assertEquals("the settings list", 43, Game.peekState());
		GameHarness.key(GameHarness.FIRE); // steps the first value
		final byte value = OptionsMenu.valueIndexes[0];
		GameHarness.key(GameHarness.RIGHT_SOFT); // back
		final GameServer.Role role = GameHarness.server.accounts.get("tester").roles[0];
		assertTrue("2701 carried the stepped value", GameHarness.waitFor(new GameHarness.Condition() {
			public boolean holds() {
				return role.options.length == 10 && role.options[0] == value;
			}
		}, 5000));
		assertTrue("back in the world", GameHarness.reachesScreen(30, 2000));
		assertTrue("the link is up", Game.board.connection != null);

		GameHarness.logOut();
		assertTrue("the logout put the default back", OptionsMenu.valueIndexes[0] != value);
		GameHarness.logIn();
		assertTrue("the kept value came back with 2700", GameHarness.waitFor(new GameHarness.Condition() {
			public boolean holds() {
				return OptionsMenu.valueIndexes[0] == value;
			}
		}, 5000));
	}
}
