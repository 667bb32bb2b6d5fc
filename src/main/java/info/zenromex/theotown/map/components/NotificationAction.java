package info.zenromex.theotown.map.components;

import io.fenvatix.stapel2d.gui.Button;

/**
 * One button of a notification: an icon, an optional name, and the Runnable it runs.
 */
public class NotificationAction{

	private int iconId, nameId;
	protected Runnable action;
	private String id;
	/**
	 * Null until setButton() is called.
	 */
	protected Button cmd;

	/**
	 * Creates a new action with an icon and the {@link Runnable} to execute.
	 */
	public NotificationAction(int iconId, Runnable action){
		this(iconId, action, null);
	}

	/**
	 * Creates a new action with an icon and the {@link Runnable} to execute.
	 *
	 * id is the id of this action to identify it on an overwritten
	 * {@link Notification#getActions()} method. Can be null here.
	 */
	public NotificationAction(int iconId, Runnable action, String id){
		// Passes -1 as nameId for actions without a name.
		this(iconId, -1, action, id);
	}

	/**
	 * Creates a new action with an icon, a name and the {@link Runnable} to execute.
	 *
	 * id is the id of this action to identify it on an overwritten
	 * {@link Notification#getActions()} method. Can be null here.
	 */
	public NotificationAction(int iconId, int nameId, Runnable action, String id){
		this.iconId = iconId;
		this.nameId = nameId;
		this.action = action;
		this.id = id;
	}

	public int getIconId(){
		return iconId;
	}

	public int getNameId(){
		return nameId;
	}

	/**
	 * Informs this action that it belongs to a certain button now.
	 */
	public void setButton(Button cmd){
		this.cmd = cmd;
	}

	/**
	 * Returns the button this action belongs to.
	 */
	public Button getButton(){
		return cmd;
	}

	/**
	 * Overwrites the action to execute.
	 */
	public void setAction(Runnable action){
		this.action = action;
	}

	public Runnable getAction(){
		return action;
	}

	/**
	 * returns the id of this action.
	 * May be null.
	 */
	public String getId(){
		return id;
	}
}
