/*
 * Sends helicopters from buildings of one building draft on endless flights around their home
 * building. Each time a flight command finishes, setTarget picks the next leg: usually a random
 * tile near the building, sometimes the way back to base. The helicopter draft, the spawn offset
 * inside the building and the roaming radius all come from the building draft's helicopter spawner
 * settings.
 */
package info.zenromex.theotown.components.traffic.flyingobjectcontroller;

import info.zenromex.theotown.draft.BuildingDraft;
import info.zenromex.theotown.draft.FlyingObjectDraft;
import info.zenromex.theotown.map.City;
import info.zenromex.theotown.map.objects.Building;
import info.zenromex.theotown.map.objects.FlyingObject;
import info.zenromex.theotown.resources.Drafts;
import info.zenromex.theotown.resources.Resources;
import info.zenromex.theotown.util.SortedList;

import java.util.List;

public class GenericHelicopterController extends OperationalHelicopterController {

	private BuildingDraft buildingDraft;
	private SortedList<Building> buildings;
	private FlyingObjectDraft helicopterDraft;

	public GenericHelicopterController(BuildingDraft draft, City city, FlyingObjectSpawner spawner) {
		super(city, spawner, -1);
		buildingDraft = draft;
		// The building list is fetched once here and then served by getBuildings.
		buildings = city.getBuildings().getBuildingsOfDraft(draft);
		helicopterDraft = (FlyingObjectDraft) Drafts.ALL.get(draft.helicopterSpawner.id);
	}

	@Override
	public void onSpawnedAfterSetup(FlyingObject flyingObject) {
		super.onSpawned(flyingObject);
		setTarget(flyingObject);
	}

	@Override
	protected boolean onActionPlace(FlyingObject heli) {
		return false;
	}

	@Override
	protected FlyingObjectDraft getDraft(Building building) {
		return helicopterDraft;
	}

	@Override
	protected List<Building> getBuildings() {
		return buildings;
	}

	@Override
	protected void finishedFlightCommand(FlyingObject flyingObject) {
		super.finishedFlightCommand(flyingObject);
		// Choosing a new target after every finished flight keeps each helicopter moving between
		// targets indefinitely.
		setTarget(flyingObject);
	}
	
	private void setTarget(FlyingObject helicopter) {
		Building building = getBuildingData(helicopter);
		if (building != null) {
			// With 90% probability, a tile inside a square of the spawner radius around the
			// building is chosen, clamped to the map. Example: x = 2, radius 5 gives minX 0 and
			// maxX 7, so one of 8 columns. Otherwise the helicopter returns to base.
			if (Resources.RND.nextFloat() < 0.9f) {
				int radius = buildingDraft.helicopterSpawner.radius;
				int minX = Math.max(0, building.getX() - radius);
				int minY = Math.max(0, building.getY() - radius);
				int maxX = Math.min(city.getWidth() - 1, building.getX() + radius);
				int maxY = Math.min(city.getHeight() - 1, building.getY() + radius);
				int sampleX = Resources.RND.nextInt(maxX - minX + 1) + minX;
				int sampleY = Resources.RND.nextInt(maxY - minY + 1) + minY;
				flyTo(helicopter, sampleX, sampleY, false);
			} else {
				flyToBase(helicopter);
			}
		}
	}

	@Override
	protected int getInnerX(Building building) {
		// The same inner offset is used for every building, whichever building is passed in.
		return buildingDraft.helicopterSpawner.x;
	}

	@Override
	protected int getInnerY(Building building) {
		return buildingDraft.helicopterSpawner.y;
	}

	@Override
	public String getTag() {
		// Appending the draft id gives each building draft's controller its own tag.
		return "generic helicopter" + buildingDraft.id;
	}

}
