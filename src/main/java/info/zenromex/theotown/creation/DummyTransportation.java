/*
 * A city component with no behaviour of its own that reports type id 16.
 */
package info.zenromex.theotown.creation;

import info.zenromex.theotown.map.components.CityComponent;

/**
 * 
 * Dummy transportation implementation.
 * 
 *
 */
public final class DummyTransportation extends CityComponent {

	@Override
	public int getType() {
		return 16;
	}

}
