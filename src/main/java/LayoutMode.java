/*
 * The screen layout of this build. Game's message box (state 1) is placed at (65,67) over the
 * background image unless the layout is full screen.
 */
public final class LayoutMode {
	/** The 320x240 build shows the windowed layout. */
	public static boolean isFullScreen() {
		return false;
	}
}
