/*
 * Reports a building's water waste as its value when the building has water; a building without
 * water, or a missing building, yields -1.
 */
package info.zenromex.theotown.components.management.attribute;

public class WaterPollutionAttribute extends Attribute {

	public WaterPollutionAttribute() {
		super(false, false, 0);
	}

	@Override
	public float evaluate(HappinessContext context) {
		if (context.building != null && context.building.hasWater()) {
			return context.building.getWaterWaste();
		} else {
			return -1;
		}
	}
}
