/*
 * A traffic component that adds nothing to its Traffic base.
 */
package info.zenromex.theotown.creation;

import info.zenromex.theotown.map.components.Traffic;

public final class DummyTraffic extends Traffic {}
