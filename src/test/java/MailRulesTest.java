import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.BeforeClass;
import org.junit.Test;

/** The compose form's send key refuses a mail in the order of its checks; the offer limit is the one packet 2710 sets. */
public class MailRulesTest {
	@BeforeClass
	public static void start() throws Exception {
		Rules.start();
	}

	@Test
	public void sendIsRefusedInOrder() throws Exception {
		Rules.Wire wire = new Rules.Wire();
		InventoryScreen.resetState();
		assertEquals("the limit before the server sets one", 1000, Skill.limit);
		wire.send(2710, java.nio.ByteBuffer.allocate(4).order(java.nio.ByteOrder.LITTLE_ENDIAN).putInt(100)); // the server's offer limit
		InventoryScreen.offerCount = 101;
		InventoryScreen.demandCount = 5;
		assertEquals("no recipient", "1:350", send());
		InventoryScreen.selectedName = "Mira";
		assertEquals("no body", "1:351", send());
		InventoryScreen.wrappedLines = new String[] { "hello" };
		assertEquals("offer above the limit", "1:352", send());
		InventoryScreen.offerCount = 100;
		assertEquals("gold both given and asked", "1:353", send());
		InventoryScreen.demandCount = 0;
		assertNull(send());
		assertEquals("Mira".length(), wire.next(2400).getInt());
	}

	/** The trade grid (screen 3): a whole stack moved (1075) onto the same goods in the offer grid leaves the own grid. */
	@Test
	public void wholeStackOntoOfferedGoodsLeavesTheOwnGrid() throws Exception {
		Rules.Wire wire = new Rules.Wire();
		int screen = Game.screenId;
		Game.screenId = 3;
		Game.ownGrid = new ItemGrid(0, 10, 0);
		Game.offerGrid = new ItemGrid(0, 10, 0);
		Actor2 own = new Actor2(), offered = new Actor2();
		own.itemId = offered.itemId = 201;
		own.count = 2;
		offered.count = 1;
		own.maxCount = offered.maxCount = 10;
		Game.ownGrid.addGoods(own, 4);
		Game.offerGrid.addGoods(offered, 0);
		wire.send(1075, java.nio.ByteBuffer.allocate(9).order(java.nio.ByteOrder.LITTLE_ENDIAN).put((byte) 0).putInt(201).put((byte) 2)
				.put((byte) 4).put((byte) 0).put((byte) 0));
		Game.screenId = screen;
		assertEquals("the offered stack", 3, offered.count);
		assertNull("the own slot is empty", Game.ownGrid.getGoods(4));
	}

	/** The send key (left soft key) on the compose form; the alert it shows, if any. */
	private static String send() {
		Rules.press(131072, InventoryScreen::handleComposeKeys);
		return Rules.notice();
	}
}
