/*
 * Reads a text resource through DecInputStream and returns its whole content as one string.
 */
package info.zenromex.theotown.util;

import com.badlogic.gdx.files.FileHandle;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public final class PackedUtils {

    private PackedUtils() {
    }

    public static String readPackedTextFile(FileHandle file) {
        // InputStreamReader without a charset decodes with the platform default charset.
        BufferedReader reader = new BufferedReader(new InputStreamReader(new DecInputStream(file.read())));
        StringBuilder b = new StringBuilder(1024);

        try {
            String line = reader.readLine();
            while (line != null) {
                b.append(line);
                // Every line gets a '\n', so other line endings become '\n' and the result always
                // ends with one, even if the file did not.
                b.append('\n');
                line = reader.readLine();
            }
        } catch (IOException e) {
            // Read and close failures are rethrown unchecked with the file named in the message,
            // so callers get no checked exception.
            throw new RuntimeException("loadTextFile(" + file + "): ", e);
        }

        try {
            reader.close();
        } catch (IOException e) {
            throw new RuntimeException("loadTextFile(" + file + "): ", e);
        }

        return b.toString();
    }

}
