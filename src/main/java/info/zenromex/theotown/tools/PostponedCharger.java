/*
 * Declares a buildability check and a charge step that takes a callback supplying a Building.
 */
package info.zenromex.theotown.tools;

import info.zenromex.theotown.map.objects.Building;

import io.fenvatix.stapel2d.util.Getter;

public interface PostponedCharger {
    boolean canBeBuilt();

    void charge(Getter<Building> callback);
}
