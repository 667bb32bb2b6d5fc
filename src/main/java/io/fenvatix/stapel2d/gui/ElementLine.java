package io.fenvatix.stapel2d.gui;

public class ElementLine extends Gadget {
	// Field(s)
	private LineLayout firstPart, secondPart, thirdPart;
	
	/**
	 * Constructor.
	 * @param alignment Alignment.
	 * @param space Space between elements.
	 * @param x Absolute X
	 * @param y Absolute Y
	 * @param width Absolute width
	 * @param height Absolute height
	 * @param parent Parent.
	 */
	public ElementLine(int alignment, int space, int x, int y, int width, int height, Gadget parent) {
		super(x,y,width,height,parent);
		// All three layouts fill this gadget and share one line. They anchor their content at the
		// start (0), middle (0.5) and end (1) of it.
		firstPart = new LineLayout(0, alignment, space, this);
		secondPart = new LineLayout(0.5f, alignment, space, this);
		thirdPart = new LineLayout(1, alignment, space, this);
		
	}
	
	/**
	 * Sets {@code omitInvisibleChildren} for all three parts.
	 * @param omit for parts
	 */
	public void setOmitInvisibleChildren(boolean omit) {
		// This does not trigger a layout; call layout() afterwards for the change to take effect.
		firstPart.setOmitInvisibleChildren(omit);
		secondPart.setOmitInvisibleChildren(omit);
		thirdPart.setOmitInvisibleChildren(omit);
	}
	
	public LineLayout getFirstPart() {
		return firstPart;
	}
	
	public LineLayout getSecondPart() {
		return secondPart;
	}
	
	public LineLayout getThirdPart() {
		return thirdPart;
	}

	@Override
	public void draw(int x, int y) {
		drawChildren(x,y);
	}
	
	/**
	 * Float each of the 3 line layouts to a value between 0 and 1.
	 * @param floatTo Value to float to between 0 and 1.
	 */
	public void setFloating(float floatTo) {
		// Each part re-lays itself out on this call.
		firstPart.setFloating(floatTo);
		secondPart.setFloating(floatTo);
		thirdPart.setFloating(floatTo);
	}

}
