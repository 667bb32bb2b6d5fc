package info.zenromex.theotown.stages.tiledialog;

import info.zenromex.theotown.components.DefaultPower;
import info.zenromex.theotown.stages.cityinfo.CityInfo;
import info.zenromex.theotown.stages.cityinfo.EnergyCityInfo;
import info.zenromex.theotown.util.StringFormatter;

/**
 * Tile dialog section for power producers: their output and how much of their network's power is
 * used.
 */
public class EnergyInformation extends AbstractBuildingInformation {

	@Override
	public boolean canHandle() {
		return building != null && building.getPower() > 0;
	}

	@Override
	public boolean isMutualExclusive() {
		return false;
	}

	@Override
	public String getText() {
		DefaultPower power = (DefaultPower) city.getComponent(5);
		// A ratio of 0.42 is shown as 42; a producer in no network shows 0.
		float usage = 100 * power.usageRatio(power.getNetwork(building));
		return StringFormatter.format(translator.translate(722), building.getPower()) + "\n"
				+ StringFormatter.format(translator.translate(2029), usage) + "\n";
	}

	@Override
	public CityInfo[] getCityInfos() {
		return new CityInfo[] { new EnergyCityInfo() };
	}
}
