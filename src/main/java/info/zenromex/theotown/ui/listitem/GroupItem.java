/*
 * Lays several ListItems side by side in one row and divides the width by ratio. Items
 * implementing Item give their own ratio, and others count as 1. A 1-unit gap follows each item
 * except the last, which takes whatever width remains. draw records the width so onClick can
 * rebuild the same split.
 */
package info.zenromex.theotown.ui.listitem;

import io.fenvatix.stapel2d.gui.ListItem;
import io.fenvatix.stapel2d.gui.Skin;

import java.util.ArrayList;
import java.util.List;

public class GroupItem extends ListItem {
	private List<ListItem> items = new ArrayList<ListItem>();
	private int space = 1;
	private int lastWidth;
	
	public GroupItem() {
		super("");
	}

	public void add(ListItem item) {
		items.add(item);
	}

	@Override
	public void draw(boolean selected, int index, int x, int y, int w, int h, Skin skin) {
		int myX = 0;
		float widthRatioSum = 0;
		for (int i = 0; i < items.size(); i++) {
			ListItem lItem = items.get(i);
			if (lItem instanceof Item) {
				Item item = (Item) lItem;
				widthRatioSum += item.getWidthRatio();
			}
			else widthRatioSum++;
		}
		
		for(int i = 0; i < items.size(); i++){
			ListItem lItem = items.get(i);
			float widthRatio = 1;
			if (lItem instanceof Item) {
				Item item = (Item) lItem;
				widthRatio = item.getWidthRatio();
			}
			// For w 300 and ratios 1 and 2, the sum is 3. The first item gets round(100) - 1 = 99
			// and the next starts at 100.
			int myWidth = Math.round(w / widthRatioSum * widthRatio) - space;
			// The last item takes the exact remainder, here 200. This absorbs rounding errors and
			// the gaps.
			if (i == items.size() - 1) myWidth = w - myX;
			lItem.draw(selected, index, x+myX, y, myWidth, h, skin);
			myX += myWidth + space;
		}
		lastWidth = w;
	}

	@Override
	public int getHeight(boolean selected) {
		int height = 0;
		for(int i = 0; i < items.size(); i++){
			// The row is as tall as its tallest child.
			height = Math.max(height, items.get(i).getHeight(selected));
		}
		float widthRatioSum = 0;
		for (int i = 0; i < items.size(); i++) {
			ListItem lItem = items.get(i);
			if (lItem instanceof Item) {
				Item item = (Item) lItem;
				widthRatioSum += item.getWidthRatio();
			}
			else widthRatioSum++;
		}
		// With no items, or ratios summing to zero, the group takes no height.
		if (widthRatioSum == 0) return 0;
		return height;
	}
	
	@Override
	public void onClick(int x, int y) {
		super.onClick(x, y);
		
		int myX = 0;
		float widthRatioSum = 0;
		for (int i = 0; i < items.size(); i++) {
			ListItem lItem = items.get(i);
			if (lItem instanceof Item) {
				Item item = (Item) lItem;
				widthRatioSum += item.getWidthRatio();
			}
			else widthRatioSum++;
		}
		
		for(int i = 0; i < items.size(); i++){
			ListItem lItem = items.get(i);
			float widthRatio = 1;
			if (lItem instanceof Item) {
				Item item = (Item) lItem;
				widthRatio = item.getWidthRatio();
			}
			// Uses the width from the last draw. Before any draw this is 0, so no child receives a
			// click.
			int myWidth = Math.round(lastWidth / widthRatioSum * widthRatio) - space;
			if (i == items.size() - 1) myWidth = lastWidth - myX;
			// The click is passed in the child's local x. Clicks that land in a gap reach no
			// child.
			if (x >= myX && x < myX + myWidth) lItem.onClick(x - myX, y);
			myX += myWidth + space;
		}
	}
	
	public interface Item {
		
		public float getWidthRatio();
		
	}

}
