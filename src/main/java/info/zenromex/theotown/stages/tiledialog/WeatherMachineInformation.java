/*
 * Adds weather-control buttons to the dialog of a working weather machine, and each button acts on
 * the city's DefaultWeather component. The fog toggle appears only when the building has at least
 * one upgrade. Three buttons lock the weather time to a fixed value, and one button unlocks it.
 * Every click hides the dialog and sets Settings.weather. Each button reads its pressed state back
 * from the weather component, so the current choice stays highlighted.
 */
package info.zenromex.theotown.stages.tiledialog;

import info.zenromex.theotown.components.DefaultWeather;
import info.zenromex.theotown.resources.Resources;
import info.zenromex.theotown.resources.Settings;
import info.zenromex.theotown.ui.Dialog;
import info.zenromex.theotown.ui.IconButton;

import io.fenvatix.stapel2d.gamestack.Stage;
import io.fenvatix.stapel2d.gamestack.Stapel2DGameContext;
import io.fenvatix.stapel2d.util.Setter;

public class WeatherMachineInformation extends AbstractBuildingInformation {

	@Override
	public boolean canHandle() {
		// Requires both this exact draft id and a working building, so an idle machine shows no
		// weather controls.
		return draft != null && draft.id.equals("$weather_machine00") && building.isWorking();
	}

	@Override
	public boolean isMutualExclusive() {
		return false;
	}

	@Override
	public void finish(final Dialog dialog, Stapel2DGameContext context, Setter<Stage> stageVisitor) {
		// Fetched once and captured by every button handler, so all of them act on the same
		// weather instance.
		final DefaultWeather weather = (DefaultWeather) city.getComponent(12);
		// Fog control depends on upgrades: a machine without upgrades gets only the time buttons.
		if (!building.getUpgrades().isEmpty())
			new IconButton(Resources.ICON_WEATHER_FOG, "", 0, 0, 0, dialog.getControlLine().getClientHeight(),
					dialog.getControlLine().getThirdPart()) {
				@Override
				protected void onClick() {
					super.onClick();
					dialog.setVisible(false);
					weather.setFogEnabled(!weather.isFogEnabled());
					Settings.weather = true;
				}

				@Override
				protected boolean isPressed() {
					return weather.isFogEnabled();
				}
			};

		new IconButton(Resources.ICON_WEATHER_SUNNY, "", 0, 0, 0, dialog.getControlLine().getClientHeight(),
				dialog.getControlLine().getThirdPart()) {
			@Override
			protected void onClick()
			{
				super.onClick();
				dialog.setVisible(false);
				// Setting the time and then locking it holds the weather at this value. isPressed
				// compares against the same constant, so the two values must change together.
				weather.setTime(290373);
				weather.setTimeLocked(true);
				Settings.weather = true;
			}

			@Override
			protected boolean isPressed() {
				return weather.isTimeLocked() && weather.getTime() == 290373;
			}
		};

		new IconButton(Resources.ICON_WEATHER_RAINY, "", 0, 0, 0, dialog.getControlLine().getClientHeight(),
				dialog.getControlLine().getThirdPart()) {
			@Override
			protected void onClick() {
				super.onClick();
				dialog.setVisible(false);
				weather.setTime(849711);
				weather.setTimeLocked(true);
				Settings.weather = true;
			}

			@Override
			protected boolean isPressed() {
				return weather.isTimeLocked() && weather.getTime() == 849711;
			}
		};

		new IconButton(Resources.ICON_WEATHER_LIGHTING, "", 0, 0, 0, dialog.getControlLine().getClientHeight(),
				dialog.getControlLine().getThirdPart()) {
			@Override
			protected void onClick() {
				super.onClick();
				dialog.setVisible(false);
				weather.setTime(622697);
				weather.setTimeLocked(true);
				Settings.weather = true;
			}

			@Override
			protected boolean isPressed() {
				return weather.isTimeLocked() && weather.getTime() == 622697;
			}
		};

		new IconButton(Resources.ICON_PLAY, "", 0, 0, 0, dialog.getControlLine().getClientHeight(),
				dialog.getControlLine().getThirdPart()) {
			@Override
			protected void onClick()
			{
				super.onClick();
				// Unlocking lets the weather time run again without resetting it. For that reason
				// this button shows as pressed whenever no lock is active.
				weather.setTimeLocked(false);
				dialog.setVisible(false);
				Settings.weather = true;
			}

			@Override
			protected boolean isPressed() {
				return !weather.isTimeLocked();
			}
		};
	}

}
