/*
 * Averages a building's stored happiness attribute values into one rating capped at 1, returning
 * -1 when no building is set or no happiness value is non-negative.
 */
package info.zenromex.theotown.components.management.attribute;

import info.zenromex.theotown.map.objects.Building;
import info.zenromex.theotown.resources.Resources;
import info.zenromex.theotown.util.WeightedAverageCalculator;

import java.util.List;

public class GeneralHappiness extends Attribute {

	/**
	 * Reused across calls and cleared before each evaluation.
	 */
	private WeightedAverageCalculator averageCalculator = new WeightedAverageCalculator();

	public GeneralHappiness() {
		super(false, false, 2048, Resources.ICON_RATING);
		setAdjustRatio(1);
	}

	@Override
	public float evaluate(HappinessContext context) {
		// Collect data

		Building building = context.building;
		if (building != null) {
			float happiness = 1;

			// Combine all happiness attributes
			int count = 0;
			ConcreteAttributeContainer container = (ConcreteAttributeContainer) building.getAttributeContainer();
			float[] assignments = container.getValues();
			List<Attribute> attributes = AttributeFactory.getAttributes();
			averageCalculator.clear();
			// Index i addresses both the container values and the factory list, so both must share
			// one attribute order; negative values mean no value and are skipped.
			for (int i = 0; i < assignments.length; i++) {
				Attribute attribute = attributes.get(i);
				if (assignments[i] >= 0 && attribute.isHappiness()) {
					averageCalculator.addValue(Math.max(assignments[i], 0));
					happiness *= assignments[i];
					count++;
				}
			}

			if (count > 0) {
				happiness = averageCalculator.getResult();
				happiness = Math.min(happiness, 1);
				return happiness;
			} else {
				return -1;
			}
		} else {
			return -1;
		}
	}

}
