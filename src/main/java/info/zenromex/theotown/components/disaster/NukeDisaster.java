/*
 * Simulates nuclear blasts on the city grid and draws a scaled, cross-faded mushroom-cloud
 * animation at each blast point. Issuing at a tile that holds a building centers the blast on that
 * building and takes the radius and radioactivity from its draft; the core issue method then works
 * through a queue of blast centers, destroying tiles inside a randomly jittered circle and
 * queueing every explosive building it destroys as a further, larger blast. Each processed center
 * adds a Nuke record stamped with the current animation time; update drops records whose progress
 * reaches 1, and draw renders the rest. Nothing is saved, and load only skips any stored values,
 * so blasts in progress do not survive a reload.
 */
package info.zenromex.theotown.components.disaster;

import info.zenromex.theotown.components.DefaultSoundManager;
import info.zenromex.theotown.components.soundsource.AreaSoundSource;
import info.zenromex.theotown.draft.AnimationDraft;
import info.zenromex.theotown.map.IsoConverter;
import info.zenromex.theotown.map.components.Catastrophe;
import info.zenromex.theotown.map.components.Disaster;
import info.zenromex.theotown.map.objects.Building;
import info.zenromex.theotown.resources.Drafts;
import info.zenromex.theotown.resources.Resources;
import info.zenromex.theotown.resources.Settings;
import info.zenromex.theotown.resources.SoundType;
import info.zenromex.theotown.util.Functions;
import info.zenromex.theotown.util.PackedInt;

import io.fenvatix.stapel2d.drawing.Engine;
import io.fenvatix.stapel2d.drawing.Image;
import io.fenvatix.stapel2d.util.IntList;
import io.fenvatix.stapel2d.util.json.JsonReader;
import io.fenvatix.stapel2d.util.json.JsonWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class NukeDisaster extends Disaster {

	/**
	 * The frame count of this draft sets both how long a cloud lives and how its progress maps
	 * onto frames.
	 */
	private AnimationDraft animationDraft;

	private List<Nuke> nukes = new ArrayList<Nuke>();

	public NukeDisaster() {
		animationDraft = (AnimationDraft) Drafts.ALL.get("$mushroomcloud00");
	}

	@Override
	public void load(JsonReader src) throws IOException {
		// Nothing is stored; skip whatever values are present
		while (src.hasNext()) {
			src.nextName();
			src.skipValue();
		}
	}

	@Override
	public void save(JsonWriter dest) throws IOException {

	}

	/**
	 * Progress runs from 0 to 1 over 800 animation-time units per frame, because the elapsed time
	 * is divided by 200, by the frame count and by 4; with 10 frames a cloud lasts 8000 units. A
	 * clock earlier than the start stamp returns 1, so such a record is removed on the next
	 * update.
	 */
	private float getProgess(Nuke nuke) {
		int time = date.getAnimationTime();
		if (time < nuke.startAnimTime)
			return 1;
		return (float) (time - nuke.startAnimTime) / 200 / animationDraft.frames.length / 4;
	}

	@Override
	public void update() {
		// Decrementing i after a removal makes the element that shifted into slot i get checked
		// too.
		for (int i = 0; i < nukes.size(); i++) {
			if (getProgess(nukes.get(i)) >= 1) {
				nukes.remove(i);
				i--;
			}
		}
	}

	@Override
	public void draw(Engine engine) {
		if (nukes.isEmpty())
			return;

		for (int i = 0; i < nukes.size(); i++) {
			Nuke nuke = nukes.get(i);
			float x = nuke.x;
			float y = nuke.y;
			float rx = city.originalToRotatedX(x, y) - 4;
			float ry = city.originalToRotatedY(x, y) - 4;
			IsoConverter iso = city.getIsoConverter();
			int baseX = Math.round(iso.isoToAbsX(rx, ry));
			int baseY = Math.round(iso.isoToAbsY(rx, ry));

			Image img = Resources.IMAGE_WORLD;
			float p = Math.max(getProgess(nuke), 0);
			// Progress is spread over frames - 2 units, capped at frames - 0.9, shifted down by
			// 0.5 and clamped at 0, so ceil never exceeds the last index. With 10 frames and p =
			// 0.5 this gives 3.5, so frames 3 and 4 are blended at frac 0.5.
			float frameP = Math.max(Math.min(p * (animationDraft.frames.length - 2), animationDraft.frames.length - 0.9f) - 0.5f, 0);
			int frame0 = (int) Math.floor(frameP);
			int frame1 = (int) Math.ceil(frameP);
			float frac = frameP - frame0;

			float sx = engine.getScaleX();
			float sy = engine.getScaleY();
			// The cloud is drawn at nine times the current scale; the saved scale and full opacity
			// are restored after both draws.
			engine.setScale(9 * sx, 9 * sy);
			// Cross-fade: the lower frame gets alpha 255 * (1 - interpolate(frac)) and the upper
			// frame gets the complement; when frac is whole both indices match and only one draw
			// happens.
			engine.setTransparency(Math.round(255 - 255 * Functions.interpolate(frac)));
			engine.drawImage(img, baseX, baseY, animationDraft.frames[frame0]);
			if (frame0 != frame1) {
				engine.setTransparency(Math.round(255 * Functions.interpolate(frac)));
				engine.drawImage(img, baseX, baseY, animationDraft.frames[frame1]);
			}
			engine.setTransparency(255);
			engine.setScale(sx, sy);
		}
	}

	@Override
	public boolean isActive() {
		return !nukes.isEmpty();
	}

	/**
	 * The blast centers on the middle of the building's footprint and uses the nuclear flag and
	 * explosion radius from its draft.
	 */
	public boolean issue(Building building) {
		return issue(building.getX() + building.getWidth() / 2, building.getY() + building.getHeight() / 2, building.getDraft().nuclear, building.getDraft().explosionRadius);
	}

	@Override
	public boolean issue(int x, int y) {
		// A valid tile holding a building is redirected to that building; any other tile gets a
		// radioactive blast of radius 20.
		if (city.isValid(x, y)) {
			Building building = city.getTile(x, y).building;
			if (building != null)
				return issue(building);
		}
		return issue(x, y, true, 20);
	}

	public boolean issue(int x, int y, boolean radioactive, int radius) {
		Catastrophe catastrophe = (Catastrophe) city.getComponent(6);
		catastrophe.issueFlash();

		// These three lists are parallel queues read from the front together: packed position,
		// radioactive flag (1 or 0) and radius.
		IntList xys = new IntList();
		IntList flags = new IntList();
		IntList radii = new IntList();

		xys.add(PackedInt.pack(x, y));
		flags.add(radioactive ? 1 : 0);
		radii.add(radius);
		// Grows by one with every chained blast, so each later chained building explodes one tile
		// wider than the one before.
		int offsetRadius = 0;

		int minX = x;
		int minY = y;
		int maxX = x;
		int maxY = y;

		// The city is locked while its tiles are destroyed.
		synchronized (city) {
			while (!xys.isEmpty()) {
				int xy = xys.removeAt(0);
				int localX = PackedInt.unpackX(xy);
				int localY = PackedInt.unpackY(xy);

				// Update sound area/region
				minX = Math.min(minX, localX);
				minY = Math.min(minY, localY);
				maxX = Math.max(maxX, localX);
				maxY = Math.max(maxY, localY);

				int localFlags = flags.removeAt(0);
				int localRadius = radii.removeAt(0);
				// Enlarges the radius by a random 0 to radius/4 - 1, so radius 20 becomes 20 to
				// 24; radii below 4 skip this because nextInt needs a positive bound.
				if (localRadius / 4 > 0)
					localRadius += Resources.RND.nextInt(localRadius / 4);

				boolean localRadioactive = localFlags == 1;

				for (int ty = localY - localRadius; ty <= localY + localRadius; ty++) {
					int dy = ty - localY;
					// Half-width of this row of the circle, for example radius 20 and dy 12 give
					// ceil(sqrt(256)) = 16.
					int adjusted = (int) Math.ceil(Math.sqrt(localRadius * localRadius - dy * dy));

					for (int tx = localX - adjusted; tx <= localX + adjusted; tx++) {
						int dx = tx - localX;
						float distance = (float) Math.sqrt(dx * dx + dy * dy);
						// The random factor in [1, 2) frays the edge: tiles closer than half the
						// radius are always hit, and farther ones only sometimes.
						distance *= (1 + Resources.RND.nextFloat());
						if (distance < localRadius) {
							if (city.isValid(tx, ty)) {
								Building building = city.getTile(tx, ty).building;
								// A tile turns radioactive with probability 1 - distance / radius,
								// using the scaled distance, so contamination is densest at the
								// center.
								modifier.destroy(tx, ty, localRadioactive && Resources.RND.nextFloat() < 1 - distance / localRadius);
								// The building is read before destroy; if it was explosive and is
								// gone afterwards, its tile is queued as a new blast center. Later
								// tiles of the same building already read null, so it is queued
								// once.
								if (building != null && building.getDraft().explodes && city.getTile(tx, ty).building != building) {
									xys.add(PackedInt.pack(tx, ty));
									flags.add(localRadioactive ? 1 : 0);
									offsetRadius++;
									radii.add(localRadius + offsetRadius);
								}
							}
						}
					}
				}

				// Every processed center, chained ones included, gets its own cloud.
				Nuke nuke = new Nuke();
				nuke.startAnimTime = date.getAnimationTime();
				nuke.x = localX;
				nuke.y = localY;
				nukes.add(nuke);
			}
		}

		// The sound area is the bounding box of all blast centers padded by 5 tiles, stored as x,
		// y, width and height with inclusive bounds.
		minX -= 5;
		minY -= 5;
		maxX += 5;
		maxY += 5;
		final int[] area = new int[] { minX, minY, maxX - minX + 1, maxY - minY + 1 };

		DefaultSoundManager soundManager = (DefaultSoundManager) city.getComponent(15);
		soundManager.playOnce(Resources.SOUND_METEORITE_IMPACT, SoundType.GAME, new AreaSoundSource() {

			@Override
			public int getX() {
				return area[0];
			}

			@Override
			public int getY() {
				return area[1];
			}

			@Override
			public int getWidth() {
				return area[2];
			}

			@Override
			public int getHeight() {
				return area[3];
			}

			@Override
			protected boolean isValid() {
				return true;
			}
		});

		// Always reports success, even when the tile was off the map.
		return true;
	}

	@Override
	public int[] getLocation() {
		// Reports the oldest remaining cloud, or null when none are left.
		if (nukes.isEmpty())
			return null;
		Nuke nuke = nukes.get(0);
		return new int[] { nuke.x, nuke.y };
	}

	@Override
	public boolean isAutoEnabled() {
		return Settings.disasterNuke;
	}

	@Override
	public float getAutoProbability() {
		return 0.001f;
	}

	private static class Nuke {
		private int x;
		private int y;
		private int startAnimTime;
	}

}
