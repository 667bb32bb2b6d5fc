/*
 * City component with type code 18 that holds map signs: it adds and removes them, looks them up
 * by tile position, and draws them in a foreground or background pass.
 */
package info.zenromex.theotown.map.components;

import info.zenromex.theotown.map.objects.Sign;

import io.fenvatix.stapel2d.drawing.Engine;

public abstract class Signs extends CityComponent{
	
	public abstract void drawSigns(Engine engine, boolean foreground);
	
	public abstract void addSign(Sign sign);
	
	public abstract void removeSign(Sign sign);
	
	public abstract Sign getSignAt(int x, int y);
	
	public int getType(){
		return 18;
	}

}
