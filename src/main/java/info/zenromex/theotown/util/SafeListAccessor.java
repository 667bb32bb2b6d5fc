package info.zenromex.theotown.util;

import java.util.Iterator;
import java.util.List;

/**
 * Class for safe access of a list. When iterating over a list which is
 * modified elsewhere in the same thread we might get a CMEException.
 * This class prevents it from crashing.
 */
public class SafeListAccessor<T> implements Iterable<T>, Iterator<T> {
	/**
	 * Iterable and Iterator in one object. iterator() resets the shared cursor, so two loops over
	 * one accessor cannot run nested.
	 */
	private List<T> list;
	private int i;
	private T next;
	
	public SafeListAccessor(List<T> list) {
		this.list = list;
	}
	
	/**
	 * An index out of range gives null instead of an exception.
	 */
	public T get(int index) {
		try {
			return list.get(index);
		} catch (IndexOutOfBoundsException e) {
			return null;
		}
	}
	
	public int getSize() {
		return list.size();
	}

	@Override
	public boolean hasNext() {
		// The item is fetched here and not in next(). A null element ends the iteration just like
		// the end of the list.
		if (next == null) {
			if (i < list.size()) {
				try {
					next = list.get(i);
					i ++;
				} catch (ArrayIndexOutOfBoundsException e) {
					next = null;
				}
			}
		}
		return next != null;
	}

	@Override
	public T next() {
		if (next == null)
			throw new IllegalStateException("hasNext() has to be called first!");
		T result = next;
		next = null;
		return result;
	}

	@Override
	public Iterator<T> iterator() {
		reset();
		return this;
	}
	
	public void reset() {
		i = 0;
		next = null;
	}
}
