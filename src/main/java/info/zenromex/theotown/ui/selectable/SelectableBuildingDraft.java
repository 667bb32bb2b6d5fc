/*
 * Represents one building draft in a selection list: it reports the draft's prices and resource
 * needs, turns a selection into an applied build tool, and draws a preview image. The constructor
 * computes a bounding box over the base frame, its animation spot frames and any composition
 * footprint, and the preview size and drawing offsets rely on it. The field currentFrame is the
 * shared state: nextFrame, prevFrame and randomFrame change it, select hands it to the tool
 * resolver when frames are selectable, and drawPreview uses it both as the drawn frame and to
 * derive the rotation of a composition.
 */
package info.zenromex.theotown.ui.selectable;

import info.zenromex.theotown.GameHandler;
import info.zenromex.theotown.components.DefaultBudget;
import info.zenromex.theotown.components.DefaultDate;
import info.zenromex.theotown.draft.AnimationSpot;
import info.zenromex.theotown.draft.BuildingDraft;
import info.zenromex.theotown.draft.Composition;
import info.zenromex.theotown.map.City;
import info.zenromex.theotown.map.Direction;
import info.zenromex.theotown.map.objects.Building;
import info.zenromex.theotown.resources.Resources;
import info.zenromex.theotown.resources.Settings;
import info.zenromex.theotown.tools.BuildTool;
import info.zenromex.theotown.tools.BuildingTool;
import info.zenromex.theotown.tools.FindBuildingTool;
import info.zenromex.theotown.tools.PostponedCharger;
import info.zenromex.theotown.tools.ToolResolver;
import info.zenromex.theotown.ui.BuyOrVideoDialog;
import info.zenromex.theotown.ui.IconButton;
import info.zenromex.theotown.util.StringFormatter;

import io.fenvatix.stapel2d.drawing.Colors;
import io.fenvatix.stapel2d.drawing.Engine;
import io.fenvatix.stapel2d.drawing.Image;
import io.fenvatix.stapel2d.gui.Master;
import io.fenvatix.stapel2d.gui.Panel;
import io.fenvatix.stapel2d.util.Getter;

import java.util.List;

public class SelectableBuildingDraft extends SelectableDraft {
	
	protected BuildingDraft draft;
	/**
	 * minX to maxY hold the preview bounding box in unscaled image units, relative to the top-left
	 * of the draft's first frame; currentFrame indexes draft.frames.
	 */
	protected int minX, minY, maxX, maxY, currentFrame;
	protected DefaultBudget budget;
	
	public SelectableBuildingDraft(City city, BuildingDraft draft){
		super(city);
		this.draft = draft;
		currentFrame = 0;
		// The city's component at index 0 is cast to DefaultBudget, so a component of another type
		// there throws ClassCastException at construction.
		budget = (DefaultBudget)city.getComponent(0);
		// The box is computed once here, so it reflects the draft as it was when this entry was
		// built.
		calculateBB();
	}
	
	@Override
	public void build(Panel panel){
		super.build(panel);
		if (Settings.useToolbarBuildtool){
			// Caches the translated label and formats it only when the building count changes;
			// starting lastCtr at -1 forces formatting on the first call, since a list size is
			// never negative.
			final Getter<String> cmdText = new Getter<String>() {
				String lastResult;
				int lastCtr = -1;
				
				@Override
				public String get() {
					int ctr = city.getBuildings().getBuildingsOfDraft(draft).size();
					if (ctr != lastCtr){
						lastCtr = ctr;
						return lastResult = StringFormatter.format(city.getTranslator().translate(675), ctr);
					}
					return lastResult;
				}
				
			};
			new IconButton(Resources.ICON_EYE, cmdText.get(), 0, 0, 0, line.getClientHeight(), line.getFirstPart()){
				protected void onUpdate(){
					super.onUpdate();
					// Refreshing on every update keeps the count in the label current as buildings
					// are added or removed, and the getter makes this cheap when nothing changed.
					setText(cmdText.get());
				}
				
				@Override
				public boolean isVisible() {
					// Hidden whenever the city holds no building of this draft, so the button is
					// not shown when there is nothing to find.
					return city.getBuildings().getBuildingsOfDraft(draft).size() > 0;
				};
				
				protected void onClick(){
					super.onClick();
					// The selection callback runs before the find tool is applied.
					if (onSelect != null)
						onSelect.run();
					
					FindBuildingTool tool = new FindBuildingTool(city, draft);
					city.applyComponent(tool);
				}
			};
		}
	}
	
	/**
	 * Starts from the first frame's own rectangle and widens it by every frame of every animation
	 * spot, each placed at the base handle plus the spot offset minus that frame's handle.
	 * Example: base handle (10, 20), spot at (5, -30), spot frame handle (4, 4) and size 8x8 give
	 * minY = min(0, 20 - 30 - 4) = -14 and maxX = max(width, 10 + 5 - 4 + 8 = 19).
	 */
	private void calculateBB(){
		Image img = Resources.IMAGE_WORLD;
		int frame = draft.frames[0];
		int handleX = Math.round(img.getHandleX(frame));
		int handleY = Math.round(img.getHandleY(frame));
		minX = 0;
		minY = 0;
		maxX = Math.round(img.getWidth(frame));
		maxY = Math.round(img.getHeight(frame));
		if (draft.animationSpots != null){
			for(AnimationSpot spot : draft.animationSpots){
				int[] frames = spot.draft.frames;
				for (int i = 0; i < frames.length; ++i){
					minX = Math.min(minX, handleX + spot.x + Math.round(-img.getHandleX(frames[i])));
					minY = Math.min(minY, handleY + spot.y + Math.round(-img.getHandleY(frames[i])));
					maxX = Math.max(maxX, handleX + spot.x + Math.round(-img.getHandleX(frames[i]) + img.getWidth(frames[i])));
					maxY = Math.max(maxY, handleY + spot.y + Math.round(-img.getHandleY(frames[i]) + img.getHeight(frames[i])));
				}
			}
		}
		
		// A composition widens the box to its footprint: width 2 and height 3 give maxX at least
		// (2 + 3) * 32 / 2 = 80, maxY at least 40 and minY at most -40.
		if (draft.composition != null){
			maxX = Math.max(maxX, (draft.width + draft.height) * 32 / 2);
			maxY = Math.max(maxY, (draft.width + draft.height) * 16 / 2);
			minY = Math.min(minY, -(draft.width + draft.height) * 16 / 2);
		}
	}
	
	@Override
	public long getPrice(){
		// Price of a single unit as computed by the budget for this draft.
		return budget.getPrice(draft, 1);
	}
	
	@Override
	public int getDiamondPrice(){
		// A positive diamond price drops to 0 once the draft counts as bought in the feature for
		// this city; otherwise the draft's own value is returned unchanged.
		if (draft.diamondPrice > 0 && draft.isBoughtInFeature(city))
			return 0;
		return draft.diamondPrice;
	}
	
	@Override
	public boolean chargeDiamondsImmediately(){
		// Returning false makes select attach a postponed charger instead of charging at selection
		// time.
		return false;
	}
	
	@Override
	public long getMonthlyPrice(){
		return draft.monthlyPrice;
	}
	
	@Override
	public int getWater(){
		return draft.water;
	}
	
	@Override
	public int getPower(){
		return draft.power;
	}
	
	@Override
	public int getUpgrades(){
		// Counts upgrades only when the draft reports having them, else 0.
		return draft.hasUpgrades() ? draft.upgrades.size() : 0;
	}
	
	@Override
	public BuildingDraft getDraft(){
		return draft;
	}
	
	@Override
	public int getMaxCount(){
		return draft.maxCount;
	}
	
	@Override
	public int getActualCount(){
		return city.getBuildings().getBuildingsOfDraft(draft).size();
	}
	
	@Override
	public void select(){
		super.select();
		
		BuildTool tool;
		// With selectable frames the tool is resolved for the frame the user picked; otherwise the
		// resolver works from the draft alone.
		if (hasFrames())
			tool = new ToolResolver(city).resolve(draft, currentFrame);
		else
			tool = new ToolResolver(city).resolve(draft);
		
		if (tool instanceof BuildingTool){
			// Only a BuildingTool for a draft with a positive diamond price gets the charger;
			// every other tool is applied unchanged below.
			if (getDiamondPrice() > 0 && !chargeDiamondsImmediately()){
				final BuildingTool buildingTool = (BuildingTool) tool;
				
				PostponedCharger pc = new PostponedCharger() {
					
					@Override
					public boolean canBeBuilt() {
						// Evaluated when the tool asks, so it compares against the diamond balance
						// at that moment rather than at selection.
						return GameHandler.getInstance().getDiamonds() >= getDiamondPrice();
					}

					@Override
					public void charge(final Getter<Building> buildProcess) {
						// Shows a buy dialog whose callback runs the deferred build, marks a
						// returned building as paid with diamonds, and when the build yields null
						// calls earnDiamonds with the same price.
						BuyOrVideoDialog popup = new BuyOrVideoDialog(Resources.ICON_BUILD, context.translate(1392), context.translate(1321),
								(Master) cmdBuild.getAbsoluteParent(), getDiamondPrice(), new Runnable() {
							
							@Override
							public void run() {
								Building building = buildProcess.get();
								if (building != null)
									building.setSpentDiamondsOn(true);
								else
									GameHandler.getInstance().earnDiamonds(getDiamondPrice(), false);
							}
						}, null, context, draft.id, null);
						popup.setVisible(true);
					}
					
				};
				
				buildingTool.setPostponedCharger(pc);
			}
		}
		// The tool is applied in every case, with or without a charger.
		city.applyComponent(tool);
	}
	
	@Override
	public int getPreviewWidth(){
		// Drafts with preview frames use the superclass size; the rest use the bounding box, e.g.
		// minX -14 and maxX 80 give a width of 94.
		if (draft.previewFrames != null)
			return super.getPreviewWidth();
		return maxX - minX;
	}
	
	@Override
	public int getPreviewHeight(){
		if (draft.previewFrames != null)
			return super.getPreviewHeight();
		return maxY - minY;
	}
	
	@Override
	public void drawPreview(Engine engine, int x, int y){
		if (draft.previewFrames != null){
			super.drawPreview(engine, x, y);
			return;
		}
		
		// A draft with a positive diamond price is never drawn locked, even if its requirement is
		// unmet.
		boolean locked = draft.hasRequirement() && !draft.isUnlocked() && getDiamondPrice() == 0;
		
		Image img = Resources.IMAGE_WORLD;
		// One animation step per 200 units of animation time, clamped at 0; locked or unselectable
		// entries freeze at step 0.
		int time = Math.max(((DefaultDate)city.getComponent(1)).getAnimationTime() / 200, 0);
		if (locked || !isSelectable())
			time = 0;
		
		int frame = draft.frames[currentFrame];
		// Animated drafts cycle frames by time instead of using currentFrame: with 3 frames, step
		// 7 shows frame 7 % 3 = 1.
		if (draft.animation)
			frame = draft.frames[time % draft.frames.length];
		float scale = engine.getScaleX();
		// Subtracting minX and minY shifts the image so the bounding box's top-left lands at (x,
		// y), then the offset is multiplied by the engine's scale.
		int handleX = Math.round(scale * (img.getHandleX(frame) - minX));
		int handleY = Math.round(scale * (img.getHandleY(frame) - minY));
		
		// The prior transparency is saved and restored after drawing, since the locked look
		// changes it.
		int trans = engine.getTransparency();
		if (locked){
			engine.setTransparency(50);
			engine.setColor(Colors.DARK_GRAY);
		}
		
		if (draft.composition == null)
			drawBuilding(x, y, handleX, handleY, draft, currentFrame, engine, time);
		else{
			// Maps the chosen frame to a composition rotation: frame 0 gives 0, frame 1 gives 3,
			// frame 3 gives 1.
			int rotation = (4 - currentFrame) % 4;
			int[] xy = draft.composition.listXY(rotation);
			
			// listXY returns flat x, y pairs, so the loop steps by two.
			for (int i = 0; i < xy.length; i += 2){
				int dx = xy[i];
				int dy = xy[i + 1];
				
				int vx = draft.composition.toVisualX(dx, dy, rotation);
				int vy = draft.composition.toVisualY(dx, dy, rotation);
				Composition.Building b = draft.composition.getBuilding(dx, dy);
				
				if (b != null){
					// Only tiles that pass the pivot test draw their building; rotation-aware
					// drafts shift their frame with the view, e.g. currentFrame 1, b.frame 2 and 4
					// frames give frame 3.
					if (Building.isPivot(dx, dy, rotation, b.draft, 0, b.x, b.y, 0, 0))
						drawBuilding(x + (int)Math.floor(scale * (vx + vy) * 32 / 2),
								y + (int)Math.floor(scale * (vx - vy) * 16 / 2), 
								handleX, handleY, b.draft, b.draft.rotationAware ? (currentFrame % 4 + b.frame) % b.draft.frames.length : b.frame, engine, time);
				}else{
					if (draft.composition.hasRoad(dx, dy)){
						int minLevel = draft.composition.getMinRoadLevel(dx, dy);
						int maxLevel = draft.composition.getMaxRoadLevel(dx, dy);
						
						// Road levels are drawn from lowest to highest, each raised by 12 scaled
						// units per level; empty levels are skipped.
						for (int level = minLevel; level <= maxLevel; ++level){
							Composition.Road road = draft.composition.getRoad(dx, dy, level);
							if (road == null)
								continue;
							
							int upDir = draft.composition.getRoadUpDir(dx, dy, level);
							
							// Flat roads use the alignment frame rotated with the composition;
							// roads going up or down use a bridge frame instead.
							if (upDir == 0){
								int align = draft.composition.getRoadAlignment(dx, dy);
								align = Direction.rotateCW(align, rotation);
								engine.drawImage(img, x + scale * (vx + vy) * 32 / 2 + handleX,
										y + scale * (vx - vy) * 16 / 2 + handleY - scale * level * 12, road.draft.frames[align]);
								
								Composition.RoadDecoration d = draft.composition.getRoadDecoration(dx, dy);
								if (d != null)
									drawAnimationSpots(d.draft.animationSpots, d.draft.animationSpotIndices,
											d.draft.animationFGSpots, d.draft.animationFGSpotIndices,
											x + (int)Math.floor(scale * (vx + vy) * 32 / 2),
											y + (int)Math.floor(scale * ((vx - vy) * 16 / 2 - level * 12)), 
											handleX, handleY, engine, time, align, false);
							}else{
								// The slope direction is the road's direction when going up and
								// its opposite when going down, then rotated with the composition.
								int dLevel = upDir > 0 ? road.dir : upDir < 0 ? Direction.opposite(road.dir) : 0;
								int rotatedFrame = Direction.rotateCW(dLevel, rotation);
								
								int f = road.draft.bridgeFrames[Direction.toIndex(rotatedFrame)];
								
								// At ground level with 16 or more frames per bridge, an extra
								// frame 12 places further on is drawn first, beneath the ramp.
								if (level == 0 && road.draft.framesPerBridge >= 16){
									int bf = road.draft.bridgeFrames[Direction.toIndex(rotatedFrame) + 12];
									engine.drawImage(img, x + scale * (vx + vy) * 32 / 2 + handleX,
											y + scale * (vx - vy) * 16 / 2 + handleY - scale * level * 12, bf); // bridge
								}
								
								engine.drawImage(img, x + scale * (vx + vy) * 32 / 2 + handleX,
										y + scale * (vx - vy) * 16 / 2 + handleY - scale * level * 12, f); // bridge
							}
						}
					}
					
					// Trees are drawn on any tile without a building, after its roads, using the
					// first frame of the block of framesPerTree frames picked by tree.frame.
					Composition.Tree tree = draft.composition.getTree(dx, dy);
					if (tree != null)
						engine.drawImage(img, x + scale * (vx + vy) * 32 / 2 + handleX,
								y + scale * (vx - vy) * 16 / 2 + handleY, tree.draft.frames[tree.frame * tree.draft.framesPerTree]);
				}
			}
		}
		
		if (locked){
			// The lock overlay covers the whole preview box while the dimmed transparency is still
			// active.
			drawLock(engine, x, y, getPreviewWidth(), getPreviewHeight());
		}
		engine.setTransparency(trans);
	}
	
	/**
	 * Draws frame cf at the handle offset, then the draft's animation spots for frame 0 with the
	 * draft's own rotation awareness.
	 */
	private void drawBuilding(int x, int y, int handleX, int handleY, BuildingDraft draft, int cf, Engine engine, int time){
		Image img = Resources.IMAGE_WORLD;
		
		engine.drawImage(img, x + handleX,
				y + handleY, draft.frames[cf]);
		
		drawAnimationSpots(draft.animationSpots, draft.animationSpotIndices, draft.animationFGSpots, draft.animationFGSpotIndices, x, y, handleX, handleY, engine, time, 0, draft.rotationAware);
	}
	
	/**
	 * Draws background spots, then foreground spots, so foreground ones end on top. With an index
	 * table only the spots listed for the given frame are visited, otherwise all of them; in both
	 * cases spots not targeted at that frame and light-switching spots are skipped.
	 */
	private void drawAnimationSpots(List<AnimationSpot> animationSpots, int[][] animationSpotIndices,
			List<AnimationSpot> animationFGSpots, int[][] animationFGSpotIndices,
			int x, int y,
			int handleX, int handleY, Engine engine, int time, int frame, boolean rotationAware){
		Image img = Resources.IMAGE_WORLD;
		
		if (animationSpots != null){
			if (animationSpotIndices == null){
				for (int i = 0; i < animationSpots.size(); ++i){
					AnimationSpot spot = animationSpots.get(i);
					if (spot.isTargeted(frame))
						if (!spot.draft.lightSwitching)
							drawAnimationSpot(img, x, y, handleX, handleY, spot, engine, time, rotationAware);
				}
			}else{
				// The index table must have an entry for frame, otherwise this throws
				// ArrayIndexOutOfBoundsException.
				int indices[] = animationSpotIndices[frame];
				for (int i = 0; i < indices.length; ++i){
					AnimationSpot spot = animationSpots.get(indices[i]);
					if (spot.isTargeted(frame))
						if (!spot.draft.lightSwitching)
					drawAnimationSpot(img, x, y, handleX, handleY, spot, engine, time, rotationAware);
				}
			}
		}
		
		if (animationFGSpots != null){
			if (animationFGSpotIndices == null){
				for (int i = 0; i < animationFGSpots.size(); ++i){
					AnimationSpot spot = animationFGSpots.get(i);
					if (spot.isTargeted(frame))
						if (!spot.draft.lightSwitching)
					drawAnimationSpot(img, x, y, handleX, handleY, spot, engine, time, rotationAware);
				}
			}else{
				int indices[] = animationFGSpotIndices[frame];
				for (int i = 0; i < indices.length; ++i){
					AnimationSpot spot = animationFGSpots.get(indices[i]);
					if (spot.isTargeted(frame))
						if (!spot.draft.lightSwitching)
							drawAnimationSpot(img, x, y, handleX, handleY, spot, engine, time, rotationAware);
				}
			}
		}
	}
	
	/**
	 * Only spots whose flags are 0 are drawn. The frame follows speed times time: speed 0.5 at
	 * step 7 with 4 frames gives round(3.5) % 4 = 0.
	 */
	private void drawAnimationSpot(Image img, int x, int y, int hx, int hy, AnimationSpot spot, Engine engine, int time, boolean rotationAware){
		if (spot.flags == 0){
			int spotFrame = Math.round(spot.draft.speed * time) % spot.draft.frames.length;
			// When both spot and building are rotation-aware, time is ignored and the view fixes
			// the frame: 8 frames and currentFrame 2 give 8 / 4 * 2 = 4.
			if (spot.draft.rotationAware && rotationAware)
				spotFrame = spot.draft.frames.length / 4 * (currentFrame % 4);
			
			if (spot.draft.color != null)
				engine.setColor(spot.draft.color);
			float scale = engine.getScaleX();
			engine.drawImage(img, x + spot.x * scale + hx, y + spot.y * scale + hy, spot.draft.frames[spotFrame]);
			// The color is reset to white after each spot, so a spot's tint does not carry over to
			// later drawing.
			engine.setColor(Colors.WHITE);
		}
	}
	
	public boolean hasFrames(){
		// Frames count as user-selectable only when there are several, the draft is not animated
		// and it allows frame selection.
		return draft.frames.length > 1 && !draft.animation && draft.selectableFrames;
	}
	
	public void nextFrame(){
		// Wraps forward: with 4 frames, 3 becomes 0.
		currentFrame = (currentFrame + 1) % draft.frames.length;
	}
	
	public void prevFrame(){
		// Adding the length before the modulo keeps the result non-negative: with 4 frames, 0
		// becomes 3.
		currentFrame = ((currentFrame - 1) + draft.frames.length) % draft.frames.length;
	}
	
	public void randomFrame(){
		// floorMod keeps the frame index non-negative for negative random values
		currentFrame = Math.floorMod(Resources.RND.nextInt(), draft.frames.length);
	}
	
}
