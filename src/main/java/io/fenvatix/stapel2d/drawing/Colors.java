package io.fenvatix.stapel2d.drawing;

/**
 * The constants below are shared, mutable instances. Calling a setter on one changes it for every
 * user.
 */
@SuppressWarnings({"UnusedDeclaration", "SameParameterValue"})
public class Colors {

    public static final Color BLACK = new Color(0, 0, 0);
    public static final Color WHITE = new Color(255, 255, 255);

    public static final Color RED = new Color(255, 0, 0);
    public static final Color GREEN = new Color(0, 255, 0);
    public static final Color BLUE = new Color(0, 0, 255);

    public static final Color YELLOW = new Color(255, 255, 0);
    public static final Color MAGENTA = new Color(255, 0, 255);
    public static final Color CYAN = new Color(0, 255, 255);

    public static final Color GRAY = new Color(140, 140, 140);
    public static final Color ORANGE = new Color(200, 200, 0);

    public static final Color DARK_GRAY = new Color(70, 70, 70);
    public static final Color LIGHT_GRAY = new Color(200, 200, 200);

    public static final Color DARK_RED = new Color(100, 0, 0);
    public static final Color DARK_GREEN = new Color(0, 100, 0);
    public static final Color DARK_BLUE = new Color(0, 0, 100);

    public static final Color DARK_YELLOW = new Color(100, 100, 0);
    public static final Color DARK_ORANGE = new Color(100, 100, 0);


    public static final Color MARINE_BLUE = new Color(0, 131, 183);
    public static final Color MARINE_BLUE_LIGHT = new Color(242, 246, 250);


    public static final Color PURPLE = new Color(200, 80, 200);
    public static final Color TURQUOISE = new Color(64, 224, 208);

    public static final Color LIGHT_ORANGE = new Color(255, 204, 178);
    public static final Color LIGHT_BLUE = new Color(178, 204, 255);
    public static final Color LIGHT_GREEN = new Color(178, 255, 204);

    public static final Color TRANSPARENT = new Color(0, 0, 0, 0);

    // A scratch color that the target-less interpolate overloads overwrite on every call. Copy it
    // if the result must outlive the next call.
    public static final Color TEMP = new Color(0, 0, 0);

    private Colors() {

    }


    /**
     * Interpolate between two colors with value 0, color1 will be returned,
     * with value 1, color2 will be returned, in between values, a linear
     * interpolation between both colors is done.
     *
     * @param time   interpolation value in [0,1]
     * @param color1 color to interpolate start from
     * @param color2 color to interpolate goal
     * @return shared temporary color holding the result
     */
    public static Color interpolate(float time, Color color1, Color color2) {
        return interpolate(TEMP, time, color1, color2);
    }

    /**
     * Interpolate between two colors with value 0, color1 will be returned,
     * with value 1, color2 will be returned, in between values, a linear
     * interpolation between both colors is done.
     *
     * @param target target color
     * @param time   interpolation value in [0,1]
     * @param color1 color to interpolate start from
     * @param color2 color to interpolate goal
     * @return mutated target passed in
     */
    public static Color interpolate(Color target, float time, Color color1, Color color2) {
        // time is clamped to [0,1], so values outside the range return color1 or color2 exactly.
        float p = Math.min(Math.max(time, 0f), 1f);
        target.setTo(
                Math.round((1 - p) * color1.getRed() + p * color2.getRed()),
                Math.round((1 - p) * color1.getGreen() + p * color2.getGreen()),
                Math.round((1 - p) * color1.getBlue() + p * color2.getBlue()),
                Math.round((1 - p) * color1.getAlpha() + p * color2.getAlpha())
        );
        return target;
    }

    public static Color interpolateLight(float time, Color color1, Color color2) {
        return interpolateLight(TEMP, time, color1, color2);
    }

    // Unlike interpolate, the weights do not sum to 1. At time 0.5 both are 1, so the two colors
    // are added and clamped per channel. At time 0 only color1 counts, and at time 1 only color2.
    public static Color interpolateLight(Color target, float time, Color color1, Color color2) {
        // time is not clamped. For time above 1, alpha goes negative, and setTo clamps any channel
        // below 0.
        float alpha = Math.min(1f,2- 2*time);
        float beta =  Math.min(1f,2*time);
        target.setTo(
                Math.round(alpha * color1.getRed() + beta * color2.getRed()),
                Math.round(alpha * color1.getGreen() + beta * color2.getGreen()),
                Math.round(alpha * color1.getBlue() + beta * color2.getBlue()),
                Math.round(alpha * color1.getAlpha() + beta * color2.getAlpha())
        );
        return target;
    }

}
