/*
 * Contract for saving a User and later filling a given User with the saved data.
 */
package info.zenromex.theotown.backend;

public interface UserStore {

    public void store(User user);

    public void restore(User target);

}
