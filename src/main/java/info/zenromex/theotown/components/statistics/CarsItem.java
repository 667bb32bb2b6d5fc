/*
 * Reports the number of cars taken from the city's traffic component, the one at index 7 cast to
 * DefaultTraffic during bind.
 */
package info.zenromex.theotown.components.statistics;

import info.zenromex.theotown.components.DefaultTraffic;
import info.zenromex.theotown.map.City;

import io.fenvatix.stapel2d.drawing.Color;
import io.fenvatix.stapel2d.drawing.Colors;

public class CarsItem implements StatisticsItem {

	/**
	 * Package-private and null until bind runs, so calling evaluate before bind throws a
	 * NullPointerException.
	 */
	DefaultTraffic traffic;
	
	@Override
	public String getTag() {
		return "cars";
	}

	@Override
	public void bind(City city) {
		this.traffic = (DefaultTraffic) city.getComponent(7);
	}

	@Override
	public int evaluate() {
		return traffic.countCars();
	}

	@Override
	public int getNameId() {
		return 1371;
	}

	@Override
	public Color getColor() {
		return Colors.GREEN;
	}

}
