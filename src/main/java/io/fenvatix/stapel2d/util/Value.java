package io.fenvatix.stapel2d.util;

/**
 * Combines Getter and Setter and redeclares get and set as its only two methods.
 */
public interface Value<T> extends Setter<T>, Getter<T>{

	@Override
    T get();

	@Override
	void set(T value);
}
