/*
 * Builds a shop dialog that lists consumable feature drafts as tiles, three per row, and adds a
 * last row linking to a features stage and to the diamond shop. Each tile shows the feature's
 * first frame with a pulsing glow, its title, an optional duration and a diamond price button.
 * Clicking a tile opens a buy-or-video dialog whose callback buys the feature through the game
 * handler.
 */
package info.zenromex.theotown.ui;

import com.badlogic.gdx.utils.TimeUtils;

import info.zenromex.theotown.GameHandler;
import info.zenromex.theotown.crossplatform.TheoTown;
import info.zenromex.theotown.draft.FeatureDraft;
import info.zenromex.theotown.resources.Drafts;
import info.zenromex.theotown.resources.Resources;
import info.zenromex.theotown.resources.TimeSpan;
import info.zenromex.theotown.stages.FeaturesStage;
import info.zenromex.theotown.ui.listitem.GroupItem;
import info.zenromex.theotown.util.DraftLocalizer;
import info.zenromex.theotown.util.Drawing;

import io.fenvatix.stapel2d.drawing.Colors;
import io.fenvatix.stapel2d.drawing.Engine;
import io.fenvatix.stapel2d.gamestack.Stage;
import io.fenvatix.stapel2d.gamestack.Stapel2DGameContext;
import io.fenvatix.stapel2d.gui.Gadget;
import io.fenvatix.stapel2d.gui.ListBox;
import io.fenvatix.stapel2d.gui.ListItem;
import io.fenvatix.stapel2d.gui.Master;
import io.fenvatix.stapel2d.gui.Skin;
import io.fenvatix.stapel2d.util.Setter;
import io.fenvatix.stapel2d.util.Tuple;

import java.util.ArrayList;
import java.util.List;

public class FeaturesShopDialog extends Dialog {
	private Stapel2DGameContext context;

	public FeaturesShopDialog(final Stapel2DGameContext context, Master gui, final Setter<Stage> stageVisitor) {
		super(Resources.ICON_FEATURES, context.translate(1312), "", 300, 285, gui);

		this.context = context;
		removeControlLine();
		addHiddenCancelButton();

		// Background
		new Gadget(getContentPane()) {
			@Override
			public void draw(int x, int y) {
				// The parent offset is added because coordinates are relative. The color is reset
				// to white so later draws are not tinted.
				x += this.x;
				y += this.y;
				Engine engine = this.skin.engine;
				engine.setColor(0, 87, 122);
				engine.drawImage(Resources.IMAGE_WORLD, x, y, width, height, Resources.FRAME_RECT);
				engine.setColor(Colors.WHITE);
			}
		};

		final ListBox listBox = new ListBox(0, 0, 0, 0, getContentPane());
		listBox.fillParent();
		listBox.setShowBorder(false);

		List<FeatureDraft> features = new ArrayList<FeatureDraft>();
		for (FeatureDraft draft : Drafts.getDraftsWithTag("consumable", FeatureDraft.class)) {
			// Only drafts with frames are listed, because Item.draw reads frames[0].
			if (draft.frames != null) {
				features.add(draft);				
			}
		}
		
		int itemsPerGroup = 3;
		GroupItem group;
		// For example, 7 features give rows of 3, 3 and 1, and Math.min cuts the last row short.
		for (int i = 0; i < features.size(); i += itemsPerGroup) {
			listBox.addItem(group = new GroupItem());
			for (int j = 0; j < Math.min(itemsPerGroup, features.size() - i); j++) {
				group.add(new Item(features.get(i + j), listBox));
			}
		}
		
		// This row is added even when no feature qualifies.
		listBox.addItem(group = new GroupItem());
		group.add(new IconItem(Resources.ICON_PLUS, context.translate(694), new Runnable() {
			@Override
			public void run() {
				// Hides the dialog, then switches to the features stage, passing on the same stage
				// setter.
				setVisible(false);
				stageVisitor.set(new FeaturesStage(context, stageVisitor));
			}
		}));

		group.add(new IconItem(Resources.ICON_DIAMOND, context.translate(538), new Runnable() {
			@Override
			public void run() {
				TheoTown.analytics.logEvent("Shop", "Open", "FeaturesShop");
				setVisible(false);
				new DiamondShopDialog(gui, context, stageVisitor).setVisible(true);
			}
		}));
	}

	private void showDialog(final FeatureDraft feature) {
		DraftLocalizer loc = new DraftLocalizer(context, "");
		String title = loc.getTitle(feature);
		String text = loc.getText(feature);
		
		// A duration, if there is one, goes into a translated format string placed after a blank
		// line.
		Tuple<Integer, String> p = getExtraInfo(feature);
		if (p != null) {
			text += "\n\n" + String.format(context.translate(108), p.getSecond());
		}

		new BuyOrVideoDialog(Resources.ICON_FEATURES, title, text, (Master) contentPane.getAbsoluteParent(), feature.priceDiamonds, new Runnable() {
			@Override
			public void run() {
				GameHandler.getInstance().buyFeature(feature);
			}
		}, null, context, feature.id, null).setVisible(true);
	}
	
	/**
	 * Checks a raw time first, then short build time, then doubled income. Minute values become
	 * milliseconds, so 5 gives 300000, while time is passed on unchanged. Returns null when none
	 * is positive.
	 */
	private Tuple<Integer, String> getExtraInfo(FeatureDraft draft) {
		int icon = 0;
		int time = 0;
		
		if (draft.time > 0) {
			icon = Resources.ICON_PLAYFASTFAST;
			time = draft.time;
		} else if (draft.shortBuildTimeMin > 0) {
			icon = Resources.ICON_SHORT_BUILD_TIME;
			time = draft.shortBuildTimeMin * 60 * 1000;
		} else if (draft.doubledIncomeTimeMin > 0) {
			icon = Resources.ICON_MONEY;
			time = draft.doubledIncomeTimeMin * 60 * 1000;
		} else {
			return null;
		}
		
		return new Tuple<Integer, String>(icon, TimeSpan.localize(time));
	}

	/**
	 * title and icon stay null and 0 when getExtraInfo finds no duration.
	 */
	private class Item extends ListItem {

		FeatureDraft featureDraft;
		GoldButton cmd;
		String title;
		int icon;

		public Item(FeatureDraft draft, ListBox listBox) {
			super(new DraftLocalizer(FeaturesShopDialog.this.context, "").getTitle(draft));
			featureDraft = draft;
			cmd = new GoldButton(Resources.ICON_DIAMOND_SMALL, "" + draft.priceDiamonds, 0, 0, 90, 24, listBox);
			
			Tuple<Integer, String> p = getExtraInfo(draft);
			if (p != null) {
				icon = p.getFirst();
				title = p.getSecond();
			}
		}

		@Override
		public void draw(boolean selected, int index, int x, int y, int w, int h, Skin skin) {
			Engine engine = skin.engine;
			// Draw background
			engine.setColor(Colors.interpolate(0.5f, Colors.MARINE_BLUE, Colors.GRAY));
			engine.drawImage(Resources.IMAGE_WORLD, x, y, w, h - 1, Resources.FRAME_SHOPITEM_BACKGROUND);
			engine.setColor(Colors.WHITE);

			engine.drawImage(Resources.IMAGE_WORLD, x, y, w, 50.0f, 0.5f, 0.5f, featureDraft.frames[0]);
			
			// A negative int clock is shifted up by 2^31 so the modulo below stays non-negative.
			int time = (int) TimeUtils.millis();
			if (time < 0)
				time -= Integer.MIN_VALUE;
			// Alpha runs from 0 to 60 over a 4000 ms cycle, phase-shifted per tile by 13x+29y. A
			// sine of 1 gives 60, and a sine of 0 gives 0.25*60=15.
			int t = Math.round(60.0f * (float) Math.pow(0.5 + 0.5 * Math.sin((time % 4000 + 13 * x + 29 * y) / 4000.0f * 2 * Math.PI), 2.0));
			engine.setTransparency(t);
			engine.setColor(Colors.YELLOW);
			// Draws an additive yellow copy of the frame at alpha t, then resets blending, color
			// and transparency.
			engine.setAdditive(255);
			engine.drawImage(Resources.IMAGE_WORLD, x, y, w, 50.0f, 0.5f, 0.5f, featureDraft.frames[0]);
			engine.setAdditive(0);
			engine.setColor(Colors.WHITE);
			engine.setTransparency(255);
			
			engine.setColor(Colors.WHITE);
			Drawing.drawOutlinedText(text, x + w / 2, y + h / 2 - 5, Resources.skin.fontSmall, Colors.BLACK, engine, 0.5f, 0f);
			

			Drawing.drawOutlinedText(title, x + 32, y + h / 2 + 8, Resources.skin.fontSmall, Colors.BLACK, engine, 0f, 0f);
			engine.setColor(Colors.WHITE);
			engine.setScale(0.5f, 0.5f);
			engine.drawImage(Resources.IMAGE_WORLD, x + 18, y + h / 2 + 6, icon);
			engine.setScale(1.0f, 1.0f);

			// The button is re-centered each frame because the tile width is only known here, then
			// placed 2 px above the bottom edge.
			cmd.setX((w - cmd.getWidth()) / 2);
			cmd.update();
			cmd.draw(x, y + h - cmd.getHeight() - 2);
		}

		@Override
		public int getHeight(boolean selected) {
			return 96;
		}
		
		@Override
		public void onClick(int x, int y) {
			super.onClick(x, y);
			showDialog(featureDraft);
		}
	}

}
