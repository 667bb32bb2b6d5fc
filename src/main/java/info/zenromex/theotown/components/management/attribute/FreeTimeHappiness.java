/*
 * Rates free-time happiness from park and sport levels. When a building is set it takes the stored
 * ParkAttribute and SportAttribute values; otherwise it takes the raw park and sport influences.
 * Residential results depend on the level, while commercial results blend park with a constant and
 * are then pulled toward 1 by a density weight. Low results with a building are reported to survey
 * properties 3 and 4.
 */
package info.zenromex.theotown.components.management.attribute;

import info.zenromex.theotown.map.components.InfluenceType;

public class FreeTimeHappiness extends Attribute {

	/**
	 * Positions of ParkAttribute and SportAttribute in the factory list, used to index the
	 * building's stored values.
	 */
	private int parkIndex;
	private int sportIndex;

	public FreeTimeHappiness() {
		super(false, false, 1177);
		this.parkIndex = AttributeFactory.getIndex(ParkAttribute.class);
		this.sportIndex = AttributeFactory.getIndex(SportAttribute.class);
	}

	@Override
	protected float evaluateResidential(HappinessContext context) {
		float park, sport;
		if (context.building != null) {
			park = context.attributeContainer.getValues()[parkIndex];
			sport = context.attributeContainer.getValues()[sportIndex];
		} else {
			park = context.influences[InfluenceType.PARK.ordinal()];
			sport = context.influences[InfluenceType.SPORT.ordinal()];
		}

		float alpha = 0, beta = 0;
		float result = 0;
		// Levels outside 0 to 2 leave result at 0. Level 1 example: park 0.6 and sport 0.2 give
		// 0.3 + 0.1 = 0.4.
		switch (context.level) {
		case 0:
			result = 0.5f + 0.5f * park;
			break;
		case 1:
			result = 0.5f * park + 0.5f * Math.min(park, sport);
			break;
		case 2:
			result = Math.min(park, sport);
			break;
		}

		result = Math.min(result, 1);

		if (context.building != null) {
			if (result < 0.5f) {
				context.survey.properties[3].assume(context.building, 1 - alpha * (1 - park));
				context.survey.properties[4].assume(context.building, 1 - beta * (1 - sport));
			}
		}

		return result;
	}

	@Override
	protected float evaluateCommercial(HappinessContext context) {
		float park;
		if (context.building != null) {
			park = context.attributeContainer.getValues()[parkIndex];
		} else {
			park = context.influences[InfluenceType.PARK.ordinal()];
		}

		float alpha = 0, gamma = 0;
		switch (context.level) {
		case 0:
			alpha = 0.5f;
			gamma = 0.5f;
			break;
		case 1:
			alpha = 0.75f;
			gamma = 0.25f;
			break;
		case 2:
			alpha = 1;
			gamma = 0;
			break;
		}

		// Level 1 with park 0.4 gives 0.75*0.4 + 0.25 = 0.55; the weight w then blends it toward
		// 1, so w = 0 returns 1 and w = 1 keeps 0.55.
		float result = Math.min(alpha * park + gamma, 1);

		float w = growingExpectation(context.density, 4, 16);
		result = w * result + 1 - w;

		if (context.building != null) {
			if (result < 0.5f) {
				context.survey.properties[3].assume(context.building, 1 - alpha * (1 - park));
			}
		}

		return result;
	}
}
