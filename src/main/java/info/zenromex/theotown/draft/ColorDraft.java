/*
 * A Draft that carries a single Color value.
 */
package info.zenromex.theotown.draft;

import io.fenvatix.stapel2d.drawing.Color;

public class ColorDraft extends Draft {
	public Color color;
}
