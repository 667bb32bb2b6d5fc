/*
 * Loads images through libGDX's Gdx2DPixmap decoder and can premultiply their colours by alpha.
 * loadPAPixmap chains the two steps, and a load failure returns null instead of throwing.
 */
package info.zenromex.theotown.util;

import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.g2d.Gdx2DPixmap;

import java.io.IOException;
import java.io.InputStream;
import java.nio.IntBuffer;

public final class PixmapUtil {

    /**
     * Works in place and returns the same Pixmap. Only RGBA8888 pixmaps are changed; other formats
     * come back untouched.
     */
    public static Pixmap premultiplyAlpha(Pixmap pixmap) {
        if (pixmap.getFormat() == Pixmap.Format.RGBA8888) {
            IntBuffer pixels = pixmap.getPixels().asIntBuffer();
            int length = pixmap.getWidth() * pixmap.getHeight();

            for (int i = 0; i < length; i++) {
                int color = pixels.get(i);

                // Each pixel int is read with red in the top byte and alpha in the bottom byte.
                int r = (color >>> 24) & 0xFF;
                int g = (color >>> 16) & 0xFF;
                int b = (color >>> 8) & 0xFF;
                int a = color & 0xFF;

                // Integer division truncates: red 200 with alpha 128 becomes 200 * 128 / 255 =
                // 100, alpha 255 leaves colours unchanged and alpha 0 makes them 0.
                r = (r * a) / 0xFF;
                g = (g * a) / 0xFF;
                b = (b * a) / 0xFF;

                color = (r << 24) | (g << 16) | (b << 8) | a;
                pixels.put(i, color);
            }
        }

        return pixmap;
    }

    public static Pixmap loadPixmap(FileHandle file, int format) {
        try {
            InputStream is = file.read();
            Gdx2DPixmap pix = new Gdx2DPixmap(is, format);
            is.close();
            return new Pixmap(pix);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static Pixmap loadPAPixmap(FileHandle file, int format) {
        Pixmap pixmap = loadPixmap(file, format);
        // Null from loadPixmap is passed through instead of being premultiplied.
        return pixmap == null ? null : premultiplyAlpha(pixmap);
    }

}
