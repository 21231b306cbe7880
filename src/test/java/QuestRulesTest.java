import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/** Issue 19: the paging rule and the checks of the quest and travel screens (GameMenu). */
public class QuestRulesTest {
	static final int FIRE = 65536;

	@BeforeClass
	public static void start() throws Exception {
		Rules.start();
		Game.player = new Battle();
		new Rules.Wire();
	}

	@Test
	public void pagesAreTheCountOverSevenRoundedUp() {
		Character.waypoints.removeAllElements();
		for (int i = 0; i < 7; i++) {
			Character.waypoints.addElement(new Item());
		}
		GameMenu.setState(6);
		assertEquals(1, Game.pageCount);
		Character.waypoints.addElement(new Item());
		GameMenu.setState(6);
		assertEquals(2, Game.pageCount);
	}

	@Test
	public void questChecks() throws Exception {
		Character quest = new Character();
		Character.list.removeAllElements();
		Character.list.addElement(quest);
		Character.waypoints.removeAllElements();
		Rules.set(GameMenu.class, "current", quest);
		GameMenu.listIndex = 0;
		assertEquals("travel by item without a waypoint", "1:812", confirm(2, 1, 0));
		Character.detail.mapId = 0;
		Game.mapId = 5;
		assertEquals("auto-path to no target", "1:810", confirm(2, 10, 1));
		assertEquals("travel to map 0", "1:814", confirm(2, 10, 0));
		Game.player.gold = 0;
		assertEquals("an action that needs gold", "1:849", confirm(11, 1, 0));
		quest.status = 2;
		assertEquals("a quest not usable", "1:850", confirm(8, 1, 0));
	}

	/** Confirm on GameMenu state, entered from origin, with cursor on the given entry; the message shown. */
	private static String confirm(int state, int origin, int cursor) {
		GameMenu.setState(state);
		GameMenu.origin = origin;
		GameMenu.cursor = cursor;
		Game.selectedButtonPosition = cursor;
		Rules.press(FIRE, GameMenu::update);
		return Rules.notice();
	}
}
