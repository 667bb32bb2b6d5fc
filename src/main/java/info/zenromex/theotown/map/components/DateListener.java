/*
 * Callbacks a listener receives as the date advances by a day, a month or a year.
 */
package info.zenromex.theotown.map.components;

public interface DateListener {
	public void nextDay();
	public void nextMonth();
	public void nextYear();
}
