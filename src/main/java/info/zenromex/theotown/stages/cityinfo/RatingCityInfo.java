/*
 * Lists city happiness: first the overall rating from the building survey, then a separator, then
 * each visible happiness attribute sorted lowest first. Each attribute value is a
 * habitant-weighted average over occupied, finished RCI buildings that are not decorations,
 * computed while holding the city's lock. Each row shows a percentage, a delta sign of one to
 * three "+" or "-" characters, a colour from dark red to dark green and a frame of the happiness
 * animation chosen by value. Clicking a row pops this stage and applies the tool that ToolResolver
 * picks for that attribute to the city. createIcon uses the same rating-to-frame mapping for the
 * overall rating.
 */
package info.zenromex.theotown.stages.cityinfo;

import info.zenromex.theotown.components.management.DefaultManagement;
import info.zenromex.theotown.components.management.attribute.Attribute;
import info.zenromex.theotown.components.management.attribute.AttributeFactory;
import info.zenromex.theotown.components.management.attribute.ConcreteAttributeContainer;
import info.zenromex.theotown.components.management.attribute.GeneralHappiness;
import info.zenromex.theotown.components.management.attribute.HappinessContext;
import info.zenromex.theotown.draft.AnimationDraft;
import info.zenromex.theotown.draft.BuildingType;
import info.zenromex.theotown.map.City;
import info.zenromex.theotown.map.components.BuildingSurvey;
import info.zenromex.theotown.map.objects.Building;
import info.zenromex.theotown.resources.Drafts;
import info.zenromex.theotown.resources.Resources;
import info.zenromex.theotown.resources.Settings;
import info.zenromex.theotown.tools.ToolResolver;

import io.fenvatix.stapel2d.drawing.Color;
import io.fenvatix.stapel2d.drawing.Colors;
import io.fenvatix.stapel2d.drawing.Engine;
import io.fenvatix.stapel2d.gamestack.GameStack;
import io.fenvatix.stapel2d.gamestack.Stapel2DGameContext;
import io.fenvatix.stapel2d.gui.Gadget;
import io.fenvatix.stapel2d.gui.Icon;
import io.fenvatix.stapel2d.util.StaticGetter;
import io.fenvatix.stapel2d.util.Tuple;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * City info screen for showing the percentages of all happiness attributes
 */
public class RatingCityInfo extends ListBasedCityInfo
{
	private HappinessContext happinessContext;

	@Override
	public int getTitleId(City city)
	{
		return 511;
	}

	/**
	 * Create an icon for the overall city rating
	 */
	@Override
	public Icon createIcon(City city, Gadget parent, boolean active)
	{
		float rating = ((DefaultManagement) city.getComponent(3)).getBuildingSurvey()
				.getRatingValue();
		// The frame index is rating times the frame count, clamped to the last frame; with 10
		// frames, 0.47 gives index 4 and 1.0 gives 10, which is clamped to 9.
		int icon = happinessAnimation.frames[Math.min((int) (rating * happinessAnimation.frames.length),
				happinessAnimation.frames.length - 1)];
		Icon ratingIcon = new Icon(icon, 0, 0, 0, 0, parent)
		{
			@Override
			public void draw(int ox, int oy)
			{
				// Drawn at double scale, and the scale is reset to 1 afterwards so later drawing
				// is not enlarged.
				Engine engine = skin.engine;
				engine.setScale(2, 2);
				engine.drawImage(Resources.IMAGE_WORLD, ox + x, oy + y, width, height,
						0.5f, 0.5f, frame);
				engine.setScale(1, 1);
			}
		};
		ratingIcon.fillParent();
		return ratingIcon;
	}

	/**
	 * Create a list with the overall happiness first, followed by all happiness
	 * attributes in ascending order
	 */
	@Override
	public void build(final City city, Gadget parent, Stapel2DGameContext context, final GameStack gameStack)
	{
		super.build(city, parent, context, gameStack);
		
		DefaultManagement management = (DefaultManagement) city.getComponent(3);
		
		// collect happiness for all attributes
		final List<Tuple<Attribute, Float>> happinessList = new ArrayList<Tuple<Attribute, Float>>();
		final Map<Attribute, Float> deltaList = new HashMap<Attribute, Float>();
		happinessContext = new HappinessContext();
		// Holds the city's monitor while walking the buildings, so code synchronizing on the same
		// city cannot interleave with these reads.
		synchronized (city)
		{
			List<Attribute> attributes = AttributeFactory.getAttributes();
			for (int i = 0; i < attributes.size(); i++)
			{
				Attribute attribute = attributes.get(i);
				if (!attribute.isVisible() || !attribute.isHappiness()
						|| (!Settings.debugMode && !attribute.isVisible()))
					continue;
				float overall = 0;
				float overallDelta = 0;
				int count = 0;
				// sum up weighted by habitants
				for (int u = 0; u < city.getBuildings().size(); u++)
				{
					final Building building = city.getBuildings().get(u);
					ConcreteAttributeContainer container = (ConcreteAttributeContainer) building.getAttributeContainer();
					if (!building.getBuildingType().isRCI())
						continue;
					if (building.getBuildingType() == BuildingType.DECORATION)
						continue;
					if (building.inConstruction() || building.isEmpty())
						continue;
					if (container == null)
						continue;
					
					int habitants = building.getOverallHabitants();
					// The containers' value and delta arrays are indexed by the attribute's
					// position i in AttributeFactory's list, so both orders must match; a negative
					// value drops the building from both the sums and the count.
					float value = container.getValues()[i];
					float delta = container.getDeltas()[i];
					if (value >= 0)
					{
						overall += value * habitants;
						overallDelta += delta * habitants;
						count += habitants;
					}
				}
				if (count > 0)
				{
					// A weighted mean clamped to 0..1; with 0.8 at 10 habitants and 0.2 at 30, (8
					// + 6) / 40 gives 0.35.
					overall = Math.min(Math.max(overall / count, 0), 1);
					overallDelta /= count;
				}
				else
				{
					// With no contributing habitants the attribute is shown as a neutral 50% with
					// no trend.
					overall = 0.5f;
					overallDelta = 0;
				}
				happinessList.add(new Tuple<Attribute, Float>(attribute, overall));
				deltaList.put(attribute, overallDelta);
			}
		}
		
		// sort it ascending, lowest happiness first
		Collections.sort(happinessList, new Comparator<Tuple<Attribute, Float>>()
		{
			@Override
			public int compare(Tuple<Attribute, Float> lhs, Tuple<Attribute, Float> rhs)
			{
				// Returns -1 when lhs is lower, so 0.3 versus 0.7 gives -signum(0.4) = -1 and 0.3
				// comes first; equal values give 0.
				return (int) -Math.signum(rhs.getSecond() - lhs.getSecond());
			}
		});
		
		// general happiness
		Attribute generalHappiness = AttributeFactory.getAttribute(GeneralHappiness.class);
		BuildingSurvey survey = management.getBuildingSurvey();
		// Inserted at index 0 after sorting, so the overall rating stays first whatever its value.
		happinessList.add(0, new Tuple<Attribute, Float>(generalHappiness, survey.getRatingValue()));
		deltaList.put(generalHappiness, survey.getRatingDelta());
		
		// build the list
		for (int i = 0; i < happinessList.size(); i++)
		{
			Tuple<Attribute, Float> entry = happinessList.get(i);
			final Attribute attribute = entry.getFirst();
			final float happiness = entry.getSecond();
			final float delta = deltaList.get(attribute);
			Color color = Colors.BLACK.copy();
			// Works on a fresh copy of black, which interpolateLight fills by happiness between
			// dark red at 0 and dark green at 1.
			Colors.interpolateLight(color, happiness, Colors.DARK_RED, Colors.DARK_GREEN);
			// A happiness of 0.347 becomes "34.7%", followed by the delta sign.
			String textStr = String.format(context.translate(attribute.getNameLocalizationId()) + ": %1$,.1f%%", 100 * happiness) + getDeltaSign(delta);
			final int icon = happinessAnimation.frames[Math.min((int) (happiness * happinessAnimation.frames.length),
					happinessAnimation.frames.length - 1)];
			addClickableItem(new StaticGetter<String>(textStr), null, color, icon, new Runnable()
			{
				@Override
				public void run()
				{
					gameStack.pop();
					city.applyComponent(new ToolResolver(city).resolve(attribute));
				}
			});
			// The separator follows only the first row, splitting the overall rating from the
			// attributes.
			if (i == 0)
				addSeparator();
		}
	}

	public static String getDeltaSign(float delta)
	{
		// Magnitudes below 0.0001, including 0, give "". Otherwise 0.003 gives "+", 0.007 gives
		// "++", 0.02 gives "+++" and -0.02 gives "---".
		if (Math.abs(delta) < 0.0001)
			return "";
		String sign = (delta >= 0 ? "+" : "-");
		if (Math.abs(delta) >= 0.01)
			sign += sign + sign;
		else if (Math.abs(delta) >= 0.005)
			sign += sign;
		return sign;
	}

	@Override
	public String getTag()
	{
		return "RatingCityInfo";
	}

	public String toString()
	{
		return "Rating";
	}

	/**
	 * Loaded once per class and shared by createIcon and build to map happiness values to frames.
	 */
	private static final AnimationDraft happinessAnimation = (AnimationDraft) Drafts.ALL
			.get("$anim_ui_happiness00");
}
