/*
 * A city component with no behaviour of its own that reports type id 12.
 */
package info.zenromex.theotown.creation;

import info.zenromex.theotown.map.components.CityComponent;

/**
 * 
 * Dummy weather implementation.
 * 
 *
 */
public final class DummyWeather extends CityComponent {

	@Override
	public int getType() {
		return 12;
	}

}
