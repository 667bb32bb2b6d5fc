/*
 * Joins Getter and Setter into one readable and writable value.
 */
package io.fenvatix.stapel2d.util;

public interface Property<T> extends Setter<T>, Getter<T> {

}
