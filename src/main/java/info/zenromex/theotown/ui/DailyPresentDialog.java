/*
 * Shows the daily diamond reward dialog. Per-day base amounts and extra ad amounts are read from
 * the "daily reward" config, and the entry for the given day is picked by wrapping the day around
 * the number of configured entries. A 40-pixel strip above the text draws one cell per configured
 * day, highlighting today and ticking earlier days. The gold button credits the base amount and
 * hides the dialog. When a stage visitor exists and the ad amount is positive, a video-ad button
 * is added too, and its handler credits base plus ad amount.
 */
package info.zenromex.theotown.ui;

import info.zenromex.theotown.GameHandler;
import info.zenromex.theotown.crossplatform.TheoTown;
import info.zenromex.theotown.resources.Resources;
import info.zenromex.theotown.util.Localizer;

import io.fenvatix.stapel2d.drawing.Colors;
import io.fenvatix.stapel2d.drawing.Engine;
import io.fenvatix.stapel2d.gamestack.Stage;
import io.fenvatix.stapel2d.gamestack.Stapel2DGameContext;
import io.fenvatix.stapel2d.gamestack.Translator;
import io.fenvatix.stapel2d.gui.Master;
import io.fenvatix.stapel2d.gui.Panel;
import io.fenvatix.stapel2d.util.Setter;
import io.fenvatix.stapel2d.util.json.JSONArray;

public class DailyPresentDialog extends Dialog {

	public DailyPresentDialog(final int day, Master gui, final Translator translator, final Setter<Stage> stageVisitor, final Stapel2DGameContext context) {
		super(Resources.ICON_DAILY_AWARD, translator.translate(1629), translator.translate(1613), gui);

		// Both arrays come from the same "daily reward" object, and element i holds the diamonds
		// for the i-th day of the cycle.
		JSONArray arrDiamonds = Resources.CONFIG.optJSONObject("daily reward").optJSONArray("diamonds");
		JSONArray arrAdDiamonds = Resources.CONFIG.optJSONObject("daily reward").optJSONArray("ad diamonds");
		final int[] AMOUNT_PER_DAY = new int[arrDiamonds.length()];
		final int[] AD_AMOUNT_PER_DAY = new int[arrAdDiamonds.length()];
		for (int i = 0; i < arrDiamonds.length(); i++) {
			AMOUNT_PER_DAY[i] = (int) arrDiamonds.optInt(i);
		}
		for (int i = 0; i < arrDiamonds.length(); i++) {
			AD_AMOUNT_PER_DAY[i] = (int) arrAdDiamonds.optInt(i);
		}

		final int amountCount = AMOUNT_PER_DAY.length;
		// The day wraps around the configured cycle: with 7 entries, day 9 picks index 2, which is
		// the third entry.
		final int amount = AMOUNT_PER_DAY[day % amountCount];
		final int amountAd = AD_AMOUNT_PER_DAY[day % amountCount];
		// Shrinks the text frame by 40 pixels and moves it down by 40, which frees the top band
		// for the day strip panel created below.
		getTextFrame().setSize(getTextFrame().getWidth(), getTextFrame().getHeight() - 40);
		getTextFrame().setPosition(0, 40);

		// The anonymous panel spans the full content pane width and captures day, amountCount and
		// AMOUNT_PER_DAY to draw the strip.
		new Panel(0, 0, getContentPane().getClientWidth(), 40, getContentPane()) {
			@Override
			public void draw(int x, int y) {
				Engine engine = skin.engine;
				int px = x + this.x;
				int py = y + this.y;

				engine.setColor(Colors.WHITE);
				for (int i = 0; i < amountCount; i++) {
					// Cells get equal integer widths, and the last cell takes whatever remains so
					// rounding leftovers are filled: a width of 250 with 7 cells gives six cells
					// of 35 and a last one of 40.
					int mx = px + i * (width / amountCount);
					int my = py;
					int mw = i == amountCount - 1 ? width - mx + px : width / amountCount;
					int mh = height;

					// Every cell starts at transparency 100, and only today's cell is raised to
					// 255 after its background is drawn, so its text stands out.
					engine.setTransparency(100);
					engine.drawNinePatch(Resources.IMAGE_WORLD, mx, my, mw, mh, Resources.NP_PANEL_FRAMED);
					// Today's background is tinted marine blue and earlier days green, while later
					// days keep the white left over from the previous iteration.
					if (i == day % amountCount) {
						engine.setColor(Colors.MARINE_BLUE);
					}
					if (i < day % amountCount) {
						engine.setColor(Colors.GREEN);
					}
					engine.drawImage(Resources.IMAGE_WORLD, mx, my, mw, mh, Resources.FRAME_SHOPITEM_BACKGROUND);
					if (i == day % amountCount) {
						engine.setTransparency(255);
					}

					engine.setColor(Colors.BLACK);
					// The amount is centred, and the day label sits near the top at vertical
					// anchor 0.05, showing the 1-based day number.
					engine.drawText(Resources.skin.fontDefault, Localizer.localizeDiamonds(AMOUNT_PER_DAY[i]), mx, my, mw, mh, 0.5f, 0.5f);
					engine.drawText(Resources.skin.fontSmall, String.format(translator.translate(1959),
							(i + 1)), mx, my, mw, mh, 0.5f, 0.05f);

					engine.setColor(Colors.WHITE);
					// Draws i+1 small diamonds spread symmetrically around the centre: for i=2,
					// j=0..2 gives horizontal anchors of about 0.233, 0.5 and 0.767.
					for (int j = 0; j <= i; j++) {
						engine.drawImage(Resources.IMAGE_WORLD, mx, my, mw, mh,
								0.5f + ((j - i / 2.0f) * 0.8f) / (i + 1),
								0.95f, Resources.ICON_DIAMOND_SMALL);
					}

					engine.setTransparency(255);
					// Only days before today get the check mark.
					if (i < day % amountCount) {
						engine.drawImage(Resources.IMAGE_WORLD, mx, my, mw, mh,
								0.5f, 0.95f, Resources.ICON_OK);
					}
				}
			}
		};

		new IconLabel(Resources.ICON_DIAMOND, "+" + Localizer.localizeDiamonds(amount), 0, 0, getControlLine().getFirstPart());
		addHiddenCancelButton();
		new GoldButton(Resources.ICON_OK, translator.translate(1844), 0, 0, 0, getControlLine().getClientHeight(), getControlLine().getThirdPart()) {
			@Override
			protected void onClick() {
				super.onClick();

				GameHandler gh = GameHandler.getInstance();
				// Credits only the base amount, and the log records the balance after the reward.
				gh.rewardPlayer(amount);

				TheoTown.analytics.logEvent("Daily Present", "Get " + amount + " diamonds", "Have " + gh.getDiamonds() + " diamonds now");

				DailyPresentDialog.this.setVisible(false);
			}
		}.setGolden(stageVisitor == null || amountAd <= 0);
		if (stageVisitor != null && amountAd > 0) {
			// Credits base and ad amount together in a single reward call.
			Runnable watchedHandler = new Runnable() {
				@Override
				public void run() {
					GameHandler gh = GameHandler.getInstance();
					gh.rewardPlayer(amount + amountAd);

					TheoTown.analytics.logEvent("Daily Present", "Get " + amount + "+" + amountAd + " diamonds", "Have " + gh.getDiamonds() + " diamonds now");
				}
			};
			// Shares the control line's third part with the gold button, and the first runnable
			// hides this dialog.
			PlayVideoAdButton btnAd = new PlayVideoAdButton("+" + amountAd,
					getControlLine().getThirdPart(), new Runnable() {
						@Override
						public void run() {
							setVisible(false);
						}
					}, watchedHandler, 
					stageVisitor,
					"Daily_Award_Diamonds", context);
			btnAd.setMarked(true);
		}
	}

}
