/*
 * A single debug overlay entry: subclasses supply the text, and the colour defaults to white.
 */
package info.zenromex.theotown.ui;

import io.fenvatix.stapel2d.drawing.Color;
import io.fenvatix.stapel2d.drawing.Colors;

public abstract class DebugInfo {
	
	public abstract String getText();
	
	public Color getColor() {
		return Colors.WHITE;
	}

}
