package info.zenromex.theotown.components.notification.condition;

import info.zenromex.theotown.map.City;
import info.zenromex.theotown.map.components.AbstractCondition;

import io.fenvatix.stapel2d.util.json.JsonReader;
import io.fenvatix.stapel2d.util.json.JsonWriter;

import java.io.IOException;

/**
 * Condition on a city; stateless by default, so load and save do nothing unless a subclass keeps
 * state.
 */
public abstract class Condition implements AbstractCondition {

    /**
     * Set once by the constructor; subclasses read the city from this field.
     */
    protected City city;

    public Condition(City city) {
        this.city = city;
    }

    public City getCity() {
        return city;
    }

    @Override
    public void load(JsonReader src) throws IOException {}

    @Override
    public void save(JsonWriter dest) throws IOException {}
}
