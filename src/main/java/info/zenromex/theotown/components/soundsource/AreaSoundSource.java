/*
 * Sets a sound's stereo volume from where its screen rectangle lies relative to the virtual
 * screen. Subclasses give the rectangle, and getVolume supplies the base level. update does
 * nothing until a stream exists.
 */
package info.zenromex.theotown.components.soundsource;

import info.zenromex.theotown.components.DefaultSoundManager;
import info.zenromex.theotown.resources.Resources;

public abstract class AreaSoundSource extends DefaultSoundManager.SoundSource {

    public abstract int getX();

    public abstract int getY();

    public abstract int getWidth();

    public abstract int getHeight();

    public float getVolume() {
        return 1f;
    }

    public int getScreenWidth() {
        return Resources.skin.engine.getVirtualWidth();
    }

    public int getScreenHeight() {
        return Resources.skin.engine.getVirtualHeight();
    }

    public AreaSoundSource() {
        super(0f);
    }

    @Override
    protected void update() {
        if (stream != null) {
            float xmax = getScreenWidth();
            float ymax = getScreenHeight();
            int x = getX();
            int y = getY();
            int w = getWidth();
            int h = getHeight();
            // leftDelta is how far the rectangle lies from the left screen edge, as a fraction of
            // the screen width. The further right the sound sits, the quieter the left channel.
            // rightDelta mirrors this for the right edge.
            float leftDelta = Math.max(Math.max(x, -(x + w)), 0) / xmax;
            float rightDelta = Math.max(Math.max(x - xmax, xmax - (x + w)), 0f) / xmax;
            // This is the gap between the screen's horizontal centre and the rectangle's nearest
            // edge, measured in half-widths. It is zero when the rectangle spans the centre. With
            // xmax 800, x 600 and w 100, the gap is 200, the delta is 0.5, and the factor is
            // 1/1.125, about 0.89.
            float horizontalDelta = 2 * Math.max(Math.max(x - xmax / 2f, xmax / 2f - (x + w)), 0f) / xmax;
            float verticalDelta = 2 * Math.max(Math.max(y - ymax / 2f, ymax / 2f - (y + h)), 0f) / ymax;
            // The area factor is the square root of 100 times the screen fraction covered, capped
            // at 1. Covering 1% of the screen or more gives full volume, and covering 0.25% gives
            // 0.5.
            float area = Math.min((float) Math.pow(100.0 * w * h / xmax / ymax, 0.5), 1f);
            float volume = getVolume();
            volume *= (1f / (horizontalDelta * horizontalDelta * horizontalDelta + 1f));
            volume *= (1f / (verticalDelta * verticalDelta * verticalDelta + 1f));
            volume *= area;
            // Both channels share the same distance and area factors. They differ only by their
            // own edge distance.
            float left = volume / (leftDelta * leftDelta + 1);
            float right = volume / (rightDelta * rightDelta + 1);
            stream.setVolume(left, right);
        }
    }

    @Override
    protected float getStartRate() {
        // Each start gets a random rate between 1.0 and 1.1.
        return 1f + 0.1f * Resources.RND.nextFloat();
    }
}
