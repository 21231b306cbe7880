/*
 * The result view Game opens for menu entry 46 (player status 1 or 2) after sending request
 * 3006 with code 408, just before it returns to the plain world (state 30).
 */
public final class ResultView {
	/** Nothing is named for the view's content, so opening it changes nothing. */
	public static void open() {
	}
}
