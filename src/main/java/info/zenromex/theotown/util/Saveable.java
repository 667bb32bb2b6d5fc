package info.zenromex.theotown.util;

import io.fenvatix.stapel2d.util.json.JsonReader;
import io.fenvatix.stapel2d.util.json.JsonWriter;

import java.io.IOException;

/**
 * Interface for all classes that can be serialized and restored.
 */
public interface Saveable {
	/**
	 * Implementations must read back the same structure their save writes.
	 */
	public void load(JsonReader reader) throws IOException;
	public void save(JsonWriter writer) throws IOException;
}
