package info.zenromex.theotown.map;

/**
 * Static helpers for directions stored as int bit masks: 1 = +x, 2 = +y, 4 = -x, 8 = -y. A set of
 * directions is the OR of its bits; the index of a direction is its bit number 0-3.
 */
public final class Direction {

	public static int differenceX(int dir) {
		// Only a single direction gives a nonzero step; masks with several bits give 0.
		return dir == 1 ? 1 : (dir == 4 ? -1 : 0);
	}

	public static int differenceY(int dir) {
		return dir == 2 ? 1 : (dir == 8 ? -1 : 0);
	}

	/**
	 * True if dir and dirs share at least one direction.
	 */
	public static boolean isIn(int dir, int dirs) {
		return (dirs & dir) != 0;
	}

	/**
	 * Rotates a mask by steps quarter turns in the sense the view rotation uses (see
	 * City.originalToRotatedX/Y): +x becomes -y, +y becomes +x, so each bit moves one place down.
	 */
	public static int rotateCW(int dirs, int steps) {
		// Masking lets negative steps work, e.g. -1 becomes 3.
		steps &= 3;
		dirs &= 15;
		// E.g. +x (1) by one step: 1 >> 1 is 0 and 1 << 3 is 8, which is -y.
		return ((dirs >> steps) | (dirs << (4 - steps))) & 15;
	}

	/**
	 * Inverse of rotateCW: +x becomes +y.
	 */
	public static int rotateCCW(int dirs, int steps) {
		return rotateCW(dirs, -steps);
	}

	public static int turnCW(int dir) {
		return rotateCW(dir, 1);
	}

	public static int turnCCW(int dir) {
		return rotateCW(dir, 3);
	}

	public static int opposite(int dirs) {
		return rotateCW(dirs, 2);
	}

	public static int axis(int dir) {
		return dir | opposite(dir);
	}

	/**
	 * Index of the lowest direction in the mask; 0 for an empty mask.
	 */
	public static int toIndex(int dir) {
		// Numbers above 3 wrap, e.g. 0 gives 32 trailing zeros and 32 & 3 is 0.
		return Integer.numberOfTrailingZeros(dir) & 3;
	}

	public static int fromIndex(int index) {
		// The index wraps, e.g. 5 gives 2 (+y).
		return 1 << (index & 3);
	}

	/**
	 * Direction along the dominant axis of the delta (x wins a tie); 0 for no delta.
	 */
	public static int fromDifferential(int dx, int dy) {
		if (Math.abs(dx) >= Math.abs(dy))
			return dx > 0 ? 1 : (dx < 0 ? 4 : 0);
		// Reached only when |dy| > |dx|, so dy is never 0 here.
		return dy > 0 ? 2 : 8;
	}

	public static int countDirections(int dirs) {
		return Integer.bitCount(dirs & 15);
	}

	public static int union(int a, int b) {
		return a | b;
	}

	public static int cut(int a, int b) {
		return a & b;
	}

	public static int inverse(int dirs) {
		// E.g. +x | +y (3) becomes -x | -y (12).
		return ~dirs & 15;
	}

	public static boolean isSymmetric(int dirs) {
		// True for 0, 15 and straight pairs such as +x | -x (5).
		return dirs == opposite(dirs);
	}

	/**
	 * Exactly two directions that are not opposite to each other.
	 */
	public static boolean isBend(int dirs) {
		return countDirections(dirs) == 2 && !isSymmetric(dirs);
	}

	private Direction() {}
}
