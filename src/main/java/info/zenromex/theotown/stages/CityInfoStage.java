/*
 * Shows a city's information screen as a row of tabs above one content panel, drawn over the
 * blurred stage background. The constructor fixes the tab list, and selectCityInfo picks which
 * entry is current. Enter then builds the whole GUI for that entry. Clicking another tab changes
 * the current entry and refreshes the stage, so the screen is rebuilt from scratch. Clicking
 * outside the window, or the back action with no dialog open, goes through the close button and
 * pops the stage.
 */
package info.zenromex.theotown.stages;

import info.zenromex.theotown.map.City;
import info.zenromex.theotown.resources.Resources;
import info.zenromex.theotown.stages.cityinfo.AirportCityInfo;
import info.zenromex.theotown.stages.cityinfo.BudgetCityInfo;
import info.zenromex.theotown.stages.cityinfo.CityInfo;
import info.zenromex.theotown.stages.cityinfo.EducationCityInfo;
import info.zenromex.theotown.stages.cityinfo.EnergyCityInfo;
import info.zenromex.theotown.stages.cityinfo.GeneralCityInfo;
import info.zenromex.theotown.stages.cityinfo.HealthCityInfo;
import info.zenromex.theotown.stages.cityinfo.LoanCityInfo;
import info.zenromex.theotown.stages.cityinfo.NeighborCityInfo;
import info.zenromex.theotown.stages.cityinfo.RCICityInfo;
import info.zenromex.theotown.stages.cityinfo.RankCityInfo;
import info.zenromex.theotown.stages.cityinfo.RatingCityInfo;
import info.zenromex.theotown.stages.cityinfo.StatisticsCityInfo;
import info.zenromex.theotown.stages.cityinfo.WaterCityInfo;
import info.zenromex.theotown.tutorial.Tutorial;
import info.zenromex.theotown.ui.IconButton;

import io.fenvatix.stapel2d.gamestack.Stapel2DGameContext;
import io.fenvatix.stapel2d.gui.Button;
import io.fenvatix.stapel2d.gui.Gadget;
import io.fenvatix.stapel2d.gui.Label;
import io.fenvatix.stapel2d.gui.Panel;
import io.fenvatix.stapel2d.gui.TextFrame;

import java.util.ArrayList;
import java.util.List;

/**
 * The class for the city info screen.
 */
public class CityInfoStage extends BaseStage
{
	private City city;
	private List<CityInfo> infoList;
	private CityInfo currentCityInfo;
	private Button cmdClose;

	public CityInfoStage(City city, Stapel2DGameContext context) {
		super(context);
		this.city = city;
		
		// List order sets the tab order from left to right.
		infoList = new ArrayList<CityInfo>();
		
		// INSERT NEW CITYINFO CLASSES HERE
		
		infoList.add(new GeneralCityInfo());
		infoList.add(new StatisticsCityInfo());
		// The rank tab is left out in game modes with infinite money.
		if(!city.getGameMode().hasInfinityMoney()) infoList.add(new RankCityInfo());
		infoList.add(new RCICityInfo());
		infoList.add(new RatingCityInfo());
		infoList.add(new BudgetCityInfo());
		infoList.add(new LoanCityInfo());
		infoList.add(new EnergyCityInfo());
		infoList.add(new WaterCityInfo());
		infoList.add(new EducationCityInfo());
		infoList.add(new HealthCityInfo());
		infoList.add(new NeighborCityInfo());
		infoList.add(new AirportCityInfo());
	}
	
	public void selectCityInfo(CityInfo type) {
		for(int i = 0; i < infoList.size(); i++) {
			// Matching uses equals; when nothing matches, the current entry stays as it was. Enter
			// dereferences currentCityInfo, so a match must have been made before the stage is
			// entered.
			if(infoList.get(i).equals(type)) {
				currentCityInfo = infoList.get(i);
				break;
			}
		}
	}
	
	@Override
	public void prepare() {
		super.prepare();
	}
	
	@Override
	public void enter() {
		super.enter();

		// The window is capped at 600 by 500 and centred in the gui's client area.
		int xmax = Math.min(gui.getClientWidth(), 600);
		int ymax = Math.min(gui.getClientHeight(), Math.min(500, gui.getClientHeight()));
		
		// create the panel
		Gadget bgPanel = new Panel(-gui.getPaddingLeft(),-gui.getPaddingTop(),gui.getWidth(),gui.getHeight(),gui) {
			@Override
			public void draw(int xRel, int yRel)
			{
				// draw children
				drawChildren(xRel, yRel);
			}
			
			@Override
			protected void onClick() {
				cmdClose.click();
			}
		};
		
		Gadget master = new Gadget(gui.getPaddingLeft() + (gui.getClientWidth() - xmax) / 2,
				gui.getPaddingTop() + (gui.getClientHeight() - ymax) / 2, xmax, ymax, bgPanel) { };
		
		// create the tabber
		int x = 0;
		List<Button> buttons = new ArrayList<Button>();
		Button focusButton = null;
		for(int i = 0; i < infoList.size(); i++) {
			// The selected tab is 34 wide at y -1 and always drawn pressed; the others are 30 wide
			// at y 1. The x position advances by width minus 4, so the tabs overlap. Example: two
			// plain tabs start at 0 and 26, and a selected third one follows at 52.
			final int width = 30, height = 40, space = 4;
			final CityInfo info = infoList.get(i);
			Button cmd;
			if(info.equals(currentCityInfo)) {
				cmd = new Button(x, -1, width + space, height, master) {
					@Override
					protected boolean isPressed() {
						return true;
					}
				};
				focusButton = cmd;
			} else {
				cmd = new Button(x, 1, width, height, master) {
					@Override
					protected void onClick() {
						super.onClick();
						currentCityInfo = info;
						// The stage is rebuilt so the title, content and tab states all follow the
						// new selection.
						getGameStack().refreshCurrentStage();
					}
					
					@Override
					public void draw(int xRel, int yRel)
					{
						super.draw(xRel, yRel);
					}
				};
				cmd.setId("cmd" + info.toString());
				buttons.add(cmd);
			}
			// The icon holder is 30 wide and centred horizontally inside its tab, whether or not
			// that tab is the widened selected one.
			Gadget panel = new Gadget((cmd.getClientWidth() - width) / 2, 0, width, 30, cmd) {
				@Override
				public void draw(int xRel, int yRel)
				{
					// draw children
					drawChildren(xRel, yRel);
				}
			};
			info.createIcon(city, panel, info.isAvailable(city));
			x += cmd.getWidth() - space;
		}
		// Unselected tabs are pushed in reverse list order, and the selected tab is pushed last of
		// all.
		for(int i = buttons.size() - 1; i >= 0; i--) {
			buttons.get(i).push();
		}
		if(focusButton != null) focusButton.push();
		
		// create the content panel
		final int tabberHeight = 30;
		int contentHeight = Math.min(ymax - tabberHeight, gui.getClientHeight() - tabberHeight);
		Panel contentPanel = new Panel(0, tabberHeight, xmax, contentHeight, master);
		contentPanel.setPadding(0);
		cmdClose = new IconButton(Resources.ICON_CANCEL, "", xmax - 30, 0, 30, 30, master) {
			@Override
			protected void onClick() {
				super.onClick();
				getGameStack().pop();
			}
		};
		cmdClose.setId("cmdClose");
		Label lblTitle = new Label(context.translate(currentCityInfo.getTitleId(city)), 0, 0, contentPanel.getClientWidth(), 28, contentPanel);
		lblTitle.setFont(gui.getSkin().fontBig);
		lblTitle.setAlignment(0.5f, 0.5f);
		
		// create the inner panel
		int border = 2;
		// The inner panel sits below the 28-pixel title with a 2-pixel border on the left, right
		// and bottom.
		Panel innerPanel = new Panel(border, 28, contentPanel.getClientWidth() - 2 * border, contentPanel.getClientHeight() - 28 - border, contentPanel) {
			@Override
			public void draw(int xRel, int yRel)
			{
				// draw children
				drawChildren(xRel, yRel);
			}
		};
		
		// build the content
		if(currentCityInfo.isAvailable(city)) {
			currentCityInfo.build(city, innerPanel, context, getGameStack());
		} else {
			new TextFrame(context.translate(710), 0, 0, innerPanel.getClientWidth(), innerPanel.getClientHeight(), innerPanel)
			.setAlignment(0.5f, 0.5f);
		}
		
		
		Tutorial.getInstance().setGUI(gui,gui);

	}
	
	@Override
	public void onBack() {
		// Without a dialog, back closes the screen through the close button's handler; with a
		// dialog open, the base class cancels the dialog instead.
		if(!isDialogOpen()) {
			cmdClose.click();
		} else {
			super.onBack();
		}	
	}
	
	@Override
	public void onUpdate() {
		drawBackground();
	}
	
	@Override
	public void leave() {
		super.leave();
	}
	
	@Override
	public void drop() {
		super.drop();
	}

	@Override
	public String toString() {
		return "CityInfoStage";
	}
}
