/*
 * Keeps a city's weather clock and turns it into rain, snow, fog, heat haze, thunder and
 * lightning. update advances the stored time by the date component's animation delta unless it is
 * locked, and getRain maps that time to a rain value: positive means downfall, negative means
 * sunshine. update also starts or drops a looping rain or snow sound, and drawAfter draws heat or
 * downfall, then fireworks, then a full-screen overlay. The time, lock, fog flag, firework state
 * and any non-default overlay id go to and come from JSON, and bind and prepare are passed on to
 * the owned Firework.
 */
package info.zenromex.theotown.components;

import info.zenromex.theotown.components.firework.Firework;
import info.zenromex.theotown.draft.AnimationDraft;
import info.zenromex.theotown.draft.Draft;
import info.zenromex.theotown.map.City;
import info.zenromex.theotown.map.IsoConverter;
import info.zenromex.theotown.map.components.CityComponent;
import info.zenromex.theotown.resources.Drafts;
import info.zenromex.theotown.resources.Resources;
import info.zenromex.theotown.resources.Settings;
import info.zenromex.theotown.resources.SoundType;
import info.zenromex.theotown.resources.WinterManager;
import info.zenromex.theotown.util.Drawing;

import io.fenvatix.stapel2d.drawing.Colors;
import io.fenvatix.stapel2d.drawing.Engine;
import io.fenvatix.stapel2d.util.json.JsonReader;
import io.fenvatix.stapel2d.util.json.JsonWriter;

import java.io.IOException;

public final class DefaultWeather extends CityComponent {
	public static final int TIME_NORMAL = 0;
	public static final int TIME_SUNNY = 290373;
	public static final int TIME_RAIN = 849711;
	public static final int TIME_LIGHTNING = 622697;

	/**
	 * Looked up once when the class loads and shared by every instance and by the static drawing
	 * helpers.
	 */
	private static final AnimationDraft fogDraft = (AnimationDraft) Drafts.ALL.get("$anim_weather_fog00");
	private static final AnimationDraft cloudDraft = (AnimationDraft) Drafts.ALL.get("$anim_weather_clouds00");
	private static final AnimationDraft defaultOverlay = (AnimationDraft) Drafts.ALL.get("$anim_overlay00");
	private static final AnimationDraft flareOverlay = Drafts.get("$anim_weather_flare00", AnimationDraft.class);

	private int time;
	private boolean timeLocked;
	private boolean fogEnabled;
	private DefaultSoundManager.SoundSource soundSource;
	/**
	 * Remembers whether the running loop was started as rain or snow, so update can drop it when
	 * the season switches.
	 */
	private int loadedSoundId;
	private Firework firework;
	private AnimationDraft overlay;
	/**
	 * Multiplies the animation time in drawAfter, so 2 makes fog and rain scroll twice as fast.
	 */
	private float downfallSpeed = 1;

	public DefaultWeather() {
		// Starts at a random weather phase between 0 and 999999.
		time = Resources.RND.nextInt(1000000);
		firework = new Firework();
		overlay = defaultOverlay;
	}

	public DefaultWeather(JsonReader src) throws IOException {
		// Runs the default constructor first, so keys absent from the JSON keep the random time
		// and a fresh Firework; unknown keys are skipped below.
		this();
		overlay = defaultOverlay;
		while (src.hasNext())
			switch (src.nextName()) {
				case "time":
					time = src.nextInt();
					break;
				case "locked":
					timeLocked = src.nextBoolean();
					break;
				case "fog":
					fogEnabled = src.nextBoolean();
					break;
				case "content_firework":
					// The firework state is a nested object; opening and closing it here keeps the
					// reader on this component's fields.
					src.beginObject();
					firework.load(src);
					src.endObject();
					break;
				case "overlay":
					setOverlay(src.nextString());
					break;
				default:
					src.skipValue();
			}
	}

	public void save(JsonWriter dest) throws IOException {
		dest.name("time").value(time);
		dest.name("locked").value(timeLocked);
		dest.name("fog").value(fogEnabled);
		dest.name("content_firework").beginObject();
		firework.save(dest);
		dest.endObject();
		// The default overlay is not written, because the reading constructor already falls back
		// to it when the key is missing.
		if (overlay != defaultOverlay && overlay != null)
			dest.name("overlay").value(overlay.id);
	}

	@Override
	public void bind(City city) {
		super.bind(city);
		firework.bind(city);
	}

	@Override
	public void prepare() {
		super.prepare();
		firework.prepare();
	}

	public void setDownfallSpeed(float downfallSpeed) {
		this.downfallSpeed = downfallSpeed;
	}

	public boolean isFogEnabled() {
		return fogEnabled;
	}

	public void setFogEnabled(boolean fogEnabled) {
		this.fogEnabled = fogEnabled;
	}

	public int getTime() {
		return time;
	}

	public void setTime(int time) {
		this.time = time;
	}

	public boolean isTimeLocked() {
		return timeLocked;
	}

	public void setTimeLocked(boolean timeLocked) {
		this.timeLocked = timeLocked;
	}

	@Override
	public void update() {
		super.update();
		if (!timeLocked) {
			// Component 1 is cast to DefaultDate; a negative delta can push time below zero, so it
			// is clamped at 0.
			time += ((DefaultDate) city.getComponent(1)).getAnimationTimeDelta();
			if (time < 0)
				time = 0;
		}
		int id = WinterManager.isWinter() ? Resources.SOUND_SNOW : Resources.SOUND_RAIN;
		float rain = getRain();
		// Only one loop exists at a time; isValid turns false as soon as the field points at
		// another source or the weather setting is off.
		if (rain > 0 && soundSource == null && Settings.weather) {
			soundSource = new DefaultSoundManager.SoundSource(1) {
				@Override
				protected void update() {
				}

				@Override
				protected boolean isValid() {
					return soundSource == this && Settings.weather;
				}

			};
			((DefaultSoundManager) city.getComponent(15)).playLoop(id, SoundType.WEATHER, soundSource);
			loadedSoundId = id;
		} else if (soundSource != null && (rain < 0 || !soundSource.isValid() || loadedSoundId != id))
			soundSource = null;
		firework.update();
	}

	public void setOverlay(String id) {
		// A null id, an unknown id or a draft that is not an animation all fall back to the
		// default overlay.
		if (id != null) {
			Draft overlayDraft = (Draft) Drafts.ALL.get(id);
			if (overlayDraft instanceof AnimationDraft) {
				overlay = (AnimationDraft) overlayDraft;
				return;
			}
		}
		overlay = defaultOverlay;
	}

	public float getRain() {
		// The cosine term lies in [-4, 0] and the sine term in [-1.2, 1.2], so the result lies in
		// [-5.2, 1.2]; at time 0 it is 0, and near time 18850 it is about 1.2 - 0.32 = 0.88.
		return (float) (2.0 * (Math.cos(time / 33000.0f) - 1.0) + 1.2 * Math.sin(time / 12000.0f));
	}

	@Override
	public void drawAfter(Engine engine) {
		if (city.getLod().drawWeather()) {
			// This local shadows the field: it is the scaled animation time taken modulo 1000000,
			// and it only drives scrolling.
			int time = Math.round(downfallSpeed * ((DefaultDate) city.getComponent(1)).getAnimationTime() % 1000000f);
			IsoConverter iso = city.getIsoConverter();
			float rain = getRain();
			// The lowest rain value, -5.2, gives a haze of 0.13, so the cap at 1 is a guard.
			float sunny = -rain * 0.025f;
			if (sunny > 1)
				sunny = 1;
			if (sunny > 0)
				drawHeat(engine, sunny);
			if (rain > 0 || fogEnabled) {
				// Computed before rain is clamped; a rain value of 1.2 gives a thunder value of
				// 1.0, and any rain up to 1 gives 0.
				float thunder = Math.max(5 * (rain - 1), 0);
				if (rain > 1)
					rain = 1;
				// Light rain gives fog up to 0.15, and the fog flag forces 0.4 even when rain is
				// negative.
				float fog = 0.15f * rain;
				if (fogEnabled)
					fog = 0.4f;
				// The shift is multiplied by the scale to get a screen-space offset for the tiled
				// layers.
				boolean lightning = drawDownfall(engine, time, iso.getAbsShiftX() * iso.getAbsScaleX(), iso.getAbsShiftY() * iso.getAbsScaleY(), rain, thunder, fog);
				if (lightning)
					((DefaultSoundManager) city.getComponent(15)).playOnce(Resources.SOUND_THUNDER, SoundType.WEATHER, new DefaultSoundManager.SoundSource(1) {
						@Override
						protected boolean isValid() {
							return true;
						}

						@Override
						protected void update() {
						}

					});
			}
			float cloudy = Math.min(1 - 2 * rain, 1 - sunny);
			if (cloudy > 0 && Settings.cloudShadows) {
			}
		}
		firework.draw(engine);
		if (city.getLod().drawOverlay())
			drawOverlay(engine, overlay);
	}

	/**
	 * Only the first frame is used, stretched over the whole virtual screen at scale 1; the
	 * caller's scale is restored afterwards.
	 */
	private void drawOverlay(Engine engine, AnimationDraft overlay) {
		if (overlay == null)
			return;
		int[] frames = overlay.frames;
		if (frames == null || frames.length <= 0)
			return;
		float sx = engine.getScaleX(), sy = engine.getScaleY();
		engine.setScale(1, 1);
		engine.drawImage(Resources.IMAGE_WORLD, 0, 0, engine.getVirtualWidth(), engine.getVirtualHeight(), frames[0]);
		engine.setScale(sx, sy);
	}

	/**
	 * Draws nine copies of the cloud frame, centred and offset by 4 and 8 units in four
	 * directions, each at transparency 6 times cloudy, so the copies stack up; colour, scale and
	 * transparency are reset to white, the caller's scale and 255.
	 */
	public static void drawCloudShadows(Engine engine, int time, float shiftX, float shiftY, float cloudy) {
		float sx = engine.getScaleX(), sy = engine.getScaleY();
		// Works out to time / 50 screen units scaled by sx.
		float movementX = 4f * time / 200.0f * sx;
		int frame = cloudDraft.frames[0];
		engine.setColor(Colors.BLACK);
		engine.setTransparency((int) (6 * cloudy));
		engine.setScale(32 * sx, 16 * sy);
		int offset = 4;
		Drawing.drawTiled(engine, Resources.IMAGE_WORLD, shiftX + movementX + offset * sx, shiftY, frame);
		Drawing.drawTiled(engine, Resources.IMAGE_WORLD, shiftX + movementX - offset * sx, shiftY, frame);
		Drawing.drawTiled(engine, Resources.IMAGE_WORLD, shiftX + movementX, shiftY + offset * sy, frame);
		Drawing.drawTiled(engine, Resources.IMAGE_WORLD, shiftX + movementX, shiftY - offset * sy, frame);
		offset = 8;
		Drawing.drawTiled(engine, Resources.IMAGE_WORLD, shiftX + movementX + offset * sx, shiftY, frame);
		Drawing.drawTiled(engine, Resources.IMAGE_WORLD, shiftX + movementX - offset * sx, shiftY, frame);
		Drawing.drawTiled(engine, Resources.IMAGE_WORLD, shiftX + movementX, shiftY + offset * sy, frame);
		Drawing.drawTiled(engine, Resources.IMAGE_WORLD, shiftX + movementX, shiftY - offset * sy, frame);
		Drawing.drawTiled(engine, Resources.IMAGE_WORLD, shiftX + movementX, shiftY, frame);
		engine.setColor(Colors.WHITE);
		engine.setScale(sx, sy);
		engine.setTransparency(255);
	}

	/**
	 * With the maximum haze of 0.13, the warm additive tint gets transparency 13 and the flare
	 * gets 52; low colour depth skips the flare.
	 */
	public static void drawHeat(Engine engine, float alpha) {
		float sx = engine.getScaleX(), sy = engine.getScaleY();
		engine.setScale(1, 1);
		engine.setColor(255, 230, 180);
		engine.setAdditive(255);
		engine.setTransparency(Math.round(100 * alpha));
		engine.drawImage(Resources.IMAGE_WORLD, 0, 0, engine.getVirtualWidth(), engine.getVirtualHeight(), Resources.FRAME_RECT);
		if (!Settings.useLowColorDepth) {
			engine.setTransparency(Math.round(400 * alpha));
			engine.setColor(Colors.WHITE);
			engine.drawImage(Resources.IMAGE_WORLD, 0, 0, engine.getVirtualWidth(), engine.getVirtualHeight(), flareOverlay.frames[0]);
		}
		engine.setTransparency(255);
		engine.setAdditive(0);
		engine.setColor(Colors.WHITE);
		engine.setScale(sx, sy);
	}

	/**
	 * Returns true only when a lightning flash was drawn in this call.
	 */
	public static boolean drawDownfall(Engine engine, int time, float shiftX, float shiftY, float rain, float thunder, float fog) {
		if (rain <= 0 && fog <= 0 && thunder <= 0)
			return false;
		if (rain < 0)
			rain = 0;
		if (rain > 1)
			rain = 1;
		float sx = engine.getScaleX(), sy = engine.getScaleY();
		int vw = engine.getVirtualWidth(), vh = engine.getVirtualHeight();
		boolean result = false;
		float movement = 4f * time / 200.0f;
		engine.setColor(Colors.WHITE);
		engine.setTransparency((int) (255 * fog));
		engine.setScale(16 * sx, 16 * sy);
		// Three fog layers at scales 16, 12 and 8 scroll at 0.3, 0.4 and 0.5 times the movement,
		// so nearer layers drift faster.
		Drawing.drawTiled(engine, Resources.IMAGE_WORLD, shiftX + 0.3f * movement * sx, shiftY, fogDraft.frames[0], 0, 0, vw, vh);
		engine.setScale(12 * sx, 12 * sy);
		Drawing.drawTiled(engine, Resources.IMAGE_WORLD, shiftX + 0.4f * movement * sx, shiftY, fogDraft.frames[0], 0, 0, vw, vh);
		engine.setScale(8 * sx, 8 * sy);
		Drawing.drawTiled(engine, Resources.IMAGE_WORLD, shiftX + 0.5f * movement * sx, shiftY, fogDraft.frames[0], 0, 0, vw, vh);
		engine.setScale(1, 1);
		if (rain > 0 && thunder > 0) {
			engine.setTransparency(Math.round(255 * 0.5f * thunder));
			engine.setColor(Colors.BLACK);
			engine.drawImage(Resources.IMAGE_WORLD, 0, 0, vw, vh, Resources.FRAME_RECT);
			// A flash needs thunder above 0.5, meaning unclamped rain above 1.1, and then has a 5%
			// chance on each call.
			if (thunder > 0.5f && Resources.RND.nextFloat() < 0.05f) {
				engine.setAdditive(255);
				engine.setColor(Colors.WHITE);
				engine.drawImage(Resources.IMAGE_WORLD, 0, 0, vw, vh, Resources.FRAME_RECT);
				engine.setAdditive(0);
				result = true;
			}
		}
		engine.setColor(Colors.WHITE);
		if (rain > 0) {
			engine.setTransparency((int) (255 * rain));
			// In winter the downfall is snow, which falls at a quarter of the rain speed.
			if (WinterManager.isWinter())
				movement *= 0.25f;
			// Two rain frames drift at different speeds along the same slanted direction.
			Drawing.drawTiled(engine, Resources.IMAGE_WORLD, shiftX + movement + 7, shiftY + 1.50f * movement, Resources.FRAME_RAIN, 0, 0, vw, vh);
			Drawing.drawTiled(engine, Resources.IMAGE_WORLD, shiftX + 1.50f * movement, shiftY + 2.625f * movement, Resources.FRAME_RAIN + 1, 0, 0, vw, vh);
		}
		engine.setScale(sx, sy);
		engine.setTransparency(255);
		return result;
	}

	public Firework getFirework() {
		return firework;
	}

	@Override
	public int getType() {
		// A type number of the kind this class uses to reach other components: 1 for the date, 15
		// for the sound manager.
		return 12;
	}

}
