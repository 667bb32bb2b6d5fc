/*
 * Holds a bridge's start and end cells, length, type and direction, and reads and writes them as
 * JSON fields.
 */
package info.zenromex.theotown.map.objects;

import io.fenvatix.stapel2d.util.json.JsonReader;
import io.fenvatix.stapel2d.util.json.JsonWriter;

import java.io.IOException;

public final class Bridge {
	
	public int sx, sy, tx, ty;
	public int length, type, dir;

	/**
	 * Reads pairs from an object the caller has already opened and skips unknown names; missing
	 * fields stay 0.
	 */
	public Bridge(JsonReader src) throws IOException {
		while (src.hasNext()) {
			switch (src.nextName()) {
			case "sx":
				sx = src.nextInt();
				break;
			case "sy":
				sy = src.nextInt();
				break;
			case "tx":
				tx = src.nextInt();
				break;
			case "ty":
				ty = src.nextInt();
				break;
			case "length":
				length = src.nextInt();
				break;
			case "type":
				type = src.nextInt();
				break;
			case "dir":
				dir = src.nextInt();
				break;
			default:
				src.skipValue();
				break;
			}
		}
	}
	
	public Bridge() {
	}

	/**
	 * Writes only the pairs; the caller opens and closes the enclosing object.
	 */
	public void save(JsonWriter dest) throws IOException {
		dest.name("sx").value(sx);
		dest.name("sy").value(sy);
		dest.name("tx").value(tx);
		dest.name("ty").value(ty);
		dest.name("length").value(length);
		dest.name("type").value(type);
		dest.name("dir").value(dir);
	}
	
	@Override
	public int hashCode() {
		// Uses only the start cell, which equals also compares, so equal bridges share a hash. For
		// example, sx 3 and sy 2 give 3 + 131072 = 131075.
		return sx + sy * 65536;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (obj instanceof Bridge) {
			Bridge other = (Bridge) obj;
			return sx == other.sx && sy == other.sy && tx == other.tx && ty == other.ty;
		}
		return false;
	}

}
