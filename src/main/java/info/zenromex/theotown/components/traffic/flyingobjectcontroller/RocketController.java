package info.zenromex.theotown.components.traffic.flyingobjectcontroller;

import info.zenromex.theotown.components.DefaultCatastrophe;
import info.zenromex.theotown.components.disaster.MeteoriteDisaster;
import info.zenromex.theotown.components.disaster.UfoDisaster;
import info.zenromex.theotown.draft.BuildingDraft;
import info.zenromex.theotown.draft.FlyingObjectDraft;
import info.zenromex.theotown.map.City;
import info.zenromex.theotown.map.components.Disaster;
import info.zenromex.theotown.map.objects.Building;
import info.zenromex.theotown.map.objects.FlyingObject;
import info.zenromex.theotown.resources.Drafts;
import info.zenromex.theotown.resources.Resources;

import java.util.List;

/**
 * Missile silos now and then launch a rocket, which climbs straight up until it is out of sight.
 * Some rockets then bring a meteorite or a UFO over the city; hasCausedDisasterAndReset reports
 * that once.
 */
public class RocketController extends FlyingObjectController {
	/**
	 * Draft id of the missile silo, looked up in Drafts.ALL on every update.
	 */
	private static final String SILO = "$mltry_missilesilo00";
	/**
	 * A working silo launches with a chance of 1 in LAUNCH_ODDS per day, and a rocket out of
	 * sight causes a disaster with a chance of 1 in DISASTER_ODDS.
	 */
	private static final int LAUNCH_ODDS = 60, DISASTER_ODDS = 10;
	/**
	 * A rocket climbs CLIMB more each time it reaches its target. From height 0 that takes 20 legs
	 * to reach MAX_HEIGHT 640, where it is removed.
	 */
	private static final int MAX_HEIGHT = 640, CLIMB = 32;

	/**
	 * Stays true until hasCausedDisasterAndReset reads it. Several disasters between two reads
	 * report as one.
	 */
	private boolean causedDisaster;

	public RocketController(City city, FlyingObjectSpawner spawner) {
		super(city, spawner);
	}

	@Override
	public String getTag() {
		return "rocket";
	}

	@Override
	public void update() {
		// Both drafts are looked up on every call. If either is not loaded, nothing launches. When
		// several drafts are rockets, the last one in Drafts.FLYINGS is used.
		BuildingDraft silo = (BuildingDraft) Drafts.ALL.get(SILO);
		FlyingObjectDraft rocket = null;
		for (FlyingObjectDraft draft : Drafts.FLYINGS)
			if (draft.flyingType == FlyingObjectDraft.TYPE_ROCKET)
				rocket = draft;
		if (silo == null || rocket == null)
			return;
		List<Building> silos = city.getBuildings().getBuildingsOfDraft(silo);
		for (int i = 0; i < silos.size(); i++) {
			Building building = silos.get(i);
			// Rolled once per working silo per call. The rocket starts at the silo's middle tile,
			// e.g. a 3 x 3 silo at (10, 10) launches from (11, 11).
			if (building.isWorking() && Resources.RND.nextInt(LAUNCH_ODDS) == 0)
				spawner.spawn(rocket, building.getX() + building.getWidth() / 2, building.getY() + building.getHeight() / 2, 0, 0)
						.setSpeed(rocket.speed);
		}
	}

	@Override
	public void onTarget(FlyingObject rocket) {
		// Each leg keeps the rocket's visible direction and only raises the target height.
		float height = rocket.getActualHeight();
		if (height < MAX_HEIGHT) {
			rocket.flyTo(0, rocket.getVisibleDir(), height + CLIMB);
			return;
		}
		// Removed before the disaster roll, so a rocket leaves in every case.
		spawner.remove(rocket);
		if (Resources.RND.nextInt(DISASTER_ODDS) == 0) {
			DefaultCatastrophe catastrophe = (DefaultCatastrophe) city.getComponent(6);
			Disaster disaster = Resources.RND.nextBoolean() ? catastrophe.getDisaster(MeteoriteDisaster.class) : catastrophe.getDisaster(UfoDisaster.class);
			// Meteorite and UFO are equally likely. The flag is set only when the disaster is
			// auto-enabled and issue reports that it started at a random tile.
			if (disaster.isAutoEnabled() && disaster.issue(Resources.RND.nextInt(city.getWidth()), Resources.RND.nextInt(city.getHeight())))
				causedDisaster = true;
		}
	}

	/**
	 * Whether a rocket caused a disaster since the last call.
	 */
	public boolean hasCausedDisasterAndReset() {
		boolean result = causedDisaster;
		causedDisaster = false;
		return result;
	}
}
