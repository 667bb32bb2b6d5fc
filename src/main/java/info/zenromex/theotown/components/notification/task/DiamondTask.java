/*
 * A task measured on the game-wide diamond count from the game handler, scaled by factor. Its
 * target is a fixed amount above the current value at each start, regardless of level.
 */
package info.zenromex.theotown.components.notification.task;

import info.zenromex.theotown.GameHandler;
import info.zenromex.theotown.map.City;

public class DiamondTask extends DefaultTask {

    private int factor;
    private int amount;

    public DiamondTask(int icon, String text, int factor, int amount, City city) {
        super(icon, text, city);
        this.factor = factor;
        this.amount = amount;
    }

    @Override
    protected long getRawValue() {
        return factor * GameHandler.getInstance().getDiamonds();
    }

    @Override
    public long getTargetValue() {
        return getRawValue() + amount;
    }

}
