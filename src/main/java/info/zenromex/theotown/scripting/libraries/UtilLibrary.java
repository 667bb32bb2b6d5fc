/*
 * Gives Lua scripts UTF-8 URL percent-encoding and decoding of strings through two one-argument
 * callbacks.
 */
package info.zenromex.theotown.scripting.libraries;

import info.zenromex.theotown.scripting.ManagedLibrary;
import info.zenromex.theotown.scripting.SimpleLuaLibrary;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

import org.luaj.vm2.Globals;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.lib.OneArgFunction;

public class UtilLibrary extends ManagedLibrary implements SimpleLuaLibrary.LibraryInjector {

	public UtilLibrary() {
		super("libs/Util.lua");
	}

	@Override
	public void inject(LuaValue lib, Globals globals) {
		lib.set("urlEncode", new OneArgFunction() {
			@Override
			public LuaValue call(LuaValue arg) {
				// Example: "a b+c" encodes to "a+b%2Bc" and then to "a%20b%2Bc"; a literal plus is
				// already %2B, so the replace touches only spaces.
				try {
					// Encode spaces as %20 instead of the form-style '+'
					return valueOf(URLEncoder.encode(arg.checkjstring(), "UTF-8").replace("+", "%20"));
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					return NIL;
				}
			}
		});

		lib.set("urlDecode", new OneArgFunction() {
			@Override
			public LuaValue call(LuaValue arg) {
				try {
					// Decoding turns both "+" and "%20" into a space, so output from urlEncode
					// round-trips.
					return valueOf(URLDecoder.decode(arg.checkjstring(), "UTF-8"));
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					return NIL;
				}
			}
		});
	}
}
