/*
 * Base for map tools, which draw per tile and per edge, react to clicks and mouse moves, and offer
 * extra actions. The final click method passes each click first to every registered click
 * listener, then to the subclass through onClick. The question, money and diamond listeners stay
 * null until their setters run, so subclasses cannot rely on them before that.
 */
package info.zenromex.theotown.map.components;

import info.zenromex.theotown.map.Drawer;
import info.zenromex.theotown.map.Tile;
import info.zenromex.theotown.map.miniatureview.MiniatureViewColoring;

import java.util.ArrayList;
import java.util.List;

public abstract class Tool extends CityComponent implements MiniatureViewColoring{

	protected List<ToolAction> actions;
	
	protected QuestionListener questionListener;
	protected ResourceNeededListener moneyNeededListener;
	protected ResourceNeededListener diamondNeededListener;
	
	/**
	 * click iterates this list by index and rereads its size each step, so a listener added during
	 * a click is also called for that click.
	 */
	private List<ClickListener> listeners = new ArrayList<ClickListener>();
	
	public Tool(){
		actions = new ArrayList<ToolAction>();
	}

	public boolean ensureValidPosition(){
		return true;
	}
	
	public void registerClickListener(ClickListener clickListener){
		listeners.add(clickListener);
	}
	
	public void unregisterClickListener(ClickListener clickListener){
		listeners.remove(clickListener);
	}

	public abstract void draw(int x, int y, Tile tile, Drawer drawer);

	public abstract void drawEdge(int x, int y, Tile tile, Drawer drawer, int edge);

	/** true, when able to move focus */
	public boolean canMove(float absX, float absY){
		return false;
	}

	/** true, when able to move focus */
	public boolean move(float absX, float absY, float movementX, float movementY){
		return false;
	}
	
	public final void click(int x, int y, Tile tile, float preciseX, float preciseY, int absX, int absY){
		// Registered listeners are informed before the tool handles the click itself
		for(int i = 0; i < listeners.size(); i++)
			listeners.get(i).onClick(this, x, y, tile);
		onClick(x, y, tile, preciseX, preciseY, absX, absY);
	}

	protected abstract void onClick(int x, int y, Tile tile, float preciseX, float preciseY, int absX, int absY);

	/**
	 * Called when the mouse moves.
	 */
	public abstract void mouseMove(int x, int y, Tile tile, float preciseX, float preciseY, float movementX, float movementY, boolean pressed);
	
	public abstract void update();

	public boolean reversedMovement(){
		return false;
	}

	public boolean allowMapMovement(){
		return true;
	}

	public abstract String getName();

	public abstract int getIcon();
	
	@Override
	public int getType(){
		// Fixed type code 13 identifying this component.
		return 13;
	}

	/**
	 * Returns the live list, so the caller and the subclass both see any change made by either.
	 */
	public List<ToolAction> getActions(){
		return actions;
	}

	public void setQuestionListener(QuestionListener listener){
		questionListener = listener;
	}
	
	public void setMoneyNeededListener(ResourceNeededListener moneyNeededListener){
		this.moneyNeededListener = moneyNeededListener;
	}
	
	public void setDiamondNeededListener(ResourceNeededListener diamondNeededListener){
		this.diamondNeededListener = diamondNeededListener;
	}
	
	public static interface ClickListener{
		
		public void onClick(Tool source, int x, int y, Tile tile);
	}
}
