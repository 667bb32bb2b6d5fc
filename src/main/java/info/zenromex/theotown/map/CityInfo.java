package info.zenromex.theotown.map;

import info.zenromex.theotown.util.Saveable;

import io.fenvatix.stapel2d.util.json.JsonReader;
import io.fenvatix.stapel2d.util.json.JsonWriter;

import java.io.IOException;

/**
 * Per-city metadata that is saved with the city.
 */
public class CityInfo implements Saveable {

	public long creationTime;
	public long playtimeSeconds;
	/**
	 * Id of the running tutorial stage, null when no tutorial runs.
	 */
	public String tutorialStage;
	public boolean winter;

	/**
	 * Expects the reader inside the city-info object. Keys not present keep the field's current
	 * value.
	 */
	@Override
	public void load(JsonReader src) throws IOException {
		while (src.hasNext()) {
			switch (src.nextName()) {
			case "creation time":
				creationTime = src.nextLong();
				break;
			case "playtime":
				playtimeSeconds = src.nextLong();
				break;
			case "tutorial stage":
				tutorialStage = src.nextString();
				break;
			case "winter":
				winter = src.nextBoolean();
				break;
			default:
				// Unknown keys are skipped, so files with other entries still load.
				src.skipValue();
				break;
			}
		}
	}

	/**
	 * The key names must match those read in load.
	 */
	@Override
	public void save(JsonWriter dest) throws IOException {
		dest.name("creation time").value(creationTime);
		dest.name("playtime").value(playtimeSeconds);
		// Left out while no tutorial runs, so a load keeps it null.
		if (tutorialStage != null)
			dest.name("tutorial stage").value(tutorialStage);
		dest.name("winter").value(winter);
	}
}
