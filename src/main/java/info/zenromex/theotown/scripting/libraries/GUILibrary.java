/*
 * Gives the GUI Master to the Lua side: inject looks up the library table's _init function and
 * calls it with the Master wrapped by CoerceJavaToLua.
 */
package info.zenromex.theotown.scripting.libraries;

import info.zenromex.theotown.scripting.ManagedLibrary;
import info.zenromex.theotown.scripting.SimpleLuaLibrary;

import io.fenvatix.stapel2d.gui.Master;

import org.luaj.vm2.Globals;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.lib.jse.CoerceJavaToLua;

public class GUILibrary extends ManagedLibrary implements SimpleLuaLibrary.LibraryInjector {

    private Master master;

    public GUILibrary(Master master) {
        super("libs/GUI.lua");

        this.master = master;
    }

    @Override
    public void inject(LuaValue lib, Globals globals) {
        lib.get("_init").call(CoerceJavaToLua.coerce(master));
    }

}
