package info.zenromex.theotown.map.components;

public abstract class People extends CityComponent{

	/**
	 * Returns the number of all people in this map.
	 */
	public int getPeople(){
		// Sums types 0, 1 and 2 only; any other type is not counted.
		return getPeople(0) + getPeople(1) + getPeople(2);
	}
	
	/**
	 * Returns the number of people of a specific type.
	 */
	public abstract int getPeople(int type);
	
	/**
	 * Returns the area that is needed by the objects that the specified people
	 * need.
	 */
	public abstract float getPeopleNeededSpace(int type);
	
	@Override
	public int getType(){
		return 9;
	}
	
}
