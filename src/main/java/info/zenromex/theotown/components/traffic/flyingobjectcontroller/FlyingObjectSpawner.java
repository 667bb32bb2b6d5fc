/*
 * Interface through which controllers create a flying object at a tile with a direction and
 * height, and remove it again.
 */
package info.zenromex.theotown.components.traffic.flyingobjectcontroller;

import info.zenromex.theotown.draft.FlyingObjectDraft;
import info.zenromex.theotown.map.objects.FlyingObject;

public interface FlyingObjectSpawner {
	
	public FlyingObject spawn(FlyingObjectDraft draft, int x, int y, int dir, int height);
	
	public void remove(FlyingObject flyingObject);
	
}
