/*
 * Gives 0 to a building full of waste and 1 otherwise, but only when the building's needed amount
 * at index 3 is positive. Other buildings, and a missing building, get -1.
 */
package info.zenromex.theotown.components.management.attribute;

import info.zenromex.theotown.resources.Resources;

public class WasteHappiness extends Attribute {

	public WasteHappiness() {
		super(true, true, 1837, Resources.ICON_WASTE_DISPOSAL);
		setAdjustRatio(0.1f, 0.02f);
	}

	@Override
	public float evaluate(HappinessContext context) {
		if (context.building != null) {
			int needed = context.building.getNeededAmount(3);
			if (needed > 0) {
				if (context.building.isFullOfWaste()) {
					return 0; 
				} else {
					return 1;
				}
			} else {
				return -1;
			}
		} else {
			return -1;
		}
	}
}
