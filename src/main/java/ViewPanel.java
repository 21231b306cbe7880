/*
 * Type of Game.mainPanel and Game.sidePanel, which nothing in the program reads or sets, and of
 * Game.bindPanel, the entry list of screen 47.
 */
public final class ViewPanel {
	/** Entry ids of Game.bindPanel, set and cleared by PacketHandler.handleExtraData. */
	int[] entries;

	void setEntries(int[] ids) {
		entries = ids;
	}

	void clearEntries() {
		entries = null;
	}
}
