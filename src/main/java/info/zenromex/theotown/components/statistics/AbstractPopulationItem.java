/*
 * Base for items that read management and population data: bind keeps the city and casts its
 * components at indices 3 and 9 to DefaultManagement and People, which subclasses read in evaluate
 * only after bind has run.
 */
package info.zenromex.theotown.components.statistics;

import info.zenromex.theotown.components.management.DefaultManagement;
import info.zenromex.theotown.map.City;
import info.zenromex.theotown.map.components.People;

public abstract class AbstractPopulationItem implements StatisticsItem {

	protected City city;
	protected DefaultManagement management;
	protected People people;

	@Override
	public void bind(City city) {
		this.city = city;
		this.management = (DefaultManagement) city.getComponent(3);
		this.people = (People) city.getComponent(9);
	}

}
