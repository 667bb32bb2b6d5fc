/*
 * Swaps registered world image frames between their normal and winter variants, and decides
 * whether winter should be on for a given mode. Frame ranges are registered first, in parallel
 * lists. setWinter then asks IMAGE_WORLD to swap each range whenever the state flips.
 */
package info.zenromex.theotown.resources;

import io.fenvatix.stapel2d.drawing.Image;
import io.fenvatix.stapel2d.util.IntList;

import java.util.Calendar;

public final class WinterManager {
    private static final boolean DYNAMIC_WINTER_EVALUATION;

    public static final int WINTER_AUTO = 0;
    public static final int WINTER_ON = 1;
    public static final int WINTER_OFF = 2;

    static {
        int month = Calendar.getInstance().get(Calendar.MONTH);
        // Computed once when the class loads. Calendar months are zero-based, so this is true in
        // December (11) and January (0), and it does not change while the game keeps running past
        // a month's end.
        DYNAMIC_WINTER_EVALUATION = month >= 11 || month <= 0;
    }

    public static boolean shouldItBeWinter(int mode) {
        switch (mode) {
            case WINTER_AUTO:
                return DYNAMIC_WINTER_EVALUATION;
            case WINTER_ON:
                return true;
            case WINTER_OFF:
                return false;
            // Unknown mode values are treated like WINTER_OFF.
            default:
                return false;
        }
    }

    /**
     * Entry i of these three lists forms one registration: the start frame, the winter start frame
     * and the number of frames.
     */
    private static IntList sourceFrames = new IntList();
    private static IntList winterFrames = new IntList();
    private static IntList frameCount = new IntList();
    private static boolean winter;

    private WinterManager() {}

    public static synchronized void registerWinterFrames(int originalFrame, int winterFrame) {
        registerWinterFrames(originalFrame, winterFrame, 1);
    }

    public static synchronized void registerWinterFrames(int originalFrame, int winterFrame, int count) {
        if (winter) {
            // Registration is refused during winter because a range added then would be swapped
            // the wrong way on the next toggle.
            throw new IllegalStateException("May not add frames while in winter");
        }

        sourceFrames.add(originalFrame);
        winterFrames.add(winterFrame);
        frameCount.add(count);
    }

    public static boolean isWinter() {
        return winter;
    }

    public static synchronized void setWinter(boolean set) {
        // Swapping only on a change matters, since a second swap would restore the previous
        // frames.
        if (winter != set) {
            swapFrames();
        }
    }

    private static void swapFrames() {
        winter = !winter;

        Image img = Resources.IMAGE_WORLD;

        for (int i = 0; i < sourceFrames.size(); i ++) {
            img.swap(sourceFrames.get(i), winterFrames.get(i), frameCount.get(i));
        }
    }
}
