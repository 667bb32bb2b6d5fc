/*
 * Keeps the saved state of each city in a region and writes it back as JSON. The constructor
 * builds one entry per given city, keyed by file name, from the "cities" object. The unlocked and
 * waiting states each carry a sign, which is the Base64 of a text plus the region id. A state
 * whose sign does not match is dropped, so the city ends up locked or not waiting. getJson writes
 * these signs again, so a changed id voids every stored sign.
 */
package info.zenromex.theotown.cityfile;

import com.badlogic.gdx.utils.Base64Coder;

import info.zenromex.theotown.maploader.CityKeeper;
import info.zenromex.theotown.resources.InternetTime;
import info.zenromex.theotown.util.IdGenerator;

import io.fenvatix.stapel2d.util.json.JSONException;
import io.fenvatix.stapel2d.util.json.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RegionInformation {
	private String name;
	private String id;
	private Map<String, CityInformation> nameToInformation = new HashMap<String, CityInformation>();
	
	private String generateSign(String name) {
		return Base64Coder.encodeString(name + id);
	}
	
	RegionInformation(JSONObject json, List<CityKeeper> maps) throws JSONException {
		// "Stuckenborstel" is the fallback region name.
		this.name = json.optString("name", "Stuckenborstel");
		id = json.optString("id", "");
		// A region without an id gets a new one, which later signs are tied to.
		if (id.isEmpty()) {
			id = IdGenerator.generateId(16);
		}
		JSONObject citiesObj = null;
		if (json.has("cities")) {
			citiesObj = json.getJSONObject("cities");
		}
		
		// Only cities in maps get entries; JSON entries for other names are dropped. Two files
		// with the same name share one entry, the last one winning.
		for (CityKeeper cityKeeper : maps) {
			String name = cityKeeper.getFile().getName();
			CityInformation info = new CityInformation();
			info.name = name;
			if (citiesObj != null && citiesObj.has(name)) {
				JSONObject cityObj = citiesObj.getJSONObject(name);
				info.locked = cityObj.optBoolean("locked", true);
				info.created = cityObj.optBoolean("created", false);
				info.waiting = cityObj.optBoolean("waiting", false);

				if (!info.locked) {
					// Line breaks in the stored sign are removed before comparing.
					String sign = cityObj.optString("sign", "").replace("\n", "");
					info.locked = !sign.equals(generateSign(name));
				}
				if (info.waiting) {
					info.waitingTime = cityObj.optInt("waiting time");
					info.waitingStart = cityObj.optLong("waiting start");
					String sign = cityObj.optString("sign waiting", "");
					// The waiting sign covers name, start and duration, so editing either time
					// voids it.
					info.waiting = sign.equals(generateSign(name + ","
							+ info.waitingStart + "," + info.waitingTime));
				}
				info.prevFreemode = cityObj.optBoolean("spf", false);
			} else {
				// Cities with no saved entry start locked and not created.
				info.locked = true;
				info.created = false;
			}
			nameToInformation.put(name, info);
		}
	}
	
	JSONObject getJson() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("name", name);
		json.put("id", id);
		
		JSONObject citiesObj = new JSONObject();
		for (CityInformation info : nameToInformation.values()) {
			JSONObject cityObj = new JSONObject();
			cityObj.put("locked", info.locked);
			cityObj.put("created", info.created);
			
			// Signs are written only for unlocked and waiting states, the two the constructor
			// checks.
			if (!info.locked)
				cityObj.put("sign", generateSign(info.name));
			if (info.waiting) {
				cityObj.put("waiting", info.waiting);
				cityObj.put("waiting time", info.waitingTime);
				cityObj.put("waiting start", info.waitingStart);
				cityObj.put("sign waiting", generateSign(info.name + ","
						+ info.waitingStart + "," + info.waitingTime));
			}
			if (info.prevFreemode)
				cityObj.put("spf", info.prevFreemode);
			citiesObj.put(info.name, cityObj);
		}
		json.put("cities", citiesObj);
		
		return json;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public String getName() {
		return name;
	}
	
	public CityInformation getCityInformation(CityKeeper cityKeeper) {
		return nameToInformation.get(cityKeeper.getFile().getName());
	}
	
	public static class CityInformation {
		private String name;
		private boolean locked;
		private boolean created;
		
		private boolean waiting;
		private int waitingTime;
		private long waitingStart;
		
		private boolean prevFreemode;
		
		public CityInformation() {
			
		}
		
		public String getName() {
			return name;
		}
		
		public boolean isLocked() {
			return locked;
		}
		
		public boolean isWaitingToUnlock() {
			return waiting;
		}
		
		public boolean isPrevFreemode() {
			return prevFreemode;
		}
		
		public int timeUntilUnlockInMS() {
			// Remaining time: for a start of 1000, a duration of 500 and a current time of 1200,
			// delta is 300.
			long delta = waitingStart + waitingTime - InternetTime
					.getInstance().getTime();
			if (delta < 0)
				return 0;
			// A delta above the full duration means the current time lies before the start; with a
			// current time of 900, delta is 600, so the wait restarts at 900 and 500 is returned.
			if (delta > waitingTime) {
				waitingStart = InternetTime.getInstance().getTime();
				return waitingTime;
			}
			return (int) delta;
		}
		
		public void setTimeUntilUnlock(int timeMS) {
			waiting = true;
			waitingStart = InternetTime.getInstance().getTime();
			waitingTime = timeMS;
		}
		
		public void setLocked(boolean locked) {
			this.locked = locked;
			// Any change of lock state ends a pending wait.
			waiting = false;
		}
		
		public boolean isCreated() {
			return created;
		}
		
		public void setCreated(boolean created) {
			this.created = created;
		}
	}
}
