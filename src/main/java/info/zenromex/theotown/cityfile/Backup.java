/*
 * Packs the plugin, managed plugin, map and region folders into one zip archive under fixed
 * top-level paths, and unpacks such an archive back into the app directory. Saving walks each
 * folder recursively and keeps only .city and .json files in the map and region trees. Loading
 * extracts each file entry whose target stays inside the app directory and does not exist yet. It
 * then asks the managed plugins controller to rescan local plugins.
 */
package info.zenromex.theotown.cityfile;

import com.badlogic.gdx.Gdx;

import info.zenromex.theotown.crossplatform.TheoTown;
import info.zenromex.theotown.resources.Resources;
import info.zenromex.theotown.store.ManagedPluginsController;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class Backup {
    
    private static final File DIR = new File(TheoTown.APP_DIR, "backups");
    
    /**
     * Resolves backupName inside the backups folder and returns that file whether or not writing
     * succeeded, since errors are only printed.
     */
    public static File saveBackup(String backupName) {
        File file = new File(DIR, backupName);
        saveBackup(file);
        return file;
    }
    
    public static void saveBackup(File dstFile) {
        if (!dstFile.getParentFile().exists()) {
            dstFile.getParentFile().mkdirs();
        }
        try {
            ZipOutputStream zos = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(dstFile)));
            // These prefixes decide where loadBackup later writes each file, because entry names
            // are resolved against the app directory.
            backupFolder(zos, "plugins/", Resources.getPluginDir(), false);
            backupFolder(zos, "managed plugins/", Resources.getManagedPluginsDir(), false);
            backupFolder(zos, "maps/", new File(TheoTown.APP_DIR, "maps"), true);
            backupFolder(zos, "regions/", Resources.getRegionsDir(), true);
            zos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Adds every file of dir under the zip prefix path, then recurses into subfolders with the
     * folder name and a slash appended, so a/b.city under maps becomes maps/a/b.city. With
     * mapFolder set, files not ending in .city or .json are left out. A file that fails to read is
     * logged, and the rest continue.
     */
    private static void backupFolder(ZipOutputStream os, String path, File dir, boolean mapFolder) {
        if (dir.exists() && dir.isDirectory()) {
            List<File> subfolders = new ArrayList<File>();
            File[] children = dir.listFiles();
            if (children != null) {
                for (int i = 0; i < children.length; i++) {
                    File child = children[i];
                    if (!child.getName().equals(".") && !child.getName().equals("..")) {
                        if (child.isDirectory()) {
                            subfolders.add(child);
                        } else if (child.isFile()) {
                            if (mapFolder) {
                                if (!child.getName().endsWith(".city") && !child.getName().endsWith(".json")) {
                                    continue;
                                }
                            }
                            try {
                                ZipEntry e = new ZipEntry(path + child.getName());
                                BufferedInputStream is = new BufferedInputStream(new FileInputStream(child));
                                int len;
                                byte[] buffer = new byte[512*1024];
                                os.putNextEntry(e);
                                while ((len = is.read(buffer)) > 0) {
                                    os.write(buffer, 0, len);
                                }
                                is.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
                if (!subfolders.isEmpty()) {
                    for (File subFolder : subfolders) {
                        backupFolder(os, path + subFolder.getName() + "/", subFolder, mapFolder);
                    }
                }
            }
        }
    }
    
    public static boolean loadBackup(String name) {
        File file = new File(DIR, name);
        return loadBackup(file);
    }
    
    @SuppressWarnings("resource")
    public static boolean loadBackup(File srcFile) {
        InputStream is = null;
        try {
            is = new BufferedInputStream(new FileInputStream(srcFile));
            return loadBackup(is);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Returns true once the whole archive was read, or false on any I/O error; the stream passed
     * in is not closed here.
     */
    public static boolean loadBackup(InputStream is) {
        File targetDir = TheoTown.APP_DIR;
        
        byte[] buffer = new byte[128*1024];
        ZipInputStream zis;
        ZipEntry entry;
        try {
            zis = new ZipInputStream(is);
            // The trailing separator makes the prefix check below match only paths inside the
            // directory, not a sibling whose name merely starts the same.
            String targetPath = targetDir.getCanonicalPath() + File.separator;
            while ((entry = zis.getNextEntry()) != null) {
                if (entry.isDirectory()) {
                    continue;
                }
                File dst = new File(targetDir, entry.getName());
                // Skip entries that would be written outside of the target directory
                if (!dst.getCanonicalPath().startsWith(targetPath)) {
                    continue;
                }
                if (!dst.getParentFile().exists()) {
                    dst.getParentFile().mkdirs();
                }
                // Existing files are kept, so restoring never overwrites current data; only the
                // debug log notes the skip.
                if (dst.exists()) {
                    Gdx.app.debug("Backup", "File " + dst + " already exists");
                    continue;
                }
                OutputStream os = new BufferedOutputStream(new FileOutputStream(dst));
                int len;
                while ((len = zis.read(buffer)) > 0) {
                    os.write(buffer, 0, len);
                }
                os.close();
            }
            // Plugin files may have just been extracted, so the local plugin list is refreshed
            // before reporting success.
            ManagedPluginsController.getInstance().addLocalPlugins(false);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

}
