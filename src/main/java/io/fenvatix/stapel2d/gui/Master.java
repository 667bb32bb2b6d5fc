package io.fenvatix.stapel2d.gui;

import java.util.ArrayList;
import java.util.List;

/**
 * The Master is used as the root of the gadget tree. It has the size of the
 * current virtual area. The Master is the only gadget that assumes that there
 * is a single touch point for the gadgets tree, which is why it is not
 * reasonable to add multiple masters to one gadget tree.
 */
public class Master extends Gadget {

	/**
	 * Listeners are called in the order they were added.
	 */
	private List<ClickListener> clickListenerList = new ArrayList<ClickListener>();

	public Master(Skin skin) {
		super(0, 0, skin.engine.getVirtualWidth(), skin.engine.getVirtualHeight(), skin);
		// Root refers to itself as master so lookups up the tree stop here.
		this.master = this;
	}

	/**
	 * Draws the gadget tree to the screen.
	 */
	public void draw() {
		skin.engine.setColor(skin.colorDefault);
		// Resets scale and transparency so state left over from the previous frame does not leak
		// into the tree.
		skin.engine.setScale(1f, 1f);
		skin.engine.setTransparency(0xff);
		draw(0, 0);
	}

	/**
	 * Inform listeners about clicking the 'gadget'.
	 * 
	 * @param gadget
	 *            the gadget
	 */
	public void informAboutClickOn(Gadget gadget) {
		for (ClickListener clickListener : clickListenerList) {
			clickListener.onClick(gadget);
		}
	}

	/**
	 * Adds a click listener.
	 * 
	 * @param listener
	 *            the listener to add
	 */
	public void addClickListener(ClickListener listener) {
		clickListenerList.add(listener);
	}

	/**
	 * Removes a click listener.
	 * 
	 * @param listener
	 *            the listener to remove
	 * @return true, if the listener was removed, false, the listener was not
	 *         registered
	 */
	public boolean removeClickListener(ClickListener listener) {
		return clickListenerList.remove(listener);
	}

	/**
	 * Click listener interface.
	 * 
	 */
	public interface ClickListener {

		public void onClick(Gadget gadget);

	}

}
