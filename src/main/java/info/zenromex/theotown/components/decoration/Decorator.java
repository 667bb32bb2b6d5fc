package info.zenromex.theotown.components.decoration;

import info.zenromex.theotown.map.City;
import info.zenromex.theotown.map.modifier.CityModifier;
import info.zenromex.theotown.map.objects.Building;

/**
 * Base class for decorators that place decoration buildings on or around a newly built building.
 * The probability is used as weight when selecting which decorators are applied.
 */
public abstract class Decorator {

	/**
	 * Subclasses build through modifier rather than on the city directly.
	 */
	protected City city;
	protected CityModifier modifier;

	public Decorator(City city) {
		this.city = city;
		this.modifier = new CityModifier(city);
	}
	
	public abstract boolean canDecorate(Building building);

	public abstract boolean decorate(Building building);
	
	/**
	 * Relative selection weight; subclasses override to be picked more or less often.
	 */
	public float getProbability() {
		return 1;
	}
	
}
