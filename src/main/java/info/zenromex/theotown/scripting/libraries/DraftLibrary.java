/*
 * Gives Lua scripts access to the Drafts registry: inject stores Java functions in the library
 * table that find drafts by id or tag, return localized titles and texts, check for a privileged
 * context and call named method clusters. getTitle, getText and call find their draft through
 * resolveDraft, which accepts either a table carrying the Java draft or an id string. The
 * localizer is the one piece of shared state, and setCityName changes it for every later title and
 * text request.
 */
package info.zenromex.theotown.scripting.libraries;

import info.zenromex.theotown.draft.Draft;
import info.zenromex.theotown.resources.Drafts;
import info.zenromex.theotown.scripting.ManagedLibrary;
import info.zenromex.theotown.scripting.ScriptingEnvironment;
import info.zenromex.theotown.scripting.SimpleLuaLibrary;
import info.zenromex.theotown.util.DraftLocalizer;

import io.fenvatix.stapel2d.gamestack.Stapel2DGameContext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.luaj.vm2.Globals;
import org.luaj.vm2.LuaError;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.lib.OneArgFunction;
import org.luaj.vm2.lib.VarArgFunction;
import org.luaj.vm2.lib.ZeroArgFunction;
import org.luaj.vm2.lib.jse.CoerceLuaToJava;

/**
 * The DraftLibrary provides a mechanism to resolve Draft's from Lua.
 */
public class DraftLibrary extends ManagedLibrary implements SimpleLuaLibrary.LibraryInjector {

    /**
     * Used by getTitle and getText. It starts with an empty city name, and setCityName replaces
     * that name for all later calls.
     */
    private DraftLocalizer localizer;

    public DraftLibrary(Stapel2DGameContext context) {
        super("libs/Draft.lua");

        this.localizer = new DraftLocalizer(context, "");
    }

    public void setCityName(String cityName) {
        this.localizer.setCityName(cityName);
    }

    @Override
    public void inject(LuaValue lib, Globals globals) {
        lib.set("getDraft", new OneArgFunction() {
            @Override
            public LuaValue call(LuaValue arg) {
                // checkjstring raises a LuaError when the id is not a string, while an unknown id
                // returns nil instead of raising an error.
                String id = arg.checkjstring();
                Draft draft = Drafts.ALL.get(id);

                if (draft != null)
                    return draft.luaRepr;

                return LuaValue.NIL;
            }

        });

        lib.set("getDrafts", new OneArgFunction() {
            @Override
            public LuaValue call(LuaValue arg) {
                Collection<Draft> drafts;
                // A string argument filters the drafts by tag, and any other value, including nil,
                // returns every registered draft.
                if (arg.isstring()) {
                    String tag = arg.checkjstring();
                    drafts = Drafts.getDraftsWithTag(tag, Draft.class);
                } else {
                    drafts = Drafts.ALL.values();
                }

                // Drafts without a Lua representation are skipped, so the array can end up shorter
                // than the capacity reserved from the collection size.
                List<LuaValue> arr = new ArrayList<LuaValue>(drafts.size());
                for (Draft draft : drafts) {
                    if (draft.luaRepr != null)
                        arr.add(draft.luaRepr);
                }

                return ScriptingEnvironment.getInstance().getLibrary(ArrayLibrary.class).createArray(arr);
            }
        });

        lib.set("getTitle", new OneArgFunction() {
            @Override
            public LuaValue call(LuaValue arg) {
                Draft draft = resolveDraft(arg, Draft.class);
                return LuaValue.valueOf(localizer.getTitle(draft));
            }
        });

        lib.set("getText", new OneArgFunction() {
            @Override
            public LuaValue call(LuaValue arg) {
                Draft draft = resolveDraft(arg, Draft.class);
                return LuaValue.valueOf(localizer.getText(draft));
            }
        });

        lib.set("assertPrivileged", new ZeroArgFunction() {
            @Override
            public LuaValue call() {
                // Raises a LuaError so that Lua code stops early when the scripting environment is
                // not privileged, and returns nil otherwise.
                if (!ScriptingEnvironment.getInstance().isPrivileged())
                    throw new LuaError("Privileged context was expected");

                return LuaValue.NIL;
            }
        });

        lib.set("callAll", new VarArgFunction() {
            @Override
            public Varargs invoke(Varargs args) {
                // Argument 1 names the method, and every argument from position 2 on is passed
                // unchanged to the method cluster with that name.
                String methodName = args.arg(1).checkjstring();
                ScriptingEnvironment.getInstance().getMethodCluster(methodName).invoke(args.subargs(2));

                return NIL;
            }
        });

        lib.set("call", new VarArgFunction() {
            @Override
            public Varargs invoke(Varargs args) {
                // Unlike callAll, the cluster is bound to one draft instance, so the method name
                // moves to argument 2 and the passed-on arguments start at position 3.
                Draft instance = resolveDraft(args.arg(1), Draft.class);
                String methodName = args.arg(2).checkjstring();
                ScriptingEnvironment.getInstance().getMethodCluster(methodName, instance).invoke(args.subargs(3));

                return NIL;
            }
        });
    }

    /**
     * A table is read through its orig field, which is coerced to the requested class. A string is
     * looked up in Drafts as an id. Any other value gives null.
     */
    @SuppressWarnings("unchecked")
    private <T extends Draft> T resolveDraft(LuaValue arg, Class<T> cls) {
        if (arg.istable())
            return (T) CoerceLuaToJava.coerce(arg.get("orig"), cls);
        else if (arg.isstring())
            return Drafts.get(arg.checkjstring(), cls);

        return null;
    }

}
