/*
 * A city component with no behaviour of its own that reports type id 20.
 */
package info.zenromex.theotown.creation;

import info.zenromex.theotown.map.components.CityComponent;

/**
 * 
 * Dummy idle game implementation.
 * 
 *
 */
public class DummyIdleGame extends CityComponent {

	@Override
	public int getType() {
		return 20;
	}

}
