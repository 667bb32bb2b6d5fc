package io.fenvatix.stapel2d.gui;

/** Flow layout wraps children into lines. Height of this Gadget will be
 * calculated automatically.
 */
public class FlowLayout extends Gadget {
	int space;
	
	public FlowLayout(int space,Gadget parent) {
		super(parent);
		this.space = space;
	}

	/**
	 * @return the space
	 */
	public int getSpace() {
		return space;
	}

	/**
	 * @param space the space to set
	 */
	public void setSpace(int space) {
		this.space = space;
	}
	
	@Override
	public void layout() {
		int x = 0, y = 0, h = 0;
		int maxX = 0, maxY = 0;
		for (Gadget child : children) {
			// A wrap only happens once the line holds a child (x > 0). A child wider than the
			// layout therefore gets a line of its own instead of wrapping forever.
			if (x > 0 && x + child.getWidth() > width) {
				y += h + space;
				h = 0;
				x = 0;
			}
			child.setPosition(x,y);
			x += child.getWidth() + space;
			h = Math.max(h,child.getHeight());
			
			// Subtracting the trailing space gives the real extent. For example, widths 30 and 40
			// with space 5 leave x = 75 and maxX = 70.
			maxX = Math.max(maxX,x-space);
			maxY = Math.max(maxY,y+h);
		}
		// The minimum sizes are set before super.layout(), so its bounds clamp grows this gadget
		// to fit the content.
		minWidth = maxX;
		minHeight = maxY;
		super.layout();
	}
	
}
