/*
 * Fetches files by URL without blocking the caller and keeps them both in memory and in a disk
 * cache. request returns bytes only once they are available. On the first call for a URL, append
 * checks the disk cache and otherwise queues download on the executor. Later calls return null
 * while the download runs. A finished download is written under a random file name, and the
 * url-to-file-name map is kept in libGDX Preferences. loadPref rebuilds that map at startup and
 * trims the cache. Shared maps and VirtualFile fields are changed under this object's lock; only
 * the network transfer runs outside it.
 */
package info.zenromex.theotown.util;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;

import info.zenromex.theotown.crossplatform.TheoTown;
import info.zenromex.theotown.resources.Resources;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class OnlineFileStore {

	/**
	 * Preferences store holding one string entry per cached URL, mapping it to a file name inside
	 * cacheDir.
	 */
	private static final String PREF_NAME = "info.zenromex.theotown.theotown.onlinefilestore";

	private File cacheDir;

	/**
	 * url to file name inside cacheDir. savePref writes this map to the preferences exactly,
	 * replacing what was there.
	 */
	private Map<String, String> cachedFiles = new HashMap<String, String>();

	/**
	 * Tasks leave the PriorityBlockingQueue in PriorityRunnable order, highest priority first.
	 * Because that queue is unbounded, the pool does not create threads beyond its single core
	 * thread.
	 */
	private ExecutorService executor = new ThreadPoolExecutor(1, 4, 10, TimeUnit.SECONDS, new PriorityBlockingQueue<Runnable>());

	/**
	 * Map containing virtual files. Mapping: url -> file
	 */
	private Map<String, VirtualFile> virtualFiles = new HashMap<String, VirtualFile>();

	public OnlineFileStore() {
		cacheDir = Resources.getCacheDir();
		if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }

		loadPref();
	}

	/**
	 * Keeps only entries whose files still exist and can be read. If their total passes 8 MB, it
	 * deletes files oldest-modified first until the total fits. For example, 10 MB of files whose
	 * oldest is 3 MB stops after that one file, leaving 7 MB. It ends by saving, so dropped
	 * entries also leave the preferences.
	 */
	private synchronized void loadPref() {
		long size = 0;

		Preferences pref = Gdx.app.getPreferences(PREF_NAME);
		for (Entry<String, ?> entry : pref.get().entrySet()) {
			if (entry.getValue() instanceof String) {
				String name = entry.getKey();
				String value = (String) entry.getValue();

				File file = new File(cacheDir, value);

				// check if file is accessible
				if (file.exists() && file.canRead()) {
					cachedFiles.put(name, value);
					size += file.length();
				}
			}
		}

		int maxCacheSize = 8 * 1024 * 1024; // 8 MB
		if (size > maxCacheSize) {
			// max cache size was exceeded -> delete oldest files
			List<Entry<String, String>> list = new ArrayList<Entry<String, String>>(cachedFiles.entrySet());

			Collections.sort(list, new Comparator<Entry<String, String>>() {
				@Override
				public int compare(Entry<String, String> o1, Entry<String, String> o2) {
					File file1 = new File(cacheDir, o1.getValue());
					File file2 = new File(cacheDir, o2.getValue());

					long lm1 = file1.lastModified();
					long lm2 = file2.lastModified();

					if (lm1 > lm2) {
                        return 1;
                    }
					if (lm2 > lm1) {
                        return -1;
                    }
					return 0;
				}

			});

			for (Entry<String, String> entry : list) {
				File file = new File(cacheDir, entry.getValue());
				long s = file.length();
				if (file.delete()) {
					size -= s;

				}

				// The entry is forgotten even when the delete fails, but size only shrinks for
				// files that were really deleted.
				cachedFiles.remove(entry.getKey());

				if (size <= maxCacheSize) {
                    break;
                }
			}
		}

		savePref();
	}

	private synchronized void savePref() {
		Preferences pref = Gdx.app.getPreferences(PREF_NAME);
		pref.clear();

		for (Entry<String, String> entry : cachedFiles.entrySet()) {
			pref.putString(entry.getKey(), entry.getValue());
		}

		pref.flush();
	}

	/**
	 * Returns false and leaves the data only in memory if the random name is already taken or the
	 * write fails.
	 */
	private synchronized boolean cacheVirtualFile(VirtualFile vf) {
		// generate unique file name
		String name = RandomUtil.generateRandomLowercaseString(16) + ".ofs";

		File file = new File(cacheDir, name);
		if (file.exists()) {
            return false;
        }

		if (Files.writeBinaryFile(file, vf.data)) {
			cachedFiles.put(vf.url, name);

			savePref();
			return true;
		}
		return false;
	}

	/**
	 * Deletes every cached file, forgets all in-memory data, and saves an empty mapping.
	 */
	public void tidyUp() {
		// delete all cached files
		for (String path : cachedFiles.values()) {
			new File(cacheDir, path).delete();
		}

		// delete all references
		cachedFiles.clear();
		virtualFiles.clear();
		savePref();
	}

	public synchronized void shutdown() {
		// Queued downloads still run, but no new ones are accepted.
		executor.shutdown();

		savePref();
	}

	/**
	 * Returns the bytes, or null while they are not yet available, so callers must keep asking.
	 * Each call made while a download is pending refreshes lastAccess, which keeps that download
	 * from being skipped. An entry that is neither pending nor loaded, because its download failed
	 * or was skipped, is replaced by append, and that retries it.
	 */
	public synchronized byte[] request(String url, int priority) {
		VirtualFile vf = virtualFiles.get(url);

		if (vf != null && (vf.pending || vf.data != null)) {
            vf.lastAccess = System.currentTimeMillis();
            return vf.data;
        } else {
            vf = append(url, priority);
        }
		return vf.data;
	}

	/**
	 * The new entry is registered before the cache lookup, so a cache hit returns its data on the
	 * caller's thread with no download queued.
	 */
	private synchronized VirtualFile append(String url, int priority) {
		VirtualFile vf = new VirtualFile();
		vf.url = url;
		vf.lastAccess = System.currentTimeMillis();
		virtualFiles.put(url, vf);

		// try to load file from cache directory
		String fileName = cachedFiles.get(url);
		if (fileName != null) {
			vf.data = Files.readBinaryFile(new File(cacheDir, fileName));

			// forget unreadable cache entries
			if (vf.data == null) {
				cachedFiles.remove(url);
				savePref();
			}
		}

		if (vf.data == null) {
			// pending is set under the lock before queueing, so repeated requests return null
			// instead of queueing the same URL again.
			vf.pending = true;
			executor.execute(new PriorityRunnable(priority) {

				@Override
				public void run() {
					download(vf);
				}
			});
		}

		return vf;
	}
	
	/**
	 * Runs on an executor thread. The network transfer happens without the lock, so request calls
	 * are not blocked while a file downloads.
	 */
	private void download(VirtualFile vf) {
		// skip files that were not requested recently
		if (System.currentTimeMillis() - vf.lastAccess > 1000) {
			vf.pending = false;
			return;
		}
		
		byte[] data = null;

		InputStream input = null;
		ByteArrayOutputStream output = null;
		HttpURLConnection connection = null;
		try {
			URL url = new URL(vf.url);
			connection = (HttpURLConnection)url.openConnection();
			connection.setUseCaches(false);
			connection.setRequestMethod("GET");
			connection.connect();

			Gdx.app.debug("OnlineFileStore", "Download " + vf.url);

			// A status other than 200 leaves data null, so the entry ends neither pending nor
			// loaded and will be retried.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				Gdx.app.debug("OnlineFileStore", "Error: " + connection.getResponseMessage());
			} else {
				input = connection.getInputStream();
				output = new ByteArrayOutputStream();

				byte[] buf = new byte[4096];
				int count;
				int size = 0;

				// read the file and cut off if limit of 20 MB is exceeded
				while ((count = input.read(buf)) != -1 && size < 20971520) {
					size += count;
					output.write(buf, 0, count);
				}

				data = output.toByteArray();
			}

			Gdx.app.debug("OnlineFileStore", "complete");
		} catch (Exception e) {
			// Any failure, including a malformed URL, also leaves data null.
			TheoTown.analytics.logException("Download", e);

			e.printStackTrace(); // currently connection errors are not handled separately
		} finally {
			// close ressources
			try {
				if (output != null) {
	                output.close();
	            }
				if (input != null) {
	                input.close();
	            }
			} catch (IOException e) {
				// ignore close failures
			}

			if (connection != null) {
	            connection.disconnect();
	        }
		}

		// Results are published under the lock so request sees pending and data change together.
		// Only successful downloads reach the disk cache.
		synchronized (this) {
			vf.pending = false;
			vf.data = data;

			if (data != null) {
                cacheVirtualFile(vf);
            }
		}
	}
	
	/**
	 * Orders queued downloads by priority.
	 */
	private abstract class PriorityRunnable implements Runnable, Comparable<PriorityRunnable> {
		
		private int priority;
		
		public PriorityRunnable(int priority) {
			this.priority = priority;
		}

		@Override
		public int compareTo(PriorityRunnable o) {
			// operator swapped to sort descending
			return o.priority - priority;
		}
	}
	
	/**
	 * State of one URL shared between request callers and the download thread; it is read and
	 * written under the store's lock.
	 */
	private class VirtualFile {
		
		String url;
		
		/**
		 * Null until loaded from disk or downloaded.
		 */
		byte[] data;
		
		/**
		 * True from the moment a download is queued until that task finishes or skips.
		 */
		boolean pending;
		
		/**
		 * Time in ms of the latest request; download compares it with the current time to drop
		 * stale tasks.
		 */
		long lastAccess;
		
	}
}
