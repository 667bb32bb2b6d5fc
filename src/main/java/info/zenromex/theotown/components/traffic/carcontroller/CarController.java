package info.zenromex.theotown.components.traffic.carcontroller;

import info.zenromex.theotown.components.DefaultDate;
import info.zenromex.theotown.map.City;
import info.zenromex.theotown.map.objects.Car;

import io.fenvatix.stapel2d.util.json.JsonReader;
import io.fenvatix.stapel2d.util.json.JsonWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Steers the cars of one kind. Cars are created for a controller through its CarSpawner, which
 * registers them here and asks the controller what to do whenever one reaches the end of its way.
 */
public abstract class CarController
{
	/**
	 * Not final: it is set by prepare or load and stays null before either runs.
	 */
	protected City city;
	protected final CarSpawner spawner;
	/**
	 * The living cars of this controller.
	 */
	protected final List<Car> cars = new ArrayList<Car>();

	public CarController(CarSpawner spawner)
	{
		this.spawner = spawner;
	}

	public void prepare(City city)
	{
		this.city = city;
	}

	/**
	 * Reads the controller's object of the save; the base stores nothing.
	 */
	public void load(JsonReader src, City city) throws IOException
	{
		// Sets the city as prepare does. Skipping every value leaves the reader at the end of the
		// object.
		this.city = city;
		while (src.hasNext())
			src.skipValue();
	}

	public void save(JsonWriter dest) throws IOException
	{
	}

	/**
	 * Called once a day; spawns the cars the controller wants.
	 */
	public abstract void update();

	public void dontUseSyncUpdate()
	{
	}

	/**
	 * Called for a new car of this controller; false drops it again.
	 */
	public boolean onSpawn(Car car)
	{
		// By default every car is kept.
		return true;
	}

	/**
	 * Called when no way was found for a car to be spawned.
	 */
	public void onNotSpawn()
	{
	}

	/**
	 * Called when driveTo found a new way for the car.
	 */
	public void foundWay(Car car)
	{
	}

	/**
	 * Called when driveTo found no way; the car is removed.
	 */
	public void foundNoWay(Car car)
	{
	}

	/**
	 * Called when the car reached the end of its way at parcel (bx, by). True removes the car;
	 * false keeps it, which only makes sense after driveTo or wait gave it a new way.
	 */
	public abstract boolean onTarget(Car car, int bx, int by);

	/**
	 * Identifies the controller in the save.
	 */
	public abstract String getName();

	public void register(Car car)
	{
		// A car registered twice is listed twice. unregister removes only its first entry.
		cars.add(car);
	}

	public void unregister(Car car)
	{
		cars.remove(car);
	}

	protected DefaultDate getDate()
	{
		// Component 1 has to be the DefaultDate.
		return (DefaultDate) city.getComponent(1);
	}
}
