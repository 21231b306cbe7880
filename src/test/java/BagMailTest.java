import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The item menu (main menu item 2 opens menu 3, its item 23) opens the bag panel (screen 47) with the bag the server sent;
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
		if (Game.peekState() == 47) {
			GameHarness.key(GameHarness.RIGHT_SOFT); // the item panel's back key
			GameHarness.frames(5);
		}
		if (Game.peekState() != 30) {
			Game.resetStateStack(30); // a list menu or mailbox a step left open
			GameHarness.frames(5);
		}
		assertEquals("plain world", 30, Game.peekState());
		GameHarness.key(GameHarness.LEFT_SOFT);
		if (WorldMenuTest.menu() == 3) {
			GameHarness.key(GameHarness.RIGHT_SOFT);
		}
	}

	/** From the world: the main menu, its item 2, then item 23, the bag panel (screen 47). */
	static void openBag() throws Exception {
		toMainMenu();
		WorldMenuTest.choose(2);
		WorldMenuTest.choose(23);
		assertEquals("bag panel", 47, Game.peekState());
	}

	@Test
	public void bagPanelShowsTheBag() throws Exception {
		openBag();
		assertEquals("red potions", 3, Game.dialogA.countWithFlag(512));
		assertEquals("blue potions", 3, Game.dialogA.countWithFlag(1024));
	}

	/** Screen 47 reads keys: an arrow moves the active panel's cursor, back closes the panel to the world. */
	@Test
	public void bagPanelTakesKeys() throws Exception {
		openBag();
		assertEquals("the cursor starts on slot 0", 0, ItemGrid.selectedIndex);
		GameHarness.key(GameHarness.RIGHT);
		assertEquals("right moves it to slot 1", 1, ItemGrid.selectedIndex);
		assertTrue("the slot's goods are selected", ItemGrid.selectedGoods == Game.activePanel.getGoods(1));
		GameHarness.key(GameHarness.RIGHT_SOFT);
		GameHarness.frames(5);
		assertEquals("back returns to the world", 30, Game.peekState());
		assertTrue("the panels are dropped", Game.activePanel == null && Game.cacheA == null);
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

	/** The compose form (screen 63) is the trade form: recipient, goods, gold given or asked; back cancels it and clears it. */
	@Test
	public void composeIsCancelled() throws Exception {
		toMainMenu();
		WorldMenuTest.choose(4);
		WorldMenuTest.choose(40);
		WorldMenuTest.choose(59);
		assertEquals("compose form", 63, Game.peekState());
		GameHarness.key(GameHarness.FIRE);
		LoginTest.type("Mira");
		assertEquals("Mira", InventoryScreen.selectedName);
		GameHarness.key(GameHarness.RIGHT_SOFT);
		GameHarness.frames(5);
		assertTrue("the form is closed", Game.peekState() != 63);
		assertEquals("and cleared", "", InventoryScreen.selectedName);
	}

	/** Item 24 opens the equipment panel (screen 47, mode 0): the equipment grid (type 1 of 1073) beside the bag; confirm shows the goods' detail (966), back closes it. */
	@Test
	public void equipmentPanelShowsBoth() throws Exception {
		toMainMenu();
		WorldMenuTest.choose(2);
		WorldMenuTest.choose(24);
		assertEquals("item panel", 47, Game.peekState());
		assertEquals("mode 0", 0, Game.panelMode);
		assertTrue("the equipment grid shown", Game.cacheA == Game.dialogB && Game.dialogB != null);
		assertTrue("the bag has the cursor", Game.activePanel == Game.dialogA);
		assertEquals("eight equipment slots", 8, Game.dialogB.capacity);
		final Actor2 item = ItemGrid.selectedGoods;
		assertTrue("the cursor's goods", item != null && item == Game.dialogA.getGoods(0));
		GameHarness.key(GameHarness.FIRE);
		assertEquals("confirm shows the goods' detail", 2, Game.actionType);
		assertTrue("asked with 966, the stand-in's text lands on it", GameHarness.waitFor(new GameHarness.Condition() {
			public boolean holds() {
				return item.detail != null && item.detail.length() > 0;
			}
		}, 5000));
		GameHarness.key(GameHarness.RIGHT_SOFT);
		assertEquals("back closes the detail, the panel stays", 0, Game.actionType);
		assertEquals(47, Game.peekState());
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
		GameHarness.key(GameHarness.DOWN);
		GameHarness.key(GameHarness.DOWN);
		GameHarness.key(GameHarness.FIRE); // the gold offered
		LoginTest.type("100");
		assertEquals(100, InventoryScreen.offerCount);
		GameHarness.key(GameHarness.LEFT_SOFT);
		assertTrue("the stand-in got the mail", GameHarness.waitFor(new GameHarness.Condition() {
			public boolean holds() {
				return GameHarness.server.mails.size() == 1;
			}
		}, 5000));
		assertEquals("hello there", GameHarness.server.mails.get(0).body);
		assertEquals("the gold offer passed the limit check", 100, GameHarness.server.mails.get(0).gold);
		assertTrue("the sender's gold went down", GameHarness.waitFor(new GameHarness.Condition() {
			public boolean holds() {
				return Game.player.gold == 400;
			}
		}, 5000));
	}

	/** The mailbox (item 60): 2403 answered with 2404 opens screen 64, four rows a page; read (123) opens the mail (65); take (125) gets its gold. */
	@Test
	public void mailboxPagesOpensAndTakes() throws Exception {
		for (int i = 0; i < 5; i++) {
			GameServer.Mail m = new GameServer.Mail();
			m.id = 9000 + i;
			m.from = "Mira";
			m.to = "bags";
			m.title = m.body = "note " + i;
			GameHarness.server.mails.add(m);
		}
		final int goldMail = GameHarness.server.mails.get(0).id;
		toMainMenu();
		if (WorldMenuTest.menu() != 10) { // the list menu reopens on the mail menu it was left on
			WorldMenuTest.choose(4);
			WorldMenuTest.choose(40);
		}
		WorldMenuTest.choose(60);
		assertTrue("the mailbox (screen 64) opens", GameHarness.reachesScreen(64, 5000));
		assertEquals("six mails", 6, InventoryScreen.items.size());
		assertEquals("six mails at four a page", 2, Game.pageCount);
		for (int i = 0; i < 4; i++) {
			GameHarness.key(GameHarness.DOWN);
		}
		assertEquals("down past the fourth row turns the page", 1, Rules.get(InventoryScreen.class, "pageIndex"));
		int target = -1;
		for (int i = 0; i < InventoryScreen.items.size(); i++) {
			if (((String) InventoryScreen.items.elementAt(i)).startsWith(goldMail + "^")) {
				target = i;
			}
		}
		for (int i = 0; i < 8 && InventoryScreen.selectedItemIndex() != target; i++) {
			GameHarness.key(GameHarness.UP);
		}
		assertEquals(target, InventoryScreen.selectedItemIndex());
		GameHarness.key(GameHarness.FIRE);
		assertEquals("the action menu", 2, InventoryScreen.mode);
		GameHarness.key(GameHarness.FIRE); // 123: read
		assertTrue("the mail (screen 65) opens", GameHarness.reachesScreen(65, 5000));
		assertTrue(InventoryScreen.descText.indexOf("hello there") >= 0);
		assertEquals("the gold it carries", 100, InventoryScreen.mailGold);
		GameHarness.key(GameHarness.FIRE);
		assertEquals("the mail's action menu", 2, InventoryScreen.mode);
		for (int i = 0; i < 3; i++) {
			GameHarness.key(GameHarness.DOWN);
		}
		GameHarness.key(GameHarness.FIRE); // 125: take what is attached
		assertTrue("the gold taken", GameHarness.waitFor(new GameHarness.Condition() {
			public boolean holds() {
				return Game.player.gold == 500 && InventoryScreen.mailGold == 0;
			}
		}, 5000));
		GameHarness.key(GameHarness.RIGHT_SOFT);
		GameHarness.frames(5);
		assertEquals("back to the mailbox", 64, Game.peekState());
		GameHarness.key(GameHarness.RIGHT_SOFT);
		GameHarness.frames(5);
		assertEquals("back to the mail menu it was opened from", 10, Game.peekState());
	}
	/**
	 * In the mailbox: reply (127) opens the compose form to the sender. The confirmed actions (124 delete, 126 return,
	 * 128 delete all, 125 with a cost) draw and read their yes/no over Game.menuItems, which only script dialogs fill,
	 * so they are left out here.
	 */
	@Test
	public void mailboxReply() throws Exception {
		toMainMenu();
		WorldMenuTest.choose(4);
		WorldMenuTest.choose(40);
		WorldMenuTest.choose(60);
		assertTrue("the mailbox (screen 64) opens", GameHarness.reachesScreen(64, 5000));
		String sender = InventoryScreen.items.elementAt(0).toString().split("\\^")[2];
		assertTrue("the row's sender field holds a sender", sender.equals("bags") || sender.equals("Mira"));
		GameHarness.key(GameHarness.FIRE);
		GameHarness.key(GameHarness.DOWN);
		GameHarness.key(GameHarness.FIRE); // 127: reply
		GameHarness.frames(5);
		assertEquals("the compose form", 63, Game.peekState());
		assertEquals("to the sender", sender, InventoryScreen.selectedName);
		GameHarness.key(GameHarness.RIGHT_SOFT);
		GameHarness.frames(5);
		assertEquals("back to the mailbox", 64, Game.peekState());
		GameHarness.key(GameHarness.RIGHT_SOFT);
		GameHarness.frames(5);
		assertEquals(10, Game.peekState());
	}

	/**
	 * A trade's update (2202) and result (2203) show on the open item panel (screen 47). No key of the program
	 * trades yet, so the offer and the confirm go out through the board's trade request (2201) itself.
	 */
	@Test
	public void tradeOfferAndResultShowOnThePanel() throws Exception {
		openBag();
		int mira = GameHarness.server.bot.id;
		Game.board.sendIntArray(mira, new int[] { 201, 1 });
		assertTrue("the update is shown", GameHarness.waitFor(new GameHarness.Condition() {
			public boolean holds() {
				return ItemGrid.dialogOpen && "Mira: Red potion x1".equals(ItemGrid.dialogText);
			}
		}, 5000));
		Game.board.sendEpsilonNoop(mira);
		assertTrue("the result is shown", GameHarness.waitFor(new GameHarness.Condition() {
			public boolean holds() {
				return "Mira took Red potion x1".equals(ItemGrid.dialogText);
			}
		}, 5000));
	}
}
