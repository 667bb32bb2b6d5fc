/*
 * Renders each map tile in a fixed layer order: pollution-tinted ground, zone overlay, roads by
 * level, rails, wires, ships, buildings with their ground and borders, trees, and flying objects,
 * with signs drawn after all tiles. bind must run before any drawing, because it sets the
 * modifier, traffic, influence, sound and LOD fields that the draw methods read.
 * calculatePollutionColor rewrites the shared colorBuf, which is applied around ground, edge and
 * tree drawing, and the engine color is set back to white afterwards. Click, move and update do
 * nothing here, so subclasses supply behaviour by overriding them and the draw hooks.
 */
package info.zenromex.theotown.tools;

import info.zenromex.theotown.components.DefaultIdleGame;
import info.zenromex.theotown.components.DefaultInfluence;
import info.zenromex.theotown.components.DefaultSigns;
import info.zenromex.theotown.components.DefaultSoundManager;
import info.zenromex.theotown.components.DefaultTraffic;
import info.zenromex.theotown.components.soundsource.AbstractTileSoundSource;
import info.zenromex.theotown.components.traffic.CarTrafficHandler;
import info.zenromex.theotown.draft.AnimationDraft;
import info.zenromex.theotown.draft.AnimationSpot;
import info.zenromex.theotown.draft.BuildingDraft;
import info.zenromex.theotown.draft.BuildingType;
import info.zenromex.theotown.draft.RoadDraft;
import info.zenromex.theotown.draft.ZoneDraft;
import info.zenromex.theotown.map.City;
import info.zenromex.theotown.map.Direction;
import info.zenromex.theotown.map.Drawer;
import info.zenromex.theotown.map.Tile;
import info.zenromex.theotown.map.components.InfluenceType;
import info.zenromex.theotown.map.components.LODController;
import info.zenromex.theotown.map.components.Tool;
import info.zenromex.theotown.map.miniatureview.DefaultMiniatureViewColoring;
import info.zenromex.theotown.map.miniatureview.MiniatureViewColoring;
import info.zenromex.theotown.map.modifier.CityModifier;
import info.zenromex.theotown.map.objects.Building;
import info.zenromex.theotown.map.objects.Ground;
import info.zenromex.theotown.map.objects.Road;
import info.zenromex.theotown.map.objects.Ship;
import info.zenromex.theotown.resources.Drafts;
import info.zenromex.theotown.resources.Resources;
import info.zenromex.theotown.resources.Settings;
import info.zenromex.theotown.resources.SoundType;
import info.zenromex.theotown.util.Drawing;

import io.fenvatix.stapel2d.drawing.Color;
import io.fenvatix.stapel2d.drawing.Colors;
import io.fenvatix.stapel2d.drawing.Engine;

import java.util.List;

public class DefaultTool extends Tool {

	/**
	 * Four zero frames that are swapped into a railway station draft for its foreground pass in
	 * draw.
	 */
	private static final int[] EMPTY_FRAMES = new int[4];

	protected CityModifier modifier;
	/**
	 * Tint written by calculatePollutionColor; it keeps its last value between calls.
	 */
	protected Color colorBuf = Colors.WHITE.copy();
	protected MiniatureViewColoring coloring;
	protected DefaultTraffic traffic;
	protected DefaultInfluence influence;
	protected DefaultSoundManager soundManager;
	protected LODController lod;

	/**
	 * frames[0] is the water border drawn by drawWaterGroundBorders; frames[1] is the terrain
	 * layer stacked by drawBuildingTerrainGroundBorders.
	 */
	protected AnimationDraft groundBorders = (AnimationDraft) Drafts.ALL.get("$groundborder");

	/**
	 * When true, zone fills appear only if Settings.drawZones is on; when false, zone fills are
	 * always drawn.
	 */
	protected boolean useZoneSetting = true;
	/**
	 * When set, building ground is not flattened, overlay frames follow the terrain instead of the
	 * building level, and terrain border layers are drawn at transparency 100.
	 */
	public boolean drawUnderground;

	public DefaultTool() {
		coloring = new DefaultMiniatureViewColoring();
	}

	/**
	 * Plays the sound once as a GAME sound at a fixed tile rectangle. The anonymous source returns
	 * the captured values and always reports itself valid. It needs soundManager, so it only works
	 * after bind.
	 */
	protected void playSound(final int soundID, final int x, final int y, final int w, final int h) {
		soundManager.playOnce(soundID, SoundType.GAME, new AbstractTileSoundSource(city) {

			@Override
			public float getTileX() {
				return x;
			}

			@Override
			public float getTileY() {
				return y;
			}

			@Override
			public int getTileWidth() {
				return w;
			}

			@Override
			public int getTileHeight() {
				return h;
			}

			@Override
			protected boolean isValid() {
				return true;
			}
		});
	}

	@Override
	public void bind(City city) {
		super.bind(city);
		modifier = new CityModifier(city);
		// Components are fetched by index and cast to the concrete types whose methods the drawing
		// code calls.
		traffic = (DefaultTraffic) city.getComponent(7);
		influence = (DefaultInfluence) city.getComponent(2);
		soundManager = (DefaultSoundManager) city.getComponent(15);
		lod = city.getLod();
	}

	@Override
	public void onClick(int x, int y, Tile t, float px, float py, int mx, int my) {}

	@Override
	public void mouseMove(int x, int y, Tile tile, float preciseX, float preciseY, float absX, float absY, boolean down) {}

	@Override
	public void draw(int x, int y, Tile tile, Drawer d) {
		// Do some pre-calculations to determine if drawing is necessary
		Building building = tile.building;
		// The level -1 road is kept only when its dLevel is nonzero and not among the view's
		// upDirs. Otherwise it is nulled, so it is neither drawn nor able to suppress the ground
		// below.
		Road ru = tile.getRoad(-1);
		if(ru != null && (ru.dLevel == 0 || Direction.isIn(ru.dLevel, d.upDirs)))
			ru = null;
		Road r0 = tile.getRoad(0);
		Road r1 = tile.getRoad(1);
		Road r2 = tile.getRoad(2);
		Ship ship = tile.ship;
		Engine engine = d.engine;
		boolean tileVisible = d.isTileVisible();
		// Only the building's pivot tile for the current rotation counts, so a multi-tile building
		// is drawn once. Its other tiles skip both the ground and building branches.
		boolean hasBuilding = building != null && building.isPivot(x, y, d.rotation);
		boolean visibleBuilding = hasBuilding && d.isBuildingVisible(building);
		// Draw everything
		if(building == null) {
			if(ru != null)
				// Ground road
				drawRoad(x, y, tile, d, -1);
			// Ground is drawn only when there is no kept underground road, the tile is visible,
			// and either there is no level-0 road, that road is raised, its draft asks for ground,
			// or the view has upDirs.
			if((ru == null)
				&& (r0 == null || r0.dLevel != 0 || r0.draft.drawGround || d.upDirs != 0) && tileVisible) {
				// Ground
				calculatePollutionColor(x, y);
				engine.setColor(colorBuf);
				drawGround(x, y, tile, d);
				engine.setColor(Colors.WHITE);
				// Zone
				if(tile.zone != null) {
					engine.setTransparency(64);
					drawZone(x, y, tile, d);
					engine.setTransparency(255);
				}
			}
			if(r0 != null) {
				// Street
				engine.setColor(Colors.WHITE);
				drawRoad(x, y, tile, d, 0);
				// Roads that draw no ground of their own get terrain and water borders instead.
				if(!r0.draft.drawGround) {
					drawTerrainBorders(x, y, tile, d);
					drawWaterGroundBorders(x, y, tile, d);
				}
			}
			if(tile.getRail(0) != null)
				drawRail(x, y, tile, d, 0);
			if(tile.getWire(0) != null)
				drawWire(x, y, tile, d, 0);
			if(ship != null)
				traffic.drawShip(x, y, tile, ship, d);
		} else if(visibleBuilding) {
			BuildingDraft draft = building.getDraft();
			if(draft.drawGround) {
				if(!draft.supportsSlope)
					// Terrain slopes
					drawBuildingTerrainGroundBorders(x, y, building, d);
				// The footprint is walked in rotated coordinates from the pivot, and each cell is
				// mapped back to original coordinates to find its tile.
				int rx = city.originalToRotatedX(x, y);
				int ry = city.originalToRotatedY(x, y);
				// Ground
				for(int iy=building.getHeight()-1; iy>=0; iy--)
					for(int ix=0; ix<building.getWidth(); ix++) {
						int ox = city.rotatedToOriginalX(ix + rx, iy + ry);
						int oy = city.rotatedToOriginalY(ix + rx, iy + ry);
						d.setRealTile(ox, oy);
						if(d.isTileVisible()) {
							Tile localTile = city.getTile(ox, oy);
							calculatePollutionColor(ox, oy);
							engine.setColor(colorBuf);
							// The pivot coordinates are passed together with the footprint tile.
							// drawGround uses only the tile, apart from the x and y it passes on
							// to drawTerrainBorders.
							drawGround(x, y, localTile, d);
							// Zone
							engine.setColor(Colors.WHITE);
							if(localTile.zone != null && building.getDraft().drawZone) {
								engine.setTransparency(64);
								drawZone(x, y, localTile, d);
								engine.setTransparency(255);
							}
						}
					}
				d.setRealTile(x, y);
			} else {
				drawBuildingWaterGroundBorders(x, y, draft, d);
				drawBuildingTerrainGroundBorders(x, y, building, d);
			}
			// A station is drawn, then the trains on rail levels 0 and 1 of each visible footprint
			// tile, then the building again as a foreground pass, so that parts of the station
			// cover the trains.
			if(draft.buildingType == BuildingType.RAILWAY_STATION) {
				drawBuilding(x, y, tile, d);
				// Trains
				if(lod.drawTrains()) {
					int rx = city.originalToRotatedX(x, y);
					int ry = city.originalToRotatedY(x, y);
					for(int iy=building.getHeight()-1; iy>=0; iy--)
						for(int ix=0; ix<building.getWidth(); ix++) {
							// The shift moves drawing to footprint cell (ix, iy). It is reset
							// after every cell so that offsets do not add up.
							d.addShiftToTile(ix, iy);
							if(d.isTileVisible()) {
								int ox = city.rotatedToOriginalX(ix + rx, iy + ry);
								int oy = city.rotatedToOriginalY(ix + rx, iy + ry);
								Tile localTile = city.getTile(ox, oy);
								if(localTile.getRail(0) != null)
									traffic.drawTrain(ox, oy, localTile, 0, d);
								if(localTile.getRail(1) != null)
									traffic.drawTrain(ox, oy, localTile, 1, d);
							}
							d.resetShift();
						}
				}
				// Foreground animation
				if(!building.inConstruction()) {
					int[] frames = draft.frames;
					List<AnimationSpot> spots = draft.animationSpots;
					int[][] spotIndices = draft.animationSpotIndices;
					// The draft's frames and animation spots are swapped to the foreground set
					// only for this call, then put back. Without the restore, every later draw of
					// this draft would keep the foreground set.
					draft.frames = EMPTY_FRAMES;
					draft.animationSpots = draft.animationFGSpots;
					draft.animationSpotIndices = draft.animationFGSpotIndices;
					drawBuilding(x, y, tile, d);
					draft.frames = frames;
					draft.animationSpots = spots;
					draft.animationSpotIndices = spotIndices;
				}
			} else
				drawBuilding(x, y, tile, d);
		}
		if(tile.tree != null) {
			engine.setColor(colorBuf);
			drawTree(x, y, tile, d);
			engine.setColor(Colors.WHITE);
		}
		if(r1 != null)
			// Pavement
			drawRoad(x, y, tile, d, 1);
		// The level-1 rail is drawn only on tiles without a building.
		if(building == null && tile.getRail(1) != null)
			drawRail(x, y, tile, d, 1);
		if(r2 != null)
			// Advanced road
			drawRoad(x, y, tile, d, 2);
		if(tile.getWire(1) != null)
			drawWire(x, y, tile, d, 1);
		// Roads with a level >= 3
		if(tile.hasRoad())
			for(int level=3; level<=city.getRoads().getMaxLevel(); level++) {
				Road r = tile.getRoad(level);
				if(r != null)
					drawRoad(x, y, tile, d, level);
			}
		// Helicopters
		if(hasBuilding) {
			// On a pivot tile the whole footprint is scanned, so flying objects over the building
			// are drawn after it, each shifted to its own cell.
			int rx = city.originalToRotatedX(x, y);
			int ry = city.originalToRotatedY(x, y);
			for(int iy=building.getHeight()-1; iy>=0; iy--)
				for(int ix=0; ix<building.getWidth(); ix++) {
					int ox = city.rotatedToOriginalX(ix + rx, iy + ry);
					int oy = city.rotatedToOriginalY(ix + rx, iy + ry);
					Tile localTile = city.getTile(ox, oy);
					if(localTile.flyingObject != null) {
						d.addShiftToTile(ix, iy);
						drawHelicopter(ox, oy, localTile, d);
						d.resetShift();
					}
				}
		} else if(tile.flyingObject != null)
			drawHelicopter(x, y, tile, d);
	}

	/**
	 * Walks the footprint edge tiles: an even i gives (i/2, 0), an odd i gives (width-1,
	 * height-1-i/2). For example, width 3 and height 2 give (0,0), (2,1), (1,0) and (2,0).
	 */
	void drawBuildingWaterGroundBorders(int x, int y, BuildingDraft draft, Drawer d) {
		if(!draft.drawWaterBorders)
			return;
		int rx = city.originalToRotatedX(x, y);
		int ry = city.originalToRotatedY(x, y);
		for(int i=0; i<draft.width+draft.height-1; i++) {
			int localX = i / 2;
			int localY = 0;
			if(i % 2 == 1) {
				localX = draft.width - 1;
				localY = draft.height - 1 - i / 2;
			}
			d.addShiftToTile(localX, localY);
			localX += rx;
			localY += ry;
			int tileX = city.rotatedToOriginalX(localX, localY);
			int tileY = city.rotatedToOriginalY(localX, localY);
			drawWaterGroundBorders(tileX, tileY, city.getTile(tileX, tileY), d);
			d.resetShift();
		}
	}

	protected void drawBuildingTerrainGroundBorders(int x, int y, Building building, Drawer d) {
		// Does anything only when the terrain under the building is uneven.
		if(building.getMinTerrainLevel() < building.getMaxTerrainLevel()) {
			int rx = city.originalToRotatedX(x, y);
			int ry = city.originalToRotatedY(x, y);
			BuildingDraft draft = building.getDraft();
			// Ground
			if(drawUnderground)
				d.engine.setTransparency(100);
			for(int i=0; i<draft.width+draft.height-1; i++) {
				int localX = i / 2;
				int localY = 0;
				if(i % 2 == 1) {
					localX = draft.width - 1;
					localY = draft.height - 1 - i / 2;
				}
				d.addShiftToTile(localX, localY);
				localX += rx;
				localY += ry;
				int tileX = city.rotatedToOriginalX(localX, localY);
				int tileY = city.rotatedToOriginalY(localX, localY);
				Tile tile = city.getTile(tileX, tileY);
				// Draw a ground border in every level that is higher than the base terrain
				int baseHeightLevel = tile.ground.getBaseTerrainHeight();  
				// Stacks one border layer per level, from the tile's base height up to the
				// building's maximum, each 12 px higher. For example, base 1 and maximum 3 draw
				// layers at -12 and -24.
				if(baseHeightLevel < building.getMaxTerrainLevel())
					for(int level=baseHeightLevel; level<building.getMaxTerrainLevel(); level++)
						d.draw(Resources.IMAGE_WORLD, 0.0F, -level*12, groundBorders.frames[1]);
				d.resetShift();
			}
			// Transparency is reset to 255 even when it was never lowered.
			d.engine.setTransparency(255);
		}
	}

	@Override
	public void drawEdge(int x, int y, Tile tile, Drawer d, int dir) {
		Ground ground = tile.ground;
		// Map edges get the same pollution tint as ground.
		calculatePollutionColor(x, y);
		Engine engine = d.engine;
		engine.setColor(colorBuf);
		ground.drawEdge(d, dir);
		engine.setColor(Colors.WHITE);
	}

	@Override
	public void update() {}

	@Override
	public void getMiniatureColor(int[] channels, Tile tile, int x, int y, int rotation) {
		coloring.getMiniatureColor(channels, tile, x, y, rotation);
	}

	public void drawWaterGroundBorders(int x, int y, Tile tile, Drawer d) {
		if(tile.ground.isBorder() || tile.ground.isWater())
			d.draw(Resources.IMAGE_WORLD, 0.0F, 0.0F, groundBorders.frames[0]);
	}

	public void drawTerrainBorders(int x, int y, Tile tile, Drawer d) {}

	public void drawGround(int x, int y, Tile tile, Drawer d) {
		Building building = tile.building;
		// Ground under a building is drawn flat at the building's top terrain level, except on
		// water, on border ground, for slope-capable drafts, or when drawing underground.
		if(building != null && !tile.ground.isWater() && !building.getDraft().supportsSlope && !drawUnderground && !tile.ground.isBorder()) {
			// Flat building ground
			tile.ground.drawFlat(d, building.getMaxTerrainLevel());
		} else
			// General ground
			tile.ground.draw(d);
		// Terrain slopes on this tile
		drawTerrainBorders(x, y, tile, d);
	}

	public void drawZone(int x, int y, Tile tile, Drawer d) {
		ZoneDraft zone = tile.zone;
		Building building = tile.building;
		// A tile without its own zone falls back to its building's zone.
		if(building != null && zone == null)
			zone = tile.building.getZone();
		int frame;
		if(zone != null) {
			frame = zone.frames[0];
			// Frame 0 means there is no fill to draw.
			if(frame != 0 && (!useZoneSetting || Settings.drawZones))
				drawTileOverlayFrame(d, tile, frame);
			// Render border only without a road and without a building
			if(zone.borderFrames != null && tile.building == null && !tile.hasRoad()) {
				int mask = modifier.getZoneMask(x, y, zone);
				// Mask 15 draws no border. Any other mask is rotated to the view and used as the
				// index into borderFrames, at full opacity even though callers set 64.
				if(mask != 15) {
					d.engine.setTransparency(255);
					mask = Direction.rotateCW(mask, d.rotation);
					d.draw(Resources.IMAGE_WORLD, 0, 0, zone.borderFrames[mask]);
				}
			}
		}
	}

	protected void drawTileOverlayFrame(Drawer d, Tile t, int frame) {
		Building building = t.building;
		// The frame is raised 12 px per level: by the building's top level for flat-drawn
		// buildings, or by the base height on flat ground. On slopes the ground itself places the
		// frame.
		if(building != null && !building.getDraft().supportsSlope && !drawUnderground)
			d.draw(Resources.IMAGE_WORLD, 0, -12*building.getMaxTerrainLevel(), frame);
		else if(t.ground.isFlat())
			d.draw(Resources.IMAGE_WORLD, 0, -12*t.ground.getBaseTerrainHeight(), frame);
		else
			t.ground.drawFrameOnSlope(d, Resources.IMAGE_WORLD, frame);
	}

	public void drawTree(int x, int y, Tile tile, Drawer d) {
		tile.tree.draw(d);
	}

	public void drawRoad(int x, int y, Tile tile, Drawer d, int level) {
		Road road = tile.getRoad(level);
		if(road != null) {
			road.draw(d, tile.ground.isWater());
			if(lod.drawCars()) {
				traffic.drawRoad(x, y, road, d);
				if(d.upDirs == 0) {
					// Traffic lights
					int neighborDir = 2;
					for(int i=0; i<2; i++) {
						int origDir = Direction.rotateCCW(neighborDir, d.rotation);
						if(Direction.isIn(origDir, road.getAlign())) {
							int nx = x + Direction.differenceX(origDir), ny = y + Direction.differenceY(origDir);
							if(city.isValid(nx, ny)) {
								Tile nTile = city.getTile(nx, ny);
								Road r = nTile.getAbsoluteRoad(road.absLevel);
								if(r != null) {
									d.addShiftToTile(Direction.differenceX(neighborDir), Direction.differenceY(neighborDir));
									r.drawForegroundTrafficLights(d);
									d.addShiftToTile(-Direction.differenceX(neighborDir), -Direction.differenceY(neighborDir));
								}
							}
						}
						neighborDir = Direction.turnCCW(neighborDir);
					}
				}
			}
			RoadDraft draft = road.draft;
			if(draft.drawMethods != null)
				draft.drawMethods.invoke(x, y, level);
			// The road is redrawn above its traffic, using the water flag of the drawer's current
			// tile.
			if(road.draft.drawInFront)
				road.draw(d, d.tile.ground.isWater());
			road.drawForeground(d);
			// Zone border
			if(level == 0 && tile.zone != null) {
				int[] roadBorderFrames = tile.zone.roadBorderFrames;
				if(roadBorderFrames != null) {
					int mask = modifier.getZoneMask(x, y, tile.zone);
					if(mask != 0) {
						int carCount = traffic.getTrafficHandler(CarTrafficHandler.class).countCars(x, y, road.level);
						// For example, a rotated align of 3 with one car on the tile selects frame
						// 19.
						int frame = Direction.rotateCW(road.getAlign() % 16, d.rotation) + (carCount > 0 ? 16 : 0);// Frames with cars follow 16 frames after the empty ones
						d.draw(Resources.IMAGE_WORLD, 0, 0, roadBorderFrames[frame]);
					}
				}
			}
		}
	}

	public void drawBuilding(int x, int y, Tile tile, Drawer d) {
		Building building = tile.building;
		if(building != null) {
			building.draw(d);
			// The progress ring takes priority over the idle-game overlay. Both are skipped when
			// neither applies.
			if((building.inConstruction() || building.hasPendingUpgrades()) && Settings.ringBuildIndicator)
				drawConstructionProgress(d, building);
			else if(building._IDLE_ID != 0)
				((DefaultIdleGame) city.getComponent(20)).drawBuilding(x, y, tile, d);
			// Custom rendering procedure from a building draft
			BuildingDraft draft = building.getDraft();
			if(draft.drawMethods != null) {
				// The draw methods run with the drawing shifted up 12 px per terrain level. The
				// engine scale is saved before the invocation and restored after it.
				Engine engine = d.engine;
				float sx = engine.getScaleX();
				float sy = engine.getScaleY();
				d.addShift(0, -12*building.getMaxTerrainLevel());
				draft.drawMethods.invoke(x, y, 0);
				d.addShift(0, 12*building.getMaxTerrainLevel());
				engine.setScale(sx, sy);
			}
		}
	}

	private void drawConstructionProgress(Drawer d, Building building) {
		BuildingDraft draft = building.getDraft();
		// Only non-RCI buildings get a ring. Shading is turned off while it is drawn and restored
		// at the end.
		if(!draft.buildingType.isRCI()){
			boolean shading = d.useShading;
			d.useShading = false;
			// Determine progress and maximum time
			boolean isUpgrade = building.hasPendingUpgrades() && !building.inConstruction();
			long buildTime;
			double progressDays;
			if(isUpgrade) {
				buildTime = building.getPendingUpgrade().buildTime;
				progressDays = buildTime - building.getPendingUpgradeDaysLeft(d.day);
			} else {
				buildTime = draft.buildTime / d.shortBuildTimeFactor;
				progressDays = building.getDaysBuilt(d.day) + draft.buildTime;
			}
			// Dividing by at least 1 avoids division by zero, and the result is clamped to 0..1.
			// For example, buildTime 10 and 4 days give 0.4.
			float progress = (float) (progressDays / Math.max(buildTime, 1));
			progress = Math.max(Math.min(progress, 1.0F), 0.0F);
			// Draw ring
			Engine engine = d.engine;
			float scale = engine.getScaleX();
			// The x offset is 8*(width+height). The y offset is min(8*width-8,
			// 4*max(buildHeight-1,1)), floored at 8. For example, a 2×2 draft with buildHeight 5
			// gives x 32 and y -8.
			d.addShift(8*(draft.width + draft.height), -Math.max(Math.min(8*draft.width - 8, 4*Math.max(draft.buildHeight - 1, 1)), 8));
			float pi = (float) Math.PI;
			int t = engine.getTransparency();
			d.addShift(0, -building.getMaxTerrainLevel()*12);
			engine.setColor(Colors.BLACK);
			// The layers scale with the current transparency: a dark disc at 80/255, a dark ring
			// at 160/255, and a faint white track from 0.55π to 2.45π.
			engine.setTransparency(80*t/255);
			Drawing.drawCircle(d.getDrawingX(), d.getDrawingY(), 0, 10*scale, 0, 2*pi, engine);
			engine.setTransparency(160*t/255);
			Drawing.drawCircle(d.getDrawingX(), d.getDrawingY(), 11*scale, 15*scale, 0, 2*pi, engine);
			engine.setColor(Colors.WHITE);
			engine.setTransparency(80*t/255);
			Drawing.drawCircle(d.getDrawingX(), d.getDrawingY(), 12*scale, 14*scale, 0.55F*pi, 2.45F*pi, engine);
			engine.setTransparency(t);
			// The arc runs from yellow at 0 to green at 1 and spans 1.9π times the progress.
			engine.setColor(255 - (int)(255*progress), 255, 0);
			Drawing.drawCircle(d.getDrawingX(), d.getDrawingY(), 12*scale, 14*scale, 0.55F*pi, (0.55F + 1.9F*progress)*pi, engine);
			// Draw construction and upgrade icons
			engine.setColor(Colors.WHITE);
			// The icon bobs by up to one pixel, and the bob repeats every 1000 units of d.time.
			float offset = (float) Math.sin(pi*(d.time % 1000) / 1000);
			d.draw(Resources.IMAGE_WORLD, -13, -13 - offset, isUpgrade ? Resources.ICON_UPGRADE : Resources.ICON_BUILD);
			// resetShift clears both the ring offset and the terrain offset.
			d.resetShift();
			engine.setTransparency(t);
			d.useShading = shading;
		}
	}

	public void drawWire(int x, int y, Tile tile, Drawer d, int level) {
		tile.getWire(level).draw(d);
	}

	public void drawRail(int x, int y, Tile tile, Drawer d, int level) {
		// The rail's foreground is drawn after the trains, so it covers them.
		tile.getRail(level).draw(d);
		if(lod.drawTrains())
			traffic.drawTrain(x, y, tile, level, d);
		tile.getRail(level).drawForeground(d);
	}

	public void drawHelicopter(int x, int y, Tile tile, Drawer d) {
		traffic.drawFlyingObject(x, y, tile, d);
	}

	protected void calculatePollutionColor(int x, int y) {
		if(Settings.renderPollution) {
			// Influence is scaled by 100 and rounded. For example, pollution 50 with no radiation
			// gives green 255-1600/80=235, blue 255-30=225 and alpha 20.
			int pollution = Math.round(100 * influence.getInfluence(x, y, InfluenceType.POLLUTION.ordinal()));
			int radiation = Math.round(100 * influence.getInfluence(x, y, InfluenceType.RADIOACTIVITY.ordinal()));
			colorBuf.setTo(255, 255 - Math.min(32*pollution + 8*radiation, 3200)/80,
					255 - 48*pollution/80, (32*pollution + 8*radiation)/80);
		} else
			colorBuf.setTo(255, 255, 255, 255);
	}

	@Override
	public String getName() {
		return "Default";
	}

	@Override
	public int getIcon() {
		return Resources.ICON_BUILD;
	}

	@Override
	public void drawAfter(Engine engine) {
		// Signs are drawn after all tiles, only when the LOD allows them.
		if(lod.drawSigns())
			((DefaultSigns) city.getComponent(18)).drawSigns(engine, false);
	}

}
