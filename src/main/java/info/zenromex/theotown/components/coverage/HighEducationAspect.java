/*
 * High education coverage: education buildings supply residential buildings through the
 * high-education influence. It uses the base defaults of no building field, finite radius and no
 * neighbor trading, so only in-radius supply counts.
 */
package info.zenromex.theotown.components.coverage;

import info.zenromex.theotown.draft.BuildingType;
import info.zenromex.theotown.map.City;
import info.zenromex.theotown.map.components.InfluenceType;
import info.zenromex.theotown.map.objects.Building;

import java.util.List;

public class HighEducationAspect extends DraftDrivenAspect {

    public HighEducationAspect(City city) {
        super(city, CoverageAspect.EDUCATION_HIGH, InfluenceType.EDUCATION_HIGH);
    }

    @Override
    public List<Building> getProviders(City city) {
        return city.getBuildings().getBuildingsOfType(BuildingType.EDUCATION);
    }

    @Override
    public List<Building> getNeeders(City city) {
        return city.getBuildings().getBuildingsOfType(BuildingType.RESIDENTIAL);
    }

}
