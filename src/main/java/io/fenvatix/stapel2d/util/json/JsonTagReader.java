package io.fenvatix.stapel2d.util.json;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the members of a JSON object by dispatching each name to a registered
 * tag reader.
 */
public class JsonTagReader {

	/**
	 * tags, readers and otherwiseActions are parallel lists, so the same index refers to one
	 * registration in each.
	 */
	List<String> tags;
	List<TagReader> readers;
	List<Runnable> otherwiseActions;

	public JsonTagReader() {
		tags = new ArrayList<String>();
		readers = new ArrayList<JsonTagReader.TagReader>();
		otherwiseActions = new ArrayList<>();
	}
	
	public void addTag(String name, TagReader reader) {
		addTag(name, reader, null);
	}

	/**
	 * Adds a tag to the list of tags.
	 * 
	 * @param name
	 *            The tag to add.
	 * @param reader
	 *            The reader to be used as reacting method upon reading the tag.
	 * @param otherwiseAction
	 *            Action run if the tag is not present in the data, or null.
	 */
	public void addTag(String name, TagReader reader, Runnable otherwiseAction) {
		tags.add(name);
		readers.add(reader);
		otherwiseActions.add(otherwiseAction);
	}

	/**
	 * Reads the current JSON.
	 * 
	 * @param src
	 *            The JSON Reader.
	 * @throws IOException
	 */
	public void read(JsonReader src) throws IOException {
		// Tags read in registration order move startIndex forward, so earlier matches are not
		// searched again. Only a match at or before startIndex advances it.
		int startIndex = 0;
		// Tracks which tags were present in the data
		boolean[] loaded = new boolean[tags.size()];
		while (src.hasNext()) {
			String name = src.nextName();

			for (int i = startIndex; i < tags.size(); i++) {
				if (tags.get(i).equals(name)) {
					readers.get(i).read(src);
					// Will not search previous elements on next search
					if (i <= startIndex) {
						startIndex++;
					}
					loaded[i] = true;
					name = null;
					break;
				}
			}

			// Unknown names have their value skipped so that the reader stays positioned at the
			// next name.
			if (name != null) {
				src.skipValue();
			}
		}
		
		// Runs after every member has been consumed, so fallback actions never interleave with
		// reading.
		for(int i=0;i<otherwiseActions.size();i++) {
			if(!loaded[i] && otherwiseActions.get(i)!=null) {
				otherwiseActions.get(i).run();
			}
		}
	}

	/**
	 * This interface provides reading ability for JSON data.
	 */
	public interface TagReader {
		/**
		 * Reads the JSON data you want.
		 * 
		 * @param src
		 *            The JsonReader.
		 * @throws IOException
		 */
		public void read(JsonReader src) throws IOException;
	}
}
