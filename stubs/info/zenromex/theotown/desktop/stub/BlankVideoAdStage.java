// Stands in for the rewarded-video ad service (crossplatform VideoAdStage and its factory).
package info.zenromex.theotown.desktop.stub;

import com.badlogic.gdx.utils.TimeUtils;

import info.zenromex.theotown.crossplatform.VideoAdStage;

import io.fenvatix.stapel2d.gamestack.Stapel2DGameContext;

/**
 * An ad that is always ready: a blank stage shown for two seconds, then it closes and reports a
 * watched ad to the handler.
 */
public class BlankVideoAdStage extends VideoAdStage {

	public static final VideoAdStageFactory FACTORY = new VideoAdStageFactory() {
		@Override
		public VideoAdStage create(Stapel2DGameContext context, String placement, AdResultHandler handler) {
			return new BlankVideoAdStage(context, placement, handler);
		}
	};

	private static final long DURATION_MS = 2000;

	private long start;

	public BlankVideoAdStage(Stapel2DGameContext context, String placement, AdResultHandler handler) {
		super(context, placement, handler);
	}

	@Override
	public void enter() {
		super.enter();
		start = TimeUtils.millis();
	}

	@Override
	public void onUpdate() {
		if (TimeUtils.millis() - start >= DURATION_MS) {
			getGameStack().pop();
			handler.handle(AdResult.SUCCESS);
		}
	}

	@Override
	public boolean isLoaded() {
		return true;
	}

	@Override
	public String toString() {
		return "VideoAd " + placement;
	}
}
