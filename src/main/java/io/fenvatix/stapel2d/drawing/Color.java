/*
 * Holds one color as four ints, each clamped to [0,255] by every constructor and setter. It
 * converts to and from normalized floats, packed 32-bit ints in several channel orders, and hue,
 * saturation and value, with hue in radians and sixty degrees being PI/3.
 */
package io.fenvatix.stapel2d.drawing;

/**
 * Represents a color value with r,g,b and alpha channel. Each channel will
 * hold values from [0,255], alpha 0 will be completely transparent and 255 fully
 * opaque.
 */
@SuppressWarnings("UnnecessaryLocalVariable")
public final class Color {

    int r, g, b, a;

    /**
     * Create new color with alpha 255
     */
    public Color(int r, int g, int b) {
        this(r, g, b, 255);
    }

    /**
     * Create new color with alpha 1
     */
    public Color(float r, float g, float b) {
        // The float alpha 1 becomes 255 in the four-float constructor.
        this(r, g, b, 1);
    }

    public Color(int r, int g, int b, int a) {
        setTo(r, g, b, a);
    }

    public Color(float r, float g, float b, float a) {
        // Casts truncate rather than round, so 0.5 becomes 127 and 1.0 becomes 255; values outside
        // [0,1] are clamped by setTo.
        setTo((int) (r * 255), (int) (g * 255), (int) (b * 255), (int) (a * 255));
    }

    public Color(Color base) {
        this(base.r, base.g, base.b, base.a);
    }

    public Color enlighted(int h) {
        // Adds h to each channel; a negative h darkens, with setTo clamping at 0, and the result
        // always has alpha 255 because the three-int constructor is used.
        return new Color(Math.min(r + h, 255), Math.min(g + h, 255), Math.min(b + h, 255));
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

    public int getAlpha() {
        return a;
    }

    public float getNormalizedR() {
        return r / 255f;
    }

    public float getNormalizedG() {
        return g / 255f;
    }

    public float getNormalizedB() {
        return b / 255f;
    }

    public float getNormalizedA() {
        return a / 255f;
    }

    public void setTo(int r, int g, int b, int a) {
        this.r = Math.min(Math.max(r, 0), 255);
        this.g = Math.min(Math.max(g, 0), 255);
        this.b = Math.min(Math.max(b, 0), 255);
        this.a = Math.min(Math.max(a, 0), 255);
    }

    public void setRed(int r) {
        this.r = Math.min(Math.max(r, 0), 255);
    }

    public void setGreen(int g) {
        this.g = Math.min(Math.max(g, 0), 255);
    }

    public void setBlue(int b) {
        this.b = Math.min(Math.max(b, 0), 255);
    }

    public void setAlpha(int a) {
        this.a = Math.min(Math.max(a, 0), 255);
    }

    public void setTo(Color color) {
        this.setTo(color.r, color.g, color.b, color.a);
    }

    public Color copy() {
        return new Color(r, g, b, a);
    }

    public float getHue() {
        float max = getNormalizedMax();
        float min = getNormalizedMin();
        float delta = max - min;
        // Gray, black and white have no hue; returning 0 also avoids dividing by a zero delta.
        if (delta == 0) {
            return 0;
        }
        if (r >= g && r >= b) {
            // Red is the largest channel here, so hue lies between -PI/3 and PI/3 and is negative
            // when blue exceeds green; for example, r=255, g=0, b=255 gives -PI/3.
            return ((float) Math.PI / 3f) * ((getNormalizedG() - getNormalizedB()) / delta);
        } else if (g >= r && g >= b) {
            return ((float) Math.PI / 3f) * (2 + (getNormalizedB() - getNormalizedR()) / delta);
        } else {
            return ((float) Math.PI / 3f) * (4 + (getNormalizedR() - getNormalizedG()) / delta);
        }
    }

    public float getSaturation() {
        // Equal channels include black, where the maximum is 0 and the division below would be by
        // zero.
        if (r == g && g == b) {
            return 0;
        }
        return (getNormalizedMax() - getNormalizedMin()) / getNormalizedMax();

    }

    public void interpolate(float lambda, Color other) {
        // lambda is not clamped here, so results beyond the two colors are possible and are then
        // clamped by setTo; for example, lambda 0.5 from r=0 to r=255 gives round(127.5)=128.
        setTo(Math.round((1 - lambda) * r + lambda * other.r),
                Math.round((1 - lambda) * g + lambda * other.g),
                Math.round((1 - lambda) * b + lambda * other.b),
                Math.round((1 - lambda) * a + lambda * other.a));
    }

    public float getValue() {
        return getNormalizedMax();
    }

    public int getMax() {
        return Math.max(Math.max(r, g), b);
    }

    public int getMin() {
        return Math.min(Math.min(r, g), b);
    }

    public float getNormalizedMax() {
        return getMax() / 255f;
    }

    public float getNormalizedMin() {
        return getMin() / 255f;
    }

    public int toABGR() {
        // With alpha at 128 or above, the shift sets the sign bit, so packed colors may be
        // negative ints.
        return a << 24 | b << 16 | g << 8 | r;
    }

    public int toRGBA() {
        return r << 24 | g << 16 | b << 8 | a;
    }

    public int toARGB() {
        return a << 24 | r << 16 | g << 8 | b;
    }

    public static Color fromABGR(int col) {
        // Each channel is shifted down and masked with 0xff, so sign extension from >> on a
        // negative int does not leak into the channel.
        int r = (col & 0x000000ff);
        int g = (col >> 8) & 0x000000ff;
        int b = (col >> 16) & 0x000000ff;
        int a = (col >> 24) & 0x000000ff;
        return new Color(r, g, b, a);
    }

    public static Color fromRGBA(int col) {
        int r = (col >> 24) & 0x000000ff;
        int g = (col >> 16) & 0x000000ff;
        int b = (col >> 8) & 0x000000ff;
        int a = (col) & 0x000000ff;
        return new Color(r, g, b, a);
    }

    public static Color fromARGB(int col) {
        int r = (col >> 16) & 0x000000ff;
        int g = (col >> 8) & 0x000000ff;
        int b = (col) & 0x000000ff;
        int a = (col >> 24) & 0x000000ff;
        return new Color(r, g, b, a);
    }

    public static Color fromRGB(int col) {
        int r = (col >> 16) & 0x000000ff;
        int g = (col >> 8) & 0x000000ff;
        int b = (col) & 0x000000ff;
        // The top byte is ignored and alpha is set to 255.
        return new Color(r, g, b);
    }

    public static Color fromHSV(float hue, float saturation, float value) {
        // i is the sixty-degree sector (hue divided by PI/3, truncated) and f the fraction within
        // it; p, q and t are the channel levels used across the sectors.
        int i = (int) (hue * 3.0f / (float) Math.PI);
        float f = hue * 3.0f / (float) Math.PI - i;
        float p = value * (1.0f - saturation);
        float q = value * (1.0f - saturation * f);
        float t = value * (1.0f - saturation * (1.0f - f));

        float r, g, b;
        switch (i) {
            // Covers sector 0 and also any i outside 1 to 5, such as hues just below 0 or hues of
            // 2*PI and above.
            default: {
                r = value;
                g = t;
                b = p;
                break;
            }
            case 1: {
                r = q;
                g = value;
                b = p;
                break;
            }
            case 2: {
                r = p;
                g = value;
                b = t;
                break;
            }
            case 3: {
                r = p;
                g = q;
                b = value;
                break;
            }
            case 4: {
                r = t;
                g = p;
                b = value;
                break;
            }
            case 5: {
                r = value;
                g = p;
                b = q;
                break;
            }
        }
        return new Color(r, g, b);

    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof Color) {
            Color other = (Color) obj;
            return other.a == a && other.r == r && other.g == g && other.b == b;
        } else return false;
    }

    @Override
    public int hashCode() {
        // The packed RGBA int holds all four channels, so colors that are equal also hash equally.
        return toRGBA();
    }

}
