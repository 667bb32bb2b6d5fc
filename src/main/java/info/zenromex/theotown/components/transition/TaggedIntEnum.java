/*
 * Gives case-insensitive string tags consecutive int indices from 0, in allocation order, and
 * resolves them back; size is the number allocated so far.
 */
package info.zenromex.theotown.components.transition;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class TaggedIntEnum {
	private int count;
	private Map<String, Integer> map = new HashMap<String, Integer>();
	
	public int allocate(String tag) {
		// The fixed English locale makes 'Road' and 'ROAD' one tag whatever the device locale.
		tag = tag.toLowerCase(Locale.ENGLISH);
		
		if (map.containsKey(tag))
			throw new IllegalArgumentException("Duplicate tag: " + tag);
		
		map.put(tag, count);
		return count++;
	}
	
	public int resolve(String tag) {
		tag = tag.toLowerCase(Locale.ENGLISH);
		
		Integer index = map.get(tag);
		if (index == null)
			throw new IllegalArgumentException("Tag not found: " + tag);
		
		return index;
	}
	
	public boolean canResolve(String tag) {
		tag = tag.toLowerCase(Locale.ENGLISH);
		
		return map.containsKey(tag);
	}

	public int size() {
		return count;
	}
}
