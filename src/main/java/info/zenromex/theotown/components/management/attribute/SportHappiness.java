/*
 * Rates sport happiness from the sport influence: residential by level, commercial only at level
 * 2, and -1 for other levels.
 */
package info.zenromex.theotown.components.management.attribute;

import info.zenromex.theotown.map.components.InfluenceType;
import info.zenromex.theotown.resources.Resources;

public class SportHappiness extends Attribute {

	public SportHappiness() {
		super(true, true, 189, Resources.ICON_SPORTS);
	}

	@Override
	protected float evaluateResidential(HappinessContext context) {
		float sport = context.influences[InfluenceType.SPORT.ordinal()];
		
		switch (context.level) {
		case 0:
			// Not capped here: sport 0.5 gives 1.3.
			return 0.8f + sport;

		case 1:
			return 0.5f + 0.5f * sport;

		case 2:
			float a = 0.5f;
			float w = growingExpectation(context.people, 5, 30);
			// The weight comes from the people count and blends a value floored at 0.5 with the
			// raw influence.
			return interpolate(w, a + (1 - a) * sport, sport);
		}
		return -1;
	}

	@Override
	protected float evaluateCommercial(HappinessContext context) {
		float sport = context.influences[InfluenceType.SPORT.ordinal()];

		switch (context.level) {
		case 2:
			return 0.5f + 0.5f * sport;
		}
		return -1;
	}
}
