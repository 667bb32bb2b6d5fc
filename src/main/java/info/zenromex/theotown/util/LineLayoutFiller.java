/*
 * Lays gadgets out in rows inside a parent. Gadgets queue through the add methods, and
 * finalizeLine places the queued ones in one row at startY, moves startY down and empties the
 * queue. Gadgets whose target size is positive get that width; the rest share what remains. Target
 * sizes are never cleared, so they apply by index to every later line too.
 */
package info.zenromex.theotown.util;

import info.zenromex.theotown.ui.IconButton;

import io.fenvatix.stapel2d.gui.Gadget;
import io.fenvatix.stapel2d.gui.Label;
import io.fenvatix.stapel2d.util.Getter;
import io.fenvatix.stapel2d.util.IntList;

import java.util.ArrayList;
import java.util.List;

public class LineLayoutFiller {
	private Gadget parent;
	private int startX, startY;
	private int spacing;
	private int lineWidth, lineHeight;

	private List<Gadget> gadgets;
	private IntList targetSizes;

	public LineLayoutFiller(int lineHeight, int spacing, Gadget parent) {
		this.gadgets = new ArrayList<Gadget>();
		this.targetSizes = new IntList();
		this.parent = parent;
		this.lineHeight = lineHeight;
		// Defaults to the parent's client width as it was at construction.
		this.lineWidth = parent.getClientWidth();
		this.spacing = spacing;
	}

	public void setStart(int x, int y) {
		this.startX = x;
		this.startY = y;
	}

	public void setLineWidth(int width) {
		this.lineWidth = width;
	}

	public void setLineHeight(int height) {
		this.lineHeight = height;
	}

	public int getX() {
		return startX;
	}

	public int getY() {
		return startY;
	}

	/**
	 * Client height left below the current row start.
	 */
	public int getVerticalSpace() {
		return parent.getClientHeight() - startY;
	}

	public void addGadget(Gadget gadget) {
		gadgets.add(gadget);
	}

	public Label addLabel(String text) {
		Label lbl = new Label(text, 0, 0, 0, 0, parent);
		lbl.setAlignment(0, 0.5f);
		lbl.setPadding(2);
		addGadget(lbl);
		return lbl;
	}

	public IconButton addButton(final int icon, final String text, final Runnable onClick) {
		return addButton(icon, text, onClick, null);
	}
	
	public IconButton addButton(final int icon, final String text, final Runnable onClick, final Getter<Boolean> isVisible) {
		// The callback runs after the button's own click handling; the button is visible only when
		// the getter, if given, returns true and the base visibility holds.
		IconButton cmd = new IconButton(icon, text, 0, 0, 0, 0, parent) {
			@Override
			protected void onClick() {
				super.onClick();
				onClick.run();
			}
			
			@Override
			public boolean isVisible() {
				return (isVisible == null || isVisible.get()) && super.isVisible();
			}
		};
		addGadget(cmd);
		return cmd;
	}

	/**
	 * Padding with 0 marks the skipped indexes as dynamic.
	 */
	public void setTargetSize(int idx, int size) {
		while (targetSizes.size() < idx + 1) {
			targetSizes.add(0);
		}
		targetSizes.set(idx, size);
	}

	public void finalizeLine() {
		finalizeLine(2);
	}

	public void finalizeLine(int space) {
		int fixedWidth = 0, dynamicCount = 0;
		for (int i = 0; i < gadgets.size(); i++) {
			// Sizes of 0 or less are dynamic; one spacing is counted between each pair of
			// neighbouring gadgets.
			int size = targetSizes.size() > i ? targetSizes.get(i) : 0;
			if (size > 0) {
				fixedWidth += size;
			} else {
				dynamicCount++;
			}
			if (i > 0) {
				fixedWidth += spacing;
			}
		}

		int dynamicWidth = lineWidth - fixedWidth;
		int x = startX;
		int unprocessedDynamics = dynamicCount;
		for (int i = 0; i < gadgets.size(); i++) {
			Gadget gadget = gadgets.get(i);
			int size = targetSizes.size() > i ? targetSizes.get(i) : 0;
			int w;
			if (size <= 0) {
				// E.g. 100 pixels over 3 dynamic gadgets: the first two get (100+2)/3 = 34, the
				// last 100 - 2*102/3 = 32.
				if (unprocessedDynamics > 1) {
					// using integer arithmetic here, while ensuring the
					// division rounds up rather than down
					w = (dynamicWidth + dynamicCount - 1) / dynamicCount;
				} else {
					// the last dynamic gadget takes the remaining width
					w = dynamicWidth - (dynamicCount - 1) * (dynamicWidth + dynamicCount - 1) / dynamicCount;
				}
				unprocessedDynamics--;
			} else {
				w = size;
			}

			gadget.setShape(x, startY, w, lineHeight);
			x += w + spacing;
		}
		gadgets.clear();
		// finalizeLine() uses a gap of 2.
		startY += lineHeight + space;
	}
}
