/*
 * Scores a building 1 only when it has its needed road, power and water, and 0 if any of them is
 * missing. Each missing supply also records the building with value 0 in a survey property: index
 * 2 for road, 0 for power and 1 for water.
 */
package info.zenromex.theotown.components.management.attribute;

public class SupplyHappiness extends Attribute {
	public SupplyHappiness() {
		super(true, false, 1700);
	}

	@Override
	public float evaluateFirstTime(HappinessContext context) {
		return 1;
	}

	@Override
	public float evaluate(HappinessContext context) {
		// Without a building the score is -1, as in the other attributes here.
		if (context.building != null) {
			float v = 1f;
			if (!context.building.hasNeededRoad()) {
				// Multiplying by zero instead of returning early lets the later checks still
				// record their survey entries.
				v *= 0;
				context.survey.properties[2].assume(context.building, 0);
			}

			if (!context.building.hasPower()) {
				v *= 0;
				context.survey.properties[0].assume(context.building, 0);
			}

			if (!context.building.hasWater()) {
				v *= 0;
				context.survey.properties[1].assume(context.building, 0);
			}
			return v;
		} else {
			return -1;
		}
	}
}
