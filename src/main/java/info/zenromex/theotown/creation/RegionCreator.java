/*
 * Builds a region of linked maps by generating one large template city and cutting square pieces
 * out of it, saving each piece as its own city in the map directory. Positions and sizes are given
 * in units, and each unit covers tilesPerUnit tiles. Calls must run in this order: beginCreation,
 * which wipes the directory and creates the template, then addRegionMap for each piece, then
 * endCreation, which makes the directory rescan its files. The createN methods run that sequence
 * with fixed layouts whose pieces tile an N by N unit square without overlap.
 */
package info.zenromex.theotown.creation;

import com.badlogic.gdx.Gdx;

import info.zenromex.theotown.cityfile.MapDirectory;
import info.zenromex.theotown.map.City;
import info.zenromex.theotown.map.GameMode;
import info.zenromex.theotown.map.PreviewCreator;
import info.zenromex.theotown.maploader.CityKeeper;

import io.fenvatix.stapel2d.gamestack.Stapel2DGameContext;
import io.fenvatix.stapel2d.util.Setter;
import io.fenvatix.stapel2d.util.SimpleValue;

/**
 * This class can generate specially arranged maps and store them to a MapDirectory.
 */
public final class RegionCreator {
	
	/**
	 * Target directory; beginCreation deletes its contents before anything is generated.
	 */
	private MapDirectory mapDirectory;
	private Stapel2DGameContext context;
	private int tilesPerUnit;
	private String seed;
	private boolean trees;
	private boolean decos;
	private boolean terrain;
	private GameMode gameMode;
	
	/**
	 * Created in beginCreation; addRegionMap uses it and template, so it fails if called before
	 * beginCreation.
	 */
	private CityCreator cityCreator;
	private City template;
	
	public RegionCreator(MapDirectory mapDirectory, Stapel2DGameContext context, int tilesPerUnit, String seed, boolean trees, boolean decos, boolean terrain, GameMode gameMode) {
		this.mapDirectory = mapDirectory;
		this.context = context;
		this.tilesPerUnit = tilesPerUnit;
		this.seed = seed;
		this.trees = trees;
		this.decos = decos;
		this.terrain = terrain;
		this.gameMode = gameMode;
	}
	
	/**
	 * Four 4-unit pieces, one per quadrant of the 8 by 8 square.
	 */
	public void create8_44() {
		beginCreation(8);
		addRegionMap(0, 0, 4);
		addRegionMap(0, 4, 4);
		addRegionMap(4, 4, 4);
		addRegionMap(4, 0, 4);
		endCreation();
	}
	
	/**
	 * Three 4-unit quadrants; the fourth, x 4..8 and y 0..4, is split into three 2-unit pieces and
	 * four 1-unit pieces at x 4..6, y 2..4.
	 */
	public void create8() {
		beginCreation(8);
		addRegionMap(0, 0, 4);
		addRegionMap(0, 4, 4);
		addRegionMap(4, 4, 4);
		addRegionMap(4, 0, 2);
		addRegionMap(6, 0, 2);
		addRegionMap(6, 2, 2);
		addRegionMap(4, 2, 1);
		addRegionMap(5, 2, 1);
		addRegionMap(4, 3, 1);
		addRegionMap(5, 3, 1);
		endCreation();
	}
	
	/**
	 * A 4-unit L along x 0 and y 8, then a ring of twelve 2-unit pieces around the remaining 8 by
	 * 8 block at x 4..12, y 0..8, then sixteen 1-unit pieces filling its 4 by 4 core at x 6..10, y
	 * 2..6.
	 */
	public void create12() {
		beginCreation(12);
		addRegionMap(0, 0, 4);
		addRegionMap(0, 4, 4);
		addRegionMap(0, 8, 4);
		addRegionMap(4, 8, 4);
		addRegionMap(8, 8, 4);
		// middle
		addRegionMap(4, 0, 2);
		addRegionMap(6, 0, 2);
		addRegionMap(8, 0, 2);
		addRegionMap(10, 0, 2);
		addRegionMap(10, 2, 2);
		addRegionMap(10, 4, 2);
		addRegionMap(10, 6, 2);
		addRegionMap(8, 6, 2);
		addRegionMap(6, 6, 2);
		addRegionMap(4, 6, 2);
		addRegionMap(4, 4, 2);
		addRegionMap(4, 2, 2);
		// inner middle
		addRegionMap(6, 2, 1);
		addRegionMap(7, 2, 1);
		addRegionMap(6, 3, 1);
		addRegionMap(7, 3, 1);
		addRegionMap(6, 4, 1);
		addRegionMap(7, 4, 1);
		addRegionMap(6, 5, 1);
		addRegionMap(7, 5, 1);
		addRegionMap(8, 2, 1);
		addRegionMap(9, 2, 1);
		addRegionMap(8, 3, 1);
		addRegionMap(9, 3, 1);
		addRegionMap(8, 4, 1);
		addRegionMap(9, 4, 1);
		addRegionMap(8, 5, 1);
		addRegionMap(9, 5, 1);
		// end Regions
		endCreation();
	}
	
	/**
	 * Twelve 4-unit pieces ring the border, twelve 2-unit pieces ring the 8 by 8 centre, and
	 * sixteen 1-unit pieces fill the 4 by 4 core at 6..10: forty maps in total.
	 */
	public void create16() {
		beginCreation(16);
		addRegionMap(0, 0, 4);
		addRegionMap(0, 4, 4);
		addRegionMap(0, 8, 4);
		addRegionMap(0, 12, 4);
		addRegionMap(4, 12, 4);
		addRegionMap(8, 12, 4);
		addRegionMap(12, 12, 4);
		addRegionMap(12, 8, 4);
		addRegionMap(12, 4, 4);
		addRegionMap(12, 0, 4);
		addRegionMap(8, 0, 4);
		addRegionMap(4, 0, 4);
		// middle
		addRegionMap(4, 4, 2);
		addRegionMap(6, 4, 2);
		addRegionMap(8, 4, 2);
		addRegionMap(10, 4, 2);
		addRegionMap(10, 6, 2);
		addRegionMap(10, 8, 2);
		addRegionMap(10, 10, 2);
		addRegionMap(8, 10, 2);
		addRegionMap(6, 10, 2);
		addRegionMap(4, 10, 2);
		addRegionMap(4, 8, 2);
		addRegionMap(4, 6, 2);
		// inner middle
		addRegionMap(6, 6, 1);
		addRegionMap(7, 6, 1);
		addRegionMap(6, 7, 1);
		addRegionMap(7, 7, 1);
		addRegionMap(6, 8, 1);
		addRegionMap(7, 8, 1);
		addRegionMap(6, 9, 1);
		addRegionMap(7, 9, 1);
		addRegionMap(8, 6, 1);
		addRegionMap(9, 6, 1);
		addRegionMap(8, 7, 1);
		addRegionMap(9, 7, 1);
		addRegionMap(8, 8, 1);
		addRegionMap(9, 8, 1);
		addRegionMap(8, 9, 1);
		addRegionMap(9, 9, 1);
		// end Regions
		endCreation();
	}
	
	public void beginCreation(int size) {
		mapDirectory.deleteAnything();
		cityCreator = new CityCreator(context);
		// The whole region is generated once at full size, for example 16 units times 32
		// tilesPerUnit gives 512 tiles, so terrain stays continuous across piece borders; the
		// progress value is created here and never read.
		template = cityCreator.create("", size * tilesPerUnit, gameMode, seed, trees, terrain, new SimpleValue<Float>(0f));
	}
	
	public void endCreation() {
		// Runs after every piece is saved so the directory picks up the new files.
		mapDirectory.collectCities();
		mapDirectory.loadMaps();
	}
	
	public void addRegionMap(int x, int y, int size) {
		Gdx.app.debug("RegionCreator", "Generate map at " + x + "|" + y + " of size " + size);
		// Unit values become tile offsets in the template, for example with tilesPerUnit 32, (4,
		// 2, 1) copies a 32-tile square starting at tile 128, 64.
		City sub = cityCreator.create("", template, x * tilesPerUnit, y * tilesPerUnit, 
				size * tilesPerUnit, gameMode);
		// Progress reports are discarded; decorations are applied per piece here, while
		// beginCreation passes only trees and terrain.
		cityCreator.prepareCity(sub, new Setter<Float>() {
			@Override
			public void set(Float value) {}
		}, decos);
        // The file is keyed by the unit origin, such as "4_2", which is unique because no two
        // pieces in a layout share an origin.
        CityKeeper keeper = new CityKeeper(mapDirectory.findFileForNewCity(x + "_" + y), context);
        keeper.setCity(sub);
        PreviewCreator.generateMiniPreview(keeper);
        keeper.save();
	}
}
