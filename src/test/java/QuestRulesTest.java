import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The paging rule and the checks of the quest and travel screens (GameMenu). */
public class QuestRulesTest {
	static final int FIRE = 65536;
	static Rules.Wire wire;

	@BeforeClass
	public static void start() throws Exception {
		Rules.start();
		Game.player = new Battle();
		wire = new Rules.Wire();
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
		Character.detail.mapId = 3;
		confirm(2, 10, 0);
		assertEquals("map 0 asked no jump: the first 527 is to map 3", 3, wire.next(527).getShort(2));
		Game.player.gold = 0;
		assertEquals("an action that needs gold", "1:849", confirm(11, 1, 0));
		quest.status = 2;
		assertEquals("a quest not usable", "1:850", confirm(8, 1, 0));
	}

	@Test
	public void classChecks() throws Exception {
		Character quest = new Character();
		quest.steps.addElement(new Item());
		Character.list.removeAllElements();
		Character.list.addElement(quest);
		Character.waypoints.removeAllElements();
		Character.waypoints.addElement(new Item());
		Rules.set(GameMenu.class, "current", quest);
		GameMenu.listIndex = 0;
		quest.classId = 3;
		Game.player.homeClassId = 4;
		Game.homeClassId = 4;
		Rules.set(Game.class, "isInitialized", true);
		Rules.set(Game.class, "tapCount", 1048576); // the travel-by-item key held
		try {
			assertEquals("travel for another class", "1:690", confirm(2, 1, 0));
			quest.classId = 4;
			Game.homeClassId = 5;
			Rules.set(Game.class, "isInitialized", true); // resetKeys cleared the held key
			Rules.set(Game.class, "tapCount", 1048576);
			assertEquals("travel with a home class not the game's", "1:813", confirm(2, 1, 0));
			quest.classId = 3;
			Game.homeClassId = 4;
			assertEquals("auto-path for another class", "1:809", confirm(2, 1, 1));
		} finally {
			Rules.set(Game.class, "tapCount", 0);
		}
	}

	/** Confirm on an empty quest log leaves the list; a visible NPC after seven hidden ones is on page 2 and can be chosen. */
	@Test
	public void emptyLogAndHiddenNpcs() throws Exception {
		Character.list.removeAllElements();
		GameMenu.setState(0);
		Rules.press(FIRE, GameMenu::update);
		assertEquals("still the list", 0, Rules.get(GameMenu.class, "state"));
		Character.waypoints.removeAllElements();
		for (int i = 0; i < 8; i++) {
			Creature npc = new Creature();
			npc.hidden = i < 7;
			BaseScreen.creatures.addElement(npc);
		}
		try {
			GameMenu.setState(6);
			assertEquals("hidden NPCs keep their rows", 2, Game.pageCount);
			Rules.press(8192, GameMenu::update); // next page
			Rules.press(FIRE, GameMenu::update);
			assertEquals("the NPC's travel panel", 2, Rules.get(GameMenu.class, "state"));
		} finally {
			BaseScreen.creatures.removeAllElements();
		}
	}

	/** Confirm on the companion list (screen 48) sends the chosen row in 0x5AE. */
	@Test
	public void companionConfirmSends5AE() throws Exception {
		RankEntry row = new RankEntry();
		row.name = "Wolf";
		RankEntry.entries.removeAllElements();
		RankEntry.entries.addElement(row);
		RankEntry.entries.addElement(new RankEntry());
		RankEntry.selected = 1;
		Rules.press(FIRE, RankEntry::handleInput);
		java.nio.ByteBuffer body = wire.next(0x5AE);
		body.getInt();
		body.get();
		assertEquals("the selected row", 1, body.getShort());
	}

	/** A companion row without a portrait (item id -1) is painted as the list's other rows. */
	@Test
	public void companionWithoutPortraitIsPainted() {
		RankEntry row = new RankEntry();
		row.name = "Wolf";
		row.setItem(-1, 0);
		RankEntry.entries.removeAllElements();
		RankEntry.entries.addElement(row);
		RankEntry.paintList(javax.microedition.lcdui.Image.createImage(320, 240).getGraphics());
	}

	/** The buff list's second page draws its buff in the panel's first row (y 58 to 78). */
	@Test
	public void secondBuffPageDrawsItsRow() {
		Game.player.buffs.removeAllElements();
		for (int i = 0; i < 8; i++) {
			Reminder buff = new Reminder();
			buff.kind = 1;
			buff.name = "Haste" + i;
			buff.expireTime = Game.now() + 60000;
			Game.player.buffs.addElement(buff);
		}
		Reminder.listSize = 8;
		Game.pageIndex = 1;
		int[] shown = buffRows();
		((Reminder) Game.player.buffs.lastElement()).kind = 0;
		int[] none = buffRows();
		Game.pageIndex = 0;
		assertTrue("the eighth buff shows on the second page", !java.util.Arrays.equals(shown, none));
	}

	/** The pixels of the buff panel's first row as Reminder.paintList draws the current page. */
	private static int[] buffRows() {
		javax.microedition.lcdui.Image image = javax.microedition.lcdui.Image.createImage(320, 240);
		Reminder.paintList(image.getGraphics());
		int[] rgb = new int[185 * 20];
		image.getRGB(rgb, 0, 185, 67, 58, 185, 20);
		return rgb;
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
