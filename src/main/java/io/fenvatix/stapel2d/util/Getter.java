/*
 * Supplies a value of type T each time get is called.
 */
package io.fenvatix.stapel2d.util;

public interface Getter<T> {
	T get();
}
