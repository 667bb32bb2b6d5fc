/*
 * Base for the catastrophe component: it reports its type and declares triggering a flash or a
 * quake and listing disasters.
 */
package info.zenromex.theotown.map.components;

import java.util.List;

public abstract class Catastrophe extends CityComponent {

	@Override
	public int getType() {
		return ComponentType.CATASTROPHE;
	}

	public abstract void issueFlash();
	
	public abstract void issueQuake();
	
	public abstract List<Disaster> getDisasters();
}
