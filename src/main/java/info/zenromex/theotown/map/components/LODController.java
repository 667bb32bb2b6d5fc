/*
 * Answers, for each drawing feature, whether the map should draw it, combining global settings
 * with the current zoom scale and two override flags. Set the scale and flags first; each draw
 * query reads them fresh.
 */
package info.zenromex.theotown.map.components;

import info.zenromex.theotown.resources.Settings;

/*
 * This is a class that manages the level of detail of the map.
 */
public final class LODController{

	/**
	 * Judging by the thresholds, a lower value means further zoomed out. With level of detail on
	 * and scale -2, cars and smoke stop because they need -1 or more, while edges still draw
	 * because they need -4 or more.
	 */
	private int scale;
	/**
	 * Bypasses the scale checks of the level-of-detail queries, but turns weather and overlay off.
	 */
	private boolean alwaysTrue;
	private boolean noBackground; // no water, no smoke, no cars, no weather, no overlay, no signs
	private boolean noBuffering;

	public boolean drawCars(){
		return Settings.drawCars && (alwaysTrue || !Settings.lod || scale >= -1) && !noBackground;
	}

	public boolean drawTrains(){
		return alwaysTrue || !Settings.lod || scale >= -1;
	}

	public boolean drawWeather(){
		return Settings.weather && !alwaysTrue && !noBackground && scale >= -4;
	}

	public boolean drawOverlay(){
		return !alwaysTrue && !noBackground;
	}

	public boolean drawSmoke(){
		return Settings.drawSmoke && (alwaysTrue || !Settings.lod || scale >= -1) && !noBackground;
	}

	public boolean drawWaterBackground(){
		return !noBackground;
	}

	public boolean drawTransparentBuildMode(){
		return Settings.transparencyInBuildMode && (alwaysTrue || !Settings.lod || scale >= 0);
	}

	public boolean drawEdges(){
		return Settings.drawMapEdges && (alwaysTrue || !Settings.lod || scale >= -4);
	}

	public boolean drawGrid(){
		return Settings.gridInBuildMode && (alwaysTrue || !Settings.lod || scale >= 0);
	}

	/**
	 * Works the other way round from the other queries: signs appear only at scale 0 or below.
	 */
	public boolean drawSigns(){
		return scale <= 0 && !noBackground;
	}

	public boolean isNoBackground(){
		return noBackground;
	}
	
	public boolean isNoBuffering(){
		return noBuffering;
	}
	
	public void setNoBuffering(boolean noBuffering){
		this.noBuffering = noBuffering;
	}

	public void setCityScale(int scale){
		this.scale = scale;
	}

	public void setAlwaysTrue(boolean state){
		alwaysTrue = state;
	}

	public void setNoBackground(boolean state){
		noBackground = state;
	}
}
