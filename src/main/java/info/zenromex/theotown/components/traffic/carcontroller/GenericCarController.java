package info.zenromex.theotown.components.traffic.carcontroller;

import info.zenromex.theotown.components.actionplace.ActionPlaceType;
import info.zenromex.theotown.draft.BuildingDraft;
import info.zenromex.theotown.draft.BuildingType;
import info.zenromex.theotown.draft.CarDraft;
import info.zenromex.theotown.map.BuildingSampler;
import info.zenromex.theotown.map.objects.Building;
import info.zenromex.theotown.map.objects.Car;
import info.zenromex.theotown.resources.Drafts;
import info.zenromex.theotown.resources.Resources;
import info.zenromex.theotown.util.DataAccessor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The cars of one car spawner of a building draft (police, fire brigade, garbage, military,
 * tractors...): every working building of the draft keeps up to the spawner's count of them. A car
 * drives from its building to a target within the radius (an alert of its service, a building of
 * the spawner's targets or else a road or building), then back home, where it is removed. Bit 32 of
 * the car data marks the way home.
 */
public class GenericCarController extends OperationCarController
{
	private final BuildingDraft draft;
	private final BuildingDraft.CarSpawnerDraft spawnerDraft;
	private final List<CarDraft> carDrafts;

	public GenericCarController(CarSpawner spawner, BuildingDraft draft, BuildingDraft.CarSpawnerDraft spawnerDraft)
	{
		// This has to be static, because it is computed for the super constructor before any field
		// is set.
		super(spawner, getActionPlaceType(draft, spawnerDraft.carFlags));
		this.draft = draft;
		this.spawnerDraft = spawnerDraft;
		// The copy can grow. Arrays.asList alone has a fixed size, so adding drafts by tag would
		// throw.
		carDrafts = new ArrayList<CarDraft>(Arrays.asList(spawnerDraft.cars));
		// Tags are only used when the spawner lists no cars.
		if (carDrafts.isEmpty())
			for (String tag : spawnerDraft.tags)
				Drafts.collectDraftsWithTag(carDrafts, tag, CarDraft.class);
		// Road targets are only used when the spawner names no target buildings.
		canSampleRoad = spawnerDraft.targetIds == null;
	}

	/**
	 * The alerts the cars answer: police, SWAT and garbage by the spawner's flags, fire and medic
	 * by the building type; -1 for none.
	 */
	private static int getActionPlaceType(BuildingDraft draft, int flags)
	{
		// The order decides between flags: SWAT beats police, and police beats garbage.
		if ((flags & Car.FLAG_SWAT) != 0)
			return ActionPlaceType.SWAT;
		if ((flags & Car.FLAG_POLICE) != 0)
			return ActionPlaceType.POLICE;
		if ((flags & Car.FLAG_GARBAGE_COLLECTION) != 0)
			return ActionPlaceType.GARBAGE;
		return draft.buildingType == BuildingType.FIRE_BRIGADE ? ActionPlaceType.FIRE : draft.buildingType == BuildingType.MEDIC ? ActionPlaceType.MEDIC : -1;
	}

	@Override
	public boolean onTarget(Car car, int bx, int by)
	{
		// This runs first, so a car that was sent to an action place is unregistered as a solver
		// even when it is removed.
		solveActionPlace(car, bx, by);
		Building station = getBuildingData(car);
		// The car is removed when its home is gone or when it has just arrived back home.
		if (station == null || onWorkDone(car, bx, by))
			return true;
		// Bit 32 is set before driving home, so the next arrival ends the car.
		car.data = DataAccessor.write(car.data, 1, 32, 1);
		// The way home does not go through markSolver, so bit 33 stays 0.
		spawner.driveTo(car, area(station));
		return false;
	}

	/**
	 * Done once the car is back home.
	 */
	@Override
	public boolean onWorkDone(Car car, int bx, int by)
	{
		// Only bit 32 counts; the position is ignored.
		return DataAccessor.read(car.data, 1, 32) == 1;
	}

	/**
	 * Also called for loaded cars, whose flags are not saved.
	 */
	@Override
	public void register(Car car)
	{
		// Flags are set before the car joins the list.
		car.flags = spawnerDraft.carFlags;
		super.register(car);
	}

	@Override
	protected void configureSampler(BuildingSampler sampler)
	{
		// Without target ids the sampler keeps its own default buildings.
		if (spawnerDraft.targetIds == null)
			return;
		sampler.clearBuildings();
		for (String id : spawnerDraft.targetIds)
			if (Drafts.ALL.get(id) instanceof BuildingDraft)
				sampler.addBuildings(city.getBuildings().getBuildingsOfDraft((BuildingDraft) Drafts.ALL.get(id)));
	}

	@Override
	protected CarDraft getCarDraft(Building station)
	{
		// This is only called while the count is below the maximum. getMaxCarCountOf returns 0 for
		// an empty list, so nextInt(0) is never reached.
		return carDrafts.get(Resources.RND.nextInt(carDrafts.size()));
	}

	@Override
	protected int getMaxCarCountOf(Building station)
	{
		return carDrafts.isEmpty() ? 0 : spawnerDraft.count;
	}

	@Override
	protected int getRoadLevel()
	{
		return spawnerDraft.level;
	}

	@Override
	protected int getSoundID(Car car)
	{
		return 0;
	}

	@Override
	protected int getStationRadius(Building station)
	{
		return spawnerDraft.radius;
	}

	@Override
	protected List<Building> getStations()
	{
		return city.getBuildings().getBuildingsOfDraft(draft);
	}

	@Override
	public String getName()
	{
		// Draft id and spawner id are joined with no separator.
		return "GenericCarController" + draft.id + spawnerDraft.id;
	}
}
