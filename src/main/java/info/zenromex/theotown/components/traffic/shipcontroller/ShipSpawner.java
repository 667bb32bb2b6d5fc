/*
 * Contract for creating a Ship from a ShipDraft at a start x and y with an end x, returning it.
 */
package info.zenromex.theotown.components.traffic.shipcontroller;

import info.zenromex.theotown.draft.ShipDraft;
import info.zenromex.theotown.map.objects.Ship;

public interface ShipSpawner {
	public Ship spawn(ShipDraft draft, int startX, int startY, int endX);
}
