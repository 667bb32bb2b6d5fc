/*
 * A task measured on the global screen tap counter in Settings. Its target is a fixed number of
 * taps above the count when the task starts, regardless of level.
 */
package info.zenromex.theotown.components.notification.task;

import info.zenromex.theotown.map.City;
import info.zenromex.theotown.resources.Settings;

public class ScreenTapTask extends DefaultTask {

    private int amount;

    public ScreenTapTask(int icon, String text, int amount, City city) {
        super(icon, text, city);
        this.amount = amount;
    }

    @Override
    protected long getRawValue() {
        return Settings.screenTaps;
    }

    @Override
    public long getTargetValue() {
        return getRawValue() + amount;
    }
}
