/*
 * Scores empty zoned land, meaning a context with no building, by how much residential, commercial
 * and industrial influence surrounds it. Each zone method returns -1 whenever a building is
 * present. Each method multiplies two factors from evaluateZone and maps the product into 0.5 plus
 * half of it.
 */
package info.zenromex.theotown.components.management.attribute;

import info.zenromex.theotown.map.components.InfluenceType;

public class ZoneHappiness extends Attribute {

	ZoneHappiness() {
		super(true, false, 976);
	}

	public float evaluateZone(HappinessContext context, InfluenceType zone, float weight) {
		// Maps influence i to i*weight + 1 - weight, so influence 0 gives 1-weight and influence 1
		// gives 1; a small weight makes the factor matter less.
		return context.influences[zone.ordinal()] * weight + 1 - weight;
	}

	@Override
	protected float evaluateResidential(HappinessContext context) {
		if (context.building != null) {
			return -1;
		} else {
			// With no residential or commercial influence this gives 0.5+0.5*0.75*0.75 = 0.78125.
			return 0.5f + 0.5f * evaluateZone(context, InfluenceType.RESIDENTIAL, .25f) * evaluateZone(context, InfluenceType.COMMERCIAL, .25f);
		}
	}

	@Override
	protected float evaluateCommercial(HappinessContext context) {
		if (context.building != null) {
			return -1;
		} else {
			// Residential influence is weighted 0.9 here, so with both influences at 0 the score
			// is 0.5+0.5*0.1*0.8 = 0.54.
			return 0.5f + 0.5f * evaluateZone(context, InfluenceType.RESIDENTIAL, .9f) * evaluateZone(context, InfluenceType.COMMERCIAL, .2f);
		}
	}

	@Override
	protected float evaluateIndustrial(HappinessContext context) {
		if (context.building != null) {
			return -1;
		} else {
			return 0.5f + 0.5f * evaluateZone(context, InfluenceType.COMMERCIAL, .25f) * evaluateZone(context, InfluenceType.INDUSTRIAL, .25f);
		}
	}
}
