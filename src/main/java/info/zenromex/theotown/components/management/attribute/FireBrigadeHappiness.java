/*
 * Rates happiness with fire protection as 0.5 plus half the fire department influence, for
 * buildings in any zone.
 */
package info.zenromex.theotown.components.management.attribute;

import info.zenromex.theotown.map.components.InfluenceType;
import info.zenromex.theotown.resources.Resources;

public class FireBrigadeHappiness extends Attribute {

    private int fireIndex = AttributeFactory.getIndex(FireDangerAttribute.class);

    public FireBrigadeHappiness() {
        super(true, true, 305, Resources.ICON_FIREDEPARTMENT);

        setAdjustRatio(RATIO_NORMAL);
    }

    @Override
    public float evaluate(HappinessContext context) {
        if (context.building == null)
            return -1.0f;

        float fd = context.influences[InfluenceType.FIREDEPARTMENT.ordinal()];

        // With a container, a value exists only while the building has a fire danger value, and it
        // is then clamped to [0, 1]; without a container the value is returned unclamped.
        if (context.attributeContainer != null) {
            float fireProb = context.attributeContainer.getValues()[fireIndex];

            if (fireProb >= 0.0f) {
                return Math.min(Math.max(0.5f + 0.5f * fd, 0), 1);
            }

            return -1.0f;
        }
        return 0.5f + 0.5f * fd;
    }
}
