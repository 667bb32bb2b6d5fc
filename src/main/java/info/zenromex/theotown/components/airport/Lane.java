/*
 * Models one airport lane as a straight run of tiles from (sx, sy) to (tx, ty), with an id, an
 * optional player-given name, a flag for whether the lane was actually placed, the airplane
 * assigned to it and a time-unlock state. load and save map these fields to a JSON object, and the
 * assigned airplane is never written. isActive needs a placed lane, an airplane and an unlocked
 * state all at once.
 */
package info.zenromex.theotown.components.airport;

import info.zenromex.theotown.map.City;
import info.zenromex.theotown.util.Saveable;
import info.zenromex.theotown.util.TimeUnlockable;

import io.fenvatix.stapel2d.util.json.JsonReader;
import io.fenvatix.stapel2d.util.json.JsonWriter;

import java.io.IOException;

public class Lane implements Saveable {

	int id;
	String name = "";

	int sx;
	int sy;
	int tx;
	int ty;

	Airplane airplane;
	boolean realLane;

	TimeUnlockable timeUnlockable = TimeUnlockable.createUnlocked();

	/**
	 * Fallback display name built from the id, so id 0 shows as "LANE 1" while name stays empty.
	 */
	String originalName;

	private void initOriginalName(City city) {
		this.originalName = "LANE " + (id+1);
	}

	public Lane(int id, City city) {
		this.id = id;
		initOriginalName(city);
	}

	/**
	 * load runs first so that id is read before initOriginalName builds the fallback name from it.
	 */
	public Lane(JsonReader src, City city) throws IOException {
		load(src);
		initOriginalName(city);
	}

	@Override
	public void load(JsonReader src) throws IOException {
		while (src.hasNext()) {
			switch (src.nextName()) {
				case "id":
					id = src.nextInt();
					break;
				case "name":
					name = src.nextString();
					break;
				case "lane":
					src.beginArray();
					sx = src.nextInt();
					sy = src.nextInt();
					tx = src.nextInt();
					ty = src.nextInt();
					src.endArray();
					break;
				case "active":
					realLane = src.nextBoolean();
					break;
				case "time unlockable":
					src.beginObject();
					timeUnlockable = new TimeUnlockable(src);
					src.endObject();
					break;
				default:
					src.skipValue();
			}
		}
	}

	@Override
	public void save(JsonWriter dest) throws IOException {
		dest.name("id").value(id);
		dest.name("name").value(name);
		dest.name("active").value(realLane);

		if (realLane) {
			dest.name("lane").beginArray();
			dest.value(sx);
			dest.value(sy);
			dest.value(tx);
			dest.value(ty);
			dest.endArray();
		}

		dest.name("time unlockable").beginObject();
		timeUnlockable.save(dest);
		dest.endObject();
	}

	public Airplane getAirplane() {
		return airplane;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name.isEmpty() ? originalName : name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean hasRealLane() {
		return realLane;
	}

	public boolean hasAirplane() {
		return airplane != null;
	}

	public boolean isUnlocked() {
		return timeUnlockable.isUnlocked();
	}

	public TimeUnlockable getTimeUnlockable() {
		return timeUnlockable;
	}

	public boolean isActive() {
		return hasRealLane() && hasAirplane() && isUnlocked();
	}

	public int getSx() {
		return sx;
	}

	public int getSy() {
		return sy;
	}

	public int getTx() {
		return tx;
	}

	public int getTy() {
		return ty;
	}

	/**
	 * Counts tiles on an axis-aligned lane whose end is not before its start; (2,5) to (6,5) gives
	 * 6-2+5-5+1 = 5.
	 */
	public int length() {
		return tx - sx + ty - sy + 1;
	}

	/**
	 * A lane with equal y is treated as horizontal: the along-lane term is how far x lies past
	 * either end, and the offset across the lane is added; lane (2,5)-(6,5) and point (9,7) give
	 * max(-7, 3) + 2 = 5.
	 */
	public int getDistance(int x, int y) {
		if (sy == ty) {
			return Math.max(sx - x, x - tx) + Math.abs(y - sy);
		}
		return Math.max(sy - y, y - ty) + Math.abs(x - sx);
	}

	@Override
	public String toString() {
		return realLane ? "Lane@" + sx + "," + sy + " - " + tx + "," + ty : "Lane non realLane";
	}
}
