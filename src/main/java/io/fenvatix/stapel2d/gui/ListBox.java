package io.fenvatix.stapel2d.gui;

import com.badlogic.gdx.utils.TimeUtils;

import io.fenvatix.stapel2d.drawing.Colors;
import io.fenvatix.stapel2d.drawing.Engine;
import io.fenvatix.stapel2d.touch.TouchPoint;
import io.fenvatix.stapel2d.touch.TouchUpdate;

import java.util.ArrayList;
import java.util.List;

/**
 * A ListBox is a container to allow a vertical sequence of items with a
 * single selection only.
 */
public class ListBox extends Panel {

	/**
	 * Fraction of the overscroll removed per update once released; at 0.7 an overshoot of 100 px
	 * shrinks to 30 px.
	 */
	public static final float SPAN = 0.7f; // scrollspan
	/**
	 * Per-update decay of the fling speed; below 0.1 px the speed is set to zero.
	 */
	public static final float MOMENTUM = 0.9f; // momentum
	/**
	 * Fraction of the overscroll hidden while drawing and hit-testing; an overshoot of 100 px
	 * shows as 20 px.
	 */
	public static final float FALLBACK = 0.8f; // backscroll distance
	

	/**
	 * Maximum time (in ms) for a valid tap on a listitem. Otherwise the click is
	 * discarded.
	 */
	public static final int TAP_DELAY = 800;

	/**
	 * Sentinel for no selection; note that selectItemIndex always clamps into the item range
	 * instead.
	 */
	public static final int SELECTED_NONE = -1;

	/** List of items. */
	private final List<ListItem> items;

	/** Currently selected item. */
	int selectedItem;

	/** Vertical shift in pixels. */
	float shiftY;
	
	/** Vertical speed in pixels. */
	float speedY;

	/**
	 * Visibility offset (above and below) in pixel. Items who are less than a certaion
	 * distance above or below the visible area, will be drawn as well.
	 */
	int visibilityOffset;

	boolean showBorder;

	/** Flag indicating move mode. */
	boolean inMoveMode;

	boolean scrollSensitive = true;

	public ListBox(int x, int y, int width, int height, Gadget parent) {
		super(x, y, width, height, parent);
		setPadding(2);
		items = new ArrayList<ListItem>();
		showBorder = true;
	}

	public boolean isScrollSensitive() {
		return scrollSensitive;
	}

	public void setScrollSensitive(boolean scrollSensitive) {
		this.scrollSensitive = scrollSensitive;
	}
	
	/**
	 * @return the shiftY
	 */
	public float getShiftY() {
		return shiftY;
	}

	/**
	 * @param shiftY the shiftY to set
	 */
	public void setShiftY(float shiftY) {
		this.shiftY = shiftY;
	}

	/**
	 * Adds an item to the ListBox.
	 * 
	 * @param item
	 *            the item
	 */
	public void addItem(ListItem item) {
		items.add(item);
	}

	/**
	 * Retrieves the item at the given position/index.
	 * 
	 * @param idx
	 *            index of item
	 * @return item
	 */
	public ListItem getItem(int idx) {
		return items.get(idx);
	}

	/**
	 * Removes an item from the ListBox. If the item was not in the list, this
	 * method does nothing.
	 * 
	 * @param item
	 *            the item to remove
	 */
	public void removeItem(ListItem item) {
		items.remove(item);
	}

	/**
	 * Removes the item at the given position/index.
	 * 
	 * @param idx
	 *            index of the item to remove
	 */
	public void removeItemIndex(int idx) {
		items.remove(idx);
	}

	/**
	 * Removes all items.
	 */
	public void removeAllItems() {
		items.clear();
	}

	/**
	 * Gets index of currently selected item.
	 * 
	 * @return index of the selected item
	 */
	public int getSelectedItemIndex() {
		return selectedItem;
	}

	/**
	 * Selects the item at the given position.
	 * 
	 * @param idx
	 *            index of item
	 */
	public void selectItemIndex(int idx) {
		// Clamps to 0..size-1; with no items this gives -1 and nothing is scrolled.
		selectedItem = Math.min(Math.max(idx, 0), items.size() - 1);
		if (items.isEmpty()) {
			return;
		}
		// Adjusts shiftY by the minimum needed to bring the selected item fully into view, top
		// edge first.
		int currentY = getItemY(selectedItem);
		if (currentY < 0) {
			shiftY -= currentY;
		} else if (currentY + items.get(selectedItem).getHeight(true) > height) {
			shiftY -= currentY + items.get(selectedItem).getHeight(true) - height;
		}
	}

	/**
	 * Counts the items in the ListBox.
	 * 
	 * @return number of items
	 */
	public int countItems() {
		return items.size();
	}

	public void setShowBorder(boolean showBorder) {
		this.showBorder = showBorder;
	}

	public boolean isShowBorder() {
		return showBorder;
	}

	/**
	 * Sets the visibility offset of items.
	 * 
	 * @param offset
	 *            offset in pixels
	 */
	public void setVisibilityOffset(int offset) {
		visibilityOffset = offset;
	}

	/**
	 * Calculates and retrieves the total height of content in pixels.
	 * 
	 * @return content height
	 */
	public int getContentHeight() {
		int contentHeight = 0;
		for (int i = 0; i < items.size(); i++) {
			ListItem item = items.get(i);
			// Hidden items add nothing, and the selected item is measured with its selected
			// height.
			contentHeight += item.isVisible() ? item.getHeight(i == selectedItem) : 0;
		}
		return contentHeight;
	}

	@Override
	public void draw(int x, int y) {
		Engine engine = skin.engine;
		int x2 = x + this.x;
		int y2 = y + this.y;
		engine.setColor(skin.colorDefault);
		if (showBorder) {
			drawNinePatch(x, y, skin.npListBox);
		}
		// The damped shift is used only for drawing; shiftY itself is relaxed in onUpdate.
		float localShiftY = shiftY;
		int contentHeight = getContentHeight();
		
		// Limit moving range and allow overscrolling
		if (localShiftY > 0f) {
			localShiftY -= FALLBACK * localShiftY;
		} else if (localShiftY + contentHeight < getClientHeight()) {
			// With content shorter than the client area the target is shift 0, otherwise the
			// bottom edge sits on the client bottom.
			localShiftY += FALLBACK * (getClientHeight() - localShiftY - Math.max(contentHeight, getClientHeight()));
		}

		GadgetFilter filter = getFilter();
		
		int iy = Math.round(localShiftY);
		
		for (int i = 0; i < items.size(); i++) {
			ListItem item = items.get(i);
			if (!item.isVisible()) {
				continue;
			}
			int ih = item.getHeight(i == selectedItem);
			// Visible band is the client area widened by visibilityOffset, intersected with this
			// item's span.
			int clippingYTop = Math.max(y2 + paddingTop - visibilityOffset, y2 + paddingTop
					+ iy);
			int clippingYBottom = Math.min(y2 + height - paddingBottom + visibilityOffset, y2
					+ paddingTop + iy + ih);
			// Only items overlapping the band are drawn, but iy still advances for every visible
			// item.
			if (clippingYTop <= y2 + paddingTop + iy + ih && clippingYBottom >= y2 + paddingTop + iy) {
				engine.setClipRect(x2 + paddingLeft, clippingYTop, getClientWidth(),
						Math.max((clippingYBottom - clippingYTop), 0));
				int x0 = x2 + paddingLeft;
				int y0 = y2 + paddingTop + iy;
				if (filter != null) {
					filter.beforeDrawingItem(this, selectedItem == i, i, item, x0, y0);
				}
				item.draw(selectedItem == i, i, x0, y0, getClientWidth(), ih, skin);
				if (filter != null) {
					filter.afterDrawingItem(this, selectedItem == i, i, item, x0, y0);
				}
			}
			iy += ih;
		}
		
		if (contentHeight > getClientHeight() && contentHeight > 0) {
			engine.setClipRect(x2 + paddingLeft, y2 + paddingTop, getClientWidth() + 1, getClientHeight());
			// Thumb height scales with the visible fraction: client 100, content 400 gives 25 px.
			int sliderHeight = getClientHeight() * getClientHeight() / contentHeight;
			// Maps shift 0..-(content-client) to 0..client-sliderHeight; at shift -150 of 300 the
			// thumb sits halfway.
			int sliderY = -(getClientHeight() - sliderHeight) * Math.round(localShiftY)
					/ (contentHeight - getClientHeight());
			engine.setColor(Colors.BLACK);
			engine.drawImage(skin.img, x2 + paddingLeft + getClientWidth() - 4, y2 + paddingTop
					+ sliderY, 5, sliderHeight, skin.rect);
			engine.setColor(Colors.WHITE);
			engine.drawImage(skin.img, x2 + paddingLeft + getClientWidth() - 3, y2 + paddingTop
					+ sliderY + 1, 3, sliderHeight - 2, skin.rect);
			engine.setColor(Colors.WHITE);
		}
		engine.resetClipping();
	}

    @Override
    public void updateTouchInput(TouchUpdate tpUpdate) {
		super.updateTouchInput(tpUpdate);
		int scroll = tpUpdate.getScrollChange();
		TouchPoint mousePos = tpUpdate.getMousePos();
		// The wheel is only consumed when the pointer is over this list, so outer gadgets still
		// get it otherwise.
		if (scroll != 0 && scrollSensitive && rect.contains((int) mousePos.getX(), (int) mousePos.getY())) {
			tpUpdate.clearScrollChnange();
			shiftY -= 50 * scroll; // some fixed scroll step
		}
	}

	@Override
	protected void onUpdate() {
		// to (de)activate, if move mode is become active with up/down movement
		// of mouse
		super.onUpdate();
		if (tp != null) {
			float fac = skin.engine.getHeightRatio();
			if (!inMoveMode) {
				// Dragging starts only after 5 virtual pixels of vertical travel, so small finger
				// jitter still counts as a tap.
				float absMovement = (tp.getY() - tp.getFirstY()) * fac;
				inMoveMode = Math.abs(absMovement) > 5;
			}
			if (inMoveMode) {
				shiftY += tp.getYSpeed() * fac;
				speedY = tp.getYSpeed() * fac;
			}
		} else {
			inMoveMode = false;
			int contentHeight = 0;
			for (int i = 0; i < items.size(); i++) {
				ListItem item = items.get(i);
				contentHeight += item.isVisible() ? item.getHeight(i == selectedItem) : 0;
			}
			// After release the last drag speed carries on and decays by MOMENTUM each update.
			shiftY += speedY;
			speedY *= MOMENTUM;
			if (Math.abs(speedY) < 0.1f) {
				speedY = 0;
			}
			if (shiftY > 0f) {
				// Pulls back toward 0 and never past it.
				shiftY = Math.max(0, shiftY - SPAN * shiftY);
			} else if (shiftY + contentHeight < getClientHeight()) {
				// Pulls the content bottom back toward the client bottom, or toward the top when
				// content is shorter than the client.
				shiftY = Math.min(getClientHeight(), shiftY + SPAN * (Math.min(getClientHeight(), contentHeight)- shiftY - contentHeight));
			}
		}
	}

	@Override
	protected void onClick() {
		super.onClick();
		
		// A tap counts only for the primary pointer released within TAP_DELAY ms and moved under 5
		// px.
		if (tp.isPrimary() && TimeUtils.millis() - tp.getTimestamp() <= TAP_DELAY) {
			float dX = (tp.getX() - tp.getFirstX()) * skin.engine.getWidthRatio();
			float dY = (tp.getY() - tp.getFirstY()) * skin.engine.getHeightRatio();
			if (Math.abs(dX) < 5 && Math.abs(dY) < 5) {
				int x = Math.round(tp.getX() * skin.engine.getWidthRatio());
				int y = Math.round(tp.getY() * skin.engine.getHeightRatio());
				int index = getIndexAt(x, y);
				if (index != -1) {
					int offset = 0;
					for (int i = 0; i < index; i++) {
						offset += items.get(i).isVisible() ? items.get(i).getHeight(selectedItem == i) : 0;
					}
					selectedItem = index;
					// Passes coordinates relative to the item; it uses the raw shiftY, while
					// getIndexAt uses the damped shift.
					items.get(index).onClick(x - getAbsoluteX() - paddingLeft, y - getAbsoluteY() - Math.round(shiftY) - offset - paddingTop);
				}
			}
		}
	}
	
	/**
	 * Return the starting Y position (pixels) of an item.
	 * 
	 * @param index
	 *            the index of the item
	 * @return starting Y position
	 */
	private int getItemY(int index) {
		int iy = Math.round(shiftY);
		for (int i = 0; i < items.size(); i++) {
			ListItem item = items.get(i);
			if (!item.isVisible()) {
				continue;
			}
			int ih = item.getHeight(i == selectedItem);
			if (i == index) {
				return iy;
			}
			iy += ih;
		}
		// Also returned for a hidden or out-of-range index, which is indistinguishable from an
		// item at the top.
		return 0;
	}

	/**
	 * Return the index of the item in the ListBox at the given position.
	 * 
	 * @param x
	 *            x coordinate in screen coordinates
	 * @param y
	 *            y coordinate in screen coordinates
	 * @return the index of the item at the given position or -1, if there is no item at this position
	 */
	private int getIndexAt(int x, int y) {
		float localShiftY = shiftY;
		int contentHeight = 0;
		for (int i = 0; i < items.size(); i++) {
			ListItem item = items.get(i);
			contentHeight += item.isVisible() ? item.getHeight(i == selectedItem) : 0;
		}

		// Uses the same damping as draw so hits match what is on screen.
		if (localShiftY > 0f) {
			localShiftY -= FALLBACK * localShiftY;
		} else if (localShiftY + contentHeight < getClientHeight()) {
			localShiftY += FALLBACK * (getClientHeight() - localShiftY - Math.max(contentHeight, getClientHeight()));
		}
		int iy = Math.round(localShiftY) + getAbsoluteY() + paddingTop;
		for (int i = 0; i < items.size(); i++) {
			ListItem item = items.get(i);
			if (!item.isVisible()) {
				continue;
			}
			int ih = item.getHeight(i == selectedItem);
			if (iy <= y && y < iy + ih) {
				return i;
			}
			iy += ih;
		}
		return -1;
	}

}
