/*
 * Gold button that costs a fixed number of diamonds. Each update rebuilds its label from the
 * required and available diamond counts, and re-lays out the parent when the text changes. A click
 * with enough diamonds logs the spend, runs the success callback and deducts the amount. Otherwise
 * it logs the shortfall and opens the diamond shop dialog.
 */
package info.zenromex.theotown.ui;

import info.zenromex.theotown.GameHandler;
import info.zenromex.theotown.crossplatform.TheoTown;
import info.zenromex.theotown.resources.Resources;
import info.zenromex.theotown.util.Localizer;
import info.zenromex.theotown.util.StringFormatter;

import io.fenvatix.stapel2d.gamestack.Stage;
import io.fenvatix.stapel2d.gamestack.Stapel2DGameContext;
import io.fenvatix.stapel2d.gui.Gadget;
import io.fenvatix.stapel2d.gui.Master;
import io.fenvatix.stapel2d.util.Setter;

public class SpendDiamondsButton extends GoldButton
{
	private Runnable onSuccess;
	private int amount;
	private Stapel2DGameContext context;
	private Setter<Stage> stageVisitor;
	private String diamondId;

	public SpendDiamondsButton(int x, int y, Gadget parent, Stapel2DGameContext context, Runnable onSuccess, int amount, Setter<Stage> stageVisitor,String diamondId)
	{
		// Starts with zero width and empty text; onUpdate supplies the real text, so layout must
		// follow it.
		super(Resources.ICON_DIAMOND, "", x, y, 0, 30, parent);
		this.context = context;
		this.onSuccess = onSuccess;
		this.amount = amount;
		this.stageVisitor = stageVisitor;
		this.diamondId = diamondId;
	}

	@Override
	protected void onUpdate()
	{
		super.onUpdate();
		int availableDiamonds = GameHandler.getInstance().getDiamonds();
		String lastText = getText();
		String diamondText = StringFormatter.format(context.translate(391), Localizer.localizeDiamonds(amount), Localizer.localizeDiamonds(availableDiamonds));
		// The outer template is chosen by whether the balance covers the amount, and the two
		// formatted counts are inserted into it.
		String newText = StringFormatter.format(context.translate(availableDiamonds >= amount ? 1188 : 409), diamondText);
		setText(newText);
		// Layout runs only when the text actually changed, not on every update.
		if (!newText.equals(lastText))
			parent.layout();
	}

	@Override
	protected void onClick()
	{
		super.onClick();
		if (GameHandler.getInstance().getDiamonds() >= amount)
		{
			TheoTown.analytics.logEvent("Spend diamonds",diamondId,""+amount);
			onSuccess.run();
			GameHandler.getInstance().spendDiamonds(amount);
		}
		else
		{
			TheoTown.analytics.logEvent("Not enough diamonds",diamondId,""+amount);
			TheoTown.analytics.logEvent("Shop","Open",diamondId);
			// The absolute parent is cast to Master, so the button must sit inside a Master gadget
			// tree or this throws.
			new DiamondShopDialog((Master) getAbsoluteParent(), context, stageVisitor).setVisible(true);
		}
	}
}
