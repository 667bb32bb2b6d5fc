/*
 * Lets Lua scripts check, price and perform city edits on one City: buildings, upgrades, roads,
 * trees, road decorations, ground type, terrain height and removal. The constructor creates a
 * CityModifier and takes component 0 as the budget. inject first calls the Lua init method with
 * the city and the modifier, then registers the Java functions on the library table. Drafts arrive
 * either as a Lua table holding the Java draft under "orig" or as a draft id string, and
 * resolveDraft turns both into the expected type. The road functions share the modifier's single
 * RoadBuilder, which prepareRoadBuilder configures on each call.
 */
package info.zenromex.theotown.scripting.libraries;

import info.zenromex.theotown.components.DefaultBudget;
import info.zenromex.theotown.components.DefaultDate;
import info.zenromex.theotown.draft.BuildingDraft;
import info.zenromex.theotown.draft.Draft;
import info.zenromex.theotown.draft.GroundDraft;
import info.zenromex.theotown.draft.RoadDecorationDraft;
import info.zenromex.theotown.draft.RoadDraft;
import info.zenromex.theotown.draft.TreeDraft;
import info.zenromex.theotown.draft.UpgradeDraft;
import info.zenromex.theotown.map.City;
import info.zenromex.theotown.map.Tile;
import info.zenromex.theotown.map.modifier.CityModifier;
import info.zenromex.theotown.map.modifier.RoadBuilder;
import info.zenromex.theotown.map.objects.Building;
import info.zenromex.theotown.map.objects.Road;
import info.zenromex.theotown.map.objects.Tree;
import info.zenromex.theotown.resources.Drafts;
import info.zenromex.theotown.resources.Resources;
import info.zenromex.theotown.scripting.ManagedLibrary;
import info.zenromex.theotown.scripting.ScriptingEnvironment;
import info.zenromex.theotown.scripting.SimpleLuaLibrary;

import org.luaj.vm2.Globals;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.lib.ThreeArgFunction;
import org.luaj.vm2.lib.TwoArgFunction;
import org.luaj.vm2.lib.VarArgFunction;
import org.luaj.vm2.lib.jse.CoerceJavaToLua;
import org.luaj.vm2.lib.jse.CoerceLuaToJava;

public class BuilderLibrary extends ManagedLibrary implements SimpleLuaLibrary.LibraryInjector {
    // Components
    private City city;
    private CityModifier modifier;
    private DefaultBudget budget;

    public BuilderLibrary(City city) {
        super("libs/Builder.lua");
        this.city = city;
        this.modifier = new CityModifier(city);
        // Component 0 is cast to DefaultBudget, so the city must hold a DefaultBudget at that
        // index or construction fails with a ClassCastException.
        budget = (DefaultBudget) city.getComponent(0);
    }

    @Override
    public void inject(LuaValue lib, Globals globals) {
        // lib.method passes lib as self, so the Lua side receives the coerced city and modifier
        // before any function below is registered.
        lib.method("init", CoerceJavaToLua.coerce(city), CoerceJavaToLua.coerce(modifier));

        // isBuildingBuildable
        // Params: draft, x, y
        lib.set("isBuildingBuildable", new ThreeArgFunction() {
            @Override
            public LuaValue call(LuaValue luaDraft, LuaValue luaX, LuaValue luaY) {
                BuildingDraft draft = resolveDraft(luaDraft, BuildingDraft.class);
                // checkint raises a Lua argument error for a non-numeric coordinate, so bad input
                // fails before isBuildable is called.
                int x = luaX.checkint();
                int y = luaY.checkint();
                return valueOf(modifier.isBuildable(draft, x, y));
            }
        });

        lib.set("getBuildingPrice", new ThreeArgFunction() {
            @Override
            public LuaValue call(LuaValue luaDraft, LuaValue luaX, LuaValue luaY) {
                BuildingDraft draft = resolveDraft(luaDraft, BuildingDraft.class);
                // The coordinates are read by the signature but not used for the price. An
                // unresolved draft gives nil.
                if (draft != null)
                    return valueOf(budget.getPrice(draft, 1));
                return NIL;
            }
        });

        lib.set("buildBuilding", new VarArgFunction() {
            @Override
            public Varargs invoke(Varargs varargs) {
                BuildingDraft draft = resolveDraft(varargs.arg(1), BuildingDraft.class);
                int x = varargs.arg(2).checkint();
                int y = varargs.arg(3).checkint();

                // The spot must be buildable, and a draft marked final also needs a privileged
                // environment. Otherwise false is returned and nothing is built.
                if (modifier.isBuildable(draft, x, y) && (!draft.isFinal || ScriptingEnvironment.getInstance().isPrivileged())) {
                    int frame = -1;
                    // Without a fourth argument the frame stays -1; a non-numeric fourth argument
                    // raises a Lua error.
                    if (varargs.narg() >= 4)
                        frame = varargs.arg(4).checkint();
                    modifier.build(draft, x, y, frame);
                    return valueOf(true);
                } else
                    return valueOf(false);
            }
        });

        // FinishBuilding
        lib.set("finishBuilding", new TwoArgFunction() {
            @Override
            public LuaValue call(LuaValue luaX, LuaValue luaY) {
                // The privilege check runs first, before the coordinates are read or the city is
                // touched.
                ScriptingEnvironment.getInstance().assertPrivileged();
                int x = luaX.checkint();
                int y = luaY.checkint();
                // Invalid coordinates or a tile without a building make this return nil without
                // any change. A fresh CityModifier is used here instead of the shared field.
                if (city.isValid(x, y)) {
                    Tile tile = city.getTile(x, y);
                    Building building = tile.building;
                    if (building != null)
                        new CityModifier(city).finishBuilding(building);
                }
                return NIL;
            }
        });

        // GetBuildingUpgradePrice
        lib.set("getBuildingUpgradePrice", new ThreeArgFunction() {
            @Override
            public LuaValue call(LuaValue luaDraft, LuaValue luaX, LuaValue luaY) {
                UpgradeDraft draft = resolveDraft(luaDraft, UpgradeDraft.class);
                int x = luaX.checkint();
                int y = luaY.checkint();
                final Tile tile = city.getTile(x, y);
                final Building building = tile.building;
                // The price is the upgrade's own price field. It is returned when the tile has no
                // building or the building lacks this upgrade, and nil when the building already
                // has it or the draft did not resolve.
                if (draft != null && (building == null || !building.hasUpgrade(draft)))
                    return valueOf(draft.price);
                else
                    return NIL;
            }
        });

        // BuildBuildingUpgrade
        lib.set("buildBuildingUpgrade", new ThreeArgFunction() {
            @Override
            public LuaValue call(LuaValue luaDraft, LuaValue luaX, LuaValue luaY) {
                UpgradeDraft draft = resolveDraft(luaDraft, UpgradeDraft.class);
                int x = luaX.checkint();
                int y = luaY.checkint();
                final Tile tile = city.getTile(x, y);
                final Building building = tile.building;
                // The upgrade is stamped with the absolute day from component 1, cast to
                // DefaultDate. If the tile has no building, the upgrade is already present or the
                // draft is unresolved, nothing happens.
                if (building != null && !building.hasUpgrade(draft) && draft != null)
                    building.appendUpgrade(draft, ((DefaultDate) city.getComponent(1)).getAbsoluteDay());
                return NIL;
            }
        });

        // RemoveBuildingUpgrade
        lib.set("removeBuildingUpgrade", new ThreeArgFunction() {
            @Override
            public LuaValue call(LuaValue luaDraft, LuaValue luaX, LuaValue luaY) {
                UpgradeDraft draft = resolveDraft(luaDraft, UpgradeDraft.class);
                int x = luaX.checkint();
                int y = luaY.checkint();
                final Tile tile = city.getTile(x, y);
                final Building building = tile.building;
                // Removal mirrors building: it happens only when the tile's building currently has
                // this upgrade.
                if (building != null && building.hasUpgrade(draft) && draft != null)
                    building.removeUpgrade(draft);
                return NIL;
            }
        });

        // isRoadBuildable
        // Params: draft, x0, y0, x1, y1, optional: level0, level1, bridge
        lib.set("isRoadBuildable", new VarArgFunction() {
            @Override
            public Varargs invoke(Varargs varargs) {
                // Arguments follow prepareRoadBuilder: draft, x0, y0, x1, y1, then optional
                // level0, level1 and bridge.
                RoadBuilder roadBuilder = prepareRoadBuilder(varargs);

                final boolean result = roadBuilder != null ? roadBuilder.isBuildable() : false;

                // Unlock builder
                if (roadBuilder != null)
                    roadBuilder.setDraft(null);

                return valueOf(result);
            }
        });

        // getRoadPrice
        lib.set("getRoadPrice", new VarArgFunction() {
            @Override
            public Varargs invoke(Varargs varargs) {
                RoadBuilder roadBuilder = prepareRoadBuilder(varargs);
                // A price is reported only for a buildable line; otherwise the result is nil.
                if (roadBuilder != null && roadBuilder.isBuildable())
                    return valueOf(roadBuilder.getPrice());
                return NIL;
            }
        });

        lib.set("buildRoad", new VarArgFunction() {
            @Override
            public Varargs invoke(Varargs varargs) {
                RoadBuilder roadBuilder = prepareRoadBuilder(varargs);

                if (roadBuilder != null) {
                    // isBuildable is checked immediately before build, so a line that cannot be
                    // built returns false and leaves the city unchanged.
                    boolean buildable = roadBuilder.isBuildable();
                    if (buildable)
                        roadBuilder.build();

                    // Unlock builder
                    roadBuilder.setDraft(null);

                    return valueOf(buildable);
                }
                return valueOf(false);
            }
        });

        // isTreeBuildable
        // Params: draft, x, y
        lib.set("isTreeBuildable", new VarArgFunction() {
            public Varargs invoke(Varargs varargs) {
                TreeDraft draft = resolveDraft(varargs.arg(1), TreeDraft.class);
                // varargs.checkint(2) reads argument 2 and raises a Lua error if it is not a
                // number.
                int x = varargs.checkint(2);
                int y = varargs.checkint(3);
                return valueOf(modifier.isBuildable(draft, x, y));
            }
        });

        // getTreePrice
        lib.set("getTreePrice", new VarArgFunction() {
            public Varargs invoke(Varargs varargs) {
                TreeDraft draft = resolveDraft(varargs.arg(1), TreeDraft.class);
                if (draft != null)
                    return valueOf(budget.getPrice(draft));
                return NIL;
            }
        });

        // buildTree
        // Params: draft, x, y, frame
        lib.set("buildTree", new VarArgFunction() {
            public Varargs onInvoke(Varargs varargs) {
                TreeDraft draft = resolveDraft(varargs.arg(1), TreeDraft.class);
                int x = varargs.checkint(2);
                int y = varargs.checkint(3);
                // A missing fourth argument gives -1, which keeps the frame that build chose. Any
                // value of 0 or more overrides it; for example, 2 sets frame 2.
                int frame = varargs.optint(4, -1);
                if (modifier.isBuildable(draft, x, y)) {
                    Tree tree = modifier.build(draft, x, y);
                    if (frame >= 0)
                        tree.setFrame(frame);
                    return valueOf(true);
                } else {
                    return valueOf(false);
                }
            }
        });

        // isRoadDecoBuildable
        // Params: draft, x, y, level (default 0)
        lib.set("isRoadDecoBuildable", new VarArgFunction() {
            public Varargs invoke(Varargs varargs) {
                RoadDecorationDraft draft = resolveDraft(varargs.arg(1), RoadDecorationDraft.class);
                int x = varargs.checkint(2);
                int y = varargs.checkint(3);
                // level picks which road on the tile is used and defaults to 0. Invalid
                // coordinates or no road at that level give false.
                int level = varargs.optint(4, 0);
                if (city.isValid(x, y)) {
                    Tile tile = city.getTile(x, y);
                    Road road = tile.getRoad(level);
                    return valueOf(road != null && modifier.isRoadDecorationBuildable(draft, road));
                }
                return valueOf(false);
            }
        });

        // getRoadDecoPrice
        lib.set("getRoadDecoPrice", new VarArgFunction() {
            public Varargs invoke(Varargs varargs) {
                RoadDecorationDraft draft = resolveDraft(varargs.arg(1), RoadDecorationDraft.class);
                // The road decoration price comes straight from the draft's price field, not from
                // the budget.
                if (draft != null)
                    return valueOf(draft.price);
                return NIL;
            }
        });

        // buildRoadDeco
        // Params: draft, x, y, level (default 0)
        lib.set("buildRoadDeco", new VarArgFunction() {
            public Varargs invoke(Varargs varargs) {
                RoadDecorationDraft draft = resolveDraft(varargs.arg(1), RoadDecorationDraft.class);
                int x = varargs.checkint(2);
                int y = varargs.checkint(3);
                int level = varargs.optint(4, 0);
                if (city.isValid(x, y)) {
                    Tile tile = city.getTile(x, y);
                    Road road = tile.getRoad(level);
                    // Both conditions are rechecked here, so building a decoration behaves like
                    // isRoadDecoBuildable followed by buildRoadDecoration.
                    if (road != null && modifier.isRoadDecorationBuildable(draft, road)) {
                        modifier.buildRoadDecoration(draft, road);
                        return valueOf(true);
                    }
                }
                return valueOf(false);
            }
        });

        // isGroundBuildable
        // Params: draft/terrain, x, y
        lib.set("isGroundBuildable", new ThreeArgFunction() {
            public LuaValue call(LuaValue arg1, LuaValue arg2, LuaValue arg3) {
                GroundDraft draft = resolveDraft(arg1, GroundDraft.class);
                int x = arg2.checkint();
                int y = arg3.checkint();
                // When no ground draft resolves, the first argument must be a boolean, with true
                // meaning water. Any other value raises a Lua argument error.
                boolean setToWater = draft != null ? draft.isWater : arg1.checkboolean();

                Tile tile = city.getTile(x, y);
                if (tile != null) {
                    // The result is true if the modifier can convert the tile, or if the tile
                    // already has the requested water state. For example, asking for water on a
                    // water tile is true even when conversion is not possible.
                    return valueOf(modifier.isTerrainBuildable(setToWater, x, y) || tile.ground.isWater() == setToWater);
                }
                return valueOf(false);
            }
        });

        // getGroundPrice
        // Params: draft/terrain, x, y
        lib.set("getGroundPrice", new ThreeArgFunction() {
            public LuaValue call(LuaValue arg1, LuaValue arg2, LuaValue arg3) {
                GroundDraft draft = resolveDraft(arg1, GroundDraft.class);
                int x = arg2.checkint();
                int y = arg3.checkint();
                boolean setToWater = draft != null ? draft.isWater : arg1.checkboolean();

                Tile tile = city.getTile(x, y);
                if (tile == null || !(modifier.isTerrainBuildable(setToWater, x, y) || tile.ground.isWater() == setToWater))
                    return NIL;

                // This uses the same buildability test as isGroundBuildable. A plain boolean, or a
                // draft whose water state differs from the tile's current ground, returns 0. Only
                // a draft that matches the current state is priced through getPriceForTerrain.
                if (draft == null || draft.isWater != tile.ground.isWater())
                    return valueOf(0);

                return valueOf(budget.getPriceForTerrain(draft.isWater));
            }
        });

        // buildGround
        // Params: draft/terrain, x, y
        lib.set("buildGround", new ThreeArgFunction() {
            public LuaValue call(LuaValue arg1, LuaValue arg2, LuaValue arg3) {
                GroundDraft draft = resolveDraft(arg1, GroundDraft.class);
                int x = arg2.checkint();
                int y = arg3.checkint();
                boolean setToWater = draft != null ? draft.isWater : arg1.checkboolean();

                Tile tile = city.getTile(x, y);
                if (tile != null) {
                    if (modifier.isTerrainBuildable(setToWater, x, y) || tile.ground.isWater() == setToWater) {
                        // buildTerrain runs even when the tile already matches. Afterwards the
                        // draft and a random frame in [0, frames.length) are applied, but only
                        // when the ground's water state now equals the draft's. A plain boolean
                        // changes only the terrain.
                        modifier.buildTerrain(setToWater, x, y);

                        // Update ground
                        if (draft != null && draft.isWater == tile.ground.isWater()) {
                            tile.ground.setDraft(draft);
                            tile.ground.setFrame(Resources.RND.nextInt(draft.frames.length));
                        }

                        return valueOf(true);
                    }
                }
                return valueOf(false);
            }
        });

        // remove
        lib.set("remove", new TwoArgFunction() {
            public LuaValue call(LuaValue luaX, LuaValue luaY) {
                // The coordinates are passed on unchecked, and the result is always nil.
                modifier.remove(luaX.checkint(), luaY.checkint());
                return NIL;
            }
        });

        // setTerrainHeight
        // Params: x, y, value, optional: orig x, orig y
        lib.set("setTerrainHeight", new VarArgFunction() {
            public Varargs invoke(Varargs varargs) {
                int x = varargs.arg(1).checkint();
                int y = varargs.arg(2).checkint();
                // The height is narrowed to a byte, so values outside -128..127 wrap; for example,
                // 130 becomes -126.
                byte height = (byte) varargs.arg(3).checkint();
                // The 4th parameter is either a boolean or the x of the center
                if (!varargs.arg(4).isnumber())
                    varargs.arg(4).optboolean(false);
                // A nil or boolean fourth argument sets the height at one tile. A number means
                // arguments 4 and 5 form a center that is passed to the five-argument
                // setTerrainHeight.
                if (varargs.arg(4).isnil() || varargs.arg(4).isboolean())
                    modifier.setTerrainHeight(x, y, height);
                else {
                    // Center coordinates
                    int px = varargs.arg(4).checkint();
                    int py = varargs.arg(5).checkint();
                    modifier.setTerrainHeight(x, y, height, px, py);
                }

                return NIL;
            }
        });

    }

    /**
     * Reads the draft and the start and end coordinates from arguments 1 to 5, plus optional
     * levels (default 0) and a bridge flag, into the modifier's shared RoadBuilder, and returns
     * that same instance. With bridge set, the inner levels become 1 and level0 + 1; for example,
     * level0 = 2 gives (1, 3).
     */
    private RoadBuilder prepareRoadBuilder(Varargs varargs) {
        RoadDraft draft = resolveDraft(varargs.arg(1), RoadDraft.class);

        int x0 = varargs.checkint(2);
        int y0 = varargs.checkint(3);
        int x1 = varargs.checkint(4);
        int y1 = varargs.checkint(5);
        int level0 = varargs.optint(6, 0);
        int level1 = varargs.optint(7, 0);
        boolean bridge = varargs.optboolean(8, false);

        RoadBuilder roadBuilder = modifier.getRoadBuilder();
        roadBuilder.setDraft(draft);
        roadBuilder.setLine(x0, y0, x1, y1);
        roadBuilder.setRelativeLevelStartTarget(level0, level1, false);
        if (bridge)
            roadBuilder.setInnerLevels(1, level0 + 1);
        return roadBuilder;
    }

    /**
     * A table is treated as a Lua wrapper whose "orig" field is coerced to the requested type. A
     * string is looked up as a draft id through Drafts.get. Any other value, including nil, gives
     * null.
     */
    private <T extends Draft> T resolveDraft(LuaValue arg, Class<T> type) {
        if (arg.istable()) {
            return (T) CoerceLuaToJava.coerce(arg.get("orig"), type);
        } else if (arg.isstring()) {
            return Drafts.get(arg.checkjstring(), type);
        } else {
            return null;
        }
    }
}
