import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.device.ui.CommandUI;

/**
 * Job: log in (state 9), pick the server (state 10), create a character and enter the world through the
 * loading screen (state 11) to state 22; "remember" keeps name and password in record 1, an unavailable server
 * shows message 309, a character is deleted. The steps share one emulator, so they run in name order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LoginTest {
	@BeforeClass
	public static void start() throws Exception {
		GameHarness.start(GameHarness.freshRms("login"));
		GameHarness.server.account("tester", "pw123");
		assertTrue("main menu", GameHarness.reachesState(5, 20000));
		GameHarness.key(GameHarness.FIRE);
		assertTrue("login screen (state 9)", GameHarness.reachesState(9, 5000));
	}

	@Test
	public void step1WrongPasswordShowsItsMessage() throws Exception {
		GameHarness.key(GameHarness.FIRE); // field 0: the name form
		type("tester");
		GameHarness.key(GameHarness.DOWN);
		GameHarness.key(GameHarness.FIRE); // field 1: the password form
		type("wrong");
		assertEquals("tester", LoginScreen.username);
		GameHarness.key(GameHarness.DOWN);
		GameHarness.key(GameHarness.DOWN);
		GameHarness.key(GameHarness.FIRE); // login
		assertTrue("refused with message 1054", GameHarness.waitFor(new GameHarness.Condition() {
			public boolean holds() {
				return NoticeList.notices.contains(Game.text(1054));
			}
		}, 10000));
		dismissNotice();
		assertEquals("still on the login screen", 9, Game.currentState());
	}

	@Test
	public void step2RefusedNames() throws Exception {
		GameHarness.key(GameHarness.UP);
		GameHarness.key(GameHarness.UP);
		GameHarness.key(GameHarness.FIRE);
		type("pw123");
		GameHarness.key(GameHarness.DOWN);
		GameHarness.key(GameHarness.FIRE); // remember
		assertTrue("remember on", LoginScreen.rememberMe);
		GameHarness.key(GameHarness.DOWN);
		GameHarness.server.serverStatus = new int[] { 1, 0 }; // the second server is unavailable
		GameServer.Account account = GameHarness.server.accounts.get("tester");
		GameHarness.server.createRole(account, 0, 0, 0, 0, "Gone");
		GameHarness.key(GameHarness.FIRE); // login
		assertTrue("server list (state 10)", GameHarness.reachesState(10, 10000));
		assertTrue("servers listed", GameHarness.waitFor(new GameHarness.Condition() {
			public boolean holds() {
				return Game.servers.size() > 1;
			}
		}, 5000));
		dismissNotice();

		// remember: record 1 holds the name and password scrambled, and the start's check reads them back
		RecordStore store = RecordStore.openRecordStore("HTQY10006", false);
		byte[] record = store.getRecord(1);
		store.closeRecordStore();
		assertEquals("the scrambled layout's marker", 0xffff, new DataInputStream(new ByteArrayInputStream(record)).readInt());
		assertTrue("the name is not kept plain", !new String(record, "ISO-8859-1").contains("tester"));
		assertTrue("nor the password", !new String(record, "ISO-8859-1").contains("pw123"));
		LoginScreen.username = null;
		LoginScreen.password = null;
		assertTrue("the next start offers them (LoginScreen.hasCredentials)", LoginScreen.hasCredentials());
		assertEquals("tester", LoginScreen.username);
		assertEquals("pw123", LoginScreen.password);

		GameHarness.key(GameHarness.DOWN);
		GameHarness.key(GameHarness.FIRE); // the unavailable server
		assertTrue("its message 309", NoticeList.notices.contains(Game.text(309)));
		dismissNotice();
		GameHarness.key(GameHarness.UP);
		GameHarness.key(GameHarness.FIRE); // the open server
		assertTrue("character slots (reply 514)", GameHarness.waitFor(new GameHarness.Condition() {
			public boolean holds() {
				return TeamMenu.showSlots && "Gone".equals(TeamMenu.creatures[0].name);
			}
		}, 20000));
		dismissNotice();
		GameHarness.frames(10);
		GameHarness.key(GameHarness.FIRE); // the slot: its actions
		GameHarness.key(GameHarness.DOWN);
		GameHarness.key(GameHarness.FIRE); // delete: the dialog opens on its second button
		GameHarness.key(GameHarness.UP);
		GameHarness.key(GameHarness.FIRE); // yes (515)
		assertTrue("deleted, the slot list asked again", GameHarness.waitFor(new GameHarness.Condition() {
			public boolean holds() {
				return TeamMenu.showSlots && TeamMenu.creatures[0].name == null;
			}
		}, 20000));
		assertNull("the stand-in deleted it", account.roles[0]);
		dismissNotice();
		GameHarness.frames(10);
		GameHarness.key(GameHarness.FIRE); // the empty slot
		GameHarness.key(GameHarness.FIRE); // create
		GameHarness.key(GameHarness.DOWN);
		GameHarness.key(GameHarness.DOWN); // the name row
		String[] refused = { "Abcdefg", "Ab^c", "Ab c" };
		int[] messages = { 300, 301, 301 };
		for (int i = 0; i < refused.length; i++) {
			GameHarness.key(GameHarness.FIRE);
			type(refused[i]);
			GameHarness.frames(5);
			assertNull(refused[i] + " refused", TeamMenu.nameInput);
			assertTrue(refused[i] + " message", NoticeList.notices.contains(Game.text(messages[i])));
		}
	}

	@Test
	public void step3CreatedCharacterEntersTheWorld() throws Exception {
		GameHarness.key(GameHarness.FIRE);
		type("Hero");
		GameHarness.frames(5);
		assertEquals("Hero", TeamMenu.nameInput);
		GameHarness.key(GameHarness.LEFT_SOFT); // the name is checked (519), then the job list
		assertTrue("the job list", GameHarness.waitFor(new GameHarness.Condition() {
			public boolean holds() {
				return Game.jobIds.length > 0;
			}
		}, 20000));
		GameHarness.frames(10);
		GameHarness.key(GameHarness.FIRE); // the job: create (518), select (523)
		assertTrue("loading screen (state 11)", GameHarness.reachesState(11, 10000));
		assertTrue("in the world (state 22)", GameHarness.reachesState(22, 20000));
		GameHarness.frames(10);
		assertEquals("Hero", Game.player.name);
		assertTrue("the player is a world unit", BaseScreen.units.contains(Game.player));
		assertTrue("the map is loaded", Game.mapCols > 0 && Game.currentScreen != null);
		assertTrue("the stand-in's NPC, monster and other player arrive", GameHarness.waitFor(new GameHarness.Condition() {
			public boolean holds() {
				return BaseScreen.creatures.size() > 0 && BaseScreen.monsters.size() > 0 && BaseScreen.units.size() > 1;
			}
		}, 10000));
	}

	/** Types into the open input form and presses its OK command, as MicroEmulator does for a soft key. */
	static void type(String text) throws Exception {
		final DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
		assertTrue("input form shown", GameHarness.waitFor(new GameHarness.Condition() {
			public boolean holds() {
				return display.getCurrent() instanceof Form;
			}
		}, 5000));
		Form form = (Form) display.getCurrent();
		((TextField) form.get(form.size() - 1)).setString(text);
		Vector commands = display.getCurrentUI().getCommandsUI();
		for (int i = 0; i < commands.size(); i++) {
			Command c = ((CommandUI) commands.elementAt(i)).getCommand();
			if (c.getCommandType() == Command.OK) {
				display.commandAction(c, form);
			}
		}
		assertTrue("back on the game", GameHarness.waitFor(new GameHarness.Condition() {
			public boolean holds() {
				return display.getCurrent() == GameHarness.game;
			}
		}, 5000));
		GameHarness.frames(3);
	}

	/** The "connected" notice (text 1:200) takes the next confirm key. */
	static void dismissNotice() throws Exception {
		GameHarness.frames(5);
		for (int i = 0; i < 3 && !Game.isIdle(); i++) {
			GameHarness.key(GameHarness.FIRE);
		}
	}
}
