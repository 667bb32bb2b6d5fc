/*
 * Reports true while the most loaded power network's usage ratio is high, with hysteresis: the
 * flag turns on at triggerRatio and stays on until the maximum falls below untriggerRatio. The
 * result is latched in a field across evaluate calls.
 */
package info.zenromex.theotown.components.notification.condition;

import info.zenromex.theotown.components.DefaultPower;
import info.zenromex.theotown.map.City;

public class LowPowerCondition extends Condition {

    private float triggerRatio;
    private float untriggerRatio;

    private boolean triggered;

    public LowPowerCondition(City city, float trigger, float untrigger) {
        super(city);
        this.triggerRatio = trigger;
        this.untriggerRatio = untrigger;
    }

    @Override
    public boolean evaluate() {
        DefaultPower power = (DefaultPower) city.getComponent(5);

        float maxUsage = 0;
        for (int i = 0; i < power.countNetworks(); i++) {
            // Because the maximum starts at 0, a city with no networks yields 0 and can only
            // trigger when triggerRatio is 0 or less.
            maxUsage = Math.max(maxUsage, power.usageRatio(i));
        }
        triggered = maxUsage >= triggerRatio || triggered && maxUsage >= untriggerRatio;
        return triggered;
    }
}
