/*
 * The balance, spending, display unit and tag that idle games share.
 */
package info.zenromex.theotown.minigame;

import info.zenromex.theotown.util.Saveable;

public interface Currency extends Saveable {

	public boolean canSpend(double amount);

	public void spend(double amount);

	public double getEstate();

	public String getUnit();

	public String getTag();

}
