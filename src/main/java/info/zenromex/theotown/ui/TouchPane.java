/*
 * Turns a short, nearly motionless primary touch into a click. On release it checks how long the
 * touch lasted and how far it travelled, then hands subclasses the position relative to this
 * gadget through clickAt.
 */
package info.zenromex.theotown.ui;

import com.badlogic.gdx.utils.TimeUtils;

import io.fenvatix.stapel2d.gui.Gadget;
import io.fenvatix.stapel2d.gui.MultiSensitiveGadget;
import io.fenvatix.stapel2d.touch.TouchPoint;

public abstract class TouchPane extends MultiSensitiveGadget{

	public TouchPane(Gadget parent) {
		super(parent);
	}
	
	public TouchPane(int x, int y, int width, int height, Gadget parent) {
		super(x, y, width, height, parent);
	}

	@Override
	protected void onRemoveTouchPoint(TouchPoint tp) {
		// The touch counts only if it lasted at most 800 ms, and its movement is measured in
		// scaled units. For example, a travel of 6 by 8 gives a distance of 10, which fails the
		// strict test of less than 10.
		if(tp.isPrimary() && TimeUtils.millis() - tp.getTimestamp() <= 800){
			float dx = (tp.getX() - tp.getFirstX()) * skin.engine.getWidthRatio();
			float dy = (tp.getY() - tp.getFirstY()) * skin.engine.getHeightRatio();
			if(Math.sqrt(dx*dx + dy*dy) < 10.0f){
				clickAt(Math.round(tp.getX() * skin.engine.getWidthRatio()) - getAbsoluteX(), Math.round(tp.getY() * skin.engine.getHeightRatio()) - getAbsoluteY(), tp);
			}
		}
	}
	
	protected abstract void clickAt(int x, int y, TouchPoint tp);

}
