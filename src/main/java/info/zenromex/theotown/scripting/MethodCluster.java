/*
 * Holds one named Lua function from each of several scripts and calls them in order. Around each
 * call it sets the environment's current script, so error handling and privilege checks see the
 * right draft. The scripts and functions lists are parallel, filled pairwise by
 * ScriptingEnvironment, and inactive scripts are skipped. The boolean-returning invokes AND
 * together the first result of every call, treating nil or no result as true. A static counter
 * tallies invoke rounds across all clusters until it is read and reset.
 */
package info.zenromex.theotown.scripting;

import info.zenromex.theotown.draft.Draft;

import java.util.ArrayList;
import java.util.List;

import org.luaj.vm2.LuaFunction;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;

public class MethodCluster
{
	/**
	 * Counts invoke rounds rather than individual function calls, and is shared by every cluster.
	 */
	private static int ctr = 0;

	ScriptingEnvironment env;
	List<Script> scripts = new ArrayList<Script>();
	List<LuaFunction> functions = new ArrayList<LuaFunction>();
	Draft draft;

	private void catchError(RuntimeException e)
	{
		ScriptingEnvironment.getInstance().catchError(e);
	}

	public void invoke()
	{
		for (int i = 0; i < scripts.size(); i++)
			if (scripts.get(i).isActive()) try
			{
				LuaFunction func = functions.get(i);
				Script script = scripts.get(i);

				// Each function receives its script table as its first argument, which is self for
				// handlers defined with a colon.
				env.currentScript = script;
				func.call(script.getScript());
			} catch (RuntimeException e)
			{
				// A failure in one script does not stop the others unless catchError rethrows; in
				// that case the counter is not incremented and currentScript stays on the failing
				// script.
				catchError(e);
			}

		ctr++;
		env.currentScript = null;
	}

	public boolean invoke(LuaValue arg)
	{
		boolean flag = true;


		for (int i = 0; i < scripts.size(); i++)
			if (scripts.get(i).isActive()) try
			{
				LuaFunction func = functions.get(i);
				Script script = scripts.get(i);

				env.currentScript = script;
				// Example: three scripts returning nil, false and true give false; a script that
				// throws leaves the flag unchanged.
				flag &= func.call(script.getScript(), arg).optboolean(true);
			} catch (RuntimeException e)
			{
				catchError(e);
			}

		ctr++;
		env.currentScript = null;

		return flag;
	}

	public boolean invoke(Varargs args)
	{
		boolean flag = true;


		for (int i = 0; i < scripts.size(); i++)
			if (scripts.get(i).isActive()) try
			{
				LuaFunction func = functions.get(i);
				Script script = scripts.get(i);
				env.currentScript = script;
				// Only the first returned value counts, and a call that returns nothing leaves the
				// flag true.
				Varargs results = func.invoke(script.getScript(), args);
				if (results.narg() >= 1) flag &= results.arg1().optboolean(true);
			} catch (RuntimeException e)
			{
				catchError(e);
			}

		ctr++;
		env.currentScript = null;

		return flag;
	}

	public boolean invoke(int x, int y, int level)
	{
		return invoke(LuaValue.varargsOf(LuaValue.valueOf(x), LuaValue.valueOf(y), LuaValue.valueOf(level)));
	}

	public boolean invoke(int x, int y, int level, int event)
	{
		return invoke(LuaValue.varargsOf(new LuaValue[]
				{LuaValue.valueOf(x), LuaValue.valueOf(y), LuaValue.valueOf(level), LuaValue.valueOf(event)}));
	}

	/**
	 * Returns the number of invoke rounds since the last reset and sets the counter back to zero.
	 */
	public static int getAndResetCallCounter()
	{
		int result = ctr;
		ctr = 0;
		return result;
	}

	public int size()
	{
		return scripts.size();
	}

	public boolean isEmpty()
	{
		return scripts.isEmpty();
	}

	public Draft getDraft()
	{
		return draft;
	}
}
