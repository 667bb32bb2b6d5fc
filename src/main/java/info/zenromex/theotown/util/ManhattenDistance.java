/*
 * Measures grid distance as |deltaX| + |deltaY|; deltas (3, -4) give 7.
 */
package info.zenromex.theotown.util;

public class ManhattenDistance extends Distance{

    @Override
    public int get(int deltaX, int deltaY) {
        return Math.abs(deltaX) + Math.abs(deltaY);
    }
}
