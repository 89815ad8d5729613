package app.ui2;

/** Beschreibung eines Grenzwerts. */
public final class ThresholdConfig {
    public String title = "";
    public String unit = "";
    public String description = "";
    public int digits = 1;
    public RangePosition position = RangePosition.ABOVE;
    public double min = 0;
    public double max = 100;
    public double threshold = 0;
    public int hysteresis = 0;
    public boolean active = true;
    public boolean showComment = true;
    /**
     * copy duplicates every field by hand. A new field must be added here, or copies keep its
     * default.
     */
    public ThresholdConfig copy() {
        ThresholdConfig t = new ThresholdConfig();
        t.title = title; t.unit = unit; t.description = description; t.digits = digits;
        t.position = position; t.min = min; t.max = max; t.threshold = threshold;
        t.hysteresis = hysteresis; t.active = active; t.showComment = showComment;
        return t;
    }
}
