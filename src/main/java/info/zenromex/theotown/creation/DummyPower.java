/*
 * A city component with no behaviour of its own that reports type id 5.
 */
package info.zenromex.theotown.creation;

import info.zenromex.theotown.map.components.CityComponent;

/**
 * 
 * Dummy power implementation.
 * 
 *
 */
public final class DummyPower extends CityComponent {

	@Override
	public int getType() {
		return 5;
	}

}
