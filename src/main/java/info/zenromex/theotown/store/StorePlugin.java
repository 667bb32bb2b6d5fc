/*
 * Describes a store plugin, built either from a local ManagedPluginFile or from a store JSON
 * object. The file constructor copies what the header holds and fills the store-only fields with
 * placeholders: empty image, thumbnail and hash strings, zero for rating sum and price, and -1 for
 * rating count and downloads. The JSON constructor requires every key except featured. The two
 * setters let rating sum and rating count change after construction.
 */
package info.zenromex.theotown.store;

import io.fenvatix.stapel2d.drawing.Color;
import io.fenvatix.stapel2d.util.json.JSONException;
import io.fenvatix.stapel2d.util.json.JSONObject;

public class StorePlugin {
	private int pluginId, revisionId, version;
	private String title, description;
	private int authorId;
	private String img, imgThumb, hash;
	private long size;
	private int ratingSum, ratingCount, downloads;
	private long lastUpdate;
	private String author;
	private Color authorColor;
	private int price;
	private boolean featured;

	public StorePlugin(ManagedPluginFile mpf) {
		pluginId = mpf.getPluginId();
		revisionId = mpf.getRevisionId();
		version = mpf.getVersion();
		title = mpf.getTitle();
		description = mpf.getText();
		authorId = mpf.getAuthorId();
		img = "";
		imgThumb = "";
		hash = "";
		// Size is the local file length, measured when the header was parsed.
		size = mpf.getFileSize();
		ratingSum = 0;
		// -1 keeps these fields apart from a real count of zero, which a JSON entry can carry.
		ratingCount = -1;
		downloads = -1;
		lastUpdate = mpf.getLastUpdate();

		author = mpf.getAuthor();
		authorColor = mpf.getAuthorColor();
		price = 0;
		featured = false;
	}

	public StorePlugin(JSONObject src) throws JSONException {
		pluginId = src.getInt("plugin_id");
		revisionId = src.getInt("revision_id");
		version = src.getInt("version");
		title = src.getString("title");
		description = src.getString("description");
		authorId = src.getInt("author_id");
		img = src.getString("img");
		imgThumb = src.getString("img_thumb");
		hash = src.getString("hash");
		size = src.getLong("size");
		ratingSum = src.getInt("rating_sum");
		ratingCount = src.getInt("rating_count");
		downloads = src.getInt("downloads");
		lastUpdate = src.getLong("last_update");

		author = src.getString("author_name");
		// author_color is a hex string parsed as base 16, so "ff8000" gives 16744448. A value that
		// is not hex throws NumberFormatException.
		authorColor = Color.fromRGB(Integer.parseInt(src.getString("author_color"), 16));
		price = src.getInt("price");

		// featured is optional and becomes false when the key is missing.
		featured = src.optBoolean("featured");
	}

	public int getPrice() {
		return price;
	}

	public int getPluginId() {
		return pluginId;
	}

	public int getRevisionId() {
		return revisionId;
	}

	public int getVersion() {
		return version;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	public int getAuthorId() {
		return authorId;
	}

	public String getImg() {
		return img;
	}

	public String getImgThumb() {
		return imgThumb;
	}

	public String getHash() {
		return hash;
	}

	public long getSize() {
		return size;
	}

	public int getRatingSum() {
		return ratingSum;
	}

	public int getRatingCount() {
		return ratingCount;
	}

	public int getDownloads() {
		return downloads;
	}

	public long getLastUpdate() {
		return lastUpdate;
	}

	public String getAuthor()
	{
		return author;
	}

	public Color getAuthorColor() {
		return authorColor;
	}

	public boolean isFeatured() {
		return featured;
	}

	public void setRatingSum(int ratingSum) {
		this.ratingSum = ratingSum;
	}

	public void setRatingCount(int ratingCount) {
		this.ratingCount = ratingCount;
	}
}
