/**
 * One game server of the login server's list (reply 258): id, name, address, backup address and
 * load status 0..3. The list paints status through four label ids and four colours, so a status
 * outside 0..3 cannot be shown.
 */
final class RoomInfo {
	int id;
	String name;
	String host;
	int port;
	String backupHost;
	int backupPort;
	byte status;
	boolean selected;
	/** The level that reply 402 gives with the server it switches to; nothing reads it. */
	int roomLevel;

	/**
	 * Status 0 is taken as the full state, the one that refuses a connection.
	 */
	final boolean isFull() {
		return status == 0;
	}
}
