/*
 * Draws the registered debug entries as a right-aligned stack of text lines, each over a
 * translucent black box sized to its text. Texts containing newlines are split, and each line is
 * stacked below the previous one. The text and colour are queried again on every draw.
 */
package info.zenromex.theotown.ui;

import info.zenromex.theotown.resources.Resources;

import io.fenvatix.stapel2d.drawing.Color;
import io.fenvatix.stapel2d.drawing.Colors;
import io.fenvatix.stapel2d.drawing.Engine;
import io.fenvatix.stapel2d.drawing.Image;
import io.fenvatix.stapel2d.gui.Gadget;

import java.util.ArrayList;
import java.util.List;

public class DebugLayer extends Gadget {
	
	/**
	 * Entries are drawn top to bottom in the order they were added.
	 */
	private List<DebugInfo> infos;

	public DebugLayer(Gadget parent) {
		super(parent);
		setPadding(0);
		infos = new ArrayList<DebugInfo>();
	}
	
	public void addInfo(DebugInfo info) {
		infos.add(info);
	}
	
	@Override
	public void draw(int x, int y) {
		float iy = y;
		Engine engine = skin.engine;
		Image font = skin.fontSmall;
		float scaleX = 1, scaleY = 1;
		for (DebugInfo info : infos) {
			String text = info.getText();
			String[] lines = null;
			// The text is split only when it contains a newline; otherwise lines stays null and
			// the loop runs once with the whole text.
			if (text.contains("\n")) {
				lines = text.split("\n");
			}
			Color color = info.getColor();
			for (int i = 0; i < (lines == null ? 1 : lines.length); i++) {
				if (lines != null) {
					text = lines[i];
				}
			
				float width = scaleX * font.getWidth(text);
				float height = scaleY * font.getHeight(text);
				// Right-aligns the line against the layer's own width.
				float ix = this.width - width;
				engine.setColor(Colors.BLACK);
				engine.setScale(1, 1);
				engine.setTransparency(160);
				engine.drawImage(Resources.IMAGE_WORLD, ix + x, iy + y, width, height, Resources.FRAME_RECT);
				engine.setColor(color);
				engine.setScale(scaleX, scaleY);
				engine.setTransparency(255);
				engine.drawText(font, text, ix + x, iy + y);
				// The next line starts below this one, offset by its measured height.
				iy += height;
			}
		}
		// Restores the default colour and unit scale so that the children and later drawing are
		// not tinted or scaled.
		engine.setColor(skin.colorDefault);
		engine.setScale(1, 1);
		super.draw(x, y);
	}

}
