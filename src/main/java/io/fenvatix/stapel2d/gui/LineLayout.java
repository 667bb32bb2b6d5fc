package io.fenvatix.stapel2d.gui;

/** LineLayout can be used to align gadgets in vertical and horizontal lines.
 * It fills its parent, so client width and client height of the parent gadget
 * will be inherited for this gadget.
 */
public class LineLayout extends Gadget {
	private float align;
	private int alignment, space;
	private boolean omitInvisibleChildren = true;
	private boolean floating;
	private float floatTo;
	
	public LineLayout(float align, int alignment, int space, Gadget parent) {
		// super(parent) runs layout() before these fields are set. That first pass uses align 0,
		// horizontal alignment and space 0.
		super(parent);
		this.align = align;
		this.alignment = alignment;
		this.space = space;
	}

	/**
	 * @return Omit invisible gadgets when aligning.
	 */
	public boolean isOmitInvisibleChildren() {
		return omitInvisibleChildren;
	}

	/**
	 * Set omit invisible children for align.
	 * @param omitInvisibleChildren true to omit invisible.
	 */
	public void setOmitInvisibleChildren(boolean omitInvisibleChildren) {
		// This does not trigger a layout; call layout() afterwards.
		this.omitInvisibleChildren = omitInvisibleChildren;
	}

	@Override
	public void layout() {
		// The base layout runs first so this gadget's size is current before children are placed.
		super.layout();
		// Starting at -space gives n children n-1 gaps. For example, widths 30 and 40 with space 5
		// give w = 75.
		int w = -space,h = -space;
		for (int i=0; i<children.size(); i++) {
			Gadget child = children.get(i);
			if (child.isVisible() || !omitInvisibleChildren) {
				w += child.getWidth()+space;
				h += child.getHeight()+space;
			}
		}
		// Any other alignment value leaves the children where they are.
		switch (alignment) {
		case ALIGNMENT_HORIZONTAL:
			// The offset uses the full width, not the client width. For example, width 200, w 75
			// and align 0.5 give x = 62. It turns negative when the content overflows.
			int x = (int)(align*(getWidth()-w));
			for (int i=0; i<children.size(); i++) {
				Gadget child = children.get(i);
				if (child.isVisible() || !omitInvisibleChildren) {
					// When floating, the child sits at floatTo of the free client height;
					// otherwise it keeps its own y.
					child.setPosition(x, !floating?child.getY():(int)(floatTo*(getClientHeight()-child.getHeight())));
					x += child.getWidth()+space;
				}
			}
			break;
		case ALIGNMENT_VERTICAL:
			int y = (int)(align*(getHeight()-h));
			for (int i=0; i<children.size(); i++) {
				Gadget child = children.get(i);
				if (child.isVisible() || !omitInvisibleChildren) {
					child.setPosition(!floating?child.getX():(int)(floatTo*(getClientWidth()-child.getWidth())), y);
					y += child.getHeight()+space;
				}
			}
			break;
		}
	}
	
	/**
	 * Changes alignment to floating mode. Children are then placed across the line
	 * at the given value of the free space.
	 * @param floatTo Value to float to between 0 and 1.
	 */
	public void setFloating(float floatTo) {
		// Floating stays on; nothing in this class turns it off again.
		floating = true;
		this.floatTo = floatTo;
		layout();
	}
}
