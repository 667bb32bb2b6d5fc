/*
 * Singleton overlay drawn over the game by draw, which advances three lists by the time elapsed
 * since the previous call. Earning events show a banner with the amount, then icons that fly to a
 * screen placement set per type. Particles fade, scale and move. Toasts are shown one at a time,
 * front first. Per-frame time is clamped to 0–100 ms, so a stall or a clock jump cannot skip
 * animations. Toast adds and removals synchronise on the toast list.
 */
package info.zenromex.theotown.ui;

import com.badlogic.gdx.utils.TimeUtils;

import info.zenromex.theotown.draft.AnimationDraft;
import info.zenromex.theotown.resources.Drafts;
import info.zenromex.theotown.resources.Resources;
import info.zenromex.theotown.util.Localizer;

import io.fenvatix.stapel2d.drawing.Color;
import io.fenvatix.stapel2d.drawing.Colors;
import io.fenvatix.stapel2d.drawing.Engine;
import io.fenvatix.stapel2d.drawing.Image;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * A top HUD for earning messages, particle effects and toasts.
 */
public class SuccessOverlay
{
	/**
	 * Type values index both ICONS and placements; TYPE_COUNT sizes placements.
	 */
	public static final int TYPE_DIAMOND = 0;
	public static final int TYPE_MONEY = 1;

	public static final int TYPE_COUNT = 2;

	public static final AnimationDraft DUST_ANIM = (AnimationDraft) Drafts.ALL.get("$anim_dust00");

	private static final int[] ICONS = new int[]{Resources.ICON_DIAMOND, Resources.ICON_MONEY};

	/** pos: {x, y} */
	private int[][] placements = new int[TYPE_COUNT][];

	private List<Event> events = new ArrayList<SuccessOverlay.Event>();

	/**
	 * Starts at 0, so the first draw gets the 100 ms cap as its delta.
	 */
	private long lastDisplayMS;

	private Random rnd = new Random();

	private List<Particle> particles = new ArrayList<Particle>();

	private List<Toast> toasts = new ArrayList<>();

	/**
	 * Sets where flying icons of this type land; a type without a placement shows only the banner.
	 */
	public void setPlacement(int type, int x, int y)
	{
		placements[type] = new int[]{x, y};
	}

	public void addEvent(int type, long amount)
	{
		Event ev = new Event();
		ev.type = type;
		ev.amount = amount;
		// Events run for 1600 ms of clamped display time.
		ev.targetDisplayTimeMS = 1600;
		events.add(ev);
	}

	/**
	 * lifeTime is in milliseconds; speeds are pixels per second, because draw multiplies them by
	 * delta/1000.
	 */
	public void addParticle(AnimationDraft animation, float x, float y, float xSpeed, float ySpeed, float startScale, float endScale, Color startColor, Color endColor, int lifeTime)
	{
		Particle p = new Particle();
		p.animation = animation;
		p.x = x;
		p.y = y;
		p.xSpeed = xSpeed;
		p.ySpeed = ySpeed;
		p.startScale = startScale;
		p.endScale = endScale;
		p.startColor = startColor;
		p.endColor = endColor;
		p.startTime = TimeUtils.millis();
		p.lifeTime = lifeTime;
		particles.add(p);
	}

	public void addToast(String text)
	{
		Toast toast = new Toast();
		toast.text = text;
		// Toasts stay up for 2000 ms of clamped display time.
		toast.targetDisplayTimeMS = 2000;
		synchronized(toasts)
		{
			toasts.add(toast);
		}
	}

	public void draw(Engine engine)
	{
		long ms = TimeUtils.millis();
		int deltaMS = Math.min((int) (ms - lastDisplayMS), 100);
		if (deltaMS < 0)
			deltaMS = 0;

		// After a removal i is stepped back so the next element, which shifts into slot i, is not
		// skipped.
		for (int i = 0; i < events.size(); i++)
		{
			Event ev = events.get(i);
			ev.effectiveDisplayedTimeMS += deltaMS;
			float p = (float) ev.effectiveDisplayedTimeMS / ev.targetDisplayTimeMS;

			if (p < 1.0f)
				drawEvent(engine, ev, p);
			else
			{
				events.remove(i);
				i--;
			}
		}

		for (int i = 0; i < particles.size(); i++)
		{
			Particle p = particles.get(i);
			// Particle age comes from the wall clock since startTime, while movement uses the
			// clamped delta; an age outside [0, 1) removes the particle.
			float alpha = (float) (ms - p.startTime) / p.lifeTime;
			if (alpha >= 0.0f && alpha < 1.0f)
			{
				engine.setColor((int) ((1.0f - alpha) * p.startColor.getRed() + alpha * p.endColor.getRed()),
						(int) ((1.0f - alpha) * p.startColor.getGreen() + alpha * p.endColor.getGreen()),
						(int) ((1.0f - alpha) * p.startColor.getBlue() + alpha * p.endColor.getBlue()));
				float scale = (1.0f - alpha) * p.startScale + alpha * p.endScale;
				engine.setScale(scale, scale);
				// Colour and scale are linear blends of start and end values; opacity falls
				// linearly to zero.
				engine.setTransparency((int) (255.0f * (1.0f - alpha)));
				// Only the first frame of the particle's animation is drawn.
				engine.drawImage(Resources.IMAGE_WORLD, p.x, p.y, p.animation.frames[0]);

				p.x += p.xSpeed * deltaMS / 1000.0f;
				p.y += p.ySpeed * deltaMS / 1000.0f;
			}
			else
			{
				particles.remove(i);
				i--;
			}
		}

		if (!toasts.isEmpty() && Resources.FRAME_RECT != 0)
		{
			Toast toast = toasts.get(0);
			// Progress is read before this frame's time is added, so the toast is removed on the
			// first frame where the time already shown reaches the target.
			float p = (float) toast.displayedTimeMS / toast.targetDisplayTimeMS;
			toast.displayedTimeMS += deltaMS;

			Image font = Resources.skin.fontSmall;
			String text = toast.text;
			float tw = font.getWidth(text);
			float th = font.getHeight(text);

			int xmax = engine.getVirtualWidth();
			int ymax = engine.getVirtualHeight();

			float alpha = 1;
			// Fades in over the first 10% and out over the last 10%; e.g. p = 0.95 gives alpha
			// 0.5.
			if (p < 0.1f)
				alpha = p * 10;
			else if (p > 0.9f)
				alpha = 1.0f - (p - 0.9f) * 10;

			engine.setColor(Colors.BLACK);
			engine.setScale(1, 1);
			engine.setTransparency((int) (alpha * 180));
			// A dark box padded by 5 px on each side, centred horizontally at two thirds of the
			// screen height.
			engine.drawImage(Resources.IMAGE_WORLD, xmax / 2 - (tw + 10f) / 2, 2 * ymax / 3 - (th + 10f) / 2, tw + 10f, th + 10f, Resources.FRAME_RECT);
			engine.setColor(Colors.WHITE);
			engine.setTransparency((int) (255 * alpha));
			engine.drawText(font, text, xmax / 2, 2 * ymax / 3, 0, 0, 0.5f, 0.5f);

			if (p >= 1.0f)
				synchronized (toasts)
				{
					toasts.remove(0);
				}
		}

		// Restores the engine's drawing state after all overlay drawing.
		engine.reset();

		lastDisplayMS = ms;
	}

	private void drawEvent(Engine engine, Event event, float p)
	{
		int type = event.type;
		int icon = ICONS[type];
		String text = "";
		if (type == TYPE_DIAMOND)
			text = Localizer.localizeDiamonds(event.amount);
		else if (type == TYPE_MONEY)
			text = Localizer.localizeMoney(event.amount);

		int[] placement = placements[type];

		Image font = Resources.skin.fontBig;

		float phaseI = 4 * p;
		float phaseII = (phaseI - 1) / 3;
		float transP = phaseI < 1 ? phaseI : 1 - phaseII;
		int transparency = (int) ((float) Math.pow(transP, 0.8) * 255);

		int rw = engine.getVirtualWidth();
		int rh = 60;
		int rx = 0;
		int ry = (engine.getVirtualHeight() - rh) / 2;
		int centerX = rx + rw / 2;
		int centerY = ry + rh / 2;
		// Text is measured at double size because it is drawn at scale 2.
		int tw = 2 * (int) font.getWidth(text);
		int th = 2 * (int) font.getHeight(text);
		int tx = centerX - tw / 2;
		int ty = centerY - th / 2;

		engine.setColor(Colors.BLACK);
		engine.setTransparency(transparency / 2);
		engine.drawImage(Resources.IMAGE_WORLD, rx, ry, rw, rh, Resources.FRAME_RECT);
		engine.setTransparency(transparency);
		engine.setColor(Colors.WHITE);
		engine.setScale(2, 2);
		if (phaseI < 1)
			engine.drawImage(Resources.IMAGE_WORLD, tx - 52, centerY - 26, icon);
		engine.drawText(font, text, tx, ty);
		engine.setScale(1, 1);

		if (placement != null && phaseII >= 0)
		{
			// Reseeding with 0 each frame gives the 100 icons the same random paths every frame,
			// so they move smoothly instead of jittering.
			rnd.setSeed(0);
			// Icons shrink from scale 2 to 1 over phase II.
			engine.setScale(2 - phaseII, 2 - phaseII);
			// Cosine ease-in-out maps phaseII from 0 to 1 onto time from 0 to 1.
			float time = (float) (0.5 - 0.5 * Math.cos(phaseII * Math.PI));
			for (int i = 0; i < 100; i++)
			{
				// Each icon follows a quadratic Bézier curve from the banner icon through a random
				// control point to the placement. At time 0.5 it sits at 0.25·a + 0.5·b + 0.25·c.
				float ax = tx - 52;
				float ay = centerY - 26;
				float angle = rnd.nextFloat() * 2 * (float) Math.PI;
				// Squaring the random value biases control points toward the banner, within half
				// the screen width.
				float radius = 0.5f * rw * (float) Math.pow(rnd.nextFloat(), 2);
				float bx = ax + radius * (float) Math.cos(angle);
				float by = ay + radius * (float) Math.sin(angle);
				float cx = placement[0];
				float cy = placement[1];

				// lerp
				ax = (1 - time) * ax + time * bx;
				ay = (1 - time) * ay + time * by;
				bx = (1 - time) * bx + time * cx;
				by = (1 - time) * by + time * cy;

				// lerp
				ax = (1 - time) * ax + time * bx;
				ay = (1 - time) * ay + time * by;

				engine.drawImage(Resources.IMAGE_WORLD, ax, ay, icon);
			}
			engine.drawImage(Resources.IMAGE_WORLD, placement[0], placement[1], icon);
		}

		engine.setColor(Colors.WHITE);
		engine.setTransparency(255);
		engine.setScale(1, 1);
	}

	/**
	 * effectiveDisplayedTimeMS sums the clamped per-frame deltas and is compared with
	 * targetDisplayTimeMS.
	 */
	private class Event
	{
		int type;
		long amount;
		int effectiveDisplayedTimeMS;
		int targetDisplayTimeMS;
	}

	private static SuccessOverlay instance;

	/**
	 * Created lazily on the first call.
	 */
	public static SuccessOverlay getInstance()
	{
		if (instance == null)
			instance = new SuccessOverlay();
		return instance;
	}

	private SuccessOverlay()
	{
	}

	private static class Particle
	{
		AnimationDraft animation;
		float x;
		float y;
		float xSpeed;
		float ySpeed;
		float startScale;
		float endScale;
		Color startColor;
		Color endColor;
		long startTime;
		long lifeTime;
	}

	private static class Toast
	{
		String text;
		int displayedTimeMS;
		int targetDisplayTimeMS;
	}
}
