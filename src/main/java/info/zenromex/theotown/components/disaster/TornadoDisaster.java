/*
 * Simulates tornadoes that each start at a tile with a random velocity, acceleration and lifetime,
 * wander across the map, destroy tiles around them and are stored as JSON. draw recomputes every
 * tornado's position from its start point, speed, acceleration and elapsed days, and update then
 * reads that stored position. So movement on the map advances only as drawing runs. update removes
 * tornadoes that are past their end day or off the map and marks them invalid, which ends their
 * looping wind sound and keeps them out of save. Methods that touch the list are synchronized on
 * this instance.
 */
package info.zenromex.theotown.components.disaster;

import info.zenromex.theotown.components.DefaultSoundManager;
import info.zenromex.theotown.components.DefaultWeather;
import info.zenromex.theotown.components.soundsource.AbstractTileSoundSource;
import info.zenromex.theotown.components.soundsource.BuildingSoundSource;
import info.zenromex.theotown.draft.AnimationDraft;
import info.zenromex.theotown.map.IsoConverter;
import info.zenromex.theotown.map.Tile;
import info.zenromex.theotown.map.components.Disaster;
import info.zenromex.theotown.map.objects.Building;
import info.zenromex.theotown.resources.Drafts;
import info.zenromex.theotown.resources.Resources;
import info.zenromex.theotown.resources.Settings;
import info.zenromex.theotown.resources.SoundType;
import info.zenromex.theotown.util.Drawing;
import info.zenromex.theotown.util.SafeListAccessor;

import io.fenvatix.stapel2d.drawing.Engine;
import io.fenvatix.stapel2d.drawing.Image;
import io.fenvatix.stapel2d.util.json.JsonReader;
import io.fenvatix.stapel2d.util.json.JsonWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class TornadoDisaster extends Disaster {
	/**
	 * Live tornadoes: draw sorts this list by y, and update removes entries from it.
	 */
	private List<Tornado> tornados;

	private AnimationDraft tornadoAnimation;
	private AnimationDraft landAnimation;
	private AnimationDraft waterAnimation;
	
	public TornadoDisaster() {
		tornados = new ArrayList<Tornado>();
		
		// The funnel animation is drawn for every tornado, while the dirt or water animation is
		// drawn at its base depending on the ground under it.
		tornadoAnimation = (AnimationDraft) Drafts.ALL.get("$animationtornado00");
		landAnimation = (AnimationDraft) Drafts.ALL.get("$animationtornadodirt00");
		waterAnimation = (AnimationDraft) Drafts.ALL.get("$animationtornadowater00");
	}
	
	@Override
	public void prepare() {
		super.prepare();
		
		// save writes no sound state, so each tornado restored by load gets its wind loop
		// restarted here.
		for (Tornado tornado : new SafeListAccessor<Tornado>(tornados))
			startSound(tornado);
	}
	
	@Override
	public void load(JsonReader src) throws IOException {
		// Expects the reader to be inside the disaster's object and skips unknown keys; loaded
		// tornadoes keep invalid false and alpha 0 until the next draw.
		while (src.hasNext())
			switch (src.nextName()) {
			case "tornados":
				src.beginArray();
				while (src.hasNext()) {
					Tornado tornado = new Tornado();
					src.beginObject();
					while (src.hasNext()) {
						switch (src.nextName()) {
						case "x":
							tornado.x = src.nextFloat();
							break;
						case "y":
							tornado.y = src.nextFloat();
							break;
						case "acc x":
							tornado.accX = src.nextFloat();
							break;
						case "acc y":
							tornado.accY = src.nextFloat();
							break;
						case "issue day":
							tornado.issueDay = src.nextLong();
							break;
						case "end day":
							tornado.endDay = src.nextLong();
							break;
						case "start x":
							tornado.startX = src.nextFloat();
							break;
						case "start y":
							tornado.startY = src.nextFloat();
							break;
						case "speed x":
							tornado.speedX = src.nextFloat();
							break;
						case "speed y":
							tornado.speedY = src.nextFloat();
							break;
						case "time shift":
							tornado.timeShift = src.nextInt();
							break;
						default:
							src.skipValue();
							break;
						}
					}
					src.endObject();
					tornados.add(tornado);
				}
				src.endArray();
				break;
			default:
				src.skipValue();
				continue;
			}	
	}
	
	@Override
	public void save(JsonWriter dest) throws IOException {
		dest.name("tornados").beginArray();
		for (Tornado tornado : tornados)
			if (!tornado.invalid) {
				dest.beginObject();
				dest.name("x").value(tornado.x);
				dest.name("y").value(tornado.y);

				dest.name("acc x").value(tornado.accX);
				dest.name("acc y").value(tornado.accY);

				dest.name("issue day").value(tornado.issueDay);
				dest.name("end day").value(tornado.endDay);

				dest.name("start x").value(tornado.startX);
				dest.name("start y").value(tornado.startY);

				dest.name("speed x").value(tornado.speedX);
				dest.name("speed y").value(tornado.speedY);

				dest.name("time shift").value(tornado.timeShift);

				dest.endObject();
			}
		dest.endArray();
	}

	private void startSound(final Tornado tornado) {
		// The sound source is a 5x5 tile square centred on the tornado; its volume follows the
		// fade alpha, and it stops being valid once update marks the tornado invalid.
		DefaultSoundManager soundManager = ((DefaultSoundManager) city.getComponent(15));
		soundManager.playLoop(Resources.SOUND_WIND, SoundType.GAME, new AbstractTileSoundSource(city) {
			@Override
			public float getTileX() {
				return tornado.x - 2;
			}

			@Override
			public float getTileY() {
				return tornado.y - 2;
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
			protected boolean isValid() {
				return !tornado.invalid;
			}

			@Override
			public float getVolume() {
				return tornado.alpha;
			}
		});
	}

	@Override
	public synchronized void update() {
		// The current time as a fractional day, so a tornado is removed as soon as the day passes
		// endDay, not only at the next whole day.
		float day = date.getAbsoluteDay() + date.getDayPart();
		Iterator<Tornado> iterator = tornados.iterator();
		while (iterator.hasNext()) {
			Tornado tornado = iterator.next();
			// Rounds to the nearest tile, e.g. x 10.6 gives column 11.
			int tx = Math.round(tornado.x);
			int ty = Math.round(tornado.y);

			if (day > tornado.endDay || !city.isValid(tx, ty)) {
				tornado.invalid = true;
				iterator.remove();
				continue;
			}

			synchronized (city) {
				int radius = 4;
				for (int x = tx - radius; x <= tx + radius; x++)
					for (int y = ty - radius; y <= ty + radius; y++) {
						// Noise scales the distance by a factor in [1, 2). The centre tile is
						// always within range, and corners such as (4, 4) at 5.66 never are. A
						// tile at distance 3 counts only when the factor is at most 4/3, which is
						// about one time in three.
						float distance = (float) Math.sqrt((x - tx) * (x - tx) + (y - ty) * (y - ty));
						distance = distance * (1 + Resources.RND.nextFloat()); // Add some noise

						if (distance <= radius && city.isValid(x, y)) {
							Tile tile = city.getTile(x, y);

							Building building = tile.building;
							// The destroy sound plays only for unlocked, destroyable buildings,
							// but modifier.destroy is still called for every tile in range.
							if (building != null && !building.isLocked() && building.getDraft().destroyable) {
								DefaultSoundManager soundManager = ((DefaultSoundManager) city.getComponent(15));
								soundManager.playOnce(Resources.SOUND_DESTROY, SoundType.GAME, new BuildingSoundSource(city, building));
							}
							modifier.destroy(x, y, false);
						}
					}
			}
		}
	}

	@Override
	public synchronized void draw(Engine engine) {
		// Sorts by descending y, so tornadoes with larger y are drawn first; signum turns the
		// float difference into -1, 0 or 1.
		Collections.sort(tornados, new Comparator<Tornado>() {
			@Override
			public int compare(Tornado lhs, Tornado rhs) {
				return (int) Math.signum(rhs.y - lhs.y);
			}
		});

		float day = date.getAbsoluteDay() + date.getDayPart();
		for (Tornado tornado : tornados) {
			float daysAlive = day - tornado.issueDay;
			float daysRemaining = tornado.endDay - day - 1;
			// Fades in over the first 4 days and out toward the end, and is fully transparent from
			// endDay - 1. E.g. 2 days alive and 20 remaining gives 0.5, which is a transparency of
			// round(255 * 0.5 * 0.8) = 102; the maximum is 204.
			float transDays = Math.max(Math.min(0.25f * Math.min(daysAlive, daysRemaining), 1), 0);
			tornado.alpha = transDays;
			engine.setTransparency(Math.round(255 * transDays * 0.8f));

			// Constant-acceleration motion in days: start + v*t + a*t²/2. E.g. speedX 1.5, accX
			// 0.15 and t = 4 add 6 + 1.2 tiles.
			tornado.x = tornado.startX;
			tornado.x += daysAlive * tornado.speedX;
			tornado.x += daysAlive * daysAlive * tornado.accX / 2;
			tornado.y = tornado.startY;
			tornado.y += daysAlive * tornado.speedY;
			tornado.y += daysAlive * daysAlive * tornado.accY / 2;

			drawTornado(tornado, engine);
		}

		// Restores full opacity so drawing after this disaster is not faded.
		engine.setTransparency(255);
	}

	private void drawTornado(Tornado tornado, Engine engine) {
		float x = tornado.x;
		float y = tornado.y;

		// The four tiles around the position are clamped into the map, so a tornado at or past an
		// edge still samples valid terrain heights for the bilinear blend below.
		int origBaseX = (int) Math.floor(x);
		int origBaseY = (int) Math.floor(y);

		// Fractional weights: x 3.25 and y 7.5 give tile00 a weight of 0.75 * 0.5 = 0.375.
		float alpha = x - origBaseX;
		float beta = y - origBaseY;

		Tile tile00 = city.getTile(Math.min(Math.max(origBaseX, 0), city.getWidth() - 1), Math.min(Math.max(origBaseY, 0), city.getHeight() - 1));
		Tile tile10 = city.getTile(Math.min(Math.max(origBaseX + 1, 0), city.getWidth() - 1), Math.min(Math.max(origBaseY, 0), city.getHeight() - 1));
		Tile tile01 = city.getTile(Math.min(Math.max(origBaseX, 0), city.getWidth() - 1), Math.min(Math.max(origBaseY + 1, 0), city.getHeight() - 1));
		Tile tile11 = city.getTile(Math.min(Math.max(origBaseX + 1, 0), city.getWidth() - 1), Math.min(Math.max(origBaseY + 1, 0), city.getHeight() - 1));

		float h = (1 - alpha) * (1 - beta) * tile00.ground.getTerrainAverageHeight()
				+ alpha * (1 - beta) * tile10.ground.getTerrainAverageHeight()
				+ (1 - alpha) * beta * tile01.ground.getTerrainAverageHeight()
				+ alpha * beta * tile11.ground.getTerrainAverageHeight();

		// The 0.5 offsets move the anchor to the tile centre after rotating to the current view.
		float rx = city.originalToRotatedX(x, y) + 0.5f;
		float ry = city.originalToRotatedY(x, y) + 0.5f;

		IsoConverter iso = city.getIsoConverter();
		int baseX = Math.round(iso.isoToAbsX(rx, ry));
		int baseY = Math.round(iso.isoToAbsY(rx, ry));
		// Raises the sprite by 12 scaled pixels per unit of interpolated terrain height.
		float yOffset = -h * 12 * iso.getAbsScaleY();

		Image img = Resources.IMAGE_WORLD;
		int time = date.getAnimationTime();
		// timeShift (0 to 99 from issue) desynchronises tornadoes. Neighbouring frames are blended
		// by the fractional part, e.g. p 3.4 blends frames[3] and frames[4] with part 0.4.
		// Clamping p at 0 keeps the modulo index non-negative.
		float p = (time + tornado.timeShift) / 200f;
		p *= tornadoAnimation.speed;
		p = Math.max(p, 0);
		int frameCount = tornadoAnimation.frames.length;
		int frame0 = tornadoAnimation.frames[(int) Math.floor(p) % frameCount];
		int frame1 = tornadoAnimation.frames[(int) Math.ceil(p) % frameCount];
		float part = p - (int) Math.floor(p);

		float s = city.getScale();
		// The funnel is drawn at twice the city scale, and the scale is reset before the ground
		// effect.
		engine.setScale(2 * s, 2 * s);

		Drawing.draw(img, baseX, baseY + yOffset, frame0, frame1, part, engine);

		engine.setScale(s, s);

		int tileX = Math.round(x);
		int tileY = Math.round(y);

		// The ground effect is drawn only when the rounded tile is on the map; abs keeps the frame
		// index non-negative.
		if (city.isValid(tileX, tileY)) {
			Tile tile = city.getTile(tileX, tileY);
			AnimationDraft anim = tile.ground.isWater() ? waterAnimation : landAnimation;
			int timeFrame = Math.round(anim.speed * (time + tornado.timeShift) / 200f);
			timeFrame = Math.abs(timeFrame);
			int frame = anim.frames[timeFrame % anim.frames.length];
			engine.drawImage(img, baseX, baseY + yOffset, frame);
		}
	}

	@Override
	public synchronized boolean isActive() {
		return !tornados.isEmpty();
	}

	@Override
	public synchronized boolean issue(int x, int y) {
		long day = date.getAbsoluteDay();

		Tornado tornado = new Tornado();
		// Lifetime is 30 to 59 whole days from the current day.
		tornado.timeShift = Resources.RND.nextInt(100);
		tornado.issueDay = day;
		tornado.endDay = day + Resources.RND.nextInt(30) + 30;
		tornado.x = x;
		tornado.y = y;
		tornado.startX = x;
		tornado.startY = y;

		float angle = Resources.RND.nextFloat() * 2 * 3.14159f;

		// Speed is 1 to 2 tiles per day in a uniformly random direction.
		float speed = Resources.RND.nextFloat() + 1;
		tornado.speedX = speed * (float) Math.cos(angle);
		tornado.speedY = speed * (float) Math.sin(angle);

		// Acceleration is a tenth of the speed, turned up to ±90 degrees from the direction of
		// motion, so paths curve.
		float acc = speed / 10;
		angle += 3.14159 / 2 * (2 * Resources.RND.nextFloat() - 1);
		tornado.accX = acc * (float) Math.cos(angle);
		tornado.accY = acc * (float) Math.sin(angle);

		tornados.add(tornado);

		startSound(tornado);

		((DefaultWeather) city.getComponent(12)).setTime(612697);

		return true;
	}

	@Override
	public synchronized int[] getLocation() {
		// Reports the first tornado, which after a draw is the one with the largest y; the casts
		// truncate toward zero. Returns null when there are none.
		if (!tornados.isEmpty()) {
			Tornado tornado = tornados.get(0);
			return new int[] {(int) tornado.x, (int) tornado.y};
		}
		return null;
	}

	@Override
	public boolean isAutoEnabled() {
		return Settings.disasterTornado;
	}

	@Override
	public float getAutoProbability() {
		return 0.005f;
	}

	/**
	 * Holds positions in tile coordinates and times in days; invalid is set by update, and alpha
	 * is set by draw and read as the sound volume.
	 */
	private class Tornado {
		private int timeShift;
		private long issueDay;
		private long endDay;
		private float x;
		private float y;
		private float startX;
		private float startY;
		private float speedX;
		private float speedY;
		private float accX;
		private float accY;
		private boolean invalid;
		private float alpha;
	}
}
