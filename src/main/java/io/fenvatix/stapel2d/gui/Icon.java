package io.fenvatix.stapel2d.gui;

import io.fenvatix.stapel2d.drawing.Image;

public class Icon extends Gadget {
	public static final int ICON_NONE = -1;
	
	// Field(s)
	protected int frame;
	protected float alignmentX, alignmentY;
	
	public Icon(int frame,int x,int y,int w,int h,Gadget parent) {
		super(x,y,w,h,parent);
		// The frame is set after the super constructor, so the layout run during construction does
		// not see it.
		this.frame = frame;
		alignmentX = ALIGN_CENTER;
		alignmentY = ALIGN_CENTER;
	}
	
	/**
	 * Gets the frame of this icon.
	 * @return	The frame of the icon.
	 */
	public int getFrame() {
		return frame;
	}
	
	/**
	 * Sets the frame of this icon.
	 * @param frame The frame of the icon.
	 */
	public void setFrame(int frame) {
		this.frame = frame;
	}
	
	/**
	 * Sets the alignment of the content. You can set one alignment to a float value between 0 and 1.
	 * 0 will align to left when alignmentX is set and align to top when alignmentY is set. 1 will be the
	 * other side of the element. You can also use the constants {@code ALIGN_LEFT},
	 * {@code ALIGN_CENTER} and {@code ALIGN_RIGHT} respectively for {@code ALIGN_TOP},
	 * {@code ALIGN_CENTER} and {@code ALIGN_BOTTOM}. {@code ALIGN_CENTER} is the default value.
	 * @param x	Horizontal align.
	 * @param y	Vertical align.
	 */
	public void setAlignment(float x, float y) {
		this.alignmentX = x;
		this.alignmentY = y;
	}
	
	/** @return Alignment on x-axis. */
	public float getAlignmentX() {
		return alignmentX;
	}
	/** @return Alignment on y-axis. */
	public float getAlignmentY() {
		return alignmentY;
	}
	
	public void draw(int x,int y) {
		// ICON_NONE (-1) skips only the image; children are still drawn.
		if (frame!=ICON_NONE) {// Draw icon
			Image img = skin.img;
			float w = img.getWidth(frame);
			float h = img.getHeight(frame);
			// The free space is shared by the alignment factor and rounded. For example, width
			// 100, image 20 and alignment 0.5 give an offset of 40. The offset goes negative when
			// the image is larger. Padding is not taken into account here.
			float imgX = this.x + x + Math.round(alignmentX * (width-w));
			float imgY = this.y + y + Math.round(alignmentY * (height-h));
			// The frame's handle offset is added on top of the aligned position.
			drawIcon(skin.img, imgX + img.getHandleX(frame), imgY + img.getHandleY(frame), frame);
		}
		drawChildren(x, y);
	}
	
	protected void drawIcon(Image img, float x, float y, int frame) {
		skin.engine.drawImage(img, x, y, frame);
	}
}
