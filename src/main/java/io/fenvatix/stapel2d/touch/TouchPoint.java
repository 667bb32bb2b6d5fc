package io.fenvatix.stapel2d.touch;

/**
 * A finger or mouse button that is down, in screen pixels with y pointing down. The same object
 * lives from touch-down to release, so points are compared by identity.
 */
public class TouchPoint {

	/**
	 * y grows downward, so a positive getYSpeed means the point moves down the screen.
	 */
	protected float x, y;

	protected boolean primary;

	/** Position at touch-down and at the previous frame. */
	float firstX, firstY, lastX, lastY;

	long timestamp;

	/** Cleared one frame after the release, or on flush. */
	boolean valid = true;

	/**
	 * The mapper's mouse-used flag as it stood at touch-down.
	 */
	boolean mouse;

	int button;

	public float getX() {
		return x;
	}

	public float getY() {
		return y;
	}

	public float getFirstX() {
		return firstX;
	}

	public float getFirstY() {
		return firstY;
	}

	/**
	 * @return movement since the previous frame, in pixels
	 */
	public float getXSpeed() {
		return x - lastX;
	}

	public float getYSpeed() {
		return y - lastY;
	}

	/**
	 * @return time of touch-down in ms
	 */
	public long getTimestamp() {
		return timestamp;
	}

	/**
	 * @return whether this is the first finger (pointer 0)
	 */
	public boolean isPrimary() {
		return primary;
	}

	public boolean isValid() {
		return valid;
	}

	public boolean isMouse() {
		return mouse;
	}

	/**
	 * @return the libGDX button, e.g. 0 for left and 1 for right
	 */
	public int getButton() {
		return button;
	}
}
