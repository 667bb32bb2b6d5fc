/*
 * Rates how well the surrounding level influences suit the zone level, but only when no building
 * is set; with a building, or at a level outside 0 to 2, it returns 1.
 */
package info.zenromex.theotown.components.management.attribute;

import info.zenromex.theotown.map.components.InfluenceType;

public class LevelHappiness extends Attribute {

	LevelHappiness() {
		super(true, false, 654);
		setAdjustRatio(1);
	}

	@Override
	public float evaluate(HappinessContext context) {
		// Collect data

		float low = context.influences[InfluenceType.LEVEL_LOW.ordinal()];
		float middle = context.influences[InfluenceType.LEVEL_MIDDLE.ordinal()];
		float high = context.influences[InfluenceType.LEVEL_HIGH.ordinal()];

		float result = 1;

		if (context.building == null) {
			switch (context.level) {
			case 0:
				result = 0.5f + 0.25f * low;
				break;
			case 1:
				// Example: middle 0.4 and high 0.8 give 0.5 + 0.1 + 0.2 = 0.8.
				result = 0.5f + 0.25f * middle + 0.25f * high;
				break;
			case 2:
				result = 0.5f + 0.25f * high;
				break;
			}
		}

		return Math.min(result, 1);
	}
}
