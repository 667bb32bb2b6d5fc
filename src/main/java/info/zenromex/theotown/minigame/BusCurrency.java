/*
 * A concrete currency whose unit is a translated word with a leading space, so it can be appended
 * straight after a number; its tag is a fixed string.
 */
package info.zenromex.theotown.minigame;

import io.fenvatix.stapel2d.gamestack.Translator;

public class BusCurrency extends ConcreteCurrency {
    private String unit;

    public BusCurrency(Translator translator) {
        unit = " " + translator.translate(997);
    }

    @Override
    public String getUnit() {
        return unit;
    }

    @Override
    public String getTag() {
        return "bus currency";
    }

}
