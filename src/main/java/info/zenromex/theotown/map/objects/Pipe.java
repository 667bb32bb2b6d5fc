/*
 * Holds one pipe piece on a tile: its draft, tile coordinates, a direction-mask frame and an
 * optional connection direction. draw() rotates the mask to the view and draws the matching frame
 * either flat or warped onto the tile's slope, then adds a connected frame and an overlay when a
 * connection is set.
 */
package info.zenromex.theotown.map.objects;

import info.zenromex.theotown.draft.AnimationDraft;
import info.zenromex.theotown.draft.PipeDraft;
import info.zenromex.theotown.map.Direction;
import info.zenromex.theotown.map.Drawer;
import info.zenromex.theotown.resources.Drafts;
import info.zenromex.theotown.resources.Resources;

public final class Pipe {
	
	private static AnimationDraft connectionOverlayDraft = (AnimationDraft) Drafts.ALL.get("$anim_connection_overlay00");

	private PipeDraft draft;
	private int x;
	private int y;
	
	private int frame;
	private int connectionDir;
	
	public Pipe(PipeDraft draft, int x, int y, int frame) {
		this.draft = draft;
		this.x = x;
		this.y = y;
		
		this.frame = frame;
	}
	
	public PipeDraft getDraft() {
		return draft;
	}
	
	public int getX() {
		return x;
	}
	
	public int getY() {
		return y;
	}

	public int getFrame() {
		return frame;
	}

	public void setFrame(int frame) {
		this.frame = frame;
	}
	
	public void draw(Drawer d) {
		// Frames are indexed by the direction mask rotated to the view, so each rotation shows the
		// matching piece.
		int frame = draft.frames[Direction.rotateCW(this.frame, d.rotation)];
		if(d.flat)
			d.draw(Resources.IMAGE_WORLD, 0, -d.baseTerrainHeight * 12, frame);
		else
			d.tile.ground.drawFrameOnSlope(d, Resources.IMAGE_WORLD, frame);
		
		// A connection adds its direction to the mask for a second frame, drawn at the flat offset
		// even on slopes, plus an overlay chosen by the rotated direction's index.
		if(connectionDir != 0) {
			d.draw(Resources.IMAGE_WORLD, 0, -d.baseTerrainHeight * 12, draft.frames[Direction.rotateCW(this.frame | connectionDir, d.rotation)]);
			d.draw(Resources.IMAGE_WORLD, 0, -d.baseTerrainHeight * 12, connectionOverlayDraft.frames[Direction.toIndex(Direction.rotateCW(connectionDir, d.rotation))]);
		}
	}
	
	public boolean hasConnection() {
		return connectionDir != 0;
	}
	
	public void setConnection(int dir) {
		connectionDir = dir;
	}
	
	public int getConnectionDir() {
		return connectionDir;
	}
}
