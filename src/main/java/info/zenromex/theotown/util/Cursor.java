/*
 * Tracks a 2D position relative to a start point: moves add to x and y, and the reset methods jump
 * back to the start set by the last resetTo.
 */
package info.zenromex.theotown.util;

public class Cursor {
	
	private float x, y;
	private float startX, startY;
	
	public Cursor() {
	}
	
	public Cursor(float x, float y) {
		resetTo(x, y);
	}
	
	public void resetTo(float x, float y) {
		this.x = x;
		this.y = y;
		this.startX = x;
		this.startY = y;
	}
	
	public void move(float x, float y) {
		this.x += x;
		this.y += y;
	}

	public void moveX(float x) {
		this.x += x;
	}

	public void moveY(float y) {
		this.y += y;
	}
	
	public float getX() {
		return x;
	}
	
	public float getY() {
		return y;
	}
	
	public void resetX() {
		x = startX;
	}
	
	public void resetY() {
		y = startY;
	}
	
	public void reset() {
		x = startX;
		y = startY;
	}
	
	/**
	 * Makes the current position the new start point.
	 */
	public void resetTo() {
		resetTo(x, y);
	}
	
	public void resetTo(Cursor other) {
		resetTo(other.x, other.y);
	}
	
	@Override
	protected Cursor clone() throws CloneNotSupportedException {
		// Rebuilds the copy from the same start plus the same offset, so both the start and the
		// current position carry over.
		Cursor c = new Cursor(startX, startY);
		c.move(x - startX, y - startY);
		return c;
	}

	@Override
	public String toString() {
		return "Cursor at (" + x + "|" + y + ")";
	}

}
