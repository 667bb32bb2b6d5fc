package info.zenromex.theotown.scripting;

import org.luaj.vm2.Globals;
import org.luaj.vm2.LuaValue;

public class SimpleLuaLibrary implements LuaLibrary
{
	protected String name;
	protected String code;
	protected String path;

	protected LibraryInjector injector;

	public SimpleLuaLibrary(String name, String code, String path)
	{
		this(name, code, path, null);
	}

	public SimpleLuaLibrary(String name, String code, String path, LibraryInjector injector)
	{
		this.name = name;
		this.code = code;
		this.path = path;
		this.injector = injector;
	}

	/**
	 * The code is expected to define a global under this library's name. The injector gets that
	 * value, which is nil if the code did not define it.
	 */
	@Override
	public void load(Globals globals)
	{
		globals.load(code, path).call();

		if (injector != null)
			injector.inject(globals.get(name), globals);
	}

	/**
	 * Clears only the global named after the library. Any other globals the code set are left in
	 * place.
	 */
	@Override
	public void unload(Globals globals)
	{
		globals.set(name, LuaValue.NIL);
	}

	// Hook that may extend a library after it has been loaded.
	public interface LibraryInjector
	{
		// Called after loading the library with the library value and the globals.
		public void inject(LuaValue lib, Globals globals);
	}
}
