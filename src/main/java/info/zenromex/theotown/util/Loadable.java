/*
 * Lets an object report whether its loading has finished.
 */
package info.zenromex.theotown.util;

public interface Loadable {
	boolean isLoaded();
}
