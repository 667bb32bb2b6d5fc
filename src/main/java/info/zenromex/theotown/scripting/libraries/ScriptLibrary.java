/*
 * Exposes two script-management functions to Lua. getScript returns the running script's Lua
 * object, and addScript builds a new script from an existing one through
 * ScriptingEnvironment.appendScript.
 */
package info.zenromex.theotown.scripting.libraries;

import info.zenromex.theotown.draft.Draft;
import info.zenromex.theotown.scripting.ManagedLibrary;
import info.zenromex.theotown.scripting.Script;
import info.zenromex.theotown.scripting.ScriptingEnvironment;
import info.zenromex.theotown.scripting.SimpleLuaLibrary;

import org.luaj.vm2.Globals;
import org.luaj.vm2.LuaFunction;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.lib.VarArgFunction;
import org.luaj.vm2.lib.ZeroArgFunction;
import org.luaj.vm2.lib.jse.CoerceLuaToJava;

public class ScriptLibrary extends ManagedLibrary implements SimpleLuaLibrary.LibraryInjector {
	/**
	 * Numeric event codes 0 to 6, one for each kind of script event.
	 */
	public static final int EVENT_PLACED = 0;
	public static final int EVENT_FINISHED = 1;
	public static final int EVENT_CAR_SPAWNED = 2;
	public static final int EVENT_CAR_REACHED = 3;
	public static final int EVENT_CAR_DESPAWNED = 4;
	public static final int EVENT_TOOL_ENTER = 5;
	public static final int EVENT_REMOVE = 6;

	public ScriptLibrary() {
		super("libs/Script.lua");
	}

	@Override
	public void inject(LuaValue lib, Globals globals) {
		lib.set("getScript", new ZeroArgFunction() {
			@Override
			public LuaValue call() {
				Script script = ScriptingEnvironment.getInstance().currentScript;
				// When no script is running, currentScript is null and nil is returned.
				if (script != null)
					return script.getScript();
				return NIL;
			}
		});
		lib.set("addScript", new VarArgFunction() {
			@Override
			public Varargs invoke(Varargs args) {
				// The script and draft arguments are Lua wrapper tables; their Java objects come
				// from the orig fields.
				Script orig = (Script) CoerceLuaToJava.coerce(args.arg(1).get("orig"), Script.class);
				String id = args.arg(2).checkjstring();
				Draft draft = (Draft) CoerceLuaToJava.coerce(args.arg(3).get("orig"), Draft.class);
				// When the initializer is omitted, the original script's initializer is used.
				LuaFunction initializer = args.arg(4).optfunction(null);
				if (initializer == null)
					initializer = orig.getInitializer();
				// The new path is the original path, a colon and the id: 'plugin/main.lua' with id
				// 'b' gives 'plugin/main.lua:b'.
				Script newScript = ScriptingEnvironment.getInstance().appendScript(draft, initializer, id, orig.getPath() + ":" + id, orig);
				return newScript.getScript();
			}
		});
	}
}
