/*
 * Applies the same hysteresis to the water component: the highest usage ratio across all water
 * networks sets the flag at triggerRatio and keeps it set while the ratio stays at or above
 * untriggerRatio.
 */
package info.zenromex.theotown.components.notification.condition;

import info.zenromex.theotown.components.DefaultWater;
import info.zenromex.theotown.map.City;

public class LowWaterCondition extends Condition {

    private float triggerRatio;
    private float untriggerRatio;

    private boolean triggered;

    public LowWaterCondition(City city, float trigger, float untrigger) {
        super(city);
        this.triggerRatio = trigger;
        this.untriggerRatio = untrigger;
    }

    @Override
    public boolean evaluate() {
        DefaultWater water = (DefaultWater) city.getComponent(8);

        float maxUsage = 0;
        for (int i = 0; i < water.countNetworks(); i++) {
            maxUsage = Math.max(maxUsage, water.usageRatio(i));
        }
        // E.g. trigger 0.9 and untrigger 0.8: a maximum of 0.92 sets the flag, 0.85 keeps it, and
        // 0.75 clears it.
        triggered = maxUsage >= triggerRatio || triggered && maxUsage >= untriggerRatio;
        return triggered;
    }
}
