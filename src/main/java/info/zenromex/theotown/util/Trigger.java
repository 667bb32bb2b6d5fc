/*
 * Callback that receives one value of type E when triggered.
 */
package info.zenromex.theotown.util;

public interface Trigger<E> {

	public void trigger(E value);
	
}
