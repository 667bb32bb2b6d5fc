package info.zenromex.theotown.util;

public class Functions {

	private Functions() {
	}

	/**
	 * <p>Maps [0,1] to [0,1]<br>
	 * <code><ul>
	 * <li>0 => 0</li>
	 * <li>0.5 => 0.5625</li>
	 * <li>1 => 1</li>
	 * </ul></code></p>
	 */
	public static float interpolate(float t) {
		// t^4 + 4t^2(1-t); e.g. 0.5 gives 0.0625 + 0.5 = 0.5625.
		float m = t * t;
		return m * m + (1 - t) * 4 * m;
	}

	public static int castToIntClamped(long value) {
		// Saturates instead of wrapping, e.g. 3e9 gives Integer.MAX_VALUE.
		return (int) Math.min(Math.max(value, Integer.MIN_VALUE), Integer.MAX_VALUE);
	}
}
