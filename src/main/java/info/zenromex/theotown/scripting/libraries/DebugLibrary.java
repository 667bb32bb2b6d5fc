/*
 * Gives Lua scripts three debug outputs. toast shows the joined arguments as an on-screen toast,
 * and info appends them to a list that Java code reads through getInfos. log sends them to the
 * LibGDX debug log and to the currently running script's own log. Each function joins all its
 * arguments with a space through LuaUtil.toString and returns nil.
 */
package info.zenromex.theotown.scripting.libraries;

import com.badlogic.gdx.Gdx;

import info.zenromex.theotown.crossplatform.TheoTown;
import info.zenromex.theotown.scripting.LuaUtil;
import info.zenromex.theotown.scripting.ManagedLibrary;
import info.zenromex.theotown.scripting.Script;
import info.zenromex.theotown.scripting.ScriptingEnvironment;
import info.zenromex.theotown.scripting.SimpleLuaLibrary;

import java.util.ArrayList;
import java.util.List;

import org.luaj.vm2.Globals;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.lib.VarArgFunction;

public class DebugLibrary extends ManagedLibrary implements SimpleLuaLibrary.LibraryInjector {
    /**
     * List of info messages.
     * Collected in the info(...) function.
     */
    private List<String> infos;

    public DebugLibrary() {
        super("libs/Debug.lua");
        // The list grows with every info call for as long as this library lives. getInfos returns
        // the list itself, so callers see later additions and any change they make affects the
        // library's own list.
        infos = new ArrayList<String>();
    }

    public List<String> getInfos() {
        return infos;
    }

    public void inject(LuaValue lib, Globals globals) {
        // toast function
        lib.set("toast", new VarArgFunction() {
            public LuaValue invoke(Varargs args) {
                TheoTown.runtimeFeatures.showToast(LuaUtil.toString(globals, args, " "));
                return NIL;
            }
        });

        // Info function
        // Adds an info item to infos
        lib.set("info", new VarArgFunction() {
            public LuaValue invoke(Varargs args) {
                infos.add(LuaUtil.toString(globals, args, " "));
                return NIL;
            }
        });

        // Debug function
        // Adds a debug message to LibGDX and Script log function
        lib.set("log", new VarArgFunction() {
            public LuaValue invoke(Varargs args) {
                String msg = LuaUtil.toString(globals, args, " ");
                // LibGDX prints this message only when its application log level is set to debug.
                Gdx.app.debug("Lua:DebugLibrary", msg);
                ScriptingEnvironment env = ScriptingEnvironment.getInstance();
                Script script = env.currentScript;
                // When no current script is set, the message reaches only the LibGDX log.
                if (script != null)
                    script.log(msg);
                return NIL;
            }
        });
    }
}
