/*
 * City component that only fixes its type code to 17 and adds no members.
 */
package info.zenromex.theotown.map.components;

public abstract class Statistics extends CityComponent{
	
	@Override
	public int getType(){
		return 17;
	}

}
