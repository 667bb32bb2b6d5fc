/*
 * Waste disposal coverage: waste disposal buildings supply the city's RCI buildings. With building
 * field 0 and infinite radius, unmet need can be served beyond the radius or by neighbor offers.
 * Neighbor trading is kept in the waste disposal export value.
 */
package info.zenromex.theotown.components.coverage;

import info.zenromex.theotown.draft.BuildingType;
import info.zenromex.theotown.map.City;
import info.zenromex.theotown.map.NeighborCity;
import info.zenromex.theotown.map.components.InfluenceType;
import info.zenromex.theotown.map.objects.Building;

import java.util.List;

public class WasteDisposalAspect extends DraftDrivenAspect {

    public WasteDisposalAspect(City city) {
        // Field 0 caps a provider at capacity minus that field's value and adds ceil(value / 10)
        // to a needer's need.
        super(city, CoverageAspect.WASTE_DISPOSAL, InfluenceType.WASTE_DISPOSAL, 0, true);
    }

    @Override
    public List<Building> getProviders(City city) {
        return city.getBuildings().getBuildingsOfType(BuildingType.WASTE_DISPOSAL);
    }

    @Override
    public List<Building> getNeeders(City city) {
        return city.getBuildings().getRciBuildings();
    }

    @Override
    public int getNeighborTrading(NeighborCity neighbor) {
        // A negative export counts as supply from the neighbor and a positive one as its demand,
        // which calculate lowers by what stays unserved.
        return neighbor.getTradingRelation().getWasteDisposalExport();
    }

    @Override
    public void setNeighborTrading(NeighborCity neighbor, int desire) {
        neighbor.getTradingRelation().setWasteDisposalExport(desire);
    }
}
