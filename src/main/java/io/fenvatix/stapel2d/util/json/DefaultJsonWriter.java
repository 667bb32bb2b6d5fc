/*
 * Writes JSON text through Gson's streaming writer. Each call is handed on unchanged and returns
 * this, so calls chain, as in writer.beginObject().name("a").value(1).endObject(). Gson checks the
 * structure, so names may only appear inside objects and every begin needs its matching end.
 */
package io.fenvatix.stapel2d.util.json;

import java.io.IOException;
import java.io.Writer;

/**
 * Writes JSON text by handing every call on to Gson's streaming writer.
 */
public class DefaultJsonWriter implements JsonWriter {
	private final com.google.gson.stream.JsonWriter out;

	/**
	 * Creates a new instance that writes JSON text to {@code writer}.
	 */
	public DefaultJsonWriter(Writer writer) {
		out = new com.google.gson.stream.JsonWriter(writer);
	}

	@Override
	public DefaultJsonWriter beginArray() throws IOException {
		out.beginArray();
		return this;
	}

	@Override
	public DefaultJsonWriter endArray() throws IOException {
		out.endArray();
		return this;
	}

	@Override
	public DefaultJsonWriter beginObject() throws IOException {
		out.beginObject();
		return this;
	}

	@Override
	public DefaultJsonWriter endObject() throws IOException {
		out.endObject();
		return this;
	}

	@Override
	public DefaultJsonWriter name(String name) throws IOException {
		out.name(name);
		return this;
	}

	@Override
	public DefaultJsonWriter value(String value) throws IOException {
		out.value(value);
		return this;
	}

	@Override
	public DefaultJsonWriter nullValue() throws IOException {
		out.nullValue();
		return this;
	}

	@Override
	public DefaultJsonWriter value(boolean value) throws IOException {
		out.value(value);
		return this;
	}

	@Override
	public DefaultJsonWriter value(float value) throws IOException {
		out.value(value);
		return this;
	}

	@Override
	public DefaultJsonWriter value(long value) throws IOException {
		out.value(value);
		return this;
	}

	/**
	 * The cast picks Gson's long overload, so 7 is written as the integer literal 7 and not as a
	 * floating-point number; the short and byte overloads below do the same.
	 */
	@Override
	public DefaultJsonWriter value(int value) throws IOException {
		out.value((long) value);
		return this;
	}

	@Override
	public DefaultJsonWriter value(double value) throws IOException {
		out.value(value);
		return this;
	}

	@Override
	public DefaultJsonWriter value(short value) throws IOException {
		out.value((long) value);
		return this;
	}

	@Override
	public DefaultJsonWriter value(byte value) throws IOException {
		out.value((long) value);
		return this;
	}

	/**
	 * Pushes the written text through to the target writer, which is needed before reading a
	 * StringWriter's contents.
	 */
	@Override
	public void flush() throws IOException {
		out.flush();
	}

	/**
	 * Gson's close also closes the target writer, and it throws an IOException if an array or
	 * object is still open.
	 */
	@Override
	public void close() throws IOException {
		out.close();
	}
}
