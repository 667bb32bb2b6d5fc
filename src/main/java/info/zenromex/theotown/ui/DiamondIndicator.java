/*
 * Shows the player's diamond count, prefixed with a plus, next to a diamond icon, and widens or
 * shrinks itself to fit the text. Once a second it asks the diamond shop whether to highlight, and
 * it hides itself in premium builds, when the tutorial hides it, or for beginners below a
 * configured play time who hold fewer than 100 diamonds.
 */
package info.zenromex.theotown.ui;

import com.badlogic.gdx.utils.TimeUtils;

import info.zenromex.theotown.GameHandler;
import info.zenromex.theotown.crossplatform.TheoTown;
import info.zenromex.theotown.resources.Resources;
import info.zenromex.theotown.resources.Settings;
import info.zenromex.theotown.tutorial.Tutorial;
import info.zenromex.theotown.util.Drawing;
import info.zenromex.theotown.util.Localizer;

import io.fenvatix.stapel2d.gui.Gadget;

public class DiamondIndicator extends Indicator
{

	private long lastCheckMS;

	public DiamondIndicator(int x, int y, int width, Gadget parent)
	{
		super(x, y, width, 20, parent);
	}

	@Override
	public void draw(int x, int y)
	{
		super.draw(x, y);

		// Diamond image
		engine.setScale(0.5f, 0.5f);
		engine.drawImage(Resources.IMAGE_WORLD, px, py, 20, 20, 0.5f, 0.5f, Resources.ICON_DIAMOND);
		engine.setScale(1.0f, 1.0f);

		// Text
		String text = "+" + Localizer.localizeDiamonds(GameHandler.getInstance().getDiamonds());
		engine.drawText(font, text, px + 20, py, width - 20 - 5, height, 1.0f, 0.5f);

		// Don't cut text
		int newWidth = Math.round(font.getWidth(text)) + 20 + 5;
		if (newWidth <= width - 5 || newWidth > width)
		{
			width = newWidth;
			parent.layout();

			SuccessOverlay.getInstance().setPlacement(0,
					getAbsoluteX(), getAbsoluteY());
		}

		if (Tutorial.isMarked(Tutorial.FLAG_DIAMONDS))
		{
			Drawing.drawArrow(x, y, this, 0);
		}
	}

	@Override
	protected void onUpdate()
	{
		super.onUpdate();

		long ms = TimeUtils.millis();
		// The absolute difference also triggers a check when the clock goes backwards.
		if (Math.abs(ms - lastCheckMS) > 1000)
		{
			highlighted = DiamondShopDialog.highlightShop();
			lastCheckMS = ms;
		}
	}

	@Override
	public boolean isVisible()
	{
		return super.isVisible()
				&& !TheoTown.PREMIUM
				&& Tutorial.isVisible(Tutorial.FLAG_DIAMONDS)
				&& (Resources.getSpecificConfig("beginner").optInt("hide shop minutes") * 60 <= Settings.playTimeSeconds || GameHandler
						.getInstance().getDiamonds() >= 100);
	}
}
