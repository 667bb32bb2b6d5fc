/*
 * Moves flying objects and hands each one back to its controller whenever it reaches its target.
 * Controllers are built once in a fixed order, and an object's controller id is its index in that
 * list. The `active` field links the controllers to spawn: nextDay and update set it just before
 * calling a controller, so any object spawned inside that call gets that controller's index and is
 * registered with it. Each frame, all tile marks are cleared, the objects are moved, and then the
 * tiles are marked again. Saves store each controller's tag so that load can rebuild the ids.
 */
package info.zenromex.theotown.components.traffic;

import info.zenromex.theotown.components.traffic.flyingobjectcontroller.AirplaneController;
import info.zenromex.theotown.components.traffic.flyingobjectcontroller.FlyingObjectController;
import info.zenromex.theotown.components.traffic.flyingobjectcontroller.FlyingObjectSpawner;
import info.zenromex.theotown.components.traffic.flyingobjectcontroller.GenericHelicopterController;
import info.zenromex.theotown.components.traffic.flyingobjectcontroller.RocketController;
import info.zenromex.theotown.draft.BuildingDraft;
import info.zenromex.theotown.draft.FlyingObjectDraft;
import info.zenromex.theotown.map.City;
import info.zenromex.theotown.map.Drawer;
import info.zenromex.theotown.map.Tile;
import info.zenromex.theotown.map.objects.FlyingObject;
import info.zenromex.theotown.resources.Drafts;

import io.fenvatix.stapel2d.util.json.JsonReader;
import io.fenvatix.stapel2d.util.json.JsonWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Airplanes, rockets and the helicopters of every building draft with a helicopter spawner. An
 * object is moved until it has flown one tile, then its controller (by the object's controller id,
 * the index in the controller list) decides where it flies next. Tile.flyingObject marks the tiles
 * on which objects have to be drawn.
 */
public class FlyingTrafficHandler extends TrafficHandler implements FlyingObjectSpawner
{
	/**
	 * Airplanes are index 0 and rockets index 1, followed by one helicopter controller per
	 * matching draft in Drafts.BUILDINGS order. A change in the drafts therefore shifts the
	 * helicopter indices.
	 */
	private final List<FlyingObjectController> controllers = new ArrayList<FlyingObjectController>();
	private final List<FlyingObject> flyingObjects = new ArrayList<FlyingObject>();
	/**
	 * The controller currently running; spawned objects belong to it.
	 */
	private FlyingObjectController active;

	public FlyingTrafficHandler(City city)
	{
		super(city);
		controllers.add(new AirplaneController(city, this));
		controllers.add(new RocketController(city, this));
		for (BuildingDraft draft : Drafts.BUILDINGS)
			if (draft.helicopterSpawner != null)
				controllers.add(new GenericHelicopterController(draft, city, this));
	}

	@Override
	public void prepare()
	{
		for (FlyingObjectController controller : controllers)
			controller.prepare();
	}

	@Override
	public void nextDay()
	{
		for (FlyingObjectController controller : controllers)
		{
			// This must be set before update runs, because spawn uses `active` for the new
			// object's id and for register and onSpawned.
			active = controller;
			controller.update();
		}
	}

	@Override
	public void update()
	{
		float time = getFrameTime();
		// Clearing every mark first removes the marks left on tiles that objects have just left.
		// Where two objects end on the same tile, the later one in the list keeps the mark.
		for (FlyingObject flyingObject : flyingObjects)
			mark(flyingObject, null);
		// Backwards, so that objects removed by their controller do not make others be skipped.
		for (int i = flyingObjects.size() - 1; i >= 0; i--)
		{
			// A single onTarget call may remove several objects. Example: with 5 objects, if
			// handling index 4 removes two of them, the size drops to 3 and index 3 is skipped
			// here.
			if (i >= flyingObjects.size())
				continue;
			FlyingObject flyingObject = flyingObjects.get(i);
			flyingObject.update(time);
			if (flyingObject.getP() >= 1)
			{
				// Objects spawned inside onTarget then belong to the same controller as the object
				// that arrived.
				active = controllers.get(flyingObject.getControllerId());
				active.onTarget(flyingObject);
			}
		}
		for (FlyingObject flyingObject : flyingObjects)
			mark(flyingObject, flyingObject);
	}

	private void mark(FlyingObject flyingObject, FlyingObject value)
	{
		// An object outside the map leaves no mark on any tile.
		if (city.isValid(flyingObject.getX(), flyingObject.getY()))
			city.getTile(flyingObject.getX(), flyingObject.getY()).flyingObject = value;
	}

	public void draw(int x, int y, Tile tile, Drawer drawer)
	{
		for (FlyingObject flyingObject : flyingObjects)
			if (flyingObject.getX() == x && flyingObject.getY() == y)
				flyingObject.draw(drawer);
	}

	@Override
	public FlyingObject spawn(FlyingObjectDraft draft, int x, int y, int dir, int height)
	{
		// The id is the running controller's position in the list. Spawning outside a nextDay or
		// update call uses whichever controller ran last.
		FlyingObject flyingObject = new FlyingObject(draft, x, y, dir, height, controllers.indexOf(active));
		flyingObjects.add(flyingObject);
		active.register(flyingObject);
		// The object is registered before onSpawned, so the controller already tracks it during
		// that callback.
		active.onSpawned(flyingObject);
		return flyingObject;
	}

	@Override
	public void remove(FlyingObject flyingObject)
	{
		// The tile mark is cleared first so that a removed object is not drawn from its old tile
		// until the next update.
		mark(flyingObject, null);
		flyingObjects.remove(flyingObject);
		controllers.get(flyingObject.getControllerId()).unregister(flyingObject);
	}

	@Override
	public void reset()
	{
		// Each remove also unregisters the object from its controller. Taking the last element
		// avoids shifting the list.
		while (!flyingObjects.isEmpty())
			remove(flyingObjects.get(flyingObjects.size() - 1));
	}

	/**
	 * Matches the exact class; null if there is no such controller.
	 */
	public <T extends FlyingObjectController> T getController(Class<T> type)
	{
		for (FlyingObjectController controller : controllers)
			if (controller.getClass().equals(type))
				return type.cast(controller);
		return null;
	}

	public List<FlyingObject> getFlyingObjects()
	{
		return flyingObjects;
	}

	public FlyingObject getObjectAt(int x, int y)
	{
		for (FlyingObject flyingObject : flyingObjects)
			if (flyingObject.getX() == x && flyingObject.getY() == y)
				return flyingObject;
		return null;
	}

	/**
	 * Controller ids of the save are mapped through the saved tags, since the helicopter
	 * controllers depend on the loaded drafts; objects of vanished controllers are dropped.
	 */
	@Override
	public void load(JsonReader src) throws IOException
	{
		// Save writes "tags" before "objects", so the list is filled when the objects look up
		// their controllers.
		List<String> tags = new ArrayList<String>();
		while (src.hasNext())
		{
			switch (src.nextName())
			{
			case "tags":
				src.beginArray();
				while (src.hasNext())
					tags.add(src.nextString());
				src.endArray();
				break;
			case "controllers":
				src.beginObject();
				while (src.hasNext())
				{
					FlyingObjectController controller = getController(src.nextName());
					if (controller == null)
					{
						src.skipValue();
						continue;
					}
					src.beginObject();
					controller.load(src);
					src.endObject();
				}
				src.endObject();
				break;
			case "objects":
				src.beginArray();
				while (src.hasNext())
				{
					src.beginObject();
					FlyingObject flyingObject = new FlyingObject(src);
					src.endObject();
					// The saved id indexes the saved tag list. Example: saved id 2 gives
					// tags.get(2), and if that tag's controller now sits at index 4, the object's
					// id becomes 4.
					FlyingObjectController controller = getController(tags.get(flyingObject.getControllerId()));
					if (controller != null)
					{
						flyingObject.setControllerId(controllers.indexOf(controller));
						flyingObjects.add(flyingObject);
						controller.register(flyingObject);
					}
				}
				src.endArray();
				break;
			default:
				src.skipValue();
			}
		}
	}

	@Override
	public void save(JsonWriter dest) throws IOException
	{
		// The index of a tag here equals the controller id stored in the objects.
		dest.name("tags").beginArray();
		for (FlyingObjectController controller : controllers)
			dest.value(controller.getTag());
		dest.endArray();
		dest.name("controllers").beginObject();
		for (FlyingObjectController controller : controllers)
		{
			// Controller state is keyed by tag, so load finds each controller even when the list
			// order has changed.
			dest.name(controller.getTag()).beginObject();
			controller.save(dest);
			dest.endObject();
		}
		dest.endObject();
		dest.name("objects").beginArray();
		for (FlyingObject flyingObject : flyingObjects)
		{
			dest.beginObject();
			flyingObject.save(dest);
			dest.endObject();
		}
		dest.endArray();
	}

	private FlyingObjectController getController(String tag)
	{
		for (FlyingObjectController controller : controllers)
			if (controller.getTag().equals(tag))
				return controller;
		return null;
	}
}
