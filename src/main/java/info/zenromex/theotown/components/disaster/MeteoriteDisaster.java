/*
 * Simulates meteorite strikes. issue queues a meteorite at a target tile with a start day and a
 * four-day flight time, draw renders it approaching with a smoke trail and fire, and update
 * triggers the impact once the flight time has passed. The meteorites list is shared by update,
 * draw, issue and the sound sources. alpha is written while drawing and read as the flight sound's
 * volume, and the invalid flag set at impact makes that sound source report itself invalid and
 * keeps the entry out of save. An impact destroys tiles near the centre, burns buildings or clears
 * trees further out, adds a few small side impacts and places craters.
 */
package info.zenromex.theotown.components.disaster;

import info.zenromex.theotown.components.DefaultCatastrophe;
import info.zenromex.theotown.components.DefaultDate;
import info.zenromex.theotown.components.DefaultSoundManager;
import info.zenromex.theotown.components.soundsource.AbstractTileSoundSource;
import info.zenromex.theotown.draft.AnimationDraft;
import info.zenromex.theotown.draft.BuildingDraft;
import info.zenromex.theotown.draft.SmokeDraft;
import info.zenromex.theotown.map.IsoConverter;
import info.zenromex.theotown.map.Tile;
import info.zenromex.theotown.map.components.Catastrophe;
import info.zenromex.theotown.map.components.Disaster;
import info.zenromex.theotown.resources.Drafts;
import info.zenromex.theotown.resources.Resources;
import info.zenromex.theotown.resources.Settings;
import info.zenromex.theotown.resources.SoundType;
import info.zenromex.theotown.util.SafeListAccessor;

import io.fenvatix.stapel2d.drawing.Engine;
import io.fenvatix.stapel2d.util.json.JsonReader;
import io.fenvatix.stapel2d.util.json.JsonWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MeteoriteDisaster extends Disaster {

	/**
	 * Meteorites still in flight; each is removed at impact.
	 */
	private final List<Meteorite> meteorites = new ArrayList<>();
	private AnimationDraft meteorAnimation = (AnimationDraft) Drafts.ALL.get("$animationmeteorball00");
	private AnimationDraft fireAnimation = (AnimationDraft) Drafts.ALL.get("$animationfire04");
	private SmokeDraft smokeDraft = (SmokeDraft) Drafts.ALL.get("$smoke03");

	@Override
	public void prepare() {
		super.prepare();

		// Loaded meteorites get their flight sound started here, since load only restores their
		// data.
		for (Meteorite meteorite : new SafeListAccessor<Meteorite>(meteorites))
			startSound(meteorite);
	}

	@Override
	public void load(JsonReader src) throws IOException {
		while (src.hasNext()) {
			switch (src.nextName()) {
			case "meteorites":
				src.beginArray();
				while (src.hasNext()) {
					// Fields missing from the JSON keep their default values.
					Meteorite meteorite = new Meteorite();
					src.beginObject();
					while (src.hasNext()) {
						switch (src.nextName()) {
						case "x":
							meteorite.x = src.nextInt();
							break;
						case "y":
							meteorite.y = src.nextInt();
							break;
						case "start day":
							meteorite.startDay = src.nextLong();
							break;
						case "flight time":
							meteorite.flightTime = src.nextInt();
							break;
						default:
							src.skipValue();
						}
					}
					src.endObject();
					meteorites.add(meteorite);
				}
				src.endArray();
				break;
			default:
				src.skipValue();
			}
		}
	}

	@Override
	public void save(JsonWriter dest) throws IOException {
		dest.name("meteorites").beginArray();
		for (Meteorite meteorite : meteorites) {
			if (!meteorite.invalid) {
				dest.beginObject();
				dest.name("x").value(meteorite.x);
				dest.name("y").value(meteorite.y);
				dest.name("start day").value(meteorite.startDay);
				dest.name("flight time").value(meteorite.flightTime);
				dest.endObject();
			}
		}
		dest.endArray();
	}

	private void startSound(final Meteorite meteorite) {
		DefaultSoundManager soundManager = (DefaultSoundManager) city.getComponent(15);
		// The loop sound covers an 11 by 11 tile square centred on the target (x-5 to x+5) and
		// gets louder as alpha rises during the approach.
		soundManager.playLoop(Resources.SOUND_METEORITE_FLY, SoundType.GAME, new AbstractTileSoundSource(city) {

			@Override
			public float getTileX() {
				return meteorite.x - 5;
			}

			@Override
			public float getTileY() {
				return meteorite.y - 5;
			}

			@Override
			public int getTileWidth() {
				return 11;
			}

			@Override
			public int getTileHeight() {
				return 11;
			}

			@Override
			protected boolean isValid() {
				return !meteorite.invalid;
			}

			@Override
			public float getVolume() {
				return meteorite.alpha;
			}
		});
	}

	@Override
	public synchronized void update() {
		// A fractional day lets the impact happen partway through a day rather than only at day
		// boundaries.
		float day = date.getAbsoluteDay() + date.getDayPart();
		Iterator<Meteorite> it = meteorites.iterator();
		while (it.hasNext()) {
			Meteorite meteorite = it.next();
			float delta = day - meteorite.startDay;
			// Flight progress: with flightTime 4 and startDay 100, p reaches 1 at day 104.0.
			float p = delta / meteorite.flightTime;
			if (p >= 1) {
				onImpact(meteorite);
				// Marked invalid before removal so the flight sound source, which still holds this
				// object, sees that it is gone.
				meteorite.invalid = true;
				// Removing through the iterator avoids a ConcurrentModificationException while
				// walking the list.
				it.remove();
			}
		}
	}

	private void onImpact(final Meteorite meteorite) {
		// Holds the city's lock while the impact changes sound, tiles and craters.
		synchronized (city) {
			DefaultSoundManager soundManager = (DefaultSoundManager) city.getComponent(15);
			// The impact sound covers a 5 by 5 tile square centred on the target.
			soundManager.playOnce(Resources.SOUND_METEORITE_IMPACT, SoundType.GAME, new AbstractTileSoundSource(city) {

				@Override
				public float getTileX() {
					return meteorite.x - 2;
				}

				@Override
				public float getTileY() {
					return meteorite.y - 2;
				}

				@Override
				public int getTileWidth() {
					return 5;
				}

				@Override
				public int getTileHeight() {
					return 5;
				}

				@Override
				public float getVolume() {
					return 1;
				}

				@Override
				protected boolean isValid() {
					return true;
				}
			});

			Catastrophe catastrophe = (Catastrophe) city.getComponent(6);
			// Flash
			catastrophe.issueFlash();

			// Quake
			catastrophe.issueQuake();

			int radius = 8;
			int innerRadius = 6;
			for (int x = meteorite.x - radius; x <= meteorite.x + radius; x++)
				for (int y = meteorite.y - radius; y <= meteorite.y + radius; y++) {
					// The squared distance is scaled by a random factor in [0.5, 1) for each tile,
					// which roughens the edge. An offset of (6,0) gives 36 times the factor, so it
					// is always inner, while (8,3) gives 73 times it: inside the radius only for
					// factors up to about 0.88, and never inner.
					float distance = (x - meteorite.x) * (x - meteorite.x) + (y - meteorite.y) * (y - meteorite.y);
					distance *= 0.5f * Resources.RND.nextFloat() + 0.5f;

					if (this.city.isValid(x, y) && distance <= radius * radius)
						if (distance <= innerRadius * innerRadius)
							onInnerImpact(x, y);
						else
							onOuterImpact(x, y);
				}

			// Zero to three extra impacts, each at a random angle and 5 to 10 tiles from the
			// centre.
			int smallImpactCount = Resources.RND.nextInt(4);
			for (int i = 0; i < smallImpactCount; i++) {
				float r1 = Resources.RND.nextFloat();
				float r2 = Resources.RND.nextFloat();
				float impactRadius = 5 + 5 * r2;
				int x = Math.round(meteorite.x + impactRadius * (float) Math.cos(2 * r1 * Math.PI));
				int y = Math.round(meteorite.y + impactRadius * (float) Math.sin(2 * r1 * Math.PI));
				if (city.isValid(x, y))
					onSmallerImpact(x, y);
			}
			// The large crater is placed after all the destruction above, one tile less in each
			// axis than the target.
			modifier.tryToPlaceCrater((BuildingDraft) Drafts.ALL.get("$crater4x4"), meteorite.x - 1, meteorite.y - 1);
		}
	}

	/**
	 * Destroys the hit tile, puts a 1x1 crater there and applies the outer-impact effect to each
	 * of its four direct neighbours that lies on the map.
	 */
	private void onSmallerImpact(int x, int y) {
		if (city.isValid(x - 1, y))
			onOuterImpact(x - 1, y);
		if (city.isValid(x + 1, y))
			onOuterImpact(x + 1, y);
		if (city.isValid(x, y - 1))
			onOuterImpact(x, y - 1);
		if (city.isValid(x, y + 1))
			onOuterImpact(x, y + 1);
		modifier.destroy(x, y, false);
		modifier.tryToPlaceCrater((BuildingDraft) Drafts.ALL.get("$crater1x1"), x, y);
	}

	/**
	 * Buildings in the outer ring are set on fire through the fire disaster, bare trees are
	 * removed, and other tiles are left alone.
	 */
	private void onOuterImpact(int x, int y) {
		Tile tile = city.getTile(x, y);
		if (tile.building != null) {
			// Issue fire
			FireDisaster fireDisaster = ((DefaultCatastrophe) city.getComponent(6)).getDisaster(FireDisaster.class);
			fireDisaster.issue(tile.building);
		} else if (tile.tree != null)
			modifier.remove(x, y);
	}

	private void onInnerImpact(int x, int y) {
		modifier.destroy(x, y, false);
	}

	@Override
	public synchronized void draw(Engine engine) {
		DefaultDate date = (DefaultDate) city.getComponent(1);
		float day = date.getAbsoluteDay() + date.getDayPart();
		for (Meteorite meteorite : meteorites) {
			// Remaining flight time is flightTime minus elapsed days, so 1.5 days into a 4-day
			// flight leaves 2.5.
			float delta = day - meteorite.startDay;
			onDraw(meteorite, meteorite.flightTime - delta, engine);
		}
	}

	/**
	 * Draws one meteorite and, as a side effect, sets its alpha to 1 - remaining/flightTime
	 * clamped to 0..1, which the flight sound uses as its volume; with 1 day of 4 left it is 0.75.
	 */
	private void onDraw(Meteorite meteorite, float remainingTime, Engine engine) {
		float x = meteorite.x;
		float y = meteorite.y;
		float rx = city.originalToRotatedX(x, y) + 0.5f;
		float ry = city.originalToRotatedY(x, y) + 0.5f;
		IsoConverter iso = city.getIsoConverter();
		int baseX = Math.round(iso.isoToAbsX(rx, ry));
		int baseY = Math.round(iso.isoToAbsY(rx, ry));
		int frame = meteorAnimation.frames[0];
		int speedPerDay = 100;
		// The screen offset is 100 pixels per remaining day, so 2.5 days left gives 250; it
		// shrinks to 0 at impact, where the ball reaches the target tile's centre.
		float shift = Math.round(speedPerDay * remainingTime);
		float scaleX = engine.getScaleX();
		float scaleY = engine.getScaleY();
		// The ball is drawn to the right of and above the target by the scaled shift.
		engine.drawImage(Resources.IMAGE_WORLD, baseX + Math.round(shift * scaleX), baseY - Math.round(shift * scaleY), frame);

		// Smoke trail
		int smokeStepWidth = 5;
		// A smoke puff is drawn every 5 pixels, from the next multiple of 5 beyond the ball's
		// shift up to the start offset of 100 * flightTime; a shift of 203 gives puffs at 205, 210
		// and so on up to 395.
		for (int myShift = (int) shift - (int) shift % smokeStepWidth + smokeStepWidth; myShift < speedPerDay * meteorite.flightTime; myShift += smokeStepWidth) {
			// Puffs further back along the trail drift further, by a fifth of their distance from
			// the ball.
			float timeDistance = (myShift - shift) / 5f;
			int index = myShift / smokeStepWidth;
			// The frame comes from a fixed mix of puff index and meteorite x, so each puff keeps
			// the same frame from one draw to the next.
			int frameIdx = Math.abs(index * 37 % 13 + meteorite.x) % smokeDraft.frames.length;
			frame = smokeDraft.frames[frameIdx];
			// Even and odd puffs rise at different rates (1.5 and 0.5 times timeDistance), offset
			// 8 pixels above the ball's path.
			engine.drawImage(Resources.IMAGE_WORLD, baseX + Math.round((myShift + timeDistance) * scaleX), baseY
					- Math.round((myShift + timeDistance * (index % 2 == 0 ? 1.5f : 0.5f) - 8) * scaleY), frame);
		}

		// Fire
		DefaultDate date = (DefaultDate) city.getComponent(1);
		int animationTime = date.getAnimationTime();
		// The fire frame advances every 200 units of animation time.
		frame = fireAnimation.frames[animationTime / 200 % fireAnimation.frames.length];
		// Fire is drawn additively, and the mode is reset right after so later drawing is
		// unaffected.
		engine.setAdditive(255);
		engine.drawImage(Resources.IMAGE_WORLD, baseX + Math.round(shift * scaleX), baseY - Math.round(shift * scaleY), frame);
		engine.setAdditive(0);

		// Alpha
		meteorite.alpha = Math.min(Math.max(1 - remainingTime / meteorite.flightTime, 0), 1);
	}

	@Override
	public synchronized boolean isActive() {
		return !meteorites.isEmpty();
	}

	@Override
	public synchronized boolean issue(int x, int y) {
		if (!city.isValid(x, y))
			return false;
		long day = date.getAbsoluteDay();
		Meteorite meteorite = new Meteorite();
		meteorite.startDay = day;
		meteorite.x = x;
		meteorite.y = y;
		// Every issued meteorite flies for four days.
		meteorite.flightTime = 4;
		meteorites.add(meteorite);
		startSound(meteorite);

		return true;
	}

	@Override
	public synchronized int[] getLocation() {
		if (!meteorites.isEmpty()) {
			Meteorite meteorite = meteorites.get(0);
			return new int[] { meteorite.x, meteorite.y };
		}
		// With nothing in flight the location is {0, 0} rather than null.
		return new int[] { 0, 0 };
	}

	@Override
	public boolean isAutoEnabled() {
		return Settings.disasterMeteorite;
	}

	@Override
	public float getAutoProbability() {
		return 0.005f;
	}

	/**
	 * Flight state of one meteorite; alpha is set only while drawing, and invalid only at impact.
	 */
	private class Meteorite {
		private float alpha;
		private long startDay;
		private int x;
		private int y;
		private int flightTime;
		private boolean invalid;
	}

}
