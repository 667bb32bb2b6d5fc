/*
 * A task measured on the budget estate scaled by factor. Its target is the current value plus
 * amount, and that step grows by a quarter of amount for each completed level.
 */
package info.zenromex.theotown.components.notification.task;

import info.zenromex.theotown.components.DefaultBudget;
import info.zenromex.theotown.map.City;

public class BudgetTask extends DefaultTask {

    private DefaultBudget budget;
    private long amount;
    private int factor;

    public BudgetTask(int icon, String text, int factor, long amount, City city) {
        super(icon, text, city);
        this.factor = factor;
        this.amount = amount;
        this.budget = (DefaultBudget) city.getComponent(0);
    }

    @Override
    protected long getRawValue() {
        return factor * budget.getEstate();
    }

    @Override
    public long getTargetValue() {
        // Integer math: with amount 1000, level 0 adds 1000, level 1 adds 1250 and level 2 adds
        // 1500.
        return getRawValue() + amount * (getLevel() + 4) / 4;
    }
}
