package app.ui2;

/**
 * One chart point of a channel. A marker carries no value and breaks the channel's line at its
 * time.
 */
public final class Sample {
    public final String key, label;
    /** Other names used for key and label. */
    public final String channel, seriesId, unit;
    public final int color;
    public final long timestamp;
    public final double value;
    public final boolean marker;

    public Sample(String key, String label, int color, long timestamp, double value, boolean marker) {
        this.key = channel = seriesId = key; this.label = unit = label;
        this.color = color; this.timestamp = timestamp; this.value = value; this.marker = marker;
    }

    /** Gap marker: the channel stopped delivering at this time. */
    public static Sample gap(String key, long timestamp) { return new Sample(key, null, 0, timestamp, Double.NaN, true); }
}
