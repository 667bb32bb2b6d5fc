/*
 * A bus-route idle game tied to one building, with stages that each own a route stored as packed
 * stop coordinates. Prices and income grow exponentially with the stage index plus ten times the
 * rank that BusIdleGameFactory assigns. A stage earns only while its route has at least two stops,
 * which its single Property checks and lets the player fix through BusRouteTool. Save and load
 * keep the base state under "base", next to the building position and the routes.
 */
package info.zenromex.theotown.minigame;

import info.zenromex.theotown.draft.CarDraft;
import info.zenromex.theotown.map.City;
import info.zenromex.theotown.map.objects.Building;
import info.zenromex.theotown.map.objects.BusStop;
import info.zenromex.theotown.resources.Drafts;
import info.zenromex.theotown.resources.Resources;
import info.zenromex.theotown.tools.BusRouteTool;
import info.zenromex.theotown.util.ListSampler;
import info.zenromex.theotown.util.StringFormatter;

import io.fenvatix.stapel2d.drawing.Color;
import io.fenvatix.stapel2d.drawing.Colors;
import io.fenvatix.stapel2d.drawing.Engine;
import io.fenvatix.stapel2d.gamestack.Translator;
import io.fenvatix.stapel2d.util.IntList;
import io.fenvatix.stapel2d.util.Setter;
import io.fenvatix.stapel2d.util.json.JsonReader;
import io.fenvatix.stapel2d.util.json.JsonWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class BusIdleGame extends IdleGame {

    /**
     * Car drafts tagged "idle bus", read once for all instances; getStageCar cycles through them.
     */
    private static final List<CarDraft> CARS = Drafts.getDraftsWithTag("idle bus", CarDraft.class);

    private City city;
    private Translator translator;

    private Building building;
    /**
     * One packed route per stage, kept the same length as the stage list by load and addStage.
     */
    private List<IntList> paths = new ArrayList<>();

    /**
     * Each rank shifts the exponent in the price and income formulas by this amount, so rank 1 at
     * stage 0 costs what rank 0 would at stage 10.
     */
    private final int RANK_STAGE_FACTOR = 10;

    public BusIdleGame(City city, Currency currency) {
        super(currency);
        this.city = city;
        this.translator = city.getTranslator();
        // Spec 0 here is read by getSpeed and spec 1 by getCapacity, so the order of these addSpec
        // calls matters.
        addSpec(new StandardSpec(
                translator.translate(1937), " " + translator.translate(1793), false,
                0.1, 0.01, 0.5,
                10.0));
        addSpec(new StandardSpec(
                translator.translate(198), " " + translator.translate(1817), true,
                10.0, 0.2, 5.0,
                10.0));
        // The route requirement: every stage needs it, and it is ready once the stage's route
        // holds two or more stops.
        addProperty(new Property() {

            @Override
            public boolean isNeeded(int stage) {
                return true;
            }

            @Override
            public boolean isReady(int stage) {
                return paths.get(stage).size() >= 2;
            }

            @Override
            public String getName() {
                return BusIdleGame.this.translator.translate(1671);
            }

            @Override
            public int getIcon() {
                return Resources.ICON_ROUTE;
            }

            @Override
            public void onClick(int stage, final Setter<Boolean> overlayVisibility) {
                // The overlay is hidden while the route tool runs, and the callback below shows it
                // again and centres the view one tile inside the building's origin.
                overlayVisibility.set(false);
                city.applyComponent(new BusRouteTool(BusIdleGame.this, stage, new Runnable() {

                    @Override
                    public void run() {
                        overlayVisibility.set(true);
                        city.focus(building.getX() + 1, building.getY() + 1, city.getIsoConverter().getAbsScaleX());
                    }

                }));
            }

        });
    }

    @Override
    public void setActive(boolean active) {
        super.setActive(active);
        if (!active) {
            // Leaving the active state drops the building reference, so getBuilding returns null
            // afterwards.
            building = null;
        }
    }

    public float getSpeed(int stage) {
        return (float) getSpec(0).getValue(stage, getLevel(stage), getRank());
    }

    public int getCapacity(int stage) {
        return (int) getSpec(1).getValue(stage, getLevel(stage), getRank());
    }

    /**
     * Reads the fields in any order; unknown keys are skipped, and a missing "building" leaves the
     * coordinates at -1 so no tile is looked up unless city.isValid accepts them.
     */
    @Override
    public void load(JsonReader src) throws IOException {
        int x = -1;
        int y = -1;

        while (src.hasNext()) {
            switch (src.nextName()) {
            case "base":
                src.beginObject();
                super.load(src);
                src.endObject();
                break;
            case "building":
                src.beginArray();
                x = src.nextInt();
                y = src.nextInt();
                // Only the first two numbers are used; extra entries in the building array are
                // skipped.
                while (src.hasNext()) {
                    src.skipValue();
                }
                src.endArray();
                break;
            case "path":
                src.beginArray();
                while (src.hasNext()) {
                    IntList path = new IntList();
                    src.beginArray();
                    while (src.hasNext()) {
                        path.add(src.nextInt());
                    }
                    src.endArray();
                    paths.add(path);
                }
                src.endArray();
                break;
            default:
                src.skipValue();
                break;
            }
        }

        if (city.isValid(x, y)) {
            building = city.getTile(x, y).building;
        }

        // Pads with empty routes after the base state has restored the levels, so paths.get(stage)
        // works for every stage even if the save held fewer routes.
        while (paths.size() < countStages()) {
            paths.add(new IntList());
        }
    }

    @Override
    public void save(JsonWriter dest) throws IOException {
        dest.name("base").beginObject();
        super.save(dest);
        dest.endObject();

        dest.name("building").beginArray();
        // Writes -1, -1 when there is no building, the same pair load starts from.
        if (building != null) {
            dest.value(building.getX());
            dest.value(building.getY());
        } else {
            dest.value(-1);
            dest.value(-1);
        }
        dest.endArray();

        dest.name("path").beginArray();
        for (int i = 0; i < paths.size(); i++) {
            IntList path = paths.get(i);
            dest.beginArray();
            for (int j = 0; j < path.size(); j++) {
                dest.value(path.get(j));
            }
            dest.endArray();
        }
        dest.endArray();
    }

    public Building getBuilding() {
        return building;
    }

    @Override
    public void setBuilding(Building building) {
        this.building = building;
    }

    /**
     * Stage 0 at rank 0 costs 10 * 3.1^0 - 10 = 0, and stage 1 costs 10 * 3.1 - 10 = 21.
     */
    @Override
    public double priceOfStage(int stage) {
        return 10.0 * Math.pow(3.1, stage + getRank() * RANK_STAGE_FACTOR) - 10.0;
    }

    @Override
    public double priceOfUpgrade(int stage, int level) {
        // Stage 0, level 0, rank 0 gives 21 * 1 * 1 * 1 = 21; each level multiplies the price by
        // 1.24 and adds another 5 percent linear factor.
        return 21.0 * Math.pow(2.15, stage + getRank() * RANK_STAGE_FACTOR) * Math.pow(1.24, level) * (1.0f + 0.05f * (float) level);
    }

    @Override
    public double income(int stage, int level) {
        // The multiplier rises by 0.5 per major level, starting at 1.0 for major level 0.
        double multiplier = (getMajorLevel(stage, level) + 1) * 0.5 + 0.5;
        // Stage 0, level 0, rank 0: 0.25 * 1 * (1 + 1) * 1.0 = 0.5 per period.
        return 0.25 * Math.pow(1.8, stage + getRank() * RANK_STAGE_FACTOR) * (Math.pow(1.16, level) + 1.0) * multiplier;
    }

    @Override
    public void drawStageIcon(Engine engine, int x, int y, int w, int h, int stage) {
        CarDraft car = getStageCar(stage);
        int count = getBusCount(stage);
        int xSpace = 10;
        for (int i = 0; i < count; i++) {
            // Spreads the buses 10 pixels apart, centred on x; with count 3 the offsets are +10, 0
            // and -10.
            int px = Math.round(x - (i - 0.5f * (count - 1)) * xSpace);

            // Tinted like getStageColor, then the white overlay frame is drawn over the tinted
            // body.
            engine.setColor(car.colors[stage % car.colors.length]);

            engine.drawImage(Resources.IMAGE_WORLD, px, y, w, h, 0.5f, 0.5f, car.frames[1]);

            engine.setColor(Colors.WHITE);
            engine.drawImage(Resources.IMAGE_WORLD, px, y, w, h, 0.5f, 0.5f, car.overlayFrames[1]);
        }
    }

    public void addToPath(int stage, int x, int y, int level) {
        // Packs the level into bits 28 and above, x into bits 14 to 27 and y into bits 0 to 13, so
        // x and y must fit in 0..16383; x=3, y=5, level=1 gives 268435456 + 49152 + 5 = 268484613.
        paths.get(stage).add((level << 28) | (x << 14) | (y));
    }

    public int getPathLength(int stage) {
        return paths.get(stage).size();
    }

    public int getPathX(int stage, int i) {
        return (paths.get(stage).get(i) >> 14) & 0x3FFF;
    }

    public int getPathY(int stage, int i) {
        return paths.get(stage).get(i) & 0x3FFF;
    }

    public int getPathLevel(int stage, int i) {
        return paths.get(stage).get(i) >> 28;
    }

    public void removeFromPath(int stage, int i) {
        paths.get(stage).removeAt(i);
    }

    public int getBusCount(int stage) {
        // One bus per major level step: levels 0 to 3 give 1 bus, and levels 4 to 8 give 2.
        return getMajorLevel(stage, getLevel(stage)) + 1;
    }

    /**
     * Returns the index of the first entry matching all three values, or -1.
     */
    public int pathContains(int stage, int x, int y, int level) {
        IntList path = paths.get(stage);
        for (int i = 0; i < path.size(); i++) {
            if (getPathX(stage, i) == x && getPathY(stage, i) == y && getPathLevel(stage, i) == level) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns the lowest stage whose route has the stop, or -1 if none has it.
     */
    public int getStageThatContains(int x, int y, int level) {
        for (int i = 0; i < countStages(); i++) {
            if (pathContains(i, x, y, level) >= 0) {
                return i;
            }
        }
        return -1;
    }

    public void clearPath(int stage) {
        paths.get(stage).clear();
    }

    public Color getStageColor(int stage) {
        CarDraft car = getStageCar(stage);
        return car.colors[stage % car.colors.length];
    }

    public CarDraft getStageCar(int stage) {
        // The car changes every RANK_STAGE_FACTOR levels: level 25 picks draft 2, wrapped by the
        // number of drafts.
        return CARS.get((getLevel(stage) / RANK_STAGE_FACTOR) % CARS.size());
    }

    @Override
    public String getName() {
        // Shows rank + 1, a translated label and the stage count against the maximum, such as "1.
        // ... 3/30".
        return (getRank() + 1) + ". " + city.getTranslator().translate(447) + " " + countStages() + "/" + maxStageCount();
    }

    @Override
    public String getUnlockImmediatelyTitle() {
        return translator.translate(953);
    }

    @Override
    public String getUnlockImmediatelyText() {
        return translator.translate(1803);
    }

    @Override
    public String getStageTitle(int stage) {
        return StringFormatter.format(translator.translate(613), getLevel(stage) + 1);
    }

    @Override
    public String getStageSubTitle(int stage) {
        return super.getStageSubTitle(stage);
    }

    @Override
    public String getUnlockTitle(int stage) {
        return translator.translate(1605);
    }

    @Override
    public String getUnlockSubTitle(int stage) {
        return StringFormatter.format(translator.translate(1306), stage + 1);
    }

    @Override
    public String getUpgradeTitle(int stage) {
        return translator.translate(16);
    }

    @Override
    public String getIncomeTitle() {
        return translator.translate(1738);
    }

    @Override
    public int getIcon() {
        return Resources.ICON_PUBLICTRANSPORT;
    }

    @Override
    public void upgrade(int stage, int amount) {
        super.upgrade(stage, amount);
    }

    @Override
    public void addStage() {
        // Index of the new stage, taken before super.addStage grows the level list.
        int stage = countStages();
        super.addStage();
        paths.add(new IntList());

        // Seeds the new route with distinct random stops so the route property is ready at once:
        // min((n - 2) / 8 + 2, n) stops, which gives 2 for n = 2 and 4 for n = 18.
        if (city.getBusStops().size() >= 2) {
            int ctr = 0;
            while (ctr < Math.min((city.getBusStops().size() - 2) / 8 + 2, city.getBusStops().size())) {
                BusStop busStop = new ListSampler<BusStop>(city.getBusStops()).sample(Resources.RND);
                // A stop already on this route is sampled again instead of being counted.
                if (pathContains(stage, busStop.getX(), busStop.getY(), busStop.level) == -1) {
                    addToPath(stage, busStop.getX(), busStop.getY(), busStop.level);
                    ctr++;
                }
            }
        }
    }

    @Override
    public int maxStageCount() {
        return 30;
    }

}
