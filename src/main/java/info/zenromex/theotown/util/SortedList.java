/*
 * An ArrayList kept in ascending order of an int key that the Interpreter computes for each
 * element. add places elements with a binary search over the keys, and indexOf, contains and
 * remove search only the run of elements with the same key. The absolute variants scan the whole
 * list, for cases where keys may have changed since insertion. get returns null instead of
 * throwing for a bad index.
 */
package info.zenromex.theotown.util;

import java.util.ArrayList;

public class SortedList<E> extends ArrayList<E> {

	public static interface Interpreter<E> {
		public int interprete(E element);
	}
		
	private Interpreter<E> interpreter;
	
	public SortedList(Interpreter<E> interpreter) {
		this.interpreter = interpreter;
	}

	@Override 
	public boolean add(E e) {
		if (e == null)
			throw new IllegalArgumentException("May not add null");
		
		int value = interpreter.interprete(e);
		// An element whose key is already present lands just before the existing element the
		// search hit, not at a fixed end of the run.
		add(getIndexOfValue(value), e);
		
		return true;
	}
	
	/**
	 * Binary search that returns an index whose key equals v, or the insertion point if none does;
	 * e.g. keys [1,3,3,5] give 2 for 3 and 3 for 4. With equal keys it stops at the first match it
	 * hits, which need not be the first of the run.
	 */
	public int getIndexOfValue(int v) {
		int low = 0;
		int high = size();
		int eval;
		while (low < high) {
			int mid = (low + high) / 2;
			eval = interpreter.interprete(get(mid));
			if (eval > v)
				high = mid;
			else if (eval < v)
				low = mid + 1;
			else {
				high = mid;
				low = mid;
			}
		}
		
		return low;
	}
	
	public int getValue(E e) {
		return interpreter.interprete(e);
	}
	
	@Override
	public boolean contains(Object o) {
		return indexOf(o) >= 0;
	}
	
	@Override
	public boolean remove(Object o) {
		int idx = indexOf(o);
		if (idx >= 0) {
			remove(idx);
			return true;
		}
		return false;
	}
	
	@Override
	public int indexOf(Object o) {
		if (o == null || isEmpty())
			return -1;
		
		@SuppressWarnings("unchecked")
		E e = (E) o;
		int value = interpreter.interprete(e);
		
		int idx = getIndexOfValue(value);
		// Scans left, then right, from the found index while keys still match, comparing with
		// equals.
		for (int i = idx - 1; i >= 0; i--) {
			E other = get(i);
			if (other == null || interpreter.interprete(other) != value)
				break;
			if (e.equals(other))
				return i;
		}
		for (int i = idx; i < size(); i++) {
			E other = get(i);
			if (other == null || interpreter.interprete(other) != value)
				break;
			if (e.equals(other))
				return i;
		}
		
		return -1;
	}
	
	public boolean absoluteContains(Object e) {
		return absoluteIndexOf(e) >= 0;
	}
	
	public boolean absoluteRemove(Object e) {
		int idx = absoluteIndexOf(e);
		if (idx >= 0) {
			remove(idx);
			return true;
		}
		return false;	
	}
	
	/**
	 * Scans the whole list to find the index of the object. Very slow.
	 */
	public int absoluteIndexOf(Object o) {
		if (o == null || isEmpty())
			return -1;
		
		for (int i = 0; i < size(); i++)
			if (get(i).equals(o))
				return i;
		
		return -1;
	}

	/**
	 * Safe get
	 */
	@Override
	public E get(int index) {
		// An out-of-range index prints a stack trace and yields null.
		E value = null;
		try {
			value = super.get(index);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return value;
	}
	
	
}
