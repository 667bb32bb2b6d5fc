/*
 * Exposes one Lua function, log, which passes a category, an action and an optional label from
 * scripts to TheoTown.analytics.logEvent.
 */
package info.zenromex.theotown.scripting.libraries;

import info.zenromex.theotown.crossplatform.TheoTown;
import info.zenromex.theotown.scripting.ManagedLibrary;
import info.zenromex.theotown.scripting.SimpleLuaLibrary;

import org.luaj.vm2.Globals;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.lib.ThreeArgFunction;

public class AnalyticsLibrary extends ManagedLibrary implements SimpleLuaLibrary.LibraryInjector {

    public AnalyticsLibrary() {
        super("libs/Analytics.lua");
    }

    @Override
    public void inject(LuaValue lib, Globals globals) {
        lib.set("log", new ThreeArgFunction() {
            @Override
            public LuaValue call(LuaValue luaCategory, LuaValue luaAction, LuaValue luaLabel) {
                String category = luaCategory.checkjstring();
                String action = luaAction.checkjstring();
                // Category and action must be strings, or a Lua argument error is raised before
                // anything is logged; an omitted or nil label becomes an empty string.
                String label = luaLabel.optjstring("");
                TheoTown.analytics.logEvent(category, action, label);
                return NIL;
            }
        });

    }
}
