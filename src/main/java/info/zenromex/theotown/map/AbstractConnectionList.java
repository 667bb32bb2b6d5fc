package info.zenromex.theotown.map;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * List of map objects that also indexes the objects with a connection to a neighbor city. An
 * object's connection state is taken when it is added, so callers remove it, change the
 * connection and add it again.
 */
public abstract class AbstractConnectionList<T> extends ArrayList<T> {

	/**
	 * Holds only objects whose hasConnection was true when they were added.
	 */
	private List<T> connections = new ArrayList<T>();

	public abstract boolean hasConnection(T obj);

	@Override
	public boolean add(T obj) {
		// An object added twice appears twice in both lists, and each remove takes out one
		// occurrence.
		if (hasConnection(obj))
			connections.add(obj);
		return super.add(obj);
	}

	/**
	 * Uses only ArrayList's own removal, never the overridable remove(int), get or size:
	 * RoadList.remove(int) calls this method.
	 */
	@Override
	public boolean remove(Object obj) {
		// Harmless for an object that never had a connection; the list is just unchanged.
		connections.remove(obj);
		return super.remove(obj);
	}

	/**
	 * Removes element by element through remove(Object), so subclass indexes stay in sync.
	 */
	@Override
	public boolean removeAll(Collection<?> objs) {
		boolean changed = false;
		for (Object obj : objs)
			changed |= remove(obj);
		// True if at least one object was removed.
		return changed;
	}

	public int getConnectionSize() {
		return connections.size();
	}

	/**
	 * index runs from 0 to getConnectionSize() - 1.
	 */
	public T getConnection(int index) {
		return connections.get(index);
	}
}
