/*
 * Lists every rank in Drafts.RANKS in order, each with its XP requirement text, drawn black with
 * an OK icon up to and including the rank the requirement component holds as its new rank, and
 * gray after it. A rank that can be bought gets a diamond icon and extra text. Clicking it opens a
 * BuyOrVideoDialog whose success sets that rank on the requirement component and pops the stage.
 * Clicking a rank that cannot be bought and is at or below the city's current rank pushes a
 * RankStage. The final selection puts a row near the current rank in view.
 */
package info.zenromex.theotown.stages.cityinfo;

import info.zenromex.theotown.components.DefaultRequirement;
import info.zenromex.theotown.crossplatform.TheoTown;
import info.zenromex.theotown.draft.FeatureDraft;
import info.zenromex.theotown.draft.RankDraft;
import info.zenromex.theotown.map.City;
import info.zenromex.theotown.resources.Drafts;
import info.zenromex.theotown.resources.Features;
import info.zenromex.theotown.resources.Resources;
import info.zenromex.theotown.resources.Settings;
import info.zenromex.theotown.stages.RankStage;
import info.zenromex.theotown.ui.BuyOrVideoDialog;
import info.zenromex.theotown.util.DraftLocalizer;

import io.fenvatix.stapel2d.drawing.Colors;
import io.fenvatix.stapel2d.gamestack.GameStack;
import io.fenvatix.stapel2d.gamestack.Stage;
import io.fenvatix.stapel2d.gamestack.Stapel2DGameContext;
import io.fenvatix.stapel2d.gui.Gadget;
import io.fenvatix.stapel2d.gui.Master;
import io.fenvatix.stapel2d.util.Setter;
import io.fenvatix.stapel2d.util.StaticGetter;

/**
 * City info screen for showing all available ranks
 */
public class RankCityInfo extends ListBasedCityInfo
{		
	@Override
	public int getIcon()
	{
		return Resources.ICON_RANK;
	}

	@Override
	public int getTitleId(City city)
	{
		return 1893;
	}
	
	/**
	 * Create a list with all available ranks
	 */
	@Override
	public void build(final City city, final Gadget parent, final Stapel2DGameContext context, final GameStack gameStack)
	{
		super.build(city, parent, context, gameStack);
		
		DraftLocalizer localizer = new DraftLocalizer(city);
		int index = 0;
		// Starts true and is switched off only after the matching rank has been added, so that
		// rank itself still counts as achieved.
		boolean achievedRank = true;
		while (index < Drafts.RANKS.size())
		{
			final RankDraft rankDraft = Drafts.RANKS.get(index);
			
			// Buyable only when the build is not premium, Features allows unlocking this rank for
			// the city, and the rank feature is not hidden in the settings.
			final boolean canBeBought = !TheoTown.PREMIUM && Features.getInstance().canUnlockRank(city, rankDraft) && !Settings.hideRankFeature;
			String text = String.format(city.getTranslator().translate(707), rankDraft.xp);
			if (canBeBought)
			{
				text += "     " + city.getTranslator().translate(2009);
			}
			
			addClickableItem(
					new StaticGetter<String>(localizer.getTitle(rankDraft) + " (" + rankDraft.ordinal + ")"),
					new StaticGetter<String>(text),
					(achievedRank ? Colors.BLACK : Colors.GRAY),
					(achievedRank ? Resources.ICON_OK : (canBeBought ? Resources.ICON_DIAMOND : 0)),
					new Runnable()
			{
				@Override
				public void run()
				{
					// The entry with ordinal 0 does nothing when clicked.
					if (rankDraft.ordinal > 0)
					{
						if (canBeBought)
						{
							final FeatureDraft featureDraft = Features.getInstance().getUnlockRankFeature(city, rankDraft);
							// On success the rank is set and the top stage is popped; the Setter
							// lets the dialog push its own stages onto the same game stack.
							BuyOrVideoDialog buyOrVideoDialog = new BuyOrVideoDialog(Resources.ICON_RANK,
									context.translate(2009),
									context.translate(1454),
									(Master)parent.getAbsoluteParent(),
									featureDraft.priceDiamonds,
									new Runnable() { public void run() { ((DefaultRequirement) city.getComponent(11)).setNewRank(rankDraft); gameStack.pop(); }},
									new Setter<Stage>() { public void set(Stage stage) { gameStack.push(stage); }},
									context,
									featureDraft.id,
									"Get_Rank");
							buyOrVideoDialog.setVisible(true);
						}
						else if (rankDraft.ordinal <= city.getRank().ordinal)
							gameStack.push(new RankStage(context, city, rankDraft));
					}
				}
			});
			
			// ranks after the next rank to reach are not achieved yet
			if (rankDraft == ((DefaultRequirement)city.getComponent(11)).getNewRank())
				achievedRank = false;
			
			index++;
		}
		// Selects two rows past the current rank's ordinal, clamped to the last item; with ten
		// items, ordinal 3 selects index 5 and ordinal 9 selects index 9.
		listBox.selectItemIndex(Math.min(city.getRank().ordinal + 2, listBox.countItems() - 1));
	}
	
	@Override
	public String getTag()
	{
		return "RankCityInfo";
	}
	
	public String toString()
	{
		return "Rank";
	}
}
