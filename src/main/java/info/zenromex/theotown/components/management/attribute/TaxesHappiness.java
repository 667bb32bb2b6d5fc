/*
 * Turns the tax rate for the context's zone and level into a happiness score between 0 and 1. The
 * rate is read from component 0 as a DefaultBudget, and the score falls as taxes rise above a
 * threshold that depends on the game mode.
 */
package info.zenromex.theotown.components.management.attribute;

import info.zenromex.theotown.components.DefaultBudget;
import info.zenromex.theotown.resources.Resources;

public class TaxesHappiness extends Attribute {

	int happinessIndex;

	TaxesHappiness() {
		super(true, true, 1444, Resources.ICON_MONEY);
		happinessIndex = AttributeFactory.getIndex(GeneralHappiness.class);
		setAdjustRatio(1f);
	}

	@Override
	public float evaluate(HappinessContext context) {
		if (context.building != null) {
			float taxes = ((DefaultBudget) context.city.getComponent(0)).getTaxes(context.zone, context.level);
			// HARD and any mode not listed in the switch keep 8, MIDDLE uses 9, and SANDBOX,
			// NOLOGIC, FREE and EASY use 10.
			int thres = 8;
			switch (context.city.getGameMode()) {
			case MIDDLE:
				thres = 9;
				break;
			case HARD:
				thres = 8;
				break;
			case SANDBOX:
			case NOLOGIC:
			case FREE:
			case EASY:
				thres = 10;
				break;
			}
			// Taxes equal to the threshold give 0.5; with threshold 8 and taxes 12, atan(2)≈1.107
			// gives 0.5-0.42≈0.08, and the clamp keeps extreme rates at 0 or 1.
			return Math.max(Math.min(0.5f - 0.38f * (float) Math.atan(0.5f * (taxes - thres)), 1f), 0f);
		} else {
			return -1;
		}
	}

	private float smooth(float v) {
		return 0.5f - 0.5f * (float) Math.cos(v * Math.PI);
	}
}
