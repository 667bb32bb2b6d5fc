/*
 * Renders one store category as a clickable row that shows its localized title and an item count,
 * and passes the category to the given visitor when tapped. The constructor localizes the title
 * and text once and then calls build. build lays out a background button that fills the row, a
 * padded line holding the title and count labels, and an arrow icon that does nothing itself.
 */
package info.zenromex.theotown.store;

import info.zenromex.theotown.resources.Resources;
import info.zenromex.theotown.ui.IconButton;
import info.zenromex.theotown.util.DraftLocalizer;
import info.zenromex.theotown.util.StringFormatter;

import io.fenvatix.stapel2d.drawing.Colors;
import io.fenvatix.stapel2d.gamestack.Stapel2DGameContext;
import io.fenvatix.stapel2d.gui.Button;
import io.fenvatix.stapel2d.gui.ElementLine;
import io.fenvatix.stapel2d.gui.Gadget;
import io.fenvatix.stapel2d.gui.Label;
import io.fenvatix.stapel2d.gui.Panel;
import io.fenvatix.stapel2d.util.Setter;

public class CategoryEntry extends Panel {
	private StoreCategory category;
	private Setter<StoreCategory> categoryVisitor;
	private Stapel2DGameContext context;
	private String title, text;

	private Label lblTitle, lblCount;
	private IconButton cmdEnter;

	public CategoryEntry(Gadget parent, StoreCategory category, Stapel2DGameContext context,
			Setter<StoreCategory> categoryVisitor)
	{
		// Width leaves a 4-pixel margin inside the parent, and the height is fixed at 40.
		super(0, 0, parent.getClientWidth() - 4, 40, parent);

		this.category = category;
		this.categoryVisitor = categoryVisitor;
		this.context = context;

		// Title and text are localized before build runs, because build reads title when it
		// creates the label.
		DraftLocalizer localizer = new DraftLocalizer(context, "");
		this.title = localizer.localizePacked(category.getTitle());
		this.text = localizer.localizePacked(category.getText());

		build();
	}

	private void build() {
		// Created first and set to fill the entry, so a click anywhere on the row hands this
		// category to categoryVisitor.
		Button button = new Button(0, 0, 0, 0, this) {
			@Override
			protected void onClick() {
				super.onClick();
				categoryVisitor.set(category);
			}
		};
		button.setFillParent(true);

		ElementLine line = new ElementLine(0, 2, 0, 0, getClientWidth(), getClientHeight(), this);
		line.setPadding(10, 2, 2, 2);

		lblTitle = new Label(title, 0, 0, line.getClientWidth(), line.getClientHeight(), line.getFirstPart());
		lblTitle.setAlignment(0, 0.2f);

		lblCount = new Label(StringFormatter.format(context.translate(1493), category.getCount()), 0, 0,
				line.getClientWidth(), line.getClientHeight(), lblTitle);
		lblCount.setFont(skin.fontSmall);
		lblCount.setColor(Colors.GRAY);
		lblCount.setAlignment(0, 0.7f);

		// Purely visual; the whole entry is clickable through the background button
		cmdEnter = new IconButton(Resources.ICON_NEXT, "", 0, 0, line.getClientHeight(), line.getClientHeight(),
				line.getThirdPart()) {
			@Override
			protected void onClick()
			{

			}

		};

		layout();
	}

}
