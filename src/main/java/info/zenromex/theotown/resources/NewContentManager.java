package info.zenromex.theotown.resources;

import info.zenromex.theotown.util.SSP;

import java.util.HashSet;
import java.util.Set;

/**
 * Remembers which tool bar entries the player has seen, persisted with SSP. The first register
 * round ever only records the entries present then; an id that turns up later stays new until
 * markAsNotNew.
 */
public class NewContentManager {

	private static final String PREF_NAME = "info.zenromex.theotown.theotown.newcontent";

	private static NewContentManager instance;

	/**
	 * Ids seen; null until the first register round has ended.
	 */
	private Set<String> known;
	private final Set<String> registered = new HashSet<String>();

	public static void init() {
		instance = new NewContentManager();
		instance.known = new SSP(PREF_NAME).load().getStringSet("known", null);
	}

	public static NewContentManager getInstance() {
		return instance;
	}

	public synchronized void register(String id) {
		if (id != null)
			registered.add(id);
	}

	public synchronized void endRegister() {
		if (known == null) {
			known = new HashSet<String>(registered);
			save();
		}
		registered.clear();
	}

	public synchronized boolean isNew(String id) {
		return known != null && id != null && !known.contains(id);
	}

	public synchronized void markAsNotNew(String id) {
		if (known != null && id != null && known.add(id))
			save();
	}

	private void save() {
		SSP.Writer writer = new SSP(PREF_NAME).edit();
		writer.putStringSet("known", known);
		writer.apply();
	}
}
