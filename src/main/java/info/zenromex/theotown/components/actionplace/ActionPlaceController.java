/*
 * Keeps, per action place type, a list of map areas needing a service, and tells the handlers
 * registered for that type whenever the list changes. The place lists, solver counts and handler
 * lists are all indexed by type and sized to ActionPlaceType.COUNT, so type must lie in 0 to
 * COUNT-1. A type's places are cleared when its last place is removed or when its solver count
 * drops to zero.
 */
package info.zenromex.theotown.components.actionplace;

import info.zenromex.theotown.map.MapArea;
import info.zenromex.theotown.resources.Resources;

import io.fenvatix.stapel2d.util.json.JSONObject;
import io.fenvatix.stapel2d.util.json.JsonReader;
import io.fenvatix.stapel2d.util.json.JsonWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds the locations of action places (= place where immediate action by any kind of service is
 * needed). Handles notifications, when an action is needed / not needed anymore.
 */
public class ActionPlaceController {
	private final JSONObject config;

	/**
	 * A type counts as active while its list is non-empty.
	 */
	private List<List<MapArea>> targets;
	private int[] activeSolvers;
	private List<List<ActionPlaceHandler>> handlersPerType;
	
	public ActionPlaceController() {
		config = Resources.getSpecificConfig("action place");
		
		handlersPerType = new ArrayList<List<ActionPlaceHandler>>();

		targets = new ArrayList<List<MapArea>>();
		activeSolvers = new int[ActionPlaceType.COUNT];
		for (int i=0; i<ActionPlaceType.COUNT; i++) {
			targets.add(new ArrayList<MapArea>());
			handlersPerType.add(new ArrayList<ActionPlaceHandler>());
		}
	}

	/**
	 * Reads either an "active" array, where a true entry is followed by an area and an int that is
	 * read and discarded, or the "controllers" array written by save; in both, entry i maps to
	 * type i.
	 */
	public void load(JsonReader src) throws IOException {
		while (src.hasNext()) {
			switch (src.nextName()) {
			case "active":
				src.beginArray();
				for (int i=0; i<ActionPlaceType.COUNT && src.hasNext(); i++) {
					if (src.nextBoolean()) {
						MapArea area = new MapArea();
						area.load(src);
						targets.get(i).add(area);
						src.nextInt();
					}
				}
				// Skips entries beyond COUNT so that endArray finds the array's end.
				while (src.hasNext())
					src.skipValue();
				src.endArray();
				
				break;
			case "controllers":
				src.beginArray();
				
				for (int i=0; i<ActionPlaceType.COUNT && src.hasNext(); i++) {
					src.beginObject();
					switch (src.nextName()) {
					case "targets":
						src.beginArray();
						while (src.hasNext()) {
							MapArea area = new MapArea();
							area.load(src);
							targets.get(i).add(area);
						}
						src.endArray();
						break;
					default:
						src.skipValue();
						break;
					}
					src.endObject();
				}
				
				while (src.hasNext())
					src.skipValue();
				src.endArray();
				
				break;
			default:
				src.skipValue();
				break;
			}
		}
	}
	public void save(JsonWriter dst) throws IOException {
		dst.name("controllers").beginArray();
		for (int i=0; i<ActionPlaceType.COUNT; i++) {
			dst.beginObject();
			dst.name("targets").beginArray();
			for (int j = 0; j < targets.get(i).size(); j++) {
				targets.get(i).get(j).save(dst);
			}
			dst.endArray();
			dst.endObject();
		}
		dst.endArray();
	}

	public void update() {
	}

	/**
	 * If the type is already active, the new handler is told at once with the current list.
	 */
	public synchronized void registerHandler(ActionPlaceHandler handler, int type) {
		handlersPerType.get(type).add(handler);
		if (isActive(type))
			handler.notifyAction(targets.get(type), type);
	}
	public synchronized boolean isActive(int type) {
		return !targets.get(type).isEmpty();
	}

	public synchronized void registerSolver(int type) {
		activeSolvers[type]++;
	}
	public synchronized void unregisterSolver(int type) {
		activeSolvers[type]--;
		if (activeSolvers[type] <= 0) {
			removeAllActionPlaces(type);
		}
	}

	/**
	 * If the area's bounding box hits an existing place, that place is removed instead of adding
	 * one. Otherwise the area is appended and the oldest entries are dropped past the limit
	 * (default 4, so a fifth place removes index 0); the type's solver count resets and every
	 * handler gets the whole list.
	 */
	public synchronized void addOrRemoveActionPlace(MapArea area, int type) {
		if (isActive(type)) {
			MapArea a = getClosestPlace(type, area);
			if (a != null) {
				// Adding a place that overlaps an existing one removes it
				removeActionPlace(type, area);
				return;
			}
		}

		int maxPlacesAtOnce = config.optInt("max places at once", 4);
		
		activeSolvers[type] = 0;
		targets.get(type).add(area);
		
		while (targets.get(type).size() > maxPlacesAtOnce)
			targets.get(type).remove(0);
		
		for (int i=0; i<handlersPerType.get(type).size(); i++) {
			ActionPlaceHandler member = handlersPerType.get(type).get(i);
			member.notifyAction(targets.get(type), type);
		}
	}

	public synchronized void removeActionPlace(int type, int x, int y) {
		if (isActive(type)) {
			MapArea a = getClosestPlace(type, x, y);
			if (a != null) {
				removeActionPlace(type, a);
			}
		}
	}
	/**
	 * With one place left, removal goes through removeAllActionPlaces, so handlers get
	 * notifyNoAction rather than an empty list.
	 */
	public synchronized void removeActionPlace(int type, MapArea area) {
		if (isActive(type)) {
			MapArea a = getClosestPlace(type, area);
			if (a != null) {
				if (targets.get(type).size() > 1) {
					targets.get(type).remove(a);
					activeSolvers[type] = 0;
					// Notify all members
					for (int i = 0; i < handlersPerType.get(type).size(); i++) {
						ActionPlaceHandler member = handlersPerType.get(type).get(i);
						member.notifyAction(targets.get(type), type);
					}
				} else {
					removeAllActionPlaces(type);
				}
			}
		}
	}
	/**
	 * Returns the first place in list order whose bounding box intersects the area, not the
	 * nearest one, or null.
	 */
	private MapArea getClosestPlace(int type, MapArea area) {
		for (int i=0; i<targets.get(type).size(); i++) {
			MapArea a = targets.get(type).get(i);
			if (a.intersectsBB(area)) {
				return a;
			}
		}
		return null;
	}
	/**
	 * Compares squared center distances; ties keep the earlier place. Example: centers (0,0) and
	 * (3,4) against point (3,3) give 18 and 1, so the second wins. Returns null for an empty list.
	 */
	private MapArea getClosestPlace(int type, int x, int y) {
		MapArea closestArea = null;
		float closestDistance = Float.POSITIVE_INFINITY;
		for (int i=0; i<targets.get(type).size(); i++) {
			MapArea a = targets.get(type).get(i);
			// Use squared Euclidean distance
			float dx = a.getCenterX() - x;
			float dy = a.getCenterY() - y;
			float dist = dx * dx + dy * dy;
			if (dist < closestDistance) {
				closestArea = a;
				closestDistance = dist;
			}
		}
		return closestArea;
	}

	public synchronized void removeAllActionPlaces(int type) {
		// Handlers are notified before clearing, so getAreas still returns the old places inside
		// notifyNoAction.
		for (int i=0; i<handlersPerType.get(type).size(); i++) {
			ActionPlaceHandler member = handlersPerType.get(type).get(i);
			member.notifyNoAction(type);
		}
		targets.get(type).clear();
		activeSolvers[type] = 0;
	}

	/**
	 * Returns the live list, not a copy.
	 */
	public synchronized List<MapArea> getAreas(int type) {
		return targets.get(type);
	}
}
