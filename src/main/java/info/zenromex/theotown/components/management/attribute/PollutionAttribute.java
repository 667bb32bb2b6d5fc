/*
 * Stores the raw pollution influence, starting at 0 when a container is first initialised, so it
 * always begins with a value.
 */
package info.zenromex.theotown.components.management.attribute;

import info.zenromex.theotown.map.components.InfluenceType;

public class PollutionAttribute extends Attribute {

	PollutionAttribute() {
		super(false, false, 1480);
	}
	
	@Override
	public float evaluateFirstTime(HappinessContext context) {
		return 0;
	}

	@Override
	public float evaluate(HappinessContext context) {
		return context.influences[InfluenceType.POLLUTION.ordinal()];
	}
}
