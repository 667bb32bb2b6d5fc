package io.fenvatix.stapel2d.util;

import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * An int list class as alternative to {@link java.util.ArrayList<Integer>ArrayList<Integer>}
 * that allows access without wrapping the ints each access.
 *
 */
public final class IntList implements Cloneable {

	private int[] data;
	private int size;
	
	/**
	 * Constructs an empty list with the capacity parameter number of elements
	 * @param capacity
	 */
	public IntList(int capacity){
		this.data = new int[capacity];
		this.size = 0;
	}
	
	/**
	 * Constructs an empty list
	 */
	public IntList(){
		this(16);
	}
	
	/**
	 * Wraps an int array into an IntList
	 * @param wrap
	 */
	public IntList(int[] wrap){
		// The array is shared, not copied, so outside changes show up in the list. A zero-length
		// array still grows on add through the max with 1.
		this.data = wrap;
		this.size = wrap.length;
	}
	
	/**
	 * Constructs a new int list as copy of another int list
	 * @param other
	 */
	public IntList(IntList other){
		this.size = other.size();
		// Keeps at least 16 slots so a copy of a small list does not regrow at once.
		this.data = new int[Math.max(this.size, 16)];
		System.arraycopy(other.data, 0, this.data, 0, other.size());
	}
	
	/**
	 * Adds an int at the end of the list
	 * @param value
	 */
	public void add(int value){
		if(size >= data.length)
			increaseCapacity();
		data[size] = value;
		size++;
	}
	
	/**
	 * Inserts an int value at index idx
	 * @param idx
	 * @param value
	 */
	public void add(int idx, int value){
		if(size >= data.length)
			increaseCapacity();
		// idx may equal size to append. Values beyond size throw or leave gaps.
		System.arraycopy(data, idx, data, idx+1, size - idx);
		this.data[idx] = value;
		this.size++;
	}
	
	public void add(IntList list){
		// Passing the size copies only live elements, not the spare capacity of the other list.
		add(list.data, list.size);
	}
	
	public void add(int idx, IntList list){
		add(idx, list.data, 0, list.size);
	}
	
	public void add(int[] arr){
		add(arr, arr.length);
	}
	
	/**
	 * end is a count taken from the start of arr, not an end index into this list.
	 */
	public void add(int[] arr, int end){
		if(size + end > data.length)
			increaseCapacity(size+end);
		System.arraycopy(arr, 0, data, size, end);
		size += end;
	}
	
	/**
	 * Elements in start up to end of arr go in at idx. The tail moves first so the copied elements
	 * do not overwrite it.
	 */
	public void add(int idx, int[] arr, int start, int end){
		if(size + end-start > data.length)
			increaseCapacity(size+end-start);
		System.arraycopy(data, idx, data, idx+end-start, size - idx);
		System.arraycopy(arr, start, data, idx, end-start);
		size += end-start;
	}
	
	/**
	 * Sets the int value at index idx to the specified int value
	 * @param idx
	 * @param value
	 */
	public void set(int idx, int value){
		this.data[idx] = value;
	}
	
	/**
	 * Returns the number of safely stored elements
	 * @return
	 */
	public int size(){
		return size;
	}
	
	/**
	 * Returns the int value at index idx
	 */
	public int get(int idx){
		// Only checked against capacity, so indexes from size up to capacity return stale values
		// without an error.
		return data[idx];
	}
	
	/**
	 * Returns the lowest index of the specified value, else -1
	 * @param value
	 * @return
	 */
	public int indexOf(int value){
		return indexOf(value, 0);
	}
	
	/**
	 * Returns the lowest index of the specified value that is greater than or equal to startIndex, else -1
	 * @param value
	 * @param startIndex
	 * @return
	 */
	public int indexOf(int value, int startIndex){
		for(int i = startIndex; i < this.size; i++){
			if(this.data[i] == value)
				return i;
		}
		return -1;
	}
	
	/**
	 * Returns the greatest index of the specified value, else -1
	 * @param value
	 * @return
	 */
	public int lastIndexOf(int value){
		// On an empty list this starts at -1 and returns -1 at once.
		return lastIndexOf(value, this.size - 1);
	}
	
	/**
	 * Returns the greatest index of the specified value that is lesser than or equal to startIndex, else -1
	 * @param value
	 * @param startIndex
	 * @return
	 */
	public int lastIndexOf(int value, int startIndex){
		for(int i = startIndex; i >= 0; i--){
			if(this.data[i] == value)
				return i;
		}
		return -1;
	}
	
	public boolean contains(int value){
		for(int i = 0; i < this.size; i++){
			if(this.data[i] == value)
				return true;
		}
		return false;
	}
	
	/**
	 * Removes the int value at index idx
	 * @param idx
	 * @return
	 */
	public int removeAt(int idx){
		int value = this.data[idx];
		// Moves the tail one place left to close the gap.
		System.arraycopy(data, idx + 1, data, idx, size-1-idx);
		size--;
		
		 // Reducing the long-term memory use by removing unnecessary values.
		if (size <= data.length/4 && size > 32)
	           reduce();
		
		return value;
	}
	
	/**
	 * Removes amount int values starting at index idx
	 * @param idx
	 * @param amount
	 * @return The first removed int value
	 */
	public int removeAt(int idx, int amount){
		int value = this.data[idx];
		System.arraycopy(data, idx + amount, data, idx, size-amount-idx);
		size-=amount;
		
		// Reducing the long-term memory use by removing unnecessary values.
		if (size <= data.length/4 && size > 32)
	           reduce();
		
		return value;
	}
	
	/**
	 * Removes the first occurrence of the specified int value and returns <code>true</code>.
	 * If the value does not occur in this list, nothing is done and <code>false</code> is returned.
	 * @param value
	 * @return
	 */
	public boolean removeValue(int value){
		int index = indexOf(value);
		if(index >= 0){
			removeAt(index);
			return true;
		}
		return false;
	}
	
	/**
	 * Removes all elements
	 */
	public void clear(){
		// Old values stay in the array, but size hides them.
		this.size = 0;
	}
	
	/**
	 * Reduces the internal array to the number of data elements.
	 */
	public int[] reduce(){
		// Afterwards capacity equals size, so the next add doubles the array.
		if(this.size < this.data.length)
			this.data = Arrays.copyOf(this.data, this.size);
		return this.data;
	}
	
	/**
	 * Creates an array that contains all int data elements of this list in the current ordering.
	 * @return
	 */
	public int[] toArray(){
		int[] arr = new int[size];
		System.arraycopy(data, 0, arr, 0, size);
		return arr;
	}
	
	/**
	 * Returns this list internal array without copying. 
	 * @return
	 */
	public int[] getRawArray(){
		// The array may hold stale values past size, and it is replaced whenever the capacity
		// changes.
		return this.data;
	}
	
	public void reverse(){
		for(int i = 0; i < this.size / 2; i++){
			int tmp = this.data[i];
			this.data[i] = this.data[this.size - 1 - i];
			this.data[this.size - 1 - i] = tmp;
		}
	}
	
	public boolean isEmpty(){
		return size == 0;
	}
	
	public void forEach(IntConsumer consumer){
		for(int i = 0; i < this.size; i++)
			consumer.accept(this.data[i]);
	}
	
	/**
	 * Returns before all elements have been handled, and the pool it creates shuts down once they finish.
	 * Call order is not defined.
	 */
	public void forEachParallel(final IntConsumer consumer){
		if(this.size > 0){
			ExecutorService e = Executors.newFixedThreadPool(Math.min(Runtime.getRuntime().availableProcessors(), this.size));
			for(int i = 0; i < this.size; i++){
				final int i0 = i;
				e.execute(new Runnable() {
					@Override
					public void run() {
						consumer.accept(data[i0]);
					}
				});
			}
			e.shutdown();
		}
	}
	
	/**
	 * Resizes the internal array to the given capacity. The size is cut down
	 * to the new capacity if necessary. Adding elements beyond the new capacity
	 * will cause the capacity to be increased again.
	 * 
	 * @param capacity
	 */
	public void setCapacity(int capacity){
		this.data = Arrays.copyOf(this.data, capacity);
		this.size = Math.min(this.data.length, this.size);
	}
	
	/**
	 * Returns the length of the internal array up to which elements are stored
	 * without allocating a new int array when adding new values.
	 * @return
	 */
	public int getCapacity(){
		return this.data.length;
	}
	
	public void swap(int i, int j){
		int tmp = this.data[i];
		this.data[i] = this.data[j];
		this.data[j] = tmp;
	}
	
	/**
	 * Sorts this IntList in natural ordering
	 */
	public void sort(){
		Arrays.sort(this.data, 0, this.size);
	}
	
	/**
	 * Doubles the length of data.
	 */
	private void increaseCapacity(){
		// The max with 1 lets an empty array grow to one slot.
		this.data = Arrays.copyOf(this.data, Math.max(2 * this.data.length, 1));
	}
	
	private void increaseCapacity(int minCapacity){
		// Doubles until it fits. For example, capacity 4 with minCapacity 20 grows to 32.
		int newCapacity = Math.max(2 * this.data.length, 1);
		while (newCapacity < minCapacity)
			newCapacity *= 2;
		this.data = Arrays.copyOf(this.data, Math.max(newCapacity, 1));
	}

	private static Random random = new Random();
	/**
	 * Returns an element chosen at random. If the list is empty, an element cannot be chosen and an exception is thrown.
	 */
	public int pick(){
		// nextInt(0) throws IllegalArgumentException on an empty list.
		return get(random.nextInt(size));
	}
	
	@Override
	protected IntList clone(){
		return new IntList(this);
	}
	
	@Override
	public String toString() {
		StringBuilder b = new StringBuilder("IntList[ ");
		for(int i = 0; i < this.size; i++){
			b.append(this.data[i]);
			if(i < this.size - 1)
				b.append(", ");
		}
		b.append(" ]");
		return b.toString();
	}
	
	public String join(String glue){
		StringBuilder result = new StringBuilder();
		for(int i = 0; i < this.size; i++){
			result.append(data[i]);
			if(i < size-1)
				result.append(glue);
		}
		return result.toString();
	}
	
	@Override
	public int hashCode(){
		// Mixes only the first four and last four elements plus the size, which is cheap but
		// collides more often for long lists.
		int code = 0;
		if(size > 0)code += 13 * data[0];
		if(size > 1)code += 17 * data[1];
		if(size > 2)code += 19 * data[2];
		if(size > 3)code += 23 * data[3];
		if(size > 4)code += 29 * data[size - 1];
		if(size > 5)code += 31 * data[size - 2];
		if(size > 6)code += 37 * data[size - 3];
		if(size > 7)code += 41 * data[size - 4];
		code += 43 * size;
		return code;
	}
	
	@Override
	public boolean equals(Object obj) {
		// Compares only live elements, so capacity does not affect equality.
		if(obj == null || !(obj instanceof IntList))
			return false;
		IntList list = (IntList)obj;
		if(size != list.size)
			return false;
		for(int i = 0; i < size; i++){
			if(data[i] !=list.data[i])
				return false;
		}
		return true;
	}
	
	/**
	 * Returns the minimum int value
	 * @return
	 */
	public int min(){
		// An empty list returns MAX_VALUE here and MIN_VALUE in max.
		int v = Integer.MAX_VALUE;
		for(int i = 0; i < size; i++){
			v = Math.min(v, data[i]);
		}
		return v;
	}
	
	/**
	 * Returns the maximum int value
	 * @return
	 */
	public int max(){
		int v = Integer.MIN_VALUE;
		for(int i = 0; i < size; i++){
			v = Math.max(v, data[i]);
		}
		return v;
	}
	
	public int sum(){
		int v = 0;
		for(int i = 0; i < size; i++){
			// The sum wraps around on int overflow.
			v += data[i];
		}
		return v;
	}
	
	public static IntList asList(int... arr){
		return new IntList(arr);
	}
	
	public interface IntConsumer {
		public void accept(int i);
	}
}
