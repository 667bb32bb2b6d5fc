/*
 * Sets up the runtime services for a game: touch and key mappers, text, bitmap, texture and shader
 * loading, translation passed on to a TranslationManager, and a drawing Engine whose buffers are
 * sized from the heap. onCreation must run before drawing, onSizeChange keeps the engine and the
 * stored size in step, and each frame is wrapped in beginFrame and endFrame. beginFrame measures
 * the frame time that getDeltaTime and getFPS report.
 */
package io.fenvatix.stapel2d.gamestack;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.g2d.Gdx2DPixmap;

import io.fenvatix.stapel2d.drawing.BitmapFileTextureSource;
import io.fenvatix.stapel2d.drawing.Engine;
import io.fenvatix.stapel2d.drawing.Shader;
import io.fenvatix.stapel2d.drawing.Texture;
import io.fenvatix.stapel2d.key.KeyMapper;
import io.fenvatix.stapel2d.touch.TouchMapper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Creates both a TouchMapper and a KeyMapper
 */
public class Stapel2DGameContext implements Translator {

    /**
     * Floor and fallback frame time in seconds, which caps getFPS at 100.
     */
    public static final float MIN_DELTA_TIME = 0.01f;

    /**
     * Both stay 0 until the first onSizeChange.
     */
    private int width, height;

    private long lastRender;
    private float deltaTime;

    private TouchMapper touch;
    private KeyMapper key;

    private Engine engine;

    private TranslationManager translationManager;

    public Stapel2DGameContext(TranslationManager translationManager) {

        touch = new TouchMapper();
        key = new KeyMapper();

        this.translationManager = translationManager;

        /*
         * Initialize the engine
         */
        long heapSize = Runtime.getRuntime().maxMemory();
        // The buffer budget is an eighth of the heap, up to 256 * 16384 = 4194304 bytes; a 16 MB
        // heap gives a 2 MB budget.
        long maxSize = Math.min(heapSize / 8, 256 * 16384); // max 4 MB
        int maxQuadCount = 1; // init max quad count
        int maxElementArrayQuadCount = 2; // init max element array quad count

        /*
            This loop checks for the memory usage and doubles the quadCount/elementArrayQuadCount
            while the doubled buffers still fit.
         */
        while (Engine.getMemoryConsumption(2 * maxQuadCount, Math.min(2 * maxElementArrayQuadCount,
                8191), true) <= maxSize) {
            // The quad count doubles on each pass, so it stays a power of two, while the element
            // array count follows it but stops at 8191.
            maxQuadCount *= 2;
            maxElementArrayQuadCount = Math.min(2 * maxElementArrayQuadCount, 8191);
        }
        engine = new Engine(maxQuadCount, maxElementArrayQuadCount, true);
        Gdx.app.debug(this.getClass().getSimpleName(), String.format("Initialized stapel2d engine, buffers need %f MB, heap size is %f MB", engine.getMemoryConsumption() / (1024.0f * 1024.0f), heapSize / (1024.0f * 1024.0f)));
        Gdx.app.debug(this.getClass().getSimpleName(), String.format("Max quad count is %d", maxQuadCount));

        // Gives a usable delta time before the first beginFrame.
        deltaTime = MIN_DELTA_TIME;
    }


    public TouchMapper getTouch() {

        return touch;
    }


    public KeyMapper getKey() {

        return key;
    }


    public Texture loadTexture(FileHandle file) {
        return new Texture(new BitmapFileTextureSource(file));
    }


    public Pixmap loadBitmap(FileHandle file) {
        InputStream is = file.read();

        Pixmap bmp = null;
        try {
            // If an IOException occurs, the stack trace is printed and null is returned.
            bmp = new Pixmap(new Gdx2DPixmap(is, 0));
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return bmp;
    }

    public String loadTextFile(FileHandle file) {
        InputStream stream = file.read();
        BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
        StringBuilder b = new StringBuilder(1024);
        try {
            String t = reader.readLine();
            while (t != null) {
                b.append(t);
                b.append('\n');
                t = reader.readLine();
            }
        } catch (IOException e) {
            // A read error does not throw; the marker text is returned as part of the content,
            // after any lines read before the failure.
            b.append("!!! Error while reading string from text file: " + e.toString() + " !!!");
        }

        try {
            reader.close();
        } catch (IOException e) {
            // A failure to close the reader is rethrown unchecked, unlike a read failure.
            throw new RuntimeException("loadTextFile(" + file + "): ", e);
        }

        return b.toString();
    }

    @Override
    public String _translate(String id) {
        return translationManager._translate(id);
    }

    @Override
    public String translate(int id) {
        return translationManager.translate(id);
    }

    public TranslationManager getTranslationManager() {
        return translationManager;
    }

    public Shader loadShader(FileHandle vertexShaderId, FileHandle fragmentShaderId) {
        // Both files are read in full first, so an error marker from loadTextFile would be passed
        // on as shader source.
        return new Shader(loadTextFile(vertexShaderId), loadTextFile(fragmentShaderId));
    }

    public InputStream openStream(FileHandle resID) {
        return resID.read();
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public void onCreation() {
        engine.setUp();
    }

    public void onSizeChange(int w, int h) {
        engine.resize(w, h);
        // The engine is resized before the stored width and height change.
        width = w;
        height = h;
    }

    public void beginFrame() {
        long ms = System.currentTimeMillis();
        // lastRender starts at 0, so the first frame's gap is huge and falls back to 0.01. A gap
        // of 16 ms gives 0.016, while 5 ms or 1500 ms both become 0.01.
        deltaTime = (ms - lastRender) / 1000f;
        if ((deltaTime > 1f) || (deltaTime < MIN_DELTA_TIME)) {
            deltaTime = MIN_DELTA_TIME;
        }

        lastRender = ms;
    }

    public void endFrame() {
        // Called once per frame after drawing, to pair with beginFrame.
        engine.flip();
    }

    public float getDeltaTime() {
        return deltaTime;
    }

    public float getFPS() {
        // deltaTime is never below 0.01, so a delta of 0.016 gives 62.5 and the result never
        // exceeds 100.
        return 1f / deltaTime;
    }

    public Engine getEngine() {
        return engine;
    }
}
