/*
 * Lays children side by side across its client area with fixed spacing and draws them with no
 * background of its own. Alignments other than 0 leave child shapes untouched.
 */
package info.zenromex.theotown.ui;

import io.fenvatix.stapel2d.gui.Gadget;

public class FillLineLayout extends Gadget {
	private int alignment, spacing;

	public FillLineLayout(int alignment, int spacing, int x, int y, int w, int h, Gadget parent) {
		super(x, y, w, h, parent);
		this.alignment = alignment;
		this.spacing = spacing;
	}

	@Override
	public void layout() {
		int w = getClientWidth(), h = getClientHeight();
		if (children.size() > 0)
			switch (alignment) {
			case 0: // every element has the same size
				int x = 0;
				// For example, width 101 with 3 children and spacing 5 gives sw 30 and starts at
				// 0, 35 and 70, and the last child takes 101-70=31.
				int sw = (w - (children.size() - 1) * spacing) / children.size();
				for (int i = 0; i < children.size(); i++) {
					Gadget child = children.get(i);
					child.setShape(x, 0, i == children.size() - 1 ? w - x : sw, h);
					x += sw + spacing;
				}
				break;
			}

		super.layout();
	}

	@Override
	public void draw(int x, int y) {
		drawChildren(x, y);
	}

}
