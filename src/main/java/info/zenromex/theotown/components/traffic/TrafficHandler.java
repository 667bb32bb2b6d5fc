package info.zenromex.theotown.components.traffic;

import info.zenromex.theotown.components.DefaultDate;
import info.zenromex.theotown.map.City;

import io.fenvatix.stapel2d.drawing.Engine;
import io.fenvatix.stapel2d.util.json.JsonReader;
import io.fenvatix.stapel2d.util.json.JsonWriter;

import java.io.IOException;

/**
 * One kind of vehicle traffic of a city. DefaultTraffic forwards its component lifecycle to every
 * handler and stores each handler in an object of its own in the save.
 */
public abstract class TrafficHandler
{
	protected final City city;

	public TrafficHandler(City city)
	{
		this.city = city;
	}

	/**
	 * Reads the handler's own object of the save and has to consume all of its names.
	 */
	public abstract void load(JsonReader src) throws IOException;

	public abstract void save(JsonWriter dest) throws IOException;

	public void prepare()
	{
	}

	/**
	 * Called every frame.
	 */
	public void update()
	{
	}

	public void nextDay()
	{
	}

	public void drawAfter(Engine engine)
	{
	}

	public void dispose()
	{
	}

	/**
	 * Removes all vehicles.
	 */
	public void reset()
	{
	}

	/**
	 * Seconds of animation time since the last frame; grows with the game speed and is 0 while
	 * the game is paused.
	 */
	protected float getFrameTime()
	{
		// The delta is in milliseconds; a delta of 40 gives 0.04 seconds. Component 1 has to be
		// the DefaultDate, or the cast fails.
		return ((DefaultDate) city.getComponent(1)).getAnimationTimeDelta() / 1000f;
	}
}
