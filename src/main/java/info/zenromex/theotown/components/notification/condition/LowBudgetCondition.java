/*
 * Reports true when the game mode has no infinite money, the budget estate is at or below the
 * threshold and monthly income is zero or negative. It keeps no state between calls.
 */
package info.zenromex.theotown.components.notification.condition;

import info.zenromex.theotown.components.DefaultBudget;
import info.zenromex.theotown.map.City;

public class LowBudgetCondition extends Condition {

    private int thresold;

    public LowBudgetCondition(int thresold, City city) {
        super(city);
        this.thresold = thresold;
    }

    @Override
    public boolean evaluate() {
        DefaultBudget budget = (DefaultBudget) city.getComponent(0);
        return !city.getGameMode().hasInfinityMoney() && budget.getEstate() <= this.thresold && budget.getMonthlyIncome() <= 0;
    }
}
