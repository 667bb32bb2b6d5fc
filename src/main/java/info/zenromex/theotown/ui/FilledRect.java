/*
 * Fills its own bounds with a solid color, black until setColor is called, then draws its children
 * on top.
 */
package info.zenromex.theotown.ui;

import info.zenromex.theotown.resources.Resources;

import io.fenvatix.stapel2d.drawing.Color;
import io.fenvatix.stapel2d.drawing.Colors;
import io.fenvatix.stapel2d.gui.Gadget;

public class FilledRect extends Gadget {
	private Color color;

	public FilledRect(int x, int y, int width, int height, Gadget parent) {
		super(x, y, width, height, parent);
		this.color = Colors.BLACK;
	}

	public Color getColor() {
		return color;
	}

	public void setColor(Color color) {
		this.color = color;
	}

	@Override
	public void draw(int x, int y) {
		skin.engine.setColor(color);
		skin.engine.drawImage(skin.img, x + getX(), y + getY(), getWidth(), getHeight(), Resources.FRAME_RECT);
		// Restores the skin's default color so children and later gadgets are not tinted.
		skin.engine.setColor(skin.colorDefault);
		drawChildren(x, y);
	}
}
