/*
 * Computes a hidden crime probability for a building or a spot from police coverage, population
 * and education. It overrides evaluate, so it applies in every zone, but only residential zones
 * get the education reduction.
 */
package info.zenromex.theotown.components.management.attribute;

import info.zenromex.theotown.map.ZoneManager;
import info.zenromex.theotown.map.components.InfluenceType;
import info.zenromex.theotown.map.objects.Building;

public class CrimeAttribute extends Attribute {

    int educationLowIndex;
    int educationHighIndex;

    public CrimeAttribute() {
        super(false, false, 0);

        setAdjustRatio(RATIO_SLOW);

        educationLowIndex = AttributeFactory.getIndex(EducationLowAttribute.class);
        educationHighIndex = AttributeFactory.getIndex(EducationHighAttribute.class);
    }

    @Override
    public float evaluateFirstTime(HappinessContext context) {
        return 0.0f;
    }

    @Override
    public float evaluate(HappinessContext context) {
        Building building = context.building;

        // A building that cannot hold crime gets -1; a null building is still evaluated.
        if (building != null && !isCrimeable(building))
            return -1.0f;

        float pd = context.influences[InfluenceType.POLICE.ordinal()];
        float e1 = context.influences[InfluenceType.EDUCATION_LOW.ordinal()] * context.coverageCalculator.getInRangeCoverage(0);
        float e2 = context.influences[InfluenceType.EDUCATION_HIGH.ordinal()] * context.coverageCalculator.getInRangeCoverage(1);

        // With a container, its stored education values replace the raw influences, with negatives
        // clamped to 0.
        if (context.attributeContainer != null) {
            e1 = Math.max(context.attributeContainer.getValues()[educationLowIndex], 0.0f);
            e2 = Math.max(context.attributeContainer.getValues()[educationHighIndex], 0.0f);
        }

        if (context.zone.base != ZoneManager.RESIDENTIAL0) {
            e1 = 0.0f;
            e2 = 0.0f;
        }

        // Example: police 0.5 gives 0.5, squared 0.25. With 1000 people, 1 - e^-1 ≈ 0.632, giving
        // 0.158. With no education the factor is 1, and the final 0.1 scale gives about 0.016.
        float p = 1;
        p *= 1 - pd;
        p *= p;
        p *= 1 - (float) Math.exp(-0.001f * context.people);
        p *= 1 - 0.25f * (e1 + e2);
        p *= 0.1f;

        return p;
    }

    private boolean isCrimeable(Building building) {
        // Only destroyable, finished buildings with more than one current occupant count.
        return building.getDraft().destroyable && !building.inConstruction() && building.getCurrentPeople() > 1;
    }
}
