/*
 * Shows a modal dialog: a full-screen Background panel holds a centred window with an icon, title,
 * close button, a content pane with scrollable text and a bottom control line for buttons. The
 * cancelButton field is the one point for dismissal: the close button, taps on the background and
 * cancel() all click it. Visibility always goes through the Background, which releases its blur
 * buffer and runs onClose when hidden. While shown, the background switches between a plain
 * darkened pass that opens a BlurScreen capture and a blurred pass that draws the captured image.
 */
package info.zenromex.theotown.ui;

import info.zenromex.theotown.crossplatform.TheoTown;
import info.zenromex.theotown.resources.Resources;
import info.zenromex.theotown.resources.Settings;
import info.zenromex.theotown.resources.ShaderConfig;
import info.zenromex.theotown.util.BlurScreen;

import io.fenvatix.stapel2d.drawing.Colors;
import io.fenvatix.stapel2d.drawing.Engine;
import io.fenvatix.stapel2d.gui.Button;
import io.fenvatix.stapel2d.gui.ElementLine;
import io.fenvatix.stapel2d.gui.Gadget;
import io.fenvatix.stapel2d.gui.Icon;
import io.fenvatix.stapel2d.gui.Label;
import io.fenvatix.stapel2d.gui.Master;
import io.fenvatix.stapel2d.gui.Panel;
import io.fenvatix.stapel2d.touch.TouchUpdate;

public class Dialog
{

	public static final int DEFAULT_WIDTH = 300;
	public static final int DEFAULT_HEIGHT = 160;

	protected Icon icon;
	protected Label lblTitle;
	/**
	 * Body text of the dialog; it fills the content pane.
	 */
	protected ScrollableTextFrame lblText;

	protected Background background;
	protected Panel window;
	protected Panel contentPane;
	protected Button cancelButton;
	/**
	 * Bottom row of buttons; the add methods put their buttons in its third part.
	 */
	protected ElementLine lineControl;

	/**
	 * Set while the blur buffer is being filled, or after redrawBackground; cleared once a blurred
	 * image has been drawn.
	 */
	private boolean needsBackground;
	private Runnable onClose;
	/**
	 * When true, the background never starts a blur capture and stays on the darkened pass.
	 */
	private boolean drawBackground;

	public Dialog(final int icon, final String title, final String text, final Master gui)
	{
		this(icon, title, text, DEFAULT_WIDTH, DEFAULT_HEIGHT, gui);
	}

	public Dialog(final int icon, final String title, final String text, int width, int height,
			final Master gui)
	{
		// The background is placed at minus the gui padding so it covers the whole gui, padding
		// included.
		background = new Background(-gui.getPaddingLeft(), -gui.getPaddingTop(), gui.getWidth(),
				gui.getHeight(), gui);
		background.setVisible(false);

		// The size is clamped to the gui client area; the window is then centred using the full
		// gui size.
		width = Math.min(width, gui.getClientWidth());
		height = Math.min(height, gui.getClientHeight());

		window = new Panel((gui.getWidth() - width) / 2, (gui.getHeight() - height) / 2, width,
				height, background)
		{

			@Override
			protected void onUpdate()
			{
				super.onUpdate();
				Dialog.this.onUpdate();
			}

			@Override
			public void draw(int x, int y)
			{
				int shadow = 10;

				drawNinePatch(x - shadow + 1, y - shadow + 1, getWidth() + 2 * shadow,
						getHeight() + 2 * shadow, skin.npRectShadow);
				drawNinePatch(x, y, skin.npFramedPanel);
				drawChildren(x, y);
			}
		};
		window.setPadding(2);

		int iconWidth = 24;
		this.icon = new Icon(icon, 0, 0, iconWidth, 30, window)
		{
			@Override
			public void draw(int x, int y)
			{
				Engine engine = skin.engine;
				int px = x + this.x;
				int py = y + this.y;
				// Frames wider than 26 pixels are drawn at half scale so they fit the 24 by 30
				// slot.
				if (Resources.IMAGE_WORLD.getWidth(frame) > 26)
					engine.setScale(0.5f, 0.5f);
				engine.drawImage(Resources.IMAGE_WORLD, px, py, this.width, this.height, 0.5f, 0.5f, frame);
				engine.setScale(1.0f, 1.0f);
			}
		};

		// The icon gadget exists even for frame 0, but the title then starts at x 0 and overlaps
		// it.
		if (icon == 0)
			iconWidth = 0;

		lblTitle = new Label(title, iconWidth, 0, window.getClientWidth() - iconWidth - 30, 30,
				window);
		lblTitle.setFont(Resources.skin.fontBig);

		new Button(window.getClientWidth() - 30, 0, 30, 30, window)
		{

			@Override
			public void draw(int x, int y)
			{
				skin.engine.drawImage(Resources.IMAGE_WORLD, this.x + x, this.y + y, this.width,
						this.height, 0.5f, 0.5f, Resources.FRAME_CLOSE_BUTTON);
			}

			@Override
			protected void onClick()
			{
				if (cancelButton != null)
				{
					cancelButton.click();
				}
			}

			// The close button shows only while a cancel button is set, so clearButtons hides it.
			@Override
			public boolean isVisible()
			{
				return cancelButton != null;
			}
		};

		// The content pane sits under the 30-pixel title row and leaves 34 pixels for the control
		// line; with a window client height of 156 it gets 156 - 34 - 30 = 92.
		contentPane = new Panel(0, 30, window.getClientWidth(), window.getClientHeight() - 34 - 30,
				window)
		{

			@Override
			public void draw(int x, int y)
			{
				drawChildren(x, y);
			}
		};
		contentPane.setPadding(2);

		lblText = new ScrollableTextFrame(text, 0, 0, contentPane.getClientWidth(),
				contentPane.getClientHeight(), contentPane);
		lblText.setAlignment(0, 0);
		lblText.setShowBorder(false);

		lineControl = new ElementLine(0, 1, 0, window.getClientHeight() - 34, window
				.getClientWidth(), 34, window)
		{

			@Override
			public void draw(int x, int y)
			{
				drawChildren(x, y);
			}
		};
		lineControl.setPadding(2);
	}

	/**
	 * Does nothing unless the background is attached; Background.free then runs onCleanup and
	 * hides it, which releases the blur buffer and runs onClose.
	 */
	public void free()
	{
		if (background != null && background.getParent() != null)
		{
			background.getParent().removeChild(background);
			background.free();
		}
	}

	public Panel getContentPane()
	{
		return contentPane;
	}

	public int getIcon()
	{
		return icon.getFrame();
	}

	public void setIcon(int frame)
	{
		icon.setFrame(frame);
	}

	public String getTitle()
	{
		return lblTitle.getText();
	}

	public void setTitle(String title)
	{
		lblTitle.setText(title);
	}

	public String getText()
	{
		return lblText.getText();
	}

	public void setText(String text)
	{
		lblText.setText(text);
	}
	
	public Button getCancelButton()
	{
		return cancelButton;
	}

	public void setCancelButton(Button button)
	{
		cancelButton = button;
	}

	public void cancel()
	{
		if (cancelButton != null)
		{
			cancelButton.click();
		}
	}

	public ElementLine getControlLine()
	{
		return lineControl;
	}

	public int getButtonWidth(boolean primary)
	{
		return primary ? 60 : 60;
	}

	/**
	 * A no-op action is passed so the button's click never runs a null action.
	 */
	public Button addHiddenCancelButton()
	{
		return addHiddenCancelButton(new Runnable()
		{
			@Override
			public void run()
			{
			}
		});
	}

	public Button addHiddenCancelButton(final Runnable r)
	{
		// A 0 by 0 button that draws nothing, giving the close button, background taps and
		// cancel() something to click; it hides the dialog before running r.
		cancelButton = new Button(0, 0, 0, 0, window)
		{

			@Override
			protected void onClick()
			{
				super.onClick();
				Dialog.this.setVisible(false);
				r.run();
			}

			@Override
			public void draw(int x, int y)
			{
			}
		};
		return cancelButton;
	}

	public GoldButton addCancelButton(int icon, String cap)
	{
		// Replaces any earlier cancel button; only this reference is kept, the old button stays in
		// the control line.
		cancelButton = new GoldButton(icon, cap, 0, 0, getButtonWidth(false),
				lineControl.getClientHeight(), lineControl.getThirdPart())
		{

			@Override
			protected void onClick()
			{
				super.onClick();
				Dialog.this.setVisible(false);
			}
		};
		((GoldButton) cancelButton).setGolden(false).setGreen(false);
		return (GoldButton) cancelButton;
	}

	public GoldButton addButton(int icon, String cap, final Runnable run, final boolean onCancel)
	{
		// The local name shadows the field; the field changes only when onCancel is true, and run
		// may be null.
		GoldButton cancelButton = new GoldButton(icon, cap, 0, 0, 0, lineControl.getClientHeight(),
				lineControl.getThirdPart())
		{

			@Override
			protected void onClick()
			{
				super.onClick();
				Dialog.this.setVisible(false);

				if (run != null)
					run.run();
			}
		};

		cancelButton.setGolden(false);
		cancelButton.setGreen(false);
		if (onCancel)
			this.cancelButton = cancelButton;
		return cancelButton;
	}

	public void clearButtons()
	{
		cancelButton = null;
		lineControl.getFirstPart().removeAllChildren();
		lineControl.getSecondPart().removeAllChildren();
		lineControl.getThirdPart().removeAllChildren();
	}

	/**
	 * Hides first so the show that follows pushes the background again and asks for a new
	 * background. The window is resized to the gadget plus padding: a 200 by 100 gadget with
	 * padding 2 gives 204 by 104, then it is centred in the background.
	 */
	public void abuseFor(Gadget gadget)
	{
		setVisible(false);

		window.removeAllChildren();
		window.addChild(gadget);
		window.setSize(gadget.getWidth() + window.getPaddingLeft() + window.getPaddingRight(),
				gadget.getHeight() + window.getPaddingTop() + window.getPaddingBottom());
		window.setPosition((background.getClientWidth() - window.getWidth()) / 2,
				(background.getClientHeight() - window.getHeight()) / 2);

		setVisible(true);
	}

	public Panel getWindow()
	{
		return window;
	}

	public boolean isVisible()
	{
		return background != null && background.isVisible();
	}

	public void setDrawBackground(boolean drawBackground)
	{
		this.drawBackground = drawBackground;
	}

	public boolean isDrawBackground()
	{
		return drawBackground;
	}

	/**
	 * Showing pushes the background; hiding pushes the parent's second-to-last child instead, and
	 * with one child nothing is pushed.
	 */
	public void setVisible(boolean state)
	{
		if (state)
		{
			background.push();
		}
		else
		{
			Gadget parent = background.getParent();
			if (parent != null && parent.countChildren() > 1)
				parent.getChild(parent.countChildren() - 2).push();
		}

		background.setVisible(state);
	}

	public boolean needsBackground()
	{
		return needsBackground || drawBackground;
	}

	public Label getTitleLabel()
	{
		return lblTitle;
	}

	public ScrollableTextFrame getTextFrame()
	{
		return lblText;
	}

	/**
	 * After the control line is removed, the content pane grows to the rest of the window; at y 30
	 * its height becomes the window client height minus 30.
	 */
	public void removeControlLine()
	{
		getControlLine().getParent().removeChild(getControlLine());
		Gadget pane = getContentPane();
		pane.setSize(pane.getParent().getClientWidth() - pane.getX(),
				pane.getParent().getClientHeight() - pane.getY());
	}

	protected void onCleanup()
	{
	}

	protected void onUpdate()
	{
	}
	
	/**
	 * Dropping the buffer makes the next draw take the darkened pass and start a new capture.
	 */
	public void redrawBackground()
	{
		if (background.blurScreen != null)
		{
			background.blurScreen.release();
			background.blurScreen = null;
		}
		needsBackground = true;
	}

	public class Background extends Panel
	{

		BlurScreen blurScreen;

		public Background(int x, int y, int width, int height, Gadget parent)
		{
			super(x, y, width, height, parent);
		}

		@Override
		public void draw(int x, int y)
		{
			// If this background is the first child and the last child is not another Background,
			// it pushes itself and skips drawing for this frame.
			Gadget child = parent.getChild(0);
			if (child == this && parent.countChildren() > 1
					&& !(parent.getChild(parent.countChildren() - 1) instanceof Background))
			{
				// We should not be visible
				push();
				return;
			}

			Engine engine = skin.engine;

			// Really draw
			if (blurScreen != null)
			{
				if (blurScreen.isValid())
				{
					// The endFilling here and the beginFilling of an earlier darkened pass bracket
					// what the engine drew between them into the buffer.
					blurScreen.endFilling();
					blurScreen.iterate();

					// Draw the screen
					engine.flush();
					ShaderConfig.DEFAULT.apply(engine.getShader());

					engine.setColor(Colors.GRAY);
					engine.drawImage(blurScreen.getImage(), 0, 0, 0);
					engine.setColor(Colors.WHITE);
					engine.flush();

					Settings.shaderConfig.apply(engine.getShader());

					needsBackground = false;
				}
				else
				{
					// An invalid buffer is released, and blurScreen becomes null, so the darkened
					// pass below still runs in this same frame.
					blurScreen.release();
					blurScreen = null;
					needsBackground = true;
				}

			}
			if (blurScreen == null)
			{
				// Do not blur and just darken
				engine.setColor(Colors.BLACK);
				// Black at transparency 50 over the whole virtual screen darkens the scene behind
				// the dialog.
				engine.setTransparency(50);
				engine
						.drawImage(Resources.IMAGE_WORLD, 0, 0, engine.getVirtualWidth(), engine
								.getVirtualHeight(), Resources.FRAME_RECT);
				engine.setColor(Colors.WHITE);
				engine.setTransparency(255);

				// Draw children
				drawChildren(x, y);

				if (!drawBackground)
				{
					// Prepare for the buffer
					needsBackground = true;
					blurScreen = new BlurScreen(engine);
					blurScreen.prepare();
					blurScreen.beginFilling();
					try
					{
						engine.clear(Colors.BLACK);
					}
					catch (RuntimeException e)
					{
						e.printStackTrace();
						TheoTown.analytics.logException("Clear", e);

						// If clearing fails, filling is ended so the buffer is not left open for
						// later drawing.
						if (blurScreen != null)
							blurScreen.endFilling();
					}
				}
			}
			else
			{
				drawChildren(x, y);
			}
		}

		@Override
		protected void onClick()
		{
			super.onClick();
			if (cancelButton != null)
			{
				cancelButton.click();
			}
		}

		@Override
		public void setVisible(boolean visible)
		{
			// Acting only on a real change means onClose runs once per hide, even though free also
			// hides.
			if (visible != this.visible)
			{
				super.setVisible(visible);

				if (!visible)
				{
					if (blurScreen != null)
					{
						blurScreen.endFilling();
						blurScreen.release();
						blurScreen = null;
					}
					if (onClose != null)
					{
						onClose.run();
					}
				}
				else
				{
					needsBackground = true;
				}
			}
		}

		@Override
		public void free()
		{
			onCleanup();

			// Free blur screen
			setVisible(false);
			super.free();
		}

		@Override
		public void updateTouchInput(TouchUpdate tpUpdate)
		{
			// Scroll changes are cleared after the children handle the touch, so the view under
			// the dialog does not scroll.
			super.updateTouchInput(tpUpdate);

			// Prevent scrolling
			tpUpdate.clearScrollChnange();
		}

		public Dialog getDialog()
		{
			return Dialog.this;
		}
	}

	public void setOnClose(Runnable runnable)
	{
		onClose = runnable;
	}
}
