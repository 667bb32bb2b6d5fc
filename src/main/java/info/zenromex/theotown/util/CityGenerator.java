/*
 * Holds the parameters for a new city: name, author, seed, map size, game mode and the tree,
 * decoration and terrain flags. They are loaded from Settings and written back with saveSettings.
 * generate passes them, with the shared game context, to CityCreator and sets the author on the
 * city it returns. The copy constructor and setTo let a caller edit a copy and compare it with
 * equals.
 */
package info.zenromex.theotown.util;

import info.zenromex.theotown.creation.CityCreator;
import info.zenromex.theotown.map.City;
import info.zenromex.theotown.map.GameMode;
import info.zenromex.theotown.map.MapSize;
import info.zenromex.theotown.resources.Resources;
import info.zenromex.theotown.resources.Settings;

import io.fenvatix.stapel2d.gamestack.Stapel2DGameContext;
import io.fenvatix.stapel2d.util.Setter;

public class CityGenerator {

	private String name;
	private String author;
	private String seed;
	private MapSize size;
	private GameMode gameMode;
	private boolean trees;
	private boolean decos;
	private boolean terrain;
	private Stapel2DGameContext context;

	public CityGenerator(Stapel2DGameContext context) {
		this.context = context;
		setRandomName();
		setRandomSeed();
		author = Settings.author;
		// Settings store enum ordinals, so mapSize and gameMode must be valid indices into
		// values().
		size = MapSize.values()[Settings.mapSize];
		gameMode = GameMode.values()[Settings.gameMode];
		// Sandbox is never used as the starting mode; it is replaced by easy.
		if(gameMode == GameMode.SANDBOX)
			gameMode = GameMode.EASY;
		trees = Settings.trees;
		decos = Settings.decos;
		terrain = Settings.terrain;
	}

	/**
	 * The context is shared with the other generator; setTo copies every remaining field.
	 */
	public CityGenerator(CityGenerator other) {
		this.context = other.context;
		setTo(other);
	}

	public void saveSettings() {
		Settings.author = author;
		Settings.mapSize = size.ordinal();
		Settings.gameMode = gameMode.ordinal();
		Settings.trees = trees;
		Settings.decos = decos;
		Settings.terrain = terrain;
	}

	public boolean isTrees() {
		return trees;
	}

	public boolean isDecos() {
		return decos;
	}

	public boolean isTerrain() {
		return terrain;
	}

	public void setTrees(boolean trees) {
		this.trees = trees;
	}

	public void setDecos(boolean decos) {
		this.decos = decos;
	}

	public void setTerrain(boolean terrain) {
		this.terrain = terrain;
	}

	public void setRandomName() {
		name = NameGenerator.generateFiltered();
	}

	public void setRandomSeed() {
		// The seed is kept as text, here a decimal int from 0 up to but not including
		// Integer.MAX_VALUE, so any string can also be set as a seed.
		seed = Resources.RND.nextInt(Integer.MAX_VALUE) + "";
	}

	public String getName() {
		return name;
	}
	
	public void setName(String name) {
		this.name = name;
	}

	public String getAuthor() {
		return author;
	}
	
	public void setAuthor(String author) {
		this.author = author;
	}

	public String getSeed() {
		return seed;
	}
	
	public void setSeed(String seed) {
		this.seed = seed;
	}

	public MapSize getSize() {
		return size;
	}
	
	public void setSize(MapSize size) {
		this.size = size;
	}

	public GameMode getGameMode() {
		return gameMode;
	}
	
	public void setGameMode(GameMode gameMode) {
		this.gameMode = gameMode;
	}

	public City generate(Setter<Float> progress) {
		CityCreator creator = new CityCreator(context);
		// Only size.getWidth() is passed as the map dimension, and the progress setter is handed
		// through for reporting.
		City city = creator.create(name, size.getWidth(), gameMode, seed, trees, terrain, progress);
		// A null result is returned unchanged, with no author set.
		if(city != null)
			city.setAuthor(author);
		return city;
	}

	public void setTo(CityGenerator other) {
		name = other.name;
		author = other.author;
		seed = other.seed;
		size = other.size;
		gameMode = other.gameMode;
		trees = other.trees;
		decos = other.decos;
		terrain = other.terrain;
	}
	
	@Override
	public boolean equals(Object o) {
		if(o instanceof CityGenerator) {
			CityGenerator g = (CityGenerator) o;
			// Only size, the three flags and the seed take part; name, author and game mode are
			// ignored.
			return g.size == size && g.decos == decos && g.terrain == terrain && g.trees == trees && g.seed.equals(seed);
		} else
			return false;
	}

}
