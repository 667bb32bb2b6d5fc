/*
 * Library whose Lua code and source path come from the ScriptingManager entry for a path, with the
 * library name taken from that path's file name.
 */
package info.zenromex.theotown.scripting;

import info.zenromex.theotown.resources.ScriptingManager;

import io.fenvatix.stapel2d.util.json.JSONObject;

public class ManagedLibrary extends SimpleLuaLibrary
{
	/**
	 * The argument goes through the path constructor, so it is both looked up and shortened to a
	 * name; a subclass that is itself a LibraryInjector becomes its own injector.
	 */
	public ManagedLibrary(String name)
	{
		this(name, null);
		if (this instanceof LibraryInjector) injector = (LibraryInjector) this;
	}

	public ManagedLibrary(String name, JSONObject obj, LibraryInjector injector)
	{
		super(name, obj.optString("code"), obj.optString("path"), injector);
	}

	public ManagedLibrary(String path, LibraryInjector injector)
	{
		this(extractName(path), ScriptingManager.getInstance().get(path), injector);
	}

	/**
	 * Strips directories, then everything from the first dot onward; e.g.
	 * "scripts/lib/foo.min.lua" gives "foo".
	 */
	private static String extractName(String path)
	{
		int index = path.lastIndexOf('/');
		if (index >= 0) path = path.substring(index + 1);

		index = path.indexOf('.');
		if (index >= 0) path = path.substring(0, index);

		return path;
	}
}
