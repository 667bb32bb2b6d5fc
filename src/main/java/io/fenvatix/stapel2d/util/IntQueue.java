package io.fenvatix.stapel2d.util;

/**
 * A queue of int values that internally saves the data as int array to save
 * box de-/constructions.
 * 
 * 
 */
public final class IntQueue {

	/**
	 * i is the next write slot, and the oldest element sits size slots behind it, wrapping around.
	 */
	private int array[];
	private int i;
	private int size;

	public IntQueue() {
		this(32);
	}

	public IntQueue(int capacity) {
		this.array = new int[capacity];
		this.size = 0;
		this.i = 0;
	}

	// Adds an int to the end of the queue
	public void add(int value) {
		// A full queue is unrolled oldest first into a doubled array, starting at index 0. The
		// zero-capacity constructor is not covered, since doubling 0 stays 0.
		if (size == array.length) {
			// Resizing needed
			int[] newArray = new int[2 * array.length];
			int k = size - 1;
			for (; k >= 0; k--) {
				i--;
				if (i < 0) {
					i = array.length - 1;
				}
				newArray[k] = array[i];
			}
			i = size;
			array = newArray;
		}

		array[i] = value;
		i++;
		if (i >= array.length)
			i = 0;

		size++;
	}

	// Removes and returns the oldest int in the queue
	public int remove() {
		// There is no empty check. On an empty queue size goes negative and a stale value is
		// returned.
		int idx = i - size;

		size--;
		if (idx < 0) {
			idx += array.length;
		}
		return array[idx];
	}

	// Removes all values of the queue
	public void clear() {
		size = 0;
	}

	public boolean isEmpty() {
		return size == 0;
	}

	public int size() {
		return size;
	}
}
