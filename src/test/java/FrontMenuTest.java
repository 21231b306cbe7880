/*
 * Drives the front menu and the options screens of one emulator started before the class. The
 * steps run in name order and depend on one another. Step 1 registers "newbie" and step 2 leaves
 * the cursor on row 36, which step 3 fires to log in as that account. Step 4 then edits, saves and
 * reloads option data in that session. The row and selected helpers read OptionsMenu's private
 * cursor fields by reflection, so each key press can be checked against the row or option it
 * reaches.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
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
 * Job: the front menu (OptionsMenu, rows 36, 37, 13, 1, 68) by keys: 13 registers an account through input form 2,
 * 1 asks the login server for its notice (265, shown in dialog 28). The help pager and the options editor are
 * reached from the in-world system menu (menu 6: item 69 help, state 44; item 66 options, state 43): a value is
 * changed, saved through dialog 27 into record 3 and read back by the load routine the program runs at start.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FrontMenuTest {
	@BeforeClass
	public static void start() throws Exception {
		// An emptied record-store folder makes this a first start, so record 3 holds nothing from
		// earlier runs.
		GameHarness.start(GameHarness.freshRms("front"));
		GameHarness.server.account("tester", "pw123");
		assertTrue("main menu", GameHarness.reachesState(5, 20000));
	}

	/**
	 * Maps the cursor index to a row id: for example, when selectedIndex is 2 the result is
	 * menuItems[2], which is 13 in the row order named above.
	 */
	static int row() throws Exception {
		Field items = OptionsMenu.class.getDeclaredField("menuItems");
		Field index = OptionsMenu.class.getDeclaredField("selectedIndex");
		items.setAccessible(true);
		index.setAccessible(true);
		return ((int[]) items.get(null))[index.getInt(null)];
	}

	/**
	 * Returns the cursor's position in the options editor; step 4 turns it into an option number
	 * through its order table.
	 */
	static int selected() throws Exception {
		Field f = OptionsMenu.class.getDeclaredField("selectedOption");
		f.setAccessible(true);
		return f.getInt(null);
	}

	static void toRow(int id) throws Exception {
		// At most five downs are pressed, one per row of the menu. If the id is never reached, the
		// assertion below fails with its message.
		for (int i = 0; i < 5 && row() != id; i++) {
			GameHarness.key(GameHarness.DOWN);
		}
		assertEquals("cursor on row " + id, id, row());
	}

	/** Fills every field of the open input form and presses its OK command. */
	static void fill(String... texts) throws Exception {
		// MicroEmulator's display access is needed because the input form is an lcdui Form, not
		// part of the game's canvas.
		final DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
		assertTrue("input form shown", GameHarness.waitFor(new GameHarness.Condition() {
			public boolean holds() {
				return display.getCurrent() instanceof Form;
			}
		}, 5000));
		Form form = (Form) display.getCurrent();
		// The number of texts must match the form's fields exactly; registration passes four:
		// name, password, the password repeated and an empty last field.
		assertEquals("fields", texts.length, form.size());
		for (int i = 0; i < texts.length; i++) {
			((TextField) form.get(i)).setString(texts[i]);
		}
		Vector commands = display.getCurrentUI().getCommandsUI();
		for (int i = 0; i < commands.size(); i++) {
			Command c = ((CommandUI) commands.elementAt(i)).getCommand();
			// Every OK command on the form is fired; commands of any other type are skipped.
			if (c.getCommandType() == Command.OK) {
				display.commandAction(c, form);
			}
		}
		// Leaves a few frames for the game to react to the submitted form.
		GameHarness.frames(3);
	}

	@Test
	public void step1RegisterRow() throws Exception {
		toRow(13);
		GameHarness.key(GameHarness.FIRE);
		fill("newbie", "pw9", "pw9", "");
		assertTrue("the stand-in registered the account (5000)", GameHarness.waitFor(new GameHarness.Condition() {
			public boolean holds() {
				return GameHarness.server.accounts.containsKey("newbie");
			}
		}, 10000));
		// The test server must have stored the password exactly as typed.
		assertEquals("pw9", GameHarness.server.accounts.get("newbie").password);
		// The notice left up after registration is closed first, then right soft returns to the
		// main menu.
		LoginTest.dismissNotice();
		GameHarness.key(GameHarness.RIGHT_SOFT);
		assertTrue("back on the main menu", GameHarness.reachesState(5, 5000));
	}

	@Test
	public void step2NoticeRow() throws Exception {
		GameHarness.server.notice = "Maintenance at five";
		toRow(1);
		GameHarness.key(GameHarness.FIRE);
		// menuTitleB is private and is read by reflection; any reflection failure counts as not
		// yet shown, so the wait keeps polling.
		assertTrue("the notice shows in dialog 28", GameHarness.waitFor(new GameHarness.Condition() {
			public boolean holds() {
				try {
					Field title = Game.class.getDeclaredField("menuTitleB");
					title.setAccessible(true);
					return "Maintenance at five".equals(title.get(null));
				} catch (Exception e) {
					return false;
				}
			}
		}, 10000));
		GameHarness.key(GameHarness.FIRE);
		assertTrue("closed", Game.isIdle());
		// The notice is cleared so later logins are not shown it, and the cursor is left on row 36
		// for step 3.
		GameHarness.server.notice = null;
		toRow(36);
	}

	@Test
	public void step3HelpPagerInWorld() throws Exception {
		GameHarness.key(GameHarness.FIRE); // row 36: online with the name just registered
		GameHarness.fromServerList("Optn");
		assertEquals("newbie", LoginScreen.username);
		GameHarness.key(GameHarness.LEFT_SOFT);
		WorldMenuTest.choose(7);
		assertEquals("system menu", 6, WorldMenuTest.menu());
		WorldMenuTest.choose(69);
		assertEquals("help pager (state 44)", 44, Game.peekState());
		assertEquals(0, OptionsMenu.levelIndex);
		GameHarness.key(GameHarness.RIGHT);
		assertEquals("second tab", 1, OptionsMenu.levelIndex);
		GameHarness.key(GameHarness.RIGHT);
		GameHarness.key(GameHarness.RIGHT);
		// The tabs stop at index 2: two presses of right from index 1 go no further than the last
		// tab.
		assertEquals("the last tab, no wrap", 2, OptionsMenu.levelIndex);
		GameHarness.key(GameHarness.LEFT);
		assertEquals(1, OptionsMenu.levelIndex);
		GameHarness.key(GameHarness.RIGHT_SOFT);
		assertTrue("back in the plain world", GameHarness.reachesScreen(30, 2000));
	}

	@Test
	public void step4OptionsSavedAndReadBack() throws Exception {
		GameHarness.key(GameHarness.LEFT_SOFT);
		WorldMenuTest.choose(7);
		WorldMenuTest.choose(66);
		assertEquals("options editor (state 43)", 43, Game.peekState());
		assertEquals("profile 1 first", 1, OptionsMenu.currentTab);
		int before = GameConfig.optionData[1][0];
		GameHarness.key('#');
		assertEquals("# cycles to profile 2", 2, OptionsMenu.currentTab);
		// Maps the cursor index to an option number. Index 7 is option 7, so the assertion holds
		// when the cursor lands there after the greyed rows are skipped.
		int[] order = { 0, 3, 5, 1, 2, 4, 6, 7, 8, 10 };
		assertEquals("greyed rows skipped: the cursor on option 7", 7, order[selected()]);
		GameHarness.key('*');
		assertEquals("* back to profile 1", 1, OptionsMenu.currentTab);
		GameHarness.key(GameHarness.FIRE);
		// Leaving with right soft reloads record 3, so the value changed by fire just before
		// returns to before.
		GameHarness.key(GameHarness.RIGHT_SOFT); // back discards (record 3 read again)
		assertEquals("discarded", before, GameConfig.optionData[1][0]);
		assertEquals("back in the world", 30, Game.peekState());

		GameHarness.key(GameHarness.LEFT_SOFT);
		WorldMenuTest.choose(7);
		WorldMenuTest.choose(66);
		assertEquals("options editor again", 43, Game.peekState());
		GameHarness.key(GameHarness.FIRE); // the first row, option 0: its next value
		// The value wraps around the choice count: with three choices, a value of 2 becomes 0.
		int after = (before + 1) % OptionsMenu.optionChoices[0].length;
		assertEquals(after, GameConfig.optionData[1][0]);
		GameHarness.key(GameHarness.LEFT_SOFT); // save: dialog 27
		GameHarness.key(GameHarness.FIRE); // its first button (2): record 3
		assertTrue("logged out to the main menu", GameHarness.reachesState(5, 10000));
		assertEquals("the profile edited is the one in use", 1, GameConfig.currentSlot);

		RecordStore store = RecordStore.openRecordStore("HTQY10006", false);
		byte[] record = store.getRecord(3);
		store.closeRecordStore();
		// Each profile takes 11 bytes, so byte 11 is option 0 of profile index 1, the one being
		// edited.
		assertEquals("three profiles of 11", 33, record.length);
		assertEquals("the new value stored", after, record[11]);

		// The value in memory is reset first, so the check below can only pass if the load from
		// the store brings the new value back.
		GameConfig.optionData[1][0] = (byte) before;
		SaveStore.transferRecord(false, 3); // the start's load routine (Game state 0)
		assertEquals("read back", after, GameConfig.optionData[1][0]);

		// A value of 9 is written straight into the store; after reloading, getOptionValue must
		// report 0 instead.
		record[11] = 9; // out of range for option 0
		store = RecordStore.openRecordStore("HTQY10006", false);
		store.setRecord(3, record, 0, record.length);
		store.closeRecordStore();
		SaveStore.transferRecord(false, 3);
		GameConfig.currentSlot = 1;
		assertEquals("an out-of-range value reads as 0", 0, OptionsMenu.getOptionValue(0));
	}
}
