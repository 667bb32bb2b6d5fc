/*
 * Body disposal coverage: body disposal buildings supply the city's RCI buildings. With building
 * field 1 and infinite radius, unmet need can be served beyond the radius or by neighbor offers.
 * Neighbor trading is kept in the body disposal export value.
 */
package info.zenromex.theotown.components.coverage;

import info.zenromex.theotown.draft.BuildingType;
import info.zenromex.theotown.map.City;
import info.zenromex.theotown.map.NeighborCity;
import info.zenromex.theotown.map.components.InfluenceType;
import info.zenromex.theotown.map.objects.Building;

import java.util.List;

public class BodyDisposalAspect extends DraftDrivenAspect {

    public BodyDisposalAspect(City city) {
        // Field 1 caps a provider at capacity minus that field's value and adds ceil(value / 10)
        // to a needer's need.
        super(city, CoverageAspect.BODY_DISPOSAL, InfluenceType.BODY_DISPOSAL, 1, true);
    }

    @Override
    public List<Building> getProviders(City city) {
        return city.getBuildings().getBuildingsOfType(BuildingType.BODY_DISPOSAL);
    }

    @Override
    public List<Building> getNeeders(City city) {
        return city.getBuildings().getRciBuildings();
    }

    @Override
    public int getNeighborTrading(NeighborCity neighbor) {
        return neighbor.getTradingRelation().getBodyDisposalExport();
    }

    @Override
    public void setNeighborTrading(NeighborCity neighbor, int desire) {
        neighbor.getTradingRelation().setBodyDisposalExport(desire);
    }
}
