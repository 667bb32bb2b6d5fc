/*
 * Label whose text gets a black drop shadow one pixel right and down, drawn under the text in its
 * own colour and at the same alpha.
 */
package info.zenromex.theotown.ui;

import io.fenvatix.stapel2d.drawing.Color;
import io.fenvatix.stapel2d.drawing.Colors;
import io.fenvatix.stapel2d.drawing.Image;
import io.fenvatix.stapel2d.gui.Gadget;
import io.fenvatix.stapel2d.gui.Label;

public class ShadowedLabel extends Label
{

	public ShadowedLabel(String text, int x, int y, int width, int height, Gadget parent)
	{
		super(text, x, y, width, height, parent);
	}

	@Override
	protected void drawText(Image font, Color color, String text, float x, float y, float w, float h, float ax, float ay)
	{
		float width = font.getWidth(text);
		float height = font.getHeight(text);
		// ax and ay place the text inside the box by fraction; e.g. w = 100, text width 40 and ax
		// = 0.5 give px = x + 30.
		int px = (int) (x + ax * (w - width));
		int py = (int) (y + ay * (h - height));
		skin.engine.setColor(Colors.BLACK);
		skin.engine.setTransparency(color.getAlpha());
		skin.engine.drawText(font, text, px + 1, py + 1);
		skin.engine.setColor(color);
		skin.engine.setTransparency(color.getAlpha());
		skin.engine.drawText(font, text, px, py);
		// Resets colour and full opacity so later drawing is not tinted.
		skin.engine.setColor(skin.colorDefault);
		skin.engine.setTransparency(255);
	}
}
