/*
 * Shrinks a city screenshot, encodes it as PNG and uploads it to the game backend in two rounds.
 * upload scales the pixmap and writes the PNG, and requestUpload then sends the image's name, id,
 * size and MD5 as a backend task. On a success answer, the private upload puts a gzipped city
 * header in front of the image and posts the bytes with the file id and key from that answer.
 * Callers poll the running, aborted, success and progress fields, which the network callbacks
 * update, and abort can end the process at any step.
 */
package info.zenromex.theotown.util;

import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.PixmapIO;

import info.zenromex.theotown.GameHandler;
import info.zenromex.theotown.backend.Backend;
import info.zenromex.theotown.backend.BackendConnector;
import info.zenromex.theotown.backend.ResponseHandler;
import info.zenromex.theotown.components.DefaultBudget;
import info.zenromex.theotown.components.DefaultDate;
import info.zenromex.theotown.components.DefaultPeople;
import info.zenromex.theotown.components.management.DefaultManagement;
import info.zenromex.theotown.crossplatform.TheoTown;
import info.zenromex.theotown.map.City;
import info.zenromex.theotown.resources.ResolutionManager;
import info.zenromex.theotown.resources.Resources;
import info.zenromex.theotown.resources.Settings;

import io.fenvatix.stapel2d.gamestack.Stapel2DGameContext;
import io.fenvatix.stapel2d.util.Hashing;
import io.fenvatix.stapel2d.util.Hex;
import io.fenvatix.stapel2d.util.Setter;
import io.fenvatix.stapel2d.util.json.JSONException;
import io.fenvatix.stapel2d.util.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

public class ScreenshotUploader {

	private City city;
	/**
	 * True from the start of upload until abort or the final server response; calling upload while
	 * it is set throws.
	 */
	private boolean running;
	/**
	 * Set by abort; once set, a late answer to the request task is ignored.
	 */
	private boolean aborted;
	private boolean success;
	private Stapel2DGameContext context;
	/**
	 * Written by the connector's progress setter while the image bytes are sent; reset to 0 when
	 * the request task succeeds.
	 */
	private float progress;
	private String abortReason;
	
	public ScreenshotUploader(City city, Stapel2DGameContext context) {
		this.city = city;
		this.context = context;
	}
	
	/**
	 * May only be called when no upload is running. The caller keeps ownership of bmp, and only a
	 * scaled copy made here is disposed. An IOException while writing the PNG aborts with its
	 * text.
	 */
	public void upload(Pixmap bmp) {
		final JSONObject galleryConfig = Resources.CONFIG.optJSONObject("gallery");
		
		if (running)
			throw new IllegalStateException("Can only upload one at a time");
		running = true;
		aborted = false;
		success = false;
		
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		
		// Starts from half the display-resolution factor, using integer division.
		final int BASE_FACTOR = new ResolutionManager(context.getWidth(), context.getHeight()).getFactor(Settings.displayResolution) / 2;
		// Divides by the rounded inverse of the map's absolute X scale; e.g. a base of 2 with a
		// scale of 0.5 gives 2 / round(2) = 1.
		int totalFactor = BASE_FACTOR / Math.max(1, Math.round(1.0f / city.getIsoConverter().getAbsScaleX()));
		totalFactor = Math.max(totalFactor, 1); // just to make sure
		boolean smooth = false;
		// Doubles the factor until the longer side fits the gallery's max upload size, which
		// defaults to 1024. For example, 3000 px at factor 1 gives 1500, still too big; factor 4
		// gives 750, and because it shrank the copy is drawn with bilinear filtering.
		while (Math.max(bmp.getWidth(), bmp.getHeight()) / totalFactor > galleryConfig.optInt("max upload size", 1024)) {
			totalFactor *= 2;
			smooth = true;
		}
		
		Pixmap scaledBitmap = bmp;
		// A factor of 1 uploads the original pixmap; otherwise the whole source is stretched into
		// a new RGBA8888 pixmap whose size is integer-divided by the factor.
		if (totalFactor > 1) {
			scaledBitmap = new Pixmap(bmp.getWidth() / totalFactor, bmp.getHeight() / totalFactor, Pixmap.Format.RGBA8888);
			scaledBitmap.setFilter(smooth ? Pixmap.Filter.BiLinear : Pixmap.Filter.NearestNeighbour);
			scaledBitmap.drawPixmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), 0, 0, scaledBitmap.getWidth(), scaledBitmap.getHeight());
		}
		
		PixmapIO.PNG png = new PixmapIO.PNG();
		// Level 9 is the strongest deflate compression; rows are written without flipping.
		png.setCompression(9);
		png.setFlipY(false);
		try {
			png.write(stream, scaledBitmap);
			requestUpload(stream.toByteArray());
		} catch (IOException e) {
			e.printStackTrace();
			abort(e.toString());
		}
		
		if (scaledBitmap != bmp)
			scaledBitmap.dispose();
	}
	
	public void abort(String reason) {
		aborted = true;
		running = false;
		abortReason = reason;
	}
	
	public String getAbortReason() {
		return abortReason;
	}
	
	public boolean isRunning() {
		return running;
	}
	
	public boolean isAborted() {
		return aborted;
	}
	
	public boolean isSuccess() {
		return success;
	}
	
	public float getProgress() {
		return progress;
	}
	
	/**
	 * First round registers the upload by name, city id, byte count and hex MD5 of the PNG. A JSON
	 * error while filling the request is only logged, and the task is still sent.
	 */
	private void requestUpload(final byte[] data) {
		final String name = city.getName();
		JSONObject req = new JSONObject();
		try {
			req.put("name", name);
			req.put("id", city.getId());
			req.put("size", data.length);
			req.put("md5", Hex.bin2hex(Hashing.md5(data)));
		} catch (JSONException e) {
			TheoTown.analytics.logException("Upload request", e);
		}
		
		Backend.getInstance().addTask(new Backend.Task("upload_scr_request", req, new Backend.TaskResponseHandler() {
			
			public void receive(Backend.Task task, JSONObject answer) {
				// Answers that arrive after an abort are dropped; any status other than success
				// aborts with the whole answer as the reason.
				if (!aborted) {
					if (answer.optString("status").equals("success")) {
						progress = 0;
						upload(answer, name, data);
					} else
						abort(answer.toString());
				}
			}
		}
		));
	}
	
	/**
	 * Collects city stats for the upload header. The casts assume that component slots 9, 1, 0 and
	 * 3 hold the people, date, budget and management components, and the seed is stored as a
	 * string.
	 */
	private JSONObject buildHeader() {
		DefaultPeople people = (DefaultPeople) city.getComponent(9);
		DefaultDate date = (DefaultDate) city.getComponent(1);
		DefaultBudget budget = (DefaultBudget) city.getComponent(0);
		DefaultManagement management = (DefaultManagement) city.getComponent(3);
		
		JSONObject header = new JSONObject();
		try {
			header.put("id", city.getId());
			header.put("name", city.getName());
			header.put("people", people.getPeople());
			header.put("gamemode", city.getGameMode().ordinal());
			header.put("day", date.getAbsoluteDay());
			header.put("budget", budget.getEstate());
			header.put("happiness", management.getBuildingSurvey().getRatingValue());
			header.put("diamonds", GameHandler.getInstance().getDiamonds());
			header.put("seed", "" + city.getSeed());
		} catch (JSONException e) {
			TheoTown.analytics.logException("Header", e);
		}
		return header;
	}
	
	/**
	 * Gzips the text's bytes in the platform default charset. Closing the stream writes the gzip
	 * trailer, so the bytes are read only after close; on failure it aborts and returns whatever
	 * was written.
	 */
	private byte[] compress(String text) {
		ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
		try {
			OutputStream os = new GZIPOutputStream(byteStream);
			os.write(text.getBytes());
			os.flush();
			os.close();
		} catch (Exception e) {
			TheoTown.analytics.logException("Compress", e);
			abort(e.toString());
			
		}
		return byteStream.toByteArray();
	}
	
	/**
	 * Second round, using the file id and key from the answer to the request task.
	 */
	private void upload(JSONObject answer, String name, byte[] imgData) {
		int fileId = answer.optInt("file id");
		String key = answer.optString("key");
		
		String script = "upload_scr?id=" + fileId + "&user_id=" + 
		Backend.getInstance().getUser().getId() + "&key=" + key;
		
		//create data array
		byte[] header = compress(buildHeader().toString());
		// Payload layout is two bytes of header length, high byte first, then the gzipped header,
		// then the PNG; e.g. a 300-byte header gives the bytes 1 and 44. Only the low 16 bits of
		// the length are stored, so the header must stay below 65536 bytes.
		ByteArrayOutputStream stream = new ByteArrayOutputStream(imgData.length);
		try {
			stream.write((header.length >> 8) & 0xFF);
			stream.write(header.length & 0xFF);
			stream.write(header);
			stream.write(imgData);
		} catch (Exception e) {
			TheoTown.analytics.logException("Upload", e);
			abort(e.toString());
		}
		byte[] data = stream.toByteArray();
		
		//prepare and collect response
		ResponseHandler<JSONObject> handler = new ResponseHandler<JSONObject>() {

			// Final response: running is cleared in every case, and success is set only when the
			// status is success.
			public void handle(JSONObject response) {
				running = false;
				if (response.optString("status").equals("success"))
					success = true;
				else
					abort(response.toString());
			}

			// Transport errors abort with the exception text.
			public void error(Exception e) {
				abort(e.toString());
				TheoTown.analytics.logException("General", e);
			}
			
		};
		
		//upload
		BackendConnector connector = Backend.getInstance().getConnector();
		// Sends the payload as a binary request named after the city and feeds transfer progress
		// into progress. The reply is collected as text and parsed into JSON for the handler.
		connector.sendRequest(script, 
				BackendConnector.createBinaryRequest(name, data, new Setter<Float>() {

					public void set(Float value) {
						progress = value;
					}
					
				}),
				BackendConnector.COLLECT_TEXT,
				BackendConnector.buildJSONAdapter(handler));
	}
	
}
