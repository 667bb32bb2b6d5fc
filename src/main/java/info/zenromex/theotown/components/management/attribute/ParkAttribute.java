/*
 * Stores the raw park influence for residential and commercial zones; FreeTimeHappiness reads the
 * stored value by its factory index.
 */
package info.zenromex.theotown.components.management.attribute;

import info.zenromex.theotown.map.components.InfluenceType;

public class ParkAttribute extends Attribute {

	ParkAttribute() {
		super(false, false, 1009); 
	}

	@Override
	public float evaluateResidential(HappinessContext context) {
		return context.influences[InfluenceType.PARK.ordinal()];
	}

	@Override
	public float evaluateCommercial(HappinessContext context) {
		return context.influences[InfluenceType.PARK.ordinal()]; 
	}
}
