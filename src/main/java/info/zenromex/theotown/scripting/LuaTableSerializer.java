/*
 * Converts between LuaJ tables and JSON, either as in-memory JSONObject and JSONArray trees or as
 * streamed JsonWriter and JsonReader tokens. Serializing walks the table's keys, maps each value
 * by its Lua type and recurses into nested tables. Deserializing walks JSON members, maps each
 * Java or token type to a Lua value and recurses into nested objects and arrays. The two
 * directions are not symmetric: serialization only ever produces objects, while the tree
 * deserializer also accepts arrays and turns them into positional Lua tables.
 */
package info.zenromex.theotown.scripting;

import io.fenvatix.stapel2d.util.json.JSONArray;
import io.fenvatix.stapel2d.util.json.JSONException;
import io.fenvatix.stapel2d.util.json.JSONObject;
import io.fenvatix.stapel2d.util.json.JsonReader;
import io.fenvatix.stapel2d.util.json.JsonWriter;

import java.io.IOException;
import java.util.Iterator;

import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;

public class LuaTableSerializer
{
	/**
	 * Builds a JSONObject from a Lua table. LuaJ's isstring is also true for number keys, so
	 * array-style entries are written under their string form, e.g. key 1 becomes "1". Values that
	 * match no branch, such as functions, are left out.
	 */
	public static JSONObject serialize(LuaTable table) throws JSONException
	{
		JSONObject obj = new JSONObject();

		LuaValue[] keys = table.keys();
		for (int i = 0; i < keys.length; i++)
		{
			LuaValue key = keys[i];
			if (key.isstring())
			{
				String name = key.toString();
				LuaValue value = table.get(key);

				// Order matters here: integral values are tried as int and then long before the
				// double fallback, so 3 goes through toint and 2.5 through checkdouble. The string
				// test comes after the numeric ones, so numbers keep their JSON number type.
				if (value.isnil()) obj.put(name, null);
				else if (value.isboolean()) obj.put(name, value.checkboolean());
				else if (value.isint()) obj.put(name, value.toint());
				else if (value.islong()) obj.put(name, value.checklong());
				else if (value.isnumber()) obj.put(name, value.checkdouble());
				else if (value.isstring()) obj.put(name, value.toString());
				else if (value.istable()) obj.put(name, serialize(value.checktable()));
			}
		}

		return obj;
	}

	/**
	 * Turns a JSON array into a Lua table, converting each element by its Java type and recursing
	 * into nested objects and arrays. Any element of another type is stored as its toString text.
	 */
	public static LuaTable deserialize(JSONArray src) throws JSONException
	{
		LuaTable table = LuaValue.tableOf();

		for (int i = 0; i < src.length(); i++)
		{
			Object value = src.get(i);

			if (value == null) table.insert(0, LuaValue.NIL);
			else if (value instanceof JSONObject) table.insert(0, deserialize((JSONObject) value));
			else if (value instanceof JSONArray) table.insert(0, deserialize((JSONArray) value));
			else if (value instanceof Boolean) table.insert(0, LuaValue.valueOf(((Boolean) value).booleanValue()));
			else if (value instanceof Short) table.insert(0, LuaValue.valueOf(((Short) value).shortValue()));
			else if (value instanceof Integer) table.insert(0, LuaValue.valueOf(((Integer) value).intValue()));
			else if (value instanceof Long) table.insert(0, LuaValue.valueOf(((Long) value).longValue()));
			else if (value instanceof Float) table.insert(0, LuaValue.valueOf(((Float) value).floatValue()));
			else if (value instanceof Double) table.insert(0, LuaValue.valueOf(((Double) value).doubleValue()));
			else table.insert(0, LuaValue.valueOf(value.toString()));
		}

		return table;
	}

	/**
	 * Turns a JSON object into a Lua table keyed by member name, using the same type mapping as
	 * the array form. A JSON null is set as NIL, which in Lua leaves no entry for that key.
	 */
	public static LuaTable deserialize(JSONObject src) throws JSONException
	{
		LuaTable table = LuaValue.tableOf();
		Iterator<String> it = src.keys();
		while (it.hasNext())
		{
			String key = it.next();
			Object value = src.get(key);

			if (value == null) table.set(key, LuaValue.NIL);
			else if (value instanceof JSONObject) table.set(key, deserialize((JSONObject) value));
			else if (value instanceof JSONArray) table.set(key, deserialize((JSONArray) value));
			else if (value instanceof Boolean) table.set(key, LuaValue.valueOf(((Boolean) value).booleanValue()));
			else if (value instanceof Short) table.set(key, LuaValue.valueOf(((Short) value).shortValue()));
			else if (value instanceof Integer) table.set(key, LuaValue.valueOf(((Integer) value).intValue()));
			else if (value instanceof Long) table.set(key, LuaValue.valueOf(((Long) value).longValue()));
			else if (value instanceof Float) table.set(key, LuaValue.valueOf(((Float) value).floatValue()));
			else if (value instanceof Double) table.set(key, LuaValue.valueOf(((Double) value).doubleValue()));
			else table.set(key, value.toString());
		}

		return table;
	}

	/**
	 * Streams a Lua table as a JSON object. The filter lets strings, tables and booleans through,
	 * and numbers too, because LuaJ reports numbers as strings. Nil, functions and other types are
	 * skipped before any name is written, so no name is emitted without a value.
	 */
	public static void serialize(LuaTable table, JsonWriter dst) throws IOException
	{
		dst.beginObject();

		LuaValue[] keys = table.keys();
		for (int i = 0; i < keys.length; i++)
		{
			LuaValue key = keys[i];
			if (key.isstring())
			{
				LuaValue value = table.get(key);
				if (!value.isstring() && !value.istable() && !value.isboolean()) continue;

				dst.name(key.toString());
				// Because the numeric tests come before the string test, a number that passed the
				// filter is still written as a JSON number. Whatever reaches the final branch is a
				// table and is written as a nested object.
				if (value.isnil()) dst.nullValue();
				else if (value.isboolean()) dst.value(value.checkboolean());
				else if (value.isint()) dst.value(value.toint());
				else if (value.islong()) dst.value(value.checklong());
				else if (value.isnumber()) dst.value(value.checkdouble());
				else if (value.isstring()) dst.value(value.toString());
				else serialize(value.checktable(), dst);
			}
		}

		dst.endObject();
	}

	/**
	 * Reads one JSON object into a Lua table. The reader must be positioned at the start of an
	 * object, and the whole object is consumed, up to and including its end.
	 */
	public static LuaTable deserialize(JsonReader src) throws IOException
	{
		src.beginObject();

		LuaTable table = LuaTable.tableOf();

		while (src.hasNext())
		{
			String name = src.nextName();

			// Dispatch on the type code of the next token
			switch (src.peek())
			{
				// The recursive call opens its own object, so this code leads to a nested table.
				case 3:
					table.set(name, deserialize(src));
					break;
				// Each remaining group of codes is read with the reader method its branch calls; a
				// code listed nowhere falls to the default and is read as a string.
				case 6:
					table.set(name, src.nextString());
					break;
				case 7:
				case 16:
					table.set(name, src.nextDouble());
					break;
				case 8:
				case 14:
				case 15:
					table.set(name, src.nextInt());
					break;
				case 9:
					table.set(name, src.nextLong());
					break;
				case 11:
				case 17:
				case 18:
					table.set(name, LuaValue.valueOf(src.nextBoolean()));
					break;
				// The null token must still be consumed before reading the next name; setting NIL
				// then leaves no entry for this name.
				case 12:
					src.nextNull();
					table.set(name, LuaValue.NIL);
					break;
				default:
					table.set(name, src.nextString());
			}
		}

		src.endObject();
		return table;
	}
}
