/*
 * Holds raw pixel ints for a texture of fixed width and height. Callers fill the buffer with
 * setData before load, which uploads it once and then drops the reference.
 */
package io.fenvatix.stapel2d.drawing;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;

public final class DynamicTextureSource extends TextureSource {

    int w;
    int h;

    IntBuffer buffer;

    public DynamicTextureSource(int w, int h) {
        this.w = w;
        this.h = h;
        // Four bytes per pixel in native byte order, viewed as one int per pixel, so a full image
        // is w*h ints.
        ByteBuffer bb = ByteBuffer.allocateDirect(4 * w * h);
        bb.order(ByteOrder.nativeOrder());
        buffer = bb.asIntBuffer();
    }

    public void setData(int[] data) {
        buffer.put(data, 0, data.length);
        // Rewinding moves the position back to 0 so upload reads from the start; more than w*h
        // ints makes put throw BufferOverflowException.
        buffer.rewind();
    }

    public void setData(IntBuffer data) {
        buffer = data;
    }

    @Override
    protected int getWidth() {
        return w;
    }

    @Override
    protected int getHeight() {
        return h;
    }

    @Override
    protected void load(Texture texture) {
        if (buffer != null) {
            upload(buffer, 0, 0, w, h, 0);
            buffer = null;
        }
    }

    @Override
    protected void release(Texture texture) {

    }

}
