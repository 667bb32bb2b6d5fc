package info.zenromex.theotown.resources;

import static info.zenromex.theotown.desktop.stub.server.GameServerRule.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;

import info.zenromex.theotown.backend.Backend;
import info.zenromex.theotown.backend.BackendConnector;
import info.zenromex.theotown.backend.ResponseHandler;
import info.zenromex.theotown.desktop.stub.server.GameServer;
import info.zenromex.theotown.desktop.stub.server.GameServerRule;
import info.zenromex.theotown.resources.ScreenshotStore.Screenshot;
import info.zenromex.theotown.util.AssetBasedTranslatoinManager;
import info.zenromex.theotown.util.OnlineFileStore;
import info.zenromex.theotown.util.ScreenRecorder;

import io.fenvatix.stapel2d.gamestack.Stapel2DGameContext;
import io.fenvatix.stapel2d.util.Hashing;
import io.fenvatix.stapel2d.util.Hex;
import io.fenvatix.stapel2d.util.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.GZIPOutputStream;

import org.junit.ClassRule;
import org.junit.Test;

/**
 * Static files, the online config and the gallery through the game's own client code against the
 * game-server stand-in.
 */
public class OnlineResourcesTest {

	/**
	 * One server serves every test in the class, so screenshots uploaded earlier stay listed; each
	 * test uses its own city name because find returns the first match.
	 */
	@ClassRule
	public static final GameServerRule SERVER = new GameServerRule();

	private static final File PNG = new File(GameServer.FILES, "store/statue/image.png");

	/**
	 * The static file list passes StaticFiles' signature check with the project's key pair.
	 */
	@Test
	public void staticFileListIsSigned() throws Exception {
		// A static setting that stays on for every later test in the same JVM.
		Settings.downloadStaticFiles = true;
		StaticFiles.getInstance().init(Resources.KEYS);
		// The log line is the only sign the list passed the check; nothing is asserted directly.
		await(() -> SERVER.log.contains("StaticFiles: All files are up to date"));
	}

	/**
	 * The config server tells ConfigManager that its config is the newest.
	 */
	@Test
	public void configIsUpToDate() throws Exception {
		ConfigManager.getInstance().fetchOnline();
		await(() -> ConfigManager.getInstance().isUpToDate());
	}

	/**
	 * The gallery lists an uploaded screenshot with the header sent along, and loads its image.
	 */
	@Test
	public void galleryListsUploadedScreenshot() throws Exception {
		Screenshot screenshot = find(upload("Uploadville"), "Uploadville");
		// 1234 is the people value written into the gzipped header in upload, so this shows the
		// header reached the listing.
		assertEquals(1234, screenshot.getMeta().getInt("people"));
		OnlineFileStore files = new OnlineFileStore();
		// request gives null while the image is still loading, so it is polled; the second call
		// below must give the same bytes.
		await(() -> files.request(screenshot.imageUrl, 0) != null);
		assertArrayEquals(Files.readAllBytes(PNG.toPath()), files.request(screenshot.imageUrl, 0));
	}

	/**
	 * A vote comes back through get_ratings and counts in the listed rating.
	 */
	@Test
	public void voteRoundTrip() throws Exception {
		Screenshot screenshot = find(upload("Voteville"), "Voteville");
		screenshot.rate(1);
		// A second store, so the rating has to come back from the server rather than from the
		// screenshot just rated.
		ScreenshotStore gallery = new ScreenshotStore(null);
		gallery.fetchRatings();
		// 0 is the value given while the rating is not yet known.
		await(() -> gallery.getScreenshotRatings().get(screenshot.id, 0) == 1);
		gallery.switchMode(ScreenshotStore.MODE_TRENDS, 0);
		await(() -> find(gallery, "Voteville") != null && find(gallery, "Voteville").getOverallRating() == 1);
	}

	/**
	 * A removed screenshot leaves the gallery; the textures of its loaded images are released on
	 * the render thread, where GL calls are allowed, not in the backend's response handler.
	 */
	@Test
	public void removedScreenshotLeavesGallery() throws Exception {
		ScreenshotStore gallery = upload("Goneville");
		Screenshot screenshot = find(gallery, "Goneville");
		await(() -> screenshot.getImage() != null);
		// Copy-on-write because the proxy adds from whichever thread deletes while this thread
		// reads the size.
		List<Thread> deletes = new CopyOnWriteArrayList<>();
		// a GL that tells on which thread each texture is deleted
		Gdx.gl20 = (GL20) Proxy.newProxyInstance(GL20.class.getClassLoader(), new Class<?>[] { GL20.class },
			(proxy, method, args) -> {
				if (method.getName().equals("glDeleteTextures")) {
					deletes.add(Thread.currentThread());
				}
				// Every GL call other than glDeleteTextures is ignored.
				return null;
			});
		// An array so the lambda can store the thread.
		Thread[] render = new Thread[1];
		// Posted before the delete, and libGDX runs posted runnables in order on the render
		// thread, so render[0] is set before any texture is released there.
		Gdx.app.postRunnable(() -> render[0] = Thread.currentThread());
		screenshot.delete();
		await(() -> find(gallery, "Goneville") == null);
		await(() -> deletes.size() == 2);
		// Reset before the assertion so a failure does not leave the proxy installed for later
		// tests.
		Gdx.gl20 = null;
		assertEquals(Arrays.asList(render[0], render[0]), deletes);
	}

	/**
	 * A frame of a gameplay recording, as ScreenRecorder uploads it, is kept by the server.
	 */
	@Test
	public void recordingFrameReachesServer() throws Exception {
		byte[] frame = Files.readAllBytes(PNG.toPath());
		// uploadData is private; if its parameter list changes, getDeclaredMethod throws
		// NoSuchMethodException.
		Method upload = ScreenRecorder.class.getDeclaredMethod("uploadData", byte[].class, String.class, String.class,
			String.class);
		upload.setAccessible(true);
		upload.invoke(ScreenRecorder.getInstance(), frame, "1000.jpg", "42", "meta");
		// No await: the file is read at once, so uploadData must finish the upload before
		// returning. The third argument names the folder, the second the file.
		assertArrayEquals(frame, Files.readAllBytes(new File(SERVER.stateDir, "recordings/42/1000.jpg").toPath()));
	}

	/**
	 * Uploads a screenshot in ScreenshotUploader's two steps; a gallery that lists it.
	 */
	private static ScreenshotStore upload(String name) throws Exception {
		// The upload URL below needs the signed-in user's id.
		SERVER.signIn();
		byte[] png = Files.readAllBytes(PNG.toPath());
		List<JSONObject> answers = new CopyOnWriteArrayList<>();
		// Size and md5 describe exactly the png bytes sent in the second step.
		JSONObject request = new JSONObject().put("name", name).put("id", "city").put("size", png.length)
			.put("md5", Hex.bin2hex(Hashing.md5(png)));
		Backend.getInstance().addTask(new Backend.Task("upload_scr_request", request, (task, answer) -> answers.add(answer)));
		await(() -> !answers.isEmpty());

		ByteArrayOutputStream header = new ByteArrayOutputStream();
		// Closing the gzip stream writes its trailer before header.size() is read.
		try (OutputStream out = new GZIPOutputStream(header)) {
			out.write(new JSONObject().put("name", name).put("people", 1234).toString().getBytes("UTF-8"));
		}
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		// Two-byte big-endian header length; write keeps the low 8 bits, so 300 gives 0x01 then
		// 0x2C. The header must stay under 65536 bytes.
		data.write(header.size() >> 8);
		data.write(header.size());
		header.writeTo(data);
		data.write(png);
		Backend.getInstance().getConnector().sendRequest("upload_scr?id=" + answers.get(0).getInt("file id") + "&user_id="
			+ Backend.getInstance().getUser().getId() + "&key=" + answers.get(0).getString("key"),
			BackendConnector.createBinaryRequest(name, data.toByteArray()), BackendConnector.COLLECT_TEXT,
			BackendConnector.buildJSONAdapter(new ResponseHandler<JSONObject>() {
				@Override
				public void handle(JSONObject response) {
					answers.add(response);
				}

				@Override
				public void error(Exception e) {
					throw new AssertionError(e);
				}
			}));
		// Read without waiting, so sendRequest must call the handler before it returns; index 0
		// holds the first step's answer.
		assertEquals("success", answers.get(1).getString("status"));

		ScreenshotStore gallery = new ScreenshotStore(new Stapel2DGameContext(new AssetBasedTranslatoinManager(Gdx.files.internal("localization.json"))));
		gallery.fetchScreenshots();
		await(() -> find(gallery, name) != null);
		return gallery;
	}

	private static Screenshot find(ScreenshotStore gallery, String name) {
		// The list is locked while it is walked, since the awaits poll it while the store may
		// change it.
		synchronized (gallery.getScreenshots()) {
			for (Screenshot screenshot : gallery.getScreenshots()) {
				if (screenshot.getName().equals(name)) {
					return screenshot;
				}
			}
		}
		// null when absent; the awaits in the callers rely on this.
		return null;
	}
}
