/*
 * Contract for spawning trains from a TrainDraft with first and last car positions and an id,
 * sending a Train to a target, and removing it.
 */
package info.zenromex.theotown.components.traffic.traincontroller;

import info.zenromex.theotown.draft.TrainDraft;
import info.zenromex.theotown.map.objects.Train;

public interface TrainSpawner {
	public void spawn(TrainDraft draft, int firstCarX, int firstCarY, int lastCarX, int lastCarY, long id);
	
	public void driveTo(Train train, int targetX, int targetY);
	
	public void remove(Train train);
}
