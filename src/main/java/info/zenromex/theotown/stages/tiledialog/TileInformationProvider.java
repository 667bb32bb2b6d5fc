package info.zenromex.theotown.stages.tiledialog;

import info.zenromex.theotown.map.City;
import info.zenromex.theotown.map.Tile;
import info.zenromex.theotown.stages.cityinfo.CityInfo;
import info.zenromex.theotown.ui.Dialog;

import io.fenvatix.stapel2d.gamestack.Stage;
import io.fenvatix.stapel2d.gamestack.Stapel2DGameContext;
import io.fenvatix.stapel2d.gamestack.Translator;
import io.fenvatix.stapel2d.util.Setter;

/**
 * Shared provider instances; setContext is called for every tile before any other method.
 */
public abstract class TileInformationProvider {

	protected City city;
	protected Translator translator;
	protected Tile tile; 
	protected int tileX, tileY;

	public void setContext(City city, Tile tile, int x, int y) {
		this.city = city;
		this.translator = city.getTranslator();
		this.tile = tile;
		this.tileX = x;
		this.tileY = y;
	}
	
	/**
	 * Returns whether this information provider has information to give.
	 * @return if this providers has information
	 */
	public abstract boolean canHandle();
	
	/**
	 * When true and canHandle holds, providers registered earlier are dropped from the dialog.
	 */
	public abstract boolean isMutualExclusive();
	
	/**
	 * @return an icon or 0 if provider does not have an icon to give or it does not have information
	 */
	public int getIcon() {
		return 0;
	}

	/**
	 * @return a title or an empty string if provider does not have a title to give or it does not have information
	 */
	public String getTitle() {
		return "";
	}
	
	/**
	 * @return a text or an empty string
	 */
	public String getText() {
		return "";
	}

	/**
	 * Null or an array; entries already contributed by another provider are shown once.
	 */
	public CityInfo[] getCityInfos() {
		return null;
	}
	
	public Action[] getActions() {
		return null;
	}
	
	/**
	 * Null or per-type amounts indexed by InfluenceType ordinal; values are summed across
	 * providers.
	 */
	public int[] getInfluenceVector() {
		return null;
	}
	
	/**
	 * @return a sound to play or -1 if nothing should be played
	 */
	public int getSound() {
		return -1;
	}

	public void finish(Dialog dialog, Stapel2DGameContext context, Setter<Stage> stageVisitor) {
	}
	
	/**
	 * A non-null result from the last handling provider is run instead of showing a dialog.
	 */
	public Runnable finishImmediately(Stapel2DGameContext context, Setter<Stage> stageVisitor) {
		return null;
	}

}
