/*
 * Lets an object report whether it is unhappy.
 */
package info.zenromex.theotown.map.objects;

public interface AttributeContainer {

	boolean isUnhappy();

}
