/*
 * Dialog offering diamonds for watching a video ad. The amount comes from the "ad reward" config
 * object, and opening is logged to analytics with the current reward count. When a video is
 * watched, the handler credits the diamonds, logs the new balance and lowers the count by one.
 */
package info.zenromex.theotown.ui;

import info.zenromex.theotown.GameHandler;
import info.zenromex.theotown.crossplatform.TheoTown;
import info.zenromex.theotown.resources.Resources;
import info.zenromex.theotown.util.Localizer;

import io.fenvatix.stapel2d.gamestack.Stage;
import io.fenvatix.stapel2d.gamestack.Stapel2DGameContext;
import io.fenvatix.stapel2d.gui.Master;
import io.fenvatix.stapel2d.util.Setter;

public class AdRewardDialog extends Dialog {

	public AdRewardDialog(final Setter<Stage> stageVisitor, Master master, Stapel2DGameContext context) {
		super(Resources.ICON_PLAY_AD_VIDEO, context.translate(578), context.translate(534), 225, 120, master);
		// optInt yields 0 when the "diamonds" key is absent.
		final int diamonds = Resources.CONFIG.optJSONObject("ad reward").optInt("diamonds");
		TheoTown.analytics.logEvent("Ad Reward " + GameHandler.getInstance().getAdRewardCount(), "Open", "");
		
		IconLabel label = new IconLabel(Resources.ICON_DIAMOND, "+" + Localizer.localizeDiamonds(diamonds), 0, 0, getControlLine().getFirstPart());
		
		Runnable watchedHandler = new Runnable() {
			@Override
			public void run() {
				GameHandler gameHandler = GameHandler.getInstance();
				gameHandler.rewardPlayer(diamonds);
				TheoTown.analytics.logEvent("Ad Reward " + gameHandler.getAdRewardCount(), "Get " + diamonds + " diamonds",
						"Have " + gameHandler.getDiamonds() + " diamonds now");
				// Decremented after logging, so the log shows the count before this reward.
				gameHandler.setAdRewardCount(gameHandler.getAdRewardCount() - 1);
			}
		};
		
		addHiddenCancelButton();
		// The first runnable hides this dialog and the second, watchedHandler, grants the reward.
		PlayVideoAdButton playVideoAdButton = new PlayVideoAdButton(context.translate(1854), getControlLine().getThirdPart(), new Runnable() {
			@Override
			public void run() {
				setVisible(false);
			}
		}, watchedHandler, stageVisitor, "Ad_Award_Diamonds", context);
		playVideoAdButton.setMarked(true);
	}

}
