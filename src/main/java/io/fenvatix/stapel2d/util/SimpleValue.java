package io.fenvatix.stapel2d.util;

/**
 * A Value that just holds its value in a field.
 */
public class SimpleValue<T> implements Value<T> {

	private T value;

	public SimpleValue(T value) {
		this.value = value;
	}

	@Override
	public T get() {
		return value;
	}

	@Override
	public void set(T value) {
		// Replaces the value for every holder of this instance.
		this.value = value;
	}
}
