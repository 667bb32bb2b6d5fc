/*
 * Builds an animation draft from its JSON source. Defaults and plain fields are read first. The
 * frame id list may then be rewritten twice: first it is expanded with generated in-between frames
 * whose handles are blended, then it is mirrored for ping pong.
 */
package info.zenromex.theotown.draftloader;

import info.zenromex.theotown.draft.AnimationDraft;
import info.zenromex.theotown.draft.Draft;
import info.zenromex.theotown.resources.Resources;

import io.fenvatix.stapel2d.drawing.Image;
import io.fenvatix.stapel2d.util.IntList;
import io.fenvatix.stapel2d.util.json.JSONException;

public class AnimationDraftLoader extends DraftLoader {

	private static final String TYPE_ANIMATION = "animation";

	@Override
	public String[] getLoadingTags() {
		return new String[]{TYPE_ANIMATION};
	}

	@Override
	public Draft load() throws JSONException {
		AnimationDraft draft = getDraft(src, AnimationDraft.class);
		loadDefaults(draft);
		draft.frames = loadFrames("frames", TOPLEFT_HANDLER, draft, draft.frames);
		draft.additive = src.optBoolean("additive", false);
		draft.light = src.optBoolean("light", draft.light);
		draft.lightSwitching = src.optBoolean("light switching", draft.lightSwitching);
		draft.speed = (float)src.optDouble("speed", 1.0);
		draft.rotationAware = src.optBoolean("rotation aware", false);
		draft.color = loadColor("color");

		boolean loop = src.optBoolean("loop", true);

		//handle interpolation
		int handleInterpolation = src.optInt("handle interpolation", 1);
		// With factor n, each key frame is followed by n-1 generated frames. For example, 3 frames
		// and n=4 give 12 frames when looping. Without loop they give 9, because the frames that
		// would blend back into frame 0 are dropped.
		if(handleInterpolation > 1){
			int targetSize = handleInterpolation * draft.frames.length;
			if(!loop) targetSize -= handleInterpolation - 1;
			IntList newFrames = new IntList(targetSize);
			Image img = Resources.IMAGE_WORLD;
			for(int i = 0; i < targetSize; i++)
				if(i % handleInterpolation == 0) {
					img.selectTexture(img.getTextureId(draft.frames[i / handleInterpolation]));
					newFrames.add(draft.frames[i / handleInterpolation]);
				}
				else {
					// Example with n=4 and i=5: p=0.25, so the handles are 0.75 of frames[1] plus
					// 0.25 of frames[2], and the new frame reuses the image of frames[1]. From
					// p=0.5 on, it reuses the next frame instead.
					float p = (float)(i % handleInterpolation) / handleInterpolation;
					int prevFrame = draft.frames[i / handleInterpolation];
					int nextFrame = draft.frames[(i / handleInterpolation + 1) % draft.frames.length];
					float handleX = (1.0f - p) * img.getHandleX(prevFrame) +  p * img.getHandleX(nextFrame);
					float handleY = (1.0f - p) * img.getHandleY(prevFrame) +  p * img.getHandleY(nextFrame);
					newFrames.add(img.addFrame(p < 0.5f ? prevFrame : nextFrame, Math.round(handleX), Math.round(handleY)));
				}
			img.selectTexture(0);
			draft.frames = newFrames.reduce();
		}

		// The 4 frames 0,1,2,3 become 0,1,2,3,2,1, because indexes past the end map to
		// 2*length-2-i.
		if(src.optBoolean("ping pong", false)){
			IntList newFrames = new IntList(2 * draft.frames.length - 2);
			for (int i = 0; i < 2 * draft.frames.length - 2; i++)
				newFrames.add(draft.frames[i < draft.frames.length ? i : 2 * draft.frames.length - 2 - i]);
			draft.frames = newFrames.reduce();
		}

		return draft;
	}

}
