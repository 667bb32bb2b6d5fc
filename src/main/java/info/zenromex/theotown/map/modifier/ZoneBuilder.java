/*
 * Checks and prices zoning a rectangle, widened by the zone's radius when the setting is on, then
 * marks the zone through a CityModifier. setZone and setArea must come before isBuildable, and
 * isBuildable before getPrice.
 */
package info.zenromex.theotown.map.modifier;

import info.zenromex.theotown.components.DefaultBudget;
import info.zenromex.theotown.draft.ZoneDraft;
import info.zenromex.theotown.map.City;
import info.zenromex.theotown.map.Tile;
import info.zenromex.theotown.resources.Settings;

public class ZoneBuilder {
	
	private City city;
	private CityModifier modifier;
	private ZoneDraft zone;
	private int sx, sy, tx, ty;
	private long price;
	private int radius;
	
	public ZoneBuilder(City city) {
		this.city = city;
		this.modifier = new CityModifier(city);
	}
	
	public void setZone(ZoneDraft zone) {
		this.zone = zone;
		radius = Settings.useZoneRadius ? zone.radius : 0;
	}
	
	/**
	 * Corners are stored in order, so any two opposite corners give the same rectangle.
	 */
	public void setArea(int sx, int sy, int tx, int ty) {
		this.sx = Math.min(sx, tx);
		this.sy = Math.min(sy, ty);
		this.tx = Math.max(sx, tx);
		this.ty = Math.max(sy, ty);
	}
	
	public long getPrice() {
		return price;
	}
	
	/**
	 * Only tiles inside the rectangle can fail; border tiles are just left out of the count.
	 * Counted tiles are empty ones or ones with a different zone that this zone outranks. A 2x2
	 * area with radius 1 scans 16 tiles but may charge for fewer. The price is set only when the
	 * check passes.
	 */
	public boolean isBuildable() {
		int count = 0;
		
		for (int x = sx - radius; x <= tx + radius; x++) {
			for (int y = sy - radius; y <= ty + radius; y++) {
				boolean isInner = x >= sx && x <= tx && y >= sy && y <= ty;
				
				if (city.isValid(x, y)) {
					Tile tile = city.getTile(x, y);
					ZoneDraft tileZone = tile.zone;
					boolean buildable = true;
					
					if (!zone.isSuperiorTo(tileZone))
						buildable = false;
					
					if (!buildable && isInner)
						return false;
					
					if (tileZone == null || (zone.isSuperiorTo(tileZone) && zone != tile.zone && buildable))
						count++;
				} else
					if (isInner)
						return false;
			}
		}
		
		// Component 0 is the budget
		price = ((DefaultBudget) city.getComponent(0)).getPrice(zone, count);
		
		return true;
	}
	
	/**
	 * Marks each tile in the widened area that the modifier accepts and this zone outranks; it
	 * does not re-run isBuildable.
	 */
	public void build() {
		for (int x = sx - radius; x <= tx + radius; x++) {
			for (int y = sy - radius; y <= ty + radius; y++) {
				if (modifier.isBuildable(zone, x, y) && zone.isSuperiorTo(city.getTile(x, y).zone))
					modifier.markZone(zone, x, y);
			}
		}
	}
	
}
