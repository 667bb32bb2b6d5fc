/*
 * Batches textured quads for a 2D renderer on top of the libGDX GL20 interface and draws them with
 * as few OpenGL calls as it can. The shape drawing methods cull off-screen shapes. For each quad
 * they then append four vertices, four packed colors and four texture coordinates to plain Java
 * arrays. A flush copies the pending range into direct buffers in chunks and issues indexed
 * triangle draws against the one index buffer built in setUp, which must therefore run first.
 * Pending quads are flushed whenever the texture, shader, blending mode or framebuffer changes,
 * and flush draws nothing until resize has supplied a nonzero size. A context counter bumped by
 * setUp is compared with the counter stored on each texture, shader and framebuffer so they are
 * reloaded lazily, and with buffering flip swaps in a second array set so quads of the previous
 * frame can be redrawn by index.
 */
package io.fenvatix.stapel2d.drawing;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.utils.TimeUtils;

import io.fenvatix.stapel2d.util.ScreenRect;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;
import java.util.Locale;

public final class Engine {

    /**
     * Maps virtual pixel coordinates (origin top-left, y growing downward) to clip space: with
     * viewport set by flush to (2/w, -2/h) and w = 800, x = 0 gives -1 and x = 800 gives 1, while
     * y = 0 gives 1 (top) and y = h gives -1. The offset uniform shifts every vertex before
     * scaling.
     */
    private static final String vsShader = "attribute vec2 vVertex;\n" +
            "attribute vec4 vColor;\n" +
            "attribute vec2 vTexCoord;\n" +
            "uniform vec2 viewport;\n" +
            "uniform vec2 offset;\n" +
            "varying vec4 color;\n" +
            "varying vec2 texCoord;\n" +
            "void main() {\n" +
            "    color = vColor;\n" +
            "    texCoord = vTexCoord;\n" +
            "    gl_Position = vec4((vVertex.x + offset.x) * viewport.x - 1.0, (vVertex.y + offset.y) * viewport.y + 1.0, 0.0, 1.0);\n" +
            "}";

    /**
     * Tints each texel by the interpolated vertex color; since calculateColor premultiplies by
     * alpha, the output is premultiplied too, matching the GL_ONE source factor of
     * BLENDING_ALPHA_ADD and BLENDING_REPLACE.
     */
    private static final String fsShader = "uniform sampler2D texture;\n" +
            "varying lowp vec4 color;\n" +
            "varying highp vec2 texCoord;\n" +
            "void main() {\n" +
            "    gl_FragColor = color * texture2D(texture, texCoord);\n" +
            "}";

    /**
     * Values accepted by setBlending; applyBlending maps each to a glBlendFunc pair, and any other
     * value leaves the previous blend function in place.
     */
    public static final int BLENDING_ALPHA_ADD = 0;
    public static final int BLENDING_REPLACE = 1;
    public static final int BLENDING_RECOLOR = 2;

    /**
     * Generation number of the GL context, raised by setUp; a texture, shader or framebuffer whose
     * own currentContext differs is treated as not uploaded and reloaded on demand.
     */
    private int currentContext;

    /**
     * Requested virtual canvas size; -1, or any value <= 0, means resize uses the real surface
     * size for that axis.
     */
    private int virtualWidth = -1, virtualHeight = -1;

    /**
     * width/height are the real surface size in pixels, calculatedWidth/Height the coordinate
     * space drawing uses: the virtual size when set, else the surface size.
     */
    private int width, height, calculatedWidth, calculatedHeight;

    /**
     * Capacity in quads of the per-frame Java arrays; when a draw finds them full it calls flip,
     * which draws and restarts them.
     */
    private final int MAX_QUAD_COUNT;

    /**
     * Maximum number of quads drawn by a single draw call, limited to
     * GENERAL_MAX_ELEMENT_ARRAY_QUAD_COUNT so that the indices fit into shorts.
     */
    private final int MAX_ELEMENT_ARRAY_QUAD_COUNT;
    /**
     * With 8191 quads the largest index written in setUp is 8190 * 4 + 3 = 32763, still positive
     * as a Java short.
     */
    public static final int GENERAL_MAX_ELEMENT_ARRAY_QUAD_COUNT = 8191;

    /**
     * Default capacity is twice the element-array limit (2 * 8191 = 16382 quads), so a full frame
     * flushes in two chunks; buffering is enabled.
     */
    public Engine() {
        this(16382, GENERAL_MAX_ELEMENT_ARRAY_QUAD_COUNT, true);
    }

    /**
     * Only the element-array limit is checked; the direct buffers are sized for one draw chunk
     * while the Java arrays hold a whole frame, and the second array set exists only with
     * buffering.
     */
    public Engine(int maxQuadCount, int maxElementArrayQuadCount, boolean useBuffering) {
        if (maxElementArrayQuadCount > GENERAL_MAX_ELEMENT_ARRAY_QUAD_COUNT) {
            throw new IllegalArgumentException(String.format(Locale.ENGLISH,
                    "Element array is %d but has to be <= %d!", maxElementArrayQuadCount,
                    GENERAL_MAX_ELEMENT_ARRAY_QUAD_COUNT));
        }
        MAX_QUAD_COUNT = maxQuadCount;
        MAX_ELEMENT_ARRAY_QUAD_COUNT = maxElementArrayQuadCount;
        // 4 vertices * 2 floats * 4 bytes per quad, in native order so GL reads the floats as
        // written.
        ByteBuffer bb = ByteBuffer.allocateDirect(4 * 2 * MAX_ELEMENT_ARRAY_QUAD_COUNT * 4);
        bb.order(ByteOrder.nativeOrder());
        vertexBuffer = bb.asFloatBuffer();
        // _colorBuffer keeps ByteBuffer's default big-endian order, so an int R<<24 | G<<16 | B<<8
        // | A written through colorBuffer lands in memory as the bytes R, G, B, A that vColor
        // reads as four normalized unsigned bytes.
        _colorBuffer = ByteBuffer.allocateDirect(4 * MAX_ELEMENT_ARRAY_QUAD_COUNT * 4);
        colorBuffer = _colorBuffer.asIntBuffer();
        bb = ByteBuffer.allocateDirect(4 * 2 * MAX_ELEMENT_ARRAY_QUAD_COUNT * 4);
        bb.order(ByteOrder.nativeOrder());
        texBuffer = bb.asFloatBuffer();
        this.useBuffering = useBuffering;
        vertexArray = new float[MAX_QUAD_COUNT * 2 * 4];
        colorArray = new int[MAX_QUAD_COUNT * 4];
        texArray = new float[MAX_QUAD_COUNT * 2 * 4];
        if(useBuffering) {
            otherVertexArray = new float[MAX_QUAD_COUNT * 2 * 4];
            otherColorArray = new int[MAX_QUAD_COUNT * 4];
            otherTexArray = new float[MAX_QUAD_COUNT * 2 * 4];
        }
        // Only the sources are kept here; the program is built later when loadShader sees a
        // context mismatch.
        defaultShader = new Shader(vsShader, fsShader);
        currentShader = defaultShader;
        // Initial state is opaque white with no additive share, so calculatedColor starts with all
        // four bytes at 255.
        calculateColor();
    }

    /**
     * Write cursors: currentQuad counts quads appended this frame and the position fields are the
     * matching array indices (8 floats, 4 ints, 8 floats per quad), advanced together by every
     * append.
     */
    private int currentQuad = 0;
    private int vertexPos = 0;
    private int colorPos = 0;
    private int texPos = 0;

    private Shader currentShader;

    /**
     * the texture that has bound by the last draw call
     */
    private Texture currentTexture;

    /**
     * the framebuffer that is currently in use
     */
    private FrameBuffer currentFramebuffer;

    private Shader defaultShader;

    /**
     * Current tint and opacity, each clamped to 0..255 by the color setters, plus the additive
     * share; calculatedColor is the packed, premultiplied result written into every appended
     * vertex.
     */
    private int r = 255, g = 255, b = 255, alpha = 255, additive, calculatedColor;

    /**
     * Current frame's quad data, indexed by quad number * 8 for positions and texture coordinates
     * or * 4 for colors.
     */
    private float[] vertexArray;
    private int[] colorArray;
    private float[] texArray;

    /**
     * Previous frame's arrays, swapped with the current ones by flip; null without buffering.
     */
    private float[] otherVertexArray;
    private int[] otherColorArray;
    private float[] otherTexArray;

    private boolean useBuffering;

    /**
     * Direct staging buffers holding at most one chunk of MAX_ELEMENT_ARRAY_QUAD_COUNT quads;
     * flush refills them for each chunk.
     */
    private FloatBuffer vertexBuffer;
    private ByteBuffer _colorBuffer;
    private IntBuffer colorBuffer;
    private FloatBuffer texBuffer;

    private boolean clipping;
    /**
     * Clip corners in virtual coordinates as left, top, right, bottom, so width and height are
     * derived by subtraction.
     */
    private int[] clipRect = new int[4];

    // call resetDrawCounter(); on a new frame
    private int drawCounter;

    /**
     * Applied to sizes and offsets by the image and text methods; coordinates passed to
     * drawTextureRect and drawTextureTriangle are used as given.
     */
    private float scaleX = 1, scaleY = 1;

    /**
     * GL element buffer created by setUp with two triangles per quad, bound for each chunk draw.
     */
    private int indexBufferObject;

    /**
     * active blending mode, one of the BLENDING_ constants
     */
    private int blending = BLENDING_ALPHA_ADD;

    /**
     * currentOffset is the first quad not yet sent to GL, so currentQuad - currentOffset is what
     * the next flush draws; frameCounter rises once per flip.
     */
    private int currentOffset, frameCounter;

    /**
     * Checks whether the quads in the given range of the given frame can still be redrawn.
     * Quads of the previous frame are only available if buffering is enabled.
     */
    public boolean isDrawArrayValid(int frame, int from, int until) {
        // Example: with buffering, frameCounter 7 and currentQuad 100 of 16382, frame 6 range
        // 10..50 is valid because 100 + 40 fits; frame 5 is not, since only two array sets exist.
        return (frame == frameCounter || (frame == frameCounter - 1 && useBuffering)) && from >= 0 &&
                until >= 0 && until >= from && currentQuad + until - from <= MAX_QUAD_COUNT;
    }

    public int getFrame() {
        return frameCounter;
    }

    /**
     * Index the next appended quad gets; reading it before and after drawing gives a from/until
     * range for drawDrawArray, usable until flip advances the frame.
     */
    public int getDrawIndex() {
        return currentQuad;
    }

    /**
     * The first flush draws everything pending without offset, so the later flush applies
     * offsetX/offsetY to the re-appended quads alone.
     */
    public void drawDrawArray(final Texture texture, int frame, int from, int until, float offsetX, float offsetY) {
        flush();
        reappend(texture, frame, from, until);
        flush(offsetX, offsetY);
    }

    /**
     * Description: call this method (if intended) on the beginning of each rendering cycle.
     * It swaps both dual buffers. From now on, they hold the framebuffer data of the previous frame.
     */
    public void flip() {
        // Flushing first sends every quad of the ending frame to GL before the write cursors
        // reset.
        flush();
        if(useBuffering) {
            // After the swap the arrays just filled become the other set, which reappend reads for
            // frame == frameCounter - 1.
            float[] floats = vertexArray;
            vertexArray = otherVertexArray;
            otherVertexArray = floats;
            int[] ints = colorArray;
            colorArray = otherColorArray;
            otherColorArray = ints;
            floats = texArray;
            texArray = otherTexArray;
            otherTexArray = floats;
        }
        // Without buffering the same arrays are overwritten from index 0, which is why
        // isDrawArrayValid rejects the previous frame then.
        currentOffset = currentQuad = vertexPos = colorPos = texPos = 0;
        frameCounter++;
    }

    public Shader getDefaultShader() {
        return defaultShader;
    }

    public float getScaleX() {
        return scaleX;
    }

    public float getScaleY() {
        return scaleY;
    }

    public void setScale(float x, float y) {
        scaleX = x;
        scaleY = y;
    }

    public void resetDrawCounter() {
        drawCounter = 0;
    }

    public int getDrawCounter() {
        return drawCounter;
    }

    public void clear(int red, int green, int blue) {
        clear(red, green, blue, 255);
    }

    public void clear(int red, int green, int blue, int alpha) {
        // Flushing first keeps call order: quads requested before the clear are drawn and then
        // cleared rather than drawn on top afterwards.
        flush();
        // Clears the active framebuffer when one is set, otherwise the screen.
        prepareFramebuffer();
        Gdx.gl20.glClearColor(red / 255.f, green / 255.f, blue / 255.f, alpha / 255.f);
        Gdx.gl20.glClear(GL20.GL_COLOR_BUFFER_BIT | GL20.GL_DEPTH_BUFFER_BIT);
        releaseFramebuffer();
    }

    public void clear(Color color) {
        clear(color.r, color.g, color.b);
    }

    /**
     * call right before drawing to framebuffer
     */
    private void prepareFramebuffer() {
        if(currentFramebuffer != null) {
            // A framebuffer or its texture from an older context is recreated before binding.
            if(currentFramebuffer.currentContext != currentContext) {
                loadFrameBuffer(currentFramebuffer);
            }
            if(currentFramebuffer.texture.currentContext != currentContext) {
                loadTexture(currentFramebuffer.texture);
            }
            currentFramebuffer.bind();
        }
    }

    /**
     * releases effects initiated by prepareFramebuffer();
     */
    private void releaseFramebuffer() {
        if(currentFramebuffer != null) {
            currentFramebuffer.unbind();
        }
    }

    public void setUp() {
        // Bumping the generation marks every earlier loaded texture, shader and framebuffer as
        // stale, so they reload lazily in the new context.
        currentContext++;
        // disable face culling
        Gdx.gl20.glDisable(GL20.GL_CULL_FACE);
        // do not affect depth buffer (deactivate depth mask)
        Gdx.gl20.glDepthMask(false);
        // enable color blending
        Gdx.gl20.glEnable(GL20.GL_BLEND);
        // set color blending to an working algorithm
        applyBlending();
        // initialize draw list
        short[] drawListArray = new short[MAX_ELEMENT_ARRAY_QUAD_COUNT * 6];
        // 2 bytes per short index.
        ByteBuffer bb = ByteBuffer.allocateDirect(drawListArray.length * 2);
        bb.order(ByteOrder.nativeOrder());
        ShortBuffer drawListBuffer = bb.asShortBuffer();
        int drawListPos = 0;
        int base = 0;
        // Each quad uses vertices base..base+3 as triangles (0, 1, 2) and (2, 3, 0); quads from
        // drawTextureTriangle repeat vertex 0 as vertex 3, so their second triangle collapses.
        for(int i = 0; i < MAX_ELEMENT_ARRAY_QUAD_COUNT; i++) {
            drawListArray[drawListPos] = (short) base;
            drawListArray[drawListPos + 1] = (short) (base + 1);
            drawListArray[drawListPos + 2] = (short) (base + 2);
            drawListArray[drawListPos + 3] = (short) (base + 2);
            drawListArray[drawListPos + 4] = (short) (base + 3);
            drawListArray[drawListPos + 5] = (short) base;
            drawListPos += 6;
            base += 4;
        }
        drawListBuffer.put(drawListArray, 0, drawListArray.length);
        // Rewinds so glBufferData reads from the start.
        drawListBuffer.position(0);
        // generate and upload the index buffer
        IntBuffer indexHolder = ByteBuffer.allocateDirect(4).order(ByteOrder.nativeOrder()).asIntBuffer();
        Gdx.gl20.glGenBuffers(1, indexHolder);
        indexBufferObject = indexHolder.get(0);
        Gdx.gl20.glBindBuffer(GL20.GL_ELEMENT_ARRAY_BUFFER, indexBufferObject);
        // capacity() * 2 converts the short count to bytes; the indices never change after upload,
        // hence GL_STATIC_DRAW.
        Gdx.gl20.glBufferData(GL20.GL_ELEMENT_ARRAY_BUFFER, drawListBuffer.capacity() * 2,
                drawListBuffer, GL20.GL_STATIC_DRAW);
        // unbind index buffer
        Gdx.gl20.glBindBuffer(GL20.GL_ELEMENT_ARRAY_BUFFER, 0);
    }

    private void applyBlending() {
        switch(blending) {
            case BLENDING_ALPHA_ADD:
                // Colors are premultiplied, so the source factor is ONE; with additive 255 the
                // packed alpha is 0, the destination is kept in full and the result is pure
                // addition.
                Gdx.gl20.glBlendFunc(GL20.GL_ONE, GL20.GL_ONE_MINUS_SRC_ALPHA);
                break;
            case BLENDING_REPLACE:
                // Writes the source color unchanged, ignoring what is already there.
                Gdx.gl20.glBlendFunc(GL20.GL_ONE, GL20.GL_ZERO);
                break;
            case BLENDING_RECOLOR:
                Gdx.gl20.glBlendFunc(GL20.GL_DST_ALPHA, GL20.GL_SRC_ALPHA);
                break;
        }
    }

    /**
     * forces canvas to work in a virtual screen size rather than
     * in world pixels, does not affect assets positions
     */
    public void setVirtualSize(int w, int h) {
        // Re-runs resize with the stored surface size so calculatedWidth/Height take the new
        // virtual size at once.
        virtualWidth = w;
        virtualHeight = h;
        resize(width, height);
    }

    public int getVirtualWidth() {
        // Effective coordinate width, equal to the surface width when no virtual size is set.
        return calculatedWidth;
    }

    public int getVirtualHeight() {
        return calculatedHeight;
    }

    public boolean isClippingActive() {
        return clipping;
    }

    public int getClipRectX() {
        return clipRect[0];
    }

    public int getClipRectY() {
        return clipRect[1];
    }

    public int getClipRectW() {
        return clipRect[2] - clipRect[0];
    }

    public int getClipRectH() {
        return clipRect[3] - clipRect[1];
    }

    /**
     * Stores corners rather than size; drawTextureRect trims against it on the CPU and
     * drawTextureTriangle applies it through the scissor test.
     */
    public void setClipRect(int x, int y, int w, int h) {
        clipping = true;
        clipRect[0] = x;
        clipRect[1] = y;
        clipRect[2] = x + w;
        clipRect[3] = y + h;
    }

    public void resetClipping() {
        // Only clears the flag; clipRect keeps its last values.
        clipping = false;
    }

    /**
     * Each frame has 8 floats in img.uvs: v0..v3 are the texture coordinates for the top-left and
     * bottom-right corners, v4/v5 the frame size and v6/v7 an offset subtracted from the position.
     */
    public final void drawImage(Image img, float x, float y, int frame) {
        float[] uvs = img.uvs;
        int uvIndex = frame * 8;
        float v0 = uvs[uvIndex + 0];
        float v1 = uvs[uvIndex + 1];
        float v2 = uvs[uvIndex + 2];
        float v3 = uvs[uvIndex + 3];
        float v4 = uvs[uvIndex + 4];
        float v5 = uvs[uvIndex + 5];
        float v6 = uvs[uvIndex + 6];
        float v7 = uvs[uvIndex + 7];
        // Example: offset (8, 16) at scale 2 moves the top-left corner to (x - 16, y - 32).
        x -= v6 * scaleX;
        y -= v7 * scaleY;
        drawTextureRect(img.getTexture(frame),
                x, y, x + v4 * scaleX, y + v5 * scaleY, v0, v1, v2, v3);
    }

    /**
     * Places the frame at its natural scaled size inside the box x, y, w, h without using the
     * offset; alignX of 0, 0.5 or 1 puts it at the start, center or end. Example: w 100, frame
     * width 20, scale 1, alignX 0.5 gives ax = x + 40.
     */
    public final void drawImage(Image img, final float x, final float y, final float w, final float h,
            final float alignX, final float alignY, final int frame) {
        float[] uvs = img.uvs;
        int uvIndex = frame * 8;
        float v0 = uvs[uvIndex + 0];
        float v1 = uvs[uvIndex + 1];
        float v2 = uvs[uvIndex + 2];
        float v3 = uvs[uvIndex + 3];
        float v4 = uvs[uvIndex + 4];
        float v5 = uvs[uvIndex + 5];
        float ax = x + alignX * (w - v4 * scaleX);
        float ay = y + alignY * (h - v5 * scaleY);
        drawTextureRect(img.getTexture(frame),
                ax, ay, ax + v4 * scaleX, ay + v5 * scaleY, v0, v1, v2, v3);
    }

    /**
     * Stretches the frame to w by h times scale and scales the offset by the stretch ratio: offset
     * 5 on a 10-wide frame drawn 40 wide shifts the corner by 5 * 40 / 10 = 20.
     */
    public final void drawImage(Image img, final float x, final float y, final float w, final float h, final int frame) {
        float[] uvs = img.uvs;
        int uvIndex = frame * 8;
        float v0 = uvs[uvIndex + 0];
        float v1 = uvs[uvIndex + 1];
        float v2 = uvs[uvIndex + 2];
        float v3 = uvs[uvIndex + 3];
        float v4 = uvs[uvIndex + 4];
        float v5 = uvs[uvIndex + 5];
        float v6 = uvs[uvIndex + 6];
        float v7 = uvs[uvIndex + 7];
        final float x2 = x - v6 * w / v4;
        final float y2 = y - v7 * h / v5;
        drawTextureRect(img.getTexture(frame),
                x2, y2, x2 + w * scaleX, y2 + h * scaleY, v0, v1, v2, v3);
    }

    /**
     * Angle is in radians, unlike drawOval. The scaled offset rotated about (x, y) gives corner 0;
     * at angle 0 the corners are (x0, y0), (x0, y0 + h), (x0 + w, y0 + h), (x0 + w, y0), the order
     * drawTextureRect expects.
     */
    public final void drawImageRotated(Image img, final float x, final float y, final int frame,
            final float angle) {
        float cos = (float) Math.cos(angle);
        float sin = (float) Math.sin(angle);
        float[] uvs = img.uvs;
        int uvIndex = frame * 8;
        float v0 = uvs[uvIndex + 0];
        float v1 = uvs[uvIndex + 1];
        float v2 = uvs[uvIndex + 2];
        float v3 = uvs[uvIndex + 3];
        float v4 = uvs[uvIndex + 4];
        float v5 = uvs[uvIndex + 5];
        float v6 = uvs[uvIndex + 6];
        float v7 = uvs[uvIndex + 7];
        float hx = v6 * scaleX;
        float hy = v7 * scaleY;
        float w = v4 * scaleX;
        float h = v5 * scaleY;
        float x0 = x - cos * hx + sin * hy;
        float y0 = y - sin * hx - cos * hy;
        float x1 = x0 - sin * h;
        float y1 = y0 + cos * h;
        float x2 = x1 + cos * w;
        float y2 = y1 + sin * w;
        float x3 = x0 + cos * w;
        float y3 = y0 + sin * w;
        drawTextureRect(img.getTexture(frame),
                x0, y0, x1, y1, x2, y2, x3, y3, v0, v1, v2, v3);
    }

    /**
     * Draws a pie slice of the ellipse inscribed in w by h from startAngle to targetAngle in
     * degrees, as a fan of triangles around the center; nothing is drawn unless targetAngle >
     * startAngle.
     */
    public final void drawOval(Image img, float x, float y, float w, float h, float startAngle,
            float targetAngle, int frame) {
        float[] uvs = img.uvs;
        int uvIndex = frame * 8;
        float v0 = uvs[uvIndex + 0];
        float v1 = uvs[uvIndex + 1];
        float v2 = uvs[uvIndex + 2];
        float v3 = uvs[uvIndex + 3];
        float v6 = uvs[uvIndex + 6];
        float v7 = uvs[uvIndex + 7];
        x -= v6 * scaleX;
        y -= v7 * scaleY;
        float deltaAngle = targetAngle - startAngle;
        if(deltaAngle > 0) {
            // About one triangle per 10 degrees, at least one: 0 to 90 gives 9 triangles of 10
            // degrees, 0 to 4 gives one of 4 degrees.
            int count = Math.max(Math.round(deltaAngle / 10), 1);
            float angleStep = deltaAngle / count;
            float centerX = x + w * 0.5f;
            float centerY = y + h * 0.5f;
            for(int i = 0; i < count; i++) {
                float rad0 = 3.1415927f * (angleStep * i + startAngle) / 180f;
                float rad1 = 3.1415927f * (angleStep * (i + 1) + startAngle) / 180f;
                float x0 = (float) Math.cos(rad0) * 0.5f;
                float y0 = (float) Math.sin(rad0) * 0.5f;
                float x1 = (float) Math.cos(rad1) * 0.5f;
                float y1 = (float) Math.sin(rad1) * 0.5f;
                // Rim points take the frame's top-left and bottom-right texture coordinates and
                // the center reuses the bottom-right one.
                drawTextureTriangle(img.getTexture(frame),
                        x0 * w + centerX, y0 * h + centerY,
                        x1 * w + centerX, y1 * h + centerY,
                        centerX, centerY,
                        v0, v1, v2, v3, v2, v3);
            }
        }
    }

    public final float getWidthRatio() {
        // Float division, so a zero surface width yields infinity or NaN rather than an exception.
        return (float) calculatedWidth / width;
    }

    public final float getHeightRatio() {
        return (float) calculatedHeight / height;
    }

    public final void drawTextureTriangle(Texture tex,
            float x0, float y0, float x1, float y1, float x2, float y2,
            float tx0, float ty0, float tx1, float ty1, float tx2, float ty2) {
        // Culls only when the bounding box lies wholly off the virtual canvas; partly visible
        // triangles are kept whole.
        if(Math.min(x0, Math.min(x1, x2)) >= calculatedWidth
                || Math.min(y0, Math.min(y1, y2)) >= calculatedHeight
                || Math.max(x0, Math.max(x1, x2)) < 0 || Math.max(y0, Math.max(y1, y2)) < 0) {
            return;
        }
        // A full frame triggers flip, which flushes and advances the frame counter, so earlier
        // getDrawIndex values no longer refer to the current frame. With clipping, everything
        // queued is flushed so the scissor below covers only this triangle.
        if(currentQuad >= MAX_QUAD_COUNT) {
            flip();
        } else if(tex != currentTexture || clipping) {
            flush();
        }
        // Stored as a quad whose fourth vertex repeats the first, so the shared index pattern
        // yields one real and one degenerate triangle.
        vertexArray[vertexPos + 0] = x0;
        vertexArray[vertexPos + 1] = y0;
        vertexArray[vertexPos + 2] = x1;
        vertexArray[vertexPos + 3] = y1;
        vertexArray[vertexPos + 4] = x2;
        vertexArray[vertexPos + 5] = y2;
        vertexArray[vertexPos + 6] = x0;
        vertexArray[vertexPos + 7] = y0;
        vertexPos += 8;
        colorArray[colorPos + 0] = calculatedColor;
        colorArray[colorPos + 1] = calculatedColor;
        colorArray[colorPos + 2] = calculatedColor;
        colorArray[colorPos + 3] = calculatedColor;
        colorPos += 4;
        texArray[texPos + 0] = tx0;
        texArray[texPos + 1] = ty0;
        texArray[texPos + 2] = tx1;
        texArray[texPos + 3] = ty1;
        texArray[texPos + 4] = tx2;
        texArray[texPos + 5] = ty2;
        texArray[texPos + 6] = tx0;
        texArray[texPos + 7] = ty0;
        texPos += 8;
        currentTexture = tex;
        currentQuad++;
        drawCounter++;
        if(clipping) {
            Gdx.gl20.glEnable(GL20.GL_SCISSOR_TEST);
            // Converts the clip rect to surface pixels with GL's bottom-up y: surface 800x600,
            // virtual 400x300 and clip (10, 20)-(110, 70) give scissor x 20, y 600 - 140 = 460,
            // size 200 by 100.
            Gdx.gl20.glScissor(Math.round((float) clipRect[0] * width / calculatedWidth),
                    Math.round(height - (float) clipRect[3] * height / calculatedHeight),
                    Math.round((float) (clipRect[2] - clipRect[0]) * width / calculatedWidth),
                    Math.round((float) (clipRect[3] - clipRect[1]) * height / calculatedHeight));
            // Draws just this triangle while the scissor test is on, then turns it off so later
            // batches are unclipped.
            flush();
            Gdx.gl20.glDisable(GL20.GL_SCISSOR_TEST);
        }
    }

    /**
     * Takes four free corners, as drawImageRotated produces them, and ignores the clip rect;
     * texture coordinates go tx0/ty0, tx0/ty1, tx1/ty1, tx1/ty0 in corner order.
     */
    public final void drawTextureRect(Texture tex,
            float x0, float y0, float x1, float y1, float x2, float y2, float x3, float y3,
            float tx0, float ty0, float tx1, float ty1) {
        if(Math.min(Math.min(x0, x1), Math.min(x2, x3)) >= calculatedWidth || Math.min(Math.min(y0,
                y1), Math.min(y2, y3)) >= calculatedHeight || Math.max(Math.max(x0, x1), Math.max(x2,
                x3)) < 0 || Math.max(Math.max(y0, y1), Math.max(y2, y3)) < 0) {
            return;
        }
        if(currentQuad >= MAX_QUAD_COUNT) {
            flip();
        } else if(currentTexture != tex) {
            flush();
        }
        vertexArray[vertexPos + 0] = x0;
        vertexArray[vertexPos + 1] = y0;
        vertexArray[vertexPos + 2] = x1;
        vertexArray[vertexPos + 3] = y1;
        vertexArray[vertexPos + 4] = x2;
        vertexArray[vertexPos + 5] = y2;
        vertexArray[vertexPos + 6] = x3;
        vertexArray[vertexPos + 7] = y3;
        vertexPos += 8;
        colorArray[colorPos + 0] = calculatedColor;
        colorArray[colorPos + 1] = calculatedColor;
        colorArray[colorPos + 2] = calculatedColor;
        colorArray[colorPos + 3] = calculatedColor;
        colorPos += 4;
        texArray[texPos + 0] = tx0;
        texArray[texPos + 1] = ty0;
        texArray[texPos + 2] = tx0;
        texArray[texPos + 3] = ty1;
        texArray[texPos + 4] = tx1;
        texArray[texPos + 5] = ty1;
        texArray[texPos + 6] = tx1;
        texArray[texPos + 7] = ty0;
        texPos += 8;
        currentTexture = tex;
        currentQuad++;
        drawCounter++;
    }

    /**
     * Axis-aligned variant with (x, y) top-left and (x1, y1) bottom-right; clipping here trims
     * geometry and texture coordinates on the CPU, so no scissor flush is needed.
     */
    public final void drawTextureRect(final Texture tex,
                                      float x, float y, float x1, float y1, float tx0, float ty0, float tx1, float ty1) {
         if(x >= calculatedWidth || y >= calculatedHeight || x1 < 0 || y1 < 0) return;
         if(currentQuad >= MAX_QUAD_COUNT) flip();
         else if(currentTexture != tex) flush();
         if(clipping) {
             // cut the rectangle and its texture coordinates to the clip rect
             float cx = clipRect[0];
             float cy = clipRect[1];
             float cx1 = clipRect[2];
             float cy1 = clipRect[3];
             if(x < cx) {
                 // The texture coordinate moves by the same fraction as the edge: x 0..100, tex
                 // 0..1 and clip left 25 give tx0 0.25. Later edges use the trimmed values, so
                 // clip right 75 removes 25 / 75 of the remaining 0.75, leaving tx1 0.75.
                 tx0 += (cx - x) / (x1 - x) * (tx1 - tx0);
                 x = cx;
             }
             if(y < cy) {
                 ty0 += (cy - y) / (y1 - y) * (ty1 - ty0);
                 y = cy;
             }
             if(x1 > cx1) {
                 tx1 -= (x1 - cx1) / (x1 - x) * (tx1 - tx0);
                 x1 = cx1;
             }
             if(y1 > cy1) {
                 ty1 -= (y1 - cy1) / (y1 - y) * (ty1 - ty0);
                 y1 = cy1;
             }
             // A rectangle wholly outside the clip rect is empty after trimming and is skipped.
             if(x >= x1 || y >= y1) return;
         }
         vertexArray[vertexPos + 0] = x;
         vertexArray[vertexPos + 1] = y;
         vertexArray[vertexPos + 2] = x;
         vertexArray[vertexPos + 3] = y1;
         vertexArray[vertexPos + 4] = x1;
         vertexArray[vertexPos + 5] = y1;
         vertexArray[vertexPos + 6] = x1;
         vertexArray[vertexPos + 7] = y;
         vertexPos += 8;
         colorArray[colorPos + 0] = calculatedColor;
         colorArray[colorPos + 1] = calculatedColor;
         colorArray[colorPos + 2] = calculatedColor;
         colorArray[colorPos + 3] = calculatedColor;
         colorPos += 4;
         texArray[texPos + 0] = tx0;
         texArray[texPos + 1] = ty0;
         texArray[texPos + 2] = tx0;
         texArray[texPos + 3] = ty1;
         texArray[texPos + 4] = tx1;
         texArray[texPos + 5] = ty1;
         texArray[texPos + 6] = tx1;
         texArray[texPos + 7] = ty0;
         texPos += 8;
         currentTexture = tex;
         currentQuad++;
         drawCounter++;
     }

    /**
     * Copies quads start..until of the given frame behind the current write position, flipping
     * first when they would not fit and clamping count to the capacity.
     */
    private void reappend(Texture tex, int frame, int start, int until) {
        int count = until - start;
        if (currentQuad + count > MAX_QUAD_COUNT) {
            flip();
            count = Math.min(count, MAX_QUAD_COUNT);
        } else if(currentTexture != tex) {
            flush();
        }
        // After such a flip frameCounter has advanced, so a range from the frame that was current
        // now reads from the swapped-out arrays, which hold that data. Copying within one array
        // works because System.arraycopy behaves as if through a temporary copy.
        if(frame == frameCounter) {
            System.arraycopy(vertexArray, 8 * start, vertexArray, vertexPos, 8 * count);
            System.arraycopy(colorArray, 4 * start, colorArray, colorPos, 4 * count);
            System.arraycopy(texArray, 8 * start, texArray, texPos, 8 * count);
        } else {
            System.arraycopy(otherVertexArray, 8 * start, vertexArray, vertexPos, 8 * count);
            System.arraycopy(otherColorArray, 4 * start, colorArray, colorPos, 4 * count);
            System.arraycopy(otherTexArray, 8 * start, texArray, texPos, 8 * count);
        }
        currentTexture = tex;
        vertexPos += 8 * count;
        colorPos += 4 * count;
        texPos += 8 * count;
        currentQuad += count;
        drawCounter += count;
    }

    /**
     * Description: upload texture to gpu, call this method while loading
     */
    public void loadTexture(Texture texture) {
        // The GL texture is created only in a new context; upload runs on every call.
        if(texture.currentContext != currentContext) {
            texture.setUp(currentContext);
        }
        texture.upload();
    }

    /**
     * Description: upload shader to gpu, call this method while loading
     */
    public void loadShader(Shader shader) {
        if(shader.currentContext != currentContext) {
            shader.load(currentContext);
        }
    }

    /**
     * Description: upload framebuffer and its texture to gpu, call this method while loading
     */
    public void loadFrameBuffer(FrameBuffer framebuffer) {
        // The framebuffer's texture is loaded in this context first, then the framebuffer itself.
        if(framebuffer.currentContext != currentContext) {
            if(framebuffer.texture.currentContext != currentContext) {
                loadTexture(framebuffer.texture);
            }
            framebuffer.load(currentContext);
        }
    }

    /**
     * @param texture texture to check
     * @return true when texture is still uploaded to gpu
     */
    public boolean isTextureValid(Texture texture) {
        return texture.currentContext == currentContext;
    }

    /**
     * @param shader shader to check
     * @return true when shader is still uploaded to gpu
     */
    public boolean isShaderValid(Shader shader) {
        return shader.currentContext == currentContext;
    }

    /**
     * @param framebuffer framebuffer to check
     * @return true when framebuffer is still uploaded to gpu
     */
    public boolean isFrameBufferValid(FrameBuffer framebuffer) {
        return framebuffer.currentContext == currentContext;
    }

    /**
     * Description: releases the texture
     */
    public void releaseTexture(Texture texture) {
        texture.release();
    }

    /**
     * Description: releases the shader, falls back to the default shader if it was in use
     */
    public void releaseShader(Shader shader) {
        shader.release();
        // Falls back to the default shader through setShader, which flushes pending quads first.
        if(currentShader == shader) setShader(null);
    }

    /**
     * Description: releases the framebuffer and its texture, detaching it first if it is in use
     */
    public void releaseFramebuffer(FrameBuffer framebuffer) {
        // Detaching goes through setFramebuffer, so quads pending for it are flushed before it is
        // released.
        if(currentFramebuffer == framebuffer) removeFramebuffer();
        releaseTexture(framebuffer.getTexture());
        framebuffer.release();
    }

    public void flush() {
        flush(0, 0);
    }

    private void flush(final float offsetX, final float offsetY) {
        // Without a surface size nothing is drawn and pending quads are marked done, so they are
        // dropped.
        if(width == 0 || height == 0) {
            currentOffset = currentQuad;
            return;
        }
        // when the screen is larger than the virtual size, cut off the remainder of the integer scaling
        int wRest = width <= calculatedWidth ? 0 : width % (width / calculatedWidth);
        int hRest = height <= calculatedHeight ? 0 : height % (height / calculatedHeight);
        Gdx.gl20.glViewport(0, 0, (width - wRest), (height - hRest));
        int count = currentQuad - currentOffset;
        if (count > 0) {
            if (currentShader != null) {
                if (currentFramebuffer != null) { // render into the framebuffer instead of the screen
                    // The framebuffer viewport replaces the screen viewport set above.
                    prepareFramebuffer();
                    Gdx.gl20.glViewport(0, 0, currentFramebuffer.screenWidth, currentFramebuffer.screenHeight);
                }
                while (count > 0) {
                    // Chunks are capped to the size of the shared index buffer: 16382 pending
                    // quads go out as two draws of 8191.
                    int localCount = Math.min(count, MAX_ELEMENT_ARRAY_QUAD_COUNT);
                    vertexBuffer.put(vertexArray, 8 * currentOffset, localCount * 8);
                    colorBuffer.put(colorArray, 4 * currentOffset, localCount * 4);
                    texBuffer.put(texArray, 8 * currentOffset, localCount * 8);
                    // put advances the positions; rewinding lets GL read each chunk from the
                    // start.
                    vertexBuffer.position(0);
                    colorBuffer.position(0);
                    texBuffer.position(0);
                    // Texture and shader are loaded lazily here, and a dirty texture is uploaded
                    // again.
                    if (currentTexture.currentContext != currentContext || currentTexture.dirty) {
                        loadTexture(currentTexture);
                    }
                    if (currentShader.currentContext != currentContext) {
                        loadShader(currentShader);
                    }
                    int prog = currentShader.program;
                    currentTexture.bind();
                    Gdx.gl20.glUseProgram(prog);
                    // scale from virtual coordinates to normalized device coordinates
                    int viewportHandle = Gdx.gl20.glGetUniformLocation(prog, "viewport");
                    Gdx.gl20.glUniform2f(viewportHandle, 2/ (float) calculatedWidth, -2 / (float) calculatedHeight);
                    // offset applied to all vertices
                    int offsetHandle = Gdx.gl20.glGetUniformLocation(prog, "offset");
                    Gdx.gl20.glUniform2f(offsetHandle, offsetX, offsetY);
                    int texHandle = Gdx.gl20.glGetUniformLocation(prog, "texture");
                    // A multi-unit texture sets the sampler uniform to the array 0..units-1.
                    if(currentTexture.units == 1) {
                        Gdx.gl20.glUniform1i(texHandle, 0);
                    } else {
                        int[] v = new int[currentTexture.units];
                        for(int unit = 0; unit < currentTexture.units; unit++) v[unit] = unit;
                        Gdx.gl20.glUniform1iv(texHandle, v.length, v, 0);
                    }
                    int size = currentTexture.getWidth();
                    // units, unit, dUnit and time are not declared by the default shader;
                    // glGetUniformLocation then returns -1 and GL ignores uniform calls at
                    // location -1, so custom shaders may declare them or not.
                    int unitsHandle = Gdx.gl20.glGetUniformLocation(prog, "units");
                    Gdx.gl20.glUniform1i(unitsHandle, currentTexture.units);
                    int unitHandle = Gdx.gl20.glGetUniformLocation(prog, "unit");
                    Gdx.gl20.glUniform1f(unitHandle, size);
                    int dUnitHandle = Gdx.gl20.glGetUniformLocation(prog, "dUnit");
                    Gdx.gl20.glUniform1f(dUnitHandle, 1.0f / size);
                    // Seconds wrapped every 100 s: 123456 ms gives 23.456.
                    Gdx.gl20.glUniform1f(Gdx.gl20.glGetUniformLocation(prog, "time"), (TimeUtils.millis() % 100000) / 1000.0F);
                    int vertexHandle = Gdx.gl20.glGetAttribLocation(prog, "vVertex");
                    int colorHandle = Gdx.gl20.glGetAttribLocation(prog, "vColor");
                    int texCoordHandle = Gdx.gl20.glGetAttribLocation(prog, "vTexCoord");
                    Gdx.gl20.glEnableVertexAttribArray(vertexHandle);
                    Gdx.gl20.glEnableVertexAttribArray(colorHandle);
                    Gdx.gl20.glEnableVertexAttribArray(texCoordHandle);
                    // load vertexBuffer and map it to shader
                    Gdx.gl20.glVertexAttribPointer(vertexHandle, 2, GL20.GL_FLOAT, false, 0,
                            vertexBuffer);
                    // Normalized unsigned bytes map components 0..255 to 0.0..1.0.
                    Gdx.gl20.glVertexAttribPointer(colorHandle, 4, GL20.GL_UNSIGNED_BYTE, true, 0,
                            _colorBuffer);
                    Gdx.gl20.glVertexAttribPointer(texCoordHandle, 2, GL20.GL_FLOAT, false, 0,
                            texBuffer);
                    Gdx.gl20.glBindBuffer(GL20.GL_ELEMENT_ARRAY_BUFFER, indexBufferObject);
                    // draw the scene using the vertex order on drawListArray (read from buffer):
                    Gdx.gl20.glDrawElements(GL20.GL_TRIANGLES, 6 * localCount, GL20.GL_UNSIGNED_SHORT,
                            0);
                    // unbind index buffer
                    Gdx.gl20.glBindBuffer(GL20.GL_ELEMENT_ARRAY_BUFFER, 0);
                    // disable vertex attributes
                    Gdx.gl20.glDisableVertexAttribArray(vertexHandle);
                    Gdx.gl20.glDisableVertexAttribArray(colorHandle);
                    Gdx.gl20.glDisableVertexAttribArray(texCoordHandle);
                    count -= localCount;
                    currentOffset += localCount;
                }
                releaseFramebuffer();
            }
        }
        // Also runs after the paths that draw nothing, so a later flush never redraws these quads.
        currentOffset = currentQuad;
    }

    public void setShader(Shader shader) {
        if(shader == null) {
            shader = defaultShader;
        }
        // Flushes only on an actual change, since queued quads must use the shader that was active
        // when they were appended.
        if(currentShader != shader) {
            flush();
            currentShader = shader;
        }
        loadShader(shader);
        Gdx.gl20.glUseProgram(currentShader.program);
    }

    public Shader getShader() {
        return currentShader;
    }

    /**
     * Restores opaque white and unit scale; additive, blending, clipping and shader stay as they
     * are.
     */
    public void reset() {
        alpha = b = g = r = 255;
        calculateColor();
        setScale(1, 1);
    }

    /**
     * alpha stays unchanged
     */
    public void setColor(int r, int g, int b) {
        // The change test compares raw arguments with clamped stored values, so out-of-range input
        // only recomputes the same color.
        if(r != this.r || g != this.g || b != this.b) {
            this.r = Math.min(Math.max(r, 0), 255);
            this.g = Math.min(Math.max(g, 0), 255);
            this.b = Math.min(Math.max(b, 0), 255);
            calculateColor();
        }
    }

    /**
     * @param r value of red
     * @param g value of green
     * @param b value of blue
     * @param a value of transparency
     */
    public void setColor(int r, int g, int b, int a) {
        if(r != this.r || g != this.g || b != this.b || a != alpha) {
            this.r = Math.min(Math.max(r, 0), 255);
            this.g = Math.min(Math.max(g, 0), 255);
            this.b = Math.min(Math.max(b, 0), 255);
            this.alpha = Math.min(Math.max(a, 0), 255);
            calculateColor();
        }
    }

    public void setColor(Color color) {
        setColor(color.r, color.g, color.b);
    }

    public Color getColor() {
        return new Color(r, g, b);
    }

    public int getRed() {
        return r;
    }

    public int getGreen() {
        return g;
    }

    public int getBlue() {
        return b;
    }

    public int getTransparency() {
        return alpha;
    }

    public void setTransparency(int a) {
        if(a != alpha) {
            this.alpha = Math.min(Math.max(a, 0), 255);
            calculateColor();
        }
    }

    /**
     * @param additive 0 is normal blending (default), 255 is fully additive
     */
    public void setAdditive(int additive) {
        // Stored as given; calculateColor lowers the packed alpha to (255 - additive) * alpha /
        // 255.
        if(additive != this.additive) {
            this.additive = additive;
            calculateColor();
        }
    }

    public int getAdditive() {
        return additive;
    }

    /**
     * Description: internal method for resizing canvas
     */
    public void resize(int w, int h) {
        width = w;
        height = h;
        // A positive virtual dimension overrides the surface size, each axis on its own.
        calculatedWidth = (virtualWidth > 0 ? virtualWidth : w);
        calculatedHeight = (virtualHeight > 0 ? virtualHeight : h);
    }

    public ScreenRect getScreen() {
        return new ScreenRect(0, 0, width, height);
    }

    /**
     * draws text by using a bitmap font image
     */
    public void drawText(Image font, String text, float x, float y) {
        drawText(font, text, x, y, 0, 0, 0, 0);
    }

    public void drawText(Image font, final String text, final float x, final float y,
            final float width, final float height, final float alignX, final float alignY) {
        // Returns at once for an empty string.
        if(text.isEmpty()) return;
        float glyphHeight = font.getHeight(0);
        // Starts at -spacingX so n glyphs add n - 1 gaps: widths 5 and 6 with spacing 1 give -1 +
        // 6 + 7 = 12. Measured only when horizontal alignment needs it.
        float actualWidth = -font.spacingX;
        if(alignX != 0) {
            for(int i = 0; i < text.length(); i++) {
                actualWidth += font.getWidth(text.charAt(i)) + font.spacingX;
            }
        }
        float px = x + alignX * (width - scaleX * actualWidth);
        // Vertical alignment uses the height of frame 0 as the line height.
        float py = y + alignY * (height - scaleY * glyphHeight);
        float cx = 0;
        boolean nonSpacing;
        float tempYOffset = 0;
        for(int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // Consecutive non-spacing marks stack: the first is drawn at the base line, each
            // further one glyphHeight / 6 higher, and the offset resets at the next ordinary
            // character; marks still advance by their own width.
            nonSpacing = Character.getDirectionality(c) == Character.DIRECTIONALITY_NONSPACING_MARK;
            if(!nonSpacing) tempYOffset = 0;
            int frame = font.charToFrame(c);
            drawImage(font, px + cx * scaleX, py + tempYOffset, frame);
            cx += font.getWidth(text.charAt(i)) + font.spacingX;
            if(nonSpacing) tempYOffset -= glyphHeight / 6.0f;
        }
    }

    /**
     * Frames base..base+8 form a 3x3 grid in row order: corners at base, +2, +6, +8, edges at +1,
     * +3, +5, +7, center at +4. Corner size comes from frame base and edges stretch to fill: w 100
     * with corner width 10 leaves 80 for the top edge at x + 10.
     */
    public void drawNinePatch(Image img, float x, float y, float w, float h, int base) {
        float fw = img.getWidth(base);
        float fh = img.getHeight(base);
        drawImage(img, x, y, fw, fh, base);
        drawImage(img, x + w - fw, y, fw, fh, base + 2);
        drawImage(img, x, y + h - fh, fw, fh, base + 6);
        drawImage(img, x + w - fw, y + h - fh, fw, fh, base + 8);
        drawImage(img, x + fw, y, w - 2.0f * fw, fh, base + 1);
        drawImage(img, x, y + fh, fw, h - 2.0f * fh, base + 3);
        drawImage(img, x + w - fw, y + fh, fw, h - 2.0f * fh, base + 5);
        drawImage(img, x + fw, y + h - fh, w - 2.0f * fw, fh, base + 7);
        drawImage(img, x + fw, y + fh, w - 2.0f * fw, h - 2.0f * fh, base + 4);
    }

    /**
     * same as drawNinePatch, but center is not drawn
     */
    public void drawSparseNinePatch(Image img, float x, float y, float w, float h, int base) {
        float fw = img.getWidth(base);
        float fh = img.getHeight(base);
        drawImage(img, x, y, fw, fh, base);
        drawImage(img, x + w - fw, y, fw, fh, base + 2);
        drawImage(img, x, y + h - fh, fw, fh, base + 6);
        drawImage(img, x + w - fw, y + h - fh, fw, fh, base + 8);
        drawImage(img, x + fw, y, w - 2.0f * fw, fh, base + 1);
        drawImage(img, x, y + fh, fw, h - 2.0f * fh, base + 3);
        drawImage(img, x + w - fw, y + fh, fw, h - 2.0f * fh, base + 5);
        drawImage(img, x + fw, y + h - fh, w - 2.0f * fw, fh, base + 7);
    }

    public int[] getPixels(int[] buf) {
        return getPixels(buf, 0, 0, width, height);
    }

    /**
     * Reads the bound target with GL's bottom-up rows (height 600, y 0, h 100 starts at row 500),
     * so rows arrive bottom first and each int holds the RGBA bytes in native order. A null buf
     * gets w * h entries.
     */
    public int[] getPixels(int[] buf, int x, int y, int w, int h) {
        flush();
        if(buf == null) buf = new int[w * h];
        ByteBuffer buffer = ByteBuffer.allocateDirect(w * h * 4);
        buffer.order(ByteOrder.nativeOrder());
        Gdx.gl20.glReadPixels(x, height - y - h, w, h, GL20.GL_RGBA, GL20.GL_UNSIGNED_BYTE, buffer);
        buffer.asIntBuffer().get(buf, 0, w * h);
        return buf;
    }

    public void copyPixelsIntoTexture(Texture texture) {
        copyPixelsIntoTexture(texture, 0, 0, width, height);
    }

    public void copyPixelsIntoTexture(Texture texture, final int x, final int y, final int w,
            final int h) {
        flush();
        // The first check reports errors left by earlier GL calls; the later ones tie a failure to
        // the step that caused it.
        int error = Gdx.gl20.glGetError();
        if(error != 0) {
            throw new RuntimeException("OpenGL error: " + error + " in " + toString());
        }
        if(texture.currentContext != currentContext) {
            loadTexture(texture);
        }
        error = Gdx.gl20.glGetError();
        if(error != 0) {
            throw new RuntimeException("OpenGL error: " + error + " in " + toString());
        }
        texture.bind();
        error = Gdx.gl20.glGetError();
        if(error != 0) {
            throw new RuntimeException("OpenGL error: " + error + " in " + toString());
        }
        // Copies the w by h region, y converted to bottom-up rows, into level 0 of the texture at
        // its origin.
        Gdx.gl20.glCopyTexSubImage2D(GL20.GL_TEXTURE_2D, 0, 0, 0, x, height - y - h, w, h);
        error = Gdx.gl20.glGetError();
        if(error != 0) {
            throw new RuntimeException("OpenGL error: " + error + " in " + toString());
        }
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /**
     * @see Engine#BLENDING_ALPHA_ADD
     */
    public void setBlending(int blending) {
        if(blending != this.blending) {
            // Pending quads are drawn with the old mode before the GL blend function changes.
            flush();
            this.blending = blending;
            applyBlending();
        }
    }

    private void calculateColor() {
        // Premultiplies by alpha and packs R, G, B, A from high to low byte. Example: r 255, alpha
        // 128, additive 0 gives compR 128 and compA 128; additive 255 gives compA 0 and thus
        // additive blending under BLENDING_ALPHA_ADD.
        int compR = r * alpha / 255;
        int compG = g * alpha / 255;
        int compB = b * alpha / 255;
        int compA = (255 - additive) * alpha / 255;
        calculatedColor = (compR << 24) | (compG << 16) | (compB << 8) | compA;
    }

    /**
     * Description: stat info, returns the size in bytes
     */
    public static long getMemoryConsumption(int maxQuadCount, int
            maxElementArrayQuadCount,
            boolean useBuffering) {
        long size = 0;
        // 80 bytes per quad: 4 vertices times 5 values (2 position floats, 1 packed color, 2
        // texture floats) times 4 bytes. The defaults give 16382 * 80 + 8191 * 80 + 16382 * 80 =
        // 3,276,400 bytes.
        size += maxQuadCount * 4 * 5 * 4;
        size += maxElementArrayQuadCount * 4 * 5 * 4;
        if(useBuffering) size += maxQuadCount * 4 * 5 * 4;
        return size;
    }

    public long getMemoryConsumption() {
        return getMemoryConsumption(MAX_QUAD_COUNT, MAX_ELEMENT_ARRAY_QUAD_COUNT, useBuffering);
    }

    /**
     * @param framebuffer use an framebuffer that may be used as texture by loading it on the gpu
     */
    public void setFramebuffer(FrameBuffer framebuffer) {
        // Flushes so quads queued so far go to the previous target.
        flush();
        currentFramebuffer = framebuffer;
    }

    /**
     * force rendering results being drawn directly on the screen
     */
    public void removeFramebuffer() {
        setFramebuffer(null);
    }

    public FrameBuffer getFramebuffer() {
        return currentFramebuffer;
    }
}
