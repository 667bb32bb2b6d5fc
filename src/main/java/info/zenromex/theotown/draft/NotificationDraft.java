/*
 * Describes a notification through display flags and the transition lists attached to its ok and
 * cancel choices.
 */
package info.zenromex.theotown.draft;

import java.util.List;

public class NotificationDraft extends ViewportDraft {
	public boolean immersive;
	public boolean closeable;
	public boolean important;
	public boolean showOnce;
	public boolean question;
	public List<Transition> okFun;
	public List<Transition> cancelFun;
}
