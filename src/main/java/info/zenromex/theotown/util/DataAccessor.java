/*
 * Reads and writes bit fields packed into a long.
 */
package info.zenromex.theotown.util;

public class DataAccessor {
	
	public static long read(long data, int bitLength, int rightBit) {
		// For bitLength 4 and rightBit 8 the mask is 0xF00.
		long mask = ~(~0L << bitLength) << rightBit;
		return (data & mask) >>> rightBit;
	}
	
	public static long write(long data, int bitLength, int rightBit, long value) {
		long mask = ~(~0L << bitLength) << rightBit;
		// Clears the field, then ORs in the shifted value, masked so that its extra high bits are
		// dropped.
		return data & ~mask | ((value << rightBit) & mask);
	}

}
