/*
 * Counts the city's buildings that are not of type TERRAIN, recomputed from the bound city on
 * every evaluate call, so bind must run first.
 */
package info.zenromex.theotown.components.statistics;

import info.zenromex.theotown.draft.BuildingType;
import info.zenromex.theotown.map.City;

import io.fenvatix.stapel2d.drawing.Color;
import io.fenvatix.stapel2d.drawing.Colors;

public class BuildingsItem implements StatisticsItem {

	private City city;

	@Override
	public String getTag() {
		return "buildings";
	}

	@Override
	public void bind(City city) {
		this.city = city;
	}

	@Override
	public int evaluate() {
		// Example: 120 buildings in total, 20 of them TERRAIN, gives 100.
		return city.getBuildings().size() - city.getBuildings().getBuildingsOfType(BuildingType.TERRAIN).size();
	}

	@Override
	public int getNameId() {
		return 788;
	}

	@Override
	public Color getColor() {
		return Colors.DARK_BLUE;
	}

}
