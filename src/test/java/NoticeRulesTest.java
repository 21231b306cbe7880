/*
 * Checks three display rules: the history ring keeps only the thirty newest entries, newest first;
 * timed text lasts five seconds of Game.clock; a popup is drawn only until its timeout.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The history ring, and how long timed text and popups stay. */
public class NoticeRulesTest {
	@BeforeClass
	public static void start() throws Exception {
		Rules.start();
	}

	@Test
	public void historyKeepsTheThirtyNewest() {
		// Thirty-one entries go into a ring of thirty, so line1 drops out and the list runs from
		// line31 down to line2.
		for (int i = 1; i <= 31; i++) {
			Game.addHistoryEntry("line" + i, true);
		}
		NoticeList.loadList(7, true);
		assertEquals(30, NoticeList.currentEntries.length);
		assertTrue(NoticeList.currentEntries[0].startsWith("0^7^^line31^"));
		assertTrue(NoticeList.currentEntries[29].startsWith("0^7^^line2^"));
	}

	@Test
	public void timedTextEndsAfterFiveSeconds() {
		// The clock is set by hand: 104999 is 4999 ms after showing, so the text is still active;
		// 105000 reaches 5000 ms and ends it.
		Game.clock = 100000L;
		Game.showTextBriefly("x");
		Game.clock = 104999L;
		Game.runPhase(1);
		assertTrue(Game.isTimerActive());
		Game.clock = 105000L;
		Game.runPhase(1);
		assertFalse(Game.isTimerActive());
	}

	@Test
	public void popupIsDrawnUntilItsTimeout() throws Exception {
		Popup.show(60, 100, 180, 1, 300, "x");
		assertTrue(drawsSomething());
		Thread.sleep(400);
		assertFalse(drawsSomething());
	}

	private static boolean drawsSomething() {
		Image image = Image.createImage(320, 240);
		Popup.drawAll(image.getGraphics());
		int[] pixels = new int[320 * 240];
		image.getRGB(pixels, 0, 320, 0, 0, 320, 240);
		for (int i = 0; i < pixels.length; i++) {
			// Any pixel that differs from the first counts as drawn, since an untouched image is
			// one uniform colour.
			if (pixels[i] != pixels[0]) {
				return true;
			}
		}
		return false;
	}
}
