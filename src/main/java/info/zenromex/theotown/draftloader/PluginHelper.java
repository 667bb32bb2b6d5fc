/*
 * Packs plugin images into one rectangular area of the world texture and records where each one
 * went, and also keeps error state for the plugin being loaded. All state is static: the target
 * area, a flat list of occupied rectangles relative to that area, a per-column skip table, and a
 * list of placements read from preferences. Call setTexureArea first, then optionally loadCache.
 * Then preloadImages or addBitmapFrame place images, either at the next matching cached spot or at
 * a free spot found by findPlace, and register a lazy texture source at that spot. saveCache
 * stores the placements for the next run, and afterLoading drops the lookup state.
 */
package info.zenromex.theotown.draftloader;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.utils.Base64Coder;

import info.zenromex.theotown.resources.Resources;
import info.zenromex.theotown.resources.SoundPlayer;
import info.zenromex.theotown.util.PixmapUtil;
import info.zenromex.theotown.util.ProgressSetter;
import info.zenromex.theotown.util.StopWatch;
import info.zenromex.theotown.util.StringFormatter;

import io.fenvatix.stapel2d.drawing.AbstractBitmapTextureSource;
import io.fenvatix.stapel2d.drawing.Texture;
import io.fenvatix.stapel2d.drawing.TextureSource;
import io.fenvatix.stapel2d.drawing.TiledTextureSource;
import io.fenvatix.stapel2d.util.IntList;
import io.fenvatix.stapel2d.util.json.JSONArray;
import io.fenvatix.stapel2d.util.json.JSONException;
import io.fenvatix.stapel2d.util.json.JSONObject;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class PluginHelper {

	/**
	 * Used by addBitmapFrame only when USE_PREFETCH is set and no free spot exists. If handle
	 * returns true, the same image is placed again automatically; if it returns false, an
	 * IllegalArgumentException is thrown.
	 */
	public static interface OutOfSpaceHandler {
		/**
		 * Tries to free up some space
		 * 
		 * @return true if this was successful. False should result in a crash.
		 */
		public boolean handle();
	}

	private static final String PREF_NAME = "plugin_placement_cache";
	/**
	 * loadCache ignores any saved data whose version differs from this value.
	 */
	private static final int CACHE_VERSION = 0;

	/**
	 * Gates preloadImages and the out-of-space handler path in addBitmapFrame.
	 */
	public static boolean USE_PREFETCH;

	public static int PLUGIN_ID = 0;
	/**
	 * Base directory for resolveFile; when it is null or empty, addBitmapFrame uses names as
	 * given.
	 */
	public static String PATH = "";
	/**
	 * A non-null value means a plugin is being loaded; reportError reads it and may shorten it on
	 * iOS.
	 */
	public static String FILE;
	public static String PARENT_FILE;
	/**
	 * When set, reportError keeps no error source.
	 */
	public static boolean PRIVATE;

	/**
	 * Texture id given to automatically placed images; images with an explicit placement always
	 * use texture 0.
	 */
	public static int textureId;

	/**
	 * Sum of w*h over automatically placed images since the last clearOccupiedSpace.
	 */
	public static int filledPixels;

	private static String error;
	private static String errorSrc;
	private static String errorFile;
	private static String errorParentFile;

	/**
	 * The target area is given in world texture pixels; placements are searched relative to its
	 * top-left corner.
	 */
	private static int targetX = 3072;
	private static int targetY = 2048;
	private static int targetWidth = 1024;
	private static int targetHeight = 2048;
	/**
	 * For each column of the area, holds the smallest right edge of any placed image covering that
	 * column, with 0 meaning none. findPlace jumps there once a column is full. It stays null
	 * until setTexureArea runs, so automatic placement needs that call first.
	 */
	private static short[] nextPos;

	/**
	 * Saved placements as flat x, y, w, h quads; cachePtr marks the next quad to hand out.
	 */
	private static IntList cache = new IntList();
	private static int cachePtr = 0;

	/**
	 * For example, one 512x512 image in a 1024x2048 area gives 262144 / 2097152 = 0.125.
	 */
	public static float getTextureUsage() {
		return filledPixels / (float) (targetWidth * targetHeight);
	}

	/**
	 * Replaces the area and resets the column skip table, but leaves occupied spaces and placed
	 * bitmaps as they are.
	 */
	public static void setTexureArea(int x, int y, int w, int h) {
		targetX = x;
		targetY = y;
		targetWidth = w;
		targetHeight = h;
		nextPos = new short[targetWidth];
		Gdx.app.debug("PluginHelper", StringFormatter.format("Use now texture area %d, %d, %d, %d", x, y, w, h));
	}

	/**
	 * Resets only the rectangle list and the pixel count; nextPos and addedBitmaps keep their
	 * contents.
	 */
	public static void clearOccupiedSpace() {
		occupiedSpaces.clear();
		filledPixels = 0;
	}

	/**
	 * Restores placements saved by saveCache, but only if they were made for the same version and
	 * the same target area, so setTexureArea must come first. A parse error is printed, and any
	 * entries read before it stay in the cache.
	 */
	public static void loadCache() {
		cache.clear();
		cachePtr = 0;
		Preferences pref = Gdx.app.getPreferences(PREF_NAME);
		// This local shadows the field, which is why the field is written below as
		// PluginHelper.cache.
		String cache = pref.getString("cache", null);
		if (cache != null && !cache.isEmpty())
			try {
				JSONObject obj = new JSONObject(cache);
				int version = obj.getInt("version");
				int tx = obj.getInt("target x");
				int ty = obj.getInt("target y");
				int tw = obj.getInt("target w");
				int th = obj.getInt("target h");
				JSONArray placementArr = obj.optJSONArray("placements");
				if (version != CACHE_VERSION || placementArr == null || tx != targetX || ty != targetY || tw != targetWidth || th != targetHeight)
					return;
				for (int i = 0; i < placementArr.length(); i++)
					PluginHelper.cache.add(placementArr.getInt(i));
			} catch (JSONException e) {
				e.printStackTrace();
			}
	}

	/**
	 * Writes the current target area and every occupied rectangle, including reserved areas, to
	 * preferences, and flushes them even if JSON building failed.
	 */
	public static void saveCache() {
		Preferences pref = Gdx.app.getPreferences(PREF_NAME);
		try {
			JSONObject obj = new JSONObject();
			obj.put("version", 0);
			obj.put("target x", targetX);
			obj.put("target y", targetY);
			obj.put("target w", targetWidth);
			obj.put("target h", targetHeight);
			JSONArray placementArr = new JSONArray();
			// Quads are stored in insertion order, the same order in which addBitmapFrame consumes
			// them on the next run.
			for (int i = 0; i < occupiedSpaces.size(); i++)
				placementArr.put(occupiedSpaces.get(i));
			obj.put("placements", placementArr);

			pref.putString("cache", obj.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		pref.flush();
	}

	public static int getTargetX() {
		return targetX;
	}

	public static int getTargetY() {
		return targetY;
	}

	public static int getTargetWidth() {
		return targetWidth;
	}

	public static int getTargetHeight() {
		return targetHeight;
	}

	/**
	 * Keyed by the lower-cased resolved path; each value is {x, y, w, h, textureId}, the same
	 * array addBitmapFrame returns.
	 */
	private static Map<String, int[]> addedBitmaps = new HashMap<String, int[]>();
	/**
	 * Reserved areas in absolute world texture coordinates, as passed to addReservedArea.
	 */
	private static List<int[]> reservedAreas = new ArrayList<int[]>();
	private static List<TextureSource> sources = new ArrayList<TextureSource>();
	/**
	 * Flat x, y, w, h quads relative to the target area; findPlace avoids these.
	 */
	private static IntList occupiedSpaces = new IntList();

	public static boolean isPlugin() {
		return FILE != null;
	}

	public static Map<String, int[]> getAddedBitmaps() {
		return addedBitmaps;
	}

	public static List<int[]> getReservedAreas() {
		return reservedAreas;
	}

	/**
	 * Returns 0 if the sound player throws; the time is logged in both cases.
	 */
	public static int loadSound(String name) {
		String filePath = resolveFile(name).getAbsolutePath();
		StopWatch.start("Loading sound " + name);
		int sound = 0;
		try {
			sound = SoundPlayer.getInstance().loadSound(Gdx.files.absolute(filePath));
		} catch (Exception e) {
			e.printStackTrace();
		}
		StopWatch.stop("Loading sound " + name);
		return sound;
	}

	public static File getMusicPath(String name) {
		return resolveFile(name);
	}

	/**
	 * Tries PATH/name, then PATH with the name lower-cased, then the bare name. The last is
	 * returned even if it does not exist.
	 */
	public static File resolveFile(String name) {
		String filePath = PATH + "/" + name;
		if (!new File(filePath).exists())
			filePath = PATH + "/" + name.toLowerCase(Locale.ENGLISH);
		if (!new File(filePath).exists())
			filePath = name;
		return new File(filePath);
	}

	/**
	 * Strings shorter than 64 characters always count as paths; longer ones count as inline image
	 * data if they decode as Base64.
	 */
	private static boolean isBinary(String path) {
		try {
			if (path.length() < 64)
				return false;
			Base64Coder.decode(path);
			return true;
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			return false;
		}
	}

	private static Pixmap getBinaryBitmap(String raw) {
		byte[] bytes = Base64Coder.decode(raw);
		Pixmap frame = new Pixmap(bytes, 0, bytes.length);
		return frame;
	}

	private static Map<String, int[]> imageSizeCache = new HashMap<>();

	/**
	 * Decodes the image only to read its size, then disposes it. Sizes of files are cached per
	 * path; inline data is decoded again on every call. Returns null if the string is neither an
	 * existing file nor valid Base64.
	 */
	private static int[] getImageSize(String path) {
		File file = new File(path);
		if (file.exists()) {
			// Try to figure out image size
			int[] size = imageSizeCache.get(path);
			if (size != null)
				return size;
			Pixmap bmp = new Pixmap(new FileHandle(file));
			int w = bmp.getWidth();
			int h = bmp.getHeight();
			bmp.dispose();
			size = new int[] { w, h };
			imageSizeCache.put(path, size);
			return size;
		} else if (isBinary(path)) {
			Pixmap bmp = getBinaryBitmap(path);
			int w = bmp.getWidth();
			int h = bmp.getHeight();
			bmp.dispose();
			return new int[] { w, h };
		}
		return null;
	}

	/**
	 * Loading is deferred: the pixmap is only read when the texture asks the source for it. An
	 * existing file goes through PixmapUtil, and anything else is decoded as inline Base64.
	 */
	private static AbstractBitmapTextureSource getTextureSource(String path) {
		File file = new File(path);
		if (file.exists()) {
			return new AbstractBitmapTextureSource() {
				@Override
				public Pixmap getBitmap(Texture texture) {
					return PixmapUtil.loadPAPixmap(new FileHandle(path), 4);
				}
			};
		} else {
			return new AbstractBitmapTextureSource() {
				@Override
				public Pixmap getBitmap(Texture texture) {
					return PluginHelper.getBinaryBitmap(path);
				}
			};
		}
	}

	/**
	 * Sorts by the larger side, largest first; for example, a 64x256 image (256) comes before a
	 * 128x128 image (128).
	 */
	private static class ImageFile implements Comparable<ImageFile> {
		String path;
		int w;
		int h;

		@Override
		public int compareTo(ImageFile o) {
			int size = Math.max(w, h);
			int otherSize = Math.max(o.w, o.h);
			return otherSize - size;
		}
	}

	/**
	 * Fits a given set of files into the world texture.
	 * 
	 * @param files List of file paths
	 * @param pg Progress setter based on the file index
	 */
	public static void preloadImages(List<String> files, ProgressSetter pg) {
		if (!USE_PREFETCH)
			return;

		// Make set
		Set<String> unFiles = new HashSet<String>(files);
		List<ImageFile> images = new ArrayList<ImageFile>();

		// Make list of all files with their sizes
		for (String filePath : unFiles) {
			int[] size = getImageSize(filePath);
			if (size != null) {
				ImageFile img = new ImageFile();
				img.path = filePath;
				img.w = size[0];
				img.h = size[1];
				images.add(img);
			}
		}

		// Sort by size
		Collections.sort(images);

		try {
			// Add all images to the world texture
			for (int i = 0; i < images.size(); i++) {
				pg.set(i + 1, images.size());
				ImageFile img = images.get(i);
				addBitmapFrame(img.path, null);
			}
		} catch (Exception e) {
			e.printStackTrace();
			// A failure part way through drops all placement state, so no half-packed layout is
			// kept.
			clearFrames();
		}
	}

	/**
	 * Finds a place for the provided size in the world texture.
	 *
	 * @param w boundary width
	 * @param h boundary height
	 * @param placement [xOut, yOut]
	 *
	 * @return true if no free place could be found
	 */
	private static boolean findPlace(int w, int h, int[] placement) {
		// A copy is scanned because rectangles left of the current x are removed during the
		// search.
		IntList tmpOccupiedSpaces = new IntList(occupiedSpaces);
		// Fit
		boolean collides = true;
		int space = targetHeight / 2;
		if (w / h >= 2)
			space = 0;
		else if (w / h >= 1)
			space /= 2;
		if (space > 0 && h > targetHeight - space)
			space = targetHeight - h;
		// Reserved space is disabled
		space = 0;
		int lockedX = 0;
		int lockedY = 0;
		int x = 0;
		int y = 0;
		// Since space is 0, the outer loop ends after the first pass.
		while (true) {
			// Starting at (0, 0), the candidate moves down past each rectangle it hits. When it
			// runs off the bottom, it moves right to the column stored in nextPos, or by one
			// column, and starts again at the top. The loop ends at a free spot, or when the image
			// no longer fits in the width.
			while (collides && x + w <= targetWidth && y + h <= targetHeight - space) {
				collides = false;
				for (int i = 0; i < tmpOccupiedSpaces.size(); i += 4) {
					final int sx = tmpOccupiedSpaces.get(i);
					final int sy = tmpOccupiedSpaces.get(i + 1);
					final int sw = tmpOccupiedSpaces.get(i + 2);
					final int sh = tmpOccupiedSpaces.get(i + 3);
					if (x + w > sx && x < sx + sw && y + h > sy && y < sy + sh) {
						collides = true;
						y = sy + sh;
						if (y + h > targetHeight - space) {
							// Example: if an image of width 64 was placed at x 0, then nextPos[0]
							// is 64, so a full column 0 jumps straight to x 64 instead of trying
							// 1, 2 and so on.
							int nx = nextPos[x];
							x = nx != 0 ? nx : x + 1;
							if (x > lockedX)
								y = 0;
							else
								y = lockedY;
						}
						// After a collision the scan restarts over all remaining rectangles at the
						// new position.
						break;
					} else if (x >= sx + sw) {
						// We are behind this occupied space. Never come back.
						// This improves performance for the next occupation check.
						tmpOccupiedSpaces.removeAt(i, 4);
						i -= 4;
					}
				}
			}
			if (!collides || space <= 0)
				break;
			lockedX = x;
			lockedY = y;
			space = Math.max(space - h, 0);
		}

		// The last tried position is written even when collides is true.
		placement[0] = x;
		placement[1] = y;
		return collides;
	}

	/**
	 * Returns {x, y, w, h, textureId} in world texture coordinates. With a null placement, a path
	 * already added returns its earlier result. Otherwise the next saved quad is used if its size
	 * matches, or else findPlace picks a spot that is then recorded as occupied. With an explicit
	 * placement, the given x and y are absolute, go to texture 0, and are not recorded as
	 * occupied.
	 */
	public static int[] addBitmapFrame(String name, int[] placement) {
		String filePath = name;
		// Inline Base64 data is never resolved as a file name.
		if (PATH != null && !PATH.isEmpty() && !isBinary(filePath))
			filePath = resolveFile(name).getAbsolutePath();
		if (addedBitmaps.containsKey(filePath.toLowerCase(Locale.ENGLISH)) && placement == null) {
			return addedBitmaps.get(filePath.toLowerCase(Locale.ENGLISH));
		} else {
			int[] size = getImageSize(filePath);
			StopWatch.start("Loading image " + name);
			if (size != null) {
				int w = size[0];
				int h = size[1];
				boolean collides = false;
				boolean autoPlacement = placement == null;
				if (autoPlacement) {
					// Try to fit on the cached positions
					if (!cache.isEmpty() && cachePtr + 3 < cache.size()) {
						if (cache.get(cachePtr + 2) == w && cache.get(cachePtr + 3) == h) {
							placement = new int[] { cache.get(cachePtr), cache.get(cachePtr + 1) };
							cachePtr += 4;
						} else
							cache.clear();
					}

				}
				int x;
				int y;
				if (placement != null) {
					x = placement[0];
					y = placement[1];
				} else {
					placement = new int[2];
					collides = findPlace(w, h, placement);
					x = placement[0];
					y = placement[1];
				}
				// Only findPlace can set collides; cached and explicit placements are used without
				// a collision check.
				if (collides) {
					if (USE_PREFETCH) {
						// If the handler frees space, the call retries with automatic
						// placement, searching the area again.
						if (outOfSpaceHandler.handle()) {
							return addBitmapFrame(name, null);
						} else {
							// handler could not handle our problem...
							throw new IllegalArgumentException("Oops, we couldn't fit " + name + " of size " + w + "x" + h + " into the world texture. " +
									"You probably have too many plugins activated. Please delete or deactivate some of them.");
						}
					} else {
						throw new IllegalArgumentException("Cannot fit bmp " + name + " of size " + w + "x" + h + " into world texture. Please report this error code to a developer: 0x42");
					}
				}

				// Pixmap must be placed
				int finalX = x;
				int finalY = y;
				int targetTextureId = PluginHelper.textureId;
				// Cached placements also take this branch, so they are added to occupied spaces
				// and shifted by the area origin just like found ones.
				if (autoPlacement) {
					registerNextPos(x, x + w);

					// We are aware of plugin start having a vertical offset
					finalX += targetX;
					finalY += targetY;

					// Add to occupied spaces
					occupiedSpaces.add(x);
					occupiedSpaces.add(y);
					occupiedSpaces.add(w);
					occupiedSpaces.add(h);

					// Keep track of pixels used from this plugin
					filledPixels = filledPixels + w * h;
				} else {
					targetTextureId = 0;
				}
				// Add source to texture
				TiledTextureSource tiledTextureSource = (TiledTextureSource) Resources.IMAGE_WORLD.getTextureOfId(targetTextureId).getSource();
				AbstractBitmapTextureSource ts = getTextureSource(filePath);
				tiledTextureSource.addSource(ts, finalX, finalY);
				sources.add(ts);
				// The texture id is captured here, so a later change to PluginHelper.textureId
				// does not affect images already placed.
				final int[] result = { finalX, finalY, w, h, targetTextureId };

				StopWatch.stop("Loading image " + name);
				// Cache result
				addedBitmaps.put(filePath.toLowerCase(Locale.ENGLISH), result);
				Gdx.app.debug("PluginHelper", "Place bitmap " + filePath + "@" + result[0] + "|" + result[1]);
				return result;
			} else
				throw new IllegalArgumentException("May not find image " + filePath);
		}
	}

	/**
	 * Also gives nextPos a fresh all-zero array of the current width; filledPixels is not reset
	 * here.
	 */
	private static void clearFrames() {
		reservedAreas.clear();
		addedBitmaps.clear();
		sources.clear();
		nextPos = new short[targetWidth];
		occupiedSpaces.clear();
	}

	/**
	 * Example: registerNextPos(0, 64) sets columns 0 to 63 to 64, and a later registerNextPos(32,
	 * 48) lowers columns 32 to 47 to 48. Values are stored as shorts.
	 */
	private static void registerNextPos(int origin, int target) {
		// Make sure that next frame placement will considder image size
		for (int i = origin; i < target; i++) {
			int p = nextPos[i];
			if (p == 0)
				nextPos[i] = (short) target;
			else
				nextPos[i] = (short) Math.min(p, target);
		}
	}

	/**
	 * Takes absolute world texture coordinates and stores them relative to the area. For example,
	 * x 3100 with targetX 3072 is stored as 28.
	 */
	public static void addReservedArea(int x, int y, int w, int h) {
		occupiedSpaces.add(x - targetX);
		occupiedSpaces.add(y - targetY);
		occupiedSpaces.add(w);
		occupiedSpaces.add(h);
		reservedAreas.add(new int[] { x, y, w, h });
	}

	/**
	 * Unlike getTextureUsage, this counts every entry in addedBitmaps, including images with an
	 * explicit placement.
	 */
	public static float getFillRatio() {
		int area = targetWidth * targetHeight;
		int filledArea = 0;
		for (Map.Entry<String, int[]> entry  : addedBitmaps.entrySet()) {
			int[] v = entry.getValue();
			filledArea += v[2] * v[3];
		}
		return (float) filledArea / (float) area;
	}

	/**
	 * Records the current plugin file, parent file and source, unless PRIVATE is set. Only when
	 * both PATH and FILE are set does it log the plugin directory, write "In FILE:" plus the
	 * exception to error.log in the plugin directory (replacing the old log), set the message, and
	 * return true. Otherwise the message stays unchanged and it returns false.
	 */
	public static boolean reportError(Exception e, String src) {
		errorSrc = PRIVATE ? null : src;
		errorFile = FILE;
		errorParentFile = PARENT_FILE;
		if (PATH != null && FILE != null) {
			Gdx.app.debug("File", FILE);
			Gdx.app.debug("Path", PATH);
			// List files
			for (File file : new File(FILE).getParentFile().listFiles())
				Gdx.app.debug("Context dir", file.getName());
			if (Gdx.app.getType() == Application.ApplicationType.iOS) {
				// Keeps only the part after the eleventh slash; errorFile already holds the full
				// path, so getErrorSourceId is unaffected.
				if (FILE.startsWith("/private"))
					FILE = FILE.substring(FILE.indexOf('/', FILE.indexOf('/', FILE.indexOf('/', FILE.indexOf('/', FILE.indexOf('/', FILE.indexOf('/', FILE.indexOf('/', FILE.indexOf('/',
							FILE.indexOf('/', FILE.indexOf('/', FILE.indexOf('/') + 1) + 1) + 1) + 1) + 1) + 1) + 1) + 1) + 1) + 1) + 1);
			}
			File file = new File(Resources.getPluginDir().getPath() + "/error.log");
			try {
				error = "In " + FILE + ":\n\n" + e.toString();
				Writer w = new BufferedWriter(new FileWriter(file));
				w.write(error);
				w.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			return true;
		}
		return false;
	}

	public static boolean errorOccured() {
		return error != null;
	}

	public static String getErrorMessage() {
		return error;
	}

	public static String getErrorSource() {
		return errorSrc;
	}

	public static String getErrorParentFile() {
		return errorParentFile;
	}

	/**
	 * Example: a path ending in plugin.json whose file has 1200 bytes gives "plugin.json:1200".
	 */
	public static String getErrorSourceId() {
		if (errorFile != null) {
			String name = errorFile.substring(errorFile.lastIndexOf('/') + 1);
			File file = new File(errorFile);
			return name + ":" + file.length();
		} else
			return null;
	}

	/**
	 * Drops the rectangle list, column table, saved placements and size cache; automatic placement
	 * and loadCache need fresh state after this.
	 */
	public static void afterLoading() {
		occupiedSpaces.clear();
		nextPos = null;
		cache = null;
		imageSizeCache = null;
	}

	public static OutOfSpaceHandler outOfSpaceHandler;

}
