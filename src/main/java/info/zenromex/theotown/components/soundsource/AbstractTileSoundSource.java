/*
 * Places an area sound over a rectangle of tiles. Subclasses supply the tile position and size.
 * getX and getY rotate the rectangle's centre to the current view, step back by half the size, and
 * convert the result to absolute screen coordinates. getWidth and getHeight give the pixel size at
 * 32 by 16 pixels per tile, scaled by the iso converter.
 */
package info.zenromex.theotown.components.soundsource;

import info.zenromex.theotown.map.City;

public abstract class AbstractTileSoundSource extends AreaSoundSource {

    private City city;

    protected AbstractTileSoundSource(City city) {
        this.city = city;
    }

    public abstract float getTileX();

    public abstract float getTileY();

    public int getTileWidth() { return 1; }

    public int getTileHeight() { return 1; }

    @Override
    public int getX() {
        float tx = getTileX();
        float ty = getTileY();
        float tw = getTileWidth();
        float th = getTileHeight();
        // For a 2 by 2 footprint at tile (10, 5), the point passed for rotation is (11, 6). After
        // rotation, 1 is subtracted from each coordinate to get back to a corner.
        float vx = city.originalToRotatedX(tx + tw / 2f, ty + tw / 2f) - tw / 2f;
        float vy = city.originalToRotatedY(tx + th / 2f, ty + th / 2f) - th / 2f;
        return Math.round(city.getIsoConverter().isoToAbsX(vx, vy));
    }

    @Override
    public int getY() {
        float tx = getTileX();
        float ty = getTileY();
        float tw = getTileWidth();
        float th = getTileHeight();
        float vx = city.originalToRotatedX(tx + tw / 2f, ty + tw / 2f) - tw / 2f;
        float vy = city.originalToRotatedY(tx + th / 2f, ty + th / 2f) - th / 2f;
        return Math.round(city.getIsoConverter().isoToAbsY(vx, vy));
    }

    @Override
    public int getWidth() {
        // For example, two tiles wide at an absolute x scale of 1.5 gives a width of 96.
        return Math.round(32 * getTileWidth() * city.getIsoConverter().getAbsScaleX());
    }

    @Override
    public int getHeight() {
        return Math.round(16 * getTileHeight() * city.getIsoConverter().getAbsScaleY());
    }
}
