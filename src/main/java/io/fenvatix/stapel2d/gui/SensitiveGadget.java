package io.fenvatix.stapel2d.gui;

import io.fenvatix.stapel2d.touch.TouchPoint;
import io.fenvatix.stapel2d.touch.TouchUpdate;

/**
 * A sensitive gadget supports touch/click functions. This class gives access
 * to the currently possessing touch point in the protected member variable 'tp'.<br>
 */
public abstract class SensitiveGadget extends Gadget {

	/** Current touchpoint that acts on this panel. */
	protected TouchPoint tp = null;
	
	/** Flag whether the gadget acts as a greedy one (will not respect system touch point ID). */
	private boolean greedy;

	/** Flag indicating, if the gadget is touchthrough. */
    private boolean touchthrough;

    protected SensitiveGadget(Gadget parent) {
        super(parent);
    }

	protected SensitiveGadget(int x, int y, int width, int height, Gadget parent) {
        super(x, y, width, height, parent);
	}

	/**
	 * Sets the greedyness flag. If a gadget is set greedy, it will take the added touch point
	 * even if one of its children has already consumed it.
	 * 
	 * @param greedy greedy flag 
	 */
	public void setGreedy(boolean greedy) {
		this.greedy = greedy;
	}
	
	/**
	 * @param touchthrough the touchthrough to set
	 */
	public void setTouchthrough(boolean touchthrough) {
		this.touchthrough = touchthrough;
	}
	
	@Override
    public void updateTouchInput(TouchUpdate tpUpdate) {
		// A touch point that became invalid is released without a click.
		if (tp != null && !tp.isValid()) {
			onRelease();
			tp = null;
		}

		int scroll = tpUpdate.getScrollChange();
		// Scroll input is forwarded to children only when no touch is added or removed in the same
		// update.
		if (scroll != 0 && tpUpdate.getAddedTouchPoint() == null && tpUpdate.getRemovedTouchPoint() == null) { // TODO proper differentiation must be done!
            TouchPoint mousePos = tpUpdate.getMousePos();
            if (mousePos != null && rect.contains((int) mousePos.getX(), (int) mousePos.getY())) {
                // First try children tp. Note that we do not have to exclude touched children as greedy here.
                for (int i = children.size() - 1; i >= 0; i--) { // it is more likely to touch the upper gadget, so start from front to back
                    Gadget child = children.get(i);
                    if (child.visible) {
						child.updateTouchInput(tpUpdate);
                    }
                }
			}
		}

        TouchPoint originalTP = tpUpdate.getAddedTouchPoint();
        // Children get the new touch first, topmost first; whatever they leave in the update is
        // what this gadget can claim.
        if (originalTP != null && rect.contains((int) originalTP.getX(), (int) originalTP.getY())) {
			for (int i = children.size() - 1; i >= 0; i--) { // it is more likely to touch the upper gadget, so start from front to back
                Gadget child = children.get(i);
				if (child.visible) {
					child.updateTouchInput(tpUpdate);
				}
			}
            TouchPoint chosenTP = tpUpdate.getAddedTouchPoint();
			// If object is in greedy mode, restore the original TouchPoint. This TouchPoint could have
			// been removed by a children, so we cannot trust the event history. But still, the intention
			// should have been to cling the touch point to this gadget.
			if (greedy) {
				chosenTP = originalTP;
			}

			// Holds at most one point; it must be primary and only taken when none is held.
			if (tp == null && chosenTP != null && chosenTP.isPrimary()) {
				tp = chosenTP;
				onPress(); 
			}

			// Consuming the added point stops gadgets handled afterwards from claiming it.
			if (!touchthrough) {
				tpUpdate.clearAddedTouchPoint();
			}
		}
		
        if (tpUpdate.getRemovedTouchPoint() != null) {
			if (tp != null && tp.equals(tpUpdate.getRemovedTouchPoint())) {
				onRelease();
				// A click fires only when the release lies inside the gadget's rect.
				if (rect.contains((int) tp.getX(), (int) tp.getY())) {
					performOnClick();
				}
				tp = null;
			}
            // Every child sees the removal, including ones not under the pointer, so they can drop
            // their own points.
            for (int i = 0; i < children.size(); i++) { // Flush to any event so it appears non-existing to the rest
                children.get(i).updateTouchInput(tpUpdate);
			}
		}
	}
	
	@Override
	public void flush() {
		super.flush();
		tp = null;
	}
	
}
