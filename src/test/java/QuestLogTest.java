import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job: from the world, the quest log (item 5) lists the stand-in's quest; the timed buffs (item 31) and the ranking (item 30) show their rows. */
@org.junit.FixMethodOrder(org.junit.runners.MethodSorters.NAME_ASCENDING)
public class QuestLogTest {
	@Test
	public void aQuestLogListsTheServersQuest() throws Exception {
		GameHarness.enterWorld("Quest");
		assertTrue("the stand-in's quest arrived", GameHarness.waitFor(new GameHarness.Condition() {
			public boolean holds() {
				return Character.list.size() > 0;
			}
		}, 5000));
		GameHarness.key(GameHarness.LEFT_SOFT);
		assertEquals("the start menu (state 10) opens", 10, Game.peekState());
		for (int i = 0; i < 4; i++) {
			GameHarness.key(GameHarness.DOWN);
		}
		GameHarness.key(GameHarness.FIRE);
		GameHarness.frames(5);
		assertEquals("the quest log (screen 57) opens", 57, Game.peekState());
		java.lang.reflect.Field labels = GameMenu.class.getDeclaredField("listLabels");
		labels.setAccessible(true);
		assertEquals("one row in the quest log", 1, ((String[]) labels.get(null)).length);
		java.lang.reflect.Field current = GameMenu.class.getDeclaredField("current");
		current.setAccessible(true);
		assertEquals("the stand-in's quest is the one shown", "Slimes", ((Character) current.get(null)).name);
	}

	/** Right soft until the plain world (screen 30) is back. */
	static void toWorld() throws Exception {
		for (int i = 0; i < 5 && Game.peekState() != 30; i++) {
			GameHarness.key(GameHarness.RIGHT_SOFT);
			GameHarness.frames(5);
		}
		assertEquals("back in the plain world", 30, Game.peekState());
	}

	@Test
	public void cRankingListsTheRoles() throws Exception {
		toWorld();
		GameHarness.key(GameHarness.LEFT_SOFT);
		WorldMenuTest.choose(4);
		WorldMenuTest.choose(30);
		assertTrue("the ranking (screen 66) opens", GameHarness.reachesScreen(66, 5000));
		GameHarness.frames(5);
		assertEquals("one role ranked", 1, Game.entryCount);
		assertEquals("its name shown", "Quest", Game.entryTexts[0]);
		java.lang.reflect.Method draw = Game.class.getDeclaredMethod("drawScoreTable", javax.microedition.lcdui.Graphics.class);
		draw.setAccessible(true);
		draw.invoke(null, javax.microedition.lcdui.Image.createImage(320, 240).getGraphics());
	}

	@Test
	public void bBuffsListTheTimedBuff() throws Exception {
		toWorld();
		for (int i = 0; i < 8; i++) {
			Reminder buff = new Reminder();
			buff.type = 7 + i;
			buff.kind = 1;
			buff.name = "Haste" + i;
			buff.expireTime = Game.now() + 60000;
			Game.player.addBuff(buff);
		}
		GameHarness.key(GameHarness.LEFT_SOFT);
		WorldMenuTest.choose(2);
		WorldMenuTest.choose(31);
		GameHarness.frames(5);
		assertEquals("the timed buffs (screen 76) open", 76, Game.peekState());
		assertEquals("the player's buffs are counted", 8, Reminder.listSize);
		assertEquals("eight buffs at seven a page", 2, Game.pageCount);
		Reminder.paintList(javax.microedition.lcdui.Image.createImage(320, 240).getGraphics());
		GameHarness.key(GameHarness.RIGHT);
		assertEquals("right turns to the second page", 1, Game.pageIndex);
		GameHarness.key(GameHarness.RIGHT);
		assertEquals("and wraps to the first", 0, Game.pageIndex);
		GameHarness.key(GameHarness.RIGHT_SOFT);
		GameHarness.frames(5);
		assertTrue("back leaves the buff list", Game.peekState() != 76);
	}
	/** The group list (screen 70) as the stand-in sends it for 2600; nothing in the client's menus asks for it, so the test sends 2600 itself. */
	@Test
	public void dGroupListJoinAndInfo() throws Exception {
		toWorld();
		Game.board.sendListRequest();
		assertTrue("the group list (screen 70) opens", GameHarness.reachesScreen(70, 5000));
		assertEquals("the current group row first, then the stand-in's two groups", 3, ListScreen.entries.size());
		GameHarness.key(GameHarness.DOWN);
		assertEquals(1, ListScreen.selectedIndex);
		GameHarness.key(GameHarness.FIRE);
		assertEquals("the option menu", 2, Rules.get(ListScreen.class, "state"));
		GameHarness.key(GameHarness.DOWN);
		GameHarness.key(GameHarness.FIRE); // join (2602)
		assertTrue("joined the first group", GameHarness.waitFor(new GameHarness.Condition() {
			public boolean holds() {
				return "Wanderers".equals(Game.player.groupName);
			}
		}, 5000));
		GameHarness.frames(5);
		assertEquals("back on the list", 1, Rules.get(ListScreen.class, "state"));
		GameHarness.key(GameHarness.DOWN);
		GameHarness.key(GameHarness.FIRE);
		GameHarness.key(GameHarness.FIRE); // about the group (2604)
		assertTrue("the group's detail panel", GameHarness.waitFor(new GameHarness.Condition() {
			public boolean holds() {
				return ListScreen.text != null && ListScreen.text.startsWith("Guardians");
			}
		}, 5000));
		GameHarness.frames(5);
		assertEquals(4, Rules.get(ListScreen.class, "state"));
		ListScreen.paint(javax.microedition.lcdui.Image.createImage(320, 240).getGraphics());
		GameHarness.key(GameHarness.FIRE);
		assertEquals("confirm closes the detail", 1, Rules.get(ListScreen.class, "state"));
		GameHarness.key(GameHarness.RIGHT_SOFT);
		GameHarness.frames(5);
		assertEquals("back leaves the list", 30, Game.peekState());
	}
	/** In-world options (item 27: screen 43, OptionsMenu mode 1): up/down pick an option, confirm steps its value. Their back key would close the connection, so the test leaves by resetting the screen stack. */
	@Test
	public void eOptionsStepAValue() throws Exception {
		toWorld();
		GameHarness.key(GameHarness.LEFT_SOFT);
		WorldMenuTest.choose(2);
		WorldMenuTest.choose(27);
		GameHarness.frames(5);
		assertEquals("the options (screen 43)", 43, Game.peekState());
		assertEquals("the in-world option list", 1, Rules.get(OptionsMenu.class, "menuMode"));
		GameHarness.key(GameHarness.DOWN);
		assertEquals("down picks the second option", 1, Rules.get(OptionsMenu.class, "selectedOption"));
		int before = OptionsMenu.valueIndexes[1];
		GameHarness.key(GameHarness.FIRE);
		assertTrue("confirm steps its value", OptionsMenu.valueIndexes[1] != before);
		OptionsMenu.paintMenu(javax.microedition.lcdui.Image.createImage(320, 240).getGraphics());
		Game.resetStateStack(30);
		GameHarness.frames(5);
	}

	/** Help (item 69: screen 44): the guide's first text, paged with left/right through its three levels. */
	@Test
	public void fHelpPagesItsLevels() throws Exception {
		toWorld();
		GameHarness.key(GameHarness.LEFT_SOFT);
		WorldMenuTest.choose(7);
		WorldMenuTest.choose(69);
		GameHarness.frames(5);
		assertEquals("help (screen 44)", 44, Game.peekState());
		assertEquals(0, OptionsMenu.levelIndex);
		String first = Game.pageText;
		GameHarness.key(GameHarness.RIGHT);
		assertEquals("right shows the next level", 1, OptionsMenu.levelIndex);
		assertTrue("its text", !first.equals(Game.pageText));
		GameHarness.key(GameHarness.LEFT);
		assertEquals(0, OptionsMenu.levelIndex);
		Game.resetStateStack(30);
		GameHarness.frames(5);
	}

	/**
	 * Screens the menus and replies open read their keys and are left by them: the prompts of chat item 9 (17),
	 * system items 70 (46) and 71 (25) and guild item 48 (80), the history (item 39, screen 49), tower info (item 49,
	 * 60), the arena list (item 41, 81), the ranking's pages (item 30, 66) and a shown quest (reply 615, 68).
	 */
	@Test
	public void gScreensAreLeftByTheirKeys() throws Exception {
		toWorld();
		GameServer.Conn conn = GameHarness.server.conn(Game.player.id);
		conn.send(new GameServer.Out(769).i8(1).i32(0).str8("Mira").str16("one").i64(0));
		conn.send(new GameServer.Out(769).i8(1).i32(0).str8("Mira").str16("two").i64(0));
		int[][] prompts = { { 8, 9, 17 }, { 7, 70, 46 }, { 7, 71, 25 } };
		for (int[] p : prompts) {
			open(p[0], p[1], p[2]);
			int y = Game.countY;
			GameHarness.key(GameHarness.DOWN);
			assertTrue("down moves the prompt's cursor", Game.countY != y);
			back(30);
		}
		open(4, 39, 49);
		int y0 = Game.player.originY;
		GameHarness.key(GameHarness.DOWN);
		assertEquals("down moves the history's cursor", 1, NoticeList.selectedIndex);
		assertEquals("and walks no one under the screen", y0, Game.player.originY);
		back(30);
		open(4, 41, 81); // the stand-in's player list (1952) carries no rows to choose: back alone
		back(30);
		GameHarness.key(GameHarness.LEFT_SOFT);
		WorldMenuTest.choose(4);
		WorldMenuTest.choose(45);
		Game.player.status = 2; // a member: item 48 opens its prompt
		WorldMenuTest.choose(48);
		assertEquals("the guild's prompt", 80, Game.peekState());
		if (Game.buttonIds[Game.countY] != 39) {
			GameHarness.key(GameHarness.DOWN);
		}
		GameHarness.key(GameHarness.FIRE);
		assertEquals("its second button closes it to the guild menu", 9, WorldMenuTest.menu());
		assertEquals(10, Game.peekState());
		WorldMenuTest.choose(49);
		assertEquals("tower info", 60, Game.peekState());
		GameHarness.key(GameHarness.RIGHT_SOFT); // the first back ends the wait for the tower's reply (overlay)
		back(30);

		for (int i = 0; i < 4; i++) { // four roles more: five ranked, two pages of four
			GameHarness.server.createRole(GameHarness.server.account("rank" + i, "pw"), 0, 0, 0, 0, "Rank" + i);
		}
		GameHarness.key(GameHarness.LEFT_SOFT);
		WorldMenuTest.choose(4);
		WorldMenuTest.choose(30);
		assertTrue("the ranking (screen 66)", GameHarness.reachesScreen(66, 5000));
		assertEquals(2, Rules.get(Game.class, "scorePageCount"));
		GameHarness.key(GameHarness.RIGHT);
		assertEquals("right turns the page", 1, Rules.get(Game.class, "scorePage"));
		GameHarness.key(GameHarness.RIGHT);
		assertEquals("and wraps", 0, Rules.get(Game.class, "scorePage"));
		back(10);
		assertEquals("the skill menu it was asked from", 4, WorldMenuTest.menu());
		toWorld();

		conn.send(GameHarness.server.quest(615, conn.role, 1));
		assertTrue("a shown quest (615) opens screen 68", GameHarness.reachesScreen(68, 5000));
		back(30);
	}

	/** From the world: the start menu's item, then the item of its menu, opens the screen. */
	static void open(int menuItem, int item, int screen) throws Exception {
		GameHarness.key(GameHarness.LEFT_SOFT);
		WorldMenuTest.choose(menuItem);
		WorldMenuTest.choose(item);
		assertEquals("screen " + screen, screen, Game.peekState());
	}

	static void back(int screen) throws Exception {
		GameHarness.key(GameHarness.RIGHT_SOFT);
		assertEquals("back leaves to screen " + screen, screen, Game.peekState());
	}
}
