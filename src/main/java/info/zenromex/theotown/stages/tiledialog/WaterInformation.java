/*
 * Builds the water section of a building's info dialog, shown when the building supplies water or
 * its draft's waterWaste is negative. The text looks up the building's network in the DefaultWater
 * component and reports supply, usage and waste, with usage and waste as percentages. The section
 * is not mutually exclusive and offers a WaterCityInfo page.
 */
package info.zenromex.theotown.stages.tiledialog;

import info.zenromex.theotown.components.DefaultWater;
import info.zenromex.theotown.map.objects.Building;
import info.zenromex.theotown.stages.cityinfo.CityInfo;
import info.zenromex.theotown.stages.cityinfo.WaterCityInfo;

public class WaterInformation extends AbstractBuildingInformation {

	@Override
	public boolean canHandle() {
		return building != null && (building.getWater() > 0 || draft.waterWaste < 0);
	}

	@Override
	public boolean isMutualExclusive() {
		return false;
	}

	@Override
	public String getText() {
		String txt = "";

		// Supply and usage lines appear only for buildings with water above zero. The waste line
		// is always added, so a building admitted only through a negative waterWaste still gets
		// text.
		if (building.getWater() > 0) {
			txt += String.format(translator.translate(1382), building.getWater());
			txt += "\n";

			// The ratio is multiplied by 100 before formatting, so 0.35 is shown as 35.
			float usage = 100 * getWaterUsage(building);
			txt += String.format(translator.translate(811), usage);
			txt += "\n";
		}

		float usage = 100 * getWaterWaste(building);
		txt += String.format(translator.translate(1122), usage);
		txt += "\n";

		return txt;
	}

	@Override
	public CityInfo[] getCityInfos() {
		return new CityInfo[] { new WaterCityInfo() };
	}

	private float getWaterUsage(Building building)
	{
		// Resolves the building's network id first, because usage is queried per network rather
		// than per building.
		DefaultWater water = (DefaultWater) city.getComponent(8);
		int network = water.getNetwork(building);
		return water.usageRatio(network);
	}

	private float getWaterWaste(Building building)
	{
		DefaultWater water = (DefaultWater) city.getComponent(8);
		int network = water.getNetwork(building);
		return water.getWaterWaste(network);
	}
}
