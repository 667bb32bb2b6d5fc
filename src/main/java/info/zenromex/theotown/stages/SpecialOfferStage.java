/*
 * Shows a modal offer for one purchasable feature. The constructor picks an optional higher "old
 * price" feature from the feature's meta tags, and collects the buildings whose required feature
 * lists this feature in unlockedBy, along with their preview frames. enter() marks the task
 * complete and builds a dialog whose custom panel draws the building preview, description, price
 * comparison, diamonds and remaining time. The buy button requests the purchase and, once it
 * succeeds, applies the feature and pops the stage. onUpdate pops the stage as soon as the dialog
 * is hidden or the feature is unlocked.
 */
package info.zenromex.theotown.stages;

import info.zenromex.theotown.GameHandler;
import info.zenromex.theotown.InAppHandler;
import info.zenromex.theotown.crossplatform.TheoTown;
import info.zenromex.theotown.draft.AnimationSpot;
import info.zenromex.theotown.draft.BuildingDraft;
import info.zenromex.theotown.draft.FeatureDraft;
import info.zenromex.theotown.draft.requirement.FeatureRequirement;
import info.zenromex.theotown.draft.requirement.SingleRequirement;
import info.zenromex.theotown.resources.Drafts;
import info.zenromex.theotown.resources.Features;
import info.zenromex.theotown.resources.Resources;
import info.zenromex.theotown.resources.TaskManager;
import info.zenromex.theotown.resources.TimeSpan;
import info.zenromex.theotown.ui.Dialog;
import info.zenromex.theotown.ui.GoldButton;
import info.zenromex.theotown.util.DraftLocalizer;
import info.zenromex.theotown.util.Drawing;
import info.zenromex.theotown.util.Localizer;
import info.zenromex.theotown.util.StringFormatter;

import io.fenvatix.stapel2d.drawing.Colors;
import io.fenvatix.stapel2d.drawing.Engine;
import io.fenvatix.stapel2d.drawing.Image;
import io.fenvatix.stapel2d.gamestack.Stapel2DGameContext;
import io.fenvatix.stapel2d.gui.Panel;
import io.fenvatix.stapel2d.util.IntList;
import io.fenvatix.stapel2d.util.Setter;
import io.fenvatix.stapel2d.util.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SpecialOfferStage extends BaseStage {

	/**
	 * Created in enter() and read by onUpdate, so enter() must run before the first update.
	 */
	private Dialog dialog;

	private FeatureDraft feature;
	/**
	 * Stays null unless both prices are nonzero and this feature's price is strictly higher than
	 * the offer's. When set, the panel shows a struck-through old price and the saving percentage.
	 */
	private FeatureDraft oldPriceFeature;

	private int icon;
	/**
	 * Sorted by ascending buildHeight, so the tallest building comes last.
	 */
	private List<BuildingDraft> buildings = new ArrayList<>();
	/**
	 * Parallel to buildings: frames.get(i) is the first frame of buildings.get(i).
	 */
	private IntList frames = new IntList();

	/**
	 * Completed as soon as the stage is entered, whether or not anything is bought.
	 */
	private TaskManager.Task task;

	public SpecialOfferStage(int icon, FeatureDraft feature, TaskManager.Task task, Stapel2DGameContext context) {
		super(context);

		this.icon = icon;
		this.feature = feature;
		this.task = task;

		// Load tags
		if (feature.meta != null) {
			JSONObject tags = feature.meta.optJSONObject("tags");
			if (tags != null) {
				// Load old price feature
				String oldId = tags.optString("old price");
				if (oldId != null) {
					oldPriceFeature = (FeatureDraft) Drafts.ALL.get(oldId);
					// Check if old price feature is valid
					if (oldPriceFeature != null && (feature.microPrice == 0 || oldPriceFeature.microPrice == 0 || oldPriceFeature.microPrice <= feature.microPrice)) {
						oldPriceFeature = null;
					}
				}
			}
		}

		// Load buildings
		for (BuildingDraft building : Drafts.BUILDINGS) {
			if (building.hasRequirement()) {
				// Only the first single requirement is examined; any others are ignored.
				SingleRequirement req = building.getRequirement().getSingleRequirements().get(0);
				if (req instanceof FeatureRequirement) {
					FeatureRequirement freq = (FeatureRequirement) req;
					FeatureDraft f = freq.getFeature();
					// The building qualifies when the feature it requires is unlocked by the
					// offered feature.
					if (f.unlockedBy != null && Arrays.asList(f.unlockedBy).contains(feature)) {
						buildings.add(building);
					}
				}
			}
		}
		// Collections.sort is stable, so buildings with equal buildHeight keep their
		// Drafts.BUILDINGS order.
		Collections.sort(buildings, new Comparator<BuildingDraft>() {

			@Override
			public int compare(BuildingDraft o1, BuildingDraft o2) {
				return o1.buildHeight - o2.buildHeight;
			}
		});

		// Load frames
		for (BuildingDraft building : buildings) {
			frames.add(building.frames[0]);
		}
	}

	@Override
	public void enter() {
		super.enter();

		InAppHandler.getInstance().fetch();
		task.complete();

		final DraftLocalizer localizer = new DraftLocalizer(context, "");

		// The dialog is capped at 600 by 400 and shrinks on smaller screens.
		int width = Math.min(gui.getWidth(), 600);
		int height = Math.min(gui.getHeight(), 400);
		dialog = new Dialog(icon, localizer.getTitle(feature), "", width, height, gui);

		// Content
		Panel pane = dialog.getContentPane();
		int previewWidth = pane.getClientWidth();
		new Panel(0, 0, previewWidth, pane.getClientHeight(), pane) {

			@Override
			public void draw(int x, int y) {
				x += this.x;
				y += this.y;
				Engine engine = skin.engine;

				// Clipping keeps the enlarged and scaled drawings inside the panel; it is lifted
				// again by resetClipping at the end of draw.
				engine.setClipRect(x, y, getClientWidth(), getClientHeight());

				engine.setColor(Colors.MARINE_BLUE);
				engine.drawImage(Resources.IMAGE_WORLD, x, y, width, height, Resources.FRAME_RECT);

				// Draw faded enlarged last building
				engine.setColor(Colors.WHITE);
				engine.setScale(2, 2);
				engine.setTransparency(40);
				// The last and therefore tallest building is drawn faded and enlarged as a
				// backdrop, anchored below the panel's top edge.
				engine.drawImage(Resources.IMAGE_WORLD, x - 128, y + height, frames.get(frames.size() - 1));

				// Draw buildings
				engine.setScale(8, 8);
				engine.setTransparency(255);
				for (int i = 0; i < buildings.size(); i++) {
					BuildingDraft building = buildings.get(i);
					int frame = frames.get(i);
					// Centers building i in the i-th of n equal slots. With a panel width of 300
					// and 3 buildings, bx is x+50, x+150 and x+250.
					int bx = x + (2 * i + 1) * this.width / buildings.size() / 2;
					// The baseline sits 20 px above the bottom, leaving room for the building name
					// drawn at the same point.
					int by = y + this.height - 20;

					// Tile width in pixels, used to turn animation spot coordinates into offsets
					// from the building's anchor.
					float w = 32 * building.width;
					float h = Resources.IMAGE_WORLD.getHeight(frame);

					h = Math.max(h, 8 * building.buildHeight);
					// Buildings too tall for the panel at the normal scale get a faded copy at the
					// normal scale plus an opaque copy at half that scale. For example,
					// buildHeight 60 gives 240, which exceeds a panel 200 high.
					if (8 * building.buildHeight * 0.5 > this.height) {
						// Draw faded larger copy
						engine.setTransparency(80);
						engine.setScale(0.5f, 0.5f);
						// Anchor (0.5, 1) places the sprite's bottom center at (bx, by).
						engine.drawImage(Resources.IMAGE_WORLD, bx, by, 0, 0, 0.5f, 1, frame);
						if (building.animationSpots != null) {
							for (int j = 0; j < building.animationSpots.size(); j++) {
								AnimationSpot spot = building.animationSpots.get(j);
								// Spots using the building's own frame are skipped. Offsets are
								// scaled by the same factor as the sprite so the spots stay
								// aligned with it.
								if (frame != spot.draft.frames[0])
									engine.drawImage(Resources.IMAGE_WORLD, bx + 0.5f * (-w / 2 + spot.x), by + 0.5f * (-w / 4 + spot.y), spot.draft.frames[0]);
							}
						}

						// Draw building
						engine.setTransparency(255);
						engine.setScale(0.25f, 0.25f);
						engine.drawImage(Resources.IMAGE_WORLD, bx, by, 0, 0, 0.5f, 1, frame);
						if (building.animationSpots != null) {
							for (int j = 0; j < building.animationSpots.size(); j++) {
								AnimationSpot spot = building.animationSpots.get(j);
								if (frame != spot.draft.frames[0])
									engine.drawImage(Resources.IMAGE_WORLD, bx + 0.25f * (-w / 2 + spot.x), by + 0.25f * (-w / 4 + spot.y), spot.draft.frames[0]);
							}
						}
					} else {
						// Draw building
						engine.setScale(0.5f, 0.5f);
						engine.drawImage(Resources.IMAGE_WORLD, bx, by, 0, 0, 0.5f, 1, frame);
						if (building.animationSpots != null) {
							for (int j = 0; j < building.animationSpots.size(); j++) {
								AnimationSpot spot = building.animationSpots.get(j);
								if (frame != spot.draft.frames[0])
									engine.drawImage(Resources.IMAGE_WORLD, bx + 0.5f * (-w / 2 + spot.x), by + 0.5f * (-w / 4 + spot.y), spot.draft.frames[0]);
							}
						}
					}

					// Draw name
					engine.setScale(1, 1);
					engine.drawText(skin.fontSmall, localizer.getTitle(building), bx, by, 0, 0, 0.5f, 0);

					// Description
					engine.setColor(Colors.WHITE);
					engine.drawText(skin.fontDefault, localizer.getText(feature), x + 2, y + 2);

					// Price / old price
					if (oldPriceFeature != null) {
						String oldPrice = oldPriceFeature.formattedPrice;
						// Percentage saved, truncated by the int cast. For example, an offer price
						// of 3,000,000 against an old price of 4,000,000 gives 100 - 75 = 25.
						int saving = (int) (100.0 - 100.0 * feature.microPrice / oldPriceFeature.microPrice);
						Image font = skin.fontBig;

						engine.setColor(Colors.WHITE);
						engine.drawText(font, oldPrice, x + width - 2, y + 2, 0, 0, 1, 0);
						engine.setColor(Colors.WHITE);
						// Draws a diagonal line across the right-aligned old price text to strike
						// it through.
						Drawing.drawLine(x + width - 4 - font.getWidth(oldPrice), y + 18, x + width - 3, y + 6, 2, engine);
						engine.setColor(Colors.GREEN);
						Drawing.drawOutlinedText(StringFormatter.format(context.translate(941), saving), x + width - 2, y + 20, skin.fontDefault, Colors.BLACK, engine, 1, 0);

						engine.setColor(Colors.WHITE);
					}

					// Diamonds
					if (feature.diamonds > 0) {
						engine.drawImage(Resources.IMAGE_WORLD, x + 2, y + 20, Resources.ICON_DIAMOND);
						engine.drawText(skin.fontBig, "+" + Localizer.localizeDiamonds(feature.diamonds), x + 26, y + 22);
					}

					// Time left
					if (feature.isTimeConstraint()) {
						long seconds = feature.getRemainingUnlockedSeconds();
						// A negative remaining time means the time limit has passed, so the text
						// turns red.
						if (seconds < 0) {
							engine.setColor(Colors.RED);
						}

						engine.setBlending(1);
						String timeLeft = StringFormatter.format(context.translate(2071), TimeSpan.localize(seconds * 1000L));
						engine.drawText(skin.fontBig, timeLeft, x + width - 2 - skin.fontBig.getWidth(timeLeft), y + 62);
						engine.setBlending(0);
						engine.setColor(Colors.WHITE);
					}
				}

				engine.resetClipping();
			}
		};

		dialog.addHiddenCancelButton();

		// Buy button
		GoldButton buyButton = new GoldButton(Resources.ICON_MONEY, "?", 0, 0, 160, dialog.getControlLine().getClientHeight(), dialog.getControlLine().getThirdPart()) {
			@Override
			protected void onUpdate() {
				super.onUpdate();
				// The label is rebuilt on every update, so a formattedPrice that changes after the
				// dialog opens is picked up.
				setText(StringFormatter.format(context.translate(104), feature.formattedPrice));
			}

			@Override
			protected void onClick() {
				super.onClick();
				// The callback runs only after a successful purchase; it applies the feature, logs
				// the event, unlocks an achievement, hides the dialog and pops the stage.
				InAppHandler.getInstance().requestPurchase(feature, new Setter<FeatureDraft>() {
					@Override
					public void set(FeatureDraft value) {
						String testSuffix = Features.getInstance().isProbablyTestUser() ? " (TEST)" : "";
						GameHandler gameHandler = GameHandler.getInstance();
						gameHandler.buyFeature(feature);
						TheoTown.analytics.logEvent("IAP", "Bought Offer " + feature.id + testSuffix, "Has " + gameHandler.getDiamonds() + " diamonds");

						TheoTown.gamesService.unlockAchievement(context.translate(2016), false);

						dialog.setVisible(false);
						getGameStack().pop();
					}
				}, false);
			}
		};
		buyButton.setGreen(true);

		dialog.setVisible(true);

	}

	@Override
	public void onUpdate() {
		drawBackground();

		// Also closes the offer when the feature becomes unlocked by any other route.
		if (!dialog.isVisible() || feature.isUnlocked()) {
			getGameStack().pop();
		}
	}

	@Override
	public String toString() {
		return "SpecialOfferStage:" + feature.id;
	}

}
