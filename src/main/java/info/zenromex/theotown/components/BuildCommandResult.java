/*
 * Records the outcome of one zone build or removal command and stores it as JSON fields. Zone,
 * level, pressure, area, position, size and people counts are set at construction; load reads them
 * back by key, and save writes them.
 */
package info.zenromex.theotown.components;

import info.zenromex.theotown.components.management.attribute.Attribute;
import info.zenromex.theotown.draft.ZoneDraft;
import info.zenromex.theotown.resources.Drafts;
import info.zenromex.theotown.util.Saveable;

import io.fenvatix.stapel2d.util.json.JsonReader;
import io.fenvatix.stapel2d.util.json.JsonWriter;

import java.io.IOException;

public final class BuildCommandResult implements Saveable {
	private ZoneDraft zone;
	private int level;
	private boolean remove;
	private float pressure;
	private boolean successful;
	
	private int area;
	
	private long day;
	
	private int x, y, size, displacedPeople, minPeople, maxPeople;
	private boolean noSpace;
	private Attribute badAttribute;
	
	public BuildCommandResult(ZoneDraft zone, int level, boolean remove,
			float pressure, boolean successful, int area, long day, int x,
			int y, int size, int displacedPeople, int minPeople, int maxPeople,
			boolean noSpace, Attribute badAttribute) {
		this.zone = zone;
		this.level = level;
		this.remove = remove;
		this.pressure = pressure;
		this.successful = successful;
		this.area = area;
		this.day = day;
		this.x = x;
		this.y = y;
		this.size = size;
		this.displacedPeople = displacedPeople;
		this.minPeople = minPeople;
		this.maxPeople = maxPeople;
		this.noSpace = noSpace;
		this.badAttribute = badAttribute;
	}
	
	public BuildCommandResult(JsonReader src) throws IOException {
		load(src);
	}

	@Override
	public void load(JsonReader src) throws IOException {
		while (src.hasNext()) {
			switch (src.nextName()) {
			case "zone":
				// The zone is stored by its draft id and looked up again in Drafts.ALL.
				zone = (ZoneDraft) Drafts.ALL.get(src.nextString());
				break;
			case "level":
				level = src.nextInt();
				break;
			case "remove":
				remove = src.nextBoolean();
				break;
			case "pressure":
				pressure = src.nextFloat();
				break;
			case "successful":
				successful = src.nextBoolean();
				break;
			case "area":
				area = src.nextInt();
				break;
			case "day":
				day = src.nextLong();
				break;
			case "x":
				x = src.nextInt();
				break;
			case "y":
				y = src.nextInt();
				break;
			case "size":
				size = src.nextInt();
				break;
			// The key "people" holds the displaced people count.
			case "people":
				displacedPeople = src.nextInt();
				break;
			case "min people":
				minPeople = src.nextInt();
				break;
			case "max people":
				maxPeople = src.nextInt();
				break;
			case "no space":
				noSpace = src.nextBoolean();
				break;
			default:
				src.skipValue();
				break;
			}
		}
	}

	@Override
	public void save(JsonWriter dest) throws IOException {
		if (zone != null)
			dest.name("zone").value(zone.id);
		dest.name("level").value(level);
		dest.name("remove").value(remove);
		dest.name("pressure").value(pressure);
		dest.name("successful").value(successful);
		// Zero and false values are left out; load restores them as defaults, so the round trip
		// still holds.
		if (area != 0)
			dest.name("area").value(area);
		dest.name("day").value(day);
		
		if (x != 0)
			dest.name("x").value(x);
		if (y != 0)
			dest.name("y").value(y);
		if (size != 0)
			dest.name("size").value(size);
		if (displacedPeople != 0)
			dest.name("people").value(displacedPeople);
		if (minPeople != 0)
			dest.name("min people").value(minPeople);
		if (maxPeople != 0)
			dest.name("max people").value(maxPeople);
		if (noSpace)
			dest.name("no space").value(noSpace);
	}
	
	public ZoneDraft getZone() {
		return zone;
	}

	public int getLevel() {
		return level;
	}
	
	public boolean isRemove() {
		return remove;
	}
	
	public float getPressure() {
		return pressure;
	}
	
	public boolean isSuccessful() {
		return successful;
	}
	
	public int getArea() {
		return area;
	}
	
	public long getDay() {
		return day;
	}
	
	public int getX() {
		return x;
	}
	
	public int getY() {
		return y;
	}
	
	public int getSize() {
		return size;
	}
	
	public int getDisplacedPeople() {
		return displacedPeople;
	}
	
	public int getMinPeople() {
		return minPeople;
	}
	
	public int getMaxPeople() {
		return maxPeople;
	}
	
	public boolean hasNoSpace() {
		return noSpace;
	}
	
	/**
	 * badAttribute is neither saved nor loaded, so it is null on a result built from JSON.
	 */
	public Attribute getBadAttribute() {
		return badAttribute;
	}
}
