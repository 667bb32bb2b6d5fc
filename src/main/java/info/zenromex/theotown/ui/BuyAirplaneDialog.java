/*
 * Builds a dialog that lists one selectable entry per airplane draft in Drafts.AIRPLANES, each
 * bound to the given airport. The content pane is handed to a Selector, and choosing any entry
 * hides the dialog.
 */
package info.zenromex.theotown.ui;

import info.zenromex.theotown.components.airport.DefaultAirport;
import info.zenromex.theotown.draft.FlyingObjectDraft;
import info.zenromex.theotown.resources.Drafts;
import info.zenromex.theotown.resources.Resources;
import info.zenromex.theotown.ui.selectable.SelectableAirplaneDraft;

import io.fenvatix.stapel2d.gamestack.Stapel2DGameContext;
import io.fenvatix.stapel2d.gui.Master;

import java.util.ArrayList;
import java.util.List;

public class BuyAirplaneDialog extends Dialog {
	public BuyAirplaneDialog(final DefaultAirport airport, Stapel2DGameContext context, Master gui) {
		super(Resources.ICON_AIRPORT, context.translate(2061), "", gui);
		removeControlLine();
		List<Selectable> selectables = new ArrayList<Selectable>();
		// Entries follow the order of Drafts.AIRPLANES; an empty list gives an empty selector.
		for (int i = 0; i < Drafts.AIRPLANES.size(); i++) {
			FlyingObjectDraft airplane = Drafts.AIRPLANES.get(i);
			SelectableAirplaneDraft selectable = new SelectableAirplaneDraft(airport, airplane);
			selectable.setOnSelect(new Runnable() {
				
				@Override
				public void run() {
					// Closing happens here for every entry, in addition to whatever the selectable
					// itself does when it is chosen.
					setVisible(false);
				}
			});
			selectables.add(selectable);
		}
		abuseFor(new Selector(context.translate(2061), getContentPane(), selectables));
		// With the control line removed, the hidden cancel button is what lets the dialog be
		// dismissed without a choice.
		addHiddenCancelButton();
	}
}
