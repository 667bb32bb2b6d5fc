package io.fenvatix.stapel2d.util.json;

import java.util.Collection;

import static io.fenvatix.stapel2d.util.json.JSONObject.call;
import static io.fenvatix.stapel2d.util.json.JSONObject.unwrap;
import static io.fenvatix.stapel2d.util.json.JSONObject.wrap;

/**
 * A JSON array backed by Android's {@link org.json.JSONArray}. Nested objects and
 * arrays are returned as views over the same backing data.
 */
public class JSONArray {
	/**
	 * The backing array.
	 */
	final org.json.JSONArray delegate;

	/**
	 * Shares the backing array; no copy is made.
	 */
	JSONArray(org.json.JSONArray delegate) {
		this.delegate = delegate;
	}

	/**
	 * Creates an empty array.
	 */
	public JSONArray() {
		this(new org.json.JSONArray());
	}

	/**
	 * Parses an array from JSON text.
	 */
	public JSONArray(String json) throws JSONException {
		// org.json's checked exception arrives as the engine's JSONException.
		this(call(() -> new org.json.JSONArray(json)));
	}

	/**
	 * Creates an array holding the values of {@code values}.
	 */
	public JSONArray(Collection<?> values) {
		this();
		for (Object value : values) {
			// Goes through put(Object), so engine objects and arrays are stored as their backing
			// values.
			put(value);
		}
	}

	public int length() {
		return delegate.length();
	}

	public Object get(int index) throws JSONException {
		// Each call makes a new wrapper, so two reads give different objects over the same data.
		return wrap(call(() -> delegate.get(index)));
	}

	public boolean isNull(int index) {
		return delegate.isNull(index);
	}

	public int getInt(int index) throws JSONException {
		return call(() -> delegate.getInt(index));
	}

	public String getString(int index) throws JSONException {
		return call(() -> delegate.getString(index));
	}

	public double getDouble(int index) throws JSONException {
		return call(() -> delegate.getDouble(index));
	}

	public JSONObject getJSONObject(int index) throws JSONException {
		// A view: changes made through it show in this array.
		return new JSONObject(call(() -> delegate.getJSONObject(index)));
	}

	public JSONArray getJSONArray(int index) throws JSONException {
		return new JSONArray(call(() -> delegate.getJSONArray(index)));
	}

	public boolean optBoolean(int index) {
		return delegate.optBoolean(index);
	}

	public int optInt(int index) {
		return delegate.optInt(index);
	}

	public double optDouble(int index) {
		return delegate.optDouble(index);
	}

	public long optLong(int index) {
		return delegate.optLong(index);
	}

	public long optLong(int index, long fallback) {
		return delegate.optLong(index, fallback);
	}

	/**
	 * Returns the value as string, or "" if there is none.
	 */
	public String optString(int index) {
		return delegate.optString(index);
	}

	public String optString(int index, String fallback) {
		return delegate.optString(index, fallback);
	}

	public JSONObject optJSONObject(int index) {
		// Null when the slot is missing or not an object, since wrap passes null on.
		return (JSONObject) wrap(delegate.optJSONObject(index));
	}

	public JSONArray optJSONArray(int index) {
		return (JSONArray) wrap(delegate.optJSONArray(index));
	}

	/**
	 * Appends the value.
	 */
	public JSONArray put(Object value) {
		// Unwrapping stores the backing org.json value, so this array and the passed one share
		// data.
		delegate.put(unwrap(value));
		return this;
	}

	/**
	 * Appends the value.
	 */
	public JSONArray put(int value) {
		delegate.put(value);
		return this;
	}

	@Override
	public String toString() {
		return delegate.toString();
	}

	/**
	 * Returns the JSON text indented by {@code indent} spaces per level.
	 */
	public String toString(int indent) throws JSONException {
		// Android's org.json declares JSONException here.
		return call(() -> delegate.toString(indent));
	}
}
