/*
 * A notification that represents one tutorial step. It has a fixed id, its condition always holds,
 * and it is kept open and not closeable. The step advances through runNext, either when a subclass
 * calls next() or through a forward button when skipAble is set. runBefore runs before onShow and
 * runAfter after onClose. The gadget filter is applied to the GUI given with setGui, whichever of
 * the two is set first.
 */
package info.zenromex.theotown.tutorial;

import info.zenromex.theotown.map.City;
import info.zenromex.theotown.map.components.Notification;
import info.zenromex.theotown.map.components.NotificationAction;
import info.zenromex.theotown.resources.Resources;

import io.fenvatix.stapel2d.gui.Gadget;
import io.fenvatix.stapel2d.gui.GadgetFilter;

import java.util.List;

public class TutorialNotification extends Notification {
	
	private int icon;
	private String message;
	private boolean skipAble;
	private GadgetFilter filter;
	private Gadget gui;
	private Runnable runBefore;
	private Runnable runNext;
	private Runnable runAfter;

	public TutorialNotification(int icon, String message, City city, Runnable runNext, boolean skipAble) {
		super(city);
		this.runNext = runNext;
		this.icon = icon;
		this.message = message;
		this.skipAble = skipAble;
	}
	
	public void setRunBefore(Runnable run) {
		this.runBefore = run;
	}
	
	public void setRunAfter(Runnable run) {
		this.runAfter = run;
	}
	
	/**
	 * Setters for displayed content call rebuild so the change shows at once.
	 */
	public void setIcon(int icon) {
		this.icon = icon;
		rebuild();
	}
	
	public void setMessage(String message) {
		this.message = message;
		rebuild();
	}
	
	public void setSkipAble(boolean skipAble) {
		this.skipAble = skipAble;
		rebuild();
	}
	
	/**
	 * Installs the current filter, which stays null until setGadgetFilter is called.
	 */
	public void setGui(Gadget gui) {
		this.gui = gui;
		gui.setFilter(filter);
	}

	@Override
	public String getID() {
		return "tutorialNotification";
	}

	@Override
	public int getIconID() {
		return icon;
	}

	@Override
	public String getMessage() {
		return message;
	}

	@Override
	public boolean checkCondition() {
		return true;
	}

	@Override
	public boolean keepOpen() {
		return true;
	}

	@Override
	public boolean isCloseable() {
		return false;
	}
	
	protected void next() {
		runNext.run();
	}
	
	@Override
	public List<NotificationAction> getActions() {
		List<NotificationAction> actions = super.getActions();
		// The forward button uses id cmdNextNotification, which the TutorialButtonFilter
		// constructor makes clickable and marked.
		if (skipAble)
			actions.add(new NotificationAction(Resources.ICON_FORWARD, runNext, "cmdNextNotification"));
		return actions;
	}
	
	protected void setGadgetFilter(GadgetFilter filter) {
		this.filter = filter;
		if (this.gui != null)
			this.gui.setFilter(filter);
	}
	
	@Override
	public void onShow() {
		if (runBefore != null)
			runBefore.run();
		super.onShow();
	}
	
	@Override
	public void onClose() {
		super.onClose();
		if (runAfter != null)
			runAfter.run();
	}
	
	@Override
	public void close() {
		super.close();
	}

	@Override
	public void rebuild() {
		super.rebuild();
	}

}
