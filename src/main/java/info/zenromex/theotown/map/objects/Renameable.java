/*
 * Lets callers read and replace an object's name.
 */
package info.zenromex.theotown.map.objects;

public interface Renameable {

    String getName();

    void setName(String name);

}
