/*
 * Turns Java lists into Lua arrays. inject stores the library table and its Lua "new" function,
 * and createArray then fills a fresh table and passes it to that function. inject must therefore
 * run before createArray, or applyArray is still null.
 */
package info.zenromex.theotown.scripting.libraries;

import info.zenromex.theotown.scripting.ManagedLibrary;
import info.zenromex.theotown.scripting.SimpleLuaLibrary;

import java.util.List;

import org.luaj.vm2.Globals;
import org.luaj.vm2.LuaFunction;
import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;

/**
 * Utility library for Lua arrays.
 */
public class ArrayLibrary extends ManagedLibrary implements SimpleLuaLibrary.LibraryInjector {
    private LuaValue lib;
    private LuaFunction applyArray;

    public ArrayLibrary() {
        super("libs/Array.lua");
    }

    @Override
    public void inject(LuaValue lib, Globals globals) {
        this.lib = lib;
        applyArray = lib.get("new").checkfunction();
    }

    public LuaTable createArray(List<LuaValue> values) {
        LuaTable table = LuaValue.tableOf();
        for (int i = 0; i < values.size(); i++) {
            LuaValue v = values.get(i);
            if (v == null) {
                v = LuaValue.NIL;
            }
            // Lua arrays start at 1, so list index 0 goes to key 1. A null entry becomes NIL,
            // which leaves a hole: for example, [a, null, b] stores only keys 1 and 3.
            table.rawset(i + 1, v);
        }
        // new is called with lib as self and the table as its argument. Its return value is
        // discarded and the filled table itself is returned.
        applyArray.call(lib, table);
        return table;
    }
}
