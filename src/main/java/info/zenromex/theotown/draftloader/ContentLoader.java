/*
 * Turns JSON draft definitions into registered game drafts. Patch lists are collected first into
 * Drafts.PATCHES, and each draft object is merged with the patches for its id before it is loaded.
 * Each object is checked against its activation flags and sent by its "type" to the matching
 * DraftLoader. The result is stored in Drafts.ALL and linked into its category. Content strings
 * beginning with "#" are meta tags rather than JSON; they set PluginHelper state so that errors
 * and watchdog hints refer to the plugin, file and path in use. A Watchdog runs for the whole load
 * and calls back into this class on timeout.
 */
package info.zenromex.theotown.draftloader;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.utils.TimeUtils;

import info.zenromex.theotown.GameHandler;
import info.zenromex.theotown.crossplatform.TheoTown;
import info.zenromex.theotown.draft.BuildingDraft;
import info.zenromex.theotown.draft.Draft;
import info.zenromex.theotown.resources.BuildingPeopleCounter;
import info.zenromex.theotown.resources.Drafts;
import info.zenromex.theotown.resources.ExperimentManager;
import info.zenromex.theotown.resources.Resources;
import info.zenromex.theotown.store.ManagedPluginsController;
import info.zenromex.theotown.util.BuildingDraftList;
import info.zenromex.theotown.util.JSONUtil;
import info.zenromex.theotown.util.ProgressSetter;
import info.zenromex.theotown.util.Watchdog;

import io.fenvatix.stapel2d.util.MinimumSelector;
import io.fenvatix.stapel2d.util.Tuple;
import io.fenvatix.stapel2d.util.json.JSONArray;
import io.fenvatix.stapel2d.util.json.JSONException;
import io.fenvatix.stapel2d.util.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Loads all JSON-drafts from the given content strings and the config, applying patches to them.
 */
public final class ContentLoader implements Watchdog.TimeoutHandler {
	
	/**
	 * Maps each draft type string to the one loader responsible for it. It is filled once in the
	 * constructor and only read afterwards.
	 */
	private Map<String, DraftLoader> tagToLoader;
	private Watchdog watchdog;
	
	public ContentLoader() {
		// The timeout is in milliseconds and defaults to 10000 when the "loading" config does not
		// set it.
		int timeout = Resources.getSpecificConfig("loading").optInt("content watchdog timeout", 10000);
		watchdog = new Watchdog(timeout, this);
		
		/*
		 * Create a map which maps from draft types to DraftLoader-instances 
		 */
		List<DraftLoader> loaders = new ArrayList<DraftLoader>();
		loaders.add(new CategoryDraftLoader());
		loaders.add(new PressureDraftLoader());
		loaders.add(new InfluenceDraftLoader());
		loaders.add(new GroundDraftLoader());
		loaders.add(new TreeDraftLoader());
		loaders.add(new RoadDraftLoader());
		loaders.add(new RoadDecorationDraftLoader());
		loaders.add(new CarDraftLoader());
		loaders.add(new ShipDraftLoader());
		loaders.add(new SmokeDraftLoader());
		loaders.add(new BuildingDraftLoader());
		loaders.add(new SiteDraftLoader());
		loaders.add(new CraneDraftLoader());
		loaders.add(new AnimationDraftLoader());
		loaders.add(new WireDraftLoader());
		loaders.add(new PipeDraftLoader());
		loaders.add(new BusStopDraftLoader());
		loaders.add(new ZoneDraftLoader());
		loaders.add(new RailDraftLoader());
		loaders.add(new TrainDraftLoader());
		loaders.add(new FlyingObjectDraftLoader());
		loaders.add(new RankDraftLoader());
		loaders.add(new FeatureDraftLoader());
		loaders.add(new TaskDraftLoader());
		loaders.add(new ToolDraftLoader());
		loaders.add(new NotificationDraftLoader());
		loaders.add(new SoundDraftLoader());
		loaders.add(new MusicDraftLoader());
		loaders.add(new TemplateDraftLoader());
		loaders.add(new TranslationDraftLoader());
		loaders.add(new FilterDraftLoader());
		// Each loader can claim several tags, so the map can hold more entries than there are
		// loaders.
		tagToLoader = new HashMap<String, DraftLoader>();
		for (int i = 0; i < loaders.size(); i++) {
			DraftLoader loader = loaders.get(i);
			String[] tags = loader.getLoadingTags();
			for (int j = 0; j < tags.length; j++) {
				// A tag claimed by two loaders would make dispatch ambiguous, so construction
				// fails instead of letting the later loader win silently.
				if (tagToLoader.containsKey(tags[j])) {
					throw new IllegalStateException("Multiple use of draft type " + tags[j]);
				}
				
				tagToLoader.put(tags[j], loader);
			}
		}
	}
	

	/**
	 * Patches must be registered before any content is read, because readArray merges patches as
	 * it meets each draft. The loader hooks bracket the reading of both plugin content and config
	 * drafts. The watchdog is stopped in finally, so it does not outlive a failed load.
	 */
	public void loadContents(List<String> patches, List<String> contentStrings, ProgressSetter pg) {
		watchdog.start();
		try {
			watchdog.alive("Applying patches");
			
			// Add patches from JSON files
			for (int i = 0; i < patches.size(); i++) {
				// A malformed patch string is logged and skipped, so one bad patch file does not
				// stop the load.
				try {
					JSONArray arrPatches = new JSONArray(patches.get(i));
					addPatches(arrPatches);
				} catch (Exception e) {
					TheoTown.analytics.logException("Add patches", e);
				}
			}
			
			// Add patches from config	
			addPatches(Resources.CONFIG.optJSONArray("patches"));			
			if (TheoTown.DEBUG) {
				addPatches(Resources.CONFIG.optJSONArray("test patches"));
			}
			
			
			// The hooks iterate over HashMap values, so a loader registered under several tags is
			// called once per tag, in no fixed order.
			for (DraftLoader loader : tagToLoader.values()) {
				loader.beforeLoading();
			}
			
			// Timing starts at the first meta tag, which is taken as the start of plugin content.
			long ms = 0;
			
			for (int i = 0; i < contentStrings.size(); i++) {
				pg.set(i + 1, contentStrings.size());
				String src = contentStrings.get(i);
					
				// The first three characters select the field to set, and the rest is the value.
				// For example "#04123" sets PLUGIN_ID to 123, and "#021" marks the following
				// content as private.
				if (src.startsWith("#")) { // Meta tag
					if (ms == 0) {
						ms = TimeUtils.millis();
					}
					
					if (src.startsWith("#00")) {
						String path = src.substring(3);
						Gdx.app.debug("ContentLoader", "Switching to path " + path);
						PluginHelper.PATH = path;
					} else if (src.startsWith("#01")) {
						String file = src.substring(3);
						Gdx.app.debug("ContentLoader", "Switching to file " + file);
						PluginHelper.FILE = file;
					} else if (src.startsWith("#02")) {
						PluginHelper.PRIVATE = src.charAt(3) == '1';
					} else if (src.startsWith("#03")) {
						PluginHelper.PARENT_FILE = src.substring(3);
					} else if (src.startsWith("#04")) {
						PluginHelper.PLUGIN_ID = Integer.parseInt(src.substring(3));
					}
				} else { // Content tag
					try {
						JSONArray arr = new JSONArray(src);
						readArray(arr);
					} catch (Exception e) {
						e.printStackTrace();
						
						// A plugin id of zero or less means the string is built-in content. Here
						// reportError decides whether to log the error and stop reading further
						// strings, or to rethrow it and abort loading. A failure inside a plugin
						// only flags that plugin file and carries on with the next string.
						if (PluginHelper.PLUGIN_ID <= 0) { // Not in plugin file
							if (PluginHelper.reportError(e, src)) {
								Gdx.app.error("LOADING JSON ARRAY", e.toString() + "\n" + src);
								break;
							} else {
								TheoTown.analytics.logException(e);
								throw new IllegalStateException(e);
							}
						} else { // In plugin file
							ManagedPluginsController.getInstance().getManagedPluginFile(PluginHelper.PLUGIN_ID).setError(e.toString());
							TheoTown.analytics.logEvent("Managed plugin", "Exception in " + PluginHelper.PLUGIN_ID, e.toString());
						}
					}
				}
			}
			
			ms = TimeUtils.millis() - ms;
			
			Gdx.app.debug("ContentLoader", "Needed " + ms + "ms to load plugins, fill ratio is " + ((int) (100 * PluginHelper.getFillRatio())) + "%");
			
			try {
				// FILE is cleared so that watchdog hints for config drafts do not name the last
				// plugin file.
				PluginHelper.FILE = null;
				readArray(Resources.CONFIG.optJSONArray("drafts"));
			
				if (TheoTown.DEBUG) {
					readArray(Resources.CONFIG.optJSONArray("test drafts"));
				}
			} catch (Exception e) {
				TheoTown.analytics.logException("Get config drafts", e);
				e.printStackTrace();
			}
			
			// This runs after the config drafts as well, so post-processing sees every draft,
			// including forward references between drafts.
			for (DraftLoader loader : tagToLoader.values()) {
				loader.afterLoading();
			}
		} finally {
			watchdog.stop();
		}
	}

	
	/**
	 * Reads the filter keys either from a nested "patch config" object or from the patch itself.
	 * It then removes them so that they are not merged into drafts. A patch that passes all
	 * filters is appended to the patch list of each id in "ids"; a patch without "ids" is dropped.
	 */
	private void addPatches(JSONArray arrPatches) {
		if (arrPatches == null) {
			return;
		}
		
		for (int i = 0; i < arrPatches.length(); i++) {
			JSONObject patch = arrPatches.optJSONObject(i);
			if (patch == null) {
				continue;
			}
			
			JSONObject patchConfig = patch.optJSONObject("patch config");
			if (patchConfig != null) {
				// The config object is removed from the patch so that it is not merged into
				// drafts; the remaining fields of the patch are what gets merged.
				patch.remove("patch config");
			} else {
				patchConfig = patch;
			}
			
			JSONArray arrIds = patchConfig.optJSONArray("ids");
			JSONArray filterIds = patchConfig.optJSONArray("filter ids");
			int minDiamondCount = patchConfig.optInt("mdc", -1);
			int minVersion = patchConfig.optInt("min version", 0);
			int maxVersion = patchConfig.optInt("max version", 0);
			String experimentName = patchConfig.optString("experiment name", null);
			int experimentValue = patchConfig.optInt("experiment value");
			
			patchConfig.remove("ids");
			patchConfig.remove("filter ids");
			patchConfig.remove("mdc");
			patchConfig.remove("min version");
			patchConfig.remove("max version");
			patchConfig.remove("experiment name");
			patchConfig.remove("experiment value");
			
			// Either filter makes the patch opt-in. It is kept if the analytics id is listed or
			// the diamond threshold is met. For example, with mdc 50 and a player holding 60
			// diamonds, the patch is kept even without a matching id.
			if (filterIds != null || minDiamondCount > 0) {
				boolean contained = false;
				if (filterIds != null) {
					long myId = TheoTown.analytics.getNumId();
					
					for (int j = 0; j < filterIds.length() && !contained; j++) {
						long filterId = filterIds.optLong(j);
						if (filterId == myId) {
							contained = true;
						}
					}
				}
				
				if (minDiamondCount >= 0 && GameHandler.getInstance().getDiamonds() >= minDiamondCount) {
					contained = true;
				}
				
				if (!contained) {
					continue;
				}
			}
			
			// A bound of 0 means no bound. With min version 300 and max version 0, the patch
			// applies only from version code 300 upward.
			if (minVersion > 0 && TheoTown.VERSION_CODE < minVersion) {
				continue;
			}
			
			if (maxVersion > 0 && TheoTown.VERSION_CODE > maxVersion) {
				continue;
			}
			
			// The patch applies only to users whose experiment value equals "experiment value",
			// which defaults to 0 when missing.
			if (experimentName != null && !experimentName.isEmpty()) {
				int value = ExperimentManager.getInstance().getValue(experimentName);
				if (value != experimentValue) {
					continue;
				}
			}
			
			if (arrIds != null) {
				for (int j = 0; j < arrIds.length(); j++) {
					String id = arrIds.optString(j);
					
					List<JSONObject> patches = Drafts.PATCHES.get(id);
					if (patches == null) {
						patches = new ArrayList<JSONObject>();
						Drafts.PATCHES.put(id, patches);
					}
					
					// The same patch object is shared across all listed ids, and patches
					// accumulate in the order they were added.
					patches.add(patch);
				}
			}
		}
	}
	
	
	/**
	 * Loads every object in the array in order, so a later draft with an existing id replaces the
	 * earlier entry in Drafts.ALL. The "is defined" checks only see drafts loaded before this one.
	 * Any loader failure is rethrown as IllegalStateException carrying the draft id.
	 */
	private void readArray(JSONArray arr) throws JSONException {
		if (arr == null) {
			return;
		}
		
		MinimumSelector<String> minimumSelector = new MinimumSelector<String>();
		
		for (int i = 0; i < arr.length(); i++) {
			JSONObject content = arr.getJSONObject(i);
			String id = content.optString("id", null);
			
			// Apply patches
			if (id != null) {
				List<JSONObject> patches = Drafts.PATCHES.get(id);
				
				if (patches != null) {
					for (int j = 0; j < patches.size(); j++) {
						JSONObject patch = patches.get(j);
						// Patches are merged into the content before any flags are read, so a
						// patch can also switch "active", "type" or "premium".
						JSONUtil.mergeJSONObjects(content, patch, true);
					}
				}
			}
			
			boolean active = content.optBoolean("active", true);
			// A draft that states "premium" is active only in the matching build. For example,
			// "premium": true is skipped when TheoTown.PREMIUM is false.
			if (content.has("premium")) {
				active &= content.optBoolean("premium") == TheoTown.PREMIUM;
			}
			boolean premium = content.optBoolean("premium", false);
			String type = content.optString("type", "not defined");
			boolean once = content.optBoolean("once", false);
			boolean inherit = content.optBoolean("inherit", false);
			String isDefined = content.optString("is defined", null);
			String isNotDefined = content.optString("is not defined", null);
			
			if (isDefined != null && !isDefined.isEmpty()) {
				active &= Drafts.ALL.get(isDefined) != null;
			}
			
			if (isNotDefined != null && !isNotDefined.isEmpty()) {
				active &= Drafts.ALL.get(isNotDefined) == null;
			}
			
			watchdog.alive("Draft " + id + " in " + PluginHelper.FILE);
			
			// A draft marked "once" is skipped when its id is already registered, so it cannot
			// override an earlier definition.
			if (active && !(id != null && Drafts.ALL.containsKey(id) && once)) {
				Draft draft = null;
				
				// Inheriting needs a draft with the same id to be loaded already. A "type" that is
				// not given falls back to the old draft's type and is written back into the
				// content so that the loader sees it.
				if (inherit) {
					Draft oldDraft = Drafts.ALL.get(id);
					if (oldDraft == null) {
						break;
					}
					
					type = content.optString("type", oldDraft.type);
					content.put("type", type);
				}
				
				long ms = TimeUtils.millis();
				
				DraftLoader loader = tagToLoader.get(type);
				if (loader != null) {
					try {
						loader.setSource(content);
						draft = loader.load();
					} catch (Exception e) {
						e.printStackTrace();
						throw new IllegalStateException("When loading \"" + id + "\": " + e.getMessage(), e);
					}
				}

				
				// A null draft covers both an unknown type and a loader that returned nothing, and
				// either case aborts the load.
				if (draft == null) {
					Gdx.app.error("LOADING JSON", "May not find loader for type " + type);
					throw new IllegalArgumentException("May not find a loader for type " + type);
				}
				
				// A duplicate id is only logged; the put below still replaces the previous draft.
				if(Drafts.ALL.containsKey(draft.id)){
					Gdx.app.error("DraftLoading", "Redundant draft with id:"+draft.id+", type:"+draft.type);
				}
				
				if (draft.category != null) {
					if (!draft.category.children.absoluteContains(draft)) {
						// Integer.MIN_VALUE marks an unset ordinal, so the draft is placed last. A
						// category with 4 children gives it ordinal 4.
						if (draft.ordinal == Integer.MIN_VALUE) {
							draft.ordinal = draft.category.children.size();
						}
						draft.category.addChild(draft);
					}
				}
				
				draft.premium = premium;
				Drafts.ALL.put(draft.id, draft);
				
				if(draft.meta!=null && !draft.type.equals("template")){
					Drafts.TAGGED_DRAFTS.add(draft);
				}
				
				ms = TimeUtils.millis() - ms;
				
				// The duration is stored negated, so the selector's minimum is the slowest draft.
				// Durations of 3 ms and 12 ms give -3 and -12, and 12 is logged.
				minimumSelector.assume(id, -ms);
			} else {
				Gdx.app.debug("LOADING JSON", "Skip draft " + content.optString("id", "<unknown id>") + " of type " + type);
			}
		}
		
		if (minimumSelector.hasResult()) {
			Gdx.app.debug("ContentLoader", "Loading " + minimumSelector.getMinimum() + " took " + (int) (-minimumSelector.getMinimumValue()));
		}
	}

	
	/**
	 * Logs how many residential, commercial and industrial buildings exist at each level, then
	 * builds a fresh BuildingPeopleCounter from the loaded drafts. It should therefore run after
	 * loadContents.
	 */
	public void analyzeContents(){
		String tag = "ContentAnalyzer";
		
		List<Tuple<String, BuildingDraftList>> sources = new ArrayList<Tuple<String,BuildingDraftList>>();
		sources.add(new Tuple<String, BuildingDraftList>("Residential", Drafts.RESIDENTIALS));
		sources.add(new Tuple<String, BuildingDraftList>("Commercial", Drafts.COMMERCIALS));
		sources.add(new Tuple<String, BuildingDraftList>("Industrial", Drafts.INDUSTRIALS));
		
		for(Tuple<String, BuildingDraftList> source:sources){
			int[] count = new int[3];
			
			for(BuildingDraft draft:source.getSecond()){
				// Levels are used as indices 1 to 3 shifted to 0 to 2, so any other level would go
				// out of bounds here.
				count[draft.level-1]++;
			}
			
			for(int i=0; i<3; i++){
				Gdx.app.debug(tag, source.getFirst() + " level " + (i+1) + ": " + count[i]);
			}
		}
		
		Drafts.BUILDING_PEOPLE_COUNTER = new BuildingPeopleCounter();
	}


	/**
	 * Reports the last hint given to alive(), such as the id and file of the draft being
	 * processed. It then raises an Error, which catch (Exception) blocks do not intercept.
	 */
	@Override
	public void handle(long timeout, Object lastHint) {
		TheoTown.analytics.logEvent("Watchdog", "" + lastHint, "" + timeout);
		
		throw new Error("Timeout after " + timeout + "ms when processing " + lastHint);
	}
}
