/*
 * Draws the icon twice, first in black shifted one pixel right and down as a shadow, then in the
 * skin's default colour on top.
 */
package info.zenromex.theotown.ui;

import io.fenvatix.stapel2d.drawing.Colors;
import io.fenvatix.stapel2d.drawing.Image;
import io.fenvatix.stapel2d.gui.Gadget;
import io.fenvatix.stapel2d.gui.Icon;

public class ShadowedIcon extends Icon
{

	public ShadowedIcon(int frame, int x, int y, int width, int height, Gadget parent)
	{
		super(frame, x, y, width, height, parent);
	}

	@Override
	protected void drawIcon(Image img, float x, float y, int frame)
	{
		skin.engine.setColor(Colors.BLACK);
		skin.engine.drawImage(img, x + 1, y + 1, frame);
		skin.engine.setColor(skin.colorDefault);
		skin.engine.drawImage(img, x, y, frame);
	}
}
