package info.zenromex.theotown.components.management;

import info.zenromex.theotown.components.DefaultDemand;
import info.zenromex.theotown.components.DefaultPeople;
import info.zenromex.theotown.components.management.attribute.Attribute;
import info.zenromex.theotown.components.management.attribute.AttributeFactory;
import info.zenromex.theotown.components.management.attribute.ConcreteAttributeContainer;
import info.zenromex.theotown.components.management.attribute.HappinessCalculator;
import info.zenromex.theotown.components.management.attribute.HappinessContext;
import info.zenromex.theotown.draft.BuildingType;
import info.zenromex.theotown.map.City;
import info.zenromex.theotown.map.components.BuildingSurvey;
import info.zenromex.theotown.map.objects.Building;
import info.zenromex.theotown.resources.Resources;
import info.zenromex.theotown.util.SafeListAccessor;

import io.fenvatix.stapel2d.util.MinimumSelector;

import java.util.Arrays;
import java.util.List;

/**
 * Computes per-building happiness, people-weighted attribute means and variances, per-level zone
 * tallies and the lowest happiness attribute. The resulting survey feeds the people and demand
 * components.
 */
public class HappinessWorker {
	private City city;
	private HappinessCalculator happinessCalculator;
	private DefaultPeople defaultPeople;
	
	Attribute lowestHappiness;
	float lowestHappinessValue;
	Building lowestHappinessBuilding;
	
	float[] variances;
	float[] means;
	float[] counts;
	
	/**
	 * Layout per level L (0..2): [L] is the capacity of finished buildings, [L+3] the number of
	 * finished buildings, [L+6] the capacity under construction.
	 */
	int[] residential = new int[9];
	int[] commercial = new int[9];
	int[] industrial = new int[9];
	
	/**
	 * Reset to 0.5 on each work() call, then capacity-weighted happiness is added per level.
	 */
	float[] residentialHappiness = new float[3];
	float[] commercialHappiness = new float[3];
	float[] industrialHappiness = new float[3];
	
	MinimumSelector<Attribute> globalHappinessSelector = new MinimumSelector<Attribute>();
	MinimumSelector<Attribute> localHappinessSelector = new MinimumSelector<Attribute>();
	Building lowHappinessBuilding;
	
	HappinessContext happinessContext = new HappinessContext();
	HappinessContext newBuildingContext = new HappinessContext();
	
	public HappinessWorker() {
		variances = new float[AttributeFactory.countAttributes()];
		means = new float[variances.length];
		counts = new float[variances.length];
		// -1 marks an attribute without data; work() recomputes this.
		Arrays.fill(means, -1f);
	}
	
	public void setCity(City city, HappinessCalculator happinessCalculator) {
		this.happinessCalculator = happinessCalculator;
		this.city = city;
		defaultPeople = (DefaultPeople)city.getComponent(9);
	}
	
	public BuildingSurvey work(BuildingSurvey survey) {
		Arrays.fill(means, 0f);
		Arrays.fill(variances, 0f);
		Arrays.fill(counts, 0f);
		Arrays.fill(residential, 0);
		Arrays.fill(commercial, 0);
		Arrays.fill(industrial, 0);
		Arrays.fill(residentialHappiness, 0.5f);
		Arrays.fill(commercialHappiness, 0.5f);
		Arrays.fill(industrialHappiness, 0.5f);
		globalHappinessSelector.clear();
		localHappinessSelector.clear();
		lowHappinessBuilding = null;
		float peopleSum = 0f;
		float generalHappinessValue = 0f, generalHappinessDelta;
		
		// Happiness contexts read a survey built from the previous one, and its properties are
		// carried into the result.
		final BuildingSurvey dummySurvey = new BuildingSurvey(survey);
		final List<Attribute> attributes = AttributeFactory.getAttributes();
		
		List<Building> buildings = city.getBuildings().getRciBuildings();
		for (Building building : new SafeListAccessor<Building>(buildings)) {
			ConcreteAttributeContainer container = (ConcreteAttributeContainer)building.getAttributeContainer();
			// Containers are created lazily, only for occupied RCI buildings that are not
			// decoration.
			if (container == null && building.getBuildingType().isRCI()
					&& building.getBuildingType() != BuildingType.DECORATION && !building.isEmpty()) {
				container = registerNewBuilding(building);
			}
			if (building.isEmpty() || container == null)
				continue;
			int level = building.getLevel();
			float people = defaultPeople.countPeopleInBuilding(building);
			boolean inConstruction = building.inConstruction();
			
			float happiness = 0f;
			
			// Buildings under construction add capacity but no happiness and no attribute data.
			if (!inConstruction) {
				happinessCalculator.getHappinessContext(happinessContext, building);
				happinessContext.survey = dummySurvey;
				happinessContext.people = Math.round(people);
				happinessCalculator.updateAttributeContainter(happinessContext, container);
				happiness = container.getHappiness();
			
				container.getMinHappinessValue();
				// Below 0.2 happiness a building may be abandoned when r^16 > 5h, with r uniform.
				// For h = 0.1 that needs r > 0.5^(1/16) ≈ 0.958, about 4% per pass. An abandoned
				// building skips all tallies.
				if (city.getGameMode().peopleMayLeave() && happiness < 0.2) {
					float r = Resources.RND.nextFloat();
					r *= r;
					r *= r;
					r *= r;
					r *= r;
					if (5 * happiness < r) {
						building.setEmpty(true);
						continue;
					}
				}
				
				generalHappinessValue += people * happiness;
			
				float[] values = container.getValues();
				for (int j = 0; j < values.length; j++) {
					if (values[j] >= 0 && attributes.get(j).isHappiness() && values[j] != Float.NaN) {
						if (globalHappinessSelector.assume(attributes.get(j), values[j]))
							lowHappinessBuilding = building;
						means[j] += values[j] * people;
						counts[j] += people;
					}
					
				}
			}
			
			int residents = building.getDraft().habitants + building.getDraft().workers;
			switch (building.getBuildingType().getBaseType()) {
			case RESIDENTIAL:
				residential[level + (inConstruction ? 6 : 0)] += residents;
				if (!inConstruction) {
					residential[level + 3]++;
					residentialHappiness[level] += happiness*residents;
				}
				break;
			case COMMERCIAL:
				commercial[level + (inConstruction ? 6 : 0)] += residents;
				if (!inConstruction) {
					commercial[level + 3]++;
					commercialHappiness[level] += happiness*residents;
				}
				break;
			case INDUSTRIAL:
				industrial[level + (inConstruction ? 6 : 0)] += residents;
				if (!inConstruction) {
					industrial[level + 3]++;
					industrialHappiness[level] += happiness*residents;
				}
				break;
			default:
				break;
			}
			
			peopleSum += people;
		}
		
		if (peopleSum > 0) {
			// People-weighted average, with the delta taken against the previous rating. With no
			// people the value is a neutral 0.5 and the delta is 0.
			generalHappinessValue /= peopleSum;
			generalHappinessDelta = generalHappinessValue - survey.getRatingValue();
		}
		else {
			generalHappinessValue = 0.5f;
			generalHappinessDelta = 0f;
		}
		
		for (int i = 0; i < means.length; i++) {
			if (counts[i] > 0)
				means[i] /= counts[i];
			else
				means[i] = -1f;
		}
		
		// The second pass needs the finished means from the first.
		for (Building building : new SafeListAccessor<Building>(buildings)) {
			ConcreteAttributeContainer container = (ConcreteAttributeContainer)building.getAttributeContainer();
			if (building.isEmpty() || container == null)
				continue;
			float people = defaultPeople.countPeopleInBuilding(building);

			float[] values = container.getValues();
			for (int j = 0; j < values.length; j++) {
				float dif = values[j] - means[j];
				variances[j] += dif * dif * people;
			}
		}

		for (int i = 0; i < means.length; i++)
			variances[i] /= counts[i];
		
		// The survey must exist before the people and demand components calculate from it.
		BuildingSurvey buildingSurvey = new BuildingSurvey(residential, commercial, industrial,
				residentialHappiness, commercialHappiness, industrialHappiness, generalHappinessValue,
				generalHappinessDelta);
		buildingSurvey.properties = dummySurvey.properties;
		
		((DefaultPeople)city.getComponent(9)).calculate(buildingSurvey);
		((DefaultDemand)city.getComponent(10)).calculate(buildingSurvey);
		
		// When nothing qualified, only lowestHappiness is cleared. The value and building keep
		// their previous contents.
		if (globalHappinessSelector.hasResult()) {
			Attribute attribute = globalHappinessSelector.getMinimum();
			float happinessValue = globalHappinessSelector.getMinimumValue();
			Building building = lowHappinessBuilding;
			lowestHappiness = attribute;
			lowestHappinessValue = happinessValue;
			lowestHappinessBuilding = building;
		}
		else {
			lowestHappiness = null;
		}
		
		return buildingSurvey;
	}
	
	private ConcreteAttributeContainer registerNewBuilding(Building building) {
		ConcreteAttributeContainer container = new ConcreteAttributeContainer();
		happinessCalculator.getHappinessContext(newBuildingContext, building);
		happinessCalculator.initAttributeContainer(newBuildingContext, container);
		building.setAttributeContainer(container);
		return container;
	}
}
