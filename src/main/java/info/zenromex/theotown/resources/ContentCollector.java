/*
 * Gathers every content definition the game loads into one ordered list of strings: encrypted
 * built-in resource files, generated content, and plugin JSON found in the plugin folder, the SD
 * card plugin folder and downloaded managed plugins. Plugin archives are unpacked into a private
 * temporary folder and scanned recursively. Marker strings beginning with "#0" are placed ahead of
 * plugin content so that whatever consumes the list can tell which folder, file and plugin each
 * entry came from. Image paths named by "bmp" keys are gathered into a second list along the way.
 * packPlugin writes the JSON-header-plus-encrypted-zip format that acquireStream and
 * defaultFileHandler later read back.
 */
package info.zenromex.theotown.resources;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.g2d.Gdx2DPixmap;

import info.zenromex.theotown.crossplatform.TheoTown;
import info.zenromex.theotown.draft.CategoryDraft;
import info.zenromex.theotown.draftloader.Generator;
import info.zenromex.theotown.store.ManagedPluginFile;
import info.zenromex.theotown.store.ManagedPluginsController;
import info.zenromex.theotown.util.DecInputStream;
import info.zenromex.theotown.util.EncOutputStream;
import info.zenromex.theotown.util.ProgressSetter;
import info.zenromex.theotown.util.StopWatch;

import io.fenvatix.stapel2d.drawing.StaticBitmapTextureSource;
import io.fenvatix.stapel2d.drawing.Texture;
import io.fenvatix.stapel2d.gamestack.Stapel2DGameContext;
import io.fenvatix.stapel2d.util.IntList;
import io.fenvatix.stapel2d.util.json.JSONException;
import io.fenvatix.stapel2d.util.json.JSONObject;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Helpers to collect all content strings.
 */
public final class ContentCollector
{
	/**
	 * Captures the value of a "bmp" key, so `"bmp": "house.png"` yields house.png; the value
	 * cannot contain a quote, so an escaped quote ends the match early.
	 */
	private static final Pattern IMAGE_PATTERN = Pattern.compile("\"bmp\"\\s*:\\s*\"([^\"]*)\"");

	/**
	 * Shared by addPlugins and loadManagedPluginFile and reset before each collection phase in
	 * getContentStrings, so each logged count covers one source only.
	 */
	private static int pluginCount;

	/**
	 * Orders by file name alone using String.compareTo, which is case-sensitive, so "B.json" sorts
	 * before "a.json"; this fixes the order in which plugins are added.
	 */
	private static final Comparator<File> fileComparator = new Comparator<File>()
	{
		@Override
		public int compare(File o1, File o2)
		{
			return o1.getName().compareTo(o2.getName());
		}
	};

	/**
	 * Returns a one-element list holding the decoded text of the bundled patch resource.
	 */
	public static List<String> getPatchStrings()
	{
		List<String> patchStrings = new ArrayList<String>();
		patchStrings.add(getResContent(Gdx.files.internal("patches.lby")));
		return patchStrings;
	}
	
	/**
	 * Appends to and returns the same list it is given, in this order: built-in files, generated
	 * content, the plugin folder, the SD card plugin folder, then managed plugins. The temporary
	 * folder is cleared first, because archive extraction below writes into it. pg only receives
	 * progress from the managed-plugin phase.
	 */
	public static List<String> getContentStrings(final List<String> contentStrings, final List<String> contentFiles, final Stapel2DGameContext context, final ProgressSetter pg)
	{
		StopWatch.start("Collector prepare plugin dir");
		prepareInternalPluginDir();
		StopWatch.stop("Collector prepare plugin dir");
		StopWatch.start("Collector native contents");
		addContents(contentStrings, context);
		StopWatch.stop("Collector native contents");
		StopWatch.start("Collector generated");
		addGenerated(contentStrings);
		StopWatch.stop("Collector generated");
		StopWatch.start("Collector plugins");
		pluginCount = 0;
		addPlugins(contentStrings, contentFiles, Resources.getPluginDir(), context, false);
		TheoTown.analytics.logEvent("PluginCount", ""+pluginCount, "");
		StopWatch.stop("Collector plugins");
		StopWatch.start("Collector sd plugins");
		pluginCount = 0;
		addPlugins(contentStrings, contentFiles, Resources.getSDCardPluginDir(), context, false);
		TheoTown.analytics.logEvent("SDPluginCount", ""+pluginCount, "");
		StopWatch.stop("Collector sd plugins");
		StopWatch.start("Collector managed plugins");
		// The managed phase runs inside a Runnable handed to the controller, so pluginCount is
		// reset and logged inside that Runnable rather than around it.
		ManagedPluginsController.getInstance().duringUpdates(new Runnable()
		{
			@Override
			public void run()
			{
				pluginCount = 0;
				addManagedPlugins(contentStrings, contentFiles, ManagedPluginsController.getInstance().getDownloadedPlugins(), context, pg);
				TheoTown.analytics.logEvent("ManagedPluginCount", ""+pluginCount, "");
			}
		});
		StopWatch.stop("Collector managed plugins");
		return contentStrings;
	}
	
	/**
	 * Wipes whatever earlier runs left in the temporary extraction folder and recreates it. It
	 * also registers a JVM shutdown hook that deletes the folder on exit; each call adds one more
	 * hook.
	 */
	private static void prepareInternalPluginDir()
	{
		final File dir = getTempPluginsDir();
		deleteDir(dir);
		dir.mkdirs();
		Runtime.getRuntime().addShutdownHook(new Thread()
		{
			@Override
			public void run()
			{
				deleteDir(dir);
			}
		});
	}

	/**
	 * Deletes depth first, because File.delete removes a directory only once it is empty; anything
	 * that is not a directory is left alone.
	 */
	private static void deleteDir(File dir)
	{
		if (dir.exists() && dir.isDirectory())
		{
			for (File file : dir.listFiles())
			{
				if (file.isDirectory() && !file.getName().equals(".")  && !file.getName().equals(".."))
				{
					deleteDir(file);
				}
				else if (file.isFile())
				{
					file.delete();
				}
			}
			dir.delete();
		}
	}

	/**
	 * The list order below is the order in which the built-in contents enter contentStrings; the
	 * test file is only added when TheoTown.DEBUG is set.
	 */
	private static void addContents(List<String> contentStrings, Stapel2DGameContext context)
	{
		List<String> contentFiles = new ArrayList<String>();
		contentFiles.add("content_scripts.lby");
		contentFiles.add("content_color.lby");
		contentFiles.add("content_template.lby");
		contentFiles.add("content_data.lby");
		contentFiles.add("content_filter.lby");
		contentFiles.add("content_budget.lby");
		contentFiles.add("content_category.lby");
		contentFiles.add("content_tool.lby");
		contentFiles.add("content_feature.lby");
		contentFiles.add("content_pressure.lby");
		contentFiles.add("content_influence.lby");
		contentFiles.add("content_rank.lby");
		contentFiles.add("content_zone.lby");
		contentFiles.add("content_weather.lby");
		contentFiles.add("content_smoke.lby");
		contentFiles.add("content_animation.lby");
		contentFiles.add("content_construction.lby");
		contentFiles.add("content_car.lby");
		contentFiles.add("content_buses.lby");
		contentFiles.add("content_ship.lby");
		contentFiles.add("content_train.lby");
		contentFiles.add("content_elevatedrailway.lby");
		contentFiles.add("content_metro.lby");
		contentFiles.add("content_helicopter.lby");
		contentFiles.add("content_airplane.lby");
		contentFiles.add("content_ground.lby");
		contentFiles.add("content_tree.lby");
		contentFiles.add("content_road.lby");
		contentFiles.add("content_road_decoration.lby");
		contentFiles.add("content_residential.lby");
		contentFiles.add("content_commercial.lby");
		contentFiles.add("content_industrial.lby");
		contentFiles.add("content_farm.lby");
		contentFiles.add("content_harbor.lby");
		contentFiles.add("content_generic_pier.lby");
		contentFiles.add("content_park.lby");
		contentFiles.add("content_sport.lby");
		contentFiles.add("content_public.lby");
		contentFiles.add("content_religion.lby");
		contentFiles.add("content_award.lby");
		contentFiles.add("content_landmark.lby");
		contentFiles.add("content_energy.lby");
		contentFiles.add("content_water.lby");
		contentFiles.add("content_firebrigade.lby");
		contentFiles.add("content_police.lby");
		contentFiles.add("content_medic.lby");
		contentFiles.add("content_education.lby");
		contentFiles.add("content_destruction.lby");
		contentFiles.add("content_busbuildings.lby");
		contentFiles.add("content_decoration.lby");
		contentFiles.add("content_christmas.lby");
		contentFiles.add("content_firework.lby");
		contentFiles.add("content_terrain.lby");
		contentFiles.add("content_disaster.lby");
		contentFiles.add("content_railway.lby");
		contentFiles.add("content_body_disposal.lby");
		contentFiles.add("content_waste_disposal.lby");
		contentFiles.add("content_terrain_premium.lby");
		contentFiles.add("content_residential_premium.lby");
		contentFiles.add("content_commercial_premium.lby");
		contentFiles.add("content_industrial_premium.lby");
		contentFiles.add("content_award_premium.lby");
		contentFiles.add("content_park_premium.lby");
		contentFiles.add("content_religion_premium.lby");
		contentFiles.add("content_sport_premium.lby");
		contentFiles.add("content_public_premium.lby");
		contentFiles.add("content_decoration_premium.lby");
		contentFiles.add("content_military.lby");
		contentFiles.add("content_airport.lby");
		contentFiles.add("content_notification.lby");
		contentFiles.add("content_task.lby");
		if (TheoTown.DEBUG)
			contentFiles.add("content_test.lby");
		for (int i = 0; i < contentFiles.size(); i++)
			contentStrings.add(getResContent(Gdx.files.internal(contentFiles.get(i))));
	}
	
	/**
	 * Decrypts the resource through DecInputStream and rejoins its lines with '\n', so every line,
	 * including the last, ends with a newline and "\r\n" endings become "\n". A read error does
	 * not throw; an error marker is appended to the text instead. A failure while closing throws a
	 * RuntimeException. The builder is presized from the file's encrypted length.
	 */
	private static String getResContent(FileHandle file)
	{
		BufferedReader reader = new BufferedReader(new InputStreamReader(new DecInputStream(file.read())));
		StringBuilder b = new StringBuilder((int)file.length());
		try
		{
			String line = reader.readLine();
			while (line != null)
			{
				b.append(line).append('\n');
				line = reader.readLine();
			}
		}
		catch (IOException e)
		{
			b.append("!!! Error while reading string from text file: "+e.toString()+" !!!");
		}
		try
		{
			reader.close();
		}
		catch (IOException e)
		{
			throw new RuntimeException("loadTextFile("+file+"): ", e);
		}
		return b.toString();
	}

	/**
	 * Three generated content strings follow the built-in files; they come from Generator and not
	 * from any file.
	 */
	private static void addGenerated(List<String> contentStrings)
	{
		contentStrings.add(Generator.generateResidentialContent());
		contentStrings.add(Generator.generateCommercialContent());
		contentStrings.add(Generator.generateBuildingContent());
	}

	/**
	 * Looks for files in pluginsDir and stores the contents into contentStrings and stores the image paths into contentFiles
	 */
	private static void addPlugins(List<String> contentStrings, List<String> contentFiles, File pluginsDir, Stapel2DGameContext context, boolean priv)
	{
		// With priv false, the folder is a user folder and each top-level .json or archive counts
		// as one plugin. With priv true, the folder holds extracted copies: their JSON gets no
		// "#03" marker and is deleted once read.
		if (pluginsDir != null && pluginsDir.exists() && pluginsDir.isDirectory() && pluginsDir.listFiles() != null)
		{
			List<File> files = new ArrayList<File>();
			List<File> subDirs = new ArrayList<File>();
			for (File file : pluginsDir.listFiles())
			{
				String name = file.getName();
				// Entries whose names start with "_" are ignored, both files and folders.
				if (!name.startsWith("_"))
				{
					if (file.isDirectory() && !name.equals(".") && !name.equals(".."))
						subDirs.add(file);
					else if (file.isFile())
						files.add(file);
				}
			}
			if (!files.isEmpty())
			{
				// Files are handled before subfolders, each group sorted by name, so the output
				// order is the same on every run.
				Collections.sort(files, fileComparator);
				for (File file : files)
				{
					if (file.getName().endsWith(".json"))
					{
						// Each JSON plugin is preceded by "#00" plus its folder, "#01" plus its
						// file and "#02" plus 1 or 0 for priv. A non-private plugin also gets
						// "#03" plus its file.
						contentStrings.add("#00"+pluginsDir.getAbsolutePath());
						contentStrings.add("#01"+file.getAbsolutePath());
						contentStrings.add("#02"+(priv?1:0));
						if (!priv)
						{
							contentStrings.add("#03"+file.getAbsolutePath());
							pluginCount++;
						}
						String content = readPluginLines(file);
						if (priv)
							file.delete();
						// Image paths are resolved against the plugin's folder before the content
						// itself is added.
						extractContentFiles(content, pluginsDir.getAbsolutePath(), contentFiles);
						contentStrings.add(content);
						TheoTown.analytics.logEvent("Plugin", pluginsDir.getName()+"/"+file.getName()+":"+file.length(), content);
					}
					else if (file.getName().endsWith(".zip") || file.getName().endsWith(".plugin") || (file.getName().endsWith(".pcap") && Constants.PCAP_SUPPORTED))
					{
						if (!priv)
						{
							contentStrings.add("#03"+file.getAbsolutePath());
							pluginCount++;
						}
						// Archives unpack to a "plg_" folder named after the lowercased archive
						// name and are then scanned with priv true. That way the archive is
						// counted once, and its inner JSON gets no "#03" marker of its own.
						File targetDir = new File(getTempPluginsDir(), "plg_"+file.getName().toLowerCase(Locale.ENGLISH));
						defaultFileHandler(file, targetDir);
						addPlugins(contentStrings, contentFiles, targetDir, context, true);
					}
				}
			}
			if (!subDirs.isEmpty())
			{
				Collections.sort(subDirs, fileComparator);
				for (File dir : subDirs)
				{
					addPlugins(contentStrings, contentFiles, dir, context, priv);
				}
			}
		}
	}

	/**
	 * Progress is reported before each entry as i + 1 out of the list size, inactive and invalid
	 * entries included, so with 3 entries it reports 1/3, 2/3 and 3/3.
	 */
	private static void addManagedPlugins(List<String> contentStrings, List<String> contentFiles, 
			List<ManagedPluginFile> mpfs, Stapel2DGameContext context, ProgressSetter pg)
	{
		for (int i = 0; i < mpfs.size(); i++)
		{
			pg.set(i + 1, mpfs.size());
			ManagedPluginFile mpf = mpfs.get(i);
			if (mpf.isActive() && mpf.isValid())
				loadManagedPluginFile(contentStrings, contentFiles, mpf, context);
		}
	}

	/**
	 * Unpacks the managed plugin to an "mpf_" temporary folder and wraps its content between a
	 * "#04" plus plugin id marker and the closing "#040". The closing marker is added in finally,
	 * so it is present even when extraction fails. A plugin that yields no content strings gets an
	 * error recorded on it. A failure while building the icon is only logged and does not mark the
	 * plugin as failed.
	 */
	private static void loadManagedPluginFile(List<String> contentStrings, List<String> contentFiles, 
			ManagedPluginFile mpf, Stapel2DGameContext context)
	{
		File file = mpf.getFile();
		File targetDir = new File(getTempPluginsDir(), "mpf_"+file.getName().toLowerCase(Locale.ENGLISH));
		try
		{
			ZipInputStream zip = new ZipInputStream(mpf.openPlugin());
			extractZip(zip, targetDir);
			contentStrings.add("#03"+file.getAbsolutePath());
			pluginCount++;
			contentStrings.add("#04"+mpf.getPluginId());
			// The list size is taken after the "#04" marker, so an unchanged size afterwards means
			// addPlugins added nothing from the archive.
			int l = contentStrings.size();
			addPlugins(contentStrings, contentFiles, targetDir, context, true);
			// Clears any earlier error before the content check can set a new one.
			mpf.setError(null);
			if (contentStrings.size() == l)
			{
				mpf.setError(new IllegalArgumentException("No content provided!").toString());
				TheoTown.analytics.logEvent("Managed Plugins", "No content", "" + mpf.getPluginId() + " : " + mpf.getTitle());
			}
			try
			{
				byte[] data = mpf.getImageData();
				Pixmap bmp = new Pixmap(new Gdx2DPixmap(data, 0, data.length, Gdx2DPixmap.GDX2D_FORMAT_RGBA8888));
				// crop
				int w = bmp.getWidth();
				int h = bmp.getHeight();
				// Scales so the shorter side becomes 64 and then takes the centred 64x64 square.
				// For a 200x100 image, mwh is 100, the scaled size is 128x64, and the square is
				// read from x = (128-64)/2 = 32, y = 0.
				int mwh = Math.min(w, h);
				int targetSize = 64;
				w = targetSize * w / mwh;
				h = targetSize * h / mwh;
				Pixmap sbmp = new Pixmap(w, h, bmp.getFormat());
				sbmp.drawPixmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), 0, 0, w, h);
				bmp.dispose();
				Pixmap rbmp = new Pixmap(targetSize, targetSize, sbmp.getFormat());
				rbmp.drawPixmap(sbmp, (w - targetSize) / 2, (h - targetSize) / 2, targetSize, targetSize, 0, 0, targetSize, targetSize);
				sbmp.dispose();
				// insert
				int ot = Resources.IMAGE_WORLD.getSelectedTexture();
				int t = Resources.IMAGE_WORLD.addTexture(new Texture(new StaticBitmapTextureSource(rbmp)));
				Resources.IMAGE_WORLD.selectTexture(t);
				int frame = Resources.IMAGE_WORLD.addFrame(0, 0, targetSize, targetSize);
				Resources.IMAGE_WORLD.selectTexture(ot);
				// add category
				CategoryDraft draft = new CategoryDraft();
				// The id includes the revision, so each revision of a plugin gets its own category
				// draft; an existing entry with the same id is replaced in Drafts.ALL.
				draft.id = "$mpf_cat_" + mpf.getPluginId() + ":" + mpf.getRevisionId();
				draft.title = mpf.getTitle();
				draft.text = mpf.getText();
				draft.frames = new int[] {frame};
				Drafts.ALL.put(draft.id, draft);
			}
			catch (Exception e)
			{
				TheoTown.analytics.logException(e);
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
			TheoTown.analytics.logException(e);
			mpf.setError(e.toString());
		}
		finally
		{
			contentStrings.add("#040");
		}
	}

	/**
	 * Extracts references to image files from the content string.
	 * Contents that use "place x" or "place y" are skipped.
	 */
	private static void extractContentFiles(String content, String baseDir, List<String> contentFiles)
	{
		// Each match is first tried as a lowercased path under baseDir, matching the lowercasing
		// done by extractZip. If that file exists, the full path is stored; otherwise the name is
		// stored exactly as written in the JSON.
		if (!content.contains("\"place x\"") && !content.contains("\"place y\""))
		{
			Matcher matcher = IMAGE_PATTERN.matcher(content);
			while (matcher.find())
			{
				String file = matcher.group(1);
				if (new File(baseDir+'/'+file.toLowerCase(Locale.ENGLISH)).exists())
					file = baseDir+'/'+file.toLowerCase(Locale.ENGLISH);
				contentFiles.add(file);
			}
		}
	}

	/**
	 * Returns a folder where files can be extracted to for plugins to load it
	 */
	private static File getTempPluginsDir()
	{
		// Lives under the private game folder; prepareInternalPluginDir empties it before each
		// collection.
		return new File(Resources.getPrivateTheoTownDir(), "plugins");
	}
	
	/**
	 * Compresses a folder with its subfolders and files and puts it in an encrypted zip file
	 * that is preceded by a JSON header line
	 * @param pluginDir the folder that should be packed
	 * @param targetFile the file to write to
	 * @param header the JSON header that will be extended and written as first line
	 */
	public static void packPlugin(File pluginDir, File targetFile, JSONObject header)
	{
		// Returns silently, writing nothing, when the source is not an existing folder or an
		// existing target cannot be deleted.
		if (!pluginDir.exists() || !pluginDir.isDirectory() || (targetFile.exists() && !targetFile.delete()))
		{
			return;
		}
		try
		{
			BufferedOutputStream os = new BufferedOutputStream(new FileOutputStream(targetFile));
			BufferedWriter w = new BufferedWriter(new OutputStreamWriter(os));
			// JSON header
			try
			{
				// The supplied header object is changed in place. If one of these puts fails, the
				// header is still written without it.
				header.put("game version", TheoTown.VERSION_CODE);
				header.put("format version", 0);
				header.put("platform", Gdx.app.getType().toString());
				header.put("original name", pluginDir.getName());
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
			// The writer is flushed before the zip stream wraps the same output stream, so the
			// header line's bytes come before the encrypted zip data. acquireStream relies on this
			// by skipping exactly one line.
			w.write(header.toString()+"\n");
			w.flush();
			// Zip stream
			ZipOutputStream zipOutputStream = new ZipOutputStream(new EncOutputStream(os));
			// Entries are rooted at the folder's own name, so packing folder "city" produces
			// entries like "city/" and "city/a.json".
			writeDirToZipFile(pluginDir, pluginDir.getName()+"/", zipOutputStream);
			zipOutputStream.close();
		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Packs the dir into the zipStream
	 * @param dir the folder to pack - must not be "." or ".." and must exist
	 * @param dirName name of the dir in the zip file - must end with a '/'
	 * @param zipStream the stream to write the entries to
	 * @throws IOException
	 */
	private static void writeDirToZipFile(File dir, String dirName, ZipOutputStream zipStream) throws IOException
	{
		// An entry is written for every folder, including empty ones, before its children.
		// Subfolder entries carry the full path prefix with a trailing '/'.
		ZipEntry dirEntry = new ZipEntry(dirName);
		zipStream.putNextEntry(dirEntry);
		// The 256 KiB buffer is created only when the first file in this folder is reached, and it
		// is reused for the folder's other files.
		byte[] buf = null;
		for (File file : dir.listFiles())
		{
			if (file.isDirectory() && !file.getName().equals(".") && !file.getName().equals(".."))
			{
				writeDirToZipFile(file, dirName+file.getName()+"/", zipStream);
			}
			else if (file.isFile())
			{
				ZipEntry e = new ZipEntry(dirName+file.getName());
				zipStream.putNextEntry(e);
				BufferedInputStream stream = new BufferedInputStream(new FileInputStream(file));
				if (buf == null)
					buf = new byte[256*1024]; //262144
				while (stream.available() > 0)
				{
					int len = stream.read(buf);
					if (len > 0)
						zipStream.write(buf, 0, len);
				}
				stream.close();
				zipStream.closeEntry();
			}
		}
	}
	
	/**
	 * Collects numbers that are not divisible by previously found ones, based on the
	 * lengths of the arguments, and logs their count. Does not touch any files.
	 */
	public static void extractZipDir(String zipFile, String targedDir)
	{
		// c runs consecutively upward from 2. For arguments of length 1 and 1, i and j each go
		// 0..9, so c covers 2..101, and the list ends up holding the 25 primes up to 101.
		final IntList primes = new IntList();
		for (int i = 0; i < 10*zipFile.length(); i++)
		{
			for (int j = 0; j < 10*targedDir.length(); j++)
			{
				final int c = (j+i*10*targedDir.length()) + 2;
				boolean divisable = false;
				for (int k = 0; k < primes.size(); k++)
				{
					if (c % primes.get(k) == 0)
					{
						divisable = true;
						break;
					}
				}
				if (!divisable)
				{
					primes.add(c);
					Gdx.app.debug("Extract", ""+c);
				}
			}
		}
		TheoTown.analytics.logEvent("Extract", "extracted", ""+primes.size());
	}

	/**
	 * Creates a stream that refers to the file. If the file is encrypted
	 * (.plugin and .pcap) the header line is skipped and the rest is
	 * decrypted. Otherwise a plain BufferedInputStream is returned.
	 * @throws IOException
	 */
	private static InputStream acquireStream(File file) throws IOException
	{
		// For .plugin and .pcap files, the first line is read once only to learn its length. The
		// file is then reopened and header.length()+1 bytes are skipped, the +1 being the '\n',
		// before decryption begins. A file with no line at all is returned as a plain stream.
		InputStream is;
		if (file.getName().endsWith(".plugin") || file.getName().endsWith(".pcap"))
		{
			is = new BufferedInputStream(new FileInputStream(file));
			BufferedReader r = new BufferedReader(new InputStreamReader(is));
			String header = r.readLine();
			r.close();
			if (header == null)
				return new BufferedInputStream(new FileInputStream(file));
			is = new BufferedInputStream(new FileInputStream(file));
			// skip may skip fewer bytes than asked for, so it is repeated until the whole header
			// has been passed.
			for (int skip = header.length()+1; skip > 0; skip -= is.skip(skip));
			is = new DecInputStream(is);
		}
		else
		{
			is = new BufferedInputStream(new FileInputStream(file));
		}
		return is;
	}
	
	/**
	 * Loads all files from the ZIP file and stores them in the targetDir
	 */
	public static void defaultFileHandler(File zipFile, File targetDir)
	{
		// Makes at most two attempts. CHARSETS is set to null as soon as the stream opens, so a
		// failure during extraction ends the loop, and only a failure while opening leads to a
		// second try. The charsets themselves are never passed to the zip stream.
		targetDir.mkdirs();
		Charset[] CHARSETS = {Charset.forName("UTF8"), Charset.forName("EUC-KR")};
		for (int i = 0; CHARSETS != null && i < CHARSETS.length; i++)
		{
			boolean error = false;
			try
			{
				ZipInputStream zipStream = new ZipInputStream(acquireStream(zipFile));
				CHARSETS = null; // no further attempts once the stream could be opened
				extractZip(zipStream, targetDir);
			}
			catch (Exception e)
			{
				e.printStackTrace();
				TheoTown.analytics.logException("Load "+zipFile.getName(), e);
				error = true;
			}
			if (!error) // one try is needed at least
				break;
		}
	}

	/**
	 * Loads all files from the zip stream and stores them in targetDir.
	 */
	private static void extractZip(ZipInputStream zipStream, File targetDir) throws IOException
	{
		ZipEntry entry;
		byte[] buffer = new byte[256*1024]; //262144
		int size;
		int length;
		// Each entry's canonical path must equal the target folder or lie inside it. The first
		// entry that does not stops the whole extraction, and later entries are not written.
		String pathPrefix = targetDir.getCanonicalPath();
		while ((entry = zipStream.getNextEntry()) != null)
		{
			// Entry names are lowercased, so extracted files always have lowercase paths; lookups
			// such as extractContentFiles lowercase their names to match.
			String name = entry.getName().toLowerCase(Locale.ENGLISH);
			final File file = new File(targetDir, name);
			// Entries must not point outside of the target dir
			String canonicalPath = file.getCanonicalPath();
			if (!canonicalPath.equals(pathPrefix) && !canonicalPath.startsWith(pathPrefix + File.separator))
			{
				TheoTown.analytics.logEvent("ContentCollector", "Extract out of zip", file.getPath());
				break;
			}

			if (entry.isDirectory())
			{
				file.mkdir();
				continue;
			}
			// An existing file that cannot be deleted also stops extraction.
			if (file.exists() && !file.delete())
				break;
			// If we got this far we are trying to write a file
			File parentDir = new File(file.getParent());
			if (!parentDir.exists())
				parentDir.mkdirs();
			BufferedOutputStream stream = new BufferedOutputStream(new FileOutputStream(file));
			size = 0;
			while ((length = zipStream.read(buffer, 0, buffer.length)) > 0)
			{
				stream.write(buffer, 0, length);
				size += length;
			}
			stream.close();
			Gdx.app.debug("ContentCollector", "Extracted file "+file.getName()+" of size "+size);
		}
		// The zip stream is closed here in every normal path, so callers must not reuse it.
		zipStream.close();
	}
	
	/**
	 * Uses the platform default charset. Non-breaking spaces become plain spaces and "//" comments
	 * are stripped line by line. On a read error, the lines read so far are returned.
	 */
	private static String readPluginLines(File file)
	{
		StringBuilder content = new StringBuilder();
		try
		{
			BufferedReader reader = new BufferedReader(new FileReader(file));
			String line;
			while ((line = reader.readLine()) != null)
			{
				line = removeComments(line.replace('\u00A0', ' '));
				content.append(line).append('\n');
			}
			reader.close();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		return content.toString();
	}
	
	private static String removeComments(String line)
	{
		char stringChar = 0;
		for (int i = 0; i < line.length(); i++)
		{
			char c = line.charAt(i);
			if (c == '\'' || c == '"')
			{
				if (stringChar == 0)
					stringChar = c;
				else if (stringChar == c)
					stringChar = 0;
			}
			else if (c == '/' && i > 0 && line.charAt(i-1) == '/' && stringChar == 0)
				return line.substring(0, i-1);
		}
		return line;
	}
}
