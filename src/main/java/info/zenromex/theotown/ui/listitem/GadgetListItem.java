/*
 * Hosts any Gadget as a list row. The gadget is drawn at the row's position and sized by its own
 * height. A click on the row is replayed as a synthetic primary touch in screen coordinates.
 */
package info.zenromex.theotown.ui.listitem;

import io.fenvatix.stapel2d.drawing.Engine;
import io.fenvatix.stapel2d.gui.Gadget;
import io.fenvatix.stapel2d.gui.ListItem;
import io.fenvatix.stapel2d.gui.Skin;
import io.fenvatix.stapel2d.touch.TouchPoint;
import io.fenvatix.stapel2d.touch.TouchUpdate;

public class GadgetListItem extends ListItem{
	private Gadget gadget;
	private int offsetY;
	private boolean drawBackground;
	
	public GadgetListItem(Gadget gadget){
		super("");
		this.gadget = gadget;
		// The gadget is parked at -1000. draw offsets by the stored position, so the gadget still
		// appears wherever the row is drawn.
		gadget.setPosition(-1000, 0);
	}
	
	public boolean isDrawBackground() {
		return drawBackground;
	}
	
	public void setDrawBackground(boolean drawBackground) {
		this.drawBackground = drawBackground;
	}

	@Override
	public void draw(boolean selected, int index, int x, int y, int w, int h, Skin skin) {
		offsetY = y;
		if(drawBackground){
			super.drawBackground(selected, index, x, y, w, h, skin);
		}
		
		if(gadget.isVisible()){
			// The gadget is updated only after it is drawn, and only while it is visible.
			gadget.draw(x - gadget.getX(), y - gadget.getY());
			gadget.update();
		}
	}

	@Override
	public int getHeight(boolean selected) {
		return gadget.getHeight();
	}
	
	@Override
	public boolean isVisible() {
		return super.isVisible() && gadget.isVisible();
	}
	
	@Override
	public void onClick(final int px, final int py) {
		
		TouchPoint tp = new TouchPoint() {
			{
				Engine engine = gadget.getSkin().engine;
				// List-local coordinates become absolute by adding the gadget's position. They are
				// then divided by the engine ratios, the reverse of the scaling TouchPane applies.
				x = (px + gadget.getAbsoluteX()) / engine.getWidthRatio();
				y = (py + gadget.getAbsoluteY()) / engine.getHeightRatio();
				primary = true;
			}
		};
		// The same touch point goes first in one slot, then in the other, in two updates,
		// replaying a tap.
		gadget.updateTouchInput(new TouchUpdate(tp, null, 0, null));
		
		gadget.updateTouchInput(new TouchUpdate(null, tp, 0, null));
	}

}
