/*
 * An indicator that shows the building survey rating as a happiness animation frame and a coloured
 * percentage. It is visible only when the tutorial allows the rating flag, and it draws a tutorial
 * arrow while that flag is marked.
 */
package info.zenromex.theotown.ui;

import info.zenromex.theotown.components.management.DefaultManagement;
import info.zenromex.theotown.draft.AnimationDraft;
import info.zenromex.theotown.map.City;
import info.zenromex.theotown.resources.Drafts;
import info.zenromex.theotown.resources.Resources;
import info.zenromex.theotown.tutorial.Tutorial;
import info.zenromex.theotown.util.Drawing;

import io.fenvatix.stapel2d.drawing.Colors;
import io.fenvatix.stapel2d.gui.Gadget;

public class RatingIndicator extends Indicator {
	private City city;
	private DefaultManagement management;
	private static final AnimationDraft happinessAnimation = (AnimationDraft) Drafts.ALL.get("$anim_ui_happiness00");

	public RatingIndicator(int x, int y, int width, Gadget parent, City city) {
		super(x, y, width, 20, parent);
		
		this.city = city;
		management = (DefaultManagement) city.getComponent(3);
	}

	@Override
	public void draw(int x, int y) {
		super.draw(x, y);

		float rating = management.getBuildingSurvey().getRatingValue();
		// The frame index is rating times the frame count, capped at the last frame so that a
		// rating of 1.0 stays in range. With 5 frames and rating 0.5 the index is 2.
		int frame = happinessAnimation.frames[Math.min((int) (rating * happinessAnimation.frames.length), happinessAnimation.frames.length - 1)];
		engine.drawImage(Resources.IMAGE_WORLD, px, py, 20, 20, 0.5f, 0.5f, frame);
		engine.setColor(Colors.interpolateLight(rating, Colors.RED, Colors.GREEN));
		// The colour shifts from red to green with the rating. The translated format receives the
		// rounded percentage, so 0.734 gives 73, and "%" is appended.
		engine.drawText(font, String.format(city.getTranslator().translate(102), Math.round(100 * rating)) + "%", px + 20, py, width - 25, height, 1, 0.5f);
		engine.setColor(Colors.WHITE);
		
		if (Tutorial.isMarked(Tutorial.FLAG_RATING)) {
			Drawing.drawArrow(x, y, this, 2);
		}
	}

	@Override
	public boolean isVisible() {
		return Tutorial.isVisible(Tutorial.FLAG_RATING);
	}
}
