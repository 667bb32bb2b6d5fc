/*
 * Health care coverage: working medic buildings supply residential buildings through the health
 * influence. With no building field and a finite radius, amounts come straight from the buildings
 * and only the in-radius pass applies.
 */
package info.zenromex.theotown.components.coverage;

import info.zenromex.theotown.draft.BuildingType;
import info.zenromex.theotown.map.City;
import info.zenromex.theotown.map.components.InfluenceType;
import info.zenromex.theotown.map.objects.Building;

import java.util.List;

public class HealthCareAspect extends DraftDrivenAspect {

    public HealthCareAspect(City city) {
        super(city, CoverageAspect.HEALTH_CARE, InfluenceType.HEALTH);
    }

    @Override
    public List<Building> getProviders(City city) {
        return city.getBuildings().getBuildingsOfType(BuildingType.MEDIC);
    }

    @Override
    public List<Building> getNeeders(City city) {
        return city.getBuildings().getBuildingsOfType(BuildingType.RESIDENTIAL);
    }
}
