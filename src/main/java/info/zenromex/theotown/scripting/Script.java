/*
 * Holds one loaded Lua script: its draft, name and path, the Lua table it runs against, the
 * function that initialized it, an optional parent, an active flag and a timestamped log.
 * ScriptingEnvironment fills the package-private fields after it has built and run the script
 * table.
 */
package info.zenromex.theotown.scripting;

import info.zenromex.theotown.draft.Draft;
import info.zenromex.theotown.resources.InternetTime;

import java.util.ArrayList;
import java.util.List;

import org.luaj.vm2.LuaFunction;
import org.luaj.vm2.LuaValue;

public class Script
{
	private Draft draft;
	private String name, path;

	/**
	 * Filled in by ScriptingEnvironment once the script body has run against its table.
	 */
	LuaFunction initializer;
	LuaValue script;
	Script parent;

	private boolean active = true;

	// log
	private List<String> logMessages = new ArrayList<String>();
	/**
	 * Parallel to logMessages: entry i holds the time at which message i was logged.
	 */
	private List<Long> logTimes = new ArrayList<Long>();

	public Script(Draft draft, String name, String path)
	{
		this.draft = draft;
		this.name = name;
		this.path = path;
	}

	public void log(String msg)
	{
		logMessages.add(msg);
		logTimes.add(InternetTime.getInstance().getTime());
	}

	public void clearLog()
	{
		logMessages.clear();
		logTimes.clear();
	}

	public int logSize()
	{
		return logMessages.size();
	}

	public String getLogMessage(int i)
	{
		return logMessages.get(i);
	}

	public long getLogTime(int i)
	{
		return logTimes.get(i);
	}

	public void setActive(boolean state)
	{
		if (state != active) active = state;
	}

	public LuaFunction getInitializer()
	{
		return initializer;
	}

	public Script getParent()
	{
		return parent;
	}

	public boolean isActive()
	{
		return active;
	}

	public Draft getDraft()
	{
		return draft;
	}

	public LuaValue getScript()
	{
		return script;
	}

	public String getName()
	{
		return name;
	}

	public String getPath()
	{
		return path;
	}

	/**
	 * Looks up a field on the script table. A nil field gives null, which is how method clusters
	 * skip scripts that lack a given handler.
	 */
	public LuaFunction getMethod(String name)
	{
		return script.get(name).optfunction(null);
	}
}
