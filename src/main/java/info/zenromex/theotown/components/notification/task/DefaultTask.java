/*
 * Shared progress tracking for tasks: subclasses supply a raw measurement and a target, and this
 * class handles start and stop, success counting and persistence. start() snapshots the raw value
 * and the target; getValue() then returns a smoothed value that moves toward the raw value by
 * about 1% of the gap per call, and it can optionally ignore drops. Each getValue call updates the
 * stored last values, so calling it changes state and its result depends on how often it is
 * called.
 */
package info.zenromex.theotown.components.notification.task;

import info.zenromex.theotown.map.City;

import io.fenvatix.stapel2d.util.json.JsonReader;
import io.fenvatix.stapel2d.util.json.JsonWriter;

import java.io.IOException;

public abstract class DefaultTask implements Task {

    protected City city;

    private int icon;
    private String text;
    private boolean growOnly;
    private boolean once;
    private boolean running;
    /**
     * Smoothed value returned by the previous getValue call; the next step starts from it.
     */
    private long lastValue;
    /**
     * Raw value seen by the previous getValue call, used to detect drops in growOnly tasks.
     */
    private long lastRawValue;
    private int successCounter;
    private long startValue;
    private long targetValue;
    /**
     * Sum of the drops compensated in growOnly mode. It is added to the raw value so that losses
     * do not undo progress, and start() resets it.
     */
    private long growOffset;

    public DefaultTask(int icon, String text, City city) {
        this.city = city;
        this.icon = icon;
        this.text = text;
    }

    @Override
    public void load(JsonReader src) throws IOException {
        while (src.hasNext()) {
            switch (src.nextName()) {
                case "running":
                    running = src.nextBoolean();
                    break;
                case "success ctr":
                    successCounter = src.nextInt();
                    break;
                case "values":
                    src.beginArray();
                    startValue = src.nextLong();
                    targetValue = src.nextLong();
                    lastValue = src.nextLong();
                    lastRawValue = src.nextLong();
                    while (src.hasNext()) src.skipValue();
                    src.endArray();
                    break;
                case "grow offset":
                    growOffset = src.nextLong();
                    break;
                default:
                    src.skipValue();
                    break;
            }
        }
    }

    @Override
    public void save(JsonWriter dest) throws IOException {
        // running, the success counter and the grow offset are written only when they are not at
        // their default, and load leaves a field unchanged when its key is absent.
        if (running) dest.name("running").value(running);
        if (successCounter != 0) dest.name("success ctr").value(successCounter);
        dest.name("values");
        dest.beginArray();
        dest.value(startValue);
        dest.value(targetValue);
        dest.value(lastValue);
        dest.value(lastRawValue);
        dest.endArray();
        if (growOffset != 0) dest.name("grow offset").value(growOffset);
    }

    public int getLevel() {
        return successCounter;
    }

    /**
     * These builder-style setters return this so they can be chained after construction; they are
     * package-private, so only code in this package can set them.
     */
    DefaultTask growOnly() {
        growOnly = true;
        return this;
    }

    DefaultTask once() {
        once = true;
        return this;
    }

    @Override
    public final long getValue() {
        long rawValue = getRawValue();
        long value = rawValue;
        if (running) {
            value += growOffset;
            // E.g. if the raw value drops from 50 to 40, the offset grows by 10 and the value
            // stays at 50 plus any earlier offset.
            if (growOnly && rawValue < lastRawValue) {
                growOffset += lastRawValue - rawValue;
                value = rawValue + growOffset;
            }
            long dif = value - lastValue;
            // A gap of 250 steps by 2; a gap of 50 becomes 0 after division, so it steps by its
            // sign, 1 or -1; gaps from -1 to 1 are applied whole.
            if (Math.abs(dif) > 1) {
                dif /= 100;
                if (dif == 0) {
                    dif = value - lastValue;
                    dif /= Math.abs(dif);
                }
            }
            value = lastValue + dif;
        }
        // When the task is not running, the raw value passes straight through but still updates
        // both last values.
        lastValue = value;
        lastRawValue = rawValue;
        return value;
    }

    protected abstract long getRawValue();

    @Override
    public boolean isValid() {
        // A task marked once becomes invalid after its first success unless it is already running.
        return running || !once || successCounter == 0;
    }

    @Override
    public void start() {
        // Subclasses compute the target from getRawValue and the current level, so the target is
        // fixed here and later level changes have no effect until the next start.
        startValue = getRawValue();
        targetValue = getTargetValue();
        lastValue = startValue;
        running = true;
        growOffset = 0;
    }

    @Override
    public void stop(boolean success) {
        // Only successes raise the level that subclasses use to grow their targets.
        if (success) successCounter++;
        running = false;
    }

    @Override
    public int getIcon() {
        return icon;
    }

    @Override
    public String getText() {
        return text;
    }
}
