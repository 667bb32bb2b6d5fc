/*
 * Spawns cars on request between two map points and does nothing of its own otherwise. onTarget
 * returns false in every case, update and dontUseSyncUpdate are empty, and the other overrides
 * only call the base class. spawnCar resolves each point to a building or a tile and passes a zero
 * data word.
 */
package info.zenromex.theotown.components.traffic.carcontroller;

import info.zenromex.theotown.draft.CarDraft;
import info.zenromex.theotown.map.City;
import info.zenromex.theotown.map.MapArea;
import info.zenromex.theotown.map.Tile;
import info.zenromex.theotown.map.objects.Building;
import info.zenromex.theotown.map.objects.Car;
import info.zenromex.theotown.resources.Resources;

import io.fenvatix.stapel2d.util.json.JsonReader;
import io.fenvatix.stapel2d.util.json.JsonWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ScriptedCarController extends CarController
{
	private List<Runnable> postponedTasks;
	
	public ScriptedCarController(CarSpawner spawner)
	{
		super(spawner);
		postponedTasks = new ArrayList<Runnable>();
	}
	
	@Override
	public void load(JsonReader src, City city) throws IOException
	{
		super.load(src, city);
	}
	
	@Override
	public void save(JsonWriter dest) throws IOException
	{
		super.save(dest);
	}

	@Override
	public boolean onSpawn(Car c)
	{
		return super.onSpawn(c);
	}
	
	@Override
	public void onNotSpawn()
	{
		super.onNotSpawn();
	}

	@Override
	public boolean onTarget(Car car, int bx, int by)
	{
		// Returns false for every arrival.
		return false;
	}

	@Override
	public void update()
	{
	}

	@Override
	public void dontUseSyncUpdate()
	{
	}
	
	/**
	 * A tile with a building resolves to the whole building, at its origin tile's ground height. A
	 * tile without one resolves to just that tile, and an invalid coordinate gives an empty
	 * MapArea.
	 */
	private MapArea resolvePoint(int x, int y)
	{
		MapArea mapArea = new MapArea();

		if (city.isValid(x, y))
		{
			Tile tile = city.getTile(x, y);
			Building building = tile.building;

			if (building != null)
				mapArea.add(building, city.getTile(building.getX(), building.getY()).ground.getBaseTerrainHeight(), false);
			else
				mapArea.add(x, y, city.getTile(x, y).ground.getBaseTerrainHeight());
		}
		
		return mapArea;
	}
	
	public void spawnCar(CarDraft carDraft, int x1, int y1, int x2, int y2, int attacher)
	{
		MapArea start = resolvePoint(x1, y1);
		MapArea target = resolvePoint(x2, y2);
		
		// A negative attacher picks a random frame group. The draft then needs at least 4 frames,
		// since nextInt(0) throws.
		if (attacher < 0)
			attacher = Resources.RND.nextInt(carDraft.frames.length / 4);
		
		// No state is packed into the data word for scripted cars.
		long data = 0;
		
		spawner.spawn(start, target, this, carDraft, attacher, data);
	}
	
	@Override
	public void foundWay(Car c)
	{
		super.foundWay(c);
	}
	
	@Override
	public void foundNoWay(Car c)
	{
		super.foundNoWay(c);
	}

	@Override
	public String getName()
	{
		return "scripted car controller";
	}

}
