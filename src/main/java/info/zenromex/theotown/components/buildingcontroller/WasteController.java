/*
 * Runs waste disposal as a production aspect and, as each building is processed, may put waste on
 * one road tile next to it. The constructor reads the minimum rank from the "waste" section of the
 * specific config. accept first runs the shared production logic. Then, only for a building that
 * needs waste disposal and is full of waste, it rolls a chance to place the waste animation on a
 * bordering road.
 */
package info.zenromex.theotown.components.buildingcontroller;

import info.zenromex.theotown.components.coverage.CoverageAspect;
import info.zenromex.theotown.components.coverage.CoverageCalculator;
import info.zenromex.theotown.components.management.attribute.AttributeFactory;
import info.zenromex.theotown.components.management.attribute.HealthHappiness;
import info.zenromex.theotown.draft.AnimationDraft;
import info.zenromex.theotown.map.City;
import info.zenromex.theotown.map.objects.Building;
import info.zenromex.theotown.map.objects.Road;
import info.zenromex.theotown.resources.Drafts;
import info.zenromex.theotown.resources.Resources;

import io.fenvatix.stapel2d.util.json.JSONObject;

public class WasteController extends ProductionAspectController {

    private static final int HEALTH_INDEX = AttributeFactory.getIndex(HealthHappiness.class);
    public static final AnimationDraft WASTE_OCCUPATION = (AnimationDraft) Drafts.ALL.get("$animationwaste00");

    public WasteController(City city, CoverageCalculator calculator) {
        super(city, calculator, CoverageAspect.WASTE_DISPOSAL, 0);
        JSONObject specConfig = Resources.getSpecificConfig("waste");
        // Keeps the rank set by the parent constructor when the config has no "min rank" entry.
        minRank = specConfig.optInt("min rank", minRank);
    }

    @Override
    public void accept(Building building) {
        super.accept(building);
        int needed = building.getNeededAmount(coverageAspect);
        // The chance grows with width at 8% per tile, so a width-2 building places waste on about
        // 16% of calls.
        if (needed > 0 && building.isFullOfWaste() && Resources.RND.nextFloat() < 0.08f * building.getWidth()) {
            // Picks one of 4 × width border cells. For width 2, i = 5 gives p = 1, and i / 2 = 2
            // is even, so d = -1. Since 5 ≥ 4, the cell is one column left of the building and one
            // row below its origin.
            int i = Resources.RND.nextInt(4 * building.getWidth());
            int p = i % building.getWidth();
            int d = i / building.getWidth() % 2 == 0 ? -1 : building.getWidth();
            int x = building.getX();
            int y = building.getY();
            // Values below 2 × width land on the row above (d = -1) or on the row at y + width.
            // The rest land on the column to the left or at x + width, so width is used for both
            // sides.
            if (i < 2 * building.getWidth()) {
                x += p;
                y += d;
            } else {
                x += d;
                y += p;
            }
            if (city.isValid(x, y)) {
                Road road = city.getTile(x, y).getRoad(0);
                // Only a ground-level road with no occupation gets the waste, so an existing
                // occupation is never replaced.
                if (road != null && road.dLevel == 0 && road.getOccupation() == null) {
                    road.setOccupation(WASTE_OCCUPATION);
                }
            }
        }
    }

    @Override
    public String getTag() {
        return "waste";
    }
}
