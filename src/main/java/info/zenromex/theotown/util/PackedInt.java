/*
 * Packs two 16-bit coordinates into one int: x in the high half and y in the low half. pack(3, 5)
 * gives 196613, which unpacks to 3 and 5.
 */
package info.zenromex.theotown.util;

public final class PackedInt {

    private PackedInt() {
    }

    public static int pack(int x, int y) {
        // y must lie in 0 to 65535, or its upper bits get ORed into x's half.
        return (x << 16) | y;
    }

    public static int unpackX(int pos) {
        // The unsigned shift returns x in 0 to 65535 even when bit 31 is set.
        return pos >>> 16;
    }

    public static int unpackY(int pos) {
        return pos & 0xffff;
    }

}
