/*
 * Draws a line chart of city statistics over a sliding window of days, with zoom buttons, a colour
 * legend and buttons that cycle through six fixed sets of statistic types. build wires the panels
 * and buttons, and each button changes days or currentSet and then calls recalculate. recalculate
 * fills the shared fields types, indices, minDay, maxDay, minValue and maxValue. Both draw methods
 * read those fields every frame, so recalculate must run before anything is drawn.
 */
package info.zenromex.theotown.stages.cityinfo;

import info.zenromex.theotown.components.DefaultStatistics;
import info.zenromex.theotown.components.statistics.BuildingsItem;
import info.zenromex.theotown.components.statistics.CarsItem;
import info.zenromex.theotown.components.statistics.CommercialLvl1Item;
import info.zenromex.theotown.components.statistics.CommercialLvl2Item;
import info.zenromex.theotown.components.statistics.CommercialLvl3Item;
import info.zenromex.theotown.components.statistics.EducationHighItem;
import info.zenromex.theotown.components.statistics.EducationLowItem;
import info.zenromex.theotown.components.statistics.HealthItem;
import info.zenromex.theotown.components.statistics.IncomeItem;
import info.zenromex.theotown.components.statistics.IndustrialLvl1Item;
import info.zenromex.theotown.components.statistics.IndustrialLvl2Item;
import info.zenromex.theotown.components.statistics.IndustrialLvl3Item;
import info.zenromex.theotown.components.statistics.InhabitantsAllItem;
import info.zenromex.theotown.components.statistics.InhabitantsLvl1Item;
import info.zenromex.theotown.components.statistics.InhabitantsLvl2Item;
import info.zenromex.theotown.components.statistics.InhabitantsLvl3Item;
import info.zenromex.theotown.components.statistics.MoneyItem;
import info.zenromex.theotown.components.statistics.RailsItem;
import info.zenromex.theotown.components.statistics.ResidentialLvl1Item;
import info.zenromex.theotown.components.statistics.ResidentialLvl2Item;
import info.zenromex.theotown.components.statistics.ResidentialLvl3Item;
import info.zenromex.theotown.components.statistics.RoadsItem;
import info.zenromex.theotown.components.statistics.StatisticsItem;
import info.zenromex.theotown.map.City;
import info.zenromex.theotown.resources.Resources;
import info.zenromex.theotown.ui.IconButton;
import info.zenromex.theotown.util.Drawing;

import io.fenvatix.stapel2d.drawing.Colors;
import io.fenvatix.stapel2d.drawing.Engine;
import io.fenvatix.stapel2d.drawing.Image;
import io.fenvatix.stapel2d.gamestack.GameStack;
import io.fenvatix.stapel2d.gamestack.Stapel2DGameContext;
import io.fenvatix.stapel2d.gui.Gadget;
import io.fenvatix.stapel2d.gui.Panel;

import java.util.ArrayList;
import java.util.List;

public class StatisticsCityInfo extends CityInfo {
	
	private DefaultStatistics statistics;
	private Engine engine;
	
	/**
	 * Index into collections of the set being shown; the next and previous buttons wrap it around.
	 */
	private int currentSet = 0;
	/**
	 * Width of the visible window in days, halved or doubled by the zoom buttons.
	 */
	private int days = 90;
	/**
	 * Written by recalculate. minValue and maxValue are padded plot bounds, and actualMaxValue is
	 * the unpadded maximum used for the label.
	 */
	private int minValue, maxValue,
		actualMaxValue,minDay,maxDay;
	/**
	 * Each inner list is one page of series drawn together; their order here is the cycling order.
	 */
	private List<List<Class<? extends StatisticsItem>>> collections = new ArrayList<List<Class<? extends StatisticsItem>>>();
	private List<Class<? extends StatisticsItem>> types;
	/**
	 * Parallel to types: the statistics index resolved for each class, cached so drawing does not
	 * look it up every frame.
	 */
	private int[] indices;

	public StatisticsCityInfo() {
		List<Class<? extends StatisticsItem>> items = new ArrayList<>();
		items.add(InhabitantsAllItem.class);
		items.add(InhabitantsLvl1Item.class);
		items.add(InhabitantsLvl2Item.class);
		items.add(InhabitantsLvl3Item.class);
		collections.add(items);
		
		items = new ArrayList<>();
		items.add(ResidentialLvl1Item.class);
		items.add(ResidentialLvl2Item.class);
		items.add(ResidentialLvl3Item.class);
		items.add(CommercialLvl1Item.class);
		items.add(CommercialLvl2Item.class);
		items.add(CommercialLvl3Item.class);
		items.add(IndustrialLvl1Item.class);
		items.add(IndustrialLvl2Item.class);
		items.add(IndustrialLvl3Item.class);
		collections.add(items);
		
		items = new ArrayList<>();
		items.add(MoneyItem.class);
		collections.add(items);
		
		items = new ArrayList<>();
		items.add(IncomeItem.class);
		collections.add(items);
		
		items = new ArrayList<>();
		items.add(EducationLowItem.class);
		items.add(EducationHighItem.class);
		items.add(HealthItem.class);
		collections.add(items);
		
		items = new ArrayList<>();
		items.add(BuildingsItem.class);
		items.add(RoadsItem.class);
		items.add(CarsItem.class);
		items.add(RailsItem.class);
		collections.add(items);
	}

	@Override
	public int getIcon() {
		return Resources.ICON_STATISTICS;
	}

	@Override
	public int getTitleId(City city) {
		return 1923;
	}

	@Override
	public void build(City city, Gadget parent, Stapel2DGameContext context, GameStack gameStack) {
		statistics = (DefaultStatistics) city.getComponent(17);
		engine = context.getEngine();
		// Runs before the panels exist so that types and indices are set by the first draw.
		recalculate();
		Panel graphPanel = new Panel(0, 0, parent.getClientWidth(), parent.getClientHeight() - 30, parent) {
			@Override
			public void draw(int x, int y) {
				engine.setColor(Colors.BLACK);
				// The black rect is drawn full size and the white one is inset by 1 px, which
				// leaves a 1 px black border; the graph is then confined to the inset area.
				engine.drawImage(Resources.IMAGE_WORLD, x, y, width, height, Resources.FRAME_RECT);
				engine.setColor(Colors.WHITE);
				engine.drawImage(Resources.IMAGE_WORLD, x + 1, y + 1, width - 2, height - 2, Resources.FRAME_RECT);
				drawGraphs(x + 1, y + 1, width - 2, height - 2);
				// Children are drawn after the graph, so the zoom buttons sit on top of the lines.
				drawChildren(x, y);
			}
		};
		
		new IconButton(Resources.ICON_PLUS, "", 1, 1, 30, 30, graphPanel) {
			@Override
			protected void onClick() {
				// Clicks are ignored while the button is hidden. Zooming in stops once days
				// reaches 10 or less, for example 90 → 45 → 22 → 11 → 5.
				if (isVisible()) {
					super.onClick();
					days = days / 2;
					recalculate();
				}
			}
			@Override
			public boolean isVisible() {
				return days > 10;
			}
		};
		
		new IconButton(Resources.ICON_MINUS, "", 1, 32, 30, 30, graphPanel) {
			@Override
			protected void onClick() {
				if (isVisible()) {
					super.onClick();
					days = days * 2;
					recalculate();
				}
			}
			@Override
			public boolean isVisible() {
				return days < 720000;
			}
		};
		
		Panel bottomBar = new Panel(0, parent.getClientHeight() - 30, parent.getClientWidth(), 30, parent) {
			@Override
			public void draw(int x, int y) {
				drawChildren(x, y);
				int cx = 0, cy = 0;
				int bx = x + this.x;
				int by = y + this.y;
				
				// Lays the legend out left to right and wraps to a new 15 px row when an entry
				// would reach the last 60 px, which are kept free for the two 30 px set buttons.
				for (int i=0; i<types.size(); i++) {
					int index = indices[i];
					StatisticsItem item = statistics.getItem(index);
					String text = context.translate(item.getNameId());
					Image font = Resources.skin.fontSmall;
					int width = 7+Math.round(font.getWidth(text));
					if (cx + width >= getClientWidth() - 60) {
						cx = 0;
						cy += 15;
					}
					
					engine.setColor(Colors.BLACK);
					// The 7×7 black square with a 5×5 item-colour square inside forms the swatch,
					// and the label starts 9 px to its right.
					engine.drawImage(Resources.IMAGE_WORLD, bx + cx, by + cy + 3, 7, 7, Resources.FRAME_RECT);
					engine.setColor(item.getColor());
					engine.drawImage(Resources.IMAGE_WORLD, bx + cx + 1, by + cy + 4, 5, 5, Resources.FRAME_RECT);
					cx += 9;
					
					engine.setColor(Colors.BLACK);
					engine.drawText(font, text, bx + cx, by + cy, 0, 15, 0, 0.5f);
					cx += Math.round(font.getWidth(text));
					cx += 5;
					engine.setColor(Colors.WHITE);
				}
			}
			
		};
		new IconButton(Resources.ICON_NEXT, "", bottomBar.getClientWidth()-30, 0, 30, 30, bottomBar) {
			@Override
			protected void onClick() {
				super.onClick();
				currentSet = (currentSet+1) % collections.size();
				recalculate();
			}
		};
		new IconButton(Resources.ICON_PREVIOUS, "", bottomBar.getClientWidth()-61, 0, 30, 30, bottomBar) {
			@Override
			protected void onClick() {
				super.onClick();
				// Adding size-1 before the modulo keeps the result non-negative; with six sets,
				// going back from 0 gives (0+5)%6 = 5.
				currentSet = (currentSet+collections.size()-1) % collections.size();
				recalculate();
			}
		};
		
	}

	private void recalculate() {
		// Both bounds start at 0, so the value range always includes zero and the zero line can be
		// drawn.
		minValue = 0;
		maxValue = 0;
		maxDay = Integer.MIN_VALUE;
		types = collections.get(currentSet);
		indices = new int[types.size()];
		for (int i=0; i<types.size(); i++) 
			indices[i] = statistics.getItemIndex(types.get(i));
		
		for (int i=0; i<types.size(); i++) {
			int index = indices[i];
			int count = statistics.countEntries(index);
			if (count > 0) {
				// Entries are read as ordered by day, with count-1 the newest; the window ends at
				// the latest day of any series.
				maxDay = Math.max(statistics.getDay(count-1, index), maxDay);
				minDay = maxDay-days;
				// Walks from newest to oldest and stops after the first entry older than minDay.
				// That entry still counts toward the bounds because the line segment leading to it
				// is drawn, clipped at the left edge.
				for (int entry=count-1; entry>=0; entry--) {
					int day = statistics.getDay(entry, index);
					int value = statistics.getValue(entry, index);
					minValue = Math.min(value, minValue);
					maxValue = Math.max(value, maxValue);
					if (day < minDay) break;
				}
			}
		}
		
		actualMaxValue = maxValue;
		int range = maxValue - minValue;
		// Pads 10% of the range on each side; values 0..1000 give plot bounds -100..1100 while
		// actualMaxValue stays 1000.
		maxValue += range/10;
		minValue -= range/10;
	}

	private void drawGraphs(int px, int py, int pw, int ph) {
		final int daysMonth = 30;
		final int daysYear = daysMonth*12;
		Image font = Resources.skin.fontSmall;
		
		// maxDay stays Integer.MIN_VALUE when no series has entries, so the grid is skipped in
		// that case.
		if (maxDay > 0) {
			// Monthly lines are used when months would be more than 20 px apart; with pw=400 and a
			// 90-day window, 400*30/90 = 133 px.
			if (pw*daysMonth/(maxDay-minDay) > 20) {
				// Starts at maxDay rounded down to a multiple of 30 and steps back one month at a
				// time. Each label is the month 1..12, so day 390 gives 390/30%12+1 = 2.
				for (int day=maxDay/daysMonth*daysMonth; day>minDay && day>=0; day-=daysMonth) {
					float x = px + (float) pw*(day-minDay)/(maxDay-minDay);
					engine.setColor(Colors.LIGHT_GRAY);
					engine.drawImage(Resources.IMAGE_WORLD, x, py, 1, ph, Resources.FRAME_RECT);
					engine.setColor(Colors.GRAY);
					engine.drawText(font, (day/daysMonth%12+1) + "", x + 2, py + ph, 0, 0, 0, 1);
				}
			} else {
				// year
				int factor = 1;
				// Grows the year step by ×5 until lines are more than 20 px apart; with pw=400
				// over 72000 days, factor 1 gives 2 px, 5 gives 10 and 25 gives 50.
				while (pw*daysYear*factor/(maxDay-minDay) <= 20)
					factor *= 5;
				
				for (int day=maxDay/factor/daysYear*factor*daysYear; day>minDay && day>=0; day-=factor*daysYear) {
					float x = px + (float) pw*(day-minDay)/(maxDay-minDay);
					engine.setColor(Colors.LIGHT_GRAY);
					engine.drawImage(Resources.IMAGE_WORLD, x, py, 1, ph, Resources.FRAME_RECT);
					engine.setColor(Colors.GRAY);
					// Labels the line with the year number rounded down to a multiple of factor.
					engine.drawText(font, (day/daysYear/factor*factor) + "", x + 2, py + ph, 0, 0, 0, 1);
				}
			}
		}
		

		engine.setColor(Colors.LIGHT_GRAY);
		// Places the zero line with the same mapping as the series; with min -100, max 1100 and ph
		// 240, it sits 240*100/1200 = 20 px above the bottom.
		engine.drawImage(Resources.IMAGE_WORLD, px, py + ph + (float) ph*minValue/(maxValue-minValue), pw, 1, Resources.FRAME_RECT);
		engine.setColor(Colors.GRAY);
		engine.drawText(font, "0", px + 2, py + ph + (float) ph*minValue/(maxValue-minValue), 0, 0, 0, 1);
		engine.drawText(font, String.format("%,d", actualMaxValue), px + pw, py, 0, 0, 1, 0);
		
		for (int i=0; i<types.size(); i++) {
			int index = indices[i];
			StatisticsItem item = statistics.getItem(index);
			int count = statistics.countEntries(index);
			// A single entry cannot form a segment, so a series needs at least two entries to be
			// drawn.
			if (count > 1) {
				engine.setColor(item.getColor());
				float lastX = 0, lastY = 0;
				for (int entry=count-1; entry>=0; entry--) {
					int day = statistics.getDay(entry, index);
					int value = statistics.getValue(entry, index);
					float x = px + (float) pw*(day-minDay)/(maxDay-minDay);
					float y = py + ph - (float) ph*(value-minValue)/(maxValue-minValue);
					// The newest point only seeds lastX and lastY; each later point draws a
					// segment back to the previous one.
					if (entry < count - 1) {
						if (x < px) {
							// Clips a segment that crosses the left edge by interpolating y at px.
							// For x = px-10 and lastX = px+30, a = 0.25, so y becomes 0.75*y +
							// 0.25*lastY.
							float a = (px-x)/(lastX-x);
							x = px;
							y = (1f-a)*y + a*lastY;
						}
						
						Drawing.drawLine(x, y, lastX, lastY, 1f, engine);
					}
					
					lastX = x;
					lastY = y;
					if (day < minDay) break;
				}
			}
		}
		
		// Leaves the engine colour set to white for whatever is drawn next.
		engine.setColor(Colors.WHITE);
	}

	@Override
	public String getTag() {
		return "StatisticsCityInfo";
	}
	
	@Override
	public String toString() {
		return "Statistics";
	}

}
