/*
 * Serves as the shared base for loaders that turn one JSON definition into a Draft. A subclass
 * receives its object through setSource, builds or fetches the draft with getDraft and calls
 * loadDefaults for the common properties. It then uses the protected helpers for colors, image
 * frames, influences, animations, road flags, transitions and spawners. loadDefaults checks id
 * clashes against the global Drafts registry, merges templates into the source before reading
 * anything else, and registers the draft and its scripts with the scripting environment. The frame
 * helpers add sub-images to the world image and return their frame indices, while custom road flag
 * names live in one static list shared by every loader.
 */
package info.zenromex.theotown.draftloader;

import com.badlogic.gdx.files.FileHandle;

import info.zenromex.theotown.crossplatform.TheoTown;
import info.zenromex.theotown.draft.AnimationDraft;
import info.zenromex.theotown.draft.AnimationSpot;
import info.zenromex.theotown.draft.CategoryDraft;
import info.zenromex.theotown.draft.ColorDraft;
import info.zenromex.theotown.draft.Draft;
import info.zenromex.theotown.draft.FilterDraft;
import info.zenromex.theotown.draft.Spawner;
import info.zenromex.theotown.draft.TemplateDraft;
import info.zenromex.theotown.draft.Transition;
import info.zenromex.theotown.draft.ViewportDraft;
import info.zenromex.theotown.draft.requirement.DraftRequirement;
import info.zenromex.theotown.map.components.InfluenceType;
import info.zenromex.theotown.resources.Drafts;
import info.zenromex.theotown.resources.Resources;
import info.zenromex.theotown.resources.ScriptingManager;
import info.zenromex.theotown.resources.TPCModule;
import info.zenromex.theotown.resources.WinterManager;
import info.zenromex.theotown.scripting.ScriptingEnvironment;
import info.zenromex.theotown.util.Files;
import info.zenromex.theotown.util.JSONUtil;

import io.fenvatix.stapel2d.drawing.Color;
import io.fenvatix.stapel2d.drawing.Image;
import io.fenvatix.stapel2d.util.IntList;
import io.fenvatix.stapel2d.util.json.JSONArray;
import io.fenvatix.stapel2d.util.json.JSONException;
import io.fenvatix.stapel2d.util.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public abstract class DraftLoader {

	/**
	 * Default handle placement puts x at the left edge and derives y from the frame size;
	 * TOPLEFT_HANDLER below pins both handle coordinates to 0.
	 */
	public static final ImageHandler DEFAULT_HANDLER = new ImageHandler();
	public static final ImageHandler TOPLEFT_HANDLER = new ImageHandler() {
		
		@Override
		public int getHandleX(int w, int h) {
			return 0;
		}
		
		@Override
		public int getHandleY(int w, int h) {
			return 0;
		}
	};

	/**
	 * The definition being loaded; helpers without a JSONObject parameter read from it, so
	 * setSource must run before load.
	 */
	protected JSONObject src;
	/**
	 * The draft already registered under the id being loaded, looked up in loadDefaults; it is the
	 * same object as the new draft when getDraft fetched it for inheritance.
	 */
	protected Draft oldDraft;
	/**
	 * Custom road flag names collected from every "allocate" list across all loaders; the name at
	 * index i owns bit 31 - i, so the order of first allocation fixes each name's bit.
	 */
	private static final List<String> customFlags = new ArrayList<String>();

	public abstract String[] getLoadingTags();
	
	public void setSource(JSONObject src) {
		this.src = src;
	}
	
	public abstract Draft load() throws JSONException;
	
	public void beforeLoading() {}
	
	public void afterLoading() {}
	
	protected void loadDefaults(Draft draft) throws JSONException {
		loadDefaults(draft, src);
	}
	
	/**
	 * A plugin draft counts as privileged only if its "privileged" key is accepted by TPCModule;
	 * without the key it is not.
	 */
	private boolean isPrivileged() {
		if (src.has("privileged")) {
			String key = src.optString("privileged", "");
			return TPCModule.getInstance().isTrusted(key);
		}
		return false;
	}
	
	/**
	 * With "inherit", the registered draft of the same id is returned so loading updates it in
	 * place, and a missing one is an error. Otherwise a fresh instance is made by reflection, and
	 * null is returned if that fails.
	 */
	@SuppressWarnings("unchecked")
	protected <T extends Draft> T getDraft(JSONObject src, Class<T> type) throws JSONException {
		if (src.has("inherit")) {
			T draft = Drafts.get(src.getString("id"), type);
			if (draft == null)
				throw new IllegalArgumentException("" + src.optString("id") + " could not be found!");
			return draft;
		}
		try {
			return type.newInstance();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Fills the properties every draft shares; most optional keys default to the draft's current
	 * value, so an inherited draft keeps what it had unless the JSON sets it.
	 */
	@SuppressWarnings("deprecation")
	protected void loadDefaults(Draft draft, JSONObject src) throws JSONException {
		// Plugin data comes from PluginHelper's static state for the plugin currently being
		// loaded; drafts that are not from a plugin are always privileged.
		draft.plugin = PluginHelper.isPlugin();
		
		// Save plugin stuff
		if (draft.plugin) {
			draft.protectedPlugin = PluginHelper.PRIVATE;
			draft.pluginFile = PluginHelper.FILE;
			draft.parentFile = PluginHelper.PARENT_FILE;
			draft.path = PluginHelper.PATH;
			draft.privileged = isPrivileged();
			draft.pluginId = PluginHelper.PLUGIN_ID;
		} else
			draft.privileged = true;
		
		// Load id
		draft.id = src.getString("id");
		
		// If getDraft returned the registered draft, the JSON needs "inherit":true and the draft
		// must not be final. A different registered draft needs "override":true and must not be
		// final, and it is detached from its category. "override" with no prior draft is an error.
		oldDraft = Drafts.ALL.get(draft.id);
		if (oldDraft == draft) {
			if (!src.optBoolean("inherit", false))
				throw new IllegalArgumentException("" + draft.id + " is already in use. Use another id or add \"override\":true to your plugin.");
			else if (oldDraft.isFinal)
				throw new IllegalArgumentException("" + draft.id + " may not be inherited from because it's final!");
		} else if (oldDraft != null) {
			if (!src.optBoolean("override", false))
				throw new IllegalArgumentException("" + draft.id + " is already in use. Use another id or add \"override\":true to your plugin.");
			else if (oldDraft.isFinal)
				throw new IllegalArgumentException("" + draft.id + " may not be overridden because it's final!");
			else if (oldDraft.category != null)
				oldDraft.category.removeChild(oldDraft);
		} else if (src.optBoolean("override", false))
			throw new IllegalArgumentException("Id " + draft.id + " could not be overridden as no prior definition has been found!");
			

		// Check min version
		if (src.has("min version")) {
			// Rejects the draft when the game's version code is lower than the requested one, e.g.
			// min version 1200 against code 1190 throws.
			int minVersion = src.getInt("min version");
			if (minVersion > TheoTown.VERSION_CODE) 
				throw new IllegalArgumentException("" + draft.id + " requires at least version " + minVersion + " but got " + TheoTown.VERSION_CODE);
		}
		
		// Templates are merged into src before any other key is read, so their values act like
		// keys written here. A single string is wrapped into a one-element array, and templates
		// are applied in array order.
		if (src.has("template")) {
			JSONArray arr = src.optJSONArray("template");

			if (arr == null) {
				arr = new JSONArray();
				arr.put(src.getString("template"));
			} 
			
			for (int i = 0; i < arr.length(); i++) {
				String templateId = arr.getString(i);
				TemplateDraft templateDraft = (TemplateDraft) Drafts.ALL.get(templateId);
				if (templateDraft == null)
					throw new IllegalArgumentException("Could not find template " + templateId);
				JSONObject template = templateDraft.content;
				JSONUtil.mergeJSONObjects(src, template, false);
			}
			
		}
		
		// type
		draft.type = src.optString("type", "none");
		
		// Some default properties
		draft.title = src.optString("title", draft.title);
		draft.text = src.optString("text", draft.text);
		
		draft.hidden = src.optBoolean("hidden", draft.hidden);
		draft.author = src.optString("author", "Alex Example & Sam Example");
		draft.dev = src.optBoolean("dev", draft.dev);
		draft.isFinal = src.optBoolean("final", draft.isFinal);
		// Unless set, the id is hidden for final drafts and for plugin drafts that are privileged
		// or private.
		draft.hideId = src.optBoolean("hide id", draft.plugin && (draft.privileged || PluginHelper.PRIVATE) || draft.isFinal);
		draft.muteLua = src.optBoolean("mute lua", draft.muteLua);
		draft.strictLua = src.optBoolean("strict lua", draft.strictLua);
		
		// A sound object without "file", or a value that is not an object, resets the click sound
		// to 0.
		if (src.has("sound click")) {
			JSONObject obj = src.optJSONObject("sound click");
			if (obj != null && obj.has("file")) {
				draft.soundClick = PluginHelper.loadSound(obj.getString("file"));
			} else
				draft.soundClick = 0;
		}
		
		// Integer.MIN_VALUE marks "no ordinal". "ordinal from" needs an explicit ordinal and adds
		// the named draft's ordinal to it, e.g. 2 plus 10 gives 12.
		draft.ordinal = src.optInt("ordinal", Integer.MIN_VALUE);

		// ordinal from
		if (src.has("ordinal from")) {
			if (draft.ordinal == Integer.MIN_VALUE)
				throw new IllegalArgumentException("ordinal from can only be used in combination with ordinal");
			
			String id = src.getString("ordinal from");
			Draft otherDraft = Drafts.ALL.get(id);
			if (otherDraft == null)
				throw new IllegalArgumentException("May not find " + id + " to get ordinal from");
			
			draft.ordinal += otherDraft.ordinal;
		}
		
		JSONObject meta = src.optJSONObject("meta");
		if (meta != null)
			draft.meta = meta;
		
		// Translation
		draft.titleId = src.optString("title id", draft.titleId);
		draft.textId = src.optString("text id", draft.textId);

		// separator
		draft.separator = src.optBoolean("separator", draft.separator);

		// Try to load images
		draft.previewFrames = loadFrames("preview frames", src, draft, draft.previewFrames);
		draft.iconFrames = loadFrames("icon frames", src, draft, draft.iconFrames);
		
		draft.showNewMarker = src.optBoolean("show new marker", draft.showNewMarker);
		
		// Load category
		String categoryId = src.optString("category", draft.category != null ? draft.category.id : null);
		if (categoryId != null && !categoryId.equals(draft.id)) {
			draft.category = Drafts.get(categoryId, CategoryDraft.class);
			if (draft.category == null)
				throw new IllegalArgumentException("No category " + categoryId + " could be found");
		}

		// category from
		String categoryFromId = src.optString("category from", null);
		// Applied after "category", so "category from" wins when both are present; the other
		// draft's category may be null.
		if (categoryFromId != null) {
			Draft otherDraft = Drafts.ALL.get(categoryFromId);
			if (otherDraft == null)
				throw new IllegalArgumentException("May not find " + categoryFromId + " to get category from");
			
			draft.category = otherDraft.category;
		}
		
		// Load requirement
		draft.setRequirement(getRequirement(src, draft.privileged, draft.getRequirement()));
		
		// Only a newly created draft is registered; an inherited one is the same object and is
		// already known.
		if (oldDraft != draft)
			ScriptingEnvironment.getInstance().registerDraft(draft);
		
		// Scripts
		if (src.has("script") || src.has("scripts")) {
			List<String> paths = new ArrayList<String>();
			List<String> codes = new ArrayList<String>();
			String tag = src.has("scripts") ? "scripts" : "script";
			JSONArray arr = src.optJSONArray(tag);

			if (arr == null) {
				arr = new JSONArray();
				arr.put(src.getString(tag));
			} 

			for (int i = 0; i < arr.length(); i++) {
				String s = arr.getString(i);
				if (s.startsWith("#")) {
					s = s.substring(1);
					JSONObject obj = ScriptingManager.getInstance().get(s);
					if (obj != null) {
						paths.add(obj.optString("path"));
						codes.add(obj.optString("code"));
					}
				} else if (s.toLowerCase(Locale.ENGLISH).endsWith(".lua")) {
					File file = PluginHelper.resolveFile(s);
					if (file.exists()) {
						String code = Files.readTextFile(new FileHandle(file));
						paths.add(file.getAbsolutePath());
						codes.add(code);
					} else {
						throw new IllegalArgumentException("Couldn't find script " + s);
					}
				} else {
					paths.add(PluginHelper.FILE + ":" + draft.id + ":" + (i + 1));
					codes.add(s);
				}
			}
			// Nothing is registered when every entry was an unknown "#" name.
			if (paths.size() > 0)
				ScriptingEnvironment.getInstance().registerScripts(draft, codes, paths);
		}
	}
	
	/**
	 * Premium keys are only consulted in premium builds, and there they take precedence. A
	 * singular key holds one object, a plural key an array, and with none present the fallback is
	 * kept.
	 */
	protected DraftRequirement getRequirement(JSONObject src, boolean privileged, DraftRequirement fallback) throws JSONException {
		if (TheoTown.PREMIUM && src.has("premium requirement"))
			return new DraftRequirement(src.getJSONObject("premium requirement"), privileged);
		else if (TheoTown.PREMIUM && src.has("premium requirements"))
			return new DraftRequirement(src.getJSONArray("premium requirements"), privileged);
		else if (src.has("requirement"))
			return new DraftRequirement(src.getJSONObject("requirement"), privileged);
		else if (src.has("requirements"))
			return new DraftRequirement(src.getJSONArray("requirements"), privileged);
		else
			return fallback;
	}
	
	/**
	 * Returns opt only when the key is absent; a present but malformed color still throws.
	 */
	protected Color optColor(String name, Color opt) throws JSONException {
		Color color = loadColor(name);
		if (color == null)
			return opt;
		return color;
	}
	
	protected Color loadColor(String name) throws JSONException {
		return loadColor(name, src);
	}
	
	protected Color loadColor(String name, JSONObject src) throws JSONException {
		if (src.has(name)) {
			return loadColor(src.getJSONObject(name));
		}
		return null;
	}
	
	/**
	 * Three forms are accepted: "id" reuses a registered ColorDraft's color, "hex" parses a hex
	 * string, and otherwise r, g, b and an optional a (default 255) are read.
	 */
	protected Color loadColor(JSONObject obj) throws JSONException {
		if (obj.has("id")) {
			String id = obj.getString("id");
			ColorDraft draft = (ColorDraft) Drafts.ALL.get(id);
			if (draft == null)
				throw new IllegalArgumentException("No color of id " + id + " could be found");
			
			return draft.color;
		} else if (obj.has("hex")) {
			int r, g, b, a = 255;
			String hex = obj.getString("hex");
			int l = hex.length();
			// The hex string is read from its end, so a leading "#" or other prefix is ignored. In
			// the long form the last six digits are RGB and the two before them alpha, e.g.
			// "80FF0000" gives a=128, r=255, g=0, b=0. In the short form each channel is one digit
			// times 16, so "F80" gives r=240, g=128, b=0.
			if (hex.length() >= 6) {
				r = Integer.valueOf(hex.substring(l - 6, l - 4), 16);
				g = Integer.valueOf(hex.substring(l - 4, l - 2), 16);
				b = Integer.valueOf(hex.substring(l - 2, l), 16);
				if (l >= 8) 
					a = Integer.valueOf(hex.substring(l - 8, l - 6), 16);
			} else if (l >= 3) {
				r = 16 * Character.digit(hex.charAt(l - 3), 16);
				g = 16 * Character.digit(hex.charAt(l - 2), 16);
				b = 16 * Character.digit(hex.charAt(l - 1), 16);
				if (l >= 4)
					a = 16 * Character.digit(hex.charAt(l - 4), 16);
			} else {
				throw new IllegalArgumentException("Color hex string " + hex + " must have length >=3");
			}
			return new Color(r, g, b, a);
		} else {
			int r = obj.getInt("r");
			int g = obj.getInt("g");
			int b = obj.getInt("b");
			int a = obj.optInt("a", 255);
			return new Color(r, g, b, a);
		}
	}
	
	protected int[] loadFrames(String name, Draft draft, int[] fallback) throws JSONException {
		return loadFrames(name, DEFAULT_HANDLER, src, draft, fallback);
	}
	
	protected int[] loadFrames(String name, ImageHandler handler, Draft draft, int[] fallback) throws JSONException {
		return loadFrames(name, handler, src, draft, fallback);
	}
	
	protected int[] loadFrames(String name, JSONObject src, Draft draft, int[] fallback) throws JSONException {
		return loadFrames(name, DEFAULT_HANDLER, src, draft, fallback);
	}
	
	/**
	 * When a "<name> winter" variant exists, it is loaded the same way and the pair is registered
	 * with WinterManager by first frame and count. The winter list must have the same length, and
	 * winter data is ignored when the base frames are null.
	 */
	protected int[] loadFrames(String name, ImageHandler handler, JSONObject src, Draft draft, int[] fallback) throws JSONException {
		int[] frames = loadFramesRaw(name, handler, src, draft, fallback);
		if (frames != null && src.has(name + " winter")) {
			int[] winterFrames = loadFramesRaw(name + " winter", handler, src, draft, null);
			if (winterFrames.length != frames.length)
				throw new IllegalArgumentException("Winter frames for " + name + 
						" have length " + winterFrames.length + " instead of " + frames.length);
			WinterManager.registerWinterFrames(frames[0], winterFrames[0], frames.length);
		}
		return frames;
	}
	
	/**
	 * Returns fallback when the key is absent. The value may be one object or an array of entries,
	 * and each entry appends world-image frame indices to one running list, so later "ref" entries
	 * can point at frames added by earlier ones.
	 */
	private int[] loadFramesRaw(String name, ImageHandler handler, JSONObject src, Draft draft, int[] fallback) throws JSONException {
		if (!src.has(name))
			return fallback;
		
		JSONArray arr;
		if (src.get(name) instanceof JSONArray) {
			arr = src.getJSONArray(name);
		} else {
			arr = new JSONArray();
			arr.put(src.getJSONObject(name));
		}
		
		IntList list = new IntList(arr.length());
		int i, j, x, y, w, h, offsetX, offsetY;
		
		int[] silentFrames = null;
		Image image = Resources.IMAGE_WORLD;
		
		for (i = 0; i < arr.length(); i++) {
			// A null entry stands for frame index 0.
			if (arr.isNull(i)) {
				list.add(0);
				continue;
			}
			JSONObject obj = arr.getJSONObject(i);
			
			// Silent frames add nothing to the list; they are kept only for later "ref" entries
			// with "silent": true in the same array.
			if (obj.has("silent frames")) {
				silentFrames = loadFramesRaw("silent frames", handler, obj, draft, null);
			} else if (obj.has("steal")) {
				String id = obj.getString("steal");
				Draft stealDraft = Drafts.ALL.get(id);
				if (stealDraft == null)
					throw new IllegalArgumentException("May not find draft " + id + " to steal frames from");
				int[] frames;
				switch (obj.optString("type", "frames")) {
				case "frames":
					ViewportDraft viewportDraft = (ViewportDraft) stealDraft;
					frames = viewportDraft.frames;
					break;
				case "preview frames":
					frames = stealDraft.previewFrames;
					break;
				default:
					throw new IllegalArgumentException("Steal type " + obj.getString("type") + " is not supported");
				}
				if (frames == null)
					throw new IllegalArgumentException("May not steal any frames from " + id);
				
				int frame_ = obj.optInt("frame", 0);
				int count = obj.optInt("count", 1);
				int moveX = obj.optInt("move x", 0);
				int moveY = obj.optInt("move y", 0);
				
				if (count == -1) count = Integer.MAX_VALUE;
				while (count > 0 && frame_ < frames.length) {
					int frame = frames[frame_];

					// Unshifted frames are shared by index. A move, or "share": false, creates a
					// new frame on the source frame's texture with its handle shifted, e.g. move x
					// 4 turns handle x 10 into 6.
					if (moveX == 0 && moveY == 0 && obj.optBoolean("share", true))
						list.add(frame);
					else {
						float handleX = image.getHandleX(frame) - moveX;
						float handleY = image.getHandleY(frame) - moveY;
						image.selectTexture(image.getTextureId(frame));
						list.add(image.addFrame(frame, handleX, handleY));
						image.selectTexture(0);
					}

					count--;
					frame_++;
				}
			} else if (obj.has("ref")) {
				// Repeats frames already in this list, or from the silent frames, by index. Count
				// -1 means every frame from "ref" onward, e.g. ref 1 on a list of 4 copies 3
				// frames.
				int frame_ = obj.getInt("ref");
				int moveX = obj.optInt("move x", 0);
				int moveY = obj.optInt("move y", 0);
				int count = obj.optInt("count", 1);
				boolean silent = obj.optBoolean("silent", false);
				if (count == -1) count = (silent ? silentFrames.length : list.size()) - frame_;
				
				while (count > 0 && frame_ < (silent ? silentFrames.length : list.size())) {
					int frame = (silent ? silentFrames[frame_] : list.get(frame_));

					if (moveX == 0 && moveY == 0 && obj.optBoolean("share", true))
						list.add(frame);
					else {
						float handleX = image.getHandleX(frame) - moveX;
						float handleY = image.getHandleY(frame) - moveY;
						list.add(image.addFrame(frame, handleX, handleY));
					}

					count--;
					frame_++;
				}
			} else {
				if (obj.has("bmp")) {
					// For bitmap frames, PluginHelper adds the file and returns its x, y, width,
					// height and texture, and a null result skips the entry. Explicit placement is
					// reserved for privileged drafts, and "x" and "y" here are offsets within the
					// bitmap.
					int[] placement = null;
					if (obj.has("place x") || obj.has("place y")) {
						if (!draft.privileged)
							throw new IllegalArgumentException("Placement is only supported in privileged plugins");
						
						placement = new int[2];
						placement[0] = obj.optInt("place x");
						placement[1] = obj.optInt("place y");
					}
					int[] bmp = PluginHelper.addBitmapFrame(obj.getString("bmp"), placement);
					if (bmp == null) continue;
					offsetX = obj.optInt("x", 0);
					offsetY = obj.optInt("y", 0);
					x = bmp[0] + offsetX;
					y = bmp[1] + offsetY;
					w = obj.optInt("w", bmp[2]);
					h = obj.optInt("h", bmp[3]);
					image.selectTexture(bmp[4]);
				} else {
					// Otherwise the rectangle is given directly in world-image coordinates and
					// shifted by the offsets.
					offsetX = obj.optInt("offset x", 0);
					offsetY = obj.optInt("offset y", 0);
					x = obj.getInt("x") + offsetX;
					y = obj.getInt("y") + offsetY;
					w = obj.getInt("w");
					h = obj.getInt("h");
				}
				
				int targetW = obj.optInt("target w", w);
				int targetH = obj.optInt("target h", h);
				int count = obj.optInt("count", 1);

				// default values
				int handleX = handler.getHandleX(w, h);
				int handleY = handler.getHandleY(w, h);
				
				// custom values
				handleX = obj.optInt("handle x", handleX);
				handleY = obj.optInt("handle y", handleY);
				
				// By default consecutive frames step right by one width; the factors allow
				// stepping down or diagonally, e.g. width factor 0 and height factor 1 walk down a
				// column.
				int skipWidthFactor = obj.optInt("skip width factor", 1);
				int skipHeightFactor = obj.optInt("skip height factor", 0);
				
				// Guards the scale divisor against zero sizes. Each frame is scaled from w by h to
				// the target size, e.g. a width of 32 with target w 64 scales by 2.
				int wDiv = w != 0 ? w : 1;
				int hDiv = h != 0 ? h : 1;
				
				for (j = 0; j < count; j++) {
					int frame = image.addFrame(x, y, w, h, handleX, handleY);
					image.scale(frame, (float) targetW / wDiv, (float) targetH / hDiv);
					list.add(frame);
					
					x += skipWidthFactor * w;
					y += skipHeightFactor * h;
				}
				
				// Returns to texture 0 so later entries are not cut from the bitmap's texture.
				image.selectTexture(0);
				
				// "n" is the total number of repeats and overrides "copies". Each extra copy
				// re-appends the last count frames, e.g. count 2 with n 3 turns [a, b] into [a, b,
				// a, b, a, b].
				int copies = obj.optInt("copies", 0);
				copies = obj.optInt("n", copies + 1) - 1;
				for (j = 0; j < copies * count; j++)
					list.add(list.get(list.size() - count));
			}
		}
		
		// An empty array still yields one frame, a zero-sized one.
		if (arr.length() == 0) {
			list.add(image.addFrame(0f, 0f, 0f, 0f));
		}
		
		return list.reduce();
	}
	
	protected int[] loadInfluences() {
		return loadInfluences(null, src);
	}
	
	protected int[] loadInfluences(JSONObject src) {
		return loadInfluences(null, src);
	}
	
	protected int[] loadInfluences(int[] base) {
		return loadInfluences(base, src);
	}
	
	/**
	 * The result has one slot per influence type in ordinal order. Base values are copied as far
	 * as both lengths allow, the remaining slots start at 0, and each type's tag in src replaces
	 * its slot.
	 */
	protected int[] loadInfluences(int[] base, JSONObject src) {
		int i;
		int[] inf = new int[InfluenceType.cachedValues().length];
		
		if (base != null)
			System.arraycopy(base, 0, inf, 0, Math.min(inf.length, base.length));
		
		for (InfluenceType influenceType : InfluenceType.cachedValues()) {
			i = influenceType.ordinal();
			inf[i] = src.optInt(influenceType.getTag(), inf[i]);
		}
		return inf;
	}
	
	protected List<AnimationSpot> loadAnimations(String tag) throws JSONException {
		return loadAnimations(tag, src);
	}
	
	/**
	 * The tag must exist. Each entry needs the "id" of a registered animation draft, and its shift
	 * defaults to the entry's index.
	 */
	protected List<AnimationSpot> loadAnimations(String tag, JSONObject src) throws JSONException {
		List<AnimationSpot> animationSpots = new ArrayList<AnimationSpot>();
		JSONArray arr = src.getJSONArray(tag);
		for (int i = 0; i < arr.length(); i++) {
			JSONObject animObj = arr.getJSONObject(i);
			String id = animObj.getString("id");
			int x = animObj.optInt("x", 0);
			int y = animObj.optInt("y", 0);
			int shift = animObj.optInt("shift", i);
			// The boolean keys become bit flags: on fire 1, on crime 2, is burning 4, in summer 8,
			// in winter 16.
			int flags = 0;
			if (animObj.optBoolean("on fire", false))
				flags |= 1;
			if (animObj.optBoolean("on crime", false))
				flags |= 2;
			if (animObj.optBoolean("is burning", false))
				flags |= 4;
			if (animObj.optBoolean("in winter", false))
				flags |= 0x10;
			if (animObj.optBoolean("in summer", false))
				flags |= 8;
			// Without "date" the animation spans a full 360-day year. Dates use 30-day months with
			// 1-based day and month, e.g. start day 5 in month 3 gives startDay 4 + 60 = 64.
			// "repeat" sets the cycle to 7, 30 or 360 days (unknown values give 360), and "days
			// total" overrides it.
			int startDay = 0;
			int days = 360;
			int daysTotal = 0;
			JSONObject dateObj = animObj.optJSONObject("date");
			if (dateObj != null) {
				startDay = dateObj.optInt("start day", 1) - 1;
				startDay += (dateObj.optInt("start month", 1) - 1) * 30;
				days = dateObj.optInt("days", 1);
				switch (dateObj.optString("repeat", "yearly").toLowerCase(Locale.ENGLISH)) {
				case "monthly":
					daysTotal = 30;
					break;
				case "weekly":
					daysTotal = 7;
					break;
				case "yearly":
				default:
					daysTotal = 360;
				break;
				}
				daysTotal = dateObj.optInt("days total", daysTotal);
			}
			// Frames may be an array, a single number under "frames", or one under "frame"; with
			// neither key, targetFrames stays null.
			JSONArray targetFramesArray = animObj.optJSONArray("frames");
			if (targetFramesArray == null && (animObj.has("frames") || animObj.has("frame"))) {
				targetFramesArray = new JSONArray();
				if (animObj.has("frames"))
					targetFramesArray.put(animObj.getInt("frames"));
				else
					targetFramesArray.put(animObj.getInt("frame"));
			}
			int[] targetFrames = null;
			if (targetFramesArray != null) {
				targetFrames = new int[targetFramesArray.length()];
				for (int j = 0; j < targetFramesArray.length(); j++) {
					targetFrames[j] = targetFramesArray.getInt(j);
				}
			}
			
			if (!Drafts.ALL.containsKey(id))
				throw new IllegalArgumentException("Could not find an animation draft of id " + id + " !");
			AnimationSpot animationSpot = new AnimationSpot((AnimationDraft) Drafts.ALL.get(id),
					x, y, shift, flags, targetFrames);
			animationSpot.startDay = startDay;
			animationSpot.days = days;
			animationSpot.daysTotal = daysTotal;
			
			animationSpots.add(animationSpot);
		}
		return animationSpots;
	}
	
	/**
	 * Each entry is a list of indices. Fewer lists than frameSize is an error, and an absent tag
	 * gives null.
	 */
	protected int[][] loadFrameAnimationIndices(String tag, int frameSize, JSONObject src) throws JSONException {
		if (src.has(tag)) {
			JSONArray arr = src.getJSONArray(tag);
			int[][] frameIndices = new int[arr.length()][];
			for (int i = 0; i < arr.length(); i++) {
				JSONArray animations = arr.getJSONArray(i);
				int[] indices = new int[animations.length()];
				for (int j = 0; j < animations.length(); j++)
					indices[j] = animations.getInt(j);
				frameIndices[i] = indices;
			}
			if (frameIndices.length < frameSize)
				throw new JSONException("You have to provide at least " + frameSize +
						" index lists instead of " + frameIndices.length);
			return frameIndices;
		} else
			return null;
	}
	
	/**
	 * Chooses a frame's default handle from its size. The y handle sits (w / 32) * 8 above the
	 * bottom, using integer division: w 64 and h 100 give 84, and w 40 gives h - 8.
	 */
	protected static class ImageHandler {

		public int getHandleX(int w, int h) {
			return 0;
		}

		public int getHandleY(int w, int h) {
			return h - w / 32 * 16 / 2;
		}
	}
	
	protected int loadRoadFlags(String name) {
		return loadRoadFlags(name, src);
	}
	
	protected int loadRoadFlags(String name, JSONObject src) {
		return loadRoadFlags(name, src, 0x800E0);
	}
	
	/**
	 * Allocation lists register custom flag names in the shared static list. Empty and already
	 * known names are skipped, and a 20th distinct name throws.
	 */
	protected int loadRoadFlags(String name, JSONObject src, int defaultFlags) {
		int flags = 0;
		int i, bit;
		
		JSONArray arr = src.optJSONArray("allocate " + name);
		if (arr == null && src.has("allocate " + name)) {
			arr = new JSONArray();
			arr.put(src.optString("allocate " + name));
		}
		
		if (arr != null) {
			for (i = 0; i < arr.length(); i++) {
				String id = arr.optString(i);
				
				if (id.isEmpty())
					continue;
				
				if (customFlags.contains(id))
					continue;
				
				if (customFlags.size() >= 19)
					throw new IllegalArgumentException("Too much custom flags (max. 19 allowed)");
				
				customFlags.add(id);
			}
		}
		
		// Flag order matters. "<name> normal" (default true) starts from defaultFlags, and each
		// known key then sets or clears its bit. "all" overwrites everything with all bits set,
		// and custom flags are ORed last, so they can only add bits.
		if (src.optBoolean(name + " normal", true)) flags |= defaultFlags;
		flags = interpretFlag(src, name + " military", flags, 2);
		flags = interpretFlag(src, name + " pedestrian", flags, 4);
		flags = interpretFlag(src, name + " tram", flags, 8);
		flags = interpretFlag(src, name + " airport", flags, 16);
		flags = interpretFlag(src, name + " user0", flags, 8192);
		flags = interpretFlag(src, name + " user1", flags, 16384);
		flags = interpretFlag(src, name + " user2", flags, 32768);
		flags = interpretFlag(src, name + " user3", flags, 65536);
		flags = interpretFlag(src, name + " user4", flags, 131072);
		flags = interpretFlag(src, name + " user5", flags, 262144);
		flags = interpretFlag(src, name + " user6", flags, 524288);
		flags = interpretFlag(src, name + " user7", flags, 1048576);
		flags = interpretFlag(src, name + " user8", flags, 2097152);
		flags = interpretFlag(src, name + " user9", flags, 4194304);

		flags = interpretFlag(src, name + " pkw", flags, 32);
		flags = interpretFlag(src, name + " lkw", flags, 64);
		flags = interpretFlag(src, name + " bus", flags, 128);
		flags = interpretFlag(src, name + " train", flags, 256);
		flags = interpretFlag(src, name + " maglev", flags, 512);
		flags = interpretFlag(src, name + " monorail", flags, 1024);
		flags = interpretFlag(src, name + " high speed", flags, 2048);
		flags = interpretFlag(src, name + " subway", flags, 4096);
		flags = interpretFlag(src, name + " tractor", flags, 524288);
		
		if (src.optBoolean(name + " all", false))
			flags = 0xFFFFFFFF;
		
		// Custom flags occupy the bits from the top down
		for (i = 0; i < customFlags.size(); i++)
			if (src.optBoolean(name + " " + customFlags.get(i), false)) {
				// The i-th allocated name maps to bit 31 - i, e.g. the first to the sign bit and
				// the third to bit 29.
				bit = 1 << (31 - i);
				flags |= bit;
			}
		
		return flags;
	}
	
	/**
	 * A key decides only when present: true sets the bit, false clears it, and absence leaves the
	 * flags unchanged.
	 */
	private int interpretFlag(JSONObject src, String name, int flags, int flag) {
		if (src.has(name)) {
			if (src.optBoolean(name))
				flags |= flag;
			else
				flags &= ~flag;
		}
		return flags;
	}
	
	/**
	 * The fallback is kept when TransitionLoader finds nothing for the tag.
	 */
	protected List<Transition> loadTransitions(JSONObject src, String tag, List<Transition> fallback) throws JSONException {
		List<Transition> transitions = new TransitionLoader().loadTransitions(src, tag);
		return transitions != null ? transitions : fallback;
	}
	
	/**
	 * Pads by cycling the array, e.g. [1, 2] to length 5 gives [1, 2, 1, 2, 1]; arrays that are
	 * already long enough are returned as they are.
	 */
	protected int[] extendArray(int[] arr, int n) {
		if (arr.length >= n)
			return arr;
		
		int[] result = new int[n];
		
		for (int i = 0; i < result.length; i++)
			result[i] = arr[i % arr.length];
		
		return result;
	}
	
	/**
	 * A plain string is shorthand for {"filter": id}, and a filter spawner uses that filter draft.
	 * Otherwise a spawner is built from "p", "height" and "radius", and an absent key gives the
	 * fallback.
	 */
	protected Spawner loadSpawner(String name, Spawner fallback) throws JSONException {
		JSONObject spawnerObj = src.optJSONObject(name);
		if (spawnerObj == null && src.has(name)) {
			spawnerObj = new JSONObject();
			spawnerObj.put("filter", src.getString(name));
		}
		if (spawnerObj != null) {
			if (spawnerObj.has("filter")) {
				FilterDraft filterDraft = Drafts.get(spawnerObj.getString("filter"), FilterDraft.class);
				if (filterDraft == null)
					throw new IllegalArgumentException("Found no filter of id " + spawnerObj.getString("filter"));
				
				return new Spawner(filterDraft);
			} else if (spawnerObj.has("script")) {
				
			}
			float p = (float) spawnerObj.optDouble("p");
			float h = (float) spawnerObj.optDouble("height");
			float r = (float) spawnerObj.optDouble("radius");
			return new Spawner(p, h, r);
		}
		
		return fallback;
	}
}
