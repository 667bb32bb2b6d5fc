/*
 * Stores the raw sport influence for residential and commercial zones; FreeTimeHappiness reads the
 * stored value by its factory index.
 */
package info.zenromex.theotown.components.management.attribute;

import info.zenromex.theotown.map.components.InfluenceType;

public class SportAttribute extends Attribute {

	SportAttribute() {
		super(false, false, 189);
	}

	@Override
	public float evaluateResidential(HappinessContext context) {
		return context.influences[InfluenceType.SPORT.ordinal()];
	}

	@Override
	protected float evaluateCommercial(HappinessContext context) {
		return context.influences[InfluenceType.SPORT.ordinal()];
	}
}
