package io.fenvatix.stapel2d.util;

/**
 * Tracks the non-null item with the smallest value seen since the last clear.
 */
public final class MinimumSelector<T> {

	private T selectedItem;
	private float minValue;
	private int assumptionCount;
	
	public MinimumSelector(){
		this.clear();
	}
	
	/**
	 * Removes all assumed items
	 */
	public void clear(){
		this.selectedItem = null;
		this.minValue = Float.MAX_VALUE;
		this.assumptionCount = 0;
	}
	
	/**
	 * Suggests the item to be the minimum if the value is below the current minimum.
	 * The first assumption is always true. Note that null-elements will not be accepted.
	 * @param item 
	 * @param value
	 * @return True if the item is new minimum
	 */
	public boolean assume(T item, float value){
		if(item == null)
			throw new IllegalArgumentException("Item may not be null!");
		assumptionCount++;
		// The comparison is strict, so ties keep the earlier item. A value of MAX_VALUE or NaN is
		// never selected, yet it still counts as an assumption.
		if(value < minValue){
			minValue = value;
			selectedItem = item;
			return true;
		}
		return false;
	}
	
	/**
	 * Returns the assumed item with the lowest value associated.
	 * If no item was assumed, an IllegalStateException will be thrown.
	 * @return
	 */
	public T getMinimum(){
		if(selectedItem == null)
			throw new IllegalStateException("No item assumed!");
		return selectedItem;
	}
	
	/**
	 * Returns the lowest value given with assume.
	 * If no item is assumed, MAX_VALUE will be returned
	 * @return
	 */
	public float getMinimumValue(){
		return minValue;
	}
	
	/**
	 * Returns true if an item was assumed and false otherwise
	 * @return
	 */
	public boolean hasResult(){
		return selectedItem != null;
	}
	
	/**
	 * Returns the number of made assumptions
	 * @return
	 */
	public int getAssumptionCount(){
		return assumptionCount;
	}
}
