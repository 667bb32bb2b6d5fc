/*
 * Decodes an image from an InputStream produced by a Getter. getBitmap and querySize each ask the
 * Getter for a new stream, since decoding consumes it, and close it afterwards.
 */
package io.fenvatix.stapel2d.drawing;

import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.g2d.Gdx2DPixmap;

import io.fenvatix.stapel2d.util.Getter;

import java.io.IOException;
import java.io.InputStream;

public class BitmapStreamTextureSource extends AbstractBitmapTextureSource {

    private Getter<InputStream> getStream;

    public BitmapStreamTextureSource(Getter<InputStream> getStream) {
        this.getStream = getStream;
    }

    @Override
    public Pixmap getBitmap(Texture t) {
        Pixmap bmp = null;
        try {
            InputStream is = getStream.get();
            bmp = new Pixmap(new Gdx2DPixmap(is, 0));
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Null when opening or decoding threw an IOException.
        return bmp;
    }

    @Override
    protected void querySize() {
        Pixmap bmp = null;
        try {
            InputStream is = getStream.get();
            bmp = new Pixmap(new Gdx2DPixmap(is, 0));
            is.close();
            // Reached only when decoding succeeded; on failure w and h keep their old values, so a
            // size of 0 makes getWidth try again.
            w = bmp.getWidth();
            h = bmp.getHeight();
            bmp.dispose();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
