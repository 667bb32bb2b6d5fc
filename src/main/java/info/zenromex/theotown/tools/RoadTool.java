/*
 * Lets the player drag a road line across the city, priced and checked before anything is built. A
 * first click moves the tool from mode 0 to mode 1 and records startLevel. While the drag goes on,
 * the four-argument isValid prices the line through the shared RoadBuilder and caches results per
 * target tile for one origin. build re-checks the line, may ask for diamonds or money through
 * listeners and then re-enters itself with a one-shot permission flag. It then builds each lane,
 * sets traffic lights and offers connections at the map border. Roads wider than one tile are
 * split by calculateLanes into pairs of opposite lanes plus an optional middle lane, and toolbar
 * actions that change level, width or mode call resetCalculation so cached prices are dropped.
 */
package info.zenromex.theotown.tools;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.utils.IntIntMap;

import info.zenromex.theotown.GameHandler;
import info.zenromex.theotown.components.DefaultBudget;
import info.zenromex.theotown.draft.AnimationDraft;
import info.zenromex.theotown.draft.BuildingDraft;
import info.zenromex.theotown.draft.Draft;
import info.zenromex.theotown.draft.RoadDraft;
import info.zenromex.theotown.map.City;
import info.zenromex.theotown.map.Direction;
import info.zenromex.theotown.map.Drawer;
import info.zenromex.theotown.map.Tile;
import info.zenromex.theotown.map.components.ToolAction;
import info.zenromex.theotown.map.modifier.RoadBuilder;
import info.zenromex.theotown.map.modifier.ZoneBuilder;
import info.zenromex.theotown.map.objects.Building;
import info.zenromex.theotown.map.objects.Road;
import info.zenromex.theotown.resources.Drafts;
import info.zenromex.theotown.resources.Resources;
import info.zenromex.theotown.resources.Settings;
import info.zenromex.theotown.tools.marker.TrafficMarker;
import info.zenromex.theotown.util.DraftLocalizer;
import info.zenromex.theotown.util.PackedInt;

import io.fenvatix.stapel2d.drawing.Colors;
import io.fenvatix.stapel2d.drawing.Engine;
import io.fenvatix.stapel2d.util.IntList;

import java.util.ArrayList;
import java.util.List;

public class RoadTool extends TwoModesTool {
	private final static AnimationDraft METRO_MARKER = Drafts.get("$metro_marker00", AnimationDraft.class);
	
	/**
	 * Values for levelMode, read by setBuilderMode. LEVEL_GROUND is also compared directly with
	 * builder relative levels, so it must stay 0.
	 */
	private final static int LEVEL_GROUND = 0;		
	private final static int LEVEL_BRIDGE = 1;
	private final static int LEVEL_AIR = 2;			
	private final static int LEVEL_UP = 3;			
	private final static int LEVEL_DOWN = 4;	
	
	private RoadDraft draft;
	/**
	 * Money price of the last priced line; written by both isValid overloads and spent by build.
	 */
	private int price;
	/**
	 * Diamonds still needed after free tunnels are deducted; set only when the four-argument
	 * isValid misses its cache.
	 */
	private int diamondPrice;
	/**
	 * diamondPrice divided by the rank's tunnel price factor, rounded up; set before asking for
	 * diamonds and kept for the re-entered build that spends it.
	 */
	private int fixedDiamondPrice;
	/**
	 * Flat list of four ints per lane (start x, start y, end x, end y); lanes.size() counts ints,
	 * so the lane count is lanes.size() / 4.
	 */
	private IntList lanes = new IntList();
	/**
	 * Created only for roads wider than one tile. If any decoration road resolves, the building
	 * list is emptied, so at most one of the two lists is in use.
	 */
	private List<BuildingDraft> decorations;
	private List<RoadDraft> decorationRoads;
	private int levelMode = LEVEL_GROUND;
	
	/**
	 * Packed origin that tileToPrice belongs to; -1 means nothing has been cached yet.
	 */
	private int calculatedPos = -1;
	/**
	 * Packed target tile to money price for the current origin; -1 marks an unbuildable target,
	 * and -2 is used as the "absent" default on lookup.
	 */
	private IntIntMap tileToPrice = new IntIntMap();
	private List<ConnectionCandidate> connectionCandidates = new ArrayList<ConnectionCandidate>();
	/**
	 * True when the drag started at the larger coordinate of the long axis; setBuilderMode uses it
	 * to flip lane directions.
	 */
	private boolean invertedLanes;
	private boolean singleLaneMode = false;
	
	protected ZoneBuilder zoneBuilder;
	
	public int currentLevel;
	public int startLevel;
	
	/**
	 * One-shot flag set by a payment callback so the re-entered build skips asking again; build
	 * clears it at once.
	 */
	private boolean buildPermission = false;
	
	/**
	 * Count of line tiles below ground, later capped to the number of tunnels actually paid with
	 * diamonds.
	 */
	private int tunnelTiles;
	
	public RoadTool(final RoadDraft draft) {
		this.draft = draft;
		// Clamps the level into [minLevel, maxLevel], preferring 0. For minLevel -2 and maxLevel
		// -1: max(0, -2) = 0, then min(0, -1) = -1.
		currentLevel = Math.min(Math.max(0, draft.minLevel), draft.maxLevel);
		setHasToBeLine(true);
		setLineWidth(draft.width);
		if (Settings.showTrafficMarkerInRoadTool) {
			setMarker(new TrafficMarker() {
				@Override
				public float overlayAlpha (Tile tile, int x, int y) {
					// Only tiles that already have a road on the level being edited get the
					// traffic overlay.
					return tile.getRoad(currentLevel) != null ? 1.0f : 0.0f;
				}
			});
		}
		
		if (draft.width > 1) {
			decorations = new ArrayList<BuildingDraft>();
			decorationRoads = new ArrayList<RoadDraft>();
			// Ids that resolve to neither buildings nor roads are logged and skipped.
			for (String id : draft.decorationBuildingIds) {
				Draft decoDraft = Drafts.ALL.get(id);
				if (decoDraft instanceof BuildingDraft) {
					decorations.add((BuildingDraft) decoDraft);
				} else if (decoDraft instanceof RoadDraft) {
					decorationRoads.add((RoadDraft) decoDraft);
				} else {
					Gdx.app.error("Road Tool", "Could not find decoration " + id + " for road " + draft.id);
				}
			}
			// Decoration roads take precedence over decoration buildings for the middle lane.
			if (!decorationRoads.isEmpty())
				decorations.clear();
		}
		
		if (draft.autoJoin && !draft.devoted && Settings.experimentalFeatures) {
			actions.add(new ToolAction() {
				@Override
				public int getIcon () {
					return Resources.ICON_ROADAUTOJOIN;
				}

				@Override
				public String getId () {
					return "cmdAutoJoinRoad";
				}

				@Override
				public void onClick () {
					Settings.roadAutoJoin = !Settings.roadAutoJoin;
				}
				
				@Override
				public boolean isPressed () {
					return Settings.roadAutoJoin;
				}
			});
		}
		if (draft.trafficLights != null && Settings.experimentalFeatures) {
			actions.add(new ToolAction() {
				@Override
				public int getIcon () {
					return Settings.autoTrafficLights ? Resources.ICON_TRAFFIC_LIGHTS_ON : Resources.ICON_TRAFFIC_LIGHTS_OFF;
				}

				@Override
				public String getId () {
					return "cmdTrafficLightsOff";
				}

				@Override
				public void onClick () {
					Settings.autoTrafficLights = !Settings.autoTrafficLights;
				}
				
				@Override
				public boolean isPressed () {
					return Settings.autoTrafficLights;
				}
			});
		}
		
		// The single-lane toggle exists only for multi-lane roads without a middle decoration
		// road; the && short-circuits, so decorationRoads is never read when it is null.
		if (draft.width > 1 && decorationRoads.isEmpty()) {
			actions.add(new ToolAction() {
				@Override
				public int getIcon () {
					return Resources.ICON_SINGLELANE;
				}

				@Override
				public String getId () {
					return "cmdSingleLane";
				}

				@Override
				public void onClick () {
					singleLaneMode = !singleLaneMode;
					// Line width and lane layout both change, so cached prices for the old layout
					// must go.
					setLineWidth(getRoadWidth());
					resetCalculation();
				}
				
				@Override
				public boolean isPressed () {
					return singleLaneMode;
				}
			});
		}
		
		// The bridge toggle is offered only when the road may rise above ground and may also be
		// built at ground level or below.
		if (draft.maxLevel > 0 && draft.minLevel <= 0)
			addModeAction(Resources.ICON_ROAD_BRIDGE, "cmdRoadBridge", LEVEL_BRIDGE);
		actions.add(new ToolAction() {
			@Override
			public int getIcon () {
				// Mode 1 is the state after the first click, where a level change creates a ramp
				// instead of moving the whole line.
				if (mode == 1)
					return Resources.ICON_ROAD_UP;
				else
					return Resources.ICON_LEVEL_UP;
			}

			@Override
			public String getId () {
				return "cmdRoadLevelUp";
			}

			@Override
			public void onClick () {
				// Prices depend on the gap between startLevel and currentLevel, so the cache is
				// dropped on every level change.
				currentLevel++;
				resetCalculation();
			}
			
			public boolean isVisible () {
				return currentLevel < draft.maxLevel;
			};
		});
		actions.add(new ToolAction() {
			@Override
			public int getIcon () {
				if (mode == 1)
					return Resources.ICON_ROAD_DOWN;
				else
					return Resources.ICON_LEVEL_DOWN;
			}

			@Override
			public String getId () {
				return "cmdRoadLevelDown";
			}

			@Override
			public void onClick () {
				currentLevel--;
				resetCalculation();
			}
			
			public boolean isVisible () {
				return currentLevel > draft.minLevel;
			};
		});
	}
	
	@Override
	public void bind(City city) {
		// The ZoneBuilder needs the city, so it exists only after bind; both build and isValid use
		// it for drafts with buildZone.
		super.bind(city);
		zoneBuilder = new ZoneBuilder(city);
	}
	
	private int getRoadWidth() {
		return singleLaneMode ? 1 : draft.width;
	}
	
	private void addModeAction(final int icon, final String id, final int level) {
		actions.add(new ToolAction() {
			@Override
			public int getIcon() {
				return icon;
			}

			@Override
			public String getId () {
				return id;
			}

			@Override
			public void onClick() {
				// Clicking the mode that is already pressed returns to ground mode, so at most one
				// level mode is active.
				if (levelMode == level)
					levelMode = LEVEL_GROUND;
				else
					levelMode = level;
			}

			@Override
			public boolean isPressed() {
				return levelMode == level;
			}
			
			@Override
			public boolean isVisible() {
				// Same condition as the LEVEL_BRIDGE branch of setBuilderMode, so the button is
				// hidden exactly when that mode would have no effect.
				return draft.hasBridge() && (startLevel == currentLevel || mode == 0) && currentLevel < draft.maxLevel;
			}
		});
	}
	
	private void setBuilderMode(int lane) {
		// Lanes in the second half of the list run against the first half. Since lanes.size() / 8
		// is half the lane count, width 2 (size 8) inverts lane 1 only, and width 3 (size 12)
		// inverts lanes 1 and 2 before the middle-lane rule below.
		boolean invert = getRoadWidth() > 1 && (lane >= lanes.size() / 8) ^ invertedLanes;
		// Left-side traffic flips every lane again whenever any lane is stored.
		invert ^= Settings.leftSideTraffic && lanes.size() > 1;
		// Middle lane of an uneven street
		if (lanes.size() / 4 > 1 && lanes.size() / 4 % 2 == 1 && lane == lanes.size() / 4 - 1) {
			// The odd middle lane always follows the drag direction and ignores the left-side
			// flip.
			invert = invertedLanes;
		}
		RoadBuilder builder = this.modifier.getRoadBuilder();
		// Every mode starts from the start and target levels; the switch below only adds ramps or
		// raised tiles on top of that.
		builder.setRelativeLevelStartTarget(startLevel, currentLevel, invert);
		switch (levelMode) {
		case LEVEL_DOWN:
			// In up/down mode you can only build lines
			if (builder.getLength() >= 2) {
				// An inverted lane is walked backwards, so the raised end moves to the opposite
				// index to keep the slope facing the same way on the map.
				if (invert)
					builder.setRelativeLevel(1, builder.getLength() - 1);
				else
					builder.setRelativeLevel(1, 0);
			}
			break;
		case LEVEL_UP:
			// In up/down mode you can only build lines
			if (builder.getLength() >= 2) {
				if (invert)
					builder.setRelativeLevel(1, 0);
				else
					builder.setRelativeLevel(1, builder.getLength() - 1);
			}
			break;
		case LEVEL_BRIDGE:
			// only when no ramps
			if ((startLevel == currentLevel || mode == 0) && currentLevel < draft.maxLevel)
				builder.setInnerLevels(currentLevel + 1, 1 + lineWidth);
			break;
		case LEVEL_AIR:
			builder.setLevels(1);
			break;
		default:
			break;
		}
	}

	@Override
	protected void build(final int sx, final int sy, final int tx, final int ty) {
		// The permission is read and cleared before anything else, so it covers only this one
		// call.
		boolean skipCheck = buildPermission;
		buildPermission = false;
		// Clearing the cache forces isValid to recompute price, diamondPrice and tunnelTiles,
		// which a cache hit would leave stale.
		resetCalculation();
		// A line that fails only for lack of money still goes on, so the player can be asked to
		// pay.
		if (isValid(sx, sy, tx, ty) || notBuildableBecauseOfPrice) {
			if (!skipCheck) {
				fixedDiamondPrice = 0;
				if (diamondPrice > 0) {
					int tunnelPriceFactor = GameHandler.getInstance().getTunnelPriceFactor(city.getRank().ordinal);
					// Rounds up: diamondPrice 7 with factor 3 gives (7 + 2) / 3 = 3.
					fixedDiamondPrice = (diamondPrice + tunnelPriceFactor - 1) / tunnelPriceFactor;
					final int dPrice = fixedDiamondPrice;
					// After the diamonds are granted, build runs again with permission. That skips
					// the reset of fixedDiamondPrice, so the value computed here is the one spent.
					diamondNeededListener.beg(fixedDiamondPrice, new Runnable() {
						@Override
						public void run () {
							GameHandler.getInstance().earnDiamonds(dPrice, false);
							buildPermission = true;
							build(sx, sy, tx, ty);
						}
					}, draft.id);
					return;
				} else if (notBuildableBecauseOfPrice) {
					// Asks only for the shortfall, with a negative estate treated as 0: price 500
					// and estate 200 ask for 300.
					moneyNeededListener.beg((int) (price - Math.max(getBudget().getEstate(), 0)), new Runnable() {
						@Override
						public void run () {
							buildPermission = true;
							build(sx, sy, tx, ty);
						}
					}, draft.id);
					return;
				}
			}
			getBudget().spend(price, tx, ty);
			if (fixedDiamondPrice > 0)
				GameHandler.getInstance().spendDiamonds(fixedDiamondPrice);
			// tunnelTiles was capped in isValid to the tunnels paid with diamonds, so only that
			// many free tunnels are consumed.
			if (tunnelTiles > 0 && draft.tunnelDiamondPrice > 0)
				GameHandler.getInstance().consumeFreeTunnels(tunnelTiles);
			RoadBuilder builder = modifier.getRoadBuilder();
			int width = getRoadWidth();
			// Only the ends of this build may be offered as border connections.
			connectionCandidates.clear();
			
			if (draft.buildZone) {
				zoneBuilder.setZone(draft.zone);
				zoneBuilder.setArea(sx, sy, tx, ty);
				if (zoneBuilder.isBuildable())
					zoneBuilder.build();
			}
			
			if (width == 1) {
				builder.setDraft(draft);
				builder.setLine(sx, sy, tx, ty);
				setBuilderMode(0);
				builder.build();
				setTrafficLights(sx, sy, builder);
				// The start end faces backwards along the line, so its outward direction is the
				// opposite of the builder direction.
				addCandidate(sx, sy, builder.getRelativeLevel(0), Direction.opposite(builder.getDir()));
				addCandidate(tx, ty, builder.getRelativeLevel(builder.getLength() - 1), builder.getDir());
			} else {
				calculateLanes(sx, sy, tx, ty);
				for (int i = 0; i < lanes.size() / 4; i++) {
					int lsx = lanes.get(4 * i);
					int lsy = lanes.get(4 * i + 1);
					int ltx = lanes.get(4 * i + 2);
					int lty = lanes.get(4 * i + 3);
					// Middle lane
					boolean midLane = i == lanes.size() / 4 - 1 && lanes.size() / 4 % 2 == 1;
					if (midLane && !decorations.isEmpty()) {
						// Lanes are axis-aligned, so the length is the inclusive span along the
						// changing axis.
						int length = (lsy == lty ? Math.abs(ltx - lsx) : Math.abs(lty - lsy)) + 1;
						int dir = Direction.fromDifferential(ltx - lsx, lty - lsy);
						builder.setDraft(draft);
						builder.setLine(lsx, lsy, ltx, lty);
						setBuilderMode(i);
						// The result is ignored; the loop below reads relative levels from the
						// builder after this call.
						builder.isBuildable();
						for (int j = 0; j < length; j++) {
							// Decorations go only on ground-level tiles and cycle through the
							// list. With 3 decorations, tile j = 4 uses decoration 1 and frame 4
							// modulo its frame count.
							if (builder.getRelativeLevel(j) == LEVEL_GROUND) {
								int lx = lsx + j * Direction.differenceX(dir);
								int ly = lsy + j * Direction.differenceY(dir);
								BuildingDraft decoration = decorations.get(j % decorations.size());
								if (decoration.zone.rci)
									modifier.markZone(decoration.zone, lx, ly);
								if (modifier.isBuildable(decoration, lx, ly))
									modifier.build(decoration, lx, ly, j % decoration.frames.length);
							}
						}
					} else if (midLane && !decorationRoads.isEmpty()) {
						builder.setDraft(decorationRoads.get(0));
						builder.setLine(lsx, lsy, ltx, lty);
						setBuilderMode(i);
						builder.build();
						setTrafficLights(lsx, lsy, builder);
						addCandidate(lsx, lsy, builder.getRelativeLevel(0), Direction.opposite(builder.getDir()));
						addCandidate(ltx, lty, builder.getRelativeLevel(builder.getLength() - 1), builder.getDir());
					} else if (midLane) {
						// Nothing
					} else {
						// For roads that forbid crossings, existing roads along the lane are
						// adjusted and the lane may be shortened before it is built.
						if (!draft.allowCrossing) {
							int dir = Direction.fromDifferential(ltx - lsx, lty - lsy);
							int align = Direction.axis(dir);
							int dx = Direction.differenceX(dir);
							int dy = Direction.differenceY(dir);
							// The forbidden side is the lane direction turned counter-clockwise,
							// mirrored for left-side traffic.
							int forbiddenDir = Direction.turnCCW(dir);
							if (Settings.leftSideTraffic)
								forbiddenDir = Direction.opposite(forbiddenDir);
							// One of the two differences is zero for an axis-aligned lane, so
							// their sum's absolute value plus one is the tile count.
							int length = Math.abs(ltx - lsx + lty - lsy) + 1;
							
							// Clean up some road border situations
							int x = lsx;
							int y = lsy;
							builder.setDraft(draft);
							builder.setLine(lsx, lsy, ltx, lty);
							setBuilderMode(i);
							builder.isBuildable();
							for (int j = 0; j < length; j++) {
								Road road = city.getTile(x, y).getRoad(builder.getRelativeLevel(j));
								
								// Remove forbidden alignment
								if (j > 0 && j < length - 1 && road != null)
									road.alignTo(road.getAlign() & ~forbiddenDir);
								
								// Move start a bit to the end if collision
								if (j == lineWidth - 1
										&& j < length - lineWidth + 1
										&& road != null
										&& Direction.countDirections(Direction.union(align, road.getAlign())) > 2) {
									lsx += dx * (lineWidth - 1);
									lsy += dy * (lineWidth - 1);
								}
								// The same check at the other end pulls the end back; the j bounds
								// keep the two trims from overlapping on short lanes.
								if (j == length - lineWidth
										&& j > lineWidth - 1
										&& road != null
										&& Direction.countDirections(Direction.union(align, road.getAlign())) > 2) {
									ltx -= dx * (lineWidth - 1);
									lty -= dy * (lineWidth - 1);
								}
								
								x += dx;
								y += dy;
							}
						}
						
						// Rebuilt with the possibly trimmed start and end coordinates.
						builder.setDraft(draft);
						builder.setLine(lsx, lsy, ltx, lty);
						setBuilderMode(i);
						builder.build();
						setTrafficLights(lsx, lsy, builder);
						addCandidate(lsx, lsy, builder.getRelativeLevel(0), Direction.opposite(builder.getDir()));
						addCandidate(ltx, lty, builder.getRelativeLevel(builder.getLength() - 1), builder.getDir());
					}
				}
			}
			playSound(Resources.SOUND_BUILD, tx, ty);
			issueMovement();
			// The connection question is asked only after every lane is built, so it covers all
			// border ends at once.
			if (!connectionCandidates.isEmpty())
				askForConnection();
		}
	}
	
	private void setTrafficLights(int sx, int sy, RoadBuilder roadBuilder) {
		// The walk starts at (sx, sy) along the builder direction, so callers pass the start they
		// just gave to setLine.
		int dir = roadBuilder.getDir();
		int dx = Direction.differenceX(dir);
		int dy = Direction.differenceY(dir);
		int length = roadBuilder.getLength();
		for (int j = 0; j < length; j++) {
			int x = sx + j * dx;
			int y = sy + j * dy;
			Road road = city.getTile(x, y).getRoad(roadBuilder.getRelativeLevel(j));
			if (road != null && road.shouldHaveTrafficLights())
				road.setTrafficLights(Settings.autoTrafficLights);
		}
	}
	
	private void addCandidate(int x, int y, int level, int dir) {
		// Border
		if (x == 0 || y == 0 || x == city.getWidth() - 1 || y == city.getHeight() - 1) {
			int nx = x + Direction.differenceX(dir);
			int ny = y + Direction.differenceY(dir);
			if (!city.isValid(nx, ny)) {
				Tile tile = city.getTile(x, y);
				Road road = tile.getRoad(level);
				// The road must be flat, connectable and not already connected in that direction.
				if (road != null && road.dLevel == 0 && !Direction.isIn(dir, road.getConnectionDir()) && road.draft.connectable) {
					ConnectionCandidate cc = new ConnectionCandidate();
					cc.road = road;
					cc.dir = dir;
					connectionCandidates.add(cc);
				}
			}
		}
	}
	
	public void drawBuildingMarker(int x, int y, Tile tile, Drawer d) {
		super.drawBuildingMarker(x, y, tile, d);
		Building building = tile.building;
		// In underground view, buildings tagged metro get the metro marker drawn on top.
		if (building != null && drawUndergroundRoad && building.getDraft().getMetaTag("metro") != null) {
			d.engine.setTransparency(255);
			d.engine.setColor(Colors.WHITE);
			d.draw(Resources.IMAGE_WORLD, (building.getWidth() - 1) * 16,
					-building.getMaxTerrainLevel() * 12, METRO_MARKER.frames[0]);
		}
	}

	private void askForConnection() {
		if (questionListener != null) {
			// On yes, each candidate gets its outward connection. The no answer does nothing.
			questionListener.ask(Resources.ICON_CITY, 459, 17, new Runnable() {
				@Override
				public void run() {
					for (ConnectionCandidate cc : connectionCandidates) {
						// The road is taken out of the city's road collection before setConnection
						// and put back afterwards.
						city.getRoads().remove(cc.road);
						
						cc.road.setConnection(cc.dir);
						if (cc.road.shouldHaveTrafficLights())
							cc.road.setTrafficLights(Settings.autoTrafficLights);
						
						city.getRoads().add(cc.road);
					}
				}
			}, new Runnable() {
				@Override
				public void run() {
				}
			});
		}
	}

	public void drawOnTop(int x, int y, Tile t, Drawer d) {
		// Only mode 1, with a start tile chosen, draws markers here.
		switch (mode) {
		case 1:
			if (selectedX == x && selectedY == y) {
				drawTileOverlayFrame(d, t, Resources.FRAME_TOOLMARK + 16);
				// A non-zero start level also shows a faint marker at the height where the drag
				// began.
				if (startLevel != 0) {
					Engine engine = d.engine;
					engine.setTransparency(50);
					d.draw(Resources.IMAGE_WORLD, 0f, -12 * (startLevel + d.baseTerrainHeight), Resources.FRAME_TOOLMARK + 16);
					engine.setTransparency(255);
				}
			} else if (isValid(selectedX, selectedY, x, y) || notBuildableBecauseOfPrice) {
				// Chebyshev distance from the start: from (2,3) to (6,4) it is max(4, 1) = 4.
				int dist = Math.max(Math.abs(selectedX - x), Math.abs(selectedY - y));
				// The frame offset differs when only money blocks the build.
				drawOverlay(d, t, x, y, Resources.FRAME_TOOLMARK + 16 + (notBuildableBecauseOfPrice ? 10 : 1), dist);
			} else {
				int roadWidth = getRoadWidth();
				int dx = x - selectedX;
				int dy = y - selectedY;
				boolean isLine = Math.min(Math.abs(dx), Math.abs(dy)) == 0;
				int absoluteStartLevel = city.getTile(selectedX, selectedY).ground.getBaseTerrainHeight() + startLevel;
				int absoluteCurrentLevel = city.getTile(x, y).ground.getBaseTerrainHeight() + currentLevel;
				if (roadWidth == 1 && isLine && startLevel != currentLevel) {
					int dir = Direction.rotateCW(Direction.fromDifferential(dx, dy), d.rotation);
					if (currentLevel < startLevel)
						dir = Direction.opposite(dir);
					int dLevel = absoluteCurrentLevel - absoluteStartLevel;
					int dUnitLevel = dLevel / Math.max(Math.abs(dLevel), 1);
				} else if (roadWidth > 1 && isLine) {
					drawOverlay(d, t, x, y, Resources.FRAME_TOOLMARK + 16 + 10, -1);
				}
			}
			break;
		}
	}
	
	@Override
	protected void cancel(int sx, int sy, int tx, int ty) {
		super.cancel(sx, sy, tx, ty);
		// Dropping the drag also undoes level changes made during it.
		currentLevel = startLevel;
	}
	
	@Override
	public void drawBefore(Engine engine) {
		super.drawBefore(engine);
		// A road below ground switches the view to underground drawing.
		drawUndergroundRoad = currentLevel < 0;
		drawUnderground = drawUndergroundRoad;
	}

	public void drawRoad(int x, int y, Tile tile, Drawer d, int level) {
		// The level being edited is drawn fully opaque.
		if (level == currentLevel)
			d.engine.setTransparency(255);
		boolean shading = d.useShading;
		d.useShading = false;
		
		Road r = tile.getRoad(level);
		
		if (r == null)
			return;
		r.draw(d, tile.ground.isWater());
		traffic.drawRoad(x, y, r, d);
		r.drawForeground(d);
		
		RoadDraft draft = r.draft;
		// Flat one-way roads get a direction arrow picked from the road frame and the view
		// rotation, modulo 4.
		if (draft.oneWay && r.dLevel == 0)
			d.draw(Resources.IMAGE_WORLD, 0f, -r.level * draft.bridgeHeight,
					Resources.FRAME_TOOLMARK + 28 + (r.getFrame() / 16 + 4 - d.rotation) % 4);
		
		switch (mode) {
		case 0:
			// In mode 0 each road shows its own alignment, rotated to match the view.
			drawTileOverlayFrame(d, tile, Resources.FRAME_TOOLMARK + Direction.rotateCW(r.getAlign(), d.rotation));
			break;
		case 1:
			if (x == selectedX && y == selectedY)
				drawTileOverlayFrame(d, tile, Resources.FRAME_TOOLMARK + 16);
			else if (!isValid(selectedX, selectedY, x, y) && !notBuildableBecauseOfPrice)
				drawTileOverlayFrame(d, tile, Resources.FRAME_TOOLMARK + 16 + 4);
			else {
				Engine engine = d.engine;
				// A checkerboard by tile parity: (3,4) sums to 7 and is drawn light gray.
				engine.setColor((x + y) % 2 == 0 ? Colors.WHITE : Colors.LIGHT_GRAY);
				drawTileOverlayFrame(d, tile, Resources.FRAME_TOOLMARK + 16 + 3);
				engine.setColor(Colors.WHITE);
			}
			break;
		}
		d.useShading = shading;
	}

	@Override
	protected boolean isValid(int x, int y) {
		// Checks a single tile, used before a start point exists.
		notBuildableBecauseOfPrice = false;
		RoadBuilder builder = this.modifier.getRoadBuilder();
		builder.setDraft(draft);
		builder.setLine(x, y, x, y);
		// Setting startLevel to currentLevel means setBuilderMode sees no ramp for this single
		// tile.
		startLevel = currentLevel;
		setBuilderMode(0);
		if (!builder.isBuildable())
			return false;
		else {
			// The money price is stored in the field as it is checked.
			notBuildableBecauseOfPrice = !getBudget().canSpend(price = (int)builder.getPrice());
			return !notBuildableBecauseOfPrice;
		}
	}
	
	@Override
	public void onClick (int x, int y, Tile t, float px, float py, int mx, int my) {
		resetCalculation();
		int oldMode = mode;
		super.onClick(x, y, t, px, py, mx, my);
		// startLevel is fixed only on the transition into mode 1, so later level changes become
		// ramps.
		if (oldMode == 0 && mode == 1)
			startLevel = currentLevel;
	}
	
	private void resetCalculation () {
		tileToPrice.clear();
		calculatedPos = -1;
	}
	
	@Override
	protected boolean isValid (int sx, int sy, int tx, int ty) {
		// Both counters start from zero because a cache hit returns without recounting them.
		tunnelTiles = 0;
		notBuildableBecauseOfPrice = false;
		if (!super.isValid(sx, sy, tx, ty))
			return false;
		
		int origin = PackedInt.pack(sx, sy);
		int key = PackedInt.pack(tx, ty);
		int width = getRoadWidth();
		
		// A level change needs the level difference plus two tiles: from level 0 to 2 the line
		// must be at least 4 tiles.
		int minLength = Math.abs(startLevel - currentLevel);
		if (minLength > 0)
			minLength += 2;
		// The cache is valid for one origin only; a new origin clears it.
		if (calculatedPos != origin) {
			calculatedPos = origin;
			tileToPrice.clear();
		}
		int price = tileToPrice.get(key, -2);
		// A hit only rechecks affordability against the cached price. The price, diamondPrice and
		// tunnelTiles fields are refreshed only on a miss.
		if (price != -2) {
			if (price < 0)
				return false;
			notBuildableBecauseOfPrice = !getBudget().canSpend(price);
			return !notBuildableBecauseOfPrice;
		} else {

			RoadBuilder builder = modifier.getRoadBuilder();
			builder.setDraft(draft);
			price = 0;
			diamondPrice = 0;
			
			if (draft.buildZone) {
				zoneBuilder.setZone(draft.zone);
				zoneBuilder.setArea(sx, sy, tx, ty);
				if (zoneBuilder.isBuildable())
					price += zoneBuilder.getPrice();
				else
					return false;
			}
			
			if (width == 1) {
				builder.setLine(sx, sy, tx, ty);
				setBuilderMode(0);
				if (!builder.isBuildable() || builder.getLength() < minLength) {
					tileToPrice.put(key, -1);
					return false;
				}
				price += (int) builder.getPrice();
				diamondPrice += builder.getDiamondPrice();
				for (int j = 0; j < builder.getLength(); j++) {
					if (builder.getRelativeLevel(j) < 0)
						tunnelTiles++;
				}
			} else {
				calculateLanes(sx, sy, tx, ty);
				if (lanes.isEmpty()) {
					
				} else {
					for (int i = 0; i < lanes.size() / 4; i++) {
						int lsx = lanes.get(4 * i);
						int lsy = lanes.get(4 * i + 1);
						int ltx = lanes.get(4 * i + 2);
						int lty = lanes.get(4 * i + 3);
						boolean midLane = i == lanes.size() / 4 - 1 && lanes.size() / 4 % 2 == 1;
						// A decorated middle lane is neither checked nor priced.
						if (midLane && !decorations.isEmpty()) {
							// Nothing to check
						} else {
							builder.setLine(lsx, lsy, ltx, lty);
							setBuilderMode(i);
							if (!builder.isBuildable() || builder.getLength() < minLength) {
								tileToPrice.put(key, -1);
								return false;
							}
							price += builder.getPrice();
							diamondPrice += builder.getDiamondPrice();
							for (int j = 0; j < builder.getLength(); j++) {
								if (builder.getRelativeLevel(j) < 0)
									tunnelTiles++;
							}
						}
					}
				}
			}
			// Tunnels are capped to those that diamonds pay for, then free tunnels are deducted.
			// With tunnelDiamondPrice 5, diamondPrice 12, 4 tunnel tiles and 1 free tunnel:
			// tunnelTiles = min(4, 2) = 2, and diamondPrice = 12 - 5 = 7.
			if (draft.tunnelDiamondPrice > 0 && tunnelTiles > 0 && diamondPrice > 0) {
				tunnelTiles = Math.min(tunnelTiles, diamondPrice / draft.tunnelDiamondPrice);
				diamondPrice -= Math.min(tunnelTiles, GameHandler.getInstance().getFreeTunnels()) * draft.tunnelDiamondPrice;
			}
			diamondPrice = Math.max(diamondPrice, 0);
			// Only the money price is cached; diamonds are recomputed on each miss.
			tileToPrice.put(key, price);
			
			DefaultBudget budget = getBudget();
			this.price = price;
			notBuildableBecauseOfPrice = !budget.canSpend(price);
			return !notBuildableBecauseOfPrice;
		}
	}
	
	private void calculateLanes(int sx, int sy, int tx, int ty) {
		lanes.clear();
		int dx = tx - sx;
		int dy = ty - sy;
		int adx = Math.abs(dx);
		int ady = Math.abs(dy);
		int width = getRoadWidth();
		// Lanes exist only for a rectangle exactly width tiles across and longer than that;
		// otherwise the list stays empty.
		if (Math.min(adx, ady) == width - 1 && Math.max(adx, ady) > width - 1) {
			int minX = Math.min(sx, tx);
			int minY = Math.min(sy, ty);
			int maxX = Math.max(sx, tx);
			int maxY = Math.max(sy, ty);
			if (adx > ady) {
				// Each pass adds a lane along one edge row and a reverse lane along the opposite
				// edge row, moving inwards. Width 2 from (0,0) to (5,1) gives (0,0)→(5,0) and
				// (5,1)→(0,1).
				for (int i = 0; i < width / 2; i++) {
					lanes.add(minX);
					lanes.add(minY + i);
					lanes.add(maxX);
					lanes.add(minY + i);
					lanes.add(maxX);
					lanes.add(maxY - i);
					lanes.add(minX);
					lanes.add(maxY - i);
				}
				if (width % 2 == 1) {
					lanes.add(minX);
					lanes.add(minY + width / 2);
					lanes.add(maxX);
					lanes.add(minY + width / 2);
				}
				invertedLanes = minX != sx;
			} else {
				// Vertical roads pair a downward lane at column maxX - i with an upward lane at
				// column minX + i.
				for (int i = 0; i < width / 2; i++) {
					lanes.add(maxX - i);
					lanes.add(minY);
					lanes.add(maxX - i);
					lanes.add(maxY);
					lanes.add(minX + i);
					lanes.add(maxY);
					lanes.add(minX + i);
					lanes.add(minY);
				}
				if (width % 2 == 1) {
					lanes.add(minX + width / 2);
					lanes.add(minY);
					lanes.add(minX + width / 2);
					lanes.add(maxY);
				}
				invertedLanes = minY != sy;
			}
			if (width > 1 && Settings.leftSideTraffic && !lanes.isEmpty()) {
				int x, y;
				// Left-side traffic swaps start and end of the paired lanes only; the middle lane
				// keeps its direction.
				for (int i = 0; i < 2 * (width / 2) && i < lanes.size() / 4; i++) {
					x = lanes.get(4 * i);
					y = lanes.get(4 * i + 1);
					lanes.set(4 * i, lanes.get(4 * i + 2));
					lanes.set(4 * i + 1, lanes.get(4 * i + 3));
					lanes.set(4 * i + 2, x);
					lanes.set(4 * i + 3, y);
				}
			}
		}
	}

	@Override
	public int getIcon() {
		return Resources.ICON_BUS_TRANSPORT;
	}

	@Override
	public String getName() {
		DraftLocalizer localizer = new DraftLocalizer(city);
		// The level is shown in the name only when the draft allows more than one level.
		if (draft.minLevel == draft.maxLevel)
			return localizer.getTitle(draft);
		return localizer.getTitle(draft) + ", " + currentLevel;
	}

	/**
	 * A border road end and the outward direction it may be connected to.
	 */
	private static class ConnectionCandidate {
		Road road;
		int dir;
	}
}
