/*
 * A currency holding one balance, the estate, which is saved and loaded under "estate"; subclasses
 * supply only the unit and tag.
 */
package info.zenromex.theotown.minigame;

import io.fenvatix.stapel2d.util.json.JsonReader;
import io.fenvatix.stapel2d.util.json.JsonWriter;

import java.io.IOException;

public abstract class ConcreteCurrency implements Currency {

    private double estate;

    @Override
    public boolean canSpend(double amount) {
        return amount <= estate;
    }

    @Override
    public void spend(double amount) {
        // Subtracts with no check of its own, so canSpend is the test to make first.
        estate -= amount;
    }

    @Override
    public double getEstate() {
        return estate;
    }

    @Override
    public void load(JsonReader src) throws IOException {
        while (src.hasNext()) {
            switch (src.nextName()) {
            case "estate":
                estate = src.nextDouble();
                break;
            default:
                src.skipValue();
                break;
            }
        }
    }

    @Override
    public void save(JsonWriter dest) throws IOException {
        // Clamps positive infinity to the largest finite double so the saved value stays a finite
        // number.
        dest.name("estate").value(Math.min(estate, Double.MAX_VALUE));
    }

}
