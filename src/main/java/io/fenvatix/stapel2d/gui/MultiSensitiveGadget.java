package io.fenvatix.stapel2d.gui;

import io.fenvatix.stapel2d.touch.TouchPoint;
import io.fenvatix.stapel2d.touch.TouchUpdate;

import java.util.ArrayList;
import java.util.List;

/**
 * A gadget that maintains all touch points over a gadget (basically everything,
 * that itself or its children detect).
 */
public class MultiSensitiveGadget extends Gadget {

	private List<TouchPoint> activeTouchPoints = new ArrayList<TouchPoint>();

	public MultiSensitiveGadget(Gadget parent) {
		super(parent);
	}

	public MultiSensitiveGadget(int x, int y, int width, int height, Gadget parent) {
		super(x, y, width, height, parent);
	}

	@Override
	public void updateTouchInput(TouchUpdate tp) {
        TouchPoint added = tp.getAddedTouchPoint();
        TouchPoint removed = tp.getRemovedTouchPoint();

		// A point is recorded only if it starts inside this gadget and is not recorded yet, so the
		// callback fires once per point.
		if (added != null && rect.contains(Math.round(added.getX()), Math.round(added.getY())) && !activeTouchPoints.contains(added)) {
			onNewTouchPoint(added);
			activeTouchPoints.add(added);
		}
		if (removed != null && activeTouchPoints.contains(removed)) {
			onRemoveTouchPoint(removed);
			activeTouchPoints.remove(removed);
		}
		
		// Drop touch points that have become invalid.
		for (int i = 0; i < activeTouchPoints.size(); i++) {
			TouchPoint activeTP = activeTouchPoints.get(i);
			if (!activeTP.isValid()) {
				onRemoveTouchPoint(activeTP);
				activeTouchPoints.remove(i);
				i--;
			}
		}
		super.updateTouchInput(tp);
	}

	/**
	 * Method to react on touch down of a touch point.
	 * 
	 * @param tp
	 *            the touch point
	 */
	protected void onNewTouchPoint(TouchPoint tp) {
	}

	/**
	 * Method to react on touch up of a touch point.
	 * 
	 * @param tp
	 *            the touch point
	 */
	protected void onRemoveTouchPoint(TouchPoint tp) {
	}

    /**
     * Returns the live list, so callers see later changes.
     */
    public List<TouchPoint> getTouchPoints() {
		return activeTouchPoints;
	}

	@Override
	public void flush() {
		// Clears points without calling onRemoveTouchPoint.
		activeTouchPoints.clear();
		super.flush();
	}
	
}
