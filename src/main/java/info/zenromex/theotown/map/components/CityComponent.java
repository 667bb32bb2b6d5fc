/*
 * Base for city components, bound to a city and driven through update, the draw hooks and the date
 * callbacks. Subclasses register cyclic workers with addWorker. prepare and nextDay start all of
 * them, finishPrepare waits for them, and dispose waits and then drops them.
 */
package info.zenromex.theotown.map.components;

import info.zenromex.theotown.map.City;

import io.fenvatix.stapel2d.drawing.Engine;
import io.fenvatix.stapel2d.util.CyclicWorker;

import java.util.ArrayList;
import java.util.List;

public abstract class CityComponent implements DateListener {
	protected City city;
	private List<CyclicWorker> workers = new ArrayList<CyclicWorker>();
	
	public void bind(City city) {
		this.city = city;
	}
	
	public void unbind() {
		// Drops the workers without waiting for them, unlike dispose.
		workers.clear();
	}
	
	public City getCity() {
		return city;
	}
	
	public abstract int getType();
	
	public void prepare() {
		for (CyclicWorker worker : workers)
			worker.start();
	}
	
	public void finishPrepare() {
		for (CyclicWorker worker : workers)
			worker.join();
	}
	
	public void update() {}
	public void drawBefore(Engine e) {}
	public void drawAfter(Engine e) {}
	
	@Override
	public void nextDay() {
		for (CyclicWorker worker : workers)
			worker.start();
	}
	
	@Override
	public void nextMonth() {}
	@Override
	public void nextYear() {}
	
	public void dispose() {
		for (CyclicWorker worker : workers)
			worker.join();
		workers.clear();
	}
	
	protected final void addWorker(CyclicWorker worker) {
		workers.add(worker);
	}
}
