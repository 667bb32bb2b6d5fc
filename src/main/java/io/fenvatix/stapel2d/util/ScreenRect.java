package io.fenvatix.stapel2d.util;

/**
 * A mutable screen rectangle in pixels. Instances are shared, so changes are seen by every
 * holder.
 */
public class ScreenRect {

	/**
	 * Position is fixed after construction; only width and height change, in place for every
	 * holder.
	 */
	private int x, y, width, height;

	public ScreenRect(int x, int y, int width, int height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	/**
	 * Whether (px, py) lies inside; the left and top edges are inside, the right and bottom edges
	 * outside.
	 */
	public boolean contains(int px, int py) {
		// A zero width or height contains no point.
		return MathUtil.inRect(px, py, x, y, width, height);
	}
}
