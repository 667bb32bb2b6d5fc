package info.zenromex.theotown.components.traffic.flyingobjectcontroller;

import info.zenromex.theotown.components.DefaultTraffic;
import info.zenromex.theotown.components.actionplace.ActionPlaceController;
import info.zenromex.theotown.draft.FlyingObjectDraft;
import info.zenromex.theotown.map.City;
import info.zenromex.theotown.map.Direction;
import info.zenromex.theotown.map.MapArea;
import info.zenromex.theotown.map.objects.Building;
import info.zenromex.theotown.map.objects.FlyingObject;
import info.zenromex.theotown.resources.Resources;
import info.zenromex.theotown.util.DataAccessor;

import java.util.List;

/**
 * Helicopters stationed at buildings: every day each working building without a helicopter spawns
 * one at its inner position. The subclass sends it around with flyTo and flyToBase and learns from
 * finishedFlightCommand when a flight is over; while action places of the controller's type are
 * active, helicopters fly there and onActionPlace is asked on arrival. Data: base x in bits 0-9,
 * base y 10-19, target x 20-29, target y 30-39, landing at the target 40, action place flight 41.
 */
public abstract class OperationalHelicopterController extends FlyingObjectController {
	/**
	 * Height change per tile while climbing or landing.
	 */
	private static final int CLIMB = 8;
	/**
	 * ActionPlaceType the helicopters respond to, -1 for none.
	 */
	private final int actionPlaceType;

	public OperationalHelicopterController(City city, FlyingObjectSpawner spawner, int actionPlaceType) {
		super(city, spawner);
		this.actionPlaceType = actionPlaceType;
	}

	protected abstract List<Building> getBuildings();

	protected abstract FlyingObjectDraft getDraft(Building building);

	protected abstract int getInnerX(Building building);

	protected abstract int getInnerY(Building building);

	/**
	 * Called when a helicopter reached an action place; false lets it go on as after any flight.
	 */
	protected abstract boolean onActionPlace(FlyingObject heli);

	/**
	 * Called for a new helicopter once its base is stored.
	 */
	public abstract void onSpawnedAfterSetup(FlyingObject heli);

	/**
	 * Called when a helicopter reached the target of its last flight command.
	 */
	protected void finishedFlightCommand(FlyingObject heli) {
	}

	@Override
	public void update() {
		List<Building> buildings = getBuildings();
		for (int i = 0; i < buildings.size(); i++) {
			Building building = buildings.get(i);
			if (building.isWorking() && !hasHelicopter(building)) {
				FlyingObjectDraft draft = getDraft(building);
				// The helicopter appears at the building's origin plus its inner offset, at height
				// 0.
				FlyingObject heli = spawner.spawn(draft, building.getX() + getInnerX(building), building.getY() + getInnerY(building), 0, 0);
				heli.setSpeed(draft.speed);
				// Only the base is stored, so target, landing and action place bits start at 0.
				heli.data = DataAccessor.write(DataAccessor.write(0, 10, 0, building.getX()), 10, 10, building.getY());
				// Called after the data is written, so the subclass can already read the base.
				onSpawnedAfterSetup(heli);
			}
		}
		ActionPlaceController places = ((DefaultTraffic) city.getComponent(7)).getActionPlaceController();
		if (actionPlaceType >= 0 && places.isActive(actionPlaceType)) {
			List<MapArea> areas = places.getAreas(actionPlaceType);
			for (FlyingObject heli : flyingObjects)
				if (DataAccessor.read(heli.data, 1, 41) == 0) {
					MapArea area = areas.get(Resources.RND.nextInt(areas.size()));
					// The centre is truncated to a tile.
					flyTo(heli, (int) area.getCenterX(), (int) area.getCenterY(), true);
				}
		}
	}

	/**
	 * Sends the helicopter to tile (x, y) at flying height.
	 */
	protected void flyTo(FlyingObject heli, int x, int y, boolean actionPlace) {
		// This only records the target; onTarget flies the helicopter tile by tile.
		long data = DataAccessor.write(heli.data, 10, 20, x);
		data = DataAccessor.write(data, 10, 30, y);
		// flyTo clears the landing bit, so flyToBase has to set it afterwards.
		data = DataAccessor.write(data, 1, 40, 0);
		heli.data = DataAccessor.write(data, 1, 41, actionPlace ? 1 : 0);
	}

	/**
	 * Sends the helicopter back to land on its base.
	 */
	protected void flyToBase(FlyingObject heli) {
		// The base has to exist, as getBuildingData returns null otherwise.
		Building base = getBuildingData(heli);
		flyTo(heli, base.getX() + getInnerX(base), base.getY() + getInnerY(base), false);
		heli.data = DataAccessor.write(heli.data, 1, 40, 1);
	}

	/**
	 * The base of a helicopter, null if it no longer exists.
	 */
	protected Building getBuildingData(FlyingObject heli) {
		int x = (int) DataAccessor.read(heli.data, 10, 0);
		int y = (int) DataAccessor.read(heli.data, 10, 10);
		Building building = city.isValid(x, y) ? city.getTile(x, y).building : null;
		return building != null && building.getX() == x && building.getY() == y ? building : null;
	}

	@Override
	public void onTarget(FlyingObject heli) {
		// A helicopter whose base is gone is removed.
		if (getBuildingData(heli) == null) {
			spawner.remove(heli);
			return;
		}
		int dx = (int) DataAccessor.read(heli.data, 10, 20) - heli.getActualX();
		int dy = (int) DataAccessor.read(heli.data, 10, 30) - heli.getActualY();
		// Manhattan distance; (3, -2) gives 5 tiles.
		int distance = Math.abs(dx) + Math.abs(dy);
		int flyHeight = heli.getDraft().flyHeight;
		float height = heli.getActualHeight();
		// Landing descends over the last tiles, otherwise it climbs to and keeps the flying height.
		float aim = DataAccessor.read(heli.data, 1, 40) == 1 ? Math.min(flyHeight, CLIMB * (distance - 1)) : flyHeight;
		// The change per tile is clamped to CLIMB and never goes below 0. At height 20 aiming at
		// 0, the next height is 12. Landing with a fly height of 40 and 3 tiles to go aims at
		// min(40, 16) = 16.
		float next = Math.max(0, height + Math.max(-CLIMB, Math.min(CLIMB, aim - height)));
		if (distance > 0) {
			int dir = Direction.fromDifferential(dx, dy);
			heli.flyTo(dir, dir, next);
		} else if (next < height) {
			heli.flyTo(0, heli.getVisibleDir(), next);
		} else {
			// Reached when it has landed at 0 or is at the target and not descending. A helicopter
			// below flying height does not climb here.
			heli.flyTo(0, heli.getVisibleDir(), height);
			boolean actionPlace = DataAccessor.read(heli.data, 1, 41) == 1;
			// Bit 41 is cleared first, so onActionPlace may give the helicopter a new flight.
			heli.data = DataAccessor.write(heli.data, 1, 41, 0);
			// finishedFlightCommand is only called for an ordinary flight, or when onActionPlace
			// returns false.
			if (!actionPlace || !onActionPlace(heli))
				finishedFlightCommand(heli);
		}
	}

	private boolean hasHelicopter(Building building) {
		for (FlyingObject heli : flyingObjects)
			if (getBuildingData(heli) == building)
				return true;
		return false;
	}
}
