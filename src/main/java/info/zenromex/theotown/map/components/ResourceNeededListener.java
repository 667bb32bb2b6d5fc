/*
 * Requests an amount for a stated purpose, with a runnable for the yes case.
 */
package info.zenromex.theotown.map.components;

public interface ResourceNeededListener{

	public void beg(long amount, Runnable yes, String purpose);
}
