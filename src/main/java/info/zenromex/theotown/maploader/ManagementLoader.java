/*
 * Reads and writes the city's management component under the "management" tag. Loading installs a
 * new DefaultManagement built from the JSON or, when there is no data, a fresh one. Saving writes
 * the installed component.
 */
package info.zenromex.theotown.maploader;

import info.zenromex.theotown.components.management.DefaultManagement;
import info.zenromex.theotown.map.City;

import io.fenvatix.stapel2d.util.json.JsonReader;
import io.fenvatix.stapel2d.util.json.JsonWriter;

import java.io.IOException;

public class ManagementLoader extends ComponentLoader {

    @Override
    public String getTag() {
        return "management";
    }

    @Override
    public City loadTag(JsonReader src, City city) throws IOException {
        // The component's own reader sees only the object's contents; the braces are consumed
        // here.
        src.beginObject(); {
            city.applyComponent(new DefaultManagement(src, city));
        }
        src.endObject();
        return city;
    }

    @Override
    public City loadNoSource(City city) {
        city.applyComponent(new DefaultManagement(city));
        return city;
    }

    @Override
    public void saveTag(JsonWriter dest, City city) throws IOException {
        // Component 3 is expected to be a DefaultManagement, matching what loadTag and
        // loadNoSource install.
        dest.beginObject(); {
            ((DefaultManagement) city.getComponent(3)).save(dest);
        }
        dest.endObject();
    }
}
