import java.io.File;
import java.io.FileWriter;

import org.microemu.app.Headless;

/**
 * Starts the game the way a phone does (MicroEmulator running CMidlet, 320x240) against the server stand-in,
 * and drives it through its own key handlers and frames. One emulator per test JVM.
 */
final class GameHarness {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

	static GameServer server;
	static Game game;

	interface Condition {
		boolean holds();
	}

	/** Starts the server stand-in and the MIDlet; rms is the record-store folder (kept across starts). */
	static void start(File rms) throws Exception {
		server = new GameServer(0, 0);
		server.start();
		File jad = File.createTempFile("game", ".jad");
		jad.deleteOnExit();
		FileWriter out = new FileWriter(jad);
		out.write("MIDlet-1: Game, , CMidlet\nMIDlet-Name: Game\nMIDlet-Vendor: Game\nMIDlet-Version: 1.11.0\n"
				+ "Login-Server: socket://127.0.0.1:" + server.getLoginPort() + "\n");
		out.close();
		Headless.main(new String[] { "--appclassloader", "system", "--rms", rms.getPath(),
				"--resizableDevice", "320", "240", "--propertiesjad", jad.getPath(), "CMidlet" });
		waitFor(new Condition() {
			public boolean holds() {
				return CMidlet.s_game != null;
			}
		}, 10000);
		game = CMidlet.s_game;
	}

	static boolean waitFor(Condition c, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			if (c.holds()) {
				return true;
			}
			Thread.sleep(20);
		}
		return c.holds();
	}

	/** Waits until the game has run n more frames (or, with the frames stopped, about as long). */
	static void frames(int n) throws InterruptedException {
		final int target = Game.frameNumber + n;
		waitFor(new Condition() {
			public boolean holds() {
				return Game.frameNumber - target >= 0;
			}
		}, 200L * n + 500);
	}

	/** Presses and releases a key, leaving the game a few frames to see each edge. */
	static void key(int code) throws InterruptedException {
		game.keyPressed(code);
		frames(3);
		game.keyReleased(code);
		frames(3);
	}

	static void must(boolean reached, String what) {
		if (!reached) {
			throw new IllegalStateException(what + " was not reached; state " + Game.currentState());
		}
	}

	/** The record-store folder target/rms-name, emptied, so the start is a first start. */
	static File freshRms(String name) {
		File rms = new File("target/rms-" + name);
		rms.mkdirs();
		File[] old = rms.listFiles();
		for (int i = 0; old != null && i < old.length; i++) {
			old[i].delete();
		}
		return rms;
	}

	/** Waits until the screen on top of the world's screen stack is the given one. */
	static boolean reachesScreen(final int screen, long millis) throws InterruptedException {
		return waitFor(new Condition() {
			public boolean holds() {
				return Game.peekState() == screen;
			}
		}, millis);
	}

	static boolean reachesState(final int state, long millis) throws InterruptedException {
		return waitFor(new Condition() {
			public boolean holds() {
				return Game.currentState() == state;
			}
		}, millis);
	}

	/** Starts the game and goes the user's way into the world: log in, pick the server, create a character. */
	static void enterWorld(String name) throws Exception {
		start(freshRms(name));
		server.account("tester", "pw123");
		fromMainMenu(name);
	}

	/** From the main menu (the cursor on its first row): log in as tester, pick the server, create name. */
	static void fromMainMenu(String name) throws Exception {
		must(reachesState(5, 20000), "the main menu (state 5)");
		key(FIRE);
		must(reachesState(9, 10000), "the login screen (state 9)");
		key(FIRE);
		LoginTest.type("tester");
		key(DOWN);
		key(FIRE);
		LoginTest.type("pw123");
		key(DOWN);
		key(DOWN);
		key(FIRE);
		fromServerList(name);
	}

	/** From the server list (state 10): pick the server, create name in the first slot and enter the world. */
	static void fromServerList(String name) throws Exception {
		toSlots();
		key(FIRE);
		key(FIRE);
		key(DOWN);
		key(DOWN);
		key(FIRE);
		LoginTest.type(name);
		key(LEFT_SOFT);
		must(waitFor(new Condition() {
			public boolean holds() {
				return Game.jobIds.length > 0;
			}
		}, 20000), "the job list (reply 519)");
		frames(10);
		key(FIRE);
		must(reachesState(22, 30000), "the world (state 22)");
		frames(10);
	}

	/** From the server list (state 10): pick the server and wait for the character slots. */
	static void toSlots() throws Exception {
		must(reachesState(10, 20000), "the server list (state 10)");
		must(waitFor(new Condition() {
			public boolean holds() {
				return Game.servers.size() > 0;
			}
		}, 10000), "the server list's entries");
		LoginTest.dismissNotice();
		key(FIRE);
		must(waitFor(new Condition() {
			public boolean holds() {
				return TeamMenu.showSlots;
			}
		}, 20000), "the character slots (reply 514)");
		LoginTest.dismissNotice();
		frames(10);
	}

	/** In the world: log out through the options editor's save (item 66, dialog 27) to the main menu. */
	static void logOut() throws Exception {
		BagMailTest.toMainMenu();
		WorldMenuTest.choose(7);
		WorldMenuTest.choose(66);
		key(LEFT_SOFT); // save: dialog 27
		key(FIRE); // its first button logs out
		must(reachesState(5, 20000), "the main menu");
	}

	/** From the main menu: log in again with the names kept and enter the role in the first slot. */
	static void logIn() throws Exception {
		key(FIRE);
		toSlots();
		key(FIRE); // the role's slot
		key(FIRE); // enter
		must(reachesState(22, 30000), "the world");
	}
}
