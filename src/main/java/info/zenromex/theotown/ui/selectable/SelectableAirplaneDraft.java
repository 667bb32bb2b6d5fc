/*
 * Lets the player buy an airplane of one flying-object draft for a given airport. The draft's
 * frames come in groups of four, one group per variant. frame selects the variant, and the preview
 * shows the first frame of that group. The price is the budget's price for the draft, with the
 * diamond cost added in money under premium. select adds the airplane with the chosen variant and
 * charges the budget only if the airport returned one.
 */
package info.zenromex.theotown.ui.selectable;

import info.zenromex.theotown.components.DefaultBudget;
import info.zenromex.theotown.components.airport.Airplane;
import info.zenromex.theotown.components.airport.DefaultAirport;
import info.zenromex.theotown.crossplatform.TheoTown;
import info.zenromex.theotown.draft.Draft;
import info.zenromex.theotown.draft.FlyingObjectDraft;
import info.zenromex.theotown.resources.Resources;

import io.fenvatix.stapel2d.gui.Label;

public class SelectableAirplaneDraft extends SelectableDraft {
	private final DefaultAirport airport;
	private final FlyingObjectDraft draft;
	private int frame;
	/**
	 * This initializer runs after super(...) returns, so it reads city as that constructor left
	 * it.
	 */
	private final DefaultBudget budget = (DefaultBudget) city.getComponent(0);

	public SelectableAirplaneDraft(DefaultAirport airport, FlyingObjectDraft draft) {
		super(airport.getCity());
		this.airport = airport;
		this.draft = draft;
	}
	@Override
	public boolean hasFrames() {
		// More than one group of four frames means there is more than one variant to cycle
		// through.
		return draft.frames.length > 4;
	}

	private int countFrames() {
		// Integer division: 12 frames give 3 variants, while 6 give 1 and the two extra frames are
		// never shown.
		return draft.frames.length / 4;
	}

	@Override
	public void nextFrame() {
		frame = (frame + 1) % countFrames();
	}

	@Override
	public void prevFrame() {
		// Adding the count first keeps the result non-negative; frame 0 with 3 variants becomes 2.
		frame = (frame - 1 + countFrames()) % countFrames();
	}

	@Override
	protected void buildLabels() {
		// The capacity label is created before the inherited labels.
		new Label(String.format(context.translate(1367), draft.capacity), 0, 0, 0, getLabelHeight(), getLabelList());
		super.buildLabels();
	}

	@Override
	public int getDiamondPrice() {
		// Under premium there is no diamond price, so getSelectIcon shows money.
		return TheoTown.PREMIUM ? 0 : draft.diamondPrice;
	}

	@Override
	public long getPrice() {
		long price = budget.getPrice(draft, 1);
		if (draft.diamondPrice > 0 && TheoTown.PREMIUM)
			price += draft.diamondPrice * 100000;
		return price;
	}

	@Override
	public Draft getDraft() {
		return draft;
	}

	@Override
	protected int getPreviewFrame() {
		return draft.frames[4 * frame];
	}

	@Override
	public String getSelectText() {
		return city.getTranslator().translate(1753);
	}

	@Override
	public int getSelectIcon() {
		return getDiamondPrice() > 0 ? Resources.ICON_DIAMOND : Resources.ICON_MONEY;
	}

	@Override
	public boolean isSelectable() {
		return super.isSelectable() && budget.canSpend(getPrice());
	}

	@Override
	public void select() {
		// The callback runs through super.select even when no airplane was added.
		Airplane airplane = airport.addAirplane(draft, frame);
		if (airplane != null) {
			budget.spend(getPrice());
		}
		super.select();
	}
}
