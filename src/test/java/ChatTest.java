import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Job: from the world the chat menu (main menu item 8, menu 7) opens the chat screen (item 9, screen
 * 17). The program's own input line is the answer to a server prompt (reply 2152 opens the form, OK sends 2153);
 * the stand-in's other player echoes the line back (769) into the history with its channel. What the server shows
 * by itself as the world is entered: the weather (1246, EffectLayer) and the stats report it asks for (3050,
 * answered with 3051 built by StatsReport).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ChatTest {
	@BeforeClass
	public static void enter() throws Exception {
		GameHarness.enterWorld("Chat");
	}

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
	public void a_weatherOfTheMapIsShown() throws Exception {
		final Field f = EffectLayer.class.getDeclaredField("instances");
		f.setAccessible(true);
		final Field p = EffectLayer.class.getDeclaredField("particles");
		p.setAccessible(true);
		Object rain = ((Object[]) f.get(null))[0];
		assertNotNull("the map's weather (1246) runs as the main effect layer", rain);
		final Particle[] drops = (Particle[]) p.get(rain);
		assertEquals("with the drop count the server sent", 30, drops.length);
		final int[] y0 = new int[drops.length];
		for (int i = 0; i < drops.length; i++) {
			y0[i] = drops[i].position[1];
		}
		assertTrue("the drops move (or start again) as frames are drawn", GameHarness.waitFor(new GameHarness.Condition() {
			public boolean holds() {
				try {
					Object now = ((Object[]) f.get(null))[0];
					if (now == null || p.get(now) != drops) {
						return now != null;
					}
				} catch (IllegalAccessException e) {
					throw new RuntimeException(e);
				}
				for (int i = 0; i < drops.length; i++) {
					if (drops[i].position[1] != y0[i]) {
						return true;
					}
				}
				return false;
			}
		}, 5000));
	}

	@Test
	public void b_statsReportTheServerAskedFor() throws Exception {
		final GameServer.Role role = GameHarness.server.conn(Game.player.id).role;
		assertTrue("the report (3051) came back with the account's and the player's name",
				GameHarness.waitFor(new GameHarness.Condition() {
					public boolean holds() {
						return ("tester,Chat,").equals(role.statsReport);
					}
				}, 5000));
	}

	@Test
	public void c_typedLineComesBackFromTheOtherPlayer() throws Exception {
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

	@Test
	public void d_reportWithNoPlayerKeepsEachFieldInPlace() throws Exception {
		Backdrop.pause(); // no frame sends the report meanwhile
		GameHarness.frames(2);
		Battle player = Game.player;
		Game.player = null; // as on the main menu or while the server is changed
		try {
			StatsReport.setMode(2, 128 | 256 | 512);
			assertEquals("the name's field stays empty with its comma", "tester,,,", StatsReport.buildReport());
			StatsReport.setMode(2, 128 | 32768 | 65536 | 131072 | 268435456);
			assertEquals("level, rank, score and gold stay empty", "tester,,,,,", StatsReport.buildReport());
		} finally {
			Game.player = player;
			StatsReport.reset();
			GameHarness.game.resume();
		}
	}
}
