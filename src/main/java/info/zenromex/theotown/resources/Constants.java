/*
 * Holds shared constants for tiles, GUI layout, animation and day timing, the calendar,
 * directories and size limits, plus a few mutable static flags and an idle-day duration read from
 * config.
 */
package info.zenromex.theotown.resources;

public class Constants {
	
	public static final int VERDÄCHTIG_DIAMONDS = 1;
	public static final int VERDÄCHTIG_HASH = 16;
	public static final int VERDÄCHTIG_PACKAGE = 100;
	public static final int VERDÄCHTIG_IAP = 200;
	
	public static final float HAPPINESS_UNHAPPY = 0.25f;
	
	public static final int TILE_WIDTH = 32;
	/**
	 * Tiles are twice as wide as they are tall: 32 by 16.
	 */
	public static final int TILE_HEIGHT = TILE_WIDTH/2;
	/**
	 * Levels are indexed 0 to 2, and BuildingPeopleCounter's three list placeholders rely on this
	 * count.
	 */
	public static final int LEVEL_COUNT = 3;
	
	public static final int MIN_SCREEN_WIDTH = 280;
	public static final int MIN_SCREEN_HEIGHT = 180;
	
	public static final int BUTTON_WIDTH = 30;
	public static final int BUTTON_HEIGHT = 30;
	/**
	 * With 30-wide buttons this is 30/30 - 1 = 0, so the sidebar is 30 + 1 + 0 = 31 wide and
	 * GUI_SPACING is 1.
	 */
	public static final int GUI_PADDING = BUTTON_WIDTH/30 - 1;
	public static final int SIDEBAR_WIDTH = BUTTON_WIDTH + 1 + GUI_PADDING*2;
	public static final int GUI_SPACING = BUTTON_WIDTH/30;
	public static final int STATUSBAR_HEIGHT = 20;
	public static final int PAGE_TITLE_HEIGHT = 34;
	public static final int PAGE_CONTROL_HEIGHT = 34;
	
	public static final int ANIMATION_SPEED = 200;
	public static final int WATER_ANIMATION_SPEED = 2000;
	public static final int SMOKE_ANIMATION_SPEED = 300;
	
	public static final int DAY_LENGTH_SLOW_SPEED = 8000;
	public static final int DAY_LENGTH_DEFAULT_SPEED = 2000;
	public static final int DAY_LENGTH_FAST_SPEED = 1000;
	public static final int DAY_LENGTH_FASTFAST_SPEED = 500;
	public static final int DAY_TIME_LENGTH_DAYS = 60;
	
	public static final int DAYS_A_WEEK = 7;
	public static final int DAYS_A_MONTH = 30;
	public static final int MONTHS_A_YEAR = 12;
	/**
	 * 30 days times 12 months gives a 360-day year.
	 */
	public static final int DAYS_A_YEAR = DAYS_A_MONTH*MONTHS_A_YEAR;
	public static final int TAP_DELAY = 800;
	
	public static final int TRANSPARENCY_NONE = 255;
	public static final int TRANSPARENCY_BUILDMODE = 255;
	public static final int TRANSPARENCY_ZONE = 64;
	
	public static final String DEFAULT_CHARS = " ABCDEFGHIJKLMNOPQRSTUVWXYZÄÖÜ0123456789.,!?:;-=+/*_&()€@abcdefghijklmnopqrstuvwxyzäöüß#'%<>{}[]$\\\"";
	public static final char CHAR_DIAMOND = '\u058D';
	public static final char CHAR_THEON = 'Ͳ';
	
	public static final String THEOTOWN_DIR = "TheoTown";
	public static final String MAPS_DIR = "maps";
	public static final String LOCAL_MAPS_DIR = ".maps";
	public static final String REGIONS_DIR = "regions";
	public static final String PLUGIN_DIR = "plugins";
	public static final String SCRIPTING_DIR = "scripting";
	public static final String CITY_EXT = ".city";
	public static final String BACKUP_EXT = ".backup";
	
	/**
	 * BuildingPeopleCounter allocates one people counter for each width from 1 to 16.
	 */
	public static final int MAX_BUILDING_SIZE = 16;
	public static final int MAX_BUILDING_HEIGHT = 128;
	public static final int MAX_ZONE_SIZE = 10;
	public static final String DEFAULT_MAYOR = "";
	
	public static final int TERRAIN_HEIGHT_STEP = 12;
	public static final int MIN_TERRAIN_HEIGHT = 0;
	public static final int MAX_TERRAIN_HEIGHT = 15;
	
	public static long MS_PER_IDLE_DAY() {
		// Read from the "construction" config on every call, so config updates take effect at
		// once; defaults to 80,000 ms when the key is missing.
		return Resources.getSpecificConfig("construction").optLong("idle day ms", 80000);
	}
	
	/**
	 * These are non-final, so other code can assign them at runtime; NO_REQUIREMENTS starts false,
	 * and MAX_TEXTURE_SIZE and MAX_TEXTURE_UNITS start at 0 as Java defaults.
	 */
	public static int MAX_TEXTURE_SIZE;
	public static int MAX_TEXTURE_UNITS;
	public static int VERDÄCHTIG = 0;
	public static boolean PCAP_SUPPORTED = false;
	public static boolean NO_REQUIREMENTS;
}
