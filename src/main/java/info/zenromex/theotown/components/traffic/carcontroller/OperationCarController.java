package info.zenromex.theotown.components.traffic.carcontroller;

import info.zenromex.theotown.components.DefaultCatastrophe;
import info.zenromex.theotown.components.DefaultTraffic;
import info.zenromex.theotown.components.actionplace.ActionPlaceController;
import info.zenromex.theotown.components.actionplace.ActionPlaceType;
import info.zenromex.theotown.components.disaster.FireDisaster;
import info.zenromex.theotown.draft.CarDraft;
import info.zenromex.theotown.map.BuildingSampler;
import info.zenromex.theotown.map.MapArea;
import info.zenromex.theotown.map.RoadSampler;
import info.zenromex.theotown.map.objects.Building;
import info.zenromex.theotown.map.objects.Car;
import info.zenromex.theotown.map.objects.Road;
import info.zenromex.theotown.resources.Resources;
import info.zenromex.theotown.util.DataAccessor;

import java.util.List;

/**
 * Cars based at station buildings. Every day each working station gets one more car while it has
 * fewer than getMaxCarCountOf; a car then drives from target to target around its station: to an
 * action place of the controller's type while one is active, else to a road (if canSampleRoad) or
 * a station within the station radius. Car data: station x in bits 0-15, y in bits 16-31, bit 33
 * while the car is on its way to an action place.
 */
public abstract class OperationCarController extends CarController
{
	protected boolean canSampleRoad = true;
	/**
	 * ActionPlaceType the cars respond to, -1 for none.
	 */
	private final int actionPlaceType;
	/**
	 * Data of the car last handed to the spawner, for onNotSpawn.
	 */
	private long spawnData;

	public OperationCarController(CarSpawner spawner, int actionPlaceType)
	{
		super(spawner);
		this.actionPlaceType = actionPlaceType;
	}

	protected abstract void configureSampler(BuildingSampler sampler);

	protected abstract CarDraft getCarDraft(Building station);

	protected abstract int getMaxCarCountOf(Building station);

	/**
	 * Road level relative to the ground on which the cars drive.
	 */
	protected abstract int getRoadLevel();

	protected abstract int getSoundID(Car car);

	protected abstract int getStationRadius(Building station);

	protected abstract List<Building> getStations();

	/**
	 * Called whenever a car reached a target; true removes the car, false sends it on.
	 */
	public abstract boolean onWorkDone(Car car, int bx, int by);

	@Override
	public void update()
	{
		List<Building> stations = getStations();
		for (int i = 0; i < stations.size(); i++)
		{
			Building station = stations.get(i);
			int count = 0;
			for (Car car : cars)
				if (getBuildingData(car) == station)
					count++;
			MapArea target;
			if (station.isWorking() && count < getMaxCarCountOf(station) && (target = nextTarget(station)) != null)
			{
				long data = DataAccessor.write(DataAccessor.write(0, 16, 0, station.getX()), 16, 16, station.getY());
				spawner.spawn(area(station), target, this, getCarDraft(station), spawnData = markSolver(data, target));
			}
		}
	}

	@Override
	public boolean onTarget(Car car, int bx, int by)
	{
		solveActionPlace(car, bx, by);
		Building station = getBuildingData(car);
		MapArea target;
		if (station == null || onWorkDone(car, bx, by) || (target = nextTarget(station)) == null)
			return true;
		car.data = markSolver(car.data, target);
		spawner.driveTo(car, target);
		return false;
	}

	@Override
	public void onNotSpawn()
	{
		releaseSolver(spawnData);
	}

	@Override
	public void foundNoWay(Car car)
	{
		releaseSolver(car.data);
	}

	/**
	 * A car sent to an action place counts as one of its solvers until it arrives or finds no way
	 * there.
	 */
	private long markSolver(long data, MapArea target)
	{
		ActionPlaceController places = ((DefaultTraffic) city.getComponent(7)).getActionPlaceController();
		if (actionPlaceType < 0 || !places.getAreas(actionPlaceType).contains(target))
			return data;
		places.registerSolver(actionPlaceType);
		return DataAccessor.write(data, 1, 33, 1);
	}

	/**
	 * On arrival at an action place (tile coordinates are half of bx, by) a fire brigade car puts
	 * out the fires within reach; then the car stops solving, and the last solver ends the alert.
	 */
	protected void solveActionPlace(Car car, int bx, int by)
	{
		if (DataAccessor.read(car.data, 1, 33) == 0)
			return;
		car.data = DataAccessor.write(car.data, 1, 33, 0);
		if (actionPlaceType == ActionPlaceType.FIRE)
		{
			FireDisaster fire = ((DefaultCatastrophe) city.getComponent(6)).getDisaster(FireDisaster.class);
			for (Building building : fire.getBurningBuildingInRange(bx / 2, by / 2, 2))
				fire.removeFire(building);
		}
		((DefaultTraffic) city.getComponent(7)).getActionPlaceController().unregisterSolver(actionPlaceType);
	}

	/**
	 * A car that was to solve an action place and found no way there stops solving; the last
	 * solver ends the alert.
	 */
	private void releaseSolver(long data)
	{
		if (DataAccessor.read(data, 1, 33) != 0)
			((DefaultTraffic) city.getComponent(7)).getActionPlaceController().unregisterSolver(actionPlaceType);
	}

	/**
	 * The station a car belongs to, null if it no longer exists.
	 */
	protected Building getBuildingData(Car car)
	{
		int x = (int) DataAccessor.read(car.data, 16, 0);
		int y = (int) DataAccessor.read(car.data, 16, 16);
		Building building = city.isValid(x, y) ? city.getTile(x, y).building : null;
		return building != null && building.getX() == x && building.getY() == y ? building : null;
	}

	private MapArea nextTarget(Building station)
	{
		ActionPlaceController places = ((DefaultTraffic) city.getComponent(7)).getActionPlaceController();
		if (actionPlaceType >= 0 && places.isActive(actionPlaceType))
		{
			List<MapArea> areas = places.getAreas(actionPlaceType);
			return areas.get(Resources.RND.nextInt(areas.size()));
		}
		int radius = getStationRadius(station);
		if (canSampleRoad && Resources.RND.nextBoolean())
		{
			Road road = new RoadSampler(city).sample(station.getX(), station.getY(), radius);
			if (road != null)
			{
				MapArea target = new MapArea();
				target.add(road.getX(), road.getY(), city.getTile(road.getX(), road.getY()).ground.getBaseTerrainHeight() + road.level);
				return target;
			}
		}
		BuildingSampler sampler = new BuildingSampler(city, radius, station.getX(), station.getY());
		configureSampler(sampler);
		Building building = sampler.sample();
		return building != null ? area(building) : null;
	}

	protected MapArea area(Building building)
	{
		MapArea area = new MapArea();
		area.add(building, city.getTile(building.getX(), building.getY()).ground.getBaseTerrainHeight() + getRoadLevel(), false);
		return area;
	}
}
