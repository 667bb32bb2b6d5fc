/*
 * Maps a draft to the selectable that represents it in the menu, or to null when it should not
 * appear. Each draft kind gets its own selectable type; tool drafts are told apart by id. Category
 * drafts are resolved recursively into a SelectableCategory of their resolvable children. Hidden
 * drafts, template drafts, tool drafts with no known id or behaviour, and unsupported draft kinds
 * all yield null, the last with a logged error.
 */
package info.zenromex.theotown.ui.selectable;

import com.badlogic.gdx.Gdx;

import info.zenromex.theotown.components.disaster.BlizzardDisaster;
import info.zenromex.theotown.components.disaster.EarthQuakeDisaster;
import info.zenromex.theotown.components.disaster.FireDisaster;
import info.zenromex.theotown.components.disaster.FloodingDisaster;
import info.zenromex.theotown.components.disaster.GreenSlimeDisaster;
import info.zenromex.theotown.components.disaster.IllnessDisaster;
import info.zenromex.theotown.components.disaster.MeteoriteDisaster;
import info.zenromex.theotown.components.disaster.NukeDisaster;
import info.zenromex.theotown.components.disaster.PinkSlimeDisaster;
import info.zenromex.theotown.components.disaster.RiotDisaster;
import info.zenromex.theotown.components.disaster.TornadoDisaster;
import info.zenromex.theotown.components.disaster.UfoDisaster;
import info.zenromex.theotown.draft.BuildingDraft;
import info.zenromex.theotown.draft.BuildingType;
import info.zenromex.theotown.draft.BusStopDraft;
import info.zenromex.theotown.draft.CategoryDraft;
import info.zenromex.theotown.draft.Draft;
import info.zenromex.theotown.draft.GroundDraft;
import info.zenromex.theotown.draft.PipeDraft;
import info.zenromex.theotown.draft.RailDraft;
import info.zenromex.theotown.draft.RoadDecorationDraft;
import info.zenromex.theotown.draft.RoadDraft;
import info.zenromex.theotown.draft.TemplateDraft;
import info.zenromex.theotown.draft.ToolDraft;
import info.zenromex.theotown.draft.TreeDraft;
import info.zenromex.theotown.draft.WireDraft;
import info.zenromex.theotown.draft.ZoneDraft;
import info.zenromex.theotown.map.City;
import info.zenromex.theotown.ui.Selectable;

public class SelectableResolver {

    /**
     * Passed into every selectable created here.
     */
    private City city;

    public SelectableResolver(City city) {
        this.city = city;
    }

    /**
     * Callers must handle null, which means the draft has no selectable.
     */
    public Selectable resolve(Draft draft) {
        // Checked before any type test, so a hidden draft is dropped whatever its kind, and a
        // hidden category drops its whole subtree.
        if (draft.hidden)
            return null;

        if (draft instanceof BuildingDraft) {
            BuildingDraft buildingDraft = (BuildingDraft) draft;
            // RCI buildings except DECORATION get SelectableRawBuildingDraft, which lists level,
            // habitants, workers and size; every other building type, decorations included, uses
            // SelectableBuildingDraft.
            if (buildingDraft.buildingType.isRCI() && buildingDraft.buildingType != BuildingType.DECORATION)
                return new SelectableRawBuildingDraft(city, buildingDraft);
            else
                return new SelectableBuildingDraft(city, buildingDraft);
        }

        else if (draft instanceof RoadDraft)
            return new SelectableRoadDraft(city, (RoadDraft) draft);

        else if (draft instanceof RoadDecorationDraft)
            return new SelectableRoadDecorationDraft(city, (RoadDecorationDraft) draft);

        else if (draft instanceof WireDraft)
            return new SelectableWireDraft(city, (WireDraft) draft);

        else if (draft instanceof PipeDraft)
            return new SelectablePipeDraft(city, (PipeDraft) draft);

        else if (draft instanceof RailDraft)
            return new SelectableRailDraft(city, (RailDraft) draft);

        else if (draft instanceof ZoneDraft)
            return new SelectableZone(city, (ZoneDraft) draft);

        else if (draft instanceof TreeDraft)
            return new SelectableTreeDraft(city, (TreeDraft) draft);

        else if (draft instanceof GroundDraft)
            return new SelectableTerrain(city, (GroundDraft) draft);

        else if (draft instanceof BusStopDraft)
            return new SelectableBusStopDraft(city, (BusStopDraft) draft);

        else if (draft instanceof ToolDraft) {
            ToolDraft toolDraft = (ToolDraft) draft;
            // Tool drafts with one of the ids below get a dedicated selectable; Java's string
            // switch compares with equals, so ids must match exactly, including case.
            switch (draft.id) {
                case "$tool_terrain_land00":
                    // Land and water terrain tools share SelectableTerrain and differ only by the
                    // boolean flag, false for land and true for water.
                    return new SelectableTerrain(city, false);
                case "$tool_terrain_water00":
                    return new SelectableTerrain(city, true);
                case "$tool_terrain_increase00":
                case "$tool_terrain_lower00":
                case "$tool_terrain_platform00":
                    // Raising, lowering and platform tools all share SelectableTerrainTool, which
                    // receives the draft.
                    return new SelectableTerrainTool(city, toolDraft);
                case "$tool_label00":
                    return new SelectableSign(city);
                case "$tool_disaster_fire00":
                    // Each disaster id is paired with its disaster class, passed along with the
                    // tool draft.
                    return new SelectableDisaster(city, toolDraft, FireDisaster.class);
                case "$tool_disaster_meteorite00":
                    return new SelectableDisaster(city, toolDraft, MeteoriteDisaster.class);
                case "$tool_disaster_earthquake00":
                    return new SelectableDisaster(city, toolDraft, EarthQuakeDisaster.class);
                case "$tool_disaster_tornado00":
                    return new SelectableDisaster(city, toolDraft, TornadoDisaster.class);
                case "$tool_disaster_nuke00":
                    return new SelectableDisaster(city, toolDraft, NukeDisaster.class);
                case "$tool_disaster_flooding00":
                    return new SelectableDisaster(city, toolDraft, FloodingDisaster.class);
                case "$tool_disaster_riot00":
                    return new SelectableDisaster(city, toolDraft, RiotDisaster.class);
                case "$tool_disaster_ufo00":
                    return new SelectableDisaster(city, toolDraft, UfoDisaster.class);
                case "$tool_disaster_illness00":
                    return new SelectableDisaster(city, toolDraft, IllnessDisaster.class);
                case "$tool_disaster_green_slime00":
                    return new SelectableDisaster(city, toolDraft, GreenSlimeDisaster.class);
                case "$tool_disaster_pink_slime00":
                    return new SelectableDisaster(city, toolDraft, PinkSlimeDisaster.class);
                case "$tool_disaster_blizzard00":
                    return new SelectableDisaster(city, toolDraft, BlizzardDisaster.class);
                case "$tool_movebuilding00":
                    // This is the same id that SelectableMoveBuilding loads its draft by; the
                    // draft passed in is not used here.
                    return new SelectableMoveBuilding(city);
                default:
                    // Any other tool draft becomes selectable only when it has click transitions
                    // or at least one Lua script, and then goes through SelectableGenericTool;
                    // otherwise it is left out of the menu.
                    if (toolDraft.onClickTransitions != null || !toolDraft.luaScripts.isEmpty())
                        return new SelectableGenericTool(city, toolDraft);
                    return null;
            }
        }

        else if (draft instanceof CategoryDraft) {
            CategoryDraft categoryDraft = (CategoryDraft) draft;
            SelectableCategory category = new SelectableCategory(city, categoryDraft);
            // Children go through resolve again, so nested categories resolve to any depth, and
            // null results such as hidden or template drafts are simply not added.
            for (Draft c : categoryDraft.children) {
                Selectable selectable = resolve(c);
                if (selectable != null)
                    category.addChild(selectable);
            }
            // A category is returned even when none of its children resolved.
            return category;
        }

        else if (draft instanceof TemplateDraft) {
            // Templates are dropped without logging, unlike the unknown kinds below.
            return null;
        }

        else
            Gdx.app.error("SelectableResolver", "May not resolve draft " + draft.id + " of type " + draft.getClass().getName());

        return null;
    }
}
