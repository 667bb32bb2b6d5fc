package info.zenromex.theotown.components.management.attribute;

import info.zenromex.theotown.map.components.InfluenceType;
import info.zenromex.theotown.resources.Resources;

/**
 * An output attribute indicating how happy the people are with the police
 * force.
 * 
 * It is based on police coverage and only evaluated where a crime value is
 * available.
 */
public class PoliceHappiness extends Attribute {

	private int crimeIndex;
	
	public PoliceHappiness() {
		super(true, true, 969, Resources.ICON_POLICE);
		this.crimeIndex = AttributeFactory.getIndex(CrimeAttribute.class);
		// Slow adjustment of the happiness value over time
		setAdjustRatio(0.1f);
	}

	@Override
	public float evaluate(HappinessContext context) {
		// Collect data

		if (context.building == null)
			return -1;
		
		float police = context.influences[InfluenceType.POLICE.ordinal()];

		if (context.attributeContainer != null) {
			// Report the previous police happiness to the survey
			if (context.building != null) {
				// Reports the previously stored smoothed value, not the value computed now.
				float policeHap = context.attributeContainer.getValues()[myIndex];
				if (policeHap >= 0)
					context.survey.properties[13].assume(context.building, policeHap);
			}
			
			float crimeSuc = context.attributeContainer.getValues()[crimeIndex];
			// Police happiness applies only where the crime attribute has a value.
			if (crimeSuc >= 0) {
				return Math.max(Math.min(0.5f + 0.5f * police, 1), 0);
			}
			return -1;
		} else {
			// Without a container, police coverage is rated without the crime check.
			return 0.5f * police + 0.5f;
		}
	}
}
