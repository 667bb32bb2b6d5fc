/*
 * Supplies coverage numbers taken from building data. A building counts only while working. Its
 * amount comes from the building, optionally capped by capacity minus a per-building field, and
 * its radius from its influence strength and area. Reached amount scales need by the city's
 * influence at the building, read from a city component on first use and then cached. Neighbor
 * trading is zero unless a subclass overrides it.
 */
package info.zenromex.theotown.components.coverage;

import info.zenromex.theotown.components.DefaultInfluence;
import info.zenromex.theotown.map.City;
import info.zenromex.theotown.map.NeighborCity;
import info.zenromex.theotown.map.components.InfluenceType;
import info.zenromex.theotown.map.objects.Building;

public abstract class DraftDrivenAspect implements Aspect {

    private City city;
    private DefaultInfluence influence;
    protected int coverageAspect;
    private InfluenceType influenceType;

    /**
     * Index into building.getAspects(); -1 turns off both the capacity cap and the extra need.
     */
    protected int buildingField;
    protected boolean infiniteRadius;

    public DraftDrivenAspect(City city, int coverageAspect, InfluenceType influenceType) {
        // No building field and a finite radius.
        this(city, coverageAspect, influenceType, -1, false);
    }

    public DraftDrivenAspect(City city, int coverageAspect, InfluenceType influenceType, int buildingField, boolean infiniteRadius) {
        this.city = city;
        this.coverageAspect = coverageAspect;
        this.influenceType = influenceType;
        this.buildingField = buildingField;
        this.infiniteRadius = infiniteRadius;

    }

    public boolean isActive(Building building) {
        return building.isWorking();
    }

    @Override
    public int providedAmount(Building building) {
        int amount = isActive(building) ? building.getProvidedAmount(coverageAspect) : 0;
        if (amount > 0 && buildingField >= 0) {
            int capacity = building.getAspectCapacity(coverageAspect);
            if (capacity > 0) {
                // Capacity minus the field value caps the amount, never below zero: amount 50,
                // capacity 100 and field 80 give 20, and field 120 gives 0. A capacity of 0 or
                // less leaves the amount uncapped.
                amount = Math.max(Math.min(amount, capacity - building.getAspects()[buildingField]), 0);
            }
        }
        return amount;
    }

    @Override
    public int providedRadius(Building building) {

        int value = building.getInfluenceInduceVector()[influenceType.ordinal()];
        int area = building.getWidth() * building.getHeight();

        // Radius is round(sqrt(4 × area × |value| - 1)); a 2×2 building with value 5 gives
        // sqrt(79) ≈ 8.9, so 9. With value 0 the root is NaN, which Math.round turns into 0.
        return isActive(building) ? Math.round((float) Math.sqrt(area * Math.abs(value) * 4 - 1)) : 0;
    }

    @Override
    public int neededAmount(Building building) {
        // Need checks isWorking directly, so a subclass overriding isActive changes supply and
        // radius but not need.
        if (building.isWorking()) {
            if (buildingField == -1) {
                return building.getNeededAmount(coverageAspect);
            } else {
                // The field adds one unit of need per started ten, so a field value of 25 adds 3.
                return (int) Math.ceil(building.getAspects()[buildingField] / 10f) + building.getNeededAmount(coverageAspect);
            }
        } else {
            return 0;
        }

    }

    @Override
    public int reachedAmount(Building building) {
        if (influence == null) {
            influence = (DefaultInfluence) city.getComponent(2);
        }
        float value = influence.getInfluence(building, influenceType.ordinal());

        // Rounds need times influence; need 10 at influence 0.75 gives 8.
        return Math.round(building.getNeededAmount(coverageAspect) * value);
    }

    @Override
    public boolean hasInfiniteRadius() {
        return infiniteRadius;
    }

    @Override
    public int getNeighborTrading(NeighborCity neighbor) {
        // Zero means the calculator sees neither neighbor supply nor neighbor demand.
        return 0;
    }

    @Override
    public void setNeighborTrading(NeighborCity neighbor, int desire) {

    }
}
