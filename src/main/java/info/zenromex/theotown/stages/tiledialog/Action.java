/*
 * Contract for a clickable entry with an icon, text and click handler.
 */
package info.zenromex.theotown.stages.tiledialog;

public interface Action {
	public int getIcon();
	public String getText();
	public void onClick();
}
