/*
 * Callback that receives progress as a current count out of a total.
 */
package info.zenromex.theotown.util;

public interface ProgressSetter {

    void set(int current, int total);
}
