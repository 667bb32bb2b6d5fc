/*
 * Reads and writes a city's general header: size, name, seed, game mode, view shift and scale,
 * rank, id, xp, info block, transition variables, Lua storage, background and rotation. loadRaw
 * starts each value from a default, mostly taken from the inherited info, and overwrites the ones
 * whose keys appear. It then builds a new City from them. saveRaw writes the same keys with
 * rotation last, and saveTag wraps that output in an object.
 */
package info.zenromex.theotown.maploader;

import info.zenromex.theotown.draft.AnimationDraft;
import info.zenromex.theotown.draft.RankDraft;
import info.zenromex.theotown.map.City;
import info.zenromex.theotown.map.CityInfo;
import info.zenromex.theotown.map.GameMode;
import info.zenromex.theotown.resources.Drafts;
import info.zenromex.theotown.scripting.LuaTableSerializer;
import info.zenromex.theotown.util.IdGenerator;

import io.fenvatix.stapel2d.gamestack.Translator;
import io.fenvatix.stapel2d.util.json.JsonReader;
import io.fenvatix.stapel2d.util.json.JsonWriter;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.luaj.vm2.LuaTable;

public class CityLoader extends ComponentLoader{
	
	/**
	 * Handed to every City this loader builds.
	 */
	private Translator translator;
	
	public CityLoader(Translator translator) {
		this.translator = translator;
	}
	
	@Override
	public String getTag() {
		return "general";
	}
	
	@Override
	public City loadRaw(JsonReader src, City city) throws IOException {
		// These fallbacks come from info, so setInfo must have been called before loading.
		int width = info.getWidth();
		int height = info.getHeight();
		String name = info.getName();
		String author = info.getAuthor();
		String seed = info.getSeed();
		GameMode gameMode = GameMode.MIDDLE;
		float shiftX = 0.0f;
		float shiftY = 0.0f;
		float scaleX = 1.0f;
		int rotation = 0;
		RankDraft rank = Drafts.RANKS.get(0);
		String id = null;
		long lastSimulationTimeStamp = 0;
		int xp = 0;
		CityInfo cityInfo = new CityInfo();
		Map<String, Long> transitionVars = new HashMap<String, Long>();
		LuaTable luaStorage = null;
		AnimationDraft background = null;
		boolean uber = false;
		
		// Set by keys that end parsing early, which leaves any later keys unread.
		boolean stop = false;
		while (src.hasNext() && !stop) {
			switch (src.nextName()) {
			case "width":
				width = src.nextInt();
				break;
			case "height":
				height = src.nextInt();
				break;
			case "name":
				name = src.nextString();
				break;
			case "seed":
				// When the peeked token is 12, the value is consumed with nextNull and the seed is
				// cleared; a cleared seed later becomes an empty string.
				if (src.peek() == 12) {
					src.nextNull();
					seed = null;
				} else
					seed = src.nextString();
				break;
			case "author":
				// This is the same check as for the seed, but here the author from info is kept.
				if (src.peek() == 12) {
					src.nextNull();
					break;
				}
				author = src.nextString();
				break;
			case "gamemode":
				gameMode = GameMode.valueOf(src.nextString());
				// For files whose info version is below 0x90, reading stops right after the game
				// mode.
				if (info.getVersion() < 0x90)
					stop = true;
				break;
			case "shift x":
				shiftX = src.nextFloat();
				break;
			case "shift y":
				shiftY = src.nextFloat();
				break;
			case "scale x":
				scaleX = src.nextFloat();
				break;
			case "rank":
				String rankId = src.nextString();
				// An id that is unknown, or that names a draft that is not a rank, leaves the
				// previous rank in place.
				if (Drafts.ALL.containsKey(rankId) && Drafts.ALL.get(rankId) instanceof RankDraft)
					rank = (RankDraft) Drafts.ALL.get(rankId);
				break;
			case "rank lvl":
				int lvl = src.nextInt();
				// The level is clamped into the ranks list: with 5 ranks, -3 gives index 0 and 99
				// gives index 4.
				rank = Drafts.RANKS.get(Math.min(Math.max(lvl, 0), Drafts.RANKS.size() - 1));
				break;
			case "rotation":
				rotation = src.nextInt();
				// Rotation is the last key saveRaw writes, so reading ends here.
				stop = true;
				break;
			case "id":
				if (src.peek() == 12) {
					src.nextNull();
					id = null;
				} else
					id = src.nextString();
				break;
			case "last simulation timestamp":
				lastSimulationTimeStamp = src.nextLong();
				break;
			case "xp":
				xp = src.nextInt();
				break;
			case "info":
				// The braces are consumed here, so CityInfo.load only reads the fields inside
				// them.
				src.beginObject();
				cityInfo.load(src);
				src.endObject();
				break;
			case "transition vars":
				src.beginObject();
				while (src.hasNext()) {
					String varname = src.nextName();
					long varvalue = src.nextLong();
					transitionVars.put(varname, varvalue);
				}
				src.endObject();
				break;
			case "lua":
				luaStorage = LuaTableSerializer.deserialize(src);
				break;
			case "background":
				String bgId = src.nextString();
				background = Drafts.get(bgId, AnimationDraft.class);
				break;
			case "uber":
				uber = src.nextBoolean();
				break;
			default:
				src.skipValue();
			}
		}

		if (id == null)
			id = IdGenerator.generateId(16);
		if (seed == null)
			seed = "";

		// The passed-in city is not used; a new one is built from the parsed size, mode and
		// translator.
		city = new City(width, height, gameMode, translator);
		city.setName(name);
		city.setAuthor(author);
		city.setSeed(seed);
		city.setRank(rank);
		city.setId(id);
		city.setLastSimulationTimestamp(lastSimulationTimeStamp);
		city.setXp(xp);
		city.setCityInfo(cityInfo);
		city.getTransitionVars().putAll(transitionVars);
		// Without a "lua" key, or without a matching background draft, the new City keeps whatever
		// it already holds for that value.
		if (luaStorage != null)
			city.luaStorage = luaStorage;
		if (background != null)
			city.setBackground(background);
		city.setUber(uber);

		city.getIsoConverter().setAbsShift(shiftX, shiftY);
		city.setScale(scaleX);
		city.setRotationRaw(rotation);
		return city;
	}

	@Override
	public void saveRaw(JsonWriter dest, City city) throws IOException {
		dest.name("width").value(city.getWidth());
		dest.name("height").value(city.getHeight());
		dest.name("name").value(city.getName());
		dest.name("seed").value(city.getSeed());
		dest.name("gamemode").value(city.getGameMode().name());
		dest.name("shift x").value(city.getIsoConverter().getAbsShiftX());
		dest.name("shift y").value(city.getIsoConverter().getAbsShiftY());
		dest.name("scale x").value(city.getScale());
		// The rank is stored as its ordinal under "rank lvl". On load it is read back as an index
		// into the ranks list and clamped.
		dest.name("rank lvl").value(city.getRank().ordinal);
		dest.name("id").value(city.getId());
		dest.name("last simulation timestamp").value(city.getLastSimulationTimestamp());
		dest.name("xp").value(city.getXp());
		dest.name("info").beginObject();
		city.getCityInfo().save(dest);
		dest.endObject();
		dest.name("transition vars").beginObject();
		for (Map.Entry<String, Long> entry: city.getTransitionVars().entrySet())
			dest.name(entry.getKey()).value(entry.getValue().longValue());
		dest.endObject();
		// The "lua" key is left out entirely when there is no storage.
		if (city.luaStorage != null) {
			dest.name("lua");
			LuaTableSerializer.serialize(city.luaStorage, dest);
		}
		dest.name("background");
		dest.value(city.getBackground().id);
		dest.name("uber").value(city.isUber());
		// This must stay the final key, because loadRaw stops reading once it sees it.
		dest.name("rotation").value(city.getRotation());
	}

	@Override
	public City loadTag(JsonReader src, City city) throws IOException {
		src.beginObject();
		
		while (src.hasNext()) {
			src.skipValue();
		}
		
		src.endObject();
		return city;
	}

	@Override
	public City loadNoSource(City city) {
		return city;
	}

	@Override
	public void saveTag(JsonWriter dest, City city) throws IOException {
		// saveRaw writes only names and values, so the enclosing object is opened and closed here.
		dest.beginObject();
		saveRaw(dest, city);
		dest.endObject();
	}

}
