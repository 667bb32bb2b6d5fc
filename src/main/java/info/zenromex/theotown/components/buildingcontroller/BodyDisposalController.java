/*
 * Extends the production bookkeeping for coverage aspect 4, stored in aspect slot 1, and reads its
 * minimum rank from the "body disposal" config, keeping the inherited value when the key is
 * absent. After the regular update, buildings that need the aspect and are full of dead people get
 * a chance to pick a random tile on their border and check it for a free ground-level road.
 */
package info.zenromex.theotown.components.buildingcontroller;

import info.zenromex.theotown.components.coverage.CoverageCalculator;
import info.zenromex.theotown.components.management.attribute.AttributeFactory;
import info.zenromex.theotown.components.management.attribute.HealthHappiness;
import info.zenromex.theotown.map.City;
import info.zenromex.theotown.map.objects.Building;
import info.zenromex.theotown.map.objects.Road;
import info.zenromex.theotown.resources.Resources;

import io.fenvatix.stapel2d.util.json.JSONObject;

public class BodyDisposalController extends ProductionAspectController {
    private static final int HEALTH_INDEX = AttributeFactory.getIndex(HealthHappiness.class);

    public BodyDisposalController(City city, CoverageCalculator  coverageCalculator) {
        super(city, coverageCalculator, 4, 1);

        JSONObject bodyConfig = Resources.getSpecificConfig("body disposal");
        minRank = bodyConfig.optInt("min rank", minRank);
    }

    @Override
    public void prepare() {
    }

    @Override
    public String getTag() {
        return "body disposal";
    }

    @Override
    public void accept(Building building) {
        super.accept(building);
        int needed = building.getNeededAmount(coverageAspect);

        if (needed > 0 && building.isFullOfDeadPeople()) {
            // The chance grows with width: width 3 gives 0.24 per pass.
            if (Resources.RND.nextFloat() < 0.08f * building.getWidth()) {
                // Pick a random tile along the building's border
                int i = Resources.RND.nextInt(4 * building.getWidth());
                // With w the width, i below 2w picks the row above (d = -1) or below (d = w) at
                // offset p, otherwise the column to the left or right at row offset p; w = 2 and i
                // = 5 give p = 1 and d = -1, so the tile (x-1, y+1). Width is used for both axes.
                int p = i % (building.getWidth());
                int d = (i / building.getWidth()) % 2 == 0 ? -1 : building.getWidth();

                int x = building.getX();
                int y = building.getY();

                if (i < 2 * building.getWidth()) {
                    x += p;
                    y += d;
                } else {
                    x += d;
                    y += p;
                }

                // The border tile may lie off the map, so it is checked before the tile lookup.
                if (city.isValid(x, y)) {
                    Road road = city.getTile(x, y).getRoad(0);
                    if (road != null && road.dLevel == 0 && road.getOccupation() == null) {
                    }
                }
            }
        }
    }

}
