import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

/**
 * Job: pay by SMS. The role menu's item 19 sends 3101; the stand-in answers with a number and a text; the client's
 * 3101 handler hands them to SmsSender, which sends them through the phone's messaging (the stubs/sms stand-in
 * records them and answers unpaid). The game link here is the stand-in's own connection handler serving one
 * role of its own making.
 */
public class SmsPayTest {
	@Test
	public void payRequestSendsTheServersNumberAndText() throws Exception {
		File rms = new File("target/rms-sms");
		rms.mkdirs();
		GameHarness.start(rms);
		assertTrue("main menu (state 5) reached", GameHarness.reachesState(5, 20000));

		GameServer server = GameHarness.server;
		GameServer.Account account = server.account("payer", "pw");
		server.createRole(account, 0, 0, 0, 0, "Payer");
		GameServer.Role role = account.roles[0];

		ServerSocket listen = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		if (Game.board == null) {
			Game.board = new PacketHandler();
		}
		Game.board.connect("socket://127.0.0.1:" + listen.getLocalPort(), true);
		Socket socket = listen.accept();
		listen.close();
		GameServer.Conn link = new GameServer.Conn(server, socket, true);
		link.account = account;
		link.role = role;
		Thread serving = new Thread(link);
		serving.setDaemon(true);
		serving.start();
		assertTrue("connected", GameHarness.waitFor(new GameHarness.Condition() {
			public boolean holds() {
				return Game.board.connection != null && Game.board.connection.isReady();
			}
		}, 5000));

		synchronized (org.microemu.cldc.sms.Connection.sent) {
			org.microemu.cldc.sms.Connection.sent.removeAllElements();
		}
		Method action = Game.class.getDeclaredMethod("handleMenuAction", int.class);
		action.setAccessible(true);
		action.invoke(null, 19); // the role menu's pay item

		assertTrue("an SMS was sent", GameHarness.waitFor(new GameHarness.Condition() {
			public boolean holds() {
				return !org.microemu.cldc.sms.Connection.sent.isEmpty();
			}
		}, 5000));
		String[] sms = (String[]) org.microemu.cldc.sms.Connection.sent.elementAt(0);
		assertEquals("to the number the server sent", "sms://10658" + (role.id % 1000), sms[0]);
		assertEquals("the text the server sent", "PAY " + role.id, sms[1]);

		GameHarness.frames(20);
		assertEquals("one message, nothing more", 1, org.microemu.cldc.sms.Connection.sent.size());
		assertEquals("the game stays where it was", 5, Game.currentState());
	}
}
