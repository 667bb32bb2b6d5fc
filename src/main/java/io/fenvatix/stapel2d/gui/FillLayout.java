package io.fenvatix.stapel2d.gui;

/**
 * Fill layout gives all of its children its own shape. Fill layout itself
 * always resizes to parent.
 */
public class FillLayout extends Gadget {

	/**
	 * Constructor.
	 * @param parent Parent of this gadget.
	 */
	public FillLayout(Gadget parent) {
		super(parent);
	}
	
	public void layout() {
		super.layout();
		for (Gadget child : children) {
			// This layout fills its parent, so getX() and getY() are 0 here and every child covers
			// the whole area.
			child.setShape(getX(),getY(),getWidth(),getHeight());
		}
	}

}
