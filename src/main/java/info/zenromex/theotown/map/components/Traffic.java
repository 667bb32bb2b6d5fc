/*
 * City component that only fixes its type code to 7.
 */
package info.zenromex.theotown.map.components;

public abstract class Traffic extends CityComponent{

	@Override
	public int getType(){
		return 7;
	}

}
