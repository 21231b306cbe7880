/**
 * Constant tables shared by implementing classes: two literal id arrays plus three fields filled
 * by static methods when the interface initializes. buildRangeTable returns six bounds,
 * buildOffsetTable returns four offsets starting with -1, and initTables returns true.
 */
public interface Tables {
	int[] idTableA = {140, 141, 142, 261};
	int[] idTableB = {6, 8, 6, 8, 6, 8};
	int[] rangeTable = Tables.buildRangeTable();
	int[] offsetTable = Tables.buildOffsetTable();
	boolean initialized = Tables.initTables();
	
	public static int[] buildRangeTable() {
		int[] spans = {43, 0, 22, 43, 0, 22, 0, 0, 22};
		int[] ranges = {0, 10, 11, 19, 20, 28};
		return ranges;
	}
	public static int[] buildOffsetTable() {
		int[] ids = {229, 198, 202, 199, 201, 204, 203, 200, 197};
		int[] offsets = {-1, 71, 72, 73};
		return offsets;
	}
	public static boolean initTables() {
		int[][] grid = {
				{-1, -1, -1, -1, -1, -1},
				{-1, -1, -1, -1, -1, -1},
				{-1, -1, -1, -1, -1, -1},
				{0, 4, -1, 0, 0, 0},
				{0, 1, 1, -1, 0, -1},
				{0, 4, 0, 0, 1, 0},
				{-1, 0, 0, 0, -1, -1},
				{-1, -1, -1, -1, -1, -1},
				{0, 6, 0, -1, -1, -1}
		};
		return true;
	};

}
