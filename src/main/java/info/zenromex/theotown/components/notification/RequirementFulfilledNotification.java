/*
 * Announces a building draft that has just been unlocked. checkCondition asks the city's
 * requirement component for newly unlocked drafts until it finds a BuildingDraft that has no rank
 * or feature requirement and no buildings yet in the city, and keeps it in currentDraft. getID,
 * getMessage and getActions all read that field. onClose clears it so that the next check can look
 * for another draft.
 */
package info.zenromex.theotown.components.notification;

import info.zenromex.theotown.draft.BuildingDraft;
import info.zenromex.theotown.draft.Draft;
import info.zenromex.theotown.draft.UpgradeDraft;
import info.zenromex.theotown.draft.requirement.FeatureRequirement;
import info.zenromex.theotown.draft.requirement.RankRequirement;
import info.zenromex.theotown.draft.requirement.SingleRequirement;
import info.zenromex.theotown.map.City;
import info.zenromex.theotown.map.components.Notification;
import info.zenromex.theotown.map.components.NotificationAction;
import info.zenromex.theotown.map.components.Requirement;
import info.zenromex.theotown.resources.Resources;
import info.zenromex.theotown.tools.ToolResolver;
import info.zenromex.theotown.ui.Selectable;
import info.zenromex.theotown.ui.ToolBar;
import info.zenromex.theotown.ui.selectable.SelectableResolver;
import info.zenromex.theotown.util.DraftLocalizer;

import io.fenvatix.stapel2d.gamestack.Translator;
import io.fenvatix.stapel2d.gui.Button;
import io.fenvatix.stapel2d.gui.Gadget;
import io.fenvatix.stapel2d.gui.Panel;

import java.util.List;

public class RequirementFulfilledNotification extends Notification {
	
	/**
	 * Created once in the constructor. The build action uses it when there is no button to work
	 * from.
	 */
	private ToolResolver resolver;
	/**
	 * The draft being announced. Null means nothing is pending and checkCondition will search
	 * again.
	 */
	private Draft currentDraft;
	
	public RequirementFulfilledNotification(City city) {
		super(city);
		resolver = new ToolResolver(city);
	}
	
	@Override
	public String getID() {
		// Embedding the draft's unified id gives each announced draft its own ID.
		// "$requirementnone" is used while nothing is pending.
		if (currentDraft != null)
			return "$requirementdraft_" + currentDraft.getUnifiedId();
		
		return "$requirementnone";
	}

	@Override
	public int getIconID() {
		return Resources.PEOPLE_MAYOR;
	}

	@Override
	public String getMessage() {
		Translator translator = city.getTranslator();
		DraftLocalizer localizer = new DraftLocalizer(city);
		
		// The format is chosen by draft type. An upgrade draft also names its parent draft in the
		// message.
		if (currentDraft instanceof BuildingDraft)
			return String.format(translator.translate(215), localizer.getTitle(currentDraft));
		else if (currentDraft instanceof UpgradeDraft)
			return String.format(translator.translate(1590), localizer.getTitle(currentDraft),
					localizer.getTitle(((UpgradeDraft) currentDraft).parent));
		
		return "Requirement fulfilled for " + localizer.getTitle(currentDraft);
	}

	@Override
	public boolean checkCondition() {
		// The search runs only when nothing is pending, so the announced draft stays until the
		// notification is closed.
		if (currentDraft == null) {
			Requirement requirement = (Requirement) city.getComponent(11);
			// Ends as soon as a draft is accepted or the component reports no more new drafts.
			// Drafts that fail the tests below are passed over.
			while (requirement.hasNewUnlockedDraft() && currentDraft == null) {
				Draft draft = requirement.getNewUnlockedDraft();
				
				if (draft instanceof BuildingDraft) {
					boolean showIt = true;
					// The showIt test in the loop header stops the scan at the first rank or
					// feature requirement.
					for (int i=0;i<draft.getRequirement().getSingleRequirements().size() && showIt;i++) {
						SingleRequirement req = draft.getRequirement().getSingleRequirements().get(i);
						if (req instanceof RankRequirement || req instanceof FeatureRequirement) {
							showIt = false;
						}
					}
					// A draft is not announced once the city already has a building of it.
					if (!city.getBuildings().getBuildingsOfDraft((BuildingDraft) draft).isEmpty())
						showIt = false;
					if (showIt) currentDraft = draft;
				}
			}
		}
		
		return currentDraft != null;
	}
	
	@Override
	public void onClose() {
		super.onClose();
		currentDraft = null;
	}
	
	@Override
	public List<NotificationAction> getActions() {
		List<NotificationAction> actions = super.getActions();
		
		// Only building drafts get a build action.
		if (currentDraft instanceof BuildingDraft) {
			final NotificationAction na = new NotificationAction(Resources.ICON_BUILD, null);
			na.setAction(new Runnable() {
				
				@Override
				public void run() {
					// With a button, the draft's Selectable is built into a throwaway panel under
					// the button's root, selected, and registered with the root toolbar if one is
					// found. Without a button, the tool from resolver is applied directly. Both
					// paths end by closing.
					Button cmd = na.getButton();
					if (cmd != null) {
						Selectable selectable = new SelectableResolver(city).resolve(currentDraft);
						Panel pnl = new Panel(100000, 100000, 0, 0, cmd.getAbsoluteParent());
						selectable.build(pnl);
						selectable.select();
						Gadget gadget = pnl.getAbsoluteParent().findChildWithId("roottoolbar");
						if (gadget != null) {
							((ToolBar) gadget).registerForUse(selectable);
						}
						// The panel only serves to build the selectable and reach the root, so it
						// is freed right away.
						pnl.free();
						
						close();
					} else {
						city.applyComponent(resolver.resolve((BuildingDraft) currentDraft));
						close();
					}
				}
			});
			actions.add(na);
		}
		
		return actions;
	}

}
