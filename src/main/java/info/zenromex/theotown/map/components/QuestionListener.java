/*
 * Asks a yes/no question, either by text ids or by literal title and text, with a runnable for
 * each answer.
 */
package info.zenromex.theotown.map.components;

public interface QuestionListener{

	public void ask(int titleId, int textId, int iconId, Runnable yes, Runnable no);

	public void ask(int titleId, String titleText, String text, Runnable yes, Runnable no);
}
