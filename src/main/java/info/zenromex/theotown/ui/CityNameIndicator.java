/*
 * Draws the city name, an inhabitants icon and the population with grouping separators, laid out
 * left to right from a running x cursor. After each draw it resizes itself to fit the measured
 * content and relayouts the parent. Visibility is governed solely by the tutorial name flag.
 */
package info.zenromex.theotown.ui;

import info.zenromex.theotown.components.DefaultPeople;
import info.zenromex.theotown.map.City;
import info.zenromex.theotown.resources.Resources;
import info.zenromex.theotown.tutorial.Tutorial;
import info.zenromex.theotown.util.Drawing;

import io.fenvatix.stapel2d.gui.Gadget;

public class CityNameIndicator extends Indicator {
	private City city;
	
	public CityNameIndicator(int x, int y, int width, Gadget parent, City city) {
		// The width argument is ignored; the panel starts at 100 and the first draw corrects it.
		super(x, y, 100, 20, parent);
		this.city = city;
	}
	
	public void draw(int x, int y) {
		super.draw(x, y);
		
		// Component 9 is cast to DefaultPeople; a different component there throws on the first
		// draw.
		DefaultPeople people = (DefaultPeople)city.getComponent(9);
		// newWidth doubles as the x cursor and the final width request: a 5 px left margin, the
		// name, 5 px, the 20 px icon, the number and 4 px.
		int newWidth = 5; // width request
		
		engine.drawText(font, city.getName(), px + newWidth, py, 0, height, 0, .5f);
		newWidth += font.getWidth(city.getName()) + 5;
		engine.setScale(.75f, .75f);
		engine.drawImage(Resources.IMAGE_WORLD, px + newWidth, py, 20, 20, 0.5f, 0.5f, Resources.ICON_INHABITANTS);
		engine.setScale(1, 1);
		newWidth += 20;
		String peopleText = String.format("%1$,d", people.getPeople());
		engine.drawText(font, peopleText, px + newWidth, py, 0, height, 0, .5f);
		newWidth += font.getWidth(peopleText) + 4;
		
		// Width is kept within [width - 2, width]. At width 100, a request of 98 keeps it and 97
		// shrinks it.
		if (newWidth > width || newWidth < (width - 2)) {
			width = newWidth;
			parent.layout();
		}
		
		// tutorial
		if (Tutorial.isMarked(Tutorial.FLAG_NAME))
			Drawing.drawArrow(x, y, this, 2);
	}
	
	public boolean isVisible() {
		return Tutorial.isVisible(Tutorial.FLAG_NAME);
	}
}
