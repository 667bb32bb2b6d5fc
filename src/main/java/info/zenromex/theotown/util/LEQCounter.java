/*
 * Counts weighted non-negative ints in a prefix array where arr[i] is the total weight of values
 * <= i, so queries take constant time and inserts cost the size of the range. Queries above the
 * largest value clamp to the last entry, which equals the total.
 */
package info.zenromex.theotown.util;

import io.fenvatix.stapel2d.util.IntList;

public class LEQCounter {
	private IntList arr;
	private int total;
	
	public LEQCounter() {
		this.arr = new IntList();
		this.arr.add(0);
		
		this.total = 0;
	}
	
	public void insert(int value) {
		insert(value, 1);
	}
	
	public void insert(int value, int weight) {
		// New slots copy the last cumulative count: inserting 3 into [0] gives [0,0,0,0], then
		// [0,0,0,1].
		while (arr.size() - 1 < value) {
			arr.add(arr.get(arr.size() - 1));
		}
		for (int i = value; i < arr.size(); i++) {
			arr.set(i, arr.get(i) + weight);
		}
		total += weight;
	}
	
	public int countEqual(int value) {
		return countLessEqual(value) - countLess(value);
	}
	
	public int countLess(int value) {
		if (value > 0) {
			return countLessEqual(value - 1);
		}
		return 0;
	}
	
	public int countLessEqual(int value) {
		return arr.get(Math.min(value, arr.size() - 1));
	}
	
	public int countInRange(int minValue, int maxValue) {
		return countLessEqual(maxValue) - countLess(minValue);
	}
	
	public int getTotal() {
		return total;
	}
}
