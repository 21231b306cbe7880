/**
 * Walkability of the current map in 24-pixel tiles and the path finder over it. A cell is free
 * when its byte in the cell layer equals freeValue; cells outside the map are blocked. findPath
 * is an A* search; the path is kept target first, so index getPathLength() − 1 is the start and
 * walking goes from index getPathLength() − 2 down to 0.
 */
public final class TileMap
{
    private int cols;
    private int rows;
    private byte[] cells;
    private int stepCost;
    private int diagonalCost;
    private int freeValue;
    private int directions;
    private int maxLength;
    private int[] pathCols;
    private int[] pathRows;
    private int pathLength;
    // search state, one slot per cell
    private int[] cost;
    private int[] parent;
    private byte[] state;
    private int[] open;

    private static final int[] STEP_X = { 0, 1, 0, -1, 1, 1, -1, -1 };
    private static final int[] STEP_Y = { -1, 0, 1, 0, -1, 1, 1, -1 };

    /**
     * cols × rows cells in row-major order (null: every cell free); stepCost and diagonalCost are
     * the costs of a straight and a diagonal step; directions is 4 or 8; paths longer than
     * maxLength tiles are not kept.
     */
    public void load(int cols, int rows, byte[] cells, int stepCost, int diagonalCost, int freeValue, int directions, int maxLength) {
        this.cols = cols;
        this.rows = rows;
        this.cells = cells;
        this.stepCost = stepCost;
        this.diagonalCost = diagonalCost;
        this.freeValue = freeValue;
        this.directions = directions;
        this.maxLength = maxLength;
        int count = cols * rows;
        cost = new int[count];
        parent = new int[count];
        state = new byte[count];
        open = new int[count];
        pathCols = new int[maxLength];
        pathRows = new int[maxLength];
        pathLength = 0;
    }

    public boolean isBlocked(int col, int row) {
        if (col < 0 || row < 0 || col >= cols || row >= rows) {
            return true;
        }
        int i = row * cols + col;
        return cells != null && i < cells.length && cells[i] != freeValue;
    }

    /**
     * Looks for the cheapest path from the start to a free cell at most range tiles from the
     * target; getPathLength() is 0 when there is none.
     */
    public void findPath(int startCol, int startRow, int range, int targetCol, int targetRow) {
        pathLength = 0;
        if (state == null || startCol < 0 || startRow < 0 || startCol >= cols || startRow >= rows) {
            return;
        }
        for (int i = 0; i < state.length; i++) {
            state[i] = 0;
        }
        int openCount = 0;
        int start = startRow * cols + startCol;
        cost[start] = 0;
        parent[start] = -1;
        state[start] = 1;
        open[openCount++] = start;
        int found = -1;
        while (openCount > 0) {
            // take the open cell with the lowest cost plus estimate
            int best = 0;
            int bestScore = Integer.MAX_VALUE;
            for (int k = 0; k < openCount; k++) {
                int c = open[k];
                int score = cost[c] + estimate(c % cols, c / cols, targetCol, targetRow);
                if (score < bestScore) {
                    bestScore = score;
                    best = k;
                }
            }
            int cell = open[best];
            open[best] = open[--openCount];
            state[cell] = 2;
            int col = cell % cols;
            int row = cell / cols;
            if (Math.abs(col - targetCol) <= range && Math.abs(row - targetRow) <= range) {
                found = cell;
                break;
            }
            for (int d = 0; d < directions && d < 8; d++) {
                int nc = col + STEP_X[d];
                int nr = row + STEP_Y[d];
                if (isBlocked(nc, nr)) {
                    continue;
                }
                // a diagonal step may not cut the corner of a blocked cell
                if (d >= 4 && (isBlocked(nc, row) || isBlocked(col, nr))) {
                    continue;
                }
                int next = nr * cols + nc;
                int nextCost = cost[cell] + (d >= 4 ? diagonalCost : stepCost);
                if (state[next] == 0) {
                    state[next] = 1;
                    open[openCount++] = next;
                } else if (state[next] == 2 || nextCost >= cost[next]) {
                    continue;
                }
                cost[next] = nextCost;
                parent[next] = cell;
            }
        }
        if (found == -1) {
            return;
        }
        int length = 0;
        for (int c = found; c != -1; c = parent[c]) {
            length++;
        }
        if (length > maxLength) {
            return;
        }
        int i = 0;
        for (int c = found; c != -1; c = parent[c]) {
            pathCols[i] = c % cols;
            pathRows[i] = c / cols;
            i++;
        }
        pathLength = length;
    }

    private int estimate(int col, int row, int targetCol, int targetRow) {
        int dx = Math.abs(col - targetCol);
        int dy = Math.abs(row - targetRow);
        if (directions < 8) {
            return (dx + dy) * stepCost;
        }
        int diagonal = dx < dy ? dx : dy;
        int straight = (dx > dy ? dx : dy) - diagonal;
        return diagonal * (diagonalCost < stepCost ? diagonalCost : stepCost) + straight * stepCost;
    }

    public int getPathLength() {
        return pathLength;
    }

    public int getPathCol(int index) {
        return pathCols[index];
    }

    public int getPathRow(int index) {
        return pathRows[index];
    }
}
