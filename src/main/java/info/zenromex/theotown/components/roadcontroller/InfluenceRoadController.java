/*
 * Samples about one road in ten from those passed to accept during a pass. In afterPass it
 * refreshes each sampled road's stored traffic value and then empties the sample. The refresh is
 * wrapped in a removal and re-addition of that tile's influence through a CityModifier bound to
 * the same city. afterPass must follow the accepts of the same pass, since it only sees roads
 * collected since the last clear.
 */
package info.zenromex.theotown.components.roadcontroller;

import info.zenromex.theotown.draft.RoadDraft;
import info.zenromex.theotown.map.City;
import info.zenromex.theotown.map.modifier.CityModifier;
import info.zenromex.theotown.map.objects.Road;
import info.zenromex.theotown.resources.Resources;

import java.util.ArrayList;
import java.util.List;

public class InfluenceRoadController implements RoadController {

    private City city;
    private CityModifier modifier;
    private List<Road> roads = new ArrayList<Road>();

    public InfluenceRoadController(City city) {
        this.city = city;
        this.modifier = new CityModifier(city);
    }

    public void prepare() {
        // Nothing
    }

    public boolean canHandle(RoadDraft draft) {
        return true;
    }

    public void beforePass() {
        // Nothing
    }

    public void accept(Road road) {
        if (Resources.RND.nextFloat() < 0.1f) {
            this.roads.add(road);
        }
    }

    public void afterPass() {
        for (int i = 0; i < this.roads.size(); i++) {
            Road road = this.roads.get(i);
            int x = road.x;
            int y = road.y;
            int lvl = road.level;
            // Acts only if the road is still the one at that tile and level, so a road replaced
            // between accept and afterPass is left alone.
            if (this.city.getTile(x, y).getRoad(lvl) == road) {
                this.modifier.removeTileInfluence(x, y);
                // The traffic amount is scaled by ten and rounded, so 0.34 gives 3. This write
                // sits between removeTileInfluence and addTileInfluence.
                road.lastAppliedTrafficAmount = Math.round(10f * road.trafficAmount);
                this.modifier.addTileInfluence(x, y);
            }
        }
        // Clearing stops this pass's sample from being handled again in the next pass.
        this.roads.clear();
    }

    @Override
    public String getTag() {
        return "influence road controller";
    }

}
