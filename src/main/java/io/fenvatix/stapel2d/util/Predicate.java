/*
 * Tests a value of type T and returns true or false.
 */
package io.fenvatix.stapel2d.util;

public interface Predicate<T> {
	public boolean apply(T t);
}
