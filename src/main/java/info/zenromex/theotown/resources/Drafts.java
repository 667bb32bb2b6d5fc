/*
 * Holds the game's loaded drafts in static, publicly writable collections. ALL maps each id to its
 * draft, and the category lists and maps group drafts by kind or purpose. ALL is a HashMap
 * subclass that mirrors its values into a private list, so iterating values() follows the order in
 * which ids were last put, not hash order. Lookups go through ALL by id and runtime type, through
 * TAGGED_DRAFTS by meta tag, or through FEATURES by sku. Every member is static, so all callers
 * share and change the same state.
 */
package info.zenromex.theotown.resources;

import info.zenromex.theotown.draft.BuildingDraft;
import info.zenromex.theotown.draft.BusStopDraft;
import info.zenromex.theotown.draft.CarDraft;
import info.zenromex.theotown.draft.CraneDraft;
import info.zenromex.theotown.draft.Draft;
import info.zenromex.theotown.draft.FeatureDraft;
import info.zenromex.theotown.draft.FilterDraft;
import info.zenromex.theotown.draft.FlyingObjectDraft;
import info.zenromex.theotown.draft.GroundDraft;
import info.zenromex.theotown.draft.PipeDraft;
import info.zenromex.theotown.draft.RailDraft;
import info.zenromex.theotown.draft.RankDraft;
import info.zenromex.theotown.draft.RoadDecorationDraft;
import info.zenromex.theotown.draft.RoadDraft;
import info.zenromex.theotown.draft.ShipDraft;
import info.zenromex.theotown.draft.SiteDraft;
import info.zenromex.theotown.draft.SmokeDraft;
import info.zenromex.theotown.draft.SoundDraft;
import info.zenromex.theotown.draft.ToolDraft;
import info.zenromex.theotown.draft.TrainDraft;
import info.zenromex.theotown.draft.TranslationDraft;
import info.zenromex.theotown.draft.TreeDraft;
import info.zenromex.theotown.draft.WireDraft;
import info.zenromex.theotown.draft.ZoneDraft;
import info.zenromex.theotown.util.BuildingDraftList;
import info.zenromex.theotown.util.SortedList;

import io.fenvatix.stapel2d.util.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Drafts {
    public static Map<String, List<JSONObject>> PATCHES = new HashMap<String, List<JSONObject>>();
    /**
     * Maps each draft id to its draft. The overrides keep an ordered list in step with put and
     * remove, so values() can hand that list out directly.
     */
    public static Map<String, Draft> ALL = new HashMap<String, Draft>() {
        // Holds the same drafts as the map's values, one entry per key, ordered by when each key
        // was last put.
        private final List<Draft> list = new ArrayList<Draft>();
        @Override
        public Draft put(String key, Draft value) {
            // Replacing an existing id first drops the old draft from the list, so the list never
            // holds two drafts for one key. The new draft then goes to the end: put("a",x),
            // put("b",y), put("a",z) leaves the list as [y, z].
            if (containsKey(key)) {
                list.remove(get(key));
            }
            list.add(value);
            return super.put(key, value);
        }
        @Override
        public Draft remove(Object key) {
            // For an id that is not present, get returns null, and the list keeps its contents
            // unless a null value was stored. The map removal then also returns null.
            list.remove(get(key));
            return super.remove(key);
        }
        @Override
        public Collection<Draft> values() {
            // Returns the list itself rather than a view built from the map, so callers see
            // insertion order and later changes made through put and remove.
            return list;
        }
    };
    /**
     * Source list for collectDraftsWithTag. Only drafts placed here are found by tag lookups,
     * whatever ALL contains.
     */
    public static List<Draft> TAGGED_DRAFTS = new ArrayList<Draft>();
    public static List<ZoneDraft> ZONES = new ArrayList<ZoneDraft>();
    public static List<GroundDraft> GROUNDS = new ArrayList<GroundDraft>();
    public static List<GroundDraft> LAND_TILES = new ArrayList<GroundDraft>();
    public static List<GroundDraft> WATER_TILES = new ArrayList<GroundDraft>();
    public static List<TreeDraft> TREES = createDraftList(TreeDraft.class);
    public static List<RoadDraft> ROADS = createDraftList(RoadDraft.class);
    public static List<RoadDecorationDraft> ROAD_DECORATIONS = createDraftList(RoadDecorationDraft.class);
    public static List<BuildingDraft> BUILDINGS = new ArrayList<BuildingDraft>();
    public static List<WireDraft> WIRES = createDraftList(WireDraft.class);
    public static List<PipeDraft> PIPES = createDraftList(PipeDraft.class);
    public static BuildingDraftList RESIDENTIALS = new BuildingDraftList();
    public static BuildingDraftList COMMERCIALS = new BuildingDraftList();
    public static BuildingDraftList INDUSTRIALS = new BuildingDraftList();
    public static BuildingDraftList FARMS = new BuildingDraftList();
    public static BuildingDraftList HARBORS = new BuildingDraftList();
    public static List<BuildingDraft> HARBOR_PIERS = createDraftList(BuildingDraft.class);
    public static List<BuildingDraft> PARKS = createDraftList(BuildingDraft.class);
    public static List<BuildingDraft> SPORTS = createDraftList(BuildingDraft.class);
    public static List<BuildingDraft> PUBLICS = createDraftList(BuildingDraft.class);
    public static List<BuildingDraft> RELIGIONS = createDraftList(BuildingDraft.class);
    public static List<BuildingDraft> AWARDS = createDraftList(BuildingDraft.class);
    public static List<BuildingDraft> ENERGY = createDraftList(BuildingDraft.class);
    public static List<BuildingDraft> WATER = createDraftList(BuildingDraft.class);
    public static List<BuildingDraft> MEDIC = createDraftList(BuildingDraft.class);
    public static List<BuildingDraft> POLICE = createDraftList(BuildingDraft.class);
    public static List<BuildingDraft> SWAT = createDraftList(BuildingDraft.class);
    public static List<BuildingDraft> FIREBRIGADE = createDraftList(BuildingDraft.class);
    public static List<BuildingDraft> EDUCATION = createDraftList(BuildingDraft.class);
    public static List<BuildingDraft> DECORATION = createDraftList(BuildingDraft.class);
    public static List<BuildingDraft> BUOY = createDraftList(BuildingDraft.class);
    public static List<BuildingDraft> RAILWAY_STATION = createDraftList(BuildingDraft.class);
    public static List<BuildingDraft> WASTE_DISPOSAL = createDraftList(BuildingDraft.class);
    public static List<BuildingDraft> BODY_DISPOSAL = createDraftList(BuildingDraft.class);
    public static List<BuildingDraft> MILITARY = createDraftList(BuildingDraft.class);
    public static List<BuildingDraft> AIRPORT = createDraftList(BuildingDraft.class);
    public static List<BuildingDraft> TERRAIN = createDraftList(BuildingDraft.class);
    public static List<BuildingDraft> LANDMARK = createDraftList(BuildingDraft.class);
    public static List<SmokeDraft> SMOKES = new ArrayList<SmokeDraft>();
    public static List<SiteDraft> SITES = new ArrayList<SiteDraft>();
    public static List<CraneDraft> CRANES = new ArrayList<CraneDraft>();
    public static List<CarDraft> CARS = new ArrayList<CarDraft>();
    public static List<ShipDraft> SHIPS = new ArrayList<ShipDraft>();
    public static List<TrainDraft> TRAINS = new ArrayList<TrainDraft>();
    public static List<FlyingObjectDraft> FLYINGS = new ArrayList<FlyingObjectDraft>();
    /**
     * Unlike the other category lists, this one is a SortedList keyed by each draft's ordinal.
     */
    public static List<FlyingObjectDraft> AIRPLANES = createSortedDraftList(FlyingObjectDraft.class);
    public static List<BusStopDraft> BUSSTOPS = createDraftList(BusStopDraft.class);
    public static List<RailDraft> RAILS = createDraftList(RailDraft.class);
    public static List<RankDraft> RANKS = new ArrayList<RankDraft>();
    public static List<FeatureDraft> FEATURES = new ArrayList<FeatureDraft>();
    public static Map<String, FeatureDraft> SKU_TO_FEATURE = new HashMap<String, FeatureDraft>();
    public static List<ToolDraft> TOOLS = new ArrayList<ToolDraft>();
    public static List<SoundDraft> SOUNDS = new ArrayList<SoundDraft>();
    public static List<TranslationDraft> TRANSLATIONS = new ArrayList<TranslationDraft>();
    public static List<FilterDraft> FILTERS = new ArrayList<FilterDraft>();
    /**
     * Stays null until some code assigns it.
     */
    public static BuildingPeopleCounter BUILDING_PEOPLE_COUNTER;
    
    /**
     * Returns a plain empty ArrayList. The class argument only fixes the element type T for the
     * caller.
     */
    private static <T extends Draft> List<T> createDraftList(Class<T> type) {
        return new ArrayList<T>();
    }
    
    /**
     * Builds a SortedList whose interpreter maps each draft to its ordinal field, the int key the
     * list is given for every element.
     */
    private static <T extends Draft> List<T> createSortedDraftList(Class<T> type) {
        return new SortedList<T>(new SortedList.Interpreter<T>() {
            @Override
            public int interprete(T t) {
                return t.ordinal;
            }
        });
    }
    
    /**
     * Returns the draft registered under id only when it is an instance of type, subclasses
     * included. A missing id gives null from ALL, which isInstance rejects, so both a missing id
     * and a draft of an unrelated class yield null.
     */
    public static <T extends Draft> T get(String id, Class<T> type) {
        Object obj = ALL.get(id);
        if (type.isInstance(obj)) {
            // The unchecked cast holds because isInstance was checked just above.
            return (T)obj;
        } else {
            return null;
        }
    }

    /**
     * Looks up whatever draft is currently registered under draft's id, and requires it to be an
     * instance of draft's runtime class. The result may be a different object from the argument.
     * It is null if the id is absent or now maps to a draft of another class.
     */
    public static <T extends Draft> T getOld(T draft) {
        return get(draft.id, (Class<T>)draft.getClass());
    }

    /**
     * A fresh list on each call, filled in TAGGED_DRAFTS order.
     */
    public static <T extends Draft> List<T> getDraftsWithTag(String tag, Class<T> type) {
        List<T> list = new ArrayList<T>();
        collectDraftsWithTag(list, tag, type);
        return list;
    }
    
    /**
     * Appends to the given collection without clearing it, so repeated calls on one List add the
     * same drafts again. A draft qualifies when it is of type and getMetaTag(tag) returns
     * non-null, whatever the tag's value is.
     */
    public static <T extends Draft> void collectDraftsWithTag(Collection<T> collection, String tag, Class<T> type) {
        for (int i = 0; i < TAGGED_DRAFTS.size(); i++) {
            Draft draft = TAGGED_DRAFTS.get(i);
            if (type.isInstance(draft) && draft.getMetaTag(tag) != null) {
                collection.add((T)draft);
            }
        }
    }
    
    /**
     * Scans FEATURES in order and returns the first draft whose sku equals the argument, or null
     * if none does. Drafts without an sku are skipped, and a null argument never matches because
     * equals(null) is false.
     */
    public static FeatureDraft getFeatureBySku(String sku) {
        for (int i = 0; i < FEATURES.size(); i++) {
            FeatureDraft featureDraft = FEATURES.get(i);
            if (featureDraft.sku != null && featureDraft.sku.equals(sku)) {
                return featureDraft;
            }
        }
        return null;
    }
}
