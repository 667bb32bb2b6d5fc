package info.zenromex.theotown.components.management;

import info.zenromex.theotown.components.BuildCommandResult;
import info.zenromex.theotown.components.DefaultDate;
import info.zenromex.theotown.components.decoration.DecorationBuilder;
import info.zenromex.theotown.components.management.attribute.ConcreteAttributeContainer;
import info.zenromex.theotown.components.management.attribute.HappinessCalculator;
import info.zenromex.theotown.draft.BuildingType;
import info.zenromex.theotown.map.City;
import info.zenromex.theotown.map.ZoneManager;
import info.zenromex.theotown.map.modifier.CityModifier;
import info.zenromex.theotown.map.objects.Building;
import info.zenromex.theotown.resources.Resources;
import info.zenromex.theotown.util.SafeListAccessor;

import io.fenvatix.stapel2d.util.ProbabilitySelector;

import java.util.List;

/**
 * Empties one existing building of the target zone and level, picked at random with more weight on
 * unhappy, older and smaller buildings.
 */
public class LeaveBuildCommand extends BuildCommand {

	public LeaveBuildCommand(City city, HappinessCalculator happinessCalculator, CityModifier modifier,
			DecorationBuilder decorationBuilder) {
		super(city, happinessCalculator, modifier, decorationBuilder);
	}

	@Override
	public BuildCommandResult run() {
		ProbabilitySelector<Building> buildingSelector = new ProbabilitySelector<Building>(Resources.RND);
		BuildingType type = null;
		if (zone.base == ZoneManager.RESIDENTIAL0)
			type = BuildingType.RESIDENTIAL;
		else if (zone.base == ZoneManager.COMMERCIAL0)
			type = BuildingType.COMMERCIAL;
		else if (zone.base == ZoneManager.INDUSTRIAL0)
			type = BuildingType.INDUSTRIAL;
		List<Building> buildings = city.getBuildings().getBuildingsOfBaseType(type);
		for (Building building : new SafeListAccessor<Building>(buildings)) {
			double daysBuilt = building.getDaysBuilt(((DefaultDate)city.getComponent(1)).getAbsoluteDay());
			// Candidates are non-decoration, occupied buildings at this level, built more than 0
			// days ago, whose zone isSuperiorTo the target.
			if (building.getZone().isSuperiorTo(zone) && building.getBuildingType() != BuildingType.DECORATION
					&& building.getLevel() == level && daysBuilt > 0 && !building.isEmpty()) {
				ConcreteAttributeContainer container = (ConcreteAttributeContainer)building.getAttributeContainer();
				if (container == null)
					continue;
				float happiness = container.getHappiness();
				// Weight = (1 - happiness - e^(-0.01*days)) / (0.1*habitants + 1). For example,
				// happiness 0.3, 100 days and 10 habitants gives (0.7 - 0.368) / 2 ≈ 0.166.
				buildingSelector.insert(building, (1.0f - happiness - (float)Math.exp(-0.01f * daysBuilt)) / (0.1f * building.getOverallHabitants() + 1.0f));
			}
		}
		// A null entry of weight 0.1 lets a pass end without anyone leaving.
		buildingSelector.insert(null, 0.1f);
		BuildCommandResult result = null;
		if (buildingSelector.hasResult()) {
			Building chosen = buildingSelector.getResult();
			if (chosen != null) {
				chosen.setEmpty(true);
				result = new BuildCommandResult(zone, level, true, pressure, true, 0, 
						((DefaultDate)city.getComponent(1)).getAbsoluteDay(), chosen.getX(), chosen.getY(),
						chosen.getWidth(), chosen.getOverallPeople(), 0, 0, false, null);
			}
		}
		// A result is always returned; when nothing left, the flag is false and position and size
		// are zero.
		if (result == null)
			result = new BuildCommandResult(zone, level, true, pressure, false, 0, 
					((DefaultDate)city.getComponent(1)).getAbsoluteDay(), 0, 0, 0, 0, 0, 0, false, null);
	
		return result;
	}

}
