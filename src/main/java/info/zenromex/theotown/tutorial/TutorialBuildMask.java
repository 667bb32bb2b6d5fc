/*
 * Confines building during the tutorial to chosen tiles and watches them until a goal is reached.
 * Tiles go into places, where access is granted, and clickable ones also go into clickablePlaces;
 * a null set means no restriction. Clicks away from clickable tiles snap to a nearby one. update
 * tests the condition against every place and fires the stored callback once. drawAfter pulses a
 * marker over each clickable tile.
 */
package info.zenromex.theotown.tutorial;

import com.badlogic.gdx.utils.TimeUtils;

import info.zenromex.theotown.components.DefaultBuildMask;
import info.zenromex.theotown.draft.BuildingDraft;
import info.zenromex.theotown.draft.RoadDraft;
import info.zenromex.theotown.draft.ZoneDraft;
import info.zenromex.theotown.map.IsoConverter;
import info.zenromex.theotown.map.Tile;
import info.zenromex.theotown.map.objects.Road;
import info.zenromex.theotown.resources.Resources;

import io.fenvatix.stapel2d.drawing.Colors;
import io.fenvatix.stapel2d.drawing.Engine;

import java.util.HashSet;
import java.util.Set;

public class TutorialBuildMask extends DefaultBuildMask {

	/**
	 * Null, not empty, means every tile is allowed; removeTile turns an emptied set back into
	 * null.
	 */
	private Set<Place> places;
	private Set<Place> clickablePlaces;
	private TileCondition condition;
	/**
	 * Cleared just before it runs, so it fires at most once per setCondition.
	 */
	private Runnable onConditionFulfilled;

	@Override
	public boolean accessGranted(int x, int y) {
		if (places == null)
			return true;
		
		return places.contains(new Place(x, y));
	}

	@Override
	public boolean isClickable(int x, int y) {
		if (clickablePlaces == null)
			return true;
		
		return clickablePlaces.contains(new Place(x, y));
	}

	/**
	 * Returns null when no change is needed or no clickable tile is close enough, otherwise the
	 * replacement coordinates.
	 */
	@Override
	public int[] correct(int x, int y) {
		if (clickablePlaces == null || clickablePlaces.contains(new Place(x, y)))
			return null;
		
		// snap to the nearest clickable place within a distance of 2 tiles
		int tx = 0, ty = 0;
		float td = Float.MAX_VALUE;
		
		for (Place place : clickablePlaces) {
			// Euclidean distance: a click at (5,5) with a clickable (6,6) gives about 1.41 and
			// snaps, while (7,5) gives exactly 2 and is rejected by the strict check.
			float d = (float) Math.sqrt(Math.pow(place.x - x, 2) + Math.pow(place.y - y, 2));
			if (d < 2 && d < td) {
				tx = place.x;
				ty = place.y;
				td = d;
			}
		}
		
		if (td < 2)
			return new int[] { tx, ty };
		else
			return null;
	}

	public void setCondition(TileCondition condition, Runnable onFulfilled) {
		this.condition = condition;
		this.onConditionFulfilled = onFulfilled;
	}
	
	public void addTile(int x, int y) {
		addTile(x, y, true);
	}

	public void addTile(int x, int y, boolean clickable) {
		if (places == null)
			places = new HashSet<>();
		
		// The same Place instance goes into both sets.
		Place place = new Place(x, y);
		places.add(place);
		
		if (clickable) {
			if (clickablePlaces == null)
				clickablePlaces = new HashSet<>();
			
			clickablePlaces.add(place);
		}
	}
	
	public void addTiles(int x, int y, int w, int h) {
		addTiles(x, y, w, h, true);
	}
	
	public void addTiles(int x, int y, int w, int h, boolean clickable) {
		for (int ix = 0; ix < w; ix++)
			for (int iy = 0; iy < h; iy++)
				addTile(x + ix, y + iy, clickable);
	}
	
	/**
	 * Touches only places; a clickable tile stays in clickablePlaces.
	 */
	public void removeTile(int x, int y) {
		places.remove(new Place(x, y));
		
		if (places.isEmpty())
			places = null;
	}
	
	public void clear() {
		places = null;
		clickablePlaces = null;
		condition = null;
		onConditionFulfilled = null;
	}
	
	/**
	 * With places null the loop is skipped and the condition counts as met at once; otherwise
	 * every place's tile must pass, stopping at the first failure.
	 */
	@Override
	public void update() {
		if (condition == null || onConditionFulfilled == null)
			return;
		
		boolean fulfilled = true;
		
		if (places != null) {
			for (Place place : places) {
				Tile tile = city.getTile(place.x, place.y);
				
				if (!condition.isFulfilled(tile)) {
					fulfilled = false;
					break;
				}
			}
		}
		
		if (fulfilled) {
			// Clearing the field before running lets the callback install a new condition and
			// callback via setCondition without it being wiped afterwards.
			Runnable r = onConditionFulfilled;
			onConditionFulfilled = null;
			
			r.run();
		}
	}
	
	@Override
	public void drawAfter(Engine engine) {
		super.drawAfter(engine);
		
		IsoConverter iso = city.getIsoConverter();
		engine.setScale(iso.getAbsScaleX(), iso.getAbsScaleY());
		
		if (places != null) {
			long time = TimeUtils.millis();
			// Opacity pulses between 204 and 255 once per second: 255*(0.8±0.2), rounded.
			int t = Math.round(255 * (0.8f + 0.2f * (float) Math.sin(2 * Math.PI * time / (double) 1000)));
			
			engine.setColor(Colors.WHITE);
			for (Place place : places) {
				// Only clickable places get a marker.
				if (clickablePlaces == null || !clickablePlaces.contains(place))
					continue;
				
				float tx = place.x;
				float ty = place.y;
				
				float rx = city.originalToRotatedX(tx, ty);
				float ry = city.originalToRotatedY(tx, ty);
				
				float scale = engine.getScaleX();
				
				int px = (int) Math.floor(city.getIsoConverter().isoToAbsX(rx, ry));
				int py = (int) Math.floor(city.getIsoConverter().isoToAbsY(rx, ry));
				
				engine.setTransparency(t);
				engine.drawImage(Resources.IMAGE_WORLD, px, py, Resources.FRAME_TOOLMARK + 25);
				
				// A second copy scales between 1x and 3x the base scale each second; at time%1000
				// = 250, sin is 1 and s = 3*scale.
				float s = scale * (2 + (float) Math.sin(2 * Math.PI * (time % 1000) / (float) 1000));
				engine.setScale(s, s);
				// Fades as it grows: 255 at s = scale down to 55 at s = 3*scale.
				engine.setTransparency(Math.round(255 - 100 * (s / scale - 1)));
				
				// Shifts left by 16*(s - scale), so growth stays centred on the point 16*scale
				// right of px.
				engine.drawImage(Resources.IMAGE_WORLD, px + 16 * scale - s * 16, py, Resources.FRAME_TOOLMARK + 25);
				
				engine.setScale(scale, scale);
			}
			
			engine.setScale(1, 1);
			engine.setTransparency(255);
		}
	}
	
	private class Place {
		
		private int x, y;
		
		public Place(int x, int y) {
			this.x = x;
			this.y = y;
		}
		
		@Override
		public boolean equals(Object o) {
			if (o instanceof Place) {
				Place other = (Place) o;
				return x == other.x && y == other.y;
			} else {
				return false;
			}
		}
		
		@Override
		public int hashCode() {
			// Unique for x in 0..255 with any y; equals settles any collisions.
			return x + 256 * y;
		}
	}
	
	public interface TileCondition {
		
		public boolean isFulfilled(Tile tile);
	}
	
	
	/**
	 * Met by a tile in the given zone or one carrying a road, so roads laid across the area still
	 * count.
	 */
	public static TileCondition getZoneCondition(final ZoneDraft zone) {
		return new TileCondition() {
			
			@Override
			public boolean isFulfilled(Tile tile) {
				return tile.zone == zone || tile.hasRoad();
			}
		};
	}
	
	public static TileCondition getBuildingCondition() {
		return new TileCondition() {
			
			@Override
			public boolean isFulfilled(Tile tile) {
				return tile.building != null;
			}
		};
	}
	
	public static TileCondition getBuildingCondition(final BuildingDraft draft) {
		return new TileCondition() {
			
			@Override
			public boolean isFulfilled(Tile tile) {
				return tile.building != null && tile.building.getDraft() == draft;
			}
		};
	}
	
	public static TileCondition getRoadCondition() {
		return new TileCondition() {
			
			@Override
			public boolean isFulfilled(Tile tile) {
				for (int i = 0; i < 2; i++) {
					Road road = tile.getRoad(i);
					if (road != null)
						return true;
				}
				
				return false;
			}
			
		};
	}
	
	public static TileCondition getRoadCondition(final RoadDraft draft) {
		return new TileCondition() {
			
			@Override
			public boolean isFulfilled(Tile tile) {
				for (int i = 0; i < 2; i++) {
					Road road = tile.getRoad(i);
					// Accepts the requested draft or any road whose draft level is higher,
					// checking both road slots.
					if (road != null && (road.draft.level > draft.level || road.draft == draft))
						return true;
				}
				
				return false;
			}
			
		};
	}

}
