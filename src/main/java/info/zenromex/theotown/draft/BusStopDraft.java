package info.zenromex.theotown.draft;

public class BusStopDraft extends ViewportDraft {
	public int width;
	public int height;
	
	// resources & balancing
	// price of building
	public int price;
	public int monthlyPrice;
	// capacity of thingy
	public int capacity;
	
	public int[] influenceInduceVector;
}
