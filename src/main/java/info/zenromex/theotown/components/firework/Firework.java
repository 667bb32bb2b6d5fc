/*
 * Runs a particle firework: each update moves every particle by the elapsed animation time, pulls
 * it down with constant gravity and, once it reaches the ground or its lifetime runs out, replaces
 * it with child bursts taken from the "firework" meta tag of its draft. The draw method projects
 * each particle through the city rotation and iso converter and lifts it by its height. The emit
 * method starts a burst at a tile centre, and save and load keep the particle list. Both update
 * and draw read the city, so bind has to be called before them.
 */
package info.zenromex.theotown.components.firework;

import info.zenromex.theotown.components.DefaultDate;
import info.zenromex.theotown.draft.AnimationDraft;
import info.zenromex.theotown.map.City;
import info.zenromex.theotown.map.IsoConverter;
import info.zenromex.theotown.resources.Drafts;
import info.zenromex.theotown.resources.Resources;
import info.zenromex.theotown.util.Saveable;

import io.fenvatix.stapel2d.drawing.Engine;
import io.fenvatix.stapel2d.math.Vector3D;
import io.fenvatix.stapel2d.util.ProbabilitySelector;
import io.fenvatix.stapel2d.util.json.JSONArray;
import io.fenvatix.stapel2d.util.json.JSONObject;
import io.fenvatix.stapel2d.util.json.JsonReader;
import io.fenvatix.stapel2d.util.json.JsonWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class Firework implements Saveable {

	private City city;
	private List<FireworkParticle> particles = new ArrayList<FireworkParticle>();
	
	private ProbabilitySelector<AnimationDraft> selector = new ProbabilitySelector<AnimationDraft>(Resources.RND);

	@Override
	public void load(JsonReader src) throws IOException {
		while (src.hasNext())
			switch (src.nextName()) {
			case "particles":
				src.beginArray();
				while (src.hasNext()) {
					src.beginObject();
					FireworkParticle p = new FireworkParticle(src);
					// A stored id that no longer maps to an AnimationDraft leaves the draft null,
					// and such particles are dropped because draw and spawn both read the draft.
					if (p.draft != null)
						particles.add(p);
					src.endObject();
				}
				src.endArray();
				break;
			default:
				src.skipValue();
				break;
			}
	}

	@Override
	public void save(JsonWriter dest) throws IOException {
		dest.name("particles").beginArray();
		for (int i = 0; i < particles.size(); i++) {
			dest.beginObject();
			particles.get(i).save(dest);
			dest.endObject();
		}
		dest.endArray();
	}

	public void bind(City city) {
		this.city = city;
	}

	public void prepare() {
	}

	public void update() {
		DefaultDate date = (DefaultDate) city.getComponent (1);

		for (int i = 0; i < particles.size(); i++) {
			FireworkParticle p = particles.get(i);

			// Speeds are scaled by the delta divided by 1000, while restLifeTime loses the raw
			// delta; a delta of 16 moves a particle with speed 2 by 0.032.
			int timeDelta = date.getAnimationTimeDelta();
			float time = timeDelta / 1000.0f;

			p.x += time * p.xSpeed;
			p.y += time * p.ySpeed;
			p.z += time * p.zSpeed;

			// Gravity
			p.zSpeed -= 5.0f * time;

			p.restLifeTime -= timeDelta;

			// Removal shifts later entries down, so i-- makes the loop revisit this index;
			// children from spawn go on the end of the list and are advanced in this same pass.
			if (p.z <= 0.0f || p.restLifeTime <= 0) {
				particles.remove(p);
				i--;
				spawn(p);
			}
		}
	}

	public void draw(Engine engine) {
		IsoConverter iso = city.getIsoConverter();
		
		for (int i = 0; i < particles.size(); i++) {
			FireworkParticle p = particles.get(i);

			// The position is moved from the tile centre to its corner, rotated with the city
			// view, then moved back to the centre.
			float ix = city.originalToRotatedX (p.x - 0.5f, p.y - 0.5f) + 0.5f;
			float iy = city.originalToRotatedY (p.x - 0.5f, p.y - 0.5f) + 0.5f;
			
			int absX = (int) iso.isoToAbsX(ix, iy);
			// Height raises the sprite on screen: z times 16, scaled by the vertical iso scale, is
			// subtracted from the screen y.
			int absY = (int) (iso.isoToAbsY(ix, iy) - iso.getAbsScaleY() * p.z * 16.0f);

			engine.drawImage(Resources.IMAGE_WORLD, absX, absY, p.draft.frames[0]);
		}
	}

	public boolean emit(AnimationDraft draft, int x, int y, int z) {
		// The particle starts at the tile centre at half the given height, and the straight-up
		// velocity (0, 0, 1) becomes the burst axis in the seven-argument spawn.
		spawn(draft, 0.0f + x + 0.5f, 0.0f + y + 0.5f, z / 2.0f, 0.0f, 0.0f, 1.0f);
		return true;
	}

	/**
	 * Entries marked "always" each spawn on their own with chance p, where p defaults to 1; the
	 * rest are weighted by p in the shared selector, one of them is picked, and the selector is
	 * then cleared for the next call.
	 */
	private void spawn(FireworkParticle parent) {
		JSONObject obj = parent.draft.getMetaTag("firework");

		JSONArray nextArr = obj.optJSONArray("next");

		if (nextArr != null) {
			for (int i = 0; i < nextArr.length(); i++) {
				JSONObject nextObj = nextArr.optJSONObject(i);
				String id = nextObj.optString("id");
				AnimationDraft draft = (AnimationDraft) Drafts.ALL.get(id);

				if (draft != null) {
					float p = (float) nextObj.optDouble("p", 1.0f);

					if (nextObj.optBoolean("always", false)) {
						if (Resources.RND.nextFloat() < p) {
							spawn(draft, parent);
						}
					} else {
						selector.insert(draft, p);
					}
				}
			}

			if (selector.hasResult()) {
				AnimationDraft draft = selector.getResult();
				spawn(draft, parent);
			}

			selector.clear();
		}
	}

	/**
	 * A child burst starts at the parent's position and uses the parent's velocity as its axis and
	 * base velocity.
	 */
	private void spawn(AnimationDraft draft, FireworkParticle parent) {
		spawn(draft, parent.x, parent.y, parent.z, parent.xSpeed, parent.ySpeed, parent.zSpeed);
	}

	/**
	 * Spreads n particles on a cone around the incoming velocity, with the cone angle "alpha"
	 * given in degrees; for n = 4, particle 1 gets a random beta in [pi/2, pi), so the particles
	 * stay evenly spread around the ring.
	 */
	protected void spawn(AnimationDraft draft, float x, float y, float z, float sx, float sy, float sz) {
		JSONObject obj = draft.getMetaTag("firework");

		float alpha = (float) (obj.optDouble("alpha") * Math.PI / 180.0);
		float speed = (float) obj.optDouble("speed");
		float speedVariation = (float) obj.optDouble("speed variation", 0.0);
		int n = obj.optInt("n");
		int lifeTime = obj.optInt("time");
		float timeVariation = (float) obj.optDouble("time variation", 0.0);

		Vector3D normal = new Vector3D(sx, sy, sz);
		normal.normalize();

		// baseX is perpendicular to the normal and the X axis, and baseY to both the normal and
		// baseX, so together they span the plane around the axis.
		Vector3D baseX = normal.crossProduct(Vector3D.X_AXIS);
		
		Vector3D baseY = normal.crossProduct(baseX);
		
		
		baseX.normalize();
		baseY.normalize();

		for (int i = 0; i < n; i++) {
			float beta = (Resources.RND.nextFloat() + i) / n * (float) Math.PI * 2.0f;
			float mySpeed = (Resources.RND.nextFloat() * 2.0f - 1.0f) * speedVariation * speed + speed;

			Vector3D dir = new Vector3D();
			dir.add((float) Math.cos(beta), baseX);
			dir.add((float) Math.sin(beta), baseY);

			Vector3D result = new Vector3D();
			result.add((float) Math.cos(alpha), normal);
			result.add((float) Math.sin(alpha), dir);

			result.multiply(mySpeed);
			// The cone velocity is added to the incoming velocity, so bursts keep drifting in the
			// direction they were moving.
			result.add(sx, sy, sz);

			// With "time" 1000 and "time variation" 0.2, the lifetime falls between 800 and 1200.
			int restLifeTime = lifeTime + (int) ((Resources.RND.nextFloat() * 2.0f - 1.0f) * timeVariation * lifeTime);

			FireworkParticle p = new FireworkParticle(draft, x, y, z, result.x, result.y, result.z, restLifeTime);
			particles.add(p);
		}
	}

}
