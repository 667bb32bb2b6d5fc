/*
 * Carries everything an attribute evaluation reads: zone, level, clamped influence arrays, survey,
 * coverage calculator, city, the building with its attribute container, density and people count.
 * HappinessCalculator fills and reuses instances between evaluations.
 */
package info.zenromex.theotown.components.management.attribute;

import info.zenromex.theotown.components.coverage.CoverageCalculator;
import info.zenromex.theotown.draft.ZoneDraft;
import info.zenromex.theotown.map.City;
import info.zenromex.theotown.map.components.BuildingSurvey;
import info.zenromex.theotown.map.components.InfluenceType;
import info.zenromex.theotown.map.objects.Building;

public class HappinessContext {

	public ZoneDraft zone;
	public int level;
	public float[] influences;
	public float[] generalInfluences;
	public BuildingSurvey survey;
	public CoverageCalculator coverageCalculator;
	public City city;
	public Building building;
	public ConcreteAttributeContainer attributeContainer;
	/**
	 * Inhabitants per block, often known as density
	 */
	public float density;
	public int people;
	
	/**
	 * Allocates influence arrays sized to InfluenceType.cachedValues(), which setFrom and the
	 * calculator's refill loop index up to.
	 */
	public HappinessContext() {
		influences = new float[InfluenceType.cachedValues().length];
		generalInfluences = new float[InfluenceType.cachedValues().length];
	}
	
	/**
	 * Keeps the passed arrays rather than copying them; building, container, density and people
	 * stay unset.
	 */
	public HappinessContext(ZoneDraft zone, int level,
			float[] influences, float[] generalInfluences,
			BuildingSurvey survey,
			CoverageCalculator coverageCalculator,
			City city) {
		this.zone = zone;
		this.level = level;
		this.influences = influences;
		this.generalInfluences = generalInfluences;
		this.survey = survey;
		this.coverageCalculator = coverageCalculator;
		this.city = city;
	}
	
	public void setBuilding(Building building) {
		this.building = building;
		this.attributeContainer = (ConcreteAttributeContainer) building.getAttributeContainer();
	}
	
	/**
	 * Copies influences element by element into this context's own arrays and keeps the current
	 * building when other has none; coverageCalculator, city and people are not copied.
	 */
	public void setFrom(HappinessContext other) {
		zone = other.zone;
		level = other.level;
		for (int i = 0; i < InfluenceType.cachedValues().length; i++) {
			influences[i] = other.influences[i];
			generalInfluences[i] = other.generalInfluences[i];
		}
		survey = other.survey;
		if (other.building != null) {
			this.building = other.building;
			this.attributeContainer = (ConcreteAttributeContainer) building.getAttributeContainer();
		}
		density = other.density;
	}
}
