/*
 * Receives a type's current list of places whenever it changes, or notice that none remain.
 */
package info.zenromex.theotown.components.actionplace;

import info.zenromex.theotown.map.MapArea;

import java.util.List;

public interface ActionPlaceHandler {

	public void notifyAction(List<MapArea> targets, int type);
	public void notifyNoAction(int type);
}
