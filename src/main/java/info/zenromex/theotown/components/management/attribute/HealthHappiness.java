/*
 * Rates residential health for buildings only, returning -1 without a building and 1 until the
 * medic draft is unlocked. A density-based base value is halved and reduced by air and water
 * pollution. Medic coverage weighted by health influence and sport are then added, and waste or
 * dead bodies set the result to 0. The water pollution value comes from the
 * WaterPollutionAttribute entry already stored in the building's container.
 */
package info.zenromex.theotown.components.management.attribute;

import info.zenromex.theotown.draft.BuildingDraft;
import info.zenromex.theotown.map.components.InfluenceType;
import info.zenromex.theotown.resources.Drafts;
import info.zenromex.theotown.resources.Resources;

public class HealthHappiness extends Attribute {

	private int waterPollutionIndex;
	private BuildingDraft medic;

	HealthHappiness() {
		super(true, true, 783, Resources.ICON_MEDIC);
		this.medic = Drafts.get("$medic00", BuildingDraft.class);
		this.waterPollutionIndex = AttributeFactory.getIndex(WaterPollutionAttribute.class);
	}

	@Override
	protected float evaluateResidential(HappinessContext context) {
		// Collect data

		if (context.building == null)
			return -1;

		if (!medic.isUnlocked()) {
			return 1;
		}
		
		float medicCoverage = context.coverageCalculator.getInRangeCoverage(2);
		medicCoverage *= context.influences[InfluenceType.HEALTH.ordinal()];

		float pollution = context.influences[InfluenceType.POLLUTION.ordinal()];

		float waterPollution = 0;

		float sport = context.influences[InfluenceType.SPORT.ordinal()];

		float density = context.building.getDraft().density;

		// Uses the draft's density, not context.density.
		float health = 1 - growingExpectation(density, 8, 32);

		float waste = 0;
		float deadBodies = 0;

		if (context.building != null) {
			// Collect water pollution happiness from previously applied attribute.
			waterPollution = context.attributeContainer.getValues()[waterPollutionIndex];
			if (waterPollution >= 0) {
				if (waterPollution >= 0.5f) {
					context.survey.properties[11].assume(context.building,
							1 - waterPollution);
				}
			} else {
				waterPollution = 0;
			}

			if (context.building.isFullOfWaste()) {
				waste = 1;
			}

			if (context.building.isFullOfDeadPeople()) {
				deadBodies = 1;
			}
		}

		// Factor in pollution
		health *= 0.5f;
		health *= 1 - pollution;
		health *= 1 - waterPollution;

		// Cover with medic and sports
		health = health + 0.8f * medicCoverage + 0.2f * sport;

		// Waste and dead bodies ruin health completely
		health *= (1 - waste) * (1 - deadBodies);

		// Low health is reported to survey property 12 before the cap is applied.
		if (health < 0.5 && context.building != null) {
			context.survey.properties[12].assume(context.building, health);
		}

		// Cap it
		health = Math.min(health, 1);

		return health;
	}
}
