/*
 * Exposes tile-level city queries and building controls to Lua scripts, registering Java callbacks
 * on a Lua library table. The constructor caches the influence and date components so each
 * callback reads them without looking them up again; only the fire callback fetches its component
 * per call. Callbacks take tile coordinates, look up the building on that tile, and act on it.
 * Animation spots and frames are 1-based on the Lua side and 0-based in Java, so every animation
 * callback converts in both directions. Drafts can be passed either as tables or as id strings.
 */
package info.zenromex.theotown.scripting.libraries;

import info.zenromex.theotown.components.DefaultCatastrophe;
import info.zenromex.theotown.components.DefaultDate;
import info.zenromex.theotown.components.DefaultInfluence;
import info.zenromex.theotown.components.disaster.FireDisaster;
import info.zenromex.theotown.draft.Draft;
import info.zenromex.theotown.draft.UpgradeDraft;
import info.zenromex.theotown.map.City;
import info.zenromex.theotown.map.Tile;
import info.zenromex.theotown.map.objects.Building;
import info.zenromex.theotown.resources.Drafts;
import info.zenromex.theotown.scripting.ManagedLibrary;
import info.zenromex.theotown.scripting.SimpleLuaLibrary;

import org.luaj.vm2.Globals;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.lib.ThreeArgFunction;
import org.luaj.vm2.lib.TwoArgFunction;
import org.luaj.vm2.lib.VarArgFunction;
import org.luaj.vm2.lib.jse.CoerceJavaToLua;
import org.luaj.vm2.lib.jse.CoerceLuaToJava;

public class TileLibrary extends ManagedLibrary implements SimpleLuaLibrary.LibraryInjector {
	private City city;
	private DefaultInfluence influence;
	private DefaultDate date;

	/**
	 * Components are read once here, so the city must already have its influence and date
	 * components when this library is constructed.
	 */
	public TileLibrary(City city) {
		super("libs/Tile.lua");

		this.city = city;
		// Component ids: 2 = influence, 1 = date
		influence = (DefaultInfluence) city.getComponent(2);
		date = (DefaultDate) city.getComponent(1);
	}

	@Override
	public void inject(LuaValue lib, Globals globals) {		
		// Invokes the Lua-side init function as a method, lib:init(city), with the city wrapped as
		// Lua userdata; lib must already hold an init entry at this point.
		lib.method("init", CoerceJavaToLua.coerce(city));

		lib.set("getInfluence", new ThreeArgFunction() {
			@Override
			public LuaValue call(LuaValue infTypeV, LuaValue xV, LuaValue yV) {
				// Lua passes the influence type first, but the Java call below takes it last,
				// after x and y.
				int infType = infTypeV.checkint();
				int x = xV.checkint();
				int y = yV.checkint();

				return valueOf(influence.getInfluence(x, y, infType));
			}	
		});

		lib.set("hasBuildingUpgrade", new ThreeArgFunction() {
			@Override
			public LuaValue call(LuaValue draftV, LuaValue xV, LuaValue yV) {
				// Yields null for an unknown id or a non-table, non-string argument; the callback
				// then answers false instead of raising a Lua error.
				UpgradeDraft upgradeDraft = resolveDraft(draftV, UpgradeDraft.class);
				int x = xV.checkint();
				int y = yV.checkint();

				Tile tile = city.getTile(x, y);
				Building building = tile.building;

				// False for an empty tile, an unresolved draft, or a building without that
				// upgrade.
				return valueOf(building != null && upgradeDraft != null && building.hasUpgrade(upgradeDraft));
			}	
		});

		lib.set("extinguishBurningBuilding", new TwoArgFunction() {
			@Override
			public LuaValue call(LuaValue xV, LuaValue yV) {
				int x = xV.checkint();
				int y = yV.checkint();

				Tile tile = city.getTile(x, y);
				Building building = tile.building;

				// Only a building that is currently burning is touched; the return value tells the
				// script whether a fire was actually removed.
				if (building != null && building.isBurning()) {
					// Component id 6 = catastrophe
					((DefaultCatastrophe) city.getComponent(6))
							.getDisaster(FireDisaster.class).removeFire(building);

					return valueOf(true);
				} else
					return valueOf(false);
			}	
		});

		lib.set("pauseBuildingAnimation", new ThreeArgFunction() {
			@Override
			public LuaValue call(LuaValue xV, LuaValue yV, LuaValue spotV) {
				int x = xV.checkint();
				int y = yV.checkint();
				// Lua indices are 1-based
				int spot = spotV.optint(1) - 1;
				// The current animation time is passed along so the building can pause at its
				// present frame.
				int time = date.getAnimationTime();

				if (city.isValid(x, y)) {
					Building building = city.getTile(x, y).building;

					if (building != null) {
						building.setAnimationFrameSpeed(spot, 0, time);
						// Reports the frame it paused on, converted to 1-based: internal frame 0
						// is returned as 1.
						return valueOf(building.activeAnimationSpotFrame(time, spot) + 1);
					}
				}

				// NIL, not false, signals an out-of-range coordinate or an empty tile.
				return NIL;
			}	
		});

		lib.set("resumeBuildingAnimation", new VarArgFunction() {
			@Override
			public LuaValue invoke(Varargs args) {
				int x = args.arg(1).checkint();
				int y = args.arg(2).checkint();
				// With spot omitted, optint gives 1 and spot becomes 0; with speed omitted, it
				// defaults to 1.
				int spot = args.arg(3).optint(1) - 1;
				float speed = (float) args.arg(4).optdouble(1);
				int time = date.getAnimationTime();

				if (city.isValid(x, y)) {
					Building building = city.getTile(x, y).building;
					if (building != null) {
						building.setAnimationFrameSpeed(spot, speed, time);
						return valueOf(building.activeAnimationSpotFrame(time, spot) + 1);
					}
				}

				return NIL;
			}	
		});

		lib.set("setBuildingAnimationFrame", new VarArgFunction() {
			@Override
			public Varargs invoke(Varargs args) {
				int x = args.arg(1).checkint();
				int y = args.arg(2).checkint();
				// Frame is required and converted to 0-based, so a script asking for frame 3 sets
				// offset 2.
				int frame = args.arg(3).checkint() - 1;
				int spot = args.arg(4).optint(1) - 1;
				int time = date.getAnimationTime();

				if (city.isValid(x, y)) {
					Building building = city.getTile(x, y).building;
					if (building != null) {
						building.setAnimationFrameOffset(spot, frame, time);
						// Success returns true, while failure falls through to NIL rather than
						// false.
						return valueOf(true);
					}
				}

				return NIL;
			}	
		});

		lib.set("getBuildingAnimationFrame", new ThreeArgFunction() {
			@Override
			public LuaValue call(LuaValue xV, LuaValue yV, LuaValue spotV) {
				int x = xV.checkint();
				int y = yV.checkint();
				int spot = spotV.optint(1) - 1;
				int time = date.getAnimationTime();

				if (city.isValid(x, y)) {
					Building building = city.getTile(x, y).building;

					if (building != null)
						return valueOf(building.activeAnimationSpotFrame(time, spot) + 1);
				}

				return NIL;
			}	
		});

		lib.set("isBuildingAnimationPaused", new ThreeArgFunction() {
			@Override
			public LuaValue call(LuaValue xV, LuaValue yV, LuaValue spotV) {
				int x = xV.checkint();
				int y = yV.checkint();
				int spot = spotV.optint(1) - 1;

				if (city.isValid(x, y)) {
					Building building = city.getTile(x, y).building;

					if (building != null)
						return valueOf(building.getAnimationFrameSpeed(spot) == 0);
				}

				return NIL;
			}	
		});
	}

	// Accepts either a draft table (using its "orig" field) or a draft id string
	private <T extends Draft> T resolveDraft(LuaValue value, Class<T> type) {
		// A table is read through its "orig" field and coerced to the requested draft type; a
		// string is looked up by id in Drafts.
		if (value.istable())
			return (T) CoerceLuaToJava.coerce(value.get("orig"), type);
		else if (value.isstring())
			return Drafts.get(value.checkjstring(), type);
		else
			return null;
	}
}
