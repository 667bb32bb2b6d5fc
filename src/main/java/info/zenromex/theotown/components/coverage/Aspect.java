/*
 * Describes one coverage kind for CoverageCalculator. It says which buildings supply and need it,
 * how much each supplies and over what radius, and how much of each need influence already meets.
 * It also says whether supply may reach past the radius and gives a trading value per neighbor.
 */
package info.zenromex.theotown.components.coverage;

import info.zenromex.theotown.map.City;
import info.zenromex.theotown.map.NeighborCity;
import info.zenromex.theotown.map.objects.Building;

import java.util.List;

public interface Aspect {

    int providedAmount(Building building);

    int providedRadius(Building building);

    boolean hasInfiniteRadius();

    int neededAmount(Building building);

    int reachedAmount(Building building);

    List<Building> getProviders(City city);

    List<Building> getNeeders(City city);

    /**
     * CoverageCalculator reads a negative value as supply offered by that neighbor and a positive
     * one as that neighbor's demand.
     */
    int getNeighborTrading(NeighborCity neighbor);

    void setNeighborTrading(NeighborCity neighbor, int desire);
}
