/*
 * A city component with no behaviour of its own that reports type id 18.
 */
package info.zenromex.theotown.creation;

import info.zenromex.theotown.map.components.CityComponent;

/**
 * 
 * Dummy signs implementation.
 * 
 *
 */
public final class DummySigns extends CityComponent {

	@Override
	public int getType() {
		return 18;
	}

}
