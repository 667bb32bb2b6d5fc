package io.fenvatix.stapel2d.util.json;

import java.io.Closeable;
import java.io.IOException;

/**
 * Json reader is the common interface for readers of text or binary data. It reads
 * one token at a time, in the order the tokens appear in the document.
 */
public interface JsonReader extends Closeable {
	/**
	 * Consumes the beginning of an array.
	 */
	void beginArray() throws IOException;

	/**
	 * Consumes the end of the current array.
	 */
	void endArray() throws IOException;

	/**
	 * Consumes the beginning of an object.
	 */
	void beginObject() throws IOException;

	/**
	 * Consumes the end of the current object.
	 */
	void endObject() throws IOException;

	/**
	 * Returns true if the current array or object has another element.
	 */
	boolean hasNext() throws IOException;

	/**
	 * Returns the {@link JsonToken} code of the next token without consuming it.
	 */
	int peek() throws IOException;

	/**
	 * Consumes a property name and returns it.
	 */
	String nextName() throws IOException;

	/**
	 * Consumes a string value and returns it. Numbers and booleans are returned in
	 * their string form.
	 */
	String nextString() throws IOException;

	/**
	 * Consumes a boolean value and returns it.
	 */
	boolean nextBoolean() throws IOException;

	/**
	 * Consumes a literal null.
	 */
	void nextNull() throws IOException;

	/**
	 * Consumes a number and returns it as int.
	 */
	int nextInt() throws IOException;

	/**
	 * Consumes a number and returns it as long.
	 */
	long nextLong() throws IOException;

	/**
	 * Consumes a number and returns it as float.
	 */
	float nextFloat() throws IOException;

	/**
	 * Consumes a number and returns it as double.
	 */
	double nextDouble() throws IOException;

	/**
	 * Consumes a number and returns it as short.
	 */
	short nextShort() throws IOException;

	/**
	 * Consumes a number and returns it as byte.
	 */
	byte nextByte() throws IOException;

	/**
	 * Skips the next value, including all nested elements of an object or array.
	 */
	void skipValue() throws IOException;

	/**
	 * Closes this reader and the underlying source.
	 */
	void close() throws IOException;
}
