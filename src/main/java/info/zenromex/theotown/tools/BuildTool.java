/*
 * Draws the city one tile at a time while a build tool is active. It paints ground, roads on
 * several levels, zones, buildings, rails, wires and trees, and tints tiles and buildings with a
 * marker that reports per-tile intensity and alpha. A multi-tile building is handled only at its
 * pivot tile, which walks the whole footprint and then resets the drawer's current tile back to
 * the pivot. The marker is shared with the minimap coloring, the plus/minus actions move
 * toolRadius within its bounds, and a nonzero movement timestamp drives a short vertical camera
 * shift from update.
 */
package info.zenromex.theotown.tools;

import com.badlogic.gdx.utils.TimeUtils;

import info.zenromex.theotown.components.DefaultBudget;
import info.zenromex.theotown.draft.AnimationDraft;
import info.zenromex.theotown.draft.BuildingDraft;
import info.zenromex.theotown.draft.ZoneDraft;
import info.zenromex.theotown.map.Direction;
import info.zenromex.theotown.map.Drawer;
import info.zenromex.theotown.map.IsoConverter;
import info.zenromex.theotown.map.Tile;
import info.zenromex.theotown.map.components.ToolAction;
import info.zenromex.theotown.map.miniatureview.MarkerMiniatureViewColoring;
import info.zenromex.theotown.map.objects.Building;
import info.zenromex.theotown.map.objects.Road;
import info.zenromex.theotown.resources.Drafts;
import info.zenromex.theotown.resources.Resources;
import info.zenromex.theotown.tools.marker.BuildToolMarker;

import io.fenvatix.stapel2d.drawing.Color;
import io.fenvatix.stapel2d.drawing.Colors;
import io.fenvatix.stapel2d.drawing.Engine;

public abstract class BuildTool extends DefaultTool {
	
	/**
	 * Looked up once when the class initializes; the cast throws ClassCastException if the entry
	 * is not an AnimationDraft.
	 */
	public static final AnimationDraft TILE_HIGHLIGHT = (AnimationDraft)Drafts.ALL.get("$anim_ui_tilehighlight00");
	
	/**
	 * May be null; draw and drawZone check for it, but drawMarkerOverlay and the intensity-color
	 * helpers read it directly and need a marker set.
	 */
	protected BuildToolMarker marker;
	protected MarkerMiniatureViewColoring coloring = new MarkerMiniatureViewColoring();
	
	/**
	 * Start time in milliseconds of a running camera shift; 0 means no shift, and updateMovement
	 * resets it to 0 once 100 ms have passed.
	 */
	protected long movement;
	
	/**
	 * Set together by addRadiusActionButtons; the plus and minus actions keep toolRadius within
	 * the min and max.
	 */
	protected int toolRadius, minToolRadius, maxToolRadius;
	
	/**
	 * When true, roads at level -1 are kept even if they would be hidden, and roads at level -2
	 * are also fetched and drawn.
	 */
	protected boolean drawUndergroundRoad;
	
	public BuildTool() {
		useZoneSetting = false;
	}
	
	public BuildToolMarker getMarker() {
		return marker;
	}

	/**
	 * The coloring gets the same marker so the minimap reflects what the tool marks.
	 */
	public void setMarker(BuildToolMarker marker) {
		this.marker = marker;
		coloring.setMarker(marker);
	}
	
	protected DefaultBudget getBudget() {
		// Assumes component 0 of the city is the budget; any other type makes the cast throw.
		return (DefaultBudget) city.getComponent(0);
	}
	
	/**
	 * Does not check that radius lies within min..max. For example, radius 2, min 1, max 3: plus
	 * gives 3 and then hides itself; minus gives 2, then 1, and then hides itself.
	 */
	protected void addRadiusActionButtons(int radius, int min, int max) {
		toolRadius = radius;
		minToolRadius = min;
		maxToolRadius = max;
		actions.add(new ToolAction() {
			@Override
			public int getIcon() {
				return Resources.ICON_PLUS;
			}

			@Override
			public String getId() {
				return "cmdPlus";
			}

			@Override
			public void onClick() {
				toolRadius = Math.min(toolRadius + 1, maxToolRadius);
			}
			
			@Override
			public boolean isVisible() {
				return toolRadius < maxToolRadius;
			}
		});
		actions.add(new ToolAction() {
			@Override
			public int getIcon() {
				return Resources.ICON_MINUS;
			}

			@Override
			public String getId() {
				return "cmdMinus";
			}

			@Override
			public void onClick() {
				toolRadius = Math.max(toolRadius - 1, minToolRadius);
			}
			
			@Override
			public boolean isVisible() {
				return toolRadius > minToolRadius;
			}
		});
	}

	/**
	 * Works in layers from the lowest up: underground and ground, grid and marker overlays, the
	 * building, then level-0 rails, wires and trees, then elevated levels.
	 */
	@Override
	public void draw(int x, int y, Tile tile, Drawer d) {		
		boolean tileVisible = d.isTileVisible();
		
		Road ru = tile.getRoad(-1);
		if (ru != null) {
			// An underground road is dropped when its dLevel is 0 or is one of the drawer's up
			// directions, unless underground drawing is enabled.
			if ((ru.dLevel == 0 || Direction.isIn(ru.dLevel, d.upDirs)) && !drawUndergroundRoad)
				ru = null;
		}
		
		Road ru1 = null;
		if (drawUndergroundRoad)
			ru1 = tile.getRoad(-2);
		Road r0 = tile.getRoad(0);
		Road r1 = tile.getRoad(1);
		Road r2 = tile.getRoad(2);		
		tile.getRoad(3);
		tile.getRoad(4);
		
		Building building = tile.building;	
		ZoneDraft zone = tile.zone;
		
		Engine engine = d.engine;
			
		boolean shading = d.useShading;
		
		//--- Underground and ground level
		if (tileVisible) {
			if (ru != null && building == null)
				drawRoad(x, y, tile, d, -1);
			else if (ru1 != null && building == null)
				drawRoad(x, y, tile, d, -2);
			else if (r0 == null && building == null && zone == null) {
				calculatePollutionColor(x, y);
				engine.setColor(colorBuf);
				drawGround(x, y, tile, d);
				engine.setColor(Colors.WHITE);
			} else if (r0 != null) {
				// Ground is drawn under a road if the road draft asks for it or if any up
				// direction is active; otherwise only water borders are drawn.
				if (r0.draft.drawGround || d.upDirs != 0) {
					calculatePollutionColor(x, y);
					engine.setColor(colorBuf);
					drawGround(x, y, tile, d);
					engine.setColor(Colors.WHITE);
				}
				else
					drawWaterGroundBorders(x, y, tile, d);
				drawRoad(x, y, tile, d, 0);
			} else if (building == null) {
				calculatePollutionColor(x, y);
				engine.setColor(colorBuf);
				drawGround(x, y, tile, d);
				engine.setColor(Colors.WHITE);
				drawZone(x, y, tile, d);
			}
		}
		
		// Tiles that carry a building get their grid and overlay through the footprint loops
		// instead.
		if (building == null && tileVisible) {
			if (lod.drawGrid())
				drawTileOverlayFrame(d, tile, Resources.FRAME_TOOLMARK + 16 + 6);
			if (marker != null) {
				d.useShading = false;
				drawMarkerOverlay(x, y, tile, d);
				d.useShading = shading;
				engine.setColor(Colors.WHITE);
			}
		}
		
		//--- Building
		if (building != null && building.isPivot(x, y, d.rotation)) {
			BuildingDraft draft = building.getDraft();		
			if (marker != null && marker.markBuilding(tile, x, y)) {				
				if (draft.drawGround) {
					if (!draft.supportsSlope)
						this.drawBuildingTerrainGroundBorders(x, y, building, d);
					
					// The pivot is converted to rotated coordinates and the footprint is walked
					// row by row from height-1 down to 0, with each cell converted back to
					// original coordinates. For a 2x2 building at rotated (5,7), the cells visited
					// are (5,8), (6,8), (5,7), (6,7). setRealTile makes isTileVisible check each
					// cell.
					int rx = city.originalToRotatedX(x, y);
					int ry = city.originalToRotatedY(x, y);
					if (marker == null || !marker.ignoreBuilding(tile, x, y)) {
						for (int iy = building.getHeight() - 1; iy >= 0; iy--) {
							for (int ix = 0; ix < building.getWidth(); ix++) {
								int ox = city.rotatedToOriginalX(ix + rx, iy + ry);
								int oy = city.rotatedToOriginalY(ix + rx, iy + ry);
								d.setRealTile(ox, oy);
								if (!d.isTileVisible())
									continue;	
								
								Tile localTile = city.getTile(ox, oy);
								engine.setColor(colorBuf);
								drawGround(ox, oy, localTile, d);
								engine.setColor(building.isEmpty() ? Colors.DARK_GRAY : Colors.GRAY);
								drawZone(ox, oy, localTile, d);
								engine.setColor(Colors.WHITE);
								d.useShading = false;
								drawOnTop(ox, oy, localTile, d);
								d.useShading = shading;
							}
						}
						// Restores the pivot as the current tile so the building itself is drawn
						// at the pivot.
						d.setRealTile(x, y);
					}
				} else {
					drawBuildingWaterGroundBorders(x, y, draft, d);
					drawBuildingTerrainGroundBorders(x, y, building, d);
				}
				
				// The building is tinted by the marker's intensity, blended between red and the
				// marker color.
				engine.setColor(getIntensityColor(marker.getBuildingIntensity(tile, x, y)));
				drawBuilding(x, y, tile, d);
				drawBuildingMarker(x, y, tile, d);
				engine.setColor(Colors.WHITE);
				
			} else {				
				int rx = city.originalToRotatedX(x, y);
				int ry = city.originalToRotatedY(x, y);
				
				if (draft.drawGround) {
					if (!draft.supportsSlope)
						this.drawBuildingTerrainGroundBorders(x, y, building, d);
					for (int iy = building.getHeight() - 1; iy >= 0; iy--) {
						for (int ix = 0; ix < building.getWidth(); ix++) {
							int ox = city.rotatedToOriginalX(ix + rx, iy + ry);
							int oy = city.rotatedToOriginalY(ix + rx, iy + ry);
							d.setRealTile(ox, oy);
							if (!d.isTileVisible())
								continue;
							
							Tile localTile = city.getTile(ox, oy);
							engine.setColor(colorBuf);
							drawGround(ox, oy, localTile, d);
						}
					}
					d.setRealTile(x, y);
					engine.setColor(Colors.WHITE);
				} else {
					drawBuildingWaterGroundBorders(x, y, draft, d);
					drawBuildingTerrainGroundBorders(x, y, building, d);
				}
				
				if (marker != null && marker.ignoreBuilding(tile, x, y)) {
					for (int iy = building.getHeight() - 1; iy >= 0; iy--) {
						for (int ix = 0; ix < building.getWidth(); ix++) {
							int ox = city.rotatedToOriginalX(ix + rx, iy + ry);
							int oy = city.rotatedToOriginalY(ix + rx, iy + ry);
							d.setRealTile(ox, oy);
							if (!d.isTileVisible())
								continue;
							
							Tile localTile = city.getTile(ox, oy);
							engine.setColor(building.isEmpty() || building.isDestroyed() ? Colors.DARK_GRAY : Colors.GRAY);
							drawZone(ox, oy, localTile, d);
							engine.setColor(Colors.WHITE);
							d.useShading = false;
							drawMarkerOverlay(ox, oy, localTile, d);
							drawOnTop(ox, oy, localTile, d);
							d.useShading = shading;
						}
					}
					d.setRealTile(x, y);
				} else {					
					for (int iy = building.getHeight() - 1; iy >= 0; iy--) {
						for (int ix = 0; ix < building.getWidth(); ix++) {
							// Set before the visibility check because the continue skips the rest
							// of the iteration.
							engine.setColor(building.isEmpty() || building.isDestroyed() ? Colors.DARK_GRAY : Colors.GRAY);
							int ox = city.rotatedToOriginalX(ix + rx, iy + ry);
							int oy = city.rotatedToOriginalY(ix + rx, iy + ry);
							d.setRealTile(ox, oy);
							if (!d.isTileVisible())
								continue;
							
							Tile localTile = city.getTile(ox, oy);
							drawZone(ox, oy, localTile, d);
							engine.setColor(Colors.WHITE);
							d.useShading = false;
							if (marker != null)
								drawMarkerOverlay(ox, oy, localTile, d);
							drawOnTop(ox, oy, localTile, d);
							d.useShading = shading;
						}
					}
					d.setRealTile(x, y);
				}
				engine.setColor(Colors.WHITE);
				// Locked buildings are drawn fully opaque; otherwise the body is drawn translucent
				// or left out, and only its marker is drawn.
				if (building.isLocked()) {
					drawBuilding(x, y, tile, d);
					drawBuildingMarker(x, y, tile, d);
				} else if (lod.drawTransparentBuildMode()) {
					// Alpha is clamp(2 - 3*yFactor, 0, 1) raised to the fourth power and mapped
					// into 0.2..0.8. For yFactor 0.5: 0.5^4 = 0.0625, times 0.6 plus 0.2 gives
					// 0.2375, so transparency is 61; for yFactor up to 1/3 it is 204.
					float alpha = Math.min(Math.max(2f - 3f * d.getYFactor(0), 0f), 1f);
					alpha *= alpha;
					alpha *= alpha;
					alpha *= 0.6f;
					alpha += 0.2f;
					
					int trans = Math.round(255f * alpha);
					engine.setTransparency(trans);
					drawBuilding(x, y, tile, d);
					drawBuildingMarker(x, y, tile, d);
					engine.setTransparency(255);
				} else
					drawBuildingMarker(x, y, tile, d);
			}
		} else if (tileVisible) {
			d.useShading = false;
			drawOnTop(x, y, tile, d);
			d.useShading = shading;
		}
		
		//--- Default level 0 content
		if (tile.getRail(0) != null)	
			drawRail(x, y, tile, d, 0);		
		if (tile.getWire(0) != null)
			drawWire(x, y, tile, d, 0);	
		
		if (tile.tree != null)
			drawTree(x, y, tile, d);
		
		//--- Level 1
		if (r1 != null) {
			// Elevated levels are drawn at transparency 150 of 255 so the lower layers stay
			// visible.
			engine.setTransparency(150);
			drawRoad(x, y, tile, d, 1);
			engine.setTransparency(255);
		}
				
		//--- Elevated rails, level 2 roads and elevated wires
		if (tile.getRail(1) != null) {
			engine.setTransparency(150);
			drawRail(x, y, tile, d, 1);
			engine.setTransparency(255);
		}
		if (r2 != null) {
			engine.setTransparency(150);
			drawRoad(x, y, tile, d, 2);
			engine.setTransparency(255);
		}
		if (tile.getWire(1) != null)
			drawWire(x, y, tile, d, 1);
		
		//--- Level 3 up to max level
		if (tile.hasRoad())
			for (int level = 3; level <= city.getRoads().getMaxLevel(); level++) {
				Road r = tile.getRoad(level);
				if (r != null) {
					engine.setTransparency(150);
					drawRoad(x, y, tile, d, level);
					engine.setTransparency(255);
				}
			}
	}
	
	/**
	 * Empty hook that subclasses override to draw a per-building marker.
	 */
	public void drawBuildingMarker(int x, int y, Tile t, Drawer d) {
	}

	@Override
	public void drawTree(int x, int y, Tile tile, Drawer d) {
		// Trees are drawn at transparency 50 so they do not hide what the tool shows.
		d.engine.setTransparency(50);
		super.drawTree(x, y, tile, d);
		d.engine.setTransparency(255);
	}
	
	/**
	 * Empty hook for content drawn above ground and zone, with shading turned off by the caller.
	 */
	public void drawOnTop(int x, int y, Tile t, Drawer d) {
	}
	
	@Override
	public void drawZone(int x, int y, Tile tile, Drawer d) {
		Building building = tile.building;
		if (marker != null && marker.useOverlay(tile, x, y)
				&& (building == null || (!marker.ignoreBuilding(tile, x, y) && building.getDraft().drawZone))) {
			float alpha = marker.overlayTempAlpha(tile, x, y);
			float intensity = marker.getTempIntensity(tile, x, y);
			Engine engine = d.engine;
			engine.setColor(getIntensityColor(intensity, alpha, Colors.GRAY));
			drawTileOverlayFrame(d, tile, Resources.FRAME_TOOLMARK + 16 + 8);
			engine.setColor(Colors.WHITE);
		} else if (building == null || building.getDraft().drawZone || !building.getDraft().drawGround || tile.zone != null)
			super.drawZone(x, y, tile, d);
	}
	
	@Override
	public void drawGround(int x, int y, Tile tile, Drawer d) {
		super.drawGround(x, y, tile, d);
	}

	@Override
	public void drawRoad(int x, int y, Tile tile, Drawer d, int level) {
		Road r = tile.getRoad(level);
		r.draw(d, tile.ground.isWater());
		traffic.drawRoad(x, y, r, d);
		r.drawForeground(d);
	}
	
	@Override
	public void getMiniatureColor(int[] channels, Tile tile, int x, int y,
			int rotation) {
		coloring.getMiniatureColor(channels, tile, x, y, rotation);
	}

	/**
	 * The frame is drawn at half transparency against a white base, with shading turned off and
	 * then restored.
	 */
	protected void drawMarkerOverlay(int x, int y, Tile t, Drawer d) {
		if (marker.useOverlay(t, x, y)) {
			boolean shading = d.useShading;
			d.useShading = false;
			
			float alpha = marker.overlayTempAlpha(t, x, y);
			float intensity = marker.getTempIntensity(t, x, y);
			Engine engine = d.engine;
			engine.setColor(getIntensityColor(intensity, alpha, Colors.WHITE));
			engine.setTransparency(128);
			drawTileOverlayFrame(d, t, Resources.FRAME_TOOLMARK + 16 + 8);			
			engine.setTransparency(255);
			
			d.useShading = shading;
		}
	}

	protected Color getIntensityColor(float intensity) {
		return getIntensityColor(intensity, Colors.RED);
	}

	protected Color getIntensityColor(float intensity, Color background) {
		return Colors.interpolateLight(intensity, background, marker.getColor());
	}
	
	/**
	 * Two blends: intensity picks a color between red and the marker color, then alpha blends the
	 * result with the given background.
	 */
	protected Color getIntensityColor(float intensity, float alpha, Color background) {
		return Colors.interpolateLight(alpha, background, getIntensityColor(intensity));
	}

	@Override
	public abstract int getIcon();
	
	/**
	 * Empty hook that subclasses can override.
	 */
	protected void issueMovement() {
	}
	
	@Override
	public void update() {
		super.update();
		
		updateMovement();
	}
	
	/**
	 * Over 100 ms, p goes from 0 to 1 and scaleY*cos(p*pi) is added to the current vertical shift
	 * on each update: +scaleY at p=0, 0 at p=0.5, -scaleY at p=1. Capping delta at 100 makes the
	 * final call use p=1 before movement is cleared.
	 */
	protected void updateMovement() {
		if (movement > 0) {
			final int MOVEMENT_TIME = 100;
			int delta = (int)(TimeUtils.millis() - movement);
			if (delta > MOVEMENT_TIME) {
				delta = MOVEMENT_TIME;
				movement = 0;
			}
			IsoConverter iso = city.getIsoConverter();
			float shiftY = iso.getAbsShiftY();
			float scaleY = 0.5f * iso.getAbsScaleY();
			float omega = (float) Math.PI;
			float p = (float) delta / (float) MOVEMENT_TIME;
			shiftY = (float) (shiftY + scaleY * Math.cos(p * omega));
			iso.setAbsShift(iso.getAbsShiftX(), shiftY);
		}
	}
}
