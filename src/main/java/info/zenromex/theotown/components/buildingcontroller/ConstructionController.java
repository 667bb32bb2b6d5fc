/*
 * Finishes buildings whose construction time is over, and applies pending upgrades once their wait
 * ends or the game mode builds immediately. beforePass caches the current absolute day and the
 * short build time factor, so every accept in the pass uses the same values. Each change to the
 * city goes through a CityModifier while holding the city lock.
 */
package info.zenromex.theotown.components.buildingcontroller;

import info.zenromex.theotown.GameHandler;
import info.zenromex.theotown.components.DefaultDate;
import info.zenromex.theotown.draft.BuildingDraft;
import info.zenromex.theotown.map.City;
import info.zenromex.theotown.map.modifier.CityModifier;
import info.zenromex.theotown.map.objects.Building;

import io.fenvatix.stapel2d.util.json.JsonReader;
import io.fenvatix.stapel2d.util.json.JsonWriter;

import java.io.IOException;

public class ConstructionController implements BuildingController {
	private final City city;
	private DefaultDate date;
	private long day;

	private CityModifier modifier;

	int shortBuildTimeFactor;

	public ConstructionController(City city) {
		this.city = city;

		this.date = (DefaultDate) city.getComponent(1);

		this.modifier = new CityModifier(city);
	}

	@Override
	public void load(JsonReader src) throws IOException {
		while (src.hasNext()) {
			src.skipValue();
		}
	}

	@Override
	public void save(JsonWriter dest) throws IOException {
	}

	@Override
	public void prepare() {
	}

	@Override
	public void afterPass() {
	}

	@Override
	public boolean canHandle(BuildingDraft draft) {
		return true;
	}

	@Override
	public void beforePass() {
		day = date.getAbsoluteDay();
		shortBuildTimeFactor = GameHandler.getInstance().getShortBuildTimeFactor();
	}

	@Override
	public void accept(Building building) {
		if (building.inConstruction()) {
			BuildingDraft draft = building.getDraft();

			// The factor shortens the wait by buildTime - buildTime / factor days: buildTime 10
			// with factor 2 adds 5, so the building finishes once getDaysBuilt reports -5 or more;
			// factor 1 adds nothing.
			double days = building.getDaysBuilt(day) + draft.buildTime - draft.buildTime / shortBuildTimeFactor;
			if (days >= 0) {
				synchronized (city) {
					modifier.finishBuilding(building);
				}
			}
		} else if (building.hasPendingUpgrades() &&
				(building.getPendingUpgradeDaysLeft(day) <= 0 || city.getGameMode().buildImmediately())) {
			synchronized (city) {
				// The condition is tested again under the lock, so the upgrade is finished only if
				// it is still pending once the lock is held.
				if (building.hasPendingUpgrades() &&
						(building.getPendingUpgradeDaysLeft(day) <= 0 || city.getGameMode().buildImmediately())) {
					modifier.finishUpgrade(building);
				}
			}
		}
	}

	@Override
	public String getTag() {
		return "construction";
	}

}
