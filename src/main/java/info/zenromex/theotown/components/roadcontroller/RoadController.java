/*
 * Hooks for one road pass: beforePass, then accept for each road, then afterPass. canHandle
 * filters by road draft, and getTag names the controller.
 */
package info.zenromex.theotown.components.roadcontroller;

import info.zenromex.theotown.draft.RoadDraft;
import info.zenromex.theotown.map.objects.Road;

public interface RoadController {
	
	public void prepare();
	
	public boolean canHandle(RoadDraft draft);
	
	public void beforePass();
	
	public void accept(Road road);
	
	public void afterPass();
	
	public String getTag();
	
}
