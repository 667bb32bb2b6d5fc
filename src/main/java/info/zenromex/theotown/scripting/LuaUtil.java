/*
 * Renders Lua values as Java strings, falling back to the global tostring function for non-strings
 * so that script-defined conversions apply.
 */
package info.zenromex.theotown.scripting;

import org.luaj.vm2.Globals;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;

public final class LuaUtil
{
	private LuaUtil()
	{
	}

	public static String toString(Globals globals, LuaValue value)
	{
		if (value.isstring()) return value.toString();
		else return globals.get("tostring").call(value).toString();
	}

	/**
	 * Joins arguments 1 through narg, with the separator placed only between items; e.g. (1, nil,
	 * "a") with ", " gives "1, nil, a".
	 */
	public static String toString(Globals globals, Varargs args, String separator)
	{
		StringBuilder line = new StringBuilder();
		for (int i = 1; i <= args.narg(); i++)
		{
			LuaValue value = args.arg(i);
			if (i > 1) line.append(separator);

			if (value.isstring()) line.append(value);
			else line.append(globals.get("tostring").call(value));
		}

		return line.toString();
	}
}
