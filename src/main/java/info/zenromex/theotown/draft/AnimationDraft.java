/*
 * Plain data holder that adds a float speed, a color and boolean switches to the fields of
 * ViewportDraft.
 */
package info.zenromex.theotown.draft;

import io.fenvatix.stapel2d.drawing.Color;

/**
 * Represents an animation.
 */
public class AnimationDraft extends ViewportDraft {
    public float speed;
    public boolean additive;
    public boolean rotationAware;
    public Color color;
    public boolean light;
    public boolean lightSwitching;
}
