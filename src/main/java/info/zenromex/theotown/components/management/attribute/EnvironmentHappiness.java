/*
 * Rates residential environment happiness from nature and park influence, reduced by pollution and
 * noise, and reports low results for a building to the survey.
 */
package info.zenromex.theotown.components.management.attribute;

import info.zenromex.theotown.map.components.InfluenceType;
import info.zenromex.theotown.resources.Resources;

public class EnvironmentHappiness extends Attribute {

    private int pollutionIndex = AttributeFactory.getIndex(PollutionAttribute.class);

    public EnvironmentHappiness() {
        super(true, true, 384, Resources.ICON_TREE);
    }

    protected float evaluateResidential(HappinessContext context) {
        float noise = context.influences[InfluenceType.NOISE.ordinal()];
        float nature = context.influences[InfluenceType.NATURE.ordinal()] + context.influences[InfluenceType.PARK.ordinal()];
        float pollution;

        if (context.building != null) {
            // For a building, the pollution attribute value already held in its container is used
            // instead of the raw influence.
            pollution = context.attributeContainer.getValues()[pollutionIndex];
        } else {
            pollution = context.influences[InfluenceType.POLLUTION.ordinal()];
        }

        // Example: nature plus park of 0.4 gives 0.7, pollution 0.2 makes it 0.56, and noise 0.5
        // makes it 0.28. A negative input skips its factor.
        float result = 0.5f + 0.5f * nature;
        if (pollution >= 0)
            result *= 1f - pollution;
        if (noise >= 0)
            result *= 1f - noise;

        // Nature and park are summed and can exceed 1, so the result is capped.
        result = Math.min(result, 1.0f);

        // At 0.25 or below, the building's pollution and noise complements are passed to the
        // survey.
        if (context.building != null && result <= 0.25f) {
            if (pollution >= 0)
                context.survey.properties[9].assume(context.building, 1 - pollution);
            if (noise >= 0)
                context.survey.properties[10].assume(context.building, 1 - noise);
        }

        return result;
    }
}
