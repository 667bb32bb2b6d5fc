/*
 * Full-page offer for one feature, bought through InAppHandler. prepare starts a fetch. enter
 * builds a page with the back and background-close actions and a green price button whose text is
 * re-read from feature.formattedPrice on every update. It also adds a bottom bar showing
 * feature.diamonds and one column per entry of feature.unlocks, each with an image, a title and a
 * scrollable description. The price button runs purchase, which grants the feature, logs
 * analytics, unlocks an achievement and pops the stage.
 */
package info.zenromex.theotown.stages;

import info.zenromex.theotown.GameHandler;
import info.zenromex.theotown.InAppHandler;
import info.zenromex.theotown.crossplatform.TheoTown;
import info.zenromex.theotown.draft.FeatureDraft;
import info.zenromex.theotown.map.City;
import info.zenromex.theotown.resources.Features;
import info.zenromex.theotown.resources.Resources;
import info.zenromex.theotown.ui.GoldButton;
import info.zenromex.theotown.ui.Page;
import info.zenromex.theotown.ui.ScrollableTextFrame;
import info.zenromex.theotown.util.DraftLocalizer;

import io.fenvatix.stapel2d.drawing.Colors;
import io.fenvatix.stapel2d.drawing.Engine;
import io.fenvatix.stapel2d.gamestack.Stapel2DGameContext;
import io.fenvatix.stapel2d.gui.Label;
import io.fenvatix.stapel2d.gui.Panel;
import io.fenvatix.stapel2d.util.Setter;

public class FullPageOfferStage extends BaseStage{
	/**
	 * icon heads the page, and city feeds the DraftLocalizer that supplies every title and text.
	 */
	private int icon;
	private City city;
	private FeatureDraft feature;

	public FullPageOfferStage(int icon, City city, FeatureDraft feature, Stapel2DGameContext context){
		super(context);
		this.icon = icon;
		this.city = city;
		this.feature = feature;
	}

	@Override
	public void prepare(){
		super.prepare();
		// Runs before enter builds the page.
		InAppHandler.getInstance().fetch();
	}

	@Override
	public void enter(){
		super.enter();

		DraftLocalizer localizer = new DraftLocalizer(city);

		final Page page = new Page(context, localizer.getTitle(feature), icon, gui);
		page.addButton(Resources.ICON_BACKWARD, context.translate(1729), true, false, new Runnable() {

			public void run() {
				getGameStack().pop();
			}
		});
		page.setOnBackgroundClick(new Runnable() {

			public void run() {
				getGameStack().pop();
			}
		});
		new GoldButton(Resources.ICON_MONEY, "", 0, 0, 100, page.getControlLine().getClientHeight(), page.getControlLine().getThirdPart()) {
			@Override
			protected void onUpdate() {
				super.onUpdate();
				// Re-reading formattedPrice on every update means any later change to it shows
				// without rebuilding the page.
				setText(feature.formattedPrice);
			}

			@Override
			protected void onClick() {
				super.onClick();
				purchase();
			}
		}.setGreen(true);

		Panel mainPanel = page.getContentPanel();
		// feature.unlocks must be non-empty: with no entries this integer division throws
		// ArithmeticException. For example, a client width of 300 and 4 unlocks gives columns 75
		// wide.
		int perPanelWidth = mainPanel.getClientWidth() / feature.unlocks.length;

		final int w = 64;
		final int h = 32;

		{
			new Label(localizer.getText(feature), 2, 2, 0, 13, mainPanel);
			int panelY = 17;
			// The label takes y 2 to 15, the columns start at 17, and h = 32 is left at the bottom
			// for the diamond bar. With a client height of 200, panelHeight is 151, and the bar
			// starts at 169 and is 31 high.
			int panelHeight = mainPanel.getClientHeight() - panelY - h;
			new Panel(0, panelY + panelHeight + 1, mainPanel.getClientWidth(), mainPanel.getClientHeight() - panelY - panelHeight - 1, mainPanel) {
				@Override
				public void draw(int x, int y) {
					drawNinePatch(x, y, Resources.NP_PANEL_FRAMED);

					Engine engine = skin.engine;
					x += this.getX();
					y += this.getY();
					engine.setColor(Colors.BLACK);
					// The diamond count is drawn starting at the horizontal center and centered
					// vertically. The diamond image sits 26 units left of the center, vertically
					// centered for a height of 26.
					engine.drawText(skin.fontBig, "" + feature.diamonds, x + getClientWidth() / 2, y, 0, getClientHeight(), 0, 0.5f);
					engine.setColor(Colors.WHITE);
					engine.drawImage(Resources.IMAGE_WORLD, x + getClientWidth() / 2 - 13 * 2, y + (getClientHeight() - 13 * 2) / 2, Resources.ICON_DIAMOND);
				}
			};

			for (int i = 0; i < feature.unlocks.length; i++){
				FeatureDraft f2 = feature.unlocks[i];

				// Every unlocked feature must have at least one frame. The first frame is captured
				// as a final so the draw override can use it.
				final int frame = f2.frames[0];
				// Half the width left over by integer division shifts all columns to center them.
				// For example, width 303 with 4 unlocks leaves 3, so the offset is 1. Each column
				// is one unit narrower than its slot to leave a gap.
				Panel panel = new Panel(i * perPanelWidth + (mainPanel.getClientWidth() - (feature.unlocks.length * perPanelWidth)) / 2, panelY, perPanelWidth - 1, panelHeight, mainPanel) {
					@Override
					public void draw(int x, int y) {
						drawNinePatch(x, y, Resources.skin.npListBox);

						drawChildren(x, y);
					}
				};
				new Panel(0, 0, panel.getClientWidth(), h, panel) {
					@Override
					public void draw(int x, int y) {
						Engine engine = skin.engine;
						// Centers the 64-wide image in the column and draws it 4 units plus h / 2
						// below the column top.
						x += this.getX() + (this.getClientWidth() - w) / 2;
						y += this.getY() + 4;
						engine.drawImage(Resources.IMAGE_WORLD, x, y + h / 2, w, h, frame);
					}
				};
				Label lblTitle = new Label(localizer.getTitle(f2), 0, h + 8, panel.getClientWidth(), 0, panel);
				lblTitle.setFont(Resources.skin.fontDefault);
				lblTitle.setAlignment(0.5f, 0);

				// Starts below the image and title, at h + 20, and is 20 + h shorter than the
				// column, so it fills down to the column's bottom edge.
				ScrollableTextFrame textFrame = new ScrollableTextFrame(localizer.getText(f2), 2, h + 8 + 12, panel.getClientWidth() - 4, panel.getClientHeight() - h - 20, panel);
				// Only non-consumables already unlocked get the note; consumables never do.
				if (!f2.consumable && f2.isUnlocked())
					textFrame.setText(textFrame.getText() + "\n\nYou already got that.");
				textFrame.setFont(Resources.skin.fontSmall);
				textFrame.setShowBorder(false);
			}

		}
	}

	private void purchase(){
		// Appended to the analytics labels so test users' events can be told apart.
		final String testSuffix = Features.getInstance().isProbablyTestUser() ? " (TEST)" : "";
		final InAppHandler inAppHandler = InAppHandler.getInstance();

		// Shared by both purchase paths, so granting, logging, the achievement and the pop happen
		// the same way either way.
		final Runnable finalAction = new Runnable() {

			public void run() {
				GameHandler gameHandler = GameHandler.getInstance();
				gameHandler.buyFeature(feature);
				TheoTown.analytics.logEvent("IAP", "Bought Offer "+feature.id+testSuffix, "Has "+gameHandler.getDiamonds()+" diamonds");
				TheoTown.gamesService.unlockAchievement(context.translate(2016), false);
				getGameStack().pop();
			}
		};

		// An already purchased consumable is consumed and granted at once, but only if the consume
		// call returns true. An unpurchased feature goes through requestPurchase. An already
		// purchased non-consumable matches neither branch, so the click does nothing.
		if(feature.isPurchased() && feature.consumable){
			if(inAppHandler.consume(feature)){
				finalAction.run();
			}
		} else if(!feature.isPurchased()){
			TheoTown.analytics.logEvent("IAP", "Request Offer "+feature.id+testSuffix, "Has "+GameHandler.getInstance().getDiamonds()+" diamonds");
			inAppHandler.requestPurchase(feature, new Setter<FeatureDraft>() {

				public void set(FeatureDraft value) {
					// The callback proceeds only for this feature. A consumable must also be
					// consumed successfully, while a non-consumable is granted directly.
					if(!(value == feature && (!feature.consumable || inAppHandler.consume(feature))))
						return;
					finalAction.run();
				}
			}, false);
		}
	}

	@Override
	public void onUpdate() {
		drawBackground();
	}

	@Override
	public String toString() {
		return "FullPageOfferStage";
	}
}
