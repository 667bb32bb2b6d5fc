/*
 * Builds a car draft from JSON and registers it in the car list, with frames taken in groups of
 * four. For sources marked v2, setV2Handle reorders the frames of each group and shifts their
 * image handles, and animation spot positions and target frames are remapped to match. Frames are
 * then multiplied for auto colours or overlay colours, and colour counts are checked against the
 * number of frame groups. Animation spots, road flags, speed, length and tail cars are read last,
 * before the draft replaces any earlier car with the same id.
 */
package info.zenromex.theotown.draftloader;

import info.zenromex.theotown.draft.AnimationDraft;
import info.zenromex.theotown.draft.CarAnimationSpot;
import info.zenromex.theotown.draft.CarDraft;
import info.zenromex.theotown.resources.Drafts;
import info.zenromex.theotown.resources.Resources;

import io.fenvatix.stapel2d.drawing.Color;
import io.fenvatix.stapel2d.drawing.Image;
import io.fenvatix.stapel2d.util.IntList;
import io.fenvatix.stapel2d.util.json.JSONArray;
import io.fenvatix.stapel2d.util.json.JSONException;
import io.fenvatix.stapel2d.util.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class CarDraftLoader extends DraftLoader {

	//the frame order changed to this v2 config
	private final static int[] V2_TO_LEGACY = {
		1, 0, 3, 2,
	};
	private final static int[] LEGACY_TO_V2 = {
		1, 0, 3, 2,
	};

	/**
	 * Palette used by auto colorize, giving one colour per copy of the frame set in list order.
	 */
	private final List<Color> autoColors = new ArrayList<Color>();

	public CarDraftLoader(){
		autoColors.add(new Color(255, 100, 100));
		autoColors.add(new Color(100, 255, 100));
		autoColors.add(new Color(100, 100, 255));
		autoColors.add(new Color(255, 180, 100));
		autoColors.add(new Color(100, 255, 200));
		autoColors.add(new Color(200, 100, 255));
		autoColors.add(new Color(255, 255, 100));
		autoColors.add(new Color(200, 140, 60));
		autoColors.add(new Color(170, 200, 50));
		autoColors.add(new Color(255, 100, 150));
		autoColors.add(Color.fromRGB(0xABCDEF));
		autoColors.add(new Color(50, 200, 170));
		autoColors.add(Color.fromRGB(0x555557));
		autoColors.add(new Color(100, 200, 255));
		autoColors.add(new Color(255, 200, 255));
		autoColors.add(new Color(200, 200, 200));
		autoColors.add(new Color(255, 200, 100));
		autoColors.add(new Color(255, 255, 200));
		for(int i = 0; i < autoColors.size(); i++){
			Color color = autoColors.get(i);
			float h = color.getHue();
			float s = color.getSaturation();
			float v = color.getValue();
			s *= 0.8f;
			color = Color.fromHSV(h, s, v);
		}
	}
	@Override
	public String[] getLoadingTags() {
		return new String[]{"car"};
	}

	/**
	 * Works in place on each group of four frames: it swaps positions 0 and 1 and positions 2 and
	 * 3, then moves each handle. Corrections are picked by the frame's position before the swap,
	 * so after the swap frames[i] takes entry i+1 and frames[i+2] takes entry i+3. The index wraps
	 * by the correction list's size, so a four-entry list repeats for every group.
	 */
	private void setV2Handle(int[] frames, IntList xCorrection, IntList yCorrection, boolean autoAlign){
		if(frames == null) return;
		// With auto align, positions 0 and 3 shift x by -12 and positions 1 and 2 by -4. Positions
		// 0 and 1 add height minus 7 to y, while positions 2 and 3 add height minus 3. Without
		// auto align, only the corrections are added.
		int align = autoAlign ? 1 : 0;

		Image img = Resources.IMAGE_WORLD;
		for(int i = 0; i < frames.length; i += 4){
			{
				int old = frames[i];
				frames[i] = frames[i + 1];
				frames[i+1] = old;

				old = frames[i + 2];
				frames[i + 2] = frames[i + 3];
				frames[i + 3] = old;
			}

			img.setHandle(frames[i], img.getHandleX(frames[i]) - 3 * 4 * align + xCorrection.get((i + 1) % yCorrection.size()), img.getHandleY(frames[i]) + (img.getHeight(frames[i]) - 7.0f) * align + yCorrection.get((i + 1) % yCorrection.size()));
			img.setHandle(frames[i + 1], img.getHandleX(frames[i + 1]) - 4 * align + xCorrection.get(i % yCorrection.size()), img.getHandleY(frames[i + 1]) + (img.getHeight(frames[i + 1]) - 7.0f) * align + yCorrection.get(i % yCorrection.size()));
			img.setHandle(frames[i + 2], img.getHandleX(frames[i + 2]) - 4 * align + xCorrection.get((i + 3) % yCorrection.size()), img.getHandleY(frames[i + 2]) + (img.getHeight(frames[i + 2]) - 3.0f) * align + yCorrection.get((i + 3) % yCorrection.size()));
			img.setHandle(frames[i + 3], img.getHandleX(frames[i + 3]) - 3 * 4 * align + xCorrection.get((i + 2) % yCorrection.size()), img.getHandleY(frames[i + 3]) + (img.getHeight(frames[i + 3]) - 3.0f) * align + yCorrection.get((i + 2) % yCorrection.size()));
		}
	}

	@Override
	public CarDraft load() throws JSONException {
		CarDraft draft = getDraft(src, CarDraft.class);
		loadDefaults(draft);

		//legacy car images have another image handling and need other loading tags
		JSONArray arrCorrection = src.optJSONArray("v2");
		// A 'v2' array both marks the car as v2 and carries handle corrections; otherwise 'v2' is
		// read as a boolean.
		boolean isV2 = arrCorrection != null ? true : src.optBoolean("v2", false);

		draft.frames = loadFrames("frames", isV2 ? TOPLEFT_HANDLER : DEFAULT_HANDLER, draft, draft.frames);
		// A car cannot be built without frames, since later steps index and multiply this array.
		if(draft.frames == null) throw new IllegalArgumentException("Got no frames");
		draft.overlayFrames = loadFrames("overlay frames", isV2 ? TOPLEFT_HANDLER : DEFAULT_HANDLER, draft, draft.overlayFrames);

		//needed to make car frames look right
		if(isV2){
			IntList xCorrection = new IntList();
			IntList yCorrection = new IntList();
			// Each correction entry is either an [x, y] pair or a single number taken as the y
			// offset with x 0. For example, [[1,2],3] gives x values 1,0 and y values 2,3.
			if(arrCorrection != null){
				for(int i = 0; i < arrCorrection.length(); i++){
					JSONArray arr = arrCorrection.optJSONArray(i);
					if(arr != null){
						xCorrection.add(arr.getInt(0));
						yCorrection.add(arr.getInt(1));
					}
					else{
						xCorrection.add(0);
						yCorrection.add(arrCorrection.getInt(i));
					}
				}
			}
			else{
				// Without corrections, one zero pair per frame keeps the modulo lookups in
				// setV2Handle working.
				for(int i = 0; i < draft.frames.length; i++){
					xCorrection.add(0);
					yCorrection.add(0);
				}
			}

			// This check runs before setV2Handle, which reads frames in groups of four. Non-v2
			// cars skip it.
			if(draft.frames.length % 4 != 0) throw new IllegalArgumentException("Car " + draft.id + " has " + draft.frames.length + " frames which is not a multiple of 4.");
			boolean autoAlign = src.optBoolean("auto align", true);
			setV2Handle(draft.frames, xCorrection, yCorrection, autoAlign);
			setV2Handle(draft.overlayFrames, xCorrection, yCorrection, autoAlign);
		}

		// Repeats the whole frame list once per palette colour and assigns one colour per group of
		// four. For example, 4 frames and the 18 palette colours give 72 frames and 18 colours.
		if(src.optBoolean("auto colorize", false)){
			int[] oldFrames = draft.frames;
			draft.frames = new int[autoColors.size() * oldFrames.length];
			draft.colors = new Color[draft.frames.length / 4];
			for(int i = 0; i < draft.frames.length; i++) draft.frames[i] = oldFrames[i % oldFrames.length];
			for(int i = 0; i < draft.colors.length; i++) draft.colors[i] = autoColors.get(i % autoColors.size());
		}

		// An explicit list replaces any auto colours but keeps the multiplied frames, so its
		// length must still match the frame group count checked below.
		if(src.has("colors")){
			JSONArray arrColors = src.getJSONArray("colors");
			draft.colors = new Color[arrColors.length()];
			for(int i = 0; i < arrColors.length(); i++)
				draft.colors[i] = loadColor(arrColors.getJSONObject(i));
		}

		if(src.has("overlay colors")){
			JSONArray arrOverlayColors = src.getJSONArray("overlay colors");
			draft.overlayColors = new Color[arrOverlayColors.length()];
			for(int i = 0; i < arrOverlayColors.length(); i++)
				draft.overlayColors[i] = loadColor(arrOverlayColors.getJSONObject(i));

			// Every frame is repeated once per overlay colour, and body colours and overlay
			// colours are repeated cyclically to one per group of four. For example, 8 frames, 2
			// colours and 3 overlay colours give 24 frames, colours c0,c1,c0,c1,c0,c1 and overlays
			// o0,o1,o2,o0,o1,o2.
			int[] oldFrames = draft.frames;
			draft.frames = new int[oldFrames.length * draft.overlayColors.length];
			for(int i = 0; i < draft.frames.length; i++) draft.frames[i] = oldFrames[i % oldFrames.length];

			Color[] oldColors = draft.colors;
			if(oldColors != null){
				draft.colors = new Color[oldColors.length * draft.overlayColors.length];
				for(int i = 0; i < draft.colors.length; i++) draft.colors[i] = oldColors[i % oldColors.length];
			}

			Color[] oldOverlayColors = draft.overlayColors;
			draft.overlayColors = new Color[draft.frames.length / 4];
			for(int i = 0; i < draft.overlayColors.length; i++) draft.overlayColors[i] = oldOverlayColors[i % oldOverlayColors.length];
		}

		// Both colour lists must have exactly one entry per group of four frames.
		if(draft.colors != null){
			if(draft.colors.length != draft.frames.length / 4) throw new IllegalArgumentException("Color count missmatch: got " + draft.colors.length + " but expected " + (draft.frames.length / 4));
		}
		if(draft.overlayColors != null){
			if(draft.overlayColors.length != draft.frames.length / 4) throw new IllegalArgumentException("Overlay color count missmatch: got " + draft.overlayColors.length + " but expected " + (draft.frames.length / 4));
		}

		draft.capacity = src.optInt("capacity", 1);

		if(src.has("animation")){
			// Position normalising applies only to v2 cars and is on by default.
			boolean normalizePos = isV2 && src.optBoolean("normalize animation pos", true);
			Image img = Resources.IMAGE_WORLD;
			draft.animationSpots = new ArrayList<CarAnimationSpot>();
			JSONArray sportArr = src.getJSONArray("animation");
			for(int i = 0; i < sportArr.length(); i++){
				JSONObject spotObj = sportArr.getJSONObject(i);
				String id = spotObj.getString("id");
				JSONArray posArr = spotObj.getJSONArray("pos");
				// Positions hold one x,y pair per frame. When normalising, pair k is read from the
				// slot LEGACY_TO_V2[k%4] within its block of eight numbers. It is then made
				// relative to the handle of frames[k], which setV2Handle has already moved. For
				// k=0, this reads values 2 and 3 minus the handle of frames[0].
				IntList pos = new IntList(8);
				for(int j = 0; j < posArr.length(); j += 2)
					if(normalizePos){
						pos.add(posArr.getInt(2 * LEGACY_TO_V2[(j/2) % 4] + (((j/2) / 4) * 8)) - (int)img.getHandleX(draft.frames[j/2]));
						pos.add(posArr.getInt(2 * LEGACY_TO_V2[(j/2) % 4] + 1 + (((j/2) / 4) * 8)) - (int)img.getHandleY(draft.frames[j/2]));
					}
					else{
						pos.add(posArr.getInt(j));
						pos.add(posArr.getInt(j + 1));
					}

				AnimationDraft animationDraft = (AnimationDraft)Drafts.ALL.get(id);
				boolean important = spotObj.optBoolean("important", false);

				//read target frames
				JSONArray targetFramesArray = spotObj.optJSONArray("frames");
				//try to create targetFramesArray, if failed leave it set to null
				if(targetFramesArray == null && (spotObj.has("frames") || spotObj.has("frame"))){
					// Reached when 'frames' is a single number or only 'frame' is given; the value
					// is wrapped into a one-element list. With neither key, the spot keeps no
					// target frames.
					targetFramesArray = new JSONArray();
					if(spotObj.has("frames")) targetFramesArray.put(spotObj.getInt("frames"));
					else targetFramesArray.put(spotObj.getInt("frame"));
				}

				// For v2 cars, each target index is mapped to legacy order within its group of
				// four, so 5 becomes V2_TO_LEGACY[1] + 4 = 4.
				int[] targetFrames = null;
				if(targetFramesArray != null){
					targetFrames = new int[targetFramesArray.length()];
					for(int j = 0; j < targetFramesArray.length(); j++)
						if(isV2) targetFrames[j] = V2_TO_LEGACY[targetFramesArray.getInt(j) % 4] + 4 * (targetFramesArray.getInt(j) / 4);
						else targetFrames[j] = targetFramesArray.getInt(j);
				}

				draft.animationSpots.add(new CarAnimationSpot(animationDraft, pos, important, targetFrames));
			}
		}

		draft.flags = loadRoadFlags("flag");
		if((draft.flags & 0x80000) != 0) {
		}

		draft.speed = (float)src.optDouble("speed", 1.0);
		draft.length = (float)src.optDouble("length", 1.75);

		// Tail entries that are null or equal to this car's id refer to the draft itself. Any
		// other id must name a car already in Drafts.ALL, otherwise loading fails.
		JSONArray arrTail = src.optJSONArray("tail");
		if(arrTail != null) {
			draft.tail = new CarDraft[arrTail.length()];
			for(int i = 0; i < arrTail.length(); i++) {
				String id = arrTail.optString(i, null);
				if(id == null || id.equals(draft.id) || arrTail.isNull(i)) draft.tail[i] = draft;
				else {
					CarDraft car = (CarDraft) Drafts.ALL.get(id);
					if (car != null) draft.tail[i] = car;
					else
						throw new IllegalArgumentException("May not find a car with id " + id);
				}
			}
		}

		// remove the old draft with the id of the loaded
		// one if it exists
		CarDraft oldDraft = (CarDraft) Drafts.ALL.get(draft.id);
		// The earlier car with this id is looked up before the new draft is added and taken out of
		// the car list, so it is replaced rather than kept alongside.
		if(oldDraft != null) Drafts.CARS.remove(oldDraft);
		Drafts.CARS.add(draft);
		return draft;
	}

}
