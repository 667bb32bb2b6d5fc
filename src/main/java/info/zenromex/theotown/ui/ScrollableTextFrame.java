/*
 * Puts a TextFrame into a ListBox as its single item, so long text can scroll. The item height is
 * the measured text height plus top and bottom padding, but never less than the frame's own
 * height. draw restores the clip rectangle that was active before drawing. The remaining methods
 * forward to the text frame or the list box.
 */
package info.zenromex.theotown.ui;

import io.fenvatix.stapel2d.drawing.Engine;
import io.fenvatix.stapel2d.drawing.Image;
import io.fenvatix.stapel2d.gui.Gadget;
import io.fenvatix.stapel2d.gui.ListBox;
import io.fenvatix.stapel2d.gui.ListItem;
import io.fenvatix.stapel2d.gui.Skin;
import io.fenvatix.stapel2d.gui.TextFrame;

/**
 * A {@link TextFrame} placed in a {@link ListBox} which grows vertically with
 * its text content.
 */
public class ScrollableTextFrame extends Gadget {
	private ListBox listBox;
	private TextFrame textFrame;
	
	public ScrollableTextFrame(String txt, int x, int y, int width, int height, Gadget parent) {
		super(x, y, width, height, parent);

		listBox = new ListBox(0, 0, width, height, this);
		listBox.fillParent();
		textFrame = new TextFrame(txt, 0, 0, width, 0, listBox);
		textFrame.fillParent();
		textFrame.setAlignment(0.0f, 0.0f);
		
		listBox.addItem(new ListItem(null) {
			
			// The item draws the text frame at the position the list box gives it, which moves as
			// the list scrolls.
			@Override
			public void draw(boolean select, int index, int x, int y, int width,
					int height, Skin skin) {
				textFrame.draw(x, y);
			}

			@Override
			public int getHeight(boolean hover) {
				// For 120 pixels of text, padding of 5 and 5, and a frame height of 80, the item
				// is max(130, 80) = 130 high. That is taller than the box, so it can scroll.
				return Math.max(textFrame.calculateTextHeight() + textFrame.getPaddingTop() + textFrame.getPaddingBottom(), textFrame.getHeight());
			}
		});
	}

	@Override
	public void draw(int x, int y) {
		Engine engine = skin.engine;
		
		// The clip state is saved before super.draw because the list box may change the clip. It
		// is restored only if clipping was active beforehand.
		boolean clipping = engine.isClippingActive();
		int cx = engine.getClipRectX();
		int cy = engine.getClipRectY();
		int cw = engine.getClipRectW();
		int ch = engine.getClipRectH();
		
		super.draw(x, y);
		
		if (clipping) {
			engine.setClipRect(cx, cy, cw, ch);
		}
	}

	public ListBox getListBox() {
		return listBox;
	}

	@Override
	public void setPadding(int left, int top, int right, int bottom) {
		textFrame.setPadding(left, top, right, bottom);
	}

	public void setAlignment(float x, float y) {
		textFrame.setAlignment(x, y);
	}

	public void setFont(Image font) {
		textFrame.setFont(font);
	}

	public void setShowBorder(boolean showBorder) {
		listBox.setShowBorder(showBorder);
	}

	public boolean isShowBorder() {
		return listBox.isShowBorder();
	}

	public void setText(String text) {
		textFrame.setText(text);
	}

	public String getText() {
		return textFrame.getText();
	}

	/**
	 * Returns the text height only, without the padding that the item height includes.
	 */
	public int getTextHeight() {
		return textFrame.calculateTextHeight();
	}
}
