/*
 * Panel that draws a vertical bar chart. Bars are appended with a name, colour and value. The
 * value range comes from setView or calculateView; both bounds start at 0 and draw uses whatever
 * was last set. draw splits the width into equal columns, shades odd ones, draws each bar from the
 * zero line with its label, then the black zero line and child gadgets.
 */
package info.zenromex.theotown.ui;

import info.zenromex.theotown.resources.Resources;

import io.fenvatix.stapel2d.drawing.Color;
import io.fenvatix.stapel2d.drawing.Colors;
import io.fenvatix.stapel2d.gui.Gadget;
import io.fenvatix.stapel2d.gui.Panel;

import java.util.ArrayList;
import java.util.List;

public class BarGraph extends Panel {
	
	private final class Bar {
		protected String name;
		protected float value;
		protected Color color;

		protected Bar(String name, float value, Color color) {
			this.name = name;
			this.value = value;
			this.color = color;
		}

		public String getName() {
			return name;
		}

		public float getValue() {
			return value;
		}
		
		public Color getColor() {
			return color;
		}
		
	}
	
	private List<Bar> barList;
	private float minValue;
	private float maxValue;

	public BarGraph(int x, int y, int width, int height, Gadget parent) {
		super(x, y, width, height, parent);
		barList = new ArrayList<Bar>();
	}
	
	/**
	 * The view always includes zero; with no bars or only zero values it falls back to the range
	 * 0..1.
	 */
	public void calculateView() {
		minValue = 0;
		maxValue = 0;
		for (Bar bar : barList) {
			minValue = Math.min(minValue, bar.getValue());
			maxValue = Math.max(maxValue, bar.getValue());
		}
		// Values 0 and 0 give 0..1. Values -5 and -2 give -5..0, since the range always includes
		// zero.
		if (maxValue == minValue) {
			maxValue = minValue + 1;
		}
	}
	
	public void setView(float minValue, float maxValue) {
		this.minValue = minValue;
		this.maxValue = maxValue;
	}
	
	@Override
	public void draw(int x, int y) {
		drawNinePatch(x, y, skin.npWhiteSpace);
		// The view is inset 2 px from each edge of the background nine-patch.
		int viewX = x + getX() + 2;
		int viewY = y + getY() + 2;
		int viewWidth = getWidth() - 4;
		int viewHeight = getHeight() - 4;
		
		for (int i = 0; i < barList.size(); i++) {
			// Integer division fixes the column width and the last column takes the remainder. For
			// example, a width of 100 with 3 bars gives widths 33, 33 and 34 at offsets 0, 33 and
			// 66.
			int localX = i * (viewWidth / barList.size());
			int localY = 0;
			int localWidth = (i < barList.size() - 1) ? (viewWidth / barList.size()) : (viewWidth - localX);
			int localHeight = viewHeight;
			if (i % 2 == 1) {
				skin.engine.setColor(Colors.MARINE_BLUE_LIGHT);
				skin.engine.drawImage(skin.img, viewX + localX, viewY + localY, localWidth, localHeight, Resources.FRAME_RECT);
			}
		}
		
		for (int i = 0; i < barList.size(); i++) {
			Bar bar = barList.get(i);
			int localX = i * (viewWidth / barList.size());
			int localY = 0;
			int localWidth = (i < barList.size() - 1) ? (viewWidth / barList.size()) : (viewWidth - localX);
			int localHeight = viewHeight;
			// A 2 px gap on each side separates neighbouring bars.
			localX += 2;
			localWidth -= 4;
			skin.engine.setColor(bar.getColor());
			// Offsets from the view top of the bar's top and bottom, with zero included so bars
			// start at the zero line. With view -10..30 and height 80, value 20 spans 20..60 and
			// value -5 spans 60..70.
			int minY = Math.round(((maxValue - Math.max(bar.getValue(), 0)) / (maxValue - minValue)) * localHeight);
			int maxY = Math.round(((maxValue - Math.min(bar.getValue(), 0)) / (maxValue - minValue)) * localHeight);
			skin.engine.drawImage(skin.img, viewX + localX, viewY + localY + minY, localWidth, maxY - minY, Resources.FRAME_RECT);
			int textY;
			float textAlignY;
			// Non-negative values label at the bar's top edge with vertical alignment 1; negatives
			// label at its bottom edge with alignment 0.
			if (bar.getValue() >= 0) {
				textY = minY;
				textAlignY = 1;
			}
			else {
				textY = maxY;
				textAlignY = 0;
			}
			skin.engine.setColor(skin.colorFontDefault);
			skin.engine.drawText(skin.fontDefault, bar.getName(), viewX + localX, viewY + textY, localWidth, 0, 0.5f, textAlignY);
		}
		
		skin.engine.setColor(Colors.BLACK);
		// The zero line sits at maxValue / (maxValue - minValue) of the height, which is 60 in the
		// example above.
		skin.engine.drawImage(skin.img, viewX, Math.round(viewY + (maxValue / (maxValue - minValue)) * viewHeight),
				viewWidth, 1, Resources.FRAME_RECT);
		
		// The default colour is restored before child gadgets draw.
		skin.engine.setColor(skin.colorDefault);
		drawChildren(x, y);
	}
	
	public void addBar(String name, Color color, float value) {
		barList.add(new Bar(name, value, color));
	}
	
	public void clear() {
		barList.clear();
	}	

}
