/*
 * A city component with no behaviour of its own that reports type id 0.
 */
package info.zenromex.theotown.creation;

import info.zenromex.theotown.map.components.CityComponent;

/**
 * 
 * Dummy budget implementation.
 * 
 *
 */
public final class DummyBudget extends CityComponent {
	
	@Override
	public int getType() {
		return 0;
	}
	
}
