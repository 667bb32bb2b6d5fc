/*
 * Tracks a per-building fill level for one coverage aspect, kept in
 * building.getAspects()[aspectField] and bounded by the building's capacity. Buildings that need
 * the aspect gain a random share of their need minus what they consumed. Providers gain up to what
 * was consumed of their output and show the level through their frame. beforePass decides from the
 * game mode and city rank whether levels grow this pass, and afterPass publishes the last
 * overfilled needer and producer found, so the getters report the previous completed pass.
 */
package info.zenromex.theotown.components.buildingcontroller;

import info.zenromex.theotown.components.coverage.CoverageCalculator;
import info.zenromex.theotown.draft.BuildingDraft;
import info.zenromex.theotown.map.City;
import info.zenromex.theotown.map.objects.Building;
import info.zenromex.theotown.resources.Resources;

import io.fenvatix.stapel2d.util.json.JsonReader;
import io.fenvatix.stapel2d.util.json.JsonWriter;

import java.io.IOException;

public abstract class ProductionAspectController implements BuildingController {
    protected City city;
    protected int coverageAspect;
    protected int aspectField;
    private CoverageCalculator coverageCalculator;

    private Building overfilledProducer;
    private Building overfilledNeeder;
    private Building nextOverfilledProducer;
    private Building nextOverfilledNeeder;

    /**
     * Levels change only when the city rank ordinal reaches this value, unless the game mode has
     * infinite money.
     */
    protected int minRank;
    private boolean active;

    public ProductionAspectController(City city, CoverageCalculator coverageCalculator, int coverageAspect,
                                      int aspectField) {
        this.city = city;
        this.coverageCalculator = coverageCalculator;
        this.coverageAspect = coverageAspect;
        this.aspectField = aspectField;
    }

    @Override
    public void load(JsonReader src) throws IOException {
        while (src.hasNext()) {
            src.skipValue();
        }
    }

    @Override
    public void save(JsonWriter dest) throws IOException {
    }

    @Override
    public void prepare() {
    }

    @Override
    public void afterPass() {
        overfilledProducer = nextOverfilledProducer;
        overfilledNeeder = nextOverfilledNeeder;

        nextOverfilledProducer = null;
        nextOverfilledNeeder = null;
    }

    @Override
    public boolean canHandle(BuildingDraft draft) {
        return draft.neededAspectAmount[coverageAspect] != 0;
    }

    @Override
    public void beforePass() {
        active = city.getGameMode().hasInfinityMoney() || city.getRank().ordinal >= minRank;
    }

    @Override
    public void accept(Building building) {
        if (!building.isWorking()) { // Not working, do nothing, keep stats
            return;
        }

        int needed = building.getNeededAmount(coverageAspect);
        int provided = building.getProvidedAmount(coverageAspect);
        int consumed = building.getUsedAspectAmount(coverageAspect);
        int capacity = building.getAspectCapacity(coverageAspect);

        int[] aspects = building.getAspects();

        if (needed > 0) {
            final int scale = 1000;
            // The roll runs from 1 to 1000, and the gain applies the cube of roll/1000 in integer
            // steps from left to right: need 10 with roll 500 gives 5000/1000 = 5, then 2500/1000
            // = 2, then 1000/1000 = 1.
            int roll = Resources.RND.nextInt(scale) + 1;
            if (consumed > 0) {
                // A positive consumption is subtracted with one extra unit, and the stored used
                // amount drops that unit again, so it ends where it was read.
                consumed++;
            }

            if (active) {
                aspects[aspectField] = Math.min(Math.max(aspects[aspectField] + needed *
                        roll / scale * roll / scale * roll / scale
                        - consumed, 0), capacity);
            }

            building.setUsedAspectAmount(coverageAspect, Math.max(consumed - 1, 0));

            if (aspects[aspectField] >= capacity) {
                nextOverfilledNeeder = building;
            }
        } else if (provided > 0 && capacity != -1) {
            if (active) {
                aspects[aspectField] = Math.min(aspects[aspectField] + Math.min(consumed, provided), capacity);
            }

            // In a city where isUber is true, the provider's level is reset to 0 on every accept.
            if (city.isUber()) {
                aspects[aspectField] = 0;
            }

            updateFrame(building);

            if (aspects[aspectField] >= capacity) {
                nextOverfilledProducer = building;
            }
        }
    }

    public void updateFrame(Building building) {
        BuildingDraft draft = building.getDraft();
        if (!draft.randomFrame) {
            // The frame follows the fill share: level 30 of capacity 100 with 4 frames gives
            // round(1.2) = 1, while a full level gives 4 and is clamped to the last frame, 3.
            float p = (float) building.getAspects()[aspectField] / building.getAspectCapacity(coverageAspect);
            int frameCount = draft.frames.length;
            int frame = Math.min(Math.round(p * frameCount), frameCount - 1);
            building.setFrame(frame);
        }
    }

    public Building getOverfilledProducer() {
        return overfilledProducer;
    }

    public Building getOverfilledNeeder() {
        return overfilledNeeder;
    }

}
