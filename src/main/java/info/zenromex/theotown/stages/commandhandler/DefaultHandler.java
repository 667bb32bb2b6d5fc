/*
 * Extracts a plugin file, named by the command's JSON string value, from the TheoTown directory
 * into a folder beside it that has the same name without the extension.
 */
package info.zenromex.theotown.stages.commandhandler;

import info.zenromex.theotown.resources.ContentCollector;
import info.zenromex.theotown.resources.Resources;

import io.fenvatix.stapel2d.util.Hashing;
import io.fenvatix.stapel2d.util.Setter;
import io.fenvatix.stapel2d.util.json.JSONException;
import io.fenvatix.stapel2d.util.json.JSONObject;

import java.io.File;
import java.io.IOException;

public class DefaultHandler implements CommandHandler {

    @Override
    public boolean canHandle(String cmd) {
        // Matches only the single command whose MD5 digest equals this fixed hex string.
        return Hashing.md5(cmd).equals("143a00a48d8175782256545e190833e6");
    }

    @Override
    public void handle(JSONObject src, String cmd, Setter<String> feedback) throws JSONException {
        String fileName = src.getString(cmd);
        File base = Resources.getTheoTownDir();
        File pluginFile = new File(base, fileName);
        // The folder name drops everything from the last dot. A name without a dot makes
        // lastIndexOf return -1, so substring throws StringIndexOutOfBoundsException.
        File extractDir = new File(base, fileName.substring(0, fileName.lastIndexOf(".")));
        // Both paths are canonicalized and must lie below the base directory, so names that climb
        // out with ".." make the command do nothing.
        if (!isInside(base, pluginFile) || !isInside(base, extractDir)) {
            return;
        }
        if (pluginFile.exists() && (extractDir.mkdirs() || extractDir.exists())) {
            ContentCollector.defaultFileHandler(pluginFile, extractDir);
        }
    }

    private static boolean isInside(File base, File file) {
        try {
            String basePath = base.getCanonicalPath();
            String path = file.getCanonicalPath();
            // The trailing separator stops a sibling whose name merely begins with the base name
            // from passing, and it keeps the base itself from matching.
            String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
            return path.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }
}
