/*
 * Raises a LowPowerCondition alert with a caller-chosen message. The alert is placed at a producer
 * of the power network with the highest usage ratio, or at a consumer when that network yields no
 * producer. Power data comes from component 5, read as DefaultPower.
 */
package info.zenromex.theotown.components.notification;

import info.zenromex.theotown.components.DefaultPower;
import info.zenromex.theotown.components.notification.condition.LowPowerCondition;
import info.zenromex.theotown.map.City;
import info.zenromex.theotown.map.components.Notification;
import info.zenromex.theotown.map.objects.Building;
import info.zenromex.theotown.resources.Resources;

import io.fenvatix.stapel2d.util.MinimumSelector;

public class PowerNotification extends Notification {
	
	private int textId;
	private float value;

	public PowerNotification(City city, int textId, float value, float untriggerValue) {
		super(city, new LowPowerCondition(city, value, untriggerValue));
		this.textId = textId;
		this.value = value;
	}

	@Override
	public String getID() {
		// Including the trigger value keeps instances with different thresholds under distinct
		// IDs, e.g. 0.9f gives "$power0.9".
		return "$power" + value;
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
		return true;
	}

	@Override
	protected Building getLocationBuilding() {
		DefaultPower power = (DefaultPower) city.getComponent(5);
		MinimumSelector<Integer> networkSelector = new MinimumSelector<>();
		for (int network = 0; network < power.countNetworks(); network++) {
			// Negating the ratio makes the minimum selector pick the most used network: ratios 0.4
			// and 1.2 become -0.4 and -1.2, so network 1 wins.
			networkSelector.assume(network, -power.usageRatio(network));
		}
		// With no networks there is no result, and the location is null.
		if (networkSelector.hasResult()) {
			int network = networkSelector.getMinimum();
			Building building = power.sampleProducer(network);
			if (building == null) {
				building = power.sampleConsumer(network);
			}
			return building;
		}
		return null;
	}
}
