/*
 * Calls the wrapped getter only on the first get, then caches its result and drops the getter, so
 * later calls return the cached value.
 */
package io.fenvatix.stapel2d.util;

public class LazyGetter<T> implements Getter<T> {

	Getter<? extends T> getter;
	T value;
	
	public LazyGetter(Getter<? extends T> getter){
		if(getter == null)
			throw new IllegalArgumentException("Getter might not be null");
		this.getter = getter;
	}
	
	@Override
	public T get() {
		if(getter != null){
			value = getter.get();
			getter = null;
		}
		return value;
	}
}
