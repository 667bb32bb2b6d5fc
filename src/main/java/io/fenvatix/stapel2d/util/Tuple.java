package io.fenvatix.stapel2d.util;

/**
 * An immutable pair of two values.
 */
public class Tuple<A, B> {

	/**
	 * Only the references are fixed; the held objects can still change.
	 */
	private final A first;
	private final B second;

	public Tuple(A first, B second) {
		this.first = first;
		this.second = second;
	}

	public A getFirst() {
		return first;
	}

	public B getSecond() {
		return second;
	}
}
