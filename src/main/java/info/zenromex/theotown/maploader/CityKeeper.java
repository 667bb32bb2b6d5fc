/*
 * Reads and writes a city save file with this layout: a two-byte big-endian header length, a JSON
 * header describing the city, then minimap and optional preview pixels (inside GZIP when the
 * header says so), then a JSON body in text or binary form. The body is produced and consumed by a
 * fixed, ordered list of component loaders. Each loader first gets a raw pass over the open JSON
 * object and then handles the tag bearing its name; loaders whose tag is absent build their part
 * without data. Saving writes to a temporary file, moves the old file into a rotated backup name,
 * and registers itself in a shared list so other threads and a shutdown hook can wait for it.
 * Loading first rereads the header, because the layout of the rest depends on its flags.
 */
package info.zenromex.theotown.maploader;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.PixmapIO;

import info.zenromex.theotown.crossplatform.TheoTown;
import info.zenromex.theotown.map.City;
import info.zenromex.theotown.map.MinimapRenderer;
import info.zenromex.theotown.resources.Settings;
import info.zenromex.theotown.util.StopWatch;

import io.fenvatix.stapel2d.gamestack.Translator;
import io.fenvatix.stapel2d.util.Getter;
import io.fenvatix.stapel2d.util.Setter;
import io.fenvatix.stapel2d.util.SimpleValue;
import io.fenvatix.stapel2d.util.Value;
import io.fenvatix.stapel2d.util.json.BinaryJsonReader;
import io.fenvatix.stapel2d.util.json.BinaryJsonWriter;
import io.fenvatix.stapel2d.util.json.DefaultJsonReader;
import io.fenvatix.stapel2d.util.json.DefaultJsonWriter;
import io.fenvatix.stapel2d.util.json.JsonReader;
import io.fenvatix.stapel2d.util.json.JsonWriter;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Stores a city.
 * The content may be stored as JSON or in binary JSON format.
 * Minimap and preview will automatically be (de)compressed with GZIP if compressed minimaps are used.
 *
 *
 *	Level block
 *  - uint16 Header size
 *  - Header as utf-encoded JSON
 * 	- GZIP compressed
 *    - Bitmaps (RGBA8888, int-array)
 *      - Minimap Data (exactly size width * height)
 *      - optional w/h for preview
 *      - optional preview data
 * 	  - JSON content (json reader)
 *  	  - JSON Object
 *  	  - tags
 *    - End of file
 *
 *
 */
public class CityKeeper {
	/**
	 * Flag for binary format.
	 */
	public static final boolean USE_BINARY_JSON = true;

	/**
	 * Compresses all bitmaps.
	 */
	public static final boolean USE_COMPRESSED_MINIMAP = true;

	/**
	 * Keepers whose save is in progress. The list is guarded by its own monitor, which save
	 * notifies when it removes an entry so waitForSaving can wake up.
	 */
	public static final List<CityKeeper> SAVING_LIST = new ArrayList<CityKeeper>();

	private File file;
	private City city;
	/**
	 * Order matters: load and save walk this list in the same order for the raw pass, and save
	 * writes the tags in this order.
	 */
	private List<ComponentLoader> loaders = new ArrayList<ComponentLoader>();
	/**
	 * Header data, filled by loadLightInfo from a file or rebuilt from the city by buildCityInfo
	 * before each save.
	 */
	private LightCityInfo info;
	private Pixmap preview;
	/**
	 * Name chosen by storeBackupFile. Save moves the old file there if it is still free, and
	 * restoreBackupFile or removeBackupFile consume it and reset it to null.
	 */
	private File backupFile;
	/**
	 * During load, progress runs from 0 to 0.5 while reading tags and from 0.5 to 1 during city
	 * preparation; during save it runs from 0 to 1 over the tags.
	 */
	private Value<Float> progress = new SimpleValue<Float>(0f);
	private Setter<City> beforeCityPreparationCall;

	/**
	 * The file may be null here, but load and loadLightInfo then throw and save returns without
	 * writing.
	 */
	public CityKeeper(File file, Translator translator) {
		this.file = file;

		addLoader(new CityLoader(translator));
		addLoader(new GroundLoader());
		addLoader(new SoundLoader());
		addLoader(new TreeLoader());
		addLoader(new RoadLoader());
		addLoader(new BusStopLoader());
		addLoader(new RailLoader());
		addLoader(new BuildingLoader());
		addLoader(new DateLoader());
		addLoader(new PeopleLoader());
		addLoader(new DemandLoader());
		addLoader(new ManagementLoader());
		addLoader(new TrafficLoader());
		addLoader(new InfluenceLoader());
		addLoader(new BudgetLoader());
		addLoader(new ZoneSizeLoader());
		addLoader(new PowerLoader());
		addLoader(new WaterLoader());
		addLoader(new NotificatorLoader());
		addLoader(new RequirementLoader());
		addLoader(new CatastropheLoader());
		addLoader(new ToolLoader());
		addLoader(new BuildMaskLoader());
		addLoader(new WeatherLoader());
		addLoader(new TransportationLoader());
		addLoader(new StatisticsLoader());
		addLoader(new SignLoader());
		addLoader(new AirportLoader());
		addLoader(new IdleGameLoader());
	}

	/**
	 * True while at least one save is registered.
	 */
	public static boolean isSaving() {
		synchronized (SAVING_LIST) {
			return !SAVING_LIST.isEmpty();
		}
	}

	/**
	 * Blocks on the list's monitor until every running save has removed itself. An interrupt is
	 * only logged and ends the wait early.
	 */
	public static void waitForSaving() {
		synchronized (SAVING_LIST) {
			try {
				while (SAVING_LIST.size() > 0) {
					SAVING_LIST.wait();
				}
			} catch (InterruptedException e) {
				TheoTown.analytics.logException("Wait for saving", e);
			}
		}
	}

	/**
	 * Store files sit beside the city file, so "city" gives "city.store0", "city.store1" and so
	 * on.
	 */
	private File getStoreFile(int i) {
		return new File(file.getAbsolutePath() + ".store" + i);
	}

	/**
	 * Picks a name for backing up the current file without copying anything; save later renames
	 * the old file into it. Returns false, leaving backupFile unchanged, when there is no existing
	 * file.
	 */
	public boolean storeBackupFile() {
		if (file == null || !file.exists())
			return false;
		
		// Leaves backupFile on the first missing slot index i.
		int i = 0;
		while ((backupFile = getStoreFile(i)).exists())
			i++;

		// With i slots already taken, the oldest i - 2 are deleted and the remaining two are
		// shifted down to indices 0 and 1. For i = 3, store0 is deleted, store1 becomes store0 and
		// store2 becomes store1. For i = 4, store0 and store1 are deleted, and store2 and store3
		// become store0 and store1. Either way store2 ends up free.
		int maxAmountOfStoreFiles = 3;
		if (i >= maxAmountOfStoreFiles) {
			for (int j = 0; j < i; j++) {
				if (j <= i - maxAmountOfStoreFiles) {
					getStoreFile(j).delete();
				} else {
					getStoreFile(j).renameTo(getStoreFile(j - 1 - i + maxAmountOfStoreFiles));
				}
			}
		}
		
		// Slot maxAmountOfStoreFiles - 1 is the reserved backup name after the rotation above,
		// which frees it. With fewer store files the first free slot found above is kept.
		if (i >= maxAmountOfStoreFiles)
			backupFile = getStoreFile(maxAmountOfStoreFiles - 1);
		
		return true;
	}

	public boolean hasBackupFile() {
		return backupFile != null;
	}

	/**
	 * Puts the backup back under the city file name. If nothing exists at the backup name, no
	 * rename happens and the slot is simply released. A failed rename returns false and keeps the
	 * slot. Needs a prior storeBackupFile, since backupFile is dereferenced.
	 */
	public boolean restoreBackupFile() {
		// Try to rename
		if (backupFile.exists() && !backupFile.renameTo(file))
			return false;

		backupFile = null;
		return true;
	}

	public boolean removeBackupFile() {
		// Try to rename
		if (backupFile != null) {
			if (!backupFile.exists() || ((
					!new File(file.getAbsolutePath() + ".backup").exists()
					|| new File(file.getAbsolutePath() + ".backup").delete()
				) && backupFile.renameTo(new File(file.getAbsolutePath() + ".backup")))) {

				backupFile = null;
			}
		}
		return backupFile == null;
	}

	/**
	 * Stores the pixmap and copies its pixels into the header as ints in native byte order. If no
	 * header exists yet, one is first built from the current city, which therefore must be set.
	 */
	public void setPreview(Pixmap preview) {
		if (info == null)
			buildCityInfo();

		this.preview = preview;

		Pixmap bmp = preview;

		int w = bmp.getWidth();
		int h = bmp.getHeight();
		int[] data = new int[w * h];
		ByteBuffer buffer = bmp.getPixels();
		buffer.order(ByteOrder.nativeOrder());
		buffer.asIntBuffer().get(data);
		buffer.rewind();

		info.setPreviewData(data, w, h);
	}	
	
	/**
	 * Wraps raw ints in a new RGBA8888 pixmap using native byte order, the same order the other
	 * overload reads back, so the header receives the ints passed in. The data may hold no more
	 * than w * h values, or the put overflows the buffer.
	 */
	public void setPreview(int[] data, int w, int h) {
		Pixmap bmp = new Pixmap(w, h, Pixmap.Format.RGBA8888);
		ByteBuffer buffer = bmp.getPixels();
		buffer.order(ByteOrder.nativeOrder());
		buffer.asIntBuffer().put(data);
		buffer.rewind();
		setPreview(bmp);
	}

	public LightCityInfo getInfo() {
		return info;
	}

	public File getFile() {
		return file;
	}

	/**
	 * Synchronized on the keeper, so a caller waits while load or save holds the same monitor.
	 */
	public synchronized City getCity() {
		return city;
	}

	public synchronized void setCity(City city) {
		this.city = city;
	}

	private synchronized void addLoader(ComponentLoader loader) {
		loaders.add(loader);
	}

	public synchronized void loadLightInfo() {
		loadLightInfo(false, false);
	}

	/**
	 * Reads only the header and, on request, the minimap and preview pixels, leaving the JSON body
	 * untouched. An I/O error is logged and leaves info in whatever state it had reached.
	 */
	public synchronized void loadLightInfo(boolean minimap, boolean preview) {
		if (file == null)
			throw new IllegalStateException();

		try {
			InputStream stream = new BufferedInputStream(new FileInputStream(file));
			// Two bytes, high byte first: 0x01 and 0x2C give 300. At end of file the reads return
			// -1 and the result is -1, so an empty file yields info = null.
			int headerSize = (stream.read() << 8) | stream.read();
			if (headerSize <= 0) {
				stream.close();
				info = null;
				return;
			}

			byte[] bytes = new byte[headerSize];

			stream.read(bytes);
			BufferedReader reader = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(bytes)));
			JsonReader jsonReader = new DefaultJsonReader(reader);
			jsonReader.beginObject();

			info = new LightCityInfo(jsonReader);

			jsonReader.endObject();
			jsonReader.close();

			if (minimap || preview) {
				// Minimap and preview sit inside the GZIP stream when the header says so;
				// otherwise they follow the header uncompressed.
				DataInputStream in = new DataInputStream(new BufferedInputStream(info.hasCompressedMinimap() ? new GZIPInputStream(stream)
						: stream));

				if (minimap && info.hasMinimap()) {
					int[] data = readPixels(in, info.getWidth(), info.getHeight());

					// Colors in file are in ABGR, but we need ARGB
					if (info.getVersion() <= 160) {
						// Swaps bytes 0 and 2 while alpha and green stay in place: 0xFF112233
						// becomes 0xFF332211.
						for (int i = 0; i < data.length; i++) {
							int v = data[i];
							v = (~0xFF00FF & v) | ((0xFF & (v >> 16))) | (0xFF & v) << 16;
							data[i] = v;
						}
					}

					info.setMinimapData(data);
				} else if (info.hasMinimap()) {
					// Skip minimap data
					int skipBytes = 4 * info.getWidth() * info.getHeight();
					while (skipBytes > 0 && in.available() > 0) {
						skipBytes -= in.skipBytes(skipBytes);
					}
				}

				if (preview && info.hasPreview()) {
					// Preview dimensions are two big-endian ints ahead of the pixels. A negative
					// size, or one whose pixel count exceeds the int range, is ignored and leaves
					// the preview unset.
					int w = in.readInt();
					int h = in.readInt();

					if (w >= 0 && h >= 0 && (long) w * h <= Integer.MAX_VALUE) {
						int[] data = readPixels(in, w, h);

						info.setPreviewData(data, w, h);
					}
				} else if (info.hasPreview()) {
					// When the preview is not wanted, its size is still read and stored with null
					// pixels, so its dimensions stay known. The pixel bytes after it are left
					// unread because the stream is closed next.
					int w = in.readInt();
					int h = in.readInt();

					if (w * h >= 0) {
						info.setPreviewData(null, w, h);
					}
				}
			} else {
				// When pixels are not read, a header that announces a preview but carries no data
				// gets a 1 by 1 size with null pixels.
				if (info.hasPreview() && info.getPreviewData() == null) {
					info.setPreviewData(null, 1, 1);
				}
			}

			stream.close();

			// The recorded size is the whole file length in bytes.
			info.setSize(file.length());
		} catch (IOException e) {
			TheoTown.analytics.logException("Load light", e);
		}
	}

	/**
	 * Reads w * h big-endian ints. The array starts at no more than 4096 entries and doubles,
	 * capped at the pixel count, as it fills: for 10000 pixels it grows 4096, 8192, 10000. A
	 * declared size larger than the data therefore fails with an end-of-file error from readInt
	 * before the full array is allocated. Negative sizes or counts above the int range throw.
	 */
	private static int[] readPixels(DataInputStream in, int w, int h) throws IOException {
		long size = (long) w * h;
		if (w < 0 || h < 0 || size > Integer.MAX_VALUE) {
			throw new IOException("Invalid image size " + w + "x" + h);
		}
		int count = (int) size;
		int[] data = new int[Math.min(count, 4096)];
		for (int i = 0; i < count; i++) {
			if (i == data.length) {
				data = Arrays.copyOf(data, (int) Math.min(count, 2L * data.length));
			}
			data[i] = in.readInt();
		}
		return data;
	}

	/**
	 * Consumes the two-byte header length and then the header bytes, leaving the stream at the raw
	 * minimap or at the GZIP data.
	 */
	private void skipHeader(InputStream stream) throws IOException {
		int headerSize = (stream.read() << 8) | stream.read();
		// Skip json header
		int skipBytes = headerSize;
		while (skipBytes > 0 && stream.available() > 0) {
			skipBytes -= stream.skip(skipBytes);
		}
	}

	/**
	 * Loads the whole city, rereading the header with pixels first because the body layout depends
	 * on its flags. A failure while reading the file is logged and sets city to null, in which
	 * case preparation and analytics are skipped.
	 */
	public synchronized void load() {
		System.gc();

		loadLightInfo(true, true);

		progress.set(0f);

		if (file == null)
			throw new IllegalStateException();

		StopWatch.start("load city");

		city = null;

		try {
			InputStream stream = new BufferedInputStream(new FileInputStream(file));
			skipHeader(stream);

			// Skip minimap (if old compression method is used)
			if (!info.hasCompressedMinimap() && info != null && info.hasMinimap()) {
				int skipBytes = 4 * info.getWidth() * info.getHeight();
				while (skipBytes > 0 && stream.available() > 0) {
					skipBytes -= stream.skip(skipBytes);
				}
			}

			// Everything from here on, including the JSON body, comes from one GZIP stream laid
			// out as save writes it.
			InputStream compressedStream = new GZIPInputStream(stream);

			if (info.hasCompressedMinimap() && info != null) {
				if (info.hasMinimap()) {
					int skipBytes = 4 * info.getWidth() * info.getHeight();
					while (skipBytes > 0 && compressedStream.available() > 0) {
						skipBytes -= compressedStream.skip(skipBytes);
					}
				}

				// The preview is stored as its width and height followed by four bytes per pixel.
				// It is skipped here because loadLightInfo has already captured it.
				if (info.hasPreview()) {
					DataInputStream previewStream = new DataInputStream(compressedStream);

					int previewWidth = previewStream.readInt();
					int previewHeight = previewStream.readInt();
					int skipBytes = 4 * previewWidth * previewHeight;
					while (skipBytes > 0 && compressedStream.available() > 0) {
						skipBytes -= previewStream.skipBytes(skipBytes);
					}
				}
			}

			JsonReader jsonReader;

			// The header flag chooses text or binary JSON, so the body is read with the reader
			// that matches what save wrote.
			if (!info.isBinaryFormat()) {
				BufferedReader reader = new BufferedReader(new InputStreamReader(compressedStream));
				jsonReader = new DefaultJsonReader(reader);
			} else {
				DataInputStream inputStream = new DataInputStream(new BufferedInputStream(compressedStream));
				jsonReader = new BinaryJsonReader(inputStream);
			}

			jsonReader.beginObject();

			// In the raw pass, every loader in list order sees the reader positioned inside the
			// body object, and it receives and returns the city being built. A loader exception is
			// logged and resets city to null, but later loaders still run.
			for (ComponentLoader loader : loaders) {
				loader.setInfo(info);

				try {
					city = loader.loadRaw(jsonReader, city);
				} catch (Exception e) {
					Gdx.app.error("CityKeeper", "Exception in " + loader.toString());
					TheoTown.analytics.logException("Load city, raw " + loader.toString(), e);
					e.printStackTrace();
					city = null;
				}
			}

			// Loaders that have not been matched to a tag yet
			List<ComponentLoader> availableLoaders = new ArrayList<ComponentLoader>(loaders);

			int i = 0;

			// Each name is matched to the first still-unmatched loader with that tag, and that
			// loader is then removed. A repeated tag, or one that no loader claims, is passed over
			// with skipValue.
			while (jsonReader.hasNext()) {
				String name = jsonReader.nextName();

				ComponentLoader loader = null;

				// Find loader
				Iterator<ComponentLoader> it = availableLoaders.iterator();
				while (it.hasNext()) {
					ComponentLoader curLoader = it.next();
					if (curLoader.getTag().equals(name)) {
						loader = curLoader;

						// Remove loader
						it.remove();
						break;
					}
				}

				if (loader != null) {
					city = loader.loadTag(jsonReader, city);

					StopWatch.step("load city", "Load component " + loader.getClass().getSimpleName());
				} else {
					jsonReader.skipValue();
				}

				i++;
				// Progress covers the first half: with the 29 loaders here, 29 tags reach 0.5, and
				// extra unmatched tags can push it past that.
				progress.set((float) i / loaders.size() / 2f);
			}

			i = 0;

			// Load components without file content
			for (ComponentLoader loader : availableLoaders) {
				try {
					city = loader.loadNoSource(city);

					StopWatch.step("load city", "Load (n/a) component " + loader.getClass().getSimpleName());
				} catch (Exception e) {
					Gdx.app.error("CityKeeper", "Exception in " + loader.toString());
					TheoTown.analytics.logException("Load city, ", e);
					e.printStackTrace();
					city = null;
				}
				i++;
			}

			jsonReader.close();
		} catch (Exception e) {
			e.printStackTrace();
			Gdx.app.error("CityKeeper", e.toString());
			TheoTown.analytics.logException("Load city", e);
			city = null;
		}

		StopWatch.step("load city", "Read file");

		if (city != null) {
			// The callback sees the loaded city before preparation starts, and only when loading
			// succeeded.
			if (beforeCityPreparationCall != null)
				beforeCityPreparationCall.set(city);

			// Preparation progress v, from 0 to 1, is mapped onto the second half: v = 0.4 gives
			// 0.7.
			city.prepare(new Setter<Float>() {
				@Override
				public void set(Float v) {
					progress.set(0.5f + 0.5f * v);
				}
			});

			TheoTown.analytics.logLoadCity(city);
		}

		StopWatch.step("load city", "Prepare city");

		StopWatch.stop("load city");
	}

	public void setBeforeCityPreparationCall(Setter<City> call) {
		this.beforeCityPreparationCall = call;
	}

	/**
	 * Replaces info with one built from the current city and TheoTown.VERSION_CODE. It renders a
	 * fresh minimap when the new info has one, and carries over the previous preview and save
	 * counter.
	 */
	private void buildCityInfo() {
		LightCityInfo oldInfo = info;

		info = new LightCityInfo(city, TheoTown.VERSION_CODE, false, true, true);

		if (info.hasMinimap()) {
			MinimapRenderer minimapRenderer = new MinimapRenderer(city);
			minimapRenderer.setUseDefaultTool(true);
			minimapRenderer.render();
			info.setMinimapData(minimapRenderer.getData());
		}

		if (oldInfo != null && oldInfo.hasPreview()) {
			info.setPreviewData(oldInfo.getPreviewData(), oldInfo.getPreviewWidth(), oldInfo.getPreviewHeight());
		}

		if (oldInfo != null) {
			info.setSaveCounter(oldInfo.getSaveCounter());
		}
	}

	public void save() {
		save(-1);
	}

	/**
	 * compressionLevel goes straight to the deflater, where -1 is the library default and 0 to 9
	 * range from none to best. Returns quietly, without registering, when there is no file or no
	 * city.
	 */
	public synchronized void save(final int compressionLevel) {
		System.gc();

		progress.set(0f);

		if (file == null || city == null)
			return;

		StopWatch.start("save city");

		TheoTown.analytics.logSaveCity(city);

		// Thread for shutdown operation
		// This one prevent (or reduces, better) saveing issues if a game is currently saving while shutting down
		Thread hook = new Thread() {

			@Override
			public void run() {
				synchronized (CityKeeper.this) {
					Gdx.app.debug("CityKepper", "Waited for city " + city.getName() + " to be saved before exit.");
				}
			}

		};

		// Registering under the list's monitor pairs with the removal and notifyAll at the end,
		// which waitForSaving relies on.
		synchronized (SAVING_LIST) {
			SAVING_LIST.add(this);
			Runtime.getRuntime().addShutdownHook(hook);
		}

		// Locks the city so that other code synchronizing on it cannot change it during
		// serialization.
		synchronized (city) {
			try {
				buildCityInfo();

				// The counter grows by one per save and is carried from save to save by
				// buildCityInfo.
				info.setSaveCounter(info.getSaveCounter() + 1);

				// The header is built in memory first because its byte length must be written
				// ahead of it.
				ByteArrayOutputStream headerBuf = new ByteArrayOutputStream();
				OutputStreamWriter header = new OutputStreamWriter(headerBuf);

				try {
					JsonWriter infoWriter = new DefaultJsonWriter(header);

					infoWriter.beginObject();

					// Write info
					info.save(infoWriter);

					infoWriter.endObject();
				} catch (IOException e) {
					Gdx.app.error("CityKeeper", e.toString());
					TheoTown.analytics.logException("Save city setup", e);
				}

				header.close();

				StopWatch.step("save city", "Write header");

				ByteArrayOutputStream minimapBuf = new ByteArrayOutputStream();
				DataOutputStream minimap = new DataOutputStream(minimapBuf);

				// Each pixel becomes four big-endian bytes, matching the 4 * width * height that
				// loadLightInfo and load skip.
				int[] minimapData = info.getMinimapData();
				for (int i = 0; i < minimapData.length; i++)
					minimap.writeInt(minimapData[i]);

				minimap.close();

				StopWatch.step("save city", "Write Minimap");

				ByteArrayOutputStream previewBuf = null;
				if (info.hasPreview() && info.getPreviewData() != null) {
					previewBuf = new ByteArrayOutputStream();
					DataOutputStream preview = new DataOutputStream(previewBuf);

					preview.writeInt(info.getPreviewWidth());
					preview.writeInt(info.getPreviewHeight());

					int[] previewData = info.getPreviewData();
					for (int i = 0; i < previewData.length; i++)
						preview.writeInt(previewData[i]);

					preview.close();
				}

				StopWatch.step("save city", "Write Preview");

				// Generate temporary save name
				File saveFile = new File(file.getParentFile(), file.getName() + ".tmp");

				// Deep output stream hierarchy:
				// stream - Writes the data to the file
				// compressedStream - compresses minimap and preview if zip is used
				// jsonWriter - Writes JSON contents in binary format (less code due to same interface as ordinary writer)
				OutputStream stream = new BufferedOutputStream(new FileOutputStream(saveFile));

				// High byte then low byte, the reverse of the read in loadLightInfo: a 300-byte
				// header gives 0x01, 0x2C.
				stream.write(headerBuf.size() >> 8); // Write header size
				stream.write((headerBuf.size() & 0xFF));
				headerBuf.writeTo(stream);

				StopWatch.step("save city", "Actually write header");

				// The instance initializer reaches the protected deflater of GZIPOutputStream to
				// apply the level passed to save.
				OutputStream compressedStream = new GZIPOutputStream(stream) {
					{
						// Use custom compression level
						def.setLevel(compressionLevel);
					}
				};

				// With compressed minimaps the pixels go into the GZIP stream ahead of the JSON.
				// Otherwise they are written raw between the header and the GZIP data, which is
				// where load expects them.
				minimapBuf.writeTo(info.hasCompressedMinimap() ? compressedStream : stream);

				if (previewBuf != null)
					previewBuf.writeTo(info.hasCompressedMinimap() ? compressedStream : stream);

				StopWatch.step("save city", "Actually write minimap");

				JsonWriter jsonWriter;
				Closeable closeable;

				// The header's binary flag picks the writer. The closeable keeps the outermost
				// stream, so closing it finishes the GZIP data.
				if (!info.isBinaryFormat()) {
					Writer writer = new BufferedWriter(new OutputStreamWriter(compressedStream));
					closeable = writer;
					jsonWriter = new DefaultJsonWriter(writer);
				} else {
					DataOutputStream outputStream = new DataOutputStream(new BufferedOutputStream(compressedStream));
					closeable = outputStream;
					jsonWriter = new BinaryJsonWriter(outputStream);
				}

				jsonWriter.beginObject();

				int i = 0;

				// Write raw
				for (ComponentLoader loader : loaders) {
					try {
						loader.saveRaw(jsonWriter, city);
					} catch (IOException e) {
						Gdx.app.error("CityKeeper", e.toString());
						TheoTown.analytics.logException("Save city, raw " + loader.getTag(), e);
						throw e;
					}
				}

				i = 0;

				// Write tags
				for (ComponentLoader loader : loaders) {
					int len = ((DataOutputStream) closeable).size();
					try {
						jsonWriter.name(loader.getTag());
						loader.saveTag(jsonWriter, city);

						StopWatch.step("save city", "Write component " + loader.getClass().getSimpleName());
					} catch (IOException e) {
						Gdx.app.error("CityKeeper", e.toString());
						TheoTown.analytics.logException("Save city, " + loader.getTag(), e);
						throw e;
					}

					i++;
					progress.set((float) i / loaders.size());

					Gdx.app.debug("City Keeper", loader.getTag() + " wrote " + (((DataOutputStream) closeable).size() - len) + " bytes");

				}

				jsonWriter.endObject();

				StopWatch.step("save city", "Write json object");

				// Order matters: flushing the JSON writer and closing the outer stream write out
				// the GZIP trailer before the file stream is closed.
				jsonWriter.flush();
				closeable.close();
				stream.close();

				StopWatch.step("save city", "Flush write stream");

				// Check if file data seems to be corrupt
				if (saveFile.length() == 0) {
					throw new IllegalStateException("Output file has size 0");
				}

				if (file.exists()) {
					// Remove or rename old file
					if (backupFile != null && !backupFile.exists()) {
						file.renameTo(backupFile);
					} else {
						File fileBackup = new File(file.getPath() + ".backup");

						if (fileBackup.exists()) {
							fileBackup.delete();
						}

						Gdx.app.error("City keeper", "Try to backup old city file: " + new File(file.getPath()).renameTo(fileBackup));
					}
				}

				// Only now does the new data take the city file name. If the rename fails, the
				// data remains in the .tmp file.
				if (!saveFile.renameTo(file)) {
					Gdx.app.error("City keeper", "May not rename city file " + saveFile.getName() + " to " + file.getName());
				}

				Gdx.app.error("CityKeeper", "File size: " + file.length());

				StopWatch.step("save city", "Rename file");
			} catch (Exception e) {
				Gdx.app.error("CityKeeper", e.toString());
				TheoTown.analytics.logException("Save city", e);
			}
		}

		// Save bitmap
		if (Settings.saveMinimap) {
			saveBitmap();
		}

		StopWatch.step("save city", "write preview");

		// Wakes threads waiting in waitForSaving. Removing a hook while the JVM is shutting down
		// throws IllegalStateException, which is only logged.
		synchronized (SAVING_LIST) {
			SAVING_LIST.remove(this);
			try {
				Runtime.getRuntime().removeShutdownHook(hook);
			} catch (IllegalStateException e) {
				TheoTown.analytics.logException("Release hook", e);
			}
			SAVING_LIST.notifyAll();
		}

		StopWatch.stop("save city");
	}

	public Getter<Float> getProgress() {
		return progress;
	}

	private void saveBitmap() {
		List<File> files = new ArrayList<File>();
		List<Pixmap> bitmaps = new ArrayList<Pixmap>();

		if (preview != null) {
			files.add(new File(file + ".png"));
			bitmaps.add(preview);
		}

		files.add(new File(file + "mm.png"));
		bitmaps.add(getMinimapBitmap(info));

		for (int i = 0; i < files.size(); i++) {
			try {
				PixmapIO.writePNG(new FileHandle(files.get(i)), bitmaps.get(i));
			} catch (Exception e) {
				TheoTown.analytics.logException("Save bitmap", e);
			}
		}
	}

	/**
	 * Reverses the byte order of each minimap int before putting it into the RGBA8888 pixmap:
	 * 0xFF112233 becomes 0x332211FF.
	 */
	private Pixmap getMinimapBitmap(LightCityInfo info) {
		int w = info.getWidth();
		int h = info.getHeight();

		Pixmap bmp = new Pixmap(w, h, Pixmap.Format.RGBA8888);

		int[] minimap = info.getMinimapData();
		int[] data = new int[minimap.length];

		for (int i = 0; i < minimap.length; i++) {
			int col = minimap[i];
			data[i] = ((col & 0xFF) << 24) | ((col >> 24) & 0xFF) | ((col & 0xFF0000) >> 8) | ((col & 0xFF00) << 8);
		}

		bmp.getPixels().asIntBuffer().put(data);
		bmp.getPixels().rewind();

		return bmp;
	}

	/**
	 * Copies the stored preview ints into a new RGBA8888 pixmap without reordering bytes.
	 */
	private Pixmap getPreviewBitmap(LightCityInfo info) {
		int w = info.getPreviewWidth();
		int h = info.getPreviewHeight();

		Pixmap bmp = new Pixmap(w, h, Pixmap.Format.RGBA8888);

		int[] data = info.getPreviewData();

		bmp.getPixels().asIntBuffer().put(data);

		return bmp;
	}

	/**
	 * Two keepers are equal when they refer to equal files.
	 */
	@Override
	public boolean equals(Object o) {
		if (o == null)
			return false;

		if (o instanceof CityKeeper)
			return ((CityKeeper) o).file.equals(file);

		return false;
	}

	/**
	 * The lower bound counts the trimmed name and the upper bound the raw name. "  ab  " fails
	 * with only 2 trimmed characters, and a 31-character name fails even if some of those
	 * characters are spaces.
	 */
	public static boolean isCityNameValid(String name) {
		return name.trim().length() >= 3 && name.length() <= 30;
	}
}
