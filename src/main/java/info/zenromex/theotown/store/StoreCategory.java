/*
 * Holds one store category parsed from a JSON object. Only title is required; id, text, img and
 * count are optional, and a missing id or count becomes 0.
 */
package info.zenromex.theotown.store;

import io.fenvatix.stapel2d.util.json.JSONException;
import io.fenvatix.stapel2d.util.json.JSONObject;

public class StoreCategory {
	private int categoryId;
	private String title, text, img;
	private int count;

	public StoreCategory(JSONObject src) throws JSONException {
		categoryId = src.optInt("id");
		title = src.getString("title");
		text = src.optString("text");
		img = src.optString("img");
		count = src.optInt("count", 0);
	}

	public int getCategoryId() {
		return categoryId;
	}

	public String getTitle() {
		return title;
	}

	public String getText() {
		return text;
	}

	public String getImg() {
		return img;
	}

	public int getCount() {
		return count;
	}
}
