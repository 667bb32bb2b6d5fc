/*
 * A blizzard, started on demand at a tile, follows a fixed script keyed to the number of days
 * since it began. Winter turns on, fog and downfall speed rise, and snow is scattered around the
 * origin on roads and free tiles. Conditions then ease, and after 30 days the event ends and
 * winter is set back to what the settings call for. The origin and start day are saved only while
 * the blizzard runs, and the disaster never triggers itself.
 */
package info.zenromex.theotown.components.disaster;

import info.zenromex.theotown.components.DefaultWeather;
import info.zenromex.theotown.draft.AnimationDraft;
import info.zenromex.theotown.draft.BuildingDraft;
import info.zenromex.theotown.map.Tile;
import info.zenromex.theotown.map.components.Disaster;
import info.zenromex.theotown.map.objects.Road;
import info.zenromex.theotown.resources.Drafts;
import info.zenromex.theotown.resources.Resources;
import info.zenromex.theotown.resources.Settings;
import info.zenromex.theotown.resources.WinterManager;

import io.fenvatix.stapel2d.util.json.JsonReader;
import io.fenvatix.stapel2d.util.json.JsonWriter;

import java.io.IOException;

public class BlizzardDisaster extends Disaster {

	public static final AnimationDraft SNOW_ON_ROAD_ANIM = Drafts.get("$animationsnowroad", AnimationDraft.class);
	public static final BuildingDraft SNOW_TILE = Drafts.get("$snowtile00", BuildingDraft.class);

	/**
	 * Origin tile and start day are set by issue() and read each update until end() clears active.
	 */
	private boolean active;
	private int x, y;
	private long startDay;

	@Override
	public void load(JsonReader src) throws IOException {
		// Unknown keys are skipped. Missing keys leave the fields unchanged, which is how an
		// inactive save (only "active") loads.
		while (src.hasNext()) {
			switch (src.nextName()) {
			case "active":
				active = src.nextBoolean();
				break;
			case "x":
				x = src.nextInt();
				break;
			case "y":
				y = src.nextInt();
				break;
			case "start day":
				startDay = src.nextLong();
				break;
			default:
				src.skipValue();
			}
		}
	}

	@Override
	public void save(JsonWriter dest) throws IOException {
		dest.name("active").value(active);
		// An inactive blizzard writes only the flag, since position and start day mean nothing
		// until the next issue().
		if (active) {
			dest.name("x").value(x);
			dest.name("y").value(y);
			dest.name("start day").value(startDay);
		}
	}

	@Override
	public void update() {
		int duration = 30;

		if (active) {
			long day = date.getAbsoluteDay();
			long days = day - startDay;

			// Example: start day 100, current day 130 gives days = 30, which reaches duration and
			// ends the blizzard.
			if (days >= duration) {
				end();
			} else {
				update(days, (float) (days) / (duration - startDay));
			}
		}
	}

	/**
	 * Winter is not just forced off; it is recomputed from the winter setting, so a city that
	 * should be in winter stays wintry.
	 */
	private void end() {
		active = false;
		WinterManager.setWinter(WinterManager
				.shouldItBeWinter(Settings.winter));
	}

	/**
	 * Each stage matches an exact day count, so a change applies on every update during that day.
	 * Re-applying the same setting repeats it, nothing more.
	 */
	private void update(long days, float p) {
		DefaultWeather weather = (DefaultWeather) city
				.getComponent(12);
		if (days == 3) {
			WinterManager.setWinter(true);
		}
		if (days == 4) {
			weather.setDownfallSpeed(2);
			weather.setFogEnabled(true);
		}
		if (days == 5) {
			weather.setDownfallSpeed(3);
		}
		if (days == 6) {
			weather.setDownfallSpeed(4);
		}
		if (days == 20) {
			weather.setDownfallSpeed(1);
		}
		if (days == 25) {
			WinterManager.setWinter(false);
			weather.setFogEnabled(false);
		}
		// Snow is scattered on every update from day 5 through day 20 inclusive.
		if (days >= 5 && days <= 20) {
			spawnSnow();
		}
	}

	private void spawnSnow() {
		// Each call picks 100 points in a disc of radius 32 around the origin. The radius is
		// uniform rather than area-weighted, so points crowd toward the centre.
		for (int i = 0; i < 100; i++) {
			float angle = Resources.RND.nextFloat() * 2f * (float) Math.PI;
			float radius = Resources.RND.nextFloat() * 32f;
			float x = radius * (float) Math.cos(angle);
			float y = radius * (float) Math.sin(angle);

			// Rounded points may fall off the map; spawnSnow(int, int) checks validity first.
			spawnSnow(Math.round(x) + this.x, Math.round(y) + this.y);
		}
	}

	private void spawnSnow(int x, int y) {
		if (city.isValid(x, y)) {
			Tile tile = city.getTile(x, y);
			// Road tiles get snow with a 50% chance, and only on roads with dLevel 0. Other tiles
			// get a snow building only if there is no wire, no rail at index 1, and the draft is
			// buildable there.
			if (tile.hasVisibleRoad()) {
				if (Resources.RND.nextBoolean()) {
					Road road = tile.getTopRoad();
					if (road.dLevel == 0) {
						road.setOccupation(SNOW_ON_ROAD_ANIM);
					}
				}
			} else if (!tile.hasWire() && tile.getRail(1) == null
					&& modifier.isBuildable(SNOW_TILE, x, y)) {
				modifier.build(SNOW_TILE, x, y, -1);
			}
		}
	}

	@Override
	public boolean isActive() {
		return active;
	}

	@Override
	public boolean issue(int x, int y) {
		// Issuing while a blizzard runs changes nothing, so the first origin and start day stay.
		if (!isActive()) {
			startDay = date.getAbsoluteDay();
			this.x = x;
			this.y = y;
			active = true;

			DefaultWeather weather = (DefaultWeather) city
					.getComponent(12);
			weather.setTime(607697);
		}
		// Returns false whether or not a blizzard was started.
		return false;
	}

	@Override
	public int[] getLocation() {
		return new int[] { x, y };
	}

	@Override
	public boolean isAutoEnabled() {
		return false;
	}

	@Override
	public float getAutoProbability() {
		return 0f;
	}
}
