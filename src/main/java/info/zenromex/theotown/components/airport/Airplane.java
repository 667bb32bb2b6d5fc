/*
 * Holds one airplane's id, draft, frame, custom name and last day in city, and reads and writes
 * them as JSON fields. When no custom name is set, a generated name built from the draft title,
 * the city and the id is shown instead.
 */
package info.zenromex.theotown.components.airport;

import info.zenromex.theotown.draft.FlyingObjectDraft;
import info.zenromex.theotown.map.City;
import info.zenromex.theotown.resources.Drafts;
import info.zenromex.theotown.util.DraftLocalizer;
import info.zenromex.theotown.util.Saveable;

import io.fenvatix.stapel2d.util.json.JsonReader;
import io.fenvatix.stapel2d.util.json.JsonWriter;

import java.io.IOException;

public class Airplane implements Saveable {

	int id;
	String name = "";
	FlyingObjectDraft airplaneDraft;
	private int frame;
	/**
	 * Draft title, then the absolute value of the city id's hash mod 1000, then id + 1; id 0 in a
	 * city whose id hashes to 1234 gives "<title>-234-1".
	 */
	private String originalName;
	private long lastDayInCity;
	
	/**
	 * The generated name is resolved after load because it needs the loaded id and draft.
	 */
	public Airplane(JsonReader src, City city) throws IOException{
		load(src);
		resolveOriginalName(city);
	}
	
	public Airplane(int id, FlyingObjectDraft airplaneDraft, int frame, City city) {
		this.id = id;
		this.airplaneDraft = airplaneDraft;
		this.frame = frame;
		resolveOriginalName(city);
	}
	
	public int getFrame() {
		return frame;
	}
	
	public long getLastDayInCity() {
		return lastDayInCity;
	}

	public void setLastDayInCity(long lastDayInCity) {
		this.lastDayInCity = lastDayInCity;
	}

	private void resolveOriginalName(City city) {
		originalName = new DraftLocalizer(city).getTitle(airplaneDraft) + "-" + (Math.abs(city.getId().hashCode() % 1000)) + "-" + (id + 1);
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
				case "airplane":
					String id = src.nextString();
					airplaneDraft = (FlyingObjectDraft)Drafts.ALL.get(id);
					// An unknown draft id throws IllegalArgumentException, which the airport's
					// load catches to skip this airplane.
					if (airplaneDraft == null)
						throw new IllegalArgumentException("Could not find airplane of id " + id);
					break;
				case "last day in city":
					lastDayInCity = src.nextLong();
					break;
				case "frame":
					frame = src.nextInt();
					break;
				default:
					src.skipValue();
					break;
			}
		}
	}

	@Override
	public void save(JsonWriter dest) throws IOException {
		dest.name("id").value(id);
		dest.name("name").value(name);
		dest.name("airplane").value(airplaneDraft.id);
		dest.name("last day in city").value(lastDayInCity);
		dest.name("frame").value(frame);
	}

	public int getId() {
		return id;
	}

	public String getName() {
		// An empty custom name falls back to the generated one.
		return name.isEmpty() ? originalName : name;
	}

	public void setName(String name) {
		this.name = name;
	}
	
	public FlyingObjectDraft getDraft() {
		return airplaneDraft;
	}
}
