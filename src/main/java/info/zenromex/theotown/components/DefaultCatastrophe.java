/*
 * Keeps a fixed set of disaster objects, each registered under a text tag, and drives them from a
 * cyclic worker that updates every disaster and now and then starts a random one. Each disaster's
 * state is saved and loaded under its tag, together with the day a visible disaster was last
 * active. Screen flashes and camera quakes are stored as start times in animation time. update
 * shakes the view from them and drawAfter draws a fading white overlay, and each entry is dropped
 * once its time has run out.
 */
package info.zenromex.theotown.components;

import info.zenromex.theotown.components.disaster.BlizzardDisaster;
import info.zenromex.theotown.components.disaster.CrimeDisaster;
import info.zenromex.theotown.components.disaster.EarthQuakeDisaster;
import info.zenromex.theotown.components.disaster.FireDisaster;
import info.zenromex.theotown.components.disaster.FloodingDisaster;
import info.zenromex.theotown.components.disaster.GenericBuildingDisaster;
import info.zenromex.theotown.components.disaster.GreenSlimeDisaster;
import info.zenromex.theotown.components.disaster.IllnessDisaster;
import info.zenromex.theotown.components.disaster.MeteoriteDisaster;
import info.zenromex.theotown.components.disaster.NuclearPlantDisaster;
import info.zenromex.theotown.components.disaster.NukeDisaster;
import info.zenromex.theotown.components.disaster.PinkSlimeDisaster;
import info.zenromex.theotown.components.disaster.RiotDisaster;
import info.zenromex.theotown.components.disaster.TornadoDisaster;
import info.zenromex.theotown.components.disaster.UfoDisaster;
import info.zenromex.theotown.map.City;
import info.zenromex.theotown.map.IsoConverter;
import info.zenromex.theotown.map.components.Catastrophe;
import info.zenromex.theotown.map.components.Disaster;
import info.zenromex.theotown.resources.Resources;
import info.zenromex.theotown.resources.Settings;
import info.zenromex.theotown.tutorial.Tutorial;

import io.fenvatix.stapel2d.drawing.Colors;
import io.fenvatix.stapel2d.drawing.Engine;
import io.fenvatix.stapel2d.util.CyclicWorker;
import io.fenvatix.stapel2d.util.json.JsonReader;
import io.fenvatix.stapel2d.util.json.JsonWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class DefaultCatastrophe extends Catastrophe {

	/**
	 * disasters, disasterTags and disasterStates are parallel lists: index i in each refers to the
	 * same disaster, and registerDisaster is the only method that appends to them, so they stay
	 * aligned.
	 */
	private  List<Disaster> disasters;
	private List<String> disasterTags;
	private Map<Class<? extends Disaster>, Disaster> classToDisaster;
	private List<DisasterState> disasterStates = new ArrayList<>();
	/**
	 * Absolute day on which a non-silent disaster was last seen active; the worker needs a gap of
	 * at least 13 days from it before it starts a new one.
	 */
	private long lastDisaster;
	
	private List<Flash> flashs;
	private List<Quake> quakes;
	
	private class Quake{

		private int issueTime;
	}

	private class Flash {

		private int issueTime;
	}
	
	private class DisasterState{
		/**
		 * Per-disaster switch for automatic triggering, on by default; save does not write it, so
		 * it returns to true after a load.
		 */
		boolean autoActive = true;
	}
	
	public DefaultCatastrophe(City city) {
		disasters = new ArrayList<>();
		disasterTags = new ArrayList<>();
		classToDisaster = new HashMap<>();
		flashs = new ArrayList<>();
		quakes = new ArrayList<>();

		// Registration order matters: the auto-trigger loop stops at the first disaster whose
		// issue succeeds, so earlier entries get the first chance each round.
		registerDisaster(new FireDisaster(), "fire");
		registerDisaster(new MeteoriteDisaster(), "meteor");
		registerDisaster(new EarthQuakeDisaster(), "earthquake");
		registerDisaster(new NukeDisaster(), "nuke");
		registerDisaster(new TornadoDisaster(), "tornado");
		registerDisaster(new NuclearPlantDisaster(), "nuclear plant");
		registerDisaster(new IllnessDisaster(), "illness");
		registerDisaster(new FloodingDisaster(), "flooding");
		registerDisaster(new RiotDisaster(), "riot");
		registerDisaster(new CrimeDisaster(), "crime");
		registerDisaster(new UfoDisaster(), "ufo");
		registerDisaster(new GenericBuildingDisaster(), "generic building");
		registerDisaster(new GreenSlimeDisaster(), "green slime");
		registerDisaster(new PinkSlimeDisaster(), "pink slime");
		registerDisaster(new BlizzardDisaster(), "blizzard");

		for (Disaster disaster : disasters)
			disaster.bind(city);
	}
	
	private void registerDisaster(Disaster disaster, String tag){
		disasters.add(disaster);
		disasterTags.add(tag);
		// Keyed by exact runtime class, so a second instance of the same class would replace this
		// entry while the lists kept both.
		classToDisaster.put(disaster.getClass(), disaster);
		disasterStates.add(new DisasterState());
	}
	
	@SuppressWarnings("unchecked")
	public <T> T getDisaster(Class<T> disasterClass){
		// Looks up the exact class only, so passing a superclass finds nothing and null is
		// returned.
		return (T) classToDisaster.get(disasterClass);
	}
	
	/**
	 * Linear search that returns the first disaster with an equal tag, or null for an unknown tag.
	 */
	public Disaster getDisaster(String tag){
		for (int i = 0; i < disasterTags.size(); i++)
			if (disasterTags.get(i).equals(tag))
				return disasters.get(i);
		return null;
	}
	
	public String getDisasterTag(Disaster disaster){
		// Compares by identity, not equals, so only the registered instance itself is found.
		for (int i = 0; i < disasters.size(); i++)
			if (disasters.get(i) == disaster)
				return disasterTags.get(i);
		return null;
	}
	
	private int getDisasterIndex(Disaster disaster){
		for (int i = 0; i < disasters.size(); i++)
			if (disasters.get(i) == disaster)
				return i;
		return -1;
	}
	
	public void setAutoActive(Disaster disaster, boolean state){
		int i = getDisasterIndex(disaster);
		// An unregistered disaster gives index -1 and is ignored without error.
		if (i >= 0)
			disasterStates.get(i).autoActive = state;
	}
	
	public DefaultCatastrophe(City city, JsonReader src) throws IOException {
		this(city);

		while (src.hasNext()) {
			String name = src.nextName();

			// A name matching a tag is read as that disaster's nested object, and then set to
			// null, which ends this loop and skips the switch below. Disasters missing from the
			// input keep their freshly constructed state.
			for (int i = 0; i < disasters.size() && name != null; i++) {
				String tag = disasterTags.get(i);
				
				if (name.equals(tag)){
					loadDisaster(disasters.get(i), src);
					name = null;
				}
			}
			if (name == null)
				continue;
			
			switch (name) {
				case "last disaster":
					lastDisaster = src.nextLong();
					break;
				default:
					src.skipValue();
					break;
			}
		}
	}
	
	public void save(JsonWriter dest) throws IOException{
		
		// Disasters whose saveMe is false are left out, so a later load leaves them in their
		// default state.
		for (int i = 0; i < disasters.size(); i++) {
			Disaster disaster = disasters.get(i);
			String tag = disasterTags.get(i);

			if (disaster.saveMe())
				saveDisaster(disaster, tag, dest);
		}
		
		dest.name("last disaster").value(lastDisaster);
	}

	private void loadDisaster(Disaster disaster, JsonReader src) throws IOException{
		src.beginObject();
		disaster.load(src);
		src.endObject();
	}

	private void saveDisaster(Disaster disaster, String nameTag, JsonWriter dest) throws IOException{
		dest.name(nameTag);
		dest.beginObject();
		disaster.save(dest);
		dest.endObject();
	}
	
	@Override
	public void bind(final City city) {
		super.bind(city);

		addWorker(new CyclicWorker(new Runnable() {

			// Counts worker runs and gates auto-triggering together with the day gap.
			private int counter;
			
			@Override
			public void run() {
                // Component type 1 is the one DefaultDate.getType reports, which is why the cast
                // holds.
                long day = ((DefaultDate) city.getComponent(1)).getAbsoluteDay();

				for (Disaster disaster : disasters) {
					// Each update runs while holding the city's monitor, so other code that
					// synchronizes on the city cannot interleave with it.
					synchronized (city) {
						disaster.update();

						if (!disaster.isSilent() && disaster.isActive())
                            lastDisaster = day;
					}
				}
				
				// Needs at least 13 worker runs and at least 13 days since lastDisaster. For
				// example, with lastDisaster 100, day 112 gives 12 and nothing happens, while day
				// 113 runs the loop. The counter is reset only when the day gap also passes. Each
				// eligible disaster is then rolled against its probability in order, and perhaps
				// none starts.
				if (Settings.catastrophes && Tutorial.isVisible(Tutorial.FLAG_CATASTROPHE) && counter >= 13){
					if (day - lastDisaster >= 13){
						counter = 0;
						
						for (int i = 0; i < disasters.size(); i++){
							Disaster disaster = disasters.get(i);
							DisasterState state = disasterStates.get(i);

							if (disaster.isAutoEnabled() && state.autoActive && Resources.RND.nextFloat() < disaster.getAutoProbability()){
								if (disaster.issue())
									break;
							}
						}
					}
				}
				
				// Runs after a reset too, so the counter is 1 when the next run begins.
				counter++;
			}
		}));
	}

	public boolean isActive() {
		// Uses the same non-silent and active test that updates lastDisaster.
		for (Disaster disaster : disasters)
			if (!disaster.isSilent() && disaster.isActive())
				return true;
		return false;
	}

	@Override
	public List<Disaster> getDisasters() {
		return disasters;
	}

	public List<Disaster> getActiveDisasters(){
		// Unlike isActive, this also includes silent disasters; the local list shadows the field.
		List<Disaster> disasters = new ArrayList<Disaster>();

		for (Disaster disaster : this.disasters)
			if (disaster.isActive())
				disasters.add(disaster);
		return disasters;
	}

	@Override
	public void prepare() {
		super.prepare();

		for (Disaster disaster : disasters)
			disaster.prepare();
	}

	@Override
	public synchronized void update() {
		DefaultDate date = (DefaultDate) city.getComponent(1);
		int animationTime = date.getAnimationTime();

		// Returning while paused also keeps quakes from expiring, since they are only removed
		// below.
		if (date.getSpeed() == DefaultDate.SPEED_PAUSE)
			return;

		Iterator<Quake> it = quakes.iterator();
		while (it.hasNext()) {
			Quake quake = it.next();
			
			int timeDelta = (int) (animationTime - quake.issueTime);
			// p is progress over 8000 animation-time units. force is 0 at p=0 and p=1 and peaks at
			// 2 when p=0.5; at p=0.25 it is 1.5. omega is 80π, so the cosine runs through 40 full
			// cycles during one quake.
			float p = timeDelta / 8000f;
			
			if (p < 1){
				IsoConverter iso = city.getIsoConverter();
				float shiftX = iso.getAbsShiftX();
				float shiftY = iso.getAbsShiftY();
				float scaleX = iso.getAbsScaleX();
				float scaleY = iso.getAbsScaleY();

				float force = 2f * (1 - 4 * (p - 0.5f) * (p - 0.5f));
				float omega = (float) (80 * Math.PI);
				// The offset, scaled by the vertical zoom, is added to whatever shift is current
				// at each update.
				shiftY += scaleY * force * Math.cos(p * omega);

				iso.setAbsShift(shiftX, shiftY);
			} else
				it.remove();
		}
	}

	@Override
	public synchronized void drawAfter(Engine engine) {
		// While the background is hidden, nothing is drawn and flashes are not expired either.
		if (!city.getLod().isNoBackground()) {
			for (Disaster disaster : disasters)
				disaster.draw(engine);
			
			DefaultDate date = (DefaultDate) city.getComponent(1);
			int animationTime = date.getAnimationTime();
			
			Iterator<Flash> it = flashs.iterator();
			while (it.hasNext()) {
				Flash flash = it.next();
				
				int timeDelta = (int) (animationTime - flash.issueTime);
				// A flash lasts 4000 animation-time units. intensity starts at 1.1, which becomes
				// 280 and is clamped to 255; at p=0.5 it is about 0.33, giving a transparency of
				// 85.
				float p = timeDelta / 4000f;
				
				if (p < 1){
					// Virtual size divided by the engine scale gives a rectangle covering the
					// whole screen in drawing coordinates.
					int w = Math.round(engine.getVirtualWidth() / engine.getScaleX());
					int h = Math.round(engine.getVirtualHeight() / engine.getScaleY());
					float intensity = 1.1f * (float) Math.exp(-p) * (1 - p);
					int trans = (int) Math.min(255 * intensity, 255);
					
					engine.setColor(Colors.WHITE);
					engine.setTransparency(trans);
					// Additive white brightens the scene, and additive mode is set back to 0 so
					// later drawing is unaffected.
					engine.setAdditive(255);
					engine.drawImage(Resources.IMAGE_WORLD, 0, 0, w, h, Resources.FRAME_RECT);
					engine.setAdditive(0);
				} else
					it.remove();
			}
		}
	}

	/**
	 * Unlike getDisaster(Class), an unknown type raises IllegalArgumentException instead of
	 * returning null.
	 */
	public synchronized void issueDisaster(Class<? extends Disaster> type, int x, int y) {
		for (Disaster disaster : disasters)
			if (disaster.getClass().equals(type)){
				disaster.issue(x, y);
				return;
			}
		throw new IllegalArgumentException("No disaster found of type " + type);
	}

	@Override
	public synchronized void issueFlash() {
		Flash flash = new Flash();
		DefaultDate date = (DefaultDate) city.getComponent(1);
		// Only the start time is recorded; drawAfter plays and expires the flash from it.
		flash.issueTime = date.getAnimationTime();
		flashs.add(flash);
	}

	@Override
	public synchronized void issueQuake() {
		Quake quake = new Quake();
		DefaultDate date = (DefaultDate) city.getComponent(1);
		// Only the start time is recorded; update shakes the view from it and removes it when
		// done.
		quake.issueTime = date.getAnimationTime();
		quakes.add(quake);
	}
}
