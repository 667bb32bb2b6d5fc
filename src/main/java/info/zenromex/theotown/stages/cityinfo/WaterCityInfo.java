/*
 * Builds the water info page as a list: city-wide totals of available and consumed water, usage
 * ratio and waste, each coloured by how bad the percentage is. When there is more than one water
 * network, the same figures follow for each network. The available-water row is clickable and
 * switches to the city view with a water marker tool applied.
 */
package info.zenromex.theotown.stages.cityinfo;

import info.zenromex.theotown.components.DefaultWater;
import info.zenromex.theotown.map.City;
import info.zenromex.theotown.resources.Resources;
import info.zenromex.theotown.tools.ToolResolver;
import info.zenromex.theotown.tools.marker.WaterMarker;

import io.fenvatix.stapel2d.gamestack.GameStack;
import io.fenvatix.stapel2d.gamestack.Stapel2DGameContext;
import io.fenvatix.stapel2d.gui.Gadget;
import io.fenvatix.stapel2d.util.StaticGetter;

public class WaterCityInfo extends ListBasedCityInfo {

	@Override
	public int getIcon() {
		return Resources.ICON_WATER;
	}

	@Override
	public int getTitleId(City city) {
		return 175;
	}

	@Override
	public void build(final City city, Gadget parent, Stapel2DGameContext context, final GameStack gameStack) {
		super.build(city, parent, context, gameStack);
		DefaultWater water = (DefaultWater) city.getComponent(8);
		float ratio;
		addCategory(context.translate(2056));
		addItem(String.format(context.translate(1159), water.countNetworks()));
		// The text is formatted once at build time, so it shows the values as they were when the
		// page was built.
		addClickableItem(new StaticGetter<String>(String.format(context.translate(905), water.availableWater(), water.availableWaterBuildings())), null, null, Resources.ICON_EYE, new Runnable() {
			
			@Override
			public void run() {
				// Pops the game stack before applying the marker tool to the city.
				gameStack.pop();
				city.applyComponent(new ToolResolver(city).resolve(new WaterMarker()));
			}
		});
		addItem(String.format(context.translate(76), water.consumedWater(), water.consumedWaterBuildings()));
		ratio = water.usageRatio() * 100;
		addItem(String.format(context.translate(398), ratio), "", colorForRatioInPercentBad(ratio));
		ratio = water.getWaterWaste() * 100;
		// The colour is taken from the square root of the waste percentage, so 25% waste is
		// coloured like 5%.
		addItem(String.format(context.translate(37), ratio), "", colorForRatioInPercentBad((float) Math.sqrt(ratio)));
		if (water.countNetworks() > 1) {
			addCategory(context.translate(691));
			for (int i=0; i<water.countNetworks(); i++) {
				// Puts an empty row between networks but not before the first one.
				if (i > 0) addItem("");
				addItem(String.format(context.translate(905), water.availableWater(i), water.availableWaterBuildings(i)));
				addItem(String.format(context.translate(76), water.consumedWater(i), water.consumedWaterBuildings(i)));
				ratio = water.usageRatio(i) * 100;
				addItem(String.format(context.translate(398), ratio), "", colorForRatioInPercentBad(ratio));
				ratio = water.getWaterWaste(i) * 100;
				addItem(String.format(context.translate(37), ratio), "", colorForRatioInPercentBad(ratio));
			}
		}
	}

	@Override
	public String getTag() {
		return "WaterCityInfo";
	}
	
	@Override
	public String toString() {
		return "Water";
	}

}
