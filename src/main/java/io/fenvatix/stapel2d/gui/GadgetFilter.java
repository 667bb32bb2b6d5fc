package io.fenvatix.stapel2d.gui;

/**
 * GadgetFilter can be used to filter gadgets
 */
public interface GadgetFilter {
	
	/**
	 * This method is executed before drawing a gadget.
	 * @param gadget Gadget that will be drawn.
	 * @param x Absolute X coordinate
	 * @param y Absolute Y coordinate
	 */
	public void beforeDrawing(Gadget gadget, int x, int y);
	
	/**
	 * This method is executed before drawing a list item.
	 * @param gadget Gadget that will be drawn.
	 * @param selected Selected state
	 * @param index Index (0 based)
	 * @param item List Item
	 * @param x Absolute X coordinate
	 * @param y Absolute Y coordinate
	 */
	public void beforeDrawingItem(Gadget gadget, boolean selected, int index, ListItem item, int x, int y);
	
	/**
	 * This method is executed after drawing a gadget.
	 * @param gadget Gadget that has been drawn.
	 * @param x Absolute X coordinate
	 * @param y Absolute Y coordinate
	 */
	public void afterDrawing(Gadget gadget, int x, int y);
	
	/**
	 * This method is executed after drawing a list item.
	 * @param gadget Gadget that will be drawn.
	 * @param selected Selected state
	 * @param index Index (0 based)
	 * @param item List Item
	 * @param x Absolute X coordinate
	 * @param y Absolute Y coordinate
	 */
	public void afterDrawingItem(Gadget gadget, boolean selected, int index, ListItem item, int x, int y);
	
	/**
	 * Checks if the gadget is clickable.
	 * @param g Gadget
	 * @return false if non clickable
	 */
	public boolean allowClick(Gadget g);
	
	/**
	 * Called when a gadget has been clicked.
	 * @param g Gadget
	 */
	public void onClick(Gadget g);
	
}
