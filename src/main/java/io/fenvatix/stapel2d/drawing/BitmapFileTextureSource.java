/*
 * Decodes an image file from a FileHandle into a Pixmap for upload, and measures it separately by
 * decoding a throwaway Pixmap and disposing it.
 */
package io.fenvatix.stapel2d.drawing;

import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.g2d.Gdx2DPixmap;

import java.io.IOException;

/**
 * Provide a Texture from an image file
 */
public class BitmapFileTextureSource extends AbstractBitmapTextureSource {

    private FileHandle path;

    public BitmapFileTextureSource(FileHandle path) {
        this.path = path;
    }

    @Override
    public Pixmap getBitmap(Texture t) {
        byte[] data = path.readBytes();
        try {
            // Asks for 3 channels when the texture's internalFormat is GL_RGB and 4 otherwise, so
            // the decoded layout follows the texture.
            return new Pixmap(new Gdx2DPixmap(data, 0, data.length, t.internalFormat == GL20.GL_RGB ? 3 : 4));
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Reached only after a decoding IOException, which is printed and not rethrown.
        return null;
    }

    @Override
    protected void querySize() {
        Pixmap pix = new Pixmap(path);
        w = pix.getWidth();
        h = pix.getHeight();
        pix.dispose();
    }

}
