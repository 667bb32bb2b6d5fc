/*
 * Offers two ways to shorten a TimeUnlockable's wait. The player can pay to unlock at once, at a
 * price that grows with the minutes left. Or the player can watch a video ad that cuts up to 30
 * minutes, after which the dialog hides itself.
 */
package info.zenromex.theotown.ui;

import info.zenromex.theotown.crossplatform.TheoTown;
import info.zenromex.theotown.crossplatform.VideoAdStage;
import info.zenromex.theotown.resources.Resources;
import info.zenromex.theotown.resources.TimeSpan;
import info.zenromex.theotown.util.TimeUnlockable;

import io.fenvatix.stapel2d.gamestack.Stage;
import io.fenvatix.stapel2d.gamestack.Stapel2DGameContext;
import io.fenvatix.stapel2d.gui.Master;
import io.fenvatix.stapel2d.util.Setter;

public class UnlockDialog extends BuyOrVideoDialog {
	
	public UnlockDialog(final TimeUnlockable unlockable, Master gui, Setter<Stage> stageVisitor, Stapel2DGameContext context, String id, String adPlacementName){
		// The price is 1.2 times (1 plus remaining minutes), truncated, with a floor of 10.
		// Milliseconds are divided by 1000 as integers before being divided by 60f. So 20 minutes
		// gives 1.2 × 21 = 25.2, or 25, while 5 minutes gives 7 and is raised to 10.
		super(Resources.ICON_CLOCK, context.translate(1129), String.format(context.translate(652), TimeSpan.localize(unlockable.getRemainingTimeMS())), gui, 
				Math.max((int)(1.2f *(1.0f+unlockable.getRemainingTimeMS()/1000/60f)), 10), new Runnable() { public void run() {unlockable.unlockImmediately();}}, null, context, id, null);
		getDiamondButton().setGolden(false);
		
		// The remaining time is read once, here. The button label and the later reduction
		// therefore use the same skipTime, even if time passes before the ad ends.
		final long remainingTime = unlockable.getRemainingTimeMS();
		final long skipTime = Math.min(remainingTime, 30 * 60000); // Limit skip time to 30 min
		
		final VideoAdStage videoAdStage = TheoTown.videoAdStageFactory.create(context, adPlacementName, new VideoAdStage.AdResultHandler() {
			@Override
			public void handle(int result) {
				// Only result 0 shortens the wait and closes the dialog. Any other result leaves
				// both unchanged.
				if(result == 0){
					TheoTown.analytics.logEvent("Video skip" + (remainingTime / 1000 / 60) + "m", "wachted ad", "");
					unlockable.reduceWaitingTime(skipTime);
					setVisible(false);
				}
				
			}
		});
		final GoldButton videoButton = new GoldButton(Resources.ICON_PLAY_AD_VIDEO, String.format("-%s", TimeSpan.localize(skipTime)), 0, 0, 0, getControlLine().getClientHeight(), getControlLine().getThirdPart()) {
			@Override
			protected void onClick() {
				super.onClick();
				stageVisitor.set(videoAdStage);
			}
			
			@Override
			public boolean isEnabled() {
				// The button stays disabled until the ad reports it is loaded. This is checked
				// again on every query.
				return videoAdStage.isLoaded();
			}
		};
		videoButton.setMarked(true);
	}

}
