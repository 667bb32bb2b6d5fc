/*
 * Base for items that read the budget: bind keeps the city and casts its component at index 0 to
 * DefaultBudget for subclasses to use.
 */
package info.zenromex.theotown.components.statistics;

import info.zenromex.theotown.components.DefaultBudget;
import info.zenromex.theotown.map.City;

public abstract class AbstractBudgetItem implements StatisticsItem {

	protected City city;
	protected DefaultBudget budget;

	@Override
	public void bind(City city) {
		this.city = city;
		this.budget = (DefaultBudget) city.getComponent(0);
	}

}
