/*
 * A sound source over a building's tile footprint. Position and size are read from the building on
 * every call, so the sound follows the building's current values. The source always reports itself
 * valid.
 */
package info.zenromex.theotown.components.soundsource;

import info.zenromex.theotown.map.City;
import info.zenromex.theotown.map.objects.Building;

public class BuildingSoundSource extends AbstractTileSoundSource {

    protected Building building;

    public BuildingSoundSource(City city, Building building) {
        super(city);
        this.building = building;
    }

    @Override
    public float getTileX() {
        return building.getX();
    }

    @Override
    public float getTileY() {
        return building.getY();
    }

    @Override
    public int getTileWidth() {
        return building.getWidth();
    }

    @Override
    public int getTileHeight() {
        return building.getHeight();
    }

    @Override
    protected boolean isValid() {
        return true;
    }
}
