/*
 * Parses a JSON text, reads it through typed getters and opt defaults, and edits nested objects
 * and arrays through the wrappers the root hands out. It then checks that serializing and parsing
 * again keeps every value, including a number past int range.
 */
package io.fenvatix.stapel2d.util.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class JSONObjectTest {

	@Test
	public void roundTripsTextThroughWrappers() throws JSONException {
		JSONObject root = new JSONObject("{\"name\":\"town\",\"size\":64,\"big\":5000000000,"
				+ "\"rate\":0.5,\"cfg\":{\"on\":true,\"type\":\"x\"},\"list\":[1,\"two\",{\"k\":3}]}");

		assertEquals("town", root.getString("name"));
		assertEquals(64, root.getInt("size"));
		// 5000000000 is past int range, so it has to come back whole as a long.
		assertEquals(5000000000L, root.optLong("big"));
		assertEquals(0.5, root.optDouble("rate"), 0);
		// A missing key gives an empty string from optString instead of an exception.
		assertEquals("", root.optString("missing"));
		assertTrue(root.get("cfg") instanceof JSONObject);

		JSONArray list = root.getJSONArray("list");
		assertEquals(3, list.length());
		assertEquals(1, list.getInt(0));
		assertEquals("two", list.optString(1));
		assertTrue(list.get(2) instanceof JSONObject);
		assertEquals(3, list.optJSONObject(2).optInt("k"));

		// Changes through a nested wrapper are seen in the parent
		JSONObject cfg = root.optJSONObject("cfg");
		// The edits go through the wrapper returned for cfg, and the asserts below read them back
		// through root.
		cfg.remove("type");
		cfg.put("level", 2);
		list.put(new JSONObject().put("added", true));
		assertFalse(root.getJSONObject("cfg").has("type"));
		assertEquals(2, root.getJSONObject("cfg").getInt("level"));

		JSONObject copy = new JSONObject(root.toString());
		assertEquals(2, copy.getJSONObject("cfg").getInt("level"));
		assertTrue(copy.getJSONObject("cfg").getBoolean("on"));
		assertTrue(copy.getJSONArray("list").getJSONObject(3).optBoolean("added"));
		assertEquals(5000000000L, copy.getLong("big"));
		// Equal text after the round trip shows that serializing the reparsed copy gives the same
		// output.
		assertEquals(root.toString(), copy.toString());
	}
}
