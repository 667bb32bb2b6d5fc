/*
 * Shades tiles by one or more influence layers from the city's influence component. Each added
 * influence stores its type ordinal, a min/max range, and a factor of 1 for positive types or 0
 * otherwise, in parallel lists at the same index. For each tile, the mapped value of every
 * influence is multiplied together. The first added influence decides the icon and, on bare tiles,
 * the inversion or flat value. The tile methods and getIcon read that first entry, so an influence
 * should be added before they are called.
 */
package info.zenromex.theotown.tools.marker;

import info.zenromex.theotown.components.DefaultInfluence;
import info.zenromex.theotown.draft.BuildingType;
import info.zenromex.theotown.map.City;
import info.zenromex.theotown.map.Tile;
import info.zenromex.theotown.map.components.InfluenceType;
import info.zenromex.theotown.map.objects.Building;

import io.fenvatix.stapel2d.drawing.Color;
import io.fenvatix.stapel2d.drawing.Colors;
import io.fenvatix.stapel2d.util.IntList;

import java.util.ArrayList;
import java.util.List;

public class InfluenceMarker implements BuildToolMarker {
	private DefaultInfluence influence;
	private IntList influences;
	private IntList factors;
	private Color color;
	private List<Float> minValues, maxValues;
	
	public InfluenceMarker(City city) {
		this(city, Colors.GREEN);
	}
	
	public InfluenceMarker(City city, Color color) {
		// Component 2 of the city is cast to DefaultInfluence; its getInfluence and
		// getTempInfluence supply the raw values.
		this.influence = (DefaultInfluence) city.getComponent(2);
		this.color = color;
		influences = new IntList();
		factors = new IntList();
		minValues = new ArrayList<Float>();
		maxValues = new ArrayList<Float>();
	}
	
	public InfluenceMarker(City city, InfluenceType t) {
		this(city, t, Colors.GREEN, 0, 1);
	}
	
	public InfluenceMarker(City city, InfluenceType t, Color color, float minValue, float maxValue) {
		this(city, color);
		
		addInfluence(t, minValue, maxValue);
	}
	
	public void addInfluence(InfluenceType t) {
		addInfluence(t,0,1);
	}
	
	public void addInfluence(InfluenceType t, float minValue, float maxValue) {
		influences.add(t.ordinal());
		minValues.add(minValue);
		maxValues.add(maxValue);
		// The factor is kept as an int of 0 or 1, so calculateIntensityFromInfluence can blend t
		// and 1 - t arithmetically, and getBuildingIntensity can multiply the factors directly.
		factors.add(t.isPositive() ? 1 : 0);
	}
	
	public int countInfluences() {
		return influences.size();
	}

	@Override
	public Color getColor() {
		return color;
	}

	@Override
	public boolean useOverlay(Tile t, int x, int y) {
		return true;
	}

	@Override
	public float overlayAlpha(Tile t, int x, int y) {
		Building building = t.building;
		// Only bare tiles (no zone and either no building or a destroyed one) get a graded alpha;
		// every other tile is drawn fully.
		if (t.zone == null && (building == null || building.getBuildingType() == BuildingType.DESTROYED)) {
			float effect = 1;
			for (int i = 0; i < influences.size(); i++) {
				int lastInfluence = influences.get(i);
				effect *= calculateIntensityFromInfluence(influence.getInfluence(x, y, lastInfluence), i);
			}
			// When the first influence is not positive the product is flipped, so alpha rises
			// where the mapped value is low.
			return !InfluenceType.cachedValues()[influences.get(0)].isPositive() ? 1 - effect : effect;
		} else {
			return 1;
		}
	}

	@Override
	public float overlayTempAlpha(Tile t, int x, int y) {
		// Works like overlayAlpha but on temporary influence values, and here a destroyed building
		// counts as a building, so the tile gets alpha 1.
		if (t.zone == null && t.building == null) {
			float effect = 1;
			for (int i = 0; i < influences.size(); i++) {
				int lastInfluence = influences.get(i);
				effect *= calculateIntensityFromInfluence(influence.getTempInfluence(x, y, lastInfluence), i);
			}
			return !InfluenceType.cachedValues()[influences.get(0)].isPositive() ? 1 - effect : effect;
		} else {
			return 1;
		}
	}

	@Override
	public float getIntensity(Tile t, int x, int y) {
		// Bare tiles get a flat 1 for a positive first influence and 0 otherwise; the graded
		// product is used only on zoned or built tiles, the reverse of overlayAlpha.
		if (t.zone == null && t.building == null)
			return InfluenceType.cachedValues()[influences.get(0)].isPositive() ? 1 : 0;
		
		float effect = 1;
		for (int i = 0; i < influences.size(); i++) {
			int lastInfluence = influences.get(i);
			effect *= calculateIntensityFromInfluence(influence.getInfluence(x, y, lastInfluence), i);
		}
		return effect;
	}

	@Override
	public float getTempIntensity(Tile t, int x, int y) {
		if (t.zone == null && t.building == null)
			return InfluenceType.cachedValues()[influences.get(0)].isPositive() ? 1 : 0;
		
		float effect = 1;
		for (int i = 0; i < influences.size(); i++) {
			int lastInfluence = influences.get(i);
			effect *= calculateIntensityFromInfluence(influence.getTempInfluence(x, y, lastInfluence), i);
		}
		return effect;
	}

	@Override
	public boolean ignoreBuilding(Tile t, int x, int y) {
		Building building = t.building;
		return building != null && building.getBuildingType() == BuildingType.DESTROYED;
	}

	@Override
	public boolean markBuilding(Tile t, int x, int y) {
		boolean effect = false;
		for (int i = 0; i < influences.size(); i++) {
			// Needs a building on the tile; it is highlighted as soon as its induce vector is
			// positive for any tracked influence.
			if (t.building.getInfluenceInduceVector()[influences.get(i)] > 0) {
				effect = true;
				break;
			}
		}
		return effect;
	}

	@Override
	public float getBuildingIntensity(Tile t, int x, int y) {
		// The product of the factors is 1 only when every tracked influence is positive, and 0
		// otherwise; with no influences it stays 1.
		float effect = 1;
		for (int i = 0; i < influences.size(); i++) {
			float intensity = factors.get(i);
			effect *= intensity;
		}
		return effect;
	}
	
	private float calculateIntensityFromInfluence(float inf, int infIndex) {
		float lastMin = minValues.get(infIndex);
		float lastMax = maxValues.get(infIndex);
		int lastPositive = factors.get(infIndex);
		
		// Maps the raw value linearly onto the range: with min 0 and max 10, an influence of 4
		// gives 0.4. Values outside the range are not clamped, and min equal to max gives a
		// non-finite result.
		float t = (inf - lastMin) / (lastMax - lastMin);
		// Positive influences keep t; for the others a factor of 0 selects 1 - t, so 0.4 becomes
		// 0.6.
		t = lastPositive * t + (1 - lastPositive) * (1 - t);
		return t;
	}
	
	@Override 
	public int getIcon() {
		// The icon is that of the first added influence type.
		return InfluenceType.cachedValues()[influences.get(0)].getIconId();
	}
	
	@Override 
	public String getTag() {
		return "InfluenceMarker";
	}
}
