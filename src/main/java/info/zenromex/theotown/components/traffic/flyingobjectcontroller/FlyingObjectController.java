package info.zenromex.theotown.components.traffic.flyingobjectcontroller;

import info.zenromex.theotown.map.City;
import info.zenromex.theotown.map.objects.FlyingObject;

import io.fenvatix.stapel2d.util.json.JsonReader;
import io.fenvatix.stapel2d.util.json.JsonWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Steers the flying objects of one kind. Objects spawned while the controller runs are registered
 * here; onTarget is called whenever an object has flown one tile (its p reached 1) and has to
 * flyTo the next one or be removed.
 */
public abstract class FlyingObjectController {
	/**
	 * Fixed for the controller's whole life.
	 */
	protected final City city;
	protected final FlyingObjectSpawner spawner;
	/**
	 * The living objects of this controller.
	 */
	protected final List<FlyingObject> flyingObjects = new ArrayList<FlyingObject>();

	public FlyingObjectController(City city, FlyingObjectSpawner spawner) {
		this.city = city;
		this.spawner = spawner;
	}

	/**
	 * Identifies the controller in the save.
	 */
	public abstract String getTag();

	public void load(JsonReader src) throws IOException {
		// Skipping every value leaves the reader at the end of the controller's object.
		while (src.hasNext())
			src.skipValue();
	}

	public void save(JsonWriter dest) throws IOException {
	}

	public void prepare() {
	}

	/**
	 * Called once a day.
	 */
	public void update() {
	}

	/**
	 * Called right after an object of this controller was spawned.
	 */
	public void onSpawned(FlyingObject flyingObject) {
	}

	/**
	 * Each call has to move the object on with flyTo or remove it.
	 */
	public abstract void onTarget(FlyingObject flyingObject);

	public void register(FlyingObject flyingObject) {
		// A double registration lists the object twice; unregister removes one entry.
		flyingObjects.add(flyingObject);
	}

	public void unregister(FlyingObject flyingObject) {
		flyingObjects.remove(flyingObject);
	}
}
