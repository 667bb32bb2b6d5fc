/*
 * Exposes one reflected field of a given object as a property, reading and writing it through
 * Field.get and Field.set.
 */
package io.fenvatix.stapel2d.util;

import java.lang.reflect.Field;

public class FieldProperty<T> implements Property<T> {

	private Field field;
	private Object object;
	
	public FieldProperty(Field field, Object object) {
		this.field = field;
		this.object = object;
	}

	@SuppressWarnings("unchecked")
	@Override
	public T get() {
		// When access fails, get returns null and set does nothing.
		try {
			return (T)field.get(object);
		} catch (IllegalAccessException e) {
			return null;
		}
	}

	@Override
	public void set(T value) {
		try {
			field.set(object, value);
		} catch (IllegalAccessException e) {
			return;
		}
	}
}
