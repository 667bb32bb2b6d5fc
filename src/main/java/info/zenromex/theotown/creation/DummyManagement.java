/*
 * A city component with no behaviour of its own that reports type id 3.
 */
package info.zenromex.theotown.creation;

import info.zenromex.theotown.map.components.CityComponent;

/**
 * 
 * Dummy management implementation.
 * 
 *
 */
public final class DummyManagement extends CityComponent {

	@Override
	public int getType() {
		return 3;
	}

}
