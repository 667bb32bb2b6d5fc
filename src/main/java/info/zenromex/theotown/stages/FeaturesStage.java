/*
 * Lists features that can be bought with diamonds and opens a buy dialog for the one selected.
 * enter sorts Drafts.FEATURES into consumable, locked and unlocked groups, wraps each feature in a
 * SelectableFeature and hands the list, with separators, to a Selector. An optional focus feature
 * is selected once and then cleared. Confirming a purchase saves the list's selected index and
 * scroll offset, buys the feature and asks the game stack to refresh the current stage. When enter
 * runs again, restoreState reapplies the saved index and offset.
 */
package info.zenromex.theotown.stages;

import info.zenromex.theotown.GameHandler;
import info.zenromex.theotown.draft.FeatureDraft;
import info.zenromex.theotown.resources.Drafts;
import info.zenromex.theotown.resources.Resources;
import info.zenromex.theotown.ui.BuyOrVideoDialog;
import info.zenromex.theotown.ui.Page;
import info.zenromex.theotown.ui.Selectable;
import info.zenromex.theotown.ui.Selector;
import info.zenromex.theotown.ui.selectable.SelectableFeature;
import info.zenromex.theotown.ui.selectable.Separator;
import info.zenromex.theotown.util.DraftLocalizer;
import info.zenromex.theotown.util.Localizer;

import io.fenvatix.stapel2d.gamestack.Stage;
import io.fenvatix.stapel2d.gamestack.Stapel2DGameContext;
import io.fenvatix.stapel2d.gui.Master;
import io.fenvatix.stapel2d.gui.Panel;
import io.fenvatix.stapel2d.util.Setter;

import java.util.ArrayList;
import java.util.List;

public class FeaturesStage extends BaseStage{

	/**
	 * Feature to select on entry. It is set to null once found, so a later refresh shows the saved
	 * selection instead.
	 */
	private FeatureDraft focus;

	/**
	 * -1 means nothing has been saved, and restoreState then does nothing.
	 */
	private int selectedIndex = -1;
	private float shiftY;
	/**
	 * Passed on unchanged to every BuyOrVideoDialog.
	 */
	private Setter<Stage> stageVisitor;

	private Selector selector;

	public FeaturesStage(Stapel2DGameContext context, Setter<Stage> stageVisitor){
		this(context, null, stageVisitor);
	}

	public FeaturesStage(Stapel2DGameContext context, FeatureDraft focus, Setter<Stage> stageVisitor){
		super(context);
		this.focus = focus;
		this.stageVisitor = stageVisitor;
	}

	@Override
	public void enter(){
		super.enter();

		final Page page = new Page(context, context.translate(1312), Resources.ICON_FEATURES, gui);

		List<FeatureDraft> featuresConsumable = new ArrayList<FeatureDraft>();
		List<FeatureDraft> featuresUnlocked = new ArrayList<FeatureDraft>();
		List<FeatureDraft> featuresLocked = new ArrayList<FeatureDraft>();

		List<Selectable> selectables = new ArrayList<Selectable>();
		Selectable focusedSelectable = null;

		for(FeatureDraft feature : Drafts.FEATURES){
			// Skips city-bound features, features with a nonzero diamonds field, and features with
			// no frames or a first frame of 0. The price shown comes from priceDiamonds, a
			// separate field.
			if(feature.cityBound || feature.diamonds != 0 || feature.frames == null || feature.frames.length < 1 || feature.frames[0] == 0)
				continue;
			if(feature.consumable){
				featuresConsumable.add(feature);
			} else {
				// Only non-consumables are checked for unlock state; consumables are always listed
				// first, whatever that state is.
				boolean stored = feature.isUnlocked();
				if(stored){
					featuresUnlocked.add(feature);
				} else {
					featuresLocked.add(feature);
				}
			}
		}

		// Final order: consumables, separator, locked, separator, unlocked. focus is matched by
		// identity, and if no listed feature matches, focusedSelectable stays null.
		for(FeatureDraft feature : featuresConsumable){
			Selectable selectable = getSelectable(feature, page.getContentPanel());
			selectables.add(selectable);
			if(feature == focus)
				focusedSelectable = selectable;
		}
		selectables.add(new Separator());
		for(FeatureDraft feature : featuresLocked){
			Selectable selectable = getSelectable(feature, page.getContentPanel());
			selectables.add(selectable);
			if(feature == focus)
				focusedSelectable = selectable;
		}
		selectables.add(new Separator());
		for(FeatureDraft feature : featuresUnlocked){
			Selectable selectable = getSelectable(feature, page.getContentPanel());
			selectables.add(selectable);
			if(feature == focus)
				focusedSelectable = selectable;
		}

		selector = new Selector(null, page.getContentPanel(), selectables, true);

		if(focusedSelectable != null){
			selector.focus(focusedSelectable);
			// focus is cleared only when it was found, so an unmatched focus stays set for the
			// next entry.
			focus = null;
		}


		page.addButton(Resources.ICON_BACKWARD, context.translate(742), true, false, new Runnable() {

			public void run() {
				getGameStack().pop();
			}
		});
		page.setOnBackgroundClick(new Runnable() {

			public void run() {
				getGameStack().pop();
			}
		});

		// Runs after the selector exists. On first entry selectedIndex is -1, so this has no
		// effect.
		restoreState();
	}

	/**
	 * translator captures the context for the select callback. Selecting builds a localized title
	 * and text on demand and shows a BuyOrVideoDialog with the diamond price. The dialog's confirm
	 * action saves the list state, buys the feature and then refreshes the stage.
	 */
	private Selectable getSelectable(final FeatureDraft feature, final Panel panel){
		final Stapel2DGameContext translator = context;
		SelectableFeature result = new SelectableFeature(context, feature, Localizer.localizeDiamonds(feature.priceDiamonds));
		result.setOnSelect(new Runnable() {

			public void run() {
				DraftLocalizer localizer = new DraftLocalizer(translator, "");
				String title = localizer.getTitle(feature);
				String text = localizer.getText(feature);

				BuyOrVideoDialog dialog = new BuyOrVideoDialog(Resources.ICON_FEATURES, title, text, (Master) panel.getAbsoluteParent(), feature.priceDiamonds, new Runnable() {

					public void run() {
						// Saved before buying and refreshing, so the rebuilt list can return to
						// the same position and scroll offset.
						saveState();
						GameHandler.getInstance().buyFeature(feature);
						getGameStack().refreshCurrentStage();
					}
				}, stageVisitor, context, feature.id, null);
				dialog.setVisible(true);
			}
		});

		return result;
	}

	private void saveState(){
		// The index counts separators too and is reapplied as is to the rebuilt list.
		selectedIndex = selector.getListBox().getSelectedItemIndex();
		shiftY = selector.getListBox().getShiftY();
	}

	private void restoreState(){
		if(selectedIndex >= 0){
			selector.getListBox().selectItemIndex(selectedIndex);
			selector.getListBox().setShiftY(shiftY);
			// Rebuilt after the index and offset change, so the selector reflects both.
			selector.rebuild();
		}
	}

	@Override
	public void onUpdate() {
		drawBackground();
	}

	@Override
	public String toString() {
		return "FeaturesStage";
	}
}
