/*
 * Hidden residential measure: the high education influence times the in-range coverage at index 1,
 * adjusted at the slow ratio.
 */
package info.zenromex.theotown.components.management.attribute;

import info.zenromex.theotown.map.components.InfluenceType;

public class EducationHighAttribute extends Attribute {

    public EducationHighAttribute() {
        super(false, false, 0);

        setAdjustRatio(RATIO_SLOW);
    }

    protected float evaluateResidential(HappinessContext context) {
        return context.influences[InfluenceType.EDUCATION_HIGH.ordinal()] * context.coverageCalculator.getInRangeCoverage(1);
    }
}
