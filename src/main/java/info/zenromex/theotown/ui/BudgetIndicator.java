/*
 * Draws the money panel: a coin icon followed by either the city's cash estate and monthly income,
 * right-aligned, or an infinity symbol tinted by the game mode. Each draw measures the content,
 * and if the width it needs has drifted outside the current width, it sets the new width and
 * relayouts the parent. The panel stays hidden until the tutorial makes the money flag visible.
 */
package info.zenromex.theotown.ui;

import info.zenromex.theotown.components.DefaultBudget;
import info.zenromex.theotown.map.City;
import info.zenromex.theotown.map.GameMode;
import info.zenromex.theotown.resources.Resources;
import info.zenromex.theotown.tutorial.Tutorial;
import info.zenromex.theotown.util.Drawing;
import info.zenromex.theotown.util.Localizer;

import io.fenvatix.stapel2d.drawing.Colors;
import io.fenvatix.stapel2d.gui.Gadget;

public class BudgetIndicator extends Indicator {
	private City city;
	private DefaultBudget budget;
	
	public BudgetIndicator(int x, int y, int width, Gadget parent, City city) {
		super(x, y, width, 20, parent);
		SuccessOverlay.getInstance().setPlacement(1, getAbsoluteX(), getAbsoluteY());
		
		this.city = city;
		// Component 0 is cast to DefaultBudget, so a different component in that slot fails here
		// with a ClassCastException rather than later in draw.
		this.budget = (DefaultBudget) city.getComponent(0);
	}
	
	public void draw(int x, int y) {
		super.draw(x, y);
		
		engine.setScale(.5f, .5f);
		engine.drawImage(Resources.IMAGE_WORLD, px, py, 20, 20, .5f, .5f, Resources.ICON_MONEY);
		engine.setScale(1, 1);
		
		int newWidth; // width request
		
		if (!city.getGameMode().hasInfinityMoney()) {
			long estate = budget.getEstate();
			long income = budget.getMonthlyIncome();
			String estateText = Localizer.localizeMoney(estate, false);
			String incomeText = " " + Localizer.localizeMoney(income, true) + "";
			float estateWidth = font.getWidth(estateText);
			float incomeWidth = font.getWidth(incomeText);
			// The right edge sits 5 px inside the panel, and the estate is drawn just left of the
			// income so that both end at px + space.
			int space = width - 5;
			
			if (estate < 0)
				engine.setColor(Colors.RED);
			engine.drawText(font, estateText, px + space - estateWidth - incomeWidth, py, 0, height, 0, .5f);
			engine.setColor(income >= 0 ? Colors.GREEN : Colors.RED);
			engine.drawText(font, incomeText, px + space - incomeWidth, py, 0, height, 0, .5f);
			engine.setColor(Colors.WHITE);
			
			// The requested width is the text plus the 20 px icon column plus a 5 px margin. For
			// example, an estate 60 px wide and an income 40 px wide request 125.
			newWidth = Math.round(estateWidth + incomeWidth + 20 + 5);
		} else {
			// infinity money
			int frame = Resources.ICON_INFINITY;
			int size = height;
			engine.setScale(.3f, .3f);
			// The later setColor calls override the earlier ones, so an uber city is turquoise
			// whatever its mode.
			if (city.getGameMode() == GameMode.SANDBOX)
				engine.setColor(Colors.YELLOW);
			if (city.getGameMode() == GameMode.DEVELOPER)
				engine.setColor(Colors.BLACK);
			if (city.isUber())
				engine.setColor(Colors.TURQUOISE);
			engine.drawImage(Resources.IMAGE_WORLD, px + 20, py, size, size, .5f, .5f, frame);
			newWidth = 20 + size + 5;
			engine.setScale(1, 1);
			engine.setColor(Colors.WHITE);
		}
		
		// Width is kept while the request lies in (width - 5, width]. With width 125, a request of
		// 122 keeps it, while 120 or 126 resizes and relayouts.
		if (newWidth <= width - 5 || newWidth > width) {
			width = newWidth;
			parent.layout();
		}
		
		// tutorial
		if (Tutorial.isMarked(Tutorial.FLAG_MONEY))
			Drawing.drawArrow(x, y, this, 0);
	}
	
	public boolean isVisible() {
		return super.isVisible() && Tutorial.isVisible(Tutorial.FLAG_MONEY);
	}
}
