/*
 * Subclass of ViewportDraft adding no members; only its type tells it apart.
 */
package info.zenromex.theotown.draft;

public class SiteDraft extends ViewportDraft {

}
