package app.ui2;

/**
 * One value source offered by the calculator: value and range are in bar, live is false while the
 * source has no current reading.
 */
public final class LiveReading {
    public final String id;
    public final String label;
    public final double value;
    public final double rangeMin;
    public final double rangeMax;
    public final boolean live;

    public LiveReading(String id, String label, double value, double rangeMin, double rangeMax, boolean live) {
        this.id = id;
        this.label = label;
        this.value = value;
        this.rangeMin = rangeMin;
        this.rangeMax = rangeMax;
        this.live = live;
    }
}
