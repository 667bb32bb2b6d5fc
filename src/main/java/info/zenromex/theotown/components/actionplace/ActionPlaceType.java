package info.zenromex.theotown.components.actionplace;

import info.zenromex.theotown.resources.Resources;
import info.zenromex.theotown.util.IntEnum;

/**
 * Types of areas on the map where an action is needed.
 */
public final class ActionPlaceType extends IntEnum{

	/**
	 * Values run from 0, so they index per-type arrays; COUNT is the number of types.
	 */
	public static final int FIRE = allocate(),
			POLICE = allocate(),
			MEDIC = allocate(),
			SWAT = allocate(),
			GARBAGE = allocate(),
			COUNT = getAndResetCount();
	
	// The UI frame
	public static final int[] frame = {	Resources.FRAME_LOCATE_FIRE_ALERT,
		Resources.FRAME_LOCATE_POLICE_ALERT,
		Resources.FRAME_LOCATE_MEDIC_ALERT,
		Resources.FRAME_LOCATE_SWAT_ALERT,
		Resources.FRAME_LOCATE_GARBAGE_ALERT, };
	
	
	private ActionPlaceType() {
		
	}
}
