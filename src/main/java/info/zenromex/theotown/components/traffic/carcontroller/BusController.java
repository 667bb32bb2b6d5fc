/*
 * Runs the buses of active bus idle games. update counts the controlled cars whose data word names
 * each game and stage, sets their speed, and spawns one more bus from the game building when a
 * stage is short. onTarget moves a bus along its stage's path of stops and finally sends it back
 * to the building. Data word: bits 0-15 stage, 16-31 game id, 32-47 index of the current path
 * target.
 */
package info.zenromex.theotown.components.traffic.carcontroller;

import info.zenromex.theotown.components.DefaultIdleGame;
import info.zenromex.theotown.draft.CarDraft;
import info.zenromex.theotown.map.City;
import info.zenromex.theotown.map.MapArea;
import info.zenromex.theotown.map.Tile;
import info.zenromex.theotown.map.objects.Building;
import info.zenromex.theotown.map.objects.BusStop;
import info.zenromex.theotown.map.objects.Car;
import info.zenromex.theotown.map.objects.Road;
import info.zenromex.theotown.minigame.BusIdleGame;
import info.zenromex.theotown.minigame.IdleGame;
import info.zenromex.theotown.util.DataAccessor;
import info.zenromex.theotown.util.SafeListAccessor;

import java.util.Iterator;

public class BusController extends CarController
{
	private DefaultIdleGame defaultIdleGame;
	
	public BusController(CarSpawner spawner)
	{
		super(spawner);
	}

	@Override
	public void prepare(City city)
	{
		super.prepare(city);
		// prepare must run before update or onTarget, which both dereference defaultIdleGame.
		defaultIdleGame = (DefaultIdleGame) city.getComponent(20);
	}
	
	@Override
	public boolean onTarget(Car bus, int bx, int by)
	{
		// The bx and by coordinates are halved to get tile coordinates.
		Road r = city.getTile(bx / 2, by / 2).getAbsoluteRoad(bus.level);
		if (r != null)
		{
			BusStop busStop = r.getBusStop();
			if (busStop != null)
			{
				// When the bus's way holds more than two entries, the bus is told to wait and the
				// stop is not served yet.
				if (bus.way.size() > 2)
				{
					spawner.wait(bus);
					return false;
				}
				busStop.setLastVisit(getDate().getAbsoluteDay());
				// Takes up to the bus draft's capacity of waiting passengers off the stop.
				busStop.removeWaiters(bus.draft.capacity);
			}
			
			IdleGame _game = defaultIdleGame.getGame(getCarGame(bus));
			int stage = getCarStage(bus);
			int target = getCarTarget(bus);
			try
			{
				if (_game != null && _game instanceof BusIdleGame && _game.propertiesFulfilled(stage) && _game.isActive())
				{
					BusIdleGame game = (BusIdleGame) _game;
					// Example with a path length of 3: target 2 becomes 3, so the bus heads to the
					// game building. On arriving there, 3 is not less than 3, so the method
					// returns true.
					if (target < game.getPathLength(stage))
					{
						target++;
						bus.data = DataAccessor.write(bus.data, 16, 32, target);
						
						MapArea t = new MapArea();
						if (target >= game.getPathLength(stage))
						{
							Building building = game.getBuilding();
							t.add(building, city.getTile(building.getX(), building.getY()).ground.getBaseTerrainHeight(), false);
						}
						else
						{
							int x = game.getPathX(stage, target);
							int y = game.getPathY(stage, target);
							int level = game.getPathLevel(stage, target);
							// The incremented index has already been written, so an invalid point
							// or a stop-less road ends the route with the index advanced.
							if (!city.isValid(x, y)) return true;
							
							Tile tile = city.getTile(x, y);
							Road r2 = tile.getAbsoluteRoad(level);
							if (r2 == null || r2.getBusStop() == null)
								return true;
							t.add(x, y, level);
						}
						spawner.driveTo(bus, t);
						return false;
					}
				}
			}
			catch (Exception e)
			{}
		}
		
		return true;
	}
	
	@Override
	public void update()
	{
		SafeListAccessor<IdleGame> games = new SafeListAccessor<IdleGame>(defaultIdleGame.getGames());
		Iterator<IdleGame> iterator = games.iterator();
		while (iterator.hasNext())
		{
			IdleGame g = iterator.next();
			if (g instanceof BusIdleGame && g.isActive())
			{
				BusIdleGame game = (BusIdleGame) g;
				Building building = game.getBuilding();
				if (building != null)
				{
					Tile t = city.getTile(building.getX(), building.getY());
					for (int stage = 0; stage < game.countStages(); stage++)
					{
						int count = game.getBusCount(stage);
						// Only the first count matching buses get their speed set, because the
						// loop breaks when count reaches 0.
						for (Car bus : cars)
						{
							int g2 = getCarGame(bus);
							int s2 = getCarStage(bus);
							if (g2 == game.getId() && stage == s2)
							{
								count--;
								bus.speed = game.getSpeed(stage);
								if (count == 0) break;
							}
						}
						
						// At most one bus is spawned per stage on each update call.
						if (count > 0)
						{
							// spawn more
							MapArea start = new MapArea();
							start.add(building, t.ground.getBaseTerrainHeight(), false);
							MapArea target = new MapArea();
							target.add(game.getPathX(stage, 0), game.getPathY(stage, 0), game.getPathLevel(stage, 0));
							long data = 0;
							data = DataAccessor.write(data, 16, 16, game.getId());
							data = DataAccessor.write(data, 16, 0, stage);
							CarDraft draft = game.getStageCar(stage);
							// The frame is the stage modulo the number of four-frame groups. For
							// example, 8 frames give 2 groups, so stage 3 uses frame 1. A draft
							// needs at least 4 frames, or this divides by zero.
							int frame = stage % (draft.frames.length / 4);
							spawner.spawn(start, target, this, draft, frame, data);
						}
					}
				}
			}
		}
	}
	
	@Override
	public String getName()
	{
		return "BusController";
	}
	
	private int getCarGame(Car car)
	{
		return (int) DataAccessor.read(car.data, 16, 16);
	}
	
	private int getCarStage(Car car)
	{
		return (int) DataAccessor.read(car.data, 16, 0);
	}
	
	private int getCarTarget(Car car)
	{
		return (int) DataAccessor.read(car.data, 16, 32);
	}
}
