/*
 * Builds a two-part chooser: a list of the active Selectables on the left, sized to 3/7 of the
 * width, and a detail area on the right showing the chosen item's title and the content its build
 * method puts there. Clicking a list item calls buildPanel, which rebuilds the detail area for the
 * selected row. A second click on the same item can select it directly. lastClicked is shared
 * between buildPanel, rebuild, focus and the item click handler, and it is how a repeated click is
 * detected. Non-markable items leave the detail area unchanged.
 */
package info.zenromex.theotown.ui;

import info.zenromex.theotown.resources.Resources;
import info.zenromex.theotown.ui.listitem.SmoothHeightListItem;
import info.zenromex.theotown.ui.selectable.DefaultSelectable;

import io.fenvatix.stapel2d.gui.Button;
import io.fenvatix.stapel2d.gui.Gadget;
import io.fenvatix.stapel2d.gui.Label;
import io.fenvatix.stapel2d.gui.ListBox;
import io.fenvatix.stapel2d.gui.ListItem;
import io.fenvatix.stapel2d.gui.Panel;
import io.fenvatix.stapel2d.gui.Skin;

import java.util.List;

/**
 * A Gadget for switching between Selectable objects
 */
public  class Selector extends Panel
{
	private Panel panel;
	private ListBox listBox;
	private Label lblName;

	private Selectable lastClicked;

	public Selector(String title, Gadget parent, List<Selectable> selectables)
	{
		this(title, parent, selectables, false);
	}

	/**
	 * @param fillParent true if the selector fills the parent gadget.
	 */
	public Selector(String title, Gadget parent, List<Selectable> selectables, boolean fillParent)
	{
		super(0, 0, 0, 0, parent);

		int maxWidth = getAbsoluteParent().getWidth();
		int maxHeight = getAbsoluteParent().getHeight();
		// Without fillParent the size grows with the screen at one fifth of the extra space; e.g.
		// a 800x480 parent gives w = 280 + 520/5 = 384 and h = 150 + 300/5 = 210.
		int w = 280 + (maxWidth - 280) / 5;
		int h = 150 + (maxHeight - 180) / 5;
		if(fillParent)
		{
			w = parent.getClientWidth();
			h = parent.getClientHeight();
		}
		setShape(0, 0, w, h);
		 // The parent lays out again after the shape is set and before any child is created,
		 // because the children below size themselves from getClientWidth and getClientHeight.
		 parent.layout();
		 // Integer division, so w = 384 gives listWidth = 1152/7 = 164.
		 int listWidth = 3 * w / 7;
		 int titleHeight = 0;
		 if (title != null)
		 {
			 titleHeight = 20;
			 Label lblTitle = new Label(title, 2, 0, listWidth, titleHeight, this);
			 lblTitle.setFont(skin.fontBig);
		 }

		 // The name label sits right of the list with a 2 px gap and is 20 px tall, so the detail
		 // panel below starts at y = 20.
		 lblName = new Label("", listWidth + 2, 0, getClientWidth() - listWidth - 2, 20, this);
		 lblName.setFont(skin.fontBig);

		 listBox = new ListBox(0, titleHeight, listWidth, getClientHeight() - titleHeight, this);
		 // Inactive selectables are skipped, so list row indices need not match indices in the
		 // selectables list; getSelectable maps rows back to items.
		 for(Selectable selectable : selectables)
			 if(selectable.isActive())
				 listBox.addItem(new SelectableItemWrapper(new SelectableItem(selectable)));

		 // Overriding draw to only draw children leaves out the panel's own background, as
		 // Selector.draw does.
		 panel = new Panel(listWidth + 2, 20, getClientWidth() - listWidth - 2, getClientHeight() - 20, this)
		 {
			 public void draw(int x, int y)
			 {
				 drawChildren(x, y);
			 }
		 };

		 // lastClicked is still null here, so the first build can never trigger easy selection.
		 buildPanel();
	}

	public void draw(int x, int y)
	{
		drawChildren(x, y);
	}

	/**
	 * Matches by identity, selects that row and rebuilds; rebuild clears lastClicked first, so
	 * focusing never counts as a repeated click.
	 */
	public void focus(Selectable selectable)
	{
		for(int i = 0; i < listBox.countItems(); i++)
		{
			if(((SelectableItem) ((SelectableItemWrapper) listBox.getItem(i)).getInnerItem()).selectable == selectable)
			{
				listBox.selectItemIndex(i);
				rebuild();
			}

		}
	}

	public ListBox getListBox()
	{
		return listBox;
	}

	public void setTitle(String title)
	{
		lblName.setText(title);
	}

	/**
	 * Clearing lastClicked first makes a forced rebuild behave like a first click, so it cannot
	 * auto-select.
	 */
	public void rebuild()
	{
		lastClicked = null;
		buildPanel();
	}

	private void buildPanel()
	{
		if (listBox.countItems() > 0)
		{
			// Assumes the list has a valid selected index whenever it is non-empty.
			Selectable selectable = getSelectable(listBox.getSelectedItemIndex());
			if (!selectable.isMarkable())
			{
				// For a non-markable item the list selection is moved back to the last built item
				// if it is still listed, and the detail panel is left as it was.
				for (int i = 0; i < listBox.countItems(); i++)
					if (getSelectable(i) == lastClicked)
					{
						listBox.selectItemIndex(i);
						return;
					}
				return;
			}

			// Old children are removed and released before the selectable builds fresh content
			// into the same panel.
			panel.removeAllChildren();
			panel.free();

			lblName.setText(selectable.getTitle());

			selectable.build(panel);

			// Easy selection fires only when the same selectable was built last time as well, i.e.
			// on the second consecutive click on it.
			if (lastClicked == selectable && selectable.allowEasySelect() && selectable.isSelectable())
			{
				Button cmdSelect = null;
				// The select button of a DefaultSelectable is clicked when it exists, so whatever
				// that button does also runs; otherwise select() is called directly.
				if (selectable instanceof DefaultSelectable)
					cmdSelect = ((DefaultSelectable) selectable).getSelectButton();
				if (cmdSelect != null)
					cmdSelect.click();
				else
					selectable.select();
			}

			lastClicked = selectable;
		}
		else
			lastClicked = null;
	}

	/**
	 * Unwraps the wrapper to the inner SelectableItem of the given row.
	 */
	private Selectable getSelectable(int index)
	{
		return ((SelectableItem) ((SelectableItemWrapper) listBox.getItem(index)).listItem).getSelectable();
	}

	/**
	 * Passes drawing, clicks and target height to the wrapped item, so the base class can work
	 * from the inner item's height.
	 */
	public final class SelectableItemWrapper extends SmoothHeightListItem
	{
		 protected ListItem listItem;

		public SelectableItemWrapper(ListItem listItem)
		{
			super(null);
			this.listItem = listItem;
		}

		@Override
		public void draw(boolean selected, int index, int x, int y, int w, int h, Skin skin)
		{
			listItem.draw(selected, index, x, y, w, h, skin);
		}

		@Override
		protected int getTargetHeight(boolean selected)
		{
			return listItem.getHeight(selected);
		}

		@Override
		public void onClick(int x, int y)
		{
			listItem.onClick(x, y);
		}

		public ListItem getInnerItem()
		{
			return listItem;
		}
	}

	/**
	 * List row that draws a Selectable's preview with optional previous/next frame arrows. The
	 * width from the last draw is cached for click hit-testing.
	 */
	public class SelectableItem extends ListItem
	{
		private Selectable selectable;
		private int width;

		public SelectableItem(Selectable selectable)
		{
			super(null);
			this.selectable = selectable;
		}

		public Selectable getSelectable()
		{
			return selectable;
		}

		@Override
		public void draw(boolean selected, int index, int x, int y, int w, int h, Skin skin)
		{
			drawBackground(selected, index, x, y, w, h, skin);
			width = w;
			// Centres the preview in the row; e.g. preview height 100 gives h = 68 and a y offset
			// of 2 - 36/2 = -16, so the preview centre lands at y + 34, the row's middle.
			selectable.drawPreview(skin.engine, x + (w - selectable.getPreviewWidth()) / 2, y + 2 - (selectable.getPreviewHeight() - h + 4) / 2);
			skin.engine.setColor(skin.colorDefault);
			if(selectable.hasFrames())
			{
				// The 26 px arrows sit 2 px in from each edge and are centred vertically.
				skin.engine.drawImage(Resources.IMAGE_WORLD, x + 2, y + (h - 26) / 2, Resources.ICON_PREVIOUS);
				skin.engine.drawImage(Resources.IMAGE_WORLD, x + w - 26 - 2, y + (h - 26) / 2, Resources.ICON_NEXT);
			}
		}

		@Override
		public int getHeight(boolean selected)
		{
			// Rows are at most 68 px tall: preview height capped at 64 plus 4 px padding.
			return Math.min(64, selectable.getPreviewHeight()) + 4;
		}

		@Override
		public void onClick(int x, int y)
		{
			// A click within 28 px of either edge (2 px margin plus the 26 px arrow) changes
			// frames; x > 28 means the right arrow.
			if(selectable.hasFrames() && (x <= 28 || x >= width - 28))
			{
				if(x > 28)
					selectable.nextFrame();
				else
					selectable.prevFrame();

				// After a frame change the panel is rebuilt only if this item isn't the one built
				// last, so cycling frames never counts as a repeated click.
				if(lastClicked != selectable)
					buildPanel();
			}
			else
				buildPanel();

		}
	}
}
