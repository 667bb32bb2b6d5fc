/*
 * Lists an airport's airplanes so the player can rename them, assign one to the target lane,
 * unassign, or buy new ones. The list is rebuilt from the airport's current state after the buy
 * dialog closes and after each rename. When no lane is given, every lane action's visibility
 * getter returns false.
 */
package info.zenromex.theotown.ui;

import info.zenromex.theotown.components.airport.Airplane;
import info.zenromex.theotown.components.airport.DefaultAirport;
import info.zenromex.theotown.components.airport.Lane;
import info.zenromex.theotown.map.City;
import info.zenromex.theotown.resources.Resources;
import info.zenromex.theotown.ui.listitem.ActionListItem;
import info.zenromex.theotown.util.DraftLocalizer;

import io.fenvatix.stapel2d.drawing.Engine;
import io.fenvatix.stapel2d.gamestack.Stapel2DGameContext;
import io.fenvatix.stapel2d.gamestack.Translator;
import io.fenvatix.stapel2d.gui.ListBox;
import io.fenvatix.stapel2d.gui.Master;
import io.fenvatix.stapel2d.gui.Skin;
import io.fenvatix.stapel2d.key.KeyMapper;
import io.fenvatix.stapel2d.util.Getter;
import io.fenvatix.stapel2d.util.Predicate;

import java.util.List;

public class AirplaneDialog extends Dialog {
	
	private City city;
	private DefaultAirport airport;
	/**
	 * May be null; each lane-related getter checks this first.
	 */
	private Lane lane;
	private ListBox listBox;

	public AirplaneDialog(Lane targetLane, DefaultAirport airport, Stapel2DGameContext context, Master master) {
		super(Resources.ICON_AIRPORT, context.translate(353), "", 300, 285, master);
		this.city = airport.getCity();
		this.airport = airport;
		this.lane = targetLane;
		
		listBox = new ListBox(0, 0, 0, 0, getContentPane());
		listBox.fillParent();
		
		rebuildListBoxItems(context.getKey());
		
		addHiddenCancelButton();

		IconButton iconButton = new IconButton(Resources.ICON_PLUS, context.translate(72), 0, 0, 0, getControlLine().getHeight(),
				getControlLine().getFirstPart()) {
			@Override
			protected void onClick() {
				super.onClick();
				Dialog dialog = new BuyAirplaneDialog(airport, context, master);
				// Rebuilding on close makes newly bought airplanes appear.
				dialog.setOnClose(new Runnable() {
					@Override
					public void run() {
						rebuildListBoxItems(context.getKey());
					}
				});
				dialog.setVisible(true);
			}
		};
	}
	
	/**
	 * Clears and recreates one row per airplane. The key mapper is passed on to rename dialogs,
	 * which call this again after a rename.
	 */
	private void rebuildListBoxItems(KeyMapper keyMapper) {
		listBox.removeAllItems();
		
		final List<Airplane> airplanes = airport.getAirplanes();
		final Translator translator = city.getTranslator();
		for (int i = 0; i < airplanes.size(); i++) {
			final Airplane airplane = airplanes.get(i);
			ActionListItem item = new ActionListItem(listBox) {
				
				@Override
				protected int drawIcon(int x, int y, int w, int h, Skin skin) {
					Engine engine = skin.engine;
					// The draft's frame table is indexed at four times the airplane frame, so
					// frame 2 reads entry 8. The icon is placed 16 px above the row bottom,
					// shifted by the image's handle x, and 96 px of width is reported.
					int frame = airplane.getDraft().frames[4 * airplane.getFrame()];
					engine.drawImage(Resources.IMAGE_WORLD, x + Resources.IMAGE_WORLD.getHandleX(frame),
							y + h - 20 + 4, frame);
					return 96;
				}
				
				@Override
				public int getHeight(boolean selected) {
					return 40;
				}
				
			};
			item.setTitle(airplane.getName());
			item.setSubTitle(new DraftLocalizer(city).getTitle(airplane.getDraft()));
			item.addAction(Resources.ICON_EDIT, translator.translate(338), new Runnable() {
				@Override
				public void run() {
					RenameDialogBuilder b = new RenameDialogBuilder((Master) getContentPane().getAbsoluteParent(), translator, keyMapper);
					b.setFilter(new Predicate<String>() {
						@Override
						public boolean apply(String s) {
							// Names made only of whitespace are rejected.
							return s.trim().length() > 0;
						}
					});
					b.setOnOk(new RenameDialogBuilder.Consumer<String>() {
						@Override
						public void accept(String s) {
							airplane.setName(s);
							rebuildListBoxItems(keyMapper);
						}
					});
					Dialog d = b.build(Resources.ICON_AIRPORT, translator.translate(1221), translator.translate(756), airplane.getName());
					d.setVisible(true);
				}
			});
			// Assigns the airplane to the target lane and closes the dialog. It is shown only when
			// a lane is given and the airplane is unassigned, and the last flag is true when the
			// lane holds no airplane.
			item.addAction(Resources.ICON_LOCATE, translator.translate(1140), new Runnable() {
				@Override
				public void run() {
					airport.assignAirplaneToLane(lane, airplane);
					setVisible(false);
				}
			}, null, new Getter<Boolean>() {
				@Override
				public Boolean get() {
					return lane != null && !airport.isAirplaneAssigned(airplane);
				}
			}, lane != null && lane.getAirplane() == null);
			// Shown when the airplane already sits on the target lane; pressing it unassigns the
			// airplane.
			item.addAction(Resources.ICON_OK, translator.translate(50), new Runnable() {
				@Override
				public void run() {
					airport.unassignAirplaneToLane(airplane);
				}
			}, null, new Getter<Boolean>() {
				@Override
				public Boolean get() {
					return lane != null && airport.getLaneOfAirplane(airplane) == lane;
				}
			});
			// Shown when the airplane is assigned to another lane; pressing it frees the airplane
			// from that lane.
			item.addAction(Resources.ICON_CANCEL, translator.translate(1512), new Runnable() {
				@Override
				public void run() {
					airport.unassignAirplaneToLane(airplane);
				}
			}, null, new Getter<Boolean>() {
				@Override
				public Boolean get() {
					return lane != null && airport.isAirplaneAssigned(airplane) && airport.getLaneOfAirplane(airplane) != lane;
				}
			});
			listBox.addItem(item);
			
			// The scroll shift is set to the content height measured right after adding this
			// airplane's row.
			if (lane != null && airport.getLaneOfAirplane(airplane) == lane)
				listBox.setShiftY(listBox.getContentHeight());
		}
	}
	
}
