/*
 * Rates residential happiness with education from the low and high education influences, each
 * scaled by its in-range coverage. The formula used depends on the building level.
 */
package info.zenromex.theotown.components.management.attribute;

import info.zenromex.theotown.map.components.InfluenceType;
import info.zenromex.theotown.resources.Resources;

public class EducationHappiness extends Attribute {

    EducationHappiness() {
        super(true, true, 592, Resources.ICON_EDUCATION);
    }

    protected float evaluateResidential(HappinessContext context) {
        // Homes with no people get -1.
        if (context.people == 0)
            return -1;

        float result = -1.0f;

        // With low 0.8 and high 0.5 at full coverage, level 0 gives 0.9, level 1 gives 0.65 and
        // level 2 gives 0.4; any other level stays -1.
        switch (context.level) {
            case 0:
                result = 0.5f + 0.5f * context.influences[InfluenceType.EDUCATION_LOW.ordinal()] * context.coverageCalculator.getInRangeCoverage(0);
                break;
            case 1:
                result = 0.5f * context.influences[InfluenceType.EDUCATION_LOW.ordinal()] * context.coverageCalculator.getInRangeCoverage(0)
                        + 0.5f * context.influences[InfluenceType.EDUCATION_HIGH.ordinal()] * context.coverageCalculator.getInRangeCoverage(1);
                break;
            case 2:
                result = context.influences[InfluenceType.EDUCATION_LOW.ordinal()] * context.coverageCalculator.getInRangeCoverage(0)
                        * context.influences[InfluenceType.EDUCATION_HIGH.ordinal()] * context.coverageCalculator.getInRangeCoverage(1);
                break;
        }

        return result;
    }
}
