/*
 * Holds the game's loaded graphics, UI skin, shader, config JSON and many integer ids for icons,
 * frames, nine-patches, people, logos and sounds as static fields that the rest of the program
 * reads directly. It also resolves the app's storage folders from TheoTown's directory constants,
 * builds the ordered list of localization patches and rescales the skin's fonts. Nothing here
 * loads these values; callers must fill CONFIG before getEffectiveLocalizationPatches and skin
 * before applyFontScaling, or those methods fail on null.
 */
package info.zenromex.theotown.resources;

import info.zenromex.theotown.crossplatform.TheoTown;
import info.zenromex.theotown.util.FontFactory;
import info.zenromex.theotown.util.RandomUtil;

import io.fenvatix.stapel2d.drawing.Color;
import io.fenvatix.stapel2d.drawing.Image;
import io.fenvatix.stapel2d.drawing.Shader;
import io.fenvatix.stapel2d.drawing.Texture;
import io.fenvatix.stapel2d.gui.Skin;
import io.fenvatix.stapel2d.util.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public final class Resources {

	public static Texture TEXTURE_WORLD;
	public static Image IMAGE_WORLD;

	/**
	 * Both mode flags are plain public switches; this class never reads or sets them.
	 */
	public static boolean SINGLE_TEXTURE_MODE;
	public static boolean HUGE_TEXTURE_MODE;

	public static Skin skin;

	public static Shader SHADER_BLITTING_DEFAULT;

	public static int ICON_BUILD;
	public static int ICON_RESIDENTIAL, ICON_COMMERCIAL, ICON_INDUSTRIAL, ICON_RESIDENTIAL_LVL2, ICON_COMMERCIAL_LVL2, ICON_INDUSTRIAL_LVL2, ICON_FARM, ICON_HARBOR;
	public static int ICON_OK, ICON_CANCEL, ICON_REMOVE, ICON_ROAD, ICON_ROAD_SMALL, ICON_PARK, ICON_PUBLIC, ICON_LOAD, ICON_SAVE, ICON_MAP, ICON_PAUSE, ICON_PLAY, ICON_PLAYFAST, ICON_CLOSE,
	ICON_BUS_TRANSPORT, ICON_SETTINGS, ICON_MENU, ICON_FORWARD, ICON_BACKWARD, ICON_RESET, ICON_RANDOM, ICON_WIZARD, ICON_WATER, ICON_ENERGY, ICON_MEDIC, ICON_POLICE, ICON_FIREDEPARTMENT,
	ICON_EDUCATION, ICON_ZONES, ICON_CAMERA, ICON_TRASH, ICON_DEBUGINFO, ICON_AWARD, ICON_MUSIC, ICON_CITY, ICON_MONEY, ICON_INFO, ICON_PLAYFASTFAST, ICON_LOCATE, ICON_TERRAIN, ICON_LAND, ICON_RIVER;
	public static int ICON_TREE, ICON_TURN_RIGHT, ICON_TURN_LEFT, ICON_BUS_STOP, ICON_PIPE, ICON_WIRE, ICON_EYE;
	public static int ICON_REMOVE_ANY, ICON_REMOVE_PIPE, ICON_REMOVE_ZONE, ICON_REMOVE_TUNNEL, ICON_REMOVE_METRO_TUNNEL, ICON_REMOVE_UNDERGROUND_WIRE, ICON_REMOVE_ROAD_DECORATION;
	public static int ICON_UPGRADE;
	public static int ICON_SPORTS;
	public static int ICON_ALERT, ICON_CALL_FIREDEPARTMENT, ICON_CALL_POLICE, ICON_CALL_MEDIC;
	public static int ICON_SMALL_MAP, ICON_MIDDLE_MAP, ICON_BIG_MAP, ICON_HUGE_MAP;
	public static int ICON_GAMEMODE_EASY, ICON_GAMEMODE_MIDDLE, ICON_GAMEMODE_HARD, ICON_GAMEMODE_SANDBOX;
	public static int ICON_RELIGION;
	public static int ICON_CATASTROPHES, ICON_DISASTER_FIRE, ICON_DISASTER_METEOR, ICON_DISASTER_EARTHQUAKE, ICON_DISASTER_ILLNESS, ICON_DISASTER_FLOODING, ICON_DISASTER_GODZILLA, ICON_DISASTER_NUKE, ICON_DISASTER_TORNADO, ICON_DISASTER_RIOT, ICON_DISASTER_UFO;
	public static int ICON_NOISE;
	public static int ICON_POLLUTION;
	public static int ICON_PUBLICTRANSPORT;
	public static int ICON_LOAN, ICON_LOAN_TAKE, ICON_LOAD_PAYBACK;
	public static int ICON_UNTOUCHABLE;
	public static int ICON_LOCKED;
	public static int ICON_RATING;
	public static int ICON_EDUCATION_LOW, ICON_EDUCATION_HIGH;
	public static int ICON_DENSITY;
	public static int ICON_HAPPINESS;
	public static int ICON_LEVEL;
	public static int ICON_MAP_SCREENSHOT;
	public static int ICON_SAVE_AND_CLOSE;
	public static int ICON_PREVIOUS;
	public static int ICON_NEXT;
	public static int ICON_EDIT;
	public static int ICON_COPY;
	public static int ICON_TRAFFIC_LIGHTS_ON, ICON_TRAFFIC_LIGHTS_OFF;
	public static int ICON_WASTE_DISPOSAL;
	public static int ICON_DECORATION;
	public static int ICON_ROAD_DECORATION;
	public static int ICON_MILITARY;
	public static int ICON_RANK;
	public static int ICON_AUTOROAD;
	public static int ICON_PLUS, ICON_MINUS;
	public static int ICON_FEATURES;
	public static int ICON_AIRPORT;
	public static int ICON_ROAD_GROUND, ICON_ROAD_BRIDGE, ICON_ROAD_AIR, ICON_ROAD_UP, ICON_ROAD_DOWN;
	public static int ICON_STATISTICS;
	public static int ICON_RED_BUTTON;
	public static int ICON_ACHIEVEMENTS;
	public static int ICON_LEADERBOARDS;
	public static int ICON_DIAMOND, ICON_DIAMOND_SMALL;
	public static int ICON_PLAY_AD_VIDEO;
	public static int ICON_REGION;
	public static int ICON_UNLOCK;
	public static int ICON_CLOCK;
	public static int ICON_CLOCK_EMPTY;
	public static int ICON_ROCKETAIMTOOL;
	public static int ICON_REMOVE_UNDER, ICON_INHABITANTS, ICON_SIGN;
	public static int ICON_PLAYSLOW;
	public static int ICON_SINGLELANE;
	public static int ICON_NEIGHBORHOOD_COMMERCIAL;
	public static int ICON_ROADAUTOJOIN;
	public static int ICON_WEATHER_SUNNY;
	public static int ICON_WEATHER_RAINY;
	public static int ICON_WEATHER_LIGHTING;
	public static int ICON_CENTER;
	public static int ICON_WEATHER_FOG;
	public static int ICON_EYE_DROPPER;
	public static int ICON_WINTER, ICON_CHRISTMAS;
	public static int ICON_ROUTE;
	public static int ICON_PERFORMANCE;
	public static int ICON_DAILY_AWARD;
	public static int ICON_SHORT_BUILD_TIME;
	public static int ICON_HEART;
	public static int ICON_HALF_TUNNEL_PRICE;
	public static int ICON_LEVEL_UP;
	public static int ICON_LEVEL_DOWN;
	public static int ICON_NOTIFICATION;
	public static int ICON_MOVE_BUILDING;
	public static int ICON_LANDMARK;
	public static int ICON_BODY_DISPOSAL;
	public static int ICON_GOLDEN_PRESENT;
	public static int ICON_INFINITY;
	public static int ICON_HELP;
	public static int ICON_HILLS;
	public static int ICON_FOLLOW_CAR_TOOL;
	public static int ICON_UBER;

	public static int FRAME_RESIDENTIAL_ZONE, FRAME_COMMERCIAL_ZONE, FRAME_INDUSTRIAL_ZONE, FRAME_RESIDENTIAL_LVL2_ZONE, FRAME_COMMERCIAL_LVL2_ZONE, FRAME_INDUSTRIAL_LVL2_ZONE,
	FRAME_FARM_ZONE, FRAME_HARBOR_ZONE, FRAME_MILITARY_ZONE, FRAME_AIRPORT_ZONE, FRAME_OTHER_ZONE, FRAME_DESTROYED_ZONE;
	public static int FRAME_REMOVE_TILE, FRAME_BLANK_TILE, FRAME_CAUSTICS1, FRAME_TOOLMARK, FRAME_RECT, FRAME_CONSTRUCTION_TILE, FRAME_REGION_BORDER,
	FRAME_ZONE_NO_ROAD, FRAME_ZONE_UNHAPPY, FRAME_ZONE_NO_ENERGY, FRAME_ZONE_EMPTY, FRAME_ZONE_NO_WATER, FRAME_ZONE_NO_COAL, FRAME_ZONE_OVERLOADED,
	FRAME_ZONE_CRIME_GRAFFITI, FRAME_ZONE_CRIME_BURGLARY, FRAME_ZONE_CRIME_MURDER, FRAME_ZONE_CRIME_RIOT, FRAME_ZONE_ILLNESS, FRAME_ZONE_DEATH, FRAME_ZONE_GARBAGE;
	public static int FRAME_PEOPLE;
	public static int FRAME_LOGO_THEOTOWN, FRAME_LOGO_ZENROMEX_SMALL;
	public static int FRAME_CHECKBOX_OFF, FRAME_CHECKBOX_ON;
	public static int FRAME_LOCATE_FIRE_ALERT, FRAME_LOCATE_POLICE_ALERT, FRAME_LOCATE_MEDIC_ALERT, FRAME_LOCATE_SWAT_ALERT, FRAME_LOCATE_GARBAGE_ALERT;
	public static int FRAME_RAIN;
	public static int FRAMES_DESTRUCTION_COUNT;
	/**
	 * Kept next to FRAMES_DESTRUCTION_COUNT, which suggests a run of consecutive frame ids, but
	 * nothing here fills either value.
	 */
	public static int FRAMES_DESTRUCTION;
	public static int FRAME_CLOSE_BUTTON, FRAME_SEARCH_BUTTON;
	public static int FRAME_HALO;
	public static int FRAME_SHOPITEM_BACKGROUND;
	public static int FRAME_GRADIENT_Y;
	public static int FRAME_GRADIENT_X;
	public static int FRAME_TOUCH_POINT;

	public static int PEOPLE_MINER, PEOPLE_WORKMAN, PEOPLE_ROADWORKER, PEOPLE_WORKER, PEOPLE_MEDIC, PEOPLE_LAWYER, PEOPLE_MECHANIC, PEOPLE_MANAGER,	PEOPLE_OFFICER, PEOPLE_JUDGE, PEOPLE_MAYOR;
	public static int PEOPLE_SERVANT, PEOPLE_MUSICIAN, PEOPLE_NONE, PEOPLE_OFFICEWORKER, PEOPLE_PROSTITUTE, PEOPLE_GRANDMA_DONT_USE, PEOPLE_PRIEST, PEOPLE_WIZARD, PEOPLE_GARBAGE_COLLECTOR;
	public static int PEOPLE_SOLDIER, PEOPLE_GENERAL, PEOPLE_RANGER;
	public static int PEOPLE_FIREFIGHTER0, PEOPLE_FIREFIGHTER1, PEOPLE_TEACHER0, PEOPLE_TEACHER1, PEOPLE_SWAT;

	public static int NP_UI_PAUSE, NP_GROUPBOX, NP_SIDEBAR, NP_STATUSBAR;
	public static int FRAME_GRADIENT_MX;
	public static int NP_TOOLSELECTOR_RIGHT, NP_TOOLSELECTOR_BOTTOM, NP_TOOLSELECTOR_LEFT, NP_TOOLSELECTOR_TOP;
	public static int NP_PANEL_FRAMED;
	public static int NP_STATUSBAR_BUTTON;
	public static int NP_NOTIFICATION_BAR;
	public static int NP_NOTIFICATION_BAR_BUTTON;
	public static int NP_TUTORIAL_MARK, NP_TUTORIAL_UNMARK;
	/**
	 * Array-typed ids, unlike the single-int nine-patch ids around them; they stay null until
	 * assigned elsewhere.
	 */
	public static int NP_GOLD_BUTTON[];
	public static int NP_GREEN_BUTTON[];
	public static int NP_INDICATOR;
	public static int NP_BLUE_BUTTON, NP_BLUE_BUTTON_PRESSED;

	public static int LOGO_BLAZE, LOGO_ZENROMEX, LOGO_THEO, LOGO_LUCAS, LOGO_LOBBY, LOGO_PHOENIX, LOGO_MAXIME, LOGO_STAPEL2D, LOGO_AZULA, LOGO_HERNAN, LOGO_HAKANUCKUS,
	LOGO_DANIIL, LOGO_RONNIE, LOGO_Bearbear65, LOGO_DUSKO, LOGO_WADERS, LOGO_KHADAFI, LOGO_REMAINSSTAY, LOGO_RENO, LOGO_JA, LOGO_AB, LOGO_SGG, LOGO_FACEBOOK, LOGO_TWITTER, LOGO_DISCORD;
	/**
	 * One shared generator created at class load, so every caller draws from the same random
	 * sequence.
	 */
	public static final Random RND = new Random();
	public static int SOUND_CLICK, SOUND_MONEY, SOUND_NOTIFICATION, SOUND_CAR_FIRE, SOUND_CAR_POLICE, SOUND_CAR_MEDIC, SOUND_FIRE,
	SOUND_METEORITE_IMPACT, SOUND_METEORITE_FLY, SOUND_EARTHQUAKE, SOUND_DESTROY, SOUND_BUILD, SOUND_BUILD_LAND, SOUND_BUILD_WATER,  SOUND_WIND,
	SOUND_RESIDENTIAL, SOUND_COMMERCIAL, SOUND_INDUSTRIAL, SOUND_PARK, SOUND_SPORT, SOUND_FIREDEPARTMENT, SOUND_POLICE, SOUND_MEDIC,
	SOUND_POWER, SOUND_DEMO, SOUND_RIOT, SOUND_ROAD, SOUND_SCHOOL, SOUND_NEWRANK, SOUND_RAIN, SOUND_THUNDER, SOUND_SNOW, SOUND_HALLOWEEN;

	public static JSONObject KEYS;

	/**
	 * May be null; getSpecificConfig copes with that, but getEffectiveLocalizationPatches
	 * dereferences it directly.
	 */
	public static JSONObject CONFIG;

	/**
	 * can return a new object if string not available
	 */
	public static JSONObject getSpecificConfig(String string) {
		// When CONFIG is missing or the lookup yields null, an empty object is returned instead;
		// it is not stored back into CONFIG, so values written to it are lost.
		JSONObject specific = CONFIG != null ? CONFIG.optJSONObject(string) : new JSONObject();
		if (specific == null) specific = new JSONObject();
		return specific;
	}

	/**
	 * Order matters: patches later in this list come later in getEffectiveLocalizationPatches.
	 */
	private static List<JSONObject> runtimeLocalizationPatches = new ArrayList<>();

	public static final Color VERSION_COLOR;

	static {
		// Decodes the color from its octal digits, one bit per channel and digit
		int version_color = 824;
		int pr = 0, pg = 0, pb = 0;
		// The i-th octal digit from the right sets bit 7 - i of each channel, and the loop stops
		// once no digits remain, so higher channel bits stay 0.
		for (int p = 0, i = 0; version_color > 0; i++) {
			p = 7 - i;
			int normal = version_color & 7;
			// Digits whose low two bits are not both 0 get bit 2 flipped: digit 5 (101) becomes 1,
			// giving only blue; digit 4 stays 4, giving only green.
			if ((normal & 3) > 0) {
				normal ^= 4;
			}
			pr |= ((normal >> 1) & 1) << p;
			pg |= ((normal >> 2) & 1) << p;
			pb |= ((normal) & 1) << p;
			version_color /= 8;
		}
		VERSION_COLOR = new Color(pr, pg, pb);
	}

	/**
	 * Private so the class is used only through its static members.
	 */
	private Resources() {
	}

	public static File getScreenshotDir() {
		return TheoTown.APP_SCREENSHOTS_DIR;
	}

	public static File getOldMapSaveDir() {
		return new File(getPrivateTheoTownDir(), "maps");
	}

	/**
	 * Dot-prefixed sibling of the "maps" folder returned by getOldMapSaveDir, both under the
	 * private app dir.
	 */
	public static File getLocalMapSaveDir() {
		return new File(getPrivateTheoTownDir(), ".maps");
	}
	
	public static File getCacheDir() {
		return new File(getPrivateTheoTownDir(), "cache");
	}

	/**
	 * Tries up to 100 random 16-character lowercase names in the cache dir and does not create the
	 * file.
	 */
	public static File getTempFile() {
		File dir = TheoTown.APP_CACHE_DIR;
		for (int i = 0; i < 100; i++) {
			File file = new File(dir, RandomUtil.generateRandomLowercaseString(16));
			// The last try (i = 99) returns its file even if it exists, so the method returns a
			// File in every case rather than null.
			if (!file.exists() || i >= 99) return file;
		}
		return null;
	}

	public static File getTheoTownDir() {
		return TheoTown.APP_DIR;
	}

	public static File getPrivateTheoTownDir() {
		return TheoTown.APP_PRIVATE_DIR;
	}

	public static File getRegionsDir() {
		return new File(TheoTown.APP_DIR, "regions");
	}

	public static File getSDCardTheoTownDir() {
		return TheoTown.APP_SD_CARD_DIR;
	}
	
	public static File getPluginDir() {
		return new File(getTheoTownDir(), "plugins");
	}

	public static File getSDCardPluginDir() {
		File dir = getSDCardTheoTownDir();
        // Null when the platform reports no SD card dir, so callers must check the result.
        if (dir != null) return new File(dir, "plugins");
        else return null;
    }
	
	public static File getScriptingDir() {
		return new File(getTheoTownDir(), "scripting");
	}

	public static File getManagedPluginsDir() {
		return new File(getTheoTownDir(), "managed plugins");
	}

	/**
	 * Returns true if the marker file already exists or was just created; false if creation failed
	 * or threw.
	 */
	public static boolean createNoMediaFile(File dir) {
		File noMediaFile = new File(dir.getAbsolutePath(), ".nomedia");
		if (!noMediaFile.exists()) {
			try {
				return noMediaFile.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}
		} else {
			return true;
		}
	}
	
	public static void addRuntimeLocalizationPatch(JSONObject patch) {
		// Removing first moves a patch already present (by equals) to the end instead of listing
		// it twice, so re-adding raises its position.
		runtimeLocalizationPatches.remove(patch);
		runtimeLocalizationPatches.add(patch);
	}
	
	public static JSONObject[] getEffectiveLocalizationPatches() {
		// Layout: Drafts translations first, then runtime patches, then the config's "translation
		// patches" entry in the last slot; with 3 translations and 2 runtime patches the length is
		// 6, using indices 0-2, 3-4 and 5.
		JSONObject[] arr = new JSONObject[Drafts.TRANSLATIONS.size() +1 + runtimeLocalizationPatches.size()];
		for (int i = 0; i < Drafts.TRANSLATIONS.size(); i++) {
			arr[i] = Drafts.TRANSLATIONS.get(i).translation;
		}
		for (int i = 0; i < runtimeLocalizationPatches.size(); i++) {
			arr[Drafts.TRANSLATIONS.size() + i] = runtimeLocalizationPatches.get(i);
		}
		// CONFIG must be set here; the entry itself may come back null, as the guard in
		// getSpecificConfig shows for this lookup.
		arr[arr.length -1] = CONFIG.optJSONObject("translation patches");
		return arr;
	}
	
	/**
	 * Canonical paths resolve "." and ".." parts and links before comparing, so a path cannot
	 * escape by such segments; an IOException counts as outside.
	 */
	public static boolean isInTheoTownDir(File file) {
		try {
			String s = file.getCanonicalPath();
			// Accepts files under either the public app dir or the private app dir.
			return isInDir(s, getTheoTownDir()) || isInDir(s, getPrivateTheoTownDir());
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	private static boolean isInDir(String path, File dir) throws IOException {
		String d = dir.getCanonicalPath();
		// Appending the separator stops prefix matches on similar names: "/data/app2/x" does not
		// start with "/data/app/", so it is not inside "/data/app", while the dir itself matches
		// by equality.
		return path.equals(d) || path.startsWith(d.endsWith(File.separator) ? d : d + File.separator);
	}

	/**
	 * Scaling runs from -1 to 1 and increases or decreases the font size by 20% per step.
	 * @param scaling from -1 to 1
	 */
	public static void applyFontScaling(int scaling) {
		// Out-of-range values are clamped, so 5 acts as 1 and -3 as -1.
		scaling = Math.min(Math.max(scaling, -1), 1);
		// Factor is 1/1.2 (about 0.833), 1 or 1.2.
		float factor = (float) Math.pow(1.2f, scaling);
		Image[] fonts = new Image[]{skin.fontSmall, skin.fontDefault, skin.fontBig};
		for (Image font : fonts) {
			// Assumes each font image's first texture is backed by a FontRenderer; any other
			// source throws ClassCastException.
			FontFactory.FontRenderer fontRenderer = (FontFactory.FontRenderer) font.getTexture(0).getSource();
			// Scales from the original size, not the current one, so repeated calls never
			// compound: an original size 20 gives 24 at scaling 1 and round(16.67) = 17 at -1.
			fontRenderer.setFontSize(Math.round(factor * fontRenderer.getOriginalSize()));
		}
	}

}
