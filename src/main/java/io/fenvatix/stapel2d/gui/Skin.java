package io.fenvatix.stapel2d.gui;

import io.fenvatix.stapel2d.drawing.Color;
import io.fenvatix.stapel2d.drawing.Engine;
import io.fenvatix.stapel2d.drawing.Image;

/**
 * A skin represents a set of attributes used for drawing gadgets.<br>
 * <br>
 * The skin further has access to the engine object to draw the gadgets.
 * For different skins or alternate appearances, the variables in this class can be 
 * easily replaced. 
 */
public class Skin {

	/** Engine object. */
	public Engine engine;
	
	// Fonts
	public Image fontSmall;
	public Image fontDefault;
	public Image fontBig;
	
	/** General image to use for drawing (must be noot null). */
	public Image img;
	
	public Color colorFontDefault;
	public Color colorDefault;
	
	/**
	 * np fields are nine-patch indices into img; rect is a plain region of it.
	 */
	public int npButtonDefault;
	public int npButtonDown;
	public int npButtonMarked;
	
	public int npPanel;
	public int npFramedPanel;
	public int npWindow;
	public int npWhiteSpace;
	
	public int npListItemDefault;
	public int npListItemSelected;
	public int npListBox;
	
	public int npProgressBar;
	public int npProgressBarFilled;
	
	public int npRect;
	public int npRectShadow;
	public int rect;
	
}
