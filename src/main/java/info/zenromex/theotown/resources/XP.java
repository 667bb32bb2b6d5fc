/*
 * XP constants that grow threefold per step: 1, 3 and 9.
 */
package info.zenromex.theotown.resources;

public interface XP {
    final static int XP_PER_RES0 = 1;
    final static int XP_PER_RES1 = (int) (3 * XP_PER_RES0);
    final static int XP_PER_RES2 = (int) (3 * XP_PER_RES1);
}
