package info.zenromex.theotown.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stores many dynamic lists inside of one shared backing list.
 */
public class MultiList<E> {

	private ArrayList<E> list = new ArrayList<E>();
	/**
	 * Kept ordered by start, because alloc relies on ascending order to find the first gap.
	 */
	private List<SingleList> activeLists = new SortedList<SingleList>(new SortedList.Interpreter<SingleList>() {

		@Override
		public int interprete(SingleList singleList) {
			return singleList.start;
		}
	});
	private List<SingleList> inactiveLists = new ArrayList<SingleList>();
	
	public SingleList newList() {
		SingleList singleList;
		if (inactiveLists.isEmpty()) {
			singleList = new SingleList();
		} else {
			singleList = inactiveLists.remove(inactiveLists.size() - 1);
		}
		singleList.start = alloc(8);
		singleList.end = singleList.start + 8;
		singleList.size = 0;
		
		activeLists.add(singleList);
		return singleList;
	}
	
	/**
	 * First fit: walks the lists by ascending start and jumps past every one overlapping [pos, pos
	 * + capacity). The backing list only grows, padded with null, until clear().
	 */
	private int alloc(int capacity) {
		int pos = 0;
		
		if (!activeLists.isEmpty()) {
			for (int i = 0; i < activeLists.size(); i++) {
				SingleList activeList = activeLists.get(i);
				if (pos + capacity > activeList.start) {
					pos = activeList.end;
				}	
			}
		}

		while (list.size() < pos + capacity) {
                list.add(null);
            }
		
		return pos;
	}

	/**
	 * Returns whichever argument was larger. The other one is freed and must not be used
	 * afterwards.
	 */
	public SingleList mix(SingleList a, SingleList b) {
		// append the smaller list to the larger one
		if (b.size() > a.size()) {
			SingleList c = a;
			a = b;
			b = c;
		}
		
		int size = a.size();
		int bSize = b.size();
		
		// append b to a
		for (int i = 0; i < b.size(); i++) {
			a.add(b.get(i));
		}
		
		int aSize = a.size();
		if (bSize > 1) {
			// spread the appended elements evenly over the whole list
			for (int i = size; i < aSize; i++) {
				// Spreads b's items at even steps. A list a of 4 plus a list b of 3 gives aSize 7
				// and targets 0, 3 and 6.
				int target = (int) ((long)(i - size) * (long)(aSize - 1) / (long)(bSize - 1));
				a.swap(i, target);
			}
		}
		
		// cleanup, a belongs to list a now and b is merged
		b.free();
		
		return a;
	}
	
	/**
	 * Every list moves to the reuse pool. Earlier handles keep stale positions until newList hands
	 * them out again.
	 */
	public void clear() {
		list.clear();
		
		for (int i = 0; i < activeLists.size(); i++) {
                inactiveLists.add(activeLists.get(i));
            }
		activeLists.clear();
	}
	
	public class SingleList {
		
		private int start;
		private int size;
		/** exclusive index of the last allocated list item */
		private int end;
		
		public void add(E e) {
			// Capacity doubles: 8, then 16, then 32. The list removes itself first so alloc may
			// reuse its own range.
			if (start + size >= end) {
				// need to realloc
				activeLists.remove(this);
				
				int oldStart = start;
				start = alloc(size * 2);
				
				// relocate all items
				for (int i = 0; i < size; i++) {
					// The new start is at or below the old start, or at or past the old end, so
					// copying upwards never overwrites an item not yet moved.
					list.set(start + i, list.set(oldStart + i, null));
				}
				end = start + size * 2;
				
				activeLists.add(this);
			}
			
			list.set(start + size, e);
			size++;
		}
		
		public int size() {
			return size;
		}
		
		public boolean isEmpty() {
			return size == 0;
		}
		
		public E get(int i) {
			return list.get(start + i);
		}
		
		public void free() {
			activeLists.remove(this);
			
			// free for GC relocation
			for (int i = 0; i < size; i++) {
				list.set(start + i, null);
			}
			
			inactiveLists.add(this);
		}
		
		public void swap(int a, int b) {
			Collections.swap(list, start + a, start + b);
		}
		
		public boolean contains(E entity) {
			for (int i = 0; i < size; i++) {
				// Compares by identity, not equals().
				if (list.get(start + i) == entity) {
					return true;
				}
			}
			return false;
		}
	}
}
