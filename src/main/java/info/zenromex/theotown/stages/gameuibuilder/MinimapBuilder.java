/*
 * Builds the minimap corner of the game screen: a framed panel holding a 128 by 128 minimap, an N
 * marker that moves with the city rotation, and a row of five buttons under it for turning,
 * zooming and centering the view. The panel and minimap are stored back into the shared GameStage
 * context so the stage and other code can reach them. The city and GUI are read from that context
 * once, in the constructor, so the context must hold them before this builder is created.
 */
package info.zenromex.theotown.stages.gameuibuilder;

import info.zenromex.theotown.map.City;
import info.zenromex.theotown.resources.Resources;
import info.zenromex.theotown.resources.Settings;
import info.zenromex.theotown.stages.GameStage;
import info.zenromex.theotown.ui.Minimap;
import info.zenromex.theotown.ui.ShadowedLabel;
import info.zenromex.theotown.util.LineLayoutFiller;

import io.fenvatix.stapel2d.drawing.Colors;
import io.fenvatix.stapel2d.gui.Master;
import io.fenvatix.stapel2d.gui.Panel;
import io.fenvatix.stapel2d.util.Builder;
import io.fenvatix.stapel2d.util.Getter;

public class MinimapBuilder extends Builder<GameStage.GameStageContext> {

	private City city;
	private Master gui;
	
	public MinimapBuilder(GameStage.GameStageContext builderContext) {
		super(builderContext);
		
		city = getBuilderContext().getCity();
		gui = getBuilderContext().getGUI();
	}

	@Override
	public void build() {
		int minimapWidth = 128;
		int minimapHeight = 128;
		int minimapButtonsHeight = 24;
		
		Panel area = getBuilderContext().areaPanel;
		// The panel is 132 wide (128 plus 2 padding on each side) and 155 tall (128 map, 24 button
		// row, 3 for padding and spacing). It sits against the bottom of the area, and on the
		// right unless Settings.leftMinimap is set; with area x 0 and width 800 it starts at x
		// 669.
		Panel minimapPanel = new Panel(area.getX() + (Settings.leftMinimap ? 0 : area.getWidth() - minimapWidth - 2 - 1), area.getY() + area.getHeight() - minimapHeight - minimapButtonsHeight - 1 - 1, minimapWidth + 2 + 2, minimapHeight + minimapButtonsHeight + 1 + 2, gui) {
			@Override
			public void setVisible(boolean flag) {
				super.setVisible(flag);

			}
			@Override
			public boolean isVisible() {
				// Visibility also follows the show-minimap and hide-UI settings, so changing them
				// takes effect without calling setVisible.
				return super.isVisible() && Settings.showMinimap && !Settings.hideUI;
			}

			@Override
			public void draw(int anchorX, int anchorY) {
				// The shadow patch is drawn 8 pixels larger on every side first, so the white
				// background and the children paint over its centre.
				drawNinePatch(anchorX - 8, anchorY - 8, getWidth() + 16, getHeight() + 16, Resources.skin.npRectShadow);
				drawNinePatch(anchorX, anchorY, Resources.skin.npWhiteSpace);
				drawChildren(anchorX, anchorY);
			}
		};
		minimapPanel.setPadding(2);
		getBuilderContext().minimapPanel = minimapPanel;
		
		
		final Minimap minimap = new Minimap(city, 0, 0, minimapWidth, minimapHeight, minimapPanel);
		minimap.setPadding(1);
		getBuilderContext().setMinimap(minimap);
		
		ShadowedLabel lblNorth = new ShadowedLabel("N", 0, 0, 0, 0, minimap) {
			public float getAlignmentX() {
				// The label fills the minimap and its alignment picks a corner from the rotation:
				// 0 gives (0,0), 1 gives (1,0), 2 gives (1,1) and 3 gives (0,1).
				return city.getRotation() == 1 || city.getRotation() == 2 ? 1 : 0;
			}
			public float getAlignmentY() {
				return city.getRotation() == 2 || city.getRotation() == 3 ? 1 : 0;
			}
		};
		lblNorth.fillParent();
		lblNorth.setColor(Colors.WHITE);
		
		// map buttons
		LineLayoutFiller lineButtons = new LineLayoutFiller(minimapButtonsHeight, 1, minimapPanel);
		lineButtons.setLineWidth(minimapPanel.getClientWidth());
		// The button row starts right under the minimap at y 128 and spans the panel's client
		// width.
		lineButtons.setStart(0, minimapHeight + 0);
		lineButtons.addButton(Resources.ICON_TURN_RIGHT, "", new Runnable() {
			@Override
			public void run() {
				getBuilderContext().turnMap(1);
			}
		});
		lineButtons.addButton(Resources.ICON_MINUS, "", new Runnable() {
			@Override
			public void run() {
				city.zoomOut();
			}
		}, new Getter<Boolean>() {
			@Override
			public Boolean get() {
				return city.canZoomOut();
			}
		});
		lineButtons.addButton(Resources.ICON_CENTER, "", new Runnable() {
			@Override
			public void run() {
				city.setViewToCenter();
			}
		});
		lineButtons.addButton(Resources.ICON_PLUS, "", new Runnable() {
			@Override
			public void run() {
				city.zoomIn();
			}
		}, new Getter<Boolean>() {
			@Override
			public Boolean get() {
				return city.canZoomIn();
			}
		});
		lineButtons.addButton(Resources.ICON_TURN_LEFT, "", new Runnable() {
			@Override
			public void run() {
				getBuilderContext().turnMap(-1);
			}
		});
		lineButtons.finalizeLine();
	}

}
