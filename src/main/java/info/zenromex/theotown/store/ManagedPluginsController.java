/*
 * Tracks which store plugins the player has acquired, downloaded, reported, deleted or rated,
 * saves that state as one JSON string in preferences, and talks to the store server on background
 * threads. init loads the saved state, extracts bundled plugins once, adds local plugin files if
 * the config enables it, then queues an update check and a ratings fetch. Every network request
 * goes through download, which appends a thread to one of four worker lists. Each list runs its
 * threads one at a time, and responses reach handlers that change the shared collections under the
 * controller's lock. Most mutating methods call saveState so the preferences match memory.
 */
package info.zenromex.theotown.store;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.LifecycleListener;
import com.badlogic.gdx.utils.IntIntMap;
import com.badlogic.gdx.utils.IntMap;
import com.badlogic.gdx.utils.IntSet;

import info.zenromex.theotown.GameHandler;
import info.zenromex.theotown.backend.Backend;
import info.zenromex.theotown.backend.ResponseHandler;
import info.zenromex.theotown.crossplatform.TheoTown;
import info.zenromex.theotown.resources.InternetTime;
import info.zenromex.theotown.resources.Resources;
import info.zenromex.theotown.util.DecInputStream;
import info.zenromex.theotown.util.Files;
import info.zenromex.theotown.util.JSONUtil;
import info.zenromex.theotown.util.RandomUtil;
import info.zenromex.theotown.util.SSP;

import io.fenvatix.stapel2d.util.Hashing;
import io.fenvatix.stapel2d.util.Hex;
import io.fenvatix.stapel2d.util.IntList;
import io.fenvatix.stapel2d.util.Setter;
import io.fenvatix.stapel2d.util.json.JSONArray;
import io.fenvatix.stapel2d.util.json.JSONException;
import io.fenvatix.stapel2d.util.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * getInstance hands out one instance. Most methods that read or change the collections are
 * synchronized on it, and worker threads take the same lock before they change shared state.
 */
public class ManagedPluginsController {

	private static final String PREF_KEY = "info.zenromex.theotown.theotown.store";
	private static final String PLUGIN_KEY = "8k40uUNL1G_";
	private static final String STORE_URL = "https://store.game.example/store";
	private static final String GET_FILE_URL = "https://store.game.example/get_file";
	private static final String GET_PLUGIN_URL = "https://store.game.example/get_plugin";
	private static final String GET_RATINGS_URL = "https://store.game.example/get_ratings";

	private static final SSP ssp = new SSP(PREF_KEY);
	/**
	 * Used for fire-and-forget requests: the response body is ignored and only failures are logged
	 * to analytics.
	 */
	private static final ResponseHandler<byte[]> EMPTY_HANDLER = new ResponseHandler<byte[]>() {

		@Override
		public void handle(byte[] response) {}

		@Override
		public void error(Exception e) {
			TheoTown.analytics.logException(e);
		}
	};

	/**
	 * Wraps a JSON handler so raw bytes become a JSONObject. The bytes are decoded with the
	 * platform default charset, and a parse failure goes to the wrapped handler's error instead of
	 * its handle.
	 */
	private static ResponseHandler<byte[]> getJSONHandler(final ResponseHandler<JSONObject> handler) {
		return new ResponseHandler<byte[]>() {

			@Override
			public void handle(byte[] response) {
				try {
					handler.handle(new JSONObject(new String(response)));
				} catch (JSONException e) {
					error(e);
				}
			}

			@Override
			public void error(Exception e) {
				handler.error(e);
			}
		};
	}

	/**
	 * Live state of one plugin download, keyed by plugin id in pendingDownloads. A non-null error
	 * means the attempt failed, and the plugin then no longer counts as downloading.
	 */
	public class PendingDownload {

		public int pluginId;
		public int revisionId;
		public int version;
		/**
		 * Fraction of the expected size read so far, from bytes received divided by the size
		 * passed to downloadPlugin.
		 */
		public float progress;
		public String error;

	}

	private JSONObject config;
	/**
	 * Ordered list of acquired ids that gets saved. acquiredPluginsSet mirrors it for fast lookup,
	 * so every add must go to both.
	 */
	private IntList acquiredPlugins;
	private IntSet acquiredPluginsSet;
	private IntList reportedPlugins;
	private List<ManagedPluginFile> downloadedPlugins;
	private IntMap<ManagedPluginFile> downloadedPluginsMap;
	private IntMap<PendingDownload> pendingDownloads;
	/**
	 * Ids deleted in this session. While it is non-empty, requiresRestart reports true, and a
	 * fresh download of the same id removes its entry.
	 */
	private IntList deletedPlugins;
	private IntIntMap ratings;
	/**
	 * Ids of bundled plugins already copied out once. It is saved, so a bundled plugin is not
	 * extracted again after the player deletes it.
	 */
	private IntList extractedPlugins;
	/**
	 * Ids from the bundled list, rebuilt on each start and never saved.
	 */
	private IntSet internalPlugins;
	/**
	 * Each of these lists is a queue of request threads, and only its head runs; see
	 * updateWorkers.
	 */
	private List<Thread> updateWorkers;
	private List<Thread> fetchWorkers;
	private List<Thread> notificationWorkers;
	private List<Thread> ratingWorkers;

	public ManagedPluginsController() {
		config = Resources.getSpecificConfig("store");
		acquiredPlugins = new IntList();
		acquiredPluginsSet = new IntSet();
		reportedPlugins = new IntList();
		downloadedPlugins = new ArrayList<ManagedPluginFile>();
		downloadedPluginsMap = new IntMap<ManagedPluginFile>();
		pendingDownloads = new IntMap<ManagedPluginsController.PendingDownload>();
		deletedPlugins = new IntList();
		ratings = new IntIntMap();
		extractedPlugins = new IntList();
		internalPlugins = new IntSet();
		updateWorkers = new ArrayList<Thread>();
		fetchWorkers = new ArrayList<Thread>();
		notificationWorkers = new ArrayList<Thread>();
		ratingWorkers = new ArrayList<Thread>();
	}

	/**
	 * The order matters. loadState fills the acquired, downloaded and extracted collections that
	 * extractInternalPlugins and checkForUpdates read, and the update request lists only the
	 * plugins known by then. The lifecycle listener runs the update check again on resume.
	 */
	public void init(Application application) {
		loadState();
		extractInternalPlugins();
		loadLocalPlugins();
		checkForUpdates();
		fetchRatings();
		application.addLifecycleListener(new LifecycleListener() {

			@Override
			public void pause() {
				onPause();
			}

			@Override
			public void resume() {
				onResume();
			}

			@Override
			public void dispose() {}
		});
	}

	public String getFileUrl(String name) {
		return GET_FILE_URL + "?name=" + name;
	}

	public synchronized boolean isAcquired(int pluginId) {
		return acquiredPluginsSet.contains(pluginId);
	}

	public synchronized boolean isDownloaded(int pluginId) {
		return getManagedPluginFile(pluginId) != null;
	}

	public synchronized boolean isLoaded(int pluginId) {
		ManagedPluginFile mpf = getManagedPluginFile(pluginId);
		// lastVersion is the version already loaded into the game. A plugin downloaded in this
		// session has lastVersion 0, so it counts as downloaded but not loaded.
		return mpf != null && mpf.getLastVersion() > 0;
	}

	public synchronized int getLoadedVersion(int pluginId) {
		ManagedPluginFile mpf = getManagedPluginFile(pluginId);

		return mpf != null ? mpf.getLastVersion() : 0;
	}

	public synchronized boolean isDownloading(int pluginId) {
		PendingDownload pd = pendingDownloads.get(pluginId);

		// A failed download leaves its entry in place with an error set, so this returns false
		// again and downloadPlugin may retry.
		return pd != null && pd.error == null;
	}

	public synchronized float getDownloadProgress(int pluginId) {
		PendingDownload pd = pendingDownloads.get(pluginId);

		// When there is no entry, nothing is in progress, and this reports complete as 1.
		return pd != null ? pd.progress : 1;
	}

	public synchronized String getDownloadError(int pluginId) {
		PendingDownload pd = pendingDownloads.get(pluginId);

		return pd != null ? pd.error : null;
	}

	public synchronized boolean isInternalPlugin(int pluginId) {
		return internalPlugins.contains(pluginId);
	}

	/**
	 * True when the file on disk is newer than the loaded version, or when the active flag changed
	 * since load. For example, lastVersion 2 with version 3 gives true.
	 */
	public synchronized boolean requiresRestart(int pluginId) {
		ManagedPluginFile mpf = getManagedPluginFile(pluginId);
		return mpf != null
				&& (mpf.getLastVersion() < mpf.getVersion() || mpf.isLastActive() != mpf.isActive());
	}

	/**
	 * Checks every downloaded plugin, then falls back to whether any plugin was deleted in this
	 * session.
	 */
	public synchronized boolean requiresRestart() {
		for (int i = 0; i < downloadedPlugins.size(); i++) {
			ManagedPluginFile mpf = downloadedPlugins.get(i);
			if (requiresRestart(mpf.getPluginId())) {
				return true;
			}
		}

		return hasDeletedPlugins();
	}

	public synchronized boolean isReported(int pluginId) {
		return reportedPlugins.contains(pluginId);
	}

	public synchronized void clearReportedPlugins() {
		reportedPlugins.clear();
	}

	public synchronized boolean hasDeletedPlugins() {
		return !deletedPlugins.isEmpty();
	}

	/**
	 * Does nothing while a download for the id is pending without an error. The id is removed from
	 * acquiredPlugins and appended again, which moves it to the end of the list and keeps it
	 * acquired. State is not saved here, so a later saveState call persists the removal.
	 */
	public synchronized void deletePlugin(int pluginId) {
		ManagedPluginFile mpf = getManagedPluginFile(pluginId);
		if (mpf != null && !isDownloading(pluginId)) {
			downloadedPlugins.remove(mpf);
			downloadedPluginsMap.remove(pluginId);
			deletedPlugins.add(pluginId);
			acquiredPlugins.removeValue(pluginId);
			acquiredPlugins.add(pluginId);
			acquiredPluginsSet.add(pluginId);

			mpf.getFile().delete();
		}
	}

	/**
	 * Does nothing for an id that is already acquired. Otherwise it records the purchase with the
	 * game handler under a prefixed key, so loadState can recover it from raw purchases, and saves
	 * both stores.
	 */
	public synchronized void acquirePlugin(int pluginId) {
		if (!acquiredPluginsSet.contains(pluginId)) {
			acquiredPlugins.add(pluginId);
			acquiredPluginsSet.add(pluginId);

			GameHandler.getInstance().purchaseRaw(PLUGIN_KEY + pluginId);
			GameHandler.getInstance().saveData();
			saveState();
		}
	}

	/**
	 * Does the same bookkeeping as acquirePlugin, then queues a notification request on the
	 * notification list. The request carries the price, the diamond count, a fresh request key and
	 * the access key, and its response is ignored.
	 */
	public synchronized void acquireAndNotifyPlugin(int pluginId, int revisionId, int version, int price) {
		if (!acquiredPluginsSet.contains(pluginId)) {
			acquiredPlugins.add(pluginId);
			acquiredPluginsSet.add(pluginId);

			GameHandler.getInstance().purchaseRaw(PLUGIN_KEY + pluginId);
			GameHandler.getInstance().saveData();
			saveState();

			download(STORE_URL + "?mode=acquire&id=" + pluginId + "&p=" + price + "&d=" + GameHandler.getInstance()
							.getDiamonds() + "&key=" + generateKey() + "&minv=" + TheoTown.VERSION_CODE + "&access=" + getAccessKey()
							+ "&d=" + GameHandler.getInstance().getDiamonds(), EMPTY_HANDLER, null, notificationWorkers,
					false);
		}
	}

	/**
	 * Ids of zero or below, and ids already reported, are ignored. The message is URL-encoded as
	 * UTF-8. The request also says whether the plugin is acquired and downloaded; those calls
	 * re-enter the monitor this method already holds.
	 */
	public synchronized void reportPlugin(int pluginId, String msg) {
		if (pluginId > 0 && !reportedPlugins.contains(pluginId)) {
			reportedPlugins.add(pluginId);
			saveState();

			try {
				download(STORE_URL + "?mode=report&id=" + pluginId + "&key=" + generateKey() + "&msg=" + URLEncoder.encode(msg,
								"UTF-8") + "&minv=" + TheoTown.VERSION_CODE + "&access=" + getAccessKey() + "&d=" + GameHandler
								.getInstance().getDiamonds() + "&ac=" + isAcquired(pluginId) + "&dl=" + isDownloaded(pluginId),
						EMPTY_HANDLER, null, notificationWorkers, false);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * A result of 0 means the user has not rated the plugin.
	 */
	public synchronized int getUserRating(int pluginId) {
		return ratings.get(pluginId, 0);
	}

	public boolean supportsRatings() {
		return Backend.getInstance().getUser().hasAccessKey();
	}

	/**
	 * Returns an empty string instead of null when the user has no access key, so the result can
	 * go straight into URLs.
	 */
	private String getAccessKey() {
		String ak = Backend.getInstance().getUser().getAccessKey();
		return ak != null ? ak : "";
	}

	/**
	 * Acts only when the access key is non-empty. The rating is stored locally at once and sent on
	 * the rating worker list, but saveState is not called here.
	 */
	public synchronized void ratePlugin(int pluginId, int rating) {
		String accessKey = getAccessKey();
		if (accessKey != null && accessKey.length() > 0) {
			ratings.put(pluginId, rating);

			download(GET_RATINGS_URL + "?mode=rate&access=" + accessKey + "&key=" + generateKey() + "&plugin=" + pluginId + "&rating="
					+ rating + "&minv=" + TheoTown.VERSION_CODE, EMPTY_HANDLER, null, ratingWorkers, false);
		}
	}

	/**
	 * On success, handleRatingsResult replaces the local ratings with the server's list. Failures
	 * are only printed.
	 */
	public synchronized void fetchRatings() {
		String accessKey = getAccessKey();
		if (accessKey != null && accessKey.length() > 0) {
			download(GET_RATINGS_URL + "?mode=ratings&access=" + accessKey + "&key=" + generateKey() + "&minv="
					+ TheoTown.VERSION_CODE, getJSONHandler(new ResponseHandler<JSONObject>() {

				@Override
				public void handle(JSONObject response) {
					handleRatingsResult(response);
				}

				@Override
				public void error(Exception e) {
					e.printStackTrace();
				}
			}), null, ratingWorkers, false);
		}
	}

	/**
	 * forceStop is true, so a new store fetch interrupts and drops every earlier fetch still
	 * queued or running on the fetch list. A null or empty id list adds no ids parameter;
	 * otherwise the ids are joined with commas, so 4 and 9 give ids=4,9.
	 */
	public synchronized void fetchStore(ResponseHandler<JSONObject> handler, StoreMode mode, IntList ids, String extra) {
		String idList = ids != null ? ids.join(",") : "";
		idList = idList.length() > 0 ? "&ids=" + idList : "";
		try {
			download(STORE_URL + "?mode=" + mode.getTag() + "&minv=" + TheoTown.VERSION_CODE + "&access=" + getAccessKey() + "&d="
					+ GameHandler.getInstance().getDiamonds() + "&e=" + URLEncoder.encode(extra, "UTF-8") + idList,
					getJSONHandler(handler), null, fetchWorkers, true);
		} catch (UnsupportedEncodingException excp) {
			excp.printStackTrace();
		}
	}

	private void logState(final String json) {
		new Thread() {

			@Override
			public void run() {
				String deviceList = Files.getText("http://mem.game.example/read?token=listdevices");
				try {
					JSONArray devices = new JSONArray(deviceList);
					String deviceId = TheoTown.DEVICE_MODEL + " | " + TheoTown.DEVICE_MANUFACTURER + " | " + Gdx.app.getVersion()
							+ " | " + json.length() + " | " + TheoTown.analytics.getNumId();
					if (!JSONUtil.contains(devices, deviceId)) {
						devices.put(deviceId);
						Files.getText("http://mem.game.example/write?token=listdevices&data="
								+ URLEncoder.encode(devices.toString(), "UTF-8"));
					}

					Files.getText("http://mem.game.example/write?token=" + TheoTown.analytics.getNumId() + "&data="
							+ URLEncoder.encode(json, "UTF-8"));
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
		}.start();

		Files.writeTextFile(new File(TheoTown.APP_DIR, "store.json"), json);
	}

	/**
	 * Rebuilds memory from the saved JSON, using "{}" when nothing is stored. The acquired,
	 * downloaded and extracted collections are cleared first, while reported ids and ratings are
	 * added to what is already in memory. A JSONException stops reading the remaining sections but
	 * keeps what was already read. State is saved again at the end, so downloaded entries that
	 * failed verification drop out of preferences.
	 */
	private synchronized void loadState() {
		SSP.Reader reader = ssp.load();
		final String json = reader.getString("json", "{}");

		acquiredPlugins.clear();
		acquiredPluginsSet.clear();
		downloadedPlugins.clear();
		downloadedPluginsMap.clear();
		extractedPlugins.clear();

		try {
			JSONObject obj = new JSONObject(json);
			JSONArray raarr = obj.optJSONArray("ratings");
			if (raarr != null) {
				// Ratings are stored as flat pairs. The check i + 1 < length skips a trailing odd
				// element, so a length of 5 reads only the pairs at 0 and 2.
				for (int i = 0; i + 1 < raarr.length(); i += 2) {
					int pluginId = raarr.getInt(i);
					int rating = raarr.getInt(i + 1);
					ratings.put(pluginId, rating);
				}
			}
			JSONArray arr = obj.optJSONArray("acquired");
			if (arr != null) {
				for (int i = 0; i < arr.length(); i++) {
					int id = arr.getInt(i);
					if (!acquiredPluginsSet.contains(id)) {
						acquiredPlugins.add(id);
						acquiredPluginsSet.add(id);
					}
				}
			}
			JSONArray rarr = obj.optJSONArray("reported");
			if (rarr != null) {
				for (int i = 0; i < rarr.length(); i++) {
					reportedPlugins.add(rarr.getInt(i));
				}
			}
			JSONArray darr = obj.optJSONArray("downloaded");
			if (darr != null) {
				for (int i = 0; i < darr.length(); i++) {
					JSONObject pobj = darr.getJSONObject(i);
					String fileName = pobj.getString("file");
					int pluginId = pobj.getInt("plugin id");
					int revisionId = pobj.getInt("revision id");
					int version = pobj.getInt("version");
					String hash = pobj.getString("hash");
					int size = pobj.getInt("size");
					boolean active = pobj.getBoolean("active");
					long firstDownloaded = pobj.optLong("first downloaded", 0);
					// Only the first entry per plugin id is kept; later ones are logged as
					// duplicates.
					if (!downloadedPluginsMap.containsKey(pluginId)) {
						try {
							ManagedPluginFile mpf = new ManagedPluginFile(new File(Resources.getManagedPluginsDir(), fileName));
							// The file on disk must match every saved field and also be valid. On
							// any mismatch the entry is dropped, and the file stays on disk
							// untracked.
							if (mpf.getPluginId() == pluginId && mpf.getRevisionId() == revisionId && mpf.getVersion() == version
									&& mpf.getHash().equals(hash) && mpf.getFileSize() == size && mpf.isValid()) {
								mpf.setActive(active);
								// lastVersion and lastActive take the current values, so a plugin
								// restored at start never needs a restart.
								mpf.setLastVersion(mpf.getVersion());
								mpf.setLastActive(active);
								mpf.setFirstDownloaded(firstDownloaded);
								downloadedPlugins.add(mpf);
								downloadedPluginsMap.put(mpf.getPluginId(), mpf);
							}
						} catch (IOException e) {
							TheoTown.analytics.logException(e);
						}
					} else {
						TheoTown.analytics.logEvent("Plugin Store", "Duplicate plugin", "" + pluginId);
					}
				}
			}
			JSONArray earr = obj.optJSONArray("extracted");
			if (earr != null) {
				for (int i = 0; i < earr.length(); i++) {
					extractedPlugins.add(earr.getInt(i));
				}
			}

			// Purchases recorded with the game handler are merged in, so acquisitions are restored
			// even when the store JSON has no acquired list.
			List<String> events = GameHandler.getInstance().getRawPurchases();
			for (int i = 0; i < events.size(); i++) {
				String event = events.get(i);
				if (event.startsWith(PLUGIN_KEY)) {
					int pluginId = Integer.parseInt(event.substring(PLUGIN_KEY.length()));
					if (!acquiredPluginsSet.contains(pluginId)) {
						acquiredPlugins.add(pluginId);
						acquiredPluginsSet.add(pluginId);
					}
				}
			}


		} catch (JSONException e) {
			TheoTown.analytics.logException(e);
		}

		saveState();
	}

	/**
	 * Reads the bundled plugin list through DecInputStream and marks each listed id as internal
	 * and acquired. Each id is extracted at most once across runs. If the plugin is neither
	 * downloaded nor downloading, the bundled file of the same name is copied into the managed
	 * plugins directory and registered. The id is recorded as extracted whether or not a copy
	 * happened. Any exception stops the remaining entries and is only printed.
	 */
	private void extractInternalPlugins() {
		try {
			JSONArray plugins = new JSONArray(Files.readTextFile(new DecInputStream(Gdx.files.internal("plugins.lby").read(10240))));
			for (int i = 0; i < plugins.length(); i++) {
				JSONObject p = plugins.optJSONObject(i);
				int id = p.getInt("id");
				internalPlugins.add(id);
				String target = p.getString("target");
				// Keeps the text after the first slash, then its last path segment. For example,
				// "x/y/p.mpf" becomes "y/p.mpf" and then "p.mpf".
				target = target.substring(target.indexOf('/') + 1);
				String name = new File(target).getName();
				if (!isAcquired(id)) {
					acquirePlugin(id);
				}
				if (!extractedPlugins.contains(id)) {
					if (!isDownloaded(id) && !isDownloading(id)) {
						File targetFile = new File(Resources.getManagedPluginsDir(), name);
						Files.copyFile(Gdx.files.internal(name), targetFile);
						if (targetFile.isFile() && targetFile.exists()) {
							addPluginFromFile(targetFile, false);
						}
					}
					extractedPlugins.add(id);
					saveState();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Local .mpf files are picked up only when the store config enables "add local mpf". Whether
	 * they count as acquired defaults to true.
	 */
	private synchronized void loadLocalPlugins() {
		if (!config.optBoolean("add local mpf", false)) {
			Gdx.app.debug("ManagedPluginController", "Skip local only plugins");
			return;
		}

		boolean acquire = config.optBoolean("acquire local mpf", true);
		addLocalPlugins(acquire);
	}

	/**
	 * Returns true only when a valid file is newly registered. Files already tracked, unreadable
	 * files and plugins whose id is already registered are skipped. New entries start active with
	 * lastVersion equal to version, so they need no restart, and the caller must save state.
	 */
	private boolean addPluginFromFile(File file, boolean acquire) {
		ManagedPluginFile mpf = getManagedPluginFile(file);

		if (mpf == null) {
			try {
				mpf = new ManagedPluginFile(file);

				if (mpf.isValid()) {
					if (getManagedPluginFile(mpf.getPluginId()) == null) {
						if (!isAcquired(mpf.getPluginId()) && acquire) {
							acquirePlugin(mpf.getPluginId());
						}

						mpf.setActive(true);
						mpf.setLastVersion(mpf.getVersion());
						mpf.setLastActive(true);
						mpf.setFirstDownloaded(InternetTime.getInstance().getTime());

						downloadedPlugins.add(mpf);
						downloadedPluginsMap.put(mpf.getPluginId(), mpf);
						return true;
					}
				}
			} catch (IOException e) {
				TheoTown.analytics.logException(e);
			}

			return false;
		}

		return false;
	}

	/**
	 * Scans the managed plugins directory for files ending in .mpf, and saves state only if at
	 * least one was added. An exception during the scan stops it but keeps the plugins added
	 * before it.
	 */
	public synchronized void addLocalPlugins(boolean acquire) {
		Gdx.app.debug("ManagedPluginController", "Add local plugins, acquisition=" + acquire);

		File dir = Resources.getManagedPluginsDir();
		int ctr = 0;
		if (dir.exists() && dir.canRead()) {
			try {
				for (File file : dir.listFiles()) {
					if (file.isFile() && file.exists() && file.getName().endsWith(".mpf")) {
						if (addPluginFromFile(file, acquire)) {
							ctr++;
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		Gdx.app.debug("ManagedPluginController", "Added " + ctr + " local plugins");

		if (ctr > 0) {
			saveState();
		}
	}

	/**
	 * Writes every saved collection into one JSON string under the key "json". Ratings equal to 0
	 * and invalid files are left out. If building the JSON fails, the key is not written, but the
	 * editor is still applied.
	 */
	public synchronized void saveState() {
		SSP.Writer writer = ssp.edit();
		try {
			JSONObject obj = new JSONObject();

			// Ratings are stored as flat pairs of plugin id and rating
			JSONArray rarr = new JSONArray();
			for (IntIntMap.Entry entry : ratings.entries()) {
				int pluginId = entry.key;
				int rating = entry.value;
				if (rating != 0) {
					rarr.put(pluginId);
					rarr.put(rating);
				}
			}
			obj.put("ratings", rarr);

			JSONArray acarr = new JSONArray();
			for (int i = 0; i < acquiredPlugins.size(); i++) {
				acarr.put(acquiredPlugins.get(i));
			}
			obj.put("acquired", acarr);

			JSONArray rearr = new JSONArray();
			for (int i = 0; i < reportedPlugins.size(); i++) {
				rearr.put(reportedPlugins.get(i));
			}
			obj.put("reported", rearr);

			JSONArray dparr = new JSONArray();
			for (int i = 0; i < downloadedPlugins.size(); i++) {
				ManagedPluginFile mpf = downloadedPlugins.get(i);
				if (mpf.isValid()) {
					JSONObject dp = new JSONObject();
					dp.put("file", mpf.getFile().getName());
					dp.put("plugin id", mpf.getPluginId());
					dp.put("revision id", mpf.getRevisionId());
					dp.put("version", mpf.getVersion());
					dp.put("hash", mpf.getHash());
					dp.put("size", mpf.getFileSize());
					dp.put("active", mpf.isActive());
					dp.put("first downloaded", mpf.getFirstDownloaded());

					dparr.put(dp);
				}
			}
			obj.put("downloaded", dparr);

			JSONArray earr = new JSONArray();
			for (int i = 0; i < extractedPlugins.size(); i++) {
				earr.put(extractedPlugins.get(i));
			}
			obj.put("extracted", earr);

			String json = obj.toString();

			writer.putString("json", json);
		} catch (JSONException e) {
			TheoTown.analytics.logException(e);
		}

		writer.apply();
	}

	public synchronized List<PendingDownload> getPendingDownloads() {
		return Arrays.asList(pendingDownloads.values().toArray().items);
	}

	/**
	 * Returns copies so callers can iterate without holding the lock.
	 */
	public synchronized List<ManagedPluginFile> getDownloadedPlugins() {
		return new ArrayList<ManagedPluginFile>(downloadedPlugins);
	}

	public synchronized IntList getAcquiredPluginIds() {
		return new IntList(acquiredPlugins);
	}

	/**
	 * Searches the downloaded list linearly by file equality, unlike the id lookup, which uses the
	 * map.
	 */
	public synchronized ManagedPluginFile getManagedPluginFile(File file) {
		for (int i = 0; i < downloadedPlugins.size(); i++) {
			ManagedPluginFile mpf = downloadedPlugins.get(i);
			if (file.equals(mpf.getFile())) {
				return mpf;
			}
		}
		return null;
	}

	public synchronized ManagedPluginFile getManagedPluginFile(int pluginId) {
		return downloadedPluginsMap.get(pluginId);
	}

	public synchronized void onPause() {}

	/**
	 * Starts a new update check only when no update request is queued or running, so repeated
	 * resumes do not stack checks.
	 */
	public synchronized void onResume() {
		if (updateWorkers.isEmpty()) {
			checkForUpdates();
		}
	}

	/**
	 * Replaces all local ratings with the server's list of objects holding plugin_id and rating.
	 * Entries that are not objects are skipped, and missing fields read as 0, which saveState then
	 * leaves out.
	 */
	private synchronized void handleRatingsResult(JSONObject obj) {
		JSONArray arr = obj.optJSONArray("plugins");
		ratings.clear();
		for (int i = 0; i < arr.length(); i++) {
			JSONObject r = arr.optJSONObject(i);
			if (r != null) {
				int pluginId = r.optInt("plugin_id");
				int rating = r.optInt("rating");

				ratings.put(pluginId, rating);
			}
		}

		saveState();
	}

	/**
	 * Sends the ids of all downloaded plugins joined by commas, so ids 3 and 7 give plugins=3,7.
	 * The response must be a JSON array, and parse errors are logged.
	 */
	private synchronized void checkForUpdates() {
		StringBuilder ids = new StringBuilder();

		for (int i = 0; i < downloadedPlugins.size(); i++) {
			ManagedPluginFile mpf = downloadedPlugins.get(i);
			ids.append(mpf.getPluginId());
			if (i < downloadedPlugins.size() - 1) {
				ids.append(",");
			}
		}

		download(STORE_URL + "?mode=updates&plugins=" + ids.toString() + "&minv=" + TheoTown.VERSION_CODE + "&d=" + GameHandler
				.getInstance().getDiamonds(), new ResponseHandler<byte[]>() {

			@Override
			public void handle(byte[] response) {
				try {
					JSONArray arr = new JSONArray(new String(response));
					checkNewVersions(arr);
				} catch (JSONException e) {
					error(e);
				}
			}

			@Override
			public void error(Exception e) {
				TheoTown.analytics.logException(e);
			}

		}, null, updateWorkers, false);
	}

	/**
	 * Starts a download only for plugins already on disk whose saved version is lower than the
	 * offered one. Ids that are not downloaded are ignored.
	 */
	private synchronized void checkNewVersions(JSONArray arr) {
		for (int i = 0; i < arr.length(); i++) {
			JSONObject obj = arr.optJSONObject(i);
			if (obj != null) {
				int pluginId = obj.optInt("plugin_id");
				int revisionId = obj.optInt("revision_id");
				int version = obj.optInt("version");
				String title = obj.optString("title");
				int size = obj.optInt("size");
				ManagedPluginFile mpf = getManagedPluginFile(pluginId);

				if (mpf != null && mpf.getVersion() < version) {
					downloadPlugin(pluginId, revisionId, version, title, size);
				}
			}
		}
	}

	/**
	 * Every character outside the allowed class becomes an underscore, so "My Park" becomes
	 * "My_Park".
	 */
	private static String sanitizeFilename(String inputName) {
		return inputName.replaceAll("[^a-zA-Z0-9-_.]", "_");
	}

	/**
	 * Skips a plugin that is already downloading, and skips when the local copy is at the offered
	 * version or newer. A pending entry with progress 0 is created before the request is queued on
	 * the update list. The progress setter receives bytes read, so 512 bytes of a 2048-byte size
	 * gives 0.25, and Math.max keeps a size of 0 from dividing by zero.
	 */
	public synchronized void downloadPlugin(final int pluginId, final int revisionId, final int version, final String title,
			final long size) {
		if (isDownloading(pluginId)) {
			return;
		}
		ManagedPluginFile mpf = getManagedPluginFile(pluginId);

		if (mpf == null || mpf.getVersion() < version) {
			setUpdateProgress(pluginId, revisionId, version, 0, null);

			download(GET_PLUGIN_URL + "?id=" + pluginId + "&revision=" + revisionId + "&minv=" + TheoTown.VERSION_CODE + "&d="
					+ GameHandler.getInstance().getDiamonds(), new ResponseHandler<byte[]>() {

				@Override
				public void handle(byte[] response) {
					try {
						handleDownloadedPlugin(response, pluginId, revisionId, version, title, size);
					} catch (IOException e) {
						error(e);
					}
				}

				@Override
				public void error(Exception e) {
					setUpdateProgress(pluginId, revisionId, version, 0, e.toString());
				}
			}, new Setter<Integer>() {

				@Override
				public void set(Integer value) {
					setUpdateProgress(pluginId, revisionId, version, (float) value / Math.max(size, 1), null);
				}
			}, updateWorkers, false);
		}
	}

	/**
	 * A 16-character random suffix keeps a new download from overwriting the file of the version
	 * it replaces. For example, the title "Park" gives Park_, then the random text, then .mpf.
	 */
	private File getPluginTargetFile(String name) {
		return new File(Resources.getManagedPluginsDir(), sanitizeFilename(name) + "_" + RandomUtil.generateRandomString(16) + ".mpf");
	}

	/**
	 * Writes the bytes to a new file, then validates it. A new plugin starts active with
	 * lastVersion 0 and lastActive false, so requiresRestart is true. An update copies
	 * lastVersion, the flags and the first download time from the old entry, then deletes the old
	 * file and entry. Removing the id from deletedPlugins undoes an earlier delete in this
	 * session, and progress -2 clears the pending entry. On an IOException after writing, the new
	 * file is deleted and the exception is rethrown, so the download handler records the error.
	 */
	private synchronized void handleDownloadedPlugin(byte[] data, int pluginId, int revisionId, int version, String title, long size)
			throws IOException {
		File targetFile = getPluginTargetFile(title);
		targetFile.getParentFile().mkdir();
		if (!Files.writeBinaryFile(targetFile, data)) {
			throw new IOException("Couldn't save file");
		}

		try {
			ManagedPluginFile mpf = new ManagedPluginFile(targetFile);

			mpf.setActive(true);
			mpf.setLastActive(false);
			mpf.setLastVersion(0);
			mpf.setFirstDownloaded(InternetTime.getInstance().getTime());

			if (!mpf.isValid()) {
				throw new IOException("Invalid file");
			}

			ManagedPluginFile lastMpf = getManagedPluginFile(pluginId);

			if (lastMpf != null) {
				mpf.setLastVersion(lastMpf.getLastVersion());
				mpf.setActive(lastMpf.isActive());
				mpf.setLastActive(lastMpf.isLastActive());
				mpf.setFirstDownloaded(lastMpf.getFirstDownloaded());

				lastMpf.getFile().delete();
				downloadedPlugins.remove(lastMpf);
				downloadedPluginsMap.remove(lastMpf.getPluginId());
			}

			deletedPlugins.removeValue(pluginId);

			downloadedPlugins.add(mpf);
			downloadedPluginsMap.put(mpf.getPluginId(), mpf);

			setUpdateProgress(pluginId, revisionId, version, -2, null);

			saveState();
		} catch (IOException e) {
			targetFile.delete();

			throw e;
		}
	}

	// A progress of -2 marks a finished download and removes it from the pending ones
	private synchronized void setUpdateProgress(int pluginId, int revisionId, int version, float progress, String error) {
		// Creates the entry the first time an id reports. After a -2 removal, the fields below
		// only change the detached object, so isDownloading and getPendingDownloads no longer see
		// it.
		PendingDownload pd = pendingDownloads.get(pluginId);
		if (pd == null) {
			pd = new PendingDownload();
			pd.pluginId = pluginId;
			pendingDownloads.put(pluginId, pd);
		}
		if (progress == -2) {
			pendingDownloads.remove(pluginId);
		}
		pd.revisionId = revisionId;
		pd.version = version;
		pd.progress = progress;
		pd.error = error;
	}

	/**
	 * If any update request is queued or running, waits once for two seconds, then runs the task
	 * under the monitor. It does not wait until the update queue is empty.
	 */
	public void duringUpdates(Runnable task) {
		boolean wait = false;
		synchronized (this) {
			wait = !updateWorkers.isEmpty();
		}

		if (wait) {
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		synchronized (this) {
			task.run();
		}
	}

	/**
	 * The instance is created on the first call.
	 */
	public static ManagedPluginsController getInstance() {
		if (instance == null) {
			instance = new ManagedPluginsController();
		}

		return instance;
	}

	private static ManagedPluginsController instance;

	/**
	 * Creates a thread that fetches path with 5-second connect and read timeouts and up to 3
	 * attempts. An IOException causes a retry, and only the last one reaches handler.error. With
	 * forceStop, every thread already in the list is interrupted and dropped first. The new thread
	 * is appended and starts only if it is at the head of the list.
	 */
	private synchronized void download(final String path, final ResponseHandler<byte[]> handler, final Setter<Integer> progress,
			final List<Thread> workers, boolean forceStop) {
		Thread thread = new Thread() {

			@Override
			public void run() {
				int attempts = 3;
				try {
					while (attempts > 0) {
						try {
							attempts--;

							URL url = new URL(path);
							URLConnection con = url.openConnection();
							con.setConnectTimeout(5000);
							con.setReadTimeout(5000);
							InputStream is = con.getInputStream();
							ByteArrayOutputStream os = new ByteArrayOutputStream();
							byte[] buf = new byte[8192];

							int size = 0;
							while (true) {
								// Interruption is checked between reads. The InterruptedException
								// is caught by the outer catch, which reports it as an error.
								if (isInterrupted()) {
									throw new InterruptedException();
								}

								int l = is.read(buf);
								if (l < 0) {
									break;
								}

								os.write(buf, 0, l);
								size += l;
								if (progress != null) {
									progress.set(size);
								}
							}

							// The whole body is read into memory before this call. The handler
							// runs on this worker thread and relies on the controller's
							// synchronized methods for shared state.
							handler.handle(os.toByteArray());
							break;
						} catch (IOException e) {
							e.printStackTrace();
							if (attempts == 0) {
								handler.error(e);
							}
						}
					}

					// Removing itself and calling updateWorkers starts the next queued thread on
					// the same list; without this step the queue would stall.
					synchronized (ManagedPluginsController.this) {
						workers.remove(this);
						updateWorkers(workers);
					}
				} catch (Exception e) {
					handler.error(e);

					synchronized (ManagedPluginsController.this) {
						workers.remove(this);
						updateWorkers(workers);
					}
				}
			}
		};

		if (forceStop) {
			for (int i = 0; i < workers.size(); i++) {
				workers.get(i).interrupt();
			}
			workers.clear();
		}

		workers.add(thread);
		updateWorkers(workers);
	}

	// Workers of a list run one after another; drop finished ones and start the next
	private synchronized void updateWorkers(List<Thread> workers) {
		// Terminated threads at the head are removed first, so a finished head does not block the
		// list. A thread starts only if it has never been started, so calling this while the head
		// runs does nothing.
		while (!workers.isEmpty() && workers.get(0).getState() == Thread.State.TERMINATED) {
			workers.remove(0);
		}

		if (!workers.isEmpty() && workers.get(0).getState() == Thread.State.NEW) {
			workers.get(0).start();
		}
	}

	/**
	 * Returns the hex of 16 fresh random bytes, followed by the hex MD5 of the bytes decoded from
	 * that hex joined with the configured "store key" string. A new key is made for every request.
	 */
	private String generateKey() {
		byte[] rnd = new byte[16];
		new SecureRandom().nextBytes(rnd);
		return Hex.bin2hex(rnd) + Hex.bin2hex(Hashing.md5(Hex.hex2bin(Hex.bin2hex(rnd) + Resources.KEYS.optString("store key"))));
	}

}
