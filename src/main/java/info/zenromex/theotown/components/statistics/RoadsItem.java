/*
 * Counts the city's roads minus those of level -2, which RailsItem adds to its own total, so no
 * road lands in both figures.
 */
package info.zenromex.theotown.components.statistics;

import info.zenromex.theotown.map.City;

import io.fenvatix.stapel2d.drawing.Color;
import io.fenvatix.stapel2d.drawing.Colors;

public class RoadsItem implements StatisticsItem {

	private City city;

	@Override
	public String getTag() {
		return "roads";
	}

	@Override
	public void bind(City city) {
		this.city = city;
	}

	@Override
	public int evaluate() {
		// Roads of level -2 are counted as rails, not roads
		return city.getRoads().size() - city.getRoads().getRoadsOfLevel(-2).size();
	}

	@Override
	public int getNameId() {
		return 1442;
	}

	@Override
	public Color getColor() {
		return Colors.DARK_GREEN;
	}

}
