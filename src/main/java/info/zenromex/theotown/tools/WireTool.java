/*
 * Lays a wire line of one WireDraft across the city between two chosen tiles and charges for it.
 * isValid computes the cost into the shared price field, and build spends that field, so an
 * isValid call on the same span has to come first. For a connectable draft, build then collects
 * each endpoint wire whose next tile in the line's direction is off the map and which lacks that
 * connection. If any are collected, the user is asked, and the yes-callback adds the connection to
 * each collected wire. drawOnTop draws wires at level -1 and marks the tiles of the pending line.
 */
package info.zenromex.theotown.tools;

import info.zenromex.theotown.draft.WireDraft;
import info.zenromex.theotown.map.City;
import info.zenromex.theotown.map.Direction;
import info.zenromex.theotown.map.Drawer;
import info.zenromex.theotown.map.Tile;
import info.zenromex.theotown.map.objects.Wire;
import info.zenromex.theotown.resources.Resources;
import info.zenromex.theotown.tools.marker.PowerMarker;
import info.zenromex.theotown.util.DraftLocalizer;

import java.util.ArrayList;
import java.util.List;

public class WireTool extends TwoModesTool {
	
	private WireDraft draft;
	/**
	 * Cost of the span last checked by isValid. build spends this value without computing it
	 * again.
	 */
	private long price;
	
	/**
	 * Cleared at the start of every build and read later by the yes-callback in askForConnection.
	 */
	private List<ConnectionCandidate> connectionCandidates = new ArrayList<WireTool.ConnectionCandidate>();
	
	public WireTool(WireDraft draft) {
		this.draft = draft;
		setHasToBeLine(true);
		drawUnderground = draft.level < 0;
	}
	
	@Override
	public void bind(City city) {
		super.bind(city);
		setMarker(new PowerMarker(city));
	}
	
	@Override
	protected void build(int sx, int sy, int tx, int ty) {
		connectionCandidates.clear();
		getBudget().spend(price, tx, ty);
		modifier.build(draft, sx, sy, tx, ty);
		
		if (draft.connectable) {
			// Connect start and target tile
			if (sx != tx || sy != ty) {
				int dir = Direction.fromDifferential(tx - sx, ty - sy);
				// The line runs away from the start tile, so the start wire's outward direction is
				// the opposite of the start-to-target direction.
				addCandidate(sx, sy, Direction.opposite(dir), draft.level);
				addCandidate(tx, ty, dir, draft.level);
			}
		}
		
		playSound(Resources.SOUND_BUILD, tx, ty);
		issueMovement();
		
		if (!connectionCandidates.isEmpty()) {
			askForConnection();
		}
	}
	
	private void askForConnection() {
		if (questionListener != null) {
			questionListener.ask(Resources.ICON_CITY, 1093,
					491, new Runnable() {
						@Override
						public void run() {
							for (ConnectionCandidate cc : connectionCandidates) {
								// Each wire is taken out of the city's wire collection before its
								// connection changes and is put back afterwards.
								city.getWires().remove(cc.wire);
								cc.wire.setConnection(cc.dir);
								city.getWires().add(cc.wire);
							}
						}
					}, new Runnable() {
						@Override
						public void run() {}
					});
		}
	}
	
	private void addCandidate(int x, int y, int dir, int level) {
		Tile tile = city.getTile(x, y);
		Wire wire = tile.getWire(level);
		if (wire != null) {
			// A wire is only a candidate when the next tile in dir lies outside the map and the
			// wire has no connection that way yet.
			if (!city.isValid(x + Direction.differenceX(dir), y + Direction.differenceY(dir))) {
				if (!Direction.isIn(dir, wire.getConnectionDir())) {
					ConnectionCandidate cc = new ConnectionCandidate();
					cc.wire = wire;
					cc.dir = dir;
					connectionCandidates.add(cc);
				}
			}
		}
	}

	@Override
	public void drawOnTop(int x, int y, Tile tile, Drawer d) {
		Wire uw = tile.getWire(-1);
		if (uw != null) {
			uw.draw(d);
		}
		switch (mode) {
		case 1:
			if (x == selectedX && y == selectedY) {
				drawTileOverlayFrame(d, tile, Resources.FRAME_TOOLMARK + 16);
			} else if (isValid(selectedX, selectedY, x, y)) {
				// Chebyshev distance: with (5,4) selected and tile (2,3), dist = max(3,1) = 3.
				int dist = Math.max(Math.abs(selectedX - x), Math.abs(selectedY - y));
				if (modifier.isWire(x, y)) {
					drawOverlay(d, tile, x, y, Resources.FRAME_TOOLMARK + 16 + 3, dist);
				} else {
					drawOverlay(d, tile, x, y, Resources.FRAME_TOOLMARK + 16 + 1, dist);
				}
			}
		}
	}
	
	@Override
	protected boolean isValid(int x, int y) {
		price = modifier.getPrice(draft, x, y, x, y);
		return modifier.isBuildable(draft, x, y, x, y) && getBudget().canSpend(price);
	}
	
	@Override
	protected boolean isValid(int sx, int sy, int tx, int ty) {
		price = modifier.getPrice(draft, sx, sy, tx, ty);
		// Start equal to target is rejected, so a line needs at least two tiles.
		return modifier.isBuildable(draft, sx, sy, tx, ty) && (sx != tx || sy != ty) && getBudget().canSpend(price);
	}

	@Override
	public int getIcon() {
		return Resources.ICON_ENERGY;
	}

	@Override
	public String getName() {
		return new DraftLocalizer(city).getTitle(draft);
	}
	
	private static class ConnectionCandidate {
		
		Wire wire;
		int dir;
		
	}

}
