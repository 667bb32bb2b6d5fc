/*
 * Registers Lua functions on the runtime library table for app and device details, JSON
 * conversion, UUIDs, the clipboard, text files kept inside the game directory, privileged HTTP
 * downloads, opening URLs and delayed callbacks. The asynchronous paths read currentScript at call
 * time. They hand their callbacks back through ScriptingEnvironment.postponeTask, tied to that
 * script. A private environment holds a luajava instance, and the java entry returns it only for a
 * matching key.
 */
package info.zenromex.theotown.scripting.libraries;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.utils.TimeUtils;

import info.zenromex.theotown.crossplatform.TheoTown;
import info.zenromex.theotown.resources.InternetTime;
import info.zenromex.theotown.resources.Resources;
import info.zenromex.theotown.scripting.LuaTableSerializer;
import info.zenromex.theotown.scripting.ManagedLibrary;
import info.zenromex.theotown.scripting.Script;
import info.zenromex.theotown.scripting.ScriptingEnvironment;
import info.zenromex.theotown.scripting.SimpleLuaLibrary;
import info.zenromex.theotown.util.Files;
import info.zenromex.theotown.util.OSUtil;

import io.fenvatix.stapel2d.gamestack.Stapel2DGameContext;
import io.fenvatix.stapel2d.util.Hashing;
import io.fenvatix.stapel2d.util.json.DefaultJsonReader;
import io.fenvatix.stapel2d.util.json.JSONException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URL;
import java.util.UUID;

import org.luaj.vm2.Globals;
import org.luaj.vm2.LuaFunction;
import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.lib.OneArgFunction;
import org.luaj.vm2.lib.TwoArgFunction;
import org.luaj.vm2.lib.VarArgFunction;
import org.luaj.vm2.lib.ZeroArgFunction;
import org.luaj.vm2.lib.jse.LuajavaLib;

public class RuntimeLibrary extends ManagedLibrary implements SimpleLuaLibrary.LibraryInjector {
	/**
	 * Used only by getName to look up a translated string.
	 */
	Stapel2DGameContext context;

	public RuntimeLibrary(Stapel2DGameContext context) {
		super("libs/Runtime.lua");
		this.context = context;
	}

	@Override
	public void inject(LuaValue lib, Globals globals) {
		lib.set("getName", new ZeroArgFunction() {
            @Override
            public LuaValue call() {
                return valueOf(context.translate(54));
            }
        });
		lib.set("getVersion", new ZeroArgFunction() {
            @Override
            public LuaValue call() {
                return valueOf(TheoTown.VERSION_NAME);
            }
        });
		lib.set("getVersionCode", new ZeroArgFunction() {
            @Override
            public LuaValue call() {
                return valueOf(TheoTown.VERSION_CODE);
            }
        });
		lib.set("getId", new ZeroArgFunction() {
            @Override
            public LuaValue call() {
                return valueOf(TheoTown.APPLICATION_ID);
            }
        });
		lib.set("isDebug", new ZeroArgFunction() {
			@Override
			public LuaValue call() {
				return valueOf(TheoTown.DEBUG);
			}
		});
		lib.set("getTime", new ZeroArgFunction() {
			@Override
			public LuaValue call() {
				return valueOf(InternetTime.getInstance().getTime());
			}
		});
		lib.set("fromJson", new OneArgFunction() {
			@Override
			public LuaValue call(LuaValue arg) {
				// checkjstring raises a Lua argument error for values that are neither strings nor
				// numbers; a parse IOException is printed and nil is returned instead of an error.
				String json = arg.checkjstring();
				try {
					return LuaTableSerializer.deserialize(new DefaultJsonReader(new StringReader(json)));
				} catch (IOException e) {
					e.printStackTrace();
				}
				return NIL;
			}
		});
		lib.set("toJson", new OneArgFunction() {
			@Override
			public LuaValue call(LuaValue arg) {
				// Only tables are accepted; a serialization failure is printed and yields nil.
				LuaTable table = arg.checktable();
				try {
					return valueOf(LuaTableSerializer.serialize(table).toString());
				} catch (JSONException e) {
					e.printStackTrace();
				}
				return NIL;
			}
		});
		lib.set("getUuid", new ZeroArgFunction() {
			@Override
			public LuaValue call() {
				// A fresh random (version 4) UUID on each call, in its 36-character hyphenated
				// form.
				return valueOf(UUID.randomUUID().toString());
			}
		});
		lib.set("setClipboard", new OneArgFunction() {
			@Override
			public LuaValue call(LuaValue arg) {
				String content = arg.checkjstring();
				OSUtil.pasteIntoClipboard (content);
				return NIL;
			}
		});
		lib.set("loadText", new OneArgFunction() {
			@Override
			public LuaValue call(LuaValue arg) {
				String path = arg.checkjstring();
				// Resolves against the script's path only when nothing exists at the
				// draft-relative path, so 'data.txt' falls back to the script-relative file when
				// the draft has none.
				File file = new File(ScriptingEnvironment.getInstance().currentScript.getDraft().path, path); // first: relative to draft
				if (!file.exists())
					file = new File(ScriptingEnvironment.getInstance().currentScript.getPath(), path); // second: relative to script file
				// Reads only if the path exists, is a regular file, is readable and passes the
				// Resources directory check; any failure, or a null read result, gives nil rather
				// than an error.
				if (file.exists() && file.isFile() && file.canRead() && Resources.isInTheoTownDir(file)) {
					String result = Files.readTextFile(new FileHandle(file));
					if (result != null)
						return valueOf(result);
				}
				return NIL;
			}
		});
		lib.set("saveText", new TwoArgFunction() {
			@Override
			public LuaValue call(LuaValue luaPath, LuaValue luaText) {
				String path = luaPath.checkjstring();
				String text = luaText.checkjstring();
				// Unlike loadText there is no script-relative fallback, so writes go only under
				// the draft directory.
				File file = new File(ScriptingEnvironment.getInstance().currentScript.getDraft().path, path); // relative to draft
				// Paths outside the allowed directory return false without touching disk;
				// otherwise the boolean from writeTextFile is returned.
				if (!Resources.isInTheoTownDir(file))
					return valueOf(false);
				return valueOf(Files.writeTextFile(file, text));
			}
		});
		lib.set("downloadText", new TwoArgFunction() {
			@Override
			public LuaValue call(LuaValue luaPath, LuaValue luaHandler) {
				// Unprivileged callers get nil at once, and their handler is never called.
				if (ScriptingEnvironment.getInstance().isPrivileged()) {

					final String path = luaPath.checkjstring();
					final LuaFunction handler = luaHandler.checkfunction();
					// currentScript is read now, before the worker thread starts, so callbacks
					// stay tied to the calling script even if currentScript changes before the
					// download ends.
					final Script script = ScriptingEnvironment.getInstance().currentScript;

					new Thread() {
						@Override
						public void run() {
							try {
								// Reads the whole response in 1024-byte chunks until read returns
								// -1, then decodes it with the platform default charset.
								InputStream stream = new URL(path).openStream();
								byte[] buf = new byte[1024];
								ByteArrayOutputStream strBuf = new ByteArrayOutputStream();
								while (true) {
									int n = stream.read(buf);
									if (n < 0)
										break;
									strBuf.write(buf, 0, n);
								}

								final String result = new String(strBuf.toByteArray());
								// The handler is not called from this thread; postponeTask queues
								// it as handler(nil, text), and the nil first argument signals
								// success.
								ScriptingEnvironment.getInstance().postponeTask(new Runnable() {
									@Override
									public void run() {
										handler.call(NIL, valueOf(result));
									}
								}, script);
							} catch (final IOException e) {
								ScriptingEnvironment.getInstance().postponeTask(new Runnable() {
									@Override
									public void run() {
										// Some exceptions carry no message, so toString at least
										// supplies the exception class name; the error text is the
										// handler's only argument.
										String message = e.getMessage();
										if (message == null)
											message = e.toString();
										handler.call (valueOf(message));
									}
								}, script);
							}
						}
					}.start();
				}
				return LuaValue.NIL;
			}
		});
		lib.set("openURL", new OneArgFunction() {
			@Override
			public LuaValue call(LuaValue luaURL) {
				String url = luaURL.checkjstring();
				Gdx.net.openURI(url);
				return LuaValue.NIL;
			}
		});
		lib.set("postpone", new TwoArgFunction() {
			@Override
			public LuaValue call(LuaValue luaFunc, LuaValue luaDelay) {
				final LuaFunction foo = luaFunc.checkfunction();
				// The delay is in milliseconds and defaults to 0 when omitted, which takes the
				// immediate branch.
				long time = luaDelay.optlong(0);
				final Script script = ScriptingEnvironment.getInstance().currentScript;
				if (time > 0L) {
					final long targetTime = TimeUtils.millis() + time;
					// Polls: each run checks the clock and, if it is early, queues itself again
					// for the same script. With delay 500 at millis 10000, targetTime is 10500; a
					// run at 10200 re-queues, and the first run at or after 10500 calls foo.
					Runnable task = new Runnable() {
						@Override
						public void run() {
							if (TimeUtils.millis() >= targetTime)
								foo.call();
							else
								ScriptingEnvironment.getInstance().postponeTask(this, script);
						}
					};
					ScriptingEnvironment.getInstance().postponeTask(task, script);
				} else {
					// foo is queued once, with no time check.
					ScriptingEnvironment.getInstance().postponeTask(new Runnable() {
						@Override
						public void run() {
							foo.call();
						}
					}, script);
				}

				return LuaValue.NIL;
			}
		});
		lib.set("getOSVersion", new ZeroArgFunction() {
			@Override
			public LuaValue call() {
				return valueOf(Gdx.app.getVersion());
			}
		});
		lib.set("getPlatform", new ZeroArgFunction() {
			@Override
			public LuaValue call() {
				// The default branch covers every other libGDX application type, such as WebGL or
				// headless, so the empty starting value is never returned.
				String platform = "";
				switch (Gdx.app.getType()) {
					case Android:
						platform = "android";
						break;
					case iOS:
						platform = "ios";
						break;
					case Desktop:
						platform = "desktop";
						break;
					default:
						platform = "unknown";
						break;
				}
				return valueOf(platform);
			}
		});
		lib.set("isPremium", new ZeroArgFunction() {
			@Override
			public LuaValue call() {
				return valueOf(TheoTown.PREMIUM);
			}
		});
		lib.set("getModel", new VarArgFunction() {
			@Override
			public Varargs invoke(Varargs args) {
				// Returns two values: the model first, then the manufacturer.
				return varargsOf(LuaValue.valueOf(TheoTown.DEVICE_MODEL), LuaValue.valueOf(TheoTown.DEVICE_MANUFACTURER));
			}
		});

		// luajava goes into this private table rather than the script globals; the stub
		// package.loaded table gives LuajavaLib's registration a place to write.
		final LuaValue env = LuaValue.tableOf();
		env.set("package", LuaValue.tableOf());
		env.get("package").set("loaded", LuaValue.tableOf());
		new LuajavaLibFixed().call(LuaValue.tableOf(), env);
		// Returns the luajava table only when the MD5 of the given string plus a fixed suffix
		// matches a stored digest; any other string yields nil.
		lib.set("java", new OneArgFunction() {
			@Override
			public LuaValue call(LuaValue luaKey) {
				String key = luaKey.checkjstring();
				key = Hashing.md5(key + "fsdjkjvsxvkdnscvnkjlsncdkly");
				if (key.equals("ad360af7ac7aaa080d6b209caac21b3a")) { // don't ask for a key
					return env.get("luajava");
				}
				return LuaValue.NIL;
			}
		});
	}

	/**
	 * Resolves class names through the current thread's context class loader, initializing each
	 * class, instead of LuajavaLib's own lookup.
	 */
	public static class LuajavaLibFixed extends LuajavaLib {

		@Override
		@SuppressWarnings({ "rawtypes" })
		protected Class classForName(String s) throws ClassNotFoundException {
			return Class.forName(s, true, Thread.currentThread().getContextClassLoader());
		}
	}
}
