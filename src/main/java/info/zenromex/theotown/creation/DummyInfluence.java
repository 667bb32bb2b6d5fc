/*
 * A city component with no behaviour whose type, 2, is the id WaterWorker passes to getComponent.
 */
package info.zenromex.theotown.creation;

import info.zenromex.theotown.map.components.CityComponent;

/**
 * 
 * Dummy influence implementation.
 * 
 *
 */
public final class DummyInfluence extends CityComponent {
	
	@Override
	public int getType() {
		return 2;
	}
	
}
