/**
 * Collects session counters and two small sets of ids, and formats them into a comma-separated
 * report whose fields are chosen by bits in flags. setMode stores the mode and bit mask and marks
 * the data dirty. buildReport writes the mode-1 fields and then the fields shared by modes 1 and
 * 2, while any other mode gives an empty string. reset clears the counters, the id sets, the mode
 * and the flags, but not the times or byte totals.
 */
public class StatsReport {

	public static int flags = 0;
	public static int mode;
	private static boolean ready = false;

	public static int[] counters = new int[9];
	public static long bootTime;
	private static int[] entriesA   = new int [3];
	private static int[] entriesB = new int [20];
	public static long sessionTime;
	public static boolean dirty = false;
	public static long totalReceived;
	public static long bytesSent;
	
	public StatsReport() {}


	public static void setMode(int aMode, int aFlags) {
		mode = aMode;
		flags = aFlags;
		dirty = true;
	}

	// each bit of flags selects one comma-separated value
	public static String buildReport() {
		// Fields appear in the fixed order of the checks below, each followed by a comma,
		// including the last. For example, mode 1 with flags 1 | 128 gives the total received, a
		// comma, the username and a comma.
		StringBuffer buffer = new StringBuffer(150);

		switch (mode) {
		case 1:
			if (isFlagSet(1))
				buffer.append(Long.toString(totalReceived)).append(",");
			if (isFlagSet(2))
				buffer.append("").append(",");
			if (isFlagSet(4))
				buffer.append(Integer.toString(11101)).append(",");
			if (isFlagSet(8))
				buffer.append(Integer.toString(5)).append(",");
			if (isFlagSet(16))
				buffer.append(TeamMenu.currentEntry.name).append(",");
			if (isFlagSet(32))
				buffer.append(Integer.toString(Game.accountId)).append(",");
			String ip="";
			// The address is looked up whatever the flags. If the lookup fails, the stack trace is
			// printed and ip stays empty. The finally block still appends it when bit 64 is set.
			try {
				ip = Game.board.connection.socket.getLocalAddress();
			} catch(Exception exc) {
				exc.printStackTrace();
			}
			finally {
				if (isFlagSet(64))
					buffer.append(ip+",");
			}
			break;
		case 2:
			break;
		default:
			// Modes other than 1 and 2 return before any shared field is added, so the result is
			// an empty string.
			return buffer.toString();
		}

		if (isFlagSet(128))
			buffer.append(LoginScreen.username).append(",");
		if (isFlagSet(256))
			buffer.append(Game.player == null ? "" : Game.player.name).append(",");
		if (isFlagSet(512))
			buffer.append("").append(",");
		if (isFlagSet(1024))
			buffer.append(Integer.toString(OptionsMenu.getOptionValue(0))).append(",");
		if (isFlagSet(2048))
			buffer.append(Integer.toString(OptionsMenu.getOptionValue(3))).append(",");
		if (isFlagSet(4096))
			buffer.append(Integer.toString(OptionsMenu.getOptionValue(5))).append(",");
		if (isFlagSet(8192))
			buffer.append(Integer.toString(OptionsMenu.getOptionValue(4))).append(",");
		if (isFlagSet(16384))
			buffer.append(Integer.toString(OptionsMenu.getOptionValue(6))).append(",");
		if (isFlagSet(32768))
			buffer.append(Game.player == null ? "" : Integer.toString(Game.player.level)).append(",");
		if (isFlagSet(65536))
			buffer.append(Game.player == null ? "" : Integer.toString(Game.player.rank)).append(",");
		if (isFlagSet(131072))
			buffer.append(Game.player == null ? "" : Integer.toString(Game.player.points)).append(",");
		if (isFlagSet(262144))
			buffer.append(Integer.toString(counters[0])).append(",");
		if (isFlagSet(524288))
			buffer.append(Integer.toString(counters[1])).append(",");
		if (isFlagSet(1048576))
			buffer.append(Integer.toString(counters[2])).append(",");
		if (isFlagSet(2097152))
			buffer.append(Integer.toString(counters[3])).append(",");
		// The counter bits do not follow counter order: 4194304 reads counters[5], and 16777216
		// reads counters[4].
		if (isFlagSet(4194304))
			buffer.append(Integer.toString(counters[5])).append(",");
		if (isFlagSet(8388608))
			buffer.append(Integer.toString(counters[7])).append(",");
		if (isFlagSet(16777216))
			buffer.append(Integer.toString(counters[4])).append(",");
		if (isFlagSet(33554432))
			buffer.append(Integer.toString(counters[6])).append(",");
		if (isFlagSet(67108864))
			buffer.append(Integer.toString(counters[8])).append(",");
		if (isFlagSet(134217728))
			buffer.append("0").append(",");
		if (isFlagSet(268435456))
			buffer.append(Game.player == null ? "" : Integer.toString(Game.player.gold)).append(",");
		long freeKb = Runtime.getRuntime().freeMemory()/1024;
		if (isFlagSet(536870912))
			buffer.append(Long.toString(freeKb)).append(",");
		// Reports usedCount as a percentage of 200. For example, 50 gives 50 * 100 / 200 = 25.
		if (isFlagSet(1073741824))
			buffer.append(Integer.toString(SpriteCache.usedCount * 100 / 200)).append(",");
        // 0x80000000 is the int sign bit. isFlagSet tests for a nonzero result, so the bit still
        // works.
        if (isFlagSet(0x80000000))
            buffer.append(Long.toString(bootTime+sessionTime)).append(",");
 		return buffer.toString();
	}

	/**
	 * Fills the first empty slot (0). An id equal to an entry found before that slot is ignored,
	 * and when all three slots are taken the id is dropped. Adding 0 changes nothing, because it
	 * matches the first empty slot.
	 */
	public static void addEntryA(int id) {
		for (int j = 0; j < entriesA.length; j++) {
			if (entriesA[j] == id)
				return;
			if (entriesA[j] == 0) {
				entriesA[j] = id;
				break;
			}
		}
	}
	/**
	 * Counts entries up to the first 0 slot.
	 */
	public static byte countEntriesA() {
		byte c = 0;
		for(int i=0; i<entriesA.length; i++)
			if (entriesA[i]==0)
				break;
			else
				c++;
				
		return c;
	}
		
	/**
	 * Same rules as addEntryA, with twenty slots.
	 */
	public static void addEntryB(int id) {
		for (int j = 0; j < entriesB.length; j++) {
			if (entriesB[j] == id)
				return;
			if (entriesB[j] == 0) {
				entriesB[j] = id;
				break;
			}
		}
	}

	/**
	 * Counts entries up to the first 0 slot.
	 */
	public static byte countEntriesB() {
		byte c = 0;
		for(int i=0; i<entriesB.length; i++)
			if (entriesB[i]==0)
				break;
			else
				c++;
				
		return c;
	}

	/**
	 * bootTime, sessionTime, totalReceived and bytesSent keep their values across a reset.
	 */
	public static void reset() {
		mode = 0;
		flags = 0;
		for(int i=0; i<counters.length; i++)
			counters[i] = 0;
		for (int i=0; i<entriesB.length; i++)
			entriesB[i] = 0;
		for(int i=0; i<entriesA.length; i++)
			entriesA[i] = 0;
		dirty = false;
	}
	
	/**
	 * Memory in use and free, in KB.
	 */
	public static int usedMemory() {
		// Heap in use is total memory minus free memory, divided by 1024 and truncated.
		Runtime runtime = Runtime.getRuntime();
		return (int) ((runtime.totalMemory() - runtime.freeMemory()) / 1024);
	}

	public static int freeMemory() {
		return (int) (Runtime.getRuntime().freeMemory() / 1024);
	}

	/**
	 * True when any bit of the argument is also set in flags.
	 */
	private static boolean isFlagSet(int bit) {
		if ((flags & bit) == 0)
			return false;
		else
			return true;
	}
}
