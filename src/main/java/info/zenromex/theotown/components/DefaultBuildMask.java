/*
 * Build mask that allows and accepts clicks on every tile, stores nothing and offers no corrected
 * position.
 */
package info.zenromex.theotown.components;

import info.zenromex.theotown.map.components.BuildMask;

import io.fenvatix.stapel2d.util.json.JsonReader;
import io.fenvatix.stapel2d.util.json.JsonWriter;

import java.io.IOException;

public class DefaultBuildMask extends BuildMask {
	public DefaultBuildMask() {
		
	}
	
	public DefaultBuildMask(JsonReader src) throws IOException {
		// Consumes and ignores every stored value so the reader ends past this mask's data.
		while (src.hasNext()) {
			src.skipValue();
		}
	}
	
	public void save(JsonWriter dest) throws IOException {
		
	}

	@Override
	public boolean accessGranted(int x, int y) {
		return true;
	}
	
	@Override
	public boolean isClickable(int x, int y) {
		return true;
	}

	@Override
	public int[] correct(int x, int y) {
		// Returns null, meaning no corrected position.
		return null;
	}
}
