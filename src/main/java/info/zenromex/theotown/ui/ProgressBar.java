/*
 * A horizontal bar 10 pixels high. It draws a tinted filled nine-patch under a frame nine-patch,
 * and its progress is clamped to 0..1.
 */
package info.zenromex.theotown.ui;

import io.fenvatix.stapel2d.drawing.Color;
import io.fenvatix.stapel2d.drawing.Colors;
import io.fenvatix.stapel2d.drawing.Engine;
import io.fenvatix.stapel2d.gui.Gadget;

public class ProgressBar extends Gadget {
	private float progress;
	private Color color;
	
	public ProgressBar(int x, int y, int width, Gadget parent) {
		super(x, y, width, 10, parent);
		
		setColor(Colors.MARINE_BLUE);
	}

	public float getProgress() {
		return progress;
	}

	public void setProgress(float progress) {
		// Clamps the input, so 1.4 is stored as 1 and -0.2 as 0.
		this.progress = Math.max(Math.min(progress, 1), 0);
	}

	public Color getColor() {
		return color;
	}

	public void setColor(Color color) {
		this.color = color;
	}

	@Override
	public void draw(int x, int y) {
		Engine engine = skin.engine;
		
		engine.setColor(color);
		// The fill width runs from 10 pixels up to the full width. For width 110 and progress 0.5
		// this is 10 + 100 * 0.5 = 60. Progress at or below 0.001 draws no fill at all.
		if (progress > 0.001f) {
			drawNinePatch(x, y, Math.round(10 + (width - 10) * progress), height, skin.npProgressBarFilled);
		}
		drawNinePatch(x, y, skin.npProgressBar);
		// Resets the tint to the skin default so gadgets drawn later are not coloured.
		engine.setColor(skin.colorDefault);
	}
}
