/*
 * Merges the shorter list into the longer one, which it modifies and returns, spreading the added
 * items evenly.
 */
package info.zenromex.theotown.util;

import java.util.Collections;
import java.util.List;

public final class ListUtils {
	public static <T> List<T> mix(List<T> a, List<T> b) {
		if (b.size() > a.size()) {
			List<T> c = a;
			a = b;
			b = c;
		}
		
		int size = a.size();
		int bSize = b.size();
		for (int i = 0; i < b.size(); i++) {
			a.add(b.get(i));
		}
		int aSize = a.size();
		if (bSize > 1) {
			for (int i = size; i < aSize; i++) {
				// E.g. 4 plus 3 items: the appended ones swap to 0, 3 and 6.
				int target = (int)((long)(i - size) * (aSize - 1) / (bSize - 1));
				Collections.swap(a, i, target);
			}
		}
		
		return a;
	}
}
