/*
 * Binds a Lua function to the script it came from, so each call runs with that script as the
 * environment's current script. Every call overload sets currentScript, calls the function, clears
 * currentScript and returns the result. On a runtime error it reports through catchError and
 * returns NIL instead.
 */
package info.zenromex.theotown.scripting;

import org.luaj.vm2.LuaFunction;
import org.luaj.vm2.LuaValue;

public class ScriptMethod
{
	private Script script;
	private LuaFunction function;

	public ScriptMethod(Script script, LuaFunction function)
	{
		this.script = script;
		this.function = function;
	}

	public LuaValue call()
	{
		try
		{
			ScriptingEnvironment.getInstance().currentScript = script;
			LuaValue result = function.call();
			ScriptingEnvironment.getInstance().currentScript = null;

			return result;
		} catch (RuntimeException e)
		{
			// At this point currentScript still points at this script, which lets catchError find
			// its draft. If that draft is strict, the error is rethrown and NIL is never returned.
			ScriptingEnvironment.getInstance().catchError(e);
		}

		return LuaValue.NIL;
	}

	public LuaValue call(LuaValue arg)
	{
		try
		{
			ScriptingEnvironment.getInstance().currentScript = script;
			LuaValue result = function.call(arg);
			ScriptingEnvironment.getInstance().currentScript = null;

			return result;
		} catch (RuntimeException e)
		{
			ScriptingEnvironment.getInstance().catchError(e);
		}

		return LuaValue.NIL;
	}

	public LuaValue call(LuaValue arg1, LuaValue arg2)
	{
		try
		{
			ScriptingEnvironment.getInstance().currentScript = script;
			LuaValue result = function.call(arg1, arg2);
			ScriptingEnvironment.getInstance().currentScript = null;

			return result;
		} catch (RuntimeException e)
		{
			ScriptingEnvironment.getInstance().catchError(e);
		}

		return LuaValue.NIL;
	}
}
