/*
 * An abstract button that draws a nine-patch background and, while highlighted, a second
 * nine-patch border whose transparency pulses over time. Each draw call stores the engine, the
 * small font and the absolute position px, py in fields, so subclasses can call this draw first
 * and then use those fields for their own content.
 */
package info.zenromex.theotown.ui;

import com.badlogic.gdx.utils.TimeUtils;

import info.zenromex.theotown.resources.Resources;

import io.fenvatix.stapel2d.drawing.Engine;
import io.fenvatix.stapel2d.drawing.Image;
import io.fenvatix.stapel2d.gui.Button;
import io.fenvatix.stapel2d.gui.Gadget;

public abstract class Indicator extends Button {

	protected Engine engine;
	protected Image font;
	protected int px, py;
	protected boolean highlighted;

	public Indicator(int x, int y, int width, int height, Gadget parent) {
		super(x, y, width, height, parent);
	}

	@Override
	public void draw(int x, int y) {
		engine = skin.engine;
		font = skin.fontSmall;
		px = x + this.x;
		py = y + this.y;
		// Background
		engine.drawNinePatch(Resources.IMAGE_WORLD, px, py, width, height, Resources.NP_INDICATOR);
		// Pulsing highlight border
		if (highlighted) {
			// Sine wave with a 3000 ms period mapped to the range 0 to 1; at 750 ms into a cycle,
			// sin of half pi gives p = 1, so the border is fully opaque, and at 2250 ms it is
			// fully transparent.
			float p = 0.5f * (float) Math.sin(Math.abs(TimeUtils.millis()) % 3000 * 2 * Math.PI / 3000) + 0.5f;
			engine.setTransparency((int) (p * 255));
			engine.drawNinePatch(Resources.IMAGE_WORLD, px, py, width, height, Resources.NP_INDICATOR + 9);
			// Restores full opacity so that drawing which follows is not faded.
			engine.setTransparency(255);
		}
	}

}
