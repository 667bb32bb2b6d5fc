package io.fenvatix.stapel2d.util.json;

import java.io.Closeable;
import java.io.IOException;

/**
 * Json writer is the common interface for writers of text or binary data.
 *
 */
public interface JsonWriter extends Closeable {
	/**
	 * Begins encoding a new array. Each call to this method must be paired with a
	 * call to {@link #endArray}.
	 * 
	 * @return this writer.
	 */
	 JsonWriter beginArray() throws IOException;

	/**
	 * Ends the current array.
	 * 
	 * @return this writer.
	 */
	 JsonWriter endArray() throws IOException;

	/**
	 * Begins encoding a new object. Each call to this method must be paired with a
	 * call to {@link #endObject}.
	 * 
	 * @return this writer.
	 */
	 JsonWriter beginObject() throws IOException;

	/**
	 * Ends the current object.
	 * 
	 * @return this writer.
	 */
	 JsonWriter endObject() throws IOException;

	/**
	 * Encodes the property name.
	 * 
	 * @param name
	 *          the name of the forthcoming value. May not be null.
	 * @return this writer.
	 */
	 JsonWriter name(String name) throws IOException;

	/**
	 * Encodes the value.
	 * 
	 * @param value
	 *          the literal string value, or null to encode a null literal.
	 * @return this writer.
	 */
	 JsonWriter value(String value) throws IOException;

	/**
	 * Encodes {@code null}.
	 * 
	 * @return this writer.
	 */
	 JsonWriter nullValue() throws IOException;

	/**
	 * Encodes {@code value}.
	 * 
	 * @param value
	 *          true of false value.
	 * @return this writer.
	 */
	 JsonWriter value(boolean value) throws IOException;

	/**
	 * Encodes {@code value}.
	 * 
	 * @param value
	 *          a finite value. May not be {@link Float#isNaN() NaNs} or
	 *          {@link Float#isInfinite() infinities}.
	 * @return this writer.
	 */
	 JsonWriter value(float value) throws IOException;

	/**
	 * Encodes {@code value}.
	 * 
	 * @return this writer.
	 */
	 JsonWriter value(long value) throws IOException;

	/**
	 * Encodes {@code value}.
	 * 
	 * @return this writer.
	 */
	 JsonWriter value(int value) throws IOException;

	/**
	 * Encodes {@code value}.
	 * 
	 * @param value
	 *          a finite value. May not be {@link Double#isNaN() NaNs} or
	 *          {@link Double#isInfinite() infinities}.
	 * @return this writer.
	 */
	 JsonWriter value(double value) throws IOException;

	/**
	 * Encodes {@code value}.
	 * 
	 * @return this writer.
	 */
	 JsonWriter value(short value) throws IOException;

	/**
	 * Encodes {@code value}.
	 * 
	 * @return this writer.
	 */
	 JsonWriter value(byte value) throws IOException;

	/**
	 * Ensures all buffered data is written to the underlying stream and
	 * flushes that stream.
	 */
	 void flush() throws IOException;

	/**
	 * Flushes and closes this writer and the underlying stream.
	 * 
	 * @throws IOException
	 *           if the JSON document is incomplete or the underlying stream
	 *           cannot be closed.
	 */
	 void close() throws IOException;
}
