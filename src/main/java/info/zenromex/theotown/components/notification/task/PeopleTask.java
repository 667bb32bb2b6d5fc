/*
 * A task measured on a weighted sum of the people component's counts per index, with weights taken
 * from mask. Its target grows by a third of amount for each completed level.
 */
package info.zenromex.theotown.components.notification.task;

import info.zenromex.theotown.components.DefaultPeople;
import info.zenromex.theotown.map.City;

public class PeopleTask extends DefaultTask {

    private DefaultPeople people;
    private int[] mask;
    private int amount;

    public PeopleTask(int icon, String text, int[] mask, int amount, City city) {
        super(icon, text, city);
        this.mask = mask;
        // A null mask gives indices 0 to 2 a weight of one each, which sums the three counts.
        if (mask == null) {
            this.mask = new int[]{1, 1, 1};
        }
        this.amount = amount;
        people = (DefaultPeople) city.getComponent(9);
    }

    @Override
    protected long getRawValue() {
        int count = 0;
        for (int i = 0; i < mask.length; i++) {
            // The mask length decides which indices are read; a weight of 0 leaves an index out,
            // and a weight of 2 counts it twice.
            count += people.getPeople(i) * mask[i];
        }
        return count;
    }

    @Override
    public long getTargetValue() {
        return getRawValue() + amount * (getLevel() + 3) / 3;
    }
}
