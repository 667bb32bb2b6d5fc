/*
 * Zone type that may link to a base zone; ancestry, replacement and similarity checks all follow
 * that link.
 */
package info.zenromex.theotown.draft;

import io.fenvatix.stapel2d.drawing.Color;

public class ZoneDraft extends ViewportDraft {
	public int[] borderFrames;
	public int[] roadBorderFrames;
	public boolean persistent;
	public ZoneDraft base;
	public boolean superiorToBase, superiorToAll;
	public boolean rci;
	public int oldId, tempId; // Temporary variable that some algorithms can use to store some temporary value
	public int price;
	public boolean placeable;
	public int radius;
	public float priceFactor;
	public boolean rebuild;
	public Color mapColor;
	public boolean needsRoad;
	public boolean autoRoad;
	
	public ZoneDraft() {
		needsRoad = true;
		autoRoad = true;
	}
	
	public boolean isBaseOf(ZoneDraft zoneDraft) {
		// Walks base links from the given zone until it reaches this (true), null, or a self-based
		// zone (false); with C.base=B, B.base=A, A.base=A, A.isBaseOf(C) is true.
		return zoneDraft == this || (zoneDraft != null && zoneDraft != zoneDraft.base && isBaseOf(zoneDraft.base));
	}
	
	public boolean isSuperiorTo(ZoneDraft zoneDraft) {
		// May the given zone be replaced by this zone?
		return superiorToAll || this == zoneDraft || zoneDraft == null || (superiorToBase && base.isSuperiorTo(zoneDraft));
	}
	
	public boolean isSimilar(ZoneDraft zoneDraft) {
		// Only direct links count: C and its grandparent A are not similar.
		return zoneDraft != null && (this == zoneDraft || base == zoneDraft || zoneDraft.base == this);
	}
	
	@Override
	public int hashCode() {
		// The hash follows tempId, so change tempId only while the zone is not a key in a
		// hash-based collection.
		return tempId;
	}
}
