/*
 * Produces a float value for a tile position and height, using either a Java Filter implementation
 * or a Lua function.
 */
package info.zenromex.theotown.draft;

import io.fenvatix.stapel2d.util.OpenSimplexNoise;

import org.luaj.vm2.LuaFunction;
import org.luaj.vm2.LuaValue;

public class FilterDraft extends Draft {
	/**
	 * Shared by all instances: a non-null noise passed to getValue replaces it, and a null
	 * argument reuses the last stored noise.
	 */
	public static OpenSimplexNoise currentNoise;

	public LuaValue luaScript;
	public LuaFunction luaGetValue;
	public Filter filter;

	public float getValue(OpenSimplexNoise noise, int x, int y, int h) {
		if (noise != null) {
			currentNoise = noise;
		}
		// The Java filter takes precedence. The Lua function receives the script followed by x, y
		// and h, and a missing or non-numeric first result becomes 0. With neither set, the value
		// is 0.
		if (filter != null) {
			return filter.getValue(currentNoise, x, y, h);
		}
		else if (luaGetValue != null) {
			return (float) luaGetValue.invoke(new LuaValue[] { luaScript, LuaValue.valueOf(x), LuaValue.valueOf(y), LuaValue.valueOf(h) }).arg(1).optdouble(0d);
		}
		return 0f;
	}

	public interface Filter {
		float getValue(OpenSimplexNoise noise, int x, int y, int h);
	}
}
