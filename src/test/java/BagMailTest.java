import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Issue 17: the item menu (main menu item 2 opens menu 3, its item 23) opens the bag panel (screen 47) with the bag the server sent;
 * the mail menu (menu 10, item 59) composes a mail that is sent (2400) and the stand-in records it.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BagMailTest {
	@BeforeClass
	public static void enter() throws Exception {
		GameHarness.enterWorld("bags");
	}

	static void toMainMenu() throws Exception {
		LoginTest.dismissNotice();
		if (Game.peekState() != 30) {
			Game.resetStateStack(30); // the bag panel's own close key is not part of this job
			GameHarness.frames(5);
		}
		assertEquals("plain world", 30, Game.peekState());
		GameHarness.key(GameHarness.LEFT_SOFT);
		if (WorldMenuTest.menu() == 3) {
			GameHarness.key(GameHarness.RIGHT_SOFT);
		}
	}

	@Test
	public void bagPanelShowsTheBag() throws Exception {
		toMainMenu();
		WorldMenuTest.choose(2);
		WorldMenuTest.choose(23);
		assertEquals("bag panel", 47, Game.peekState());
		assertEquals("red potions", 3, Game.dialogA.countWithFlag(512));
		assertEquals("blue potions", 3, Game.dialogA.countWithFlag(1024));
	}

	/** A custom menu's info button (text 275) asks for the item's detail (966); the stand-in's text lands on it. */
	@Test
	public void infoButtonFetchesTheItemsDetail() throws Exception {
		LoginTest.dismissNotice();
		Game.resetStateStack(30);
		GameHarness.frames(5);
		Actor2 goods = null;
		for (int i = 0; i < Game.dialogA.capacity && goods == null; i++) {
			Actor2 g = Game.dialogA.getGoods(i);
			if (g != null && g.detail == null) goods = g;
		}
		assertTrue("a bag item without its detail", goods != null);
		assertTrue(Game.openCustomMenu(0, "t", "t", new String[] { Game.localizeString(275), "x" }, new int[] { 1, 2 }, 60000L, goods, (byte) 0));
		final Actor2 item = goods;
		try {
			GameHarness.key(GameHarness.FIRE);
			assertTrue("the detail arrives", GameHarness.waitFor(new GameHarness.Condition() {
				public boolean holds() {
					return item.detail != null && item.detail.length() > 0;
				}
			}, 5000));
		} finally {
			Game.closeDialog();
			GameHarness.frames(5);
		}
	}

	@Test
	public void mailIsSent() throws Exception {
		toMainMenu();
		WorldMenuTest.choose(4);
		WorldMenuTest.choose(40);
		WorldMenuTest.choose(59);
		assertEquals("compose form", 63, Game.peekState());
		GameHarness.key(GameHarness.FIRE);
		LoginTest.type("bags");
		GameHarness.key(GameHarness.DOWN);
		GameHarness.key(GameHarness.DOWN);
		GameHarness.key(GameHarness.FIRE);
		LoginTest.type("hello there");
		GameHarness.key(GameHarness.LEFT_SOFT);
		assertTrue("the stand-in got the mail", GameHarness.waitFor(new GameHarness.Condition() {
			public boolean holds() {
				return GameHarness.server.mails.size() == 1;
			}
		}, 5000));
		assertEquals("hello there", GameHarness.server.mails.get(0).body);
	}
}
