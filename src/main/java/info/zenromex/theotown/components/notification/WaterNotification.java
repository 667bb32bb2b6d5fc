/*
 * A low-water warning whose trigger and release come from a LowWaterCondition built from value and
 * untriggerValue. The location points to a sample building in the water network with the highest
 * usage ratio.
 */
package info.zenromex.theotown.components.notification;

import info.zenromex.theotown.components.DefaultWater;
import info.zenromex.theotown.components.notification.condition.LowWaterCondition;
import info.zenromex.theotown.map.City;
import info.zenromex.theotown.map.components.Notification;
import info.zenromex.theotown.map.objects.Building;
import info.zenromex.theotown.resources.Resources;

import io.fenvatix.stapel2d.util.MinimumSelector;

public class WaterNotification extends Notification {
	
	private int textId;
	private float value;

	public WaterNotification(City city, int textId, float value, float untriggerValue) {
		super(city, new LowWaterCondition(city, value, untriggerValue));
		this.textId = textId;
		this.value = value;
	}

	@Override
	public String getID() {
		// Including the trigger value keeps instances with different thresholds apart.
		return "$water" + value;
	}

	@Override
	public int getIconID() {
		return Resources.PEOPLE_WORKMAN;
	}

	@Override
	public String getMessage() {
		return city.getTranslator().translate(textId);
	}
	
	@Override
	protected boolean hasLocation() {
		// Reported as true even when getLocationBuilding ends up returning null.
		return true;
	}
	
	@Override
	protected Building getLocationBuilding() {
		DefaultWater water = (DefaultWater) city.getComponent(8);
		MinimumSelector<Integer> networkSelector = new MinimumSelector<Integer>();
		for (int network = 0; network < water.countNetworks(); network++) {
			// Negating the ratio makes the minimum selector pick the largest ratio. Example:
			// ratios 0.5 and 1.2 become -0.5 and -1.2, so network 1 is chosen.
			networkSelector.assume(network, -water.usageRatio(network));
		}
		if (networkSelector.hasResult()) {
			int network = networkSelector.getMinimum();
			// A producer is preferred, with a consumer as fallback. The result may still be null.
			Building building = water.sampleProducer(network);
			if (building == null)
				building = water.sampleConsumer(network);
			return building;
		}
		// Reached when the city has no water networks.
		return null;
	}

}
