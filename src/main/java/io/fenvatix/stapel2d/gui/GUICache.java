package io.fenvatix.stapel2d.gui;

import java.util.ArrayList;
import java.util.List;

/**
 * Can save and apply the children of a Master. It is vital that
 * "parent" in not changed on any Gadget between createing
 * the GUICache and applying it, else there will be unspecified behavior and errors.<br/>
 * <br/>
 * Caches can be invalidated with {@code invalidateAllCaches()}.
 */
public class GUICache {
	private static List<GUICache> validCaches = new ArrayList<GUICache>();
	
	private List<Gadget> elements;
	private int targetWidth, targetHeight;
	private boolean invalid;
	private GadgetFilter filter;
	
	/**
	 * Invalidates and frees all caches.
	 */
	public static void invalidateAllCaches() {
		// free() removes the cache from validCaches, so taking the head each pass drains the list
		// and the loop ends.
		while (!validCaches.isEmpty()) {
			validCaches.get(0).invalid = true;
			validCaches.get(0).free();
		}
	}
	
	/**
	 * Moves the children of the Master into the cache. The cache can only be applied
	 * to a Master of the size at the creation moment.
	 * @param gui Master whose children should be cached.
	 */
	public GUICache(Master gui) {
		targetWidth = gui.getWidth();
		targetHeight = gui.getHeight();
		
		elements = new ArrayList<Gadget>();
		
		for (int i=0; i<gui.countChildren(); i++) {
			final Gadget child = gui.getChild(i);
			elements.add(child);
		}
		// Clearing the list directly skips removeChild(), so the cached gadgets are neither
		// re-laid out nor detached. apply() resets their parent.
		gui.children.clear();
		filter = gui.getFilter();
		validCaches.add(this);
	}
	
	/**
	 * Checks if this GUI is valid for the Master-GUI.
	 * @param gui GUI-Master
	 * @return true if the gui can be applied
	 */
	public boolean canApply(Master gui) {
		// Only the exact size at creation matches; any resize of the Master makes the cache
		// unusable.
		return !invalid && gui.getWidth()==targetWidth && gui.getHeight()==targetHeight && !invalid;
	}
	
	/**
	 * Adds the cached children to gui.<br/>
	 * <br/>
	 * "parent" in not changed on any Gadget between createing
	 * the GUICache and applying it, else there will be unspecified behavior and errors.
	 * @param gui Target GUI-Master
	 */
	public void apply(Master gui) {
		gui.setFilter(filter);
		for (int i=0; i<elements.size(); i++) {
			Gadget child = elements.get(i);
			child.parent = gui;
			gui.children.add(child);
			// Master is fixed when a gadget is constructed, so the whole subtree must be pointed
			// at the new Master.
			setMaster(child,gui);
		}
		// Once applied, the gadgets belong to gui, and invalidateAllCaches() no longer frees them.
		validCaches.remove(this);
	}
	
	private void setMaster(Gadget child,Master gui) {
		child.master = gui;
		for (int i=0; i<child.countChildren(); i++) {
			setMaster(child.getChild(i),gui);
		}
	}
	
	/**
	 * Removes this cache and also frees its elements.
	 */
	public void free() {
		for (int i=0; i<elements.size(); i++) {
			elements.get(i).free();
		}
		validCaches.remove(this);
	}
	
}
