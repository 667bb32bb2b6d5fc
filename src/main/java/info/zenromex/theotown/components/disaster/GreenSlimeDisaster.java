/*
 * Passes three fixed identifier strings to BuildingBasedDisaster, which provides all of the
 * behaviour.
 */
package info.zenromex.theotown.components.disaster;

public class GreenSlimeDisaster extends BuildingBasedDisaster {
	public GreenSlimeDisaster() {
		super(new String[] { "$disaster_green_slime00", "$disaster_green_slime01", "$disaster_green_slime02" });
	}
}
