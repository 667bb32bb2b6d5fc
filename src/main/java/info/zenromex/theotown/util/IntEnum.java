/*
 * Hands out consecutive ints from one shared static counter; resetting restarts it at 0.
 */
package info.zenromex.theotown.util;

public class IntEnum {
	private static int count = 0;
	
	protected static int allocate() {
		return count++;
	}
	
	protected static int getAndResetCount() {
		int c = count;
		count = 0;
		return c;
	}
}
