/*
 * Holds the fixed figures of one loan and reads and writes them as name-value pairs under four
 * keys.
 */
package info.zenromex.theotown.map.components;

import io.fenvatix.stapel2d.util.json.JsonReader;
import io.fenvatix.stapel2d.util.json.JsonWriter;

import java.io.IOException;

public class Loan{

	private long issuedDay, targetDay, pricePerMonth, estate;

	public Loan(long issuedDay, long targetDay, long pricePerMonth, long estate){
		this.issuedDay = issuedDay;
		this.targetDay = targetDay;
		this.pricePerMonth = pricePerMonth;
		this.estate = estate;
	}
	
	/**
	 * Reads pairs until the current object ends, so the caller must open and close the object
	 * around this call. Unknown keys are skipped, and a missing key leaves its field at 0.
	 */
	public Loan(JsonReader src) throws IOException{
		while(src.hasNext()){
			String name = src.nextName();
			if(name.equals("issued day"))
				issuedDay = src.nextLong();
			else if(name.equals("target day"))
				targetDay = src.nextLong();
			else if(name.equals("price per month"))
				pricePerMonth = src.nextLong();
			else if(name.equals("estate"))
				estate = src.nextLong();
			else
				src.skipValue();
		}
	}

	/**
	 * Writes only the pairs and no enclosing object. The key strings must stay equal to those the
	 * reading constructor matches.
	 */
	public void save(JsonWriter dest) throws IOException{
		dest.name("issued day").value(issuedDay);
		dest.name("target day").value(targetDay);
		dest.name("price per month").value(pricePerMonth);
		dest.name("estate").value(estate);
	}

	public long getIssuedDay(){
		return issuedDay;
	}

	public long getTargetDay(){
		return targetDay;
	}

	public long getPricePerMonth(){
		return pricePerMonth;
	}

	public long getEstate(){
		return estate;
	}
	
}
