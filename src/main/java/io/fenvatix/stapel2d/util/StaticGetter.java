/*
 * Returns, on every get, the value held in its field since construction.
 */
package io.fenvatix.stapel2d.util;

public class StaticGetter<T> implements Getter<T> {
	
	T value;
	
	public StaticGetter(T value){
		this.value = value;
	}

	@Override
	public T get() {
		return value;
	}
}
