/*
 * Builds a debug overlay that starts hidden and is stored on the stage context as debugLayer. When
 * drawn, it shows a pie chart of six TimeLog timing slots beside the area panel, with a labelled
 * legend. It then shows info lines, each one an anonymous DebugInfo whose getText reads live state
 * (device, resolution, draw calls, FPS, frame timing, demand, traffic, people, memory, view
 * centre, scripting counters, recording) at the moment it is asked. A zero-size panel with empty
 * draw and update is added last.
 */
package info.zenromex.theotown.stages.gameuibuilder;

import info.zenromex.theotown.components.DefaultDate;
import info.zenromex.theotown.components.DefaultTraffic;
import info.zenromex.theotown.crossplatform.TheoTown;
import info.zenromex.theotown.map.City;
import info.zenromex.theotown.map.IsoConverter;
import info.zenromex.theotown.map.components.Demand;
import info.zenromex.theotown.map.components.People;
import info.zenromex.theotown.resources.Resources;
import info.zenromex.theotown.scripting.MethodCluster;
import info.zenromex.theotown.scripting.ScriptingEnvironment;
import info.zenromex.theotown.stages.GameStage;
import info.zenromex.theotown.ui.DebugInfo;
import info.zenromex.theotown.ui.DebugLayer;
import info.zenromex.theotown.util.ScreenRecorder;
import info.zenromex.theotown.util.TimeLog;

import io.fenvatix.stapel2d.drawing.Color;
import io.fenvatix.stapel2d.drawing.Colors;
import io.fenvatix.stapel2d.drawing.Engine;
import io.fenvatix.stapel2d.drawing.Image;
import io.fenvatix.stapel2d.gui.Master;
import io.fenvatix.stapel2d.gui.Panel;
import io.fenvatix.stapel2d.util.Builder;

import java.util.Locale;

public class DebugLayerBuilder extends Builder<GameStage.GameStageContext> {

	private Master gui;
	private City city;
	
	public DebugLayerBuilder(GameStage.GameStageContext context) {
		super(context);
		this.city = getBuilderContext().getCity();
		this.gui = getBuilderContext().getGUI();
	}

	@Override
	public void build() {
		DebugLayer debugLayer = new DebugLayer(gui) {
			@Override
			public void draw(int x, int y) {
				super.draw(x, y);
				
				Engine engine = skin.engine;
				Image font = skin.fontSmall;
				
				// Index i links a color, a label and TimeLog.getTime(i), so the three must stay in
				// the same order.
				final int N = 6;
				// Slices start at -90 degrees and grow by each slot's share of 360. For example,
				// with slot times 10 and 30 out of a sum of 40, the first slice spans -90 to 0 and
				// the second 0 to 270.
				float angle = -90;
				float sum = 0;
				Color[] colors = new Color[N];
				colors[0] = Colors.RED;
				colors[1] = Colors.LIGHT_ORANGE;
				colors[2] = Colors.CYAN;
				colors[3] = Colors.LIGHT_BLUE;
				colors[4] = Colors.GREEN;
				colors[5] = Colors.LIGHT_GRAY;
				String[] names = new String[N];
				names[0] = "Draw city";
				names[1] = "Update city";
				names[2] = "Draw gui";
				names[3] = "Flush";
				names[4] = "Waiting";
				names[5] = "Other";
				
				// The total of all six slots is the denominator for each slice angle.
				for (int i = 0; i < N; i++) {
					sum += TimeLog.getTime(i);
				}
				
				// The chart is drawn at the top of the screen, aligned to the area panel's x
				// position, and is 64 by 64.
				int bx = getBuilderContext().areaPanel.getX();
				int w = 64;
				int h = 64;
				
				for (int i = 0; i < N; i++) {
					engine.setColor(colors[i]);
					float deltaAngle = 360f * TimeLog.getTime(i) / sum;
					engine.drawOval(Resources.IMAGE_WORLD, bx, 0, w, h, angle, angle + deltaAngle, Resources.FRAME_RECT);
					
					angle += deltaAngle;
					
					// The label is the name followed by the time rounded to whole milliseconds.
					String txt = String.format(names[i] + " (%dms)", Math.round(TimeLog.getTime(i)));
					engine.setColor(Colors.BLACK);
					engine.setTransparency(160);
					// A black box at transparency 160, sized to the text, sits behind each legend
					// row so it stays readable. Row i is placed i font heights down.
					engine.drawImage(Resources.IMAGE_WORLD, bx + w + 2, i * font.getHeight(0), font.getWidth(txt), font.getHeight(0), Resources.FRAME_RECT);
					engine.setColor(colors[i]);
					engine.setTransparency(255);
					engine.drawText(font, txt, bx + w + 2, i * font.getHeight(0));
				}
				
				// Restores white so drawing that follows is not tinted by the last slice color.
				engine.setColor(Colors.WHITE);
			}
		};
		// Kept on the context so other stage code can reach the layer, for example to toggle the
		// visibility it is given just below.
		getBuilderContext().debugLayer = debugLayer;
		final DefaultDate dateC = (DefaultDate) city.getComponent(1);
		final DefaultTraffic traffic = (DefaultTraffic) city.getComponent(7);
		
		debugLayer.setVisible(false);
		
		debugLayer.addInfo(new DebugInfo() {
			@Override
			public String getText() {
				return ">> Debug stats <<";
			}
		});
		
		debugLayer.addInfo(new DebugInfo() {
			@Override
			public String getText() {
				return TheoTown.DEVICE_MODEL + " by " + TheoTown.DEVICE_MANUFACTURER + "";
			}
		});
		debugLayer.addInfo(new DebugInfo() {
			@Override
			public String getText() {
				return "Orig. res. " + Resources.skin.engine.getWidth() + "x" + Resources.skin.engine.getHeight() + ", virt. res. " + gui.getWidth() + "x" + gui.getHeight();
			}
		});
		
		debugLayer.addInfo(new DebugInfo() {
			@Override
			public String getText() {
				return getBuilderContext().getEngine().getDrawCounter() + " draw calls, " + (int) getBuilderContext().getGameContext().getFPS() + " FPS";
			}
		});
		
		debugLayer.addInfo(new DebugInfo() {
			// Running average of render time. A value of -1 marks that no sample has been taken
			// yet, so the first call uses the raw value.
			private float onAverage = -1;
			
			@Override
			public String getText() {
				int delimitedTime = getBuilderContext().getDelimitedMS();
				int renderTime = getBuilderContext().getLastRenderTime();
				if (onAverage < 0f)
					onAverage = renderTime;
				else
					onAverage = 0.9f * (float) onAverage + 0.1f * (float) renderTime;
				return "Wait: " + delimitedTime + "ms, render: " + renderTime + "ms (avg: " + Math.round(onAverage) + "ms)"; 
				
			}
			
			@Override
			public Color getColor() {
				int delimitedMS = getBuilderContext().getDelimitedMS();
				// Green above 16 ms of wait, yellow from 5 to 16 ms, red at 4 ms or less.
				return delimitedMS > 16 ? Colors.GREEN : (delimitedMS > 4 ? new Color(255, 255, 0) : Colors.RED);
			}
		});
		
		final Demand demand = (Demand) city.getComponent(10);
		debugLayer.addInfo(new DebugInfo() {
			@Override
			public String getText() {
				return "R: " + demand.getResidential(0) + ", " + demand.getResidential(1) + ", " + demand.getResidential(2);
			}
		});
		debugLayer.addInfo(new DebugInfo() {
			@Override
			public String getText() {
				return "C: " + demand.getCommercial(0) + ", " + demand.getCommercial(1) + ", " + demand.getCommercial(2);
			}
		});
		debugLayer.addInfo(new DebugInfo() {
			@Override
			public String getText() {
				return "I: " + demand.getIndustrial(0) + ", " + demand.getIndustrial(1) + ", " + demand.getIndustrial(2);
			}
		});
		debugLayer.addInfo(new DebugInfo() {
			@Override
			public String getText() {
				return "Cars: " + traffic.countCars() + ", Bus stops: " + city.getBusStops().size();
			}
		});
		
		debugLayer.addInfo(new DebugInfo() {
			@Override
			public String getText() {
				People people = (People) city.getComponent(9);
				// The total people count, followed by the counts at indices 0, 1 and 2.
				return "People: " + people.getPeople() + " (" + people.getPeople(0) + ", " + people.getPeople(1) + ", " + people.getPeople(2) + ")";
			}
		});
		
		debugLayer.addInfo(new DebugInfo() {
			@Override
			public String getText() {
				return "#Buildings: " + city.getBuildings().size() + ", #Roads: " + city.getRoads().size();
			}
		});
		
		debugLayer.addInfo(new DebugInfo() {
			@Override
			public String getText() {
				return "Processor cores " + java.lang.Runtime.getRuntime().availableProcessors();
			}
		});
		
		debugLayer.addInfo(new DebugInfo() {
			@Override
			public String getText() {
				java.lang.Runtime r = java.lang.Runtime.getRuntime();
				final long total = r.totalMemory();
				final long free = r.freeMemory();
				final long max = r.maxMemory();
				// The runtime reports bytes, and dividing by 1024 shows each value in KiB.
				// Locale.ENGLISH keeps the number format the same on every device.
				return String.format(Locale.ENGLISH, "Memory free:%d, total: %d, max:%d", Long.valueOf(free / 1024), Long.valueOf(total / 1024), Long.valueOf(max / 1024));
			}
		});
		
		debugLayer.addInfo(new DebugInfo() {
			@Override
			public String getText() {
				IsoConverter iso = city.getIsoConverter();
				// Converts the centre of the view to iso coordinates, giving the fractional tile
				// position under the screen centre.
				float vx = iso.getView().getWidth() / 2;
				float vy = iso.getView().getHeight() / 2;
				float x = iso.absToIsoX(vx, vy);
				float y = iso.absToIsoY(vx, vy);
				return String.format(Locale.ENGLISH, "Over tile: %f, %f", Float.valueOf(x), Float.valueOf(y));
			}
		});
		
		debugLayer.addInfo(new DebugInfo() {
			@Override
			public String getText() {
				return String.format(Locale.ENGLISH, "City points: %d", Integer.valueOf(city.getXp()));
			}
		});
		
		debugLayer.addInfo(new DebugInfo() {
			@Override
			public String getText() {
				// getAndResetCallCounter clears the counter each time the line is built, so the
				// value counts calls since the previous read.
				return "Lua postponed: " + ScriptingEnvironment.getInstance().countPostponedTasks() + ", running clusters: " + MethodCluster.getAndResetCallCounter();
			}
		});
		
		debugLayer.addInfo(new DebugInfo() {
			@Override
			public String getText() {
				return ScreenRecorder.getInstance().isActive() ? "Recording" : "Not recording";
			}
		});
		
		// A zero-size panel at the origin, created after the debug layer.
		new Panel(0, 0, 0, 0, gui) {
			@Override
			public void draw(int x, int y) {
				// Draw nothing on top of that thing!
			}

			@Override
			protected void onUpdate() {
				
			}
		};
	}
	
}
