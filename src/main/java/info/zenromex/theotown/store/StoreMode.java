/*
 * Lists the store's view modes and the tag each one uses. PREV_INSTALLED uses the same "installed"
 * tag as INSTALLED.
 */
package info.zenromex.theotown.store;

enum StoreMode {
	EXPLORE("explore"), INSTALLED("installed"), FEATURED("featured"), CATEGORY("category"), USER(
			"user"), SEARCH("search"), NEW("new"), PREV_INSTALLED("installed");
	private String tag;

	private StoreMode(String tag) {
		this.tag = tag;
	}

	public String getTag() {
		return tag;
	}
}
