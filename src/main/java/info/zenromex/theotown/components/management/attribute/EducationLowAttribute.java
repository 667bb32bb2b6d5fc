/*
 * Hidden residential measure: the low education influence times the in-range coverage at index 0,
 * adjusted at the slow ratio.
 */
package info.zenromex.theotown.components.management.attribute;

import info.zenromex.theotown.map.components.InfluenceType;

public class EducationLowAttribute extends Attribute {

    public EducationLowAttribute() {
        super(false, false, 0);

        setAdjustRatio(RATIO_SLOW);
    }

    protected float evaluateResidential(HappinessContext context) {
        return context.influences[InfluenceType.EDUCATION_LOW.ordinal()] * context.coverageCalculator.getInRangeCoverage(0);
    }
}
