/*
 * Installs game-facing Lua functions on the library table: diamond balance and spending, shared
 * storage tables, command registration, experiment values, localization, UI sounds, config lookup
 * and play time. Draft arguments may be wrapper tables or string ids, and resolveDraft turns them
 * into Java drafts. A LuajavaLib that binds a class on every call exposes the Resources, Settings
 * and Constants classes, so scripts can reach their static members.
 */
package info.zenromex.theotown.scripting.libraries;

import info.zenromex.theotown.GameHandler;
import info.zenromex.theotown.crossplatform.TheoTown;
import info.zenromex.theotown.draft.Draft;
import info.zenromex.theotown.draft.SoundDraft;
import info.zenromex.theotown.resources.Constants;
import info.zenromex.theotown.resources.Drafts;
import info.zenromex.theotown.resources.ExperimentManager;
import info.zenromex.theotown.resources.GlobalTransitionVariables;
import info.zenromex.theotown.resources.Resources;
import info.zenromex.theotown.resources.Settings;
import info.zenromex.theotown.resources.SoundPlayer;
import info.zenromex.theotown.resources.SoundType;
import info.zenromex.theotown.scripting.LuaTableSerializer;
import info.zenromex.theotown.scripting.ManagedLibrary;
import info.zenromex.theotown.scripting.ScriptingEnvironment;
import info.zenromex.theotown.scripting.SimpleLuaLibrary;
import info.zenromex.theotown.stages.commandhandler.LuaHandler;
import info.zenromex.theotown.util.DraftLocalizer;

import io.fenvatix.stapel2d.gamestack.Stapel2DGameContext;
import io.fenvatix.stapel2d.util.json.JSONException;
import io.fenvatix.stapel2d.util.json.JSONObject;

import org.luaj.vm2.Globals;
import org.luaj.vm2.LuaFunction;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.lib.OneArgFunction;
import org.luaj.vm2.lib.TwoArgFunction;
import org.luaj.vm2.lib.ZeroArgFunction;
import org.luaj.vm2.lib.jse.CoerceLuaToJava;
import org.luaj.vm2.lib.jse.LuajavaLib;

public class TheoTownLibrary extends ManagedLibrary implements SimpleLuaLibrary.LibraryInjector {
	private Stapel2DGameContext context;
	/**
	 * Built with an empty second argument; translate and translateInline both go through it.
	 */
	private DraftLocalizer localizer;

	public TheoTownLibrary(Stapel2DGameContext context) {
		super("libs/TheoTown.lua");
		this.context = context;
		localizer = new DraftLocalizer (context, "");
	}

	@Override
	public void inject(LuaValue lib, Globals globals) {
		lib.set("getDiamonds", new ZeroArgFunction() {
			@Override
			public LuaValue call() {
				return valueOf(GameHandler.getInstance().getDiamonds());
			}
		});
		lib.set("spendDiamonds", new TwoArgFunction() {
			@Override
			public LuaValue call(LuaValue luaAmount, LuaValue luaVisible) {
				// toint gives 0 for non-numbers, so such calls take the spending branch with
				// amount 0.
				int amount = luaAmount.toint();
				boolean visible = luaVisible.optboolean(false);
				// With 500 diamonds, 200 is spent and returns true. 600 returns false, and so does
				// 10000 because the cap excludes it. -50 adds 50 only for privileged scripts,
				// passing visible to earnDiamonds. Premium builds always return false.
				if (!TheoTown.PREMIUM) {
					if (amount >= 0 && amount < 10000 && amount <= GameHandler.getInstance().getDiamonds()) {
						GameHandler.getInstance().spendDiamonds(amount);
						return valueOf (true);
					} else if (amount < 0 && ScriptingEnvironment.getInstance().isPrivileged()) {
						GameHandler.getInstance().earnDiamonds(-amount, visible);
						return valueOf (true);
					} else
						return valueOf (false); // fail if cheating or not enough diamonds
				} else
					return valueOf (false);
			}
		});
		lib.set("getStorage", new ZeroArgFunction() {
			@Override
			public LuaValue call() {
				return GlobalTransitionVariables.getInstance().getLuaStorage();
			}
		});
		lib.set("getFileStorage", new ZeroArgFunction() {
			@Override
			public LuaValue call() {
				return GlobalTransitionVariables.getInstance().getLuaFileStorage();
			}
		});
		lib.set("registerCommand", new TwoArgFunction() {
			@Override
			public LuaValue call(LuaValue arg1, LuaValue arg2) {
				// Two call forms, both tied to currentScript: (id, handler) registers a command by
				// name, and (condition, exec) registers a pair of functions. Any other first
				// argument is ignored and nil is returned.
				if (arg1.isstring()) {
					String id = arg1.checkjstring();
					LuaFunction handler = arg2.checkfunction();
					LuaHandler.registerLuaCommand(id, handler, ScriptingEnvironment.getInstance().currentScript);
				} else if (arg1.isfunction()) {
					LuaFunction condition = arg1.checkfunction();
					LuaFunction exec = arg2.checkfunction();
					LuaHandler.registerLuaCommand(condition, exec, ScriptingEnvironment.getInstance().currentScript);
				}
				return NIL;
			}
		});
		lib.set("getExperiment", new OneArgFunction() {
			@Override
			public LuaValue call(LuaValue luaName) {
				String name = luaName.checkjstring();
				return valueOf(ExperimentManager.getInstance().getValue(name));
			}
		});
		lib.set("setExperiment", new TwoArgFunction() {
			@Override
			public LuaValue call(LuaValue luaName, LuaValue luaValue) {
				String name = luaName.checkjstring();
				int value = luaValue.checkint();
				ExperimentManager.getInstance().setValue(name, value);
				return NIL;
			}
		});
		lib.set("translate", new OneArgFunction() {
			@Override
			public LuaValue call(LuaValue luaId) {
				String id = luaId.checkjstring();
				// The id in angle brackets is the fallback, so 'foo' gives '<foo>' when the
				// localizer has no entry for it.
				String def = "<" + id + ">";
				return valueOf(localizer.localizeKey(id, def));
			}
		});
		lib.set("translateInline", new OneArgFunction() {
			@Override
			public LuaValue call(LuaValue luaId) {
				String id = luaId.checkjstring();
				return valueOf(localizer.localizePacked(id));
			}
		});
		lib.set("playSound", new TwoArgFunction() {
			@Override
			public LuaValue call(LuaValue luaSound, LuaValue luaVolume) {
				// Volume defaults to 1.0 when omitted.
				float volume = (float) luaVolume.optdouble(1.0);
				// An integer is a raw sound id. Anything else is resolved as a sound draft, and
				// the draft's own volume multiplies the requested one, so 0.5 with a draft volume
				// of 0.8 plays at 0.4. Drafts that can't be resolved play nothing.
				if (luaSound.isint()) {
					int id = luaSound.checkint();
					SoundPlayer.getInstance().play(id, SoundType.UI, volume, volume, false, 1.0f);
				} else {
					SoundDraft draft = resolveDraft(luaSound, SoundDraft.class);
					if (draft != null)
						SoundPlayer.getInstance().play(draft.sound, SoundType.UI, volume * draft.volume, volume * draft.volume, false, 1.0f);
				}
				return NIL;
			}
		});
		lib.set("getId", new ZeroArgFunction() {
			@Override
			public LuaValue call() {
				return valueOf(TheoTown.analytics.getNumId());
			}
		});
		lib.set("getConfig", new OneArgFunction() {
			@Override
			public LuaValue call(LuaValue luaName) {
				String name = luaName.checkjstring();
				// A parse failure is printed and an empty table is returned, so even a failure
				// yields a table.
				JSONObject object = Resources.getSpecificConfig(name);
				try {
					return LuaTableSerializer.deserialize(object);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				return tableOf();
			}
		});
		lib.set("getPlayTime", new ZeroArgFunction() {
			@Override
			public LuaValue call() {
				return valueOf(Settings.playTimeSeconds);
			}
		});

		// call on a LuajavaLib goes through invoke, so forcing opcode 1 there makes every call
		// bind the named class. Classes load through the context class loader, as in
		// RuntimeLibrary.
		LuajavaLib luajavaLib = new LuajavaLib() {
			@Override
			@SuppressWarnings({ "rawtypes" })
			protected Class classForName(String s) throws ClassNotFoundException {
				return Class.forName(s, true, Thread.currentThread().getContextClassLoader());
			}

			@Override
			public Varargs invoke(Varargs args) {
				opcode = 1; // bind the class named by the argument
				return super.invoke(args);
			}
		};
		// Each binding gives scripts access to that class's static members.
		lib.set("RESOURCES", luajavaLib.call(LuaValue.valueOf(Resources.class.getName())));
		lib.set("SETTINGS", luajavaLib.call(LuaValue.valueOf(Settings.class.getName())));
		lib.set("CONSTANTS", luajavaLib.call(LuaValue.valueOf(Constants.class.getName())));
	}

	/**
	 * Tables are treated as wrappers whose orig field holds the draft, and strings are looked up
	 * as draft ids of the requested type. Any other value gives null, which callers must check.
	 */
	private <T extends Draft> T resolveDraft (LuaValue luaDraft, Class<T> type) {
		if (luaDraft.istable()) {
			return (T) CoerceLuaToJava.coerce(luaDraft.get("orig"), type);
		} else if (luaDraft.isstring()) {
			return Drafts.get(luaDraft.checkjstring(), type);
		} else
			return null;
	}
}
