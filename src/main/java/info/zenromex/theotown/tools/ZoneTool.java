/*
 * Marks a rectangle of tiles with a ZoneDraft and can lay a grid of auto roads through it. In mode
 * 1, drawBefore fills the prices table every frame with the total cost of each rectangle from the
 * selected tile to every offset up to MAX_SIZE. draw then looks up a hovered tile's cost through
 * isValidFast instead of walking the area. build validates with isValid, which recomputes price
 * over the span. If only money is lacking, build asks moneyNeededListener and builds in its
 * callback. finallyBuild spends the stored price and lays roads with Settings.roadAutoJoin forced
 * on. It then zones the remaining tiles and sets traffic lights on the new road tiles. Every
 * validation call overwrites the price and notBuildableBecauseOfPrice fields.
 */
package info.zenromex.theotown.tools;

import info.zenromex.theotown.draft.RoadDraft;
import info.zenromex.theotown.draft.ZoneDraft;
import info.zenromex.theotown.map.Direction;
import info.zenromex.theotown.map.Drawer;
import info.zenromex.theotown.map.Tile;
import info.zenromex.theotown.map.ZoneManager;
import info.zenromex.theotown.map.components.ToolAction;
import info.zenromex.theotown.map.modifier.RoadBuilder;
import info.zenromex.theotown.map.objects.Road;
import info.zenromex.theotown.resources.Drafts;
import info.zenromex.theotown.resources.Resources;
import info.zenromex.theotown.resources.Settings;
import info.zenromex.theotown.util.DraftLocalizer;
import info.zenromex.theotown.util.PackedInt;

import io.fenvatix.stapel2d.drawing.Colors;
import io.fenvatix.stapel2d.drawing.Engine;
import io.fenvatix.stapel2d.util.IntList;
import io.fenvatix.stapel2d.util.MathUtil;

public class ZoneTool extends TwoModesTool  {

	private ZoneDraft zone;
	private long price;
	
	/**
	 * isValid accepts spans whose side is at most 14 tiles (offsets -13..13), while the table
	 * covers offsets -14..14.
	 */
	private static final int MAX_SIZE = 14;
	/**
	 * Row-major 29x29 table with index (dx+14) + (dy+14)*29. Each entry holds the total cost of
	 * the rectangle from the selected tile to offset (dx,dy).
	 */
	private int prices[] = new int[(2 * MAX_SIZE + 1) * (2 * MAX_SIZE + 1)];
	
	public ZoneTool(ZoneDraft zone) {
		this.zone = zone;
		
		// Add auto road command
		actions.add(new ToolAction() {
			@Override
			public String getId() {
				return "cmdAutoRoadGrid";
			}
			
			public int getIcon() {
				return Resources.ICON_AUTOROAD;
			}
			
			public void onClick() {
				Settings.autoRoadForZones = !Settings.autoRoadForZones;
				// Toggling auto roads changes which tiles become roads, so the cached totals must
				// be rebuilt.
				calculatePrices();
			};
			
			public boolean isPressed() {
				return Settings.autoRoadForZones;
			};
			
			public boolean isVisible() {
				return zone.autoRoad && zone.rci;
			};
		});
		
		// Add traffic light command
		if (getRoadDraft() != null) {
			if (getRoadDraft().trafficLights != null) {
				actions.add(new ToolAction() {
					@Override
					public String getId() {
						return "cmdTrafficLightsOff";
					}
					
					public int getIcon() {
						return Settings.autoTrafficLights ? Resources.ICON_TRAFFIC_LIGHTS_ON : Resources.ICON_TRAFFIC_LIGHTS_OFF;
					}
					
					public void onClick() {
						Settings.autoTrafficLights = !Settings.autoTrafficLights;
					};
					
					public boolean isPressed() {
						return Settings.autoTrafficLights;
					};
					
					public boolean isVisible() {
						return zone.autoRoad && Settings.autoRoadForZones;
					};
				});
			}
		}
	}
	
	/**
	 * Roads will be built if drawn across a zone
	 */
	private RoadDraft getRoadDraft() {
		if (useAutoRoads()) {
			if (zone == ZoneManager.RESIDENTIAL1 || zone == ZoneManager.COMMERCIAL1 || zone == ZoneManager.INDUSTRIAL1) {
				return (RoadDraft) Drafts.ALL.get("$road01");
			} else {
				return (RoadDraft) Drafts.ALL.get("$road00");
			}
		}
		return null;
	}
	
	/**
	 * Will auto roads be build?
	 */
	private boolean useAutoRoads() {
		return zone.autoRoad && Settings.autoRoadForZones && zone.rci;
	}
	
	/**
	 * Will a road be build at x,y?
	 */
	private boolean buildRoadAt(int x, int y) {
		if (useAutoRoads()) {
			if (!noRoadPleaseAt(x, y)) {
				// Example: roadZoneWidth 4 gives a period of 5, so a road column falls 4, 9, …
				// tiles from the selected column (dx = 5, 10, …).
				int dx = Math.abs(x - selectedX) + 1;
				int dy = Math.abs(y - selectedY) + 1;
				if ((dx % (Settings.roadZoneWidth + 1)) == 0 || (dy % (Settings.roadZoneHeight + 1)) == 0) {
					return true;
				}
			}
		}
		return false;
	}
	
	private boolean noRoadPleaseAt(int x, int y) {
		if (city.isValid(x, y)) { 
			Tile tile = city.getTile(x, y);
			return tile.zone != null;
		}
		// Off-map coordinates count as "no road", as do already zoned tiles.
		return true;
	}
	
	@Override
	public void drawBefore(Engine engine) {
		calculatePrices();
		
		super.drawBefore(engine);
	}
	
	private void calculatePrices() {
		if (mode == 1) {
			RoadDraft roadDraft = getRoadDraft();			
			RoadBuilder builder = modifier.getRoadBuilder();
			if (roadDraft != null) {
				builder.setDraft(roadDraft);
			}
			
			for (int iy = -MAX_SIZE; iy <= MAX_SIZE; iy++) {
				for (int ix = -MAX_SIZE; ix <= MAX_SIZE; ix++) {
					// Transform iX/iY into lX/lY so calculations of addition
					// zone sizes can be calculated more easily
					int lx = ix <= 0 ? -MAX_SIZE - ix : ix;
					int ly = iy <= 0 ? -MAX_SIZE - iy : iy;
					
					// Indices in the temporary prices array
					int tx = lx + MAX_SIZE;
					int ty = ly + MAX_SIZE;
					
					// World coordinates
					int x = lx + selectedX;
					int y = ly + selectedY;
					
					if (city.isValid(x, y)) {
						// Inclusion-exclusion over the cached totals: cost(2,1) = cost(1,1) +
						// cost(2,0) - cost(1,0) + the cost of tile (2,1).
						int dx = -MathUtil.signum(lx);
						int dy = -MathUtil.signum(ly);
						
						int price = 0;
						if (dx != 0) {
							price += prices[tx + dx + ty * (2 * MAX_SIZE + 1)];
						}
						if (dy != 0) {
							price += prices[tx + (ty + dy) * (2 * MAX_SIZE + 1)];
						}
						if (dx * dy != 0) {
							price -= prices[tx + dx + (ty + dy) * (2 * MAX_SIZE + 1)];
						}
						
						Tile tile = city.getTile(x, y);
						if (buildRoadAt(x, y)) {
							builder.setLine(x, y, x, y);
							builder.setMaxLevel(0);
							if (builder.isBuildable()) {
								price += builder.getPrice();
							}
						} else {
							if (modifier.isBuildable(zone, x, y)) {
								if (tile.zone != zone) {
									price += modifier.getPrice(zone, 1);
								}
							}
						}
						
						// If drawn across zone
						if (Math.abs(lx) == 1 && useAutoRoads()) {
							builder.setLine(selectedX - lx, y, selectedX - lx, y);
							builder.setMaxLevel(0);
							if (builder.isBuildable()) {
								price += builder.getPrice();
							}
						}
						// If drawn across zone
						if (Math.abs(ly) == 1 && useAutoRoads()) {
							builder.setLine(x, selectedY - ly, x, selectedY - ly);
							builder.setMaxLevel(0);
							if (builder.isBuildable()) {
								price += builder.getPrice();
							}
						}
						
						prices[tx + ty * (2 * MAX_SIZE + 1)] = price;
					}
				}
			}
		}
	}
	
	@Override
	protected void build(final int sx, final int sy, final int tx, final int ty) {
		// Proceeds when the span is valid, or when isValid failed only because of the price.
		if (isValid(sx, sy, tx, ty) || notBuildableBecauseOfPrice) {
			if (notBuildableBecauseOfPrice) {
				// Asks for the price minus the non-negative estate: price 500 with estate 200 asks
				// 300, and with estate -100 asks 500.
				moneyNeededListener.beg((int) (price - Math.max(getBudget().getEstate(), 0)), new Runnable() {
					@Override
					public void run() {
						finallyBuild(sx, sy, tx, ty, true);
					}
				}, zone.id);
			} else {
				finallyBuild(sx, sy, tx, ty, true);
			}
		}
	}
	
	private void finallyBuild(int sx, int sy, int tx, int ty, boolean force) {
		getBudget().spend(price, tx, ty);
		
		// Direction from start to target
		int dx = (int) Math.signum(tx - sx);
		int dy = (int) Math.signum(ty - sy);
		
		// Use 1 instead of 0 for the loops to work
		int virtDx = dx != 0 ? dx : 1;
		int virtDy = dy != 0 ? dy : 1;
		
		RoadDraft roadDraft = getRoadDraft();
		
		RoadBuilder builder = modifier.getRoadBuilder();
		if (roadDraft != null) {
			builder.setDraft(roadDraft);
		}
		
		// Positions of all roads
		IntList roadPos = new IntList();
		
		// The user's setting is saved here and restored once all roads are placed.
		boolean roadAutoJoinSetting = Settings.roadAutoJoin;
		Settings.roadAutoJoin = true;
		
		for (int x = sx - dx; x != tx + virtDx; x += virtDx) {
			for (int y = sy - dy; y != ty + virtDy; y += virtDy) {	
				if (city.isValid(x, y)) {
					Tile tile = city.getTile(x, y);
					// Road tiles are the grid lines plus the row and column just behind the start.
					// Every other tile is zoned if the modifier allows it.
					if (buildRoadAt(x, y) || x == sx - virtDx || y == sy - virtDy) {	
						if (useAutoRoads() && tile.zone == null) {
							int ctr = 0;
							// Connect to neighboring road tiles within the area
							for (int dir = 1; dir <= 8; dir *= 2) {
								int nx = x + Direction.differenceX(dir);
								int ny = y + Direction.differenceY(dir);
								if (Math.min(sx - dx, tx) <= nx && nx <= Math.max(sx - dx, tx)
										&& Math.min(sy - dy, ty) <= ny && ny <= Math.max(sy - dy, ty)
										&& ((buildRoadAt(nx, ny) || nx == sx - virtDx || ny == sy - virtDy)
												&& city.isValid(nx, ny) && city.getTile(nx, ny).zone == null)) {
									builder.setLine(x, y, nx, ny);
									if (builder.isBuildable()) {
										builder.build();
										ctr++;
									}
								}
							}
							// Only tiles that received at least one segment are recorded for
							// traffic lights.
							if (ctr > 0) {
								roadPos.add(PackedInt.pack(x, y));
							}
						} 
					} else {
						if (modifier.isBuildable(zone, x, y)) {
							modifier.markZone(zone, x, y);
						}
					}
				}
			}
		}
		
		Settings.roadAutoJoin = roadAutoJoinSetting;
		
		setTrafficLights(roadPos);
		runPostprocessors(sx, sy, tx, ty);
		
		playSound(Resources.SOUND_BUILD, tx, ty);
		issueMovement();
	}
	
	private void setTrafficLights(IntList roadPos) {
		for (int i = 0; i < roadPos.size(); i++) {
			int xy = roadPos.get(i);
			int x = PackedInt.unpackX(xy);
			int y = PackedInt.unpackY(xy);
			Road road = city.getTile(x, y).getRoad(0);
			// Lights are switched on or off according to Settings.autoTrafficLights, only where
			// the road reports it should have them.
			if (road != null && road.shouldHaveTrafficLights()) {
				road.setTrafficLights(Settings.autoTrafficLights);
			}
		}
	}
	
	private void runPostprocessors(int sx, int sy, int tx, int ty) {
	}
	
	@Override
	public void draw(int x, int y, Tile tile, Drawer d) {
		super.draw(x, y, tile, d);
		
		switch (mode) {
			case 1: 
				if (x == selectedX && y == selectedY) {
					drawTileOverlayFrame(d, tile, Resources.FRAME_TOOLMARK + 16);
				} else {
					// Runs isValidFast once per drawn tile, so after drawing, price and
					// notBuildableBecauseOfPrice reflect the last tile drawn. The frame offset is
					// 4 for a road tile, 9 if the tile is unaffordable, and 0 otherwise.
					if (isValidFast(selectedX, selectedY, x, y) || notBuildableBecauseOfPrice) {
						Engine engine = d.engine;
						int offset = buildRoadAt(x, y) ? 4 : (notBuildableBecauseOfPrice ? 9 : 0);
						engine.setColor((x + y) % 2 == 0 ? Colors.WHITE : Colors.LIGHT_GRAY);
						drawTileOverlayFrame(d, tile, Resources.FRAME_TOOLMARK + 16 + 1 + offset);
						engine.setColor(Colors.WHITE);
					}
				}
				break;
		}
	}
	
	private boolean isValidFast(int sx, int sy, int tx, int ty) {
		notBuildableBecauseOfPrice = false;
		int dist = Math.max(Math.abs(tx - sx), Math.abs(ty - sy)) + 1;
		if (dist <= MAX_SIZE) {
			// Both corners must pass the single-tile check before the cached total is used.
			if (!isValid(sx, sy) || !isValid(tx, ty)) {
				return false;
			}
			
			// Example: selected (10,10) and tile (12,9) give index (2+14) + (-1+14)*29 = 393.
			price = prices[(tx - sx + MAX_SIZE) + (ty - sy + MAX_SIZE) * (2 * MAX_SIZE + 1)];
			notBuildableBecauseOfPrice = !getBudget().canSpend(price);
			return !notBuildableBecauseOfPrice;
		}
		
		return false;
	}

	@Override
	protected boolean isValid(int x, int y) {
		notBuildableBecauseOfPrice = false;
		// A single tile is priced as one zone tile, even where a road would be built.
		price = modifier.getPrice(zone, 1);
		if (modifier.isBuildable(zone, x, y) || buildRoadAt(x, y)) {
			notBuildableBecauseOfPrice = !getBudget().canSpend(price);
			return !notBuildableBecauseOfPrice;
		}

		return false;
	}

	@Override
	protected boolean isValid(int sx, int sy, int tx, int ty) {
		price = 0;
		notBuildableBecauseOfPrice = false;
		
		// Side length in tiles: offsets 0..13 give 14 and pass, while an offset of 14 gives 15 and
		// fails.
		int dist = Math.max(Math.abs(tx - sx), Math.abs(ty - sy)) + 1;
		if (dist <= MAX_SIZE) {
			// Direction from start to target
			int dx = (int) Math.signum(tx - sx);
			int dy = (int) Math.signum(ty - sy);
			
			// Use 1 instead of 0 for the loops to work
			int virtDx = dx != 0 ? dx : 1;
			int virtDy = dy != 0 ? dy : 1;
			
			RoadDraft roadDraft = getRoadDraft();
			
			RoadBuilder builder = modifier.getRoadBuilder();
			if (roadDraft != null) {
				builder.setDraft(roadDraft);
			}
			
			int count = 0;
			
			if (!city.isValid(sx, sy) || !city.isValid(tx, ty)) {
				return false;
			}
			
			// Tiles that are not flat or not at the start tile's base height are skipped entirely,
			// so they are neither priced nor counted.
			int level = city.getTile(sx, sy).ground.getBaseTerrainHeight();
			
			for (int x = sx - dx; x != tx + virtDx; x += virtDx) {
				for (int y = sy - dy; y != ty + virtDy; y += virtDy) {
					if (city.isValid(x, y)) {
						Tile tile = city.getTile(x, y);
						
						if (!tile.ground.isFlat() || tile.ground.getBaseTerrainHeight() != level) {
							// There is no valid ground here
							continue;
						}
						
						// Uses the same road/zone split as finallyBuild, but road cost only counts
						// when auto roads are on.
						if (buildRoadAt(x, y) || x == sx - virtDx || y == sy - virtDy) {
							builder.setLine(x, y, x, y);
							builder.setMaxLevel(0);

							if (useAutoRoads() && builder.isBuildable()) {
								price += builder.getPrice();
							}
						} else {
							if (modifier.isBuildable(zone, x, y)) {
								if (tile.zone != zone) {
									count++;
								}
							}
						}
					}
				}
			}
			
			// The zone is priced once for all counted tiles, which excludes tiles already carrying
			// this zone.
			price += modifier.getPrice(zone, count);
			// The start tile itself must be zonable, even when the rest of the span is fine.
			if (!modifier.isBuildable(zone, sx, sy)) {
				return false;
			}
			
			notBuildableBecauseOfPrice = !getBudget().canSpend(price);
			
			return !notBuildableBecauseOfPrice;
		} else {
			return false;
		}
	}

	@Override
	public int getIcon() {
		// Uses the first preview frame if the draft has any, otherwise the first normal frame.
		return zone.previewFrames != null ? zone.previewFrames[0] : zone.frames[0];
	}

	@Override
	public String getName() {
		return new DraftLocalizer(city).getTitle(zone);
	}
}
