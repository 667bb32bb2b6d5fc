/*
 * Combines several bitmap sources into one texture that may span more than one unit. Each added
 * source is stored with its target x, y and unit in parallel lists that share one index. When the
 * texture loads, each source is asked for its pixmap, which is uploaded at the stored position and
 * unit and then disposed.
 */
package io.fenvatix.stapel2d.drawing;

import com.badlogic.gdx.graphics.Pixmap;

import io.fenvatix.stapel2d.util.IntList;

import java.util.ArrayList;
import java.util.List;

/**
 * Source that combines several bitmap sources into one texture.
 * Possibly, several units will be used for this texture.
 */
public final class TiledTextureSource extends TextureSource {

    /**
     * Size of a single unit; addSource uses it to move positions that lie past one unit into a
     * neighbouring unit.
     */
    private int w, h;
    private int units;
    private List<AbstractBitmapTextureSource> bitmaps;
    /**
     * Entry i of each list belongs to bitmaps.get(i), so all four lists must always grow together.
     */
    private IntList targetX, targetY, targetUnit;

    public TiledTextureSource(int w, int h) {
        this(w, h, 1);
    }

    public TiledTextureSource(int w, int h, int units) {
        this.w = w;
        this.h = h;
        this.units = units;

        bitmaps = new ArrayList<AbstractBitmapTextureSource>();
        targetX = new IntList();
        targetY = new IntList();
        targetUnit = new IntList();
    }

    public void addBitmap(int id, int x, int y) {
        addBitmap(id, x, y, 0);
    }

    /**
     * The id, position and unit are ignored, so bitmaps added this way never appear in the
     * texture.
     */
    public void addBitmap(int id, int x, int y, int unit) {
        // Adding bitmaps by id is not supported; does nothing.
    }

    public void addSource(AbstractBitmapTextureSource source, int x, int y) {
        addSource(source, x, y, 0);
    }

    /**
     * Only one unit width or height is subtracted: with w = h = 256, (300, 10, unit 0) becomes
     * (44, 10, unit 1), and (300, 300, unit 0) becomes (44, 44, unit 3).
     */
    public void addSource(AbstractBitmapTextureSource source, int x, int y, int unit) {
        // Positions beyond the unit size are moved to the neighbouring unit
        if (x >= w) {
            x -= w;
            unit++;
        }
        if (y >= h) {
            y -= h;
            unit += 2;
        }

        // The unit is remapped here using the current w and h, so later calls to setWidth or
        // setHeight do not move entries already added.
        bitmaps.add(source);
        targetX.add(x);
        targetY.add(y);
        targetUnit.add(unit);
    }

    @Override
    public int getWidth() {
        return w;
    }

    @Override
    public int getHeight() {
        return h;
    }

    @Override
    public int getUnits() {
        return units;
    }

    public void setWidth(int w) {
        this.w = w;
    }

    public void setHeight(int h) {
        this.h = h;
    }

    public void setUnits(int units) {
        this.units = units;
    }

    @Override
    protected void load(Texture texture) {
        for (int i = 0; i < bitmaps.size(); i++) {
            Pixmap bmp = bitmaps.get(i).getBitmap(texture);
            // A source that yields no pixmap is skipped, and its entry stays in the lists.
            if (bmp != null) {
                int x = targetX.get(i);
                int y = targetY.get(i);
                int unit = targetUnit.get(i);
                upload(bmp, x, y, unit);

                // The pixmap is disposed right after upload, so each call to load gets a fresh one
                // from its source.
                bmp.dispose();
            }
        }
    }

    @Override
    protected void release(Texture texture) {

    }
}
