/*
 * Reads and writes the tile grid of grounds and zones. loadTag accepts either an older plain
 * array, where zones are looked up by their oldId, or an object whose "zone mapping" and "ground
 * type arr" lists turn per-tile indices into drafts. While loading it rebuilds the city's zone
 * counts by tempId, then runs a ground-water border adjustment over every tile. saveTag always
 * writes the object form, and a city without ground data cannot be loaded.
 */
package info.zenromex.theotown.maploader;

import com.badlogic.gdx.utils.IntMap;

import info.zenromex.theotown.draft.GroundDraft;
import info.zenromex.theotown.draft.ZoneDraft;
import info.zenromex.theotown.map.City;
import info.zenromex.theotown.map.Tile;
import info.zenromex.theotown.map.modifier.CityModifier;
import info.zenromex.theotown.map.objects.Ground;
import info.zenromex.theotown.resources.Drafts;

import io.fenvatix.stapel2d.util.json.JsonReader;
import io.fenvatix.stapel2d.util.json.JsonToken;
import io.fenvatix.stapel2d.util.json.JsonWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class GroundLoader extends ComponentLoader {
	
	@Override
	public String getTag() {
		return "ground";
	}
	
	@Override
	public City loadTag(JsonReader src, City city) throws IOException {
		int[] zoneCounter = city.getZoneCounter();
		// The counts are rebuilt from scratch as zones are read.
		Arrays.fill(zoneCounter, 0);
		
		List<GroundDraft> groundTypes = new ArrayList<GroundDraft>();
		// Fallback for ground ids that resolve to no draft; in the older format it is the only
		// ground type.
		GroundDraft defaultGround = (GroundDraft) Drafts.ALL.get("$ground00");
		List<ZoneDraft> zoneMapping = null;
		
		// Maps each zone draft's oldId to the draft, for data that carries old numeric zone ids.
		IntMap<ZoneDraft> oldIdToZone = new IntMap<ZoneDraft>();
		
		for (int i = 0; i < Drafts.ZONES.size(); i++) {
			ZoneDraft zoneDraft = Drafts.ZONES.get(i);
			oldIdToZone.put(zoneDraft.oldId, zoneDraft);
		}
		
		// older format: a plain array of grounds and zones
		if (src.peek() == 1) {
			// In this form, every ground indexes into a list that holds only the default ground.
			groundTypes.add(defaultGround);
			src.beginArray();
			// Tiles are read row by row with x varying fastest, the same order saveTag writes them
			// in.
			for (int y = 0; y < city.getHeight(); y++) {
				for (int x = 0; x < city.getWidth(); x++) {
					Tile tile = city.getTile(x, y);
					src.beginObject();
					tile.ground = new Ground(src, groundTypes);
					src.endObject();
					// A zone number follows a ground only when the tile has a zone. An unknown old
					// id leaves the zone null and uncounted.
					if (JsonToken.isNumber(src.peek())) {
						int oldId = src.nextInt();
						tile.zone = oldIdToZone.get(oldId);
						if (tile.zone != null)
							zoneCounter[tile.zone.tempId]++;
					}
				}
			}
			src.endArray();
		} else {
			src.beginObject();
			while (src.hasNext()) {
				switch (src.nextName()) {
				case "zone mapping":
					zoneMapping = new ArrayList<ZoneDraft>();

					src.beginArray();
					while (src.hasNext()) {
						String id = src.nextString();
						// Unknown ids still take a slot, so later positions keep matching the
						// saved indices.
						if (Drafts.ALL.containsKey(id))
							zoneMapping.add((ZoneDraft) Drafts.ALL.get(id));
						else
							zoneMapping.add(null);
					}
					src.endArray();
					break;
				case "ground type arr":
					src.beginArray();
					while (src.hasNext()) {
						String groundId = src.nextString();
						GroundDraft groundDraft = Drafts.get(groundId, GroundDraft.class);
						// Unknown grounds fall back to the default but still take a slot, so the
						// indices stay aligned.
						if (groundDraft != null)
							groundTypes.add(groundDraft);
						else
							groundTypes.add(defaultGround);
					}
					src.endArray();
					break;
				case "ground arr":
					src.beginArray();
					for (int y = 0; y < city.getHeight(); y++) {
						for (int x = 0; x < city.getWidth(); x++) {
							Tile tile = city.getTile(x, y);
							src.beginObject();
							tile.ground = new Ground(src, groundTypes);
							src.endObject();
							if (JsonToken.isNumber(src.peek())) {
								// If "zone mapping" has not been read before "ground arr", the
								// zone numbers are treated as old ids instead.
								if (zoneMapping != null)
									tile.zone = zoneMapping.get(src.nextInt());
								else
									tile.zone = oldIdToZone.get(src.nextInt());
								if (tile.zone != null)
									zoneCounter[tile.zone.tempId]++;
							}
						}
					}
					src.endArray();
					break;
				default:
					src.skipValue();
				}
			}
			src.endObject();
		}

		CityModifier m = new CityModifier(city);
		
		// This pass runs only after every tile's ground has been loaded.
		for (int y = 0; y < city.getHeight(); y++) {
			for (int x = 0; x < city.getWidth(); x++) {				
				m.adjustGroundWaterBorder(x, y);
			}
		}
		
		return city;
	}
	
	@Override
	public City loadNoSource(City city) {
		throw new IllegalStateException("Ground must be provided");
	}

	@Override
	public void saveTag(JsonWriter dest, City city) throws IOException {
		dest.beginObject();

		// save zone mapping
		dest.name("zone mapping").beginArray();
		// The mapping is written in Drafts.ZONES order, and each tile's tempId written below is
		// later used as an index into this list.
		for (int i = 0; i < Drafts.ZONES.size(); i++)
			dest.value(Drafts.ZONES.get(i).id);
		dest.endArray();

		// save ground types
		dest.name("ground type arr").beginArray();
		for (int i = 0; i < Drafts.GROUNDS.size(); i++) {
			GroundDraft draft = Drafts.GROUNDS.get(i);
			dest.value(draft.id);
			// Records each draft's position in the written list, the same order in which loadTag
			// rebuilds groundTypes.
			draft.index = i;
		}
		dest.endArray();

		// save grounds and zones
		dest.name("ground arr").beginArray();
		for (int y = 0; y < city.getHeight(); y++) {
			for (int x = 0; x < city.getWidth(); x++) {
				Tile tile = city.getTile(x, y);
				dest.beginObject();
				tile.ground.save(dest);
				dest.endObject();
				// Tiles without a zone write nothing extra; loadTag detects this by peeking for a
				// number.
				if (tile.zone != null)
					dest.value(tile.zone.tempId);
			}
		}
		dest.endArray();

		dest.endObject();
	}

}
