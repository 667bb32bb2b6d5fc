/*
 * Fetches a signed list of downloadable files from the backend on a background thread and brings
 * the local game directory in line with it. init starts the request; onReceive checks free space,
 * list size and the signature over all entries before touching any file. For each entry, download
 * writes the file and matchesMd5 confirms its content. The keys object given to init must hold the
 * verification key before a response arrives, since onReceive reads it. Entries whose file already
 * exists with the listed size are left alone.
 */
package info.zenromex.theotown.resources;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.utils.Base64Coder;
import com.badlogic.gdx.utils.TimeUtils;

import info.zenromex.theotown.backend.Backend;
import info.zenromex.theotown.backend.BackendConnector;
import info.zenromex.theotown.backend.ResponseHandler;
import info.zenromex.theotown.crossplatform.TheoTown;
import info.zenromex.theotown.util.SignatureVerifier;

import io.fenvatix.stapel2d.util.Hashing;
import io.fenvatix.stapel2d.util.Hex;
import io.fenvatix.stapel2d.util.json.JSONArray;
import io.fenvatix.stapel2d.util.json.JSONException;
import io.fenvatix.stapel2d.util.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

public class StaticFiles {
    /**
     * Key material supplied to init; onReceive decodes the signature verification key from it, so
     * init has to run before any list is processed.
     */
    private JSONObject keys;

    public void init(JSONObject keys) {
        this.keys = keys;

        // With downloading turned off, the keys are still stored but no request is made.
        if (!Settings.downloadStaticFiles) {
            return;
        }

        // Start time of the request, kept for the two debug timings logged in the handler.
        final long ms = TimeUtils.millis();
        new Thread() {
            @Override
            public void run() {
                // The request runs on its own thread, so init returns at once. The handler and
                // everything it calls, including all file writes, run off the caller's thread.
                Backend.getInstance().getConnector().sendRequest(
                        "static_files.php",
                        BackendConnector.EMPTY_REQUEST,
                        BackendConnector.COLLECT_TEXT,
                        new ResponseHandler<String>() {
                            @Override
                            public void handle(String response) {
                                Gdx.app.debug("StaticFiles", "Got file list after " + (TimeUtils.millis() - ms) + "ms");
                                try {
                                    JSONObject obj = new JSONObject(response);
                                    JSONObject content = obj.getJSONObject("content");
                                    // Only a response whose content status equals success is
                                    // processed. A JSON error from a missing field or a bad body
                                    // is logged and the list is dropped.
                                    if(content.getString("status").equals("success")) {
                                        onReceive(content);
                                        Gdx.app.debug("StaticFiles", "Finished after " + (TimeUtils.millis() - ms) + "ms");
                                    }
                                } catch (JSONException e) {
                                    TheoTown.analytics.logException("Handle", e);
                                }
                            }

                            @Override
                            public void error(Exception e) {
                                TheoTown.analytics.logException("General", e);
                            }
                        }
                );
            }
        }.start();
    }

    /**
     * Validates the received list and downloads every entry that is missing or has the wrong size.
     * Any early return here leaves files that are already present untouched.
     */
    private void onReceive(JSONObject answer) {
        File mainDir = Resources.getTheoTownDir();

        if (!mainDir.exists()) {
            TheoTown.analytics.logException("Main dir", new IllegalStateException("TheoTown dir doesn't exist: " + mainDir.getAbsolutePath()));
            Gdx.app.debug("StaticFiles", "TheoTown dir doesn't exist: " + mainDir.getAbsolutePath());
            return;
        }

        try {
            // Usable bytes are integer-divided down to whole MiB. For example, 157286400 bytes
            // gives 150 and processing goes on, while 52428800 gives 50 and stops below the 100
            // threshold.
            long leftSpaceMB = mainDir.getUsableSpace() / 1024 / 1024;
            TheoTown.analytics.logEvent("StaticFiles", "Left space", "" + leftSpaceMB);
            if (leftSpaceMB < 100) {
                TheoTown.analytics.logException("Left MB", new IllegalStateException("Not enough space left for static files: " + leftSpaceMB + "mb"));
                Gdx.app.error("StaticFiles", "Not enough space left for static files: " + leftSpaceMB + "mb");
                return;
            }
        }
        catch (Exception e) {
            // If the space query itself fails, the error is logged and processing continues as if
            // enough space were available.
            TheoTown.analytics.logException("General", e);
            TheoTown.analytics.logEvent("StaticFiles", "Left space", e.getMessage());
        }

        JSONArray files = answer.optJSONArray("files");
        String sign = answer.optString("sign");

        // A missing list, more than 200 entries or an empty signature ends processing without any
        // logging.
        if (files == null || files.length() > 200 || sign == null || sign.isEmpty()) {
            return;
        }

        // Builds the signed text as path#name#size#md5# per entry in list order, so an entry with
        // path p, name a.png and size 12 contributes p#a.png#12# followed by its md5 and a #.
        // Changing any field, or the order of entries, changes the hash and fails verification.
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < files.length(); i++) {
            b.append(files.optJSONObject(i).optString("path")).append('#');
            b.append(files.optJSONObject(i).optString("name")).append('#');
            b.append(files.optJSONObject(i).optInt("size")).append('#');
            b.append(files.optJSONObject(i).optString("md5")).append('#');
        }
        // Hashing.md5 on a String returns hex, which is turned into raw bytes before being checked
        // against the Base64-decoded signature.
        String signMd5 = Hashing.md5(b.toString());

        SignatureVerifier sv = new SignatureVerifier(Base64Coder.decode(keys.optString("static files private key2")));
        if (!sv.verifySign(Hex.hex2bin(signMd5), Base64Coder.decode(sign))) {
            TheoTown.analytics.logException("Verify", new IllegalArgumentException("Wrong signature in static file list, hash:" + signMd5 + ", sign:" + sign));
            Gdx.app.debug("StaticFiles", "Wrong signature in static file list, hash:" + signMd5 + ", sign:" + sign);
            return;
        }

        int count = 0;
        for (int i = 0; i < files.length(); i++) {
            JSONObject obj = files.optJSONObject(i);
            String name = obj.optString("name");
            String path = obj.optString("path");
            int size = obj.optInt("size");
            String md5 = obj.optString("md5");

            // A name containing .. or starting with a slash stops the whole loop. Entries after it
            // are not processed, while entries before it have already been written.
            if (name.contains("..") || name.startsWith("/")) {
                TheoTown.analytics.logException("File name", new IllegalArgumentException("File name " + name + " is not allowed"));
                return;
            }

            File file = new File(mainDir, name);
            File parent = file.getParentFile();
            // A .nofilecreation marker in the target's directory turns off downloads into that
            // directory.
            File noDownloadFile = new File(parent, ".nofilecreation");

            // Size is the only check for an existing file, so a file of the listed size is kept
            // without comparing its md5. count tallies attempted downloads, not successful ones.
            if ((!file.exists() || file.length() != size) && !noDownloadFile.exists()) {
                count++;
                // An outdated file must be deleted and the parent directory must exist or be
                // created; if either step fails, the entry is skipped silently.
                if ((!file.exists() || file.delete()) && (parent.exists() || parent.mkdirs())) {
                    // The length check after download catches short bodies, including those cut at
                    // the 20 MiB read limit, before the md5 comparison reads the whole file.
                    boolean downloaded = download(file, path) && file.exists() && file.length() == size;
                    if (downloaded && matchesMd5(file, md5)) {
                        successfullyDownloaded(file);
                    }
                    else {
                        // Only a file that passed the size check but failed the md5 check is
                        // deleted here. A file of the wrong size stays, and a later run tries it
                        // again because its size still differs.
                        if (downloaded) {
                            file.delete();
                        }
                        Gdx.app.debug("StaticFiles", "failed");
                    }
                }
            }
        }

        // count is zero only when every entry already had the listed size or sat under a marker
        // directory.
        if (count == 0) {
            Gdx.app.debug("StaticFiles", "All files are up to date");
        }
    }

    // Compares the md5 hash of the file content with the expected hex encoded md5
    private boolean matchesMd5(File file, String md5) {
        // A malformed hex string or a read failure counts as a mismatch rather than propagating.
        try {
            byte[] expected = Hex.hex2bin(md5);
            byte[] actual = Hashing.md5(Gdx.files.absolute(file.getAbsolutePath()).readBytes());
            return Arrays.equals(expected, actual);
        } catch (Exception e) {
            return false;
        }
    }

    // Called if a file has been downloaded successfully
    private void successfullyDownloaded(File file) {

    }

    /**
     * Streams the body of a GET on path into target, overwriting it, and returns false on a
     * non-200 status or any exception. A true result only means the stream was written, not that
     * its size or content is right.
     */
    private boolean download(File target, String path) {
        InputStream input = null;
        OutputStream output = null;
        HttpURLConnection connection = null;
        try {
            URL url = new URL(path);
            connection = (HttpURLConnection) url.openConnection();

            connection.connect();

            Gdx.app.debug("StaticFiles", "Downlaod " + path);

            // expect HTTP 200 OK, so we don't mistakenly save error report
            // instead of the file
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Gdx.app.debug("StaticFiles", "Error: " + connection.getResponseMessage());
                return false;
            }

            connection.getContentLength();

            // download the file
            input = connection.getInputStream();
            output = new FileOutputStream(target);

            // Copies in 4096-byte chunks. The 20 MiB test runs after each read but before its
            // write, so at most 20 MiB plus 4095 bytes are written and a larger body is cut off
            // without an error.
            byte data[] = new byte[4096];
            int total = 0;
            int count;
            // stop reading once 20 MB have been written
            while ((count = input.read(data)) != -1 && total < 20 * 1024 * 1024) {
                total += count;
                output.write(data, 0, count);
            }

            Gdx.app.debug("StaticFiles", "complete");

            return true;
        } catch (Exception e) {
            return false;
        } finally {
            // Both streams are closed and the connection released on every path, including the
            // early non-200 return. A close failure is ignored because the result is already
            // decided.
            try {
                if (output != null)
                    output.close();
                if (input != null)
                    input.close();
            } catch (IOException ignored) {
            }

            if (connection != null)
                connection.disconnect();
        }
    }

    private static StaticFiles instance;

    /**
     * Returns the one shared instance, creating it on the first call.
     */
    public static StaticFiles getInstance() {
        if (instance == null)
            instance = new StaticFiles();
        return instance;
    }
}
