/*
 * Recomputes, every pass, the road-access flag of each building whose draft needs a road, asking a
 * CityModifier whether the building has a road transfer. Nothing is stored: load discards its
 * values and save writes none.
 */
package info.zenromex.theotown.components.buildingcontroller;

import info.zenromex.theotown.draft.BuildingDraft;
import info.zenromex.theotown.map.City;
import info.zenromex.theotown.map.modifier.CityModifier;
import info.zenromex.theotown.map.objects.Building;

import io.fenvatix.stapel2d.util.json.JsonReader;
import io.fenvatix.stapel2d.util.json.JsonWriter;

import java.io.IOException;

public class HasRoadController implements BuildingController {

    private City city;
    private CityModifier modifier;

    public HasRoadController(City city) {
        this.city = city;
        this.modifier = new CityModifier(city);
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
    }

    @Override
    public boolean canHandle(BuildingDraft draft) {
        return draft.needsRoad;
    }

    @Override
    public void beforePass() {
    }

    @Override
    public void accept(Building building) {
        // In a city where isUber is true, every handled building is marked as having a road,
        // whatever the transfer check returns.
        building.setHasRoad(modifier.hasRoadTransfer(building) || city.isUber());
    }

    @Override
    public String getTag() {
        return "road";
    }

}
