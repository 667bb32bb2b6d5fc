/*
 * Reports a fixed width, height and unit count without supplying any pixel data; load and release
 * do nothing, so no pixels are uploaded.
 */
package io.fenvatix.stapel2d.drawing;

/**
 * A buffer texture source, will hold a uninitialized texture upon load
 */
public final class EmptyTextureSource extends TextureSource {

    private int width;
    private int height;
    private int units;

    public EmptyTextureSource(int width, int height) {
        // Defaults to a single unit.
        this(width, height, 1);
    }

    public EmptyTextureSource(int width, int height, int units) {
        this.width = width;
        this.height = height;
        this.units = units;
    }

    @Override
    protected int getWidth() {
        return width;
    }

    @Override
    protected int getHeight() {
        return height;
    }

    @Override
    public int getUnits() {
        return units;
    }

    @Override
    protected void load(Texture texture) {
    }

    @Override
    protected void release(Texture texture) {
    }
}
