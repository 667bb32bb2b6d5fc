/*
 * Reads and writes an IntList as a flat JSON array of ints. load appends to whatever the list
 * already holds.
 */
package info.zenromex.theotown.util;

import io.fenvatix.stapel2d.util.IntList;
import io.fenvatix.stapel2d.util.json.JsonReader;
import io.fenvatix.stapel2d.util.json.JsonWriter;

import java.io.IOException;

public final class IntListUtil {
	private IntListUtil() {
	}
	
	public static void load(IntList list, JsonReader src) throws IOException {
		src.beginArray();
		while (src.hasNext()) {
			list.add(src.nextInt());
		}
		src.endArray();
	}
	
	public static void save(IntList list, JsonWriter dest) throws IOException {
		dest.beginArray();
		for (int i = 0; i < list.size(); i++) {
			dest.value(list.get(i));
		}
		dest.endArray();
	}
}
