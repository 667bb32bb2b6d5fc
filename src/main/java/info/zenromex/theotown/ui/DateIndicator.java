/*
 * Shows the city's date next to a small clock and a row of speed buttons. The clock has two hands:
 * a faint longer one for the fraction of the current day, and a shorter opaque one for the day
 * within a 30-day turn. Each speed button reads and writes the speed on the city's date component,
 * and it counts as pressed while that speed is active. The row is rebuilt when the slow-speed
 * feature becomes unlocked. Without premium, the free fast-speed feature or remaining fast-forward
 * days, clicking speed 3 opens FastForwardDialog instead of changing speed.
 */
package info.zenromex.theotown.ui;

import info.zenromex.theotown.GameHandler;
import info.zenromex.theotown.components.DefaultDate;
import info.zenromex.theotown.crossplatform.TheoTown;
import info.zenromex.theotown.draft.FeatureDraft;
import info.zenromex.theotown.map.City;
import info.zenromex.theotown.resources.Features;
import info.zenromex.theotown.resources.Resources;
import info.zenromex.theotown.util.Drawing;

import io.fenvatix.stapel2d.drawing.Colors;
import io.fenvatix.stapel2d.drawing.Engine;
import io.fenvatix.stapel2d.gamestack.Stage;
import io.fenvatix.stapel2d.gamestack.Stapel2DGameContext;
import io.fenvatix.stapel2d.gui.Button;
import io.fenvatix.stapel2d.gui.Gadget;
import io.fenvatix.stapel2d.gui.Master;
import io.fenvatix.stapel2d.util.Setter;

public class DateIndicator extends Indicator {
	
	/**
	 * Pixels reserved on the left for the clock and the date text; the speed buttons start at this
	 * x.
	 */
	static final int dateWidth = 70;
	
	private City city;
	private DefaultDate date;
	private Stapel2DGameContext context;
	private Setter<Stage> stageVisitor;
	private FeatureDraft slowSpeedFeature;
	
	public DateIndicator(int x, int y, Gadget parent, City city, Stapel2DGameContext context, Setter<Stage> stageVisitor) {
		super(x, y, 141, 20, parent);
		this.city = city;
		// The city component at index 1 is cast to DefaultDate, and all date reads and speed
		// changes go through it.
		date = (DefaultDate) city.getComponent(1);
		this.context = context;
		this.stageVisitor = stageVisitor;
		slowSpeedFeature = Features.getInstance().FEATURE_SLOWSPEED.get();
		
		init();
	}
	
	private void init() {
		// Clearing the old buttons first lets init run again without duplicating them.
		removeAllChildren();
		
		int cx = 0;
		// Buttons are 20 wide but each advances the x by only 17, so neighbours overlap by 3 and
		// the final width adds 3. With all five buttons this gives 70+85+3=158.
		new SpeedButton(dateWidth + cx, 0, 20, 20, this, Resources.ICON_PAUSE, 2);
		cx += 17;
		if (slowSpeedFeature.isUnlocked()) {
			new SpeedButton(dateWidth + cx, 0, 20, 20, this, Resources.ICON_PLAYSLOW, 4);
			cx += 17;
		}
		new SpeedButton(dateWidth + cx, 0, 20, 20, this, Resources.ICON_PLAY, 0);
		cx += 17;
		new SpeedButton(dateWidth + cx, 0, 20, 20, this, Resources.ICON_PLAYFAST, 1);
		cx += 17;
		new SpeedButton(dateWidth + cx, 0, 20, 20, this, Resources.ICON_PLAYFASTFAST, 3);
		cx += 17;
		setWidth(dateWidth + cx + 3);
	}

	@Override
	protected void onUpdate() {
		super.onUpdate();
		// Four children means the row was built without the slow button, so once that feature
		// unlocks, init rebuilds the row with five buttons.
		if (countChildren() == 4 && slowSpeedFeature.isUnlocked()) {
			init();
		}
	}

	@Override
	public void draw(int x, int y) {
		super.draw(x, y);
		
		// Time
		engine.setScale(0.5f, 0.5f);
		engine.drawImage(Resources.IMAGE_WORLD, px, py, 20, 20, 0.5f, 0.5f, Resources.ICON_CLOCK_EMPTY);
		engine.setScale(1.0f, 1.0f);
		engine.setColor(Colors.BLACK);
		float dayPart = date.getDayPart();
		int day = date.getDay();
		engine.setTransparency(100);
		// The faint hand has length 4 and turns once per day, measured clockwise from twelve
		// o'clock because x uses sin and y subtracts cos; a dayPart of 0.25 points right.
		Drawing.drawLine(px + 10, py + 10,
				px + 10 + 4 * (float) Math.sin(dayPart * 2 * Math.PI),
				py + 10 - 4 * (float) Math.cos(dayPart * 2 * Math.PI), 1, engine);
		engine.setTransparency(255);
		// The shorter hand turns day/30 of a full circle, so day 15 points straight down.
		Drawing.drawLine(px + 10, py + 10,
				px + 10 + 3 * (float) Math.sin(day / 30.0 * 2 * Math.PI),
				py + 10 - 3 * (float) Math.cos(day / 30.0 * 2 * Math.PI), 1, engine);
		
		// Date
		
		engine.setColor(Colors.WHITE);
		// String 1104 is a format filled with day, month and year, and the text is centred in the
		// space right of the clock.
		engine.drawText(font, String.format(city.getTranslator().translate(1104), date.getDay(), 
				date.getMonth(), date.getYear()), px + 20, py, dateWidth - 20, height, 0.5f, 0.5f);
		engine.setColor(Colors.WHITE);
		engine.setTransparency(255);
		// Children are drawn last so the buttons sit on top of the date text.
		drawChildren(x, y);
	}

	@Override
	public boolean isVisible() {
		// Always reports visible, whatever state the base class holds.
		return true;
	}
	
	/**
	 * A button bound to one speed value of the date component.
	 */
	private class SpeedButton extends Button {
		
		private int icon;
		private int speed;
		
		public SpeedButton(int x, int y, int width, int height, Gadget parent, int icon, int speed) {
			super(x, y, width, height, parent);
			this.icon = icon;
			this.speed = speed;
		}

		@Override
		public void draw(int x, int y) {
			Engine engine = skin.engine;
			int px = this.x + x;
			int py = this.y + y;
			
			// Because isPressed also checks the current speed, the active speed's button shows the
			// faded frame even when it is not touched.
			if (isPressed()) {
				engine.setTransparency(100);
				engine.drawImage(Resources.IMAGE_WORLD, px + 3, py + 3, width - 6, height - 6, Resources.FRAME_RECT);
				engine.setTransparency(255);
			}
			
			engine.setScale(0.5f, 0.5f);
			engine.drawImage(Resources.IMAGE_WORLD, px, py, width, height, 0.5f, 0.5f, icon);
			engine.setScale(1.0f, 1.0f);
			
			// Draws a halo on the speed-3 button only while it is gated by neither premium nor the
			// free feature and is not the active speed.
			if (speed == 3 && !TheoTown.PREMIUM && !isPressed() 
					&& !Features.getInstance().FEATURE_FREEFASTSPEED00.get().isUnlocked()) {
				Drawing.drawHalo(px + width / 2, py + height / 2, engine);
			}
		}

		@Override
		protected boolean isPressed() {
			return super.isPressed() || (date.getSpeed() == speed);
		}

		@Override
		protected void onClick() {
			super.onClick();
			// Gating also lets the click through while fast-forward days remain, which the halo
			// check above does not consider.
			if (speed == 3 && GameHandler.getInstance().getFastForwardDays() <= 0 
					&& !Features.getInstance().FEATURE_FREEFASTSPEED00.get().isUnlocked()
					&& !TheoTown.PREMIUM) {
				Dialog dialog = new FastForwardDialog(context, stageVisitor, (Master) getAbsoluteParent(), city, speed);
				dialog.setVisible(true);
			} else {
				date.setSpeed(speed);
			}
		}
		
	}

}
