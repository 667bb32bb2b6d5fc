/*
 * Base for city messages, which subclasses define by an ID, an icon and a message. The display
 * side calls onShow and onClose, which record the day and count closings, then polls closeMe and
 * rebuildMe to learn when to drop or redraw the message. getActions builds the buttons: their
 * runnables either set the close flag or focus the city on the building given by the location
 * hooks. The counter, the last shown day and an optional condition persist through save and load.
 */
package info.zenromex.theotown.map.components;

import info.zenromex.theotown.components.DefaultDate;
import info.zenromex.theotown.map.City;
import info.zenromex.theotown.map.objects.Building;
import info.zenromex.theotown.resources.Resources;
import info.zenromex.theotown.util.Saveable;

import io.fenvatix.stapel2d.gamestack.Translator;
import io.fenvatix.stapel2d.util.json.JsonReader;
import io.fenvatix.stapel2d.util.json.JsonWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public abstract class Notification implements Saveable{

	protected City city;
	private int counter;
	private long lastShownDay;

	/**
	 * Set by the actions and by close and rebuild, and cleared again by onShow.
	 */
	protected boolean closeMe, rebuildMe;
	
	protected Translator translator;
	
	protected AbstractCondition condition;
	
	public Notification(City city){
		this(city, null);
	}
	
	public Notification(City city, AbstractCondition condition){
		this.city = city;
		translator = city.getTranslator();
		this.condition = condition;
	}
	
	public abstract String getID();

	public abstract int getIconID();

	public String getTitle(){
		return "";
	}

	public abstract String getMessage();

	/** Check for the conditions that determine whether this notification appears or not */
	public boolean checkCondition(){
		// Needs the condition passed at construction; with the one-argument constructor the
		// condition is null.
		return condition.evaluate();
	}

	public boolean showOnlyOnce(){
		return false;
	}

	public boolean hasPosition(){
		return false;
	}

	public boolean isImmersive(){
		return false;
	}

	public float getX(){
		throw new UnsupportedOperationException();
	}

	public float getY(){
		throw new UnsupportedOperationException();
	}

	public void onShow(){
		closeMe = false;
		rebuildMe = false;
		// Both onShow and onClose read the day from the city component with key 1, cast to
		// DefaultDate.
		lastShownDay = ((DefaultDate) city.getComponent(1)).getAbsoluteDay();
	}

	public void onClose(){
		closeMe = true;
		counter++;
		lastShownDay = ((DefaultDate) city.getComponent(1)).getAbsoluteDay();
	}

	public long getLastShownDay(){
		return lastShownDay;
	}

	public int getCounter(){
		return counter;
	}

	@Override
	public void load(JsonReader src) throws IOException{
		while(src.hasNext()){
			switch(src.nextName()){
				case "counter":
					counter = src.nextInt();
					break;
				case "last shown day":
					lastShownDay = src.nextLong();
					break;
				// The nested object is opened and closed here, and the condition reads its own
				// fields in between.
				case "condition":
					src.beginObject();
					if(condition != null)
						condition.load(src);
					src.endObject();
					break;
				default:
					src.skipValue();
					break;
			}
		}
	}

	@Override
	public void save(JsonWriter dest) throws IOException{
		dest.name("counter").value(counter);
		dest.name("last shown day").value(lastShownDay);
		// Written only when a condition exists, matching the null check in load.
		if(condition != null){
			dest.name("condition").beginObject();
			condition.save(dest);
			dest.endObject();
		}
	}

	public boolean keepOpen(){
		return isImportant() || !isCloseable();
	}

	public boolean closeMe(){
		return closeMe;
	}

	public boolean rebuildMe(){
		return rebuildMe;
	}

	@Override
	public String toString(){
		return "Notification: " + getID() + ", counter: " + getCounter();
	}

	/**
	 * Returns a list of all actions to execute on a notification.
	 *
	 * This list is used to create the buttons of a notification.
	 */
	public List<NotificationAction> getActions(){
		List<NotificationAction> actions = new ArrayList<NotificationAction>();
		if(isCloseable()){
			// Immersive notifications get a named OK button with a null action id; others get a
			// plain cancel icon. Both only set closeMe.
			if(isImmersive())
				actions.add(new NotificationAction(Resources.ICON_OK, 166, new Runnable(){
					@Override
					public void run(){
						closeMe = true;
					}
				}, null));
			else
				actions.add(new NotificationAction(Resources.ICON_CANCEL, new Runnable(){
					@Override
					public void run(){
						closeMe = true;
					}
				}));
		}

		if(hasLocation())
			actions.add(new NotificationAction(Resources.ICON_LOCATE, new Runnable(){
				@Override
				public void run(){
					// Checked again at click time because the button may outlive the location.
					if(hasLocation()){
						onLocationClick();
						city.focus(getLocationX(), getLocationY(), 2);
					}
				}
			}));
		return actions;
	}
	
	protected void onLocationClick(){
	}

	protected void close(){
		closeMe = true;
	}

	protected void rebuild(){
		rebuildMe = true;
	}

	protected boolean hasLocation(){
		return false;
	}

	protected float getLocationX(){
		// Returns the building's centre tile coordinate. For example, x 10 with width 3 gives 10 +
		// 2/2 = 11.0, and width 2 gives 10.5. Without a building the result is 0.
		Building building = getLocationBuilding();
		if(building != null)
			return building.getX() + (building.getWidth() - 1) / 2f;
		return 0;
	}

	protected float getLocationY(){
		Building building = getLocationBuilding();
		if(building != null)
			return building.getY() + (building.getHeight() - 1) / 2f;
		return 0;
	}

	/**
	 * Throws unless overridden, so a subclass whose hasLocation returns true must supply the
	 * building here or override getLocationX and getLocationY.
	 */
	protected Building getLocationBuilding(){
		throw new UnsupportedOperationException();
	}

	@Override
	public int hashCode(){
		// Equality and hash use only the ID, so two instances with the same ID count as one
		// notification in sets and maps.
		return getID().hashCode();
	}

	public boolean isImportant(){
		return false;
	}

	public boolean isCloseable(){
		return true;
	}

	public void update(){
		return;
	}

	@Override
	public boolean equals(Object obj){
		return (obj instanceof Notification) && getID().equals(((Notification) obj).getID());
	}
}
