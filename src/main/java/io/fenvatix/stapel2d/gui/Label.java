package io.fenvatix.stapel2d.gui;

import io.fenvatix.stapel2d.drawing.Color;
import io.fenvatix.stapel2d.drawing.Engine;
import io.fenvatix.stapel2d.drawing.Image;

public class Label extends Gadget {
	// Field(s)
	protected String text;
	protected float alignmentX, alignmentY;
	protected Color color;
	protected Image font;
	protected float scaleX = 1, scaleY = 1;
	
	public Label(String text,int x,int y,int w,int h,Gadget parent) {
		super(x,y,w,h,parent);
		this.text = text;
		alignmentX = ALIGN_LEFT;
		alignmentY = ALIGN_CENTER;
		// The font is taken from the skin once, at construction.
		this.font = skin.fontDefault;
		// Each label gets its own Color instance built from the skin default. getColor() hands out
		// this instance, so edits to it show on the next draw.
		color = new Color(skin.colorFontDefault.copy());
	}
	
	/**
	 * @return The font image that is used for rendering text.
	 */
	public Image getFont() {
		return font;
	}
	
	/**
	 * Sets the font that is used to render text.
	 * @param font Font image.
	 */
	public void setFont(Image font) {
		this.font = font;
	}
	
	/**
	 * Gets the text of this Label.
	 * @return	Text.
	 */
	public String getText() {
		return text;
	}
	
	/**
	 * Sets the text of this Label.
	 * @param text New text.
	 */
	public void setText(String text) {
		this.text = text;
	}
	
	/**
	 * Sets the alignment of the content. You can set one alignment to a float value between 0 and 1.
	 * 0 will align to left when alignmentX is set and align to top when alignmentY is set. 1 will be the
	 * other side of the element. You can also use the constants {@code ALIGN_LEFT},
	 * {@code ALIGN_CENTER} and {@code ALIGN_RIGHT} respectively for {@code ALIGN_TOP},
	 * {@code ALIGN_CENTER} and {@code ALIGN_BOTTOM}. Defaults are {@code ALIGN_LEFT} and
	 * {@code ALIGN_CENTER}.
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
	
	/**
	 * Returns the color of this Gadget. If you change the values of
	 * this Color, they will be applied to the Gadget without calling
	 * setColor().
	 * @return This Gadget's Color.
	 */
	public Color getColor() {
		return color;
	}
	
	/**
	 * Sets the color of this Gadget. If you directly alter
	 * the values of a Color instance, you don't have to call setColor();
	 * @param color New Color.
	 */
	public void setColor(Color color) {
		this.color = color;
	}
	
	public void draw(int x,int y) {
		String text = getText();
		// A null text, as Button starts with, draws nothing, but children are still drawn.
		if (text!=null) {// Draw text
			// Text is placed in the client area, so padding insets it. Icon, by contrast, uses the
			// full size.
			drawText(font, getColor(), text, x+getX()+paddingLeft, y+getY()+paddingTop,
					getWidth()-paddingLeft-paddingRight, getHeight()-paddingTop-paddingBottom,
					getAlignmentX(),getAlignmentY());
		}
		drawChildren(x,y);
	}
	
	protected void drawText(Image font, Color c, String text, float x, float y, float w, float h, float ax, float ay) {
		Engine draw = skin.engine;
		draw.setColor(c);
		// The transparency comes from the colour's alpha, not from what the caller set on the
		// engine.
		draw.setTransparency(c.getAlpha());
		draw.setScale(scaleX, scaleY);
		draw.drawText(font, text, x, y, w, h, ax, ay);
		// Afterwards the engine is set to fixed defaults (skin colorDefault, 255, scale 1), not to
		// its state before this call.
		draw.setColor(skin.colorDefault);
		draw.setTransparency(255);
		draw.setScale(1, 1);
	}

	/**
	 * Sets the scale of the text drawn by this Label.
	 * @param scaleX Horizontal scale.
	 * @param scaleY Vertical scale.
	 */
	public void setScale(float scaleX, float scaleY) {
		this.scaleX = scaleX;
		this.scaleY = scaleY;
	}
	
	/**
	 * Will get the width this text would have at scale 1.
	 * @return width in pixels
	 */
	public float getTextWidth() {
		// This is measured at scale 1, so the values set by setScale() are not applied.
		return font.getWidth(getText());
	}
	
	/**
	 * Will get the height this text would have at scale 1.
	 * @return height in pixels
	 */
	public float getTextHeight() {
		return font.getHeight(getText());
	}

}
