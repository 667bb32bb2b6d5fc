/*
 * Owns the single LuaJ Globals table shared by all game scripts, the libraries loaded into it and
 * every registered Script. A draft first gets a Lua representation from registerDraft; its script
 * sources are then run against per-script tables by registerScripts or appendScript. Named
 * handlers are gathered into MethodClusters by scanning the registered scripts. currentScript is
 * shared state that callers set around each script call, so that catchError and the privilege
 * checks can find the responsible draft.
 */
package info.zenromex.theotown.scripting;

import info.zenromex.theotown.crossplatform.TheoTown;
import info.zenromex.theotown.draft.Draft;
import info.zenromex.theotown.resources.Drafts;

import io.fenvatix.stapel2d.util.Tuple;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.luaj.vm2.Globals;
import org.luaj.vm2.LuaFunction;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.lib.jse.CoerceJavaToLua;
import org.luaj.vm2.lib.jse.JsePlatform;

public class ScriptingEnvironment
{
	private static ScriptingEnvironment instance;

	private Globals globals;
	private List<LuaLibrary> libraries = new ArrayList<LuaLibrary>();
	private List<Script> scripts = new ArrayList<Script>();

	/**
	 * Double-buffered queues: new tasks go into nextPostponedTasks, and runPostponedTasks swaps
	 * the two lists before running, so tasks queued during a run wait for the next one.
	 */
	private List<Tuple<Script, Runnable>> postponedTasks = new ArrayList<Tuple<Script, Runnable>>();
	private List<Tuple<Script, Runnable>> nextPostponedTasks = new ArrayList<Tuple<Script, Runnable>>();

	public Script currentScript;

	public ScriptingEnvironment()
	{
		globals = JsePlatform.standardGlobals();
	}

	/**
	 * Removes from the globals the Java bridge, io, file and module loading, package and debug,
	 * plus the os functions that run commands, exit, remove, rename or create files, or read
	 * environment variables.
	 */
	public void protect()
	{
		globals.set("luajava", LuaValue.NIL);
		globals.set("io", LuaValue.NIL);
		globals.set("dofile", LuaValue.NIL);
		globals.set("loadfile", LuaValue.NIL);
		globals.set("require", LuaValue.NIL);
		globals.set("package", LuaValue.NIL);
		globals.set("debug", LuaValue.NIL);

		LuaValue os = globals.get("os");
		if (os.istable())
		{
			os.set("execute", LuaValue.NIL);
			os.set("exit", LuaValue.NIL);
			os.set("remove", LuaValue.NIL);
			os.set("rename", LuaValue.NIL);
			os.set("tmpname", LuaValue.NIL);
			os.set("getenv", LuaValue.NIL);
		}
	}

	public void loadLibrary(LuaLibrary library)
	{
		library.load(globals);
		libraries.add(library);
	}

	public void unloadLibrary(LuaLibrary library)
	{
		library.unload(globals);
		libraries.remove(library);
	}

	/**
	 * Returns the first loaded library that is an instance of type, in load order, or null if none
	 * is.
	 */
	@SuppressWarnings("unchecked")
	public <T> T getLibrary(Class<T> type)
	{
		for (int i = 0; i < libraries.size(); i++)
		{
			LuaLibrary lib = libraries.get(i);
			if (type.isInstance(lib)) return (T) lib;
		}

		return null;
	}

	public Script getScript(int index)
	{
		return scripts.get(index);
	}

	public Globals getGlobals()
	{
		return globals;
	}

	/**
	 * Must run before registerScripts for the same draft. It creates draft.luaRepr by calling new
	 * on the Lua Draft table with the coerced Java draft, calls init on the result and gives the
	 * draft an empty script list.
	 */
	public void registerDraft(Draft draft)
	{
		LuaValue draftLib = globals.get("Draft");
		LuaValue luaDraft = CoerceJavaToLua.coerce(draft);

		draft.luaRepr = draftLib.method("new", luaDraft);
		draft.luaRepr.method("init");
		draft.luaScripts = new ArrayList<Script>();
	}

	/**
	 * Runs each source against a fresh table made by Script.new, pairing codes and paths by index.
	 * Afterwards the draft's draw handlers are cached, or set to null when no script defines draw.
	 */
	public List<Script> registerScripts(Draft draft, List<String> scriptCodes, List<String> scriptPaths)
	{
		LuaValue scriptLib = globals.get("Script");
		List<Script> scripts = new ArrayList<Script>();

		for (int i = 0; i < scriptCodes.size(); i++)
		{
			String code = scriptCodes.get(i);
			String path = scriptPaths.get(i);
			// The name is the file part of the path, e.g. "plugins/a/park.lua" gives "park.lua".
			String name = new File(path).getName();

			Script script = new Script(draft, name, path);
			LuaValue scriptTable = scriptLib.invokemethod("new", new LuaValue[]{LuaValue.valueOf(name), LuaValue.valueOf(path), draft.luaRepr, CoerceJavaToLua.coerce(script)}).arg1();
			// Wrapping makes the source the body of a function whose parameter is script, so its
			// top level can define handlers on the script table. The newline before end keeps a
			// trailing line comment in the source from swallowing end.
			code = "return function(script) " + code;
			code += "\n end";
			// Running the loaded chunk only returns the wrapper function, and checkfunction fails
			// if it is not a function; the following call runs the script body itself.
			LuaFunction scriptInitializer = globals.load(code, path).call(scriptTable).checkfunction();
			scriptInitializer.call(scriptTable);

			script.script = scriptTable;
			script.initializer = scriptInitializer;

			draft.luaScripts.add(script);
			scripts.add(script);
			this.scripts.add(script);

			initScript(script);
		}

		draft.drawMethods = getMethodCluster("draw", draft);
		if (draft.drawMethods.isEmpty()) draft.drawMethods = null;

		return scripts;
	}

	/**
	 * Adds a script from an already compiled function, which is called directly with the new table
	 * rather than wrapped. The parent must be non-null because its table is passed to Script.new.
	 * The draft's draw cache is not rebuilt here.
	 */
	public Script appendScript(Draft draft, LuaFunction code, String name, String path, Script parent)
	{
		LuaValue scriptLib = globals.get("Script");
		Script script = new Script(draft, name, path);
		LuaValue scriptTable = scriptLib.invokemethod("new", new LuaValue[]{LuaValue.valueOf(name), LuaValue.valueOf(path), draft.luaRepr, CoerceJavaToLua.coerce(script), parent.getScript()}).arg1();

		code.call(scriptTable);

		script.script = scriptTable;
		script.initializer = code;
		script.parent = parent;

		draft.luaScripts.add(script);
		scripts.add(script);

		initScript(script);

		return script;
	}

	private void initScript(Script script)
	{
	}

	public MethodCluster getMethodCluster(String name)
	{
		return getMethodCluster(name, Draft.class);
	}

	/**
	 * Keeps, in registration order, every registered script whose draft is an instance of type and
	 * that defines a function under name.
	 */
	public <T extends Draft> MethodCluster getMethodCluster(String name, Class<T> type)
	{
		MethodCluster cluster = new MethodCluster();
		cluster.env = this;
		for (int i = 0; i < scripts.size(); i++)
		{
			Script script = scripts.get(i);
			if (type.isInstance(script.getDraft()))
			{
				LuaFunction func = script.getMethod(name);

				if (func != null)
				{
					cluster.scripts.add(script);
					cluster.functions.add(func);
				}
			}
		}

		return cluster;
	}

	/**
	 * Limited to one draft's scripts; draft.luaScripts must already exist, as set up by
	 * registerDraft.
	 */
	public <T extends Draft> MethodCluster getMethodCluster(String name, T draft)
	{
		MethodCluster cluster = new MethodCluster();
		cluster.draft = draft;
		cluster.env = this;
		for (int i = 0; i < draft.luaScripts.size(); i++)
		{
			Script script = draft.luaScripts.get(i);
			LuaFunction func = script.getMethod(name);

			if (func != null)
			{
				cluster.scripts.add(script);
				cluster.functions.add(func);
			}
		}

		return cluster;
	}

	/**
	 * Returns one non-empty cluster per draft of the given type in Drafts.ALL; drafts without a
	 * script list are skipped.
	 */
	@SuppressWarnings("unchecked")
	public List<MethodCluster> getMethodClusters(String name, Class type)
	{
		List<MethodCluster> clusters = new ArrayList<MethodCluster>();
		for (Draft draft : Drafts.ALL.values())
			if (type.isInstance(draft) && draft.luaScripts != null)
			{
				MethodCluster cluster = getMethodCluster(name, draft);
				if (!cluster.isEmpty()) clusters.add(cluster);
			}

		return clusters;
	}

	public void callMethodOnce(String name)
	{
		getMethodCluster(name, Draft.class).invoke();
	}

	public void callMethodOnce(String name, LuaValue arg)
	{
		getMethodCluster(name, Draft.class).invoke(arg);
	}

	public synchronized void postponeTask(Runnable task)
	{
		postponeTask(task, currentScript);
	}

	public synchronized void postponeTask(Runnable task, Script script)
	{
		nextPostponedTasks.add(new Tuple<Script, Runnable>(script, task));
	}

	public synchronized int countPostponedTasks()
	{
		return nextPostponedTasks.size();
	}

	/**
	 * Because this method is synchronized, a task queued by a running task, or by another thread
	 * during the run, lands in the next batch. Each task runs with currentScript set to the script
	 * that queued it.
	 */
	public synchronized void runPostponedTasks()
	{
		List<Tuple<Script, Runnable>> tmp = nextPostponedTasks;
		nextPostponedTasks = postponedTasks;
		postponedTasks = tmp;

		for (int i = 0; i < postponedTasks.size(); i++)
		{
			Tuple<Script, Runnable> tuple = postponedTasks.get(i);
			currentScript = tuple.getFirst();

			try
			{
				tuple.getSecond().run();
			} catch (RuntimeException e)
			{
				catchError(e);
			}
		}
		postponedTasks.clear();
	}

	/**
	 * Prints the stack trace and reports to analytics unless the current draft has muteLua set. It
	 * rethrows only for a draft with strictLua, so with no current script the error is logged and
	 * swallowed.
	 */
	public void catchError(RuntimeException e)
	{
		Script script = currentScript;
		Draft draft = script != null ? script.getDraft() : null;

		e.printStackTrace();

		if (draft == null || !draft.muteLua)
		{
			TheoTown.analytics.logException("Lua", e);
		}

		if (draft != null && draft.strictLua)
		{
			throw e;
		}
	}

	/**
	 * Returns false when no script is running or the running script has no draft.
	 */
	public boolean isPrivileged()
	{
		Script curScript = currentScript;
		if (curScript != null)
		{
			Draft draft = curScript.getDraft();
			if (draft != null)
				return draft.privileged;
		}

		return false;
	}

	public void assertPrivileged()
	{
		if (!isPrivileged())
			throw new IllegalStateException("Insufficient permission");
	}

	public static ScriptingEnvironment getInstance()
	{
		if (instance == null) instance = new ScriptingEnvironment();
		return instance;
	}
}
