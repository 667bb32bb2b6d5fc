/*
 * Declares two ways to spawn a car. One goes between buildings or tile positions, with a level and
 * an int data word. The other follows a given Way directly.
 */
package info.zenromex.theotown.components.traffic.carcontroller;

import info.zenromex.theotown.draft.CarDraft;
import info.zenromex.theotown.map.objects.Building;
import info.zenromex.theotown.map.objects.Way;

public interface BuildingCarSpawner
{
	public void spawn(CarDraft car, int attacher, Building startBuilding, Building targetBuilding, int level, int startX, int startY, int targetX, int targetY, int data);
	public void spawn(CarDraft car, int attacher, int startX, int startY, int targetX, int targetY, Way way);
}
