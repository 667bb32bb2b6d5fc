/*
 * Adds a waste fill display to the tile dialog for working buildings whose provided amount at
 * index 3 is positive. The fill level is aspects[0] divided by the aspect capacity at index 3. The
 * WasteProgress panel draws this level and lets the player lower it by swiping over it. When the
 * "waste" config sets a diamond price, a clear button is added: it costs city budget when PREMIUM
 * is set and opens a buy-or-video dialog otherwise. setProgress writes the new level back into the
 * building and has the WasteController update the building's frame.
 */
package info.zenromex.theotown.stages.tiledialog;

import com.badlogic.gdx.utils.TimeUtils;

import info.zenromex.theotown.components.DefaultBudget;
import info.zenromex.theotown.components.buildingcontroller.WasteController;
import info.zenromex.theotown.components.management.DefaultManagement;
import info.zenromex.theotown.crossplatform.TheoTown;
import info.zenromex.theotown.draft.AnimationDraft;
import info.zenromex.theotown.map.City;
import info.zenromex.theotown.map.Tile;
import info.zenromex.theotown.resources.Drafts;
import info.zenromex.theotown.resources.Resources;
import info.zenromex.theotown.ui.BuyOrVideoDialog;
import info.zenromex.theotown.ui.Dialog;
import info.zenromex.theotown.ui.GoldButton;
import info.zenromex.theotown.ui.SuccessOverlay;
import info.zenromex.theotown.util.Drawing;
import info.zenromex.theotown.util.Localizer;

import io.fenvatix.stapel2d.drawing.Colors;
import io.fenvatix.stapel2d.drawing.Engine;
import io.fenvatix.stapel2d.gamestack.Stage;
import io.fenvatix.stapel2d.gamestack.Stapel2DGameContext;
import io.fenvatix.stapel2d.gui.ElementLine;
import io.fenvatix.stapel2d.gui.Gadget;
import io.fenvatix.stapel2d.gui.Master;
import io.fenvatix.stapel2d.gui.Panel;
import io.fenvatix.stapel2d.util.Setter;
import io.fenvatix.stapel2d.util.json.JSONObject;

public class WasteBuildingInformation extends AbstractBuildingInformation {
	/**
	 * Frame 0 of this animation draft is used as the tiled fill texture.
	 */
	private static final AnimationDraft WASTE_ANIMATION = (AnimationDraft) Drafts.ALL.get("$anim_waste00");
	/**
	 * Read from "swipe factor" in the "waste" config, defaulting to 1.0; a missing "waste" object
	 * falls back to an empty one so the default applies.
	 */
	private static final float SWIPE_FACTOR;
	static {
		JSONObject wasteConfig = Resources.CONFIG.optJSONObject("waste");
		if (wasteConfig == null)
			wasteConfig = new JSONObject();
		SWIPE_FACTOR = (float) wasteConfig.optDouble("swipe factor", 1.0);
	}
	private boolean hasCapacity;

	@Override
	public void setContext(City city, Tile tile, int x, int y) {
		super.setContext(city, tile, x, y);
		if (canHandle()) {
			// Set only when canHandle holds, which guarantees a non-null building.
			hasCapacity = building.getAspectCapacity(3) > 0;
		}
	}

	@Override
	public boolean canHandle() {
		return building != null && building.isWorking()
				&& building.getProvidedAmount(3) > 0;
	}

	@Override
	public boolean isMutualExclusive() {
		return false;
	}

	@Override
	public String getText() {
		// Polled on every dialog update by the builder's invisible panel.
		if (building.getAspectCapacity(3) > 0) {
			return translator.translate(1211);
		}
		return "";
	}

	@Override
	public void finish(final Dialog dialog, final Stapel2DGameContext context, final Setter<Stage> stageVisitor) {
		Panel panel = dialog.getContentPane();
		// Adds a 40-pixel bar at the top of the content area, attached to the content pane's
		// parent; the pane is moved down and shrunk by 40 and the text frame by 30.
		if (hasCapacity) {
			new WasteProgress(panel.getX(), panel.getY(), panel.getWidth(), 40, panel.getParent());
			panel.setShape(panel.getX(), panel.getY() + 40, panel.getWidth(), panel.getHeight() - 40);
			dialog.getTextFrame().setHeight(dialog.getTextFrame().getHeight() - 30);
		}

		ElementLine line = dialog.getControlLine();
		JSONObject wasteConfig = Resources.CONFIG.optJSONObject("waste");
		if (wasteConfig != null) {
			int diamondPrice = wasteConfig.optInt("clear diamonds price", 0);
			boolean allowAd = wasteConfig.optBoolean("clear allow ad", false);
			// A clear button is added only when the config sets a positive diamond price and the
			// building has capacity.
			if (diamondPrice > 0 && hasCapacity) {
				if (TheoTown.PREMIUM) {
					// "clear price" defaults to 1000 times the diamond price, e.g. 5 diamonds give
					// 5000.
					final long price = wasteConfig.optInt("clear price", 1000 * diamondPrice);
					final DefaultBudget budget = (DefaultBudget) city.getComponent(0);
					new GoldButton(Resources.ICON_TRASH, translator.translate(792) + " " + Localizer.localizeMoney(price), 0, 0, 0, line.getClientHeight(), line.getThirdPart()) {

						@Override
						public void onClick() {
							// Spends at the building's centre, then empties the fill.
							budget.spend(price, building.getX() + building.getWidth() / 2.0f, building.getY() + building.getHeight() / 2.0f);
							setProgress(0.0f);
						}

						@Override
						public boolean isVisible() {
							// Hidden until the fill passes 10 percent.
							return super.isVisible() && getProgress() > 0.1f;
						}

						@Override
						public boolean isEnabled() {
							return super.isEnabled() && budget.canSpend(price);
						}
						
					};
				} else {
					new GoldButton(Resources.ICON_TRASH, translator.translate(792), 0, 0, 0, line.getClientHeight(), line.getThirdPart()) {

						@Override
						public void onClick() {
							// The ad option is offered only when allowAd is set, by passing
							// stageVisitor or null; on success the fill is emptied.
							new BuyOrVideoDialog(Resources.PEOPLE_GARBAGE_COLLECTOR,
									translator.translate(1799),
									translator.translate(1591),
									(Master) dialog.getWindow().getAbsoluteParent(),
									diamondPrice,
									new Runnable() {
										
										@Override
										public void run() {
											setProgress(0.0f);
										}
									},
									allowAd ? stageVisitor : null, context,
									"clear " + building.getDraftId(), "Clear_Landfill").setVisible(true);
						}

						@Override
						public boolean isVisible() {
							return super.isVisible() && getProgress() > 0.1f;
						}
						
					};
				}
			}
		}
	}

	/**
	 * Example: aspects[0] = 30 with capacity 120 gives 0.25.
	 */
	private float getProgress() {
		return (float) building.getAspects()[0] / (float) building.getAspectCapacity(3);
	}
	
	private void setProgress(float p) {
		// Clamps p to 0..1, scales it by capacity and truncates, e.g. 0.5 of 120 gives 60.
		int value = (int) (Math.min(Math.max(p, 0), 1) * building.getAspectCapacity(3));
		building.getAspects()[0] = value;
		((DefaultManagement) city.getComponent(3)).getBuildingWorker().getController(WasteController.class).updateFrame(building);
	}
	
	private class WasteProgress extends Panel {
		
		private long lastTime;

		public WasteProgress(int x, int y, int width, int height, Gadget parent) {
			super(x, y, width, height, parent);
		}

		@Override
		public void draw(int x, int y) {
			Engine engine = skin.engine;
			int px = this.x + x;
			int py = this.y + y;
			int pw = width;
			int progressWidth = (int) (pw * getProgress());
			int ph = height;
			
			engine.setColor(Colors.BLACK);
			engine.setTransparency(40);
			engine.drawImage(Resources.IMAGE_WORLD, px, py, pw, ph, Resources.FRAME_RECT);

			engine.setTransparency(255);
			// At 99 percent full or more, a red underlay is drawn beneath the fill.
			if (getProgress() >= 0.99f) {
				engine.setColor(Colors.RED);
				engine.drawImage(Resources.IMAGE_WORLD, px, py, progressWidth, ph, Resources.FRAME_RECT);
			}
			engine.setColor(Colors.WHITE);
			// Clipping is inset by one pixel; the texture is drawn twice, the second time at
			// double scale and partial transparency.
			engine.setClipRect(px + 1, py + 1, progressWidth - 2, ph - 2);
			Drawing.drawTiled(engine, Resources.IMAGE_WORLD, 0, 0, WASTE_ANIMATION.frames[0], px, py, progressWidth, ph);
			engine.setTransparency(120);
			engine.setScale(2.0f, 2.0f);
			Drawing.drawTiled(engine, Resources.IMAGE_WORLD, 0, 0, WASTE_ANIMATION.frames[0], px, py, progressWidth, ph);
			engine.setTransparency(255);
			engine.setScale(1.0f, 1.0f);
			engine.resetClipping();
			
			// The percentage is truncated, e.g. 0.257 shows "25%".
			Drawing.drawOutlinedText((int) (getProgress() * 100) + "%", px + pw / 2, py + ph / 2, skin.fontBig, Colors.BLACK, engine, 0.5f, 0.5f);
		}
		
		@Override
		protected void onUpdate() {
			super.onUpdate();
			long time = TimeUtils.millis();
			int dTime = (int) (time - lastTime);
			// A non-positive or over-100 ms gap, as on the first update when lastTime is 0, is
			// treated as 20 ms.
			if (dTime <= 0 || dTime > 100)
				dTime = 20;
			// When tp is non-null and there is waste, the larger scaled speed axis per millisecond
			// lowers the fill, e.g. 2000 over 20 ms removes 0.1 with factor 1.
			if (tp != null && getProgress() > 0.0f) {
				Engine engine = skin.engine;
				float xSpeed = tp.getXSpeed() * engine.getWidthRatio();
				float ySpeed = tp.getYSpeed() * engine.getHeightRatio();
				float speed = Math.max(Math.abs(xSpeed), Math.abs(ySpeed)) / (float) dTime;
				setProgress(Math.max(getProgress() - SWIPE_FACTOR * speed / 1000.0f, 0.0f));
				// Each swipe update spawns a dust particle at the touch point, moving in a random
				// direction at speed 10.
				float angle = Resources.RND.nextFloat() * 2 * (float) Math.PI;
				float spd =  10;
				SuccessOverlay.getInstance().addParticle(SuccessOverlay.DUST_ANIM,
						tp.getX() * engine.getWidthRatio(), tp.getY() * engine.getHeightRatio(),
						spd * (float) Math.cos(angle), spd * (float) Math.sin(angle),
						1, 4, SuccessOverlay.DUST_ANIM.color, Colors.GRAY, 1000);
			}
			// Stored on every update so the next update measures its gap from this one.
			lastTime = time;
		}
		
	}
}
