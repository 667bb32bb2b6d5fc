/*
 * Marks crane drafts as their own ViewportDraft subtype without adding anything.
 */
package info.zenromex.theotown.draft;

public class CraneDraft extends ViewportDraft {
	
}
