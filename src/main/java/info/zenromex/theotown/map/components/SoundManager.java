/*
 * City component with type code 15 whose sound output can be paused and resumed.
 */
package info.zenromex.theotown.map.components;

public abstract class SoundManager extends CityComponent{
	
	public abstract void pause();
	
	public abstract void resume();
	
	public int getType(){
		return 15;
	}

}
