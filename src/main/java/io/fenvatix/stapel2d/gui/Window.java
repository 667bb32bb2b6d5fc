/*
 * Shows a draggable window with a title and a close button that hides it. A press stores the
 * current position in fixedX and fixedY. While the touch point is held, each draw moves the window
 * to that stored spot plus the touch offset since first contact. The offset is scaled to virtual
 * units and clamped to the virtual area, and the window is laid out again before it is drawn.
 */
package io.fenvatix.stapel2d.gui;

/**
 * A window is container with draggable panel, optionally a title text and a handler for
 * a close button.
 */
public class Window extends SensitiveGadget {

	private String title;
	
	private int fixedX;
	private int fixedY;

	public Window(String title, int width, int height, Gadget parent) {
		// Centres the window on the virtual area; for example, width 100 on a 320-wide area gives
		// x = 160 - 50 = 110.
		this(title, parent.skin.engine.getVirtualWidth() / 2 - width / 2, parent.skin.engine.getVirtualHeight() / 2 - height / 2, width,
				height, parent);
	}

	public Window(String title, int x, int y, int width, int height, Gadget parent) {
		super(x, y, width, height, parent);
		this.title = title;
		final Button cmd;
		cmd = new Button(width - 9, 1, 8, 8, this) {
			@Override
			public void onClick() {
                Window.this.setVisible(false);
			}
		};
		cmd.setText("X");
	}

	@Override
	public void draw(int x, int y) {
		if (tp != null) {
			// The width ratio scales both the horizontal and the vertical offset.
			float fac = (float) skin.engine.getVirtualWidth() / skin.engine.getWidth();
			int speedX = (int) ((tp.getX() - tp.getFirstX()) * fac);
			int speedY = (int) ((tp.getY() - tp.getFirstY()) * fac);
			if (speedX != 0 || speedY != 0) {
				this.x = Math.min(Math.max(fixedX + speedX, 0), skin.engine.getVirtualWidth() - width);
				this.y = Math.min(Math.max(fixedY + speedY, 0), skin.engine.getVirtualHeight() - height);
				layout();
			}
		}
		drawNinePatch(x, y, skin.npWindow);
		skin.engine.drawText(skin.fontDefault, title, this.x + x + 2, this.y + y + 2);
		drawChildren(x, y);
	}

	@Override
	protected void onPress() {
		super.onPress();
		fixedX = x;
		fixedY = y;
	}

	@Override
	protected void onRelease() {
		super.onRelease();
	}

}
