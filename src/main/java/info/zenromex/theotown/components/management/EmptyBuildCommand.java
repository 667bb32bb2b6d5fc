package info.zenromex.theotown.components.management;

import info.zenromex.theotown.components.BuildCommandResult;
import info.zenromex.theotown.components.decoration.DecorationBuilder;
import info.zenromex.theotown.components.management.attribute.HappinessCalculator;
import info.zenromex.theotown.map.City;
import info.zenromex.theotown.map.modifier.CityModifier;

/**
 * No-op choice for the selector. It returns null, so manage() records no result for that cycle.
 */
public class EmptyBuildCommand extends BuildCommand {
	
	public EmptyBuildCommand(City city, HappinessCalculator happinessCalculator, CityModifier modifier,
			DecorationBuilder decorationBuilder) {
		super(city, happinessCalculator, modifier, decorationBuilder);
	}

	@Override
	public BuildCommandResult run() {
		return null;
	}

}
