/*
 * A city component with no behaviour of its own that reports type id 19.
 */
package info.zenromex.theotown.creation;

import info.zenromex.theotown.map.components.CityComponent;

/**
 * 
 * Dummy airport implementation.
 * 
 *
 */
public final class DummyAirport extends CityComponent {

	@Override
	public int getType() {
		return 19;
	}

}
