/*
 * Draws a live minimap of a city, re-rendered on a background thread, and lets a touch move the
 * city view to the touched spot. prepareDrawing, called from each draw and getImage, uploads the
 * renderer's buffered data once a render is done, and starts a new render every 64 calls. flush
 * resets the counter so that the next call starts a render at once. On top of the map it draws the
 * current view area as a translucent quad, with a thin strip along one edge, mapped into minimap
 * pixels.
 */
package info.zenromex.theotown.ui;

import info.zenromex.theotown.map.City;
import info.zenromex.theotown.map.IsoConverter;
import info.zenromex.theotown.map.MinimapRenderer;
import info.zenromex.theotown.resources.Resources;
import info.zenromex.theotown.resources.Settings;

import io.fenvatix.stapel2d.drawing.DynamicTextureSource;
import io.fenvatix.stapel2d.drawing.Engine;
import io.fenvatix.stapel2d.drawing.Image;
import io.fenvatix.stapel2d.drawing.Texture;
import io.fenvatix.stapel2d.gui.Gadget;
import io.fenvatix.stapel2d.gui.SensitiveGadget;

public class Minimap extends SensitiveGadget {

    private City city;
    private DynamicTextureSource textureSource;
    private Texture texture;
    private Image img;
    private int drawCounter;
    private boolean workerWorking;
    private MinimapRenderer minimapRenderer;
    private boolean done;

    public Minimap(City city, int x, int y, int width, int height, Gadget parent) {
        super(x, y, width, height, parent);
        this.city = city;

        // Each texture side is the city side capped at 1024 or 128; a 200 by 200 city at low
        // resolution gives a 128 by 128 texture.
        int maxSize = Settings.realMinimapResolution ? 1024 : 128;
        int textureWidth = Math.min(city.getWidth(), maxSize);
        int textureHeight = Math.min(city.getHeight(), maxSize);

        textureSource = new DynamicTextureSource(textureWidth, textureHeight);
        texture = new Texture(textureSource);
        minimapRenderer = new MinimapRenderer(city, textureWidth, textureHeight);

        img = new Image(texture);
        // Negative height flips the image vertically, which is why draw and onUpdate both invert
        // y.
        img.addFrame(0, textureHeight, textureWidth, -textureHeight);
    }

    private void prepareDrawing() {
        Engine engine = skin.engine;
        if (!workerWorking && done) {
            // Upload happens only when a render has finished and no worker is running, so the
            // buffer is not read while it is being rewritten.
            textureSource.setData(minimapRenderer.getBufferData());
            engine.loadTexture(texture);
            done = false;
        }
        if (drawCounter <= 0 && !workerWorking) {
            workerWorking = true;
            new Thread() {

                @Override
                public void run() {
                    minimapRenderer.render();
                    // workerWorking is cleared before done is set; prepareDrawing needs both
                    // states before it uploads.
                    workerWorking = false;
                    done = true;
                }
            }.start();
            // A new render starts at most once per 64 prepareDrawing calls, unless flush sets the
            // counter to 0 in between.
            drawCounter = 64;
        }
        drawCounter--;
    }

    /**
     * Calling this also advances the render counter and may start a render or upload, just like
     * drawing.
     */
    public Image getImage() {
        prepareDrawing();
        return img;
    }

    @Override
    public void draw(int x, int y) {
        draw(this.x + x, this.y + y, width, height);
        drawChildren(x, y);
    }

    public void draw(int x, int y, int width, int height) {
        Engine engine = skin.engine;
        prepareDrawing();
        engine.drawImage(img, x, y, width, height, 0);

        float[] uvs = Resources.IMAGE_WORLD.getUVCoords(Resources.FRAME_RECT);
        float[] rect = new float[8];
        IsoConverter iso = city.getIsoConverter();
        float vw = iso.getView().getWidth();
        float vh = iso.getView().getHeight();
        // Scale from city tiles to minimap pixels; a 128-pixel-wide gadget for a 256-tile city
        // gives fx = 0.5.
        float fx = (float) width / city.getWidth();
        float fy = (float) height / city.getHeight();
        // The four corners of the visible view are converted to map positions and then to minimap
        // pixels, with y measured from the bottom to match the flipped image.
        rect[0] = fx * iso.absToIsoX(0, 0);
        rect[1] = height - fy * iso.absToIsoY(0, 0);
        rect[2] = fx * iso.absToIsoX(vw, 0);
        rect[3] = height - fy * iso.absToIsoY(vw, 0);
        rect[4] = fx * iso.absToIsoX(vw, vh);
        rect[5] = height - fy * iso.absToIsoY(vw, vh);
        rect[6] = fx * iso.absToIsoX(0, vh);
        rect[7] = height - fy * iso.absToIsoY(0, vh);

        // The two triangles 0-4-2 and 0-6-4 fill the view quad with additive blending at alpha 64,
        // clipped to the minimap.
        engine.setClipRect(x, y, width, height);
        engine.setAdditive(255);
        engine.setTransparency(64);
        engine.drawTextureTriangle(Resources.TEXTURE_WORLD, x + rect[0], y + rect[1], x + rect[4], y + rect[5], x
                + rect[2], y + rect[3], uvs[0], uvs[1], uvs[2], uvs[3], uvs[2], uvs[1]);
        engine.drawTextureTriangle(Resources.TEXTURE_WORLD, x + rect[0], y + rect[1], x + rect[6], y + rect[7], x
                + rect[4], y + rect[5], uvs[0], uvs[1], uvs[0], uvs[3], uvs[2], uvs[3]);

        // The first two corners are replaced with the fourth and third corners shifted one pixel
        // left and up, so the next two triangles draw a 1-pixel strip along the edge from the
        // fourth corner to the third.
        int w = 1;
        rect[0] = rect[6] - w;
        rect[1] = rect[7] - w;
        rect[2] = rect[4] - w;
        rect[3] = rect[5] - w;

        engine.drawTextureTriangle(Resources.TEXTURE_WORLD, x + rect[0], y + rect[1], x + rect[4], y + rect[5], x
                + rect[2], y + rect[3], uvs[0], uvs[1], uvs[2], uvs[3], uvs[2], uvs[1]);
        engine.drawTextureTriangle(Resources.TEXTURE_WORLD, x + rect[0], y + rect[1], x + rect[6], y + rect[7], x
                + rect[4], y + rect[5], uvs[0], uvs[1], uvs[0], uvs[3], uvs[2], uvs[3]);

        // Restores opacity, blending and clipping for the rest of the frame.
        engine.setTransparency(255);
        engine.setAdditive(0);
        engine.resetClipping();
    }

    @Override
    protected void onUpdate() {
        super.onUpdate();
        if (tp != null) {
            // Touch position to tile, with y counted from the bottom; on a 128-pixel-wide minimap
            // of a 256-tile city, a touch 64 pixels from the left gives x = 128.
            int x = Math.round((city.getWidth() * (tp.getX() - rect.getX()) / rect.getWidth()));
            int y = Math.round((city.getHeight() * (-tp.getY() + rect.getY() + rect.getHeight()) / rect.getHeight()));
            int origX = city.rotatedToOriginalX(x, y);
            int origY = city.rotatedToOriginalY(x, y);
            // The rotated tile is converted back to unrotated coordinates before focusing, and the
            // current scale is kept.
            city.focus(origX, origY, city.getScale());

            // Forces a re-render on the next draw so the moved view appears at once.
            flush();
        }
    }

    @Override
    public void setVisible(boolean visible) {
        super.setVisible(visible);
        flush();
    }

    @Override
    public void flush() {
        // Only resets the counter, without calling the inherited flush; the next prepareDrawing
        // starts a render if no worker is running.
        drawCounter = 0;
    }

    @Override
    public void free() {
        // The texture is released before the gadget itself is freed.
        skin.engine.releaseTexture(texture);
        super.free();
    }
}
