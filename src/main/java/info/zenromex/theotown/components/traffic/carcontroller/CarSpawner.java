/*
 * Lets controllers spawn cars between map areas or along a given way, re-route a car with driveTo,
 * or hold it with wait. The controller passes itself for the new car, along with a 64-bit data
 * word that it packs and reads itself.
 */
package info.zenromex.theotown.components.traffic.carcontroller;

import info.zenromex.theotown.draft.CarDraft;
import info.zenromex.theotown.map.MapArea;
import info.zenromex.theotown.map.objects.Car;
import info.zenromex.theotown.map.objects.Way;

/**
 * Defines functions to spawn new cars or alter their behavior.
 * @see CarController
 *
 */
public interface CarSpawner
{
	public void spawn(MapArea start, MapArea target, CarController controller, CarDraft car, long data);
	/**
	 * Callers in these controllers pass a frame-group index as attacher.
	 */
	public void spawn(MapArea start, MapArea target, CarController controller, CarDraft car, int attacher, long data);
	public void spawn(CarController controller, CarDraft car, int attacher, long data, Way way);
	public void driveTo(Car car, MapArea target);
	public void wait(Car car);
}
