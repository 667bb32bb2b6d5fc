/*
 * Abstract analytics base that implements only getNumId. The id is read from the "analytics" store
 * on the first call, and a new one is generated and saved when the stored value lies outside the
 * twelve-digit range.
 */
package info.zenromex.theotown.crossplatform;

import com.badlogic.gdx.Gdx;

import info.zenromex.theotown.util.SSP;

import java.util.Random;

public abstract class CustomAnalytics implements Analytics {

	private static final long MIN_ID = 100000000000L; // 100 Billion
	private static final long MAX_ID = 999999999999L;
	
	private long numId = -1L;
	
	private void fetchNumId() {
		SSP ssp = new SSP("analytics");
		SSP.Reader reader = ssp.load();
		
		numId = reader.getLong("numid", 0L);
		
		if(numId < MIN_ID || numId > MAX_ID) {
			// Halving before Math.abs keeps Long.MIN_VALUE out of abs; the modulo then gives
			// 0..899999999999, and adding MIN_ID yields 100000000000..999999999999.
			numId = Math.abs(new Random().nextLong() / 2L) % (MAX_ID - MIN_ID + 1L) + MIN_ID;
		
			SSP.Writer writer = ssp.edit();
			writer.putLong("numid", numId);
			writer.apply();
			
			Gdx.app.debug("CustomAnalytics", "Select id " + numId);
		}
	}
	
	@Override
	public long getNumId() {
		// The value -1 means not loaded yet.
		if(numId == -1L) fetchNumId();
		
		return numId;
	}
}
