/*
 * Formats a duration in milliseconds as a short two-unit string and caches that text per instance
 * until the value changes.
 */
package info.zenromex.theotown.resources;

public class TimeSpan {
    private int ms;
    private String localization;

    public TimeSpan(int ms) {
        this.ms = ms;
    }

    public void setMs(int ms) {
        if (this.ms != ms) {
            this.ms = ms;
            // Clearing the cache makes the next getLocalization rebuild the text for the new
            // value.
            localization = null;
        }
    }

    public int getMs() {
        return ms;
    }

    public String getLocalization() {
        if (localization == null) {
            localization = localize(ms);
        }
        return localization;
    }

    /**
     * Shows the two largest non-zero units: 90061000 ms is 1 d 1 h 1 m 1 s and gives 1d 1h, while
     * -3723000 gives -1h 2m. Smaller units are truncated, not rounded.
     */
    public static String localize(long ms) {
        String sign = ms >= 0 ? "" : "-";
        ms = Math.abs(ms);
        long days = (ms / 1000 / 60 / 60 / 24);
        int hours = (int) (ms / 1000 / 60 / 60 % 24);
        int mins = (int) (ms / 1000 / 60 % 60);
        int seconds = (int) (ms / 1000 % 60);
        if (days > 0) {
            return sign + days + "d " + hours + "h";
        }
        else if (hours > 0) {
            return sign + hours + "h " + mins + "m";
        }
        else {
            return sign + mins + "m " + seconds + "s";
        }
    }
}
