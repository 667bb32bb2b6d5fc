/*
 * Looks up the built-in zone drafts by id once, when the class is first initialized, and exposes
 * them as shared constants.
 */
package info.zenromex.theotown.map;

import info.zenromex.theotown.draft.ZoneDraft;
import info.zenromex.theotown.resources.Drafts;

public class ZoneManager {

	/**
	 * Each cast expects a ZoneDraft under that id, or class initialization fails. The values are
	 * captured once, so later changes to Drafts.ALL are not reflected.
	 */
	public static final ZoneDraft RESIDENTIAL0 = (ZoneDraft) Drafts.ALL.get("$zoneresidential");
	public static final ZoneDraft COMMERCIAL0 = (ZoneDraft) Drafts.ALL.get("$zonecommercial");
	public static final ZoneDraft INDUSTRIAL0 = (ZoneDraft) Drafts.ALL.get("$zoneindustrial");
	public static final ZoneDraft FARM = (ZoneDraft) Drafts.ALL.get("$zonefarm");
	public static final ZoneDraft HARBOR = (ZoneDraft) Drafts.ALL.get("$zoneharbor");

	/**
	 * The _lvl2 ids feed the constants with suffix 1.
	 */
	public static final ZoneDraft RESIDENTIAL1 = (ZoneDraft) Drafts.ALL.get("$zoneresidential_lvl2");
	public static final ZoneDraft COMMERCIAL1 = (ZoneDraft) Drafts.ALL.get("$zonecommercial_lvl2");
	public static final ZoneDraft INDUSTRIAL1 = (ZoneDraft) Drafts.ALL.get("$zoneindustrial_lvl2");

	public static final ZoneDraft OTHER = (ZoneDraft) Drafts.ALL.get("$zoneother");
	public static final ZoneDraft DESTROYED = (ZoneDraft) Drafts.ALL.get("$zonedestroyed");
	public static final ZoneDraft DECORATION = (ZoneDraft) Drafts.ALL.get("$zonedecoration");
	public static final ZoneDraft MILITARY = (ZoneDraft) Drafts.ALL.get("$zonemilitary");
	public static final ZoneDraft AIRPORT = (ZoneDraft) Drafts.ALL.get("$zoneairport");
}
