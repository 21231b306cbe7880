/**
 * Reads packets from its SocketClient, yielding between reads, until the client's active flag
 * clears.
 */
final class UpdateThread extends Thread {
	private final SocketClient owner;

	UpdateThread(SocketClient client) {
		owner = client;
	}

	public final void run() {
		owner.active = true;

		while (owner.active) {
			owner.readPacket();
			Thread.yield();
		}

		owner.active = false;
	}
}
