package io.fenvatix.stapel2d.util;

/**
 * Small integer math helpers.
 */
public final class MathUtil {

	private MathUtil() {
	}

	/**
	 * -1, 0 or 1 by the sign of value.
	 */
	public static int signum(int value) {
		return Integer.signum(value);
	}

	/**
	 * Whether (px, py) lies in the rectangle at (x, y) of size w × h; the left and top edges are
	 * inside, the right and bottom edges outside.
	 */
	public static boolean inRect(int px, int py, int x, int y, int w, int h) {
		// Zero or negative w or h holds no point; with x = 0 and w = 10, px runs from 0 to 9.
		return px >= x && px < x + w && py >= y && py < y + h;
	}
}
