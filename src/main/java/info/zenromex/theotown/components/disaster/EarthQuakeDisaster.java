/*
 * Each issued quake records a centre, an issue day, and a random direction vector of length 40 to
 * 80. update() measures fractional days and runs up to four destruction waves over eight days,
 * then drops the quake. A wave destroys randomly chosen tiles near the line through the centre
 * along that vector, within a disc as wide as its length. A looping sound follows the quake until
 * it is marked invalid. Nothing is saved, so quakes do not survive reloading. Only one quake runs
 * at a time.
 */
package info.zenromex.theotown.components.disaster;

import info.zenromex.theotown.components.DefaultSoundManager;
import info.zenromex.theotown.components.soundsource.AbstractTileSoundSource;
import info.zenromex.theotown.components.soundsource.BuildingSoundSource;
import info.zenromex.theotown.map.Tile;
import info.zenromex.theotown.map.components.Catastrophe;
import info.zenromex.theotown.map.components.Disaster;
import info.zenromex.theotown.map.objects.Building;
import info.zenromex.theotown.resources.Resources;
import info.zenromex.theotown.resources.Settings;
import info.zenromex.theotown.resources.SoundType;

import io.fenvatix.stapel2d.util.json.JsonReader;
import io.fenvatix.stapel2d.util.json.JsonWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class EarthQuakeDisaster extends Disaster {

	private class Quake {
		private long issueDay;
		private int x, y;
		/**
		 * The direction vector of the quake. Used for collapse tiles.
		 */
		private float dx, dy;
		/**
		 * Number of waves already run; update compares it with elapsed progress.
		 */
		private int destructionCount;
		/**
		 * Set on expiry so the looping sound source reports itself invalid.
		 */
		private boolean invalid;
	}

	private final List<Quake> quakes;

	public EarthQuakeDisaster() {
		quakes = new ArrayList<Quake>();
	}

	@Override
	public void load(JsonReader src) throws IOException {
		while (src.hasNext()) {
			switch (src.nextName()) {
			default:
				src.skipValue();
			}
		}
	}

	@Override
	public void save(JsonWriter dest) throws IOException {
	}

	private void startSound(final Quake quake) {
		DefaultSoundManager soundManager = (DefaultSoundManager) city.getComponent(15);
		soundManager.playLoop(Resources.SOUND_EARTHQUAKE, SoundType.GAME, new AbstractTileSoundSource(city) {
			@Override
			public float getTileX() {
				// The sound covers a 5×5 tile area centred on the quake.
				return quake.x - 2;
			}

			@Override
			public float getTileY() {
				return quake.y - 2;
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
				return !quake.invalid;
			}
		});
	}

	@Override
	public synchronized boolean isActive() {
		return !quakes.isEmpty();
	}

	@Override
	public synchronized void update() {

		float day = date.getAbsoluteDay() + date.getDayPart();

		Iterator<Quake> it = quakes.iterator();

		while (it.hasNext()) {
			Quake quake = it.next();

			float deltaDays = day - quake.issueDay;

			// p runs from 0 to 1 over 8 days, and destructionP from 0 to 4. At most one wave runs
			// per update, so waves start after about 0, 2, 4 and 6 days. Example: 2.5 days gives
			// 2.0 against a count of 1, so the second wave runs.
			float p = deltaDays / 8f;
			float destructionP = p * 4;

			// After 8 days the quake is removed and marked invalid, which ends its sound.
			if (p >= 1f) {
				quake.invalid = true;
				it.remove();
				continue;
			}

			if (destructionP > quake.destructionCount) {
				destructionWave(quake);

				quake.destructionCount++;
			}
		}
	}

	private void destructionWave(Quake quake) {
		// Locks the city while tiles are destroyed.
		synchronized (city) {
			float length = (float) Math.sqrt(quake.dx * quake.dx + quake.dy
					* quake.dy);

			// Scans the bounding square, then skips tiles outside the disc of radius length.
			int radius = (int) Math.ceil(length);

			for (int x = quake.x - radius; x <= quake.x + radius; x++) {
				for (int y = quake.y - radius; y <= quake.y + radius; y++) {

					if (city.isValid(x, y)) {
						// Inside radius?
						int dx = x - quake.x, dy = y - quake.y;
						float distance = (float) Math.sqrt(dx * dx + dy * dy);
						if (distance > length) {
							continue;
						}

						// Calculate orthogonal distance
						float nx = -quake.dy / length, ny = quake.dx / length;

						float orthDistance = Math.abs(nx * dx + ny * dy);

						float r = Resources.RND.nextFloat();
						// The allowed width is r²·length·0.1. Example: length 60 gives at most 6
						// tiles, and squaring r keeps most cracks narrow.
						if (orthDistance <= r * r * length * .1f) {
							Tile tile = city.getTile(x, y);
							// Destroy tile
							Building building = tile.building;
							// Sound plays only for unlocked, destroyable buildings, but destroy()
							// runs on every selected tile.
							if (building != null && !building.isLocked()
									&& building.getDraft().destroyable) {
								DefaultSoundManager soundManager = (DefaultSoundManager) city
										.getComponent(15);
								soundManager.playOnce(Resources.SOUND_DESTROY,
										SoundType.GAME,
										new BuildingSoundSource(city, building));
							}
							modifier.destroy(x, y, false);
						}
					}
				}
			}
		}
	}

	@Override
	public synchronized boolean issue(int x, int y) {
		if (isActive()) {
			return false;
		}

		Quake quake = new Quake();

		quake.issueDay = date.getAbsoluteDay();
		quake.x = x;
		quake.y = y;

		// Generate direction vector
		float r = Resources.RND.nextFloat() * (float) Math.PI * 2f;

		// Force is between 40 and 80, the quake's reach in tiles.
		float force = 40 + 40 * Resources.RND.nextFloat();
		quake.dx = force * (float) Math.cos(r);
		quake.dy = force * (float) Math.sin(r);

		quake.destructionCount = 0;
		synchronized (quakes) {
			quakes.add(quake);
			startSound(quake);
		}

		// The quake is also reported to the catastrophe component.
		Catastrophe catastrophe = (Catastrophe) city.getComponent(6);
		catastrophe.issueQuake();

		return true;
	}

	@Override
	public synchronized int[] getLocation() {
		if (!quakes.isEmpty()) {
			Quake quake = quakes.get(0);
			return new int[] { quake.x, quake.y };
		} else {
			// Returns {0, 0} rather than null when no quake runs.
			return new int[] { 0, 0 };
		}
	}

	@Override
	public boolean isAutoEnabled() {
		return Settings.disasterEarthquake;
	}

	@Override
	public float getAutoProbability() {
		// Auto-issue happens only if the earthquake setting is on.
		return 0.002f;
	}
}
