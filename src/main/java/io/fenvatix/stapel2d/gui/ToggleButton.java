package io.fenvatix.stapel2d.gui;

/**
 * A toggle button is a button that stays pressed to indicate that it has been
 * clicked until it is released. Like the normal button, nine-patch images are
 * used to draw the appearance.
 */
public class ToggleButton extends Button {

	/** Flag indicating whether the finger is currently over the button. */
	private boolean over = false;

/**
	 * Creates a new button with the given parameters.
	 */
	public ToggleButton(int x, int y, int width, int height, Gadget parent) {
		super(x, y, width, height, parent);
	}

	/**
	 * Return whether the the button is pressed.
	 * 
	 * @return is the button pressed
	 */
	@Override
	public boolean isPressed() {
		return down;
	}

	/**
	 * Return whether the finger is currently positioned over the button.
	 * 
	 * @return is the finger over the button
	 */
	public boolean isOver() {
		return over;
	}

	/**
	 * Set the pressed state of the button.
	 * 
	 * @param pressed
	 *            new pressed state
	 */
	public void setPressed(boolean pressed) {
		this.down = pressed;
	}

	@Override
	public void draw(int x, int y) {
		boolean old = down;
		// While the finger is over the button the drawn state is inverted as a preview of the
		// toggle.
		down = isPressed() ^ over;
		super.draw(x, y);
		// The real state is restored so the preview never persists.
		down = old;
	}

	@Override
	public void onPress() {
		over = true;
	}

	@Override
	public void onRelease() {
		over = false;
	}

	@Override
	public void onClick() {
		super.onClick();
		// Toggling happens on click, which fires only after release inside the rect.
		setPressed(!isPressed());
	}

	@Override
	public void reset() {
		// Cleared before super.reset so the base reset runs on the unpressed state.
		setPressed(false);
		super.reset();
	}

}
