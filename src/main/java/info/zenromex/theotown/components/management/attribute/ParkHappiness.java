/*
 * Rates park happiness per zone type and level from the park influence. Residential level 0 starts
 * at 0.8 and commercial level 0 at 0.5, while level 2 returns the raw influence. Level 1 blends a
 * floored value with the raw influence by a weight grown from the people count.
 */
package info.zenromex.theotown.components.management.attribute;

import info.zenromex.theotown.map.components.InfluenceType;
import info.zenromex.theotown.resources.Resources;

public class ParkHappiness extends Attribute {

	public ParkHappiness() {
		super(true, true, 1009, Resources.ICON_PARK);
	}

	@Override
	protected float evaluateResidential(HappinessContext context) {
		float park = context.influences[InfluenceType.PARK.ordinal()];
		
		switch (context.level) {
		case 0:
			// Not capped here: park 0.5 gives 1.3.
			return 0.8f + park;

		case 1:
			float a = 0.4f;
			float w = growingExpectation(context.people, 5, 30);
			return interpolate(w, a + (1 - a) * park, park);

		case 2:
			return park;
		}
		return -1;
	}

	@Override
	protected float evaluateCommercial(HappinessContext context) {
		float park = context.influences[InfluenceType.PARK.ordinal()];
		
		switch (context.level) {
		case 0:
			return 0.5f + 0.5f * park;

		case 1:
			float a = 0.5f;
			float w = growingExpectation(context.people, 5, 30);
			return interpolate(w, a + (1 - a) * park, park);

		case 2:
			return park;
		}
		return -1;
	}

	@Override
	protected float evaluateIndustrial(HappinessContext context) {
		float park = context.influences[InfluenceType.PARK.ordinal()];
		
		switch (context.level) {
		case 0:
			// -1 means no value, so the calculator skips low-level industry.
			return -1;

		case 1:
			return 0.5f + 0.5f * park;

		case 2:
			return 0.45f + 0.55f * park;
		}
		return -1;
	}
}
