/*
 * Shows city notifications either as a bar in a panel over the game area or, for immersive ones,
 * as a dialog with one button per action. The builder registers with the city's notificator, which
 * delivers notifications to onNotification. Showing a notification locks the notificator and close
 * unlocks it again. The panel's onUpdate runs each frame to rebuild or time out the current bar,
 * and close also restores a game speed that an important notification paused.
 */
package info.zenromex.theotown.stages.gameuibuilder;

import com.badlogic.gdx.utils.TimeUtils;

import info.zenromex.theotown.components.DefaultDate;
import info.zenromex.theotown.map.components.Notification;
import info.zenromex.theotown.map.components.NotificationAction;
import info.zenromex.theotown.map.components.NotificationListener;
import info.zenromex.theotown.map.components.Notificator;
import info.zenromex.theotown.resources.Resources;
import info.zenromex.theotown.resources.Settings;
import info.zenromex.theotown.resources.SoundPlayer;
import info.zenromex.theotown.resources.SoundType;
import info.zenromex.theotown.stages.GameStage;
import info.zenromex.theotown.stages.cityinfo.CityInfoAction;
import info.zenromex.theotown.tutorial.Tutorial;
import info.zenromex.theotown.ui.Dialog;
import info.zenromex.theotown.ui.NotificationBar;

import io.fenvatix.stapel2d.gui.Button;
import io.fenvatix.stapel2d.gui.Master;
import io.fenvatix.stapel2d.gui.Panel;
import io.fenvatix.stapel2d.util.Builder;

import java.util.List;

public class NotificationBarBuilder extends Builder<GameStage.GameStageContext> implements NotificationListener {

	/**
	 * A bar closes after 60 000 ms unless its notification asks to stay open.
	 */
	private final int NOTIFICATION_MAX_SHOW_TIME = 60 * 1000;
	
	private Panel panel;
	
	private NotificationBar notificationBar;
	private Dialog dialog;
	
	private Notificator notificator;
	private Notification barNotification;
	
	private DefaultDate date;

	/**
	 * Set in showNotification when a bar is shown. onUpdate divides the elapsed time by the
	 * maximum, so 30 000 ms gives 0.5 and 60 000 ms reaches 1.
	 */
	private long startMS;
	private int lastSpeed;
	private boolean modifiedSpeed;

	public NotificationBarBuilder(GameStage.GameStageContext builderContext) {
		super(builderContext);
		notificator = (Notificator) getBuilderContext().getCity().getComponent(4);
		date = getBuilderContext().getDate();
	}

	@Override
	public void build() {
		Master gui = getBuilderContext().getGUI();

		Panel area = getBuilderContext().areaPanel;
		// The panel is 48 narrower than the area and shifts 48 to the right when the minimap is on
		// the left, so the 48-pixel strip stays on the minimap's side.
		panel = new Panel(area.getX() + 2 + (Settings.leftMinimap ? 48 : 0), area.getY(), area.getWidth() - 4 - 48, area.getHeight() - 2, gui) {
			@Override
			protected void onUpdate() {
				super.onUpdate();
				Tutorial.getInstance().setGUI(master, this);

				
				if (notificationBar != null) {
					barNotification.update();
					long deltaMS = TimeUtils.millis() - startMS;
					float p = (float) deltaMS / NOTIFICATION_MAX_SHOW_TIME;
					
					// A rebuild request redraws the bar and calls onShow again without restarting
					// the timer. Otherwise the bar closes when time is up (unless keepOpen), when
					// the notification asks to close, or when its condition no longer holds.
					if (barNotification.rebuildMe()) {
						buildNotification(barNotification);
						barNotification.onShow();
					}
					else if ((p >= 1f && !barNotification.keepOpen()) || barNotification.closeMe() || (!barNotification.isCloseable() && !barNotification.checkCondition()) || !barNotification.checkCondition())
						close(true);
				}
			}
			
			@Override
			public void draw(int anchorX, int anchorY) {
				drawChildren(anchorX, anchorY);		
			}

			@Override
			public void free() {
				// Freeing the panel locks the notificator and unregisters this builder, so no
				// notification reaches a GUI that is gone.
				notificator.lock();
				notificator.removeListener(NotificationBarBuilder.this);
			}
			
			@Override
			public boolean isVisible() {
				return !Settings.hideUI;
			}
		};
		panel.setTouchthrough(true);
		// The area loses 36 pixels of height, which leaves room for the bar in any layout done
		// with the area after this.
		area.setHeight(area.getHeight() - 36);
		
		Tutorial.getInstance().setGUI(gui, panel);
		notificator.addListener(this);
		// The notificator is unlocked only after this builder listens, undoing the lock taken in
		// free.
		notificator.unlock();
	}
	
	@Override
	public void onNotification(Notification notification) {
		// Notifications are dropped while the tutorial hides them, and in that case nothing is
		// locked.
		if (!Tutorial.isVisible(Tutorial.FLAG_NOTIFICATION))
			return;
		
		buildNotification(notification);
		SoundPlayer.getInstance().play(Resources.SOUND_NOTIFICATION, SoundType.UI);
		showNotification(notification);

		// Important notifications pause the game unless the speed is 2. At speed 1, lastSpeed
		// becomes 1 and the speed 0. Close later restores 1 only if the speed is still 0.
		if (notification.isImportant() && date.getSpeed() != 2) {
			lastSpeed = date.getSpeed();
			modifiedSpeed = true;
			date.setSpeed(0);
		}
	}
	
	private void buildNotification(Notification notification) {
		List<NotificationAction> actions = notification.getActions();

		for (final NotificationAction action : actions) {
			// City-info actions get a runnable that opens the city info page of their type.
			if (action instanceof CityInfoAction) {
				final CityInfoAction cityInfoAction = (CityInfoAction) action;

				cityInfoAction.setAction(new Runnable() {
					@Override
					public void run() {
						getBuilderContext().visitCityInfo(cityInfoAction.getType());
					}
				});
			}
		}
		
		if (notification.isImmersive())
			buildNotificationDialog(notification, notification.getActions());
		else
			buildNotificationBar(notification, actions);
	}
	
	private void buildNotificationBar(Notification notification, List<NotificationAction> actions) {
		barNotification = notification;
		
		// A bar already on screen is freed before the new one replaces it, so only one bar exists
		// at a time.
		if (notificationBar != null) {
			notificationBar.free();
			notificationBar = null;
		}

		notificationBar = new NotificationBar(panel);
		notificationBar.setIcon(notification.getIconID());
		notificationBar.setText(notification.getMessage());
		notificationBar.setActions(actions);
		notificationBar.setImportant(notification.isImportant());
		notificationBar.build();
	}
	
	private void showNotification(Notification notification) {
		// Every shown notification locks the notificator until close unlocks it.
		notificator.lock();
		if (notification.isImmersive())
			getBuilderContext().showDialog(dialog);
		else
			startMS = TimeUtils.millis();
		notification.onShow();
	}
	
	private void buildNotificationDialog(final Notification notification, List<NotificationAction> actions) {
		int icon = notification.getIconID();
		String title = notification.getTitle();
		String msg = notification.getMessage();
		
		dialog = new Dialog(icon, title, msg, (Master) panel.getParent());
		dialog.setOnClose(new Runnable() {
			public void run() {
				notification.onClose();
			}
		});
		if (notification.isCloseable())
			dialog.addHiddenCancelButton();
		
		for (final NotificationAction action : actions) {
			// Actions without a name id (-1) get a button with no label.
			String name = "";
			if (action.getNameId() != -1)
				name = getBuilderContext().getGameContext().translate(action.getNameId());
			
			// A one-element array lets the runnable reach the button, which addButton returns only
			// after the runnable has been created.
			final Button[] cmd = new Button[1];
			cmd[0] = dialog.addButton(action.getIconId(), name, new Runnable() {
				@Override
				public void run() {
					// The dialog is closed first; then the action gets its button and runs.
					close(false);
					action.setButton(cmd[0]);
					action.getAction().run();
				}
			}, false);
		}
	}
	
	/**
	 * Passing true closes the bar notification and false closes only the dialog. Both paths
	 * restore a paused speed and free any dialog.
	 */
	public void close(boolean bar) {
		if (modifiedSpeed) {
			modifiedSpeed = false;
			if (date.getSpeed() == 0)
				date.setSpeed(lastSpeed);
		}
		
		if (bar) {
			if (barNotification != null)
				barNotification.onClose();
			if (notificationBar != null) {
				notificationBar.free();
				notificationBar = null;
			}
		}
		
		// Closing only a dialog while a bar is still open leaves the notificator locked for that
		// bar.
		if (bar || notificationBar == null)
			notificator.unlock();
		
		if (dialog != null) {
			dialog.free();
			dialog = null;
		}
	}
}
