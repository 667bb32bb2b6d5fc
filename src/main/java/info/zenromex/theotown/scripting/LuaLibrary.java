/*
 * Contract for installing a library into Lua globals and removing it again.
 */
package info.zenromex.theotown.scripting;

import org.luaj.vm2.Globals;

public interface LuaLibrary
{
	public void load(Globals globals);
	public void unload(Globals globals);
}
