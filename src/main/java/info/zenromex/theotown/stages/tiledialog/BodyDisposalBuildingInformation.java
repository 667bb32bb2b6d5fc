/*
 * Lets the player clear bodies stored by a working building that provides amount 4. setContext
 * records whether the building has aspect-4 capacity. With capacity, finish adds a progress bar
 * over the content pane, and adds a clear button if the config sets a positive diamond price. The
 * bar, button and swipe all go through getProgress and setProgress, which compare aspect slot 1
 * with aspect-4 capacity.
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

public class BodyDisposalBuildingInformation extends AbstractBuildingInformation {

	/**
	 * Loaded once at class init, and only its first frame is tiled into the bar.
	 */
	private static final AnimationDraft SKELETONS_ANIMATION = (AnimationDraft) Drafts.ALL
			.get("$anim_skeletons00");
	private static final float SWIPE_FACTOR;

	private boolean hasCapacity;

	static {
		JSONObject wasteConfig = Resources.getSpecificConfig("body disposal");
		// Defaults to 1 when the key is absent; scales how fast swiping empties the bar.
		SWIPE_FACTOR = (float) wasteConfig.optDouble("swipe factor", 1);
	}

	@Override
	public void setContext(City city, Tile tile, int x, int y) {
		super.setContext(city, tile, x, y);

		if (canHandle()) {
			hasCapacity = building.getAspectCapacity(4) > 0;
		}
	}

	@Override
	public boolean canHandle() {
		return building != null && building.isWorking()
				&& building.getProvidedAmount(4) > 0;
	}

	@Override
	public boolean isMutualExclusive() {
		return false;
	}

	@Override
	public String getText() {
		if (building.getAspectCapacity(4) > 0) {
			return translator
					.translate(1924);
		} else
			return "";
	}

	@Override
	public void finish(final Dialog dialog, final Stapel2DGameContext context,
			final Setter<Stage> stageVisitor) {
		Panel panel = dialog.getContentPane();

		// The bar takes the top 40 pixels and is added to the pane's parent; the pane moves down
		// and shrinks by 40, and the text frame loses 30.
		if (hasCapacity) {
			new BodyDisposalProgress(panel.getX(), panel.getY(), panel.getWidth(), 40,
					panel.getParent());

			panel.setShape(panel.getX(), panel.getY() + 40, panel.getWidth(),
					panel.getHeight() - 40);
			dialog.getTextFrame().setHeight(dialog.getTextFrame().getHeight() - 30);
		}

		ElementLine line = dialog.getControlLine();

		// Read from the main config, unlike SWIPE_FACTOR; without this section no button is added.
		JSONObject bdConfig = Resources.CONFIG.optJSONObject("body disposal");
		if (bdConfig != null) {
			final int diamondPrice = bdConfig.optInt("clear diamonds price", 0);
			final boolean allowAd = bdConfig.optBoolean("clear allow ad", false);

			// No button when the diamond price is zero or unset, or the building has no capacity.
			if (diamondPrice <= 0 || !hasCapacity) {
				return;
			}

			if (TheoTown.PREMIUM) {
				// The money price falls back to 1000 per diamond, e.g. a diamond price of 5 gives
				// 5000.
				final long price = bdConfig.optInt("clear price", 1000 * diamondPrice);
				final DefaultBudget budget = (DefaultBudget) city
						.getComponent(0);

				new GoldButton(Resources.ICON_DISASTER_FIRE, translator
						.translate(792)
						+ " " + Localizer.localizeMoney(price), 0, 0, 0, line
						.getClientHeight(), line.getThirdPart()) {

					@Override
					public void onClick() {
						// Charges at the building's centre, then empties it completely.
						budget.spend(price, building.getX() + building.getWidth() / 2f,
								building.getY() + building.getHeight() / 2f);
						setProgress(0);
					}

					// Shown only once more than 10% is filled; the diamond button below uses the
					// same rule.
					public boolean isVisible() {
						return super.isVisible() && getProgress() > 0.1f;
					}

					public boolean isEnabled() {
						// Disabled rather than hidden when the budget can't cover the price.
						return super.isEnabled() && budget.canSpend(price);
					}
				};
			} else {
				new GoldButton(Resources.ICON_DISASTER_FIRE, translator
						.translate(1834), 0, 0, 0, line
						.getClientHeight(), line.getThirdPart()) {

					@Override
					public void onClick() {
						// The dialog's callback empties the building; the stage setter is passed
						// only when allowAd is true, null otherwise.
						new BuyOrVideoDialog(Resources.PEOPLE_PRIEST, translator
								.translate(1752), translator
								.translate(2023),
								(Master) dialog.getWindow().getAbsoluteParent(), diamondPrice,
								new Runnable() {
									@Override
									public void run() {
										setProgress(0);
									}
								}, allowAd ? stageVisitor : null, context, "clear "
										+ building.getDraftId(), "Clear_Landfill").setVisible(true);
					}

					public boolean isVisible() {
						return super.isVisible() && getProgress() > 0.1f;
					}
				};
			}
		}
	}

	/**
	 * Slot 1 over aspect-4 capacity, e.g. 50 of 200 gives 0.25; casting first keeps the division
	 * from truncating to 0.
	 */
	private float getProgress() {
		return (float) building.getAspects()[1] / building.getAspectCapacity(4);
	}

	private void setProgress(float p) {
		// Clamps to 0..1, scales, then truncates, e.g. capacity 200 with p 0.37 stores 74, while p
		// 1.3 stores 200.
		int value = (int) (Math.min(Math.max(p, 0), 1) * building.getAspectCapacity(4));
		// Writes the aspect array in place, then has the waste controller update the building's
		// frame to match.
		building.getAspects()[1] = value;

		((DefaultManagement) city.getComponent(3)).getBuildingWorker()
				.getController(WasteController.class).updateFrame(building);
	}

	/**
	 * Drawn from live building state every frame, and emptied while tp is set over it.
	 */
	private class BodyDisposalProgress extends Panel {

		private long lastTime;

		public BodyDisposalProgress(int x, int y, int width, int height, Gadget parent) {
			super(x, y, width, height, parent);
		}

		public void draw(int x, int y) {
			Engine engine = skin.engine;

			int px = this.x + x;
			int py = this.y + y;
			int pw = this.width;
			int progressWidth = (int) (pw * getProgress());
			int ph = this.height;

			// frame
			engine.setColor(Colors.BLACK);
			engine.setTransparency(40);
			engine.drawImage(Resources.IMAGE_WORLD, px, py, pw, ph, Resources.FRAME_RECT);
			engine.setTransparency(255);

			// progress
			if (getProgress() >= 0.99f) {
				engine.setColor(Colors.RED);
				engine.drawImage(Resources.IMAGE_WORLD, px, py, progressWidth, ph,
						Resources.FRAME_RECT);
			}

			// skeletons
			engine.setColor(Colors.WHITE);
			// The one-pixel inset keeps the tiles inside the filled part; a second pass at double
			// scale and alpha 120 follows before the state is reset.
			engine.setClipRect(px + 1, py + 1, progressWidth - 2, ph - 2);
			Drawing.drawTiled(engine, Resources.IMAGE_WORLD, 0, 0,
					SKELETONS_ANIMATION.frames[0], px, py, progressWidth, ph);
			engine.setTransparency(120);
			engine.setScale(2, 2);
			Drawing.drawTiled(engine, Resources.IMAGE_WORLD, 0, 0,
					SKELETONS_ANIMATION.frames[0], px, py, progressWidth, ph);
			engine.setTransparency(255);
			engine.setScale(1, 1);
			engine.resetClipping();

			// percentage
			Drawing.drawOutlinedText("" + (int) (getProgress() * 100) + "%", px + pw / 2, py + ph / 2, skin.fontBig, Colors.BLACK, engine, 0.5f, 0.5f);
		}

		@Override
		protected void onUpdate() {
			super.onUpdate();

			long time = TimeUtils.millis();
			// The first update (lastTime is 0), a backward clock step or a gap over 100 ms all
			// fall back to 20 ms.
			int dTime = (int) (time - lastTime);
			if (dTime <= 0 || dTime > 100) {
				dTime = 20;
			}

			if (tp != null && getProgress() > 0) {
				Engine engine = skin.engine;
				float xSpeed = tp.getXSpeed() * engine.getWidthRatio();
				float ySpeed = tp.getYSpeed() * engine.getHeightRatio();
				// Larger scaled axis speed per millisecond, e.g. 3 and -5 over 20 ms give 0.25,
				// which with factor 1 lowers progress by 0.00025, never below 0.
				float speed = Math.max(Math.abs(xSpeed), Math.abs(ySpeed)) / dTime;
				setProgress(Math.max(getProgress() - SWIPE_FACTOR * speed / 1000, 0));

				// Each such update spawns one dust particle at tp's scaled position, moving at
				// speed 10 in a random direction.
				float angle = Resources.RND.nextFloat() * 2 * (float) Math.PI;
				float spd = 10;
				SuccessOverlay.getInstance().addParticle(SuccessOverlay.DUST_ANIM,
						tp.getX() * engine.getWidthRatio(),
						tp.getY() * engine.getHeightRatio(), spd * (float) Math.cos(angle),
						spd * (float) Math.sin(angle), 1, 4, Colors.BLACK, Colors.GRAY, 1000);
			}

			// Stored on every update, not only while swiping, so the next delta starts from this
			// frame.
			lastTime = time;
		}
	}
}
