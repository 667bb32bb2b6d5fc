package info.zenromex.theotown.map.components;

import info.zenromex.theotown.components.DefaultDate;
import info.zenromex.theotown.map.City;
import info.zenromex.theotown.map.modifier.CityModifier;
import info.zenromex.theotown.resources.Resources;

import io.fenvatix.stapel2d.drawing.Engine;
import io.fenvatix.stapel2d.util.json.JsonReader;
import io.fenvatix.stapel2d.util.json.JsonWriter;

import java.io.IOException;

/**
 * Base for one kind of disaster. bind() must run before the no-argument issue(), which reads the
 * city's size.
 */
public abstract class Disaster{

	protected City city;
	protected DefaultDate date;
	protected CityModifier modifier;

	protected boolean silent = false;

	public Disaster(){

	}

	/** @throws IOException */
	public abstract void load(JsonReader src) throws IOException;

	public abstract void save(JsonWriter dest) throws IOException;

	/**
	 * Only an active disaster is written when saving, so an idle one leaves nothing in the save.
	 */
	public boolean saveMe(){
		return isActive();
	}

	/**
	 * Fetches the date component and makes a fresh CityModifier on every call, so rebinding
	 * replaces both.
	 */
	public void bind(City city){
		this.city = city;
		date = (DefaultDate) city.getComponent(1);
		modifier = new CityModifier(city);
	}

	public void prepare(){
		return;
	}

	public abstract void update();

	public void draw(Engine g){
		return;
	}

	/** True, if there is currently a disaster */
	public abstract boolean isActive();
	public boolean issue(){
		// Picks a random tile with x in 0..width-1 and y in 0..height-1.
		return issue(Resources.RND.nextInt(city.getWidth()), Resources.RND.nextInt(city.getHeight()));
	}
	/** Generate a new disaster at the desired position
	 * @return true, when it succeeded */
	public abstract boolean issue(int x, int y);
	public abstract int[] getLocation();
	/** If true, the disaster can occur randomly */
	public abstract boolean isAutoEnabled();
	/** Returns the probability for the disaster to occur */
	public abstract float getAutoProbability();

	/**
	 * Final, so subclasses can change the flag only through setSilent().
	 */
	public final boolean isSilent(){
		return silent;
	}

	protected void setSilent(boolean silent){
		this.silent = silent;
	}
}
