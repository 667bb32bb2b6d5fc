/*
 * Captures the game screen at a throttled rate, shrinks it and uploads each frame as an image on a
 * background thread. setUp picks interval and size presets from the quality setting and allocates
 * a copy texture, an int buffer and a Pixmap. takeFrame copies the screen into the texture once
 * enough time has passed. Each processFrame call then redraws that texture shrunk and reads back
 * one of stepCount horizontal bands, and after the last band it starts a worker that encodes and
 * uploads the buffer. The flags hasFrameToProcess and processingFrame are shared with that worker
 * and hold off new captures and band passes until it ends; setDown waits for it and frees the
 * resources.
 */
package info.zenromex.theotown.util;

import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.PixmapIO;
import com.badlogic.gdx.utils.Base64Coder;
import com.badlogic.gdx.utils.TimeUtils;

import info.zenromex.theotown.crossplatform.TheoTown;
import info.zenromex.theotown.resources.Constants;
import info.zenromex.theotown.resources.InternetTime;
import info.zenromex.theotown.resources.Settings;
import info.zenromex.theotown.resources.ShaderConfig;

import io.fenvatix.stapel2d.drawing.Colors;
import io.fenvatix.stapel2d.drawing.EmptyTextureSource;
import io.fenvatix.stapel2d.drawing.Engine;
import io.fenvatix.stapel2d.drawing.Texture;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.ByteOrder;

/**
 * This class is responsible for taking screenshots
 * and uploading them to a server.
 */
public class ScreenRecorder {
    /**
     * Capture interval in milliseconds, set by setUp; while it is still 0, takeFrame does nothing.
     */
    private int MINIMUM_FRAME_TIME;
    /**
     * Upper bound in pixels for the longer side of the shrunk frame.
     */
    private int MAX_RESOLUTION;
    private int JPEG_COMPRESSION;

    private Engine engine;
    private Texture texture;
    private int width, height;
    private int[] buf;
    private Pixmap pixmap;
    /**
     * Rows per band, which is height divided by stepCount and rounded up, so the bands cover every
     * row.
     */
    private int localHeight;
    private int[] localBuf;
    private long lastMS;
    private boolean hasFrameToProcess, processingFrame;
    private int step;
    /**
     * Number of bands that processFrame reads, one per call, so the readback of one frame spans 16
     * calls.
     */
    private int stepCount = 16;
    private Thread worker;

    private static ScreenRecorder instance;

    private ScreenRecorder() {
        // empty
    }

    /**
     * Only devices reporting a maximum texture size of 4096 or more can record.
     */
    public boolean isSuitable() {
        return Constants.MAX_TEXTURE_SIZE >= 4096;
    }

    /**
     * Recording runs only when it is enabled, the device is suitable, and either recording on
     * mobile data is allowed or Wi-Fi is connected.
     */
    public boolean isActive() {
        return Settings.screenRecording && isSuitable() && (Settings.screenRecordingMobile || TheoTown.runtimeFeatures.isWifiConnected());
    }

    /**
     * Returns without changes when recording is disabled; quality 0 and 2 have their own presets,
     * and any other value takes the default branch.
     */
    public synchronized void setUp(Engine engine) {
        if (!Settings.screenRecording)
            return;

        switch (Settings.screenRecordingQuality) {
            case 0:
                MINIMUM_FRAME_TIME = 800;
                MAX_RESOLUTION = 300;
                JPEG_COMPRESSION = 30;
                break;
            case 2:
                MINIMUM_FRAME_TIME = 400;
                MAX_RESOLUTION = 600;
                JPEG_COMPRESSION = 80;
                break;
            default:
                MINIMUM_FRAME_TIME = 800;
                MAX_RESOLUTION = 600;
                JPEG_COMPRESSION = 30;
                break;
        }

        this.engine = engine;

        // The capture texture is square and sized from the larger screen side, so the whole screen
        // fits in it.
        int size = Texture.findSize(Math.max(engine.getWidth(), engine.getHeight()));
        texture = new Texture(new EmptyTextureSource(size, size));
        texture.setFiltering(GL20.GL_NEAREST, GL20.GL_NEAREST);
        texture.setAlphaMode(false);

        // Finds the smallest factor that brings the longer virtual side down to MAX_RESOLUTION or
        // below; for example, 1280x720 with a limit of 600 gives factor 3 (1280/2=640,
        // 1280/3=426), so the frame is 426x240.
        int factor = 1;
        while (Math.max(engine.getVirtualWidth(), engine.getVirtualHeight())/factor > MAX_RESOLUTION) {
            factor ++;
        }
        width = engine.getVirtualWidth()/factor;
        height = engine.getVirtualHeight()/factor;

        buf = new int[width*height];

        pixmap = new Pixmap(width, height, Pixmap.Format.RGBA8888);
        // Sets the pixmap buffer to native byte order before ints are copied into it through
        // asIntBuffer.
        pixmap.getPixels().order(ByteOrder.nativeOrder());

        // For example, a height of 240 gives 15 rows per band; 241 gives 16, and targetY clips the
        // last band.
        localHeight = (height + stepCount - 1)/stepCount;

        localBuf = new int[width*localHeight];

        step = 0;
        hasFrameToProcess = false;
    }

    public void takeFrame() {
        if (!isActive() || MINIMUM_FRAME_TIME <= 0)
            return;

        // Time is counted in MINIMUM_FRAME_TIME units; with 800, a time of 1600 ms is unit 2 and
        // 2400 ms is unit 3, so a capture happens at most once per unit and only after the
        // previous frame has been fully handled.
        long ms = TimeUtils.millis()/MINIMUM_FRAME_TIME;
        if (ms - lastMS >= 1 && !hasFrameToProcess) {
            engine.copyPixelsIntoTexture(texture, 0, 0, engine.getWidth(), engine.getHeight());
            hasFrameToProcess = true;
            lastMS = ms;
            // A new capture restarts the band reading at the top.
            step = 0;
        }
    }

    /**
     * Reads one band per call and does nothing until takeFrame has set a frame or while the worker
     * is still busy.
     */
    public void processFrame() {
        if (!hasFrameToProcess || processingFrame) {
            return;
        }

        engine.setColor(Colors.WHITE);
        engine.clear(Colors.BLACK);
        engine.setScale(1, 1);
        ShaderConfig.DEFAULT.apply(engine.getShader());
        // redraw the frame
        int vw = engine.getVirtualWidth();
        int vh = engine.getVirtualHeight();
        // The virtual size is set to the physical size while the band is drawn and read; the
        // original size is restored once the band is copied.
        engine.setVirtualSize(engine.getWidth(), engine.getHeight());
        engine.drawTextureRect(texture, 0, 0, width, height, 0, (float) engine.getHeight()/texture.getHeight(), (float) engine.getWidth()/texture.getWidth(), 0);
        // For example, step 15 with 15-row bands and a height of 240 reads rows 225 up to 240.
        int startY = step*localHeight;
        int targetY = Math.min(startY + localHeight, height);
        // The y argument is counted from the other edge, so the band startY..targetY is read from
        // height-targetY.
        engine.getPixels(localBuf, 0, height-targetY, width, targetY - startY);
        try {
            System.arraycopy(localBuf, 0, buf, startY*width, (targetY-startY)*width);

            Settings.shaderConfig.apply(engine.getShader());
            engine.setVirtualSize(vw, vh);
            step ++;
            // After the last band the full buffer goes to a worker thread, and processingFrame
            // blocks further band calls until that thread clears it.
            if (step >= stepCount) {
                processingFrame = true;
                // frame ready
                // TODO speed up by dropping transparent lines on top and bottom (and right)
                worker = new Thread() {
                    public void run() {
                    	try {
                            int[] buf0 = buf;
                            if (buf0 != null)
                                processFrameRaw(buf0);
                            hasFrameToProcess = false;
                            processingFrame = false;
                    	} catch (Exception e) {
                    		TheoTown.analytics.logException("Process", e);
                    	}
                    };
                };
                worker.start();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Uploads only when analytics reports a positive numeric id; the file name is the internet
     * time in milliseconds.
     */
    private void processFrameRaw(int[] buf) {
        final ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        long id = TheoTown.analytics.getNumId();
        if (id > 0) {
            long ms = InternetTime.getInstance().getTime();
            if (saveBufToBmpStream(buf, outputStream) && outputStream.size() > 0) {
                uploadData(outputStream.toByteArray(), ms + ".jpg", id + "", getMeta());
            }
        }
    }

    /**
     * The meta string is the version code plus a newline, Base64-encoded with the URL-safe
     * alphabet so it can go into the query string.
     */
    private String getMeta() {
        String meta = "";
        meta += TheoTown.VERSION_CODE + "\n";
        return Base64Coder.encodeString(meta, true);
    }

    /**
     * Builds a multipart/form-data body by hand: a header part naming the file, the data in chunks
     * of up to 1 MB, then the closing boundary. Content-Length adds the two text lengths and the
     * data length, which matches the bytes sent only while the text is single-byte. The reply is
     * read and printed, and errors are printed instead of thrown.
     */
    private void uploadData(byte[] data, String name, String id, String meta) {
        OutputStream os = null;
        InputStream is = null;
        try {
            URL url = new URL("https://util.example/upload.php?id=" + id + "&meta=" + meta);
            URLConnection conn = url.openConnection();
            conn.setDoOutput(true);
            String message1 = "-----------------------------4664151417711\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + name + "\"\r\nContent-Type: image/jpeg\r\n\r\n";
            String message2 = "\r\n-----------------------------4664151417711--\r\n";
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=---------------------------4664151417711");
            conn.setRequestProperty("Content-Length", String.valueOf((message1.length() + message2.length() + data.length)));
            os = conn.getOutputStream();
            os.write(message1.getBytes());
            int index = 0;
            int size = 1024*1024;
            do {
                // The last chunk is cut to what remains; for example, 2,621,440 bytes go out as
                // 1,048,576, then 1,048,576, then 524,288.
                if (index+size > data.length) {
                    size = data.length - index;
                }
                os.write(data, index, size);
                index += size;
            } while (index < data.length);
            os.write(message2.getBytes());
            os.flush();
            System.out.println("WROTE " + data.length + " bytes of data");
            is = conn.getInputStream();
            char buff = 512;
            int len;
            byte[] in = new byte[buff];
            System.out.println("READ");
            do {
                len = is.read(in);
                if (len > 0) {
                    System.out.println(new String(in, 0, len));
                }
            } while (len > 0);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // A stream that never opened is null here, and the exception from closing it is
            // ignored.
            try { os.close(); } catch (Exception ignored) {}
            try { is.close(); } catch (Exception ignored) {}
        }
    }

    @SuppressWarnings("SameParameterValue")
    private boolean saveBufToBmpStream(int[] buf, OutputStream fout) {
        if (buf != null) {
            PixmapIO.PNG png = new PixmapIO.PNG();
            png.setCompression(9);
            pixmap.getPixels().asIntBuffer().put(buf);
            try {
                png.write(fout, pixmap);
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
            return true;
        }
        return false;
    }

    @SuppressWarnings("deprecation")
    public synchronized void setDown() {
        while (hasFrameToProcess && worker != null && worker.isAlive()) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        if (engine != null) {
            if (texture != null) {
                engine.releaseTexture(texture);
                texture = null;
            }
            engine = null;
        }
        buf = null;
        if (pixmap != null) {
            pixmap.dispose();
            pixmap = null;
        }
        hasFrameToProcess = false;
    }

    /**
     * Creates the single instance on first use.
     */
    public static ScreenRecorder getInstance() {
        if (instance == null) {
            instance = new ScreenRecorder();
        }
        return instance;
    }
}
