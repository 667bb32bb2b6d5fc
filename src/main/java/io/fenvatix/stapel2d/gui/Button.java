package io.fenvatix.stapel2d.gui;

import com.badlogic.gdx.utils.TimeUtils;

import io.fenvatix.stapel2d.drawing.Engine;

/**
 * Pressing only latches `down` while enabled, so a disabled button never draws its pressed patch.
 * A marked, enabled button pulses an overlay over the default patch.
 */
public class Button extends SensitiveGadget {
	private boolean marked;
	
	protected Label text;
	protected Icon icon;
	protected boolean down;
	protected float alpha = 1;
	
	/**
	 * Constructor.
	 * @param x X position.
	 * @param y Y position.
	 * @param w Width.
	 * @param h Height.
	 * @param parent Parent gadget.
	 */
	public Button(int x,int y,int w,int h,Gadget parent) {
		super(x,y,w,h,parent);
		down = false;
		// The label and icon both fill the button and are centered. They are drawn by
		// drawChildren() after the nine-patch, so they sit on top of it.
		text = new Label(null,0,0,0,0,this);
			text.fillParent = true;
			text.setAlignment(ALIGN_CENTER, ALIGN_CENTER);
		icon = new Icon(Icon.ICON_NONE,0,0,0,0,this);
			icon.fillParent = true;
			icon.setAlignment(ALIGN_CENTER, ALIGN_CENTER);
	}
	
	public String getText() {
		return text.getText();
	}
	
	public void setText(String text) {
		this.text.setText(text);
	}
	
	public Label getTextLabel() {
		return text;
	}
	
	public int getIcon() {
		return icon.getFrame();
	}
	
	public void setIcon(int icon) {
		this.icon.setFrame(icon);
	}
	
	public boolean isMarked() {
		return marked;
	}
	
	public void setMarked(boolean marked) {
		this.marked = marked;
	}
	
	protected void onPress() {
		super.onPress();
		if (isEnabled())
			down = true;
	}
	
	protected void onRelease() {
		super.onRelease();
		down = false;
	}
	
	protected void onClick() {
		super.onClick();
		master.informAboutClickOn(this);
	}
	
	protected boolean isPressed() {
		return down;
	}
	
	public void draw(int x,int y) {
		drawButton(x,y);
		drawChildren(x,y);
	}
	
	/**
	 * Sets the alpha value of this button. 0 makes it invisible.
	 * @param alpha Alpha value.
	 */
	public void setAlpha(float alpha) {
		this.alpha = alpha;
	}
	
	/**
	 * The sub-method from draw() that draws the button itself.
	 * @param x Absolute
	 * @param y Absolute
	 */
	protected void drawButton(int x,int y) {
		Engine draw = skin.engine;
		if (!isEnabled()) {
			// Disabled buttons draw at 100 of 255 scaled by alpha. For example, alpha 0.5 gives
			// 50, and alpha 1 gives 100 against 255 when enabled.
			draw.setTransparency(Math.round(100*alpha));
		} else {
			draw.setTransparency(Math.round(255*alpha));
		}
		if (isMarked() && isEnabled()) {
			if (isPressed()) {
				drawNinePatch(x,y,skin.npButtonDown);
			} else {
				drawNinePatch(x,y,skin.npButtonDefault);
				// The phase runs from 0 to 2π every 1440 ms, so the overlay pulses between 0 and
				// 255*alpha. At 360 ms, sin(π/2) = 1 gives full 255*alpha.
				draw.setTransparency(
					Math.round(
						255*alpha*(0.5f+0.5f*(float)Math.sin(TimeUtils.millis()%1440/720f*(float)Math.PI))
					)
				);
				drawNinePatch(x,y,skin.npButtonMarked);
				draw.setTransparency(255);
			}
		} else {
			drawNinePatch(x,y,(isPressed()?skin.npButtonDown:skin.npButtonDefault));
		}
		// The engine is left at full opacity for whatever is drawn next.
		draw.setTransparency(255);
	}

	/**
	 * Clicks this button.
	 */
	public void click() {
		performOnClick();
	}
}
