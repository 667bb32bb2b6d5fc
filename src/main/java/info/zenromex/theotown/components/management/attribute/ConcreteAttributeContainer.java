/*
 * Holds one value and one delta per registered attribute, indexed by factory position, plus
 * summary statistics over the happiness attributes that have a value. Values start as NONE. Load
 * and save exchange them as tagged integer triples, so stored data survives a change in factory
 * order. Load recomputes the statistics; otherwise they are refreshed only when calculateStats is
 * called.
 */
package info.zenromex.theotown.components.management.attribute;

import info.zenromex.theotown.map.objects.AttributeContainer;
import info.zenromex.theotown.util.Saveable;

import io.fenvatix.stapel2d.util.json.JsonReader;
import io.fenvatix.stapel2d.util.json.JsonWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ConcreteAttributeContainer implements AttributeContainer, Saveable {

    /**
     * Sized to the factory count at construction; a negative entry means the attribute has no
     * value for this holder.
     */
    private float[] values;
    /**
     * Per-attribute companion to values; this class only stores, loads and saves it.
     */
    private float[] deltas;
    // statistical values
    private float minHappinessValue = Attribute.NONE;
    private float maxHappinessValue = Attribute.NONE;
    private float happinessMean = Attribute.NONE;
    private float happinessVariance;
    /**
     * Position of GeneralHappiness, fixed at construction and used by getHappiness.
     */
    private int happinessIndex;


    public ConcreteAttributeContainer() {
        this.values = new float[AttributeFactory.countAttributes()];
        this.deltas = new float[values.length];
        Arrays.fill(values, Attribute.NONE);

        this.happinessIndex = AttributeFactory.getIndex(GeneralHappiness.class);
    }


    public float[] getValues() {
        return values;
    }

    public float[] getDeltas() {
        return deltas;
    }

    @Override
    public boolean isUnhappy() {
        // Unhappy means the lowest happiness value lies in [0, 0.2]. A holder with no happiness
        // values has a minimum of NONE and is not unhappy.
        return minHappinessValue <= 0.2f && minHappinessValue >= 0.0f;
    }

    @Override
    public void load(JsonReader src) throws IOException {
        while (src.hasNext()) {
            switch (src.nextName()) {
                case "attributes":
                    src.beginArray();

                    while (src.hasNext()) {
                        src.beginArray();

                        String tag = src.nextString();
                        // Values are stored as thousandths, so 456 reads back as 0.456.
                        float value = src.nextInt() / 1000f;
                        float delta = src.nextInt() / 1000f;

                        // Tags the factory does not know are dropped, and any elements after the
                        // delta are skipped, so longer entries still parse.
                        int i = AttributeFactory.getIndex(tag);
                        if (i >= 0) {
                            values[i] = value;
                            deltas[i] = delta;
                        }

                        while (src.hasNext()) {
                            src.skipValue();
                        }

                        src.endArray();
                    }

                    src.endArray();
                    break;
                default:
                    src.skipValue();
                    break;
            }
        }
        // Statistics are not saved, so they are rebuilt from the loaded values.
        calculateStats();
    }

    @Override
    public void save(JsonWriter dest) throws IOException {
        List<String> tags = AttributeFactory.getTags();

        dest.name("attributes");
        dest.beginArray();
        for (int i = 0; i < values.length; i++) {
            // Only present values are written; absent ones come back as NONE from the constructor
            // on load.
            if (values[i] >= 0) {
                dest.beginArray();
                dest.value(tags.get(i));
                // The cast truncates toward zero, so 0.4567 is written as 456 and everything past
                // three decimals is lost.
                dest.value((int) (values[i] * 1000));
                dest.value((int) (deltas[i] * 1000));
                dest.endArray();
            }
        }
        dest.endArray();
    }

    public float getMinHappinessValue() {
        return minHappinessValue;
    }

    public float getMaxHappinessValue() {
        return maxHappinessValue;
    }

    public float getHappinessMean() {
        return happinessMean;
    }

    public float getHappinessVariance() {
        return happinessVariance;
    }

    public float getHappiness() {
        return values[happinessIndex];
    }

    @SuppressWarnings("unchecked")
    public void calculateStats() {
        List<Attribute> attributes = AttributeFactory.getAttributes();

        // Min and max start at opposite ends of 0..1, so any counted value in that range replaces
        // them.
        minHappinessValue = 1.0f;
        maxHappinessValue = 0.0f;
        happinessMean = 0.0f;
        happinessVariance = 0.0f;
        int count = 0;

        for (int i = 0; i < values.length; i++) {
            float value = values[i];

            // Only happiness attributes that have a value are counted; hidden measures and NONE
            // entries are ignored.
            if (value >= 0 && attributes.get(i).isHappiness()) {
                minHappinessValue = Math.min(value, minHappinessValue);
                maxHappinessValue = Math.max(value, maxHappinessValue);
                happinessMean += value;
                count++;
            }
        }

        if (count > 0) {
            happinessMean /= count;

            // The second pass gives the population variance, dividing by count. For example,
            // values 0.2 and 0.6 have mean 0.4 and variance (0.04 + 0.04) / 2 = 0.04.
            for (int i = 0; i < values.length; i++) {
                float value = values[i];
                if (value >= 0 && attributes.get(i).isHappiness()) {
                    float d = value - happinessMean;
                    happinessVariance += d * d;
                }
            }

            happinessVariance /= count;
        } else {
            // With no counted values the mean, min and max all become NONE, while the variance
            // stays 0.
            happinessMean = Attribute.NONE;
            minHappinessValue = Attribute.NONE;
            maxHappinessValue = Attribute.NONE;
        }
    }

    @SuppressWarnings("unchecked")
    public List<Integer> getSortedHappinesses() {
        List<Integer> list = new ArrayList<Integer>();

        List<Attribute> attributes = AttributeFactory.getAttributes();
        for (int i = 0; i < values.length; i++) {
            if (values[i] >= 0 && attributes.get(i).isHappiness()) {
                list.add(i);
            }
        }

        // Sorts indices from highest to lowest value. Signum turns the float difference into -1, 0
        // or 1, so a small difference is not truncated to 0 by the int cast.
        Collections.sort(list, new Comparator<Integer>() {
            @Override
            public int compare(Integer i1, Integer i2) {
                return (int) Math.signum((values[i2] - values[i1]));
            }
        });

        return list;
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();

        for (int i = 0; i < values.length; i++) {
            String tag = AttributeFactory.getTags().get(i);
            Attribute attribute = AttributeFactory.getAttributes().get(i);
            float value = values[i];

            b.append(tag);
            b.append(": ");
            // Absent values print as None.
            b.append(value >= 0 ? value : "None");
            b.append(' ');
            b.append(attribute.getClass().getSimpleName());
            b.append(attribute.isHappiness() ? " (happiness)" : "");

            if (i < values.length - 1)
                b.append('\n');
        }

        return b.toString();
    }
}
