/*
 * Configures a building-based disaster with three pink slime draft ids handed to the superclass.
 */
package info.zenromex.theotown.components.disaster;

public class PinkSlimeDisaster extends BuildingBasedDisaster {

	public PinkSlimeDisaster() {
		super(new String[] { "$disaster_pink_slime00", "$disaster_pink_slime01", "$disaster_pink_slime02" });
	}

}
