/*
 * Subclasses supply a decoded Pixmap through getBitmap, and load decodes, records w and h, and
 * uploads it. getWidth and getHeight call querySize while a size is still 0, so subclasses can
 * measure an image before any load.
 */
package io.fenvatix.stapel2d.drawing;

import com.badlogic.gdx.graphics.Pixmap;

public abstract class AbstractBitmapTextureSource extends TextureSource {

    int w = 0;
    int h = 0;

    public abstract Pixmap getBitmap(Texture t);

    protected void querySize() {

    }

    private Pixmap extractBitmap() {
        Pixmap bmp = getBitmap(texture);
        w = bmp.getWidth();
        h = bmp.getHeight();
        return bmp;
    }

    @Override
    protected int getWidth() {
        // A size of 0 means unknown, so querySize runs again on each call until it sets one.
        if (w == 0) {
            querySize();
        }
        return w;
    }

    @Override
    protected int getHeight() {
        if (h == 0) {
            querySize();
        }
        return h;
    }

    @Override
    public void load(Texture texture) {
        Runtime.getRuntime().gc();
        Pixmap bmp = extractBitmap();
        upload(bmp, 0);
        Runtime.getRuntime().gc();
    }

    @Override
    protected void release(Texture texture) {

    }

}
