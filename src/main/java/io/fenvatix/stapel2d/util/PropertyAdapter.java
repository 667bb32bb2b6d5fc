/*
 * Presents a property of type K as type V, converting with toOuter on get and with toInner on set;
 * subclasses supply both conversions.
 */
package io.fenvatix.stapel2d.util;

public abstract class PropertyAdapter<K,V> implements Property<V> {

	private Property<K> adaptee;
	
	public PropertyAdapter(Property<K> adaptee){
		this.adaptee = adaptee;
	}

	@Override
	public V get() {
		return toOuter(adaptee.get());
	}

	@Override
	public void set(V value) {
		adaptee.set(toInner(value));
	}
	
	public abstract K toInner(V value);
	public abstract V toOuter(K value);
}
