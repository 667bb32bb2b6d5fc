package info.zenromex.theotown.map;

import info.zenromex.theotown.resources.Resources;

/**
 * The size of the city
 * 
 */
public enum MapSize {
	/**
	 * 32x32 tiles
	 */
	SMALL(2053, 32, 32) {
		@Override
		public int getIcon() {
			return Resources.ICON_SMALL_MAP;
		}
	},
	/**
	 * 64x64 tiles
	 */
	MIDDLE(2043, 64, 64) {
		@Override
		public int getIcon() {
			return Resources.ICON_MIDDLE_MAP;
		}
	},
	/**
	 * 128x128 tiles
	 */
	BIG(735, 128, 128) {
		@Override
		public int getIcon() {
			return Resources.ICON_BIG_MAP;
		}
	},
	/**
	 * 256x256 tiles
	 */
	BIGBIG(1492, 256, 256) {
		@Override
		public int getIcon() {
			return Resources.ICON_HUGE_MAP;
		}
	},
	/**
	 * 384x384 tiles
	 */
	BIGBIGEXTRA(872, 384, 384) {
		@Override
		public int getIcon() {
			return Resources.ICON_RELIGION;
		}
	},
	/**
	 * 512x512 tiles
	 */
	BIGBIGBIG(1758, 512, 512) {
		@Override
		public int getIcon() {
			return Resources.ICON_REGION;
		}
	},
	/**
	 * Custom size
	 */
	OTHER(801, 0, 0) {
		@Override
		public int getIcon() {
			return Resources.ICON_CANCEL;
		}
	};

	private int locaId;
	private int width, height;

	/**
	 * OTHER uses 0x0 as a placeholder; its real size lives outside this enum.
	 */
	MapSize(int locaId, int width, int height) {
		this.locaId = locaId;
		this.width = width;
		this.height = height;
	}

	/**
	 * Returns the map size with this side length, or "other" if no map size
	 * with the size x size is defined
	 * 
	 * @param width
	 *            width of map
	 * @param height
	 *            height of the map
	 * @return map size
	 */
	public static MapSize fromSize(int width, int height) {
		// Only square sizes can match a named size; any non-square size returns OTHER.
		MapSize ret = OTHER;
		if (width != height)
			return ret;
		// Searches in declaration order, so fromSize(0,0) returns OTHER, because OTHER's width is
		// 0 and no earlier constant matches.
		for (MapSize s : values()) {
			if (s.width == width) {
				ret = s;
				break;
			}
		}
		return ret;
	}

	/**
	 * Returns the Id to the localisation of the name
	 * 
	 * @return localisation id
	 */
	public int getLocalizationId() {
		return locaId;
	}

	/**
	 * Returns the width of the city with this size
	 * 
	 * @return side length
	 */
	public int getWidth() {
		return width;
	}

	/**
	 * Returns the height of the city with this size
	 * 
	 * @return side length
	 */
	public int getHeight() {
		return height;
	}

	/**
	 * Returns the icon id of the city size
	 * 
	 * @return icon id
	 */
	public abstract int getIcon();

}
