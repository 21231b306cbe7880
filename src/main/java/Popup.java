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
	private int width;
	private int height;
	private int screenX;
	private int screenY;
	private int side;
	private String text;
	private int timeoutMs;
	private long startTime;
	private int arrowLen = 12;
	private static Vector popups = new Vector();

	/**
	 * Ignores null or empty text. Height is the wrapped line count times the line height plus 1,
	 * plus 4, rounded down to even. The arrow length comes from the side's UI frame.
	 */
	public static void show(int x, int y, int width, int side, int timeoutMs, String text) {
		Popup p;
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
			p.height = SliderRenderer.wrapText(p.text, p.width - 10)[0] * (TextDraw.textHeight(p.text) + 1) + 4;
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

	/**
	 * A popup past its timeout gets timeoutMs -1 and is skipped from then on, but it stays in the
	 * list. Only null entries are removed, which shifts the next entry into index i, so that entry
	 * is skipped this pass.
	 */
	public static void drawAll(Graphics graphics) {
		Popup entry;
		for (int i = 0; i < popups.size(); i++) {
			entry = (Popup)popups.elementAt(i);
			if (entry != null) {
				if (entry.timeoutMs >= 0) {
					Popup p = entry;
					if (entry.text != null) {
						if (Game.now() - p.startTime > p.timeoutMs) {
							p.timeoutMs = -1;
						} else {
							int[] textSize = SliderRenderer.wrapText(p.text, p.width - 10);
							Popup shape = entry;
							int[] anchor = new int[4];
							// Sides 0 and 3 put the box above the anchor point, and 1 and 2 below
							// it past the arrow. Sides 2 and 3 extend it to the left. Any other
							// side leaves the box at 0,0.
							switch(shape.side) {
							case 0:
								anchor[0] = shape.screenX;
								anchor[1] = shape.screenY - shape.arrowLen - shape.height;
								anchor[2] = 0;
								break;
							case 1:
								anchor[0] = shape.screenX;
								anchor[1] = shape.screenY;
								anchor[2] = shape.arrowLen;
								break;
							case 2:
								anchor[0] = shape.screenX - shape.width;
								anchor[1] = shape.screenY;
								anchor[2] = shape.arrowLen;
								break;
							case 3:
								anchor[0] = shape.screenX - shape.width;
								anchor[1] = shape.screenY - shape.arrowLen - shape.height;
								anchor[2] = 0;
							}
							int[] anchorCopy = anchor;
							int anchorX = anchorCopy[0];
							int anchorY = anchorCopy[1] + anchorCopy[2];
							int boxX = anchorX;
							Graphics graphics2 = graphics;
							Popup box = entry;
							Backdrop.setFillColor(0x80000000);
							Backdrop.fillAlphaRect(graphics2, boxX, anchorY, box.width, box.height);
							graphics2.setColor(0xf6e1a9);
							graphics2.drawRect(boxX + 1, anchorY + 1, box.width - 3, box.height - 3);
							int textX = anchorCopy[0];
							int textY = anchorCopy[1] + anchorCopy[2];
							int[] textSizeCopy = textSize;
							int textYCopy = textY;
							int textXCopy = textX;
							Graphics graphics3 = graphics;
							Popup text = entry;
							TextDraw.setColors(graphics3, 0xf6e1a9, 0xff2c58dd, -1);
							SliderRenderer.drawWrapped(graphics3, text.text, textSizeCopy, textXCopy + 4, textYCopy + 3, 0, text.height, 0);
							Graphics graphics4 = graphics;
							Popup icon = entry;
							Game.canvasHost.drawFrame(graphics4, 180 + icon.side, icon.screenX, icon.screenY, 0);
						}
					}
				}
			} else {
				popups.removeElementAt(i);
			}
		}

	}
}
