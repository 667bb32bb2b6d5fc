package io.fenvatix.stapel2d.touch;

/**
 * The touch changes of one frame. Gadgets consume the added point and the scroll change by
 * clearing them.
 */
public class TouchUpdate {

	/**
	 * Not final: clearAddedTouchPoint sets it to null, so every reader of the added point must
	 * check for null.
	 */
	private TouchPoint added;

	private final TouchPoint removed;

	private int scrollChange;

	private final TouchPoint mousePos;

	public TouchUpdate(TouchPoint added, TouchPoint removed, int scrollChange, TouchPoint mousePos) {
		this.added = added;
		this.removed = removed;
		this.scrollChange = scrollChange;
		this.mousePos = mousePos;
	}

	public TouchPoint getAddedTouchPoint() {
		return added;
	}

	public TouchPoint getRemovedTouchPoint() {
		return removed;
	}

	/**
	 * @return wheel amount; negative when scrolling up (libGDX amountY)
	 */
	public int getScrollChange() {
		return scrollChange;
	}

	public TouchPoint getMousePos() {
		return mousePos;
	}

	/**
	 * Gadgets handled later in the same frame then see null instead of the consumed touch.
	 */
	public void clearAddedTouchPoint() {
		added = null;
	}

	public void clearScrollChnange() {
		scrollChange = 0;
	}
}
