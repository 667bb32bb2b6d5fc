/*
 * Holds one firework particle: its draft, its position, its velocity and its remaining lifetime,
 * in package-private fields that Firework changes directly; it can be built from values or read
 * from an open JSON object, and it saves the draft id with position and velocity arrays.
 */
package info.zenromex.theotown.components.firework;

import info.zenromex.theotown.draft.AnimationDraft;
import info.zenromex.theotown.resources.Drafts;
import info.zenromex.theotown.util.Saveable;

import io.fenvatix.stapel2d.util.json.JsonReader;
import io.fenvatix.stapel2d.util.json.JsonWriter;

import java.io.IOException;

public class FireworkParticle implements Saveable {

	AnimationDraft draft;
	
	float x, y, z;
	float xSpeed, ySpeed, zSpeed;
	
	int restLifeTime;
	
	/**
	 * The reader must already be inside the particle's object; Firework calls beginObject before
	 * this constructor and endObject after it.
	 */
	public FireworkParticle (JsonReader src) throws IOException {
		load(src);
	}
	
	public FireworkParticle(AnimationDraft draft, float x, float y, float z, float xSpeed, float ySpeed, float zSpeed, int lifeTime) {
		this.draft = draft;
		this.x = x;
		this.y = y;
		this.z = z;
		this.xSpeed = xSpeed;
		this.ySpeed = ySpeed;
		this.zSpeed = zSpeed;
		this.restLifeTime = lifeTime;
	}

	@Override
	public void load(JsonReader src) throws IOException {
		while (src.hasNext())
			switch (src.nextName()) {
			case "id":
				String id = src.nextString();						
				// An unknown id leaves draft null, and Firework discards that particle after
				// loading.
				draft = (AnimationDraft) Drafts.ALL.get(id);
				break;
			case "pos":
				src.beginArray();
				x = src.nextFloat();
				y = src.nextFloat();
				z = src.nextFloat();
				// Any array entries beyond the first three are skipped so that endArray finds the
				// end of the array.
				while (src.hasNext())
					src.skipValue();
				src.endArray();
				break;
			case "vel":
				src.beginArray();
				xSpeed = src.nextFloat();
				ySpeed = src.nextFloat();
				zSpeed = src.nextFloat();
				while (src.hasNext())
					src.skipValue();
				src.endArray();
				break;
			default:
				src.skipValue();
				break;
			}
	}

	@Override
	public void save(JsonWriter dest) throws IOException {
		dest.name("id").value(draft.id);
		dest.name("pos").beginArray();
		dest.value(x);
		dest.value(y);
		dest.value(z);
		dest.endArray();
		dest.name("vel").beginArray();
		dest.value(xSpeed);
		dest.value(ySpeed);
		dest.value(zSpeed);
		dest.endArray();
	}

}
