package io.fenvatix.stapel2d.gui;

/**
 * A panel is the most simple container for gadgets. It simply displays its image and puts gadgets on top of its 
 * internal coordinates.
 */
public class Panel extends SensitiveGadget {

	/**
	 * Constructs a panel container at the given coordinates and with the given size. It will support touch input.
	 */
	public Panel(int x, int y, int width, int height, Gadget parent) {
		super(x, y, width, height, parent);
	}
	
	@Override
	public void draw(int x, int y) {
		// Background is drawn before the children so they appear on top.
		drawNinePatch(x, y, skin.npPanel);
		drawChildren(x, y);
	}

}
