/*
 * Picks a uniformly random element of the list it holds by reference; it returns null when the
 * list is empty or shrinks between size and get.
 */
package info.zenromex.theotown.util;

import java.util.List;
import java.util.Random;

public class ListSampler<T> {
	private List<T> sampledList;
	
	public ListSampler(List<T> sampledList) {
		this.sampledList = sampledList;
	}
	
	public T sample(Random rnd) {
		try {
			int size = sampledList.size();
			if (size <= 0) {
				return null;
			}
			int idx = rnd.nextInt(size);
			return sampledList.get(idx);
		} catch (IndexOutOfBoundsException err) {
			return null;
		}
	}
}
