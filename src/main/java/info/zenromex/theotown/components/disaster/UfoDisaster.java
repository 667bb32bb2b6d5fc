/*
 * Runs a UFO attack on the city: each UFO descends, beams down on a spot, flies on to random
 * buildings, and finally flees or is shot down and leaves a crater. State advances in two places:
 * update() runs the whole-day timers and removes finished objects, while draw() runs the
 * time-of-day motion (descent, travel, escape, crash) and rocket flight, so mode changes happen in
 * both. Both call fetchTime() first, and the rest of the code reads the date values it caches.
 * Rockets added through addRocket() steer toward a target and, on exploding, can knock down a
 * building and mark nearby flying UFOs as destroyed. Only the UFO list is saved and loaded.
 */
package info.zenromex.theotown.components.disaster;

import info.zenromex.theotown.components.DefaultCatastrophe;
import info.zenromex.theotown.components.DefaultDate;
import info.zenromex.theotown.draft.AnimationDraft;
import info.zenromex.theotown.draft.BuildingDraft;
import info.zenromex.theotown.map.IsoConverter;
import info.zenromex.theotown.map.Tile;
import info.zenromex.theotown.map.components.Catastrophe;
import info.zenromex.theotown.map.components.Disaster;
import info.zenromex.theotown.map.objects.Building;
import info.zenromex.theotown.resources.Drafts;
import info.zenromex.theotown.resources.Resources;
import info.zenromex.theotown.resources.Settings;
import info.zenromex.theotown.util.Drawing;
import info.zenromex.theotown.util.Saveable;

import io.fenvatix.stapel2d.drawing.Colors;
import io.fenvatix.stapel2d.drawing.Engine;
import io.fenvatix.stapel2d.util.json.JsonReader;
import io.fenvatix.stapel2d.util.json.JsonWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class UfoDisaster extends Disaster {
	
	/**
	 * Mode works as a state machine: INIT descends into ATTACK, ATTACK alternates with MOVE
	 * between targets, and ATTACK ends in ESCAPE; a rocket hit turns ATTACK or MOVE into
	 * DESTROYED. startDay is reset on each change, so every timer counts from the latest change.
	 */
	public static class Ufo implements Saveable {
		public static final int MODE_INIT = 0, MODE_MOVE = 1, MODE_ATTACK = 2, MODE_ESCAPE = 3, MODE_DESTROYED = 4;
		private long startDay;
		public float x, y;
		private float startX, startY;
		private float targetX, targetY;
		private float speedX, speedY;
		private int mode;
		private int attacks;
		/**
		 * Hover height above the ground; drawing multiplies it by the iso Y scale to get the
		 * screen offset.
		 */
		public float height;
		/**
		 * Marks the UFO for removal in update(); it is not saved, so a loaded UFO always starts
		 * valid.
		 */
		private boolean invalid;

		/**
		 * Reads the fields of one object whose opening the caller has already consumed. Unknown
		 * keys are skipped, and keys missing from the data leave the Java default, so a UFO saved
		 * without "mode" loads in mode 0, INIT.
		 */
		@Override
		public void load(JsonReader src) throws IOException {
			while (src.hasNext())
				switch (src.nextName()) {
				case "sd":
					startDay = src.nextLong();
					break;
				case "x":
					x = src.nextFloat();
					break;
				case "y":
					y = src.nextFloat();
					break;
				case "start x":
					startX = src.nextFloat();
					break;
				case "start y":
					startY = src.nextFloat();
					break;
				case "tx":
					targetX = src.nextFloat();
					break;
				case "ty":
					targetY = src.nextFloat();
					break;
				case "sx":
					speedX = src.nextFloat();
					break;
				case "sy":
					speedY = src.nextFloat();
					break;
				case "mode":
					mode = src.nextInt();
					break;
				case "attacks":
					attacks = src.nextInt();
					break;
				case "height":
					height = src.nextFloat();
					break;
				default:
					src.skipValue();
				}
		}
		
		/**
		 * Writes the same keys that load() reads; renaming one here without changing load() would
		 * reset that field on the next load.
		 */
		@Override
		public void save(JsonWriter dest) throws IOException {
			dest.name("sd").value(startDay);
			dest.name("x").value(x);
			dest.name("y").value(y);
			dest.name("start x").value(startX);
			dest.name("start y").value(startY);
			dest.name("tx").value(targetX);
			dest.name("ty").value(targetY);
			dest.name("sx").value(speedX);
			dest.name("sy").value(speedY);
			dest.name("mode").value(mode);
			dest.name("attacks").value(attacks);
			dest.name("height").value(height);
		}
	}
	
	/**
	 * Position is in tile units on x and y, and z is a height compared with tile and building
	 * heights in explodeRocket(). Rockets are not saved.
	 */
	public static class Rocket {
		private float x, y, z;
		private float speedX, speedY, speedZ;
		private float targetX, targetY, targetZ;
		private boolean invalid;
		private long startDay;
	}
	
	public static class Explosion {
		private float x, y, z;
		/**
		 * The animationTime at creation; drawExplosion() derives the frame from the time elapsed
		 * since then.
		 */
		private int animationStart;
		private boolean invalid;
	}
	
	private AnimationDraft ufoAnimation, beamAnimation, dustAnimation, lightAnimation;
	private BuildingDraft craterDraft;
	private AnimationDraft explosionAnimation, rocketAnimation;
	
	private List<Ufo> ufos = new ArrayList<>();
	private List<Rocket> rockets = new ArrayList<>();
	private List<Explosion> explosions = new ArrayList<>();
	
	/**
	 * Cached by fetchTime() at the start of update(), draw() and issue(); the helpers read these
	 * instead of asking the date component again.
	 */
	private Long currentDay;
	private float dayPart;
	private int animationTime;
	private int timeDelta;
	
	public UfoDisaster() {
		ufoAnimation = (AnimationDraft) Drafts.ALL.get("$ufo00");
		beamAnimation = (AnimationDraft) Drafts.ALL.get("$ufo_beam00");
		dustAnimation = (AnimationDraft) Drafts.ALL.get("$animationtornadodirt00");
		lightAnimation = (AnimationDraft) Drafts.ALL.get("$ufo_light00");
		craterDraft = (BuildingDraft) Drafts.ALL.get("$ufo_crater00");
		explosionAnimation = (AnimationDraft) Drafts.ALL.get("$animexplosion00");
		rocketAnimation = (AnimationDraft) Drafts.ALL.get("$mlty_rocket00");
	}
	
	/**
	 * Loaded UFOs are appended to the current list rather than replacing it.
	 */
	@Override
	public void load(JsonReader src) throws IOException {
		while (src.hasNext())
			switch (src.nextName()) {
			case "ufos":
				src.beginArray();
				while (src.hasNext()) {
					src.beginObject();
					Ufo ufo = new Ufo();
					ufo.load(src);
					ufos.add(ufo);
					src.endObject();
				}
				src.endArray();
				break;
			default:
				src.skipValue();
			}
	}

	@Override
	public void save(JsonWriter dest) throws IOException {
		dest.name("ufos").beginArray();
		for (int i = 0; i < ufos.size(); i++) {
			dest.beginObject();
			ufos.get(i).save(dest);
			dest.endObject();
		}
		dest.endArray();
	}

	@Override
	public void prepare() {
		
	}
	
	/**
	 * Reads the city component at index 1 as the date and copies the day, the fraction of the day,
	 * and the animation time and its last step.
	 */
	private void fetchTime() {
		DefaultDate date = (DefaultDate) city.getComponent(1);
		currentDay = date.getAbsoluteDay();
		dayPart = date.getDayPart();
		animationTime = date.getAnimationTime();
		timeDelta = date.getAnimationTimeDelta();
	}
	
	@Override
	public void update() {
		fetchTime();
		
		// Steps the index back after a removal so the element that shifted into slot i is not
		// skipped.
		for (int i = 0; i < ufos.size(); i++) {
			Ufo ufo = ufos.get(i);
			updateUfo(ufo);
			if (ufo.invalid) {
				ufos.remove(i);
				i--;
			}
		}
		
		// Rockets are moved and flagged inside draw(); this loop only drops the flagged ones.
		for (int i = 0; i < rockets.size(); i++) {
			Rocket rocket = rockets.get(i);
			if (rocket.invalid) {
				rockets.remove(i);
				i--;
			}
		}
		
		for (int i = 0; i < explosions.size(); i++) {
			Explosion explosion = explosions.get(i);
			if (explosion.invalid) {
				explosions.remove(i);
				i--;
			}
		}
		
		// Sorts by rx - ry in rotated coordinates, with the comparator's signum rounded to -1, 0
		// or 1. A UFO at rotated (2, 1), key 1, comes before one at (5, 2), key 3. draw() walks
		// the list in this order, so it decides which UFO is painted over which.
		Collections.sort(ufos, new Comparator<UfoDisaster.Ufo>() {
			@Override
			public int compare(Ufo o1, Ufo o2) {
				float ix0 = o1.x, iy0 = o1.y;
				float rx0 = city.originalToRotatedX(ix0, iy0);
				float ry0 = city.originalToRotatedY(ix0, iy0);
				
				float ix1 = o2.x, iy1 = o2.y;
				float rx1 = city.originalToRotatedX(ix1, iy1);
				float ry1 = city.originalToRotatedY(ix1, iy1);
				return Math.round(Math.signum(rx0 - ry0 - rx1 + ry1));
			}
		});
	}
	
	private void updateUfo(Ufo ufo) {
		switch (ufo.mode) {
		case Ufo.MODE_ATTACK:
			// Counted in whole days: a UFO that reached its target on day 10 runs onDestroy() on
			// every update from day 16, and on day 17 the attack ends.
			if (currentDay - ufo.startDay >= 6) {
				onDestroy(ufo);
			}
			if (currentDay - ufo.startDay >= 7) {
				ufo.attacks++;
				// The third finished attack, or a failed pick of a new building, sends the UFO
				// away instead of on to another target.
				if (ufo.attacks >= 3 || !selectTarget(ufo)) {
					ufo.mode = Ufo.MODE_ESCAPE;
					ufo.startDay = currentDay;
				} else {
					ufo.mode = Ufo.MODE_MOVE;
					ufo.startDay = currentDay;
				}
			}
			break;
		case Ufo.MODE_DESTROYED:
			// Four days matches the crash fall in drawUfo(), so the crater appears when the wreck
			// reaches its lowest point.
			if (currentDay - ufo.startDay >= 4) {
				createCrater(ufo);
				
				ufo.invalid = true;
			}
			break;
		default:
			
		}
	}
	
	private void createCrater(Ufo ufo) {
		((Catastrophe) city.getComponent(6)).issueQuake();
		int x = (int) Math.floor(ufo.x) - 3, y = (int) Math.floor(ufo.y) - 3;
		modifier.tryToPlaceCrater(craterDraft, x, y);
	}
	
	/**
	 * Aims at the center of a randomly chosen building's footprint and records the current
	 * position as the start of the MOVE easing. A building at (10, 4) of size 3 by 2 gives the
	 * target (11.5, 5). Returns false for an empty city or if any step throws.
	 */
	private boolean selectTarget(Ufo ufo) {
		List<Building> buildings = city.getBuildings();
		if (!buildings.isEmpty()) {
			try {
				Building building = buildings.get(Resources.RND.nextInt(buildings.size()));
				ufo.startX = ufo.x;
				ufo.startY = ufo.y;
				ufo.targetX = building.getX() + building.getWidth() / 2f;
				ufo.targetY = building.getY() + building.getHeight() / 2f;
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Two passes over the square of radius 5 around the UFO's rounded tile, clamped to the map
	 * edges.
	 */
	private void onDestroy(Ufo ufo) {
		int radius = 5, dtRadius = 3;
		int sourceX = Math.round(ufo.x);
		int sourceY = Math.round(ufo.y);
		for (int y = Math.max(sourceY - radius, 0); y <= Math.min(sourceY + radius, city.getHeight() - 1); y++) {
			for (int x = Math.max(sourceX - radius, 0); x <= Math.min(sourceX + radius, city.getWidth() - 1); x++) {
				city.getTile(x, y);
				
				int dx = x - sourceX;
				int dy = y - sourceY;
				int dsq = dx * dx + dy * dy;

				// Destroys tiles within a circle of radius 3: offset (2, 2) gives 8 and is
				// destroyed, offset (3, 1) gives 10 and is spared.
				if (dsq <= dtRadius * dtRadius) {
					modifier.destroy(x, y, false);
				}
			}
		}
		
		// Runs after all destruction, so fire is started only in buildings still standing within
		// radius 5, where dsq is at most 25.
		for (int y = Math.max(sourceY - radius, 0); y <= Math.min(sourceY + radius, city.getHeight() - 1); y++) {
			for (int x = Math.max(sourceX - radius, 0); x <= Math.min(sourceX + radius, city.getWidth() - 1); x++) {
				Tile tile = city.getTile(x, y);
				
				int dx = x - sourceX;
				int dy = y - sourceY;
				int dsq = dx * dx + dy * dy;
				
				if (dsq <= radius * radius) {
					if (tile.building != null) {
						FireDisaster fireDisaster = ((DefaultCatastrophe) city.getComponent(6)).getDisaster(FireDisaster.class);
						fireDisaster.issue(tile.building);
					}
				}
			}
		}
	}
	
	/**
	 * Position, speed and target use the same units as Rocket; the start day comes straight from
	 * the date component, since the cached day may not yet be set.
	 */
	public void addRocket(float x, float y, float z, float sx, float sy, float sz, float tx, float ty, float tz) {
		Rocket rocket = new Rocket();
		rocket.x = x;
		rocket.y = y;
		rocket.z = z;
		rocket.speedX = sx;
		rocket.speedY = sy;
		rocket.speedZ = sz;
		rocket.targetX = tx;
		rocket.targetY = ty;
		rocket.targetZ = tz;
		rocket.startDay = ((DefaultDate) city.getComponent(1)).getAbsoluteDay();
		rockets.add(rocket);
	}
	
	/**
	 * Screen-space hit test: projects each flying UFO's position, lifted by its height, to
	 * absolute screen coordinates and measures the pointer's distance in scaled units.
	 */
	public UfoDisaster.Ufo getUfoAt(float px, float py) {
		IsoConverter iso = city.getIsoConverter();
		
		for (int i = 0; i < ufos.size(); i++) {
			Ufo ufo = ufos.get(i);
			if (ufo.mode == Ufo.MODE_ATTACK || ufo.mode == Ufo.MODE_MOVE) {
				float ix = ufo.x, iy = ufo.y;
				float sx = iso.getAbsScaleY(), sy = iso.getAbsScaleY();
				float rx = city.originalToRotatedX(ix, iy);
				float ry = city.originalToRotatedY(ix, iy);
				float x = iso.isoToAbsX(rx, ry);
				float y = iso.isoToAbsY(rx, ry) - ufo.height * sy;
				// dy is doubled so the hit area is an ellipse twice as wide as it is tall. With
				// scale 1, a pointer 60 to the side and 20 below gives sqrt(3600 + 1600) ≈ 72,
				// which is within 80 and hits.
				float dx = (px - x) / sx, dy = 2 * (py - y) / sy;
				float dist = (float) Math.sqrt(dx * dx + dy * dy);
				if (dist <= 80f) {
					return ufo;
				}
			}
		}
		
		return null;
	}
	
	private void addUfo(float x, float y) {
		Ufo ufo = new Ufo();
		// The resting hover height; the INIT descent in drawUfo() adds up to 800 more above it.
		ufo.height = 256;
		ufo.x = x;
		ufo.y = y;
		ufo.mode = Ufo.MODE_INIT;
		ufo.startDay = ((DefaultDate) city.getComponent(1)).getAbsoluteDay();
		
		ufos.add(ufo);
	}
	
	private void addExplosion(float x, float y, float z) {
		Explosion explosion = new Explosion();
		explosion.x = x;
		explosion.y = y;
		explosion.z = z;
		explosion.animationStart = animationTime;
		explosions.add(explosion);
	}

	@Override
	public synchronized boolean isActive() {
		return !ufos.isEmpty();	
	}

	/**
	 * If a UFO is in ATTACK or MOVE, the last such one in list order is sent to (x, y) instead of
	 * spawning another; otherwise a new UFO appears at the tile's center. It returns true in both
	 * cases.
	 */
	@Override
	public synchronized boolean issue(int x, int y) {
		Ufo selectedUfo = null;
		for (int i = 0; i < ufos.size(); i++) {
			if (ufos.get(i).mode == Ufo.MODE_ATTACK || ufos.get(i).mode == Ufo.MODE_MOVE) {
				selectedUfo = ufos.get(i);
			}
		}
		
		if (selectedUfo != null) {
			fetchTime();
			
			selectedUfo.mode = Ufo.MODE_MOVE;
			selectedUfo.startX = selectedUfo.x;
			selectedUfo.startY = selectedUfo.y;
			selectedUfo.targetX = x;
			selectedUfo.targetY = y;
			selectedUfo.startDay = currentDay;
		} else {
			addUfo(x + 0.5f, y + 0.5f);
		}
		
		return true;
	}

	@Override
	public synchronized int[] getLocation() {
		// Uses the first UFO in the order set by the last sort in update().
		if (!ufos.isEmpty()) {
			Ufo ufo = ufos.get(0);
			return new int[]{Math.round(ufo.x), Math.round(ufo.y)};
		} else {
			return null;
		}
	}

	@Override
	public boolean isAutoEnabled() {
		return Settings.disasterUfo;
	}

	@Override
	public float getAutoProbability() {
		return 0.001f;
	}
	
	@Override
	public void draw(Engine engine) {
		// Rockets advance here, once per drawn frame, by the animation time step, so their speed
		// follows frame time rather than game days.
		fetchTime();
		
		for (int i = 0; i < rockets.size(); i++) {
			Rocket rocket = rockets.get(i);
			if (!rocket.invalid) {
				updateRocket(rocket);
				drawRocket(rocket, engine);
			}
		}
		
		for (int i = 0; i < ufos.size(); i++) {
			Ufo ufo = ufos.get(i);
			if (!ufo.invalid) {
				drawUfo(ufo, engine);
			}
		}
		
		for (int i = 0; i < explosions.size(); i++) {
			Explosion explosion = explosions.get(i);
			if (!explosion.invalid) {
				drawExplosion(explosion, engine);
			}
		}
	}
	
	private void drawRocket(Rocket rocket, Engine engine) {
		engine.setColor(Colors.WHITE);
		
		IsoConverter iso = city.getIsoConverter();
		
		float ix = rocket.x, iy = rocket.y;
		float sx = iso.getAbsScaleX(), sy = iso.getAbsScaleY();
		float rx = city.originalToRotatedX(ix, iy);
		float ry = city.originalToRotatedY(ix, iy);
		float x = iso.isoToAbsX(rx, ry);
		float y = iso.isoToAbsY(rx, ry);
		
		float height = rocket.z;

		// Cycles rocket frames with animationTime and lifts the sprite by z times the Y scale.
		engine.drawImage(Resources.IMAGE_WORLD, x, y - height * sy, rocketAnimation.frames[animationTime % rocketAnimation.frames.length]);
	}
	
	private void drawExplosion(Explosion explosion, Engine engine) {
		engine.setColor(Colors.WHITE);
		IsoConverter iso = city.getIsoConverter();
		
		float ix = explosion.x, iy = explosion.y;
		float sx = iso.getAbsScaleX(), sy = iso.getAbsScaleY();
		float rx = city.originalToRotatedX(ix, iy);
		float ry = city.originalToRotatedY(ix, iy);
		float x = iso.isoToAbsX(rx, ry);
		float y = iso.isoToAbsY(rx, ry);
		
		float height = explosion.z;

		int frameCount = explosionAnimation.frames.length;
		// One frame per 100 units of animation time, so an 8-frame animation lasts 800 units;
		// after that the explosion flags itself and is not drawn again, and update() removes it.
		int frame = (animationTime - explosion.animationStart) / 100;
		if (frame >= frameCount) {
			explosion.invalid = true;
			return;
		}
		engine.drawImage(Resources.IMAGE_WORLD, x, y - height * sy, explosionAnimation.frames[frame]);
	}
	
	private void updateRocket(Rocket rocket) {
		// The time step is timeDelta divided by 1000, and every change below scales with it.
		float dt = timeDelta / 1000f;
		rocket.x += dt * rocket.speedX;
		rocket.y += dt * rocket.speedY;
		rocket.z += dt * rocket.speedZ;
		
		float alpha = 0.8f;
		
		// Replaces a share alpha * dt of each speed component with the offset to the target; with
		// dt 0.05 that share is 4%.
		rocket.speedX = (1 - alpha * dt) * rocket.speedX + alpha * dt * (rocket.targetX - rocket.x);
		rocket.speedY = (1 - alpha * dt) * rocket.speedY + alpha * dt * (rocket.targetY - rocket.y);
		rocket.speedZ = (1 - alpha * dt) * rocket.speedZ + alpha * dt * (rocket.targetZ - rocket.z);
		
		// Rescales the speed so that sqrt(sx² + sy² + sz²/64) becomes 8, counting vertical speed
		// at one eighth. Speeds (3, 4, 0) give distance 0.625 and become (4.8, 6.4, 0).
		float distance = 0.125f * (float) Math.sqrt(rocket.speedX * rocket.speedX + rocket.speedY * rocket.speedY + rocket.speedZ * rocket.speedZ / 64f);
		rocket.speedX /= distance;
		rocket.speedY /= distance;
		rocket.speedZ /= distance;
		
		// compute alignment of rocket
		float align = rocket.speedX * (rocket.targetX - rocket.x) + rocket.speedY * (rocket.targetY - rocket.y);
		
		// Explodes once horizontal motion no longer points toward the target, meaning it has
		// passed it, or once the rocket is at or below the ground height of its tile.
		if (align <= 0 || rocket.z <= city.getTileHeight((int) Math.floor(rocket.x), (int) Math.floor(rocket.y))) {
			explodeRocket(rocket);
		}
		
		// A rocket leaving the map is dropped; explodeRocket() has already flagged it if it
		// exploded on this step.
		if (rocket.x < 0 || rocket.y < 0 || rocket.x >= city.getWidth() || rocket.y >= city.getHeight()) {
			rocket.invalid = true;
		}
	}
	
	private void explodeRocket(Rocket rocket) {
		int x = (int) Math.floor(rocket.x), y = (int) Math.floor(rocket.y);
		int z = Math.round(rocket.z);
		if (city.isValid(x, y)) {
			Tile tile = city.getTile(x, y);
			
			// A building is hit only if the blast height is at most buildHeight * 8; buildHeight 4
			// gives 32.
			if (tile.building != null && z <= tile.building.getDraft().buildHeight * 64 / 8) {
				modifier.destroyBuilding(tile.building, false);
			}
			
			// Any UFO in ATTACK or MOVE within 4 units of the blast, measured in 3D with tile
			// offsets and height in one distance, starts its crash.
			int dt = 4;
			for (int i = 0; i < ufos.size(); i++) {
				Ufo ufo = ufos.get(i);
				if (ufo.mode == Ufo.MODE_ATTACK || ufo.mode == Ufo.MODE_MOVE) {
					float dx = ufo.x - x;
					float dy = ufo.y - y;
					float dz = ufo.height - z;
					
					float dist = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
					if (dist <= dt) {
						ufo.startDay = currentDay;
						ufo.mode = Ufo.MODE_DESTROYED;
					}
				}
			}
			
			// The explosion sits at the integer tile corner and rounded height; the rocket is
			// flagged whether or not the tile was valid.
			addExplosion(x, y, z);
		}
		rocket.invalid = true;
	}
	
	private void drawUfo(Ufo ufo, Engine engine) {
		IsoConverter iso = city.getIsoConverter();
		
		if (ufo.mode == Ufo.MODE_MOVE) {
			float dx = ufo.targetX - ufo.startX;
			float dy = ufo.targetY - ufo.startY;
			// Travel time grows with the logarithm of the distance: 10 tiles take 1 + ln 11 ≈ 3.4
			// days, and a target on the spot takes 1 day.
			float days = Math.max(dayPart + (currentDay  - ufo.startDay), 0) / (1 + (float) Math.log(Math.sqrt(dx * dx + dy * dy) + 1));
			// Cosine easing: p is 0, 0.5 and 1 at the start, middle and end, and moves slowly near
			// both ends.
			float p = 0.5f - 0.5f * (float) Math.cos(Math.min(days, 1) * Math.PI);
			ufo.x = ufo.startX + p * dx;
			ufo.y = ufo.startY + p * dy;
			
			if (days >= 1) {
				ufo.mode = Ufo.MODE_ATTACK;
				ufo.startDay = currentDay;
				ufo.x = ufo.targetX;
				ufo.y = ufo.targetY;
			}
		}
		
		// draw ufo
		float ix = ufo.x, iy = ufo.y;
		float sx = iso.getAbsScaleX(), sy = iso.getAbsScaleY();
		float rx = city.originalToRotatedX(ix, iy);
		float ry = city.originalToRotatedY(ix, iy);
		float x = iso.isoToAbsX(rx, ry);
		float y = iso.isoToAbsY(rx, ry);
		
		float height = ufo.height;
		
		float angle = 0;
		
		// descend over 2 days
		if (ufo.mode == Ufo.MODE_INIT) {
			// Descent over 2 days: extra height is (1 - days)² * 800, so +800 at the start, +200
			// after one day and none after two, when the attack begins.
			float days = Math.max(dayPart + (currentDay  - ufo.startDay), 0) / 2f;
			height += Math.pow(Math.max(1 - days, 0), 2) * 800;
			
			if (days >= 1) {
				ufo.mode = Ufo.MODE_ATTACK;
				ufo.startDay = currentDay;
			}
		}
		
		// escape over 2 days
		if (ufo.mode == Ufo.MODE_ESCAPE) {
			// Mirror of the descent; once two days have passed the UFO is flagged and returns
			// without being drawn.
			float days = Math.max(dayPart + (currentDay  - ufo.startDay), 0) / 2f;
			height += Math.pow(Math.max(days, 0), 2) * 800;
			
			if (days >= 1) {
				ufo.invalid = true;
				return;
			}
		}
		
		// crash over 4 days
		float destructionStartDay = 0.25f;
		if (ufo.mode == Ufo.MODE_DESTROYED) {
			float days = Math.max(dayPart + (currentDay  - ufo.startDay), 0) / 4f;
			// The crash sinks the UFO to 10% of its height and tilts it to a quarter of PI radians
			// over the 4 days.
			height *= 1 - 0.9f * (float) Math.pow(Math.min(days, 1), 2);
			angle = Math.min(days, 1) * (destructionStartDay * (float) Math.PI);
		}
		
		float ufoX = x;
		float ufoY = y - height * sy;
		float groundY = y;
		
		if (ufo.mode == Ufo.MODE_ATTACK) {
			// Dust frame from the animation's speed and time; the absolute value keeps the modulo
			// index non-negative.
			int timeFrame = Math.round(dustAnimation.speed * animationTime / 200f);
			timeFrame = Math.abs(timeFrame);
			int frame = dustAnimation.frames[timeFrame % dustAnimation.frames.length];
			int frame2 = dustAnimation.frames[(timeFrame + 1) % dustAnimation.frames.length];
			engine.setScale(4 * sx, 4 * sy);
			Drawing.draw(Resources.IMAGE_WORLD, x, y, frame, frame2, (dustAnimation.speed * animationTime / 200f) % 1, engine);
			engine.drawImage(Resources.IMAGE_WORLD, x, y, frame);
			engine.setScale(sx, sy);
			
			// beam
			float step = 30;
			engine.setAdditive(100);
			// Beam slices every 30 units from the ground up to the UFO's height; their starting
			// offset shrinks as time passes, so the slices scroll toward the ground.
			for (float beamY = step - (animationTime / 100 % step); beamY < height; beamY += step) {
				// Slice scale falls from 6 at the ground to 1 at the UFO; halfway up it is 5 *
				// 0.25 + 1 = 2.25. Opacity fades in over the lowest 10 units.
				float r = 1 - beamY / height;
				r = 5 * r * r + 1;
				engine.setScale(r * sx, r * sy);
				engine.setTransparency(Math.round(255 * Math.min(beamY / 10, 1)));
				engine.drawImage(Resources.IMAGE_WORLD, Math.round(ufoX), Math.round(groundY - beamY * sy), beamAnimation.frames[0]);
			}
			engine.setAdditive(0);
			engine.setTransparency(255);
			engine.setScale(sx, sy);
		}

		if (ufo.mode != Ufo.MODE_DESTROYED) {
			engine.drawImage(Resources.IMAGE_WORLD, Math.round(ufoX), Math.round(ufoY), ufoAnimation.frames[0]);
			
			// ufo ring
			engine.setAdditive(255);
			// 40 lights on an ellipse 64 wide and 32 tall, raised by 8 under the UFO; each light's
			// frame is offset by its index, so the pattern runs around the ring.
			int count = 40;
			for (int i = 0; i < count; i++) {
				float radius = 64;
				float a = 2 * (float) Math.PI * i / count;
				float dx = radius * (float) Math.cos(a) * sx;
				float dy = (0.5f * radius * (float) Math.sin(a) - 0.125f * radius) * sy;
				int timeFrame = Math.round(lightAnimation.speed * animationTime / 200f) + i;
				int frame = lightAnimation.frames[timeFrame % lightAnimation.frames.length];
				engine.drawImage(Resources.IMAGE_WORLD, ufoX + dx, ufoY + dy, frame);
			}
			engine.setAdditive(0);
		} else {
			// A falling UFO is drawn only as the tilted sprite, with no ring or beam.
			engine.drawImageRotated(Resources.IMAGE_WORLD, Math.round(ufoX), Math.round(ufoY), ufoAnimation.frames[0], angle);
		}
	}

	/**
	 * Fills the given list with the current UFOs after clearing it, so a caller can reuse one
	 * list; null gets a new ArrayList.
	 */
	public synchronized List<Ufo> getUfos(List<Ufo> targetList) {
		if (targetList == null) {
			targetList = new ArrayList<Ufo>();
		}
		targetList.clear();
		
		targetList.addAll(ufos);
		return targetList;
	}
}
