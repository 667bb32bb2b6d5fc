package info.zenromex.theotown.util;

import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.utils.GdxRuntimeException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.StandardCopyOption;

/**
 * File and stream helpers. None throws on I/O errors: reads return null, writes and copies false.
 * Text is UTF-8. Streams are read through read(byte[], int, int) only (the single-byte read of
 * DecInputStream is not masked to 0..255). Writes create missing parent folders; a failed write or
 * copy deletes its target, so no empty or partial file is left behind.
 */
public final class Files {
	private Files() {
	}

	/**
	 * Reads the stream to its end and closes it.
	 */
	private static byte[] readBinary(InputStream in) {
		// The stream is closed here even on a failed read, so the caller hands it over and must
		// not use it afterwards.
		try (InputStream source = in) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int n;
			// Reading stops only at -1; a read of 0 bytes adds nothing and the loop goes on.
			while ((n = source.read(buffer, 0, buffer.length)) >= 0)
				out.write(buffer, 0, n);
			return out.toByteArray();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	public static String readTextFile(InputStream in) {
		byte[] data = readBinary(in);
		return data == null ? null : new String(data, StandardCharsets.UTF_8);
	}

	public static String readTextFile(FileHandle file) {
		try {
			return readTextFile(file.read());
		} catch (GdxRuntimeException e) {
			e.printStackTrace();
			return null;
		}
	}

	public static byte[] readBinaryFile(File file) {
		try {
			// A missing file throws FileNotFoundException here, outside readBinary, so it is
			// caught by this method.
			return readBinary(new FileInputStream(file));
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Text of an HTTP GET of url.
	 */
	public static String getText(String url) {
		try {
			return readTextFile(new URL(url).openStream());
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	public static boolean writeBinaryFile(File file, byte[] data) {
		// data must not be null, because ByteArrayInputStream throws on null.
		return copy(new ByteArrayInputStream(data), file);
	}

	public static boolean writeTextFile(File file, String text) {
		return writeBinaryFile(file, text.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Writes a temporary file beside the target and then renames it, so the target holds either
	 * the old or the new text, never a part.
	 */
	public static boolean writeTextFileSecured(File file, String text) {
		// The temporary file sits in the target's folder, so the move is a rename within one file
		// system.
		File temp = new File(file.getPath() + ".tmp");
		if (!writeTextFile(temp, text))
			return false;
		try {
			java.nio.file.Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			temp.delete();
			return false;
		}
	}

	public static boolean copyFile(File src, File dst) {
		try {
			return copy(new FileInputStream(src), dst);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	public static boolean copyFile(FileHandle src, File dst) {
		try {
			return copy(src.read(), dst);
		} catch (GdxRuntimeException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Writes everything of in to dst and closes in.
	 */
	private static boolean copy(InputStream in, File dst) {
		// The absolute form gives a bare name like "a.txt" a parent folder; otherwise
		// getParentFile returns null.
		File parent = dst.getAbsoluteFile().getParentFile();
		if (parent != null)
			parent.mkdirs();
		try (InputStream source = in) {
			java.nio.file.Files.copy(source, dst.toPath(), StandardCopyOption.REPLACE_EXISTING);
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			// REPLACE_EXISTING has already dropped the old file by now, so a failed copy loses the
			// previous content as well. writeTextFileSecured keeps it.
			dst.delete();
			return false;
		}
	}
}
