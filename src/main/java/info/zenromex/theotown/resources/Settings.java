/*
 * Holds the game's settings in public static fields and persists them in two stores at once: a
 * libGDX Preferences store and a JSON file named .settings.json in the TheoTown directory. load()
 * fills the fields with defaults from resetAll(), then overwrites each one with the JSON value if
 * present, else the Preferences value, else the default. save() writes the fields back into both
 * stores, records in Preferences whether the JSON write succeeded, then logs settings to analytics
 * and sends notification tags. The shared prefs and jsonPrefs fields are set only while load() or
 * save() runs, so the private get and put helpers work only inside those two methods.
 */
package info.zenromex.theotown.resources;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.files.FileHandle;

import info.zenromex.theotown.crossplatform.TheoTown;
import info.zenromex.theotown.map.GameMode;
import info.zenromex.theotown.map.MapSize;
import info.zenromex.theotown.util.Files;

import io.fenvatix.stapel2d.util.json.JSONException;
import io.fenvatix.stapel2d.util.json.JSONObject;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Locale;

/**
 * All members are static. load, loadLight, save, resetAll and reset are static synchronized, so
 * they lock on Settings.class and cannot interleave; reset can still run inside load because the
 * lock is reentrant.
 */
public class Settings {

	/**
	 * Number of load() calls in this process. Zero means the current load is the first one, which
	 * makes load() increment gameCounter and save at once.
	 */
	private static int loadCounter = 0;
	/**
	 * Preferences store opened by load() or save() and set back to null when either finishes; the
	 * get and put helpers dereference it, so calling them outside those methods throws
	 * NullPointerException.
	 */
	private static Preferences prefs;
	/**
	 * Settings parsed from the JSON file, with the same lifetime as prefs; it is never null while
	 * in use because loadJSON() falls back to an empty object.
	 */
	private static JSONObject jsonPrefs;

	/**
	 * Name passed to Gdx.app.getPreferences; load, loadLight and save all open the same store
	 * through it.
	 */
	private final static String PREFERENCES_FILE = "info.zenromex.theotown.theotown.settings";
	/**
	 * Stored only in Preferences, never in the JSON file. save() sets it to the result of the JSON
	 * write, and load() clears all Preferences entries when it is true, so values then come only
	 * from the JSON file or the defaults; if the last JSON write failed, the Preferences copy is
	 * kept and serves as the fallback.
	 */
	private final static String KEY_JSON_BACKED = "json backed";
	/**
	 * Each key string is the name of one entry in both stores. Changing a string makes load() miss
	 * the stored value and use the reset() default, and save() then writes under the new name
	 * while the old entry stays in the JSON file.
	 */
	private final static String KEY_FIRST_START = "is first start";
	private final static String KEY_RESOLUTION = "display resolution2";
	private final static String KEY_TRANSPARENCY_BUILD_MODE = "transparency in build mode";
	private final static String KEY_GRID_BUILD_MODE = "grid in build mode";
	private final static String KEY_DRAW_CARS = "draw cars";
	private final static String KEY_DOUBLE_CAR_DRAWING = "double car drawing"; // draw
																				// cars
																				// twice
	private final static String KEY_DRAW_WATER_SPARKLE = "draw water sparkle";
	private final static String KEY_DRAW_SMOKE = "draw smoke";
	private final static String KEY_DRAW_MAP_EDGES = "draw map edges";
	private final static String KEY_SHOW_ADS = "show ads";
	private final static String KEY_AREA_ZONE_TOOL = "area zone tool";
	private final static String KEY_MUSIC = "music";
	private final static String KEY_SHADER = "shader";
	private final static String KEY_SHADER_CONFIG = "shader config";
	private final static String KEY_PREMIUM = "premium";
	private final static String KEY_REVERSED_BUILD_TOOL = "reversed build tool";
	private final static String KEY_SHOW_MINIMAP = "show minimap";
	private final static String KEY_SHOW_RCI = "show rci";
	private final static String KEY_ENERGY_SAVING = "energy saving";
	private final static String KEY_SHOW_INFLUENCE_PREVIEW = "show influence preview";
	private final static String KEY_SCREEN_ORIENTATION = "screen orientation2";
	private final static String KEY_DEBUG_MODE = "debug mode";
	private final static String KEY_GAME_COUNTER = "game counter";
	private final static String KEY_MAP_SIZE = "map size";
	private final static String KEY_GAME_MODE = "game mode";
	private final static String KEY_MAX_ZOOM_OT = "max zoom out2";
	private final static String KEY_WEATHER = "weather";
	private final static String KEY_CATASTROPHES = "catastrophes2";
	private final static String KEY_DISASTER_FIRE = "disaster fire2";
	private final static String KEY_DISASTER_METEOR = "disaster meteorite2";
	private final static String KEY_DISASTER_EARTHQUAKE = "disaster earthquake2";
	private final static String KEY_DISASTER_ILLNESS = "disaster illness3";
	private final static String KEY_DISASTER_FLOODING = "disaster flooding2";
	private final static String KEY_DISASTER_GODZILLA = "disaster godzilla2";
	private final static String KEY_DISASTER_NUKE = "disaster nuke2";
	private final static String KEY_DISASTER_TORNADO = "disaster tornado2";
	private final static String KEY_DISASTER_UFO = "disaster ufo2";
	private final static String KEY_FIRST_VERSION = "first version";
	private final static String KEY_LAST_VERSION = "last version";
	private final static String KEY_SOUND_UI = "sound ui";
	private final static String KEY_SOUND_GAME = "sound game";
	private final static String KEY_SOUND_WEATHER = "sound weather";
	private final static String KEY_FANCY_BACKGROUND = "fancy background";
	private final static String KEY_AUTO_ROAD_FOR_ZONES = "auto zone road";
	private final static String KEY_RELAXED_LINE_TOOL = "relaxed line tool";
	private final static String KEY_LOD = "lod";
	private final static String KEY_LOW_REW_MAP_SCREENSHOT = "low res map screenshot";
	private final static String KEY_SHOW_NO_MEMORY_ACCESS_DIALOG = "show no memory access dialog";
	private final static String KEY_RIGHT_SIDEBAR = "sidebar on right side";
	private final static String KEY_LEFT_MINIMAP = "minimap on left side";
	private final static String KEY_BLUR = "blur01";
	private final static String KEY_AUTHOR = "author";
	private final static String KEY_TREES = "trees";
	private final static String KEY_DECOS = "decos";
	private final static String KEY_TERRAIN = "terrain";
	private final static String KEY_AUTO_UNTOUCHABLE = "auto untouchable";
	private final static String KEY_AUTO_RESTORE_SAMPLE_MAPS = "auto restore sample maps";
	private final static String KEY_CRASHED_WHILE_LOADING_TEXTURE = "chrash on texture load";
	private final static String KEY_USE_LOW_COLOR_DEPTH = "use low color depth4";
	private final static String KEY_WINTER = "winter2";
	private final static String KEY_EXPERIMENTAL = "experimental";
	private final static String KEY_LEFTSIDETRAFFIC = "traffic on left side";
	private final static String KEY_HIDE_RANK_REATURE = "hide rank feature";
	private final static String KEY_HIDE_MONEY_FEATURE = "hide money feature";
	private final static String KEY_SAVE_MINIMAP = "save minimap";
	private final static String KEY_AUTO_SAVE = "auto save";
	private final static String KEY_MISSING_CHARS = "missing chars";
	private final static String KEY_AUTO_LOADING = "auto loading";
	private final static String KEY_AUTO_TRAFFICLIGHTS = "auto traffic lights";
	private final static String KEY_SHORT_MONEY = "short money";
	private final static String KEY_SHOW_TRAFFIC_MARKER_IN_ROAD_TOOL = "show traffic marker in road tool";
	private final static String KEY_SMOOTH_SCROLLING = "smooth scrolling";
	private final static String KEY_BUILDING_TOOL_OLD = "building tool old";
	private final static String KEY_ROAD_AUTO_JOIN = "road auto join";
	private final static String KEY_ENERGY_SAVING_PLUS = "energy saving plus";
	private final static String KEY_RING_BUILD_INDICATOR = "ring build indicator";
	private final static String KEY_PLAY_TIME = "play time";
	private final static String KEY_LOCALE = "locale";
	private final static String KEY_LOCALE_SPEC = "locale spec";
	private final static String KEY_SHOW_ROAD_LENGTH = "show road lentgh";
	private final static String KEY_SHOW_TOUCH_POINTS = "show touch points";
	private final static String KEY_CAR_RATIO = "car ratio";
	private final static String KEY_SCREEN_RECORDING = "screen recording2";
	private final static String KEY_SCREEN_RECORDING_MOBILE = "screen recording mobile";
	private final static String KEY_SCREEN_RECORDING_QUALITY = "screen recording quality";
	private final static String KEY_USE_ZONE_RADIUS = "use zone radius";
	private final static String KEY_TOUCH_ROTATE = "touch rotate";
	private final static String KEY_TERRAIN_SHADING = "use terrain shading";
	private final static String KEY_ROAD_ZONE_WIDTH = "road zone width";
	private final static String KEY_ROAD_ZONE_HEIGHT = "road zone height";
	private final static String KEY_AUTO_SAVE_MINUTES = "auto save minutes";
	private final static String KEY_DOWNLOAD_STATIC_FILES = "download static files";
	private final static String KEY_CITY_TASKS = "city tasks";
	private final static String KEY_SCREEN_TAPS = "screen taps";
	private final static String KEY_SAVE_ON_APP_SWITCH = "save on app switch";
	private final static String KEY_SAVE_FOR_SCREENSHOT = "save for screenshot";
	private final static String KEY_TOOLBAR_BUILDTOOL = "toolbar buildtool";
	private final static String KEY_PUSH_NOTIFICATIONS = "push notifications";
	private final static String KEY_SMOOTH_CAR_MOVEMENT = "smooth car movement";
	private final static String KEY_RENDER_POLLUTION = "render pollution";
	private final static String KEY_CLOUD_SHADOWS = "cloud shadows";
	private final static String KEY_NEW_INDICATOR = "new indicator";
	private final static String KEY_DRAW_ZONES = "draw zones";
	private final static String KEY_REAL_MINIMAP_RESOLUTION = "real minimap resolution";
	private final static String KEY_SHOW_CLOSE_BUTTON = "show close button";
	private final static String KEY_MAX_RANK = "max rank";
	private final static String KEY_DEDICATED_PLUGIN_TEXTURE = "dedicated plugin texture";
	private final static String KEY_SPECIAL_VIEW_FOLLOW_CAR_TOOL = "special view follow car tool";
	private final static String KEY_HAND_IN_TOOLBAR = "hand in toolbar";
	private final static String KEY_USE_BIG_TEXTURE_IF_POSSIBLE = "use big texture if possible";
	private final static String KEY_STORE_SEARCH_TERM = "store search term";
	private final static String KEY_FULLSCREEN = "fullscreen";
	private final static String KEY_SCROLL_EDGES = "scroll edges";
	private final static String KEY_FONT_SCALING = "font scaling";

	/**
	 * Set by load() once stored values are read. save() throws while it is false, and loadLight()
	 * returns early once it is true; nothing in this class sets it back to false.
	 */
	public static boolean fullyLoaded;

	/**
	 * True only when neither the JSON file nor Preferences has the first-start key, that is, when
	 * nothing has been saved yet. save() stores false, but this field keeps the value read at load
	 * until the next load().
	 */
	public static boolean isFirstStart;

	public static int displayResolution;
	public static boolean transparencyInBuildMode;
	public static boolean gridInBuildMode;
	public static boolean drawCars;
	public static boolean doubleCarDrawing;
	public static boolean drawWaterSparkle;
	public static boolean drawSmoke;
	public static boolean drawMapEdges;
	public static boolean showAds;
	public static boolean areaZoneTool;
	public static boolean music;
	/**
	 * reset() and resetAll() leave this field alone, so the load fallback is whatever it holds at
	 * that moment, false on the first load of a process.
	 */
	public static boolean premium = false;
	public static boolean reversedBuildTool;
	public static int shader;
	/**
	 * Stored by constant name rather than ordinal, so reordering ShaderConfig constants keeps
	 * stored choices.
	 */
	public static ShaderConfig shaderConfig;
	public static boolean showMinimap;
	public static boolean showRCI;
	public static boolean energySaving;
	public static boolean showInfluencePreview;
	public static int screenOrientation;
	public static boolean debugMode;
	/**
	 * Incremented once per process, on the first load(), and saved at once; resetAll() sets it to
	 * 0.
	 */
	public static int gameCounter;
	/**
	 * Holds a MapSize ordinal, and gameMode below holds a GameMode ordinal. Both are stored as
	 * plain ints, so reordering or inserting constants in either enum changes what existing stored
	 * numbers mean.
	 */
	public static int mapSize;
	public static int gameMode;
	public static boolean maxZoomOut;
	public static boolean weather;
	public static boolean catastrophes;
	public static boolean disasterFire;
	public static boolean disasterMeteorite;
	public static boolean disasterEarthquake;
	public static boolean disasterIllness;
	public static boolean disasterFlooding;
	public static boolean disasterGodzilla;
	public static boolean disasterNuke;
	public static boolean disasterTornado;
	public static boolean disasterUfo;
	public static boolean soundUI;
	public static boolean soundGame;
	public static boolean soundWeather;
	/**
	 * resetAll() sets this to the running VERSION_CODE, so the value first saved on a device is
	 * the code version that did that save, and later loads keep it.
	 */
	public static int firstVersion;
	/**
	 * After load() this is the version code that did the last save, because save() writes
	 * TheoTown.VERSION_CODE and not this field. Example: saved by code 100 and now running 105,
	 * load() gives 100, the save inside that first load writes 105, and the field stays 100 until
	 * the next load().
	 */
	public static int lastVersion;
	public static boolean fancyBackground;
	public static boolean autoRoadForZones;
	public static boolean relaxedLineTool;
	public static boolean lod;
	public static boolean lowResMapScreenshot;
	public static boolean showNoMemAccessDialog;
	public static boolean rightSidebar;
	public static boolean leftMinimap;
	public static boolean useBlur;
	public static String author;
	public static boolean trees;
	public static boolean decos;
	public static boolean terrain;
	public static boolean autoUntouchable;
	public static boolean autoRestoreSampleMaps;
	public static boolean crashedWhileLoadingTexture;
	public static boolean useLowColorDepth;
	public static int winter;
	public static boolean experimentalFeatures;
	public static boolean leftSideTraffic;
	public static boolean hideRankFeature;
	public static boolean hideMoneyFeature;
	public static boolean saveMinimap;
	public static boolean autoSave;
	public static String missingChars;
	public static boolean autoLoading;
	public static boolean autoTrafficLights;
	/**
	 * Not saved!
	 */
	public static boolean hideUI;
	public static boolean shortMoney;
	public static boolean showTrafficMarkerInRoadTool;
	public static boolean smoothScrolling;
	public static boolean buildingToolOld;
	public static boolean roadAutoJoin;
	public static boolean energySavingPlus;
	public static boolean ringBuildIndicator;
	/**
	 * Stored as a long through putLong and getLong, unlike the int counters.
	 */
	public static long playTimeSeconds;
	/**
	 * Null means no locale is chosen. save() writes it as Locale.toString() text, or an empty
	 * string for null, and load() parses that text back.
	 */
	public static Locale locale;
	public static boolean showRoadLength;
	public static boolean showTouchPoints;
	public static int carRatio;
	public static boolean screenRecording;
	public static boolean screenRecordingMobile;
	public static int screenRecordingQuality;
	public static boolean useZoneRadius;
	public static boolean touchRotate;
	public static boolean terrainShading;
	public static int roadZoneWidth;
	public static int roadZoneHeight;
	public static int autoSaveMinutes;
	public static boolean downloadStaticFiles;
	public static boolean cityTasks;
	public static int screenTaps;
	public static boolean saveOnAppSwitch;
	public static boolean saveForScreenshot;
	public static boolean useToolbarBuildtool;
	public static boolean pushNotifications;
	public static boolean smoothCarMovement;
	public static boolean renderPollution;
	public static boolean cloudShadows;
	public static boolean newIndicator;
	public static boolean drawZones;
	public static boolean realMinimapResolution;
	public static boolean showCloseButton;
	public static int maxRank;
	public static boolean specialViewFollowCarTool;
	public static boolean handInToolbar;
	public static boolean useBigTextureIfPossible;
	public static String storeSearchTerm;
	public static boolean fullscreen;
	public static boolean scrollEdges;
	public static int fontScaling;


	/**
	 * loadJSON and saveJSON both use this path, so they always read and write the same file.
	 */
	private static File getSettingsFile() {
		return new File(Resources.getTheoTownDir(), ".settings.json");
	}

	/**
	 * Never returns null. A missing file, a null read result, or text that fails to parse all
	 * yield an empty JSONObject, so load() then relies on Preferences and defaults, and save()
	 * starts from an empty object.
	 */
	private static JSONObject loadJSON() {
		File file = getSettingsFile();
		JSONObject result = null;
		
		if (file.exists()) {
			String content = Files.readTextFile(new FileHandle(file));
			if (content != null) {
				try {
					result =  new JSONObject(content);
				} catch (JSONException e) {
					// A parse error is only printed; result stays null and the empty-object
					// fallback below applies.
					e.printStackTrace();
				}
			}
		}

		if (result == null)
			result = new JSONObject();
		return result;
	}

	/**
	 * Returns true only when Files.writeTextFile reports success. A JSONException while turning
	 * the object into text gives false before anything is written. save() stores this result under
	 * KEY_JSON_BACKED.
	 */
	private static boolean saveJSON(JSONObject json) {
		File file = getSettingsFile();
		try {
			return Files.writeTextFile(file, json.toString(2));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Lookup order is JSON file, then Preferences, then fallback. The Preferences value, with the
	 * caller's fallback, is computed first and handed to optBoolean as its default, so it is used
	 * only when the JSON object gives no value for the key.
	 */
	private static boolean getBoolean(String key, boolean fallback) {
		return jsonPrefs.optBoolean(key, prefs.getBoolean(key, fallback));
	}

	/**
	 * Same JSON, then Preferences, then fallback order as getBoolean; getString and getLong below
	 * follow it too.
	 */
	private static int getInt(String key, int fallback) {
		return jsonPrefs.optInt(key, prefs.getInteger(key, fallback));
	}

	private static String getString(String key, String fallback) {
		return jsonPrefs.optString(key, prefs.getString(key, fallback));
	}

	private static long getLong(String key, long fallback) {
		return jsonPrefs.optLong(key, prefs.getLong(key, fallback));
	}

	/**
	 * Reads all settings into the static fields. It opens both stores, drops the Preferences copy
	 * if the JSON file is marked current, resets everything to defaults, and reads each key with
	 * the current default as fallback. It then saves on the first load of the process or on first
	 * start, and releases both store handles.
	 */
	public static synchronized void load() {
		prefs = Gdx.app.getPreferences(PREFERENCES_FILE);
		jsonPrefs = loadJSON();

		// Clear and flush before any read, so stale Preferences entries cannot fill keys that are
		// missing from the JSON file; each such key then gets its default.
		if (prefs.getBoolean(KEY_JSON_BACKED, false)) {
			prefs.clear();
			prefs.flush();
		}

		// Defaults must be in the fields before the reads below, because each read passes the
		// field's current value as its fallback. Example: with no stored music key in either
		// store, music stays true from reset().
		resetAll();

		// Uses a literal true rather than a field default, so the flag is true only when no save
		// has ever stored it.
		isFirstStart = getBoolean(KEY_FIRST_START, true);
		displayResolution = getInt(KEY_RESOLUTION, displayResolution);
		transparencyInBuildMode = getBoolean(KEY_TRANSPARENCY_BUILD_MODE, transparencyInBuildMode);
		gridInBuildMode = getBoolean(KEY_GRID_BUILD_MODE, gridInBuildMode);
		drawCars = getBoolean(KEY_DRAW_CARS, drawCars);
		doubleCarDrawing = getBoolean(KEY_DOUBLE_CAR_DRAWING, doubleCarDrawing);
		drawWaterSparkle = getBoolean(KEY_DRAW_WATER_SPARKLE, drawWaterSparkle);
		drawSmoke = getBoolean(KEY_DRAW_SMOKE, drawSmoke);
		drawMapEdges = getBoolean(KEY_DRAW_MAP_EDGES, drawMapEdges);
		showAds = getBoolean(KEY_SHOW_ADS, showAds);
		areaZoneTool = getBoolean(KEY_AREA_ZONE_TOOL, areaZoneTool);
		music = getBoolean(KEY_MUSIC, music);
		shader = getInt(KEY_SHADER, shader);
		// Enum valueOf throws IllegalArgumentException for a name that matches no constant, so a
		// stored name that is no longer in ShaderConfig keeps the value set by resetAll.
		try {
			shaderConfig = ShaderConfig.valueOf(getString(KEY_SHADER_CONFIG, shaderConfig.name()));
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
		premium = getBoolean(KEY_PREMIUM, premium);
		reversedBuildTool = getBoolean(KEY_REVERSED_BUILD_TOOL, reversedBuildTool);
		showMinimap = getBoolean(KEY_SHOW_MINIMAP, showMinimap);
		showRCI = getBoolean(KEY_SHOW_RCI, showRCI);
		energySaving = getBoolean(KEY_ENERGY_SAVING, energySaving);
		showInfluencePreview = getBoolean(KEY_SHOW_INFLUENCE_PREVIEW, showInfluencePreview);
		// The fallback is the literal 0, the same value reset() assigns.
		screenOrientation = getInt(KEY_SCREEN_ORIENTATION, 0);
		debugMode = getBoolean(KEY_DEBUG_MODE, debugMode);
		gameCounter = getInt(KEY_GAME_COUNTER, gameCounter);
		mapSize = getInt(KEY_MAP_SIZE, mapSize);
		gameMode = getInt(KEY_GAME_MODE, gameMode);
		maxZoomOut = getBoolean(KEY_MAX_ZOOM_OT, maxZoomOut);
		weather = getBoolean(KEY_WEATHER, weather);
		catastrophes = getBoolean(KEY_CATASTROPHES, catastrophes);
		disasterFire = getBoolean(KEY_DISASTER_FIRE, disasterFire);
		disasterMeteorite = getBoolean(KEY_DISASTER_METEOR, disasterMeteorite);
		disasterEarthquake = getBoolean(KEY_DISASTER_EARTHQUAKE, disasterEarthquake);
		disasterIllness = getBoolean(KEY_DISASTER_ILLNESS, disasterIllness);
		disasterFlooding = getBoolean(KEY_DISASTER_FLOODING, disasterFlooding);
		disasterGodzilla = getBoolean(KEY_DISASTER_GODZILLA, disasterGodzilla);
		disasterNuke = getBoolean(KEY_DISASTER_NUKE, disasterNuke);
		disasterTornado = getBoolean(KEY_DISASTER_TORNADO, disasterTornado);
		disasterUfo = getBoolean(KEY_DISASTER_UFO, disasterUfo);
		firstVersion = getInt(KEY_FIRST_VERSION, firstVersion);
		lastVersion = getInt(KEY_LAST_VERSION, lastVersion);
		soundUI = getBoolean(KEY_SOUND_UI, soundUI);
		soundGame = getBoolean(KEY_SOUND_GAME, soundGame);
		soundWeather = getBoolean(KEY_SOUND_WEATHER, soundWeather);
		fancyBackground = getBoolean(KEY_FANCY_BACKGROUND, fancyBackground);
		autoRoadForZones = getBoolean(KEY_AUTO_ROAD_FOR_ZONES, autoRoadForZones);
		relaxedLineTool = getBoolean(KEY_RELAXED_LINE_TOOL, relaxedLineTool);
		lod = getBoolean(KEY_LOD, lod);
		lowResMapScreenshot = getBoolean(KEY_LOW_REW_MAP_SCREENSHOT, lowResMapScreenshot);
		showNoMemAccessDialog = getBoolean(KEY_SHOW_NO_MEMORY_ACCESS_DIALOG, showNoMemAccessDialog);
		rightSidebar = getBoolean(KEY_RIGHT_SIDEBAR, rightSidebar);
		leftMinimap = getBoolean(KEY_LEFT_MINIMAP, leftMinimap);
		useBlur = getBoolean(KEY_BLUR, useBlur);
		author = getString(KEY_AUTHOR, author);
		trees = getBoolean(KEY_TREES, trees);
		decos = getBoolean(KEY_DECOS, decos);
		terrain = getBoolean(KEY_TERRAIN, terrain);
		autoUntouchable = getBoolean(KEY_AUTO_UNTOUCHABLE, autoUntouchable);
		autoRestoreSampleMaps = getBoolean(KEY_AUTO_RESTORE_SAMPLE_MAPS, autoRestoreSampleMaps);
		crashedWhileLoadingTexture = getBoolean(KEY_CRASHED_WHILE_LOADING_TEXTURE, crashedWhileLoadingTexture);
		useLowColorDepth = getBoolean(KEY_USE_LOW_COLOR_DEPTH, useLowColorDepth);
		winter = getInt(KEY_WINTER, winter);
		experimentalFeatures = getBoolean(KEY_EXPERIMENTAL, experimentalFeatures);
		leftSideTraffic = getBoolean(KEY_LEFTSIDETRAFFIC, leftSideTraffic);
		hideRankFeature = getBoolean(KEY_HIDE_RANK_REATURE, hideRankFeature);
		hideMoneyFeature = getBoolean(KEY_HIDE_MONEY_FEATURE, hideMoneyFeature);
		saveMinimap = getBoolean(KEY_SAVE_MINIMAP, saveMinimap);
		autoSave = getBoolean(KEY_AUTO_SAVE, autoSave);
		missingChars = getString(KEY_MISSING_CHARS, missingChars);
		autoLoading = getBoolean(KEY_AUTO_LOADING, autoLoading);
		autoTrafficLights = getBoolean(KEY_AUTO_TRAFFICLIGHTS, autoTrafficLights);
		shortMoney = getBoolean(KEY_SHORT_MONEY, shortMoney);
		showTrafficMarkerInRoadTool = getBoolean(KEY_SHOW_TRAFFIC_MARKER_IN_ROAD_TOOL, showTrafficMarkerInRoadTool);
		smoothScrolling = getBoolean(KEY_SMOOTH_SCROLLING, smoothScrolling);
		buildingToolOld = getBoolean(KEY_BUILDING_TOOL_OLD, buildingToolOld);
		roadAutoJoin = getBoolean(KEY_ROAD_AUTO_JOIN, roadAutoJoin);
		energySavingPlus = getBoolean(KEY_ENERGY_SAVING_PLUS, energySavingPlus);
		ringBuildIndicator = getBoolean(KEY_RING_BUILD_INDICATOR, ringBuildIndicator);
		playTimeSeconds = getLong(KEY_PLAY_TIME, playTimeSeconds);
		// The fallback is built from the current locale before reading. After resetAll() locale is
		// null, so a missing key yields an empty string and leaves locale null.
		String localeName = getString(KEY_LOCALE, locale != null ? locale.getLanguage() : "");
		if (localeName.isEmpty()) {
			locale = null;
		} else {
			// The text is split on underscores. "de" gives a language-only Locale; "pt_BR" gives
			// language pt and country BR. Any parts after the second are not used.
			String[] localeParts = localeName.split("_");
			if (localeParts.length == 1)
				locale = new Locale(localeName);
			else
				locale = new Locale(localeParts[0], localeParts[1]);
		}
		showRoadLength = getBoolean(KEY_SHOW_ROAD_LENGTH, showRoadLength);
		showTouchPoints = getBoolean(KEY_SHOW_TOUCH_POINTS, showTouchPoints);
		carRatio = getInt(KEY_CAR_RATIO, carRatio);
		screenRecording = getBoolean(KEY_SCREEN_RECORDING, screenRecording);
		screenRecordingMobile = getBoolean(KEY_SCREEN_RECORDING_MOBILE, screenRecordingMobile);
		screenRecordingQuality = getInt(KEY_SCREEN_RECORDING_QUALITY, screenRecordingQuality);
		useZoneRadius = getBoolean(KEY_USE_ZONE_RADIUS, useZoneRadius);
		touchRotate = getBoolean(KEY_TOUCH_ROTATE, touchRotate);
		terrainShading = getBoolean(KEY_TERRAIN_SHADING, terrainShading);
		roadZoneWidth = getInt(KEY_ROAD_ZONE_WIDTH, roadZoneWidth);
		roadZoneHeight = getInt(KEY_ROAD_ZONE_HEIGHT, roadZoneHeight);
		autoSaveMinutes = getInt(KEY_AUTO_SAVE_MINUTES, autoSaveMinutes);
		downloadStaticFiles = getBoolean(KEY_DOWNLOAD_STATIC_FILES, downloadStaticFiles);
		cityTasks = getBoolean(KEY_CITY_TASKS, cityTasks);
		screenTaps = getInt(KEY_SCREEN_TAPS, screenTaps);
		saveOnAppSwitch = getBoolean(KEY_SAVE_ON_APP_SWITCH, saveOnAppSwitch);
		saveForScreenshot = getBoolean(KEY_SAVE_FOR_SCREENSHOT, saveForScreenshot);
		useToolbarBuildtool = getBoolean(KEY_TOOLBAR_BUILDTOOL, useToolbarBuildtool);
		pushNotifications = getBoolean(KEY_PUSH_NOTIFICATIONS, pushNotifications);
		smoothCarMovement = getBoolean(KEY_SMOOTH_CAR_MOVEMENT, smoothCarMovement);
		renderPollution = getBoolean(KEY_RENDER_POLLUTION, renderPollution);
		cloudShadows = getBoolean(KEY_CLOUD_SHADOWS, cloudShadows);
		newIndicator = getBoolean(KEY_NEW_INDICATOR, newIndicator);
		drawZones = getBoolean(KEY_DRAW_ZONES, drawZones);
		realMinimapResolution = getBoolean(KEY_REAL_MINIMAP_RESOLUTION, realMinimapResolution);
		showCloseButton = getBoolean(KEY_SHOW_CLOSE_BUTTON, showCloseButton);
		maxRank = getInt(KEY_MAX_RANK, maxRank);
		specialViewFollowCarTool = getBoolean(KEY_SPECIAL_VIEW_FOLLOW_CAR_TOOL, specialViewFollowCarTool);
		handInToolbar = getBoolean(KEY_HAND_IN_TOOLBAR, handInToolbar);
		useBigTextureIfPossible = getBoolean(KEY_USE_BIG_TEXTURE_IF_POSSIBLE, useBigTextureIfPossible);
		storeSearchTerm = getString(KEY_STORE_SEARCH_TERM, storeSearchTerm);
		fullscreen = getBoolean(KEY_FULLSCREEN, fullscreen);
		scrollEdges = getBoolean(KEY_SCROLL_EDGES, scrollEdges);
		fontScaling = getInt(KEY_FONT_SCALING, fontScaling);

		showAds &= true;

		// Must be set before save() below, which throws IllegalStateException while this is false.
		fullyLoaded = true;

		// Saves on the first load of a process, to persist the incremented gameCounter and the
		// current version code, or when isFirstStart is true, so the stored first-start flag
		// becomes false. Example: with a stored counter of 4, the first load gives 5 and saves 5.
		// A second load in the same process reads 5 and neither increments nor saves, because the
		// saved flag is now false.
		if (loadCounter == 0 || isFirstStart) {
			if (loadCounter == 0)
				gameCounter++;
			save();
		}
		// Incremented after the save check, so only the very first load in a process sees 0.
		loadCounter++;

		TheoTown.analytics.logSettings();

		// Released here in case save() was not called; save() clears both handles too.
		prefs = null;
		jsonPrefs = null;
	}

	/**
	 * Just loads push notification setting.
	 */
	public synchronized static void loadLight() {
		// Returns without changes once load() has run, so loadLight cannot overwrite fully loaded
		// values with defaults.
		if (fullyLoaded)
			return;
		// Opens its own local Preferences handle and never touches the JSON file, so the push
		// notification flag comes only from the Preferences store or the default; the shared prefs
		// field stays untouched.
		Preferences prefs = Gdx.app.getPreferences(PREFERENCES_FILE);
		// Sets every other field to its default, including the applyDefaultSettings call in
		// reset(). fullyLoaded stays false, so save() still refuses to run afterwards.
		resetAll();
		pushNotifications = prefs.getBoolean(KEY_PUSH_NOTIFICATIONS, pushNotifications);
	}

	/**
	 * Writes the same value to both stores. A JSONException on the JSON side is printed, and the
	 * Preferences write still stands. putInt, putLong and putString below follow the same pattern.
	 */
	private static void putBoolean(String key, boolean value) {
		prefs.putBoolean(key, value);
		try {
			jsonPrefs.put(key, value);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private static void putInt(String key, int value) {
		prefs.putInteger(key, value);
		try {
			jsonPrefs.put(key, value);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private static void putLong(String key, long value) {
		prefs.putLong(key, value);
		try {
			jsonPrefs.put(key, value);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private static void putString(String key, String value) {
		prefs.putString(key, value);
		try {
			jsonPrefs.put(key, value);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes the persisted fields into both stores. libGDX holds Preferences changes in memory
	 * until flush(), while the JSON file is written in one piece by saveJSON; the JSON-backed flag
	 * records whether that write worked.
	 */
	public synchronized static void save() {
		// Stops the defaults set by resetAll() or loadLight() from being written over real stored
		// values before load() has read them.
		if (!fullyLoaded)
			throw new IllegalStateException("Is not fully loaded");

		// Starts from the JSON file on disk rather than an empty object, so keys this method does
		// not write are kept. Both stores are opened fresh because load() released them.
		jsonPrefs = loadJSON();
		prefs = Gdx.app.getPreferences(PREFERENCES_FILE);

		// Always false, because after any save a later load must not see a first start.
		putBoolean(KEY_FIRST_START, false);
		putInt(KEY_RESOLUTION, displayResolution);
		putBoolean(KEY_TRANSPARENCY_BUILD_MODE, transparencyInBuildMode);
		putBoolean(KEY_GRID_BUILD_MODE, gridInBuildMode);
		putBoolean(KEY_DRAW_CARS, drawCars);
		putBoolean(KEY_DOUBLE_CAR_DRAWING, doubleCarDrawing);
		putBoolean(KEY_DRAW_WATER_SPARKLE, drawWaterSparkle);
		putBoolean(KEY_DRAW_SMOKE, drawSmoke);
		putBoolean(KEY_DRAW_MAP_EDGES, drawMapEdges);
		putBoolean(KEY_SHOW_ADS, showAds);
		putBoolean(KEY_AREA_ZONE_TOOL, areaZoneTool);
		putBoolean(KEY_MUSIC, music);
		putInt(KEY_SHADER, shader);
		// Written by constant name to match ShaderConfig.valueOf in load().
		putString(KEY_SHADER_CONFIG, shaderConfig.name());
		putBoolean(KEY_PREMIUM, premium);
		putBoolean(KEY_REVERSED_BUILD_TOOL, reversedBuildTool);
		putBoolean(KEY_SHOW_MINIMAP, showMinimap);
		putBoolean(KEY_SHOW_RCI, showRCI);
		putBoolean(KEY_ENERGY_SAVING, energySaving);
		putBoolean(KEY_SHOW_INFLUENCE_PREVIEW, showInfluencePreview);
		putInt(KEY_SCREEN_ORIENTATION, screenOrientation);
		putBoolean(KEY_DEBUG_MODE, debugMode);
		putInt(KEY_GAME_COUNTER, gameCounter);
		putInt(KEY_MAP_SIZE, mapSize);
		putInt(KEY_GAME_MODE, gameMode);
		putBoolean(KEY_MAX_ZOOM_OT, maxZoomOut);
		putBoolean(KEY_WEATHER, weather);
		putBoolean(KEY_CATASTROPHES, catastrophes);
		putBoolean(KEY_DISASTER_FIRE, disasterFire);
		putBoolean(KEY_DISASTER_METEOR, disasterMeteorite);
		putBoolean(KEY_DISASTER_EARTHQUAKE, disasterEarthquake);
		putBoolean(KEY_DISASTER_ILLNESS, disasterIllness);
		putBoolean(KEY_DISASTER_FLOODING, disasterFlooding);
		putBoolean(KEY_DISASTER_GODZILLA, disasterGodzilla);
		putBoolean(KEY_DISASTER_NUKE, disasterNuke);
		putBoolean(KEY_DISASTER_TORNADO, disasterTornado);
		putBoolean(KEY_DISASTER_UFO, disasterUfo);
		putInt(KEY_FIRST_VERSION, firstVersion);
		// Writes the running version code, not the lastVersion field.
		putInt(KEY_LAST_VERSION, TheoTown.VERSION_CODE);
		putBoolean(KEY_SOUND_UI, soundUI);
		putBoolean(KEY_SOUND_GAME, soundGame);
		putBoolean(KEY_SOUND_WEATHER, soundWeather);
		putBoolean(KEY_FANCY_BACKGROUND, fancyBackground);
		putBoolean(KEY_AUTO_ROAD_FOR_ZONES, autoRoadForZones);
		putBoolean(KEY_RELAXED_LINE_TOOL, relaxedLineTool);
		putBoolean(KEY_LOD, lod);
		putBoolean(KEY_LOW_REW_MAP_SCREENSHOT, lowResMapScreenshot);
		putBoolean(KEY_SHOW_NO_MEMORY_ACCESS_DIALOG, showNoMemAccessDialog);
		putBoolean(KEY_RIGHT_SIDEBAR, rightSidebar);
		putBoolean(KEY_LEFT_MINIMAP, leftMinimap);
		putBoolean(KEY_BLUR, useBlur);
		putString(KEY_AUTHOR, author);
		putBoolean(KEY_TREES, trees);
		putBoolean(KEY_DECOS, decos);
		putBoolean(KEY_TERRAIN, terrain);
		putBoolean(KEY_AUTO_UNTOUCHABLE, autoUntouchable);
		putBoolean(KEY_AUTO_RESTORE_SAMPLE_MAPS, autoRestoreSampleMaps);
		putBoolean(KEY_CRASHED_WHILE_LOADING_TEXTURE, crashedWhileLoadingTexture);
		putBoolean(KEY_USE_LOW_COLOR_DEPTH, useLowColorDepth);
		putInt(KEY_WINTER, winter);
		putBoolean(KEY_EXPERIMENTAL, experimentalFeatures);
		putBoolean(KEY_LEFTSIDETRAFFIC, leftSideTraffic);
		putBoolean(KEY_HIDE_RANK_REATURE, hideRankFeature);
		putBoolean(KEY_HIDE_MONEY_FEATURE, hideMoneyFeature);
		putBoolean(KEY_SAVE_MINIMAP, saveMinimap);
		putBoolean(KEY_AUTO_SAVE, autoSave);
		putString(KEY_MISSING_CHARS, missingChars);
		putBoolean(KEY_AUTO_LOADING, autoLoading);
		putBoolean(KEY_AUTO_TRAFFICLIGHTS, autoTrafficLights);
		putBoolean(KEY_SHORT_MONEY, shortMoney);
		putBoolean(KEY_SHOW_TRAFFIC_MARKER_IN_ROAD_TOOL, showTrafficMarkerInRoadTool);
		putBoolean(KEY_SMOOTH_SCROLLING, smoothScrolling);
		putBoolean(KEY_BUILDING_TOOL_OLD, buildingToolOld);
		putBoolean(KEY_ROAD_AUTO_JOIN, roadAutoJoin);
		putBoolean(KEY_ENERGY_SAVING_PLUS, energySavingPlus);
		putBoolean(KEY_RING_BUILD_INDICATOR, ringBuildIndicator);
		putLong(KEY_PLAY_TIME, playTimeSeconds);
		// Locale.toString() gives text such as "pt_BR", the form load() splits on the underscore.
		// Null is written as an empty string, which load() turns back into null.
		putString(KEY_LOCALE, locale != null ? locale.toString() : "");
		putInt(KEY_LOCALE_SPEC, Constants.VERDÄCHTIG);
		putBoolean(KEY_SHOW_ROAD_LENGTH, showRoadLength);
		putBoolean(KEY_SHOW_TOUCH_POINTS, showTouchPoints);
		putInt(KEY_CAR_RATIO, carRatio);
		putBoolean(KEY_SCREEN_RECORDING, screenRecording);
		putBoolean(KEY_SCREEN_RECORDING_MOBILE, screenRecordingMobile);
		putInt(KEY_SCREEN_RECORDING_QUALITY, screenRecordingQuality);
		putBoolean(KEY_USE_ZONE_RADIUS, useZoneRadius);
		putBoolean(KEY_TOUCH_ROTATE, touchRotate);
		putBoolean(KEY_TERRAIN_SHADING, terrainShading);
		putInt(KEY_ROAD_ZONE_WIDTH, roadZoneWidth);
		putInt(KEY_ROAD_ZONE_HEIGHT, roadZoneHeight);
		putInt(KEY_AUTO_SAVE_MINUTES, autoSaveMinutes);
		putBoolean(KEY_DOWNLOAD_STATIC_FILES, downloadStaticFiles);
		putBoolean(KEY_CITY_TASKS, cityTasks);
		putInt(KEY_SCREEN_TAPS, screenTaps);
		putBoolean(KEY_SAVE_ON_APP_SWITCH, saveOnAppSwitch);
		putBoolean(KEY_SAVE_FOR_SCREENSHOT, saveForScreenshot);
		putBoolean(KEY_TOOLBAR_BUILDTOOL, useToolbarBuildtool);
		putBoolean(KEY_PUSH_NOTIFICATIONS, pushNotifications);
		putBoolean(KEY_SMOOTH_CAR_MOVEMENT, smoothCarMovement);
		putBoolean(KEY_RENDER_POLLUTION, renderPollution);
		putBoolean(KEY_CLOUD_SHADOWS, cloudShadows);
		putBoolean(KEY_NEW_INDICATOR, newIndicator);
		putBoolean(KEY_DRAW_ZONES, drawZones);
		putBoolean(KEY_REAL_MINIMAP_RESOLUTION, realMinimapResolution);
		putBoolean(KEY_SHOW_CLOSE_BUTTON, showCloseButton);
		putInt(KEY_MAX_RANK, maxRank);
		putBoolean(KEY_SPECIAL_VIEW_FOLLOW_CAR_TOOL, specialViewFollowCarTool);
		putBoolean(KEY_HAND_IN_TOOLBAR, handInToolbar);
		putBoolean(KEY_USE_BIG_TEXTURE_IF_POSSIBLE, useBigTextureIfPossible);
		putString(KEY_STORE_SEARCH_TERM, storeSearchTerm);
		putBoolean(KEY_FULLSCREEN, fullscreen);
		putBoolean(KEY_SCROLL_EDGES, scrollEdges);
		putInt(KEY_FONT_SCALING, fontScaling);

		// Written after all put calls, so the flag reflects this save's JSON write. It goes only
		// into Preferences, not into the JSON object.
		prefs.putBoolean(KEY_JSON_BACKED, saveJSON(jsonPrefs));

		// flush persists the Preferences changes. The handles are cleared only after it, because
		// the helpers need them until the last write.
		prefs.flush();
		prefs = null;
		jsonPrefs = null;

		TheoTown.analytics.logSettings();
		// Runs after the stores are released and reads the fields directly by reflection, so it
		// does not depend on prefs or jsonPrefs.
		updateOneSignalTags();
	}

	/**
	 * Does what reset() does and also sets the values reset() leaves alone: gameCounter,
	 * playTimeSeconds, screenTaps, both version codes, and the default map size and game mode.
	 * load() and loadLight() call this method.
	 */
	public static synchronized void resetAll() {
		gameCounter = 0;
		// The defaults are ordinals, matching how load() and save() treat these two ints.
		mapSize = MapSize.MIDDLE.ordinal();
		gameMode = GameMode.EASY.ordinal();

		// Until load() reads stored values, lastVersion equals firstVersion, and both are the
		// running code version.
		firstVersion = TheoTown.VERSION_CODE;
		lastVersion = firstVersion;
		playTimeSeconds = 0;
		screenTaps = 0;

		reset();
	}

	/**
	 * Restores defaults for most options but leaves gameCounter, mapSize, gameMode, the version
	 * codes, playTimeSeconds, screenTaps and premium unchanged. It changes only the fields, so a
	 * caller must call save() to persist the result.
	 */
	public static synchronized void reset() {
		displayResolution = 0;
		transparencyInBuildMode = true;
		gridInBuildMode = true;
		drawCars = true;
		doubleCarDrawing = true;
		drawWaterSparkle = true;
		drawSmoke = true;
		drawMapEdges = true;
		showAds = true;

		areaZoneTool = true;
		music = true;
		shader = 0;
		shaderConfig = ShaderConfig.DEFAULT;
		reversedBuildTool = false;
		showMinimap = false;
		showRCI = false;
		energySaving = true;
		showInfluencePreview = true;
		screenOrientation = 0;
		debugMode = false;
		maxZoomOut = false;
		weather = true;
		catastrophes = true;
		disasterFire = true;
		disasterMeteorite = false;
		disasterEarthquake = false;
		disasterIllness = true;
		disasterFlooding = false;
		disasterGodzilla = false;
		disasterNuke = false;
		disasterTornado = false;
		disasterUfo = false;
		soundUI = true;
		soundGame = true;
		soundWeather = true;
		fancyBackground = true;
		autoRoadForZones = true;
		relaxedLineTool = true;
		lod = true;
		lowResMapScreenshot = false;
		showNoMemAccessDialog = true;
		rightSidebar = false;
		leftMinimap = false;
		useBlur = false;
		author = "";
		trees = true;
		decos = true;
		terrain = true;
		autoUntouchable = true;
		autoRestoreSampleMaps = true;
		crashedWhileLoadingTexture = false;
		useLowColorDepth = false;
		winter = 0;
		experimentalFeatures = false;
		leftSideTraffic = false;
		hideRankFeature = false;
		hideMoneyFeature = false;
		saveMinimap = false;
		autoSave = true;
		missingChars = "";
		autoLoading = true;
		autoTrafficLights = true;
		hideUI = false;
		shortMoney = true;
		showTrafficMarkerInRoadTool = true;
		smoothScrolling = true;
		buildingToolOld = false;
		roadAutoJoin = true;
		energySavingPlus = false;
		ringBuildIndicator = true;
		locale = null;
		showRoadLength = true;
		showTouchPoints = false;
		carRatio = 100;
		screenRecording = false;
		screenRecordingMobile = false;
		screenRecordingQuality = 1;
		useZoneRadius = true;
		touchRotate = true;
		terrainShading = true;
		roadZoneHeight = 6;
		roadZoneWidth = 6;
		autoSaveMinutes = 5;
		downloadStaticFiles = true;
		cityTasks = true;
		saveOnAppSwitch = true;
		saveForScreenshot = true;
		useToolbarBuildtool = true;
		pushNotifications = true;
		smoothCarMovement = true;
		renderPollution = true;
		cloudShadows = true;
		newIndicator = true;
		drawZones = true;
		realMinimapResolution = true;
		showCloseButton = false;
		maxRank = 0;
		specialViewFollowCarTool = true;
		handInToolbar = true;
		useBigTextureIfPossible = true;
		storeSearchTerm = "";
		fullscreen = false;
		fontScaling = 0;

		// Called after all the assignments above, so anything it sets overrides these defaults. In
		// load() it runs before the stored values are read, so stored values override it in turn.
		TheoTown.gameSetup.applyDefaultSettings();
	}

	/**
	 * Sends one tag per field, named "settings " plus the field name, with the field's value as
	 * text. getFields() returns only public fields, so the private key constants and store handles
	 * are never sent.
	 */
	private static void updateOneSignalTags () {
		for (Field field : Settings.class.getFields()) {
			// Keeps fields that are static and not final. Every public field here is static and
			// not final, so all of them are sent, including fullyLoaded, isFirstStart and hideUI.
			if (!Modifier.isFinal(field.getModifiers()) && Modifier.isStatic(field.getModifiers())) {
				try {
					// String.valueOf turns a null field into the text "null", so an unset locale
					// is sent as "null"; booleans become "true" or "false".
					TheoTown.notifications.sendTag("settings " + field.getName(), String.valueOf(field.get(null)));
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
