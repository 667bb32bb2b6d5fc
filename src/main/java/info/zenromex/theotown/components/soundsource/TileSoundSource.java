/*
 * A sound source over a tile rectangle that is fixed at construction. The three-argument
 * constructor uses a single 1 by 1 tile. The values never change afterwards, and isValid always
 * returns true.
 */
package info.zenromex.theotown.components.soundsource;

import info.zenromex.theotown.map.City;

public class TileSoundSource extends AbstractTileSoundSource {

    private int x;
    private int y;
    private int w;
    private int h;

    public TileSoundSource(City city, int x, int y) {
        this(city, x, y, 1, 1);
    }

    public TileSoundSource(City city, int x, int y, int w, int h) {
        super(city);
        this.x = x;
        this.y = y;
        this.w = w;
        this.h = h;
    }

    @Override
    public float getTileX() {
        return x;
    }

    @Override
    public float getTileY() {
        return y;
    }

    @Override
    public int getTileWidth() {
        return w;
    }

    @Override
    public int getTileHeight() {
        return h;
    }

    @Override
    protected boolean isValid() {
        return true;
    }
}
