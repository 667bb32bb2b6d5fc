/*
 * Drives ManagedPluginsController against the game-server rule. One test fetches the store
 * listing, downloads the first plugin and checks the installed file's hash, its zip layout, the
 * drafts JSON and the image bytes. The other test rates a plugin while signed in and polls a fresh
 * controller until it reads the rating back. Each asynchronous step is waited for with await
 * polling.
 */
package info.zenromex.theotown.store;

import static info.zenromex.theotown.desktop.stub.server.GameServerRule.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import info.zenromex.theotown.backend.ResponseHandler;
import info.zenromex.theotown.desktop.stub.server.GameServerRule;
import info.zenromex.theotown.util.OnlineFileStore;

import io.fenvatix.stapel2d.util.IntList;
import io.fenvatix.stapel2d.util.json.JSONArray;
import io.fenvatix.stapel2d.util.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.ClassRule;
import org.junit.Test;

/**
 * The plugin store through the game's own client code against the game-server stand-in.
 */
public class StoreOnlineTest {

	/**
	 * A class rule, so the server is set up once for the whole class rather than once per test.
	 */
	@ClassRule
	public static final GameServerRule SERVER = new GameServerRule();

	/**
	 * The store lists the sample plugin with its image; downloading it installs an .mpf file whose
	 * plugin the game unpacks, to be loaded after the restart the store asks for.
	 */
	@Test
	public void listsDownloadsAndInstallsSamplePlugin() throws Exception {
		ManagedPluginsController store = ManagedPluginsController.getInstance();
		// Copy-on-write list, so an add from whatever thread runs the handler is seen by the
		// polling await.
		List<JSONObject> listings = new CopyOnWriteArrayList<>();
		store.fetchStore(new ResponseHandler<JSONObject>() {
			@Override
			public void handle(JSONObject response) {
				listings.add(response);
			}

			@Override
			public void error(Exception e) {
				throw new AssertionError(e);
			}
		}, StoreMode.EXPLORE, new IntList(), "");
		await(() -> !listings.isEmpty());
		// Takes the first plugin of the first response, which the test expects to be the sample
		// statue.
		StorePlugin plugin = new StorePlugin(listings.get(0).getJSONArray("plugins").getJSONObject(0));
		assertEquals("Stand-in statue", plugin.getTitle());

		store.downloadPlugin(plugin.getPluginId(), plugin.getRevisionId(), plugin.getVersion(), plugin.getTitle(), plugin.getSize());
		// The download finishes asynchronously, so isDownloaded is polled until the file is
		// stored.
		await(() -> store.isDownloaded(plugin.getPluginId()));
		assertTrue(store.requiresRestart(plugin.getPluginId()));
		ManagedPluginFile file = store.getManagedPluginFile(plugin.getPluginId());
		assertEquals(plugin.getHash(), file.getHash());
		ZipInputStream zip = new ZipInputStream(file.openPlugin());
		ZipEntry entry;
		// Skips entries up to the first one ending in .json and checks that each skipped entry
		// lies under statue/. If no entry ends in .json, getNextEntry gives null at the end and
		// the loop throws.
		while (!(entry = zip.getNextEntry()).getName().endsWith(".json")) {
			assertTrue(entry.getName().startsWith("statue/"));
		}
		ByteArrayOutputStream drafts = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		// Reads the rest of the current entry, the drafts JSON, until read returns -1 at the
		// entry's end.
		for (int n; (n = zip.read(buffer)) > 0;) {
			drafts.write(buffer, 0, n);
		}
		assertEquals("$standin_statue00", new JSONArray(drafts.toString("UTF-8")).getJSONObject(0).getString("id"));

		OnlineFileStore images = new OnlineFileStore();
		await(() -> images.request(store.getFileUrl(plugin.getImg()), 0) != null);
		// Only the first getImgSize bytes of getImageData are compared with the bytes served for
		// the plugin's image URL.
		assertArrayEquals(Arrays.copyOf(file.getImageData(), file.getImgSize()), images.request(store.getFileUrl(plugin.getImg()), 0));
	}

	/**
	 * A signed-in player's plugin rating is kept by the store and read back by another controller.
	 */
	@Test
	public void ratingRoundTrip() throws Exception {
		SERVER.signIn();
		ManagedPluginsController.getInstance().ratePlugin(1, 4);
		ManagedPluginsController other = new ManagedPluginsController();
		// Each poll fetches again and waits 200 ms for the asynchronous answer, because a single
		// fetch could run before the rating is stored.
		await(() -> {
			other.fetchRatings();
			Thread.sleep(200);
			return other.getUserRating(1) == 4;
		});
	}
}
