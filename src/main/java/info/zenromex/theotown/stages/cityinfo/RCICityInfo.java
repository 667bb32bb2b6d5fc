/*
 * Builds a demand screen with nine bars, three levels each of residential, commercial and
 * industrial demand, each raw value squashed into the range -1..1 by getDemand. When the game mode
 * has infinite money and the demand component is a DefaultDemand, build also adds a column per
 * type with a "+" button on top and "-" and "0" controls at the bottom that edit that type's
 * offset or multiplier. build sets the demand, translator and barGraph fields that rebuildGraph
 * reads, and every control handler calls rebuildGraph so the bars reflect the edit at once.
 */
package info.zenromex.theotown.stages.cityinfo;

import info.zenromex.theotown.components.DefaultDemand;
import info.zenromex.theotown.map.City;
import info.zenromex.theotown.map.components.Demand;
import info.zenromex.theotown.ui.BarGraph;
import info.zenromex.theotown.ui.RCIIcon;

import io.fenvatix.stapel2d.drawing.Color;
import io.fenvatix.stapel2d.gamestack.GameStack;
import io.fenvatix.stapel2d.gamestack.Stapel2DGameContext;
import io.fenvatix.stapel2d.gamestack.Translator;
import io.fenvatix.stapel2d.gui.Button;
import io.fenvatix.stapel2d.gui.Gadget;
import io.fenvatix.stapel2d.gui.Icon;
import io.fenvatix.stapel2d.gui.ToggleButton;

/**
 * City info screen to display the three existing RCI demands and its levels in
 * the city.
 */
public class RCICityInfo extends CityInfo
{
	public static final Color COLOR_RES1 = new Color(0, 255, 0);
	public static final Color COLOR_RES2 = new Color(0, 160, 0);
	public static final Color COLOR_RES3 = new Color(0, 80, 0);
	public static final Color COLOR_COM1 = new Color(0, 0, 255);
	public static final Color COLOR_COM2 = new Color(0, 0, 160);
	public static final Color COLOR_COM3 = new Color(0, 0, 80);
	public static final Color COLOR_IND1 = new Color(255, 255, 0);
	public static final Color COLOR_IND2 = new Color(160, 160, 0);
	public static final Color COLOR_IND3 = new Color(80, 80, 0);

	private Demand demand;
	private BarGraph barGraph;
	private Translator translator;

	public Icon createIcon(City city, Gadget parent, boolean active)
	{
		// Reads the same component slot that build uses for its demand, so the icon and the graph
		// show the same object.
		Icon icon = new RCIIcon((Demand)city.getComponent(10), parent);
		icon.fillParent();
		return icon;
	}

	@Override
	public int getTitleId(City city)
	{
		return 1462;
	}
	
	/**
	 * Create a classic RCI demand graph
	 */
	@Override
	public void build(final City city, Gadget parent, Stapel2DGameContext context, GameStack gameStack)
	{
		demand = (Demand)city.getComponent(10);
		translator = city.getTranslator();
		int barGraphTop = 0;
		int barGraphBottom = 0;
		// Without the editing controls barGraphTop and barGraphBottom stay 0, so the graph takes
		// the full client height.
		if (city.getGameMode().hasInfinityMoney() && demand instanceof DefaultDemand)
		{
			final DefaultDemand defaultDemand = (DefaultDemand) demand;
			int col = 3;
			int height = 22;
			// The top strip holds the "+" row, and the bottom reserves two rows for the "-"
			// buttons and the "0" toggles below them.
			barGraphTop = height;
			barGraphBottom = 2 * height;
			// Leaves a 3-pixel margin on each side; columns are width / 9 by integer division, so
			// a width of 300 gives columns 33 wide at x = 3, 36, 69 and so on, with the remainder
			// left unused on the right.
			int width = parent.getClientWidth() - 2 * col;

			// one column of buttons per demand type
			for (int i = 0; i < 9; i++)
			{
				// Copied into a final local so each anonymous handler keeps its own type index
				// from 0 to 8.
				final int type = i;
				Button inc = new Button(col + width / 9 * i, 0, width / 9, height, parent)
				{
					@Override
					protected void onClick()
					{
						super.onClick();

						// A step of 20 alone maps through getDemand to about 0.22, since 1 -
						// e^(-0.25) is about 0.221.
						defaultDemand.setOffset(type, defaultDemand.getOffset(type) + 20);
						rebuildGraph();
					}
				};
				inc.setText("+");
				Button dec = new Button(col + width / 9 * i, parent.getClientHeight() - 2 * height, width / 9, height, parent)
				{
					@Override
					protected void onClick()
					{
						super.onClick();

						defaultDemand.setOffset(type, defaultDemand.getOffset(type) - 20);
						rebuildGraph();
					}
				};
				dec.setText("-");
				ToggleButton toggle = new ToggleButton(col + width / 9 * i, parent.getClientHeight() - height, width / 9, height, parent)
				{
					@Override
					public boolean isPressed()
					{
						// The pressed look is derived from the multiplier being zero on every
						// query rather than from state stored in the button.
						return defaultDemand.getMultiplier(type) == 0;
					}
					
					@Override
					public void onClick()
					{
						super.onClick();
						// 1 - m flips a multiplier between 1 and 0, and the offset is cleared in
						// both directions.
						defaultDemand.setMultiplier(type, 1 - defaultDemand.getMultiplier(type));
						defaultDemand.setOffset(type, 0);
						rebuildGraph();
					}
				};
				toggle.setText("0");
			}
		}
		// Fills the space between the strips; with controls and a client height of 200, the graph
		// starts at 22 and is 200 - 44 - 22 = 134 high.
		barGraph = new BarGraph(0, barGraphTop, parent.getClientWidth(),
				parent.getClientHeight() - barGraphBottom - barGraphTop, parent);
		rebuildGraph();
	}
	
	/**
	 * Recalculate the demand and refill the bar graph
	 */
	private void rebuildGraph()
	{
		// Only a DefaultDemand is recalculated here, so offset edits show immediately; any other
		// Demand is shown as last computed.
		if (demand instanceof DefaultDemand)
			((DefaultDemand) demand).calculate();
		// Cleared first so repeated rebuilds replace the nine bars instead of appending more.
		barGraph.clear();
		barGraph.addBar(translator.translate(138),
				COLOR_RES1, getDemand(demand.getResidential(0)));
		barGraph.addBar(translator.translate(136),
				COLOR_RES2, getDemand(demand.getResidential(1)));
		barGraph.addBar(translator.translate(139),
				COLOR_RES3, getDemand(demand.getResidential(2)));
		barGraph.addBar(translator.translate(764),
				COLOR_COM1, getDemand(demand.getCommercial(0)));
		barGraph.addBar(translator.translate(754),
				COLOR_COM2, getDemand(demand.getCommercial(1)));
		barGraph.addBar(translator.translate(755),
				COLOR_COM3, getDemand(demand.getCommercial(2)));
		barGraph.addBar(translator.translate(1125),
				COLOR_IND1, getDemand(demand.getIndustrial(0)));
		barGraph.addBar(translator.translate(1131),
				COLOR_IND2, getDemand(demand.getIndustrial(1)));
		barGraph.addBar(translator.translate(1130),
				COLOR_IND3, getDemand(demand.getIndustrial(2)));
		// getDemand never reaches a magnitude of 1, so a view of -1.25..1.25 keeps every bar
		// inside the visible range.
		barGraph.setView(-1.25f, 1.25f);
	}

	/**
	 * Map values to (-1..1)
	 */
	private float getDemand(float expValue)
	{
		// Keeps the sign and compresses the magnitude: 80 gives 1 - e^(-1) ≈ 0.632, -80 gives
		// -0.632, 0 gives 0, and very large values approach ±1.
		return Math.signum(expValue) * (1 - (float) Math.exp(-0.0125f * Math.abs(expValue)));
	}

	@Override
	public String getTag()
	{
		return "RCICityInfo";
	}
	
	public String toString()
	{
		return "RCI";
	}
}
