package io.fenvatix.stapel2d.drawing;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;

/**
 * Represents a offscreen frame buffer for drawing to
 */
public class FrameBuffer {

    int id;

    /**
     * -1 means no framebuffer id has been generated. load and release switch between a context and
     * -1.
     */
    int currentContext = -1;

    Texture texture;
    int unit;

    int screenWidth;
    int screenHeight;

    public FrameBuffer(Texture texture, int unit, int screenWidth, int screenHeight) {
        this.texture = texture;
        this.unit = unit;
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
    }

    void load(int context) {
        this.currentContext = context;
        // One GL name needs 4 bytes.
        IntBuffer ids = ByteBuffer.allocateDirect(4).order(ByteOrder.nativeOrder()).asIntBuffer();
        Gdx.gl20.glGenFramebuffers(1, ids);
        id = ids.get(0);
        GLUtil.checkError("framebuffer.load", this);
    }

    /**
     * Reattaches the texture on every bind. texture.ids[unit] must already hold a loaded texture,
     * otherwise the completeness check fails and throws.
     */
    void bind() {
        Gdx.gl20.glBindFramebuffer(GL20.GL_FRAMEBUFFER, id);
        GLUtil.checkError("framebuffer.bind:bind", this);
        Gdx.gl20.glFramebufferTexture2D(GL20.GL_FRAMEBUFFER,
                GL20.GL_COLOR_ATTACHMENT0, GL20.GL_TEXTURE_2D,
                texture.ids[unit], 0);
        GLUtil.checkError("framebuffer.bind:tex2d", this);
        int stat = Gdx.gl20.glCheckFramebufferStatus(GL20.GL_FRAMEBUFFER);
        // An incomplete framebuffer throws rather than logging, because drawing into it would have
        // no defined result.
        if (stat != GL20.GL_FRAMEBUFFER_COMPLETE) {
            throw new RuntimeException("Framebuffer not complete: 0x"+Integer.toHexString(stat)+" ("+stat+") for buf "+this.toString());
        }
    }

    void unbind() {
        Gdx.gl20.glBindFramebuffer(GL20.GL_FRAMEBUFFER, 0);
    }

    /**
     * The id is deleted but not reset, so bind must not be called again before load.
     */
    void release() {
        currentContext = -1;
        IntBuffer ids = ByteBuffer.allocateDirect(4).order(ByteOrder.nativeOrder()).asIntBuffer();
        ids.put(0, id);
        Gdx.gl20.glDeleteFramebuffers(1, ids);
    }

    public Texture getTexture() {
        return texture;
    }

    /**
     * Retrieve a image representing the current contents of the buffer, simply
     * add it to a New layer to view it. Note that the layer will be [0,0] at
     * the lower left corner (standard layer behaviour), and that depending on
     * hardware support, the image may be flipped upside down.
     *
     * @param virtualWidth  Virtual width to use for image
     * @param virtualHeight Virtual height to use for image
     * @return image containing current framebuffer contents
     */
    public Image getImage(int virtualWidth, int virtualHeight) {
        Image image = new Image(texture);
        // The frame starts at screenHeight with a negative height, which flips the buffer
        // vertically to match bottom-up GL rows.
        image.addFrame(0f, screenHeight, screenWidth, -screenHeight);
        image.resize(0, virtualWidth, virtualHeight);
        return image;
    }

    public static FrameBuffer createForScreen(int w, int h) {
        Texture texture = new Texture(new DynamicTextureSource(w, h));
        // A screen-sized texture that uses unit 0, with the same width and height as the buffer.
        return new FrameBuffer(texture, 0, w, h);
    }

    @Override
    public String toString() {
        return "Framebuffer " + id + " (" + texture + "), unit:" + unit + ", size:" + screenWidth + "x" + screenHeight;
    }

}
