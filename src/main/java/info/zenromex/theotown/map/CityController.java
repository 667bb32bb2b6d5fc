package info.zenromex.theotown.map;

/**
 * Lets scripts and transitions save the city or load another one; the game stage implements it.
 */
public interface CityController {

	public void save();

	public void load(String path);

	/**
	 * Copies the city file at path into the local (privileged) or old save directory, under
	 * targetName if given, and loads it.
	 */
	public void loadFromExternal(String path, boolean overwrite, boolean privileged, String targetName);
}
