/*
 * Shows timed text boxes with an arrow next to a screen point, kept in one static list. show sizes
 * each box from its wrapped line count and takes the arrow length from a canvas frame picked by
 * side. drawAll, called with a Graphics to paint on, draws every live box placed around its point
 * by side. When the timeout passes it marks the entry expired without removing it. Only null
 * entries are dropped there, and dispose removes a given popup.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Popup {
	public static final int[][] positions = {
	    {0x23, 0x2f},
	    {0x2b, 0x26},
	    {0x1c, 0xd9},
	    {0x58, 0xd9},
	    {0x68, 0xd9},
	    {0x6c, 0xd9},
	    {0x6a, 0xd9},
	    {0x69, 0xd9},
	    {0x6c, 0xd9},
	    {0x67, 0xd9},
	    {0x6c, 0xd9},
	    {0x68, 0xd9},
	    {0x13d, 0xd9},
	    {0x10a, 0x9},
	    {0x2b, 0xed}
	};
	/**
	 * Always even, since show rounds the requested width down.
	 */
	private int width;
	private int height;
	private int screenX;
	private int screenY;
	private int side;
	private String text;
	/**
	 * Set to -1 when the time runs out; drawAll skips negative values.
	 */
	private int timeoutMs;
	private long startTime;
	/**
	 * Replaced in show by the height of canvas frame 180 + side, minus 2.
	 */
	private int arrowLen = 12;
	private static Vector popups = new Vector();

	public static void show(int x, int y, int width, int side, int timeoutMs, String text) {
		Popup p;
		// Null or empty text creates no popup.
		if (text != null && text.length() > 0) {
			p = new Popup();
			// round the width down to an even number
			int evenWidth = width >> 1 << 1;
			p.screenX = x;
			p.screenY = y;
			p.width = evenWidth;
			p.side = side;
			p.timeoutMs = timeoutMs;
			p.text = text;
			p.startTime = Game.now();
			// Height is line count times (line height + 1) plus 4, then rounded down to even; 3
			// lines of 12 px give 3 * 13 + 4 = 43, stored as 42.
			p.height = MenuRenderer.wrapText(p.text, p.width - 10)[0] * (TextDraw.stringHeight(p.text) + 1) + 4;
			p.height = p.height >> 1 << 1;
			p.arrowLen = Game.canvasHost.frameHeight(180 + p.side) - 2;
			popups.addElement(p);
			new StringBuffer().append(popups.size()).append(" +POPBOX ").append(p.text).toString();
		}
	}

	/** Takes this popup off the screen. */
	public void dispose() {
		popups.removeElement(this);
	}

	public static void drawAll(Graphics graphics) {
		Popup entry;
		for (int i = 0; i < popups.size(); i++) {
			entry = (Popup)popups.elementAt(i);
			if (entry != null) {
				if (entry.timeoutMs >= 0) {
					if (entry.text != null) {
						// Compared against Game.now(), in the same units as startTime; once
						// expired the entry stays in the list but is never drawn again.
						if (Game.now() - entry.startTime > entry.timeoutMs) {
							entry.timeoutMs = -1;
						} else {
							int[] textSize = MenuRenderer.wrapText(entry.text, entry.width - 10);
							int[] anchor = new int[4];
							// Side 0 puts the box above and right of the point, 1 below and right,
							// 2 below and left, 3 above and left. Below means one arrow length
							// under the point. Any other side leaves anchor all zero, so the box
							// is drawn at the screen origin.
							switch(entry.side) {
							case 0:
								anchor[0] = entry.screenX;
								anchor[1] = entry.screenY - entry.arrowLen - entry.height;
								anchor[2] = 0;
								break;
							case 1:
								anchor[0] = entry.screenX;
								anchor[1] = entry.screenY;
								anchor[2] = entry.arrowLen;
								break;
							case 2:
								anchor[0] = entry.screenX - entry.width;
								anchor[1] = entry.screenY;
								anchor[2] = entry.arrowLen;
								break;
							case 3:
								anchor[0] = entry.screenX - entry.width;
								anchor[1] = entry.screenY - entry.arrowLen - entry.height;
								anchor[2] = 0;
							}
							int anchorX = anchor[0];
							int anchorY = anchor[1] + anchor[2];
							// A translucent fill first, then a border inset by one pixel.
							Backdrop.setFillColor(0x80000000);
							Backdrop.fillAlphaRect(graphics, anchorX, anchorY, entry.width, entry.height);
							graphics.setColor(0xf6e1a9);
							graphics.drawRect(anchorX + 1, anchorY + 1, entry.width - 3, entry.height - 3);
							int textX = anchor[0];
							int textY = anchor[1] + anchor[2];
							TextDraw.setColors(graphics, 0xf6e1a9, 0xff2c58dd, -1);
							// Text is inset 4 px from the left and 3 px from the top of the box.
							MenuRenderer.drawWrappedLines(graphics, entry.text, textSize, textX + 4, textY + 3, 0, entry.height, 0);
							// The arrow frame is drawn at the point itself, not at the box.
							Game.canvasHost.drawFrame(graphics, 180 + entry.side, entry.screenX, entry.screenY, 0);
						}
					}
				}
			} else {
				// Null entries are removed when found.
				popups.removeElementAt(i);
			}
		}

	}
}
