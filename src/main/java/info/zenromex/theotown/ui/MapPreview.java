/*
 * Shows a preview of a city map that is rendered on a background thread, with a progress ring and
 * a blinking icon until the result is ready. issueMinimapRendering stops any running render,
 * prepares a texture sized from the map, and starts a thread that fetches the city, renders it and
 * hands the pixels to the texture source. The thread and draw share the flags doneMinimapRendering
 * and doneUpload: the thread sets them when data is ready, and the next draw uploads the texture
 * once and then draws it. flush releases the texture, and the next issueMinimapRendering creates a
 * new one.
 */
package info.zenromex.theotown.ui;

import com.badlogic.gdx.utils.TimeUtils;

import info.zenromex.theotown.map.City;
import info.zenromex.theotown.map.MapSize;
import info.zenromex.theotown.map.MinimapRenderer;
import info.zenromex.theotown.resources.Resources;
import info.zenromex.theotown.resources.Settings;
import info.zenromex.theotown.tools.DefaultTool;
import info.zenromex.theotown.util.Drawing;

import io.fenvatix.stapel2d.drawing.Colors;
import io.fenvatix.stapel2d.drawing.DynamicTextureSource;
import io.fenvatix.stapel2d.drawing.Engine;
import io.fenvatix.stapel2d.drawing.Image;
import io.fenvatix.stapel2d.drawing.Texture;
import io.fenvatix.stapel2d.gui.Gadget;
import io.fenvatix.stapel2d.gui.Master;
import io.fenvatix.stapel2d.gui.SensitiveGadget;
import io.fenvatix.stapel2d.util.Getter;
import io.fenvatix.stapel2d.util.SimpleValue;
import io.fenvatix.stapel2d.util.Value;

public class MapPreview extends SensitiveGadget {

    private boolean doneMinimapRendering, doneUpload;
    private Texture minimapTexture;
    private Image minimap;
    private Thread renderThread;
    private Gadget previewPanel;
    private int border = 1;
    private Value<Float> progress = new SimpleValue<Float>(0f);

    public MapPreview(int x, int y, int width, int height, Gadget parent) {
        super(x, y, width, height, parent);
        // The preview panel is attached to the root gadget rather than to this one, so when made
        // visible it would cover the whole screen with black; it starts hidden.
        final Master gui = (Master) getAbsoluteParent();
        previewPanel = new Gadget(gui) {

            @Override
            public void draw(int x, int y) {
                Engine engine = skin.engine;
                engine.clear(Colors.BLACK);
            }
        };
        previewPanel.fillParent();
        previewPanel.setVisible(false);
    }

    public Value<Float> getProgress() {
        return progress;
    }

    @Override
    public void draw(int x, int y) {
        Engine engine = skin.engine;
        engine.setColor(Colors.MARINE_BLUE);
        engine.drawImage(Resources.IMAGE_WORLD, this.x + x, this.y + y, getWidth(), getHeight(), Resources.FRAME_RECT);

        // The texture is uploaded here in draw, not in the render thread; doneUpload makes
        // loadTexture run only once per finished render.
        if (doneMinimapRendering) {
            if (!doneUpload) {
                doneUpload = true;
                engine.loadTexture(minimapTexture);
            }
            engine.setColor(Colors.WHITE);
            // The image is inset by border on every side; a 100-pixel-wide gadget with border 1
            // draws a 98-pixel-wide image starting one pixel in.
            engine.drawImage(minimap, this.x + x + border, this.y + y + border, getWidth() - 2 * border,
                    getHeight() - 2 * border, 0);
        } else {
            int cx = this.x + x + getWidth() / 2;
            int cy = this.y + y + getHeight() / 2;

            engine.setColor(Colors.WHITE);
            engine.drawImage(Resources.IMAGE_WORLD, this.x + x + border, this.y + y + border, getWidth() - 2 * border,
                    getHeight() - 2 * border, Resources.FRAME_RECT);

            // The sweep starts a quarter turn back from angle zero.
            float startAngle = (float) -Math.PI / 2;
            // Draw hollow sector
            engine.setColor(Colors.MARINE_BLUE);
            // Ring between radius width/3 - 5 and width/3, swept by a full turn times progress;
            // for width 90 the ring runs from radius 25 to 30, and progress 0.25 fills a quarter
            // of it.
            Drawing.drawCircle(cx, cy, getWidth() / 3 - 5, getWidth() / 3, startAngle, startAngle + (float) Math.PI * 2
                    * progress.get(), engine);

            engine.setColor(Colors.WHITE);
            // Icon opacity follows a cosine with an 800 ms period: fully opaque at 0 ms, fully
            // transparent at 400 ms.
            engine.setTransparency(Math.round(127.5f + 127.5f
                    * (float) Math.cos(TimeUtils.millis() % 800 / 800f * 2f * Math.PI)));
            engine.drawImage(Resources.IMAGE_WORLD, cx - 13, cy - 13, Resources.ICON_WIZARD);
            engine.setTransparency(255);
        }
        // Restores the skin's default color so later gadgets are not tinted.
        skin.engine.setColor(skin.colorDefault);
    }

    @Override
    public void flush() {
        super.flush();
        // Setting the field to null makes the next issueMinimapRendering build a fresh texture
        // instead of reusing the released one.
        if (minimapTexture != null) {
            skin.engine.releaseTexture(minimapTexture);
            minimapTexture = null;
        }
    }

    public void issueMinimapRendering(final Getter<City> cityGetter, final MapSize mapSize) {
        // Flush and stop current renderings
        stopRendering();
        // Progress is reset here; nothing in this class moves it afterwards, so callers update it
        // through getProgress.
        progress.set(0f);
        // Free old texture
        Engine engine = skin.engine;
        doneMinimapRendering = false;
        // The texture is square, sized by Texture.findSize from the longer map side.
        int size = Texture.findSize(Math.max(mapSize.getWidth(), mapSize.getHeight()));
        final int textureWidth = size, textureHeight = size;
        // An existing texture is reused only if its size matches; otherwise it is released and
        // recreated below.
        if (minimapTexture != null
                && (minimapTexture.getWidth() != textureWidth || minimapTexture.getHeight() != textureHeight)) {
            engine.releaseTexture(minimapTexture);
            minimapTexture = null;
        }

        // A fresh source sized to the map itself, which may be smaller than the texture, is made
        // on each call, so data from an older render is never attached to it.
        final DynamicTextureSource textureSource = new DynamicTextureSource(mapSize.getWidth(), mapSize.getHeight());
        if (minimapTexture == null) {
            minimapTexture = new Texture(textureSource);
            if (Settings.useLowColorDepth)
                minimapTexture.setColorDepth(16);
        } else
            minimapTexture.setSource(textureSource);

        // Start new one
        renderThread = new Thread() {

            @Override
            public void run() {
                City city = cityGetter.get();
                // Interruption is checked only before the render starts; once
                // MinimapRenderer.render runs, the interrupt does not stop it, so stopRendering's
                // join waits for it to finish.
                if (!isInterrupted() && city != null) {
                    city.applyComponent(new DefaultTool());
                    MinimapRenderer minimapRenderer = new MinimapRenderer(city, mapSize.getWidth(), mapSize.getHeight());
                    minimapRenderer.render();
                    // A thread that is no longer the current renderThread publishes nothing.
                    // setData runs before the flags, and doneUpload is cleared before
                    // doneMinimapRendering is set, so draw never uploads before the data is in
                    // place.
                    if (renderThread == this) {
                        // Set rendered data and indicate for upload
                        textureSource.setData(minimapRenderer.getData());
                        doneUpload = false;
                        doneMinimapRendering = true;
                    }
                }
            }
        };
        renderThread.start();

        // The frame covers only the map area of the possibly larger texture and has a negative
        // height, so the rendered rows are shown flipped vertically.
        minimap = new Image(minimapTexture);
        minimap.addFrame(0, mapSize.getHeight(), mapSize.getWidth(), -mapSize.getHeight());
    }

    /**
     * Blocks the caller until the current render thread ends; if that wait is itself interrupted,
     * the stack trace is printed and the field is cleared anyway.
     */
    public void stopRendering() {
        if (renderThread != null) {
            renderThread.interrupt();
            try {
                renderThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            renderThread = null;
        }
    }

}
