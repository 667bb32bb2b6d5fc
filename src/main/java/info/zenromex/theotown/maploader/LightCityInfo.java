/*
 * Builds a compact summary of a saved city and writes it back as JSON. The summary is filled
 * either by reading a JSON object or by collecting values from a live City. save writes keys that
 * the reading constructor understands, so a written summary reads back. Rank, though, is written
 * only as its level, and the minimap pixels, preview pixels and size are never written. Connection
 * records keep the road, wire and pipe pieces that the city's lists report as connections, and
 * applyConnections later rebuilds matching pieces in another city, shifted by an offset.
 */
package info.zenromex.theotown.maploader;

import info.zenromex.theotown.components.DefaultBudget;
import info.zenromex.theotown.components.DefaultPower;
import info.zenromex.theotown.components.DefaultWater;
import info.zenromex.theotown.components.coverage.CoverageCalculator;
import info.zenromex.theotown.components.management.DefaultManagement;
import info.zenromex.theotown.draft.PipeDraft;
import info.zenromex.theotown.draft.RankDraft;
import info.zenromex.theotown.draft.RoadDraft;
import info.zenromex.theotown.draft.WireDraft;
import info.zenromex.theotown.map.City;
import info.zenromex.theotown.map.CityInfo;
import info.zenromex.theotown.map.Direction;
import info.zenromex.theotown.map.GameMode;
import info.zenromex.theotown.map.NeighborCity;
import info.zenromex.theotown.map.PipeList;
import info.zenromex.theotown.map.RoadList;
import info.zenromex.theotown.map.Tile;
import info.zenromex.theotown.map.TradingRelation;
import info.zenromex.theotown.map.WireList;
import info.zenromex.theotown.map.components.BuildingSurvey;
import info.zenromex.theotown.map.components.People;
import info.zenromex.theotown.map.modifier.CityModifier;
import info.zenromex.theotown.map.modifier.RoadBuilder;
import info.zenromex.theotown.map.objects.Pipe;
import info.zenromex.theotown.map.objects.Rail;
import info.zenromex.theotown.map.objects.Road;
import info.zenromex.theotown.map.objects.Wire;
import info.zenromex.theotown.resources.Drafts;
import info.zenromex.theotown.store.CityPluginsExtractor;
import info.zenromex.theotown.store.ManagedPluginFile;
import info.zenromex.theotown.store.ManagedPluginsController;
import info.zenromex.theotown.util.Saveable;

import io.fenvatix.stapel2d.util.IntList;
import io.fenvatix.stapel2d.util.json.JsonReader;
import io.fenvatix.stapel2d.util.json.JsonWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Slim and lightweight overview of the game.
 */
public class LightCityInfo {

    private String name;
    private String author;
    private String seed;
    private int width;
    private int height;
    private long lastModified;
    private int version;
    private boolean premium;
    /**
     * Stays -1 when the JSON has no "habitants" key, so -1 marks an unknown count rather than an
     * empty city.
     */
    private int habitants = -1;
    /**
     * Holds exactly three counts, taken from People levels 0 to 2 or from the first three entries
     * of "detailed habitants"; save reads indexes 0 to 2, so the array must keep at least three
     * entries.
     */
    private int[] detailedHabitants;
    /**
     * Default used when the JSON has no "gamemode" key.
     */
    private GameMode gameMode = GameMode.MIDDLE;
    private boolean hasMinimap;
    /**
     * Neither constructor fills this and save does not write it; only setMinimapData sets it.
     */
    private int[] minimapData;
    private boolean hasPreview;
    /**
     * Preview width and height stay -1 until setPreviewData supplies real dimensions.
     */
    private int previewWidth = -1;
    private int previewHeight = -1;
    private int[] previewData;
    private BuildingSurvey buildingSurvey;
    /**
     * Set only through setSize; neither constructor reads it and save does not write it.
     */
    private long size;
    private boolean binary;
    private boolean compressedMinimap;
    /**
     * Comes from "rank lvl" or from rank.ordinal; a plain "rank" key changes rank but leaves this
     * value as it was.
     */
    private int level;
    /**
     * May stay null when neither rank key is present, when the "rank" id is unknown, or when the
     * rank list is empty.
     */
    private RankDraft rank;
    private String id;
    private int saveCounter;
    /**
     * Road, wire and pipe connection records, in the order they were read or collected;
     * applyConnections replays them.
     */
    private List<Connection> connections = new ArrayList<Connection>();
    private List<TradingRelation> tradingRelations = new ArrayList<TradingRelation>();

    private int producedPower;
    private int usedPower;
    private int producedWater;
    private int usedWater;
    private int producedWasteDisposal;
    private int usedWasteDisposal;
    private int producedBodyDisposal;
    private int usedBodyDisposal;

    private long money;
    private long income;

    private boolean uber;

    /**
     * One entry per plugin found in the city, each carrying how often it occurs.
     */
    private List<LightManagedPluginInfo> usedPlugins = new ArrayList<LightManagedPluginInfo>();

    /**
     * The JSON constructor starts from an empty CityInfo and fills it only if an "info" object is
     * present.
     */
    private CityInfo cityInfo;

    /**
     * Reads the name/value pairs of an object whose beginObject the caller has already consumed;
     * the caller must also call endObject. Defaults are set first so absent keys leave known
     * values. Unknown keys are skipped, so extra data does not break reading.
     */
    public LightCityInfo(JsonReader src) throws IOException {
        author = "";
        premium = false;
        binary = false;
        compressedMinimap = false;
        detailedHabitants = new int[3];
        cityInfo = new CityInfo();

        while (src.hasNext()) {
            String dataName = src.nextName();

            switch (dataName) {
                case "name":
                    name = src.nextString();
                    break;
                case "author":
                    // When peek reports 12, the value is consumed with nextNull and author keeps
                    // the default set above.
                    if (src.peek() == 12) {
                        src.nextNull();
                    } else {
                        author = src.nextString();
                    }
                    break;
                case "seed":
                    // Under the same check, seed stays null.
                    if (src.peek() == 12) {
                        src.nextNull();
                    } else {
                        seed = src.nextString();
                    }
                    break;
                case "width":
                    width = src.nextInt();
                    break;
                case "height":
                    height = src.nextInt();
                    break;
                case "last modified":
                    lastModified = src.nextLong();
                    break;
                case "version":
                    version = src.nextInt();
                    break;
                case "premium":
                    premium = src.nextBoolean();
                    break;
                case "habitants":
                    habitants = src.nextInt();
                    break;
                case "detailed habitants":
                    // Only the first three entries are used; the loop below skips any further
                    // ones, so a longer array still reads cleanly.
                    src.beginArray();
                    detailedHabitants[0] = src.nextInt();
                    detailedHabitants[1] = src.nextInt();
                    detailedHabitants[2] = src.nextInt();
                    while (src.hasNext()) {
                        src.skipValue();
                    }
                    src.endArray();
                    break;
                case "gamemode":
                    // GameMode.valueOf throws IllegalArgumentException when the stored name
                    // matches no constant.
                    gameMode = GameMode.valueOf(src.nextString());
                    break;
                case "minimap":
                    hasMinimap = src.nextBoolean();
                    break;
                case "survey":
                    src.beginObject();
                    // BuildingSurvey reads the object's contents; the surrounding begin and end
                    // are handled here.
                    buildingSurvey = new BuildingSurvey(src);
                    src.endObject();
                    break;
                case "preview":
                    hasPreview = src.nextBoolean();
                    break;
                case "binary":
                    binary = src.nextBoolean();
                    break;
                case "compressed minimap":
                    compressedMinimap = src.nextBoolean();
                    break;
                case "rank":
                    String rankId = src.nextString();
                    // An id that is not in Drafts.ALL leaves rank unchanged instead of failing.
                    if (Drafts.ALL.containsKey(rankId)) {
                        rank = (RankDraft) Drafts.ALL.get(rankId);
                    }
                    break;
                case "rank lvl":
                    level = src.nextInt();
                    if (!Drafts.RANKS.isEmpty()) {
                        // The level is clamped into the rank list. For example, with 5 ranks,
                        // level 7 picks index 4 and level -2 picks index 0. Because this overrides
                        // any earlier "rank" key, whichever of the two keys comes later in the
                        // object wins.
                        rank = Drafts.RANKS.get(Math.min(Math.max(level, 0), Drafts.RANKS.size() - 1));
                    }
                    break;
                case "id":
                    // An explicit null id is consumed and stored as null.
                    if (src.peek() == 12) {
                        src.nextNull();
                        id = null;
                    } else {
                        id = src.nextString();
                    }
                    break;
                case "save counter":
                    saveCounter = src.nextInt();
                    break;
                case "connections":
                    src.beginArray();
                    while (src.hasNext()) {
                        src.beginObject();
                        // Each array element is an object whose fields Connection.load reads
                        // between the beginObject and endObject here.
                        Connection connection = new Connection();
                        connection.load(src);
                        connections.add(connection);
                        src.endObject();
                    }
                    src.endArray();
                    break;
                case "trading":
                    src.beginArray(); {
                        while (src.hasNext()) {
                            src.beginObject();

                            TradingRelation tradingRelation = new TradingRelation();
                            tradingRelation.load(src);

                            tradingRelations.add(tradingRelation);

                            src.endObject();
                        }
                    }
                    src.endArray();
                    break;
                case "power":
                    src.beginArray(); {
                        // Each resource pair is stored as produced first, then used, matching the
                        // order save writes.
                        producedPower = src.nextInt();
                        usedPower = src.nextInt();
                    }
                    src.endArray();
                    break;
                case "water":
                    src.beginArray(); {
                        producedWater = src.nextInt();
                        usedWater = src.nextInt();
                    }
                    src.endArray();
                    break;
                case "waste disposal":
                    src.beginArray(); {
                        producedWasteDisposal = src.nextInt();
                        usedWasteDisposal = src.nextInt();
                    }
                    src.endArray();
                    break;
                case "body disposal":
                    src.beginArray(); {
                        producedBodyDisposal = src.nextInt();
                        usedBodyDisposal = src.nextInt();
                    }
                    src.endArray();
                    break;
                case "info":
                    src.beginObject();
                    // Fills the CityInfo created above with the object's contents.
                    cityInfo.load(src);
                    src.endObject();
                    break;
                case "money":
                    money = src.nextLong();
                    break;
                case "income":
                    income = src.nextLong();
                    break;
                case "used plugins":
                    src.beginArray();
                    while (src.hasNext()) {
                        src.beginObject();
                        // Each plugin object is read by LightManagedPluginInfo's JSON constructor,
                        // which expects the object already opened.
                        usedPlugins.add(new LightManagedPluginInfo(src));
                        src.endObject();
                    }
                    src.endArray();
                    break;
                case "uber":
                    uber = src.nextBoolean();
                    break;
                default:
                    // Skips the whole value, including nested arrays or objects, so the reader
                    // stays aligned on the next name.
                    src.skipValue();
            }
        }
    }

    /**
     * Collects the summary from a running city. version, premium, binary and compressedMinimap
     * come from the caller because the city does not supply them.
     */
    public LightCityInfo(City city, int version, boolean premium, boolean binary, boolean compressedMinimap) {
        name = city.getName();
        author = city.getAuthor();
        seed = city.getSeed();
        width = city.getWidth();
        height = city.getHeight();
        // The timestamp is the moment this summary is built, not a time stored in the city.
        lastModified = System.currentTimeMillis();
        this.version = version;
        this.premium = premium;
        People people = (People) city.getComponent(9);
        habitants = people.getPeople();
        // The three detailed counts come from People levels 0, 1 and 2, next to the total from
        // getPeople().
        detailedHabitants = new int[]{people.getPeople(0), people.getPeople(1), people.getPeople(2)};
        gameMode = city.getGameMode();
        // Marked true although no minimap pixels are attached here; they arrive later through
        // setMinimapData.
        hasMinimap = true;
        DefaultManagement management = (DefaultManagement) city.getComponent(3);
        buildingSurvey = management.getBuildingSurvey();
        hasPreview = false;
        this.binary = binary;
        this.compressedMinimap = compressedMinimap;
        rank = city.getRank();
        // Kept in step with rank so that save's "rank lvl" and getLevel agree.
        level = rank.ordinal;
        id = city.getId();
        cityInfo = city.getCityInfo();
        uber = city.isUber();

        DefaultBudget budget = (DefaultBudget) city.getComponent(0);
        money = budget.getEstate();
        income = budget.getMonthlyIncome();

        // Connections are appended in a fixed order: roads, then wires, then pipes.
        RoadList roadList = city.getRoads();
        for (int i = 0; i < roadList.getConnectionSize(); i++)
            connections.add(new Connection(roadList.getConnection(i)));
        WireList wireList = city.getWires();
        for (int i = 0; i < wireList.getConnectionSize(); i++)
            connections.add(new Connection(wireList.getConnection(i)));
        PipeList pipeList = city.getPipes();
        for (int i = 0; i < pipeList.getConnectionSize(); i++)
            connections.add(new Connection(pipeList.getConnection(i)));

        // Stores each neighbor's trading relation object as returned, one per neighbor.
        for (NeighborCity neighborCity : city.getNeighbors()) {
            tradingRelations.add(neighborCity.getTradingRelation());
        }

        DefaultPower power = (DefaultPower) city.getComponent(5);
        producedPower = power.nativeAvailablePower();
        usedPower = power.nativeConsumedPower();

        DefaultWater water = (DefaultWater) city.getComponent(8);
        producedWater = water.nativeAvailableWater();
        usedWater = water.nativeConsumedWater();

        // Need 3 is waste disposal, need 4 is body disposal
        CoverageCalculator coverageCalculator = management.getCoverageCalculator();
        producedWasteDisposal = coverageCalculator.getNativeProvidedAmount(3);
        usedWasteDisposal = coverageCalculator.getNativeNeededAmount(3);
        producedBodyDisposal = coverageCalculator.getNativeProvidedAmount(4);
        usedBodyDisposal = coverageCalculator.getNativeNeededAmount(4);

        // The list holds flat pairs of plugin id and occurrence count, so the loop steps by 2. For
        // example, [42, 3, 7, 1] means plugin 42 is used 3 times and plugin 7 once.
        IntList pluginIds = CityPluginsExtractor.collectUsedPlugins(city);
        for (int i = 0; i < pluginIds.size(); i += 2) {
            int pluginId = pluginIds.get(i);
            int occurrences = pluginIds.get(i + 1);
            ManagedPluginFile mpf = ManagedPluginsController.getInstance().getManagedPluginFile(pluginId);
            // Plugins the controller does not know are left out of usedPlugins.
            if (mpf != null) {
                LightManagedPluginInfo lmpf = new LightManagedPluginInfo(mpf);
                lmpf.setOccurrences(occurrences);
                usedPlugins.add(lmpf);
            }
        }
    }

    /**
     * Writes the fields into an object that the caller has already opened and must close. The
     * nested values (info, connections, trading, survey, plugins) are each wrapped in their own
     * object or array.
     */
    public void save(JsonWriter dest) throws IOException {
        dest.name("name").value(name);
        dest.name("author").value(author);
        dest.name("seed").value(seed);
        dest.name("width").value(width);
        dest.name("height").value(height);
        dest.name("last modified").value(lastModified);
        dest.name("version").value(version);
        dest.name("premium").value(premium);
        dest.name("habitants").value(habitants);
        dest.name("detailed habitants").beginArray(); {
            dest.value(detailedHabitants[0]).value(detailedHabitants[1]).value(detailedHabitants[2]);
        } dest.endArray();
        dest.name("gamemode").value(gameMode.name());
        dest.name("minimap").value(hasMinimap);
        // The preview flag is written as true only when pixel data is attached, so a flag set
        // without data is saved as false.
        dest.name("preview").value(hasPreview && previewData != null);
        dest.name("binary").value(binary);
        dest.name("compressed minimap").value(compressedMinimap);
        // Only the level is written, so reading back takes the clamped "rank lvl" path.
        dest.name("rank lvl").value(rank.ordinal);
        dest.name("id").value(id);
        dest.name("save counter").value(saveCounter);

        dest.name("info").beginObject();
        cityInfo.save(dest);
        dest.endObject();

        dest.name("connections").beginArray(); {
            for (Connection connection : connections) {
                dest.beginObject(); {
                    connection.save(dest);
                }
                dest.endObject();
            }
        }
        dest.endArray();

        dest.name("trading").beginArray(); {
            for (TradingRelation tradingRelation : tradingRelations) {
                dest.beginObject(); {
                    tradingRelation.save(dest);
                }
                dest.endObject();
            }
        }
        dest.endArray();

        dest.name("power").beginArray(); {
            dest.value(producedPower);
            dest.value(usedPower);
        } dest.endArray();
        dest.name("water").beginArray(); {
            dest.value(producedWater);
            dest.value(usedWater);
        } dest.endArray();
        dest.name("waste disposal").beginArray(); {
            dest.value(producedWasteDisposal);
            dest.value(usedWasteDisposal);
        } dest.endArray();
        dest.name("body disposal").beginArray(); {
            dest.value(producedBodyDisposal);
            dest.value(usedBodyDisposal);
        } dest.endArray();

        dest.name("survey"); dest.beginObject(); {
            // buildingSurvey must be set here; the JSON constructor leaves it null when no
            // "survey" key was read.
            buildingSurvey.save(dest);
        } dest.endObject();

        dest.name("money").value(money);
        dest.name("income").value(income);

        dest.name("uber").value(uber);

        dest.name("used plugins").beginArray(); {
            for (LightManagedPluginInfo lmpf : usedPlugins) {
                dest.beginObject(); {
                    lmpf.save(dest);
                } dest.endObject();
            }
        } dest.endArray();
    }

    public CityInfo getCityInfo() {
        return cityInfo;
    }

    public boolean isUber() {
        return uber;
    }

    public void setUber(boolean uber) {
        this.uber = uber;
    }

    public int getProducedPower() {
        return producedPower;
    }

    public int getUsedPower() {
        return usedPower;
    }

    public int getProducedWater() {
        return producedWater;
    }

    public int getUsedWater() {
        return usedWater;
    }

    public int getUsedWasteDisposal() {
        return usedWasteDisposal;
    }

    public int getWasteDisposal() {
        return producedWasteDisposal;
    }

    public int getUsedBodyDisposal() {
        return usedBodyDisposal;
    }

    public int getBodyDisposal() {
        return producedBodyDisposal;
    }

    public String getName() {
        return name;
    }

    public String getId() {
        return id;
    }

    public String getAuthor() {
        return author;
    }

    public String getSeed() {
        return seed;
    }

    /**
     * Linear search that returns the first relation whose id equals the argument, or null when
     * none matches.
     */
    public TradingRelation getTradingRelation(String id) {
        for (TradingRelation tradingRelation : tradingRelations)
            if (tradingRelation.getId().equals(id))
                return tradingRelation;
        return null;
    }

    public List<TradingRelation> getTradingRelations() {
        return tradingRelations;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public RankDraft getRank() {
        return rank;
    }

    public int getLevel() {
        return level;
    }

    public long getLastModified() {
        return lastModified;
    }

    public int getVersion() {
        return version;
    }

    public boolean isPremium() {
        return premium;
    }

    public int getHabitants() {
        return habitants;
    }

    public int[] getDetailedHabitants() {
        // Returns a three-element copy, so callers cannot change the stored counts.
        return Arrays.copyOf(detailedHabitants, 3);
    }

    public GameMode getGameMode() {
        return gameMode;
    }

    public long getMoney() {
        return money;
    }

    public long getIncome() {
        return income;
    }

    public boolean hasMinimap() {
        return hasMinimap;
    }

    public boolean hasPreview() {
        return hasPreview;
    }

    public int[] getMinimapData() {
        return minimapData;
    }

    public void setMinimapData(int[] minimapData) {
        this.minimapData = minimapData;
    }

    public int getPreviewWidth() {
        return previewWidth;
    }

    public int getPreviewHeight() {
        return previewHeight;
    }

    public int[] getPreviewData() {
        return previewData;
    }

    /**
     * Sets the preview flag together with the data, so save reports a preview only when data is
     * present.
     */
    public void setPreviewData(int[] data, int width, int height) {
        hasPreview = true;
        previewWidth = width;
        previewHeight = height;
        previewData = data;
    }

    public BuildingSurvey getBuildingSurvey() {
        return buildingSurvey;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public boolean isBinaryFormat() {
        return binary;
    }

    public boolean hasCompressedMinimap() {
        return compressedMinimap;
    }

    public int getSaveCounter() {
        return saveCounter;
    }

    public void setSaveCounter(int saveCounter) {
        this.saveCounter = saveCounter;
    }

    /**
     * Rebuilds each stored connection in the given city. The target tile is the stored tile moved
     * one step in the connection's direction, minus the offset. The piece there is then made to
     * connect back toward that direction.
     */
    public void applyConnections(City city, int offsetX, int offsetY) {
        // With no connections, no CityModifier is created.
        if (!connections.isEmpty()) {
            CityModifier m = new CityModifier(city);
            RoadBuilder roadBuilder = m.getRoadBuilder();
            for (Connection connection : connections) {
                String id = connection.id;
                int type = connection.type;
                int dir = connection.dir;
                // The rebuilt piece must point back at the tile the connection came from, so it
                // uses the opposite direction.
                int targetDir = Direction.opposite(connection.dir);
                // Example: a connection at (10, 5) whose direction step is (+1, 0), with an offset
                // of (8, 0), lands on (3, 5).
                int x = connection.x + Direction.differenceX(dir) - offsetX;
                int y = connection.y + Direction.differenceY(dir) - offsetY;
                int level = connection.level;
                // Connections that fall outside the target city after shifting are skipped.
                if (!city.isValid(x, y))
                    continue;
                Tile tile = city.getTile(x, y);
                switch (type) {
                    case Connection.TYPE_ROAD:
                        RoadDraft draft = Drafts.get(id, RoadDraft.class);
                        Road road = tile.getRoad(level);
                        if (draft != null) {
                            // A ground-level road on water first gets terrain built beneath it.
                            if (level == 0 && m.isWater(x, y))
                                m.buildTerrain(false, x, y);
                            // Without an overground road, whatever occupies the tile is removed
                            // before building.
                            if (!tile.hasOvergroundRoad())
                                m.remove(x, y);
                            // A road is built only when none exists at that level or when the
                            // existing one uses a different draft. A same-draft road is kept and
                            // only its connection is adjusted.
                            if (road == null || !road.draft.id.equals(id)) {
                                roadBuilder.setDraft(draft);
                                roadBuilder.setLine(x, y, x, y);
                                roadBuilder.setRelativeLevel(level, 0);
                                roadBuilder.build();
                                road = tile.getRoad(level);
                            }
                        }
                        // Runs even when the draft is unknown, so an existing road still gets its
                        // connection. The road is taken out of the list before setConnection and
                        // added back afterwards, so the list sees it with its new direction.
                        if (road != null && !Direction.isIn(targetDir, road.getConnectionDir())) {
                            city.getRoads().remove(road);
                            road.setConnection(targetDir);
                            city.getRoads().add(road);
                        }
                        break;
                    case Connection.TYPE_WIRE:
                        WireDraft wireDraft = Drafts.get(id, WireDraft.class);
                        // Without a known draft, the wire is looked up at level 1.
                        Wire wire = tile.getWire(wireDraft == null ? 1 : wireDraft.level);
                        // A wire is built only when the draft is known and the tile has none; an
                        // existing wire is reused as is.
                        if (wireDraft != null && wire == null) {
                            m.build(wireDraft, x, y, x, y);
                            wire = tile.getWire(wireDraft.level);
                        }
                        if (wire != null && !Direction.isIn(targetDir, wire.getConnectionDir())) {
                            city.getWires().remove(wire);
                            wire.setConnection(targetDir);
                            city.getWires().add(wire);
                        }
                        break;
                    case Connection.TYPE_PIPE:
                        PipeDraft pipeDraft = Drafts.get(id, PipeDraft.class);
                        Pipe pipe = tile.pipe;
                        // Like wires, a pipe is built only when the draft is known and the tile
                        // has no pipe.
                        if (pipeDraft != null && pipe == null) {
                            m.build(pipeDraft, x, y, x, y);
                            pipe = tile.pipe;
                        }
                        if (pipe != null && !Direction.isIn(targetDir, pipe.getConnectionDir())) {
                            city.getPipes().remove(pipe);
                            pipe.setConnection(targetDir);
                            city.getPipes().add(pipe);
                        }
                        break;
                }
            }
        }
    }

    /**
     * Records one connection piece with its kind, draft id, tile, level and direction. The record
     * is saved and loaded as plain JSON fields.
     */
    private static class Connection implements Saveable {

        /**
         * applyConnections handles the road, wire and pipe codes; any other type code passes
         * through its switch without effect.
         */
        static final int TYPE_ROAD = 0;
        static final int TYPE_WIRE = 1;
        static final int TYPE_PIPE = 2;
        static final int TYPE_RAIL = 3;

        private int type;
        private String id;
        private int x;
        private int y;
        private int level;
        private int dir;

        public Connection() {
        }

        Connection(Road road) {
            type = TYPE_ROAD;
            id = road.draft.id;
            x = road.x;
            y = road.y;
            level = road.level;
            dir = road.getConnectionDir();
        }

        /**
         * Wire and pipe records leave level at 0; applyConnections takes the wire level from the
         * draft instead.
         */
        Connection(Wire wire) {
            type = TYPE_WIRE;
            id = wire.getDraft().id;
            x = wire.getX();
            y = wire.getY();
            dir = wire.getConnectionDir();
        }

        Connection(Pipe pipe) {
            type = TYPE_PIPE;
            id = pipe.getDraft().id;
            x = pipe.getX();
            y = pipe.getY();
            dir = pipe.getConnectionDir();
        }

        Connection(Rail rail) {
            type = TYPE_RAIL;
            id = rail.getDraft().id;
            x = rail.getX();
            y = rail.getY();
            level = rail.getDraft().groundLevel;
            dir = rail.getConnectionDir();
        }

        @Override
        public void load(JsonReader src) throws IOException {
            while (src.hasNext()) {
                String dataName = src.nextName();
                switch (dataName) {
                    case "type":
                        type = src.nextInt();
                        break;
                    case "id":
                        id = src.nextString();
                        break;
                    case "x":
                        x = src.nextInt();
                        break;
                    case "y":
                        y = src.nextInt();
                        break;
                    case "level":
                        level = src.nextInt();
                        break;
                    case "dir":
                        dir = src.nextInt();
                        break;
                    default:
                        src.skipValue();
                }
            }
        }

        @Override
        public void save(JsonWriter dest) throws IOException {
            dest.name("type").value(type);
            dest.name("id").value(id);
            dest.name("x").value(x);
            dest.name("y").value(y);
            dest.name("level").value(level);
            dest.name("dir").value(dir);
        }
    }
}
