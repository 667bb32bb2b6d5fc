/*
 * Base for one per-building attribute, either a visible happiness factor or a hidden measure, that
 * a happiness context is evaluated into. It holds display data, separate up and down adjust
 * ratios, and the index the factory assigns. By default it routes evaluation to a residential,
 * commercial or industrial hook according to the zone's base, and each hook returns NONE unless a
 * subclass overrides it. Static helpers provide curve shapes that subclasses share.
 */
package info.zenromex.theotown.components.management.attribute;

import info.zenromex.theotown.map.ZoneManager;
import info.zenromex.theotown.resources.Resources;

public abstract class Attribute {

    /**
     * Marks an absent value; the container code treats any negative value as none.
     */
    public static final float NONE = -1f;
    public static final float RATIO_NORMAL = 0.1f;
    public static final float RATIO_SLOW = 0.02f;
    public static final float RATIO_INSTANT = 1.0f;
    private boolean happiness;
    private boolean visible;
    private int nameId;
    private int icon;
    private float adjustRatioUp;
    private float adjustRatioDown;
    /**
     * Stays -1 until AttributeFactory registers the instance and sets its position in the factory
     * list.
     */
    protected int myIndex = -1;

    Attribute(boolean happiness, boolean visible, int nameId) {
        this(happiness, visible, nameId, Resources.ICON_EYE);
    }

    Attribute(boolean happiness, boolean visible, int nameId, int icon) {
        this.happiness = happiness;
        this.visible = visible;
        this.nameId = nameId;
        this.icon = icon;

        // Every attribute starts at the normal ratio in both directions; subclasses change it
        // afterwards in their own constructors.
        setAdjustRatio(RATIO_NORMAL);
    }

    void setIndex(int index) {
        this.myIndex = index;
    }

    /**
     * Sets the adjust ratio.
     *
     * @param ratio value between 1.0f and 0
     */
    protected void setAdjustRatio(float ratio) {
        setAdjustRatio(ratio, ratio);
    }

    protected void setAdjustRatio(float up, float down) {
        this.adjustRatioUp = up;
        this.adjustRatioDown = down;
    }

    public float getAdjustRatioUp() {
        return adjustRatioUp;
    }

    public float getAdjustRatioDown() {
        return adjustRatioDown;
    }

    public float evaluateFirstTime(HappinessContext context) {
        // Default starting value returned when no previous evaluation is used.
        return 0.5f;
    }

    /**
     * This method is called to determine this specific attribute. By default it delegates to
     * {@link #evaluateResidential(HappinessContext)}, {@link #evaluateCommercial(HappinessContext)} or
     * {@link #evaluateIndustrial(HappinessContext)} depending on the zone of the context.
     *
     * @param context the happiness context
     * @return the attribute value or {@link #NONE}
     */
    public float evaluate(HappinessContext context) {
        if (context.zone.base == ZoneManager.RESIDENTIAL0)
            return evaluateResidential(context);

        if (context.zone.base == ZoneManager.COMMERCIAL0)
            return evaluateCommercial(context);

        if (context.zone.base == ZoneManager.INDUSTRIAL0)
            return evaluateIndustrial(context);

        // Zones whose base is none of the three get no value.
        return NONE;
    }

    protected float evaluateResidential(HappinessContext context) {
        return NONE;
    }

    protected float evaluateCommercial(HappinessContext context) {
        return NONE;
    }

    protected float evaluateIndustrial(HappinessContext context) {
        return NONE;
    }

    public final boolean isHappiness() {
        return happiness;
    }

    public final boolean isVisible() {
        return visible;
    }

    public final int getNameLocalizationId() {
        return nameId;
    }

    public final int getIcon() {
        return icon;
    }

    protected static float growingExpectation(float value, float startValue, float halfValue) {
        // Rises from 0 at startValue toward 1, reaching 0.5 at halfValue; below startValue the max
        // clamps it to 0. Example: start 0, half 10 and value 20 give 1 - 2^-2 = 0.75.
        return 1 - (float) Math.pow(2, -Math.max(value - startValue, 0) / (halfValue - startValue));
    }

    /**
     * Example: value 0.2 with weight 0.5 gives 0.5 + 0.1 = 0.6.
     */
    protected static float weightValue(float value, float weight) {
        // weight = 0 --> 1
        // weight = 1 --> value
        return 1 - weight + weight * value;
    }

    protected static float interpolate(float alpha, float a, float b) {
        // Linear blend a + alpha(b - a): alpha 0 gives a, alpha 1 gives b, and alpha 0.25 between
        // 4 and 8 gives 5.
        return a - alpha * a + alpha * b;
    }

    protected static float levelWeight(int level) {
        // Level 0 maps to 0 and level 1 to 0.5; any other level, negatives included, maps to 1.
        return level == 0 ? 0.0f : (level == 1 ? 0.5f : 1.0f);
    }

    public int getIndex() {
        return myIndex;
    }
}
