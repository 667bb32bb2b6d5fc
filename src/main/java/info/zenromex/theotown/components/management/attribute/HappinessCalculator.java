/*
 * Builds HappinessContext objects for a building or a bare area and turns attribute evaluations
 * into happiness figures. setCity must run first, since it fetches the management and influence
 * components the other methods use. initAttributeContainer fills a building's container once, and
 * updateAttributeContainter then writes each attribute's value with smoothing over time.
 * calculateHappiness combines either live evaluations or stored values. A separate method rates
 * how ready a building is to be destroyed, based on its age.
 */
package info.zenromex.theotown.components.management.attribute;

import info.zenromex.theotown.components.DefaultDate;
import info.zenromex.theotown.components.DefaultInfluence;
import info.zenromex.theotown.components.management.DefaultManagement;
import info.zenromex.theotown.draft.BuildingType;
import info.zenromex.theotown.draft.ZoneDraft;
import info.zenromex.theotown.map.City;
import info.zenromex.theotown.map.components.InfluenceType;
import info.zenromex.theotown.map.objects.Building;
import info.zenromex.theotown.util.WeightedAverageCalculator;

import io.fenvatix.stapel2d.util.MinimumSelector;

import java.util.List;

public class HappinessCalculator {

	private City city;
	private DefaultManagement mgm;
	private DefaultInfluence influence;
	private WeightedAverageCalculator averageCalculator = new WeightedAverageCalculator();
	
	public void setCity(City city) {
		this.city = city;
		mgm = (DefaultManagement) city.getComponent(3);
		influence = (DefaultInfluence) city.getComponent(2);
	}
	
	/**
	 * Returns 0 for buildings under construction, locked or untouchable, and 1 for empty ones or
	 * decorations; otherwise 1 - exp(-oldTolerance*ageFactor)*(1 + 0.01*age) - 0.1, clamped to [0,
	 * 1]. Example: sport influence 0 gives tolerance 0.001, and 1000 days with build time 0 give 1
	 * - 0.368 - 0.1 = 0.532.
	 */
	public float calculateHappinessToDestroyBuilding(Building building) {
		if (building.inConstruction() || building.isLocked() || building.isUntouchable())
			return 0;
		if (building.isEmpty() || building.getBuildingType() == BuildingType.DECORATION)
			return 1;
		double ageFactor = building.getDaysBuilt(((DefaultDate) city.getComponent(1)).getAbsoluteDay());
		float influenceFactor = 0;
		int age = building.getDraft().buildTime;
		building.getCurrentPeople();
		influenceFactor = influence.getInfluence(building, InfluenceType.SPORT.ordinal());
		// Tolerance runs from 0.001 with no sport influence to 0.002 at full sport influence.
		float oldTolerance = influenceFactor * 0.002f + (1 - influenceFactor) * 0.001f;
		
		ConcreteAttributeContainer container = (ConcreteAttributeContainer) building.getAttributeContainer();
		float engagement = 1;
		if (container != null) {
			engagement = calculateHappiness(container, true);
		}
		
		float h = 1-(float)Math.exp(-oldTolerance * ageFactor)*(1+0.01f*age)-0.1f;
		h = Math.min(h, 1);
		h = Math.max(h, 0);
		return h;
	}
	
	public HappinessContext getHappinessContext(HappinessContext reuse, Building building) {
		HappinessContext context = getHappinessContext(reuse, building.getZone(), building.getLevel(), building.getX(), building.getY(), building.getWidth(), building.getHeight(), building.getDraft().density);
		context.setBuilding(building);
		return context;
	}
	
	/**
	 * A passed context is refilled in place, and a new one is created only when reuse is null;
	 * building and attribute container are not touched here, so a reused context keeps its
	 * previous building unless the building overload sets it.
	 */
	public HappinessContext getHappinessContext(HappinessContext reuse, ZoneDraft zone, int level, int x, int y, int w, int h, float density) {
		HappinessContext context = reuse;
		if (context == null) {
			context = new HappinessContext(zone, level, new float[InfluenceType.cachedValues().length], new float[InfluenceType.cachedValues().length],
					mgm.getBuildingSurvey(), mgm.getCoverageCalculator(), city);
		}
		float[] influences = context.influences;
		float[] generalInfluences = context.generalInfluences;
		for (int i = 0; i < InfluenceType.cachedValues().length; i++) {
			// Each influence is clamped to [0, 1] before attributes see it.
			influences[i] = Math.max(Math.min(influence.getInfluence(x, y, w, h, i), 1), 0);
		}
		DefaultInfluence di = influence;
		di.getGeneralInfluences(generalInfluences, 0);
		
		context.zone = zone;
		context.level = level;
		context.survey = mgm.getBuildingSurvey();
		context.coverageCalculator = mgm.getCoverageCalculator();
		context.city = city;
		context.density = density;
		// Example: density 2.5 on a 2x2 footprint gives 10 people.
		context.people = (int) Math.round(density * w * h);
		return context;
	}
	
	public float calculateHappiness(HappinessContext reuse, Building building, Attribute attribute) {
		HappinessContext context = getHappinessContext(reuse, building);
		return attribute.evaluate(context);
	}
	
	/**
	 * Evaluates happiness attributes live, including invisible ones only when virtual is true,
	 * offers each non-negative value to the selector if one is given and returns the average
	 * calculator's result; that calculator is a shared field cleared on each call.
	 */
	public float calculateHappiness(HappinessContext context, MinimumSelector<Attribute> selector, boolean virtual) {
		int count = 0;
		List<Attribute> attributes = AttributeFactory.getAttributes();
		averageCalculator.clear();
		for (int i = 0; i < attributes.size(); i++) {
			Attribute attribute = attributes.get(i);
			if (attribute.isHappiness()) {
				if (attribute.isVisible() || virtual) {
					float h =  attribute.evaluate(context);
					if (h >= 0) {
						if (selector != null)
							selector.assume(attribute, h);
						averageCalculator.addValue(h);
						count++;
					}
				}
			}
		}
		
		return averageCalculator.getResult();
	}
	
	public void initAttributeContainer(HappinessContext context, ConcreteAttributeContainer container) {
		List<Attribute> attributes = AttributeFactory.getAttributes();
		float[] assignments = container.getValues();
		float[] deltas = container.getDeltas();
		for (int i = 0; i < attributes.size(); i++) {
			Attribute attribute = attributes.get(i);
			assignments[i] = attribute.evaluateFirstTime(context);
			deltas[i] = 0;
		}
		container.calculateStats();
	}
	
	public void updateAttributeContainter(HappinessContext context, ConcreteAttributeContainer container) {
		List<Attribute> attributes = AttributeFactory.getAttributes();
		float[] assignments = container.getValues();
		float[] deltas = container.getDeltas();
		// Happiness is floored at 0 when people may leave and at 0.25 otherwise; an uber city
		// forces 1.
		float minHappinessValue = city.getGameMode().peopleMayLeave() ? 0 : 0.25f;
		for (int i = 0; i < attributes.size(); i++) {
			Attribute attribute = attributes.get(i);
			float old = assignments[i];
			float h = attribute.evaluate(context);
			if (h >= 0 && attribute.isHappiness()) {
				// Rule out extremely low happiness
				h = Math.max(h, minHappinessValue);
				if (city.isUber())
					h = 1;
			}
			float ratio;
			if (old >= 0) {
				if (h >= 0) {
					ratio = h > old ? attribute.getAdjustRatioUp() : attribute.getAdjustRatioDown();
					// Moves the stored value toward the new one by the up or down ratio: old 0.6,
					// new 0.8 and ratio 0.1 give 0.62 and delta 0.02.
					h = (float) (h * ratio + old * (1 - ratio));
					deltas[i] = h - old;
					assignments[i] = h;
				} else {
					assignments[i] = -1;
					deltas[i] = 0;
				}
			} else {
				// A value with no previous entry is taken as is, and its delta is left unchanged.
				assignments[i] = h;
			}
		}
		container.calculateStats();
	}
	
	/**
	 * Combines stored values as a geometric mean of the non-negative happiness entries, skipping
	 * invisible ones unless virtual is true, and returns 0.5 when none qualify. Example: 0.8 and
	 * 0.2 give sqrt(0.16) = 0.4.
	 */
	public float calculateHappiness(ConcreteAttributeContainer container, boolean virtual) {
		List<Attribute> attributes = AttributeFactory.getAttributes();
		float result = 1;
		float[] assignments = container.getValues();
		int count = 0;
		for (int i = 0; i < assignments.length; i++) {
			Attribute attribute = attributes.get(i);
			float h = assignments[i];
			if (h >= 0 && attribute.isHappiness() && (virtual || attribute.isVisible())) {
				result *= h;
				count++;
			}
		}
		if (count > 0) {
			result = (float) Math.pow(result, 1.0f / count);
		} else {
			result = 0.5f;
		}
		return result;
	}
}
