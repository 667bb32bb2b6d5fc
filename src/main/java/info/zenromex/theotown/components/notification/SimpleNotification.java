/*
 * A general-purpose notification that is configured through setters instead of by subclassing.
 * Message and title are resolved on each call, in the order provider, then explicit string, then
 * translation id. hasLocation queries the location providers and caches the result in fields that
 * getLocationX, getLocationY and getLocationBuilding return, so hasLocation has to run before
 * those getters. The optional onClose and onLocationClick callbacks run after the base class
 * behaviour.
 */
package info.zenromex.theotown.components.notification;

import info.zenromex.theotown.map.City;
import info.zenromex.theotown.map.components.AbstractCondition;
import info.zenromex.theotown.map.components.Notification;
import info.zenromex.theotown.map.objects.Building;

import io.fenvatix.stapel2d.util.Getter;

public class SimpleNotification extends Notification {
	
	private String id;
	private int icon;
	
	private int titleId;
	private String title;
	
	private String text;
	private int textId;
	private Getter<String> textProvider;
	
	private Getter<Building> locationBuildingProvider;
	private Getter<float[]> locationProvider;
	private Runnable onLocationClick;
	
	private Building locationBuilding;
	private float[] location;
	
	/**
	 * When set, these coordinates replace whatever the location provider returns. The int values
	 * are copied into the float array.
	 */
	protected int[] currentLocation;
	
	private boolean important;
	/**
	 * Defaults to true, while important, immersive and once start out false.
	 */
	private boolean closeable = true;
	private boolean immersive;
	private boolean once;
	
	private Runnable onClose;
	
	public SimpleNotification(City city) {
		super(city);
		this.id = "no id set";
	}

	@Override
	public String getID() {
		return id;
	}

	@Override
	public int getIconID() {
		return icon;
	}

	@Override
	public String getMessage() {
		// Order is provider first, then the explicit text, then textId. Only setText(int) clears
		// the text, and neither setter clears the provider.
		if (textProvider != null)
			return textProvider.get();
		else if (text == null)
			return translator.translate(textId);
		else
			return text;
	}
	
	@Override
	public String getTitle() {
		// With no title string, titleId is translated, which is 0 unless setTitle(int) was called.
		if (title == null)
			return translator.translate(titleId);
		else
			return title;
	}
	
	@Override
	public boolean showOnlyOnce() {
		return once;
	}
	
	public void setShowOnlyOnce(boolean once) {
		this.once = once;
	}
	
	@Override
	public boolean isImmersive() {
		return immersive;
	}
	
	public void setImmersive(boolean immersive) {
		this.immersive = immersive;
	}
	
	public void setTitle(int id) {
		this.titleId = id;
	}
	
	public void setTitle(String title) {
		this.title = title;
	}
	
	public void setId(String id) {
		this.id = id;
	}
	
	public void setIcon(int icon) {
		this.icon = icon;
	}
	
	public void setText(String text) {
		this.text = text;
	}
	
	public void setText(int id) {
		// Clearing the string is needed because getMessage prefers text over textId.
		this.text = null;
		this.textId = id;
	}
	
	public void setTextProvider(Getter<String> provider) {
		this.textProvider = provider;
	}
	
	public void setCondition(AbstractCondition condition) {
		this.condition = condition;
	}
	
	public void setOnLocationClick(Runnable runnable) {
		this.onLocationClick = runnable;
	}
	
	public void setLocationBuildingProvider(Getter<Building> provider) {
		this.locationBuildingProvider = provider;
	}
	
	public void setLocationProvider(Getter<float[]> provider) {
		this.locationProvider = provider;
	}
	
	@Override
	protected void onLocationClick() {
		super.onLocationClick();
		
		if (onLocationClick != null)
			onLocationClick.run();
	}
	
	@Override
	protected boolean hasLocation() {
		// Both providers are queried again on every call, so the location follows changes in their
		// values.
		locationBuilding = locationBuildingProvider != null ? locationBuildingProvider.get() : null;
		location = locationProvider != null ? locationProvider.get() : null;
		if (currentLocation != null) {
			// A new array is made only when the provider gave none. Otherwise the provider's array
			// is overwritten in place.
			if (location == null) location = new float[2];
			location[0] = currentLocation[0];
			location[1] = currentLocation[1];
		}
		// A building with no coordinates takes the coordinates the base class reports.
		if (location == null && locationBuilding != null)
			location = new float[] {super.getLocationX(), super.getLocationY()};
		return location != null;
	}
	
	@Override
	protected float getLocationX() {
		// Falls back to the base class when hasLocation cached no coordinates.
		return location != null ? location[0] : super.getLocationX();
	}
	
	@Override
	protected float getLocationY() {
		return location != null ? location[1] : super.getLocationY();
	}
	
	@Override
	protected Building getLocationBuilding() {
		return locationBuilding;
	}
	
	public void setImportant(boolean important) {
		this.important = important;
	}
	
	@Override
	public boolean isImportant() {
		return important;
	}
	
	@Override
	public boolean isCloseable() {
		return closeable;
	}
	
	public void setCloseable(boolean closeable) {
		this.closeable = closeable;
	}
	
	public void setOnClose(Runnable onClose) {
		this.onClose = onClose;
	}
	
	@Override
	public void onClose() {
		// The base close handling runs before the user callback.
		super.onClose();
		if (onClose != null)
			onClose.run();
	}
	
}
