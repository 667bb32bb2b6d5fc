package info.zenromex.theotown.creation;

import info.zenromex.theotown.map.components.Statistics;

/**
 * 
 * Dummy statistics implementation.
 * 
 *
 */
public final class DummyStatistics extends Statistics {
	
}
