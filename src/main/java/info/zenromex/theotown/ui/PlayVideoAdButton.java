/*
 * A gold button that shows a video ad by handing a preloaded ad stage to the supplied stage
 * setter. The ad stage is created once in the constructor, and the button is enabled only while
 * that stage reports a loaded ad.
 */
package info.zenromex.theotown.ui;

import info.zenromex.theotown.crossplatform.TheoTown;
import info.zenromex.theotown.crossplatform.VideoAdStage;
import info.zenromex.theotown.resources.Resources;

import io.fenvatix.stapel2d.gamestack.Stage;
import io.fenvatix.stapel2d.gamestack.Stapel2DGameContext;
import io.fenvatix.stapel2d.gui.Gadget;
import io.fenvatix.stapel2d.util.Setter;

/**
 * A button that plays a video ad. The watched handler is run once the ad has
 * been watched completely.
 */
public class PlayVideoAdButton extends GoldButton {
	private Setter<Stage> stageVisitor;
	private Runnable onClick;
	private VideoAdStage videoAdStage;

	public PlayVideoAdButton(String text, Gadget parent, Runnable onClick,
							 Runnable watchedHandler, Setter<Stage> stageVisitor, String placementName, Stapel2DGameContext context) {
		super(Resources.ICON_PLAY_AD_VIDEO, text, 0, 0, 0, 30, parent);
		// Only status 0 counts as a watched ad and runs watchedHandler. Any other status is
		// ignored.
		videoAdStage = TheoTown.videoAdStageFactory.create(context, placementName, new VideoAdStage.AdResultHandler() {

			@Override
			public void handle(int status) {
				// 0 means the ad was watched
				if (status == 0) {
					watchedHandler.run();
				}
			}
		});
		this.stageVisitor = stageVisitor;
		this.onClick = onClick;
	}

	@Override
	protected void onClick() {
		super.onClick();
		
		// Loading is checked again on click, so an unloaded stage is never passed to stageVisitor.
		// The extra onClick runs only after the stage has been handed over.
		if (videoAdStage.isLoaded()) {
			stageVisitor.set(videoAdStage);
			if (onClick != null) {
				onClick.run();
			}
		}
	}

	@Override
	public boolean isEnabled() {
		return videoAdStage.isLoaded();
	}
}
