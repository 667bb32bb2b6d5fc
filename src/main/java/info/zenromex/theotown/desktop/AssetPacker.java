package info.zenromex.theotown.desktop;

import info.zenromex.theotown.util.EncOutputStream;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;

/**
 * Build step: packs every readable source file of a folder (JSON, GLSL, PNG) into a .lby file of
 * the same base name through {@link EncOutputStream}, the form the game reads with DecInputStream.
 * Arguments: source folder, target folder.
 */
public class AssetPacker {

	public static void main(String[] args) throws IOException {
		// The target folder is created if missing. Each source's name must contain a dot.
		File target = new File(args[1]);
		target.mkdirs();
		for (File src : new File(args[0]).listFiles()) {
			String name = src.getName();
			// Everything before the last dot is kept, e.g. "road.json" packs to "road.lby".
			File dst = new File(target, name.substring(0, name.lastIndexOf('.')) + ".lby");
			// The stream is closed per file, even when reading fails.
			try (OutputStream out = new EncOutputStream(new BufferedOutputStream(new FileOutputStream(dst)))) {
				out.write(Files.readAllBytes(src.toPath()));
			}
		}
	}
}
