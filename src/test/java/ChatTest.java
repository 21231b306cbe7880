import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job (issue 15): from the world the chat menu (main menu item 8, menu 7) opens the chat screen (item 9, screen
 * 17). The program's own input line is the answer to a server prompt (reply 2152 opens the form, OK sends 2153);
 * the stand-in's other player echoes the line back (769) into the history with its channel.
 */
public class ChatTest {
	static boolean inHistory(int bucket, String record) {
		for (int i = 0; i < NoticeList.RING; i++) {
			String r = NoticeList.entryBuckets[bucket][i];
			if (r != null && r.indexOf(record) >= 0) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void typedLineComesBackFromTheOtherPlayer() throws Exception {
		GameHarness.enterWorld("Chat");
		GameHarness.key(GameHarness.LEFT_SOFT);
		assertEquals("the start menu (state 10) opens", 10, Game.peekState());
		for (int i = 0; i < 7; i++) {
			GameHarness.key(GameHarness.DOWN);
		}
		GameHarness.key(GameHarness.FIRE); // item 8: the chat menu (7)
		assertEquals("the chat menu is a list", 10, Game.peekState());
		GameHarness.key(GameHarness.FIRE); // item 9
		GameHarness.frames(3);
		assertEquals("the chat screen (17) opens", 17, Game.peekState());

		GameHarness.server.conn(Game.player.id).send(new GameServer.Out(2152).i32(0).i8(1).str8("Mira").str8(""));
		LoginTest.type("hello all");
		assertTrue("the line comes back from the other player on channel 1", GameHarness.waitFor(
				new GameHarness.Condition() {
					public boolean holds() {
						return inHistory(1, "^1^Mira^hello all^");
					}
				}, 5000));
		assertTrue("and stands in the whole history", inHistory(0, "^1^Mira^hello all^"));
	}
}
