import java.io.DataInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * For the rule tests: the game started to its main menu (string tables loaded), then its frame loop
 * stopped, so a test runs the program's own handlers on its own thread with Game.clock and the keys
 * as it sets them.
 */
final class Rules {
	static void start() throws Exception {
		File rms = new File("target/rms-rules");
		rms.mkdirs();
		GameHarness.start(rms);
		if (!GameHarness.reachesState(5, 20000)) {
			throw new AssertionError("main menu not reached");
		}
		Backdrop.pause();
		GameHarness.frames(5);
	}

	/** One update with keys down, as runFrame hands them on in Game.keyMask. */
	static void press(int mask, Runnable update) {
		Game.keyMask = mask;
		update.run();
		Game.keyMask = 0;
	}

	/** The newest floating notice (showMessage, showAlert, showNotice), or null; the notices are cleared. */
	static String notice() {
		String text = NoticeList.notices.isEmpty() ? null : (String) NoticeList.notices.lastElement();
		NoticeList.notices.removeAllElements();
		NoticeList.noticeEnds.removeAllElements();
		return text;
	}

	static Object get(Class<?> c, String name) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(null);
	}

	static void set(Class<?> c, String name, Object value) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}

	/** Calls a (private) static method of the program by name and argument count. */
	static Object call(Class<?> c, String name, Object... args) throws Throwable {
		for (Method m : c.getDeclaredMethods()) {
			if (m.getName().equals(name) && m.getParameterCount() == args.length) {
				m.setAccessible(true);
				try {
					return m.invoke(null, args);
				} catch (InvocationTargetException e) {
					throw e.getCause();
				}
			}
		}
		throw new NoSuchMethodException(name);
	}

	/** Game.board connected to a socket of the test's own, which plays the server. */
	static final class Wire {
		final Socket socket;

		Wire() throws Exception {
			ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
			server.setSoTimeout(5000);
			Game.board = new PacketHandler();
			Game.board.openConnection("socket://127.0.0.1:" + server.getLocalPort(), false, null);
			socket = server.accept();
			server.close();
			socket.setSoTimeout(5000);
			GameHarness.waitFor(() -> Game.board.connection.state == 2, 5000);
		}

		/** The body of the next packet the client sends with this command. */
		ByteBuffer next(int command) throws Exception {
			DataInputStream in = new DataInputStream(socket.getInputStream());
			while (true) {
				byte[] head = new byte[4];
				in.readFully(head);
				ByteBuffer h = ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN);
				byte[] body = new byte[(h.getShort() & 0xffff) - 4];
				in.readFully(body);
				if (h.getShort() == command) {
					return ByteBuffer.wrap(body).order(ByteOrder.LITTLE_ENDIAN);
				}
			}
		}

		/** Sends the client a packet as the server would, and lets Game.board read it. */
		void send(int command, ByteBuffer body) throws Exception {
			ByteBuffer p = ByteBuffer.allocate(body.position() + 4).order(ByteOrder.LITTLE_ENDIAN);
			p.putShort((short) p.capacity()).putShort((short) command).put(body.array(), 0, body.position());
			socket.getOutputStream().write(p.array());
			GameHarness.frames(5);
			Game.board.update();
		}
	}
}
