/*
 * Keeps a list of online screenshots for one of three listing modes, fetched from the backend on a
 * single background thread, together with the current user's own ratings keyed by screenshot id.
 * Each fetch replaces the list as a whole but carries over already loaded images for ids that are
 * still listed, and hands the textures of dropped entries to the render thread for release. Images
 * are downloaded lazily through the online file store when a screenshot is first asked for its
 * image or thumbnail, and tidyTexturesUp frees those not drawn recently. Rating and deleting go
 * through backend tasks and refetch afterwards. The list is guarded by locking on the list itself,
 * the ratings by locking on the map.
 */
package info.zenromex.theotown.resources;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.g2d.Gdx2DPixmap;
import com.badlogic.gdx.utils.IntIntMap;
import com.badlogic.gdx.utils.TimeUtils;

import info.zenromex.theotown.backend.Backend;
import info.zenromex.theotown.backend.BackendConnector;
import info.zenromex.theotown.backend.ResponseHandler;
import info.zenromex.theotown.backend.User;
import info.zenromex.theotown.crossplatform.TheoTown;
import info.zenromex.theotown.util.OnlineFileStore;

import io.fenvatix.stapel2d.drawing.AbstractBitmapTextureSource;
import io.fenvatix.stapel2d.drawing.Image;
import io.fenvatix.stapel2d.drawing.Texture;
import io.fenvatix.stapel2d.drawing.TiledTextureSource;
import io.fenvatix.stapel2d.gamestack.Stapel2DGameContext;
import io.fenvatix.stapel2d.util.json.JSONArray;
import io.fenvatix.stapel2d.util.json.JSONException;
import io.fenvatix.stapel2d.util.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class ScreenshotStore {
	
	/**
	 * Mode values index the array of request names in fetchScreenshots, so they must stay 0, 1 and
	 * 2 in this order.
	 */
	public static final int MODE_RECENT = 0;
	public static final int MODE_USER = 1;
	public static final int MODE_TRENDS = 2;
	
	private Stapel2DGameContext context;
	
	/**
	 * Touched by the fetch worker, backend callbacks and the render thread; the code here that
	 * walks or changes it holds the list's own monitor.
	 */
	private final List<Screenshot> screenshots = new ArrayList<Screenshot>();
	private OnlineFileStore onlineFileStore;
	
	/**
	 * Maps screenshot id to the rating the current user gave it; ids not present count as 0, and
	 * access is synchronized on the map itself.
	 */
	private final IntIntMap screenshotRatings = new IntIntMap();
	
	private int currentMode = 0;
	private int currentUserId;
	
	/**
	 * A single worker thread, so list requests start in the order they were queued.
	 */
	private Executor executor = Executors.newSingleThreadExecutor();
	
	public ScreenshotStore(Stapel2DGameContext context) {
		this.context = context;
		
		onlineFileStore = new OnlineFileStore();
	}
	
	public List<Screenshot> getScreenshots() {
		return screenshots;
	}
	
	public IntIntMap getScreenshotRatings() {
		return screenshotRatings;
	}
	
	/**
	 * Releases textures and empties the list before fetching, so the new mode starts empty and no
	 * images are carried over between modes; the new list arrives later on the fetch thread.
	 */
	public void switchMode(int mode, int userId) {
		synchronized (screenshots) {
			releaseAllTextures();
			currentMode = mode;
			currentUserId = userId;
			screenshots.clear();
			fetchScreenshots();
		}
	}
	
	public int getMode() {
		return currentMode;
	}
	
	public void fetch() {
		fetchScreenshots();
		fetchRatings();
	}
	
	/**
	 * Captures the mode at call time, and the reply is dropped if the mode has changed since. This
	 * keeps a slow reply for an old mode from overwriting the new mode's list. Example: switching
	 * from recent to user while a recent request is pending makes the recent reply return at the
	 * mode check.
	 */
	public void fetchScreenshots() {
		final int mode = currentMode;
		executor.execute(new Runnable() {

			@Override
			public void run() {
				// The mode picks the request name by index, so a mode outside 0 to 2 throws
				// ArrayIndexOutOfBoundsException on the worker thread.
				String m = new String[] {"recent", "user", "trends"}[mode];
				String url = "list_screenshots?c=true&mode=" + m;
				if (mode == MODE_USER)
					url += "&user_id=" + currentUserId;
				Backend.getInstance().getConnector().sendRequest(url, BackendConnector.EMPTY_REQUEST, BackendConnector.COLLECT_COMPRESSED_TEXT, BackendConnector.buildJSONAdapter(new ResponseHandler<JSONObject>() {

					@Override
					public void handle(JSONObject response) {
						JSONArray arr = response.optJSONArray("screenshots");
						synchronized (screenshots) {
							if (mode != currentMode)
								return;
							// Snapshot of the previous list. It is used to find images to reuse,
							// and, once matches are removed, as the set of entries whose textures
							// must be released.
							List<Screenshot> oldScreenshots = new ArrayList<Screenshot>(screenshots);
							screenshots.clear();
							for (int i = 0; i < arr.length(); i++) {
								JSONObject img = arr.optJSONObject(i);
								// Entries that are not objects, or that lack a meta object, are
								// skipped.
								if (img == null)
									continue;
								JSONObject meta = img.optJSONObject("meta");
								if (meta == null)
									continue;
								String imageUrl = img.optString("image");
								String thumbnailUrl = img.optString("thumbnail");
								int id = img.optInt("id");
								String name = img.optString("name");
								int owner_id = img.optInt("owner_id");
								String owner_name = img.optString("user_name");
								int rating = img.optInt("rating");
								long creationTime = img.optLong("creation_time");
								Screenshot sc = new Screenshot(id, name, owner_id, owner_name, rating, imageUrl, thumbnailUrl, creationTime, meta);
								
								// reuse the loaded images of a screenshot that is still listed
								Screenshot oldScreenshot = null;
								// Linear search by id. A match is removed from the snapshot, so
								// its images are not released below and each old entry is reused
								// at most once. Example: old ids [5, 7] and new ids [7, 9] give 7
								// the old images, while 5 stays in the snapshot and is released.
								for (int j = 0; j < oldScreenshots.size() && oldScreenshot == null; j++) {
									oldScreenshot = oldScreenshots.get(j);
									if (oldScreenshot.id == sc.id)
										oldScreenshots.remove(j);
									else
										oldScreenshot = null;
								}
								if (oldScreenshot != null) {
									sc.imageImg = oldScreenshot.imageImg;
									sc.thumbnailImg = oldScreenshot.thumbnailImg;
								}
								screenshots.add(sc);
							}
							
							// clean up old ones, on the render thread that owns their textures
							Gdx.app.postRunnable(new Runnable() {
								@Override
								public void run() {
									// Locks again because this runnable runs later, after handle
									// has returned and left the lock.
									synchronized (screenshots) {
										for (int i = 0; i < oldScreenshots.size(); i++) {
											Screenshot sc = oldScreenshots.get(i);
											releaseTextures(sc);
										}
									}
								}
							});
						}
					}

					@Override
					public void error(Exception e) {
						// Failures are only logged; the current list stays unchanged.
						TheoTown.analytics.logException("General", e);
					}
					
				}));
			}
			
		});
	}
	
	/**
	 * Merges the server's ratings into the map without clearing it, so ids absent from the reply
	 * keep their previous value.
	 */
	public void fetchRatings() {
		Backend backend = Backend.getInstance();
		backend.addTask(new Backend.Task("get_ratings", new JSONObject(), new Backend.TaskResponseHandler() {
			
			@Override
			public void receive(Backend.Task task, JSONObject answer) {
				// A reply without success status leaves the map unchanged.
				if (answer.optString("status").equals("success")) {
					JSONArray ratings = answer.optJSONArray("ratings");
					synchronized (screenshotRatings) {
						for (int i = 0; i < ratings.length(); i++) {
							JSONObject entry = ratings.optJSONObject(i);
							if (entry == null)
								continue;
							int screenshot_id = entry.optInt("screenshot_id");
							int rating = entry.optInt("rating");
							screenshotRatings.put(screenshot_id, rating);
						}
					}
				}
			}
		}));
	}
	
	/**
	 * Updates local state before the server answers: the overall rating moves by the difference
	 * from the previous own rating. Example: an own rating of 1 changed to -1 turns an overall 10
	 * into 8. After any reply, ratings and list are fetched again.
	 */
	private void rate(final Screenshot screenshot, int rating) {
		synchronized (screenshotRatings) {
			int change = rating - screenshotRatings.get(screenshot.id, 0);
			screenshotRatings.put(screenshot.id, rating);
			screenshot.rating += change;
		}
		
		JSONObject reqRate = new JSONObject();
		try {
			reqRate.put("screenshot_id", screenshot.id);
			reqRate.put("rating", rating);
			Backend.getInstance().addTask(new Backend.Task("rate_screenshot", reqRate, new Backend.TaskResponseHandler() {
				
				@Override
				public void receive(Backend.Task task, JSONObject answer) {
					if (answer.optString("status").equals("success")) {
					}
					
					// Runs whatever the status is, so the locally adjusted values are replaced by
					// the server's state in either case.
					fetchRatings();
					fetchScreenshots();
				}
			}));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Only a successful removal triggers a refetch of list and ratings; on any other reply the
	 * screenshot stays listed.
	 */
	private void delete(final Screenshot screenshot) {
		JSONObject req = new JSONObject();
		try {
			req.put("screenshot_id", screenshot.id);
			Backend.getInstance().addTask(new Backend.Task("remove_screenshot", req, new Backend.TaskResponseHandler() {
				
				@Override
				public void receive(Backend.Task task, JSONObject answer) {
					if (answer.optString("status").equals("success")) {
						fetch();
					}
				}
			}));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Frees the images of entries last drawn more than 10000 ms ago. Entries never marked by
	 * indicateUsage keep lastDrawn 0 and are skipped. Freed entries stay listed and download their
	 * images again when next asked.
	 */
	public void tidyTexturesUp() {
		synchronized (screenshots) {
			long time = TimeUtils.millis();
			for (int i = 0; i < screenshots.size(); i++) {
				Screenshot sc = screenshots.get(i);
				long delta = time - sc.lastDrawn;
				if (delta > 10000 && sc.lastDrawn != 0)
					releaseTextures(sc);
			}
		}
	}
	
	/**
	 * Releases the frame 0 texture of each image through the engine and nulls the field, so a
	 * later request downloads the image again. A second call finds null fields and does nothing.
	 */
	public void releaseTextures(Screenshot sc) {
		if (sc.thumbnailImg != null) {
			context.getEngine().releaseTexture(sc.thumbnailImg.getTextureOfId(0));
			sc.thumbnailImg = null;
		}
		if (sc.imageImg != null) {
			context.getEngine().releaseTexture(sc.imageImg.getTextureOfId(0));
			sc.imageImg = null;
		}
	}
	
	public void releaseAllTextures() {
		synchronized (screenshots) {
			for (int i = 0; i < screenshots.size(); i++) {
				Screenshot sc = screenshots.get(i);
				releaseTextures(sc);
			}
		}
	}

	/**
	 * Returns null while the online file store has no data for the url, so callers simply ask
	 * again on a later frame. Otherwise it decodes the bytes to an RGBA8888 pixmap and wraps it in
	 * a single-frame image backed by one tiled texture source placed at the origin.
	 */
	private Image getImage(String url, int priority) {
		final byte[] data = onlineFileStore.request(url, priority);
		Image image = null;
		if (data != null) {
			try {
				final Pixmap bmp = new Pixmap(new Gdx2DPixmap(data, 0, data.length, Gdx2DPixmap.GDX2D_FORMAT_RGBA8888));
				if (bmp != null) {
					int w = bmp.getWidth();
					int h = bmp.getHeight();
					TiledTextureSource ts = new TiledTextureSource(w, h);
					ts.addSource(new AbstractBitmapTextureSource() {

						@Override
						public Pixmap getBitmap(Texture texture) {
							Pixmap b = bmp;
							// The texture source can be asked for its bitmap again after the
							// pixmap was disposed; each such call decodes the kept bytes anew.
							if (b.isDisposed()) {
								try {
									b = new Pixmap(new Gdx2DPixmap(data, 0, data.length, Gdx2DPixmap.GDX2D_FORMAT_RGBA8888));
								} catch (IOException e) {
									e.printStackTrace();
									return null;
								}
							}
							return b;
						}

					}, 0, 0);
					Texture texture = new Texture(ts);
					image = Image.createSingleFrame(texture, w, h);
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return image;
	}
	
	/**
	 * One list entry. rating is adjusted locally by rate and lastDrawn by indicateUsage, while the
	 * two image fields are carried across refetches or cleared by releaseTextures.
	 */
	public class Screenshot implements Comparable<Screenshot> {
		
		int id;
		String name;
		int owner_id;
		String user_name;
		int rating;
		
		String imageUrl;
		String thumbnailUrl;
		Image imageImg;
		Image thumbnailImg;
		
		long creationTime;
		long lastDrawn;
		
		JSONObject meta;

		Screenshot(int id, String name, int owner_id, String user_name, int rating, String imageUrl,
				String thumbnailUrl, long creationTime, JSONObject meta) {
			super();
			this.id = id;
			this.name = name;
			this.owner_id = owner_id;
			this.user_name = user_name;
			this.rating = rating;
			this.imageUrl = imageUrl;
			this.thumbnailUrl = thumbnailUrl;
			this.creationTime = creationTime;
			this.meta = meta;
		}
		
		public String getName() {
			return name;
		}
		
		/**
		 * A call that finds no full image requests it but does not return it in that same call. It
		 * returns the thumbnail if one is loaded; otherwise it requests the thumbnail and returns
		 * null. Once the full image has loaded, later calls return it.
		 */
		public Image getImage() {
			if (imageImg != null)
				return imageImg;
			imageImg = ScreenshotStore.this.getImage(imageUrl, 0);
			if (thumbnailImg != null)
				return thumbnailImg;
			thumbnailImg = ScreenshotStore.this.getImage(thumbnailUrl, 10);
			return null;
		}
		
		public void prefetchThumbnail() {
			if (thumbnailImg == null)
				thumbnailImg = ScreenshotStore.this.getImage(thumbnailUrl, 10);
		}
		
		public void rate(int rating) {
			ScreenshotStore.this.rate(this, rating);
		}
		
		/**
		 * The current user's own vote, or 0 if none is recorded.
		 */
		public int getOwnRating() {
			synchronized (screenshotRatings) {
				return screenshotRatings.get(id, 0);
			}
		}
		
		public int getOverallRating() {
			return rating;
		}
		
		public JSONObject getMeta() {
			return meta;
		}
		
		/**
		 * Must be called when the screenshot is drawn, so that tidyTexturesUp keeps its textures.
		 */
		public void indicateUsage() {
			lastDrawn = TimeUtils.millis();
		}
		
		public void delete() {
			ScreenshotStore.this.delete(this);
		}
		
		/**
		 * True only for a valid user whose id matches the owner id.
		 */
		public boolean isMyOwn() {
			User user = Backend.getInstance().getUser();
			return  user.isValid() && user.getId() == owner_id;
		}
		
		/**
		 * Equality is by id alone, the same key refetches use to pair old and new entries.
		 */
		@Override
		public boolean equals(Object obj) {
			return obj instanceof Screenshot && ((Screenshot)obj).id == id;
		}

		/**
		 * Orders newest first: if o has a later creationTime the result is positive, so this sorts
		 * after o.
		 */
		@Override
		public int compareTo(Screenshot o) {
			return (int) (o.creationTime - creationTime);
		}
		
	}

}
