/*
 * Takes a value of type T through its single set method.
 */
package io.fenvatix.stapel2d.util;

public interface Setter<T> {

	void set(T value);
}
