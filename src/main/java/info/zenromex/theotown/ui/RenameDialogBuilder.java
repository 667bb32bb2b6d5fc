/*
 * Builds rename dialogs with a text field, a cancel button and a golden OK button, configured
 * through chained setters before build. setOnBuild is the only setter that is not chainable. build
 * copies the handlers and the filter into locals, so later setter calls do not change dialogs
 * already built. Both buttons free the dialog before running their handler, and OK passes the
 * field's text to onOk. The dialog is returned hidden, and showing it activates the text field.
 */
package info.zenromex.theotown.ui;

import info.zenromex.theotown.resources.Resources;

import io.fenvatix.stapel2d.gamestack.Translator;
import io.fenvatix.stapel2d.gui.Button;
import io.fenvatix.stapel2d.gui.Master;
import io.fenvatix.stapel2d.gui.Panel;
import io.fenvatix.stapel2d.key.KeyMapper;
import io.fenvatix.stapel2d.util.Predicate;
import io.fenvatix.stapel2d.util.Setter;

/**
 * A builder that creates an {@link Dialog} for renaming items.
 */
public class RenameDialogBuilder {
	/**
	 * Single-method callback that receives the entered text when OK is pressed.
	 */
	public interface Consumer<T> {
		public void accept(T arg);
	}

	private Master gui;
	private Consumer<String> onOk;
	private Runnable onCancel;
	private Predicate<String> filter;
	private int iconOk, iconCancel;
	private String textOk, textCancel;
	private Setter<Dialog> onBuild;
	private KeyMapper keyMapper;

	/**
	 * Sets the default icons and translated button texts; gui becomes the parent of every dialog
	 * built.
	 */
	public RenameDialogBuilder(Master gui, Translator translator, KeyMapper keyMapper) {
		this.gui = gui;

		iconOk = Resources.ICON_OK;
		iconCancel = Resources.ICON_CANCEL;
		textOk = translator.translate(827);
		textCancel = translator.translate(643);

		this.keyMapper = keyMapper;
	}

	public RenameDialogBuilder setOnOk(Consumer<String> onOk) {
		this.onOk = onOk;
		return this;
	}
	
	public RenameDialogBuilder setOkText(String text) {
		this.textOk = text;
		return this;
	}
	
	public RenameDialogBuilder setOnCancel(Runnable onCancel) {
		this.onCancel = onCancel;
		return this;
	}
	
	public RenameDialogBuilder setCancelText(String text) {
		this.textCancel = text;
		return this;
	}
	
	public RenameDialogBuilder setFilter(Predicate<String> filter) {
		this.filter = filter;
		return this;
	}
	
	public void setOnBuild(Setter<Dialog> onBuild) {
		this.onBuild = onBuild;
	}
	
	public Dialog build(int icon, String title, String message, String value) {
		// A one-element array lets the setVisible override and the OK handler reach the text
		// field, which is only created further down.
		final TextField myTextField[] = new TextField[1];
		final Dialog dialog = new Dialog(icon, title, message, gui) {
			@Override
			public void setVisible(boolean visible) {
				super.setVisible(visible);
				
				if (visible) {
					myTextField[0].setActive();
				}
			}
		};
		final Consumer<String> myOkHandler = onOk;
		final Runnable myCancelHandler = onCancel;
		
		final Predicate<String> myFilter = filter;
		final GoldButton cmdOk;
		
		dialog.addButton(iconCancel, textCancel, new Runnable() {

			@Override
			public void run() {
				// The dialog is freed before the cancel handler runs.
				dialog.free();
				if (myCancelHandler != null) {
					myCancelHandler.run();
				}
			}
		}, true);
		cmdOk = dialog.addButton(
				iconOk,
				textOk,
				new Runnable() {

					@Override
					public void run() {
						dialog.free();
						if (myOkHandler != null) {
							myOkHandler.accept(myTextField[0].getText());
						}
					}
				}, false);
		cmdOk.setGolden(true);
		// Enter key
		cmdOk.addSensitiveKey(66);
		// Applies the filter to the initial value, so OK starts disabled when that value is
		// rejected.
		onTextChange(value, cmdOk, myFilter);
		
		Panel panel = dialog.getContentPane();
		ScrollableTextFrame textFrame = dialog.getTextFrame();
		
		// The field sits 5 pixels below the message text and spans the panel's client width.
		TextField textField = new TextField(0, textFrame.getTextHeight() + 5, panel.getClientWidth(), 30, panel, keyMapper) {

			@Override
			public void onTextChange() {
				RenameDialogBuilder.onTextChange(getText(), cmdOk, myFilter);
			}
		};
		textField.setText(value);
		textField.setTitle(title);
		myTextField[0] = textField;

		// onBuild receives the dialog after all controls exist and before it is hidden.
		if (onBuild != null) {
			onBuild.set(dialog);
		}

		dialog.setVisible(false);
		return dialog;
	}

	/**
	 * With no filter, OK's enabled state is left untouched, so it stays as created.
	 */
	private static void onTextChange(String newValue, Button cmdOk, Predicate<String> filter) {
		if (filter != null) {
			if (filter.apply(newValue)) {
				cmdOk.setEnabled(true);
			} else {
				cmdOk.setEnabled(false);
			}
		}
	}
}
