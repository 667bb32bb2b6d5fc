package io.fenvatix.stapel2d.gui;

import io.fenvatix.stapel2d.drawing.Color;
import io.fenvatix.stapel2d.drawing.Colors;
import io.fenvatix.stapel2d.drawing.Image;

/**
 * This class is the base class for all list items.
 */
public class ListItem {

	protected String text;
	
	/** Hidden entries are not drawn and not considered for size or offset. */
	protected boolean visible;
	
	/**
	 * New items start visible.
	 */
	public ListItem(String text) {
		this.text = text;
		visible = true;
	}

	/**
	 * Draws the item.
	 * 
	 * @param selected flag if item is selected
	 * @param index index of this item in the list
	 * @param x x coordinate in absolute coordinates
	 * @param y y coordinate in absolute coordinates
	 * @param w width of item
	 * @param h height of item
	 * @param skin skin object to use
	 */
	public void draw(boolean selected, int index, int x, int y, int w, int h, Skin skin) {	// TODO Remove width/height parameters?
		skin.engine.setColor(skin.colorFontDefault);
		skin.engine.drawText(skin.fontDefault, text, x, y);
		skin.engine.setColor(skin.colorDefault);
	}
	
	/**
	 * Draws the background of the element.
	 * 
	 * @param selected flag indicating selection state
	 * @param index index of this item in the list
	 * @param x x coordinate in absolute coordinates
	 * @param y y coordinate in absolute coordinates
	 * @param w width of item
	 * @param h height of item
	 * @param skin skin object to use
	 */
	protected void drawBackground(boolean selected, int index, int x, int y, int w, int h, Skin skin) {
		// Alternates white and light blue by index parity to stripe the rows.
		drawBackground(selected, index, x, y, w, h, skin, Colors.WHITE, Colors.MARINE_BLUE_LIGHT);
	}
	
	/**
	 * Draws the background of the element.
	 * 
	 * @param selected flag indicating selection state
	 * @param index index of this item in the list
	 * @param x x coordinate in absolute coordinates
	 * @param y y coordinate in absolute coordinates
	 * @param w width of item
	 * @param h height of item
	 * @param skin skin object to use
	 */
	protected void drawBackground(boolean selected, int index, int x, int y, int w, int h, Skin skin, Color color0, Color color1) {
		// Even indexes take color0 and odd ones color1; the index counts hidden items too.
		skin.engine.setColor(index % 2 == 0 ? color0 : color1);
		skin.engine.drawNinePatch(skin.img, x, y, w, h, selected ? skin.npListItemSelected : skin.npListItemDefault);
		skin.engine.setColor(skin.colorDefault);
	}
	
	/**
	 * Method that returns the height of this item.
	 * 
	 * @param selected flag whether the item is selected
	 * @return height in pixels
	 */
	public int getHeight(boolean selected) {
		// Same height whether selected or not; subclasses may return a larger selected height,
		// which ListBox respects.
		return 20;
	}

	/**
	 * Action to be invoked when the item is clicked by the user.
	 * 
	 * @param x x coordinate relative to the item
	 * @param y y coordinate relative to the item
	 */
	public void onClick(int x, int y) {
	}
	
	/**
	 * Return the visibility state.
	 * 
	 * @return visibility state
	 */
	public boolean isVisible() {
		return visible;
	}
	
	/**
	 * Set the visibility state of this item.
	 * 
	 * @param visible the new state
	 */
	public void setVisible(boolean visible) {
		this.visible = visible;
	}
	
	/**
	 * The bold flag is not used by this implementation.
	 */
	protected void drawText(Skin skin, Image font, String text, int x, int y, int w, int h, 
			float ax, float ay, boolean bold) {
		skin.engine.drawText(font, text, x, y, w, h, ax, ay);
	}
	
}
