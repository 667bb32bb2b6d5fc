/*
 * Base for the demand component: subclasses supply per-level residential, commercial and
 * industrial demand, and this class averages each over the three levels.
 */
package info.zenromex.theotown.map.components;

public abstract class Demand extends CityComponent {
	
	public static final int TYPE_RESIDENTIAL = 0;
	public static final int TYPE_COMMERCIAL = 1;
	public static final int TYPE_INDUSTRIAL = 2;

	public abstract float getResidential(int lvl);
	
	public abstract float getCommercial(int lvl);
	
	public abstract float getIndustrial(int lvl);
	
	public abstract float getBuildingDemand(int type, int lvl);
	
	/**
	 * Plain mean of levels 0 to 2, e.g. 0.3, 0.6 and 0.9 give 0.6.
	 */
	public float getResidential() {
		return (getResidential(0) + getResidential(1) + getResidential(2)) / 3f;
	}
	
	public float getCommercial() {
		return (getCommercial(0) + getCommercial(1) + getCommercial(2)) / 3f;
	}
	
	public float getIndustrial() {
		return (getIndustrial(0) + getIndustrial(1) + getIndustrial(2)) / 3f;
	}
	
	@Override
	public int getType() {
		return ComponentType.DEMAND;
	}
}
