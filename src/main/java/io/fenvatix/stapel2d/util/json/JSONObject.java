package io.fenvatix.stapel2d.util.json;

import java.util.Iterator;

/**
 * A JSON object: name/value pairs in insertion order, backed by Android's
 * {@link org.json.JSONObject}. Nested objects and arrays are returned as views over
 * the same backing data, so changes through them are seen in this object.
 */
public class JSONObject {
	/**
	 * The backing object.
	 */
	final org.json.JSONObject delegate;

	/**
	 * A call into org.json that may fail.
	 */
	interface Call<T> {
		T run() throws org.json.JSONException;
	}

	/**
	 * Runs {@code call}, rethrowing org.json's exception as the engine's own.
	 */
	static <T> T call(Call<T> call) throws JSONException {
		try {
			return call.run();
		} catch (org.json.JSONException e) {
			// Only the message is carried over.
			throw new JSONException(e.getMessage());
		}
	}

	/**
	 * Wraps org.json objects and arrays in the engine types; other values pass as they are.
	 */
	static Object wrap(Object value) {
		// A new wrapper each time, so identity comparisons between reads fail even though the data
		// is shared.
		if (value instanceof org.json.JSONObject) {
			return new JSONObject((org.json.JSONObject) value);
		}
		if (value instanceof org.json.JSONArray) {
			return new JSONArray((org.json.JSONArray) value);
		}
		return value;
	}

	/**
	 * Hands engine objects and arrays on as their backing org.json values.
	 */
	static Object unwrap(Object value) {
		if (value instanceof JSONObject) {
			// Nesting shares the value: later changes to it show in the containing object.
			return ((JSONObject) value).delegate;
		}
		if (value instanceof JSONArray) {
			return ((JSONArray) value).delegate;
		}
		return value;
	}

	/**
	 * Wraps without copying; package-private so only these classes build views.
	 */
	JSONObject(org.json.JSONObject delegate) {
		this.delegate = delegate;
	}

	/**
	 * Creates an empty object.
	 */
	public JSONObject() {
		this(new org.json.JSONObject());
	}

	/**
	 * Parses an object from JSON text.
	 */
	public JSONObject(String json) throws JSONException {
		this(call(() -> new org.json.JSONObject(json)));
	}

	public boolean has(String name) {
		return delegate.has(name);
	}

	public Object get(String name) throws JSONException {
		// An absent name throws JSONException; opt returns null instead.
		return wrap(call(() -> delegate.get(name)));
	}

	public Object opt(String name) {
		return wrap(delegate.opt(name));
	}

	public String getString(String name) throws JSONException {
		return call(() -> delegate.getString(name));
	}

	public JSONObject getJSONObject(String name) throws JSONException {
		// Throws if the value is missing or not an object.
		return new JSONObject(call(() -> delegate.getJSONObject(name)));
	}

	public int getInt(String name) throws JSONException {
		return call(() -> delegate.getInt(name));
	}

	public long getLong(String name) throws JSONException {
		return call(() -> delegate.getLong(name));
	}

	public double getDouble(String name) throws JSONException {
		return call(() -> delegate.getDouble(name));
	}

	public boolean getBoolean(String name) throws JSONException {
		return call(() -> delegate.getBoolean(name));
	}

	public JSONArray getJSONArray(String name) throws JSONException {
		return new JSONArray(call(() -> delegate.getJSONArray(name)));
	}

	public boolean optBoolean(String name) {
		return delegate.optBoolean(name);
	}

	public boolean optBoolean(String name, boolean fallback) {
		return delegate.optBoolean(name, fallback);
	}

	public int optInt(String name) {
		return delegate.optInt(name);
	}

	public int optInt(String name, int fallback) {
		return delegate.optInt(name, fallback);
	}

	public long optLong(String name) {
		return delegate.optLong(name);
	}

	public long optLong(String name, long fallback) {
		return delegate.optLong(name, fallback);
	}

	public double optDouble(String name) {
		return delegate.optDouble(name);
	}

	public double optDouble(String name, double fallback) {
		return delegate.optDouble(name, fallback);
	}

	/**
	 * Returns the value as string, or "" if there is none.
	 */
	public String optString(String name) {
		return delegate.optString(name);
	}

	public String optString(String name, String fallback) {
		return delegate.optString(name, fallback);
	}

	public JSONArray optJSONArray(String name) {
		return (JSONArray) wrap(delegate.optJSONArray(name));
	}

	public JSONObject optJSONObject(String name) {
		return (JSONObject) wrap(delegate.optJSONObject(name));
	}

	public JSONObject put(String name, boolean value) throws JSONException {
		call(() -> delegate.put(name, value));
		return this;
	}

	public JSONObject put(String name, int value) throws JSONException {
		call(() -> delegate.put(name, value));
		return this;
	}

	public JSONObject put(String name, long value) throws JSONException {
		call(() -> delegate.put(name, value));
		return this;
	}

	public JSONObject put(String name, double value) throws JSONException {
		// Android's org.json rejects NaN and infinite values with JSONException.
		call(() -> delegate.put(name, value));
		return this;
	}

	/**
	 * Stores the value under the name; a null value removes the name.
	 */
	public JSONObject put(String name, Object value) throws JSONException {
		// Engine objects are unwrapped first, so the backing data is shared rather than copied.
		call(() -> delegate.put(name, unwrap(value)));
		return this;
	}

	public Object remove(String name) {
		// Returns the removed value wrapped, or null if the name was absent.
		return wrap(delegate.remove(name));
	}

	/**
	 * Returns the names in insertion order.
	 */
	@SuppressWarnings("unchecked")
	public Iterator<String> keys() {
		return delegate.keys();
	}

	/**
	 * Returns the names as array, or null if this object is empty.
	 */
	public JSONArray names() {
		return (JSONArray) wrap(delegate.names());
	}

	@Override
	public String toString() {
		return delegate.toString();
	}

	/**
	 * Returns the JSON text indented by {@code indent} spaces per level.
	 */
	public String toString(int indent) throws JSONException {
		return call(() -> delegate.toString(indent));
	}
}
