/*
 * Counts rail pieces plus roads of level -2; with 40 rails and 5 such roads, evaluate returns 45.
 */
package info.zenromex.theotown.components.statistics;

import info.zenromex.theotown.map.City;

import io.fenvatix.stapel2d.drawing.Color;
import io.fenvatix.stapel2d.drawing.Colors;

public class RailsItem implements StatisticsItem {

	private City city;

	@Override
	public String getTag() {
		return "rails";
	}

	@Override
	public void bind(City city) {
		this.city = city;
	}

	@Override
	public int evaluate() {
		// Roads of level -2 are counted as rails
		return city.getRails().size() + city.getRoads().getRoadsOfLevel(-2).size();
	}

	@Override
	public int getNameId() {
		return 1741;
	}

	@Override
	public Color getColor() {
		return Colors.DARK_RED;
	}

}
