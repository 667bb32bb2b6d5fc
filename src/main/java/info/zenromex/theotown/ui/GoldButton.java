/*
 * Draws an IconButton whose background cycles through nine-patch frames, gold by default or green
 * when enabled, and falls back to plain IconButton drawing when both flags are off. While
 * animated, the text colour is swapped for the frame and restored after drawing, and a disabled
 * button is drawn semi-transparent.
 */
package info.zenromex.theotown.ui;

import com.badlogic.gdx.utils.TimeUtils;

import info.zenromex.theotown.resources.Resources;

import io.fenvatix.stapel2d.drawing.Color;
import io.fenvatix.stapel2d.drawing.Colors;
import io.fenvatix.stapel2d.drawing.Engine;
import io.fenvatix.stapel2d.gui.Gadget;

public class GoldButton extends IconButton {

    private boolean golden;
    private boolean green;

    public GoldButton(int icon, String text, int x, int y, int width, int height, Gadget parent) {
        // Width is at least 60 before IconButton grows it to fit icon and text.
        super(icon, text, x, y, Math.max(width, 60), height, parent);
        golden = true;
        green = false;
    }

    public boolean isGolden() {
        return golden;
    }

    public GoldButton setGolden(boolean golden) {
        this.golden = golden;
        return this;
    }

    public GoldButton setGreen(boolean green) {
        this.green = green;
        return this;
    }

    public boolean isGreen() {
        return green;
    }

    @Override
    public void draw(int x, int y) {
        if (golden || green) {
            Color lastColor = text.getColor();

            if (golden) {
                text.setColor(Colors.DARK_YELLOW);
            }

            // Green is applied after golden, so with both set the text is green, matching the
            // green frames chosen below.
            if (green) {
                text.setColor(Colors.DARK_GREEN);
            }

            Engine engine = skin.engine;
            int time = (int) TimeUtils.millis();

            // The millisecond clock cast to int can be negative; subtracting MIN_VALUE makes it
            // non-negative, e.g. -5 becomes 2147483643, so the modulo index is never negative.
            if (time < 0) {
                time -= Integer.MIN_VALUE;
            }

            int[] frames = green ? Resources.NP_GREEN_BUTTON : Resources.NP_GOLD_BUTTON;
            // The frame advances every 80 ms and wraps around the frame array.
            int goldFrame = frames[time / 80 % frames.length];

            if (!isEnabled()) {
                engine.setTransparency(100);
            }

            // A pressed button uses the skin's down patch instead of the animation, and its
            // children shift down 2 pixels.
            drawNinePatch(x, y, width, height, isPressed() ? skin.npButtonDown : goldFrame);
            drawChildren(x, y + (isPressed() ? 2 : 0));
            text.setColor(lastColor);

            if (!isEnabled()) {
                engine.setTransparency(255);
            }
        } else {
            super.draw(x, y);
        }
    }

}
