/*
 * A city component with no behaviour of its own that reports type id 8.
 */
package info.zenromex.theotown.creation;

import info.zenromex.theotown.map.components.CityComponent;

/**
 * 
 * Dummy water implementation.
 * 
 *
 */
public final class DummyWater extends CityComponent {

	@Override
	public int getType() {
		return 8;
	}

}
