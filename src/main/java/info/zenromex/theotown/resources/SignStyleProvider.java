/*
 * Fixed choices for sign text: three fonts from big to small, and seven colours made of white,
 * five brightened hues and black. The font array takes the skin fonts present when this class is
 * first loaded.
 */
package info.zenromex.theotown.resources;

import io.fenvatix.stapel2d.drawing.Color;
import io.fenvatix.stapel2d.drawing.Colors;
import io.fenvatix.stapel2d.drawing.Image;

public class SignStyleProvider {
	
	public static final Image[] FONTS = {Resources.skin.fontBig, Resources.skin.fontDefault, Resources.skin.fontSmall};
	public static final Color[] COLORS = {Colors.WHITE, Colors.RED.enlighted(100), Colors.PURPLE.enlighted(100), Colors.GREEN.enlighted(100), Colors.TURQUOISE.enlighted(100), Colors.BLUE.enlighted(100), Colors.BLACK};

}
