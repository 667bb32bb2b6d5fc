/*
 * Manages one folder of city save files, either the default maps folder or a named region folder,
 * plus the list of cities loaded from it. The constructor uses the public game folder, or the
 * private one when the public one cannot be written, moves older cities out of the private folder,
 * and collects the .city file list. loadMaps turns that list into loaded, date-sorted entries on
 * first demand. A region may carry a source zip with a listing of its entries, from which missing
 * or chosen city files are restored before both lists are rebuilt.
 */
package info.zenromex.theotown.cityfile;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;

import info.zenromex.theotown.crossplatform.TheoTown;
import info.zenromex.theotown.maploader.CityKeeper;
import info.zenromex.theotown.resources.Resources;
import info.zenromex.theotown.util.Files;

import io.fenvatix.stapel2d.gamestack.Stapel2DGameContext;
import io.fenvatix.stapel2d.util.json.JSONArray;
import io.fenvatix.stapel2d.util.json.JSONException;
import io.fenvatix.stapel2d.util.json.JSONObject;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class MapDirectory {

    /**
     * Returns the names of the subfolders of the regions folder, or an empty list when that folder
     * is missing or cannot be written.
     */
    public static List<String> collectRegions() {
        File dir = Resources.getRegionsDir();
        List<String> list = new ArrayList<String>();
        if (dir.exists() && dir.isDirectory() && dir.canWrite()) {
            for (File file : dir.listFiles()) {
                if (file.isDirectory()) {
                    list.add(file.getName());
                }
            }
        }
        return list;
    }

    private Stapel2DGameContext context;

    private File dir;
    /**
     * Found .city files, refilled by collectCities.
     */
    private List<File> mapFiles = new ArrayList<File>();
    /**
     * Loaded cities built from mapFiles by loadMaps; empty means not loaded yet, which is why
     * collectCities clears it.
     */
    private List<CityKeeper> maps = new ArrayList<CityKeeper>();
    /**
     * Set when the public folder could not be written and the private one is used instead.
     */
    private boolean noMemoryAccess;

    /**
     * Optional zip this region can be restored from; the listing's items carry name and dir
     * fields.
     */
    private FileHandle sourceZipFile;
    private JSONArray sourceZipContent;

    private MapDirectory(String path, Stapel2DGameContext context, FileHandle source, JSONArray sourceContent) {
        this.context = context;
        sourceZipFile = source;
        sourceZipContent = sourceContent;
        dir = new File(Resources.getTheoTownDir(), path);
        // Private counterpart of the same relative path, used as the fallback and as the source
        // for migration.
        File intDir = new File(Resources.getPrivateTheoTownDir(), path);

        if (!dir.exists()) {
            dir.mkdirs();
        }
        if (dir.exists() && dir.canWrite()) {
            Resources.createNoMediaFile(dir);
        } else {
            noMemoryAccess = true;
            dir = intDir;
            if (!dir.exists()) {
                dir.mkdirs();
            }
        }

        // With the public folder in use, cities left in the private folder are moved over; with
        // the fallback both are the same folder and nothing moves.
        if (!dir.equals(intDir)) {
            migrateCities(intDir, dir);
        }

        collectCities();
    }

    private File getRegionFile() {
        return new File(dir, "region.json");
    }

    /**
     * Builds the information from region.json and the loaded maps. If the file is missing,
     * unreadable or not valid JSON, a fresh empty object is built and saved so the next call finds
     * it.
     */
    public RegionInformation getRegionInformation() {
        File regionFile = getRegionFile();
        RegionInformation info = null;
        if (regionFile.exists()) {
            String content = Files.readTextFile(new FileHandle(regionFile));
            if (content != null) {
                try {
                    info = new RegionInformation(new JSONObject(content), maps);
                } catch (JSONException e) {
                    TheoTown.analytics.logException("Get region", e);
                }
            }
        }
        if (info == null) {
            try {
                info = new RegionInformation(new JSONObject(), maps);
                saveRegionInformation(info);
            } catch (JSONException e) {
                TheoTown.analytics.logException("Info", e);
            }
        }
        return info;
    }

    /**
     * Deletes each direct entry of the folder; the folder itself remains.
     */
    public void deleteAnything() {
        for (File file : dir.listFiles()) {
            file.delete();
        }
    }

    public boolean saveRegionInformation(RegionInformation regionInformation) {
        try {
            return Files.writeTextFileSecured(getRegionFile(), regionInformation.getJson().toString());
        } catch (JSONException e) {
            TheoTown.analytics.logException("Save region information", e);
        }
        return false;
    }

    public boolean hasSource() {
        return sourceZipFile != null;
    }
    
    public void restoreFromZipSource() {
        restoreFromZipSource((File) null);
    }
    
    public void restoreFromZipSource(CityKeeper map) {
        restoreFromZipSource(map.getFile());
    }

    /**
     * With targetFile null, only city files that no longer exist are extracted; with a file, only
     * that one is extracted, replacing the current copy. Entries are matched under the folder
     * name, so for region Foo the entry Foo/a.city maps to a.city here.
     */
    public void restoreFromZipSource(File targetFile) {
        if (sourceZipFile == null || !sourceZipFile.exists()) {
            return;
        }

        byte[] buffer = new byte[1024 * 1024];
        int len;

        String prefix = dir.getName() + "/";

        int expectedFilesChanged = 0;
        int filesChanged = 0;

        // The listing, when present, counts what would change, so the zip is not opened when
        // nothing needs restoring.
        if (sourceZipContent != null) {
            for (int i = 0; i < sourceZipContent.length(); i++) {
                JSONObject zipFile = sourceZipContent.optJSONObject(i);
                if (zipFile.optBoolean("dir")) {
                    continue;
                }
                String name = zipFile.optString("name");
                if (!name.startsWith(prefix)) {
                    continue;
                }
                name = name.substring(prefix.length());
                File file = new File(dir, name);
                if ((targetFile == null && !file.exists()) || (targetFile != null && targetFile.equals(file))) {
                    expectedFilesChanged++;
                }
            }
        } else {
            // Without a listing the count is unknown, so it is marked -1 and the zip is still
            // scanned.
            expectedFilesChanged = -1;
        }
        
        if (expectedFilesChanged != 0) {
            ZipInputStream zipStream = new ZipInputStream(new BufferedInputStream(context.openStream(sourceZipFile)));
            ZipEntry entry;
            try {
                String dirPath = dir.getCanonicalPath() + File.separator;
                while ((entry = zipStream.getNextEntry()) != null) {
                    String name = entry.getName();
                    if (!name.startsWith(prefix) || entry.isDirectory()) {
                        continue;
                    }
                    name = name.substring(prefix.length());
                    File file = new File(dir, name);
                    // Skip entries that would be written outside of the directory
                    if (!file.getCanonicalPath().startsWith(dirPath)) {
                        continue;
                    }
                    if ((targetFile == null && file.exists()) || targetFile != null && !targetFile.equals(file)) {
                        continue;
                    }
                    filesChanged++;
                    // A copy that cannot be deleted ends the scan, so no later entries are
                    // restored.
                    if (file.exists() && !file.delete()) {
                        break;
                    }
                    BufferedOutputStream stream = new BufferedOutputStream(new FileOutputStream(file));
                    while (zipStream.available() > 0 && (len = zipStream.read(buffer, 0, buffer.length)) >= 0) {
                        stream.write(buffer, 0, len);
                    }
                    stream.close();
                    Gdx.app.debug("MapDirectory", "Restored file " + file.getName());
                }
                zipStream.close();
            } catch (IOException e) {
                TheoTown.analytics.logException("Restore region zip", e);
            }
        }

        // collectCities clears maps, so loadMaps reloads every city, including the restored ones.
        if (filesChanged > 0) {
            collectCities();
            loadMaps();
        }
    }

    public File getDirectory() {
        return dir;
    }

    /**
     * Only refreshes the file list and empties the loaded list; loading waits for loadMaps.
     */
    public void collectCities() {
        mapFiles.clear();
        maps.clear();
        Gdx.app.debug("MapDirectory", "Files in " + dir.getPath());
        for (File file : dir.listFiles()) {
            if (file.isFile() && file.getName().endsWith(".city")) {
                Gdx.app.debug("MapDirectory", "" + file.getPath());
                mapFiles.add(file);
            }
        }
    }

    /**
     * Loads each listed file once: the first on the calling thread, the rest on a pool of four
     * threads, and it waits for all of them before sorting. Files whose info cannot be read are
     * dropped. It returns at once when maps already has entries.
     */
    public void loadMaps() {
        if (!maps.isEmpty()) {
            return;
        }

        ExecutorService executor = Executors.newFixedThreadPool(4);
        int i = 0;

        for (final File file : mapFiles) {
            Runnable task = new Runnable() {
                @Override
                public void run() {
                    CityKeeper map = new CityKeeper(file, context);
                    map.loadLightInfo();
                    if (map.getInfo() != null) {
                        // Worker threads add to the list concurrently, so the shared list is
                        // locked.
                        synchronized (maps) {
                            maps.add(map);
                        }
                    }
                }
            };
            if (i == 0) {
                task.run();
            } else {
                executor.submit(task);
            }
            i++;
        }

        executor.shutdown();
        try {
            executor.awaitTermination(9999, TimeUnit.DAYS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // Sorts newest first: with left modified at 100 and right at 200, signum(100) is 1, so
        // left sorts after right.
        Collections.sort(maps, new Comparator<CityKeeper>() {
            @Override
            public int compare(CityKeeper lhs, CityKeeper rhs) {
                long leftLastModified = lhs.getInfo().getLastModified();
                long rightLastModified = rhs.getInfo().getLastModified();
                return (int) Math.signum(rightLastModified - leftLastModified);
            }
        });
    }

    public boolean hasNoMemoryAccess() {
        return noMemoryAccess;
    }

    /**
     * Copies each .city file to newDir and deletes the original only after a successful copy. The
     * old folder is removed at the end, which works only if it ended up empty.
     */
    private void migrateCities(File oldDir, File newDir) {
        if (oldDir.exists() && newDir.exists()) {
            int counter = 0, failure = 0;
            for (File cityFile : oldDir.listFiles()) {
                if (cityFile.isFile() && cityFile.getName().endsWith(".city")) {
                    File newFile = new File(newDir, cityFile.getName());
                    if (Files.copyFile(cityFile, newFile)) {
                        cityFile.delete();
                        counter++;
                    } else {
                        failure++;
                    }
                }
            }
            Gdx.app.debug("MAP MIGRATION", "Migrated " + counter + " maps, failed on " + failure);
            if (oldDir.delete()) {
                Gdx.app.debug("MAP MIGRATION", "Migration successful");
            } else {
                Gdx.app.error("MAP MIGRATION", "Failed on directory removement");
            }
        }
    }

    /**
     * Strips every character other than letters, digits and underscore, then tries _0, _1 and so
     * on until a free name is found; My City! becomes MyCity.city, or MyCity_0.city if that
     * exists.
     */
    public File findFileForNewCity(String name) {
        name = name.replaceAll("[^a-zA-Z0-9_]", "");
        File file = new File(dir, name + ".city");
        if (file.exists()) {
            int ctr = 0;
            while ((file = new File(dir, name + "_" + ctr + ".city")).exists()) {
                ctr++;
            }
        }
        return file;
    }

    public List<CityKeeper> getMaps() {
        loadMaps();
        return maps;
    }

    /**
     * Searches the maps, loading them first if needed, comparing canonical paths; returns null if
     * none matches.
     */
    public CityKeeper getMap(File file) {
        for (CityKeeper cityKeeper : getMaps()) {
            try {
                if (cityKeeper.getFile().getCanonicalPath().equals(file.getCanonicalPath())) {
                    return cityKeeper;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Searches only maps that are already loaded and does not call loadMaps, so it finds nothing
     * before the first load.
     */
    public CityKeeper getMapByName(String name) {
        for (CityKeeper cityKeeper : maps) {
            if (cityKeeper.getInfo().getName().equals(name)) {
                return cityKeeper;
            }
        }
        return null;
    }

    public CityKeeper getMapByFileName(String name) {
        for (CityKeeper cityKeeper : maps) {
            if (cityKeeper.getFile().getName().equals(name)) {
                return cityKeeper;
            }
        }
        return null;
    }

    public boolean isNameInUse(String name) {
        for (CityKeeper map : maps) {
            if (map.getInfo().getName().equals(name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A recovery copy counts only if it exists and holds at least 1000 bytes.
     */
    public boolean canRecoverFile(File file) {
        File backupFile = new File(file.getPath() + ".backup");
        return backupFile.exists() && backupFile.length() >= 1000L;
    }

    /**
     * Moves the current file aside as _damaged and renames the backup into its place; if that
     * rename fails, the damaged file is moved back. On success the _damaged copy stays on disk.
     */
    public boolean recoverFile(File file) {
        Gdx.app.debug("FileRecovery", "Recover " + file);
        File backupFile = new File(file.getPath() + ".backup");
        File damagedFile = new File(file.getPath() + "_damaged");
        file.renameTo(damagedFile);
        boolean success = backupFile.renameTo(file);
        if (!success) {
            damagedFile.renameTo(file);
        }
        return success;
    }
    
    public static MapDirectory getDefault(Stapel2DGameContext context) {
        return new MapDirectory("maps", context, null, null);
    }
    
    public static MapDirectory getRegion(String name, Stapel2DGameContext context) {
        return getRegion(name, context, null, null);
    }
    
    /**
     * Picks an unused region name: if Foo exists, Foo_0, Foo_1 and so on are tried.
     */
    public static MapDirectory getNewRegion(String name, Stapel2DGameContext context) {
        List<String> existingNames = MapDirectory.collectRegions();
        if (existingNames.contains(name)) {
            int ctr = 0;
            while (existingNames.contains(name + "_" + ctr)) {
                ctr++;
            }
            name = name + "_" + ctr;
        }
        return getRegion(name, context);
    }
    
    /**
     * Regions live under regions/<name>, which the constructor resolves against the game folder.
     */
    public static MapDirectory getRegion(String name, Stapel2DGameContext context, FileHandle source, JSONArray sourceContent) {
        return new MapDirectory("regions" + File.separator + name, context, source, sourceContent);
    }

}
