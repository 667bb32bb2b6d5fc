/*
 * Spreads elements over a fixed number of linked lists and exposes them as one list in part order.
 * add puts each element into the currently shortest part, taking the earliest part on a tie, which
 * keeps the parts balanced. get and the iterator walk the parts in order, and iterator(part)
 * exposes a single part.
 */
package info.zenromex.theotown.util;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class CompoundLinkedList<T> extends AbstractList<T> {
	
	private LinkedList<T>[] lists;
	
	public CompoundLinkedList(int parts) {
		if(parts <= 0)
			throw new IllegalArgumentException("Number of parts must be > 0");
		lists = new LinkedList[parts];
		for(int i = 0; i < parts; i++)
			lists[i] = new LinkedList<>();
	}
	
	@Override
	public boolean add(T t) {
		// With part sizes 2, 1 and 1, the element goes to part 1.
		LinkedList<T> selectedOne = lists[0];
		for(int i = 1; i < lists.length; i++)
			if(lists[i].size() < selectedOne.size())
				selectedOne = lists[i];
		return selectedOne.add(t);
	}

	@Override
	public T get(int index) {
		for(int i = 0; i < lists.length; i++) {
			if(index < lists[i].size()) {
				return lists[i].get(index);
			} else {
				index -= lists[i].size();
			}
		}
		// An index at or past the total size gives null instead of throwing.
		return null;
	}
	
	@Override
	public int size() {
		int size = 0;
		for(int i = 0; i < lists.length; i++)
			size += lists[i].size();
		return size;
	}
	
	public int parts() {
		return lists.length;
	}
	
	@Override
	public Iterator<T> iterator() {
		return new Iterator<T>() {
			private Iterator<T> it;
			// Holds the pending iterators for parts 1 onward, followed by a null sentinel that
			// marks the end.
			private List<Iterator<T>> its = new ArrayList<Iterator<T>>();
			{
				it = lists[0].iterator();
				for(int i = 1; i < lists.length; i++)
					its.add(lists[i].iterator());
				its.add(null);
			}
			
			@Override
			public boolean hasNext() {
				if(it != null && it.hasNext())
					return true;
				else
					while(it != null && !it.hasNext()) {
						it = its.remove(0);
					}
				return it != null;
			}
			@Override
			public T next() {
				return it.next();
			}
			@Override
			public void remove() {
				it.remove();
			}
		};
	}
	
	public Iterator<T> iterator(int part) {
		return lists[part].iterator();
	}

}
